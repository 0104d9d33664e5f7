/* Stand-in for the maker's framework class APCUtil: notification values of a policy (PolicyNotifications)
   as Hashtables, and the policy's domain names (product AdvancedPolicyHandler). */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APCUtil
{
	private static final Logger LOGGER = Logger.getLogger(APCUtil.class.getName());
	private static final String TABLE = "PolicyNotifications";

	private static DataObject get(Long policyId, String[] notIds) throws Exception
	{
		Long[] ids = new Long[notIds.length];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = Long.valueOf(notIds[i]);
		}
		Criteria c = new Criteria(Column.getColumn(TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
		return CommonUtil.getPersistence().get(TABLE, c.and(new Criteria(Column.getColumn(TABLE, "NOTIFICATION_ID"), ids, QueryConstants.IN)));
	}

	/** NOTIFICATION_ID (Long) to a Hashtable of the row's values. */
	public static Hashtable getPolNotVals(Long policyId, String[] notIds)
	{
		Hashtable vals = new Hashtable();
		try
		{
			for (Iterator it = get(policyId, notIds).getRows(TABLE); it.hasNext();)
			{
				Row r = (Row) it.next();
				Hashtable kv = new Hashtable();
				for (String col : r.getColumns())
				{
					if (r.get(col) != null)
					{
						kv.put(col, r.get(col));
					}
				}
				vals.put(r.get("NOTIFICATION_ID"), kv);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "getPolNotVals", e);
		}
		return vals;
	}

	/** det: NOTIFICATION_IDS (String[]) and, per NOTIFICATION_ID (Long), a Hashtable of column values. */
	public static void setPolNotVals(Long policyId, Hashtable det)
	{
		try
		{
			DataObject obj = get(policyId, (String[]) det.get("NOTIFICATION_IDS"));
			for (Iterator it = obj.getRows(TABLE); it.hasNext();)
			{
				Row r = (Row) it.next();
				Map kv = (Map) det.get(r.get("NOTIFICATION_ID"));
				if (kv == null)
				{
					continue;
				}
				for (Object col : kv.keySet())
				{
					Object v = kv.get(col);
					r.set((String) col, v instanceof String && ((String) v).matches("-?\\d+") ? (Object) Long.valueOf((String) v) : v);
				}
				obj.updateRow(r);
			}
			CommonUtil.getPersistence().update(obj);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "setPolNotVals", e);
		}
	}

	/** JSON text with DOMAIN_NAME, DOMAIN_FLAT_NAME, DOMAIN_DNS_NAME and POLICY_ID of the policy. */
	public static String getDomainName(Long policyId)
	{
		return AdvancedPolicyHandler.getDomainName(policyId);
	}
}
