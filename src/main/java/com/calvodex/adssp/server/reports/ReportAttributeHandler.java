package com.calvodex.adssp.server.reports;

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
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached only through getInstance, as the constructor is private; instance methods share the
 * caches below, while the static methods read or write the database directly on each call.
 */
public class ReportAttributeHandler
{
    /**
     * Report id plus optional lower-cased object class, mapped to the list of distinct TABLE_NAME
     * values that getTableNames found for that report.
     */
    private Hashtable reportTableNameMap = null;
    /**
     * Key of table name, '-', report id and optional lower-cased object class, mapped to the list
     * getAttributes built; table T, report 12 and class User give the key T-12user.
     */
    private Hashtable tableNameAttributesMap = null;
    /**
     * Same key scheme as reportTableNameMap, mapped to the ATTRIB_ID values of the report's shown
     * columns in PRIORITY_ID order, as filled by getViewAttributes.
     */
    private Hashtable reportIdVsViewAttributesMap = null;
    /**
     * Domain list from DomainHandler, loaded lazily by getOUName and read or reset only while
     * holding syncObj.
     */
    private JSONArray domainList = null;
    private Object syncObj = null;
    /**
     * Custom data type names; dataValue holds each name's DATA_HANDLER_TYPE at the same index and
     * SQL_TYPES its column type, so the three arrays must keep the same length and order.
     */
    private String dataHandler[] = new String[]{"CHAR", "INTEGER", "BIGINT", "BOOLEAN","DATETIME"};//No I18N
    /**
     * Index-aligned with dataHandler: CHAR 3, INTEGER 7, BIGINT 10, BOOLEAN 6, DATETIME 10;
     * because 10 appears twice, a handler type of 10 maps back to two names, as
     * getConstrainedAttributes shows.
     */
    private Long dataValue[] = new Long[]{3L, 7L, 10L, 6L, 10L};
    private static String[] nonModifiableAttribs = new String[]{"samaccountname","samaccounttype","useraccountcontrol","cn","instancetype","objectcategory","objectclass","objectsid","objectguid","useraccountcontrol","memberof","password","pwdlastset"};//No I18N
    /**
     * Shared by every caller as a public static list; contains is a case-sensitive match, so
     * isAttributeModifiable lower-cases its input before the lookup.
     */
    public static ArrayList<String> nonModifiableAttribList = new ArrayList<String>(Arrays.asList(nonModifiableAttribs));
    /**
     * Equals the dataValue entry for BOOLEAN.
     */
    public static final Long BOOLEAN_DATA_HANDLER = 6L;
    
    private ReportAttributeHandler()
    {
        reportTableNameMap = new Hashtable();
        tableNameAttributesMap = new Hashtable();
        reportIdVsViewAttributesMap = new Hashtable();
        syncObj = new Object();
    }
    /**
     * Volatile so that threads skipping the lock in getInstance see a fully built instance.
     */
    private static volatile ReportAttributeHandler handler = null;
    /**
     * Lazily builds the single instance; the second null check inside the class lock stops two
     * racing threads from each creating one.
     */
    public static ReportAttributeHandler getInstance()
    {
        if (handler == null)
        {
            synchronized(ReportAttributeHandler.class)
            {
                if (handler == null)
                {
                    handler = new ReportAttributeHandler();
                }
            }
        }
        return handler;
    }
    
    /**
     * Maps each custom field's lower-cased LDAP_NAME to its DATA_TYPE, read fresh on each call; an
     * exception is printed and the entries read so far, possibly none, are returned.
     */
    public static Hashtable getCustomAttributesDataType()
    {
        Hashtable h = new Hashtable();
        try
        {
            DataObject dobj = CommonUtil.getPersistence().get("ADSMCustomFields",(Criteria)null);//No I18N
            Iterator it = dobj.getRows("ADSMCustomFields");//No I18N
            while(it.hasNext())
            {
                Row r = (Row)it.next();
                h.put(((String)r.get("LDAP_NAME")).toLowerCase(),(String)r.get("DATA_TYPE"));//No I18N
            } 
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return h;
    }
    
    /**
     * Formats a custom attribute's stored numeric value. For accountExpires, 0 or a value at or
     * above the threshold gives the never-expires text. Any other nonzero value is converted by
     * getSystemTimeFromFileTime and formatted. A zero for any other attribute gives "0", and an
     * exception gives null.
     */
    public static String getCustomAttribDate(String ldapName,String value,HttpServletRequest request,ADSSPResourceBundle rb)
    {
        String dateTime = null;
        try
        {
            if(rb == null)
            {
                // A missing bundle falls back to the default one, used both for the never-expires
                // text and for the request-less format.
                rb = ResourceBundleMgr.getInstance().getBundle();
            }
            // Parsing throws for a null or non-numeric value, and the catch turns that into a null
            // result.
            Long timeInMillis = Long.parseLong(value);
            if(ldapName.equalsIgnoreCase("accountExpires") && (timeInMillis == 0 || timeInMillis >= 5223372036854775807L))//No I18N
            {
                dateTime = rb.getString("adssp.reports.adreport.status.never_expires");//No I18N
            }
            else if(timeInMillis != 0)
            {
                // With a request, the client locale and the session's login id pick the format;
                // login id 1 stands in when the session has none.
                if(request != null) 
                {
                    Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
                    HttpSession session = request.getSession();
                    Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");//No I18N
                    if(loginId == null)
                    {
                        loginId = 1L;
                    }
                    dateTime = TimeZoneUtil.getTimeInCustomFormat(com.calvodex.adssp.server.util.CommonUtil.getSystemTimeFromFileTime(timeInMillis),loginId,locale);
                }
                else
                {
                    // Without a request, the format map from getCustomDateFormat(1) is applied
                    // together with the bundle.
                    JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(1l);
                    dateTime = TimeZoneUtil.getTimeInCustomFormat(com.calvodex.adssp.server.util.CommonUtil.getSystemTimeFromFileTime(timeInMillis), dateFormatMap, rb);
                }
            }
            else
            {
                dateTime = "0";
            }
        }
        catch(Exception e)
        {
            dateTime = null;
        }
        return dateTime;
    }

    public ArrayList getViewColumn(Integer reportId)
    {
        return getViewColumn(reportId,null);
    }

    /**
     * Joins ADSMAttributeDetails with ADSMViewReports on ATTRIB_ID, sorts by ascending PRIORITY_ID
     * and may limit the rows to the object class's ATTRIB_ID range; each row becomes a Properties
     * of seven named values. The result is not cached, unlike getViewAttributes, so it reflects
     * saveCustomizeColumns at once. An exception is printed and the rows read so far are returned.
     */
    public ArrayList getViewColumn(Integer reportId,String objectClass)
    {
        ArrayList viewList = new ArrayList();
        Connection connection = null;
        try
        {
            Table baseTable = Table.getTable("ADSMAttributeDetails");//No I18N
            Table joinTable = Table.getTable("ADSMViewReports");//No I18N
            SelectQueryImpl sq = new SelectQueryImpl(baseTable);
            sq.addJoin(new Join(baseTable, joinTable, new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN));//No I18N
            Criteria criteria = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);//No I18N
            // Null when objectClass is null or its range could not be read, and then no range
            // condition is added.
            Criteria objCrit = getObjectClassCriteria(objectClass);
            if(objCrit != null)
            {
                criteria = criteria.and(objCrit);
            }
            sq.setCriteria(criteria);
            boolean isAscending = true;
            SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), isAscending);//No I18N
            sq.addSortColumn(sortcolumn);
            Column column = Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID");//No I18N
            sq.addSelectColumn(column);
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));//No I18N
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));//No I18N
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));//No I18N
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));//No I18N
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));//No I18N
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "SHOW_SEARCH"));//No I18N
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            DataSet dataSet = relAPI.executeQuery(sq, connection);
            // getValue indexes count from 1 in the order of the addSelectColumn calls above;
            // adding or reordering a select column must shift these indexes too.
            while (dataSet.next())
            {
                java.util.Properties prop = new java.util.Properties();
                prop.put("ATTRIB_ID", dataSet.getValue(1));//No I18N
                prop.put("ATTRIB_DISP_NAME", (String) dataSet.getValue(2));//No I18N
                prop.put("ATTRIB_LDAP_NAME", dataSet.getValue(3));//No I18N
                prop.put("RELATIONAL_TYPE", dataSet.getValue(4));//No I18N
                prop.put("TABLE_NAME", dataSet.getValue(5));//No I18N
                prop.put("ATTRIB_COLUMN_NAME", dataSet.getValue(6));//No I18N
                prop.put("SHOW_SEARCH", dataSet.getValue(7));//No I18N
                viewList.add(prop);
            }
            dataSet.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (connection != null)
                    connection.close();
            }
            catch (SQLException se)
            {
                se.printStackTrace();
            }
        }
        return viewList;
    }

    /**
     * Builds ATTRIB_ID >= startRange AND ATTRIB_ID <= endRange from the object class, both ends
     * inclusive, so a range of 1501 to 2000 keeps both 1501 and 2000. Returns null for a null
     * class and when any exception occurs, and callers read null as no restriction.
     */
    public Criteria getObjectClassCriteria(String objectClass)
    {
        Criteria crit = null;
        try
        {
            if(objectClass != null)
            {
                ObjectClass objClass = SearchProfileHandler.getInstance().getObjectClass(objectClass);
                Integer startRange = objClass.getStartRange();
                Integer endRange = objClass.getEndRange();
                crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), startRange, QueryConstants.GREATER_EQUAL);//No I18N
                crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), endRange, QueryConstants.LESS_EQUAL));//No I18N
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return crit;
    }

    public ArrayList getTableNames(Integer reportId)
    {
        return getTableNames(reportId,null);
    }

    /**
     * Distinct TABLE_NAME values of the attributes listed in ADSMTotalReports for the report,
     * cached per report and object class. The class is lower-cased before it forms the key and
     * before the range lookup, so User and user share one entry.
     */
    public ArrayList getTableNames(Integer reportId,String objectClass)
    {
        String key = reportId.toString();
        if(objectClass != null)
        {
            objectClass = objectClass.toLowerCase();
            key = key + objectClass;
        }
        ArrayList reportTableList = (ArrayList) reportTableNameMap.get(key);
        if (reportTableList == null)
        {
            reportTableList = new ArrayList();
            try
            {
                // Same join and range rule as getAttributes and getObjectClassCriteria, written as
                // plain SQL with DISTINCT so each table appears once.
                String q = "select distinct(TABLE_NAME) from ADSMAttributeDetails inner join ADSMTotalReports on ADSMAttributeDetails.ATTRIB_ID = ADSMTotalReports.ATTRIB_ID where ADSMTotalReports.REPORT_ID = "//No I18N
                        + reportId.toString();
                if(objectClass != null)
                {
                    ObjectClass objClass = SearchProfileHandler.getInstance().getObjectClass(objectClass);
                    Integer startRange = objClass.getStartRange();
                    Integer endRange = objClass.getEndRange();
                    q = q + " and ADSMAttributeDetails.ATTRIB_ID >= "//No I18N
                            + startRange +" and ADSMAttributeDetails.ATTRIB_ID <= "//No I18N
                            + endRange;
                }
                Connection connection = null;
                Statement stmt = null;
                ResultSet rs = null;
                // The inner try handles query errors so the statement, result set and connection
                // are closed in its finally block before the list is stored.
                try
                {
                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    connection = relationalAPI.getConnection();
                    stmt = connection.createStatement();
                    rs = stmt.executeQuery(q);
                    while (rs.next())
                    {
                        reportTableList.add(rs.getString(1));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        if (stmt != null)
                            stmt.close();
                        if (rs != null)
                            rs.close();
                        if (connection != null)
                            connection.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // Reached after the inner catch as well, so the list is cached whether or not the
                // query succeeded, and it stays until resetAttributes replaces the map.
                reportTableNameMap.put(key, reportTableList);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return reportTableList;
    }

    public ArrayList getAttributes(String tableName,Integer reportId)
    {
        return getAttributes(tableName,reportId,null);
    }

    /**
     * Attributes of one table that belong to the report's ADSMTotalReports set, optionally limited
     * to the object class range and cached under the table-report-class key. Entries come from the
     * util getList over eight named ADSMAttributeDetails columns. On an exception nothing is
     * cached and the empty or partial list is returned.
     */
    public ArrayList getAttributes(String tableName,Integer reportId,String objectClass)
    {
        ArrayList attributeList = new ArrayList();
        try
        {
            String key = tableName + "-" + reportId;
            if(objectClass != null)
            {
                objectClass = objectClass.toLowerCase();
                key = key + objectClass;
            }
            attributeList = (ArrayList) tableNameAttributesMap.get(key);
            if (attributeList == null)
            {
                attributeList = new ArrayList();
                Table table = Table.getTable("ADSMAttributeDetails");//No I18N
                SelectQuery selectQuery = new SelectQueryImpl(table);
                // Create Criteria
                Column column = Column.getColumn("ADSMAttributeDetails", "TABLE_NAME");//No I18N
                Criteria criteria = new Criteria(column,tableName, QueryConstants.EQUAL);
                // The REPORT_ID condition names ADSMTotalReports, which the query reaches only
                // through the join added below; both are set before the query runs.
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));//No I18N
                Criteria objCrit = getObjectClassCriteria(objectClass);
                if(objCrit != null)
                {
                    criteria = criteria.and(objCrit);
                }
                selectQuery.setCriteria(criteria);
                selectQuery.addJoin(new Join(table, Table.getTable("ADSMTotalReports"), new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN));//No I18N
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));//No I18N
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));//No I18N
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));//No I18N
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DATA_TYPE"));//No I18N
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "DATA_HANDLER_TYPE"));//No I18N
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));//No I18N
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));//No I18N
                selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));//No I18N
                // Execute the selectQuery
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                // An empty result keeps the empty list, which is still cached, so a table with no
                // attributes in the report is not queried again.
                if (!dataObject.isEmpty())
                {
                    attributeList = com.calvodex.adssp.server.util.CommonUtil.getList(dataObject, new String[]{"ATTRIB_DISP_NAME", "ATTRIB_COLUMN_NAME","DATA_HANDLER_TYPE", "RELATIONAL_TYPE","ATTRIB_LDAP_NAME","ATTRIB_DATA_TYPE","ATTRIB_ID","TABLE_NAME"}, "ADSMAttributeDetails");//No I18N
                }
                tableNameAttributesMap.put(key, attributeList);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return attributeList;
    }

    public ArrayList getViewAttributes(Integer reportId)
    {
        return getViewAttributes(reportId,null);
    }

    /**
     * ATTRIB_ID values of the report's shown columns in ascending PRIORITY_ID order, cached per
     * report and lower-cased object class. The put sits inside the try, so only a successful query
     * is cached; after a failure the next call queries again.
     */
    public ArrayList getViewAttributes(Integer reportId,String objectClass)
    {
        String key = reportId.toString();
        if(objectClass != null)
        {
            objectClass = objectClass.toLowerCase();
            key = key + objectClass;
        }
        ArrayList viewList = (ArrayList) reportIdVsViewAttributesMap.get(key);
        if(viewList == null)
        {
            viewList = new ArrayList();
            Connection connection = null;
            try
            {
                Table baseTable = Table.getTable("ADSMAttributeDetails");//No I18N
                Table joinTable = Table.getTable("ADSMViewReports");//No I18N
                SelectQueryImpl sq = new SelectQueryImpl(baseTable);
                sq.addJoin(new Join(baseTable, joinTable, new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN));//No I18N
                Criteria criteria = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);//No I18N
                Criteria objCrit = getObjectClassCriteria(objectClass);
                if(objCrit != null)
                {
                    criteria = criteria.and(objCrit);
                }
                sq.setCriteria(criteria);
                Column column = Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID");//No I18N
                sq.addSelectColumn(column);
                // ATTRIB_COLUMN_NAME is selected, but only column 1, the ATTRIB_ID, goes into the
                // list.
                sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));//No I18N
                boolean isAscending = true;
                SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), isAscending);//No I18N
                sq.addSortColumn(sortcolumn);
                RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                DataSet dataSet = relAPI.executeQuery(sq, connection);
                while (dataSet.next())
                {
                    viewList.add(dataSet.getValue(1));
                }
                dataSet.close();
                reportIdVsViewAttributesMap.put(key,viewList);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (connection != null)
                        connection.close();
                }
                catch (SQLException se)
                {
                    se.printStackTrace();
                }
            }
        }
        return viewList;
    }

    /**
     * Turns a distinguished name into an OU path such as east/sales, using the cached OU list of
     * the named domain. Each OU whose DN is a suffix of the given DN and not equal to it counts,
     * and where that OU DN starts sets the order. Returns an empty string when the domain or no OU
     * matches, and null on any exception, including a domain list that failed to load.
     */
    public String getOUName(String domainName,String distinguishedName)
    {
        try
        {
            // Lower-cased once here, while each OU DN is lower-cased below, so the matching
            // ignores case.
            distinguishedName = distinguishedName.toLowerCase();
            String ret = "";
            ArrayList indexList = new ArrayList();
            Hashtable indexVsOU = new Hashtable();
            // One lock covers both the lazy load and the scan, so resetValues cannot clear
            // domainList while it is being read.
            synchronized(syncObj)
            {
                try
                {
                    if(domainList == null)
                    {
                        // Loaded once and kept until resetValues; later calls reuse it for every
                        // domain name.
                        JSONObject domains = DomainHandler.getDomainsAndOUs(1L, true);
                        domainList = domains.optJSONArray("domainList");
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                for(int i=0;i<domainList.length();i++)
                {
                    JSONObject domainProp = (JSONObject)domainList.get(i);
                    if(((String)domainProp.get("DOMAIN_NAME")).equalsIgnoreCase(domainName))
                    {
                        JSONArray ouList = (JSONArray)domainProp.get("ouList");
                        for(int j=0;j<ouList.length();j++)
                        {
                            JSONObject ouProp = (JSONObject)ouList.get(j);
                            String dn = ((String)ouProp.get("DISTINGUISHED_NAME")).toLowerCase();
                            String ouName = (String)ouProp.get("OU_NAME");
                            // endsWith keeps OUs whose DN is a suffix of this DN, and the equality
                            // test drops the object itself when it is that OU.
                            if(distinguishedName.endsWith(dn) && !distinguishedName.equalsIgnoreCase(dn))
                            {
                                // A higher start index means a shorter suffix, so the OU is nearer
                                // the domain root.
                                Integer ind = new Integer(distinguishedName.indexOf(dn));
                                int insertedIndex = indexList.size();
                                // Keeps indexList in descending order: the new index goes before
                                // the first smaller one, or at the end. For
                                // cn=a,ou=sales,ou=east,dc=x,dc=com, the ou=east DN starts at 14
                                // and the ou=sales DN at 5, which gives [14, 5] whatever order the
                                // OUs are listed in.
                                for(int k=0;k<indexList.size();k++)
                                {
                                    Integer index = (Integer)indexList.get(k);
                                    if(ind > index)
                                    {
                                        insertedIndex = k ;
                                        break;
                                    }
                                }
                                indexList.add(insertedIndex, ind);
                                indexVsOU.put(ind, ouName);
                            }
                        }
                    }
                }
            }
            // Joins the OU_NAME values from the root side down with '/', so the example gives
            // east/sales.
            for(int i=0;i<indexList.size() ;i++)
            {
                if(ret.length() != 0)
                {
                    ret = ret + "/";
                }
                ret = ret + indexVsOU.get(indexList.get(i));
            }
            return ret;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Looks up the domain's DISTINGUISHED_NAME by NAME and deletes every ADSADSyncResults row with
     * that BASE_DN and OBJECT_TYPE user; an error is printed and nothing is returned.
     */
    public static void updateADSyncObjAttrib(String domainName)
    {
        try
        {
            Hashtable domainGenHash = DomainUtil.getDomainGenDetails("NAME", domainName, new String[]{"DISTINGUISHED_NAME"});
            Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), domainGenHash.get("DISTINGUISHED_NAME"), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), "user", QueryConstants.EQUAL));//No I18N
            CommonUtil.getPersistence().delete(crit);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * One JSONObject per ADSMCustomFields row with five of its columns; a null column is left out
     * of the object, since org.json removes a key put with null. Errors are printed and the
     * objects built so far are returned.
     */
    public JSONArray getFieldList()
    {
        JSONArray fieldList = new JSONArray();
        try
        {
            Criteria crit = null;
            String tableName = "ADSMCustomFields";//No I18N
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMCustomFields",crit);//No I18N
            Iterator ite = dataObj.getRows(tableName);
            while(ite.hasNext())
            {
                Row r = (Row)ite.next();
                JSONObject prop = new JSONObject();
                prop.put("FIELD_ID",r.get("FIELD_ID"));//No I18N
                prop.put("LDAP_NAME",r.get("LDAP_NAME"));//No I18N
                prop.put("DISPLAY_NAME",r.get("DISPLAY_NAME"));//No I18N
                prop.put("DATA_TYPE",r.get("DATA_TYPE"));//No I18N
                prop.put("FOR_REPORTS",r.get("FOR_REPORTS"));//No I18N
                fieldList.put(prop);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return fieldList;
    }
    
    /**
     * The custom fields of getFieldList, each with its LDAP name as the TITLE that keys the filter
     * lists.
     */
    public JSONArray getCustomFieldList()
    {
        JSONArray fieldList = getFieldList();
        for(int i=0;i<fieldList.length();i++)
        {
            JSONObject field = fieldList.getJSONObject(i);
            // getFieldList builds new objects on each call, so adding TITLE changes no shared
            // state; when LDAP_NAME is missing, opt gives null and TITLE is left out too.
            field.put("TITLE",field.opt("LDAP_NAME"));//No I18N
        }
        return fieldList;
    }
    
    /**
     * Same rules as getCustomAttribDate, but it always uses the format from getCustomDateFormat(1)
     * and no request, and it returns "0" instead of null when parsing or formatting fails.
     */
    public static String getDefaultAdminCustomDate(String ldapName,String value,ADSSPResourceBundle rb)
    {
        try
        {
            if(rb == null)
            {
                rb = ResourceBundleMgr.getInstance().getBundle();
            }
            Long timeInMillis = Long.parseLong(value);
            if(ldapName.equalsIgnoreCase("accountExpires") && (timeInMillis == 0 || timeInMillis >= 5223372036854775807L))//No I18N
            {
                return rb.getString("adssp.reports.adreport.status.never_expires");//No I18N
            }
            else if(timeInMillis == 0)
            {
                return "0";
            }
            JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(1l);
            return TimeZoneUtil.getTimeInCustomFormat(com.calvodex.adssp.server.util.CommonUtil.getSystemTimeFromFileTime(timeInMillis), dateFormatMap, rb);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return "0";
    }
    
    /**
     * Variant of getCustomAttribDate for callers without a servlet request, taking LOCALE and
     * ADMP_SESSION_LOGIN_ID from a JSON object. If either key is missing, get or getLong throws
     * and the result is null.
     */
    public static String getCustomAttribDate(String ldapName,String value,JSONObject requestObject,ADSSPResourceBundle rb)
    {
        String dateTime = null;
        try
        {
            if(rb == null)
            {
                rb = ResourceBundleMgr.getInstance().getBundle();
            }
            Long timeInMillis = Long.parseLong(value);
            if(ldapName.equalsIgnoreCase("accountExpires") && (timeInMillis == 0 || timeInMillis >= 5223372036854775807L))//No I18N
            {
                dateTime = rb.getString("adssp.reports.adreport.status.never_expires");//No I18N
            }
            else if(timeInMillis != 0)
            {
                if(requestObject != null) 
                {
                    Locale locale = (Locale)requestObject.get("LOCALE");
                    Long loginId = requestObject.getLong("ADMP_SESSION_LOGIN_ID");//No I18N
                    if(loginId == null)
                    {
                        loginId = 1L;
                    }
                    // A TIME_FORMAT pattern replaces the user's pattern but keeps the user's time
                    // zone: the zone is read from the user's formatter and set on a new formatter
                    // with the given pattern, which replaces the entry in the map before
                    // formatting.
                    if(requestObject.has("TIME_FORMAT") == true)//No I18N
                    {
                        JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(loginId,locale);
                        SimpleDateFormat simpleDateFormat = (SimpleDateFormat)dateFormatMap.get("simpleDateFormat");//No I18N
                        TimeZone zone = simpleDateFormat.getTimeZone();
                        simpleDateFormat = new SimpleDateFormat(requestObject.optString("TIME_FORMAT"));//No I18N
                        simpleDateFormat.setTimeZone(zone);
                        dateFormatMap.put("simpleDateFormat",simpleDateFormat);
                        dateTime = TimeZoneUtil.getTimeInCustomFormat(com.calvodex.adssp.server.util.CommonUtil.getSystemTimeFromFileTime(timeInMillis),dateFormatMap,rb);
                    }
                    else
                    {
                        dateTime = TimeZoneUtil.getTimeInCustomFormat(com.calvodex.adssp.server.util.CommonUtil.getSystemTimeFromFileTime(timeInMillis),loginId,locale);
                    }
                }
                else
                {
                    JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(1l);
                    dateTime = TimeZoneUtil.getTimeInCustomFormat(com.calvodex.adssp.server.util.CommonUtil.getSystemTimeFromFileTime(timeInMillis), dateFormatMap, rb);
                }
            }
            else
            {
                dateTime = "0";
            }
        }
        catch(Exception e)
        {
            dateTime = null;
        }
        return dateTime;
    }
    
    /**
     * Replaces the shown columns of the report (ADSMViewReports) by the given attribute ids (numbers, or
     * objects with ATTRIB_ID), in their order, and drops the cached lists so the next report reads them.
     * An id that is not a number throws before anything is deleted.
     */
    public void saveCustomizeColumns(Integer reportId, JSONArray columns) throws Exception
    {
        DataObject dobj = CommonUtil.getPersistence().constructDataObject();
        for(int i=0;i<columns.length();i++)
        {
            Object col = columns.get(i);
            Row r = new Row("ADSMViewReports");//No I18N
            r.set("REPORT_ID", reportId);//No I18N
            // String.valueOf followed by Long.valueOf accepts numbers and numeric strings alike,
            // so 9, "9" and {"ATTRIB_ID": 9} all store 9.
            r.set("ATTRIB_ID", Long.valueOf(String.valueOf(col instanceof JSONObject ? ((JSONObject)col).get("ATTRIB_ID") : col)));//No I18N
            // PRIORITY_ID counts from 1 in array order, so [5, {"ATTRIB_ID": 9}] stores attribute
            // 5 at priority 1 and 9 at priority 2, the order that getViewColumn and
            // getViewAttributes sort by.
            r.set("PRIORITY_ID", (long)(i+1));//No I18N
            dobj.addRow(r);
        }
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));//No I18N
        CommonUtil.getPersistence().add(dobj);
        // Without this step the cached getViewAttributes lists would keep returning the old
        // columns.
        resetAttributes();
    }

    /**
     * True when the attribute of this modify id is a custom field of data type DATETIME; BIGINT
     * custom fields share its data handler type 10.
     */
    public static boolean isDateTimeCustomAttribute(Long modifyId)
    {
        try
        {
            // Matches on MODIFY_ID, the action id that addCustomFields links to the attribute;
            // only the first matching row is checked.
            DataObject dobj = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "MODIFY_ID"), modifyId, QueryConstants.EQUAL));//No I18N
            if(!dobj.isEmpty())
            {
                String ldapName = (String)dobj.getFirstValue("ADSMAttributeDetails", "ATTRIB_LDAP_NAME");//No I18N
                // An LDAP name absent from the custom field map, as for a built-in attribute,
                // yields false.
                return ldapName != null && "DATETIME".equalsIgnoreCase((String)getCustomAttributesDataType().get(ldapName.toLowerCase()));//No I18N
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lower-cases the name before checking nonModifiableAttribList, so CN and cn are both refused;
     * a null name throws a NullPointerException.
     */
    public static Boolean isAttributeModifiable(String ldapName)
    {
        return !nonModifiableAttribList.contains(ldapName.toLowerCase());
    }

    /**
     * Drops the cached domain list under the same lock getOUName holds, so its next call reloads
     * domains and OUs.
     */
    public void resetValues()
    {
        synchronized(syncObj)
        {
            domainList = null;
        }
    }

    /**
     * Puts new empty maps in place instead of clearing the old ones; lists already returned to
     * callers stay as they are, and each getter queries again on its next call.
     */
    public void resetAttributes()
    {
        reportTableNameMap = new Hashtable();
        tableNameAttributesMap = new Hashtable();
        reportIdVsViewAttributesMap = new Hashtable();
    }

    /** The custom fields' extra table: one column per custom attribute, keyed by OBJECT_GUID. */
    private static final String CUSTOM_TABLE = "ADSMUserCustomDetails";//No I18N
    /** The self-update section (child of CUSTOM_ATTRIBUTES 8800) whose children are the custom attributes. */
    private static final Long CUSTOM_SECTION_ID = 8801L;
    /**
     * Column types for ALTER TABLE, index-aligned with dataHandler: CHAR gives TEXT, and DATETIME
     * gives BIGINT, which matches the numeric value getCustomAttribDate parses.
     */
    private static final String[] SQL_TYPES = new String[]{"TEXT", "INTEGER", "BIGINT", "BOOLEAN", "BIGINT"};//No I18N

    /** The ADSMCustomFields row of the field with the ATTRIB_ID and MODIFY_ID (action id) of its attribute. */
    public JSONObject getFieldRow(Long fieldId) throws Exception
    {
        // A missing field throws the generic error key, so deleteCustomFields and
        // updateCustomAttributes stop before they change anything.
        Row r = CommonUtil.getPersistence().get("ADSMCustomFields", new Criteria(Column.getColumn("ADSMCustomFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL)).getFirstRow("ADSMCustomFields");//No I18N
        if(r == null)
        {
            throw new Exception("adssp.common.text.unexpected_error");//No I18N
        }
        JSONObject prop = new JSONObject();
        for(String col : new String[]{"FIELD_ID", "LDAP_NAME", "DISPLAY_NAME", "DATA_TYPE", "FOR_REPORTS"})//No I18N
        {
            prop.put(col, r.get(col));
        }
        // The attribute is looked up by the field's LDAP name among the custom table's rows.
        // Without one, ATTRIB_ID is 0, which addCustomFields rejects, and MODIFY_ID is left out
        // because org.json removes null values.
        Row a = getCustomAttribRow((String)r.get("LDAP_NAME"));//No I18N
        prop.put("ATTRIB_ID", a == null ? 0 : a.get("ATTRIB_ID"));//No I18N
        prop.put("MODIFY_ID", a == null ? null : a.get("MODIFY_ID"));//No I18N
        return prop;
    }

    /**
     * First ADSMAttributeDetails row with this LDAP name whose TABLE_NAME is the custom table;
     * callers treat a null result as a field with no attribute.
     */
    private static Row getCustomAttribRow(String ldapName) throws Exception
    {
        Criteria c = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.EQUAL, false);//No I18N
        c = c.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), CUSTOM_TABLE, QueryConstants.EQUAL));//No I18N
        return CommonUtil.getPersistence().get("ADSMAttributeDetails", c).getFirstRow("ADSMAttributeDetails");//No I18N
    }

    /**
     * True when at least one row of the table holds the value in the column; each isAttr and
     * isPolicy check below is made of one or two of these lookups.
     */
    private static boolean exists(String table, String column, Object value) throws Exception
    {
        return !CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL, false)).isEmpty();
    }

    /** Whether a report shows the attribute. */
    public static boolean isAttrInViewReports(int attribId) throws Exception
    {
        // The int id is widened to long before the lookup, as in the other ATTRIB_ID checks.
        return exists("ADSMViewReports", "ATTRIB_ID", (long)attribId);//No I18N
    }

    /** Whether a directory search profile shows or searches the attribute. */
    public static boolean isAttrInEmpSearch(int attribId) throws Exception
    {
        // A match in either table is enough, and the second lookup runs only when the first finds
        // nothing.
        return exists("SSPSPDisplayColumn", "ATTRIB_ID", (long)attribId) || exists("SSPSPSearchCriteria", "ATTRIB_ID", (long)attribId);//No I18N
    }

    /** Whether a policy's LDAP filter uses the attribute. */
    public static boolean isPolicyLDAPCriteria(String ldapName) throws Exception
    {
        return exists("SSPPolicyLDAPCriteria", "ATTRIB_LDAP_NAME", ldapName);//No I18N
    }

    /** Whether the attribute is one of the built-in (not custom) user report attributes. */
    public static boolean isBuildinUserReportAttr(String ldapName) throws Exception
    {
        // Same LDAP name match as getCustomAttribRow but over every table except the custom one,
        // so it detects a custom field that reuses a built-in name.
        Criteria c = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.EQUAL, false);//No I18N
        c = c.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), CUSTOM_TABLE, QueryConstants.NOT_EQUAL));//No I18N
        return !CommonUtil.getPersistence().get("ADSMAttributeDetails", c).isEmpty();//No I18N
    }

    /**
     * LDAP name (lower case) of each built-in attribute with a data handler type, mapped to the
     * custom data types of that handler type, the only ones a custom field of that name may take.
     */
    public static JSONObject getConstrainedAttributes() throws Exception
    {
        // Scans every non-custom attribute row, skipping rows without a handler type or an LDAP
        // name; a later row with the same lower-cased name overwrites an earlier one.
        JSONObject ret = new JSONObject();
        ReportAttributeHandler h = getInstance();
        Criteria c = new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), CUSTOM_TABLE, QueryConstants.NOT_EQUAL);//No I18N
        Iterator it = CommonUtil.getPersistence().get("ADSMAttributeDetails", c).getRows("ADSMAttributeDetails");//No I18N
        while(it.hasNext())
        {
            Row r = (Row)it.next();
            Object type = r.get("DATA_HANDLER_TYPE");//No I18N
            if(type == null || r.get("ATTRIB_LDAP_NAME") == null)
            {
                continue;
            }
            JSONArray types = new JSONArray();
            // Collects every name whose value matches, compared as strings so that a Long and an
            // Integer of the same number match: type 10 gives [BIGINT, DATETIME], type 7 gives
            // [INTEGER], and a type not in dataValue gives an empty array.
            for(int i=0;i<h.dataValue.length;i++)
            {
                if(h.dataValue[i].toString().equals(type.toString()))
                {
                    types.put(h.dataHandler[i]);
                }
            }
            ret.put(((String)r.get("ATTRIB_LDAP_NAME")).toLowerCase(), types);//No I18N
        }
        return ret;
    }

    /** A column name from a display name: upper case letters, digits and '_'. */
    public static String getColumnName(String displayName)
    {
        // Upper-cases the name, turns each character outside A-Z, 0-9 and _ into _, then lets
        // validName add a leading _ when needed; 'Emp ID#2' gives EMP_ID_2 and '2nd code' gives
        // _2ND_CODE.
        return validName(displayName.toUpperCase().replaceAll("[^A-Z0-9_]", "_"));
    }

    private static String validName(String name)
    {
        // An empty name or a name that starts with a digit gets a leading _, so an empty display
        // name becomes _.
        return name.isEmpty() || Character.isDigit(name.charAt(0)) ? "_" + name : name;
    }

    /** Whether the table has the column. */
    public static boolean isColumnExists(String tableName, String columnName)
    {
        // Reads the persistence metadata for the table, and the column changes below remove the
        // cached definition after each ALTER so it is read again; no definition means false.
        com.adventnet.db.persistence.metadata.TableDefinition td = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableName);
        return td != null && td.getColumnDefinitionByName(columnName) != null;
    }

    private static String sqlType(String dataType)
    {
        // The upper-cased type's position in dataHandler picks the SQL_TYPES entry, so 'datetime'
        // gives index 4 and BIGINT; an unknown type throws the message key before any SQL runs.
        int i = Arrays.asList(getInstance().dataHandler).indexOf(dataType.toUpperCase());
        if(i < 0)
        {
            throw new IllegalArgumentException("adssp_config_su_custom_attrib_unsupported_datatype");//No I18N
        }
        return SQL_TYPES[i];
    }

    private static void alter(String sql) throws Exception
    {
        // Try-with-resources closes the statement and then the connection even when execute
        // throws; each call uses its own connection.
        try(Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement())
        {
            st.execute(sql);
        }
    }

    /**
     * Adds the column (of the data type) to the table and the custom attribute's ADSMAttributeDetails
     * row; returns its ATTRIB_ID (the user attributes' custom range 1501-2000).
     */
    public int insertCustomValues(java.util.Map hashMap, String tableName, String dataType, String columnName, Long reportCategoryId) throws Exception
    {
        // Resolving the type first rejects an unsupported data type before the table is altered.
        String type = sqlType(dataType);
        alter("ALTER TABLE " + tableName + " ADD COLUMN " + getColumnName(columnName) + " " + type);//No I18N
        // Drops the cached table definition so metadata lookups such as isColumnExists see the new
        // column.
        com.adventnet.db.persistence.metadata.util.MetaDataUtil.removeTableDefinition(tableName);
        // The next id is one above the highest id already in 1501-2000, or 1501 when there is
        // none: with 1501 and 1503 present it is 1504, and freed ids below the highest are not
        // reused.
        int attribId = 1501;
        Criteria range = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), 1501, QueryConstants.GREATER_EQUAL);//No I18N
        range = range.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), 2000, QueryConstants.LESS_EQUAL));//No I18N
        Iterator it = CommonUtil.getPersistence().get("ADSMAttributeDetails", range).getRows("ADSMAttributeDetails");//No I18N
        while(it.hasNext())
        {
            attribId = Math.max(attribId, ((Number)((Row)it.next()).get("ATTRIB_ID")).intValue() + 1);//No I18N
        }
        // 2000 itself can be used; the next id passes the limit only when 2000 is already taken.
        if(attribId > 2000)
        {
            throw new Exception("adssp.common.text.unexpected_error");//No I18N
        }
        Row r = new Row("ADSMAttributeDetails");//No I18N
        // Copies only map entries whose key is an ADSMAttributeDetails column and whose value is
        // not null, so other keys in the map are ignored.
        for(Object key : hashMap.keySet())
        {
            if(r.getColumns().contains(key) && hashMap.get(key) != null)
            {
                r.set((String)key, hashMap.get(key));
            }
        }
        // Set after the copy, so ATTRIB_ID and DATA_HANDLER_TYPE always come from this method and
        // never from the map; the handler type uses the index that sqlType already checked.
        r.set("ATTRIB_ID", attribId);//No I18N
        r.set("DATA_HANDLER_TYPE", dataValue[Arrays.asList(dataHandler).indexOf(dataType.toUpperCase())]);//No I18N
        DataObject dobj = CommonUtil.getPersistence().constructDataObject();
        dobj.addRow(r);
        CommonUtil.getPersistence().add(dobj);
        return attribId;
    }

    /**
     * The custom field's self-update action (under the custom attributes section, its id kept as
     * the attribute's MODIFY_ID) and its ADSMCustomFields row; returns the FIELD_ID.
     */
    public Long addCustomFields(ArrayList categoryList, int attribId, java.util.Map hashMap, String dataType) throws Exception
    {
        // 0 is the ATTRIB_ID that getFieldRow reports when no attribute exists, so a field is
        // never created without one.
        if(attribId == 0)
        {
            throw new Exception("adssp.common.text.unexpected_error");//No I18N
        }
        // The action and field rows go into one DataObject and one add call, and the returned
        // DataObject carries the ACTION_ID and FIELD_ID read below.
        DataObject dobj = CommonUtil.getPersistence().constructDataObject();
        Row action = new Row("ADMPActionDetails");//No I18N
        action.set("PARENT_ID", CUSTOM_SECTION_ID);//No I18N
        action.set("ACTION_NAME", hashMap.get("ATTRIB_DISP_NAME"));//No I18N
        dobj.addRow(action);
        Row field = new Row("ADSMCustomFields");//No I18N
        field.set("LDAP_NAME", hashMap.get("ATTRIB_LDAP_NAME"));//No I18N
        field.set("DISPLAY_NAME", hashMap.get("ATTRIB_DISP_NAME"));//No I18N
        field.set("DATA_TYPE", dataType.toUpperCase());//No I18N
        // Stored as the text true or false: true when at least one report category was chosen.
        field.set("FOR_REPORTS", String.valueOf(!categoryList.isEmpty()));//No I18N
        dobj.addRow(field);
        dobj = CommonUtil.getPersistence().add(dobj);
        Long actionId = (Long)dobj.getFirstValue("ADMPActionDetails", "ACTION_ID");//No I18N
        // Links the new action to the attribute from insertCustomValues, so that method must run
        // first; isDateTimeCustomAttribute, deleteCustomFields and updateCustomAttributes later
        // rely on this MODIFY_ID.
        updateAttrib(attribId, "MODIFY_ID", actionId);//No I18N
        return (Long)dobj.getFirstValue("ADSMCustomFields", "FIELD_ID");//No I18N
    }

    /**
     * Sets one column of the ADSMAttributeDetails row with that ATTRIB_ID through a single update
     * query.
     */
    private static void updateAttrib(int attribId, String column, Object value) throws Exception
    {
        com.adventnet.ds.query.UpdateQueryImpl uq = new com.adventnet.ds.query.UpdateQueryImpl("ADSMAttributeDetails");//No I18N
        uq.setUpdateColumn(column, value);
        uq.setCriteria(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, QueryConstants.EQUAL));//No I18N
        CommonUtil.getPersistence().update(uq);
    }

    /** The action id of the latest custom attribute of the actions table. */
    public Long getActionIdForCustomAttributes(String actionTable) throws Exception
    {
        // Keeps the largest ACTION_ID among rows under the custom section, so actions 9001 and
        // 9005 give 9005; null when the section has no children. The table must have PARENT_ID and
        // ACTION_ID columns.
        Long id = null;
        Iterator it = CommonUtil.getPersistence().get(actionTable, new Criteria(Column.getColumn(actionTable, "PARENT_ID"), CUSTOM_SECTION_ID, QueryConstants.EQUAL)).getRows(actionTable);//No I18N
        while(it.hasNext())
        {
            Long a = (Long)((Row)it.next()).get("ACTION_ID");//No I18N
            id = id == null || a > id ? a : id;
        }
        return id;
    }

    /** Deletes the custom field, its attribute, its column and its action; returns the action id. */
    public Long deleteCustomFields(Long fieldId) throws Exception
    {
        // getFieldRow throws for an unknown id, so nothing is deleted then; the attribute row is
        // fetched before any delete, because its ATTRIB_ID, column name and MODIFY_ID drive the
        // later steps.
        JSONObject field = getFieldRow(fieldId);
        Row a = getCustomAttribRow(field.getString("LDAP_NAME"));//No I18N
        Long actionId = a == null ? null : (Long)a.get("MODIFY_ID");//No I18N
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMCustomFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));//No I18N
        if(a != null)
        {
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), a.get("ATTRIB_ID"), QueryConstants.EQUAL));//No I18N
            // The column is dropped only while the metadata still lists it, and its stored name is
            // passed through getColumnName first.
            if(isColumnExists(CUSTOM_TABLE, (String)a.get("ATTRIB_COLUMN_NAME")))//No I18N
            {
                alter("ALTER TABLE " + CUSTOM_TABLE + " DROP COLUMN " + getColumnName((String)a.get("ATTRIB_COLUMN_NAME")));//No I18N
                com.adventnet.db.persistence.metadata.util.MetaDataUtil.removeTableDefinition(CUSTOM_TABLE);
            }
        }
        // Runs even without an attribute row; the returned action id is null when no attribute or
        // no MODIFY_ID was found.
        if(actionId != null)
        {
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, QueryConstants.EQUAL));//No I18N
        }
        return actionId;
    }

    /**
     * New LDAP name, display name and data type of the custom field and its attribute (a new data
     * type changes the column's type); returns the ACTION_ID and FIELD_ID.
     */
    public JSONObject updateCustomAttributes(Long fieldId, String ldapName, String displayName, String dataType) throws Exception
    {
        // The old field values are read before the update: the old LDAP name finds the attribute,
        // and the old DATA_TYPE decides whether the column type changes.
        JSONObject field = getFieldRow(fieldId);
        Row a = getCustomAttribRow(field.getString("LDAP_NAME"));//No I18N
        // Checks the new data type before anything is written and throws for an unsupported one.
        String type = sqlType(dataType);
        DataObject dobj = CommonUtil.getPersistence().get("ADSMCustomFields", new Criteria(Column.getColumn("ADSMCustomFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));//No I18N
        Row r = dobj.getFirstRow("ADSMCustomFields");//No I18N
        r.set("LDAP_NAME", ldapName);//No I18N
        r.set("DISPLAY_NAME", displayName);//No I18N
        r.set("DATA_TYPE", dataType.toUpperCase());//No I18N
        dobj.updateRow(r);
        CommonUtil.getPersistence().update(dobj);
        JSONObject ret = new JSONObject();
        ret.put("FIELD_ID", fieldId);//No I18N
        if(a != null)
        {
            int attribId = ((Number)a.get("ATTRIB_ID")).intValue();//No I18N
            updateAttrib(attribId, "ATTRIB_LDAP_NAME", ldapName);//No I18N
            updateAttrib(attribId, "ATTRIB_DISP_NAME", displayName);//No I18N
            // Compared without case, so changing CHAR to char leaves the column alone.
            if(!field.getString("DATA_TYPE").equalsIgnoreCase(dataType))//No I18N
            {
                String col = getColumnName((String)a.get("ATTRIB_COLUMN_NAME"));//No I18N
                // USING NULL sets every existing value of the column to null instead of converting
                // it, so a type change clears the stored data; the cached definition is then
                // dropped and the handler type updated to match.
                alter("ALTER TABLE " + CUSTOM_TABLE + " ALTER COLUMN " + col + " TYPE " + type + " USING NULL");//No I18N
                com.adventnet.db.persistence.metadata.util.MetaDataUtil.removeTableDefinition(CUSTOM_TABLE);
                updateAttrib(attribId, "DATA_HANDLER_TYPE", dataValue[Arrays.asList(dataHandler).indexOf(dataType.toUpperCase())]);//No I18N
            }
            // The self-update action keeps the display name as its ACTION_NAME and is found
            // through the attribute's MODIFY_ID.
            com.adventnet.ds.query.UpdateQueryImpl uq = new com.adventnet.ds.query.UpdateQueryImpl("ADMPActionDetails");//No I18N
            uq.setUpdateColumn("ACTION_NAME", displayName);//No I18N
            uq.setCriteria(new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), a.get("MODIFY_ID"), QueryConstants.EQUAL));//No I18N
            CommonUtil.getPersistence().update(uq);
            // ACTION_ID appears in the result only when the field has an attribute, and org.json
            // leaves it out if MODIFY_ID is null.
            ret.put("ACTION_ID", a.get("MODIFY_ID"));//No I18N
        }
        return ret;
    }
}
