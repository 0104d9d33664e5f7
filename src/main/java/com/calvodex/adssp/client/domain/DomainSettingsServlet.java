/*
 * Serves the domain-settings screen through one shared instance. Each public handler reads request
 * parameters and calls DomainHandler, SchedulerHandler or ADHandler. It then writes a single JSON
 * object back with CommonUtil.setResponseJSON, using "sSTATUS" for success text and "eSTATUS" for
 * failure text taken from the request's resource bundle. getDomainSettings builds the initial page
 * data, including the AD sync schedule read by getADSyncSchedulerDetails, and saveADSyncScheduler
 * writes that schedule back. updateDomainDetails adds or edits a domain, and after an edit it also
 * starts a domain update.
 */
package com.calvodex.adssp.client.domain;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainOperations;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainSettingsServlet
{
	private static Logger logger = Logger.getLogger(DomainSettingsServlet.class.getName());
	/**
	 * Must be volatile for the double-checked locking in getInstance, so that no thread can see a
	 * reference to a partly constructed object.
	 */
	private static volatile DomainSettingsServlet instance = null;
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static DomainSettingsServlet getInstance()
	{
		if (instance == null)
		{
			synchronized (DomainSettingsServlet.class)
			{
				if (instance == null)
				{
					instance = new DomainSettingsServlet();
				}
			}
		}
		return instance;
	}
	/**
	 * Private, so getInstance is the only way to obtain the object.
	 */
	private DomainSettingsServlet()
	{
	}
	/**
	 * Any exception is printed and the keys already put are still sent, so the client can receive
	 * a partial object, or an empty one if the bundle lookup fails.
	 */
	public void getDomainSettings(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject domainDetails = new JSONObject();
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// Creates a session for the request if none exists yet.
			request.getSession();
			Long loginId = AuthUtil.getUserCredential().getLoginId();				
			String message = null;
			// The discovery-in-progress message is added only when startDomainDiscovery returns
			// true.
			if(DomainHandler.startDomainDiscovery())
			{
				message = rb.getString("adssp.layout.domain_setting.status.discovery_progress");
			}
			
			domainDetails.put("IS_AUTHENTICATION_REQUIRED", "false");
			if(request.getParameter("IS_AUTHENTICATION_REQUIRED") != null)
			{
				domainDetails.put("IS_AUTHENTICATION_REQUIRED", "false");
			}

		    // The configured list is fetched for the logged-in user's login id.
		    ArrayList list = DomainHandler.getConfiguredList(loginId);
		    domainDetails.put("DOMAIN_DETAILS", list);
			domainDetails.put("operation", "init");
			if(message != null)
			{
				domainDetails.put("message", message);	
			}
			domainDetails.put("SCHEDULE_PERIODS_LIST", SchedulerUtil.getScheduleTimePeriods());
			// getADSyncSchedulerDetails returns an empty object when no AD update schedule is
			// found.
			domainDetails.put("SCHEDULER_PROPS", this.getADSyncSchedulerDetails());
			
		} 
		catch (Exception e) {e.printStackTrace();}
		
		CommonUtil.setResponseJSON(response, domainDetails.toString());
	}
	/**
	 * The failure text is set before the try block so the catch can report it. On success it is
	 * replaced by text with the domain name filled in as the first placeholder.
	 */
	public void setDefaultDomain(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject json = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String message = rb.getString("adssp.domain_settings.default_domain_change_failed");
		try
		{
			String domainName = request.getParameter("DOMAIN_NAME");
			DomainHandler.setDefaultDomain(domainName);
			message = MessageFormat.format(rb.getString("adssp.domain_settings.default_domain_changed"), new Object[] {domainName});
			json.put("sSTATUS", message);
		}
		catch(Exception e)
		{
			json.put("eSTATUS", message);
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, json.toString());
	}	
	/**
	 * A user who is not an ADSSP user gets a plain Exception whose message is already localized.
	 * That exception reaches the generic catch and is sent as eSTATUS. Both catch paths set the
	 * errHandler request attribute to "1".
	 */
	public void deleteDomain(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject json = new JSONObject();
		String message = "";
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			String domainName = request.getParameter("DOMAIN_NAME");
			if(!ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId()))//checking role permission 
			{
				throw new Exception(rb.getString("adssp.domain_setting.status.notperform_domain_delete"));				
			}
			// A false result reports problem_deleting but leaves the errHandler attribute unset.
			if(DomainHandler.deleteDomain(domainName))
			{
				json.put("sSTATUS", rb.getString("adssp.layout.domain_setting.status.deleted"));
			}
			else
			{
				json.put("eSTATUS", rb.getString("adssp.layout.domain_setting.status.problem_deleting"));	
			}
		}
		catch(ADSSPException adsspException)
		{
			message = adsspException.getMessage(request);
			json.put("eSTATUS", message);
			request.setAttribute("errHandler", "1");
		}
		catch(Exception e)
		{
			message = e.getMessage();
			json.put("eSTATUS", message);
			request.setAttribute("errHandler", "1");
		}
		CommonUtil.setResponseJSON(response, json.toString());
	}
	/**
	 * UPDATE_PARAMS is parsed before the try block, so a missing or malformed value propagates to
	 * the caller instead of being written as eSTATUS.
	 */
	public void refreshDomain(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject json = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONArray selectedUpdates = new JSONArray(request.getParameter("UPDATE_PARAMS"));
		String message = rb.getString("adssp.layout.domain_setting.status.refresh_processed");
		String domainName = request.getParameter("DOMAIN_NAME");
		try
		{
			// Updates the named domain with login id 1 and the categories chosen by the client.
			DomainHandler.updateDomain(domainName, 1L, selectedUpdates);
			json.put("sSTATUS", message);
		}
		catch(ADSSPException adsspException)
		{
			json.put("eSTATUS", adsspException.getMessage());
		}
		catch(Exception e)
		{
			json.put("eSTATUS", e.getMessage());
		}
		CommonUtil.setResponseJSON(response, json.toString());
	}

	/**
	 * Follows the same preset-failure-message pattern as setDefaultDomain. The success text is
	 * formatted with the domain name, not with the new display name.
	 */
	public void editDisplayName(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject json = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String message = rb.getString("adssp.domain_settings.domain_display_name_change_failed");
		try
		{
			String domainName = request.getParameter("DOMAIN_NAME");
			String domainDisplayName = request.getParameter("DOMAIN_DISPLAY_NAME");
			DomainHandler.updateDomainConfigParam(domainName, "DOMAIN_DISPLAY_NAME", domainDisplayName);
			message = MessageFormat.format(rb.getString("adssp.domain_settings.domain_display_name_changed"), new Object[] {domainName});
			json.put("sSTATUS", message);
		}
		catch(Exception e)
		{
			json.put("eSTATUS", message);
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, json.toString());
	}
	
	/**
	 * Pairs each DC that ADHandler reports for the domain with IS_ADDED, which is true when it
	 * matches a name in DCS, ignoring case. For example, with DCS ["dc1.corp"] and a lookup of
	 * [DC1.corp, dc2.corp], the result is IS_ADDED true and then false. A null or empty lookup
	 * sets IS_DCLIST_EMPTY true and sends an empty ALL_DC_LIST.
	 */
	public void discoverDCs(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject json = new JSONObject();
		JSONArray finalDCList = new JSONArray();
		try
		{
			String domainName = request.getParameter("DOMAIN_NAME");
			Boolean isdcListEmpty = false;
			
			String dcsString = request.getParameter("DCS");
			JSONArray dcs = new JSONArray();
			// An empty DCS string leaves dcs empty, so every discovered DC is reported as not
			// added.
			if(!"".equals(dcsString))
			{
				dcs = new JSONArray(dcsString);
			}
			
			ArrayList dcList = null;
			dcList = ADHandler.GetDCName(domainName);
			if(dcList != null && !dcList.isEmpty())
			{							
				for(int i=0;i<dcList.size();i++)
				{
					JSONObject dcDetail = new JSONObject();
					Boolean isAdded = false;
					String dcName = (String) dcList.get(i);
					dcDetail.put("DC_NAME", dcName);
					
					// The scan does not stop at the first match; duplicate entries in DCS only set
					// the same flag again.
					for(int j=0;j<dcs.length();j++)
					{
						String dc = (String)dcs.get(j);
						if(dc.equalsIgnoreCase(dcName))
						{
							isAdded = true;
						}
					}
					
					dcDetail.put("IS_ADDED", isAdded);
					finalDCList.put(dcDetail) ;
				}
			}				
			else
			{
				isdcListEmpty=true;
			}
			json.put("IS_DCLIST_EMPTY",isdcListEmpty);
			json.put("ALL_DC_LIST",finalDCList);
		}
		
		catch(Exception e)
		{
			// Failures are reported under STATUS rather than eSTATUS, and IS_DCLIST_EMPTY is then
			// absent.
			json.put("STATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, json.toString());
	}
	/**
	 * OPERATION "add" adds a domain; any other value edits one. DOMAIN_PROPS must contain
	 * IS_AUTHENTICATION_REQUIRED, DOMAIN_NAME and DOMAIN_CONTROLLERS_NAME. If a key is missing,
	 * getString or getJSONArray throws, and the outer catch sends the raw message.
	 */
	public void updateDomainDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject json = new JSONObject();
		String message = "";
		
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String operation = request.getParameter("OPERATION");
			JSONObject domainProps = new JSONObject(request.getParameter("DOMAIN_PROPS"));
			Long loginId =1L;
			String errHandler = "0";
	
			String userName = "", userPwd = "";
			// Credentials are copied only when the flag is the exact string "true"; otherwise
			// empty strings are stored.
			if("true".equals(domainProps.getString("IS_AUTHENTICATION_REQUIRED")))
			{
				userName = domainProps.getString("USER_DISTINGUISHED_NAME");
				userPwd = domainProps.getString("PASSWORD");
			}
			String domainName = domainProps.getString("DOMAIN_NAME");
	
			Properties prop = new Properties();
			prop.put("DOMAIN_NAME",domainName);
			prop.put("USER_DISTINGUISHED_NAME",userName);
			prop.put("PASSWORD",userPwd);
			prop.put("IS_AUTHENTICATION_REQUIRED",domainProps.getString("IS_AUTHENTICATION_REQUIRED"));
			
			// The domain is marked default only when the selected domain has no IS_DEFAULT_DOMAIN
			// or has "false". For example, if the selected domain holds "true", prop gets "false".
			Properties selectedDomain = DomainHandler.getSelectedDomain(loginId);
			if(selectedDomain.getProperty("IS_DEFAULT_DOMAIN") != null && (!selectedDomain.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("false")))
			{
				prop.put("IS_DEFAULT_DOMAIN","false");
			}
			else
			{
				prop.put("IS_DEFAULT_DOMAIN","true");
			}
	
			// The JSON array of DC names is converted to an ArrayList stored under
			// DOMAIN_CONTROLLER_LIST.
			ArrayList dcList = new ArrayList();
			JSONArray dcListJson = domainProps.getJSONArray("DOMAIN_CONTROLLERS_NAME");
			for(int k=0;k<dcListJson.length();k++)
			{
				String dcName = dcListJson.getString(k);
				dcList.add(dcName);
			}
			prop.put("DOMAIN_CONTROLLER_LIST", dcList);
			
			try
			{
				if("add".equals(operation))
				{
					if(DomainHandler.addDomainDetails(prop))
					{
						message = rb.getString("adssp.layout.domain_setting.status.domain_added");
						json.put("sSTATUS",message);
					}
					else
					{
						message = rb.getString("adssp.layout.domain_setting.status.problem_adding");
						json.put("eSTATUS",message);
					}
				}
				else
				{
					// On edit, the stored default flag and display name replace the values
					// computed above, so an edit keeps them unchanged.
					Properties p = DomainHandler.getConfiguredValues(domainName, loginId);
					prop.put("IS_DEFAULT_DOMAIN",(String)p.get("IS_DEFAULT_DOMAIN"));
					prop.put("DOMAIN_DISPLAY_NAME",(String)p.get("DOMAIN_DISPLAY_NAME"));
					if(DomainHandler.updateDomainDetails(prop))
					{
						// After a successful edit, Exchange and Policy are refreshed. All six
						// categories are refreshed when prop's MESSAGE is "Success" and the user
						// sync result has a null or empty COOKIE_VALUE.
						Hashtable  adsyncResults = DomainOperations.getADSyncResults("user", (String)p.get("DEFAULT_NAMING_CONTEXT"));
						String[] selectedUpdates = {"Exchange", "Policy"};
						if(((String)prop.get("MESSAGE")).equalsIgnoreCase("Success") && (adsyncResults.get("COOKIE_VALUE") == null || adsyncResults.get("COOKIE_VALUE").equals("")))
						{
							selectedUpdates = new String[]{"Exchange", "Policy","Others","Computers","Group","OU"};
						}
						JSONArray selUpdate = new JSONArray(selectedUpdates);
						DomainHandler.updateDomain(domainName, loginId, selUpdate);
						message = rb.getString("adssp.layout.domain_setting.status.updated_success");
						json.put("sSTATUS",message);
					}
					else
					{
						message = rb.getString("adssp.layout.domain_setting.status.problem_updating");
						json.put("eSTATUS",message);
					}
				}
			}
			catch(ADSSPException le)
			{
				message = le.getMessage(request);
				String message_key = le.getMessage();
				// The purchased-domain count is fetched for every ADSSPException but used only for
				// the license-limit message, where it fills the first placeholder.
				int no = LicenseUtil.getPurchasedDomains();
				if("adssp.login.common.error.license_limit_exceeded".equals(message_key))
				{
					message = MessageFormat.format(message, new Object[]{no});
				}
				json.put("eSTATUS", message);
				// Every ADSSPException except domain-already-exists gets a troubleshooting link.
				// AUTO_CLOSE false tells the client to keep the message open.
				if(!message_key.equals("adssp.domain.common.error.exception_domain_exist"))
				{
					json.put("TROUBLESHOOT_ACTION", new JSONArray(new Object[] {"domainSettingTroubleshoot"}));
					json.put("TROUBLESHOOT_TEXT", new JSONArray(new Object[] {rb.getString("adssp.common.text.troubleshoot")}));
				}
				json.put("AUTO_CLOSE", false);
				errHandler = "1";
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// The generic exception's message is looked up as a resource-bundle key.
				message = rb.getString(e.getMessage());
				json.put("eSTATUS", message);
				json.put("TROUBLESHOOT_ACTION", new JSONArray(new Object[] {"domainSettingTroubleshoot"}));
				json.put("TROUBLESHOOT_TEXT", new JSONArray(new Object[] {rb.getString("adssp.common.text.troubleshoot")}));
				json.put("AUTO_CLOSE", false);
				errHandler = "1";
			}
			// errHandler is "1" after either inner catch and "0" otherwise. It is not set when the
			// outer catch runs.
			request.setAttribute("errHandler",errHandler);
		}
		catch(Exception e)
		{
			json.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, json.toString());
	}

	/**
	 * Returns the first default schedule named adssp.xml.schedule.name.adupdate. When TIME_OF_DAY
	 * is present, it is copied along with the stored SCHEDULE_TYPE. Otherwise TIME_PERIOD, in
	 * minutes, is split into hours and minutes: for example, 150 becomes TIME_PERIOD 2 and
	 * HOURLY_MINS_OF_HOUR 30, with type Hourly. The result is an empty object if there is no match
	 * or if an exception is thrown.
	 */
	public JSONObject getADSyncSchedulerDetails() throws Exception
	{
		JSONObject schProps = new JSONObject();
		try
		{
			ArrayList scheduleList = SchedulerHandler.getDefaultSchedulerProps();
			for(int i=0;i<scheduleList.size();i++)
			{
				Properties p = (Properties) scheduleList.get(i);
				String adminStatus = (String) p.get("ADMIN_STATUS");
				String schName = (String) p.get("SCHEDULE_NAME");
				if(schName.equalsIgnoreCase("adssp.xml.schedule.name.adupdate"))
				{
					HashMap map = (HashMap) p.get("SCHEDULED_AT");
					Long timeOfDay = (Long) map.get("TIME_OF_DAY");
					Long timePeriod = (Long) map.get("TIME_PERIOD");
					if(timeOfDay != null)
					{
						String repeatFreq = (String)map.get("SCHEDULE_TYPE");
						schProps.put("SCHEDULE_TYPE", repeatFreq);
						schProps.put("TIME_OF_DAY", timeOfDay);
					}
					else if(timePeriod != null)
					{
						if("adssp.xml.schedule.name.adupdate".equalsIgnoreCase(schName))
						{
							timePeriod = ((Long) map.get("TIME_PERIOD"))/60;
							schProps.put("HOURLY_MINS_OF_HOUR", ((Long) map.get("TIME_PERIOD")) % 60);
						}
						schProps.put("SCHEDULE_TYPE", "Hourly");
						schProps.put("TIME_PERIOD", timePeriod);
					}
					Integer dayOfWeek = (Integer) map.get("DAY_OF_WEEK");
					Integer dateOfMonth = (Integer) map.get("DATE_OF_MONTH");
					if(dayOfWeek != null)
					{
						schProps.put("DAY_OF_WEEK", dayOfWeek);
					}	
					if(dateOfMonth != null)
					{
						schProps.put("DATE_OF_MONTH", dateOfMonth);
					}	
					schProps.put("SCHEDULE_NAME",schName);
					// IS_ENABLED is true only when ADMIN_STATUS is exactly "ENABLED".
					schProps.put("IS_ENABLED", (adminStatus.equals("ENABLED")));
					schProps.put("SCHEDULE_ID", p.get("SCHEDULE_ID"));
					return schProps;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return schProps;
	}
	/**
	 * When IS_ENABLED is "true", builds a schedule map and passes it to updateScheduler; otherwise
	 * it disables the schedule by SCHEDULE_ID parsed as a long. DAY_OF_WEEK and DATE_OF_MONTH must
	 * be numeric strings even for schedule types that do not use them, or a NumberFormatException
	 * is sent as eSTATUS.
	 */
	public void saveADSyncScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject json = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			JSONObject map = new JSONObject();
			String scheduleId = request.getParameter("SCHEDULE_ID");
			JSONObject scheduleProps = new JSONObject(request.getParameter("SCHEDULE_PROPS"));
			String	isEnabled = scheduleProps.getString("IS_ENABLED");
			if("true".equals(isEnabled))
			{
				String schType = scheduleProps.getString("SCHEDULE_TYPE");
				String schName = scheduleProps.getString("SCHEDULE_NAME");
				map.put("SCHEDULE_NAME", schName);
				map.put("SCHEDULE_TYPE", schType);
				map.put("DAY_OF_WEEK", Integer.valueOf(scheduleProps.getString("DAY_OF_WEEK")));
				map.put("DATE_OF_MONTH", Integer.valueOf(scheduleProps.getString("DATE_OF_MONTH")));
				// For Hourly, the hour count from TIME_PERIOD is sent under TIME_OF_DAY together
				// with HOURLY_MINS_OF_HOUR. Other types send TIME_OF_DAY as given.
				if("Hourly".equalsIgnoreCase(schType))
				{
					map.put("TIME_OF_DAY", Long.valueOf(scheduleProps.getString("TIME_PERIOD")));
					map.put("HOURLY_MINS_OF_HOUR", Long.valueOf(scheduleProps.getString("HOURLY_MINS_OF_HOUR")));
				}
				else
				{
					map.put("TIME_OF_DAY", Long.valueOf(scheduleProps.getString("TIME_OF_DAY")));
				}
				SchedulerHandler.updateScheduler(map);
			}	
			else
			{
				SchedulerHandler.disableScheduler(Long.parseLong(scheduleId));
			}
			json.put("sSTATUS",rb.getString("adssp.common.text.success_update"));
		}
		catch(Exception e)
		{
			json.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, json.toString());
	}
}
