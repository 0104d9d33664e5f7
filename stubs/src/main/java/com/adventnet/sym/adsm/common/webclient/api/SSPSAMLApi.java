/* Stand-in for the maker's framework class SSPSAMLApi: the assertion consumer (/samlLogin/<URL_CONFIG_ID>) that takes the
   SAMLResponse an identity provider POSTs back to a multi-factor SAML request, checks it and hands it to the product. */
package com.adventnet.sym.adsm.common.webclient.api;

import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.adssp.server.mfa.authenticators.SAMLAuthenticator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.w3c.dom.Element;

public class SSPSAMLApi extends HttpServlet
{
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			HttpSession session = request.getSession();
			JSONObject idp = SAMLIDPAuthHandler.getSAMLConfigDetails(String.valueOf(request.getPathInfo()).substring(1));
			DefaultBootstrap.bootstrap();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(request.getParameter("SAMLResponse")))).getDocumentElement();
			Response saml = (Response) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
			Assertion assertion = saml.getAssertions().get(0);
			String requestId = saml.getInResponseTo();
			request.setAttribute("REQUEST_ID", requestId);
			session.setAttribute("SAML_RELAY_STATE", request.getParameter("RelayState"));
			try
			{
				Signature signature = saml.isSigned() ? saml.getSignature() : assertion.getSignature();
				new SAMLSignatureProfileValidator().validate(signature);
				BasicX509Credential credential = new BasicX509Credential();
				credential.setEntityCertificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
					Base64.getDecoder().decode(idp.getString("PUBLIC_KEY").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "")))));
				new SignatureValidator(credential).validate(signature);
				if (requestId == null || !idp.optString("ISSUER_URL").equals(session.getAttribute(requestId)))
				{
					throw new Exception("No pending request " + requestId);
				}
				session.removeAttribute(requestId);
				session.setAttribute("SAML_USER_NAME", assertion.getSubject().getNameID().getValue());
			}
			catch (Exception e)
			{
				request.setAttribute("statusMessage", "Invalid SAML response: " + e.getMessage());
			}
			SAMLAuthenticator.samlMFADispatch(request, response, request.getServletContext());
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
	}
}
