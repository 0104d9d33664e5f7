/* Stand-in for the maker's framework class SAMLAuthnRequestBuilder: the SAML 2.0 messages of the product as a service
   provider (its metadata and the authentication request sent to an identity provider). */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

public class SAMLAuthnRequestBuilder
{
	/** SP metadata from ENTITY_ID, ACS_URL and LOGOUT_URL (optional). */
	public static String generateSPMetaData(JSONObject sp)
	{
		String logout = sp.optString("LOGOUT_URL").length() == 0 ? "" : "<md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"" + xml(sp.getString("LOGOUT_URL")) + "\"/>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + xml(sp.getString("ENTITY_ID")) + "\">"
			+ "<md:SPSSODescriptor AuthnRequestsSigned=\"false\" WantAssertionsSigned=\"true\" protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">" + logout
			+ "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat>"
			+ "<md:AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"" + xml(sp.getString("ACS_URL")) + "\" index=\"0\" isDefault=\"true\"/>"
			+ "</md:SPSSODescriptor></md:EntityDescriptor>";
	}

	/** The redirect-binding URL (LOGIN_URL?SAMLRequest=..&RelayState=..) of an AuthnRequest with the given ID. */
	public static String buildRedirectURL(String requestId, String idpLoginUrl, String issuer, String acsUrl, String relayState) throws Exception
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String request = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + xml(requestId)
			+ "\" Version=\"2.0\" IssueInstant=\"" + f.format(new Date()) + "\" Destination=\"" + xml(idpLoginUrl) + "\" AssertionConsumerServiceURL=\"" + xml(acsUrl)
			+ "\" ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\"><saml:Issuer>" + xml(issuer) + "</saml:Issuer></samlp:AuthnRequest>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflate = new DeflaterOutputStream(out, new Deflater(Deflater.DEFLATED, true)))
		{
			deflate.write(request.getBytes(StandardCharsets.UTF_8));
		}
		String url = idpLoginUrl + (idpLoginUrl.contains("?") ? "&" : "?") + "SAMLRequest=" + URLEncoder.encode(Base64.getEncoder().encodeToString(out.toByteArray()), "UTF-8");
		return relayState == null || relayState.length() == 0 ? url : url + "&RelayState=" + URLEncoder.encode(relayState, "UTF-8");
	}

	private static String xml(String value)
	{
		return StringEscapeUtils.escapeXml(value);
	}
}
