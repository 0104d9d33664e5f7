/*
 * Serves the server administration pages through a lazily created singleton. It covers web
 * connection settings (ports, HTTP or HTTPS, TLS protocols, ciphers, keystore encryption) kept in
 * server.xml and web.xml, and general settings (session expiry, log level, usage statistics, start
 * on boot, access logging, concurrent logins). It also handles proxy settings and the access URL.
 * Getters build JSON from XMLHandler, ADSSPPersUtil parameters and the handler classes. Updaters
 * write values back and reply with sSTATUS or eSTATUS resource keys. Most methods catch their
 * exceptions and still write a JSON reply.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.sym.adsm.security.server.ServerConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.startup.util.StartupUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.ConnectionHandler;
import com.calvodex.adssp.server.metrack.METrackHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocketFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ConnectionServlet {
    private static Logger logger = Logger.getLogger(ConnectionServlet.class.getName());

    private volatile static ConnectionServlet instance = null;
    
    /**
     * Double-checked locking on a volatile field, the same as the other admin singletons.
     */
    public static ConnectionServlet getInstance(){
        if(instance == null){
            synchronized(ConnectionServlet.class){
                if(instance == null){
                    instance = new ConnectionServlet();
                }
            }
        }
        return instance;
    }
    
    private ConnectionServlet(){}
    
    /**
     * A failure is logged and the reply still goes out, holding whatever keys were set before the
     * exception.
     */
    public void getConnectionSettings(HttpServletRequest request , HttpServletResponse response) throws Exception{
        JSONObject productSettings = new JSONObject();
        try
        {
        	XMLHandler serverXML = new XMLHandler("server.xml");
        	JSONObject connectionDetails = serverXML.getConnectionDetails();
        	int httpPort = connectionDetails.getInt("HTTP_PORT");
        	productSettings.put("isSSLEnabled", connectionDetails.getBoolean("IS_SSL_ENABLED"));
            productSettings.put("HTTPPort",httpPort);
            //If https port not found, default to http port + 363 (80 -> 443)
            productSettings.put("HTTPSPort",connectionDetails.optInt("HTTPS_PORT",(httpPort+0x16B)));
            productSettings.put("isKeystoreEncryptionEnabled", ADSObjectBuilder.getInstance().getSSLImpl().isKeystoreEncryptionEnabled());
            productSettings.put("ldapSSL",Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("LdapSSL")));
      
            // Protocols and ciphers are kept as comma-separated attributes on the SSL connector
            // and split into arrays here; when the attribute is absent, putting null makes
            // org.json drop the key.
            String tlsVersions = serverXML.getConnectionSettings("name","SSL","sslEnabledProtocols");
            productSettings.put("selectedTLSVersions", tlsVersions !=null ? tlsVersions.split(","):null);
            
            // The cipher list offered comes from the JVM's default SSL server socket factory, not
            // from server.xml; the configured ones come back separately under selectedCiphers.
            SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
            String[] defaultCiphers = ssf.getDefaultCipherSuites();
            productSettings.put("cipherSuites",defaultCiphers);
            String selectedCiphers =  serverXML.getConnectionSettings("name","SSL","ciphers");
            productSettings.put("selectedCiphers", selectedCiphers !=null ? selectedCiphers.split(","):null);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception occurred while getting connection details : "+e);
        }
        CommonUtil.setResponseJSON(response,productSettings.toString());
    }
    
    public void updateConnectionSettings(HttpServletRequest request , HttpServletResponse response) throws Exception{

    	JSONObject status = new JSONObject(); 
    	try
        {
    		String protocol = request.getParameter("protocol");
    		// SSL is on only when protocol is exactly "https".
    		Boolean isSSLEnabled = protocol.equals("https");
        	String httpPort = request.getParameter("httpPort");
        	String httpsPort = request.getParameter("httpsPort");
        	
        	XMLHandler serverXML = new XMLHandler("server.xml");
        	
        	Boolean isSSLEnabledAlready = serverXML.getConnectionDetails().getBoolean("IS_SSL_ENABLED");
        	// Switching between HTTP and HTTPS rewrites the connector and web.xml's confidential
        	// setting. Otherwise only the port values in server.xml change.
        	if(isSSLEnabledAlready != isSSLEnabled){
        		serverXML.updateConnectionSettings(isSSLEnabled, httpPort, httpsPort,true);
        		//update Web.xml only if HTTP/S status is toggled.
        		XMLHandler webXML = new XMLHandler("web.xml");
        		webXML.updateConfidential(isSSLEnabled);
        		webXML.writeToFile();
        	}
        	else{
        		serverXML.updateConnectionSettings(httpPort, httpsPort);
        	}
        	
        	ADSSPPersUtil.updateSyMParameter("LdapSSL", request.getParameter("ldapSSL"));
        	String ciphers = request.getParameter("cipherSuites");
        	// Null or empty cipher and TLS parameters leave the stored values as they are.
        	if (ciphers !=null && !ciphers.isEmpty()){
        		serverXML.updateConnectionSettings("name", "ssl", "ciphers", ciphers);
        	}
        
        	String tlsVersions = request.getParameter("TLSVersions");
        	if (tlsVersions !=null && !tlsVersions.isEmpty()){
        		serverXML.updateConnectionSettings("name", "ssl", "sslEnabledProtocols", tlsVersions);
        	}
        	// server.xml is written once after all its edits, but web.xml and LdapSSL may already
        	// be saved if a later step fails.
        	serverXML.writeToFile();
        	
        	SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
        	// With the flag true, the keystore is loaded with the given password and checked
        	// before the macro, the encrypted password and the status are set. A failed check
        	// throws "Keystore Encryption failed" into eSTATUS, after server.xml was written. With
        	// no flag, choosing HTTPS clears encryption, and HTTP leaves it unchanged.
        	String keystoreEncryption = request.getParameter("isKeystoreEncryptionEnabled");
        	if(keystoreEncryption!=null){
        		Boolean isKeystoreEncryptionEnabled = Boolean.parseBoolean(keystoreEncryption);
        		if(isKeystoreEncryptionEnabled){
        			String password = request.getParameter("keystorePassword");
					sslImpl.initalize(null, password, null,null);
					if (!sslImpl.verifyKeystorePass()){
						throw new Exception("Keystore Encryption failed");
					}
        			sslImpl.setKeystoreMacro();
        			sslImpl.setEncryptedKeystorePass();
        			sslImpl.setKeystoreEncryptionStatus(true);
        			logger.log(Level.INFO,"Keystore password encryption successfully enabled");
        		}
        		else{
        			sslImpl.removeKeystoreMacro();
            		sslImpl.setKeystoreEncryptionStatus(false);
        		}
        	}else if(isSSLEnabled){
        		sslImpl.removeKeystoreMacro();
        		sslImpl.setKeystoreEncryptionStatus(false);
        	}        	
        	// Stored as "true" or "false".
        	ADSSPPersUtil.updateSyMParameter("SSL", isSSLEnabled.toString());
        	status.put("sSTATUS", "adssp.common.text.success_update");
        	
           
        }catch(Exception e){
            logger.log(Level.INFO, "Exception occurred while updating connection settings"+e);
            status.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response,status.toString());
    }
    
    /**
     * Binding a ServerSocket and closing it shows the port is free. The port this request came in
     * on is reported available without binding, since the server already holds it. A missing or
     * non-numeric port makes parseInt throw and is reported unavailable.
     */
    public void checkPortAvailability(HttpServletRequest request , HttpServletResponse response)throws Exception{

    	JSONObject status = new JSONObject(); 
    	try{
    		int runningPort = request.getServerPort();
    		int port = Integer.parseInt(request.getParameter("port"));
    		if(runningPort != port){
    			ServerSocket sock = new ServerSocket(port);
    			sock.close();
    		}
    		status.put("sSTATUS", "adssp.admin.general.connection.port_avail");
        }catch(Exception e){
            status.put("eSTATUS", "adssp.admin.general.connection.port_unavail");
        }
        CommonUtil.setResponseJSON(response,status.toString());
    }

    public void getGeneralSettings(HttpServletRequest request , HttpServletResponse response) throws Exception{
    	JSONObject obj = new JSONObject();
        try
        {
        	// The expiry is read in seconds from the caller's own session.
        	obj.put("sessionExpiry", request.getSession().getMaxInactiveInterval());
            obj.put("denyConcurrentLogin", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("DENY_CONCURRENT_LOGIN")));
            // An absent USAGE_STATISTICS is reported as the string "true"; otherwise it is parsed
            // as a boolean.
            obj.put("usageStatistics",(ADSSPPersUtil.getSyMParameter("USAGE_STATISTICS")==null?"true":Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("USAGE_STATISTICS"))));
            obj.put("debugLevel", ADSSPPersUtil.getCurrentLogLevel());
            obj.put("sessionTracking", Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("ACCESS_LOG_CONF")));
            obj.put("serviceStartup", ConnectionHandler.isStartServerOnBootup());
            obj.put("isRunningAsService", StartupUtil.isRunningAsService(System.getProperty("server.home")));
            obj.put("launchWebclient", ConnectionHandler.getDefaultClientSettings());
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception occurred while getting general details : "+e);
        }
        CommonUtil.setResponseJSON(response,new JSONObject().put("generalSettings", obj).toString());
    }
    public void updateGeneralSettings(HttpServletRequest request , HttpServletResponse response) throws Exception{
    	JSONObject status = new JSONObject();
        try
        {
        	//sessionExpiry,denyConcurrentLogin
        	JSONObject generalSettings = JSONUtil.convertRequestToJSON(request);
        	// The expiry arrives in seconds and is applied to the current session. It is saved in
        	// whole minutes by integer division, so 1800 gives 30 and 90 gives 1.
        	int sessionExpiry = generalSettings.getInt("sessionExpiry");
        	request.getSession().setMaxInactiveInterval(sessionExpiry);
        	ServerConfig.setSessionTime(sessionExpiry/60);
        	ADSSPPersUtil.updateSyMParameter("SESSION_EXPIRY_TIME", String.valueOf((sessionExpiry/60)));
        	
        	String currLogLevel = ADSSPPersUtil.getCurrentLogLevel();
        	String newLogLevel = generalSettings.getString("debugLevel");
        	if(!currLogLevel.equalsIgnoreCase(newLogLevel)){
        		ADSSPPersUtil.changeLogLevel(newLogLevel);
        	}
        	// A missing METrack schedule is only logged, so the remaining settings are still
        	// saved.
        	try
        	{
        		long sIDMETrack = PersistenceUtil.getIDByNameForSchedule("METrack");
        		METrackHandler.changeSchedulerStatus(sIDMETrack, generalSettings.getBoolean("usageStatistics"));
        	}
        	catch(Exception e)
        	{
        		logger.log(Level.INFO, "Exception occurs because of METrack is not Created ");
    			e.printStackTrace();
    			
        	}
        	// Saved even when the schedule change above failed.
        	ADSSPPersUtil.updateSyMParameter("USAGE_STATISTICS", generalSettings.getString("usageStatistics"));
        	Boolean startServerCurrVal = ConnectionHandler.isStartServerOnBootup();
        	Boolean startServerNewVal = generalSettings.getBoolean("serviceStartup");
        	if(startServerCurrVal != startServerNewVal){
        		ConnectionHandler.setServerStartOnBoot(startServerNewVal);
        	}
        	String accessLogNewConf = generalSettings.getString("sessionTracking");
        	String accessLogCurrConf = ADSSPPersUtil.getSyMParameter("ACCESS_LOG_CONF");
        	// A null stored value never matches, so the first save always writes and applies the
        	// access log level.
        	if(!accessLogNewConf.equalsIgnoreCase(accessLogCurrConf)){
        		ADSSPPersUtil.updateSyMParameter("ACCESS_LOG_CONF",accessLogNewConf);
        		ADSSPPersUtil.changeAccessLogLevel(accessLogNewConf);
        	}
        	
        	ConnectionHandler.setDefaultClientSettings(generalSettings.getBoolean("launchWebclient"));
            
        	ConnectionHandler.updateConcurrentLogin(generalSettings.getBoolean("denyConcurrentLogin"));
        	// Steps that ran before a failure stay applied; the reply then reports save_failure.
        	status.put("sSTATUS", "ads.admin.logonsettings.message.success");
        	
        	
            
        }catch(Exception e){
        	status.put("eSTATUS", "adssp.admin.auto_backup_update.save_failure");
        	logger.log(Level.WARNING, "Exception while updating general Settings: "+e);
        }
        CommonUtil.setResponseJSON(response,status.toString());
    }
    
    public void closeAllSession(HttpServletRequest request , HttpServletResponse response) throws Exception{
    	JSONObject status = new JSONObject();
    	boolean denyConcurrentLogin = Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("DENY_CONCURRENT_LOGIN"));
    	// Sessions are closed only while concurrent logins are denied; otherwise the reply is an
    	// error key and nothing changes.
    	if(denyConcurrentLogin){
    		ConnectionHandler.closeAllSession();
    		status.put("sSTATUS","adssp.admin.connection.concurrent_login_reseted");
    	}else{
    		status.put("eSTATUS","adssp.admin.connection.deny_concurrent_login_disabled");
    	}
    	CommonUtil.setResponseJSON(response, status.toString());
    }
    
    public void getProxySettings(HttpServletRequest request,HttpServletResponse response)throws Exception{
    	try{
    		
    		JSONObject proxySettings = ConnectionHandler.getProxySettings();
    		// Enabled means SERVER_NAME is present. The password is blanked so it is never sent
    		// back to the page.
    		proxySettings.put("IS_ENABLED", proxySettings.has("SERVER_NAME"));
    		proxySettings.put("PASSWORD", "");
            CommonUtil.setResponseJSON(response,proxySettings.toString());
    	}catch (Exception e) {
    		logger.log(Level.INFO,"Error occurred while getting proxy settings from DB : "+e);
    		CommonUtil.setResponseJSON(response, new JSONObject().toString());
		}
    }
    
    public void updateProxySettings(HttpServletRequest request,HttpServletResponse response)throws Exception{
    	JSONObject status = new JSONObject();
    	try{
    		ConnectionHandler.updateProxySettings(new JSONObject(request.getParameter("PROXY_DATA")));
    		status.put("sSTATUS", "adssp.admin.server_settings.proxy_settings.success");
    	}catch(Exception e){
    		status.put("eSTATUS", "adssp.admin.server_settings.proxy_settings.fail");
    		logger.log(Level.INFO,"Error occurred while saving proxy settings : "+e);
    	}
 	   CommonUtil.setResponseJSON(response, status.toString());
    }
    
    public void testProxySettings(HttpServletRequest request,HttpServletResponse response) throws Exception{
    	JSONObject status = new JSONObject();
    	try {
    		JSONObject proxyData=new JSONObject(request.getParameter("PROXY_DATA"));
    		// A user name with an empty password reuses the stored password, so a saved proxy can
    		// be tested without typing it again.
    		if(proxyData.optString("USER_NAME").length()>0 && proxyData.optString("PASSWORD").length() <= 0){
    			proxyData.put("PASSWORD", ProxyHandler.getProxySettings().optString("PASSWORD"));
    		}
    		
    		ProxyHandler.testConnection(proxyData);
			status.put("sSTATUS", "adssp.admin.connection.proxy.test_success");
		} catch (Exception e) {
			status.put("eSTATUS", "adssp.admin.connection.proxy.test_failed");
			e.printStackTrace();
		}
    	CommonUtil.setResponseJSON(response, status.toString());
    }
    
    public void resetProxySettings(HttpServletRequest request,HttpServletResponse response) throws Exception{
    	JSONObject status = new JSONObject();
    	try {
			// The status object is passed in while still empty, before any key is added to it.
			ProxyHandler.setProxySettings(status);
			status.put("sSTATUS", "adssp.admin.connection.proxy.reset_success");
		} catch (Exception e) {
			e.printStackTrace();
			status.put("eSTATUS", "adssp.admin.connection.proxy.reset_failed");
		}
		CommonUtil.setResponseJSON(response, status.toString());
    }
    
    /**
     * There is no catch here, so exceptions go to the caller and no JSON is written.
     */
    public void getAccessURLProperties(HttpServletRequest request,HttpServletResponse response)throws Exception{
    	JSONObject props = new JSONObject();
    	AccessURLHandler.getAccessURLProperties(props);
    	props.put("ACCESS_URL", AccessURLHandler.computeAccessURL(props));
    	CommonUtil.setResponseJSON(response, props.toString());
    }

    public void updateAccessURLProperties(HttpServletRequest request,HttpServletResponse response)throws Exception{
    	JSONObject status = new JSONObject();
    	try{

    		// When JUMPTO_SETTINGS is present, the request saves add-on settings instead of the
    		// access URL.
    		if(request.getParameter("JUMPTO_SETTINGS")!=null){
    			JSONObject jumpToSettings = new JSONObject(request.getParameter("JUMPTO_SETTINGS"));
    			IntegrationServlet.saveAddOnSettings(request,jumpToSettings);
    		}else{
    			JSONObject obj = new JSONObject();
    			obj.put("PROTOCOL", request.getParameter("PROTOCOL"));
    			obj.put("PORT", request.getParameter("PORT"));
    			String serverName = request.getParameter("SERVER_NAME");
    			String context = request.getParameter("CONTEXT")!=null ? request.getParameter("CONTEXT"):"";

    			// With no CONTEXT, a path in SERVER_NAME is split off; "host/app" gives HOST
    			// "host" and CONTEXT "/app".
    			if(context.equals("")){
    				int index = serverName.indexOf("/");
    				if(index >= 0){
    					context = serverName.substring(index);
    					serverName = serverName.substring(0,index);
    				}
    			}
    			obj.put("CONTEXT", context);
    			obj.put("HOST", serverName);
    			AccessURLHandler.updateAccessURLInDB(obj);
    		}
    		status.put("sSTATUS", "adssp.admin.connection.access_url_success");
    	}catch(Exception e){
    		// Unlike the other methods, the error key has the exception message appended to it.
    		status.put("eSTATUS", "adssp.admin.connection.access_url_failed : "+e.getMessage());
    	}
    	CommonUtil.setResponseJSON(response, status.toString());
    }


}
