package com.calvodex.idmf.fw.iamapps.server.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.TestDB;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** I3: a signed assertion for a configured application, and the AuthnRequest that the application sends. */
class SAMLSignOnTest
{
	static final String NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	@Test
	void responseCarriesAValidAssertionSignature() throws Exception
	{
		TestDB.create();
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X509Certificate cert = SSOSAMLUtil.getX509Cert(kp.getPublic(), "SHA256withRSA").generate(kp.getPrivate());
		JSONObject props = new JSONObject().put("EMAIL_ID", "john.smith@adssp.local").put("SAML_RESPONSE_ISSUER", "http://127.0.0.1/idp")
			.put("AssertionConsumerServiceURL", "http://127.0.0.1/acs").put("ID", "req-1")
			.put("PRIVATE_KEY", Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded())).put("SHA_METHOD", "SHA256")
			.put("SIGNED_SAML_RESPONSE", false).put("CN_METHOD", CanonicalizationMethod.EXCLUSIVE)
			.put("CERTIFICATE", Base64.getEncoder().encodeToString(cert.getEncoded()));
		String xml = new String(Base64.getDecoder().decode(SSOSAMLResponseBuilder.getSAMLResponse(props)), StandardCharsets.UTF_8);
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element assertion = (Element) doc.getElementsByTagNameNS(NS, "Assertion").item(0);
		assertion.setIdAttribute("ID", true);
		assertEquals("john.smith@adssp.local", doc.getElementsByTagNameNS(NS, "NameID").item(0).getTextContent());
		assertEquals("req-1", doc.getDocumentElement().getAttribute("InResponseTo"));
		DOMValidateContext ctx = new DOMValidateContext(kp.getPublic(), doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0));
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
		// a tampered name no longer matches the signature
		doc.getElementsByTagNameNS(NS, "NameID").item(0).setTextContent("mallory@adssp.local");
		assertFalse(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
	}

	@Test
	void authnRequestIsReadAndItsAcsUrlHeldToTheConfiguredOne() throws Exception
	{
		TestDB.create();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement())
		{
			st.execute("INSERT INTO IDMFAppConfig (APP_CONFIG_ID, APP_ID, APPLICATION_NAME, IS_ENABLED) VALUES (81, 9, 'sp', true)");
			st.execute("INSERT INTO IDMFSamlConfigProps (APP_CONFIG_ID, CONFIG_IDENTIFIER, ACS_URL) VALUES (81, 'sp81', 'http://127.0.0.1/sp/acs')");
		}
		String req = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"" + NS + "\" ID=\"r42\" Version=\"2.0\""
			+ " IssueInstant=\"2026-01-01T00:00:00Z\" AssertionConsumerServiceURL=\"http://evil.example/acs\"><saml:Issuer>http://127.0.0.1/sp</saml:Issuer></samlp:AuthnRequest>";
		HttpServletRequest request = (HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> null);
		JSONObject props = SSOSAMLRequestHandler.parseAuthnRequest(req, request, "81");
		assertEquals("r42", props.getString(SSOSAMLConstants.AUTH_REQ_ID));
		assertEquals("http://127.0.0.1/sp", props.getString(SSOSAMLConstants.AUDIENCE_RESTRICTION));
		assertEquals("http://127.0.0.1/sp/acs", props.getString(SSOSAMLConstants.CONSUMER_SERVICE_URL));
		// a request without an Issuer is refused: nothing is read from it
		assertNull(SSOSAMLRequestHandler.parseAuthnRequest(req.replaceAll("<saml:Issuer>.*</saml:Issuer>", ""), request, "81").optString(SSOSAMLConstants.AUTH_REQ_ID, null));
	}
}
