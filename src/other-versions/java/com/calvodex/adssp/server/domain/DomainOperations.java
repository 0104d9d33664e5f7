/*
 * Syncs an Active Directory domain into local tables and deletes them again. It covers policies,
 * password settings objects, general domain details, OUs, users, computers, groups and group
 * members. Each add method reads the domain's configured connection values, forces NEED_DN to true
 * and calls ADSyncHandler.synchronizeData for one object class. Most errors are printed rather
 * than thrown. addPolicies and addGroupMembers collect failures under message keys and throw them
 * together as an ADSSPException. The sync-result and sync-method helpers read and write the
 * ADSADSyncResults and ADSADSyncSettings tables, which addUsers uses to bring custom_user in line
 * with user.
 */
package com.calvodex.adssp.server.domain;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.util.CustomPolicyUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.exception.NativeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainOperations {
public static ArrayList<String> containerAttribList = new ArrayList<String>(Arrays.asList(new String[]{"cn","distinguishedName","objectGUID","canonicalName"}));
	
	private static Logger logger = Logger.getLogger(DomainOperations.class.getName());
	
	/**
	 * A NativeException from either policy lookup is stored under one key, so a lockout failure
	 * replaces a password failure in the thrown exception. The functional-level step in finally
	 * runs even when policy saving fails.
	 */
	public static void addPolicies(String domainName,Long loginId)throws Exception{
		Hashtable hash = new Hashtable();
		try{
			logger.log(Level.INFO,"Domain Sync Adding Policies for the domain "+domainName+" started...............");
			Properties passwordPolicy = new Properties();
			try{
			passwordPolicy  = ADHandler.getPasswordPolicy(domainName,loginId);
			}
			catch(NativeException ae){
				hash.put("adssp.admin.schedulelist.updateobj.domainpolicy", ae);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			Properties lockoutPolicy = new Properties();
			try{
				lockoutPolicy = ADHandler.getAccountLockOutPolicy(domainName,loginId);
			}
			catch(NativeException ae){
				hash.put("adssp.admin.schedulelist.updateobj.domainpolicy", ae);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			// policyNames and columnNames are read as parallel arrays by index, so columnNames
			// must be at least as long as policyNames.
			Row row = new Row("ADSMDomainPolicies");
			boolean check=false;
			for(int i=0;i < DomainHandler.policyNames.length;i++){
				String value = (String)passwordPolicy.get(DomainHandler.policyNames[i]);
				// For a name present in both policies, the password policy value wins and the
				// lockout value is not read.
				if(value == null){
					value = (String)lockoutPolicy.get(DomainHandler.policyNames[i]);
				}
				if(value != null){
					check = true;
					row.set(DomainHandler.columnNames[i],value);
				}
			}
			row.set("DOMAIN_NAME",domainName);
			// The row is written only when at least one policy value was found. It updates the
			// domain's existing row or adds one if none matches.
			if(check){
				Criteria criteria = new Criteria(new Column("ADSMDomainPolicies","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainPolicies",criteria);
				if(dataObj.isEmpty()){
					dataObj.addRow(row);
					dataObj = CommonUtil.getPersistence().add(dataObj);
				}
				else{			
					dataObj.updateRow(row);
					dataObj = CommonUtil.getPersistence().update(dataObj);
					}
				CustomPolicyUtil.writePwdPolicy(domainName,passwordPolicy);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
			String domainFuncLevel = DomainUtil.updateDomainFunctionalLevel(domainName, loginId);
			if(domainFuncLevel!=null){
				// Password settings objects are only synced for the two functional-level strings
				// named here. Any other or null level skips them.
				if(domainFuncLevel.equalsIgnoreCase("Windows Server 2008") || domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2")){
					addPwdSettingObjects(domainName, loginId);
				}
			}
			logger.log(Level.INFO,"Domain Sync Adding Policies for the domain "+domainName+" completed...............");
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
		}
		// Checked after finally, so the policy and PSO work has already run before collected
		// lookup failures are thrown.
		if(!hash.isEmpty()){
			throw new ADSSPException(hash);
		}
	}
	
	/**
	 * Replaces the domain's ADSMDomainPSObjects rows with the objects read from the directory.
	 * Each PSO maps an attribute to a list of values, and only the first value is used. A null or
	 * empty list returns before the delete, so existing rows stay as they are.
	 */
	public static void addPwdSettingObjects(String domainName,Long loginId)
	{
		try
		{			
			ArrayList psoList=ADHandler.getPasswordSettingObjects(domainName,loginId);
			DataObject dataObj=CommonUtil.getPersistence().constructDataObject();
			if(psoList!=null && psoList.size()!=0)
			{
				for(int i=0;i<psoList.size();i++)
				{
					Row row=new Row("ADSMDomainPSObjects");
					row.set("DOMAIN_NAME",domainName);
					Properties pso=(Properties)psoList.get(i);
					row.set("PSO_NAME",((ArrayList)pso.get("name")).get(0));
					row.set("PSO_DIS_NAME",((ArrayList)pso.get("distinguishedName")).get(0));
					// psoNames and psoColNames are parallel arrays. An attribute missing from a
					// PSO, or a non-numeric value, throws before the delete, so the table is left
					// unchanged.
					for(int j=0;j<DomainHandler.psoNames.length;j++)
					{
						String value=(String)((ArrayList)pso.get(DomainHandler.psoNames[j])).get(0);
						// Age and duration attributes are stored as Long and count attributes as
						// Integer. For example, "24" for msDS-PasswordHistoryLength becomes
						// Integer 24. Every other attribute is kept as its string.
						if(DomainHandler.psoNames[j].equalsIgnoreCase("msDS-MinimumPasswordAge") || DomainHandler.psoNames[j].equalsIgnoreCase("msDS-MaximumPasswordAge") || DomainHandler.psoNames[j].equalsIgnoreCase("msDS-LockoutDuration"))
						{
							row.set(DomainHandler.psoColNames[j],Long.parseLong(value));
						}
						else if(DomainHandler.psoNames[j].equalsIgnoreCase("msDS-PasswordHistoryLength") || DomainHandler.psoNames[j].equalsIgnoreCase("msDS-MinimumPasswordLength") || DomainHandler.psoNames[j].equalsIgnoreCase("msDS-LockoutThreshold"))
						{
							row.set(DomainHandler.psoColNames[j], Integer.parseInt(value));
						}
						else
						{
							row.set(DomainHandler.psoColNames[j], value);
						}
					}
					dataObj.addRow(row);
				}
				// Old rows are deleted only after every new row has been built, and the new set is
				// then added as one batch.
				Criteria criteria = new Criteria(new Column("ADSMDomainPSObjects","DOMAIN_NAME"),domainName,QueryConstants.EQUAL,false);
				DataObject dbObj = CommonUtil.getPersistence().get("ADSMDomainPSObjects",criteria);
				if(!dbObj.isEmpty()){
					CommonUtil.getPersistence().delete(criteria);
				}
				dataObj = CommonUtil.getPersistence().add(dataObj);	
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Exceptions are printed and not propagated, so callers cannot see a failed OU sync.
	 */
	public static void addOUs(String domainName,Long loginId,boolean isFullSync)throws Exception{
		try{
			Properties domainDetails = DomainHandler.getConfiguredValues(domainName, loginId);
			domainDetails.put("NEED_DN","true"); 
			ADSyncHandler.synchronizeData(domainDetails, new String[] {"organizationalUnit"},true,isFullSync);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void addUsers(String domainName,Long loginId,boolean isFullSync)throws Exception{
		
		try{
			Properties domainDetails = DomainHandler.getConfiguredValues(domainName,loginId);
			domainDetails.put("NEED_DN","true"); 
			String dN = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
			ADSyncHandler.synchronizeData(domainDetails, new String[] {"user"},true,isFullSync);
			// Read after the user sync, so it reflects the method that sync just used. If reading
			// the results fails, the table is empty and the lookup below throws, which the catch
			// prints.
			Hashtable adSyncRes = getADSyncResults("user",dN);
			// After a cookie-based user sync, custom_user is synced with USN forced, and the
			// setting is then restored to its previous value, even if the second sync throws.
			if(((String)adSyncRes.get("LAST_METHOD_USED")).equalsIgnoreCase("COOKIE")){
				String priorMethod = getSyncMethod();
				changeSyncMethod("USN");
				try{
					ADSyncHandler.synchronizeData(domainDetails, new String[] {"custom_user"},true,isFullSync);
				}
				finally{
					changeSyncMethod(priorMethod);
				}
			}
			else{
				// With any method other than COOKIE, including the empty string when no result row
				// exists, custom_user is not synced. Instead its result row takes the user row's
				// USN state.
				updateADSyncResults(adSyncRes,dN,"custom_user");
			}
		}	
		catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	public static void addComputers(String domainName,Long loginId,boolean isFullSync)throws Exception{
		Hashtable hash = new Hashtable();
		try{
			Properties domainDetails = DomainHandler.getConfiguredValues(domainName,loginId);
			domainDetails.put("NEED_DN","true");
			ADSyncHandler.synchronizeData(domainDetails, new String[] {"computer"},true,isFullSync);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void addGroups(String domainName,Long loginId,boolean isFullSync)throws Exception{
		try{
		Properties domainDetails = DomainHandler.getConfiguredValues(domainName, loginId);
		domainDetails.put("NEED_DN","true");
		// Group members are added only after the groups themselves are synced. An ADSSPException
		// from addGroupMembers is caught here and only printed.
		ADSyncHandler.synchronizeData(domainDetails, new String[] {"group"},true,isFullSync);
		addGroupMembers(domainName,loginId,false);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The isFullSync flag is always true here, whatever the caller's sync mode.
	 */
	public static void addGroupMembers(String domainName,Long loginId,boolean isADSADSync)throws Exception{
		Hashtable hash = new Hashtable();
		try{
		boolean isFullSync = true;
		DomainListener listener = new DomainListener(domainName,isFullSync);
		listener.addGroupMembers(isADSADSync);
		// The error message is read only after waiting, so it covers the whole member sync. A
		// non-null message becomes an ADSSPException thrown after the catch, so it reaches the
		// caller.
		listener.waitForCompletion();
		String errorMsg = listener.getErrorMessage();
		if(errorMsg != null){
			hash.put("adssp.layout.domain_setting.view_domains.update_group", errorMsg);
		}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		if(!hash.isEmpty()){
			throw new ADSSPException(hash);
		}
	}
	
	/**
	 * Removes every stored trace of a domain in a fixed order. An exception at any step skips all
	 * later steps and is only printed.
	 */
	public static void deleteDomainDatas(String domainName){

		try{
			//delete from ADSMDomainConfiguration 
	    	 Column column = new Column("ADSMDomainConfiguration", "DOMAIN_NAME");
	     	 Criteria criteria = new Criteria(column, domainName, QueryConstants.EQUAL,false);
	     	 CommonUtil.getPersistenceLite().delete(criteria);
	     	
			// Each per-domain table is dropped only when its definition exists, so a domain whose
			// user, group or computer table was never created can still be deleted.
			if(MetaDataUtil.getTableDefinitionByName(DomainUtil.getDomainUserTableName(domainName)) != null){
				CommonUtil.getPersistence().dropTable(DomainUtil.getDomainUserTableName(domainName));
			}
			if(MetaDataUtil.getTableDefinitionByName(DomainUtil.getDomainGroupTableName(domainName)) != null){
				CommonUtil.getPersistence().dropTable(DomainUtil.getDomainGroupTableName(domainName));
			}
			if(MetaDataUtil.getTableDefinitionByName(DomainUtil.getDomainComputerTableName(domainName)) != null){
				CommonUtil.getPersistence().dropTable(DomainUtil.getDomainComputerTableName(domainName));
			}
			//delete from AgentComputerDetails table
			column = new Column("AgentComputerDetails","DOMAIN_NAME");
			criteria = new Criteria(column, domainName, QueryConstants.EQUAL,false);
			CommonUtil.getPersistenceLite().delete(criteria);
		
			column = new Column("SSPGroupSubscriptions", "DOMAIN_NAME");
			criteria = new Criteria(column, domainName,QueryConstants.EQUAL, false);
			CommonUtil.getPersistenceLite().delete(criteria);
			
			ADSyncHandler.deleteDomainData(domainName);
		}
		catch(Exception e){
			e.printStackTrace();
		}
    }
	
    /**
     * Stores a row for the domainDNS object and returns its name, GUID and DN. A failed directory
     * query still leads to an insert, with only the columns that could be filled.
     */
    public static Properties addDomainGeneralDetails(String domainName){
    	String objectGUID = "";
    	String distinguishedName = "";
		try{
			ArrayList attributeList = new ArrayList();
			attributeList.add("objectSID");
			attributeList.add("objectGUID");
			attributeList.add("distinguishedName");
			attributeList.add("canonicalName");
			ArrayList domainPropsList = new ArrayList();
			try{
				domainPropsList = ADHandler.getObjectsWithOutListener(domainName, attributeList, "(objectClass=domainDNS)");
			}
			catch(Exception e){
				e.printStackTrace();
			}
			Row row = new Row("ADSMDomainGeneralDetails");
			// Only the first returned object is used, and only the first value of each attribute.
			if(domainPropsList != null && ! domainPropsList.isEmpty()){
				Properties properties = (Properties)domainPropsList.get(0);  
				ArrayList sidList = (ArrayList)properties.get("objectSID");
				if(sidList != null && ! sidList.isEmpty()){
					row.set("SID_STRING", sidList.get(0));
				}
				ArrayList guidList = (ArrayList)properties.get("objectGUID");
				if(guidList != null && ! guidList.isEmpty()){
					objectGUID = (String)guidList.get(0);
					row.set("OBJECT_GUID", objectGUID);
				}
				ArrayList dnList = (ArrayList)properties.get("distinguishedName");
				if(dnList != null && ! dnList.isEmpty()){
					distinguishedName = (String)dnList.get(0);
					row.set("DISTINGUISHED_NAME", distinguishedName);
				}
				ArrayList canonList = (ArrayList)properties.get("canonicalName");
				// NAME is set only when canonicalName came back, so a result without it leaves
				// NAME unset.
				if(canonList != null && ! canonList.isEmpty()){
					row.set("CANONICAL_NAME", canonList.get(0));
					row.set("NAME", domainName);
				}
			}
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			dataObject.addRow(row);
			dataObject = CommonUtil.getPersistence().add(dataObject);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Built outside the try, so it is always returned with all three keys. The GUID and DN are
		// empty strings when the query or insert failed; for example, a domain with no domainDNS
		// result yields OBJECT_GUID "" and DISTINGUISHED_NAME "".
		Properties domainProps = new Properties();
		domainProps.setProperty("DOMAIN_NAME",domainName);
		domainProps.setProperty("OBJECT_GUID", objectGUID);
		domainProps.setProperty("DISTINGUISHED_NAME",distinguishedName);
		return domainProps;
	
    }
    /**
     * Returns the stored sync state for one object type and base DN, taken from the first matching
     * row. Missing values fall back to 0 or "". An exception before the puts returns an empty
     * table.
     */
    public static Hashtable getADSyncResults(String objType,String dN){
		long USN_VALUE = 0;
		String USN_DC_NAME = "";
		String lastMethodUsed = "";
		String cookieValue = "";
		String cookieDCName = "";
		String invocation_id = "";
		Hashtable syncResults = new Hashtable();
		try{
			Criteria cr = new Criteria(new Column("ADSADSyncResults", "OBJECT_TYPE"), objType, QueryConstants.EQUAL);
			cr = cr.and(new Criteria(new Column("ADSADSyncResults", "BASE_DN"), dN, QueryConstants.EQUAL));
	    	DataObject dataObj = CommonUtil.getPersistence().get("ADSADSyncResults",cr);	
	    	if(! dataObj.isEmpty()){
	    		Iterator it = dataObj.getRows("ADSADSyncResults");
	    		if(it.hasNext()){
	    			Row row = (Row)it.next();
	    			lastMethodUsed = (row.get("LAST_METHOD_USED") != null) ? (String)row.get("LAST_METHOD_USED") : "";
	    			// The USN and its DC name are read only when the last method was usn. A
	    			// cookie, by contrast, is read whatever the last method was.
	    			if(lastMethodUsed!=null && lastMethodUsed.equalsIgnoreCase("usn")){
	    				if(row.get("USN_VALUE")!=null){
	    					USN_VALUE = (Long)row.get("USN_VALUE");
	    					USN_DC_NAME = (row.get("USN_DC_NAME") != null) ? (String)row.get("USN_DC_NAME") : "";
	    				}
	    			}
	    			if(row.get("COOKIE_VALUE")!=null){
		    			cookieValue = (String)row.get("COOKIE_VALUE");
		    			cookieDCName = (row.get("COOKIE_DC_NAME") != null) ? (String)row.get("COOKIE_DC_NAME") : "";
	    			}
	    			invocation_id = (row.get("INVOCATION_ID") != null) ? (String)row.get("INVOCATION_ID") : "";
	    		}
	    	}
	    	syncResults.put("COOKIE_VALUE",cookieValue);
			syncResults.put("COOKIE_DC_NAME",cookieDCName);
			// Stored as a Long, which updateADSyncResults writes back into the USN_VALUE column
			// unchanged.
			syncResults.put("USN_VALUE",USN_VALUE);
			syncResults.put("USN_DC_NAME",USN_DC_NAME);
			syncResults.put("LAST_METHOD_USED", lastMethodUsed);
			syncResults.put("INVOCATION_ID", invocation_id);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return syncResults;
	}	
    /**
     * Returns "BOTH" both when the setting is null and when reading it throws, so addUsers then
     * restores "BOTH" rather than a missing value.
     */
    private static String getSyncMethod(){
    	try{
    		DataObject obj = CommonUtil.getPersistence().get("ADSADSyncSettings",(Criteria)null);
    		String method = (String)obj.getFirstRow("ADSADSyncSettings").get("SYNC_RETRIEVAL_METHOD");
    		return (method != null) ? method : "BOTH";
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return "BOTH";
    	}
    }
    /**
     * Changes the first settings row only. Failures are printed, so a failed change leaves the
     * previous method in place without telling the caller.
     */
    public static void changeSyncMethod(String method){
    	try{
    		DataObject obj = CommonUtil.getPersistence().get("ADSADSyncSettings",(Criteria)null);
    		Row row = obj.getFirstRow("ADSADSyncSettings");
    		row.set("SYNC_RETRIEVAL_METHOD", method);
    		obj.updateRow(row);
    		obj = CommonUtil.getPersistenceLite().update(obj);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    /**
     * Gives objType's result row the USN state in adSyncRes and clears its cookie, so the next
     * sync of that type continues from that USN. It does nothing when no row exists for the pair.
     */
    public static void updateADSyncResults(Hashtable adSyncRes,String dN,String objType){
    	try{
    		Criteria cr = new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), dN, QueryConstants.EQUAL);
			cr = cr.and(new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), objType, QueryConstants.EQUAL));
	    	DataObject dataObj = CommonUtil.getPersistence().get("ADSADSyncResults",cr);	
	    	if(! dataObj.isEmpty()){
	    		Row row = dataObj.getFirstRow("ADSADSyncResults");
	    		row.set("COOKIE_VALUE", null);
	    		row.set("COOKIE_DC_NAME",null);
	    		row.set("USN_VALUE", adSyncRes.get("USN_VALUE"));
	    		row.set("USN_DC_NAME",  adSyncRes.get("USN_DC_NAME"));
	    		row.set("INVOCATION_ID", adSyncRes.get("INVOCATION_ID"));
	    		dataObj.updateRow(row);
	    		dataObj = CommonUtil.getPersistence().update(dataObj);
	    	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }

}
