/* Stand-in for the maker's framework class SDInstallUtil: web server address, ports and context path, read
   from the product's conf/server.xml (Connector port; an https/SSL connector gives the SSL port; a Context
   path, when present, the context path). */
package com.adventnet.sym.adsm.start.util;

import java.io.File;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SDInstallUtil
{
	private static final Logger LOGGER = Logger.getLogger(SDInstallUtil.class.getName());

	private static Document read(String file)
	{
		try
		{
			File f = file != null && new File(file).isFile() ? new File(file) : new File(System.getProperty("server.home", ".."), "conf" + File.separator + "server.xml");
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "server.xml", e);
			return null;
		}
	}

	private static int port(String file, boolean ssl)
	{
		Document d = read(file);
		NodeList list = d == null ? null : d.getElementsByTagName("Connector");
		for (int i = 0; list != null && i < list.getLength(); i++)
		{
			Element c = (Element) list.item(i);
			boolean isSsl = "true".equalsIgnoreCase(c.getAttribute("SSLEnabled")) || "https".equalsIgnoreCase(c.getAttribute("scheme"));
			if (isSsl == ssl && c.getAttribute("port").matches("\\d+"))
			{
				return Integer.parseInt(c.getAttribute("port"));
			}
		}
		return -1;
	}

	public static int getWebServerPort(String file)
	{
		return port(file, false);
	}

	/** -1 when there is no SSL connector. */
	public static int getSSLPort()
	{
		return port(null, true);
	}

	public static String getContextPathName(String file)
	{
		Document d = read(file);
		NodeList list = d == null ? null : d.getElementsByTagName("Context");
		return list == null || list.getLength() == 0 ? "" : ((Element) list.item(0)).getAttribute("path");
	}

	/** No alias name is configured. */
	public static String getAliasName(String file)
	{
		return null;
	}

	public static String getWebServerAddr(String file)
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			return "localhost";
		}
	}
}
