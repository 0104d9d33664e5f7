/* Stand-in for the maker's framework class SSLGenerationTool: makes RSA keys, certificate signing requests and
   certificates (self-signed through a CA of its own) with the JDK and Bouncy Castle. */
package com.calvodex.ads.fw.ssl;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONObject;

public class SSLGenerationTool
{
	private static final SecureRandom RANDOM = new SecureRandom();

	static File certificateDir()
	{
		File dir = new File(SSLConstants.SERVER_HOME, SSLConstants.DEFAULT_CERTIFICATE_DIR);
		dir.mkdirs();
		return dir;
	}

	private static KeyPair keyPair(JSONObject settings) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(settings.optInt("KEY_SIZE", 2048), RANDOM);
		return generator.generateKeyPair();
	}

	private static X500Name subject(JSONObject settings)
	{
		X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, settings.getString("COMMON_NAME"));
		String[][] parts = { { "ORGANIZATION_UNIT" }, { "ORGANIZATION" }, { "CITY" }, { "STATE" }, { "COUNTRY" } };
		org.bouncycastle.asn1.ASN1ObjectIdentifier[] oids = { BCStyle.OU, BCStyle.O, BCStyle.L, BCStyle.ST, BCStyle.C };
		for (int i = 0; i < oids.length; i++)
		{
			if (settings.optString(parts[i][0]).length() > 0)
			{
				b.addRDN(oids[i], settings.getString(parts[i][0]));
			}
		}
		return b.build();
	}

	private static GeneralNames subjectAltNames(JSONObject settings)
	{
		List<GeneralName> names = new ArrayList<>();
		names.add(new GeneralName(GeneralName.dNSName, settings.getString("COMMON_NAME")));
		for (String san : settings.optString("SAN_NAMES").split("[,\\s]+"))
		{
			if (san.length() > 0)
			{
				names.add(new GeneralName(GeneralName.dNSName, san));
			}
		}
		return new GeneralNames(names.toArray(new GeneralName[0]));
	}

	/** Writes a new key (<name>.key) and its CSR (<name>.csr, name = COMMON_NAME with * as _) into the certificate directory. */
	public void createCSR(JSONObject settings) throws Exception
	{
		KeyPair pair = keyPair(settings);
		ExtensionsGenerator extensions = new ExtensionsGenerator();
		extensions.addExtension(Extension.subjectAlternativeName, false, subjectAltNames(settings));
		JcaPKCS10CertificationRequestBuilder csr = new JcaPKCS10CertificationRequestBuilder(subject(settings), pair.getPublic());
		csr.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
		String name = settings.getString("COMMON_NAME").replace("*", "_");
		writePEM(new File(certificateDir(), name + ".csr"), csr.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		writePEM(new File(certificateDir(), name + ".key"), pair.getPrivate());
	}

	/** A new CA (the principal given) and a server certificate it signs; both wait for SSLHandler.applyCertificate. */
	public void applySelfSignedCertificateWithCA(JSONObject settings, X500Principal caPrincipal) throws Exception
	{
		int days = settings.optInt("VALIDITY", 365);
		KeyPair caPair = keyPair(new JSONObject().put("KEY_SIZE", 2048));
		X500Name ca = X500Name.getInstance(caPrincipal.getEncoded());
		X509Certificate caCert = certificate(ca, ca, caPair.getPublic(), caPair.getPrivate(), days, true, null);
		KeyPair pair = keyPair(settings);
		X509Certificate cert = certificate(ca, subject(settings), pair.getPublic(), caPair.getPrivate(), days, false, subjectAltNames(settings));
		SSLHandler.pendingKey = pair.getPrivate();
		SSLHandler.pendingChain = new Certificate[] { cert, caCert };
		writePEM(new File(certificateDir(), "rootCA.crt"), caCert);
	}

	static X509Certificate certificate(X500Name issuer, X500Name subject, PublicKey key, PrivateKey signer, int days, boolean isCA, GeneralNames sans) throws Exception
	{
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM), new Date(now - 60000L), new Date(now + days * 86400000L), subject, key);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCA));
		if (sans != null)
		{
			b.addExtension(Extension.subjectAlternativeName, false, sans);
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
	}

	/** The product's SAML service provider certificate (PEM), self-signed and kept in conf/ from its first use. */
	public static synchronized String getSPCertificatePEM(String shaMethod) throws Exception
	{
		File certFile = new File(SSLConstants.SERVER_HOME, "conf" + File.separator + "saml-sp.crt");
		if (!certFile.exists())
		{
			KeyPair pair = keyPair(new JSONObject().put("KEY_SIZE", 2048));
			X500Name name = new X500Name("CN=SAML Service Provider");
			writePEM(new File(certFile.getParentFile(), "saml-sp.key"), pair.getPrivate());
			writePEM(certFile, certificate(name, name, pair.getPublic(), pair.getPrivate(), 3650, false, null));
		}
		try (FileReader in = new FileReader(certFile); StringWriter out = new StringWriter())
		{
			in.transferTo(out);
			return out.toString();
		}
	}

	static void writePEM(File file, Object object) throws Exception
	{
		file.getParentFile().mkdirs();
		try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(file)))
		{
			w.writeObject(object);
		}
	}

	/** The private key of a PEM file (PKCS#8 or traditional); null when it holds none. */
	static PrivateKey readKey(File file) throws Exception
	{
		try (PEMParser p = new PEMParser(new FileReader(file)))
		{
			for (Object o; (o = p.readObject()) != null;)
			{
				JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
				if (o instanceof PEMKeyPair)
				{
					return converter.getKeyPair((PEMKeyPair) o).getPrivate();
				}
				if (o instanceof org.bouncycastle.asn1.pkcs.PrivateKeyInfo)
				{
					return converter.getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) o);
				}
			}
		}
		return null;
	}
}
