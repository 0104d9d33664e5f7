/*
 * Reads and deletes a domain's domain controller rows in the DC configuration table through the
 * persistence layer, always ordered by ascending PRIORITY_ID. getDCNames and getDCsOfDomain return
 * only the controller names. getDCDetails also fills a caller-supplied list with one Properties
 * per row, and getFirstDC builds on getDCsOfDomain with a one-row range. Every method catches its
 * own exceptions and prints the stack trace, so callers get an empty or null result instead of an
 * error.
 */
package com.calvodex.adssp.server.domain.dcconfiguration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DCConfigUtil
{
    private static Logger logger = Logger.getLogger(DCConfigUtil.class.getName());

    public static final String DC_TABLE = "ADSMDCConfiguration";
    public static final String OU_DC_MAPPING_TABLE = "SSPOUDCMapping";
    public static final String OU_CONFIG_TABLE = "SSPOUConfiguration";
    public static final Integer DEF_DCS_COUNT = 3;

    /**
     * Returns the domain's controller names in ascending PRIORITY_ID order, so rows with
     * priorities 2 and 1 come back as the priority-1 name, then the priority-2 name. No rows or a
     * failed query give an empty list.
     */
    public static ArrayList getDCNames(String domainName)
    {
        ArrayList dcNameList = new ArrayList();

        try
        {
            SelectQuery selQuery = new SelectQueryImpl(Table.getTable(DC_TABLE));
            selQuery.addSelectColumn(Column.getColumn(DC_TABLE, "*"));
            Criteria criteria = new Criteria
                (Column.getColumn(DC_TABLE,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
            selQuery.setCriteria(criteria);

            SortColumn srtCol = new SortColumn(Column.getColumn(DC_TABLE,"PRIORITY_ID"),true);
            selQuery.addSortColumn(srtCol);

            DataObject dcDataObj = CommonUtil.getPersistence().get(selQuery);
            if(dcDataObj.isEmpty())
            {
                return dcNameList;
            }

            Iterator ite = dcDataObj.getRows(DC_TABLE);
            while(ite.hasNext())
            {
                Row rw = (Row)ite.next();
                dcNameList.add((String)rw.get("DOMAIN_CONTROLLER_NAME"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return dcNameList;
    }

    /**
     * Appends one Properties per controller of the domain to dcsList, in priority order, with keys
     * MESSAGE, DCS, PRIORITY_ID and DC_ID. Returns the name of the first row whose PRIORITY_ID is
     * 1, or null when there is no such row or the query fails. Rows added before a failure stay in
     * dcsList.
     */
    public static String getDCDetails(String domainName, ArrayList dcsList)
    {
        String firstDC = null;

        try
        {
            SelectQuery selQuery = new SelectQueryImpl(Table.getTable(DC_TABLE));
            selQuery.addSelectColumn(Column.getColumn(DC_TABLE, "*"));
            Criteria criteria = new Criteria
                (Column.getColumn(DC_TABLE,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL);

            selQuery.setCriteria(criteria);
            SortColumn srtCol = new SortColumn(Column.getColumn(DC_TABLE,"PRIORITY_ID"),true);
            selQuery.addSortColumn(srtCol);

            DataObject dcDataObj = CommonUtil.getPersistence().get(selQuery);
            Iterator ite = dcDataObj.getRows(DC_TABLE,criteria);
            while(ite.hasNext())
            {
                Row rw = (Row)ite.next();
                String dcName = (String)rw.get("DOMAIN_CONTROLLER_NAME");
                // PRIORITY_ID is read as a Long, and the null check keeps the first priority-1 row
                // if several rows share that priority.
                if(firstDC == null && ((Long)rw.get("PRIORITY_ID")).longValue() == 1L)
                {
                    firstDC = dcName;
                }

                Properties dcProps = new Properties();
                String msg = (String)rw.get("MESSAGE");

                // Properties is a Hashtable and rejects null values, so a missing message is
                // stored as the text "null"; callers must compare against that string.
                if(msg == null)
                {
                    dcProps.put("MESSAGE","null");
                }
                else
                {
                    dcProps.put("MESSAGE",msg);
                }
                dcProps.put("DCS",dcName);
                dcProps.put("PRIORITY_ID",rw.get("PRIORITY_ID"));
                dcProps.put("DC_ID",rw.get("DOMAIN_CONTROLLER_ID"));

                dcsList.add(dcProps);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return firstDC;
    }



    /**
     * Asks getDCsOfDomain for the range starting at 0 with one row, which is the lowest
     * PRIORITY_ID controller. When the domain has no controllers, get(0) throws, the exception is
     * printed and null is returned.
     */
    public static String getFirstDC(String domainName)
    {
        String dcName = null;
        try
        {
            Range range = new Range(0,1);
            JSONArray dcArray = getDCsOfDomain(domainName,range);
            dcName = (String)dcArray.get(0);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return dcName;
    }


    /**
     * Deletes every DC configuration row whose DOMAIN_NAME matches. Failures are only printed, so
     * the caller cannot tell whether any rows were removed.
     */
    public static void deleteDCDetails(String domainName)
    {
        try
        {
            Criteria dcCriteria = new Criteria(Column.getColumn("ADSMDCConfiguration", "DOMAIN_NAME"), domainName,QueryConstants.EQUAL);

            CommonUtil.getPersistence().delete(dcCriteria);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Returns controller names as a JSONArray in ascending PRIORITY_ID order. A null range returns
     * all matching rows, otherwise only the requested slice. An empty result or a failure gives an
     * empty array.
     */
    public static JSONArray getDCsOfDomain(String domainName,Range range)
    {
        JSONArray dcList = new JSONArray();
        try {
            SelectQuery dcQuery = new SelectQueryImpl(Table.getTable(DCConfigUtil.DC_TABLE));
            Criteria crit = new Criteria(Column.getColumn(DCConfigUtil.DC_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            dcQuery.setCriteria(crit);
            
            dcQuery.addSortColumn(new SortColumn(Column.getColumn(DCConfigUtil.DC_TABLE, "PRIORITY_ID"),true));
            
            dcQuery.addSelectColumn(Column.getColumn(DCConfigUtil.DC_TABLE, "*"));
            
            if(range != null){
                dcQuery.setRange(range);
            }
            
            logger.log(Level.FINE, "SEL QUERY TO GET ALL DCS :: " + RelationalAPI.getInstance().getSelectSQL(dcQuery));
            DataObject dObj = CommonUtil.getPersistence().get(dcQuery);
            if (!dObj.isEmpty()) {
                Iterator iter = dObj.getRows(DCConfigUtil.DC_TABLE);
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    String dcName = (String) row.get("DOMAIN_CONTROLLER_NAME");
                    dcList.put(dcName);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dcList;
    }


}
