/*
 * Runs join queries on the user-to-role mapping table to list the role names or the permitted
 * action ids of one login. Each method opens its own connection from RelationalAPI, reads the
 * whole result into a list and closes the data set and connection before returning. Errors are
 * printed, and the caller gets whatever was collected.
 */
package com.calvodex.adssp.server.configuration.technician;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.adssp.server.db.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;

public class TechnicianUtil
{
    /**
     * Joins ADMPRoles to ADMPUsersRoleMapping on ADMP_ROLE_ID and collects one role name per
     * mapping row of this login.
     */
    public static ArrayList getRolesForId(final Long loginId)
    {
        DataSet dataSet = null;
        Connection connection = null;
        ArrayList list = new ArrayList();
        try
        {
            Table baseTable = Table.getTable("ADMPRoles");
            Table joinTable = Table.getTable("ADMPUsersRoleMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[]
            {
                "ADMP_ROLE_ID"
            }, new String[]
            {
                "ADMP_ROLE_ID"
            }, 2);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, 0);
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next())
                list.add((String) dataSet.getValue("ADMP_ROLE_NAME"));
            return list;
        }
        catch (Exception e)
        {
            // The list may already hold some names if the failure came partway through reading
            // rows.
            e.printStackTrace();
            return list;
        }
        finally
        {
            // Each close has its own try, so a failure closing the data set still lets the
            // connection close.
            if (dataSet != null)
                try
                {
                    dataSet.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            if (connection != null)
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

    /**
     * Collects ACTION_ID from every permission row of every role mapped to this login; nothing
     * removes duplicates, so an action granted by two roles appears twice.
     */
    public static ArrayList<Long> getActionIdsOfRoles(final Long loginID)
    {
        Connection connection = null;
        DataSet dataSet = null;
        ArrayList<Long> list = new ArrayList<>();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginID, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"));
            Join roleJoin = new Join("ADMPUsersRoleMapping", "ADSSPRolePermissions", new String[]
            {
                "ADMP_ROLE_ID"
            }, new String[]
            {
                "ADMP_ROLE_ID"
            }, 2);
            query.addJoin(roleJoin);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next())
            {
                list.add((Long) dataSet.getValue("ACTION_ID"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on success and on failure, so the connection and data set are handed back in
            // both cases.
            DBUtil.closeQuietly(connection, dataSet);
        }
        return list;
    }
}
