/*
 * Utility methods over the domain configuration tables, the logon-domain and login-attribute
 * tables, and a per-domain value cache. Several getters (domain data and derived table names)
 * first read DomainDatas and, only on a miss, compute or load the value and store it back, so
 * later calls for the same domain skip the work. The query methods read through
 * CommonUtil.getPersistence(), turn rows into JSON or Hashtable results for callers, and write
 * changes back with a single update call per method. Most methods catch every exception, print it
 * and return whatever they had built so far, so callers get empty or partial results instead of
 * errors.
 */
package com.calvodex.adssp.server.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainUtil
{
	/**
	 * Reads one named value for a domain from the DomainDatas cache and loads it through
	 * DomainHandler, keyed by the DOMAIN_NAME column, only on a miss. An empty name means the
	 * default domain; a null name is not replaced, because "".equals(null) is false.
	 */
	public static String getDomainData(String domainName ,String domainData)
	{
		if("".equals(domainName))
		{
			domainName=DomainHandler.getDefaultDomain();
		}
		String domainDataValue = (String) DomainDatas.getInstance().getValue(domainName, domainData);
		if(domainDataValue == null)
		{
			domainDataValue = DomainHandler.getDomainData("DOMAIN_NAME", domainName, domainData);
			DomainDatas.getInstance().setValue(domainName, domainData, domainDataValue);
		}
		return domainDataValue;
	}
	
	/**
	 * Built anew on each call, so callers such as getContainersForExecuteReport and
	 * getDomainShowStatus can combine it with further conditions.
	 */
	public static Criteria getCriteriaForLicensedDomains()
	{
		Criteria criteria=null;
		// domains with a non-empty name
		criteria=new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"),"",1);
		return criteria;
	}
    
    /**
     * Strips one pair of enclosing braces from the last entry of the objectGUID list, in place in
     * the caller's Properties. For example "{ab12-cd34}" becomes "ab12-cd34", while "ab12-cd34" or
     * "{ab12" stay unchanged. The list must be non-empty and its last entry non-empty, otherwise
     * get(-1) or charAt(0) throws.
     */
    public static void changeGuidFormat(Properties userProp) 
    {
        ArrayList guidList = (ArrayList) userProp.get("objectGUID");
        int listSize = guidList.size();
        
        String objectGUID = (String) guidList.get(listSize - 1);
        int length = objectGUID.length() - 1;
        
        // Both ends must match; a brace on only one side leaves the value untouched.
        if(objectGUID.charAt(0) == '{' && objectGUID.charAt(length) == '}')//No I18N
        {
            guidList.set((listSize - 1), objectGUID.substring(1, length));
        }
    }
    
    /**
     * Returns the functional level stored in the domain's configured values, or null when loading
     * them throws.
     */
    public static String getDomainFunctionalLevel(String domainName , Long loginId)
    {
        try
        {
        	Properties domainDetails = DomainHandler.getConfiguredValues(domainName, loginId, null);
            return  domainDetails.getProperty("DOMAIN_FUNCTIONAL_LEVEL");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reads the functional level live from the directory and writes it to ADSMDomainConfiguration
     * only when the stored value is missing or differs ignoring case. The live value is returned
     * whether or not a write happened; it is null when anything before the directory read fails.
     */
    public static String updateDomainFunctionalLevel(String domainName , Long loginId)
    {
        String domainFnLevelFromAD = null;
        try
        {
        	Properties domainDetails = DomainHandler.getConfiguredValues(domainName, loginId, null);
            String domainFnLevelFromDB = domainDetails.getProperty("DOMAIN_FUNCTIONAL_LEVEL");
            NativeError nativeError = new NativeError();
            Properties details = ADHandler.GetDomainDetails(domainDetails, nativeError);
            domainFnLevelFromAD = (String) details.get("DOMAIN_FUNCTIONAL_LEVEL");
            // Skipping the write when the values match avoids a database update on every call.
            if(domainFnLevelFromDB == null || !domainFnLevelFromDB.equalsIgnoreCase(domainFnLevelFromAD))
            {
                Criteria criteria = new Criteria(new Column("ADSMDomainConfiguration" , "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
                DataObject dbObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", criteria);
                // A domain with no configuration row is left unwritten, yet its live level is
                // still returned.
                if(!dbObj.isEmpty())
                {
                    Row r = dbObj.getFirstRow("ADSMDomainConfiguration");
                    r.set("DOMAIN_FUNCTIONAL_LEVEL", domainFnLevelFromAD);
                    dbObj.updateRow(r);
                    CommonUtil.getPersistence().update(dbObj);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return domainFnLevelFromAD;
    }
    
    /**
     * Builds the domain filter for a login: users who pass the ADSSP role check see every domain
     * matched by getCriteriaForLicensedDomains, all others only the domain they logged in to.
     */
    public static Criteria getCritForLoggedInUser(Long loginId)
    {
    	Criteria crit = null;
	    if(ADSSPRoleHandler.isADSSPUser(loginId))
	    {
	    	crit = getCriteriaForLicensedDomains();
	    }
	    else
	    {
	    	Properties logonUserProps = ADAuthHandler.getLoginUserDetails(loginId);
	    	String domainName = logonUserProps.getProperty("LOGIN_DOMAIN_NAME");
	    	crit = new Criteria(Column.getColumn("ADSMDomainConfiguration" , "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
	    }
     
	    return crit;
    }

	public static JSONArray getDropDownDomains() 
	{
		return DomainUtil.getDropDownDomains(false);
	}
	
	/**
	 * Builds the list for the domain drop-down from getDomainShowStatus, keeping only domains
	 * whose display flag is true. The mobile variant reads its own option for the placeholder
	 * entry and filters on MOBILE_DISPLAY_STATUS instead of DISPLAY_STATUS. Entries keep the
	 * display-name order of getDomainShowStatus; on an exception the list holds the entries added
	 * before it.
	 */
	public static JSONArray getDropDownDomains(boolean isMobileShow) 
	{
		JSONArray logonDomainList = new JSONArray();
		try
		{
			JSONArray showList = DomainUtil.getDomainShowStatus();
			String showSelectDom =  isMobileShow ? String.valueOf(MobileUtil.getSelectDomainOption()) : ADSSPPersUtil.getSyMParameter("selectDomainOption");
			// When the option is on, a placeholder entry goes first, carrying a message key as its
			// display name and marked as the selected one.
			if("true".equalsIgnoreCase(showSelectDom)) 
			{
				JSONObject domObj = new JSONObject();
				domObj.put("DOMAIN_FLAT_NAME", "--");
				domObj.put("DOMAIN_DISPLAY_NAME", "adssp.admin.general.custom_disp_settgs.select_domain_disp");
				domObj.put("SELECT_DOMAIN", "true");
				domObj.put("DOMAIN_NAME", "--");
				domObj.put("DOMAIN_DNS_NAME", "--");
				
				logonDomainList.put(domObj);
			}
			String displayStatus = "DISPLAY_STATUS";
			if(isMobileShow)
			{
				displayStatus = "MOBILE_DISPLAY_STATUS";
			}
			for(int i=0; i<showList.length(); i++)
			{
				JSONObject obj = (JSONObject)showList.get(i);
				Boolean show = (Boolean) obj.get(displayStatus);
				if(show)
				{
					JSONObject domProps = new JSONObject();
					domProps.put("DOMAIN_FLAT_NAME", (String) obj.get("DOMAIN_FLAT_NAME"));
					domProps.put("DOMAIN_DISPLAY_NAME", (String) obj.get("DOMAIN_DISPLAY_NAME"));
					domProps.put("DOMAIN_NAME", (String) obj.get("DOMAIN_NAME"));
					domProps.put("DOMAIN_DNS_NAME", (String) obj.get("DOMAIN_DNS_NAME"));
					// With the placeholder present no real domain is marked selected, so only one
					// entry is preselected; without it, the domain's IS_DEFAULT_DOMAIN value
					// decides.
					String selectDomain = "true".equalsIgnoreCase(showSelectDom) ? "false" : (String) obj.get("IS_DEFAULT_DOMAIN");
					domProps.put("SELECT_DOMAIN", selectDomain);
					logonDomainList.put(domProps);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return logonDomainList;
	}
	

	/**
	 * Returns one JSON object per licensed domain that also has an SSPLogonDomains row, sorted by
	 * display name. The inner join drops domains without such a row, so a newly configured domain
	 * does not appear until a logon-domain row is saved for it.
	 */
	public static JSONArray getDomainShowStatus()
	{
		JSONArray logonList  = new JSONArray();
		String tableName = "SSPLogonDomains";
		Table baseTable = Table.getTable("ADSMDomainConfiguration");
		Table joinTable = Table.getTable(tableName);
		try
		{
	        Join join = new Join(baseTable, joinTable, new String[]{"DOMAIN_NAME"}, new String[]{"DOMAIN_NAME"}, Join.INNER_JOIN);
	        SelectQuery sq = new SelectQueryImpl(baseTable);
	        sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
	        sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "IS_DEFAULT_DOMAIN"));
	        sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DISPLAY_NAME"));
	        sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"));
	        sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"));
	        sq.addSelectColumn(Column.getColumn(tableName, "DOMAIN_ID"));
	        sq.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));
	        sq.addSelectColumn(Column.getColumn(tableName, "DISPLAY_STATUS"));
	        sq.addSelectColumn(Column.getColumn(tableName, "MOBILE_DISPLAY_STATUS"));
	        sq.addJoin(join);
	        sq.addSortColumn(new SortColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DISPLAY_NAME"), true));
	        sq.setCriteria(getCriteriaForLicensedDomains());
	        DataObject dobj = CommonUtil.getPersistence().get(sq);
	        Iterator it = dobj.getRows("ADSMDomainConfiguration");
	        while(it.hasNext())
	        {
	        	Row r = (Row) it.next();
	        	String domName = (String) r.get("DOMAIN_NAME");
	        	String domDisplayName = (String) r.get("DOMAIN_DISPLAY_NAME");
	        	String domFlatName  =(String) r.get("DOMAIN_FLAT_NAME");
	        	String isDefault = (String) r.get("IS_DEFAULT_DOMAIN");
	        	String domDnsName = (String) r.get("DOMAIN_DNS_NAME");
				// The joined rows sit in the same DataObject, so the matching logon row is picked
				// out by domain name instead of a second query.
				Criteria crit = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"), domName, QueryConstants.EQUAL);
				Row lR = dobj.getRow(tableName, crit);
				if(lR != null)
				{
					JSONObject obj=new JSONObject();
					obj.put("DOMAIN_NAME", domName);
					obj.put("DOMAIN_DISPLAY_NAME", domDisplayName);
					obj.put("DOMAIN_FLAT_NAME", domFlatName);
					obj.put("DOMAIN_DNS_NAME", domDnsName);
					// A stored value of 1 maps to true and any other value to false.
					obj.put("DISPLAY_STATUS", (((Integer)lR.get("DISPLAY_STATUS")).intValue() == 1) ? true : false);
					// A missing mobile flag counts as shown, so rows that only have DISPLAY_STATUS
					// set still appear on mobile; a stored 0 hides the domain there.
					obj.put("MOBILE_DISPLAY_STATUS", (lR.get("MOBILE_DISPLAY_STATUS") == null ) ? true: ((Integer)lR.get("MOBILE_DISPLAY_STATUS")).intValue() == 1 ? true : false);
					obj.put("IS_DEFAULT_DOMAIN", isDefault);
					logonList.put(obj);
				}
	        }
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return logonList;
	}

	/**
	 * Inserts or updates the SSPLogonDomains row for a domain, setting each column named in
	 * displayStatusKeys to the value at the same index in showStatus. The arrays are parallel:
	 * showStatus must be at least as long as displayStatusKeys, otherwise the index error is
	 * caught and nothing is saved.
	 */
	public static void addUpdateLogonDomains(String domainName, String[] displayStatusKeys, int[] showStatus) 
	{
		String tableName = "SSPLogonDomains";
		try
		{
			Criteria crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get(tableName, crit);
			if(dObj.isEmpty())
			{
				Row row = new Row(tableName);
				row.set("DOMAIN_NAME", domainName);
				for(int index = 0; index < displayStatusKeys.length; index++)
				{
					row.set(displayStatusKeys[index], showStatus[index]);
				}
				dObj.addRow(row);
			}
			else
			{
				Row row = dObj.getFirstRow(tableName);
				for(int index = 0; index < displayStatusKeys.length; index++)
				{
					row.set(displayStatusKeys[index], showStatus[index]);
				}
				dObj.updateRow(row);
			}
			CommonUtil.getPersistence().update(dObj);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the first ADSMDomainGeneralDetails row whose inputColumn equals inputValue and
	 * copies the requested columns into a Hashtable. No match gives an empty table. Hashtable
	 * refuses null values, so a null column throws, which is caught, and the table returned holds
	 * only the columns read before it.
	 */
	public static Hashtable getDomainGenDetails(String inputColumn, String inputValue, String[] outputColumns)
	{
		Hashtable outData = new Hashtable();
		try
		{
			String domGenTable = "ADSMDomainGeneralDetails";
			Criteria domGencrit = new Criteria(Column.getColumn(domGenTable, inputColumn), inputValue, QueryConstants.EQUAL);
			DataObject domGenDObj =  CommonUtil.getPersistence().get(domGenTable, domGencrit);
			if(!domGenDObj.isEmpty())
			{
				Row domGenRow = domGenDObj.getFirstRow(domGenTable);
				for(String column : outputColumns)
				{
					outData.put(column, (String) domGenRow.get(column));
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return outData;
	}
	
	/**
	 * Derives the base name for a domain's own tables and caches it under "domainTableName". The
	 * name is upper-cased and every '-' or '.' is turned into '_' before DBUtil adjusts it to a
	 * valid object name; for example "corp-east.example.com" becomes "CORP_EAST_EXAMPLE_COM"
	 * before that step.
	 */
	public static String getDomainTableName(String domainName)
	{
		String tableName = (String) DomainDatas.getInstance().getValue(domainName, "domainTableName");
        if(tableName == null)
        {
        	String sidTableName = domainName.toUpperCase();
            StringBuffer buf = new StringBuffer();
            for(int i = 0; i < sidTableName.length(); i++)
            {
                if(!(((sidTableName.charAt(i)) == '-') || ((sidTableName.charAt(i)) == '.'))) 
                {
                	buf.append(sidTableName.charAt(i));
                }
                else 
                {
                	buf.append("_");
                }
            }
            tableName = DBUtil.getValidDBObjectName(buf.toString());
            DomainDatas.getInstance().setValue(domainName, "domainTableName", tableName);
        }
        return tableName;
	}
	
	/**
	 * Appends a fixed suffix to the cached base name from getDomainTableName and caches the result
	 * under its own key, so both lookups are skipped on later calls. The group and user variants
	 * below work the same way with their own suffixes and keys.
	 */
	public static String getDomainComputerTableName(String domainName)
	{
		String tableName = (String) DomainDatas.getInstance().getValue(domainName, "domainComputerTableName");
		if(tableName == null)
		{
			tableName = getDomainTableName(domainName)+ "_Computers";
			DomainDatas.getInstance().setValue(domainName, "domainComputerTableName", tableName);
		}
        return tableName;
	}
	
	public static String getDomainGroupTableName(String domainName)
	{
		String tableName = (String) DomainDatas.getInstance().getValue(domainName, "domainGroupTableName");
		if(tableName == null)
		{
			tableName = getDomainTableName(domainName)+ "_Groups";
			DomainDatas.getInstance().setValue(domainName, "domainGroupTableName", tableName);
		}
        return tableName;
	}
	
	public static String getDomainUserTableName(String domainName)
	{
		String tableName = (String) DomainDatas.getInstance().getValue(domainName, "domainUserTableName");
		if(tableName == null)
		{
			tableName = getDomainTableName(domainName)+ "_Users";
			DomainDatas.getInstance().setValue(domainName, "domainUserTableName", tableName);
		}
        return tableName;
	}
	
	/**
	 * Returns every row of SSPLoginAttributes as JSON, in the order the persistence layer gives,
	 * with no filter or sort.
	 */
	public static JSONArray getLoginAttributeList()
	{
		JSONArray loginAttrList =new JSONArray();
		String tableName = "SSPLoginAttributes";
		Table baseTable = Table.getTable(tableName);
		try
		{
	        SelectQuery sq = new SelectQueryImpl(baseTable);
	        sq.addSelectColumn(Column.getColumn(tableName, "LDAP_NAME"));
	        sq.addSelectColumn(Column.getColumn(tableName, "ENABLE_STATUS"));
	        sq.addSelectColumn(Column.getColumn(tableName, "PREDEFINED"));
	        DataObject obj = CommonUtil.getPersistence().get(sq);
	        Iterator it = obj.getRows(tableName);
	        while(it.hasNext())
	        {
	        	Row r = (Row) it.next();
				if (r != null) 
	            {
	            	String ldapName = (String) r.get("LDAP_NAME");
	            	Boolean enableStatus = (Boolean) r.get("ENABLE_STATUS");
	            	Boolean isPredefined = (Boolean) r.get("PREDEFINED");
	            	JSONObject loginAttribute = new JSONObject();
	            	loginAttribute.put("LDAP_NAME", ldapName);
	            	loginAttribute.put("ENABLE_STATUS", enableStatus);
	            	loginAttribute.put("PREDEFINED", isPredefined);
	            	loginAttrList.put(loginAttribute);
	            }
	        }
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return loginAttrList;
	
	}
	
	/**
	 * Saves the given login attributes in one database update: names are gathered first so that
	 * all existing rows are fetched by one IN query. Existing rows only get ENABLE_STATUS changed
	 * and keep their PREDEFINED flag; new names are inserted with both flags. An empty array skips
	 * the query and the update.
	 */
	public static void setLoginAttributeList(JSONArray loginAttrList) {
		String tableName = "SSPLoginAttributes";
		ArrayList<String> ldapNameList = new ArrayList<String>();
		DataObject dObj = null;
		try {
			for (int j = 0; j < loginAttrList.length(); j++) {
				JSONObject loginAttr = (JSONObject) loginAttrList.get(j);
				String ldapName = loginAttr.getString("LDAP_NAME");
				ldapNameList.add(ldapName);
			}
			if (ldapNameList.size() > 0) {
				String[] ldapNameArr = ldapNameList.toArray(new String[ldapNameList.size()]);
				Criteria crit = new Criteria(Column.getColumn(tableName, "LDAP_NAME"), ldapNameArr,QueryConstants.IN);
				dObj = CommonUtil.getPersistence().get(tableName, crit);

				for (int j = 0; j < loginAttrList.length(); j++) 
				{
					JSONObject loginAttr = (JSONObject) loginAttrList.get(j);
					String ldapName = loginAttr.getString("LDAP_NAME");
					Boolean enableStatus = loginAttr.getBoolean("ENABLE_STATUS");
					Boolean isPredefined = loginAttr.getBoolean("PREDEFINED");
					// sAMAccountName is always stored as enabled, whatever the input says.
					if (ldapName.equals("sAMAccountName")) {
						enableStatus = true;
					}
					Criteria crit1 = new Criteria(Column.getColumn(tableName, "LDAP_NAME"), ldapName, QueryConstants.EQUAL);
					// The row is taken from the already fetched DataObject, so no further query
					// runs per entry.
					Row row = dObj.getRow(tableName, crit1);
					if (row == null) 
					{
						Row newRow = new Row(tableName);
						newRow.set("LDAP_NAME", ldapName);
						newRow.set("ENABLE_STATUS", enableStatus);
						newRow.set("PREDEFINED", isPredefined);
						dObj.addRow(newRow);
					} else {
						row.set("ENABLE_STATUS", enableStatus);
						dObj.updateRow(row);
					}
				}
				CommonUtil.getPersistence().update(dObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the first SSPLoginAttributes row with the given LDAP name; when none matches, the
	 * update call runs with nothing to change.
	 */
	public static void deleteFromLoginAttributeList(JSONObject loginAttribute) {
		try {
			String tableName = "SSPLoginAttributes";
			String ldapName = loginAttribute.getString("LDAP_NAME");
			Criteria crit = new Criteria(Column.getColumn(tableName, "LDAP_NAME"), ldapName, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get(tableName, crit);
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow(tableName);
				dObj.deleteRow(row);
			}
			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only for a row with this LDAP name whose PREDEFINED flag is false, so predefined
	 * attributes never count as custom.
	 */
	public static Boolean isCustomLoginAttribute(String ldapName)
	{
		Criteria crit = new Criteria(Column.getColumn("SSPLoginAttributes", "LDAP_NAME"), ldapName, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("SSPLoginAttributes", "PREDEFINED"), false, QueryConstants.EQUAL));
		return isLoginAttributePresent(crit);
	}
	
	public static Boolean isLoginAttributePresent(String ldapName)
	{
		Criteria crit = new Criteria(Column.getColumn("SSPLoginAttributes", "LDAP_NAME"), ldapName, QueryConstants.EQUAL);
		return isLoginAttributePresent(crit);
	}
	
	/**
	 * True when at least one SSPLoginAttributes row matches; false when none does or the query
	 * throws.
	 */
	public static Boolean isLoginAttributePresent(Criteria crit)
	{
		String tableName = "SSPLoginAttributes";
		try 
		{
			DataObject dObj = CommonUtil.getPersistence().get(tableName, crit);
			if(!dObj.isEmpty())
			{
				return true;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Maps each configured domain name to its display name, read through the cached persistence
	 * layer with no filter, so domains outside getCriteriaForLicensedDomains are included too.
	 * org.json's put with a null value removes the key instead of storing it, so a domain without
	 * a display name is absent from the map.
	 */
	public static JSONObject getDomainNameVSDomainDispNameMap()
	{
		JSONObject domNameVSDomDispName = new JSONObject();
		try 
		{
			DataObject dataObject =CommonUtil.getCachedPersistence().get("ADSMDomainConfiguration", (Criteria)null);
			if(!dataObject.isEmpty())
			{
				Iterator it = dataObject.getRows("ADSMDomainConfiguration");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					domNameVSDomDispName.put((String)r.get("DOMAIN_NAME"), (String)r.get("DOMAIN_DISPLAY_NAME"));
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		return domNameVSDomDispName;
	}
	
	/**
	 * For the one named domain, if it passes the licensed filter, maps its name to a one-element
	 * list holding its default naming context. The extra key "dnDomainNameMap" holds the reverse
	 * map from naming context to domain name, and it is added even when no row matched.
	 */
	public static Hashtable getContainersForExecuteReport(String domain)
	{
		Hashtable domainContainer=new Hashtable();
		try
		{
			Criteria criteria=getCriteriaForLicensedDomains();
			criteria=criteria.and(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"),domain,QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", criteria);
			Iterator it=dataObj.getRows("ADSMDomainConfiguration");
			Hashtable hash=new Hashtable();
			while(it.hasNext())
			{
				ArrayList containerList=new ArrayList();
				Row r=(Row)it.next();
				String dn=(String)r.get("DEFAULT_NAMING_CONTEXT");
				String domainName=(String)r.get("DOMAIN_NAME");
				hash.put(dn,domainName);
				containerList.add(dn);
				domainContainer.put(domainName, containerList);
			}
			domainContainer.put("dnDomainNameMap", hash);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainContainer;
	}
	
	/**
	 * Throws an ADSSPException with a message key when the system parameter read first is true and
	 * the domain matches one of two fixed names, ignoring case; otherwise it returns quietly. A
	 * missing parameter yields false from Boolean.valueOf, so nothing is blocked then.
	 */
	public static void restrictZohoDomain(String domainName) throws Exception
	{
		boolean restrictZohoDomain = Boolean.valueOf(ADSSPPersUtil.getSyMParameter("RESTRICT_ZOHO_DOMAIN"));
		if(restrictZohoDomain)
		{
			if("examplecorp".equalsIgnoreCase(domainName) || "branch.corp.example".equalsIgnoreCase(domainName))
			{
				throw new ADSSPException("adssp.login.common.domain_add.error.zoho_domain");
			}
		}
	}
}
