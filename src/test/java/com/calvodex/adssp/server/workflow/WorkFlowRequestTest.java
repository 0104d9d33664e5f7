package com.calvodex.adssp.server.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.adssp.server.start.TestServer;
import com.calvodex.adssp.server.util.CommonUtil;

import java.net.http.HttpClient;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Workflow requests (U5): a request the handler stores is listed and viewed by its requester. */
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
}
