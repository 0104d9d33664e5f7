/*
 * Holds the shared string keys, property-name lists, table names and a UTC timestamp formatter for
 * the SAML single sign-on code. The key strings name entries in JSON objects, request attributes
 * and HTTP parameters, so the code that writes an entry and the code that reads it must use the
 * same constant. The arrays group keys into nested sets: the editable keys are the first seven
 * configuration keys, and the default-replaceable keys are three of those. SSOSAMLRequestHandler
 * extends this class so it can use the keys without qualification.
 */
package com.calvodex.idmf.fw.iamapps.server.sso;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SSOSAMLConstants {

	public static final String SAML_URL = "SAML_URL";
	public static final String LOGOUT_URL = "LOGOUT_URL";
	public static final String ACS_URL = "ACS_URL";
	public static final String ENTITY_ID = "ENTITY_ID";
	public static final String SHA_METHOD = "SHA_METHOD";
	public static final String SIGNED_SAML_RESPONSE = "SIGNED_SAML_RESPONSE";
	public static final String SIGNED_SAML_ASSERTION = "SIGNED_SAML_ASSERTION";
	public static final String IS_IDP_INITIATED_FLOW = "IS_IDP_INITIATED_FLOW";
	
	/**
	 * VALUE of this key is the configuration identifier taken from the request path (not SAMLConfigId)
	 */
	public static final String CONFIG_IDENTIFIER = "CONFIG_IDENTIFIER";
	
	public static final String SAML_PUBLIC_KEY = "SAML_PUBLIC_KEY";
	public static final String SAML_PRIVATE_KEY = "SAML_PRIVATE_KEY";
	/**
	 * The constant name and its stored string differ, so look this entry up through the constant
	 * rather than by a string guessed from the name.
	 */
	public static final String SAML_PUBLIC_CERT = "SAML_RSA_CERTIFICATE";
	
	public static final String SAML_PUBLIC_KEY256 = "SAML_PUBLIC_KEY_256";
	public static final String SAML_PRIVATE_KEY256 = "SAML_PRIVATE_KEY_256";
	public static final String SAML_PUBLIC_CERT256 = "SAML_RSA_CERTIFICATE_256";
	
	public static final String SAML_SHA_FINGERPRINT = "SAML_SHA_FINGERPRINT";
	public static final String SAML_SHA_FINGERPRINT_256 = "SAML_SHA_FINGERPRINT_256";

	public static final String IDP_LOGIN_URL = "IDP_LOGIN_URL";
	public static final String IDP_LOGOUT_URL = "IDP_LOGOUT_URL";
	public static final String IDP_ENTITY_ID = "IDP_ENTITY_ID";
	public static final String CERTIFICATE = "CERTIFICATE";
	public static final String CERTIFICATE_FINGERPRINT = "CERTIFICATE_FINGERPRINT";
	public static final String IS_CERTIFICATE_EXPIRED = "IS_CERTIFICATE_EXPIRED";
	public static final String CERTIFICATE_EXPIRY_DATE = "CERTIFICATE_EXPIRY_DATE";
	public static final String METADATA = "METADATA";

	public static final String MODIFIED_BY = "MODIFIED_BY";
	public static final String PUBLIC_KEY = "PUBLIC_KEY";
	public static final String PRIVATE_KEY = "PRIVATE_KEY";
	/**
	 * Unlike the upper-case keys, these three values are the keys parseAuthnRequest writes into
	 * its result: the issuer as audience, the resolved consumer URL and the AuthnRequest ID.
	 */
	public static final String CONSUMER_SERVICE_URL = "AssertionConsumerServiceURL";
	public static final String AUDIENCE_RESTRICTION = "Audience";
	public static final String PROVIDER_NAME = "ProviderName";
	public static final String EMAIL_ID = "EMAIL_ID";
	public static final String AUTH_REQ_ID = "ID";
	public static final String SERVICE_URL = "SERVICE_URL";
	public static final String SAML_RESPONSE = "SAML_RESPONSE";
	public static final String SAML_REQUEST = "SAML_REQUEST";
	public static final String RELAY_STATE = "RELAY_STATE";
	public static final String SAML_SSO_LOGIN = "SAML_SSO_LOGIN";
	public static final String SAML_RESPONSE_ISSUER = "SAML_RESPONSE_ISSUER";
	/**
	 * RELAYSTATE and SAMLREQUEST are the HTTP parameter names of the SAML bindings;
	 * setRequestAttribs stores their values under the internal keys RELAY_STATE and SAML_RESPONSE.
	 */
	public static final String RELAYSTATE = "RelayState";
	public static final String SAMLREQUEST = "SAMLRequest";
	public static final String CN_METHOD = "CN_METHOD";
	/**
	 * isValidToSAMLLogin stores either idpInitiatedSSO or spInitiatedSSO under this key, and
	 * /IDMSSOSAMLAuthenticator under FORWARD_URL.
	 */
	public static final String SAML_AUTHENTICATION_METHOD = "AUTHENTICATION_METHOD";
	public static final String SAML_AUTHENTICATION_URL = "FORWARD_URL";

	public static final String NAME_ID_FORMAT = "NAME_ID_FORMAT";
	/**
	 * The quoted Z is literal text, and the static block below sets the zone to UTC so the digits
	 * match it; the epoch formats as 1970-01-01T00:00:00.000Z.
	 */
	public static final DateFormat SAML_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") {
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String source, ParsePosition pos) {
			return super.parse(source, pos);
		}
	};
	public static final String SAML_KEY_ALGORITHM = "RSA";
	
	public static final String SHA_1 = "SHA1"; 
	public static final String SHA_256 = "SHA256"; 

		static{
			// Static initializers run in textual order, so the formatter field above is already
			// assigned when this runs.
			SAML_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		/**
		 * Lists every per-configuration SAML property key, including key and certificate material.
		 */
		public static final String[] SAML_CONFIG_PROPS = {SAML_URL, LOGOUT_URL, ACS_URL, ENTITY_ID, SHA_METHOD, SIGNED_SAML_RESPONSE, IS_IDP_INITIATED_FLOW, CONFIG_IDENTIFIER, SAML_PUBLIC_KEY, SAML_PRIVATE_KEY, SAML_PUBLIC_CERT, SAML_PUBLIC_KEY256, SAML_PRIVATE_KEY256, SAML_PUBLIC_CERT256, SAML_SHA_FINGERPRINT, SAML_SHA_FINGERPRINT_256};
	
		public static final String [] APP_CONFIG_PROPS = {"APP_ID","APPLICATION_NAME","DESCRIPTION","SP_BIG_ICON", "SP_SMALL_ICON", "IS_ENABLED" , "CREATION_TIME"  , "MODIFIED_TIME", "MODIFIED_BY"};
	
		public static final String[] SAML_EDITABLE_CONFIG_PROPS = {SAML_URL, LOGOUT_URL, ACS_URL, ENTITY_ID, SHA_METHOD, SIGNED_SAML_RESPONSE, IS_IDP_INITIATED_FLOW};
		
		public static final String[] SAML_DEFAULT_REPLACEABLE_PROPS = {SAML_URL, ACS_URL, ENTITY_ID};
		
		public static final String [] SAML_IDP_DETAILS_PROPS = {IDP_LOGIN_URL, IDP_LOGOUT_URL, IDP_ENTITY_ID, CERTIFICATE_FINGERPRINT, CERTIFICATE, METADATA, IS_CERTIFICATE_EXPIRED};
	
		public final static String IDM_SAML_CERT_DETAILS_TABLE = "IDMFSamlCertDetails";
		public final static String IDM_SAML_REQUEST_DATA_BUFFER_TABLE = "IDMFSAMLRequestDataBuffer";
		
		public final static Long IDP_CUSTOM_APP_ID = 10000L;
		
	    public static final String SAML_RESP_ERROR_JSP_PATH = "SAML_RESP_ERROR_JSP_PATH";
	    public static final String SAML_RESP_FORM_JSP_PATH = "SAML_RESP_FORM_JSP_PATH";
	    public static final String ADDED_TIME = "ADDED_TIME";
	    public static final String SAML_REQUEST_DATA = "SAML_REQUEST_DATA";
	    /**
	     * Used both as a request attribute name and as a key inside the stored attribute JSON.
	     */
	    public static final String SAML_REQ_ID = "SAML_REQ_ID";
	    public static final String IS_VALID_USER = "IS_VALID_USER";
	
}
