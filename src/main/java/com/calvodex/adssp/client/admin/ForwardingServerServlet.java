/*
 * Reports the forwarding server's licence flag and its context-path and port forwarding settings
 * as JSON for the admin page. It reads the licence property, runs the forwarding-server config
 * REST call, and keeps the enabled entries whose product id is 4, building access and target URLs
 * for them. Entries with product id 1 yield AD360_TARGET_URL instead. NO_CONFIG starts true and
 * becomes false only when an enabled context or port entry with product id 4 is found.
 */
package com.calvodex.adssp.client.admin;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.license.LicenseManager;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForwardingServerServlet
{
    private static Logger logger = Logger.getLogger(ForwardingServerServlet.class.getName());
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ForwardingServerServlet instance = null;
 
    public static ForwardingServerServlet getInstance() {
        if (instance == null) {
            synchronized (ForwardingServerServlet.class) {
                if (instance == null) {
                    instance = new ForwardingServerServlet();
                }
            }
        }        
        return instance;
    }
    
    private ForwardingServerServlet(){
    }
    
    /**
     * Builds productSettings step by step and writes it after the catch, so an exception part way
     * through returns the keys set up to that point.
     */
    public void getFSDetails(HttpServletRequest request, HttpServletResponse response)throws Exception {
    
    JSONObject productSettings = new JSONObject();
    
    RestAPI restApi = new RestAPI(); 
    try {
        // A missing licence property counts as licensed; otherwise the property text is parsed as
        // a boolean.
        String isLicensed = LicenseManager.getInstance().getLicenseProperty("ForwardingServer","Purchased");
        if(isLicensed != null) {
            productSettings.put("IS_LICENSED",Boolean.parseBoolean(isLicensed)); 
        }else {
            productSettings.put("IS_LICENSED",true);
        }
        productSettings.put("NO_CONFIG", true);
        
        // The REST call is made only when an API id is registered for the context-config name.
        Long contextConfigApiId = RestAPIUtil.getAPIId(1l, "GET_FORWARDING_SERVER_CONTEXT_CONFIG");
        if(contextConfigApiId != null) {
            restApi.execute(1l, "GET_FORWARDING_SERVER_CONFIG");
            JSONObject jsonStatus = restApi.getResponseJSON();
            
            
            // An api_not_found status skips parsing, leaving only IS_LICENSED and NO_CONFIG=true
            // in the response.
            if(!(jsonStatus.has("STATUS_MESSAGE") && jsonStatus.getString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_found"))){
                String responseText = restApi.getResponseText();
                JSONObject responseJson = new JSONObject(responseText);
                JSONObject contextConfig = responseJson.getJSONObject("CONTEXT_CONFIG");
                JSONObject portConfig = responseJson.getJSONObject("PORT_CONFIG");
                JSONObject productConfig = new JSONObject();
             
                // Context entries are examined only when the context configuration as a whole is
                // enabled.
                if(contextConfig.getJSONObject("CONFIG").has("IS_ENABLED") && contextConfig.getJSONObject("CONFIG").getBoolean("IS_ENABLED")){
                    JSONArray configArray = contextConfig.getJSONObject("CONFIG").getJSONArray("PRODUCT_CONFIG");
                    for(int i = 0; i < configArray.length(); i++) {
                        productConfig = configArray.getJSONObject(i);
                        // If several entries match, the last one wins, because each match
                        // overwrites ADSSP_CONTEXT_CONFIG.
                        if(productConfig.has("IS_ENABLED") && productConfig.getBoolean("IS_ENABLED") && productConfig.getString("PRODUCT_ID").equalsIgnoreCase("4")){
                            productSettings.put("IS_CONTEXT_CONFIGURED", true);
                            productSettings.put("NO_CONFIG", false);
                            productConfig.put("ACCESS_URL", contextConfig.getJSONObject("CONFIG").getString("PROTOCOL").toLowerCase()+"://"+contextConfig.getJSONObject("CONFIG").getString("HOST")+":"+contextConfig.getJSONObject("CONFIG").getString("PORT")+"/"+productConfig.getString("CONTEXT"));
                            productConfig.put("TARGET_URL", productConfig.getString("PROTOCOL").toLowerCase()+"://"+productConfig.getString("HOST")+":"+productConfig.getString("PORT"));
                            productConfig.put("CONFIG_PROTOCOL", contextConfig.getJSONObject("CONFIG").getString("PROTOCOL"));
                            productConfig.put("CONFIG_PORT", contextConfig.getJSONObject("CONFIG").getString("PORT"));
                            productConfig.put("CONFIG_HOST", contextConfig.getJSONObject("CONFIG").getString("HOST"));
                            productSettings.put("ADSSP_CONTEXT_CONFIG", productConfig);
                        }else if(productConfig.getString("PRODUCT_ID").equalsIgnoreCase("1")){
                            //For AD360 target url settings
                            productSettings.put("AD360_TARGET_URL", productConfig.getString("PROTOCOL").toLowerCase()+"://"+productConfig.getString("HOST")+":"+productConfig.getString("PORT"));
                        } 
                     }
                }
              
                
                // Port entries run after context entries, so a product 1 port entry overwrites any
                // AD360_TARGET_URL set from context config.
                JSONArray configArrayPort = portConfig.getJSONArray("CONFIG");
                for(int i = 0; i < configArrayPort.length(); i++) {
                    JSONArray productConfigArray = configArrayPort.getJSONObject(i).getJSONArray("PRODUCT_CONFIG");
                    // Only the first PRODUCT_CONFIG element of each port entry decides its product
                    // id and supplies its target URL.
                    if((productConfigArray.getJSONObject(0).getString("PRODUCT_ID").equalsIgnoreCase("4")) && configArrayPort.getJSONObject(i).getBoolean("IS_ENABLED")) {
                        JSONObject adsspConfig = configArrayPort.getJSONObject(i);
                        // Port entries carry no host of their own, so the port configuration's
                        // shared HOST is copied in before building ACCESS_URL.
                        adsspConfig.put("HOST", portConfig.getString("HOST"));
                        productSettings.put("IS_PORT_CONFIGURED", true);
                        productSettings.put("NO_CONFIG", false);
                        adsspConfig.put("ACCESS_URL", adsspConfig.getString("PROTOCOL").toLowerCase()+"://"+adsspConfig.getString("HOST")+":"+adsspConfig.getString("PORT"));
                        adsspConfig.put("TARGET_URL", productConfigArray.getJSONObject(0).getString("PROTOCOL").toLowerCase()+"://"+productConfigArray.getJSONObject(0).getString("HOST")+":"+productConfigArray.getJSONObject(0).getString("PORT"));
                        productSettings.put("ADSSP_PORT_CONFIG", adsspConfig);
                    }else if(productConfigArray.getJSONObject(0).getString("PRODUCT_ID").equalsIgnoreCase("1")){
                        //For AD360 target url settings
                        productSettings.put("AD360_TARGET_URL", productConfigArray.getJSONObject(0).getString("PROTOCOL").toLowerCase()+"://"+productConfigArray.getJSONObject(0).getString("HOST")+":"+productConfigArray.getJSONObject(0).getString("PORT"));
                    }
                }
            }            
        }          
     } catch (Exception e){
            // Caught here so the response below is still written.
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, productSettings.toString());
   }
}
