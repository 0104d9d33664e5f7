/*
 * Builds the JSON that a web client uses for its page header and navigation: header flags,
 * directory-search settings, main tabs and left-hand menus, each written to the response through
 * setResponseJSON. A lazily created singleton serves the calls, and each method reads session
 * attributes such as ADMP_SESSION_LOGIN_ID, ROLES, POLICY_ID and DOMAIN_NAME that must already be
 * set for the session. getHeaderElements and getDSHeaderElements resolve the directory-search
 * profile in the same way. getMainTabs also writes IS_DOMAIN_USER and FORCE_ENROLLMENT back into
 * the session. Each method catches its exceptions and prints them, so a failure before
 * setResponseJSON leaves the response without a JSON body.
 */
package com.calvodex.adssp.client.header;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.adssp.client.mfa.MFAServlet;
import com.calvodex.adssp.client.support.SupportServlet;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.common.LHSMenuHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.layout.PhotoUploadHandler;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeaderElements
{
	/**
	 * Volatile is required for the double-checked locking in getInstance, so that another thread
	 * never sees a reference to a partly constructed instance.
	 */
	private static volatile HeaderElements instance = null;

	public static HeaderElements getInstance() 
	{
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock stops two threads that both passed the first check from each
        // constructing an instance.
        if (instance == null) 
        {
            synchronized (HeaderElements.class) 
            {
                if (instance == null) 
                {
                    instance = new HeaderElements();
                }
            }
        }
        return instance;
    }

	/**
	 * Get header elements
	 * 
	 * @param request
	 * @param response
	 */
	public void getHeaderElements(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject returnObj = new JSONObject();

		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// The CSRF cookie is echoed for every caller, logged in or not. If the lookup returns
			// null, org.json's put drops the key instead of storing a null.
			String cookieValue = CommonUtil.getCookieValue(request, "adscsrf");
			returnObj.put("adscsrf",cookieValue);
			// Both the session login id and a container principal are required. Otherwise the
			// caller is treated as anonymous and gets only the logo properties.
			if (loginId != null && request.getUserPrincipal() != null)
			{
				ArrayList adsspRoles = (ArrayList) session.getAttribute("ROLES");
				// Technicians get license, product and configuration flags. Every other logged-in
				// user gets only the HIDE_PERSONALIZE policy flag.
				if(ADSSPRoleHandler.isTechnician(adsspRoles)){
					ResourceBundleMgr.getInstance().getBundle(request); // loading the bundle for this request
					// Registration counts as done when the parameter exists at all, whatever its
					// value.
					boolean isRegistered = ADSSPPersUtil.getSyMParameter("FREE_TOOL_REG_MAIL") != null;
					boolean isFullVerEnabled = LicenseUtil.isALLFeaturesEnabled();
					returnObj.put("IS_REGISTERED", isRegistered);
					returnObj.put("IS_FULL_VER_ENABLED", isFullVerEnabled);
					JSONArray integratedProductsArray = null;
					boolean isAnyProductIntegrated = false;
					integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));
					for (int i = 0; i < integratedProductsArray.length(); i++)
					{
						JSONObject productData = integratedProductsArray.getJSONObject(i);
						String isIntegrated = productData.has("IS_INTEGRATED") ? productData.getString("IS_INTEGRATED") : "false";
						// isAnyProductIntegrated latches to true at the first product whose
						// IS_INTEGRATED is "true". From then on, every later entry that carries
						// IS_INTEGRATED is connection-tested, even one marked "false". For
						// [A:false, B:true, C:false], A is untested, while B and C each get a
						// SERVER_STATUS.
						if (isIntegrated.equals("true") && !isAnyProductIntegrated)
						{
							isAnyProductIntegrated = true;
						}
						if (isAnyProductIntegrated && productData.has("IS_INTEGRATED"))
						{
							try
							{
								// A failed connection test only marks that product "down" and the
								// loop continues, so one unreachable server does not stop the
								// header from loading.
								JumpToHandler.testConnection(productData, false);
								integratedProductsArray.getJSONObject(i).put("SERVER_STATUS", "up");
							}
							catch (Exception e)
							{
								integratedProductsArray.getJSONObject(i).put("SERVER_STATUS", "down");
							}
						}
						// getString throws when IS_ENABLED or IS_PRIMARY_PRODUCT is missing, which
						// sends control to the outer catch and leaves no response.
						String isEnabled = productData.getString("IS_ENABLED");
						String isPrimaryProduct = productData.getString("IS_PRIMARY_PRODUCT");
						// A product is shown when it is enabled and is either integrated or
						// primary; a missing IS_INTEGRATED counts as "false". For example, enabled
						// "true", integrated "false" and primary "true" gives true, and with
						// primary "false" it gives false. Enabled "false" always hides the
						// product.
						boolean showProduct = !isEnabled.equals("false") && (!isIntegrated.equals("false") || !isPrimaryProduct.equals("false"));
						integratedProductsArray.getJSONObject(i).put("SHOW_PRODUCT", showProduct);
					}
					returnObj.put("INTEGRATED_PRODUCTS", integratedProductsArray);
					returnObj.put("IS_RATED", SupportServlet.isRated());
					returnObj.put("IS_MAIL_CONFIGURED", MailHandler.isMailConfigured());
					returnObj.put("IS_SMS_CONFIGURED", SMSHandler.isSMSConfigured());
					returnObj.put("LICENSE_DETAILS", LicenseUtil.getLicenseDetails(request));
					// Only a Super Admin outside the free-tool module sees the popup parameter.
					// Any non-null value except "false" (case-insensitive) is passed through
					// unchanged as a string.
					if(adsspRoles.contains("Super Admin") && !LicenseUtil.isFreeToolModule()){
						String forceAdminPopup = ADSMPersUtil.getSyMParameter("FORCE_ADMIN_POPUP");
						if(forceAdminPopup != null && !"false".equalsIgnoreCase(forceAdminPopup)){
							returnObj.put("FORCE_ADMIN_POPUP", forceAdminPopup);
						}
					}
				}else{
					// The policy value for SSPPolicyGeneral is converted to a Long, and only the
					// value 1 sets HIDE_PERSONALIZE to true.
					Long hidePersonalize = new Long(AdvancedPolicyHandler.getRequiredPCValue((Long)session.getAttribute("POLICY_ID"),"HIDE_PERSONALIZE", "SSPPolicyGeneral"));
					returnObj.put("HIDE_PERSONALIZE", hidePersonalize == 1);
				}
				returnObj.put("PERSONALIZE_DATA", PersonalizeHandler.getPersonalizeSettings(loginId));
				// A photo is attempted only for a login that isADSSPUser rejects, and only when
				// the session holds a photoAttrib naming the attribute to read it from.
				if (!ADSSPRoleHandler.isADSSPUser(loginId) && session.getAttribute("photoAttrib") != null)
				{
					String[] attrs = new String[]
					{
					    "objectGUID",
					    "distinguishedName"
					};
					// The login and domain come from AuthUtil's current credential, not from the
					// session.
					String loginName = AuthUtil.getUserCredential().getLoginName();
					String domainName = AuthUtil.getUserCredential().getDomainName();
					Properties userDetails = UserUtil.getUserObjectDetails(loginName, domainName, attrs);
					//create the user's photo
					PhotoUploadHandler.createPhoto(userDetails.getProperty("objectGUID"), userDetails.getProperty("distinguishedName"), domainName,1L,(String)session.getAttribute("photoAttrib"));
					// PHOTO_PATH is returned only when createPhoto left a file at photoPath +
					// objectGUID + photoFormat. Otherwise the key is absent.
					if (new File(PhotoUploadHandler.photoPath + userDetails.getProperty("objectGUID") + PhotoUploadHandler.photoFormat).exists())
					{
						// Replacing the "../webapps/adssp" filesystem prefix with the context path
						// turns the file location into a URL the browser can load.
						returnObj.put("PHOTO_PATH", PhotoUploadHandler.photoPath.replace("../webapps/adssp",request.getContextPath()) + userDetails.getProperty("objectGUID") + PhotoUploadHandler.photoFormat);
					}
				}
			}
			else
			{
				returnObj.put("PERSONALIZE_DATA", ADSSPPersUtil.getLogoProps());
			}
			// Directory-search flags are computed for every caller, including anonymous ones.
			DirectorySearchHandler dirSearchInstance = DirectorySearchHandler.getInstance();
			Long searchProfileId = dirSearchInstance.getPolicySearchProfileId((Long)session.getAttribute("POLICY_ID"));
			// The profile comes from the session policy. If there is none and the login
			// isADSSPUser, profile 1 is used. With no login id, profile 1 is used when anonymous
			// search is enabled for it.
			if(searchProfileId == null && ADSSPRoleHandler.isADSSPUser(loginId)){
				searchProfileId = 1L;
			} else if (loginId == null && dirSearchInstance.isAnanomousESearchEnabled(1L)) {
				searchProfileId = 1L;
			}
			// Without a resolved profile, search is reported as disabled without calling
			// isSearchProfileEnabled.
			Boolean isDirectorySearchEnabled = (searchProfileId != null) ?  dirSearchInstance.isSearchProfileEnabled(searchProfileId).booleanValue() : false;
			returnObj.put("DIRECTORY_SEARCH_ENABLED", isDirectorySearchEnabled);
			if (isDirectorySearchEnabled)
			{
				returnObj.put("SEARCH_BOX_PROPS", dirSearchInstance.getSearchBoxPropsForEnabled());
			}
			// The && short-circuits, so isOrgChartEnabled and getReqValues are never called with a
			// null profile id.
			returnObj.put("IS_ORG_CHART_ENABLED", isDirectorySearchEnabled && dirSearchInstance.isOrgChartEnabled(searchProfileId));
			returnObj.put("SHOW_DS_IN_LOGIN_PAGE", isDirectorySearchEnabled && dirSearchInstance.getReqValues("SHOW_ON_LOGIN_PAGE", searchProfileId).equals("1"));
			// Boolean.parseBoolean returns false for null or any text other than "true", so a
			// missing parameter leaves help and mobile access visible.
			returnObj.put("HIDE_HELP", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("HIDE_DU_HELP")));
			returnObj.put("HIDE_MOBILE_ACCESS", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("HIDE_MACCESS_BUTTON")));
			returnObj.put("IS_FREETOOL", LicenseUtil.isFreeToolModule());
			returnObj.put("IS_BACK_TO_FREETOOL_ENABLED",LicenseManager.getInstance().isFreeTool());
			returnObj.put("IS_RTL",UserUtil.isRTLEnabled(request));
			returnObj.put("IS_DEMO", com.calvodex.ads.fw.util.CommonUtil.isDemo());
			returnObj.put("IS_SSOUT_ENABLED", SSOutHandler.isSSOutEnabled());
			returnObj.put("BUILD_NUMBER", com.calvodex.ads.fw.util.CommonUtil.getBuildNumber());
			returnObj.put("PRODUCT_VERSION", com.calvodex.ads.fw.util.CommonUtil.getProductVerion());
			// Falls back to the server.home system property when product.home is unset.
			returnObj.put("PRODUCT_HOME",System.getProperty("product.home") != null ? System.getProperty("product.home") : System.getProperty("server.home"));
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns only the directory-search keys of getHeaderElements, using the same profile
	 * resolution, with no login or role checks.
	 */
	public void getDSHeaderElements(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject returnObj = new JSONObject();

		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			DirectorySearchHandler dirSearchInstance = DirectorySearchHandler.getInstance();
			Long searchProfileId = dirSearchInstance.getPolicySearchProfileId((Long)session.getAttribute("POLICY_ID"));
			if(searchProfileId == null && ADSSPRoleHandler.isADSSPUser(loginId)){
				searchProfileId = 1L;
			}if(loginId == null &&  dirSearchInstance.isAnanomousESearchEnabled(1L)){
				searchProfileId = 1L;
			}
			Boolean isDirectorySearchEnabled = (searchProfileId != null) ?  dirSearchInstance.isSearchProfileEnabled(searchProfileId).booleanValue() : false;
			returnObj.put("DIRECTORY_SEARCH_ENABLED", isDirectorySearchEnabled);
			if (isDirectorySearchEnabled)
			{
				returnObj.put("SEARCH_BOX_PROPS", dirSearchInstance.getSearchBoxPropsForEnabled());
			}
			returnObj.put("IS_ORG_CHART_ENABLED", isDirectorySearchEnabled && dirSearchInstance.isOrgChartEnabled(searchProfileId));
			returnObj.put("SHOW_DS_IN_LOGIN_PAGE", isDirectorySearchEnabled && dirSearchInstance.getReqValues("SHOW_ON_LOGIN_PAGE", searchProfileId).equals("1"));
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Get the main tabs
	 * 
	 * @param request
	 * @param response
	 */
	public void getMainTabs(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject returnObj = new JSONObject();
		JSONObject requestObject = new JSONObject();
		try
		{
			// Fills requestObject from the request parameters. getSelfServiceTabs and
			// MFAServlet.parseRequest read it later.
			CommonUtil.parseRequest(request, requestObject);
			// The login id comes from the AuthUtil credential rather than the session.
			// IS_ADMIN_USER unboxes it, so a null id raises an exception that the catch below
			// swallows.
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			HttpSession session = request.getSession();
			JSONArray availableTabs;
			ArrayList adsspRoles=(ArrayList) session.getAttribute("ROLES");
			// ROLES must be in the session or contains throws. Holders of the SelfService Portal
			// role get self-service tabs and are marked IS_DOMAIN_USER in the session.
			if(adsspRoles.contains("SelfService Portal")){
				availableTabs = ADSSPRoleHandler.getSelfServiceTabs(requestObject,"user");
				request.getSession().setAttribute("IS_DOMAIN_USER", true);
			}
			else{
				availableTabs = ADSSPRoleHandler.getTabsForRole(loginId,(Long)session.getAttribute("POLICY_ID"), adsspRoles);
				returnObj.put("IS_DOMAIN_USER_TECNICIAN", false);
				String domainName = (String)session.getAttribute("DOMAIN_NAME");
				// A technician who is also a domain user gets both role tabs and, outside the
				// free-tool module, the self-service tabs as SELFSERVICE_TABS.
				if(ADSSPRoleHandler.isDomainUserTechnician(loginId, domainName,adsspRoles)){
					if(!LicenseUtil.isFreeToolModule()){
						JSONArray selfServiceTabs = ADSSPRoleHandler.getSelfServiceTabs(requestObject,"user");
						returnObj.put("SELFSERVICE_TABS", selfServiceTabs); 
					}
					returnObj.put("IS_DOMAIN_USER_TECNICIAN", true);
				}
			}
			returnObj.put("MAIN_TABS", availableTabs);
			returnObj.put("IS_ADMIN_USER", loginId == 1);
			returnObj.put("IS_SUPER_ADMIN", adsspRoles.contains("Super Admin"));
			returnObj.put("IS_OPERATOR", adsspRoles.contains("Operator"));
			returnObj.put("IS_FREETOOL", LicenseUtil.isFreeToolModule()); 
			if (ADSSPRoleHandler.isADSSPUser(loginId))
			{
				returnObj.put("IS_ADSSP_USER", true);
			}
			else
			{
				returnObj.put("IS_ADSSP_USER", false);
				// Runs before the enrollment token is read from the session.
				MFAServlet.getInstance().parseRequest(request, requestObject);
				EnrollmentToken enrollmentToken = (EnrollmentToken) request.getSession().getAttribute("ENROLLMENT_TOKEN");
				if (enrollmentToken != null && EnrollmentHandler.isEnrollmentEnabled(enrollmentToken.getPolicyId(),enrollmentToken.getLoginId()))
				{
					returnObj.put("IS_ENROLLED", enrollmentToken.isEnrolled());
					returnObj.put("IS_PARTIALLY_ENROLLED", enrollmentToken.isPartiallyEnrolled());
					returnObj.put("IS_ENROLLMENT_ENABLED", true);
					// Defaults to false when the session holds no IS_TFA_SKIPPED_USER attribute.
					returnObj.put("IS_TFA_SKIPPED_USER",request.getSession().getAttribute("IS_TFA_SKIPPED_USER") != null ? request.getSession().getAttribute("IS_TFA_SKIPPED_USER") : false);
					// optString yields an empty string for a missing flag, so only a stored "1"
					// (case-insensitive) forces enrollment.
					returnObj.put("FORCE_ENROLLMENT",MFAAdvancedConfigHandler.getModuleFlagValues((Long)request.getSession().getAttribute("POLICY_ID"), "ENROLLMENT").optString("FORCE_ENROLLMENT").equalsIgnoreCase("1"));
				}
				else
				{
					returnObj.put("IS_ENROLLMENT_ENABLED", false);
				}
				// optBoolean gives false when the key is absent, so whenever enrollment is off,
				// each call resets the session's FORCE_ENROLLMENT to false.
				request.getSession().setAttribute("FORCE_ENROLLMENT",returnObj.optBoolean("FORCE_ENROLLMENT") );
				if(request.getSession().getAttribute("FORCE_UPDATE")!=null){
					// The session value is cast to String, and only "true" (case-insensitive)
					// yields true. When the attribute is absent, the key is omitted.
					returnObj.put("FORCE_UPDATE",((String)request.getSession().getAttribute("FORCE_UPDATE")).equalsIgnoreCase("true"));
				}	
				String sdpProductName = "CalvoDex ServiceDesk Plus";
				if (com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(sdpProductName))
				{
					JSONObject productSettings = JumpToHandler.getProductSettings(sdpProductName);
					// Takes the first settings entry. Empty settings make next() throw, which the
					// outer catch swallows. A missing URL becomes an empty string.
					String key = productSettings.keys().next();
					String url = productSettings.optJSONObject(key).optString("URL");
					returnObj.put("IS_SDP_INTEGRATED", true);
					returnObj.put("SDP_URL", url);
				}
			}
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, returnObj.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * get the left hand side tiles of the admin tab
	 * @param request
	 * @param response
	 */
	public void getAdminLHS(HttpServletRequest request, HttpServletResponse response)throws Exception{
		// The declared exception never escapes: errors from the menu builder are printed, and no
		// JSON is written.
		try{
			JSONObject dataModel = LHSMenuHandler.getAdminLHS(request, response);
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, dataModel.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * get the left hand side tiles of the configuration tab
	 * @param request
	 * @param response
	 */
	public void getConfigurationLHS(HttpServletRequest request, HttpServletResponse response)throws Exception{
		// Same handling as getAdminLHS, delegating to the configuration-tab menu builder.
		try{
			JSONObject dataModel = LHSMenuHandler.getConfigurationLHS(request, response);
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, dataModel.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * get the left hand side tiles of the report tab
	 * @param request
	 * @param response
	 */
	public void getReportLHS(HttpServletRequest request, HttpServletResponse response)throws Exception{
		// Same handling as getAdminLHS, delegating to the report-tab menu builder.
		try{
			JSONObject dataModel = LHSMenuHandler.getReportLHS(request, response);
			com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, dataModel.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Private so that getInstance is the only way to obtain the shared object.
	 */
	private HeaderElements(){}

}
