/* Stand-in for the maker's framework class LayoutHandler: the self-update layouts (SULayout) and the
   layout of a policy (product SULayoutHandler). */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LayoutHandler
{
	private static final Logger LOGGER = Logger.getLogger(LayoutHandler.class.getName());

	/** LAYOUT_ID to a JSONObject with LAYOUT_ID and LAYOUT_NAME. */
	public static HashMap getLayouts()
	{
		HashMap layouts = new HashMap();
		try
		{
			DataObject obj = CommonUtil.getPersistence().get(SULayoutHandler.SU_LAYOUT_TABLE, (Criteria) null);
			for (Iterator it = obj.getRows(SULayoutHandler.SU_LAYOUT_TABLE); it.hasNext();)
			{
				Row r = (Row) it.next();
				JSONObject layout = new JSONObject();
				layout.put("LAYOUT_ID", String.valueOf(r.get("LAYOUT_ID")));
				layout.put("LAYOUT_NAME", r.get("LAYOUT_NAME"));
				layouts.put(r.get("LAYOUT_ID"), layout);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "getLayouts", e);
		}
		return layouts;
	}

	public static Long getLayoutID(Long policyId)
	{
		return SULayoutHandler.getLayoutID(policyId);
	}
}
