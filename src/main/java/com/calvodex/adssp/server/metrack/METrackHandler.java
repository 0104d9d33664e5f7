/*
 * Gathers product usage figures for tracking by reading configuration and audit tables and filling
 * Properties objects or Vectors of them, and keeps a per-URL click counter. Most static methods
 * stand alone: each runs its own queries, writes keys into the Properties it is given or returns a
 * new collection, and logs and swallows its own exceptions, so a failed metric leaves its key
 * unset or returns an empty or partial result. Only the click counter has shared state. The
 * singleton loads every METrackURL row once when it is built, updateClicks raises counts on that
 * cached DataObject and writes it back, and getUrlCount later reads the stored counts from the
 * database.
 */
package com.calvodex.adssp.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.ConnectionHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.me.tools.zcutil.METrack;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class METrackHandler {

    /**
     * Logger shared by the static and instance methods; several methods log only the exception
     * message at INFO rather than a stack trace.
     */
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built handler to
     * other threads.
     */
    private static volatile METrackHandler handler = null;

    /**
     * Cached METrackURL rows, loaded once by the constructor through getURLs and then changed in
     * memory by updateClicks and written back by update or updateClicks.
     */
    private DataObject dataObj = null;

    private METrackHandler() {
        // The cache is filled here, so METrackURL rows added after the singleton exists are not
        // tracked until the process restarts.
        getURLs();
    }

    public static METrackHandler getInstance() {
        // The first check skips the lock once the instance exists, and the second check inside the
        // lock stops two threads that both saw null from each building an instance.
        if (handler == null) {
            synchronized(METrackHandler.class) {
                if (handler == null) {
                    handler = new METrackHandler();
                }
            }
        }
        return handler;
    }

    /**
     * Copies the connection proxy settings into the host, username, port and password keys. It
     * returns an empty Properties when no proxy is configured or the lookup throws.
     */
    public static Properties getProxySettings() {
        Properties MEProxyProp = new Properties();

        try {
            JSONObject proxyProp = ConnectionHandler.getProxySettings();
            // A missing individual field becomes an empty string through optString rather than
            // being left out.
            if (proxyProp != null && proxyProp.length() > 0) {
                MEProxyProp.setProperty("host", proxyProp.optString("SERVER_NAME"));
                MEProxyProp.setProperty("username", proxyProp.optString("USER_NAME"));
                MEProxyProp.setProperty("port", proxyProp.optString("PORT"));
                MEProxyProp.setProperty(("password"), proxyProp.optString("PASSWORD"));
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }

        return MEProxyProp;
    }

    /**
     * Reads the stored click count for a URL that matches exactly. Any failure, such as no
     * matching row, is logged and yields 0.
     */
    public static Long getUrlCount(final String URL) {
        Long count = 0L;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("METrackURL", "URL"), URL, QueryConstants.EQUAL);
            final DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("METrackURL", criteria);
            count = (Long)obj.getFirstValue("METrackURL", "NO_OF_CLICKS");
        }
        catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
        return count;
    }

    /**
     * Sets the scheduled task's ADMIN_STATUS to 3 when status is true and to 4 when it is false,
     * saves it, and then enables or disables METrack to match. Nothing changes when no task has
     * that id.
     */
    public static void changeSchedulerStatus(long scheduleId, boolean status) {
        try {
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("Scheduled_Task", c);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("Scheduled_Task");
                r.set("ADMIN_STATUS", (status) ? 3 : 4);
                obj.updateRow(r);
                CommonUtil.getPersistence(new boolean[0]).update(obj);
                out.log(Level.INFO, "Scheduler Disabled for " + scheduleId);
                // METrack is switched only after the database update succeeds; an exception from
                // the update skips this step.
                if (status) {
                    METrack.enable();
                } else {
                    METrack.disable();
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception occurred while changing scheduler status : " + scheduleId + " with exception : " + e);
        }
    }

    /**
     * Counts rows whose columns key[i] equal value[i], summed over every lookup table listed for
     * tableName in SSPMETATABLE and over tableName itself. key and value are parallel arrays and
     * need at least one entry. An empty key array throws on key[0], which is caught and leaves
     * count at 0.
     */
    public static int getCount (String[] key, String[] value, String tableName) {
        int count = 0;
        RelationalAPI relationalAPI = null;
        Connection connect = null;
        Statement stmt = null;
        ResultSet rsltSet = null;
        DataSet dataSet = null;
        try{
            relationalAPI = RelationalAPI.getInstance();
            connect = relationalAPI.getConnection();
            stmt = connect.createStatement();
            rsltSet = null;
            String lookUpTableName = null;
            Criteria crit = new Criteria(Column.getColumn("SSPMETATABLE", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("SSPMETATABLE", crit);
            // With no SSPMETATABLE rows the lookup pass is skipped, and only tableName itself is
            // counted below.
            if (!obj.isEmpty()) {
                Iterator it = obj.getRows("SSPMETATABLE");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    lookUpTableName = (String) r.get("LOOKUP_TABLENAME");
                    // values are quoted SQL literals, so embedded quotes are doubled
                    StringBuffer cntQuery = new StringBuffer("SELECT count(*) FROM ").append(lookUpTableName).append(" WHERE ").append(key[0]).append("= '").append(String.valueOf(value[0]).replace("'", "''")).append("' ");
                    for(int i=1; i<key.length; i++) {
                        cntQuery.append(" AND ");
                        cntQuery.append(key[i]);
                        cntQuery.append("= '");
                        cntQuery.append(String.valueOf(value[i]).replace("'", "''"));
                        cntQuery.append("' ");
                    }
                    // One Statement is reused for every lookup table query.
                    rsltSet = QueryUtil.executeQuery("Getting count from tables", stmt, cntQuery.toString());
                    while(rsltSet.next()) {
                        // The count comes back as a string and is parsed, so it is added to the
                        // counts of earlier lookup tables.
                        count = count + Integer.parseInt(rsltSet.getString(1));
                    }
                }
            }
            // The second pass counts tableName directly through the query API, so the total is
            // lookup rows plus base rows.
            lookUpTableName = new String(tableName);
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(lookUpTableName));
            // A null table with column "*" and count() gives a count(*) select column.
            Column col =  Column.getColumn(null, "*").count();
            sq.addSelectColumn(col);
            Criteria criteria = new Criteria(Column.getColumn(lookUpTableName, key[0]), value[0], QueryConstants.EQUAL);
            for(int i=1; i<key.length; i++) {
                // Each extra key/value pair is ANDed on, matching the conditions of the SQL text
                // built above.
                criteria = criteria.and(new Criteria(Column.getColumn(lookUpTableName, key[i]), value[i], QueryConstants.EQUAL));
            }
            sq.setCriteria(criteria);
            dataSet = relationalAPI.executeQuery(sq, connect);
            while(dataSet.next()) {
                count += ((Integer) dataSet.getValue(1)).intValue();
            }
            // The DataSet is closed here and again in finally, and the second close's exception,
            // if any, is only printed.
            dataSet.close();
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        } finally{
            // Resources are released in reverse order of opening, and each close has its own try
            // so one failing close does not skip the rest.
            if(dataSet != null) {
                try {
                    dataSet.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(rsltSet != null) {
                try {
                    rsltSet.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(connect != null) {
                try {
                    connect.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return count;
    }

    /**
     * Counts users who hold the role named techPosition. The inner joins keep only mappings that have
     * both a role row and a login row.
     */
    public static int getTechnicianCount(String techPosition, boolean domainFlag) {
        DataSet dataset = null;
        Connection connection = null;
        try {
            Table table = new Table("ADMPUsersRoleMapping");
            SelectQueryImpl sq = new SelectQueryImpl(table);
            sq.addJoin(new Join(Table.getTable("ADMPUsersRoleMapping"), Table.getTable("ADMPRoles"), new String[] { "ADMP_ROLE_ID" }, new String[] { "ADMP_ROLE_ID" }, Join.INNER_JOIN));
            sq.addJoin(new Join(Table.getTable("ADMPUsersRoleMapping"), Table.getTable("AaaLogin"), new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
            // A null table with "*" and count() selects count(*) over the joined rows.
            final Column column = Column.getColumn((String)null, "*");
            sq.addSelectColumn(column.count());
            Criteria crit = new Criteria(new Column("ADMPRoles", "ADMP_ROLE_NAME"), techPosition, QueryConstants.EQUAL);
            // NOT_EQUAL is the negation of EQUAL. With domainFlag true,
            // only logins outside "ADSelfService Plus Authentication" are counted. With it false,
            // only that domain is counted.
            int critFlag = domainFlag ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL;
			crit = crit.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), "ADSelfService Plus Authentication", critFlag));
            sq.setCriteria(crit);
            final RelationalAPI relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();
            dataset = relApi.executeQuery(sq, connection);
            // count(*) gives exactly one row, so only the first is read; the value is unboxed
            // through the int cast.
            if (dataset.next()) {
                return (int)dataset.getValue(1);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure reports 0, the same as no matching users.
            return 0;
        }
        finally {
            DBUtil.closeQuietly(connection, dataset);
        }
        return 0;
    }

    /**
     * Records logon agent install counts per platform. Windows uses the "*windows*" pattern and
     * Mac the "mac os x" value, and Linux is the sum of the counts for every entry in
     * LINUX_DISTROS.
     */
    public static void setGINAInstallCount(final Properties pro) {
        pro.put("GINA_WINDOWS", LogonAgentInstallationHandler.getGINAInstallCount("*windows*"));
        pro.put("GINA_MAC", LogonAgentInstallationHandler.getGINAInstallCount("mac os x"));
        final ArrayList list = LogonAgentInstallationHandler.LINUX_DISTROS;
        int linuxInstalledCount = 0;
        // With an empty LINUX_DISTROS list GINA_LINUX is 0.
        for (int index = 0; index < list.size(); ++index) {
            linuxInstalledCount += LogonAgentInstallationHandler.getGINAInstallCount((String) list.get(index));
        }
        pro.put("GINA_LINUX", linuxInstalledCount);
    }

    /**
     * Builds AUTO_UNRESTRICT as a comma-separated list of unrestriction options, merged over all
     * SSPStaleAccountUnrestriction rows.
     */
    public static void setUnrestrictSchedulerData(Properties pro) {
        String unrestrictData = "";
        try {
            DataObject dob = CommonUtil.getPersistence(new boolean[0]).get("SSPStaleAccountUnrestriction", (Criteria) null);
            Long flags = 0L;
            if (!dob.isEmpty()) {
                for (Iterator it = dob.getRows("SSPStaleAccountUnrestriction"); it.hasNext(); ) {
                    Row r = (Row) it.next();
                    flags = (Long) r.get("UNRESTRICTION_FLAGS");
                    // Bits 1, 2, 4 and 8 of the flags map to the four names, and the indexOf check
                    // adds each name once even when several rows set it. Flags 5 gives
                    // "ACCOUNT_ENABLED,EXPIRATION_CHANGES,".
                    unrestrictData = unrestrictData + ((((flags & 1) != 0) && (unrestrictData.indexOf("ACCOUNT_ENABLED") == -1)) ? "ACCOUNT_ENABLED," : "");
                    unrestrictData = unrestrictData + ((((flags & 2) != 0) && (unrestrictData.indexOf("SMARTCARD_DISABLED") == -1)) ? "SMARTCARD_DISABLED," : "");
                    unrestrictData = unrestrictData + ((((flags & 4) != 0) && (unrestrictData.indexOf("EXPIRATION_CHANGES") == -1)) ? "EXPIRATION_CHANGES," : "");
                    unrestrictData = unrestrictData + ((((flags & 8) != 0) && (unrestrictData.indexOf("LOGGED_IN_CHANGES") == -1)) ? "LOGGED_IN_CHANGES," : "");
                }
            } else {
                // With no rows the value is "- ", so dropping the last character below leaves "-".
                unrestrictData = "- ";
            }
            // Removes the trailing comma, or the trailing space for an empty table. If rows exist
            // but none sets a known bit, the string is empty, substring throws, and
            // AUTO_UNRESTRICT is not set.
            pro.put("AUTO_UNRESTRICT", unrestrictData.substring(0, unrestrictData.length() - 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the enabled IAM application configurations grouped by display name. Each group gives
     * one Properties with the shared UNIQUE_ID, the name as Entity, the number of configurations
     * as Countvalue and their module names.
     */
    public static Vector<Properties> getConfiguredIAMApps() {
        final Vector<Properties> record = new Vector<Properties>();
        // Every Properties from one call carries the same timestamp as UNIQUE_ID, which ties the
        // records of one run together.
        final Long uniqueId = System.currentTimeMillis();
        final String configTable = "IDMFAppConfig";
        final String samlConfigTable = "IDMFSamlConfigProps";
        final String APP_CONFIG_ID = "APP_CONFIG_ID";
        final String appTable = "IDMFApplications";
        final String appPropsTable = "IDMFApplicationProps";
        final String appConfigParamsTable = "IDMFAppConfigParams";
        final String APP_ID = "APP_ID";
        final String APP_NAME = "APP_NAME";
        final String IS_CUSTOM_APP = "IS_CUSTOM_APP";
        final String APPLICATION_NAME = "APPLICATION_NAME";
        Connection connection = null;
        DataSet ds = null;
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(configTable));
            final Criteria enabledAppCrit = new Criteria(Column.getColumn(configTable, "IS_ENABLED"), "true", QueryConstants.EQUAL);
            selectQuery.setCriteria(enabledAppCrit);
            selectQuery.addSelectColumn(Column.getColumn(configTable, APP_CONFIG_ID));
            selectQuery.addSelectColumn(Column.getColumn(configTable, APP_ID));
            selectQuery.addSelectColumn(Column.getColumn(configTable, APPLICATION_NAME));
            selectQuery.addSelectColumn(Column.getColumn(appTable, APP_NAME));
            selectQuery.addSelectColumn(Column.getColumn(appPropsTable, IS_CUSTOM_APP));
            // Left joins keep enabled configurations even when their application or application
            // properties row is absent.
            selectQuery.addJoin(new Join(Table.getTable(configTable), Table.getTable(appTable), new String[] { APP_ID }, new String[] { APP_ID }, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(Table.getTable(configTable), Table.getTable(appPropsTable), new String[] { APP_ID }, new String[] { APP_ID }, Join.LEFT_JOIN));
            final RelationalAPI relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();
            final JSONObject eachAppConfigDetails = new JSONObject();
            ds = relApi.executeQuery(selectQuery, connection);
            while (ds.next()) {
                String appName = (String) ds.getValue(APP_NAME);
                // Custom SAML apps are grouped by their own configured name with a suffix, while
                // other apps group under the shared application name.
                if ((boolean)ds.getValue(IS_CUSTOM_APP)) {
                    appName = (String) ds.getValue(APPLICATION_NAME) + " - Custom SAML App";
                }
                final Long appConfigId = (Long) ds.getValue(APP_CONFIG_ID);
                Criteria configParamMatchCrit = new Criteria(Column.getColumn(appConfigParamsTable, APP_CONFIG_ID), appConfigId, QueryConstants.EQUAL);
                configParamMatchCrit = configParamMatchCrit.and(new Criteria(Column.getColumn(appConfigParamsTable, "PARAM_NAME"), "MODULES", QueryConstants.EQUAL));
                // MODULES is looked up once for each configuration row, through a separate query
                // per row.
                final String modules = (String) DBUtil.getColumnValue(appConfigParamsTable, "PARAM_VALUE", configParamMatchCrit);
                if (!eachAppConfigDetails.has(appName)) {
                    // The first configuration of a name starts COUNT at 1, and later ones raise it
                    // and append their module ids after a comma. Two configurations with "1" and
                    // "3" give COUNT 2 and MODULES "1,3".
                    eachAppConfigDetails.put(appName, new JSONObject().put("COUNT", 1).put("MODULES", modules));
                }
                else {
                    final JSONObject eachConfig = eachAppConfigDetails.getJSONObject(appName);
                    eachConfig.put("COUNT", eachConfig.getInt("COUNT") + 1);
                    eachConfig.put("MODULES", eachConfig.getString("MODULES") + "," + modules);
                }
            }
            final Iterator eachConfigIteration = eachAppConfigDetails.keys();
            while (eachConfigIteration.hasNext()) {
                final String appName = (String)eachConfigIteration.next();
                final Properties pro = new Properties();
                pro.put("UNIQUE_ID", uniqueId);
                pro.put("Entity", appName);
                pro.put("Countvalue", eachAppConfigDetails.getJSONObject(appName).optInt("COUNT", 0));
                final String moduleId = eachAppConfigDetails.getJSONObject(appName).optString("MODULES", "");
                String moduleVal = "";
                // The comma-joined ids are split back into single ids. Ids other than 1, 2 and 3
                // add nothing.
                final String[] moduleIdBits = moduleId.split(",");
                for (int i = 0; i < moduleIdBits.length; ++i) {
                    final String eachModuleId = moduleIdBits[i];
                    if (eachModuleId.equalsIgnoreCase("1")) {
                        moduleVal += "SSO,";
                    }
                    else if (eachModuleId.equalsIgnoreCase("2")) {
                        moduleVal += "PASSWORD_SYNC,";
                    }
                    else if (eachModuleId.equalsIgnoreCase("3")) {
                        // Id 3 adds both names, so ids "1,3" give "SSO,PASSWORD_SYNC,SSO,".
                        // Repeats and the trailing comma are kept.
                        moduleVal = moduleVal + "PASSWORD_SYNC," + "SSO" + ",";
                    }
                }
                pro.put("MODULES", moduleVal);
                record.add(pro);
            }
            out.log(Level.INFO, "IAM App Data " + record);
        }
        catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
        finally {
            DBUtil.closeQuietly(connection, ds);
        }
        return record;
    }

    /**
     * Reports each locale that has at least one user, with its display name and user count, all
     * records sharing one UNIQUE_ID timestamp.
     */
    public static Vector<Properties> getConfiguredLocales()
    {
        Vector<Properties> record = new Vector<Properties>();
        try {
            List<String> tableList = new ArrayList<String>();
            tableList.add("LocaleDetails");
            tableList.add("User_Locale");
            Long uniqueId = System.currentTimeMillis();
            Iterator<Row> uLocale;
            Row r;
            // Both tables are loaded in full in one call, and User_Locale is then filtered in
            // memory for each locale instead of being queried again.
            DataObject dO = CommonUtil.getPersistence(new boolean[0]).get(tableList, (Criteria) null);
            for (Iterator<Row> it = dO.getRows("LocaleDetails"); it.hasNext(); ) {
                r = it.next();
                int localeCount = 0;
                Criteria c = new Criteria(Column.getColumn("User_Locale", "LOCALE_ID"), (Long) r.get("LOCALE_ID"), QueryConstants.EQUAL);
                uLocale = dO.getRows("User_Locale", c);
                while (uLocale.hasNext()) {
                    uLocale.next();
                    localeCount++;
                }
                // Locales with no users are left out of the result.
                if (localeCount > 0) {
                    Properties pro = new Properties();
                    pro.put("UNIQUE_ID", uniqueId);
                    pro.put("Locale", (String) r.get("LOCALE_DISPLAY"));
                    pro.put("Countvalue", localeCount);
                    record.add(pro);
                }
            }
            out.log(Level.INFO, "Language Data " + record);
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
        return record;
    }

    /**
     * Returns one Properties per ADSRUMAudit row describing an update: product name, version,
     * build, time applied, status and contact emails. For the row that matches the current
     * product's last failed upgrade, it also uploads logs and records their URL.
     */
    public static Vector rumAudit() {
        Logger logger = Logger.getLogger("ADSLogger");
        logger.log(Level.INFO,"rumAudit called");
        Vector<Properties> adsVec=new Vector<Properties>();
        try {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            String productName = CommonUtil.getProductName();
            Long lastFailedPPM = null;
            // lastFailedPPM stays null unless a previous upgrade failed and its details carry
            // BUILD_NO, and in that case no row takes the upload branch.
            if (RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
                JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
                if(failedDetails.has("BUILD_NO")) {
                    lastFailedPPM = failedDetails.getLong("BUILD_NO");
                }
            }
            Persistence per = CommonUtil.getPersistence(new boolean[0]);
            DataObject obj = per.get("ADSRUMAudit", (Criteria)null);
            DataObject productsObj = per.get("ADSProducts", (Criteria)null);
            if(!obj.isEmpty()) {
                Iterator it = obj.getRows("ADSRUMAudit");
                // License and mail settings are read once, before the loop, and the same emails go
                // into every row.
                JSONObject license = LicenseManager.getLicenseDetails();
                JSONObject mail = MailHandler.getMailSettings();
                while (it.hasNext()) {
                    Properties pro = new Properties();
                    Row row = (Row)it.next();
                    Long rumBuildNo = (Long)row.get("BUILD_NO");
                    // Each audit row's PRODUCT_ID is resolved against the ADSProducts rows loaded
                    // above. An audit row with no matching product makes productRow null, which
                    // ends the loop through the catch and returns the rows gathered so far.
                    Row productRow = productsObj.getRow("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"),((Long)row.get("PRODUCT_ID")).longValue(), QueryConstants.EQUAL)) ;
                    String rumProuductName = (String)productRow.get("PRODUCT_NAME");
                    pro.put("PRODUCT_NAME",rumProuductName);
                    pro.put("VERSION", (String)row.get("VERSION"));
                    pro.put("BUILD_NO", rumBuildNo);
                    // The time is shown as day, full month name, year, AM/PM marker and 24-hour
                    // time.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
                    Date installedOn = new Date(((Long) row.get("UPDATED_TIME")).longValue());
                    pro.put("UPDATED_TIME", dateFormat.format(installedOn));
                    pro.put("STATUS", row.get("STATUS"));
                    pro.put("STATUS_MESSAGE", (String)row.get("STATUS_MESSAGE"));
                    pro.put("CUSTOMER_EMAIL", license.has("LICENSE_MAIL_ID") ? license.getString("LICENSE_MAIL_ID") : "NA");
                    pro.put("ADMIN_EMAIL", mail.has("ADMIN_MAIL_ID") ? mail.getString("ADMIN_MAIL_ID") : "NA");
                    // Logs are uploaded only for the row whose build equals the last failed build,
                    // whose product is the running product, and whose logs are not yet marked
                    // uploaded.
                    if (lastFailedPPM != null && rumBuildNo.compareTo(lastFailedPPM) == 0 && productName.equalsIgnoreCase(rumProuductName) && !BonitasUpload.isLogsUploaded(rumBuildNo)) {
                        String fromAddress = rb.getString("adssp.tab.talkback.text.mailid");
	                    	String toAddress = rb.getString("adssp.tab.talkback.text.mailid");
	                    	// The sender is the license email when there is one, otherwise the
	                    	// admin email, otherwise the resource-bundle address that is also used
	                    	// as the recipient.
	                    	if (pro.getProperty("CUSTOMER_EMAIL") != "NA") {
	                    		fromAddress = pro.getProperty("CUSTOMER_EMAIL");
	                    	} else if (pro.getProperty("ADMIN_EMAIL") != "NA") {
	                    		fromAddress = pro.getProperty("ADMIN_EMAIL");
	                    	}
	                    	
						String failedBuildNo =  row.get("BUILD_NO").toString();
						Boolean informCustomer = false;
						String messageContent = "PPM Migration has been failed for the Customer";
						String logURL = BonitasUpload.uploadAndGetBonitasURL(fromAddress, toAddress, messageContent, informCustomer, failedBuildNo);
						// LOGS_URL is set only on the row that took the upload branch, with "NA"
						// when the upload gives no URL.
						pro.put("LOGS_URL", (logURL != null) ? logURL : "NA");
					}
                    adsVec.add(pro);
                }
                out.log(Level.INFO, "RUM App Data " + adsVec);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO,"error in rumAudit()");
        }
        return adsVec;
    }
    
    
    /**
     * Joins every ATTRIBUTE_NAME in SSPSecondaryAttributes with commas and no trailing comma.
     * Returns an empty string when there are none or the read fails.
     */
    public static String getSecAttributes() 
    {
		String secondaryAttributes = "";
    	try {
    		DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("SSPSecondaryAttributes",(Criteria)null);
    		if(!dataObj.isEmpty()) {
    			for (Iterator iterator = dataObj.getRows("SSPSecondaryAttributes"); iterator.hasNext();) {
    				Row row = (Row) iterator.next();
    				// A comma goes before every name except the first, since the string is still
    				// empty only before the first one.
    				if(!secondaryAttributes.equalsIgnoreCase("")) {
    					secondaryAttributes += ",";
    				}
    				secondaryAttributes += (String)row.get("ATTRIBUTE_NAME");
                }
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		return secondaryAttributes;
    }

    /**
     * For each row of SSPAuthenticators, stores the number of enabled SSPEnrollmentSettings rows
     * for that authenticator under its tracking key.
     */
    public static void setMultiFactorAuthenticators(final Properties pro) {
        try {
            // Maps authenticator names as stored in SSPAuthenticators to the keys written into the
            // Properties.
            final JSONObject meTrackKeyValueMapping = new JSONObject();
            meTrackKeyValueMapping.put("SecurityQA", "SECURITY_QA_AUTH");
            meTrackKeyValueMapping.put("Mail Authentication", "VERIFICATION_CODE");
            meTrackKeyValueMapping.put("Mobile Authenticator", "ENABLE_MOBILE_AUTH");
            meTrackKeyValueMapping.put("Duo Authenticator", "DUO_WEB");
            meTrackKeyValueMapping.put("RSA", "RSA");
            meTrackKeyValueMapping.put("RADIUS", "RADIUS");
            meTrackKeyValueMapping.put("PUSH_NOTIFICATION_AUTH", "PUSH_NOTIFICATION_AUTH");
            meTrackKeyValueMapping.put("FINGER_PRINT_AUTH", "FINGER_PRINT_AUTH");
            meTrackKeyValueMapping.put("QR_CODE_AUTH", "QR_CODE_AUTH");
            meTrackKeyValueMapping.put("TOTP_AUTH", "TOTP_AUTH");
            meTrackKeyValueMapping.put("SAML_IDP_AUTH", "SAML_IDP_AUTH");
            meTrackKeyValueMapping.put("ADSecurityQA", "AD_SECURITY_QUESTION");
            meTrackKeyValueMapping.put("VerifyCodeSMS", "SMS_AUTH");
            meTrackKeyValueMapping.put("MSAuthenticator", "MS_AUTH");
            meTrackKeyValueMapping.put("YUBIKEY_AUTHENTICATOR", "YUBIKEY_AUTH");
            final JSONArray authenticatorsData = DBUtil.getTableData("SSPAuthenticators", (Criteria)null, Arrays.asList("AUTHENTICATOR_ID", "AUTHENTICATOR_NAME"));
            for (int index = 0; index < authenticatorsData.length(); ++index) {
                final JSONObject eachAuthenticatorRow = authenticatorsData.getJSONObject(index);
                final String authenticaorName = eachAuthenticatorRow.getString("AUTHENTICATOR_NAME");
                final String authenticaorID = eachAuthenticatorRow.getString("AUTHENTICATOR_ID");
                Criteria authConfigEnabledCrit = new Criteria(Column.getColumn("SSPEnrollmentSettings", "IS_ENABLED"), true, QueryConstants.EQUAL);
                // AUTHENTICATOR_ID is read as a string from the table data and parsed back to a
                // Long for the criteria.
                authConfigEnabledCrit = authConfigEnabledCrit.and(new Criteria(Column.getColumn("SSPEnrollmentSettings", "AUTHENTICATOR_ID"), Long.valueOf(authenticaorID), QueryConstants.EQUAL));
                // A name missing from the mapping makes getString throw, which ends the loop and
                // leaves that authenticator and all later ones unset.
                pro.put(meTrackKeyValueMapping.getString(authenticaorName), DBUtil.getRowsCount("SSPEnrollmentSettings", authConfigEnabledCrit));
            }
        }
        catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Writes the cached METrackURL DataObject back to the database. Errors are printed and the
     * cache keeps its changes.
     */
    public void update() {
        try {
            CommonUtil.getPersistence(new boolean[0]).update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getURLs() {
        try {
            dataObj = CommonUtil.getPersistence(new boolean[0]).get("METrackURL", (Criteria)null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because each request changes the shared cached DataObject, and concurrent
     * increments of the same row would otherwise lose clicks.
     */
    public synchronized void updateClicks(HttpServletRequest servletrequest) {
        String url = servletrequest.getRequestURI() + '?' + servletrequest.getQueryString();
        // Removes the leading '/' of the request URI so it lines up with stored URLs such as
        // "ServletAPI/admin/SSLTool/generateCSR".
        url = url.substring(1);
        try {
            Iterator rows = dataObj.getRows("METrackURL");
            Row matchRow = null;
            while (rows.hasNext()) {
                Row r = (Row)rows.next();
                String s = (String)r.get("URL");
                // Prefix matching lets a stored URL count requests with any query string or longer
                // path after it. A request matching several stored prefixes raises each of them.
                if (url.startsWith(s)) { 
                    Long val = (Long)r.get("NO_OF_CLICKS");
                    r.set("NO_OF_CLICKS", (val + 1));
                    dataObj.updateRow(r);
                }
            }
            // The whole DataObject is written on every request, even when no row matched.
            CommonUtil.getPersistence(new boolean[0]).update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCertificateToolDetails(Properties pro) {
        try {
            // CERTIFICATE_APPLIED adds the click counts of the two certificate-applying endpoints,
            // so 2 uploads and 1 self-signed apply give 3.
            pro.put("CERTIFICATE_APPLIED", getUrlCount("ServletAPI/admin/SSLTool/addNewCertificate") + getUrlCount("ServletAPI/admin/SSLTool/applySelfSignedCertificate"));
            pro.put("CERTIFICATE_GENERATED", getUrlCount("ServletAPI/admin/SSLTool/generateCSR"));
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    public static void setLangCustomizationDetails(Properties pro) {
        try {
            // Both values are click counts of the language customization endpoints read through
            // getUrlCount, so each is 0 when its URL row is missing.
            pro.put("LAN_CUS_REPLACED_COUNT", getUrlCount("ServletAPI/admin/LangCustomization/bulkModify"));
            pro.put("LAN_CUS_MODIFIED_COUNT", getUrlCount("ServletAPI/admin/LangCustomization/modify"));
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Records the embedded dashboard row count and, in EMBED_WIDGET, a JSON object of widget
     * counts per container name.
     */
    public static void setEmbeddingFeatureDetails(Properties pro) {
        try {
            pro.put("EMBED_DASHBOARD", DBUtil.getRowsCount("ADSEmbedDashboardDetails", null));
            JSONObject embededWidgetCountDetails = new JSONObject();
            final JSONArray allWidgetConfigurationsArray = DBUtil.getTableData("ADSEmbedWidgetDetails",(Criteria) null, Arrays.asList("CONTAINER_NAME"));
            for (int widgetConfigArrSize = allWidgetConfigurationsArray.length(), index = 0; index < widgetConfigArrSize; ++index) {
                final JSONObject eachWidgetConfig = allWidgetConfigurationsArray.getJSONObject(index);
                final String containerName = eachWidgetConfig.getString("CONTAINER_NAME");
                // Counts are built in a JSON object keyed by container: rows with containers "A",
                // "A", "B" give {"A":2,"B":1}.
                final int increasedCount = embededWidgetCountDetails.optInt(containerName, 0) + 1;
                embededWidgetCountDetails.put(containerName, increasedCount);
            }
            // EMBED_WIDGET is left out when there are no widgets, while EMBED_DASHBOARD is always
            // written once that count succeeds.
            if (embededWidgetCountDetails.length() > 0) {
                pro.put("EMBED_WIDGET", embededWidgetCountDetails.toString());
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Reads only the first SSPMobileAppSettings row and reports auto-login, access restrictions
     * and the enabled state of each home view feature.
     */
    public static void setMobileSettingsDetails(Properties pro) {
        try {
            JSONArray mobileAppSettingsArr = DBUtil.getTableData("SSPMobileAppSettings", (Criteria) null, Arrays.asList("HOME_VIEW_PROPERTIES", "MOBILE_AUTO_LOGIN", "RESTRICT_MOBILE_ACCESS"));
            if (mobileAppSettingsArr != null && mobileAppSettingsArr.length() > 0) {
                JSONObject mobileAppSettings = mobileAppSettingsArr.getJSONObject(0);
                pro.put("MOBILE_AUTO_LOGIN", mobileAppSettings.optBoolean("MOBILE_AUTO_LOGIN"));
                String mobileAccessRestriction = "";
                int mobileAccess = mobileAppSettings.optInt("RESTRICT_MOBILE_ACCESS");
                // Bit 1 restricts the mobile web app and bit 2 the native app. Value 3 gives
                // "MobileWebapp,MobileNativeApp", and value 1 gives "MobileWebapp," with its
                // comma.
                if ((mobileAccess & 1) == 1) {
                    mobileAccessRestriction += "MobileWebapp,";
                }
                if ((mobileAccess & 2) == 2) {
                    mobileAccessRestriction += "MobileNativeApp";
                }
                // The restriction key is set only when at least one bit is set.
                if(!"".equalsIgnoreCase(mobileAccessRestriction)){
                	pro.put("RESTRICT_MOBILE_ACCESS", mobileAccessRestriction);
                }
                JSONObject featureEnabledDetails = new JSONObject();
                // HOME_VIEW_PROPERTIES holds a JSON array of objects with ACTION and
                // ENABLED_STATUS, and each ACTION becomes a key with its boolean. A later entry
                // with the same ACTION overwrites an earlier one.
                JSONArray mobileFeatures = new JSONArray(mobileAppSettings.getString("HOME_VIEW_PROPERTIES"));
                int mobileFeaturesCount = mobileFeatures.length();
                for (int featureIndex = 0; featureIndex < mobileFeaturesCount; featureIndex++) {
                    JSONObject eachFeature = mobileFeatures.getJSONObject(featureIndex);
                    featureEnabledDetails.put(eachFeature.getString("ACTION"), eachFeature.optBoolean("ENABLED_STATUS"));
                }
                if (featureEnabledDetails.length() > 0) {
                    pro.put("MOBILE_CUSTOMIZATION", featureEnabledDetails);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Records whether an ADSProductDetails row marks each of the two named products as integrated.
     */
    public static void setIntegratedMEProducts(Properties pro) {
        try {

            Long productID = CommonUtil.getProductId("CalvoDex ADManager Plus");
            Criteria isIntegratedCrit = new Criteria(Column.getColumn("ADSProductDetails", "IS_INTEGRATED"), true, QueryConstants.EQUAL);
            Criteria crit = isIntegratedCrit.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productID, QueryConstants.EQUAL));
            pro.put("ADMP_INTEGRATED", DBUtil.isRowExist("ADSProductDetails", crit));

            productID = CommonUtil.getProductId("CalvoDex ServiceDesk Plus");
            // The integration condition is combined with the second product's id in the same way,
            // so both flags are tested alike.
            crit = isIntegratedCrit.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productID, QueryConstants.EQUAL));
            pro.put("SDP_INTEGRATED", DBUtil.isRowExist("ADSProductDetails", crit));
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Reports the enabled state of the splunk and syslog log forwarders as a JSON object, and
     * skips other forwarder types.
     */
    public static void setLogForwarderDetails(Properties pro) {
        String[] logForwarders = {"splunk", "syslog"};
        JSONObject logForwarderDetails = new JSONObject();
        try {
            List logForwardersList = Arrays.asList(logForwarders);
            JSONArray allLogForwarders = LogForwardHandler.getInstance().getAllConfigs();
            int noOfLogFowarders = allLogForwarders.length();
            for (int index = 0; index < noOfLogFowarders; index++) {
                JSONObject eachLogForwarder = allLogForwarders.getJSONObject(index);
                String logforwarderType = eachLogForwarder.getString("TYPE");
                if (logForwardersList.contains(logforwarderType)) {
                    // When several configurations share a type, the last one read decides that
                    // type's value.
                    logForwarderDetails.put(logforwarderType, eachLogForwarder.optBoolean("IS_ENABLED"));
                }
            }
            // LOG_FORWARDER is left out when no splunk or syslog configuration exists.
            if (logForwarderDetails.length() > 0) {
                pro.put("LOG_FORWARDER", logForwarderDetails.toString());
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }
    
    /**
     * Lists the configured login SAML identity providers, comma-separated with no trailing comma.
     * It returns an empty string when there are none or the lookup fails.
     */
    public static String getIDPSamlAuthName(){
		String samlProviderName = "";
    	try {
			List builtInAuths = Arrays.asList(new String[] {"Okta", "Onelogin", "ADFS", "LINE WORKS"});
			JSONObject SAMLConfigurations = SAMLIDPAuthHandler.getSAMLConfigurations("LOGIN_AUTH");
			Iterator it = SAMLConfigurations.keys();
			while (it.hasNext()) {
				String SAMLConfigId = it.next().toString();
				JSONObject samlConfig = SAMLConfigurations.getJSONObject(SAMLConfigId);
				String samlAuthName = samlConfig.getString("IDP_AUTHENTICATOR");
				// Providers outside the four built-in names are reported as "Custom App - "
				// followed by their configured provider name.
				if(!builtInAuths.contains(samlAuthName)) {
					samlAuthName = "Custom App - "+samlConfig.optString("IDP_PROVIDER_NAME");
				}
				samlProviderName += samlAuthName + ",";
			}
			if(samlProviderName.length() > 0){
				samlProviderName = samlProviderName.substring(0, (samlProviderName.length() - 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return samlProviderName;
	}

    /**
     * Sets GINA_LINK_TILE_MODE to BOTH, LINK or TILE from the two display flags. When neither flag
     * is true, or the values cannot be read, the key is not set.
     */
    public static void setGINAMode(Properties pro) {
        JSONObject columnValues = DBUtil.getColumnsValue("SSPASCustomValues", new String[]{"SHOW_ADSSP_TILE", "SHOW_ADSSP_LINK"}, (Criteria) null);
        if (columnValues != null) {
            // Both flags are checked first so that BOTH takes precedence over either single mode.
            if (columnValues.optBoolean("SHOW_ADSSP_LINK") && columnValues.optBoolean("SHOW_ADSSP_TILE")) {
                pro.put("GINA_LINK_TILE_MODE", "BOTH");
            } else if (columnValues.optBoolean("SHOW_ADSSP_LINK")) {
                pro.put("GINA_LINK_TILE_MODE", "LINK");
            } else if (columnValues.optBoolean("SHOW_ADSSP_TILE")) {
                pro.put("GINA_LINK_TILE_MODE", "TILE");
            }
        }
    }
}
