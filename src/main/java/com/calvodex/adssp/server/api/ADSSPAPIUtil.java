/*
 * Builds status payloads for API responses. getStatusObject fills a JSON object with type, source,
 * message and severity. getStatusArray wraps that object in a one-element array.
 * getFormattedStatus stores the array under STATUS, but only for the mobile permission-denied
 * code.
 */
package com.calvodex.adssp.server.api;

import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthConstants;
import com.adventnet.sym.adsm.common.webclient.api.passwordselfservice.PSSConstants;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSSPAPIUtil implements AuthConstants,PSSConstants {

	public static String[] tabArray={"Enrollment", "ChangePwd", "UnAvailable"};	/* NO I18n*/
	public static String[] urlArray= {"EnrollmentAPI?operation=enrollment", "ChangePasswordAPI?operation=changePassword", "AuthenticationAPI?operation=error"};/* NO I18n*/

 	public static JSONObject getStatusObject(String message,String severity,String type,String source)throws JSONException
    {
		JSONObject status = new JSONObject();
		// A null or empty message returns an object with no keys at all, rather than one carrying
		// an empty DISPLAY_MESSAGE.
		if(message==null || message.equals(""))
		{
			return status;
		}
		status.put("TYPE", type);/* NO I18N*/
		status.put("SOURCE", source);/* NO I18N*/
		status.put("DISPLAY_MESSAGE", message);
		status.put("SEVERITY", severity);/* NO I18N*/
		return status;
    }
	
	public static Properties getFormattedStatus(String errorCode)
    {
		Properties statusProp = new Properties();
	    try
	    {
	    	// Any other code leaves the Properties empty. A null code throws inside the try and is
	    	// caught, so empty Properties are still returned.
	    	if(errorCode.equals(ADSSPAPIErrorHandler.MOBILE_PERMISSION_DENIED)){
	    		statusProp.put("STATUS",getStatusArray(getStatusObject("adssp.common.error.not_authorized", "SEVERITY_HIGH", "ERROR", "ACTIVE DIRECOTRY")));/* NO I18N*/
	    	}
	    	
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	    return statusProp;
    }
	
	/**
	 * Even an empty status object becomes a one-element array.
	 */
	public static JSONArray getStatusArray(JSONObject status){
		JSONArray statusArray = new JSONArray();
		statusArray.put(status);
		return statusArray;
	}
	
}
