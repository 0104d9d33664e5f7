/*
 * Static helpers for the self-service flows: checking a session captcha, writing audit entries,
 * working out the client access mode, building password-rule properties, resetting and sending a
 * generated password, and turning error handler output or native error keys into display results.
 * Most methods take a request JSONObject that carries the HttpSession under "SESSION" plus request
 * fields, and many write their results into a response JSONObject. getPasswordProperties builds
 * the base property map first and then hands it to the three private setters. Many methods catch
 * and print exceptions and then return a default such as false, "" or "error".
 */
package com.calvodex.adssp.server.selfservice;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthConstants;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.configuration.util.CustomPolicyUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceConstants;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResult;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.HtmlUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfServiceUtil implements AuthConstants, PasswordSelfServiceConstants {

	/**
	 * Default bundle, loaded once when the class initialises; addAudit uses it to translate
	 * attribute display names, while sendAutoGenPwd and addPwdSyncAudit hide it behind local
	 * bundles.
	 */
	public static ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	/**
	 * Method to validate captcha text
	 * 
	 * @param requestObject   should have captcha hash
	 * @param responseObject receives the error status if the captcha is invalid
	 * @return boolean  true if valid otherwise false.
	 */
	public static boolean validateCaptcha(JSONObject requestObject, JSONObject responseObject) {
		// Starts false, so any exception, such as a missing session, returns false without setting
		// eSTATUS.
		boolean isValid = false;
		try {
			HttpSession session = (HttpSession) requestObject.opt("SESSION");
			String hipId = requestObject.optString("DIGEST");
			String hip = (String) session.getAttribute("SIMPLE_CAPCHA_SESSION_KEY");
			// The expected text is removed before the comparison, so each captcha answer can be
			// checked only once and a retry with the same text fails; the match ignores case.
			session.removeAttribute("SIMPLE_CAPCHA_SESSION_KEY");
			if (hip != null && hip.equalsIgnoreCase(hipId)) {
				isValid = true;
			} else {
				responseObject.put("eSTATUS", "adssp.reset_unlock.accounts.captcha.enter_img_text");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isValid;
	}

	public static void addAudit(JSONObject requestObject, Long loginId, String action, Integer status, String errorMSG) {
		try {
			// The user id is resolved in order: the given loginId, then the session login id, then
			// the user and domain names from PSS_PROPS, and finally the names sent in the request.
			Long userId = loginId;
			String userName = null;
			String domainName = null;
			HttpSession session = (HttpSession) requestObject.opt("SESSION");
			if (userId == null) {
				if (session.getAttribute("ADMP_SESSION_LOGIN_ID") != null) {
					// Reassigning the parameter makes the audit row record the session's login id
					// rather than null.
					loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
					userId = UserUtil.getUserId(loginId);
				} else {
					JSONObject pssProps = (JSONObject) session.getAttribute("PSS_PROPS");
					if (pssProps != null) {
						userName = pssProps.optString("DOMAIN_USER_NAME");
						domainName = pssProps.optString("DOMAIN_NAME");
					} else {
						userName = requestObject.optString("LOGIN_NAME");
						domainName = requestObject.optString("DOMAIN_NAME");
					}
					if (userName != null && domainName != null) {
						userId = UserUtil.getUserId(userName, domainName);
					}
				}
			}
			String accessMode = getSSPAccessMode(requestObject);
			String ipAddress = requestObject.optString("IP_ADDRESS");
			String host = requestObject.optString("HOST");
			// Keyed by Integer index in array order; for example, two updated attributes give keys
			// 0 and 1, each holding the translated display name, the LDAP name and the value.
			Hashtable tempArray = new Hashtable();
			if (requestObject.opt("UPDATED_ATTRIBUTES") != null) {
				JSONArray updatedAttr = requestObject.optJSONArray("UPDATED_ATTRIBUTES");
				for (int i = 0; i < updatedAttr.length(); i++) {
					JSONObject tempObj = new JSONObject();
					JSONObject jsonObj = updatedAttr.getJSONObject(i);
					// DISP_NAME is treated as a resource key and translated with the default
					// bundle, not the request locale.
					tempObj.put("DISP_NAME", rb.getString(jsonObj.getString("DISP_NAME")));
					tempObj.put("LDAP_NAME", jsonObj.getString("LDAP_NAME"));
					tempObj.put("VALUE", jsonObj.getString("VALUE"));
					tempArray.put(i, tempObj);
				}
			}
			AuditAPI.getInstance().addAuditLog(loginId, userId, action, System.currentTimeMillis(), host, ipAddress, tempArray, status, errorMSG, accessMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *Method to check the SSP access is through, GINA, web-page or Mobile application
	 * 
	 * @param requestObject
	 * @return accessMode String
	 */
	public static String getSSPAccessMode(JSONObject requestObject) throws Exception {
		// Uses get rather than opt, so a request without SESSION throws to the caller; checks run
		// in order: native app gives the provider string, then IS_MOBILE gives "MApp", then the
		// PSS_PROPS GINA flag, else "WebPage".
		HttpSession session = (HttpSession) requestObject.get("SESSION");
		JSONObject pssProps = (JSONObject) session.getAttribute("PSS_PROPS");

		if(requestObject.optBoolean("IS_NATIVE_APP", false)) {
			return requestObject.optString("MOBILE_PROVIDER");
		}
		if (requestObject.optBoolean("IS_MOBILE", false)) {
			return "MApp";
		}else if (pssProps != null) {
			// get throws when IS_GINA is missing from PSS_PROPS, and the exception goes to
			// the caller.
			String isGina = String.valueOf(pssProps.get("IS_GINA"));
			String userAgent = requestObject.optString("USER_AGENT", "");
			// Both tests use the lowercased agent; Mac is checked first, so an agent naming both
			// platforms gives "MAC". Example: IS_GINA "true" with agent "X11; Linux x86_64"
			// returns "Linux".
			Boolean isMac = userAgent.toLowerCase().contains("macintosh");
			Boolean isLinux = userAgent.toLowerCase().contains("linux");
			// String.valueOf lets a Boolean true and a string such as "YES" or "true" both count
			// as set.
			if(isGina != null && ( isGina.equalsIgnoreCase("yes") || isGina.equalsIgnoreCase("true"))) {
				if(isMac) {
					return "MAC";
				}

				if(isLinux) {
					return "Linux";
				}

				return "GINA";
			}
			return "WebPage";
		}
		return "WebPage";
	}

	/**
	 * Method to remove sensitive values from the response.
	 *  
	 * @param responseObj
	 */
	public static void removeSecureValues(JSONObject responseObj) {
		// JSONObject.remove ignores absent keys, so a response without some of these fields is
		// left as it is.
		String[] secureParams = { "OBJECT_GUID", "USER_DN", "OBJECT_SID", "VERIFICATION_CODE" };
		for (int index=0; index < secureParams.length;  index++) {
			responseObj.remove(secureParams[index]);
		}
	}

	/**
	 * Method to get the Password Properties
	 * 
	 * @param loginName            login name
	 * @param domainName          domain name
	 * @param policyId                policyID applied for specific domain/user group
	 * @param requestObject     request JSONObject entity
	 * @return  PasswordProperties.
	 * @throws Exception
	 */
	public static JSONObject getPasswordProperties(String loginName, String domainName, long policyId, JSONObject requestObject) throws Exception {
		// Joins policy-configuration values, password-policy fields and PSO or domain policy
		// values into one map; if reading the domain values fails, minPwdAge stays 0, complexity
		// stays null and DOMAIN_MIN_PWD_LENGTH is left out, but the rest is still built.
		JSONObject PwdProperties = new JSONObject();

		//PC Based Values
		JSONArray colNames = new JSONArray();
		colNames.put("PASSWORD_STRENGTH");
		colNames.put("ENFORCE_PWD_HIS");
		colNames.put("ONLY_PWD_EXPIRED");
		colNames.put("HIDE_OLD_PWD");
		colNames.put("PREVENT_COPY_PASTE");
		JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
		// getString throws if the policy configuration lacks PASSWORD_STRENGTH, which aborts the
		// whole method.
		String pwdStrCh = colValues.getString("PASSWORD_STRENGTH");
		// Only the string "1" enables the setting; any other value gives false.
		Boolean preventCopyPaste = colValues.getString("PREVENT_COPY_PASTE").equals("1");

		//from Password Policy
		JSONObject fields = new JSONObject();
		// fields is filled in by this call and later serves as PASSWORD_STRENGTHENER and as input
		// to setDictWord and setPwdStrengthener.
		String forcedLevel = PPEHandler.getPasswordPolicy(policyId, fields);
		Long minPwdAge = 0L;
		String complexity = null;

		try {
			//Get respective DomainPolicy
			String pso = (String) UserUtil.getReqUserAttribute(loginName, domainName, "PSO_RESULTANT");
			// A PSO counts as present unless the attribute is null, empty or "-".
			boolean hasPSO = (pso == null || pso.equals("") || pso.equals("-")) ? false : true;
			Hashtable psoProp = DomainHandler.getPSOProp(domainName, pso, new String[] { "MIN_PWD_AGE", "PWD_COMPLEXITY", "MIN_PWD_LENGTH" });

			if (hasPSO && psoProp.containsKey("MIN_PWD_AGE")) {
				minPwdAge = (Long)psoProp.get("MIN_PWD_AGE");
				// negative 100-nanosecond intervals to days
				minPwdAge = minPwdAge != -1 ? (minPwdAge / -864000000000L) : 0L;
				complexity = String.valueOf(psoProp.get("PWD_COMPLEXITY"));				
				PwdProperties.put("DOMAIN_MIN_PWD_LENGTH", psoProp.get("MIN_PWD_LENGTH"));


			} else {
				// The domain fallback uses minPwdAge exactly as stored in the policy properties,
				// with no unit conversion here; an empty policy gives 0.
				Properties resetPolicy = ADHandler.getPasswordPolicy(domainName, 1L);
				minPwdAge = !resetPolicy.isEmpty() ? Long.parseLong((String)resetPolicy.get("minPwdAge")) : 0L;
				complexity = (String)resetPolicy.get("pwdProperties");
				PwdProperties.put("DOMAIN_MIN_PWD_LENGTH", Integer.parseInt(resetPolicy.getProperty("minPwdlength")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//Other values
		String enPwdHis = (String)colValues.get("ENFORCE_PWD_HIS");
		String onlyPwdExp = (String)colValues.get("ONLY_PWD_EXPIRED");
		String hideOldPwd = (String)colValues.get("HIDE_OLD_PWD");
		// The user's expiry is looked up only when ONLY_PWD_EXPIRED is "1"; otherwise it is
		// reported as false.
		Boolean isUserPwdExp = onlyPwdExp.equals("1") ? (UserUtil.isUserPasswordExpired(loginName, domainName)).booleanValue() : false;
		Boolean isUserCantCP = ADHandler.checkCantChangePassword(domainName, 1L, loginName);
		Boolean isPwdNevExp = ADHandler.checkPasswordNeverExpires(domainName, 1L, UserUtil.getSID(domainName, loginName));

		PwdProperties.put("ENFORCE_PWD_HIS", enPwdHis);
		PwdProperties.put("ONLY_PWD_EXPIRED", onlyPwdExp);
		PwdProperties.put("HIDE_OLD_PWD", hideOldPwd);
		PwdProperties.put("USER_PWD_EXPIRED", isUserPwdExp);
		PwdProperties.put("USER_CANT_CP", isUserCantCP);
		PwdProperties.put("PWD_NEVER_EXPIRED", isPwdNevExp);
		PwdProperties.put("MIN_PWD_AGE", minPwdAge);
		PwdProperties.put("PWD_COMPLEXITY", complexity);
		PwdProperties.put("PASSWORD_STRENGTH", pwdStrCh);
		PwdProperties.put("FORCED_LEVEL", forcedLevel);
		PwdProperties.put("PREVENT_COPY_PASTE", preventCopyPaste);

		/*
		 * Construct Password Strengthen JSONObject
		 */
		PwdProperties.put("PASSWORD_STRENGTHENER", fields);

		//set dict words, custom text and strengthener level 
		setDictWord(PwdProperties, fields, requestObject);
		setCustomText(PwdProperties, policyId, requestObject);
		setPwdStrengthener(PwdProperties, fields, requestObject);
		return PwdProperties;
	}
	
	private static void setDictWord(JSONObject pwdProp, JSONObject pwdPolicy, JSONObject requestObject) throws Exception {
		String appVersion = requestObject.optString("APP_VERSION", null);
		// DICT_WORDS is added only for native app requests that send APP_VERSION and whose
		// converted version is at least 121; every other request gets no such key.
		if(requestObject.optBoolean("IS_NATIVE_APP", false) && appVersion != null) {
			Long version = MobileUtil.convertVersionToLong(appVersion);
			if(version >= 121) {
				pwdProp.put("DICT_WORDS", PPEHandler.getDictWords(pwdPolicy, false));
			}
		}
	}
	
	private static void setCustomText(JSONObject pwdProp, long policyId, JSONObject requestObject) throws Exception {
		// MOB is chosen when either mobile flag is set or the URI contains one of the four mobile
		// paths, for example "/m/"; every other request gets WEB text.
		String clientAgent = "WEB";
		String uri = requestObject.optString("REQUEST_URI");
		if(requestObject.optBoolean("IS_MOBILE") || requestObject.optBoolean("IS_NATIVE_APP") || 
				uri.contains("/m/") || uri.contains("/mAuthorization") || uri.contains("/mSelfChangePassword") || uri.contains("/mPasswordSelfService")) {
			clientAgent = "MOB";
		}
		JSONObject custom_text = new JSONObject();
		PPEHandler.getCustomMsgText(policyId, clientAgent, custom_text, ResourceBundleMgr.getInstance().getBundle(requestObject));
		if(custom_text.length() != 0) {
			try {
				Iterator keys = custom_text.keys();
				while(keys.hasNext()) {
					String key = (String) keys.next();
					// Example: "At least %count% digits" becomes "At least {0} digits"; the
					// pattern has no regex metacharacters, so replaceAll matches it literally.
					custom_text.put(key, custom_text.optString(key).replaceAll("%count%", "{0}"));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			// CUSTOM_TEXT is set only when the policy returned at least one message.
			pwdProp.put("CUSTOM_TEXT", custom_text);
		}
	}
	
	private static void setPwdStrengthener(JSONObject pwdProp, JSONObject pwdPolicy, JSONObject requestObject) throws Exception {
		final int CUSTOM_LEVEL_BIT = 1;
		// getString throws for every client if FORCE_LEVEL_Custom is missing, and Integer.valueOf
		// throws if it is not numeric.
		String force = pwdPolicy.getString("FORCE_LEVEL_Custom");
		if(requestObject.optBoolean("IS_NATIVE_APP", false)) {
			int enabledForceLevelBit = Integer.valueOf(force); 
		    // Native apps keep only the lowest bit: "3" becomes "1" and "2" becomes "0"; this
		    // changes the shared fields object in place.
		    pwdPolicy.put("FORCE_LEVEL_Custom", String.valueOf(enabledForceLevelBit & CUSTOM_LEVEL_BIT));
		}
		pwdProp.put("PASSWORD_STRENGTHENER", pwdPolicy);
	}

	public static String getPwdPolicy(JSONObject requestObject, String loginName, String domainName) {
		try {
			HttpSession session = (HttpSession) requestObject.get("SESSION");
			String basePath = session.getServletContext().getRealPath("/");
			// Example: a domain table name X gives basePath + "html" + separator +
			// "X_PasswordPolicy.html".
			String fileName = DomainUtil.getDomainTableName(domainName) + "_PasswordPolicy.html";
			String filePath = basePath + "html" + File.separator + fileName;
			String psoString = FileUtil.getFileContent(filePath, "");

			// parseBoolean gives false for a missing or non-"true" parameter, so in that case a
			// user with a PSO gets the CustomPolicyUtil text in place of the file.
			boolean editPwdPolicy = Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("editPwdPolicy"));
			String pso = (String) UserUtil.getReqUserAttribute(loginName, domainName, "PSO_RESULTANT");

			if (editPwdPolicy == false && pso != null && (!pso.equals("") && !pso.equals("-"))) {
				psoString = CustomPolicyUtil.getPwdPolicy(domainName, pso);
			}
			// Placeholders are resolved with the bundle for the request's locale; any failure
			// along the way returns "".
			return HtmlUtil.replaceResourceBundle(psoString, ResourceBundleMgr.getInstance().getBundle(requestObject));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 *Method to send auto generated password
	 * 
	 * @param requestObject JSONObject containing request details are added in this object
	 * @param pssProps JSONObject  containing domainName and userName are added in it.
	 * @param responseObject JSONObject
	 * @return status String
	 */
	public static String sendAutoGenPwd(JSONObject requestObject, JSONObject pssProps, JSONObject responseObject) {
		// This local bundle follows the request locale and hides the class-level default bundle
		// within this method.
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		String userName = null;
		Long policyId = null;
		String domainName = null;
		// Starts as "error" and becomes "success" only after a channel reports success and the
		// response status is not error.
		String status = "error";
		try {
			userName = pssProps.getString("DOMAIN_USER_NAME");
			policyId = pssProps.getLong("POLICY_ID");
			domainName = pssProps.getString("DOMAIN_NAME");

			ArrayList attrList = new ArrayList();
			// if mail or mobile is not specified, get from SecondaryAttributesHandler
			boolean isMailAvail = false;
			boolean isSMSAvail = false;
			boolean isPNAvail = false;

			JSONObject json = new JSONObject();

			json = PolicyNotifications.getNotificationDetails(policyId, PolicyNotifications.RESET_PASSWORD_MAIL, "ENABLED");
			// Each ENABLED value is cast to Long and counts as on only when it equals 1L.
			Long isMailEnabled = (Long) json.get("ENABLED");

			json = PolicyNotifications.getNotificationDetails(policyId, PolicyNotifications.RESET_PASSWORD_SMS, "ENABLED");
			Long isSMSEnabled = (Long) json.get("ENABLED");

			json = PolicyNotifications.getNotificationDetails(policyId, PolicyNotifications.RESET_PASSWORD_PUSH, "ENABLED");
			Long isPNEnabled = (Long) json.get("ENABLED");

			Properties mailMobProp = SecondaryAttributesHandler.getNotificationAttributes(userName, domainName, (String) null);
			// Mail counts as available only when its notification is enabled and the user has at
			// least one mail id in the secondary attributes.
			if (isMailEnabled.equals(1L)) {
				ArrayList otherMail = (ArrayList) mailMobProp.get("MAIL_IDS");
				if ((otherMail != null) && (otherMail.size() > 0)) {
					isMailAvail = true;
				}
			}

			if (isSMSEnabled.equals(1L)) {
				ArrayList otherMobile = (ArrayList) mailMobProp.get("MOBILE_NUMBERS");
				if ((otherMobile != null) && (otherMobile.size() > 0)) {
					isSMSAvail = true;
				}
			}

			// Push counts as available as soon as it is enabled, without checking any user
			// attribute.
			if (isPNEnabled.equals(1L)) {
				isPNAvail = true;
			}

			if (attrList.size() != 0) {
				Properties p = UserUtil.getObjValList(userName, DomainHandler.getConfiguredValues(domainName, new Long(1L)), attrList);
				if (p.get("mail") != null) {
					isMailAvail = true;
				}
				if ((p.get("mobile") != null) || (p.get("otherMobile") != null)) {
					isSMSAvail = true;
				}
			}

			// Without any available channel and without a SEND_VIA entry, no password is generated
			// and "error" is returned.
			if (isPNAvail || isMailAvail || isSMSAvail || (pssProps.has("SEND_VIA") && pssProps.get("SEND_VIA") != null)) {
				String password = PasswordGenerator.generatePassword(policyId, userName, domainName);
				requestObject.put("AD", "enable");

				JSONObject statusMsg = PasswordSelfServiceResult.resetPassword(pssProps, requestObject, responseObject, password);
				String sendVia = pssProps.optString("SEND_VIA");
				// A non-empty SEND_VIA selects the chosen-address message; otherwise the
				// default-address message is used.
				String msg = !sendVia.isEmpty() ? "adssp.reset_unlock.accounts.reset_result.reset_pwd_send_to_choosen_address" : "adssp.reset_unlock.accounts.reset_result.reset_pwd_send_to_default_address";
				JSONArray msgArray = (JSONArray) statusMsg.get("STATUS");
				JSONObject sMsg = msgArray.getJSONObject(0);
				// The entry is looked up by the translated label text, so it is found only if the
				// result was stored under the same text in the request locale.
				JSONObject adMsg = sMsg.getJSONObject(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
				JSONObject notifyStatus = statusMsg.getJSONObject("notifyStatus");
				if (adMsg.has("sSTATUS")) {
					adMsg.put("DISPLAY_MESSAGE", msg);
					responseObject.put("DISPLAY_MESSAGE", msg);
				}

				sMsg.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
				msgArray.put(0, sMsg);
				statusMsg.put("STATUS", msgArray);
				responseObject.put("STATUS", statusMsg);
				// A channel with no entry in notifyStatus is treated as "error".
				String mailStatus = (notifyStatus.has("MAIL")) ? (String) notifyStatus.get("MAIL") : "error";
				String SMSStatus = (notifyStatus.has("SMS")) ? (String) notifyStatus.get("SMS") : "error";
				String pushStatus = (notifyStatus.has("PushNotification")) ? (String) notifyStatus.get("PushNotification") : "error";

				// Example: a mail status of the mail-sent key with no SMS or push entry still
				// gives "success".
				if (mailStatus.equalsIgnoreCase("adssp.common.text.mail_sent_success") || SMSStatus.equalsIgnoreCase("adssp.common.text.smssent") || pushStatus.equalsIgnoreCase("success")) {
					status = "success";
				}

				// getString throws if the response has no status key, and the catch then returns
				// whatever status was set just above.
				if (responseObject.getString("status").equalsIgnoreCase("error")) {
					status = "error";
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return status;
	}

	public static JSONArray getMatchedAccountsList(JSONArray hostList, ADSSPResourceBundle rb) {
		// A null or empty host list gives an empty array, and an exception mid-loop returns the
		// entries built so far.
		JSONArray accountsList = new JSONArray();
		try {
			if (hostList != null && hostList.length() > 0) {
				for (int i = 0; i < hostList.length(); i++) {
					JSONObject hostDetails = hostList.getJSONObject(i);
					JSONObject clientObject = new JSONObject();
					JSONObject hostDisplayDetails = new JSONObject();
					hostDisplayDetails.put("USERNAME", hostDetails.optString("USERNAME"));
					hostDisplayDetails.put("APPLICATION_NAME", hostDetails.optString("APPLICATION_NAME"));
					hostDisplayDetails.put("PROVIDER_NAME", rb.getString(hostDetails.optString("PROVIDER_NAME")));
					clientObject.put("CLIENT_VALUE", hostDisplayDetails);
					// get throws if APP_CONFIG_ID is missing, which ends the loop at that entry.
					clientObject.put("SERVER_VALUE", hostDetails.get("APP_CONFIG_ID"));
					accountsList.put(clientObject);
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
		return accountsList;
	}

	public static boolean checkAuthorization(Long[] ids, long[] id)
	{
		// Returns true when any value in id is -1 or equals any element of ids. Example: ids {5,7}
		// with id {3,7} gives true; because -1 is tested inside the inner loop, an empty ids array
		// gives false even for id {-1}.
		boolean condition = false;
		for(int i=0;i<id.length;i++)
		{
			for(int j=0;j<ids.length;j++)
			{
				if(id[i]==-1 || ids[j].longValue()==id[i]) {
					return true;
				}
			}
		}
		return condition;
	}

	public static boolean checkAuthorization(Long[] ids, long id) {
		return checkAuthorization(ids, new long[]{id});
	}

	public static boolean getModifyStatus(boolean checkStatus, Long[] ids, long id, String type)
	{

		// Returns true only when checkStatus is set and the id fails checkAuthorization.
		if(checkStatus && (!checkAuthorization(ids, id)) ) {
			return true;
		}

		return false;
	}

	public static Properties getSingleUserErrorMessage(String domainName, String userName, String samAccountName, String containerName, NativeError errHdlr, String statusMessage) {
		Properties statusProps = new Properties();
		ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();

		ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
		String errorSeverity = null;

		if (!errHdlr.getErrorMessage(domainName).isEmpty()) {
			errorList = (ArrayList<Hashtable>) errHdlr.getErrorList(domainName);
			errorSeverity = errHdlr.getSeverityLevel(domainName);

			if (errorSeverity != null) {
				// CREATION_STATUS stays unset when the handler reports no severity.
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
			}
			statusProps.put("CREATION_MESSAGE", errorList);
			statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			return statusProps;
		}

		if (!errHdlr.getErrorMessage(containerName).isEmpty()) {
			errorList = (ArrayList<Hashtable>) errHdlr.getErrorList(containerName);
			errorSeverity = errHdlr.getSeverityLevel(containerName);

			if (errorSeverity != null) {
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
			}
			statusProps.put("CREATION_MESSAGE", errorList);
			statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			return statusProps;
		}

		if (!errHdlr.getErrorMessage(userName).isEmpty()) {
			errorList = (ArrayList<Hashtable>) errHdlr.getErrorList(userName);
			errorSeverity = errHdlr.getSeverityLevel(userName);

			// User errors return at once only when SEVERE; lesser ones are collected as warnings.
			if ((errorSeverity != null) && (errorSeverity.equals("SEVERE"))) {
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
				statusProps.put("CREATION_MESSAGE", errorList);
				statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				return statusProps;
			}

			if (!errorList.isEmpty()) {
				for (Hashtable hashtable : errorList) {
					messageList.add(hashtable);
				}
			}
		}
		// samAccountName is checked only when it differs from userName (case-sensitive), so the
		// same list is not gathered twice.
		if ((!userName.equals(samAccountName)) && (!errHdlr.getErrorMessage(samAccountName).isEmpty())) {
			errorList = (ArrayList<Hashtable>) errHdlr.getErrorList(samAccountName);
			errorSeverity = errHdlr.getSeverityLevel(samAccountName);

			if ((errorSeverity != null) && (errorSeverity.equals("SEVERE"))) {
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
				statusProps.put("CREATION_MESSAGE", errorList);
				statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				return statusProps;
			}

			if (!errorList.isEmpty()) {
				for (Hashtable hashtable : errorList) {
					messageList.add(hashtable);
				}
			}
		}
		// Collected non-severe messages give a WARNING result with the alert image.
		if (messageList.size() > 0) {
			statusProps.setProperty("CREATION_STATUS", "WARNING");
			statusProps.setProperty("STATUS_MESSAGE", statusMessage);
			statusProps.put("CREATION_MESSAGE", messageList);
			statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
			return statusProps;
		}

		// With no errors at all, SUCCESS is returned with no image and no CREATION_MESSAGE.
		statusProps.setProperty("CREATION_STATUS", "SUCCESS");
		statusProps.setProperty("STATUS_MESSAGE", statusMessage);
		statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
		return statusProps;
	}

	public static String getCustomizedError(String statusMessage) {
		String errorMessage = null;
		// Matching is on the lowercased text, so "ADSSP.ERROR.NATIVE.RESET.PASSWORD_POLICY" maps
		// to the reset policy key; unmatched input is returned unchanged in its original case, and
		// null input throws.
		switch (statusMessage.toLowerCase()) {
		case "adssp.error.native.useradmin.set_attribute":
			errorMessage = "adssp.error.native.self_update.constraint_violation";
			break;
		case "adssp.error.native.no_reset_priviledge":
		case "adssp.error.native.domain_settgs_credential_incorrect":
			errorMessage = "adssp.custom.error.text.reset_pwd_failed";
			break;
		case "adssp.error.native.reset.password_policy":
			errorMessage = "adssp.custom.error.text.reset_password_policy";
			break;
		case "adssp.error.native.minimum_password_age_set":
			errorMessage = "adssp.custom.error.text.reset_min_pwd_age_set";
			break;
		case "adssp.error.native.nosuch_object_on_the_server":
			errorMessage = "adssp.custom.error.text.nosuch_object_on_the_server";
			break;
		case "specified_network_password_not_correct":
			errorMessage = "adssp.custom.error.text.specified_network_password_not_correct";
			break;
		case "user_cannot_change_password_flag_on_ad":
			errorMessage = "adssp.custom.error.text.user_cannot_change_pwd";
			break;
		case "adssp.error.native.change_password_policy":
			errorMessage = "adssp.custom.error.text.change_password_policy";
			break;
		case "adssp.error.native.change_pwd_min_pwd_age_set":
			errorMessage = "adssp.custom.error.text.change_min_pwd_age_set";
			break;
		case "adssp.native.err.old_pwd_wrong_or_domainsettings_wrong":
			errorMessage = "adssp.custom.error.text.domain_admin_credentials_incorrect";
			break;
		case "adssp.error.native.domainutil.servers_not_operational":
			errorMessage = "adssp.custom.error.text.servers_not_operational";
			break;
		case "adssp.error.native.referenced_acc_locked_out":
			errorMessage = "adssp.login.common.error.referenced_acc_has_locked";
			break;
		case "adssp.error.native.no_unlock_priviledge":
			errorMessage = "adssp.custom.error.text.no_unlock_priviledge";
			break;
		default:
			errorMessage = statusMessage;
		}
		return errorMessage;
	}

	public static void getUserDisclaimerDetails(JSONObject responseObject) throws Exception {
		// opt reads give empty strings or false for settings that are not configured.
		JSONObject disclaimerSettings = ADSSPPersUtil.getUserDisclaimerSettings();
		responseObject.put("LOAD", "user-disclaimer");
		responseObject.put("USER_DISCLAIMER_TITLE", disclaimerSettings.optString("USER_DISCLAIMER_TITLE"));
		responseObject.put("USER_DISCLAIMER_CONTENT", disclaimerSettings.optString("USER_DISCLAIMER_CONTENT"));
		responseObject.put("USER_DISCLAIMER_CHKBOX_CONTENT", disclaimerSettings.optString("USER_DISCLAIMER_CHKBOX_CONTENT"));
		responseObject.put("USER_DISCLAIMER_AGREE_CHKBOX", disclaimerSettings.optBoolean("USER_DISCLAIMER_AGREE_CHKBOX"));
		responseObject.put("IS_SSO_ENABLED", SSOutHandler.isSSOutEnabled());
	}

	public static void addTFAFailureLog(JSONObject requestObject, String operation, String loginName, String domainName, String auditType, String auditMessage, int status) {
		try {
			HttpSession session = (HttpSession) requestObject.opt("SESSION");
			// Only the TWOFACTOR operation (ignoring case) is logged; an active system MFA session
			// replaces the given audit type.
			if(operation.equalsIgnoreCase("TWOFACTOR")) {
				if(MFAUtil.hasSystemMFASession(session)) {
					auditType = MFAUtil.getSystemMFAAuditType(MFAUtil.getSystemMFATypeFromSession(session));
				}
				// getString throws if IP_ADDRESS is missing; the catch swallows it, so nothing is
				// logged.
				AuditAPI.getInstance().addUserAttemptsAuditLog(requestObject.getString("IP_ADDRESS"), getSSPAccessMode(requestObject), loginName, domainName, auditType, auditMessage, status);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void checkMobileSiteUnsupportedAuths(EnrollmentToken enrollmentToken, int noOfFactors) throws Exception {
		List<Long> enrolledAuths = enrollmentToken.getEnrolledAuths();
		List<Long> mandatoryAuths = enrollmentToken.getMandatoryEnrolledAuths();
		List<Long> unsupportedAuths = new ArrayList<Long>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MOBILE_METHODS));
		// removeAll is applied to the list the token returned. Example: enrolled {A,B,C} with B
		// unsupported and noOfFactors 2 leaves {A,C}, which passes the size check.
		enrolledAuths.removeAll(unsupportedAuths);
		// An empty remainder always throws, even when noOfFactors is 0.
		if(enrolledAuths.isEmpty() || (enrolledAuths.size() < noOfFactors)) {
			throw new ADSSPException("adssp.reset_unlock.not_reg.mobile_one_auth.mobile_site");
		}
		for(Long authId: unsupportedAuths) {
			// Also throws when any unsupported method is mandatory, whatever the enrolled count.
			if(mandatoryAuths.contains(authId)) {
				throw new ADSSPException("adssp.reset_unlock.not_reg.mobile_one_auth.mobile_site");
			}
		}
	}

	public static void addPwdSyncAudit(Long loginId, Long userId, String action, JSONObject nonADStatus, JSONObject requestObject) throws Exception {
		String host = requestObject.optString("HOST");
		String ip = requestObject.optString("IP_ADDRESS");
		// ACCESS_MODE is read from the request as is rather than worked out by getSSPAccessMode.
		String accessMode = requestObject.optString("ACCESS_MODE");
		addPwdSyncAudit(loginId, userId, action, host, ip, accessMode, nonADStatus);
	}
	
	public static void addPwdSyncAudit(Long loginId, Long userId, String action, String host, String ip, String accessMode, JSONObject nonADStatus) throws Exception {
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// One audit row per entry: sSTATUS gives status 1 and takes precedence over eSTATUS, which
		// gives 0; entries with neither are skipped.
		if(nonADStatus != null && nonADStatus.length() > 0) {
			Iterator it = nonADStatus.keys();
			while(it.hasNext()) {
				String cId = it.next().toString();
				JSONObject pwdSyncStatus = nonADStatus.getJSONObject(cId);
				Integer syncStatus = 0;
				String msg = null;
				if(pwdSyncStatus.has("sSTATUS")) {
					syncStatus = 1;
					msg = (String) pwdSyncStatus.get("sSTATUS");
				} else if(pwdSyncStatus.has("eSTATUS")) {
					msg = (String) pwdSyncStatus.get("eSTATUS");
				} else {
					continue;
				}
				// get throws if HOST_NAME is missing, which stops the remaining entries and passes
				// the exception to the caller.
				String hostName = (String) pwdSyncStatus.get("HOST_NAME");
				// The message is built as host name, " - ", then the status key translated with
				// the default bundle.
				AuditAPI.getInstance().addAuditLog(loginId, userId, action, System.currentTimeMillis(), host, ip, new Hashtable(), syncStatus, hostName + " - " + rb.getString(msg), accessMode);
			}
		}
	}
	
	public static void appendNonADSuccessHosts(JSONObject nonADStatus, StringBuffer resetSuccessHosts) {
		try {
			if(nonADStatus != null && nonADStatus.length() > 0) {
				Iterator it = nonADStatus.keys();
				while(it.hasNext()) {
					String cId = it.next().toString();
					JSONObject pwdSyncStatus = nonADStatus.getJSONObject(cId);
					if(pwdSyncStatus.has("sSTATUS")) {
						// A missing HOST_NAME falls back to the entry's key; names are
						// comma-joined, so a buffer holding "dc1" becomes "dc1,hostA".
						String hostName = pwdSyncStatus.optString("HOST_NAME", cId);
						if(resetSuccessHosts.length() > 0) {
							resetSuccessHosts.append(",");
						}
						resetSuccessHosts.append(hostName);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}
}
