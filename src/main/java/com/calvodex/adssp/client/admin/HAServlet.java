/*
 * Handles the high-availability admin actions: reading HA details, saving settings, updating or
 * installing the service, and restarting the server. Each action takes the product from the
 * HA_PRODUCT parameter, or from CommonUtil.getProductName() when that parameter is absent. It then
 * calls getMasterSettings to work out the master's host, port and protocol. It builds a JSONObject
 * from these values and request parameters, hands it to HAHandler or HAClusterHandler, and writes
 * the result to the response. The only shared state is the lazily created singleton.
 */
package com.calvodex.adssp.client.admin;

import com.calvodex.ads.fw.ha.HAClusterHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HAServlet {

    private static Logger logger = Logger.getLogger(BackupSchedulerServlet.class.getName());
    /**
     * Being volatile lets a thread that skips the lock in getInstance still see a fully
     * constructed object.
     */
    private static volatile HAServlet instance = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both passed the outer check from each creating one.
     */
    public static HAServlet getInstance() {
        if (null == instance) {
            synchronized (HAServlet.class) {
                if (null == instance) {
                    instance = new HAServlet();
                }
            }
        }

        return instance;
    }

    /**
     * Any exception is logged and swallowed here, so the caller never sees a failure.
     */
    public void getHADetails(HttpServletRequest request, HttpServletResponse response) throws Exception{
	try {
	    String productName = request.getParameter("HA_PRODUCT");
	    if (productName == null) {
		productName = CommonUtil.getProductName();
	    }
	    JSONObject HADetails = new JSONObject();
	    HADetails.put("HA_SETTINGS", HAHandler.getSettings(productName));
	    HADetails.put("HA_PRODUCTS", HAHandler.getIntegratedProducts());
	    HADetails.put("HA_MASTER_SETTINGS", getMasterSettings(request, productName));
	    HADetails.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
	    CommonUtil.setResponseJSON(response,HADetails.toString());
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception in HAAction.getHADetails() -> " + e);
	}
    }

    /**
     * Takes the JSONObject that JumpToHandler returns and keeps only the value under the last key
     * its iterator yields. With a single entry, that entry is used. With no entries, key stays
     * null and getJSONObject fails.
     */
    private JSONObject getMasterSettings(HttpServletRequest request, String productName) throws Exception {
	JSONObject productDetails = JumpToHandler.getProductSettings(productName, request, false, false);
	Iterator it = productDetails.keys();
	String key = null;
	while (it.hasNext()) {
	    key = (String) it.next();
	}
	JSONObject masterSettings = productDetails.getJSONObject(key);
	if (productName.equalsIgnoreCase(CommonUtil.getProductName())) {
	    masterSettings.put("PROTOCOL", request.getScheme());
	    masterSettings.put("HOST", request.getServerName());
	    masterSettings.put("PORT", request.getServerPort());
	}
	String masterHost = (String) masterSettings.get("HOST");
	// A loopback name is replaced by this machine's host name, so HOST names the machine rather
	// than the loopback address.
	if (masterHost.equalsIgnoreCase("localhost") || masterHost.equalsIgnoreCase("127.0.0.1")) {
	    masterHost = InetAddress.getLocalHost().getHostName();
	}
	masterSettings.put("HOST", masterHost);
	return masterSettings;
    }

    public void save(HttpServletRequest request, HttpServletResponse response) throws Exception{
	String productName = request.getParameter("HA_PRODUCT");
	if (productName == null) {
	    productName = CommonUtil.getProductName();
	}
	// The credential is stored before anything else is built, so it stays set even if a later step
	// throws.
	HAClusterHandler.setHACredential(request.getParameter("SLAVE_ADMIN_NAME"), request.getParameter("SLAVE_ADMIN_PASSWORD"), productName);
	JSONObject settings = null;
	JSONObject masterSettings = getMasterSettings(request, productName);
	try {
	    String status = request.getParameter("STATUS");
	    // When STATUS is true, a fresh settings object is built from the request, with the master
	    // admin fields taking the slave admin parameters. Otherwise, the stored settings are
	    // reloaded and only the fields below are overwritten.
	    if ("true".equalsIgnoreCase(status)) {
		settings = new JSONObject();
		settings.put("MASTER_SERVER_NAME", (String) masterSettings.get("HOST"));
		settings.put("SLAVE_SERVER_NAME", request.getParameter("SLAVE_SERVER_NAME"));
		settings.put("SLAVE_ADMIN_NAME", request.getParameter("SLAVE_ADMIN_NAME"));
		settings.put("SLAVE_ADMIN_PASSWORD", request.getParameter("SLAVE_ADMIN_PASSWORD"));
		settings.put("MASTER_ADMIN_NAME", request.getParameter("SLAVE_ADMIN_NAME"));
		settings.put("MASTER_ADMIN_PASSWORD", request.getParameter("SLAVE_ADMIN_PASSWORD"));
		settings.put("PUBLIC_IP", request.getParameter("PUBLIC_IP"));
		if (request.getParameter("VIRTUAL_HOST_NAME") != null) {
		    settings.put("VIRTUAL_HOST_NAME", request.getParameter("VIRTUAL_HOST_NAME"));
		}
	    } else {
		settings = HAHandler.getSettings(productName);
	    }
	    // Master and slave both get the master's port and protocol, so PORT 8443 becomes 8443 for
	    // both. The casts throw if the stored PORT is not an Integer or PROTOCOL is not a String.
	    settings.put("MASTER_SERVER_PORT", (Integer) masterSettings.get("PORT"));
	    settings.put("MASTER_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
	    settings.put("SLAVE_SERVER_PORT", (Integer) masterSettings.get("PORT"));
	    settings.put("SLAVE_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
	    settings.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
	    settings.put("STATUS", status);
	    settings.put("HA_PRODUCT", productName);
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception in HAAction.save() -> " + e);
	    // Unlike the other actions, save rethrows after logging, so the failure reaches its
	    // caller.
	    throw e;
	}
	JSONObject statusMsg = HAHandler.saveSettings(settings);
	response.setContentType("text/plain");
	response.getWriter().write(statusMsg.toString());
    }

    /**
     * Sends the result of HAHandler.updateServiceCredentials as text; failures are only logged.
     */
    public void updateServiceCredentials(HttpServletRequest request, HttpServletResponse response) throws Exception {
	try {
		JSONObject settings = getSettings(request);
		CommonUtil.setResponseText(response, HAHandler.updateServiceCredentials(settings).toString());
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception in HAAction.installService() - > " + e.getMessage());
	}
    }

    /**
     * Never throws. On an exception it returns whatever was put before the failure. If
     * getMasterSettings fails, the object is empty, because HA_PRODUCT is added after that call.
     */
    private JSONObject getSettings(HttpServletRequest request) {
	JSONObject settings = new JSONObject();
	try {
	    String productName = request.getParameter("HA_PRODUCT");
	    if (productName == null) {
		productName = CommonUtil.getProductName();
	    }

	    JSONObject masterSettings = getMasterSettings(request, productName);
	    settings.put("HA_PRODUCT", productName);
	    settings.put("MASTER_SERVER_NAME", (String) masterSettings.get("HOST"));
	    settings.put("SLAVE_SERVER_NAME", request.getParameter("SLAVE_SERVER_NAME"));
	    settings.put("MASTER_SERVER_PORT", (Integer) masterSettings.get("PORT"));
	    settings.put("MASTER_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
	    settings.put("SLAVE_SERVER_PORT", (Integer) masterSettings.get("PORT"));
	    settings.put("SLAVE_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
	    // The request names ACCOUNT_NAME and DOMAIN are stored under USER_NAME and DOMAIN_NAME.
	    settings.put("USER_NAME", request.getParameter("ACCOUNT_NAME"));
	    settings.put("DOMAIN_NAME", request.getParameter("DOMAIN"));
	    settings.put("PASSWORD", request.getParameter("PASSWORD"));
	    settings.put("SERVER_TYPE", request.getParameter("SERVER_TYPE"));
	    settings.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception in HAAction.getsettings() - > " + e.getMessage());
	}
	return settings;
    }

    /**
     * Reuses the stored settings, flags RESTART_MASTER, and refreshes the master port, protocol
     * and context path. It replies {"status":"success"} or, on any exception, {"status":"error"}.
     */
    public void restartServer(HttpServletRequest request, HttpServletResponse response) throws Exception{
	JSONObject status = new JSONObject();
	try {
	    String productName = request.getParameter("HA_PRODUCT");
	    if (productName == null) {
		productName = CommonUtil.getProductName();
	    }
	    JSONObject settings = HAHandler.getSettings(productName);
	    settings.put("RESTART_MASTER", true);
	    JSONObject masterSettings = getMasterSettings(request, productName);
	    settings.put("MASTER_SERVER_PORT", (Integer) masterSettings.get("PORT"));
	    settings.put("MASTER_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
	    settings.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
	    HAClusterHandler.restartServer(settings);
	    status.put("status", "success");
	    CommonUtil.setResponseText(response, status.toString());
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception in HAAction.restart() -> " + e);
	    status.put("status", "error");
	    CommonUtil.setResponseText(response, status.toString());
	}
    }

    /**
     * Builds the same settings as updateServiceCredentials and sends HAHandler.installService's
     * result as text; failures are only logged.
     */
    public void installService(HttpServletRequest request, HttpServletResponse response) throws Exception {
	try {
	    JSONObject settings = getSettings(request);
	    CommonUtil.setResponseText(response, HAHandler.installService(settings).toString());
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception in HAAction.installService() - > " + e.getMessage());
	}
    }
}
