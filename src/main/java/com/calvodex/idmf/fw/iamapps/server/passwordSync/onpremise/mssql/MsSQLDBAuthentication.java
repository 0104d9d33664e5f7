package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.mssql;

import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

import org.json.JSONObject;

/**
 * Checks SQL Server credentials by opening a jTDS connection. A failure to connect is thrown as
 * an MsSQLDBException whose message is the error key.
 */
public class MsSQLDBAuthentication implements AuthenticationInterface {

    private JSONObject status = new JSONObject();

    /** Opens a connection with host's HOST_NAME, PORT_NO, USER_NAME, PASSWORD, PROTOCOL, AUTHENTICATION_TYPE and DOMAIN_NAME; the caller closes it. */
    public Connection openConnection(JSONObject host) throws Exception {
        try {
            JtdsDataSource ds = new JtdsDataSource();
            ds.setServerName(host.getString("HOST_NAME"));
            ds.setPortNumber(Integer.parseInt(host.getString("PORT_NO")));
            if ("SSL".equalsIgnoreCase(host.optString("PROTOCOL"))) {
                ds.setSsl("authenticate");
            }
            if ("WIN".equalsIgnoreCase(host.optString("AUTHENTICATION_TYPE"))) {
                ds.setDomain(host.getString("DOMAIN_NAME"));
            }
            ds.setUser(host.getString("USER_NAME"));
            ds.setPassword(host.getString("PASSWORD"));
            ds.setLoginTimeout(10);
            return ds.getConnection();
        } catch (SQLException sqle) {
            throw new MsSQLDBException(status, sqle.getErrorCode());
        } catch (NumberFormatException e) {
            status.put("eSTATUS", "idm.nonad.pwdsync.mssql.error.host_port");
            throw new MsSQLDBException(status, -1);
        }
    }

    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        JSONObject host = new JSONObject(details, JSONObject.getNames(details));
        if (details.has("PARAMS")) {
            JSONObject params = details.getJSONObject("PARAMS");
            for (Iterator it = params.keys(); it.hasNext();) {
                String name = it.next().toString();
                host.put(name, params.get(name));
            }
        }
        openConnection(host).close();
        return true;
    }
}
