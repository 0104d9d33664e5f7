/*
 * Adapts an identity-management application framework to this product by implementing its
 * interface. Most methods delegate to helpers for access URLs, proxy settings, domains, roles and
 * policy mapping. Linked accounts are stored as rows of SSPPSLinkedAccounts and are added, deleted
 * and read with the same two-column criteria on login id and application configuration id. SAML
 * single sign-on uses getUserLoginDetails first, to check the current credential or store the
 * incoming SAML request, and postActionOfSAMLLogin afterwards, to end the session under a
 * two-factor condition. Many methods print or log exceptions and return an empty, false or null
 * result, while linkAccount and unLinkAccount rethrow.
 */
package com.calvodex.adssp.server.api.idmf;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.tfa.TFAHandler;
import com.calvodex.ads.fw.api.JSONAPIUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.ConnectionHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.iamapps.server.IDMAppConfigurationHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class maintains ADSSP specific tasks that applies over all entity mapping,
 * SSO and Linked Account...
 */
public class IDMApplicationsDataProviderImpl implements IDMApplicationsInterface
{
	private static Logger logger = Logger.getLogger("IDMFLogger");
	/**
	 * Table holding LOGIN_ID, APP_CONFIG_ID and USER_NAME per linked account, shared by the link,
	 * unlink and lookup methods.
	 */
	private static final String IDM_PS_LINKED_ACCOUNTS_TABLE = "SSPPSLinkedAccounts";
	public String getProductAccessURL()
	{
		return AccessURLHandler.getAccessURL();
	}

	public JSONObject getProxySettings()
	{
		return ConnectionHandler.getProxySettings();
	}

	public String getSamlURLPath(String appName, String configIdentifier, String urlFor)
	{
		// urlFor is appended with no separator, so it needs its own leading slash; for example
		// urlFor "/acs", appName "app" and a null configIdentifier give /iamapps/sso/acs/app.
		String consPath = "/iamapps/sso"+urlFor;
		// Each non-null identifier becomes its own path segment, and a null one adds nothing.
		String appIdentityPath = ( appName != null ? "/"+appName : "" ) + ( configIdentifier != null ? "/"+configIdentifier : "" );
		return consPath+appIdentityPath;
	}

	/**
	 * Entity mapping here means policies, so this and the mapping methods below delegate to the
	 * policy operations of IDMEntityMappingDataAPI.
	 */
	public int getAssignedEntitiesCount(Long configId, String entityType)
	{
		return IDMEntityMappingDataAPI.getAssignedPoliciesCount(configId);
	}

	public  Criteria getAppConfigListCritForEntityMapping()
	{
		return IDMEntityMappingDataAPI.getAppConfigListCritForEntityMapping();
	}

	public boolean isDeleteAppConfig(Long configId)
	{
		return IDMEntityMappingDataAPI.isDeleteAppConfig(configId);
	}

	public JSONObject getAssignedEntityMappingDetails(Long configId, String entityType, JSONObject requestdata)
	{
		return IDMEntityMappingDataAPI.getAssignedPolicies(configId, requestdata);
	}

	public JSONObject getUnassignedEntityMappingDetails(Long configId, String entityType, JSONObject requestdata)
	{
		return IDMEntityMappingDataAPI.getUnassignedPolicies(configId, requestdata);
	}

	public boolean assignEntityMappingDetails(Long configId, String entityType, JSONArray selEntities)
	{
		return IDMEntityMappingDataAPI.assignPolicies(configId, selEntities);
	}

	public boolean unassignEntityMappingDetails(Long configId, String entityType, JSONArray selEntities)
	{
		return IDMEntityMappingDataAPI.unassignPolicies(configId, selEntities);
	}

	public ArrayList getPolicyMappedAppConfigIds(Long policyId, ArrayList appConfigIds)
	{
		return IDMEntityMappingDataAPI.getPolicyMappedAppConfigIds(policyId, appConfigIds);
	}

	public ArrayList getMappedAppConfigIds(String entityType, Long mappedId)
	{
		return IDMEntityMappingDataAPI.getMappedAppConfigIds(mappedId);
	}

 	/**
 	 * Resolves the login's domain, loads that domain's properties and reads the requested
 	 * attributes for logonName. Attributes with no values are left out, and on any failure the
 	 * object built so far is returned, possibly empty.
 	 */
 	public JSONObject getMappedADUserDetails(Long loginId, String logonName, ArrayList attributeList)
	{
		JSONObject ADUserDetails = new JSONObject();
	   	try 
	   	{
	   		String domainName = DomainHandler.getDomainName(loginId);
	   		Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
			Properties userDetails = UserUtil.getObjValList(logonName, properties, attributeList);
			for( int i = 0; i<attributeList.size(); i++)
			{
				String attrName = (String) attributeList.get(i);
				String value = null;
				// Values come back as lists and only element 0 is kept; for example
				// ["first","second"] yields "first".
				ArrayList propValue = (ArrayList)userDetails.get(attrName);
				if(propValue == null || propValue.size()==0)
				{
					value = null;
				}
				else
				{
					value = propValue.get(0).toString();
				}
				if(value != null)
				{
					ADUserDetails.put(attrName, value);
				}
			}
			return ADUserDetails;
		} 
	   	catch(Exception e)
		{
	   		e.printStackTrace();
		}
		return ADUserDetails;
	}
	/**
	 * Builds a select-field description: OPTIONS maps each domain's SERVER_VALUE to its
	 * CLIENT_VALUE, and SELECTED_VALUE is the caller's default domain. With no credential, only
	 * OPTIONS is set.
	 */
	public JSONObject getMultiADDomainList()
	{
		JSONObject fieldValue = new JSONObject();
		JSONObject domainList = new JSONObject();
		try 
		{
			JSONArray domainListArray = DomainHandler.getDomainListObject();
			for( int i = 0; i<domainListArray.length(); i++)
			{
				JSONObject domainData = domainListArray.getJSONObject(i);
				// A repeated SERVER_VALUE overwrites the earlier entry, so the last domain with
				// that key wins.
				domainList.put(domainData.getString("SERVER_VALUE"),domainData.getString("CLIENT_VALUE"));
			}
			fieldValue.put("OPTIONS", domainList);
			Credential userCredential = AuthUtil.getUserCredential();
			if(userCredential != null) 
			{
				fieldValue.put("SELECTED_VALUE", DomainHandler.getDefaultDomain(userCredential.getLoginId()));
				// An error object is attached when isADSSPUser is false for the logged-in account;
				// the options are still returned.
				if(!ADSSPRoleHandler.isADSSPUser(userCredential.getLoginId())) 
				{
					fieldValue.put("HAS_ERROR", true);
					fieldValue.put("ERROR_OBJECT", JSONAPIUtil.getErrorObject("ads.nonad.pwdsync.activedirectory.need_super_admin"));
				}
			}
		}
		catch (Exception e) 
		{
				e.printStackTrace();
		}
		return fieldValue;
	}
  /**
   * Returns the id of the directory type tagged ActiveDirectory, or null when no such row exists
   * or the query fails; getUserLoginDetails stores this id with the login details.
   */
  @Override
  public Long getDefaultDirectoryTypeId()
  {
    try
    {
      DataObject dataObj = CommonUtil.getPersistence().get("IDMFDirectoryTypes" , new Criteria(Column.getColumn("IDMFDirectoryTypes" , "TAG_NAME") , "ActiveDirectory" , QueryConstants.EQUAL) );
      if(dataObj.isEmpty())
        return null;
      Row row = dataObj.getFirstRow("IDMFDirectoryTypes");
      return (Long)row.get("DIRECTORY_TYPE_ID");
    }
    catch(Exception e)
    {
      e.printStackTrace();
     return null;
    }
  }
  
  /**
   * JSON string naming mail as the default source attribute for the ActiveDirectory directory
   * type.
   */
  public String getDefaultDirSrcAttributesforApp()
  {
    return "{\"ActiveDirectory\":{\"ATTRIBUTE_NAME\":\"mail\"}}";
  }
  
  /**
   * Returns sAMAccountName for any dirTypeId.
   */
  public String getDefaultDirSrcAttributeName(Long dirTypeId) 
  {
	return "sAMAccountName";
  }

	/**
	 * Inserts one linked-account row from the LOGIN_ID, APP_CONFIG_ID and USER_NAME keys of
	 * accountDetails. A missing key makes JSONObject.get throw, and any error is printed and
	 * rethrown to the caller.
	 */
	@Override
	public void linkAccount(JSONObject accountDetails) throws Exception 
	{
		try 
		{
			DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
			Row r = new Row(IDM_PS_LINKED_ACCOUNTS_TABLE);
			r.set("LOGIN_ID", accountDetails.get("LOGIN_ID"));
			r.set("APP_CONFIG_ID", accountDetails.get("APP_CONFIG_ID"));
			r.set("USER_NAME", accountDetails.get("USER_NAME"));
			dataobject.addRow(r);
			CommonUtil.getPersistence().add(dataobject);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			throw e;
		}
		return;
	}

	/**
	 * Deletes every linked-account row that matches both configId and loginId; errors are printed
	 * and rethrown.
	 */
	@Override
	public void unLinkAccount(Long loginId, Long configId) throws Exception 
	{
		try 
		{
			Criteria c = new Criteria(Column.getColumn(IDM_PS_LINKED_ACCOUNTS_TABLE, "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
			c = c.and(Column.getColumn(IDM_PS_LINKED_ACCOUNTS_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);		
			CommonUtil.getPersistence().delete(c);
			} 
		catch (Exception e) 
		{
			e.printStackTrace(); 
			throw e;
		}
		return;
	}

	/**
	 * True when at least one row matches both the login and the configuration; an empty result or
	 * any exception gives false.
	 */
	@Override
	public boolean isAccountLinked(Long loginId, Long pSConfigId) 
	{
		try 
		{
			Criteria c = new Criteria(Column.getColumn(IDM_PS_LINKED_ACCOUNTS_TABLE, "APP_CONFIG_ID"), pSConfigId, QueryConstants.EQUAL);
			c = c.and(Column.getColumn(IDM_PS_LINKED_ACCOUNTS_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(IDM_PS_LINKED_ACCOUNTS_TABLE, c);
			if(dataObject.isEmpty()) 
			{
				return false;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns USER_NAME from the first matching row; when no row matches or the lookup fails, the
	 * result stays null.
	 */
	@Override
	public String getLinkedAccountUserName(Long loginId, Long pSConfigId) 
	{
		String username = null;
		try 
		{
			Criteria c = new Criteria(Column.getColumn(IDM_PS_LINKED_ACCOUNTS_TABLE, "APP_CONFIG_ID"), pSConfigId, QueryConstants.EQUAL);
			c = c.and(Column.getColumn(IDM_PS_LINKED_ACCOUNTS_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(IDM_PS_LINKED_ACCOUNTS_TABLE, c);
			Row r = dataObject.getFirstRow(IDM_PS_LINKED_ACCOUNTS_TABLE);
			username = (String)r.get("USER_NAME");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return username;
	}
	
	/**
	 * Disables each enabled application configuration whose id does not appear in the policy
	 * mapping table, that is, one with no assigned policy. A subquery over the mapping table's
	 * APP_CONFIG_ID feeds a NOT IN criterion on IDMFAppConfig, and each match is switched off
	 * through IDMAppConfigurationHandler.
	 */
	public void checkAndDisableUnassignedConf() 
	{
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE));
			selectQuery.addSelectColumn(Column.getColumn(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE, IDMEntityMappingConstants.ASSIGNED_APP_CONFIG_ID));
			DerivedColumn dc = new DerivedColumn("APP_CONFIG_ID", selectQuery);
			// The subquery values are typed BIGINT so that they compare with APP_CONFIG_ID, which
			// is read back as a Long.
			dc.setDataType("BIGINT");
			Criteria crit = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), dc, QueryConstants.NOT_IN);
			crit = crit.and(new Criteria(Column.getColumn("IDMFAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFAppConfig", crit);
			if(!dataObject.isEmpty()) 
			{
				Iterator it = dataObject.getRows("IDMFAppConfig");
				while(it.hasNext()) 
				{
					Row r = (Row) it.next();
					Long appConfigId = (Long)r.get("APP_CONFIG_ID");
					IDMAppConfigurationHandler.setConfigStatus(appConfigId, false);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return;
	}
	/**
	 * Removes the password sync configurations tied to a domain in two steps. First it collects
	 * the APP_CONFIG_ID of every parameter row whose DOMAIN_NAME parameter equals domainName, then
	 * it deletes the IDMFAppConfig rows among those ids. Nothing is deleted when no parameter row
	 * matches, and errors are printed and swallowed.
	 */
	public void deleteADPwdSyncConfiguration(String domainName)
	{
		try 
		{
			ArrayList configIds = new ArrayList();
			Criteria crit = new Criteria(new Column("IDMFAppConfigParams","PARAM_NAME"),"DOMAIN_NAME", QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("IDMFAppConfigParams","PARAM_VALUE"), domainName, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFAppConfigParams", crit);
			if(!dataObject.isEmpty()) 
			{
				Iterator it = dataObject.getRows("IDMFAppConfigParams");
				while(it.hasNext()) 
				{
					Row r = (Row) it.next();
					// Ids are kept as strings so that they can form the String[] value of the IN
					// criterion.
					configIds.add(String.valueOf((Long)r.get("APP_CONFIG_ID")));
				}
			}
			if(configIds.size() > 0)
			{
				String[] configIdsArr = (String[]) configIds.toArray(new String[configIds.size()]);
				// 13 is the AD password sync application id
				crit = new Criteria(new Column("IDMFAppConfig","APP_ID"), 13, QueryConstants.EQUAL);
				// Both conditions must hold, so configurations of other applications carrying the
				// same DOMAIN_NAME parameter are kept.
				crit = crit.and(new Criteria(new Column("IDMFAppConfig","APP_CONFIG_ID"), configIdsArr, QueryConstants.IN));
				CommonUtil.getPersistenceLite().delete(crit);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return;
	}
  	/**
  	 * Fixed JSP paths for rendering the SAML response form and the SAML error page.
  	 */
  	public JSONObject getSamlResponseFormPath()
  	{
  		JSONObject jspPath = new JSONObject();
  		try 
  		{
			jspPath.put("SAML_RESP_FORM_JSP_PATH", "/jsp/selfservice/iamapps/sso/SSOSAMLLogin.jsp");
			jspPath.put("SAML_RESP_ERROR_JSP_PATH", "/jsp/selfservice/iamapps/sso/Error.jsp");
		} 
  		catch (Exception e) 
  		{
			e.printStackTrace();
		}
  		return jspPath;
  	}
  	/**
  	 * IS_VALID_USER starts false. A logged-in account for which isADSSPUser is false gets its
  	 * details stored under the request's SAML_REQ_ID, while any other logged-in account gets
  	 * saml_error set on the request. With no credential, the incoming SAMLRequest and RelayState
  	 * parameters are stored under the same request id instead.
  	 */
  	public JSONObject getUserLoginDetails(HttpServletRequest request)
  	{
  		JSONObject userLoginDetails = new JSONObject();
  		try 
  		{
			userLoginDetails.put( "IS_VALID_USER", false);
			Credential credential = AuthUtil.getUserCredential();
			if( credential != null )
			{
				if( !ADSSPRoleHandler.isADSSPUser(credential.getLoginId()) )
				{
					userLoginDetails.put("USERNAME", credential.getLoginName());
					userLoginDetails.put("DOMAINNAME", credential.getDomainName());
					userLoginDetails.put("LOGINID", credential.getLoginId());
					// OBJECTID comes from the session's POLICY_ID, and postActionOfSAMLLogin reads
					// it back with getLong.
					userLoginDetails.put("OBJECTID", (Long) request.getSession().getAttribute("POLICY_ID"));
					userLoginDetails.put("DIRECTORY_TYPE_ID", getDefaultDirectoryTypeId());
					String samlReqID = (String) request.getAttribute("SAML_REQ_ID");
					SSOSAMLHandler.storeRequestData(samlReqID, "UserLoginDetails", userLoginDetails.toString());
					// Set only after storing succeeds, so a storage failure leaves IS_VALID_USER
					// false.
					userLoginDetails.put("IS_VALID_USER", true);
				}
				else
				{
					request.setAttribute("saml_error", "ads.restapi.error.user_not_authorized" );
				}
			}
			else
			{
				JSONObject samlReqData = new JSONObject();
				if( request.getParameter("SAMLRequest") != null) 
				{
					samlReqData.put("SAMLRequest", request.getParameter("SAMLRequest"));
				}
				if( request.getParameter("RelayState") != null) 
				{
					samlReqData.put("RelayState", request.getParameter("RelayState"));
				}
				// Nothing is stored when neither parameter is present.
				if( samlReqData.length() > 0 )
				{
					String samlReqID = (String) request.getAttribute("SAML_REQ_ID");
					SSOSAMLHandler.storeRequestData(samlReqID, samlReqData);
				}
			}
		} 
  		catch (Exception e) 
		{
			logger.log(Level.INFO, "Exception :: ", e);
		}	
  		return userLoginDetails;
  	}
  	
  	/**
  	 * Invalidates the session when the user's two-factor properties report ENABLED and the
  	 * session's SAML_TFA_EXEMPT attribute reads as true. A missing attribute becomes the string
  	 * "null", which Boolean.valueOf turns into false.
  	 */
  	public void postActionOfSAMLLogin( HttpServletRequest request, JSONObject userLoginDetails )
  	{
  		try 
  		{
  			// A missing username or domain falls back to an empty string before the two-factor
  			// lookup.
  			String userName = userLoginDetails.has("USERNAME") ? userLoginDetails.getString("USERNAME") : "";
			String domainName = userLoginDetails.has("DOMAINNAME") ? userLoginDetails.getString("DOMAINNAME") : "";
			Long objectId = userLoginDetails.getLong("OBJECTID");
			Boolean samlTFAExempt = Boolean.valueOf( String.valueOf( request.getSession().getAttribute("SAML_TFA_EXEMPT") ) );
			JSONObject userTFAProps = TFAHandler.getUserTFAProps(userName, domainName, objectId);
			if( userTFAProps.optBoolean("ENABLED", false) && samlTFAExempt )
			{
				request.getSession().invalidate();
			}
		} 
  		catch (Exception e) 
		{
			e.printStackTrace();
		}
  	}
  	
  	/**
  	 * Formats time in the current user's time zone and locale, using login id 1 when no credential
  	 * is present.
  	 */
  	public String getCustomizedDate( Long time )
  	{
  		Long loginId = 1l;
  		if( AuthUtil.getUserCredential() != null )
  		{
  			loginId  = AuthUtil.getUserCredential().getLoginId();
  		}
  		ResourceBundleMgr rmGr = ResourceBundleMgr.getInstance();
  		return TimeZoneUtil.getTimeInCustomFormat( time, loginId , rmGr.getLocale(rmGr.getUserLocaleId(loginId)) );
  	}
}
