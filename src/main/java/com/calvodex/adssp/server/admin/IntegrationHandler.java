/*
 * Stores and reads the settings for forwarding logs to syslog and Splunk, and manages connections
 * to other integrated products. The save methods turn a flat request into a forwarder profile,
 * with the fixed fields at the top level and the options nested under PARAMS, then hand it to
 * LogForwardHandler. The fill methods do the reverse and flatten the stored profile back into a
 * response. The other methods add, list and remove product connections through JumpToHandler, and
 * one of them turns off service-desk ticket creation. All state lives in those handlers and in the
 * database; this class holds none.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationHandler {


    /**
     * The NOTIFICATION_ID of the PolicyNotifications row that disableSDPTicket switches off.
     */
    public static final long TICKET_GENERATION_ID = 21;
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String PROTOCOL = "PROTOCOL";
    public static final String CONTEXT = "CONTEXT";
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    /**
     * Maps short product keys to full product names. The double-brace form builds an anonymous
     * HashMap subclass that is filled once, when the class loads.
     */
    public static final HashMap ME_PRODUCTS = new HashMap<String,String>(){{
        put("admp", "CalvoDex ADManager Plus");
        put("sdp", "CalvoDex ServiceDesk Plus");
    }};

    /**
     * Returns a message key on success. On failure it returns either the unreachable-destination
     * key or the raw exception message. It writes the saved CONFIG_ID back into requestObj so the
     * caller can see it.
     */
    public static String saveSyslogSettings(JSONObject requestObj){
        String message = "adssp.admin.general.server_settgs.success_updated";
        try{
            JSONObject syslogData = new JSONObject();
            if(requestObj.has("CONFIG_ID")) {
                syslogData.put("CONFIG_ID",requestObj.get("CONFIG_ID"));
            }
            // A missing IS_ENABLED counts as enabled. A disable request that has no CONFIG_ID does
            // nothing and still returns the success key.
            boolean isEnabled = requestObj.optBoolean("IS_ENABLED", true);
            if(!isEnabled) {
                if(requestObj.has("CONFIG_ID")) {
                    LogForwardHandler.getInstance().disableLogForwarderProfile(requestObj.getLong("CONFIG_ID"));
                }
            } else {
                // optString falls back to "true" here, so a missing flag stores true.
                syslogData.put("IS_ENABLED", Boolean.valueOf(requestObj.optString("IS_ENABLED", "true")));
                syslogData.put("FORWARDER_NAME","syslogForward");
                syslogData.put("FORWARDER_CLASS","com.calvodex.ads.fw.logforward.impl.SyslogForwarder");
                syslogData.put("TYPE","syslog");
                syslogData.put("IS_DEFAULT","true");

                String[] syslogParams = {"HOST", "PORT"};
                for (int i=0;i<syslogParams.length;i++) {
                    if(requestObj.has(syslogParams[i])) {
                        syslogData.put(syslogParams[i], requestObj.get(syslogParams[i]));
                    }
                }
                // Only the sub-options present in the request are nested under PARAMS, and absent
                // ones are left out rather than stored empty. fillSyslogSettings reads them back
                // from the same PARAMS object.
                JSONObject syslogObj = new JSONObject();
                String[] syslogSubParams = {"severity","hostNameSeparator", "keyValueSeparator", "valueSuffix", "version",
                        "keyPrefix", "protocol", "cefVersion", "cefDeviceVendor", "cefDeviceVersion", "cefDeviceEventClassId",
                        "cefEventDescription", "cefSeverity"};
                for(int i=0;i<syslogSubParams.length;i++) {
                    if(requestObj.has(syslogSubParams[i])) {
                        syslogObj.put(syslogSubParams[i], requestObj.get(syslogSubParams[i]));
                    }
                }

                syslogData.put("PARAMS",syslogObj);
                LogForwardHandler.getInstance().setValidLogForwarderProfile(syslogData);
                // getString throws if CONFIG_ID is absent, so this write-back relies on syslogData
                // holding an id once the profile is saved. That exception would be caught below
                // and its message returned.
                requestObj.put("CONFIG_ID", syslogData.getString("CONFIG_ID"));
            }
        } catch (Exception e){
            e.printStackTrace();
            // Matches on the message text rather than the exception type. Any other failure sends
            // its own message straight back to the caller.
            message = e.getMessage().contains("HostNotFoundException") ? "adssp.admin.integration.destination_unreachable" : e.getMessage();
        }
        return message;
    }

    /**
     * Copies each stored profile whose TYPE is syslog (in any case) into responseObj. If there are
     * several, the last one in the list overwrites the earlier ones. Errors are only printed, so
     * the response may be partly filled.
     */
    public static void fillSyslogSettings(JSONObject responseObj){
        try {
            JSONArray allProviders = LogForwardHandler.getInstance().getAllConfigs();
            for(int i=0;i<allProviders.length();i++){
                JSONObject allProviderObject = allProviders.getJSONObject(i);
                if("syslog".equalsIgnoreCase(allProviderObject.getString("TYPE"))){
                    responseObj.put("IS_ENABLED", allProviderObject.getBoolean("IS_ENABLED"));
                    responseObj.put("HOST", allProviderObject.getString("HOST"));
                    responseObj.put("PORT", allProviderObject.getString("PORT"));
                    responseObj.put("CONFIG_ID", allProviderObject.getString("CONFIG_ID"));
                    JSONObject syslogParams = allProviderObject.getJSONObject("PARAMS");
                    String[] syslogParamsKey = {"protocol","hostNameSeparator", "valueSuffix", "keyPrefix", "severity",
                            "keyValueSeparator", "version", "cefVersion", "cefDeviceVendor", "cefDeviceVersion",
                            "cefDeviceEventClassId", "cefEventDescription", "cefSeverity"};
                    // Only the keys stored under PARAMS are copied, so a response key stays unset
                    // when the profile never had that option.
                    for(int j=0; j < syslogParamsKey.length ; j++){
                        if(syslogParams.has(syslogParamsKey[j])){
                            responseObj.put(syslogParamsKey[j], syslogParams.getString(syslogParamsKey[j]));
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same flow as saveSyslogSettings, except that it builds the Splunk HTTP event collector URL
     * from HOST, PORT and SSLEnabled. That URL goes into PARAMS as postURL.
     */
    public static String saveSplunkSettings(JSONObject requestObj){
        String message = "adssp.admin.general.server_settgs.success_updated";
        try{

            JSONObject splunkData = new JSONObject();
            if(requestObj.has("CONFIG_ID")) {
                splunkData.put("CONFIG_ID",requestObj.get("CONFIG_ID"));
            }
            boolean isEnabled = requestObj.optBoolean("IS_ENABLED", true);
            if(!isEnabled){
                if(requestObj.has("CONFIG_ID")) {
                    LogForwardHandler.getInstance().disableLogForwarderProfile(requestObj.getLong("CONFIG_ID"));
                }
            }
            else {
                splunkData.put("IS_ENABLED", isEnabled);
                splunkData.put("FORWARDER_NAME", "splunkForward");
                splunkData.put("FORWARDER_CLASS","com.calvodex.ads.fw.logforward.impl.SplunkForwarder");
                splunkData.put("TYPE", "splunk");
                splunkData.put("IS_DEFAULT","true");

                String[] splunkParams = {"HOST", "PORT"};
                for (int i=0;i<splunkParams.length;i++) {
                    if(requestObj.has(splunkParams[i])) {
                        splunkData.put(splunkParams[i], requestObj.get(splunkParams[i]));
                    }
                }
                JSONObject splunkObj = new JSONObject();
                String[] splunkSubParams = {"SSLEnabled","authenticationToken"};
                for(int i=0; i<splunkSubParams.length; i++) {
                    if(requestObj.has(splunkSubParams[i])) {
                        splunkObj.put(splunkSubParams[i], requestObj.get(splunkSubParams[i]));
                    }
                }
                // getString throws if SSLEnabled is missing, so an enabled request must carry it.
                // The exception message would become the returned message.
                String ssl_enabled = requestObj.getString("SSLEnabled");
                String splunkUrl = "";
                if("true".equalsIgnoreCase(ssl_enabled)){
                    splunkUrl = "https://";
                }
                else{
                    splunkUrl = "http://";
                }
                // HOST and PORT are read with getString, so they must be present here even though
                // the copy loop above treats them as optional.
                splunkUrl += requestObj.getString("HOST") + ":" + requestObj.getString("PORT") + "/services/collector/event";
                splunkObj.put("postURL", splunkUrl);
                splunkData.put("PARAMS", splunkObj);
                LogForwardHandler.getInstance().setValidLogForwarderProfile(splunkData);
                requestObj.put("CONFIG_ID", splunkData.getString("CONFIG_ID"));
            }
        } catch (Exception e){
            e.printStackTrace();
            message =  e.getMessage().contains("HostNotFoundException") ? "adssp.admin.integration.destination_unreachable" :e.getMessage();
        }
        return message;
    }

    /**
     * Copies the Splunk profile into responseObj in the same way fillSyslogSettings does. The last
     * matching profile wins, and errors leave the response partly filled.
     */
    public static void fillSplunkSettings(JSONObject responseObj){
        try{
            JSONArray allProviders = LogForwardHandler.getInstance().getAllConfigs();
            for(int i=0;i<allProviders.length();i++){
                JSONObject allProviderObject = allProviders.getJSONObject(i);
                if("splunk".equalsIgnoreCase(allProviderObject.getString("TYPE"))){
                    responseObj.put("IS_ENABLED", allProviderObject.getBoolean("IS_ENABLED"));
                    responseObj.put("HOST", allProviderObject.getString("HOST"));
                    responseObj.put("PORT", allProviderObject.getString("PORT"));
                    responseObj.put("CONFIG_ID", allProviderObject.getString("CONFIG_ID"));
                    JSONObject splunkParams = allProviderObject.getJSONObject("PARAMS");
                    String[] splunkParamsKey = {"SSLEnabled","authenticationToken"};
                    for (int j=0; j<splunkParamsKey.length; j++) {
                        if(splunkParams.has(splunkParamsKey[j])) {
                            responseObj.put(splunkParamsKey[j], splunkParams.getString(splunkParamsKey[j]));
                        }
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * First sets ENABLED to 0 on the notification row with id TICKET_GENERATION_ID, then removes
     * the stored technician key for the service-desk product. If the update throws, the key is
     * kept.
     */
    public static void disableSDPTicket() throws DataAccessException {
        UpdateQuery s = new UpdateQueryImpl("PolicyNotifications");
        Criteria c = new Criteria(Column.getColumn("PolicyNotifications","NOTIFICATION_ID"), TICKET_GENERATION_ID, QueryConstants.EQUAL);
        s.setCriteria(c);
        s.setUpdateColumn("ENABLED",0);
        CommonUtil.getPersistenceLite().update(s);
        CommonUtil.removeProductParam(CommonUtil.getProductId("CalvoDex ServiceDesk Plus"),"TECHNICIAN_KEY");
    }

    /**
     * Lists the connection details of every integrated product whose PRODUCT_NAME is in
     * productList. The check is only whether an IS_INTEGRATED key exists, not what its value is.
     * If any entry fails, for example a PORT that is not an Integer, the loop stops and the
     * entries gathered so far are returned.
     */
    public static JSONArray getAddOnList(ArrayList productList){
        JSONObject integratedProducts,settings;
        JSONArray list = new JSONArray();
        try {
            Iterator it;
            integratedProducts = JumpToHandler.getProductSettingsWOP();
            it = integratedProducts.keys();
            while (it.hasNext()){
                String key = (String) it.next();
                settings = integratedProducts.getJSONObject(key);
                if(settings.has("IS_INTEGRATED")){
                    String integratedProductName = settings.getString("PRODUCT_NAME");
                    if(productList.contains(integratedProductName)){
                        JSONObject props = new JSONObject();
                        props.put(PRODUCT_ID,settings.getString("PRODUCT_ID"));
                        props.put(HOST,settings.getString("HOST"));
                        props.put(PORT,(Integer) settings.get("PORT"));
                        // The protocol is stored in lowercase by addProductDetails and shown in
                        // uppercase here.
                        props.put(PROTOCOL,settings.getString("PROTOCOL").toUpperCase());
                        props.put(PRODUCT_NAME,integratedProductName);
                        list.put(props);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the connection details of one product, or an empty object when nothing is integrated
     * or reading fails. If several entries are marked integrated, the last one overwrites the
     * others. A missing CONTEXT becomes an empty string through optString.
     */
    public static JSONObject getAddOnList(String productName){
        JSONObject props = new JSONObject();
        try {
            Iterator it;
            JSONObject integratedProducts,settings;
            integratedProducts = JumpToHandler.getProductSettings(productName);
            it = integratedProducts.keys();
            while (it.hasNext()){
                String key = (String)  it.next();
                settings = integratedProducts.getJSONObject(key);
                if(settings.has("IS_INTEGRATED")){
                    props.put(PRODUCT_ID,settings.getString(PRODUCT_ID));
                    props.put(HOST,settings.getString(HOST));
                    props.put(PORT,(Integer) settings.get("PORT"));
                    props.put(PROTOCOL,settings.getString(PROTOCOL).toUpperCase());
                    props.put(PRODUCT_NAME,settings.getString(PRODUCT_NAME));
                    props.put(CONTEXT,settings.optString("CONTEXT"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Saves a connection to another product and returns true only when it was checked and stored.
     * It returns false when productName is null or has no product id, and also when a test fails.
     * Key-not-found and access-denied errors are rethrown with their message, and a refused
     * connection is rethrown as a timeout key. All other errors are swallowed, and the method
     * returns false.
     */
    public static boolean addProductDetails(String productName, Properties prop) throws Exception {
        boolean status = false;
        try {
            Long productId=null;

            productId = productName!=null?CommonUtil.getProductId(productName):null;
            if(productId!=null){
                JSONObject productSettings = new JSONObject();
                productSettings.put(PRODUCT_ID,productId);
                productSettings.put(PROTOCOL, prop.getProperty(PROTOCOL).toLowerCase());
                productSettings.put(HOST, prop.getProperty(HOST));
                // prop.get is used rather than getProperty, so PORT must be stored as an Integer
                // object. Any other type throws ClassCastException.
                productSettings.put(PORT, (Integer) prop.get(PORT));
                if(prop.get(CONTEXT) != null) {
                    productSettings.put(CONTEXT, prop.get(CONTEXT));
                }
                productSettings.put("INTEGRATED_PRODUCT_NAME",CommonUtil.getProductName());
                // IS_ACCESS_URL defaults to false and, when set, must be a Boolean for the cast to
                // succeed.
                Boolean isAccessUrl = (Boolean)(prop.containsKey("IS_ACCESS_URL")? prop.get("IS_ACCESS_URL"):false);
                // The self-service product name skips the connection test. For every other product
                // the test must pass before anything is saved.
                if("CalvoDex ADSelfService Plus".equalsIgnoreCase(productName) || JumpToHandler.testConnection(productSettings, false)) {
                    if (productName.equalsIgnoreCase("CalvoDex ServiceDesk Plus")) {
                        // An empty technician key skips the service-desk API check. Otherwise the
                        // key must pass testSDPConnection first.
                        if(prop.getProperty("TECHNICIAN_KEY").equalsIgnoreCase("") || (ConnectionHandler.testSDPConnection(productSettings, prop.getProperty("TECHNICIAN_KEY")))) {
                            // Removes the old settings before adding the new ones, so this
                            // replaces any earlier entry for the product rather than adding a
                            // second one.
                            JumpToHandler.removeSettings(productName);
                            JumpToHandler.addSettings(productSettings);
                            // The key is stored only when it is not empty, so saving with an empty
                            // key leaves any stored key in place.
                            if (!prop.getProperty("TECHNICIAN_KEY").equalsIgnoreCase("")) {
                                CommonUtil.setProductParamValue(productId.toString(), "TECHNICIAN_KEY", prop.getProperty("TECHNICIAN_KEY"));
                            }
                            status = true;
                        } else{
                            status = false;
                        }
                    } else {
                        JSONObject versionDetails = new JSONObject();
                        try {
                            if(!isAccessUrl) {
                                StringBuilder url = new StringBuilder(productSettings.getString("PROTOCOL")).append("://").append(productSettings.getString(HOST)).append(":").append(productSettings.get(PORT)).append("/servlet/GetProductVersion");
                                versionDetails = new JSONObject(RestAPIUtil.getConnectionResult(url.toString(), ""));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The reported PRODUCT_NAME must equal the requested name (ignoring case).
                        // This confirms that the host and port reach the product that was asked
                        // for before the settings are saved.
                        if(isAccessUrl || (versionDetails.has(PRODUCT_NAME) && versionDetails.getString(PRODUCT_NAME).equalsIgnoreCase(productName))) {
                            JumpToHandler.updateSettings(productSettings);
                            // The QR code is regenerated after every successful save through this
                            // branch.
                            AccessURLHandler.generateQrForSettingsConfiguration();
                            status = true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // String.valueOf turns a null message into "null", so these checks never throw
            // NullPointerException.
            if (String.valueOf(e.getMessage()).toLowerCase().contains("key_not_found")) {
                throw new Exception(e.getMessage());
            }
            if (String.valueOf(e.getMessage()).toLowerCase().contains("access_denied")) {
                throw new Exception(e.getMessage());
            }
            if(String.valueOf(e.getMessage()).toLowerCase().contains("connect_refused")){
                throw new Exception("adssp.admin.settings.connection.config_other_prod_timed_out");
            }
        }
        return status;
    }

    /**
     * Returns true only when removeSettings completes without an exception. Any failure is printed
     * and reported as false.
     */
    public static boolean deleteAddOnRow(String pdtName){
        boolean deleted =false;
        try {
            JumpToHandler.removeSettings(pdtName);
            deleted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }
}
