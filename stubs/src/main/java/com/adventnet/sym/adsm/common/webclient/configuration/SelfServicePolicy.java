/* Stand-in for the maker's framework class SelfServicePolicy: gives a policy with self update its
   self-update layout (PolicySULayout): the requested LAYOUT_ID, else the present one, else layout 1. */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SelfServicePolicy
{
	private static final Logger LOGGER = Logger.getLogger(SelfServicePolicy.class.getName());

	public static void selfUpdatePolicy(HttpServletRequest request, Long policyId, String operation)
	{
		try
		{
			String param = request.getParameter("LAYOUT_ID");
			DataObject obj = CommonUtil.getPersistence().get("PolicySULayout", new Criteria(Column.getColumn("PolicySULayout", "POLICY_ID"), policyId, QueryConstants.EQUAL));
			if (obj.isEmpty())
			{
				Row r = new Row("PolicySULayout");
				r.set("POLICY_ID", policyId);
				r.set("LAYOUT_ID", param != null && param.matches("\\d+") ? Long.valueOf(param) : Long.valueOf(1L));
				obj.addRow(r);
			}
			else if (param != null && param.matches("\\d+"))
			{
				Row r = obj.getFirstRow("PolicySULayout");
				r.set("LAYOUT_ID", Long.valueOf(param));
				obj.updateRow(r);
			}
			CommonUtil.getPersistence().update(obj);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "selfUpdatePolicy " + operation, e);
		}
	}
}
