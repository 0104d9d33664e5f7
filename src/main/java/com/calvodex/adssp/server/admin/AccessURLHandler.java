/*
 * Resolves the product's access URL (protocol, host, port and context path) and supplies it in
 * several forms. getAccessURLProperties reads the stored ADSProductDetails row for the current
 * product. When there is no row, it builds the values from the server.xml connection details and
 * the host alias, then saves them through updateAccessURLInDB so later calls read the row.
 * computeAccessURL and getCustomAccessUrl format these properties into URL strings, and
 * generateQrForSettingsConfiguration encodes them in a settings QR image. Several methods catch
 * their exceptions and return an empty, null or partly filled result instead of throwing.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.start.util.SDInstallUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.ImageUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccessURLHandler {
    public static final String LOGON_SCRIPT = "ADSelfService_Enroll.hta";
    /**
     * Keys of the property objects built here. The fallback path sets both SERVER_NAME and HOST,
     * and both PORT_NO and PORT, because updateAccessURLInDB reads HOST and PORT while the URL
     * builders read SERVER_NAME and PORT_NO.
     */
    public static final String SERVER_NAME = "SERVER_NAME";
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String PORT_NO = "PORT_NO";
    public static final String PROTOCOL = "PROTOCOL";
    public static final String CONTEXT = "CONTEXT";
    public static final String GINA_INSTALL_SCHEDULE = "adssp.configuration.admin_tools.gina_install_scheduler_title";
    public static final String GINA_CUSTOM_SCHEDULE = "adssp.configuration.admin_tools.gina_custom_scheduler_title";
    public static final String ENROLL_REMIND_SCHEDULE = "adssp.config.management.agent_scheduler.enroll_remind_scheduler";
	private static Logger logger = Logger.getLogger(AccessURLHandler.class.getName());


	public AccessURLHandler() {
    }

    /**
     * Fills the caller's props in place and returns nothing; exceptions from the query or
     * server.xml reach the caller.
     */
    public static void getAccessURLProperties(JSONObject props) throws Exception {

        Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("ADSProductDetails", c);
        JSONObject productDetails = JSONUtil.getTableFirstRowAsJSON(dataObject, "ADSProductDetails");

            // With no stored row for this product, the values are derived from the server
            // configuration.
            if (productDetails == null) {


                XMLHandler serverXML = new XMLHandler("server.xml");

                JSONObject connectionDetails = serverXML.getConnectionDetails();

        Boolean isSSLEnabled = connectionDetails.getBoolean("IS_SSL_ENABLED");

        // The SSL flag picks both the port and the protocol: IS_SSL_ENABLED true with HTTPS_PORT
        // 8443 gives PORT_NO 8443 and PROTOCOL https.
        props.put(PORT_NO, isSSLEnabled ? connectionDetails.getInt("HTTPS_PORT") : connectionDetails.getInt("HTTP_PORT"));
        props.put(PORT, isSSLEnabled ? connectionDetails.getInt("HTTPS_PORT") : connectionDetails.getInt("HTTP_PORT"));

        props.put(PROTOCOL, isSSLEnabled ? "https" : "http");

        props.put(CONTEXT, "/" + serverXML.getContextPath());

				// The path is joined with a backslash, so it matches a Windows-style layout under
				// server.home.
				String webServerPortFile = System.getProperty("server.home") + "\\conf\\server.xml";	//No I18N

        String adsspServer = getADSSPServerName(webServerPortFile);

        props.put(SERVER_NAME, adsspServer);
        props.put(HOST, adsspServer);

		// Saving the derived values makes the next call take the stored-row branch.
		updateAccessURLInDB(props);
            } else {

                // This branch sets only SERVER_NAME, PORT_NO, PROTOCOL and CONTEXT, and leaves
                // HOST and PORT unset, so callers must read the first set of keys.
                props.put(SERVER_NAME, productDetails.getString("HOST"));	//No I18N
                props.put(PORT_NO, productDetails.getInt("PORT"));	//No I18N
                props.put(PROTOCOL, productDetails.getString("PROTOCOL"));	//No I18N
                props.put(CONTEXT, productDetails.getString("CONTEXT"));	//No I18N

            }
    }

    /**
     * Upsert: updates the first row for the product id if one exists, otherwise inserts a new row
     * built from productDetails.
     */
    public static void updateAccessURLInDB(JSONObject productDetails) {
        try {
			String tableName = "ADSProductDetails";	//No I18N
			// This fresh row is kept only when the query finds nothing; otherwise the existing row
			// replaces it.
			Row row = new Row(tableName);
            String productName = CommonUtil.getProductName();
			Long productId = CommonUtil.getProductId(productName);
			Criteria crit = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, QueryConstants.EQUAL);	//No I18N
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(tableName, crit);

			if (!dataObject.isEmpty()) {
				row = dataObject.getFirstRow(tableName);
			}

			row.set("PRODUCT_ID", productId);	//No I18N
			row.set("INTEGRATED_PRODUCT_NAME", productName);	//No I18N
			row.set("HOST", productDetails.getString("HOST"));	//No I18N
			// The port is stored as text, so an int 8443 is written as "8443".
			row.set("PORT", productDetails.get("PORT").toString());	//No I18N
			// A missing CONTEXT is stored as an empty string, while missing HOST or PROTOCOL
			// throws and nothing is saved.
			row.set("CONTEXT", productDetails.optString("CONTEXT", ""));	//No I18N
			row.set("PROTOCOL", productDetails.getString("PROTOCOL"));	//No I18N

			if (!dataObject.isEmpty()) {
				dataObject.updateRow(row);
				CommonUtil.getPersistence(new boolean[0]).update(dataObject);
			} else {
				dataObject.addRow(row);
				CommonUtil.getPersistence(new boolean[0]).add(dataObject);
        }

        } catch (Exception e) {
            // Failures are only printed and logged, so the caller keeps its props even when they
            // were not saved.
            e.printStackTrace();
            logger.log(Level.INFO, "Unable to save access URL in DB : " + e);	//No I18N
        }
    }

    /**
     * Prefers the SSL port over https. SDInstallUtil.getSSLPort returning -1 switches to the plain
     * web server port over http. The context is always empty here.
     */
    public static Properties populateServerDetails() {
        Properties prop = new Properties();
        try {
            String productInstallPath = System.getProperty("server.home");
			String webServerPortFile = productInstallPath + "\\conf\\server.xml";	//No I18N

            int portNo = SDInstallUtil.getSSLPort();
            String protocol = "https";	//No I18N
            if (portNo == -1) {
                portNo = SDInstallUtil.getWebServerPort(webServerPortFile);
                protocol = "http";	//No I18N
            }
            String adsspServer = getADSSPServerName(webServerPortFile);
			prop.put(HOST, adsspServer);
			prop.put(PORT, portNo);
			prop.put(PROTOCOL, protocol);
			prop.put(CONTEXT, "");	//No I18N
            // The properties are passed to ConnectionHandler.addProductDetails under the product
            // name; an exception anywhere returns prop with whatever was filled so far.
            ConnectionHandler.addProductDetails(CommonUtil.getProductName(), prop);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Uses the alias from server.xml, falling back to the web server address. A result of
     * "localhost" (any case) is replaced by this machine's host name. If that lookup fails,
     * "localhost" is returned.
     */
    public static String getADSSPServerName(String webServerPortFile) {
        String hostName = SDInstallUtil.getAliasName(webServerPortFile);
        if (hostName == null) {
            logger.log(Level.INFO, "Alias Name not given. Using the web server name");	//No I18N
            hostName = SDInstallUtil.getWebServerAddr(webServerPortFile);
        }
		if (hostName
				.equalsIgnoreCase("localhost")) {	//No I18N
            try {
                InetAddress localAddress = InetAddress.getLocalHost();
                hostName = localAddress.getHostName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hostName;
    }

    public static String getAccessURL() {
		try {
			JSONObject accessURLProp = new JSONObject();
			AccessURLHandler.getAccessURLProperties(accessURLProp);
			return computeAccessURL(accessURLProp);
		} catch (Exception e) {
            e.printStackTrace();
			// An empty string signals failure to callers.
			return "";
		}
	}

    public static String computeAccessURL(JSONObject accessURLProp) {
        String url = "";	//No I18N

        try {
			String host = accessURLProp.getString(SERVER_NAME);
			String protocol = accessURLProp.getString(PROTOCOL);
			String context = accessURLProp.optString(CONTEXT);
			Integer port = accessURLProp.optInt(PORT_NO);
			// An empty context falls back to the context path read from server.xml.
			if (context.equals("")) {
                String productInstallPath = System.getProperty("server.home");
				String webServerPortFile = productInstallPath + "\\conf\\server.xml";
				context = SDInstallUtil.getContextPathName(webServerPortFile);
            }

			context = context != null ? context.trim() : "";	//No I18N

			url = protocol + "://" + host + ":" + port;	//No I18N
			// A slash is added only when the context lacks one, so "/app" and "app" both give
			// ".../app".
			url += context.length() != 0 ? (context.startsWith("/") ? "" : "/") + context : "";	//No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }

		return url;
    }

    public static void generateQrForSettingsConfiguration() throws Exception {
		// The QR image is made only when the HIDE_MACCESS_BUTTON parameter does not parse as true.
		Boolean isMobileAccessHidden = Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("HIDE_MACCESS_BUTTON"));	//No I18N
        if (!isMobileAccessHidden) {
            JSONObject prop = new JSONObject();
            AccessURLHandler.getAccessURLProperties(prop);
            String serverName = prop.getString(AccessURLHandler.SERVER_NAME);

            String contextPath = (prop.getString(AccessURLHandler.CONTEXT) != null ? prop.getString(AccessURLHandler.CONTEXT) : null);
            if ((contextPath != null) && (!contextPath.equals(""))) {
                // The context is appended directly to the server name, so "host1" and "/app" give
                // "host1/app" in the serverName field.
                serverName = serverName + contextPath;
            }
            String serverAccessURL = "adsspsettings://settings?serverName=" + serverName + "&serverPort=" + prop.getString(AccessURLHandler.PORT_NO) + "&serverProtocol=" + prop.getString(AccessURLHandler.PROTOCOL);

			String imageDir = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "adssp" + File.separator + "temp" + File.separator;	//No I18N
			String qrName = "adssp-settings-qr.png";	//No I18N
            int size = 90;

			// Size 100 applies only to URLs of 134 to 152 characters; shorter and longer ones both
			// get 110, so the initial 90 is never used.
			if (serverAccessURL.length() > 133 && serverAccessURL.length() < 153) {

				size = 100;

            } else {
                size = 110;
            }
            ImageUtil.generateQRCode(serverAccessURL, qrName, imageDir, size);
        }
    }

    public static Map getHostDetails(String input) {
        String host = input;
        String ip = input;
        Map result = new HashMap();

        try {
            InetAddress addr = InetAddress.getByName(input);
            //Check for localhost or 127.0.0.* values
            if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
                host = InetAddress.getLocalHost().getCanonicalHostName();
                ip = "127.0.0.1";	//No I18N
            } else {
                host = addr.getCanonicalHostName();
                ip = addr.getHostAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            result.put("ip", ip);
            result.put("host", host);
        }
        return result;
    }
    /**
     * Returns null on failure.
     */
    public static String getCustomAccessUrl() {
        String accessUrl= null;
        try {
            JSONObject prop = new JSONObject();
            getAccessURLProperties(prop);
            String portNumber = String.valueOf(prop.getInt(AccessURLHandler.PORT_NO));
            // Ports 80 and 443 are dropped whatever the protocol, so https on 80 also loses its
            // port; other ports keep a colon, e.g. 8080 gives ":8080".
            if ((portNumber.equals("80")) || (portNumber.equals("443"))) { //No I18N
                portNumber = "";
            } else {
                portNumber = ":" + portNumber;
            }
            String context = prop.getString(AccessURLHandler.CONTEXT);
            if (context.length() != 0) {
                context = context.startsWith("/") ? context : "/" + context;
            }
            context = context.equals("/") ? "" : context;

            accessUrl = prop.getString(AccessURLHandler.PROTOCOL) + "://" + prop.getString(AccessURLHandler.SERVER_NAME) + portNumber + context;
        }catch (Exception e) {
                e.printStackTrace();
        }
        return accessUrl;
    }

}
