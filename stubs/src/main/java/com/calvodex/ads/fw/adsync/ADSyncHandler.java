/* Stand-in for the maker's directory sync engine: runs the product's DomainListener over every
 * object of the asked kinds found in the directory stand-in, so the sync tables get their rows. */
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DirectoryStore;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.domain.DomainListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSyncHandler
{
	private static Logger logger = Logger.getLogger(ADSyncHandler.class.getName());

	private static void run(Properties domainDetails, DomainListener l, String[] attribs, String filter) throws Exception
	{
		ArrayList attrs = new ArrayList(Arrays.asList(attribs));
		attrs.add("*");
		ADHandler.getObjects(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attrs, filter, l);
		l.waitForCompletion();
		l.deRegister();
	}

	/** objectTypes: user, custom_user, group (group table and ADSMGroupGeneralDetails), computer, organizationalUnit. */
	public static void synchronizeData(Properties domainDetails, String[] objectTypes, boolean notify, boolean isFullSync) throws Exception
	{
		String domainName = domainDetails.getProperty("DOMAIN_NAME");
		for(String type : objectTypes)
		{
			DomainListener l = new DomainListener(domainName, isFullSync);
			logger.info("Directory sync of " + type + " objects of " + domainName);
			if(type.equals(DomainListener.USER) || type.equals(DomainListener.CUSTOM_USER))
			{
				boolean custom = type.equals(DomainListener.CUSTOM_USER);
				if(custom)
				{
					l.addCustomUsers();
				}
				else
				{
					l.addUsers();
				}
				run(domainDetails, l, custom ? DomainListener.customUserAttribs : DomainListener.userAttribs, "(&(objectCategory=person)(objectClass=user))");
			}
			else if(type.equals(DomainListener.GROUP))
			{
				l.addGroups();
				run(domainDetails, l, DomainListener.groupAttribs, "(&(objectCategory=Group)(objectClass=group))");
				l.addGroupGeneral();
				run(domainDetails, l, DomainListener.groupGenAttribs, "(&(objectCategory=Group)(objectClass=group))");
			}
			else if(type.equals(DomainListener.COMPUTER))
			{
				l.addComputers();
				run(domainDetails, l, DomainListener.computerAttribs, "(&(objectCategory=computer)(objectClass=computer))");
			}
			else if(type.equals(DomainListener.OU))
			{
				l.addOUs();
				run(domainDetails, l, DomainListener.ouAttribs, "(objectClass=organizationalUnit)");
			}
		}
	}

	/** Drops the sync state kept for the domain's naming context. */
	public static void deleteDomainData(String domainName) throws Exception
	{
		JSONObject d = DirectoryStore.domain(domainName);
		if(d != null)
		{
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), d.getString("dn"), QueryConstants.EQUAL, false));
		}
	}
}
