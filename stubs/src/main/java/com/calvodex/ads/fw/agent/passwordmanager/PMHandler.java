/* Stand-in for the maker's framework class PMHandler: the encryption key a password sync agent registered for its
   machine (table PMAgentEncryptionKey: DOMAIN_NAME, MACHINE_NAME, ENCRYPTION_KEY). */
package com.calvodex.ads.fw.agent.passwordmanager;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PMHandler
{
	private static final Logger LOGGER = Logger.getLogger(PMHandler.class.getName());

	/** The key of the agent on that machine of that domain; null when none is registered. */
	public static String getEncryptionKey(String domainName, String machineName)
	{
		try (Connection c = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = c.prepareStatement("select ENCRYPTION_KEY from PMAgentEncryptionKey where lower(DOMAIN_NAME) = lower(?) and lower(MACHINE_NAME) = lower(?)"))
		{
			ps.setString(1, domainName);
			ps.setString(2, machineName);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Could not read the agent encryption key", e);
			return null;
		}
	}
}
