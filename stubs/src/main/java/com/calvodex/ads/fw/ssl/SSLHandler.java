/* Stand-in for the maker's framework class SSLHandler: the SSL tool's settings from a request, putting a key and
   certificate into the HTTPS keystore (conf/server.keystore, PKCS12) and the keystore password handling. */
package com.calvodex.ads.fw.ssl;

import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SSLHandler implements SSLInterface
{
	private static final Logger LOGGER = Logger.getLogger(SSLHandler.class.getName());
	private static final String[] SETTINGS = { "COMMON_NAME", "SAN_NAMES", "ORGANIZATION_UNIT", "ORGANIZATION", "CITY", "STATE", "COUNTRY", "VALIDITY", "KEY_SIZE", "PASSWORD" };
	/** Key and certificate chain waiting for applyCertificate (set by the generation and upload tools). */
	static PrivateKey pendingKey;
	static Certificate[] pendingChain;
	private String password;

	/** COMMON_NAME, SAN_NAMES, ORGANIZATION_UNIT, ORGANIZATION, CITY, STATE, COUNTRY, VALIDITY (days), KEY_SIZE of the request. */
	public static JSONObject getSSLSettings(HttpServletRequest request)
	{
		JSONObject settings = new JSONObject();
		for (String name : SETTINGS)
		{
			if (request.getParameter(name) != null && request.getParameter(name).length() > 0)
			{
				settings.put(name, request.getParameter(name));
			}
		}
		return settings;
	}

	/** The password of conf/server.keystore: the stored one (decrypted when keystore encryption is on). */
	public static String keystorePassword() throws Exception
	{
		String stored = ADSSPPersUtil.getEncryptedKeyStorePassword();
		return Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("IS_ENCRYPTION_ENABLED")) ? CryptoUtil.decrypt(stored) : stored;
	}

	static File keystoreFile()
	{
		return new File(SSLConstants.SERVER_HOME, SSLConstants.KEYSTORE_FILE);
	}

	/** Writes the waiting key and certificate chain into conf/server.keystore; the status goes into statusArr. */
	public void applyCertificate(JSONObject requestParams, JSONArray statusArr) throws Exception
	{
		if (pendingKey == null)
		{
			statusArr.put(new JSONObject().put("sSTATUS", "ads.ssl_tool.message.applyCertificate.failed"));
			return;
		}
		char[] pass = keystorePassword().toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(SSLConstants.KEY_ALIAS, pendingKey, pass, pendingChain);
		keystoreFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(keystoreFile()))
		{
			ks.store(out, pass);
		}
		pendingKey = null;
		pendingChain = null;
		statusArr.put(new JSONObject().put("sSTATUS", SSLConstants.APPLY_SUCCESS));
	}

	/** The new certificate takes effect when the web server starts again; this asks for that restart. */
	public static JSONObject restartProduct(Object request, boolean restart)
	{
		LOGGER.log(Level.INFO, "The server must be restarted for the new certificate to take effect");
		return new JSONObject().put("sSTATUS", "ads.admin.ssl_tool.restart_required").put("RESTART", restart);
	}

	@Override
	public void initalize(String keystoreFile, String keystorePassword, String alias, String keyPassword)
	{
		this.password = keystorePassword;
	}

	@Override
	public boolean verifyKeystorePass()
	{
		try (FileInputStream in = new FileInputStream(keystoreFile()))
		{
			KeyStore.getInstance("PKCS12").load(in, password == null ? null : password.toCharArray());
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "The keystore password does not open conf/server.keystore", e);
			return false;
		}
	}

	@Override
	public void setKeystoreMacro() throws Exception
	{
		setConnectorKeystorePass("${adssp.keystorePass}");
	}

	@Override
	public void removeKeystoreMacro() throws Exception
	{
		setConnectorKeystorePass(password != null ? password : keystorePassword());
	}

	/** keystorePass of the SSL connector in conf/server.xml. */
	private static void setConnectorKeystorePass(String value) throws Exception
	{
		File file = new File(SSLConstants.SERVER_HOME, "conf" + File.separator + "server.xml");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		NodeList connectors = doc.getElementsByTagName("Connector");
		for (int i = 0; i < connectors.getLength(); i++)
		{
			Element connector = (Element) connectors.item(i);
			if ("SSL".equalsIgnoreCase(connector.getAttribute("name")))
			{
				connector.setAttribute("keystorePass", value);
			}
		}
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
	}

	@Override
	public void setEncryptedKeystorePass() throws Exception
	{
		ADSSPPersUtil.setEncryptedKeyStorePassword(CryptoUtil.encrypt(password));
	}

	@Override
	public void setKeystoreEncryptionStatus(boolean enabled)
	{
		ADSSPPersUtil.updateSyMParameter("IS_ENCRYPTION_ENABLED", String.valueOf(enabled));
	}

	@Override
	public boolean isKeystoreEncryptionEnabled()
	{
		return Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("IS_ENCRYPTION_ENABLED"));
	}
}
