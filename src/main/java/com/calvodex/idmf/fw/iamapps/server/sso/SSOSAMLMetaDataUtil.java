package com.calvodex.idmf.fw.iamapps.server.sso;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SAML 2.0 metadata: the identity provider's own, and the reading of a service provider's or an
 * outside identity provider's metadata file.
 */
public class SSOSAMLMetaDataUtil
{
	private static final String MD = "urn:oasis:names:tc:SAML:2.0:metadata";
	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

	/** The metadata of IDP_ENTITY_ID with its signing CERTIFICATE, IDP_LOGIN_URL and IDP_LOGOUT_URL. */
	public static String getIdPMetadata(JSONObject idpDetails)
	{
		String cert = idpDetails.optString("CERTIFICATE").replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
		String login = xml(idpDetails.optString("IDP_LOGIN_URL"));
		String logout = xml(idpDetails.optString("IDP_LOGOUT_URL"));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<md:EntityDescriptor xmlns:md=\"").append(MD).append("\" entityID=\"").append(xml(idpDetails.optString("IDP_ENTITY_ID"))).append("\">");
		sb.append("<md:IDPSSODescriptor WantAuthnRequestsSigned=\"false\" protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">");
		sb.append("<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"").append(DS).append("\"><ds:X509Data><ds:X509Certificate>").append(cert).append("</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>");
		for (String binding : new String[] {"HTTP-Redirect", "HTTP-POST"})
		{
			sb.append("<md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:").append(binding).append("\" Location=\"").append(logout).append("\"/>");
		}
		sb.append("<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress</md:NameIDFormat>");
		for (String binding : new String[] {"HTTP-Redirect", "HTTP-POST"})
		{
			sb.append("<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:").append(binding).append("\" Location=\"").append(login).append("\"/>");
		}
		return sb.append("</md:IDPSSODescriptor></md:EntityDescriptor>").toString();
	}

	/** ENTITY_ID, ACS_URL and LOGOUT_URL (when given) of a service provider's metadata; empty when it has none. */
	public static JSONObject parseSPMetadataFile(String metadata) throws Exception
	{
		JSONObject result = new JSONObject();
		Element root = parse(metadata);
		Element sp = first(root, "SPSSODescriptor");
		if (sp == null)
		{
			return result;
		}
		result.put("ENTITY_ID", root.getAttribute("entityID"));
		Element acs = first(sp, "AssertionConsumerService");
		if (acs != null)
		{
			result.put("ACS_URL", acs.getAttribute("Location"));
		}
		Element slo = first(sp, "SingleLogoutService");
		if (slo != null)
		{
			result.put("LOGOUT_URL", slo.getAttribute("Location"));
		}
		return result;
	}

	/** ISSUER (entity ID), LOGIN_URL, LOGOUT_URL (when given) and the CERTIFICATE body of an identity provider's metadata. */
	public static JSONObject parseIDPMetadataFile(String metadata) throws Exception
	{
		JSONObject result = new JSONObject();
		Element root = parse(metadata);
		Element idp = first(root, "IDPSSODescriptor");
		if (idp == null)
		{
			return result;
		}
		result.put("ISSUER", root.getAttribute("entityID"));
		Element sso = first(idp, "SingleSignOnService");
		if (sso != null)
		{
			result.put("LOGIN_URL", sso.getAttribute("Location"));
		}
		Element slo = first(idp, "SingleLogoutService");
		if (slo != null)
		{
			result.put("LOGOUT_URL", slo.getAttribute("Location"));
		}
		NodeList certs = idp.getElementsByTagNameNS(DS, "X509Certificate");
		if (certs.getLength() > 0)
		{
			result.put("CERTIFICATE", certs.item(0).getTextContent().replaceAll("\\s", ""));
		}
		return result;
	}

	private static Element parse(String metadata) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(metadata.trim().getBytes(StandardCharsets.UTF_8)));
		Element root = doc.getDocumentElement();
		// An EntitiesDescriptor holds the EntityDescriptor.
		return "EntityDescriptor".equals(root.getLocalName()) ? root : first(root, "EntityDescriptor");
	}

	private static Element first(Element parent, String localName)
	{
		if (parent == null)
		{
			return null;
		}
		NodeList list = parent.getElementsByTagNameNS(MD, localName);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	private static String xml(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
