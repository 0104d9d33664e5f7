/*
 * Serves the MFA endpoints. doAuthenticate sends an already logged-in user to authorization.do,
 * hands a session holding MFA_CLIENT_PROPS to MFAController, and otherwise reports an expired
 * session. checkStatus polls a mobile-app push approval or ends the password self-service session.
 * Both first enrich a JSON request with client, device and connection details through
 * parseRequest. checkForTFA answers in plain text (TRUE, FALSE or EXCEPTION) whether a
 * base64-encoded user is licensed, permitted and has TFA identities configured. One shared
 * instance comes from a double-checked lock.
 */
package com.calvodex.adssp.client.mfa;

import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.calvodex.adssp.client.selfservice.pss.PasswordSelfServiceServlet;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.mfa.MFAController;
import com.calvodex.adssp.server.mfa.RedirectException;
import com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceController;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

public class MFAServlet
{
	private static Logger logger = Logger.getLogger(MFAServlet.class.getName());

	/**
	 * Volatile makes the double-checked lock in getInstance safe across threads.
	 */
	private static volatile MFAServlet instance = null;

	public static MFAServlet getInstance()
	{
		if(instance == null)
		{
			synchronized (MFAServlet.class)
			{
				if(instance == null)
				{
					instance = new MFAServlet();
				}
			}
		}
		return instance;
	}

	public void doAuthenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, JSONException
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			parseRequest(request, requestObject);
			// The "init" request attribute is copied in so the layout check below and the
			// controller can read it; optBoolean treats a Boolean true or the string "true" as
			// set.
			if(request.getAttribute("init") != null)
			{
				requestObject.put("init", request.getAttribute("init"));
			}
			if(request.getUserPrincipal() != null)
			{
				responseObject.put("LOAD", "N/A");
				responseObject.put("REPLACE_LOCATION", request.getContextPath() + "/authorization.do");
			}
			else if(request.getSession().getAttribute("MFA_CLIENT_PROPS") != null)
			{
				String operation = (String) request.getSession().getAttribute("PSS_OPERATION");
				// Custom layout texts are loaded only on the init call, and only for a PSS
				// operation other than TWOFACTOR.
				if(requestObject.optBoolean("init") && operation != null && ! operation.equalsIgnoreCase("TWOFACTOR"))
				{
					PasswordSelfServiceServlet.getInstance().getCustomLayoutTexts(request, responseObject);
				}
				MFAController.doAuthenticate(requestObject, responseObject);
				responseObject.put("IS_RTL", UserUtil.isRTLEnabled(request));
			}
			else
			{
				// Mobile requests are forwarded to the mobile expiry page, and the method returns
				// so no JSON is written after the forward.
				if(MobileUtil.isMobileForward(request))
				{
					request.getRequestDispatcher("/m/mSessionExpiry").forward(request, response);
					return;
				}
				responseObject.put("LOAD", "N/A");
				responseObject.put("REPLACE_LOCATION", request.getContextPath() + "/AccountSession.cc");
			}
		}
		catch(RedirectException re)
		{
			// A RedirectException carries its own redirect; returning here keeps a body from being
			// written after it.
			re.doRedirect(request, response);
			return;
		}
		catch(Exception e)
		{
			// The exception message, possibly null, goes to the client under eSTATUS.
			responseObject.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseText(request, response, responseObject);
	}

	public void checkStatus(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, JSONException
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{        
			CommonUtil.parseRequest(request, requestObject);
			parseRequest(request, requestObject);
			JSONObject mfaProps = (JSONObject) request.getSession().getAttribute("MFA_PROPS");
			// Polling needs all three: the checkAuthStatus flag, MFA_PROPS in the session and a
			// REQUEST_ID. A "deny" answer marks the session's MFA_PROPS object in place.
			if(requestObject.has("checkAuthStatus") && mfaProps != null && requestObject.has("REQUEST_ID"))
			{
				SSPMobileAppAuthenticator.checkOneAuthStatus(requestObject.getString("REQUEST_ID"), responseObject);
				if(responseObject.optString("ONE_AUTH_STATUS").equalsIgnoreCase("deny"))
				{
					mfaProps.put("IS_AUTH_DENIED", true);
				}
			}
			else if(requestObject.optBoolean("deleteRequest"))
			{
				// deleteRequest set to true invalidates the password self-service session.
				PasswordSelfServiceController.invalidateSession(request.getSession());
			}
		}
		catch(Exception e)
		{
			responseObject.put("eSTATUS", e.getMessage());
			logger.log(Level.SEVERE,e.getMessage());
			CommonUtil.setResponseText(request, response, responseObject);
			return;
		}
		CommonUtil.setResponseText(request, response, responseObject);
	}

	/**
	 * Adds device, client and connection details under fixed keys. If one lookup throws, the keys
	 * after it are skipped while the earlier ones stay. SESSION holds the HttpSession itself, and
	 * getSession creates one if none exists.
	 */
	public void parseRequest(HttpServletRequest request, JSONObject requestObject)
	{
		try
		{
			requestObject.put("IS_NATIVE_APP",MobileUtil.isNativeApp(request));
			requestObject.put("IS_MOBILE",MobileUtil.isMobileForward(request));
			requestObject.put("IS_MOBILE_ACCESS",MobileUtil.isMobileAccess(request));
			requestObject.put("MOBILE_PROVIDER",MobileUtil.getMobileProvider(request));
			requestObject.put("USER_AGENT",request.getHeader("User-Agent"));
			requestObject.put("IS_MFA_SUPPORTED",MobileUtil.isMFASupportedApp(request));
			requestObject.put("NON_SUPPORTED_LIST",MobileUtil.getNonSupportedList(request));
			requestObject.put("SESSION", request.getSession());
			requestObject.put("IP_ADDRESS", com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(request));
			requestObject.put("HOST", request.getRemoteHost());
			requestObject.put("REQUEST_URI",request.getRequestURI());
			requestObject.put("APP_VERSION", request.getHeader("App-Version"));
			requestObject.put("SERVER_PORT",request.getServerPort());
			requestObject.put("REQUEST_SCHEME",request.getScheme());
			requestObject.put("CONTEXT_PATH", request.getContextPath());
			requestObject.put("IS_NATIVE_ADSQA_SUPPORT",MobileUtil.isADSQASupported(request));
		} 
		catch (Exception e)
		{            
			e.printStackTrace();
		}
	}

	public void checkForTFA(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		JSONObject requestObject = new JSONObject();
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			String domainName = request.getParameter("domain");
			String loginName = request.getParameter("loginName");
			// Both parameters are MIME base64, decoded with the platform default charset. A
			// missing parameter makes decode throw, so the answer becomes EXCEPTION.
			byte[] decodedDomain = Base64.getMimeDecoder().decode(domainName);
			String decodedDomainStr = new String(decodedDomain);
			byte[] decodedName = Base64.getMimeDecoder().decode(loginName);
			String decodedNameStr = new String(decodedName);
			/**
			 * 1. TFA Applications(Test paramater) Login name can be name or name@domain or domain\name
			 * 2. In the example, domain name can be any of the following. test.com(D), 1234(N), TB4YXd997oXl4T4ezlDC(P)
			 */
			if(decodedNameStr.contains("@") || decodedNameStr.contains("\\")){
				Hashtable h = UserUtil.getUserNameAndDomainName(decodedNameStr,decodedDomainStr);
				decodedNameStr = (String)h.get("userName");
				decodedDomainStr = (String)h.get("domainName");
				if(decodedNameStr.contains("@")){
					int atIndex = decodedNameStr.indexOf("@");
					decodedDomainStr = decodedNameStr.substring( atIndex+1 );
					decodedNameStr = decodedNameStr.substring(0,atIndex);
				}
			}
			/**
			 * 3. ADSSP will handle 1 and 2 internally and will convert domain name to the value D and pass it to getAccountDO method
			 */
			JSONObject domainDetails = DomainHandler.getDomainDetails(decodedDomainStr);
			// An unknown domain yields an empty name, and status stays FALSE.
			String domain = domainDetails.has("DOMAIN_NAME")?domainDetails.getString("DOMAIN_NAME"):"";
			String status = "FALSE";
			if(!domain.equals("")){
				LicenseManager licenseMgr = LicenseManager.getInstance();
				//checking license is present or not
				Boolean isModuleLicensed = "T".equals(licenseMgr.getUserType())?true:!LicenseUtil.isLicenseMessageNeeded();
				if(isModuleLicensed){
					Boolean isLicenseExceeded = false;
					// The user count is checked only when getAccountDO returns nothing for this
					// name. isUserCountExceeded reports an exceeded count by throwing
					// ADSSPException.
					if(ADAuthHandler.getAccountDO(decodedNameStr,domain, "system").isEmpty()){
						try
						{	//checking the user count is exceeded or not
							LicenseUtil.isUserCountExceeded();
						}
						catch(ADSSPException ae)
						{
							isLicenseExceeded = true;
						}
					}
					if(!isLicenseExceeded){
						String objectGUID = UserUtil.getReqUserAttribute(decodedNameStr, domain, "OBJECT_GUID");
						//checking whether user restriction is configured or not
						if(!PolicyHandler.isUserRestricted(objectGUID)){
							Hashtable h = PolicyHandler.checkPermission(domain, decodedNameStr);
							// An empty permission table or one holding eSTATUS gives EXCEPTION,
							// while a successful check without a policyId stays FALSE.
							if(!h.isEmpty() && !h.containsKey("eSTATUS") ){
								Long policyId = (Long)h.get("policyId");
								if(policyId != null){
									// checking particular user can be able to access the application
									JSONArray userTFAProps = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "SSPWinTFAVerificationsSettings", true);
									// TRUE only when at least one TFA identity is configured under
									// the user's policy.
									if(userTFAProps.length() > 0){
										status = "TRUE";
									}
								}
							}
							else{
								status = "EXCEPTION";
							}
						}
					}
				}
			}
			// The reply is one plain-text line, not JSON.
			response.getWriter().println(status);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				// Any failure, including a decoding or lookup error, is answered with EXCEPTION.
				response.getWriter().println("EXCEPTION");
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}
}
