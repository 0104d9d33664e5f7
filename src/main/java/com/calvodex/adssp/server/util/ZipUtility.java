package com.calvodex.adssp.server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Packs the exported reports of a folder into one zip file in that folder.
 */
public class ZipUtility
{
	/** Writes every file under the directory (paths kept relative to it) into directory/zipName; false on failure. */
	public static boolean addtoZip(String directory, String zipName)
	{
		try
		{
			zip(directory, zipName);
			return true;
		}
		catch (Exception e)
		{
			Logger.getLogger(ZipUtility.class.getName()).log(Level.WARNING, "Cannot zip " + directory, e);
			return false;
		}
	}

	private static void zip(String directory, String zipName) throws Exception
	{
		Path dir = new File(directory).toPath();
		Path zip = dir.resolve(zipName);
		List<Path> files;
		try (Stream<Path> walk = Files.walk(dir))
		{
			files = walk.filter(f -> Files.isRegularFile(f) && !f.equals(zip)).collect(Collectors.toList());
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile())))
		{
			for (Path f : files)
			{
				out.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/')));
				Files.copy(f, out);
				out.closeEntry();
			}
		}
	}
}
