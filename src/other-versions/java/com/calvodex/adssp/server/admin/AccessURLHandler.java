package com.calvodex.adssp.server.admin;

import com.adventnet.sym.adsm.start.util.SDInstallUtil;
import com.calvodex.ads.fw.util.CommonUtil;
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

public class AccessURLHandler
{
	public static final String LOGON_SCRIPT = "ADSelfService_Enroll.hta";

	public static final String SERVER_NAME = "SERVER_NAME";
	public static final String PORT_NO = "PORT_NO";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String CONTEXT = "CONTEXT";

	public static final String GINA_INSTALL_SCHEDULE = "adssp.configuration.admin_tools.gina_install_scheduler_title";
	public static final String GINA_CUSTOM_SCHEDULE = "adssp.configuration.admin_tools.gina_custom_scheduler_title";
	public static final String ENROLL_REMIND_SCHEDULE = "adssp.config.management.agent_scheduler.enroll_remind_scheduler";

	private static Logger logger = Logger.getLogger(AccessURLHandler.class.getName());

	/**
	 * Fills customProps with SERVER_NAME, PORT_NO, PROTOCOL and CONTEXT. It uses the product's
	 * stored add-on row and computes and stores the details only when no row exists. A missing
	 * CONTEXT becomes "", so callers can read it as a string.
	 */
	public static void getAccessURLProperties(JSONObject customProps) throws Exception
	{
		Properties prop = ConnectionHandler.getAddOnRow(CommonUtil.getProductName());

		if (prop == null)
		{
			prop = populateServerDetails();
		}

		String context = prop.get(CONTEXT) != null ? (String) prop.get(CONTEXT) : "";
		customProps.put(SERVER_NAME, prop.get("HOST"));
		customProps.put(PORT_NO, prop.get("PORT"));
		customProps.put(PROTOCOL, prop.get("PROTOCOL"));
		customProps.put(CONTEXT, context);
	}

	/**
	 * Uses HTTPS on the SSL port when one is configured (-1 means none), otherwise HTTP on the web
	 * server port. If anything throws, the entries set so far are returned and nothing is stored.
	 */
	public static Properties populateServerDetails()
	{
		Properties prop = new Properties();

		try
		{
			String productInstallPath = System.getProperty("server.home");

			String webServerPortFile = productInstallPath + "\\conf\\server.xml";
			int portNo = SDInstallUtil.getSSLPort();
			String protocol = "https";

			if (portNo == -1)
			{
				portNo = SDInstallUtil.getWebServerPort(webServerPortFile);
				protocol = "http";
			}

			String adsspServer = getADSSPServerName(webServerPortFile);
			String context = SDInstallUtil.getContextPathName(webServerPortFile);
			context = context != null ? context : "";

			prop.put("HOST", adsspServer);
			prop.put("PORT", portNo);
			prop.put("PROTOCOL", protocol);
			prop.put("CONTEXT", context);

			// Stored only after all four entries are set, so later calls read them from the add-on
			// row.
			ConnectionHandler.addProductDetails(CommonUtil.getProductName(), prop);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return prop;
	}

	/**
	 * Prefers the configured alias over the web server address. "localhost" is replaced by this
	 * machine's host name so the URL works from other machines; if that lookup fails, "localhost"
	 * is kept.
	 */
	public static String getADSSPServerName(String webServerPortFile)
	{
		String hostName = SDInstallUtil.getAliasName(webServerPortFile);

		if (hostName == null)
		{
			logger.log(Level.INFO, "Alias Name not given. Using the web server name");
			hostName = SDInstallUtil.getWebServerAddr(webServerPortFile);
		}

		if (hostName.equalsIgnoreCase("localhost"))
		{

			try
			{
				InetAddress i = InetAddress.getLocalHost();
				hostName = i.getHostName();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return hostName;
	}

	public static String getAccessURL()
	{
		String url = "";

		try
		{
			String host = "";
			String protocol = "";
			String context = "";
			Integer port = null;

			JSONObject accessURLProp = new JSONObject();
			getAccessURLProperties(accessURLProp);
			host = (String) accessURLProp.get(SERVER_NAME);
			port = (Integer) accessURLProp.get(PORT_NO);
			protocol = (String) accessURLProp.get(PROTOCOL);
			context = accessURLProp.has(CONTEXT) ? (String) accessURLProp.get(CONTEXT) : "";

			context = context != null ? context.trim() : "";
			url = protocol + "://" + host + ":" + port;
			// Adds a slash only when the context lacks one. An empty context adds nothing.
			url += (context.length() != 0 ? (context.startsWith("/") ? "" : "/") + context : "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Skipped when the HIDE_MACCESS_BUTTON parameter is "true". The context is appended directly
	 * to the server name, with no separator added.
	 */
	public static void generateQrForSettingsConfiguration() throws Exception
	{
		Boolean isMobileAccessHidden = Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("HIDE_MACCESS_BUTTON"));

		if (!isMobileAccessHidden)
		{
			JSONObject prop = new JSONObject();
			getAccessURLProperties(prop);

			String serverName = prop.getString(AccessURLHandler.SERVER_NAME);
			String contextPath = prop.getString(AccessURLHandler.CONTEXT) != null ? prop.getString(AccessURLHandler.CONTEXT) : null;

			if (contextPath != null && !contextPath.equals(""))
			{
				serverName += contextPath;
			}

			String serverAccessURL = "adsspsettings://settings?serverName=" + serverName + "&serverPort=" + prop.getString(AccessURLHandler.PORT_NO) + "&serverProtocol=" + prop.getString(AccessURLHandler.PROTOCOL);
			String imageDir = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "adssp" + File.separator + "temp" + File.separator;
			String qrName = "adssp-settings-qr.png";
			int size = 90;

			// Size 100 applies to URL lengths 134 through 152; every other length gets 110.
			if (serverAccessURL.length() > 133 && serverAccessURL.length() < 153)
			{
				size = 100;
			}
			else
			{
				size = 110;
			}

			ImageUtil.generateQRCode(serverAccessURL, qrName, imageDir, size);
		}
	}

	public static Map getHostDetails(String input)
	{
		String host = input;
		String ip = input;

		Map result = new HashMap();

		try
		{
			InetAddress addr = InetAddress.getByName(input);

			if (!addr.isAnyLocalAddress() && !addr.isLoopbackAddress())
			{
				host = addr.getCanonicalHostName();
				ip = addr.getHostAddress();
			}
			else
			{
				host = InetAddress.getLocalHost().getCanonicalHostName();
				ip = "127.0.0.1";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			result.put("ip", ip);
			result.put("host", host);
		}

		return result;
	}

	public static String getCustomAccessUrl()
	{
		String accessUrl = null;

		try
		{
			JSONObject prop = new JSONObject();
			getAccessURLProperties(prop);

			String portNumber = String.valueOf(prop.getInt(AccessURLHandler.PORT_NO));

			if (portNumber.equals("80") || portNumber.equals("443"))
			{
				portNumber = "";
			}
			else
			{
				portNumber = ":" + portNumber;
			}

			String context = prop.getString(AccessURLHandler.CONTEXT);
			if (context.length() != 0)
			{
				context = context.startsWith("/") ? context : "/" + context;
			}

			accessUrl = prop.getString(AccessURLHandler.PROTOCOL) + "://" + prop.getString(AccessURLHandler.SERVER_NAME) + portNumber + context;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return accessUrl;
	}

}
