/* Stand-in for the maker's framework class SSLCertificationTool: reads an uploaded certificate (PKCS12/PFX, JKS, or
   PEM/CRT/CER with its key from the upload or from a CSR made here) and leaves it waiting for SSLHandler.applyCertificate. */
package com.calvodex.ads.fw.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SSLCertificationTool
{
	public static void initCertDirectory()
	{
		SSLGenerationTool.certificateDir();
	}

	/** Unpacks the zip into the certificate directory and takes the certificate file among its entries. */
	public static void HandleZIPUpload(File zipFile, String password) throws Exception
	{
		List<File> files = new ArrayList<>();
		File dir = zipFile.getParentFile();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile)))
		{
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
			{
				File f = new File(dir, new File(e.getName()).getName());
				if (!e.isDirectory() && f.getName().length() > 0)
				{
					try (FileOutputStream out = new FileOutputStream(f))
					{
						zip.transferTo(out);
					}
					files.add(f);
				}
			}
		}
		for (String ext : new String[] { "pfx", "p12", "keystore", "jks", "crt", "cer", "pem" })
		{
			for (File f : files)
			{
				if (f.getName().toLowerCase().endsWith("." + ext))
				{
					handleCertFile(f, files.toArray(new File[0]), ext, password);
					return;
				}
			}
		}
		throw new CertificateException("No certificate in " + zipFile.getName());
	}

	public static void handleCertFile(File cert, File[] otherFiles, String extension, String password) throws Exception
	{
		if ("pfx".equals(extension) || "p12".equals(extension) || "keystore".equals(extension) || "jks".equals(extension))
		{
			KeyStore ks = KeyStore.getInstance("pfx".equals(extension) || "p12".equals(extension) ? "PKCS12" : "JKS");
			char[] pass = password == null ? new char[0] : password.toCharArray();
			try (InputStream in = new FileInputStream(cert))
			{
				ks.load(in, pass);
			}
			for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();)
			{
				String alias = aliases.nextElement();
				if (ks.isKeyEntry(alias))
				{
					SSLHandler.pendingKey = (PrivateKey) ks.getKey(alias, pass);
					SSLHandler.pendingChain = ks.getCertificateChain(alias);
					return;
				}
			}
			throw new CertificateException("No key in " + cert.getName());
		}
		Collection<? extends Certificate> chain;
		try (InputStream in = new FileInputStream(cert))
		{
			chain = CertificateFactory.getInstance("X.509").generateCertificates(in);
		}
		if (chain.isEmpty())
		{
			throw new CertificateException("No certificate in " + cert.getName());
		}
		Certificate[] certs = chain.toArray(new Certificate[0]);
		List<File> candidates = new ArrayList<>();
		candidates.add(cert);
		for (File f : otherFiles)
		{
			candidates.add(f);
		}
		File[] made = SSLGenerationTool.certificateDir().listFiles((d, n) -> n.endsWith(".key"));
		if (made != null)
		{
			for (File f : made)
			{
				candidates.add(f);
			}
		}
		for (File f : candidates)
		{
			PrivateKey key;
			try
			{
				key = SSLGenerationTool.readKey(f);
			}
			catch (Exception e)
			{
				continue;
			}
			if (key instanceof RSAPrivateCrtKey && certs[0].getPublicKey() instanceof RSAPublicKey
				&& ((RSAPrivateCrtKey) key).getModulus().equals(((RSAPublicKey) certs[0].getPublicKey()).getModulus()))
			{
				SSLHandler.pendingKey = key;
				SSLHandler.pendingChain = certs;
				return;
			}
		}
		throw new Exception("00006006");
	}
}
