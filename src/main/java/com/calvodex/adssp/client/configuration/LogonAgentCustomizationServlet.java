/*
 * Returns and saves the logon agent customization settings as JSON text. One method reads the
 * stored custom properties and falls back to an error key if the read fails. The other builds a
 * JSON object from the submitted form, stores an uploaded icon file if one came, saves the
 * properties and then repopulates a task for every domain. One shared instance comes from
 * getInstance through double-checked locking.
 */
package com.calvodex.adssp.client.configuration;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentSchedulerHandler;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class LogonAgentCustomizationServlet {
	
	private static Logger logger = Logger.getLogger(LogonAgentCustomizationServlet.class.getName());
	
	private volatile static LogonAgentCustomizationServlet instance = null;
	
	/**
	 * Relative folder under adsspDir where the uploaded icon is stored.
	 */
	private static String agentLogoPath="images"+File.separator+"logos"+File.separator;
	
	public static LogonAgentCustomizationServlet getInstance()
	{
		if(instance == null)
		{
			synchronized(LogonAgentCustomizationServlet.class)
			{
				if(instance == null)
				{
					instance = new LogonAgentCustomizationServlet();
				}
			}
		}
		
		return instance;
	}
	
	
	public void getCustomizationDetails(HttpServletRequest request,HttpServletResponse response) throws JSONException
	{
		JSONObject responseObject=null;
		try{
			responseObject=AgentSchedulerHandler.getCustomProps();
		}catch(Exception e){
			responseObject=new JSONObject();
			responseObject.put("eSTATUS","ERROR_IN_FETCHING_DATA");
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response,responseObject.toString());
	}
	
	public void setCustomizationDetails(HttpServletRequest request,HttpServletResponse response) throws JSONException
	{
		JSONObject requestObject=new JSONObject();
		JSONObject responseObject=new JSONObject();
		try{
			// ICON is set or removed after this call, so any ICON value it holds afterwards is
			// replaced by the stored file's result or dropped.
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request,requestObject);
			File icon=ClientUtil.getFileFromRequest(request, "ICON_FILE"); // No I18N
			String path=null;
			// The icon is always saved as reset_icon.bmp, and whatever storeFile returns becomes
			// the ICON value.
			if((icon!=null)&&(!icon.getName().isEmpty()))
			{
				requestObject.put("ICON",FileUtil.storeFile(icon,com.calvodex.adssp.server.util.CommonUtil.adsspDir+File.separator+agentLogoPath,"reset_icon.bmp")); //No I18N
			}
			else
			{
				requestObject.remove("ICON");
			}
			
			// path is still null here; if setCustomProps returns false, the response carries
			// neither status key.
			if(AgentSchedulerHandler.setCustomProps(requestObject,path))
			{
				responseObject.put("sSTATUS","adssp.common.text.success_update");
			}
			// Runs whatever setCustomProps returned, but is skipped when an earlier step throws.
			LogonAgentSchedulerHandler.populatecustomGinaTaskForAllDomain();
			
		}catch(Exception ex){
			// Plain text is sent here, where the success path sends a message key.
			responseObject.put("eSTATUS","Failed to save settings");
			ex.printStackTrace();
		}
		CommonUtil.setResponseText(response,responseObject.toString());		
	}
}
