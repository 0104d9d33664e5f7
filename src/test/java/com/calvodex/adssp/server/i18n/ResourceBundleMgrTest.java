package com.calvodex.adssp.server.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.adssp.TestDB;
import com.calvodex.idmf.fw.i18n.IDMI18NHandler;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Texts of the main tabs and menus in the user's language, from resources/adssp under the product home. */
class ResourceBundleMgrTest
{
	@BeforeAll
	static void db() throws Exception
	{
		TestDB.create();
	}

	@Test
	void tabKeysGiveTheirEnglishText()
	{
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(Locale.US);
		assertEquals("Configuration", rb.getString("adssp.tab.configuration"));
		assertEquals("Change Password", rb.getString("adssp.domain_user.change_pwd.title"));
		assertEquals("adssp.no_such.key", rb.getString("adssp.no_such.key"));
		// A language without texts of its own is shown in the base language.
		assertEquals("Reports", ResourceBundleMgr.getInstance().getBundle(Locale.GERMANY).getString("adssp.tab.reports"));
		assertEquals("Admin", IDMI18NHandler.getADSResourceBundle(Locale.US).getString("adssp.tab.admin"));
	}
}
