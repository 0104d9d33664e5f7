/*
 * Copies Active Directory data for one domain into the local database, and removes it again.
 * addPolicies reads password and lockout policies through ADHandler and upserts one
 * ADSMDomainPolicies row. For 2008-level domains it then replaces that domain's
 * ADSMDomainPSObjects rows. Each add* sync method loads the domain's configured properties, sets
 * NEED_DN and passes one object type to ADSyncHandler. addUsers also uses the stored sync results
 * in ADSADSyncResults and the global method in ADSADSyncSettings to decide how the custom_user
 * pass runs. Most methods print and swallow exceptions, while addPolicies and addGroupMembers
 * collect failures into a Hashtable and throw ADSSPException.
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

public class DomainOperations
{
    /**
     * Public, static and mutable, so a change made by any caller is seen by every other user of
     * the list.
     */
    public static ArrayList<String> containerAttribList = new ArrayList(Arrays.asList("cn", "distinguishedName", "objectGUID", "canonicalName"));
    private static Logger logger = Logger.getLogger(DomainOperations.class.getName());
    
    /**
     * When both policy reads return a key, the password policy value wins. A NativeException from
     * either read is kept under one message key, so a lockout failure replaces a password failure.
     * Any other exception only prints and leaves that policy as empty Properties.
     */
    public static void addPolicies(String domainName, Long loginId) throws Exception
    {
        Hashtable hash = new Hashtable();
        try
        {
            logger.log(Level.INFO, "Domain Sync Adding Policies for the domain {0} started...............", domainName);
            
            // Starts empty so that a failed read makes the lookups below return null instead of
            // throwing.
            Properties pwdPolicy = new Properties();
            try
            {
                pwdPolicy = ADHandler.getPasswordPolicy(domainName, loginId);
            }
            catch(NativeException nativeEx)
            {
                hash.put("adssp.admin.schedulelist.updateobj.domainpolicy", nativeEx);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            
            Properties lockoutPolicy = new Properties();
            try
            {
                lockoutPolicy = ADHandler.getAccountLockOutPolicy(domainName, loginId);
            }
            catch(NativeException nativeEx)
            {
                hash.put("adssp.admin.schedulelist.updateobj.domainpolicy", nativeEx);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
                
            Row r = new Row("ADSMDomainPolicies");
            boolean check = false;
            // Example: if pwdPolicy has no lockoutThreshold but lockoutPolicy maps it to "5",
            // index 6 sets LOCK_OUT_THRESHOLD to "5". A key found in neither set leaves its column
            // unset.
            for(int i=0;i<DomainConstants.PWD_POLICY_ATTRIB_LIST.length;i++)
            {    
                String str = (String)pwdPolicy.get(DomainConstants.PWD_POLICY_ATTRIB_LIST[i]);
                if(str == null)
                {
                    str = (String)lockoutPolicy.get(DomainConstants.PWD_POLICY_ATTRIB_LIST[i]);
                }
                if(str!= null)
                {
                    check = true;
                    r.set(DomainConstants.PWD_POLICY_COLUMN_NAMES[i], str);
                }
            }    
            r.set("DOMAIN_NAME", domainName);
            // When neither read produced any value, nothing is written: the stored row and the
            // policy written by CustomPolicyUtil both stay as they were.
            if(check)
            {
                Criteria criteria = new Criteria(new Column("ADSMDomainPolicies", DomainConstants.DOMAIN_NAME), domainName,QueryConstants.EQUAL);
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainPolicies", criteria);
                // Upsert keyed on the domain name: insert the first time, update afterwards.
                if(dataObj.isEmpty())
                {
                    dataObj.addRow(r);
                    CommonUtil.getPersistence().add(dataObj);
                }
                else
                {
                    dataObj.updateRow(r);
                    CommonUtil.getPersistence().update(dataObj);
                }
                CustomPolicyUtil.writePwdPolicy(domainName,pwdPolicy);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // After the rethrow the finally block still runs, but the ADSSPException check below
            // is not reached, so only this exception reaches the caller.
            throw e;
        }
        finally
        {
            try
            {
                // Runs even when reading the policies failed. PSOs are read only when the level
                // matches one of the two strings below, ignoring case; a null or any other level
                // skips them.
                String domainFuncLevel = DomainUtil.updateDomainFunctionalLevel(domainName,loginId);
                if(domainFuncLevel != null && (domainFuncLevel.equalsIgnoreCase("Windows Server 2008") || domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2")))
                {
                    addPwdSettingObjects(domainName, loginId);
                }
                logger.log(Level.INFO, "Domain Sync Adding Policies for the domain {0} completed...............", domainName);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // Reached only when the main block finished normally; collected NativeExceptions then
        // surface together as one ADSSPException.
        if(!hash.isEmpty())
        {
            throw new ADSSPException(hash);
        }
    }
    /**
     * Replaces every stored PSO row for the domain. All rows are built first, then the old rows
     * are deleted and the new ones added. A parse failure or a missing attribute therefore aborts
     * before anything is deleted. A null or empty PSO list deletes nothing and keeps the old rows.
     * Each PSO must carry name, distinguishedName and every PSO attribute with at least one value,
     * or a NullPointerException ends the run; it is printed, not thrown.
     */
    public static void addPwdSettingObjects(String domainName, Long loginId)
    {
        try
        {
            ArrayList psoList = ADHandler.getPasswordSettingObjects(domainName, loginId);
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            if(psoList != null && psoList.size() != 0)
            {
                for(int i = 0; i < psoList.size(); i++)
                {
                    Row r = new Row("ADSMDomainPSObjects");
                    r.set(DomainConstants.DOMAIN_NAME, domainName);
                    Properties pso = (Properties)psoList.get(i);
                    r.set("PSO_NAME", ((ArrayList)pso.get("name")).get(0));
                    r.set("PSO_DIS_NAME", ((ArrayList)pso.get("distinguishedName")).get(0));
                    for(int j = 0; j < DomainConstants.PSO_ATTRIB_LIST.length; j++)
                    {
                        String str = (String)((ArrayList)pso.get(DomainConstants.PSO_ATTRIB_LIST[j])).get(0);
                        // Age and duration attributes become Long and count attributes become
                        // Integer, for example a history length of "7" becomes 7. The complexity
                        // flag stays a string.
                        if(DomainConstants.PSO_ATTRIB_LIST[j].equalsIgnoreCase("msDS-MinimumPasswordAge") || DomainConstants.PSO_ATTRIB_LIST[j].equalsIgnoreCase("msDS-MaximumPasswordAge") || DomainConstants.PSO_ATTRIB_LIST[j].equalsIgnoreCase("msDS-LockoutDuration"))
                        {
                            r.set(DomainConstants.PSO_COLUMN_NAMES[j], Long.parseLong(str));
                        }
                        else if(DomainConstants.PSO_ATTRIB_LIST[j].equalsIgnoreCase("msDS-PasswordHistoryLength") || DomainConstants.PSO_ATTRIB_LIST[j].equalsIgnoreCase("msDS-MinimumPasswordLength") || DomainConstants.PSO_ATTRIB_LIST[j].equalsIgnoreCase("msDS-LockoutThreshold"))
                        {
                            r.set(DomainConstants.PSO_COLUMN_NAMES[j], Integer.parseInt(str));
                        }
                        else
                        {
                            r.set(DomainConstants.PSO_COLUMN_NAMES[j], str);
                        }
                    }
                   dataObj.addRow(r);
                }
                Criteria criteria = new Criteria(new Column("ADSMDomainPSObjects", DomainConstants.DOMAIN_NAME), domainName, QueryConstants.EQUAL, false);
                DataObject dbObj = CommonUtil.getPersistence().get("ADSMDomainPSObjects", criteria);
                // Old rows are deleted only if some exist; the add below runs in both cases.
                if(!dbObj.isEmpty())
                {
                    CommonUtil.getPersistence().delete(criteria);
                }
                CommonUtil.getPersistence().add(dataObj);
            }
        } 
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Exceptions are printed and not rethrown, so a failed OU sync never reaches the caller.
     * addComputers, addGroups and addUsers handle exceptions the same way.
     */
    public static void addOUs(String domainName, Long loginId, boolean isFullSync) throws Exception
    {
            try
            {
                    Properties domainDetails = DomainHandler.getConfiguredValues(domainName, loginId);
                    // Set on the properties returned by getConfiguredValues before each
                    // ADSyncHandler call, as in the other add* methods.
                    domainDetails.put("NEED_DN", "true");
                    ADSyncHandler.synchronizeData(domainDetails, new String[]{"organizationalUnit"}, true, isFullSync);
            }
            catch(Exception e)
            {
                     e.printStackTrace();
            }
    }
    /**
     * The naming context read here is the base DN under which sync results are stored. If no user
     * results row exists, LAST_METHOD_USED is "" and the non-cookie branch runs. If the results
     * lookup failed and the key is missing, the string cast yields null and the
     * NullPointerException is caught below.
     */
    public static void addUsers(String domainName, Long loginId, boolean isFullSync) throws Exception
    {
            try
            {
                    Properties domainDetails = DomainHandler.getConfiguredValues(domainName, loginId);
                    domainDetails.put("NEED_DN", "true");
                    String dN = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
                    ADSyncHandler.synchronizeData(domainDetails, new String[]{"user"}, true, isFullSync);
                    // Read after the user sync so it reflects the pass just run.
                    Hashtable adSyncRes = DomainOperations.getADSyncResults("user", dN);
                    // custom_user keeps its own sync state. After a cookie-based user sync, the
                    // global method is forced to USN for the custom pass and then restored to its
                    // earlier value, also when the custom pass throws.
                    if(((String)adSyncRes.get("LAST_METHOD_USED")).equalsIgnoreCase("COOKIE"))
                    {
                            // The current method is captured before it is overwritten so the
                            // finally block can restore it.
                            DataObject settingsObj = CommonUtil.getPersistence().get("ADSADSyncSettings", (Criteria)null);
                            String prevMethod = (String)settingsObj.getFirstRow("ADSADSyncSettings").get("SYNC_RETRIEVAL_METHOD");
                            DomainOperations.changeSyncMethod("USN");
                            try
                            {
                                    ADSyncHandler.synchronizeData(domainDetails, new String[]{"custom_user"}, true, isFullSync);
                            }
                            finally
                            {
                                    DomainOperations.changeSyncMethod(prevMethod);
                            }
                    }
                    else
                    {
                            // No custom pass runs here. Instead the custom_user results row takes
                            // over the user USN state, with its cookie cleared, so both object
                            // types resume from the same point.
                            DomainOperations.updateADSyncResults(adSyncRes, dN, "custom_user");
                    }
            }
            catch(Exception e)
            {
                     e.printStackTrace();
            }
    }
    public static void addComputers(String domainName, Long loginId, boolean isFullSync) throws Exception
    {
            Hashtable hash = new Hashtable();
            try
            {
                    Properties domainDetails = DomainHandler.getConfiguredValues(domainName, loginId);
                    domainDetails.put("NEED_DN", "true");
                    ADSyncHandler.synchronizeData(domainDetails, new String[]{"computer"}, true, isFullSync);
            }
            catch(Exception e)
            {
                     e.printStackTrace();
            }
    }
    /**
     * Group membership is loaded right after the group sync. Any ADSSPException from
     * addGroupMembers is caught here and only printed.
     */
    public static void addGroups(String domainName, Long loginId, boolean isFullSync) throws Exception
    {
            try
            {
                    Properties domainDetails = DomainHandler.getConfiguredValues(domainName, loginId);
                    domainDetails.put("NEED_DN", "true");
                    ADSyncHandler.synchronizeData(domainDetails, new String[]{"group"}, true, isFullSync);
                    addGroupMembers(domainName, loginId, false);
            }
            catch(Exception e)
            {
                     e.printStackTrace();
            }
    }

    /**
     * The listener always runs a full sync, whatever the caller wants. waitForCompletion must come
     * before getErrorMessage so the error reflects the finished run. Exceptions from the listener
     * are printed; only a reported error message leads to the ADSSPException.
     */
    public static void addGroupMembers(String domainName, Long loginId, boolean isADSADSync) throws Exception
    {
            Hashtable hash = new Hashtable();
            try
            {
                boolean isFullSync = true;
                DomainListener listener = new DomainListener(domainName,isFullSync);
                listener.addGroupMembers(isADSADSync);

                listener.waitForCompletion();

                String errorMsg = listener.getErrorMessage();
                if(errorMsg != null)
                {
                    hash.put("adssp.layout.domain_setting.view_domains.update_group", errorMsg);
                }
            }
            catch(Exception e)
            {
                    e.printStackTrace();
            }
            if(!hash.isEmpty())
            {
                throw new ADSSPException(hash);
            }
    }

    
    /**
     * All steps share one try block, so the first failure skips every later step: table drops,
     * agent and subscription rows, and the ADSyncHandler cleanup.
     */
    public static void deleteDomainDatas(String domainName)
    {
        try
        {
            
            Column column = new Column("ADSMDomainConfiguration", DomainConstants.DOMAIN_NAME);
            Criteria criteria = new Criteria(column, domainName, QueryConstants.EQUAL, false);
            CommonUtil.getPersistenceLite().delete(criteria);
            
            // Each per-domain table is dropped only if its definition exists; dropping a missing
            // table would throw and stop the remaining cleanup.
            if(MetaDataUtil.getTableDefinitionByName(DomainUtil.getDomainUserTableName(domainName))!=null)
            {
                CommonUtil.getPersistence().dropTable(DomainUtil.getDomainUserTableName(domainName));
            }
            if(MetaDataUtil.getTableDefinitionByName(DomainUtil.getDomainGroupTableName(domainName))!=null)
            {
                CommonUtil.getPersistence().dropTable(DomainUtil.getDomainGroupTableName(domainName));
            }
            if(MetaDataUtil.getTableDefinitionByName(DomainUtil.getDomainComputerTableName(domainName))!=null)
            {
                CommonUtil.getPersistence().dropTable(DomainUtil.getDomainComputerTableName(domainName));
            }
            
            column = new Column("AgentComputerDetails", DomainConstants.DOMAIN_NAME);
            criteria = new Criteria(column, domainName, QueryConstants.EQUAL, false);
            CommonUtil.getPersistenceLite().delete(criteria);
            
            column = new Column("SSPGroupSubscriptions", DomainConstants.DOMAIN_NAME);
            criteria = new Criteria(column, domainName, QueryConstants.EQUAL, false);
            CommonUtil.getPersistenceLite().delete(criteria);
            
            ADSyncHandler.deleteDomainData(domainName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the domainDNS object and keeps only the first result. NAME is set only when
     * canonicalName is present. A failed query or insert is printed. The returned Properties still
     * carry whatever GUID and DN were read, or "" for each.
     */
    public static Properties addDomainGeneralDetails(String domainName){
        String objectGUID = "";
        String distinguishedName = "";
        try
        {
            ArrayList attributeList = new ArrayList();
            attributeList.add("objectSID");
            attributeList.add("objectGUID");
            attributeList.add("distinguishedName");
            attributeList.add("canonicalName");

            ArrayList domainPropsList = new ArrayList();
            try
            {
                domainPropsList = ADHandler.getObjectsWithOutListener(domainName, attributeList, "(objectClass=domainDNS)");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            Row row = new Row("ADSMDomainGeneralDetails");
            if(domainPropsList != null && !domainPropsList.isEmpty())
            {
                Properties properties = (Properties) domainPropsList.get(0);

                ArrayList sidList = (ArrayList) properties.get("objectSID");
                if(sidList!=null && !sidList.isEmpty())
                {
                    row.set("SID_STRING", sidList.get(0));
                }
                ArrayList guidList = (ArrayList) properties.get("objectGUID");
                if(guidList!=null && !guidList.isEmpty())
                {
                    objectGUID = (String) guidList.get(0);
                    row.set("OBJECT_GUID", objectGUID);
                }
                ArrayList dnList = (ArrayList) properties.get("distinguishedName");
                if(dnList!=null && !dnList.isEmpty())
                {
                    distinguishedName = (String) dnList.get(0);
                    row.set("DISTINGUISHED_NAME", distinguishedName);
                }
                ArrayList canonList = (ArrayList) properties.get("canonicalName");
                if(canonList!=null && !canonList.isEmpty())
                {
                    row.set("CANONICAL_NAME", canonList.get(0));
                    row.set("NAME", domainName);
                }
            }
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Built outside the try so it is returned even after a failure. The "" defaults are needed
        // because setProperty does not accept null.
        Properties domainProps = new Properties();
        domainProps.setProperty("DOMAIN_NAME", domainName);
        domainProps.setProperty("OBJECT_GUID", objectGUID);
        domainProps.setProperty("DISTINGUISHED_NAME", distinguishedName);
        return domainProps;
    }
    /**
     * Uses only the first row matching type and base DN. The USN is read only when the last method
     * is usn, ignoring case, and the value is present. Cookie fields are read whatever the method.
     * Example: a row with LAST_METHOD_USED "COOKIE" and USN_VALUE 500 returns USN_VALUE 0. If the
     * query throws before the puts, the returned table is empty.
     */
    public static Hashtable getADSyncResults(String objType, String dN)
    {
        long USN_VALUE = 0;
        String USN_DC_NAME = ""; 
        String lastMethodUsed = ""; 
        String cookieValue = ""; 
        String cookieDCName = "";
        String invocation_id = "";
        Hashtable syncResults = new Hashtable();
        try
        {
            Criteria cr =new Criteria(new Column("ADSADSyncResults", "OBJECT_TYPE"), objType, QueryConstants.EQUAL);
            cr = cr.and(new Criteria(new Column("ADSADSyncResults", "BASE_DN"), dN, QueryConstants.EQUAL));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSADSyncResults", cr);
            if(!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("ADSADSyncResults");
                if (it.hasNext())
                {
                    Row r = (Row)it.next();
                    lastMethodUsed = (r.get("LAST_METHOD_USED") != null)?(String)r.get("LAST_METHOD_USED"):"";
                    if(lastMethodUsed != null && lastMethodUsed.equalsIgnoreCase("usn") && r.get("USN_VALUE") != null)
                    {
                        USN_VALUE = (Long)r.get("USN_VALUE");
                        USN_DC_NAME = (r.get("USN_DC_NAME") != null)?(String)r.get("USN_DC_NAME"):"";
                    }
                    if(r.get("COOKIE_VALUE") != null)
                    {
                        cookieValue = (String)r.get("COOKIE_VALUE");
                        cookieDCName = (r.get("COOKIE_DC_NAME") != null)?(String)r.get("COOKIE_DC_NAME"):"";
                    }
                    invocation_id = (r.get("INVOCATION_ID") != null)?(String)r.get("INVOCATION_ID"):"";
                }
            }
            // Hashtable rejects null values, so null columns are read as empty strings.
            syncResults.put("COOKIE_VALUE" , cookieValue);
            syncResults.put("COOKIE_DC_NAME", cookieDCName);
            syncResults.put("USN_VALUE", USN_VALUE);
            syncResults.put("USN_DC_NAME", USN_DC_NAME);
            syncResults.put("LAST_METHOD_USED", lastMethodUsed);
            syncResults.put("INVOCATION_ID", invocation_id);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return syncResults;
    }
    /**
     * Updates only the first settings row. Failures are printed, so a failed restore in addUsers
     * goes unnoticed by its caller.
     */
    public static void changeSyncMethod(String method)
    {
        try
        {
            DataObject obj = CommonUtil.getPersistence().get("ADSADSyncSettings", (Criteria)null);
            Row row = obj.getFirstRow("ADSADSyncSettings");    
            row.set("SYNC_RETRIEVAL_METHOD", method);
            obj.updateRow(row);
            CommonUtil.getPersistenceLite().update(obj);     
        }
        catch (Exception e)
        {		
            e.printStackTrace();
        }
    }
    /**
     * Changes nothing when the base DN has no row for objType. Otherwise it clears the cookie
     * fields and copies the USN value, USN DC and invocation ID. Example: user results read with a
     * last method of "" carry USN_VALUE 0, which is what gets stored.
     */
    public static void updateADSyncResults(Hashtable adSyncRes, String dN, String objType)
    {
        try
        {
            Criteria cr =new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), dN, QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), objType, QueryConstants.EQUAL));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSADSyncResults", cr);
            if(!dataObj.isEmpty())
            {
                Row r = dataObj.getFirstRow("ADSADSyncResults");
                r.set("COOKIE_VALUE", null);
                r.set("COOKIE_DC_NAME", null);
                r.set("USN_VALUE", adSyncRes.get("USN_VALUE"));
                r.set("USN_DC_NAME", adSyncRes.get("USN_DC_NAME"));
                r.set("INVOCATION_ID", adSyncRes.get("INVOCATION_ID"));
                dataObj.updateRow(r);
                CommonUtil.getPersistence().update(dataObj);
            }		
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }		
    }

}
