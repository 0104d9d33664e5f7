/*
 * One method maps a request JSONObject to a result, throwing any Exception.
 */
package com.calvodex.adssp.server.workflow.interfaces;

import org.json.JSONObject;

public interface WFProviderActionInterface {

	public JSONObject createRequest(JSONObject requestJson) throws Exception;

}
