/*
 * Reads and saves VPN provider settings for the admin screen. Saves are allowed only on a trial
 * license or with the CachedCredential module license, and each reply is written as JSON text.
 */
package com.calvodex.adssp.client.configuration;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.VPNSettingsHandler;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class VPNSettingsServlet {

	private static volatile VPNSettingsServlet instance = null;

	private static Logger logger = Logger.getLogger(VPNSettingsServlet.class.getName());

	public static VPNSettingsServlet getInstance() {

		if (instance == null) {
			synchronized (VPNSettingsServlet.class) {
				if (instance == null) {
					instance = new VPNSettingsServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the providers, their settings and the type-to-parameter map whatever the license
	 * state. IS_MODULE_LICENSED is added only when the check passes, and the check can also write
	 * its own keys into the same object.
	 */
	public void getVPNSettings(HttpServletRequest request, HttpServletResponse response) throws JSONException {

		JSONObject responseObject = new JSONObject();
		try {
			if (LicenseUtil.isModuleLicensed("CachedCredential", responseObject,
					ResourceBundleMgr.getInstance().getBundle(request))) {
				responseObject.put("IS_MODULE_LICENSED", true);
			}
			responseObject.put("VPN_PROVIDERS", VPNSettingsHandler.getVPNProviders());
			responseObject.put("VPN_PROVIDER_SETTINGS", VPNSettingsHandler.getVPNProviderSettings());
			responseObject.put("VPN_TYPE_VS_PARAM", VPNSettingsHandler.VPN_TYPE_VS_PARAMS);
		} catch (Exception e) {
			responseObject.put("eSTATUS", "ERROR IN FETCHING DATA");
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, responseObject.toString());

	}

	public void setVPNSettings(HttpServletRequest request, HttpServletResponse response) {

		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try {
			// A trial license skips the module check. Otherwise a failed check leaves
			// LICENSE_WARNING in responseObject, which the else branch turns into eSTATUS.
			if (LicenseManager.getInstance().isTrial() || (LicenseUtil.isModuleLicensed("CachedCredential",
					responseObject, ResourceBundleMgr.getInstance().getBundle(request)))) {
				com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
				// optInt yields 0 for a missing or non-numeric id, so {"IS_VPN_ENABLED":true}
				// without a provider takes the else branch and disables VPN. If setVpnSettings
				// returns false, no status key is set.
				if (requestObject.optBoolean("IS_VPN_ENABLED") && requestObject.optInt("VPN_PROVIDER_ID") > 0) {
					int providerId = requestObject.optInt("VPN_PROVIDER_ID");
					Long vpnType = (Long) VPNSettingsHandler.getVPNProviderColumnValue(providerId, "VPN_TYPE");
					if (VPNSettingsHandler.setVpnSettings(requestObject, vpnType)) {
						responseObject.put("sSTATUS", "adssp.configuration.admin_tools.vpn_settings.sucess");
					}
				} else {
					VPNSettingsHandler.toggleVPNState(false);
					responseObject.put("sSTATUS", "adssp.configuration.admin_tools.vpn_settings.disabled");
				}
			} else {
				responseObject.put("eSTATUS", responseObject.optString("LICENSE_WARNING"));
				responseObject.remove("LICENSE_WARNING");
				responseObject.remove("LICENSE_BUTTON_TEXT");
			}
		} catch (Exception e) {
			// put declares JSONException, and this method declares no checked exceptions, so the
			// call needs its own try.
			try {
				responseObject.put("eSTATUS", "ERROR IN SAVING DATA");
			} catch (JSONException je) {
				je.printStackTrace();
			}
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, responseObject.toString());
	}
}
