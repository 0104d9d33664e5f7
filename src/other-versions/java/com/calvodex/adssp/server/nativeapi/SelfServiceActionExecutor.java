/*
 * Runs the self-service password reset, password change, forced password change and account unlock
 * actions against the directory through ADHandler, then records the result in the product's own
 * store. The reset, change and unlock actions first add the user to DomainHandler's self-service
 * queue under an action key and remove that entry when the action ends, both on success and on the
 * failures they catch. After a password is written, the new pwdLastSet value is read back from the
 * directory, saved as PASSWORD_LAST_SET, and the login's password history is updated. In those
 * actions, a NativeException from the native layer becomes an ADSSPException carrying its message.
 */
package com.calvodex.adssp.server.nativeapi;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.configuration.PPEHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfServiceActionExecutor {
	
	private static Logger logger = Logger.getLogger(SelfServiceActionExecutor.class.getName());
	/**
	 * Action keys passed to addToSSQueue and removeFromSSQueue, and one run must add and remove
	 * under the same key. The changePassword key is shared by both change flows, so a normal
	 * change and a forced change for the same user are filed under one key.
	 */
	private static String resetPassword = "ResetPassword";
	private static String changePassword = "ChangePassword";
	private static String unlockAccount = "UnlockAccount";
	
	/**
	 * userDetails must hold DOMAIN_NAME and USER_NAME for the queue, and PASSWORD and POLICY_ID
	 * for the history update. The finally block removes the queue entry on every exit path.
	 */
	public static void resetPassword(Long adminId, Hashtable userDetails, String updateInAllDCs, Long loginId) throws Exception {
		try {
			DomainHandler.addToSSQueue((String)userDetails.get("DOMAIN_NAME"), (String)userDetails.get("USER_NAME"),resetPassword);
			ADHandler.setPassword(adminId, userDetails, updateInAllDCs);
				
			Boolean resetWitTempPwd = (Boolean) userDetails.get("RESET_WITH_TEMP_PWD");
			// The flag is cleared in the caller's map, but the local variable keeps the original
			// value, so the check below can still tell whether this was a temporary-password
			// reset.
			if(resetWitTempPwd != null && resetWitTempPwd)
				userDetails.put("RESET_WITH_TEMP_PWD", false);
				
			Properties p = UserUtil.getUserObjectDetails((String)userDetails.get("USER_NAME"), (String)userDetails.get("DOMAIN_NAME"), new String[] {"pwdLastSet"}, Boolean.valueOf(false), "samAccountName", true);
			Hashtable<String,String> pwdDetails = new Hashtable<String, String>();
			pwdDetails.put("PASSWORD_LAST_SET", p.getProperty("pwdLastSet"));
			UserUtil.setUserPersonal(loginId, pwdDetails);
			// History records only a permanent password: a reset with the flag true skips it,
			// while a null or false flag updates it.
			if(resetWitTempPwd == null || !resetWitTempPwd) {
				PPEHandler.updatePasswordHistory(loginId, (String)userDetails.get("PASSWORD"), (Long) userDetails.get("POLICY_ID"));
			}
		} catch(NativeException ne) {
			// Only NativeException is converted here; any other exception propagates unchanged
			// once the finally block has run.
			throw new ADSSPException(ne.getExceptionMsg());
		} finally {
			DomainHandler.removeFromSSQueue((String)userDetails.get("DOMAIN_NAME"), (String)userDetails.get("USER_NAME"),resetPassword);
		}
	}
	
	/**
	 * Passes 0 as pwdLastSet, which in Active Directory makes the user change the password at next
	 * logon.
	 */
	public static void changePwdAtNextLogon(String domainName, Long loginId,String logonName, String sid,String allDC) throws Exception {
		updateCPANLogon(domainName, loginId, logonName, sid, allDC,0);
	}
	
	public static void updateCPANLogon(String domainName, Long loginId,String logonName, String sid,String allDC,int pwdLastSetValue) throws Exception {
	    Boolean chCantCP = ADHandler.checkCantChangePassword(domainName, loginId, logonName);
	    Boolean chPwdNevExp = ADHandler.checkPasswordNeverExpires(domainName, loginId, sid);
	    // Nothing is written when the account cannot change its password or its password never
	    // expires, and the method returns silently in both cases.
	    if(chCantCP || chPwdNevExp){
	      return;
	    }
		ArrayList setAttributeList = new ArrayList();
		Properties p = new Properties();
		// Builds one attribute modification: pwdLastSet with a single value, the caller's number,
		// for example 0 when called from changePwdAtNextLogon.
		p.put("DATA_HANDLER_TYPE", new Long(10L));
		p.put("ATTRIB_VALUE_COUNT", new Long(1L));
		p.put("ATTRIB_LDAP_NAME", "pwdLastSet");
		p.put("ATTRIB_VALUE", new Long(pwdLastSetValue));
		setAttributeList.add(p);
		// Only the one-element set list carries data; the other lists are empty and the two
		// remaining arguments are null.
		ADHandler.modifyUser(domainName, loginId,sid,logonName,setAttributeList, new ArrayList(), null, new ArrayList(), null, allDC);
	}
	
	public static void changePassword(JSONObject requestObject) throws Exception {
		// If domainName or loginName is missing, getString throws before the try, so no queue
		// cleanup runs in that case.
		String domainName = requestObject.getString("domainName");
		String userName = requestObject.getString("loginName");
		try {
			String sid = UserUtil.getSID(domainName, userName);
			// A null SID ends the request before the queue entry is added, yet the generic catch
			// below still calls removeFromSSQueue.
			if( sid == null) {
				throw new ADSSPException("adssp.reset_unlock.accounts.rp_ua.error_incomplete_data");
			}
			DomainHandler.addToSSQueue(domainName, userName,changePassword);
			// The request object carries the HttpSession itself under SESSION, and the login ID
			// comes from its ADMP_SESSION_LOGIN_ID attribute.
			HttpSession session = (HttpSession)requestObject.get("SESSION");
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Hashtable userDetails = new Hashtable();
			userDetails.put("USER_NAME", userName);
			
			String userDN = (String)session.getAttribute("USER_DN");
			// The DN cached in the session is used first; the stored DN is looked up only when the
			// session has none.
			if(userDN == null) {
				userDN = UserUtil.getUserDNFrmDB(domainName, userName);
			}
			
			String oldPassword = requestObject.getString("oldPassword");
			String newPassword = requestObject.getString("newPassword");
			userDetails.put("USER_DN", userDN);
			userDetails.put("USER_SID", sid);
			userDetails.put("OLD_PASSWORD", oldPassword);
			userDetails.put("NEW_PASSWORD", newPassword);
			userDetails.put("DOMAIN_NAME", domainName);
			JSONArray colNames = new JSONArray();
			colNames.put("UPDATE_ALL_DC");
			JSONObject colValues = MFAUtil.getRequiredPCValues(requestObject.getLong("policyId"),colNames,"SSPPolicyGeneral");
			// getString throws when the policy lacks UPDATE_ALL_DC, whereas userMustChangePassword
			// uses optString and passes an empty string instead.
			String updateInAllDCs = colValues.getString("UPDATE_ALL_DC");
			ADHandler.changePassword(loginId,updateInAllDCs, userDetails);
			Properties p = UserUtil.getUserObjectDetails((String)userDetails.get("USER_NAME"), (String)userDetails.get("DOMAIN_NAME"), new String[] {"pwdLastSet"});
			Hashtable<String,String> pwdDetails = new Hashtable<String, String>();
			pwdDetails.put("PASSWORD_LAST_SET", p.getProperty("pwdLastSet"));
			// After a successful change, the stored TEMP_PWD value is replaced with a dash
			// alongside the new pwdLastSet.
			pwdDetails.put("TEMP_PWD", "-");
			UserUtil.setUserPersonal(loginId, pwdDetails);
			PPEHandler.updatePasswordHistory(loginId, (String)userDetails.get("NEW_PASSWORD"), requestObject.getLong("policyId"));
			DomainHandler.removeFromSSQueue(domainName, userName,changePassword);
		} catch (NativeException ne) {
			DomainHandler.removeFromSSQueue(domainName, userName,changePassword);
			throw new ADSSPException(ne.getExceptionMsg());
		} catch(Exception e) {
			DomainHandler.removeFromSSQueue(domainName, userName,changePassword);
			throw new Exception(e.getMessage()); 
		}
	}
	/**
	 * Follows the same steps as changePassword but calls ADHandler.userMustChangePassword and
	 * reads UPDATE_ALL_DC with optString.
	 */
	public static void userMustChangePassword(JSONObject requestObject) throws Exception {
		String domainName = requestObject.getString("domainName");
		String userName = requestObject.getString("loginName");
		try {
			String sid = UserUtil.getSID(domainName, userName);
			if( sid == null ) {
				throw new ADSSPException("adssp.reset_unlock.accounts.rp_ua.error_incomplete_data");
			}
			DomainHandler.addToSSQueue(domainName, userName,changePassword);
			HttpSession session = (HttpSession)requestObject.get("SESSION");
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Hashtable userDetails = new Hashtable();
			userDetails.put("USER_NAME", userName);
			
			String userDN = (String)session.getAttribute("USER_DN");
			if(userDN == null) {
				userDN =  UserUtil.getUserDNFrmDB(domainName, userName);
			}
			userDetails.put("USER_DN", userDN);
			userDetails.put("USER_SID", sid);
			String oldPassword = requestObject.getString("oldPassword");
			String newPassword = requestObject.getString("newPassword");
			userDetails.put("OLD_PASSWORD", oldPassword);
			userDetails.put("NEW_PASSWORD", newPassword);
			userDetails.put("DOMAIN_NAME", domainName);
			JSONArray colNames = new JSONArray();
			colNames.put("UPDATE_ALL_DC");
			JSONObject colValues = MFAUtil.getRequiredPCValues(requestObject.getLong("policyId"),colNames,"SSPPolicyGeneral");
			String updateInAllDCs = colValues.optString("UPDATE_ALL_DC");
			ADHandler.userMustChangePassword(loginId,updateInAllDCs, userDetails);
			// From here the login ID is looked up by user name and domain instead of taken from
			// the session. Stored details and history are updated only when that lookup finds one.
			loginId = ADSSPUserHandler.getLoginId(userName, domainName );
			if(loginId != null){
				Properties p = UserUtil.getUserObjectDetails((String)userDetails.get("USER_NAME"), (String)userDetails.get("DOMAIN_NAME"), new String[] {"pwdLastSet"});
				Hashtable<String,String> pwdDetails = new Hashtable<String, String>();
				pwdDetails.put("PASSWORD_LAST_SET", p.getProperty("pwdLastSet"));
				pwdDetails.put("TEMP_PWD", "-");
				UserUtil.setUserPersonal(loginId, pwdDetails);
				PPEHandler.updatePasswordHistory(loginId, (String)userDetails.get("NEW_PASSWORD"), requestObject.getLong("policyId"));
			}
			DomainHandler.removeFromSSQueue(domainName, userName,changePassword);
		} catch (NativeException ne) {
			DomainHandler.removeFromSSQueue(domainName, userName,changePassword);
			throw new ADSSPException(ne.getExceptionMsg());
		} catch(Exception e) {
			// As in changePassword, a non-native failure is rethrown as a plain Exception after
			// the queue entry is removed.
			DomainHandler.removeFromSSQueue(domainName, userName,changePassword);
			throw new Exception(e.getMessage()); 
		}
	}
	
	/**
	 * userDetails must hold DOMAIN_NAME, USER_NAME and USER_DN; loginId is passed to both the lock
	 * check and the unlock call.
	 */
	public static void unlockUser(Long loginId, String updateInAllDCs,Hashtable userDetails) throws Exception {
		try {
			DomainHandler.addToSSQueue((String)userDetails.get("DOMAIN_NAME"), (String)userDetails.get("USER_NAME"),unlockAccount);
			// An account that is not locked out is rejected. Its queue entry is removed here
			// because the ADSSPException thrown next is not a NativeException and so skips the
			// catch below.
			if(!UserUtil.isUserLockedOut((String)userDetails.get("DOMAIN_NAME"), loginId, (String)userDetails.get("USER_DN"))){
				DomainHandler.removeFromSSQueue((String)userDetails.get("DOMAIN_NAME"), (String)userDetails.get("USER_NAME"),unlockAccount);
				throw new ADSSPException("adssp.reset_unlock.accounts.unlock_acc.error_not_locked");
			}
			ADHandler.unlockUser(loginId, updateInAllDCs, userDetails);
			DomainHandler.removeFromSSQueue((String)userDetails.get("DOMAIN_NAME"), (String)userDetails.get("USER_NAME"),unlockAccount);
		} catch(NativeException ne) {
			// A native failure during the check or the unlock removes the queue entry before it is
			// rethrown as ADSSPException.
			DomainHandler.removeFromSSQueue((String)userDetails.get("DOMAIN_NAME"), (String)userDetails.get("USER_NAME"),unlockAccount);
			throw new ADSSPException(ne.getExceptionMsg());
		} 
	}
}
