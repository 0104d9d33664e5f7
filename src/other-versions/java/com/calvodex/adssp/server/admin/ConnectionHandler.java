/*
 * Reads and saves connection settings for outbound proxying and for integrated products, and calls
 * the SDP request API over HTTP. Proxy values come from the ADSProxySettings table. Product
 * entries come from and go back through JumpToHandler. addProductDetails checks a product before
 * saving it: for SDP it makes a test call through testSDPConnection, which uses callSDPAPI. For
 * other products it fetches a version endpoint. callSDPAPI reports its outcome in a Properties
 * object with STATUS and MESSAGE keys. Most errors are printed and swallowed, so callers see only
 * an empty or partial result, false or null.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionHandler {
	
	private static Logger logger = Logger.getLogger(ConnectionHandler.class.getName());
    
    /**
     * Column names read from the stored proxy row; each one becomes a key of the JSON that
     * getProxySettings returns.
     */
    public final static String[] PROXY_PARAMS = new String[]{"SERVER_NAME","PORT","USER_NAME","PASSWORD"};
    
    // JumpTo config
    public final static String HOST = "HOST";
    /**
     * These names serve as keys both in the product settings JSON and in the Properties passed to
     * and returned by the add-on methods.
     */
    public final static String PORT = "PORT";
    public final static String PROTOCOL = "PROTOCOL";
    public final static String CONTEXT = "CONTEXT";
    public final static String PRODUCT_NAME = "PRODUCT_NAME";
    public final static String PRODUCT_ID = "PRODUCT_ID";
    
    /** getProxySettings - method to get the current proxy parameters which were configured by the user.
     * @return JSONObject - the proxy parameters. Params with no stored value will be "".*/
    public static JSONObject getProxySettings(){
    	JSONObject json = new JSONObject();
		try {
            // A null criteria fetches the whole table; getRow then takes a single row from it.
            DataObject obj = CommonUtil.getPersistence().get("ADSProxySettings", (Criteria) null);
            // With an empty table the result is {} rather than keys set to "".
            if (!obj.isEmpty()) {
            	Row r = obj.getRow("ADSProxySettings");
    			
    			for (String key : PROXY_PARAMS) {
    				String rowValue = (String) r.get(key);
    				json.put(key, rowValue != null ? rowValue : "");
    			}
                
            }
        }
        catch (Exception e) {
            // On failure the caller gets whatever keys were put before the exception.
            e.printStackTrace();
        }
		
        return json;
    }
    
    /** updateProxySettings - method to test and update the proxy settings
     * @param JSONObject - the key - value pairs which needs to be updated
     * @throws Exception */
    public static void updateProxySettings(JSONObject proxySettings) throws Exception {
    	// If the test throws, setProxySettings is never reached, so settings that fail the test
    	// are not stored.
    	ProxyHandler.testConnection(proxySettings);
    	ProxyHandler.setProxySettings(proxySettings);
    }
    
    /** testSDPConnection - Checks whether ServiceDesk Plus can be reached with the given settings and technician key
     * @param JSONObject - productSettings
     * @param String - technicianKey
     * @return boolean - true if configuration is valid */
    public static boolean testSDPConnection(JSONObject productSettings, String technicianKey) throws Exception {
    	try {
    		Properties prop = new Properties();
    		// Because URLSTRING is set, callSDPAPI appends "/sdpapi/request" to this base URL
    		// instead of using the stored product entry.
    		String url = CommonUtil.constructURL(productSettings).toString();
    		prop.setProperty("URLSTRING", url);
    		prop.setProperty("TECHNICIAN_KEY", technicianKey);
    		prop.setProperty("OPERATION_NAME", "GET_REQUESTS");
    		// Asks for at most one request, starting at offset zero, just to check that the key is
    		// accepted.
    		prop.setProperty("mailText", "{\r\n    \"operation\": {\r\n        \"details\": {\r\n            \"from\": \"0\",\r\n            \"limit\": \"1\",\r\n            \"filterby\": \"All_Requests\"\r\n        }\r\n    }\r\n}");
    		Properties resultProp = ConnectionHandler.callSDPAPI(prop);
    		
    		if (resultProp.getProperty("MESSAGE").equalsIgnoreCase("failed") && resultProp.getProperty("MESSAGE").equals("")) {
    			return false;
    		}
    		
    		// callSDPAPI sets STATUS to "success" only for HTTP 200.
    		String status = resultProp.getProperty("STATUS");
			if (!status.equalsIgnoreCase("success")) {
				return false;
			}
			
			String result = resultProp.getProperty("MESSAGE");
			JSONObject jsonResult = new JSONObject(result);
			// The API's own verdict is in operation.result.status inside the response body.
			jsonResult = jsonResult.getJSONObject("operation").getJSONObject("result");
			if (!jsonResult.getString("status").equalsIgnoreCase("success")) {
				// This exception is caught just below, where its message is matched against the
				// known key errors.
				throw new Exception(jsonResult.getString("message"));
			}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		// Key errors become message-key exceptions for the caller; every other failure ends in
    		// false.
    		if (e.getMessage().toLowerCase().contains("authentication failed")) {
    			throw new Exception("adssp.admin.connection.api_key_not_found");
    		}
    		else if (e.getMessage().contains("Technician does not have permissions to view requests")) {
    			throw new Exception("adssp.admin.connection.api_key_access_denied");
    		}
    		return false;
    	}
    	
    	return true;
	}
    
 

	/**
	 * Posts one form-encoded operation to the SDP request endpoint. The input comes from prop:
	 * OPERATION_NAME, mailText and optionally URLSTRING, URL and TECHNICIAN_KEY. Exceptions are
	 * caught and reported as STATUS "failed", with a message key or an empty MESSAGE.
	 */
	public static Properties callSDPAPI(Properties prop) {
		Properties resultProp = new Properties();
    	HttpURLConnection conn = null;
    	BufferedReader rd = null;
    	OutputStreamWriter wr = null;
		try {
	    	URL url = null;
	    	int responseCode = 0;

	    	
	    	String technicianKey = null;
	    	Long productId = CommonUtil.getProductId("CalvoDex ServiceDesk Plus");
	    	JSONObject productJSON = JumpToHandler.getProductSettings("CalvoDex ServiceDesk Plus");

	    	Iterator<?> keys = productJSON.keys();
	    	String productKey = "";
    		// Leaves productKey holding the last key of productJSON; with one configured entry,
    		// that is its key.
    		while( keys.hasNext() ) {
    			productKey = (String) keys.next();
    		}
    		// The stored key is the default; a TECHNICIAN_KEY in prop overrides it.
    		technicianKey = CommonUtil.getProductParamValue(productId, "TECHNICIAN_KEY");	
    		
    		if(prop.get("TECHNICIAN_KEY") != null){
		 		technicianKey = prop.getProperty("TECHNICIAN_KEY");
		 	}
    		// Goes on only if a URL source exists (a stored entry or URLSTRING) and a key is
    		// known.
    		if((productJSON.length() != 0 || prop.get("URLSTRING") != null) && technicianKey != null){
		 		
				// The URL property is used only when URLSTRING is absent; with URLSTRING the path
				// is always "/sdpapi/request".
				String sdpUrl = prop.getProperty("URL");
		 		if(sdpUrl == null){
		 			sdpUrl = "/sdpapi/request";
		 		}
		 		String urlString = "";
		 		if(prop.get("URLSTRING") != null){
		 			urlString = prop.getProperty("URLSTRING") + "/sdpapi/request";
		 		}
		 		else{
		 			JSONObject productSettings = (JSONObject) productJSON.getJSONObject(productKey);
		 			urlString = productSettings.get("PROTOCOL")+"://"+productSettings.get("HOST")+":"+productSettings.get("PORT")+sdpUrl;
		 		}
		 		url = new URL(urlString);
		         
		        String operationName = prop.getProperty("OPERATION_NAME");
		 		
		         try {
					conn = (HttpURLConnection)url.openConnection();
					conn.setDoOutput( true );
					conn.setDoInput( true );
					conn.setUseCaches ( false );
					// Opening the output stream makes the connection, so unreachable hosts fail
					// here and return unable_to_connect_sdp.
					wr = new OutputStreamWriter(conn.getOutputStream());	//throws UnknownHostException
					// Only INPUT_DATA is URL-encoded; the operation name and the key are written
					// as they are.
					wr.write("OPERATION_NAME="+operationName+"&TECHNICIAN_KEY="+technicianKey+"&format=json&INPUT_DATA="+URLEncoder.encode(prop.getProperty("mailText"),"UTF-8"));
					wr.flush();
				} 
		         catch (Exception e) {
		        		e.printStackTrace();
		        		resultProp.setProperty("STATUS", "failed");
			 			resultProp.setProperty("MESSAGE", "adssp.reports.unable_to_connect_sdp");
		 				return resultProp;
				}
		        
		        responseCode = conn.getResponseCode();
		        
		        logger.log(Level.INFO, "response code:"+responseCode);
		        InputStream isr = null;
		        // Non-2xx responses are read from the error stream, so their body is still
		        // captured.
		        if (responseCode < 200 || responseCode >= 300) {
					isr = ((HttpURLConnection) conn).getErrorStream();
				}
				else {
					isr = conn.getInputStream();
				}
				
		        // Lines are joined without separators, which is harmless for a JSON body.
		        rd = new BufferedReader(new InputStreamReader(isr));
		        String line = null;
		        StringBuilder result = new StringBuilder("");
		        while ((line = rd.readLine()) != null) {
		        	result.append(line);
		        }

				String response = result.toString();
				
				logger.log(Level.INFO, "response:"+response);
				
				// Only exactly 200 counts as success; any other code, even another 2xx, gives
				// "failed" with the body as MESSAGE.
				if(responseCode == 200 ){
					resultProp.setProperty("STATUS", "success");
					resultProp.setProperty("MESSAGE", result.toString());
		        }
				else{
					resultProp.setProperty("STATUS", "failed");
					resultProp.setProperty("MESSAGE", result.toString());
		        }
			}
		    else{
		    	logger.log(Level.INFO, "Service Desk Plus not configured");
		        resultProp.setProperty("STATUS", "failed");
	 			resultProp.setProperty("MESSAGE", "adssp.reports.sdp_not_configured");
		    }
		}
		catch (Exception e) {
			e.printStackTrace();
			resultProp.setProperty("STATUS", "failed");
 			// An empty MESSAGE marks a failure other than connecting or missing configuration.
 			resultProp.setProperty("MESSAGE", "");
		}
		finally {
			// Each close is in its own try, so a failing close does not skip the others or the
			// disconnect.
			try {
				if (wr != null) {
					wr.close();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (rd != null) {
					rd.close();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return resultProp;
		
	}
	/** getAddOnList - method to get the  Add On parameters which were configured by the user.
     * @return the Details */
    public static JSONArray getAddOnList(ArrayList productList){
    	// Returns display rows for the integrated products whose names appear in productList, with
    	// PROTOCOL upper-cased.
    	JSONArray list = new JSONArray();
		try {
			String productName ;
			JSONObject integratedProducts = JumpToHandler.getProductSettingsWOP();
			Iterator it = integratedProducts.keys();
			JSONObject settings;
			while(it.hasNext()){
				String key = (String)it.next();
				settings = integratedProducts.getJSONObject(key);
				// Entries without IS_INTEGRATED are skipped.
				if(settings.has("IS_INTEGRATED")){
					productName = settings.getString(PRODUCT_NAME);
					if (productList.contains(productName)) {
						JSONObject p = new JSONObject();
						p.put(PRODUCT_ID, settings.getString(PRODUCT_ID));
						p.put(HOST, settings.getString("HOST"));
						p.put(PORT, (Integer)settings.get(PORT));
						p.put(PROTOCOL, settings.getString(PROTOCOL).toUpperCase());
						p.put("PRODUCT_NAME", productName);
						list.put(p);
					}
				}
			}
			
		}
        catch (Exception e) {
            // On an error, such as a PORT that is not an Integer, the entries already collected
            // are still returned.
            e.printStackTrace();
    }
	return list;

    }
	/** getAddOnRow - method to get the  Add On parameters which were configured by the user.
     * @return the Details */
    public static Properties getAddOnRow(String productName){
    	// Stays null if no integrated entry exists; with several entries, the last one processed
    	// wins.
    	Properties p = null;
		try {
			JSONObject integratedProducts = JumpToHandler.getProductSettings(productName);
			Iterator it = integratedProducts.keys();
			JSONObject settings;
			while(it.hasNext()){
				String key = (String)it.next();
				settings = integratedProducts.getJSONObject(key);
				if(settings.has("IS_INTEGRATED")){
					p = new Properties();
					p.put(HOST, settings.getString("HOST"));
					p.put(PORT, (Integer)settings.get(PORT));
					p.put(PROTOCOL, settings.getString(PROTOCOL));
					p.put("productName", settings.getString(PRODUCT_NAME));
					// getString throws when CONTEXT is absent, so p is returned holding the first
					// four keys and no CONTEXT.
					p.put(CONTEXT, settings.getString(CONTEXT));
				}
			}
		}
        catch (Exception e) {
            e.printStackTrace();
    }
	return p;

    }
    /** deleteAddOnRow - method to Delete the  given Add On  value.
     * @return boolean */
     public static boolean  deleteAddOnRow(String pdtName){
    	// true only if removeSettings returns without throwing.
    	boolean deleted = false;
		try {
			JumpToHandler.removeSettings(pdtName);
			deleted = true;
		}
        catch (Exception e) {
            e.printStackTrace();
    }
	return deleted;
     }
     
     /** addProductDetails - method to add the configuration details of an integrated product
     * @param String productName
     * @param Properties prop
     * @return boolean - true if configuration is valid */
     public static boolean addProductDetails(String productName, Properties prop) throws Exception {
    		// Validates and saves one product's settings; the result is true only when the
    		// settings were checked and stored.
    		boolean status = false;
    		try {
    			JSONObject productSettings;
    			Long productId = null;
   				// A null name or an unknown product id leaves status false and stores nothing.
   				productId = productName != null ? CommonUtil.getProductId(productName) : null;
    			if (productId != null) {
   					productSettings = new JSONObject();
   					productSettings.put(PRODUCT_ID, productId);
					// PROTOCOL is stored lower-cased; PORT in prop must be an Integer, or the cast
					// fails and the method returns false.
					productSettings.put(PROTOCOL, ((String)prop.getProperty("PROTOCOL")).toLowerCase());
					productSettings.put(HOST, prop.getProperty("HOST"));
					productSettings.put(PORT, (Integer) prop.get("PORT"));
					if(prop.get(CONTEXT) != null){
						productSettings.put(CONTEXT, prop.get(CONTEXT));
					}
					productSettings.put("INTEGRATED_PRODUCT_NAME",CommonUtil.getProductName());
					Boolean isAccessUrl = (prop.containsKey("IS_ACCESS_URL") ? (Boolean) prop.get("IS_ACCESS_URL"): false);
   					// The ADSelfService product skips the connection test; every other product
   					// must pass JumpToHandler.testConnection.
   					if("CalvoDex ADSelfService Plus".equalsIgnoreCase(productName) || JumpToHandler.testConnection(productSettings,false)){
   						if(productName.equalsIgnoreCase("CalvoDex ServiceDesk Plus")){
   							// An empty key skips the API test, and the settings are saved without
   							// a key; a non-empty key is saved only after testSDPConnection
   							// succeeds.
   							if(!prop.getProperty("TECHNICIAN_KEY").equalsIgnoreCase("") &&  !ConnectionHandler.testSDPConnection(productSettings, prop.getProperty("TECHNICIAN_KEY"))){
   								status = false;
   							} else {
   								// Removing first makes the add replace any existing entry for this
   								// product.
   								JumpToHandler.removeSettings(productName);
	   							JumpToHandler.addSettings(productSettings);
	   							if(!prop.getProperty("TECHNICIAN_KEY").equalsIgnoreCase("")){
	   								CommonUtil.setProductParamValue(productId.toString(), "TECHNICIAN_KEY", prop.getProperty("TECHNICIAN_KEY"));
	   							}
	   							status = true;
   							}
   						}
   						else{
   							JSONObject versionDetails = new JSONObject();
   							try {
   								if(!isAccessUrl) {
                            		StringBuilder url = new StringBuilder(productSettings.getString("PROTOCOL")).append("://")
                                            .append(productSettings.getString("HOST")).append(":")
                                            .append(productSettings.getString("PORT")).append(productSettings.optString("CONTEXT")+"/servlet/GetProductVersion");
                                    versionDetails = new JSONObject(RestAPIUtil.getConnectionResult(url.toString(),""));
   								}

                            }
                            catch (Exception e){
                                // If the version fetch fails, versionDetails stays empty, so the
                                // check below fails and status stays false.
                                e.printStackTrace();
                            }
   							// Saves only in access-URL mode, or when the remote product reports
   							// the same name, ignoring case.
   							if(isAccessUrl || (versionDetails.has("PRODUCT_NAME") && versionDetails.getString("PRODUCT_NAME").equalsIgnoreCase(productName))){
   								JumpToHandler.updateSettings(productSettings);
                                // Regenerates the QR configuration after the saved settings
                                // change.
                                AccessURLHandler.generateQrForSettingsConfiguration();
                                status = true;
   							}
   						}
   					}
   					
   				}
    				
   			}
   			 catch (Exception e) {
   				e.printStackTrace();
   				// Key-not-found and access-denied messages are passed on as they are, and
   				// connection refusal is mapped to a message key; any other error gives false.
   				if(e.getMessage().toLowerCase().contains("key_not_found")){
   					throw new Exception(e.getMessage());
   				}
   				else if(e.getMessage().toLowerCase().contains("access_denied")){
   					throw new Exception(e.getMessage());
   				}
   				else if(e.getMessage().toLowerCase().contains("connect_refused")){
   					throw new Exception("adssp.ember.connection.conenction_refused");
   				}
   			}
    		
    		
    		return status;
     }
}
