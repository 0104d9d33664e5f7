/*
 * Holds static helpers that read and write name/value settings in the SystemParams table and
 * single-row settings in SystemUtility, apply log levels, and edit the web server's XML
 * configuration files on disk. getSyMParameter and updateSyMParameter are the base layer: the log
 * level, LDAP SSL, SSL and branding helpers call them, and several of those helpers store a
 * default row the first time a value is missing. Turning SSL on runs disableSSLPort before it adds
 * a new "SSL" Connector to Server.xml and sets the transport-guarantee in web.xml, so each enable
 * first strips the SSL connectors added earlier. Each XML editor parses its file into a DOM and
 * changes nodes in place. It rewrites the whole file through writeToFile2 only when something
 * changed. Most methods catch their exceptions and log or print them, then return null, false or
 * an empty result instead of failing.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.security.server.ADMPResolver;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is particularly used for persistence operations for various
 * variables used in multiple classes.
 */
public class ADSSPPersUtil {
	/**
	 * Shared by every method here for progress and failure messages.
	 */
	private static Logger logger = Logger.getLogger(ADSSPPersUtil.class.getName());
	public static final String WEB_FILE = "conf\\web.xml";

	/**
	 * Finds the SystemParams row whose PARAM_NAME equals the key and returns its PARAM_VALUE. It
	 * returns null both when no row matches and when the query fails, so callers cannot tell the
	 * two apart. If several rows share the name, only the first is read.
	 */
	public static String getSyMParameter(String paramKey) {
		try {
			Column col = new Column("SystemParams", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL);
			DataObject symParamDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("SystemParams", criteria);
			// An empty DataObject means the parameter was never stored.
			if (symParamDO.isEmpty()) {
				return null;
			}
			Row symParamRow = symParamDO.getFirstRow("SystemParams");
			String paramValue = (String) symParamRow.get("PARAM_VALUE");
			return paramValue;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while retrieving Parameter:" + paramKey + " from DB.", ex);
		}
		return null;
	}

	/** Session tracking on ("true") writes the web server's request log at INFO; off leaves only warnings. */
	public static void changeAccessLogLevel(String isEnabled) {
		// Boolean.parseBoolean ignores case and gives false for null or any other text, so "TRUE"
		// selects INFO while "yes" or null selects WARNING.
		Logger.getLogger("org.apache.catalina.valves.AccessLogValve").setLevel(Boolean.parseBoolean(isEnabled) ? Level.INFO : Level.WARNING);
	}

	/**
	 * Inserts the parameter when no row exists and otherwise overwrites the value of the first
	 * matching row. Failures are logged and not thrown, so callers cannot detect a write that did
	 * not happen.
	 */
	public static void updateSyMParameter(String paramName, String paramValue) {
		try {
			Column col = new Column("SystemParams", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL);
			DataObject symParamDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("SystemParams", criteria);
			// The fetched but empty DataObject is reused as the container for the new row, and
			// add() persists it.
			if (symParamDO.isEmpty()) {
				Row symParamRow = new Row("SystemParams");
				symParamRow.set("PARAM_NAME", paramName);
				symParamRow.set("PARAM_VALUE", paramValue);
				symParamDO.addRow(symParamRow);
				com.calvodex.ads.fw.util.CommonUtil.getPersistence().add(symParamDO);
				logger.log(Level.INFO, "Parameter added in DB:- param name: " + paramName + "  param value: " + paramValue);
			} else {
				// Only the first matching row is changed; any later duplicates keep their old
				// values.
				Row symParamRow = symParamDO.getFirstRow("SystemParams");
				symParamRow.set("PARAM_VALUE", paramValue);
				symParamDO.updateRow(symParamRow);
				com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(symParamDO);
				logger.log(Level.INFO, "Parameter updated in DB:- param name: " + paramName + "  param value: " + paramValue);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while updating Parameter:" + paramName + " in DB.", ex);
		}
	}

	/**
	 * Returns the stored LogLevel. On first use it saves "NORMAL" so that later reads find a row.
	 * Both helpers catch their own exceptions, so a database failure arrives here as null and
	 * produces a NORMAL result and a write attempt rather than a thrown exception.
	 */
	public static String getCurrentLogLevel() throws Exception {
		String level = null;
		try {
			level = getSyMParameter("LogLevel");
			if (level == null) {
				level = "NORMAL";
				updateSyMParameter("LogLevel", level);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while getting current log level. ", ex);
			throw ex;
		}
		return level;
	}

	/**
	 * Returns the stored LdapSSL value and saves "false" as the default when the parameter is
	 * absent.
	 */
	public static String checkLDAPSSL() throws Exception {
		String ssl = null;
		try {
			ssl = getSyMParameter("LdapSSL");
			if (ssl == null) {
				ssl = "false";
				updateSyMParameter("LdapSSL", ssl);
			}
			// Any casing of "true", such as "TRUE", is normalised to lowercase "true". Every other
			// stored value is returned as it is, so a stored "no" comes back as "no".
			if (ssl.equalsIgnoreCase("true")) {
				ssl = "true";
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while checking ldapssl. ", ex);
			throw ex;
		}
		return ssl;
	}

	/**
	 * Reads server.xml relative to the working directory and returns true when any Connector under
	 * a top-level Service element has a name attribute of "SSL" in any case. A missing or
	 * unparsable file prints the stack trace and yields false. The answer comes from the file, not
	 * from the database parameter that isSSLEnabled reads.
	 */
	public static Boolean checkSSLEnabled() {
		String filePath = "../conf/server.xml";
		boolean check = false;
		try {
			logger.log(Level.INFO, "Getting SSLEnabled status starts...");
			Element rootElement = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			File xmlFile = new File(filePath);
			Document document = factory.newDocumentBuilder().parse(xmlFile);
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO, " RootElementName:" + rootElement.getTagName());
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistLength = childNodelist.getLength();

			logger.log(Level.INFO, "ChildNodelist         :" + childNodelist);
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistLength);

			// Only direct children of the root are tested for Service. getElementsByTagName then
			// finds Connector elements at any depth below each Service.
			for (int i = 0; i < childNodelistLength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				logger.log(Level.INFO, "ChildNodeName  :" + childNodeName);
				// Child nodes include text and comment nodes. Their names, such as "#text", never
				// equal "Service", so the cast below only ever sees elements.
				if (childNodeName.equalsIgnoreCase("Service")) {
					logger.log(Level.INFO, "Getting the Node...");
					NodeList subChildNodelist = ((Element) childNode).getElementsByTagName("Connector");
					int subChildNodelistlength = subChildNodelist.getLength();
					logger.log(Level.INFO, "SubChildNodelist     :" + subChildNodelist);
					logger.log(Level.INFO, "SubChildNodelist length  :" + subChildNodelistlength);
					for (int j = 0; j < subChildNodelistlength; j++) {
						Node subChildNode = subChildNodelist.item(j);
						String subChildNodeValue = ((Element) subChildNode).getAttribute("name");
						if (subChildNodeValue.equalsIgnoreCase("SSL")) {
							check = true;
						}
					}
					logger.log(Level.INFO, "Getting SSLEnabled status Finished...");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return check;
	}

	/**
	 * Returns KEYSTORE_PASSWORD from the first SystemUtility row. It falls back to the built-in
	 * default when the table is empty, the value is null or empty, or the query fails. The stored
	 * value is returned as it is; nothing here transforms it.
	 */
	public static String getEncryptedKeyStorePassword() {
		String keystorePass = "adventnet";
		try {
			// A null criteria fetches every row, and only the first is used.
			DataObject keyStoreDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("SystemUtility", (Criteria) null);
			if (!keyStoreDO.isEmpty()) {
				Row row = keyStoreDO.getFirstRow("SystemUtility");
				String keystorePassFromDB = (String) row.get("KEYSTORE_PASSWORD");
				if (keystorePassFromDB != null && keystorePassFromDB.length() != 0) {
					keystorePass = keystorePassFromDB;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while retrieving the keystore password", ex);
		}
		return keystorePass;
	}

	/**
	 * Overwrites KEYSTORE_PASSWORD on the first SystemUtility row. When the table has no row,
	 * nothing is inserted and the call returns quietly.
	 */
	public static void setEncryptedKeyStorePassword(String keystorePassword) {
		try {
			DataObject keyStoreDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("SystemUtility", (Criteria) null);
			if (!keyStoreDO.isEmpty()) {
				Row row = keyStoreDO.getFirstRow("SystemUtility");
				row.set("KEYSTORE_PASSWORD", keystorePassword);
				keyStoreDO.updateRow(row);
				com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(keyStoreDO);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while retrieving the keystore password", ex);
		}
	}

	/**
	 * Sets keystorePass on every Connector named "SSL" (any case) under the top-level Service
	 * elements of the given file. Errors are printed, not thrown, so the caller cannot tell
	 * whether the file changed.
	 */
	public static void setKeyStorePassword(String filePath, String keystorePassword) {

		try {
			logger.log(Level.INFO, "change keystorePass starts");
			String fileName = filePath;
			Element rootElement = null;
			boolean check = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			File xmlFile = new File(filePath);
			Document document = factory.newDocumentBuilder().parse(xmlFile);
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO, " Element Name:" + rootElement.getTagName());
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistlength = childNodelist.getLength();
			logger.log(Level.INFO, "ChildNodelist    :" + childNodelist);
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength);
			for (int i = 0; i < childNodelistlength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				if (childNodeName.equalsIgnoreCase("Service")) {
					NodeList subChildNodelist = ((Element) childNode).getElementsByTagName("Connector");
					int subChildNodelistlength = subChildNodelist.getLength();
					logger.log(Level.INFO, "SubChildNodelist     :" + subChildNodelist);
					logger.log(Level.INFO, "SubChildNodelist length  :" + subChildNodelistlength);
					for (int j = 0; j < subChildNodelistlength; j++) {
						Node subChildNode = subChildNodelist.item(j);
						String subChildNodeValue = ((Element) subChildNode).getAttribute("name");
						if (subChildNodeValue.equalsIgnoreCase("SSL")) {
							logger.log(Level.INFO, "Inside SSL Connector");
							check = true;
							((Element) subChildNode).setAttribute("keystorePass", keystorePassword);
						} else {
							logger.log(Level.INFO, "");
						}
					}
				}
			}
			// The flag keeps a file with no SSL connector from being rewritten.
			if (check) {
				writeToFile2(rootElement, fileName);
			}
			logger.log(Level.INFO, "change keystorePass finished");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serialises the element's subtree with indentation and replaces the file's whole contents.
	 * FileWriter uses the platform default charset. Exceptions are logged at INFO and printed, not
	 * rethrown, so callers carry on as if the write succeeded.
	 */
	public static void writeToFile2(Element rootElement, String fileName) {
		try {
			logger.log(Level.INFO, "writeToFile2 starts");
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource domSource = new DOMSource(rootElement);
			FileWriter writer = new FileWriter(new File(fileName));
			StreamResult streamResult = new StreamResult(writer);

			trans.transform(domSource, streamResult);
			if (writer != null) {
				writer.flush();
				writer.close();
			}
			logger.log(Level.INFO, "writeToFile2 Finished");
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while writing file " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the keystorePass attribute of the first SSL connector in document order. If that
	 * connector has no such attribute, the result is an empty string, because getAttribute returns
	 * "" for a missing attribute. It returns null when no SSL connector exists or the file cannot
	 * be read.
	 */
	public static String getKeyStorePassword(String filePath) {
		try {
			logger.log(Level.INFO, "getting keystorePass");
			String fileName = filePath;
			Element rootElement = null;
			boolean check = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			File xmlFile = new File(filePath);
			Document document = factory.newDocumentBuilder().parse(xmlFile);
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO, " Element Name:" + rootElement.getTagName());
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistlength = childNodelist.getLength();
			logger.log(Level.INFO, "ChildNodelist    :" + childNodelist);
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength);
			for (int i = 0; i < childNodelistlength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				if (childNodeName.equalsIgnoreCase("Service")) {
					NodeList subChildNodelist = ((Element) childNode).getElementsByTagName("Connector");
					int subChildNodelistlength = subChildNodelist.getLength();
					logger.log(Level.INFO, "SubChildNodelist     :" + subChildNodelist);
					logger.log(Level.INFO, "SubChildNodelist length  :" + subChildNodelistlength);
					for (int j = 0; j < subChildNodelistlength; j++) {
						Node subChildNode = subChildNodelist.item(j);
						String subChildNodeValue = ((Element) subChildNode).getAttribute("name");
						// The attribute is read for every connector but returned only for the one
						// named SSL.
						String pass = ((Element) subChildNode).getAttribute("keystorePass");
						if (subChildNodeValue.equalsIgnoreCase("SSL")) {
							logger.log(Level.INFO, "Inside SSL Connector");
							return pass;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Applies the level to the loggers first and then stores it in the database only when it
	 * differs, ignoring case. A null level does nothing. An unknown name makes Level.parse throw
	 * IllegalArgumentException inside setLogLevel, which is logged and rethrown here before the
	 * database is touched.
	 */
	public static void changeLogLevel(String level) throws Exception {
		if (level == null) {
			return;
		}
		try {
			logger.log(Level.INFO, "Starts setting the LogLevel");
			setLogLevel(level);
			logger.log(Level.INFO, "Finished setting the LogLevel");
			//Updating log level in db if different
			logger.log(Level.INFO, "Starts updating the LogLevel in DB");
			String dblevel = getSyMParameter("LogLevel");
			// For example, a stored "normal" and an input of "NORMAL" count as equal, so no write
			// happens.
			if (dblevel != null && dblevel.equalsIgnoreCase(level)) {
				logger.log(Level.INFO, "Both DB Loglevel and input Loglevel are same");
			} else {
				updateSyMParameter("LogLevel", level);
			}
			logger.log(Level.INFO, "Finished updating the LogLevel in DB");
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while changing log level to: " + level, ex);
			throw ex;
		}
	}

	/**
	 * Maps the product's level names to java.util.logging levels: NORMAL becomes INFO and DEBUG
	 * becomes ALL. Any other string goes to Level.parse unchanged, which also accepts standard
	 * names such as "FINE" and numeric values. The level is applied to three fixed logger names. A
	 * failure on one logger is printed and the loop moves on to the next.
	 */
	private static void setLogLevel(String level) {
		logger.log(Level.INFO, "Input loglevel string: " + level);
		if (level == null) {
			return;
		}
		if (level.equalsIgnoreCase("NORMAL")) {
			level = "INFO";
		} else if (level.equalsIgnoreCase("DEBUG")) {
			level = "ALL";
		}
		String changedLoggers = "";
		List loggerNames = new ArrayList();
		loggerNames.add("ADSMLogger");
		loggerNames.add("ADMangLogger");
		loggerNames.add("DelegLogger");
		logger.log(Level.INFO, "LoggerNames are: " + loggerNames);
		if (loggerNames != null && level != null) {
			// Parsing happens outside the per-logger try, so a bad level name aborts before any
			// logger is changed.
			java.util.logging.Level l = java.util.logging.Level.parse(level);
			int lsize = loggerNames.size();
			for (int j = 0; j < lsize; j++) {
				String loggerName = (String) loggerNames.get(j);
				try {
					LoggerUtil.setLoggerLevel(loggerName, l, true);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		}
	}

	/**
	 * Disabling comes first so that old SSL connectors are removed and the guarantee is reset to
	 * NONE. Then a connector for the given port is added and web.xml is set to CONFIDENTIAL. Of
	 * the helpers, only addSecurity lets a failure reach the caller, wrapped in a
	 * RuntimeException. Failures in removeSecurity and addconfidential are only printed.
	 */
	public static void enableSSLPort(int port) throws Exception {
		try {
			disableSSLPort();
			logger.log(Level.INFO, "enabling SSLPort:" + port);
			addSecurity("..\\conf\\Server.xml", port);
			// The DTD path is passed to ADMPResolver, which serves as the entity resolver while
			// web.xml is parsed.
			addconfidential("..\\conf\\web.xml", "CONFIDENTIAL", "..\\conf\\web.dtd");
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while enableSSLPort to: " + port, ex);
			throw ex;
		}
	}

	/**
	 * Removes every SSL connector from Server.xml and turns CONFIDENTIAL transport guarantees in
	 * web.xml back to NONE.
	 */
	public static void disableSSLPort() throws Exception {
		try {
			logger.log(Level.INFO, "disabling SSLPort:");
			removeSecurity("..\\conf\\Server.xml");
			addconfidential("..\\conf\\web.xml", "NONE", "..\\conf\\web.dtd");
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while disableSSLPort: " + ex);
			throw ex;
		}
	}

	/**
	 * Makes two passes over one parsed document. The first sets redirectPort on connectors named
	 * WebServer to the SSL port, which is where the server sends requests that need a confidential
	 * transport. The second appends a new SSL Connector to each top-level Service. Any failure is
	 * printed and rethrown as a RuntimeException.
	 */
	private static void addSecurity(String filePath, int sslport) {
		try {
			logger.log(Level.INFO, "addSecurity starts");
			String fileName = filePath;
			Element rootElement = null;
			boolean check = false;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			File xmlFile = new File(filePath);
			Document document = factory.newDocumentBuilder().parse(xmlFile);
			rootElement = document.getDocumentElement();

			logger.log(Level.INFO, " RootElementName:" + rootElement.getTagName());
			// This pass matches Service elements at any depth, while the appending pass below
			// looks only at direct children of the root.
			NodeList nlist = rootElement.getElementsByTagName("Service");
			logger.log(Level.INFO, "changing redirectPort");
			for (int j = 0; j < nlist.getLength(); j++) {
				Node nl = nlist.item(j);
				NodeList clist = ((Element) nl).getElementsByTagName("Connector");
				for (int k = 0; k < clist.getLength(); k++) {
					Node cl = clist.item(k);
					String nodeName = ((Element) cl).getAttribute("name");
					logger.log(Level.INFO, "changing redirectPort nodeName:" + nodeName);
					// The name comparison ignores case, so "webserver" also matches.
					if (nodeName != null && nodeName.equalsIgnoreCase("WebServer")) {
						logger.log(Level.INFO, "changed redirectPort:");
						((Element) cl).setAttribute("redirectPort", String.valueOf(sslport));
						check = true;
					}
				}
			}
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistLength = childNodelist.getLength();
			logger.log(Level.INFO, "ChildNodelist         :" + childNodelist);
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistLength);
			for (int i = 0; i < childNodelistLength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				logger.log(Level.INFO, "ChildNodeName  :" + childNodeName);
				if (childNodeName.equalsIgnoreCase("Service")) {
					logger.log(Level.INFO, "Appending the Node...");
					// Merges adjacent text nodes under the Service before the new connector is
					// appended.
					childNode.normalize();
					Element Connection = document.createElement("Connector");
					Connection.setAttribute("port", String.valueOf(sslport));
					Connection.setAttribute("name", "SSL");
					Connection.setAttribute("maxThreads", "150");
					Connection.setAttribute("minSpareThreads", "25");
					Connection.setAttribute("maxSpareThreads", "75");
					Connection.setAttribute("enableLookups", "false");
					Connection.setAttribute("disableUploadTimeout", "true");
					Connection.setAttribute("acceptCount", "100");
					Connection.setAttribute("debug", "0");
					Connection.setAttribute("scheme", "https");
					Connection.setAttribute("secure", "true");
					Connection.setAttribute("clientAuth", "false");
					Connection.setAttribute("sslProtocol", "TLS");
					Connection.setAttribute("sslEnabledProtocols", "TLSv1,TLSv1.1,TLSv1.2");
					Connection.setAttribute("sendReasonPhrase", "true");

					Connection.setAttribute("ciphers", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");
					Connection.setAttribute("keystoreFile", "./conf/server.keystore");
					// Boolean.valueOf ignores case and treats null as false, so a missing
					// IS_ENCRYPTION_ENABLED parameter writes the stored password directly. When
					// the parameter is "true", the attribute holds a ${adssp.keystorePass}
					// property placeholder instead of the password itself.
					if (Boolean.valueOf(getSyMParameter("IS_ENCRYPTION_ENABLED"))) {
						Connection.setAttribute("keystorePass", "${adssp.keystorePass}");
					} else {
						Connection.setAttribute("keystorePass", getEncryptedKeyStorePassword());
					}
					Connection.setAttribute("connectionTimeout", "20000");
					Connection.setAttribute("SSLEnabled", "true");
					childNode.appendChild(Connection);
					// Appending alone marks the document changed, so the file is written even when
					// no WebServer connector was found.
					check = true;
					logger.log(Level.INFO, "Appending Node Finished...");
				}
			}
			if (check) {
				writeToFile2(rootElement, fileName);
			}
			logger.log(Level.INFO, "addSecurity finished");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the text of every transport-guarantee element. With a target of CONFIDENTIAL, a value
	 * of NONE becomes CONFIDENTIAL; with a target of NONE, CONFIDENTIAL becomes NONE. Other values
	 * and other targets leave the file untouched. Matching ignores case, so "none" becomes
	 * "CONFIDENTIAL".
	 */
	private static void addconfidential(String filePath, String security, String webPath) {
		try {
			logger.log(Level.INFO, "addconfidential starts");
			String fileName = filePath;
			Element rootElement = null;
			File xmlFile = new File(filePath);
			boolean check = false;
			logger.log(Level.INFO, "logFileName:   " + xmlFile.getName());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new ADMPResolver(webPath));
			Document document = builder.parse(xmlFile);
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO, " RootElementName:" + rootElement.getTagName());
			NodeList childNodelist = rootElement.getElementsByTagName("transport-guarantee");
			int childNodelistlength = childNodelist.getLength();
			logger.log(Level.INFO, "ChildNodelist    :" + childNodelist);
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength);
			for (int i = 0; i < childNodelistlength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				logger.log(Level.INFO, "ChildNodeName    :" + childNodeName);
				// Every node in this list came from getElementsByTagName with the same name, so
				// this test always passes.
				if (childNodeName.equalsIgnoreCase("transport-guarantee")) {
					NodeList subChildNodelist = childNode.getChildNodes();
					int subChildNodelistlength = subChildNodelist.getLength();
					logger.log(Level.INFO, "subChildNodelist     :" + subChildNodelist);
					logger.log(Level.INFO, "subChildNodelist length  :" + subChildNodelistlength);
					for (int j = 0; j < subChildNodelistlength; j++) {
						Node subChildNode = subChildNodelist.item(j);
						String subChildNodeName = subChildNode.getNodeName();
						// The text is compared without trimming, so a value written with
						// surrounding spaces or line breaks does not match.
						String subChildNodeValue = subChildNode.getNodeValue();
						logger.log(Level.INFO, "subChildNodeName    :" + subChildNodeName);
						logger.log(Level.INFO, "subChildNodeValue   :" + subChildNodeValue);
						if (security.equalsIgnoreCase("CONFIDENTIAL") && subChildNodeValue.equalsIgnoreCase("NONE")) {
							logger.log(Level.INFO, "Changing The Node value to CONFIDENTIAL...");
							subChildNode.setNodeValue("CONFIDENTIAL");
							check = true;
						} else if (security.equalsIgnoreCase("NONE") && subChildNodeValue.equalsIgnoreCase("CONFIDENTIAL")) {
							logger.log(Level.INFO, "Changing The Node value to NONE...");
							subChildNode.setNodeValue("NONE");
							check = true;
						}
					}
				}
			}
			if (check) {
				writeToFile2(rootElement, fileName);
			}
			logger.log(Level.INFO, "addconfidential finished");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every Connector named "SSL" (any case) under each top-level Service and rewrites the
	 * file only when at least one was removed.
	 */
	private static void removeSecurity(String filePath) {
		try {
			logger.log(Level.INFO, "removeSecurity starts");
			String fileName = filePath;
			Element rootElement = null;
			boolean check = false;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			File xmlFile = new File(filePath);
			Document document = factory.newDocumentBuilder().parse(xmlFile);
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO, " Element Name:" + rootElement.getTagName());
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistlength = childNodelist.getLength();
			logger.log(Level.INFO, "ChildNodelist    :" + childNodelist);
			logger.log(Level.INFO, "ChildNodelist length  :" + childNodelistlength);
			for (int i = 0; i < childNodelistlength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				logger.log(Level.INFO, "ChildNodeName    :" + childNodeName);
				if (childNodeName.equalsIgnoreCase("Service")) {
					NodeList subChildNodelist = ((Element) childNode).getElementsByTagName("Connector");
					int subChildNodelistlength = subChildNodelist.getLength();
					logger.log(Level.INFO, "SubChildNodelist     :" + subChildNodelist);
					logger.log(Level.INFO, "SubChildNodelist length  :" + subChildNodelistlength);
					// The list from getElementsByTagName is live. Walking it backwards keeps
					// removals from shifting the items still to be visited, which a forward loop
					// would skip.
					for (int j = subChildNodelistlength - 1; j >= 0; j--) {
						Node subChildNode = subChildNodelist.item(j);
						logger.log(Level.INFO, "SubChildNodeName    :" + subChildNode.getNodeName());
						String subChildNodeValue = ((Element) subChildNode).getAttribute("name");
						logger.log(Level.INFO, "SubChildNodeValue  :" + subChildNodeValue);
						if (subChildNodeValue.equalsIgnoreCase("SSL")) {
							logger.log(Level.INFO, "yes Getting SSL:");
							// removeChild needs the connector to be a direct child of this
							// Service. One nested deeper makes DOM throw NOT_FOUND_ERR, which the
							// catch below prints, and the file is then not written.
							Node reSubChildNode = childNode.removeChild(subChildNode);
							logger.log(Level.INFO, "Removed NodeName :" + reSubChildNode.getNodeName());
							check = true;
						} else {
							logger.log(Level.INFO, "No SSl:");
						}
					}
				}
			}
			if (check) {
				writeToFile2(rootElement, fileName);
			}
			logger.log(Level.INFO, "removeSecurity finished");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the "SSL" parameter and returns true only for "true" in any case. It stores "false"
	 * when the parameter is absent. enableSSLPort and disableSSLPort do not change this parameter.
	 */
	public static boolean isSSLEnabled() throws Exception {
		try {
			String ssl = getSyMParameter("SSL");
			if (ssl != null) {
				return ssl.equalsIgnoreCase("true");
			} else {
				updateSyMParameter("SSL", "false");
				return false;
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while checking ssl. ", ex);
			throw ex;
		}
	}

	/**
	 * Builds one JSON object per LocaleDetails row with the display name, the id and a
	 * language_country string. For example, "en" and "US" give "en_US", and a null part appears as
	 * the text "null". No rows give an empty array. On failure the exception is printed and the
	 * objects collected so far are returned.
	 */
	public static JSONArray getLocaleSettings() throws Exception {
		JSONArray languageList = new JSONArray();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("LocaleDetails"));
			sq.addSelectColumn(Column.getColumn("LocaleDetails", "*"));
			sq.setCriteria(null);
			// true sorts ascending, so the array follows LOCALE_ID order.
			sq.addSortColumn(new SortColumn(Column.getColumn("LocaleDetails", "LOCALE_ID"), true));
			DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(sq);
			if (!dObj.isEmpty()) {
				Iterator it = dObj.getRows("LocaleDetails");
				while(it.hasNext()) {
					JSONObject locale = new JSONObject();
					Row r = (Row)it.next();
					locale.put("LOCALE_DISPLAY", r.get("LOCALE_DISPLAY"));
					locale.put("LOCALE_ID",r.get("LOCALE_ID"));
					locale.put("LOCALE_LANG_COUNTRY",r.get("LOCALE_LANGUAGE")+"_"+r.get("LOCALE_COUNTRY"));
					languageList.put(locale);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return languageList;
	}

	/**
	 * Copies the five disclaimer columns of the first SystemUtility row into a JSON object. The
	 * object is empty when the table has no row or the read fails. A column holding null leaves
	 * its key out, because org.json's put removes a key given a null value.
	 */
	public static JSONObject getUserDisclaimerSettings() {
		JSONObject userDisclaimerDetails = new JSONObject();
		String tableName = "SystemUtility";
		try {
			DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName,(Criteria) null);
			if(!dObj.isEmpty()){
				Row row = dObj.getFirstRow(tableName);
				userDisclaimerDetails.put("USER_DISCLAIMER_ENABLE_STATUS", row.get("USER_DISCLAIMER_ENABLE_STATUS"));
				userDisclaimerDetails.put("USER_DISCLAIMER_TITLE", row.get("USER_DISCLAIMER_TITLE"));
				userDisclaimerDetails.put("USER_DISCLAIMER_CONTENT", row.get("USER_DISCLAIMER_CONTENT"));
				userDisclaimerDetails.put("USER_DISCLAIMER_CHKBOX_CONTENT", row.get("USER_DISCLAIMER_CHKBOX_CONTENT"));
				userDisclaimerDetails.put("USER_DISCLAIMER_AGREE_CHKBOX", row.get("USER_DISCLAIMER_AGREE_CHKBOX"));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return userDisclaimerDetails;
	}

	/**
	 * Parallel to DEFAULT_LOGO_PROPS: the default at index i belongs to the name at index i, so
	 * both arrays must keep the same length and order.
	 */
	private static final String[] LOGO_PROPS = {"LOGO_PATH", "LOGO_WIDTH", "LOGO_HEIGHT", "TITLE", "FAVICON_PATH"};
	/**
	 * Width and height defaults are Integers, while saved values come back from SystemParams as
	 * Strings. An unsaved width therefore reads as the number 200, but once saved it reads as
	 * "200".
	 */
	private static final Object[] DEFAULT_LOGO_PROPS = {"images/me-adssp-logo-b.png", 200, 50, "adssp.common.text.product_title", "/images/adssp_favicon.ico"};

	/**
	 * The branding of the pages (logo path and size, title, favicon), kept in SystemParams; a
	 * value never saved gives the product default.
	 */
	public static JSONObject getLogoProps() {
		JSONObject logoProps = new JSONObject();
		for (int i = 0; i < LOGO_PROPS.length; i++) {
			// Each property is a separate database query, five in all, and a failed query falls
			// back to the default like a missing row does.
			String value = getSyMParameter(LOGO_PROPS[i]);
			logoProps.put(LOGO_PROPS[i], value != null ? value : DEFAULT_LOGO_PROPS[i]);
		}
		return logoProps;
	}

	/** Saves the branding values that the object holds; isDefault restores the defaults first. */
	public static void updateLogoProps(JSONObject logoProps, boolean isDefault) {
		for (int i = 0; i < LOGO_PROPS.length; i++) {
			// With isDefault true and only TITLE in the object, TITLE is saved from the object and
			// the other four are reset to their defaults. With isDefault false, properties absent
			// from the object are left untouched. String.valueOf stores 200 as "200".
			if (logoProps.has(LOGO_PROPS[i]) || isDefault) {
				updateSyMParameter(LOGO_PROPS[i], String.valueOf(logoProps.has(LOGO_PROPS[i]) ? logoProps.get(LOGO_PROPS[i]) : DEFAULT_LOGO_PROPS[i]));
			}
		}
	}

	public static void updateUDEnableSettings(String enableStatus) {
		// A one-key object means only the enable-status column is changed.
		updateUserDisclaimerSettings(new JSONObject().put("USER_DISCLAIMER_ENABLE_STATUS", enableStatus));
	}

	/** Writes the disclaimer values of the object into the SystemUtility row. */
	public static void updateUserDisclaimerSettings(JSONObject userDisclaimerDetails) {
		// Every key of the object is used directly as a SystemUtility column name. When the table
		// has no row, nothing is written.
		String tableName = "SystemUtility";
		try {
			DataObject dObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName, (Criteria) null);
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow(tableName);
				Iterator keys = userDisclaimerDetails.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					// The enable status is stored as a Boolean parsed from its text: "TRUE" or
					// true give true, while "yes" gives false. Every other value is stored as the
					// object holds it.
					row.set(key, "USER_DISCLAIMER_ENABLE_STATUS".equals(key) ? (Object) Boolean.valueOf(String.valueOf(userDisclaimerDetails.get(key))) : userDisclaimerDetails.get(key));
				}
				dObj.updateRow(row);
				com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(dObj);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
