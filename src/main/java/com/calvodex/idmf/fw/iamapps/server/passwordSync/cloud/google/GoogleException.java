package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.google;

/**
 * Failure of a password sync call; the message is the error key that the handler put in status.
 */
public class GoogleException extends Exception {

    public GoogleException(String message) {
        super(message);
    }
}
