package com.calvodex.adssp.server.util;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.sym.adsm.common.server.ADHandler;

/**
 * The Exchange configuration objects of a domain, read from the directory: each list is returned as
 * [display names, DNs] (two empty lists when the directory holds none).
 */
public class ExchangeUtil {

	private static Logger logger = Logger.getLogger(ExchangeUtil.class.getName());

	public static ArrayList getExchangeServers(String domainName)
	{
		return getNamesAndDNs(domainName, null, "(objectClass=msExchExchangeServer)");
	}

	public static ArrayList getMailBoxStores(String domainName, String serverDN)
	{
		return getNamesAndDNs(domainName, serverDN, "(objectClass=msExchPrivateMDB)");
	}

	public static ArrayList getExchangeAdminGroups(String domainName)
	{
		return getNamesAndDNs(domainName, null, "(objectClass=msExchAdminGroup)");
	}

	private static ArrayList getNamesAndDNs(String domainName, String baseDN, String searchString)
	{
		ArrayList names = new ArrayList();
		ArrayList dns = new ArrayList();
		try
		{
			Properties domainDetails = new Properties();
			domainDetails.setProperty("DOMAIN_NAME", domainName);
			ArrayList attrList = new ArrayList();
			attrList.add("name");
			attrList.add("distinguishedName");
			for(Object o : ADHandler.getObjectsWithOutListener(domainDetails, baseDN, attrList, searchString))
			{
				Properties p = (Properties) o;
				names.add(((ArrayList) p.get("name")).get(0));
				dns.add(((ArrayList) p.get("distinguishedName")).get(0));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exchange objects not read: " + searchString, e);
		}
		ArrayList result = new ArrayList();
		result.add(names);
		result.add(dns);
		return result;
	}
}
