package com.calvodex.adssp.server.util.file;

import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * File helpers of the server: uploads, stored files and folders under the product home.
 */
public class FileUtil
{
	/** The canonical path of the named folder under the product home (server.home). */
	public static String getFolderPath(String folderName) throws IOException
	{
		return new File(System.getProperty("server.home", "."), folderName).getCanonicalPath();
	}

	/** Copies the file into the directory under the name; returns the stored file's path. */
	public static String storeFile(File file, String directory, String fileName) throws Exception
	{
		return CommonUtil.storeFile(file, directory, fileName);
	}

	/** The uploaded file of the multipart parameter, or null. */
	public static File getFileFromRequest(HttpServletRequest request, String paramName) throws Exception
	{
		return ClientUtil.getFileFromRequest(request, paramName);
	}

	/** The file's text without line breaks; with a tag, only the lines from the tag to its closing tag. */
	public static String getFileContent(String filePath, String tagName)
	{
		return CommonUtil.getFileContent(filePath, tagName);
	}

	/** Appends key=value to a properties file that exists (overWrite true replaces its content). */
	public static void writePropertyToFile(String fileName, String key, String value, boolean overWrite)
	{
		CommonUtil.writeToFile(fileName, key, value, overWrite);
	}

	/** Deletes the directory with everything in it. */
	public static boolean deleteDirectory(String path)
	{
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
				{
					deleteDirectory(f.getPath());
				}
				else
				{
					f.delete();
				}
			}
		}
		return dir.delete();
	}
}
