/* Stand-in for the maker's framework class ADSDomainImpl: the configured domains (ADSMDomainConfiguration)
   for the domain API; the stored password only on request. */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSDomainImpl
{
	public JSONArray getAllDomainDetails(boolean withPassword) throws Exception
	{
		JSONArray domains = new JSONArray();
		DataObject obj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", (Criteria) null);
		for (Iterator it = obj.getRows("ADSMDomainConfiguration"); it.hasNext();)
		{
			Row r = (Row) it.next();
			JSONObject d = new JSONObject();
			for (String col : r.getColumns())
			{
				if (r.get(col) != null && (withPassword || !"PASSWORD".equals(col)))
				{
					d.put(col, r.get(col));
				}
			}
			domains.put(d);
		}
		return domains;
	}
}
