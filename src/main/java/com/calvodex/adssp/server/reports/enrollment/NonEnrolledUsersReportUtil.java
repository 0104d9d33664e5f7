/*
 * Finds the users of a domain who have not enrolled, for listing, counting and export.
 * getSQForNonEnrolledUsers builds the filtering query: when DBUtil.isMySQL4() is true it excludes
 * enrolled and stale users with NOT IN value lists, and otherwise it delegates to
 * getMySQLSQForNonEnrolledUsers, which excludes them through left joins. Both builders narrow by
 * the selected OUs or groups (a user matching either passes), by an optional search string, and
 * optionally by a notification-status join. getDSForNonEnrolled adds select columns, paging and
 * sorting to that query and runs it on the caller's connection. The list method turns the rows
 * into JSON objects, and the count method wraps the same filter in COUNT(*).
 */
package com.calvodex.adssp.server.reports.enrollment;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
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
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NonEnrolledUsersReportUtil extends EnrollmentReportHandler
{

	private static Logger logger = Logger.getLogger(NonEnrolledUsersReportUtil.class.getName());
	
	/* generate Non Enrolled Users */
	public static ArrayList getNonEnrolledUsersList(JSONObject reportData) throws Exception
	{	
		// Failures inside are only printed, so callers get whatever rows were read before the
		// error, possibly none.
		ArrayList list = new ArrayList();
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			logger.log(Level.INFO,"getNonEnrolledUsersList method called");
			
			connection = RelationalAPI.getInstance().getConnection();
			// Passing NON_ENROLL_COLUMNS ensures that every column read below is selected; the
			// connection stays open until the finally block closes it together with the data set.
			dataSet = getDSForNonEnrolled(connection,reportData,NON_ENROLL_COLUMNS);	
			// EXPORT must be present; it also decides below whether long values are wrapped.
			Boolean isExport = (Boolean)reportData.get("EXPORT");
			while(dataSet.next())
			{
				JSONObject p = new JSONObject();
				
				for(String str:NON_ENROLL_COLUMNS)
				{
					String val = dataSet.getString(str);
					// Null columns appear as a dash.
					if(val == null)
						val = "-";
					
					// For exports, long values get break points: each comma gains a trailing
					// space, and then, starting at offset 30 and every 30 characters after, the
					// first slash at or after that offset gets a space after it. Example: a
					// 40-character value whose only slash is at offset 35 becomes 41 characters
					// with a space after that slash; the next check would start at 60, past the
					// end.
					if(isExport && val.length() > 30)
					{
						val = val.replaceAll( ",", ", " );
						int lengthv = val.length();
						for( int i=30; i<lengthv; i+=30){
							val = val.substring( 0, i ) + val.substring( i, lengthv ).replaceFirst( "/", "/ " );
							lengthv = val.length();
						}
					}
					p.put(str, val);
				}				
				list.add(p);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeQuietly(connection, dataSet);
		}
		logger.log(Level.INFO,"getNonEnrolledUsersList method ends with count :: "+list.size());
		return list;
	}
	
	public static int getNonEnrolledUsersCount(JSONObject reportData) throws Exception 
	{
		int count =0;
		
		Connection connection = null;
		DataSet dataSet = null;
		
		try 
		{
			// DOMAIN_NAME must be present; it selects the per-domain users table.
			String domainName = (String)reportData.get("DOMAIN_NAME");
			
			String usersTableName = DomainUtil.getDomainUserTableName(domainName);		
			
			SelectQuery sq = getSQForNonEnrolledUsers(usersTableName,reportData);
			
			// The filter query has no select columns yet, so COUNT(*) becomes its only column.
			Column col = new Column(null, "*").count();
			sq.addSelectColumn(col);
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			logger.log(Level.INFO,"getNonEnrolledUserCount method called");
			
			dataSet = relAPI.executeQuery(sq, connection);
			while(dataSet.next())
			{
				// Reads the first column; an aggregate without grouping yields a single row, so
				// the loop keeps that value.
				count = (int)dataSet.getValue(1);
			}
			
			logger.log(Level.INFO,"Total Non-Enrolled Users :: "+count+" ::For Domain :: "+domainName);
		
		} 
		catch (Exception e) 
		{
			// Any error leaves the count at 0.
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return count;
	}
	
	public static DataSet getDSForNonEnrolled(Connection connection,JSONObject reportData, String[] selColumns) throws Exception
	{
		DataSet dataSet = null;
		try
		{
			String domainName = (String)reportData.get("DOMAIN_NAME");
			
			String usersTableName = DomainUtil.getDomainUserTableName(domainName);
			
			SelectQuery sq = getSQForNonEnrolledUsers(usersTableName,reportData);
			
			// OBJECT_GUID, DN_STRING and OU_NAME are always selected, ahead of the requested
			// columns.
			sq.addSelectColumn(Column.getColumn(usersTableName, "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn(usersTableName, "DN_STRING"));
			sq.addSelectColumn(Column.getColumn(usersTableName, "OU_NAME"));
			
			// A null column list falls back to NON_ENROLL_COLUMNS.
			if(selColumns ==  null)
				selColumns = NON_ENROLL_COLUMNS;
			
			for(String str:selColumns)
			{
				Column col = Column.getColumn(usersTableName, str);
				// Skips any requested column that is already selected, such as OU_NAME, so no
				// column appears twice.
				if(!sq.getSelectColumns().contains(col)) {
					sq.addSelectColumn(col);
				}
			}			
			// Non-export requests are paged, and then START_INDEX and NO_OF_OBJECTS must be
			// present; exports return every matching row.
			if(!(Boolean)reportData.get("EXPORT"))
			{
				int startIndex = (Integer)reportData.get("START_INDEX");
				int numOfObjects = (Integer)reportData.get("NO_OF_OBJECTS");
				Range range = new Range(startIndex,numOfObjects);
				sq.setRange(range);
			}
			
			// Sorting happens only when SORT_COLUMN is given, and in that case ASCENDING must also
			// be present.
			String sortColumn = (String)reportData.opt("SORT_COLUMN");
			if(sortColumn !=null)
			{
				sq.addSortColumn(new SortColumn(Column.getColumn(usersTableName, sortColumn),(boolean)reportData.get("ASCENDING")));
			}
			logger.log(Level.INFO,"getNonEnrolledUsersList method called");
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			// The data set reads from the caller's connection, so the caller closes both; if
			// building or running the query fails, the error is printed and null is returned.
			dataSet = relAPI.executeQuery(sq, connection);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataSet;
	}
	
	public static DataSet getDSForNonEnrolled(Connection connection,String domainName, ArrayList ouList,boolean inheritChildOUs,String[] selectColumns) throws Exception
	{
		// Same as the six-argument form, with no group filter.
		return getDSForNonEnrolled(connection, domainName, ouList, inheritChildOUs, null,selectColumns);
	}
	
	public static DataSet getDSForNonEnrolled(Connection connection,String domainName, ArrayList ouList,boolean inheritChildOUs,ArrayList groupList, String[] selectColumns) throws Exception
	{
		// Builds the map the main overload expects: EXPORT true turns off paging, SHOW_NOTIFIED
		// false skips the delivery-status join, and since no SORT_COLUMN is set, the ASCENDING
		// flag is never read.
		JSONObject reportData = new JSONObject();
		reportData.put("DOMAIN_NAME", domainName);
		if(ouList!= null)
			reportData.put("OU_LIST", ouList);
		if(groupList!= null)
			reportData.put("GROUP_LIST",groupList);
		reportData.put("INHERIT_CHILD_OUS", inheritChildOUs);
		reportData.put("EXPORT", true);
		reportData.put("ASCENDING", true);
		reportData.put("SHOW_NOTIFIED", false);
		
		return getDSForNonEnrolled(connection,reportData,selectColumns);
	}
	
	public static SelectQuery getSQForNonEnrolledUsers(String usersTableName,JSONObject reportData)
	{	
		Table usersTable = Table.getTable(usersTableName);	
		SelectQuery sq = new SelectQueryImpl(usersTable);
		
		try
		{
			// When DBUtil.isMySQL4() is false, the join-based builder is used instead and the
			// query created above is discarded.
			if(!DBUtil.isMySQL4())
				return getMySQLSQForNonEnrolledUsers(usersTableName,reportData);
			
			String domainName = (String)reportData.get("DOMAIN_NAME");
			String searchString = (String)reportData.opt("SEARCH_STRING");
			JSONArray ouList = reportData.optJSONArray("OU_LIST");
			String[] groupList = CommonUtil.getArrayFromJSONArray(reportData.optJSONArray("GROUP_LIST"));
			// SHOW_NOTIFIED is required; INHERIT_CHILD_OUS defaults to true when it is absent or
			// null.
			boolean showNotified = (Boolean)reportData.get("SHOW_NOTIFIED");
			boolean inheritChildOUs = true;
			if(reportData.has("INHERIT_CHILD_OUS")){
				Object inherit = reportData.opt("INHERIT_CHILD_OUS");
				inheritChildOUs = (inherit==null)? true: (Boolean)inherit;
			}
			
			// The inner join keeps only users that have a row in SSPEnrollDeliveryStatus.
			if(showNotified)
			{
				Table EnrollDeliveryTable = Table.getTable("SSPEnrollDeliveryStatus");
				
				Join join = new Join(usersTable, EnrollDeliveryTable,new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"},Join.INNER_JOIN);
				sq.addJoin(join);
			}
			
			// Enrolled account names and stale GUIDs are fetched up front and embedded in the
			// query as NOT IN value lists, so the query grows with those sets.
			String[] users = EnrolledUsersReportUtil.getEnrolledUsers(domainName);
			String[] staleUsers = EnrolledUsersReportUtil.getStaleUsers(usersTableName);
			/*Criteria*/
			Criteria crit = new Criteria(Column.getColumn(usersTableName, "SAM_ACCOUNT_NAME"), users, QueryConstants.NOT_IN, false);
			crit = crit.and(new Criteria(Column.getColumn(usersTableName, "OBJECT_GUID"), staleUsers, QueryConstants.NOT_IN));
			/* ou/group objects filter */
			Criteria ouGroupCriteria=null;
			// OU and group matches are combined with OR, so a user in any selected OU or any
			// selected group passes; the combined criterion is then ANDed with the exclusions.
			if(ouList != null && ouList.length() >0)
			{
				ouGroupCriteria = getOUCriteria(usersTableName, ouList, inheritChildOUs);
			}
			try
			{
				// Groups are looked up by distinguished name to get their GUIDs, which find direct
				// members, and their SIDs, which find users whose primary group they are.
				if(groupList != null && groupList.length > 0) 
				{
					Criteria crit1 = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"), groupList, QueryConstants.IN);
					ArrayList primaryGroupId = new ArrayList();
					ArrayList objectGUIDList = new ArrayList();
					DataObject obj = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", crit1);
					if (!obj.isEmpty())
					{
						Iterator it = obj.getRows("ADSMGroupGeneralDetails");
						while(it.hasNext())
						{
							Row r = (Row)it.next();
							String SID = (String)r.get("SID_STRING");
							objectGUIDList.add((String)r.get("OBJECT_GUID"));
							// The part after the last dash of the SID is compared with
							// PRIMARY_GROUP_ID; for example, "S-1-5-21-1-2-3-1105" gives "1105".
							String value = SID.substring(SID.lastIndexOf('-') + 1);
							primaryGroupId.add(value);
						}
					}
					// This runs even when no group row matched, in which case both lists are
					// empty.
					Criteria c=getGroupMembersCriteria(usersTableName, objectGUIDList);
					c=c.or(new Criteria(Column.getColumn(usersTableName, "PRIMARY_GROUP_ID"),primaryGroupId.toArray(),QueryConstants.IN));
					
					if(ouGroupCriteria != null)
						ouGroupCriteria = ouGroupCriteria.or(c);
					else
						ouGroupCriteria= c;
				}
			}
			catch(Exception e)
			{
				// A failed group lookup is printed, and the query goes on without a group filter.
				e.printStackTrace();
			}
			
			if(ouGroupCriteria!=null)
			{
				crit = crit.and(ouGroupCriteria);
			}		
			// An empty search string counts as no search.
			if(searchString != null && !searchString.equals(""))
			{
				Criteria searchCriteria = getSearchCriteria(usersTableName, searchString);
				crit = crit.and(searchCriteria);
			}

			sq.setCriteria(crit);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sq;
	}
	
	/**
	 * Users who are direct members of the given groups, through a sub-query rather than a join of
	 * their memberships, so that a user in several groups is still one row.
	 */
	private static Criteria getGroupMembersCriteria(String usersTableName, ArrayList objectGUIDList)
	{
		SelectQuery membersQuery = new SelectQueryImpl(Table.getTable("ADSMGroupMembers"));
		membersQuery.addSelectColumn(Column.getColumn("ADSMGroupMembers", "GROUP_MEMBER_OBJECTGUID"));
		// Membership rows are matched on the group's OBJECT_GUID, and their member GUIDs are
		// compared with the user's OBJECT_GUID.
		membersQuery.setCriteria(new Criteria(Column.getColumn("ADSMGroupMembers", "OBJECT_GUID"), objectGUIDList.toArray(), QueryConstants.IN));
		return new Criteria(Column.getColumn(usersTableName, "OBJECT_GUID"), new DerivedColumn("GROUP_MEMBER_OBJECTGUID", membersQuery), QueryConstants.IN);
	}

	public static SelectQuery getMySQLSQForNonEnrolledUsers(String usersTableName,JSONObject reportData)
	{	
		Table usersTable = Table.getTable(usersTableName);	
		SelectQuery sq = new SelectQueryImpl(usersTable);
		
		try
		{
			String domainName = (String)reportData.get("DOMAIN_NAME");
			String searchString = (String)reportData.opt("SEARCH_STRING");
			JSONArray ouList = reportData.optJSONArray("OU_LIST");
			String[] groupList = CommonUtil.getArrayFromJSONArray(reportData.optJSONArray("GROUP_LIST"));
			boolean showNotified = (Boolean)reportData.get("SHOW_NOTIFIED");
			
			boolean inheritChildOUs = true;
			if(reportData.has("INHERIT_CHILD_OUS")){
				Object inherit = reportData.opt("INHERIT_CHILD_OUS");
				inheritChildOUs = (inherit==null)? true: (Boolean)inherit;
			}
			
			// The left join keeps every user; requiring StaleAccountUsers.OBJECT_GUID to be null
			// then drops the users that have a stale-account row.
			Join staleJoin = new Join(usersTable, Table.getTable("StaleAccountUsers"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"},Join.LEFT_JOIN);
			sq.addJoin(staleJoin);
			
			Criteria crit = new Criteria(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"), null, QueryConstants.EQUAL);
			
			if(showNotified)
			{
				Table EnrollDeliveryTable = Table.getTable("SSPEnrollDeliveryStatus");
				
				Join join = new Join(usersTable, EnrollDeliveryTable,new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"},Join.INNER_JOIN);
				sq.addJoin(join);
			}
			
			// Subquery of enrolled logins: logins in this domain whose SSPUserPropertyMap row has
			// REGISTRATION_STATUS 1.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			
			Criteria enrollCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL,false);
			enrollCrit = enrollCrit.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"), new Integer(1), QueryConstants.EQUAL));
			
			subQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			subQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			subQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
			subQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "REGISTRATION_STATUS"));
			subQuery.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"), new String[]{"LOGIN_ID"}, new String[]{"USER_LOGIN_ID"}, Join.INNER_JOIN));
			subQuery.setCriteria(enrollCrit);
			
			// The derived table takes the alias AaaLogin, so the outer LOGIN_ID test below refers
			// to the subquery's rows.
			DerivedTable enrolledUsersTable = new DerivedTable("AaaLogin", subQuery);
			
			// Left join on account name: users with no enrolled login get a null LOGIN_ID, which
			// the next criterion requires, so only non-enrolled users remain.
			Join enrollJoin = new Join(usersTable, enrolledUsersTable,new String[]{"SAM_ACCOUNT_NAME"}, new String[]{"NAME"},Join.LEFT_JOIN);
			sq.addJoin(enrollJoin);
			
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), null, QueryConstants.EQUAL));
			
			/* ou/group objects filter */
			Criteria ouGroupCriteria=null;
			if(ouList != null && ouList.length() >0)
			{
				ouGroupCriteria = getOUCriteria(usersTableName, ouList, inheritChildOUs);
			}
			try
			{
				if(groupList != null && groupList.length > 0) 
				{
					Criteria groupDNcrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"), groupList, QueryConstants.IN);
					ArrayList primaryGroupId = new ArrayList();
					ArrayList objectGUIDList = new ArrayList();
					DataObject obj = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", groupDNcrit);
					// Unlike the NOT IN builder, this adds the group criterion only when at least
					// one group row matched; otherwise no group filter applies.
					if (!obj.isEmpty())
					{
						Iterator it = obj.getRows("ADSMGroupGeneralDetails");
						while(it.hasNext())
						{
							Row r = (Row)it.next();
							String SID = (String)r.get("SID_STRING");
							objectGUIDList.add((String)r.get("OBJECT_GUID"));
							String value = SID.substring(SID.lastIndexOf('-') + 1);
							primaryGroupId.add(value);
						}
					
					Criteria c=getGroupMembersCriteria(usersTableName, objectGUIDList);
						c=c.or(new Criteria(Column.getColumn(usersTableName, "PRIMARY_GROUP_ID"),primaryGroupId.toArray(),QueryConstants.IN));

						if(ouGroupCriteria != null)
							ouGroupCriteria = ouGroupCriteria.or(c);
						else
							ouGroupCriteria= c;
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(ouGroupCriteria!=null)
			{
				crit = crit.and(ouGroupCriteria);
			}		
			if(searchString != null && !searchString.equals(""))
			{
				Criteria searchCriteria = getSearchCriteria(usersTableName, searchString);
				crit = crit.and(searchCriteria);
			}

			sq.setCriteria(crit);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sq;
	}
}
