/*
 * Checks that an Oracle database accepts a login by opening a thin-driver JDBC connection built
 * from the supplied settings and closing it again. authenticate converts the caller's JSON into
 * the host object. openConnection then connects, mapping any failure to a formatted error key in
 * status before throwing OracleDBException. closeConnection releases the data source and
 * connection, recording any failure without throwing it.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.oracle.db;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

import org.json.JSONObject;

/**
 * <p>
 * This class provides authentication utility for Oracle DB 
 * using Oracle JDBC Driver
 * </p>
 *
 */
public class OracleDBAuthentication implements AuthenticationInterface{
	
    private static Logger logger = Logger.getLogger("IDMFLogger");
    
    private JSONObject host = null;
    /**
     * Accumulates error keys across calls on this instance; no method here removes them.
     */
    private JSONObject status = new JSONObject();
    /**
     * Both are replaced by each openConnection and must be set before closeConnection runs.
     */
    private OracleDataSource oracleDataSource;
    private OracleConnection oracleConnection;
    
    /*
     #####################################
     ## CORE PASSWORD SYNC UTILITIES    ##
     #####################################
     */
    /* Open domain connection using OracleDataSource*/
    private void openConnection(JSONObject host) throws Exception {
        try{
            oracleDataSource = new OracleDataSource();
            oracleDataSource.setDriverType("thin");
            oracleDataSource.setNetworkProtocol("tcp");
            oracleDataSource.setDatabaseName((String)host.get("SCHEMA_NAME"));
            oracleDataSource.setServerName((String)host.get("HOST_NAME"));
            // Integer.parseInt throws NumberFormatException, a subclass of
            // IllegalArgumentException, so a non-numeric PORT_NO lands in the first catch just as
            // an out-of-range port rejected by the data source does.
            oracleDataSource.setPortNumber(Integer.parseInt((String) host.get("PORT_NO")));
            oracleDataSource.setUser((String) host.get("USER_NAME"));
            oracleDataSource.setPassword((String) host.get("PASSWORD"));
            oracleConnection = (OracleConnection) oracleDataSource.getConnection();
        }catch (IllegalArgumentException portOutOfRange){
            
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00017"));
            // An exception thrown from a catch block is not caught by the later catch clauses of
            // the same try, so this specific key is not overwritten by the catch-all below.
            throw new OracleDBException((String) status.get("eSTATUS"));
        }catch(SQLException sqle){
            
            // The SQL failure is classified by searching its message text for Oracle error codes;
            // any other SQL failure gets a generic formatted error.
            if (sqle.getMessage().contains("ORA-01017")) {//laymans description : Username/password; logon denied
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
            }else if (sqle.getMessage().contains("ORA-12505")) {//laymans description : SID is invalid
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00019"));
            }else{
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00033"));
            }
            throw new OracleDBException((String) status.get("eSTATUS"));
        }catch (Exception e){
            // Any other failure, such as a missing key (JSONException) or a non-string setting
            // (ClassCastException) in host, is logged and mapped to one catch-all error.
            logger.log(Level.INFO, "Problem while connecting Oracle domain::{0}",e.getMessage());
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
            throw new OracleDBException((String) status.get("eSTATUS"));
        }
    }
    
    /* Close domain connection using OracleDataSource*/
    private void closeConnection() throws Exception {
        try{
            // Errors here are logged and stored in status but swallowed, so a failed close does
            // not turn a successful authenticate into an exception.
            oracleDataSource.close();
            oracleConnection.close();
            logger.log(Level.INFO,"Oracle connection closed.");
        }
        catch(Exception e){
            logger.log(Level.INFO,"Problem while closing Oracle domain::{0}",e.getMessage());
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
        }
    }
    
    /*
     #####################
     ##  CORE UTILITIES ##
     #####################
     */
    /* Convert host info(connection host info) received from user to internal JSON format */
    private JSONObject getHostInfo(JSONObject details) throws Exception { 
        // When PARAMS is present it supplies every connection setting; otherwise SCHEMA_NAME and
        // PORT_NO are taken from the top level.
        host = new JSONObject();
        host.put("HOST_NAME",(String) details.get("HOST_NAME"));
        host.put("USER_NAME",(String) details.get("USER_NAME"));
        host.put("PASSWORD",(String) details.get("PASSWORD"));
        String pName;
        if(details.has("PARAMS")) {
            JSONObject parameter = details.getJSONObject("PARAMS");
            Iterator it = parameter.keys();
            while(it.hasNext()) {
                pName = it.next().toString();
                host.put(pName, (String) parameter.get(pName));
        	}
        } else {
        	host.put("SCHEMA_NAME", (String)details.get("SCHEMA_NAME"));
        	host.put("PORT_NO", (String)details.get("PORT_NO"));
        }
        return host;
    }

	@Override
	public boolean authenticate(JSONObject details) throws Exception {
		// Returns true only after the connection opened; every connection failure reaches the
		// caller as OracleDBException carrying the stored error key.
		host = getHostInfo(details);
		openConnection(host);
		closeConnection();
		return true;
	}
}
