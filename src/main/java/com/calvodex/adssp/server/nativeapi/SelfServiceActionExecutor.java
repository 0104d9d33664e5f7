/*
 * Carries out self-service account actions against the directory: resetting a password, changing
 * it, forcing a change at next logon and unlocking an account. Each queued action first registers
 * the user in a per-domain queue through DomainHandler, keyed by the action's name. It removes
 * that entry again on both the success and failure paths. Password operations then read the
 * account's pwdLastSet back from the directory, store it in the user's personal details and record
 * the new password in the history kept by PPEHandler. Native errors are turned into an
 * ADSSPException carrying the native message.
 */
package com.calvodex.adssp.server.nativeapi;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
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
	 * Action names used as the third key of queue entries; changePassword serves both the change
	 * and the must-change flows.
	 */
	private static String resetPassword = "ResetPassword";
	private static String changePassword = "ChangePassword";
	private static String unlockAccount = "UnlockAccount";

	/**
	 * userDetails must hold DOMAIN_NAME and USER_NAME, plus PASSWORD and POLICY_ID for the history
	 * step; the finally block removes the queue entry whether the reset succeeds or throws.
	 */
	public static void resetPassword(Long adminId,Hashtable userDetails, String updateInAllDCs, Long loginId) throws Exception {
		
		try {
			DomainHandler.addToSSQueue((String) userDetails.get("DOMAIN_NAME"), (String) userDetails.get("USER_NAME"), resetPassword);
			ADHandler.setPassword(adminId, userDetails, updateInAllDCs);

			// The flag is read into a local before the map is updated, so the later history check
			// still sees the caller's value: with true here the caller's table ends up holding
			// false, yet the history update is skipped.
			Boolean resetWitTempPwd = (Boolean) userDetails.get("RESET_WITH_TEMP_PWD");
			if (resetWitTempPwd != null && resetWitTempPwd) {
				userDetails.put("RESET_WITH_TEMP_PWD", false);
			}

			// pwdLastSet is read back after the change so the stored PASSWORD_LAST_SET reflects
			// the directory's new value.
			Properties p = UserUtil.getUserObjectDetails((String) userDetails.get("USER_NAME"), (String) userDetails.get("DOMAIN_NAME"), new String[] { "pwdLastSet" }, false, "samAccountName", true);
			Hashtable<String, String> pwdDetails = new Hashtable<>();
			pwdDetails.put("PASSWORD_LAST_SET", p.getProperty("pwdLastSet"));
			UserUtil.setUserPersonal(loginId, pwdDetails);

			if (resetWitTempPwd == null || !resetWitTempPwd) {
				PPEHandler.updatePasswordHistory(loginId, (String) userDetails.get("PASSWORD"), (Long) userDetails.get("POLICY_ID"));
			}
		} catch (NativeException ne) {
			// Only NativeException is converted; any other exception passes through unchanged once
			// the finally block has removed the queue entry.
			throw new ADSSPException(ne.getExceptionMsg());
		} finally{
			DomainHandler.removeFromSSQueue((String) userDetails.get("DOMAIN_NAME"), (String) userDetails.get("USER_NAME"), resetPassword);
		}
	}

	public static void changePwdAtNextLogon(String domainName, Long loginId, String logonName, String sid, String allDC) throws Exception {
		// Delegates with a pwdLastSet value of 0.
		updateCPANLogon(domainName, loginId, logonName, sid, allDC, 0);
	}

	/**
	 * The attribute is written only when the account may change its password and its password is
	 * not set to never expire; otherwise the call returns without a change. The single property
	 * set describes one value for pwdLastSet and is passed as the set list, with empty lists for
	 * the other modify operations.
	 */
	public static void updateCPANLogon(String domainName, Long loginId, String logonName, String sid, String allDC, int pwdLastSetValue) throws Exception {
		Boolean chCantCP = ADHandler.checkCantChangePassword(domainName, loginId, logonName);
		Boolean chPwdNevExp = ADHandler.checkPasswordNeverExpires(domainName, loginId, sid);
		if (!chCantCP && !chPwdNevExp) {
			ArrayList setAttributeList = new ArrayList();

			Properties p;

			p = new Properties();
			p.put("DATA_HANDLER_TYPE", new Long(10));
			p.put("ATTRIB_VALUE_COUNT", new Long(1));
			p.put("ATTRIB_LDAP_NAME", "pwdLastSet");
			p.put("ATTRIB_VALUE", new Long(pwdLastSetValue));
			setAttributeList.add(p);
			ADHandler.modifyUser(domainName, loginId, sid, logonName, setAttributeList, new ArrayList(), null, new ArrayList(), null, allDC);
		}
	}

	/**
	 * requestObject must carry domainName, loginName, oldPassword, newPassword, policyId and the
	 * HttpSession under SESSION; a missing SID stops the call before the queue entry is added.
	 */
	public static void changePassword(JSONObject requestObject) throws Exception {
		String domainName = requestObject.getString("domainName");
		String userName = requestObject.getString("loginName");
		try {
			String sid = UserUtil.getSID(domainName, userName);
			if (sid == null) {
				throw new ADSSPException("adssp.reset_unlock.accounts.rp_ua.error_incomplete_data");
			}
			DomainHandler.addToSSQueue(domainName, userName, changePassword);

			HttpSession session = (HttpSession) requestObject.get("SESSION");
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Hashtable userDetails = new Hashtable();
			userDetails.put("USER_NAME", userName);

			// The DN cached in the session is preferred; the stored DN is looked up only when the
			// session has none.
			String userDN = ((String) session.getAttribute("USER_DN"));
			if (userDN == null) {
				userDN = UserUtil.getUserDNFrmDB(domainName, userName);
			}
			String oldPassword=requestObject.getString("oldPassword");
			String newPassword=requestObject.getString("newPassword");
			userDetails.put("USER_DN", userDN);
			userDetails.put("USER_SID", sid);
			userDetails.put("OLD_PASSWORD", oldPassword);
			userDetails.put("NEW_PASSWORD", newPassword);
			userDetails.put("DOMAIN_NAME", domainName);
			JSONArray colNames = new JSONArray();
			colNames.put("UPDATE_ALL_DC");

			// Whether to update all domain controllers comes from the policy's SSPPolicyGeneral
			// settings; getString throws when UPDATE_ALL_DC is absent.
			JSONObject colValues = MFAUtil.getRequiredPCValues(requestObject.getLong("policyId"),colNames,"SSPPolicyGeneral");
			String updateInAllDCs=colValues.getString("UPDATE_ALL_DC");
			ADHandler.changePassword(loginId, updateInAllDCs, userDetails);

			Properties p = UserUtil.getUserObjectDetails((String) userDetails.get("USER_NAME"), (String) userDetails.get("DOMAIN_NAME"), new String[] { "pwdLastSet" });
			Hashtable<String, String> pwdDetails = new Hashtable<String, String>();
			pwdDetails.put("PASSWORD_LAST_SET", p.getProperty("pwdLastSet"));
			pwdDetails.put("TEMP_PWD", "-");
			UserUtil.setUserPersonal(loginId, pwdDetails);

			PPEHandler.updatePasswordHistory(loginId, (String) userDetails.get("NEW_PASSWORD"), requestObject.getLong("policyId"));
			// With no finally block, the queue entry is removed here on success and again in each
			// catch block.
			DomainHandler.removeFromSSQueue(domainName, userName, changePassword);
		} catch (NativeException ne) {
			DomainHandler.removeFromSSQueue(domainName, userName, changePassword);
			throw new ADSSPException(ne.getExceptionMsg());
		} catch (Exception e) {
			DomainHandler.removeFromSSQueue(domainName, userName, changePassword);
			// Any other failure is rethrown as a plain Exception carrying only the original
			// message, so callers no longer see its type.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Follows the changePassword flow but calls ADHandler.userMustChangePassword, and reads
	 * UPDATE_ALL_DC with optString, which yields an empty string instead of throwing when the
	 * column is absent.
	 */
	public static void userMustChangePassword(JSONObject requestObject) throws Exception {
		String domainName = requestObject.getString("domainName");
		String userName = requestObject.getString("loginName");
		try {
			String sid = UserUtil.getSID(domainName, userName);
			if (sid == null) {
				throw new ADSSPException("adssp.reset_unlock.accounts.rp_ua.error_incomplete_data");
			}
			DomainHandler.addToSSQueue(domainName, userName, changePassword);

			HttpSession session = (HttpSession) requestObject.get("SESSION");
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Hashtable userDetails = new Hashtable();
			userDetails.put("USER_NAME", userName);
			String userDN = ((String) session.getAttribute("USER_DN"));
			if (userDN == null) {
				userDN = UserUtil.getUserDNFrmDB(domainName, userName);
			}
			userDetails.put("USER_DN", userDN);
			userDetails.put("USER_SID", sid);
			String oldPassword=requestObject.getString("oldPassword");
			String newPassword=requestObject.getString("newPassword");
			userDetails.put("OLD_PASSWORD", oldPassword);
			userDetails.put("NEW_PASSWORD", newPassword);
			userDetails.put("DOMAIN_NAME", domainName);
			JSONArray colNames = new JSONArray();
			colNames.put("UPDATE_ALL_DC");
			JSONObject colValues = MFAUtil.getRequiredPCValues(requestObject.getLong("policyId"),colNames,"SSPPolicyGeneral");
			String updateInAllDCs=colValues.optString("UPDATE_ALL_DC");
			ADHandler.userMustChangePassword(loginId, updateInAllDCs, userDetails);

			// The login id is looked up again by user name and domain, replacing the one from the
			// session. Personal details and password history are written only when this lookup
			// finds a login record.
			loginId = ADSSPUserHandler.getLoginId(userName, domainName);
			if (loginId != null) {
				Properties p = UserUtil.getUserObjectDetails((String) userDetails.get("USER_NAME"), (String) userDetails.get("DOMAIN_NAME"), new String[] { "pwdLastSet" });
				Hashtable<String, String> pwdDetails = new Hashtable<String, String>();
				pwdDetails.put("PASSWORD_LAST_SET", p.getProperty("pwdLastSet"));
				pwdDetails.put("TEMP_PWD", "-");
				UserUtil.setUserPersonal(loginId, pwdDetails);
				PPEHandler.updatePasswordHistory(loginId, (String) userDetails.get("NEW_PASSWORD"), requestObject.getLong("policyId"));
			}
			DomainHandler.removeFromSSQueue(domainName, userName, changePassword);

		} catch (NativeException ne) {
			DomainHandler.removeFromSSQueue(domainName, userName, changePassword);
			throw new ADSSPException(ne.getExceptionMsg());
		} catch (Exception e) {
			DomainHandler.removeFromSSQueue(domainName, userName, changePassword);
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Throws an ADSSPException when the account is not locked out; the queue entry is removed
	 * before that throw and again by the catch block.
	 */
	public static void unlockUser(Long loginId, String updateInAllDCs, Hashtable userDetails) throws Exception {
		try {
			DomainHandler.addToSSQueue((String) userDetails.get("DOMAIN_NAME"), (String) userDetails.get("USER_NAME"), unlockAccount);
			if (!UserUtil.isUserLockedOut((String) userDetails.get("DOMAIN_NAME"), loginId, (String) userDetails.get("USER_DN"))) {
				DomainHandler.removeFromSSQueue((String) userDetails.get("DOMAIN_NAME"), (String) userDetails.get("USER_NAME"), unlockAccount);
				throw new ADSSPException("adssp.reset_unlock.accounts.unlock_acc.error_not_locked");
			}
			ADHandler.unlockUser(loginId, updateInAllDCs, userDetails);
			DomainHandler.removeFromSSQueue((String) userDetails.get("DOMAIN_NAME"), (String) userDetails.get("USER_NAME"), unlockAccount);
		} catch (NativeException ne) {
			DomainHandler.removeFromSSQueue((String)userDetails.get("DOMAIN_NAME"), (String)userDetails.get("USER_NAME"), unlockAccount);
			throw new ADSSPException(ne.getExceptionMsg());
		} catch (Exception e) {
			DomainHandler.removeFromSSQueue((String)userDetails.get("DOMAIN_NAME"), (String)userDetails.get("USER_NAME"), unlockAccount);
			// Unlike the password flows, the original exception is rethrown as is.
			throw e;
		}
	}

}
