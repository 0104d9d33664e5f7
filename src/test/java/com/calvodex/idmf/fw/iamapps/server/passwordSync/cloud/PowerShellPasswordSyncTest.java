package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSynchronizer;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.dynamicscrm.DynamicCRMHandler;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.Office365Exception;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.Office365Handler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** I2: Office 365 / Dynamics CRM password change through the PowerShell stand-in (setting adssp.powershell). */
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
}
