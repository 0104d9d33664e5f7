/*
 * Three query methods: two map a request JSONObject to a result object.
 */
package com.calvodex.adssp.server.workflow.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

public interface WFProviderInterface {

    public JSONObject getAllRequests(JSONObject requestJson) throws Exception;

    public JSONObject getRequestDetails(JSONObject requestJson) throws Exception;
    
    /**
     * Takes no input and returns an array instead.
     */
    public JSONArray  getConfiguredDomains() throws Exception;
    
}
