package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.openldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.TestDB;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NonADHandler;
import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.UnsaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.net.ServerSocket;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** A password change is synced to an OpenLDAP directory (an in-memory LDAP server on this machine) through the native library's stand-in. */
class OpenLDAPPasswordSyncTest
{
	static InMemoryDirectoryServer ldap;

	@BeforeAll
	static void setUp() throws Exception
	{
		TestDB.create();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=acme,dc=test");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		// the handler writes userPassword as {MD5} + Base64 of the digest
		config.setPasswordEncoders(new UnsaltedMessageDigestInMemoryPasswordEncoder("{MD5}", Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("MD5")));
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=acme,dc=test", "objectClass: domain", "dc: acme");
		ldap.add("dn: cn=admin,dc=acme,dc=test", "objectClass: person", "cn: admin", "sn: admin", "userPassword: Admin@123");
		ldap.add("dn: uid=john,dc=acme,dc=test", "objectClass: inetOrgPerson", "uid: john", "cn: John", "sn: Smith", "userPassword: Old@12345");
		ldap.startListening();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement())
		{
			// app 3 is the seeded OpenLDAP provider; config 73 reaches the in-memory server
			st.execute("INSERT INTO IDMFAppConfig (APP_CONFIG_ID, APP_ID, APPLICATION_NAME, IS_ENABLED) VALUES (73, 3, 'ldap', true)");
			st.execute("INSERT INTO IDMFAppConfigParams (APP_CONFIG_ID, PARAM_NAME, PARAM_VALUE) VALUES (73, 'MODULES', '2'), (73, 'HOST_NAME', '127.0.0.1'),"
				+ " (73, 'LDAP_PORT', '" + ldap.getListenPort() + "'), (73, 'SSL_PORT', '636'), (73, 'DOMAIN_NAME', 'acme.test'), (73, 'USER_NAME', 'admin'), (73, 'PASSWORD', 'Admin@123')");
			st.execute("INSERT INTO IDMFAppConfigAccLinkSettings (APP_CONFIG_ID, DIRECTORY_TYPE_ID, MODULE_ID, IS_AUTO_LINKING_ENABLED) VALUES (73, 1, 2, false)");
			st.execute("INSERT INTO SSPPSLinkedAccounts (APP_CONFIG_ID, LOGIN_ID, USER_NAME) VALUES (73, 2, 'john')");
		}
	}

	@AfterAll
	static void stop()
	{
		ldap.shutDown(true);
	}

	@Test
	void changePasswordSyncsToTheLdapUser() throws Exception
	{
		JSONObject r = NonADHandler.changePassword("john.smith", "New@12345", new JSONArray().put(73L), 2L, 1L).getJSONObject("73");
		assertEquals("idm.nonad.pwdsync.openldap.password_change_success_message", r.getString("DISPLAY_MESSAGE"));
		assertEquals(ResultCode.SUCCESS, ldap.getConnection().bind("uid=john,dc=acme,dc=test", "New@12345").getResultCode());
		assertEquals(ResultCode.INVALID_CREDENTIALS, assertThrows(LDAPException.class, () -> ldap.getConnection().bind("uid=john,dc=acme,dc=test", "Old@12345")).getResultCode());
	}

	@Test
	void failuresGiveTheHandlersKeys() throws Exception
	{
		int port = ldap.getListenPort(), closed;
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		assertEquals("idm.nonad.pwdsync.openldap.user_password_invalid", fail(() -> new OpenLDAPHandler().changePassword(host(port, "wrong", "john"))));
		assertEquals("idm.nonad.pwdsync.openldap.user_not_found", fail(() -> new OpenLDAPHandler().resetPassword(host(port, "Admin@123", "nobody"))));
		assertEquals("idm.nonad.pwdsync.openldap.invalid_oldpassword", fail(() -> NonADHandler.connectAccount(host(port, "Admin@123", "john").put("APP_ID", "3").put("USER_NAME", "john").put("PASSWORD", "Wrong@12345"))));
		assertEquals("idm.nonad.pwdsync.openldap.host_unreachable", fail(() -> new OpenLDAPHandler().changePassword(host(closed, "Admin@123", "john"))));
	}

	static JSONObject host(int port, String adminPassword, String user)
	{
		return new JSONObject().put("HOST_NAME", "127.0.0.1").put("LDAP_PORT", String.valueOf(port)).put("SSL_PORT", "636").put("DOMAIN_NAME", "acme.test")
			.put("USER_NAME", "admin").put("PASSWORD", adminPassword).put("ADMIN_USER_NAME", "admin").put("ADMIN_PASSWORD", adminPassword)
			.put("END_USER_NAME", user).put("NEW_PASSWORD", "New@12345");
	}

	static String fail(Executable action)
	{
		return assertThrows(OpenLDAPException.class, action).getMessage();
	}
}
