package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.oracle.db;

/**
 * Failure of a password sync call; the message is the error key that the handler put in status.
 */
public class OracleDBException extends Exception {

    public OracleDBException(String message) {
        super(message);
    }
}
