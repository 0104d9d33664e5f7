/*
 * Runs the SAML factor end to end with a test identity provider. The factor's first step gives the
 * redirect to the provider; answer reads the AuthnRequest out of it, signs a Response that answers
 * it, and posts it to the SAML receiver through proxy servlet objects that share the MFA session.
 * A second factor step then reads the outcome the receiver left in that session. The test then
 * removes the configuration through the admin API and checks it is gone.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.adsm.common.webclient.api.SSPSAMLApi;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The SAML factor: the identity provider's answer comes back to /samlLogin/<config> and passes for the user of the request only. */
public class SAMLAuthenticatorTest
{
	@Test
	public void samlFactorAcceptsTheSignedAnswerForItsOwnUserOnly() throws Exception
	{
		long policy = com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResultTest.newPolicy("SAML");
		// other is a second key pair whose signature must not be accepted against the saved
		// certificate.
		KeyPair idp = KeyPairGenerator.getInstance("RSA").generateKeyPair(), other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=idp");
		// A self-signed certificate for the provider's public key, valid for one day from now.
		byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, idp.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(idp.getPrivate())).getEncoded();
		// URL_CONFIG_ID "mfa-test" is the path info that answer gives the receiver.
		assertTrue(SAMLAuthenticator.saveSAMLIDPProviderSettings(policy, new JSONObject().put("LOCALE", Locale.US).put("ISSUER_URL", "http://idp.test").put("LOGIN_URL", "http://idp.test/sso")
			.put("PUBLIC_KEY", Base64.getEncoder().encodeToString(cert)).put("AUTH_MODE_NAME", "MFA_AUTH").put("URL_CONFIG_ID", "mfa-test"), new JSONObject()));
		// Only a Response for the user of the request (john.smith), signed by the provider key,
		// gives VERIFICATION_SUCCESS. A wrong NameID or a wrong signer gives the SAML error, and
		// all three redirect to the same page.
		assertEquals("/accounts/authVerify?operation=Reset VERIFICATION_SUCCESS", answer(policy, idp, "john.smith"));
		assertEquals("/accounts/authVerify?operation=Reset adssp.login.common.error.saml_auth_failed", answer(policy, idp, "alice.brown"));
		assertEquals("/accounts/authVerify?operation=Reset adssp.login.common.error.saml_auth_failed", answer(policy, other, "john.smith"));

		java.net.http.HttpClient admin = com.calvodex.adssp.server.start.TestServer.signedIn("admin", "admin", null);
		String api = "/ServletAPI/configuration/MFAConfig/";
		// The saved provider appears under key "11" of the policy's auth configuration.
		assertTrue(new JSONObject(com.calvodex.adssp.server.start.TestServer.postWithToken(admin, api + "getAuthConfiguration", Map.of("POLICY_ID", "" + policy)).body()).getJSONObject("AUTH_CONFIG_DETAILS").has("11"));
		Long config = com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler.getConfigId(11L, policy);
		// Removal must report the bundle's success text and leave no config id behind.
		assertEquals(com.calvodex.adssp.server.i18n.ResourceBundleMgr.getInstance().getBundle().getString("adssp.configuration.mfa.configuration.remove.success"), new JSONObject(com.calvodex.adssp.server.start.TestServer.postWithToken(admin, api + "removeConfiguration",
			Map.of("CONFIG_ID", "" + config, "REMOVE_AUTH_ID", "11")).body()).getString("sSTATUS"));
		assertEquals(null, com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler.getConfigId(11L, policy));
	}

	/** john.smith's SAML step: the IdP answers for nameId, signed with key; the receiver's redirect and the factor's outcome. */
	static String answer(long policy, KeyPair key, String nameId) throws Exception
	{
		JSONObject access = new JSONObject();
		// The access URL settings give the scheme that the fake request and the receiver's proxy
		// report.
		com.calvodex.adssp.server.admin.AccessURLHandler.getAccessURLProperties(access);
		String scheme = access.getString("PROTOCOL");
		JSONObject request = AuthenticatorVerifyTest.mfaRequest("john.smith", policy).put("SERVER_PORT", 8080).put("REQUEST_SCHEME", scheme).put("REQUEST_URI", "/accounts/authVerify");
		HttpSession session = (HttpSession) request.get("SESSION");
		((JSONObject) session.getAttribute("MFA_CLIENT_PROPS")).put("OPERATION", "Reset");
		JSONObject sent = new JSONObject();
		// The first step writes the provider login URL, carrying the SAMLRequest parameter, to
		// REPLACE_LOCATION.
		AuthenticatorVerifyTest.step(new SAMLAuthenticator(), request, sent);
		// The regex keeps just the SAMLRequest value, which is then URL-decoded.
		String q = URLDecoder.decode(sent.getString("REPLACE_LOCATION").replaceAll(".*SAMLRequest=([^&]*).*", "$1"), "UTF-8");
		// The redirect binding carries the AuthnRequest as raw DEFLATE without a zlib header,
		// hence Inflater(true), then Base64.
		String authn = new String(new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(q)), new Inflater(true)).readAllBytes(), StandardCharsets.UTF_8);
		// InResponseTo is set to the AuthnRequest's ID, so the Response answers this request.
		String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_r1\" Version=\"2.0\" IssueInstant=\"2026-01-01T00:00:00Z\" InResponseTo=\""
			+ authn.replaceAll("(?s).* ID=\"([^\"]*)\".*", "$1") + "\"><saml:Issuer>http://idp.test</saml:Issuer><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
			+ "<saml:Assertion ID=\"_a1\" Version=\"2.0\" IssueInstant=\"2026-01-01T00:00:00Z\"><saml:Issuer>http://idp.test</saml:Issuer><saml:Subject><saml:NameID>" + nameId + "</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		// Marking ID as an ID attribute lets the "#_r1" reference find the root element.
		root.setIdAttribute("ID", true);
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		// An enveloped signature over the whole Response with exclusive canonicalisation, SHA-256
		// digest and RSA-SHA256. The enveloped transform leaves the Signature element out of its
		// own digest.
		f.newXMLSignature(f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (javax.xml.crypto.dsig.spec.C14NMethodParameterSpec) null),
			f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(f.newReference("#_r1", f.newDigestMethod(DigestMethod.SHA256, null),
				List.of(f.newTransform(Transform.ENVELOPED, (javax.xml.crypto.dsig.spec.TransformParameterSpec) null), f.newTransform(CanonicalizationMethod.EXCLUSIVE, (javax.xml.crypto.dsig.spec.TransformParameterSpec) null)), null, null))), null)
			.sign(new DOMSignContext(key.getPrivate(), root, root.getFirstChild().getNextSibling()));
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root), new StreamResult(out));
		Map<String, Object> attrs = new HashMap<>();
		// The POST carries the Base64 Response and a RelayState.
		Map<String, String> params = Map.of("SAMLResponse", Base64.getEncoder().encodeToString(out.toString().getBytes(StandardCharsets.UTF_8)), "RelayState", "http://localhost:8080/factorAuth/MFA_AUTH");
		// A one-element array lets the response lambda record the redirect.
		String[] redirect = { null };
		// Only the methods listed answer; every other call returns null.
		HttpServletRequest post = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName())
			{
				case "getMethod": return "POST";
				case "getParameter": return params.get(a[0]);
				case "getPathInfo": return "/mfa-test";
				// The receiver gets the same session as the MFA request, so the second step can
				// see the outcome it stores there.
				case "getSession": return session;
				case "getAttribute": return attrs.get(a[0]);
				case "setAttribute": return attrs.put((String) a[0], a[1]);
				case "getScheme": return scheme;
				case "getHeader": return "JUnit";
				case "getContextPath": return "";
				case "getRequestURI": return "/samlLogin/mfa-test";
				case "getProtocol": return "HTTP/1.1";
				case "getServerPort": return 8080;
				case "getLocale": return Locale.US;
				case "getParameterNames": return java.util.Collections.enumeration(params.keySet());
				default: return null;
			}
		});
		HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class[] { HttpServletResponse.class }, (p, m, a) -> {
			// Keeps the location of the last sendRedirect and ignores every other call.
			redirect[0] = "sendRedirect".equals(m.getName()) ? (String) a[0] : redirect[0];
			return null;
		});
		new SSPSAMLApi().service(post, res);
		// The first word is the receiver's redirect and the rest is the outcome of the factor's
		// second step on the same session.
		return redirect[0] + " " + AuthenticatorVerifyTest.step(new SAMLAuthenticator(), request, new JSONObject());
	}
}
