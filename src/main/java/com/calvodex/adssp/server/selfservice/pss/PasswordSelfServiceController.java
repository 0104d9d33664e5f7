/*
 * Drives the password reset and account unlock self-service flow, keeping its state in the HTTP
 * session. Every step goes through doSelfService. The first call, or an init call before the user
 * is validated, builds the per-session props via getPSSProps and returns the user-verification
 * page. Later calls run the captcha and user checks. validateUser fills in policy, ids and
 * security settings and builds the MFA enrollment token. The MFA client props must then carry an
 * MFA status before the workflow, reset or unlock steps run. The steps share state through the
 * session attributes PSS_PROPS, MFA_CLIENT_PROPS, ENROLLMENT_TOKEN and PSS_OPERATION. Exceptions
 * carry control: INVALIDATE_SESSION, REDIRECT_TO_MFA and RedirectException each decide how
 * doSelfService ends the request.
 */
package com.calvodex.adssp.server.selfservice.pss;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.configuration.ADQuestionsHandler;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.RedirectException;
import com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.securelink.SecureLinkHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.workflow.WorkFlowRequestHandler;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.IDMEntityMappedAppsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordSelfServiceController
{
	/**
	 * Session attribute key for the per-flow props JSON. getPSSProps stores it, and doSelfService,
	 * doResetPassword and doUnlockAccount read it back and change it in place, so changes persist
	 * across requests without being stored again.
	 */
	public static final String PSS_PROPS = "PSS_PROPS";
	/**
	 * Session attribute key for the JSON that constructMFAEnrollmentToken builds for the MFA step.
	 * doSelfService requires it to hold an MFA_STATUS object before any workflow, reset or unlock
	 * action runs.
	 */
	public static final String MFA_CLIENT_PROPS = "MFA_CLIENT_PROPS";

	/**
	 * Response key naming the client component to render next, for example the user-verification,
	 * reset-password or result page.
	 */
	public static final String LOAD = "LOAD";

	/*
	 * Get the domain List and page values needed for Enter User Detials Page
	 */

	public static void getEnterUserPageDetails(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		// Read as a raw string. Only the exact lowercase "true" turns captcha on below, because
		// equals is used here while the other parameters in this method use equalsIgnoreCase.
		String showCap = ADSSPPersUtil.getSyMParameter("SHOW_CAPTCHA_RUL_PAGE");
		// optBoolean yields false when the key is absent, so a request without IS_MOBILE_ACCESS
		// gets the non-mobile domain list and the showDomainBox setting.
		Boolean isMobileAccess = requestObject.optBoolean("IS_MOBILE_ACCESS");
		JSONArray domainList = DomainUtil.getDropDownDomains(isMobileAccess);
		JSONArray clientDomainList = new JSONArray();
		String selectedDomain = "";
		// Turns each domain into a CLIENT_VALUE/SERVER_VALUE pair for the dropdown. If several
		// entries have SELECT_DOMAIN set to true, the last one wins. If none has it,
		// SELECTED_DOMAIN stays the empty string.
		for (int i = 0; i < domainList.length(); i++)
		{
			JSONObject prop = domainList.getJSONObject(i);
			JSONObject json = new JSONObject();
			json.put("CLIENT_VALUE", prop.getString("DOMAIN_DISPLAY_NAME"));
			json.put("SERVER_VALUE", prop.getString("DOMAIN_NAME"));
			clientDomainList.put(json);
			if (prop.getString("SELECT_DOMAIN").equalsIgnoreCase("true"))
			{
				selectedDomain = prop.getString("DOMAIN_NAME");
			}
		}

		// Mobile requests take domain visibility from the mobile setting; all others take it from
		// the showDomainBox parameter, compared case-insensitively.
		responseObject.put("SHOW_DOMAIN", isMobileAccess ? MobileUtil.showDomainList() : ADSSPPersUtil.getSyMParameter("showDomainBox").equalsIgnoreCase("true"));
		responseObject.put("DOMAIN_LIST", clientDomainList);
		responseObject.put("SELECTED_DOMAIN", selectedDomain);
		responseObject.put("OTHER_LOGON_ATTR_ENABLED", ADSSPPersUtil.getSyMParameter("otherLoginAttributes").equalsIgnoreCase("true"));
		responseObject.put("DEFAULT_DOMAIN", DomainHandler.getDefaultDomain());
		// HIDE_CAPTCHA_EUL and CAPTCHA get the same value. A true HIDE_CAPTCHA_EUL, copied into
		// props by getPSSProps, is what makes doPreValidationChecks validate a captcha before the
		// user lookup.
		responseObject.put("HIDE_CAPTCHA_EUL", (showCap != null && showCap.equals("true")) ? true : false);
		responseObject.put("CAPTCHA", (showCap != null && showCap.equals("true")) ? true : false);
		responseObject.put(LOAD, "selfservice-components/user-verification");
	}

	/**
	 * Builds the start-page response and a fresh props object, then stores the props in the
	 * session under PSS_PROPS, replacing any earlier props. PSS_OPERATION must already be set in
	 * the session, because it is lowercased into OPERATION here. Exceptions inside the try are
	 * only printed, and the partly filled props are still stored. A later request therefore sees
	 * only the keys that were set before the failure.
	 */
	public static void getPSSProps(JSONObject requestObject, JSONObject responseObject)
	{
		JSONObject pssProps = new JSONObject();
		// The session is passed inside the request JSON under SESSION, not taken from the servlet
		// request. doSelfService relies on this when it swaps in a new session.
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		try
		{
			// Must run first, because the next lines read HIDE_CAPTCHA_EUL back from the response
			// to copy it into props.
			getEnterUserPageDetails(requestObject, responseObject);
			// Only the string "true", in any case, enables IS_GINA. A missing key or any other
			// value gives false.
			Boolean isGina = (requestObject.optString("isGina").equalsIgnoreCase("true")) ? true : false;
			String showAudCap = ADSSPPersUtil.getSyMParameter("audioCaptcha");
			pssProps.put("HIDE_CAPTCHA_EUL", responseObject.getBoolean("HIDE_CAPTCHA_EUL"));
			pssProps.put("IS_GINA", isGina);
			String operation = (String) session.getAttribute("PSS_OPERATION");
			// Stored lowercase so that later exact comparisons match, such as validateUser testing
			// against "reset" and "unlock" and checkForAutoGenPwd testing against "reset".
			pssProps.put("OPERATION", operation.toLowerCase());
			pssProps.put("ENABLE_AUDIO_CAPTCHA", (showAudCap != null && showAudCap.equalsIgnoreCase("true")) ? true : false);
			pssProps.put("IS_FROM_LOGIN_PAGE", requestObject.optBoolean("isFromLoginPage"));
			pssProps.put("IS_FROM_END_USER_PAGE", requestObject.optBoolean("isFromEndUserPage"));

			responseObject.put("ENABLE_AUDIO_CAPTCHA", pssProps.getBoolean("ENABLE_AUDIO_CAPTCHA"));
			responseObject.put("IS_GINA", pssProps.getBoolean("IS_GINA"));
			responseObject.put("OPERATION", pssProps.getString("OPERATION"));

			String langSelectionEnabled = ADSSPPersUtil.getSyMParameter("langSelectionEnabled");

			if ("true".equalsIgnoreCase(langSelectionEnabled))
			{
				JSONArray languageList = ADSSPPersUtil.getLocaleSettings();
				// When the first locale entry has LOCALE_ID 0, its LOCALE_LANG_COUNTRY is replaced
				// with a fixed marker string. An entry without LOCALE_ID counts as 1 and is left
				// unchanged.
				if (languageList.length() > 0 && (languageList.optJSONObject(0).optInt("LOCALE_ID", 1) == 0))
				{
					languageList.optJSONObject(0).put("LOCALE_LANG_COUNTRY", "--_--");
				}
				responseObject.put("LANGUAGE_LIST", languageList);

				if (requestObject.opt("LOCALE") != null)
				{
					responseObject.put("SELECTED_LOCALE", requestObject.opt("LOCALE").toString());
				}

			}

			// Copied into props so that the error path in doSelfService can restore it into the
			// new session after the old one is invalidated.
			String redirectHomeURL = (String) session.getAttribute("REDIRECT_HOME_URL");
			if (redirectHomeURL != null && !redirectHomeURL.isEmpty())
			{
				pssProps.put("REDIRECT_HOME_URL", redirectHomeURL);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		session.setAttribute(PSS_PROPS, pssProps);
	}

	/**
	 * Handles every step of the flow. It decides whether to restart, runs pre-validation, then
	 * branches between the secure-link path and the MFA path, and between workflow and a direct
	 * action. An INVALIDATE_SESSION exception ends the flow and keeps the response already built.
	 * The session is replaced by a new one that keeps only PSS_OPERATION, MOBILE_SITE and
	 * REDIRECT_HOME_URL. RedirectException, REDIRECT_TO_MFA and DEMO_RESTRICTION go up to the
	 * caller with the session intact. Any other error goes back to the login page, the end-user
	 * page or a fresh start page, depending on flags set when the flow began.
	 */
	public static void doSelfService(HttpServletRequest request, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		JSONObject pssProps = (JSONObject) session.getAttribute(PSS_PROPS);
		try
		{
			// Starts over when no props exist yet, or when the client sends init before a user is
			// validated. A session with an already validated user ignores init and continues.
			if (pssProps == null || (!pssProps.optBoolean("IS_VALID_USER") && requestObject.optBoolean("init")))
			{
				getPSSProps(requestObject, responseObject);
				return;
			}
			// May throw on a failed captcha. It may also mark the user valid by filling props in
			// place, so the IS_VALID_USER test below sees the updated props within this same
			// request.
			doPreValidationChecks(pssProps, requestObject, responseObject);
			JSONObject mfaClientProps = (JSONObject) session.getAttribute(MFA_CLIENT_PROPS);
			if (pssProps.optBoolean("IS_VALID_USER"))
			{
				// Props become valid only after validateUser has stored LOGIN_ID. In org.json, get
				// throws for a missing key rather than returning null, and the throw would land in
				// the generic error path.
				if (pssProps.get("LOGIN_ID") != null)
				{
					// Parsing through toString accepts whichever numeric type was stored: a Long
					// from validateUser or the token's id from constructMFAEnrollmentToken.
					Long loginId = Long.parseLong(pssProps.get("LOGIN_ID").toString());
					Locale locale = ResourceBundleMgr.getInstance().getClientLocale(loginId, request);
					session.setAttribute("USER_LOCALE", locale);
					JSONObject welcomeNameJson = PersonalizeHandler.getUserDisplayName(loginId);
					responseObject.put("WELCOME_NAME", welcomeNameJson.optString("WELCOME_NAME"));
				}
				// A SECURE_LINK flag in props skips the MFA checks and goes straight to the reset
				// or unlock page. Any operation other than reset, ignoring case, is treated as
				// unlock.
				if (pssProps.optBoolean("SECURE_LINK"))
				{
					if (pssProps.getString("OPERATION").equalsIgnoreCase("reset"))
					{
						doResetPassword(requestObject, responseObject);
					}
					else
					{
						doUnlockAccount(requestObject, responseObject);
					}
				}
				else
				{
					// With no MFA result yet, the caller is sent to MFA. The catch block rethrows
					// this exact message, so the session and its props survive the detour.
					if (mfaClientProps == null || !mfaClientProps.has("MFA_STATUS"))
					{
						throw new ADSSPException("REDIRECT_TO_MFA");
					}
					JSONObject mfaStatus = mfaClientProps.getJSONObject("MFA_STATUS");
					// When MFA reports a secure link, its status goes on the result page and the
					// session is ended. The INVALIDATE_SESSION path returns the response filled
					// here without adding an error.
					if (mfaStatus.optBoolean("SECURE_LINK"))
					{
						JSONObject statusObject = new JSONObject();
						statusObject.put("STATUS", mfaStatus.getString("STATUS"));
						statusObject.put("DISPLAY_MESSAGE", mfaStatus.getString("STATUS_MESSAGE"));
						responseObject.put(LOAD, "selfservice-components/result-page");
						responseObject.put("DOMAIN_USER_NAME", pssProps.optString("DOMAIN_USER_NAME"));
						responseObject.put("DOMAIN_NAME", pssProps.optString("DOMAIN_NAME"));
						responseObject.put("SL_STATUS", statusObject);
						throw new ADSSPException("INVALIDATE_SESSION");
					}
					else
					{
						// A FAILURE status surfaces its message as the error on the restarted
						// page. A status that is neither FAILURE nor exactly "SUCCESS" runs no
						// action; only doPostValidationChecks runs.
						if (mfaStatus.has("STATUS") && mfaStatus.optString("STATUS").equalsIgnoreCase("FAILURE"))
						{
							throw new ADSSPException(mfaStatus.getString("STATUS_MESSAGE"));
						}
						else if (mfaStatus.optString("STATUS").equals("SUCCESS"))
						{
							// Stored by constructMFAEnrollmentToken during validateUser; its
							// policy and login ids drive the enrollment and disclaimer checks
							// below.
							EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
							JSONObject colValues = MFAUtil.getRequiredPCValues(enrollmentToken.getPolicyId(), new JSONArray().put("ENROLL_DURING_RP_UA"), "SSPSecurity");
							boolean enrollDuringPSS = colValues.optString("ENROLL_DURING_RP_UA").equals("1");
							JSONObject disclaimerSettings = ADSSPPersUtil.getUserDisclaimerSettings();
							String isDisclaimerEnabled = disclaimerSettings.optString("USER_DISCLAIMER_ENABLE_STATUS");
							// Only when disclaimers are enabled and this user has not accepted
							// one. The first request returns the disclaimer page and stops. A
							// follow-up request with Disclaimer set to update, in any case,
							// records acceptance and carries on within the same call.
							if ("true".equalsIgnoreCase(isDisclaimerEnabled) && !UserUtil.isUserDisclaimerAccepted(enrollmentToken.getLoginId()))
							{
								String disclaimerStatus = requestObject.optString("Disclaimer");
								if (!"update".equalsIgnoreCase(disclaimerStatus))
								{
									SelfServiceUtil.getUserDisclaimerDetails(responseObject);
									responseObject.put("DISCLAIMER_POST_URL", "/ServletAPI/accounts/selfservice");
									responseObject.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME"));
									responseObject.put("DOMAIN_USER_NAME", pssProps.optString("DOMAIN_USER_NAME"));
									responseObject.put("DOMAIN_NAME", pssProps.optString("DOMAIN_NAME"));
									return;
								}
								else
								{
									UserUtil.updateUserDislaimerStatus(enrollmentToken.getLoginId(), true);
								}
							}

							// An unenrolled user who may enroll during reset or unlock is
							// redirected to enrollment; mobile requests go to a path under the
							// request's CONTEXT_PATH. Everyone else fails with the not-enrolled
							// error.
							if (!enrollmentToken.isEnrolled())
							{
								if (enrollDuringPSS && enrollmentToken.isAbleToEnroll())
								{
									if (requestObject.optBoolean("IS_MOBILE"))
									{
										throw new RedirectException(requestObject.optString("CONTEXT_PATH") + "/accounts/authVerify");
									}
									else
									{
										throw new RedirectException("/ServletAPI/accounts/enrollment");
									}
								}
								else
								{
									throw new ADSSPException("adssp.reset_unlock.accounts.username.error_invalid_not_enrolled");
								}
							}

							// IS_WF_ENABLED was stored as the string "true" or "false", which
							// org.json's optBoolean parses. getBoolean throws if IS_NATIVE_APP is
							// missing, so the client must always send it here.
							if (pssProps.optBoolean("IS_WF_ENABLED") && !requestObject.getBoolean("IS_NATIVE_APP"))
							{
								// HIDE_CAPTCHA is a bit mask with one bit per page, and this is
								// the SQA_AUTHENTICATOR bit. Example: if that bit is 4 and
								// HIDE_CAPTCHA is 6, then 6 & 4 = 4, so the captcha is skipped.
								// With HIDE_CAPTCHA 2, 2 & 4 = 0, so the captcha is validated and
								// shown.
								Long captchaBitForSQA = MFAUtil.getDefaultCaptchaBitValues().getLong("SQA_AUTHENTICATOR");
								// A request carrying IS_WF_QUES_ANSWERED submits the workflow
								// answers. The request is created and the session ended only when
								// the captcha passes or is hidden. A failed captcha falls through,
								// and the question list is rebuilt below.
								if (requestObject.has("IS_WF_QUES_ANSWERED"))
								{
									if ((pssProps.optLong("HIDE_CAPTCHA", 0) & captchaBitForSQA) != 0 || SelfServiceUtil.validateCaptcha(requestObject, responseObject))
									{
										JSONObject status = new JSONObject();
										// The operation is matched ignoring case. Any other value
										// sends an empty status to the result page.
										if (pssProps.getString("OPERATION").equalsIgnoreCase("Reset"))
										{
											status = WorkFlowRequestHandler.createPasswordResetRequest(pssProps, requestObject);
										}
										else if (pssProps.getString("OPERATION").equalsIgnoreCase("UnLock"))
										{
											status = WorkFlowRequestHandler.createUnlockAccountRequest(pssProps, requestObject);
										}
										responseObject.put("HIDE_HELP", ADSSPPersUtil.getSyMParameter("HIDE_DU_HELP"));
										responseObject.put(LOAD, "selfservice-components/result-page");
										responseObject.put("DOMAIN_USER_NAME", pssProps.optString("DOMAIN_USER_NAME"));
										responseObject.put("DOMAIN_NAME", pssProps.optString("DOMAIN_NAME"));
										responseObject.put("WF_STATUS", status);
										throw new ADSSPException("INVALIDATE_SESSION");
									}
								}
								else
								{
									responseObject.put(LOAD, "selfservice-components/workflow-verification");
								}

								// Only questions mapped into the workflow are returned, each
								// flagged IS_SELECTED. Unmapped questions are dropped.
								JSONArray workFlowQuestions = ADQuestionsHandler.getADQuestions();
								JSONArray selectedQuestions = new JSONArray();
								for (int i = 0; i < workFlowQuestions.length(); i++)
								{
									JSONObject question = workFlowQuestions.getJSONObject(i);
									if (ADQuestionsHandler.isADQuestionMappedInWF(question.getString("QUESTION_ID")))
									{
										question.put("IS_SELECTED", true);
										selectedQuestions.put(question);
									}
								}

								responseObject.put("CAPTCHA", (pssProps.optLong("HIDE_CAPTCHA", 0) & captchaBitForSQA) == 0); // Default
																																// it
																																// is
																																// true,
																																// if
																																// hide
																																// captcha
																																// is
																																// set,
																																// false
								responseObject.put("WORKFLOW_QUESTIONS", selectedQuestions);
								responseObject.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME"));
							}
							else if (!pssProps.optBoolean("IS_WF_ENABLED") || requestObject.getBoolean("IS_NATIVE_APP"))
							{
								if (pssProps.getString("OPERATION").equalsIgnoreCase("reset"))
								{
									doResetPassword(requestObject, responseObject);
								}
								else if (pssProps.getString("OPERATION").equalsIgnoreCase("unlock"))
								{
									doUnlockAccount(requestObject, responseObject);
								}
							}
						}
					}
				}
			}
			else
			{
				// A user still not validated sees the verification page again, for example when no
				// user name was sent and validateUser never ran.
				responseObject.put(LOAD, "selfservice-components/user-verification");
			}
			doPostValidationChecks(pssProps, requestObject, responseObject);
		}
		catch (RedirectException ae)
		{
			// Caught before the generic handler, so redirects reach the caller without resetting
			// the session.
			throw ae;
		}
		catch (Exception e)
		{
			// These two cases also keep the session and let the caller handle them. The error code
			// is checked only when the exception is an ADSSPException.
			if ("REDIRECT_TO_MFA".equalsIgnoreCase(e.getMessage()) || (e instanceof ADSSPException && "DEMO_RESTRICTION".equals(((ADSSPException) e).getErrorCode())))
			{
				throw e;
			}
			// Read before invalidation, because the old session's attributes are lost afterwards.
			// A missing value becomes false in the new session.
			Boolean isMobile = (Boolean) session.getAttribute("MOBILE_SITE");
			invalidateSession(session);
			// The new session goes back into requestObject, so getPSSProps below and the finally
			// block work on it rather than on the invalidated one.
			session = request.getSession();
			requestObject.put("SESSION", session);
			session.setAttribute("PSS_OPERATION", pssProps.optString("OPERATION"));
			session.setAttribute("MOBILE_SITE", isMobile != null ? isMobile : false);
			session.setAttribute("REDIRECT_HOME_URL", pssProps.optString("REDIRECT_HOME_URL"));
			// For INVALIDATE_SESSION, the response already built by the action is returned
			// unchanged. Any other message is treated as an error to display.
			if (!"INVALIDATE_SESSION".equalsIgnoreCase(e.getMessage()))
			{
				// Flows started from the login or end-user page pass the error through the new
				// session's PSS_ERROR. They set LOAD to N/A and give the client a replacement
				// location.
				if (pssProps.optBoolean("IS_FROM_LOGIN_PAGE"))
				{
					session.setAttribute("PSS_ERROR", e.getMessage());
					responseObject.put(LOAD, "N/A");
					responseObject.put("REPLACE_LOCATION", request.getContextPath() + "/adminLogin.cc?action=authenticationFailed");
					return;
				}
				else if (pssProps.optBoolean("IS_FROM_END_USER_PAGE"))
				{
					session.setAttribute("PSS_ERROR", e.getMessage());
					session.setAttribute("showDomainUserLogin", "true");
					responseObject.put(LOAD, "N/A");
					responseObject.put("REPLACE_LOCATION", request.getContextPath() + "/showLogin.cc?action=authenticationFailed&logoutFromSSO=true&isLoadResponseInParentFrame=true");
					return;
				}
				// Otherwise the start page is rebuilt in the new session and the exception
				// message, usually a resource key, is returned as eSTATUS.
				getPSSProps(requestObject, responseObject);
				responseObject.put("eSTATUS", e.getMessage());
			}
			return;
		}
		finally
		{
			// Runs on every exit, including rethrows. By then session may be the new one, so
			// OPERATION comes from the restored PSS_OPERATION.
			if (session.getAttribute("PSS_OPERATION") != null)
			{
				responseObject.put("OPERATION", session.getAttribute("PSS_OPERATION").toString().toLowerCase());
			}
		}
	}

	/**
	 * Deletes any pending mobile-app authentication request recorded in the session and drops its
	 * auth token first. Both steps read from the session, so they must happen before invalidate.
	 */
	public static void invalidateSession(HttpSession session)
	{
		String requestId = MFAUtil.getRequestIdFromSession(session);
		if (requestId != null)
		{
			SSPMobileAppAuthenticator.deleteRequest(requestId);
		}
		AuthTokenHandler.invalidateAuthToken(session);
		session.invalidate();
	}

	/**
	 * When HIDE_CAPTCHA_EUL is set and not yet verified, a failed captcha rebuilds the start page
	 * and throws with the captcha error taken from eSTATUS. A user not yet valid, with a non-empty
	 * name, is then checked by validateUser. On success, props gain IS_VALID_USER and
	 * CAPTCHA_EUL_VERIFIED, so later requests skip both checks. validateUser throws for the
	 * failures it records, so most rejections leave this method as exceptions.
	 */
	public static void doPreValidationChecks(JSONObject props, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		if (props.optBoolean("HIDE_CAPTCHA_EUL", false) && !props.optBoolean("CAPTCHA_EUL_VERIFIED", false))
		{
			if (!SelfServiceUtil.validateCaptcha(requestObject, responseObject))
			{
				getPSSProps(requestObject, responseObject);
				throw new ADSSPException(responseObject.optString("eSTATUS"));
			}
		}
		if (!props.optBoolean("IS_VALID_USER", false))
		{
			String domainUserName = requestObject.optString("DOMAIN_USER_NAME");
			String domainName = requestObject.optString("SELECTED_DOMAIN");
			if (domainUserName.length() > 0 && validateUser(domainUserName, domainName, props.getString("OPERATION"), props, requestObject))
			{
				props.put("IS_VALID_USER", true);
				props.put("CAPTCHA_EUL_VERIFIED", true);
			}
		}
	}

	/**
	 * Adds the user's identity to the response only for validated users. getString throws if
	 * DOMAIN_USER_NAME or DOMAIN_NAME is missing from props.
	 */
	public static void doPostValidationChecks(JSONObject props, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		if (props.optBoolean("IS_VALID_USER", false))
		{
			responseObject.put("DOMAIN_USER_NAME", props.getString("DOMAIN_USER_NAME"));
			responseObject.put("DOMAIN_NAME", props.getString("DOMAIN_NAME"));
			responseObject.put("LOGIN_ID", props.optLong("LOGIN_ID"));
		}
	}

	/**
	 * Resolves the entered name to a single directory account. It checks policy permission for the
	 * operation, then block state, restriction and usage limits, and finally fills props and
	 * builds the MFA enrollment token. The finally block audits every attempt with its error key,
	 * which is empty on success. A non-empty key is thrown from finally and overrides any false
	 * return. False therefore comes back only when no key was recorded, for example when the
	 * account row has no login id.
	 */
	public static boolean validateUser(String userName, String domainName, String operation, JSONObject props, JSONObject requestObject) throws Exception
	{
		String errorMessage = "";
		try
		{
			Long policyId = null;
			// Splits the input into name and domain, and returns the lookup results in userProp.
			// The parameters are overwritten with the resolved values, so the audit in finally
			// logs the resolved name and domain.
			Hashtable names = com.adventnet.sym.adsm.common.server.util.UserUtil.getUserNameAndDomainName(userName, domainName);
			userName = (String) names.get("userName");
			domainName = (String) names.get("domainName");
			Properties userPro = (Properties) names.get("userProp");

			ArrayList userNameList = new ArrayList();
			ArrayList userDNList = new ArrayList();
			Boolean isMultipleAccountsMatched = false;
			// Both lists stay empty when the lookup returned no properties, which sends control to
			// the error branch below.
			if ((userPro != null) && (userPro.size() > 0))
			{
				if (userPro.containsKey("samAccountName"))
				{
					userNameList = (ArrayList) userPro.get("samAccountName");
				}
				if (userPro.containsKey("distinguishedName"))
				{
					userDNList = (ArrayList) userPro.get("distinguishedName");
				}
				if (userPro.containsKey("multipleAccountsMatched"))
				{
					isMultipleAccountsMatched = (Boolean) userPro.get("multipleAccountsMatched");

				}
			}

			// More than one matching account is rejected rather than picking one. The catch
			// records the key and finally rethrows it.
			if (isMultipleAccountsMatched)
			{
				errorMessage = "adssp.reset_unlock.accounts.multiple_acc_matched";
				throw new ADSSPException("adssp.reset_unlock.accounts.multiple_acc_matched");
			}
			else if ((userDNList != null && userDNList.size() > 0) && (userNameList != null && userNameList.size() > 0))
			{
				userName = (String) userNameList.get(0);

				if ((userPro.containsKey("domainName")))
					domainName = (String) userPro.get("domainName");

				String userDN = (String) userDNList.get(0);
				// The DN is lowercased before the permission check, and the lowercased form is
				// what gets saved as USER_DN.
				userDN = userDN.toLowerCase();
				ArrayList userGroups = (ArrayList) userPro.get("memberOf");
				if (userGroups == null)
					userGroups = new ArrayList();
				// primaryGroupID must be present as a list. The resolved primary group is added to
				// the memberOf list so that policy matching considers it as well.
				String primaryGroup = GroupUtil.getPrimaryGroup(domainName, (String) ((ArrayList) userPro.get("primaryGroupID")).get(0));
				if (primaryGroup != null)
					userGroups.add(primaryGroup);

				// The result holds a status flag and, when the user is allowed, the policyId that
				// governs this user.
				JSONObject hash = PolicyHandler.checkUserPermission(domainName, userDN, userGroups);
				if (!(Boolean) hash.get("status"))
				{
					errorMessage = "adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin";
					return false;
				}
				policyId = (Long) hash.get("policyId");

				JSONObject polDetails = PolicyHandler.getPolicyConfigProps(policyId);
				Boolean isRPAllowed = polDetails.getBoolean("RESET_PASSWORD");
				Boolean isUAAllowed = polDetails.getBoolean("UNLOCK_ACCOUNT");

				// The operation must be exactly lowercase reset or unlock. Example: for "reset"
				// with RESET_PASSWORD false, the user is denied even if UNLOCK_ACCOUNT is true.
				if (!((operation.equals("reset") && isRPAllowed) || (operation.equals("unlock") && isUAAllowed)))
				{
					errorMessage = "adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin";
					return false;
				}

				// Kept as a string. doResetPassword compares it with "1" to decide whether a
				// failed reset keeps the session open.
				String isRetryEnabled = MFAUtil.getRequiredPCValue(policyId, "ENABLE_RETRY", "SSPSecurity");
				props.put("IS_RETRY_ENABLED", isRetryEnabled);
				// Zero means the id is not known yet. Later steps use it to decide whether to take
				// the id from the enrollment token and whether to run the block check.
				Long loginId = 0l;

				// Stored as the string form of the flag. When workflow is on and the user has no
				// login record, one is added and its id becomes loginId.
				Boolean isWFEnabled = WorkflowConfigHandler.isWorkflowConfigured(policyId, "adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account");
				props.put("IS_WF_ENABLED", isWFEnabled.toString());
				if (isWFEnabled)
				{
					if (ADSSPUserHandler.getLoginId(userName, domainName) == null)
						loginId = ADSSPUserHandler.addDomainUser(userName, domainName);
				}

				// A found account row overrides loginId. If that row's LOGIN_ID is null, the
				// method returns false with no error key, so nothing is thrown or audited as an
				// error.
				DataObject accountDO = ADAuthHandler.getAccountDO(userName, domainName, "System");
				if (accountDO != null && !accountDO.isEmpty())
				{
					Row row = accountDO.getRow("AaaLogin");
					loginId = (Long) row.get("LOGIN_ID");
				}

				if (loginId == null)
				{
					return false;
				}
				try
				{
					// Creating the token can supply the login id for a user still at 0. Its
					// exceptions are printed and ignored.
					EnrollmentToken productEnrollmentToken = EnrollmentHandler.getProductEnrollmentToken(loginId, userName, domainName, policyId, requestObject);
					if (loginId == 0l)
					{
						loginId = productEnrollmentToken.getLoginId();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				Boolean isBlocked = false;
				// The block check runs only with a real login id. The first list element is the
				// blocked flag.
				if (loginId != 0l)
				{
					ArrayList list = MFAUtil.isUserBlocked(policyId, loginId);
					isBlocked = (Boolean) list.get(0);
				}
				if (isBlocked)
				{
					throw new ADSSPException("adssp.security.que.rp.ua.page.account.blocked");
				}

				String objectGUID = UserUtil.getReqUserAttribute(userName, domainName, "OBJECT_GUID");
				if (PolicyHandler.isUserRestricted(objectGUID))
				{
					errorMessage = "adssp.common.error.permission_denied_restrict";
					return false;
				}

				if (UserUtil.isPSSLimitExceeded(userName, domainName, operation, policyId))
				{
					// Any operation other than reset gets the unlock limit message.
					errorMessage = operation.equals("reset") ? "adssp.common.error.reset_password_limit_exceed" : "adssp.common.error.unlock_account_limit_exceed";
					return false;
				}
				// Identity, policy and security fields are written before
				// constructMFAEnrollmentToken runs. It reads POLICY_ID, DOMAIN_USER_NAME,
				// DOMAIN_NAME, LOGIN_ID, SESSION_EXPIRY_TIME, MAIL_SECURE_LINK, HIDE_CAPTCHA and
				// SEND_AUTO_GEN_PWD from props.
				fillUserIds(props, domainName, userName);
				props.put("POLICY_ID", policyId);
				props.put("DOMAIN_USER_NAME", userName);
				props.put("DOMAIN_NAME", domainName);
				props.put("LOGIN_ID", loginId);
				props.put("USER_DN", userDN);
				fillSecurityFeatures(policyId, props, requestObject);
				// Throws the not-enrolled error when the user cannot proceed to MFA. The catch
				// records it and finally rethrows it.
				constructMFAEnrollmentToken(props, requestObject);

				return true;
			}
			else
			{
				// No account was found. One specific directory error code maps to the
				// service-account message. Other lookup errors pass their message through, with
				// one server error key replaced by a custom key. No error code at all reports the
				// user as not enrolled.
				if (userPro.containsKey("ERR_CODE"))
				{
					String errVal = (String) userPro.get("ERR_CODE");
					if (errVal.equals("8007052e"))
					{
						errorMessage = "adssp.custom.error.text_service_acc_expired";
						return false;
					}

					errorMessage = (String) userPro.get("ERR_MSG");
					if (errorMessage.equals("adssp.error.native.domainutil.servers_not_operational"))
					{
						errorMessage = "adssp.custom.error.text.servers_not_operational";
					}
					return false;
				}
				else
				{
					errorMessage = "adssp.reset_unlock.accounts.username.error_invalid_not_enrolled";
					return false;
				}
			}
		}
		catch (Exception e)
		{
			errorMessage = e.getMessage();
			return false;
		}
		finally
		{
			// The audit type is empty for operations other than reset and unlock. IP_ADDRESS must
			// be in the request, because getString throws otherwise, and that throw would replace
			// the method's own result.
			String auditType = operation.equals("reset") ? "adssp.common.text.reset_pwd" : (operation.equals("unlock") ? "adssp.common.text.unlock" : "");
			AuditAPI.getInstance().addUserAttemptsAuditLog(requestObject.getString("IP_ADDRESS"), SelfServiceUtil.getSSPAccessMode(requestObject), userName, domainName, auditType, errorMessage, -1);
			if (errorMessage != null && !errorMessage.isEmpty())
			{
				throw new ADSSPException(errorMessage);
			}
		}
	}

	/**
	 * Finds the account's SID and GUID, first in the domain's stored user table by SAM account
	 * name. When no row exists, it falls back to a live directory query. If that query returns
	 * nothing, null is put for both keys, which org.json treats as removing them. Exceptions are
	 * printed and leave props unchanged.
	 */
	private static void fillUserIds(JSONObject props, String domainName, String loginName)
	{
		try
		{
			String sId = null;
			String guid = null;
			String tableName = DomainUtil.getDomainUserTableName(domainName);
			Criteria c = new Criteria(new Column(tableName, "SAM_ACCOUNT_NAME"), loginName, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(tableName, c);
			if (obj.isEmpty())
			{
				String[] attrList = { "distinguishedName", "objectSID", "objectGUID" };
				Properties p = UserUtil.getUserObjectDetails(loginName, domainName, attrList);
				if (p != null)
				{
					sId = (String) p.get("objectSID");
					guid = (String) p.get("objectGUID");
				}
			}
			else
			{
				// Only the first matching row is used.
				Row r = obj.getFirstRow(tableName);
				if (r != null)
				{
					sId = (String) r.get("SID_STRING");
					guid = (String) r.get("OBJECT_GUID");
				}
			}
			props.put("OBJECT_SID", sId);
			props.put("OBJECT_GUID", guid);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the identity object for the mapped-account lookup. On any failure it returns the
	 * partly filled object instead of throwing.
	 */
	public static JSONObject getUserDetails(JSONObject pssProps)
	{
		JSONObject userDetails = new JSONObject();
		try
		{
			userDetails.put("LOGIN_ID", pssProps.getLong("LOGIN_ID"));
			userDetails.put("LOGON_NAME", pssProps.getString("DOMAIN_USER_NAME"));
			userDetails.put("DOMAIN_NAME", pssProps.getString("DOMAIN_NAME"));
			userDetails.put("DIRECTORY_TYPE_ID", IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return userDetails;
	}

	/**
	 * Reads the policy's security columns into props and sets the session timeout. The values are
	 * cast to String, so the policy store must return strings for HIDE_ANSWER and
	 * SESSION_EXPIRY_TIME. HIDE_CAPTCHA keeps its stored type and is later read with optLong. An
	 * exception stops filling at that point and is only printed.
	 */
	private static void fillSecurityFeatures(Long policyId, JSONObject props, JSONObject requestObject)
	{
		try
		{
			HttpSession session = (HttpSession) requestObject.get("SESSION");
			JSONArray colNames = new JSONArray();
			colNames.put("HIDE_ANSWER");
			colNames.put("HIDE_CAPTCHA");
			colNames.put("SESSION_EXPIRY_TIME");
			colNames.put("SEND_AUTO_GEN_PWD");

			JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
			String confirmAns = (String) colValues.get("HIDE_ANSWER");
			props.put("CONFIRM_ANS", confirmAns);
			props.put("HIDE_CAPTCHA", colValues.get("HIDE_CAPTCHA"));
			props.put("SEND_AUTO_GEN_PWD", colValues.get("SEND_AUTO_GEN_PWD"));

			String sesExpTime = (String) colValues.get("SESSION_EXPIRY_TIME");
			props.put("SESSION_EXPIRY_TIME", sesExpTime);
			// SESSION_EXPIRY_TIME is in minutes, and "-1" leaves the container's timeout
			// unchanged. Example: a value of "5" gives 5 * 60 + 10 = 310 seconds of allowed
			// inactivity.
			if (!sesExpTime.equals("-1"))
			{
				int time = (Integer.parseInt(sesExpTime) * 60) + 10; // 10 secs
				// added to
				// session expiry
				session.setMaxInactiveInterval(time);
			}
			// MAIL_SECURE_LINK comes from the VERIFICATION_CODE module flags.
			// constructMFAEnrollmentToken later copies it into the MFA client props.
			JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
			props.put("MAIL_SECURE_LINK", json.get("MAIL_SECURE_LINK"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Applies only to reset with SEND_AUTO_GEN_PWD equal to "1". It sends a generated password and
	 * resets the user's block count whatever the send outcome. It returns true only for a status
	 * of success in any case. Any exception, including a missing props key, yields false.
	 */
	public static boolean checkForAutoGenPwd(JSONObject props, JSONObject request, JSONObject result)
	{
		try
		{
			String operation = props.getString("OPERATION");
			Long policyId = props.getLong("POLICY_ID");
			long loginId = props.getLong("LOGIN_ID");
			String sendAutoGenPwd = props.getString("SEND_AUTO_GEN_PWD");
			if (!operation.equals("reset") || !sendAutoGenPwd.equals("1"))
			{
				return false;
			}
			String status = SelfServiceUtil.sendAutoGenPwd(request, props, result);
			MFAUtil.resetBlockCount(policyId, loginId);
			if (!status.equalsIgnoreCase("success"))
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private static void doResetPassword(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.get("SESSION");
		JSONObject pssProps = (JSONObject) session.getAttribute(PSS_PROPS);
		Long captchaBitValueForRU = MFAUtil.getDefaultCaptchaBitValues().getLong("RESET_AND_UNLOCK_PAGE");
		JSONObject result = new JSONObject();
		responseObject.put("DOMAIN_USER_NAME", pssProps.getString("DOMAIN_USER_NAME"));
		responseObject.put("DOMAIN_NAME", pssProps.getString("DOMAIN_NAME"));
		if (checkForAutoGenPwd(pssProps, requestObject, result))
		{
			if (!result.getString("status").equals("error"))
			{
				SecureLinkHandler.clearSecureLink(pssProps);
			}
			setResultPageResponse(result, pssProps, requestObject, responseObject);
			if (result.optString("DISPLAY_MESSAGE").length() > 0)
			{
				responseObject.put("DISPLAY_MESSAGE", result.optString("DISPLAY_MESSAGE"));
			}
			// The session stays open only when the status is error, the operation is reset and
			// retry is "1". Any other combination ends it.
			if (!result.getString("status").equals("error") || !pssProps.getString("OPERATION").equalsIgnoreCase("reset") || !pssProps.getString("IS_RETRY_ENABLED").equals("1"))
			{
				throw new ADSSPException("INVALIDATE_SESSION");
			}
		}
		else if (requestObject.has("NEW_PASSWORD") && ((pssProps.optLong("HIDE_CAPTCHA", 0) & captchaBitValueForRU) != 0 || SelfServiceUtil.validateCaptcha(requestObject, responseObject)))
		{
			PasswordSelfServiceResult.doAction(requestObject, result, pssProps);
			if (result.getString("status").equals("error") && pssProps.getString("IS_RETRY_ENABLED").equals("1"))
			{
				// Marks a failed attempt kept open for retry. Rendering the form in the else
				// branch removes the mark.
				pssProps.put("OPERATION_FAILED", "true");
			}
			if (!result.getString("status").equals("error"))
			{
				SecureLinkHandler.clearSecureLink(pssProps);
			}
			setResultPageResponse(result, pssProps, requestObject, responseObject);
			// IS_VPN_ENABLED must be in props, because getBoolean throws otherwise. Only when it
			// is true is the new password from props echoed in the response.
			if (pssProps.getBoolean("IS_VPN_ENABLED"))
			{
				responseObject.put("NEW_PASSWORD", pssProps.getString("NEW_PASSWORD"));
			}
			responseObject.put("IS_VPN_ENABLED", pssProps.getBoolean("IS_VPN_ENABLED"));
			if (!result.getString("status").equals("error") || !pssProps.getString("IS_RETRY_ENABLED").equals("1"))
			{
				throw new ADSSPException("INVALIDATE_SESSION");
			}
			else
			{
				// Retry case: the client learns that retry is on and whether the reset limit has
				// now been reached.
				responseObject.put("IS_RETRY_ENABLED", pssProps.optString("IS_RETRY_ENABLED").equals("1"));
				responseObject.put("IS_RESET_LIMIT_EXCEEDED", SelfServiceHandler.isPSSLimitExceeded(pssProps.getString("DOMAIN_USER_NAME"), pssProps.getString("DOMAIN_NAME"), "reset", Long.valueOf(pssProps.optLong("POLICY_ID"))));
			}
		}
		else
		{
			// Setting "0" makes checkForAutoGenPwd return false from now on in this session, so
			// the next submission goes through NEW_PASSWORD instead of sending another generated
			// password.
			pssProps.put("SEND_AUTO_GEN_PWD", "0");
			pssProps.remove("OPERATION_FAILED");
			JSONArray cols = new JSONArray();
			cols.put("HIDE_LINK_ACCOUNTS");
			cols.put("MAKE_AD_OPTIONAL");
			JSONObject vals = MFAUtil.getRequiredPCValues(pssProps.getLong("POLICY_ID"), cols, "SSPPolicyGeneral");
			// MAKE_AD_OPTIONAL and HIDE_LINK_ACCOUNTS default to "0" when the policy has no value.
			String isADOptional = vals.optString("MAKE_AD_OPTIONAL", "0");
			responseObject.put("CAPTCHA", (pssProps.optLong("HIDE_CAPTCHA") & captchaBitValueForRU) == 0);
			responseObject.put("ENABLE_AUDIO_CAPTCHA", pssProps.optBoolean("ENABLE_AUDIO_CAPTCHA"));
			responseObject.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME"));
			// The user's mapped accounts for this policy and operation are matched and localized
			// with the request's resource bundle.
			responseObject.put("ACCOUNTS_LIST", SelfServiceUtil.getMatchedAccountsList(IDMEntityMappedAppsHandler.getMappedUserAccounts(Long.valueOf(pssProps.getLong("POLICY_ID")), getUserDetails(pssProps), pssProps.getString("OPERATION")), ResourceBundleMgr.getInstance().getBundle(requestObject)));
			responseObject.put("HIDE_LINK_ACCOUNTS", vals.optString("HIDE_LINK_ACCOUNTS", "0"));
			responseObject.put("MAKE_AD_OPTIONAL", isADOptional);
			responseObject.put(LOAD, "selfservice-components/reset-password");
			responseObject.put("POLICY_ID", pssProps.getLong("POLICY_ID"));
			responseObject.put("DOMAIN_PASSWORD_POLICY", SelfServiceUtil.getPwdPolicy(requestObject, pssProps.getString("DOMAIN_USER_NAME"), pssProps.getString("DOMAIN_NAME")));
			responseObject.put("PASSWORD_PROPS", SelfServiceUtil.getPasswordProperties(pssProps.getString("DOMAIN_USER_NAME"), pssProps.getString("DOMAIN_NAME"), pssProps.getLong("POLICY_ID"), requestObject));
		}
	}

	/**
	 * Runs the unlock when the request has an unlock key and the captcha passes or is hidden.
	 * After any result, success or error, the session is ended through INVALIDATE_SESSION, so
	 * unlock has no retry. Otherwise it renders the unlock form with the same policy-driven fields
	 * as the reset form.
	 */
	private static void doUnlockAccount(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.get("SESSION");
		JSONObject pssProps = (JSONObject) session.getAttribute(PSS_PROPS);
		Long captchaBitValueForRU = MFAUtil.getDefaultCaptchaBitValues().getLong("RESET_AND_UNLOCK_PAGE");
		JSONObject result = new JSONObject();
		responseObject.put("DOMAIN_USER_NAME", pssProps.getString("DOMAIN_USER_NAME"));
		responseObject.put("DOMAIN_NAME", pssProps.getString("DOMAIN_NAME"));
		if (requestObject.has("unlock") && ((pssProps.optLong("HIDE_CAPTCHA", 0) & captchaBitValueForRU) != 0 || SelfServiceUtil.validateCaptcha(requestObject, responseObject)))
		{
			PasswordSelfServiceResult.doAction(requestObject, result, pssProps);
			if (result.getString("status").equals("error") && pssProps.getString("OPERATION").equalsIgnoreCase("reset") && pssProps.getString("IS_RETRY_ENABLED").equals("1"))
			{
				pssProps.put("OPERATION_FAILED", "true");
			}
			if (!result.getString("status").equals("error"))
			{
				SecureLinkHandler.clearSecureLink(pssProps);
			}

			setResultPageResponse(result, pssProps, requestObject, responseObject);
			throw new ADSSPException("INVALIDATE_SESSION");
		}
		else
		{
			JSONArray cols = new JSONArray();
			cols.put("HIDE_LINK_ACCOUNTS");
			cols.put("MAKE_AD_OPTIONAL");
			JSONObject vals = MFAUtil.getRequiredPCValues(pssProps.getLong("POLICY_ID"), cols, "SSPPolicyGeneral");
			String isADOptional = vals.optString("MAKE_AD_OPTIONAL", "0");
			responseObject.put("CAPTCHA", (pssProps.optLong("HIDE_CAPTCHA") & captchaBitValueForRU) == 0);
			responseObject.put("ENABLE_AUDIO_CAPTCHA", pssProps.optBoolean("ENABLE_AUDIO_CAPTCHA"));
			responseObject.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME"));
			responseObject.put("ACCOUNTS_LIST", SelfServiceUtil.getMatchedAccountsList(IDMEntityMappedAppsHandler.getMappedUserAccounts(Long.valueOf(pssProps.getLong("POLICY_ID")), getUserDetails(pssProps), pssProps.getString("OPERATION")), ResourceBundleMgr.getInstance().getBundle(requestObject)));
			responseObject.put("HIDE_LINK_ACCOUNTS", vals.optString("HIDE_LINK_ACCOUNTS", "0"));
			responseObject.put("MAKE_AD_OPTIONAL", isADOptional);
			// The literal key has the same value as the LOAD constant.
			responseObject.put("LOAD", "selfservice-components/unlock-account");
			responseObject.put("POLICY_ID", pssProps.getLong("POLICY_ID"));
		}
	}

	/**
	 * Flattens result.STATUS.STATUS, an array of objects keyed by provider, into lists of
	 * succeeded and failed accounts. Each entry's HOST_NAME, or else HOST_DISPLAY_NAME, or else
	 * the user's domain, becomes DOMAIN_NAME and SOURCE. Entries with eSTATUS are failures. result
	 * must hold a STATUS object. A missing inner array yields two empty lists.
	 */
	public static void setResultPageResponse(JSONObject result, JSONObject pssProps, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		JSONObject status = result.getJSONObject("STATUS");
		status.optJSONObject("notifyStatus");
		JSONArray rpStatus = status.optJSONArray("STATUS");
		JSONArray succeededAccounts = new JSONArray();
		JSONArray failedAccounts = new JSONArray();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		if (rpStatus != null)
		{
			JSONObject statusDetail = new JSONObject();
			for (int i = 0; i < rpStatus.length(); i++)
			{
				statusDetail = rpStatus.getJSONObject(i);
				// One status object can hold several providers; each key yields one account entry.
				Iterator it = statusDetail.keys();
				while (it.hasNext())
				{
					String provider = (String) it.next();
					JSONObject providerDetails = statusDetail.getJSONObject(provider);
					JSONObject account = new JSONObject();
					if (providerDetails.has("HOST_NAME"))
					{
						account.put("DOMAIN_NAME", providerDetails.getString("HOST_NAME"));
					}
					else if (providerDetails.has("HOST_DISPLAY_NAME"))
					{
						account.put("DOMAIN_NAME", providerDetails.getString("HOST_DISPLAY_NAME"));
					}
					else
					{
						account.put("DOMAIN_NAME", pssProps.getString("DOMAIN_NAME"));
					}

					if (providerDetails.has("DOMAIN_USER_NAME"))
					{
						account.put("DOMAIN_USER_NAME", providerDetails.getString("DOMAIN_USER_NAME"));
					}
					else
					{
						account.put("DOMAIN_USER_NAME", pssProps.getString("DOMAIN_USER_NAME"));
					}
					account.put("DISPLAY_MESSAGE", providerDetails.getString("DISPLAY_MESSAGE"));
					account.put("SOURCE", account.optString("DOMAIN_NAME"));
					if (providerDetails.has("eSTATUS"))
					{
						failedAccounts.put(account);
						
						// The account is already in the failed list, but it is the same object, so
						// the list entry picks up this change. The domain password policy is
						// attached only when the provider matches the localized directory label
						// and the message is the password-policy key.
						if (provider.equalsIgnoreCase(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory")) && account.getString("DISPLAY_MESSAGE").equalsIgnoreCase("adssp.error.native.reset.password_policy"))
						{
							account.put("DOMAIN_PASSWORD_POLICY", SelfServiceUtil.getPwdPolicy(requestObject, pssProps.getString("DOMAIN_USER_NAME"), pssProps.getString("DOMAIN_NAME")));
						}
					}
					else
					{
						succeededAccounts.put(account);
					}
				}
			}
		}
		responseObject.put("HIDE_HELP", ADSSPPersUtil.getSyMParameter("HIDE_DU_HELP"));
		responseObject.put("LOAD", "selfservice-components/result-page");
		responseObject.put("SUCCEEDED_ACCOUNTS", succeededAccounts);
		responseObject.put("FAILED_ACCOUNTS", failedAccounts);
	}

	/**
	 * Builds the enrollment token from props and the request. The user may proceed when fully
	 * enrolled, or when partially enrolled with enrollment allowed during reset or unlock on a
	 * non-mobile request. In that case the token and the MFA client props are stored in the
	 * session. Otherwise the not-enrolled error is thrown. A factor count of 0 from the policy is
	 * treated as 1.
	 */
	private static void constructMFAEnrollmentToken(JSONObject pssProps, JSONObject requestObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");

		JSONArray enrollmentModules = new JSONArray();
		JSONArray mfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(pssProps.getLong("POLICY_ID"), requestObject, false, "SSPMFAVerificationsSettings", true);
		int noOfFactors = MFAUtil.getRequiredPCValues(pssProps.getLong("POLICY_ID"), new JSONArray().put("MFA_NO_OF_FACTORS"), "SSPSecurity").optInt("MFA_NO_OF_FACTORS");
		if (noOfFactors == 0)
		{
			noOfFactors = 1;
		}
		enrollmentModules.put(new JSONObject().put("MODULE_TABLE", "SSPMFAVerificationsSettings").put("NO_OF_FACTORS", noOfFactors).put("AUTH_DETAILS", mfaAuthDetails));

		// These keys are placed on requestObject before it is passed to the EnrollmentToken
		// constructor below.
		requestObject.put("ENROLL_MODULES", enrollmentModules);
		requestObject.put("UNSUPPORTED_ENROLL_METHODS", Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MFA_ENROLL_METHODS));
		requestObject.put("RESPONSE_API", "/ServletAPI/accounts/selfservice");

		String userName = pssProps.getString("DOMAIN_USER_NAME");
		String domainName = pssProps.getString("DOMAIN_NAME");

		EnrollmentToken enrollmentToken = new EnrollmentToken(Long.valueOf(pssProps.getLong("LOGIN_ID")), Long.valueOf(pssProps.getLong("POLICY_ID")), userName, domainName, requestObject);

		JSONObject colValues = MFAUtil.getRequiredPCValues(enrollmentToken.getPolicyId(), new JSONArray().put("ENROLL_DURING_RP_UA"), "SSPSecurity");
		boolean enrollDuringPSS = colValues.optString("ENROLL_DURING_RP_UA").equals("1");

		// A fully enrolled user always passes. A partial enrollment passes only if the user can
		// enroll, the policy's ENROLL_DURING_RP_UA is "1" and the request is not mobile.
		if (enrollmentToken.isEnrolled() || (enrollmentToken.isPartiallyEnrolled() && enrollmentToken.isAbleToEnroll() && enrollDuringPSS && !requestObject.optBoolean("IS_MOBILE")))
		{
			pssProps.put("LOGIN_ID", enrollmentToken.getLoginId());

			if (!enrollmentToken.isEnrolled())
			{
				pssProps.put("IS_PARTIAL_ENROLLMENT", true);
			}

			if (requestObject.optBoolean("IS_MOBILE"))
			{
				SelfServiceUtil.checkMobileSiteUnsupportedAuths(enrollmentToken, noOfFactors);
			}

			session.setAttribute("ENROLLMENT_TOKEN", enrollmentToken);

			JSONObject mfaClientProps = new JSONObject();
			mfaClientProps.put("OPERATION", pssProps.getString("OPERATION"));
			mfaClientProps.put("IS_GINA", String.valueOf(pssProps.get("IS_GINA")));
			mfaClientProps.put("SESSION_EXPIRY_TIME", pssProps.getString("SESSION_EXPIRY_TIME"));
			mfaClientProps.put("ERROR_API", "/ServletAPI/accounts/selfservice");
			mfaClientProps.put("REDIRECT_TO", "/ServletAPI/accounts/selfservice");
			mfaClientProps.put("MAIL_SECURE_LINK", pssProps.get("MAIL_SECURE_LINK"));
			mfaClientProps.put("MANDATORY_AUTHS", enrollmentToken.getMandatoryEnrolledAuths());
			mfaClientProps.put("OPTIONAL_AUTHS", enrollmentToken.getOptionalEnrolledAuths());

			if (!enrollmentToken.isEnrolled())
			{
				// A partial enrollment with no mandatory or optional enrolled methods offers the
				// partially enrolled ones as optional. The factor count is capped at what is
				// available. Example: the policy needs 2, the user has 1 mandatory and 0 optional,
				// so the count becomes 1. If both are 0, the count becomes 0 and is stored as 1
				// below.
				if ((enrollmentToken.getOptionalEnrolledAuths().size() == 0) && (enrollmentToken.getMandatoryEnrolledAuths().size() == 0))
				{
					mfaClientProps.put("OPTIONAL_AUTHS", enrollmentToken.getPartiallyEnrolledAuths());
				}
				int enrolledFactors = enrollmentToken.getMandatoryEnrolledAuths().size() + mfaClientProps.getJSONArray("OPTIONAL_AUTHS").length();
				noOfFactors = (enrolledFactors < noOfFactors) ? enrolledFactors : noOfFactors;
			}
			mfaClientProps.put("MFA_NO_OF_FACTORS", noOfFactors == 0 ? 1 : noOfFactors);
			mfaClientProps.put("HIDE_CAPTCHA", pssProps.get("HIDE_CAPTCHA"));
			mfaClientProps.put("SEND_AUTO_GEN_PWD", pssProps.get("SEND_AUTO_GEN_PWD"));
			mfaClientProps.put("ENABLE_AUDIO_CAPTCHA", pssProps.get("ENABLE_AUDIO_CAPTCHA"));

			session.setAttribute(PasswordSelfServiceController.MFA_CLIENT_PROPS, mfaClientProps);
		}
		else
		{
			throw new ADSSPException("adssp.reset_unlock.accounts.username.error_invalid_not_enrolled");
		}
	}
}
