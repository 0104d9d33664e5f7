/* Stand-in for the maker's framework class BonitasUpload: the upload of log files to the maker's support server. That
   server is remote; here an upload is a copy into the folder named by the system property support.upload.dir
   (default <server.home>/logs/support-uploads), with a note of sender, recipient and message beside it. */
package com.calvodex.ads.fw.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class BonitasUpload
{
	private static File uploadDir()
	{
		File dir = new File(System.getProperty("support.upload.dir", System.getProperty("server.home", "..") + File.separator + "logs" + File.separator + "support-uploads"));
		dir.mkdirs();
		return dir;
	}

	/** Uploads the file; returns where it is. */
	public static String uploadFilesToBonitas(String fromAddress, String toAddress, String filePath, String message, boolean informCustomer) throws Exception
	{
		File src = new File(filePath.replace('\\', File.separatorChar));
		File dest = new File(uploadDir(), src.getName());
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		String note = "From: " + fromAddress + "\nTo: " + toAddress + "\nInform customer: " + informCustomer + "\n\n" + message + "\n";
		Files.write(new File(uploadDir(), src.getName() + ".txt").toPath(), note.getBytes(StandardCharsets.UTF_8));
		return dest.toURI().toString();
	}

	/** Zips the logs, uploads them for the build and returns their URL; null when it fails. */
	public static String uploadAndGetBonitasURL(String fromAddress, String toAddress, String message, Boolean informCustomer, String buildNo)
	{
		try
		{
			String home = System.getProperty("server.home", "..");
			String zipDir = home + File.separator + "logs" + File.separator + "archive";
			String zip = CompressLogFiles.compress(home, zipDir);
			if (zip == null)
			{
				return null;
			}
			String url = uploadFilesToBonitas(fromAddress, toAddress, zipDir + File.separator + zip, message, informCustomer);
			Files.write(new File(uploadDir(), "build-" + buildNo + ".uploaded").toPath(), url.getBytes(StandardCharsets.UTF_8));
			return url;
		}
		catch (Exception e)
		{
			java.util.logging.Logger.getLogger(BonitasUpload.class.getName()).log(java.util.logging.Level.WARNING, "Log upload failed", e);
			return null;
		}
	}

	public static boolean isLogsUploaded(Long buildNo)
	{
		return new File(uploadDir(), "build-" + buildNo + ".uploaded").exists();
	}
}
