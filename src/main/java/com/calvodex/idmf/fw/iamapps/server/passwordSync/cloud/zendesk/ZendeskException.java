package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.zendesk;

/**
 * Failure of a password sync call; the message is the error key that the handler put in status.
 */
public class ZendeskException extends Exception {

    public ZendeskException(String message) {
        super(message);
    }
}
