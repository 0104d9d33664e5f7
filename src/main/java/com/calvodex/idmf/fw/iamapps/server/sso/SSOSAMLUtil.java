package com.calvodex.idmf.fw.iamapps.server.sso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.Inflater;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Keys, certificates, signatures and encodings of the SAML identity provider. Private keys are
 * kept as Base64 of their PKCS#8 form, certificates as PEM.
 */
public class SSOSAMLUtil
{
	private static final long CERTIFICATE_VALIDITY = 10L * 365 * 24 * 60 * 60 * 1000;

	/** The 16 bytes of the UUID, most significant first. */
	public static byte[] asByteArray(UUID uuid)
	{
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
	}

	public static PrivateKey getPrivateKey(String privateKey) throws Exception
	{
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey)));
	}

	public static String base64Encode(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** A Base64 SAML message; one of the HTTP-Redirect binding is also inflated. */
	public static String decode(String samlMessage) throws Exception
	{
		byte[] bytes = Base64.getMimeDecoder().decode(samlMessage);
		try
		{
			Inflater inflater = new Inflater(true);
			inflater.setInput(bytes);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while (!inflater.finished())
			{
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				{
					break;
				}
				out.write(buffer, 0, n);
			}
			if (inflater.finished())
			{
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		}
		catch (Exception e)
		{
			// not deflated: the POST binding
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** A self-signed certificate generator for the key, valid from now for ten years. */
	public static X509V3CertificateGenerator getX509Cert(PublicKey publicKey, String signatureAlgorithm)
	{
		X500Principal name = new X500Principal("CN=SAML Identity Provider");
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		long now = System.currentTimeMillis();
		generator.setSerialNumber(BigInteger.valueOf(now));
		generator.setIssuerDN(name);
		generator.setSubjectDN(name);
		generator.setNotBefore(new Date(now));
		generator.setNotAfter(new Date(now + CERTIFICATE_VALIDITY));
		generator.setPublicKey(publicKey);
		generator.setSignatureAlgorithm(signatureAlgorithm);
		return generator;
	}

	/** The SHA1 or SHA256 digest of the certificate as colon-separated upper-case hex pairs. */
	public static String getSAMLFingerPrint(X509Certificate certificate, String shaMethod) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("SHA256".equalsIgnoreCase(shaMethod) ? "SHA-256" : "SHA-1").digest(certificate.getEncoded());
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
		{
			sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/** The certificate of a PEM text (or of its Base64 body alone). */
	public static X509Certificate get509Cert(String certificate) throws Exception
	{
		String body = certificate.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(body)));
	}

	/**
	 * An enveloped signature of the element with the given ID, canonicalized with cnMethod, signed
	 * with RSA and SHA1 or SHA256 and carrying the certificate, which must be valid now.
	 */
	public static XMLSignature getSignature(String referenceId, String shaMethod, String cnMethod, String certificate) throws Exception
	{
		X509Certificate cert = get509Cert(certificate);
		cert.checkValidity();
		boolean sha256 = "SHA256".equalsIgnoreCase(shaMethod);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		List<Transform> transforms = new ArrayList<Transform>();
		transforms.add(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
		transforms.add(factory.newTransform(cnMethod, (TransformParameterSpec) null));
		Reference reference = factory.newReference("#" + referenceId, factory.newDigestMethod(sha256 ? DigestMethod.SHA256 : DigestMethod.SHA1, null), transforms, null, null);
		SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(cnMethod, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(sha256 ? "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256" : SignatureMethod.RSA_SHA1, null), Collections.singletonList(reference));
		KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
		KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(Collections.singletonList(cert))));
		return factory.newXMLSignature(signedInfo, keyInfo);
	}
}
