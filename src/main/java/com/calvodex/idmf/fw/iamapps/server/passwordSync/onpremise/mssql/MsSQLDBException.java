package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.mssql;

import org.json.JSONObject;

/**
 * Failure of a SQL Server password sync call. The message is the error key in status, mapped
 * from the server's error number when status holds none yet.
 */
public class MsSQLDBException extends Exception {

    public MsSQLDBException(JSONObject status, int errorCode) {
        super(setErrorStatus(status, errorCode));
    }

    /** Puts the key for errorCode into status unless it has an eSTATUS already; returns eSTATUS. */
    public static String setErrorStatus(JSONObject status, int errorCode) {
        if (!status.has("eSTATUS")) {
            String key;
            switch (errorCode) {
                case 0: key = "idm.nonad.pwdsync.mssql.error.host_port"; break;       // no answer from host/port
                case 18456: key = "idm.nonad.pwdsync.invalid_credential"; break;      // login failed
                case 18486: key = "ads.common.error.account_locked"; break;           // login locked out
                case 15151: key = "idm.nonad.pwdsync.mssql.user_not_found"; break;      // no such login
                default: key = "idm.nonad.pwdsync.mssql.internal_error";
            }
            status.put("eSTATUS", key);
        }
        return status.optString("eSTATUS");
    }
}
