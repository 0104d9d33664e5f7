/*
 * Wraps calls to the Zoho Accounts user feed and its token endpoint, all made through
 * HttpURLConnection. Instance methods build a URL from the shared accounts server URL and the
 * domain. They send it through getResponse with the stored auth token and parse the XML reply into
 * a namespace-aware DOM Document. On an error status, getResponse passes the body to throwError,
 * which turns a ZohoAPIError code into a ZohoException. Static helpers post form-encoded
 * parameters and read the reply as Properties, and verifyPassword uses one of them to check a
 * login name and password. The server URL and both timeouts are static, so every instance in the
 * JVM shares them.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.zoho;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZohoAPIAction {

    private static final Logger LOGGER = Logger.getLogger("IDMFLogger");
    /**
     * Name of the system property that getAccountsServerURL consults when no URL has been set.
     */
    private static final String ZOHO_ACCOUNTS_SERVERURL = "com.zoho.accounts.serverurl";

    /**
     * The Atom entry tag and namespace let callers such as ZohoAuthentication count user entries
     * in a parsed feed.
     */
    public static final String ATOM_FEED_ENTRY_TAGNAME = "entry";
    public static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
    public static final String ZB_NAMESPACE = "http://schemas.api.zoho.com/accounts/v1";
    public static final String ZB_NAMESPACE_PREFIX = "zb";
    public static final String ATOM_NAMESPACE_PREFIX = "atom";

    /**
     * Resolved lazily by getAccountsServerURL and shared by all instances; null means it is
     * resolved again on the next read.
     */
    private static String accountsServerURL = null;
    /**
     * Both timeouts are in milliseconds (100000 is 100 seconds) and are set on the connections
     * opened by getResponse and getResponseAsProperties.
     */
    private static int connectionTimeout = 100000;
    private static int readTimeout = 100000;

    private String domainName;
    private String authToken;

    /**
     * Stores the domain used in every feed URL and the token sent in the Authorization header;
     * neither value is checked here.
     */
    public ZohoAPIAction(String domainName, String authToken) {
        this.domainName = domainName;
        this.authToken = authToken;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getBaseURL() {
        return getAccountsServerURL() + "/accounts/feeds/v1/" + getDomainName();
    }

    /**
     * Requests one page of the user feed, with start and total placed directly in the query
     * string, so fetchUsers(0, 1) asks for one user from offset 0. It returns null when
     * getResponse returns null (on an I/O failure or an error body without a coded child element)
     * and also when the body does not parse.
     */
    public Document fetchUsers(int startIndex, int noOfResults) throws ZohoException {
        LOGGER.warning("In fetch users");
        String URL = getBaseURL() + "/user?start=" + startIndex + "&total=" + noOfResults;
        LOGGER.warning("In base URL : " + URL);
        String response = getResponse(URL, "GET", "");
        if (response == null) {
            return null;
        }
        return getDocument(response);
    }

    /**
     * Follows the same path as fetchUsers but addresses a single user by ID in the URL path.
     */
    public Document getUser(String ZUID) throws ZohoException {
        String URL = getBaseURL() + "/user/" + ZUID;
        String response = getResponse(URL, "GET", "");
        if (response == null) {
            return null;
        }
        return getDocument(response);
    }

    /**
     * Serializes the given DOM and sends it with method PUT to the user's URL; the reply is parsed
     * the same way as a fetch.
     */
    public Document updateUser(String ZUID, Document document) throws ZohoException {
        String xmlString = convertToString(document);
        String URL = getBaseURL() + "/user/" + ZUID;        
        String response = getResponse(URL, "PUT", xmlString);
        if (response == null) {
            return null;
        }
        return getDocument(response);
    }
    
    /**
     * Serializes only the document element, using a default identity Transformer, into a string.
     * Any transformation error is logged and yields null.
     */
    private String convertToString(Document document) {
        try {
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            DOMSource domSource = new DOMSource(document.getDocumentElement());
            StreamResult streamResult = new StreamResult(new StringWriter());
            trans.transform(domSource, streamResult);
            return streamResult.getWriter().toString();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
        return null;
    }

    /**
     * Overrides the cached server URL for all instances; passing null makes the next read resolve
     * it again.
     */
    public static void setAccountsServerURL(String accountsServerURL) {
        ZohoAPIAction.accountsServerURL = accountsServerURL;
    }

    /**
     * Resolves once, in this order: an explicit setting, then the system property, then the fixed
     * public accounts URL. The result is cached and is logged only on that first resolution.
     */
    public static String getAccountsServerURL() {
        if (accountsServerURL == null) {
            String serverURL = System.getProperty(ZOHO_ACCOUNTS_SERVERURL);
            if (serverURL != null) {
                accountsServerURL = serverURL;
            } else {
                accountsServerURL = "https://accounts.zoho.com";
            }
            LOGGER.log(Level.INFO, "Zoho Accounts Server URL : {0}", accountsServerURL);
        }
        return accountsServerURL;
    }

    /**
     * Sends one request and returns the body as a single string, with lines joined without
     * separators, so line breaks in the body are lost. A 200 or 201 returns the body, and a DELETE
     * answered with 204 returns the marker SUCCESS. Any other status reads the error stream and
     * hands it to throwError. I/O failures are logged and become null rather than an exception.
     */
    private String getResponse(String apiURL, String requestMethod, String requestContent) throws ZohoException {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(apiURL).openConnection();

            // PUT and DELETE also name the method in X-HTTP-Method-Override; other methods send no
            // override header.
            if ("PUT".equalsIgnoreCase(requestMethod)) {
                urlConnection.setRequestProperty("X-HTTP-Method-Override", "PUT");
            } else if ("DELETE".equalsIgnoreCase(requestMethod)) {
                urlConnection.setRequestProperty("X-HTTP-Method-Override", "DELETE");
            }
            urlConnection.setRequestMethod(requestMethod);
            // Every request from this instance carries the token in a ZohoLogin auth header.
            urlConnection.setRequestProperty("Authorization", "ZohoLogin auth=" + authToken);
            urlConnection.setRequestProperty("X-Z-User-Agent", "CalvoDex ADSSP");
            urlConnection.setConnectTimeout(connectionTimeout);
            urlConnection.setReadTimeout(readTimeout);
            LOGGER.log(Level.FINE, "Sending request to [{0}] {1}", new Object[]{requestMethod, apiURL});
            // The request body is logged only at FINEST.
            LOGGER.log(Level.FINEST, "API URL : {0}, Request Content : {1}", new Object[]{apiURL, requestContent});
            // Only PUT and POST write a body. It is encoded with the platform default charset, so
            // requestContent must be non-null for these methods.
            if ("PUT".equalsIgnoreCase(requestMethod) || "POST".equalsIgnoreCase(requestMethod)) {
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                OutputStream os = urlConnection.getOutputStream();
                os.write(requestContent.getBytes());
                os.flush();
                os.close();
            }

            urlConnection.connect();
            LOGGER.log(Level.FINE, "Response Code received : {0}", urlConnection.getResponseCode());
            InputStream is = null;
            // HttpURLConnection caches the status after the first read, so the repeated
            // getResponseCode calls do not resend the request.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                is = urlConnection.getInputStream();
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                try {
                    for (String eachLine = br.readLine(); eachLine != null; eachLine = br.readLine()) {
                        sb.append(eachLine);
                    }
                } finally {
                    // Closing in finally releases the stream even if reading fails midway.
                    br.close();
                    is.close();
                }
                LOGGER.log(Level.FINER, "API URL : {0}, Response Received : {1}", new Object[]{apiURL, sb});
                return sb.toString();
            } else {
                // A 204 counts as success only for DELETE. Example: a GET answered with 204 has no
                // error stream, so the error text is empty, parsing fails, and the method returns
                // null.
                if ("DELETE".equalsIgnoreCase(requestMethod) && urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                    return "SUCCESS";
                } else {
                    is = urlConnection.getErrorStream();
                    StringBuilder sb = new StringBuilder();
                    // getErrorStream can return null when there is no error body, which leaves the
                    // error text empty.
                    if (is != null) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        for (String eachLine = br.readLine(); eachLine != null; eachLine = br.readLine()) {
                            sb.append(eachLine);
                        }
                        br.close();
                        is.close();
                    }
                    String error = sb.toString();
                    LOGGER.log(Level.FINER, "API URL : {0}, Error Response Received : {1}", new Object[]{apiURL, sb});
                    // This throws only when the error element has a child element.
                    // Otherwise execution falls through and null is returned.
                    throwError(error);
                }
            }
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
        return null;
    }

    /**
     * Expects a body such as <ZohoAPIError><error code="..."/></ZohoAPIError>. The code attribute
     * of the first child element is mapped to a message, and unknown codes get the generic message.
     */
    private String throwError(String errorMsg) throws ZohoException {
        // An unparsable body, including an empty one, gives no document and no exception, so
        // getResponse returns null.
        Document document = getDocument(errorMsg);
        if (document == null) {
            return null;
        }
        NodeList errorEle = document.getElementsByTagName("ZohoAPIError");
        // Only the first ZohoAPIError element is examined, and only its first element child;
        // whitespace text nodes between tags are skipped by the node-type check.
        if (errorEle.getLength() > 0) {
            Node node = errorEle.item(0);
            NodeList errorNodes = node.getChildNodes();
            for (int i = 0; i < errorNodes.getLength(); i++) {
                Node error = errorNodes.item(i);
                if (error.getNodeType() == Node.ELEMENT_NODE) //check whether it is an element 
                {
                    Element ele = (Element) error;
                    String errorCode = ele.getAttribute("code");
                    // The code string is looked up through ZohoException.getErrorMessage, so an
                    // unrecognized code still throws, carrying the fallback message.
                    throw new ZohoException(ZohoException.getErrorMessage(errorCode));
                }
            }
        }
        return null;
    }

    /**
     * Parses with namespace awareness so callers can look up Atom elements by namespace URI. The
     * string becomes bytes in the platform default charset. Any parse failure is logged and
     * returns null.
     */
    private static Document getDocument(String xmlString) {
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setNamespaceAware(true);
            DocumentBuilder documentBuilder = docBuilderFactory.newDocumentBuilder();
            documentBuilder.setEntityResolver(new DummyEntityResolver());
            return documentBuilder.parse(new ByteArrayInputStream(xmlString.getBytes()));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
        return null;
    }

    /**
     * Answers every external entity or DTD request with empty input, so parsing never opens the
     * referenced system ID.
     */
    public static class DummyEntityResolver implements EntityResolver {

        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            return new InputSource(new StringReader(""));
        }
    }

    /**
     * URL-encodes a form value as UTF-8; for example, a b&c becomes a+b%26c. A null input becomes
     * the literal text null, and on an encoding error the raw input is returned unchanged.
     */
    public static String encode(String input) {
        try {
            return ((input == null) ? "null" : URLEncoder.encode(input, "UTF-8"));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            return input;
        }
    }

    /**
     * Posts form-encoded params as UTF-8 and loads the reply body as java.util.Properties of
     * key=value lines, sending no auth header. Any failure is logged and rethrown as
     * RuntimeException, including an error status that makes getInputStream throw.
     */
    public static java.util.Properties getResponseAsProperties(String serverUrl, String params) {
        OutputStream os = null;
        InputStream is = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(serverUrl).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(connectionTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            urlConnection.setRequestProperty("X-Z-User-Agent", "CalvoDex ADSelfService");

            // With null params, no body is written and the POST goes out empty.
            if (params != null) {
                os = urlConnection.getOutputStream();
                os.write(params.getBytes("UTF-8"));
                os.flush();
                os.close();
            }

            urlConnection.connect();

            is = urlConnection.getInputStream();
            Properties p = new Properties();
            p.load(is);
            is.close();
            return p;
        } catch (Exception ioException) {
            LOGGER.log(Level.WARNING, null, ioException);
            throw new RuntimeException(ioException);
        } finally {
            // Each close has its own try, so a failure on one stream does not skip closing the
            // other.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
                LOGGER.log(Level.WARNING, null, ioe);
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ioe) {
                LOGGER.log(Level.WARNING, null, ioe);
            }
        }
    }

    /**
     * Posts params to the given URL without setting timeouts and parses the reply as Properties.
     * Any exception is logged and returns null, which verifyPassword treats as a failed login.
     */
    public static Properties getLinkedAccountResponse(String loginURL, String params) {

        DataOutputStream doStream = null;

        try {
            URL localURL = new URL(loginURL);
            HttpURLConnection conn = (HttpURLConnection) localURL.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setDoOutput(true);

            doStream = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char, so params must be ASCII; encode
            // guarantees this for the values it wraps.
            doStream.writeBytes(params);
            doStream.flush();
            conn.getResponseCode();

            Properties props = new Properties();
            props.load(conn.getInputStream());

            BufferedReader breader = new BufferedReader(new InputStreamReader((conn.getInputStream())));
            StringBuilder output = new StringBuilder();
            String str;
            while ((str = breader.readLine()) != null) {
                output.append(str);
            }
            breader.close();
            LOGGER.log(Level.INFO, "Linking response - " , props.toString());
            return props;
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Exception :: ", e);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception :: ", e);
        } finally {
            try {
                doStream.close();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception :: ", e);
            }
        }
        return null;
    }

    
    /**
     * Check whether the given password is for the login name
     * 
     * @param username
     * @param password
     * @return true | false
     * @throws ZohoException 
     */
    public static boolean verifyPassword(String username, String password) throws ZohoException {
        // Only the password length is logged, never its value.
        LOGGER.log(Level.FINE, "Gonna verify password for the user : {0} with password length : {1}", new Object[]{username, password.length()});
        // This endpoint is fixed here and does not follow getAccountsServerURL or
        // setAccountsServerURL.
        String loginURL = "https://accounts.zoho.com/getauthtoken/fetchtoken"; //No I18N
        String params = "login=" + encode(username) + "&password=" + encode(password); //No I18N
        Properties properties = ZohoAPIAction.getLinkedAccountResponse(loginURL, params);
        // A reply without AUTHTOKEN is a failed login. An ERROR value for an inactive or disabled
        // account maps to U103, and anything else, including a null reply, maps to AUTH001. The
        // method never returns false, because every failure is an exception.
        if (properties == null || !properties.containsKey("AUTHTOKEN")) { //No I18N
            LOGGER.log(Level.FINE, "Login failed for the user : {0}, Response received : {1}", new Object[] { username, properties });
            String cause = properties == null ? null : properties.getProperty("ERROR"); //No I18N
            if ("Account is inactive".equals(cause) || "Account is disabled".equals(cause)) {
                throw new ZohoException(ZohoException.ErrorCode.U103);
            } else {
                throw new ZohoException(ZohoException.ErrorCode.AUTH001);
            }
        }
        LOGGER.log(Level.FINE, "Login success for the user : {0}", username);
        return true;
    }
}
