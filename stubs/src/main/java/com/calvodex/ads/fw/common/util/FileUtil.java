/* Stand-in for the maker's framework class common.util.FileUtil: the file uploaded in a multipart request, and file text. */
package com.calvodex.ads.fw.common.util;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

public class FileUtil
{
	/** The uploaded file of the form field, saved to a temporary folder: FILE (the File) and FILE_NAME; get("FILE") is null when absent. */
	public static JSONObject getFileFromRequest(HttpServletRequest request, String paramName) throws Exception
	{
		JSONObject result = new JSONObject()
		{
			@Override
			public Object get(String key)
			{
				return "FILE".equals(key) ? opt(key) : super.get(key);
			}
		};
		ServletRequest r = request;
		while (!(r instanceof SecurityRequestWrapper) && r instanceof ServletRequestWrapper)
		{
			r = ((ServletRequestWrapper) r).getRequest();
		}
		if (r instanceof SecurityRequestWrapper)
		{
			// the security filter has read the body already: its files are in the wrapper
			UploadedFileItem item = ((SecurityRequestWrapper) r).getMultipartParameter(paramName);
			if (item != null)
			{
				result.put("FILE", item.getUploadedFile());
				result.put("FILE_NAME", item.getFileName());
			}
			return result;
		}
		String fileName = null;
		InputStream in = null;
		try
		{
			Part part = request.getPart(paramName);
			if (part != null)
			{
				fileName = part.getSubmittedFileName();
				in = part.getInputStream();
			}
		}
		catch (IllegalStateException | javax.servlet.ServletException e)
		{
			List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
			for (FileItem item : items)
			{
				if (!item.isFormField() && item.getFieldName().equals(paramName))
				{
					fileName = item.getName();
					in = item.getInputStream();
				}
			}
		}
		if (in != null)
		{
			fileName = new File(fileName == null || fileName.isEmpty() ? paramName : fileName.replace('\\', '/')).getName();
			File file = new File(Files.createTempDirectory("upload").toFile(), fileName);
			try (InputStream is = in)
			{
				Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			result.put("FILE", file);
			result.put("FILE_NAME", fileName);
		}
		return result;
	}

	/** The UTF-8 text of the file; with a delimiter, only its delimited blocks (as the product's CommonUtil.getFileContent). */
	public static String getFileContent(File file, String delimiter) throws Exception
	{
		if (delimiter != null && !delimiter.isEmpty())
		{
			return com.calvodex.adssp.server.util.CommonUtil.getFileContent(file.getPath(), delimiter);
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
