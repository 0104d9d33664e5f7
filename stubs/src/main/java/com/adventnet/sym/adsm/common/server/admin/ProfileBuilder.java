/* Stand-in for the maker's framework class ProfileBuilder: marks an account enrolled in its
   SSPUserPropertyMap row (the caller writes the DataObject back). */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class ProfileBuilder
{
	public static void updateEnrollStatusDO(DataObject obj, Long loginId, Long policyId) throws Exception
	{
		Long type = com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler.getEnrollmentType(loginId, policyId);
		Row row = obj.getRow("SSPUserPropertyMap", new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL));
		boolean isNew = row == null;
		if (isNew)
		{
			row = new Row("SSPUserPropertyMap");
			row.set("USER_LOGIN_ID", loginId);
			row.set("ENROLLED_TIME", System.currentTimeMillis());
		}
		else
		{
			row.set("MODIFIED_TIME", System.currentTimeMillis());
		}
		row.set("REGISTRATION_STATUS", 1);
		row.set("IS_PARTIALLY_ENROLLED", 0);
		if (type != null && type > 0)
		{
			row.set("ENROLLMENT_TYPE", type);
		}
		if (isNew)
		{
			obj.addRow(row);
		}
		else
		{
			obj.updateRow(row);
		}
	}
}
