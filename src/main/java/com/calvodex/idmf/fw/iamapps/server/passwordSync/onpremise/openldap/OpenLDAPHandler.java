/*
 * Performs password reset, password change, account unlock and account linking against an OpenLDAP
 * directory by handing every directory operation to native methods in the passwordSync library,
 * passing connection settings as strings. Each public operation first calls openConnection, which
 * stores the caller's JSON as the shared host object and binds with its credentials. Most then
 * call loadUserInformation, which resolves the end user through getUserAccount into the user
 * field. Outcomes are recorded as message keys under eSTATUS or sSTATUS in one status object kept
 * for the instance, which getStatus later adds a display key to. Native calls report success as
 * the string "0", and any other reply is mapped through NativeErrorHandler.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.openldap;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.idmf.fw.iamapps.server.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NativeErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSynchronizer;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <p>
 * This class provides core password synchronization utilities for applications
 * managed in Open LDAP scheme. Communication with an application is based on
 * native code.
 * </p>
 *
 */

public class OpenLDAPHandler implements PasswordSynchronizer {
    
    private static Logger logger = Logger.getLogger("IDMFLogger");
    
    private final String INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    
    static {
        // Runs once when the class loads; if the native library cannot be found the class fails to
        // initialise with an UnsatisfiedLinkError, so no native method below can be reached
        // without it.
        System.loadLibrary("passwordSync");
    }
    
    private JSONObject host = null;
    /**
     * Shared by every call on this instance and not cleared by any method here, so keys from
     * earlier operations stay in place; a later put only overwrites the same key.
     */
    private JSONObject status = new JSONObject();
    /**
     * Holds the string returned by getUserAccount on a successful lookup; callers store it as the
     * end user's DN.
     */
    private String user;
    
    /*
     #################################
     ##   NATIVE INTERFACE CALLS    ##
     #################################
     */
    
    /*
     * Check domain login using the given host, credentials, domain name and ports
     */
    public native String domainAuthenticate(String url, String username, String password, String domainName, String ldapPort, String sslPort);
    /* Loads a user account from the LDAP server */
    public native static String getUserAccount(String url, String username, String password, String domainName, String ldapPort, String sslPort, String userName, String appAttrib);
    /* Reset password of a user in the LDAP server */
    public native String resetPassword(String url, String username, String password, String domainName, String ldapPort, String sslPort, String endUsername, String newPassword);
    /* Change password of a user in the LDAP server */
    public native String changePassword(String url, String username, String password, String domainName, String ldapPort, String sslPort, String endUserDn, String newPassword);
    /* Check user login using the given credentials */
    public native String userAuthenticate(String url, String ldapPort, String sslPort, String authUsername, String authPassword);
    
    /*
     #####################################
     ## CORE PASSWORD SYNC UTILITIES ##
     #####################################
     */
    /* Authenticate against the domain through native code */
    private String getConnection() throws Exception {
        // Reads all six settings from host, so openConnection must set host first; a missing key
        // makes JSONObject.get throw before the native call, and a non-string value fails the
        // cast.
        return domainAuthenticate((String)host.get("HOST_NAME"), (String)host.get("USER_NAME"), (String)host.get("PASSWORD"), (String)host.get("DOMAIN_NAME"), (String)host.get("LDAP_PORT"), (String)host.get("SSL_PORT"));
    }
    
    /* Open domain connection; throws when the native call reports an error */
    private void openConnection(JSONObject host) throws Exception {
        // Keeps a reference to the caller's object, not a new JSON object, so later reads of host
        // and writes to details in the public methods touch the same JSON.
        this.host = host;
        
        /* Get native connection */
        String err = getConnection();
        if(!err.equals("0")) {
            String errorCode = NativeErrorHandler.findNonADNativeError(err, "idm.native.error.openldap");
            // When the lookup hands back the raw native code unchanged, a generic host error key
            // is stored instead; otherwise the mapped key is used.
            if ( err.equals(errorCode) ) {
                status.put("eSTATUS","idm.nonad.pwdsync.openldap.host_error");
            } else {
                status.put("eSTATUS",errorCode);
            }
            // Throwing stops the calling operation before any user lookup, leaving the error key
            // in status for getStatus.
            throw new OpenLDAPException((String) status.get("eSTATUS"));
        }
    }
    
    /* Close domain connection */
    private void closeConnection(){
        
        logger.log(Level.INFO,"OpenLDAP connection closed.");
    }
    
    
    /*
     #####################
     ##  CORE UTILITIES ##
     #####################
     */
    /* Use to load user account details (distinguished names etc.,) */
    private boolean loadUserInformation(String username) throws Exception {
        
        user = null;
        String userData = null;
        // Without auto-linking the lookup passes the literal attribute name "default"; with it,
        // the attribute mapped for APP_CONFIG_ID is used, and that value must be stored as a Long.
        String appAttribName = "default";
        if (host.optBoolean("IS_AUTO_LINKING_ENABLED")) {
            appAttribName = IDMAttributeHandler.getMappedAttributeforApp((Long)host.get("APP_CONFIG_ID"));
        }
        logger.log(Level.INFO, "Mapped Attribute for Open LDAP Server is {0}", appAttribName);
        userData = getUserAccount((String) host.get("HOST_NAME"), (String) host.get("USER_NAME"), (String) host.get("PASSWORD"), (String) host.get("DOMAIN_NAME"), (String) host.get("LDAP_PORT"), (String) host.get("SSL_PORT"), username, appAttribName);
        
        logger.log(Level.INFO, "User Status returned from Open LDAP Server is {0}", userData);
        // Two sentinel replies are treated as failures and any other non-null reply is taken as
        // the account: "multiple_accounts_matched" stores the multiple_account_match key and
        // throws, while a DN string is kept in user. The method therefore either returns true or
        // throws, never false.
        if (userData != null) {
            if (userData.equalsIgnoreCase("user_not_found")) {
                status.put("eSTATUS", "idm.nonad.pwdsync.openldap.user_not_found");
            } else if (userData.equalsIgnoreCase("multiple_accounts_matched")) {
                status.put("eSTATUS", "idm.nonad.pwdsync.openldap.multiple_account_match");
            } else {
                user = userData;
                return true;
            }
        } else {
            status.put("eSTATUS", "idm.nonad.pwdsync.openldap.user_not_found");
        }
        throw new OpenLDAPException((String) status.get("eSTATUS"));
    }
    
    /* Convert host info (connection host info) received from user to internal JSON format */
    
    private JSONObject getHostInfo(JSONObject details) throws Exception {
        // Rebuilds host from scratch: the three credential fields are always copied, and
        // connection settings come either from every entry of PARAMS or from the three top-level
        // keys, never both.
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
                // Every PARAMS value is cast to String, so a numeric JSON value such as 389
                // instead of "389" throws ClassCastException.
                host.put(pName, (String) parameter.get(pName));
            }
        } else {
            host.put("DOMAIN_NAME",(String) details.get("DOMAIN_NAME"));
            host.put("LDAP_PORT",(String) details.get("LDAP_PORT"));
            host.put("SSL_PORT",(String) details.get("SSL_PORT"));
        }
        return host;
    }
    
    public boolean authenticate(JSONObject details) throws Exception {
        
        // Only checks that a bind with the converted settings succeeds; a failure surfaces as the
        // OpenLDAPException from openConnection, so the method returns true or throws.
        host = getHostInfo(details);
        openConnection(host);
        
        return true;
    }
    
    public void resetPassword(JSONObject details) throws Exception {
        // Unlike authenticate, the raw details object becomes host, so it must already carry the
        // flat connection keys and NEW_PASSWORD.
        openConnection(details);
        
        if(loadUserInformation((String) details.get("END_USER_NAME"))){
            // Writes into details, which is the same object as host, so the DN is available under
            // END_USER_DN for the native call below.
            details.put("END_USER_DN",user);
        }
        
        // The new password is sent as the "{MD5}" prefix followed by the output of
        // AuthUtil.getEncryptedPassword for MD5 with an empty second argument.
        String err = resetPassword((String) host.get("HOST_NAME"), (String) host.get("USER_NAME"), (String) host.get("PASSWORD"), (String) host.get("DOMAIN_NAME"), (String) host.get("LDAP_PORT"), (String) host.get("SSL_PORT"), (String) details.get("END_USER_DN"), "{MD5}" + AuthUtil.getEncryptedPassword((String) host.get("NEW_PASSWORD"), "", "MD5"));
        if ( !err.equals("0") ) {
            String errorCode = NativeErrorHandler.findNonADNativeError(err, "idm.native.error.openldap");
            // A failed reset is recorded in status but not thrown, so the caller must read
            // getStatus to tell success from failure.
            if (err.equals(errorCode)) {
                
                status.put("eSTATUS", "idm.nonad.pwdsync.openldap.password_reset_failure");
            } else {
                status.put("eSTATUS", errorCode);
            }
        } else {
            logger.log(Level.INFO,"Password Reset in OpenLDAP Server for the user: {0} is done" ,(String)details.get("END_USER_NAME"));
            status.put("sSTATUS","idm.nonad.pwdsync.openldap.password_reset_success");
        }
        
    }
    
    public void changePassword(JSONObject details) throws Exception {
        
        openConnection(details);
        
        if(loadUserInformation((String) details.get("END_USER_NAME"))){
            details.put("END_USER_DN",user);
        }
        // Follows the resetPassword flow with a different native method and status keys; a native
        // failure is again recorded without throwing.
        String err = changePassword((String) host.get("HOST_NAME"), (String) host.get("USER_NAME"), (String) host.get("PASSWORD"), (String) host.get("DOMAIN_NAME"), (String) host.get("LDAP_PORT"), (String) host.get("SSL_PORT"), (String) details.get("END_USER_DN"), "{MD5}" + AuthUtil.getEncryptedPassword((String) host.get("NEW_PASSWORD"), "", "MD5"));
        if (!err.equals("0")) {
            String errorCode = NativeErrorHandler.findNonADNativeError(err, "idm.native.error.openldap");
            if (err.equals(errorCode)) {
                status.put("eSTATUS", "idm.nonad.pwdsync.openldap.password_change_failure");
            } else {
                status.put("eSTATUS", errorCode);
            }
        } else {
            logger.log(Level.INFO,"Password Change in OpenLDAP Server for the user: {0} is done" , (String)details.get("END_USER_NAME"));
            status.put("sSTATUS", "idm.nonad.pwdsync.openldap.password_change_success");
        }
        
    }
    
    public void unlockUser(JSONObject details) throws Exception {
        
        openConnection(details);
        
        if(loadUserInformation((String) details.get("END_USER_NAME"))){
            // The resolved value replaces END_USER_NAME itself, so the log line below prints the
            // looked-up value rather than the name passed in.
            details.put("END_USER_NAME",user);
        }
        
        logger.log(Level.INFO,"Account unlock in OpenLDAP system for the user: {0} is done",(String)details.get("END_USER_NAME"));
        // No native unlock call is made here; success is recorded once the user lookup has not
        // thrown.
        status.put("sSTATUS","idm.nonad.pwdsync.openldap.account_unlock_success");
    }
    
    public JSONObject getStatus() {
        try
        {
            // eSTATUS takes precedence when both keys exist; the display key is the status key
            // with "_message" appended, so "idm.nonad.pwdsync.openldap.user_not_found" becomes
            // "idm.nonad.pwdsync.openldap.user_not_found_message".
            if (status.has("eSTATUS")) {
                
                status.put("DISPLAY_MESSAGE",status.get("eSTATUS")+"_message");
                
            } else if(status.has("sSTATUS")){
                status.put("DISPLAY_MESSAGE",status.get("sSTATUS")+"_message");
                
            }
        }catch (Exception e)
        {
            logger.log(Level.INFO,"Exception :: ",e);
        }
        return status;
    }
    
    public boolean connectAccount(JSONObject details) throws Exception {
        String username = (String) details.get("USER_NAME");
        String password = (String) details.get("PASSWORD");
        // Swaps the admin credentials into USER_NAME and PASSWORD so openConnection binds as the
        // admin, while the end user's values wait in locals.
        details.put("USER_NAME", (String) details.get("ADMIN_USER_NAME"));
        details.put("PASSWORD", (String) details.get("ADMIN_PASSWORD"));
        
        openConnection(details);
        
        if (loadUserInformation(username)) {            
            // Restores the end user's name and password into details, which is also host, before
            // binding as that user.
            details.put("USER_NAME", username);
            details.put("USER_DN", user);
            details.put("PASSWORD", password);
            
            // Authenticates with the DN from the lookup, not the typed name; a non-zero reply is
            // mapped like the other errors but, unlike reset and change, is thrown.
            String err = userAuthenticate((String) host.get("HOST_NAME"), (String) host.get("LDAP_PORT"), (String) host.get("SSL_PORT"), (String) details.get("USER_DN"), (String) details.get("PASSWORD"));
            if (!err.equals("0")) {
                String errorCode = NativeErrorHandler.findNonADNativeError(err, "idm.native.error.openldap");
                if (err.equals(errorCode)) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.openldap.connect_error");
                } else {
                    status.put("eSTATUS", errorCode);
                }
                throw new OpenLDAPException((String) status.get("eSTATUS"));
            }
            
            return true;
        }
        return false; // It wont execute
    }
    
    public JSONObject getUserDetails(JSONObject details) throws Exception {
        return null;
    }
}
