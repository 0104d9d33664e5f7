package com.calvodex.adssp.server.configuration.autoenrollment;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.adssp.server.configuration.autoenrollment.csv.CSVEnrollmentHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.start.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Enrollment from a CSV file, its schedules and from an external database, as the admin console runs them. */
public class EnrollmentSourcesTest
{
	static final String API = "/ServletAPI/configuration/";
	static HttpClient admin;
	/** The id of the fixture's policy. */
	public static String policy;
	/** The id of the fixture policy's first question. */
	static String question;

	/** The sample domain's users synchronized, and a policy (whole domain, reset and unlock) for them. */
	public static synchronized HttpClient fixture() throws Exception
	{
		if (admin == null)
		{
			TestServer.start();
			DomainHandler.createDomainTables("adssp.local");
			ADSyncHandler.synchronizeData(DomainHandler.getConfiguredValues("adssp.local", 1L), new String[] { "user" }, false, true);
			// the sample domain's default policy
			policy = value("SELECT POLICY_ID FROM PolicyConfiguration WHERE POLICY_NAME = 'adssp.local'");
			sql("INSERT INTO ADSMDomainGeneralDetails (NAME, OBJECT_GUID, DISTINGUISHED_NAME) VALUES ('adssp.local', '{B6F8C5FD-3434-5B37-9C48-0D111A136B11}', 'DC=adssp,DC=local')");
			question = value("SELECT MIN(QUESTION_ID) FROM SSPSecretQues WHERE POLICY_ID = " + policy);
			admin = TestServer.signedIn("admin", "admin", null);
		}
		return admin;
	}

	public static void sql(String sql) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement())
		{
			s.execute(sql);
		}
	}

	public static String value(String query) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(query))
		{
			return r.next() ? r.getString(1) : null;
		}
	}

	public static JSONObject call(String path, Map<String, String> form) throws Exception
	{
		return new JSONObject(TestServer.postWithToken(fixture(), API + path, form).body());
	}

	/** A multipart POST with the adscsrf token, one file part and text parts. */
	public static JSONObject upload(String path, String fileField, String csv, Map<String, String> form) throws Exception
	{
		fixture();
		String token = ((java.net.CookieManager) admin.cookieHandler().get()).getCookieStore().getCookies().stream()
			.filter(c -> c.getName().equals("adscsrf")).findFirst().get().getValue();
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : new java.util.HashMap<>(Map.of("adscsrf", token)) {{ putAll(form); }}.entrySet())
		{
			b.append("--B\r\nContent-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
		}
		b.append("--B\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"users.csv\"\r\nContent-Type: text/csv\r\n\r\n").append(csv).append("\r\n--B--\r\n");
		HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.start() + API + path)).header("Content-Type", "multipart/form-data; boundary=B")
			.POST(HttpRequest.BodyPublishers.ofString(b.toString())).build();
		return new JSONObject(admin.send(request, HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	void csvFileEnrollsItsUsersAndReportsTheOthers() throws Exception
	{
		fixture();
		Map<String, String> form = Map.of("POLICY_ID", policy, "IMPORT_COLUMNS", "[\"answer\"]", "QUESTION_ID", question);
		assertEquals("adssp.admin.policies.import_ans.mismatch_option", upload("CSVEnrollment/processCSV", "enrollmentFile", "john.smith,Football\nalice.brown,Blue\n", form).getString("eSTATUS"));
		// every row misses its answer, two of them for one user: the whole file is refused
		assertEquals("adssp.admin.policies.import_ans.improper_file", upload("CSVEnrollment/processCSV", "enrollmentFile", "sAMAccountName,answer\njohn.smith\njohn.smith\nalice.brown\n", form).getString("eSTATUS"));
		assertEquals("true", upload("CSVEnrollment/processCSV", "enrollmentFile", "sAMAccountName,answer\njohn.smith,Football\nalice.brown,Blue\nnobody.here,Red\n", form).getString("SHOW_SUMMARY_VIEW"));
		assertEquals("ENROLLMENT_STARTED", call("CSVEnrollment/initiateEnrollment", Map.of()).getString("sSTATUS"));
		for (int i = 0; i < 100 && CSVEnrollmentHandler.isRunning(); i++)
		{
			Thread.sleep(100);
		}
		JSONObject status = call("CSVEnrollment/getStatus", Map.of()).getJSONObject("CSV_ENROLLMENT_STATUS");
		assertEquals(3, status.getInt("TOTAL_USERS"));
		assertEquals(1, status.getInt("FAILED_USERS"));
		assertEquals("nobody.here", call("CSVEnrollment/getEnrollmentResult", Map.of()).getJSONArray("USERS").getJSONObject(0).getString("NAME"));
		assertEquals("2", value("SELECT COUNT(*) FROM SSPBuildInQAMap q JOIN AaaLogin l ON l.LOGIN_ID = q.USER_LOGIN_ID WHERE l.NAME IN ('john.smith', 'alice.brown') AND q.ANSWER_TEXT <> 'Football' AND q.ALGORITHM = 'SHA-256'"));
		// the enrollment reports: enrolled, licensed and security questions list the CSV's users, non-enrolled the others
		for (String id : new String[] {"104", "107", "109", "105"})
		{
			String rows = new JSONObject(TestServer.postWithToken(admin, "/ServletAPI/reports/Report/doGet", Map.of("REPORT_ID", id, "DOMAIN_NAME", "adssp.local",
				"IS_INITIALIZE", "true", "IS_ASCENDING", "true", "SORT_COLUMN_ATTRIB_ID", "-1")).body()).getJSONArray("RESULTLIST").toString();
			assertEquals(!id.equals("105"), rows.contains("\"john.smith\"") && rows.contains("\"alice.brown\""), id + rows);
			assertEquals(id.equals("105"), rows.contains("\"carol.disabled\""), id + rows);
		}
		// without a policy the built-in questions are offered
		assertFalse(SQAAuthenticator.getQuestionDetails(0L).isEmpty());
	}

	@Test
	void csvRowsWithDifferentMethodsEnrollEachUserForItsOwn() throws Exception
	{
		fixture();
		for (int i = 0; i < 600 && CSVEnrollmentHandler.isRunning(); i++)
		{
			Thread.sleep(100);
		}
		Map<String, String> form = Map.of("POLICY_ID", policy, "IMPORT_COLUMNS", "[\"mail\",\"mobile\"]");
		assertEquals("true", upload("CSVEnrollment/processCSV", "enrollmentFile", "sAMAccountName,mail,mobile\njohn.smith,john.home@example.com,-\nalice.brown,-,+1 555 0100\n", form).getString("SHOW_SUMMARY_VIEW"));
		assertEquals("ENROLLMENT_STARTED", call("CSVEnrollment/initiateEnrollment", Map.of()).getString("sSTATUS"));
		for (int i = 0; i < 600 && CSVEnrollmentHandler.isRunning(); i++)
		{
			Thread.sleep(100);
		}
		String type = "SELECT u.ENROLLMENT_TYPE & 12 FROM SSPUserPropertyMap u JOIN AaaLogin l ON l.LOGIN_ID = u.USER_LOGIN_ID WHERE l.NAME = ";
		assertEquals("4", value(type + "'john.smith'"));
		assertEquals("8", value(type + "'alice.brown'"));
	}

	private static String headerError(List<String> header, List<Vector> body)
	{
		try
		{
			CSVEnrollmentHandler.getHeaderPositions(new Vector(header), body, Arrays.asList("answer", "samaccountname"), 2);
			return null;
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
	}

	@Test
	void csvHeaderRules()
	{
		List<Vector> body = List.of(new Vector(List.of("a", "b")));
		String key = "adssp.admin.policies.import_ans.";
		assertEquals(key + "file_no_content", headerError(List.of("sAMAccountName", "answer"), List.of()));
		assertEquals(key + "provide_header", headerError(List.of(), body));
		assertEquals(key + "mismatch_option", headerError(List.of("answer"), body));
		assertEquals(key + "mismatch_option", headerError(List.of("answer", "mail"), body));
		assertEquals(key + "provide_header", headerError(List.of("answer", "Answer"), body));
		assertNull(headerError(List.of("SAMACCOUNTNAME", "Answer"), body));
	}

	@Test
	void csvScheduleIsSavedForTheSchedulerOnce() throws Exception
	{
		fixture();
		java.nio.file.Path csv = java.nio.file.Files.writeString(java.nio.file.Files.createTempFile("users", ".csv"), "sAMAccountName,answer\ndave.expired,Green\n");
		Map<String, String> form = Map.of("SCHEDULE_NAME", "NightlyCSV", "SCHEDULE_TYPE", "Daily", "TIME_OF_DAY", "2", "MINS_OF_HOUR", "30",
			"FILE_PATH", csv.toString(), "IMPORT_COLUMNS", "2", "POLICY_ID", policy, "QUESTION_ID", "1");
		assertTrue(call("CSVEnrollmentScheduler/saveScheduleDetails", form).has("sSTATUS"));
		assertEquals("adssp_admin_policies_scheduler_soon_to_expire_scheduler_name_exist", call("CSVEnrollmentScheduler/saveScheduleDetails", form).getString("eSTATUS"));
		assertEquals(csv.toString(), value("SELECT e.FILE_PATH FROM SSPAutoEnrollmentScheduler e JOIN Scheduled_Task s ON s.SCHEDULE_ID = e.SCHEDULE_ID JOIN TaskEngine_Task t ON t.TASK_ID = s.TASK_ID WHERE t.TASK_NAME = 'AutoEnrollment'"));
		assertEquals("adssp.local", call("CSVEnrollmentScheduler/getAllSchedulers", Map.of()).getJSONArray("SCHEDULERS_DETAILS").getJSONObject(0).getString("POLICY_NAME"));
		assertEquals("1", ranSoon("SELECT SCHEDULE_ID FROM SSPAutoEnrollmentScheduler", "SELECT COUNT(*) FROM SSPBuildInQAMap q JOIN AaaLogin l ON l.LOGIN_ID = q.USER_LOGIN_ID WHERE l.NAME = 'dave.expired'"));
	}

	/** Brings the schedule's run a moment ahead and gives the value the query reads once it is there. */
	static String ranSoon(String scheduleQuery, String query) throws Exception
	{
		sql("UPDATE Task_Input SET SCHEDULE_TIME = now() WHERE SCHEDULE_ID = (" + scheduleQuery + ")");
		for (int i = 0; i < 150 && "0".equals(value(query)); i++)
		{
			Thread.sleep(100);
		}
		return value(query);
	}

	@Test
	void externalDatabaseAnswersAreFetchedAndEnrolled() throws Exception
	{
		fixture();
		sql("CREATE TABLE hr_answers (login TEXT, question TEXT, answer TEXT); INSERT INTO hr_answers VALUES ('bob.locked', 'Pet?', 'Rex'), ('ghost.user', 'Pet?', 'Zed')");
		Map<String, String> source = Map.of("DSNAME", "HR", "DBSERVER", "POSTGRES", "HOSTNAME", "127.0.0.1", "PORT", "5432", "DBNAME", System.getProperty("db.name"), "USERNAME", "postgres", "PASSWORD", "");
		assertTrue(call("DataProviderEnrollment/setDataSource", source).has("sSTATUS"));
		Map<String, String> same = new java.util.HashMap<>(source);
		same.put("HOSTNAME", "localhost");
		assertEquals("adssp.configuration.quick_enrollment.dbsource.conn_exist_already_add", call("DataProviderEnrollment/setDataSource", same).getString("eSTATUS"));
		String dsId = value("SELECT DSID FROM DataSource WHERE DSNAME = 'HR'");
		Map<String, String> fetch = Map.of("DSID", dsId, "QUERY", "SELECT nope FROM missing", "IMPORT_COLUMNS", "3", "POLICY_ID", policy, "VERIFICATION_NAME", "HR answers");
		assertEquals("adssp.configuration.admin_tools.ext_dat_source.sqafetcher_invalid_query", call("DataProviderEnrollment/fetchData", fetch).getString("eSTATUS"));
		fetch = new java.util.HashMap<>(fetch);
		fetch.put("QUERY", "SELECT login, question, answer FROM hr_answers");
		assertEquals(2, call("DataProviderEnrollment/fetchData", fetch).getJSONObject("FETCHED_DATA").length());
		JSONObject result = call("DataProviderEnrollment/enrollUsers", Map.of("POLICY_ID", policy, "UNSELECTED_USERS", "[]"));
		assertEquals("ghost.user", result.getJSONObject("FAILED_USERS_REPORT").keys().next());
		assertEquals("Pet?", value("SELECT q.QUESTION_TEXT FROM SSPCustomQAMap q JOIN AaaLogin l ON l.LOGIN_ID = q.USER_LOGIN_ID WHERE l.NAME = 'bob.locked'"));
		fetch.put("OVERWRITE", "true");
		assertTrue(call("DataProviderEnrollment/setFetcherDetails", fetch).has("sSTATUS"));
		String verId = value("SELECT VERIFICATION_ID FROM SSPSQAVerification");
		assertTrue(call("DataProviderEnrollment/setScheduleDetails", Map.of("VERIFICATION_ID", verId, "IS_ENABLED", "true", "SCHEDULE_TYPE", "daily", "TIME_OF_DAY", "3")).has("sSTATUS"));
		sql("DELETE FROM SSPCustomQAMap");
		assertEquals("1", ranSoon("SELECT SCHEDULE_ID FROM SSPSQAVerification", "SELECT COUNT(*) FROM SSPCustomQAMap q JOIN AaaLogin l ON l.LOGIN_ID = q.USER_LOGIN_ID WHERE l.NAME = 'bob.locked'"));
	}
}
