/*
 * Reads and writes the single mobile-settings row of the SSPMobileAppSettings table and uses it,
 * together with request headers, URIs and session attributes, to decide how a mobile browser or
 * native app request is treated and where its response goes. Request checks (isNativeApp,
 * isMobile, the version gates) read only the User-Agent and App-Version headers and the request
 * URI. The settings methods always act on the first row of the table: the home-screen buttons are
 * a JSON array in HOME_VIEW_PROPERTIES, and access restrictions are a bitmask in
 * RESTRICT_MOBILE_ACCESS. doMobileForward then routes a self-service JSON response to a mobile
 * JSP, a redirect or raw output, using loadTargetMap and the PERSIST_LOAD session attribute
 * carried between steps.
 */
package com.calvodex.adssp.server.mobile;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.configuration.IdentityVerifyHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileUtil {
	public static final String SSP_MOBILE_APP_SETTINGS = "SSPMobileAppSettings";
	public static final String HOME_VIEW_PROPERTIES = "HOME_VIEW_PROPERTIES";
	public static final String MOBILE_AUTO_LOGIN = "MOBILE_AUTO_LOGIN";
	public static final String RESTRICT_MOBILE_ACCESS = "RESTRICT_MOBILE_ACCESS";
	public static final String MOBILE_SHOW_DOMAIN_LIST = "MOBILE_SHOW_DOMAIN_LIST";
	public static final String MOBILE_LOGO = "MOBILE_LOGO";
	public static final String PUSH_CONF_ALERT_DISABL_PERIOD = "PUSH_CONF_ALERT_DISABL_PERIOD";
	public static final String MOBILE_SELECT_DOMAIN_OPTION = "MOBILE_SELECT_DOMAIN_OPTION";
	
	public static String[] mobFormElements = { MOBILE_AUTO_LOGIN };
	
	public static final String KEY = "KEY";
	public static final String TXT_VALUE = "TXT_VALUE";
	public static final String ACTION = "ACTION";
	public static final String ENABLED_STATUS = "ENABLED_STATUS";
	public static final String TEXT = "TEXT";
	
	public static String[] mobCustomParams = { KEY, TXT_VALUE, ACTION, ENABLED_STATUS };
	
	public static final String MOB_HOME_RESET = "MOB_HOME_RESET";
	public static final String MOB_HOME_UNLOCK = "MOB_HOME_UNLOCK";
	public static final String MOB_HOME_CHANGEPWD = "MOB_HOME_CHANGEPWD";
	public static final String MOB_HOME_SS = "MOB_HOME_SS";
	public static final String MOB_HOME_LOGIN = "MOB_HOME_LOGIN";
	public static final String MOB_HOME_FEEDBACK = "MOB_HOME_FEEDBACK";
	public static final String MOB_HOME_HELP = "MOB_HOME_HELP";
	
	/**
	 * Keys whose home-screen buttons are flagged IS_SORTABLE by getMobCustomizedSettings.
	 */
	public static List<String> sortableMobHomeElements = Arrays.asList(MOB_HOME_RESET, MOB_HOME_UNLOCK, MOB_HOME_CHANGEPWD);
	
	/**
	 * Bit flags inside RESTRICT_MOBILE_ACCESS: a stored 3 restricts both the mobile browser and
	 * the app, 1 only the browser, 2 only the app.
	 */
	public static final int BROWSER_BIT_VALUE = 1;
	public static final int APP_BIT_VALUE = 2;
	
	/**
	 * Columns copied into the JSON returned by getMobileAppSettings.
	 */
	public static String[] mobileSettngColumns = { HOME_VIEW_PROPERTIES, MOBILE_AUTO_LOGIN, RESTRICT_MOBILE_ACCESS,
			MOBILE_SHOW_DOMAIN_LIST, MOBILE_SELECT_DOMAIN_OPTION, MOBILE_LOGO };
	
	// below map will be used for multi-step operations
	private static JSONObject loadTargetMap = null;
	
	static {
		// Maps a response LOAD value to the JSP that renders that step; doMobileForward includes a
		// page only for keys present here. An exception partway leaves the map holding the entries
		// added before it.
		try {
			loadTargetMap = new JSONObject();
			
			// content page elements
			loadTargetMap.put("selfservice-components/user-verification", "/jsp/mobile/mapp/passwordselfservice/accounts/VerifyUser.jsp");
			loadTargetMap.put("selfservice-components/reset-password", "/jsp/mobile/mapp/passwordselfservice/accounts/ResetPassword.jsp");
			loadTargetMap.put("selfservice-components/unlock-account", "/jsp/mobile/mapp/passwordselfservice/accounts/UnlockAccount.jsp");
			loadTargetMap.put("authenticators/choose-authenticator", "/jsp/mobile/mapp/passwordselfservice/accounts/ChooseVerifyMode.jsp");
			loadTargetMap.put("selfservice-components/workflow-verification", "/jsp/mobile/mapp/passwordselfservice/accounts/ADQuestions.jsp");
			
			//MFA
			loadTargetMap.put("user-disclaimer", "/jsp/mobile/mapp/passwordselfservice/accounts/UserDisclaimer.jsp");
			// Components and pages are paired by index, so AUTH_PAGES needs at least as many
			// entries as AUTH_COMPONENTS.
			for (int i = 0; i < MFAConstants.AUTH_COMPONENTS.length; i++) {
				loadTargetMap.put(MFAConstants.AUTH_COMPONENTS[i], MFAConstants.AUTH_PAGES[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks whether request is from the mobile native app or the mobile site
	 */
	public static boolean isMobileAccess(HttpServletRequest request) {
		return (isNativeApp(request) || isMobile(request));
	}
	
	/**
	 * Defaults to true when the table has no row or the read fails; otherwise returns the stored
	 * column value as is.
	 */
	public static Boolean getSelectDomainOption() {
		DataObject dataObj = null;
		Row appSettingRow = null;
		Boolean isOptionEnabled = true;
		try {
			dataObj = DBUtil.getPersistenceLite().get(MobileUtil.SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty()) {
				appSettingRow = dataObj.getFirstRow(MobileUtil.SSP_MOBILE_APP_SETTINGS);
				isOptionEnabled = (Boolean) appSettingRow.get(MOBILE_SELECT_DOMAIN_OPTION);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOptionEnabled;
	}
	
	/**
	 * Checks whether request is from mobile native app
	 */
	public static boolean isNativeApp(HttpServletRequest request) {		
		// Matches "napp" anywhere in the lower-cased User-Agent, so "NApp_Android" and "NApp_IOS"
		// both count.
		if (request != null && request.getHeader("User-Agent") != null) {
			final String ua = request.getHeader("User-Agent").toLowerCase();
			if (ua.contains("napp")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verifies whether AD security questions are supported by current mobile app
	 */
	public static boolean isADSQASupported(HttpServletRequest request) {
		return isThisFeatureSupported(request, 131L,134L);
	}
	
	/**
	 * Verifies whether MFA is supported by current mobile app
	 */
	public static Boolean isMFASupportedApp(HttpServletRequest request) {
		return isThisFeatureSupported(request, 126L,128L);
	}
	
	/**
	 * True only for a native-app User-Agent that also sends App-Version; the converted version is
	 * compared with the Android threshold when getMobileProvider reports Android and with the iOS
	 * threshold otherwise. Example: Android with App-Version "1.3.1" gives 131, which meets 131
	 * for AD questions; "1.2.9" gives 129 and fails.
	 */
	private static Boolean isThisFeatureSupported(HttpServletRequest request, Long minAndroidVersion, Long minIOSVersion){
		String appVersion = request.getHeader("App-Version");
		if(isNativeApp(request) && appVersion != null) {
			Long version = convertVersionToLong(appVersion);
			boolean isAndroid = isProviderAndroid(request);
			if ((isAndroid && version >= minAndroidVersion) || (!isAndroid && version >= minIOSVersion)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Drops the dots and parses the concatenated digits, so "1.3.1" becomes 131 and "1.10.2"
	 * becomes 1102. A null or blank version returns null.
	 */
	public static Long convertVersionToLong(String version) {
		if (version == null) {
			return null;
		}
		version = version.trim();
		String[] subPart = version.split("\\.");
		version = "";
		for(int i=0;i<subPart.length;i++) {
			version += subPart[i];
		}
		return version.equals("") ? null : Long.valueOf(version);
	}
	
	public static boolean isProviderAndroid(HttpServletRequest request) {
		String provider = MobileUtil.getMobileProvider(request);
		// Only an exact User-Agent of napp_android, ignoring case, is Android; any other value, a
		// missing header included, is reported as NApp_IOS.
		if (provider.equalsIgnoreCase("NApp_Android")) {
			return true;
		}
		return false;
	}
	
	public static String getMobileProvider(HttpServletRequest request) {
		String ua = request.getHeader("User-Agent");
		ua = ua != null ? ua.toLowerCase() : "";
		
		if (ua.equals("napp_android")) {
			return "NApp_Android";
		}
		return "NApp_IOS";
	}
	
	/**
	 * Returns verification ids, as strings, that cannot be used from the current client: QR code
	 * and TOTP for both mobile site and native app, plus push notification and fingerprint for the
	 * mobile site only. Desktop requests get an empty list.
	 */
	public static List<String> getNonSupportedList(HttpServletRequest request) {
		List<String> nonSupMandList = new ArrayList<String>();
		boolean isMobileSite = isMobile(request);
		boolean isNativeApp = isNativeApp(request);
		if(isMobileSite || isNativeApp) {
			nonSupMandList.add(String.valueOf(IdentityVerifyHandler.QR_CODE_VERIFICATION_ID));
			nonSupMandList.add(String.valueOf(IdentityVerifyHandler.TOTP_VERIFICATION_ID));
			if(isMobileSite) {
				nonSupMandList.add(String.valueOf(IdentityVerifyHandler.PN_VERIFICATION_ID));
				nonSupMandList.add(String.valueOf(IdentityVerifyHandler.FINGER_PRINT_VERIFICATION_ID));
			}
		}
		return nonSupMandList;
	}
	
	/**
	 * will use to get request is from mobile
	 */
	public static boolean isMobile(HttpServletRequest request) {	
		
		// Needs both a mobile-looking User-Agent and a URI under /m/, either at the server root or
		// under the context path, e.g. context "/app" and URI "/app/m/home".
		if (request != null && request.getHeader("User-Agent") != null) {
			final String ua = request.getHeader("User-Agent").toLowerCase();
			final String contextURL = request.getContextPath()+"/m/";
			if (isUserAgentMobile(ua) && ((request.getRequestURI().startsWith("/m/")) || (request.getRequestURI().startsWith(contextURL)))) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isUserAgentMobile(String ua) {
		// Expects a lower-cased User-Agent, since the substring checks are case-sensitive.
		if (ua != null && (ua.indexOf("android") != -1 || ua.indexOf("blackberry") != -1 
				|| ua.indexOf("iemobile") != -1 || ua.indexOf("mobile") != -1)) {
				return true;
		} else {
			return false;
		}	
	}
	
	
	/**
	 * Tests only the app bit of RESTRICT_MOBILE_ACCESS; no row or a failed read means not
	 * restricted.
	 */
	public static Boolean isMobileAppAccessRestricted() {
		DataObject dataObj = null;
		Row appSettingRow = null;
		Boolean isRestricted = false;
		try {
			dataObj = DBUtil.getPersistenceLite().get(MobileUtil.SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty()) {
				appSettingRow = dataObj.getFirstRow(MobileUtil.SSP_MOBILE_APP_SETTINGS);
				int mobileAccessRestriction = ((Long) appSettingRow.get(RESTRICT_MOBILE_ACCESS)).intValue();
				isRestricted = (mobileAccessRestriction & APP_BIT_VALUE) == APP_BIT_VALUE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isRestricted;
	}
	
	/**
	 * Starts from the browser bit of RESTRICT_MOBILE_ACCESS, then refines it by the page named in
	 * the URI.
	 */
	public static Boolean isMobileSiteAccessRestricted(final String requestURI) {
		DataObject dataObj = null;
		Row appSettingRow = null;
		boolean isMobSiteRestricted = false;
		try {
			dataObj = DBUtil.getPersistenceLite().get(MobileUtil.SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty()) {
				appSettingRow = dataObj.getFirstRow(MobileUtil.SSP_MOBILE_APP_SETTINGS);
				int mobileAccessRestriction = ((Long) appSettingRow.get(RESTRICT_MOBILE_ACCESS)).intValue();
				isMobSiteRestricted = (mobileAccessRestriction & BROWSER_BIT_VALUE) == BROWSER_BIT_VALUE;
			}
			
			if(isMobSiteRestricted) {
				// Even with the mobile browser restricted, device enrollment stays reachable once
				// the iOS profile setup stored in the database is at step4.
				if(requestURI.contains("mDeviceEnrollment") && "step4".equalsIgnoreCase(IOSProfileConfigHandler.getStepfromDB())){	
						isMobSiteRestricted = false;	
					}
			} else {
				
				// With the browser unrestricted, a page is still blocked when its home-screen
				// option is off. Login is blocked only when both login and change password are
				// off, and device enrollment is blocked until step4. Other URIs stay allowed.
				if (requestURI.contains("mReset")) {
					isMobSiteRestricted = !isResetOptEnabled() ? true : false;
				} else if (requestURI.contains("mUnlock")) {
					isMobSiteRestricted = !isUnlockOptEnabled() ? true : false;
				} else if (requestURI.contains("mAuthorization")) {
					isMobSiteRestricted = (!isLoginOptEnabled() && !isChangePwdOptEnabled()) ? true : false;
				} else if (requestURI.contains("mDeviceEnrollment")) {
					isMobSiteRestricted = !"step4".equalsIgnoreCase(IOSProfileConfigHandler.getStepfromDB()) ? true : false;
				}
				
			}
		} catch (Exception e) {
			// On an exception the value reached so far is returned, which is false unless the
			// browser bit had already been read as set.
			e.printStackTrace();
		}
		return isMobSiteRestricted;
	}

	public static boolean isResetOptEnabled() {
		return getActionKeyEnabledStatus(MOB_HOME_RESET);
	}
	
	public static boolean isUnlockOptEnabled() {
		return getActionKeyEnabledStatus(MOB_HOME_UNLOCK);
	}
	
	public static boolean isLoginOptEnabled() {
		return getActionKeyEnabledStatus(MOB_HOME_LOGIN);
	}
	
	public static boolean isChangePwdOptEnabled() {
		return getActionKeyEnabledStatus(MOB_HOME_CHANGEPWD);
	}
	
	public static boolean isServSettngOptEnabled() {
		return getActionKeyEnabledStatus(MOB_HOME_SS);
	}
	
	
	/**
	 * Scans the stored home-screen array for entries that have ACTION and whose KEY matches; if
	 * several match, the last one decides. Returns true when no entry matches, the row is missing
	 * or the JSON cannot be parsed. ENABLED_STATUS is stored as the string "true" or "false",
	 * which org.json getBoolean accepts.
	 */
	public static boolean getActionKeyEnabledStatus(String actionKey) {
		DataObject dataObj = null;
		Row appSettingRow = null;
		JSONObject homeViewProp = null;
		String viewProps = null;
		JSONArray homeViewProperties = null;
		boolean isActionKeyEnabled = true;
		try {
			dataObj = DBUtil.getPersistenceLite().get(MobileUtil.SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty()) {
				appSettingRow = dataObj.getFirstRow(MobileUtil.SSP_MOBILE_APP_SETTINGS);
				viewProps = (String) appSettingRow.get(HOME_VIEW_PROPERTIES);
				homeViewProperties = new JSONArray(viewProps);
				if(homeViewProperties != null && homeViewProperties.length() > 0) {
					for (int index = 0; index < homeViewProperties.length(); index++) {
						homeViewProp = homeViewProperties.getJSONObject(index);
						if(homeViewProp.has(ACTION) && homeViewProp.getString(KEY).equals(actionKey)) {
							isActionKeyEnabled = homeViewProp.getBoolean(ENABLED_STATUS);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isActionKeyEnabled;
	}
	
	/**
	 * Like getSelectDomainOption, true unless a row exists, in which case the stored value is
	 * returned.
	 */
	public static Boolean showDomainList() {
		DataObject dataObj = null;
		Row appSettingRow = null;
		Boolean isShowDomainListEnabled = true;
		try {
			dataObj = DBUtil.getPersistenceLite().get(MobileUtil.SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty()) {
				appSettingRow = dataObj.getFirstRow(MobileUtil.SSP_MOBILE_APP_SETTINGS);
				isShowDomainListEnabled = (Boolean) appSettingRow.get(MOBILE_SHOW_DOMAIN_LIST);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isShowDomainListEnabled;
	}

	/**
	 * Returns null when the table has no row. Because org.json put removes a key when given null,
	 * columns holding null are absent from the result.
	 */
	public static JSONObject getMobileAppSettings() {
		DataObject dataObj = null;
		Row appSettingRow = null;
		JSONObject appSettingProp = null;
		try {
			dataObj = DBUtil.getPersistenceLite().get(MobileUtil.SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty()) {
				appSettingProp = new JSONObject();
				appSettingRow = dataObj.getFirstRow(MobileUtil.SSP_MOBILE_APP_SETTINGS);
				for (int index = 0; index < mobileSettngColumns.length; index++) {
					String key = mobileSettngColumns[index];
					appSettingProp.put(key, appSettingRow.get(key));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appSettingProp;
	}
	
	/**
	 * Changes only an existing row; nothing is inserted when the table is empty. verifyCustomText
	 * runs first so button labels equal to their localized defaults are not stored, and every
	 * value is then written in its string form via optString.
	 */
	public static void updateMobileAppSettings(JSONObject appSettingProp, ADSResourceBundle mobI18N) {
		DataObject dataObj = null;
		Row appSettingRow = null;
		try {
			dataObj = DBUtil.getPersistenceLite().get(MobileUtil.SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty()) {
				verifyCustomText(appSettingProp,mobI18N);
				appSettingRow = dataObj.getFirstRow(MobileUtil.SSP_MOBILE_APP_SETTINGS);
				for (Iterator keys = appSettingProp.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					appSettingRow.set(key, appSettingProp.optString(key));
				}
				dataObj.updateRow(appSettingRow);
				DBUtil.getPersistenceLite().update(dataObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the TEXT entries from the home view properties when none of them differs from its localized default.
	 * @param appSettingProp
	 * @param mobI18N
	 */
	private static void verifyCustomText(JSONObject appSettingProp, ADSResourceBundle mobI18N) {
		try {
			JSONArray homeViewProperties = new JSONArray(appSettingProp.optString(HOME_VIEW_PROPERTIES,"[]"));
			JSONObject prop = null;
			boolean isCustomized = false;
			for(int i=0;i<homeViewProperties.length();i++) {
				prop = homeViewProperties.getJSONObject(i);
				if(!prop.has(TEXT) || !prop.getString(TEXT).equals(mobI18N.getString(prop.getString(TXT_VALUE)))) {
					isCustomized = true;
					break;
				}
				prop.remove(TEXT);
			}
			if(!isCustomized) {
				appSettingProp.put(HOME_VIEW_PROPERTIES, homeViewProperties);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Enriches the settings object in place for display; an exception partway leaves it partly
	 * changed.
	 */
	public static void getMobCustomizedSettings(JSONObject mobileSettings, HttpServletRequest request) {
		try {
			String mobLogoPath = null;
			if (mobileSettings.has(MOBILE_LOGO)) {
				mobLogoPath = mobileSettings.getString(MOBILE_LOGO);
				// Normalizes the logo path, e.g. "images/logo.png" becomes "/images/logo.png" and
				// finally "../images/logo.png". An empty value or the literal "null" falls back to
				// the general LOGO_PATH from ADSSPPersUtil.getLogoProps.
				if(!mobLogoPath.startsWith("/") && !mobLogoPath.equals("") && !mobLogoPath.equals("null")) {
					mobLogoPath = "/"+mobLogoPath;
				}
			}

			if (mobLogoPath == null || mobLogoPath.equals("") || mobLogoPath.equals("null")) {
				JSONObject logoProps = ADSSPPersUtil.getLogoProps();
				mobLogoPath  = logoProps.getString("LOGO_PATH");
			}

			mobLogoPath = mobLogoPath.startsWith("/") ? ".."+mobLogoPath : "../"+mobLogoPath;

			// The label bundle follows the client locale of the logged-in session user.
			Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			Locale locale = ResourceBundleMgr.getInstance().getClientLocale(loginId, request);
			ADSResourceBundle mobI18N = I18N.getInstance().getBundle(locale, "MOBILE");

			JSONArray homeViewProps = new JSONArray(mobileSettings.getString(HOME_VIEW_PROPERTIES));
			for (int i = 0; i < homeViewProps.length(); i++) {
				JSONObject homeViewProp = (JSONObject) homeViewProps.get(i);
				// Buttons without a stored custom TEXT get their localized default, which pairs
				// with verifyCustomText removing default labels before saving.
				if(!homeViewProp.has(TEXT)) {
					homeViewProp.put(TEXT, mobI18N.getString(homeViewProp.getString(TXT_VALUE)));
				}
				// IS_ENABLED is true only when ENABLED_STATUS reads as the string "true".
				homeViewProp.put("IS_ENABLED", homeViewProp.getString(ENABLED_STATUS).equals("true"));
				homeViewProp.put("IS_SORTABLE", sortableMobHomeElements.contains(homeViewProp.getString(KEY)));
			}
			
			mobileSettings.put(HOME_VIEW_PROPERTIES, homeViewProps);
			mobileSettings.put("LOGO_PATH", mobLogoPath);
			mobileSettings.put("IS_MOBILE_APP_AUTH_ENABLED",(SSPMobileAppAuthenticator.isMobileAppAuthEnabled() || MFAConfigurationHandler.isConfigured
					(MFAConfigurationHandler.PN_VERIFICATION_ID, MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID, MFAConfigurationHandler.QR_CODE_VERIFICATION_ID,
							MFAConfigurationHandler.TOTP_VERIFICATION_ID)));
			
			// Read before being overwritten: a stored 2 becomes RESTRICT_MOBILE_ACCESS true,
			// IS_MOB_BRWSE_RESTRICTED false and IS_MOB_APP_RESTRICTED true. A missing value counts
			// as 0, so all three are false.
			int mobileAccessRestriction = mobileSettings.has(RESTRICT_MOBILE_ACCESS) ? mobileSettings.getInt(RESTRICT_MOBILE_ACCESS) : 0;
			mobileSettings.put(RESTRICT_MOBILE_ACCESS,(mobileAccessRestriction != 0 ) ? true:false);
			
			mobileSettings.put("IS_MOB_BRWSE_RESTRICTED",(mobileAccessRestriction & BROWSER_BIT_VALUE) == BROWSER_BIT_VALUE);
			mobileSettings.put("IS_MOB_APP_RESTRICTED",(mobileAccessRestriction & APP_BIT_VALUE) == APP_BIT_VALUE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the current row and then inserts the default row; when the table is already empty
	 * nothing is inserted. sSTATUS is set to success in both cases, and also when
	 * addDefaultMobileSettings fails, since that method catches its own errors.
	 */
	public static void resetMobileSettings(JSONObject responseObj) throws Exception {
		DataObject dataObj = null;
		Row oldRow = null;
		try {
			dataObj = DBUtil.getPersistenceLite().get(MobileUtil.SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty()) {
				oldRow = dataObj.getFirstRow(MobileUtil.SSP_MOBILE_APP_SETTINGS);
				dataObj.deleteRow(oldRow);
				DBUtil.getPersistenceLite().update(dataObj);
				// Add Default Settings
				addDefaultMobileSettings();
			}
			responseObj.put("sSTATUS","adssp.common.text.success_update");
		
		}catch(Exception e) {
			responseObj.put("eSTATUS","adssp.common.text.update_failed");
			e.printStackTrace();
		}
	}
	
	private static void addDefaultMobileSettings() {
		// Default buttons: change password disabled, every other button enabled.
		String mobileHomeSettings = "[{\"KEY\":\"MOB_HOME_RESET\",\"TXT_VALUE\":\"adssp.mobile.home.button.password_reset\",\"ACTION\":\"resetPassword\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_UNLOCK\",\"TXT_VALUE\":\"adssp.mobile.home.button.account_unlock\",\"ACTION\":\"unlockAccount\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_CHANGEPWD\",\"TXT_VALUE\":\"adssp.mobile.home.button.password_change\",\"ACTION\":\"changePwd\",\"ENABLED_STATUS\":\"false\"},{\"KEY\":\"MOB_HOME_SS\",\"TXT_VALUE\":\"adssp.mobile.home.button.server_settings\",\"ACTION\":\"serverSettings\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_LOGIN\",\"TXT_VALUE\":\"adssp.mobile.login.button.login\",\"ACTION\":\"login\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_HELP\",\"TXT_VALUE\":\"adssp.mobile.home.button.help\",\"ACTION\":\"help\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_FEEDBACK\",\"TXT_VALUE\":\"adssp.mobile.home.button.feedback\",\"ACTION\":\"feedback\",\"ENABLED_STATUS\":\"true\"}]";
		DataObject dataObj = null;
		Row newRow = null;
		try {
			dataObj = DBUtil.getPersistenceLite().get(MobileUtil.SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			
			// Only HOME_VIEW_PROPERTIES is set here; the other columns are left unset by this
			// code.
			newRow = new Row(MobileUtil.SSP_MOBILE_APP_SETTINGS);
			newRow.set(HOME_VIEW_PROPERTIES, mobileHomeSettings);
			dataObj.addRow(newRow);
			DBUtil.getPersistenceLite().add(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isMobileForward(final HttpServletRequest request) {
		final String requestURI = request.getRequestURI();
		return isMobileForward(requestURI, request.getSession(), isMobile(request));
	}
	
	/**
	 * A request counts as mobile if it is under /m/ with a mobile User-Agent or targets
	 * m/mSelfService or m/mMFA. Otherwise it inherits the session's MOBILE_SITE flag. A true
	 * result is stored in the session and never cleared here, so later requests in that session
	 * also count as mobile.
	 */
	public static boolean isMobileForward(final String requestURI, final HttpSession session, boolean isMobile) {
		Boolean mobileSite = (isMobile || requestURI.contains("m/mSelfService") || requestURI.contains("m/mMFA"));
		if (session != null) {
			if(!mobileSite && session.getAttribute("MOBILE_SITE") != null) {
				mobileSite = (Boolean)session.getAttribute("MOBILE_SITE");
			}
			if(mobileSite) {
				session.setAttribute("MOBILE_SITE", mobileSite);
			}
		}
		return mobileSite;
	}
	
	
	public static void doMobileForward(final HttpServletRequest request, final HttpServletResponse response, final JSONObject responseObj) {
		try {
			response.setContentType("text/html");
			// The step comes from the response's LOAD, else from PERSIST_LOAD saved by an earlier
			// step of this session, else the literal "NULL", which matches no branch and falls
			// through to raw output.
			final String load = responseObj.has("LOAD") ? responseObj.getString("LOAD") : (request.getSession().getAttribute("PERSIST_LOAD") != null ? (String) request.getSession().getAttribute("PERSIST_LOAD") : "NULL");
			if (loadTargetMap.has(load)) {
				// Remembering the step lets a later response without LOAD be routed to the same
				// page.
				request.getSession().setAttribute("PERSIST_LOAD", load);
				request.setAttribute("RESPONSE", responseObj);
				RequestDispatcher rd;
				
				// A chosen mail address or mobile number means an OTP was sent, so the code-entry
				// page is shown instead of the mapped page; a resend request gets the JSON back
				// directly.
				if (responseObj.has("CHOSEN_MAIL_ADDRESS") || responseObj.has("CHOSEN_MOBILE_NUMBER")) {
					if(responseObj.has("RESEND_OTP")) {
						CommonUtil.setResponseJSON(response, responseObj.toString());
						return;
					}
					
					rd = request.getRequestDispatcher("/jsp/mobile/mapp/passwordselfservice/accounts/VerificationCode.jsp");
				} else {
					rd = request.getRequestDispatcher(loadTargetMap.getString(load));
				}
				rd.include(request, response);
				return;
			}
			
			// A successful two-factor verification redirects the browser to the location given in
			// the response.
			if(load.equals("VERIFICATION_SUCCESS") && responseObj.has("OPERATION") && responseObj.getString("OPERATION").equals("twofactor") && responseObj.has("REPLACE_LOCATION")) //MFA
			{
			
				request.setAttribute("RESPONSE", responseObj);
				request.getRequestDispatcher(responseObj.getString("REPLACE_LOCATION"));
				response.sendRedirect(responseObj.getString("REPLACE_LOCATION"));
				return;
			}

			if (load.equals("selfservice-components/result-page")) {
				
				// Merges every outcome into one STATUS array for the result page: the workflow
				// status, the status with TYPE copied from its STATUS, and each account tagged
				// SUCCESS or fail. The account objects inside the response are modified in place.
				JSONArray status = new JSONArray();
				if(responseObj.has("WF_STATUS")){
					status.put( responseObj.get("WF_STATUS"));
				}
				if(responseObj.has("SL_STATUS")){
					status.put( responseObj.getJSONObject("SL_STATUS").put("TYPE",responseObj.getJSONObject("SL_STATUS").get("STATUS")) );
				}
				if(responseObj.has("SUCCEEDED_ACCOUNTS")){
					final JSONArray succeededAccounts = responseObj.optJSONArray("SUCCEEDED_ACCOUNTS");
					for(int i=0;i<succeededAccounts.length(); i++){
						JSONObject account = succeededAccounts.getJSONObject(i);
						status.put( account.put("TYPE","SUCCESS"));
					}
				}
				if(responseObj.has("FAILED_ACCOUNTS")){
					final JSONArray failedAccounts = responseObj.optJSONArray("FAILED_ACCOUNTS");
					for(int i=0;i<failedAccounts.length(); i++){
						JSONObject account = failedAccounts.getJSONObject(i);
						status.put( account.put("TYPE","fail"));
					}
				}
				responseObj.put("STATUS",status);
				
				request.setAttribute("RESPONSE", responseObj);
				// A reset that allows retrying goes back to the reset page; every other result is
				// rendered by the mobile home page with result=true.
				if (responseObj.optBoolean("IS_RETRY_ENABLED") && responseObj.has("OPERATION") && responseObj.getString("OPERATION").equals("reset")){
					RequestDispatcher rd = request.getRequestDispatcher("/jsp/mobile/mapp/passwordselfservice/accounts/ResetPassword.jsp");
					rd.include(request, response);
					return;
				}else{		
					RequestDispatcher rd = request.getRequestDispatcher("/m/home?result=true");
					rd.include(request, response);
					return;
				}
			}
			
			// SAML verification is finished by redirecting to the location supplied in the
			// response.
			if (load.equals("verify-saml")) {
				request.getRequestDispatcher(responseObj.getString("REPLACE_LOCATION"));
				response.sendRedirect(responseObj.getString("REPLACE_LOCATION"));
				return;
			}
			
			// Any other response is written out as raw JSON text.
			CommonUtil.setResponseText(response, responseObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
