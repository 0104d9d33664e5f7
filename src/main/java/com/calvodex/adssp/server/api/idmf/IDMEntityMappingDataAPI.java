/*
 * Reads and edits the mappings between app configurations and self-service policies, which are
 * kept as rows in SSPPSPolicies and joined to PolicyConfiguration for each policy's name and
 * domain. The two listing methods turn matching policy rows into entries with type, id and
 * attributes, and add pagination meta. Unless the logged-on user is an ADSSP user, listings,
 * counts and config filters are narrowed to that user's domain. Assign and unassign add or delete
 * mapping rows directly. Most methods catch their errors, print them and return an empty, false or
 * zero result instead of throwing.
 */
package com.calvodex.adssp.server.api.idmf;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.JSONAPIUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.iamapps.server.IDMAppHandler;
import com.calvodex.idmf.fw.util.IDMDBUtils;
import com.calvodex.idmf.fw.util.IDMStringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMEntityMappingDataAPI extends IDMEntityMappingConstants
{
	/**
	 * Returns DATA and META for the policies mapped to appConfigId, from SSPPSPolicies left-joined
	 * to PolicyConfiguration and sorted by APP_CONFIG_ID in descending order.
	 */
	public static JSONObject getAssignedPolicies(Long appConfigId, JSONObject requestData)
	{
		JSONObject responseData = new JSONObject();

		JSONArray data = new JSONArray();
		JSONObject meta = new JSONObject();

		try
		{
			// A request without paging keys gets page 1 with 25 entries, and a PAGE_SIZE of zero
			// or less turns paging off, so every row is returned with empty meta.
			int pageNumber = requestData.optInt("PAGE_NUMBER",1);
			int pageSize = requestData.optInt("PAGE_SIZE",25);
			JSONObject searchCritObj  =requestData.optJSONObject("SEARCH_CRITERIA");	

			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SSPPSPolicies"));
			Join policyDataJoin = new Join("SSPPSPolicies","PolicyConfiguration",new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.LEFT_JOIN);

			sq.addJoin(policyDataJoin);

			sq.addSelectColumn(Column.getColumn("PolicyConfiguration","*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("SSPPSPolicies","APP_CONFIG_ID"),false));

			Criteria searchCriteria = null;
			// Only POLICY_NAME and DOMAIN_NAME are searched, and any other key is ignored. Each
			// key that is present and non-empty adds a CONTAINS criterion, and both criteria must
			// match when both are given.
			if(searchCritObj!=null && searchCritObj.length()!=0)
			{
				String[] searchColumns = {"POLICY_NAME","DOMAIN_NAME"};

				for (String column : searchColumns)
				{
					String searchData = searchCritObj.optString(column, "");
					if ((searchCritObj.has(column)) && (!searchData.equalsIgnoreCase("")))
					{
						// The search text goes through the escape helper before it is used as the
						// CONTAINS value.
						Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", column), IDMStringUtil.mickeyCriteriaEscape(searchData), QueryConstants.CONTAINS, false);
						if (searchCriteria != null)
						{
							searchCriteria = searchCriteria.and(crit);
						} else
						{
							searchCriteria = crit;
						}
					}
				}
			}

			Criteria c = null;

			Credential cred=AuthUtil.getUserCredential();
			Long loggedOnLoginId=cred.getLoginId();

			c = new Criteria(Column.getColumn("SSPPSPolicies","APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL);

			// A user who is not an ADSSP user sees only the policies whose DOMAIN_NAME equals
			// their own domain.
			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName = DomainHandler.getDomainName(loggedOnLoginId);

				c=c.and(new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
			}

			if(searchCriteria != null)
			{
				c = c.and(searchCriteria);
			}

			sq.setCriteria(c);

			if(pageSize>0)
			{
				// The total is counted before setRange is called, so META reports every matching
				// row and not just the rows on this page.
				Integer totalCount = IDMDBUtils.getUnmodifiedQueryCount(sq);
				JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);

				Range range = IDMDBUtils.constructRange(pageNumber, pageSize);
				sq.setRange(range);
			}

			DataObject dataobject = CommonUtil.getPersistence().get(sq);

			// Only the PolicyConfiguration side of the join is read, so each entry carries the
			// policy's id, name and domain.
			Iterator<?> policyiterator = dataobject.getRows("PolicyConfiguration");
			while(policyiterator.hasNext())
			{
				JSONObject eachPolicyData = new JSONObject();
				JSONObject policy = new JSONObject();
				Row r = (Row)policyiterator.next();

				policy.put("POLICY_ID",r.get("POLICY_ID"));
				policy.put("POLICY_NAME",r.get("POLICY_NAME"));
				policy.put("DOMAIN_NAME",r.get("DOMAIN_NAME"));
				// Listings always mark entries as not selected.
				policy.put("IS_SELECTED",false);

				eachPolicyData.put("type", IDMResources.ResourceType.IDM_APP_POLICY_DETAILS.getResType());
				eachPolicyData.put("id",r.get("POLICY_ID"));
				eachPolicyData.put("attributes", policy);

				data.put(eachPolicyData);
			}

			responseData.put("DATA",data);
			responseData.put("META", meta);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return responseData ;
	}


	/**
	 * Returns DATA and META for the policies that are not mapped to configId. It first collects
	 * the ids already mapped and excludes them with NOT_IN, then applies the domain and search
	 * filters. For an AD app, it also drops policies of that app's own domain and pages the
	 * results in memory.
	 */
	public static JSONObject getUnassignedPolicies(Long configId, JSONObject requestData)
	{
		JSONObject responseData = new JSONObject();

		JSONArray data = new JSONArray();
		JSONObject meta = new JSONObject();	
		DataSet dataSet=null;
		Connection connection=null;

		try
		{
			int pageNumber = requestData.optInt("PAGE_NUMBER",1);
			int pageSize = requestData.optInt("PAGE_SIZE",25);
			JSONObject searchCritObj  =requestData.optJSONObject("SEARCH_CRITERIA");			

			Criteria policyDomainCrit = null;

			// The domain criterion is built here but is only applied after the list of mapped ids
			// has been read.
			Credential cred=AuthUtil.getUserCredential();
			Long loggedOnLoginId=cred.getLoginId();

			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName = DomainHandler.getDomainName(loggedOnLoginId);
				policyDomainCrit = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			}

			Criteria searchCriteria = null;
			if(searchCritObj!=null && searchCritObj.length()!=0)
			{
				String[] searchColumns = {"POLICY_NAME","DOMAIN_NAME"};

				for (String column : searchColumns)
				{
					String searchData = searchCritObj.optString(column, "");

					if ((searchCritObj.has(column)) && (!searchData.equalsIgnoreCase("")))
					{
						Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", column),IDMStringUtil.mickeyCriteriaEscape(searchData), QueryConstants.CONTAINS, false);

						if (searchCriteria != null)
						{
							searchCriteria = searchCriteria.and(crit);
						} else
						{
							searchCriteria = crit;
						}
					}
				}
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPPSPolicies"));
			selectQuery.addSelectColumn(Column.getColumn("SSPPSPolicies", "POLICY_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));

			RelationalAPI relationalAPI=CommonUtil.getRelationalApi();
			// This connection and the dataSet are closed together in the finally block, on success
			// and on failure alike.
			connection=relationalAPI.getConnection();
			dataSet=relationalAPI.executeQuery(selectQuery, connection);

			ArrayList mappedPolicyIds = new ArrayList();

			while (dataSet.next())
			{
				mappedPolicyIds.add(dataSet.getValue(1));
			}

			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"),mappedPolicyIds.toArray(),QueryConstants.NOT_IN);

			if(policyDomainCrit != null)
			{
				crit=crit.and(policyDomainCrit);
			}

			if(searchCriteria != null)
			{
				crit = crit.and(searchCriteria);	
			}

			SelectQuery query = QueryConstructor.get("PolicyConfiguration", crit);

			// startIndex is the 1-based position of the first row on the page, and -1 means no
			// paging. For example, page 3 with size 25 gives (3-1)*25+1 = 51.
			int startIndex =-1;

			// No Range is set on this query, because rows skipped for an AD domain must not take
			// up page slots. The loop below does the paging instead.
			if(pageSize>0)
			{
				Integer totalCount = IDMDBUtils.getUnmodifiedQueryCount(query);
				JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);

				startIndex = ((pageNumber-1)*pageSize)+1;
			}

			DataObject dataobject = CommonUtil.getPersistence().get(query);

			//for an AD app, policies of the configured domain are skipped
			String configuredAppName="";
			String configuredDomainName="";
			// For a saved config, the app name comes from the config's APP_ID, and the domain is
			// read only when that app is "ad". Without a positive config id, both values come from
			// the request.
			if(configId!=null && configId>0)
			{
				configuredAppName=(String)IDMAppHandler.getAppDetails((Long)IDMAppHandler.getAppConfigProperty(configId, "APP_ID"),"APP_NAME");
				configuredDomainName=configuredAppName.equalsIgnoreCase("ad")? IDMAppHandler.getAppConfigParams(configId, "DOMAIN_NAME") : "";
			}
			else
			{
				configuredAppName=requestData.optString("APP_NAME");
				configuredDomainName=requestData.optString("DOMAIN_NAME");
			}

			Long appId=IDMAppHandler.getAppId(configuredAppName);
			Long supported_modules=(Long)IDMAppHandler.getAppProperty(appId, "SUPPORTED_MODULES_BIT");

			int count =0 ;
			int eachPolicyCount =0;

			Iterator<?> policyiterator = dataobject.getRows("PolicyConfiguration");
			while(policyiterator.hasNext())
			{
				JSONObject eachPolicyData = new JSONObject();
				JSONObject policy = new JSONObject();
				Row r = (Row)policyiterator.next();

				// The skip happens before count is increased, so count only covers rows that can
				// be shown.
				if(configuredAppName.equalsIgnoreCase("ad") && configuredDomainName.equalsIgnoreCase((String)r.get("DOMAIN_NAME")))
				{
					continue;
				}

				count=count+1;

				// Every row that is kept is counted, but it is added only inside the page window.
				// For example, with page 2 and size 25, startIndex is 26: rows 1 to 25 are
				// skipped, rows 26 to 50 are added, and once eachPolicyCount reaches 25 the later
				// rows are still counted but left out.
				if(startIndex != -1 && (count < startIndex || eachPolicyCount>=pageSize))
				{
					continue;
				}
				policy.put("POLICY_ID",r.get("POLICY_ID"));
				policy.put("POLICY_NAME",r.get("POLICY_NAME"));
				policy.put("DOMAIN_NAME",r.get("DOMAIN_NAME"));
				policy.put("IS_SELECTED",false);

				eachPolicyData.put("type", IDMResources.ResourceType.IDM_APP_POLICY_DETAILS.getResType());
				eachPolicyData.put("id",r.get("POLICY_ID"));
				eachPolicyData.put("attributes", policy);

				data.put(eachPolicyData);
				eachPolicyCount++;
			}

			// For AD apps, META is rebuilt from count, because the database total still includes
			// the rows of the configured domain that were dropped above.
			if(configuredAppName.equalsIgnoreCase("ad"))
			{
				if(pageSize>0)
				{
					meta=new JSONObject();
					JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, count);
				}
			}
			responseData.put("DATA",data);
			responseData.put("META", meta);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			IDMDBUtils.safeClose(connection,dataSet);
		}

		return responseData ;

	}

	/**
	 * Adds one SSPPSPolicies row per selected policy id and stores them all with a single add
	 * call. Each element is turned into a Long through toString, so numbers and numeric strings
	 * both work. A non-numeric element throws, and the method then returns false.
	 */
	public static boolean assignPolicies(Long configId, JSONArray selPolicies)
	{
		try
		{
			DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
			Row r=null;

			for (int i = 0; i < selPolicies.length(); i++)
			{
				r = new Row("SSPPSPolicies");
				r.set("APP_CONFIG_ID", configId);
				r.set("POLICY_ID", Long.valueOf(selPolicies.get(i).toString()));	
				dataobject.addRow(r);
			}

			CommonUtil.getPersistence().add(dataobject);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return false;		
	}

	/**
	 * Deletes only the rows that have this APP_CONFIG_ID and one of the given POLICY_ID values.
	 * The ids are passed as strings taken from the JSON array.
	 */
	public static boolean unassignPolicies(Long configId, JSONArray selPolicies)
	{
		try
		{
			String[] selPoliciesArray = JSONUtil.getStringArray(selPolicies);

			Criteria delCrit = new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL, false);			
			delCrit = delCrit.and(new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), selPoliciesArray, QueryConstants.IN, false));

			CommonUtil.getPersistence().delete(delCrit);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	//count of policies assigned to the config, limited to the logged-on user's domain
	public static int getAssignedPoliciesCount(Long configId)
	{
		try
		{
			// This is the same join and domain filter as getAssignedPolicies, without search or
			// sort, so the result matches the unsearched total of that listing.
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SSPPSPolicies"));
			Join policyDataJoin = new Join("SSPPSPolicies","PolicyConfiguration",new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.LEFT_JOIN);

			sq.addJoin(policyDataJoin);

			sq.addSelectColumn(Column.getColumn("PolicyConfiguration","*"));

			Criteria c = null;

			Credential cred=AuthUtil.getUserCredential();
			Long loggedOnLoginId=cred.getLoginId();

			c = new Criteria(Column.getColumn("SSPPSPolicies","APP_CONFIG_ID"),configId,QueryConstants.EQUAL);

			if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				String domainName = DomainHandler.getDomainName(loggedOnLoginId);

				c=c.and(new Criteria(Column.getColumn("PolicyConfiguration","DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
			}

			sq.setCriteria(c);

			return IDMDBUtils.getUnmodifiedQueryCount(sq);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// An error also yields 0, which callers cannot tell apart from a config with no mappings.
		return 0;
	}

	//for non-ADSSP users, limits app configs to those mapped with the domain's policies
	public static Criteria getAppConfigListCritForEntityMapping()
	{
		// ADSSP users get null, which means the config list is not restricted.
		Criteria crit= null;
		Credential cred=AuthUtil.getUserCredential();
		Long loggedOnLoginId=cred.getLoginId();
		if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
		{
			String domainName = DomainHandler.getDomainName(loggedOnLoginId);
			ArrayList policyIds = PolicyHandler.getAllPolicyIdsForDomain(domainName);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPPSPolicies"));
			selectQuery.addSelectColumn(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"),policyIds.toArray(new Long[policyIds.size()]), QueryConstants.IN ));

			// A subquery over SSPPSPolicies keeps the configs that are mapped to at least one
			// policy of the user's domain.
			DerivedColumn dc = new DerivedColumn("IDMFAppConfig", selectQuery);
			dc.setDataType("BIGINT");
			crit = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), dc, QueryConstants.IN);

			//also include configs that are not mapped with any policy
			SelectQuery selectQuery2 = new SelectQueryImpl(Table.getTable("SSPPSPolicies"));
			selectQuery2.addSelectColumn(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"));

			DerivedColumn dc2 = new DerivedColumn("APP_CONFIG_ID", selectQuery2);
			dc2.setDataType("BIGINT");			

			// This OR also keeps configs that are absent from SSPPSPolicies, so unmapped configs
			// stay visible to domain users.
			crit = crit.or(new Criteria(Column.getColumn("IDMFAppConfig","APP_CONFIG_ID"), dc2, QueryConstants.NOT_IN));
		}
		return crit;
	}

	//returns true if the config may be deleted; otherwise removes only the mappings of the user's domain policies
	public static boolean isDeleteAppConfig(Long configId)
	{
		// The credential is read outside the try block, so a failure here is thrown to the caller
		// and not caught.
		Credential cred=AuthUtil.getUserCredential();
		Long loggedOnLoginId=cred.getLoginId();
		try
		{
			if(ADSSPRoleHandler.isADSSPUser(loggedOnLoginId))
			{
				return true;
			}
			String domainName = DomainHandler.getDomainName(loggedOnLoginId);
			ArrayList policyIds = PolicyHandler.getAllPolicyIdsForDomain(domainName);
			// This looks for mappings of this config to policies outside the user's domain.
			Criteria crit = new Criteria(Column.getColumn("SSPPSPolicies","POLICY_ID"), policyIds.toArray(new Long[policyIds.size()]), QueryConstants.NOT_IN);
			crit = crit.and(new Criteria(Column.getColumn("SSPPSPolicies","APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("SSPPSPolicies", crit);
			// If no other domain uses the config, the whole config may be deleted.
			if(dataObject.isEmpty())
			{
				return true;
			}
			else
			{
				// Otherwise, only this domain's mappings are removed, and false tells the caller
				// to keep the config itself.
				Criteria delCrit = new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL, false);			
				delCrit = delCrit.and(new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyIds.toArray(new Long[policyIds.size()]), QueryConstants.IN, false));
				CommonUtil.getPersistence().delete(delCrit);
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return true;
		}
	}


	/**
	 * Returns the ids of the enabled app configs mapped to policyId. It loads every enabled config
	 * left-joined to its SSPPSPolicies rows, then filters those rows in memory by POLICY_ID.
	 */
	public static ArrayList getMappedAppConfigIds(Long policyId)
	{
		ArrayList<Long>  mappedAppConfigIds = new ArrayList<Long>();
		ArrayList tablesList = new ArrayList();
		tablesList.add("IDMFAppConfig");
		tablesList.add("SSPPSPolicies");

		// There is one flag per table in tablesList, and all of them are set to request left
		// joins.
		boolean[] isLeftJoins = new boolean[tablesList.size()];
		Arrays.fill(isLeftJoins, true);

		try
		{
			Row row = null;

			Criteria crit= new Criteria(Column.getColumn("IDMFAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL); 

			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, crit);

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			crit =new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"),policyId, QueryConstants.EQUAL, false); 
			// With left joins, enabled configs may have no mapping rows, so the SSPPSPolicies
			// table is checked before its rows are read.
			if(!dataObject.isEmpty() && dataObject.containsTable("SSPPSPolicies"))
			{
				crit =new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"),policyId, QueryConstants.EQUAL, false); 
				Iterator it = dataObject.getRows("SSPPSPolicies", crit);

				while(it.hasNext())
				{  
					Row r = (Row) it.next(); 		  	
					mappedAppConfigIds.add((Long) r.get("APP_CONFIG_ID"));
				}  	
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return mappedAppConfigIds;
	}

	public static String getMappedPolicyDN(  Long policyId)
	{		
		return DomainHandler.getDomainNameFromPolicyId(policyId);
	}

	/**
	 * Returns the subset of appConfigIds that are mapped to policyId, found with one query that
	 * matches both the policy id and an IN list of the given ids.
	 */
	public static ArrayList getPolicyMappedAppConfigIds(Long policyId,ArrayList appConfigIds)
	{
		ArrayList<Long> mappedAppIds = new ArrayList<Long>();		
		// The array is sized to the list, so toArray fills this array instead of allocating a new
		// one.
		Long[] enabledConfigIdsArr = new Long[appConfigIds.size()];

		try
		{
			Criteria c = new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL, false);
			c = c.and(new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"),appConfigIds.toArray(enabledConfigIdsArr), QueryConstants.IN, false));
			DataObject assignedPol = CommonUtil.getPersistence().get("SSPPSPolicies", c);

			Iterator it = null;

			if(!assignedPol.isEmpty())
			{
				it =  assignedPol.getRows("SSPPSPolicies");				
				while(it.hasNext())	
				{
					// The value is converted to Long through toString, so any numeric type
					// returned for the column gives the same result.
					mappedAppIds.add(Long.valueOf(((Row) it.next()).get("APP_CONFIG_ID").toString()));
				}	
			}	

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mappedAppIds;
	}

}
