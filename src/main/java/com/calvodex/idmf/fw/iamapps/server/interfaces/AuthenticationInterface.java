/*
 * Contract for a pluggable check of credentials passed as JSON.
 */
package com.calvodex.idmf.fw.iamapps.server.interfaces;

import org.json.JSONObject;

public interface AuthenticationInterface 
{
     boolean authenticate(JSONObject details) throws Exception;
}
