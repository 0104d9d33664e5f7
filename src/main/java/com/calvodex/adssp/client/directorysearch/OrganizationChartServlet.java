/*
 * Builds the JSON for three organization chart requests: the top managers of a domain, the direct
 * reports of one manager across a forest, and the displayed attributes of one user. Each handler
 * reads the login and policy IDs from the session and fills one JSONObject. It writes that object
 * with CommonUtil.setResponseJSON at the end, even after a caught exception, which shows up as an
 * eSTATUS key. getAllManagers puts MANAGER_VS_COUNT into the session for getDirectReports to read.
 * It also rewrites the static OrganizationChartHandler.attrList and the photo cache directory,
 * which the other handlers use later.
 */
package com.calvodex.adssp.client.directorysearch;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.directorysearch.OrganizationChartHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.NativeException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain class, not a servlet subclass: each handler gets the request and response as arguments,
 * and all callers share one lazily created instance.
 */
public class OrganizationChartServlet
{

	private static Logger logger = Logger.getLogger(OrganizationChartServlet.class.getName());
	/**
	 * volatile lets the unlocked check in getInstance see a fully built instance once another
	 * thread has published it.
	 */
	private static volatile OrganizationChartServlet instance = null;

	/**
	 * Gets the single instance of OrganizationChartServlet.
	 * @return single instance of OrganizationChartServlet
	 */
	public static OrganizationChartServlet getInstance()
	{
		if (instance == null)
		{
			synchronized (OrganizationChartServlet.class)
			{
				// The second check under the lock stops two threads that both passed the first
				// check from each creating an instance.
				if (instance == null)
				{
					instance = new OrganizationChartServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * Answers with IS_ORG_CHART_ENABLED false and nothing else when the org chart is off for this
	 * policy and login. Otherwise it adds the top managers, optional unmanaged users and, for an
	 * allowed caller, the chain of reports around userDN.
	 */
	public void getAllManagers(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject resultProps = new JSONObject();
		try
		{
			// Stays UnAuth when the session has no login ID, and that value later decides the
			// redirect and the access check.
			String userType = "UnAuth";
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long policyId = (Long) session.getAttribute("POLICY_ID");
			DirectorySearchHandler dirSearchInstance = DirectorySearchHandler.getInstance();
			Boolean isOrgChartEnabled = dirSearchInstance.isOrgChartEnabled(policyId,loginId);
			resultProps.put("IS_ORG_CHART_ENABLED", isOrgChartEnabled);
			if (isOrgChartEnabled)
			{
				// Reads search profile 1 whatever the caller's policy is. A missing or non-numeric
				// HIDE_* value throws here and ends in the generic eSTATUS.
				JSONObject searchProfile = dirSearchInstance.getSearchProfileDetails(1L);
				Long hideDisabledUsers = Long.parseLong((String)searchProfile.get("HIDE_DISABLED_USERS"));
				Long hideUnmanagedUsers = Long.parseLong((String)searchProfile.get("HIDE_UNMANAGED_USERS"));

				// Any non-zero HIDE_UNMANAGED_USERS value means hide, so the flag is true for
				// every value except 0.
				resultProps.put("HIDE_UNMANAGED_USERS", !(hideUnmanagedUsers.equals(0L)));
				
				if (loginId != null)
				{
					ArrayList adsspRoles = TechnicianUtil.getRolesForId(loginId);
					// Any login holding the SelfService Portal role counts as a domain user, and
					// every other logged-in ID counts as an admin.
					if (adsspRoles.contains("SelfService Portal"))
					{
						userType = "DomainUser";
					}
					else
					{
						userType = "AdminUser";
					}
				}
				resultProps.put("USER_TYPE", userType);

				String domainName = request.getParameter("DOMAIN_NAME");
				String userDN = request.getParameter("userDN");
				// Empty parameters become null so that later checks only need to test for null.
				// The userDN value is URI-decoded before use.
				domainName = (domainName == null) || "".equals(domainName) ? null : domainName;
				userDN = (userDN == null) || "".equals(userDN) ? null : StringUtil.decodeURIComponent(request.getParameter("userDN"));
				// An unauthenticated caller that sends IS_UNAUTH=false gets a forward URL instead
				// of data. The URL is the login page when SHOW_ON_LOGIN_PAGE is "0", and otherwise
				// the unauthenticated chart with the domain and the URL-encoded userDN.
				if ("UnAuth".equals(userType))
				{
					String isUnAuthDSEnabled = DirectorySearchHandler.getInstance().getReqValues("SHOW_ON_LOGIN_PAGE", 1L);
					String isUnAuth = request.getParameter("IS_UNAUTH");
					// FOR UNAUTH ACCESSING PER USER ACS DIRECTLY
					if ("false".equals(isUnAuth))
					{
						String fwdToUrl = "0".equals(isUnAuthDSEnabled) ? "/showLogin.cc" : "/unAuth/OrganizationChart?DOMAIN_NAME=" + domainName + "&userDN=" + (userDN == null ? "" : URLEncoder.encode(userDN, "UTF-8"));
						resultProps.put("FORWARD_TO_URL", fwdToUrl);
						resultProps.put("FORWARD_TO_UNAUTH", true);
						CommonUtil.setResponseJSON(response, resultProps.toString());
						// This early return writes its own response, so the shared write at the
						// end does not run.
						return;
					}
				}

				resultProps.put("FORWARD_TO_UNAUTH", false);
				boolean isModLicensed = LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate");
				resultProps.put("LICENSE", isModLicensed);
				String photoAttrib = DirectorySearchHandler.getInstance().getPhotoAttrib(1L);
				Boolean removeOldPhotopath = false;
				if (photoAttrib != null)
				{
					// Copies attrList so it can change, adds the configured photo attribute, and
					// drops the other one of jpegPhoto and thumbnailPhoto. For example, with
					// photoAttrib thumbnailPhoto, jpegPhoto is removed if present and
					// removeOldPhotopath becomes true.
					ArrayList<String> attributeList = new ArrayList<String>(Arrays.asList(OrganizationChartHandler.attrList));
					String removePhotoAttrib = "jpegPhoto".equalsIgnoreCase(photoAttrib) ? "thumbnailPhoto" : "jpegPhoto";
					
					if(!attributeList.contains(photoAttrib))
					{
						attributeList.add(photoAttrib);
					}
					if (attributeList.contains(removePhotoAttrib))
					{
						attributeList.remove(removePhotoAttrib);
						removeOldPhotopath = true;
					}

					// Writes back to the static field, so later getDirectReports and
					// getUnManagedUsers calls ask for the same attribute set.
					OrganizationChartHandler.attrList = attributeList.toArray(new String[attributeList.size()]);
				}
				
				// CREATE TEMPORARY DIRECTORY TO STORE PHOTOS OF USERS. THIS WILL ACT LIKE CACHE.
				File path = new File(OrganizationChartHandler.photoPath);
				
				// Photos cached under the old attribute are deleted when the attribute switches.
				// The directory is then created again below.
				if(removeOldPhotopath)
				{
					FileUtil.deleteDirectory(OrganizationChartHandler.photoPath);
				}
				
				if (!path.exists())
				{
					path.mkdirs();
				}

				String userDomain = DomainHandler.getDomainName(loginId);
				// A user from a real directory domain who asked for no domain gets the chart
				// opened on their own domain and DN. Users of the built-in authentication keep
				// whatever was requested.
				if ((userDomain != null) && (!userDomain.contains("ADSelfService Plus Authentication")) && domainName == null)
				{
					domainName = DomainHandler.getDomainName(loginId);
					userDN = UserUtil.getReqUserAttribute(loginId, "DN_STRING");
				}
				Long isPhotoDisabled = searchProfile.getLong("DISABLE_PHOTO");
				resultProps.put("DISABLE_PHOTO", isPhotoDisabled);
				
				// The keys of DOMAIN_VS_OUS are the only domains this chart may show, and each key
				// maps to that domain's OU array.
				JSONObject json = searchProfile.opt("DOMAIN_VS_OUS") != null ? searchProfile.getJSONObject("DOMAIN_VS_OUS") : new JSONObject();
				String defDomain = DomainHandler.getDefaultDomain();
				Iterator jsonKeys = json.keys();
				List<String> domainNames = new ArrayList<String>();
				while (jsonKeys.hasNext())
				{
					String key = (String) jsonKeys.next();
					domainNames.add(key);
				}
				// With no domain configured, the chart is reported as disabled and the response is
				// sent at once.
				if (domainNames.size() == 0)
				{
					resultProps.put("IS_ORG_CHART_ENABLED", false);
					CommonUtil.setResponseJSON(response, resultProps.toString());
					return;
				}

				// A missing or unlisted domain falls back to the default domain if it is listed,
				// and otherwise to the first key the iterator gave. For example, with keys a.com
				// and b.com and default c.com, a request for x.com gets a.com.
				if (domainName == null || (domainName != null && !domainNames.contains(domainName)))
				{
					domainName = domainNames.contains(defDomain) ? defDomain : domainNames.get(0);
				}
				resultProps.put("DOMAIN_NAME", domainName);
				resultProps.put("DOMAIN_NAMES", domainNames);

				JSONObject managerVsCount = new JSONObject();
				ArrayList domainVsOus = OUUtil.getParentOUs(json.getJSONArray(domainName));

				domainVsOus = OUUtil.getParentOUs(domainVsOus);
				// Passes the request's own scheme, host, port and context path to the handler
				// calls.
				JSONObject urlProps = new JSONObject();
				urlProps.put("PROTOCOL", request.getScheme());
				urlProps.put("HOST", request.getServerName());
				urlProps.put("PORT", request.getServerPort());
				urlProps.put("CONTEXT", request.getContextPath());

				// managerVsCount is passed empty and filled in place by the handler.
				// ALL_LVL_MANAGERS holds one array per level and the last one is the top level:
				// with three levels, index 2 is used, and with none, an empty array is used.
				JSONObject managersJson = OrganizationChartHandler.getAllLevelManagers(domainName, domainVsOus, hideDisabledUsers, managerVsCount, urlProps, userDN);
				JSONArray allLevelManagers = managersJson.getJSONArray("ALL_LVL_MANAGERS");
				JSONArray highLevelManagers = allLevelManagers.length() > 0 ? allLevelManagers.getJSONArray(allLevelManagers.length() - 1) : new JSONArray();
				resultProps.put("MANAGERS", highLevelManagers);
				// Kept in the session so that a later getDirectReports call can pass it to
				// setOtherProps.
				session.setAttribute("MANAGER_VS_COUNT", managerVsCount);
				JSONArray unManUsers = new JSONArray();

				// The unmanaged-user search runs only when HIDE_UNMANAGED_USERS is exactly 0.
				if (hideUnmanagedUsers.equals(0L))
				{
					unManUsers = OrganizationChartHandler.getUnManagedUsers(domainName, OrganizationChartHandler.attrList, domainVsOus, hideDisabledUsers, urlProps);
				}
				resultProps.put("UNMANAGED_USERS", unManUsers);
				resultProps.put("SHOW_UNMANAGED_USERS", hideUnmanagedUsers.equals(0L));

				// Expands the reports around userDN only when a DN is known and the handler found
				// no manager loop. The caller must also be unauthenticated, an admin, or a domain
				// user looking at their own domain. Any other case gets an empty
				// MANAGERS_VS_USERS.
				if (userDN != null && !managersJson.getBoolean("IS_LOOPED_MANAGER") && ((userDomain != null && userDomain.equals(domainName)) || "UnAuth".equals(userType) || "AdminUser".equals(userType)))
				{
					resultProps.put("IS_HIGH_LEVEL_MANAGER", false);
					OrganizationChartHandler.setNestedDirectReports(userDN, domainName, resultProps, domainVsOus, hideDisabledUsers, urlProps, managerVsCount);
					resultProps.put("userDN", userDN);
				}
				else
				{
					resultProps.put("MANAGERS_VS_USERS", new JSONArray());
				}
			}
		}
		catch (Exception e)
		{
			// Keys added before the failure stay in the response next to eSTATUS.
			resultProps.put("eSTATUS", "adssp.directory.organization_chart.problem_loading_orgchart");
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, resultProps.toString());
	}

	/**
	 * Lists the users who report to MANAGER_DN, searching every domain in the forest of
	 * DOMAIN_NAME.
	 */
	public void getDirectReports(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObject = new JSONObject();
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			DirectorySearchHandler dirSearchInstance = DirectorySearchHandler.getInstance();
			// Uses the policy's search profile. Profile 1 is the fallback for portal users whose
			// policy has none, and for anonymous callers when anonymous search is on in profile 1.
			Long searchProfileId = dirSearchInstance.getPolicySearchProfileId((Long) session.getAttribute("POLICY_ID"));
			if (searchProfileId == null && ADSSPRoleHandler.isADSSPUser(loginId))
			{
				searchProfileId = 1L;
			}
			else if (loginId == null && dirSearchInstance.isAnanomousESearchEnabled(1L))
			{
				searchProfileId = 1L;
			}
			Boolean isDirectorySearchEnabled = searchProfileId != null ? dirSearchInstance.isSearchProfileEnabled(searchProfileId):false;

			// ERROR is set before the throw, so the response carries both ERROR and the generic
			// eSTATUS.
			if(!isDirectorySearchEnabled)
			{
				responseObject.put("ERROR", "INVALID_ACCESS");
				throw new Exception("INVALID_ACCESS");
			}
			JSONObject searchProfile = DirectorySearchHandler.getInstance().getSearchProfileDetails(searchProfileId);
			String domainName = request.getParameter("DOMAIN_NAME");
			String mDN = request.getParameter("MANAGER_DN");
			// DOMAIN_NAME must be a key of the profile's DOMAIN_VS_OUS, or getJSONArray throws and
			// the generic error is returned.
			JSONObject hash = searchProfile.getJSONObject("DOMAIN_VS_OUS");
			ArrayList domainVsOus = OUUtil.getParentOUs(hash.getJSONArray(domainName));
			domainVsOus = OUUtil.getParentOUs(domainVsOus);
			Long hideDisabledUsers = Long.parseLong((String)searchProfile.get("HIDE_DISABLED_USERS"));
			JSONArray result = new JSONArray();
			JSONObject urlProps = new JSONObject();
			urlProps.put("PROTOCOL", request.getScheme());
			urlProps.put("HOST", request.getServerName());
			urlProps.put("PORT", request.getServerPort());
			urlProps.put("CONTEXT", request.getContextPath());
			ArrayList forestDomainDetails = com.calvodex.adssp.server.domain.DomainHandler.getForestDomainNames(domainName);
			ArrayList res = new ArrayList();
			for (int i = 0; i < forestDomainDetails.size(); i++)
			{
				Properties p = (Properties) forestDomainDetails.get(i);
				String domain = (String) p.get("DOMAIN_NAME");
				ArrayList tempDomainVsOus;
				// The requested domain is searched only within its configured OUs. Every other
				// forest domain is searched from its DEFAULT_NAMING_CONTEXT.
				if (domain.equalsIgnoreCase(domainName))
				{
					tempDomainVsOus = domainVsOus;
				}
				else
				{
					tempDomainVsOus = new ArrayList();
					tempDomainVsOus.add(p.get("DEFAULT_NAMING_CONTEXT"));
				}
				res.addAll(UserUtil.getDirectReports(domain, OrganizationChartHandler.attrList, mDN, tempDomainVsOus, hideDisabledUsers));
			}
			for (int j = 0; j < res.size(); j++)
			{
				Properties p = (Properties) res.get(j);
				JSONObject jsonObj = com.calvodex.adssp.server.util.CommonUtil.adPropertiesToJsonObject(p);
				// When a manager value contains CN=, it is replaced by a one-element list holding
				// StringUtil.getCNFromDN's result. Other values are left as they are.
				String cNameCheck = jsonObj.optJSONArray("manager").get(0).toString();
				String cName = cNameCheck.contains("CN=") ? com.calvodex.adssp.server.util.StringUtil.getCNFromDN(cNameCheck) : "";
				if (!cName.equals(""))
				{
					List cnList = new ArrayList();
					cnList.add(cName);
					jsonObj.put("manager", cnList);
				}
				result.put(jsonObj);
			}
			responseObject.put("DATA", result);
			responseObject.put("DN", mDN);
			// Adds further response keys from the MANAGER_VS_COUNT map that getAllManagers stored
			// in this session.
			OrganizationChartHandler.setOtherProps(responseObject, (JSONObject) session.getAttribute("MANAGER_VS_COUNT"), urlProps);
		}
		catch (Exception e)
		{
			// A NativeException supplies its own message key. Any other exception gets the generic
			// key and a printed stack trace.
			if (e instanceof NativeException)
			{
				responseObject.put("eSTATUS", ((NativeException) e).getExceptionMsg());
			}
			else
			{
				responseObject.put("eSTATUS", "adssp.directory.organization_chart.problem_loading_orgchart");
				e.printStackTrace();
			}
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * Returns one user's display attributes, with mail and mobile split out and a cached photo
	 * reference when one exists, under the same access check as getDirectReports.
	 */
	public void getUserProperties(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObject = new JSONObject();
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			DirectorySearchHandler dirSearchInstance = DirectorySearchHandler.getInstance();
			Long searchProfileId = dirSearchInstance.getPolicySearchProfileId((Long) session.getAttribute("POLICY_ID"));
			if (searchProfileId == null && ADSSPRoleHandler.isADSSPUser(loginId))
			{
				searchProfileId = 1L;
			}
			else if (loginId == null && dirSearchInstance.isAnanomousESearchEnabled(1L))
			{
				searchProfileId = 1L;
			}
			Boolean isDirectorySearchEnabled = searchProfileId != null ? dirSearchInstance.isSearchProfileEnabled(searchProfileId):false;

			if(!isDirectorySearchEnabled)
			{
				responseObject.put("ERROR", "INVALID_ACCESS");
				throw new Exception("INVALID_ACCESS");
			}
			String dn = request.getParameter("DISTINGUISHED_NAME");
			StringBuilder domainNameBuilder = new StringBuilder();
			// Joins the DC= parts of the escaped DN with commas, and k tells whether a separator
			// is needed. For example, CN=A,OU=B,DC=corp,DC=example gives DC=corp,DC=example, which
			// is then resolved to a domain name.
			String[] distingNamesArr = StringUtil.ldapEscape(dn).split(",");
			int k = 0;
			for(String distingNames:distingNamesArr)
			{
				if (distingNames.contains("DC="))
				{
					if (k != 0)
					{
						domainNameBuilder.append(",");
					}
					domainNameBuilder.append(distingNames);
					k++;
				}
			}
			String domainName = DomainHandler.getDomainName(domainNameBuilder.toString());
			// The columns come from search profile 1 for the user object type, whatever profile
			// passed the access check.
			ArrayList displayColumns = OrganizationChartHandler.getDisplayColumns(1L, new String[] {"user"});
			JSONObject props = OrganizationChartHandler.getUserAttributeValues(domainName, dn, displayColumns, request);
			JSONArray userProps = new JSONArray();
			String email = "-";
			String mobile = "-";
			for (int i = 0; i < displayColumns.size(); i++)
			{
				JSONObject p = (JSONObject) displayColumns.get(i);
				String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
				String disName = (String) p.get("ATTRIB_DISP_NAME");
				String colName = (String) p.get("ATTRIB_COLUMN_NAME");
				// mail and mobile go to EMAIL and MOBILE, which stay "-" when neither is a display
				// column. Every other column's name and value go through the resource bundle into
				// USER_PROPS. A column missing from props makes getString throw.
				if ( ldapName.equals("mail") || ldapName.equals("mobile"))
				{
					if (ldapName.equals("mail"))
					{
						email = props.getString(colName);
					}
					else
					{
						mobile = props.getString(colName);
					}
				}
				else
				{
					JSONObject userProp = new JSONObject();
					userProp.put("ATTRIB_DISP_NAME", rb.getString(disName));
					userProp.put("ATTRIB_LDAP_VALUE", rb.getString(props.getString(colName)));
					userProp.put("ATTRIB_LDAP_NAME", ldapName);
					userProps.put(userProp);
				}
			}
			String guid = props.getString("objectGUID");
			// The cache file name is photoPath + GUID + photoFormat. objectGUID is only returned
			// when that file exists.
			File path = new File(OrganizationChartHandler.photoPath + guid + OrganizationChartHandler.photoFormat);
			if (path.exists())
			{
				responseObject.put("objectGUID",guid);
			}
			responseObject.put("EMAIL", email);
			responseObject.put("MOBILE", mobile);
			responseObject.put("USER_PROPS", userProps);
			
			// When MANAGER holds a DN, its CN replaces the value of the fifth USER_PROPS entry, at
			// index 4, so this depends on the display column order.
			String manager = props.optString("MANAGER").contains("CN=") ? com.calvodex.adssp.server.util.StringUtil.getCNFromDN(props.optString("MANAGER")) : "";
			if(!manager.equals(""))
			{
				((JSONObject)((JSONArray)responseObject.get("USER_PROPS")).get(4)).put("ATTRIB_LDAP_VALUE", manager);
			}
		}
		catch (Exception e)
		{
			// Handles errors the same way as getDirectReports.
			if (e instanceof NativeException)
			{
				responseObject.put("eSTATUS", ((NativeException) e).getExceptionMsg());
			}
			else
			{
				responseObject.put("eSTATUS", "adssp.directory.organization_chart.problem_loading_orgchart");
				e.printStackTrace();
			}
		}
		// Also runs after a caught exception, so the client always gets a JSON body.
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
}
