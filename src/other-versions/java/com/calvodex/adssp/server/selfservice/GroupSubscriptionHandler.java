/*
 * Decides which group subscriptions apply to the logged-in directory user, lists the groups of
 * those subscriptions, and adds or removes the user in a group's member attribute.
 * getSubscriptions matches the user's distinguished name against the OUs tied to enabled
 * subscriptions, then adds subscriptions that name the user directly, and returns their ids.
 * getGroups passes those ids to getGroupQuery, which builds one select per domain and unions them;
 * it runs once to count and once to fetch a page. subscribe and getGroupMembers first call
 * getGroups filtered to a single group and act only when it returns a row. Each entry point finds
 * the user from the current login through getUserLoginDetails.
 */
package com.calvodex.adssp.server.selfservice;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.calvodex.adssp.server.admin.RestrictUsersHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.GroupUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.IteratorUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSubscriptionHandler 
{
	public static final String GRP_SUBCRIPT_TABLE = "SSPGroupSubscriptions";
	public static final String GS_GROUPS_TABLE = "SSPGSGroups";
	public static final String GS_USERS_TABLE = "SSPGSUsers";
	public static final String GS_OUS_TABLE = "SSPGSOUs";
	/**
	 * Integer flag values for the VIEW_MEMBERS column; getGroups compares the column with TRUE to
	 * produce a boolean.
	 */
	public static final int TRUE = 1;
	public static final int FALSE = 0;
	
	
	/**
	 * ADSSP users get false at once, with no lookup. Other logins are resolved to a domain and an
	 * account name. If there is no login row, the details object stays empty and getString throws;
	 * that exception, like any other, is printed and the method returns false.
	 */
	public static Boolean isGroupsAvailableForUser(Long loginId)
	{
		Boolean ret = false;
		try
		{
			if(ADSSPRoleHandler.isADSSPUser(loginId))
			{
				return false;
			}
			
			JSONObject userDetails = getUserLoginDetails(loginId);
			String domainName = userDetails.getString("DOMAINNAME");
			String samAccName = userDetails.getString("NAME");
			
			ret = isGroupsAvailableForUser(domainName, samAccName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Uses availability mode, which stops at the first match, so the answer only says whether at
	 * least one subscription applies. Any exception gives false.
	 */
	public static Boolean isGroupsAvailableForUser(String domainName, String samAccName)
	{
		try
		{
			List subs = getSubscriptions(domainName, samAccName);
			if(!subs.isEmpty())
			{
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reads the AaaLogin row for the id and copies four columns into JSON. When the row is missing
	 * or a column is null, the exception is printed and the object holds only the keys already
	 * put, possibly none, so a later getString on it throws.
	 */
	public static JSONObject getUserLoginDetails(Long loginId)
	{
		JSONObject retObj = new JSONObject();
		
		try
		{
			String table = "AaaLogin";
			Criteria crit = new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(table, crit);
			Row r = obj.getFirstRow(table);
			retObj.put("DOMAINNAME", r.get("DOMAINNAME").toString());
			retObj.put("NAME", r.get("NAME").toString());
			retObj.put("LOGIN_ID", (Long)r.get("LOGIN_ID") );
			retObj.put("USER_ID", (Long)r.get("USER_ID") );
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return retObj;
	}
	
	/**
	 * An empty domain list makes the overload load the forest's domains itself, and availability
	 * mode returns at most one id.
	 */
	public static List getSubscriptions(String domainName, String samAccName)
	{
		return getSubscriptions(domainName, samAccName, true, new ArrayList());
	}
	
	/**
	 * Returns ids of enabled subscriptions in the user's own domain that apply to the user, in
	 * three phases on one connection. First, a union over the listed domains keeps only
	 * subscriptions that have a group present in some domain's group table. Second, every OU
	 * assignment is tested against the user's DN. Third, unless availability mode already has a
	 * match, rows naming the user directly are added. In availability mode the list holds at most
	 * one id. On an exception the ids found so far are returned.
	 */
	public static List getSubscriptions(String domainName, String samAccName, Boolean checkAvailability, List<Properties> domainList)
	{
		Connection connection = null;
		DataSet dataSet = null;
		List<Long> subIds = new ArrayList<Long>();
		try
		{
			// A null or empty list means the caller supplied no domains, so every domain of the
			// user's forest is loaded from its root naming context.
			if(domainList == null || (domainList != null && domainList.size() == 0)){
				String rootDomainNamingcontext = DomainHandler.getDomainData("DOMAIN_NAME", domainName , "ROOT_DOMAIN_NAMING_CONTEXT");
				domainList = DomainHandler.getForestDomains(rootDomainNamingcontext, 1L);
			}

			Properties userProps = UserUtil.getUserData(domainName, samAccName);
			String userGUID = (String)userProps.getProperty("objectGUID");
			String userDN = (String)userProps.getProperty("distinguishedName");
			// Lower-cased so that the suffix test against OU DNs, which are lower-cased too,
			// ignores case.
			userDN = userDN.toLowerCase();	//No I18N
			
			// Only subscriptions whose DOMAIN_NAME is the user's domain and whose STATUS is true
			// are considered, wherever their groups live.
			Criteria subscriptionCrit = new Criteria(Column.getColumn(GRP_SUBCRIPT_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			subscriptionCrit = subscriptionCrit.and(new Criteria(Column.getColumn(GRP_SUBCRIPT_TABLE, "STATUS"), true, QueryConstants.EQUAL));
			
			UnionQueryImpl impl = null;
			Query prevQuery = null;
			// The first select waits in prevQuery, the second creates the union, and later selects
			// are added to it, without duplicate rows. With one domain no union is made and the
			// single select runs alone.
			for(Properties domainProp : domainList){
				String joinTable = CommonUtil.getDomainGroupTableName(domainProp.get("DOMAIN_NAME").toString());
				SelectQuery gsQuery = new SelectQueryImpl(new Table(GRP_SUBCRIPT_TABLE));
				gsQuery.addJoin(new Join(GRP_SUBCRIPT_TABLE, GS_GROUPS_TABLE, new String[]{"SUB_ID"}, new String[]{"SUB_ID"}, Join.INNER_JOIN)); //No I18N
				// This inner join drops subscriptions whose groups are absent from this domain's
				// group table.
				gsQuery.addJoin(new Join(GS_GROUPS_TABLE , joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN)); //No I18N
				gsQuery.addSelectColumn(Column.getColumn(GRP_SUBCRIPT_TABLE, "*"));
				gsQuery.setCriteria(subscriptionCrit);
				gsQuery.addSortColumn(new SortColumn(Column.getColumn(GRP_SUBCRIPT_TABLE, "SUB_ID"), true));
				if(impl != null){
					((UnionQuery)impl).union(gsQuery, false);
				}
				else if(prevQuery != null){
					impl = new UnionQueryImpl(prevQuery, gsQuery, false);
				}
				prevQuery = gsQuery;
			}
			Query query = (impl != null ? impl : prevQuery);
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			
			// Maps each SUB_ID string to its DONT_INHERIT_OUS flag. A subscription with several
			// groups or domains returns several rows; the has check keeps the first.
			JSONObject gsDO = new JSONObject();
			while(dataSet.next())
			{
				if( !gsDO.has(dataSet.getValue("SUB_ID").toString()) )
				{
					gsDO.put(dataSet.getValue("SUB_ID").toString(), (Boolean)dataSet.getValue("DONT_INHERIT_OUS"));
				}
			}
			
			if(!dataSet.isClosed() )
			{
				dataSet.close(); dataSet = null;
			}
			
			// With no enabled subscription that has groups, neither OU rows nor user rows can
			// match, so the empty list returns early.
			if(gsDO.length() == 0)
			{
				return subIds;
			}
			
			String baseTable = GS_OUS_TABLE;
			String joinTable = "ADSMOUDetails";
			// Reads every OU assignment together with its DN; rows are filtered to the enabled
			// subscriptions in the loop, through gsDO, not in the query.
			SelectQuery sq = new SelectQueryImpl(new Table(baseTable));
			sq.addJoin(new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn(baseTable, "*"));
			sq.addSelectColumn(Column.getColumn(joinTable, "DISTINGUISHED_NAME"));
			
			dataSet = relationalAPI.executeQuery(sq, connection);
			while(dataSet.next())
			{
				// In availability mode one id is enough, so the scan ends after the first match is
				// added.
				if(checkAvailability && !subIds.isEmpty())
				{
					break;
				}
				
				// Skips rows whose subscription is already in the list or is not among the enabled
				// ones collected above.
				Long ouSubId = (Long)dataSet.getValue("SUB_ID");
				if( ! (!subIds.contains(ouSubId) &&
					(gsDO.length() != 0 && gsDO.has(ouSubId.toString())) ) )
				{
					continue;
				}
					
				Boolean dontInherit = gsDO.getBoolean(ouSubId.toString());
				String ouDN = (String)dataSet.getValue("DISTINGUISHED_NAME");
				ouDN = ouDN.toLowerCase();
				// A suffix match puts the user in this OU or somewhere below it. For example,
				// cn=ann,ou=sales,dc=x,dc=com ends with ou=sales,dc=x,dc=com.
				if(userDN.endsWith(ouDN))
				{
					// The OU part is removed from the user DN, and any ,ou= left over means a
					// child OU. Example: cn=ann,ou=east,ou=sales,dc=x minus ,ou=sales,dc=x leaves
					// cn=ann,ou=east, which is rejected. cn=ann,ou=sales,dc=x leaves cn=ann, which
					// is accepted.
					if(dontInherit)
					{
						// only users placed directly in the OU, not in a child OU
						if(userDN.replace(","+ouDN,"").indexOf(",ou=") == -1)
						{
							subIds.add(ouSubId);
						}
					}
					else
					{
						subIds.add(ouSubId);
					}
				}
			}

			// Rows naming the user directly are read when every match is wanted or when no OU
			// matched. The NOT IN criterion skips ids already found, so no id is added twice. The
			// IN list comes from gsDO keys and is never empty here, because of the early return
			// above.
			if(!checkAvailability || subIds.isEmpty())
			{
				Criteria userCrit = new Criteria(Column.getColumn(GS_USERS_TABLE, "OBJECT_GUID"), userGUID, QueryConstants.EQUAL);
				userCrit = userCrit.and(new Criteria(Column.getColumn(GS_USERS_TABLE, "SUB_ID"), subIds.toArray( new Long[subIds.size()]), QueryConstants.NOT_IN));
				userCrit = userCrit.and(new Criteria(Column.getColumn(GS_USERS_TABLE, "SUB_ID"), (String[])IteratorUtils.toArray(gsDO.keys(), String.class), QueryConstants.IN));
				DataObject gsuserDO = CommonUtil.getPersistence().get(GS_USERS_TABLE, userCrit);
				
				for(Iterator userIterator = gsuserDO.getRows(GS_USERS_TABLE); userIterator.hasNext();){
					// Same early stop as the OU loop: in availability mode the first user row ends
					// the scan.
					if(checkAvailability && !subIds.isEmpty())
					{
						break;
					}
					Row ro = (Row)userIterator.next();
					subIds.add((Long)ro.get("SUB_ID"));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		finally
		{
			// Closes the connection and any data set left open by an exception. A failure while
			// closing is only printed.
			try
			{
				if(connection != null)
				{
					connection.close();
				}
				if(dataSet != null)
				{
					dataSet.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return subIds;
	}
	
	/**
	 * Lists groups across all forest domains of the current user, with no extra criteria.
	 */
	public static JSONObject getGroups(int startIndex, int numOfObjects, String searchString) throws Exception{
		return getGroups(startIndex, numOfObjects, searchString, null, null);
	}
	
	/**
	 * Returns null when no subscription applies, so callers must test for null before reading
	 * COUNT. Otherwise the result has GROUPS (one page, sorted by display name), COUNT (all
	 * matching groups), MULTIPLE_DOMAINS, and MEMBER_OF, the DNs of groups the user belongs to.
	 * Any exception is printed and rethrown as a plain Exception that carries only the message.
	 */
	public static JSONObject getGroups(int startIndex, int numOfObjects, String searchString, Criteria crit, String domName) throws Exception
	{
		Connection connection = null;
		DataSet dataSet = null;
		JSONObject retJson = null;
		try
		{
			Credential cred = AuthUtil.getUserCredential();
			Long loginId = cred.getLoginId();
			JSONObject userLoginDetails = getUserLoginDetails(loginId);
			String domainName = (String)userLoginDetails.getString("DOMAINNAME");
			String samAccName = (String)userLoginDetails.getString("NAME");
			
			List<Properties> domainList = new ArrayList<Properties>();
			// A given domain name limits the search to that domain's group table, so
			// MULTIPLE_DOMAINS is then false. Without one, the whole forest is used, and the flag
			// is true only for more than one domain.
			if(domName != null){
				Properties domProp = new Properties();
				domProp.put("DOMAIN_NAME", domName);
				domainList.add(domProp);
			}
			else{
				String rootDomainNamingcontext = DomainHandler.getDomainData("DOMAIN_NAME", domainName , "ROOT_DOMAIN_NAMING_CONTEXT");
				domainList = DomainHandler.getForestDomains(rootDomainNamingcontext, 1L);
			}
			Boolean multipleDomains = (domainList.size() > 1);
			
			// False collects every applicable subscription id, not just the first.
			List<Long>subscriptions = getSubscriptions(domainName, samAccName, false, domainList);
			Criteria c= null;
			if(!subscriptions.isEmpty())
			{
				retJson = new JSONObject();
				retJson.put("MULTIPLE_DOMAINS", multipleDomains);
				JSONArray grpJsonArr = new JSONArray();
				Properties userProps = UserUtil.getUserData(domainName, samAccName);
				String userGUID = (String)userProps.getProperty("objectGUID");
				String userDN = (String)userProps.getProperty("distinguishedName");
				
				ArrayList attrList = new ArrayList();
				attrList.add("memberOf");
				attrList.add("primaryGroupID");
				Properties userDetails = getObjectDetails(userGUID, domainName, attrList, true);
				
				String userGrptable = CommonUtil.getDomainGroupTableName(domainName);
				String primaryGrpId = (String)((List)userDetails.get("primaryGroupID")).get(0);
				// The primary group is added to memberOf from the local group table by its SID
				// suffix. Example: primaryGroupID 1105 matches a SID_STRING ending in -1105.
				DataObject primaryGroupObj = CommonUtil.getPersistence().get(userGrptable, new Criteria(Column.getColumn(userGrptable, "SID_STRING"), "-"+primaryGrpId, QueryConstants.ENDS_WITH));
				Row primaryGroupRow = primaryGroupObj.getFirstRow(userGrptable);
				ArrayList memberOf = userDetails.get("memberOf")  != null ? (ArrayList)userDetails.get("memberOf") : new ArrayList();
				memberOf.add((String)primaryGroupRow.get("DN_STRING"));
				// For a multi-domain forest, each other domain is searched over LDAP for groups
				// whose member holds the escaped user DN, and their DNs are appended to memberOf.
				if(multipleDomains){
					ArrayList attributeList = new ArrayList();
					attributeList.add("distinguishedName");
					for(int i=0; i<domainList.size(); i++){
						String dName = (String)domainList.get(i).get("DOMAIN_NAME");
						if(!domainName.equalsIgnoreCase(dName)){
							List otherDomainDets = getGroupObjectDetails(dName, attributeList, "member", StringUtil.ldapEscape(userDN));
							if(otherDomainDets != null){
								for(int j=0; j<otherDomainDets.size(); j++){
									String grpDn = (String)((ArrayList)((Properties)otherDomainDets.get(j)).get("distinguishedName")).get(0);
									memberOf.add(grpDn);	
								}
							}
						}
					}
				}
				retJson.put("MEMBER_OF", memberOf);
			
				// Groups are limited to the user's subscriptions. Criteria from callers narrow
				// this further, for example to one GUID and SID.
				c = new Criteria(Column.getColumn(GS_GROUPS_TABLE, "SUB_ID"), subscriptions.toArray( new Long[subscriptions.size()]), QueryConstants.IN);
				
				if(crit != null)
				{
					c = c.and(crit);
				}
				int count = 0;
				
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				
				// The count query returns one row per group per domain, so counting rows, not
				// reading the COUNT(*) value, gives the number of groups.
				Query countQuery = getGroupQuery(c, searchString, "count", domainList);
				
				dataSet = relationalAPI.executeQuery(countQuery, connection);
				
				while(dataSet.next())
				{
					count++;
				}
				if(!dataSet.isClosed() )
				{
					dataSet.close();
					dataSet = null;
				}
				
				Query finalQuery = getGroupQuery(c, searchString, null, domainList);
				
				// Paging applies only when both values are positive. subscribe and getGroupMembers
				// pass 0 and 0 and receive every row.
				if(startIndex > 0 && numOfObjects > 0)
				{
					finalQuery.setRange(new Range(startIndex, numOfObjects));
				}
				
				dataSet = relationalAPI.executeQuery(finalQuery, connection);
				
				while(dataSet.next())
				{	
					JSONObject grpJson = new JSONObject();
					grpJson.put("OBJECT_GUID", (String)dataSet.getValue("OBJECT_GUID"));
					grpJson.put("DN_STRING", (String)dataSet.getValue("DN_STRING"));
					grpJson.put("DISPLAY_NAME", (String)dataSet.getValue("DISPLAY_NAME"));
					// VIEW_MEMBERS is the maximum over the group's subscriptions, so a single
					// subscription that allows it is enough.
					grpJson.put("VIEW_MEMBERS", ((Integer)dataSet.getValue("VIEW_MEMBERS")).intValue() == TRUE);
					grpJson.put("MAIL", (String)dataSet.getValue("E_MAIL"));
					grpJson.put("DESCRIPTION", (String)dataSet.getValue("DESCRIPTION"));
					grpJson.put("SID_STRING", (String)dataSet.getValue("SID_STRING"));
					grpJson.put("DOMAIN_NAME", (String)dataSet.getValue("DOMAIN_NAME"));
					grpJsonArr.put(grpJson);
				}
				retJson.put("GROUPS", grpJsonArr);
				retJson.put("COUNT", count);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}		
		finally
		{
			try
			{
				if(connection != null)
				{
					connection.close();
				}
				if(dataSet != null)
				{
					dataSet.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return retJson;
	}
	
	/**
	 * Reads attributes of one directory object by GUID, keeping the text between the first { and
	 * the last }; {ab-12} becomes ab-12. Without braces, substring throws and the result is null,
	 * as it is for any other error.
	 */
	public static Properties getObjectDetails(String objectGUID,String domainName,ArrayList attrList,boolean needDN){
		Properties objDetails = null;
		try
		{
			Properties domainProps = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
			objDetails = ADHandler.getObjectFromGUID(domainProps, objectGUID.substring(objectGUID.indexOf("{")+1 , objectGUID.lastIndexOf("}")), attrList, needDN);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return objDetails;
	}
	
	/**
	 * Searches the domain's default naming context for groups whose queryParam attribute equals
	 * queryParamVal. Callers LDAP-escape the value first. Returns null on failure.
	 */
	public static List getGroupObjectDetails(String domainName,ArrayList attrList,String queryParam,String queryParamVal){
		List list = null;
		try
		{
			Properties domainProps = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
			// Example: queryParam member with value cn=ann,dc=x gives
			// (&(objectCategory=Group)(objectClass=group)(member=cn=ann,dc=x)).
			String searchString = "(&(objectCategory=Group)(objectClass=group)("+queryParam+"="+queryParamVal+"))";

			list = ADHandler.getObjectsWithOutListener(domainProps, (String)domainProps.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString );
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Builds one select per domain, joined to that domain's group table and to the subscription
	 * table, and combines them with a union. A type of count selects only COUNT(*) per group.
	 * Otherwise it selects the group columns, the maximum VIEW_MEMBERS, and a sort by display
	 * name. Returns null when domainList is empty or building fails.
	 */
	public static Query getGroupQuery(Criteria c, String searchString, String type, List<Properties> domainList){
		
		Query query = null;
		try
		{
			String baseTable = GS_GROUPS_TABLE;
			String joinTable = "";
			Criteria crit = null;
			
			UnionQueryImpl impl = null;
			Query prevQuery = null;
			for(Properties domainProp : domainList){
				joinTable = CommonUtil.getDomainGroupTableName(domainProp.get("DOMAIN_NAME").toString());
				SelectQuery sq = new SelectQueryImpl(new Table(baseTable));
				boolean retainDuplicateRows = false;
				// Reset to c on each pass so the search condition, which names this domain's
				// table, does not carry over into the next domain's select.
				crit = c;
				if(searchString != null && !(searchString.equals("")))
				{
					crit = c.and(new Criteria(Column.getColumn(joinTable,"DISPLAY_NAME"), searchString, QueryConstants.CONTAINS, false));
				}
				sq.setCriteria(crit);
				ArrayList selectColumns = new ArrayList<Column>(Arrays.asList(Column.getColumn(GS_GROUPS_TABLE,"OBJECT_GUID"),
				Column.getColumn(joinTable,"DISPLAY_NAME"),Column.getColumn(joinTable,"DESCRIPTION"),
				Column.getColumn(joinTable,"DN_STRING"),Column.getColumn(joinTable,"E_MAIL"),
				Column.getColumn(joinTable,"SID_STRING"), Column.getColumn(joinTable,"DOMAIN_NAME")));
				// Grouping by the group columns merges the rows a group gets from each
				// subscription it belongs to.
				sq.setGroupByClause(new GroupByClause(selectColumns));
				Join join = new Join(baseTable, joinTable, new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, Join.INNER_JOIN ); //No I18N
				sq.addJoin(join);
				sq.addJoin(new Join(baseTable, GRP_SUBCRIPT_TABLE, new String[] {"SUB_ID"}, new String[] {"SUB_ID"}, Join.INNER_JOIN ));
				
				if( (type != null) && (type.equalsIgnoreCase("count")) ) //No I18N
				{
					Column countColumn = new Column(null, "*");
					sq.addSelectColumn(countColumn.count());
					// Every count select returns only a number, so a union that dropped duplicates
					// would merge two groups with equal counts into one row and undercount in
					// getGroups.
					retainDuplicateRows = true;
				}
				else
				{
					// Aliased so that getGroups can read the maximum by the name VIEW_MEMBERS.
					Column allowViewMembers = Column.getColumn(GRP_SUBCRIPT_TABLE, "VIEW_MEMBERS").maximum();
					allowViewMembers.setColumnAlias("VIEW_MEMBERS");
					sq.addSelectColumn(allowViewMembers);
					sq.addSelectColumns(selectColumns);
					sq.addSortColumn(new SortColumn(Column.getColumn(joinTable,"DISPLAY_NAME"), true)); //No I18N
				}
				
				// Chained exactly as in getSubscriptions: the first select waits in prevQuery, the
				// second creates the union, and later ones are added.
				if(impl != null){
					((UnionQuery)impl).union(sq, retainDuplicateRows);
				}
				else if(prevQuery != null){
					impl = new UnionQueryImpl(prevQuery, sq, retainDuplicateRows);
				}
				prevQuery = sq;
			}
			query = (impl != null ? impl : prevQuery);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return query;
	}

	/**
	 * Adds the current user's DN to a group's member attribute, or removes it when operation is
	 * UnSubscribe. It acts only after getGroups confirms that the GUID and SID pair is among the
	 * user's subscribed groups. Returns operation, set to failed on refusal or error, and eSTATUS,
	 * a message key chosen from the error code in finally.
	 */
	public static JSONObject subscribe(String grpGUID, String sid, String grpDomainName, String operation, ADSSPResourceBundle rb) throws JSONException
	{
		String errVal = "-1";
		String errMsg = "adssp.common.text.success";
		String userDN = "";
		String userGUID = "";
		String domainName = "";
		JSONObject status = new JSONObject();
		try
		{
			// Control code 3 is sent for subscribe and 4 for UnSubscribe; any other operation
			// value is sent with 3.
			Long dwControlCode = new Long(3);
			Credential cred = AuthUtil.getUserCredential();
			Long loginId = cred.getLoginId();
			JSONObject userDetails = getUserLoginDetails(loginId);
			domainName = (String)userDetails.getString("DOMAINNAME");
			String samAccName = (String)userDetails.getString("NAME");
			
			Criteria c = new Criteria(Column.getColumn("SSPGSGroups","OBJECT_GUID"), grpGUID, QueryConstants.EQUAL, false);
			c= c.and(new Criteria(Column.getColumn(CommonUtil.getDomainGroupTableName(grpDomainName),"SID_STRING"), sid, QueryConstants.EQUAL, false));
			
			JSONObject grpJson = getGroups(0,0,null,c,grpDomainName);
			// A null result (no subscriptions at all) or a zero count refuses the change. The
			// NativeException carries the permission key as its message.
			if(grpJson == null || (grpJson.getInt("COUNT")) == 0)
			{
				operation = "failed";
				throw new NativeException("SEVERE", "-1", "adssp.login.common.error.permission_denied",grpGUID);
			}
			
			Properties userProps = UserUtil.getUserData(domainName, samAccName);
			userDN = (String)userProps.getProperty("distinguishedName");
			userGUID = (String)userProps.getProperty("objectGUID");
			
			if(operation.equalsIgnoreCase("UnSubscribe"))
			{
				dwControlCode = new Long(4);
			}
			ArrayList list = new ArrayList();
			// A single attribute change: one value, the user's DN, on member.
			Properties p=new Properties();		
			p.put("ATTRIB_VALUE",userDN);
			p.put("ATTRIB_VALUE_COUNT",1L);
			p.put("DATA_HANDLER_TYPE",3L);
			p.put("ATTRIB_LDAP_NAME","member");
			p.put("DW_CONTROL_CODE",dwControlCode);
			list.add(p);	
			// The group is modified under login id 1, not the current user's login id.
			Long adminLoginId = 1L;
			ADHandler.modifyGroup(grpDomainName, adminLoginId, sid, list, new ArrayList());
			
		}
		catch(NativeException n)
		{
			// The exception's code and message drive the mapping in finally. Other exceptions set
			// errVal to error, which reaches the last branch.
			n.printStackTrace();
			errMsg = n.getExceptionMsg();
			errVal = n.getExceptionCode();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			errVal = "error";
		}
		finally
		{
			// For this code with a known user and domain, a primary group is reported as
			// permission denied. Otherwise the group's members are read. If the user DN is absent,
			// subscribe fails with permission denied and unsubscribe reports already unsubscribed.
			// If it is present, the exception's message stays.
			if( ("80072035".equals(errVal) ) && !userDN.equals("") && !grpDomainName.equals("") ) //No I18N
			{
				ArrayList attribList= new ArrayList();
				attribList.add("primaryGroupID"); //No I18N
				attribList.add("distinguishedName"); //No I18N
				Properties userDetails = getObjectDetails(userGUID, domainName, attribList, false);
				String primaryGroupID = (String)((ArrayList)userDetails.get("primaryGroupID")).get(0); //No I18N
				// Example: primaryGroupID 1105 matches a SID ending in -1105.
				if(sid.endsWith("-"+primaryGroupID)) //No I18N
				{
					errMsg = "adssp.login.common.error.permission_denied";
					operation="failed";
				}
				else
				{
					attribList = new ArrayList();
					attribList.add("member"); //No I18N
					Properties grpDetails = getObjectDetails(grpGUID, grpDomainName, attribList, true);
					// Replaced by the DN read from the directory, so the contains check compares
					// it with the group's stored member values.
					userDN = (String)((ArrayList)userDetails.get("distinguishedName")).get(0);
					ArrayList memberList = (ArrayList)grpDetails.get("member");
					
					if(memberList == null || (memberList != null && !memberList.contains(userDN) ) )
					{
						if(operation.equalsIgnoreCase("Subscribe"))
						{
							errMsg = "adssp.login.common.error.permission_denied";
							operation = "failed";
						}
						else
						{
							errMsg = "adssp.domain_user.my_group.status.already_unsubscribed";
						}
					}
				}
			}
			else if( "80071392".equals(errVal) ) //No I18N
			{
				// These known codes keep the requested operation and only swap the message key.
				errMsg = "adssp.domain_user.my_group.status.already_subscribed";
			}
			else if( "80072030".equals(errVal) ) //No I18N
			{
				errMsg = "adssp.error.native.nosuch_object_on_the_server";
			}
			else if( "8007001f".equals(errVal) ) //No I18N
			{
				errMsg = "adssp.domain_user.my_group.status_common_error";
			}
			else if( ! "-1".equals(errVal) ) //No I18N
			{
				// Any code other than -1, the success value, marks failure. A message from
				// NativeException is kept; only the success key is swapped for a generic error
				// key.
				operation = "failed";
				if(errMsg.equals("adssp.common.text.success"))
				{
					errMsg = "adssp.common.error.error_occured";
				}
			}
			
			status.put("operation", operation);
			status.put("eSTATUS", errMsg);
		}
		return status;
	}
	
	/**
	 * Delegates with both flags false.
	 */
	public static JSONObject getGroupMembers(String guid, String domainName){
		return getGroupMembers(guid, domainName, false, false);
	}
	
	/**
	 * Returns TITLE and MEMBERS for a subscribed group that allows viewing members. Members are
	 * users whose primaryGroupID equals the group's primaryGroupToken, found by LDAP search, plus
	 * the entries of its member attribute. Restricted users are removed, and DNs are escaped for
	 * HTML. On refusal or error, MEMBERS is empty and TITLE holds a localized error.
	 */
	public static JSONObject getGroupMembers(String guid, String domainName, Boolean needDN, Boolean isMultipleDomains)
	{
		JSONObject retJson = null;
		String errMsg = "";
		try
		{
			retJson = new JSONObject();
			JSONObject grpJson = getGroups(0,0,null,new Criteria(Column.getColumn("SSPGSGroups","OBJECT_GUID"), guid, QueryConstants.EQUAL, false), domainName);
			// COUNT is checked first, so the first group is read only when one exists.
			if(grpJson == null || grpJson.getInt("COUNT") == 0 || !(grpJson.getJSONArray("GROUPS").getJSONObject(0).getBoolean("VIEW_MEMBERS")) ) //No I18N
			{
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				errMsg = rb.getString("adssp.error.native.access_deny");
				retJson.put("MEMBERS", new ArrayList());
				retJson.put("TITLE", errMsg);
				// Control jumps to the catch, which keeps these fields because MEMBERS is already
				// set.
				throw new Exception(errMsg);
			}
			
			ArrayList attribList = new ArrayList();
			attribList.add("distinguishedName");
			Properties domainDetails = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
			Properties p = GroupUtil.getGroupPropsFromGUID(guid,domainName, new String[]{"primaryGroupToken","DN_STRING","DISPLAY_NAME"});
			String dnString = StringUtil.ldapEscape((String)p.get("DN_STRING"));
			// Users holding this group as their primary group are collected by a separate search
			// on primaryGroupID.
			String searchString = "((primaryGroupID="+p.get("primaryGroupToken")+"))";
			List list = ADHandler.getObjectsWithOutListener(domainDetails, (String)domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attribList, searchString );
			
			ArrayList<String> memberList = new ArrayList<String>();
			
			for(int i=0;i< list.size() ;i++)
			{
				Properties prop = (Properties)list.get(i);
				memberList.add((String)((ArrayList)prop.get("distinguishedName")).get(0));
			}
			
			ArrayList attrList = new ArrayList();
			attrList.add("member");
			// The group is found again by its escaped DN to read member. Each value is read as a
			// Hashtable with distinguishedName, and an empty result entry contributes no members.
			List memList = getGroupObjectDetails(domainName, attrList , "distinguishedName",dnString);
			for(int j=0;j<memList.size();j++){
				Properties prp = (Properties)memList.get(j);
				ArrayList members = prp.isEmpty() ? new ArrayList() : (ArrayList)prp.get("member");
				for(int k=0;k<members.size();k++)
				{
					Hashtable h = (Hashtable)members.get(k);
					String dn = (String)h.get("distinguishedName");
					memberList.add(dn);
				}
			}
			
			retJson.put("TITLE", p.get("DISPLAY_NAME"));
			
			String[] groupMembers = (String[])memberList.toArray(new String[memberList.size()]);

			// Restricted users are removed by raw DN before escaping changes the strings.
			memberList= RestrictUsersHandler.removeRestrictedUsersByDN(groupMembers,domainName);
			ArrayList newMemList = escapeMemberNames(memberList);
			retJson.put("MEMBERS", newMemList);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				if(retJson != null && !retJson.has("MEMBERS"))
				{
					retJson.put("MEMBERS", new ArrayList());
					retJson.put("TITLE", ResourceBundleMgr.getInstance().getBundle().getString("adssp.common.error.error_occured"));
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return retJson;
	}
	
	/**
	 * Converts DNs for HTML display. & is replaced first so the & in entities added later is not
	 * escaped twice. Escaped equals signs lose their backslash, escaped quotes become &quot;, and
	 * the remaining backslashes are stripped. Example: cn=Smith\, Ann becomes cn=Smith, Ann. On
	 * failure, the DNs converted so far are returned.
	 */
	public static ArrayList escapeMemberNames(ArrayList memberList) {
		ArrayList tempList = new ArrayList();
		try{
			Iterator it = memberList.iterator();
			while (it.hasNext()) {
				String member = (String) it.next();
				member = member.replaceAll("\\&", "&amp;");
				member = member.replaceAll("\\<", "&lt;");
				member = member.replaceAll("\\>", "&gt;");
				member = member.replaceAll("\\\\=","\\=");
				member = member.replace("[\\\\]+", "\\");
				member = member.replaceAll("\\\\\"","&quot;");
				member = member.replaceAll("\\\\+","");
				member = member.replaceAll("\\#","#");
				tempList.add(member);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return tempList;
	}
}
