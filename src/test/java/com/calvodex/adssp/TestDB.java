package com.calvodex.adssp;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Test support: a fresh database (system property test.db.name, default adssp_test), made once per JVM. The product
 * home is the repo root; the persistence stand-in creates the schema on its first connection.
 */
public final class TestDB
{
	private static boolean created;

	private TestDB()
	{
	}

	public static synchronized void create() throws Exception
	{
		if (created)
		{
			return;
		}
		File home = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (!new File(home, "conf/database_params.conf").exists() && home.getParentFile() != null)
		{
			home = home.getParentFile();
		}
		String name = System.getProperty("test.db.name", "adssp_test");
		System.setProperty("server.home", home.getPath());
		System.setProperty("db.name", name);
		// the tests change a copy of the sample directory, not the shipped file
		File directory = File.createTempFile("directory", ".json");
		directory.deleteOnExit();
		java.nio.file.Files.copy(new File(home, "conf/directory.json").toPath(), directory.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("directory.file", directory.getPath());
		System.setProperty("adssp.authentication", com.calvodex.adssp.server.authentication.ADSSPRoleHandler.ADSSP_AUTHENTICATION);
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = con.createStatement())
		{
			st.execute("DROP DATABASE IF EXISTS \"" + name + "\" WITH (FORCE)");
			st.execute("CREATE DATABASE \"" + name + "\"");
		}
		created = true;
	}
}
