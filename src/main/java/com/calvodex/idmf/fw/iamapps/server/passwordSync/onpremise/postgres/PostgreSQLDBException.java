/*
 * Turns a PostgreSQL failure into a message key stored under eSTATUS in a status object, and
 * carries that key as the exception message. setErrorStatus maps a SQLState to a key, using the
 * server's message text as well for 28000. It does this only when no eSTATUS is present yet, so an
 * earlier error wins. The constructor runs that mapping and reads eSTATUS back, and the handler
 * also calls setErrorStatus directly on its own status.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.postgres;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PostgreSQLDBException extends Exception {

    private String message;
    private static Logger logger = Logger.getLogger("IDMFLogger");

    public PostgreSQLDBException( JSONObject status, String errorState,
                              String errorMessage ) {
        try {
            setErrorStatus( status, errorState, errorMessage );
            // If eSTATUS is still absent, for example because errorState was null and the switch
            // threw, get throws. The catch logs it and message stays null.
            this.message = (String) status.get( "eSTATUS" );
        } catch ( Exception e ) {
            logger.log(Level.INFO,"Exception :: ",e);
        }
    }

    public static void setErrorStatus( JSONObject status, String errorState,
                                       String errorMessage ) {
        try {
            if ( !status.has( "eSTATUS" ) ) {
                switch ( errorState ) {
                    // 08004 and 08001 both map to the host/port key. The handler later recognises
                    // that key in the exception message and reports the server as down.
                    case "08004":
                        status.put("eSTATUS", "idm.nonad.pwdsync.postgres.error.host_port");
                        break;
                    case "08001":
                        status.put("eSTATUS", "idm.nonad.pwdsync.postgres.error.host_port");
                        break;
                    case "28P01":
                        status.put( "eSTATUS", "idm.nonad.pwdsync.invalid_credential" );
                        break;
                    case "28000":
                        // Order matters within 28000. A message with both "FATAL: role" and "is
                        // not permitted to log in" gets account_disabled, and only such a message
                        // without "FATAL: role" reaches account_locked.
                        if ( errorMessage.contains( "FATAL: no pg_hba.conf entry" ) ) {
                            status.put( "eSTATUS", "ads.common.error.remote_file" );
                        } else if ( errorMessage.contains( "FATAL: role" )
                            && errorMessage.contains( "does not exist" ) ) {
                            status.put("eSTATUS","idm.nonad.pwdsync.user_not_found");
                        } else if ( errorMessage.contains( "FATAL: role" )
                            && errorMessage.contains( "is not permitted to log in" ) ) {
                            status.put("eSTATUS","idm.nonad.pwdsync.postgres.account_disabled");
                        } else if ( errorMessage.contains( "is not permitted to log in" ) ) {
                            status.put( "eSTATUS", "ads.common.error.account_locked" );
                        } else {
                            status.put( "eSTATUS", "idm.nonad.pwdsync.internal_error" );
                        }
                        break;

                    case "3D000":
                        status.put("eSTATUS", "idm.nonad.pwdsync.postgres.invalid_database");
                        break;
                    case "XX000":
                        status.put("eSTATUS", "ads.common.error.conf_file");
                        break;
                    case "42704":
                        status.put("eSTATUS","idm.nonad.pwdsync.postgres.user_not_found");
                        break;
                    case "42501":
                        status.put("eSTATUS","idm.nonad.pwdsync.postgres.underprivileged_admin");
                        break;
                    case "53300":
                        status.put("eSTATUS", "ads.common.error.max_error_connection");
                        break;
                    default:
                        status.put("eSTATUS", "idm.nonad.pwdsync.internal_error");
                        break;
                }
            }
        } catch ( Exception e ) {
            logger.log(Level.INFO,"Exception :: ",e);
        }
    }

    /**
     * Returns the eSTATUS key rather than a superclass message, since the constructor passes no
     * message to super.
     */
    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }

}
