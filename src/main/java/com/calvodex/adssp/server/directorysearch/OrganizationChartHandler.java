/*
 * Builds organization-chart data from directory lookups made through UserUtil: managers grouped
 * into levels from the top down, the chain of managers above one user with each manager's direct
 * reports, users without a manager, and formatted display values for one user. getAllLevelManagers
 * sorts managers into levels, then setOtherPropsForManagers walks those levels bottom-up and
 * writes member and direct-report counts into the caller's managerVsCount object.
 * setNestedDirectReports later reads counts from that same object through setOtherProps, and it
 * uses 0 for any DN the object has no entry for. getPhotoPath adds a photo flag and URL to any
 * entry that has an objectGUID. Most methods rethrow NativeException, but print any other
 * exception and return whatever they had built.
 */
package com.calvodex.adssp.server.directorysearch;

import com.calvodex.adssp.server.exception.NativeException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationChartHandler
{

  private static Logger logger = Logger.getLogger(OrganizationChartHandler.class.getName());
  
  /**
   * Attributes requested in most directory lookups here; the code reads name, manager,
   * distinguishedName, objectGUID and directReports from the results, so those must stay in the
   * list.
   */
  public static String[] attrList = new String[] {"name", "objectGUID", "distinguishedName", "directReports", "manager", "title", "mail"};
  
  /**
   * The literal holds doubled backslashes; getPhotoPath strips this same prefix and turns each
   * doubled backslash into a slash, so the two must change together.
   */
  public static String photoPath = "..\\\\webapps\\\\adssp\\\\temp\\\\photos\\\\";
  public static String photoFormat = ".jpeg";
  
  /**
   * Peels managers off level by level. The first pass takes those with no manager or themselves as
   * manager, and each later pass takes those whose manager value is a name taken in the previous
   * pass. For example, A with no manager, B under A and C under B give [[A],[B],[C]]. If D and E
   * name each other as manager, no pass takes them, so they end up in LOOPED_MANAGERS.
   */
  public static JSONObject getAllLevelManagers(String domainName, ArrayList<String> domainVsOus, Long hideDisabledUsers, JSONObject managerVsCount, JSONObject urlProps, String userDN) throws Exception
  {
    JSONObject finalList = new JSONObject();
    try 
    {
      JSONArray allLevelManagers = new JSONArray();
      JSONArray loopedManagers = new JSONArray();  
      JSONArray finalAllLevelManagers = new JSONArray();
      List allManagers = new ArrayList();
      ArrayList disabledUsers;
      
      ArrayList contactsWithManagers = new ArrayList();
      Boolean isLoopedManager = false;
      disabledUsers = new ArrayList();
      for(String domainVsOu : domainVsOus)
      {
          allManagers.addAll(UserUtil.getManagers(domainName, attrList, domainVsOu, hideDisabledUsers));
          
          contactsWithManagers.addAll(UserUtil.getContactsWithManagers(domainName, domainVsOu));
      }

      // Disabled accounts are fetched only when hideDisabledUsers is 1; otherwise the list stays
      // empty and no direct report is dropped for being disabled.
      if(hideDisabledUsers.equals(1l))
      {
        disabledUsers = UserUtil.getDisabledUsers(domainName);
      }
      
      ArrayList thisLvlManagers = new ArrayList();
      while(allManagers.size() > 0)
      {
          JSONArray levelManagers = new JSONArray();
          // Copied before the clear because thisLvlManagers is reused for the level being built;
          // without the copy the match on the previous level would see an empty list.
          ArrayList prevLvlManagers = new ArrayList(thisLvlManagers);
          thisLvlManagers.clear();
          for(int j=0; j < allManagers.size(); j++)
          {
            Properties p = (Properties)allManagers.get(j);
            String name = (String)((ArrayList)p.get("name")).get(0);
            Object manager = p.get("manager");
            String managerName = (manager != null) ? (String)((ArrayList)manager).get(0) : "";
            // A manager value equal to the user's own name counts as top level, the same as having
            // no manager.
            if(manager==null || managerName.equals(name) || prevLvlManagers.contains(managerName))
            {
              JSONObject json = CommonUtil.adPropertiesToJsonObject(p);
              levelManagers.put(json);
              thisLvlManagers.add(json.getJSONArray("name").getString(0));
              // The matched entry is removed, and j is stepped back so the element that shifts
              // into slot j is not skipped.
              allManagers.remove(j);
              j--;
            }
          }
          // A pass that takes nobody means the remaining managers can never be attached; breaking
          // in the else branch is what ends the loop, which would otherwise never finish.
          if(!thisLvlManagers.isEmpty())
          {
            allLevelManagers.put(levelManagers);
          }
          else
          {
            //Condition when the manager is having a manager who has him as manager without a top level manager.
            if(userDN!=null && allManagers.toString().contains(userDN))
            {
                // The match is a substring search on the printed leftover properties, so it holds
                // whenever the DN text appears anywhere in them.
                isLoopedManager = true;
                logger.log(Level.INFO,"Logged In User is a Looped manager");
            }

            // The managers left over keep their raw properties here and get no counts or photo
            // data.
            loopedManagers = new JSONArray(allManagers);
            logger.log(Level.INFO,"Number of Managers that won't be displayed in Org Chart since they don't follow a standard Hierarchy : " + allManagers.size());
            logger.log(Level.INFO,"Managers in Non-Standard Hierarchy" + allManagers.toString());
            break;
          }
      }
      finalAllLevelManagers = setOtherPropsForManagers(allLevelManagers, managerVsCount, urlProps, contactsWithManagers, disabledUsers, domainVsOus, domainName);
      
      finalList.put("ALL_LVL_MANAGERS", finalAllLevelManagers);
      finalList.put("LOOPED_MANAGERS", loopedManagers);
      finalList.put("IS_LOOPED_MANAGER", isLoopedManager);
    }
    catch (Exception e) 
    {
      // Any other exception is printed, and finalList is returned empty or with only the keys
      // already put.
      if (e instanceof NativeException) 
      {
        throw (NativeException) e;
      }
      e.printStackTrace();
    }

    return finalList;
  }
  
  /**
   * Fills MANAGERS_VS_USERS in resultProps with the manager chain above userDN. When the chain is
   * empty, the user is looked up in resultProps' MANAGERS list. If found, the user is marked as a
   * high-level manager and gets one entry with their direct reports. If not found, UNMANAGED_USERS
   * is loaded when it is empty and not hidden. Each entry then gets counts and photo data from
   * setOtherProps.
   */
  public static void setNestedDirectReports(String userDN, String domainName, JSONObject resultProps, ArrayList domainVsOus, Long hideDisabledUsers, JSONObject urlProps, JSONObject managerVsCount) throws Exception
  {
    try
    {
        JSONArray managersVsUsers = getNestedDirectReports(domainName, userDN, domainVsOus, hideDisabledUsers);
        // An empty chain means the user has no manager or was not found, for example a top-level
        // manager.
        if(managersVsUsers.length() == 0 && resultProps != null && resultProps.length() > 0)
        {
          boolean isManagersAvail = false;
          JSONArray managers = resultProps.getJSONArray("MANAGERS");
          for(int i=0; i<managers.length(); i++)
          {
              JSONObject p = managers.getJSONObject(i);
              JSONArray dnObj = p.getJSONArray("distinguishedName");
              if(dnObj!=null) {
                  if(dnObj.get(0).equals(userDN)) {
                      resultProps.put("IS_HIGH_LEVEL_MANAGER", true);
                      isManagersAvail = true;
                      String guid = p.getJSONArray("objectGUID").getString(0);
                      resultProps.put("HIGH_LVL_MGR_GUID", guid);
                      break;
                  }
              }
          }

          if(!isManagersAvail) {
              JSONArray unManUsers = resultProps.getJSONArray("UNMANAGED_USERS");
              Boolean hideUnmanagedUsers = resultProps.getBoolean("HIDE_UNMANAGED_USERS");

              // Unmanaged users are fetched only when the list is still empty, so a list already
              // present in resultProps is reused as is.
              if(unManUsers.length() == 0 && hideUnmanagedUsers == false) {
                unManUsers = getUnManagedUsers(domainName, attrList, domainVsOus, hideDisabledUsers, urlProps);

                resultProps.put("UNMANAGED_USERS", unManUsers);
              }
          }
          else {
            JSONArray finalList = new JSONArray();
            ArrayList res = UserUtil.getDirectReports(domainName, attrList, userDN, domainVsOus, hideDisabledUsers);

            for (int j = 0; j < res.size(); j++) {
              Properties p = (Properties) res.get(j);
              JSONObject json = CommonUtil.adPropertiesToJsonObject(p);
              finalList.put(json);
            }
            JSONObject manVsUsers = new JSONObject();
            manVsUsers.put("DN", userDN);
            manVsUsers.put("DATA", finalList);
            // Reads the GUID stored above when the user matched an entry in MANAGERS.
            manVsUsers.put("OBJECT_GUID", resultProps.getString("HIGH_LVL_MGR_GUID")); 
            managersVsUsers.put(manVsUsers);
          }
        }
      
        resultProps.put("MANAGERS_VS_USERS", managersVsUsers);
        // Every entry is changed in place by setOtherProps and then collected into a new array
        // that replaces the one put just above.
        if(managersVsUsers.length() != 0 && resultProps != null && resultProps.length() > 0)
        {
          JSONArray modifiedArr = new JSONArray();
          for(int i=0; i<managersVsUsers.length(); i++)
          {
              JSONObject json = managersVsUsers.getJSONObject(i);
              setOtherProps(json, managerVsCount, urlProps);
              modifiedArr.put(json);
          }
          resultProps.put("MANAGERS_VS_USERS", modifiedArr);
        }
    }
    catch(Exception e)
    {
        if (e instanceof NativeException) 
        {
         throw (NativeException) e;
        }
        e.printStackTrace();
    }
  }
  
  /**
   * Collects unmanaged users from each OU in domainVsOus in turn and converts each to JSON.
   * Entries with an objectGUID also get photo data.
   */
  public static JSONArray getUnManagedUsers(String domainName, String[] props, ArrayList<String> domainVsOus, Long hideDisabledUsers, JSONObject urlProps) throws Exception
  {
    JSONArray list = new JSONArray();
    for(String domainOus : domainVsOus) {
      ArrayList userList = UserUtil.getUnManagedUsers(domainName, attrList, false, domainOus, hideDisabledUsers);
      for(int i=0; i<userList.size(); i++)
      {
        Properties p = (Properties) userList.get(i);
        JSONObject json = CommonUtil.adPropertiesToJsonObject(p);
        if(json.has("objectGUID")) {
          getPhotoPath(json, urlProps);
        }
        list.put(json);
      }
    }
    return list;
  }
  
  /**
   * Resolves the column names selected in the search profile's user section against every
   * attribute known for objs[0]. objs needs at least one element, and any failure returns an empty
   * list.
   */
  public static ArrayList getDisplayColumns(Long pID, String[] objs)
  {
    ArrayList displayColumns = new ArrayList();
    try {
      ArrayList allUserAtts = (ArrayList) DirectorySearchHandler.getInstance().getAllAttributes(objs).get(objs[0]);
      JSONObject searchProfile = DirectorySearchHandler.getInstance().getSearchProfileDetails(pID);
      JSONObject objDet = searchProfile.getJSONObject("user");
      JSONArray colDisNameJson = objDet.getJSONArray("SEL_DIS_COLS");
      ArrayList<String> colDisName = CommonUtil.jsonArrayToArrayList(colDisNameJson);
      DirectorySearchListener listener = new DirectorySearchListener();
      displayColumns = listener.getDisplayColumnNames(allUserAtts, colDisName);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    return displayColumns;
  }
  
  /**
   * Builds one deduplicated attribute list from the display columns, fetches those attributes for
   * the single user matched by DN, and formats each column's first value. Missing values become
   * "-".
   */
  public static JSONObject getUserAttributeValues(String domainName, String userDN, ArrayList displayColumns, HttpServletRequest request) throws Exception {
    JSONObject userProps = new JSONObject();
    Hashtable customAttribDataTypeMap = ReportAttributeHandler.getCustomAttributesDataType();
    try
    {
      ArrayList attributeList = new ArrayList();
      ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      JSONObject requestObject = new JSONObject();
      CommonUtil.parseRequest(request, requestObject);
      
      for(int j=0; j<displayColumns.size(); j++)
      {
        JSONObject prop = (JSONObject)displayColumns.get(j);
        String ldapName = (String) prop.get("ATTRIB_LDAP_NAME");
        if(!attributeList.contains(ldapName)){
          attributeList.add(ldapName);
        }
      }
      // objectGUID is always fetched because it is copied into the result at the end, whatever
      // columns are shown.
      if(!attributeList.contains("objectGUID")){
        attributeList.add("objectGUID");
      }
      // Whenever pwdLastSet is shown, userAccountControl and msDS-ResultantPSO are fetched with
      // it.
      if (attributeList.contains("pwdLastSet")) {
        if (!attributeList.contains("userAccountControl")){
          attributeList.add("userAccountControl");
        }
        if (!attributeList.contains("msDS-ResultantPSO")) {
          attributeList.add("msDS-ResultantPSO");
        }
      }
      String photoAttrib = DirectorySearchHandler.getInstance().getPhotoAttrib(1l);
      if(photoAttrib!=null && !attributeList.contains(photoAttrib)){
        attributeList.add(photoAttrib);
      }
      
      String[] userAtts = (String[])attributeList.toArray(new String[attributeList.size()]);
      String[] longDataTypeColumns = ReportUtil.longDataTypeColumns;
      ArrayList longDataTypeColsArray = new ArrayList();
      for(int i=0; i<longDataTypeColumns.length; i++) {
          longDataTypeColsArray.add(longDataTypeColumns[i]);
      }
      
      Properties props = UserUtil.getUserAttValues(domainName, userAtts, "(distinguishedName=" + StringUtil.ldapEscape(userDN) + ")");
      DirectorySearchListener listener = new DirectorySearchListener();
      listener.domainName= domainName;
      for(int j=0; j<displayColumns.size(); j++)
      {
        JSONObject prop = (JSONObject)displayColumns.get(j);
        
        String ldapName = (String) prop.get("ATTRIB_LDAP_NAME");
        String colName = (String) prop.get("ATTRIB_COLUMN_NAME");
        ArrayList values = (ArrayList) props.get(ldapName);
        // The raw value read just above is replaced by the listener's customized values, which use
        // the domain name set on it.
        values = listener.getDBCustomizedValues(colName,ldapName,props);
        String val = "-";
        if((values!=null) && (!values.isEmpty()))
        {
          val = values.get(0)==null?"-":(values.get(0).toString());
          if(colName.equals("ACCOUNT_EXPIRY_DATE") && !val.equals("-")) {
            // A stored "0", or any value at or above this limit, shows the localized never-expires
            // text. Any other value is treated as a file time, converted to system time and
            // formatted for the request.
            if(val.equals("0") || Long.parseLong(val)>=5223372036854775807L){
              val = rb.getString("adssp.reports.adreport.status.never_expires");
            }
            else{
              val = TimeZoneUtil.getTimeInCustomFormat(CommonUtil.getSystemTimeFromFileTime(Long.parseLong(val)),requestObject);
              val = StringUtil.getLocalizedString(val);
            }
          }
          else if(colName.equals("PASSWORD_EXPIRY_DATE") && !val.equals("-")) {
              // Unlike account expiry, this value goes to the formatter without any file-time
              // conversion.
              if(val.equals("0")){
                  val = rb.getString("adssp.reports.adreport.status.never_expires");
              }
              else{
                val = TimeZoneUtil.getTimeInCustomFormat(Long.parseLong(val),requestObject);
                val = StringUtil.getLocalizedString(val);
              }              
          }
          else if((longDataTypeColsArray.contains(colName)) && !(val.equals("-"))){
             // Columns listed in ReportUtil.longDataTypeColumns are converted from file time to a
             // date before formatting.
             val = TimeZoneUtil.getTimeInCustomFormat(CommonUtil.getDateFromFileTime(Long.parseLong(val)),requestObject);
             val = StringUtil.getLocalizedString(val);
          }
          else if("DATETIME".equals(customAttribDataTypeMap.get(ldapName.toLowerCase())) && (!val.equals("-"))){
            val = ReportAttributeHandler.getCustomAttribDate(ldapName, val, request, rb);
            if(val==null) {val="-";}
          }
        }
        userProps.put(colName,val);
      }
      
      // If the user has no objectGUID value, this throws, and the exception handling below prints
      // it, leaving userProps without the GUID.
      userProps.put("objectGUID", ((ArrayList)props.get("objectGUID")).get(0));
    }
    catch (Exception e)
    {
      if ((e instanceof NativeException)) {
        throw ((NativeException)e);
      }
      e.printStackTrace();
    }
    
    return userProps;
  }
  
  /**
   * Returns one entry per manager found, made of DN, DATA (direct reports as JSON), OBJECT_GUID
   * and, for entries above the user, NEXT_SEL_CHILD. The user's own entry comes first and each
   * manager further up follows.
   */
  public static JSONArray getNestedDirectReports(String domainName, String userDN, ArrayList domainVsOus, Long hideDisabledUsers) throws Exception
  {
    JSONArray jsonArr = new JSONArray();
    try
    {
        // Adds a bitwise-AND match on userAccountControl bit 2, which marks disabled accounts, so
        // those are excluded when hideDisabledUsers is 1.
        String hideDisabledUsersQuery = hideDisabledUsers.equals(1l) ? "(!(userAccountControl:1.2.840.113556.1.4.803:=2))" : "";
        Properties prop = UserUtil.getUserAttValues(domainName, attrList, "(distinguishedName=" + StringUtil.ldapEscape(userDN) + ")" + hideDisabledUsersQuery, domainVsOus);
        String userName = null;
        String managerName = null;
        if(!prop.isEmpty())
        {
            userName = (String)((ArrayList)prop.get("name")).get(0);
            managerName = (prop.get("manager")!=null) ? (String)((ArrayList)prop.get("manager")).get(0) : null;
            // Only a user who has a manager gets an entry here; for a user without one,
            // setNestedDirectReports looks for the user in MANAGERS.
            if(managerName!=null)
            {
                JSONArray finalList = new JSONArray();
                ArrayList res = UserUtil.getDirectReports(domainName, attrList, userDN, domainVsOus, hideDisabledUsers);
                for(int j=0; j<res.size(); j++)
                {
                  Properties p = (Properties)res.get(j);
                  JSONObject json = CommonUtil.adPropertiesToJsonObject(p);
                  finalList.put(json);
                }
                JSONObject managersVsUsers = new JSONObject();
                managersVsUsers.put("DN", userDN);
                managersVsUsers.put("DATA", finalList);
                managersVsUsers.put("OBJECT_GUID", (String)((ArrayList)prop.get("objectGUID")).get(0));
                jsonArr.put(managersVsUsers);
            }
        }
        // This walks up the manager chain until a user is their own manager, has none, or a
        // manager repeats. Each
        // manager found adds an entry with its direct reports, and NEXT_SEL_CHILD names the user
        // the walk came from. The manager is looked up by name.
        ArrayList<String> visitedManagers = new ArrayList<String>();
        while(managerName!=null && !managerName.equals(userName) && !visitedManagers.contains(managerName))
        {
            // Example: U reports to M, M reports to T, and T lists itself. This gives entries for
            // U, then M with NEXT_SEL_CHILD U, then T with NEXT_SEL_CHILD M, and the walk stops at
            // T. The visited list stops a cycle such as M and T managing each other.
            visitedManagers.add(managerName);
            prop = UserUtil.getUserAttValues(domainName, attrList, "(name=" + StringUtil.ldapEscape(managerName) + ")" + hideDisabledUsersQuery, domainVsOus);
            String nextChild = userName;
            userName = managerName;
            userDN = (String)((ArrayList)prop.get("distinguishedName")).get(0);
            managerName = (prop.get("manager")!=null) ? (String)((ArrayList)prop.get("manager")).get(0) : null;
            ArrayList list = UserUtil.getDirectReports(domainName, attrList, userDN, domainVsOus, hideDisabledUsers);
            // A manager with no direct reports adds no entry, but the walk still moves on to that
            // manager's own manager.
            if(list!=null && list.size() > 0)
            {
                JSONArray finalList = new JSONArray();
                for(int i=0; i<list.size(); i++)
                {
                  Properties p = (Properties)list.get(i);
                  JSONObject json = CommonUtil.adPropertiesToJsonObject(p);
                  finalList.put(json);
                }
                JSONObject managersVsUsers = new JSONObject();
                managersVsUsers.put("DN", userDN);
                managersVsUsers.put("DATA", finalList);
                managersVsUsers.put("OBJECT_GUID", (String)((ArrayList)prop.get("objectGUID")).get(0));
                managersVsUsers.put("NEXT_SEL_CHILD", nextChild);
                jsonArr.put(managersVsUsers);
            }
        }
    }
    catch(Exception e)
    {
        if (e instanceof NativeException) 
        {
         throw (NativeException) e;
        }
        e.printStackTrace();
    }
    
    return jsonArr;
  }
  
  /**
   * Goes through the levels from last to first so each lower manager's total is already in
   * managerVsCount before its own manager is counted. The result therefore lists the bottom level
   * first. In each level, a counted report adds 1 plus its own stored total.
   */
  public static JSONArray setOtherPropsForManagers(JSONArray allLevelManagers, JSONObject managerVsCount, JSONObject urlProps, ArrayList contactsWithManagers, ArrayList disabledUsers, ArrayList domainVsOus, String domainName)
  {
    JSONArray finalAllLevelManagers = new JSONArray();
    try
    {
        ArrayList disabledUserAccs = new ArrayList();
        for(int d=0;d<disabledUsers.size();d++){
          Properties p = (Properties) disabledUsers.get(d);
          disabledUserAccs.add((String) ((ArrayList) p.get("distinguishedName")).get(0));
        }
        ArrayList contacts = new ArrayList();
        for(int c=0;c<contactsWithManagers.size();c++){
          Properties p = (Properties) contactsWithManagers.get(c);
          contacts.add((String) ((ArrayList) p.get("distinguishedName")).get(0));
        }
        for(int i=allLevelManagers.length()-1; i>=0; i--)
        {
            JSONArray mgrArr = allLevelManagers.getJSONArray(i);
            JSONArray newMgrArr = new JSONArray();
            for(int j=0; j<mgrArr.length(); j++)
            {
                JSONObject mgr = mgrArr.getJSONObject(j);
                JSONArray dReports = mgr.getJSONArray("directReports");
                String dn = mgr.getJSONArray("distinguishedName").getString(0);
                // Keeps the domain part of the manager DN; for example
                // "CN=A,OU=Sales,DC=ex,DC=com" gives "DC=ex,DC=com".
                String domainDCName = "DC="+dn.split("DC=",2)[1];
                JSONObject countObj = new JSONObject();
                int count = 0;
                int modDRCnt = 0;
                for(int k=0; k<dReports.length(); k++)
                {
                    String drDn = dReports.getString(k);
                    Boolean isRestrictedUser = UserUtil.isUserRestrictedFromDn(drDn, domainName);
                    // Takes everything from the first OU= on; a DN with no OU falls back to "CN="
                    // plus the text after its last CN=.
                    String drOUName = drDn.contains("OU=")?"OU="+drDn.split("OU=",2)[1]:"CN="+drDn.split("CN=")[drDn.split("CN=").length - 1];
                    Boolean isParAvailable = false;
                    // Tries the DN suffix starting at each OU= in turn, so
                    // "CN=X,OU=Team,OU=Sales,DC=ex,DC=com" is in scope when
                    // "OU=Sales,DC=ex,DC=com" is listed.
                    for (int z = -1; (z = drDn.indexOf("OU=", z + 1)) != -1; z++) {
                      if(domainVsOus.contains(drDn.substring(z, drDn.length()))) {
                        isParAvailable = true;
                      }
                    }
                    
                    Boolean ouAvailable = isParAvailable||domainVsOus.contains(drOUName)||domainVsOus.contains(domainDCName);
                    // A report is left out of both counts if it is the manager itself, a contact,
                    // a disabled account, outside the listed scope, or restricted.
                    if(drDn.equals(dn) || contacts.contains(drDn) || disabledUserAccs.contains(drDn) || !ouAvailable || isRestrictedUser)
                    {
                      modDRCnt++;
                    }
                    else
                    {
                      // Example: three reports, one disabled and one a manager whose stored total
                      // is 4, give a count of 1 + 1 + 4 = 6 and a DIRECT_REPORTS_COUNT of 2.
                      count++;
                      if(managerVsCount.has(drDn))
                      {
                        int drCount = managerVsCount.getJSONObject(drDn).getInt("TOTAL_MEMBERS_COUNT");
                        count += drCount;
                      }
                    }
                }
                mgr.put("TOTAL_MEMBERS_COUNT", count);
                mgr.put("DIRECT_REPORTS_COUNT", dReports.length()-modDRCnt);
                countObj.put("TOTAL_MEMBERS_COUNT", count);
                countObj.put("DIRECT_REPORTS_COUNT", dReports.length()-modDRCnt);
                // Stored under the manager DN so that managers on higher levels, handled later,
                // and setOtherProps can read these counts.
                managerVsCount.put(dn, countObj);
                if(mgr.has("objectGUID"))
                {
                    getPhotoPath(mgr, urlProps);
                }
                newMgrArr.put(mgr);
            }
            finalAllLevelManagers.put(newMgrArr);
        }
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
    
    return finalAllLevelManagers;
  }
  
  /**
   * Rebuilds DATA without the manager itself (its DN equal to DN) and gives every remaining member
   * counts from manVsCount, or 0 and 0 when that object has no entry for its DN. Members with an
   * objectGUID also get photo data.
   */
  public static void setOtherProps(JSONObject json, JSONObject manVsCount, JSONObject urlProps)
  {
    try 
    {
        JSONArray result = new JSONArray();
        JSONArray list = json.getJSONArray("DATA");
        String mDN = json.getString("DN");
        for(int i=0; i<list.length(); i++)
        {
            JSONObject eachMember = list.getJSONObject(i);
            String dn = eachMember.getJSONArray("distinguishedName").getString(0);
            if(!mDN.equals(dn))
            {
                int memCount = 0;
                int drCount = 0;
                if(manVsCount.has(dn))
                {
                    memCount = manVsCount.getJSONObject(dn).getInt("TOTAL_MEMBERS_COUNT");
                    drCount = manVsCount.getJSONObject(dn).getInt("DIRECT_REPORTS_COUNT");
                }
                
                eachMember.put("TOTAL_MEMBERS_COUNT", memCount);
                eachMember.put("DIRECT_REPORTS_COUNT", drCount);
                if(eachMember.has("objectGUID")) {
                    getPhotoPath(eachMember, urlProps);
                }
                result.put(eachMember);
            }
        }
        json.put("DATA", result);
    } 
    catch (Exception e) 
    {
        e.printStackTrace();
    }
  }
  
  /**
   * Looks for a file named objectGUID plus .jpeg under photoPath, resolved against the working
   * directory. If the file exists, a URL is built from urlProps; either way PHOTO_EXIST is set.
   */
  public static void getPhotoPath(JSONObject result, JSONObject urlProps) 
  {
    try 
    {
        String photoPathVal = photoPath + result.getJSONArray("objectGUID").getString(0) + photoFormat;
        File photoFile =new File(photoPathVal);
        Boolean photoExist = photoFile.exists();
        
        if(photoExist)
        {
            // Turns the file path into a web path under the context and adds the current time as
            // cT. The URL therefore changes on every call, so a copy cached under an older URL is
            // not reused.
            photoPathVal = photoPathVal.replace("..\\\\webapps\\\\adssp\\\\","").replace("\\\\", "/") + "?cT=" + System.currentTimeMillis();
            result.put("PHOTO_EXIST", true);
            StringBuilder imgSrc = com.calvodex.ads.fw.util.CommonUtil.constructURL(urlProps.getString("PROTOCOL"), urlProps.getString("HOST"), urlProps.getInt("PORT"), urlProps.getString("CONTEXT"), photoPathVal);
            result.put("PHOTO_PATH", imgSrc);
        }
        else{
            result.put("PHOTO_EXIST", false);
        }
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  } 
}
