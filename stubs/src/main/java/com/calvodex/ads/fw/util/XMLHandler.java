/* Stand-in for the maker's framework class XMLHandler: reads and edits the web server's conf/server.xml (its HTTP and
   SSL Connectors) and the web application's WEB-INF/web.xml (transport guarantee), and writes them back. */
package com.calvodex.ads.fw.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLHandler
{
	private final File file;
	private final Document doc;

	/** "server.xml" is the one in conf/, "web.xml" the one of webapps/adssp/WEB-INF. */
	public XMLHandler(String fileName) throws Exception
	{
		String home = System.getProperty("server.home", "..");
		file = "web.xml".equals(fileName) ? new File(home, "webapps/adssp/WEB-INF/web.xml") : new File(home, "conf/" + fileName);
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	private Element connector(boolean ssl)
	{
		NodeList list = doc.getElementsByTagName("Connector");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element) list.item(i);
			if (ssl == isSSL(e))
			{
				return e;
			}
		}
		return null;
	}

	private static boolean isSSL(Element e)
	{
		return "SSL".equalsIgnoreCase(e.getAttribute("name")) || "true".equalsIgnoreCase(e.getAttribute("SSLEnabled"));
	}

	/** HTTP_PORT, HTTPS_PORT (when an SSL Connector exists) and IS_SSL_ENABLED. */
	public JSONObject getConnectionDetails()
	{
		JSONObject details = new JSONObject();
		Element http = connector(false), ssl = connector(true);
		if (http != null)
		{
			details.put("HTTP_PORT", Integer.parseInt(http.getAttribute("port")));
		}
		if (ssl != null)
		{
			details.put("HTTPS_PORT", Integer.parseInt(ssl.getAttribute("port")));
		}
		details.put("IS_SSL_ENABLED", ssl != null);
		return details;
	}

	private Element connector(String attrName, String attrValue)
	{
		NodeList list = doc.getElementsByTagName("Connector");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element) list.item(i);
			if (attrValue.equalsIgnoreCase(e.getAttribute(attrName)))
			{
				return e;
			}
		}
		return null;
	}

	/** The attribute of the Connector whose attrName is attrValue; null when there is none. */
	public String getConnectionSettings(String attrName, String attrValue, String attribute)
	{
		Element e = connector(attrName, attrValue);
		return e == null || !e.hasAttribute(attribute) ? null : e.getAttribute(attribute);
	}

	public void updateConnectionSettings(String attrName, String attrValue, String attribute, String value)
	{
		Element e = connector(attrName, attrValue);
		if (e != null)
		{
			e.setAttribute(attribute, value);
		}
	}

	public void updateConnectionSettings(String httpPort, String httpsPort)
	{
		Element http = connector(false), ssl = connector(true);
		if (http != null && httpPort != null)
		{
			http.setAttribute("port", httpPort);
		}
		if (ssl != null && httpsPort != null)
		{
			ssl.setAttribute("port", httpsPort);
		}
	}

	/** Adds (with the keystore of conf/) or removes the SSL Connector, sets the ports and writes the file when asked. */
	public void updateConnectionSettings(boolean sslEnabled, String httpPort, String httpsPort, boolean write) throws Exception
	{
		Element http = connector(false), ssl = connector(true);
		if (sslEnabled && ssl == null)
		{
			ssl = doc.createElement("Connector");
			ssl.setAttribute("name", "SSL");
			ssl.setAttribute("protocol", "org.apache.coyote.http11.Http11NioProtocol");
			ssl.setAttribute("SSLEnabled", "true");
			ssl.setAttribute("scheme", "https");
			ssl.setAttribute("secure", "true");
			(http != null ? http.getParentNode() : doc.getDocumentElement()).appendChild(ssl);
		}
		else if (!sslEnabled && ssl != null)
		{
			ssl.getParentNode().removeChild(ssl);
		}
		updateConnectionSettings(httpPort, httpsPort);
		if (write)
		{
			writeToFile();
		}
	}

	/** Sets the transport guarantee of web.xml's security constraints to CONFIDENTIAL (https only) or NONE. */
	public void updateConfidential(boolean confidential)
	{
		NodeList list = doc.getElementsByTagName("transport-guarantee");
		for (int i = 0; i < list.getLength(); i++)
		{
			list.item(i).setTextContent(confidential ? "CONFIDENTIAL" : "NONE");
		}
	}

	/** The path of the web application's Context, without its leading slash ("" for the root context). */
	public String getContextPath()
	{
		NodeList list = doc.getElementsByTagName("Context");
		String path = list.getLength() == 0 ? "" : ((Element) list.item(0)).getAttribute("path");
		return path.startsWith("/") ? path.substring(1) : path;
	}

	public void writeToFile() throws Exception
	{
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(doc), new StreamResult(file));
	}
}
