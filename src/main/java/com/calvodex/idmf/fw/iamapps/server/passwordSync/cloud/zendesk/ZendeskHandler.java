/*
 * Resets or changes a Zendesk end user's password through the Zendesk REST API, using an
 * administrator's Basic-auth credentials. resetPassword and changePassword set operation and call
 * passwordOps. passwordOps probes the groups endpoint through openConnection, finds the end user's
 * id through getUserId with a search on the mapped attribute, then posts the new password to that
 * user's password endpoint. Outcomes are recorded as message keys in status and read back through
 * getStatus rather than thrown, while authenticate and connectAccount throw ZendeskException on
 * failure. Fields such as host, domainName, userId and operation are shared scratch state, so each
 * call overwrites what the previous one left.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.zendesk;

import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSynchronizer;
import com.ning.http.util.Base64;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ZendeskHandler implements PasswordSynchronizer {

    /**
     * Delegate that authenticate hands the credential check to.
     */
    ZendeskAuthentication zauth = new ZendeskAuthentication();
    private static Logger logger = Logger.getLogger("IDMFLogger");
    private JSONObject host = null;
    private JSONObject status = new JSONObject();
    URL url;
    HttpURLConnection huc;
    private String domain;
    private String email;
    private String domainName;
    private String stringUrl;
    int start, end;
    long userId;
    /**
     * Set by resetPassword or changePassword before passwordOps runs; it is spliced into the
     * success key and the log line, so it must be set first.
     */
    String operation;

    public ZendeskHandler() {
    }

    /**
     * Copies the configured proxy into JVM-wide https.proxy* system properties, which affects
     * every later HTTPS connection in the process. An empty settings object leaves existing
     * properties alone, and a failure only records proxy_error without throwing.
     */
    public void setProxySettings() throws Exception {
        try {
            JSONObject proxySettings = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getProxySettings();
            if (proxySettings.length() > 0) {
                System.getProperties().put("https.proxyHost", proxySettings.getString("SERVER_NAME"));
                System.getProperties().put("https.proxyPort", proxySettings.getString("PORT"));
                System.getProperties().put("https.proxyUser", proxySettings.getString("USER_NAME"));
                System.getProperties().put("https.proxyPassword", proxySettings.getString("PASSWORD"));
            }
        } catch (Exception e) {
            status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.proxy_error");
        }
    }

    public String getUserName(String mail, String domain) {
        boolean validEmail = StrUtil.isValidEmailID(mail);
        if (!validEmail) {
            mail = mail + "@" + domain;
        }
        return mail;
    }

    /**
     * Sends an authenticated GET to groups.json as a credential probe. Failures are only written
     * to status and never thrown, so passwordOps still goes on to getUserId afterwards. Unlike
     * ZendeskAuthentication, a domain not ending in zendesk.com is used whole, including any
     * scheme.
     */
    private void openConnection(JSONObject host) throws Exception {
        try {
            setProxySettings();
            this.host = host;
            domain = (String) this.host.get("DOMAIN_NAME");
            email = (String) this.host.get("USER_NAME");
            String admin_pass = (String) this.host.get("PASSWORD");
            if (domain.startsWith("https")) {
                start = 8;
            } else {
                start = 0;
            }
            if (domain.endsWith("zendesk.com")) {
                end = domain.indexOf(".zendesk");
                domainName = domain.substring(start, end);
            } else {
                domainName = domain;
            }
            email = getUserName(email, domainName);
            stringUrl = ZendeskAuthentication.baseUrl(domainName) + "/api/v2/groups.json?";
            url = new URL(stringUrl);
            huc = (HttpURLConnection) url.openConnection();
            String userpass = email + ":" + admin_pass;
            String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes()));
            huc.setRequestProperty("Authorization", basicAuth);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(huc.getInputStream()));
            try {
            String inputLine;
            // Uses the same "id" slicing as ZendeskAuthentication, e.g. {"id":123,... gives 123;
            // the userId it sets is later replaced by getUserId.
            while ((inputLine = in.readLine()) != null) {
                int s = inputLine.indexOf("id");
                int e = inputLine.indexOf(",", s + 4);
                String uId = inputLine.substring(s + 4, e);
                userId = Long.parseLong(uId);

            }
            in.close();
            } finally {
                IOUtils.closeQuietly(in);
            }

        } catch (MalformedURLException ex) {
            Logger.getLogger("IDMFLogger").log(java.util.logging.Level.SEVERE, null, ex);
        } catch (FileNotFoundException fe) {
            status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.error_in_domain_name");
        } catch (NumberFormatException nf) {
            status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.error_in_username_or_password");
        } catch (IOException ie) {
            status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.access_denied");
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Problem while connecting zendesk domain. [{0}]", e.getMessage());
            status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.internal_error");
        }
    }

    /**
     * Disconnects the connection opened by openConnection; if huc was never assigned, the
     * exception is caught and recorded as internal_error.
     */
    private void closeConnection() throws Exception {
        try {
            huc.disconnect();
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Problem while closing zendesk domain. [{0}]", e.getMessage());
            status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.internal_error");
        }
    }

    /**
     * Any failure from the delegate, whatever its specific code, is replaced by the generic
     * internal_error key.
     */
    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        try {
            zauth.authenticate(details);
            return true;
        } catch (Exception e) {
            throw new ZendeskException("idm.nonad.pwdsync.zendesk.internal_error");
        }

    }

    /**
     * Copies only the three connection fields into a fresh object, which also replaces the host
     * field.
     */
    private JSONObject getHostInfo(JSONObject details) throws Exception {
        host = new JSONObject();
        host.put("DOMAIN_NAME", (String) details.get("DOMAIN_NAME"));
        host.put("USER_NAME", (String) details.get("USER_NAME"));
        host.put("PASSWORD", (String) details.get("PASSWORD"));
        return host;
    }

    /**
     * Returns true only when the search yields exactly one user, whose id is stored in userId.
     * Zero matches and several matches each record their own status key, and IO failures are only
     * logged; all of these return false.
     */
    public boolean getUserId(JSONObject details) throws Exception {

        host = details;
        domain = (String) host.get("DOMAIN_NAME");
        email = (String) host.get("USER_NAME");
        String admin_pass = (String) host.get("PASSWORD");
        String mappedUserValue = (String) host.get("END_USER_NAME");
        Boolean isAutoLinked = host.optBoolean("IS_AUTO_LINKING_ENABLED");
        String appAttribName = (String) details.get("MAPPED_APP_ATTRIBUTE");

        if (domain.startsWith("https")) {
            start = 8;
        } else {
            start = 0;
        }
        if (domain.endsWith("zendesk.com")) {
            end = domain.indexOf(".zendesk");
            domainName = domain.substring(start, end);
        } else {
            domainName = domain;
        }
        email = getUserName(email, domainName);

        // optBoolean yields false when IS_AUTO_LINKING_ENABLED is absent, so the mapped value is
        // completed unless linking is explicitly on.
        if (!isAutoLinked) {
            /* getUserName verifies whether the mappedUserValue is an email address or not. If not it will append domain value to it */
            mappedUserValue = getUserName(mappedUserValue, domainName);
        }

        logger.log(Level.INFO, "Mapped Attribute name for the provider is {0}", appAttribName);
        // With attribute "email", value "jane" and domain "acme", the query is "type:user
        // email:jane@acme", which encodes to "type%3Auser+email%3Ajane%40acme".
        String query = "type:user " + appAttribName + ":" + mappedUserValue;
        logger.log(Level.INFO, "Executing Zendesk search for the user {0}", query);
        query = URLEncoder.encode(query, "UTF-8");
        stringUrl = ZendeskAuthentication.baseUrl(domainName) + "/api/v2/users/search.json?query=" + query;

        try {
            url = new URL(stringUrl);
            HttpURLConnection uc = (HttpURLConnection) url.openConnection();
            BufferedReader in = null;
            try {
            String userpass = email + ":" + admin_pass;
            String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes()));
            uc.setRequestProperty("Authorization", basicAuth);
            in = new BufferedReader(
                    new InputStreamReader(uc.getInputStream()));
            JSONObject resultData = new JSONObject(IOUtils.toString(in));

            int resultCount = resultData.getInt("count");

            if (resultCount == 1) {
                userId = resultData.getJSONArray("users").getJSONObject(0).getLong("id");
                return true;
            } else if (resultCount == 0) {
                status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.username_not_found"); 
            } else if (resultCount > 1) {
                status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.multiple_accounts_matched"); 
            }
            } finally {
                IOUtils.closeQuietly(in);
                uc.disconnect();
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger("IDMFLogger").log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger("IDMFLogger").log(java.util.logging.Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * The password POST happens only when getUserId finds exactly one user. Errors inside the
     * inner try become status keys, so nothing reaches the caller as an exception.
     */
    public void passwordOps(JSONObject details) throws Exception {
        try {
            openConnection(details);
            try {
                if (getUserId(details)) {
                    // The connection fields are parsed again here, in the same way getUserId did,
                    // before the request URL is built.
                    host = details;
                    String password = (String) host.get("NEW_PASSWORD");
                    domain = (String) host.get("DOMAIN_NAME");
                    email = (String) host.get("USER_NAME");
                    String admin_pass = (String) host.get("PASSWORD");

                    if (domain.startsWith("https")) {
                        start = 8;
                    } else {
                        start = 0;
                    }
                    if (domain.endsWith("zendesk.com")) {
                        end = domain.indexOf(".zendesk");
                        domainName = domain.substring(start, end);
                    } else {
                        domainName = domain;
                    }
                    email = getUserName(email, domainName);
                    // userId comes from the search just done, so user 123 gives
                    // .../api/v2/users/123/password.json, and the body is {"password": ...}.
                    stringUrl = ZendeskAuthentication.baseUrl(domainName) + "/api/v2/users/" + userId + "/password.json";
                    url = new URL(stringUrl);
                    HttpURLConnection uc = (HttpURLConnection) url.openConnection();
                    uc.setRequestMethod("POST");
                    String userpass = email + ":" + admin_pass;
                    String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes()));
                    uc.setRequestProperty("Authorization", basicAuth);
                    uc.setRequestProperty("Content-Type", "application/json");
                    uc.setDoOutput(true);
                    JSONObject body = new JSONObject();
                    body.put("password", password);
                    OutputStream os = uc.getOutputStream();
                    try {
                        os.write(body.toString().getBytes("UTF-8"));
                    } finally {
                        os.close();
                    }

                    // getResponseCode does not throw on 4xx, so every code is mapped here; with
                    // operation "reset", 200 gives
                    // "idm.nonad.pwdsync.zendesk.password_reset_success".
                    int responseCode = uc.getResponseCode();
                    if (responseCode == 200) {
                        logger.log(Level.INFO, "Password {0} in zendesk App for the user: {1} has done", new Object[]{operation, (String) host.get("END_USER_NAME")});
                        status.put("sSTATUS", "idm.nonad.pwdsync.zendesk.password_" + operation + "_success");
                    } else if (responseCode == 422) {
                        status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.invalid_password_txt");
                    } else if (responseCode == 404) {
                        status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.account_expired");
                    } else {
                        status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.reset_internal_error");
                    }
                }
            } catch (MalformedURLException ex) {
                Logger.getLogger("IDMFLogger").log(java.util.logging.Level.SEVERE, null, ex);
            } catch (NumberFormatException nfe) {
                status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.username_not_found");
            } catch (Exception e) {
                status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.reset_internal_error");  
            }
        } catch (Exception e) {
            status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.network_error");  
        }
    }

    @Override
    public void resetPassword(JSONObject details) throws Exception {
        // operation must be set before passwordOps, because it forms the success key.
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
    }

    @Override
    public JSONObject getStatus() {
        try {
            if (status.has("eSTATUS")) {
                status.put("DISPLAY_MESSAGE",status.get("eSTATUS")+ "_message");
            } else if (status.has("sSTATUS")) {
                status.put("DISPLAY_MESSAGE",status.get("sSTATUS")+ "_message");
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Exception :: ", e);
        }
        return status;
    }

    @Override
    public boolean connectAccount(JSONObject details) throws Exception {
        try {
            setProxySettings();
            host = details;
            domain = (String) host.get("DOMAIN_NAME");
            email = (String) host.get("USER_NAME");
            String password = (String) host.get("PASSWORD");
            if (domain.startsWith("https")) {
                start = 8;
            } else {
                start = 0;
            }
            if (domain.endsWith("zendesk.com")) {
                end = domain.indexOf(".zendesk");
                domainName = domain.substring(start, end);
            } else {
                domainName = domain;
            }
            email = getUserName(email, domainName);
            stringUrl = ZendeskAuthentication.baseUrl(domainName) + "/api/v2/users/me.json?";
            url = new URL(stringUrl);
            HttpURLConnection uc = (HttpURLConnection) url.openConnection();
            BufferedReader in = null;
            try {
            String userpass = email + ":" + password;
            String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes()));
            uc.setRequestProperty("Authorization", basicAuth);
            in = new BufferedReader(
                    new InputStreamReader(uc.getInputStream()));

            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                int s = inputLine.indexOf("id");
                int e = inputLine.indexOf(",", s + 4);
                String uId = inputLine.substring(s + 4, e);
                userId = Long.parseLong(uId);

            }
            in.close();
            return true;
            } finally {
                IOUtils.closeQuietly(in);
                uc.disconnect();
            }

        } catch (MalformedURLException ex) {
            Logger.getLogger("IDMFLogger").log(java.util.logging.Level.SEVERE, null, ex);
        } catch (FileNotFoundException fe) {
            status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.error_in_domain_name");
        } catch (NumberFormatException nf) {
            status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.error_in_username_or_password");
        } catch (UnknownHostException uhe) {
            status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.check_your_network_connections");
        } catch (IOException ie) {
            status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.access_denied");
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Problem while connecting zendesk domain. [{0}]", e.getMessage());
            status.put("eSTATUS", "idm.nonad.pwdsync.zendesk.internal_error");
        }
        // Every failure path ends here, throwing with whatever eSTATUS status currently holds.
        throw new ZendeskException((String) status.get("eSTATUS"));
    }

    @Override
    public JSONObject getUserDetails(JSONObject details) throws Exception {
        return null;
    }
}
