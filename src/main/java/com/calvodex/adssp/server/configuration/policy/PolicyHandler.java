/*
 * Manages self-service policies stored in PolicyConfiguration and the tables keyed by its
 * POLICY_ID. It creates a default policy per domain, lists policies for the logged-on admin,
 * edits, deletes and clones them, and writes their PolicyCriteria rows for OUs and groups. It also
 * works out which policy governs a user. checkPermission gathers the user's DN and groups, then
 * checkUserPermission weighs the OU match from checkDNPermission against the group match from
 * checkGroupDNPermission, and each match is filtered through checkPolicyLDAPCriteria. All methods
 * are static and share only the logger; nearly every method prints exceptions and returns a
 * default such as false, 0, null or an empty container instead of throwing.
 */
package com.calvodex.adssp.server.configuration.policy;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.handler.IAMAppHandler;
import com.calvodex.adssp.server.api.idmf.IDMApplicationsDataProviderImpl;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.selfservice.GroupSubscriptionHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.GroupUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.util.file.FileUtil;
import com.calvodex.idmf.fw.iamapps.server.IDMEntityMappedAppsHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and one static logger, so it is never instantiated and keeps no
 * per-call state between methods.
 */
public class PolicyHandler {

	/**
	 * Only isUserRestricted writes to this logger; every other method reports failures with
	 * printStackTrace.
	 */
	private static Logger logger = Logger.getLogger(PolicyHandler.class.getName());
	/**
	 * Adds a default policy for the given domain along with its PolicyCriteria, SSPQASettings, PolicySULayout and SSPSecretQues records.
	 * @param prop DOMAIN_NAME, OBJECT_GUID and DISTINGUISHED_NAME of the domain
	 */
	public static void addDefaultPolicy(Properties prop)
	{
		// Any exception, including a failure in the follow-up handlers, is printed and swallowed,
		// so the caller cannot tell how many of the rows were written.
		try
		{
			String domainName = prop.getProperty("DOMAIN_NAME");
			String objectGUID = prop.getProperty("OBJECT_GUID");
			String distinguishedName = prop.getProperty("DISTINGUISHED_NAME");
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			// The four permission flags are stored as the strings "true", matching how
			// getPolicyPropsObj parses them with Boolean.parseBoolean and how isSSOPAllowed and
			// the enroll criteria compare them to "true".
			Row r = new Row("PolicyConfiguration");
			r.set("POLICY_NAME", domainName);
			r.set("RESET_PASSWORD", "true");
			r.set("UNLOCK_ACCOUNT", "true");
			r.set("SELF_UPDATE", "true");
			r.set("CHANGE_PASSWORD", "true");
			r.set("DOMAIN_NAME", domainName);
			dataObject.addRow(r);
			Row criteriaRow = new Row("PolicyCriteria");
			// POLICY_ID is read from the policy row before it has been added. That is why every
			// child row goes into this same data object and all of them are written together by
			// the single add call below.
			criteriaRow.set("POLICY_ID", r.get("POLICY_ID"));
			criteriaRow.set("OBJECT_GUID", objectGUID);
			criteriaRow.set("DISTINGUISHED_NAME", distinguishedName);
			criteriaRow.set("DOMAIN_NAME", domainName);
			dataObject.addRow(criteriaRow);
			Row qaSettingsRow = new Row("SSPQASettings");
			qaSettingsRow.set("POLICY_ID", r.get("POLICY_ID"));
			dataObject.addRow(qaSettingsRow);
			Row layoutRow = new Row("PolicySULayout");
			layoutRow.set("POLICY_ID", r.get("POLICY_ID"));
			layoutRow.set("LAYOUT_ID", new Long(1));
			dataObject.addRow(layoutRow);
			//Populate SSPSecretQues for the new policy with the built-in questions
			DataObject o = CommonUtil.getPersistence().get("SSPBuildInQ", (Criteria)null);
			Iterator it = o.getRows("SSPBuildInQ");
			while(it.hasNext())
			{
				Row builtInQuestionRow = (Row)it.next();
				Row secretQuestionRow = new Row("SSPSecretQues");
				secretQuestionRow.set("POLICY_ID", r.get("POLICY_ID"));
				secretQuestionRow.set("QUESTION_TEXT", (String)builtInQuestionRow.get("QUESTION_TEXT"));
				dataObject.addRow(secretQuestionRow);
			}
			// Only after this add is POLICY_ID cast to Long and handed to the follow-up handlers,
			// which expect the core policy rows to exist already.
			CommonUtil.getPersistenceLite().add(dataObject);
			AdvancedPolicyHandler.addAPCRows((Long)r.get("POLICY_ID"));
			//Adding Authenticator
			MFAConfigurationHandler.addAuthenticatorRows((Long)r.get("POLICY_ID"));
			MFAConfigurationHandler.assignUnMappedPolicies();
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when some domain's DN has no PolicyCriteria row, or when some domain name owns
	 * more than one PolicyConfiguration row. It returns false when neither holds, when there are
	 * no domains, or when a lookup fails.
	 */
	public static Boolean isPolicyUpdated()
	{
		Boolean check = false;
		try
		{
			JSONArray dnList = getDomainDnList();
			//Checking whether any domain has no entry in PolicyCriteria
			for(int i=0;i<dnList.length();i++)
			{
				JSONObject dnProps = dnList.getJSONObject(i);
				Criteria crit = new Criteria(Column.getColumn("PolicyCriteria", "DISTINGUISHED_NAME"), dnProps.getString("DISTINGUISHED_NAME"), QueryConstants.EQUAL, false);
				DataObject o = CommonUtil.getPersistence().get("PolicyCriteria", crit);
				if(o.isEmpty())
				{
					check = true;
					break;
				}
			}
			//Checking whether any domain has more than one policy in PolicyConfiguration
			if(!check)
			{
				int i=0;
				for(i=0;i<dnList.length();i++)
				{					
					JSONObject dnProps = dnList.getJSONObject(i);
					// Here the match is on the domain NAME, not its DN, because
					// PolicyConfiguration rows are keyed by DOMAIN_NAME.
					Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), dnProps.getString("NAME"), QueryConstants.EQUAL, false);
					DataObject o = CommonUtil.getPersistence().get("PolicyConfiguration", crit);
					if(o.size("PolicyConfiguration")>1)
					{
						check = true;
						break;
					}
				}
				if(i == dnList.length())
				{
					check = false;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return check;
	}

	/**
	 * Builds the JSON rows for the policy list, ordered by domain name and then by ascending
	 * PRIORITY. Admins who are not ADSSP users see only their own domain. searchDetails narrows
	 * the rows and navigationDetails pages them. Errors return whatever was collected before the
	 * failure.
	 */
	public static JSONArray getPolicyDetails(JSONObject navigationDetails, JSONObject searchDetails,ADSSPResourceBundle rb)
	{
		JSONArray policyDetails = new JSONArray();
		try
		{
			// Each fetched row is kept only if this list contains an entry equal to a Properties
			// holding just DOMAIN_NAME. Properties equality compares whole maps, so a list entry
			// carrying any extra key would never match.
			ArrayList domainlist = DomainHandler.getDomainList();
			Credential cred = AuthUtil.getUserCredential();   
			Long loggedOnLoginId = cred.getLoginId();
			Criteria criteria = null;

			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PolicyConfiguration"));
			sq.addSelectColumn(Column.getColumn("PolicyConfiguration", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "PRIORITY"), true));

			//this is the join from PolicyConfiguration -> ADSMDomainConfiguration for the domain display name
			sq.addJoin(new Join("PolicyConfiguration", "ADSMDomainConfiguration", new String[] { "DOMAIN_NAME" }, new String[] { "DOMAIN_NAME" }, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration","DOMAIN_DISPLAY_NAME"));

			// For a non-ADSSP login the domain filter is the starting criteria, and any search
			// terms are ANDed onto it, so a search never widens past the admin's own domain.
			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName = DomainHandler.getDomainName(loggedOnLoginId);
				criteria = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			}

			// Each non-empty value among the three keys adds a CONTAINS condition, and the
			// conditions are ANDed. For example, {"POLICY_NAME":"hr","DOMAIN_NAME":""} matches
			// policies whose name contains "hr"; the empty domain value adds nothing.
			if(searchDetails != null && searchDetails.length()!=0)
			{
				String[] searchColumns = {"POLICY_NAME","DOMAIN_NAME","DOMAIN_DISPLAY_NAME"};
				for (String column : searchColumns) {
					String searchData = searchDetails.optString(column,"");
					if(searchDetails.has(column) && !searchData.equalsIgnoreCase(""))
					{
						String tableName = "PolicyConfiguration";
						//the domain display name is taken from ADSMDomainConfiguration
						if(column.equalsIgnoreCase("DOMAIN_DISPLAY_NAME"))
						{
							tableName = "ADSMDomainConfiguration";
						}
						Criteria searchcrit = new Criteria(Column.getColumn(tableName, column), QueryUtil.mickeyCriteriaEscape(searchData) , QueryConstants.CONTAINS, false);
						if(criteria != null)
						{
							criteria = criteria.and(searchcrit);
						}
						else
						{
							criteria = searchcrit;
						}
					}
				}
			}

			sq.setCriteria(criteria);
			// The count runs after setCriteria, so it is the filtered total. START_COUNT and
			// RECORDS_PER_PAGE are read after getRangeforNavData, so any values it places in
			// navigationDetails decide the range.
			if(navigationDetails !=null && navigationDetails.length()!=0)
			{
				int totalRecords = QueryUtil.getQueryResultCount(sq);
				CommonUtil.getRangeforNavData(navigationDetails,totalRecords);
				sq.setRange(new Range(navigationDetails.getInt("START_COUNT"),navigationDetails.getInt("RECORDS_PER_PAGE")));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			// endCount counts every row on the fetched page, including rows skipped by the
			// domainlist check. It therefore reflects the page that was read, not the number of
			// entries returned.
			int endCount = 0;
			if(!dataObj.isEmpty())
			{
				Properties props = new Properties();
				Iterator iterator = dataObj.getRows("PolicyConfiguration");
				while(iterator.hasNext()){
					Row r = (Row)iterator.next();
					props.setProperty("DOMAIN_NAME",(String)r.get("DOMAIN_NAME"));
					if( domainlist.contains(props)) {
						policyDetails.put(getPolicyPropsObj(r,rb));
					}
					endCount++;	
				}
			}
			if(navigationDetails != null && navigationDetails.length()!=0)
			{
				CommonUtil.setEndCntForNavData(navigationDetails,endCount);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return policyDetails;
	}

	/**
	 * Removes the policy's schedules and its PolicyConfiguration row, then its dictionaries. On
	 * success the status holds a localized sSTATUS message; on an exception it holds eSTATUS with
	 * the exception message instead.
	 */
	public static JSONObject deletePolicy(Long policyId, String policyName, String domainName, ADSSPResourceBundle rb) throws Exception
	{
		JSONObject status = new JSONObject();
		try
		{
			if(policyId != null)
			{
				// Every Schedule referenced by this policy's SchedulerConfiguration rows is
				// deleted outright.
				Criteria c = new Criteria(Column.getColumn("SchedulerConfiguration", "POLICY_ID"),policyId,QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get("SchedulerConfiguration", c);	    	
				Iterator iterator = dataObj.getRows("SchedulerConfiguration");
				while(iterator.hasNext()){
					Row r = (Row)iterator.next();
					c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), r.get("SCHEDULE_ID"), QueryConstants.EQUAL);
					CommonUtil.getPersistence().delete(c);
				}
				// Schedules listed in SSPSchedulerPolicyMapping may be shared, so one is deleted
				// only when this policy is its sole mapping. For example, if schedule 7 maps to
				// policies 3 and 5, deleting policy 3 finds two mappings and keeps schedule 7.
				c = new Criteria(Column.getColumn("SSPSchedulerPolicyMapping", "POLICY_ID"),policyId,QueryConstants.EQUAL);
				dataObj = CommonUtil.getPersistence().get("SSPSchedulerPolicyMapping", c);	    	
				Iterator mappingIterator = dataObj.getRows("SSPSchedulerPolicyMapping");
				while(mappingIterator.hasNext()){
					Row r = (Row)mappingIterator.next();
					Long schId = (Long)r.get("SCHEDULE_ID");
					Criteria criteria = new Criteria(Column.getColumn("SSPSchedulerPolicyMapping", "SCHEDULE_ID"), schId , QueryConstants.EQUAL);
					dataObj = CommonUtil.getPersistence().get("SSPSchedulerPolicyMapping", criteria);
					if(dataObj.size("SSPSchedulerPolicyMapping")==1)
					{
						c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), r.get("SCHEDULE_ID"), QueryConstants.EQUAL);
						CommonUtil.getPersistence().delete(c);
					}
				}
				// The delete requires both the domain name and the id to match, so passing a
				// policyId that belongs to another domain removes no policy row.
				Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
				crit = crit.and(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL));
				CommonUtil.getPersistence().delete(crit);
				// Runs after the policy row is gone, so the check sees the configuration without
				// this policy.
				new IDMApplicationsDataProviderImpl().checkAndDisableUnassignedConf();
				// The policy name is URI-encoded before it is placed into the localized success
				// text.
				status.put("sSTATUS",MessageFormat.format(rb.getString("adssp.admin.policies.policy_config.policy_success_deleted"),StringUtil.encodeURIComponent(policyName)));			
				
			}
			//Deleting all dicts on policy deletion
			PPEHandler.deleteAllDictsForPolicy(policyId);
		}
		catch (Exception e) {
			e.printStackTrace();
			status.put("eSTATUS",e.getMessage());
		}
		return status;
	}

	/**
	 * Returns false only when the domain has no policy other than policyId, that is, when this is
	 * its last policy. For example, a domain holding only policy 4 gives false for 4. It returns
	 * true otherwise, and also when the lookup fails.
	 */
	public static Boolean checkDeletePolicy(Long policyId,String domainName) throws Exception
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
			crit = crit.and(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.NOT_EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("PolicyConfiguration",crit);
			if(dataObj.isEmpty())
			{
				return false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * For each IAM app mapped to this policy in SSPPSPolicies, the app is handled only if this is
	 * its only mapped policy. In that case its host status is set to false and a NO_POLICY_MAPPED
	 * = "true" parameter row is added for it.
	 */
	public static void disableMappedPolicy(Long policyId)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"),policyId,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("SSPPSPolicies", crit);
			if(!dO.isEmpty())
			{
				// The iterator stays bound to the first result even though dO is reassigned inside
				// the loop for the per-app lookups.
				Iterator it = dO.getRows("SSPPSPolicies");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					Long appConfigId = (Long)row.get("APP_CONFIG_ID");
					crit = new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL);
					dO = CommonUtil.getPersistence().get("SSPPSPolicies", crit);
					// A count of 1 means this policy is the app's last mapping. For example, app
					// 12 mapped to policies 3 and 8 is left alone when policy 3 is passed.
					if(dO.size("SSPPSPolicies") == 1) {
						JSONArray appConfigIds = new JSONArray();
						appConfigIds.put(appConfigId);
						IAMAppHandler.setHostStatus(appConfigIds, false);
						dO = CommonUtil.getPersistence().constructDataObject();
						Row r = new Row("ADSIAMAppConfigParams");
						r.set("APP_CONFIG_ID", appConfigId);
						r.set("PARAM_NAME", "NO_POLICY_MAPPED");
						r.set("PARAM_VALUE", "true");
						dO.addRow(r);
						CommonUtil.getPersistence().add(dO);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates a PolicyConfiguration row from the JSON keys that are column names and returns the
	 * generated POLICY_ID, or 0 if anything fails.
	 */
	public static Long addPolicyConfig(JSONObject prop) {
		Long policyId = new Long(0);
		// This mutates the caller's JSON object: any POLICY_ID it held is gone after the call.
		prop.remove("POLICY_ID");//POLICY_ID is generated when the row is added
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			TableDefinition tableDef = (MetaDataUtil.getTableDefinitionByName("PolicyConfiguration"));
			Row r = new Row("PolicyConfiguration");
			
			//Only keys that are columns of PolicyConfiguration are set
			Iterator<String> keys = prop.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if(tableDef.hasColumn(key)) { 
					// Every value is stored through String.valueOf, so a boolean true becomes
					// "true", which is the form the permission flags are read back in.
					r.set(key, String.valueOf(prop.get(key)));
				}
			}	
			
			dataObject.addRow(r);
			CommonUtil.getPersistence().add(dataObject);			
			// POLICY_ID is read only after the add, once the persistence layer has assigned it.
			policyId = (Long)r.get("POLICY_ID");
		}	
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return policyId;
	}

	/**
	 * Copies the JSON keys that are PolicyConfiguration columns onto the existing row for policyId
	 * and saves it. Unknown keys are ignored, and failures are printed.
	 */
	public static void updatePolicyConfig(Long policyId, JSONObject prop) 
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("PolicyConfiguration", crit);
			Row r = obj.getFirstRow("PolicyConfiguration");	
			TableDefinition tableDef = (MetaDataUtil.getTableDefinitionByName("PolicyConfiguration"));
			//Only keys that are columns of PolicyConfiguration are updated
			Iterator<String> keys = prop.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if(tableDef.hasColumn(key)) { 
					// Character-typed columns get the text form of the value, and other columns
					// get the raw JSON value. For example, RESET_PASSWORD true is stored as
					// "true", while a numeric PRIORITY passes through unchanged.
					String columnType = r.getColumnType(key);
					if(columnType.equals("NCHAR") || columnType.equals("SCHAR") || columnType.equals("CHAR")) {
						r.set(key,String.valueOf(prop.get(key)));
					}
					else {
					r.set(key,prop.get(key));
					}
				}				
			}
			
			obj.updateRow(r);
			CommonUtil.getPersistence().update(obj);     
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}    	
	}

	/**
	 * Only the option "update" does anything: it removes the policy's PolicySULayout and
	 * UpdatePermissions rows. Any other option is a no-op, and a null option throws inside the try
	 * and is printed.
	 */
	public static void delThisOpt(String option, Long policyId) {
		try{
			if(option.equals("update")){
				Criteria cusCri = new Criteria(Column.getColumn("PolicySULayout", "POLICY_ID"), policyId, QueryConstants.EQUAL);
				DataObject cusObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0]).get("PolicySULayout", cusCri);
				if(!cusObj.isEmpty()){
					com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0]).delete(cusCri);
				}
				Criteria stdCri = new Criteria(Column.getColumn("UpdatePermissions", "POLICY_ID"), policyId, QueryConstants.EQUAL);
				DataObject stdObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0]).get("UpdatePermissions", stdCri);
				if(!stdObj.isEmpty()){
					com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0]).delete(stdCri);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Matches POLICY_NAME exactly across all domains, not just one. A lookup failure returns true,
	 * so a caller treats an error as a name clash.
	 */
	public static boolean isAlreayExists(String policyName)
	{
		String tableName = "PolicyConfiguration";
		try
		{
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_NAME"),policyName, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if(!obj.isEmpty())
			{
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return true;
		}
		return false;
	}

	/**
	 * Returns true as soon as any domain has more than one policy, since only then is there a
	 * priority order to change. It returns false when there are no domain rows or when a lookup
	 * fails.
	 */
	public static boolean isSortAllowed()
	{
		try
		{
			DataObject obj = CommonUtil.getPersistence().get("ADSMDomainGeneralDetails", (Criteria)null);
			if(!obj.isEmpty()) {
				JSONArray dnList = getDomainDnList();
				int i=0;
				for(i=0;i<dnList.length();i++)
				{					
					JSONObject dnProps = dnList.getJSONObject(i);
					Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), dnProps.getString("NAME"), QueryConstants.EQUAL, false);
					DataObject o = CommonUtil.getPersistence().get("PolicyConfiguration", crit);
					if(o.size("PolicyConfiguration")>1)
					{
						return true;
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Keys of policyPriorityMap are POLICY_ID values as strings. For example, {"14":2} sets policy
	 * 14's PRIORITY to 2.
	 */
	public static void setPolicyPriority(JSONObject policyPriorityMap)
	{
		try
		{
			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred.getLoginId();
			Criteria criteria = null;

			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName = DomainHandler.getDomainName(loggedOnLoginId);
				criteria = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			}
			// Non-ADSSP admins load only their own domain's policies, so ids from other domains in
			// the map are ignored.
			DataObject dObj = CommonUtil.getPersistence().get("PolicyConfiguration", criteria);
			/* only the policies visible to the logged-on user are iterated, and of those
			only the ones present in the given map are updated*/
			Iterator it = dObj.getRows("PolicyConfiguration");
			while(it.hasNext())
			{
				Row r = (Row) it.next();
				String policyId = r.get("POLICY_ID").toString();

				if(policyPriorityMap.has(policyId))
				{
					// getInt throws on a non-numeric value. Because the single update call comes
					// after the loop, a bad entry means none of the priorities are saved.
					r.set("PRIORITY", policyPriorityMap.getInt(policyId));
					dObj.updateRow(r);
				}
			}
			CommonUtil.getPersistence().update(dObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Writes the group and OU PolicyCriteria rows for a policy into one data object and saves them
	 * in a single update call at the end.
	 */
	public static void addOrUpdatePolicyCri(Long policyId,String method,String domainName,String[] groupGuids,String[] ouGuids,Long loginId,String dontInherit) 
	{
		try 
		{
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			Criteria c = new Criteria(Column.getColumn("ADSMDomainGeneralDetails", "NAME"), domainName, QueryConstants.EQUAL, false);
			DataObject o = CommonUtil.getPersistence().get("ADSMDomainGeneralDetails", c);
			// The domain row supplies the GUID and DN that updateOUPolicyCriteriaDO needs when the
			// whole domain is selected.
			Row domainRow = o.getRow("ADSMDomainGeneralDetails");

			if(method.equalsIgnoreCase("update"))
			{
				// For "update", the old criteria are deleted in their own call before the new rows
				// are built. An exception after this point leaves the policy with no criteria
				// rows.
				Criteria crit = new Criteria(Column.getColumn("PolicyCriteria", "POLICY_ID"),policyId,QueryConstants.EQUAL,false);
				CommonUtil.getPersistence().delete(crit);
			}
			// Groups are added before OUs, but both only fill obj, so nothing is stored until the
			// update call below.
			updateGRPPolicyCriteriaDO(obj,groupGuids,domainName,policyId);
			updateOUPolicyCriteriaDO(obj,ouGuids,domainName,policyId,loginId,domainRow);
			CommonUtil.getPersistence().update(obj);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds OUs as PolicyCriteria rows with OBJECT_CLASS "OU" to obj without saving them. The
	 * caller must persist obj afterwards.
	 */
	public static void updateOUPolicyCriteriaDO(DataObject obj,String[] ouGuids, String domainName, Long policyId, Long loginId, Row domainRow)
	{
		try
		{
			String domainGuid=(String) domainRow.get("OBJECT_GUID");
			if(ouGuids != null && ouGuids.length>0)
			{
				ArrayList selOUsGuids=new ArrayList(Arrays.asList(ouGuids));
				// If the domain's own GUID is among the selections, a single row for the whole
				// domain is written and the other selected OUs are dropped. For example,
				// [domainGuid, X] yields only the domain row.
				if(selOUsGuids.contains(domainGuid))
				{
					Row row = new Row("PolicyCriteria");
					row.set("POLICY_ID",policyId);
					row.set("OBJECT_GUID",(String) domainRow.get("OBJECT_GUID"));
					row.set("DISTINGUISHED_NAME",(String) domainRow.get("DISTINGUISHED_NAME"));
					row.set("DOMAIN_NAME",domainName);
					row.set("OBJECT_CLASS","OU");
					obj.addRow(row);
				}
				else
				{
					for(String ouGuid : ouGuids)
					{
						// Each OU GUID is resolved to its DN; a GUID that does not resolve (null)
						// is skipped instead of producing a row without a DN.
						String dn = OUUtil.getOUProp("OBJECT_GUID",ouGuid,"DISTINGUISHED_NAME",domainName,loginId);
						if(dn != null){
							Row row = new Row("PolicyCriteria");
							row.set("POLICY_ID",policyId);
							row.set("OBJECT_GUID",ouGuid);
							row.set("DISTINGUISHED_NAME",dn);
							row.set("DOMAIN_NAME",domainName);
							row.set("OBJECT_CLASS","OU");
							obj.addRow(row);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds groups as PolicyCriteria rows with OBJECT_CLASS "GROUP" to obj without saving them. The
	 * DN comes from DN_STRING, and a GUID missing from the lookup result is skipped.
	 */
	public static void updateGRPPolicyCriteriaDO(DataObject obj,String[] groupGuids,String domainName,Long policyId)
	{
		try 
		{
			if(groupGuids != null && groupGuids.length>0)
			{
				//the DN strings of all the groups are fetched at once
				JSONObject grpData = OUUtil.getGroupProp(domainName,"OBJECT_GUID",groupGuids,new ArrayList(Arrays.asList("DN_STRING")));
				for(String groupGuid : groupGuids)
				{
					if(grpData.has(groupGuid))
					{
						Row row = new Row("PolicyCriteria");
						row.set("POLICY_ID",policyId);
						row.set("OBJECT_GUID",groupGuid);
						row.set("DISTINGUISHED_NAME",grpData.getJSONObject(groupGuid).getString("DN_STRING"));
						row.set("DOMAIN_NAME",domainName);
						row.set("OBJECT_CLASS","GROUP");
						obj.addRow(row);
					}
				} 
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the SSPPolicies row under "policy" as a Row object, not as JSON. Matching
	 * SSPPolicyDetails rows go under "policyProps". Both lookups require policyConfigId and
	 * policyId together.
	 */
	public static JSONObject getPolicyInfo(Long policyConfigId, Long policyId)
	{
		JSONObject jObj = new JSONObject();
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPPolicies", "POLICYCONFIG_ID"),policyConfigId,QueryConstants.EQUAL);
			crit=crit.and(Column.getColumn("SSPPolicies", "POLICY_ID"),policyId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPPolicies",crit);
			if(!obj.isEmpty())
			{
				jObj.put("policy", obj.getFirstRow("SSPPolicies"));
			}

			Criteria c = new Criteria(Column.getColumn("SSPPolicyDetails", "POLICYCONFIG_ID"),policyConfigId,QueryConstants.EQUAL);
			c=c.and(Column.getColumn("SSPPolicyDetails", "POLICY_ID"),policyId,QueryConstants.EQUAL);
			DataObject o = CommonUtil.getPersistence().get("SSPPolicyDetails",c);
			if(!o.isEmpty())
			{
				Iterator it = o.getRows("SSPPolicyDetails");
				JSONObject policyProps = new JSONObject();
				// PWD_TYPE and PWD_VALUE are overwritten on each row, so with several matching
				// rows only the last one's name and value remain.
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					policyProps.put("PWD_TYPE", r.get("PROPERTY_NAME"));
					policyProps.put("PWD_VALUE", r.get("PROPERTY_VALUE"));
				}
				jObj.put("policyProps", policyProps);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return jObj;
	}
	/**
	 * Returns the top-priority policy (lowest PRIORITY) of the admin's own domain, or of the
	 * domain flagged IS_DEFAULT_DOMAIN for ADSSP users. If either lookup finds no row, reading it
	 * throws, and 0 is returned.
	 */
	public static Long getDefaultDomainPolicyID(){
		Long policyId = new Long(0);
		try
		{
			Credential cred = AuthUtil.getUserCredential();   
			Long loggedOnLoginId = cred.getLoginId();
			Criteria criteria = null;

			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PolicyConfiguration"));
			sq.addSelectColumn(Column.getColumn("PolicyConfiguration", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "PRIORITY"), true));
			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName = DomainHandler.getDomainName(loggedOnLoginId);
				criteria = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			}
			else
			{
				Criteria crit = new Criteria(Column.getColumn("ADSMDomainConfiguration", "IS_DEFAULT_DOMAIN"),"true",QueryConstants.EQUAL,false);
				DataObject obj = CommonUtil.getPersistence().get("ADSMDomainConfiguration",crit);
				Row r = obj.getFirstRow("ADSMDomainConfiguration");
				criteria = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), r.get("DOMAIN_NAME"), QueryConstants.EQUAL,false);
			}

			sq.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			Row row = dataObj.getFirstRow("PolicyConfiguration");
			policyId = (Long)row.get("POLICY_ID");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return policyId;
	}
	/**
	 * Returns the POLICY_ID of every policy in the named domain, without any ordering; errors give
	 * an empty array.
	 */
	public static JSONArray getDomainPolicyIDs(String domainName)
	{
		JSONArray policyIds = new JSONArray();
		try
		{
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			DataObject obj = CommonUtil.getPersistence().get("PolicyConfiguration",crit);
			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("PolicyConfiguration");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					policyIds.put(r.get("POLICY_ID"));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return policyIds;
	}

	/**
	 * Checks for a PolicyConfiguration row with this id; a lookup failure reports false.
	 */
	public static Boolean isPolicyPresent(Long policyId)
	{
		Boolean isPolicyPresent = false;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL,false);
			DataObject obj = CommonUtil.getPersistence().get("PolicyConfiguration",crit);
			if(!obj.isEmpty())
			{
				isPolicyPresent = true;
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isPolicyPresent;
	}

	// Fills domainPolicyProps with the policy configuration properties, the selected domain data (name, OBJECT_GUID, DONT_INHERIT_OUS) and the OU & group lists associated with that policy.
	public static void getDomainPolicyProps(Long policyId,JSONObject domainPolicyProps,String ouParam,String grpParam,ADSSPResourceBundle rb)
	{
	    // These collect one value per PolicyCriteria row, split by OBJECT_CLASS, under the column
	    // names the caller passes in ouParam and grpParam.
	    ArrayList OUList = new ArrayList();
		ArrayList GroupList = new ArrayList();
		
		Connection connection = null;
		DataSet dataSet = null;
		JSONObject selDomainData = new JSONObject();
		try 
		{
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"),policyId,QueryConstants.EQUAL,false);
			DataObject obj = CommonUtil.getPersistence().get("PolicyConfiguration", crit);
			domainPolicyProps.put("OPEN_POLICY_CONFIG", getPolicyPropsObj(obj.getFirstRow("PolicyConfiguration"),rb));
			String domainName = (String)obj.getFirstValue("PolicyConfiguration","DOMAIN_NAME");
			// Group rows live in a per-domain table, so the join target depends on the policy's
			// domain.
			String groupTN = DomainUtil.getDomainGroupTableName(domainName);
		 	
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PolicyCriteria"));
		    // Both joins are left joins, so every PolicyCriteria row of the policy comes back,
		    // even when it matches no OU or group row. Unmatched joined columns are then null.
		    Join ouJoin = new Join("PolicyCriteria", "ADSMOUDetails", new String[]{new String("DISTINGUISHED_NAME")}, new String[]{new String("DISTINGUISHED_NAME")}, Join.LEFT_JOIN);
			Join groupJoin = new Join("PolicyCriteria", groupTN, new String[]{new String("DISTINGUISHED_NAME")}, new String[]{new String("DN_STRING")}, Join.LEFT_JOIN);
			sq.addJoin(ouJoin);
			sq.addJoin(groupJoin);
			sq.addSelectColumn(Column.getColumn("PolicyCriteria","OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn("PolicyCriteria","OBJECT_CLASS"));
			sq.addSelectColumn(Column.getColumn("PolicyCriteria","POLICY_ID"));
			sq.addSelectColumn(Column.getColumn("PolicyCriteria","DISTINGUISHED_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMOUDetails","DISTINGUISHED_NAME"));
			sq.addSelectColumn(Column.getColumn(groupTN,"OBJECT_GUID"));
			crit = new Criteria(Column.getColumn("PolicyCriteria", "POLICY_ID"),policyId,QueryConstants.EQUAL,false);
			sq.setCriteria(crit);
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq,connection);
			
			while(dataSet.next())
			{
				// Any class other than "OU", including a null class, goes into the group list.
				if("OU".equalsIgnoreCase((String)dataSet.getValue("OBJECT_CLASS")))
				{
					OUList.add((String)dataSet.getValue(ouParam));
				}
				else
				{
					GroupList.add((String)dataSet.getValue(grpParam));
				}
			}
			selDomainData.put("DOMAIN_NAME",domainName);
			selDomainData.put("OBJECT_GUID",DomainHandler.getDomainGUID(domainName));
			// DONT_INHERIT_OUS is reported true for any stored value other than "0".
			selDomainData.put("DONT_INHERIT_OUS",!(AdvancedPolicyHandler.getRequiredPCValue(policyId, "DONT_INHERIT_OUS","SSPPolicyGeneral").equals("0")));
			domainPolicyProps.put("OU_LIST",OUList);
			domainPolicyProps.put("GROUP_LIST",GroupList);
			domainPolicyProps.put("SEL_DOMAIN_DATA",selDomainData);	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			// The data set is closed before the connection, and each close has its own catch so a
			// failure in one does not skip the other.
			if(dataSet !=null)
			{
				try 
				{
					dataSet.close();
				} catch (Exception e) { e.printStackTrace(); }
			}
			if(connection !=null)
			{
				try 
				{
					connection.close();
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
	}

	/**
	 * Uses the overload without a resource bundle, so the result has no DOMAIN_DISPLAY_NAME or
	 * POLICY_PERMISSION_STRING.
	 */
	public static JSONObject getPolicyConfigProps(Long policyId)
	{
		JSONObject policyProps = new JSONObject();
		try
		{
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"),policyId,QueryConstants.EQUAL,false);
			DataObject obj = CommonUtil.getPersistence().get("PolicyConfiguration", crit);
			policyProps = getPolicyPropsObj(obj.getFirstRow("PolicyConfiguration"));
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		return policyProps;
	}

	/**
	 * Returns one {DISTINGUISHED_NAME, NAME} object per domain row; no domains or an error give an
	 * empty array.
	 */
	private static JSONArray getDomainDnList()
	{
		JSONArray domainDNList = new JSONArray();
		try
		{
			DataObject obj = CommonUtil.getPersistence().get("ADSMDomainGeneralDetails",(Criteria)null);
			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("ADSMDomainGeneralDetails");
				while(it.hasNext())
				{
					JSONObject dnProps = new JSONObject();
					Row r = (Row) it.next();
					dnProps.put("DISTINGUISHED_NAME", r.get("DISTINGUISHED_NAME"));
					dnProps.put("NAME", r.get("NAME"));
					domainDNList.put(dnProps);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainDNList;
	}

	/**
	 * Builds the list-view JSON for one policy row. Each permission flag is parsed from its
	 * string, and the localized labels of the granted permissions are joined with commas in the
	 * fixed array order.
	 */
	private static JSONObject getPolicyPropsObj(Row r,ADSSPResourceBundle rb)
	{
		JSONObject policyProps = new JSONObject();
		try
		{			
			String[] policyPermissions = new String[]{"RESET_PASSWORD", "UNLOCK_ACCOUNT", "SELF_UPDATE", "CHANGE_PASSWORD"};
			String[] policyPermissionsKey = new String[]{"adssp.common.text.reset_pwd", "adssp.common.text.unlock", "adssp.common.text.self_update", "adssp.common.text.change_password"};
			// The display name falls back to the plain domain name when the map has no entry for
			// it.
			JSONObject domNameVSDomDispName = DomainUtil.getDomainNameVSDomainDispNameMap();
			String domainName=r.get("DOMAIN_NAME").toString();

			policyProps.put("POLICY_ID",(Long)r.get("POLICY_ID"));
			policyProps.put("POLICY_NAME",(String)r.get("POLICY_NAME"));
			policyProps.put("DOMAIN_NAME", domainName);
			policyProps.put("DOMAIN_DISPLAY_NAME", domNameVSDomDispName.optString(domainName, domainName));
			policyProps.put("PRIORITY", (Integer)r.get("PRIORITY"));
			String policyPermissionString = "";
			// For example, RESET_PASSWORD "true", CHANGE_PASSWORD "true" and the other two "false"
			// give the two labels for the reset_pwd and change_password keys, joined by one comma.
			for(int i=0; i<policyPermissions.length; i++)
			{
				String permission = policyPermissions[i];
				policyProps.put(permission,Boolean.parseBoolean((String)r.get(permission)));
				if(policyProps.getBoolean(permission)) {
					if (!policyPermissionString.equals("")) {
						policyPermissionString += ",";
					}
					policyPermissionString += (rb.getString(policyPermissionsKey[i]));
				}	
			}
			policyProps.put("POLICY_PERMISSION_STRING", policyPermissionString);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return policyProps;
	}

	/**
	 * Same fields as the bundle overload, but without the display name and permission string; an
	 * exception returns the fields set so far.
	 */
	private static JSONObject getPolicyPropsObj(Row r)
	{
		JSONObject policyProps = new JSONObject();
		try
		{			
			policyProps.put("POLICY_ID",(Long)r.get("POLICY_ID"));
			policyProps.put("POLICY_NAME",(String)r.get("POLICY_NAME"));
			policyProps.put("RESET_PASSWORD",Boolean.parseBoolean((String)r.get("RESET_PASSWORD")));
			policyProps.put("UNLOCK_ACCOUNT",Boolean.parseBoolean((String)r.get("UNLOCK_ACCOUNT")));
			policyProps.put("SELF_UPDATE",Boolean.parseBoolean((String)r.get("SELF_UPDATE")));
			policyProps.put("CHANGE_PASSWORD",Boolean.parseBoolean((String)r.get("CHANGE_PASSWORD")));
			policyProps.put("DOMAIN_NAME",(String)r.get("DOMAIN_NAME"));
			policyProps.put("PRIORITY",(Integer)r.get("PRIORITY"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return policyProps;
	}

	/**
	 * Returns one more than the highest PRIORITY in the domain; for example, priorities 1, 2 and 5
	 * give 6, and a domain with no policy gives 1. Returns 0 if the lookup fails.
	 */
	public static int getNewPolicyPriority(String domainName)
	{		
		int priority = 0;
		try
		{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PolicyConfiguration"));
			sq.addSelectColumn(Column.getColumn("PolicyConfiguration", "PRIORITY"));
			sq.addSelectColumn(Column.getColumn("PolicyConfiguration", "POLICY_ID"));
			// A descending sort puts the highest PRIORITY first, so the first value read is the
			// maximum.
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "PRIORITY"),false));
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			sq.setCriteria(crit);
			DataObject obj = CommonUtil.getPersistence().get(sq);
			Object highest = obj.getFirstValue("PolicyConfiguration", "PRIORITY");
			// The Object is cast to int, so the value must be an Integer; anything else throws,
			// and the method returns 0.
			priority = (highest == null ? 0 : (int) highest) + 1;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return priority;
	}

	/**
	 * Copies the rows of every listed table from OLD_POLICY_ID to NEW_POLICY_ID, then re-creates
	 * the old policy's secret questions. Both ids must be Long values in the JSON, or the cast
	 * throws and nothing is copied. Schedules and the dictionary file are handled separately by
	 * copyPolicyScheduler and copyDictionary.
	 */
	public static void clonePolicy(JSONObject polDetails) {
		try {
			String tableNames[] = {"SSPQASettings", "SSPSecurity", "SSPBlocking", "PolicyNotifications", "SSPPolicies", "SSPPolicyDetails", "SSPCustomScript", "SSPPasswordPolicy", "SSPPolicyGeneral", "SSPTabSettings", "SSPPCPOLICYVSMODULES","SSPTFAModesVsPolicies","SSPVerificationsSettings","SSPPolicyLDAPCriteria","SSPPPECustomizedRules","SSPMFAADQuestionsMap","SSPTFAVerificationsSettings","SSPWinTFAVerificationsSettings","SSPEnrollmentSettings", "SSPMFAVerificationsSettings","SSPAuthConfigVsPolicies","SSPPolicyDCMapping"};
			ArrayList policyTables = new ArrayList<String>(Arrays.asList(tableNames));
			Long oldPolId = (new Long(((Long)polDetails.get("OLD_POLICY_ID")).longValue()));
			Long newPolId = (new Long(((Long)polDetails.get("NEW_POLICY_ID")).longValue())); 
			String criteriaCol = "POLICY_ID";
			
			copyPolicy(policyTables, criteriaCol, oldPolId, newPolId);
			// Secret questions are rebuilt from getQuestionDetails rather than copied with the
			// tables above.
			ArrayList SecretQuesVal = getQuestionDetails(oldPolId);
			CommonUtil.createConfigRecord(SecretQuesVal,"SSPSecretQues",newPolId,criteriaCol);
		}
		catch(Exception e)	
		{	
			e.printStackTrace();
		}
	}

	/**
	 * Delegates to CommonUtil.replicateConfiguration and returns its result; clonePolicy ignores
	 * this return value.
	 */
	public static boolean copyPolicy(ArrayList policyTables,String criteriaCol, Long oldPolId, Long newPolId)
	{
		return CommonUtil.replicateConfiguration(policyTables,criteriaCol,oldPolId,newPolId);

	}

	/**
	 * Returns one Properties per question, ordered by QUESTION_ID, with QUESTION_TYPE always
	 * "PreDefined". pId 0 reads the built-in questions with MANDATORY "No"; any other id reads
	 * that policy's questions with their stored MANDATORY.
	 */
	public static ArrayList getQuestionDetails(Long pId)
	{
		ArrayList list = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try 
		{
			String tN = "SSPSecretQues";
			Criteria crit = new Criteria(Column.getColumn(tN, "POLICY_ID"), pId, QueryConstants.EQUAL);
			// Unboxes pId, so a null id throws here and the method returns an empty list.
			if(pId == 0){
				crit=null;
				tN = "SSPBuildInQ";  
			}
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tN));
			sq.addSelectColumn(Column.getColumn(tN, "*"));
			sq.setCriteria(crit);
			sq.addSortColumn(new SortColumn(Column.getColumn(tN, "QUESTION_ID"), true));
			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
       		dataSet = relApi.executeQuery(sq,connection);
			while(dataSet.next())
			{					
				Properties prop = new Properties();
				prop.put("QUESTION_ID",dataSet.getLong("QUESTION_ID"));
				String qT = dataSet.getString("QUESTION_TEXT");
				prop.put("QUESTION_TEXT",qT);
				prop.put("QUESTION_TYPE","PreDefined");
				if(pId != 0)
				{
					prop.put("MANDATORY", dataSet.getString("MANDATORY"));
				}
				else {
					prop.put("MANDATORY", "No");
				}
				list.add(prop);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			if(dataSet !=null)
     		{	
          		try 
				{ 
					dataSet.close(); 
				} 
				catch (Exception e){ e.printStackTrace(); }
     		}	
		    if(connection !=null)
     		{
          		try 
				{ 
					connection.close(); 
				} 
				catch (Exception e){ e.printStackTrace(); }
     		}	
		}
		return list;
	}

	/**
	 * For the unlock and reset tasks in turn, a task that has a schedule on the old policy gets a
	 * fresh schedule for the new policy. The new schedule is named by prefix plus the new id (for
	 * example "LockedOutScheduler_9" for policy 9), takes copies of the four scheduler tables, and
	 * gets a SchedulerConfiguration mapping.
	 */
	public static void copyPolicyScheduler(Long newpolId,Long oldPolId) {
		Long[] taskIds = {SchedulerHandler.UNLOCK_TASK_ID, SchedulerHandler.RESET_TASK_ID};
		// The name and description arrays pair by index with taskIds, so all three must keep the
		// same order and length.
		String[] schedulerName = {"LockedOutScheduler_", "PwdExpiredScheduler_"};
		String[] schedulerDesc = {"Takes a database incremental backup.", "Report Scheduled Task"};
		try {
			for(int i=0; i<taskIds.length; i++){
				Long copySchedId = new Long(0);
				Long scheduleId = new Long(0);
				copySchedId = getCopyScheduleId(oldPolId,taskIds[i]);
				
				// A value of 0 from getCopyScheduleId means the old policy has no schedule for
				// this task, so no schedule is created for it.
				if(copySchedId != 0)
				{
					scheduleId = SchedulerHandler.createSchedule(schedulerName[i]+newpolId,schedulerDesc[i]);
					ArrayList policyTables = new ArrayList<String>(Arrays.asList("Calendar","Periodic","Scheduled_Task","TASK_INPUT"));
					copyPolicy(policyTables,"SCHEDULE_ID",copySchedId,scheduleId);
					DataObject obj = CommonUtil.getPersistence().constructDataObject();
					SchedulerHandler.addScheduleConfiguration(obj,newpolId,scheduleId,taskIds[i]);
					CommonUtil.getPersistence().add(obj);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the SCHEDULE_ID of the first SchedulerConfiguration row for the policy and task, or
	 * 0 when there is none or the lookup fails.
	 */
	public static Long getCopyScheduleId(Long copyPolId,Long taskId)
	{
		Long copySchedId = new Long(0);
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SchedulerConfiguration", "POLICY_ID"),copyPolId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SchedulerConfiguration", "TASK_ID"),taskId,QueryConstants.EQUAL,false));

			DataObject obj = CommonUtil.getPersistence().get("SchedulerConfiguration", crit);
			if(!obj.isEmpty())
			{
				Iterator itr = obj.getRows("SchedulerConfiguration");
				Row scheduleRow = (Row)itr.next();
				copySchedId = (Long)scheduleRow.get("SCHEDULE_ID");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return copySchedId;
	}

	/**
	 * Reads the Custom SSPPasswordPolicy row of the new policy, so clonePolicy must already have
	 * copied that table.
	 */
	public static void copyDictionary(Long policyId,Long oldPolId)
	{
		try
		{
			String fileLoc = System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator; 
            Criteria crit1= new Criteria(Column.getColumn("SSPPasswordPolicy", "POLICY_ID"),policyId,QueryConstants.EQUAL);
            crit1=crit1.and(Column.getColumn("SSPPasswordPolicy", "LEVEL_NAME"),"Custom",QueryConstants.EQUAL);
            DataObject obj=CommonUtil.getPersistence().get("SSPPasswordPolicy", crit1);
            Row row=obj.getFirstRow("SSPPasswordPolicy");
            // The values "-1" and "defaultDictionary.txt" mean there is no policy-specific file,
            // so nothing is copied or changed for them.
            String dictFileName =(String)row.get("DICTIONARY");
            if(!(dictFileName.equals("-1")) && !(dictFileName.equals("defaultDictionary.txt"))){
				 File dictFile = new File(fileLoc + "resources/dictionaries/" + dictFileName);
				 // Every occurrence of the old id's digits is replaced, not just a suffix. For
				 // example, with old id 5 and new id 12, "dict_5.txt" becomes "dict_12.txt", and
				 // "dict_5_15.txt" becomes "dict_12_112.txt".
				 String newDictFileName = dictFileName.replace(String.valueOf(oldPolId), String.valueOf(policyId));
				if(newDictFileName!=null && !newDictFileName.equals(""))
				{
					String dictDirectory = new String(System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + "resources" + File.separator + "dictionaries");
					FileUtil.storeFile(dictFile, dictDirectory,newDictFileName);
				}
				// The row is updated to the new file name, so the copied policy points at its own
				// copy of the dictionary.
				row.set("DICTIONARY",newDictFileName);
				obj.updateRow(row);
				CommonUtil.getPersistence().update(obj);
            }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Same rows and ordering as getPolicyDetails, but without the display-name join, search or
	 * paging.
	 */
	public static JSONArray getPolicyProps(ADSSPResourceBundle rb){

		JSONArray policyDetails = new JSONArray();
		try
		{
			ArrayList domainlist = DomainHandler.getDomainList();
			Credential cred = AuthUtil.getUserCredential();   
			Long loggedOnLoginId = cred.getLoginId();
			Criteria criteria = null;

			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PolicyConfiguration"));
			sq.addSelectColumn(Column.getColumn("PolicyConfiguration", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "PRIORITY"), true));
			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName = DomainHandler.getDomainName(loggedOnLoginId);
				criteria = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			}
			sq.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);

			if(!dataObj.isEmpty())
			{
				Properties props = new Properties();
				Iterator iterator = dataObj.getRows("PolicyConfiguration");
				while(iterator.hasNext()){
					Row r = (Row)iterator.next();
					props.setProperty("DOMAIN_NAME",(String)r.get("DOMAIN_NAME"));
					if( domainlist.contains(props)) {
						policyDetails.put(getPolicyPropsObj(r,rb));
					}														
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return policyDetails;	
	}

	/**
	 * Returns the POLICY_ID values the logged-on admin may see, ordered by domain name and then
	 * PRIORITY ascending.
	 */
	public static ArrayList getPolicyIds()
	{
		ArrayList policyIds = new ArrayList();
		try
		{
			DomainHandler.getDomainList();
			Credential cred = AuthUtil.getUserCredential();   
			Long loggedOnLoginId = cred.getLoginId();
			Criteria criteria = null;

			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PolicyConfiguration"));
			sq.addSelectColumn(Column.getColumn("PolicyConfiguration", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "PRIORITY"), true));
			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName = DomainHandler.getDomainName(loggedOnLoginId);
				criteria = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			}
			sq.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);

			if(!dataObj.isEmpty())
			{
				Iterator iterator = dataObj.getRows("PolicyConfiguration");
				while(iterator.hasNext())
				{
					Row r = (Row)iterator.next();
					policyIds.add(r.get("POLICY_ID"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return policyIds;
	}

	/**
	 * Deletes every Schedule referenced by the domain's SchedulerConfiguration rows. Mapping rows
	 * that belong to other domains are not touched.
	 */
	public static void deletePolicyScheduler(String domainName)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("SchedulerConfiguration", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
			DataObject dataObj = CommonUtil.getPersistence().get("SchedulerConfiguration", c);	    	
			if(!dataObj.isEmpty())
			{
				Iterator iterator = dataObj.getRows("SchedulerConfiguration");
				while(iterator.hasNext()){
					Row r = (Row)iterator.next();
					Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), r.get("SCHEDULE_ID"), QueryConstants.EQUAL);
					CommonUtil.getPersistence().delete(crit);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the domain name through getDomainDetails first. If that yields an empty name, the
	 * criteria stays null and every policy id is returned.
	 */
	public static ArrayList getAllPolicyIdsForDomain(String domainName) {
		ArrayList policyIds = new ArrayList();
		String tableName = "PolicyConfiguration";
		Criteria c = null;
		try
		{
			domainName = DomainHandler.getDomainDetails(domainName).getString("DOMAIN_NAME");
			if(!domainName.equals("")) {
				c = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			}
			DataObject dataobject = CommonUtil.getPersistence().get(tableName, c);
			if(!dataobject.isEmpty())
			{
				Iterator it = dataobject.getRows(tableName);
				while(it.hasNext())
				{
					Row r=(Row)it.next();
					policyIds.add(r.get("POLICY_ID"));
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return policyIds;
	}

	/**
	 * Starts from the policy's config properties and adds MY_GROUP and MAPPED_APP_ACCOUNTS for the
	 * login. On an error the object is returned with whatever was set by then.
	 */
	public static JSONObject getUserPermissionsfromPId(Long policyId,Long loginId)
	{
		JSONObject policyProps = new JSONObject();
		try
		{
			policyProps= getPolicyConfigProps(policyId);
			JSONObject userDetails=ADSSPUserHandler.getLogonUserDetails(loginId);
			policyProps.put("MY_GROUP",GroupSubscriptionHandler.isGroupsAvailableForUser(userDetails.getString("DOMAIN_NAME"),userDetails.getString("LOGON_NAME")));
			JSONArray configuredAppUserAccounts = IDMEntityMappedAppsHandler.getPolicyMappedAppList(policyId,userDetails);
			Boolean linkAcc = false;
			// When the application tab is hidden, only apps with SSO, or with PASSWORD_SYNC but no
			// auto-linking, make MAPPED_APP_ACCOUNTS true. For example, one app "password_sync"
			// with auto-linking on gives false when hidden and true when shown.
			boolean hideAppTab = !(AdvancedPolicyHandler.getRequiredPCValue(policyId,"HIDE_APPLICATION_TAB","SSPPolicyGeneral").equals("0"));
			if(hideAppTab)
			{ 
				for (int i = 0; i < configuredAppUserAccounts.length(); i++){
					JSONObject otherUserAccountsObj = configuredAppUserAccounts.getJSONObject(i);
					String iamModule = otherUserAccountsObj.getString("MODULES").toUpperCase();
					if(iamModule.contains("SSO") || (iamModule.contains("PASSWORD_SYNC") && !otherUserAccountsObj.getBoolean("IS_AUTO_LINKING_ENABLED")))
					{
						linkAcc = true;
						break;
					}

				}
			}
			else
			{
				if(configuredAppUserAccounts.length()>0)
				{
					linkAcc = true;
				}
			}
			policyProps.put("MAPPED_APP_ACCOUNTS",linkAcc);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return policyProps;
	}

	/**
	 * Combines the OU match and the group match. The smaller PRIORITY number wins, and a tie goes
	 * to the OU match. For example, OU priority 3 and group priority 1 return the group result.
	 * When neither matches, the OU result with status false is returned.
	 */
	public static JSONObject checkUserPermission(String domainName,String userOUDN,ArrayList groupsDN)
	{
		JSONObject jObjOU = new JSONObject();
		JSONObject jObjGroup = new JSONObject();
		try
		{
			jObjOU = checkDNPermission(domainName, userOUDN);
			// Preset so that a user with no groups reads as "no group match" without a query.
			jObjGroup.put("status", false);
			if(groupsDN != null && !groupsDN.isEmpty())
			{
				 jObjGroup = checkGroupDNPermission(domainName, (String[])groupsDN.toArray(new String[groupsDN.size()]),userOUDN);
			}			

			if((boolean)jObjGroup.get("status")==false)
			{
				return jObjOU;
			}
			else if((boolean)jObjOU.get("status")==false)
			{
				return jObjGroup;
			}
			else
			{
				if((int)jObjGroup.get("priority")>=(int)jObjOU.get("priority"))
				{
					return jObjOU;
				}
				else
				{
					return jObjGroup;
				}
			}
		}
		catch(Exception  e)
		{
			e.printStackTrace();
		}
		return jObjOU;
	}

	/**
	 * Finds policies whose GROUP criteria DN is in groupsDN and reports the first row by ascending
	 * PRIORITY. Unlike the three-argument overload, it ignores LDAP attribute conditions.
	 */
	public static JSONObject checkGroupDNPermission(String domainName,String[] groupsDN)
	{
		JSONObject jObj = new JSONObject();
		Boolean status = false;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("PolicyCriteria", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
			crit = crit.and(new Criteria(Column.getColumn("PolicyCriteria", "DISTINGUISHED_NAME"),groupsDN,QueryConstants.IN,false));
			crit = crit.and(new Criteria(Column.getColumn("PolicyCriteria", "OBJECT_CLASS"),"GROUP",QueryConstants.EQUAL,false));
			
			Join j=new Join(Table.getTable("PolicyCriteria"),Table.getTable("PolicyConfiguration"),new String[] {"POLICY_ID" }, new String[] {"POLICY_ID"}, Join.INNER_JOIN);

			SelectQuery query = new SelectQueryImpl(Table.getTable("PolicyCriteria"));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("PolicyCriteria","POLICY_ID"));
			query.addSelectColumn(Column.getColumn("PolicyCriteria","OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("PolicyConfiguration","POLICY_ID"));
			query.addSelectColumn(Column.getColumn("PolicyConfiguration","PRIORITY"));
			query.addSortColumn(new SortColumn("PolicyConfiguration","PRIORITY",true));
			query.addJoin(j);
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty())
			{
				status = true;
				jObj.put("policyId", dataObject.getFirstValue("PolicyCriteria","POLICY_ID"));
				jObj.put("priority", dataObject.getFirstValue("PolicyConfiguration","PRIORITY"));
			}
			jObj.put("status",status);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * Considers policies whose GROUP criteria DN is one of the user's groups. The first one whose
	 * LDAP conditions are absent or satisfied gives policyId and priority; the query sorts by
	 * ascending PRIORITY.
	 */
	public static JSONObject checkGroupDNPermission(String domainName,String[] groupsDN,String userOUDN)
	{
		JSONObject jObj = new JSONObject();
		Boolean status = false;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("PolicyCriteria", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
			crit = crit.and(new Criteria(Column.getColumn("PolicyCriteria", "DISTINGUISHED_NAME"),groupsDN,QueryConstants.IN,false));
			crit = crit.and(new Criteria(Column.getColumn("PolicyCriteria", "OBJECT_CLASS"),"GROUP",QueryConstants.EQUAL,false));
			
			Join j=new Join(Table.getTable("PolicyCriteria"),Table.getTable("PolicyConfiguration"),new String[] {"POLICY_ID" }, new String[] {"POLICY_ID"}, Join.INNER_JOIN);
			SelectQuery query = new SelectQueryImpl(Table.getTable("PolicyCriteria"));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("PolicyCriteria","POLICY_ID"));
			query.addSelectColumn(Column.getColumn("PolicyCriteria","OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("PolicyConfiguration","POLICY_ID"));
			query.addSelectColumn(Column.getColumn("PolicyConfiguration","PRIORITY"));
			query.addSortColumn(new SortColumn("PolicyConfiguration","PRIORITY",true));
			query.addJoin(j);

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty())
			{
				Iterator  it= dataObject.getRows("PolicyCriteria");
				while(it.hasNext())
				{
					Row polCriRow = (Row)it.next();
					Long policyId = (Long)polCriRow.get("POLICY_ID");
					
                    // The priority is looked up from the joined PolicyConfiguration rows by policy
                    // id, since the PolicyCriteria row does not hold it.
                    Object priority = dataObject.getValue("PolicyConfiguration", "PRIORITY", new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"),policyId,QueryConstants.EQUAL));
					JSONObject PLDAPCriteria = checkPolicyLDAPCriteria( policyId, domainName, userOUDN);
					// PLDAPCriStatus false means the policy has no LDAP conditions at all, so the
					// group match alone is enough.
					if(!((boolean)PLDAPCriteria.get("PLDAPCriStatus")))
					{
						status=true;
						jObj.put("policyId", policyId);
						jObj.put("priority", priority);
						break;
					}
					else if((boolean)PLDAPCriteria.get("status"))
					{
						status=true;
						jObj.put("policyId", policyId);
						jObj.put("priority", priority);
						break;
					}
					// Reset on each failing row, so status ends false if no row passes.
					status=false;
				}
			}
			jObj.put("status",status);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * Loads every OU criteria row of the domain joined with its policy, sorted by ascending
	 * PRIORITY, and lets the DataObject overload choose the match.
	 */
	public static JSONObject checkDNPermission(String domainName,String userOUDN)
	{
		JSONObject jObj = new JSONObject();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("PolicyCriteria"));
			Criteria crit = new Criteria(Column.getColumn("PolicyCriteria", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
			crit = crit.and(new Criteria(Column.getColumn("PolicyCriteria", "OBJECT_CLASS"),"OU",QueryConstants.EQUAL,false));
			Join j=new Join(Table.getTable("PolicyCriteria"),Table.getTable("PolicyConfiguration"),new String[] {"POLICY_ID" }, new String[] {"POLICY_ID"},Join.INNER_JOIN);
			query.addJoin(j);
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addSortColumn(new SortColumn("PolicyConfiguration","PRIORITY",true));
			DataObject obj = CommonUtil.getPersistence().get(query);
			jObj = checkDNPermission(obj,userOUDN,domainName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * Walks the OU criteria rows and returns the first policy whose OU covers the user's DN and
	 * whose LDAP conditions pass. The result holds status and, on a match, policyId and priority.
	 */
	public static JSONObject checkDNPermission(DataObject polConDO,String userOUDN,String domainName)
	{
		JSONObject hash = new JSONObject();
		Boolean status = false;
		try
		{
			// All SSPPolicyGeneral rows are loaded once, and each policy's DONT_INHERIT_OUS is
			// then picked out in memory.
			DataObject polGenDO= CommonUtil.getPersistence().get("SSPPolicyGeneral", (Criteria)null);
			
			if(!polConDO.isEmpty())
			{
				String domainDistName = DomainHandler.getDomainData("DOMAIN_NAME", domainName,"DEFAULT_NAMING_CONTEXT");
				Criteria criteria=new Criteria(Column.getColumn("ADSMOUDetails", "PARENT_OU_DN"), domainDistName, QueryConstants.EQUAL);
				// The OUs directly under the domain root, used when a criteria row targets the
				// whole domain.
				ArrayList firstOrderOUList=OUUtil.getOUList(domainName, criteria);

				Iterator it = polConDO.getRows("PolicyCriteria");
				while(it.hasNext())
				{
					Row polCriRow = (Row)it.next();
					Long policyId = (Long)polCriRow.get("POLICY_ID");
					String ou = ((String)polCriRow.get("DISTINGUISHED_NAME")).toLowerCase();
					Criteria crit = new Criteria(Column.getColumn("SSPPolicyGeneral","POLICY_ID"),policyId,QueryConstants.EQUAL);
					Row polGenRow=polGenDO.getRow("SSPPolicyGeneral", crit);
					// Each policy needs an SSPPolicyGeneral row; without one the exception ends
					// the loop, and the result has no status key.
					Boolean dontInherit=polGenRow.get("DONT_INHERIT_OUS").equals("1");
					Boolean isDNSatisified = false;
					// For a domain-root criteria, a user matches if they are under the root or
					// under a first-level OU. With DONT_INHERIT_OUS set, that means only users
					// sitting directly in the root or directly in a first-level OU.
					if(ou.equalsIgnoreCase(domainDistName))
					{
						if(isUserDNPermitted(ou,userOUDN,!dontInherit) || isUserDNPermitted(firstOrderOUList,userOUDN,!dontInherit))
							isDNSatisified  = true;
					}
					else if(isUserDNPermitted(ou,userOUDN,!dontInherit))
					{
						isDNSatisified =  true;
					}	

					if(isDNSatisified)
					{
						Object priority = polConDO.getValue("PolicyConfiguration", "PRIORITY", new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"),policyId,QueryConstants.EQUAL));
						JSONObject PLDAPCriteria = checkPolicyLDAPCriteria( policyId, domainName, userOUDN);
						Boolean isLDAPCritSatisfied = false;
						if(!((boolean)PLDAPCriteria.get("PLDAPCriStatus")))
							isLDAPCritSatisfied=true;
						else if((boolean)PLDAPCriteria.get("status"))
							isLDAPCritSatisfied=true;

						if(isLDAPCritSatisfied)
						{
							status=true;
							hash.put("policyId", policyId);
							hash.put("priority", priority);
							break;
						}
					}
				}
			}
			hash.put("status",status);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return hash;
	}

	/**
	 * With inherit, any DN ending in ouDN matches. Without it, no ",ou=" may remain once ","+ouDN
	 * is removed. For ou "ou=sales,dc=x,dc=com", "cn=a,ou=sales,dc=x,dc=com" matches, but
	 * "cn=b,ou=east,ou=sales,dc=x,dc=com" leaves ",ou=" and fails. The comparison is
	 * case-sensitive, so both DNs must arrive lower-cased.
	 */
	public static boolean isUserDNPermitted(String ouDN, String userDN, Boolean inherit) 
	{
		if(inherit)
		{
			if(userDN.endsWith(ouDN))
			{
				return true;
			}
		}
		else
		{
			if(userDN.endsWith(ouDN) && (userDN.replace(","+ouDN, "").indexOf(",ou=") == -1))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Lower-cases both sides before delegating, and returns true on the first OU in the list that
	 * matches.
	 */
	public static boolean isUserDNPermitted(ArrayList ouList, String userOuDN,Boolean inherit) 
	{
		String userOUDN = userOuDN.toLowerCase();
		for(int i=0;i< ouList.size(); i++)
		{
			if(isUserDNPermitted(((String)ouList.get(i)).toLowerCase(),userOUDN,inherit))
				return true;
		}
		return false;
	}
	
	/**
	 * Evaluates the policy's LDAP conditions against the user's directory attributes. status is
	 * true only when the combined result is true, and PLDAPCriStatus is true whenever at least one
	 * condition exists. The finally block always sets both keys, even after an exception.
	 */
	public static JSONObject checkPolicyLDAPCriteria(long policyID, String domainName, String userDN)
	{
		JSONObject jObj = new JSONObject();
		Boolean status = false;
		Boolean PLDAPCriStatus = false;
		try
		{	
			ArrayList<String> ldapAttributes = new ArrayList();
			JSONArray conditions = getPolicyLDAPCriteria(policyID);

			for (int i = 0; i < conditions.length(); i++) 
			{
				// A condition without ATTRIB_LDAP_NAME ends both loops. The last-condition check
				// is then never reached, so status stays false.
				if(!conditions.getJSONObject(i).has("ATTRIB_LDAP_NAME"))	break;
				ldapAttributes.add(conditions.getJSONObject(i).getString("ATTRIB_LDAP_NAME"));
			}

			Properties attributeProps = new Properties();
			attributeProps = UserUtil.getObjValList(userDN, DomainHandler.getConfiguredValues(domainName,new Long(1)) , ldapAttributes, "distinguishedName");
       		
			boolean isPolicyCriteriaTrue = false;

			if(conditions.length() > 0)
				PLDAPCriStatus = true;			
			
			for (int i = 0; i < conditions.length(); i++) 
			{
				if(!conditions.getJSONObject(i).has("ATTRIB_LDAP_NAME"))	break;
				JSONObject condition = conditions.getJSONObject(i);
				String ldapName = condition.getString("ATTRIB_LDAP_NAME");
				String relationalOperator = condition.getString("RELATIONAL_OPERATOR");
				String logicalOpr = condition.getString("LOGICAL_OPERATOR");
				String attributeValue = condition.getString("ATTRIB_VALUE");
				int policyPriority = condition.getInt("PRIORITY");

				boolean isConditionTrue = false;

				ArrayList directoryValues = new ArrayList();
				directoryValues = (ArrayList) attributeProps.get(ldapName);
				String directoryValue = null;
				if(directoryValues == null || directoryValues.isEmpty()){}
				else
			    {	
					String Value = (String)directoryValues.get(0);
			         
		        	for(int j= 1; j < directoryValues.size(); j++)
			         	Value = Value + "," + (String)directoryValues.get(j);
			         
			        if(Value.length() > 0)
			         	directoryValue =  Value;
			    }
				
				if(directoryValue != null)
				{
					directoryValue = directoryValue.toLowerCase();
				}
				attributeValue=attributeValue.toLowerCase();
				
				switch (relationalOperator) {

				case "equals":
				{	if(directoryValue != null)
					isConditionTrue = attributeValue.equalsIgnoreCase(directoryValue);
					break;
				}

				// The negative operators (not_equals, not_contains) are true when the user has no
				// value for the attribute. The positive ones (equals, contains, starts_with,
				// ends_with) are false in that case, and an unknown operator leaves the condition
				// false.
				case "not_equals":
				{							
					if(directoryValue != null)
						isConditionTrue = !(attributeValue.equalsIgnoreCase(directoryValue));
					
					else
						isConditionTrue = true;	
				
					break;
				}
				case "contains":
				{
					if(directoryValue != null)
						isConditionTrue = directoryValue.contains(attributeValue);
					
					break;	
				}
				case "not_contains":
				{						
					if(directoryValue != null)
						isConditionTrue = !(directoryValue.contains(attributeValue));
					
					else
						isConditionTrue = true;
					
					break;
				}	
				case "starts_with":
				{		
					if(directoryValue != null)
						isConditionTrue = (directoryValue.startsWith(attributeValue));

					break;
				}
				case "ends_with": 
				{			
					if(directoryValue != null)
						isConditionTrue = (directoryValue.endsWith(attributeValue));	

					break;
				}
				case "empty":
				{				
					if(directoryValue == null)
						isConditionTrue = true;
				
					break;
				}
				case "not_empty": 
				{					
					if(directoryValue != null)
						isConditionTrue = true;
					
					break;
				}

				default: break;
				}
				
				// Conditions combine strictly left to right with no precedence. "or" means OR and
				// any other value means AND, and the first condition's operator is ignored. For
				// example, A or B and C is evaluated as (A or B) and C.
				if (i == 0)
				{
					isPolicyCriteriaTrue = isConditionTrue;
				}
				else
				{
					if ("or".equals(logicalOpr))
					{
						isPolicyCriteriaTrue = (isPolicyCriteriaTrue || isConditionTrue); 
					}
					else
					{ 
						isPolicyCriteriaTrue = (isPolicyCriteriaTrue && isConditionTrue); 
					}
				}
				// policyId and priority are set only after the last condition, once the full
				// combination is known.
				if((i == conditions.length()-1) && isPolicyCriteriaTrue)
				{
					status = true;
					jObj.put("policyId", policyID);
					jObj.put("priority", policyPriority);
				}
			}
		}
		catch (JSONException je) 
		{
			je.printStackTrace(); 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally {
			try 
			{
				jObj.put("status",status);
				jObj.put("PLDAPCriStatus", PLDAPCriStatus);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jObj;
	}
	
	/**
	 * Returns the policy's LDAP conditions in ORDER_ID order, each as a JSON object keyed by the
	 * data set's column names, with nulls stored as JSONObject.NULL. Because of the inner join, a
	 * policy without conditions gives an empty array.
	 */
	public static JSONArray getPolicyLDAPCriteria(long policyID)
	{
		JSONArray conditions = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{        
				String baseTable = "PolicyConfiguration";
			    String policyLDAPCriteriaTable = "SSPPolicyLDAPCriteria";
				SelectQuery sq = new SelectQueryImpl(new Table(baseTable));
				Join ldapCritJoin = new Join(Table.getTable(baseTable), Table.getTable(policyLDAPCriteriaTable), new String [] {"POLICY_ID"}, new String [] {"POLICY_ID"}, Join.INNER_JOIN);
				sq.addJoin(ldapCritJoin);
				Criteria policyIDCriteria = new Criteria(Column.getColumn(baseTable, "POLICY_ID"), policyID, QueryConstants.EQUAL);
				sq.setCriteria(policyIDCriteria);
				sq.addSelectColumn(Column.getColumn(policyLDAPCriteriaTable, "RELATIONAL_OPERATOR"));
				sq.addSelectColumn(Column.getColumn(policyLDAPCriteriaTable, "ATTRIB_LDAP_NAME"));
				sq.addSelectColumn(Column.getColumn(policyLDAPCriteriaTable, "ATTRIB_VALUE"));
				sq.addSelectColumn(Column.getColumn(policyLDAPCriteriaTable, "LOGICAL_OPERATOR"));
				sq.addSelectColumn(Column.getColumn(baseTable, "PRIORITY"));
				sq.addSortColumn(new SortColumn(policyLDAPCriteriaTable,"ORDER_ID",true));
				sq.addSortColumn(new SortColumn(baseTable,"PRIORITY",true));

				RelationalAPI relApi = RelationalAPI.getInstance();
			    connection = relApi.getConnection();
       			dataSet = relApi.executeQuery(sq,connection);
       
       			while( dataSet.next() )
       			{
		    		JSONObject condition = new JSONObject();
   		    		for(int index = 1; index <= dataSet.getColumnCount(); index++)
   		    		{
		    			String columnName = dataSet.getColumnName(index);
		    			Object val = dataSet.getValue(index);
		    			if(val == null)
		    				val =  JSONObject.NULL;
					condition.put(columnName, val);
	    			}
		    		conditions.put(condition);
			}
		}
		catch (IllegalArgumentException iae)
		{
			iae.printStackTrace();
		}
		catch (SQLException sqlE) 
		{
			sqlE.printStackTrace();
		}
		catch (QueryConstructionException qCE) 
		{
			qCE.printStackTrace();
		}
		catch (JSONException json) 
		{
			json.printStackTrace();
		}
		finally 
		{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return conditions;
	}

	/**
	 * Resolves the login's domain and logon name and returns the governing policy id. It returns
	 * null when there is no match, because get throws on the missing policyId key and the catch
	 * leaves the value null.
	 */
	public static Long getPolicyId(Long loginId)
	{
		Long policyId=null;
		try 
		{
			Properties domainDetails= ADAuthHandler.getLoginUserDetails(loginId);
			String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");		    		        		
			String logonName = domainDetails.getProperty("LOGIN_NAME");
			if(!(domainDetails.isEmpty()))
			{
				JSONObject policyHash = checkPermission(domainName,logonName);
				policyId=(Long)policyHash.get("policyId");
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return policyId;
	}

	/**
	 * Collects the user's lower-cased DN and memberOf groups, adds the primary group's DN, and
	 * passes them to checkUserPermission. On failure it returns an object holding only eSTATUS if
	 * the directory reported ERR_MSG, and an empty object otherwise.
	 */
	public static JSONObject checkPermission(String domainName,String samAccName)
	{
		String errMsg = "";
		try
		{
			Properties userPro = UserUtil.getUserObjectDetails(samAccName, domainName,new String[]{"distinguishedName","objectGUID","memberOf","primaryGroupID","objectSID"},true);
			if(userPro.containsKey("ERR_MSG"))
			{
				errMsg = userPro.getProperty("ERR_MSG");
			}
			// An ERR_MSG does not stop the method here; a missing distinguishedName throws a
			// NullPointerException, which is caught without printing.
			String userDN=((ArrayList<String>)userPro.get("distinguishedName")).get(0).toLowerCase();
			ArrayList userGroups=(ArrayList)userPro.get("memberOf");
			if(userGroups == null)
			{
				userGroups = new ArrayList();
			}
			String primaryGroup = GroupUtil.getPrimaryGroup(domainName,((ArrayList<String>)userPro.get("primaryGroupID")).get(0));
			if(primaryGroup != null)
			{
				userGroups.add(primaryGroup);
			}
			return  checkUserPermission(domainName,userDN,userGroups);
		}
		catch(NullPointerException ne){
			ne.getMessage();
		}
		catch(Exception  e)
		{
			e.printStackTrace();
		}		
		JSONObject tmpObj = new JSONObject();
		try
		{
			if(errMsg.length() > 0)
			{
				tmpObj.put("eSTATUS", errMsg);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return tmpObj;
	}

	/**
	 * The operation string is used as the column name. For example, "RESET_PASSWORD" returns true
	 * only if that column is "true" for the policy.
	 */
	public static boolean isSSOPAllowed(Long policyId,String operation) {
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("PolicyConfiguration", operation), "true", QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"),policyId,QueryConstants.EQUAL));
			DataObject dataobject = CommonUtil.getPersistence().get("PolicyConfiguration", criteria);
			if(!dataobject.isEmpty())
			{
				return true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
    
	public static Boolean isUserRestricted(String objGuid) {
		try
		{
			// Curly braces are stripped before the lookup, so "{abc}" and "abc" match the same
			// StaleAccountUsers row.
			Criteria crit=new Criteria(Column.getColumn("StaleAccountUsers","OBJECT_GUID"),objGuid.replaceAll("[{}]", ""),QueryConstants.EQUAL,false);
			DataObject obj=CommonUtil.getPersistence().get("StaleAccountUsers",crit);
			if(!obj.isEmpty())
			{
				logger.log(Level.INFO, objGuid + " is a restricted USER.");
				return true;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public static JSONArray getAllPolicies(){
		return getAllPolicies(null);
	}
	/**
	 * Returns every column of each visible policy as JSON. The caller's criteria are ANDed with
	 * the admin's domain scope, and the rows are sorted in memory by domain name and then
	 * PRIORITY. A null criteria returns all visible policies.
	 */
	public static JSONArray getAllPolicies(Criteria criteria){
		JSONArray policyarray = new JSONArray();
		String tableName = "PolicyConfiguration";
		try
		{
			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred.getLoginId();
			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName = DomainHandler.getDomainName(loggedOnLoginId);
				Criteria c = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
				criteria = (criteria == null) ? c : criteria.and(c);
			}
			DataObject dataobject = CommonUtil.getPersistence().get(tableName, criteria);
			dataobject.sortRows(tableName, new SortColumn[]{new SortColumn(Column.getColumn(tableName,"DOMAIN_NAME"),true),new SortColumn(Column.getColumn(tableName,"PRIORITY"), true)});
			if(!dataobject.isEmpty()){
				Iterator it = dataobject.getRows(tableName);
				while(it.hasNext()){
					JSONObject policy = new JSONObject();
					Row r = (Row) it.next();
					List columnList = r.getColumns();
					for(int j=0;j<columnList.size();j++){
						policy.put((String)columnList.get(j), r.get((String)columnList.get(j)));
					}
					policyarray.put(policy);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return policyarray;
	}
	
	/**
	 * Returns the policy ids the logged-on admin may see, in no particular order.
	 */
	public static ArrayList getAllDomainPolicyIds()
	{
		ArrayList list = new ArrayList();
		try
		{
			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred.getLoginId();
			Criteria c = null;
			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName = DomainHandler.getDomainName(loggedOnLoginId);
				c = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			}
			DataObject dataobject = CommonUtil.getPersistence().get("PolicyConfiguration", c);
			if(!dataobject.isEmpty())
			{
				Iterator it = dataobject.getRows("PolicyConfiguration");
				while(it.hasNext())
				{
					Row r=(Row)it.next();
					Long policyId = (Long)r.get("POLICY_ID");
					list.add(policyId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns every policy id, regardless of who is logged on.
	 */
	public static ArrayList getAllPolicyIds()
	{
		ArrayList list = new ArrayList();
		try
		{
			DataObject dataobject = CommonUtil.getPersistence().get("PolicyConfiguration", (Criteria)null);
			if(!dataobject.isEmpty())
			{
				Iterator it = dataobject.getRows("PolicyConfiguration");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					Long policyId = (Long)r.get("POLICY_ID");
					list.add(policyId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * This method returns list of policy IDs which are linked for the given IAM App
	 * @param appConfigId configuration id of the IAM App
	 */
	public static JSONArray getLinkedPolicies(Long appConfigId)
	{
		JSONArray policies = new JSONArray();
		try
		{
			// Both tables are joined as left joins, and the domain scope applies to the whole
			// query. The APP_CONFIG_ID filter is applied afterwards to the SSPPSPolicies rows held
			// in memory.
			ArrayList<String> tablesList = new ArrayList();
			tablesList.add("SSPPSPolicies");
			tablesList.add("PolicyConfiguration");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria c = null;
			Credential cred = AuthUtil.getUserCredential();
			Long loggedOnLoginId = cred.getLoginId();
			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName = DomainHandler.getDomainName(loggedOnLoginId);
				c = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			}
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence(new boolean[0]).get(query);
			Iterator policyiterator = dataobject.getRows("SSPPSPolicies", new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
			while(policyiterator.hasNext())
			{
				Row r = (Row)policyiterator.next();
				policies.put(r.get("POLICY_ID"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return policies;
	}
	
	/**
	 * True when the policy matches the enroll-permission criteria combined with its own id.
	 */
	public static boolean isEnrollAllowed(Long policyId)
	{
		try
		{
			Criteria criteria = getCriteriaForPoliciesWithEnrollPermission();
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"),policyId,QueryConstants.EQUAL));
			DataObject dataobject = CommonUtil.getPersistence().get("PolicyConfiguration", criteria);
			if(!dataobject.isEmpty())
			{
				return true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Enrolment needs either RESET_PASSWORD or UNLOCK_ACCOUNT set to "true". For example, reset
	 * "false" with unlock "true" qualifies.
	 */
	public static Criteria getCriteriaForPoliciesWithEnrollPermission()
	{
		Criteria criteria = null;
		try{
			criteria = new Criteria(Column.getColumn("PolicyConfiguration", "RESET_PASSWORD"), "true", QueryConstants.EQUAL, false);
			criteria = criteria.or(new Criteria(Column.getColumn("PolicyConfiguration", "UNLOCK_ACCOUNT"), "true", QueryConstants.EQUAL, false));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return criteria;		  
	}

	/**
	 * Returns the visible policies whose SELF_UPDATE is "true", scoped and sorted by
	 * getAllPolicies.
	 */
	public static JSONArray getSUPolicies(){
		Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "SELF_UPDATE"), "true", QueryConstants.EQUAL);
		return getAllPolicies(crit);
	}
}
