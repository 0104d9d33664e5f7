package com.calvodex.adssp.client.i18n;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Methods for get i18n keys
 * 
 */
public class I18NLoader {

	/**
	 * volatile makes the double-checked locking in getInstance() publish a fully built instance.
	 */
	private static volatile I18NLoader instance = null;

	// method to access I18NLoader instance
	public static I18NLoader getInstance() {
		if (instance == null) {
			synchronized (I18NLoader.class) {
				// Double check
				if (instance == null) {
					instance = new I18NLoader();
				}
			}
		}
		return instance;
	}

	private I18NLoader() {
		// prevents calling from outside
	}

	public void getI18NKeys(HttpServletRequest request,	HttpServletResponse response) throws Exception {
		try {
			// The cache flag is removed only after clearCache() returns true, so a failed clear is
			// tried again on the next request.
			if (null != CommonUtil.getProductParamValue("I18N_CLEAR_CACHE") && ResourceBundleMgr.clearCache()) {
				CommonUtil.removeProductParam(CommonUtil.getProductId(), "I18N_CLEAR_CACHE");
			}
			JSONObject i18nDataModel = new JSONObject();
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// Every key the request's bundle reports is sent with its text as one flat JSON
			// object, and any failure is printed and rethrown.
			for (Enumeration<String> keys = rb.getKeys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				i18nDataModel.put(key, (rb.getString(key)));
			}
			CommonUtil.setResponseJSON(response, i18nDataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
