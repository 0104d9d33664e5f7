/* Stand-in for the maker's PersistenceInitializer: the database settings, read once from conf/database_params.conf of
   the product home (system property server.home; else the working directory, or its parent when that is bin/).
   System property db.name, when set, overrides the database name. */
package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PersistenceInitializer
{
	private static Properties conf;
	static volatile boolean coldStart;

	/** The product home folder. */
	public static File getServerHome()
	{
		String home = System.getProperty("server.home");
		if (home != null)
		{
			return new File(home).getAbsoluteFile();
		}
		File cwd = new File(System.getProperty("user.dir")).getAbsoluteFile();
		return "bin".equals(cwd.getName()) && cwd.getParentFile() != null ? cwd.getParentFile() : cwd;
	}

	private static synchronized Properties conf()
	{
		if (conf == null)
		{
			Properties p = new Properties();
			File f = new File(getServerHome(), "conf/database_params.conf");
			try (InputStream in = new FileInputStream(f))
			{
				p.load(in);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Cannot read the database settings " + f, e);
			}
			if (System.getProperty("db.name") != null)
			{
				p.setProperty("database", System.getProperty("db.name"));
			}
			conf = p;
		}
		return conf;
	}

	/** A setting of conf/database_params.conf (e.g. DBName, StartDBServer, host, port, database, username). */
	public static String getConfigurationValue(String key)
	{
		return conf().getProperty(key);
	}

	/** url, username, password (and host, port, database) of the database. */
	public static Properties getDefaultDBProps()
	{
		Properties p = new Properties();
		p.putAll(conf());
		p.setProperty("url", "jdbc:postgresql://" + conf().getProperty("host", "127.0.0.1") + ":" + conf().getProperty("port", "5432") + "/" + conf().getProperty("database"));
		p.setProperty("username", conf().getProperty("username", "postgres"));
		p.setProperty("password", conf().getProperty("password", ""));
		return p;
	}

	/** Whether this run created the schema (the database was empty). */
	public static boolean isColdStart()
	{
		return coldStart;
	}

	/** Used by the database start-up when it creates the schema. */
	public static void setColdStart(boolean value)
	{
		coldStart = value;
	}
}
