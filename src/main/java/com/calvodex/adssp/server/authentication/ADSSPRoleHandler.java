/*
 * Decides what a login may see and do in the portal. It classifies logins by their mapped role id
 * or by role names, builds the tabs a login may open by joining the tab, role-permission and role
 * tables, and builds a domain user's self-service tabs from policy permissions, licences and tab
 * customisation. getAAADetails and getAAADetailsForSU gather these into one Hashtable of tabs and
 * action ids, and write flags such as photoAttrib, ENROLLMENT_TOKEN and FORCE_UPDATE into the
 * session. Role-id checks rest on getRoleIdForUser, which gives null when no mapping row exists.
 * Many methods catch every exception, print it and return a default or partial result, so callers
 * see no error.
 */
package com.calvodex.adssp.server.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.TabCustomization;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.workflow.WorkFlowRequestHandler;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMEntityMappedAppsHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSSPRoleHandler {
	
	/**
	 * Role name compared with ArrayList.contains against the lists from TechnicianUtil or the
	 * session, so the match is exact and case-sensitive.
	 */
	public static final String SUPER_ADMIN="Super Admin";
	private static Logger logger = Logger.getLogger(ADSSPRoleHandler.class.getName());
	
	/**
	 * Holds the AaaLogin rows for the login named admin under ADSSP_AUTHENTICATION.
	 * isDefaultAdmin(Long) loads it on its first call and reuses it afterwards, so a later change
	 * to that login is not seen while the field stays non-null.
	 */
	public static DataObject defaultAdminDO=null;
	
	/**
	 * ACTION_ID of the self-service tab, which both tab queries filter out unless a domain user
	 * has a usable policy id.
	 */
	public static final int SELF_SERVICE_TAB = 27;


	public static final String ADMP_TOTAL_TABS_TABLE="ADMPTotalTabs";
	public static final String	ADSSP_ROLE_PERMISSION_TABLE="ADSSPRolePermissions";
	public static final String ADSSP_AUTHENTICATION="ADSelfService Plus Authentication";
	
	
	/**
	 * Uses role names from TechnicianUtil.getRolesForId: Super Admin gives true, and any other
	 * set, an Operator one included, gives false.
	 */
	public static boolean isAdminUser(Long loginId) {
		ArrayList adsspRoles = TechnicianUtil.getRolesForId(loginId);
		if(adsspRoles.contains(SUPER_ADMIN)) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Works on role names rather than the stored role id. Super Admin or Operator counts, and a
	 * null list throws to the caller.
	 */
	public static boolean isTechnician(ArrayList adsspRoles) {
		if (adsspRoles.contains(SUPER_ADMIN) || adsspRoles.contains("Operator")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Goes by the mapped role id, and only ids 1 and 2 count. getRoleIdForUser returns null when no
	 * mapping is found, so such a login fails this check.
	 */
	public static boolean isTechnician(Long loginId) {
		Long roleId = getRoleIdForUser(loginId);
		if(roleId != null && (roleId == 1L || roleId == 2L)) {
			return true;
		} 
		return false;
	}
	
	/**
	 * True only when an AaaLogin row with this id also carries the ADSSP_AUTHENTICATION domain. A
	 * null id, a login from any other domain and a failed lookup all give false.
	 */
	public static boolean isADSSPUser(Long loginId) {
		try{
			if(loginId == null) {
				return false;
			}
logger.log(Level.INFO, "isADSSPUser Called , loginId is "+loginId);			
			Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), ADSSP_AUTHENTICATION, QueryConstants.EQUAL));
			
			DataObject dbobj = CommonUtil.getPersistence().get("AaaLogin",criteria);
			if (!dbobj.isEmpty()) {
				return true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
logger.log(Level.INFO, "It is not adssp user");	
		return false;
	}
	/**
	 * Compares the id against the cached admin rows. It returns a Boolean, and any exception gives
	 * false.
	 */
	public static Boolean isDefaultAdmin(Long loginId) {
		try{
			if(defaultAdminDO==null){
				Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", QueryConstants.EQUAL,false).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), ADSSP_AUTHENTICATION, QueryConstants.EQUAL,false));
				defaultAdminDO = CommonUtil.getPersistence().get("AaaLogin", c);
			}
			
			// getRow returns null when no cached row has this LOGIN_ID, so any other login gives
			// false.
			return null != defaultAdminDO.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Decides whether a login from a directory domain holds more than self-service rights. Logins
	 * from the local ADSSP_AUTHENTICATION domain, or with no domain found, give false. With role
	 * names, the result is true for two or more roles, or for one role other than SelfService
	 * Portal. For example, [SelfService Portal] gives false, [Operator] gives true and
	 * [SelfService Portal, Operator] gives true. With no names, the stored role id decides.
	 */
	public static boolean isDomainUserTechnician(Long loginId,String domainName, ArrayList adsspRoles) {
		try {
			if(domainName == null || domainName.equals("")) {
				// A null or empty domain is looked up from the login id, so callers may pass only
				// the id.
				domainName = DomainHandler.getDomainName(loginId, "LOGIN_ID");
			}
			if(domainName == null || domainName.equals(ADSSP_AUTHENTICATION)) {
				return false;
			}
			if(adsspRoles == null || adsspRoles.size() == 0){
				Long roleId = getRoleIdForUser(loginId);
				// Any role id other than 10000 counts. With no mapping row roleId is null, equals
				// throws, and the catch returns false.
				if(!roleId.equals(10000L)){
					return true;
				}
				return false;
			}
			if(adsspRoles.size() > 1){
				return true;
			}
			if( adsspRoles.size() == 1 && !adsspRoles.contains("SelfService Portal")) {
				return true;
			}
			return false;
			
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * True only for role id 10000. Because getRoleIdForUser gives null then, a login with no role
	 * mapping is not a domain user here.
	 */
	public static boolean isDomainUser(Long loginId) {
		try{
			Long roleId = getRoleIdForUser(loginId);
			if(!roleId.equals(10000L)){
				return false;
			}
			return true;
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Checks the login held in the current request's credential.
	 */
	public static Boolean isDefaultAdmin() {
		return isDefaultAdmin(AuthUtil.getUserCredential().getLoginId());
	}
	
	/**
	 * Passes a null policy, so the self-service tab is always left out.
	 */
	public static JSONArray getTabsForRole(Long loginId) {
		return getTabsForRole(loginId,null);
	}
	/**
	 * Joins tabs to role permissions on ACTION_ID and permissions to the login's role mapping on
	 * ADMP_ROLE_ID, then keeps rows for this login sorted by ascending PRIORITY_ID. Display names
	 * are looked up in the default bundle. Each row is turned into one JSON object, and the list
	 * then passes through arrangeTabs.
	 */
	public static JSONArray getTabsForRole(Long loginId, Long policyId) {
		JSONArray tabList = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			final String domainName = DomainHandler.getDomainName(loginId, "LOGIN_ID");
			Table table = new Table(ADMP_TOTAL_TABS_TABLE);
			Table joinTable = new Table(ADSSP_ROLE_PERMISSION_TABLE);
			
			Table userRolesTable = new Table("ADMPUsersRoleMapping");
			
			final Join join = new Join(table, joinTable, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN);
			final Join roleJoin = new Join(joinTable, userRolesTable, new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, Join.INNER_JOIN);
			
			SelectQuery query = new SelectQueryImpl(table);
			Column idColumn = new Column(userRolesTable.getTableName(), "LOGIN_ID");
			Column tabsPriorityColumn = new Column(ADMP_TOTAL_TABS_TABLE, "PRIORITY_ID");
			Criteria criteria = new Criteria(idColumn, loginId, QueryConstants.EQUAL);
			
			// The self-service tab is hidden unless a domain user has a valid policy
			if(domainName == null || domainName.equals(ADSSP_AUTHENTICATION) || policyId == null || policyId == -1){
				criteria = criteria.and(new Criteria(Column.getColumn(ADMP_TOTAL_TABS_TABLE, "ACTION_ID"),SELF_SERVICE_TAB,QueryConstants.NOT_EQUAL));
			}
			
			query.setCriteria(criteria);
			query.addJoin(join);
			query.addJoin(roleJoin);
			query.addSelectColumn(idColumn);
			query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_ID"));
			query.addSelectColumn(tabsPriorityColumn);
			query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_DISPLAY_NAME"));
			query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_URL"));
			query.addSortColumn(new SortColumn(tabsPriorityColumn, true));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()) {
				JSONObject tabDetail = new JSONObject();
				// TAB_DISPLAY_NAME in the table is a resource key; the shown text comes from the
				// bundle.
				tabDetail.put("TAB_DISPLAY_NAME", rb.getString(dataSet.getValue("TAB_DISPLAY_NAME").toString()));
				tabDetail.put("TAB_ID", dataSet.getValue("TAB_ID").toString());
				tabDetail.put("TAB_URL", dataSet.getValue("TAB_URL").toString());
				tabList.put(tabDetail);		
			}
			tabList = arrangeTabs(tabList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure. If a row fails midway, the tabs already read are
			// returned without passing through arrangeTabs.
			DBUtil.closeQuietly(connection, dataSet);
		}
		return tabList;
	}

	/**
	 * Like the two-argument form, but it localises names for the login and can select tabs by role
	 * names instead of the login's mapping. The locale id falls back from the user's own to login
	 * 1's and then to 0. For example, login 5 with -1 tries login 1, and if that is also -1 uses
	 * 0; login 1 skips the second lookup.
	 */
	public static JSONArray getTabsForRole(Long loginId, Long policyId, ArrayList adsspRoles) {
		JSONArray tabList = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
			if (localeId == -1 && !loginId.equals(1L)) {
				localeId = ResourceBundleMgr.getInstance().getUserLocaleId(1L);
			}
			if (localeId == -1) {
				localeId = 0L;
			}
			Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
			final ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			final String domainName = DomainHandler.getDomainName(loginId, "LOGIN_ID");
			Table table = new Table(ADMP_TOTAL_TABS_TABLE);
			Table joinTable = new Table(ADSSP_ROLE_PERMISSION_TABLE);

			SelectQuery query = new SelectQueryImpl(table);
			final Join join = new Join(table, joinTable, new String[] { "ACTION_ID" },new String[] { "ACTION_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			Criteria criteria = null;
			// With role names given, tabs come from roles whose ADMP_ROLE_NAME is in the list,
			// joined through ADMPRoles. Otherwise the login's own ADMPUsersRoleMapping rows
			// decide.
			if(adsspRoles != null && adsspRoles.size() != 0) {
				final Table rolesTable = new Table("ADMPRoles");
				final Join roleJoin = new Join(joinTable, rolesTable, new String[] { "ADMP_ROLE_ID" }, new String[] { "ADMP_ROLE_ID" }, Join.INNER_JOIN);
				query.addJoin(roleJoin);
				final Column roleNameColumn = new Column(rolesTable.getTableName(), "ADMP_ROLE_NAME");
				criteria = new Criteria(roleNameColumn, adsspRoles.toArray(), QueryConstants.IN);
				query.addSelectColumn(roleNameColumn);
			} else {
				final Table userRolesTable = new Table("ADMPUsersRoleMapping");
				final Join roleJoin = new Join(joinTable, userRolesTable, new String[] { "ADMP_ROLE_ID" },new String[] { "ADMP_ROLE_ID" }, Join.INNER_JOIN);
				query.addJoin(roleJoin);
				final Column idColumn = new Column(userRolesTable.getTableName(), "LOGIN_ID");
				criteria = new Criteria(idColumn, loginId, QueryConstants.EQUAL);
				query.addSelectColumn(idColumn);
			}
			
			Column tabsPriorityColumn;
			// In the free-tool module tabs are ordered by FREE_TOOL_PRIORITY_ID and get an extra
			// SHOW_IN_FREE_TOOL condition; otherwise PRIORITY_ID orders them.
			if ( LicenseUtil.isFreeToolModule() ) {
				tabsPriorityColumn = new Column(ADMP_TOTAL_TABS_TABLE,"FREE_TOOL_PRIORITY_ID");
				criteria = criteria.and(new Criteria(Column.getColumn(ADMP_TOTAL_TABS_TABLE, "SHOW_IN_FREE_TOOL"),true,0));
			} else {
				tabsPriorityColumn = new Column(ADMP_TOTAL_TABS_TABLE,"PRIORITY_ID");
			}

			// The self-service tab is hidden unless a domain user has a valid policy
			if(domainName == null || domainName.equals(ADSSP_AUTHENTICATION) || policyId == null || policyId == -1){
				criteria = criteria.and(new Criteria(Column.getColumn(ADMP_TOTAL_TABS_TABLE, "ACTION_ID"),SELF_SERVICE_TAB,QueryConstants.NOT_EQUAL));
			}
			
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_ID"));
			query.addSelectColumn(tabsPriorityColumn);
			query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE,"TAB_DISPLAY_NAME"));
			query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_URL"));
			query.addSortColumn(new SortColumn(tabsPriorityColumn, true));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection); 
			while (dataSet.next()) {
				JSONObject tabDetail = new JSONObject();
				tabDetail.put("TAB_DISPLAY_NAME", rb.getString(dataSet.getValue("TAB_DISPLAY_NAME").toString()));
				tabDetail.put("TAB_ID", dataSet.getValue("TAB_ID").toString());
				tabDetail.put("TAB_URL", dataSet.getValue("TAB_URL").toString());
				tabList.put(tabDetail);
			}
			tabList = arrangeTabs(tabList);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return tabList;
	}
	
	/**
	 * Reorders only when the product is the free tool and the single purchased component is
	 * ExpiryNotifier, case-insensitively. Then the output follows the fixed order, takes the first
	 * tab with each TAB_ID, and drops tabs outside that order. For example, [reports, dashboard,
	 * other] becomes [dashboard, reports]. In every other case the input array itself is returned.
	 * On an exception the list built so far is returned.
	 */
	public static JSONArray arrangeTabs(JSONArray tabList) {
		JSONArray newTabList = new JSONArray();
		
		try{
			ArrayList<String> compList = LicenseManager.getInstance().getPurchasedComponentsList();
						
			if(LicenseManager.getInstance().isFreeTool() && compList !=null && compList.size() ==1 && compList.get(0).equalsIgnoreCase("ExpiryNotifier") ) {
				
				String[] tabOrder = {"dashboard", "configuration", "reports", "admin", "idm-applications", "support"};
				for(String tabName: tabOrder){
					for(int i=0; i < tabList.length(); i++) {
						JSONObject tabProp = tabList.getJSONObject(i);
						if( tabProp.optString("TAB_ID").equals(tabName)){
							newTabList.put(tabProp);
							break;
						}
					}
				}
			} else {
				newTabList = tabList;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return newTabList;
	}
	
	/**
	 * Returns null when the login has no mapping row or the lookup fails: getRow then yields null
	 * and reading it throws, which is caught. With several mapping rows, the first row returned
	 * decides.
	 */
	public static Long getRoleIdForUser(Long loginId) {
		// Reads only the first mapping row, then casts ADMP_ROLE_ID to Long.
		Long roleId = null;
		try{
			Criteria criteria = new Criteria(new Column("ADMPUsersRoleMapping", "LOGIN_ID"), loginId,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", criteria);
			Row row =  dataObject.getRow("ADMPUsersRoleMapping");
			
			roleId = (Long) row.get("ADMP_ROLE_ID");
			
		} catch (Exception  e) {
			e.printStackTrace();
		}
		
		return roleId;
	}
	
	/**
	 * Builds the tabs of a domain user's self-service page. Each permitted tab is stored in json
	 * under its PRIORITY as key, and that key goes into priorityList. The list is sorted at the
	 * end and read back to emit tabs in order. Output entries carry TAB_ID (the tab's DU_TAB_URL),
	 * the translated display name and IS_DEFAULT. Tabs are written only after all checks pass, so
	 * any exception before that loop returns an empty array.
	 */
	public static  JSONArray getSelfServiceTabs(JSONObject requestObject,String mode) { 
		JSONArray tabs = new JSONArray();
		try {
			HttpSession session = (HttpSession) requestObject.get("SESSION");
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale)requestObject.opt("LOCALE"));
			
			String priority="0";
			String idDefault = "true";
			// checking for MyGroup Subscribing permission from policy Id.
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long pid =(Long)session.getAttribute("POLICY_ID");
			// Without POLICY_ID in the session no tab is offered.
			if(pid == null) {
				return tabs;
			}
			// When no permissions are found every flag stays false, and the session's policy id is
			// kept.
			JSONObject Permit=PolicyHandler.getUserPermissionsfromPId(pid,loginId);
			Boolean grpSubscribe=false,linkAccounts=false;
			Boolean isSelfUpdate=false;
			Boolean isChangePwd=false;
			if(Permit != null) {
				pid=(Long)Permit.get("POLICY_ID");
				isSelfUpdate = (Boolean) Permit.get("SELF_UPDATE");
				isChangePwd = (Boolean) Permit.get("CHANGE_PASSWORD");
				grpSubscribe=(Boolean)Permit.get("MY_GROUP");
				linkAccounts=(Boolean)Permit.get("MAPPED_APP_ACCOUNTS");
			}	
			ArrayList<String> priorityList = new ArrayList<String>();
			JSONObject jsonProp = TabCustomization.getTabDetails(pid, requestObject);
			JSONObject json = new JSONObject();
			boolean isDefaultAvailable = false;
			// When the policy has no customised tab settings, the default set from
			// TabCustomization.getDUTabs supplies priorities and defaults.
			boolean isTabReorderEnabled = jsonProp.length() > 0 ? true :false;
			if(!isTabReorderEnabled) {
				jsonProp = TabCustomization.getDUTabs();
			}
			// isModuleLicensed is turned into a string and parsed, so only a value that prints as
			// true enables DirectoryUpdate tabs here.
			boolean isDUPurchased= Boolean.parseBoolean(LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate")+"");
			if((isSelfUpdate && isDUPurchased)  ) {
				// Each included tab ORs its IS_DEFAULT into isDefaultAvailable, so the flag
				// becomes true once any shown tab is marked default.
				isDefaultAvailable = jsonProp.getJSONObject(String.valueOf(TabCustomization.MYINFO_TAB_ID)).optBoolean("IS_DEFAULT");
				priority = String.valueOf(jsonProp.getJSONObject(String.valueOf(TabCustomization.MYINFO_TAB_ID)).optLong("PRIORITY"));
				json.put(priority, TabCustomization.MYINFO_TAB_ID);
				priorityList.add(priority);
			}
			if(isChangePwd && isDUPurchased) {
				isDefaultAvailable = (isDefaultAvailable) || jsonProp.getJSONObject(String.valueOf(TabCustomization.CHANGE_PWD_TAB_ID)).optBoolean("IS_DEFAULT");
				priority = String.valueOf(jsonProp.getJSONObject(String.valueOf(TabCustomization.CHANGE_PWD_TAB_ID)).optLong("PRIORITY"));
				json.put(priority, TabCustomization.CHANGE_PWD_TAB_ID);
				priorityList.add(priority);
			}
			
			// The enrollment token is stored in the session whenever enrollment is enabled, even
			// when the tab ends up hidden.
			if(LicenseUtil.isPSSModulePurchased() && EnrollmentHandler.isEnrollmentEnabled(pid, loginId)) {
				JSONObject jobject = MFAAdvancedConfigHandler.getModuleFlagValues(pid, "ENROLLMENT");
				// PERMIT_QA_CONFIG is held as a String and parsed; a value that is not a number
				// throws and ends the method with no tabs.
				Long permitQAR =new Long ((String) jobject.get("PERMIT_QA_CONFIG"));
				
				EnrollmentToken  prodEnrollmentToken = EnrollmentHandler.getProductEnrollmentToken(loginId, pid, requestObject);
				session.setAttribute("ENROLLMENT_TOKEN", prodEnrollmentToken);
				// The tab shows when PERMIT_QA_CONFIG is 0 or the user has not yet enrolled; an
				// enrolled user with a nonzero setting does not see it.
				if(permitQAR == 0 || !prodEnrollmentToken.isEnrolled())
				{
					isDefaultAvailable =  (isDefaultAvailable) || jsonProp.getJSONObject(String.valueOf(TabCustomization.ENROLLMENT_TAB_ID)).optBoolean("IS_DEFAULT");
					priority = String.valueOf(jsonProp.getJSONObject(String.valueOf(TabCustomization.ENROLLMENT_TAB_ID)).optLong("PRIORITY"));
					json.put(priority, TabCustomization.ENROLLMENT_TAB_ID);
					priorityList.add(priority);
				}
			}
			
			if(grpSubscribe  && LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate")){
				isDefaultAvailable = (isDefaultAvailable) || jsonProp.getJSONObject(String.valueOf(TabCustomization.MY_GROUP_TAB_ID)).optBoolean("IS_DEFAULT");
				priority = String.valueOf(jsonProp.getJSONObject(String.valueOf(TabCustomization.MY_GROUP_TAB_ID)).optLong("PRIORITY"));
				json.put(priority, TabCustomization.MY_GROUP_TAB_ID);
				priorityList.add(priority);
				
			}
			if(linkAccounts && LicenseManager.getInstance().isModuleLicensed("PasswordSync")){
				// The linked-accounts tab needs at least one application mapped to the policy for
				// this user, not only the permission and licence.
				JSONArray arr= IDMEntityMappedAppsHandler.getPolicyMappedAppList(pid, ADSSPUserHandler.getLogonUserDetails(loginId));
				if(arr.length()>0) {
					isDefaultAvailable = (isDefaultAvailable) || jsonProp.getJSONObject(String.valueOf(TabCustomization.LINK_ACCOUNT_TAB_ID)).optBoolean("IS_DEFAULT");
					priority = String.valueOf(jsonProp.getJSONObject(String.valueOf(TabCustomization.LINK_ACCOUNT_TAB_ID)).optLong("PRIORITY"));
					json.put(priority, TabCustomization.LINK_ACCOUNT_TAB_ID);
					priorityList.add(priority);
				}
			}
			
			// My Request has no stored settings, so it gets fixed priority 8 and a details entry
			// put into jsonProp under its id. It appears only when workflows are configured for
			// the policy and the login has requests.
			JSONObject workflowConfig = WorkflowConfigHandler.getWorkflowConfiguration(pid, null);
			if(workflowConfig.has("configurations")) {
				if(WorkFlowRequestHandler.hasRequests(loginId)){
					priority = Long.toString(8L);
					json.put(priority, TabCustomization.MY_REQUEST_TAB_ID);
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("TAB_DISPLAY_NAME", rb.getString("adssp.domain_user.requests.heading"));
					tabDetails.put("IS_DEFAULT", false);
					tabDetails.put("DU_TAB_URL", "selfservice.my-request");
					tabDetails.put("PRIORITY", priority);
					tabDetails.put("TECHNICIAN_TAB_URL", "selfservice.my-request");
					tabDetails.put("TAB_NAME", "MyRequest");
					tabDetails.put("TAB_ID", TabCustomization.MY_REQUEST_TAB_ID);
					jsonProp.put(String.valueOf(TabCustomization.MY_REQUEST_TAB_ID), tabDetails);
					priorityList.add(priority);
				}
			}
			// Keys are strings, so the sort is lexicographic.
			Collections.sort(priorityList);
			for(String key: priorityList) {
				// Turns the priority key back into a tab id, which selects that tab's details in
				// jsonProp.
				String value = String.valueOf(json.getLong(key));
				JSONObject tabDetails = (JSONObject)jsonProp.get(value);
				JSONObject prop = new JSONObject();
				prop.put("TAB_ID", tabDetails.getString("DU_TAB_URL"));
				prop.put("TAB_DISPLAY_NAME", rb.getString(tabDetails.getString("TAB_DISPLAY_NAME")));
				// When no shown tab is marked default, the first tab in order gets "true" and the
				// rest "false". Otherwise each tab keeps its own IS_DEFAULT.
				prop.put("IS_DEFAULT",  isDefaultAvailable ? tabDetails.getString("IS_DEFAULT") : idDefault);
				tabs.put(prop);
				idDefault= "false";
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return tabs;
	}
	
	/**
	 * Loads the login's AaaLogin row and delegates with policy -1 and no role names, so the
	 * self-service tab is left out. A missing row makes the delegate fail inside its own catch.
	 */
	public static Hashtable getAAADetails(Long loginID) {
	
		Hashtable hash = null;
		try{
			Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
			Row row =  dataObject.getRow("AaaLogin");
			hash = getAAADetails(row,new Long(-1L),null);
			
		} catch (Exception  e) {
			e.printStackTrace();
		}
		return hash;
	}
	/**
	 * Builds the access map for a login: its tabs, the policy's update actions (for domain users
	 * and domain-user technicians only) and the action ids of its roles. Role names, when given,
	 * take precedence over the login's stored mapping for both tabs and action ids.
	 */
	public static Hashtable getAAADetails(Row row, Long policyId, ArrayList adsspRoles)
	{
		Hashtable aaaDetails=new Hashtable();		
		try{
			Long loginId = (Long)row.get("LOGIN_ID");
			String domainName = (String)row.get("DOMAINNAME");
			ArrayList<Hashtable> actionList = new ArrayList<Hashtable>();
			JSONArray tabList = getTabsForRole(loginId, policyId, adsspRoles);
			Boolean isDomainUserTechnician = isDomainUserTechnician(loginId, domainName, adsspRoles);
			Long[] ids =null;
			if(isDomainUser(loginId) || isDomainUserTechnician) {
				// Reads UpdatePermissions rows for the policy, filling actionList with one
				// ACTION_ID entry per row and returning the ids.
				ids = getActions(policyId,actionList,"UpdatePermissions","POLICY_ID");
			}
			ArrayList actionIdsForRole;
			if(adsspRoles != null && adsspRoles.size() != 0) {
				actionIdsForRole = TechnicianUtil.getActionIdsOfRoles(adsspRoles);
			} else {
				actionIdsForRole = TechnicianUtil.getActionIdsOfRoles(loginId);
			}
			aaaDetails.put("AVAILABLE_TABS", tabList);
			aaaDetails.put("AVAILABLE_ACTIONS",actionList);
			aaaDetails.put("ACTION_TEXT",ids);
			aaaDetails.put("ACTION_IDS_OF_USER",actionIdsForRole);
			aaaDetails.put("OUs",new ArrayList());
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aaaDetails;
	}
	
	/**
	 * Self-service form of getAAADetails that reads role names and domain from the session. For
	 * domain users and domain-user technicians, the policy's layout supplies the action ids,
	 * mandatory attributes and flags. A layout id of 0 falls back to getAAADetails, whose result
	 * is then returned without layout or FORCE_UPDATE data.
	 */
	public static Hashtable getAAADetailsForSU(Row row, ADSSPResourceBundle rb, Long policyId, HttpSession session) {
		Hashtable aaaDetails = new Hashtable();		
		try{
			Long loginId = (Long)row.get("LOGIN_ID");
			ArrayList<Hashtable> actionList = new ArrayList<Hashtable>();
            ArrayList adsspRoles = (ArrayList) session.getAttribute("ROLES");			
			String domainName = (String)session.getAttribute("DOMAIN_NAME");
            JSONArray tabList = getTabsForRole(loginId, policyId, adsspRoles);
            JSONObject layoutDetails = new JSONObject();
            Long[] ids =null;
            ArrayList list = new ArrayList();
            boolean forceUpdate=false;
            if(isDomainUser(loginId) || isDomainUserTechnician(loginId, domainName, adsspRoles)) {
				Long layoutId = SULayoutHandler.getLayoutID(policyId);
				if(layoutId == 0){	
					return getAAADetails(row, policyId, adsspRoles);
				}
				JSONObject layoutProps= new JSONObject();
				layoutProps.put("LAYOUT_ID",layoutId);
				layoutProps.put("ADMIN_VIEW",false);
				layoutProps.put("DOMAIN_NAME",domainName);
				layoutProps.put("LOGIN_ID",loginId);
				layoutDetails = SULayoutHandler.getLayoutDetails(layoutProps, rb);
            	JSONArray acList = layoutDetails.optJSONArray("actionList");
				JSONObject json = layoutDetails.getJSONObject("nonCustomFields");
				
				// Force update is on whenever nonCustomFields has key 1958, whatever its value.
				forceUpdate =json.has(Integer.valueOf(1958).toString());
				
				String jpegPhotoAttrib = Integer.toString(1957);
				boolean isJPEGPhoto = json.has(jpegPhotoAttrib);
				// jpegPhoto is chosen only when key 1957 is present with value "1"; otherwise
				// thumbnailPhoto is stored for the session.
				String photoAttrib = (isJPEGPhoto && json.getString(jpegPhotoAttrib).equals("1")) ?  "jpegPhoto" : "thumbnailPhoto";
				session.setAttribute("photoAttrib", photoAttrib);
              	ids = new Long[acList.length()]; 
            	for(int i=0; i<acList.length();i++){
            		ids[i] = (Long) acList.get(i);
            	}
            	aaaDetails.put("ACTION_TEXT",ids);
            	// Turns the layout's mandatory attribute ids into LDAP attribute names, which
            	// later form MANDATORY_FIELDS and the attribute set read below.
            	ArrayList<Hashtable> attribList=	UserUtil.getAttributeDetailsForActionIds(com.calvodex.adssp.server.util.CommonUtil.jsonArrayToArrayList(layoutDetails.optJSONArray("mandatoryAttribs")));
            				for( Hashtable hash : attribList){
            					String ldapName= (String) hash.get("ATTRIB_LDAP_NAME");
            					list.add(ldapName);
            				}
            }
			// Action ids come from the session's role names, as read again here.
			ArrayList roles = (ArrayList) session.getAttribute("ROLES");
			ArrayList<Long> actionIdsForUser = TechnicianUtil.getActionIdsOfRoles(roles);
			aaaDetails.put("AVAILABLE_TABS", tabList);
			aaaDetails.put("AVAILABLE_ACTIONS",actionList);
			aaaDetails.put("LAYOUTDETAILS",layoutDetails);
			aaaDetails.put("ACTION_IDS_OF_USER",actionIdsForUser);
			aaaDetails.put("OUs",new ArrayList());		
			aaaDetails.put("MANDATORY_FIELDS",list);
			aaaDetails.put("IS_FORCE_UPDATE_ENABLED",forceUpdate);
			
			if(session !=null){
				String forceSelfUpdate="false";
				String userDN = (String)session.getAttribute("USER_DN");
				// Force the update when any mandatory attribute has no value for the user
				if(forceUpdate){
				// Reads the user's current values for the mandatory attributes; an attribute
				// missing from the result counts as having no value.
				Properties userDetails = ADHandler.getObjectProperties(domainName, 1L, userDN, list);
				for(Object value : list){
					ArrayList vlist = (ArrayList) userDetails.get(value);
					if(vlist ==null){
						forceSelfUpdate="true";
						break;
					}
				}
				}
				// Stored as the string "true" or "false"; it stays "false" whenever force update
				// is off.
				session.setAttribute("FORCE_UPDATE", forceSelfUpdate);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aaaDetails;
	}

	/**
	 * Returns the subset of the given action ids that the role has in ADMPRolePermissions, in the
	 * order the rows come back. No match gives an empty array, and a failure gives null.
	 */
	public static Long[] getModifyIds(Long roleId, Integer[] actionIds){
		Long[] ids=null;
		ArrayList<Long> list=new ArrayList<Long>();
		try {
			Criteria criteria = new Criteria(new Column("ADMPRolePermissions", "ADMP_ROLE_ID"), roleId,QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(new Column("ADMPRolePermissions", "ACTION_ID"), actionIds,QueryConstants.IN));
			DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions", criteria);
		if(!obj.isEmpty()) {
			Iterator it = obj.getRows("ADMPRolePermissions");
			while(it.hasNext()) {
				Row r = (Row)it.next();
				Long id = (Long) r.get("ACTION_ID");
				list.add(id);
			}
		}
		ids=list.toArray(new Long[list.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ids;
	}
	/**
	 * Reads every row of tableName whose columnName equals policyId. For each row it appends a
	 * Hashtable holding only ACTION_ID to the caller's list, and it also returns the ids as an
	 * array. For example, rows with ACTION_ID 5 and 9 add two entries and return {5, 9}. No rows
	 * or a failure return an empty array, though entries already added stay in the list.
	 */
	public static Long[] getActions(Long policyId, ArrayList<Hashtable> methodDetailsList,String tableName,String columnName) {
		
		Long[] ret = {};
		try{
			Criteria criteria = new Criteria(new Column(tableName, columnName), policyId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			if(!dataObject.isEmpty())
			{
				ArrayList list = new ArrayList();
				for(Iterator iterator = dataObject.getRows(tableName); iterator.hasNext();){
					Row row = (Row)iterator.next();
					Hashtable hashtable = new Hashtable();
					hashtable.put("ACTION_ID", row.get("ACTION_ID"));
					methodDetailsList.add(hashtable);
					list.add(row.get("ACTION_ID"));
				}
				ret = new Long[list.size()];
				for(int i = 0; i < list.size(); i++)
					ret[i] = (Long)list.get(i);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
}
