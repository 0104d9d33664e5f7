/*
 * Runs RSA two-factor checks through the RSA auth agent API for both enrollment and login
 * verification. The static authenticate method drives a multi-step pass-code exchange and keeps
 * the AuthSessionFactory and AuthSession in the HTTP session between requests. The current step is
 * tracked in the RSA_AUTH_STATUS JSON object, also held in the session. load must create that
 * object first, because authenticate returns false without it. validate turns authenticate's
 * outcome into STATUS/MESSAGE, and doEnrollmentAction and doAuthenticate signal success by
 * throwing ADSSPException with marker messages instead of returning.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.PinData;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RSAAuthenticator implements MultiFactAuthenticatorInterface {

	/**
	 * Returns true only when the pass code is fully verified. Every other outcome returns false
	 * and writes a message key and "success"/"error" into responseObject, so callers must read
	 * "status" to tell a prompt for more input from a failure.
	 */
	public static boolean authenticate(String loginName, JSONObject requestObject, JSONObject responseObject) throws Exception {
		AuthSessionFactory api = null;
		AuthSession authSession = null;
		// Set when the RSA exchange is finished. The finally block then drops the stored factory
		// and session, so the next call starts with a new session and a new lock.
		Boolean closeSession = false;
		String messageType = "error";
		JSONObject authStatus = null;
		String errMsg = "";
		String errorMessage = null;
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
		try {
			authStatus = (JSONObject) session.getAttribute("RSA_AUTH_STATUS");
			// A missing or empty status object means load has not run for this session, and
			// nothing is sent to RSA.
			if (authStatus == null || authStatus.length() == 0) {
				return false;
			}
			// Stays 1 only if the RSA session is reused and no STATUS is stored, which sends the
			// request to check below.
			int status = 1;
			// Cleared on every call so PIN data from an earlier step is not sent again.
			authStatus.put("PASS_CODE_POLICY", new JSONObject());
			String passCode = requestObject.optString("passCode");
			String rsaUserName = loginName;

			// The RSA session is kept in the HTTP session across the multi-step PIN / next-code exchange
			if (session.getAttribute("RSA_API") == null) {
				api = AuthSessionFactory.getInstance();
				authSession = api.createUserSession();
				session.setAttribute("RSA_API", api);
				session.setAttribute("RSA_API_SESSION", authSession);
				// On a fresh session the lock result selects the branch below unless a STATUS from
				// an earlier step overrides it.
				status = authSession.lock(rsaUserName);
			} else {
				api = (AuthSessionFactory) session.getAttribute("RSA_API");
				authSession = (AuthSession) session.getAttribute("RSA_API_SESSION");
			}

			if (authStatus.has("STATUS")) {
				status = authStatus.getInt("STATUS");
			}
			// 5: a new PIN was requested in the previous step, the pass code carries it
			if (status == 5) {
				status = authSession.pin(passCode);
				closeSession = true;
				authStatus.put("STATUS", status);

				// Both outcomes return false, so even an accepted PIN does not finish the login;
				// only the message key differs for on-demand access.
				if (status == 6) {
					if (requestObject.opt("onDemandAccess") != null) {
						messageType = "success";
						errorMessage = "adssp.login.tfa.rsa_new_oda_pin_accepted";
						responseObject.put("statusMessage", errorMessage);
						responseObject.put("status", messageType);
						return false;
					} else {
						messageType = "success";
						errorMessage = "adssp.login.tfa.rsa_new_pin_accepted";
						responseObject.put("statusMessage", errorMessage);
						responseObject.put("status", messageType);
						return false;
					}
				} else {
					messageType = "error";
					errorMessage = "adssp.login.tfa.rsa_new_pin_not_accepted";
					responseObject.put("statusMessage", errorMessage);
					responseObject.put("status", messageType);
					return false;
				}

			} else if (status == 2) {
				// 2: the next token code was requested in the previous step
				status = authSession.next(passCode);
				authStatus.put("STATUS", status);
				closeSession = true;
			} else {
				// First step: checks user name and pass code. If this returns 2, closeSession
				// stays false and the same RSA session is kept for next() on the following
				// request.
				status = authSession.check(rsaUserName, passCode);
			}

			if (status == 0) {
				// Without on-demand access a 0 ends the exchange successfully. With it, the code
				// is changed to 2 so the block after the if-chain asks for another token code.
				if (requestObject.opt("onDemandAccess") == null) {
					closeSession = true;
					return true;
				} else {
					authStatus.put("STATUS", 2);
					status = 2;
				}
			} else if (status == 5) {
				PinData pinData = authSession.getPinData();
				int pinGenerationType = pinData.getUserSelectable();
				// Type 0: the system PIN is applied at once and, if the result is 6, returned in
				// PASS_CODE_POLICY. The method then reaches the final response lines with no
				// message key.
				if (pinGenerationType == 0) {
					status = authSession.pin(pinData.getSystemPin());
					closeSession = true;
					authStatus.put("STATUS", status);
					if (status == 6) {
						JSONObject rsaPinData = new JSONObject();
						rsaPinData.put("SYSTEM_PIN", pinData.getSystemPin());
						authStatus.put("PASS_CODE_POLICY", rsaPinData);
					} else {
						messageType = "error";
						errorMessage = "adssp.login.tfa.rsa_system_pin_not_accepted";
						responseObject.put("statusMessage", errorMessage);
						responseObject.put("status", messageType);
						return false;
					}
				} else if (pinGenerationType == 1 || pinGenerationType == 2) {
					JSONObject rsaPinData = new JSONObject();
					rsaPinData.put("MIN_LEN", pinData.getMinPinLength());
					rsaPinData.put("MAX_LEN", pinData.getMaxPinLength());
					rsaPinData.put("IS_ALPHA_NUMERIC", pinData.isAlphanumeric());
					if (pinGenerationType == 2) {
						rsaPinData.put("SYSTEM_PIN", pinData.getSystemPin());
					}
					authStatus.put("PASS_CODE_POLICY", rsaPinData);
					authStatus.put("STATUS", 5);
					messageType = "success";
					errorMessage = "adssp.login.tfa.rsa_new_pin_required";
					responseObject.put("statusMessage", errorMessage);
					responseObject.put("status", messageType);
					return false;
				}
			} else if ((status == 1) || (status == 4)) {
				closeSession = true;
				messageType = "error";
				errorMessage = "adssp.login.tfa.rsa_invalid_passcode";
				responseObject.put("statusMessage", errorMessage);
				responseObject.put("status", messageType);
				return false;
			}

			// Reached after next() or on-demand conversion. STATUS 2 is stored so the next request
			// calls next() with the new code.
			if (status == 2) {
				JSONObject rsaPinData = new JSONObject();
				authStatus.put("PASS_CODE_POLICY", rsaPinData);
				authStatus.put("STATUS", 2);
				messageType = "success";
				errorMessage = "adssp.login.tfa.rsa_next_code_required";
				responseObject.put("statusMessage", errorMessage);
				responseObject.put("status", messageType);
				return false;
			}
			responseObject.put("statusMessage", errorMessage);
			responseObject.put("status", messageType);
			return false;
		} catch (Exception ex) {
			// AUTH_STATE 2 is written into the shared status object, so load returns it on the
			// next request.
			if (authStatus != null) {
				try {
					authStatus.put("AUTH_STATE", 2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Exceptions with message "TWO_FACTOR" skip this reporting. A missing sdconf.rec is
			// replaced by a localized configuration error; other messages are passed through as
			// they are.
			if (!("TWO_FACTOR".equals(ex.getMessage()))) {
				errMsg = ex.getMessage();
				errMsg = (errMsg != null && errMsg.contains("sdconf.rec not found")) ? rb.getString("adssp.configuration.rsa.sdconf_absent_error") : errMsg;
				responseObject.put("statusMessage", errMsg);
				responseObject.put("status", messageType);
				int status = 0;
				if ("success".equalsIgnoreCase(messageType)) {
					status = 1;
				}
			}

			// A message key chosen before the exception takes precedence over the exception text.
			if (errorMessage != null) {
				responseObject.put("statusMessage", errorMessage);
				responseObject.put("status", messageType);
			}
			return false;
		} finally {
			// Each cleanup step has its own try, so a failure in one does not stop the session
			// close or the factory shutdown.
			if (closeSession) {
				try {
					session.removeAttribute("RSA_API");
					session.removeAttribute("RSA_API_SESSION");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (authSession != null) {
						authSession.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (api != null) {
						api.shutdown();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Creates the status object with AUTH_STATE 1 when it is absent or empty. authenticate changes
	 * this same object in place and never sets the attribute again, so its updates reach the next
	 * response through this method.
	 */
	public void load(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		JSONObject authStatus = (JSONObject) session.getAttribute("RSA_AUTH_STATUS");
		if (authStatus == null || authStatus.length() == 0) {
			authStatus = new JSONObject();
			authStatus.put("AUTH_STATE", 1);
			session.setAttribute("RSA_AUTH_STATUS", authStatus);
		}
		responseObject.put("RSA_AUTH_STATUS", authStatus);
	}

	/**
	 * Errors are printed and reported as false instead of being thrown.
	 */
	public boolean remove(Long loginId) throws Exception {
		try {
			EnrollmentHandler.removeRegistered(loginId, MFAConfigurationHandler.RSA_VERIFICATION_ID);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * An authenticate result of true becomes "success". false becomes "failure", with MESSAGE_TYPE
	 * copied from authenticate's status so callers can tell prompts from errors. Thrown exceptions
	 * become "error" with the exception text.
	 */
	public void validate(String loginName, JSONObject requestObject, JSONObject responseObject) throws Exception {
		String status, message;
		try {
			JSONObject tmpObject = new JSONObject();
			if(RSAAuthenticator.authenticate(loginName, requestObject, tmpObject)) {
				responseObject.put("IS_RSA_AUTHENTICATED", true);
				status = "success";
			} else {
				status = "failure";
				responseObject.put("MESSAGE_TYPE", tmpObject.optString("status"));
			}
			message = tmpObject.optString("statusMessage");
		} catch(Exception e) {
			status = "error";
			message = e.getMessage() != null ? e.getMessage() : e.toString();
			e.printStackTrace();
		}
		responseObject.put("STATUS", status);
		responseObject.put("MESSAGE", message);
	}
	
	public void register(Long loginId) throws Exception {
		EnrollmentHandler.register(loginId, MFAConfigurationHandler.RSA_VERIFICATION_ID, System.currentTimeMillis());
	}

	/**
	 * Reports enrollment as "TRUE" whatever the arguments.
	 */
	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject) {
		return "TRUE";
	}

	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		String attributeAction = requestObject.optString("ACTION");
		boolean isEdit = requestObject.optBoolean("IS_EDIT");
		// Removal needs an edit request with ACTION REMOVE, and the user must already be enrolled
		// or have no enrollable authenticators left.
		if((enrollmentToken.isEnrolled() || !enrollmentToken.containsEnrollableAuths()) && isEdit && attributeAction.equalsIgnoreCase("REMOVE")) {
			if(remove(enrollmentToken.getLoginId())) {
				responseObject.put("sSTATUS", "Success");
				// Success is signalled by throwing; the caller is expected to catch the "SUCCESS"
				// marker.
				throw new ADSSPException("SUCCESS");
			}
			responseObject.put("eSTATUS", "Failure");
		} else if(requestObject.has("passCode")) {
			JSONObject result = new JSONObject();
			String loginName=enrollmentToken.getLoginName();
			// Optionally map the login name to the RSA user name via a configured directory attribute
			if(ADSSPPersUtil.getSyMParameter("RSA_AUTH_MAPPING_ATTR")!=null)
			{
			String mappingAttr = ADSSPPersUtil.getSyMParameter("RSA_AUTH_MAPPING_ATTR");
			String domainName = enrollmentToken.getDomainName();
			Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
			ArrayList<String> attrList = new ArrayList<String>();
			attrList.add(mappingAttr);
			Properties userDetails = UserUtil.getObjValList(loginName, properties, attrList);
			if(userDetails.get(mappingAttr)!=null)
			{
				loginName = (String) ((ArrayList)userDetails.get(mappingAttr)).get(0);
			}
			}
			validate(loginName, requestObject, result);
			// A verified code registers the authenticator now, with the current time, and throws
			// the REGISTRATION_SUCCESS marker.
			if(result.getString("STATUS").equalsIgnoreCase("SUCCESS")) {
				register(enrollmentToken.getLoginId());
				responseObject.put("sSTATUS", "SUCCESS");
				throw new ADSSPException("REGISTRATION_SUCCESS");
			}
			load(requestObject, responseObject);
			// Prompts such as new PIN or next code go under sSTATUS, and errors under eSTATUS,
			// with the message key as the value.
			responseObject.put(result.optString("MESSAGE_TYPE").equalsIgnoreCase("SUCCESS") ? "sSTATUS" : "eSTATUS", result.getString("MESSAGE"));
		} else {
			// No pass code yet: sends the status object plus the enrollment component, icon class
			// and display name configured for the RSA authenticator.
			load(requestObject, responseObject);
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).getString("VERIFICATION_ENROLL_COMPONENT"));
			responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));
			responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).getString("AUTHENTICATOR_DISPLAY_NAME"));
		}
	}

	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		// The RSA captcha bit is read from the default captcha bit values under the
		// RADIUS_AUTHENTICATOR key.
		Long captchaBitValueForRSA = MFAUtil.getDefaultCaptchaBitValues().getLong("RADIUS_AUTHENTICATOR");
		requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
		if(requestObject.has("passCode")) {
			// The captcha is skipped when the RSA bit is set in HIDE_CAPTCHA. For example,
			// HIDE_CAPTCHA 6 with bit value 2 gives 6 & 2 = 2, so no captcha check. If the captcha
			// check fails, no pass code is sent.
			if(((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForRSA) != 0) || SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
				JSONObject result = new JSONObject();
				String loginName=enrollmentToken.getLoginName();
				if(ADSSPPersUtil.getSyMParameter("RSA_AUTH_MAPPING_ATTR")!=null)
				{
				String mappingAttr = ADSSPPersUtil.getSyMParameter("RSA_AUTH_MAPPING_ATTR");
				String domainName = enrollmentToken.getDomainName();
				Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
				ArrayList<String> attrList = new ArrayList<String>();
				attrList.add(mappingAttr);
				Properties userDetails = UserUtil.getObjValList(loginName, properties, attrList);
				if(userDetails.get(mappingAttr)!=null)
				{
					loginName = (String) ((ArrayList)userDetails.get(mappingAttr)).get(0);
				}
				}
				validate(loginName, requestObject, result);
				if(result.getString("STATUS").equalsIgnoreCase("SUCCESS")) {
					// Success and failure are counted through enrollBlocking only when the request
					// did not come from the TFA flow.
					if(!mfaProps.optBoolean("IS_FROM_TFA")) {
						MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), true, "audit.action.rsa_authentication", requestObject);
					}
					throw new ADSSPException("VERIFICATION_SUCCESS");
				} else if(result.optString("STATUS").equalsIgnoreCase("FAILURE")) {
					// Only an invalid pass code counts as a failed attempt and is logged or
					// audited. Other failures, such as new-PIN or next-code prompts, are just
					// passed to the client.
					if("adssp.login.tfa.rsa_invalid_passcode".equals(result.optString("MESSAGE"))) {
						if(!mfaProps.optBoolean("IS_FROM_TFA")) {
							JSONObject prop = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), false, "audit.action.rsa_authentication", requestObject);
							if(prop.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked")) {
								// Once the account is blocked, the RSA status object is dropped,
								// so a later load starts a fresh exchange.
								session.removeAttribute("RSA_AUTH_STATUS");
							}
						}
						SelfServiceUtil.addTFAFailureLog(requestObject, mfaProps.optString("OPERATION"), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "adssp.reports.audit_report.user_attempts.type_rsa_login_text", result.getString("MESSAGE"), 0);
						if(!mfaProps.optBoolean("IS_FROM_TFA")) {
							SelfServiceUtil.addAudit(requestObject, enrollmentToken.getLoginId(), "audit.action.rsa_authentication", 0, result.optString("MESSAGE"));
						}
					}
					responseObject.put(result.optString("MESSAGE_TYPE").equalsIgnoreCase("SUCCESS") ? "sSTATUS" : "eSTATUS", result.getString("MESSAGE"));
				}
			}
		} else {
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).getString("VERIFICATION_AUTH_COMPONENT"));
			responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));
		}
		
		// Runs on every path that does not throw, so the client always gets the current RSA status
		// and the captcha flag.
		load(requestObject, responseObject);
		// true means the client must show a captcha, which happens when the RSA bit is clear in
		// HIDE_CAPTCHA.
		responseObject.put("CAPTCHA", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForRSA) == 0 ? true : false);
	}

	@Override
	public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
		// Reports whether sdconf.rec exists in the bin folder under the server.home system
		// property, the same file authenticate maps to a configuration error when absent.
		responseObject.put("IS_SD_CONF_PRESENT", new File(System.getProperty("server.home") +  File.separator + "bin" + File.separator + "sdconf.rec").exists());
	}

	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		// Formats, in the request locale, the time this login was enrolled for the RSA
		// authenticator.
		responseObject.put("ENROLLED_TIME", EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(), (Locale) requestObject.get("LOCALE"), EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.RSA_VERIFICATION_ID)));
	}

	@Override
	public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
		return true;
	}
}
