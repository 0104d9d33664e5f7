/*
 * Answers role and permission questions about a login ID and builds the tab and action data a user
 * receives after login. Checks read AaaLogin and ADMPUsersRoleMapping through the persistence
 * layer, and getRoleIdForUser feeds isTechnician, isDomainUser and isDomainUserTechnician. Those
 * checks decide whether getAAADetails and getAAADetailsForSU load policy actions or a self-update
 * layout. getTabsForRole queries tabs through role permissions and hands them to arrangeTabs,
 * while getSelfServiceTabs assembles domain-user tabs from session permissions, tab customization
 * and licensing. Most methods catch exceptions, print the stack trace and return a default or
 * partial result.
 */
package com.calvodex.adssp.server.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.selfservice.nonad.IAMApplicationsHandler;
import com.calvodex.adssp.server.util.TabCustomization;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.workflow.WorkFlowRequestHandler;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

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

/**
 * All members are static, so callers use the class without an instance; the only mutable state is
 * the shared defaultAdminDO cache.
 */
public class ADSSPRoleHandler {

    /**
     * Role name that isAdminUser looks for among the roles TechnicianUtil returns for a login.
     */
    public static final String SUPER_ADMIN = "Super Admin";
    private static Logger logger = Logger.getLogger(ADSSPRoleHandler.class.getName());
    /**
     * Lazily filled by isDefaultAdmin(Long) with the AaaLogin rows named "admin" in the product's
     * own authentication domain. Nothing shown here clears or refreshes it, so it is loaded once
     * per class lifetime unless that first load fails.
     */
    public static DataObject defaultAdminDO = null;
    /**
     * Action ID of the self-service tab, used by getTabsForRole as a filter on
     * ADMPTotalTabs.ACTION_ID.
     */
    public static final int SELF_SERVICE_TAB = 27;
    
    public static final String ADMP_TOTAL_TABS_TABLE = "ADMPTotalTabs";
    public static final String ADSSP_ROLE_PERMISSION_TABLE = "ADSSPRolePermissions";
    
    /**
     * DOMAINNAME value in AaaLogin that marks accounts of the product's own authentication domain
     * rather than a directory domain; several checks below branch on it.
     */
    public static final String ADSSP_AUTHENTICATION = "ADSelfService Plus Authentication";
    

    /**
     * Matches the role name exactly against the list, so a role named differently in case or
     * spacing does not count as admin.
     */
    public static boolean isAdminUser(Long loginId) {
        ArrayList adsspRoles = TechnicianUtil.getRolesForId(loginId);
        if(adsspRoles.contains(SUPER_ADMIN)) {
            return true;
        }
        return false;
    }
	
	/**
	 * Relies on getRoleIdForUser, which returns 1 when its lookup throws, so a failed lookup makes
	 * this method report true.
	 */
	public static boolean isTechnician(Long loginId) {
        long roleId = getRoleIdForUser(loginId);
        return roleId == 1 || roleId == 2;
    }
	
    /**
     * True only when one AaaLogin row has both this LOGIN_ID and the product's authentication
     * domain name; a lookup error is logged through printStackTrace and treated as false.
     */
    public static boolean isADSSPUser (Long loginId) {
        try {
			logger.log(Level.INFO, "isADSSPUser Called , loginId is "+loginId);
            Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), ADSSP_AUTHENTICATION, 0));
            DataObject dbobj = CommonUtil.getPersistence().get("AaaLogin",criteria);
            if(!dbobj.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
             e.printStackTrace();
        }
         logger.log(Level.INFO, "It is not adssp user");
         return false;
    }
    
    /**
     * The first call loads and caches the default admin rows; later calls only search that cached
     * object in memory, without querying the database again.
     */
    public static Boolean isDefaultAdmin(Long loginId){
        try{
            if(defaultAdminDO == null){	
                Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", 0, false).and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), ADSSP_AUTHENTICATION, 0, false));
                defaultAdminDO = CommonUtil.getPersistence().get("AaaLogin",c);
            }
            // True when the cached object holds a row with the given LOGIN_ID. If the initial load
            // throws, the field stays null, false is returned, and the next call attempts the load
            // again.
            return null != defaultAdminDO.getRow("AaaLogin",new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),loginId,0));
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * A directory-domain account counts as a technician here when it has a domain name other than
     * the product's own and its role ID is anything but 10000.
     */
    public static boolean isDomainUserTechnician(Long loginId) {
        try {
            String domainName = DomainHandler.getDomainName(loginId, "LOGIN_ID");
            // Accounts with no resolvable domain, or in the product's own authentication domain,
            // are never domain-user technicians.
            if(domainName==null || domainName.equals(ADSSP_AUTHENTICATION)){
                return false;
            }
            // For example, a login in a directory domain mapped to role 1 passes both checks and
            // returns true, while the same login mapped to role 10000 returns false.
            Long roleId=getRoleIdForUser(loginId);
            if(roleId.equals(10000L)){
                return false;
            }
            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns true exactly when the mapped role ID equals 10000; any exception gives false.
     */
    public static boolean isDomainUser(Long loginId) {
        try {
            Long roleId=getRoleIdForUser(loginId);
                if(!roleId.equals(10000L)){
                    return false;
                }
            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
        
    /**
     * Uses the login ID of AuthUtil's current user credential, so it only works where such a
     * credential is available.
     */
    public static Boolean isDefaultAdmin() {
        return isDefaultAdmin(AuthUtil.getUserCredential().getLoginId());
    }

    /**
     * Passing a null policy makes the two-argument form always apply the self-service tab
     * condition.
     */
    public static JSONArray getTabsForRole(Long loginId) {
       return getTabsForRole(loginId, null);
    }
    /**
     * Builds a JSON array of objects holding a localized TAB_DISPLAY_NAME and a TAB_ID, one per
     * tab the login's role permits. The connection and data set are closed in finally, and any
     * failure yields whatever tabs were collected so far.
     */
    public static JSONArray getTabsForRole(Long loginId, Long policyId) {
        JSONArray tabList=new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            ADSSPResourceBundle rb= ResourceBundleMgr.getInstance().getBundle();
            String domainName = DomainHandler.getDomainName(loginId, "LOGIN_ID");

            Table table = new Table(ADMP_TOTAL_TABS_TABLE);
            Table joinTable = new Table(ADSSP_ROLE_PERMISSION_TABLE);
            Table userRolesTable = new Table("ADMPUsersRoleMapping");
            // Tabs reach the login through two joins: ADMPTotalTabs to ADSSPRolePermissions on
            // ACTION_ID, then to ADMPUsersRoleMapping on ADMP_ROLE_ID, where the LOGIN_ID filter
            // applies.
            Join join = new Join(table,joinTable,new String[]{"ACTION_ID"},new String[]{"ACTION_ID"},2);
            Join roleJoin = new Join(joinTable,userRolesTable,new String[]{"ADMP_ROLE_ID"},new String[]{"ADMP_ROLE_ID"}, 2);

            SelectQuery query = new SelectQueryImpl(table);
            Column idColumn = new Column("ADMPUsersRoleMapping", "LOGIN_ID");
            Column tabsPriorityColumn = new Column(ADMP_TOTAL_TABS_TABLE, "PRIORITY_ID");
            Criteria criteria = new Criteria(idColumn, loginId, 0);
            // The self-service tab condition is added for local or unknown-domain accounts and
            // whenever no usable policy is given (null or -1); only a directory-domain login with
            // a real policy skips it.
            if(domainName == null || domainName.equals(ADSSP_AUTHENTICATION) || policyId ==null || policyId == -1){
              criteria = criteria.and(new Criteria(Column.getColumn(ADMP_TOTAL_TABS_TABLE, "ACTION_ID"), SELF_SERVICE_TAB, 1));
            }
            query.setCriteria(criteria);
            query.addJoin(join);
            query.addJoin(roleJoin);
            query.addSelectColumn(idColumn);
            query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_ID"));
            query.addSelectColumn(tabsPriorityColumn);
            query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_DISPLAY_NAME"));
            query.addSelectColumn(new Column(ADMP_TOTAL_TABS_TABLE, "TAB_URL"));
            // Rows come back ordered by PRIORITY_ID, and the loop below keeps that order in the
            // output array.
            query.addSortColumn(new SortColumn(tabsPriorityColumn, true));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONObject tabDetail = null;
            while(dataSet.next()) {
                tabDetail = new JSONObject();
                // TAB_DISPLAY_NAME holds a resource-bundle key, so the stored value is the text
                // looked up for the bundle's locale.
                tabDetail.put("TAB_DISPLAY_NAME",rb.getString(dataSet.getValue("TAB_DISPLAY_NAME").toString()));
                tabDetail.put("TAB_ID",dataSet.getValue("TAB_ID").toString());
                tabList.put(tabDetail);
            }
            // Runs only when the query succeeds, so reordering never applies to a partial list.
            tabList = arrangeTabs(tabList);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally{
            // Runs on success and failure alike, so the connection obtained from RelationalAPI is
            // always handed back.
            DBUtil.closeQuietly(connection, dataSet);
        }
        return tabList;
    }

    /**
     * Returns the input array itself unless the license is the free tool with exactly one
     * purchased component named "ExpiryNotifier" (case-insensitive).
     */
    public static JSONArray arrangeTabs(JSONArray tabList) {
        JSONArray newTabList = new JSONArray();
        try{
            ArrayList<String> compList = LicenseManager.getInstance().getPurchasedComponentsList();
             // The null check on compList keeps the size and get calls safe; with two components,
             // or one different component, the else branch keeps the original order.
             if(LicenseManager.getInstance().isFreeTool() && compList != null && (compList.size() == 1 && compList.get(0).equalsIgnoreCase("ExpiryNotifier"))){
                // In the reorder case only tabs whose TAB_ID appears in this list survive, taken
                // in this order. For example, input tabs admin, reports and home become reports
                // then admin, and home is dropped.
                String tabOrder[] = {"configuration", "reports", "admin", "support"};
                for( String tabName : tabOrder){
                    for (int i = 0; i < tabList.length(); i++) {
                        JSONObject tabProp = tabList.getJSONObject(i);
                        if(tabProp.optString("TAB_ID").equals(tabName)){
                            newTabList.put(tabProp);
                            break;
                        }
                    }
                }
            } else{
                // The same array object is returned, not a copy, so later changes by the caller
                // affect the original list.
                newTabList = tabList;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return newTabList;
    }
    
    /**
     * Reads ADMP_ROLE_ID from the login's ADMPUsersRoleMapping row. If the row is missing or any
     * step throws, the initial value 1 is returned.
     */
    public static Long getRoleIdForUser(Long loginId) {
        // Fallback role ID; isTechnician treats 1 as a technician role.
        Long roleId = 1L;
        try {
            Criteria criteria = new Criteria(new Column("ADMPUsersRoleMapping","LOGIN_ID"), loginId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", criteria);
            Row row = dataObject.getRow("ADMPUsersRoleMapping");
            roleId = (Long) row.get("ADMP_ROLE_ID");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return roleId;
    }
    
    /**
     * Builds the ordered self-service tabs for the login held in the session. Each entry carries a
     * TAB_ID taken from DU_TAB_URL, a localized display name and an IS_DEFAULT string. Errors
     * leave the tabs gathered before the failure.
     */
    public static JSONArray getSelfServiceTabs(JSONObject requestObject ,String mode) {
        JSONArray tabs = new JSONArray();
        try {
            HttpSession session = (HttpSession) requestObject.get("SESSION");
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale)requestObject.opt("LOCALE"));
            String selfUpdate = "false";
            String changePwd = "false";
            String priority = "0";
            String isDefault = "true";
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long policyId = (Long) session.getAttribute("POLICY_ID");
            // The permission list is read by position: index 0 is the effective policy ID, 3 and 4
            // are self-update and change-password flags as strings, and 5 and 6 are
            // group-subscribe and link-accounts Booleans.
            ArrayList permit = PolicyHandler.getUserPermissionsfromPId(policyId, loginId);
            Boolean grpSubscribe = false;
            Boolean linkAccounts = false;
            if(permit != null && !permit.isEmpty()) {
                // The policy returned by PolicyHandler replaces the session's POLICY_ID for all
                // later lookups in this method.
                policyId = (Long) permit.get(0);
                selfUpdate = (String) permit.get(3);
                changePwd = (String) permit.get(4);
                grpSubscribe = (Boolean) permit.get(5);
                linkAccounts = (Boolean) permit.get(6);
            }
            ArrayList<String> priorityList = new ArrayList<String>();
            // Keyed by tab ID as a string; each entry supplies PRIORITY and IS_DEFAULT, and later
            // DU_TAB_URL and TAB_DISPLAY_NAME for the output.
            JSONObject jsonProp = TabCustomization.getTabDetails(policyId, requestObject);
            JSONObject json = new JSONObject();
            boolean isDefaultAvailable=false;
            boolean isTabReorderEnabled = jsonProp.length() > 0;
            if(!isTabReorderEnabled) {   // no custom tab details configured, fall back to the default self-service tabs
                jsonProp = TabCustomization.getDUTabs();
            } 
            boolean isDUPurchased = LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate");
            // Each enabled tab follows the same pattern: its PRIORITY becomes a key in json
            // pointing back to its tab ID, and the priority string is added to priorityList for
            // sorting. A tab only counts toward isDefaultAvailable when it is actually included.
            if(selfUpdate.equals("true") && isDUPurchased) {
                isDefaultAvailable=jsonProp.getJSONObject(Long.toString(TabCustomization.MYINFO_TAB_ID)).optBoolean("IS_DEFAULT");
                priority = Long.toString(jsonProp.getJSONObject(Long.toString(TabCustomization.MYINFO_TAB_ID)).optLong("PRIORITY"));
                json.put(priority,TabCustomization.MYINFO_TAB_ID);
                priorityList.add(priority);
            }
            if(changePwd.equals("true") && isDUPurchased) {
                isDefaultAvailable=isDefaultAvailable || jsonProp.getJSONObject(Long.toString(TabCustomization.CHANGE_PWD_TAB_ID)).optBoolean("IS_DEFAULT");
                priority = Long.toString(jsonProp.getJSONObject(Long.toString(TabCustomization.CHANGE_PWD_TAB_ID)).optLong("PRIORITY"));
                json.put(priority, TabCustomization.CHANGE_PWD_TAB_ID);
                priorityList.add(priority);
            }
            // Enrollment is offered only when the PSS module is purchased and enrollment is
            // enabled for this policy and login.
            if(LicenseUtil.isPSSModulePurchased() && EnrollmentHandler.isEnrollmentEnabled(policyId, loginId)) {
                JSONObject jobject = MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "ENROLLMENT"); //No I18N
                Long permitQAR = new Long((String) jobject.get("PERMIT_QA_CONFIG")); //No I18N
                EnrollmentToken prodEnrollmentToken = EnrollmentHandler.getProductEnrollmentToken(loginId,policyId,requestObject);
                // Stored in the session whenever this branch runs, even if the enrollment tab is
                // then left out because the user is already enrolled.
                session.setAttribute("ENROLLMENT_TOKEN", prodEnrollmentToken);
                // The tab appears when PERMIT_QA_CONFIG parses to 0, or when the user has not yet
                // enrolled.
                if(permitQAR==0 || !prodEnrollmentToken.isEnrolled()) {
                    isDefaultAvailable=isDefaultAvailable || jsonProp.getJSONObject(Long.toString(TabCustomization.ENROLLMENT_TAB_ID)).optBoolean("IS_DEFAULT");
                    priority = Long.toString(jsonProp.getJSONObject(Long.toString(TabCustomization.ENROLLMENT_TAB_ID)).optLong("PRIORITY"));
                    json.put(priority, TabCustomization.ENROLLMENT_TAB_ID);
                    priorityList.add(priority);
                }
            }
            if( grpSubscribe && LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate")) {
                isDefaultAvailable=isDefaultAvailable || jsonProp.getJSONObject(Long.toString(TabCustomization.MY_GROUP_TAB_ID)).optBoolean("IS_DEFAULT");
                priority = Long.toString(jsonProp.getJSONObject(Long.toString(TabCustomization.MY_GROUP_TAB_ID)).optLong("PRIORITY"));
                json.put(priority, TabCustomization.MY_GROUP_TAB_ID);
                priorityList.add(priority);
            }
            if(linkAccounts && LicenseManager.getInstance().isModuleLicensed("PasswordSync") && IAMApplicationsHandler.getIAMAccConfigDetails(policyId, loginId).length() > 0) {
                isDefaultAvailable=isDefaultAvailable || jsonProp.getJSONObject(Long.toString(TabCustomization.LINK_ACCOUNT_TAB_ID)).optBoolean("IS_DEFAULT");
                priority = Long.toString(jsonProp.getJSONObject(Long.toString(TabCustomization.LINK_ACCOUNT_TAB_ID)).optLong("PRIORITY"));
                json.put(priority, TabCustomization.LINK_ACCOUNT_TAB_ID);
                priorityList.add(priority);
            }
            // The requests tab is added only when the policy has a workflow "configurations" entry
            // and the login has at least one workflow request.
            JSONObject workflowConfig = WorkflowConfigHandler.getWorkflowConfiguration(policyId, null);
            if(workflowConfig.has("configurations") && WorkFlowRequestHandler.hasRequests(loginId)) {
                // The requests tab has a fixed priority of 8 and is defined inline, because it is
                // added to jsonProp here rather than coming from tab customization.
                priority = Long.toString(8);
                json.put(priority, TabCustomization.MY_REQUEST_TAB_ID);
                JSONObject tabDetails = new JSONObject();
                tabDetails.put("TAB_DISPLAY_NAME",rb.getString("adssp.domain_user.requests.heading"));
                tabDetails.put("IS_DEFAULT",false);
                tabDetails.put("DU_TAB_URL","selfservice.my-request");
                tabDetails.put("PRIORITY",priority);
                tabDetails.put("TECHNICIAN_TAB_URL","selfservice.my-request");
                tabDetails.put("TAB_NAME", "MyRequest");
                tabDetails.put("TAB_ID", TabCustomization.MY_REQUEST_TAB_ID);
                jsonProp.put(Long.toString(TabCustomization.MY_REQUEST_TAB_ID), tabDetails);
                priorityList.add(priority);
            }
            // Priorities are sorted as strings, so for priorities 2, 8 and 10 the order becomes
            // "10", "2", "8".
            Collections.sort(priorityList);
            for(String key : priorityList) {
                String value = String.valueOf(json.getLong(key));
                JSONObject tabDetails = (JSONObject)jsonProp.get(value);
                JSONObject prop = new JSONObject();
                prop.put("TAB_ID", tabDetails.getString("DU_TAB_URL"));
                prop.put("TAB_DISPLAY_NAME", rb.getString(tabDetails.getString("TAB_DISPLAY_NAME")));
                // When any included tab is flagged as default, each tab reports its own IS_DEFAULT
                // value; otherwise the first tab in sorted order gets "true".
                prop.put("IS_DEFAULT", isDefaultAvailable ? tabDetails.getString("IS_DEFAULT"): isDefault);
                tabs.put(prop);
                // Set after the first iteration, so when no tab is flagged default only the first
                // output entry is marked "true".
                isDefault = "false";
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return tabs;
    }
    
        /**
         * Loads the login's AaaLogin row and delegates with policy -1. It returns null when the
         * row lookup fails, because hash is only assigned after a successful load.
         */
        public static Hashtable getAAADetails(Long loginID){
        Hashtable hash=null;
        try{
            Criteria criteria1 = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginID, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria1);
            Row row = dataObject.getRow("AaaLogin");
            // Policy -1 is the same "no policy" marker that the tab query logic treats as absent.
            hash = getAAADetails(row,new Long(-1));
        }catch(Exception e){
            e.printStackTrace();
        }
        return hash;
    }
	
	/**
	 * Collects tabs, the policy's update actions and the login's role action IDs into one
	 * Hashtable. actionList is filled as an output parameter of getActions, so AVAILABLE_ACTIONS
	 * and ACTION_TEXT describe the same rows.
	 */
	public static Hashtable getAAADetails(Row row,Long policyId) {
        Hashtable aaaDetails = new Hashtable();
        try {
            Long loginId = (Long) row.get("LOGIN_ID");
            ArrayList<Hashtable> actionList = new ArrayList<Hashtable>();
            ArrayList<Properties> tabList = com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler.getTabsForRole(loginId,policyId);
            Boolean isDomainUserTechnician = isDomainUserTechnician(loginId);
            Long[] ids = null;
            // Only domain users and domain-user technicians get the policy's UpdatePermissions
            // actions; for other logins, ids stays null and actionList stays empty.
            if(isDomainUser(loginId) || isDomainUserTechnician) {
                ids = getActions(policyId,actionList,"UpdatePermissions","POLICY_ID");
            }
            ArrayList actionIdsForRole = TechnicianUtil.getActionIdsOfRoles(loginId);
            aaaDetails.put("AVAILABLE_TABS",tabList);
            aaaDetails.put("AVAILABLE_ACTIONS",actionList);
            aaaDetails.put("ACTION_TEXT", ids);
            aaaDetails.put("ACTION_IDS_OF_USER", actionIdsForRole);
            aaaDetails.put("OUs" ,new ArrayList());
        }catch(Exception e){
            e.printStackTrace();
        }
        return aaaDetails;
    }
    
        
        /**
         * Self-update form of getAAADetails: for domain users it takes action IDs and mandatory
         * attributes from the policy's self-update layout, and records in the session which photo
         * attribute to use and whether a forced update is due.
         */
        public static Hashtable getAAADetailsForSU(Row row,ADSSPResourceBundle rb,Long policyId,HttpSession session) {
        Hashtable aaaDetails = new Hashtable();
        try {
            Long loginId = (Long) row.get("LOGIN_ID");
            ArrayList<Hashtable> actionList = new ArrayList<Hashtable>();
            ArrayList<Properties> tabList = com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler.getTabsForRole(loginId,policyId);
            JSONObject layoutDetails=new JSONObject();
            
            Long[] ids = null;
            ArrayList list=new ArrayList();
            boolean forceUpdate=false;
            // Logins that are neither domain users nor domain-user technicians skip the layout
            // block, leaving layoutDetails empty and no mandatory fields.
            if(isDomainUser(loginId) || isDomainUserTechnician(loginId)) {
                Long layoutId=SULayoutHandler.getLayoutID(policyId);
                
                // A layout ID of 0 means the policy has no self-update layout, so the plain
                // getAAADetails result is returned and no session attributes are set.
                if(layoutId == 0){
                    return getAAADetails(row, policyId);
                }
                JSONObject layoutProps = new JSONObject();
                layoutProps.put("LAYOUT_ID", layoutId).put("ADMIN_VIEW", false).put("DOMAIN_NAME", session.getAttribute("DOMAIN_NAME")).put("LOGIN_ID", loginId);
                layoutDetails = SULayoutHandler.getLayoutDetails(layoutProps, rb);
                JSONArray acList=layoutDetails.optJSONArray("actionList");
                JSONObject json = layoutDetails.getJSONObject("nonCustomFields");
                // Force update is enabled when the layout's nonCustomFields object contains the
                // key "1958"; its value is not checked.
                forceUpdate = json.has(Integer.valueOf(1958).toString());
                String jpegPhotoAttrib = Integer.toString(1957);
                boolean isJPEGPhoto = json.has(jpegPhotoAttrib);
                // The photo attribute is jpegPhoto only when key "1957" exists with the string
                // value "1"; otherwise thumbnailPhoto is used.
                String photoAttrib = (isJPEGPhoto && json.getString(jpegPhotoAttrib).equals("1"))?"jpegPhoto":"thumbnailPhoto";
                session.setAttribute("photoAttrib", photoAttrib);
                
                // The layout's actionList elements are cast to Long, so each element must already
                // be a Long or the cast throws and the catch below ends the method.
                ids=new Long[acList.length()];
                for(int i=0;i<acList.length();i++){
                    ids[i]=(Long) acList.get(i);
                }
                aaaDetails.put("ACTION_TEXT", ids);
                // Converts the mandatory attribute action IDs into attribute details and keeps
                // only their LDAP names for the missing-value check below.
                ArrayList<Hashtable> attribList = UserUtil.getAttributeDetailsForActionIds(com.calvodex.adssp.server.util.CommonUtil.jsonArrayToArrayList(layoutDetails.optJSONArray("mandatoryAttribs")));
                for(Hashtable hash : attribList){
                    String ldapName=(String) hash.get("ATTRIB_LDAP_NAME");
                    list.add(ldapName);
                }
            }
            ArrayList<Long> actionIdsForUser = TechnicianUtil.getActionIdsOfRoles(loginId);
            aaaDetails.put("AVAILABLE_TABS",tabList);
            aaaDetails.put("AVAILABLE_ACTIONS",actionList);
            aaaDetails.put("LAYOUTDETAILS",layoutDetails);
            aaaDetails.put("ACTION_IDS_OF_USER", actionIdsForUser);
            aaaDetails.put("OUs" ,new ArrayList());
            aaaDetails.put("MANDATORY_FIELDS", list);
            aaaDetails.put("IS_FORCE_UPDATE_ENABLED", forceUpdate);
            // With no session, FORCE_UPDATE is not written and no directory lookup is made.
            if(session!=null){
                String forceSelfUpdate="false";
                String userDN=(String) session.getAttribute("USER_DN");
                if(forceUpdate){
                    String domainName = DomainHandler.getDomainName(loginId, "LOGIN_ID");
                    // Reads only the mandatory attributes of the session's USER_DN from the
                    // login's domain, so the check below covers exactly those names.
                    Properties userDetails=ADHandler.getObjectProperties(domainName, 1L, userDN, list);
                    // force the update when any mandatory attribute has no value
                    for (Object value : list) {
                        ArrayList vlist=(ArrayList)userDetails.get(value);
                        // A mandatory attribute absent from the returned properties is treated as
                        // having no value; one such attribute is enough to force the update.
                        if(vlist==null){
                            forceSelfUpdate="true";
                            break;
                        }
                    }
                }
                // Written on every call that reaches this point, so a later call with all
                // mandatory values present resets it to "false".
                session.setAttribute("FORCE_UPDATE", forceSelfUpdate);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return aaaDetails;
    }
    
        /**
         * Returns the subset of actionIds that the role holds in ADMPRolePermissions, in the order
         * the rows come back.
         */
        public static Long[] getModifyIds(Long roleId, Integer[] actionIds){
            Long[] ids=null;
            ArrayList<Long> list=new ArrayList<Long>();
            try{
                Criteria criteria = new Criteria(new Column("ADMPRolePermissions","ADMP_ROLE_ID"), roleId, 0);
                // For example, with actionIds 5, 7 and 9 and a role permitted only 7, the result
                // is an array holding just 7.
                criteria = criteria.and(new Criteria(new Column("ADMPRolePermissions", "ACTION_ID"), actionIds,8));
                DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions", criteria);
                if(!obj.isEmpty()){
                    Iterator it=obj.getRows("ADMPRolePermissions");
                    while(it.hasNext()){
                        Row r=(Row) it.next();
                        Long id= (Long) r.get("ACTION_ID");
                        list.add(id);
                    }
                }
                // An empty match gives an empty array, while an exception before this line leaves
                // the result null.
                ids=list.toArray(new Long[list.size()]);
            }catch(Exception e){
                e.printStackTrace();
            }
            return ids;
        }
        
        /**
         * Generic lookup: for each row of tableName whose columnName equals policyId, it appends a
         * Hashtable holding that row's ACTION_ID to the caller's methodDetailsList and returns the
         * same IDs as an array.
         */
        public static Long[] getActions(Long policyId,ArrayList<Hashtable> methodDetailsList,String tableName,String columnName){
            Long ret[] = new Long[0];
            Criteria criteria = null;
            try{
                criteria = new Criteria(new Column(tableName,columnName),policyId,0);
                DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
                if(!dataObject.isEmpty()){
                    ArrayList list = new ArrayList();
                    // The caller's list is changed row by row, so if an exception occurs partway,
                    // methodDetailsList keeps the rows already added while the returned array
                    // stays empty.
                    Iterator iterator = dataObject.getRows(tableName);
                    while(iterator.hasNext()){
                        Row row = (Row)iterator.next();
                        Hashtable hashtable = new Hashtable();
                        hashtable.put("ACTION_ID", row.get("ACTION_ID"));
                        methodDetailsList.add(hashtable);
                        list.add(row.get("ACTION_ID"));
                    }
                    // The ACTION_ID values are cast to Long when copied; no rows means the initial
                    // zero-length array is returned.
                    ret = new Long[list.size()];
                    for (int i=0;i<list.size();i++) {
                        ret[i] = (Long)list.get(i);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return ret;
        }
        
}
