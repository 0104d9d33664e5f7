/*
 * Manages external database sources and "fetchers", which are SSPSQAVerification rows that run a
 * query against a source to enroll users into a policy. getDataSources reads DataSource rows
 * left-joined to their connector and adapter rows into JSON. getDBFetchers builds fetcher JSON
 * with the source name, the policy name and schedule details from
 * DataProviderEnrollmentSchedulerHandler. setFetcherDetails inserts or updates a fetcher through
 * setFetcherRow. fetchData runs a fetcher's query and turns each usable row into a user table,
 * which enrollUsers passes to ProfileBuilder.
 */
package com.calvodex.adssp.server.configuration.autoenrollment.datafetcher;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.mysql.DBManager;
import com.adventnet.sym.adsm.common.server.mysql.DBManagerObject;
import com.adventnet.sym.adsm.common.server.reports.AuditReportHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.usermanagement.profile.ProfileBuilder;
import com.calvodex.adssp.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataProviderEnrollmentHandler 
{
	/**
	 * This method is used to get data source details added in ssp server.
	 * Details are DSID,DSNAME,USERNAME,DBSERVER,HOSTNAME,PORT,DBNAME,DOMAINNAME,SSL_CONNECTION,AUTHEN_TYPE
	 * @param dataSourceId data source id to filter on, or null for all
	 * @return JSONArray
	 */
	public static JSONArray getDataSources(Long dataSourceId)
	{
		// Stays empty when no source matches.
		JSONArray dataSources = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			SelectQueryImpl sq = new SelectQueryImpl(new Table("DataSource"));
			
			// The source named "default" is always excluded; a non-null dataSourceId narrows the
			// result to that one source.
			Criteria c = new Criteria(Column.getColumn("DataSource", "DSNAME"), "default", QueryConstants.NOT_EQUAL);
			if(dataSourceId!=null)
			{
				c = c.and(new Criteria(Column.getColumn("DataSource", "DSID"), dataSourceId, QueryConstants.EQUAL));
			}
			sq.setCriteria(c);
			// Left joins keep a DataSource that has no adapter or connector row, with those
			// columns read as null.
			sq.addJoin(new Join(new Table("DataSource"), new Table("DBAdapter"), new String[] {"DSID"}, new String[] {"DSID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join(new Table("DataSource"), new Table("DBConnector"), new String[] {"DSID"}, new String[] {"DSID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("DataSource", "DSID"));
			sq.addSelectColumn(Column.getColumn("DataSource", "DSNAME"));
			sq.addSelectColumn(Column.getColumn("DBConnector", "DBSERVER"));
			sq.addSelectColumn(Column.getColumn("DBConnector", "HOSTNAME"));
			sq.addSelectColumn(Column.getColumn("DBConnector", "PORT"));
			sq.addSelectColumn(Column.getColumn("DBConnector", "DBNAME"));
			sq.addSelectColumn(Column.getColumn("DBConnector", "DOMAINNAME"));
			sq.addSelectColumn(Column.getColumn("DBAdapter", "USERNAME"));
			sq.addSelectColumn(Column.getColumn("DBAdapter", "URL"));
			
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq,  connection);
			while(dataSet.next())
			{
				JSONObject dsProps = new JSONObject();
				dsProps.put("DSID", dataSet.getAsLong("DSID"));
				dsProps.put("DSNAME", dataSet.getAsString("DSNAME"));
				dsProps.put("USERNAME", dataSet.getAsString("USERNAME"));
				dsProps.put("DBSERVER", dataSet.getAsString("DBSERVER"));
				dsProps.put("HOSTNAME", dataSet.getAsString("HOSTNAME"));
				dsProps.put("PORT", dataSet.getAsString("PORT"));
				dsProps.put("DBNAME", dataSet.getAsString("DBNAME"));
				String domainName = dataSet.getAsString("DOMAINNAME");
				// Auth type starts as SQL and becomes WIN when a domain name is set; the Oracle
				// check runs last and overrides both. For example, ORACLE with a domain and a URL
				// containing "jdbc:oracle:thin:@//" gives SERVICE, and any other Oracle URL gives
				// SID.
				String authType = "SQL";	// NO I18N
				String url = dataSet.getAsString("URL");
				// SSL_CONNECTION is only put when the URL contains "ssl=", so callers find the key
				// absent otherwise.
				if(url!=null && url.contains("ssl=")){
					dsProps.put("SSL_CONNECTION", true);
				}
				if(domainName!=null && !domainName.equals(""))
				{
					dsProps.put("DOMAINNAME", domainName);
					authType = "WIN";	// NO I18N
				}
				if("ORACLE".equalsIgnoreCase(dataSet.getAsString("DBSERVER"))){
					if(url!=null && url.contains("jdbc:oracle:thin:@//")){	// NO I18N
						authType="SERVICE";
					}
					else{
						authType="SID";
					}
				}
				dsProps.put("AUTHEN_TYPE", authType);
				dataSources.put(dsProps);
			}
		}
		catch (Exception e){
			// Any failure surfaces as a RuntimeException; the finally block still closes the
			// connection and data set.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return dataSources;
	}
	/**
	 * This method returns the query details stored in SSPSQAVerification table.
	 * Details are VERIFICATION_ID,VERIFICATION_NAME,DSID,POLICY_ID,QUERY,OVERWRITE,COLUMN_FLAGS,DSNAME,POLICY_NAME,SCHEDULE_DETAILS
	 * @param verificationId fetcher id to filter on, or null for all
	 * @return JSONArray
	 */
	public static JSONArray getDBFetchers(Long verificationId)
	{
		JSONArray fetchers = new JSONArray();
		try
		{
			Credential cred = AuthUtil.getUserCredential();
			// With no credential the login id falls back to 1, and the role check below runs on
			// that id.
			Long loginId = 1L;
			if(cred!=null)
			{
				loginId = cred.getLoginId();
			}
			ArrayList tablesList = new ArrayList();
			tablesList.add("SSPSQAVerification");
			tablesList.add("DataSource");
			tablesList.add("PolicyConfiguration");
			// A null criteria loads every fetcher.
			Criteria crit = verificationId==null?null:new Criteria(Column.getColumn("SSPSQAVerification", "VERIFICATION_ID"), verificationId, QueryConstants.EQUAL);
			// Users without the ADSSP role only see fetchers whose policy has enroll permission in
			// their domain, ANDed with the id filter.
			if(!ADSSPRoleHandler.isADSSPUser(loginId))
			{
				String domainName = DomainHandler.getDomainName(loginId);
				ArrayList policyIds = PolicyHandler.getPolicyIdsWithEnrollPermission(domainName);
				Criteria c = new Criteria(new Column("SSPSQAVerification", "POLICY_ID"), policyIds.toArray(new Long[policyIds.size()]), QueryConstants.IN);
				crit = crit==null?c:crit.and(c);
			}
			// All three tables are loaded at once; each fetcher's source and policy rows are then
			// matched in memory below.
			DataObject obj = CommonUtil.getPersistenceLite().get(tablesList, crit);
			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("SSPSQAVerification");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					Long dsId = (Long)r.get("DSID");
					Long pId = (Long)r.get("POLICY_ID");
					// The parameter is reused to hold each row's own id, which feeds the schedule
					// lookup.
					verificationId = (Long)r.get("VERIFICATION_ID");
					JSONObject props = new JSONObject();
					props.put("VERIFICATION_ID", verificationId);
					props.put("VERIFICATION_NAME", r.get("VERIFICATION_NAME"));
					props.put("DSID", dsId);
					props.put("POLICY_ID", pId);
					props.put("QUERY", r.get("QUERY"));
					props.put("OVERWRITE", r.get("OVERWRITE"));
					Long columnFlags = (Long)r.get("COLUMN_FLAGS");
					// A stored COLUMN_FLAGS of null or 0 is reported as 3.
					props.put("COLUMN_FLAGS", columnFlags==null||columnFlags.equals(0L)?3L:columnFlags);
					// r is reused for the source row and then the policy row; "-" is shown when no
					// match is loaded.
					r = obj.getRow("DataSource", new Criteria(Column.getColumn("DataSource", "DSID"), dsId, QueryConstants.EQUAL));
					props.put("DSNAME", r!=null?r.get("DSNAME"):"-");
					r = obj.getRow("PolicyConfiguration", new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), pId, QueryConstants.EQUAL));
					props.put("POLICY_NAME", r!=null?r.get("POLICY_NAME"):"-");
					props.put("SCHEDULE_DETAILS", DataProviderEnrollmentSchedulerHandler.getSchedulerDetails(verificationId));
					fetchers.put(props);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are only printed, so callers get whatever fetchers were collected before the
			// failure, possibly none.
			e.printStackTrace();
		}
		return fetchers;
	}
	/**
	 * This method is used to check if another db source with the same details exists 
	 * @param requestObject db source details
	 * @return boolean
	 */
	public static boolean checkIfDBSourceExists(JSONObject requestObject) throws Exception
	{
		JSONArray dataSources = getDataSources(null);
		String dbServer = requestObject.optString("DBSERVER");
		String host = requestObject.optString("HOSTNAME");
		// Host names are resolved so that a source counts as the same host when either the
		// resolved name or the IP matches.
		JSONObject hostDetails = CommonUtil.getHostDetails(host);
		String resolvedHost = hostDetails.optString("host");
		String ip = hostDetails.optString("ip");
		String port = requestObject.optString("PORT");
		String dbName = requestObject.optString("DBNAME");
		String dsId = requestObject.optString("DSID");
		for(int i=0;i<dataSources.length();i++)
		{
			JSONObject dataSource = dataSources.optJSONObject(i); 
			hostDetails = CommonUtil.getHostDetails(dataSource.optString("HOSTNAME"));
			String exResolvedHost = hostDetails.optString("host");
			String exIp = hostDetails.optString("ip");
			String exDsId = dataSource.optString("DSID");
			// optString gives "" when DSID is absent, so a new source is compared with every
			// stored one, while an edited source skips its own entry.
			if(dsId!=null && !dsId.equals(exDsId))
			{
				// All four must match. For example, MSSQL on port 1433 with database hr matches a
				// stored MSSQL source with port 1433 and database hr that resolves to the same IP
				// under another host name.
				if(dbServer.equals(dataSource.optString("DBSERVER")) && 
						(resolvedHost.equals(exResolvedHost) || ip.equals(exIp)) && 
						port.equals(dataSource.optString("PORT")) && 
						dbName.equals(dataSource.optString("DBNAME")))
				{
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * This method is used to delete a data fetcher
	 * @param fetcherId
	 */
	public static void deleteDataFetcher(Long fetcherId)
	{
		try{
			DBUtil.delete("SSPSQAVerification", "VERIFICATION_ID", fetcherId, QueryConstants.EQUAL);
		}
		catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	/**
	 * this method is used to add or update data fetcher.
	 * @param fetcherDetails
	 * @return Long
	 */
	public static Long setFetcherDetails(JSONObject fetcherDetails)
	{
		try
		{
			DataObject obj = null;
			Row r = null;
			// A present VERIFICATION_ID edits the stored row; otherwise a new row is added.
			if(fetcherDetails.has("VERIFICATION_ID"))
			{	
				Criteria crit = new Criteria(Column.getColumn("SSPSQAVerification", "VERIFICATION_ID"), fetcherDetails.optLong("VERIFICATION_ID"), QueryConstants.EQUAL);
				obj = CommonUtil.getPersistence().get("SSPSQAVerification", crit);
				r = obj.getRow("SSPSQAVerification");
				setFetcherRow(r, fetcherDetails);
				obj.updateRow(r);
			}
			else
			{
				obj = CommonUtil.getPersistence().constructDataObject();
				r = new Row("SSPSQAVerification");
				setFetcherRow(r, fetcherDetails);
				obj.addRow(r);
			}
			// The id is read only after the update call persists the row; any failure returns
			// null.
			CommonUtil.getPersistence().update(obj);
			return (Long)r.get("VERIFICATION_ID"); 
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
	}
	/**
	 * Returns true when no other data fetcher has the given column value.
	 * @param verificationId fetcher to exclude, or null
	 * @return boolean
	 */
	public static boolean isFetcherExists(Long verificationId,String columnName, Object columnValue, boolean caseSensitive)
	{
		// The match can be case-insensitive, and the fetcher's own id is excluded so that an
		// edited fetcher may keep its own name.
		Criteria criteria = new Criteria(Column.getColumn("SSPSQAVerification", columnName), columnValue, QueryConstants.EQUAL, caseSensitive);
		if(verificationId!=null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("SSPSQAVerification", "VERIFICATION_ID"), verificationId, QueryConstants.NOT_EQUAL));
		}
		Object dsID = DBUtil.getColumnValue("SSPSQAVerification", "VERIFICATION_ID", criteria);
		if(dsID==null){
			return true;
		}
		return false;
	}
	/**
	 * This method sets the column details of a SSPSQAVerification row
	 * @param row
	 * @param fetcherDetails
	 */
	private static void setFetcherRow(Row row,JSONObject fetcherDetails)
	{
		// Absent keys become "" or 0 through opt*; IMPORT_COLUMNS is stored as COLUMN_FLAGS, and
		// getDBFetchers shows 0 as 3.
		row.set("VERIFICATION_NAME", fetcherDetails.optString("VERIFICATION_NAME"));
		row.set("DSID", fetcherDetails.optLong("DSID"));
		row.set("POLICY_ID", fetcherDetails.optLong("POLICY_ID"));
		row.set("QUERY", fetcherDetails.optString("QUERY"));
		row.set("COLUMN_FLAGS", fetcherDetails.optLong("IMPORT_COLUMNS"));
		row.set("OVERWRITE",fetcherDetails.optBoolean("OVERWRITE"));
		return;
	}

	
    /**
     * Column 1 of each result row is the user name. Later columns are read in IMPORT_NAMES order,
     * but only for names whose flag is set in importColumns, and ENROLL_DUO reads none. Keys of
     * the result are "0", "1" and so on, each holding a one-element list.
     */
    public static Hashtable<String,ArrayList> fetchData(String dataSourceId,String query,int importColumns, JSONObject responseObj) throws Exception{
        
    	Hashtable<String,ArrayList> result = new Hashtable<String, ArrayList>();
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            // The DSID is mapped to the source's properties to open a connection to the external
            // database.
            DBManagerObject dbManObj =DBManager.getConnectionObject(DBManager.getDSProp(dataSourceId, "DSID", "DSNAME"));
            connection = dbManObj.getConnection();
            statement = connection.createStatement();
            resultSet = QueryUtil.executeQuery("Getting value from tables", statement, query);	// NO I18N           
            // index grows only for kept rows, so the keys stay contiguous.
            int index = 0;
            while (resultSet.next()) {
                boolean isAllowedToEnroll = false;
                boolean isPartialEmpty = false;
                int columnIndex = 1;
                Hashtable hash = new Hashtable();
                String name = resultSet.getString(columnIndex++);
                // Rows with a null or empty name are skipped entirely.
                if(name != null && !name.equalsIgnoreCase("") && name.length() > 0){
                	hash.put("NAME", name);
					for (int iN = 0; iN < ProfileBuilder.IMPORT_NAMES.length; iN++) {
						// An enabled column consumes the next result column; a disabled one
						// consumes none, so the query's column order must follow the enabled
						// names.
						if (AuditReportHandler.isFilterEnabled(
								ProfileBuilder.IMPORT_NAMES_VALUES[iN],
								importColumns)) {
							if(ProfileBuilder.IMPORT_NAMES[iN].equalsIgnoreCase("ENROLL_DUO")){
								hash.put(ProfileBuilder.IMPORT_NAMES[iN], true);
								isAllowedToEnroll = true;
							}
							else{
								String value = resultSet.getString(columnIndex++);
								// Empty values are stored as "-" and mark the row as partially
								// empty.
								if (value != null && !value.equalsIgnoreCase("") && value.length() > 0) {
									hash.put(ProfileBuilder.IMPORT_NAMES[iN], value);
									isAllowedToEnroll = true;
								} else {
									hash.put(ProfileBuilder.IMPORT_NAMES[iN], "-");
									isPartialEmpty = true;
								}
								// At ANSWER, a missing question or answer clears the enrollable
								// flag set so far; a later enabled non-empty column can set it
								// again.
								if (ProfileBuilder.IMPORT_NAMES[iN].equalsIgnoreCase("ANSWER")) {
									if(hash.get("QUESTION").equals("-") || hash.get("ANSWER").equals("-")){
										isAllowedToEnroll = false;
									}
								}
							}
						} else {
							// Disabled names get "-", or false for ENROLL_DUO.
							hash.put(ProfileBuilder.IMPORT_NAMES[iN], ProfileBuilder.IMPORT_NAMES[iN].equalsIgnoreCase("ENROLL_DUO")?false:"-");
						}
					}
					
					hash.put("IS_SELECTED", true);
					hash.put("IS_PARTIAL_EMPTY", isPartialEmpty);
					// Rows with no enrollable data are dropped. For example, with only the
					// question and answer enabled and the answer empty, the row is left out.
					if (isAllowedToEnroll) {
                        ArrayList userList = new ArrayList();
                        userList.add(hash);
                        result.put(String.valueOf(index++), userList);
                    }
                }
            }
        } catch (Exception e) {
           
        	e.printStackTrace();
        	// Any failure is replaced by a fixed message key; the cause is only printed.
        	throw new Exception("adssp.configuration.admin_tools.ext_dat_source.sqafetcher_invalid_query");
            
        } finally {
            // Each close has its own guard, so a failing close does not skip the later ones.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception rE) {
                rE.printStackTrace();
            }
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception sE) {
                sE.printStackTrace();
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception rE) {
                rE.printStackTrace();
            }
        }
        return result;
        
    }
    
    public static Map<String, String> enrollUsers(Long policyId,Hashtable<String,ArrayList> toBeEnrolledList, boolean isOverwrite, boolean allowPartiallyEmpty) throws Exception {
		try {
			// ProfileBuilder fills this map with the users it could not enroll, and the method
			// returns it.
			Map<String, String> failedUsers = new HashMap<String, String>();
			Hashtable enrollProperties = new Hashtable();
			enrollProperties.put("ALLOW_PARTIAL_EMPTY", allowPartiallyEmpty);
			new ProfileBuilder(policyId, toBeEnrolledList, isOverwrite, failedUsers, enrollProperties).buildProfile();
			return failedUsers;
		} catch (Exception e) {
			// Only the message of the original exception is kept.
			throw new Exception(e.getMessage());
		}
	}
}
