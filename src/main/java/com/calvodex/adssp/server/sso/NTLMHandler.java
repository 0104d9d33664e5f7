package com.calvodex.adssp.server.sso;

import com.calvodex.adssp.server.util.ADSSPPersUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NTLM single sign-on settings per domain: whether NTLM is enabled for the domain and the properties
 * saved for it (the computer account used to validate the NTLM logons). Kept as the system
 * parameter NTLM_SSO_PROPS, a JSON object keyed by domain name.
 */
public class NTLMHandler {

	private static JSONObject getAll() {
		String value = ADSSPPersUtil.getSyMParameter("NTLM_SSO_PROPS");
		return value == null ? new JSONObject() : new JSONObject(value);
	}

	/** Adds NTLM_ENABLED and the saved properties (passwords left out) to each domain of the list. */
	public static void getNTLMSSOSettings(JSONArray domainsList) {
		JSONObject all = getAll();
		for (int i = 0; i < domainsList.length(); i++) {
			JSONObject domain = domainsList.getJSONObject(i);
			JSONObject props = all.optJSONObject(domain.optString("DOMAIN_NAME"));
			domain.put("NTLM_ENABLED", props != null && props.optBoolean("NTLM_ENABLED"));
			if (props != null) {
				for (String key : props.keySet()) {
					if (!key.contains("PASSWORD")) {
						domain.put(key, props.get(key));
					}
				}
			}
		}
	}

	public static void setDomainStatus(String domainName, Boolean isEnabled) {
		if (domainName == null || domainName.isEmpty()) {
			throw new IllegalArgumentException("adssp.common.text.domain_name_required");
		}
		JSONObject all = getAll();
		JSONObject props = all.optJSONObject(domainName) != null ? all.getJSONObject(domainName) : new JSONObject();
		all.put(domainName, props.put("NTLM_ENABLED", isEnabled));
		ADSSPPersUtil.updateSyMParameter("NTLM_SSO_PROPS", all.toString());
	}

	/** Saves the properties of the domain named by DOMAIN_NAME, which NTLM is then enabled for. */
	public static void setSSOProps(JSONObject ntlmSSOProps) {
		String domainName = ntlmSSOProps.optString("DOMAIN_NAME");
		if (domainName.isEmpty()) {
			throw new IllegalArgumentException("adssp.common.text.domain_name_required");
		}
		JSONObject all = getAll();
		all.put(domainName, new JSONObject(ntlmSSOProps.toString()).put("NTLM_ENABLED", true));
		ADSSPPersUtil.updateSyMParameter("NTLM_SSO_PROPS", all.toString());
	}
}
