package com.calvodex.adssp.server.selfservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.start.TestServer;
import com.calvodex.adssp.server.util.UserUtil;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Group subscription: refused without the licence over HTTP; the handler changes no group that no subscription offers. */
public class GroupSubscriptionTest
{
	private static final String SALES_TEAM = "CN=Sales Team,OU=Sales,DC=adssp,DC=local";

	@Test
	public void onlyOfferedGroupsChange() throws Exception
	{
		HttpClient john = TestServer.browser();
		long loginId = new JSONObject(TestServer.post(john, "/j_security_check", Map.of("j_username", "john.smith", "j_password", "John@12345", "domainName", "adssp.local")).body()).getLong("LOGIN_ID");
		TestServer.get(john, "/ServletAPI/header/HeaderElements/getHeaderElements");
		assertEquals("adssp.config.admin_tools.helpdesk.returned_false",
			new JSONObject(TestServer.postWithToken(john, "/ServletAPI/selfservice/GroupSubscription/getGroups", Map.of()).body()).getString("eSTATUS"));

		AuthUtil.setUserCredential(new Credential(loginId, loginId, "john.smith", "adssp.local", "System"));
		try
		{
			JSONObject status = GroupSubscriptionHandler.subscribe("24ddda75-1706-5f19-b24e-75d10cf9a1ee", "S-1-5-21-1004336348-1177238915-682003330-1201",
				"adssp.local", "UnSubscribe", ResourceBundleMgr.getInstance().getBundle());
			assertEquals("adssp.login.common.error.permission_denied", status.getString("eSTATUS"));
		}
		finally
		{
			AuthUtil.setUserCredential(null);
		}
		List members = (List) ADHandler.getObjectProperties("adssp.local", 1L, SALES_TEAM, new ArrayList(List.of("member"))).get("member");
		assertTrue(members.contains("CN=John Smith,OU=Sales,DC=adssp,DC=local"));
	}

	@Test
	public void membersOfAnOfferedGroupAreListed() throws Exception
	{
		HttpClient admin = TestServer.signedIn("admin", "admin", null);
		ADSyncHandler.synchronizeData(DomainHandler.getConfiguredValues("adssp.local", 1L), new String[] { "user", "group" }, false, true);
		String group = (String) CommonUtil.getPersistence().get("ADSSP_LOCAL_Groups", new Criteria(Column.getColumn("ADSSP_LOCAL_Groups", "DN_STRING"), SALES_TEAM, QueryConstants.EQUAL))
			.getFirstValue("ADSSP_LOCAL_Groups", "OBJECT_GUID");
		String alice = UserUtil.getUserData("adssp.local", "alice.brown").getProperty("objectGUID");
		TestServer.postWithToken(admin, "/ServletAPI/configuration/GroupSubscriptionConfig/addOrUpdateSubscription", Map.of("SUBSCRIPTION_NAME", "Sales",
			"DESCRIPTION", "", "DOMAIN_NAME", "adssp.local", "SELECTED_GROUP_GUID_LIST", "[\"" + group + "\"]", "SELECTED_USER_GUID_LIST", "[\"" + alice + "\"]", "SELECTED_OU_GUID_LIST", "[]", "VIEW_MEMBERS", "true"));
		long loginId = new JSONObject(TestServer.post(TestServer.browser(), "/j_security_check", Map.of("j_username", "alice.brown", "j_password", "Alice@12345", "domainName", "adssp.local")).body()).getLong("LOGIN_ID");
		AuthUtil.setUserCredential(new Credential(loginId, loginId, "alice.brown", "adssp.local", "System"));
		try
		{
			String members = GroupSubscriptionHandler.getGroupMembers(group, "adssp.local").get("MEMBERS").toString();
			assertTrue(members.contains("John Smith") && members.contains("Bob Locked"), members);
		}
		finally
		{
			AuthUtil.setUserCredential(null);
		}
	}
}
