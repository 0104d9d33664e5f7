package com.calvodex.idmf.fw.iamapps.server.passwordSync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.TestDB;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceResultTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A linked account's password change and self-service reset are synced to a PostgreSQL role on the local server. */
class PasswordSyncTest
{
	static final String ROLE = "adssp_sync_test_role";

	@BeforeAll
	static void setUp() throws Exception
	{
		TestDB.create();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement())
		{
			// app 1 is the seeded PostgreSQL provider; config 71 reaches this server as postgres
			st.execute("INSERT INTO IDMFAppConfig (APP_CONFIG_ID, APP_ID, APPLICATION_NAME, IS_ENABLED) VALUES (71, 1, 'localpg', true)");
			st.execute("INSERT INTO IDMFAppConfigParams (APP_CONFIG_ID, PARAM_NAME, PARAM_VALUE) VALUES (71, 'MODULES', '2'), (71, 'HOST_NAME', '127.0.0.1'),"
				+ " (71, 'PORT_NO', '5432'), (71, 'DATABASE_NAME', 'postgres'), (71, 'USER_NAME', 'postgres'), (71, 'PASSWORD', 'x')");
			st.execute("INSERT INTO IDMFAppConfigAccLinkSettings (APP_CONFIG_ID, DIRECTORY_TYPE_ID, MODULE_ID, IS_AUTO_LINKING_ENABLED) VALUES (71, 1, 2, false)");
			st.execute("INSERT INTO SSPPSLinkedAccounts (APP_CONFIG_ID, LOGIN_ID, USER_NAME) VALUES (71, 2, '" + ROLE + "'), (71, 3, 'no_such_role_x')");
		}
		try (Connection pg = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = pg.createStatement())
		{
			st.execute("DROP ROLE IF EXISTS " + ROLE);
			st.execute("CREATE ROLE " + ROLE + " LOGIN PASSWORD 'Old@12345'");
		}
	}

	static String storedPassword() throws Exception
	{
		try (Connection pg = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = pg.createStatement();
			ResultSet rs = st.executeQuery("SELECT rolpassword FROM pg_authid WHERE rolname = '" + ROLE + "'"))
		{
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void changePasswordSyncsToPostgreSQLRole() throws Exception
	{
		String before = storedPassword();
		JSONObject status = NonADHandler.changePassword("john.smith", "New@12345", new JSONArray().put(71L), 2L, 1L);
		JSONObject r = status.getJSONObject("71");
		assertEquals("idm.nonad.pwdsync.postgres.password_change_success", r.getString("DISPLAY_MESSAGE"));
		assertEquals(ROLE, r.getString("DOMAIN_USER_NAME"));
		assertNotEquals(before, storedPassword());
	}

	/** A self-service reset (its last step, as the reset flow runs it) syncs the account linked in an application of the policy. */
	@Test
	void selfServiceResetSyncsTheLinkedRole() throws Exception
	{
		String before = storedPassword();
		JSONObject pss = PasswordSelfServiceResultTest.verifiedProps("dave.expired", "CN=Dave Expired,OU=IT,DC=adssp,DC=local", "reset")
			.put("POLICY_ID", PasswordSelfServiceResultTest.newPolicy("Reset and sync"));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement())
		{
			st.execute("INSERT INTO SSPPSPolicies (POLICY_ID, APP_CONFIG_ID) VALUES (" + pss.getLong("POLICY_ID") + ", 71)");
			st.execute("INSERT INTO SSPPSLinkedAccounts (APP_CONFIG_ID, LOGIN_ID, USER_NAME) VALUES (71, " + pss.getLong("LOGIN_ID") + ", '" + ROLE + "')");
		}
		JSONObject result = PasswordSelfServiceResultTest.verified(pss, "Synced@2024x")[0];
		assertEquals("success", result.getString("status"), result.toString());
		assertNotEquals(before, storedPassword());
	}

	@Test
	void linkedRoleMissingReportsUserNotFound() throws Exception
	{
		JSONObject r = NonADHandler.changePassword("alice.brown", "New@12345", new JSONArray().put(71L), 3L, 1L).getJSONObject("71");
		assertEquals("idm.nonad.pwdsync.postgres.user_not_found", r.getString("DISPLAY_MESSAGE"));
	}

	/** Linking an account to an existing role closes the admin's connection as well as the end user's. */
	@Test
	void linkingAnAccountLeavesNoConnectionOpen() throws Exception
	{
		JSONObject details = new JSONObject().put("HOST_NAME", "127.0.0.1").put("PORT_NO", "5432").put("DATABASE_NAME", "postgres")
			.put("USER_NAME", ROLE).put("PASSWORD", "x").put("ADMIN_USER_NAME", ROLE).put("ADMIN_PASSWORD", "x");
		org.junit.jupiter.api.Assertions.assertTrue(new com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.postgres.PostgreSQLDBHandler().connectAccount(details));
		long open = 1;
		try (Connection pg = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = pg.createStatement())
		{
			for (int i = 0; i < 50 && open > 0; i++)
			{
				Thread.sleep(100);
				try (ResultSet rs = st.executeQuery("SELECT count(*) FROM pg_stat_activity WHERE usename = '" + ROLE + "'"))
				{
					rs.next();
					open = rs.getLong(1);
				}
			}
		}
		assertEquals(0, open);
	}

	@Test
	void unreachableMsSqlAndOracleServersAreReported() throws Exception
	{
		JSONObject host = new JSONObject().put("HOST_NAME", "127.0.0.1").put("PORT_NO", "1").put("PROTOCOL", "TCP").put("AUTHENTICATION_TYPE", "SQL")
			.put("USER_NAME", "john").put("PASSWORD", "pw").put("ADMIN_USER_NAME", "sa").put("ADMIN_PASSWORD", "pw");
		com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.mssql.MsSQLDBHandler mssql = new com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.mssql.MsSQLDBHandler();
		Exception e = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> mssql.connectAccount(host));
		assertEquals("idm.nonad.pwdsync.mssql.server_down", e.getMessage());
		host.put("SCHEMA_NAME", "XE");
		org.junit.jupiter.api.Assertions.assertThrows(com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.oracle.db.OracleDBException.class,
			() -> new com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.oracle.db.OracleDBAuthentication().authenticate(host));
	}

	@Test
	void unlinkedUserGetsNoSync() throws Exception
	{
		assertEquals(0, NonADHandler.changePassword("bob.locked", "New@12345", new JSONArray().put(71L), 99L, 1L).length());
	}
}
