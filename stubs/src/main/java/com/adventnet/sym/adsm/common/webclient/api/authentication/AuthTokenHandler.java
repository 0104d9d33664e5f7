/* Stand-in for the maker's framework class com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler:
   authentication tokens handed to the mobile app after a self-service action; a token belongs to a
   login and to the HTTP session that made it, and lives in this server's memory. */
package com.adventnet.sym.adsm.common.webclient.api.authentication;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public class AuthTokenHandler
{
	private static final String SESSION_ATTRIBUTE = "AUTH_TOKEN";
	private static final Map<String, Long> TOKENS = new ConcurrentHashMap<String, Long>();
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Replaces the given token (if any) with a new one for the login and returns it. */
	public static String generateAuthToken(Long loginId, HttpSession session, String oldToken)
	{
		if (oldToken != null)
		{
			TOKENS.remove(oldToken);
		}
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes)
		{
			token.append(String.format("%02x", b));
		}
		TOKENS.put(token.toString(), loginId);
		session.setAttribute(SESSION_ATTRIBUTE, token.toString());
		return token.toString();
	}

	public static void invalidateAuthToken(HttpSession session)
	{
		try
		{
			Object token = session.getAttribute(SESSION_ATTRIBUTE);
			if (token != null)
			{
				TOKENS.remove(token);
				session.removeAttribute(SESSION_ATTRIBUTE);
			}
		}
		catch (IllegalStateException alreadyInvalidated)
		{
		}
	}
}
