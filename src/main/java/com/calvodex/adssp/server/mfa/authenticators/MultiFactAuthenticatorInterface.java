/*
 * Defines the calls that each multi-factor authenticator answers: enrollment check, enrollment
 * steps, sign-in verification, list-view data and configuration, with requests and results passed
 * as JSON objects.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import org.json.JSONObject;

public interface MultiFactAuthenticatorInterface {
	
	void getConfiguration(Long authId,Long policyId,JSONObject requestObject,JSONObject responseObject) throws Exception;
	String isEnrolled(Long authId,Long loginId,Long policyId,String loginName,String domainName,JSONObject requestObject);
	void doEnrollmentAction(JSONObject requestObject,JSONObject responseObject) throws Exception;
	void doAuthenticate(JSONObject requestObject,JSONObject responseObject) throws Exception;
	void loadListViewData(JSONObject requestObject,JSONObject responseObject) throws Exception;
	/**
	 * Unless a class overrides it, saving configuration goes to the shared MFA configuration
	 * handler.
	 */
	default boolean setConfiguration(Long policyId,JSONObject requestObject,JSONObject responseObject) throws Exception {
		return com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler.setAuthConfiguration(policyId, requestObject, responseObject);
	}

}
