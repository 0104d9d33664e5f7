/*
 * Manages help desk technicians: it creates technician logins and role mappings for individual
 * users and directory groups, lists existing technicians, and reads or changes the permissions for
 * three extended actions per role. New technicians come in through createADSSPTechnician or
 * addDomainTechnician, and both first call getRoleName to see whether a login already has a role.
 * Listings start from getQueryForTechnicians for users and a separate join for groups, and
 * getTechnicianUsersGroups merges the two results into one table. Permissions are read by
 * getExtendedActions and written by changePermission or changeRolePermission, and the
 * extendedActionIDs array limits which actions those methods cover. No mutable state is shared,
 * and most methods print their errors and return a fallback value instead of throwing.
 */
package com.calvodex.adssp.server.helpdesk;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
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
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianHandler {
	/**
	 * Action IDs in ADSSPOperations that getExtendedActions reports and the permission methods are
	 * allowed to change.
	 */
	public static final Long SQA_REPORT = 26L;
	public static final Long DISENROLL_USER_ACTION = 40L;
	public static final Long DELETE_USER_ACTION = 41L;
	
	private static Logger logger = Logger.getLogger(TechnicianHandler.class.getName());
	
	/**
	 * The order of this array sets the order of the ACTIONS entries per role in
	 * getExtendedActions. Membership in it decides whether a permission change is applied at all.
	 */
	private static Long[] extendedActionIDs = {SQA_REPORT, DISENROLL_USER_ACTION, DELETE_USER_ACTION};
	
	/**
	 * Returns the new login ID, or null if any step throws, because the exception is only printed.
	 * createADSSPTechnician relies on that null to report a failure.
	 */
	public static Long createUser(String domainName, String loginName, String password, Long roleId) {
		Long loginId = null;
		try {
			DataObject dataObject = new WritableDataObject();
			// loginName fills both name and displayName. The mail and name-part fields get the
			// literal text "null" and not a Java null.
			Properties properties = new Properties();
			properties.put("name", loginName);
			properties.put("displayName", loginName);
			properties.put("mail", "null");
			properties.put("givenName", "null");
			properties.put("initials", "null");
			properties.put("sn", "null");
			properties.put("PASSWORD", password);
			// The technician role travels inside the properties under ADMP_ROLE_ID. The separate
			// role ID passed below is the one AuthUtil reports for the "Administrator" role name.
			properties.put("ADMP_ROLE_ID", roleId);
			Long mLiteRoleId = AuthUtil.getRoleId("Administrator");
			loginId = ADSSPUserHandler.addUserDetailsInAAATable(properties, domainName, mLiteRoleId, loginName);
			logger.log(Level.INFO,"Successfully Created Account for HelpDesk user : "+loginName+" of "+domainName+" domain");
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return loginId;
	}
	
	/**
	 * Reset technician password.
	 * 
	 * @param loginId
	 * @param password
	 * @throws Exception
	 */
	public static void resetPassword(Long loginId, String password) throws Exception {
		// This check sits outside the try, so the caller does receive this exception. Later
		// failures in the change itself are printed and passed on to the caller.
		if (isLoggedOnUser(loginId)) {
			// The message is a resource key, and the caller is expected to turn it into
			// user-facing text.
			throw new ADSSPException("adssp.configuration.technician.cannot_reset_to_loggedonuser");
		}
		try {
			String oldPwd = null;
			String newPwd = password;
			// The login name is read from AaaLogin by ID, and the service name is then derived
			// from it for the password change.
			String loginName = (String) AuthDBUtil.getObject("AaaLogin", "NAME", "LOGIN_ID", loginId);
			String serviceName = ADSMPersUtil.getServiceName(loginName);
			// The old password is passed as null, so the change is made without the current
			// password.
			AuthUtil.changePasswordForUser(loginName, serviceName, oldPwd, newPwd, "ADSelfService Plus Authentication");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Check if login id given is the id of the current user
	 * @param loginId
	 * @return
	 */
	public static boolean isLoggedOnUser(Long loginId) {
		// The credential belongs to the user making the current request. The result is true only
		// when its login ID equals the argument.
		Credential cred = AuthUtil.getUserCredential();
		if (cred.getLoginId().equals(loginId)) {
			return true;
		}
		return false;
	}
	/**
	 * Delete technician group
	 * @param groupGUID technician group's object guid
	 * @param domainName 
	 * @return false
	 */
	public static boolean deleteTechnicianGroup(String groupGUID, String domainName){
		try {
			// Both GUID and domain must match, so the same group GUID mapped under another domain
			// name is left alone.
			Criteria criteria = new Criteria(new Column("ADMPDomainGroupRoleMapping", "OBJECT_GUID"), groupGUID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column("ADMPDomainGroupRoleMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			
			// All matching mapping rows are deleted. Errors are logged and swallowed, and the
			// result is false on every path.
			CommonUtil.getPersistence().delete(criteria);
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in updating user Account");
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Change technician user role
	 * @param loginID login id of the technician whose role is to be changed
	 * @param roleID new Role ID
	 * @param credential to be updated for new role
	 * @return <code>true</code> if role has been successfully updated, <code>false</code> otherwise 
	 */
	public static boolean changeRoleID(Long loginID, Long roleID, String credential) {
		try {
			Criteria criteria = new Criteria(new Column("ADMPUsersRoleMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
	
			// If no mapping row exists, nothing is created and the method returns false. A user
			// without a mapping cannot gain a role through this method.
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", criteria);
			if(dataObject.isEmpty()){
				return false;
			}
			Row row = dataObject.getRow("ADMPUsersRoleMapping");
			row.set("ADMP_ROLE_ID", roleID);
			// The credential is replaced together with the role. addDomainUserTechnician passes an
			// empty string here.
			row.set("USER_CREDENTIAL", credential);
			dataObject.updateRow(row);
			
			CommonUtil.getPersistence().update(dataObject);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in changing user technician role");
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Change technician group role
	 * @param groupGUID object guid of the group whose technician role is to be changed
	 * @param domainName domain in which group belong to 
	 * @param roleID new role of the technician
	 * @return <code>true</code> if role has been successfully updated, <code>false</code> otherwise 
	 */
	public static boolean changeRoleID(String groupGUID, String domainName, Long roleID) {
		try {
			Criteria criteria = new Criteria(new Column("ADMPDomainGroupRoleMapping", "OBJECT_GUID"), groupGUID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column("ADMPDomainGroupRoleMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			
			// As with the user overload, a missing group mapping gives false instead of a new row.
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPDomainGroupRoleMapping", criteria);
			if(dataObject.isEmpty()){
				return false;
			}
			Row row = dataObject.getRow("ADMPDomainGroupRoleMapping");
			
			row.set("ADMP_ROLE_ID", roleID);
			dataObject.updateRow(row);
			
			CommonUtil.getPersistence().update(dataObject);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in changing group technician role");
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * To get list of all technician users along with map of domain name and list of users belongs to domain
	 * @param loginID users login id
	 * @return Hash table containing key values TECHNICIAN_USER_LIST and TECHNICIAN_USER_GUID_MAP
	 * 	with values ArrayList with Hashtables of technician details and Map of domain name and
	 *  list of users object guid respectively
	 */
	public static Hashtable getTechnicianUsersMap(Long loginID) {
		// The result always holds both keys, even after a failure. Rows read before an error stay
		// in the list, and the GUID map holds whatever was resolved.
		Hashtable technicianUserMap = new Hashtable();
		ArrayList<Hashtable> list = new ArrayList<Hashtable>();
		Connection connection = null;
		DataSet dataSet = null;
		Hashtable domainVsUsers = new Hashtable();
		try{
			//LoginID is passed to fetch only the users belonging to the login's domain
			SelectQuery query = getQueryForTechnicians(loginID, false);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			logger.log(Level.INFO, "The selectQuery is "+relationalAPI.getSelectSQL(query));
			// The query joins logins to role mappings, roles, directory user details and domain
			// configuration. One login can come back in several rows, which is why the loop below
			// removes duplicates.
			dataSet = relationalAPI.executeQuery(query, connection);
			ArrayList keys = new ArrayList();
			while(dataSet.next()) {
				//User name along with domain name is used as key to skip duplicate technician rows
				String key = dataSet.getValue("NAME").toString() + dataSet.getValue("DOMAINNAME").toString();
				// Only the first row for each name-and-domain pair is kept. For example, two rows
				// for user "jdoe" in domain "corp" yield a single entry.
				if (keys.contains(key)) {
					continue;
				}
				keys.add(key);
				String domainName = (String) dataSet.getValue("DOMAINNAME");
				// Logins in the built-in authentication domain have no domain configuration row,
				// since that join is a left join. Their display name is set to the domain name
				// itself.
				String domainDisplayName = domainName.equalsIgnoreCase("ADSelfService Plus Authentication") ? domainName : (String) dataSet.getValue("DOMAIN_DISPLAY_NAME");
				String name = (String) dataSet.getValue("NAME");
				
				
				Hashtable hashtable = new Hashtable();
				hashtable.put("LOGIN_ID", dataSet.getValue("LOGIN_ID"));
				hashtable.put("ADMP_ROLE_ID", dataSet.getValue("ADMP_ROLE_ID"));
				hashtable.put("NAME", dataSet.getValue("NAME"));
				hashtable.put("ADMP_ROLE_NAME", dataSet.getValue("ADMP_ROLE_NAME"));
				hashtable.put("DOMAINNAME", domainName);
				hashtable.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
				// OBJECT_GUID is null when the left join found no directory user record, and the
				// key is then left out of the entry.
				if (dataSet.getValue("OBJECT_GUID") != null) {
					hashtable.put("OBJECT_GUID", dataSet.getValue("OBJECT_GUID"));
				}
				// Only domain users are collected for the GUID lookup. Built-in domain logins
				// appear in the list but never in TECHNICIAN_USER_GUID_MAP.
				if (!domainName.equalsIgnoreCase("ADSelfService Plus Authentication")) {
					if (!domainVsUsers.containsKey(domainName)) {
						domainVsUsers.put(domainName, new ArrayList<String>());
					}
					ArrayList usersList = (ArrayList) domainVsUsers.get(domainName);
					usersList.add(name);
				}
				hashtable.put("TECHNICIAN_TYPE", "TECHNICIAN_USER");
				list.add(hashtable);
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting Help desk user details");
			e.printStackTrace();
		}finally{
			try{
				if(dataSet != null){
					dataSet.close();
				}
				if(connection != null){
					connection.close();
				}
			}catch(SQLException se){
				se.printStackTrace();
			}
		}
		// The second phase runs after the connection is closed. It uses the persistence layer to
		// map each domain's account names to object GUIDs.
		Hashtable domainUserGuidMap = new Hashtable();
		try {
			Set<String> keys = domainVsUsers.keySet();
			for (String domainName : keys) {
				// Each domain keeps its users in a table of its own, whose name comes from
				// DomainUtil.
				String users_Table = DomainUtil.getDomainUserTableName(domainName);
				ArrayList users = (ArrayList)domainVsUsers.get(domainName);
				// One IN query per domain covers all of that domain's technician account names.
				Criteria crit = new Criteria(new Column(users_Table, "SAM_ACCOUNT_NAME"), users.toArray(), QueryConstants.IN);
				ArrayList userGuidList = new ArrayList();
				DataObject dataObject = CommonUtil.getPersistence().get(users_Table, crit);
				if (!dataObject.isEmpty()) {
					Iterator it = dataObject.getRows(users_Table);
					while(it.hasNext()) {
						Row row = (Row)it.next();
						userGuidList.add(row.get("OBJECT_GUID"));
					}
				}
				// A domain whose names match no rows still gets an entry, holding an empty list.
				domainUserGuidMap.put(domainName, userGuidList);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		// The GUID map and the user list are filled independently, so a failure in one phase does
		// not empty the other.
		technicianUserMap.put("TECHNICIAN_USER_GUID_MAP", domainUserGuidMap);
		technicianUserMap.put("TECHNICIAN_USER_LIST", list);
		return technicianUserMap;
	}
	/**
	 * To get list of all technician groups along with map of domain name and list of groups belongs to domain
	 * @param loginID
	 * @return Hash table containing key values TECHNICIAN_GROUP_LIST and TECHNICIAN_GROUP_GUID_MAP
	 * 	with values ArrayList with Hashtables of technician details and Map of domain name and
	 *  list of groups object guid respectively
	 */
	public static Hashtable getTechnicianGroupsMap(Long loginID) {
		Hashtable technicianGroupMap = new Hashtable();
		ArrayList<Hashtable> list = new ArrayList<Hashtable>();
		Connection connection = null;
		DataSet dataSet = null;
		Hashtable domainGroupGuidMap = new Hashtable();
		try {
			
			// Groups come from ADSMGroupGeneralDetails, and the inner join keeps only those with a
			// role mapping.
			SelectQuery selQuery = new SelectQueryImpl(new Table("ADSMGroupGeneralDetails"));
			Join join = new Join("ADSMGroupGeneralDetails", "ADMPDomainGroupRoleMapping", new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN);
			selQuery.addJoin(join);
			
			// This is a left join, so a mapping whose domain has no configuration row still comes
			// back, without a display name.
			Join joinDomainName = new Join("ADMPDomainGroupRoleMapping", "ADSMDomainConfiguration", new String[] { "DOMAIN_NAME" }, new String[] { "DOMAIN_NAME" }, Join.LEFT_JOIN);
			selQuery.addJoin(joinDomainName);
			
			Join rolesJoin = new Join("ADMPDomainGroupRoleMapping", "ADMPRoles", new String[] { "ADMP_ROLE_ID" }, new String[] { "ADMP_ROLE_ID" }, Join.INNER_JOIN);
			selQuery.addJoin(rolesJoin);
			
			// Logins outside the built-in role set see only groups mapped in their own login
			// domain. Other callers get every domain.
			if (!ADSSPRoleHandler.isADSSPUser(loginID)) {
				logger.log(Level.INFO, "This is domain user...");
				Properties logonUserProps = ADAuthHandler.getLoginUserDetails(loginID);
				String domainName = logonUserProps.getProperty("LOGIN_DOMAIN_NAME");
				logger.log(Level.INFO, "prop ::::: "+logonUserProps);
				Criteria criteria = new Criteria(new Column("ADMPDomainGroupRoleMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
				selQuery.setCriteria(criteria);
			}
			
			selQuery.addSelectColumn(Column.getColumn("ADMPDomainGroupRoleMapping", "ADMP_ROLE_ID"));
			
			selQuery.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
			selQuery.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DISPLAY_NAME"));
			
			selQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
			selQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
			selQuery.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			logger.log(Level.INFO, "The selectQuery is "+relationalAPI.getSelectSQL(selQuery));
			dataSet = relationalAPI.executeQuery(selQuery, connection);
			
			// Duplicates are removed on group name plus domain name, and the first row wins, as in
			// getTechnicianUsersMap.
			ArrayList keys = new ArrayList();
			while (dataSet.next()) {
				String key = dataSet.getValue("GROUP_NAME").toString() + dataSet.getValue("DOMAIN_NAME").toString();
				if (keys.contains(key)) {
					continue;
				}
				keys.add(key);
				String domainName = (String) dataSet.getValue("DOMAIN_NAME");
				String domainDisplayName = domainName.equalsIgnoreCase("ADSelfService Plus Authentication") ? domainName : (String) dataSet.getValue("DOMAIN_DISPLAY_NAME");
				Hashtable hashtable = new Hashtable();
				hashtable.put("ADMP_ROLE_ID", dataSet.getValue("ADMP_ROLE_ID"));
				hashtable.put("NAME", dataSet.getValue("GROUP_NAME"));
				hashtable.put("ADMP_ROLE_NAME", dataSet.getValue("ADMP_ROLE_NAME"));
				hashtable.put("DOMAINNAME", domainName);
				hashtable.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
				hashtable.put("OBJECT_GUID", dataSet.getValue("OBJECT_GUID"));
				hashtable.put("TECHNICIAN_TYPE", "TECHNICIAN_GROUP");
				list.add(hashtable);
				
				// The GUID list for a domain is created on first use, so every domain key holds at
				// least one GUID.
				if (!domainGroupGuidMap.containsKey(domainName)) {
					domainGroupGuidMap.put(domainName, new ArrayList());
				}
				ArrayList groupGUIDList = (ArrayList) domainGroupGuidMap.get(domainName);
				groupGUIDList.add(dataSet.getValue("OBJECT_GUID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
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
		// Both keys are always present. They hold whatever was read before any error.
		technicianGroupMap.put("TECHNICIAN_GROUP_GUID_MAP", domainGroupGuidMap);
		technicianGroupMap.put("TECHNICIAN_GROUP_LIST", list);
		return technicianGroupMap;
	}
	/**
	 * Calls the user and group builders one after the other, each with its own connection, and
	 * copies their four entries into one table. That table is the shape the listing callers
	 * consume.
	 */
	public static Hashtable getTechnicianUsersGroups(Long loginId) {
		Hashtable technicianDetails = new Hashtable();
		ArrayList technicianList = new ArrayList();
		
		Hashtable userTechnicianDetail = getTechnicianUsersMap(loginId);
		Hashtable groupTechnicianDetail = getTechnicianGroupsMap(loginId);
		technicianDetails.put("TECHNICIAN_USER_LIST", userTechnicianDetail.get("TECHNICIAN_USER_LIST"));
		technicianDetails.put("TECHNICIAN_USER_GUID_MAP", userTechnicianDetail.get("TECHNICIAN_USER_GUID_MAP"));
		technicianDetails.put("TECHNICIAN_GROUP_LIST", groupTechnicianDetail.get("TECHNICIAN_GROUP_LIST"));
		technicianDetails.put("TECHNICIAN_GROUP_GUID_MAP", groupTechnicianDetail.get("TECHNICIAN_GROUP_GUID_MAP"));
		return technicianDetails;
	}

	/**
	 * Returns the role name of the login with this name in this domain. The result is null when no
	 * row matches or when the query fails.
	 */
	public static String getRoleName(String loginName, String domainName) {
		Connection connection = null;
		DataSet dataSet = null;
		String roleName = null;
		try {
			Table baseTable = new Table("AaaLogin");
			Table joinTable = new Table("ADMPUsersRoleMapping");
			// Name and domain are matched together, because the same account name may exist in
			// several domains.
			Criteria crit = new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
			crit= crit.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
			// Both joins are inner joins, so a login with no role mapping gives no row and
			// therefore a null result.
			Join j = new Join(baseTable, joinTable, new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN);
			Join rolesJoin = new Join(joinTable, new Table("ADMPRoles"), new String[] {"ADMP_ROLE_ID"}, new String[] {"ADMP_ROLE_ID"}, Join.INNER_JOIN);
			SelectQueryImpl sq = new SelectQueryImpl(new Table("AaaLogin"));
			sq.addSelectColumn(new Column("ADMPRoles", "ADMP_ROLE_NAME"));
			sq.addJoin(j);
			sq.addJoin(rolesJoin);
	
			sq.setCriteria(crit);
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			
			dataSet = relationalAPI.executeQuery(sq, connection);
			// If several rows come back, the last one read sets the result.
			while (dataSet.next()) {
				roleName = (String)dataSet.getValue("ADMP_ROLE_NAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(dataSet != null) {
				try {
					dataSet.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			if(connection != null) {
				try {
					connection.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return roleName;
	}
	
	
	/**
	 * Builds the user technician query and returns it without running it. The result is null if
	 * building it throws.
	 */
	public static SelectQuery getQueryForTechnicians(Long loginID, boolean excludeAdminUser) {
		SelectQuery query = null;
		try {
			Table baseTable = new Table("AaaLogin");
			Table admpUserRole = new Table("ADMPUsersRoleMapping");
			Table admpRoles = new Table("ADMPRoles");
			Table userGeneralDetails = new Table("ADSMUserGeneralDetails");
			query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"));
			query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
			// Inner joins to the role mapping and roles tables limit the rows to logins that have
			// a role.
			Join join1 = new Join(baseTable, admpUserRole, new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN);
			Join join2 = new Join(admpUserRole, admpRoles, new String[] { "ADMP_ROLE_ID" }, new String[] { "ADMP_ROLE_ID" }, Join.INNER_JOIN);
			// Logins are matched to directory users on account name and domain. The left join
			// keeps built-in domain logins, which have no directory record.
			Join join3 = new Join(baseTable, userGeneralDetails, new String[] { "NAME", "DOMAINNAME" }, new String[] { "SAM_ACCOUNT_NAME", "DOMAIN_NAME" }, Join.LEFT_JOIN);
			query.addJoin(join1);
			query.addJoin(join2);
			query.addJoin(join3);
			Join joinDomainName = new Join(baseTable, Table.getTable("ADSMDomainConfiguration"), new String[] { "DOMAINNAME" }, new String[] { "DOMAIN_NAME" }, Join.LEFT_JOIN);
			query.addJoin(joinDomainName);
			
			// Role 10000 is always excluded from the listing.
			Criteria criteria = new Criteria(new Column("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), Long.valueOf(10000L), QueryConstants.NOT_EQUAL);
			// With excludeAdminUser set, login ID 1 is dropped and no domain filter is added. That
			// holds even for a caller who would otherwise be restricted to one domain.
			if (excludeAdminUser) {
				criteria = criteria.and(new Criteria(new Column("AaaLogin", "LOGIN_ID"), 1L, QueryConstants.NOT_EQUAL));
			} else if (!ADSSPRoleHandler.isADSSPUser(loginID)) {
				logger.log(Level.INFO, "This is domain user...");
				Properties logonUserProps = ADAuthHandler.getLoginUserDetails(loginID);
				String domainName = logonUserProps.getProperty("LOGIN_DOMAIN_NAME");
				logger.log(Level.INFO, "prop ::::: "+logonUserProps);
				criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
			}
			query.setCriteria(criteria);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return query;
	}
	
	/**
	 * Builds one JSON object per role, except role 10000, with ID, NAME and an ACTIONS array. Each
	 * action carries ID, NAME and ENABLED. With two roles the result has two objects, each with
	 * three actions.
	 */
	public static JSONArray getExtendedActions() {
		JSONArray extendedActions = new JSONArray();
		try {
			String baseTable = "ADSSPOperations";
			// A single query loads the operations together with all their permission rows. The
			// loop below then resolves each role and action pair from memory, without further
			// database calls.
			SelectQuery query = new SelectQueryImpl(new Table(baseTable));
			query.addSelectColumn(Column.getColumn(baseTable, "*"));
			query.addSelectColumn(Column.getColumn("ADSSPRolePermissions", "*"));
			query.addJoin(new Join(baseTable, "ADSSPRolePermissions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
			// Only the operations listed in extendedActionIDs are loaded.
			query.setCriteria(new Criteria(Column.getColumn("ADSSPOperations", "ACTION_ID"), extendedActionIDs, QueryConstants.IN));
			DataObject operVsPermsDO = CommonUtil.getPersistence().get(query);
			
			DataObject roleDO = CommonUtil.getPersistence().get("ADMPRoles", new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), Integer.valueOf(10000), QueryConstants.NOT_EQUAL));
			Iterator roleIt = roleDO.getRows("ADMPRoles");
			while (roleIt.hasNext()) {
				Row roleRow = (Row)roleIt.next();
				Long roleID = (Long)roleRow.get("ADMP_ROLE_ID");
				JSONObject roleObj = new JSONObject();
				roleObj.put("ID", roleID);
				roleObj.put("NAME", (String)roleRow.get("ADMP_ROLE_NAME"));
				JSONArray actions = new JSONArray();
				for (Long actionID : extendedActionIDs) {
					JSONObject actionObj = new JSONObject();
					actionObj.put("ID", actionID);
					// The operation row supplies the default display name of the action.
					Row actionRow = operVsPermsDO.getRow("ADSSPOperations", new Criteria(Column.getColumn("ADSSPOperations", "ACTION_ID"), actionID, QueryConstants.EQUAL));
					String name = (String)actionRow.get("ACTION_NAME");
					// The report action uses a fixed resource key instead of the stored action
					// name.
					if (actionID == SQA_REPORT) {
						name = "adssp.config.admin_tool.technician.permission.view_sqa_report";
					}
					actionObj.put("NAME", name);
					boolean enabled = false;
					Criteria permissionCrit = new Criteria(Column.getColumn("ADSSPRolePermissions", "ADMP_ROLE_ID"), roleID, QueryConstants.EQUAL);
					permissionCrit = permissionCrit.and(new Criteria(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"), actionID, QueryConstants.EQUAL));
					// A permission exists when a row with this role and action was among the
					// loaded rows.
					if (operVsPermsDO.getRow("ADSSPRolePermissions", permissionCrit) != null) {
						enabled = true;
					}
					actionObj.put("ENABLED", enabled);
					actions.put(actionObj);
				}
				roleObj.put("ACTIONS", actions);
				extendedActions.put(roleObj);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return extendedActions;
	}
	
	/**
	 * Returns true only when the action is one of the extended actions and the current user is the
	 * default admin. Otherwise nothing is changed and the result is false.
	 */
	public static boolean changePermission(Long roleID, Long actionID, boolean enable) {
		boolean success = false;
		try {
			if (Arrays.asList(extendedActionIDs).contains(actionID) && ADSSPRoleHandler.isDefaultAdmin(AuthUtil.getUserCredential().getLoginId())) {
				// Disabling deletes the role and action row. Deleting a row that does not exist is
				// treated as success.
				if (!enable) {
					Criteria permissionCrit = new Criteria(Column.getColumn("ADSSPRolePermissions", "ADMP_ROLE_ID"), roleID, QueryConstants.EQUAL);
					permissionCrit = permissionCrit.and(new Criteria(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"), actionID, QueryConstants.EQUAL));
					CommonUtil.getPersistence().delete(permissionCrit);
				} else {
					// Enabling adds the row directly. changeRolePermission, by contrast, first
					// looks for an existing row.
					DataObject obj = CommonUtil.getPersistence().constructDataObject();
					Row r = new Row("ADSSPRolePermissions");
					r.set("ADMP_ROLE_ID", roleID);
					r.set("ACTION_ID", actionID);
					obj.addRow(r);
					CommonUtil.getPersistence().update(obj);
				}
				success = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	/**
	 * Applies each entry of the array in turn, with no shared transaction. If a later entry
	 * throws, the result is false, but earlier entries stay written.
	 */
	public static boolean changeRolePermission(Long roleID, JSONArray actions) {
		boolean success = false;
		try {
			for (int i=0; i<actions.length(); i++) {
				JSONObject json = actions.getJSONObject(i);
				// An entry without ENABLED counts as false, which removes that permission.
				Boolean enable = json.optBoolean("ENABLED");
				// An entry without a numeric ID throws here and ends the loop.
				Long actionID = json.getLong("ID");
				// Entries that fail this check are skipped silently. The result becomes true once
				// any entry passes. For example, [{ID:40,ENABLED:true},{ID:99}] applies action 40,
				// skips 99 and returns true.
				if (Arrays.asList(extendedActionIDs).contains(actionID) && ADSSPRoleHandler.isDefaultAdmin(AuthUtil.getUserCredential().getLoginId())) {
					Criteria permissionCrit = new Criteria(Column.getColumn("ADSSPRolePermissions", "ADMP_ROLE_ID"), roleID, QueryConstants.EQUAL);
					permissionCrit = permissionCrit.and(new Criteria(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"), actionID, QueryConstants.EQUAL));
					if (!enable) {
						CommonUtil.getPersistence().delete(permissionCrit);
					} else {
						// Inserting only when no row exists keeps repeated enable requests from
						// adding a second row.
						DataObject dobj = CommonUtil.getPersistence().get("ADSSPRolePermissions", permissionCrit);
						if (dobj.isEmpty()) {
							DataObject obj = CommonUtil.getPersistence().constructDataObject();
							Row r = new Row("ADSSPRolePermissions");
							r.set("ADMP_ROLE_ID", roleID);
							r.set("ACTION_ID", actionID);
							obj.addRow(r);
							CommonUtil.getPersistence().update(obj);
						}
					}
					success = true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	/**
	 * The only cleanup for a technician here is the removal of scheduler entries tied to the login
	 * ID.
	 */
	public static void deleteTechnicianProperties(Long loginId) {
		
		SchedulerHandler.deleteTechnicianSchedulers(loginId);
		
	}
	
	/**
	 * Refuses when any role is already found for this name in the built-in domain. The license
	 * count is checked only before creating a new account. createUser only prints its failures, so
	 * a null LoginId is thrown here as a failure.
	 */
	public static void createADSSPTechnician(String loginName, String password, Long roleId) throws Exception {
		// The name is checked only in the built-in domain, which is the domain that
		// getTechnicianUsersMap leaves out of its directory lookup.
		String domainName = "ADSelfService Plus Authentication";
		String roleName = getRoleName(loginName, domainName);
		if (roleName == null) {
			if (LicenseUtil.isUserCountExceeded()) {
				throw new Exception("adssp.configuration.technician.user_count_exceeded");
			}
			Long loginId = createUser(domainName, loginName, password, roleId);
			if (loginId == null) {
				throw new Exception("adssp.common.text.unexpected_error");
			}
			logger.log(Level.INFO,"Successfully changed role of user : "+loginName+" of "+domainName+" domain to technician."+"LoginId :: "+loginId);
		} else {
			throw new Exception("adssp.configuration.technician.user_account_exist");
		}
	}
	
	/**
	 * Each array entry is a user DN. The directory details give the account name, which is used to
	 * look up any existing login. Handling stops at the first exception, and accounts changed
	 * earlier in the loop are kept.
	 */
	private static void addDomainUserTechnician(String domainName, JSONArray loginNameArr, Long roleId) throws Exception {
		try {
			for (int i = 0; i < loginNameArr.length(); i++) {
				String userDN = loginNameArr.getString(i);
				// Directory details are fetched before any checks, so an unknown DN fails here.
				Properties properties = ADSSPUserHandler.getUserDetails(userDN, domainName);
				String loginName = properties.getProperty("sAMAccountName");
				String roleName = getRoleName(loginName, domainName);
				if (roleName == null) {
					// The license limit is checked before each new account, never before a role
					// change of an existing login.
					if (LicenseUtil.isUserCountExceeded()) {
						throw new Exception("adssp.configuration.technician.user_count_exceeded");
					}
					Long loginId = ADSSPUserHandler.addUser(properties, domainName, true, roleId, new String());
					logger.log(Level.INFO,"Successfully Created Account for HelpDesk user : "+loginName+" of "+domainName+" domain. LoginId = "+loginId);
				}else {
					// Only a login whose current role name equals this literal is moved to the
					// technician role. A login holding any other role is rejected.
					if (roleName.equals("SelfService Portal")) {
						Criteria criteria = new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
						
						DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
						if(!dataObject.isEmpty()){
							Row row = dataObject.getRow("AaaLogin");
							Long loginId = (Long)row.get("LOGIN_ID");
							// The credential is reset to an empty string together with the new
							// role, and the boolean result is not checked.
							changeRoleID(loginId, roleId, new String());
						}
						logger.log(Level.INFO,"Successfully changed role of user : "+loginName+" of "+domainName+" domain to technician.");
					} else {
						throw new Exception("adssp.configuration.technician.user_account_exist");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * All group rows go into one data object and are written with a single update. Errors are
	 * printed and then thrown, so the caller learns that the groups were not added.
	 */
	private static void addDomainGroupTechnician(String domainName, JSONArray groupGUIDArr, Long roleId) throws Exception {
		try {
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			for (int i = 0; i < groupGUIDArr.length(); i++) {
				// GUIDs are not checked against existing mappings or the directory, and each entry
				// becomes one mapping row.
				Row groupTechRow = new Row("ADMPDomainGroupRoleMapping");
				groupTechRow.set("DOMAIN_NAME", domainName);
				groupTechRow.set("ADMP_ROLE_ID", roleId);
				groupTechRow.set("OBJECT_GUID", groupGUIDArr.getString(i));
				obj.addRow(groupTechRow);
			}
			CommonUtil.getPersistence().update(obj);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Users are added before groups. If adding a user fails, the exception skips the group part
	 * entirely. An empty array skips its part without touching the database.
	 */
	public static void addDomainTechnician(String domainName, JSONArray loginNameArr, JSONArray groupGUIDArr, Long roleId) throws Exception {
		try {
			if (loginNameArr.length() > 0) {
				addDomainUserTechnician(domainName, loginNameArr, roleId);
			}
			if (groupGUIDArr.length() > 0) {
				addDomainGroupTechnician(domainName, groupGUIDArr, roleId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
}
