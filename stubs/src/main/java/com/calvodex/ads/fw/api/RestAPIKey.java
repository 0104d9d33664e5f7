/* Stand-in for the maker's framework RestAPIKey: the handshake key other products send back to this
   one; made once at random and kept in SystemParams (REST_API_HANDSHAKE_KEY). */
package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;

import java.util.UUID;

public class RestAPIKey
{
	public static synchronized String getKey() throws Exception
	{
		DataObject dObj = DataAccess.get("SystemParams", new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "REST_API_HANDSHAKE_KEY", QueryConstants.EQUAL));
		if (!dObj.isEmpty())
		{
			return (String) dObj.getFirstRow("SystemParams").get("PARAM_VALUE");
		}
		String key = UUID.randomUUID().toString().replace("-", "");
		Row row = new Row("SystemParams");
		row.set("PARAM_NAME", "REST_API_HANDSHAKE_KEY");
		row.set("PARAM_VALUE", key);
		dObj.addRow(row);
		PersistenceImpl.getInstance().add(dObj);
		return key;
	}
}
