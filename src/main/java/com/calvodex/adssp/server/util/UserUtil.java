/*
 * Static helpers that read and write per-user data for a directory-backed self-service server. The
 * data comes from two sources: database tables, reached through the persistence layer and
 * RelationalAPI, and live directory searches made through ADHandler. Directory reads keyed by a
 * login name pass through getLDAPValues, which keeps a 30-second cache shared by all threads. The
 * cache is made of cachedADValues and cachedADList and is guarded by cacheLock. Many methods catch
 * and print their own exceptions and return a default such as null, false, 0 or an empty
 * container; several directory methods rethrow the server NativeException instead.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.reports.enrollment.EnrollUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.util.CustomPolicyUtil;
import com.calvodex.adssp.server.db.api.QueryGeneratorFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.querygenerator.AuditQueryGenerator;
import com.calvodex.adssp.server.reports.util.PasswordAgeUtil;
import com.calvodex.adssp.server.selfservice.layout.PhotoUploadHandler;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserUtil
{
    private static Logger logger = Logger.getLogger(UserUtil.class.getName());
    /**
     * Default column names: getUsersList reads them from each row, and getSQForUsersList adds them
     * to the select list when queryData has no SELECT_COLUMNS.
     */
    private static String[] usersListProp =  {"SAM_ACCOUNT_NAME","DN_STRING","OU_NAME","OBJECT_GUID"};
    private static final String AAA_LOGIN					 = "AaaLogin";
    private static final String ADSM_USER_GENERAL_DETAILS  	 = "ADSMUserGeneralDetails";
    public static final String LOGIN_ID = "LOGIN_ID";
	public static final String DOMAINNAME = "DOMAINNAME";
	public static final String NAME = "NAME";
    /**
     * Directory cache. Each key is DOMAIN_NAME, one backslash and the login name. Each value is a
     * Properties holding TIME (the millis when it was fetched) and the lower-cased attribute names
     * mapped to value lists. An attribute the directory returned with no values is stored as an
     * empty list, so it still counts as cached.
     */
    public static Properties cachedADValues = new Properties();
    /**
     * Cache keys in insertion order, oldest first. getLDAPValues moves a key to the end each time
     * it writes the key, and trims from the front, so finding expired entries depends on this
     * order.
     */
    public static ArrayList cachedADList = new ArrayList();
    /**
     * Lock held while getLDAPValues trims or updates the cache.
     */
    private static Object cacheLock = new Object();
    /**
     * Table that getAttributeDetailsForActionIds reads, matching rows on MODIFY_ID.
     */
    protected static String ATTRIB_TABLE = "ADSMAttributeDetails";
    
    /**
     * Matches AaaLogin.NAME and DOMAINNAME and returns the first row's OBJECT_GUID. It
     * returns null when nothing matches or on error. The dataset is closed before its connection.
     */
    public static String getUserObjectGUIDFromName(String name, String domainName)
    {
    	DataSet dataset	= null;
    	Connection connection = null;
    	String objectGuid=null;
    	try
    	{
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable(AAA_LOGIN));
			// The inner join pairs each AaaLogin row with the user-details row whose DOMAIN_NAME
			// and SAM_ACCOUNT_NAME equal its DOMAINNAME and NAME. A login that has no matching
			// user-details row therefore returns nothing.
			Join join = new Join(Table.getTable(AAA_LOGIN),Table.getTable(ADSM_USER_GENERAL_DETAILS),new String[] {DOMAINNAME,NAME},new String[] {"DOMAIN_NAME","SAM_ACCOUNT_NAME"},Join.INNER_JOIN);
			sQuery.addJoin(join);
			sQuery.addSelectColumn(Column.getColumn(ADSM_USER_GENERAL_DETAILS, "OBJECT_GUID"));
			Criteria c1 = new Criteria(Column.getColumn(AAA_LOGIN, NAME),name,QueryConstants.EQUAL);
			c1 = c1.and(new Criteria(Column.getColumn(AAA_LOGIN, DOMAINNAME),domainName,QueryConstants.EQUAL));
			sQuery.setCriteria(c1);
    		RelationalAPI relation = RelationalAPI.getInstance();
    		connection = relation.getConnection();
    		dataset = relation.executeQuery(sQuery, connection);
    		// Only the first row is read. The query sets no sort order, so when several rows
    		// match, which GUID comes back is not fixed.
    		if(dataset.next())
    		{
    			objectGuid=dataset.getValue("OBJECT_GUID").toString();
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if(dataset!=null)
    		{
    			try
        		{
        			dataset.close();
        		}
        		catch (Exception e)
        		{
        				e.printStackTrace();
        		}
    		}
    		if(connection!=null)
    		{
    			try
        		{
        			connection.close();
        		}
        		catch (Exception e)
        		{
        			e.printStackTrace();
        		}
    		}
    	}
    	return objectGuid;
    }
    
    /**
     * Copies the list into an array and reads from the live store, not the cached one.
     */
    public static JSONObject getUserPersonal(Long loginId, ArrayList list)
    {
    	String elements[]=new String[list.size()];
    	list.toArray(elements);
    	return getUserPersonal(loginId,elements, false);
	}
    public static JSONObject getUserPersonal(Long loginId, String[] elements)
    {
    	return getUserPersonal(loginId, elements, false);
	}
	/**
	 * Reads the requested columns of the ADMPUsersPersonal row for loginId, or of the login-id-1
	 * row when the user's own row gives no non-null value. Only non-null columns are stored, as
	 * strings. The result stays null when neither row holds any of the columns.
	 */
	public static JSONObject getUserPersonal(Long loginId, String[] elements, Boolean isFrmCache)
	{
		//imp - user will have a set of values.. it may happen that one of the element alone has value and other will not.. so while checking we should check whether any one of the element has value, if set then return whole list of elements else loop to front of array(i.e login Id = 1) & check
		JSONObject hash=null;
		try
		{
			String tN="ADMPUsersPersonal";
			// Lookup order is the user's own row first, then the row of login id 1.
			Long[] userIds={loginId, 1L};
			for(Long userId:userIds)
			{
				Criteria c = new Criteria(Column.getColumn(tN, LOGIN_ID),userId,QueryConstants.EQUAL);
				DataObject o = (isFrmCache?CommonUtil.getCachedPersistence().get(tN, c): CommonUtil.getPersistence().get(tN, c));
				if(!o.isEmpty())
				{
					Row r=o.getFirstRow(tN);
					for(int i=0; i< elements.length;i++)
					{
						Object val = r.get(elements[i]);
						if(val!=null)
						{
							if(hash==null)
							{
								hash=new JSONObject();
							}
							hash.put(elements[i], val.toString());
						}
					}
				}
				// The loop ends once the user's own row supplied any value. It also ends right
				// away when loginId is 1, so that row is not read twice. The second pass runs only
				// when the first pass found nothing, so the values always come from one row.
				// Example: loginId 7 with every requested column null returns the values of row 1.
				if( (hash!=null && userId!=1L) || loginId.equals(1L))
				{								
					break;
				}
			}
			// When the first requested name is THEME_COLOR and no value was found, the first three
			// names get 5499dd, verdana and 10px by position. Such a call must therefore pass at
			// least three names.
			if("THEME_COLOR".equalsIgnoreCase(elements[0]) && hash.optString("THEME_COLOR",null)==null)
			{
				hash.put(elements[0],"5499dd");
				hash.put(elements[1],"verdana");
				hash.put(elements[2],"10px");
			}
			if((Arrays.asList(elements).contains("TIME_ZONE") &&hash.optString("TIME_ZONE",null) == null)||(!ADSSPRoleHandler.isAdminUser(loginId)))
			{ // Non-admin users (and missing time zones) take the timezone, date/time format of the default settings (login id 1)
				hash=getUserPersonalForOperators(hash,tN);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return hash;
	}
	/**
	 * Overwrites TIME_ZONE, DATE_FORMAT and TIME_FORMAT in hash with the values from login id 1's
	 * row, whether or not the caller asked for them. If that row has no time zone, TimeZoneUtil's
	 * system time zone is used. hash is changed in place and also returned.
	 */
	private static JSONObject getUserPersonalForOperators(JSONObject hash, String tN)
	{
		String[] formats={"TIME_ZONE","DATE_FORMAT", "TIME_FORMAT"};
		JSONObject temp=new JSONObject();
		temp=hash;
		try{
			Criteria crit=new Criteria(Column.getColumn(tN, LOGIN_ID),1L,QueryConstants.EQUAL);
			DataObject obj=CommonUtil.getPersistence().get(tN,crit);
			if(!obj.isEmpty())
			{
				Row ro=obj.getFirstRow(tN);
				for(int j=0;j<formats.length;j++)
				{
					Object val=ro.get(formats[j]); 
					if(val==null && formats[j].equalsIgnoreCase("TIME_ZONE")) 
					{
						JSONObject sysTimeZone = TimeZoneUtil.getSystemTimeZone();
						val=sysTimeZone.get("TIME_ZONE");
					}
					// If DATE_FORMAT or TIME_FORMAT is null on row 1, toString throws. The catch
					// then returns hash holding only the formats that were put before that point.
					hash.put(formats[j],val.toString()); 	 
				}
			}
			
		}
		catch(Exception e)
		{
			hash=temp;
			e.printStackTrace();
		}
		return hash;
	}
	/**
	 * Defaults: one value per attribute, matched on samAccountName, cache allowed.
	 */
	public static Properties getUserObjectDetails(String loginName, String domainName,String[] props)
	{
		return getUserObjectDetails(loginName,domainName,props,false);
	}
	/**
	 * needDN true keeps each attribute's whole value list and sets NEED_DN in the domain details
	 * passed to the directory layer.
	 */
	public static Properties getUserObjectDetails(String loginName, String domainName,String[] props, Boolean needDN)
	{
		return getUserObjectDetails(loginName, domainName, props, needDN, "samAccountName");
	}
	public static Properties getUserObjectDetails(String loginName, String domainName,String[] props, Boolean needDN, String uniqueAttribute)
	{
		return getUserObjectDetails(loginName, domainName, props, needDN, uniqueAttribute, false);
	}
	/**
	 * Searches the domain's default naming context for a person user whose uniqueAttribute equals
	 * loginName, then copies the requested attributes of the first hit. It copies the whole value
	 * list when needDN is true and only the first value otherwise. Attributes with no values are
	 * left out, so an empty result means no match or a failed search.
	 */
	public static Properties getUserObjectDetails(String loginName, String domainName,String[] props, Boolean needDN, String uniqueAttribute, boolean realTimeADValue)
	{
		Properties ret = new Properties();
		try 
		{
			ArrayList attributeList = new ArrayList();
			for (int i=0; i<props.length;i++)
			{
				attributeList.add(props[i]);
			}
			// The escaped name goes into the filter and is also the cache key that getLDAPValues
			// builds from loginName.
			loginName= StringUtil.ldapEscape(loginName);
		    String searchString = "(&(objectClass=user)(objectCategory=person)("+uniqueAttribute+"="+loginName+"))";
		    // Domain details are fetched with id 1 on each call. NEED_DN is set on the returned
		    // object before the search.
		    Properties domainDetails = DomainHandler.getConfiguredValues(domainName,new Long(1));
		    if(needDN)
		    {
		        domainDetails.put("NEED_DN", "true");
		    }
		    ArrayList list = new ArrayList();		    
		    try 
		    {
		    	list = getLDAPValues(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString,loginName,realTimeADValue);
		    } 
		    catch (NativeException ne) 
		    {
				ne.printStackTrace();
				// A common-layer NativeException is not rethrown. Its code and message are
				// returned as ERR_CODE and ERR_MSG, which sets a failed search apart from a
				// missing user.
				String errVal = ne.getExceptionCode();
				ret.put("ERR_CODE", errVal);
				String errMsg = ne.getExceptionMsg();
				ret.put("ERR_MSG", errMsg);
			} 
		    catch (Exception e) 
		    {
		    	e.printStackTrace();
		    }
		    if(list.size()>0)
		    {
		        // Only the first entry is used when the filter matches several objects.
		        Properties p = (Properties)list.get(0);
		        for(int i=0; i<props.length;i++)
		        {
		            ArrayList values = (ArrayList)p.get(props[i]);
		            if((values!=null)&&(values.size()>0))
		            {
		            	if(needDN)
		            	{
		            		ret.put(props[i], values);
		            	}
		            	else
		            	{
		            		ret.put(props[i], values.get(0));
		            	}
		            }
		        }
		    }		    
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    	return ret;
	}
	/**
	 * Resolves a login name that may be any enabled login attribute or a domain\name or
	 * name@suffix form. With checkOtherLoginAttributes false, a qualified name is rewritten only
	 * if it resolves to domainName, and the samAccountName lookup is used. With true, it searches
	 * all enabled non-UPN login attributes in one filter. If UPN login is enabled and the input is
	 * qualified, it also searches the resolved samAccountName and merges any new accounts.
	 * multipleAccountsMatched reports whether more than one account was found.
	 */
	public static Properties getUserObjectDetails( String loginName, String domainName, String[] props, Boolean needDN, Boolean checkOtherLoginAttributes) throws Exception
	{
		   Properties ret = new Properties();
		   // Starts false. It is set true only when the merged list holds more than one entry.
		   ret.put("multipleAccountsMatched",false);
		   int backSlashindex = loginName.indexOf("\\");
		   int atIndex = loginName.indexOf("@");
		   String loginNameUPN = loginName;
		   if(checkOtherLoginAttributes)
		   {			   
			   Boolean isUpnPresent = false;
			   Boolean isSamAccountNamePresent = false;
			   ArrayList ldapAttributes = new ArrayList();
			   ArrayList list = new ArrayList();
			   // Splits the configured login attributes. The first userPrincipalName entry only
			   // sets isUpnPresent, and each enabled entry that reaches the else branch is added
			   // to the directory filter.
			   JSONArray loginAttrList = DomainUtil.getLoginAttributeList();
			   for(int j=0; j<loginAttrList.length();j++)
			   {
				   JSONObject p = loginAttrList.getJSONObject(j);
				   String ldapName = p.optString("LDAP_NAME");
				   Boolean enableStatus = p.optBoolean("ENABLE_STATUS");
				   if(ldapName.equals("userPrincipalName") && (isUpnPresent !=true))
				   {
					   if(enableStatus == true)
					   {
						   isUpnPresent =true;
					   }
					   else
					   {
						   isUpnPresent = false;						   
					   }
				   }
				   else
				   {
					   if(enableStatus == true)
					   {
						   ldapAttributes.add(ldapName);
					   }
				   }				  
			   }
			   try 
			   {
				   ArrayList attributeList = new ArrayList();
				   for (int i=0; i<props.length;i++)
				   {
					   if(props[i].equalsIgnoreCase("samAccountName"))
					   {
						   isSamAccountNamePresent = true;
					   }
					   attributeList.add(props[i]);
				   }
				   // samAccountName is always requested, because the duplicate check and the log
				   // message below read its first value from every result.
				   if(isSamAccountNamePresent == false)
				   {
					   attributeList.add("samAccountName");
				   }
				   if(ldapAttributes.size()>0)
				   {
					   loginName= StringUtil.ldapEscape(loginName);
					   StringBuilder query = new StringBuilder();
					   query.append("(&(objectClass=user)(objectCategory=person)");
					   // Builds one OR over the attributes. Example: with mail and employeeID
					   // enabled and input jdoe, the filter is
					   // (&(objectClass=user)(objectCategory=person)(|(mail=jdoe)(employeeID=jdoe))).
					   // loginName now holds the escaped text, while loginNameUPN keeps the raw
					   // input.
					   for(int index = 0; index < ldapAttributes.size(); index++)
					   {
						   if( index == 0)
						   {
							   query.append("(|");
						   }
						   query.append("("+ldapAttributes.get(index)+"="+loginName+")");
						   if(index == ldapAttributes.size()-1)
						   {
							   query.append("))");
						   }
					   }
					   String searchString = query.toString();
					   Properties domainDetails = DomainHandler.getConfiguredValues(domainName,new Long(1));
					    if(needDN)
					    {
					        domainDetails.put("NEED_DN", "true");
					    }
					    try 
					    {
					    	// loginName is passed as null, which keeps this multi-attribute search
					    	// out of the shared cache for both reading and writing.
					    	list = getLDAPValues(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString,null,false);
					    	if(list.size()>0)
						    {
					    		ret.put("domainName", domainName);
						    }
					    } 
					    catch (com.calvodex.adssp.server.exception.NativeException ne) 
					    {
							ne.printStackTrace();
							throw ne;
						} 
					    catch (Exception e) 
					    {
					    	e.printStackTrace();
					    }
				   }
				   // The UPN search runs only when UPN login is enabled, the raw input contains @
				   // or a backslash, and the attribute search found at most one account.
				   if((isUpnPresent == true) && (atIndex != -1 || backSlashindex != -1) &&(list.size()<=1))	
				   {
					    Hashtable names = getLogonNameFromUPN(loginNameUPN);
					    // The resolved domain must equal domainName, ignoring case. A name that
					    // resolves to another domain is not searched here.
					    if(names.get("userName")!="" && names.get("domainName")!="" && domainName.equalsIgnoreCase((String)names.get("domainName")))
						{
							loginName = (String)names.get("userName");
							domainName = (String)names.get("domainName");
							StringBuilder query = new StringBuilder();
							query.append("(&(objectClass=user)(objectCategory=person)");
							query.append("(samAccountName="+StringUtil.ldapEscape(loginName)+"))");
							String searchString = query.toString();
						    Properties domainDetailsUPN = DomainHandler.getConfiguredValues(domainName,new Long(1));
						    if(needDN)
						    {
						    	domainDetailsUPN.put("NEED_DN", "true");
						    }
						    ArrayList listUPN = new ArrayList();
						    try 
						    {
						    	listUPN = getLDAPValues(domainDetailsUPN, domainDetailsUPN.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString,loginName,false);
						    	// domainName is recorded from this search only when the attribute
						    	// search found nothing.
						    	if(list.size()==0 && listUPN.size()>0)
							    {
						    		ret.put("domainName", domainName);
							    }
						    	/******* for removing same eligible account from matched list ****************/
						    	String samAccNameList = "";
						    	// Only the first attribute-search account is compared by
						    	// samAccountName. A UPN hit with the same name is skipped, and
						    	// every other UPN hit is appended.
						    	if(list.size()>0)
							    {
							        Properties p = (Properties)list.get(0);
						        	 ArrayList values = (ArrayList)p.get("samAccountName");
						        	 samAccNameList = (String) values.get(0);
							    }
						         for(int k=0; k<listUPN.size();k++)
							     {
						        	 Properties pUPN = (Properties)listUPN.get(k);
						        	 ArrayList valuesUPN = (ArrayList)pUPN.get("samAccountName");
						        	 String samAccNameListUPN = (String) valuesUPN.get(0);
						        	 if(!samAccNameList.equals(samAccNameListUPN))
						        	 {
						        		 list.add(listUPN.get(k));
						        	 }						            	
							     }
						    } 
						    catch (com.calvodex.adssp.server.exception.NativeException ne) 
						    {
								ne.printStackTrace();
							} 
						    catch (Exception e) 
						    {
						    	e.printStackTrace();
						    }
						}
				   }
				   // Logs the samAccountNames joined by comma and space, for example jdoe, jdoe2.
				   if(list.size()>1)
				   {
					   ret.put("multipleAccountsMatched",true);
					   String names ="";
					   for(int i=0; i < list.size() ; i++)
					   {
						   Properties p = (Properties)list.get(i);
						   ArrayList values = (ArrayList)p.get("samAccountName");
						   names= names + ((String) values.get(0));
						   if(i!= (list.size()-1))
						   {
							   names = names + ", ";
						   }
					   }
					   logger.log(Level.INFO,"Multiple accounts with the names : [ "+ names +" ] matched with the entered criteria.");
				   }
			       // Details come from the first entry of the merged list. That is the
			       // attribute-search hit whenever there was one.
			       if(list.size()>0)
				   {
				       Properties p = (Properties)list.get(0);
				       for(int i=0; i<props.length;i++)
				       {
				           ArrayList values = (ArrayList)p.get(props[i]);
				           if((values!=null)&&(values.size()>0))
				           {
				           	if(needDN)
				           	{
				           		ret.put(props[i], values);
				           	}
				           	else
				           	{
				           		ret.put(props[i], values.get(0));
				           	}
				           }
				       }
				   }
			   }
			   catch (Exception e) 
			   {
			   	e.printStackTrace();
			   }			   
		   }
		   else
		   {
			   // Example: CORP\jdoe with domainName corp.local goes through getLogonNameFromUPN.
			   // If that resolves to corp.local, the lookup uses jdoe; otherwise the input is
			   // searched unchanged.
			   if (atIndex != -1 || backSlashindex != -1 )	
			   {
				    Hashtable names = getLogonNameFromUPN(loginNameUPN);
				    if(names.get("userName")!="" && names.get("domainName")!="" && domainName.equalsIgnoreCase((String)names.get("domainName")))
					{
						loginName = (String)names.get("userName");
						domainName = (String)names.get("domainName");
					}
			   }
			   // Delegates to the needDN overload, which searches samAccountName with the cache
			   // allowed. That call returns a new Properties, so the flag is put again.
			   ret  =  getUserObjectDetails(loginName,domainName,props, needDN);
			   ret.put("multipleAccountsMatched",false);
		   }
	   return ret;
	}
	/**
	 * Same lookup, matched on samAccountName.
	 */
	public static Properties getObjValList(String loginName, Properties properties,ArrayList attrList)
	{
		return getObjValList(loginName, properties, attrList, "samAccountName");
	}
	/**
	 * Searches for a person entry that is a user or a contact. It returns the Properties of the
	 * first hit, mapping attribute names to value lists, as getLDAPValues returns it. The result
	 * is empty on no match. On a common-layer NativeException it holds only eSTATUS, set to the
	 * error message.
	 */
	public static Properties getObjValList(String loginName, Properties properties, ArrayList attrList, String uniqueAttribute)
	{
		Properties ret = new Properties();
		try 
		{
			loginName = StringUtil.ldapEscape(loginName);
		    String searchString = "(&(|(objectClass=user) (objectClass=contact))(objectCategory=person)("+uniqueAttribute+"="+loginName+"))";
		    
		    ArrayList list = null;
		    boolean realTime = false; 		    
		    try 
		    {
		    	// A Boolean REAL_TIME of true in properties skips the cache read; the directory
		    	// result is still written to the cache.
		    	if((properties.get("REAL_TIME")!=null)&&((Boolean)properties.get("REAL_TIME")))
		    	{
		    		realTime = true;
		    	}
		    	list = getLDAPValues(properties, properties.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString,loginName,realTime);
		    } 
		    catch (NativeException ne) 
		    {
				ne.printStackTrace();
				String estatus=ne.getExceptionMsg();
				ret.put("eSTATUS", estatus);
			} 
		    catch (Exception e) 
		    {
		    	e.printStackTrace();
		    }
		    if((list!=null)&&(list.size()>0))
		    {
		        ret = (Properties)list.get(0);
		    }
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    	return ret;
	}
	
	/**
	 * Returns USER_ID of the AaaLogin row for this name and domain. An unknown user is added
	 * first, so the call can write to the store.
	 */
	public static Long getUserId(String samAccountName, String domainName) throws Exception {
		Long authorizedId = null;
		Criteria crit = new Criteria(new Column("AaaLogin", "NAME"), samAccountName, QueryConstants.EQUAL, false );
		crit = crit.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
		DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("AaaLogin", crit);
		// Unknown users are added first so that a user id exists for them
		if (obj.isEmpty()) {
			// The new USER_ID comes from the AaaLogin row of the account read back through
			// ADAuthHandler after the add.
			ADSSPUserHandler.addDomainUser(samAccountName, domainName);
			DataObject accountDO = ADAuthHandler.getAccountDO(samAccountName, domainName, "System");
			Row r = accountDO.getRow("AaaLogin");
			authorizedId = (Long) r.get("USER_ID");
		} else {
			Row r = obj.getFirstRow("AaaLogin");
			authorizedId = (Long) r.get("USER_ID");
		}
		return authorizedId;
	}
	
	/**
	 * Returns null when no login row has this LOGIN_ID.
	 */
	public static Long getUserId(Long loginId) throws Exception {
		Criteria crit = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL, false );
		Long authorizedId = null;
		DataObject obj = CommonUtil.getPersistence().get("AaaLogin", crit);
		if (!obj.isEmpty()) {
			Row r = obj.getFirstRow("AaaLogin");
			authorizedId = (Long) r.get("USER_ID");
		}
		return authorizedId;
	}


	/**
	 * Writes each entry of hash as a column of the ADMPUsersPersonal row for loginId, updating the
	 * row if it exists and inserting one otherwise. Values are cast to String, so a non-string
	 * value throws, and the error is only printed.
	 */
	public static void setUserPersonal(Long loginId,Hashtable hash)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal", LOGIN_ID),loginId,QueryConstants.EQUAL);
			DataObject o = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);
			// hash is changed: TEMP_PWD is added as - when absent, so an update without it
			// overwrites a stored temporary password with -.
			if(!hash.containsKey("TEMP_PWD"))
			{
				hash.put("TEMP_PWD","-");
			}
			if(!o.isEmpty())
			{
				Row r = o.getFirstRow("ADMPUsersPersonal");
				Enumeration e = hash.keys();
				while(e.hasMoreElements())
				{
					String key = (String)e.nextElement();
					String value = (String)hash.get(key);
					r.set(key,value);
				}
				o.updateRow(r);
				com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(o);
			}
			else
			{
				// The new row gets only the columns present in hash; loginId is used only for the
				// lookup.
				Row r = new Row("ADMPUsersPersonal");
				Enumeration e = hash.keys();
				while(e.hasMoreElements())
				{
					String key = (String)e.nextElement();
					String value = (String)hash.get(key);
					r.set(key,value);
				}
				o.addRow(r);
				com.calvodex.ads.fw.util.CommonUtil.getPersistence().add(o);
			}
		}
		catch(Exception e)
			{
				e.printStackTrace();
			}
	}

	/**
	 * Returns all AaaLogin columns of the account as a JSON object, or an empty object when there
	 * is no row or the read fails. A column whose value is null does not appear, because
	 * JSONObject.put with null removes the key.
	 */
	public static JSONObject getUserAccountDetails(String name, String domainName)  
	{
		JSONObject accountDO = null;
		try {
			accountDO = new JSONObject();
			Criteria c = new Criteria(Column.getColumn(AAA_LOGIN, NAME), name, QueryConstants.EQUAL);
    		c = c.and( new Criteria(Column.getColumn(AAA_LOGIN, DOMAINNAME), domainName, QueryConstants.EQUAL));
			DataObject dataObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get( AAA_LOGIN, c);	
			if(!dataObj.isEmpty())
			{
				Row row = dataObj.getFirstRow(AAA_LOGIN);
				Iterator columnsIterator = row.getColumns().iterator();
				while(columnsIterator.hasNext())
				{
					String columnName = (String)columnsIterator.next();
					Object colValue = row.get(columnName);
					accountDO.put(columnName, colValue);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return accountDO;
	}
    
	/**
	 * Copies the given AaaLogin columns of the login into userProps and returns it.
	 */
	public static JSONObject getUserDetailsFromLoginId(Long loginId, String[] columns, JSONObject userProps) throws Exception
	{
		// userProps is returned unchanged when no login row exists. A null column value removes
		// that key from it.
		Criteria c = new Criteria(Column.getColumn(AAA_LOGIN,LOGIN_ID), loginId, QueryConstants.EQUAL);
		DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(AAA_LOGIN, c);
		if(!obj.isEmpty())
		{
			Row r = obj.getFirstRow(AAA_LOGIN);
			for(String column : columns)
			{
				userProps.put(column, r.get(column));
			}
		}
		return userProps;
	}
	
	/** The login name (sAMAccountName) of the login; null if there is no such login. */
	public static String getSamAccountNameByLoginId(Long loginId)
	{
		return (String)ADSSPUserHandler.getUser(loginId).get(NAME);
	}
	
	/**
	 * Resolves loginId to NAME and DOMAINNAME and delegates to the name-based overload. Returns
	 * null for an unknown login or on error.
	 */
	public static String getReqUserAttribute(Long loginId, String columnName)
	{
		String ret = null;
		try
		{
			Criteria c = new Criteria(Column.getColumn(AAA_LOGIN,LOGIN_ID), loginId, QueryConstants.EQUAL);
			DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(AAA_LOGIN, c);
			if(!obj.isEmpty())
			{
				Row r = obj.getFirstRow(AAA_LOGIN);
				String domainName = (String)r.get(DOMAINNAME);
				String samAccName  = (String)r.get("NAME");
				ret  = getReqUserAttribute(samAccName, domainName, columnName);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Reads one column of the user's row in the domain's user table. Only PSO_RESULTANT falls back
	 * to a live directory read of msDS-ResultantPSO when the table gives no value. The value is
	 * cast to String, so a non-string column throws and yields null.
	 */
	public static String getReqUserAttribute(String samAccName, String domainName, String columnName)
	{
		String ret = null;
		try
		{
			String tableName = DomainUtil.getDomainUserTableName(domainName);
			Criteria cr = new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"), samAccName, QueryConstants.EQUAL);
			DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName, cr);
			if(!dObj.isEmpty())
			{
				Row row = dObj.getFirstRow(tableName);
				String colVal = (String)row.get(columnName);
				if(colVal!=null)
				{
					ret = colVal;
				}
			}
			
			if(ret == null && columnName.equalsIgnoreCase("PSO_RESULTANT"))
			{
		    	Properties domainDetails = DomainHandler.getConfiguredValues(domainName,new Long(1));
				ArrayList<String> attrList = new ArrayList<String>();
				attrList.add("objectSID");
				attrList.add("samAccountName");
				attrList.add("msDS-ResultantPSO");
				String searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName="+StringUtil.ldapEscape(samAccName)+"))";
				// This read goes straight to ADHandler, bypassing the cache. An empty result makes
				// get(0) throw, which the catch turns into null.
				ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"),attrList,searchString);
				Properties p = (Properties)list.get(0);
		    	if(p.get("msDS-ResultantPSO") != null)
		    	{
		    		ret  = (String)((ArrayList)p.get("msDS-ResultantPSO")).get(0);
		    	}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Same single-column read as the name-based overload, but keyed on DN_STRING and with no
	 * directory fallback.
	 */
	public static String getReqUserAttributeWithDn(String dnString, String domainName, String columnName)
	{
		String ret = null;
		try
		{
			String tableName = DomainUtil.getDomainUserTableName(domainName);
			Criteria cr = new Criteria(Column.getColumn(tableName,"DN_STRING"), dnString, QueryConstants.EQUAL);
			DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName, cr);
			if(!dObj.isEmpty())
			{
				Row row = dObj.getFirstRow(tableName);
				String colVal = (String)row.get(columnName);
				if(colVal!=null)
				{
					ret = colVal;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Fetches an object by GUID using the domain's unauthenticated details. Returns null on any
	 * failure.
	 */
	public static Properties getObjectDetails(String objectGUID, String domainName,ArrayList attrList,boolean needDN)
	{
		Properties objDetails = null;
		try
		{
			Properties domainProps = DomainHandler.getUnAuthenticatedDomainDetails(domainName,"DOMAIN_NAME");
			// Passes the text between the first { and the last }, so {ab-12} becomes ab-12. A GUID
			// without a closing brace gives substring(0, -1), which throws, and the method returns
			// null.
			objDetails= ADHandler.getObjectFromGUID(domainProps,objectGUID.substring(objectGUID.indexOf("{")+1,objectGUID.lastIndexOf("}")),attrList,needDN);		
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
		return objDetails;		
	}	
	
	/**
	 * Runs a directory search under the domain's DEFAULT_NAMING_CONTEXT with a per-account cache.
	 * A cached answer is used only when loginName is non-null, realTime is false, the entry is
	 * under 30 seconds old and it holds every requested attribute. Otherwise it queries ADHandler,
	 * stores the first hit's values in the cache and returns the directory layer's list unchanged.
	 */
	public static ArrayList getLDAPValues(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString, String loginName,boolean realTime) throws Exception 
	{
		Boolean needADCall=false;
		// Trims before each lookup by probing every 500th key in insertion order. Each probe whose
		// TIME is 30 s or older moves the cut point to that position, and the first fresh probe
		// stops the scan. Example: with 1,700 keys, stale at 500 and 1,000 and fresh at 1,500, the
		// first 1,000 keys are dropped. This depends on older entries sitting nearer the front.
		synchronized (cacheLock) 
		{
			int deleteEndIndex=0;
			for(int i=1;cachedADList.size()>i*500;i++)
			{
				Properties p=(Properties)cachedADValues.get(cachedADList.get(i*500));
				long t=(Long)p.get("TIME");
				if((t+30000L)>System.currentTimeMillis())
				{
					break;
				}
				deleteEndIndex=i*500;
			}
			if(deleteEndIndex!=0)
			{
				// subList is a view of cachedADList. The keys are removed from the map first, then
				// the same elements from the list.
				List<String> list=cachedADList.subList(0,deleteEndIndex);
				cachedADValues.keySet().removeAll(list);
				cachedADList.removeAll(list);
			}
			// Hard cap: above 5,000 keys the oldest 1,000 are dropped regardless of age.
			if(cachedADList.size()>5000)
			{
				List<String> list=cachedADList.subList(0,1000);
				cachedADValues.keySet().removeAll(list);
				cachedADList.removeAll(list);
			}
		}
		// Read outside cacheLock. The key joins DOMAIN_NAME and the name with one backslash, for
		// example corp.local\jdoe.
		Properties prop=loginName!=null?(Properties)cachedADValues.get(domainDetails.getProperty("DOMAIN_NAME")+"\\"+loginName):null;
		if(prop!=null && !realTime)
		{
			long time=(Long)prop.get("TIME");
			// Fresh means fetched less than 30,000 ms ago. Any requested attribute missing from a
			// fresh entry, checked by its lower-cased name, forces a directory call.
			if((time+30000L)>System.currentTimeMillis())
			{
				for(int i=0; i<attributeList.size();i++)
				{
					if(prop.get(((String)attributeList.get(i)).toLowerCase())==null)
					{
						needADCall=true;
						break;
					}
				}
			}
			else
			{
				// A stale entry is dropped so that a new one, with the current TIME, is built
				// below.
				prop=null;
				needADCall=true;
			}
			
			if (!needADCall){
				// Serves from the cache: each value list is copied, so callers cannot change the
				// cached lists. Attributes whose cached list is empty are left out, as if they had
				// no values. Names are put back in the caller's spelling.
				Properties newProp = new Properties();
				for(int i=0; i<attributeList.size();i++)
				{
					ArrayList list=new ArrayList();
					list.addAll((ArrayList)prop.get(((String)attributeList.get(i)).toLowerCase()));
					if(list.size()>0)
					{
						newProp.put(attributeList.get(i), list);
					}
				}
				ArrayList LDAPValueList = new ArrayList();
				LDAPValueList.add(newProp);
				return LDAPValueList;
			}
			
		}
		if((prop!=null)&&(!needADCall)&&(!realTime))
		{
			return null;
		}
		else if(prop==null)
		{
			// New entry: TIME is stamped before the search. The old key is removed from the order
			// list so it is re-appended at the end below.
			prop=new Properties();
			prop.put("TIME", System.currentTimeMillis());
			if(loginName!=null)
			{
				synchronized (cacheLock)
				{
					cachedADList.remove(domainDetails.getProperty("DOMAIN_NAME")+"\\"+loginName);
				}
			}
		}
		ArrayList list = new ArrayList();
		// Only the first hit's values are cached. Every requested attribute gets a lower-cased
		// key, with an empty list when the directory returned none. An entry that is refilled or
		// read in real time keeps its original TIME.
		list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"),attributeList,searchString);
        if(list.size()>0)
        {
        	Properties p = (Properties)list.get(0);
            for(int i=0; i<attributeList.size();i++)
            {
                ArrayList values = (ArrayList)p.get((String)attributeList.get(i));
                if((values!=null)&&(values.size()>0))
                {
    	       	    prop.put(((String)attributeList.get(i)).toLowerCase(),values);
                }
                else
                {
                	prop.put(((String)attributeList.get(i)).toLowerCase(),new ArrayList());
                }
            }
        }
        // The key is moved to the end of the order list and the entry stored under the lock. This
        // happens even when the search found nothing, in which case the entry holds only TIME.
        if(loginName!=null)
        {
        	synchronized (cacheLock)
        	{
        		cachedADList.remove(domainDetails.getProperty("DOMAIN_NAME")+"\\"+loginName);
        		cachedADList.add(domainDetails.getProperty("DOMAIN_NAME")+"\\"+loginName);
        		cachedADValues.put(domainDetails.getProperty("DOMAIN_NAME")+"\\"+loginName,prop);
        	}
        }
		return list;
	}
	
	/*
	 * returns the sam account names of the users with the given object GUIDs
	 */
	public static ArrayList getUsersArrayFromGUID(ArrayList selectedUsers,String domainName)
	{
		ArrayList usersList = new ArrayList(); 
		try     	
    	{
    		String[] users = (String[])selectedUsers.toArray(new String[selectedUsers.size()]);
    		String userTN = "ADSMUserGeneralDetails";
    		// Unknown GUIDs are skipped. Names come back in the order the store returns rows, not
    		// the order of selectedUsers.
    		Criteria criteria = new Criteria(Column.getColumn(userTN, "OBJECT_GUID"),users,QueryConstants.IN,false);
    		SelectQuery selectQuery = new SelectQueryImpl(new Table(userTN));
    		selectQuery.addSelectColumn(Column.getColumn(userTN, "OBJECT_GUID"));
    		selectQuery.addSelectColumn(Column.getColumn(userTN, "SAM_ACCOUNT_NAME"));
    		selectQuery.setCriteria(criteria);
    		DataObject obj=com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(selectQuery);
        	if(!obj.isEmpty())
        	{
        		Iterator it = obj.getRows(userTN);
        		while (it.hasNext())
        		{
        			Row r = (Row) it.next();
        			String sAN = (String)r.get("SAM_ACCOUNT_NAME");
        			usersList.add(sAN);
        		}
		    }	
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
		return usersList;
	}
	
	/**
	 * Reads objectSID through getLDAPValues, so it shares the 30-second cache. Returns null when
	 * no user matches or on error.
	 */
	public static String getSID(String domainName, String logonName)
	{
		String sid =null;
		try
		{
			Properties properties =DomainHandler.getUnAuthenticatedDomainDetails(domainName,"DOMAIN_NAME");
		    ArrayList attrList = new ArrayList();
		    attrList.add("objectSID");
		    String searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName="+StringUtil.ldapEscape(logonName)+"))";
		    ArrayList list = null;		    
		    try 
		    {
		    	list = getLDAPValues(properties, properties.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString,logonName,false);
		    } 
		    catch (com.calvodex.adssp.server.exception.NativeException ne) 
		    {
				ne.printStackTrace();
			} 
		    catch (Exception e) 
		    {
		    	e.printStackTrace();
		    }
			if((list!=null)&&(list.size()>0))
			{
				Properties props = (Properties)list.get(0);
				ArrayList sidList = (ArrayList)props.get("objectSID");
				// The value is read under the key objectSID as requested; on a cache hit
				// getLDAPValues puts that spelling back.
				sid =(String)sidList.get(0);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return sid;
	}
	
	/**
	 * Returns the user's whole row from the domain user table, or null when there is none or the
	 * read fails.
	 */
	public static Row getSIDRow(String domainName, String logonName)
	{
		Row r = null;
		try
		{
			String tableName = CommonUtil.getDomainUserTableName(domainName);
      	    Criteria c = new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),logonName, QueryConstants.EQUAL);
   		    DataObject obj1 = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName,c);
   		    if(!obj1.isEmpty())
   		    {
   		    	r = obj1.getFirstRow(tableName);
   		    }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * Returns the first value of one attribute, or null.
	 */
	public static String getObjectString(String loginName, Properties properties, String ldapName)
	{
		String string = null;
		try
		{
			ArrayList attList = new ArrayList();
			attList.add(ldapName);
			ArrayList disList = (ArrayList) UserUtil.getObjValList(loginName, properties, attList).get(ldapName);
			// On no match the lookup gives no list and isEmpty throws; the catch returns null.
			if(!disList.isEmpty())
			{
				string = (String) disList.get(0);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return string;
	}
	
	/**
	 * Reads distinguishedName from the directory, through the cache, and lower-cases it. When
	 * nothing is found, toLowerCase on null throws and the method returns null.
	 */
	public static String getUserDNFrmAD(String domainName, String samAccName)
	{
		try
		{
			Properties properties =DomainHandler.getUnAuthenticatedDomainDetails(domainName,"DOMAIN_NAME");
			return getObjectString(samAccName,properties,"distinguishedName").toLowerCase();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Prefers DN_STRING from the domain user table and falls back to the directory. Both results
	 * are lower-cased, and any failure gives null.
	 */
	public static String getUserDNFrmDB(String domainName, String samAccName)
	{
		try
		{
			String tableName = CommonUtil.getDomainUserTableName(domainName);
			Criteria crit = new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),samAccName, QueryConstants.EQUAL,false);
			DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName,crit);
			if(!obj.isEmpty())
			{
				Row r = obj.getFirstRow(tableName);
				String userDN = (String)r.get("DN_STRING");
				return userDN.toLowerCase();
			}
			else
			{
				return getUserDNFrmAD(domainName, samAccName).toLowerCase();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns distinguishedName, objectGUID and displayName, keyed by their directory names, from
	 * the user table; null columns are skipped. Only when the table has no row is the directory
	 * queried, using the same keys with first values only.
	 */
	public static Properties getUserData(String domainName, String samAccName)
	{
		Properties userPro =new Properties();
		try
		{
			String[] ldapNames = new String[]{"distinguishedName","objectGUID","displayName"};
			String[] colNames = new String[]{"DN_STRING","OBJECT_GUID","DISPLAY_NAME"};
			String tableName = CommonUtil.getDomainUserTableName(domainName);
			Criteria crit = new Criteria(Column.getColumn(tableName,"SAM_ACCOUNT_NAME"),samAccName, QueryConstants.EQUAL,false);
			DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName,crit);
			if(!obj.isEmpty())
			{
				Row r = obj.getFirstRow(tableName);
				for(int i =0;i<colNames.length;i++)
				{
					if(r.get(colNames[i])!=null)
					{
						userPro.setProperty(ldapNames[i],(String)r.get(colNames[i]));
					}
				}
			}
			else
			{
				userPro = UserUtil.getUserObjectDetails(samAccName,domainName,ldapNames);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return userPro;
	}
	
    /**
     * Joins all enrolled contact values of the login into two strings, each value followed by a
     * comma, for example v1,v2, with an empty string when there are none. Rows are sorted newest
     * ENROLLED_TIME first. Rows of another CONTACT_MODE are ignored. A null CONTACT_MODE throws,
     * which ends the loop and keeps the values collected so far.
     */
    public static JSONObject getMailMobileData(Long loginId, Boolean isFromCache) throws Exception {
    	JSONObject contactDetails = new JSONObject();
		String mailIds="";
		String mobileNumbers="";
    	try {
    		String tableName = "SSPVerificationCodeEnrollment";
    		Criteria c = new Criteria(Column.getColumn(tableName, LOGIN_ID),loginId, QueryConstants.EQUAL);
    		DataObject dataObject = (isFromCache ? CommonUtil.getCachedPersistence().get(tableName, c) : CommonUtil.getPersistence().get(tableName, c));
    		dataObject.sortRows(tableName, new SortColumn[]{new SortColumn(tableName,"ENROLLED_TIME",false)});
    		if(!dataObject.isEmpty())
    		{			
    			Iterator rowsIterator = dataObject.getRows(tableName);
    			while(rowsIterator.hasNext())
    			{			
    				Row row = (Row)rowsIterator.next();
					if(((String)row.get("CONTACT_MODE")).equalsIgnoreCase("MAIL"))
					{
						mailIds=mailIds+row.get("REGISTERED_CONTACT_VALUE")+",";
					}
					else if (((String)row.get("CONTACT_MODE")).equalsIgnoreCase("MOBILE"))
					{
						mobileNumbers=mobileNumbers+row.get("REGISTERED_CONTACT_VALUE")+",";
					}
				}
    		}
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
		contactDetails.put("EMAIL_ADDRESSES", mailIds);
		contactDetails.put("MOBILE_NUMBERS", mobileNumbers);
    	
    	return contactDetails;
	}
    
    /**
     * Returns one JSON object per enrolled contact of the given mode, newest first. Each holds the
     * value, enrollment time, mode and verification flag.
     */
    public static JSONArray getMailMobileData(Long loginId, String type, Boolean isFromCache)
    {
    	JSONArray contactDetails = new JSONArray();
    	try{
    		String tableName ="SSPVerificationCodeEnrollment";
    		Criteria c = new Criteria(Column.getColumn(tableName, LOGIN_ID),loginId, QueryConstants.EQUAL);
    		c = c.and(new Criteria(Column.getColumn(tableName, "CONTACT_MODE"),type, QueryConstants.EQUAL));
    		DataObject dataObject = (isFromCache ? com.calvodex.ads.fw.util.CommonUtil.getCachedPersistence().get(tableName, c) : CommonUtil.getPersistence().get(tableName, c));
    		dataObject.sortRows(tableName, new SortColumn[]{new SortColumn(tableName,"ENROLLED_TIME",false)});
    		if(!dataObject.isEmpty())
    		{
    			Iterator rowsIterator = dataObject.getRows(tableName);
    			while(rowsIterator.hasNext())
    			{   
    				Row row = (Row)rowsIterator.next();
    				JSONObject contactDetail = new JSONObject();
    				contactDetail.put("REGISTERED_CONTACT_VALUE", row.get("REGISTERED_CONTACT_VALUE"));
    				contactDetail.put("ENROLLED_TIME", row.get("ENROLLED_TIME"));
    				contactDetail.put("CONTACT_MODE", row.get("CONTACT_MODE"));
    				contactDetail.put("IS_VERIFIED", row.get("IS_VERIFIED"));
    				contactDetails.put(contactDetail);
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return contactDetails;
    }
    
    /**
     * Deletes contacts of one mode for the login. A non-empty data array limits the delete to
     * those values. An empty array, or a null array with removeAll true, deletes every contact of
     * that mode. A null array with removeAll false deletes nothing.
     */
    public static void removeMailMobData(Long loginId, String type,String[] data,boolean removeAll)
    {
    	try
    	{
    		String tableName = "SSPVerificationCodeEnrollment";
    		Criteria c = new Criteria(Column.getColumn(tableName, LOGIN_ID),loginId, QueryConstants.EQUAL);
    		c = c.and(new Criteria(Column.getColumn(tableName, "CONTACT_MODE"),type, QueryConstants.EQUAL));
    		if((data!=null)&&(data.length>0))
    		{
    			c = c.and(new Criteria(Column.getColumn(tableName, "REGISTERED_CONTACT_VALUE"),data, QueryConstants.IN));
    		}
    		if((data!=null)||removeAll)
    		{
    		CommonUtil.getPersistence().delete(c);
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public static void setMailMobileStringData(Long loginId,String type,JSONArray stringData)//here stringData is a JSONArray holding the plain contact values as strings
	{
    	try{
        	if(stringData!=null && stringData.length()>0)
        	{
	    		String tableName = "SSPVerificationCodeEnrollment";
	        	DataObject dataObject = CommonUtil.getPersistence().constructDataObject();	
	        	// All rows share one ENROLLED_TIME and are marked verified; blank values are
	        	// skipped. Rows are only added, and existing contacts are left as they are.
	        	Long time = System.currentTimeMillis();
	        	for(int i =0; i<stringData.length();i++)
	        	{
	        		if(stringData.optString(i,"").trim().length()>0)
	        		{
		        		Row row = new Row(tableName);
		            	row.set(LOGIN_ID, loginId);
		            	row.set("REGISTERED_CONTACT_VALUE", stringData.opt(i));
		            	row.set("CONTACT_MODE", type);
		            	row.set("ENROLLED_TIME", time); 
		            	row.set("IS_VERIFIED", true);
		            	dataObject.addRow(row);
	        		}
	        	}
	        	CommonUtil.getPersistence().update(dataObject);	        	
        	}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
	}
    
    /**
     * Adds one row per JSON object, taking REGISTERED_CONTACT_VALUE and IS_VERIFIED from it, or an
     * empty string and false when missing. Each row is stamped with its own current time.
     */
    public static void setMailMobileData(Long loginId, String type,JSONArray data)
    {
    	try
    	{
			if((data!=null)&&(data.length()>0))
			{
	    		String tableName="SSPVerificationCodeEnrollment";
	    		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
	    		for(int i=0;i<data.length();i++)
	    		{
	    			JSONObject id = data.optJSONObject(i);
	    			Row row = new Row(tableName);
	    			row.set(LOGIN_ID, loginId);
	    			row.set("REGISTERED_CONTACT_VALUE", id.optString("REGISTERED_CONTACT_VALUE"));
	    			row.set("CONTACT_MODE", type);
	    			row.set("ENROLLED_TIME", System.currentTimeMillis());
	    			row.set("IS_VERIFIED", id.optBoolean("IS_VERIFIED"));
	    			dataObject.addRow(row);
	    		}
	    		CommonUtil.getPersistence().update(dataObject);
			}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

	/**
	 * Default attributes: DN, group membership, primary group, SID, GUID and samAccountName.
	 */
	public static Hashtable getUserNameAndDomainName(String userName, String domainName)
	{
		return getUserNameAndDomainName(userName, domainName, new String[] {"distinguishedName", "memberOf", "primaryGroupID", "objectSID", "objectGUID", "samAccountName"});
	}
	/**
	 *  Function to return a hash table with actual userName, domain name & userProp according to the input userName & Domain name
	 * @param userName
	 * @param domainName
	 * 		User given domain name or selected domain name.
	 * @return
	 * 		Hash table with Actual userName & domain name, in-case of the input userName is in given in UPN format.
	 * 		If user name entered is in upn/email format without domain name, the input domain name will be modified with the corresponding native domain name.
	 * 		If domain name is not required and userName don't have domain prefix in it (NT domain name prefix), then return same userName & domainName as input.  
	 */
	public static Hashtable getUserNameAndDomainName(String userName, String domainName, String[] attrib)
	{
		// The otherLoginAttributes parameter decides whether each domain lookup tries every
		// enabled login attribute or only samAccountName.
		boolean isOtherLoginAttrEnabled = (ADSSPPersUtil.getSyMParameter("otherLoginAttributes").equals("true"))?true:false;
		Hashtable hash = new Hashtable();
		Properties userProp = new Properties();
		try
		{
			// With no domain given, every configured domain is searched, the default domain first.
			ArrayList domainList = new ArrayList();
			Properties p = new Properties();
			if(domainName!=null && !domainName.equals(""))
			{
				p.put("DOMAIN_NAME", domainName);
				domainList.add(p);
			}
			else
			{
				domainList  = DomainHandler.getDomainList();
				p.put("DOMAIN_NAME",DomainHandler.getDefaultDomain());
				domainList.remove(p);
				domainList.add(0,p);
			}
	
			for(int i=0; i<domainList.size(); i++)
			{
				Properties domProp = (Properties)domainList.get(i);
				String domName = (String)domProp.get("DOMAIN_NAME");
	        	// The first domain whose lookup returns samAccountName is kept. userName becomes
	        	// the directory's account name, and domainName becomes that domain.
	        	userProp = UserUtil.getUserObjectDetails(userName,domName, attrib,true, isOtherLoginAttrEnabled);
	        	if(userProp.containsKey("samAccountName"))
				{
					userName = (String)((ArrayList)userProp.get("samAccountName")).get(0);
					domainName = domName;
					break;
				}
			}
			//To check the user entered UPN/Email format without domain name.
			if(userName.indexOf("\\")!=-1 || userName.indexOf("@")!=-1)
			{
				Hashtable names = getLogonNameFromUPN(userName);
				// With a known domain, the qualified name is rewritten only when no account was
				// found. Without one, both name and domain come from the qualified form, and the
				// domain stays empty if it does not resolve.
				if(domainName!=null && !domainName.equals(""))
				{
					if(!(userProp.containsKey("samAccountName")) && names.get("userName")!="" && names.get("domainName")!="")
					{
						userName = (String)names.get("userName");
					}
				}
				else
				{
					domainName = "";
					if(names.get("userName")!="" && names.get("domainName")!="")
					{
						userName = (String)names.get("userName");
						domainName = (String)names.get("domainName");
					}
				}
				// A second lookup by samAccountName replaces userProp, and this path never reports
				// multiple matches.
				if(userName!=null && !userName.equals("") && domainName!=null && !domainName.equals(""))
				{
					userProp = UserUtil.getUserObjectDetails(userName, domainName, attrib,true);
					userProp.put("multipleAccountsMatched",false);
				}
			}
			
			// When the method completes, domainName in the result is never null, and userProp is
			// always present, possibly empty.
			domainName = (domainName == null)? "":domainName;
			hash.put("userName", userName);
			hash.put("domainName", domainName);
			hash.put("userProp", userProp);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return hash;
	}
	/**
	 * Function to return a hash table with actual userName & domain name according to the input UPN/Email format of userName
	 * @param userName
	 * @return
	 * 	Hash table with Actual userName & domain name
	 */
	public static Hashtable getLogonNameFromUPN(String userName)
	{
		int backSlashindex = userName.indexOf("\\");
       	int atIndex = userName.indexOf("@");
       	String domainName = "";
       	String loginName = "";
       	Hashtable hash = new Hashtable();
       	// DOMAIN\name form: the prefix is looked up as DOMAIN_FLAT_NAME to get DOMAIN_NAME, and
       	// the rest is the name, so CORP\jdoe gives jdoe. A backslash takes precedence over @ when
       	// both appear.
       	if(backSlashindex != -1)
       	{									
       		domainName = DomainHandler.getDomainData("DOMAIN_FLAT_NAME", userName.substring(0, backSlashindex), "DOMAIN_NAME");								
       		loginName = userName.substring(backSlashindex+1);
       	}
       	else if(atIndex != -1)
       	{
       		// name@suffix form: the login user details supply the domain and SAM_ACCOUNT_NAME. If
       		// nothing is found, both results stay empty.
       		Properties loginUserProp = ADAuthHandler.getLoginUserDetails(userName);
       		if(!loginUserProp.isEmpty() && loginUserProp!= null)
       		{
       			domainName = DomainHandler.getDomainData("DOMAIN_NAME",  (String)loginUserProp.get("DOMAIN_NAME") , "DOMAIN_NAME");
       			if(loginUserProp.get("SAM_ACCOUNT_NAME")!=null)
       			{
       				loginName = (String)loginUserProp.get("SAM_ACCOUNT_NAME");
       			}
       		}
       	}
       	// Both values are empty strings, never null, when nothing resolves.
       	domainName = (domainName == null)? "":domainName;
       	hash.put("userName", loginName);
       	hash.put("domainName", domainName);
		return hash;
	}
	
	/**
	 * Returns TEMP_PWD and PASSWORD_LAST_SET as strings, each - when there is no row or no
	 * temporary password.
	 */
	public static Properties getUserTempPwd(Long loginId)
	{
		Properties userProps = new Properties();
		try
		{
			String tempPwd = "-";
			String pwdLastSet = "-";
			Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal", LOGIN_ID),loginId,QueryConstants.EQUAL);
			DataObject o = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);
			if(!o.isEmpty())
			{
				Row r = o.getFirstRow("ADMPUsersPersonal");
				tempPwd = r.get("TEMP_PWD")!=null ? (String)r.get("TEMP_PWD"):"-";
				// A null PASSWORD_LAST_SET throws here, and the catch returns an empty Properties,
				// without TEMP_PWD either.
				pwdLastSet = ((Long)r.get("PASSWORD_LAST_SET")).toString();
			}
			userProps.put("TEMP_PWD",tempPwd);
			userProps.put("PASSWORD_LAST_SET",pwdLastSet);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return userProps;
	}
	
	/**
	 * Inserts or updates TEMP_PWD and PASSWORD_LAST_SET for the login and writes through the lite
	 * persistence. When inserting, LOGIN_ID is set from loginId.
	 */
	public static void setUserTempPwd(String pwdLastSet, String tempPwd, Long loginId, String objectGuid)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal", LOGIN_ID),loginId,QueryConstants.EQUAL);
			DataObject o = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);
			if(!o.isEmpty())
			{
				Row r = o.getRow("ADMPUsersPersonal");
				r.set("TEMP_PWD", tempPwd);
				r.set("PASSWORD_LAST_SET", pwdLastSet);
				o.updateRow(r);
			}
			else
			{
				Row r = new Row("ADMPUsersPersonal");
				r.set("LOGIN_ID", loginId);
				r.set("TEMP_PWD", tempPwd);
				r.set("PASSWORD_LAST_SET", pwdLastSet);
				o.addRow(r);
			}
			com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().update(o);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
    /**
     * Returns the value of the last cookie whose name matches, ignoring case. Returns an empty
     * string when none matches or the request has no cookies.
     */
    public static String getCookieValue(HttpServletRequest request,String name)
    {
        Cookie[] cookie = request.getCookies();
        String value="";
        if(cookie!=null)
        {
            for(int i=0;i<cookie.length;i++)
            {
                String param = cookie[i].getName();
                if(param.equalsIgnoreCase(name))
                {
                    value=cookie[i].getValue();
                }
            }
        }
        return value;
    }

    /**
     * Locked when lockoutTime is non-zero and either the duration is zero or now falls in
     * [lockoutTime, lockoutTime + duration). Example: lockoutTime 1000 and duration 500 lock from
     * 1000 through 1499. Parse and lookup failures are thrown to the caller.
     */
    public static boolean isUserLockedOut(String domainName, Long loginId, String userDN) throws Exception
    {
    	boolean lockedOut = false;
		ArrayList attributeList = new ArrayList();
		attributeList.add("lockoutTime");
		attributeList.add("lockoutDuration");
		Properties prop = ADHandler.getObjectProperties(domainName, 1L, userDN, attributeList); 
		ArrayList list = (ArrayList) prop.get("lockoutTime");		
		ArrayList durationList = (ArrayList) prop.get("lockoutDuration");   
		long currTime = System.currentTimeMillis();
		// Now is converted with getFileTimeFromSystemTime so it uses the same units as the
		// directory values.
		long currentTime = CommonUtil.getFileTimeFromSystemTime(new Long(currTime));
		if(list != null && list.size() != 0)
		{
			long lockOutTime = Long.parseLong((String)list.get(0));
			long duration = 0;
			logger.log(Level.INFO, "Account Lock Test - lockOutTime : "+lockOutTime);
			if(lockOutTime != 0)
			{							
				if (durationList != null && durationList.size() != 0)
				{
					duration = Long.parseLong((String)durationList.get(0));
				}
				logger.log(Level.INFO, "Account Lock Test - Lock Duration : "+duration+" : current time : "+currentTime);
				if(duration == 0 || (currentTime >= lockOutTime && currentTime < lockOutTime + duration))
				{
					lockedOut = true;
				}
			}
		}
		return lockedOut;
    }
    /**
     * True only when getPwdExpireDays is negative. That method returns 0 on missing data or
     * errors, so those cases count as not expired.
     */
    public static Boolean isUserPasswordExpired(String loginName,String domainName)
    {
    	Boolean ret = false;
		try
		{
			if(getPwdExpireDays(loginName,domainName)<0)
			{
				ret = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
    }
    /**
     * Expired when accountExpires is neither 0 nor Long.MAX_VALUE and is not later than now, in
     * directory time units. Both of those values mean no expiry. A missing attribute makes
     * parseLong throw, and the result is false.
     */
    public static Boolean isUserAccountExpired(String loginName,String domainName)
    {
    	Boolean ret = false;
		try
		{
	    	String[] props = {"accountExpires"};
			Properties p = getUserObjectDetails(loginName,domainName,props);
			if(!p.isEmpty())
			{
				Long accExpTime = Long.parseLong((String)p.get("accountExpires"));
				Long curTime = CommonUtil.getFileTimeFromSystemTime(System.currentTimeMillis());
				if((accExpTime != 0 ) && (accExpTime != Long.MAX_VALUE) && (accExpTime <= curTime))
				{
					ret = true;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
    }
    /**
     * Disabled when the ACCOUNTDISABLE bit is set in userAccountControl. A missing value or failed
     * lookup gives false.
     */
    public static Boolean isUserAccountDisabled(String loginName,String domainName)
    {
    	Boolean ret = false;
		try
		{
	    	String[] props = {"userAccountControl"};
			Properties p = getUserObjectDetails(loginName,domainName,props);
			if(!p.isEmpty())
			{
				Long uAC = Long.parseLong((String)p.get("userAccountControl"))&UserAccountControlUtil.ACCOUNTDISABLE;
				if(uAC == UserAccountControlUtil.ACCOUNTDISABLE)
				{
					ret = true;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
    }
    public static Boolean isUserLogonPermitted(Properties p)//logonHours Attribute Test
    {
		Boolean isPermitted = false;
		try
		{
			// Day name and hour use the server's default time zone and locale. The k pattern gives
			// hours 1 to 24, which matches the hours table, so midnight is hour 24.
			Long curTime = System.currentTimeMillis();
			String dayOfWeek = new SimpleDateFormat("E").format(new Date(curTime));
			int hourInDay = Integer.parseInt(new SimpleDateFormat("k").format(new Date(curTime)));
			if(!p.isEmpty())
			{
				String logonHours = (String)p.get("logonHours");
				// A value of - or the all-f string returns true without reading any bits.
				if((logonHours.equalsIgnoreCase("-")) || (logonHours.equalsIgnoreCase("ffffffffffffffffffffffffffffffffffffffffff")))
				{
					isPermitted = true;
				}
				else
				{
					String[] days = {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"}; 
					int[] hours = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24};
					// For each day and hour in order, k is the bit index inside the current hex
					// digit. Once k reaches 4, bytes moves to the next table entry, and
					// dayByte[bytes] gives the character of logonHours that holds the digit. k
					// starts at 3, so the first hour tests bit 3 of the first digit, and the next
					// four hours test bits 0 to 3 of the next digit.
					int[] dayByte = {41,40,1,0,3,2,5,4,7,6,9,8,11,10,13,12,15,14,17,16,19,18,21,20,23,22,25,24,27,26,29,28,31,30,33,32,35,34,37,36,39,38,41};
					int bytes = 0;
					int k = 3;//bit position within the current hex digit
					BigDecimal d,d1;
					for(int daysCount =0; daysCount<days.length; daysCount++)
					{						
						for(int hoursCount = 0; hoursCount< hours.length; hoursCount++)
						{
							if(k == 4)
							{
								bytes++;
								k = 0;
							}
							char c = logonHours.charAt(dayByte[bytes]);
							int t = Character.digit(c, 16);
							d = new BigDecimal(2);
							d1 = d.pow(k++);
							String day = days[daysCount];
							int hour = hours[hoursCount];
							if (day.equals(dayOfWeek) && hour == hourInDay)
							{
								// Permitted when that one bit is set in the digit. Only the
								// current day and hour are tested before the method returns.
								isPermitted = (t & d1.byteValue()) == d1.byteValue();
								logger.log(Level.INFO, days[daysCount]+" - "+hours[hoursCount] + " : " +isPermitted);
								return isPermitted;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reached with false when p is empty, no day and hour matched, or parsing failed.
		return isPermitted;
    } 
	/**
	 * Days left before the password expires: the maximum password age in whole days minus the day
	 * count PasswordAgeUtil.getNoOfDays returns for pwdLastSet. A resultant PSO, when present, is
	 * passed to getMaxPwdAge. Returns 0 when pwdLastSet is 0, the maximum is 0, the user is
	 * missing or anything fails. Example: a maximum of 42 and a count of 45 gives -3.
	 */
	public static Long getPwdExpireDays(String loginName,String domainName)
	{
		Long days = 0L;
		try
		{
			String[] props = {"pwdLastSet", "msDS-ResultantPSO"};
			Properties p = getUserObjectDetails(loginName,domainName,props);
			if(!p.isEmpty())
			{
				String resPSO = (String)p.get("msDS-ResultantPSO");
				ArrayList pso = null;
				if(resPSO != null)
				{
					pso = new ArrayList();
					pso.add(resPSO);
				}
				String pwdLSStr = (String)p.get("pwdLastSet");
				Long pwdLastSet = (!pwdLSStr.equals("0")) ? PasswordAgeUtil.getNoOfDays(Long.parseLong(pwdLSStr)) : 0L;
				// Divides by 86,400,000, the milliseconds in a day, and truncates; for example
				// 3,628,800,000 gives 42.
				long maxPwdDays = CustomPolicyUtil.getMaxPwdAge(pso, domainName)/86400000L;
				if( maxPwdDays != 0 && pwdLastSet != 0)
				{
					days = maxPwdDays - pwdLastSet;
				}
				logger.log(Level.INFO, "pwdLastSet = "+pwdLastSet+". maxPwdDays = "+maxPwdDays+". Soon-to-Expire in  = "+ days);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return days;
	}
    /**
     * This method checks for the account lock, account expired, account disabled & logon hours restriction for the user.
     * @param requestObject
     * @param responseObject
     * @param p
    */
    public static Boolean isUserAccountActive(JSONObject requestObject, JSONObject responseObject,Properties p)
    {
    	Boolean ret = true;
    	try
    	{    		    		
    		Long systemTime = System.currentTimeMillis();
			// Times are compared with now itself.
			Long curTime = CommonUtil.getFileTimeFromSystemTime(systemTime);
			String lockOutTimeS = (String)p.get("lockoutTime");
			String lockOutDuration = (String)p.get("lockoutDuration");			
			Long lockOutTime = (lockOutTimeS != null && !lockOutTimeS.equals(""))? Long.parseLong(lockOutTimeS):0;
			Long duration = (lockOutDuration!= null && !lockOutDuration.equals(""))?Long.parseLong(lockOutDuration):0;
			// accountExpires, userAccountControl and pwdLastSet must be present. A missing one
			// makes parseLong throw, and the catch leaves ret true.
			Long accExpTime = Long.parseLong((String)p.get("accountExpires"));
			Long uAC = Long.parseLong((String)p.get("userAccountControl"))&UserAccountControlUtil.ACCOUNTDISABLE;
			Long pwdLastSet = Long.parseLong((String)p.get("pwdLastSet"));
			// Checks run in this order: lock, expiry, disabled, logon hours. Only the first
			// failing check sets login_status and makes the result false.
			if ((lockOutTime != 0 ) && (duration == 0 || (curTime >= lockOutTime && curTime < lockOutTime + duration)) )
			{
				logger.log(Level.INFO, "Account Lock Test - Lock Duration : "+duration+" : current time : "+curTime);
				responseObject.put("login_status", "adssp.login.common.error.acc_has_locked");
				ret = false;
			}
			else if ((accExpTime != 0 ) && (accExpTime != Long.MAX_VALUE) && (accExpTime <= curTime))
			{
				logger.log(Level.INFO, "Account Expired - accExpTime : "+accExpTime+" : current time : "+curTime);
				responseObject.put("login_status", "adssp.login.common.error.acc_has_expired");
				ret = false;
			}
			else if (uAC == UserAccountControlUtil.ACCOUNTDISABLE)
			{
				logger.log(Level.INFO, "Account Expired - uAC : "+uAC);
				responseObject.put("login_status", "adssp.login.common.error.acc_has_disabled");
				ret = false;
			}
			else if (pwdLastSet != 0)
			{
				if(p.get("logonHours") !=null)
				{
					if(!isUserLogonPermitted(p))
					{
						logger.log(Level.INFO, "The user account is restricted");
						responseObject.put("login_status", "adssp.login.common.error.acc_has_restricted");
						ret = false;
					}
				}
			}
    	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    	return ret;
    }
    /**
     * method to check the password self service & account unlock limit exceed count, to prevent the user from trying more than the configured limit.
     * @return
     */
	public static boolean isPSSLimitExceeded(String samAccountName, String domain, String auditType, Long policyId)
	{
		long endtime = 0;
		long startime = 0;
		long preventRpUaLimit = 0;
		int preventRpUaDays = 0;
		int preventRpUa = 0;
		boolean ret = false;
		try
		{
			Calendar cal = Calendar.getInstance();
			Criteria crit = new Criteria(Column.getColumn("SSPBlocking", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject d = DataAccess.get("SSPBlocking", crit);
			if(!d.isEmpty())
			{
				Row r = d.getRow("SSPBlocking");
				// PREVENT_RU is a bit mask: 2 turns on the reset limit and 4 the unlock limit. Any
				// other auditType, or a clear bit, leaves the limit at 0 and the result false.
				preventRpUa = Integer.parseInt(r.get("PREVENT_RU").toString());
				if (auditType.equals("reset") && (preventRpUa & 2) == 2)
				{
					preventRpUaLimit = Long.parseLong(r.get("PREVENT_RP_LIMIT").toString());
					preventRpUaDays = Integer.parseInt(r.get("PREVENT_RP_DAYS").toString());
				}
				else if (auditType.equals("unlock") && (preventRpUa & 4) == 4)
				{
					preventRpUaLimit = Long.parseLong(r.get("PREVENT_UA_LIMIT").toString());
					preventRpUaDays = Integer.parseInt(r.get("PREVENT_UA_DAYS").toString());
				}

				if(preventRpUaLimit > 0 && preventRpUaDays > 0)
				{
					// Window: from midnight of the day preventRpUaDays minus 1 days ago up to now,
					// in server time. With 3 days it starts at midnight two days before today.
					endtime = cal.getTimeInMillis();
					cal.add(Calendar.DATE, -preventRpUaDays+1);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					startime = cal.getTimeInMillis();
					// getUserId may create the user record when none exists.
					Long userId = getUserId(samAccountName,domain);
					Map countQueryMap = new HashMap();
					countQueryMap.put("domain",domain);
					countQueryMap.put("startTime",startime);
					countQueryMap.put("endTime",endtime);
					countQueryMap.put("userId",userId);	
					new QueryGeneratorFactory();
					AuditQueryGenerator cntObj = QueryGeneratorFactory.getInstance();
					long cnt = cntObj.getResetUnlockCount(countQueryMap,auditType);
					// Exceeded when the audited count in the window reaches the limit. For
					// example, a limit of 3 with 3 resets recorded blocks a fourth.
					if (cnt >= preventRpUaLimit)
					{
						ret =true;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
    
    /**
     * Runs the query from getSQForUsersList and returns one Properties per row holding
     * SELECT_COLUMNS, or the default columns, with - for null values. DBUtil closes the connection
     * and dataset even on error.
     */
    public static ArrayList getUsersList(Hashtable queryData) {
        ArrayList list = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery sq = getSQForUsersList(queryData);
            RelationalAPI relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();
            dataSet = relApi.executeQuery(sq, connection);
            while(dataSet.next()) {
                String [] columns = (String []) queryData.get("SELECT_COLUMNS");
                if(columns == null) {
                    columns = usersListProp;
                }
                Properties p = new Properties();
                for(String str:columns) {
                    String val = dataSet.getString(str);
                    if(val == null) {
                        val = "-";
                    }
                    p.put(str,val);
                }
                list.add(p);
            }
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return list;
    }
    /**
     * Builds the user-list query over the domain's user table from queryData keys. Search criteria
     * are AND-ed onto an exclusion of users found in StaleAccountUsers. OU scopes and group scopes
     * are OR-ed into one container criterion. On an exception the partly built query is returned.
     */
    public static SelectQuery getSQForUsersList(Hashtable queryData) {
        String userTable = DomainUtil.getDomainUserTableName((String)queryData.get("DOMAIN_NAME"));
        SelectQuery sq = new SelectQueryImpl(Table.getTable(userTable));
        try {
            // Left join to StaleAccountUsers. Together with the EQUAL-null criterion on its
            // OBJECT_GUID, it keeps users that have no row there.
            Join join = new Join(Table.getTable(userTable),
                    Table.getTable("StaleAccountUsers"),new String[] {"OBJECT_GUID"},
                    new String[] {"OBJECT_GUID"},Join.LEFT_JOIN);
            sq.addJoin(join);

            // The left join to group membership gives one row per membership, so the query selects
            // distinct values or counts distinct names.
            Join grpJoin = new Join(Table.getTable(userTable), Table.getTable("ADSMGroupMembers"), new String[] {"OBJECT_GUID"},new String[] {"GROUP_MEMBER_OBJECTGUID"},Join.LEFT_JOIN);
    		sq.addJoin(grpJoin);

            Criteria criteria = new Criteria(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"),null,QueryConstants.EQUAL);
    		// The escaped text is used by the any-column search. The column-wise branch parses the
    		// raw string as JSON instead and escapes each value.
    		String searchString = QueryUtil.mickeyCriteriaEscape((String)queryData.get("SEARCH_STRING"));
    		Boolean isColumnWiseSearchString = (Boolean)queryData.get("IS_COLUMN_SEARCH");
            if((searchString != null) && !("".equals(searchString))) {
                if((isColumnWiseSearchString != null) && (isColumnWiseSearchString)) {
	                	// Column-wise search: SEARCH_STRING is a JSON object of column to text,
	                	// such as {"SAM_ACCOUNT_NAME":"jo","DISPLAY_NAME":"ann"}. Each listed
	                	// column that has a non-empty value must contain its text, and the
	                	// conditions are AND-ed.
	                	JSONObject searchData = new JSONObject((String)queryData.get("SEARCH_STRING"));
			            String [] searchColumns = (queryData.get("SEARCH_COLUMNS") == null)? new String[]{"SAM_ACCOUNT_NAME"} : (String [])queryData.get("SEARCH_COLUMNS");
			            Criteria searchCrit = null;
			            for(String columnName:searchColumns) {
	                        if(searchData.has(columnName) && (searchData.optString(columnName).length() > 0)) {
	                        	Criteria crit = new Criteria(Column.getColumn(userTable, columnName), QueryUtil.mickeyCriteriaEscape(searchData.optString(columnName)), QueryConstants.CONTAINS,false);
			            		searchCrit = (searchCrit == null) ? crit : searchCrit.and(crit);
	                        }
			            }
		            	criteria = criteria.and(searchCrit);
                } else {
                    // Plain search: the text may occur in any search column, OR-ed, and
                    // SAM_ACCOUNT_NAME is the default column.
                    String [] searchColumns = (queryData.get("SEARCH_COLUMNS") == null)? new String[]{"SAM_ACCOUNT_NAME"} : (String [])queryData.get("SEARCH_COLUMNS");
                    Criteria searchCrit = null;
                    for(String columnName:searchColumns) {
                    	Criteria crit = new Criteria(Column.getColumn(userTable, columnName), searchString, QueryConstants.CONTAINS,false);
	                    searchCrit = (searchCrit == null) ? crit : searchCrit.or(crit);
                    }
                    criteria = criteria.and(searchCrit);
                }
            }
            // OU scope: DNs from OU_LIST and those found for OU_GUID_LIST are merged in a set and
            // passed through OUUtil.getParentOUs. A user matches when DN_STRING ends with any of
            // the results.
            ArrayList ouList = (ArrayList)queryData.get("OU_LIST");
            Set<String> ouDNSet = new HashSet<String>();
            if((ouList != null) && (!ouList.isEmpty())) {
                ouDNSet.addAll(ouList);
            }
            Criteria containerCrit = null;
            ArrayList ouGuidList = (ArrayList)queryData.get("OU_GUID_LIST");
            if((ouGuidList != null) && (!ouGuidList.isEmpty())) {
                Criteria ouGuidCrit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"),ouGuidList.toArray(),QueryConstants.IN, false);
                DataObject ouObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSMOUDetails", ouGuidCrit);
                if(!ouObj.isEmpty()) {
                    Iterator ouItr = ouObj.getRows("ADSMOUDetails");
                    while(ouItr.hasNext()) {
                    	Row ouRow = (Row)ouItr.next();
                    	ouDNSet.add((String)ouRow.get("DISTINGUISHED_NAME"));
                    }
                }
            }
            if((ouDNSet != null) && (!ouDNSet.isEmpty())) {
            	ouList = OUUtil.getParentOUs(new ArrayList(ouDNSet));
	            Criteria ouCrit = null;
		    	for(int i=0;i<ouList.size();i++) {
		    		String ouDN = (String)ouList.get(i);
		    		Criteria crite = new Criteria(Column.getColumn(userTable, "DN_STRING"), QueryUtil.mickeyCriteriaEscape(ouDN), QueryConstants.ENDS_WITH,false);
		    		ouCrit = ouCrit == null?crite:ouCrit.or(crite);
		    	}
		    	containerCrit = ouCrit;
    		}

            String groupTable = DomainUtil.getDomainGroupTableName((String)queryData.get("DOMAIN_NAME"));

            // Group GUIDs are re-read from the domain group table, so only groups present there
            // are used. If none are present, grpList is empty and no group scope is added.
            ArrayList grpList = (ArrayList)queryData.get("GROUP_GUID_LIST");
            if((grpList != null) && (!grpList.isEmpty())) {
            	DataObject obj=DataAccess.get(groupTable, new Criteria(Column.getColumn(groupTable, "OBJECT_GUID"), grpList.toArray(),QueryConstants.IN,false));
    			grpList = new ArrayList();
    			if(!obj.isEmpty())
    			{
    				Iterator it = obj.getRows(groupTable);
    				while(it.hasNext())
    				{
    					Row r = (Row)it.next();
    					grpList.add(r.get("OBJECT_GUID"));
    				}
    			}
            }
    		if((grpList != null) && (!grpList.isEmpty())) {
    			Criteria grpCrit = new Criteria(Column.getColumn("ADSMGroupMembers","OBJECT_GUID"),grpList.toArray(), QueryConstants.IN,false);
    			containerCrit = containerCrit==null?grpCrit:containerCrit.or(grpCrit);

    			Criteria grpTableCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_GUID"),grpList.toArray(), QueryConstants.IN,false);
    			grpTableCrit = grpTableCrit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DOMAIN_NAME"),(String)queryData.get("DOMAIN_NAME"), QueryConstants.EQUAL,false));
    			containerCrit = containerCrit==null?grpTableCrit:containerCrit.or(grpTableCrit);
    			// Extra join: a group row matches when its SID_STRING is LIKE % followed by the
    			// user's PRIMARY_GROUP_ID, that is, the SID ends in that id. The group scope
    			// therefore covers direct members and primary-group holders.
    			Column c = Column.createFunction("CONCAT",new Object[]{"%",Column.getColumn(userTable, "PRIMARY_GROUP_ID")});
				c.setType(Types.NCHAR);
    			Join grpTableJoin = new Join(Table.getTable(userTable), Table.getTable("ADSMGroupGeneralDetails"), new Criteria(Column.getColumn("ADSMGroupGeneralDetails","SID_STRING"), c, QueryConstants.LIKE), Join.LEFT_JOIN);
                sq.addJoin(grpTableJoin);
    		}

            // containerCrit stays null when no OU or group scope was given.
            criteria = criteria.and(containerCrit);
            sq.setCriteria(criteria);
            // Count mode selects only COUNT(DISTINCT SAM_ACCOUNT_NAME) and returns before sorting
            // and paging.
            if((queryData.get("IS_COUNT_QUERY") != null) && ((Boolean)queryData.get("IS_COUNT_QUERY"))) {
                sq.addSelectColumn(Column.getColumn(userTable, "SAM_ACCOUNT_NAME").distinct().count());
                return sq;
            } else {
                // DISTINCT_COLUMN selects that column under its own alias; otherwise
                // SAM_ACCOUNT_NAME is added once. Both paths make the query distinct.
                if(queryData.get("DISTINCT_COLUMN") != null)
                {
                	String colName=queryData.get("DISTINCT_COLUMN").toString();
                	sq.addSelectColumn(Column.getColumn(userTable, colName,colName));
                	sq.setDistinct(true);
                }
                else
                {
                	if(!sq.getSelectColumns().contains(Column.getColumn(userTable, "SAM_ACCOUNT_NAME")))
                	sq.addSelectColumn(Column.getColumn(userTable, "SAM_ACCOUNT_NAME"));
                	sq.setDistinct(true);
                }
            }
            String [] columns = (String [])queryData.get("SELECT_COLUMNS");
            if(columns == null) {
                columns = usersListProp;
            }
            for(int i=0;i<columns.length;i++) {
                if(!sq.getSelectColumns().contains(Column.getColumn(userTable, columns[i]))) {
                    sq.addSelectColumn(Column.getColumn(userTable, columns[i]));
                }
            }
            String sortColumnName = (String)queryData.get("SORT_COLUMN");
            Boolean ascending = (Boolean)queryData.get("ASCENDING");
            if(sortColumnName == null) {
                sortColumnName = "SAM_ACCOUNT_NAME";
            }
            if(ascending == null) {
                ascending = true;
            }
            sq.addSortColumn(new SortColumn(userTable, sortColumnName,ascending));
            // Paging applies only when START_INDEX is given; in that case NUM_OF_OBJECTS defaults
            // to 0.
            int startIndex = (queryData.get("START_INDEX") != null)?(Integer)queryData.get("START_INDEX"):-1;
            int numOfObjects = (queryData.get("NUM_OF_OBJECTS") != null)?(Integer)queryData.get("NUM_OF_OBJECTS"):0;
            if(startIndex != -1) {
                sq.setRange(new Range(startIndex,numOfObjects));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return sq;
    }

    /**
     * For each action id, returns one Hashtable per row with that MODIFY_ID, holding the non-null
     * columns named in UserMgmtUtil.attributeProp. Hashtable rejects null values, which is why
     * nulls are skipped. A failure stops the loop and returns what was collected.
     */
    public static ArrayList<Hashtable> getAttributeDetailsForActionIds(ArrayList<Long> actionList)
    {
    	ArrayList<Hashtable> attrList=new ArrayList<Hashtable>();
        try
        {
            for(Long actionId:actionList)
            {
            	Criteria criteria=new Criteria(new Column(ATTRIB_TABLE, "MODIFY_ID"),actionId,QueryConstants.EQUAL);
            	DataObject dataObject=com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(ATTRIB_TABLE,criteria);
            	Iterator iterator=dataObject.getRows(ATTRIB_TABLE, criteria);
            	while(iterator.hasNext())
            	{
            		Row row=(Row)iterator.next();
            		Hashtable attributesdetailsTable=new Hashtable();
            		for(String string:UserMgmtUtil.attributeProp )
            		{
            			Object object=row.get(string);
            			if(object!=null)
            			{
            				attributesdetailsTable.put(string, object);
            			}
            		}
            		attrList.add(attributesdetailsTable);
            	}
            }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      
      return attrList; 

    }
    
    
    public static Integer getUsersCount(Hashtable queryData) {
        Integer count = 0;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            CommonUtil.getDomainUserTableName((String)queryData.get("DOMAIN_NAME"));
            // Sets IS_COUNT_QUERY on the caller's own table, so reusing that table afterwards
            // still builds a count query.
            queryData.put("IS_COUNT_QUERY",true);
            SelectQuery sq = getSQForUsersList(queryData);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while(dataSet.next())
            {
            	count= (Integer) dataSet.getValue(1);
            }
        } catch(Exception e) {
        	e.printStackTrace();
        } finally{
            DBUtil.closeQuietly(connection, dataSet);
    	}
        return count;
    }
    
    /**
     * Finds users whose manager equals the escaped managerDN, with optional hiding when
     * hideDisabledUsers is 1, and excludes one sAMAccountType value. With domainVsOus each entry
     * is a search base and the results are joined, so overlapping bases can repeat a user. Errors
     * are logged, and what was collected is returned.
     */
    public static ArrayList getDirectReports(String domainName, String[] props, String managerDN, ArrayList<String> domainVsOus, Long hideDisabledUsers) throws Exception
    {
    	List list = new ArrayList();
    	try
    	{
	    	String searchString = "(&(objectcategory=person)(objectClass=user)";
	    	if(hideDisabledUsers.equals(1L))
	    	{// 1 means Hide
	    		searchString = searchString+"(!(userAccountControl:1.2.840.113556.1.4.803:=2))";
	    	}
	    	searchString = searchString + "(!(sAMAccountType=805306370))(manager="+StringUtil.ldapEscape(managerDN)+"))";
	    	 
	    	if(domainVsOus!=null)
	    	{
		    	for(String domainVsOu:domainVsOus)
			    {
		    		list.addAll(executeADQuery(domainName,props,searchString,domainVsOu));
			    }
	    	}
	    	else
	    	{
	    		list = executeADQuery(domainName,props,searchString);
	    	}
	    }
		catch(Exception e)
		{
			if(e instanceof com.calvodex.adssp.server.exception.NativeException)
			{
				logger.log(Level.INFO, "some user data will be missing due to dc problems");
			}
			e.printStackTrace();
		}
	    return (ArrayList)list;
	}

    /**
     * Searches from the domain's default naming context, filtering stale users.
     */
    public static ArrayList executeADQuery(String domainName, String[] props, String searchQuery) throws Exception
    {
    	return executeADQuery(domainName,props,searchQuery,DomainHandler.getDefaultNamingContext(domainName),false);
	}
    /**
     * Searches under ouDN, filtering stale users.
     */
    public static ArrayList executeADQuery(String domainName, String[] props, String searchQuery,String ouDN) throws Exception
    {
    	return executeADQuery(domainName,props,searchQuery,ouDN,false);
	}
    /**
     * Runs an LDAP search under ouDN for the given attributes. Stale users are removed unless
     * isContact is true. The server NativeException is rethrown. Other failures give an empty
     * list.
     */
    public static ArrayList executeADQuery(String domainName, String[] props, String searchQuery,String ouDN,Boolean isContact) throws Exception
    {
    	ArrayList list=new ArrayList();
    	try
    	{
    		ArrayList attributeList = new ArrayList();
    		for (int i=0; i<props.length;i++)
    		{
    			attributeList.add(props[i]);
    		}
    		Properties domainDetails = DomainHandler.getConfiguredValues(domainName,new Long(1));
    		try 
    		{
    			list = ADHandler.getObjectsWithOutListener(domainDetails, ouDN, attributeList, searchQuery);
    		} 
    		catch (com.calvodex.adssp.server.exception.NativeException ne) 
    		{
    			ne.printStackTrace();
    			throw ne;
    		} 
    		catch (NativeException ne) 
    		{
    			ne.printStackTrace();
    			// The common-layer exception is rewrapped into the server type, keeping severity,
    			// code, message and key.
    			throw new com.calvodex.adssp.server.exception.NativeException(ne.getExceptionSeverity(),ne.getExceptionCode(),ne.getExceptionMsg(),ne.getExceptionKey());
    		} 
    		catch (Exception e) 
    		{
    			e.printStackTrace();
    		}
    	}
    	catch(Exception e)
    	{
    		if(e instanceof com.calvodex.adssp.server.exception.NativeException)
    		{
    			throw e;
    		}
    		e.printStackTrace();
    	}
        // removeRestrictedUsers reads objectGUID from each entry. The contact and disabled-object
        // searches request only distinguishedName and pass isContact true.
        return isContact?list:removeRestrictedUsers(list,domainName);
	}
    /**
     * Drops, in place, entries whose first objectGUID is listed by EnrollUtil.getStaleUsers for
     * the domain's user table. An entry without objectGUID throws, which ends the filtering and
     * leaves the later entries unchecked.
     */
    public static ArrayList removeRestrictedUsers(ArrayList list, String domainName)
    {
    	try
		{
			String sidTableName=DomainUtil.getDomainUserTableName(domainName);
			String[] staleUsers = EnrollUtil.getStaleUsers(sidTableName);
			ArrayList staleUsersList = new ArrayList(Arrays.asList(staleUsers));
			for(int i=0;i<list.size();i++)
			{
				String guid = (String)((ArrayList)((Properties)list.get(i)).get("objectGUID")).get(0);
				if(staleUsersList.contains(guid))
				{
					// Steps i back so the element that shifted into slot i is checked too.
					list.remove(i);
					i--;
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
     * Person users with at least one directReports value, under ouDN or the whole domain.
     * NativeException is rethrown.
     */
    public static ArrayList getManagers(String domainName, String[] props,String ouDN, Long hideDisabledUsers) throws Exception
    {
    	ArrayList list = new ArrayList();
    	try
    	{
    		String searchString = "(&(objectcategory=person)(objectClass=user)";
	    	if(hideDisabledUsers.equals(1L))
	    	{// 1 means Hide
	    		searchString = searchString+"(!(userAccountControl:1.2.840.113556.1.4.803:=2))";
	    	}
	    	searchString = searchString + "(!(sAMAccountType=805306370))(directReports=*))";
	    	list = ouDN == null ? executeADQuery(domainName, props, searchString) : executeADQuery(domainName, props, searchString, ouDN);
		}
    	catch(Exception e)
    	{
    		if(e instanceof com.calvodex.adssp.server.exception.NativeException)
    		{
    			throw e;
    		}
    		e.printStackTrace();
    	}
	    return list;

    	
    }
    
  
    

    public static ArrayList getUnManagedUsers(String domainName, String[] props,Boolean managerAlone, String ouDN, Long hideDisabledUsers) throws Exception
    {
    	ArrayList list = new ArrayList();
    	try
    	{
	    	String searchString = "(&(objectcategory=person)(objectClass=user)";
	    	if(hideDisabledUsers.equals(1L))
	    	{// 1 means Hide
	    		searchString = searchString+"(!(userAccountControl:1.2.840.113556.1.4.803:=2))";
	    	}
	    	// Only users with no manager value. managerAlone true keeps those with direct reports;
	    	// false gives the tail (!manager=*)(!directReports=*)).
	    	searchString = searchString+"(!(sAMAccountType=805306370))(!manager=*)("+(managerAlone?"":"!")+"directReports=*))"; 
	    	list = ouDN == null ? executeADQuery(domainName, props, searchString) : executeADQuery(domainName, props, searchString, ouDN);
	    }
    	catch(Exception e)
    	{
    		if(e instanceof com.calvodex.adssp.server.exception.NativeException)
    		{
    			throw e;
    		}
    		e.printStackTrace();
    	}
	    return list;

    	
    }
    public static Properties getUserAttValues(String domainName, String[] props, String searchString) throws Exception
    {
    	return getUserAttValues(domainName, props, searchString, null);//going to Active Directory to get the attribute value without limiting the scope to certain OUs
    }
  
    /**
     * Returns the attribute value lists of the first entry found, after stale users are removed.
     * With domainVsOus the bases are searched in order, so the first entry comes from the earliest
     * base with a hit.
     */
    public static Properties getUserAttValues(String domainName, String[] props, String searchString, ArrayList<String> domainVsOus) throws Exception
    {
	    Properties ret = new Properties();
	    try
	    {
	    	// searchString is inserted as given, so it must already be an escaped filter; for
	    	// example, (mail=x) becomes (&(objectcategory=person)(objectClass=user)(mail=x)).
	    	searchString = "(&(objectcategory=person)(objectClass=user)"+searchString+")";
	    	List list = new ArrayList();
	    	if(domainVsOus!=null)
	    	{
		    	for(String domainVsOu:domainVsOus)
			    {
		    		list.addAll(executeADQuery(domainName,props,searchString,domainVsOu));
			    }
	    	}
	    	else
	    	{
	    		list = executeADQuery(domainName,props,searchString);
	    	}
	    	if(list.size()>0)
	    	{
	    		Properties p = (Properties)list.get(0);
	    		for(int i=0; i<props.length;i++)
	    		{
	    			ArrayList values = (ArrayList)p.get(props[i]);
	    			if((values!=null)&&(values.size()>0))
	    			{
	    				ret.put(props[i], values);
	    			}
	    		}
	    	}
		}
	    catch(Exception e)
	    {
	    	if(e instanceof com.calvodex.adssp.server.exception.NativeException)
	    	{
	    		throw e;
	    	}
	    	e.printStackTrace();
	    }
	    return ret;
	}
    
    /**
     * Looks up a DN across the forest. Each domain under the root naming context of domainName is
     * searched by distinguishedName, and the first non-empty result gets that domain's name added
     * as domainName. Empty when nothing matches.
     */
    public static Properties getUserObjectDetails(String userDN, String domainName, ArrayList attributes){
    	Properties userProps = new Properties();
    	try {
    	Properties domainProperties = DomainHandler.getConfiguredValues(domainName, 1L);
    	String rootDomainDN = (String) domainProperties.get("ROOT_DOMAIN_NAMING_CONTEXT");
    	ArrayList forestDomains = DomainHandler.getForestDomains(rootDomainDN, 1L);
    	for(Object domainProps: forestDomains) {
    		Properties dProps = (Properties) domainProps;
    		String domName = (String) dProps.get("DOMAIN_NAME");
    		Properties domProperties = DomainHandler.getConfiguredValues(domName, 1L);
    		userProps = UserUtil.getObjValList(userDN, domProperties, attributes,"distinguishedName");
    		if(userProps.size() > 0) {
        		userProps.put("domainName", domName);
    			break;
    		}
    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}    	
    	return userProps;
    }
    
    /**
     * LOGIN_ID of the account read through ADAuthHandler.getAccountDO with System; null when
     * absent or on error.
     */
    public static Long getLoginId(String userName, String domainName) {
    	Long loginId = null;
    	try {
			DataObject accountDO = ADAuthHandler.getAccountDO(userName, domainName, "System");
			if(accountDO!=null && !accountDO.isEmpty()) {
				loginId = (Long) accountDO.getFirstRow("AaaLogin").get(LOGIN_ID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
    	return loginId;
    }
    
    /**
     * Contacts that have a manager, from ouDN or the default naming context. NativeException is
     * rethrown.
     */
    public static ArrayList getContactsWithManagers(String domainName, String ouDN) throws Exception
    {
    	ArrayList list = new ArrayList();
		try
		{
			String searchString = "(&(objectcategory=person)(objectClass=contact)(manager=*))";
			String[] props = {"distinguishedName"};
	    	list = ouDN == null ? executeADQuery(domainName, props, searchString, DomainHandler.getDefaultNamingContext(domainName), true) : executeADQuery(domainName, props, searchString, ouDN, true);
		}
		catch(Exception e)
		{
			if(e instanceof com.calvodex.adssp.server.exception.NativeException)
			{
				throw e;
			}
			e.printStackTrace();
		}
	    return list;
    }
    
    /**
     * Person users and computer objects matching the userAccountControl bitwise clause, searched
     * from the default naming context. Only distinguishedName is returned.
     */
    public static ArrayList getDisabledUsers(String domainName) throws Exception
    {
    	ArrayList list = new ArrayList();
		try
		{
			String searchString = "(|(&(objectCategory=person)(objectClass=user)(userAccountControl:1.2.840.113556.1.4.803:=2))(&(objectCategory=Computer)(userAccountControl:1.2.840.113556.1.4.803:=2)))";
			String[] props = {"distinguishedName"};
			list = executeADQuery(domainName, props, searchString, DomainHandler.getDefaultNamingContext(domainName), true);
		}
		catch(Exception e)
		{
			if(e instanceof com.calvodex.adssp.server.exception.NativeException)
			{
				throw e;
			}
			e.printStackTrace();
		}
	    return list;
    }
    
    /**
     * False when there is no personal row. A null IS_DISCLAIMER_ACCEPTED fails unboxing, and the
     * catch also gives false.
     */
    public static boolean isUserDisclaimerAccepted(Long loginId) 
    {
    	boolean isUserDisclaimerAccepted = false;
    	try
    	{
			Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal", LOGIN_ID),loginId,QueryConstants.EQUAL);
			DataObject o = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);
			if(!o.isEmpty())
			{
				Row r = o.getFirstRow("ADMPUsersPersonal");
				isUserDisclaimerAccepted = (Boolean)r.get("IS_DISCLAIMER_ACCEPTED");
			}    		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
		return isUserDisclaimerAccepted;
	}
    
    public static void updateUserDislaimerStatus(Long loginId, boolean isDisclaimerAccepted) 
    {
    	try {
			Criteria crit = new Criteria(Column.getColumn("ADMPUsersPersonal", LOGIN_ID),loginId,QueryConstants.EQUAL);
			DataObject o = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPUsersPersonal", crit);
			if(!o.isEmpty())
			{
				Row r = o.getRow("ADMPUsersPersonal");
				r.set("IS_DISCLAIMER_ACCEPTED",isDisclaimerAccepted);
				o.updateRow(r);
			}
			// With no personal row nothing is set, and the empty DataObject is passed to update.
			com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().update(o);
		}
		catch(Exception e)
			{
				e.printStackTrace();
			}
	
	}
    
    /**
     * Clears the accepted disclaimer of the named logins of the domain.
     */
    public static void resetUserDisclaimerStatus(String[] userNames, String domainName)
    {
    	for(String userName : userNames)
    	{
    		Long loginId = getLoginId(userName, domainName);
    		// Names without an account are skipped.
    		if(loginId != null)
    		{
    			updateUserDislaimerStatus(loginId, false);
    		}
    	}
    }
    
    /**
     * Reads the manager DN of the object with this GUID and fills managerData through
     * setManagerData. An object with no manager makes get(0) throw, leaving managerData empty.
     */
    public static JSONObject getManagerData(String objectGUID,String domainName, String photoAttrib, String contextPath)
    {
        JSONObject managerData = new JSONObject();
        try{
            String[] attrs = {"manager","objectGUID"};
            Properties managerProps = getObjectDetails(objectGUID,domainName, new ArrayList(Arrays.asList(attrs)),true);
            List managerList = (ArrayList)managerProps.get("manager");
            String managerDN = (String)managerList.get(0);
            setManagerData(managerData, managerDN, domainName, photoAttrib, contextPath);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return managerData;
    }
    
    /**
     * Always fills MANAGER_NAME, the CN of the DN, and MANAGER_DN. Fills title, domain and photo
     * only when the forest lookup finds the manager's objectGUID. The title defaults to -.
     * MANAGER_PHOTO is the stored file when it exists, else the default image, each with a cT
     * value of the current time appended.
     */
    public static void setManagerData(JSONObject managerData, String managerDN, String domainName, String photoAttrib, String contextPath)
    {
        try{
            String[] attrs = {"title","department","displayName","company","objectGUID", "distinguishedName", "domainName"};
            String managerName = StringUtil.getCNFromDN(managerDN);
            Properties managerProps = getUserObjectDetails(managerDN, domainName, new ArrayList(Arrays.asList(attrs)));
            List guidList = (ArrayList)managerProps.get("objectGUID");
            if((guidList != null) && (!guidList.isEmpty())){
                String objGUID = (String)guidList.get(0);
                // createPhoto runs only when photoAttrib is given. The file check below runs
                // either way, so an existing photo is still used.
                if(photoAttrib != null)
                	PhotoUploadHandler.createPhoto(objGUID, managerDN, (String)managerProps.get("domainName"), 1L, photoAttrib);
                String managerTitle = "-";
                if(managerProps.get("title") != null)
                {
                    managerTitle = (String)((ArrayList)managerProps.get("title")).get(0);
                }
                managerData.put("MANAGER_TITLE",managerTitle);
                managerData.put("MANAGER_DOMAIN",managerProps.get("domainName"));
                boolean isPhotoExists = (new File(PhotoUploadHandler.photoPath+objGUID+PhotoUploadHandler.photoFormat)).exists();
                // The URL is contextPath plus photoPath with ../webapps/adssp removed, then the
                // GUID and photo format.
                if(isPhotoExists)
                    managerData.put("MANAGER_PHOTO", contextPath+PhotoUploadHandler.photoPath.replace("../webapps/adssp","") + objGUID + PhotoUploadHandler.photoFormat + "?cT=" + System.currentTimeMillis());
            }
            if(!managerData.has("MANAGER_PHOTO"))
                managerData.put("MANAGER_PHOTO", contextPath+"/webclient/images/default-user-photo.png"+ "?cT=" + System.currentTimeMillis());
            
            // Set last, so they are present even when the lookup found nothing, unless an
            // exception came first.
            managerData.put("MANAGER_NAME",managerName);
            managerData.put("MANAGER_DN",managerDN);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
	/**
	 * True when the GUID stored for this DN in the domain user table is among the stale users.
	 * False when the DN is unknown or on error.
	 */
	public static Boolean isUserRestrictedFromDn(String dnString, String domainName)
	{
		try
		{
			String objGuid = getReqUserAttributeWithDn(dnString, domainName, "OBJECT_GUID");
			String sidTableName=DomainUtil.getDomainUserTableName(domainName);
			String[] staleUsers = EnrollUtil.getStaleUsers(sidTableName);
			ArrayList staleUsersList = new ArrayList(Arrays.asList(staleUsers));
			if(staleUsersList.contains(objGuid))
				return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * The login id comes from the session attribute ADMP_SESSION_LOGIN_ID and is null when that
	 * attribute is not set.
	 */
	public static Boolean isRTLEnabled(HttpServletRequest request)
    {
		Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		return isRTLEnabled(request, loginId);
    }
	/**
	 * Returns true when the DIRECTION of the matching LocaleDetails row is rtl, ignoring case.
	 * Locale ids 0 and -1 fall back to matching the browser locale string on LOCALE_LANGUAGE,
	 * leaving out id 0.
	 */
	public static Boolean isRTLEnabled(HttpServletRequest request, Long loginId)
	{
		Boolean value = false;
		try
		{
			// Called even when loginId is null; in that case the result is replaced from the
			// session's USER_LOCALE or the request locale.
			Long localeId = ResourceBundleMgr.getInstance().getClientLocaleId(loginId);
			if (loginId == null)
			{
				if (request.getSession().getAttribute("USER_LOCALE") != null)
				{
					localeId = ResourceBundleMgr.getInstance().getLocaleId(request.getSession().getAttribute("USER_LOCALE").toString());
				}
				else
				{
					localeId = ResourceBundleMgr.getInstance().getLocaleId(ResourceBundleMgr.getInstance().getUserLocale(request).toString());
				}
				if (localeId == null)
				{
					localeId = ResourceBundleMgr.getInstance().getLocaleId(ResourceBundleMgr.getInstance().getUserLocale(request).toString());
				}
			}
			Criteria crit = null;
			if(localeId != 0L && localeId != -1L)
			{
				crit = new Criteria(new Column("LocaleDetails", "LOCALE_ID"),localeId,QueryConstants.EQUAL);
			}
        	else
        	{
        		String defaultBrowserLanguage = request.getLocale().toString();
        		crit = new Criteria(new Column("LocaleDetails", "LOCALE_LANGUAGE"),defaultBrowserLanguage,QueryConstants.EQUAL);
        		crit= crit.and(new Criteria( new Column("LocaleDetails", "LOCALE_ID"),0,QueryConstants.NOT_EQUAL));
        	}
			DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("LocaleDetails", crit);
			if (!dObj.isEmpty())
			{
				Row r = dObj.getFirstRow("LocaleDetails");
				String direction = (String) r.get("DIRECTION");
				if(direction.equalsIgnoreCase("rtl"))
					value = true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return value;
	}
}
