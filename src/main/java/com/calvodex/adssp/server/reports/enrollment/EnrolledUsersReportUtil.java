/*
 * Builds and runs the enrolled-users report queries and supports bulk disenrollment from uploaded
 * CSV files. getSQForEnrolledUsers is the shared query builder: it joins SSPUserPropertyMap to
 * AaaLogin and the domain's user table, then filters by domain, OU, search terms, enrollment
 * status and an enrollment-type bitmask. getEnrolledUsersCount and getNoOfDomainUserInResult wrap
 * that query in a COUNT over a derived table. getEnrolledUsersList adds columns, grouping, sorting
 * and paging, then merges each row with secondary contacts from getMailMobileData. On the
 * disenrollment side, getListFromCSV reads the upload, getUsersForDisenrollment matches its values
 * against listed users, and writeDisEnrollDataToLog forwards the chosen names in batches.
 */
package com.calvodex.adssp.server.reports.enrollment;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.sqa.SecurityQAReportHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.CSVReader;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers. USER_TABLE_COLUMNS, ENROLLMENT_TYPE_IDS, ENROLLMENT_TYPE_NAMES,
 * DISENROLL_ATTRIBUTES and disenrollSampleData are not declared here, so they come from
 * EnrollmentReportHandler or its ancestors.
 */
public class EnrolledUsersReportUtil extends EnrollmentReportHandler
{

    private static Logger logger = Logger.getLogger(EnrolledUsersReportUtil.class.getName());

    /**
     * Counts distinct AaaLogin ids matching the report filters by running SELECT COUNT(*) over the
     * filtered query used as a derived table. Returns 0 on any failure, including a missing
     * DOMAIN_NAME, because the catch swallows the exception despite the throws clause.
     */
    public static int getEnrolledUsersCount(JSONObject reportData) throws Exception
    {
        int count = 0;
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            String domainName = (String) reportData.get("DOMAIN_NAME");
            String usersTable = DomainUtil.getDomainUserTableName(domainName);

            SelectQuery subQuery = getSQForEnrolledUsers(usersTable, reportData);
            subQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            // DISTINCT is required because the optional contact and question joins in
            // getSQForEnrolledUsers repeat a user row. Without it the count would include every
            // joined combination.
            subQuery.setDistinct(Boolean.TRUE);

            // The derived table lets COUNT(*) count the distinct ids rather than the raw joined
            // rows.
            DerivedTable resultTable = new DerivedTable("RESULT_TABLE", subQuery);
            SelectQuery resultQuery = new SelectQueryImpl(resultTable);
            Column countColumn = Column.getColumn(null, "*");
            resultQuery.addSelectColumn(countColumn.count());

            RelationalAPI relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();

            logger.log(Level.INFO, "getEnrolledUsersCount method called ");
            dataSet = relApi.executeQuery(resultQuery, connection);
            // The count query yields a single row, so the loop reads one value.
            while (dataSet.next())
            {
                count = (Integer) dataSet.getValue(1);
            }
            logger.log(Level.INFO, "Total Enrolled Users :: " + count + " ::For Domain :: " + domainName);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Returns whatever count held when the exception occurred, which is 0 unless the
            // failure came after the value was read.
            return count;
        }
        finally
        {

            DBUtil.closeQuietly(connection, dataSet);
        }

        return count;
    }

    /**
     * Returns one JSONObject per user row, holding display-ready values: "-" for empty fields,
     * merged and deduplicated mail and mobile lists, formatted times, and resource keys for
     * status. The date format and resource bundle come from requestObj when it is non-empty. Any
     * failure ends the loop and returns the rows collected so far.
     */
    public static ArrayList getEnrolledUsersList(JSONObject reportData, JSONObject requestObj) throws Exception
    {
        ArrayList list = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        JSONObject customDateFormat = new JSONObject();
        ADSSPResourceBundle rb = null;
        // A null or empty requestObj falls back to the format looked up with the fixed argument 1L
        // and to the default bundle.
        if(requestObj!=null && requestObj.length()>0){
        	 customDateFormat = TimeZoneUtil.getCustomDateFormat(requestObj);
        	 rb = ResourceBundleMgr.getInstance().getBundle(requestObj);
        }else{
        	 customDateFormat = TimeZoneUtil.getCustomDateFormat(Long.valueOf(1L));
        	 rb = ResourceBundleMgr.getInstance().getBundle();
        }
        try
        {
            String domainName = (String) reportData.get("DOMAIN_NAME");
            String usersTable = DomainUtil.getDomainUserTableName(domainName);

            SelectQuery sq = getSQForEnrolledUsers(usersTable, reportData);
            sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "ENROLLED_TIME"));
            sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "MODIFIED_TIME"));
            sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"));
            sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"));
            sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            for (String str : USER_TABLE_COLUMNS)
            {
                sq.addSelectColumn(Column.getColumn(usersTable, str));
            }

            // SORT_COLUMN, ASCENDING and SEARCH_STRING are read with get, so a missing key throws.
            // The catch then returns an empty list.
            String sortColumn = (String) reportData.get("SORT_COLUMN");
            String sortTable = usersTable;
            boolean sortType = (boolean) reportData.get("ASCENDING");
            String searchString = (String) reportData.get("SEARCH_STRING");
            // Grouping is needed whenever getSQForEnrolledUsers adds the two secondary-contact
            // joins or the question joins. Those joins repeat each user row, and the MIN sort keys
            // below are aggregates, so every selected column must be grouped. Keep this condition
            // in step with the join conditions in getSQForEnrolledUsers.
            if ((sortColumn != null && (sortColumn.equals("EMAIL_ADDRESSES") || sortColumn.equals("MOBILE_NUMBERS")))
                    || (searchString != null && (searchString.contains("EMAIL_ADDRESSES") || searchString.contains("MOBILE_NUMBERS") || searchString.contains("QUESTION"))))
            {
                sq.addGroupByColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
                sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "ENROLLED_TIME"));
                sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "MODIFIED_TIME"));
                sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
                sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"));
                sq.addGroupByColumn(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"));
                sq.addGroupByColumn(Column.getColumn("AaaLogin", "NAME"));
                for (String str : USER_TABLE_COLUMNS)
                {
                    sq.addGroupByColumn(Column.getColumn(usersTable, str));
                }
            }

            // These three sort keys live on SSPUserPropertyMap. Every other sort column is looked
            // up on the domain user table.
            if (sortColumn.equals("ENROLLED_TIME") || sortColumn.equals("MODIFIED_TIME") || sortColumn.equals("REGISTRATION_STATUS"))
            {
                sortTable = "SSPUserPropertyMap";
            }
            // Sorts by the user's own E_MAIL first, then by the smallest secondary mail. The MIN
            // aggregate gives one value per grouped user. It only works because
            // getSQForEnrolledUsers adds the SECONDARY_MAIL_TABLE alias for this sort column.
            if (sortColumn.equals("EMAIL_ADDRESSES"))
            {
                Column secondaryMailColumn = Column.createFunction("MIN", new Object[]
                {
                    Column.getColumn("SECONDARY_MAIL_TABLE", "REGISTERED_CONTACT_VALUE")
                });
                // Declaring the function result as NVARCHAR tells the query framework to treat the
                // sort key as a string.
                secondaryMailColumn.setType(Types.NVARCHAR);
                secondaryMailColumn.setColumnAlias("SECONDARY_MAIL");
                sq.addSortColumn(new SortColumn(Column.getColumn(usersTable, "E_MAIL"), sortType));
                sq.addSortColumn(new SortColumn(secondaryMailColumn, sortType));
            }
            else if (sortColumn.equals("MOBILE_NUMBERS"))
            {
                Column secondaryMobileColumn = Column.createFunction("MIN", new Object[]
                {
                    Column.getColumn("SECONDARY_MOBILE_TABLE", "REGISTERED_CONTACT_VALUE")
                });
                secondaryMobileColumn.setType(Types.NVARCHAR);
                secondaryMobileColumn.setColumnAlias("SECONDARY_MOBILE");
                // The first mobile sort key is MOBILE_NUMBER and OTHER_MOBILE joined together. The
                // smallest secondary mobile then breaks ties.
                Column tempCol = Column.createFunction("CONCAT", new Object[]
                {
                    Column.getColumn(usersTable, "MOBILE_NUMBER"), Column.getColumn(usersTable, "OTHER_MOBILE")
                });
                tempCol.setType(Types.NVARCHAR);
                sq.addSortColumn(new SortColumn(tempCol, sortType));
                sq.addSortColumn(new SortColumn(secondaryMobileColumn, sortType));
            }
            else
            {
                sq.addSortColumn(new SortColumn(Column.getColumn(sortTable, sortColumn), (boolean) reportData.get("ASCENDING")));
                // The status filter keeps only REGISTRATION_STATUS = 1, so every row ties on that
                // key. The second key, IS_PARTIALLY_ENROLLED, is what actually separates partial
                // from full enrollments.
                if (sortTable.equalsIgnoreCase("SSPUserPropertyMap") && sortColumn.equalsIgnoreCase("REGISTRATION_STATUS"))
                {
                    sq.addSortColumn(new SortColumn(Column.getColumn(sortTable, "IS_PARTIALLY_ENROLLED"), (boolean) reportData.get("ASCENDING")));
                }
            }
            // Paging applies only to on-screen views. An export fetches every matching row. For
            // example, START_INDEX 1 with NO_OF_OBJECTS 25 asks for a 25-row window.
            if (!(boolean) reportData.get("EXPORT"))
            {
                int startIndex = (int) reportData.get("START_INDEX");
                int numOfObjects = (int) reportData.get("NO_OF_OBJECTS");
                sq.setRange(new Range(startIndex, numOfObjects));
            }

            RelationalAPI relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();

            logger.log(Level.INFO, "getEnrolledUsersList method called:"+relApi.getSelectSQL(sq));
            dataSet = relApi.executeQuery(sq, connection);
            while (dataSet.next())
            {
                JSONObject p = new JSONObject();
                // A null column value becomes "-". The merge steps below treat "-" as empty, so
                // this placeholder must stay consistent with them.
                for (String str : USER_TABLE_COLUMNS)
                {
				    String val = dataSet.getString(str);
				    if (val == null)
				    {
					val ="-";
				    }
				// Stored multi-values are comma-separated, and a space is added after each comma
				// for display, so "a,b" becomes "a, b". Any doubled spaces this produces are
				// squeezed out later, before deduplication.
				if("E_MAIL".equals(str) || "MOBILE_NUMBER".equals(str) || "OTHER_MOBILE".equals(str)){
					val=val.replaceAll(",",", ");	    
				    }
				    p.put(str,val);
                }
                // Merges OTHER_MOBILE into MOBILE_NUMBER. When MOBILE_NUMBER is "-", only
                // OTHER_MOBILE is kept. Otherwise MOBILE_NUMBER "111" and OTHER_MOBILE "222"
                // become "111, 222".
                if(!"-".equals(p.getString("OTHER_MOBILE")))
				{
					String mob ="-".equals(p.getString("MOBILE_NUMBER"))?p.getString("OTHER_MOBILE"):p.getString("MOBILE_NUMBER")+", "+(p.getString("OTHER_MOBILE").replaceAll(",", ", "));
					p.put("MOBILE_NUMBER",mob);
				}
				// Secondary contacts come back ascending only when sorting ascending by
				// EMAIL_ADDRESSES or MOBILE_NUMBERS. In every other case the flag is false and
				// they come back descending.
				Hashtable mailMobData = getMailMobileData(dataSet.getAsLong("USER_LOGIN_ID"), ((sortColumn.equals("EMAIL_ADDRESSES") || sortColumn.equals("MOBILE_NUMBERS")) && (boolean) reportData.get("ASCENDING")));
				// Appends the secondary mobiles. With no secondary mobiles this yields "111, ",
				// whose trailing ", " is removed next. With MOBILE_NUMBER "-" and no secondaries
				// the result is "", which becomes "-".
				String mob =("-".equals(p.getString("MOBILE_NUMBER"))?(String)mailMobData.get("MOBILE"):(p.getString("MOBILE_NUMBER")+", "+((String)mailMobData.get("MOBILE")).replaceAll(",", ", ")));
				mob=mob.endsWith(", ")?(mob.substring(0,mob.length()-2)):mob;
				p.put("MOBILE_NUMBER",mob.equals("")?"-":mob);
				if(!"-".equals(p.getString("MOBILE_NUMBER"))){
					// The separators are normalised to bare commas, the list is split, and
					// duplicates are dropped through a HashSet. The set's "[a, b]" string has its
					// brackets stripped. For example "111, 222,111" becomes "111, 222", but the
					// final order follows HashSet iteration, not the input order.
					String[] mobileList=(p.getString("MOBILE_NUMBER")).replaceAll("  ,",",").replaceAll(" ,",",").replaceAll(",  ",",").replaceAll(", ",",").split(",");
					Set<String> duplicatesRemoved=new HashSet<String>(Arrays.asList(mobileList));
					String moblist=duplicatesRemoved.toString();
					p.put("MOBILE_NUMBER",moblist.substring(1, moblist.length()-1));
				}
				// Same merge, trim and dedupe as the mobile list, applied to mail. Secondary mails
				// arrive already ", "-separated from getMailMobileData.
				String email =("-".equals(p.getString("E_MAIL"))?(String)mailMobData.get("MAIL"):(p.getString("E_MAIL")+", "+((String)mailMobData.get("MAIL")).replaceAll(",", ", ")));
				email=email.endsWith(", ")?(email.substring(0,email.length()-2)):email;
				p.put("E_MAIL",email.equals("")?"-":email);
				if(!"-".equals(p.getString("E_MAIL"))){
					String[] mailList=(p.getString("E_MAIL")).replaceAll("  ,",",").replaceAll(" ,",",").replaceAll(",  ",",").replaceAll(", ",",").split(",");
					Set<String> duplicatesRemoved=new HashSet<String>(Arrays.asList(mailList));
					String maillist=duplicatesRemoved.toString();
					p.put("E_MAIL",maillist.substring(1, maillist.length()-1));
				}
				// Duplicates the merged values under the report's column names, so the sort keys
				// and the displayed fields share the same keys.
				p.put("EMAIL_ADDRESSES", p.get("E_MAIL"));
				p.put("MOBILE_NUMBERS", p.get("MOBILE_NUMBER"));
				// A stored time of 0 is replaced by the untranslated resource key rather than a
				// formatted date.
				p.put("ENROLLED_TIME", dataSet.getLong("ENROLLED_TIME") == 0L ? "adssp.reports.adreport.status.NA" : TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(dataSet.getLong("ENROLLED_TIME")), customDateFormat, rb));
				p.put("MODIFIED_TIME", dataSet.getLong("MODIFIED_TIME") == 0L ? "adssp.reports.adreport.status.NA" : TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(dataSet.getLong("MODIFIED_TIME")), customDateFormat, rb));
				// Only status-1 rows pass the filter, so the displayed status depends on
				// IS_PARTIALLY_ENROLLED alone: 1 means partial, any other value means fully
				// enrolled.
				p.put("REGISTRATION_STATUS", (dataSet.getInt("IS_PARTIALLY_ENROLLED") == 1 ? "adssp.reports.enroll.status.partial" : "adssp.reports.enroll.status.fully_enrolled"));
                p.put("IS_PARTIALLY_ENROLLED", dataSet.getInt("IS_PARTIALLY_ENROLLED"));
                list.add(p);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.closeQuietly(connection, dataSet);
        }
        logger.log(Level.INFO, "getEnrolledUsersList method Ends with count of :: " + list.size());
        return list;
    }

    /**
     * Reads one login's rows from SSPVerificationCodeEnrollment, ordered by contact value. Mails
     * are joined with ", " and other contacts with ",". Any CONTACT_MODE other than "MAIL"
     * (case-insensitive) counts as a mobile. Both keys are always present and hold "" when nothing
     * is found or an error occurs. For example, ascending rows MAIL a@x, MOBILE 123 and MOBILE 456
     * give MAIL "a@x" and MOBILE "123,456".
     */
    public static Hashtable getMailMobileData(Long loginId, Boolean isAscending)
    {
        Hashtable result = new Hashtable();
        String mailString = "";
        String mobileString = "";
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPVerificationCodeEnrollment", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SSPVerificationCodeEnrollment", c);

            Iterator iterator;
            if (!dataObject.isEmpty())
            {
                // One sort over all rows fixes the order within both the mail list and the mobile
                // list.
                dataObject.sortRows("SSPVerificationCodeEnrollment", new SortColumn[]
                {
                    new SortColumn(Column.getColumn("SSPVerificationCodeEnrollment", "REGISTERED_CONTACT_VALUE"), isAscending.booleanValue())
                });
                iterator = dataObject.getRows("SSPVerificationCodeEnrollment");
                while (iterator.hasNext())
                {
                    Row row = (Row) iterator.next();
                    if (((String) row.get("CONTACT_MODE")).equalsIgnoreCase("MAIL"))
                    {
                        if (mailString.length() > 0)
                        {
                            mailString = mailString + ", ";
                        }
                        mailString = mailString + (String) row.get("REGISTERED_CONTACT_VALUE");
                    }
                    else
                    {
                        if (mobileString.length() > 0)
                        {
                            mobileString = mobileString + ",";
                        }
                        mobileString = mobileString + (String) row.get("REGISTERED_CONTACT_VALUE");
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        result.put("MAIL", mailString);
        result.put("MOBILE", mobileString);
        return result;
    }

    /**
     * Returns a query with joins and criteria but no select columns, which callers add. OU_LIST
     * must be present as a JSON array, though it may be empty. A missing OU_LIST, or any other
     * failure, is printed and rethrown to the caller.
     */
    public static SelectQuery getSQForEnrolledUsers(String usersTable, JSONObject reportData) throws Exception
    {

        SelectQuery sq = new SelectQueryImpl(Table.getTable("SSPUserPropertyMap"));
        try
        {
            String domainName = (String) reportData.get("DOMAIN_NAME");
            String searchString = reportData.optString("SEARCH_STRING", "");
            JSONArray ouList = reportData.optJSONArray("OU_LIST");
            // An absent SELECTED_ENROLLMENT_TYPES falls back to the same default mask, 65534, that
            // getAllStatusSelectedEnrollmentTypesCrit uses.
            Long selectedEnrollmentTypes = reportData.optLong("SELECTED_ENROLLMENT_TYPES", 65534L);
            // The inner joins keep only users who have a property-map row, an AaaLogin row, and a
            // user-table row whose SAM_ACCOUNT_NAME equals the login NAME.
            sq.addJoin(new Join(Table.getTable("SSPUserPropertyMap"), Table.getTable("AaaLogin"), new String[]
            {
                "USER_LOGIN_ID"
            }, new String[]
            {
                "LOGIN_ID"
            }, Join.INNER_JOIN));

            sq.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable(usersTable), new String[]
            {
                "NAME"
            }, new String[]
            {
                "SAM_ACCOUNT_NAME"
            }, Join.INNER_JOIN));

            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false);

            String sortColumn = reportData.optString("SORT_COLUMN", null);
            // The contact table is joined twice under two aliases, so the list sort can take MIN
            // over each alias. With n contact rows, one user appears n×n times. That is why count
            // queries use DISTINCT and the list query groups its rows.
            if(((sortColumn != null) && (sortColumn.equals("EMAIL_ADDRESSES") || sortColumn.equals("MOBILE_NUMBERS"))) || ((searchString != null) && (searchString.contains("EMAIL_ADDRESSES") || searchString.contains("MOBILE_NUMBERS"))))
			{
                sq.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("SSPVerificationCodeEnrollment", "SECONDARY_MAIL_TABLE"), new String[]
                {
                    "LOGIN_ID"
                }, new String[]
                {
                    "LOGIN_ID"
                }, Join.LEFT_JOIN));

                sq.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("SSPVerificationCodeEnrollment", "SECONDARY_MOBILE_TABLE"), new String[]
                {
                    "LOGIN_ID"
                }, new String[]
                {
                    "LOGIN_ID"
                }, Join.LEFT_JOIN));
            }

            // An empty OU_LIST adds no OU restriction.
            if (ouList.length() > 0)
            {
                crit = crit.and(getOUCriteria(usersTable, ouList,true));
            }
            if (searchString != null && !searchString.equals(""))
            {
                // The search string holds terms separated by "||", each written as NAME=value.
                // split with a limit of 2 keeps any later "=" inside the value. For example,
                // "QUESTION=pet||E_MAIL=a" gives two terms, and they are ANDed together.
                String[] splittedSearchStr = searchString.split(Pattern.quote("||"));
                for (String param : splittedSearchStr)
                {
					String[] searchArr = param.split("=", 2);
                    // A question term is renamed to QUESTION_TEXT and adds three left joins. It
                    // matches either a custom question or a default question with that text. A
                    // term without "=" leaves no searchArr[1], and the resulting exception is
                    // rethrown.
                    if ("QUESTION".equalsIgnoreCase(searchArr[0]))
                    {
                        param = param.replaceFirst("QUESTION", "QUESTION_TEXT");
                        sq.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("SSPBuildInQAMap"), new String[]
                        {
                            "LOGIN_ID"
                        }, new String[]
                        {
                            "USER_LOGIN_ID"
                        }, Join.LEFT_JOIN));

                        sq.addJoin(new Join(Table.getTable("SSPBuildInQAMap"), Table.getTable("SSPSecretQues"), new String[]
                        {
                            "QUESTION_ID"
                        }, new String[]
                        {
                            "QUESTION_ID"
                        }, Join.LEFT_JOIN));

                        sq.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("SSPCustomQAMap"), new String[]
                        {
                            "LOGIN_ID"
                        }, new String[]
                        {
                            "USER_LOGIN_ID"
                        }, Join.LEFT_JOIN));

                        Criteria searchCrit = EnrollmentReportHandler.getSearchCriteria("SSPCustomQAMap", param);
                        searchCrit = searchCrit.or(SecurityQAReportHandler.getDefaultQuestionsCriteria(searchArr[1]));
                        crit = crit.and(searchCrit);
                    }
                    else
                    {
                        crit = crit.and(getSearchCriteria(usersTable, param));
                    }
                }
            }
            // The status and enrollment-type filters are always applied, whatever else is chosen.
            crit = crit.and(getAllStatusSelectedEnrollmentTypesCrit(selectedEnrollmentTypes, reportData));
            if(!reportData.optString("disenrollTechnicianID", "").equals(""))
            {
            		// Excludes the login whose id is given as disenrollTechnicianID.
            		crit = crit.and(Column.getColumn("AaaLogin", "LOGIN_ID"), new Object[]{reportData.get("disenrollTechnicianID")}, QueryConstants.NOT_IN, false);
            }

            // The criteria is attached only here, so an exception in any earlier step is passed on
            // rather than returning the joins with no filter at all.
            sq.setCriteria(crit);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The caller's own catch turns this into 0 in getEnrolledUsersCount and
            // getNoOfDomainUserInResult, and into an empty list in getEnrolledUsersList.
            throw e;
        }
        return sq;
    }

    /**
     * Combines the enrollment-type bitmask filter with a status filter. If neither status flag is
     * set, both are assumed. Both flags give REGISTRATION_STATUS = 1. Partial only adds
     * IS_PARTIALLY_ENROLLED = 1, and full only adds IS_PARTIALLY_ENROLLED = 0.
     */
    public static Criteria getAllStatusSelectedEnrollmentTypesCrit(Long selectedEnrollmentTypes, JSONObject reportData){
        Criteria finalCriteria = null;
        try{
            boolean selectFullyEnrolledUsers = reportData.optBoolean("SELECT_FULLY_ENROLLED_USERS", false);
            boolean selectPartiallyEnrolledUsers = reportData.optBoolean("SELECT_PARTIALLY_ENROLLED_USERS", false);

            if((!selectFullyEnrolledUsers) && (!selectPartiallyEnrolledUsers)) {
                selectPartiallyEnrolledUsers = true;
                selectFullyEnrolledUsers = true;
            }

            // A null, zero or negative mask is replaced by the default 65534.
            if((selectedEnrollmentTypes == null) || (selectedEnrollmentTypes <= 0)) {
                selectedEnrollmentTypes = 65534L;
            }

            if(selectFullyEnrolledUsers && selectPartiallyEnrolledUsers) {
                finalCriteria = getCriteriaForEnrolledUsers();
            } else if(selectPartiallyEnrolledUsers) {
                finalCriteria = getCriteriaForPartiallyEnrolledUsers();
            } else {
                finalCriteria = getCriteriaForFullyEnrolledUsers();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // The mask must contain at least one id from ENROLLMENT_TYPE_IDS. Otherwise
        // getSelectedEnrollmentTypesCrit returns null, and this call throws outside the try.
        return getSelectedEnrollmentTypesCrit(selectedEnrollmentTypes).and(finalCriteria);
    }

    /**
     * REGISTRATION_STATUS = 1 is the base condition that both the fully and partially enrolled
     * filters extend.
     */
    public static Criteria getCriteriaForEnrolledUsers(){
        return new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"), 1, QueryConstants.EQUAL);
    }

    public static Criteria getCriteriaForFullyEnrolledUsers(){
        return getCriteriaForEnrolledUsers().and(new Criteria(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"), 0, QueryConstants.EQUAL));
    }

    public static Criteria getCriteriaForPartiallyEnrolledUsers(){
        return getCriteriaForEnrolledUsers().and(new Criteria(Column.getColumn("SSPUserPropertyMap", "IS_PARTIALLY_ENROLLED"), 1, QueryConstants.EQUAL));
    }

    /**
     * ORs together one bitmask test for each id in ENROLLMENT_TYPE_IDS whose bits are all
     * contained in the mask. For example, with a mask of 6, ids 2 and 4 pass and 8 does not,
     * giving (type&2=2) OR (type&4=4). Returns null if no id passes.
     */
    public static Criteria getSelectedEnrollmentTypesCrit(Long selectedEnrollTypes)
    {
        Criteria crit = null;
        try
        {
            for (long typeId : ENROLLMENT_TYPE_IDS)
            {
                if ((typeId & selectedEnrollTypes) == typeId)
                {
                    if (crit == null)
                    {
                        crit = getenrollmentTypeCrit(typeId);
                    }
                    else
                    {
                        crit = crit.or(getenrollmentTypeCrit(typeId));
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * Builds "ENROLLMENT_TYPE AND id = id" as a query criterion, typed BIGINT so the comparison
     * with the long is numeric. Returns null if construction fails.
     */
    public static Criteria getenrollmentTypeCrit(long selEnrollmentType)
    {
        Criteria enrollmentTypeCrit = null;
        try
        {
            // matches rows whose ENROLLMENT_TYPE bitmask contains the given type bit
            Column enrollmentType = Column.createFunction("AND_OPERATOR", new Object[]
            {
                Column.getColumn("SSPUserPropertyMap", "ENROLLMENT_TYPE"), selEnrollmentType
            });
            enrollmentType.setType(Types.BIGINT);
            enrollmentTypeCrit = new Criteria(enrollmentType, selEnrollmentType, QueryConstants.EQUAL);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return enrollmentTypeCrit;
    }

    /**
     * Matches each distinct CSV value case-insensitively against the chosen attribute of every
     * enrolled user row. A value matching more than one account goes to CONFLICT_DATA, and one
     * matching none goes to NON_ENROLLED_DATA. A value matching exactly one account selects that
     * account in USERS_TO_BE_DISENROLLED. Only the first attribute is compared as a whole value.
     * The others are split on commas and match if any piece equals the CSV value.
     */
    public static JSONObject getUsersForDisenrollment(String disenrollAttribute, List csvData, List enrolledUsersList)
    {
        JSONObject result = new JSONObject();
        try
        {
            JSONObject userParamMap = new JSONObject();
            JSONObject conflictData = new JSONObject();
            List usersToBeDisEnrolled = new ArrayList();
            List nonEnrolledData = new ArrayList();

            // An attribute not in DISENROLL_ATTRIBUTES gives -1. The loop is then skipped and the
            // result carries only the no-enrolled-users status.
            int attributeIndex = Arrays.asList(DISENROLL_ATTRIBUTES).indexOf(disenrollAttribute);
            JSONObject isSingleValued = new JSONObject();
            isSingleValued.put(DISENROLL_ATTRIBUTES[0], true);
            isSingleValued.put(DISENROLL_ATTRIBUTES[1], false);
            isSingleValued.put(DISENROLL_ATTRIBUTES[2], false);

            if (attributeIndex != -1)
            {
                for (int i = 0; i < csvData.size(); i++)
                {
                    String cvsValue = (String) csvData.get(i);
                    // Values already found to conflict or match nobody are skipped. A value that
                    // matched one user is checked again and handled in the single-match branch.
                    if (!conflictData.has(cvsValue) && !nonEnrolledData.contains(cvsValue))
                    {
                        Set matchedData = new HashSet();
                        for (int j = 0; j < enrolledUsersList.size(); j++)
                        {
                            JSONObject enrolledUserObj = (JSONObject) enrolledUsersList.get(j);
                            String[] propertyValueToBeChecked;
                            if (isSingleValued.getBoolean(disenrollAttribute))
                            {
                                propertyValueToBeChecked = new String[]
                                {
                                    enrolledUserObj.getString(DISENROLL_ATTRIBUTES[attributeIndex])
                                };
                            }
                            else
                            {
                                propertyValueToBeChecked = (enrolledUserObj.getString(DISENROLL_ATTRIBUTES[attributeIndex])).split(",");
                            }
                            for (String tmpVal : propertyValueToBeChecked)
                            {
                                if (cvsValue.equalsIgnoreCase(tmpVal))
                                {
                                    // A set is used so that a user matching through two of their
                                    // values is still one match.
                                    matchedData.add(enrolledUserObj.getString("SAM_ACCOUNT_NAME"));
                                    break;
                                }
                            }
                        }
                        if (matchedData.size() > 1)
                        {
                            conflictData.put(cvsValue, new ArrayList(matchedData));
                        }
                        else if (matchedData.size() == 0)
                        {
                            nonEnrolledData.add(cvsValue);
                        }
                        else if (matchedData.size() == 1)
                        {
                            Iterator itr = matchedData.iterator();
                            while (itr.hasNext())
                            {
                                String match = (String) itr.next();
                                if (!usersToBeDisEnrolled.contains(match))
                                {
                                    usersToBeDisEnrolled.add(match);
                                    JSONObject userParams = new JSONObject();
                                    // For the first attribute, no separate SAM_ACCOUNT_NAME entry
                                    // is written into the user's parameters.
                                    if (!disenrollAttribute.equalsIgnoreCase(DISENROLL_ATTRIBUTES[0]))
                                    {
                                        userParams.put("SAM_ACCOUNT_NAME", match);
                                    }
                                    userParams.put(disenrollAttribute, cvsValue);
                                    userParams.put("IS_SELECTED", true);
                                    userParamMap.put(match, userParams);
                                }
                                else
                                {
                                    // The user was already selected by an earlier CSV value. When
                                    // the new value differs, it overwrites the stored attribute,
                                    // so the map keeps the latest matching value.
                                    JSONObject userParams = (JSONObject) userParamMap.get(match);
                                    boolean flag = false;
                                    for (int l = 0; l < userParams.length(); l++)
                                    {
                                        if (userParams.getString(disenrollAttribute).equalsIgnoreCase(cvsValue))
                                        {
                                            flag = true;
                                            break;
                                        }
                                    }
                                    if (!flag)
                                    {
                                        if (!disenrollAttribute.equalsIgnoreCase(DISENROLL_ATTRIBUTES[0]))
                                        {
                                            userParams.put("SAM_ACCOUNT_NAME", match);
                                        }
                                        userParams.put(disenrollAttribute, cvsValue);
                                        userParams.put("IS_SELECTED", true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Names are sorted so callers get a stable order. With no selected users, an eSTATUS
            // resource key is returned instead.
            if (usersToBeDisEnrolled.size() > 0)
            {
                Collections.sort(usersToBeDisEnrolled);
                result.put("ORDERED_SAM_ACCOUNT_NAMES", usersToBeDisEnrolled);
                result.put("USERS_TO_BE_DISENROLLED", userParamMap);
            }
            else
            {
                result.put("eSTATUS", "adssp.reports.enroll_rep.disenroll.no_enrolled_users");
            }
            result.put("CONFLICT_DATA", conflictData);
            result.put("NON_ENROLLED_DATA", nonEnrolledData);
            // The combined count of conflicting and unmatched values. For example, 2 conflicts and
            // 3 unmatched values give 5.
            result.put("CONFLICT_DATA_SIZE", conflictData.length() + nonEnrolledData.size());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Forwards the user list through LogForwarderAPI in messages of at most 300 names, each
     * stamped with domain, action, time and status. For example, 650 users produce three messages
     * of 300, 300 and 50. An empty array sends nothing. Failures are printed and swallowed.
     */
    public static void writeDisEnrollDataToLog(String domainName, Object[] usersToBeDisEnrolled, String action, String status)
    {

        try
        {
            System.currentTimeMillis();
            TimeZoneUtil.getPresentDateTime(new JSONObject(), null);
            // i advances only in the inner loop, and j raises the batch end by 300 on each pass,
            // so every batch continues where the previous one stopped.
            for (int i = 0, j = 300; i < usersToBeDisEnrolled.length; j += 300)
            {
                JSONArray jsonArray = new JSONArray();
                int k = 0;
                for (; i < usersToBeDisEnrolled.length && i < j; i++)
                {
                    jsonArray.put(k++, usersToBeDisEnrolled[i]);
                }
                JSONObject jsonLog = new JSONObject();
                jsonLog.put("DOMAIN_NAME", domainName);
                jsonLog.put("USERS_LIST", jsonArray.toString());
                jsonLog.put("ACTION_NAME", action);
                jsonLog.put("TIME", System.currentTimeMillis());
                jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(new JSONObject(), null));
                jsonLog.put("STATUS", status);
                LogForwarderAPI.getInstance().sendMessage(jsonLog);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a mask by adding the ids together. This equals a bitwise OR only when no bit appears
     * in two elements. A repeated id is added twice, so {2, 2} gives 4, not 2.
     */
    public static long getSelectedEnrollmentTypes(long[] selectedEnrollmentTypeArr)
    {
        long selectedEnrollmentType = 0;
        for (int i = 0; i < selectedEnrollmentTypeArr.length; i++)
        {
            selectedEnrollmentType += selectedEnrollmentTypeArr[i];
        }
        return selectedEnrollmentType;
    }

    /**
     * Clears both status flags, then sets each given key to true. An empty array leaves both flags
     * false, which getAllStatusSelectedEnrollmentTypesCrit treats as both selected. Any string in
     * the array becomes a key.
     */
    public static void setSelectedEnrollmentTypes(String[] selectedEnrollmentStatusArr, JSONObject requestObj)
    {
        try
        {
            requestObj.put("SELECT_PARTIALLY_ENROLLED_USERS", false);
            requestObj.put("SELECT_FULLY_ENROLLED_USERS", false);
            for (int i = 0; i < selectedEnrollmentStatusArr.length; i++)
            {
                requestObj.put(selectedEnrollmentStatusArr[i], true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pairs ENROLLMENT_TYPE_NAMES and ENROLLMENT_TYPE_IDS by index. The names array must be at
     * least as long as the ids array.
     */
    public static JSONArray getEnrollmentFilterOptions()
    {
        JSONArray enrollmentTypeOptions = new JSONArray();
        try
        {
            for (int i = 0; i < ENROLLMENT_TYPE_IDS.length; i++)
            {
                JSONObject enrollmentType = new JSONObject();
                enrollmentType.put("CLIENT_VALUE", ENROLLMENT_TYPE_NAMES[i]);
                enrollmentType.put("SERVER_VALUE", ENROLLMENT_TYPE_IDS[i]);
                enrollmentTypeOptions.put(enrollmentType);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return enrollmentTypeOptions;
    }

    /**
     * Fills the shared disenrollSampleData on first use. Each entry holds a header followed by two
     * sample rows; org.json stores each List as a JSONArray, which the cast below relies on. An
     * attribute with no sample, or a failure, gives null.
     */
    public static JSONArray getDisenrollHeaderData(String disenrollAttribute)
    {

        try
        {
            if (disenrollSampleData == null)
            {
                disenrollSampleData = new JSONObject();
                disenrollSampleData.put(DISENROLL_ATTRIBUTES[0], Arrays.asList(new String[]
                {
                    "sAMAccountName", "John", "Martin"
                }));
                disenrollSampleData.put(DISENROLL_ATTRIBUTES[1], Arrays.asList(new String[]
                {
                    "mobile", "9876543210", "9812345607"
                }));
                disenrollSampleData.put(DISENROLL_ATTRIBUTES[2], Arrays.asList(new String[]
                {
                    "mail", "john@test.com", "martin.alex@test.com"
                }));
            }

            if (!disenrollSampleData.has(disenrollAttribute))
            {
                return null;
            }
            return (JSONArray) disenrollSampleData.get(disenrollAttribute);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the AaaLogin NAMEs in the domain whose REGISTRATION_STATUS is 1. When nothing is
     * found or an error occurs, it returns a one-element array holding "" rather than an empty
     * array.
     */
    public static String[] getEnrolledUsers(String domainName)
    {
        String[] users = null;
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false);
            crit = crit.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"), new Integer(1), QueryConstants.EQUAL));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"));

            sq.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"), new String[]
            {
                "LOGIN_ID"
            }, new String[]
            {
                "USER_LOGIN_ID"
            }, Join.INNER_JOIN));

            RelationalAPI relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();
            logger.log(Level.INFO, "getEnrolledUsers method called");
            dataSet = relApi.executeQuery(sq, connection);

            // The names are read through the persistence layer from the AaaLogin rows of the
            // fetched DataObject.
            DataObject obj = CommonUtil.getPersistence().get(sq);
            if (!obj.isEmpty())
            {
                ArrayList list = new ArrayList();
                Iterator it = obj.getRows("AaaLogin");
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    list.add((String) r.get("NAME"));
                }
                users = (String[]) list.toArray(new String[list.size()]);
                logger.log(Level.INFO, "getEnrolledUsers method ends with count :: " + list.size());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.closeQuietly(connection, dataSet);
        }
        if (users == null)
        {
            users = new String[]
            {
                ""
            };
        }
        return users;
    }

    /**
     * Returns the OBJECT_GUIDs of StaleAccountUsers that also exist in the given user table. When
     * nothing matches, the array is empty. The one-element {""} array appears only when an
     * exception is thrown before the conversion.
     */
    public static String[] getStaleUsers(String usersTable)
    {
        String[] staleusers = null;
        ArrayList staleList = new ArrayList();
        try
        {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("StaleAccountUsers"));
            Join j = new Join(Table.getTable("StaleAccountUsers"), Table.getTable(usersTable), new String[]
            {
                "OBJECT_GUID"
            }, new String[]
            {
                "OBJECT_GUID"
            }, Join.INNER_JOIN);

            sq.addSelectColumn(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"));
            sq.addSelectColumn(Column.getColumn(usersTable, "OBJECT_GUID"));

            sq.addJoin(j);

            DataObject obj = CommonUtil.getPersistence().get(sq);
            if (!obj.isEmpty())
            {
                Iterator it = obj.getRows(usersTable);
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    staleList.add((String) r.get("OBJECT_GUID"));
                }
            }
            staleusers = (String[]) staleList.toArray(new String[staleList.size()]);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (staleusers == null)
        {
            staleusers = new String[]
            {
                ""
            };
        }
        return staleusers;
    }

    /**
     * Shorthand for multi-column mode, where the limit is not used.
     */
    private static Hashtable getListFromCSV(File file, String encoding)
    {
        return getListFromCSV(file, encoding, false, 0);
    }

    /**
     * Reads a CSV file into a Hashtable. The first line goes under "HeaderVector" and later
     * non-empty lines under "CsvList". In single-valued mode CsvList holds up to limit first-field
     * strings, and any multi-field line sets it to null. Otherwise it holds every line as a
     * Vector.
     */
    public static Hashtable getListFromCSV(File file, String encoding, boolean isSingleValued, int limit)
    {
        Vector headerVector = new Vector();
        Hashtable hashTab = new Hashtable();
        ArrayList<Vector> list = new ArrayList<Vector>();
        ArrayList singleValuedList = new ArrayList();
        try
        {

            Boolean header = true;

            InputStream inputStream = new FileInputStream(file);
            // BOMInputStream drops a leading UTF-8 byte order mark, so it does not stick to the
            // first header name.
            BOMInputStream bOMInputStream = new BOMInputStream(inputStream);
            BufferedReader reader = new BufferedReader(new InputStreamReader(bOMInputStream, encoding));
            CSVReader csvReader = new CSVReader(reader);
            try
            {
                if (header)
                {
                    headerVector = csvReader.getAllFieldsInLine();
                    if (isSingleValued && headerVector.size() != 1)
                    {
                        hashTab.put("HeaderVector", null);
                    }
                    hashTab.put("HeaderVector", headerVector);
                }
            }
            catch (Exception ex)
            {
                csvReader.close();
            }

            try
            {
                // The loop has no exit condition of its own. It ends at a break or when
                // getAllFieldsInLine throws, and an EOFException is treated as the normal end of
                // input.
                for (;;)
                {
                    Vector valuesVector = csvReader.getAllFieldsInLine();
                    if (valuesVector.isEmpty() || valuesVector.size() == 0)
                    {
                        continue;
                    }
                    if (isSingleValued)
                    {
                        if (valuesVector.size() > 1)
                        {
                            // A null list tells the caller that the file is not single-valued.
                            singleValuedList = null;
                            break;
                        }
                        else if (limit > 0)
                        {
                            singleValuedList.add(valuesVector.get(0));
                            limit--;
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        list.add(valuesVector);
                    }
                }
            }
            catch (EOFException eofexception)
            {
                csvReader.close();
                logger.log(Level.INFO, "Reached the End of File");
            }
            catch (Exception exception)
            {
                csvReader.close();
                exception.printStackTrace();
            }
            reader.close();
            if (isSingleValued)
            {
                hashTab.put("CsvList", singleValuedList);
            }
            else
            {
                hashTab.put("CsvList", list);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return hashTab;
    }

    /**
     * Counts how many of the given names pass the report's filters. It ANDs an IN test on the
     * first user-table column into the shared query, then counts distinct login ids. Returns 0
     * when there is no result or an error occurs.
     */
    public static int getNoOfDomainUserInResult(String domainName, Object[] samAccountNames, JSONObject reportData)
	{
        
		DataSet dataSet = null;
		Connection connection = null;
        
		try
		{
            String domainUserTable = DomainUtil.getDomainUserTableName(domainName);
			
			SelectQuery selectQuery = getSQForEnrolledUsers(domainUserTable, reportData);
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			selectQuery.setDistinct(Boolean.TRUE);
            
            // getCriteria returns the filter that getSQForEnrolledUsers attached, so the IN test
            // narrows that filter rather than replacing it.
            Criteria crit = ((selectQuery.getCriteria()).and(new Criteria(Column.getColumn(domainUserTable, USER_TABLE_COLUMNS[0]), samAccountNames, QueryConstants.IN, false)));
            selectQuery.setCriteria(crit);
            SelectQuery countQuery = new SelectQueryImpl(new DerivedTable("RESULT_TABLE", selectQuery));
            Column countColumn = Column.getColumn(null, "*");
            countQuery.addSelectColumn(countColumn.count());
            
			connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(countQuery, connection);
			
			if (dataSet.next())
			{
				return (Integer) dataSet.getValue(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return 0;
    }
}
