/* Stand-in for the maker's start-up framework class com.adventnet.start.StartupUtil: reads and writes
   a plain properties file of the product home. */
package com.adventnet.start;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class StartupUtil
{
	/** The file's properties; empty when the file does not exist. */
	public static Properties getProperties(String fileName)
	{
		Properties props = new Properties();
		File file = new File(fileName);
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				props.load(in);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return props;
	}

	public static void storeProperties(Properties props, String fileName)
	{
		try (OutputStream out = new FileOutputStream(fileName))
		{
			props.store(out, null);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
