/* Stand-in for the maker's framework class AddUserHandler: attribute details (ADSMAttributeDetails) of
   a modified attribute, cached until resetAttributes. */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches each lookup under MODIFY_ID alone, ATTRIB_COLUMN_NAME narrowing only the first query; a
 * no-row result caches as empty, and each call returns a new copy.
 */
public class AddUserHandler
{
	private static final AddUserHandler INSTANCE = new AddUserHandler();
	private final Map<String, Hashtable> cache = new ConcurrentHashMap<String, Hashtable>();

	public static AddUserHandler getInstance()
	{
		return INSTANCE;
	}

	public void resetAttributes()
	{
		cache.clear();
	}

	/** colValHash: MODIFY_ID (and ATTRIB_COLUMN_NAME); a new Hashtable of the UserMgmtUtil.attributeProp columns. */
	public Hashtable getAttributeDetails(Hashtable colValHash) throws Exception
	{
		String modifyId = String.valueOf(colValHash.get("MODIFY_ID"));
		Hashtable h = cache.get(modifyId);
		if (h == null)
		{
			h = new Hashtable();
			Criteria c = new Criteria(Column.getColumn("ADSMAttributeDetails", "MODIFY_ID"), Long.valueOf(modifyId), QueryConstants.EQUAL);
			if (colValHash.get("ATTRIB_COLUMN_NAME") != null)
			{
				c = c.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), colValHash.get("ATTRIB_COLUMN_NAME"), QueryConstants.EQUAL, false));
			}
			DataObject obj = CommonUtil.getPersistence().get("ADSMAttributeDetails", c);
			if (!obj.isEmpty())
			{
				Row r = obj.getFirstRow("ADSMAttributeDetails");
				for (String col : UserMgmtUtil.attributeProp)
				{
					if (r.get(col) != null)
					{
						h.put(col, r.get(col));
					}
				}
			}
			cache.put(modifyId, h);
		}
		return new Hashtable(h);
	}
}
