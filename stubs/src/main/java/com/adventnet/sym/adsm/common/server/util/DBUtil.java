/* Stand-in for the maker's framework class DBUtil: converts a string to a column's type (the persistence
   metadata's MetaDataUtil.convert). */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class DBUtil
{
	public static Object convert(String value, String columnType) throws Exception
	{
		return MetaDataUtil.convert(value, columnType);
	}
}
