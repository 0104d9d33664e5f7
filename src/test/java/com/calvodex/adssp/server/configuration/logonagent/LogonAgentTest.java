package com.calvodex.adssp.server.configuration.logonagent;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.adssp.server.agent.AgentTaskExecutor;
import com.calvodex.adssp.server.domain.DomainHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.calvodex.adssp.server.configuration.autoenrollment.EnrollmentSourcesTest.call;
import static com.calvodex.adssp.server.configuration.autoenrollment.EnrollmentSourcesTest.upload;
import static com.calvodex.adssp.server.configuration.autoenrollment.EnrollmentSourcesTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The logon agent's install, its schedules, customization and logon-script reminders and agent tasks. */
class LogonAgentTest
{
	static final String WIN = "{C0FFEE00-0000-4000-8000-000000000001}", LINUX = "{C0FFEE00-0000-4000-8000-000000000002}", GONE = "{C0FFEE00-0000-4000-8000-000000000003}";

	/** Three computers of OU=Sales in the directory stand-in (two host names point at this machine, one resolves nowhere), synchronized. */
	@BeforeAll
	static void computers() throws Exception
	{
		com.calvodex.adssp.server.configuration.autoenrollment.EnrollmentSourcesTest.fixture();
		Path file = Path.of(System.getProperty("directory.file"));
		JSONObject directory = new JSONObject(Files.readString(file));
		JSONArray objects = directory.getJSONArray("domains").getJSONObject(0).getJSONArray("objects");
		String[][] pcs = { { "WS-IT02", "127.0.0.1", "Windows 11 Pro", "1" }, { "LNX-BUILD", "localhost", "Ubuntu", "2" }, { "WS-GONE", "ws-gone.invalid", "Windows 10 Pro", "3" } };
		for (String[] pc : pcs)
		{
			objects.put(new JSONObject().put("distinguishedName", "CN=" + pc[0] + ",OU=Sales,DC=adssp,DC=local").put("objectClass", new JSONArray("[\"top\",\"user\",\"computer\"]"))
				.put("objectGUID", "c0ffee00-0000-4000-8000-00000000000" + pc[3]).put("name", pc[0]).put("sAMAccountName", pc[0] + "$")
				.put("dNSHostName", pc[1]).put("operatingSystem", pc[2]).put("operatingSystemVersion", "1").put("canonicalName", "adssp.local/Sales/" + pc[0]));
		}
		Files.writeString(file, directory.toString());
		ADSyncHandler.synchronizeData(DomainHandler.getConfiguredValues("adssp.local", 1L), new String[] { "computer" }, false, true);
		// the domain's account, which the Linux install signs in with (cleared again after these tests)
		com.calvodex.adssp.server.configuration.autoenrollment.EnrollmentSourcesTest.sql("UPDATE ADSMDomainConfiguration SET USER_NAME = 'administrator', PASSWORD = 'Admin@12345' WHERE DOMAIN_NAME = 'adssp.local'");
	}

	@AfterAll
	static void noDomainAccount() throws Exception
	{
		com.calvodex.adssp.server.configuration.autoenrollment.EnrollmentSourcesTest.sql("UPDATE ADSMDomainConfiguration SET USER_NAME = NULL, PASSWORD = NULL WHERE DOMAIN_NAME = 'adssp.local'");
	}

	static void installWith(String installWith) throws Exception
	{
		assertTrue(call("LogonAgentCustomization/setCustomizationDetails", Map.of("INSTALL_WITH", installWith)).has("sSTATUS"));
	}

	/** The computer's status once it is the one expected, or after 5 s whatever it is. */
	static String status(String guid, String expected) throws Exception
	{
		for (int i = 0; i < 50 && !expected.equals(value("SELECT INSTALL_STATUS FROM AgentComputerDetails WHERE OBJECT_GUID = '" + guid + "'")); i++)
		{
			Thread.sleep(100);
		}
		return value("SELECT INSTALL_STATUS FROM AgentComputerDetails WHERE OBJECT_GUID = '" + guid + "'");
	}

	static void waitForRun() throws Exception
	{
		for (int i = 0; i < 100 && ServerThreadPool.getInstance().hasSessions(); i++)
		{
			Thread.sleep(100);
		}
	}

	@Test
	void installReachesEachResolvableComputerAndListsTheFailures() throws Exception
	{
		waitForRun();
		com.calvodex.adssp.server.configuration.autoenrollment.EnrollmentSourcesTest.sql("DELETE FROM AgentComputerDetails");
		JSONObject list = call("LogonAgentInstallation/getComputerDetails", Map.of("DOMAIN_NAME", "adssp.local", "COMPUTERS_TYPE", "NEW"));
		assertEquals(3, list.getJSONObject("REPORT_DETAILS").getJSONArray("COMPUTER_DETAILS").length());
		// by the computers' names, which do not resolve: none is reached
		installWith("1");
		String all = new JSONArray().put(WIN).put(LINUX).put(GONE).toString();
		assertFalse(call("LogonAgentInstallation/installAgent", Map.of("DOMAIN_NAME", "adssp.local", "COMPUTERS_TYPE", "NEW", "ACTION", "Install", "SELECTED_COMPUTERS", all)).has("eSTATUS"));
		assertEquals("adssp_admin_gina_network_path_not_found", status(LINUX, "adssp_admin_gina_network_path_not_found"));
		waitForRun();
		assertEquals("adssp_admin_gina_network_path_not_found", status(WIN, "adssp_admin_gina_network_path_not_found"));
		assertEquals(3, call("LogonAgentInstallation/getComputerDetails", Map.of("DOMAIN_NAME", "adssp.local", "COMPUTERS_TYPE", "ERROR")).getJSONObject("REPORT_DETAILS").getJSONArray("COMPUTER_DETAILS").length());

		// again by their DNS names: the two that resolve take the agent, and their rows say so
		installWith("2");
		assertFalse(call("LogonAgentInstallation/installAgent", Map.of("DOMAIN_NAME", "adssp.local", "COMPUTERS_TYPE", "ERROR", "ACTION", "Install", "SELECTED_COMPUTERS", all)).has("eSTATUS"));
		waitForRun();
		assertEquals("adssp_admin_gina_install_success", status(WIN, "adssp_admin_gina_install_success"));
		assertEquals("adssp_admin_gina_install_success", status(LINUX, "adssp_admin_gina_install_success"));
		assertEquals("adssp_admin_gina_network_path_not_found", status(GONE, "adssp_admin_gina_network_path_not_found"));
		waitForRun();
		assertEquals("127.0.0.1", value("SELECT COMPUTER_IP FROM AgentComputerDetails WHERE OBJECT_GUID = '" + LINUX + "'"));
		assertEquals(3, call("LogonAgentInstallation/getInstallationStatus", Map.of()).getJSONObject("PROCESS_DETAILS").getInt("INSTALLED_COUNT"));
		JSONArray failed = call("LogonAgentInstallation/getComputerDetails", Map.of("DOMAIN_NAME", "adssp.local", "COMPUTERS_TYPE", "ERROR")).getJSONObject("REPORT_DETAILS").getJSONArray("COMPUTER_DETAILS");
		assertEquals(1, failed.length());
		assertEquals(GONE, failed.getJSONObject(0).getString("OBJECT_GUID"));
		assertEquals("{}", call("LogonAgentInstallation/stopInstallation", Map.of()).toString());
	}

	@Test
	void csvImportNeedsItsHeaderAndListsUnknownComputers() throws Exception
	{
		Map<String, String> form = Map.of("DOMAIN_NAME", "adssp.local", "FILE_ENCODING", "UTF-8");
		assertEquals("adssp.admin.policies.import_computer.mismatch_option", upload("LogonAgentInstallation/importComputersFromCSV", "CSV_FILE", "WS-IT02\nLNX-BUILD\n", form).getString("eSTATUS"));
		assertEquals(1, upload("LogonAgentInstallation/importComputersFromCSV", "CSV_FILE", "name\nws-it02\nNO-SUCH-PC\n", form).getInt("INVALID_COMPUTER_COUNT"));
		assertEquals("[\"NO-SUCH-PC\"]", call("LogonAgentInstallation/getInvalidComputerList", Map.of()).getJSONArray("GINA_INVALID_COMPUTERS").toString());
		assertFalse(upload("LogonAgentInstallation/importComputersFromCSV", "CSV_FILE", "dNSHostName\nlocalhost\n", form).has("INVALID_COMPUTER_COUNT"));
	}

	@Test
	void scheduledInstallRunsOnTheComputersOfItsOUs() throws Exception
	{
		installWith("2");
		String scheduleId = value("SELECT SCHEDULE_ID FROM SSPASConfiguration c JOIN Scheduled_Task s USING (SCHEDULE_ID) JOIN TaskEngine_Task t USING (TASK_ID) WHERE c.DOMAIN_NAME = 'adssp.local' AND t.TASK_NAME = 'adssp.xml.taskflow.gina_installation'");
		String agentId = value("SELECT AGENT_ID FROM SSPASConfiguration WHERE SCHEDULE_ID = " + scheduleId);
		call("LogonAgentScheduler/saveScheduleDetails", Map.of("SCHEDULE_ID", scheduleId, "AGENT_ID", agentId, "DOMAIN_NAME", "adssp.local", "SCHEDULE_NAME", "install", "SCHEDULE_TYPE", "Daily",
			"SELECTED_OU_DETAILS", "[{\"DISTINGUISHED_NAME\":\"OU=Sales,DC=adssp,DC=local\",\"OBJECT_GUID\":\"{B1E48F92}\"}]"));
		assertEquals("Sales", call("LogonAgentScheduler/getScheduleDetails", Map.of("SCHEDULE_ID", scheduleId)).getJSONObject("SCHEDULE_DETAILS").getJSONArray("SELECTED_OUS").getJSONObject(0).getString("NAME"));
		com.calvodex.adssp.server.configuration.autoenrollment.EnrollmentSourcesTest.sql("DELETE FROM AgentComputerDetails");
		Row task = new Row("TaskEngine_Task");
		task.set("TASK_NAME", "adssp.xml.taskflow.gina_installation");
		Properties inputs = new Properties();
		inputs.setProperty("SCHEDULE_ID", scheduleId);
		Scheduler.getInstance().executeAsynchronously(value("SELECT CLASS_NAME FROM TaskEngine_Task WHERE TASK_NAME = 'adssp.xml.taskflow.gina_installation'"), 0, inputs, task, null);
		assertEquals("adssp_admin_gina_install_success", status(WIN, "adssp_admin_gina_install_success"));
		waitForRun();
		assertEquals("adssp_admin_gina_install_success", status(LINUX, "adssp_admin_gina_install_success"));
		assertEquals("adssp_admin_gina_network_path_not_found", status(GONE, "adssp_admin_gina_network_path_not_found"));
		waitForRun();
	}

	@Test
	void enrollmentReminderIsOnePerPolicy() throws Exception
	{
		Map<String, String> form = Map.of("SCHEDULE_NAME", "Remind", "POLICY_ID", com.calvodex.adssp.server.configuration.autoenrollment.EnrollmentSourcesTest.policy, "SCHEDULE_TYPE", "Daily", "TIME_OF_DAY", "9", "MINS_OF_HOUR", "0",
			"WINDOW_TITLE", "Enroll now", "ENROLL_UI_TEXT", "Please enroll", "ENROLL_BUTTON_TEXT", "Enroll");
		assertEquals("adssp.common.scheduler.config_success", call("LogonScriptEnrollment/saveScheduleDetails", form).getString("sSTATUS"));
		form = new java.util.HashMap<>(form);
		form.put("SCHEDULE_NAME", "Remind again");
		assertEquals("adssp.common.selected_policy_configured", call("LogonScriptEnrollment/saveScheduleDetails", form).getString("eSTATUS"));
		assertEquals("Enroll now", value("SELECT WINDOW_TITLE FROM SSPEnrollmentLogonScript"));
	}

	static String remote(String os, String action, String user) throws Exception
	{
		Properties task = new Properties();
		task.setProperty("os", os);
		task.setProperty("installAction", action);
		task.setProperty("dNSHostName", "localhost");
		AgentTaskExecutor.handleRemoteTask(task, user, user == null ? null : "secret", "dNSHostName");
		return task.getProperty("installStatus");
	}

	@Test
	void agentTasksPickTheirPlatformAndReportWhyTheyFail() throws Exception
	{
		assertTrue(AgentTaskExecutor.isSupportedLinuxDistro("CentOS Linux 7"));
		assertFalse(AgentTaskExecutor.isSupportedLinuxDistro("linux"));
		assertEquals("adssp_configuration_gina_mac_error_unsupported_os", remote("FreeBSD", "install", "admin"));
		assertEquals("adssp_configuration_gina_mac_error_no_domain_auth_found", remote("Ubuntu 22.04", "install", null));
		assertEquals("adssp_admin_gina_uninstall_success", remote("Ubuntu 22.04", "uninstall", "admin"));
		assertEquals("adssp_config_gina_mac_err_failed", remote("Ubuntu 22.04", "upgrade", "admin"));
	}
}
