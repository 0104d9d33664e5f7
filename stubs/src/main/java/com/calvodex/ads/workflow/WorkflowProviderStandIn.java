/* Plain stand-in for the workflow product that approves the portal's requests (another product of the maker, which
   this program cannot have). It implements the portal's provider interfaces: the provider class
   (WorkflowProviderStandIn) answers the configured domains, the requests of a user and the details of one request; its
   action classes (SelfUpdate, GroupSubscription, ResetUnlock) take the requests the portal creates. A request is kept
   in the product database (table WFStandInRequests), so that every process of the server reads it; it stays open and
   awaiting approval, since nobody approves or executes it here. The configured domains are the portal's own
   (ADSMDomainConfiguration). Errors answer the portal's API error codes (00000010 domain not found, 00001004 no
   result, 00001005 request not created). */
package com.calvodex.ads.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.workflow.interfaces.WFProviderActionInterface;
import com.calvodex.adssp.server.workflow.interfaces.WFProviderInterface;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowProviderStandIn implements WFProviderInterface, WFProviderActionInterface
{
	private static final String TABLE = "WFStandInRequests";
	private static final String DOMAIN_NOT_FOUND = "00000010";
	private static final String NO_RESULT_FOUND = "00001004";
	private static final String REQUEST_CREATION_ERROR = "00001005";

	/** The request action that this action class creates; null for the provider class. */
	private final String actionName;

	public WorkflowProviderStandIn()
	{
		this(null);
	}

	protected WorkflowProviderStandIn(String actionName)
	{
		this.actionName = actionName;
	}

	/** Requests to modify the user's own attributes. */
	public static class SelfUpdate extends WorkflowProviderStandIn
	{
		public SelfUpdate()
		{
			super("adssp.config.admin_tools.helpdesk.action_self_update");
		}
	}

	/** Requests to join or leave a group. */
	public static class GroupSubscription extends WorkflowProviderStandIn
	{
		public GroupSubscription()
		{
			super("adssp.config.admin_tools.helpdesk.action_grp_subscription");
		}
	}

	/** Requests to reset a password or unlock an account (WF_ACTION RESET_PASSWORD or UNLOCK_ACCOUNT). */
	public static class ResetUnlock extends WorkflowProviderStandIn
	{
		public ResetUnlock()
		{
			super("adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account");
		}
	}

	public JSONArray getConfiguredDomains() throws Exception
	{
		JSONArray domains = new JSONArray();
		DataObject dO = CommonUtil.getPersistence().get("ADSMDomainConfiguration", (Criteria) null);
		for (Iterator it = dO.getRows("ADSMDomainConfiguration"); it.hasNext(); )
		{
			Row row = (Row) it.next();
			domains.put(row.get("DOMAIN_NAME"));
			if (row.get("DOMAIN_FLAT_NAME") != null)
			{
				domains.put(row.get("DOMAIN_FLAT_NAME"));
			}
		}
		return domains;
	}

	private boolean isConfigured(String domainName) throws Exception
	{
		JSONArray domains = getConfiguredDomains();
		for (int i = 0; i < domains.length(); i++)
		{
			if (domains.getString(i).equalsIgnoreCase(domainName))
			{
				return true;
			}
		}
		return false;
	}

	private static JSONObject error(String code)
	{
		return new JSONObject().put("ERROR_CODE", code);
	}

	public JSONObject createRequest(JSONObject requestJson) throws Exception
	{
		JSONObject details = requestJson.optJSONObject("REQUEST_DETAILS");
		JSONObject inputs = requestJson.optJSONObject("INPUT_DETAILS");
		if (details == null || inputs == null || inputs.length() == 0 || details.optString("userName").isEmpty())
		{
			return error(REQUEST_CREATION_ERROR);
		}
		if (!isConfigured(details.optString("domainName")))
		{
			return error(DOMAIN_NOT_FOUND);
		}
		String action = actionName;
		if ("RESET_PASSWORD".equals(details.optString("WF_ACTION")))
		{
			action = "adssp.config.admin_tools.helpdesk.action_reset_pwd";
		}
		else if ("UNLOCK_ACCOUNT".equals(details.optString("WF_ACTION")))
		{
			action = "adssp.config.admin_tools.helpdesk.action_unlock_account";
		}
		long now = System.currentTimeMillis();
		Row row = new Row(TABLE);
		row.set("REQUESTER_NAME", details.getString("userName"));
		row.set("REQUESTER_DOMAIN", details.getString("domainName"));
		row.set("REQUEST_ACTION_TYPE", action);
		row.set("REQUEST_STATUS", "adssp.workflow.request_status.open");
		row.set("WORKFLOW_STATUS", "adssp.workflow.workflow_status.created");
		row.set("SUBJECT", details.optString("SUBJECT"));
		row.set("DESCRIPTION", details.optString("DESCRIPTION"));
		row.set("PRIORITY", details.optString("PRIORITY"));
		row.set("ASSIGNED_TO", details.optString("ASSIGNED_TO"));
		row.set("CREATED_TIME", now);
		row.set("UPDATED_TIME", now);
		row.set("INPUT_DETAILS", inputs.toString());
		DataObject dO = CommonUtil.getPersistence().constructDataObject();
		dO.addRow(row);
		CommonUtil.getPersistence().add(dO);
		return new JSONObject().put("REQUEST_ID", String.valueOf(row.get("REQUEST_ID")));
	}

	private static Criteria requester(JSONObject requestJson)
	{
		return new Criteria(Column.getColumn(TABLE, "REQUESTER_NAME"), requestJson.optString("userName"), QueryConstants.EQUAL, false)
			.and(new Criteria(Column.getColumn(TABLE, "REQUESTER_DOMAIN"), requestJson.optString("domainName"), QueryConstants.EQUAL, false));
	}

	public JSONObject getAllRequests(JSONObject requestJson) throws Exception
	{
		if (!isConfigured(requestJson.optString("domainName")))
		{
			return error(DOMAIN_NOT_FOUND);
		}
		Criteria c = requester(requestJson);
		String action = requestJson.optString("requestAction", "ALL");
		if (!"ALL".equals(action))
		{
			c = c.and(new Criteria(Column.getColumn(TABLE, "REQUEST_ACTION_TYPE"), action, QueryConstants.EQUAL));
		}
		JSONArray list = new JSONArray();
		DataObject dO = CommonUtil.getPersistence().get(TABLE, c);
		for (Iterator it = dO.getRows(TABLE); it.hasNext(); )
		{
			list.put(toRequest((Row) it.next()));
		}
		return new JSONObject().put("REQUEST_LIST", list);
	}

	public JSONObject getRequestDetails(JSONObject requestJson) throws Exception
	{
		if (!isConfigured(requestJson.optString("domainName")))
		{
			return error(DOMAIN_NOT_FOUND);
		}
		Criteria c = requester(requestJson).and(new Criteria(Column.getColumn(TABLE, "REQUEST_ID"), Long.valueOf(requestJson.getString("REQUEST_ID")), QueryConstants.EQUAL));
		DataObject dO = CommonUtil.getPersistence().get(TABLE, c);
		if (dO.isEmpty())
		{
			return error(NO_RESULT_FOUND);
		}
		return toRequest(dO.getFirstRow(TABLE));
	}

	/** A kept request in the provider's answer: its details and one task holding the inputs, their pending results and the requester. */
	private static JSONObject toRequest(Row row) throws Exception
	{
		JSONObject details = new JSONObject();
		for (String col : new String[]{"REQUEST_ID", "REQUESTER_NAME", "REQUESTER_DOMAIN", "REQUEST_ACTION_TYPE", "REQUEST_STATUS", "WORKFLOW_STATUS", "SUBJECT",
			"DESCRIPTION", "PRIORITY", "ASSIGNED_TO", "CREATED_TIME", "UPDATED_TIME"})
		{
			details.put(col, String.valueOf(row.get(col)));
		}
		JSONObject inputs = new JSONObject((String) row.get("INPUT_DETAILS"));
		JSONArray inputList = new JSONArray();
		JSONArray results = new JSONArray();
		for (String label : inputs.keySet())
		{
			inputList.put(new JSONObject().put("label", label).put("value", inputs.getString(label)));
			results.put(new JSONObject().put("DISPLAY_NAME", label).put("LDAP_NAME", label).put("VALUE", inputs.getString(label)));
		}
		results.put(new JSONObject().put("DISPLAY_NAME", "Status").put("LDAP_NAME", "status").put("VALUE", "adssp.workflow.workflow_status.created"));
		JSONObject task = new JSONObject().put("TASK_ID", 1).put("REQUEST_ACTION", row.get("REQUEST_ACTION_TYPE")).put("INPUT_DETAILS", inputList)
			.put("RESULT_DETAIL_LIST", new JSONArray().put(results))
			.put("OBJECT_DETAILS", new JSONArray().put(new JSONObject().put("sAMAccountName", row.get("REQUESTER_NAME")).put("domainName", row.get("REQUESTER_DOMAIN"))));
		return new JSONObject().put("REQUEST_DETAILS", details).put("TASK_DETAILS", new JSONArray().put(task));
	}
}
