/*
 * Synchronizes password changes, password resets and account unlocks to a ServiceNow instance
 * through its sys_user table REST API, using HTTP Basic authentication with admin credentials read
 * from a details JSONObject. Each public operation sets the operation field and calls
 * authenticate, which looks up the target user with a GET and stores its sys_id and locked_out
 * value in instance fields. A follow-up POST with a PATCH override then updates that single
 * record. Outcomes are written as message keys into the shared status object under eSTATUS or
 * sSTATUS, which getStatus exposes; the lookup methods also throw with the eSTATUS text when they
 * do not succeed.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.servicenow;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSynchronizer;
import com.ning.http.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instances hold per-call state in status, operation, id, lockout_flag and urlConnection, and each
 * operation overwrites it. The id an update uses is therefore the one found by the authenticate
 * call just before it.
 */
public class ServiceNowHandler implements PasswordSynchronizer
{

	private static Logger logger = Logger.getLogger("IDMFLogger");
	
	
	/**
	 * Each entry holds a complete name=value query fragment, not just the value, so callers append
	 * it to a URL directly. With the defaults the entries are sysparm_input_display_value=true and
	 * sysparm_fields=sys_id,user_password,locked_out, with the loop leaving a trailing comma.
	 */
	static JSONObject QUERY_PARAMS = null;
	/**
	 * authenticate decides what the admin may do from which of user_password and locked_out come
	 * back in the record.
	 */
	static String[] SYSPARM_FIELDS = {"sys_id","user_password","locked_out"};
	static boolean SYSPARM_INPUT_DISPLAY_VALUE = true;
	static {
		try {
			String fields = new String();			
			QUERY_PARAMS = new JSONObject();
			QUERY_PARAMS.put("sysparm_input_display_value", "sysparm_input_display_value="+SYSPARM_INPUT_DISPLAY_VALUE);
			for(String s : SYSPARM_FIELDS) {
				fields += s+",";
			}
			QUERY_PARAMS.put("sysparm_fields", "sysparm_fields="+fields);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);			
		}
		
	}
	
	/**
	 * Only passwordOps and unlockUser replace this object, and only after a successful lookup.
	 * Otherwise keys left by earlier calls stay until they are overwritten.
	 */
	JSONObject status = new JSONObject();
	
	/**
	 * Forms part of every message key, as in idm.nonad.pwdsync.servicenow.password_reset_success.
	 * authenticate also reads it to decide which permissions are enough, and it keeps its last
	 * value until another entry method sets it.
	 */
	String operation = "config";
	/**
	 * sys_id of the single record matched by the last successful authenticate; it is appended to
	 * the table URL to address that record.
	 */
	String id ; 
	String lockout_flag ;
	String url;
	HttpURLConnection urlConnection;

	/**
	 * Copies the configured proxy host, port, user and password into JVM-wide system properties,
	 * so they affect every HTTPS connection in the process. An empty settings object leaves the
	 * existing properties unchanged. Failures are logged and recorded as proxy_error in eSTATUS
	 * but are not rethrown, so the request still goes ahead.
	 */
	public void setProxySettings() throws Exception{
		try {
			JSONObject proxySettings = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getProxySettings();			
			if(proxySettings.length() > 0){
		         System.getProperties().put("https.proxyHost", proxySettings.getString("SERVER_NAME"));
		         System.getProperties().put("https.proxyPort", proxySettings.getString("PORT"));				
		         System.getProperties().put("https.proxyUser", proxySettings.getString("USER_NAME"));
		         System.getProperties().put("https.proxyPassword", proxySettings.getString("PASSWORD"));
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Error in proxy setting(Service Now). {0}", e.getMessage());	
			status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.proxy_error");
		}
	}
	
	public String getServiceNowURL(String domain) {
		return System.getProperty("adssp.cloud.servicenow.url", "https://" + domain + ".service-now.com") + "/api/now/table/sys_user";
	}
	
	/**
	 * Does not set operation. changePassword and resetPassword set it first, so the message keys
	 * name the right operation.
	 */
	public void passwordOps(JSONObject details) throws Exception{

		DataOutputStream wr = null;
		
		try{
			if(authenticate(details)) {
				// Drops the keys authenticate left behind, which include eSTATUS values such as
				// config_password_sync even when it returned true, so that only this update's
				// outcome is reported. When authenticate returns false nothing is sent and its
				// eSTATUS stays.
				status = new JSONObject();
				String username = (String) details.get("USER_NAME");
				String adminpass = (String) details.get("PASSWORD");
				String enduser = (String) details.get("END_USER_NAME");
				String password = (String) details.get("NEW_PASSWORD");
				String domain = (String) details.get("DOMAIN_NAME");
				String userpass = username + ":" + adminpass;
				
				JSONObject data = new JSONObject();
				String authencode = "Basic " + new String(Base64.encode(userpass.getBytes()));
		        data.put("user_password", password);
		        urlConnection = (HttpURLConnection) new URL(getServiceNowURL(domain)+"/"+id+"?"+QUERY_PARAMS.getString("sysparm_fields")+"&"+QUERY_PARAMS.getString("sysparm_input_display_value")).openConnection();
		        // PATCH is sent as a POST with a method override header
		        urlConnection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
		        urlConnection.setRequestMethod("POST");
		        urlConnection.setRequestProperty("Content-Type", "application/json");
		        urlConnection.setRequestProperty("charset", "utf-8");
		        urlConnection.setRequestProperty("Authorization", authencode);
		        urlConnection.setDoOutput(true);
		        wr = new DataOutputStream(urlConnection.getOutputStream());
		        // The body is {"user_password": new password}, encoded as UTF-8 so that non-ASCII
		        // characters survive.
		        wr.write(data.toString().getBytes("UTF-8"));
		        wr.flush();
		        // getInputStream throws an IOException when the server answers with an error
		        // status, so a rejected update ends in the catch rather than being reported as
		        // success. The response body itself is not inspected.
		        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		        in.readLine();
				in.close();
				status.put("sSTATUS","idm.nonad.pwdsync.servicenow."+operation+"_success");	
			
			}
		}catch(Exception e) {
			// An eSTATUS here means authenticate threw. Its text is kept unless it contains
			// INVALID_USER_OR_PASS, which becomes an operation-specific invalid_admin_password
			// key. Without an eSTATUS, the failure came after the reset and is reported as
			// internal_error. Nothing is rethrown.
			if(status.has("eSTATUS")) {
				if(status.getString("eSTATUS").contains("INVALID_USER_OR_PASS"))
					status.put("eSTATUS","idm.nonad.pwdsync.servicenow."+operation+"_invalid_admin_password");
			}else
				status.put("eSTATUS","idm.nonad.pwdsync.servicenow."+operation+"_internal_error");				
			logger.log(Level.INFO, "Problem while connecting servicenow. [{0}]",new Object[] {e.getMessage()});
		}finally{
			if(wr != null )
				wr.close();
		}
	}
	
	
	/**
	 * Checks that the admin credentials can read sys_user by searching for the admin's own
	 * user_name. It returns true on at least one match and false with username_not_found on none.
	 * A 401 or an error body records ADSErrorHandler's formatted error for 00007. Every path that
	 * does not return throws with the current eSTATUS.
	 */
	public boolean connectAccount(JSONObject details) throws Exception {
		operation = "config";
		try {
			String username = (String) details.get("USER_NAME");
			String password = (String) details.get("PASSWORD");
			String domain = (String) details.get("DOMAIN_NAME");
			String query_username = username;
			
			
			String userpass = username + ":" + password;
			String authencode = "Basic " + new String(Base64.encode(userpass.getBytes()));
			
			String sysparamQuery = "user_name";
			
			setProxySettings();
			
			// URL-encodes the name so that spaces or & cannot break the query; for example, j doe
			// becomes j+doe.
			query_username = URLEncoder.encode(query_username,"UTF-8");
			
			urlConnection = (HttpURLConnection) new URL(getServiceNowURL(domain)+"?sysparm_query="+sysparamQuery+"="+query_username+"&"+QUERY_PARAMS.getString("sysparm_fields")).openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Authorization", authencode);	

			// Any code other than 401 or 200 adds no key, so the final throw carries whatever
			// eSTATUS earlier calls left. If there is none, org.json's get throws JSONException.
			int response_code = urlConnection.getResponseCode();

			if(response_code == 401) {
				status.put("eSTATUS",ADSErrorHandler.getFormattedError("00007"));								
			}else if(response_code == 200) {
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String responseBody = IOUtils.toString(in);
				in.close();
				logger.log(Level.FINE, "ServiceNow Response body :: ", responseBody);
				// The cast assumes the body is a JSON object; any other top-level value throws
				// ClassCastException and is reported as internal_error.
				JSONObject response = (JSONObject) new JSONTokener(responseBody).nextValue();
				if(response.has("result")) {
					JSONArray result = (JSONArray) response.get("result");
					if(result.length() == 0) {
						status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.username_not_found");
						return false;
					}else{
						return true;
					}
				}else if(response.has("error")) {
					logger.log(Level.INFO, "Service Now Error Response. {0}", response.toString());
					status.put("eSTATUS",ADSErrorHandler.getFormattedError("00007"));
				}
			}			
		}catch(UnknownHostException u){
			logger.log(Level.INFO, "Connection Error in Service Now. {0}", u.getMessage());	
			status.put("eSTATUS", "idm.nonad.pwdsync.servicenow."+operation+"_connection_error");
		}catch(NoRouteToHostException n) {
			logger.log(Level.INFO, "Connection Error(Route) in Service Now. [{0}]", n.getMessage());	
			status.put("eSTATUS", "idm.nonad.pwdsync.servicenow."+operation+"_connection_error");
		}catch(Exception e) {
			logger.log(Level.INFO, "Error in Service Now. [{0}]", e.getMessage());	
			status.put("eSTATUS", "idm.nonad.pwdsync.servicenow."+operation+"_internal_error");
		}
		throw new Exception((String)status.get("eSTATUS"));
	}
	
	
	/**
	 * Looks up the target user by the mapped attribute, or by the admin name when no END_USER_NAME
	 * is given. Returns true only for exactly one match whose readable fields allow the operation
	 * named in operation. Zero or several matches return false. All other paths throw.
	 */
	public boolean authenticate(JSONObject details) throws Exception {

		try {
			String username = (String) details.get("USER_NAME");
			String adminpass = (String) details.get("PASSWORD");
			String domain = (String) details.get("DOMAIN_NAME");
			String query_username = username;
			
			String userpass = username + ":" + adminpass;
			String authencode = "Basic " + new String(Base64.encode(userpass.getBytes()));
			
			String sysparamQuery = "user_name" ;
			
			setProxySettings();
			
			// With END_USER_NAME present, the query field comes from MAPPED_APP_ATTRIBUTE, for
			// example email. Without it, the lookup matches the admin's own user_name.
			if(details.has("END_USER_NAME")) {
				query_username = (String) details.get("END_USER_NAME");
				sysparamQuery = (String) details.get("MAPPED_APP_ATTRIBUTE");
				logger.log(Level.INFO,"Mapped attribute in the service now is {0}", sysparamQuery);
			}
			
			query_username = URLEncoder.encode(query_username,"UTF-8");
			
			urlConnection = (HttpURLConnection) new URL(getServiceNowURL(domain)+"?sysparm_query="+sysparamQuery+"="+query_username+"&"+QUERY_PARAMS.getString("sysparm_fields")).openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Authorization", authencode);	

			int response_code = urlConnection.getResponseCode();

			if(response_code == 401) {
				status.put("eSTATUS",ADSErrorHandler.getFormattedError("00007"));								
			}else if(response_code == 200) {
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String responseBody = IOUtils.toString(in);
				in.close();
				logger.log(Level.FINE, "ServiceNow Response body :: ", responseBody);
				JSONObject response = (JSONObject) new JSONTokener(responseBody).nextValue();
				if(response.has("result")) {
					JSONArray result = (JSONArray) response.get("result");
					if(result.length() == 0) {
						status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.username_not_found");
						return false;
					}else if(result.length() > 1){
						status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.multiple_accounts_matched");
						return false;
					}else {
						id = (String)((JSONObject) result.get(0)).get("sys_id");
						
						// The readable fields decide access. Both fields allow every operation,
						// with sSTATUS config_all. Only user_password allows any operation except
						// lockout. Only locked_out allows operations whose name lacks "password".
						// Neither gives user_unauthorized. Refusals fall through to the throw, so
						// password_reset with only locked_out visible throws
						// unauthorized_password_reset.
						if(((JSONObject) result.get(0)).has("user_password") && ((JSONObject) result.get(0)).has("locked_out")){
							lockout_flag = (String)((JSONObject) result.get(0)).get("locked_out");
							status.put("sSTATUS", "idm.nonad.pwdsync.servicenow.config_all");
							return true;
						}else if(((JSONObject) result.get(0)).has("user_password")){
							// These accepting paths write to eSTATUS, not sSTATUS, which is why
							// the updating callers reset status first.
							if(!operation.contains("lockout")){
								status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.config_password_sync");
								return true;
							}else{
								status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.unauthorized_"+operation);
							}
						}else if(!((JSONObject) result.get(0)).has("locked_out")){
							status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.user_unauthorized");
						}else{
							lockout_flag = (String)((JSONObject) result.get(0)).get("locked_out");
							if(!operation.contains("password")){
								status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.config_account_unlock");
								return true;
							}else{
								status.put("eSTATUS", "idm.nonad.pwdsync.servicenow.unauthorized_"+operation);
							}
						}
					}
				}else if(response.has("error")) {
					logger.log(Level.INFO, "Service Now Error Response. {0}", response.toString());
					status.put("eSTATUS",ADSErrorHandler.getFormattedError("00007"));
				}
			}			
		}catch(UnknownHostException u){
			logger.log(Level.INFO, "Connection Error in Service Now. {0}", u.getMessage());	
			status.put("eSTATUS", "idm.nonad.pwdsync.servicenow."+operation+"_connection_error");
		}catch(NoRouteToHostException n) {
			logger.log(Level.INFO, "Connection Error(Route) in Service Now. [{0}]", n.getMessage());	
			status.put("eSTATUS", "idm.nonad.pwdsync.servicenow."+operation+"_connection_error");
		}catch(Exception e) {
			logger.log(Level.INFO, "Error in Service Now. [{0}]", e.getMessage());	
			status.put("eSTATUS", "idm.nonad.pwdsync.servicenow."+operation+"_internal_error");
		}
		throw new Exception((String)status.get("eSTATUS"));
	}
	
	/**
	 * changePassword and resetPassword differ only in the operation name, which selects keys such
	 * as password_change_success or password_reset_success.
	 */
	public void changePassword(JSONObject details) throws Exception {
		operation = "password_change";
		passwordOps(details);
	}

	public void resetPassword(JSONObject details) throws Exception {
		operation = "password_reset";
		passwordOps(details);
	}

	public void unlockUser(JSONObject details) throws Exception {
		DataOutputStream wr = null;		
		try{
			// Under operation lockout, authenticate accepts only records where locked_out is
			// readable, so a record exposing only user_password is refused as
			// unauthorized_lockout.
			operation = "lockout";
			if(authenticate(details)) {
				status = new JSONObject();
				// Every path where authenticate returns true under lockout has set lockout_flag.
				// Any value other than "true" records lockout_off and sends nothing.
				if(lockout_flag.equals("true")) {
					String username = (String) details.get("USER_NAME");
					String adminpass = (String) details.get("PASSWORD");
					String enduser = (String) details.get("END_USER_NAME");
					String domain = (String) details.get("DOMAIN_NAME");
					String userpass = username + ":" + adminpass;
					
					JSONObject data = new JSONObject();
					String authencode = "Basic " + new String(Base64.encode(userpass.getBytes()));
			        data.put("locked_out", "false");
			        urlConnection = (HttpURLConnection) new URL(getServiceNowURL(domain)+"/"+id+"?"+QUERY_PARAMS.getString("sysparm_fields")+"&"+QUERY_PARAMS.getString("sysparm_input_display_value")).openConnection();
			        urlConnection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
			        urlConnection.setRequestMethod("POST");
			        urlConnection.setRequestProperty("Content-Type", "application/json");
			        urlConnection.setRequestProperty("charset", "utf-8");
			        urlConnection.setRequestProperty("Authorization", authencode);
			        urlConnection.setDoOutput(true);
			        wr = new DataOutputStream(urlConnection.getOutputStream());
			        // writeBytes keeps only the low byte of each char, which is enough here
			        // because the body {"locked_out":"false"} is pure ASCII.
			        wr.writeBytes(data.toString());
			        wr.flush();
			        
			        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			        in.readLine();
					in.close();					
					status.put("sSTATUS","idm.nonad.pwdsync.servicenow."+operation+"_success");	
				}else{
					status.put("eSTATUS","idm.nonad.pwdsync.servicenow."+operation+"_off");
				}
			}
		}catch(Exception e) {
			if(status.has("eSTATUS")) { 
				if(status.getString("eSTATUS").contains("INVALID_USER_OR_PASS"))
					status.put("eSTATUS","idm.nonad.pwdsync.servicenow."+operation+"_invalid_admin_password");
			}else	
				status.put("eSTATUS","idm.nonad.pwdsync.servicenow."+operation+"_internal_error");				
			logger.log(Level.INFO, "Problem while unlocking account in servicenow. [{0}]",new Object[] {e.getMessage()});
		}finally{
			if(wr != null )
				wr.close();
		}
	}

	/**
	 * An error key wins over a success key: when both are present, DISPLAY_MESSAGE takes the
	 * eSTATUS value. The same status object is returned, so later operations change what the
	 * caller holds.
	 */
	public JSONObject getStatus() {
		try {
			if(status.has("eSTATUS")) {
				status.put("DISPLAY_MESSAGE", status.get("eSTATUS"));
			}else if(status.has("sSTATUS")){
				status.put("DISPLAY_MESSAGE", status.get("sSTATUS"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);			
		}
		return status;
	}

	public JSONObject getUserDetails(JSONObject details) throws Exception {
		return null;
	}
	
}
