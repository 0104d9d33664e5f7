/* Stand-in for the maker's user helper: name/domain resolution (through the product's own
 * UserUtil), the disclaimer reset over ADMPUsersPersonal and user properties from a user table
 * DataObject. */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserUtil
{
	private static Logger logger = Logger.getLogger(UserUtil.class.getName());

	public static Hashtable getUserNameAndDomainName(String userName, String domainName)
	{
		return com.calvodex.adssp.server.util.UserUtil.getUserNameAndDomainName(userName, domainName);
	}

	/** Clears IS_DISCLAIMER_ACCEPTED of every user. */
	public static void resetAllUserDisclaimerStatus()
	{
		try
		{
			DataObject o = CommonUtil.getPersistence().get("ADMPUsersPersonal", (Criteria) null);
			Iterator it = o.getRows("ADMPUsersPersonal");
			while(it.hasNext())
			{
				Row r = (Row) it.next();
				r.set("IS_DISCLAIMER_ACCEPTED", false);
				o.updateRow(r);
			}
			CommonUtil.getPersistence().update(o);
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Disclaimer status not reset", e);
		}
	}

	/** keys[i] -> column columns[i] of the row whose SAM_ACCOUNT_NAME is name (null values left out); empty when absent. */
	public static Properties getUserProps(DataObject usersDO, String userTableName, String name, String[] columns, String[] keys) throws Exception
	{
		Properties p = new Properties();
		Row r = usersDO.getRow(userTableName, new Criteria(Column.getColumn(userTableName, "SAM_ACCOUNT_NAME"), name, QueryConstants.EQUAL, false));
		for(int i = 0; r != null && i < columns.length; i++)
		{
			Object v = r.get(columns[i]);
			if(v != null)
			{
				p.put(keys[i], v.toString());
			}
		}
		return p;
	}
}
