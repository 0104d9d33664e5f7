/*
 * Runs as a lazily created singleton that turns three password-related HTTP requests into JSON
 * responses. Each handler method fills a request JSONObject from the existing session and the
 * request, passes it with an empty response JSONObject to ChangePasswordHandler, and then writes
 * the response body. Failures are caught and reported under "eSTATUS" instead of propagating, so a
 * JSON body is sent on both paths.
 */
package com.calvodex.adssp.client.selfservice;

import com.calvodex.adssp.client.mfa.MFAServlet;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.changepassword.ChangePasswordHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ChangePasswordServlet {

	private static Logger logger = Logger.getLogger(ChangePasswordServlet.class.getName());
	
	/**
	 * Volatile is what makes the double-checked locking below work: without it another thread
	 * could see a reference to an object that is not fully constructed.
	 */
	private static volatile ChangePasswordServlet instance = null;
	
	private ChangePasswordServlet()
	{
		
	}
	
	public static ChangePasswordServlet getInstance()
	{
		if(instance==null)
		{
			// The second null check inside the lock stops two threads that both passed the first
			// check from each creating an instance.
			synchronized (ChangePasswordServlet.class) 
			{
				if(instance==null)
				{
					instance = new ChangePasswordServlet();
				}
			}
		}
		return instance;
	}
	
	public void getChangePasswordProps(HttpServletRequest aRequest, HttpServletResponse aResponse)
	{
		JSONObject responseObject = new JSONObject();
		JSONObject requestObject  = new JSONObject();
		
		try
		{
			// getSession(false) returns null when no session exists, and org.json's put with a
			// null value stores no key, so the handler then sees no SESSION entry.
			requestObject.put("SESSION",aRequest.getSession(false));
			CommonUtil.parseRequest(aRequest, requestObject);
			// Only this endpoint also merges the MFA request fields before the constraints are
			// looked up.
			MFAServlet.getInstance().parseRequest(aRequest, requestObject);
			ChangePasswordHandler.getPasswordConstraints(requestObject, responseObject);
		}
		catch(Exception anEx)
		{
			anEx.printStackTrace();
			putErrorStatus(responseObject, anEx);
		}
		// The write sits outside the try so the client gets the error JSON as well as a normal
		// result.
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(aResponse, responseObject.toString());
	}
	
	public void changeDomainUserPassword(HttpServletRequest aRequest, HttpServletResponse aResponse)
	{
		JSONObject responseObject = new JSONObject();
		JSONObject requestObject  = new JSONObject();
		try
		{
			requestObject.put("SESSION",aRequest.getSession(false));
			requestObject.put("IS_NATIVE_APP",MobileUtil.isNativeApp(aRequest));
			requestObject.put("IP_ADDRESS",com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(aRequest));
			CommonUtil.parseRequest(aRequest, requestObject);
			ChangePasswordHandler.changePassword(aRequest,requestObject, responseObject);
		}
		catch(Exception anEx)
		{
			anEx.printStackTrace();
			putErrorStatus(responseObject, anEx);
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(aResponse, responseObject.toString());
	}
	
	public void userMustChangePassword(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception
	{
		JSONObject responseObject = new JSONObject();
		JSONObject requestObject  = new JSONObject();
		try
		{
			requestObject.put("SESSION",aRequest.getSession(false));
			requestObject.put("IS_NATIVE_APP",MobileUtil.isNativeApp(aRequest));
			requestObject.put("IP_ADDRESS",com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(aRequest));
			CommonUtil.parseRequest(aRequest, requestObject);
			ChangePasswordHandler.userMustChangePassword(aRequest, requestObject, responseObject);
		}
		catch(Exception anEx)
		{
			anEx.printStackTrace();
			// Stores the raw message directly instead of going through putErrorStatus.
			responseObject.put("eSTATUS",anEx.getMessage());
		}
		
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(aResponse, responseObject.toString());
	}
	
	/**
	 * Falls back to toString when the message is null, for example a bare NullPointerException
	 * yields "java.lang.NullPointerException"; the inner catch keeps error reporting from throwing
	 * out of the caller.
	 */
	private static void putErrorStatus(JSONObject aResponseObject, Exception anEx)
	{
		try
		{
			String message = anEx.getMessage();
			aResponseObject.put("eSTATUS", message != null ? message : anEx.toString());
		}
		catch(Exception aPutEx)
		{
			aPutEx.printStackTrace();
		}
	}
}
