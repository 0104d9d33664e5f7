/* Stand-in for the maker's framework class CompressLogFiles: zips the product's logs folder for support. */
package com.calvodex.ads.fw.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressLogFiles
{
	/** Zips homeDir/logs (but the zip folder) into a new file in zipDir; its file name, or null when there are no logs. */
	public static String compress(String homeDir, String zipDir) throws Exception
	{
		Path logs = new File(homeDir, "logs").toPath();
		if (!Files.isDirectory(logs))
		{
			return null;
		}
		File dir = new File(zipDir);
		dir.mkdirs();
		String name = "logs-" + System.currentTimeMillis() + ".zip";
		Path zipPath = dir.toPath().toAbsolutePath().normalize();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name))); Stream<Path> files = Files.walk(logs))
		{
			for (Path p : (Iterable<Path>) files::iterator)
			{
				if (Files.isRegularFile(p) && !p.toAbsolutePath().normalize().startsWith(zipPath))
				{
					zip.putNextEntry(new ZipEntry(logs.relativize(p).toString().replace('\\', '/')));
					Files.copy(p, zip);
					zip.closeEntry();
				}
			}
		}
		return name;
	}
}
