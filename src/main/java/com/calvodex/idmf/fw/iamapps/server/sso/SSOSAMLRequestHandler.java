/*
 * Recognises SAML single sign-on requests on a servlet path, buffers their SAML parameters in a
 * server-side store, and parses AuthnRequest XML. isValidToSAMLLogin takes the app name and
 * configuration identifier from the path and calls setRequestAttribs. That call stores SAMLRequest
 * and RelayState under a generated ID, which it puts in the SAML_REQ_ID request attribute.
 * isValidToSAMLLogin then fills the caller's JSON with login attributes and stores them under that
 * same ID. parseAuthnRequest works on its own: it unmarshals AuthnRequest XML, returns its issuer,
 * ID and resolved consumer URL, and sets the SERVICE_URL request attribute.
 */
package com.calvodex.idmf.fw.iamapps.server.sso;

import com.calvodex.idmf.fw.iamapps.server.IDMAppHandler;
import com.calvodex.idmf.fw.util.IDMStringUtil;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SSOSAMLRequestHandler extends SSOSAMLConstants {

  private static final Logger LOGGER = Logger.getLogger("IDMFLogger");
  
/**
 * Returns true only when the path names an app whose configuration has SSO enabled. Any exception,
 * including one from a path with fewer than two segments after the servlet path, is logged and
 * yields false.
 */
public static Boolean isValidToSAMLLogin(HttpServletRequest request, JSONObject samlSSOAttribs) throws Exception {
	    try {
	        String servletPath = (request != null) ? request.getServletPath().toString() : null;
	        String contextPath = (request != null) ? request.getContextPath().toString() : null;
	        if (servletPath != null && !servletPath.equals("")) {
	            String uri = request.getRequestURI();
	            // Example: context /app, servlet /sso and URI /app/sso/portal/42 leave portal/42,
	            // giving app name portal and configuration identifier 42.
	            String iamAppLocatePath = uri.replace(contextPath + servletPath + "/", "");
	            String[] iamAppPathLocation = iamAppLocatePath.split("/");
	            String iamAppName = iamAppPathLocation[0];
	            String iamURLConfigId = iamAppPathLocation[1];
	            LOGGER.log(Level.INFO, "SAMLSSO Login for {0} of configuration {1}", new String[] { iamAppName, iamURLConfigId });
	            if ((iamAppName != null) && !iamAppName.equals("")) {
	                iamAppName = IDMStringUtil.queryEscape(iamAppName);
	                if (SSOSAMLHandler.isSSOModuleEnabledForSamlApp(iamURLConfigId)) {
	                    String appConfigId = IDMAppHandler.getAppConfigIdForSSOApp(iamURLConfigId);
	                    Long appId = (Long) IDMAppHandler.getAppConfigProperty(Long.parseLong(appConfigId), "APP_ID");
	                    // Must run before SAML_REQ_ID is read below, since it sets that attribute
	                    // when SAMLRequest or RelayState is present.
	                    setRequestAttribs(request);
	                    String authMethod = "idpInitiatedSSO";
	                    String samlRequest = request.getParameter(SAMLREQUEST);
	                    // IdP-initiated stays only when the app allows it and no SAMLRequest
	                    // parameter arrived; otherwise the flow is SP-initiated.
	                    if (!SSOSAMLHandler.isIDPInitiateSSO(appId) || samlRequest != null) {
	                        authMethod = "spInitiatedSSO";
	                        // setRequestAttribs stored the SAMLRequest parameter under the
	                        // SAML_RESPONSE key, so this reads that buffered value back by the ID.
	                        String samlResponse = SSOSAMLHandler.getSAMLReqData((String) request.getAttribute(SAML_REQ_ID)).optString(SAML_RESPONSE);
	                        if ((samlResponse == null)) {
	                            return false;
	                        }
	                        // The raw parameter is decoded only to check that it is non-empty; the
	                        // decoded text is not kept.
	                        String decodedSAMLRequest = SSOSAMLUtil.decode(samlRequest);
	                        if (decodedSAMLRequest == null || decodedSAMLRequest.equals("")) {
	                            return false;
	                        }
	                    }
	                    samlSSOAttribs.put("APP_NAME", iamAppName);
	                    samlSSOAttribs.put("APP_CONFIG_ID", appConfigId);
	                    samlSSOAttribs.put(CONFIG_IDENTIFIER, iamURLConfigId);
	                    samlSSOAttribs.put(SAML_SSO_LOGIN, true);
	                    samlSSOAttribs.put(SAML_AUTHENTICATION_METHOD, authMethod);
	                    samlSSOAttribs.put(SAML_AUTHENTICATION_URL, "/IDMSSOSAMLAuthenticator");
	                    // Reusing the ID from setRequestAttribs puts the login attributes under
	                    // the same ID as the buffered parameters; without parameters, a new ID is
	                    // copied to both the JSON and the request.
	                    if(request.getAttribute(SAML_REQ_ID) != null){
	                        samlSSOAttribs.put(SAML_REQ_ID, request.getAttribute(SAML_REQ_ID).toString());
	                        SSOSAMLHandler.storeRequestData(request.getAttribute(SAML_REQ_ID).toString(), samlSSOAttribs);
	                    }
	                    else {
	                        String samlReqID = SSOSAMLHandler.storeRequestData(samlSSOAttribs);
	                        samlSSOAttribs.put(SAML_REQ_ID, samlReqID);
	                        request.setAttribute(SAML_REQ_ID, samlReqID);
	                    }
	                    
	                    return true;
	                }
	            }
                LOGGER.log(Level.INFO, "SAMLSSOLogin is not enable for this provider : {0}", iamAppName);
	        }
	    } catch (Exception e) {
	        LOGGER.log(Level.INFO, "Exception :: ", e);
	    }
	    return false;
	}
	
    /**
     * With neither parameter present, nothing is stored and the attribute is left unset; failures
     * are only logged.
     */
    public static void setRequestAttribs(HttpServletRequest request) {

        try{
            
            // Pairs of request parameter name and the key it is stored under
            JSONObject samlRequestData = new JSONObject();
            String[] requestParams = {SAMLREQUEST, SAML_RESPONSE, RELAYSTATE, RELAY_STATE};
            
            // Steps by two through the name/key pairs, so the array must keep an even length.
            for(int i=0; i<requestParams.length; i+=2) {
                String requestKey = requestParams[i];
                String requestValue = (request.getParameter(requestKey) != null) ? request.getParameter(requestKey) : null;             
                if(requestValue != null)    {
                    samlRequestData.put(requestParams[i+1], requestValue);
                }
            }
            
            if(samlRequestData.length() > 0)    {
                String samlRequestID = SSOSAMLHandler.storeRequestData(samlRequestData);
                request.setAttribute(SAML_REQ_ID, samlRequestID);
            }
            
        } catch(Exception e) {
            LOGGER.log(Level.INFO, "Exception :: ", e);
        }

    }
    
  //To parse AuthnRequest
    @SuppressWarnings("deprecation")
    public static JSONObject parseAuthnRequest(String samlRequest, HttpServletRequest request, String configId) {
        // Every exception is logged and swallowed, so a failed parse returns this object empty, or
        // with only the entries put before the failure.
        JSONObject issuerProps = new JSONObject();
        try {
            DefaultBootstrap.bootstrap();
            String acs_Url = null;
            String id = null;
            String audience_restriction = null;
            ByteArrayInputStream is = new ByteArrayInputStream(samlRequest.getBytes());
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            // Rejecting DOCTYPE declarations and not expanding entities stops the parser from
            // resolving entities declared inside request XML.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = docBuilder.parse(is);
            Element element = document.getDocumentElement();
            UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
            Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);
            XMLObject requestXmlObj = unmarshaller.unmarshall(element);
            // A root element of another SAML message type fails this cast, which ends in the
            // catch.
            AuthnRequest samlRequestObject = (AuthnRequest) requestXmlObj;
            id = samlRequestObject.getID(); 
            acs_Url = samlRequestObject.getAssertionConsumerServiceURL(); 
            RequestAbstractType reqAbstType = (RequestAbstractType) requestXmlObj;
            audience_restriction = reqAbstType.getIssuer().getValue();
            if(audience_restriction != null && !audience_restriction.equals(""))   {
                issuerProps.put(AUDIENCE_RESTRICTION, audience_restriction);
            }
            
            // The configured ACS URL is used when the request has none, and replaces a requested
            // URL that differs from it once commas are stripped. For example, requested a,b
            // against configured ab counts as a match, and the requested value becomes ab below.
            JSONObject samlConfigProps = IDMAppHandler.getSamlConfigProps(Long.parseLong(configId));
            String configuredAcsUrl = samlConfigProps.optString(ACS_URL, null);
            if(acs_Url == null || acs_Url.equals("")){
                // getString throws when ACS_URL is not configured, which ends in the catch before
                // the URL or ID is added.
                acs_Url = samlConfigProps.getString(ACS_URL);
            } else if (configuredAcsUrl != null && !configuredAcsUrl.equals("") && !acs_Url.replaceAll(",", "").equals(configuredAcsUrl.replaceAll(",", ""))) {
                LOGGER.log(Level.WARNING, "AssertionConsumerServiceURL in AuthnRequest does not match the configured ACS URL : {0}", acs_Url);
                acs_Url = configuredAcsUrl;
            }
            
            acs_Url = acs_Url.replaceAll(",", "");
            // The URL is published on the request as well as in the result, so later code can read
            // it from either.
            request.setAttribute(SERVICE_URL, acs_Url);
            issuerProps.put(CONSUMER_SERVICE_URL, acs_Url);
            issuerProps.put(AUTH_REQ_ID, id);
            
            LOGGER.log(Level.INFO, "Audience_restriction : {0} Consumer_service : {1}" , new String[] { audience_restriction , acs_Url });
        } catch (Exception e) {
        	LOGGER.log(Level.WARNING, "Exception occured while parsing AuthnRequest " , e);    
        }
        return issuerProps;
    }

}
