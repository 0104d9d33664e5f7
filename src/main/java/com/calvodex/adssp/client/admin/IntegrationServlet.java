/*
 * Handles admin requests that read, save and remove integration settings for other products and
 * for syslog, Splunk and HIBP, and writes a JSON result to the response. Each public request
 * method picks a branch from PRODUCT_NAME, either a key of IntegrationHandler.ME_PRODUCTS or one
 * of the fixed names, and reports a resource-bundle key under "sSTATUS" for success or "eSTATUS"
 * for failure. For a mapped product, an update runs fillMEProductsForm, then saveAddOnSettings,
 * which configures the remote product over HTTP and stores the row. For one product it then runs
 * updateProductDetails, which registers this server with that product and starts a background
 * database sync. The only shared state is the single lazily created instance returned by
 * getInstance.
 */
package com.calvodex.adssp.client.admin;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.adssp.server.admin.IntegrationHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IntegrationServlet {

	private static Logger logger = Logger.getLogger(ConnectionServlet.class.getName());
	
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a reference before
	 * construction has finished.
	 */
	private static volatile IntegrationServlet instance = null; 
	
	/**
	 * Double-checked locking: the unsynchronized null test skips the lock once the instance
	 * exists, and the second test inside the lock stops two racing threads from each creating one.
	 */
	public static IntegrationServlet getInstance()
	{
		if(instance == null)
		{
	        synchronized(IntegrationServlet.class)
	        {
	        	if(instance == null)
	        	{
	        		instance = new IntegrationServlet();
	        	}
	        }
		}
		return instance;
	}
	
	
	/**
	 * Method which used to get Product settings details from server side 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getProductSettings(HttpServletRequest request ,HttpServletResponse response)throws Exception{
		// With no PRODUCT_NAME, or a name no branch matches, the response still holds
		// PRODUCT_SETTINGS as an empty object.
		JSONObject responseObj = new JSONObject();
		try{
			JSONObject productDetails = new JSONObject();
			if(request.getParameter("PRODUCT_NAME") != null)
			{
				String productName = request.getParameter("PRODUCT_NAME");
				// A key found in ME_PRODUCTS wins over the fixed names below, and its mapped
				// value, not the request name, is passed to getAddOnList.
				if(IntegrationHandler.ME_PRODUCTS.get(productName) != null){
					productDetails =  IntegrationHandler.getAddOnList((String) IntegrationHandler.ME_PRODUCTS.get(productName));
				}
				else if(productName.equalsIgnoreCase("syslog")){
					IntegrationHandler.fillSyslogSettings(productDetails);
				}
				else if(productName.equalsIgnoreCase("splunk")){
					IntegrationHandler.fillSplunkSettings(productDetails);
				}
				else if(productName.equalsIgnoreCase("hibp")){
					productDetails.put("IS_HIBP_ENABLED", PPEHandler.isHIBPEnabled());
				}
			}
			responseObj.put("PRODUCT_SETTINGS", productDetails);
		}catch(Exception ex){
			// On failure only the error key is returned and PRODUCT_SETTINGS is absent.
			responseObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			ex.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	/**
	 * Method which used to update Product details in servers
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void updateProductSettings(HttpServletRequest request ,HttpServletResponse response)throws Exception{
		JSONObject responseObj = new JSONObject();
		try{
			JSONObject requestObj = new JSONObject();
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObj);
			// Only the nested catch below changes this status, and the error check further down
			// still reports such a failure under eSTATUS.
			String status = "sSTATUS";
			String message = "adssp.admin.general.server_settgs.success_con_updated";
			if(requestObj.has("PRODUCT_NAME")){
				String productName = requestObj.getString("PRODUCT_NAME");
				if(IntegrationHandler.ME_PRODUCTS.get(productName) != null){
					
					// PRODUCT_NAME is replaced with the mapped name because saveAddOnSettings
					// reads it as the stored product name.
					requestObj.put("PRODUCT_NAME", IntegrationHandler.ME_PRODUCTS.get(productName));
					// Must run before saveAddOnSettings, which reads SERVER_NAME and SERVER_PORT,
					// and this call copies them from HOST and PORT.
					fillMEProductsForm(requestObj);
					message = saveAddOnSettings(request, requestObj);
					String pName = (String) IntegrationHandler.ME_PRODUCTS.get(productName);
					// By this point saveAddOnSettings has already stored the row, so a failed
					// remote registration is reported as an error while the saved settings remain.
					try {
						if("CalvoDex ADManager Plus".equalsIgnoreCase(pName)){
							JSONObject details = new JSONObject();
							details.put("PROTOCOL", requestObj.getString("PROTOCOL"));
							details.put("HOST", requestObj.getString("HOST"));
							details.put("PORT", requestObj.getInt("PORT"));
							details.put("PRODUCT_ID", CommonUtil.getProductId(pName));
							details.put("UPDATE_TYPE", "add");
							updateProductDetails(request, details);
						}
					} catch (Exception e) {
						e.printStackTrace();
						status = "eSTATUS";
						message = e.getMessage() != null ? e.getMessage() : "adssp.admin.integration.admanager_failure";
					}
					
				}
				else if(productName.equalsIgnoreCase("syslog")){
					message = IntegrationHandler.saveSyslogSettings(requestObj);
					// CONFIG_ID is echoed back only when the request object holds one after the
					// save call.
					if (requestObj.has("CONFIG_ID")) {
					responseObj.put("CONFIG_ID", requestObj.getString("CONFIG_ID"));
					}
				}
				else if(productName.equalsIgnoreCase("splunk")){
					message = IntegrationHandler.saveSplunkSettings(requestObj);
					if (requestObj.has("CONFIG_ID")) {
					responseObj.put("CONFIG_ID", requestObj.getString("CONFIG_ID"));
					}
				}
				else if(productName.equalsIgnoreCase("hibp")){
					message = saveHIBP(requestObj);
				}
				// Any message other than these four success keys is thrown, so the outer catch
				// reports it under eSTATUS; for example a failed HIBP read-back gives
				// {"eSTATUS":"adssp.common.text.unexpected_error"}. A missing or unmatched
				// PRODUCT_NAME keeps the default success key.
				if(!(message.equalsIgnoreCase("adssp.admin.general.server_settgs.success_con_updated")
						|| message.equalsIgnoreCase("adssp.admin.general.server_settgs.success_updated")
						|| message.equalsIgnoreCase("adssp.common.text.enable_success")
						|| message.equalsIgnoreCase("adssp.common.text.disable_success"))){
					throw new Exception(message);
				}
			}
			responseObj.put(status, message);
		}catch(Exception ex){
			// The exception message is itself a bundle key or an already formatted text, and it
			// becomes the error value.
			responseObj.put("eSTATUS", ex.getMessage());
			ex.printStackTrace();
		}
		
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	
	/**
	 * Method which used to remove Configuration from jumpTo Database
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void removeProductSettings(HttpServletRequest request ,HttpServletResponse response)throws Exception{
		JSONObject responseObj = new JSONObject();
		try{
			JSONObject requestObj = new JSONObject();
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObj);
			String status = "sSTATUS";
			String message = "adssp.common.text.success_deleted";
			// Without PRODUCT_NAME nothing is removed and the response is an empty JSON object.
			if(requestObj.has("PRODUCT_NAME")){
				String productName = request.getParameter("PRODUCT_NAME");
				if(IntegrationHandler.ME_PRODUCTS.get(productName) != null)
				{
					String pName = (String) IntegrationHandler.ME_PRODUCTS.get(productName);
					
					// Removal order: workflow configurations first, then a "remove" notice to the
					// remote product, then the local add-on row. A failed notice is only printed,
					// so the local row is deleted anyway.
					if(pName != null && pName.contains("ADManager Plus")){
						WorkflowConfigHandler.removeWorkflowConfigurations();
						JSONObject details = new JSONObject();
						details = JumpToHandler.getProductSettings(pName);
						Iterator it = details.keys();
						// Only the first entry of the stored settings is used for the removal
						// notice.
						if(it.hasNext()){
							JSONObject settings = details.getJSONObject((String) it.next());
							settings.put("UPDATE_TYPE", "remove");
							try {
								IntegrationServlet.updateProductDetails(request, settings);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						IntegrationHandler.deleteAddOnRow(pName);	
					}
					else if(pName != null && pName.contains("CalvoDex ServiceDesk Plus")){
						JumpToHandler.removeSettings("CalvoDex ServiceDesk Plus");
						IntegrationHandler.disableSDPTicket();
					}
				}else if(productName.equalsIgnoreCase("syslog") || productName.equalsIgnoreCase("splunk")){
					// getString throws when CONFIG_ID is absent, and that throw, like every other
					// failure here, ends in the single unable_to_remove response.
					String configId = requestObj.getString("CONFIG_ID");
					if (configId == null) throw new Exception("adssp.admin.integration.unable_to_remove");
					try{
						LogForwardHandler.getInstance().removeSyslogConfig(Long.parseLong(configId));
					}catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
				}
				responseObj.put(status, message);
			}
			
		}catch(Exception ex){
			// Every failure in this method collapses into the same error key.
			responseObj.put("eSTATUS", "adssp.admin.integration.unable_to_remove");
			ex.printStackTrace();
		}
		
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	
	/**
	 * Method which used to fill ME add on form details
	 * @param requestObj
	 */
	public void fillMEProductsForm(JSONObject requestObj)
	{
		// Copies HOST and PORT into the SERVER_NAME and SERVER_PORT fields that saveAddOnSettings
		// expects and blanks the credentials. Errors are only printed; if PORT is not an integer,
		// SERVER_PORT stays unset and saveAddOnSettings then fails reading it.
		try{
			if(requestObj.has("HOST")){
				requestObj.put("SERVER_NAME", requestObj.getString("HOST"));
			}
			if(requestObj.has("PORT")){
				requestObj.put("SERVER_PORT", requestObj.getInt("PORT"));
			}
			requestObj.put("USERNAME", "");
			requestObj.put("PASSWORD", "");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Method which used to update product details in servers
	 * @param details
	 */	
	
	public static void updateProductDetails(HttpServletRequest request,JSONObject details)throws Exception{
		// Calls the remote product's UpdateProductDetails servlet at PROTOCOL, HOST and PORT from
		// details, and sends this server's own scheme, host, port and context so that product can
		// reach back. PRODUCT_ID is required; without UPDATE_TYPE the call is an "add".
		try{
			Long productId = details.getLong("PRODUCT_ID");
			String protocol = details.getString("PROTOCOL"); 
			String host = details.getString("HOST");
			int port = details.getInt("PORT");
			String context = "";
			String updateType = details.has("UPDATE_TYPE") ? details.getString("UPDATE_TYPE") : "add";
			// HOST carries the local machine name, while SERVER_NAME carries the name the client
			// used to reach this server.
			String localHostName = InetAddress.getLocalHost().getHostName();
			//Need to update if context present in http-post url
			StringBuilder apiUrl=CommonUtil.constructURL(protocol,host,port, context,"/servlet/UpdateProductDetails");
			Properties params= new Properties();
			params.put("INTEGRATED_PRODUCT_NAME",CommonUtil.getProductName());
			params.put("PROTOCOL",request.getScheme());
			params.put("HOST",localHostName);
			params.put("SERVER_NAME",request.getServerName());
			params.put("PORT",request.getServerPort());
			params.put("CONTEXT", request.getContextPath());
			params.put("UPDATE_TYPE",updateType);
			// The list of sync events is sent only when adding or refreshing, not when removing.
			if (!updateType.equalsIgnoreCase("remove")) {
				params.put("EVENTS",DBSyncModulesContainer.getExistingEvents().toString());
			}
			params.put("HANDSHAKE_KEY",RestAPIKey.getKey());

			// The API id is looked up per product, so each remote product has its own registered
			// UPDATE_PRODUCT_DETAILS entry.
			Long apiId = RestAPIUtil.getAPIId(productId, "UPDATE_PRODUCT_DETAILS");
			RestAPI api = new RestAPI();
			api.execute(apiId, apiUrl, params);
			// Only the response text "Success", compared ignoring case, counts as accepted;
			// anything else becomes the failed_integrate key.
			if (api.getResponseText().equalsIgnoreCase("Success")) 
			{
				// The subscription record and database synchronization run on a separate thread,
				// so the HTTP response does not wait for the sync and sync errors are only
				// printed.
				class Action extends Thread
				{
					Long productId;
					
					public Action(Long productId) 
					{
						this.productId = productId;
					}
					
					public void run()
					{
						try
						{
							DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(), "0");
							DBSynchronizer db = new DBSynchronizer();
							db.synchronize();
						} 
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				Action acn= new Action(productId);
				acn.start();	
			}
			else
			{
				throw new Exception("ads.admin.integration_settings.message.failed_integrate");
			}
		}catch(Exception ex){
			// Every failure is rethrown as a plain exception holding only a message key, falling
			// back to failed_integrate when the original had no message.
			String errMsg = ex.getMessage() != null ? ex.getMessage() : "ads.admin.integration_settings.message.failed_integrate";
			throw new Exception(errMsg);
		}
	}
	
	/**
	 * Method to save add-on settings
	 * @param request
	 * @param jumpToSettings : jumpToSettings details updated to DB
	 * @return String (message) - message after modifying Db
	 * @throws Exception
	 */
	public static String saveAddOnSettings(HttpServletRequest request , JSONObject jumpToSettings)throws Exception
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String pdtName = jumpToSettings.getString("PRODUCT_NAME");
		String protocol =  jumpToSettings.getString("PROTOCOL");
		String hostName =  jumpToSettings.getString("SERVER_NAME");
		Integer portNo =  jumpToSettings.getInt("SERVER_PORT");
		
		Properties p = new Properties();
		// The default is the timed-out key, and it stays so unless a store succeeds; the check at
		// the end turns it into a formatted error.
		String message = "adssp.admin.settings.connection.config_other_prod_timed_out";
		// With ACCESS_URL present, the context comes from CONTEXT or is split off the host; for
		// example SERVER_NAME "srv01/app" gives host "srv01" and context "/app".
		if(request.getParameter("ACCESS_URL") != null )
		{
			String context = request.getParameter("CONTEXT") != null ? request.getParameter("CONTEXT") : "";
			
			if(context.equals(""))
			{
				int index = hostName.indexOf("/");
				if(index >= 0)
				{
					context = hostName.substring(index);
					hostName = hostName.substring(0, index);
				}
			}
			
			p.put("CONTEXT", context);
			p.put("IS_ACCESS_URL", true);
		}
		
		// The port is range-checked before any network call, so 0 or 70000 fails at once with
		// port_out_of_range.
		if(portNo<=0 || portNo>65535)
		{
			throw new Exception("adssp.admin.general.connection.port_out_of_range");
		}
		else
		{
			p.put("productName",pdtName);
			p.put("HOST",hostName);
			p.put("PORT",portNo);
			p.put("USERNAME", "");
			p.put("PASSWORD", "");
			p.put("TECHNICIAN_KEY",(jumpToSettings.has("API_KEY")) ? jumpToSettings.get("API_KEY") : "");
			p.put("PROTOCOL", protocol);
			BufferedInputStream is = null;
			HttpURLConnection connection=null;
			ByteArrayOutputStream bos = null;
			try{
				String serverhost = request.getServerName();
				// "localhost" is replaced with this machine's name so the remote product receives
				// a name it can call back.
				if(serverhost.equals("localhost")){
					serverhost = InetAddress.getLocalHost().getHostName();
				}
				int serverport = request.getServerPort();
				String serverProtocol=request.getRequestURL().toString();
				if(serverProtocol.contains(":")){
					serverProtocol = serverProtocol.substring(0, serverProtocol.indexOf(":")).toLowerCase();
				}
				// For the three listed product names the remote ProductConfig servlet is called
				// with this server's host, port and protocol; every other product is stored
				// locally without a remote call.
				if("CalvoDex ADManager Plus".equalsIgnoreCase(pdtName) || "CalvoDex Exchange Reporter Plus".equalsIgnoreCase(pdtName) || "CalvoDex ADAudit Plus".equalsIgnoreCase(pdtName)){
					String invokeServlet = protocol+"://"+hostName+":"+portNo+"/servlet/ProductConfig?host="+serverhost+"&port="+serverport+"&protocol="+serverProtocol+"&product=";
					String[] productNames = {URLEncoder.encode("CalvoDex ADSelfService Plus","UTF-8"),"ADSelfServicePlus"};
					// Two spellings of the product name are tried in turn, and the loop stops at
					// the first that gets "Successfully Configured." and also replaces the stored
					// row.
					for (int i=0;i<productNames.length;i++) {
						logger.log(Level.INFO,"invoking servlet : "+invokeServlet+productNames[i]);
						URL urlObj = new URL(invokeServlet+productNames[i]);
						connection = (HttpURLConnection) urlObj.openConnection();
						connection.setDoInput(true);
						connection.setDoOutput(true);
						connection.setRequestMethod("GET");
						connection.connect();
						BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						StringBuilder sb = new StringBuilder();
						String line = null;
						try {
							while ((line = rd.readLine()) != null) {
							  sb.append(line);
							}
						} finally {
							rd.close();
							connection.disconnect();
						}
						String serverResponse = sb.toString();
						if("Successfully Configured.".equalsIgnoreCase(serverResponse)){
							// The old row is deleted before adding, and the && means the add runs
							// only when the delete returned true.
							if(IntegrationHandler.deleteAddOnRow(pdtName) && IntegrationHandler.addProductDetails(pdtName, p)){
								message = "adssp.admin.general.server_settgs.success_con_updated";
								break;
							}
						}
					}
				}else{
					if(IntegrationHandler.addProductDetails(pdtName, p))
					{
						message = "adssp.admin.general.server_settgs.success_con_updated";
					}
					logger.log(Level.INFO,"Local Host : "+serverhost+" : Local Port : "+serverport+" : Local protocol : "+serverProtocol);
				}
			}
			catch(UnknownHostException hostEx){
				hostEx.printStackTrace();
				throw new Exception("adssp.admin.general.server_settgs.not_find_host"); 
			}catch(ConnectException conEx){
				conEx.printStackTrace();
				String errMsg = "adssp.admin.settings.connection.config_other_prod_timed_out";
				throw new Exception(MessageFormat.format(rb.getString(errMsg), hostName ));
			}catch(Exception e){
				e.printStackTrace();
				if("adssp.admin.connection.api_key_not_found".equalsIgnoreCase(e.getMessage())){
					throw new Exception("adssp.admin.connection.api_key_not_found");
				}
				throw new Exception("adssp.admin.settings.connection.config_other_prod_timed_out");
			}
			finally {
				com.calvodex.adssp.server.util.CommonUtil.closeResources(new Object[] { is, bos });
				if(connection != null) connection.disconnect();
			}
			// Reached when no remote attempt or local store succeeded; the bundle text is
			// formatted with the host name and thrown.
			if("adssp.admin.settings.connection.config_other_prod_timed_out".equals(message))
			{
				message = MessageFormat.format(rb.getString("adssp.admin.settings.connection.config_other_prod_timed_out"), hostName);
				throw new Exception(message);
			}
		}
		return message;
	}
	
	/**
	 * Requests the opposite of HIBP_STATUS, so a missing or false flag asks to enable it, then
	 * reads the status back. A read-back that differs from the request yields unexpected_error;
	 * otherwise the enable or disable success key is returned.
	 */
	public static String saveHIBP(JSONObject requestObj) throws Exception{
		String status = "";
		 Boolean isHIBPEnabled = !requestObj.optBoolean("HIBP_STATUS");
		 PPEHandler.updateHIBPStatus(isHIBPEnabled);
		 if(!PPEHandler.isHIBPEnabled() == isHIBPEnabled){
			 status = "adssp.common.text.unexpected_error";
		 }else{
			 status = isHIBPEnabled ? "adssp.common.text.enable_success" : "adssp.common.text.disable_success";
		 }				
		 return status;
	}
}
