/* Stand-in for the maker's authentication framework class com.adventnet.authentication.util.AuthDBUtil:
   single-value look-ups in the product's account tables. */
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

public class AuthDBUtil
{
	/** Value of column of the first row of table whose criteriaColumn equals value; null when none. */
	public static Object getObject(String table, String column, String criteriaColumn, Object value) throws Exception
	{
		DataObject dobj = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, criteriaColumn), value, QueryConstants.EQUAL));
		return dobj.isEmpty() ? null : dobj.getFirstRow(table).get(column);
	}

	/** LOGIN_ID of the AaaLogin row of the name in the domain (names compared without case); null when none. */
	public static Long getLoginId(String loginName, String domainName) throws Exception
	{
		Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
			.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
		DataObject dobj = CommonUtil.getPersistence().get("AaaLogin", c);
		return dobj.isEmpty() ? null : (Long) dobj.getFirstRow("AaaLogin").get("LOGIN_ID");
	}
}
