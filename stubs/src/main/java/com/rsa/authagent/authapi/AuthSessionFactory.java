/* Stand-in for the RSA SecurID authentication agent API's session factory. The remote authentication manager cannot be had
 * here: the agent configuration is <server.home>/bin/sdconf.rec (the file the product checks), read as a properties file whose
 * key "passcode.file" names a settings file in the product home (e.g. conf/rsa-passcodes.properties, lines user=passcode). */
package com.rsa.authagent.authapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class AuthSessionFactory
{
	private final File home;
	private final Properties agentConfig;

	private AuthSessionFactory(File home, Properties agentConfig)
	{
		this.home = home;
		this.agentConfig = agentConfig;
	}

	public static AuthSessionFactory getInstance() throws Exception
	{
		File home = com.adventnet.persistence.PersistenceInitializer.getServerHome();
		File sdconf = new File(home, "bin" + File.separator + "sdconf.rec");
		if (!sdconf.isFile())
		{
			throw new Exception("sdconf.rec not found: " + sdconf);
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(sdconf))
		{
			p.load(in);
		}
		return new AuthSessionFactory(home, p);
	}

	/** The passcodes of the settings file named by the agent configuration; empty (all refused) when there is none. */
	Properties passcodes() throws Exception
	{
		Properties p = new Properties();
		String name = agentConfig.getProperty("passcode.file");
		File f = name == null ? null : new File(name).isAbsolute() ? new File(name) : new File(home, name);
		if (f != null && f.isFile())
		{
			try (InputStream in = new FileInputStream(f))
			{
				p.load(in);
			}
		}
		return p;
	}

	public AuthSession createUserSession()
	{
		return new AuthSession(this);
	}

	public void shutdown()
	{
	}
}
