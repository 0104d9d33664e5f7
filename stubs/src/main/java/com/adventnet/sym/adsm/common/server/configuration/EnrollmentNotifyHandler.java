/* Stand-in for the maker's framework class EnrollmentNotifyHandler: sends the enrollment request of the
   admin tool. Mail goes through SendMailAPI to the given addresses, or to the non-enrolled users of a domain
   (its chosen OUs) or of a policy (its OUs and groups), as the product's non-enrolled users report finds them.
   Push notifications need the maker's remote push service, so they are not sent (answered as a failure). */
package com.adventnet.sym.adsm.common.server.configuration;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.reports.enrollment.NonEnrolledUsersReportUtil;

public class EnrollmentNotifyHandler
{
	public static JSONObject sendEnrollmentPNReq(String domainName, String subject, String message, String targetMode, ArrayList ousList, List policyIds)
	{
		return status(false, "adssp.common.text.push_notification_not_configured");
	}

	public static JSONObject sendEnrollmentMailReq(String domainName, Properties mailConfig, String subject, String message, String targetMode, String mailList, ArrayList ousList, List policyIds) throws Exception
	{
		List<String> to = new ArrayList<String>();
		if ("policy".equalsIgnoreCase(targetMode) || "domains".equalsIgnoreCase(targetMode))
		{
			List<Object[]> targets = new ArrayList<Object[]>();
			if (policyIds == null)
			{
				targets.add(new Object[] {domainName, ousList, null, Boolean.TRUE});
			}
			else
			{
				for (Object id : policyIds)
				{
					targets.add(policyTarget((Long) id));
				}
			}
			for (Object[] t : targets)
			{
				Connection c = RelationalAPI.getInstance().getConnection();
				try
				{
					JSONObject report = new JSONObject().put("DOMAIN_NAME", t[0]).put("INHERIT_CHILD_OUS", t[3]).put("EXPORT", true).put("ASCENDING", true)
						.put("SHOW_NOTIFIED", false).put("SEARCH_STRING", "").put("SORT_COLUMN", "SAM_ACCOUNT_NAME").putOpt("OU_LIST", t[1] == null ? null : new JSONArray((ArrayList) t[1])).putOpt("GROUP_LIST", t[2] == null ? null : new JSONArray((ArrayList) t[2]));
					DataSet ds = NonEnrolledUsersReportUtil.getDSForNonEnrolled(c, report, new String[] {"E_MAIL"});
					while (ds.next())
					{
						Object mail = ds.getValue("E_MAIL");
						if (mail != null && mail.toString().length() > 0 && !to.contains(mail.toString()))
						{
							to.add(mail.toString());
						}
					}
					ds.close();
				}
				finally
				{
					c.close();
				}
			}
		}
		else
		{
			for (String m : mailList.split("[,;]"))
			{
				if (m.trim().length() > 0)
				{
					to.add(m.trim());
				}
			}
		}
		if (to.isEmpty())
		{
			return status(false, "adssp.common.text.no_users_to_notify");
		}
		HashMap map = new HashMap();
		map.put("MAIL_IDS", to.toArray(new String[0]));
		map.put("MAIL_SUBJECT", subject);
		map.put("MAIL_CONTENT", message);
		Properties settings = new Properties();
		settings.putAll(mailConfig);
		settings.put("HTML_FORMAT", "true");
		String result = SendMailAPI.getInstance().sendMail(map, new Hashtable(), settings);
		return status(SendMailAPI.SUCCESS.equals(result), result);
	}

	/** domain, OU DNs, group DNs and whether child OUs count, of a policy (PolicyConfiguration, PolicyCriteria). */
	private static Object[] policyTarget(Long policyId) throws Exception
	{
		ArrayList ous = new ArrayList();
		ArrayList groups = new ArrayList();
		DataObject obj = CommonUtil.getPersistence().get("PolicyCriteria", new Criteria(Column.getColumn("PolicyCriteria", "POLICY_ID"), policyId, QueryConstants.EQUAL));
		for (Iterator it = obj.getRows("PolicyCriteria"); it.hasNext();)
		{
			Row r = (Row) it.next();
			("OU".equalsIgnoreCase((String) r.get("OBJECT_CLASS")) ? ous : groups).add(r.get("DISTINGUISHED_NAME"));
		}
		String domain = AdvancedPolicyHandler.getRequiredPCValue(policyId, "DOMAIN_NAME", "PolicyConfiguration");
		boolean inherit = "0".equals(String.valueOf(AdvancedPolicyHandler.getRequiredPCValue(policyId, "DONT_INHERIT_OUS", "SSPPolicyGeneral")));
		return new Object[] {domain, ous, groups.isEmpty() ? null : groups, inherit};
	}

	private static JSONObject status(boolean success, String message)
	{
		JSONObject status = new JSONObject();
		status.put("STATUS_TYPE", success ? "SUCCESS" : "FAILURE");
		status.put("MESSAGE", message);
		return status;
	}
}
