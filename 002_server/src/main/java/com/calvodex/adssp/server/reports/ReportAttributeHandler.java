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
 * Singleton holding per-report caches of table names, attribute lists and view attribute ids,
 * keyed by report id plus the lowercased object class. Entries stay until resetAttributes replaces
 * the maps.
 */
public class ReportAttributeHandler
{
    private Hashtable reportTableNameMap = null;
    private Hashtable tableNameAttributesMap = null;
    private Hashtable reportIdVsViewAttributesMap = null;
    private JSONArray domainList = null;
    private Object syncObj = null;
    /**
     * dataHandler and dataValue are parallel arrays, and the same index pairs a type name with its
     * number. For example, "BOOLEAN" at index 3 pairs with 6, the value of BOOLEAN_DATA_HANDLER.
     * Keep both arrays the same length and order.
     */
    private String dataHandler[] = new String[]{"CHAR", "INTEGER", "BIGINT", "BOOLEAN","DATETIME"};//No I18N
    private Long dataValue[] = new Long[]{3L, 7L, 10L, 6L, 10L};
    /**
     * Entries must be lowercase because isAttributeModifiable lowercases the name before lookup,
     * so a mixed-case entry would never match. A repeated entry does not change the result of
     * contains.
     */
    private static String[] nonModifiableAttribs = new String[]{"samaccountname","samaccounttype","useraccountcontrol","cn","instancetype","objectcategory","objectclass","objectsid","objectguid","useraccountcontrol","memberof","password","pwdlastset"};//No I18N
    /**
     * This is public and mutable. Anything added to or removed from it changes
     * isAttributeModifiable for every caller.
     */
    public static ArrayList<String> nonModifiableAttribList = new ArrayList<String>(Arrays.asList(nonModifiableAttribs));
    public static final Long BOOLEAN_DATA_HANDLER = 6L;
    
    private ReportAttributeHandler()
    {
        reportTableNameMap = new Hashtable();
        tableNameAttributesMap = new Hashtable();
        reportIdVsViewAttributesMap = new Hashtable();
        syncObj = new Object();
    }
    /**
     * Volatile is what makes the double-checked locking in getInstance work: another thread cannot
     * see a non-null handler before its constructor has finished.
     */
    private static volatile ReportAttributeHandler handler = null;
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
     * Maps the lowercased LDAP_NAME to DATA_TYPE for every custom field row. Names that differ
     * only in case collapse into one key, and the later row wins. On any failure the rows read so
     * far are returned, possibly none.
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
     * Formats a numeric file-time string for display. For accountExpires, 0 or a value at or above
     * the threshold gives the never-expires label. Any other 0 gives "0". A non-numeric value or
     * any other failure gives null.
     */
    public static String getCustomAttribDate(String ldapName,String value,HttpServletRequest request,ADSSPResourceBundle rb)
    {
        String dateTime = null;
        try
        {
            if(rb == null)
            {
                rb = ResourceBundleMgr.getInstance().getBundle();
            }
            Long timeInMillis = Long.parseLong(value);
            // The accountExpires test must come before the zero test, so an accountExpires of 0
            // yields the label and not "0".
            if(ldapName.equalsIgnoreCase("accountExpires") && (timeInMillis == 0 || timeInMillis >= 5223372036854775807L))//No I18N
            {
                dateTime = rb.getString("adssp.reports.adreport.status.never_expires");//No I18N
            }
            else if(timeInMillis != 0)
            {
                if(request != null) 
                {
                    Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
                    // getSession() with no argument creates a session if none exists. A missing
                    // login id falls back to 1, which is also the id used when there is no
                    // request.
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
     * Returns one Properties object per view attribute, in ascending PRIORITY_ID order. Unlike
     * getViewAttributes, this result is not cached. On failure the rows read so far are returned,
     * and the connection is always closed.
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
            // The result is null when objectClass is null or the lookup throws. The query then
            // covers every attribute of the report.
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
            while (dataSet.next())
            {
                java.util.Properties prop = new java.util.Properties();
                // DataSet positions are 1-based and follow the addSelectColumn order above.
                // Reordering the select columns shifts every value here.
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
     * Limits ATTRIB_ID to the object class's start and end range, both ends inclusive. Returns
     * null for a null objectClass or on any exception.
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
     * The cache key is the report id followed directly by the lowercased class, with no separator.
     * For example, report 12 with "User" gives "12user". The cached list itself is returned, so a
     * caller changing it changes the cache.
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
                // reportId and the range bounds are Integers, so only digits are concatenated into
                // this SQL.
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
                // This runs even when the inner query failed. A partial or empty list is then
                // cached until resetAttributes.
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
     * The key has the form tableName-reportId plus the lowercased class, for example "T-5user". A
     * query that returns no rows caches an empty list. An exception before the put leaves nothing
     * cached.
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
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));//No I18N
                Criteria objCrit = getObjectClassCriteria(objectClass);
                if(objCrit != null)
                {
                    criteria = criteria.and(objCrit);
                }
                selectQuery.setCriteria(criteria);
                // The criteria above refer to ADSMTotalReports.REPORT_ID, which only resolves
                // through this join.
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
     * Caches only the ATTRIB_ID values, the first select column, in PRIORITY_ID order. The list is
     * cached only when the query completes. On failure a partial list is returned and the next
     * call queries again.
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
     * Returns the names of matching OUs joined by "/", ordered by descending position of the match
     * in the DN. Returns "" when nothing matches and null on any exception. The domain list is
     * loaded once, for login id 1, and is reused until resetValues.
     */
    public String getOUName(String domainName,String distinguishedName)
    {
        try
        {
            distinguishedName = distinguishedName.toLowerCase();
            String ret = "";
            ArrayList indexList = new ArrayList();
            Hashtable indexVsOU = new Hashtable();
            // Loading and reading domainList under syncObj keeps resetValues from nulling it in
            // the middle of the loop.
            synchronized(syncObj)
            {
                try
                {
                    // If loading throws, domainList stays null and the loop below throws. That
                    // exception is caught by the outer handler, so null is returned.
                    if(domainList == null)
                    {
                        JSONObject domains = DomainHandler.getDomainsAndOUs(1L, true);
                        domainList = (JSONArray)domains.optJSONArray("domainList");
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
                            if(distinguishedName.endsWith(dn) && distinguishedName.equalsIgnoreCase(dn))
                            {
                                // This is an insertion sort that keeps indexList descending. A new
                                // index goes before the first smaller one, and an equal index goes
                                // after the existing ones. For example, indices 0 then 10 give
                                // [10, 0].
                                Integer ind = new Integer(distinguishedName.indexOf(dn));
                                int insertedIndex = indexList.size();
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
                                // indexVsOU is keyed by index, so a later OU at the same index
                                // overwrites the earlier name.
                                indexVsOU.put(ind, ouName);
                            }
                        }
                    }
                }
            }
            for(int i=0;i<indexList.size() ;i++)
            {
                // The separator is added only between names, never in front of the first one.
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
     * Deletes the user rows in ADSADSyncResults whose BASE_DN equals the domain's distinguished
     * name. Failures are printed and swallowed.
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
     * Returns one JSON object with five keys per custom field row. An exception stops the loop,
     * and the objects built so far are returned.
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
            field.put("TITLE",field.opt("LDAP_NAME"));//No I18N
        }
        return fieldList;
    }
    
    /**
     * Same rules as getCustomAttribDate without a request, using the date format for login id 1.
     * The difference is that any failure returns "0", not null.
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
     * This variant reads the request data from a JSON object. LOCALE must hold a Locale instance.
     * If TIME_FORMAT is present, its pattern replaces the user's pattern, but the user's time zone
     * is kept.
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
                    // getLong throws when ADMP_SESSION_LOGIN_ID is absent. The outer catch then
                    // returns null.
                    Long loginId = requestObject.getLong("ADMP_SESSION_LOGIN_ID");//No I18N
                    if(loginId == null)
                    {
                        loginId = 1L;
                    }
                    if(requestObject.has("TIME_FORMAT") == true)//No I18N
                    {
                        JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(loginId,locale);
                        SimpleDateFormat simpleDateFormat = (SimpleDateFormat)(SimpleDateFormat)dateFormatMap.get("simpleDateFormat");//No I18N
                        // The zone has to be captured before the format is replaced, because a new
                        // SimpleDateFormat starts in the JVM default zone.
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
     * The match ignores case. A null ldapName throws.
     */
    public static Boolean isAttributeModifiable(String ldapName)
    {
        return !nonModifiableAttribList.contains(ldapName.toLowerCase());
    }

    /**
     * The next getOUName call reloads the domain list. The lock keeps the reset from landing
     * during an iteration.
     */
    public void resetValues()
    {
        synchronized(syncObj)
        {
            domainList = null;
        }
    }

    /**
     * Installs fresh maps instead of clearing the old ones. Lists already handed out keep their
     * contents.
     */
    public void resetAttributes()
    {
        reportTableNameMap = new Hashtable();
        tableNameAttributesMap = new Hashtable();
        reportIdVsViewAttributesMap = new Hashtable();
    }
}
