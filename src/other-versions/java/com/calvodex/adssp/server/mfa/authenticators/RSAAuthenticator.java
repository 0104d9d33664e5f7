/*
 * Runs RSA authentication for self-service MFA enrollment and sign-in, carrying one RSA agent
 * conversation across several HTTP requests. The HttpSession holds three pieces of shared state:
 * the agent factory (RSA_API), the agent session (RSA_API_SESSION) and a status JSON
 * (RSA_AUTH_STATUS). load must seed RSA_AUTH_STATUS before authenticate will do anything. validate
 * turns authenticate's outcome into a STATUS/MESSAGE pair, and doEnrollmentAction and
 * doAuthenticate build on it to register, remove, block or audit. Final outcomes such as
 * registration or verification success are reported by throwing ADSSPException with a result word
 * as its message.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.PinData;

import java.io.File;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RSAAuthenticator implements MultiFactAuthenticatorInterface
{

	/**
	 * The stored STATUS picks the agent call: pin() when a new PIN is pending, next() when another
	 * tokencode is pending, otherwise check(). The result code then sets a message key in
	 * responseObject. It returns true only when the result is 0 and onDemandAccess is absent. For
	 * example, stored STATUS 2 and next(passCode) returning 0 gives true.
	 */
	public static boolean authenticate(String loginName, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		AuthSessionFactory api = null;
		AuthSession authSession = null;
		Boolean closeSession = false;
		String messageType = "error";
		JSONObject authStatus = null;
		String errMsg = "";
		String errorMessage = null;
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		Locale locale = (Locale) requestObject.opt("LOCALE");
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

		try
		{
			authStatus = (JSONObject) session.getAttribute("RSA_AUTH_STATUS");

			// A missing or empty status means load has not run for this session, so nothing is
			// attempted and responseObject is left unchanged.
			if (authStatus == null || !(authStatus.length() > 0))
			{
				return false;
			}
			// RSA auth status codes: 0 = authenticated, 1/4 = rejected, 2 = next tokencode required,
			// 5 = new PIN required, 6 = PIN accepted
			int status = 1;
			// Resets the policy on every call so that a PIN policy from an earlier step is not
			// returned again.
			authStatus.put("PASS_CODE_POLICY", new JSONObject());
			String passCode = requestObject.optString("passCode");
			String rsaUserName = loginName;
			// The first call creates the agent session and locks the user, and keeps both objects
			// so a follow-up request (next tokencode, new PIN) continues the same conversation. A
			// reused session keeps status 1 unless STATUS is stored.
			if (session.getAttribute("RSA_API") == null)
			{
				api = AuthSessionFactory.getInstance();
				authSession = api.createUserSession();
				session.setAttribute("RSA_API", api);
				session.setAttribute("RSA_API_SESSION", authSession);
				status = authSession.lock(rsaUserName);
			}
			else
			{
				api = (AuthSessionFactory) session.getAttribute("RSA_API");
				authSession = (AuthSession) session.getAttribute("RSA_API_SESSION");
			}

			// A stored STATUS overrides the lock result and so decides which agent call runs next.
			if (authStatus.has("STATUS"))
			{
				status = authStatus.getInt("STATUS");
			}
			// In this step the passCode field carries the user's chosen new PIN rather than a
			// tokencode.
			if (status == 5)
			{

				status = authSession.pin(passCode);
				closeSession = true;

				authStatus.put("STATUS", status);
				if (status == 6)
				{
					// Even an accepted PIN returns false, so the caller reports the message key
					// rather than success. The two branches differ only in that key.
					if (requestObject.opt("onDemandAccess") != null)
					{
						messageType = "success";
						errorMessage = "adssp.login.tfa.rsa_new_oda_pin_accepted";
						responseObject.put("statusMessage", errorMessage);
						responseObject.put("status", messageType);
						return false;
					}
					messageType = "success";
					errorMessage = "adssp.login.tfa.rsa_new_pin_accepted";
					responseObject.put("statusMessage", errorMessage);
					responseObject.put("status", messageType);
					return false;
				}
				else
				{
					messageType = "error";
					errorMessage = "adssp.login.tfa.rsa_new_pin_not_accepted";
					responseObject.put("statusMessage", errorMessage);
					responseObject.put("status", messageType);
					return false;
				}

			}
			else if (status == 2)
			{

				// Sets closeSession, so the agent session is torn down after this step whatever
				// next() returns.
				status = authSession.next(passCode);

				authStatus.put("STATUS", status);
				closeSession = true;
			}
			else
			{
				// closeSession stays false here, so a session that needs a follow-up step (2 or 5)
				// stays open in the HttpSession.
				status = authSession.check(rsaUserName, passCode);
			}
			if (status == 0)
			{
				// For on-demand access a successful check is downgraded to status 2, forcing a
				// second tokencode before access is granted.
				if (requestObject.opt("onDemandAccess") == null)
				{
					closeSession = true;
					return true;
				}
				authStatus.put("STATUS", 2);
				status = 2;

			}
			else if (status == 5)
			{
				PinData pinData = authSession.getPinData();
				int pinGenerationType = pinData.getUserSelectable();
				// For type 0 the system PIN is submitted at once, and when accepted (6) it is
				// returned to the client in PASS_CODE_POLICY. The flow then reaches the final
				// branch with messageType still "error" and errorMessage still null.
				if (pinGenerationType == 0)
				{
					status = authSession.pin(pinData.getSystemPin());
					closeSession = true;
					authStatus.put("STATUS", status);
					if (status != 6)
					{
						messageType = "error";
						errorMessage = "adssp.login.tfa.rsa_system_pin_not_accepted";
						responseObject.put("statusMessage", errorMessage);
						responseObject.put("status", messageType);
						return false;
					}
					else
					{
						JSONObject rsaPinData = new JSONObject();
						rsaPinData.put("SYSTEM_PIN", pinData.getSystemPin());
						authStatus.put("PASS_CODE_POLICY", rsaPinData);
					}
				}
				else if (pinGenerationType == 1 || pinGenerationType == 2)
				{
					JSONObject rsaPinData = new JSONObject();
					rsaPinData.put("MIN_LEN", pinData.getMinPinLength());
					rsaPinData.put("MAX_LEN", pinData.getMaxPinLength());
					rsaPinData.put("IS_ALPHA_NUMERIC", pinData.isAlphanumeric());
					if (pinGenerationType == 2)
					{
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
			}
			else if (status == 1 || status == 4)
			{
				closeSession = true;
				messageType = "error";
				errorMessage = "adssp.login.tfa.rsa_invalid_passcode";
				responseObject.put("statusMessage", errorMessage);
				responseObject.put("status", messageType);
				return false;
			}

			// Status 2 comes from check(), from next() or from the on-demand downgrade above.
			// Storing it makes the next request call next().
			if (status == 2)
			{
				JSONObject rsaPinData = new JSONObject();
				authStatus.put("PASS_CODE_POLICY", rsaPinData);
				authStatus.put("STATUS", 2);
				messageType = "success";
				errorMessage = "adssp.login.tfa.rsa_next_code_required";
				responseObject.put("statusMessage", errorMessage);
				responseObject.put("status", messageType);
				return false;
			}
			else
			{
				// Any other code, including an accepted system PIN, leaves the defaults:
				// messageType "error" and whatever errorMessage holds.
				responseObject.put("statusMessage", errorMessage);
				responseObject.put("status", messageType);
				return false;
			}

		}
		catch (Exception ex)
		{
			// AUTH_STATE 2 marks the failure in the shared status. Exception text other than
			// "TWO_FACTOR" becomes the statusMessage. A missing sdconf.rec is replaced by
			// localized text. A message key set before the failure overrides both.
			if (authStatus != null)
			{
				try
				{
					authStatus.put("AUTH_STATE", 2);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (!"TWO_FACTOR".equals(ex.getMessage()))
			{
				int status = 0;
				errMsg = ex.getMessage();
				errMsg = errMsg != null && errMsg.contains("sdconf.rec not found") ? rb.getString("adssp.configuration.rsa.sdconf_absent_error") : errMsg;
				responseObject.put("statusMessage", errMsg);
				responseObject.put("status", messageType);
				if ("success".equalsIgnoreCase(messageType))
				{
					status = 1;
				}
			}
			if (errorMessage != null)
			{
				responseObject.put("statusMessage", errorMessage);
				responseObject.put("status", messageType);
			}
			return false;
		}
		finally
		{
			// Cleanup runs only when a step finished the conversation. The attributes are removed
			// first so the next call builds a fresh agent session. Each step has its own try so
			// one failure does not skip the rest.
			if (closeSession)
			{
				try
				{
					session.removeAttribute("RSA_API");
					session.removeAttribute("RSA_API_SESSION");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					if (authSession != null)
					{
						authSession.close();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					if (api != null)
					{
						api.shutdown();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Creates the status with AUTH_STATE 1 only when none exists or it is empty, so an in-progress
	 * conversation keeps its STATUS. The current status is always returned to the client.
	 */
	public void load(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		JSONObject authStatus = (JSONObject) session.getAttribute("RSA_AUTH_STATUS");
		if (authStatus == null || !(authStatus.length() > 0))
		{
			authStatus = new JSONObject();
			authStatus.put("AUTH_STATE", 1);
			session.setAttribute("RSA_AUTH_STATUS", authStatus);
		}
		responseObject.put("RSA_AUTH_STATUS", authStatus);
	}

	/**
	 * Reports failure as false instead of throwing.
	 */
	public boolean remove(Long loginId) throws Exception
	{
		try
		{
			EnrollmentHandler.removeRegistered(loginId, MFAConfigurationHandler.RSA_VERIFICATION_ID);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs authenticate into a scratch object. STATUS becomes success, failure or error, and
	 * MESSAGE is the message key or the exception text. On failure, MESSAGE_TYPE carries
	 * authenticate's "success" or "error", which separates an intermediate prompt from a
	 * rejection.
	 */
	public void validate(String loginName, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		String status;
		String message;
		try
		{
			JSONObject tmpObject = new JSONObject();
			if (authenticate(loginName, requestObject, tmpObject))
			{
				responseObject.put("IS_RSA_AUTHENTICATED", true);
				status = "success";
			}
			else
			{
				status = "failure";
				responseObject.put("MESSAGE_TYPE", tmpObject.optString("status"));
			}
			message = tmpObject.optString("statusMessage");
		}
		catch (Exception e)
		{
			status = "error";
			message = e.getMessage();
			e.printStackTrace();
		}
		responseObject.put("STATUS", status);
		responseObject.put("MESSAGE", message);
	}

	public void register(Long loginId) throws Exception
	{
		// Records the enrollment with the current time in milliseconds.
		EnrollmentHandler.register(loginId, MFAConfigurationHandler.RSA_VERIFICATION_ID, System.currentTimeMillis());
	}

	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject)
	{
		// Returns "TRUE" whatever the arguments.
		return "TRUE";
	}

	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		String attributeAction = requestObject.optString("ACTION");
		boolean isEdit = requestObject.optBoolean("IS_EDIT");
		// && binds tighter than ||, so removal happens only when IS_EDIT is true, ACTION is
		// REMOVE, and it is not the case that the user is unenrolled with enrollable
		// authenticators. Example: IS_EDIT true, ACTION "remove", already enrolled → remove.
		if (!(enrollmentToken.isEnrolled()) && enrollmentToken.containsEnrollableAuths() || !isEdit || !attributeAction.equalsIgnoreCase("REMOVE"))
		{
			if (requestObject.has("passCode"))
			{
				JSONObject result = new JSONObject();
				validate(enrollmentToken.getLoginName(), requestObject, result);
				// Success registers the user and ends by throwing REGISTRATION_SUCCESS. Otherwise
				// the message goes under sSTATUS for an intermediate prompt, or under eSTATUS for
				// an error.
				if (result.getString("STATUS").equalsIgnoreCase("SUCCESS"))
				{
					register(enrollmentToken.getLoginId());
					responseObject.put("sSTATUS", "SUCCESS");
					throw new ADSSPException("REGISTRATION_SUCCESS");
				}
				load(requestObject, responseObject);
				responseObject.put(result.optString("MESSAGE_TYPE").equalsIgnoreCase("SUCCESS") ? "sSTATUS" : "eSTATUS", result.getString("MESSAGE"));
			}
			else
			{
				// With no passCode this is the first view. The component, icon and display name
				// are read from the authenticator details keyed by the RSA verification id as a
				// string.
				load(requestObject, responseObject);
				responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).getString("VERIFICATION_ENROLL_COMPONENT"));
				responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));
				responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).getString("AUTHENTICATOR_DISPLAY_NAME"));
			}
		}
		else
		{
			// A successful removal is also reported by throwing, while a failure stays in eSTATUS.
			if (remove(enrollmentToken.getLoginId()))
			{
				responseObject.put("sSTATUS", "Success");
				throw new ADSSPException("SUCCESS");
			}
			responseObject.put("eSTATUS", "Failure");
		}
	}

	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		// LOGIN_ID is copied from MFA_PROPS into the request for the blocking and audit calls
		// below.
		requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
		if (requestObject.has("passCode"))
		{
			// The captcha is skipped only when HIDE_CAPTCHA_RSA is exactly "1". A failed captcha
			// skips validation but still runs load below.
			if (mfaProps.optString("HIDE_CAPTCHA_RSA").equals("1") || SelfServiceUtil.validateCaptcha(requestObject, responseObject))
			{
				JSONObject result = new JSONObject();
				validate(enrollmentToken.getLoginName(), requestObject, result);
				if (result.getString("STATUS").equalsIgnoreCase("SUCCESS"))
				{
					if (!mfaProps.optBoolean("IS_FROM_TFA"))
					{
						// Passing true records a successful attempt, except when the flow comes
						// from TFA.
						MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), true, "audit.action.rsa_authentication", requestObject);
					}
					throw new ADSSPException("VERIFICATION_SUCCESS");
				}
				else if (result.optString("STATUS").equalsIgnoreCase("FAILURE"))
				{
					// Only the invalid-passcode key counts as a failed attempt. Prompts for a next
					// tokencode or a new PIN are neither counted nor logged. When blocking reports
					// the account as blocked, the status is dropped, so authenticate refuses until
					// load seeds it again.
					if ("adssp.login.tfa.rsa_invalid_passcode".equals(result.optString("MESSAGE")))
					{
						if (!mfaProps.optBoolean("IS_FROM_TFA"))
						{
							JSONObject prop = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), false, "audit.action.rsa_authentication", requestObject);
							if (prop.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked"))
							{
								session.removeAttribute("RSA_AUTH_STATUS");
							}
						}
						SelfServiceUtil.addTFAFailureLog(requestObject, mfaProps.optString("OPERATION"), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "adssp.reports.audit_report.user_attempts.type_rsa_login_text", result.getString("MESSAGE"), 0);
						if (!mfaProps.optBoolean("IS_FROM_TFA"))
						{
							SelfServiceUtil.addAudit(requestObject, enrollmentToken.getLoginId(), "audit.action.rsa_authentication", 0, result.optString("MESSAGE"));
						}
					}
					responseObject.put(result.optString("MESSAGE_TYPE").equalsIgnoreCase("SUCCESS") ? "sSTATUS" : "eSTATUS", result.getString("MESSAGE"));
				}

			}
		}
		else
		{
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).getString("VERIFICATION_AUTH_COMPONENT"));
			responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));
		}
		// Runs on every path that does not throw, returning the current status. CAPTCHA is the
		// inverse of HIDE_CAPTCHA_RSA.
		load(requestObject, responseObject);
		responseObject.put("CAPTCHA", !(mfaProps.optString("HIDE_CAPTCHA_RSA").equals("1")));

	}

	@Override
	public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		// Checks for sdconf.rec under server.home/bin, the same file whose absence authenticate's
		// error handling reports. If server.home is unset, the path begins with the text "null".
		responseObject.put("IS_SD_CONF_PRESENT", new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "sdconf.rec").exists());
	}

	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		// The enrolled time is formatted for the request locale. JSONObject.get throws if LOCALE
		// is absent.
		responseObject.put("ENROLLED_TIME", EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(), (Locale) requestObject.get("LOCALE"), EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.RSA_VERIFICATION_ID)));
	}

}
