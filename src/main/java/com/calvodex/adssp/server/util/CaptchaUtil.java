package com.calvodex.adssp.server.util;

import org.json.JSONObject;

/**
 * The custom captcha rule of the logon pages: after MAX_INVALID_LOGIN failed attempts the captcha is
 * shown, and the count is reset after TIME_TO_RESET minutes. Kept as system parameters.
 */
public class CaptchaUtil {

	public static JSONObject getLogonCaptchaSettings() {
		JSONObject settings = new JSONObject();
		settings.put("IS_ENABLED", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("CUSTOM_CAPTCHA_ENABLED")));
		settings.put("MAX_INVALID_LOGIN", toInt(ADSSPPersUtil.getSyMParameter("CAPTCHA_MAX_INVALID_LOGIN")));
		settings.put("TIME_TO_RESET", toInt(ADSSPPersUtil.getSyMParameter("CAPTCHA_TIME_TO_RESET")));
		return settings;
	}

	public static void updateLogonCaptchaSettings(Boolean isEnabled, int maxInvalidLogin, int timeToReset) {
		ADSSPPersUtil.updateSyMParameter("CUSTOM_CAPTCHA_ENABLED", String.valueOf(isEnabled));
		ADSSPPersUtil.updateSyMParameter("CAPTCHA_MAX_INVALID_LOGIN", String.valueOf(maxInvalidLogin));
		ADSSPPersUtil.updateSyMParameter("CAPTCHA_TIME_TO_RESET", String.valueOf(timeToReset));
	}

	private static int toInt(String value) {
		return value == null ? 0 : Integer.parseInt(value);
	}
}
