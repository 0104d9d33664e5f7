/* Stand-in for the RADIUS client library's password hiding: RFC 2865 section 5.2 User-Password encryption. */
package com.theorem.radius3;

import java.security.MessageDigest;

public class RADIUSEncrypt
{
	/** Pads the password to a multiple of 16 bytes and XORs each block with MD5(secret + previous block), the first with MD5(secret + request authenticator). */
	public static byte[] encrypt(byte[] password, byte[] secret, byte[] authenticator) throws RADIUSException
	{
		try
		{
			byte[] out = new byte[Math.max(16, (password.length + 15) / 16 * 16)];
			System.arraycopy(password, 0, out, 0, password.length);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] prev = authenticator;
			for (int i = 0; i < out.length; i += 16)
			{
				md5.update(secret);
				md5.update(prev, prev == authenticator ? 0 : i - 16, 16);
				byte[] b = md5.digest();
				for (int j = 0; j < 16; j++)
				{
					out[i + j] ^= b[j];
				}
				prev = out;
			}
			return out;
		}
		catch (Exception e)
		{
			throw new RADIUSException("Cannot encrypt the password", e);
		}
	}
}
