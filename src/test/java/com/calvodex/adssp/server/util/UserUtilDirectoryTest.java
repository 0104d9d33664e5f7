/*
 * Reads a user's attributes and the lockout state of two accounts from the sample directory
 * through UserUtil.
 */
package com.calvodex.adssp.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The product's UserUtil reading the sample directory (conf/directory.json) through the directory stand-in. */
public class UserUtilDirectoryTest
{
	@BeforeAll
	public static void directory() throws Exception
	{
		// The database must exist before UserUtil is called.
		com.calvodex.adssp.TestDB.create();
	}

	@Test
	public void readsUsersAndLockoutFromTheDirectory() throws Exception
	{
		Properties domain = new Properties();
		domain.setProperty("DOMAIN_NAME", "adssp.local");
		domain.setProperty("DEFAULT_NAMING_CONTEXT", "DC=adssp,DC=local");
		// A mutable raw list, as getLDAPValues takes it.
		ArrayList attrs = new ArrayList(Arrays.asList("displayName", "memberOf", "directReports"));
		// The result has one Properties per match, and each attribute holds an ArrayList of its
		// values.
		ArrayList list = UserUtil.getLDAPValues(domain, "DC=adssp,DC=local", attrs, "(&(objectClass=user)(objectCategory=person)(samAccountName=john.smith))", null, true);
		assertEquals(1, list.size());
		Properties john = (Properties) list.get(0);
		assertEquals("John Smith", ((ArrayList) john.get("displayName")).get(0));
		assertTrue(((ArrayList) john.get("memberOf")).contains("CN=Sales Team,OU=Sales,DC=adssp,DC=local"));
		// John has exactly two direct reports in the sample data.
		assertEquals(2, ((ArrayList) john.get("directReports")).size());

		// grace.locked: no other test unlocks her
		assertTrue(UserUtil.isUserLockedOut("branch.adssp.local", 1L, "CN=Grace Locked,OU=Support,DC=branch,DC=adssp,DC=local"));
		// Alice, in the parent domain, is not locked out.
		assertFalse(UserUtil.isUserLockedOut("adssp.local", 1L, "CN=Alice Brown,OU=Sales,DC=adssp,DC=local"));
	}
}
