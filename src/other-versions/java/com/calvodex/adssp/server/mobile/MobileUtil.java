/*
 * Answers questions about mobile access to the self-service portal. It reads the request's
 * User-Agent, App-Version header and URI to tell a native app from the mobile web site, and it
 * reads and writes the mobile settings, which are kept in the first row of the
 * SSPMobileAppSettings table. That row holds a bit mask that restricts browser or app access, and
 * a JSON array of home-screen actions, each with a key, a text resource key, an action and an
 * enabled flag. Most per-option checks end up in getActionKeyEnabledStatus. Most readers catch
 * failures, print the stack trace and return a fixed default, usually true or false, or null from
 * getMobileAppSettings, so callers rarely see an exception.
 */
package com.calvodex.adssp.server.mobile;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.configuration.IdentityVerifyHandler;
import com.adventnet.sym.adsm.common.server.tfa.MobileOneAuthHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.ImageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileUtil {

	/**
	 * Every settings method reads or writes only the first row of this table.
	 */
	public static final String SSP_MOBILE_APP_SETTINGS	= "SSPMobileAppSettings";
	/**
	 * This column holds a JSON array serialized as a string; it is parsed again on each read.
	 */
	public static final String HOME_VIEW_PROPERTIES 	= "HOME_VIEW_PROPERTIES";
	public static final String MOBILE_AUTO_LOGIN 		= "MOBILE_AUTO_LOGIN";
	public static final String RESTRICT_MOBILE_ACCESS 	= "RESTRICT_MOBILE_ACCESS";
	public static final String MOBILE_SHOW_DOMAIN_LIST = "MOBILE_SHOW_DOMAIN_LIST";
	public static final String MOBILE_LOGO 			= "MOBILE_LOGO";
	public static final String PUSH_CONF_ALERT_DISABL_PERIOD = "PUSH_CONF_ALERT_DISABL_PERIOD";
	public static final String MOBILE_SELECT_DOMAIN_OPTION ="MOBILE_SELECT_DOMAIN_OPTION";
	
	public static String[] mobFormElements = {MOBILE_AUTO_LOGIN};

	public static final String KEY 			= "KEY";
	public static final String TXT_VALUE 	= "TXT_VALUE";
	public static final String ACTION 		= "ACTION";
	public static final String ENABLED_STATUS  = "ENABLED_STATUS";
	public static final String TEXT 		= "TEXT";
	/**
	 * These are the keys that each entry in the home view array carries, as seen in the default
	 * settings.
	 */
	public static String[] mobCustomParams = {KEY, TXT_VALUE, ACTION, ENABLED_STATUS};

	public static final String MOB_HOME_RESET 		= "MOB_HOME_RESET", MOB_HOME_UNLOCK  = "MOB_HOME_UNLOCK";
	public static final String MOB_HOME_CHANGEPWD 	= "MOB_HOME_CHANGEPWD", MOB_HOME_SS = "MOB_HOME_SS";
	public static final String MOB_HOME_LOGIN		= "MOB_HOME_LOGIN";
	public static final String MOB_HOME_FEEDBACK 	= "MOB_HOME_FEEDBACK", MOB_HOME_HELP = "MOB_HOME_HELP";


	/**
	 * Only these three home actions are marked IS_SORTABLE in getMobCustomizedSettings.
	 */
	public static List<String> sortableMobHomeElements = Arrays.asList(MOB_HOME_RESET, MOB_HOME_UNLOCK, MOB_HOME_CHANGEPWD);

	/**
	 * RESTRICT_MOBILE_ACCESS is a bit mask: bit 0x01 restricts the mobile browser site and bit
	 * 0x02 restricts the native app. For example, 3 restricts both.
	 */
	public static final int BROWSER_BIT_VALUE = 0x01;
	public static final int APP_BIT_VALUE = 0x02;

	/**
	 * getMobileAppSettings copies these columns, in this order, into the JSON it returns.
	 */
	public static String[] mobileSettngColumns = {HOME_VIEW_PROPERTIES,MOBILE_AUTO_LOGIN,RESTRICT_MOBILE_ACCESS,MOBILE_SHOW_DOMAIN_LIST,MOBILE_SELECT_DOMAIN_OPTION,MOBILE_LOGO};
	  
	public static boolean isMobileAccess(HttpServletRequest request)
	{
		// Both checks share the User-Agent, but isMobile also requires a "/m/" URI.
		return (isNativeApp(request) || isMobile(request));
	}
	
	/**
	 * If the table has no row, or the read fails, this returns true.
	 */
	public static Boolean getSelectDomainOption()
	{
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty())
			{
				Row appSettingRow = dataObj.getFirstRow(SSP_MOBILE_APP_SETTINGS);
				return (Boolean) appSettingRow.get(MOBILE_SELECT_DOMAIN_OPTION);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * The lowercased User-Agent only has to contain "napp". A missing request or header gives
	 * false.
	 */
	public static boolean isNativeApp(HttpServletRequest request)
	{
		if(request!=null && request.getHeader("User-Agent")!=null)
		{
			String ua = request.getHeader("User-Agent").toLowerCase();
			if(ua.contains("napp"))
			{
				return true;
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	public static boolean isADSQASupported(HttpServletRequest request) 
	{
		return isThisFeatureSupported(request, 131L, 134L);
	}

	public static Boolean isMFASupportedApp(HttpServletRequest request) 
	{
		return isThisFeatureSupported(request, 126L, 128L);
	}
	
	/**
	 * This returns false without an App-Version header and for any client that isNativeApp does
	 * not accept. Otherwise the dot-stripped version is compared with the platform's minimum. For
	 * example, an Android "1.3.1" becomes 131 and meets the 131 minimum of isADSQASupported.
	 */
	private static Boolean isThisFeatureSupported(HttpServletRequest request, Long minAndroidVersion, Long minIOSVersion) {
		String appVersion = request.getHeader("App-Version");
		if(appVersion == null)
		{
			return false;
		}
		if (isNativeApp(request) && appVersion != null)
		{
			Long version = convertVersionToLong(appVersion);
			boolean isAndroid = isProviderAndroid(request);
			if(isAndroid && version >= minAndroidVersion || (!isAndroid && version >= minIOSVersion))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The parts are joined without the dots, so "1.2.6" becomes 126 and " 1.3.4 " becomes 134
	 * after trimming. A string of only dots or blanks gives null, and a part that is not a digit
	 * makes Long.valueOf throw NumberFormatException.
	 */
	public static Long convertVersionToLong(String version)
	{
		version = version.trim();
		String[] subPart = version.split("\\.");
		version = "";
		for(int i=0; i<subPart.length;i++)
		{
			version = version + subPart[i];
		}
		return version.equals("")? null : Long.valueOf(version);
	}

	public static boolean isProviderAndroid(HttpServletRequest request)
	{
		String provider = getMobileProvider(request);
		// Anything that getMobileProvider does not report as Android counts as iOS here.
		if(provider.equalsIgnoreCase("NApp_Android"))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Only a User-Agent that equals "napp_android" when lowercased is treated as Android. Any
	 * other value, including a missing header or a longer agent string that contains "napp", is
	 * reported as "NApp_IOS".
	 */
	public static String getMobileProvider(HttpServletRequest request)
	{
		String ua = request.getHeader("User-Agent");
		ua = ua !=null ? ua.toLowerCase():"";
		if(ua.equals("napp_android"))
		{
			return "NApp_Android";
		}
		else
		{
			return "NApp_IOS";
		}
	}

	/**
	 * This returns the verification method IDs as strings. A desktop request gets an empty list.
	 * The native app and the mobile site both lose QR code and TOTP, and the mobile site also
	 * loses push notification and fingerprint.
	 */
	public static List<String> getNonSupportedList(HttpServletRequest request) {
		List<String> nonSupMandList = new ArrayList<>();
		boolean isMobileSite = isMobile(request);
		boolean isNativeApp = isNativeApp(request);
		if(isMobileSite || isNativeApp)
		{
			nonSupMandList.add(String.valueOf(IdentityVerifyHandler.QR_CODE_VERIFICATION_ID));
			nonSupMandList.add(String.valueOf(IdentityVerifyHandler.TOTP_VERIFICATION_ID));

			if(isMobileSite)
			{
				nonSupMandList.add(String.valueOf(IdentityVerifyHandler.PN_VERIFICATION_ID));
				nonSupMandList.add(String.valueOf(IdentityVerifyHandler.FINGER_PRINT_VERIFICATION_ID));
			}
		}
		return nonSupMandList;
	}

	public static boolean isMobile(HttpServletRequest request) 
	{
		if(request == null)
		{
			return false;
		}
		if(request.getHeader("User-Agent") == null)
		{
			return false;
		}
		String ua = request.getHeader("User-Agent").toLowerCase();
		// The mobile site pages live under "/m/", either at the server root or under the web
		// application's context path.
		String contextURL = request.getContextPath() + "/m/";

		if(isUserAgentMobile(ua) && (request.getRequestURI().startsWith("/m/") || request.getRequestURI().startsWith(contextURL))) {
			return true;
		}
		return false;
	}

	/**
	 * The caller must pass the agent already lowercased, because the substring checks are
	 * case-sensitive.
	 */
	public static boolean isUserAgentMobile(String ua) {
		if(ua.indexOf("android")==-1 && ua.indexOf("blackberry")==-1 && ua.indexOf("iemobile") == -1 && ua.indexOf("mobile")==-1)
		{
			return false;
		}
		return true;
	}

	public static Boolean isMobileAppAccessRestricted() {
		try
		{
			// This reads through a different CommonUtil class than the other settings readers.
			DataObject dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty())
			{
				Row appSettingRow = dataObj.getFirstRow(SSP_MOBILE_APP_SETTINGS);
				// The column is read as a Long, so a row with a null value throws here and the
				// method returns false.
				int mobileAccessRestriction = ((Long)appSettingRow.get(RESTRICT_MOBILE_ACCESS)).intValue();
				return (APP_BIT_VALUE&mobileAccessRestriction) == APP_BIT_VALUE;
			}
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A set browser bit restricts every mobile page, except device enrollment once the stored iOS
	 * profile step is "step4". If the bit is clear, each page is restricted only when its home
	 * option is disabled. If an exception occurs, the method returns the value it had computed so
	 * far.
	 */
	public static Boolean isMobileSiteAccessRestricted(String requestURI) {
		boolean isMobSiteRestricted = false;
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty())
			{
				Row appSettingRow = dataObj.getFirstRow(SSP_MOBILE_APP_SETTINGS);
				int mobileAccessRestriction = ((Long)appSettingRow.get(RESTRICT_MOBILE_ACCESS)).intValue();
				isMobSiteRestricted = (BROWSER_BIT_VALUE&mobileAccessRestriction) == BROWSER_BIT_VALUE;
			}
			// The else-if chain below stops at the first page name the URI contains, so the order
			// of these checks decides which rule applies.
			if(isMobSiteRestricted)
			{
				if(requestURI.contains("mDeviceEnrollment") && "step4".equalsIgnoreCase(IOSProfileConfigHandler.getStepfromDB()))
				{
					isMobSiteRestricted = false;
				}
			}
			else
			{
				if(requestURI.contains("mReset"))
				{
					isMobSiteRestricted = !isResetOptEnabled();
				}
				else if(requestURI.contains("mUnlock"))
				{
					isMobSiteRestricted = !isUnlockOptEnabled();
				}
				else if(requestURI.contains("mAuthorization"))
				{
					// The authorization page stays open while login or change password is still
					// enabled.
					isMobSiteRestricted = !(isLoginOptEnabled() || isChangePwdOptEnabled());
				}
				else if(requestURI.contains("mDeviceEnrollment") && !"step4".equalsIgnoreCase(IOSProfileConfigHandler.getStepfromDB()))
				{
					isMobSiteRestricted = true;
				}
			}
		}
		catch(Exception e)
		{	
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
	 * This returns the ENABLED_STATUS of the first entry whose KEY matches and that has an ACTION.
	 * Entries without an ACTION are skipped. A missing row, an empty array, no match or any parse
	 * error all give true, so an action is treated as enabled unless it is explicitly turned off.
	 */
	public static boolean getActionKeyEnabledStatus(String actionKey) {
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty())
			{
				Row appSettingRow = dataObj.getFirstRow(SSP_MOBILE_APP_SETTINGS);
				String viewProps = (String) appSettingRow.get(HOME_VIEW_PROPERTIES);
				JSONArray homeViewProperties = new JSONArray(viewProps);
				if(homeViewProperties == null || homeViewProperties.length() <= 0)
				{
					return true;
				}
				for(int index=0; index < homeViewProperties.length(); index++)
				{
					JSONObject homeViewProp = homeViewProperties.getJSONObject(index);
					if(!homeViewProp.has(ACTION))
					{
						continue;
					}
					String key = homeViewProp.getString(KEY);
					if(key.equals(actionKey))
					{
						// getBoolean also accepts the strings "true" and "false", which is how the
						// default settings store this flag.
						return homeViewProp.getBoolean(ENABLED_STATUS);
					}
				}
				return true;
			}
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * This returns true when the table has no row or the read fails.
	 */
	public static Boolean showDomainList() {
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty())
			{
				Row appSettingRow = dataObj.getFirstRow(SSP_MOBILE_APP_SETTINGS);
				return (Boolean) appSettingRow.get(MOBILE_SHOW_DOMAIN_LIST);
			}
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * The result is null when the table has no row or the read throws. The caller must handle
	 * null.
	 */
	public static JSONObject getMobileAppSettings() {
		JSONObject appSettingProp = null;
		try 
		{
			DataObject dataObj = CommonUtil.getPersistence().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty())
			{
				appSettingProp = new JSONObject();
				Row appSettingRow = dataObj.getFirstRow(SSP_MOBILE_APP_SETTINGS);

				for(int index=0; index < mobileSettngColumns.length; index++) 
				{
					String key = mobileSettngColumns[index];
					appSettingProp.put(key, appSettingRow.get(key));
				}
			}
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		return appSettingProp;
	}

	/**
	 * Each key of appSettingProp is written as a string into the column of the same name, so the
	 * keys must be column names. Nothing is written when the table has no row. An exception before
	 * updateRow leaves the stored row unchanged.
	 */
	public static void updateMobileAppSettings(JSONObject appSettingProp, ADSResourceBundle mobI18N) {
		try
		{
			DataObject dataObj = CommonUtil.getPersistence().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty())
			{
				// This runs before the copy loop so that a stripped home view array is what gets
				// stored.
				verifyCustomText(appSettingProp, mobI18N);
				Row appSettingRow = dataObj.getFirstRow(SSP_MOBILE_APP_SETTINGS);
				Iterator keys = appSettingProp.keys();
				while(keys.hasNext()) 
				{
					String key = (String) keys.next();
					appSettingRow.set(key, appSettingProp.getString(key));
				}
				dataObj.updateRow(appSettingRow);
				CommonUtil.getPersistence().update(dataObj);
			}
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// Drops the default texts from the home view properties unless any of them was customized
	private static void verifyCustomText(JSONObject appSettingProp, ADSResourceBundle mobI18N) {
		try
		{
			// The array is parsed from a string, so removing TEXT changes this copy only, until it
			// is put back into appSettingProp.
			JSONArray homeViewProperties = new JSONArray(appSettingProp.optString(HOME_VIEW_PROPERTIES, "[]"));
			boolean isCustomized = false;
			for(int i = 0; i < homeViewProperties.length(); i++)
			{
				JSONObject prop = homeViewProperties.getJSONObject(i);
				// An entry whose TEXT equals the localized value of its TXT_VALUE is stripped. The
				// first entry with no TEXT, or with a different TEXT, ends the loop and keeps the
				// request's array exactly as sent.
				if(prop.has(TEXT) && prop.getString(TEXT).equals(mobI18N.getString(prop.getString(TXT_VALUE))))
				{
					prop.remove(TEXT);
				}
				else
				{
					isCustomized = true;
					break;
				}
			}
			if(!isCustomized)
			{
				appSettingProp.put(HOME_VIEW_PROPERTIES, homeViewProperties);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This mutates mobileSettings in place to get it ready for display: it adds display texts,
	 * flags, the logo path and decoded restriction bits. An exception part way through leaves the
	 * object partly updated.
	 */
	public static void getMobCustomizedSettings(JSONObject mobileSettings, HttpServletRequest request) {
		try 
		{
			String mobLogoPath = null;
			if(mobileSettings.has(MOBILE_LOGO))
			{
				mobLogoPath = mobileSettings.getString(MOBILE_LOGO);
			}
			// The literal string "null" is treated as no logo, as are a missing value and an empty
			// one. In those cases the general logo path is used.
			if(mobLogoPath == null || mobLogoPath.equals("") || mobLogoPath.equals("null"))
			{
				JSONObject logoProps = ImageUtil.getLogoProps();
				mobLogoPath = logoProps.getString("LOGO_PATH");
			}
			Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			Locale locale = ResourceBundleMgr.getInstance().getClientLocale(loginId, request);
			ADSResourceBundle mobI18N = I18N.getInstance().getBundle("adssp/mobile/ApplicationResources", locale);

			JSONArray homeViewProps = new JSONArray(mobileSettings.getString(HOME_VIEW_PROPERTIES));
			for(int i = 0; i < homeViewProps.length(); i++)
			{
				JSONObject homeViewProp = (JSONObject) homeViewProps.get(i);
				// Texts that verifyCustomText removed are filled back in from the client's locale
				// bundle.
				if(!homeViewProp.has(TEXT))
				{
					homeViewProp.put(TEXT, mobI18N.getString(homeViewProp.getString(TXT_VALUE)));
				}
				// ENABLED_STATUS is compared as a string, so only the exact value "true" enables
				// an action.
				homeViewProp.put("IS_ENABLED", homeViewProp.getString(ENABLED_STATUS).equals("true"));
				homeViewProp.put("IS_SORTABLE", sortableMobHomeElements.contains(homeViewProp.getString(KEY)));
			}

			mobileSettings.put(HOME_VIEW_PROPERTIES, homeViewProps);
			mobileSettings.put("LOGO_PATH", mobLogoPath);
			mobileSettings.put("IS_MOBILE_APP_AUTH_ENABLED", MobileOneAuthHandler.isMobileAppAuthEnabled());

			// The integer mask is read before the next line replaces RESTRICT_MOBILE_ACCESS with a
			// boolean. For example, 2 gives true for the restriction, false for the browser and
			// true for the app.
			int mobileAccessRestriction = mobileSettings.has(RESTRICT_MOBILE_ACCESS) ? mobileSettings.getInt(RESTRICT_MOBILE_ACCESS) : 0;
			mobileSettings.put(RESTRICT_MOBILE_ACCESS, mobileAccessRestriction != 0);
			mobileSettings.put("IS_MOB_BRWSE_RESTRICTED", (BROWSER_BIT_VALUE&mobileAccessRestriction) == BROWSER_BIT_VALUE);
			mobileSettings.put("IS_MOB_APP_RESTRICTED", (APP_BIT_VALUE&mobileAccessRestriction) == APP_BIT_VALUE);
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}  
	}

	/**
	 * The existing row is deleted and saved before a row with default settings is added. When
	 * there is no row to begin with, nothing is added, yet the success status is still set.
	 */
	public static void resetMobileSettings(JSONObject responseObj) throws Exception
	{
		try 
		{
			DataObject dataObj = CommonUtil.getPersistence().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			if(!dataObj.isEmpty())
			{
				Row oldRow = dataObj.getFirstRow(SSP_MOBILE_APP_SETTINGS);
				dataObj.deleteRow(oldRow);
				CommonUtil.getPersistence().update(dataObj);
				addDefaultMobileSettings();
			}
			// The status values are resource keys, which the client localizes.
			responseObj.put("sSTATUS","adssp.common.text.success_update");
		}
		catch(Exception e) 
		{
			responseObj.put("eSTATUS", "adssp.ember.common.text.update_failed");
			e.printStackTrace();
		}
	}

	private static void addDefaultMobileSettings()
	{
		// In the defaults, change password is disabled and every other action is enabled. The
		// flags are stored as the strings "true" and "false".
		String mobileHomeSettings = "[{\"KEY\":\"MOB_HOME_RESET\",\"TXT_VALUE\":\"adssp.mobile.home.button.password_reset\",\"ACTION\":\"resetPassword\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_UNLOCK\",\"TXT_VALUE\":\"adssp.mobile.home.button.account_unlock\",\"ACTION\":\"unlockAccount\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_CHANGEPWD\",\"TXT_VALUE\":\"adssp.mobile.home.button.password_change\",\"ACTION\":\"changePwd\",\"ENABLED_STATUS\":\"false\"},{\"KEY\":\"MOB_HOME_SS\",\"TXT_VALUE\":\"adssp.mobile.home.button.server_settings\",\"ACTION\":\"serverSettings\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_LOGIN\",\"TXT_VALUE\":\"adssp.mobile.login.button.login\",\"ACTION\":\"login\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_HELP\",\"TXT_VALUE\":\"adssp.mobile.home.button.help\",\"ACTION\":\"help\",\"ENABLED_STATUS\":\"true\"},{\"KEY\":\"MOB_HOME_FEEDBACK\",\"TXT_VALUE\":\"adssp.mobile.home.button.feedback\",\"ACTION\":\"feedback\",\"ENABLED_STATUS\":\"true\"}]";
		try 
		{
			// The data object is fetched again, after the old row's deletion has been saved, and
			// the new row is added to it.
			DataObject dataObj = CommonUtil.getPersistence().get(SSP_MOBILE_APP_SETTINGS, (Criteria) null);
			Row newRow = new Row(SSP_MOBILE_APP_SETTINGS);
			// Only HOME_VIEW_PROPERTIES is set here. The other columns are not assigned in this
			// method.
			newRow.set(HOME_VIEW_PROPERTIES, mobileHomeSettings);
			dataObj.addRow(newRow);
			CommonUtil.getPersistence().add(dataObj);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
}
