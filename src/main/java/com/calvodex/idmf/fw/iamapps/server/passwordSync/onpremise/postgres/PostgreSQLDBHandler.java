/*
 * Performs password reset, password change and account verification against a PostgreSQL server,
 * each through an admin connection obtained from a PostgreSQLDBAuthentication instance.
 * resetPassword and changePassword set the operation name and run passwordOps, which issues ALTER
 * USER. connectAccount checks that the role exists and then logs in as that role to verify its
 * password. Outcomes go into the status field as message keys, eSTATUS for failures and sSTATUS
 * for success, and getStatus copies the winning key into DISPLAY_MESSAGE. status, host and
 * operation are instance fields shared by all calls on one instance, and status is never cleared.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.postgres;

import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSynchronizer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;
import org.postgresql.core.BaseConnection;
import org.postgresql.core.Utils;
import org.postgresql.ds.PGSimpleDataSource;

public class PostgreSQLDBHandler implements PasswordSynchronizer{
    
    private static Logger logger = Logger.getLogger( "IDMFLogger");
    private JSONObject host = null;
    /**
     * Accumulates result keys across calls. Once eSTATUS is set, setErrorStatus will not replace
     * it and connectAccount will throw.
     */
    private JSONObject status = new JSONObject();
    private String errorMessage;
    private String errorState;
    private PGSimpleDataSource pgsimpledatasource;
    private Connection pgconnection = null;
    /**
     * Set by resetPassword or changePassword and spliced into status keys and log lines. If
     * passwordOps is called directly, it uses whatever value was set last, or null.
     */
    String operation;
    /**
     * Connection setup is delegated here, so connection failures arrive as PostgreSQLDBException
     * whose message is an eSTATUS key.
     */
    private PostgreSQLDBAuthentication postgreauth = new PostgreSQLDBAuthentication();

    public PostgreSQLDBHandler() {
        
    }
    private     void openConnection( JSONObject host ) throws Exception
    {
        // Keeps the connection in pgconnection, which passwordOps and connectAccount use and close
        // afterwards.
        pgconnection = postgreauth.openConnection(host);
    }
    private     void closeConnection() throws Exception
    {
        try
        {
            pgconnection.close();
            logger.log(Level.INFO,"postgresql connection closed.");
            
        }
        catch ( Exception e )
        {
            logger.log(Level.INFO,"Problem while closing postgresql domain. {0} ", e.getMessage());
            status.put( "eSTATUS", "idm.nonad.pwdsync.postgres.internal_error");
        }
    }
  
    
    /**
     * Same flattening as in PostgreSQLDBAuthentication, except that the result is also kept in
     * host. connectAccount later reads PORT_NO, HOST_NAME and DATABASE_NAME from it to build the
     * end user's own connection.
     */
    private JSONObject getHostInfo(JSONObject details) throws Exception
    {
        host = new JSONObject();
        host.put("HOST_NAME",(String) details.get( "HOST_NAME" ));
        host.put("USER_NAME",(String) details.get( "USER_NAME" ));
        host.put("PASSWORD",(String) details.get( "PASSWORD" ));   
        if (details.has("PARAMS")) {
            JSONObject parameter = details.getJSONObject("PARAMS");
            Iterator it = parameter.keys();
            while (it.hasNext()) {
                String pName = it.next().toString();
                host.put(pName, (String)parameter.get(pName));
            }
        }
        else {
            host.put("DATABASE_NAME",(String) details.get( "DATABASE_NAME" ));
            host.put("PORT_NO",(String) details.get( "PORT_NO" ));
        }
        return host;
    }  
    
    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        return postgreauth.authenticate(details);
    }
    
    /**
     * Records the outcome in status, and callers read it through getStatus. Connection and SQL
     * failures are caught here rather than propagated.
     */
    public void passwordOps(JSONObject details) throws Exception {
        Statement stmt = null;
        try {
            openConnection(getHostInfo(details));
            String username = (String) details.get("END_USER_NAME");
            String newPassword = (String) details.get("NEW_PASSWORD");
            // The server's standard_conforming_strings setting decides how escapeLiteral treats
            // backslashes, so it is read from this same connection before the literal is built.
            boolean standardConformingStrings = pgconnection.unwrap(BaseConnection.class).getStandardConformingStrings();
            // ALTER USER takes the role name as an identifier, so it is double-quoted with any
            // inner double quote doubled (a"b becomes "a""b"). The password is escaped as a string
            // literal, so O'Neil becomes O''Neil.
            String resetQuery = "ALTER USER \"" + username.replace("\"", "\"\"") + "\" WITH ENCRYPTED PASSWORD '" + Utils.escapeLiteral(null, newPassword, standardConformingStrings) + "'";
            stmt = pgconnection.createStatement();
            // ALTER USER returns no row count, so a successful executeUpdate yields 0. With
            // operation "reset" the success key becomes
            // idm.nonad.pwdsync.postgres.password_reset_success.
            if(stmt.executeUpdate(resetQuery)==0) {
                logger.log( Level.INFO, "Password {0} in postgresql DB for the user: {1} has been done", new Object[] { operation, StringEscapeUtils.escapeJava(username)});
                status.put("sSTATUS", "idm.nonad.pwdsync.postgres.password_"+operation+"_success");
            } else {
                logger.log( Level.INFO, "Password {0} in postgresql DB for the user: {1} Failed!", new Object[] { operation, StringEscapeUtils.escapeJava(username)});
                status.put("eSTATUS", "idm.nonad.pwdsync.postgres."+operation+"_internal_error");
            }
            closeConnection();
        } catch (SQLException sqle) {
            errorMessage = sqle.getMessage();
            errorState = sqle.getSQLState();
            // SQL errors from the statement itself are mapped with the same SQLState table that is
            // used for connection failures.
            PostgreSQLDBException.setErrorStatus(status,errorState, errorMessage);
            logger.log( Level.INFO, "Exception occured in {0} password - ErrorState:{1} Detailed Message: {2}", new Object[] { operation, errorState, errorMessage });
        } catch (Exception e) {
            // Failures from openConnection land here as PostgreSQLDBException, whose message is
            // the authenticator's eSTATUS key. A host/port key becomes server_down, and a null or
            // any other message becomes server_outdated.
            errorMessage = e.getMessage();
            if(errorMessage==null) {
                status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_outdated");
                logger.log( Level.INFO,"Max connection error thrown while trying to connect with admin configuration");
            } 
            else if(errorMessage.contains("idm.nonad.pwdsync.postgres.error.host_port")) {
                status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_down");
            } else {
                logger.log( Level.INFO, "Password {0} in postgresql DB for the user: {1} Failed! due to outdated configuration.", new Object[] { operation, (String) details.get("END_USER_NAME") });
                status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_outdated");
            }
            logger.log( Level.INFO, "Exception occured in {0} password  - Detailed Message: {1}", new Object[] { operation, errorMessage });
        }
        finally {
            // Closing again here covers paths that failed before closeConnection ran. Closing an
            // already closed JDBC connection has no effect.
            try {
                if(stmt != null)
                    stmt.close();
                if(pgconnection != null)
                    pgconnection.close();
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception :: ",e);
            }
        }
    }

    @Override
    public void resetPassword(JSONObject details) throws Exception {
        operation = "reset";
        passwordOps(details);  
    }

    @Override
    public void changePassword(JSONObject details) throws Exception {
        operation = "change";
        passwordOps(details);             
    }

    @Override
    public void unlockUser(JSONObject details) throws Exception {
        // Always throws UnsupportedOperationException, since no unlock operation is offered for
        // this target.
        throw new UnsupportedOperationException("Postgres has no unlocking functionality");
    }

    /**
     * Returns true only when status holds no eSTATUS by the time the finally block runs, including
     * keys left by earlier calls on this instance. Otherwise it throws PostgreSQLDBException
     * carrying that key.
     */
    @Override
    public boolean connectAccount(JSONObject details) throws Exception {
        PreparedStatement preStatement = null;
        Statement st = null;
        ResultSet result = null;
        try{
            String username = (String) details.get("USER_NAME");
            String password = (String) details.get("PASSWORD");
            String adminusername = (String) details.get("ADMIN_USER_NAME");
            String adminpassword = (String) details.get("ADMIN_PASSWORD");
            // The caller's details object is rewritten. USER_NAME and PASSWORD now hold the admin
            // credentials, so getHostInfo opens an admin connection, and the end user's name moves
            // to END_USER_NAME.
            details.put("USER_NAME", adminusername);
            details.put("PASSWORD", adminpassword);
            details.put("END_USER_NAME", username);
            
            openConnection(getHostInfo(details));
            // The role name is bound as a parameter, and any matching pg_roles row counts as the
            // role existing.
            String userCheck = "select * from pg_roles where rolname=?";
            preStatement = pgconnection.prepareStatement(userCheck);
            preStatement.setString(1, username);
            result = preStatement.executeQuery();
            if(result.next()){
                // Role exists; log in as the end user to verify the given password
                Connection userconnection = null;
                try
                {
                    pgsimpledatasource = new PGSimpleDataSource();
                    // Host, database and port come from the host map built above, so PORT_NO must
                    // be present there, either at the top level or inside PARAMS.
                    pgsimpledatasource.setPortNumber(Integer.parseInt((String) host.get("PORT_NO"))); 
                    pgsimpledatasource.setServerName((String) host.get("HOST_NAME")); 
                    pgsimpledatasource.setDatabaseName((String) host.get("DATABASE_NAME"));
                    pgsimpledatasource.setUser(username);
                    pgsimpledatasource.setPassword(password);
                    userconnection = pgsimpledatasource.getConnection();
                    // USER_NAME and PASSWORD switch back to the end user's values only after a
                    // successful end-user login. On failure, details keeps the admin credentials.
                    details.put("USER_NAME", username);
                    details.put("PASSWORD", password);  
                }
                catch(IllegalArgumentException portOutOfRange) {
                    status.put( "eSTATUS", "idm.nonad.pwdsync.postgres.port_out_range");
                }
                catch ( SQLException sqle )
                {
                    errorMessage = sqle.getMessage();
                    errorState = sqle.getSQLState();
                // This mapping for the end-user login differs from setErrorStatus. For example,
                // 28P01 gives invalid_password and 3D000 gives server_outdated, instead of the
                // credential and database keys.
                if ( errorState.equals( "28P01" ) ) {
                        status.put( "eSTATUS", "idm.nonad.pwdsync.postgres.invalid_password" );
                    }
                    else if ( errorState.equals( "08004" ) || errorState.equals( "08001" ) )
                    {
                        status.put( "eSTATUS", "idm.nonad.pwdsync.postgres.server_down");
                    } 
                    else if ( errorState.equals( "28000" ) ) {
                        if ( sqle.getMessage().contains( "FATAL: role" ) && sqle.getMessage().contains( "is not permitted to log in" ) )
                        {
                            status.put( "eSTATUS", "idm.nonad.pwdsync.postgres.account_disabled" );
                        } 
                        else if( sqle.getMessage().contains( "FATAL: no pg_hba.conf entry" ) )
                        {
                            status.put( "eSTATUS", "idm.nonad.pwdsync.postgres.host_file_entry" );
                        }
                        else
                        {
                            status.put( "eSTATUS", "idm.nonad.pwdsync.postgres.internal_error" );
                        }
                    } 
                    else if ( errorState.equals( "3D000" ) ) 
                    {
                        status.put("eSTATUS","idm.nonad.pwdsync.postgres.server_outdated");
                    } 
                    else if ( errorState.equals( "53300" ) )
                    {
                        status.put("eSTATUS", "ads.common.error.max_error_connection");
                    } else if ( errorState.equals( "XX000" ) ) {
                        status.put("eSTATUS", "idm.nonad.pwdsync.postgres.host_file_entry");
                    }  
                    else
                    {
                        status.put( "eSTATUS", "idm.nonad.pwdsync.postgres.internal_error");
                    }
                    logger.log(Level.INFO,"Problem while Executing connection in PostgreSQL Database: Error state:{0} Detailed Message : {1}", new Object[]{errorState, errorMessage});
                }
                catch ( Exception e )
                {
                    logger.log(Level.INFO, "Problem while connecting postgresql domain. {0} ", e.getMessage());
                    status.put( "eSTATUS","idm.nonad.pwdsync.postgres.internal_error");
                }
                finally {
                    try
                    {
                        if (userconnection != null) {
                            userconnection.close();
                        }
                        // Both connections are closed here. The outer finally closes pgconnection
                        // again, which has no effect once it is closed.
                        closeConnection();
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.INFO,"Error In closing Connections");
                    }
                }
            }
            else
            {
                logger.log(Level.INFO," User not found in PostgreSQL Database");
                status.put( "eSTATUS", "idm.nonad.pwdsync.postgres.user_not_found");
            }
      
        }
        catch ( SQLException sqle ) {
            errorMessage = sqle.getMessage();     
          errorState = sqle.getSQLState();
           // Handles errors from the pg_roles query run as the admin. 42501 is the standard
           // insufficient-privilege state and gives underprivileged_admin; anything else gives
           // internal_error.
           if ( errorState.equals( "42501" ) ) {
                status.put( "eSTATUS", "idm.nonad.pwdsync.postgres.underprivileged_admin");
           } else {
               status.put( "eSTATUS", "idm.nonad.pwdsync.postgres.internal_error");
           }
            logger.log(Level.INFO,"Problem while Executing connection in PostgreSQL Database: Error State:{0} Detailed Message : {1}", new Object[]{errorState, errorMessage});
       } catch ( Exception e ) {
           // Same mapping as in passwordOps: openConnection failures carry the authenticator's key
           // as their message, and the host/port key is turned into server_down.
           errorMessage = e.getMessage();
           if(errorMessage==null) {
                status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_outdated");
                logger.log( Level.INFO,"max connection error thrown while trying to connect with admin configuration");
           } 
           else if(errorMessage.contains("idm.nonad.pwdsync.postgres.error.host_port")) {
                status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_down");
           }else{
               status.put("eSTATUS", "idm.nonad.pwdsync.postgres.server_outdated");
           }
           logger.log(Level.INFO,"Problem while Executing connection in PostgreSQL Database: Detailed Message : {0}", errorMessage);
       } 
        finally {
                try {
                    if(st != null)
                        st.close(); 
                    if(preStatement != null)
                       preStatement.close();
                    if(result != null)
                        result.close();
                    if(pgconnection != null)
                        pgconnection.close();
                    // The PostgreSQLDBException thrown here goes to the catch below, which throws
                    // again with the same status.
                    if(status.has("eSTATUS")) {
                        throw new PostgreSQLDBException(status, errorState, errorMessage);
                    }
                } catch(Exception e) {
                    logger.log(Level.INFO, "Exception :: ",e);
                    throw new PostgreSQLDBException(status, errorState, errorMessage);
                }
        } 
        return true;
    }

    @Override
    public JSONObject getStatus() {
        // An error key takes precedence, so if both eSTATUS and sSTATUS are present,
        // DISPLAY_MESSAGE gets the eSTATUS value.
        try {
            if(status.has("eSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("eSTATUS"));
            }
         else if(status.has("sSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("sSTATUS"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ",e);
        }
        return status;
    }
    @Override
    public JSONObject getUserDetails(JSONObject details) throws Exception {
        // Always returns null, since no user details are looked up for this target.
        return null;
    }

}
