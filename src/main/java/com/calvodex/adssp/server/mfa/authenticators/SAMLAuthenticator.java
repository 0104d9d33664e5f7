/*
 * Runs SAML identity-provider verification as one factor of multi-factor authentication, and backs
 * the admin screens that configure it. On a first doAuthenticate call, sendSAMLRequest builds the
 * access URL and relay state, and setSAMLIDPPropsinRequest stores a pending request and returns
 * the IdP redirect URL. When the IdP answers, samlMFADispatch validates the pending request
 * through checkSAMLReqValid and checks the asserted subject through verifySamlSubject. It then
 * writes the outcome as SAML_MFA_STATUS into the session's MFA_PROPS and redirects back, so the
 * next doAuthenticate call reads that outcome instead of sending again. These steps share the
 * session objects MFA_PROPS and MFA_CLIENT_PROPS, which must already be present when a request is
 * sent.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SAMLAuthenticator implements MultiFactAuthenticatorInterface
{

	static Logger logger = Logger.getLogger(SAMLAuthenticator.class.getName());

	/**
	 * Asks the IdP handler for a login URL and request id, then stores a pending-request record
	 * under that id. The record holds the login id, the operation, the whole request object and an
	 * absolute expiry. Any failure is printed and an empty object is returned, so a caller reading
	 * SAML_REDIRECT_URL from it will then throw.
	 */
	public static JSONObject setSAMLIDPPropsinRequest(JSONObject requestObject, String accessUrl, Long authConfigId, String relayState)
	{
		try
		{
			JSONObject samlRequestProps = SAMLIDPAuthHandler.getIDPLoginUrl(MFAConfigurationHandler.MFA_AUTH_MODE_BIT, accessUrl, authConfigId, relayState);
			// SESSION holds the HttpSession object itself, as put there by parseRequest.
			HttpSession session = (HttpSession) requestObject.opt("SESSION");
			JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			JSONObject mfaClientProps = (JSONObject) session.getAttribute("MFA_CLIENT_PROPS");
			Long loginId = mfaProps.getLong("LOGIN_ID");
			String operation = mfaClientProps.getString("OPERATION");
			JSONObject data = new JSONObject();
			data.put("LOGIN_ID", loginId);
			data.put("REQUEST_ID", samlRequestProps.getString("IDP_SAML_REQUEST_ID"));
			data.put("OPERATION", operation);
			data.put("PARAMS", requestObject);
			Long sessExpTime = mfaProps.getLong("SESSION_EXPIRY_TIME");
			// SESSION_EXPIRY_TIME is in minutes; for example, 15 gives now plus 15 * 60 * 1000 =
			// 900000 ms.
			data.put("EXPIRY_TIME", System.currentTimeMillis() + (sessExpTime * 60 * 1000));
			// checkSAMLReqValid reads this record back by REQUEST_ID and tests EXPIRY_TIME and
			// PARAMS.
			SAMLIDPAuthHandler.setSAMLReqProps(data);
			// Keeps the issuer URL in the session under an attribute named by the request id.
			session.setAttribute(samlRequestProps.getString("IDP_SAML_REQUEST_ID"), samlRequestProps.getString("ISSUER_URL"));
			return samlRequestProps;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return new JSONObject();

	}

	/**
	 * Copies the non-empty listed keys into a new IdP configuration, adds a fixed auth class and
	 * the relay-state flag, then saves it. It re-reads the saved entry by URL_CONFIG_ID and maps
	 * its AUTH_CONFIG_ID to the policy. Returns false if the save fails or no AUTH_CONFIG_ID comes
	 * back.
	 */
	public static Boolean saveSAMLIDPProviderSettings(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		// The bundle is fetched before the try so the catch can use it; a missing or wrong-typed
		// LOCALE throws out of the method instead.
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.get("LOCALE"));
		try
		{
			JSONObject samlIDPRequestDetail = requestObject;
			JSONObject samlIDPConfigDetails = new JSONObject();
			/* Generic IDP Settings Start */
			String[] samlIDPProps = { "ISSUER_URL", "LOGIN_URL", "LOGOUT_URL", "PUBLIC_KEY", "AUTH_MODE_NAME", "AUTH_CONFIG_ID", "URL_CONFIG_ID",
					"IDP_AUTHENTICATOR_ID", "IDP_PROVIDER_LOGO", "IDP_PROVIDER_LOGO_NAME", "IDP_PROVIDER_LOGO_PATH", "IDP_PROVIDER_NAME", "UPDATE_AUTH_CONFIG_ID",
					"SAML_LOGOUT_REQ_SIGNED", "SAML_LOGOUT_RES_SIGNED", "SAML_LOGOUT_REQ_SIGNED", "SAML_LOGOUT_RES_SIGNED" };
			int samlDPPropsLength = samlIDPProps.length;
			for (int i = 0; i < samlDPPropsLength; i++)
			{
				// optString yields an empty string for absent keys, so missing and blank values
				// are both left out of the configuration.
				if (samlIDPRequestDetail.optString(samlIDPProps[i]).length() > 0)
				{
					samlIDPConfigDetails.put(samlIDPProps[i], samlIDPRequestDetail.getString(samlIDPProps[i]));
				}
			}
			samlIDPConfigDetails.put("SAML_AUTH_CLASS", "com.adventnet.sym.adsm.common.webclient.api.SSPSAMLApi");
			samlIDPConfigDetails.put("IS_RELAY_STATE_MAND", "true");
			/* Generic IDP Settings End */
			if (SAMLIDPAuthHandler.saveSAMLIDPSettings(samlIDPConfigDetails))
			{
				// A request without URL_CONFIG_ID throws here and ends in the catch below.
				String urlConfigId = samlIDPConfigDetails.getString("URL_CONFIG_ID");
				JSONObject savedIDPDetails = SAMLIDPAuthHandler.getSAMLConfigDetails(urlConfigId);
				if (savedIDPDetails.has("AUTH_CONFIG_ID"))
				{
					MFAConfigurationHandler.setAuthConfigVsPolicyMapping(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID, policyId,
							savedIDPDetails.getLong("AUTH_CONFIG_ID"));
					return true;
				}
				return false;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			// Every exception in the block, whatever its cause, is reported to the caller with the
			// invalid-certificate message.
			responseObject.put("eSTATUS", rb.getString("adssp.mfa.saml.certificate.invalid_certificate"));
			return false;
		}
	}

	public static void sendSAMLRequest(Long policyId, JSONObject requestObject, JSONObject responseObject)
	{
		try
		{
			Long authConfigId = MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID, policyId);
			JSONObject prop = new JSONObject();
			AccessURLHandler.getAccessURLProperties(prop);
			// parseRequest stores SERVER_PORT as a number; appending "" turns it into text for the
			// comparisons below.
			String portNumber = requestObject.get("SERVER_PORT") + "";
			// Default ports are dropped from the URL: 443 gives "", while 8443 gives ":8443".
			if (!portNumber.equals("80") && !portNumber.equals("443"))
			{
				portNumber = ":" + portNumber;
			}
			else
			{
				portNumber = "";
			}
			String context = prop.optString("CONTEXT");
			if (context.length() != 0)
			{
				// Adds a leading slash if the context lacks one; an empty context adds nothing.
				context = context.startsWith("/") ? context : "/" + context;
			}
			String accessUrl = requestObject.getString("REQUEST_SCHEME") + "://" + prop.optString("SERVER_NAME") + portNumber + context;
			String relayState = accessUrl + "/factorAuth";
			String ua = requestObject.getString("USER_AGENT").toLowerCase();
			String requestUri = requestObject.getString("REQUEST_URI");
			// The mobile check comes first, so a request gets at most one of the mSite or GINA
			// suffixes.
			if (MobileUtil.isUserAgentMobile(ua) && !MobileUtil.isMobileSiteAccessRestricted("") && requestUri.contains("/m"))
			{
				relayState = relayState + "/mSite";
			}
			else if ((requestObject.opt("isGina") != null) && requestObject.getString("isGina").equalsIgnoreCase("true"))
			{
				relayState = relayState + "/GINA";
			}
			// samlMFADispatch later looks for the substrings mSite and GINA in the session's
			// SAML_RELAY_STATE to choose where to redirect.
			relayState = relayState + "/MFA_AUTH";
			JSONObject samlReqProps = setSAMLIDPPropsinRequest(requestObject, accessUrl, authConfigId, relayState);
			String samlRedirectUrl = samlReqProps.getString("SAML_REDIRECT_URL");
			// When no URL containing "http" came back, the response is left without
			// REPLACE_LOCATION.
			if (samlRedirectUrl.contains("http") || samlRedirectUrl.contains("https"))
			{
				responseObject.put("REPLACE_LOCATION", samlRedirectUrl);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Resolves a SAML user name into login and domain names through UserUtil. It throws an
	 * Exception whose message is an i18n key when no domain is found or more than one account
	 * matches. verifySamlSubject catches that and treats the subject as missing.
	 */
	public static JSONObject getLoginNameDomainName(String samlUserName) throws Exception
	{
		JSONObject userDetails = new JSONObject();
		try
		{
			boolean isMultipleAccountsMatched = false;
			Hashtable names = UserUtil.getUserNameAndDomainName(samlUserName, "");
			String loginName = (String) names.get("userName");
			String domainName = (String) names.get("domainName");
			userDetails.put("userName", loginName);
			userDetails.put("domainName", domainName);
			Properties userProp = (Properties) names.get("userProp");
			if (userProp != null)
			{
				// The property is unboxed directly, so it is expected to hold a Boolean whenever
				// userProp is present.
				isMultipleAccountsMatched = (Boolean) userProp.get("multipleAccountsMatched");
			}
			if ((domainName == null) || (domainName.length() == 0))
			{
				throw new Exception("adssp.login.common.error.no_such_account_for_choosen_domain");
			}
			else if (isMultipleAccountsMatched)
			{
				throw new Exception("adssp.login.common.error.multiple_accounts_matched");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return userDetails;
	}

	/**
	 * Handles the IdP's return in a fixed order: pending-request check, operation, protocol check,
	 * subject check, status recording, then redirect. Any exception is only printed, so the
	 * response may be left uncommitted.
	 */
	public static void samlMFADispatch(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
	{
		try
		{
			JSONObject prop = new JSONObject();
			AccessURLHandler.getAccessURLProperties(prop);
			String reqProtocol = request.getScheme();
			String prodProtocol = prop.getString("PROTOCOL");
			JSONObject mfaProps = (JSONObject) request.getSession().getAttribute("MFA_PROPS");
			String operation = "Reset";
			String contextPath = request.getContextPath();
			String ua = request.getHeader("User-Agent").toLowerCase();
			Boolean invalidLoginFlow = Boolean.parseBoolean((String) request.getAttribute("invalidLoginFlow"));
			// An unknown or expired pending request, or a session without MFA_PROPS, is sent to
			// the reset page, the mobile expiry action or the expiry JSP.
			if ((!checkSAMLReqValid(request)) || (mfaProps == null))
			{
				String forward = invalidLoginFlow ? "/accounts/Reset"
						: (MobileUtil.isUserAgentMobile(ua) && !MobileUtil.isMobileSiteAccessRestricted("")) ? "/mSessionExpiry.do"
								: "/jsp/accounts/SessionExpire.jsp";
				request.getRequestDispatcher(forward).forward(request, response);
				return;
			}
			if ((mfaProps != null) && (mfaProps.optString("OPERATION").equalsIgnoreCase("UnLock")))
			{
				operation = "UnLock";
			}
			// The request scheme must match the configured PROTOCOL, for example https against
			// https, or the error page is shown.
			if (!reqProtocol.equalsIgnoreCase(prodProtocol))
			{
				request.setAttribute("isPolicyUser", false);
				context.getRequestDispatcher("/errorPage.do").forward(request, response);
				return;
			}
			// A statusMessage already set on the request skips the subject check and is kept as
			// the failure reason.
			if (request.getAttribute("statusMessage") == null)
			{
				verifySamlSubject(request, response);
			}
			if (request.getAttribute("statusMessage") != null)
			{
				logger.log(Level.INFO, "Error while SAML MFA Authentication :: " + request.getAttribute("statusMessage"));
				String statusMessage = "adssp.login.common.error.saml_auth_failed";
				// The detailed reason is only logged; the session records the generic failure key.
				mfaProps.put("SAML_MFA_STATUS", statusMessage);
			}
			else if (request.getAttribute("statusMessage") == null)
			{
				// doAuthenticate compares this value case-insensitively with SUCCESS.
				mfaProps.put("SAML_MFA_STATUS", "SUCCESS");
			}
			Boolean hideMobileSite = false;
			// When the parameter is unset, the mobile site is treated as shown.
			if (ADSSPPersUtil.getSyMParameter("HIDE_MOBILE_SITE") != null)
			{
				hideMobileSite = Boolean.valueOf(ADSSPPersUtil.getSyMParameter("HIDE_MOBILE_SITE"));
			}
			String relayState = (String) request.getSession().getAttribute("SAML_RELAY_STATE");
			String userAgentPath = "/accounts/authVerify?operation=" + operation;
			// Example: a mobile agent, with the site neither hidden nor restricted and mSite in
			// the relay state, goes to /m/mSelfService?operation=Reset. A GINA flag or relay state
			// gives /accounts/authVerify?operation=UnLock&isGina=true for an UnLock operation.
			if (MobileUtil.isUserAgentMobile(ua) && (!hideMobileSite) && (!MobileUtil.isMobileSiteAccessRestricted(request.getRequestURI()))
					&& relayState.contains("mSite"))
			{
				userAgentPath = "/m/mSelfService?operation=" + operation;
			}
			else if (((request.getSession().getAttribute("IS_GINA") != null) && (Boolean) request.getSession().getAttribute("IS_GINA"))
					|| relayState.contains("GINA"))
			{
				userAgentPath = userAgentPath + "&isGina=true";
			}
			response.sendRedirect(contextPath + userAgentPath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the pending record by the REQUEST_ID request attribute; getSAMLReqProps fills data
	 * in place. It returns false when no PARAMS exist, and true when the expiry has not passed.
	 * Any parse error also returns false.
	 */
	public static boolean checkSAMLReqValid(HttpServletRequest request)
	{
		try
		{
			JSONObject data = new JSONObject();
			data.put("REQUEST_ID", request.getAttribute("REQUEST_ID"));
			SAMLIDPAuthHandler.getSAMLReqProps(data);
			if (!data.has("PARAMS"))
			{
				return false;
			}
			// PARAMS and EXPIRY_TIME are read back as text, so both are parsed here.
			JSONObject params = new JSONObject(data.getString("PARAMS"));
			// A SESSION_EXPIRY_TIME of -1 in the stored parameters accepts the request even after
			// EXPIRY_TIME has passed.
			if ((System.currentTimeMillis() <= Long.parseLong(data.getString("EXPIRY_TIME"))) || (Long.parseLong(params.getString("SESSION_EXPIRY_TIME")) == -1))
			{
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Compares the session user's DOMAIN_USER_NAME and DOMAIN_NAME with the resolved SAML subject,
	 * ignoring case, so "JDoe" matches "jdoe". On a mismatch, an empty subject or an existing
	 * statusMessage, it audits the failure, applies enrollment blocking and sets a failure key. On
	 * a match with no prior message, statusMessage stays null, which samlMFADispatch reads as
	 * success.
	 */
	public static void verifySamlSubject(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		HttpSession session = request.getSession();
		try
		{
			String statusMessage = "adssp.security.saml.rp.ua.account.incorrect";
			JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			String loginName = mfaProps.getString("DOMAIN_USER_NAME");
			String domainName = mfaProps.getString("DOMAIN_NAME");
			String samlDomainName = "";
			String samlUserName = session.getAttribute("SAML_USER_NAME") != null ? (String) session.getAttribute("SAML_USER_NAME") : "";
			JSONObject userDetails = new JSONObject();
			try
			{
				// A failed lookup leaves userDetails empty, so both names become "" and the
				// no-subject branch applies.
				userDetails = getLoginNameDomainName(samlUserName);
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, "User not found : " + e.getMessage());
			}
			samlUserName = userDetails.optString("userName", "");
			samlDomainName = userDetails.optString("domainName", "");
			logger.log(Level.INFO, "LoginName : " + loginName);
			logger.log(Level.INFO, "SAML USER NAME : " + samlUserName);
			logger.log(Level.INFO, "DomainName : " + domainName);
			logger.log(Level.INFO, "SAML DOMAIN NAME : " + samlDomainName);
			// A status already set on the request takes precedence over the mismatch keys chosen
			// below.
			statusMessage = (String) request.getAttribute("statusMessage");
			if (("".equals(samlUserName)) || ("".equals(samlDomainName)))
			{
				statusMessage = statusMessage != null ? statusMessage : "adssp.security.saml.rp.ua.account.no_subject_received";
			}
			else if ((!loginName.equalsIgnoreCase(samlUserName)) || (!domainName.equalsIgnoreCase(samlDomainName)))
			{
				statusMessage = statusMessage != null ? statusMessage : "adssp.security.saml.rp.ua.account.invalid_saml_subject_recieved";
			}
			if (statusMessage != null)
			{
				Long loginId = mfaProps.getLong("LOGIN_ID");
				Long policyId = mfaProps.getLong("POLICY_ID");
				JSONObject requestObject = new JSONObject();
				// Both parsers fill one object, so the audit and blocking calls see the common
				// fields plus the mobile, session and address details.
				CommonUtil.parseRequest(request, requestObject);
				parseRequest(request, requestObject);
				SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.saml_idp_authentication", 0, statusMessage);
				// enrollBlocking records this failed attempt; only when it reports the account as
				// blocked does the user see that message instead of the generic failure.
				JSONObject prop = MFAUtil.enrollBlocking(loginId, policyId, false, "audit.action.saml_idp_authentication", requestObject);
				String errorMsg = prop.optString("statusMsg");
				if (errorMsg.equals("adssp.security.que.rp.ua.page.account.blocked"))
				{
					statusMessage = errorMsg;
				}
				else
				{
					statusMessage = "adssp.login.common.error.saml_auth_failed";
				}
				// The received subject is cleared only on failure; a success leaves these
				// attributes in place.
				session.removeAttribute("SAML_USER_NAME");
				session.removeAttribute("SAML_DOMAIN_NAME");
			}
			request.setAttribute("statusMessage", statusMessage);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any unexpected error becomes the generic SAML failure, so samlMFADispatch still
			// records a failed outcome.
			request.setAttribute("statusMessage", "adssp.login.common.error.saml_auth_failed");
		}
	}

	/**
	 * Returns "TRUE" for every argument, so every user counts as enrolled for this factor.
	 */
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject)
	{
		return "TRUE";
	}

	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
	}

	/**
	 * Works in two phases keyed on SAML_MFA_STATUS. Without it, the method sends a SAML request,
	 * requires REPLACE_LOCATION and asks the client to load the verify-saml view. With it, success
	 * is signalled by throwing ADSSPException("VERIFICATION_SUCCESS") after setting sSTATUS, and
	 * failure by throwing the stored key.
	 */
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		// optLong gives 0 when MFA_PROPS lacks LOGIN_ID.
		requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
		if (mfaProps.has("SAML_MFA_STATUS"))
		{
			if (mfaProps.getString("SAML_MFA_STATUS").equalsIgnoreCase("SUCCESS"))
			{
				responseObject.put("sSTATUS", "SUCCESS");
				throw new ADSSPException("VERIFICATION_SUCCESS");
			}
			else
			{
				throw new ADSSPException(mfaProps.getString("SAML_MFA_STATUS"));
			}
		}
		// The policy comes from the session's ENROLLMENT_TOKEN, which must be present at this
		// point.
		sendSAMLRequest(enrollmentToken.getPolicyId(), requestObject, responseObject);
		if (!responseObject.has("REPLACE_LOCATION"))
		{
			throw new ADSSPException("adssp.login.common.error.saml_auth_failed");
		}
		responseObject.put("LOAD", "verify-saml");
	}

	/**
	 * Fills the keys that sendSAMLRequest and setSAMLIDPPropsinRequest read: SESSION, USER_AGENT,
	 * REQUEST_URI, SERVER_PORT and REQUEST_SCHEME. It also adds mobile and client details. An
	 * exception is printed, and keys after the failing one stay unset.
	 */
	public static void parseRequest(HttpServletRequest request, JSONObject requestObject)
	{
		try
		{
			requestObject.put("IS_NATIVE_APP", MobileUtil.isNativeApp(request));
			requestObject.put("IS_MOBILE", MobileUtil.isMobile(request));
			requestObject.put("IS_MOBILE_ACCESS", MobileUtil.isMobileAccess(request));
			requestObject.put("MOBILE_PROVIDER", MobileUtil.getMobileProvider(request));
			requestObject.put("USER_AGENT", request.getHeader("User-Agent"));
			requestObject.put("IS_MFA_SUPPORTED", MobileUtil.isMFASupportedApp(request));
			requestObject.put("NON_SUPPORTED_LIST", MobileUtil.getNonSupportedList(request));
			requestObject.put("SESSION", request.getSession());
			requestObject.put("IP_ADDRESS", com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(request));
			requestObject.put("HOST", request.getRemoteHost());
			requestObject.put("REQUEST_URI", request.getRequestURI());
			requestObject.put("APP_VERSION", request.getHeader("App-Version"));
			requestObject.put("SERVER_PORT", request.getServerPort());
			requestObject.put("REQUEST_SCHEME", request.getScheme());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Lists all IdPs and, when the policy already has a configuration, returns it with the
	 * policies sharing it. Otherwise it offers the MFA_AUTH configurations, cut down to one entry.
	 * It also returns a new id, the login and logout paths, the access URL and a base64 relay
	 * state.
	 */
	public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		responseObject.put("SAMLIDPAuthDetails", SAMLIDPAuthHandler.getSAMLIdpList());
		Long configId = MFAConfigurationHandler.getConfigId(authId, policyId);
		if (configId != null)
		{
			responseObject.put("CONFIG_ID", configId);
			responseObject.put("CONFIGURED_POLICIES", MFAConfigurationHandler.getPoliciesForConfig(configId, authId));
			responseObject.put("SAMLIDPConfigDetails", SAMLIDPAuthHandler.getSAMLConfigurations(configId));
		}
		else
		{
			JSONObject samlConfigurations = SAMLIDPAuthHandler.getSAMLConfigurations("MFA_AUTH");
			// Keeps whichever key the iterator yields first when several MFA_AUTH configurations
			// exist.
			if (samlConfigurations.length() > 1)
			{
				String key = samlConfigurations.keys().next();
				samlConfigurations = new JSONObject().put(key, samlConfigurations.getJSONObject(key));
			}
			responseObject.put("CONFIGURED_POLICIES", new JSONArray());
			responseObject.put("SAMLIDPConfigDetails", samlConfigurations);
		}
		// A fresh unique identifier is offered for a new configuration's URL id.
		responseObject.put("URL_CONFIG_ID_GEN", ProductUniqueSeqGenerator.generateUniqueIdentifier());
		String samlLoginPath = SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL");
		String samlLogoutPath = SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGOUT_URL");
		JSONObject accessUrlProps = new JSONObject();
		AccessURLHandler.getAccessURLProperties(accessUrlProps);
		// Unlike sendSAMLRequest, this URL uses the configured PORT_NO and PROTOCOL rather than
		// those of the current request.
		String portNumber = accessUrlProps.get("PORT_NO") + "";
		if (!portNumber.equals("80") && !portNumber.equals("443"))
		{
			portNumber = ":" + portNumber;
		}
		else
		{
			portNumber = "";
		}
		String context = (String) accessUrlProps.get("CONTEXT");
		if (context.length() != 0)
		{
			context = context.startsWith("/") ? context : "/" + context;
		}
		String accessUrl = accessUrlProps.get("PROTOCOL") + "://" + accessUrlProps.get("SERVER_NAME") + portNumber + context;
		String relayState = SSOSAMLHandler.base64Encode(accessUrl + samlLoginPath + "/LoginAuth");
		responseObject.put("SAML_LOGIN_PATH", samlLoginPath);
		responseObject.put("SAML_LOGOUT_PATH", samlLogoutPath);
		responseObject.put("RELAY_STATE", relayState);
		responseObject.put("ACCESS_URL", accessUrl);
		// True when at least one LOGIN_AUTH configuration exists.
		responseObject.put("IS_LOGON_SSO_CONFIGURED", SAMLIDPAuthHandler.getSAMLConfigurations("LOGIN_AUTH").length() > 0);
	}

	/**
	 * Adds the display name of the IdP linked to the enrollment token's policy; any failure is
	 * logged and IDP_AUTH_NAME is left unset.
	 */
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		try
		{
			HttpSession session = (HttpSession) requestObject.opt("SESSION");
			EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
			responseObject.put("IDP_AUTH_NAME", getConfiguredIDPName(enrollmentToken.getPolicyId()));
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error while fetching SAML IDP Name");
			e.printStackTrace();
		}

	}

	/**
	 * Walks every configuration under the policy's config id, and the last one visited decides the
	 * name. The result is an empty string when nothing is configured or an error occurs.
	 */
	public String getConfiguredIDPName(Long policyId)
	{
		String idpAuthName = "";
		try
		{
			Long configId = MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID, policyId);
			if (configId != null)
			{
				JSONObject samlConfigurations = SAMLIDPAuthHandler.getSAMLConfigurations(configId);
				if (samlConfigurations.length() > 0)
				{
					Iterator it = samlConfigurations.keys();
					while (it.hasNext())
					{
						String samlConfigId = it.next().toString();
						JSONObject samlConfiguration = samlConfigurations.optJSONObject(samlConfigId);
						// A "Custom SAML" authenticator is shown by its IDP_PROVIDER_NAME; any
						// other authenticator is shown by its own name.
						idpAuthName = "Custom SAML".equals(samlConfiguration.optString("IDP_AUTHENTICATOR"))
								? samlConfiguration.optString("IDP_PROVIDER_NAME")
								: samlConfiguration.optString("IDP_AUTHENTICATOR");
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return idpAuthName;
	}

}
