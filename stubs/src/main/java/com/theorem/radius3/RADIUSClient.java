/* Stand-in for the RADIUS client library's client: sends an RFC 2865 Access-Request over UDP to the given host and port and
 * reads back Access-Accept (2), Access-Reject (3) or Access-Challenge (11) with its attributes (State among them).
 * PAP (User-Password hidden by the caller), CHAP (RFC 1994/2865), MS-CHAP (RFC 2433/2548) and MS-CHAP-V2 (RFC 2759/2548). */
package com.theorem.radius3;

import com.theorem.radius3.dictionary.DefaultDictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

public class RADIUSClient
{
	private static final Logger LOGGER = Logger.getLogger(RADIUSClient.class.getName());
	private static final SecureRandom RANDOM = new SecureRandom();
	private final InetAddress host;
	private final int port;
	private final byte[] secret;
	private final int timeout;
	private final int identifier = RANDOM.nextInt(256);
	private final byte[] requestAuthenticator = new byte[16];
	private DatagramSocket socket;
	private AttributeList reply = new AttributeList();
	private boolean debug;

	public RADIUSClient(String host, int port, String secret) throws UnknownHostException
	{
		this(host, port, secret, 5000);
	}

	/** timeout in milliseconds. */
	public RADIUSClient(String host, int port, String secret, int timeout) throws UnknownHostException
	{
		this.host = InetAddress.getByName(host);
		this.port = port;
		this.secret = secret.getBytes(StandardCharsets.UTF_8);
		this.timeout = timeout;
		RANDOM.nextBytes(requestAuthenticator);
	}

	/**
	 * Empty in this stub: the dictionary is ignored and attributes stay raw type numbers and
	 * bytes, whereas the library's client records the dictionary it is given.
	 */
	public void addDictionary(DefaultDictionary dictionary)
	{
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public byte[] getSecret()
	{
		return secret.clone();
	}

	public byte[] getRequestAuthenticator()
	{
		return requestAuthenticator.clone();
	}

	public static byte[] getBytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** Attributes of the last reply. */
	public AttributeList getAttributes()
	{
		return reply;
	}

	/** Sends the Access-Request; returns the reply code (2, 3, 11) or 0 for a bad or unexpected reply. */
	public int authenticate(AttributeList attributes) throws ClientSendException, ClientReceiveException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(identifier);
		out.write(0);
		out.write(0);
		out.writeBytes(requestAuthenticator);
		int msgAuthAt = -1;
		for (Attribute a : attributes.list)
		{
			if (a.type == 80)
			{
				msgAuthAt = out.size() + 2;
			}
			out.write(a.type);
			out.write(a.value.length + 2);
			out.writeBytes(a.type == 80 ? new byte[16] : a.value);
		}
		byte[] packet = out.toByteArray();
		packet[2] = (byte) (packet.length >> 8);
		packet[3] = (byte) packet.length;
		try
		{
			if (msgAuthAt >= 0)
			{
				// RFC 3579 3.2: HMAC-MD5 of the whole packet with the Message-Authenticator value zeroed
				Mac mac = Mac.getInstance("HmacMD5");
				mac.init(new SecretKeySpec(secret, "HmacMD5"));
				System.arraycopy(mac.doFinal(packet), 0, packet, msgAuthAt, 16);
			}
			close();
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			socket.send(new DatagramPacket(packet, packet.length, host, port));
		}
		catch (Exception e)
		{
			throw new ClientSendException("Cannot send the RADIUS request to " + host + ":" + port, e);
		}
		byte[] buf = new byte[4096];
		DatagramPacket in = new DatagramPacket(buf, buf.length);
		try
		{
			do
			{
				socket.receive(in);
			}
			while (in.getLength() < 20 || (buf[1] & 0xff) != identifier);
		}
		catch (IOException e)
		{
			throw new ClientReceiveException("No RADIUS reply from " + host + ":" + port, e);
		}
		return readReply(Arrays.copyOf(buf, in.getLength()));
	}

	/** CHAP: CHAP-Password = ident + MD5(ident + password + challenge), the request authenticator serving as the challenge. */
	public int authenticate(byte[] password, AttributeList attributes) throws ClientSendException, ClientReceiveException
	{
		byte ident = (byte) RANDOM.nextInt(256);
		MessageDigest md5 = digest("MD5");
		md5.update(ident);
		md5.update(password);
		md5.update(requestAuthenticator);
		attributes.addAttribute(3, concat(new byte[] { ident }, md5.digest()));
		return authenticate(attributes);
	}

	/** MS-CHAP v1: adds the Microsoft vendor attributes MS-CHAP-Challenge and MS-CHAP-Response (NT response only). */
	public void createMSCHAP(byte[] password, AttributeList attributes) throws RADIUSException
	{
		byte[] challenge = random(8);
		byte[] nt = challengeResponse(challenge, ntPasswordHash(password));
		attributes.addAttribute(26, vendor(11, challenge));
		attributes.addAttribute(26, vendor(1, concat(new byte[] { (byte) identifier, 1 }, new byte[24], nt)));
	}

	/** MS-CHAP v2: adds MS-CHAP-Challenge and MS-CHAP2-Response (RFC 2759 GenerateNTResponse). */
	public void createMSCHAP2(byte[] userName, byte[] password, AttributeList attributes) throws RADIUSException
	{
		byte[] authChallenge = random(16);
		byte[] peerChallenge = random(16);
		MessageDigest sha1 = digest("SHA-1");
		sha1.update(peerChallenge);
		sha1.update(authChallenge);
		sha1.update(userName);
		byte[] nt = challengeResponse(Arrays.copyOf(sha1.digest(), 8), ntPasswordHash(password));
		attributes.addAttribute(26, vendor(11, authChallenge));
		attributes.addAttribute(26, vendor(25, concat(new byte[] { (byte) identifier, 0 }, peerChallenge, new byte[8], nt)));
	}

	public void close()
	{
		if (socket != null)
		{
			socket.close();
			socket = null;
		}
	}

	private int readReply(byte[] p)
	{
		int length = ((p[2] & 0xff) << 8) | (p[3] & 0xff);
		if (length < 20 || length > p.length)
		{
			return 0;
		}
		// Response Authenticator = MD5(Code + ID + Length + Request Authenticator + Attributes + Secret)
		MessageDigest md5 = digest("MD5");
		md5.update(p, 0, 4);
		md5.update(requestAuthenticator);
		md5.update(p, 20, length - 20);
		md5.update(secret);
		if (!MessageDigest.isEqual(md5.digest(), Arrays.copyOfRange(p, 4, 20)))
		{
			LOGGER.info("RADIUS reply with a wrong response authenticator (shared secret mismatch?)");
			return 0;
		}
		AttributeList list = new AttributeList();
		for (int i = 20; i + 2 <= length; )
		{
			int len = p[i + 1] & 0xff;
			if (len < 2 || i + len > length)
			{
				return 0;
			}
			list.addAttribute(p[i] & 0xff, Arrays.copyOfRange(p, i + 2, i + len));
			i += len;
		}
		reply = list;
		int code = p[0] & 0xff;
		if (debug)
		{
			LOGGER.info("RADIUS reply code " + code + " attributes " + list);
		}
		return (code == 2 || code == 3 || code == 11) ? code : 0;
	}

	private static byte[] ntPasswordHash(byte[] utf8Password)
	{
		byte[] pw = new String(utf8Password, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16LE);
		MD4Digest md4 = new MD4Digest();
		md4.update(pw, 0, pw.length);
		byte[] hash = new byte[16];
		md4.doFinal(hash, 0);
		return hash;
	}

	/** RFC 2433/2759 ChallengeResponse: the 16-byte hash, zero-padded to 21, gives three DES keys that each encrypt the 8-byte challenge. */
	private static byte[] challengeResponse(byte[] challenge, byte[] passwordHash) throws RADIUSException
	{
		try
		{
			byte[] z = Arrays.copyOf(passwordHash, 21);
			byte[] out = new byte[24];
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			for (int k = 0; k < 3; k++)
			{
				byte[] key = new byte[8];
				for (int i = 0; i < 8; i++)
				{
					// spread the 56 key bits over 8 bytes, 7 bits each, leaving the parity bit clear
					int bit = i * 7, hi = z[k * 7 + bit / 8] & 0xff, lo = (bit / 8 + 1 < 7) ? z[k * 7 + bit / 8 + 1] & 0xff : 0;
					key[i] = (byte) ((((hi << 8) | lo) >> (9 - bit % 8)) << 1);
				}
				des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
				System.arraycopy(des.doFinal(challenge), 0, out, k * 8, 8);
			}
			return out;
		}
		catch (Exception e)
		{
			throw new RADIUSException("Can't access the DES encoding algorithm", e);
		}
	}

	/** Vendor-Specific value for vendor 311 (Microsoft). */
	private static byte[] vendor(int type, byte[] data)
	{
		return concat(new byte[] { 0, 0, 1, 0x37, (byte) type, (byte) (data.length + 2) }, data);
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
		{
			out.writeBytes(p);
		}
		return out.toByteArray();
	}

	private static byte[] random(int n)
	{
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static MessageDigest digest(String name)
	{
		try
		{
			return MessageDigest.getInstance(name);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
