package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365;

/**
 * Failure of a password sync call; the message is the error key that the handler put in status.
 */
public class Office365Exception extends Exception {

    public Office365Exception(String message) {
        super(message);
    }
}
