/*
 * Handles self-service password changes, both for a user with a portal login session and for the
 * "umcp" flow, where the user is identified only by the LOGIN_NAME and DOMAIN_NAME session
 * attributes. getPasswordConstraints fills the form response through setCommonProps. The two entry
 * points check the new password against policy and call the session-level changePassword for the
 * AD change. postAction then runs the AD post-step and linked non-AD accounts and sends
 * notifications, and setResultPageResponse splits the collected results into succeeded and failed
 * lists. The steps pass state through requestObject keys (STATUS, NONAD_STATUS,
 * isADChangePwdFailed, umcp, LOGIN_ID, statusMsg) and session attributes, so they must run in that
 * order.
 */
package com.calvodex.adssp.server.selfservice.changepassword;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.configuration.PPEHandler;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.webclient.util.CustomScript;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.layout.SelfUpdateHandler;
import com.calvodex.adssp.server.selfservice.nonad.NonADHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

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
	 * Operation name given to both DomainHandler.addToSSQueue and removeFromSSQueue, so the add
	 * and remove refer to the same queue entry.
	 */
	private static String changePassword="ChangePassword";

    /**
     * Any exception is caught and its message placed under eSTATUS, so callers see errors in the
     * response rather than as a throw; a missing license yields only IS_LICENSE_ERROR.
     */
    public static void getPasswordConstraints(JSONObject requestObject,JSONObject responseObject) throws Exception
    {
    	try{
    	HttpSession session = (HttpSession)requestObject.opt("SESSION");

		// Used on the non-umcp branch; the umcp branch replaces it with the id looked up from the
		// session's login and domain names.
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

		String userName="";
	    String domainName="";
	    Long policyId=0l;
	    String pssOperation=(String)session.getAttribute("PSS_OPERATION");
	    // A null PSS_OPERATION counts as not umcp; the match ignores case.
	    boolean isUMCP =pssOperation != null && pssOperation.equalsIgnoreCase("umcp");
	    if(LicenseManager.getInstance().isModuleLicensed((String)LicenseManager.TOTAL_COMPONENTS.get(2))){
    	    if(isUMCP)
    	    {

	    		userName = (String) session.getAttribute("LOGIN_NAME");
	  	      	domainName =(String) session.getAttribute("DOMAIN_NAME");
	  	      	// Returns with the response left untouched when either name is missing, so no
	  	      	// constraints are sent.
	  	      	if (userName == null || domainName == null) {
	  	      		return;	// User not logged in.
	  	      	}

    			// When no login id is found, the personalization, photo and policy lookups are
    			// skipped and policyId stays 0 for setCommonProps.
    			loginId = UserUtil.getLoginId(userName,domainName);
    			if (loginId != null) {
					responseObject.put("IS_UMCP",true);

					//to get personalized settings
					JSONObject personalizeSettings =PersonalizeHandler.getUserPersonalizedSettings(loginId);
					responseObject.put("WELCOME_NAME",personalizeSettings.optString("WELCOME_NAME"));
					responseObject.put("FLAT_UI_THEME",personalizeSettings.optString("FLAT_UI_THEME"));
					// The umcp flow looks up the policy from domain and user rather than reading
					// POLICY_ID from the session.
					policyId = CommonUtil.getPolicyId(domainName,userName);

					//to get the user photo
					String[] attribs = new String[]{"objectGUID", "distinguishedName"};
					Properties  userProps = UserUtil.getUserObjectDetails(userName,domainName,attribs);
				    Long layoutId = SULayoutHandler.getLayoutID(policyId);
				    // A layout id of zero or less skips the photo lookup entirely.
				    if (layoutId > 0) {
				    	JSONObject layoutProps = new JSONObject();
				    	layoutProps.put("LAYOUT_ID", layoutId);
				    	layoutProps.put("ADMIN_VIEW", false);
						layoutProps.put("DOMAIN_NAME", domainName);
						layoutProps.put("LOGIN_ID", loginId);

						JSONObject layoutDetails = SULayoutHandler.getLayoutDetails(layoutProps, ResourceBundleMgr.getInstance().getBundle(requestObject));
					    JSONObject json = layoutDetails.getJSONObject("nonCustomFields");
					    // The layout's nonCustomFields are keyed by attribute ids held as strings,
					    // so the number is turned into its string key before the lookup.
					    String jpegPhotoAttrib = Integer.toString(1957);
					    boolean isJPEGPhoto = json.has(jpegPhotoAttrib);

					    // Example: nonCustomFields {"1957":"1"} selects jpegPhoto; a missing key
					    // or any other value, such as "0", selects thumbnailPhoto.
					    String photoAttrib = isJPEGPhoto && json.getString(jpegPhotoAttrib).equals("1") ? "jpegPhoto" : "thumbnailPhoto";
					    // The photo path is set only when both objectGUID and distinguishedName
					    // came back for the user.
					    if (userProps.containsKey(attribs[0]) && userProps.containsKey(attribs[1])) {
					    	SelfUpdateHandler.setPhotoPathInResponse(requestObject, responseObject, userProps.getProperty(attribs[0]), userProps.getProperty(attribs[1]), domainName, photoAttrib);
					    }
				    }
    			}
    	    }else{
    	    	// The regular flow trusts the session: names come from the stored login details
    	    	// and the policy from POLICY_ID.
    	    	Properties prop = ADAuthHandler.getLoginUserDetails(loginId);
    			userName = (String) prop.get("LOGIN_NAME");
    		    domainName = (String) prop.get("LOGIN_DOMAIN_NAME");
    		    policyId = (Long) session.getAttribute("POLICY_ID");
    	    }
      		responseObject.put("DOMAIN_USER_NAME",userName);
      		responseObject.put("DOMAIN_NAME",domainName);
    		// The operation string "changePassword" selects which linked accounts
    		// LinkAccountsHandler returns.
    		setCommonProps(requestObject,userName,domainName,loginId,policyId,responseObject,"changePassword");
	    }else{
    		responseObject.put("IS_LICENSE_ERROR",true);
    	}
		}catch(Exception e){
			responseObject.put("eSTATUS",e.getMessage());
			e.printStackTrace();
		}
    }


	public static void changePassword(HttpServletRequest request,JSONObject requestObject,JSONObject responseObject) throws Exception
	{

		HttpSession session = (HttpSession)requestObject.opt("SESSION");

		// Login id and policy come from the session, so this entry point needs an authenticated
		// portal session with both attributes set.
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		boolean isFailed = false;
		boolean isValidPassword = false;

		Properties prop = ADAuthHandler.getLoginUserDetails(loginId);

		String userName = (String) prop.get("LOGIN_NAME");
	    String domainName = (String) prop.get("LOGIN_DOMAIN_NAME");

	    JSONObject status = new JSONObject();
	    ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

	    Long policyId = (Long) session.getAttribute("POLICY_ID");

	    // Read before the try block so the post-action rule below can use it even when the AD
	    // change throws.
	    String isPSOnSuccessEnabled = MFAUtil.getRequiredPCValue(policyId,"PWD_SYNC_ON_SUCCESS","SSPPolicyGeneral");

	    JSONObject pwdCheckResult = new JSONObject() ;
	    try
		{
	      if(LicenseManager.getInstance().isModuleLicensed((String)LicenseManager.TOTAL_COMPONENTS.get(2))){
			  String newPassword = requestObject.getString("NEW_PASSWORD");
		      String oldPassword = requestObject.getString("OLD_PASSWORD");

		      // The policy check result carries pwdCheckResult as a boolean and, on rejection, a
		      // statusMsg key used further down.
		      pwdCheckResult =PPEHandler.validatePasswordPolicy(requestObject.getString("NEW_PASSWORD"),requestObject.getString("OLD_PASSWORD"), policyId,userName);

		      if(pwdCheckResult.optBoolean("pwdCheckResult"))
		      {
		    	  // Set before the AD change, so a valid password that then fails in AD still
		    	  // counts as valid for the post-action and result page.
		    	  isValidPassword = true;
		      		JSONArray cols=new JSONArray();
					cols.put("HIDE_LINK_ACCOUNTS");
					cols.put("MAKE_AD_OPTIONAL");
					JSONObject vals=MFAUtil.getRequiredPCValues(policyId,cols,"SSPPolicyGeneral");

		      	    // The AD change runs when the request has AD=enable, when HIDE_LINK_ACCOUNTS
		      	    // is "1", or when MAKE_AD_OPTIONAL is not "1". Example: AD absent,
		      	    // HIDE_LINK_ACCOUNTS "0", MAKE_AD_OPTIONAL "1" skips the AD change, leaving
		      	    // only non-AD accounts to postAction.
		      	    if(requestObject.optString("AD").equals("enable") || vals.optString("HIDE_LINK_ACCOUNTS").equals("1") || !vals.optString("MAKE_AD_OPTIONAL").equals("1")){
		      	    	changePassword(session, userName, domainName, oldPassword, newPassword, false);
		      	    	// ADChangePassword later copies this key into the AD entry's
		      	    	// DISPLAY_MESSAGE.
		      	    	requestObject.put("statusMsg","adssp.domain_user.change_pwd.status_msg_success_changed");
		      	    	SelfServiceUtil.addAudit(requestObject,loginId,"audit.action.change_pwd",new Integer(1),"adssp.common.text.success");
		      	    }
		      }
	      }else{
	    	  responseObject.put("IS_LICENSE_ERROR",true);
	      }
		} catch (Exception e) {

			responseObject.put("eSTATUS", SelfServiceUtil.getCustomizedError(e.getMessage()));
			// The error text is compared exactly, so an incorrect old password is audited under
			// its own resource key and any other message is audited as is.
			String auditMsg ="specified_network_password_not_correct".equals(e.getMessage()) ? "adssp.custom.error.text.old_pwd_is_incorrect" : e.getMessage();
			SelfServiceUtil.addAudit(requestObject,loginId,"audit.action.change_pwd",new Integer(0) , auditMsg);
			isFailed=true;
		}

	    // Non-AD sync runs only for a valid password and when either the AD change did not fail or
	    // PWD_SYNC_ON_SUCCESS is "0". Example: AD failure with the setting "1" skips it; the same
	    // failure with "0" still syncs linked accounts.
	    if(((isPSOnSuccessEnabled.equals("0")||!isFailed)) && isValidPassword) //enters this block when Sync Password on Success is unchecked or isFailed is false
	    {
		    // Tells postAction to skip the AD post-step when the AD change threw.
		    requestObject.put("isADChangePwdFailed",isFailed);
		    postAction(requestObject,policyId,domainName,userName);
		    session.setAttribute("changeSuccess",rb.getString("adssp.domain_user.change_pwd.status_msg_success_changed"));
		    JSONObject nonADStatus=requestObject.optJSONObject("NONAD_STATUS");
		    NonADHandler.addAudit(loginId,UserUtil.getUserId(userName,domainName),"audit.action.change_pwd",nonADStatus,requestObject);
	    }


		// Builds STATUS again with an AD failure entry, replacing what postAction stored;
		// NONAD_STATUS is added when postAction ran, so the result page still lists the linked
		// accounts.
		if(isFailed)
		{
			JSONObject adMsg=new JSONObject();
		 	JSONObject adStatus=new JSONObject();
			adMsg.put("eSTATUS","failure");
			adMsg.put("DISPLAY_MESSAGE",responseObject.optString("eSTATUS"));
			adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"),adMsg);
			status.append("STATUS",adStatus);
			if(requestObject.has("NONAD_STATUS")){
				status.append("STATUS",requestObject.getJSONObject("NONAD_STATUS"));
			}
			requestObject.put("STATUS",status);
		}
		// A policy rejection leaves isValidPassword false, so its statusMsg becomes the error and
		// is audited as a failure.
		if(!isValidPassword && pwdCheckResult.has("statusMsg")){
			responseObject.put("eSTATUS",pwdCheckResult.getString("statusMsg"));
			SelfServiceUtil.addAudit(requestObject,loginId,"audit.action.change_pwd",new Integer(0),pwdCheckResult.getString("statusMsg"));
		}

		// Every path with a valid password has written requestObject STATUS by now, either in
		// postAction or in the failure block, which setResultPageResponse requires.
		if(isValidPassword){
			setResultPageResponse(userName,domainName,requestObject,responseObject);
		}
	}

	/**
	 * Writes the settings the change-password and reset forms need. policyId and loginId are
	 * unboxed, so both must be non-null here.
	 */
	public static void setCommonProps(JSONObject requestObject,String userName,String domainName,Long loginId,Long policyId,JSONObject responseObject,String operation) throws Exception {
		JSONArray cols=new JSONArray();
		cols.put("HIDE_LINK_ACCOUNTS");
		cols.put("MAKE_AD_OPTIONAL");
		JSONObject vals=MFAUtil.getRequiredPCValues(policyId,cols,"SSPPolicyGeneral");

		HttpSession session = (HttpSession)requestObject.opt("SESSION");
		boolean isUMCP = ((session.getAttribute("PSS_OPERATION")==null)?false:((String)session.getAttribute("PSS_OPERATION")).equalsIgnoreCase("umcp") ? true : false);
		// umcp always reports "1". Otherwise the stored MAKE_AD_OPTIONAL is inverted: "1" becomes
		// "0" and any other value becomes "1".
		String isADOptional="1";
		if(!isUMCP) // to normalize the value in case of PRP, change password page
		{
			isADOptional= vals.getString("MAKE_AD_OPTIONAL");
			isADOptional=isADOptional.equals("1") ? "0":"1";
		}

  		// Linked accounts for the given operation are matched against the request's resource
  		// bundle before being sent.
  		responseObject.put("ACCOUNTS_LIST",SelfServiceUtil.getMatchedAccountsList(LinkAccountsHandler.getLinkedAccounts(policyId.longValue(),userName,loginId.longValue(),operation),ResourceBundleMgr.getInstance().getBundle(requestObject)));
  		responseObject.put("HIDE_LINK_ACCOUNTS",vals.get("HIDE_LINK_ACCOUNTS"));
		responseObject.put("HIDE_LINK_ACCOUNTS",vals.get("HIDE_LINK_ACCOUNTS"));
   	    responseObject.put("MAKE_AD_OPTIONAL",isADOptional);
		responseObject.put("POLICY_ID",policyId);
  	  	responseObject.put("DOMAIN_USER_NAME",userName);
  	  	responseObject.put("DOMAIN_NAME",domainName);
  	  	responseObject.put("DOMAIN_PASSWORD_POLICY", SelfServiceUtil.getPwdPolicy(requestObject, userName, domainName));
		responseObject.put("PASSWORD_PROPS",SelfServiceUtil.getPasswordProperties(userName,domainName,policyId.longValue(), requestObject));
	}


	/**
	 * Performs the AD password change. Every failure is rethrown as a plain Exception carrying
	 * only its message, which callers use for error text and audit mapping.
	 */
	public static void changePassword(HttpSession session,String userName,String domainName,String oldPassword,String newPassword, boolean isUMCP) throws Exception {

		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		// POLICY_ID is read from the session even in the umcp case, where the caller may not have
		// set it.
		Long policyId = (Long)session.getAttribute("POLICY_ID");
		try {
			// For umcp the session login id is replaced by one looked up from the given names.
			if(isUMCP)
	   			loginId = UserUtil.getLoginId(userName,domainName);
			String sid = UserUtil.getSID(domainName,userName);
			// Without a SID for the user the change stops with the incomplete-data error before
			// the queue entry is added.
			if (sid == null) {
				throw new ADSSPException("adssp.reset_unlock.accounts.rp_ua.error_incomplete_data");
			}

			// The queue entry is removed in the finally block on every exit after this point,
			// including failures.
			DomainHandler.addToSSQueue(domainName,userName,changePassword);

			Hashtable userDetails = new Hashtable();
	        String userDN=(String)session.getAttribute("USER_DN");
	        // The DN cached in the session is preferred; the database copy is the fallback.
	        if(userDN==null)
	        {
	        	userDN= UserUtil.getUserDNFrmDB(domainName,userName);
	        }
			userDetails.put("USER_NAME", userName);
			userDetails.put("USER_DN", userDN);
			userDetails.put("USER_SID", sid);
			userDetails.put("OLD_PASSWORD", oldPassword);
			userDetails.put("NEW_PASSWORD", newPassword);
			userDetails.put("DOMAIN_NAME", domainName);
			JSONArray colNames = new JSONArray();
			colNames.put("UPDATE_ALL_DC")	;
			JSONObject colValues = MFAUtil.getRequiredPCValues(policyId,colNames,"SSPPolicyGeneral");
			// UPDATE_ALL_DC is passed through unchanged; an absent value reaches ADHandler as an
			// empty string.
			String updateInAllDCs = colValues.optString("UPDATE_ALL_DC");
			// umcp uses the must-change-password call; the regular flow uses the normal change
			// call, which receives the old password.
			if(isUMCP){
				ADHandler.userMustChangePassword(loginId, updateInAllDCs, userDetails);
			}else{
				ADHandler.changePassword(loginId, updateInAllDCs, userDetails);
			}
				// After a successful change, pwdLastSet is read back from the directory and stored
				// only if returned; TEMP_PWD is always set to "-".
				Properties p = UserUtil.getUserObjectDetails((String)userDetails.get("USER_NAME"),(String)userDetails.get("DOMAIN_NAME"), new String[] { "pwdLastSet" });
				Hashtable<String,String> pwdDetails= new Hashtable<String,String>();
				if (p.containsKey("pwdLastSet")) {
					pwdDetails.put("PASSWORD_LAST_SET", p.getProperty("pwdLastSet"));
				}

				pwdDetails.put("TEMP_PWD", "-");

				UserUtil.setUserPersonal(loginId, pwdDetails);
			 // The new password is added to the history for the policy only after the AD change
			 // and the personal-details update succeed.
			 PPEHandler.updatePasswordHistory(loginId, (String)userDetails.get("NEW_PASSWORD"),policyId );

			 DomainHandler.removeFromSSQueue(domainName,userName,changePassword);
			}catch(NativeException e){
			// NativeException is unwrapped through getExceptionMsg so its native message text
			// reaches the caller.
			throw new Exception(e.getExceptionMsg());
		}catch(Exception e){
			throw new Exception(e.getMessage());
		} finally {
			DomainHandler.removeFromSSQueue(domainName,userName,changePassword);
		}
	}

	/**
	 * This method handles the non AD(passwordSync and endPointAgent) and AD changePassword operations.
	 */
	public static void postAction(JSONObject requestObject,Long policyId,String domainName,String loginName) throws Exception
	{
		// Absent isADChangePwdFailed is treated as false.
		Boolean isFailed = requestObject.optBoolean("isADChangePwdFailed", false);
		JSONObject status=new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);

		String changeSuccessHosts ="";
		// The AD post-step runs only when the request has AD=enable and the AD change did not
		// fail.
		if(requestObject.optString("AD").equals("enable") && !isFailed){
			JSONObject adStatus =ADChangePassword(requestObject,policyId,loginName);
			status.append("STATUS",adStatus);
			String adName=rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory");
			if(adStatus.has(adName)){
    			JSONObject changeADPswdStatus = adStatus.getJSONObject(adName);
    			// changeSuccessHosts starts with the AD display name only if the AD entry has
    			// sSTATUS.
    			changeSuccessHosts += (changeADPswdStatus.has("sSTATUS") ? adName : "");
    		}
		}
		// Linked non-AD accounts are attempted whether or not AD was included.
		JSONObject nonADStatus = nonAdChangePassword(requestObject,policyId,loginName);
		status.append("STATUS",nonADStatus);
		if(nonADStatus != null && nonADStatus.length() > 0)
		{
			Iterator it = nonADStatus.keys();
			while(it.hasNext())
			{
				 String cId = (it.next()).toString();
				 JSONObject pwdSyncStatus = nonADStatus.getJSONObject(cId);
				 String hostName = pwdSyncStatus.getString("HOST_NAME");
				 // Builds a comma list of successful targets. Example: AD succeeded, hosts A and C
				 // succeeded and B failed, giving "AD-name,A,C" in key iteration order.
				 changeSuccessHosts += (pwdSyncStatus.has("sSTATUS") ? ("".equals(changeSuccessHosts) ? hostName : "," + hostName) : "") ;
			}

		}
		// Notifications go out only outside umcp and only when at least one target succeeded.
		if(!requestObject.has("umcp") && !changeSuccessHosts.equals(""))
		{
		    Hashtable keyPairValue=new Hashtable();
		    String password = requestObject.getString("NEW_PASSWORD");
		    keyPairValue.put("password",password);
		    // The timestamp passes a null second argument for the user notification; the admin
		    // mail below overwrites it using Long(1).
		    keyPairValue.put("dateTime",TimeZoneUtil.getPresentDateTime(requestObject,null));
		    String ipAddress=requestObject.getString("IP_ADDRESS");
		    JSONObject result=CommonUtil.getHostDetails(requestObject,ipAddress);
		    keyPairValue.put("hostName",result.get("host"));
		    keyPairValue.put("ipAddress",result.get("ip"));
		    keyPairValue.put("accounts",changeSuccessHosts);
		    keyPairValue.put("accessURL",AccessURLHandler.getAccessURL());
		    // On the native app, the requesting device id is passed as EXEMPTED_DEVICE.
		    if(requestObject.optBoolean("IS_NATIVE_APP") && requestObject.has("DEVICE_ID")){
		    	keyPairValue.put("EXEMPTED_DEVICE", requestObject.getString("DEVICE_ID"));
			}
		    ArrayList nIds=new ArrayList();
		    // Three fixed notification ids are sent together in one sendNotification call.
		    nIds.add(3L);
		    nIds.add(8L);
		    nIds.add(12L);
		    PolicyNotifications.sendNotification(domainName,loginName,policyId,nIds,keyPairValue);

		    //sends Mail to admin
		    ADSSPResourceBundle adminRb=ResourceBundleMgr.getInstance().getBundle();
		    keyPairValue.put("action",adminRb.getString("adssp.domain_user.change_pwd.title"));
		    keyPairValue.put("actionPhrase", adminRb.getString("adssp.notification.actio.change_pwd_admin"));
		    keyPairValue.put("dateTime",TimeZoneUtil.getPresentDateTime(requestObject, new Long(1)));
		    PolicyNotifications.sendMailToAdmin(domainName,loginName,policyId,keyPairValue);
		 }
		// Overwrites requestObject STATUS with the AD and non-AD results collected above.
		requestObject.put("STATUS",status);
	}
	public static JSONObject nonAdChangePassword(JSONObject requestObject,Long policyId,String loginName) throws Exception
	{
		JSONArray list =new JSONArray();
		long loginId=0;
		String newPassword= requestObject.getString("NEW_PASSWORD");
		String oldPassword= requestObject.getString("OLD_PASSWORD");
		String hideLinkAccounts=MFAUtil.getRequiredPCValue(policyId,"HIDE_LINK_ACCOUNTS","SSPPolicyGeneral");
		HttpSession session = (HttpSession)requestObject.get("SESSION");
		JSONObject nonADStatus = new JSONObject();
		// umcp requests carry LOGIN_ID in the request; others take it from the session.
		if(requestObject.has("umcp"))
		{
			loginId=requestObject.getLong("LOGIN_ID");
		}
		else
		{
			loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		}
		// hostlist is a JSON array string of host ids; only those hosts are changed.
		if(requestObject.has("hostlist"))
		{
	  	 	JSONArray hostlist = new JSONArray(requestObject.getString("hostlist"));
			for(int listcount = 0 ; listcount< hostlist.length(); listcount ++)
			{
				list.put(hostlist.getLong(listcount));
			}
			nonADStatus = NonADHandler.changePassword(loginName,oldPassword,newPassword,list,loginId);
		}
		else if(hideLinkAccounts.equals("1"))
		{
	  		 nonADStatus =NonADHandler.changePassword(policyId.longValue(),loginName,oldPassword,newPassword,loginId);
		}
		// Stored so the callers can audit it and add it to the failure STATUS.
		requestObject.put("NONAD_STATUS",nonADStatus);
		return nonADStatus;
	}


	/**
	 * Flattens requestObject STATUS into account rows. Each array entry maps provider names to
	 * details; an entry with eSTATUS is a failure and anything else is a success.
	 */
	public static void setResultPageResponse(String userName,String domainName,JSONObject requestObject,JSONObject responseObject) throws Exception{
			JSONObject result = requestObject.getJSONObject("STATUS");

			JSONArray rpStatus = result.optJSONArray("STATUS");
			JSONArray succeededAccounts = new JSONArray();
			JSONArray failedAccounts = new JSONArray();
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);

			// A STATUS without an array gives two empty lists.
			if (rpStatus != null) {
				for(int i=0; i<rpStatus.length(); i++) {
					JSONObject statusDetail = rpStatus.getJSONObject(i);

					Iterator it = statusDetail.keys();
					while (it.hasNext()) {
						String provider = (String)it.next();
						JSONObject providerDetails = statusDetail.getJSONObject(provider);
						JSONObject account = new JSONObject();
						// Non-AD entries give HOST_NAME and their own user name; the AD entry
						// lacks them and falls back to the given domain and user.
						account.put("DOMAIN_NAME", providerDetails.optString("HOST_NAME", domainName));
						account.put("DOMAIN_USER_NAME", providerDetails.optString("DOMAIN_USER_NAME", userName));
						// getString means every provider entry must carry DISPLAY_MESSAGE, or the
						// method throws.
						account.put("DISPLAY_MESSAGE", providerDetails.getString("DISPLAY_MESSAGE"));
						account.put("PROVIDER_NAME", provider);
						if (providerDetails.has("eSTATUS")) {
							failedAccounts.put(account);
							// Only an AD failure whose message is the password-policy key also
							// gets the domain password policy attached.
							if(provider.equalsIgnoreCase(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"))){
								if(account.getString("DISPLAY_MESSAGE").equalsIgnoreCase("adssp.error.native.reset.password_policy")){
									account.put("DOMAIN_PASSWORD_POLICY", SelfServiceUtil.getPwdPolicy(requestObject, userName, domainName));

								}

							}

				}else {
					succeededAccounts.put(account);
				}
			}
			}
		}
		responseObject.put("SUCCEEDED_ACCOUNTS", succeededAccounts);
		responseObject.put("FAILED_ACCOUNTS", failedAccounts);
	}//End of ResultPage function

	/**
	 * Runs the policy's custom script with the user name and new password when isEnabled is "1".
	 * Errors in the lookup or script are printed and do not change the returned entry, which is
	 * keyed by the AD display name and carries sSTATUS and the request's statusMsg.
	 */
	public static JSONObject ADChangePassword(JSONObject requestObject,Long policyId,String loginName) throws Exception
	{
		JSONObject adMsg=new JSONObject();
		JSONObject adStatus=new JSONObject();

		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);

		try
		{
			String newPassword= requestObject.getString("NEW_PASSWORD");
			Hashtable customScriptValues=AdvancedPolicyHandler.getCustomScriptValues(policyId,new Long(1));
			if("1".equals(customScriptValues.get("isEnabled"))){
				Hashtable keyPairValue=new Hashtable();
			    keyPairValue.put("userName", loginName);
				keyPairValue.put("password",newPassword);
				CustomScript.runCustomScript((String)customScriptValues.get("scriptCommand"), keyPairValue);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		adMsg.put("sSTATUS","success");
		adMsg.put("DISPLAY_MESSAGE",requestObject.optString("statusMsg"));
		adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"),adMsg);
		return adStatus;
	}

	/**
	 * Drives the umcp change from the servlet session's LOGIN_NAME and DOMAIN_NAME rather than a
	 * portal login.
	 */
	public static void userMustChangePassword(HttpServletRequest request, JSONObject requestObject,JSONObject responseObject) throws Exception
	{
        HttpSession session=request.getSession();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		boolean isFailed = false;
		boolean isValidPassword = false;

		// Defaults to "0" so an exception before the setting is read leaves the post-action rule
		// treating sync-on-success as off.
		String isPSOnSuccessEnabled = "0";

		String domainName = (String)session.getAttribute("DOMAIN_NAME");
		String loginName = (String)session.getAttribute("LOGIN_NAME");

	    JSONObject status=new JSONObject();

	    JSONObject pwdCheckResult = new JSONObject() ;
	    Long policyId = CommonUtil.getPolicyId(domainName, loginName);
	    Long loginId = UserUtil.getLoginId(loginName,domainName);
	    // If any of the four values is null, nothing is changed, audited or written to the
	    // response.
	    if(domainName != null && loginName != null && policyId != null && loginId != null){
			// umcp and LOGIN_ID tell nonAdChangePassword where to find the login id, and umcp also
			// makes postAction skip notifications.
			requestObject.put("umcp",true);
			requestObject.put("LOGIN_ID",loginId);
		    try
			{
		    	String newPassword =requestObject.getString("NEW_PASSWORD");
		    	String oldPassword =requestObject.getString("OLD_PASSWORD");
		    	isPSOnSuccessEnabled=MFAUtil.getRequiredPCValue(policyId,"PWD_SYNC_ON_SUCCESS","SSPPolicyGeneral");
		    	pwdCheckResult =PPEHandler.validatePasswordPolicy(newPassword,oldPassword, policyId,loginName);
		    	if(pwdCheckResult.optBoolean("pwdCheckResult"))
		        {
		    		isValidPassword=true;
		    		// isUMCP true selects the must-change-password call and a fresh login id
		    		// lookup in changePassword.
		    		changePassword(session,loginName, domainName, oldPassword, newPassword,true);
			      	// For UMCP, if login id is zero the audit is deferred via a session flag.
		    		if(loginId != 0)
	    				SelfServiceUtil.addAudit(requestObject,loginId,"adssp.audit.change_pwd.umcp",new Integer(1),"adssp.common.text.success");
			      	else
			      		session.setAttribute("isUMCPYetToBeAudited", "true");
			    }
		    } catch (Exception e) {
		    		e.printStackTrace();
		    		responseObject.put("eSTATUS", SelfServiceUtil.getCustomizedError(e.getMessage()));
		    		String auditMsg ="specified_network_password_not_correct".equals(e.getMessage()) ? "adssp.custom.error.text.old_pwd_is_incorrect" : e.getMessage();
		    		SelfServiceUtil.addAudit(requestObject,loginId,"adssp.audit.change_pwd.umcp",new Integer(0) , auditMsg);
		    		isFailed=true;
		    }
		    // Same rule as the regular flow: a valid password with no AD failure, or with
		    // PWD_SYNC_ON_SUCCESS "0".
		    if(((isPSOnSuccessEnabled.equals("0")||!isFailed)) && isValidPassword) //enters this block when Sync Password on Success is unchecked or isFailed is false
		    {
			    requestObject.put("isADChangePwdFailed",isFailed);
			    postAction(requestObject,policyId,domainName,loginName);
			    session.setAttribute("changeSuccess",rb.getString("adssp.domain_user.change_pwd.status_msg_success_changed"));
			    JSONObject nonADStatus=requestObject.optJSONObject("NONAD_STATUS");
				NonADHandler.addAudit(loginId,UserUtil.getUserId(loginName,domainName),"adssp.audit.change_pwd.umcp",nonADStatus,requestObject);
		    }

			// On failure the AD entry and any NONAD_STATUS replace STATUS, as in the regular flow.
			if(isFailed)
			{
				JSONObject adMsg=new JSONObject();
			 	JSONObject adStatus=new JSONObject();
				adMsg.put("eSTATUS","failure");
				adMsg.put("DISPLAY_MESSAGE",responseObject.optString("eSTATUS"));
				adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"),adMsg);
				status.append("STATUS",adStatus);
				if(requestObject.has("NONAD_STATUS")){
					status.append("STATUS",requestObject.getJSONObject("NONAD_STATUS"));
				}
				requestObject.put("STATUS",status);
			}
			if(!isValidPassword && pwdCheckResult.has("statusMsg")){
				responseObject.put("eSTATUS",pwdCheckResult.getString("statusMsg"));
				SelfServiceUtil.addAudit(requestObject,loginId,"adssp.audit.change_pwd.umcp",new Integer(0),pwdCheckResult.getString("statusMsg"));
			}
			if(isValidPassword){
				setResultPageResponse(loginName,domainName,requestObject,responseObject);
			}
    	}
	}//End of UMCP ChangePassword function
}
