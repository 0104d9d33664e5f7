package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.openldap;

/**
 * Failure of a password sync call; the message is the error key that the handler put in status.
 */
public class OpenLDAPException extends Exception {

    public OpenLDAPException(String message) {
        super(message);
    }
}
