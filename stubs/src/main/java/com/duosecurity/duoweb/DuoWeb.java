/* Stand-in for the Duo Web SDK (not served by Maven Central): signs the request sent to the Duo frame and verifies the signed
 * response. Signed values are PREFIX|base64(user|ikey|expiry)|hex HMAC-SHA1; the request is "TX|..." signed with the secret key
 * plus "APP|..." signed with the application key, the response "AUTH|..." signed with the secret key plus the echoed "APP|...". */
package com.duosecurity.duoweb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DuoWeb
{
	private static final int DUO_EXPIRE = 300;
	private static final int APP_EXPIRE = 3600;
	private static final int IKEY_LEN = 20;
	private static final int SKEY_LEN = 40;
	private static final int AKEY_LEN = 40;

	/** Returns "TX|...:APP|..." or one of the "ERR|..." texts. */
	public static String signRequest(String ikey, String skey, String akey, String username)
	{
		if (username == null || username.isEmpty() || username.contains("|"))
		{
			return "ERR|The username passed to sign_request() is invalid.";
		}
		if (ikey == null || ikey.length() != IKEY_LEN)
		{
			return "ERR|The Duo integration key passed to sign_request() is invalid.";
		}
		if (skey == null || skey.length() != SKEY_LEN)
		{
			return "ERR|The Duo secret key passed to sign_request() is invalid.";
		}
		if (akey == null || akey.length() < AKEY_LEN)
		{
			return "ERR|The application secret key passed to sign_request() must be at least 40 characters.";
		}
		try
		{
			long now = System.currentTimeMillis() / 1000;
			return signVals(skey, username, ikey, "TX", now + DUO_EXPIRE) + ":" + signVals(akey, username, ikey, "APP", now + APP_EXPIRE);
		}
		catch (Exception e)
		{
			return "ERR|An unknown error has occurred.";
		}
	}

	/** Returns the user name of a valid, unexpired response; throws DuoWebException when a part is tampered, expired or does not match. */
	public static String verifyResponse(String ikey, String skey, String akey, String sigResponse) throws DuoWebException, NoSuchAlgorithmException, InvalidKeyException, IOException
	{
		String[] sigs = sigResponse.split(":");
		if (sigs.length != 2)
		{
			throw new DuoWebException("Invalid response");
		}
		String authUser = parseVals(skey, sigs[0], "AUTH", ikey);
		String appUser = parseVals(akey, sigs[1], "APP", ikey);
		if (!authUser.equals(appUser))
		{
			throw new DuoWebException("Authentication failed.");
		}
		return authUser;
	}

	private static String signVals(String key, String username, String ikey, String prefix, long expire) throws NoSuchAlgorithmException, InvalidKeyException
	{
		String cookie = prefix + "|" + Base64.encodeBytes((username + "|" + ikey + "|" + expire).getBytes(StandardCharsets.UTF_8));
		return cookie + "|" + hmacSha1(key, cookie);
	}

	private static String parseVals(String key, String val, String prefix, String ikey) throws DuoWebException, NoSuchAlgorithmException, InvalidKeyException
	{
		String[] parts = val.split("\\|");
		if (parts.length != 3 || !prefix.equals(parts[0]))
		{
			throw new DuoWebException("Invalid response");
		}
		String sig = hmacSha1(key, parts[0] + "|" + parts[1]);
		if (!MessageDigest.isEqual(sig.getBytes(StandardCharsets.UTF_8), parts[2].getBytes(StandardCharsets.UTF_8)))
		{
			throw new DuoWebException("Invalid response signature");
		}
		String[] cookie;
		try
		{
			cookie = new String(java.util.Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8).split("\\|");
		}
		catch (IllegalArgumentException e)
		{
			throw new DuoWebException("Invalid response");
		}
		if (cookie.length != 3 || !cookie[1].equals(ikey))
		{
			throw new DuoWebException("Invalid integration key in response");
		}
		long expire;
		try
		{
			expire = Long.parseLong(cookie[2]);
		}
		catch (NumberFormatException e)
		{
			throw new DuoWebException("Invalid response");
		}
		if (System.currentTimeMillis() / 1000 >= expire)
		{
			throw new DuoWebException("Transaction has expired. Please check that the system time is correct.");
		}
		return cookie[0];
	}

	private static String hmacSha1(String key, String message) throws NoSuchAlgorithmException, InvalidKeyException
	{
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		StringBuilder sb = new StringBuilder();
		for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8)))
		{
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
