package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NonADHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSynchronizer;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.dynamicscrm.DynamicCRMHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.Office365Exception;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.Office365Handler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Office 365 / Dynamics CRM password change through the PowerShell stand-in (setting adssp.powershell); two applications synced at once. */
class PowerShellPasswordSyncTest
{
	static Path dir;

	@BeforeAll
	static void console() throws Exception
	{
		dir = Files.createTempDirectory("ps");
		Path ps = Paths.get("stubs/powershell/powershell");
		Files.createSymbolicLink(dir.resolve("powershell"), (Files.exists(ps) ? ps : Paths.get("..").resolve(ps)).toAbsolutePath());
		Files.writeString(dir.resolve("accounts.txt"), "admin@acme.com Admin@123\njohn@acme.com Old@123\nmary@acme.com Old@123\n");
		System.setProperty("adssp.powershell", dir.resolve("powershell").toString());
	}

	static String change(PasswordSynchronizer h, String admin, String user) throws Exception
	{
		h.changePassword(new JSONObject().put("USER_NAME", "admin").put("PASSWORD", admin).put("END_USER_NAME", user)
			.put("NEW_PASSWORD", "New@12345").put("DOMAIN_NAME", "acme.com").put("MAPPED_APP_ATTRIBUTE", "UserPrincipalName"));
		return h.getStatus().getString("DISPLAY_MESSAGE");
	}

	@Test
	void office365() throws Exception
	{
		assertEquals("idm.nonad.pwdsync.office365.password_change_success_message", change(new Office365Handler(), "Admin@123", "john"));
		assertTrue(Files.readString(dir.resolve("accounts.txt")).contains("john@acme.com New@12345"));
		assertEquals("idm.nonad.pwdsync.office365.user_not_found_message", change(new Office365Handler(), "Admin@123", "nobody"));
		assertThrows(Office365Exception.class, () -> new Office365Handler().authenticate(new JSONObject()
			.put("USER_NAME", "john").put("PASSWORD", "wrong").put("DOMAIN_NAME", "acme.com")));
	}

	@Test
	void dynamicsCrm() throws Exception
	{
		assertEquals("idm.nonad.pwdsync.dynamicsCRM.password_change_success_message", change(new DynamicCRMHandler(), "Admin@123", "mary"));
		assertEquals("idm.nonad.pwdsync.dynamicsCRM.password_change_failure_message", change(new DynamicCRMHandler(), "wrong", "mary"));
	}

	@Test
	void twoDynamicsCrmAppsSyncedTogetherGetTheirOwnAnswers() throws Exception
	{
		com.calvodex.adssp.TestDB.create();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement())
		{
			// config 75 has a wrong admin password, 76 the right one; john.smith (login 2) is linked in both
			st.execute("INSERT INTO IDMFAppConfig (APP_CONFIG_ID, APP_ID, APPLICATION_NAME, IS_ENABLED) VALUES (75, 8, 'crm1', true), (76, 8, 'crm2', true)");
			st.execute("INSERT INTO IDMFAppConfigParams (APP_CONFIG_ID, PARAM_NAME, PARAM_VALUE) VALUES (75, 'MODULES', '2'), (75, 'DOMAIN_NAME', 'acme.com'), (75, 'USER_NAME', 'admin'),"
				+ " (75, 'PASSWORD', 'wrong'), (76, 'MODULES', '2'), (76, 'DOMAIN_NAME', 'acme.com'), (76, 'USER_NAME', 'admin'), (76, 'PASSWORD', 'Admin@123')");
			st.execute("INSERT INTO IDMFAppConfigAccLinkSettings (APP_CONFIG_ID, DIRECTORY_TYPE_ID, MODULE_ID, IS_AUTO_LINKING_ENABLED) VALUES (75, 1, 2, false), (76, 1, 2, false)");
			st.execute("INSERT INTO SSPPSLinkedAccounts (APP_CONFIG_ID, LOGIN_ID, USER_NAME) VALUES (75, 2, 'mary'), (76, 2, 'john')");
		}
		// a console that takes a while to start, as PowerShell does, so that the two syncs overlap
		Path slow = dir.resolve("slow-powershell");
		Files.writeString(slow, "#!/bin/sh\nsleep 1\nexec '" + dir.resolve("powershell") + "' \"$@\"\n");
		slow.toFile().setExecutable(true);
		System.setProperty("adssp.powershell", slow.toString());
		try
		{
			JSONObject status = NonADHandler.changePassword("john.smith", "Crm@12345", new JSONArray().put(75L).put(76L), 2L, 1L);
			assertEquals("idm.nonad.pwdsync.dynamicsCRM.password_change_failure_message", status.getJSONObject("75").getString("DISPLAY_MESSAGE"));
			assertEquals("idm.nonad.pwdsync.dynamicsCRM.password_change_success_message", status.getJSONObject("76").getString("DISPLAY_MESSAGE"));
			assertTrue(Files.readString(dir.resolve("accounts.txt")).contains("john@acme.com Crm@12345"));
		}
		finally
		{
			System.setProperty("adssp.powershell", dir.resolve("powershell").toString());
		}
	}
}
