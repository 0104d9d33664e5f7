/* Stand-in for the maker's framework class PasswordGenerator: a random password that the policy's
   password rules (product PPEHandler) accept. */
package com.adventnet.sym.adsm.common.server.security;

import com.calvodex.adssp.server.configuration.ppe.PPEHandler;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Tries up to 50 random candidates, 12 characters plus one per ten tries; returns the first the
 * policy check passes, else the last.
 */
public class PasswordGenerator
{
	private static final Logger LOGGER = Logger.getLogger(PasswordGenerator.class.getName());
	private static final String[] SETS = {"ABCDEFGHJKLMNPQRSTUVWXYZ", "abcdefghijkmnpqrstuvwxyz", "23456789", "!@#$%^&*"};
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generatePassword(Long policyId, String userName, String domainName)
	{
		String pwd = null;
		for (int attempt = 0; attempt < 50; attempt++)
		{
			pwd = random(12 + attempt / 10);
			try
			{
				JSONObject result = PPEHandler.validatePasswordPolicy(policyId, pwd, "", userName);
				if (result.optInt("isFailed", 0) == 0)
				{
					return pwd;
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "password policy check", e);
				return pwd;
			}
		}
		return pwd;
	}

	private static String random(int length)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
		{
			String set = SETS[i < SETS.length ? i : RANDOM.nextInt(SETS.length)];
			sb.insert(sb.length() == 0 ? 0 : RANDOM.nextInt(sb.length() + 1), set.charAt(RANDOM.nextInt(set.length())));
		}
		return sb.toString();
	}
}
