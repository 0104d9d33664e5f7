package com.calvodex.adssp.client.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.DirectoryStore;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.autoenrollment.EnrollmentSourcesTest;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.start.TestServer;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Reports and their export through /ServletAPI/reports/Report on the test server. */
public class ReportServletTest
{
	static final String REPORT = "/ServletAPI/reports/Report/";
	static HttpClient admin;

	@BeforeAll
	static void generate() throws Exception
	{
		admin = TestServer.signedIn("admin", "admin", null);
		lockBob();
		generate("1");
	}

	/** Generates a directory report of adssp.local as the client asks for it. */
	static void generate(String reportId) throws Exception
	{
		generate(Map.of("DOMAIN_NAME", "adssp.local", "REPORT_ID", reportId, "ACTION", "GENERATE", "GENERATION_ID", "", "DOMAINS", "DC=adssp,DC=local"));
	}

	/** Posts a report generation request and waits for it. */
	static void generate(Map<String, String> form) throws Exception
	{
		int before = generated();
		TestServer.postWithToken(admin, REPORT + "doGet", form);
		// the generation runs on its own thread; it is done when its new row has STATUS 1 (earlier tests may have left done ones)
		for (int i = 0; i < 50 && generated() == before; i++)
		{
			Thread.sleep(200);
		}
	}

	static int generated() throws Exception
	{
		return DBUtil.getCount(new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails")) {{
			addSelectColumn(Column.getColumn(null, "*").count());
			setCriteria(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "STATUS"), 1L, QueryConstants.EQUAL));
		}});
	}

	/** Locks bob.locked again in the directory copy and lifts his licence restriction: earlier tests may have changed both. */
	static void lockBob() throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection())
		{
			c.createStatement().executeUpdate("DELETE FROM StaleAccountUsers WHERE OBJECT_GUID = '3b4d4c26-a9d3-5d3b-b60c-e1471d02d449'");
		}
		Path file = Path.of(System.getProperty("directory.file"));
		JSONObject directory = new JSONObject(Files.readString(file));
		for (Object o : directory.getJSONArray("domains").getJSONObject(0).getJSONArray("objects"))
		{
			if ("bob.locked".equals(((JSONObject) o).optString("sAMAccountName")))
			{
				((JSONObject) o).put("lockoutTime", String.valueOf(DirectoryStore.now()));
			}
		}
		Files.writeString(file, directory.toString());
	}

	static String call(String method, String... kv) throws Exception
	{
		Map<String, String> form = new HashMap<>(Map.of("DOMAIN_NAME", "adssp.local"));
		for (int i = 0; i < kv.length; i += 2)
		{
			form.put(kv[i], kv[i + 1]);
		}
		return TestServer.postWithToken(admin, REPORT + method, form).body();
	}

	/** The rows of the locked-out report. */
	static JSONObject rows(String... kv) throws Exception
	{
		String[] all = new String[kv.length + 6];
		System.arraycopy(new String[] {"REPORT_ID", "1", "ACTION", "", "IS_ASCENDING", "true"}, 0, all, 0, 6);
		System.arraycopy(kv, 0, all, 6, kv.length);
		return new JSONObject(call("doGet", all));
	}

	/** The logon names that a report lists. */
	static java.util.List<Object> names(String reportId) throws Exception
	{
		JSONArray list = rows("REPORT_ID", reportId).getJSONArray("RESULTLIST");
		return list.toList().stream().map(r -> ((Map) r).get("SAM_ACCOUNT_NAME")).collect(java.util.stream.Collectors.toList());
	}

	@Test
	public void theLockedOutReportListsTheLockedUserOnly() throws Exception
	{
		JSONArray list = rows().getJSONArray("RESULTLIST");
		assertTrue(list.length() > 0 && list.toList().stream().allMatch(r -> "bob.locked".equals(((java.util.Map) r).get("SAM_ACCOUNT_NAME"))), list.toString());
		assertEquals("Enabled", list.getJSONObject(0).getString("ACCOUNT_STATUS"));
		assertTrue(call("printableView", "REPORT_ID", "1", "ACTION", "").contains("<td>bob.locked</td>"));
		JSONObject unknown = new JSONObject(call("doGet", "REPORT_ID", "999"));
		assertFalse(unknown.has("RESULTLIST"), unknown.toString());
	}

	@Test
	public void eachUserReportListsItsUsersOnceAndThePrintableViewTheGeneratedRows() throws Exception
	{
		generate("308");
		java.util.List<Object> all = names("308");
		assertTrue(all.contains("carol.disabled") && all.contains("dave.expired"), all.toString());
		assertEquals(all.size(), new java.util.HashSet<>(all).size(), all.toString());
		generate("302");
		assertTrue(names("302").contains("carol.disabled") && !names("302").contains("alice.brown"), names("302").toString());
		generate("3");
		assertEquals(java.util.List.of("dave.expired"), names("3"));
		// the printable view of the client's window sends the report id alone
		String view = call("printableView", "REPORT_ID", "3");
		assertTrue(view.contains("<td>dave.expired</td>"), view);
		generate("1");
		assertEquals(java.util.List.of("bob.locked"), names("1"));
		for (String id : new String[] {"4", "5", "107", "115", "306"})
		{
			JSONObject report = new JSONObject(call("doGet", "REPORT_ID", id, "ACTION", "", "IS_INITIALIZE", "true"));
			assertEquals("adssp.reports.description." + id, report.getString("REPORT_DESCRIPTION"));
			assertTrue(report.has("EXPORT_SETTINGS"), report.toString());
		}
	}

	/** Inactive users (301) asked for without DOMAIN_NAME are generated for the default domain. */
	@Test
	public void theInactiveUsersReportWithoutADomainNameIsGeneratedForTheDefaultDomain() throws Exception
	{
		generate(Map.of("REPORT_ID", "301", "ACTION", "GENERATE", "GENERATION_ID", "", "NO_OF_DAYS", "30", "DOMAINS", "DC=adssp,DC=local"));
		assertTrue(names("301").contains("carol.disabled"), names("301").toString());
	}

	/** Blocked users (112): the user whom the attempt limit of his policy blocks is listed under that policy. */
	@Test
	public void blockedUsersListsTheUserThatTheAttemptLimitBlocks() throws Exception
	{
		EnrollmentSourcesTest.fixture();
		Long policy = (Long) PolicyHandler.checkUserPermission("adssp.local", "cn=dave expired,ou=it,dc=adssp,dc=local", new java.util.ArrayList()).get("policyId");
		EnrollmentSourcesTest.sql("INSERT INTO SSPBlocking (POLICY_ID, BLOCKING_DURATION, MAX_ATTEMPTS, RESET_ATTEMPTS) VALUES (" + policy
			+ ", 30, 2, 30) ON CONFLICT (POLICY_ID) DO UPDATE SET BLOCKING_DURATION = 30, MAX_ATTEMPTS = 2, RESET_ATTEMPTS = 30");
		Long login = ADSSPUserHandler.addDomainUser("dave.expired", "adssp.local");
		EnrollmentHandler.updateEnrollmentType(login, 1L, true, false);
		Map<String, String> form = Map.of("REPORT_ID", "112", "POLICY_ID", policy.toString(), "IS_INITIALIZE", "true", "FROM_INDEX", "1", "RANGE", "25");
		assertFalse(TestServer.postWithToken(admin, REPORT + "doGet", form).body().contains("dave.expired"));
		for (int i = 0; i < 2; i++)
		{
			MFAUtil.enrollBlocking(login, policy, false, "audit.action.security_ques", new JSONObject().put("IP_ADDRESS", "127.0.0.1"));
		}
		JSONObject blocked = new JSONObject(TestServer.postWithToken(admin, REPORT + "doGet", form).body());
		assertTrue(blocked.getJSONArray("RESULTLIST").toString().contains("\"NAME\":\"dave.expired\""), blocked.toString());
		// a request without FROM_INDEX starts at the first row
		JSONObject firstPage = new JSONObject(TestServer.postWithToken(admin, REPORT + "doGet", Map.of("REPORT_ID", "112", "POLICY_ID", policy.toString())).body());
		assertTrue(firstPage.getJSONArray("RESULTLIST").toString().contains("\"NAME\":\"dave.expired\""), firstPage.toString());
	}

	@Test
	public void searchAndCustomizedColumnsChangeWhatTheReportReturns() throws Exception
	{
		JSONObject none = rows("SEARCH_CRITERIA", "SEARCH_1002=zzz");
		assertEquals(0, none.getInt("TOTALCOUNT"), none.toString());
		assertEquals(1, rows("SEARCH_CRITERIA", "SEARCH_1002=bob").getInt("TOTALCOUNT"));
		JSONObject before = new JSONObject(call("getCustomizeColumns", "REPORT_ID", "1"));
		assertTrue(new JSONObject(call("setCustomizeColumns", "REPORT_ID", "1", "SELECTED_COLUMNS", "[1002,1040,\"x\"]")).has("eSTATUS"));
		assertEquals(before.toString(), new JSONObject(call("getCustomizeColumns", "REPORT_ID", "1")).toString());
		try
		{
			call("setCustomizeColumns", "REPORT_ID", "1", "SELECTED_COLUMNS", "[1002,1040]");
			JSONArray shown = new JSONObject(call("getCustomizeColumns", "REPORT_ID", "1")).getJSONArray("SELECTED_COLUMNS");
			assertEquals(1002, shown.getJSONObject(0).getInt("ATTRIB_ID"));
			assertEquals(2, shown.length());
			JSONObject row = rows().getJSONArray("RESULTLIST").getJSONObject(0);
			assertEquals("bob.locked", row.getString("SAM_ACCOUNT_NAME"));
			assertFalse(row.has("DISPLAY_NAME"), row.toString());
		}
		finally
		{
			JSONArray ids = new JSONArray();
			before.getJSONArray("SELECTED_COLUMNS").forEach(c -> ids.put(((JSONObject) c).get("ATTRIB_ID")));
			call("setCustomizeColumns", "REPORT_ID", "1", "SELECTED_COLUMNS", ids.toString());
		}
	}

	/** A directory user's report stays in his own domain when the request lists another one. */
	@Test
	public void aDirectoryUsersReportStaysInHisOwnDomain() throws Exception
	{
		long john = new JSONObject(TestServer.post(TestServer.browser(), "/j_security_check", Map.of("j_username", "john.smith", "j_password", "John@12345", "domainName", "adssp.local")).body()).getLong("LOGIN_ID");
		String branch = "DC=branch,DC=adssp,DC=local";
		JSONObject request = new JSONObject().put("ADMP_SESSION_LOGIN_ID", john).put("domainList", new JSONArray().put("branch.adssp.local"))
			.put("domains", new JSONArray().put(branch)).put("dnDomainNameMap", new JSONObject().put(branch, "branch.adssp.local"));
		JSONObject details = new JSONObject();
		ReportUtil.fillDomainDetails(request, details);
		assertEquals("adssp.local", details.getString("DOMAIN_NAME"));
	}

	@Test
	public void exportWritesTheRowsAsCsvPdfXlsAndHtml() throws Exception
	{
		rows();
		String csv = call("exportReport", "REPORT_ID", "1", "REPORT_TYPE", "csv");
		assertTrue(csv.contains("bob.locked"), csv);
		assertTrue(call("exportReport", "REPORT_ID", "1", "REPORT_TYPE", "html").contains("bob.locked"));
		assertTrue(call("exportReport", "REPORT_ID", "1", "REPORT_TYPE", "pdf").startsWith("%PDF"));
		assertTrue(call("exportReport", "REPORT_ID", "1", "REPORT_TYPE", "xls").length() > 1000);
		assertEquals("", call("exportReport", "REPORT_ID", "1", "REPORT_TYPE", "docx"));
	}

	static void exportDescription(String description) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("UPDATE SSPReportExportSettings SET DESCRIPTION = ? WHERE REPORT_ID = ?"))
		{
			ps.setString(1, description);
			ps.setLong(2, 1L);
			ps.executeUpdate();
		}
	}

	/** Export settings stored without a description still export the report. */
	@Test
	public void exportWorksWhenTheStoredExportSettingsHaveNoDescription() throws Exception
	{
		rows();
		exportDescription(null);
		try
		{
			assertTrue(call("exportReport", "REPORT_ID", "1", "REPORT_TYPE", "csv").contains("bob.locked"));
		}
		finally
		{
			exportDescription("adssp.reports.description.1");
		}
	}

	/** A user in two of the chosen groups is one non-enrolled user, not one per membership. */
	@Test
	public void aUserInTwoChosenGroupsIsCountedOnceAsNonEnrolled() throws Exception
	{
		com.calvodex.ads.fw.adsync.ADSyncHandler.synchronizeData(com.calvodex.adssp.server.domain.DomainHandler.getConfiguredValues("adssp.local", 1L), new String[] { "group" }, false, true);
		String sales = "CN=Sales Team,OU=Sales,DC=adssp,DC=local", it = "CN=IT Staff,OU=IT,DC=adssp,DC=local";
		JSONObject reportData = new JSONObject().put("DOMAIN_NAME", "adssp.local").put("SHOW_NOTIFIED", false).put("GROUP_LIST", new JSONArray().put(sales).put(it));
		String lastMember = EnrollmentSourcesTest.value("SELECT COALESCE(MAX(MEMBER_ID), 0) FROM ADSMGroupMembers");
		try
		{
			member(sales, "carol.disabled");
			int once = com.calvodex.adssp.server.reports.enrollment.NonEnrolledUsersReportUtil.getNonEnrolledUsersCount(reportData);
			assertTrue(once > 0);
			member(it, "carol.disabled");
			assertEquals(once, com.calvodex.adssp.server.reports.enrollment.NonEnrolledUsersReportUtil.getNonEnrolledUsersCount(reportData));
		}
		finally
		{
			try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("DELETE FROM ADSMGroupMembers WHERE MEMBER_ID > ?"))
			{
				ps.setLong(1, Long.parseLong(lastMember));
				ps.executeUpdate();
			}
		}
	}

	/** The user becomes a member of the group, as a sync of the group's members records it. */
	static void member(String groupDN, String user) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("INSERT INTO ADSMGroupMembers (OBJECT_GUID, GROUP_MEMBER_OBJECTGUID)"
			+ " SELECT g.OBJECT_GUID, u.OBJECT_GUID FROM ADSMGroupGeneralDetails g, " + com.calvodex.adssp.server.domain.DomainUtil.getDomainUserTableName("adssp.local") + " u WHERE g.DISTINGUISHED_NAME = ? AND u.SAM_ACCOUNT_NAME = ?"))
		{
			ps.setString(1, groupDN);
			ps.setString(2, user);
			assertEquals(1, ps.executeUpdate());
		}
	}
}
