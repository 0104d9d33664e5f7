/*
 * Checks PostgreSQL credentials by opening a JDBC connection built from a JSON description of the
 * server and then closing it. authenticate first flattens the request through getHostInfo.
 * openConnection then configures a PGSimpleDataSource and either returns the live connection or
 * throws PostgreSQLDBException. closeConnection closes the connection that openConnection keeps in
 * a field. The status object is an instance field, so an eSTATUS key set by one call stays there
 * for later calls on the same instance.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.postgres;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.postgresql.ds.PGSimpleDataSource;

public class PostgreSQLDBAuthentication implements AuthenticationInterface
{
    private static Logger logger   = Logger.getLogger("IDMFLogger");
    private                 JSONObject  host                  = null;
    private                 JSONObject status                = new JSONObject();
    private                 String     errorState;
    private                 String     errorMessage;
    private                 PGSimpleDataSource  pgsimpledatasource;
    private                 Connection pgconnection           = null;
    private                 int        port;

    public PostgreSQLDBAuthentication()
    {

    }

    /**
     * Returns an open connection or throws, since every failure path falls through to the final
     * throw. Non-SQL failures set eSTATUS here. SQL failures leave it unset so that the exception
     * constructor can map the SQLState.
     */
    public Connection openConnection( JSONObject host ) throws Exception
    {
        logger.log(Level.INFO, "Connecting PostgreSQL server Database...");
        try
        {
            pgsimpledatasource = new PGSimpleDataSource();
            // PORT_NO must be a String holding a decimal number. A value such as "abc" raises
            // NumberFormatException, and "0" or "-1" skips the block; both cases end with the same
            // 00018 error.
            int portNo = Integer.parseInt((String) host.get("PORT_NO"));
            if(portNo > 0) {
                pgsimpledatasource.setPortNumber(portNo); 
                pgsimpledatasource.setServerName((String) host.get("HOST_NAME")); 
                pgsimpledatasource.setDatabaseName((String) host.get("DATABASE_NAME"));
                pgsimpledatasource.setUser( (String) host.get("USER_NAME"));
                pgsimpledatasource.setPassword( (String) host.get("PASSWORD"));
                port = pgsimpledatasource.getPortNumber();
                pgconnection = pgsimpledatasource.getConnection();
                logger.log(Level.INFO, "Connection established successfully for PostgreSQL server Database...");
                return pgconnection;
            }
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00018"));
        }
        catch ( java.lang.NumberFormatException invalidPort) {   
            // NumberFormatException must be caught before IllegalArgumentException because it is a
            // subclass; the reverse order would not compile.
            status.put("eSTATUS", ADSErrorHandler
                .getFormattedError("00018"));
        }
        catch(IllegalArgumentException portOutOfRange) { 
                status.put("eSTATUS", ADSErrorHandler
                    .getFormattedError("00017") );
        }
        catch ( SQLException sqle )
        {
            // The SQLState is kept so that PostgreSQLDBException.setErrorStatus can turn it into a
            // message key, for example 28P01 into the invalid-credential key.
            errorState = sqle.getSQLState();
            errorMessage = sqle.getMessage();
            logger.log( Level.INFO, "Exception occured while authenticating with PostgreSQL DB server: {0}", errorMessage);
           
        }
        catch ( Exception e )
        {
            logger.log( Level.INFO, "Exception occured while authenticating with PostgreSQL DB server: {0}", e.getMessage());
            status.put( "eSTATUS", ADSErrorHandler.getFormattedError("00009"));
        }
        throw new PostgreSQLDBException( status, errorState, errorMessage );
    
    }
    private     void closeConnection() throws Exception
    {
        try
        {
            pgconnection.close();
            logger.log( Level.INFO, "PostgreSQL connection closed.");
    
        }
        catch ( Exception e )
        {
            logger.log( Level.INFO, "Exception occured while authenticating with PostgreSQL DB server: {0}", e.getMessage() );
            status.put( "eSTATUS", ADSErrorHandler.getFormattedError("00009"));
        }
    }
   /**
    * HOST_NAME, USER_NAME and PASSWORD come from the top level. With PARAMS, every key inside it
    * is copied and may overwrite those three; without PARAMS, DATABASE_NAME and PORT_NO are read
    * from the top level. Each value is cast to String, so a numeric PORT_NO in the JSON fails
    * here.
    */
   private      JSONObject getHostInfo(JSONObject details) throws Exception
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
    
    /**
     * Returns true only when openConnection succeeded, because any connection failure is thrown
     * instead. A failure while closing is only recorded in status and does not change the result.
     */
    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        openConnection(getHostInfo( details ));
        closeConnection();
        return true;
    }
}
