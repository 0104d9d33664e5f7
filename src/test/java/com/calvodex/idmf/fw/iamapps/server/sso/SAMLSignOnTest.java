package com.calvodex.idmf.fw.iamapps.server.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.TestDB;
import com.calvodex.adssp.server.start.TestServer;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.servlet.http.HttpServletRequest;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A signed assertion for a configured application, the AuthnRequest that the application sends, and the round trip through the server. */
class SAMLSignOnTest
{
	static final String NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	/** The identity provider's login URL of application 82. */
	static final String LOGIN = "/iamapps/ssologin/custom_saml/sp82?SAMLRequest=";
	static X509Certificate idpCert;

	/** Application 82 (identifier sp82) with keys made as the product makes them, given to a policy of OU=Sales (john.smith); a policy of the branch's OU=Support (emma.jones) has none. */
	@BeforeAll
	static void configureApp() throws Exception
	{
		TestServer.start();
		JSONObject keys = new JSONObject();
		SSOSAMLHandler.fillSAMLCertificateProps(keys);
		idpCert = SSOSAMLUtil.get509Cert(keys.getString("SAML_RSA_CERTIFICATE_256"));
		sql("INSERT INTO IDMFAppConfig (APP_CONFIG_ID, APP_ID, APPLICATION_NAME, IS_ENABLED) VALUES (?, ?, ?, ?)", 82L, 9L, "sp82", true);
		sql("INSERT INTO IDMFAppConfigParams (APP_CONFIG_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, ?), (?, ?, ?)", 82L, "MODULES", "1", 82L, "DOMAIN_NAME", "adssp.local");
		sql("INSERT INTO IDMFAppConfigAccLinkSettings (APP_CONFIG_ID, DIRECTORY_TYPE_ID, MODULE_ID, IS_AUTO_LINKING_ENABLED) VALUES (?, ?, ?, ?)", 82L, 1L, 1L, true);
		sql("INSERT INTO IDMFSamlConfigProps (APP_CONFIG_ID, CONFIG_IDENTIFIER, ACS_URL, ENTITY_ID, SHA_METHOD, SIGNED_SAML_RESPONSE, SAML_PUBLIC_KEY_256, SAML_PRIVATE_KEY_256, SAML_RSA_CERTIFICATE_256)"
			+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", 82L, "sp82", "http://127.0.0.1/sp82/acs", "http://127.0.0.1/sp82", "SHA256", true,
			keys.getString("SAML_PUBLIC_KEY_256"), keys.getString("SAML_PRIVATE_KEY_256"), keys.getString("SAML_RSA_CERTIFICATE_256"));
		sql("INSERT INTO SSPPSPolicies (POLICY_ID, APP_CONFIG_ID) VALUES (?, ?)", policy("adssp.local", "OU=Sales,DC=adssp,DC=local"), 82L);
		policy("branch.adssp.local", "OU=Support,DC=branch,DC=adssp,DC=local");
	}

	/** The policies go again, so that other tests' users keep theirs. */
	@AfterAll
	static void dropPolicies() throws Exception
	{
		sql("DELETE FROM PolicyConfiguration WHERE POLICY_NAME = ?", "SAML sign-on");
	}

	@Test
	void bothKeySetsAreOf2048Bits() throws Exception
	{
		JSONObject keys = new JSONObject();
		SSOSAMLHandler.fillSAMLCertificateProps(keys);
		assertEquals(2048, ((java.security.interfaces.RSAPublicKey) SSOSAMLUtil.get509Cert(keys.getString("SAML_RSA_CERTIFICATE")).getPublicKey()).getModulus().bitLength());
		assertEquals(2048, ((java.security.interfaces.RSAPublicKey) SSOSAMLUtil.get509Cert(keys.getString("SAML_RSA_CERTIFICATE_256")).getPublicKey()).getModulus().bitLength());
	}

	@Test
	void signedInUserGetsASignedResponseForTheAcsUrl() throws Exception
	{
		HttpClient john = TestServer.signedIn("john.smith", "John@12345", "adssp.local");
		String page = TestServer.get(john, LOGIN + authnRequest("r82") + "&RelayState=back").body();
		assertTrue(page.contains("action=\"http://127.0.0.1/sp82/acs\"") && page.contains("name=\"RelayState\" value=\"back\""), page);
		Document doc = samlResponse(page);
		assertEquals("r82", doc.getDocumentElement().getAttribute("InResponseTo"));
		assertEquals("john.smith@adssp.local", doc.getElementsByTagNameNS(NS, "NameID").item(0).getTextContent());
		assertTrue(doc.getElementsByTagNameNS(NS, "AttributeValue").getLength() > 0);
		doc.getDocumentElement().setIdAttribute("ID", true);
		((Element) doc.getElementsByTagNameNS(NS, "Assertion").item(0)).setIdAttribute("ID", true);
		NodeList signatures = doc.getElementsByTagNameNS(DSIG, "Signature");
		assertEquals(2, signatures.getLength());
		for (int i = 0; i < signatures.getLength(); i++)
		{
			DOMValidateContext ctx = new DOMValidateContext(idpCert.getPublicKey(), signatures.item(i));
			assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
		}
	}

	@Test
	void signInFirstThenTheResponseAndErrorsForOtherPolicyOrApp() throws Exception
	{
		// not signed in: the sign-in form, which comes back with the buffered request
		HttpClient browser = TestServer.browser();
		String form = TestServer.get(browser, LOGIN + authnRequest("r83")).body();
		Matcher next = Pattern.compile("data-next=\"([^\"]+)\"").matcher(form);
		assertTrue(next.find(), form);
		assertEquals(200, TestServer.post(browser, "/j_security_check", Map.of("j_username", "john.smith", "j_password", "John@12345", "domainName", "adssp.local")).statusCode());
		assertEquals("r83", samlResponse(TestServer.get(browser, next.group(1).replace("&amp;", "&")).body()).getDocumentElement().getAttribute("InResponseTo"));
		// a user whose policy has no such application gets the error view; an unknown application is not found
		HttpClient emma = TestServer.signedIn("emma.jones", "Emma@12345", "branch.adssp.local");
		assertTrue(TestServer.get(emma, LOGIN + authnRequest("r84")).body().contains("Your policy does not allow single sign-on"));
		assertEquals(404, TestServer.get(emma, LOGIN.replace("sp82", "sp99") + authnRequest("r85")).statusCode());
	}

	@Test
	void anExpiredRequestGetsTheErrorPage() throws Exception
	{
		// the request buffer keeps a request for 30 minutes; a sign-on that comes back later finds none
		HttpClient john = TestServer.signedIn("john.smith", "John@12345", "adssp.local");
		assertTrue(TestServer.get(john, "/IDMSSOSAMLAuthenticator?SAML_REQ_ID=0123456789abcdef0123456789abcdef").body().contains("Single sign-on failed"));
	}

	/** An AuthnRequest of the application as the HTTP-Redirect binding sends it (deflated, Base64, URL-encoded). */
	static String authnRequest(String id)
	{
		String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"" + NS + "\" ID=\"" + id + "\" Version=\"2.0\""
			+ " IssueInstant=\"2026-01-01T00:00:00Z\"><saml:Issuer>http://127.0.0.1/sp82</saml:Issuer></samlp:AuthnRequest>";
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setInput(xml.getBytes(StandardCharsets.UTF_8));
		deflater.finish();
		byte[] out = new byte[2048];
		return URLEncoder.encode(Base64.getEncoder().encodeToString(Arrays.copyOf(out, deflater.deflate(out))), StandardCharsets.UTF_8);
	}

	/** The SAMLResponse that the page's form posts. */
	static Document samlResponse(String page) throws Exception
	{
		Matcher value = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(value.find(), page);
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getDecoder().decode(value.group(1))));
	}

	static Long policy(String domain, String ou) throws Exception
	{
		Long id;
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement st = con.prepareStatement("INSERT INTO PolicyConfiguration (DOMAIN_NAME, POLICY_NAME, PRIORITY) VALUES (?, ?, ?) RETURNING POLICY_ID"))
		{
			st.setString(1, domain);
			st.setString(2, "SAML sign-on");
			st.setInt(3, 0);
			try (ResultSet r = st.executeQuery())
			{
				r.next();
				id = r.getLong(1);
			}
		}
		sql("INSERT INTO PolicyCriteria (POLICY_ID, DISTINGUISHED_NAME, OBJECT_CLASS, DOMAIN_NAME) VALUES (?, ?, ?, ?)", id, ou, "OU", domain);
		sql("INSERT INTO SSPPolicyGeneral (POLICY_ID) VALUES (?)", id);
		return id;
	}

	static void sql(String sql, Object... values) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement st = con.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				st.setObject(i + 1, values[i]);
			}
			st.execute();
		}
	}

	@Test
	void responseCarriesAValidAssertionSignature() throws Exception
	{
		TestDB.create();
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		JSONObject props = responseProps(kp, "http://127.0.0.1/acs").put("ID", "req-1");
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

	/** The props of an unsigned response with a signed assertion for john.smith at acs, made with kp and a certificate of it. */
	static JSONObject responseProps(KeyPair kp, String acs) throws Exception
	{
		X509Certificate cert = SSOSAMLUtil.getX509Cert(kp.getPublic(), "SHA256withRSA").generate(kp.getPrivate());
		return new JSONObject().put("EMAIL_ID", "john.smith@adssp.local").put("SAML_RESPONSE_ISSUER", "http://127.0.0.1/idp")
			.put("AssertionConsumerServiceURL", acs).put("PRIVATE_KEY", Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded())).put("SHA_METHOD", "SHA256")
			.put("SIGNED_SAML_RESPONSE", false).put("CN_METHOD", CanonicalizationMethod.EXCLUSIVE).put("CERTIFICATE", Base64.getEncoder().encodeToString(cert.getEncoded()));
	}

	/** An expiry of a month (720 hours) ends after the issue instant; an ACS URL with a query is the Destination and audience as given. */
	@Test
	void monthLongExpiryAndAcsUrlWithAQueryAreKept() throws Exception
	{
		TestDB.create();
		org.opensaml.DefaultBootstrap.bootstrap();
		Long product = com.calvodex.ads.fw.util.CommonUtil.getProductId();
		com.calvodex.ads.fw.util.CommonUtil.setProductParamValue(product.toString(), "SAML_RESPONSE_NOTONORAFTER", "720");
		String acs = "http://127.0.0.1/acs?app=1&step=2";
		JSONObject props = responseProps(KeyPairGenerator.getInstance("RSA").generateKeyPair(), acs);
		Document doc;
		try
		{
			doc = samlResponse("name=\"SAMLResponse\" value=\"" + SSOSAMLResponseBuilder.getSAMLResponse(props) + "\"");
		}
		finally
		{
			com.calvodex.ads.fw.util.CommonUtil.removeProductParam(product, "SAML_RESPONSE_NOTONORAFTER");
		}
		Element conditions = (Element) doc.getElementsByTagNameNS(NS, "Conditions").item(0);
		assertTrue(java.time.Instant.parse(conditions.getAttribute("NotOnOrAfter")).isAfter(java.time.Instant.parse(conditions.getAttribute("NotBefore")).plusSeconds(719 * 3600)));
		assertEquals(acs, doc.getDocumentElement().getAttribute("Destination"));
		assertEquals(acs, doc.getElementsByTagNameNS(NS, "Audience").item(0).getTextContent());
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
