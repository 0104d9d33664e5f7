/*
 * Stores group subscriptions that tie a set of directory groups to the users and OUs allowed to
 * join them, and works out which of those groups the logged-in user may join, view or leave.
 * getSubscriptions matches the user against enabled subscriptions of the user's domain, first
 * through the OUs that contain the user and then through direct user grants. getGroups passes
 * those subscription ids to getGroupQuery, which unions one select per forest domain group table,
 * and returns a paged and searchable group list. subscribe and getGroupMembers first call
 * getGroups, filtered to one group, as an access check before they touch the directory. The
 * remaining methods list, toggle, add and delete subscription rows, and all state lives in the
 * database tables named by the constants.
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
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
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

  /**
   * Master table with one row per subscription, holding SUB_ID, NAME, DESCRIPTION, DOMAIN_NAME,
   * STATUS, VIEW_MEMBERS and DONT_INHERIT_OUS, as read back in getSubscriptionDetails.
   */
  public static final String GRP_SUBCRIPT_TABLE = "SSPGroupSubscriptions";
  /**
   * Child table linking a SUB_ID to each offered group's OBJECT_GUID, which is joined to the
   * per-domain group table.
   */
  public static final String GS_GROUPS_TABLE = "SSPGSGroups";
  /**
   * Child table linking a SUB_ID to the OBJECT_GUID of each user granted the subscription
   * directly.
   */
  public static final String GS_USERS_TABLE = "SSPGSUsers";
  /**
   * Child table linking a SUB_ID to OUs, whose DN is looked up in ADSMOUDetails and matched
   * against the user's DN.
   */
  public static final String GS_OUS_TABLE = "SSPGSOUs";
  /**
   * VIEW_MEMBERS is stored as an integer, so it is written as TRUE or FALSE and read back by
   * comparing with TRUE.
   */
  public static final int TRUE = 1;
  public static final int FALSE = 0;

  // To check if any groups available for user, if available returns true
  public static Boolean isGroupsAvailableForUser(Long loginId)
  {
    // Starts at false, so an exception thrown during the lookup is printed and the method still
    // answers false.
    Boolean ret = false;
    try
    {
      // Accounts holding this role get no groups, so the subscription tables are not queried for
      // them.
      if (ADSSPRoleHandler.isADSSPUser(loginId))
      {
        // ADSSP user dont have any groups
        ret = false;
      }
      else
      {
        // If the login row cannot be read, getUserLoginDetails returns an object without these
        // keys, getString throws, and the catch leaves the answer false.
        JSONObject userDetails = GroupSubscriptionHandler.getUserLoginDetails(loginId);
        String domainName = userDetails.getString("DOMAINNAME");
        String samAccName = userDetails.getString("NAME");

        ret = isGroupsAvailableForUser(domainName, samAccName);
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * Reports true as soon as getSubscriptions returns any id, and false on an empty list or an
   * exception.
   */
  public static Boolean isGroupsAvailableForUser(String domainName, String samAccName)
  {
    try
    {
      // The two-argument overload turns availability checking on, so the search stops after the
      // first matching subscription.
      List subs = GroupSubscriptionHandler.getSubscriptions(domainName, samAccName);
      if (!subs.isEmpty())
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
   * Reads the AaaLogin row for one login id into DOMAINNAME, NAME, LOGIN_ID and USER_ID. On any
   * error the exception is printed and the object is returned with whatever keys were already put,
   * possibly none.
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
      // LOGIN_ID and USER_ID are kept as Long, while the two names are converted to strings.
      retObj.put("LOGIN_ID", (Long) r.get("LOGIN_ID"));
      retObj.put("USER_ID", (Long) r.get("USER_ID"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return retObj;
  }

  // To get the list of subscription ids for the given user
  public static List getSubscriptions(String domainName, String samAccName)
  {
    // Passes an empty domain list, so the overload below resolves every domain of the user's
    // forest itself.
    return getSubscriptions(domainName, samAccName, true, new ArrayList());
  }

  // To get the list of subscription ids for the given user
  public static List getSubscriptions(String domainName, String samAccName, Boolean checkAvailability, List<Properties> domainList)
  {
    Connection connection = null;
    DataSet dataSet = null;
    List<Long> subIds = new ArrayList();
    try
    {
      // A null or empty list is replaced by all forest domains, found through the root naming
      // context of the user's domain.
      if (domainList == null || domainList != null && domainList.size() == 0)
      {
        String rootDomainNamingcontext = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "ROOT_DOMAIN_NAMING_CONTEXT");
        domainList = DomainHandler.getForestDomains(rootDomainNamingcontext, 1L);
      }

      // With a null domain name nothing is queried and the empty list is returned.
      if (domainName != null)
      {
        Properties userProps = UserUtil.getUserData(domainName, samAccName);
        String userGUID = userProps.getProperty("objectGUID");
        String userDN = userProps.getProperty("distinguishedName");
        // Lowercased so that the suffix test against the lowercased OU DN below ignores case.
        userDN = userDN.toLowerCase();

        String baseTable = GS_GROUPS_TABLE;

        UnionQueryImpl impl = null;
        Query prevQuery = null;

        Criteria subscriptionCrit = null;
        // Only subscriptions belonging to the user's own domain and with STATUS true are
        // considered.
        subscriptionCrit = new Criteria(Column.getColumn(GRP_SUBCRIPT_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        subscriptionCrit = subscriptionCrit.and(new Criteria(Column.getColumn(GRP_SUBCRIPT_TABLE, "STATUS"), true, QueryConstants.EQUAL));

        // Each domain keeps its groups in its own table, so one select is built per domain. The
        // inner joins drop subscriptions that have no group in that table. Selects are chained
        // into a union without duplicate rows. The first select waits in prevQuery until a second
        // one arrives, so with a single domain no union is built.
        for (Properties domainProp : domainList)
        {
          String joinTable = DomainUtil.getDomainGroupTableName(domainProp.get("DOMAIN_NAME").toString());

          SelectQuery gsQuery = new SelectQueryImpl(new Table(GRP_SUBCRIPT_TABLE));
          gsQuery.addJoin(new Join(GRP_SUBCRIPT_TABLE, baseTable, new String[] {
            "SUB_ID"
          }, new String[] {
            "SUB_ID"
          }, Join.INNER_JOIN));
          gsQuery.addJoin(new Join(baseTable, joinTable, new String[] {
            "OBJECT_GUID"
          }, new String[] {
            "OBJECT_GUID"
          }, Join.INNER_JOIN));
          gsQuery.addSelectColumn(Column.getColumn(GRP_SUBCRIPT_TABLE, "*"));
          gsQuery.setCriteria(subscriptionCrit);
          gsQuery.addSortColumn(new SortColumn(Column.getColumn(GRP_SUBCRIPT_TABLE, "SUB_ID"), true));
          if (impl != null)
          {
            impl.union(gsQuery, false);
          }
          else if (prevQuery != null)
          {
            impl = new UnionQueryImpl(prevQuery, gsQuery, false);
          }
          prevQuery = gsQuery;

        }

        // Runs the union when two or more domains were listed, otherwise the single select.
        Object o = (impl != null) ? impl : prevQuery;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        connection = relationalAPI.getConnection();
        dataSet = relationalAPI.executeQuery((Query) o, connection);

        // Maps each SUB_ID, as a string, to its DONT_INHERIT_OUS flag. A subscription returns one
        // row per matching group, so only its first row is stored.
        JSONObject gsDO = new JSONObject();
        while (dataSet.next())
        {
          if (!gsDO.has(dataSet.getValue("SUB_ID").toString()))
          {
            gsDO.put(dataSet.getValue("SUB_ID").toString(), (Boolean) dataSet.getValue("DONT_INHERIT_OUS"));
          }
        }
        // The first result set is closed before the variable is reused for the OU query on the
        // same connection.
        if (!dataSet.isClosed())
        {
          dataSet.close();
          dataSet = null;
        }
        // With no qualifying subscription both the OU and the user checks are skipped, and the
        // list stays empty.
        if (gsDO.length() != 0)
        {

          String ousJoinTable = "ADSMOUDetails";
          String baseOUTable = GS_OUS_TABLE;
          // Loads every OU row of every subscription together with its DN, and filters in Java
          // against the gsDO map built above.
          SelectQuery sq = new SelectQueryImpl(new Table(baseOUTable));
          sq.addJoin(new Join(baseOUTable, ousJoinTable, new String[] {
            "OBJECT_GUID"
          }, new String[] {
            "OBJECT_GUID"
          }, Join.INNER_JOIN));
          sq.addSelectColumn(Column.getColumn(baseOUTable, "*"));
          sq.addSelectColumn(Column.getColumn(ousJoinTable, "DISTINGUISHED_NAME"));
          dataSet = relationalAPI.executeQuery(sq, connection);

          // With checkAvailability true the loop ends once one id has been found, and otherwise it
          // reads every row.
          while (dataSet.next() && (!checkAvailability || subIds.isEmpty()))
          {
            Long ouSubId = (Long) dataSet.getValue("SUB_ID");
            // Skips ids already taken through another OU of the same subscription, and OUs of
            // subscriptions that are absent from gsDO because they are disabled, in another domain
            // or have no groups.
            if (!subIds.contains(ouSubId) && gsDO.length() != 0 && gsDO.has(ouSubId.toString()))
            {
              Boolean dontInherit = gsDO.getBoolean(ouSubId.toString());

              String ouDN = (String) dataSet.getValue("DISTINGUISHED_NAME");
              ouDN = ouDN.toLowerCase();

              // Suffix match on the lowercased DNs. For example, user
              // "cn=ann,ou=sales,dc=x,dc=com" lies under OU "ou=sales,dc=x,dc=com".
              if (userDN.endsWith(ouDN))
              {
                if (dontInherit)
                {
                  // Only direct members of the OU are allowed
                  if (userDN.replace("," + ouDN, "").indexOf(",ou=") == -1)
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
          }

          // Direct user grants are read only when all ids are wanted or no OU has matched yet.
          if (!checkAvailability || subIds.isEmpty())
          {
            Criteria userCrit = new Criteria(Column.getColumn(GS_USERS_TABLE, "OBJECT_GUID"), userGUID, QueryConstants.EQUAL);
            // NOT_IN leaves out ids already found through OUs, so no id is added twice. IN limits
            // the rows to the qualifying subscriptions kept as keys of gsDO.
            userCrit = userCrit.and(new Criteria(Column.getColumn(GS_USERS_TABLE, "SUB_ID"), subIds.toArray(new Long[subIds.size()]), QueryConstants.NOT_IN));
            userCrit = userCrit.and(new Criteria(Column.getColumn(GS_USERS_TABLE, "SUB_ID"), (String[]) IteratorUtils.toArray(gsDO.keys(), String.class), QueryConstants.IN));

            DataObject gsuserDO = CommonUtil.getPersistence().get(GS_USERS_TABLE, userCrit);
            Iterator userIterator = gsuserDO.getRows(GS_USERS_TABLE);

            // The same early stop as the OU loop, so at most one id is added when checking
            // availability.
            while (userIterator.hasNext() && (!checkAvailability || subIds.isEmpty()))
            {
              Row ro = (Row) userIterator.next();
              subIds.add((Long) ro.get("SUB_ID"));
            }
          }

        }

      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Closes the connection and the last result set, and only prints any error from doing so.
      try
      {
        if (connection != null)
        {
          connection.close();
        }
        if (dataSet != null)
        {
          dataSet.close();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return subIds;
  }

  // To get the list of groups for given user with subscriptionId
  public static JSONObject getGroups(int startIndex, int numOfObjects, String searchString) throws Exception
  {
    // Lists all of the current user's subscribed groups across the user's forest, with no extra
    // filter.
    return getGroups(startIndex, numOfObjects, searchString, null, null);
  }

  // To get the list of groups for given user with subscriptionId
  public static JSONObject getGroups(int startIndex, int numOfObjects, String searchString, Criteria crit, String domName) throws Exception
  {
    Connection connection = null;
    DataSet dataSet = null;
    JSONObject retJson = null;
    try
    {
      // The user is taken from the current request's credential and not from a parameter.
      Credential cred = AuthUtil.getUserCredential();
      Long loginId = cred.getLoginId();

      JSONObject userLoginDetails = GroupSubscriptionHandler.getUserLoginDetails(loginId);
      String domainName = userLoginDetails.getString("DOMAINNAME");
      String samAccName = userLoginDetails.getString("NAME");

      List<Properties> domainList = new ArrayList();

      // A given domName limits the group query to that one domain's table, which also makes
      // MULTIPLE_DOMAINS false.
      if (domName != null)
      {
        Properties domProp = new Properties();
        domProp.put("DOMAIN_NAME", domName);
        domainList.add(domProp);
      }
      else
      {
        String rootDomainNamingcontext = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "ROOT_DOMAIN_NAMING_CONTEXT");
        domainList = DomainHandler.getForestDomains(rootDomainNamingcontext, 1L);
      }
      Boolean multipleDomains = domainList.size() > 1;

      // checkAvailability is false, so every subscription id granting the user access is
      // collected, not just the first.
      List<Long> subscriptions = GroupSubscriptionHandler.getSubscriptions(domainName, samAccName, false, domainList);

      Criteria c = null;
      if (!subscriptions.isEmpty())
      {
        retJson = new JSONObject();
        retJson.put("MULTIPLE_DOMAINS", multipleDomains);
        JSONArray grpJsonArr = new JSONArray();

        {
          Properties userProps = UserUtil.getUserData(domainName, samAccName);
          String userGUID = userProps.getProperty("objectGUID");
          String userDN = userProps.getProperty("distinguishedName");

          ArrayList attrList = new ArrayList();
          attrList.add("memberOf");
          attrList.add("primaryGroupID");
          // Reads the user's memberOf and primaryGroupID from the directory by GUID.
          Properties userDetails = getObjectDetails(userGUID, domainName, attrList, true);

          String userGrptable = DomainUtil.getDomainGroupTableName(domainName);

          // primaryGroupID comes back as a list of strings. The primary group is the row whose SID
          // ends with "-" plus that value; for example "1105" matches a SID ending in "-1105".
          String primaryGrpId = ((List<String>) userDetails.get("primaryGroupID")).get(0);
          DataObject primaryGroupObj = CommonUtil.getPersistence().get(userGrptable, new Criteria(Column.getColumn(userGrptable, "SID_STRING"), "-" + primaryGrpId, QueryConstants.ENDS_WITH));
          Row primaryGroupRow = primaryGroupObj.getFirstRow(userGrptable);
          // The primary group's DN is appended so that MEMBER_OF covers it together with the
          // listed memberOf groups.
          ArrayList memberOf = userDetails.get("memberOf") != null ? (ArrayList) userDetails.get("memberOf") : new ArrayList();
          memberOf.add((String) primaryGroupRow.get("DN_STRING"));
          // In a multi-domain forest, groups in the other domains whose member attribute holds the
          // user's DN are appended too. The DN is LDAP-escaped first because it goes into a search
          // filter.
          if (multipleDomains)
          {
            ArrayList attributeList = new ArrayList();
            attributeList.add("distinguishedName");

            for (int i = 0; i < domainList.size(); i++)
            {
              String dName = (String) domainList.get(i).get("DOMAIN_NAME");
              if (!domainName.equalsIgnoreCase(dName))
              {
                String filterUserDN = userDN == null ? null : StringUtil.ldapEscape(userDN);
                List otherDomainDets = GroupSubscriptionHandler.getGroupObjectDetails(dName, attributeList, "member", filterUserDN);
                // getGroupObjectDetails returns null when the directory search fails, and that
                // domain is then skipped.
                if (otherDomainDets != null)
                {
                  for (int j = 0; j < otherDomainDets.size(); j++)
                  {
                    String grpDn = (String) ((ArrayList) ((Properties) otherDomainDets.get(j)).get("distinguishedName")).get(0);
                    memberOf.add(grpDn);
                  }
                }
              }
            }
          }
          retJson.put("MEMBER_OF", memberOf);

          // Limits the groups to those of the user's subscriptions. Criteria from callers, such as
          // a GUID and SID match, are ANDed on top.
          c = new Criteria(Column.getColumn(GS_GROUPS_TABLE, "SUB_ID"), subscriptions.toArray(new Long[subscriptions.size()]), QueryConstants.IN);

          if (crit != null)
          {
            c = c.and(crit);
          }
          int count = 0;
          RelationalAPI relationalAPI = RelationalAPI.getInstance();
          connection = relationalAPI.getConnection();

          // Each row of the count query is one distinct group of one domain, so counting rows
          // gives the number of groups. A group offered by two subscriptions forms one row with a
          // count of 2 and is counted once.
          Query countQuery = getGroupQuery(c, searchString, "count", domainList);
          dataSet = relationalAPI.executeQuery(countQuery, connection);

          while (dataSet.next())
          {
            count++;
          }
          if (!dataSet.isClosed())
          {
            dataSet.close();
            dataSet = null;
          }

          Query finalQuery = getGroupQuery(c, searchString, null, domainList);

          // A range is applied only when both values are positive, so callers passing 0 and 0 get
          // every group.
          if (startIndex > 0 && numOfObjects > 0)
          {
            finalQuery.setRange(new Range(startIndex, numOfObjects));
          }
          dataSet = relationalAPI.executeQuery(finalQuery, connection);

          while (dataSet.next())
          {
            JSONObject grpJson = new JSONObject();

            grpJson.put("OBJECT_GUID", (String) dataSet.getValue("OBJECT_GUID"));
            grpJson.put("DN_STRING", (String) dataSet.getValue("DN_STRING"));
            grpJson.put("DISPLAY_NAME", (String) dataSet.getValue("DISPLAY_NAME"));
            // VIEW_MEMBERS here is the MAX over all subscriptions offering the group, so it is
            // true if any of them allows viewing members.
            grpJson.put("VIEW_MEMBERS", (Integer) dataSet.getValue("VIEW_MEMBERS") == TRUE);
            grpJson.put("MAIL", (String) dataSet.getValue("E_MAIL"));
            grpJson.put("DESCRIPTION", (String) dataSet.getValue("DESCRIPTION"));
            grpJson.put("SID_STRING", (String) dataSet.getValue("SID_STRING"));
            grpJson.put("DOMAIN_NAME", (String) dataSet.getValue("DOMAIN_NAME"));

            grpJsonArr.put(grpJson);
          }
          retJson.put("GROUPS", grpJsonArr);
          // COUNT comes from the separate count query and does not depend on the range applied to
          // GROUPS.
          retJson.put("COUNT", count);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new Exception(e.getMessage());
    }
    finally
    {
      try
      {
        if (connection != null)
        {
          connection.close();
        }
        if (dataSet != null)
        {
          dataSet.close();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return retJson;
  }

  /**
   * Fetches directory attributes for an object by GUID, using the unauthenticated details of the
   * domain. The GUID is expected in braces, and the text between the first "{" and the last "}" is
   * sent, so "{ab-12}" becomes "ab-12". Without braces, substring(0, -1) throws, and the method
   * prints the error and returns null.
   */
  public static Properties getObjectDetails(String objectGUID, String domainName, ArrayList attrList, boolean needDN)
  {
    Properties objDetails = null;
    try
    {
      Properties domainProps = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
      objDetails = ADHandler.getObjectFromGUID(domainProps, objectGUID.substring(objectGUID.indexOf("{") + 1, objectGUID.lastIndexOf("}")), attrList, needDN);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return objDetails;
  }

  /**
   * Searches the domain's default naming context for groups whose attribute queryParam equals
   * queryParamVal. For example "member" and a DN give
   * "(&(objectCategory=Group)(objectClass=group)(member=DN))". The value is inserted as given, so
   * callers escape it. Returns null on failure.
   */
  public static List getGroupObjectDetails(String domainName, ArrayList attrList, String queryParam, String queryParamVal)
  {
    List list = null;
    try
    {
      Properties domainProps = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
      String searchString = "(&(objectCategory=Group)(objectClass=group)(" + queryParam + "=" + queryParamVal + "))";
      list = ADHandler.getObjectsWithOutListener(domainProps, domainProps.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return list;
  }

  /**
   * Builds one select per listed domain over the subscribed-group table, joined to that domain's
   * group table and to the subscription table, and unions them. Grouping by the group columns
   * yields one row per group even when several subscriptions offer it. With type "count" each row
   * carries only COUNT(*). Returns null if building fails.
   */
  public static Query getGroupQuery(Criteria c, String searchString, String type, List<Properties> domainList)
  {
    Object o = null;
    try
    {
      String baseTable = GS_GROUPS_TABLE;
      String joinTable = "";
      UnionQueryImpl impl = null;
      Query prevQuery = null;

      for (Properties domainProp : domainList)
      {
        joinTable = DomainUtil.getDomainGroupTableName(domainProp.get("DOMAIN_NAME").toString());
        SelectQuery sq = new SelectQueryImpl(new Table(baseTable));
        boolean retainDuplicateRows = false;
        Criteria crit = c;
        // An optional case-insensitive CONTAINS filter on the group display name, with the search
        // text escaped by QueryUtil.
        if (searchString != null && !searchString.equals(""))
        {
          crit = c.and(new Criteria(Column.getColumn(joinTable, "DISPLAY_NAME"), (Object) QueryUtil.mickeyCriteriaEscape(searchString), QueryConstants.CONTAINS, false));
        }
        sq.setCriteria(crit);
        ArrayList selectColumns = new ArrayList(Arrays.asList(new Column[] {
          Column.getColumn(GS_GROUPS_TABLE, "OBJECT_GUID"), Column.getColumn(joinTable, "DISPLAY_NAME"), Column.getColumn(joinTable, "DESCRIPTION"), Column.getColumn(joinTable, "DN_STRING"), Column.getColumn(joinTable, "E_MAIL"),
            Column.getColumn(joinTable, "SID_STRING"), Column.getColumn(joinTable, "DOMAIN_NAME")
        }));
        sq.setGroupByClause(new GroupByClause(selectColumns));
        Join join = new Join(baseTable, joinTable, new String[] {
          "OBJECT_GUID"
        }, new String[] {
          "OBJECT_GUID"
        }, Join.INNER_JOIN);
        sq.addJoin(join);
        sq.addJoin(new Join(baseTable, GRP_SUBCRIPT_TABLE, new String[] {
          "SUB_ID"
        }, new String[] {
          "SUB_ID"
        }, Join.INNER_JOIN));
        // In count mode duplicates are kept in the union. Otherwise two groups with the same count
        // value, such as 1 and 1, would merge into one row and the row count would drop.
        if (type != null && type.equalsIgnoreCase("count"))
        {
          Column countColumn = new Column(null, "*");
          sq.addSelectColumn(countColumn.count());
          retainDuplicateRows = true;
        }
        else
        {

          // MAX of the integer flag, aliased VIEW_MEMBERS so getGroups can read it under that
          // name.
          Column allowViewMembers = Column.getColumn(GRP_SUBCRIPT_TABLE, "VIEW_MEMBERS").maximum();
          allowViewMembers.setColumnAlias("VIEW_MEMBERS");
          sq.addSelectColumn(allowViewMembers);
          sq.addSelectColumns(selectColumns);

          sq.addSortColumn(new SortColumn(Column.getColumn(joinTable, "DISPLAY_NAME"), true));
        }
        if (impl != null)
        {
          impl.union(sq, retainDuplicateRows);
        }
        else if (prevQuery != null)
        {
          impl = new UnionQueryImpl(prevQuery, sq, retainDuplicateRows);
        }
        prevQuery = sq;
      }

      o = (impl != null) ? impl : prevQuery;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return (Query) o;
  }

  /**
   * Adds the current user to a group, or removes the user when operation is "UnSubscribe". It
   * first checks that the group, matched by GUID and SID in grpDomainName, is among the user's
   * subscribed groups. Returns operation (changed to "failed" on failure) and eSTATUS, a resource
   * key that is not translated here.
   */
  public static JSONObject subscribe(String grpGUID, String sid, String grpDomainName, String operation, ADSSPResourceBundle rb) throws JSONException
  {
    // "-1" marks success, and the finally block treats any other value as an error code.
    String errVal = "-1";
    String errMsg = "adssp.common.text.success";
    String userDN = "";
    String userGUID = "";
    String domainName = "";
    JSONObject status = new JSONObject();
    try
    {
      // Control code 3 is used by default and replaced by 4 for an unsubscribe, as set below.
      Long dwControlCode = new Long(3);

      Credential cred = AuthUtil.getUserCredential();
      Long loginId = cred.getLoginId();

      JSONObject userDetails = GroupSubscriptionHandler.getUserLoginDetails(loginId);
      domainName = userDetails.getString("DOMAINNAME");
      String samAccName = userDetails.getString("NAME");

      Criteria c = new Criteria(Column.getColumn(GS_GROUPS_TABLE, "OBJECT_GUID"), grpGUID, QueryConstants.EQUAL, false);
      c = c.and(new Criteria(Column.getColumn(DomainUtil.getDomainGroupTableName(grpDomainName), "SID_STRING"), sid, QueryConstants.EQUAL, false));
      JSONObject grpJson = getGroups(0, 0, null, c, grpDomainName);
      // No matching subscribed group means the user has no access. operation is set to failed
      // before the throw, and the catch copies the exception's code and message.
      if (grpJson == null || grpJson.getInt("COUNT") == 0)
      {
        operation = "failed";
        throw new NativeException("SEVERE", "-1", "adssp.login.common.error.permission_denied", grpGUID);
      }

      {

        // The user's DN becomes the value written to or removed from the group's member attribute.
        // userDN stays empty if this lookup fails, which turns off the membership recheck in
        // finally.
        Properties userProps = UserUtil.getUserData(domainName, samAccName);
        userDN = userProps.getProperty("distinguishedName");
        userGUID = userProps.getProperty("objectGUID");

        if (operation.equalsIgnoreCase("UnSubscribe"))
        {
          dwControlCode = new Long(4);
        }

        ArrayList list = new ArrayList();
        Properties p = new Properties();
        // One member change entry holding one value, the user's DN, on the member attribute.
        p.put("ATTRIB_VALUE", userDN);

        p.put("ATTRIB_VALUE_COUNT", (long) 1);
        p.put("DATA_HANDLER_TYPE", 3L);
        p.put("ATTRIB_LDAP_NAME", "member"); // Object's attribute's name in Domain Controller.
        p.put("DW_CONTROL_CODE", dwControlCode);
        list.add(p);
        // The group change is sent with login id 1, not with the caller's login id.
        Long adminLoginId = 1L;

        ADHandler.modifyGroup(grpDomainName, adminLoginId, sid, list, new ArrayList());
      }
    }
    catch (NativeException n)
    {
      n.printStackTrace();
      errMsg = n.getExceptionMsg();
      errVal = n.getExceptionCode();

    }
    catch (Exception e)
    {
      e.printStackTrace();
      // An unexpected exception leaves errMsg at the success key, and the last branch of finally
      // replaces it with the internal error key.
      errVal = "error";
    }
    finally
    {

      // For this code, with the user's DN known: if the group is the user's primary group, the
      // result is permission denied. Otherwise the group's current members are re-read; if the
      // user is not among them, a subscribe fails as permission denied and an unsubscribe is
      // reported as already unsubscribed. If the user is a member, errMsg is left unchanged.
      if ("80072035".equals(errVal) && !userDN.equals("") && !grpDomainName.equals(""))
      {

        ArrayList attribList = new ArrayList();
        attribList.add("primaryGroupID");
        attribList.add("distinguishedName");
        // The user's DN is fetched again here so the membership test compares it with the
        // directory's own form of the DN.
        Properties userDetails = getObjectDetails(userGUID, domainName, attribList, false);
        String primaryGroupID = ((ArrayList<String>) userDetails.get("primaryGroupID")).get(0);
        // Matches the group's SID against "-" plus the primary group id, using the same suffix
        // rule as in getGroups.
        if (sid.endsWith("-" + primaryGroupID))
        {
          errMsg = "adssp.login.common.error.permission_denied";
          operation = "failed";
        }
        else
        {
          attribList = new ArrayList();
          attribList.add("member");

          Properties grpDetails = getObjectDetails(grpGUID, grpDomainName, attribList, true);

          userDN = ((ArrayList<String>) userDetails.get("distinguishedName")).get(0);
          ArrayList memberList = (ArrayList) grpDetails.get("member");

          if (memberList == null || !memberList.contains(userDN))
          {
            if (operation.equalsIgnoreCase("Subscribe"))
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
      else if ("80071392".equals(errVal))
      {
        errMsg = "adssp.domain_user.my_group.status.already_subscribed";
      }
      else if ("80072030".equals(errVal))
      {
        errMsg = "adssp.error.native.nosuch_object_on_the_server";
      }
      else
      {
        if ("8007001f".equals(errVal))
        {
          errMsg = "adssp.domain_user.my_group.status_common_error";
        }
        else
        {
          // A NativeException carrying this key is reported to the user as permission denied.
          if (errMsg.equalsIgnoreCase("adssp.error.native.no_unlock_priviledge"))
          {
            errMsg = "adssp.login.common.error.permission_denied";
          }
          else
          {
            // Any other non-success code marks the operation failed, and a message still equal to
            // the success key is swapped for the internal error key.
            if (!"-1".equals(errVal))
            {
              operation = "failed";
              if (errMsg.equals("adssp.common.text.success"))
              {
                errMsg = "adssp.common.error.internal_server_error_occured";
              }
            }
          }
        }
      }
    }
    status.put("operation", operation);
    status.put("eSTATUS", errMsg);
    return status;
  }

  public static JSONObject getGroupMembers(String guid, String domainName)
  {
    // Reads the members of one subscribed group with both flags false.
    return getGroupMembers(guid, domainName, false, false);
  }

  /**
   * Returns TITLE (the group's display name) and MEMBERS (escaped member DNs, minus restricted
   * users). The group must be offered to the current user in domainName with VIEW_MEMBERS true;
   * otherwise MEMBERS is empty and TITLE holds the access-denied text.
   */
  public static JSONObject getGroupMembers(String guid, String domainName, Boolean needDN, Boolean isMultipleDomains)
  {

    JSONObject retJson = null;
    String errMsg = "";
    try
    {

      retJson = new JSONObject();
      // Passing domainName limits the access check to that domain's group table.
      JSONObject grpJson = getGroups(0, 0, null, new Criteria(Column.getColumn(GS_GROUPS_TABLE, "OBJECT_GUID"), guid, QueryConstants.EQUAL, false), domainName);
      if (grpJson == null || grpJson.getInt("COUNT") == 0 || !grpJson.getJSONArray("GROUPS").getJSONObject(0).getBoolean("VIEW_MEMBERS"))
      {
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        errMsg = rb.getString("adssp.error.native.access_deny");
        retJson.put("MEMBERS", new ArrayList());
        retJson.put("TITLE", errMsg);
        // MEMBERS is set before the throw, so the catch below keeps the access-denied title
        // instead of replacing it.
        throw new Exception(errMsg);
      }
      else
      {
        ArrayList attribList = new ArrayList();
        attribList.add("distinguishedName");
        Properties domainDetails = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
        Properties p = GroupUtil.getGroupPropsFromGUID(guid, domainName, new String[] {
          "primaryGroupToken", "DN_STRING", "DISPLAY_NAME"
        });
        // Escaped because the DN is used as a value in an LDAP filter.
        String dnString = StringUtil.ldapEscape((String) p.get("DN_STRING"));
        // For a primaryGroupToken of 1105 the filter is "((primaryGroupID=1105))", which finds
        // objects that have this group as their primary group.
        String searchString = "((primaryGroupID=" + p.get("primaryGroupToken") + "))";

        // Members having this group as primary group
        List list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attribList, searchString);
        ArrayList<String> memberList = new ArrayList();
        for (int i = 0; i < list.size(); i++)
        {
          Properties prop = (Properties) list.get(i);
          memberList.add(((ArrayList<String>) prop.get("distinguishedName")).get(0));
        }

        ArrayList attrList = new ArrayList();
        attrList.add("member");
        // Finds the group itself by DN and reads its member attribute. Each value is a Hashtable
        // holding a distinguishedName key.
        List memList = getGroupObjectDetails(domainName, attrList, "distinguishedName", dnString);

        for (int j = 0; j < memList.size(); j++)
        {
          Properties prp = (Properties) memList.get(j);
          // An empty result entry contributes no members instead of failing the cast.
          ArrayList members = prp.isEmpty() ? new ArrayList() : (ArrayList) prp.get("member");
          for (int k = 0; k < members.size(); k++)
          {
            Hashtable h = (Hashtable) members.get(k);
            String dn = (String) h.get("distinguishedName");
            memberList.add(dn);
          }
        }
        retJson.put("TITLE", p.get("DISPLAY_NAME"));
        //Group members DN list
        String[] groupMembers = memberList.toArray(new String[memberList.size()]);

        //Remove restricted users, filter members
        memberList = RestrictUsersHandler.removeRestrictedUsersByDN(groupMembers, domainName);

        //Escape User names, to display it properly in  HTML page.
        ArrayList newMemList = escapeMemberNames(memberList);
        
        retJson.put("MEMBERS", newMemList);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      try
      {
        // On any other error, and only if MEMBERS was not set yet, an empty list with the generic
        // error title is returned.
        if (retJson != null && !retJson.has("MEMBERS"))
        {
          retJson.put("MEMBERS", new ArrayList());
          retJson.put("TITLE", ResourceBundleMgr.getInstance().getBundle().getString("adssp.common.error.internal_server_error_occured"));
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return retJson;
  }

  /**
   * Returns a new list with each DN HTML-escaped for display. & is replaced first so the entities
   * added afterwards are not escaped twice. For example "cn=A\, B & Co" becomes "cn=A, B &amp;
   * Co". If an element is not a String, the error is printed and the items converted so far are
   * returned.
   */
  public static ArrayList escapeMemberNames(ArrayList memberList)
  {
    ArrayList tempList = new ArrayList();

    try{

        Iterator it = memberList.iterator();
        while(it.hasNext())
        {
            String member = (String)it.next();
            member = member.replaceAll("\\&", "&amp;");
            member = member.replaceAll("\\<", "&lt;");
            member = member.replaceAll("\\>", "&gt;");
            // The pattern matches a backslash followed by "=", and the replacement "\=" writes a
            // plain "=", so "cn=a\=b" becomes "cn=a=b".
            member = member.replaceAll("\\\\=", "\\=");
            member = member.replace("[\\\\]+", "\\");
            // An escaped quote becomes &quot;. Any backslashes left after this are removed next.
            member = member.replaceAll("\\\\\"", "&quot;");
            member = member.replaceAll("\\\\+","");
            member =member.replaceAll("\\#", "#");
            tempList.add(member);
        }

    }catch(Exception e){

        e.printStackTrace();
    }

    return tempList;
  }
  
  /**
   * Counts subscription rows. Users without the role in isADSSPUser see only their own domain's
   * rows, and role holders are counted without criteria, so all rows count. Returns 0 on error.
   */
  public static int totalRecords()
  {
    int totalRecords = 0;
    try
    {
      Criteria crit = null;
      Credential cred = AuthUtil.getUserCredential();
      Long loginId = cred.getLoginId();
      if (!ADSSPRoleHandler.isADSSPUser(loginId))
      {
        crit = new Criteria(Column.getColumn("SSPGroupSubscriptions", "DOMAIN_NAME"), DomainHandler.getDomainName(loginId), QueryConstants.EQUAL, false);
      }

      SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SSPGroupSubscriptions"));
      sq.addSelectColumn(Column.getColumn("SSPGroupSubscriptions", "*"));
      sq.setCriteria(crit);

      totalRecords = QueryUtil.getQueryResultCount(sq);

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return totalRecords;
  }

  /**
   * All visible subscriptions, unfiltered, unsorted by request and unpaged.
   */
  public static JSONArray getSubscriptionsList()
  {
    return getSubscriptionsList(null, null, null, null);
  }

  /**
   * Lists subscriptions for the admin screens, optionally one subscriptionId, with search, sort
   * and paging. Each entry is expanded with its groups, users and OUs. Returns null when nothing
   * matches or on error.
   */
  public static JSONArray getSubscriptionsList(Long subscriptionId, JSONObject navigationDetails, JSONObject searchDetails, JSONObject sortDetails)
  {
    JSONArray retJson = null;
    try
    {
      Criteria crit = null;
      Credential cred = AuthUtil.getUserCredential();
      Long loginId = cred.getLoginId();

      // Users without the role are limited to subscriptions of their own domain.
      if (!ADSSPRoleHandler.isADSSPUser(loginId))
      {
        crit = new Criteria(Column.getColumn("SSPGroupSubscriptions", "DOMAIN_NAME"), DomainHandler.getDomainName(loginId), QueryConstants.EQUAL, false);
      }
      if (subscriptionId != null)
      {
        if (crit == null)
        {
          crit = new Criteria(Column.getColumn("SSPGroupSubscriptions", "SUB_ID"), subscriptionId, QueryConstants.EQUAL);
        }
        else
        {
          crit = crit.and(new Criteria(Column.getColumn("SSPGroupSubscriptions", "SUB_ID"), subscriptionId, QueryConstants.EQUAL));
        }
      }

      SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SSPGroupSubscriptions"));
      sq.addSelectColumn(Column.getColumn("SSPGroupSubscriptions", "*"));
      sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DISPLAY_NAME"));
      sq.addJoin(new Join("SSPGroupSubscriptions", "ADSMDomainConfiguration", new String[] {
        "DOMAIN_NAME"
      }, new String[] {
        "DOMAIN_NAME"
      }, Join.INNER_JOIN));

      // Filter
      if (searchDetails != null && searchDetails.length() != 0)
      {
        // Each key present with a non-empty value adds a case-insensitive CONTAINS filter.
        // DOMAIN_DISPLAY_NAME is read from the joined domain configuration table.
        String[] searchColumns = {
          "NAME", "DESCRIPTION", "DOMAIN_NAME", "DOMAIN_DISPLAY_NAME"
        };
        for (String column : searchColumns)
        {
          String searchData = searchDetails.optString(column, "");
          if (searchDetails.has(column) && !searchData.equalsIgnoreCase(""))
          {
            String tableName = "SSPGroupSubscriptions";
            if (column.equalsIgnoreCase("DOMAIN_DISPLAY_NAME"))
            {
              tableName = "ADSMDomainConfiguration";
            }
            Criteria searchcrit = new Criteria(Column.getColumn(tableName, column), QueryUtil.mickeyCriteriaEscape(searchData), QueryConstants.CONTAINS, false);
            if (crit != null)
            {
              crit = crit.and(searchcrit);
            }
            else
            {
              crit = searchcrit;
            }
          }
        }
      }

      // Sort columns are added in this array's order, not in the order of keys in sortDetails.
      // Each value is true for ascending. Without sortDetails the list sorts by SUB_ID ascending.
      if (sortDetails != null && sortDetails.length() != 0)
      {
        String[] sortColumns = {
          "NAME", "DOMAIN_NAME", "DOMAIN_DISPLAY_NAME"
        };
        for (String column : sortColumns)
        {
          if (sortDetails.has(column))
          {
            String tableName = "SSPGroupSubscriptions";
            if (column.equalsIgnoreCase("DOMAIN_DISPLAY_NAME"))
            {
              tableName = "ADSMDomainConfiguration";
            }
            Boolean isAscending = sortDetails.getBoolean(column);
            sq.addSortColumn(new SortColumn(Column.getColumn(tableName, column), isAscending));
          } // end if
        } // end for
      } // end if
      else
      {
        sq.addSortColumn(new SortColumn(Column.getColumn("SSPGroupSubscriptions", "SUB_ID"), true));
      }
      // Set after all filters are ANDed together, and may be null, in which case no filter
      // applies.
      sq.setCriteria(crit);
      if (navigationDetails != null && navigationDetails.length() != 0)
      {
        // The total is counted with the same criteria before the range is set. The START_COUNT and
        // RECORDS_PER_PAGE values read next are taken from navigationDetails after the
        // getRangeforNavData call.
        int totalRecords = QueryUtil.getQueryResultCount(sq);
        CommonUtil.getRangeforNavData(navigationDetails, totalRecords);
        sq.setRange(new Range(navigationDetails.getInt("START_COUNT"), navigationDetails.getInt("RECORDS_PER_PAGE")));
      } // end if

      // SubscriptionList
      DataObject obj = CommonUtil.getPersistence().get(sq);
      int endCount = 0;
      if (!obj.isEmpty())
      {
        retJson = new JSONArray();
        JSONObject domNameVSDomDispName = DomainUtil.getDomainNameVSDomainDispNameMap();
        JSONArray subscriptionDetGroup;
        Iterator subscriptionIterator = obj.getRows("SSPGroupSubscriptions");
        while (subscriptionIterator.hasNext())
        {
          Row r = (Row) subscriptionIterator.next();
          JSONObject subJson = new JSONObject();
          Long subId = (Long) r.get("SUB_ID");
          String domainName = r.get("DOMAIN_NAME").toString();
          subJson.put("SUB_ID", subId);
          subJson.put("NAME", r.get("NAME").toString());
          subJson.put("DESCRIPTION", r.get("DESCRIPTION").toString());
          subJson.put("DOMAIN_NAME", domainName);
          // Falls back to the domain name itself when the map has no display name for it.
          subJson.put("DOMAIN_DISPLAY_NAME", domNameVSDomDispName.optString(domainName, domainName));
          subJson.put("STATUS", (Boolean) r.get("STATUS"));
          subJson.put("VIEW_MEMBERS", (Integer) r.get("VIEW_MEMBERS") == TRUE);
          subJson.put("DONT_INHERIT_OUS", (Boolean) r.get("DONT_INHERIT_OUS"));

          // The group array is fetched once and reused to build GROUPS_NAME, the comma-joined
          // display names.
          subscriptionDetGroup = getSubscriptionDetails(subId, domainName, "GROUPS", null);
          subJson.put("GROUPS", subscriptionDetGroup);
          subJson.put("GROUPS_NAME", getJSONArrayAttrString(subscriptionDetGroup, "DISPLAY_NAME"));
          subJson.put("USERS", getSubscriptionDetails(subId, domainName, "USERS", null));
          // OUs come from one shared table, so no domain is passed.
          subJson.put("OUS", getSubscriptionDetails(subId, null, "OUS", null));

          retJson.put(subJson);
          endCount++;
        }

      }
      if (navigationDetails != null)
      {
        // endCount is the number of subscriptions returned on this page.
        CommonUtil.setEndCntForNavData(navigationDetails, endCount);
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return retJson;
  }

  // To get the distinct domains which are enabled
  public static ArrayList<String> getEnabledSubscriptionDomain()
  {
    ArrayList<String> domainList = new ArrayList();
    try
    {
      Criteria crit = new Criteria(Column.getColumn(GRP_SUBCRIPT_TABLE, "STATUS"), true, QueryConstants.EQUAL);
      DataObject obj = CommonUtil.getPersistence().get(GRP_SUBCRIPT_TABLE, crit);
      if (!obj.isEmpty())
      {
        Iterator it = obj.getRows(GRP_SUBCRIPT_TABLE);
        while (it.hasNext())
        {
          Row r = (Row) it.next();
          String domain_name = (String) r.get("DOMAIN_NAME");
          if (!domainList.contains(domain_name))
          {
            domainList.add(domain_name);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return domainList;
  }

  /**
   * Joins one attribute of each element with commas, skipping elements that lack it. For example
   * [{DISPLAY_NAME:"A"},{},{DISPLAY_NAME:"B"}] gives "A,B". Returns "" for an empty array, and on
   * error whatever was joined so far.
   */
  public static String getJSONArrayAttrString(JSONArray jarr, String attrName)
  {
    String res = "";
    try
    {
      for (int i = 0; i < jarr.length(); i++)
      {
        JSONObject jObj = (JSONObject) jarr.get(i);
        if (jObj.has(attrName))
        {
          if (res.length() > 0)
          {
            res += ",";
          }
          res += jObj.getString(attrName);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return res;
  }

  /**
   * Returns one subscription's fields plus its GROUPS, USERS and OUS arrays. If the row is
   * missing, the error is printed and the partly filled object is returned.
   */
  public static JSONObject getSubscriptionDetails(Long subId) // Get subscription details
  {
    JSONObject retJson = null;
    try
    {
      retJson = new JSONObject();
      Criteria crit = new Criteria(Column.getColumn(GRP_SUBCRIPT_TABLE, "SUB_ID"), subId, QueryConstants.EQUAL);
      DataObject obj = CommonUtil.getPersistence().get(GRP_SUBCRIPT_TABLE, crit);
      Row r = obj.getFirstRow(GRP_SUBCRIPT_TABLE);
      String domainName = r.get("DOMAIN_NAME").toString();
      retJson.put("SUB_ID", subId);
      retJson.put("NAME", r.get("NAME").toString());
      retJson.put("DESCRIPTION", r.get("DESCRIPTION").toString());
      retJson.put("DOMAIN_NAME", domainName);
      retJson.put("STATUS", (Boolean) r.get("STATUS"));
      retJson.put("VIEW_MEMBERS", (Integer) r.get("VIEW_MEMBERS") == TRUE);
      retJson.put("DONT_INHERIT_OUS", (Boolean) r.get("DONT_INHERIT_OUS"));

      retJson.put("GROUPS", getSubscriptionDetails(subId, domainName, "GROUPS", null));
      retJson.put("USERS", getSubscriptionDetails(subId, domainName, "USERS", null));
      retJson.put("OUS", getSubscriptionDetails(subId, null, "OUS", null));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    {
      return retJson;
    }
  }

  /**
   * Appends the subscription's GROUPS, USERS or OUS to retJson, or to a new array when it is null.
   * Any other retObj returns the array unchanged. A null or zero subId returns null. For groups
   * and users the domain is read from the subscription row when not given.
   */
  public static JSONArray getSubscriptionDetails(Long subId, String domainName, String retObj, JSONArray retJson)
  {
    try
    {
      if (subId == null || subId == 0)
      {
        return null;
      }
      if (retJson == null)
      {
        retJson = new JSONArray();
      }
      if ((domainName == null || (domainName != null && domainName.equals(""))) && !retObj.equalsIgnoreCase("OUS"))
      {
        Criteria crit = new Criteria(Column.getColumn(GRP_SUBCRIPT_TABLE, "SUB_ID"), subId, QueryConstants.EQUAL);
        DataObject obj = CommonUtil.getPersistence().get(GRP_SUBCRIPT_TABLE, crit);
        Row r = obj.getFirstRow(GRP_SUBCRIPT_TABLE);
        domainName = r.get("DOMAIN_NAME").toString();
      }
      String baseTable = "";
      String joinTable = "";
      String attrib = "";
      String objClass = "";
      List<Column> columns = null;
      String[] selCols = null;
      String[] selAtts = null;

      Query sq = null;

      Criteria criteria = null;
      Object o;

      if (retObj.equalsIgnoreCase("GROUPS"))
      {

        // Group rows may sit in any forest domain's table, so the forest of the subscription's
        // domain is resolved here, under the current login id.
        String rootDomainNamingcontext = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "ROOT_DOMAIN_NAMING_CONTEXT");
        List<Properties> domainList = DomainHandler.getForestDomains(rootDomainNamingcontext, AuthUtil.getUserCredential().getLoginId());

        baseTable = GS_GROUPS_TABLE;
        attrib = "DISPLAY_NAME";
        objClass = "group";

        selCols = new String[] {
          "OBJECT_GUID", attrib, "DOMAIN_NAME"
        };
        selAtts = new String[] {
          "OBJECT_GUID", attrib, "DOMAIN_NAME"
        };

        criteria = new Criteria(Column.getColumn(baseTable, "SUB_ID"), subId, QueryConstants.EQUAL);
        UnionQueryImpl impl = null;
        Query prevQuery = null;
        // Unions one joined select per domain group table without duplicate rows, chained the same
        // way as in getGroupQuery.
        for (Properties domainProp : domainList)
        {
          joinTable = DomainUtil.getDomainGroupTableName(domainProp.get("DOMAIN_NAME").toString());
          columns = new ArrayList(Arrays.asList(
            Column.getColumn(baseTable, "OBJECT_GUID"),
            Column.getColumn(joinTable, attrib),
            Column.getColumn(joinTable, "DOMAIN_NAME")
          ));
          Query curQuery = getGStableQuery(baseTable, joinTable, columns, criteria, attrib);
          if (impl != null)
          {
            impl.union(curQuery, false);
          }
          else if (prevQuery != null)
          {
            impl = new UnionQueryImpl(prevQuery, curQuery, false);
          }
          prevQuery = curQuery;
        }
        o = (impl != null) ? impl : prevQuery;
      }
      else if (retObj.equalsIgnoreCase("USERS") || retObj.equalsIgnoreCase("OUS"))
      {

        if (retObj.equalsIgnoreCase("USERS"))
        {
          baseTable = GS_USERS_TABLE;
          // Users are read only from the subscription domain's user table.
          joinTable = DomainUtil.getDomainUserTableName(domainName);
          attrib = "SAM_ACCOUNT_NAME";
          objClass = "user";
          selCols = new String[] {
            "OBJECT_GUID", attrib
          };
          selAtts = new String[] {
            "OBJECT_GUID", attrib
          };
          columns = new ArrayList(Arrays.asList(
            Column.getColumn(baseTable, "OBJECT_GUID"),
            Column.getColumn(joinTable, attrib)
          ));
        }
        else if (retObj.equalsIgnoreCase("OUS"))
        {
          baseTable = GS_OUS_TABLE;
          // OUs come from one shared table, which is why no domain name is needed for them.
          joinTable = "ADSMOUDetails";
          attrib = "NAME";
          objClass = "ou";
          selCols = new String[] {
            "OBJECT_GUID", attrib, "DISTINGUISHED_NAME"
          };
          selAtts = new String[] {
            "OBJECT_GUID", attrib, "DISTINGUISHED_NAME"
          };
          columns = new ArrayList(Arrays.asList(
            Column.getColumn(baseTable, "OBJECT_GUID"),
            Column.getColumn(joinTable, attrib),
            Column.getColumn(joinTable, "DISTINGUISHED_NAME")
          ));
        }
        criteria = new Criteria(Column.getColumn(baseTable, "SUB_ID"), subId, QueryConstants.EQUAL);
        o = getGStableQuery(baseTable, joinTable, columns, criteria, attrib);
      }
      else
      {
        return retJson;
      }
      if (o != null)
      {
        // selCols and selAtts hold the same names here, so the JSON keys equal the column names.
        retJson = getGStableData((Query) o, selCols, selAtts, objClass, retJson);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return retJson;
  }

  /**
   * Selects the given columns from baseTable inner-joined to joinTable on OBJECT_GUID, sorted
   * ascending on joinTable.sortColumnName. Child rows without a matching joinTable row are left
   * out. If building fails, the error is printed and the partly built query is returned.
   */
  public static Query getGStableQuery(String baseTable, String joinTable, List<Column> columns, Criteria criteria, String sortColumnName)
  {
    SelectQuery sq = new SelectQueryImpl(new Table(baseTable));
    try
    {
      sq.addJoin(new Join(baseTable, joinTable, new String[] {
        "OBJECT_GUID"
      }, new String[] {
        "OBJECT_GUID"
      }, Join.INNER_JOIN));
      sq.addSelectColumns(columns);
      SortColumn sortColumn = new SortColumn(joinTable, sortColumnName, true);
      sq.addSortColumn(sortColumn);
      sq.setCriteria(criteria);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return sq;
  }

  /**
   * Runs the query and appends one JSON object per row, mapping attribs[i] to the string value of
   * columns[i] and adding OBJECT_CLASS. The two arrays are read at the same indexes, so attribs
   * needs at least as many entries as columns. On error the rows already appended are kept.
   */
  public static JSONArray getGStableData(Query sq, String[] columns, String[] attribs, String objClass, JSONArray retJson)
  {
    Connection connection = null;
    DataSet dataSet = null;
    try
    {
      RelationalAPI relationalAPI = RelationalAPI.getInstance();
      connection = relationalAPI.getConnection();
      dataSet = relationalAPI.executeQuery(sq, connection);
      while (dataSet.next())
      {
        JSONObject jsonobj = new JSONObject();
        for (int i = 0; i < columns.length; i++)
        {
          jsonobj.put(attribs[i], (String) dataSet.getValue(columns[i]));
        }
        jsonobj.put("OBJECT_CLASS", objClass);
        retJson.put(jsonobj);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (connection != null)
        {
          connection.close();
        }
        if (dataSet != null)
        {
          dataSet.close();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return retJson;
  }

  /**
   * Flips STATUS and returns the new state as text. For example, a stored false is saved as true
   * and the method returns "enabled". Returns null if the row cannot be read or saved.
   */
  public static String changeStatus(Long subId)
  {
    Boolean status = false;
    try
    {
      Criteria crit = new Criteria(Column.getColumn(GRP_SUBCRIPT_TABLE, "SUB_ID"), subId, QueryConstants.EQUAL);
      DataObject obj = CommonUtil.getPersistence().get(GRP_SUBCRIPT_TABLE, crit);
      Row r = obj.getFirstRow(GRP_SUBCRIPT_TABLE);
      status = (Boolean) r.get("STATUS");
      r.set("STATUS", !status);
      obj.updateRow(r);
      CommonUtil.getPersistence().update(obj);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    return !status ? "enabled" : "disabled";
  }

  /**
   * Deletes the subscription row for subId. Users without the role may only delete in their own
   * domain, so an id from another domain matches nothing. Errors are printed and not reported to
   * the caller.
   */
  public static void deleteSubscription(Long subId)
  {
    try
    {
      Criteria crit = new Criteria(Column.getColumn(GRP_SUBCRIPT_TABLE, "SUB_ID"), subId, QueryConstants.EQUAL);
      Credential cred = AuthUtil.getUserCredential();
      Long loginId = cred.getLoginId();

      if (!ADSSPRoleHandler.isADSSPUser(loginId))
      {
        crit = crit.and(new Criteria(Column.getColumn(GRP_SUBCRIPT_TABLE, "DOMAIN_NAME"), DomainHandler.getDomainName(loginId), QueryConstants.EQUAL, false));
      }
      CommonUtil.getPersistence().delete(crit);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * True when another subscription, with an id other than subId, already uses this name. Passing
   * the id of the subscription being edited keeps its own name from counting. Returns false on
   * error.
   */
  public static Boolean isSubscriptionNameExist(Long subId, String name)
  {
    try
    {
      Criteria crit = new Criteria(Column.getColumn(GRP_SUBCRIPT_TABLE, "NAME"), name, QueryConstants.EQUAL, false);
      crit = crit.and(new Criteria(Column.getColumn(GRP_SUBCRIPT_TABLE, "SUB_ID"), subId, QueryConstants.NOT_EQUAL));
      DataObject o = CommonUtil.getPersistence().get(GRP_SUBCRIPT_TABLE, crit);
      if (!o.isEmpty())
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
   * Inserts an enabled subscription row, then its group, user and OU child rows. All three arrays
   * must be non-null, since their length is read. The steps are separate writes, so an error after
   * the first update leaves the subscription row and any child rows already written.
   */
  public static void addSubscription(String name, String description, String domain_name, boolean view_members, boolean dont_inherit_OU, JSONArray grpsJson, JSONArray usrsJson, JSONArray ouJson)
  {

    try
    {
      DataObject obj = CommonUtil.getPersistence().constructDataObject();
      Row r = new Row(GRP_SUBCRIPT_TABLE);
      r.set("NAME", name);
      r.set("DESCRIPTION", description);
      r.set("DOMAIN_NAME", domain_name);
      r.set("VIEW_MEMBERS", view_members ? TRUE : FALSE);
      r.set("DONT_INHERIT_OUS", dont_inherit_OU);
      r.set("STATUS", true);

      obj.addRow(r); // new row is added to subscription table
      CommonUtil.getPersistence().update(obj);

      // SUB_ID is read from the row after the update and used as the key of every child row.
      Long subId = (Long) r.get("SUB_ID");

      // Groups are always written, while users and OUs are written only when their arrays are
      // non-empty.
      addSubComponents("group", grpsJson, subId);

      if (usrsJson.length() > 0)
      {
        addSubComponents("user", usrsJson, subId);
      }
      if (ouJson.length() > 0)
      {
        addSubComponents("ou", ouJson, subId);
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Writes one child row per GUID for subId in a single update. "group" picks the groups table,
   * "user" the users table, and any other type the OU table. An empty array still issues an update
   * with no rows.
   */
  public static void addSubComponents(String componentType, JSONArray objGUID, Long subId)
  {
    try
    {
      String table = (componentType.equalsIgnoreCase("group") ? GS_GROUPS_TABLE : ((componentType.equalsIgnoreCase("user") ? GS_USERS_TABLE : GS_OUS_TABLE)));
      DataObject obj = CommonUtil.getPersistence().constructDataObject();
      for (int i = 0; i < objGUID.length(); i++)
      {
        Row ouRow = new Row(table);
        ouRow.set("SUB_ID", subId);
        ouRow.set("OBJECT_GUID", objGUID.getString(i));
        obj.addRow(ouRow);
      }
      CommonUtil.getPersistence().update(obj);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
