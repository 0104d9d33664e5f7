package com.calvodex.idmf.fw.iamapps.server.sso;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMEntityMappedAppsHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensaml.DefaultBootstrap;

public class SSOSAMLHandler extends SSOSAMLConstants {

	private static final Logger LOGGER = Logger.getLogger("IDMFLogger");

	/**
	 * Returns IDP details based on product for the provided configIdentifier
	 *
	 * @param productName
	 * @param defaultSHAMethod SHA Method
	 * @param defaultFormattedFP Default formatted fingerprint
	 * @param configIdentifier
	 * @return JSONObject containing IDP details
	 */
	public static JSONObject getIDPConfigDetails(String productName, String defaultSHAMethod, Boolean defaultFormattedFP, String configIdentifier) {
		JSONObject data = new JSONObject();
		try {
			JSONObject samlCertProps = new JSONObject();
			if(configIdentifier != null) {
					SSOSAMLHandler.getSAMLCertProps(configIdentifier, samlCertProps);
			}
			else {
				fillSAMLCertificateProps(samlCertProps);
			}
			// This must run before storeSAMLCertDetails. fillIDPDetails puts a freshly generated
			// CONFIG_IDENTIFIER into samlCertProps, so the stored row carries the same identifier
			// that is returned to the caller.
			fillIDPDetails(data, productName, samlCertProps, defaultSHAMethod);
			if (!defaultFormattedFP) {
				// Strips the separators, so "AB:CD:EF" becomes "ABCDEF". If fillIDPDetails stopped
				// before setting the fingerprint, getString throws here and the store below is
				// skipped.
				data.put("CERTIFICATE_FINGERPRINT", data.getString("CERTIFICATE_FINGERPRINT").replaceAll(":", ""));//Removing colons if fingerprint is not formatted
			}
			// Only freshly generated certificates are persisted. Props loaded by identifier
			// already come from the stored row.
			if (configIdentifier == null && storeSAMLCertDetails(samlCertProps) == null) {
				return new JSONObject();
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
		return data;
	}
	/**
	 * Returns SAML config details based on product for the provided configId
	 *
	 * @param configId
	 * @return JSONObject containing SAML details
	 */
	public static JSONObject getSAMLConfigDetails(Long configId, String productName) {
		JSONObject idpDetails = new JSONObject();
		JSONObject samlConfigProps = IDMAppHandler.getSamlConfigProps(configId);
		if (samlConfigProps != null) {
			fillIDPDetails(idpDetails, productName, samlConfigProps, "SHA1");//Default takes SHA1
		}

		return idpDetails;
	}
	/**
	 * Fills provided JSONObject with IDP details
	 *
	 * @param data
	 * @param productName
	 * @param samlProps
	 * @param sha_Method SHA method
	 */
	public static void fillIDPDetails(JSONObject data, String productName, JSONObject samlProps, String sha_Method) {
		try {
			if (!samlProps.has("CONFIG_IDENTIFIER")) {
				samlProps.put("CONFIG_IDENTIFIER", ProductUniqueSeqGenerator.generateUniqueIdentifier());
			}
			JSONObject idpUrls = getIDPDetailsURL(productName, samlProps.getString("CONFIG_IDENTIFIER"));
			data.put("CONFIG_IDENTIFIER", samlProps.getString("CONFIG_IDENTIFIER"));
			data.put("IDP_LOGIN_URL", idpUrls.getString("IDP_LOGIN_URL"));
			data.put("IDP_LOGOUT_URL", idpUrls.getString("IDP_LOGOUT_URL"));
			data.put("IDP_ENTITY_ID", idpUrls.getString("IDP_ENTITY_ID"));
			// A stored SHA_METHOD overrides the passed default. Any value other than SHA1,
			// compared case-insensitively, selects the _256 fingerprint and certificate.
			String shaMethod = samlProps.optString("SHA_METHOD", sha_Method);
			data.put("SHA_METHOD", shaMethod);
			String shaFPType = shaMethod.equalsIgnoreCase("SHA1") ? "SAML_SHA_FINGERPRINT" : "SAML_SHA_FINGERPRINT_256";
			// getString throws when the fingerprint is missing. The remaining fields, including
			// METADATA, are then left unset in data.
			data.put("CERTIFICATE_FINGERPRINT", samlProps.getString(shaFPType));
			String certType = shaMethod.equalsIgnoreCase("SHA1") ? "SAML_RSA_CERTIFICATE" : "SAML_RSA_CERTIFICATE_256";
			// A missing certificate yields an empty string here. fillCertificateDetails then fails
			// and only logs.
			String certificate = samlProps.optString(certType);
			data.put("CERTIFICATE", certificate);
			fillCertificateDetails(certificate, data);
			data.put("METADATA", SSOSAMLMetaDataUtil.getIdPMetadata(data));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
	}
	/**
	 * Removes the default port from the access URL
	 *
	 *
	 * @param accessURL
	 */
	private static String getCustomizedAccessURL(String accessURL) {
		if (accessURL != null) {
			String[] splittedURLParts = accessURL.split(":");
			if (splittedURLParts.length >= 3) {
				if(splittedURLParts[2].equals("80"))
				{
					accessURL = accessURL.replaceAll(":80", "");
				}
				else if(splittedURLParts[2].equals("443")) {
					accessURL = accessURL.replaceAll(":443", "");
					
				}
			}
		}
		return accessURL;
	}
	/**
	 * Returns JSONObject containing IDP details URLs
	 *
	 * @param productName
	 * @param configIdentifier
	 * @return JSONObject containing IDP details
	 */
	public static JSONObject getIDPDetailsURL(String productName, String configIdentifier) {
		JSONObject idpUrls = new JSONObject();
		try {
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			String accessURL = getCustomizedAccessURL(idmApplicationsImpl.getProductAccessURL());
			// The whole URL, path included, is lowercased. A null access URL throws here, and an
			// empty object is returned.
			accessURL = accessURL.toLowerCase();
			idpUrls.put("IDP_LOGIN_URL", accessURL + idmApplicationsImpl.getSamlURLPath(productName, configIdentifier, "login"));
			idpUrls.put("IDP_LOGOUT_URL", accessURL + idmApplicationsImpl.getSamlURLPath(productName, configIdentifier, "logout"));
			// The entity ID is deliberately the same URL as the login URL.
			idpUrls.put("IDP_ENTITY_ID", accessURL + idmApplicationsImpl.getSamlURLPath(productName, configIdentifier, "login"));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
		return idpUrls;
	}

	/**
	 * Stores the details of SAML certificate created
	 * @param samlCertProps
	 */
	public static Long storeSAMLCertDetails(JSONObject samlCertProps) {
		try {
			// Rows added more than 30 minutes ago are purged before each insert.
			deleteStoredSAMLCertDetails();
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("IDMFSamlCertDetails");

			// Every key in samlCertProps becomes a column of IDMFSamlCertDetails, so the JSON may
			// only hold keys that exist as columns there.
			Iterator it = samlCertProps.keys();
			while (it.hasNext()) {
				String idpProp = (String) it.next();
				row.set(idpProp, samlCertProps.getString(idpProp));//Storing the details of SAML certificates
			}

			row.set("ADDED_TIME", System.currentTimeMillis());
			obj.addRow(row);
			CommonUtil.getPersistence().add(obj);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error in storing idp details", e);
			return null;
		}
		// Success returns -1, and failure returns null.
		return -1L;
	}
	/**
	 * Fills default SAML properties from DB
	 * @param appId
	 * @param formData
	 */
	public static void fillSAMLDefaultProps(Long appId, JSONObject formData) {
		String[] defaultReplaceableProps = SSOSAMLConstants.SAML_DEFAULT_REPLACEABLE_PROPS;
		try {
			JSONObject samlProps = IDMAppHandler.getSamlProps(appId);
			for (int i = 0; i < defaultReplaceableProps.length; i++) {
				// Values already in formData win. A default is filled only when the form lacks the
				// key and the stored default is non-null, and it is then flagged with the
				// _FIELD_FOR marker.
				if (!formData.has(defaultReplaceableProps[i]) && !samlProps.isNull("DEFAULT_" + defaultReplaceableProps[i])) {
					formData.put(defaultReplaceableProps[i], replaceIdentifiersForSAML(samlProps.getString("DEFAULT_" + defaultReplaceableProps[i]), formData));
					formData.put(defaultReplaceableProps[i] + "_FIELD_FOR", 1);
				}
			}
			if (!formData.has("IS_IDP_INITIATED_FLOW")) {
				// getBoolean throws when the stored prop is absent, so the later SHA_METHOD and
				// SIGNED_SAML_RESPONSE defaults are then skipped.
				formData.put("IS_IDP_INITIATED_FLOW", samlProps.getBoolean("IS_IDP_INITIATED_FLOW"));//Checking whether the SSO is IDP initiated for the App
			}
			if (!formData.has("SHA_METHOD")) {
				formData.put("SHA_METHOD", samlProps.getString("SHA_METHOD"));
			}
			if (!formData.has("SIGNED_SAML_RESPONSE")) {
				formData.put("SIGNED_SAML_RESPONSE", samlProps.getBoolean("SIGNED_SAML_RESPONSE"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
	}

	/**
	 * Fills the provided JSONObject with SAML certificate details
	 *
	 * @param samlCertificateProps
	 */
	public static void fillSAMLCertificateProps(JSONObject samlCertificateProps) {
		try {
			LOGGER.log(Level.INFO, "Checking for SAML SSO Certificates, if not it will be generated...");
			// The array holds two groups of six: key size, signature algorithm, then the property
			// names for private key, public key, certificate and fingerprint. Group i starts at i
			// * 6, so i = 1 reads indexes 6 to 11, giving 2048 and SHA256withRSA with the _256
			// names. The SHA1 set, for applications that take only SHA1, has 2048-bit keys too.
			String[] certDetails = {"2048", "SHA1withRSA", "SAML_PRIVATE_KEY", "SAML_PUBLIC_KEY", "SAML_RSA_CERTIFICATE", "SAML_SHA_FINGERPRINT", "2048", "SHA256withRSA", "SAML_PRIVATE_KEY_256", "SAML_PUBLIC_KEY_256", "SAML_RSA_CERTIFICATE_256", "SAML_SHA_FINGERPRINT_256"};
			// Both key sets are generated on every call. If the second pass throws, the SHA1
			// entries stay filled and the _256 entries are absent.
			for (int i = 0; i < 2; i++) {
				// Installing an already present provider is a no-op, so repeating this each pass
				// is harmless. The "BC" provider must be present for the certificate generate call
				// below.
				Security.addProvider(new BouncyCastleProvider());
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				keyGen.initialize(Integer.parseInt(certDetails[i * 6 + 0]));
				KeyPair key = keyGen.generateKeyPair();

				RSAPrivateKey privateKey = (RSAPrivateKey) key.getPrivate();
				RSAPublicKey publickKey = (RSAPublicKey) key.getPublic();

				byte[] privKey = privateKey.getEncoded();//Key encoding
				samlCertificateProps.put(certDetails[i * 6 + 2], new String(Base64.encodeBase64(privKey)));

				byte[] pubKey = publickKey.getEncoded();

				samlCertificateProps.put(certDetails[i * 6 + 3], new String(Base64.encodeBase64(pubKey)));

				X509V3CertificateGenerator x509Cert = SSOSAMLUtil.getX509Cert(publickKey, certDetails[i * 6 + 1]);

				X509Certificate[] cert = new X509Certificate[1];
				cert[0] = x509Cert.generate(privateKey, "BC");

				StringWriter writer = new StringWriter();
				PEMWriter pemWriter = new PEMWriter(writer);
				pemWriter.writeObject(cert[0]);
				pemWriter.flush();
				pemWriter.close();

				samlCertificateProps.put(certDetails[i * 6 + 4], writer.toString());//Stores the certificate
				// The first pass fingerprints with SHA1 and the second with SHA256, matching the
				// signature algorithm of that group.
				samlCertificateProps.put(certDetails[i * 6 + 5], SSOSAMLUtil.getSAMLFingerPrint(cert[0], (i == 0 ? "SHA1" : "SHA256")));
				LOGGER.log(Level.INFO, "SAMLPrivate key, Public key and Public certificates have been generated successfully for {0}", certDetails[i * 6 + 1]);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "{0} occured at generateSAMLCertificates", e.getMessage());
		}
	}
	/**
	 *Returns True if the SAML SSO is enabled for the provided ConfigId
	 * @param configId
	 * @return SSO is enabled or not
	 */
	public static Boolean isSSOModuleEnabled(String configId) {
		if (configId == null) {
			return false;
		}

		// A non-numeric configId throws NumberFormatException to the caller, since nothing here
		// catches it.
		return IDMAppHandler.isSSOConfiguredForApp(Long.parseLong(configId));
	}
	/** 
	 * Returns True if the SSO module is enabled for the provided config identifier 
	 * 
	 * @param configIdentifier 
	 * @return SSO is enabled or not 
	 */
	public static Boolean isSSOModuleEnabledForSamlApp(String configIdentifier) {
		return IDMAppHandler.isSSOConfiguredForSamlApp(configIdentifier);
	}

	/**
	 *Checks whether the provided appId has IDP Initiated SSO
	 * @param appId
	 * @return IDP initiated the SSO or not
	 */
	public static boolean isIDPInitiateSSO(Long appId) {
		try {
			JSONObject samlAppProps = IDMAppHandler.getSamlProps(appId);
			return samlAppProps.getBoolean("IS_IDP_INITIATED_FLOW");//Checking whether SSO is IDP Initiated
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
		return false;

	}

	/**
	 *Returns JSONObject containing ISSUER details
	 * @param request
	 * @param configId
	 * @return JSONObject containing ISSUER details
	 */
	public static JSONObject getSAMLIssuerProps(HttpServletRequest request, String configId) {
		JSONObject issuerProps = new JSONObject();
		String acs_Url = null;
		String audienceRestriction = null;
		try {
			// OpenSAML must be bootstrapped before any of its objects are built.
			DefaultBootstrap.bootstrap();
			JSONObject samlProps = IDMAppHandler.getSamlConfigProps(Long.parseLong(configId));

			acs_Url = samlProps.optString("ACS_URL", null);
			// A missing ACS_URL gives null and throws here, so issuerProps comes back empty.
			// Commas are removed from the stored URL.
			acs_Url = acs_Url.replaceAll(",", "");
			request.setAttribute("SERVICE_URL", acs_Url);
			audienceRestriction = samlProps.optString("ENTITY_ID", null);
			issuerProps.put("Audience", audienceRestriction);
			issuerProps.put("AssertionConsumerServiceURL", acs_Url);
			LOGGER.log(Level.INFO, "Audience_restriction : {0} Consumer_service : {1}", new String[]{audienceRestriction, acs_Url});
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}

		return issuerProps;
	}

	/**
	 * Sets SAML Response
	 * @param request
	 * @param response
	 * @param samlProps
	 * @param productName
	 * @param appConfigId
	 * @param relayState
	 * @param userLoginDetails
	 * @throws CertificateExpiredException
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public static void setSAMLResponse(HttpServletRequest request, HttpServletResponse response, JSONObject samlProps, String productName, String appConfigId, String relayState, JSONObject userLoginDetails) throws CertificateExpiredException, Exception {
		String userName = userLoginDetails.has("USERNAME") ? userLoginDetails.getString("USERNAME") : "";
		Long loginId = userLoginDetails.getLong("LOGINID");
		Long dirTypeId = userLoginDetails.getLong("DIRECTORY_TYPE_ID");
		String mappedUserName = IDMEntityMappedAppsHandler.getMappedUserName(Long.parseLong(appConfigId), loginId, dirTypeId, userName, true);
		JSONArray userAttribDetails =  SSOSAMLHandler.getUserAttribDetails(appConfigId, loginId, dirTypeId, userName);
		if(userAttribDetails != null && userAttribDetails.length() > 0) {
			samlProps.put("USER_ATTRIB_DETAILS", userAttribDetails);
		}
		samlProps.put("EMAIL_ID", mappedUserName);//Product user mailId
		samlProps.put("ProviderName", productName);//SP Name
		IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
		String accessURL = getCustomizedAccessURL(idmApplicationsImpl.getProductAccessURL());
		accessURL = accessURL.toLowerCase();
		// The config identifier comes from the request, or failing that from the buffered SAML
		// request data keyed by SAML_REQ_ID.
		String configIdentifier = request.getParameter("CONFIG_IDENTIFIER");
		if(configIdentifier==null) {
			String samlReqID = request.getParameter("SAML_REQ_ID");
			JSONObject samlRequestData = SSOSAMLHandler.getSAMLReqData(samlReqID);
			configIdentifier = samlRequestData.optString("CONFIG_IDENTIFIER", null);
		}
		if(configIdentifier!=null) {
			accessURL += idmApplicationsImpl.getSamlURLPath(productName, configIdentifier, "login");
		}
		samlProps.put("SAML_RESPONSE_ISSUER", accessURL);//IDP entity Id
		// fetching key and certificate
		JSONObject samlConfigProps = IDMAppHandler.getSamlConfigProps(Long.parseLong(appConfigId));
		String shaMethod = samlConfigProps.getString("SHA_METHOD");
		// Only SHA1 and SHA256 are matched. Any other stored value leaves PUBLIC_KEY, PRIVATE_KEY
		// and CERTIFICATE unset.
		if(shaMethod.equalsIgnoreCase("SHA1")) {
			samlProps.put("PUBLIC_KEY", samlConfigProps.getString("SAML_PUBLIC_KEY"));//IDP public key
			samlProps.put("PRIVATE_KEY", samlConfigProps.getString("SAML_PRIVATE_KEY"));//IDP private key
			samlProps.put("CERTIFICATE", samlConfigProps.getString("SAML_RSA_CERTIFICATE"));
		}
		else if(shaMethod.equalsIgnoreCase("SHA256")) {
			samlProps.put("PUBLIC_KEY", samlConfigProps.getString("SAML_PUBLIC_KEY_256"));//IDP public key
			samlProps.put("PRIVATE_KEY", samlConfigProps.getString("SAML_PRIVATE_KEY_256"));//IDP private key
			samlProps.put("CERTIFICATE", samlConfigProps.getString("SAML_RSA_CERTIFICATE_256"));
		}
		samlProps.put("SHA_METHOD", shaMethod);
		samlProps.put("SIGNED_SAML_RESPONSE", samlConfigProps.getBoolean("SIGNED_SAML_RESPONSE"));
		// office365 gets exclusive canonicalization without comments. Every other product gets the
		// WithComments variant.
		String cnMethod = "http://www.w3.org/2001/10/xml-exc-c14n#"+(productName.equals("office365")?"":"WithComments");	
		samlProps.put("CN_METHOD", cnMethod);
		// getSAMLResponse throws on errors, so the getString calls below run only on a built
		// response.
		JSONObject resultResponse = getSAMLResponse(samlProps); // To send the SAML response to the App // No I18N
		idmApplicationsImpl.postActionOfSAMLLogin(request, userLoginDetails);
		request.setAttribute("RELAY_STATE", relayState);
		request.setAttribute("SAML_RESPONSE", resultResponse.getString("SAML_RESPONSE"));
		request.setAttribute("SERVICE_URL", resultResponse.getString("SERVICE_URL"));

		String samlReqID = request.getParameter("SAML_REQ_ID");
		// Clears providerName in the buffered request once the response has been built.
		SSOSAMLHandler.storeRequestData(samlReqID,"providerName","");
		response.setContentType("text/html");
		// A past Expires date plus no-store and no-cache keeps the page that carries the SAML
		// response out of browser and proxy caches.
		response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.setHeader("Pragma", "no-cache");
	}
	/**
	 *Returns the SAML response JSONObject
	 * @param samlProps
	 * @return JSONObject containing the SAML response
	 * @throws CertificateExpiredException
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getSAMLResponse(JSONObject samlProps) throws CertificateExpiredException, Exception {
		JSONObject resultResponse = null;
		try {
			String samlResponse = SSOSAMLResponseBuilder.getSAMLResponse(samlProps);
			// A null from the builder is treated as an expired certificate.
			if (samlResponse == null) { //If the XML does not return a response, the certificate would have expired
				throw new CertificateExpiredException("Expired certificate");
			}

			
			resultResponse = new JSONObject();
			resultResponse.put("ProviderName", samlProps.getString("ProviderName"));
			resultResponse.put("SAML_RESPONSE", samlResponse);
			resultResponse.put("SERVICE_URL", samlProps.getString("AssertionConsumerServiceURL"));//NO I18N
		} catch (CertificateExpiredException ce) {
			throw new CertificateExpiredException("Expired Certificate");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);			
			throw e;
		}
		return resultResponse;
	}

	/**
	 * Returns JSONArray containing user attribute details
	 * @param configId
	 * @param loginId
	 * @param dirTypeId 
	 * @param logonName 
	 * @return JSONArray containing user attribute details
	 * 
	 */
	public static JSONArray getUserAttribDetails(String configId, Long loginId, Long dirTypeId, String logonName){
		try{
			JSONArray userAttribArray = new JSONArray();
			ArrayList<String> reqAttribList = new ArrayList<>();
			// Keys of this object are source attribute names, and values are the SAML attribute
			// names sent to the app. App-specific mappings take precedence over the directory
			// defaults.
			JSONObject reqSAMLAttributeList = IDMAttributeHandler.getReqSAMLResponseAttributes(Long.parseLong(configId), dirTypeId);
			if(reqSAMLAttributeList == null){
				reqSAMLAttributeList = IDMAttributeHandler.getDefaultSAMLResponseAttributes(dirTypeId);
			}
			if(reqSAMLAttributeList != null){
				Iterator attrIterator = reqSAMLAttributeList.keys();
				while(attrIterator.hasNext()){
					reqAttribList.add((String)(attrIterator.next()));
				}
			}
			JSONObject userAttrData = new JSONObject();
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			String directoryTagName = IDMAppHandler.getDirectoryTagName(dirTypeId);
			// Values are fetched only for ActiveDirectory. For other directories userAttrData
			// stays empty.
			if(directoryTagName.equalsIgnoreCase("ActiveDirectory")){
				userAttrData = idmApplicationsImpl.getMappedADUserDetails(loginId, logonName, reqAttribList);
			}
			JSONObject userAttribDetails = new JSONObject();
			// If neither mapping exists, reqSAMLAttributeList is null. This throws and the method
			// returns null, which the caller treats as no attributes.
			Iterator itr1 = reqSAMLAttributeList.keys();
			while (itr1.hasNext()) {
				userAttribDetails = new JSONObject();
				String attrName = (String) itr1.next();
				userAttribDetails.put("ATTRIB_NAME", reqSAMLAttributeList.get(attrName));
				// When no value is found, the attribute's own source name is sent as its value.
				userAttribDetails.put("ATTRIB_VALUE", userAttrData.optString(attrName,attrName));
				userAttribArray.put(userAttribDetails);
			}
			return userAttribArray;

		}catch (Exception e) {
			LOGGER.log(Level.INFO, "Error in getting AD Attribute Values");
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
		return null;
	}

	/**
	 * Replaces the identifier placeholders in the given value with the values from formData
	 * @param val
	 * @param formData
	 * @return value with the identifiers replaced
	 */
	public static String replaceIdentifiersForSAML(String val, JSONObject formData) {
		String[] identifiersList = {"DOMAIN_NAME", "SAML_IDENTIFIER_1", "SAML_IDENTIFIER_2"};//getting the provided identifiers
		try {
			for (int i = 0; i < identifiersList.length; i++) {
				// Placeholders are wrapped in percent signs. For example "%DOMAIN_NAME%/sso" with
				// DOMAIN_NAME "d1" becomes "d1/sso".
				String replaceText = "%" + identifiersList[i] + "%";
				if (val.contains(replaceText)) {
					// The form value is copied literally. A missing form key throws, and the
					// replacements made so far are kept.
					val = val.replace(replaceText, formData.getString(identifiersList[i]));//Replace the identifier with provided value
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
		return val;
	}
	/**
	 * Fills provided JSONObject with certificate details
	 * @param certificate
	 * @param data
	 * 
	 */
	public static void  fillCertificateDetails(String certificate, JSONObject data){
		try{
			X509Certificate cert = SSOSAMLUtil.get509Cert(certificate);
			Date sysDate = new Date();
			Date certNotAfter = cert.getNotAfter();
			// Expired means strictly after notAfter. At the exact expiry instant it still counts
			// as valid.
			data.put("IS_CERTIFICATE_EXPIRED",sysDate.compareTo(certNotAfter)>0);//Checking whether the certificate has expired
			
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			data.put("CERTIFICATE_EXPIRY_DATE", idmApplicationsImpl.getCustomizedDate(Long.valueOf(certNotAfter.getTime())));
		}catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting certificate expiry date : {0}", e.getMessage());
		}
	}

	
	/**
	 * Fills the provided JSONObject with the SAML certificate details
	 * @param configIdentifier
	 * @param configParams
	 */
	public static void getSAMLCertProps(String configIdentifier, JSONObject configParams) {
		try {
			Criteria c= new Criteria(Column.getColumn("IDMFSamlCertDetails", "CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("IDMFSamlCertDetails", c);
			if(!obj.isEmpty()){
				JSONObject samlCertProps = JSONUtil.getTableFirstRowAsJSON(obj, "IDMFSamlCertDetails");
				Iterator certProps = samlCertProps.keys();
					while (certProps.hasNext()) {
					String certProp = (String) certProps.next();
					configParams.put(certProp,samlCertProps.optString(certProp));
				}
			}

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
	}
	/**
	 * Deletes previous stored SAML certificate details
	 */
	public static void deleteStoredSAMLCertDetails() {
		try {
			// Deletes rows whose ADDED_TIME is measured against the cutoff 30 minutes before now.
			Criteria crit = new Criteria(Column.getColumn("IDMFSamlCertDetails", "ADDED_TIME"), getCleanUptimeStamp(30), QueryConstants.LESS_THAN);//No I18N
			CommonUtil.getPersistence().delete(crit);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
	}
	/**
	 * Return the timestamp Till which the records to be deleted
	 * @param cleanUpLimit
	 * @return Records to be deleted
	 */
	public static Long getCleanUptimeStamp(int cleanUpLimit) {

		Calendar calendar = Calendar.getInstance();
		// Returns now minus the given minutes. 30 moves the time back 1,800,000 ms.
		calendar.add(Calendar.MINUTE, -cleanUpLimit);
		return calendar.getTimeInMillis();
	}

	/**
	 * Deletes previous stored SAML request details
	 * @param samlReqID
	 * 
	 */
	public static void deleteRequestData(String samlReqID) {
		try {
			Criteria deleteCrit = new Criteria(Column.getColumn("IDMFSAMLRequestDataBuffer", "SAML_REQ_ID"), samlReqID, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFSAMLRequestDataBuffer", deleteCrit);
			dataObject.deleteRows("IDMFSAMLRequestDataBuffer", deleteCrit);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
	}
	/**
	 * Deletes previous stored SAML request details
	 */
	public static void deleteStoredSAMLReqBufferDetails() {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFSAMLRequestDataBuffer", "ADDED_TIME"), getCleanUptimeStamp(30), QueryConstants.LESS_THAN);//No I18N
			CommonUtil.getPersistence().delete(crit);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
	}
	// RequestData
	/**
	 * Returns SAML request ID
	 *
	 * @param samlReqData
	 * @return SAML request ID
	 */
	public static String storeRequestData(JSONObject samlReqData) {//New request
		return storeRequestData(samlReqData.toString());
	}
	/**
	 * Returns SAML request ID
	 *
	 * @param samlReqData
	 * @return SAML request ID
	 */
	public static String storeRequestData(String samlReqData) {

		try {
			// Buffered requests added more than 30 minutes ago are purged before each insert, so
			// an ID older than that may no longer resolve.
			deleteStoredSAMLReqBufferDetails();
			// The UUID without hyphens gives a 32-character hex ID.
			String requestID = UUID.randomUUID().toString().replace("-", "");
			DataObject obj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("IDMFSAMLRequestDataBuffer");
			row.set("SAML_REQUEST_DATA", samlReqData);
			row.set("ADDED_TIME", System.currentTimeMillis());
			row.set("SAML_REQ_ID", requestID);
			obj.addRow(row);
			com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().add(obj);
			return requestID;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
		return null;
	}
	/**
	 * Returns SAML request ID
	 *
	 * @param samlReqID
	 * @param samlRequestDataKey
	 * @param samlRequestDataValue
	 * @return SAML request ID
	 */
	public static String storeRequestData(String samlReqID, String samlRequestDataKey, String samlRequestDataValue) {//Updating request
		try {
			JSONObject samlReqDataParam = new JSONObject();
			samlReqDataParam.put(samlRequestDataKey, samlRequestDataValue);
			return storeRequestData(samlReqID, samlReqDataParam);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
		return null;
	}
	/**
	 * Returns samlReqID or new SAML Req ID
	 *
	 * @param samlReqID
	 * @param updateRequestData
	 * @return samlReqID or new SAML Request ID
	 */
	public static String storeRequestData(String samlReqID, JSONObject updateRequestData) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFSAMLRequestDataBuffer", "SAML_REQ_ID"), samlReqID, QueryConstants.EQUAL);
			DataObject dataObj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().get("IDMFSAMLRequestDataBuffer", crit);
			boolean needToAdd = true;
			// Keys in updateRequestData overwrite matching keys in the stored JSON, and other
			// stored keys are kept.
			if(!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("IDMFSAMLRequestDataBuffer");
				String samlRequestDataString = (String) row.get("SAML_REQUEST_DATA");
				if (samlRequestDataString != null) {
					JSONObject samlRequestData = new JSONObject(samlRequestDataString);
					Iterator iterateKeys = updateRequestData.keys();
					while (iterateKeys.hasNext()) {
						String dataKey = (String) iterateKeys.next();
						samlRequestData.put(dataKey, updateRequestData.get(dataKey));
					}
					row.set("SAML_REQUEST_DATA", samlRequestData.toString());
					dataObj.updateRow(row);
					CommonUtil.getPersistence().update(dataObj);
					needToAdd = false;
				}
			}
			if(!needToAdd) {
				return samlReqID;
			}
			// With no row, or a null data column, a new row holding only the update is created
			// under a new ID. Callers must use the returned ID, not the one passed in.
			return storeRequestData(updateRequestData);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
			// On failure the original ID is returned, whether or not anything was stored.
			return samlReqID;
		}
	}
	/**
	 * Returns JSONObject containing SAML request data
	 *
	 * @param requestID
	 * @return JSONObject containing SAML request data
	 */
	public static JSONObject getSAMLReqData(String requestID) {
		// An unknown ID yields an empty object rather than null.
		JSONObject samlRequestData = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFSAMLRequestDataBuffer", "SAML_REQ_ID"), requestID, QueryConstants.EQUAL);//No I18N
			DataObject obj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().get("IDMFSAMLRequestDataBuffer", crit);
			if(!obj.isEmpty()) {
				Row row = obj.getFirstRow("IDMFSAMLRequestDataBuffer");
				String samlRequestDataString = (String) row.get("SAML_REQUEST_DATA");
				if(samlRequestDataString != null) {
					samlRequestData = new JSONObject(samlRequestDataString);
				}
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);
		}
		return samlRequestData;
	}
	
	/**
	 * Returns JSONObject containing renewed certificate details
	 *
	 * @param productName
	 * @param appConfigId
	 * @return JSONObject containing renewed certificate details
	 */
	public static JSONObject renewCertificate(String productName, String appConfigId) {
		JSONObject renewedCertificateDetails = new JSONObject();
		try {
			Criteria appConfigIdMatchedCrit = new Criteria(Column.getColumn("IDMFSamlConfigProps", "APP_CONFIG_ID"),Long.valueOf(appConfigId), QueryConstants.EQUAL);
			String shaMethod = (String) DBUtil.getColumnValue("IDMFSamlConfigProps","SHA_METHOD",appConfigIdMatchedCrit);//Getting SHA Method from DB;
			// A null fingerprint-format flag throws on unboxing below, and an empty or partial
			// result is returned.
			Boolean isFingerPrintFormatted = (Boolean) DBUtil.getColumnValue("IDMFSamlProps", "IS_FORMATTED_FINGERPRINT", new Criteria(Column.getColumn("IDMFSamlProps", "APP_ID"), IDMAppHandler.getAppId(productName), QueryConstants.EQUAL));//Checking whether the FingerPrint is formatted 
			JSONObject samlCertDetails = new JSONObject();
			// Both SHA1 and SHA256 key sets are regenerated and written over the config row. The
			// stored SHA method only decides which one is returned.
			fillSAMLCertificateProps(samlCertDetails); //Generates new certificate
			DBUtil.updateRow("IDMFSamlConfigProps", appConfigIdMatchedCrit, samlCertDetails);//Updating certificate details in DB
			String shaFingerprintType = shaMethod.equalsIgnoreCase("SHA1") ? "SAML_SHA_FINGERPRINT" : "SAML_SHA_FINGERPRINT_256";
			String samlCertificate = samlCertDetails.getString(shaMethod.equalsIgnoreCase("SHA1") ? "SAML_RSA_CERTIFICATE" : "SAML_RSA_CERTIFICATE_256");
			String samlShaFingerPrint = samlCertDetails.getString(shaFingerprintType);
			JSONObject metaDetails = getIDPDetailsURL(productName, IDMAppHandler.getSamlConfigProps(Long.valueOf(appConfigId)).getString("CONFIG_IDENTIFIER"));//Getting IDP details
			metaDetails.put("CERTIFICATE", samlCertificate);
			String samlMetadata = SSOSAMLMetaDataUtil.getIdPMetadata(metaDetails);
			renewedCertificateDetails.put("CERTIFICATE_FINGERPRINT", isFingerPrintFormatted ? samlShaFingerPrint : samlShaFingerPrint.replaceAll(":", "")); // NO i18N								
			renewedCertificateDetails.put("METADATA", samlMetadata);
			renewedCertificateDetails.put("CERTIFICATE", samlCertificate);
			renewedCertificateDetails.put("IDP_LOGIN_URL", metaDetails.getString("IDP_LOGIN_URL"));//NO i18N								
			renewedCertificateDetails.put("IDP_LOGOUT_URL", metaDetails.getString("IDP_LOGOUT_URL"));//NO i18N								
			renewedCertificateDetails.put("IDP_ENTITY_ID", metaDetails.getString("IDP_ENTITY_ID"));								
			fillCertificateDetails(samlCertificate, renewedCertificateDetails);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception :: ", e);			
		}
		return renewedCertificateDetails;
	}
	
	
}
