/*
 * Handles a signed-in user's self-update requests: reading and saving layout details, listing
 * users, and uploading, cropping or removing a profile photo. Each action fills a request JSON
 * object with CommonUtil.parseRequest and then MFAServlet.parseRequest, passes it and an empty
 * response object to a handler, and writes the response object as the reply text. A caught
 * exception is logged, and its message goes to the client under "eSTATUS". getLayoutDetails and
 * updateLayoutDetails first call doPreValidations, which reads the login and policy ids from the
 * session.
 */
package com.calvodex.adssp.client.selfservice.layout;

import com.calvodex.adssp.client.mfa.MFAServlet;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.selfservice.layout.PhotoUploadHandler;
import com.calvodex.adssp.server.selfservice.layout.SelfUpdateHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SelfUpdateServlet 
{
	private static Logger logger = Logger.getLogger(SelfUpdateServlet.class.getName());

	/**
	 * Volatile, so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile SelfUpdateServlet instance=null;

	/**
	 * The unlocked null check avoids synchronizing once the instance exists. The second check
	 * inside the lock stops two threads that both saw null from each creating one.
	 */
	public static SelfUpdateServlet getInstance()
	{
		if(instance==null)
		{
			synchronized(SelfUpdateServlet.class)
			{
				if(instance==null)
				{
					instance=new SelfUpdateServlet();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Returns true only when the "DirectoryUpdate" module is licensed, a permission object exists
	 * for the session's policy and login ids, and that object has SELF_UPDATE true with a non-null
	 * POLICY_ID. Otherwise it sends 403 (unlicensed) or 404 and returns false, and callers then
	 * write nothing more. A missing SELF_UPDATE key makes org.json's getBoolean throw, and that
	 * exception leaves this method.
	 */
	public boolean doPreValidations(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		HttpSession session = request.getSession();
		if (LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate")) 
		{
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long policyId = (Long) session.getAttribute("POLICY_ID");
			JSONObject permit=PolicyHandler.getUserPermissionsfromPId(policyId, loginId);
			if(permit!=null)
			{
				// The permission object's POLICY_ID replaces the session value here, and only its
				// null check below uses it.
				policyId = (Long)permit.get("POLICY_ID");
				Boolean selfUpdate= permit.getBoolean("SELF_UPDATE");
				
				if(selfUpdate&&policyId!=null)
					return true;
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return false;
			}
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		else
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return false;
	}
	
	public void getLayoutDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// When the pre-validation fails, the HTTP error has already been sent, so the whole body
		// is skipped and no JSON is written.
		if(doPreValidations(request,response)){
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			// Both parsers fill the same requestObject, and the MFA parser runs second.
			CommonUtil.parseRequest(request, requestObject);
			MFAServlet.getInstance().parseRequest(request, requestObject);
			Long policyId = (Long)request.getSession().getAttribute("POLICY_ID");
			SelfUpdateHandler.doSelfUpdate(policyId, request.getSession(), requestObject, responseObject);
		}
		catch(Exception e)
		{
			// The exception does not propagate, and whatever responseObject holds is still written
			// below. A null message adds no "eSTATUS" key, because org.json's put with a null
			// value removes the key.
			responseObject.put("eSTATUS",e.getMessage());
			logger.log(Level.SEVERE,e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseText(response,responseObject.toString());
		}
	}
	
	/**
	 * Unlike the layout actions, this one runs no doPreValidations check before delegating.
	 */
	public void getUsersList(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			MFAServlet.getInstance().parseRequest(request, requestObject);
			
			SelfUpdateHandler.getUsersList(requestObject,responseObject);
		}
		catch(Exception e)
		{
			responseObject.put("eSTATUS",e.getMessage());
			logger.log(Level.SEVERE,e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseText(response,responseObject.toString());
	}
	
	public void updateLayoutDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		if(doPreValidations(request,response)){
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			MFAServlet.getInstance().parseRequest(request, requestObject);
			Long policyId = (Long)request.getSession().getAttribute("POLICY_ID");
			// Same path as getLayoutDetails: the session's POLICY_ID and the session go to
			// SelfUpdateHandler.doSelfUpdate.
			SelfUpdateHandler.doSelfUpdate(policyId, request.getSession(), requestObject, responseObject);
		}
		catch(Exception e)
		{
			responseObject.put("eSTATUS",e.getMessage());
			   logger.log(Level.SEVERE,e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseText(response,responseObject.toString());
		}
	}	
	
	
	
	/**
	 * The request parameter picks the step. IS_UPLOAD stores a temporary file, waits 2000 ms, then
	 * returns PHOTO_URL built from the UPLOADED_FILE_NAME request attribute. Otherwise CROP_IMAGE
	 * crops the photo and calls SelfUpdateHandler.uploadPhoto. With no "objGuid" in the session,
	 * or neither parameter, the reply is "{}".
	 */
	public void uploadPhoto(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject requestObject = new JSONObject();	
		JSONObject responseObject = new JSONObject();
		try{
			CommonUtil.parseRequest(request, requestObject);
			MFAServlet.getInstance().parseRequest(request, requestObject);
			String guid=(String) request.getSession().getAttribute("objGuid");
			
			if(guid!=null){
				if(request.getParameter("IS_UPLOAD")!=null){
					PhotoUploadHandler.temporaryUpload(request,guid);
					Thread.sleep(2000);
					String fileName=(String)request.getAttribute("UPLOADED_FILE_NAME");
					// If temporaryUpload set no file name, PHOTO_URL is left out. For example,
					// context path "/app" and file "a.jpg" give "/app/temp/profilephotos/a.jpg".
					if(fileName!=null)
						responseObject.put("PHOTO_URL", request.getContextPath()+"/temp/profilephotos/"+fileName);
				}
				else{
					if(request.getParameter("CROP_IMAGE")!=null){
						PhotoUploadHandler.cropPhoto(request,guid );
						SelfUpdateHandler.uploadPhoto(request,requestObject,responseObject);
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			responseObject.put("eSTATUS", e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
	}
	
	/**
	 * Delegates with only the parsed parameters. No session or pre-validation check is made here.
	 */
	public void removePhoto(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject requestObject = new JSONObject();	
		JSONObject responseObject = new JSONObject();
		try{
			CommonUtil.parseRequest(request, requestObject);
			MFAServlet.getInstance().parseRequest(request, requestObject);
			
			SelfUpdateHandler.removePhoto(requestObject,responseObject);
			
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,e.getMessage());
			responseObject.put("eSTATUS",e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseText(response,responseObject.toString());
	}
	
}
