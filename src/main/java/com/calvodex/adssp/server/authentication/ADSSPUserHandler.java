package com.calvodex.adssp.server.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSSPUserHandler implements ADSSPAuthConstants
{
	private static Logger logger = Logger.getLogger(ADSSPUserHandler.class.getName());/* NO I18N*/
	public static String getUserCredential(Long loginId,String columnName)
	{
		
		String columnValue="";
		try
		{
			Criteria criteria=new Criteria(Column.getColumn(ADMP_USER_ROLE_MAPPING_TABLE, "LOGIN_ID"), loginId,QueryConstants.EQUAL);/* NO I18N*/
			DataObject dataObject= CommonUtil.getPersistence().get(ADMP_USER_ROLE_MAPPING_TABLE, criteria);
			Row row=dataObject.getRow(ADMP_USER_ROLE_MAPPING_TABLE);
			if(row!=null && row.get(columnName)!=null)
				columnValue=row.get(columnName).toString();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Error in getting getUserCredential");/* NO I18N*/
			e.printStackTrace();
		}
		return columnValue;
	
	}
	
	
    public static Long getLoginId(String loginName,String domainName){
        
        Long loginId = null ;
        
        try{
            
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"),loginName,QueryConstants.EQUAL);/* NO I18N*/
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName,QueryConstants.EQUAL));/* NO I18N*/
            
            
            DataObject o = CommonUtil.getPersistence().get("AaaLogin",crit);/* NO I18N*/
            if(!o.isEmpty()){
                Row r = o.getFirstRow("AaaLogin");/* NO I18N*/
                loginId = (Long) r.get("LOGIN_ID");/* NO I18N*/
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        return loginId;
    }
	
		
	public static boolean deleteADSSPUser(Long loginID){
		
		try
		{
		    Criteria selectCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),loginID,QueryConstants.EQUAL);/* NO I18N*/
	        selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), 1L,QueryConstants.NOT_EQUAL)); /* NO I18N*/
	        DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin",selectCriteria); /* NO I18N*/
			
			if(dataObject.isEmpty()){
			    return false;
			}
			Row row = dataObject.getRow("AaaLogin");/* NO I18N*/
			Long userID = (Long)row.get("USER_ID");/* NO I18N*/
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"),userID,QueryConstants.EQUAL);/* NO I18N*/
			CommonUtil.getPersistence().delete(criteria);
			
			return true;
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Error in deleting helpdesk user");/* NO I18N*/
			e.printStackTrace();
		}
		return false;
	}
	
			
			
		
	public static void deleteDomainADSSPusers(String domainFlatName){
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainFlatName,QueryConstants.EQUAL);/* NO I18N*/
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin",criteria);/* NO I18N*/
			
			if(!dataObject.isEmpty()){
			    Iterator iterator = dataObject.getRows("AaaLogin");/* NO I18N*/
			    while(iterator.hasNext()){
			        Row row = (Row)iterator.next();
			        Long loginId = (Long)row.get("LOGIN_ID");/* NO I18N*/
			        deleteADSSPUser(loginId);
			    }
			}			
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Error in deleting helpdesk users of domain : " + domainFlatName);/* NO I18N*/
			e.printStackTrace();
		}
	}
	
	public static Long addDomainUser(String loginName, String domainName) throws Exception{
	    
	    LicenseUtil.isUserCountExceeded();
	    
	    Long loginId = null;
	    
	    try{
	        
	        String [] props = {"sAMAccountName", "name", "displayName", "mail", "givenName", "initials", "sn"};/* NO I18N*/
	        Properties properties = UserUtil.getUserObjectDetails(loginName, domainName, props);
	        loginId = addDomainUser(properties, domainName);
	    }
	    catch(Exception e){
	        e.printStackTrace();
	        throw new ADSSPException(e.getMessage());
	    }
	    return loginId;
	    
	}
	
	/**
	 * @param properties - Properties of the managed user in the domain, so the details need not be
	 *                  fetched from the domain again. The username is in the properties.
	 * @param domainName - Domain of the user.
	 * @throws Exception
	 */
	
	public static Long addDomainUser(Properties properties, String domainName) throws Exception
	{
	    Long loginId = null;
	    try{
	        if(properties==null || properties.isEmpty()){
	            throw new ADSSPException("adssp.exception.java.userh_user_not_found");/* NO I18N*/
	        }
	        Long mLiteRoleId = AuthUtil.getRoleId("DomainUser");/* NO I18N*/
	        loginId = addADUser(properties, domainName, false ,mLiteRoleId);
	        setRoleForUser(loginId,new Long(10000),"false");/* NO I18N*/
			addUserPersonalRow(loginId);
			
	    }
	    catch(Exception e){
	        e.printStackTrace();
	        throw new ADSSPException(e.getMessage());
	    }
		return loginId;
	}
	
	private static Long addADUser(String userDN,String domainName, boolean adminUser,Long roleId) throws Exception {
	    Properties properties=getUserDetails(userDN,domainName);
	    return addADUser(properties, domainName, adminUser, roleId);
	}    
	
	private static Long addADUser(Properties properties,String domainName, boolean adminUser,Long roleId) throws Exception {
		Long loginId=null;
		if(properties!=null)
		{
			String loginName=properties.getProperty("sAMAccountName");/* NO I18N*/
			loginId=addUserDetailsInAAATable(properties,domainName, roleId,loginName);
			
		}
		return loginId;
	}
	
	
	/**
	 * Adds a domain user with the AAA role of an administrator or a domain user, and maps the
	 * product role roleId with the given credential to the new login.
	 */
	public static Long addUser(Properties properties,String domainName, boolean adminUser,Long roleId, String credential) throws Exception {
		Long loginId=addADUser(properties, domainName, adminUser, AuthUtil.getRoleId(adminUser ? "Administrator" : "DomainUser"));/* NO I18N*/
		setRoleForUser(loginId, roleId, credential);
		return loginId;
	}
	
	private static boolean setRoleForUser(Long loginId,Long roleID, String credential)
	{
		try
		{
			DataObject dataObject= CommonUtil.getPersistence().constructDataObject();
			Row row=new Row(ADMP_USER_ROLE_MAPPING_TABLE);
			row.set("LOGIN_ID", loginId);/* NO I18N*/
			row.set(ADMP_ROLE_ID, roleID);
			row.set("USER_CREDENTIAL", credential);/* NO I18N*/
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Error in setting role for user");/* NO I18N*/
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return true;
		
	}
	
	public static Properties getUserDetails(String userDN,String domainName) throws Exception 
	{
		Properties properties=new Properties();
		ArrayList attributeList=new ArrayList();
		for (String string : ADMP_USER_LDAP_ATTRIBUTES)
		{
			attributeList.add(string);
		}
		// 1L is the user object type
		properties=ADHandler.getObjectProperties(domainName, 1L, userDN, attributeList);
		for (String string : ADMP_USER_LDAP_ATTRIBUTES)
		{
			if(properties.get(string)!=null)
			{
				ArrayList list=(ArrayList) properties.get(string);
				properties.setProperty(string, list.get(0).toString());
			}
			else
			{
				properties.setProperty(string, "-");/* NO I18N*/
			}
		}
		return properties;
	}
	
	/**
	 * Adds the user to the product's DB using the properties obtained from domain. 
	 * @param prop - Properties of the managed user in the domain, so the details need not be
     *                  fetched from the domain again.
	 * @param domainName
	 * @param roleId
	 * @param loginName
	 * @return
	 */
	public static Long addUserDetailsInAAATable(Properties prop,String domainName,Long roleId,String loginName)
 	{
	    logger.log(Level.FINE,"addUserDetailsInAAATable Starting....");/* NO I18N*/
		UniqueValueHolder loginId = null;
		Properties properties = prop;
		try
		{
			WritableDataObject dobj = new WritableDataObject();
			Row userRow = new Row("AaaUser");/* NO I18N*/
			userRow.set("FULL_NAME",properties.getProperty("name"));/* NO I18N*/
			userRow.set("DISPLAY_NAME",properties.getProperty("displayName"));/* NO I18N*/
			userRow.set("EMAIL_ADDRESS",properties.getProperty("mail"));/* NO I18N*/
			userRow.set("FIRST_NAME",properties.getProperty("givenName"));/* NO I18N*/
			userRow.set("MIDDLE_NAME",properties.getProperty("initials"));/* NO I18N*/
			userRow.set("LAST_NAME",properties.getProperty("sn"));/* NO I18N*/
			dobj.addRow(userRow);
			
			
			Row loginRow = new Row("AaaLogin");/* NO I18N*/
			loginRow.set("NAME", loginName);/* NO I18N*/
			loginRow.set("USER_ID",userRow.get("USER_ID"));/* NO I18N*/
			loginRow.set("DOMAINNAME", domainName);/* NO I18N*/
			dobj.addRow(loginRow);
			loginId = (UniqueValueHolder)loginRow.get("LOGIN_ID");/* NO I18N*/
			
			Row accRow = new Row("AaaAccount");/* NO I18N*/
			accRow.set("SERVICE_ID",AuthUtil.getServiceId("System"));/* NO I18N*/
			accRow.set("ACCOUNTPROFILE_ID",AuthUtil.getAccountProfileId("Profile 1"));/* NO I18N*/
			accRow.set("LOGIN_ID",loginRow.get("LOGIN_ID"));/* NO I18N*/
			
			Row passwordRow = new Row("AaaPassword");/* NO I18N*/
			if(properties.getProperty("PASSWORD") != null){
			    passwordRow.set("PASSWORD",properties.getProperty("PASSWORD"));/* NO I18N*/
			}
			else{
			    passwordRow.set("PASSWORD", loginName);/* NO I18N*/
			}
			passwordRow.set("PASSWDPROFILE_ID",AuthUtil.getPasswordProfileId("Profile 1"));/* NO I18N*/
			dobj.addRow(passwordRow);
			
			Row accPassRow = new Row("AaaAccPassword");/* NO I18N*/
			accPassRow.set("ACCOUNT_ID",accRow.get("ACCOUNT_ID"));/* NO I18N*/
			accPassRow.set("PASSWORD_ID",passwordRow.get("PASSWORD_ID"));/* NO I18N*/
			dobj.addRow(accPassRow);
			
			Row accAuthRow = new Row("AaaAuthorizedRole");/* NO I18N*/
			accAuthRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));/* NO I18N*/
			accAuthRow.set("ROLE_ID", roleId);/* NO I18N*/
			dobj.addRow(accAuthRow);
			
			dobj.addRow(accRow);
			
			// -1 allows unlimited sub accounts
			int noOfSubAccounts = -1;
			Row accOwnerProfileRow = new Row("AaaAccOwnerProfile");/* NO I18N*/
			accOwnerProfileRow.set("ACCOUNT_ID",accRow.get("ACCOUNT_ID"));/* NO I18N*/
			accOwnerProfileRow.set("ALLOWED_SUBACCOUNT", new Integer(noOfSubAccounts));/* NO I18N*/
			dobj.addRow(accOwnerProfileRow);
			
			if(properties.get(ADMP_ROLE_ID)!=null)
			{
				Row admpuserrolemapping = new Row(ADMP_USER_ROLE_MAPPING_TABLE);
				admpuserrolemapping.set("LOGIN_ID", loginId);/* NO I18N*/
				admpuserrolemapping.set(ADMP_ROLE_ID, properties.get(ADMP_ROLE_ID));
					dobj.addRow(admpuserrolemapping);
			}
			
			AuthUtil.createUserAccount(dobj);
			logger.log(Level.INFO,"Successfully Created Account for HelpDesk user : " +  loginName + " of " + domainName + " domain");/* NO I18N*/
			
		}
		
		catch(Exception ee)
		{
		    logger.log(Level.INFO,"Errror : " + ee );
			logger.log(Level.INFO,"Problem in creating account : " +  loginName + " of " + domainName + " domain ");/* NO I18N*/
			throw new RuntimeException(ee);
		}
		logger.log(Level.INFO,"   addUserDetailsInAAATable Ending....");/* NO I18N*/
		
		return (Long)loginId.getValue();
	}
	
	
	private static void addUserPersonalRow(Long loginId)
	{
		try
		{
			DataObject dataObject= CommonUtil.getPersistence().constructDataObject();
			Row row=new Row(ADMP_USER_PERSONAL_TABLE);
			row.set("LOGIN_ID", loginId);/* NO I18N*/
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Error in adding UserPersonalRow");/* NO I18N*/
			e.printStackTrace();
		}
	}
	
	public static Long getUserLoginId(HttpServletRequest request)
	{
		HttpSession session=request.getSession();
		return (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");/* NO I18N*/
		
	}
	

    public static boolean isDomainUserTechnician(Long loginId){
        boolean status = false;
        
        try{
            String domainName = DomainHandler.getDomainName(loginId, "LOGIN_ID");/* NO I18N*/
            if(domainName != null && !domainName.equals("ADSelfService Plus Authentication")){/* NO I18N*/
                
                Long roleId = ADSSPRoleHandler.getRoleIdForUser(loginId);
                if(!roleId.equals(10000L)){
                    status = true;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        
        return status;
    }
    
    
    /**
     * Details of the logged on user as the application mapping code reads them.
     */
    public static JSONObject getLogonUserDetails(Long loginId){
        JSONObject userDetails = new JSONObject();
        try{
            Hashtable user = getUser(loginId);
            userDetails.put("LOGIN_ID", loginId);/* NO I18N*/
            userDetails.put("LOGON_NAME", user.get("NAME"));/* NO I18N*/
            userDetails.put("DOMAIN_NAME", user.get("DOMAIN_NAME"));/* NO I18N*/
            userDetails.put("DIRECTORY_TYPE_ID", IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId());/* NO I18N*/
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return userDetails;
    }
    
    public static Hashtable getUser(Long loginId){
        Hashtable hash = new Hashtable();
        try{
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),loginId,QueryConstants.EQUAL);/* NO I18N*/
            DataObject obj = CommonUtil.getPersistence().get("AaaLogin",crit);/* NO I18N*/
            Row userRow = obj.getFirstRow("AaaLogin");/* NO I18N*/
            hash.put("NAME", userRow.get("NAME"));/* NO I18N*/
            hash.put("DOMAIN_NAME", userRow.get("DOMAINNAME"));/* NO I18N*/
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return hash;
    }
}
