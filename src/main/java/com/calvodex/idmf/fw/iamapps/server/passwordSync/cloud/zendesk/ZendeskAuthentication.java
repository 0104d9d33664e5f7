/*
 * Checks a Zendesk account's administrator credentials with one HTTPS request, returning true on
 * success and otherwise throwing ZendeskException whose message is a formatted error code.
 * authenticate takes the subdomain from DOMAIN_NAME and completes the user name through
 * getUserName. It then either sends a Basic-auth GET to the users endpoint or, when CLIENT_ID is
 * present, posts client credentials to the token endpoint and keeps the returned token in the
 * static accessToken. Each failure is mapped to an error code in the status object, and the thrown
 * exception's message is read from there; baseUrl is also used by ZendeskHandler to build its
 * URLs.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.zendesk;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;
import com.ning.http.util.Base64;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZendeskAuthentication implements AuthenticationInterface {

    private static Logger logger = Logger.getLogger("IDMFLogger");
    private JSONObject host = null;
    private JSONObject status = new JSONObject();
    URL url;
    HttpURLConnection huc;
    private String domain;
    private String email;
    private String domainName;
    private String stringUrl;
    private String clientId;
    private String clientSecret;
    public static String authMode = "FormVerification";
    public static String accessToken;
    boolean userPassGrantType = true;
    int start;
    int end;
    long userId;

    public ZendeskAuthentication() {}

    static String baseUrl(String domainName) {
        return System.getProperty("adssp.cloud.zendesk.url", "https://" + domainName + ".zendesk.com");
    }

    @Override
    public boolean authenticate(JSONObject details) throws Exception {

        logger.log(Level.INFO, "entering zendesk auth handler");
        try {

            host = details;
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
            } else {
                end = domain.length();
            }

            domainName = domain.substring(start, end);
            email = getUserName(email, domainName);
            stringUrl = baseUrl(domainName) + "/api/v2/users.json";
            // A CLIENT_ID entry switches to the OAuth client-credentials flow: the target becomes
            // the token endpoint and the Basic header built below is not sent.
            if(details.has("CLIENT_ID")) {
                userPassGrantType = false;
                clientId = (String) details.get("CLIENT_ID");
                clientSecret = (String) details.get("CLIENT_SECRET");
                stringUrl = baseUrl(domainName) + "/oauth/tokens";
            }

            url = new URL(stringUrl);
            HttpURLConnection uc = (HttpURLConnection) url.openConnection();
            String userpass = email + ":" + admin_pass;
            String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes()));
            if(!userPassGrantType) {
                uc.setRequestMethod("POST");
                uc.setRequestProperty("Content-Type", "application/json");
                uc.setDoOutput(true);
                JSONObject body = new JSONObject();
                body.put("client_id", clientId);
                body.put("client_secret", clientSecret);
                body.put("scope", "read");
                body.put("grant_type", "client_credentials");
                OutputStream os = uc.getOutputStream();
                try {
                    os.write(body.toString().getBytes("UTF-8"));
                } finally {
                    os.close();
                }
            }else{
                uc.setRequestProperty("Authorization", basicAuth);
            }
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(uc.getInputStream()));
            try {
            String inputLine = "";
            // The OAuth reply is joined into one string before JSON parsing; access_token lands in
            // a static field, so the last successful call on any instance sets it.
            if(!userPassGrantType) {
                String inputline;
                while ((inputline = in.readLine()) != null) {
                    inputLine += inputline;
                }
                JSONObject jSONObject = new JSONObject(inputLine);
                accessToken = jSONObject.getString("access_token");
            } else{
                // For each line, the text starting four characters after the first "id" up to the
                // next comma is parsed as a long; in {"id":123,...} "id" is at 2, so 6 to the
                // comma at 9 yields 123. A non-numeric slice throws NumberFormatException, which
                // maps to 00007.
                while ((inputLine = in.readLine()) != null) {
                    int s = inputLine.indexOf("id");
                    int e = inputLine.indexOf(",", s + 4);
                    String uId = inputLine.substring(s + 4, e);
                    userId = Long.parseLong(uId);

                }
            }
            } finally {
                in.close();
            }

            return true;

        } catch (MalformedURLException ex) {
            Logger.getLogger("IDMFLogger").log(java.util.logging.Level.SEVERE, null, ex);
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
        } catch (FileNotFoundException fe) {
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00006"));
        } catch (NumberFormatException nf) {
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00007"));
        } catch (IOException ie) {
            // The status is cut from the standard message "Server returned HTTP response code: 401
            // for URL: ...": 15 past "response code:" skips the colon and space, and 1 before "for
            // URL" drops the space, giving "401". Messages mentioning a proxy count as 405. If the
            // cut fails, response stays "" and the branch below records 00009.
            String error = ie.getMessage();
            String response = "";
            if (error.contains("proxy")) {
                response = "405";
            } else {
                int st = error.indexOf("response code:");
                st = st + 15;
                int end = error.indexOf("for URL");
                end = end - 1;
                try {
                    response = error.substring(st, end);
                } catch (Exception e) {
                    status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
                }
            }
            // Response codes other than 401, 403 and 405 are recorded as 00009.
            if (response.equalsIgnoreCase("401")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00007"));
            } else if (response.equalsIgnoreCase("403")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00008"));
            } else if (response.equalsIgnoreCase("405")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00005"));
            } else {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Problem while connecting zendesk domain. [{0}]", e.getMessage());
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
        }
        // Every catch falls through to here, so the exception carries the eSTATUS just stored in
        // status.
        throw new ZendeskException((String) status.get("eSTATUS"));
    }
    /**
     * A value StrUtil does not accept as an email gets "@" plus the domain appended, so "admin"
     * with "acme" becomes "admin@acme"; valid addresses pass unchanged.
     */
    public String getUserName(String mail, String domain) {
        boolean validEmail = StrUtil.isValidEmailID(mail);
        if (!validEmail) {
                mail = mail + "@" + domain;            
        }
        return mail;
    }
}
