/*
 * Runs one step of SAML single sign-on: it loads the request data stored under the SAML_REQ_ID
 * parameter and uses its AUTHENTICATION_METHOD to choose the IdP-initiated or SP-initiated flow.
 * Both flows take the app name and config identifier from request parameters first and fall back
 * to the stored data. They then check that SSO is enabled for the configuration and for the user's
 * policy before handing off to SSOSAMLHandler.setSAMLResponse. Output is produced by including
 * JSPs whose paths come from getSamlResponseFormPath. Failures are logged at INFO and end on the
 * error JSP, except an expired certificate, which sets a saml_error attribute and shows the
 * response form instead.
 */
package com.calvodex.idmf.fw.iamapps.client.sso;

import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMEntityMappedAppsHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLHandler;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLRequestHandler;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLUtil;

import java.io.IOException;
import java.security.cert.CertificateExpiredException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IDMSAMLAuthenticationServlet extends HttpServlet
{
	
	private static Logger logger=Logger.getLogger("IDMFLogger");
		
	
	protected void doGet(HttpServletRequest request ,HttpServletResponse response) throws ServletException,IOException
	{
		// GET is routed to doPost, so both verbs go through the same flow dispatch.
		this.doPost(request, response);
	}

	protected void doPost(HttpServletRequest request ,HttpServletResponse response) throws ServletException,IOException
	{
		try
		{
			String samlReqID = request.getParameter("SAML_REQ_ID");
			JSONObject samlRequestData = SSOSAMLHandler.getSAMLReqData(samlReqID);
			// optString yields an empty string when AUTHENTICATION_METHOD is absent, which matches
			// neither flow name and so leads to the error page instead of throwing.
			String authMethod=samlRequestData.optString("AUTHENTICATION_METHOD");
			if(authMethod.equalsIgnoreCase("idpInitiatedSSO"))
			{
				idpInitiatedSSO(request,response);
			}
			else if(authMethod.equalsIgnoreCase("spInitiatedSSO"))
			{
				spInitiatedSSO(request,response);
			}
			else
			{
				includeErrorPage(request, response);
			}
		}
		catch (Exception e)
		{
			// Only failures before dispatch reach here in practice, since both flows catch their
			// own exceptions.
			logger.log(Level.INFO, "Exception :: ", e);
			includeErrorPage(request, response);
		}
	}
	/**
	 * Builds and renders a SAML response that the identity provider starts itself; no incoming
	 * AuthnRequest is read, and relayState stays null all the way to setSAMLResponse.
	 */
	private void idpInitiatedSSO(HttpServletRequest request, HttpServletResponse response)
	{
		String appName = null;
		String appConfigId=null; 
		String configIdentifier =null;
		String relayState=null;
		Long objectId=null;
		JSONObject userLoginDetails = new JSONObject();
		JSONObject samlResponseFormJSPPath = new JSONObject();
			
		try
		{
			samlResponseFormJSPPath=IDMAPIFactory.getInstance().getIdmApplicationsImpl().getSamlResponseFormPath();
			// With a sign-out attribute present, the response form is included here and processing
			// still carries on below.
			if(request.getAttribute("isSignOut")!=null)
			{
				request.getRequestDispatcher(samlResponseFormJSPPath.getString("SAML_RESP_FORM_JSP_PATH")).include(request,response);
			}
			request.setAttribute("mTCall", "idpInitiatedSSO");
			String samlReqID = request.getParameter("SAML_REQ_ID");
			JSONObject samlRequestData = SSOSAMLHandler.getSAMLReqData(samlReqID);
			// A request parameter wins over stored data; with no APP_NAME parameter and no stored
			// APP_NAME, optString gives an empty string.
			appName = ((request.getParameter("APP_NAME") != null) ? request.getParameter("APP_NAME") : samlRequestData.optString("APP_NAME"));
			configIdentifier=((request.getParameter("CONFIG_IDENTIFIER") != null) ? request.getParameter("CONFIG_IDENTIFIER") : samlRequestData.optString("CONFIG_IDENTIFIER"));
			appConfigId=IDMAppHandler.getAppConfigIdForSSOApp(configIdentifier);
			// The configuration-level check runs before any user lookup, so a disabled
			// configuration never reaches the user login details.
			if(!SSOSAMLHandler.isSSOModuleEnabled(appConfigId))
			{
				logger.log(Level.INFO,"SAMLSSOLogin is not enable for this configuration : {0} : {1}", new String[] { appName, appConfigId});
				request.getRequestDispatcher(samlResponseFormJSPPath.getString("SAML_RESP_ERROR_JSP_PATH")).include(request,response);
				return;
			}
			
			// Saves the resolved app name as providerName against this request id.
			SSOSAMLHandler.storeRequestData(samlReqID,"providerName",appName);
			IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			userLoginDetails = idmApplicationsInterface.getUserLoginDetails(request);
			
			// optBoolean is false when IS_VALID_USER is missing, so a user who is not logged in
			// skips response building and only gets the plain form.
			if (userLoginDetails.optBoolean("IS_VALID_USER"))
			{
				objectId=userLoginDetails.getLong("OBJECTID");
				// A second gate beyond the configuration check: the user's OBJECTID must map to a
				// policy that enables SSO for this configuration.
				if(!IDMEntityMappedAppsHandler.isSSOModuleEnabledForEntity("POLICY",objectId,appConfigId))
				{
					logger.log(Level.INFO, "No policy enabled for SAMLSSOLogin to this provider :{0} :{1}" , new String[] {appName,appConfigId});
					request.setAttribute("isPolicyUser",false);
					request.getRequestDispatcher(samlResponseFormJSPPath.getString("SAML_RESP_ERROR_JSP_PATH")).include(request,response);
					return;
				}
				
				JSONObject samlProps = SSOSAMLHandler.getSAMLIssuerProps(request, appConfigId);
				SSOSAMLHandler.setSAMLResponse(request, response, samlProps, appName, appConfigId, relayState,userLoginDetails);	
		
			}
			
			// Reached both after a response was set and when the user is not valid, so the same
			// form JSP serves both cases.
			request.getRequestDispatcher(samlResponseFormJSPPath.getString("SAML_RESP_FORM_JSP_PATH")).include(request, response);

		}
		catch(CertificateExpiredException ce)
		{
			// The message key is handed to the form JSP as saml_error; if that include also fails,
			// the error is only logged.
			request.setAttribute("saml_error","ads.iamapps.alert.cert_expired_alert_end_user");
			try 
			{
				request.getRequestDispatcher(samlResponseFormJSPPath.getString("SAML_RESP_FORM_JSP_PATH")).include(request,response);
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, "Exception :: ", e);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception :: ", e);
			includeErrorPage(request, response);
		}
	}

	/**
	 * Handles an AuthnRequest sent by a service provider; the request and relay state are
	 * persisted so a later call for the same SAML_REQ_ID can finish the flow without the original
	 * parameters.
	 */
	private void spInitiatedSSO(HttpServletRequest request, HttpServletResponse response)
	{
		String appName = null;
		String configIdentifier=null;
		String appConfigId=null; 
		String relayState=null;
		String samlRequest=null;
		Long objectId=null;
		JSONObject userLoginDetails = new JSONObject();
		JSONObject samlResponseFormJSPPath = new JSONObject();

		try
		{
			samlResponseFormJSPPath=IDMAPIFactory.getInstance().getIdmApplicationsImpl().getSamlResponseFormPath();
			if(request.getAttribute("isSignOut")!=null)
			{
				request.getRequestDispatcher(samlResponseFormJSPPath.getString("SAML_RESP_FORM_JSP_PATH")).include(request, response);
			}
			request.setAttribute("mTCall", "spInitiatedSSO");
			String samlReqID= request.getParameter("SAML_REQ_ID");
			JSONObject samlRequestData = SSOSAMLHandler.getSAMLReqData(samlReqID);
			appName = ((request.getParameter("APP_NAME") != null) ? request.getParameter("APP_NAME") : samlRequestData.optString("APP_NAME"));
			configIdentifier=((request.getParameter("CONFIG_IDENTIFIER") != null) ? request.getParameter("CONFIG_IDENTIFIER") : samlRequestData.optString("CONFIG_IDENTIFIER"));
			appConfigId=IDMAppHandler.getAppConfigIdForSSOApp(configIdentifier);
			if(!SSOSAMLHandler.isSSOModuleEnabled(appConfigId))
			{
				logger.log(Level.INFO,"SAMLSSOLogin is not enable for this configuration : {0} :{1}", new String[] { appName, appConfigId});
				request.getRequestDispatcher(samlResponseFormJSPPath.getString("SAML_RESP_ERROR_JSP_PATH")).include(request,response);
				return;
			}
			
			
			// The fallback reads the stored SAML_RESPONSE key, the same key a fresh SAMLRequest
			// parameter is saved under below, so a follow-up call reuses the earlier request.
			samlRequest=((request.getParameter("SAMLRequest") != null) ? request.getParameter("SAMLRequest") : samlRequestData.optString("SAML_RESPONSE"));
			relayState=((request.getParameter("RelayState") != null) ? request.getParameter("RelayState") : samlRequestData.optString("RELAY_STATE"));

			JSONObject updateSAMLReqData = new JSONObject();
			// The stored request is overwritten only when a new one arrived, while RELAY_STATE and
			// providerName are rewritten on every call.
			if(request.getParameter("SAMLRequest")!= null)
			{
				updateSAMLReqData.put("SAML_RESPONSE", samlRequest);
			}
			updateSAMLReqData.put("RELAY_STATE", relayState);
			updateSAMLReqData.put("providerName", appName);
			SSOSAMLHandler.storeRequestData(samlReqID, updateSAMLReqData);
			IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			userLoginDetails = idmApplicationsInterface.getUserLoginDetails(request);
			if (userLoginDetails.optBoolean("IS_VALID_USER"))
			{
				objectId=userLoginDetails.getLong("OBJECTID");
			
				if(!IDMEntityMappedAppsHandler.isSSOModuleEnabledForEntity("POLICY",objectId,appConfigId))
				{
					logger.log(Level.INFO, "No policy enabled for SAMLSSOLogin to this provider :{0} :{1}" , new String[] {appName,appConfigId});
					request.setAttribute("isPolicyUser",false);
					request.getRequestDispatcher(samlResponseFormJSPPath.getString("SAML_RESP_ERROR_JSP_PATH")).include(request,response);
					return;
				}
				// An empty or null decode result clears the stored data for this id before the
				// error page is shown.
				String decodedSAMLRequest = SSOSAMLUtil.decode(samlRequest);
				if(decodedSAMLRequest==null || decodedSAMLRequest.equals(""))
				{
					SSOSAMLHandler.deleteRequestData(samlReqID);
					request.getRequestDispatcher(samlResponseFormJSPPath.getString("SAML_RESP_ERROR_JSP_PATH")).include(request,response);
					return;
				}
				
				JSONObject samlProps = SSOSAMLRequestHandler.parseAuthnRequest(decodedSAMLRequest, request ,appConfigId);
				// For this one app name, getString throws if AssertionConsumerServiceURL is
				// missing, which the general catch turns into the error page; an empty value is
				// caught by the explicit check.
				if (appName.equalsIgnoreCase("zoho")) {

					String acs_url = samlProps.getString("AssertionConsumerServiceURL");
					if (acs_url == null || acs_url.isEmpty()) {

						logger.log(Level.INFO, "SSOSAMLAction ACS_URL is null for : {0} :{1}", new String[]{appName, appConfigId});
						request.getRequestDispatcher(samlResponseFormJSPPath.getString("SAML_RESP_ERROR_JSP_PATH")).include(request, response);
						return;
					}
				} 
				// samlProps here come from the parsed AuthnRequest, unlike the IdP flow, which
				// builds them from issuer properties.
				SSOSAMLHandler.setSAMLResponse(request, response, samlProps, appName, appConfigId, relayState,userLoginDetails);	
			}
			
			request.getRequestDispatcher(samlResponseFormJSPPath.getString("SAML_RESP_FORM_JSP_PATH")).include(request, response);

		}
		catch(CertificateExpiredException ce)
		{
			request.setAttribute("saml_error","ads.iamapps.alert.cert_expired_alert_end_user");
			try
			{
				request.getRequestDispatcher(samlResponseFormJSPPath.getString("SAML_RESP_FORM_JSP_PATH")).include(request,response);
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, "Exception :: ", e);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception :: ", e);
			includeErrorPage(request, response);
		}
	}

	/**
	 * Catches and logs its own failures so it can be called from catch blocks without throwing
	 * again; the JSP paths are fetched afresh because callers may fail before obtaining them.
	 */
	private void includeErrorPage(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject paths = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getSamlResponseFormPath();
			request.getRequestDispatcher(paths.getString("SAML_RESP_ERROR_JSP_PATH")).include(request,response);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception :: ", e);
		}
	}
}
