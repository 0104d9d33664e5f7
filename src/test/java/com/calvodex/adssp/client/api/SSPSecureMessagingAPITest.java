package com.calvodex.adssp.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.adssp.server.start.TestServer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

/** A client gets the server's new public key encrypted with its own key; a key that is no key is refused. */
class SSPSecureMessagingAPITest
{
	@Test
	void serverKeyComesEncryptedForTheClient() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(4096);
		KeyPair agent = g.generateKeyPair();
		String body = TestServer.post(TestServer.browser(), "/api/SSPSecureMessagingAPI.do", Map.of("methodToCall", "getEncryptionKey",
			"APUB", Base64.getEncoder().encodeToString(agent.getPublic().getEncoded()), "encryptedUID", "agent-42")).body();
		assertTrue(body.startsWith("UNIQUE_ID="), body);
		String encrypted = body.split("encryptedServerPublicKey=")[1].split("\\|\\|")[0];
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, agent.getPrivate());
		String serverKey = new String(c.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		assertTrue(Base64.getDecoder().decode(serverKey).length > 100);
		assertEquals(500, TestServer.post(TestServer.browser(), "/api/SSPSecureMessagingAPI.do", Map.of("methodToCall", "getEncryptionKey", "APUB", "notakey", "encryptedUID", "x")).statusCode());
	}
}
