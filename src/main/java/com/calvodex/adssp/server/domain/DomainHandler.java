/*
 * Manages the stored configuration of Active Directory domains: it reads and writes the
 * ADSMDomainConfiguration table, its per-domain controller rows in ADSMDCConfiguration, and
 * related policy, password-settings and OU tables through the persistence layer. Adding a domain
 * checks the license count, queries the directory for the domain's details, checks that the domain
 * object can be read, saves the domain and DC rows, creates per-domain user, group and computer
 * tables, and then seeds attributes, schedulers and data. Lookups resolve a domain by its name,
 * DNS name, flat name or naming context, and filter it by the caller's login and license. Static
 * state is shared across threads: a lazily filled name-to-DNS-name cache, the lock syncObj held
 * during deletion and the license count check, and an in-memory queue of pending self-service
 * operations per user.
 */
package com.calvodex.adssp.server.domain;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.configuration.PPEHandler;
import com.adventnet.sym.adsm.common.server.selfservice.MultiADDomainHandler;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.adventnet.sym.adsm.common.webclient.util.HtmlUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.domain.dcconfiguration.DCConfigUtil;
import com.calvodex.adssp.server.domain.process.DomainProcess;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainHandler {

    private static Logger admangLogger = Logger.getLogger("ADMangLogger");
    public static String tableName = "ADSMDomainConfiguration";
    public static String tableDCName = "ADSMDCConfiguration";
    /**
     * Cache from DOMAIN_NAME to DOMAIN_DNS_NAME. It is created and filled on first use by
     * getDomainDNSName, and no shown code ever removes an entry from it.
     */
    private static Hashtable domainNameVsDNSDomainName = null;

    /**
     * Parallel to columnNames. Entry i of policyNames is the JSON key, and entry i of columnNames
     * is the ADSMDomainPolicies column read for it. getPSOProp pairs the same keys with
     * psoColNames, so the order and length of all three arrays must stay in step.
     */
    public static String[] policyNames = {"minPwdAge", "maxPwdAge", "minPwdlength", "pwdHistoryLength", "pwdProperties", "lockoutDuration", "lockoutThreshold"};
    public static String[] columnNames = {"MIN_PWD_AGE", "MAX_PWD_AGE", "MIN_PWD_LENGTH", "PWD_HISTORY_LENGTH", "PWD_PROPS", "LOCK_OUT_DURATION", "LOCK_OUT_THRESHOLD"};

    /**
     * psoNames and psoColNames are parallel arrays of the same length as policyNames. They differ
     * from the domain columns only at index 4, where PWD_COMPLEXITY is used instead of PWD_PROPS.
     */
    public static String[] psoNames = {"msDS-MinimumPasswordAge", "msDS-MaximumPasswordAge", "msDS-MinimumPasswordLength", "msDS-PasswordHistoryLength", "msDS-PasswordComplexityEnabled", "msDS-LockoutDuration", "msDS-LockoutThreshold"};
    public static String[] psoColNames = {"MIN_PWD_AGE", "MAX_PWD_AGE", "MIN_PWD_LENGTH", "PWD_HISTORY_LENGTH", "PWD_COMPLEXITY", "LOCK_OUT_DURATION", "LOCK_OUT_THRESHOLD"};
    /**
     * Seeded for each new domain by addDefaultSecAttributes. Only "mail" gets the MAIL type, and
     * every other entry is stored as MOBILE.
     */
    public static String[] defSecondaryAttributes = {"mail", "mobile", "otherMobile"};

    /**
     * Lock shared by deleteDomain and checkNoOfDomains, so a domain count taken for a license
     * check cannot interleave with a deletion in progress. addDomain itself locks on the class
     * instead.
     */
    private static Object syncObj = new Object();
    public static final String ROOT_DOMAIN_NAMING_CONTEXT = "ROOT_DOMAIN_NAMING_CONTEXT";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String OU_DISTINGUISHED_NAME = "OU_DISTINGUISHED_NAME";
    private static Hashtable<String, ArrayList> selfServiceQueue = new Hashtable<>();

    public static String getDefaultNamingContext(String domainName) {
        return getDomainData(DOMAIN_NAME, domainName, "DEFAULT_NAMING_CONTEXT");
    }

    public static String getDomainName(String defaultNamingContext) {
        return getDomainName("DEFAULT_NAMING_CONTEXT", defaultNamingContext);
    }

    public static String getDomainName(String columnName, String columnValue) {
        return getDomainData(columnName, columnValue, DOMAIN_NAME);
    }

    public static String getDomainName(Long loginID) {
        return getDomainName(loginID, "LOGIN_ID");
    }

    /**
     * Looks up the login's domain through an inner join of AaaLogin.DOMAINNAME with the
     * configuration table, filtered on the given AaaLogin column. It returns null when nothing
     * matches or the query fails.
     */
    public static String getDomainName(Long loginID, String column) {
        Connection connection = null;
        DataSet dataSet = null;
        String domainName = null;

        try {
            Table baseTable = Table.getTable("AaaLogin");
            Table joinTable = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            // The inner join drops any login whose DOMAINNAME has no configured domain, so such
            // logins resolve to null rather than to a name from AaaLogin alone.
            Join join = new Join(baseTable, joinTable, new String[]{"DOMAINNAME"}, new String[]{DOMAIN_NAME}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn(tableName, DOMAIN_NAME));
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", column), loginID, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // If several rows match, the loop keeps overwriting, so the last row's domain name is
            // the one returned.
            while (dataSet.next()) {
                domainName = (String) dataSet.getValue(DOMAIN_NAME);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The DataSet is closed before its Connection. Both are closed in the finally block so
            // the pooled connection is released even when the query throws.
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return domainName;
    }

    /**
     * General single-row lookup on ADSMDomainConfiguration. It finds the first row whose
     * columnName equals columnValue and returns its requiredColumn as a String. For example,
     * (DOMAIN_NAME, "corp", "DEFAULT_NAMING_CONTEXT") returns that domain's naming context. It
     * returns null when no row matches or on any error.
     */
    public static String getDomainData(String columnName, String columnValue, String requiredColumn) {
        String retValue = null;
        try {
            // The trailing false makes the match case-insensitive, the same meaning addDomain
            // gives it through its caseSensitivity variable.
            Criteria crit = new Criteria(Column.getColumn("ADSMDomainConfiguration", columnName), columnValue, QueryConstants.EQUAL, false);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMDomainConfiguration", crit);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSMDomainConfiguration");
                retValue = (String) r.get(requiredColumn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Reads OBJECT_GUID from ADSMDomainGeneralDetails, where the domain is keyed by NAME rather
     * than DOMAIN_NAME. The match is case-insensitive, and the result is null when the domain has
     * no general-details row.
     */
    public static String getDomainGUID(String domainName) {
        String retValue = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMDomainGeneralDetails", "NAME"), domainName, QueryConstants.EQUAL, false);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMDomainGeneralDetails", crit);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("ADSMDomainGeneralDetails");
                retValue = (String) r.get("OBJECT_GUID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Returns every licensed domain's non-null columns as a JSONObject keyed by
     * DEFAULT_NAMING_CONTEXT. Rows without a naming context are left out, and a later row with the
     * same naming context replaces an earlier one. Errors are printed and rethrown.
     */
    public static JSONObject getConfiguredDomains() throws Exception{
        JSONObject domains = new JSONObject();
        try {
            Criteria criteria = null;
            criteria = DomainUtil.getCriteriaForLicensedDomains();
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);

            Iterator it = dataObj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                JSONObject p = new JSONObject();

                List columnNames = r.getColumns();
                for(int i=0;i<columnNames.size();i++){
                    String columnName = (String) columnNames.get(i);
                    // Null columns are skipped, so a consumer must treat a missing key as a null
                    // column value.
                    if(r.get(columnName)!=null){
                        p.put(columnName,r.get(columnName));
                    }
                }

                String encryptedPassword = p.optString("PASSWORD",null);
                if(encryptedPassword!=null){
                    p.put("PASSWORD", encryptedPassword);
                }

                String distinguishedName = p.optString("DEFAULT_NAMING_CONTEXT", null);

                if(distinguishedName != null) {
                    domains.put(distinguishedName, p);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return domains;
    }

    /**
     * Builds {"domainList": [...], "dnDomainNameMap": {...}}. Each list entry holds the domain's
     * names, default flag and GUID, plus its OUs when getOus is true. The map sends every domain
     * naming context and every OU distinguished name to its domain name, so a caller can resolve
     * any listed DN back to its domain.
     */
    public static JSONObject getDomainsAndOUs(Long loginId, boolean getOus) throws Exception {
        JSONObject domains = new JSONObject();
        JSONObject dnDomainNameMap = new JSONObject();
        try {
            Criteria criteria = null;
            Properties logonUserProps = null;
            // A login that is not an ADSSP user sees only the domain it logged in from. A null
            // loginId or an ADSSP user gets all domains allowed by the license.
            if (loginId != null && !ADSSPRoleHandler.isADSSPUser(loginId) ) {
                logonUserProps = ADAuthHandler.getLoginUserDetails(loginId);
                String domainName = logonUserProps.getProperty("LOGIN_DOMAIN_NAME");
                criteria = new Criteria(Column.getColumn(tableName, DOMAIN_NAME), domainName, QueryConstants.EQUAL);
            } else {
                criteria = DomainUtil.getCriteriaForLicensedDomains();
            }
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);

            Iterator it = dataObj.getRows(tableName);
            JSONArray domainList = new JSONArray();
            while (it.hasNext()) {
                JSONObject domainProp = new JSONObject();
                Row r = (Row) it.next();
                String domainName = (String) r.get(DOMAIN_NAME);
                domainProp.put(DOMAIN_NAME, domainName);
                domainProp.put("DEFAULT_NAMING_CONTEXT", r.get("DEFAULT_NAMING_CONTEXT"));
                domainProp.put("IS_DEFAULT_DOMAIN", r.get("IS_DEFAULT_DOMAIN"));
                domainProp.put("DOMAIN_FLAT_NAME", r.get("DOMAIN_FLAT_NAME"));
                domainProp.put("DOMAIN_DISPLAY_NAME", r.get("DOMAIN_DISPLAY_NAME"));
                // The map is filled in the same pass as the list, so it covers exactly the domains
                // (and OUs) the caller is allowed to see.
                dnDomainNameMap.put((String) r.get("DEFAULT_NAMING_CONTEXT"), domainName);

                String domGenTable = "ADSMDomainGeneralDetails";
                Criteria domGencrit = new Criteria(Column.getColumn(domGenTable, "NAME"), domainName, QueryConstants.EQUAL);
                DataObject domGenDObj = CommonUtil.getPersistence().get(domGenTable, domGencrit);
                // Each domain is expected to have an ADSMDomainGeneralDetails row, which provides
                // the OBJECT_GUID placed in the entry.
                Row domGenRow = domGenDObj.getFirstRow(domGenTable);
                domainProp.put("OBJECT_GUID", domGenRow.get("OBJECT_GUID"));
                
                if (getOus) {
                    JSONArray ouList = new JSONArray();
                    // With a null criteria, getDomainObjects loads the domain's OUs from the
                    // directory when none are stored yet. The first call for a new domain can
                    // therefore be slow.
                    DataObject ouObj = getDomainObjects(domainName, loginId, "OU", null, true);
                    if (ouObj != null) {
                        Iterator ouIterations = ouObj.getRows("ADSMOUDetails");

                        while (ouIterations.hasNext()) {
                            JSONObject ouProp = new JSONObject();
                            Row ou = (Row) ouIterations.next();
                            ouProp.put("DISTINGUISHED_NAME", ou.get("DISTINGUISHED_NAME"));
                            ouProp.put("OU_NAME", ou.get("NAME"));
                            ouProp.put("OBJECT_GUID", ou.get("OBJECT_GUID"));                            
                            ouList.put(ouProp);
                            dnDomainNameMap.put((String) ou.get("DISTINGUISHED_NAME"), domainName);
                        }
                    }
                    domainProp.put("ouList", ouList);
                }
                domainList.put(domainProp);
            }
            domains.put("domainList", domainList);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // Added after the try block. When getOus is false, the map holds only domain naming
        // contexts.
        domains.put("dnDomainNameMap", dnDomainNameMap);
        return domains;
    }

    public static DataObject getDomainObjects(String domainName, Long loginId, String objectType, Criteria crit) {
        return getDomainObjects(domainName, loginId, objectType, crit, false);
    }

    /**
     * Returns stored OU, USER, GROUP or COMPUTER objects of the domain, optionally sorted by name
     * in ascending order. User, group and computer rows come from per-domain tables whose names
     * DomainUtil derives. An unrecognised objectType returns null, and a failed query is printed
     * and also yields null.
     */
    public static DataObject getDomainObjects(String domainName, Long loginId, String objectType, Criteria crit, boolean sortByName) {

        DataObject objs = null;
        try {
            // Only the OU table is shared by all domains, so only this branch adds a DOMAIN_NAME
            // filter. The caller's criteria is ANDed onto it.
            if ("OU".equalsIgnoreCase(objectType)) {
                Criteria c = new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
                if (crit != null) {
                    c = c.and(crit);
                }
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
                query.setCriteria(c);
                if (sortByName) {
                    query.addSortColumn(new SortColumn(Column.getColumn("ADSMOUDetails", "NAME"), true));
                }
                objs = CommonUtil.getPersistence().get(query);
                // Populate on first use: only an unfiltered query that comes back empty triggers
                // DomainOperations.addOUs, after which the same query is run again. A filtered
                // empty result is returned as is. A failed population is printed and the (still
                // empty) re-query result is returned.
                if (crit == null && objs.isEmpty()) {
                    try {
                        DomainOperations.addOUs(domainName, loginId, true);
                    } catch (ADSSPException ae) {
                        ae.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    objs = CommonUtil.getPersistence().get(query);
                }
            } else if ("USER".equalsIgnoreCase(objectType)) {
                String userTableName = DomainUtil.getDomainUserTableName(domainName);
                SelectQuery query = new SelectQueryImpl(Table.getTable(userTableName));
                query.addSelectColumn(Column.getColumn(userTableName, "*"));
                query.setCriteria(crit);
                if (sortByName) {
                    query.addSortColumn(new SortColumn(Column.getColumn(userTableName, "NAME"), true));
                }
                objs = CommonUtil.getPersistence().get(query);
                if (crit == null && objs.isEmpty()) {
                    try {
                        DomainOperations.addUsers(domainName, loginId, true);
                    } catch (ADSSPException ae) {
                        ae.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    objs = CommonUtil.getPersistence().get(query);
                }
            } else if ("GROUP".equalsIgnoreCase(objectType)) {
                String groupTableName = DomainUtil.getDomainGroupTableName(domainName);
                SelectQuery query = new SelectQueryImpl(Table.getTable(groupTableName));
                query.addSelectColumn(Column.getColumn(groupTableName, "*"));
                query.setCriteria(crit);
                if (sortByName) {
                    // Groups are sorted by DISPLAY_NAME, while OUs, users and computers are sorted
                    // by NAME.
                    query.addSortColumn(new SortColumn(Column.getColumn(groupTableName, "DISPLAY_NAME"), true));
                }
                objs = CommonUtil.getPersistence().get(query);
                if (crit == null && objs.isEmpty()) {
                    try {
                        DomainOperations.addGroups(domainName, loginId, true);
                    } catch (ADSSPException ae) {
                        ae.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    objs = CommonUtil.getPersistence().get(query);
                }
            } else if ("COMPUTER".equalsIgnoreCase(objectType)) {
                String compTableName = DomainUtil.getDomainComputerTableName(domainName);
                SelectQuery query = new SelectQueryImpl(Table.getTable(compTableName));
                query.addSelectColumn(Column.getColumn(compTableName, "*"));
                query.setCriteria(crit);
                if (sortByName) {
                    query.addSortColumn(new SortColumn(Column.getColumn(compTableName, "NAME"), true));
                }
                objs = CommonUtil.getPersistence().get(query);
                if (crit == null && objs.isEmpty()) {
                    try {
                        DomainOperations.addComputers(domainName, loginId, true);
                    } catch (ADSSPException ae) {
                        ae.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    objs = CommonUtil.getPersistence().get(query);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return objs;
    }

    /**
     * Shortcut for getConfiguredValues with no old password, which leaves the stored PASSWORD in
     * place for non-admin logins.
     */
    public static Properties getConfiguredValues(String domainName, Long loginId) throws Exception {
        return getConfiguredValues(domainName, loginId, null);
    }

    /**
     * Builds the connection properties for acting on domainName as loginId. It starts from the
     * stored configuration row and the DC list, derives USER_DOMAIN_NAME, and may replace the
     * stored service account with the login's own account when that login's USER_CREDENTIAL is
     * "false". It always ends with the SSL flag and NEED_DN set to "false". Any failure is printed
     * and rethrown.
     */
    public static Properties getConfiguredValues(String domainName, Long loginId, String oldPassword) throws Exception {
        Properties p = new Properties();
        try {
            Column col = Column.getColumn(tableName, DOMAIN_NAME);
            Criteria criteria = new Criteria(col, domainName, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
            p = com.calvodex.adssp.server.util.CommonUtil.getProperties(dataObj, tableName);
            String encryptedPassword = (String) p.get("PASSWORD");
            if(encryptedPassword!=null){
                p.put("PASSWORD", encryptedPassword);
            }
            p.put("DOMAIN_CONTROLLER_LIST", DCConfigUtil.getDCNames(domainName));
            String userDNName = (String) p.get("USER_DISTINGUISHED_NAME");
            String userDomain = (String) p.get(DOMAIN_NAME);
            if (userDNName != null) {
                if (userDNName.contains("@")) {
                    int pos = userDNName.indexOf('@');
                    userDomain = userDNName.substring(pos + 1, userDNName.length());
                } else if (userDNName.contains("\\")) {
                    int pos = userDNName.indexOf('\\');
                    userDomain = userDNName.substring(0, pos);
                }
            }
            if (userDomain != null) {
                p.put("USER_DOMAIN_NAME", userDomain);
            }

            // Admin logins other than login 1 whose USER_CREDENTIAL is "false" bind with their own
            // login name instead of the stored account. Login 1 always keeps the stored account.
            if (ADSSPRoleHandler.isAdminUser(loginId)) {
                if (!loginId.equals(1L)) {
                    String userCredential = ADSSPUserHandler.getUserCredential(loginId, "USER_CREDENTIAL");
                    if (userCredential.equalsIgnoreCase("false")) {
                        Properties properties = ADAuthHandler.getLoginUserDetails(loginId);
                        p.put("USER_NAME", properties.getProperty("LOGIN_NAME"));
                        p.put("USER_DISTINGUISHED_NAME", properties.getProperty("LOGIN_NAME"));
                        String userDomainName = properties.getProperty("LOGIN_DOMAIN_NAME");
                        // For an admin, the user domain comes from the admin's own login domain
                        // rather than the target domain. USER_DOMAIN_NAME is set to the flat name,
                        // and the DNS name comes from getDomainDNSName. IS_AUTHENTICATION_REQUIRED
                        // is forced to "true".
                        Properties userDomainDetails = ADAuthHandler.getDomainDetails(userDomainName, DOMAIN_NAME);
                        String userDomainFlatName = userDomainDetails.getProperty("DOMAIN_FLAT_NAME");
                        p.put("USER_DOMAIN_FLAT_NAME", userDomainFlatName);
                        p.put("USER_DOMAIN_NAME", userDomainFlatName);
                        p.put("USER_DOMAIN_DNS_NAME", DomainHandler.getDomainDNSName(userDomainName));
                        p.put("IS_AUTHENTICATION_REQUIRED", "true");
                    }
                }
            } else {
                // A non-admin login whose USER_CREDENTIAL is "false" also binds as itself. Here
                // the user domain is the target domainName, and the stored PASSWORD is replaced
                // only when oldPassword is given.
                String userCredential = ADSSPUserHandler.getUserCredential(loginId, "USER_CREDENTIAL");
                if (userCredential.equalsIgnoreCase("false")) {

                    Properties properties = ADAuthHandler.getLoginUserDetails(loginId);
                    p.put("USER_NAME", properties.getProperty("LOGIN_NAME"));
                    p.put("USER_DISTINGUISHED_NAME", properties.getProperty("LOGIN_NAME"));
                    p.put("USER_DOMAIN_NAME", domainName);
                    if (oldPassword != null) {
                        p.put("PASSWORD", oldPassword);
                    }

                }
            }

            p.put("SSL", ADSSPPersUtil.checkLDAPSSL());
            p.put("NEED_DN", "false");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        admangLogger.log(Level.INFO, "Debug User Domain Name passed .... : " + p.get("USER_DOMAIN_NAME"));
        return p;
    }

    /**
     * Resolves a DNS name through the static cache. On a miss it reloads every configured domain
     * into the cache and then reads the entry again. A name that is still not configured causes a
     * full reload on each call and returns null.
     */
    public static String getDomainDNSName(String domainName) {
        String domainDNSName = null;
        try {
            if (domainNameVsDNSDomainName == null) {
                domainNameVsDNSDomainName = new Hashtable();
            }
            if (domainNameVsDNSDomainName.get(domainName) == null) {
                // The not-equal-to-empty-string criteria selects every row that has a non-empty
                // DOMAIN_NAME.
                Criteria crit = new Criteria(Column.getColumn(tableName, DOMAIN_NAME), "", QueryConstants.NOT_EQUAL);
                DataObject obj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", crit);
                Iterator it = obj.getRows("ADSMDomainConfiguration");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    domainNameVsDNSDomainName.put(r.get(DOMAIN_NAME), r.get("DOMAIN_DNS_NAME"));
                }
            }
            domainDNSName = (String) domainNameVsDNSDomainName.get(domainName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainDNSName;
    }

    /**
     * Returns the domain's password and lockout policy as JSON keyed by policyNames. When no
     * policy row is stored, DomainOperations.addPolicies is called once and the table is read
     * again. If that also finds nothing, or anything throws, the result is an empty object.
     */
    public static JSONObject getPolicies(String domainName, Long loginId) {
        JSONObject p = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMDomainPolicies", DOMAIN_NAME), domainName, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("ADSMDomainPolicies", crit);
            if (obj.isEmpty()) {
                DomainOperations.addPolicies(domainName, loginId);
                obj = CommonUtil.getPersistence().get("ADSMDomainPolicies", crit);
            }
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("ADSMDomainPolicies");
                for (int i = 0; i < policyNames.length; i++) {
                    p.put(policyNames[i], r.get(columnNames[i]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }


    /**
     * Returns the domain's fine-grained password-settings rows as a list built by
     * CommonUtil.getList. The list is empty when the query fails.
     */
    public static ArrayList getPSObjects(String domainName) {
        ArrayList psoList = new ArrayList();

        try{
           Criteria crit = new Criteria(Column.getColumn("ADSMDomainPSObjects", DOMAIN_NAME), domainName, QueryConstants.EQUAL);
           DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainPSObjects", crit);
           admangLogger.log(Level.INFO, "The data object for PSObject is " + dataObj);
           if(dataObj!=null){
            psoList = com.calvodex.adssp.server.util.CommonUtil.getList(dataObj, "ADSMDomainPSObjects");
            admangLogger.log(Level.INFO, "the PSO Object List is " + psoList);
           }
        }
        catch(Exception e){
           e.printStackTrace();
        }
        return psoList;
     }

    /**
     * Looks up a domain by any column of the configuration table (columnName is matched against
     * domainName). It returns the stored settings with DC names, USER_DOMAIN_NAME and the SSL
     * flag, without any per-login credential substitution.
     */
    public static Properties getUnAuthenticatedDomainDetails(String domainName, String columnName) throws Exception {
        Properties p = new Properties();

        try {
            Column col = Column.getColumn(tableName, columnName);
            Criteria criteria = new Criteria(col, domainName, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
            p = com.calvodex.adssp.server.util.CommonUtil.getProperties(dataObj, tableName);
            String encryptedPassword = (String) p.get("PASSWORD");
            if(encryptedPassword!=null){
                p.put("PASSWORD", encryptedPassword);
            }
            // The DC list is fetched using the DOMAIN_NAME of the row found, because the argument
            // may be a value from some other column.
            p.put("DOMAIN_CONTROLLER_LIST", DCConfigUtil.getDCNames(p.getProperty(DOMAIN_NAME)));
            String userDNName = (String) p.get("USER_DISTINGUISHED_NAME");
            String userDomain = (String) p.get(DOMAIN_NAME);
            if (userDNName != null) {
                if (userDNName.contains("@")) {
                    int pos = userDNName.indexOf('@');
                    userDomain = userDNName.substring(pos + 1, userDNName.length());
                } else if (userDNName.contains("\\")) {
                    int pos = userDNName.indexOf('\\');
                    userDomain = userDNName.substring(0, pos);
                }
            }
            // Unlike getConfiguredValues, USER_DOMAIN_NAME is put even when null. Properties
            // rejects null values, so a row with neither a stored account nor a DOMAIN_NAME would
            // throw here.
            p.put("USER_DOMAIN_NAME", userDomain);
            p.put("SSL", ADSSPPersUtil.checkLDAPSSL());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return p;
    }

    /**
     * Class-synchronized, so two callers cannot both see a missing status row and each insert one.
     */
    public static synchronized boolean startDomainDiscovery() {
        return startDomainDiscovery(false);
    }

    /**
     * Starts background domain discovery. The ADSMSchedulerStatus row named "DomainDiscovery"
     * stores "false" while discovery has not completed, and GetDomains sets it to "true". The
     * method returns true when discovery was started now or is still pending, and false once it
     * has completed.
     */
    public static synchronized boolean startDomainDiscovery(boolean forceFully) {

        boolean status = false;
        try {
            Column col = Column.getColumn("ADSMSchedulerStatus", "SCHEDULER_NAME");
            Criteria criteria = new Criteria(col, "DomainDiscovery", QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMSchedulerStatus", criteria);
            // First call ever: the status row is created as "false" before the worker thread
            // starts, so the worker finds it and updates it to "true" when done.
            if (dataObj.isEmpty()) {
                Row row = new Row("ADSMSchedulerStatus");
                row.set("SCHEDULER_NAME", "DomainDiscovery");
                row.set("STATUS", "false");
                dataObj.addRow(row);
                CommonUtil.getPersistence().add(dataObj);
                new Thread(new GetDomains()).start();
                status = true;
            } else {
                Row row = dataObj.getRow("ADSMSchedulerStatus");
                String stat = (String) row.get("STATUS");
                // Status still "false" means a run was started but has not finished. The method
                // reports true, and starts another run only when forceFully is set. Status "true"
                // returns false without starting anything.
                if (stat.equals("false")) {
                    if(forceFully) {
                        new Thread(new GetDomains()).start();
                    }
                    status = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Builds one Properties entry per configured domain visible to loginID, for a listing. Each
     * entry carries the domain's names, account, DC details from DCConfigUtil, collected error
     * messages and the DC chosen as default. Errors are printed and a partial list is returned.
     */
    public static ArrayList getConfiguredList(Long loginID) {

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Table baseTable = Table.getTable(tableName);
        Table joinTable = Table.getTable(tableDCName);
        ArrayList ret = new ArrayList();

        try {
            SelectQuery sq = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[]{DOMAIN_NAME}, new String[]{DOMAIN_NAME}, Join.INNER_JOIN);
            sq.addJoin(join);
            // Visibility comes from DomainUtil.getCritForLoggedInUser. The join with the DC table
            // means a domain with no DC rows is left out.
            Criteria criter = DomainUtil.getCritForLoggedInUser(loginID);
            sq.setCriteria(criter);
            sq.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            Iterator it = dataObj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String domainName = (String) r.get(DOMAIN_NAME);
                Properties p = new Properties();
                p.put(DOMAIN_NAME, domainName);
                String uName = (String) r.get("USER_DISTINGUISHED_NAME");
                // An empty or missing account name is shown as "-".
                if (uName == null || uName.equals("")) {
                    uName = "-";
                }
                p.put("DEFAULT_NAMING_CONTEXT", r.get("DEFAULT_NAMING_CONTEXT"));
                p.put("USER_DISTINGUISHED_NAME", uName);
                p.put("IS_DEFAULT_DOMAIN", (String) r.get("IS_DEFAULT_DOMAIN"));
                p.put("MESSAGE", (String) r.get("MESSAGE"));
                p.put("DOMAIN_DNS_NAME", (String) r.get("DOMAIN_DNS_NAME"));
                p.put("DOMAIN_FLAT_NAME", (String) r.get("DOMAIN_FLAT_NAME"));
                p.put("DOMAIN_DISPLAY_NAME", (String) r.get("DOMAIN_DISPLAY_NAME"));
                p.put(DOMAIN_NAME, (String) r.get(DOMAIN_NAME));
                ArrayList dcDetails = new ArrayList();
                    String defaultDC = DCConfigUtil.getDCDetails(domainName,dcDetails);
                    JSONArray errors = new JSONArray();
                    for (int i = 0; i < dcDetails.size(); i++) {
                        Properties dcProp = (Properties) dcDetails.get(i);

                       // A DC counts as failed unless its MESSAGE is the text "null" or "Success"
                       // (both compared case-insensitively). Each failure becomes "<DC> -
                       // <localised message>".
                       if(!"null".equalsIgnoreCase((String)dcProp.get("MESSAGE")) && !"Success".equalsIgnoreCase((String)dcProp.get("MESSAGE")) ){
                           JSONObject errMsgs = new JSONObject();
                           errMsgs.put("ERR_MSG", (String) dcProp.get("DCS") + " - " + rb.getString((String) dcProp.get("MESSAGE")));
                           errors.put(errMsgs);
                        }

                    }
                 
                p.put("DOMAINCONTROLLERS", dcDetails);
                p.put("ERRORS",errors);
                // DCSIZE is true only when the domain has more than one DC. For example, two DCs
                // give true and one gives false.
                p.put("DCSIZE", (dcDetails.size()>1));
                p.put("DOMAIN_CONTROLLER_NAME", defaultDC);
                // The first DC error takes precedence as ERROR_MESSAGE. When no DC failed, the
                // domain row's own MESSAGE is used, and a non-"Success" domain message is also
                // appended to the errors array already stored under ERRORS.
                if(errors.length() > 0){
                    p.put("ERROR_MESSAGE", errors.getJSONObject(0).get("ERR_MSG"));
                }else{
                if(!"Success".equalsIgnoreCase((String)r.get("MESSAGE"))) {
                    JSONObject errMsgs = new JSONObject();
                                errMsgs.put("ERR_MSG", "For the Domain - " + rb.getString((String) r.get(DOMAIN_NAME)) + " : " + rb.getString((String) r.get("MESSAGE")));
                                errors.put(errMsgs);
                }
                    p.put("ERROR_MESSAGE", (String) r.get("MESSAGE"));
                }
                ret.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Marks domainName as default and then clears the flag on every other domain, so at most one
     * domain stays default. It returns false if the lookup or update throws. The varargs flags are
     * forwarded unchanged to CommonUtil.getPersistence.
     */
    public static boolean setDefaultDomain(String domainName, boolean... flags) throws Exception {

        try {
            Column col = Column.getColumn(tableName, DOMAIN_NAME);
            Criteria criteria = new Criteria(col, domainName, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence(flags).get(tableName, criteria);
            Row r = dataObj.getRow(tableName);
            r.set("IS_DEFAULT_DOMAIN", "true");
            dataObj.updateRow(r);
            CommonUtil.getPersistence(flags).update(dataObj);
            // Runs after the new default is written. If it fails, the failure is only printed, and
            // two domains can remain flagged as default.
            updateOtherDomainDefaultStatus(domainName, "false", flags);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets IS_DEFAULT_DOMAIN to status on every domain other than domainName that is currently
     * "true", and writes the changes in one update.
     */
    public static void updateOtherDomainDefaultStatus(String domainName, String status, boolean... flags) {
        try {
            DataObject dataObj = getDefaultDomainDO(domainName);
            Iterator it = dataObj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                r.set("IS_DEFAULT_DOMAIN", status);
                dataObj.updateRow(r);
            }
            CommonUtil.getPersistence(flags).update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects rows with IS_DEFAULT_DOMAIN "true" whose DOMAIN_NAME differs from domainName. It
     * returns null when the query throws.
     */
    private static DataObject getDefaultDomainDO(String domainName) {
        DataObject dataObj = null;
        try {
            Table table = Table.getTable(tableName);
            Column col1 = Column.getColumn(tableName, "IS_DEFAULT_DOMAIN");
            Criteria criteria = new Criteria(col1, "true", QueryConstants.EQUAL);
            Column domainCol = Column.getColumn(tableName, DOMAIN_NAME);
            Criteria domainCriteria = new Criteria(domainCol, domainName, QueryConstants.NOT_EQUAL);
            Criteria res = criteria.and(domainCriteria);
            SelectQueryImpl query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(res);
            dataObj = CommonUtil.getPersistence().get(query);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Removes a domain and everything hanging off it, while holding syncObj. The order is: policy,
     * dictionary, expiry, MDM and logon-agent schedulers first, then users and domain data inside
     * a DomainProcess "delete" entry, then default-domain repair, logon drop-down adjustment, and
     * AD host removal. Exceptions propagate, and otherwise true is returned.
     */
    public static boolean deleteDomain(String domainName) throws Exception {

        boolean status = true;
        synchronized (syncObj) {

            PolicyHandler.deletePolicyScheduler(domainName);
            PPEHandler.deleteAllDictsForDomain(domainName);
            SoonToExpireHandler.deleteSTEPScheduler(domainName);

            SchedulerHandler.deleteMDMSchedulers(domainName);
            com.calvodex.adssp.server.configuration.logonagent.LogonAgentSchedulerHandler.deleteLogonAgentSchedulers(domainName);
            // The current time in milliseconds identifies this delete in DomainProcess. set and
            // finished bracket the user and data deletion under the same key.
            String key = Long.toString(System.currentTimeMillis());
            DomainProcess.getInstance().set(key, domainName, "delete");
            ADSSPUserHandler.deleteDomainADSSPusers(domainName);
            DomainOperations.deleteDomainDatas(domainName);
            DomainProcess.getInstance().finished(key, domainName);
            // If domains remain but none is default, the first row returned becomes the new
            // default, so a remaining domain is always offered as default.
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            if (!dataObj.isEmpty() && dataObj.getRow(tableName, new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL)) == null) {
                Row r = dataObj.getFirstRow(tableName);
                setDefaultDomain((String) r.get("DOMAIN_NAME"));
            }
            // Counts the domains left in the logon drop-down. The selectDomainOption setting adds
            // one entry, which is subtracted first. For example, one domain plus that entry gives
            // 2 - 1 = 1.
            int noOfDomainstoShow = DomainUtil.getDropDownDomains().length();
            if("true".equalsIgnoreCase(ADSSPPersUtil.getSyMParameter("selectDomainOption"))) {
                noOfDomainstoShow = noOfDomainstoShow - 1;
            }
            // With nothing left to show, the default domain's display and mobile display flags are
            // set to 1 so the logon page still lists a domain.
            if(noOfDomainstoShow == 0) {
                DomainUtil.addUpdateLogonDomains(getDefaultDomain(), new String[]{"MOBILE_DISPLAY_STATUS", "DISPLAY_STATUS"}, new int[]{1, 1});
            }
            MultiADDomainHandler.deleteADHost(domainName);
        }
        return status;
    }

    /**
     * Queues an update of the domain with DomainProcess. The selected update names are copied from
     * the JSON array into an ArrayList under "actionList", and the current time in milliseconds is
     * the process key.
     */
    public static void updateDomain(String domainName, Long loginId, JSONArray selectedUpdates) throws Exception {
        Hashtable props = new Hashtable();
        ArrayList updates = new ArrayList();

        for (int i = 0; i < selectedUpdates.length(); i++) {
            updates.add(selectedUpdates.get(i));
        }
        props.put("actionList", updates);
        Long time = new Long(System.currentTimeMillis());
        DomainProcess.getInstance().process(time.toString(), domainName, loginId, "update", props);
    }
    /**
     * Queues a "scheduleUpdate" run for the domain as login 1, passing the schedule id in the
     * props. Failures are only printed.
     */
    public static void scheduleUpdate(String domainName,Long scheduleId) {
       try {
       Hashtable props = new Hashtable();
      props.put("SCHEDULE_ID", scheduleId);
       Long time = System.currentTimeMillis();
        DomainProcess.getInstance().process(time.toString(), domainName, 1l, "scheduleUpdate", props);
       }                 catch (Exception e) {
           e.printStackTrace();
       }
    }
    /**
     * Sets one column of the domain's configuration row to columnValue. Nothing is written when
     * the domain has no row, and errors are only printed.
     */
    public static void updateDomainConfigParam(String domainName,String columnName,String columnValue){
      try{
        Criteria crit=new Criteria(Column.getColumn(tableName,DOMAIN_NAME),domainName,QueryConstants.EQUAL);
        DataObject obj=CommonUtil.getPersistence().get(tableName, crit);
        if(!obj.isEmpty()){
         Row r=obj.getFirstRow(tableName);
         r.set(columnName, columnValue);
         obj.updateRow(r);
         CommonUtil.getPersistence().update(obj);
        }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the domain's details from the directory (a severe error throws ADSSPException). It
     * then deletes the domain's DC rows and writes the configuration row and fresh DC rows again
     * through addUpdateDomains in "update" mode.
     */
    public static boolean updateDomainDetails(Properties domainDetails, boolean... flags) throws Exception {
        boolean status = true;
        domainDetails = getDomainDetails(domainDetails, true);
        String domainName = domainDetails.getProperty(DOMAIN_NAME);
        Column col = Column.getColumn(tableName, DOMAIN_NAME);
        Criteria criteria = new Criteria(col, domainName, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence(flags).get(tableName, criteria);
        // The DC rows are deleted first because addUpdateDomains only adds DC rows. Without this,
        // each update would duplicate the old rows.
        DCConfigUtil.deleteDCDetails(domainName);
        status = addUpdateDomains(domainDetails, dataObj, "update", flags);
        return status;
    }

    /**
     * Fills the given Properties in place with details read from the directory through
     * ADHandler.GetDomainDetails, and returns the same object. It splits the account into
     * USER_NAME and domain, records MESSAGE, and turns DOMAIN_CONTROLLER_LIST from names into
     * per-DC Properties with PRIORITY_ID. SSL and USER_DOMAIN_NAME are only used during the call
     * and are removed again.
     */
    public static Properties getDomainDetails(Properties domainDetails, boolean contextValues) throws Exception {
        NativeError nativeError = new NativeError();
        String userName = "";
        String userDNName = (String) domainDetails.get("USER_DISTINGUISHED_NAME");
        String userDomain = (String) domainDetails.get(DOMAIN_NAME);
        if (userDNName != null) {
            if (userDNName.contains("@")) {
                int pos = userDNName.indexOf('@');
                userName = userDNName.substring(0, pos);
                userDomain = userDNName.substring(pos + 1, userDNName.length());
                domainDetails.put("USER_NAME", userName);
            } else if (userDNName.contains("\\")) {
                int pos = userDNName.indexOf('\\');
                userDomain = userDNName.substring(0, pos);
                userName = userDNName.substring(pos + 1, userDNName.length());
                userDNName = userDomain + "\\" + userName;
                domainDetails.put("USER_NAME", userName);
            } else {
	            domainDetails.put("USER_NAME", userDNName);
	        }
        }

        domainDetails.put("USER_DOMAIN_NAME", userDomain);
        domainDetails.put("SSL", ADSSPPersUtil.checkLDAPSSL());
	// Values returned by the directory query overwrite same-named entries from the caller. This
	// includes DOMAIN_NAME, which is read again on the next lines.
	Properties details = ADHandler.GetDomainDetails(domainDetails, nativeError);
	domainDetails.putAll(details);
	String domainName = (String) domainDetails.get(DOMAIN_NAME);
	Hashtable domainError = nativeError.getError(domainName);
        ArrayList dcs = new ArrayList();
	// A SEVERE error for the domain aborts only when contextValues is true. Otherwise its message
	// is stored as MESSAGE and processing continues.
	if (domainError != null) {
	    String errorSeverity = (String) domainError.get("ERROR_SEVERITY");
	    String errorMessage = (String) domainError.get("ERROR_MESSAGE");
	    if (errorSeverity.equals("SEVERE") && contextValues) {
			throw new ADSSPException(errorMessage);
	    } else {
		domainDetails.put("MESSAGE", errorMessage);
	    }
	} else {
	    domainDetails.put("MESSAGE", "Success");
	}
	domainDetails.remove("SSL");
	// The list removed here holds DC names, either as supplied or as replaced by the directory
	// result. It is rebuilt below as Properties and put back under the same key.
	ArrayList dcDetails = (ArrayList) domainDetails.remove("DOMAIN_CONTROLLER_LIST");
	// Reachable DCs get priorities 1, 2, 3 in list order, and a DC with an error gets size - i +
	// (reachable count so far). For [ok, error, ok]: the first gets 1, the error gets 3 - 1 + 1 =
	// 3, and the last gets 2. Failing DCs therefore sort after the working ones.
	int priorityId = 1;
	for (int i = 0; i < dcDetails.size(); i++) {
	    String domainControllerName = (String) dcDetails.get(i);
	    Hashtable error = nativeError.getError(domainControllerName);
	    Properties p = new Properties();
	    p.put("DOMAIN_CONTROLLER_NAME", domainControllerName);
	    p.put(DOMAIN_NAME, domainName);
	    if (error != null) {
		p.put("MESSAGE", error.get("ERROR_MESSAGE"));
		p.put("PRIORITY_ID", new Long(dcDetails.size() - i + (priorityId - 1)));
	    } else {
		p.put("PRIORITY_ID", new Long(priorityId));
		priorityId++;
	    }
	    dcs.add(p);
	}
	domainDetails.put("DOMAIN_CONTROLLER_LIST", dcs);
        String passWord = (String) domainDetails.get("PASSWORD");
        if(passWord != null){
            domainDetails.put("PASSWORD",passWord);
        }
	// USER_DOMAIN_NAME is removed so it is not stored as a configuration column.
	domainDetails.remove("USER_DOMAIN_NAME");
	return domainDetails;
    }

    /**
     * Persists a domain: the configuration row is written in add or update mode, and each DC entry
     * is added as a new ADSMDCConfiguration row. It then prunes OU-to-DC mappings of this domain
     * that point at DCs it no longer has, and OU configurations that are left with no mapping. Any
     * failure returns false.
     */
    private static synchronized boolean addUpdateDomains(Properties domainDetails, DataObject dataObj, String operation, boolean... flags) throws Exception {
	boolean status = true;
	// The DC list is removed from domainDetails so it is not copied into the configuration row as
	// a column value.
	ArrayList dcDetails = (ArrayList) domainDetails.remove("DOMAIN_CONTROLLER_LIST");
        String domainName = domainDetails.getProperty(DOMAIN_NAME);
	try {
	    Row row = new Row(tableName);
	    for (int j = 0; j < dcDetails.size(); j++) {
		Row dcRow = new Row(tableDCName);
		Properties dconList = (Properties) dcDetails.get(j);
		Long priorityId = (Long) dconList.get("PRIORITY_ID");
		// The configuration row is written only in the iteration whose DC has PRIORITY_ID 1, and
		// it takes that DC row's DOMAIN_CONTROLLER_ID. If no entry has priority 1, no
		// configuration row is added or updated.
		if (priorityId == 1l) {
		    domainDetails.put("DOMAIN_CONTROLLER_ID", dcRow.get("DOMAIN_CONTROLLER_ID"));
		    com.adventnet.sym.adsm.common.server.util.CommonUtil.updateRow(row, domainDetails);
		    if (operation.equals("add")) {
			dataObj.addRow(row);
		    } else {
			dataObj.updateRow(row);
		    }
		}
		com.adventnet.sym.adsm.common.server.util.CommonUtil.updateRow(dcRow,dconList);
		dataObj.addRow(dcRow);
	    }
	    // A single update call writes the domain row together with all DC rows.
	    CommonUtil.getPersistence(flags).update(dataObj);

            // Subquery of the DC names now stored for this domain. Mapping rows of this domain's
            // OU configs whose DC_NAME is not among them are deleted.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMDCConfiguration")); //NO I18N
            selectQuery.addSelectColumn(Column.getColumn("ADSMDCConfiguration", "DOMAIN_CONTROLLER_NAME")); //NO I18N
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMDCConfiguration", DOMAIN_NAME), domainName, QueryConstants.EQUAL)); //NO I18N
            DerivedColumn dc = new DerivedColumn("DOMAIN_CONTROLLER_NAME", selectQuery);
            dc.setDataType("NCHAR");
    	    Criteria crit = new Criteria(Column.getColumn("SSPOUDCMapping", "DC_NAME"), dc, QueryConstants.NOT_IN);//NO I18N

            selectQuery = new SelectQueryImpl(Table.getTable("SSPOUConfiguration")); //NO I18N
            selectQuery.addSelectColumn(Column.getColumn("SSPOUConfiguration", "CONFIG_ID")); //NO I18N
            selectQuery.setCriteria(new Criteria(Column.getColumn("SSPOUConfiguration", DOMAIN_NAME), domainName, QueryConstants.EQUAL)); //NO I18N
            dc = new DerivedColumn("CONFIG_ID", selectQuery);
            dc.setDataType("BIGINT"); //NO I18N
            Criteria crit2 = new Criteria(Column.getColumn("SSPOUDCMapping", "CONFIG_ID"), dc, QueryConstants.IN); //NO I18N
    	    CommonUtil.getPersistence().delete(crit.and(crit2));//NO I18N

            // This delete has no domain filter: it removes any SSPOUConfiguration of any domain
            // whose CONFIG_ID no longer appears in SSPOUDCMapping.
            selectQuery = new SelectQueryImpl(Table.getTable("SSPOUDCMapping")); //NO I18N
            selectQuery.addSelectColumn(Column.getColumn("SSPOUDCMapping", "CONFIG_ID"));//NO I18N
            dc = new DerivedColumn("CONFIG_ID", selectQuery);
            dc.setDataType("BIGINT");//NO I18N
    	    CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("SSPOUConfiguration", "CONFIG_ID"), dc, QueryConstants.NOT_IN));//NO I18N
	} catch (Exception e) {
	    status = false;
	    e.printStackTrace();
	}
	return status;
    }

    /**
     * Wrapper over addDomain that always asks for context values. ADSSPException is logged and
     * rethrown with the same message, other failures are printed and return false, and success
     * returns true.
     */
    public static boolean addDomainDetails(Properties domainDetails, boolean... flags) throws Exception {
        boolean status = true;
        try {
            addDomain(domainDetails, true, flags);
        } catch (ADSSPException ae) {
            admangLogger.log(Level.INFO,ae.getMessage());
            throw new ADSSPException(ae.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }
        return status;
    }

    /**
     * Adds a new domain. The class lock serialises concurrent adds. Steps run in order: the
     * license count check, a duplicate check, the directory details fetch, a readability check,
     * saving the rows, and then table creation and seeding. Each step depends on the one before it
     * having succeeded.
     */
    public static synchronized void addDomain(Properties domainDetails, boolean contextValues, boolean... flags) throws Exception {
        // The caller's DC list is captured before getDomainDetails replaces
        // DOMAIN_CONTROLLER_LIST, and this original list is what isDomainDataFetchable binds with.
        ArrayList dcList = (ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST");

        // checkNoOfDomains throws its own license errors. It returns true in every case that does
        // not throw.
        if (!checkNoOfDomains()) {
             throw new ADSSPException("adssp.login.common.error.exception_occured");
        }

        String domainName = domainDetails.getProperty(DOMAIN_NAME);
        boolean caseSensitivity = false;
        Column col = Column.getColumn(tableName, DOMAIN_NAME);
        // The new name is rejected if it matches, case-insensitively, any existing domain's name,
        // DNS name or flat name. For example, adding "CORP" fails when a domain has flat name
        // "corp".
        Criteria crit = new Criteria(col, domainName, QueryConstants.EQUAL, caseSensitivity);
        Criteria criter = crit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, caseSensitivity));
        Criteria criteria = criter.or(new Criteria(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, caseSensitivity));

        DataObject dataObj = CommonUtil.getPersistence(flags).get(tableName, criteria);
        if (dataObj.isEmpty()) {
            // After this call domainDetails is the enriched directory result, and the display name
            // defaults to the flat name.
            domainDetails = getDomainDetails(domainDetails, contextValues);
            domainDetails.put("DOMAIN_DISPLAY_NAME", (String) domainDetails.get("DOMAIN_FLAT_NAME"));
            // Checks with the supplied credentials that the domain object itself is readable
            // before anything is stored. If it is not, nothing is written.
            if (!isDomainDataFetchable(domainName, domainDetails,dcList)) {
                throw new ADSSPException("adssp.login.common.error.exception_adding_domain");
            }
            dataObj = CommonUtil.getPersistence(flags).constructDataObject();
            // The logon display flags are set only after the rows are saved. If createDomainTables
            // fails, the domain stays configured but none of the seeding, schedulers or initial
            // population run.
            if (addUpdateDomains(domainDetails, dataObj, "add", flags)) {
                DomainUtil.addUpdateLogonDomains(domainName, new String[]{"MOBILE_DISPLAY_STATUS", "DISPLAY_STATUS"}, new int[]{1, 1});
                if (createDomainTables(domainName)) {
                    Properties prop = DomainOperations.addDomainGeneralDetails(domainName);
                    addDefaultSecAttributes(domainName);
                    PolicyHandler.addDefaultPolicy(prop);
                    SchedulerHandler.populateDashBoardScheduler(domainName, 1l);
                    SchedulerHandler.populateTaskSchedulers(domainName);
                    com.calvodex.adssp.server.configuration.logonagent.LogonAgentSchedulerHandler.populateLogonAgentSchedulers(domainName);
                    SchedulerHandler.populateMDMSchedulers(domainName);
                    populateTable(domainName);
                }
            } else {
                throw new ADSSPException("adssp.login.common.error.exception_adding_domain");
            }
        } else {
            throw new ADSSPException("adssp.domain.common.error.exception_domain_exist");
        }
    }

    /**
     * Compares the number of configured domains, counting all of them whatever their license
     * state, with the purchased count. Only when the limit is reached does it throw, with a
     * message chosen by license type. A license that is none of trial, free or registered passes.
     */
    private static boolean checkNoOfDomains() throws Exception {
        synchronized (syncObj) {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMDomainConfiguration", (Row) null);
            ArrayList domainList = com.calvodex.adssp.server.util.CommonUtil.getList(dataObject, new String[]{DOMAIN_NAME}, "ADSMDomainConfiguration");
            int no = LicenseUtil.getPurchasedDomains();
            if (domainList.size() >= no) {
                if (LicenseManager.getInstance().isTrial()) {
                    throw new ADSSPException("adssp.login.common.error.trial_license_exceeded");
                } else if (LicenseManager.getInstance().isFree() && !LicenseManager.getInstance().isFreeTool()) {
                    // Free (non-tool) licenses use two messages: exactly one existing domain gives
                    // the free-limit message, and two or more give the cannot-add-more message.
                    if(domainList.size() == 1) {
                        throw new ADSSPException("adssp.login.common.error.free_license_exceeded");
                    }
                    if(domainList.size() >= 2){
                        throw new ADSSPException("adssp.login.common.error.cannot_add_more_domains");
                    }
                } else if (LicenseManager.getInstance().isRegistered()) {
                    throw new ADSSPException("adssp.login.common.error.license_limit_exceeded", new Object[]{no});
                }
            }
        }
        return true;
    }

    /**
     * Returns the domain to preselect for a login, together with its first DC. An admin who logged
     * in through the fixed built-in authentication domain gets the default domain. Anyone else
     * gets their own login domain, joined to its priority-1 DC row. The result is empty when
     * nothing matches.
     */
    public static Properties getSelectedDomain(Long loginId) {
        Properties p = new Properties();
        Table baseTable = Table.getTable(tableName);
        Table joinTable = Table.getTable(tableDCName);
        try {
            SelectQueryImpl sq = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[]{DOMAIN_NAME}, new String[]{DOMAIN_NAME}, Join.INNER_JOIN);
            sq.addJoin(join);
            Criteria crit = new Criteria(Column.getColumn(tableDCName, "PRIORITY_ID"), new Long(1L), QueryConstants.EQUAL);
            Criteria criter = null;
            Properties logonUserProps = ADAuthHandler.getLoginUserDetails(loginId);
            String domainName = logonUserProps.getProperty("LOGIN_DOMAIN_NAME");
            // The priority-1 DC condition is applied only on the own-domain branch. The
            // default-domain branch filters only on IS_DEFAULT_DOMAIN.
            if (!(ADSSPRoleHandler.isAdminUser(loginId) && domainName.equalsIgnoreCase("ADSelfService Plus Authentication"))) {
                criter = crit.and(new Criteria(Column.getColumn(tableName, DOMAIN_NAME), domainName, QueryConstants.EQUAL));
            } else {
                criter = new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL);
            }

            sq.setCriteria(criter);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getRow(tableName);
                domainName = (String) r.get(DOMAIN_NAME);
                p.put("DOMAIN_NAME", domainName);
                p.put("DOMAIN_DNS_NAME", (String) r.get("DOMAIN_DNS_NAME"));
                p.put("DOMAIN_FLAT_NAME", (String) r.get("DOMAIN_FLAT_NAME"));
                p.put("DOMAIN_DISPLAY_NAME", (String) r.get("DOMAIN_DISPLAY_NAME"));
                p.put("DEFAULT_NAMING_CONTEXT", (String) r.get("DEFAULT_NAMING_CONTEXT"));
                p.put("ROOT_DOMAIN_NAMING_CONTEXT", (String) r.get("ROOT_DOMAIN_NAMING_CONTEXT"));
                p.put("IS_DEFAULT_DOMAIN", (String) r.get("IS_DEFAULT_DOMAIN"));
                p.put("DOMAIN_CONTROLLER_NAME",DCConfigUtil.getFirstDC(domainName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Returns the domain flagged as default, or an empty string (not null) when none is flagged or
     * the query fails.
     */
    public static String getDefaultDomain() {
        String domainName = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get(tableName, criteria);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow(tableName);
                domainName = (String) r.get(DOMAIN_NAME);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainName;
    }

    /**
     * Searches the domains visible to loginId for the one flagged "true". If none is flagged, the
     * name of the last listed domain is returned; if there are none, an empty string.
     */
    public static String getDefaultDomain(Long loginId) {
        String domainName = "";
        try {
            JSONObject domains = getDomainsAndOUs(loginId, false);
            JSONArray domainList = domains.optJSONArray("domainList");
            for (int i=0; i<domainList.length(); i++) {
                JSONObject domainProps = domainList.optJSONObject(i);
                if(domainProps != null) {
                    domainName = domainProps.optString("DOMAIN_NAME");
                    String defaultDomain = domainProps.optString("IS_DEFAULT_DOMAIN");
                    if (defaultDomain.equals("true")) {
                        return domainName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainName;
    }

    /**
     * Creates the per-domain user, group and computer tables under the "adssp" module. Their
     * column definitions come from index-aligned DomainListener arrays. It returns false on the
     * first failure, and tables created before that failure are not removed.
     */
    public static boolean createDomainTables(String domainName) {
        try {
            String table[] = {DomainUtil.getDomainUserTableName(domainName), DomainUtil.getDomainGroupTableName(domainName), DomainUtil.getDomainComputerTableName(domainName)};
            String columns[][] = {DomainListener.userColumns, DomainListener.groupColumns, DomainListener.computerColumns};
            String desc[][] = {DomainListener.userDesc, DomainListener.groupDesc, DomainListener.computerDesc};
            String dataType[][] = {DomainListener.userDataType, DomainListener.groupDataType, DomainListener.computerDataType};
            int len[][] = {DomainListener.userLen, DomainListener.groupLen, DomainListener.computerLen};
            boolean nullable[][] = {DomainListener.userNullable, DomainListener.groupNullable, DomainListener.computerNullable};
            // The local tableName hides the static configuration-table field inside this loop.
            for (int j = 0; j < table.length; j++) {
                String tableName = table[j];
                TableDefinition tableDef = new TableDefinition();
                tableDef.setTableName(tableName);
                for (int i = 0; i < columns[j].length; i++) {
                    ColumnDefinition coldef = new ColumnDefinition();
                    coldef.setColumnName(columns[j][i]);
                    coldef.setDescription(desc[j][i]);
                    coldef.setDataType(dataType[j][i]);
                    // A length of -1 in the DomainListener arrays means no maximum length is set.
                    if (len[j][i] != -1) {
                        coldef.setMaxLength(len[j][i]);
                    }
                    // Each table's DOMAIN_NAME column defaults to the domain being created, so
                    // inserted rows carry it without setting it.
                    if (columns[j][i].equalsIgnoreCase(DOMAIN_NAME)) {
                        coldef.setDefaultValue(domainName);
                    }
                    if ((coldef.getDefaultValue() != null) && (dataType[j][i] == "BIGINT")) {
                        coldef.setDefaultValue(0L);
                    }
                    coldef.setNullable(nullable[j][i]);
                    tableDef.addColumnDefinition(coldef);
                }
                // OBJECT_GUID is the primary key of all three tables, so one object's GUID cannot
                // appear twice in a table.
                PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                pkDef.setName(tableName + "_PK");
                pkDef.addColumnName("OBJECT_GUID");
                pkDef.setTableName(tableName);
                tableDef.setPrimaryKey(pkDef);
                // Only the user table (index 0) gets an index, on SAM_ACCOUNT_NAME.
                if (j == 0) {
                    IndexDefinition iDef = new IndexDefinition();
                    iDef.addColumn("SAM_ACCOUNT_NAME");
                    String indexName = "SAMIndex" + tableName;
                    // The index name is cut to its first 59 characters when longer than 60. For
                    // example, "SAMIndex" plus a 55-character table name is 63 characters long and
                    // keeps 59.
                    if (indexName.length() > 60) {
                        indexName = indexName.substring(0, 59);
                    }
                    iDef.setName(indexName);
                    tableDef.addIndex(iDef);
                }
                CommonUtil.getPersistence().createTable("adssp", tableDef);
            }
            return true;
        } catch (Exception exce) {
            exce.printStackTrace();
            exce.getMessage();
        }
        return false;
    }

    /**
     * Adds the predefined secondary attributes for a new domain: mail, mobile and otherMobile. All
     * are enabled and marked predefined. The whole SSPSecondaryAttributes table is loaded so the
     * new rows can be written with one update.
     */
    public static void addDefaultSecAttributes(String domainName) {
        try {
            DataObject obj = CommonUtil.getPersistence().get("SSPSecondaryAttributes", (Criteria) null);
            Long order = 1l;
            int i = 0;
            for (i = 0; i < defSecondaryAttributes.length; i++) {
                Row r = new Row("SSPSecondaryAttributes");
                r.set(DOMAIN_NAME, domainName);
                if (defSecondaryAttributes[i].equalsIgnoreCase("mail")) {
                    r.set("ATTRIBUTE_TYPE", "MAIL");
                    r.set("ORDER_ID", 1l);
                } else {
                    r.set("ATTRIBUTE_TYPE", "MOBILE");
                    r.set("ORDER_ID", order++);
                }
                r.set("ATTRIBUTE_NAME", defSecondaryAttributes[i]);
                r.set("IS_ENABLED", true);
                r.set("IS_PREDEFINED", true);
                obj.addRow(r);
            }
            CommonUtil.getPersistence().update(obj);
        } catch (Exception exce) {
            exce.printStackTrace();
        }
    }

    /**
     * Queues the initial "add" population of the domain's data with DomainProcess as login 1,
     * keyed by the current time in milliseconds. It returns false only if queueing throws.
     */
    public static boolean populateTable(String domainName) {
        try {
            Long time = new Long(System.currentTimeMillis());
            DomainProcess.getInstance().process(time.toString(), domainName, 1l, "add", null);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks whether the domain object can be read with the given credentials and DC list. It
     * builds connection properties from dDetails, searches the default naming context for
     * objectClass=domainDNS, and returns true only when the first result has non-empty objectSID,
     * objectGUID, distinguishedName and canonicalName. Every other case, including exceptions,
     * returns false.
     */
    public static boolean isDomainDataFetchable(String domainName, Properties dDetails,ArrayList dcList) {
        boolean isFetchable = false;
        try {
            Properties details = new Properties();
            details.put("MESSAGE", dDetails.get("MESSAGE"));
            details.put("DOMAIN_FUNCTIONAL_LEVEL", dDetails.get("DOMAIN_FUNCTIONAL_LEVEL"));
            if(dDetails.get("USER_DOMAIN_FLAT_NAME") != null) {
                details.put("USER_DOMAIN_FLAT_NAME", dDetails.get("USER_DOMAIN_FLAT_NAME"));
            }
            details.put("IS_AUTHENTICATION_REQUIRED", dDetails.get("IS_AUTHENTICATION_REQUIRED"));
            if(dDetails.get("USER_DISTINGUISHED_NAME") != null) {
                details.put("USER_DISTINGUISHED_NAME", dDetails.get("USER_DISTINGUISHED_NAME"));
            }
            details.put("DOMAIN_FLAT_NAME", dDetails.get("DOMAIN_FLAT_NAME"));
            details.put("ROOT_DOMAIN_NAMING_CONTEXT", dDetails.get("ROOT_DOMAIN_NAMING_CONTEXT"));
            details.put("DOMAIN_DNS_NAME", dDetails.get("DOMAIN_DNS_NAME"));
            details.put("SSL", ADSSPPersUtil.checkLDAPSSL());
            details.put("IS_DEFAULT_DOMAIN", dDetails.get("IS_DEFAULT_DOMAIN"));
            details.put("CONFIGURATION_NAMING_CONTEXT", dDetails.get("CONFIGURATION_NAMING_CONTEXT"));
            details.put("USER_DOMAIN_DNS_NAME", dDetails.get("USER_DOMAIN_DNS_NAME"));
            details.put(DOMAIN_NAME, dDetails.get(DOMAIN_NAME));
            details.put("DOMAIN_DISPLAY_NAME", dDetails.get("DOMAIN_DISPLAY_NAME"));
            details.put("SCHEMA_NAMING_CONTEXT", dDetails.get("SCHEMA_NAMING_CONTEXT"));
            details.put("DOMAIN_CONTROLLER_LIST", dcList);
            details.put("NEED_DN", false);
            // The user domain for this bind is the domain's DNS name, whatever account format was
            // supplied.
            details.put("USER_DOMAIN_NAME", dDetails.get("DOMAIN_DNS_NAME"));
            if (dDetails.get("USER_NAME") != null) {
                details.put("USER_NAME", dDetails.get("USER_NAME"));
            }
            if (dDetails.get("PASSWORD") != null) {
                details.put("PASSWORD", dDetails.get("PASSWORD"));
            }

            details.put("DEFAULT_NAMING_CONTEXT", dDetails.get("DEFAULT_NAMING_CONTEXT"));
            ArrayList attributeList = new ArrayList();
            attributeList.add("objectSID");
            attributeList.add("objectGUID");
            attributeList.add("distinguishedName");
            attributeList.add("canonicalName");

            ArrayList domainPropsList = new ArrayList();
            String distinguishedName = (String) dDetails.get("DEFAULT_NAMING_CONTEXT");
            // The naming context is escaped with StringUtil.escapeDN before it is used as the
            // search base.
            domainPropsList = ADHandler.getObjectsWithOutListener(details, StringUtil.escapeDN(distinguishedName), attributeList, "(objectClass=domainDNS)");

            if (domainPropsList != null && !domainPropsList.isEmpty()) {
                Properties properties = (Properties) domainPropsList.get(0);
                ArrayList sidList = (ArrayList) properties.get("objectSID");
                ArrayList guidList = (ArrayList) properties.get("objectGUID");
                ArrayList dnList = (ArrayList) properties.get("distinguishedName");
                ArrayList canonList = (ArrayList) properties.get("canonicalName");

                if (sidList != null && !sidList.isEmpty()) {
                    if (guidList != null && !guidList.isEmpty()) {
                        if (dnList != null && !dnList.isEmpty()) {
                            if (canonList != null && !canonList.isEmpty()) {
                                isFetchable = true;
                            } else {
                                isFetchable = false;
                            }
                        } else {
                            isFetchable = false;
                        }
                    } else {
                        isFetchable = false;
                    }
                } else {
                    isFetchable = false;
                }
            } else {
                isFetchable = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFetchable;
    }

    /**
     * This method is used to get PSO attribute values
     * @param domainName the domainname
     * @param resultantPSO the resultant pso dn name
     * @param property the attribute requested
     * @return the attribute value
     */
    public static long getPSOProp(String domainName, String resultantPSO, String property) {
        // Returns -1 when the PSO row or the property is missing. A value that is not a Long makes
        // the cast throw, which is caught, so the result stays -1.
        long value = -1;
        try {
            Hashtable prop = getPSOProp(domainName, resultantPSO, new String[]{property});
            if (prop.containsKey(property)) {
                value = (Long) prop.get(property);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * This method is used to get PSO attribute values
     * @param domainName the domainname
     * @param resultantPSO the resultant pso dn name
     * @param properties the attribute requested
     * @return Hashtable the attribute values
     */
    public static Hashtable getPSOProp(String domainName, String resultantPSO, String[] properties) {
        // The requested property names are used directly as ADSMDomainPSObjects column names and
        // matched on DOMAIN_NAME and PSO_DIS_NAME. When the PSO is not stored, only an INFO line
        // is logged and an empty table is returned.
        Hashtable prop = new Hashtable();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMDomainPSObjects", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMDomainPSObjects", "PSO_DIS_NAME"), resultantPSO, QueryConstants.EQUAL));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainPSObjects", crit);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("ADSMDomainPSObjects");
                for(String property : properties){
                    prop.put(property, r.get(property));
                }
            } else {
                admangLogger.log(Level.INFO, "The specified PSO object [" + resultantPSO + "] is not in the table ADSMDomainPSObjects.\nReason: Domain Policies not refreshed recently or the credentials under Domain Settings doesn't have enough permissions to read PSO from Active Directory.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return prop;
    }

    /**
     * Worker started by startDomainDiscovery. It runs ADHandler.getValidDomains, then marks the
     * "DomainDiscovery" status row "true" (inserting the row if it is missing), and on a cold
     * start records INSTALL_TIME. Errors are printed, and the status then stays "false".
     */
    static class GetDomains implements Runnable {

        public void run() {
            try {
                ADHandler.getValidDomains();
                Column col = Column.getColumn("ADSMSchedulerStatus", "SCHEDULER_NAME");
                Criteria criteria = new Criteria(col, "DomainDiscovery", QueryConstants.EQUAL);
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMSchedulerStatus", criteria);
                Row row = new Row("ADSMSchedulerStatus");
                row.set("SCHEDULER_NAME", "DomainDiscovery");
                row.set("STATUS", "true");
                if (dataObj.isEmpty()) {
                    dataObj.addRow(row);
                    CommonUtil.getPersistence().add(dataObj);
                } else {
                    dataObj.updateRow(row);
                    CommonUtil.getPersistence().update(dataObj);
                }

                // INSTALL_TIME is recorded only on a cold start, as the current time in
                // milliseconds.
                if (PersistenceInitializer.isColdStart()) {
                    Long time = new Long(System.currentTimeMillis());
                    ADSSPPersUtil.updateSyMParameter("INSTALL_TIME", time.toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList getDomainList(){
        return getDomainList(true);
    }

    /**
     * Returns the DOMAIN_NAME values as built by CommonUtil.getList, limited to licensed domains
     * unless includeLicense is false.
     */
    public static ArrayList getDomainList(boolean includeLicense) {
        ArrayList domainList = new ArrayList();
        try {
            Criteria criter = includeLicense ? DomainUtil.getCriteriaForLicensedDomains() : null;
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMDomainConfiguration", criter);
            domainList = com.calvodex.adssp.server.util.CommonUtil.getList(dataObject, new String[]{DOMAIN_NAME}, "ADSMDomainConfiguration");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return domainList;
    }

    /**
     * Returns the Properties of each configured domain in the forest named by its root naming
     * context, carrying the six columns listed in props. It returns an empty list on no match or
     * error.
     */
    public static ArrayList getForestDomains(String rootDomainNamingContext, Long loginID) {
        ArrayList forestDomains = new ArrayList();
        try{
            Properties logonUserProps = null;
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "ROOT_DOMAIN_NAMING_CONTEXT"), rootDomainNamingContext, QueryConstants.EQUAL);
            // An admin under a free (non-tool) license, or with only one purchased domain, sees
            // only the default domain of the forest.
            if(ADSSPRoleHandler.isAdminUser(loginID) && ((LicenseManager.getInstance().isFree() && !LicenseManager.getInstance().isFreeTool()) || LicenseUtil.getPurchasedDomains() == 1)) {
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            String[] props = {DOMAIN_NAME, "DOMAIN_DISPLAY_NAME", "DOMAIN_DNS_NAME", "DOMAIN_FLAT_NAME", "DEFAULT_NAMING_CONTEXT", ROOT_DOMAIN_NAMING_CONTEXT};
            for(String string : props){
                query.addSelectColumn(Column.getColumn(tableName, string));
            }
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                forestDomains=com.calvodex.adssp.server.util.CommonUtil.getList(dataObj, props, tableName);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return forestDomains;
    }

    /**
     * Lists the current thread's login's visible domains for a selector. Each entry carries an
     * HTML-escaped display name as CLIENT_VALUE and the raw DOMAIN_NAME as SERVER_VALUE.
     */
    public static JSONArray getDomainListObject(){
        JSONArray configuredDomains = new JSONArray();
        try {
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            JSONObject domainOuList = getDomainsAndOUs(loginId, false);
            JSONArray domainList = (JSONArray) domainOuList.get("domainList");
            for(int i=0;i<domainList.length();i++) {
                JSONObject domainProp = (JSONObject) domainList.get(i);
                domainProp.put("CLIENT_VALUE",HtmlUtil.htmlEscape((String)domainProp.get("DOMAIN_DISPLAY_NAME")));
            domainProp.put("SERVER_VALUE",domainProp.get(DOMAIN_NAME));
                configuredDomains.put(domainProp);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return configuredDomains;
    }
    /** Names of the domains the login may use. */
    public static ArrayList<String> getAllowedDomainList(Long loginId) {
        ArrayList<String> allowedDomains = new ArrayList<String>();
        try {
            // Reuses getDomainsAndOUs without OUs, so the same login and license filtering
            // applies. Any failure gives the names collected so far.
            JSONArray domainList = getDomainsAndOUs(loginId, false).getJSONArray("domainList");
            for (int i=0; i<domainList.length(); i++) {
                allowedDomains.add(domainList.getJSONObject(i).getString(DOMAIN_NAME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allowedDomains;
    }

    /** Names of the domains the logged on user may use, with the other domains of their forests if asked. */
    public static ArrayList<String> getDomainNameList(boolean includeForestDomains) {
        Long loginId = AuthUtil.getUserCredential().getLoginId();
        ArrayList<String> domainNames = getAllowedDomainList(loginId);
        if (includeForestDomains) {
            // Iterates over a copy because forest domains are appended to domainNames during the
            // loop. contains keeps each name once. For example, allowed [A] in a forest of A and B
            // gives [A, B].
            for (String domainName : new ArrayList<String>(domainNames)) {
                for (Object forestDomain : getForestDomainNames(getDomainData(DOMAIN_NAME, domainName, ROOT_DOMAIN_NAMING_CONTEXT), loginId)) {
                    if (!domainNames.contains(forestDomain)) {
                        domainNames.add((String) forestDomain);
                    }
                }
            }
        }
        return domainNames;
    }

    /** Names of the domains in the forest of the domain that the logged on user may use. */
    public static ArrayList getForestDomainNameList(String domainName) {
        return getForestDomainNames(getDomainData(DOMAIN_NAME, domainName, ROOT_DOMAIN_NAMING_CONTEXT), AuthUtil.getUserCredential().getLoginId());
    }

    /** The forest's domains as getForestDomains lists them, with the CLIENT_VALUE and SERVER_VALUE of getDomainListObject. */
    public static JSONArray getForestDomainListObject(String rootDomainNamingContext, Long loginID) {
        JSONArray forestDomains = new JSONArray();
        for (Object domain : getForestDomains(rootDomainNamingContext, loginID)) {
            // Each Properties is converted to JSON. optString gives an empty CLIENT_VALUE when the
            // display name is absent.
            JSONObject domainProp = new JSONObject((Properties) domain);
            domainProp.put("CLIENT_VALUE", HtmlUtil.htmlEscape(domainProp.optString("DOMAIN_DISPLAY_NAME")));
            domainProp.put("SERVER_VALUE", domainProp.get(DOMAIN_NAME));
            forestDomains.put(domainProp);
        }
        return forestDomains;
    }

    /**
     * Returns the PSO's settings as display strings keyed by policyNames. Durations are shown in
     * days, hours, minutes and seconds, integers as decimal text, and other types as stored. The
     * result is empty when the PSO is not stored or on error.
     */
    public static Properties getPSOProp(String domainName, String psoName) {
        Properties prop = new Properties();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMDomainPSObjects", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("ADSMDomainPSObjects", "PSO_DIS_NAME"), psoName, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMDomainPSObjects", crit);
            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow("ADSMDomainPSObjects");
                // psoColNames is indexed with policyNames' index, so both arrays must list the
                // settings in the same order.
                for (int i = 0; i < policyNames.length; i++) {
                    String policyName = policyNames[i];
                    String columnName = psoColNames[i];
                    String columnType = r.getColumnType(columnName);
                    String columnValue;
                    if (columnType.equalsIgnoreCase("bigint")) {
                        columnValue = new String();
                        // Stored durations are negated and divided by 10000 to get milliseconds.
                        // For example, -864000000000 becomes 864000000000, then 86400000, which is
                        // 1 day.
                        Long maxPwdAge = -1L * (Long) r.get(columnName);
                        // Negating Long.MIN_VALUE overflows back to Long.MIN_VALUE, so the raw
                        // value is tested. That case is shown as "0".
                        if (((Long) r.get(columnName)) == Long.MIN_VALUE) {
                            maxPwdAge = 0L;
                            columnValue = maxPwdAge.toString();
                        } else if (maxPwdAge != Long.MIN_VALUE) {
                            maxPwdAge = maxPwdAge / 10000L;
                        }
                        ArrayList list = new ArrayList(Arrays.asList("${adssp.common.text.days}", "${adssp.common.text.hours}", "${adssp.common.text.minutes}", "${adssp.common.text.seconds}"));
                        ArrayList<Long> dateList = new ArrayList();
                        // The divisions split the milliseconds into whole days, then hours mod 24,
                        // minutes mod 60 and seconds mod 60. For example, 90061000 gives 1 day, 1
                        // hour, 1 minute and 1 second.
                        dateList.add(maxPwdAge / 86400000);
                        dateList.add((maxPwdAge / 3600000) % 24);
                        dateList.add((maxPwdAge / 60000) % 60);
                        dateList.add((maxPwdAge / 1000) % 60);
                        // Zero parts are left out and each part is followed by a space, so 1 day
                        // exactly is shown as "1 ${adssp.common.text.days} " with the label
                        // resolved later.
                        for (int j = 0; j < list.size(); j++) {
                            if (dateList.get(j) != 0) {
                                columnValue += Long.toString(dateList.get(j)) + " " + list.get(j) + " ";
                            }
                        }
                    } else if (columnType.equalsIgnoreCase("integer")) {
                        columnValue = Integer.toString((Integer) r.get(columnName));
                    } else {
                        columnValue = (String) r.get(columnName);
                    }
                    prop.setProperty(policyName, columnValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Names only: DOMAIN_NAME is taken from each Properties that getForestDomains returns, in the
     * same order.
     */
    public static ArrayList getForestDomainNames(String rootDomainNamingContext, Long loginID) {
        ArrayList forestDomains = new ArrayList();
        try {
            ArrayList forestDomainDetails = getForestDomains(rootDomainNamingContext, loginID);
            for(int i=0; i<forestDomainDetails.size(); i++) {
                Properties p = (Properties) forestDomainDetails.get(i);
                forestDomains.add((String) p.get(DOMAIN_NAME));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return forestDomains;
    }

    /**
     * Forest domain names for the current thread's login. It returns an empty list when there is
     * no credential or the login's domain cannot be resolved.
     */
    public static ArrayList getForestDomainNames() {
        ArrayList domainsList = new ArrayList();
            Credential cred = AuthUtil.getUserCredential();
            if (cred != null) {
                Long loggedOnLoginId = cred.getLoginId();
                String loggedInDomainName = DomainHandler.getDomainName(loggedOnLoginId);
                if (loggedInDomainName != null) {
                 return getForestDomainNames(DomainHandler.getDomainData(DOMAIN_NAME, loggedInDomainName, ROOT_DOMAIN_NAMING_CONTEXT), loggedOnLoginId);
                }
            }
        return domainsList;
    }

    /**
     * Unlike the other overloads, this returns the full Properties entries from getForestDomains,
     * not bare names. Both the configuration lookup and the forest filter use login 1.
     */
    public static ArrayList getForestDomainNames(String domainName) {
        ArrayList domainsList = new ArrayList();
        try {
            Properties domainProperties = DomainHandler.getConfiguredValues(domainName,new Long(1L));
            String rootDomainDN = (String) domainProperties.get(ROOT_DOMAIN_NAMING_CONTEXT);
            domainsList = DomainHandler.getForestDomains(rootDomainDN, new Long(1L));

        } catch(Exception e){
            e.printStackTrace();
        }
        return domainsList;
    }

    /**
     * Returns every column of the first configured domain whose DNS name, flat name or DOMAIN_NAME
     * matches, case-insensitively. Putting a null into a JSONObject removes the key, so null
     * columns are absent. The result is empty when nothing matches.
     */
    public static JSONObject getDomainDetails(String domainName) {
        JSONObject  domainDetails = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
            criteria = criteria.or(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false);
            criteria = criteria.or(Column.getColumn(tableName, DOMAIN_NAME), domainName, QueryConstants.EQUAL, false);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow(tableName);
                List<String> columns = row.getColumns();
                for(String col: columns) {
                    domainDetails.put(col, (row.get(col)));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return domainDetails;
    }

    public static synchronized void addToSSQueue(String domainName, String userName, String operation) {
        ArrayList<String> arr = selfServiceQueue.get(domainName+"\\"+userName);
        if(arr == null) {
            arr = new ArrayList<String>();
        }
        arr.add(operation);
        selfServiceQueue.put(domainName+"\\"+userName, arr);
    }

    /**
     * Removes one occurrence of the operation. A user with no list, or an operation not present,
     * leaves the queue unchanged.
     */
    public static synchronized void removeFromSSQueue(String domainName, String userName, String operation) {
        ArrayList<String> arr = selfServiceQueue.get(domainName+"\\"+userName);
        if(arr != null) {
            arr.remove(operation);
            selfServiceQueue.put(domainName+"\\"+userName, arr);
        }
    }

    /**
     * Single-operation form of the check below.
     */
    public static boolean isSSOperationExist(String domainName, String userName, String operation) {
        ArrayList<String> operations = new ArrayList<String>();
        operations.add(operation);
        return isSSOperationExist(domainName, userName, operations);
    }

    /**
     * Returns true when any of the given operations is pending for the user, and false when the
     * user has no entry or an empty list.
     */
    public static synchronized boolean isSSOperationExist(String domainName, String userName, ArrayList<String> operations) {
        ArrayList<String> arr = selfServiceQueue.get(domainName+"\\"+userName);
        if(arr != null) {
            for(String operation : operations) {
                if(arr.contains(operation)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the DOMAIN_NAME of the PolicyConfiguration row with this POLICY_ID, or null when
     * there is no such row or the query fails.
     */
    public static String getDomainNameFromPolicyId(Long policyId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("PolicyConfiguration", criteria);
            if(dataObject.isEmpty()) {
                return null;
            }
            return (String)dataObject.getFirstRow("PolicyConfiguration").get(DOMAIN_NAME);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Replaces the stored service account of several domains. Each entry gives DOMAIN_NAME,
     * USER_NAME and USER_PASSWORD, and each domain is verified with isDomainDataFetchable before
     * its row is saved. The per-domain results are JSON strings in DOMAINS, keyed by resolved
     * domain name. The top-level STATUS is "SUCCESS" whenever at least one result was recorded,
     * even if every domain failed.
     */
    public static JSONObject updateDomainCredential(JSONArray domainsList) throws Exception{
        JSONObject responseObject = new JSONObject();
        JSONObject domainUpdateStatus = new JSONObject();
        try {
            for (int i=0; i<domainsList.length(); i++){

                JSONObject eachDomain = (JSONObject) domainsList.get(i);
                String domainName = eachDomain.optString("DOMAIN_NAME", null);

                // Entries without a DOMAIN_NAME all share the "--" key, so only one INVALID_DOMAIN
                // result is kept however many entries lack a name.
                if(domainName == null){
                    domainUpdateStatus.put("--", "{\"DOMAIN_STATUS\":\"FAILURE\",\"ERROR_MSG\":\"INVALID_DOMAIN\"}");
                    continue;
                }
                try {
                    // The input may be the flat name, the DNS name or the configured name. The
                    // matched row's DOMAIN_NAME then replaces it, so results are keyed by the
                    // configured name.
                    Criteria domainCrit = new Criteria(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL);
                    domainCrit=domainCrit.or(new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL));
                    domainCrit=domainCrit.or(new Criteria(Column.getColumn(tableName, DOMAIN_NAME), domainName, QueryConstants.EQUAL));
                    DataObject obj = CommonUtil.getPersistence().get(tableName, domainCrit);
                    if (obj.isEmpty()) {
                        domainUpdateStatus.put(domainName, "{\"DOMAIN_STATUS\":\"FAILURE\",\"ERROR_MSG\":\"DOMAIN_NOT_AVAILABLE\"}");
                        continue;
                    }

                    Row firstMatchedDomain = obj.getFirstRow(tableName);
                    domainName= (String) firstMatchedDomain.get(DOMAIN_NAME);

                    // Loads the current settings as login 1 to get the DC list, then puts the new
                    // account and password over them for the check.
                    Properties domainDetails = DomainHandler.getConfiguredValues(domainName, 1l);

                    String userDistinguishedName = eachDomain.optString("USER_NAME");
                    String userPassword = eachDomain.optString("USER_PASSWORD");
                    String userDomainName = parseUsername(userDistinguishedName);
                    ArrayList dcList = (ArrayList) domainDetails.get("DOMAIN_CONTROLLER_LIST");

                    domainDetails.put("PASSWORD", userPassword);
                    domainDetails.put("USER_NAME", userDomainName);
                    domainDetails.put("USER_DISTINGUISHED_NAME", userDistinguishedName);

                    // Only credentials that can read the domain object are saved, and saving also
                    // sets IS_AUTHENTICATION_REQUIRED to "true".
                    Boolean isDomainDataFetchable = isDomainDataFetchable(domainName, domainDetails, dcList);
                    if(isDomainDataFetchable){
                        Row domainRow = obj.getFirstRow(tableName);
                        domainRow.set("USER_NAME", userDomainName);
                        domainRow.set("PASSWORD", userPassword);
                        domainRow.set("USER_DISTINGUISHED_NAME", userDistinguishedName);
                        domainRow.set("IS_AUTHENTICATION_REQUIRED", "true");
                        obj.updateRow(domainRow);
                        CommonUtil.getPersistence().update(obj);
                        domainUpdateStatus.put(domainName, "{\"DOMAIN_STATUS\":\"SUCCESS\"}");
                    }else{
                        domainUpdateStatus.put(domainName, "{\"DOMAIN_STATUS\":\"FAILURE\",\"ERROR_MSG\":\"INVALID_OR_INSUFFICIENT_CREDENTIAL\"}");
                    }
                } catch (Exception domainException) {
                    domainException.printStackTrace();
                    domainUpdateStatus.put(domainName, "{\"DOMAIN_STATUS\":\"FAILURE\",\"ERROR_MSG\":\"FAILURE_IN_SERVER\"}");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            // Runs even if the loop throws: any recorded per-domain result gives SUCCESS, and an
            // empty result gives FAILURE with FAILURE_IN_SERVER.
            if(domainUpdateStatus.length() > 0){
                responseObject.put("STATUS", "SUCCESS");
                responseObject.put("DOMAINS", domainUpdateStatus);
            }else{
                responseObject.put("STATUS", "FAILURE");
                responseObject.put("ERROR_MSG", "FAILURE_IN_SERVER");
            }
        }
        return responseObject;
    }

    private static String parseUsername(String userDNName){
        String userName = null;
        if(userDNName != null) {
            if (userDNName.contains("@")) {
                int pos = userDNName.indexOf('@');
                userName = userDNName.substring(0, pos);
            } else if (userDNName.contains("\\")) {
                int pos = userDNName.indexOf('\\');
                userName = userDNName.substring(pos + 1, userDNName.length());
            }else{
                return userDNName;
            }
        }
        return userName;
    }
   
}
