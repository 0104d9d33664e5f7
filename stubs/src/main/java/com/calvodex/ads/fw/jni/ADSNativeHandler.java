/* Stand-in for the maker's native crypto helper, in plain Java: RSA key pairs (base64 PKCS#8 private,
 * X.509 public), RSA/ECB/PKCS1 text encryption, and the symmetric decryption of byte lists
 * (AES/ECB/PKCS5 with the SHA-256 of the key, first 16 bytes). */
package com.calvodex.ads.fw.jni;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ADSNativeHandler
{
	public static final int PUBLIC_KEY = 0;
	public static final int PRIVATE_KEY = 1;

	/** {private key, public key}, both base64. */
	public String[] getRSAKeyPair() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair k = g.generateKeyPair();
		return new String[]{Base64.getEncoder().encodeToString(k.getPrivate().getEncoded()), Base64.getEncoder().encodeToString(k.getPublic().getEncoded())};
	}

	private Key key(String key, int type) throws Exception
	{
		byte[] b = Base64.getDecoder().decode(key);
		KeyFactory f = KeyFactory.getInstance("RSA");
		return type == PRIVATE_KEY ? f.generatePrivate(new PKCS8EncodedKeySpec(b)) : f.generatePublic(new X509EncodedKeySpec(b));
	}

	/** Base64 RSA cipher text of the data, with the private (type 1) or public (type 0) key. */
	public String getEncryptedTextRSA(String data, String key, int type) throws Exception
	{
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, key(key, type));
		return Base64.getEncoder().encodeToString(c.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	public String getDecryptedTextRSA(String data, String key, int type) throws Exception
	{
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, key(key, type));
		return new String(c.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
	}

	/** bytes holds the cipher bytes followed by their count (the last entry). */
	public String getDecryptedText(int[] bytes, String key)
	{
		try
		{
			int n = bytes[bytes.length - 1];
			byte[] b = new byte[n];
			for(int i = 0; i < n; i++)
			{
				b[i] = (byte) bytes[i];
			}
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16), "AES"));
			return new String(c.doFinal(b), StandardCharsets.UTF_8);
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
