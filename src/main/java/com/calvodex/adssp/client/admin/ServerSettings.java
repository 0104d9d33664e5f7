/*
 * Admin HTTP handlers that read and save mail-server settings, SMS-provider settings and
 * per-domain mail/mobile attributes. Each handler parses JSON from request parameters and passes
 * it to the mail, SMS or attribute handler classes. It then writes one JSON object back through
 * CommonUtil.setResponseJSON, with sSTATUS on success and eSTATUS on failure. Sending a test SMS
 * takes two steps: the request handler assembles the settings, and the static sendTestSMS resolves
 * the provider class and properties and performs the send. Those settings are persisted only when
 * the returned status is the sent key.
 */
package com.calvodex.adssp.client.admin;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSettings extends HttpServlet 
{
	
	/**
	 * Marked volatile so that, under double-checked locking, a thread that reads a non-null
	 * instance also sees it fully constructed.
	 */
	private static volatile ServerSettings instance = null;	
	public static ServerSettings getInstance()
	{
		// The unlocked first check skips synchronization once the instance exists; the second
		// check inside the lock stops two racing threads from each creating one.
		if(instance==null)
		{
			synchronized(ServerSettings.class)
			{
				if(instance==null)
					instance = new ServerSettings();
			}
		}
		return instance;
	}
	/**
	 * With a private constructor, code outside the class obtains the object only through
	 * getInstance.
	 */
	private ServerSettings(){}
	
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("ADSLogger");
	
	/**
	 * When an exception occurs, it is only printed and nothing is written to the response.
	 */
	public void getMailSettings(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		try
		{
			JSONObject serverSettings = com.calvodex.adssp.server.mail.MailServerHandler.getMailSettings();
			CommonUtil.setResponseJSON(response,serverSettings.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void sendTestMail(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject status =  new JSONObject(); 			
		JSONObject mailSettings = null;
		try
		{
			mailSettings =  new JSONObject(request.getParameter("MAIL_SETTINGS"));
			// Whatever IS_TEST_MAIL value the client sent is overwritten with false before the
			// settings are handed to the mail handler.
			mailSettings.put("IS_TEST_MAIL",false);
			com.calvodex.adssp.server.mail.MailServerHandler.sendTestMail(mailSettings);
			status.put("sSTATUS", rb.getString("adssp.admin.server_settings.test_mail_sent_success"));
			// Reached only when sendTestMail returned normally, so the SMTP-configured flag is set
			// only after a successful send.
			com.calvodex.adssp.server.util.ADSSPPersUtil.updateSyMParameter("IS_SMTP_SERVER_CONFIGURED", "true");
		}
		catch (Exception e) 
		{
			// The catch expects the exception message to be a JSON object carrying responseMsg,
			// plus optional troubleshooting fields.
			JSONObject responseJSON =  new JSONObject(e.getMessage());
			status.put("eSTATUS", responseJSON.getString("responseMsg"));
			
			// Troubleshooting fields are added only when the flag is the string true, in any case;
			// the steps are passed on as their string form.
			if(responseJSON.has("isTroubleShooingExists") && responseJSON.optString("isTroubleShooingExists").equalsIgnoreCase("true"))
			{
				status.put("TROUBLESHOOT_ACTION",new JSONArray(new Object[]{"serverSettings"}));
				status.put("TROUBLESHOOT_TEXT",new JSONArray(new Object[]{rb.getString("adssp.common.text.troubleshoot")}));
				status.put("TROUBLESHOOT_STEPS",responseJSON.get("troubleShootingsSteps").toString());
			}
		}
		CommonUtil.setResponseJSON(response,status.toString());
		
	}
	
	public void setMailSettings(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		// Messages here come from the application-wide bundle, not the per-request locale bundle
		// that sendTestMail uses.
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		JSONObject status =  new JSONObject(); 	
		try
		{
			JSONObject serverSettings =  new JSONObject(request.getParameter("SERVER_SETTINGS"));
			com.calvodex.adssp.server.mail.MailServerHandler.setMailSettings(serverSettings);
			status.put("sSTATUS", rb.getString("adssp.admin.server_settings.saved_stgs_success"));
			// Marked configured only after setMailSettings returned without throwing.
			com.calvodex.adssp.server.util.ADSSPPersUtil.updateSyMParameter("IS_SMTP_SERVER_CONFIGURED", "true");
			
		}
		catch (Exception e) 
		{
			// Relies on the same JSON-in-exception-message contract as sendTestMail.
			JSONObject responseJSON =  new JSONObject(e.getMessage());
			status.put("eSTATUS", responseJSON.getString("responseMsg"));
			
			if(responseJSON.has("isTroubleShooingExists") && responseJSON.optString("isTroubleShooingExists").equalsIgnoreCase("true"))
			{
				status.put("TROUBLESHOOT_ACTION",new JSONArray(new Object[]{"serverSettings"}));
				status.put("TROUBLESHOOT_TEXT",new JSONArray(new Object[]{rb.getString("adssp.common.text.troubleshoot")}));
				status.put("TROUBLESHOOT_STEPS",responseJSON.get("troubleShootingsSteps").toString());
			}
		}
		CommonUtil.setResponseJSON(response,status.toString());
		
	}
	
	public void getSMSSettings(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		try
		{
			JSONObject smsSettings = com.calvodex.adssp.server.sms.SMSHandler.getSMSSettings();
			// isNull is true both for a missing key and for JSON null, so the response is left
			// unchanged when no provider is selected.
			if(!smsSettings.isNull("SELECTED_PROVIDER"))
			{
				String selectedProvider = smsSettings.getString("SELECTED_PROVIDER");
				// For Clickatell, matched ignoring case, API_SETTINGS is replaced by an empty
				// object, so those values are not sent to the client.
				if(selectedProvider.equalsIgnoreCase("Clickatell"))
				{
					JSONObject apiSettings = new JSONObject();
					smsSettings.put("API_SETTINGS", apiSettings);
				}
			}
			CommonUtil.setResponseJSON(response,smsSettings.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void setSMSSettings(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject status =  new JSONObject();
		try
		{
			JSONObject smsSettings =  new JSONObject(request.getParameter("SMS_SETTINGS"));
			JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
			String providerName = smsSettings.getString("SELECTED_PROVIDER");
			
			Long providerId = com.calvodex.adssp.server.sms.SMSHandler.getProviderId(providerName);
			if(apiSettings.has("ACCESS_PARAM"))
			{
				// ACCESS_PARAM is stored as its string form; a nested JSON object, for example,
				// becomes its JSON text.
				apiSettings.put("ACCESS_PARAM", apiSettings.get("ACCESS_PARAM").toString());
			}
			apiSettings.put("PROVIDER_ID",providerId);
			smsSettings.put("PROVIDER_ID",providerId);
			smsSettings.put("API_SETTINGS",apiSettings);
			// An SMS_ACCOUNT sent by the client is reused, otherwise a new one is created; either
			// way it is marked selected for this provider.
			JSONObject smsAccount = smsSettings.has("SMS_ACCOUNT") ? smsSettings.getJSONObject("SMS_ACCOUNT") : new JSONObject();
			smsAccount.put("PROVIDER_ID",providerId);
			smsAccount.put("IS_SELECTED",Boolean.TRUE);
			// Non-Clickatell accounts have their sent count reset to the string 0; a Clickatell
			// account keeps the count the client sent.
			if(!providerName.equalsIgnoreCase("Clickatell"))
			{
				smsAccount.put("NO_OF_SMS_SENT","0");
			}
			smsSettings.put("SMS_ACCOUNT",smsAccount);
			com.calvodex.adssp.server.sms.SMSHandler.setSMSSettings(smsSettings);
			status.put("sSTATUS", rb.getString("adssp.admin.server_settings.sms_settings_success"));
		}
		catch (Exception e)
		{
			// The client gets a generic failure message, and the detail is only printed.
			status.put("eSTATUS", rb.getString("adssp.admin.server_settings.failed_to_save_stgs"));	
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response,status.toString());
	}
	
	public void sendTestSMS(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		JSONObject status =  new JSONObject();
		String providerName = null ,accessParams= null;
		try
		{
			JSONObject smsSettings =  new JSONObject(request.getParameter("SMS_SETTINGS"));
			
			JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
			providerName = smsSettings.getString("SELECTED_PROVIDER");
			Long providerId = com.calvodex.adssp.server.sms.SMSHandler.getProviderId(providerName);
			
			// Clickatell must already be saved; its test then uses the stored settings and ignores
			// those in the request.
			if(providerName.equalsIgnoreCase("Clickatell"))
			{
				if(!(com.calvodex.adssp.server.sms.SMSHandler.isSMSServerConfigured(providerId)) )
				{
					// The message is a resource key, and it reaches the client as eSTATUS through
					// the catch below.
					throw new Exception("adssp.admin.general.adsearch.save_settings_alert");
				}
				smsSettings =  com.calvodex.adssp.server.sms.SMSHandler.getSMSSettings();
				apiSettings = smsSettings.getJSONObject("API_SETTINGS");
			}
			else
			{
				// Other providers keep the request's settings, but borrow the stored PROVIDERS
				// list, which the static sendTestSMS searches for the provider class name.
				smsSettings.put("PROVIDERS", com.calvodex.adssp.server.sms.SMSHandler.getSMSSettings().getJSONArray("PROVIDERS"));
			}
			// accessParams stays null when ACCESS_PARAM is absent, and getProviderName below
			// receives that null.
			if(apiSettings.has("ACCESS_PARAM"))
			{
				accessParams=apiSettings.get("ACCESS_PARAM").toString();
				apiSettings.put("ACCESS_PARAM",accessParams);
			}
			apiSettings.put("PROVIDER_ID",providerId);
			smsSettings.put("PROVIDER_ID",providerId);
			smsSettings.put("API_SETTINGS",apiSettings);
			// A fresh account with a zero count is built because the static sendTestSMS reads
			// SMS_ACCOUNT with getJSONObject.
			if(!providerName.equalsIgnoreCase("Clickatell"))
			{
				JSONObject smsAccount = new JSONObject();
				smsAccount.put("PROVIDER_ID",providerId);
				smsAccount.put("IS_SELECTED",Boolean.TRUE);
				smsAccount.put("NO_OF_SMS_SENT", "0");
				smsSettings.put("SMS_ACCOUNT",smsAccount);
			}
			String testMobileNumber = request.getParameter("TEST_MOBILE_NO");
			String testMessage = request.getParameter("TEST_SMS_CONTENT");
			String statusMessage = sendTestSMS(testMobileNumber, testMessage, smsSettings);
			
			// Only the exact sent key counts as success, and only then are the tested settings
			// saved; sSTATUS here carries the key itself, not localized text.
			if(statusMessage.equals("adssp.common.text.smssent"))
			{
				com.calvodex.adssp.server.sms.SMSHandler.setSMSSettings(smsSettings);
				status.put("sSTATUS", "adssp.admin.server_settings.test_sms_sent_success");
			}
			else
			{
				// For non-SMTP provider types, the raw status goes through getServerResponse to
				// get a readable responseMsg; SMTP status text is passed through unchanged.
				String type = com.calvodex.adssp.server.sms.SMSHandler.getProviderName(providerName, accessParams);
				if (!type.equalsIgnoreCase("SMTP"))
				{
					JSONObject serverResponseDetails = com.calvodex.adssp.server.sms.SMSHandler.getServerResponse(statusMessage, type);
					status.put("eSTATUS", serverResponseDetails.getString("responseMsg"));
				}
				else
				{     
					status.put("eSTATUS",statusMessage);
				}
			}
		}
		catch(Exception e) 
		{
			// Logged at INFO with the stack trace, and the exception message becomes eSTATUS.
			logger.log(Level.INFO,"",e);
			status.put("eSTATUS", e.getMessage());
		}
		CommonUtil.setResponseJSON(response,status.toString());
	}
	
	/**
	 * Returns a status key or provider message; when an exception occurs, it returns whatever was
	 * set before the failure, which is an empty string if nothing was set.
	 */
	public static String sendTestSMS(String mobileNos,String msg,JSONObject smsSettings)
	{
		String statusMessage = "";
		try
		{
			if(!smsSettings.isNull("SELECTED_PROVIDER"))
			{
				String selectedProvider = smsSettings.getString("SELECTED_PROVIDER");
				JSONObject accDetails = smsSettings.getJSONObject("SMS_ACCOUNT");
				// The credit check runs first, and any non-null error status is returned without
				// attempting a send.
				String errorStatus = com.calvodex.adssp.server.sms.SMSHandler.getCreditAvailableErrorStatus(selectedProvider, msg, accDetails);
				if ( errorStatus != null)
				{
					statusMessage = errorStatus;
				}
				else
				{
					Class classToInvoke = null;
					JSONArray providers = smsSettings.getJSONArray("PROVIDERS");
					// The loop has no break, so the last provider whose name matches supplies the
					// class; if none matches, classToInvoke stays null and is passed on as is.
					for(int i=0;i<providers.length();i++)
					{
						JSONObject provider = providers.getJSONObject(i);
						if(selectedProvider.equals(provider.getString("PROVIDER_NAME")))
						{
							classToInvoke = Class.forName(provider.getString("CLASS_NAME").trim());
						}
					}
					Properties providerProps = new Properties();
					JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
					Iterator keys = apiSettings.keys();
					while (keys.hasNext()) 
					{
						String key = (String)keys.next();
						Object val =apiSettings.get(key);
						// Properties, being a Hashtable, rejects null values, so a null is
						// replaced by an empty string.
						providerProps.put(key,val!=null?val:"");
					}
					// Proxy settings are added as nested Properties under PROXY_SETTINGS only when
					// present and non-empty.
					JSONObject proxySet =com.calvodex.ads.fw.proxy.ProxyHandler.getProxySettings();
					if(proxySet!=null)
					{
						Properties proxySettings = JSONUtil.getProperties(proxySet);
						if(!proxySettings.isEmpty())
						{
							providerProps.put("PROXY_SETTINGS",proxySettings);
						}
					}
					Properties msgProps = new Properties();
					// NUMBERS is a one-element array that holds the whole test number string as
					// given.
					msgProps.put("NUMBERS",new String[]{mobileNos});
					msgProps.put("MESSAGE",msg);
					
					HashMap prop = com.calvodex.adssp.server.sms.SMSHandler.sendSMS(classToInvoke,providerProps,msgProps);
					statusMessage = (String)prop.get("statusMessage");
					// The sent count on the account is advanced only when the provider reports the
					// message as sent.
					boolean isMsgSent = (Boolean)prop.get("isMsgSent");
					if(isMsgSent)
					{
						com.calvodex.adssp.server.sms.SMSHandler.setSMSSentCount(selectedProvider,msg,accDetails);
					}
				}
			}
			else
			{
				statusMessage = "adssp.admin.server_settings.no_provider_configured";
			}
		}
		catch(Exception e)
		{
			// Only the exception's string form is logged, without the stack trace.
			logger.log(Level.INFO,"Exception in sendTestSMS:"+e);
		}
		return  statusMessage;
	}
	
	/**
	 * Returns the configured domains, the default domain and their attribute details in a single
	 * response.
	 */
	public void getMailMobileAttributes(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		try
		{
			JSONObject returnObj = new JSONObject();
			JSONArray domainList = DomainHandler.getDomainListObject();
			String defaultDomain = DomainHandler.getDefaultDomain();
			
			returnObj.put("CONFIGURED_DOMAINS", domainList);
			returnObj.put("DEFAULT_DOMAIN", defaultDomain);
			returnObj.put("MAIL_ATTRIBUTES", SecondaryAttributesHandler.getAttributeDetailsFromDomainList(domainList));

			CommonUtil.setResponseJSON(response, returnObj.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both parameters must be valid JSON; any failure yields the save_error key, not localized
	 * text.
	 */
	public void setMailMobileAttributes(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		JSONObject status =  new JSONObject();

		try {
			JSONObject attributeDetails =  new JSONObject(request.getParameter("ATTRIBUTE_DETAILS"));
			JSONArray changedDomains = new JSONArray(request.getParameter("CHANGED_DOMAINS"));
			SecondaryAttributesHandler.setMailMobileAttributes(attributeDetails, changedDomains);

			status.put("sSTATUS", "adssp.admin.server.saved_success");
		} catch (Exception e) {
			status.put("eSTATUS", "adssp.admin.server.save_error");
			e.printStackTrace();
		}
		
		CommonUtil.setResponseJSON(response,status.toString());
	}
	
	public void alterMailMobileAttributes(HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		JSONObject status =  new JSONObject();

		try
		{
			String action = request.getParameter("ACTION");
			String domainName = request.getParameter("DOMAIN_NAME");
			String attribType = request.getParameter("ATTRIBUTE_TYPE");

			// A missing or unrecognised ACTION changes nothing, but the handler still reports
			// success and returns the attributes.
			if ("addAttribute".equals(action)) {
				String attrib_name = request.getParameter("ATTRIBUTE_NAME");
				SecondaryAttributesHandler.addAttribute(domainName, attribType, attrib_name);
			} else if ("delAttribute".equals(action)) {
				String attributeID = request.getParameter("ATTRIBUTE_ID");
				// A missing or non-numeric ATTRIBUTE_ID throws NumberFormatException, which
				// produces the save_error response.
				Long id = Long.parseLong(attributeID);
                SecondaryAttributesHandler.deleteAttribute(id);
			} else if ("toggleStatus".equals(action)) {
                String attrId = request.getParameter("ATTRIBUTE_ID");
                // parseBoolean gives true only for the string true, ignoring case, so a missing or
                // other value disables the attribute.
                Boolean isEnabled = Boolean.parseBoolean(request.getParameter("IS_ENABLED"));

                SecondaryAttributesHandler.toggleAttributeStatus(attrId, isEnabled);
            } else if ("setOrder".equals(action)) {
                JSONArray attribOrder = new JSONArray(request.getParameter("ATTRIBUTE_IN_ORDER"));
                SecondaryAttributesHandler.setAttributeOrder(attribOrder);
            }
			status.put("sSTATUS", "adssp.admin.server.saved_success");
			// The domain's attribute details are reloaded after the change, so the client receives
			// the current list along with the status.
			status.put("MAIL_MOB_ATTRIBUTES", SecondaryAttributesHandler.getAttributeDetails(domainName));
		}
		catch (Exception e)
		{
			status.put("eSTATUS", "adssp.admin.server.save_error");
			e.printStackTrace();
		}
		
		CommonUtil.setResponseJSON(response,status.toString());
	}
}
