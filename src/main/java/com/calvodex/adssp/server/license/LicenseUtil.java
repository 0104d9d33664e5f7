/*
 * Static license helpers for the self-service server. They read purchased and used user counts
 * from the LicenseManager singleton and LicensedUsersHandler, and turn them into limit checks,
 * JSON summaries and localized status or warning text for UI pages. They also apply uploaded
 * license files: storeFile saves the upload, upgradeLicense routes it by its XML root tag, and a
 * successful validation copies the file and calls resetValues so cached license values are read
 * again. State outside the class lives in SyM parameters (ENABLE_ALL_FEATURES, FIRST_LOG_IN,
 * notify flags), the licenseType and freeTool system properties, and the lazily loaded
 * productDetails.
 */
package com.calvodex.adssp.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.admin.authentication.EncryptDecrypt;
import com.adventnet.sym.adsm.common.server.metracker.METrackHandler;
import com.adventnet.sym.adsm.common.server.reports.AuditReportHandler;
import com.adventnet.sym.adsm.common.server.reports.LicensedUsersHandler;
import com.adventnet.sym.adsm.common.server.taskengine.ProductUsageMailer;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.common.server.util.WrapperUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Component;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.Details;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.license.ADSLicenseUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every member here is static except getLicenseParamDetails, which needs an instance; the class
 * adds server-specific checks on top of ADSLicenseUtil.
 */
public class LicenseUtil extends ADSLicenseUtil
{
	
	private static Logger logger = Logger.getLogger(LicenseUtil.class.getName());
	/**
	 * Both password self-service component names are checked by isPSSModulePurchased; a license
	 * holding either one counts as purchased.
	 */
	private static final String[] PWD_SELF_SERVICE_COMPONENTS = { "PasswordSelfService", "PasswordSelfServicePro" };
	private static final int LICENSED_USER_LIMIT_COUNT = 50;
	private static final float LICENSED_USER_LIMIT_PERCENTAGE = 20;
	
	/**
	 * Keys passed to ProductUsageMailer.isNotifyAllowed in getNotifyStatus to decide whether a
	 * registration or install-as-service prompt may be shown.
	 */
	private static final String NOTIFY_ADMIN_REG = "NOTIFY_ADMIN_REG";
	private static final String NOTIFY_INSTALL_SERVICE = "NOTIFY_INSTALL_SERVICE";

	/**
	 * SyM parameter names read in getNotifyStatus; a stored value of "LATER" (any case) means the
	 * admin deferred that prompt.
	 */
	private static final String NOTIFY_REG_STATUS = "NOTIFY_REG_STATUS";
	private static final String NOTIFY_SERVICE_STATUS = "NOTIFY_SERVICE_STATUS";
	/**
	 * Any purchased user count at or above this value is shown as the unlimited text instead of a
	 * number, e.g. 1000000 users displays as unlimited.
	 */
	public static final int ONE_MILLION = 1000000;
	
	/**
	 * JSON keys for license warning responses; isModuleLicensed writes LICENSE_BUTTON_TEXT and
	 * LICENSE_WARNING as string literals with the same text.
	 */
	public static final String LICENSE_WARNING = "LICENSE_WARNING";
	public static final String LICENSE_BUTTON_TEXT = "LICENSE_BUTTON_TEXT";
	public static final String LICENSE_WARNING_ICON = "LICENSE_WARNING_ICON";
	public static final String IS_MODULE_LICENSED = "IS_MODULE_LICENSED";
	
	public static final long FREE_TOOL = 1;
	public static final long STANDARD_EDITION = 2;
	public static final long PROFESSIONAL_EDITION = 4;
	
	/**
	 * getLicenseStatus combines this with DBUtil.isMSSQL to warn when the database is MSSQL but
	 * the license lacks that module.
	 */
	public static boolean isMSSQLSupported()
	{
		return LicenseManager.getInstance().isModuleLicensed("MSSQL");
	}

	public static int getUsedLicenseCount()
	{
		return LicensedUsersHandler.getUsedLicenseCount();
	}
	
	public static int getPurchasedUserCount()
	{
		// A missing NumberOfUsers property in the DomainUsers component falls back to 50 users; a
		// non-numeric value makes parseInt throw to the caller.
		String userCount = LicenseManager.getInstance().getLicenseProperty("DomainUsers", "NumberOfUsers");
		return userCount == null ? 50 : Integer.parseInt(userCount);
	}
	
	public static int getPurchasedDomains()
	{
		// A missing NumberOfDomains property falls back to 100 domains; a non-numeric value throws
		// NumberFormatException.
		String count = LicenseManager.getInstance().getLicenseProperty("Domains", "NumberOfDomains");
		return count == null ? 100 : Integer.parseInt(count);
	}
	
	/**
	 * Reports the limit by throwing, not by returning: the method returns false when used is below
	 * purchased, and throws once used reaches purchased (e.g. 50 used of 50). Free or trial
	 * licenses get the trial-restrict key; paid ones get the localized message formatted with the
	 * purchased count.
	 */
	public static boolean isUserCountExceeded() throws ADSSPException
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		int usedCount = getUsedLicenseCount();
		int purchasedCount = getPurchasedUserCount();
		if (usedCount >= purchasedCount)
		{
			LicenseManager licManager=LicenseManager.getInstance();
			logger.log(Level.INFO, "Used License Count :: "+ usedCount +" :::: Purchased Count :: " + purchasedCount);
			if(licManager.isFree() || licManager.isTrial())
			{
				throw new ADSSPException("adssp.exception.java.license.trial_restrict");
			}
			else
			{
				throw new ADSSPException(MessageFormat.format(rb.getString("adssp.exception.java.license.purchase_restrict_array"), purchasedCount));
			}
		}
		return false;
	}

	public static boolean isUnlimitedUserLicense()
	{
		int purchasedCount = getPurchasedUserCount();
		return purchasedCount >= ONE_MILLION;
	}
	
	/**
	 * Builds the user-count summary shown on the license page, with every count stored as a
	 * string. If any call inside the try fails, the object is returned holding only the keys put
	 * before the failure.
	 */
	public static JSONObject getLicenseInfo()
	{
		JSONObject licenseInfo = null;
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try 
		{
			licenseInfo = new JSONObject();
			int purchaseCount = getPurchasedUserCount();
			int usedUsersCount  = getUsedLicenseCount();
			int enrollCount	= LicensedUsersHandler.getEnrolledUsersCount();
			// Worked numbers: purchased 100, used 30, enrolled 20 gives unused 70 and non-enrolled
			// 10; unused goes negative when used exceeds purchased.
			int unusedUserCount = purchaseCount - usedUsersCount;
			int nonEnrollCount = usedUsersCount - enrollCount;
			String purchasedCount = String.valueOf(purchaseCount);
			String unUsedCount = String.valueOf(unusedUserCount);
			// Both the purchased and the unused values are replaced by the unlimited text, because
			// a remaining count against a million-user license is not meaningful to show.
			if (purchaseCount >= ONE_MILLION)
			{
				unUsedCount = purchasedCount = rb.getString("adssp.tab.license.text.unlimited_license");
			}
	
			licenseInfo.put("PURCHASED_USER_COUNT", purchasedCount);
			licenseInfo.put("USED_USER_COUNT", String.valueOf(usedUsersCount));
			licenseInfo.put("ENROLLED_USER_COUNT", String.valueOf(enrollCount));
			licenseInfo.put("UNUSED_USER_COUNT", unUsedCount);
			licenseInfo.put("NON_ENROLL_USER_COUNT", String.valueOf(nonEnrollCount));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return licenseInfo;
	}

	/**
	 * Same unlimited rule as getLicenseInfo, returning only the purchased count or the unlimited
	 * label.
	 */
	public static String getPurchasedUserCountDisplayName()
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		int purchasedCount = getPurchasedUserCount();
		String usersCountName = String.valueOf(purchasedCount);
		if (purchasedCount >= ONE_MILLION)
		{
			usersCountName = rb.getString("adssp.tab.license.text.unlimited_license");
		}
		
		return usersCountName;
	}

	public static boolean isUserCountLimitReached() throws Exception
	{
		JSONObject result = isLicenseLimitReached(); 
		// If isLicenseLimitReached failed before writing IS_LIMIT_REACHED, the missing key is read
		// as false.
		return result.has("IS_LIMIT_REACHED") ? result.getBoolean("IS_LIMIT_REACHED") : false;
	}
	
	/**
	 * Flags when few licenses remain, using the NOTIFY_UNUSED_LICENSE_LIMIT setting with a default
	 * of 50. Example: purchased 100, used 60 gives unused 40, and 40 <= 50 sets IS_LIMIT_REACHED
	 * true.
	 */
	public static JSONObject isLicenseLimitReached()
	{
		JSONObject result = new JSONObject();
		try
		{
			boolean isLimitReached = false;
			int usedCount = getUsedLicenseCount();
			int purchasedCount = getPurchasedUserCount();
			int unusedCount = purchasedCount - usedCount;
			
			// A non-numeric setting makes parseInt below throw, so result is returned with no
			// keys.
			String notifyUnusedLicLimit = (ADSMPersUtil.getSyMParameter("NOTIFY_UNUSED_LICENSE_LIMIT") != null) ? ADSMPersUtil.getSyMParameter("NOTIFY_UNUSED_LICENSE_LIMIT") : "50"; 
			
			// An unused count of exactly -1 is excluded from the check, while any other value up
			// to the threshold, including other negatives such as -2, marks the limit reached.
			if( (unusedCount != -1) && unusedCount <= Integer.parseInt(notifyUnusedLicLimit))
			{
				isLimitReached = true;
			}
						
			result.put("IS_LIMIT_REACHED", isLimitReached);
			result.put("PURCHASED_LIC_COUNT", purchasedCount);
			result.put("USED_LIC_COUNT", usedCount);
			result.put("UNUSED_LIC_COUNT", unusedCount);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Builds the license page JSON by branching on the user type: T (trial), F (free) or R
	 * (registered). For T and F, userType is replaced by a resource key that is looked up at the
	 * end. Any exception stops filling, and the partly filled object is returned.
	 */
	public static JSONObject getLicenseDetails(HttpServletRequest request)
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject requestObject = new JSONObject();
		// Fills requestObject from the request parameters; it later drives the custom date format
		// of the AMS expiry.
		CommonUtil.parseRequest(request, requestObject);		
		JSONObject licenseSettings = new JSONObject();
		try
		{
			LicenseManager licenseMgr = LicenseManager.getInstance();
			String productExpiryDate = licenseMgr.getLicenseProperty("UserInfo", "expiryDate"); //No i18n
			String licenseType = licenseMgr.getLicenseType();
			String userType = licenseMgr.getUserType();
			// A missing or non-numeric daysToExpire throws here, before anything is put, so the
			// caller gets an empty object.
			long noOfDays = Long.parseLong(licenseMgr.getLicenseProperty("UserInfo", "daysToExpire")); //No i18n 
			licenseSettings.put("USER_TYPE", userType);
			if (userType.equals("T")) //No i18n
			{
				userType = "adssp.tab.component.license.evaluation_trial";
				licenseSettings.put("NO_OF_DAYS_TO_EXPIRE", String.valueOf(noOfDays)); //No i18n
				// Purchase-now shows only while 16 to 29 days of trial remain, e.g. 20 days shows
				// it and 10 days does not.
				if(noOfDays > 0 && noOfDays < 30 && noOfDays>15)
				{
					licenseSettings.put("SHOW_PURCHASE_NOW", true); //No i18n
				}
				else
				{
					licenseSettings.put("SHOW_PURCHASE_NOW", false); //No i18n
				}
			}
			else if (userType.equals("F")) //No i18n
			{
				userType = "adssp.tab.component.license.free_edition";
			}
			else if (userType.equals("R")) //No i18n
			{
				userType = licenseType+ " - " +rb.getString("adssp.tab.component.license.registered_edition");
				String numberOfDomains = licenseMgr.getLicenseProperty("Domains", "NumberOfDomains"); //No i18n
				String numberOfUsers = licenseMgr.getLicenseProperty("DomainUsers", "NumberOfUsers"); //No i18n
				// For display only, a missing user count shows as 0, unlike getPurchasedUserCount,
				// which assumes 50.
				if (numberOfUsers == null)
				{
					numberOfUsers = "0"; //No i18n
				}
				// An expiry of "never" marks a perpetual license; its renewable part is the AMS
				// component, whose own Expiry date in yyyy-MM-dd is examined instead.
				if ("never".equalsIgnoreCase(productExpiryDate))
				{
					productExpiryDate = rb.getString("adssp.tab.license.text.license_validity_forever");
					licenseSettings.put("IS_AMS", true);
					String amsExpiry = licenseMgr.getLicenseProperty("AMS","Expiry");
					if (amsExpiry != null)
					{
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); //No i18n
						Date amsExpiryDate = sdf.parse(amsExpiry);  
						Date currentDate = new Date(); 
						long diff = amsExpiryDate.getTime() - currentDate.getTime();  
						// Integer division truncates toward zero, so 6 hours left gives 0 days,
						// and a date that passed 6 hours ago also gives 0.
						long days = (diff / (1000 * 60 * 60 * 24));					
						licenseSettings.put("AMS_DAYS_TO_EXPIRE",days);		
						// Dashes become spaces because getLongForPdtExpiryDate splits on spaces.
						// The formatted result is then compared against "yesterday" and "today"
						// below.
						amsExpiry=amsExpiry.replaceAll("-", " ");
						Long time = getLongForPdtExpiryDate(amsExpiry);
						amsExpiry = TimeZoneUtil.getDateInCustomFormat(time,requestObject);
						// Starts from the expired text, then overrides it in order: yesterday,
						// today, 0 days (tomorrow), and 1 or more days (expiring on). A negative
						// day count that matches none of these keeps the expired text.
						String amsExpiryDateMsg = MessageFormat.format(rb.getString("adssp.layout.component.text.license.ams.expired"),amsExpiry);
						if("yesterday".equalsIgnoreCase(amsExpiry))
						{
							amsExpiryDateMsg = rb.getString("adssp.layout.component.text.license.ams.expiry_yesterday");
						}
						else if("today".equalsIgnoreCase(amsExpiry))
						{
							amsExpiryDateMsg = rb.getString("adssp.layout.component.text.license.ams.expiry_today");
						}
						else if (days == 0)
						{
							amsExpiryDateMsg = rb.getString("adssp.layout.component.text.license.ams.expiry_tomorrow");							 
						}
						else if (days >= 1)
						{
							amsExpiryDateMsg = MessageFormat.format(rb.getString("adssp.layout.component.text.license.ams.expiring_on"),amsExpiry);
						} 
						licenseSettings.put("AMS_EXPIRE_MSG",amsExpiryDateMsg);		
					}
					
				}
				else
				{
					// For dated licenses the expiry string must be three space-separated numbers;
					// it is reformatted as e.g. "Jan 05, …" for display.
					Long time = getLongForPdtExpiryDate(productExpiryDate);
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy"); //No i18n
					productExpiryDate = sdf.format(time);
					licenseSettings.put("NO_OF_DAYS_TO_EXPIRE", String.valueOf(noOfDays)); //No i18n
				}
				licenseSettings.put("PRODUCT_EXPIRY_DATE", productExpiryDate); //No i18n
				licenseSettings.put("LICENSE_TO", licenseMgr.getLicenseProperty("UserInfo","companyName")); //No i18n
				licenseSettings.put("NO_OF_DOMAINS", numberOfDomains); //No i18n
				licenseSettings.put("NO_OF_USERS", numberOfUsers); 	//No i18n
			}

			licenseSettings.put("LICENSE_TYPE", rb.getString(userType)); //No i18n
			licenseSettings.put("PRODUCT_NAME", LicenseManager.getInstance().getProductName()); //No i18n
			// Served from the cache after the first load, so later changes to product.conf are not
			// seen until restart.
			Properties pdtDetails = getProductDetails();
			licenseSettings.put("PRODUCT_VERSION", pdtDetails.get("product.version")); //No i18n
			licenseSettings.put("PRODUCT_ARCHITECTURE", pdtDetails.get("product.processor_architecture")); //No i18n
			licenseSettings.put("BUILD_NUMBER", pdtDetails.get("product.build_number")); //No i18n

			/**
			 * SMS Gateway license details 
			 */
			String isSMSPurchased = licenseMgr.getLicenseProperty("SMSGateway", "NumberOfSMS"); //No i18n
			// No NumberOfSMS property means 0 purchased, which hides both SMS entries below.
			Long noOfSMSPurchased = isSMSPurchased != null ? Long.parseLong(isSMSPurchased) : new Long(0);
			
			// if SMS Gateway is not configured then should not display SMS Gateway details
			if(noOfSMSPurchased > 0 && SMSHandler.isSMSAddonConfigured())
			{
				String providerName = licenseMgr.getLicenseProperty("SMSGateway", "ProviderName"); //No i18n
				// Remaining balance equals purchased minus sent for this provider, e.g. 1000
				// purchased and 250 sent shows 750.
				Long balanceLeft = noOfSMSPurchased - SMSHandler.getSMSSentCount(providerName);
				licenseSettings.put("SMSGateway", rb.getString("adssp.tabcomponents.license.smsgateway_balance") +" "+ balanceLeft); //No i18n
			}
			else if(noOfSMSPurchased > 0)
			{
				licenseSettings.put("SMSGateway", rb.getString("adssp.tabcomponents.license.smsgateway_apply_api_settings")); //No i18n
			}
			
			String compPurchased = LicenseManager.getInstance().getPurchasedComponents();
			if(userType != null  && !userType.equalsIgnoreCase("adssp.tab.component.license.free_edition") && compPurchased != null)
			{
				// Lists longer than 50 characters are cut to 47 characters plus "...", so the
				// shown text never exceeds 50 characters.
				String shortStr = compPurchased.length() > 50 ? compPurchased.substring(0, 47)+ "..." : compPurchased;
				licenseSettings.put("COMPONENTS_PURCHASED", shortStr); 
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.log(Level.WARNING, "Exception while loading upgrade license page ", ex);
		}
		return licenseSettings;
	}

	/**
	 * Returns localized banner text, or null when nothing needs showing. Checks run in a fixed
	 * order: lapsed trial, MSSQL support, dated expiry, then perpetual AMS expiry. Exceptions are
	 * swallowed, and the status reached so far is returned.
	 */
	public static String getLicenseStatus(HttpServletRequest request)
	{
		String licenseStatus = null;
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		LicenseManager licManager = LicenseManager.getInstance();
		try
		{
			boolean isMSSQL = DBUtil.isMSSQL();
			String expiryDate = licManager.getLicenseProperty("UserInfo", "expiryDate");
			boolean isFreeTool = licManager.isFreeTool();
			boolean wasFreeTool = licManager.wasFreeTool();
			// Free-tool licenses, current or former, are treated as never expiring, so only the
			// AMS branch can apply to them.
			if (isFreeTool || wasFreeTool)
			{
				expiryDate = "never";
			}
			// A free license that was never a free tool means a trial has lapsed.
			if (licManager.isFree() && !isFreeTool && !wasFreeTool)
			{
				licenseStatus = rb.getString("adssp.layout.component.text.license_expired_msg");
			}
			else if (isMSSQL && !isMSSQLSupported())
			{
				licenseStatus = rb.getString("adssp.layout.component.text.license_upgrade_prof_mssql_support");
			}
			else if (!expiryDate.equalsIgnoreCase("never"))
			{
				JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
				String expireInDays = licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getString("DAYS_TO_EXPIRE") : null;
				// The day count comes from the framework's license details; when DAYS_TO_EXPIRE is
				// absent it is taken as 0.
				int daysToExpire = expireInDays != null ? Integer.parseInt(expireInDays) : 0;
				if (daysToExpire > 0)
				{
					if (licManager.isTrial())
					{
						// A trial under 15 days gets a countdown message; otherwise the
						// purchase-now resource key itself is returned.
						licenseStatus = daysToExpire < 15 ?  MessageFormat.format(rb.getString("adssp.layout.component.text.evaluation_expiry_msg"), daysToExpire) : "adssp.layout.component.text.purchase_now";
					}
					else if (licManager.isRegistered())
					{
						// Registered licenses stay silent until fewer than 30 days remain.
						if (daysToExpire < 30)
						{
							licenseStatus = MessageFormat.format(rb.getString("adssp.layout.component.text.license_expiry"), daysToExpire);
						}
					}
				}
				else if (daysToExpire >= 0 && getLongForPdtExpiryDate(expiryDate) >= System.currentTimeMillis())
				{
					if (daysToExpire == 0)
					{
						licenseStatus = rb.getString("adssp.layout.component.text.license_gonna_expire_today");
					}
				}
				else
				{
					// Expired licenses are replaced right here by the bundled Free.xml under
					// server.home/lib. If that apply succeeds, the banner switches to the
					// expired-and-downgraded text, so this status call can change license state.
					licenseStatus = rb.getString("adssp.layout.component.text.license_got_expried");
					String licensePath = System.getProperty("server.home")+File.separator+"lib"+File.separator+"Free.xml";
					String status = applyAdventNetLicense(request, licensePath);
		    		if("adssp.tabcomponents.license.upgraded".equals(status))
		    		{
		    			licenseStatus = rb.getString("adssp.layout.component.text.license_expired_msg");
		    		}
				}
			}
			else if (expiryDate.equalsIgnoreCase("never"))
			{
				String amsExpiry = licManager.getLicenseProperty("AMS","Expiry"); //No i18n
				if (amsExpiry != null)
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); //No i18n
					Date amsExpiryDate = sdf.parse(amsExpiry);  
					Date currentDate = new Date(); 
					long diff = amsExpiryDate.getTime() - currentDate.getTime();  
					long days = (diff / (1000 * 60 * 60 * 24));					
					// AMS banner: 1 to 29 days shows a countdown, negative shows expired, 0 shows
					// expires today, and 30 or more shows nothing.
					if (days > 0 && days < 30)
					{
						licenseStatus = MessageFormat.format(rb.getString("adssp.layout.component.text.ams_expiry_msg"), days);
					}
					else if (days < 0)
					{
						licenseStatus = rb.getString("adssp.layout.component.text.ams_license_got_expried");
					}
					else if (days == 0)
					{
						licenseStatus = rb.getString("adssp.layout.component.text.ams_license_expires_today");
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return licenseStatus;
	}
	
	/**
	 * Routes an uploaded file by its XML root tag. A SMSGateway root is applied only when the
	 * current license already has a positive NumberOfSMS; any other root, or "" from an unparsable
	 * file, takes the main license path. Returns a resource key, or "" if an exception escapes.
	 */
	public static String upgradeLicense(HttpServletRequest request, String licensePath)
	{
		String upgradeStatus = "";
		try
		{
			String rootElement = getDefaultRootElement(licensePath);
			if (rootElement.equalsIgnoreCase("SMSGateway")) 
			{
				String isSMSPurchased = LicenseManager.getInstance().getLicenseProperty("SMSGateway", "NumberOfSMS");
				if(isSMSPurchased != null && Long.parseLong(isSMSPurchased) > 0)
				{
					upgradeStatus = applySMSGatewayLicense(licensePath);
				}
				else
				{
					upgradeStatus = "adssp.tabcomponents.license.apply_default_sms_addon_license";
				}
			}
			else 
			{
				upgradeStatus = applyAdventNetLicense(request, licensePath);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return upgradeStatus;
	}
	
	/**
	 * Validation also copies the file into place. On success, the licenseType system property and
	 * session attribute are set from Validation, and then resetValues refreshes the manager's
	 * cached values. Failures return resource keys: invalid license, or contact sales on an
	 * exception.
	 */
	public static String applyAdventNetLicense(HttpServletRequest request, String licensePath)
	{
		String upgradeStatus = "";		
		try
		{		
			LicenseManager licMgr = LicenseManager.getInstance();
			// Captured before resetValues so the free-tool test below compares the state before
			// and after the new license.
			boolean isFreeTool = licMgr.isFreeTool();
			if (isValidLicense(licensePath))
			{
				upgradeStatus = "adssp.tabcomponents.license.upgraded";
				System.setProperty("licenseType", Validation.getInstance().getUserType());
				request.getSession().setAttribute("licenseType", Validation.getInstance().getUserType()); //No i18n
				licMgr.resetValues();
				// Moving from a free tool to a non-free license persists freeTool=false, both in
				// memory and in system_properties.conf, so it survives restarts.
				if (isFreeTool && !licMgr.isFree() && licMgr.wasFreeTool())
				{
					System.setProperty("freeTool", "false");
					FileUtil.writePropertyToFile(System.getProperty("server.dir")+File.separator+"conf"+File.separator+"system_properties.conf", "freeTool", "false", false); //No i18n
				}
			}
			else
			{
				upgradeStatus = "adssp.tabcomponents.license.enter_valid_license";
			}
		}
		catch (Exception e)
		{
			upgradeStatus = "adssp.tabcomponents.license.contact_sales";
			e.printStackTrace();
		}
		
		return upgradeStatus;
	}
	
	/**
	 * Reads the encrypted Value attribute of the first Properties element, decrypts it to JSON,
	 * and requires all six API keys to be non-null. The provider name is turned into its
	 * PROVIDER_ID from ADSSMSProvider and saved as a single-element API_SETTINGS array. If no
	 * provider row matches, nothing is saved and the upgraded status is still returned.
	 */
	public static String applySMSGatewayLicense(String licensePath)
	{
		String upgradeStatus = "adssp.tabcomponents.license.upgraded";	
		try 
		{
			File file = new File(licensePath);
			Document doc = SecurityUtil.getDocumentBuilder().parse(file);
			Element ele = doc.getDocumentElement();
			String smsKey = ((Element) ele.getElementsByTagName("Properties").item(0)).getAttribute("Value");
			JSONObject apiSettings = new JSONObject(EncryptDecrypt.decrypt(smsKey));
			if(apiSettings.isNull("PROVIDER_NAME") || apiSettings.isNull("API_TYPE") || apiSettings.isNull("API_ID") //No i18n
					|| apiSettings.isNull("USER_NAME") || apiSettings.isNull("PASSWORD") || apiSettings.isNull("ACCESS_PARAM")) //No i18n
			{
				upgradeStatus = "adssp.tabcomponents.license.enter_valid_license";
			}
			else
			{
				Criteria c = new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_NAME"), apiSettings.getString("PROVIDER_NAME"), 0); //No i18n
				DataObject obj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("ADSSMSProvider", c); //No i18n
				if (!obj.isEmpty())
				{
					Row r = obj.getRow("ADSSMSProvider"); //No i18n
					Long providerId = (Long)r.get("PROVIDER_ID"); //No i18n
					// The provider name is swapped for its numeric id because the stored settings
					// are keyed by PROVIDER_ID.
					apiSettings.remove("PROVIDER_NAME");
					apiSettings.put("PROVIDER_ID", providerId); //No i18n
					JSONObject smsSettings = new JSONObject();
					smsSettings.put("PROVIDER_ID", providerId); //No i18n
					JSONArray apiSettingsArr = new JSONArray();
					apiSettingsArr.put(apiSettings);
					smsSettings.put("API_SETTINGS", apiSettingsArr); //No i18n
					ServerUtil.setSMSSettings(smsSettings);
				}
			}
		}
		catch (Exception e)
		{
			upgradeStatus = "adssp.tabcomponents.license.contact_sales";
			e.printStackTrace();
		}
		
		return upgradeStatus;
	}
	
	/**
	 * Returns the document element's tag name, or "" when the file cannot be read or parsed.
	 */
	public static String getDefaultRootElement(String licensePath)
	{
		String rootName = "";
		try 
		{
			File file = new File(licensePath);
			Document doc = SecurityUtil.getDocumentBuilder().parse(file);
			Element ele = doc.getDocumentElement();
			rootName = ele.getTagName();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return rootName;
	}
	
	/**
	 * Copies the uploaded file to user.dir/license/fileName, creating the directory if needed, and
	 * returns the saved absolute path. File-system errors are logged and rethrown.
	 */
	public static String storeFile(String fileName, File formFile) throws Exception
	{
		FileOutputStream fout = null;
		File saveFile = null;
		InputStream fileInput = null;

		try
		{
			String directory;
			fileInput = new FileInputStream(formFile);
			byte[] file = new byte[fileInput.available()];
			fileInput.read(file);

			String currentPath = System.getProperty("user.dir"); //No i18n
			directory = currentPath + File.separator + "license"; //No i18n
			File saveDir = new File(directory);
			if (!saveDir.exists())
			{
				saveDir.mkdirs();
			}
			saveFile = new File(directory + File.separator + fileName);
			// The canonical path must start with the directory plus a separator, so "../x.xml" or
			// a sibling such as "license2/x" is rejected with IOException.
			if (!saveFile.getCanonicalPath().startsWith(saveDir.getCanonicalPath() + File.separator))
			{
				throw new IOException("Invalid license file name " + fileName); //No i18n
			}
			fout = new FileOutputStream(saveFile);
			fout.write(file);
			fout.close();

			logger.log(Level.INFO, "The License File " + fileName + " stored successfully...");  //No i18n
			return saveFile.getAbsolutePath();
		}
		catch (FileNotFoundException ex)
		{
			logger.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex);  //No i18n
			throw ex;
		}
		catch (IOException ex)
		{
			logger.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex);  //No i18n
			throw ex;
		}
		finally
		{
			try
			{
				if (fout != null)
				{
					fout.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if (fileInput != null)
				{
					fileInput.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Expects three space-separated integers: year, month (1-based), day. Month 1 becomes Calendar
	 * index 0. The hour, minute and millisecond of now are kept, because only the date fields are
	 * set. Any other token count returns -1, and a non-numeric token throws NumberFormatException.
	 */
	public static long getLongForPdtExpiryDate(String expiryDate)
	{
		long expDateInLong = -1;
		Calendar cal = Calendar.getInstance();	
		StringTokenizer st = new StringTokenizer(expiryDate, " "); //No i18n
		if(st.countTokens() == 3)
		{
			int yyyy = Integer.parseInt(st.nextToken());
			int mm = Integer.parseInt(st.nextToken()) - 1;
			int dd = Integer.parseInt(st.nextToken());
			cal.set(yyyy, mm, dd);
			expDateInLong = cal.getTimeInMillis();
		}

		return expDateInLong;
	}
	

	/**
	 * Cache for product.conf, filled on the first call to getProductDetails.
	 */
	private static Properties productDetails = null;
	
	public static Properties getProductDetails()
	{
		if (productDetails != null)
		{
			return productDetails;
		}
		
		// Assigned before loading, so a missing or unreadable file leaves an empty Properties
		// cached for all later calls.
		productDetails = new Properties();
		try
		{
			String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "product.conf"; //No i18n
			File installFile = new File(confFile);
			if (installFile.exists())
			{
				productDetails.load(new FileInputStream(installFile));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return productDetails;
	}
	
	/**
	 * True for a free-tool install that has neither password self-service component.
	 */
	public static boolean isFreeToolModule()
	{
		if(LicenseManager.getInstance().isFreeTool() && !isPSSModulePurchased())
		{
			return true;
		}
		return false;
	}
	
	public static boolean isPSSModulePurchased()
	{
		for (String components : PWD_SELF_SERVICE_COMPONENTS)
		{
			if(LicenseManager.getInstance().isModuleLicensed(components))
			{
				return true;
			}
		}
		return false;
	}
	
	public static ArrayList getPurchasedComponentReports()
	{
		return getPurchasedComponentItems("reports");
	}
	
	public static ArrayList getPurchasedComponentTileNames()
	{
		return getPurchasedComponentItems("tiles");
	}
	
	/**
	 * Only for free-tool licenses without password self-service: for each purchased component,
	 * gathers its array from componentVsReports ("reports") or componentVsTileName (any other
	 * itemType), then appends the "common" entry. Otherwise the list is empty. org.json's get
	 * throws for a missing key, and the catch returns the items gathered so far.
	 */
	public static ArrayList getPurchasedComponentItems(String itemType)
	{
		ArrayList items = new ArrayList();
		try
		{
			ArrayList<String> compList = LicenseManager.getInstance().getPurchasedComponentsList();
			if(isFreeToolModule() && compList != null)
			{
				JSONObject obj = LicenseManager.getInstance().componentVsTileName;
				if(itemType.equalsIgnoreCase("reports"))
				{
					obj = LicenseManager.getInstance().componentVsReports;
				}
				for(String component : compList)
				{
					Object[] tileNames = (Object[]) obj.get(component);
					// The first component's array seeds a new list, and later ones are appended,
					// so order follows the purchased component list.
					if(items.isEmpty())
					{
						items = new ArrayList(Arrays.asList(tileNames));
					}
					else
					{
						items.addAll(Arrays.asList(tileNames));
					}
				}
				items.addAll(Arrays.asList((Object[]) obj.get("common")));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return items;
	}
	
	/**
	 * When the free tool holds only ExpiryNotifier, keeps just the configuration, reports, admin
	 * and support tabs in that order, dropping any others. In every other case the same list
	 * object is returned unchanged.
	 */
	public static ArrayList arrangeTabs(ArrayList<Properties> tabList)
	{
		ArrayList<Properties> newTabList = new ArrayList<Properties>();
		try
		{
			ArrayList<String> compList = LicenseManager.getInstance().getPurchasedComponentsList();
			if(LicenseManager.getInstance().isFreeTool() && compList != null && compList.size() == 1 && compList.get(0).equalsIgnoreCase("ExpiryNotifier"))
			{
				String[] tabOrder = {"configuration","reports", "admin","support"};
				for(String tabName : tabOrder)
				{
					for(Properties tabProp : tabList)
					{
						if(tabProp.getProperty("id").equals(tabName))
						{
							newTabList.add(tabProp);
							break;
						}
					}
				}
			}
			else
			{
				newTabList = tabList;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return newTabList;
	}
	
	/**
	 * Defaults to true; returns false only for a free tool whose non-null component list lacks
	 * DirectoryUpdate.
	 */
	public static boolean isDirUpdPurchased()
	{
		boolean purchased = true;
		try {
			ArrayList<String> compList = LicenseManager.getInstance().getPurchasedComponentsList();
			if(LicenseManager.getInstance().isFreeTool() && compList != null)
			{
				if(!compList.contains("DirectoryUpdate"))
				{
					purchased = false;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return purchased;
	}
	
	/**
	 * Persists the flag, re-runs license validation, then resets cached values; that order lets
	 * later license calls see the new state.
	 */
	public static void changeFeaturesStatus(String status)
	{
		ADSMPersUtil.updateSyMParameter("ENABLE_ALL_FEATURES", status);
		Wield.getInstance().validateInvoke("License Manager", ".", false, "lib", true);
		LicenseManager.getInstance().resetValues();
	}
	
	public static boolean isALLFeaturesEnabled()
	{
		boolean result = true;
		String isEnabled = ADSMPersUtil.getSyMParameter("ENABLE_ALL_FEATURES");
		// Only a missing value or "false" (any case) disables; any other string, e.g. "yes",
		// counts as enabled.
		if(isEnabled == null || (isEnabled != null && isEnabled.equalsIgnoreCase("false")))
		{
			result = false;
		}	
		return result;
	}
	/**
	 * True only when the framework reports EXPIRY_DATE as "never". A missing key gives null, which
	 * fails the comparison and returns false, as does any exception.
	 */
	public static boolean isAmsLicense()
	{
	  try
	  {
		JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
		String expiryDate = licenseDetails.has("EXPIRY_DATE") ? licenseDetails.getString("EXPIRY_DATE") : null;
		if(!"never".equalsIgnoreCase(expiryDate))
		{
			return false;
		}		
		return true;
	  }
	  catch(Exception e)
	  {
	     e.printStackTrace();
	  }
		  return false;
	}
	
	/**
	 * Decides which registration and install-service prompts to show. The first call only records
	 * FIRST_LOG_IN. Checks start after more than 15 whole days (86400000 ms each), so at 16 days
	 * they run. Every flag also needs a free tool and more than 50 password-expiry notification
	 * audit rows.
	 */
	public static JSONObject getNotifyStatus()
	{
		JSONObject notifyStatus = new JSONObject();
		long pwdExpiryNotifyCount = 0;
		boolean regNotify = false, installServiceNotify = false, isFreeTool = false, notifyUsage = false, isRegNotiTerminated = false, isRegLater = false, isServLater = false, isInstalledAsService = false;
		
		String isRegLate = ADSMPersUtil.getSyMParameter(NOTIFY_REG_STATUS);
		String isSerLate = ADSMPersUtil.getSyMParameter(NOTIFY_SERVICE_STATUS);
		
		String firstLogInTime = ADSMPersUtil.getSyMParameter("FIRST_LOG_IN");
		
		Long days = 0l;
		
		if(firstLogInTime == null){
			ADSMPersUtil.updateSyMParameter("FIRST_LOG_IN",String.valueOf(System.currentTimeMillis()));
  		} else {
  			Long currentTimeInMillis = System.currentTimeMillis();
  			Long diffInMillis = currentTimeInMillis - Long.parseLong(firstLogInTime);
  			
  			days = diffInMillis/86400000L;
  		}
		
		try
		{
			// you can display the message after 15 days
			if(days > 15)
			{
				isInstalledAsService = WrapperUtil.isInstalledAsService();
				isFreeTool = LicenseManager.getInstance().isFreeTool() || LicenseManager.getInstance().wasFreeTool();
				if(AuditReportHandler.isAuditTableExist("SSPSTEMailAudit"))
				{
					pwdExpiryNotifyCount = METrackHandler.getCount(new String[]{"ACTION_NAME"}, new String[]{"adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton"}, "SSPSTEMailAudit");
				}
								
				notifyUsage = (pwdExpiryNotifyCount > 50);

				// Service prompts apply only when not installed as a service, and registration
				// prompts only when it is, so each call can raise at most one of the two kinds.
				if(isInstalledAsService == false)
				{
					isServLater = (isSerLate != null && isSerLate.equalsIgnoreCase("LATER")) ? true : false;
					
					if(ProductUsageMailer.isNotifyAllowed(NOTIFY_INSTALL_SERVICE, 15))
						installServiceNotify = true;
				}
				else
				{
					if(ProductUsageMailer.isNotifyAllowed(NOTIFY_ADMIN_REG, 15))
						regNotify = true;
					
					isRegLater = (isRegLate != null && isRegLate.equalsIgnoreCase("LATER")) ? true : false;
				}
			}
				
			notifyStatus.put("REG_NOTIFY", (regNotify && isFreeTool && notifyUsage));
			notifyStatus.put("INS_SRV_NOTIFY", (installServiceNotify && isFreeTool && !isInstalledAsService && notifyUsage));
			notifyStatus.put("IS_REG_LATER", (isRegLater && notifyUsage && isFreeTool));
			notifyStatus.put("IS_SERV_LATER", (isServLater && isFreeTool && !isInstalledAsService && notifyUsage));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return notifyStatus;
	}
	
	/**
	 * Returns a one-element array. Its object holds USED_COUNT and COMPONENT only when comp has
	 * DomainUsers set to true; otherwise it is an empty object.
	 */
	public JSONArray getLicenseParamDetails(JSONObject comp)
	{
		JSONArray paramArray = new JSONArray();
		try
		{
			JSONObject paramJSON = new JSONObject();
			if (comp.has("DomainUsers") && comp.getBoolean("DomainUsers"))
			{
				int enrolledUsers = getUsedLicenseCount();
				paramJSON.put("USED_COUNT", enrolledUsers);
				paramJSON.put("COMPONENT", "DomainUsers");
			}
			paramArray.put(paramJSON);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return paramArray;
	}
	/**
	 * Same lapsed-trial test that getLicenseStatus checks first: free now, but not a current or
	 * former free tool.
	 */
	public static boolean isTrialExpired()
	{
		LicenseManager licManager=LicenseManager.getInstance();
		boolean isFreeTool = licManager.isFreeTool();
		boolean wasFreeTool = licManager.wasFreeTool();
		if(licManager.isFree() && !isFreeTool && !wasFreeTool)
		{
			return true;
		}
		else{ return false; }
	}
	
	public static boolean isLicenseMessageNeeded()
	{
		LicenseManager licManager=LicenseManager.getInstance();
		boolean isCompLicensed = licManager.isCompBasedLicense();
		String userLicType = licManager.getUserType();
		String licenseCompName = "WinLogonTFA";
		// For a trial, the message shows when the license is not component-based and WinLogonTFA
		// is among the professional modules; for other users, it shows when WinLogonTFA is not
		// licensed.
		Boolean showLicenseMessage = userLicType.equalsIgnoreCase("T") ?  !isCompLicensed && LicenseManager.PROFESSIONAL_VERSION_MODULES.contains(licenseCompName) : (!licManager.isModuleLicensed(licenseCompName) ? true : false);
		return showLicenseMessage;
	}
	/**
	 * First checks that numeric license properties parse as integers. The second Details entry is
	 * read, so a file with fewer entries throws and returns false. The file is then validated
	 * against the license files one directory above user.dir, using its first user, and on success
	 * it is copied into server.home.
	 */
	public static boolean isValidLicense(String licensePath) 
	  {
		  boolean status = true;
		  try
		  {
			  InputFileParser parse = new InputFileParser(licensePath);
			  DataClass data = parse.getDataClass();
			  ArrayList licenseMap = data.getDetails();
			  Details details = (Details) licenseMap.get(1);
			  ArrayList componentsVector = details.getComponents();
			  ArrayList<String> detailsList = new ArrayList<String>( Arrays.asList("NumberOfDomains", "NumberOfUsers", "NumberOfSMS"));
			  for (int i = 0; i < componentsVector.size(); i++)
			  {
				  Component comp = (Component) componentsVector.get(i);
				  ArrayList list = comp.getProperties();
				  // A component property list holds name-value pairs; when the first or third
				  // entry names a count, the entry after it must parse as an int, or
				  // NumberFormatException makes the license invalid.
				  if (list.size() > 0 && detailsList.contains(list.get(0)))
				  {
					  Integer.parseInt((String) list.get(1));
				  }
				  else if (list.size() > 2 && detailsList.contains((String)list.get(2)))
				  {
					  Integer.parseInt((String) list.get(3));
				  }
			  }
			  String existingLicenseFile = null;
			  Wield wield = null;
			  String serverHome = System.getProperty("user.dir"); //No i18n
			  existingLicenseFile = serverHome + File.separator + ".." + File.separator; //No i18n
			  CMDClass cmd = new CMDClass();
			  String user = (String) cmd.getUserList(licensePath).elementAt(0);
			  logger.log(Level.INFO, "User Name : " + user); //No i18n
			  wield = Wield.getInstance();
			  status = wield.doValidation(existingLicenseFile, user, licensePath, false, true);
			  if (status)
			  {
				  Validation valid = Validation.getInstance();
				  valid.copyLicenseFile(System.getProperty("server.home"), licensePath);
			  }
		  }
		  catch (Exception e)
		  {
			  status = false;
			  e.printStackTrace();
		  }
		  
		  return status;
	  }
	
	/**
	 * Returns true when no warning applies. Otherwise it puts LICENSE_BUTTON_TEXT and
	 * LICENSE_WARNING into response and returns false. Branch order: "free" for trial users;
	 * PolicyConfiguration on component licenses; professional modules during a non-component
	 * trial; then any unlicensed module. An exception returns false without writing response.
	 */
	public static boolean isModuleLicensed(String componentName,JSONObject response,ADSSPResourceBundle rb)
	{
		try
		{
			LicenseManager licenseManager = LicenseManager.getInstance();
			String licenseWarning = "";
			String licenseButtonText = "adssp.common.button.buy_now";
			boolean isComponentBasedLicense = licenseManager.isCompBasedLicense();
			boolean isTrialUser = licenseManager.isTrial();
			if(componentName.equalsIgnoreCase("free") && isTrialUser)
			{
				licenseWarning = rb.getString("adssp.common.text.license_msg.expiry_notifier_free");
			}
			else if(componentName.equalsIgnoreCase("PolicyConfiguration") && isComponentBasedLicense) 
			{
				boolean isSelfServiceLicensed = licenseManager.isModuleLicensed("PasswordSelfService");
				boolean isDirectoryUpdateLicensed = licenseManager.isModuleLicensed("DirectoryUpdate");
				if (!isSelfServiceLicensed && !isDirectoryUpdateLicensed)
				{
					licenseWarning = rb.getString("adssp.common.text.license_msg_components");
				}
				else if (!isSelfServiceLicensed)
				{
					// Self-service is missing, so the message names the two features it covers:
					// reset password and unlock account.
					licenseWarning = MessageFormat.format(rb.getString("adssp.common.text.license_msg_pwd_selfservice_directory_update"), rb.getString("adssp.common.text.reset_password"), rb.getString("adssp.common.text.unlock_account"));
				} 
				else if (!isDirectoryUpdateLicensed)
				{
					// Directory update is missing, so the message names self update and change
					// password.
					licenseWarning = MessageFormat.format(rb.getString("adssp.common.text.license_msg_pwd_selfservice_directory_update"), rb.getString("adssp.common.text.self_update"), rb.getString("adssp.common.text.change_password"));
				}
			}
			else if (isTrialUser && !isComponentBasedLicense && LicenseManager.PROFESSIONAL_VERSION_MODULES.contains(componentName))
			{
				licenseWarning = rb.getString("adssp.common.text.eval_profess");
			}
			else if (!licenseManager.isModuleLicensed(componentName))
			{
				if (isComponentBasedLicense)
				{
					licenseWarning = "adssp.common.text.license_msg_components";
				}
				else if (!licenseManager.isProfessional())
				{
					licenseWarning = rb.getString("adssp.common.text.std_profess");
				}
			}
			if(!licenseWarning.isEmpty())
			{	
				response.put("LICENSE_BUTTON_TEXT", rb.getString(licenseButtonText));
				response.put("LICENSE_WARNING", licenseWarning);
			}
			return licenseWarning.isEmpty();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
