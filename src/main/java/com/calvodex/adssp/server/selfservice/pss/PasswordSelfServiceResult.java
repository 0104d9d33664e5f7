/*
 * Resets a directory user's password or unlocks their account through self-service, first in
 * Active Directory and then in linked non-AD accounts, with audits and notifications. doAction
 * reads OPERATION from pssProps and hands off to resetPassword or the three-argument
 * unlockAccount, and these call the AD and non-AD helpers in turn. Every method shares the
 * caller's result JSONObject: each helper writes its outcome to result "status", and the next step
 * reads it, so the calls must keep the order shown. The AD outcome reaches the non-AD step through
 * result "adStatus" for resets and request "adStatus" for unlocks. Each account's outcome is a
 * JSONObject under the account's name, where sSTATUS marks success and eSTATUS marks failure.
 */
package com.calvodex.adssp.server.selfservice.pss;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.configuration.PPEHandler;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.util.VpnUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler;
import com.adventnet.sym.adsm.common.webclient.util.CustomScript;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.nativeapi.SelfServiceActionExecutor;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.nonad.NonADHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordSelfServiceResult
{

	private static Logger logger    = Logger.getLogger(PasswordSelfServiceResult.class.getName());

	/**
	 * Writes "statusMessage" and "STATUS" into result after dispatching. A required pssProps key
	 * that is missing makes getString or getLong throw, and the outer generic catch turns that
	 * into an error status. An ADSSPException raised outside the inner try, such as the demo
	 * restriction, is rethrown and result is left unfilled.
	 */
	public static void doAction(JSONObject requestObject,  JSONObject result,JSONObject pssProps) throws Exception
	{
		String operation = "";
		String statusMessage = "";
		JSONObject statusMsg = new JSONObject();
		try
		{
			boolean isDemo = CommonUtil.isDemo();

			if(isDemo)
			{
				throw new ADSSPException("Demo mode write access","DEMO_RESTRICTION");
			}

			operation      = pssProps.optString("OPERATION");
			// Fails early when the captcha property is missing
			pssProps.getLong("HIDE_CAPTCHA");
			String password = requestObject.optString("NEW_PASSWORD");
			String userName = pssProps.getString("DOMAIN_USER_NAME");
			String domainName = pssProps.getString("DOMAIN_NAME");
			String sid = pssProps.getString("OBJECT_SID");
			String objectGuid = pssProps.getString("OBJECT_GUID");
			String userDN = pssProps.getString("USER_DN");
			Long loginId  = pssProps.getLong("LOGIN_ID");	
			String action         = "audit.action.reset_pwd";	
			// Writes the new password and the VPN flag into the caller's pssProps, so that object
			// carries them after this call.
			pssProps.put("NEW_PASSWORD",password);
			pssProps.put("IS_VPN_ENABLED",VpnUtil.isVpnEnabled());

			logger.log(Level.INFO, "userName : " +userName + ", domainName : " + domainName + ", sid : " + sid +", objectGuid : " + objectGuid + ", userDN : " + userDN + ", loginId : " + loginId + " and isPasswordNull : "+ (password==null));
			// A missing or empty SID only sets the not-found message key. No action runs and
			// result "status" is not written.
			if(sid == null || sid.equals(""))
			{
				statusMessage = "adssp.reset_unlock.accounts.reset_result.user_not_found";
			}
			else
			{
				try
				{
					// OPERATION is matched without regard to case. Any value other than reset or
					// unlock does nothing, and STATUS stays an empty object.
					if(operation.equalsIgnoreCase("reset"))
					{
						if(password == null)
		                {
							statusMessage = "Invalid Password";
						}
						statusMsg = resetPassword(pssProps, requestObject,result,password);
					}
					else if(operation.equalsIgnoreCase("unlock"))
					{
						// Switching the audit key here makes the failure audit below record an
						// unlock instead of a reset.
						action = "audit.action.unlocked";
						try
						{
							statusMsg = unlockAccount(pssProps, requestObject,result);
						}
						catch(Exception ex)
						{
							statusMessage =ex.getMessage();
							result.put("status","error");
							ex.printStackTrace();
							SelfServiceUtil.addAudit(requestObject,loginId,action,new Integer(0),statusMessage);
						}

					}
				}
				catch(ADSSPException le)
				{
					statusMessage = le.getMessage();
					result.put("status","error");
				}
				catch (Exception e)
				{
					e.printStackTrace();
					result.put("status","error");
				}
			}
		}
		catch (ADSSPException ex)
		{
			throw ex;
		}
		catch (Exception e)
		{
			statusMessage = MessageFormat.format("adssp.reset_unlock.accounts.reset_result.error_in_action", e.getMessage());
			result.put("status","error");
			e.printStackTrace();
		}
		result.put("statusMessage", statusMessage);
		result.put("STATUS", statusMsg);
	}

	/**
	 * Runs the policy check and the password history check, then the AD reset if AD is enabled.
	 * The non-AD reset runs after that when AD succeeded or sync-on-success is off. The names of
	 * the accounts that succeeded are gathered, and if there are any, the new password is sent
	 * through PolicyNotifications. Returns an object whose "STATUS" array holds every step's
	 * account map, plus "notifyStatus".
	 */
	public static JSONObject resetPassword(JSONObject pssProps, JSONObject requestObject,  JSONObject result, String password) throws Exception
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale)requestObject.opt("LOCALE"));
		JSONObject notifyStatus = new JSONObject();
		JSONObject status = new JSONObject();
		Long policyId         = pssProps.getLong("POLICY_ID");
		Long loginId          = pssProps.getLong("LOGIN_ID");
		String reqStatus = "success";
		String userName = pssProps.getString("DOMAIN_USER_NAME");
		String domainName = pssProps.getString("DOMAIN_NAME");
		String resetSuccessHosts = "";

		JSONObject pwdCheckResult=PPEHandler.validatePasswordPolicy(password,"",policyId,userName);
		// A missing pwdCheckResult key reads as false, so the password counts as invalid.
		boolean isValidPassword = pwdCheckResult.optBoolean("pwdCheckResult");

		// Because of the short-circuit, the history check runs only after the policy check passes.
		if(isValidPassword && PPEHandler.isPHSatisfied(policyId,loginId,password))
		{
			if(isADEnable(requestObject))
			{
				JSONObject adStatus = new JSONObject();

				adStatus = ADResetPassword(pssProps, requestObject, result, password);
				status.append("STATUS",adStatus);
				// ADResetPassword has just written result "status", so reading it here gives the
				// AD outcome.
				if(result.getString("status").equalsIgnoreCase("error"))
				{
					reqStatus = "error";
				}
				else
				{
					HttpSession session = (HttpSession)requestObject.get("SESSION");
					String agent = requestObject.getString("USER_AGENT");
					// For user agents containing "NAPP", a fresh auth token is put into result
					// AUTH_TOKEN after a successful AD reset.
					if(agent.contains("NAPP") && loginId !=null)
					{
						String authToken = "";
						authToken = AuthTokenHandler.generateAuthToken(loginId,session,authToken);
						logger.log(Level.INFO, "Newly generated AuthToken");
						result.put("AUTH_TOKEN",authToken);
					}
				}
				// The AD entry is keyed by a localized name from rb. That name is added to the
				// success list only when the entry has sSTATUS.
				String adName = rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory");
				if(adStatus.has(adName)){
					JSONObject resetADPswdStatus = adStatus.getJSONObject(adName);
					resetSuccessHosts += (resetADPswdStatus.has("sSTATUS") ? adName : "");
				}
			}

			// nonAdResetPassword reads this value to decide whether the custom script runs.
			result.put("adStatus", reqStatus);
			String isPSOnSuccessEnabled = MFAUtil.getRequiredPCValue(policyId, "PWD_SYNC_ON_SUCCESS", "SSPPolicyGeneral");

			// If AD is not enabled, reqStatus stays "success" and the non-AD reset runs. If AD
			// failed, the non-AD reset runs only when PWD_SYNC_ON_SUCCESS is "0"; when it is "1",
			// it is skipped.
			if(reqStatus.equalsIgnoreCase("success") || isPSOnSuccessEnabled.equals("0"))
			{
				JSONObject nonADStatus = nonAdResetPassword(pssProps, requestObject, result, password);
				status.append("STATUS", nonADStatus);
				if(nonADStatus!= null && nonADStatus.length() > 0)
				{
					Iterator it = nonADStatus.keys();
					while(it.hasNext())
					{	
						String cId =it.next().toString();
						JSONObject pwdSyncStatus = nonADStatus.getJSONObject(cId);
						String hostName = pwdSyncStatus.optString("HOST_NAME");
						// Builds a comma-separated list. For example, if AD succeeded and hosts A
						// and B succeeded, the list becomes the AD name, then ",A", then ",B". If
						// AD failed, A is added without a leading comma.
						resetSuccessHosts += (pwdSyncStatus.has("sSTATUS") ? ("".equals(resetSuccessHosts) ? hostName : ","+hostName) : "");
					}
				}

			}
			// The notification goes out only if at least one account succeeded.
			if(!resetSuccessHosts.equals("")){	
				Hashtable keyPairValue = new Hashtable();
				keyPairValue.put("dateTime",TimeZoneUtil.getPresentDateTime(requestObject,loginId));
				// The second timestamp is computed with the fixed id 1 and not the user's loginId.
				keyPairValue.put("adminDateTime",TimeZoneUtil.getPresentDateTime(requestObject,(long)1));
				String ipAddress = requestObject.getString("IP_ADDRESS");
				Map resultMap = com.adventnet.sym.adsm.common.server.util.CommonUtil.getHostDetails(ipAddress);
				keyPairValue.put("hostName",resultMap.get("host"));
				keyPairValue.put("ipAddress",resultMap.get("ip"));
				keyPairValue.put("password",password);
				keyPairValue.put("accounts", resetSuccessHosts);
				// For native app requests, the requesting device is passed as EXEMPTED_DEVICE.
				if(requestObject.optBoolean("IS_NATIVE_APP") && requestObject.has("DEVICE_ID")){
					keyPairValue.put("EXEMPTED_DEVICE",requestObject.getString("DEVICE_ID"));
				}
				notifyStatus = PolicyNotifications.sendPassword(domainName,userName,policyId,keyPairValue);
			}
		}
		else{
			JSONObject statusObj = new JSONObject();
			String action = "audit.action.reset_pwd";
			// The history message wins if history fails. Otherwise the message comes from the
			// policy checker's statusMsg, which must be present when that check fails.
			String displayMsg = !PPEHandler.isPHSatisfied(policyId,loginId,password)?"adssp.error.reset.password_policy_history":pwdCheckResult.getString("statusMsg");
			result.put("status","error");

			JSONObject statusMsg = new JSONObject();
			statusMsg.put("eSTATUS", "error");
			statusMsg.put("pwdCheckResult", true);
			statusMsg.put("DISPLAY_MESSAGE", displayMsg);
			statusObj.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), statusMsg);
			// The failed attempt is audited under the reset key with result code 0 and the chosen
			// message.
			SelfServiceUtil.addAudit(requestObject,loginId,action,new Integer(0),displayMsg);
			status.append("STATUS",statusObj);
		}
		status.put("notifyStatus",notifyStatus);
		// nonAdResetPassword overwrites result "status", so the last step decides here. Example:
		// AD succeeds and non-AD fails, giving "error". If AD failed and sync "0" let the non-AD
		// step succeed, reqStatus is already "error" and stays so.
		if(result.getString("status").equalsIgnoreCase("error"))
		{
			reqStatus = "error";
		}
		result.put("status", reqStatus);

		return status;
	}

	/**
	 * True only when AD is present and equals "enable" exactly, with case counted.
	 */
	private static boolean isADEnable(JSONObject requestObject) throws Exception
	{
		if(requestObject.has("AD") && requestObject.getString("AD").equals("enable"))
		{
			return true;
		}
		return false;
	}


	/**
	 * Returns a one-entry map from the localized AD name to a message object holding the domain,
	 * the user, sSTATUS or eSTATUS, and DISPLAY_MESSAGE. The AD work runs when AD is enabled,
	 * linked accounts are hidden, or MAKE_AD_OPTIONAL is not "0". If none of these holds, nothing
	 * is changed, yet the success message key is still returned. Always writes result "status".
	 */
	public static JSONObject ADResetPassword(JSONObject props, JSONObject requestObject,  JSONObject result, String password) throws Exception
	{

		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		String statusMessage = "adssp.reset_unlock.accounts.reset_result.reset_pwd_success";
		String status = "success";
		String action = "audit.action.reset_pwd";
		Long loginId  = props.getLong("LOGIN_ID");
		JSONObject adMsg = new JSONObject();
		JSONObject adStatus = new JSONObject();
		try
		{
			String sid = props.getString("OBJECT_SID");
			// The fixed id 1 is passed as adminId to every executor call below.
			Long adminId = 1L;
			Long policyId = props.getLong("POLICY_ID");
			String userName = props.getString("DOMAIN_USER_NAME");
			String domainName = props.getString("DOMAIN_NAME");
			JSONObject pwdProps = SelfServiceUtil.getPasswordProperties(userName, domainName, policyId, requestObject);
			String hideLinkAccounts = MFAUtil.getRequiredPCValue(policyId, "HIDE_LINK_ACCOUNTS", "SSPPolicyGeneral");
			String isADOptional = MFAUtil.getRequiredPCValue(policyId, "MAKE_AD_OPTIONAL","SSPPolicyGeneral");

			adMsg.put("DOMAIN_NAME",domainName);
			adMsg.put("DOMAIN_USER_NAME",userName);
			if(isADEnable(requestObject) || hideLinkAccounts.equalsIgnoreCase("1") || !isADOptional.equalsIgnoreCase("0"))
			{
				JSONArray colNames = new JSONArray();
				colNames.put("CHANGE_PWD_NEXT_LOGON");
				colNames.put("ENFORCE_PWD_HIS");
				colNames.put("ONLY_PWD_EXPIRED");
				colNames.put("UA_WHILE_RP");

				// These defaults apply when a property is absent: expired false, cannot-change
				// true, never-expires true, minimum age 0.
				Boolean isUserPwdExp = pwdProps.optBoolean("USER_PWD_EXPIRED", false);
				Boolean isUserCantCP = pwdProps.optBoolean("USER_CANT_CP", true);
				Boolean isPwdNevExp = pwdProps.optBoolean("PWD_NEVER_EXPIRED", true);
				Long minPwdAge=pwdProps.optLong("MIN_PWD_AGE", 0);
				Hashtable userDetails = new Hashtable();
				userDetails.put("LOGIN_ID",loginId);
				userDetails.put("USER_DN",props.get("USER_DN"));
				userDetails.put("OBJECT_GUID",props.get("OBJECT_GUID"));
				userDetails.put("USER_NAME",userName);
				userDetails.put("USER_SID",sid);
				userDetails.put("DOMAIN_NAME",domainName);
				userDetails.put("PASSWORD",password);
				userDetails.put("POLICY_ID",policyId);
				// The domain, user and new password are copied into result, where the caller can
				// read them.
				result.put("DOMAIN_USER_NAME",userName);
				result.put("NEW_PASSWORD",password);	
				result.put("DOMAIN_NAME",domainName);	
				result.put("STATUS","SUCCESS");

				JSONObject colValues = MFAUtil.getRequiredPCValues(policyId,colNames,"SSPSecurity");
				String cPANLogon = (String)colValues.get("CHANGE_PWD_NEXT_LOGON");
				String enPwdHis = (String)colValues.get("ENFORCE_PWD_HIS");
				String onlyPwdExp = (String)colValues.get("ONLY_PWD_EXPIRED");
				String updateInAllDCs =MFAUtil.getRequiredPCValue(policyId,"UPDATE_ALL_DC","SSPPolicyGeneral");

				userDetails.put("ENFORCE_PWD_HIS",enPwdHis);
				userDetails.put("ONLY_PWD_EXPIRED",onlyPwdExp);
				userDetails.put("IS_USER_PWD_EXPIRED",isUserPwdExp);
				result.put("UNLOCK_STATUS","false");
				boolean alreadyUnlocked = false;
				// The direct admin reset runs if any of these holds: the password never expires
				// and has a minimum age above 0; history is not enforced; the policy applies only
				// to expired passwords and this one is not expired; or the user cannot change the
				// password. Otherwise the history-enforcing path runs. Example: ENFORCE_PWD_HIS
				// "1", ONLY_PWD_EXPIRED "0", never-expires false and cannot-change false together
				// choose the else branch.
				if((isPwdNevExp && minPwdAge > 0) || "0".equals(enPwdHis) || ("1".equals(onlyPwdExp) && !isUserPwdExp)||isUserCantCP)
				{
					SelfServiceActionExecutor.resetPassword(adminId,userDetails,updateInAllDCs,loginId);
					if(cPANLogon.equals("1"))
					{
						SelfServiceActionExecutor.changePwdAtNextLogon(domainName,adminId,userName,sid,updateInAllDCs);
					}
				}
				else
				{
					try
					{
						// UA_WHILE_RP is stored in result before unlockAccount because that method
						// reads it back. With this pairing of shdAddAudit and uAWhileRP, its
						// non-AD unlock step never runs.
						Long uAWhileRP = new Long((String)colValues.get("UA_WHILE_RP"));
						result.put("uAWhileRP",uAWhileRP);
						boolean shdAddAudit = false;
						if(uAWhileRP == 1)
						{
							shdAddAudit = true;
						}
						unlockAccount(props,requestObject,result,shdAddAudit);
						alreadyUnlocked = true;
					}
					catch(Exception e)
					{
						logger.log(Level.INFO,"Excption in unlocking account(UA While RP)");
					}
					enforcePwdHistory(adminId,cPANLogon,updateInAllDCs,userDetails,requestObject,result,isUserCantCP);
				}
				Long uAWhileRP = new Long((String)colValues.get("UA_WHILE_RP"));
				result.put("uAWhileRP",uAWhileRP);
				// alreadyUnlocked stops a second unlock after the history path. Here uAWhileRP is
				// 1, so unlockAccount again skips the non-AD unlock.
				if(uAWhileRP == 1 && !alreadyUnlocked)
				{
					try
					{
						unlockAccount(props,requestObject,result,true);
					}
					catch(Exception e)
					{
						logger.log(Level.INFO,"Excption in unlocking account(UA While RP)");
					}
				}

				// Overwrites any status the unlock calls wrote, so an unlock failure does not fail
				// the reset.
				result.put("status","success");
				adMsg.put("sSTATUS","success");
				SelfServiceUtil.addAudit(requestObject,loginId,action,new Integer(1),"adssp.common.text.success");
			}
		}
		catch(ADSSPException le)
		{
			statusMessage = le.getMessage();
			status = "error";	
			adMsg.put("eSTATUS","error");
			SelfServiceUtil.addAudit(requestObject,loginId,action,new Integer(0),statusMessage);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// This catch also removes sSTATUS, in case the failure came after it was set, such as
			// from the success audit call.
			statusMessage = MessageFormat.format("adssp.reset_unlock.accounts.reset_result.error_in_action", e.getMessage());
			status = "error";
			adMsg.remove("sSTATUS");
			adMsg.put("eSTATUS","error");
			SelfServiceUtil.addAudit(requestObject,loginId,action,new Integer(0),statusMessage);
		}
		result.put("status",status);
		adMsg.put("DISPLAY_MESSAGE", statusMessage);
		adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
		return adStatus;
	}


	/**
	 * Picks the target accounts in one of three ways: explicit ids from hostlist; an empty list
	 * when OtherPlatforms is present and linked accounts are shown; or the policy-based overload.
	 * It audits through NonADHandler and runs the reset custom script (type 1) unless AD reported
	 * "error". Writes result "status" and returns NonADHandler's map.
	 */
	public static JSONObject nonAdResetPassword(JSONObject pssProps, JSONObject requestObject,  JSONObject result, String password) throws Exception
	{	
		JSONObject nonADStatus = new JSONObject();
		boolean isError = false;
		try
		{
			String action = "audit.action.reset_pwd";
			Long loginId  = pssProps.getLong("LOGIN_ID");
			Long policyId = pssProps.getLong("POLICY_ID");
			String userName = pssProps.getString("DOMAIN_USER_NAME");
			String domainName = pssProps.getString("DOMAIN_NAME");
			String hideLinkAccounts = MFAUtil.getRequiredPCValue(policyId, "HIDE_LINK_ACCOUNTS", "SSPPolicyGeneral");

			JSONArray list = new JSONArray();
			// result must already hold "adStatus", as written by resetPassword. If it is missing,
			// getString throws and the catch marks the reset as an error.
			String adStatus = result.getString("adStatus");

			if(requestObject.has("hostlist"))
			{
				// hostlist is decoded, then parsed as a JSON array of numeric ids. For example,
				// the decoded text "[3,5]" gives ids 3 and 5.
				JSONArray hostlist = new JSONArray(StringUtil.decodeURIComponent(requestObject.getString("hostlist")));

				for (int listcount=0 ; listcount<hostlist.length(); listcount++){
					list.put(hostlist.getLong(listcount));

				}
				nonADStatus = NonADHandler.resetPassword(userName,password,list,loginId.longValue());
			}
			else
			{
				if(requestObject.has("OtherPlatforms") && !hideLinkAccounts.equals("1"))
				{
					nonADStatus = NonADHandler.resetPassword(userName,password,list,loginId.longValue());
				}
				else
				{
					nonADStatus = NonADHandler.resetPassword(userName,policyId.longValue(),password,loginId.longValue());
				}
			}
			NonADHandler.addAudit(loginId,UserUtil.getUserId(userName,domainName),action,nonADStatus,requestObject);

			// The script receives the user name and the new password, and only runs when the
			// policy's script entry has isEnabled "1".
			logger.log(Level.INFO, "Custom script started");

			if(!"error".equalsIgnoreCase(adStatus))
			{
				Hashtable customScriptValues = AdvancedPolicyHandler.getCustomScriptValues(policyId, 1L);

				if("1".equals(customScriptValues.get("isEnabled")))
				{
					Hashtable keyPairValue = new Hashtable();
					keyPairValue.put("userName", userName);
					keyPairValue.put("password", password);
					CustomScript.runCustomScript((String)customScriptValues.get("scriptCommand"), keyPairValue);
				}
			}

			logger.log(Level.INFO, "Custom script finished");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			isError = true;
		}

		// The check runs on the whole JSON text, so an eSTATUS in any account entry makes the
		// status "error".
		if(isError || nonADStatus.toString().contains("eSTATUS"))
		{
			result.put("status", "error");
		}
		else
		{
			result.put("status", "success");
		}
		return nonADStatus;
	}

	/**
	 * result must hold a Long "uAWhileRP" whenever shdAddAudit is true, because it is unboxed in
	 * the condition below. Runs the AD unlock when AD is enabled, then the non-AD unlock when
	 * allowed, and for operations other than reset it notifies the user and the admin about the
	 * accounts that were unlocked.
	 */
	public static JSONObject unlockAccount(JSONObject pssProps, JSONObject request,  JSONObject result,boolean shdAddAudit) throws Exception
	{
		JSONObject status = new JSONObject();
		Long loginId  = pssProps.getLong("LOGIN_ID");
		String reqStatus = "";
		String userName = pssProps.getString("DOMAIN_USER_NAME");
		String domainName = pssProps.getString("DOMAIN_NAME");
		String operation = pssProps.getString("OPERATION");
		String unlockSuccessHosts = "";


		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		if(isADEnable(request))
		{
			JSONObject adStatus = ADUnlockAccount(pssProps,request,result,shdAddAudit);
			status.append("STATUS",adStatus);
			if(result.getString("status").equalsIgnoreCase("error"))
			{
				reqStatus = "error";
			}
			String adName = rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory");
			if(adStatus.has(adName)){
				JSONObject unlockADStatus = adStatus.getJSONObject(adName);
				unlockSuccessHosts += (unlockADStatus.has("sSTATUS") ? adName : "");
			}
		}
		// The value is "" when AD is disabled or the AD unlock succeeded, and "error" otherwise.
		// nonAdUnlockAccount reads it from the request.
		request.put("adStatus",reqStatus);
		Long policyId = pssProps.getLong("POLICY_ID");
		String isULSOnSuccessEnabled=AdvancedPolicyHandler.getRequiredPCValue(policyId,"UNLOCK_SYNC_ON_SUCCESS","SSPPolicyGeneral");
		Long uAWhileRP = (Long)result.get("uAWhileRP");
		// Non-AD accounts are unlocked only for a standalone unlock, where shdAddAudit is true and
		// uAWhileRP is 0. AD must also not have failed, unless UNLOCK_SYNC_ON_SUCCESS is "0".
		if(shdAddAudit && uAWhileRP == 0 && (reqStatus.equalsIgnoreCase("") ||(isULSOnSuccessEnabled.equals("0"))))
		{
			JSONObject nonADStatus = nonAdUnlockAccount(pssProps,request,result);
			status.append("STATUS",nonADStatus);
			Iterator it = nonADStatus.keys();
			while(it.hasNext())
			{	
				String cId =it.next().toString();
				JSONObject unlockSyncStatus = nonADStatus.getJSONObject(cId);
				String hostName = unlockSyncStatus.optString("HOST_NAME");
				unlockSuccessHosts += (unlockSyncStatus.has("sSTATUS") ? ("".equals(unlockSuccessHosts) ? hostName : ","+hostName) : "");

			}
		}
		if(!unlockSuccessHosts.equals("")){ 
			Hashtable keyPairValue = new Hashtable();
			keyPairValue.put("dateTime",TimeZoneUtil.getPresentDateTime(request,loginId));
			String ipAddress = request.getString("IP_ADDRESS");
			Map resultMap = com.adventnet.sym.adsm.common.server.util.CommonUtil.getHostDetails(ipAddress);
			keyPairValue.put("hostName",resultMap.get("host"));
			keyPairValue.put("ipAddress",resultMap.get("ip"));
			keyPairValue.put("accounts", unlockSuccessHosts);

			// These three fixed ids are passed unchanged to sendNotification.
			ArrayList nIds = new ArrayList();
			nIds.add(new Long(2L));
			nIds.add(new Long(7L));
			nIds.add(new Long(11L));

			// During a reset, which calls this from ADResetPassword, no unlock notification is
			// sent.
			if(!operation.equalsIgnoreCase("reset"))
			{
				// For unlocks, the request must contain a boolean IS_MOBILE, or getBoolean throws.
				if(request.getBoolean("IS_MOBILE") && request.has("DEVICE_ID")){
					keyPairValue.put("EXEMPTED_DEVICE",request.getString("DEVICE_ID"));
				}
				PolicyNotifications.sendNotification(domainName,userName,policyId,nIds,keyPairValue);
				// The admin mail reuses keyPairValue after the user notification. It takes the
				// default bundle, and dateTime is recomputed with the fixed id 1.
				ADSSPResourceBundle adminRb=ResourceBundleMgr.getInstance().getBundle();
				keyPairValue.put("action",adminRb.getString("adssp.common.text.unlock"));
				keyPairValue.put("actionPhrase",adminRb.getString("adssp.notification.actio.unlock_acc_admin"));
				keyPairValue.put("dateTime",TimeZoneUtil.getPresentDateTime(request,(long)1));
				PolicyNotifications.sendMailToAdmin(domainName,userName,policyId,keyPairValue);
			}
		}
		return status;
	}

	/**
	 * Standalone unlock: sets uAWhileRP to 0 and asks for audits, which allows the non-AD step.
	 */
	public static JSONObject unlockAccount(JSONObject pssProps, JSONObject request,  JSONObject result) throws Exception
	{
		result.put("uAWhileRP",(long)0);
		return unlockAccount(pssProps,request,result,true);
	}

	/**
	 * Unlocks the user in AD when AD is enabled, linked accounts are hidden, or MAKE_AD_OPTIONAL
	 * is "0". If no condition holds, success is still reported. Audits are written only when
	 * shdAddAudit is true. Writes result "status" and returns a one-entry map under the localized
	 * AD name.
	 */
	public static JSONObject ADUnlockAccount(JSONObject pssProps, JSONObject request,  JSONObject result,boolean shdAddAudit) throws Exception
	{
		Long loginId  = pssProps.getLong("LOGIN_ID");
		String statusMessage = "adssp.reset_unlock.accounts.reset_result.unlock_acc_success";
		String status = "success";
		String action = "audit.action.unlocked";
		JSONObject adMsg = new JSONObject();
		JSONObject adStatus = new JSONObject();

		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			Long adminId = 1L;
			Long policyId = pssProps.getLong("POLICY_ID");
			String sid = pssProps.getString("OBJECT_SID");
			String userName = pssProps.getString("DOMAIN_USER_NAME");
			String domainName = pssProps.getString("DOMAIN_NAME");
			Hashtable userDetails = new Hashtable();
			userDetails.put("USER_DN",pssProps.get("USER_DN"));
			userDetails.put("USER_NAME",userName);
			userDetails.put("USER_SID",sid);
			userDetails.put("DOMAIN_NAME",domainName);
			String updateInAllDCs =MFAUtil.getRequiredPCValue(policyId,"UPDATE_ALL_DC","SSPPolicyGeneral");
			String hideLinkAccounts = MFAUtil.getRequiredPCValue(policyId, "HIDE_LINK_ACCOUNTS", "SSPPolicyGeneral");
			String isADOptional = MFAUtil.getRequiredPCValue(policyId, "MAKE_AD_OPTIONAL","SSPPolicyGeneral");
			
			if(isADEnable(request) || hideLinkAccounts.equalsIgnoreCase("1") || isADOptional.equalsIgnoreCase("0"))
			{
				SelfServiceActionExecutor.unlockUser(adminId, updateInAllDCs,userDetails);
			}
			adMsg.put("sSTATUS","success");

			if(shdAddAudit)
			{
				SelfServiceUtil.addAudit(request,loginId,action,new Integer(1),"adssp.common.text.success");
			}
		}
		catch(ADSSPException | NativeException le) 
		{
			le.printStackTrace();
			// Directory and native failures show their own message as DISPLAY_MESSAGE.
			statusMessage = le.getMessage();
			status = "error";
			adMsg.put("eSTATUS","error");
			if(shdAddAudit)
			{
				SelfServiceUtil.addAudit(request,loginId,action,new Integer(0),statusMessage);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			statusMessage = MessageFormat.format("adssp.reset_unlock.accounts.reset_result.error_in_action", e.getMessage());
			status = "error";
			// sSTATUS may already have been set when the success audit throws, so it is removed
			// before the error is marked.
			adMsg.remove("sSTATUS");
			adMsg.put("eSTATUS","error");
			if(shdAddAudit)
			{
				SelfServiceUtil.addAudit(request,loginId,action,new Integer(0),statusMessage);
			}
		}
		result.put("status",status);
		adMsg.put("DISPLAY_MESSAGE", statusMessage);
		adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
		return adStatus;
	}

	/**
	 * Overload that always writes audits.
	 */
	public static JSONObject ADUnlockAccount(JSONObject pssProps, JSONObject request,  JSONObject result) throws Exception
	{
		return ADUnlockAccount(pssProps,request,result,true);
	}

	/**
	 * Mirrors the non-AD reset selection, but hostlist entries are read as strings and parsed with
	 * Long.parseLong. For example, ["3","5"] gives ids 3 and 5. The request must hold "adStatus",
	 * which is read before the try, so a missing value throws to the caller.
	 */
	public static JSONObject nonAdUnlockAccount(JSONObject pssProps, JSONObject request,  JSONObject result) throws Exception
	{
		Long policyId = pssProps.getLong("POLICY_ID");
		Long loginId  = pssProps.getLong("LOGIN_ID");
		String userName = pssProps.getString("DOMAIN_USER_NAME");
		String domainName = pssProps.getString("DOMAIN_NAME");
		String action = "audit.action.unlocked";
		String hideLinkAccounts = MFAUtil.getRequiredPCValue(policyId, "HIDE_LINK_ACCOUNTS", "SSPPolicyGeneral");
		String adStatus = request.getString("adStatus");
		JSONArray list = new JSONArray();
		JSONObject nonADStatus = new JSONObject();
		boolean isError = false;

		try
		{
			if(request.has("hostlist"))
			{
				JSONArray hostlist = new JSONArray(StringUtil.decodeURIComponent(request.getString("hostlist")));
				for (int listcount=0 ; listcount<hostlist.length(); listcount++)
				{
					list.put(Long.parseLong(hostlist.getString(listcount)));
				}
				nonADStatus = NonADHandler.unlockUser(userName,list,loginId.longValue());
			}
			else
			{
				if(request.has("OtherPlatforms") && !hideLinkAccounts.equals("1"))
				{
					nonADStatus = NonADHandler.unlockUser(userName,list,loginId.longValue());
				}
				else
				{
					nonADStatus = NonADHandler.unlockUser(userName,policyId.longValue(),loginId.longValue());
				}
			}
			NonADHandler.addAudit(loginId,UserUtil.getUserId(userName,domainName),action,nonADStatus,request);

			// When the request carries UNLOCK_STATUS, the raw non-AD map is copied into request
			// NONAD_STATUS for the caller.
			if(request.has("UNLOCK_STATUS"))
			{
				request.put("NONAD_STATUS",nonADStatus);
			}
			logger.log(Level.INFO, "Custom script started");

			if(!"error".equalsIgnoreCase(adStatus))
			{
				// The unlock script type is 2. An empty entry means no script, and the script
				// receives only the user name.
				Hashtable customScriptValues = AdvancedPolicyHandler.getCustomScriptValues(policyId, 2L);

				if(!customScriptValues.isEmpty() && "1".equals(customScriptValues.get("isEnabled")))
				{
					Hashtable keyPairValue = new Hashtable();
					keyPairValue.put("userName", userName);
					CustomScript.runCustomScript((String)customScriptValues.get("scriptCommand"), keyPairValue);
				}
			}

			logger.log(Level.INFO, "Custom script finished");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			isError = true;
		}
		if(isError || nonADStatus.toString().contains("eSTATUS"))
		{
			result.put("status", "error");
		}
		else
		{
			result.put("status", "success");
		}
		return nonADStatus;
	}

	/**
	 * Sets the new password in a way that goes through ADHandler.userMustChangePassword, with an
	 * old and a new password in userDetails, then records it in the local password history.
	 * Without OLD_PASSWORD in the request, the old password is a stored temp password, or a fresh
	 * one that the account is first reset to. A pending temp password is persisted in finally so
	 * later attempts can reuse it.
	 */
	private static void enforcePwdHistory(Long adminId,String cPANLogon,String updateInAllDCs,Hashtable userDetails,JSONObject requestObject,JSONObject result,Boolean isUserCantCP) throws Exception
	{
		String oldPassword = requestObject.optString("OLD_PASSWORD","").trim();
		String tempPassword = oldPassword;
		String userName = (String)userDetails.get("USER_NAME");
		String password = (String)userDetails.get("PASSWORD");
		String sid = (String)userDetails.get("USER_SID");
		String domainName = (String)userDetails.get("DOMAIN_NAME");
		String objectGuid = (String)userDetails.get("OBJECT_GUID");
		String attributes[] = {"pwdLastSet"};
		Long policyId = (Long)userDetails.get("POLICY_ID");
		Long loginId = ADSSPUserHandler.getLoginId(userName,(String)userDetails.get("DOMAIN_NAME"));
		JSONObject pwdProps = SelfServiceUtil.getPasswordProperties(userName, domainName, policyId, requestObject);
		Long minPwdAge = (pwdProps.get("MIN_PWD_AGE") != null) ? (Long)pwdProps.get("MIN_PWD_AGE") : 0;
		boolean updateUserData = false;
		try
		{
			logger.log(Level.INFO,"Enforce Pwd History for "+userName + "("+objectGuid+") from "+domainName+" domain. ");
			// Reuse rule: the stored TEMP_PWD is kept as the old password only if it is not "-"
			// and the AD pwdLastSet equals the stored PASSWORD_LAST_SET. Otherwise the account is
			// reset to a new temp password, unless the user cannot change the password.
			if(oldPassword.equals(""))
			{
				Boolean resetWitTempPwd = true;
				Properties userProps = UserUtil.getUserTempPwd(loginId);
				tempPassword = userProps.getProperty("TEMP_PWD");
				if(!tempPassword.equals("-"))
				{
					Properties p = UserUtil.getUserObjectDetails(userName,domainName,attributes);
					String pwdLastSetAD = p.getProperty("pwdLastSet");
					String pwdLastSetDB = userProps.getProperty("PASSWORD_LAST_SET");
					if(pwdLastSetAD.equals(pwdLastSetDB)){
						resetWitTempPwd = false;
					}
				}
				logger.log(Level.INFO,"Reset with tempPwd is "+resetWitTempPwd+"isUserCantCP "+isUserCantCP);
				if(resetWitTempPwd && !isUserCantCP){
					// The current milliseconds are appended, so each generated temp password
					// differs from the last.
					tempPassword = PasswordGenerator.generatePassword(policyId,userName,domainName)+System.currentTimeMillis();
					userDetails.put("PASSWORD",tempPassword);
					userDetails.put("RESET_WITH_TEMP_PWD",resetWitTempPwd);
					SelfServiceActionExecutor.resetPassword(adminId,userDetails,updateInAllDCs,loginId);
					// From here until success, finally stores the temp password. With a minimum
					// age of 0, it is also stored at once.
					updateUserData = true;
					if(minPwdAge == 0){
						Properties p = UserUtil.getUserObjectDetails(userName,domainName,attributes);
						UserUtil.setUserTempPwd(p.getProperty("pwdLastSet"),tempPassword,loginId,objectGuid);
					}
				}
			}
			userDetails.put("OLD_PASSWORD",tempPassword);
			userDetails.put("NEW_PASSWORD",password);
			try
			{
				// With a minimum password age, the change-at-next-logon flag is set before the
				// change. On a native failure, updateCPANLogon is called with -1.
				if(minPwdAge > 0){
					SelfServiceActionExecutor.changePwdAtNextLogon(domainName,adminId,userName,sid,updateInAllDCs);
				}
				ADHandler.userMustChangePassword(adminId,updateInAllDCs,userDetails);
				PPEHandler.updatePasswordHistory(((Long)userDetails.get("LOGIN_ID")),(String)userDetails.get("NEW_PASSWORD"),(Long)userDetails.get("POLICY_ID"));
			}
			catch(NativeException ne)
			{
				if(minPwdAge > 0)
				{
					SelfServiceActionExecutor.updateCPANLogon(domainName,adminId,userName,sid,updateInAllDCs,-1);
				}
				// Native failures become ADSSPException, so ADResetPassword shows their message to
				// the user.
				throw new ADSSPException(ne.getExceptionMsg());
			}
			catch(Exception e)
			{
				throw new Exception(e.getMessage());
			}
			// Cleared after success, so finally does not store the temp password.
			updateUserData = false;
			if(cPANLogon.equals("1"))
			{
				SelfServiceActionExecutor.changePwdAtNextLogon(domainName,adminId,userName,sid,updateInAllDCs);
			}
		}
		catch(ADSSPException e)
		{
			// ADSSPException is rethrown with the same message. Other exceptions pass through
			// unchanged, and finally still runs.
			throw new ADSSPException(e.getMessage());
		}
		finally
		{
			// Runs only when the account was reset to a temp password but the final change did not
			// finish. It saves the current pwdLastSet with that temp password, so the reuse rule
			// can match on the next attempt.
			if(updateUserData){
				Properties p = UserUtil.getUserObjectDetails(userName,domainName,attributes);
				UserUtil.setUserTempPwd(p.getProperty("pwdLastSet"),tempPassword,loginId,objectGuid);
			}	
		}
	}
}
