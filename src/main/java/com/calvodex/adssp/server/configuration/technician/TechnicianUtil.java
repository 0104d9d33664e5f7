/*
 * Resolves which admin roles a login holds and which action ids those roles grant. Direct roles
 * come from ADMPUsersRoleMapping joined to AaaLogin and ADMPRoles. Group roles come from
 * ADMPDomainGroupRoleMapping by group GUID and domain, with role ids turned into names through
 * getRoleIdNameMap. getRolesForId and getRolesForDomainUser merge the two sources only when the
 * user has no direct role or holds SelfService Portal, then prune SelfService Portal and Operator
 * while other roles remain; isTechnicanUser builds on that result. Failures are printed and an
 * empty or partial result is returned.
 */
package com.calvodex.adssp.server.configuration.technician;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.GroupUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class TechnicianUtil {

    /**
     * Looks up NAME and DOMAINNAME for the login id and resolves roles from them. If the lookup
     * throws, an empty list comes back.
     */
    public static ArrayList getRolesForId(Long loginId) {
        ArrayList roleList = new ArrayList();
        try {
            JSONObject userProps = new JSONObject();
            userProps = UserUtil.getUserDetailsFromLoginId(loginId, new String[]{"NAME", "DOMAINNAME"}, userProps);
            String loginName = (String) userProps.get("NAME");
            String domainName = (String) userProps.get("DOMAINNAME");
            roleList = getRolesForId(loginName, domainName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roleList;
    }

    /**
     * Group roles are consulted only when the user has no direct role or holds SelfService Portal.
     * Pruning removes SelfService Portal first, then Operator, each only while the list has more
     * than one entry. So [SelfService Portal, Operator] becomes [Operator] and stops there, while
     * [SelfService Portal, Operator, Admin] ends as [Admin]. Group roles are appended without
     * checking against direct ones, and remove drops only the first match. Direct plus group
     * SelfService Portal therefore prunes from two entries to one.
     */
    public static ArrayList getRolesForId(String loginName, String domainName) {
        ArrayList roleList = new ArrayList();
        try {
            roleList = getRolesForUser(loginName, domainName);
            if (roleList.size() == 0 || roleList.contains("SelfService Portal")) {
                // Memberships come back as DNs and are turned into GUIDs because getRolesForGroups
                // matches on OBJECT_GUID.
                ArrayList userGroups = GroupUtil.getGroupMemebers(loginName, domainName);
                ArrayList groupsGUID = GroupUtil.getGroupsGUIDListFromDN(userGroups, domainName);
                
                ArrayList groupRoleList = getRolesForGroups(domainName, groupsGUID);
                if (groupRoleList.size() > 0) {
                    roleList.addAll(groupRoleList);
                }
            }
            if (roleList.contains("SelfService Portal") && roleList.size() > 1) {
                roleList.remove("SelfService Portal");
            }
            if (roleList.contains("Operator") && roleList.size() > 1) {
                roleList.remove("Operator");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roleList;
    }

    /**
     * Returns the names of roles mapped directly to the login with this name and domain, one per
     * mapping row. The inner joins drop mappings that lack a matching role or login. On a query
     * error the list is empty or partial.
     */
    public static ArrayList getRolesForUser(String samAccName, String domainName) {
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList list = new ArrayList();
        try {

            Table baseTable = Table.getTable("ADMPUsersRoleMapping");
            Table joinTable = Table.getTable("ADMPRoles");

            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, Join.INNER_JOIN);
            query.addJoin(join);

            Join j = new Join(baseTable, Table.getTable("AaaLogin"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
            query.addJoin(j);

            query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"));
            query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));

            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), samAccName, QueryConstants.EQUAL, false);
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
            query.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                list.add((String) dataSet.getValue("ADMP_ROLE_NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each close has its own try, so a failure closing the data set still lets the
            // connection close.
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Returns distinct role names mapped to any of the given group GUIDs in this domain. A null or
     * empty GUID list returns at once without querying. A role id missing from the id-name map
     * yields a null name, added at most once.
     */
    public static ArrayList getRolesForGroups(String domainName, ArrayList groupsGUID) {
        ArrayList list = new ArrayList();
        if (groupsGUID == null || groupsGUID.size() == 0) {
            return list;
        }
        
        // Called outside the try because getRoleIdNameMap catches its own errors and at worst
        // returns an empty map.
        Hashtable roleIdNameMap = getRoleIdNameMap();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADMPDomainGroupRoleMapping", "OBJECT_GUID"), groupsGUID.toArray(new String[groupsGUID.size()]), QueryConstants.IN, false);
            crit = crit.and(new Criteria(Column.getColumn("ADMPDomainGroupRoleMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
            
            DataObject obj = CommonUtil.getPersistence().get("ADMPDomainGroupRoleMapping", crit);
            if (!obj.isEmpty()) {//No I18N
                Iterator it = obj.getRows("ADMPDomainGroupRoleMapping");//No I18N
                while (it.hasNext()) {//No I18N
                    Row r = (Row) it.next();
                    Long roleId = (Long) r.get("ADMP_ROLE_ID");//No I18N
                    String roleName = (String) roleIdNameMap.get(roleId);
                    if (!list.contains(roleName)) {
                        list.add(roleName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Applies the same merge and pruning as getRolesForId(String, String), but the caller supplies
     * the group GUIDs. A null or empty GUID list skips the group lookup entirely.
     */
    public static ArrayList getRolesForDomainUser(String samAccName, String domainName, ArrayList groupsGUID) {

        ArrayList roleList = getRolesForUser(samAccName, domainName);
        if (groupsGUID != null && groupsGUID.size() != 0) {
            if (roleList.size() == 0 || roleList.contains("SelfService Portal")) {
                ArrayList groupRoleList = getRolesForGroups(domainName, groupsGUID);
                roleList.addAll(groupRoleList);
            }
        }

        if (roleList.contains("SelfService Portal") && roleList.size() > 1) {
            roleList.remove("SelfService Portal");
        }
        if (roleList.contains("Operator") && roleList.size() > 1) {
            roleList.remove("Operator");
        }
        return roleList;
    }

    /**
     * Collects ACTION_ID for every role mapped directly to the login; roles held only through
     * groups are not included. An action granted by two roles appears twice.
     */
    public static ArrayList<Long> getActionIdsOfRoles(Long loginID) {
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList<Long> list = new ArrayList();
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);

            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"));

            Join roleJoin = new Join("ADMPUsersRoleMapping", "ADSSPRolePermissions", new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, Join.INNER_JOIN);
            query.addJoin(roleJoin);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                list.add((Long) dataSet.getValue("ACTION_ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return list;
    }

    /**
     * Does the same lookup by role name, through an IN match on ADMP_ROLE_NAME. Duplicates are
     * kept, and roles without permission rows add nothing because of the inner join.
     */
    public static ArrayList<Long> getActionIdsOfRoles(ArrayList adsspRoles) {
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList<Long> list = new ArrayList();
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPRoles"));
            Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"), adsspRoles.toArray(), QueryConstants.IN);

            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
            query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"));
            query.addSelectColumn(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"));

            Join roleJoin = new Join("ADMPRoles", "ADSSPRolePermissions", new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, Join.INNER_JOIN);
            query.addJoin(roleJoin);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                list.add((Long) dataSet.getValue("ACTION_ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return list;
    }
    
    /**
     * Maps every ADMPRoles id to its name. Hashtable rejects null keys and values, so a row with a
     * null id or name throws and the catch returns the entries added so far.
     */
    public static Hashtable getRoleIdNameMap(){
        Hashtable roleIdNameMap = new Hashtable();
        try{
            DataObject obj = CommonUtil.getPersistence().get("ADMPRoles", (Criteria)null);//No I18N
            if(!obj.isEmpty()){
                Iterator it = obj.getRows("ADMPRoles");//No I18N
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    Long roleId = (Long)r.get("ADMP_ROLE_ID");//No I18N
                    String roleName = (String)r.get("ADMP_ROLE_NAME");//No I18N
                    roleIdNameMap.put(roleId, roleName);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return roleIdNameMap;
    }
    
    /**
     * Decides from the first pruned role only: no role, or a first role equal to SelfService
     * Portal ignoring case, gives false, and anything else gives true. Because pruning drops
     * SelfService Portal when another role exists, [SelfService Portal, Admin] becomes [Admin] and
     * counts as a technician.
     */
    public static Boolean isTechnicanUser(String userName, String domainName){
        ArrayList roles = getRolesForId(userName, domainName);
        if(roles.isEmpty()){
            return false;
        }
        String roleName = (String)roles.get(0);
        if("SelfService Portal".equalsIgnoreCase(roleName)){
            return false;
        }
        return true;
    }
}
