/*
 * Handles a user's password change in two flows: an ordinary self-service change and a forced
 * change at logon, the UMCP flow, marked by the session's PSS_OPERATION value or the request's
 * "umcp" key. getPasswordConstraints fills the form. changePassword (request form) and
 * userMustChangePassword check the new password against the policy, then call the session-based
 * changePassword to set it in the directory, and then postAction runs the custom script, syncs
 * linked non-AD accounts and sends notifications. These steps pass results through the
 * requestObject keys STATUS, NONAD_STATUS, isADChangePwdFailed and statusMsg.
 * setResultPageResponse then splits STATUS into succeeded and failed accounts.
 */
package com.calvodex.adssp.server.selfservice.changepassword;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.webclient.util.CustomScript;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.layout.SelfUpdateHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.IDMEntityMappedAppsHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NonADHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordHandler 
{
	/**
	 * Operation tag passed to DomainHandler.addToSSQueue and removeFromSSQueue, so the queue entry
	 * for a user is added and removed under the same name.
	 */
	private static String changePassword = "ChangePassword";

	/**
	 * Builds the data for the change-password page. Without the module licence, only
	 * IS_LICENSE_ERROR is set. In the UMCP flow the user comes from the session's LOGIN_NAME and
	 * DOMAIN_NAME, and the method returns with nothing added if either is null. Otherwise the user
	 * comes from the session login id and the policy id comes from the session. Any exception is
	 * caught, and its message goes to eSTATUS instead of being rethrown.
	 */
	public static void getPasswordConstraints(JSONObject requestObject,JSONObject responseObject) throws Exception
	{
		try
		{    
			HttpSession session = (HttpSession) requestObject.opt("SESSION");
			
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String userName = "";
			String domainName = "";
			Long policyId = 0L;
			String pssOperation = (String) session.getAttribute("PSS_OPERATION");
			// The comparison ignores case and treats a missing attribute as not UMCP.
			boolean isUMCP = (pssOperation!=null && pssOperation.equalsIgnoreCase("umcp"));
			   
	    	if(LicenseManager.getInstance().isModuleLicensed(LicenseManager.TOTAL_COMPONENTS.get(2)))
	    	{
	    		if(isUMCP)
	    		{
	    			userName = (String) session.getAttribute("LOGIN_NAME");
	    	    	domainName = (String) session.getAttribute("DOMAIN_NAME");
	    	    	
	    	    	if(userName == null || domainName == null)
	    	    	{
	    	    		return;
	    	    	}
	    	    	
	    	    	// If no login id is found, the UMCP extras below are skipped, but
	    	    	// setCommonProps still runs, with a null login id and a policy id of 0.
	    	    	loginId = UserUtil.getLoginId(userName, domainName);
	    	    	
	    	    	if(loginId != null)
	    	    	{
	    	    		responseObject.put("IS_UMCP", true);
	    	    		
	    	    		JSONObject personalizeSettings = PersonalizeHandler.getUserPersonalizedSettings(loginId);
        	    		responseObject.put("WELCOME_NAME",personalizeSettings.optString("WELCOME_NAME"));
        	    		responseObject.put("FLAT_UI_THEME", personalizeSettings.optString("FLAT_UI_THEME"));
	    	    		
	    		    	policyId = CommonUtil.getPolicyId(domainName, userName);
	    		    	
	    		    	String[] attribs = {"objectGUID","distinguishedName"};
	    		    	Properties userProps = UserUtil.getUserObjectDetails(userName, domainName, attribs);
	    		    	
	    		    	Long layoutId = SULayoutHandler.getLayoutID(policyId);
	    				
	    				// show the picture only when a layout is configured
	    				if(layoutId > 0)
	    				{
	    					JSONObject layoutProps = new JSONObject();
	    					
	    					layoutProps.put("LAYOUT_ID", layoutId);
	    					layoutProps.put("ADMIN_VIEW", false);
	    		        	layoutProps.put("DOMAIN_NAME", domainName);
	    		        	layoutProps.put("LOGIN_ID", loginId);
	    		        	
	    		        	JSONObject layoutDetails = SULayoutHandler.getLayoutDetails(layoutProps, ResourceBundleMgr.getInstance().getBundle(requestObject));
	    		        	JSONObject json = layoutDetails.getJSONObject("nonCustomFields");
	    		        	String jpegPhotoAttrib = Integer.toString(SULayoutHandler.UPDATE_JPEG_ATTRIB);
	    		        	
	    		        	boolean isJPEGPhoto = json.has(jpegPhotoAttrib);
	    		        	
	    		        	// jpegPhoto is chosen only when nonCustomFields has the
	    		        	// UPDATE_JPEG_ATTRIB key with the value "1". If the key is absent or
	    		        	// holds "0", thumbnailPhoto is used.
	    		        	String photoAttrib = isJPEGPhoto && json.getString(jpegPhotoAttrib).equals("1") ? "jpegPhoto" : "thumbnailPhoto";
	    		        	
	    		        	// A photo path is set only when both the GUID and the DN were read
	    		        	// from the directory.
	    		        	if(userProps.containsKey(attribs[0]) && userProps.containsKey(attribs[1]))
	    		        	{
	    		        		SelfUpdateHandler.setPhotoPathInResponse(requestObject, responseObject, userProps.getProperty(attribs[0]), userProps.getProperty(attribs[1]), domainName, photoAttrib);
	    		        	}
	    				}
	    	    	}
	    		}
	    		else
	    		{
	    			Properties prop = ADAuthHandler.getLoginUserDetails(loginId);
	    			userName = (String) prop.get("LOGIN_NAME");
	    	    	domainName = (String) prop.get("LOGIN_DOMAIN_NAME");
	    	    	
	    	    	// This may be null, which setCommonProps turns into SHOW_DOMAIN_POLICY instead
	    	    	// of policy-specific password properties.
	    	    	policyId = (Long) session.getAttribute("POLICY_ID");
	    		}
	    		
	        	responseObject.put("DOMAIN_USER_NAME",userName);
	        	responseObject.put("DOMAIN_NAME",domainName);
	        	
	        	setCommonProps(requestObject, userName, domainName, loginId, policyId, responseObject, "changePassword");
	    	}
	    	else
    		{
	    		responseObject.put("IS_LICENSE_ERROR", true);
    		}
		}
		catch(Exception e)
		{
			responseObject.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Ordinary self-service change. The user details are fetched before the try block, so a
	 * failure there propagates to the caller. Errors from validation or the directory change are
	 * caught, audited and reported in eSTATUS. A failed directory change is also recorded as a
	 * failed Active Directory entry in STATUS.
	 */
	public static void changePassword(HttpServletRequest request,JSONObject requestObject,JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession)requestObject.opt("SESSION");
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		boolean isFailed = false;
		boolean isValidPassword = false;
		
		Properties prop = ADAuthHandler.getLoginUserDetails(loginId);
		String userName = (String) prop.get("LOGIN_NAME");
    	String domainName = (String) prop.get("LOGIN_DOMAIN_NAME");

		JSONObject status=new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		
		Long policyId = (Long) session.getAttribute("POLICY_ID");
		// PWD_SYNC_ON_SUCCESS decides whether linked accounts are still synced after the directory
		// change fails. See the condition before postAction below.
		String isPSOnSuccessEnabled = MFAUtil.getRequiredPCValue(policyId,"PWD_SYNC_ON_SUCCESS", "SSPPolicyGeneral");
		
		JSONObject pwdCheckResult = new JSONObject();
		try
		{
			if(LicenseManager.getInstance().isModuleLicensed(LicenseManager.TOTAL_COMPONENTS.get(2)))
	    	{
				String newPassword = requestObject.getString("NEW_PASSWORD");
				String oldPassword = requestObject.getString("OLD_PASSWORD");
	
				// On rejection, pwdCheckResult carries statusMsg, which is reported after the try
				// block because isValidPassword stays false.
				pwdCheckResult = PPEHandler.validatePasswordPolicy(requestObject.getString("NEW_PASSWORD"),requestObject.getString("OLD_PASSWORD"), policyId, userName);
	
				if (pwdCheckResult.optBoolean("pwdCheckResult"))
				{
					isValidPassword = true;
					JSONArray cols = new JSONArray();
					cols.put("HIDE_LINK_ACCOUNTS");
					cols.put("MAKE_AD_OPTIONAL");
					
					JSONObject vals = MFAUtil.getRequiredPCValues(policyId, cols, "SSPPolicyGeneral");
		
					// The directory change is skipped only when all three hold: AD is not
					// "enable", HIDE_LINK_ACCOUNTS is not "1", and MAKE_AD_OPTIONAL is "1". In
					// that case the password still counts as valid, and postAction syncs only the
					// non-AD accounts.
					if(requestObject.optString("AD").equals("enable") || vals.optString("HIDE_LINK_ACCOUNTS").equals("1") || !vals.optString("MAKE_AD_OPTIONAL").equals("1"))
					{
						changePassword(session, userName, domainName, oldPassword, newPassword, false);
						
						// ADChangePassword later reads statusMsg as the display message of the
						// Active Directory entry.
						requestObject.put("statusMsg","adssp.domain_user.change_pwd.status_msg_success_changed");
						SelfServiceUtil.addAudit(requestObject,loginId,"audit.action.change_pwd",new Integer(1),"adssp.common.text.success");
					}
				}
	    	}
			else
	    	{
	    		responseObject.put("IS_LICENSE_ERROR", true);
	    	}
		}
		catch(Exception e)
		{
			responseObject.put("eSTATUS", SelfServiceUtil.getCustomizedError(e.getMessage()));
			// The native error key for a wrong old password is replaced by a friendlier audit
			// text. Any other message is audited as it stands.
			String auditMsg = "specified_network_password_not_correct".equals(e.getMessage()) ? "adssp.custom.error.text.old_pwd_is_incorrect" : e.getMessage();
			SelfServiceUtil.addAudit(requestObject,loginId,"audit.action.change_pwd",new Integer(0),auditMsg);
			isFailed = true;
		}
		// Example: if the password passes the policy but the directory change throws, and
		// PWD_SYNC_ON_SUCCESS is "0", postAction still runs. If the setting is "1", postAction is
		// skipped and only the failure block below runs.
		if((isPSOnSuccessEnabled.equals("0") || !isFailed) && isValidPassword)
		{
			// This flag tells postAction to leave out the Active Directory script and its success
			// entry.
			requestObject.put("isADChangePwdFailed", isFailed);
			postAction(requestObject,policyId, domainName, userName);
			
			/*set value in session... whether we have success*/
			session.setAttribute("changeSuccess", rb.getString("adssp.domain_user.change_pwd.status_msg_success_changed"));
			
			JSONObject nonADStatus = requestObject.optJSONObject("NONAD_STATUS");
			
			SelfServiceUtil.addPwdSyncAudit(loginId, UserUtil.getUserId(userName, domainName), "audit.action.change_pwd", nonADStatus, requestObject);
		}
		
		// On failure, STATUS is rebuilt with a failed Active Directory entry plus any
		// NONAD_STATUS, replacing whatever postAction stored.
		if(isFailed)
		{
			JSONObject adMsg = new JSONObject();
			JSONObject adStatus = new JSONObject();
			adMsg.put("eSTATUS", "failure");
			adMsg.put("DISPLAY_MESSAGE", responseObject.optString("eSTATUS"));
			adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
			status.append("STATUS", adStatus);
			if(requestObject.has("NONAD_STATUS"))
			{
				status.append("STATUS", requestObject.getJSONObject("NONAD_STATUS"));
			}
			requestObject.put("STATUS",status);
		}
		// The policy rejection message becomes eSTATUS. After a caught exception pwdCheckResult
		// may be empty, so nothing is added here.
		if(!isValidPassword && pwdCheckResult.has("statusMsg"))
		{
			responseObject.put("eSTATUS", pwdCheckResult.getString("statusMsg"));
			SelfServiceUtil.addAudit(requestObject,loginId,"audit.action.change_pwd",0,pwdCheckResult.getString("statusMsg"));				
		}
		// By this point either postAction or the failure block has stored STATUS, which
		// setResultPageResponse reads with getJSONObject.
		if(isValidPassword)
		{
			setResultPageResponse(userName,domainName, requestObject, responseObject);
		}
	}
	
	/**
	 * Puts the shared page fields into responseObject: the mapped accounts for the given
	 * operation, the link-visibility flags, and the domain policy. Password properties are looked
	 * up only when a policy id exists, and SHOW_DOMAIN_POLICY is set otherwise. In the UMCP flow
	 * MAKE_AD_OPTIONAL is always "0", whatever the policy says.
	 */
	public static void setCommonProps(JSONObject requestObject,String userName,String domainName,Long loginId,Long policyId,JSONObject responseObject,String operation) throws Exception
	{
		JSONArray cols = new JSONArray();
		cols.put("HIDE_LINK_ACCOUNTS");
		cols.put("MAKE_AD_OPTIONAL");
		
		JSONObject vals = MFAUtil.getRequiredPCValues(policyId, cols, "SSPPolicyGeneral");
    	
    	HttpSession session = (HttpSession) requestObject.opt("SESSION");
    	
    	boolean isUMCP = (session.getAttribute("PSS_OPERATION")!=null && ((String) session.getAttribute("PSS_OPERATION")).equalsIgnoreCase("umcp"));
    	
		String isADOptional="0";
		if(!isUMCP)
		{
			isADOptional=vals.optString("MAKE_AD_OPTIONAL",isADOptional);
		}
		
        responseObject.put("ACCOUNTS_LIST",SelfServiceUtil.getMatchedAccountsList(IDMEntityMappedAppsHandler.getMappedUserAccounts(policyId, ADSSPUserHandler.getLogonUserDetails(loginId), operation),ResourceBundleMgr.getInstance().getBundle(requestObject)));
        responseObject.put("HIDE_LINK_ACCOUNTS",vals.optString("HIDE_LINK_ACCOUNTS","0"));
        responseObject.put("MAKE_AD_OPTIONAL", isADOptional);
        responseObject.put("POLICY_ID",policyId);
        responseObject.put("DOMAIN_USER_NAME",userName);
    	responseObject.put("DOMAIN_NAME",domainName);
    	responseObject.put("DOMAIN_PASSWORD_POLICY", SelfServiceUtil.getPwdPolicy(requestObject, userName, domainName));
    	
    	if(policyId != null)
    	{
    		responseObject.put("PASSWORD_PROPS", SelfServiceUtil.getPasswordProperties(userName, domainName, policyId, requestObject));
    	}
    	else
    	{
    		responseObject.put("SHOW_DOMAIN_POLICY", true);
    	}
	}
	
	/**
	 * Performs the directory password change and the local bookkeeping that follows it. A missing
	 * SID raises an error before anything is queued. The queue entry added before the change is
	 * removed again in the finally block whether or not the change succeeds. Exceptions are
	 * rethrown as plain Exceptions that carry only the message, and callers compare that message
	 * text, for example "specified_network_password_not_correct".
	 */
	public static void changePassword(HttpSession session,String userName,String domainName,String oldPassword,String newPassword,boolean isUMCP) throws Exception
	{
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Long policyId = (Long) session.getAttribute("POLICY_ID");
		
    	String sid = null;
		try
		{
			if(isUMCP)
			{
				// A UMCP session has no login id or policy id, so both are resolved from the name and domain.
				loginId = UserUtil.getLoginId(userName, domainName);
				policyId = CommonUtil.getPolicyId(domainName, userName);
			}
			sid = UserUtil.getSID(domainName, userName);
			if(sid==null)
			{
				// A null SID is reported as servers not operational when CheckServerStatus fails.
				// If the servers respond, it is reported as incomplete data.
				String errMsg = !ADHandler.CheckServerStatus(domainName,new Long(1)) ? "adssp.error.native.domainutil.servers_not_operational" : "adssp.reset_unlock.accounts.rp_ua.error_incomplete_data";
				throw new ADSSPException(errMsg);
			}
			DomainHandler.addToSSQueue(domainName, userName, changePassword);
			
			Hashtable userDetails=new Hashtable();
			// A DN held in the session is used first. The DB lookup is only a fallback.
			String userDN = (String) session.getAttribute("USER_DN");
			
			if(userDN==null)
				userDN = UserUtil.getUserDNFrmDB(domainName, userName);
			
			userDetails.put("USER_NAME",userName);
			userDetails.put("USER_DN",userDN);
			userDetails.put("USER_SID",sid);
			userDetails.put("OLD_PASSWORD",oldPassword);
			userDetails.put("NEW_PASSWORD",newPassword);
			userDetails.put("DOMAIN_NAME",domainName);
			userDetails.put("POLICY_ID",policyId);
			
			JSONArray colNames = new JSONArray();
			colNames.put("UPDATE_ALL_DC");
			
			JSONObject colValues = MFAUtil.getRequiredPCValues(policyId,colNames, "SSPPolicyGeneral");
			
			String updateInAllDCs=colValues.optString("UPDATE_ALL_DC");
			
			// The UMCP flow uses the native must-change call, and the ordinary flow uses the
			// regular change call. Both receive the same details table.
			if(isUMCP)
			{
				ADHandler.userMustChangePassword(loginId,updateInAllDCs,userDetails);
			}
			else
			{
				ADHandler.changePassword(loginId,updateInAllDCs,userDetails);
			}
			
			// pwdLastSet is read back after the change so the stored value matches the directory.
			Properties p=UserUtil.getUserObjectDetails((String)userDetails.get("USER_NAME"),(String)userDetails.get("DOMAIN_NAME"),new String[]{"pwdLastSet"});
			
			Hashtable <String,String>pwdDetails=new Hashtable <String,String>();
			// Set password last set
			if(p.containsKey("pwdLastSet"))
				pwdDetails.put("PASSWORD_LAST_SET",p.getProperty("pwdLastSet"));

			// password changed by the user, so it is no longer a temporary password
			pwdDetails.put("TEMP_PWD","-");
			
			UserUtil.setUserPersonal(loginId, pwdDetails);
			
			// This is reached only if the native call did not throw, so the history records a
			// password the directory accepted.
			PPEHandler.updatePasswordHistory(loginId, (String)userDetails.get("NEW_PASSWORD"), policyId);
			DomainHandler.removeFromSSQueue(domainName, userName,changePassword);
		}
		catch(NativeException e)
		{
			// getExceptionMsg gives the native error key, which callers map to custom text and
			// audit messages.
			throw new Exception(e.getExceptionMsg());
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
		finally
    	{
    		DomainHandler.removeFromSSQueue(domainName, userName, changePassword);
    	}
	}
	
	/**
	 * Gathers the per-account results into requestObject STATUS and sends change notifications.
	 * The Active Directory entry is added first, when the request has AD set to enable and
	 * isADChangePwdFailed is false, followed by the non-AD status map. changeSuccessHosts collects
	 * the names of successful accounts. Notifications go out only outside the UMCP flow and only
	 * when at least one account succeeded.
	 */
	public static void postAction(JSONObject requestObject,Long policyId, String domainName, String loginName) throws Exception
	{
		Boolean isFailed = requestObject.optBoolean("isADChangePwdFailed", false);
		JSONObject status = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		String changeSuccessHosts = "";
		
		if(requestObject.optString("AD").equals("enable") && !isFailed)
		{		
			JSONObject adStatus = ADChangePassword(requestObject, policyId, loginName);
			status.append("STATUS", adStatus);
			
			String adName = rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory");
			if(adStatus.has(adName))
			{
				JSONObject changeADPswdStatus = adStatus.getJSONObject(adName);
				// ADChangePassword always puts sSTATUS, so the localized Active Directory name is
				// added whenever that entry exists.
				changeSuccessHosts += (changeADPswdStatus.has("sSTATUS") ? adName : "");
			}
		}
		JSONObject nonADStatus = nonAdChangePassword(requestObject, policyId, loginName);
		status.append("STATUS", nonADStatus);
		
		if(nonADStatus!=null && nonADStatus.length()>0)
		{
			Iterator it = nonADStatus.keys();
			while(it.hasNext())
			{
				String cId = it.next().toString();
				JSONObject pwdSyncStatus = nonADStatus.getJSONObject(cId);
				String hostName = pwdSyncStatus.getString("HOST_NAME"); 
				// Example: AD succeeded, and hosts h1 and h2 have sSTATUS while h3 does not. The
				// string builds up as "<AD name>,h1,h2". Without AD, the first success host is
				// added without a leading comma. HOST_NAME is read with getString and must be
				// present.
				changeSuccessHosts +=  (pwdSyncStatus.has("sSTATUS") ? ("".equals(changeSuccessHosts) ? hostName : ","+hostName) : "" );
			}
		}
		// userMustChangePassword sets the "umcp" key, so the forced-change flow sends no
		// notifications.
		if(!requestObject.has("umcp") && !changeSuccessHosts.equals(""))
		{
			Hashtable keyPairValue = new Hashtable();
			String password = requestObject.getString("NEW_PASSWORD");
        	keyPairValue.put("password", password);
        	// The same keyPairValue is reused for the admin mail. Its dateTime is recomputed there
        	// with a different time-zone argument, and action fields are added.
        	keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(requestObject,null));
        	String ipAddress = requestObject.getString("IP_ADDRESS");
        	JSONObject result = CommonUtil.getHostDetails(requestObject,ipAddress);
        	keyPairValue.put("hostName", result.get("host"));
        	keyPairValue.put("ipAddress", result.get("ip"));
			keyPairValue.put("accounts", changeSuccessHosts);
			keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());
			
			// A native-app request marks its own device as exempt from the push notification.
			if(requestObject.optBoolean("IS_NATIVE_APP") && requestObject.has("DEVICE_ID"))
			{
				keyPairValue.put("EXEMPTED_DEVICE", requestObject.getString("DEVICE_ID"));
			}
        	
			// The mail, SMS and push notification ids are sent in one call, and
			// PolicyNotifications decides which ones apply.
			ArrayList nIds = new ArrayList();
        	nIds.add(new Long(AdvancedPolicyHandler.CHANGE_PWD_MAIL_NOTIFICATION_ID));
        	nIds.add(new Long(AdvancedPolicyHandler.CHANGE_PWD_SMS_NOTIFICATION_ID));
        	nIds.add(new Long(AdvancedPolicyHandler.CHANGE_PWD_PUSH_NOTIFICATION_ID));
        	
        	PolicyNotifications.sendNotification(domainName, loginName, policyId, nIds, keyPairValue);
			
			// The admin mail texts come from a bundle fetched without the request, not from the
			// user's request bundle.
			ADSSPResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
			
			keyPairValue.put("action",adminRb.getString("adssp.domain_user.change_pwd.title"));
			keyPairValue.put("actionPhrase",adminRb.getString("adssp.notification.actio.change_pwd_admin"));
			keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(requestObject, 1L));
			
			PolicyNotifications.sendMailToAdmin(domainName, loginName, policyId, keyPairValue);
		}
		// STATUS is stored even when it holds no entries, so later readers always find the key.
		requestObject.put("STATUS",status);
	}
	
	/**
	 * Syncs the new password to linked non-AD accounts. A request hostlist takes precedence and
	 * limits the sync to those account ids. Without it, all policy accounts are synced only when
	 * HIDE_LINK_ACCOUNTS is "1". Otherwise nothing is synced and an empty status is returned. The
	 * result is also stored as NONAD_STATUS. In the UMCP flow the login id comes from the
	 * request's LOGIN_ID, which userMustChangePassword puts there.
	 */
	public static JSONObject nonAdChangePassword(JSONObject requestObject,Long policyId, String loginName) throws Exception
	{
		JSONArray list = new JSONArray();
		long loginId = 0L;
		
		Long dirTypeId = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId();
		
		String newPassword = requestObject.getString("NEW_PASSWORD");
    	requestObject.getString("OLD_PASSWORD");
    	
    	String hideLinkAccounts = MFAUtil.getRequiredPCValue(policyId,"HIDE_LINK_ACCOUNTS", "SSPPolicyGeneral");

    	HttpSession session = (HttpSession)requestObject.get("SESSION");
    	JSONObject nonADStatus = new JSONObject();
        if(requestObject.has("umcp"))
        {
        	loginId = requestObject.getLong("LOGIN_ID");
        }
        else
        {
        	loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        }
        if(requestObject.has("hostlist"))
        {
    		// hostlist is a JSON array held as a string. For example, "[101,102]" becomes the ids
    		// 101 and 102, and a non-numeric entry makes getLong throw.
    		JSONArray hostlist = new JSONArray(requestObject.getString("hostlist"));
        	for(int listcount = 0; listcount < hostlist.length(); listcount++) 
    		{
        		list.put(hostlist.getLong(listcount));
    		}
        	nonADStatus = NonADHandler.changePassword(loginName, newPassword, list, loginId, dirTypeId);
        }
        else if(hideLinkAccounts.equals("1"))
        {
        	nonADStatus = NonADHandler.changePassword(policyId, loginName, newPassword, loginId, dirTypeId);
        }
        requestObject.put("NONAD_STATUS", nonADStatus);
        return nonADStatus;
	}
	
	/**
	 * Turns the STATUS array into SUCCEEDED_ACCOUNTS and FAILED_ACCOUNTS. Each array element maps
	 * provider names to details. An entry with eSTATUS counts as failed, and any other entry
	 * counts as succeeded. When HOST_NAME or DOMAIN_USER_NAME is missing, the directory domain and
	 * user name are used. STATUS must exist in requestObject, because getJSONObject throws
	 * otherwise.
	 */
	public static void setResultPageResponse(String userName,String domainName,JSONObject requestObject,JSONObject responseObject) throws Exception
	{
		JSONObject result = requestObject.getJSONObject("STATUS");
		
		JSONArray rpStatus = result.optJSONArray("STATUS");
		
		JSONArray succeededAccounts = new JSONArray();
		JSONArray failedAccounts = new JSONArray();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		
		if(rpStatus != null)
		{
			for(int i=0; i<rpStatus.length();i++)
			{
				JSONObject statusDetail = rpStatus.getJSONObject(i);
				Iterator it = statusDetail.keys();
				
				while(it.hasNext())
				{
					String provider = (String) it.next();
					JSONObject providerDetails = statusDetail.getJSONObject(provider);
					JSONObject account = new JSONObject();
					
					account.put("DOMAIN_NAME", providerDetails.optString("HOST_NAME",domainName));
					account.put("DOMAIN_USER_NAME", providerDetails.optString("DOMAIN_USER_NAME",userName));
					account.put("DISPLAY_MESSAGE", providerDetails.optString("DISPLAY_MESSAGE"));
					account.put("PROVIDER_NAME", provider);
					
					if(providerDetails.has("eSTATUS"))
					{
						failedAccounts.put(account);
						// A directory failure caused by the password policy gets the domain policy
						// attached, so the page can show the rules that were broken.
						if(provider.equalsIgnoreCase(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory")) && account.optString("DISPLAY_MESSAGE").equalsIgnoreCase("adssp.error.native.reset.password_policy"))
						{
							account.put("DOMAIN_PASSWORD_POLICY", SelfServiceUtil.getPwdPolicy(requestObject, userName, domainName));
						}
					}
					else
					{
						succeededAccounts.put(account);
					}
				}
			}
		}
		
		responseObject.put("SUCCEEDED_ACCOUNTS", succeededAccounts);
		responseObject.put("FAILED_ACCOUNTS", failedAccounts);
	}
	
	/**
	 * Runs the policy's custom script, if one is enabled, with the user name and the new password.
	 * Script errors are only printed, so the returned entry, keyed by the localized Active
	 * Directory name, always reports success with statusMsg as its display message.
	 */
	public static JSONObject ADChangePassword(JSONObject requestObject,Long policyId, String loginName) throws Exception
	{
		JSONObject adMsg = new JSONObject();
		JSONObject adStatus = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		
		try
		{
			String newPassword = requestObject.getString("NEW_PASSWORD");
			JSONObject customScriptValues = AdvancedPolicyHandler.getCustomScriptValues(policyId,1L);
			
			if("1".equals(customScriptValues.get("isEnabled")))
			{
				Hashtable keyPairValue = new Hashtable();
				keyPairValue.put("userName",loginName);
				keyPairValue.put("password",newPassword);
				CustomScript.runCustomScript((String)customScriptValues.get("scriptCommand"), keyPairValue);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		adMsg.put("sSTATUS", "success");
		adMsg.put("DISPLAY_MESSAGE", requestObject.optString("statusMsg"));
		adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
		
		return adStatus;
	}
	
	/**
	 * Forced change at logon. The user comes from the session's LOGIN_NAME and DOMAIN_NAME, and
	 * the policy id and login id are looked up from them. The method returns with an empty
	 * response if any of these is missing, unless the user has no policy but qualifies as
	 * adTechnicianWithoutPol. Such users skip policy validation, syncing and notifications. The
	 * umcp and LOGIN_ID keys are set for postAction and nonAdChangePassword.
	 */
	public static void userMustChangePassword(HttpServletRequest request, JSONObject requestObject,JSONObject responseObject) throws Exception
	{
		HttpSession session = request.getSession();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		
		boolean isFailed = false;
		boolean isValidPassword = false;
		String isPSOnSuccessEnabled = "0";
		
		String domainName = (String) session.getAttribute("DOMAIN_NAME");
		String loginName = (String) session.getAttribute("LOGIN_NAME");
		
		JSONObject status=new JSONObject();
		JSONObject pwdCheckResult = new JSONObject();
		Long policyId = CommonUtil.getPolicyId(domainName, loginName);
		Long loginId = UserUtil.getLoginId(loginName, domainName);
		Long roleId = ADMPRoleHandler.getRoleIdForUser(loginId);
		
		// Example: no policy and role 5 gives true. No policy with role 10000 or with no role
		// gives false, and the check below returns early.
		Boolean adTechnicianWithoutPol = (policyId == null && roleId != null && roleId != 10000L);

		if(domainName == null || loginName == null || (policyId==null && !adTechnicianWithoutPol) || loginId == null)
		{
			return;
		}
		
		requestObject.put("umcp", true);
		requestObject.put("LOGIN_ID", loginId);
		
		try
		{
			String newPassword = requestObject.getString("NEW_PASSWORD");
			String oldPassword = requestObject.getString("OLD_PASSWORD");
			if(policyId!=null)
			{
				// With no policy, PWD_SYNC_ON_SUCCESS stays "0" and pwdCheckResult stays empty, so
				// validation is bypassed only through adTechnicianWithoutPol.
				isPSOnSuccessEnabled = MFAUtil.getRequiredPCValue(policyId,"PWD_SYNC_ON_SUCCESS", "SSPPolicyGeneral");
				pwdCheckResult = PPEHandler.validatePasswordPolicy(newPassword, oldPassword, policyId, loginName);
			}

			if (pwdCheckResult.optBoolean("pwdCheckResult") || adTechnicianWithoutPol)
			{
				isValidPassword = true;
				changePassword(session, loginName, domainName, oldPassword, newPassword, true);
				
				// A login id of 0 defers the audit by setting a session flag instead of writing it
				// now.
				if(loginId != 0)
				{
					SelfServiceUtil.addAudit(requestObject,loginId,"adssp.audit.change_pwd.umcp",1,"adssp.common.text.success");
				}
				else // audit is deferred; flag it in the session
				{
					session.setAttribute("isUMCPYetToBeAudited", "true");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			responseObject.put("eSTATUS", SelfServiceUtil.getCustomizedError(e.getMessage()));
			
			String auditMsg = "specified_network_password_not_correct".equals(e.getMessage()) ? "adssp.custom.error.text.old_pwd_is_incorrect" : e.getMessage();
			SelfServiceUtil.addAudit(requestObject,loginId,"adssp.audit.change_pwd.umcp",0,auditMsg);
			isFailed = true;
		}
		
		// postAction runs only when the password is valid, a policy exists, and either the change
		// succeeded or PWD_SYNC_ON_SUCCESS is "0". For a technician without a policy, a successful
		// change produces only a success entry for Active Directory, and a failure is handled by
		// the block below.
		if (!(isPSOnSuccessEnabled.equals("0") || !isFailed)||!isValidPassword||policyId==null)
		{
			if(!isFailed && isValidPassword && adTechnicianWithoutPol)
			{
				JSONObject adMsg = new JSONObject();
				JSONObject adStatus = new JSONObject();
				adMsg.put("sSTATUS", "success");
				adMsg.put("DISPLAY_MESSAGE", requestObject.optString("statusMsg"));
				adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
				status.append("STATUS", adStatus);
				requestObject.put("STATUS",status);
			}
		}
		else
		{
			requestObject.put("isADChangePwdFailed", isFailed);
			postAction(requestObject,policyId, domainName, loginName);
			
			/*set value in session... whether we have success*/
			session.setAttribute("changeSuccess", rb.getString("adssp.domain_user.change_pwd.status_msg_success_changed"));
			
			JSONObject nonADStatus = requestObject.optJSONObject("NONAD_STATUS");
			
			SelfServiceUtil.addPwdSyncAudit(loginId, UserUtil.getUserId(loginName, domainName), "adssp.audit.change_pwd.umcp", nonADStatus, requestObject);
		}

		if(isFailed)
		{
			JSONObject adMsg = new JSONObject();
			JSONObject adStatus = new JSONObject();
			adMsg.put("eSTATUS", "failure");
			adMsg.put("DISPLAY_MESSAGE", responseObject.optString("eSTATUS"));
			adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
			status.append("STATUS", adStatus);
			if(requestObject.has("NONAD_STATUS"))
			{
				status.append("STATUS", requestObject.getJSONObject("NONAD_STATUS"));
			}
			requestObject.put("STATUS",status);
		}
		
		// For a technician without a policy pwdCheckResult is empty, so no rejection message is
		// added.
		if(!isValidPassword && pwdCheckResult.has("statusMsg"))
		{
			responseObject.put("eSTATUS", pwdCheckResult.getString("statusMsg"));
			SelfServiceUtil.addAudit(requestObject,loginId,"adssp.audit.change_pwd.umcp",0,pwdCheckResult.getString("statusMsg"));	
		}
		
		// STATUS has been stored by now, by postAction, the technician branch or the failure
		// block, which setResultPageResponse requires.
		if(isValidPassword)
		{
			setResultPageResponse(loginName,domainName, requestObject, responseObject);
		}
	} 
}
