/* Stand-in for the maker's framework class SAMLIDPAuthHandler: the identity providers the product signs users in with
   over SAML (table ADSIAMIDPAuthConfig, one row per URL_CONFIG_ID with its settings as JSON) and the pending
   authentication requests (table SAMLIDPAuthRequest). */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.adventnet.db.api.RelationalAPI;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SAMLIDPAuthHandler
{
	private static final String[] IDPS = { "Custom SAML", "Okta", "Onelogin", "ADFS", "LINE WORKS" };

	/** AUTH_LOGIN_URL: the assertion consumer path; AUTH_LOGOUT_URL: the logout path. */
	public static String getAuthParamValue(String name)
	{
		return "AUTH_LOGOUT_URL".equals(name) ? "/samlLogout" : "/samlLogin";
	}

	public static JSONArray getSAMLIdpList()
	{
		JSONArray list = new JSONArray();
		for (int i = 0; i < IDPS.length; i++)
		{
			list.put(new JSONObject().put("IDP_AUTHENTICATOR_ID", String.valueOf(i + 1)).put("IDP_AUTHENTICATOR", IDPS[i]));
		}
		return list;
	}

	/** The identity providers of one sign-in mode (LOGIN_AUTH, MFA_AUTH), keyed by URL_CONFIG_ID. */
	public static JSONObject getSAMLConfigurations(String authModeName) throws Exception
	{
		return configs("AUTH_MODE_NAME = ?", authModeName);
	}

	/** The identity provider with this AUTH_CONFIG_ID, keyed by its URL_CONFIG_ID. */
	public static JSONObject getSAMLConfigurations(Long authConfigId) throws Exception
	{
		return configs("AUTH_CONFIG_ID = ?", authConfigId);
	}

	public static JSONObject getSAMLConfigDetails(String urlConfigId) throws Exception
	{
		JSONObject all = configs("URL_CONFIG_ID = ?", urlConfigId);
		return all.has(urlConfigId) ? all.getJSONObject(urlConfigId) : new JSONObject();
	}

	private static JSONObject configs(String where, Object value) throws Exception
	{
		JSONObject all = new JSONObject();
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("select AUTH_CONFIG_ID, URL_CONFIG_ID, DETAILS from ADSIAMIDPAuthConfig where " + where + " order by AUTH_CONFIG_ID"))
		{
			ps.setObject(1, value);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					all.put(rs.getString(2), new JSONObject(rs.getString(3)).put("AUTH_CONFIG_ID", String.valueOf(rs.getLong(1))).put("URL_CONFIG_ID", rs.getString(2)));
				}
			}
		}
		return all;
	}

	/** Saves the provider (its PUBLIC_KEY must be an X.509 certificate); all values are kept as strings. */
	public static boolean saveSAMLIDPSettings(JSONObject details) throws Exception
	{
		try
		{
			String pem = details.getString("PUBLIC_KEY").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(pem)));
		}
		catch (Exception e)
		{
			throw new Exception("Invalid Ceritificate", e);
		}
		String mode = details.optString("AUTH_MODE_NAME", "LOGIN_AUTH");
		JSONObject stored = new JSONObject();
		for (String key : details.keySet())
		{
			stored.put(key, String.valueOf(details.get(key)));
		}
		stored.put("AUTH_MODE_NAME", mode).put("AUTH_MODE_BIT", "MFA_AUTH".equals(mode) ? "2" : "1");
		int idp = Integer.parseInt(stored.optString("IDP_AUTHENTICATOR_ID", "1")) - 1;
		stored.put("IDP_AUTHENTICATOR", IDPS[idp >= 0 && idp < IDPS.length ? idp : 0]);
		String urlConfigId = stored.optString("URL_CONFIG_ID", UUID.randomUUID().toString());
		stored.put("URL_CONFIG_ID", urlConfigId);
		try (Connection c = RelationalAPI.getInstance().getConnection())
		{
			try (PreparedStatement ps = c.prepareStatement("update ADSIAMIDPAuthConfig set AUTH_MODE_NAME = ?, DETAILS = ? where URL_CONFIG_ID = ?"))
			{
				ps.setString(1, mode);
				ps.setString(2, stored.toString());
				ps.setString(3, urlConfigId);
				if (ps.executeUpdate() > 0)
				{
					return true;
				}
			}
			try (PreparedStatement ps = c.prepareStatement("insert into ADSIAMIDPAuthConfig (URL_CONFIG_ID, AUTH_MODE_NAME, DETAILS) values (?, ?, ?)"))
			{
				ps.setString(1, urlConfigId);
				ps.setString(2, mode);
				ps.setString(3, stored.toString());
				return ps.executeUpdate() == 1;
			}
		}
	}

	/** A new AuthnRequest to the provider: IDP_SAML_REQUEST_ID, ISSUER_URL (the provider's), SAML_REDIRECT_URL, RELAY_STATE. */
	public static JSONObject getIDPLoginUrl(Long authModeBit, String accessUrl, Long authConfigId, String relayState) throws Exception
	{
		JSONObject all = getSAMLConfigurations(authConfigId);
		if (all.length() == 0)
		{
			throw new Exception("No SAML identity provider " + authConfigId);
		}
		JSONObject idp = all.getJSONObject(all.keys().next());
		String requestId = "_" + UUID.randomUUID();
		String url = SAMLAuthnRequestBuilder.buildRedirectURL(requestId, idp.getString("LOGIN_URL"), accessUrl + getAuthParamValue("AUTH_LOGIN_URL"),
			accessUrl + getAuthParamValue("AUTH_LOGIN_URL") + "/" + idp.getString("URL_CONFIG_ID"), relayState);
		return new JSONObject().put("IDP_SAML_REQUEST_ID", requestId).put("ISSUER_URL", idp.optString("ISSUER_URL")).put("SAML_REDIRECT_URL", url).put("RELAY_STATE", relayState == null ? "" : relayState);
	}

	/** Keeps the request's data (REQUEST_ID and the rest) until the provider answers. */
	public static void setSAMLReqProps(JSONObject data) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection())
		{
			try (PreparedStatement ps = c.prepareStatement("delete from SAMLIDPAuthRequest where REQUEST_ID = ?"))
			{
				ps.setString(1, data.getString("REQUEST_ID"));
				ps.executeUpdate();
			}
			try (PreparedStatement ps = c.prepareStatement("insert into SAMLIDPAuthRequest (REQUEST_ID, DATA) values (?, ?)"))
			{
				ps.setString(1, data.getString("REQUEST_ID"));
				ps.setString(2, kept(data).toString());
				ps.executeUpdate();
			}
		}
	}

	/** What of the data JSON text can keep; other values (the session, the locale) stay out. */
	private static JSONObject kept(JSONObject data)
	{
		JSONObject kept = new JSONObject();
		for (String key : data.keySet())
		{
			Object value = data.get(key) instanceof JSONObject ? kept(data.getJSONObject(key)) : data.get(key);
			if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String || value instanceof Number || value instanceof Boolean)
			{
				kept.put(key, value);
			}
		}
		return kept;
	}

	/** Puts the kept data of data's REQUEST_ID into it, every value as a string; nothing when there is none. */
	public static void getSAMLReqProps(JSONObject data) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("select DATA from SAMLIDPAuthRequest where REQUEST_ID = ?"))
		{
			ps.setString(1, String.valueOf(data.opt("REQUEST_ID")));
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					JSONObject stored = new JSONObject(rs.getString(1));
					for (String key : stored.keySet())
					{
						data.put(key, String.valueOf(stored.get(key)));
					}
				}
			}
		}
	}

	public static void downloadSPMetadata(String urlConfigId, String accessURL, HttpServletResponse response) throws Exception
	{
		String metadata = SAMLAuthnRequestBuilder.generateSPMetaData(new JSONObject().put("ENTITY_ID", accessURL + getAuthParamValue("AUTH_LOGIN_URL"))
			.put("ACS_URL", accessURL + getAuthParamValue("AUTH_LOGIN_URL") + "/" + urlConfigId).put("LOGOUT_URL", accessURL + getAuthParamValue("AUTH_LOGOUT_URL") + "/" + urlConfigId));
		send(response, "sp_metadata.xml", metadata);
	}

	/** The product's SP certificate (PEM), created self-signed at first use. */
	public static void downloadSPX509Cert(String shaMethod, HttpServletResponse response) throws Exception
	{
		send(response, "sp_certificate.cer", com.calvodex.ads.fw.ssl.SSLGenerationTool.getSPCertificatePEM(shaMethod));
	}

	private static void send(HttpServletResponse response, String fileName, String text) throws Exception
	{
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		response.setContentType("application/octet-stream");
		response.setContentLength(data.length);
		response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
		response.getOutputStream().write(data);
		response.getOutputStream().flush();
	}
}
