package com.calvodex.adssp.server.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.client.configuration.PolicyConfigServletTest;
import com.calvodex.adssp.server.start.TestServer;
import com.calvodex.adssp.server.util.CommonUtil;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Workflow requests: a request the handler stores is listed and viewed by its requester; the workflow configuration saves the provider for a
 * policy, whose stand-in keeps a user's self-update request that is then listed and viewed. */
public class WorkFlowRequestTest
{
	private static Row row(String table, Object... colsAndValues)
	{
		Row r = new Row(table);
		for (int i = 0; i < colsAndValues.length; i += 2)
		{
			r.set((String) colsAndValues[i], colsAndValues[i + 1]);
		}
		return r;
	}

	private static JSONObject config(HttpClient admin, String method, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/configuration/WorkFlowConfig/" + method, form).body());
	}

	@Test
	public void storedRequestIsListedAndViewed() throws Exception
	{
		HttpClient john = TestServer.browser();
		long loginId = new JSONObject(TestServer.post(john, "/j_security_check", Map.of("j_username", "john.smith", "j_password", "John@12345", "domainName", "adssp.local")).body()).getLong("LOGIN_ID");
		TestServer.get(john, "/ServletAPI/header/HeaderElements/getHeaderElements");
		DataObject config = new WritableDataObject();
		config.addRow(row("SSPWFRequestActions", "WF_ACTION_ID", 901L, "WF_ACTION_NAME", "adssp.config.admin_tools.helpdesk.action_self_update", "WF_ACTION", "SELF_UPDATE"));
		config.addRow(row("SSPWFProviderVsActions", "WF_PROVIDER_ACTION_ID", 901L, "WF_PROVIDER_ID", 901L, "WF_ACTION_ID", 901L));
		CommonUtil.getPersistence().add(config);

		JSONObject details = new JSONObject().put("REQUEST_ID", "4711").put("LOGIN_ID", String.valueOf(loginId)).put("WF_PROVIDER_ACTION_ID", "901")
			.put("SUBJECT", "Update my title").put("WORKFLOW_STATUS", "Closed").put("REQUEST_STATUS", "adssp.workflow.request_status.deleted");
		WorkFlowRequestHandler.saveRequest(new JSONObject().put("REQUEST_DETAILS", details).put("INPUT_DETAILS", new JSONObject().put("title", "Lead")));
		assertTrue(details.has("UNIQUE_ID"));

		JSONArray list = new JSONObject(TestServer.postWithToken(john, "/ServletAPI/selfservice/WorkFlowRequest/getRequestList", Map.of()).body()).getJSONArray("reportData");
		assertEquals(1, list.length());
		assertEquals(4711, list.getJSONObject(0).getInt("CL_REQ_ID"));
		assertEquals("Update my title", list.getJSONObject(0).getString("CL_SUB_ID"));

		JSONObject view = new JSONObject(TestServer.postWithToken(john, "/ServletAPI/selfservice/WorkFlowRequest/viewRequest", Map.of("requestId", "4711")).body());
		assertTrue(view.getBoolean("deletedRequest"));
		JSONObject input = view.getJSONObject("requestDetails").getJSONArray("TASK_DETAILS").getJSONObject(0).getJSONArray("INPUT_DETAILS").getJSONObject(0);
		assertEquals("title=Lead", input.getString("label") + "=" + input.getString("value"));
		assertEquals("adssp.workflow.connection.connection_problem", new JSONObject(TestServer.postWithToken(john,
			"/ServletAPI/selfservice/WorkFlowRequest/viewRequest", Map.of("requestId", "x")).body()).getString("errorStatus"));
	}

	@Test
	public void providerKeepsARequestThatIsListedAndViewed() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		Long policyId = PolicyConfigServletTest.addPolicy(admin, "Approvals policy", true);
		JSONObject provider = config(admin, "getWorkFlowConfig", Map.of()).getJSONObject("workflowProviders").getJSONObject("1");
		JSONObject selfUpdate = null;
		for (Object action : provider.getJSONArray("actions"))
		{
			selfUpdate = "adssp.config.admin_tools.helpdesk.action_self_update".equals(((JSONObject) action).getString("actionName")) ? (JSONObject) action : selfUpdate;
		}
		String providerObject = "{\"1\":{\"policies\":[{\"policyId\":" + policyId + ",\"policyName\":\"Approvals policy\",\"configurations\":[" + selfUpdate.getLong("providerActionId") + "]}]}}";
		assertEquals("ads.restapi.error.unknown_error", config(admin, "updateWorkFlowConfig", Map.of("PROVIDER_OBJECT", providerObject.replace("\"1\"", "\"99\""),
			"ALL_ACTION_SATISFIED", "true", "IS_WORKFLOW_ENABLED", "true")).getString("eSTATUS"));
		assertEquals("adssp.config.admin_tools.helpdesk.successfully_updated", config(admin, "updateWorkFlowConfig", Map.of("PROVIDER_OBJECT", providerObject,
			"ALL_ACTION_SATISFIED", "true", "IS_WORKFLOW_ENABLED", "true")).getString("sSTATUS"));
		assertTrue(WorkflowConfigHandler.isSUWorkflowEnabled(policyId));

		long alice = new JSONObject(TestServer.post(TestServer.browser(), "/j_security_check", Map.of("j_username", "alice.brown", "j_password", "Alice@12345", "domainName", "adssp.local")).body()).getLong("LOGIN_ID");
		Hashtable change = new Hashtable(Map.of("ATTRIB_LDAP_NAME", "telephoneNumber", "ATTRIB_VALUE", "+1 555 0142"));
		JSONObject created = WorkFlowRequestHandler.createSUWorkflowRequest(alice, policyId, new ArrayList<>(List.of(change)), ResourceBundleMgr.getInstance().getBundle());
		assertEquals("SUCCESS", created.getString("STATUS"));
		String requestId = created.getString("REQUEST_ID");

		JSONObject listed = WorkFlowRequestHandler.getAllRequests(alice, policyId, new JSONObject(), true);
		assertEquals(requestId, listed.getJSONArray("REQUEST_LIST").getJSONObject(0).getJSONObject("REQUEST_DETAILS").getString("REQUEST_ID"));
		JSONObject stored = WorkFlowRequestHandler.getAllRequestsFromDB(alice, new JSONObject().put("NAVIGATION_PARAMS", new JSONObject())
			.put("SHOW_COLUMNS", new JSONArray().put(new JSONObject().put("COLUMN_ID", "CL_REQ_ID")).put(new JSONObject().put("COLUMN_ID", "CL_REQ_STATUS"))));
		assertEquals(requestId + " adssp.workflow.request_status.open", stored.getJSONArray("REQUESTS").getJSONObject(0).get("CL_REQ_ID") + " "
			+ stored.getJSONArray("REQUESTS").getJSONObject(0).get("CL_REQ_STATUS"));
		JSONObject allColumns = WorkFlowRequestHandler.getAllRequestsFromDB(alice, new JSONObject().put("NAVIGATION_PARAMS", new JSONObject()));
		assertEquals(requestId, String.valueOf(allColumns.getJSONArray("REQUESTS").getJSONObject(0).get("CL_REQ_ID")));

		JSONObject viewed = WorkFlowRequestHandler.getRequestDetails(alice, policyId, new JSONObject().put("REQUEST_ID", requestId));
		assertEquals("Modify User Attributes", viewed.getJSONObject("REQUEST_DETAILS").getString("SUBJECT"));
		assertEquals("+1 555 0142", viewed.getJSONArray("TASK_DETAILS").getJSONObject(0).getJSONObject("INPUT_DETAILS").getString("telephoneNumber"));
		long john = new JSONObject(TestServer.post(TestServer.browser(), "/j_security_check", Map.of("j_username", "john.smith", "j_password", "John@12345", "domainName", "adssp.local")).body()).getLong("LOGIN_ID");
		assertEquals("00001004", WorkFlowRequestHandler.getRequestDetails(john, policyId, new JSONObject().put("REQUEST_ID", requestId)).getString("ERROR_CODE"));
	}
}
