/* Stand-in for the maker's patch download thread: fetches the patch URL into <server.home>/Patch/<FILE_NAME>. */
package com.calvodex.ads.fw.roboupdate;

import com.calvodex.ads.fw.ssl.ADSURLConnection;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DownloadPatch extends Thread
{
	private final Properties patch;
	private volatile boolean done;

	public DownloadPatch(Properties patch)
	{
		this.patch = patch;
	}

	public void setProxy(JSONObject proxySettings)
	{
	}

	public void run()
	{
		try (InputStream in = ADSURLConnection.openADSURLConnection(patch.getProperty("URL")).getInputStream())
		{
			File dir = new File(System.getProperty("server.home", ".."), "Patch");
			dir.mkdirs();
			String name = patch.getProperty("FILE_NAME", "patch-" + patch.getProperty("BUILD_NO") + ".ppm");
			Files.copy(in, new File(dir, new File(name).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			patch.setProperty("FILE_PATH", new File(dir, new File(name).getName()).getPath());
			done = true;
		}
		catch (Exception e)
		{
			Logger.getLogger(DownloadPatch.class.getName()).log(Level.WARNING, "Patch download failed", e);
		}
	}

	public boolean getDownloadStatus()
	{
		return done;
	}
}
