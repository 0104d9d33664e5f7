/*
 * Maps the eight-digit error codes of the REST API to the status Properties sent back to the
 * client. Six codes are built by the inherited getFormattedStatus with severity SEVERE, a message
 * key and the code itself. The mobile permission-denied code is built by ADSSPAPIUtil instead. Any
 * other code goes to the superclass handler. The code and params are logged at INFO before
 * matching.
 */
package com.calvodex.adssp.server.api;

import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSSPAPIErrorHandler extends RestAPIErrorHandlerImpl
{
	
	private static Logger logger = Logger.getLogger("ADSLogger");/* NO I18N*/
	
	public static final String API_NOT_FOUND 		= "00000006";/* NO I18N*/

	/**
	 * Codes are compared as whole strings, so the leading zeros count: "1001" would not match
	 * USER_NOT_AUTH.
	 */
	public static final String USER_NOT_AUTH 		= "00001001";/* NO I18N*/
	public static final String API_NOT_AUTH  		= "00001002";/* NO I18N*/
	public static final String NOT_LICENSED 		= "00001003";/* NO I18N*/
	public static final String NO_RESULT_FOUND   	= "00001004";/* NO I18N*/
	public static final String REQUEST_CREATION_ERROR = "00001005";/* NO I18N*/
	public static final String MOBILE_API_RESTRICTED_ERROR = "00001006";	/* NO I18N*/
	public static final String MOBILE_PERMISSION_DENIED = "00001007";/* NO I18N */
	
	@Override
	public Properties getErrorProperties(String errorCode,Properties params)
	{
		logger.log(Level.INFO,"errorCode = "+errorCode);/* NO I18N*/
		logger.log(Level.INFO,"params = "+params);/* NO I18N*/
		// equals is called on the argument, so a null errorCode throws NullPointerException before
		// any branch or the fallback runs.
		if(errorCode.equals(USER_NOT_AUTH))
		{
			return getFormattedStatus("SEVERE","ads.restapi.error.user_not_authorized",USER_NOT_AUTH);/* NO I18N*/
		}
		else if(errorCode.equals(API_NOT_AUTH))
		{
			return getFormattedStatus("SEVERE","ads.restapi.error.api_not_authorized",API_NOT_AUTH);/* NO I18N*/
		}
		else if(errorCode.equals(NOT_LICENSED))
		{
			return getFormattedStatus("SEVERE","adssp.config.admin_tools.helpdesk.returned_false",NOT_LICENSED);/* NO I18N*/
		}
		else if(errorCode.equals(NO_RESULT_FOUND))
		{
			return getFormattedStatus("SEVERE","adssp.common.text.no_results_available",NO_RESULT_FOUND);/* NO I18N*/
		}
		else if(errorCode.equals(REQUEST_CREATION_ERROR))
		{
			return getFormattedStatus("SEVERE","adssp.domain_user.workflow.request.request_creation_error",REQUEST_CREATION_ERROR);/* NO I18N*/
		}
		else if(errorCode.equals(MOBILE_API_RESTRICTED_ERROR))
		{
			return getFormattedStatus("SEVERE","adssp.mobile_app.restapi.restricted_error",MOBILE_API_RESTRICTED_ERROR);/* NO I18N*/
		}
		else if(errorCode.equals(MOBILE_PERMISSION_DENIED))
                {
		        // Unlike the branches above, this one yields a STATUS entry holding a one-element
		        // JSON array, with severity SEVERITY_HIGH instead of SEVERE.
		        return ADSSPAPIUtil.getFormattedStatus(MOBILE_PERMISSION_DENIED);/* NO I18N*/
                }
		// Codes matched by none of the branches are resolved by the inherited handler, which also
		// receives params.
		return super.getErrorProperties(errorCode,params);
	}
}
