/* Stand-in for the maker's framework class CryptoUtil: AES-GCM encryption of stored secrets, with a random key kept in
   conf/crypto.key under the product home (created at first use). */
package com.zoho.framework.utils.crypto;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil
{
	private static final SecureRandom RANDOM = new SecureRandom();
	private static SecretKey key;

	private static synchronized SecretKey key() throws Exception
	{
		if (key == null)
		{
			File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "crypto.key");
			if (!file.exists())
			{
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(256);
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), Base64.getEncoder().encode(generator.generateKey().getEncoded()));
			}
			key = new SecretKeySpec(Base64.getDecoder().decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim()), "AES");
		}
		return key;
	}

	/** Base64 of a random 12-byte IV followed by the AES-GCM cipher text. */
	public static String encrypt(String plainText) throws Exception
	{
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
		byte[] data = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
	}

	public static String decrypt(String cipherText) throws Exception
	{
		byte[] all = Base64.getDecoder().decode(cipherText);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
		return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
	}
}
