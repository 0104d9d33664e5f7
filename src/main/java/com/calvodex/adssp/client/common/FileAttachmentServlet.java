/*
 * Stores a file uploaded in the UPLOADED_FILE part under the web application's folders and reports
 * the saved name and relative URL as JSON text, or removes earlier attachments described by a JSON
 * object. Mail attachments go into a caller-named or time-named folder under
 * mail_attachments/scheduler, and images go into image_links with a time-based prefix. Each upload
 * checks its target paths with isInsideDirectory before SoonToExpireHandler.storeFile writes
 * anything. Any failure is answered with a fixed error key instead of the exception message.
 */
package com.calvodex.adssp.client.common;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FileAttachmentServlet {
	
	/**
	 * Volatile for the double-checked locking in getInstance, so every caller gets the one fully
	 * built object.
	 */
	private static volatile FileAttachmentServlet instance = null;

	public static FileAttachmentServlet getInstance() {
		if (instance == null) {
			synchronized (FileAttachmentServlet.class) {
				if (instance == null) {
					instance = new FileAttachmentServlet();
				}
			}
		}
		return instance;
	}

	public void fileAttachment(HttpServletRequest request,HttpServletResponse response) throws Exception {

		JSONObject responseObj = new JSONObject();

		try {

			File browsedFile = ClientUtil.getFileFromRequest(request,"UPLOADED_FILE");

			// When the request carries no file, the reply is an empty JSON object with neither
			// sSTATUS nor eSTATUS.
			if (browsedFile != null) {
				
				String serverHome =  System.getProperty("user.dir");

				// The folder name is read from a parameter named with EDITOR_ID plus
				// "_FOLDER_NAME". With no such value, System.nanoTime() names a new folder, which
				// is returned as FOLDER_NAME.
				String editorId = (request.getParameter("EDITOR_ID") != null) ? request.getParameter("EDITOR_ID") :"";
				String folder = (request.getParameter(editorId+"_FOLDER_NAME") != null) ? request.getParameter(editorId+"_FOLDER_NAME"):"";

				String folderName = (!"".equals(folder)) ? folder : Long.toString(System.nanoTime());
				
				String baseDirectory = serverHome + File.separator+".."+File.separator+"webapps" + File.separator + "adssp" + File.separator + "mail_attachments" +
						File.separator + "scheduler";
				String directory =  new String(serverHome + File.separator+".."+File.separator+"webapps" + File.separator + "adssp" + File.separator + "mail_attachments" +
						File.separator + "scheduler" + File.separator + folderName);


				// The folder must resolve strictly below mail_attachments/scheduler, and the file
				// strictly below that folder. A folder or file name whose ".." or separators lead
				// out of either directory is therefore refused before storing.
				String fileName = ClientUtil.getUploadedFileName(request,"UPLOADED_FILE");
				// A page or script type would run when fetched from the web folder, so it is refused.
				if (!isInsideDirectory(new File(baseDirectory), new File(directory))
						|| !isInsideDirectory(new File(directory), new File(directory, fileName))
						|| fileName.toLowerCase(Locale.ENGLISH).matches(".*\\.(jsp|jspx|html?|xhtml|svg|js)")) {
					throw new Exception("Invalid attachment path");
				}
				SoonToExpireHandler.storeFile(browsedFile, directory, fileName);

				String fileURL = "mail_attachments" + File.separator + "scheduler" + File.separator + folderName + File.separator + fileName;

				responseObj.put("FILE_NAME", fileName);
				responseObj.put("FILE_URL", fileURL);
				responseObj.put("FOLDER_NAME", folderName);
				responseObj.put("sSTATUS", "adssp.common.text.success");
			}
		} catch(Exception e) {
			responseObj.put("eSTATUS", "adssp.common.file.pass_exp.attach_err");
			e.printStackTrace();
		}

		CommonUtil.setResponseText(response, responseObj.toString());
	}

	public void imageAttachment(HttpServletRequest request,HttpServletResponse response) throws Exception {

		JSONObject responseObj = new JSONObject();

		try {

			File browsedFile = ClientUtil.getFileFromRequest(request,"UPLOADED_FILE");

			if (browsedFile != null) {
				
				String serverHome =  System.getProperty("user.dir");

				String tmpFileName = Long.toString(System.nanoTime());
                String directory =  new String(serverHome + File.separator+".."+File.separator+"webapps" + File.separator + "adssp" + File.separator + "image_links");


				// Prefixing nanoTime turns an upload named logo.png into a name such as
				// 123logo.png. The extension test looks only after the last dot.
				String fileName = tmpFileName + ClientUtil.getUploadedFileName(request,"UPLOADED_FILE");
				if (!isInsideDirectory(new File(directory), new File(directory, fileName))
						|| !isImageFileName(fileName)) {
					throw new Exception("Invalid attachment path");
				}
				SoonToExpireHandler.storeFile(browsedFile, directory, fileName);

				// Unlike fileAttachment, this URL uses forward slashes and is relative with a
				// leading "../".
				String fileURL = "../image_links/" + fileName;

				responseObj.put("FILE_NAME", fileName);
				responseObj.put("FILE_URL", fileURL);
				responseObj.put("sSTATUS", "adssp.common.text.success");
			}
		} catch(Exception e) {
			responseObj.put("eSTATUS", "adssp.common.file.pass_exp.attach_err");
			e.printStackTrace();
		}

		CommonUtil.setResponseText(response, responseObj.toString());
	}

	/**
	 * Returns true only for png, jpg, jpeg, gif or bmp after the last dot, ignoring case. A name
	 * without a dot, such as "image", fails.
	 */
	private static boolean isImageFileName(String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		String ext = name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
		return ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif") || ext.equals("bmp");
	}

	/**
	 * Both paths are made canonical, which resolves ".." segments and links, and the target must
	 * start with the base path plus a separator. So the base itself is not inside: for base /w/a,
	 * /w/a/f passes but /w/a and /w/ab fail. An IOException from canonicalization reaches the
	 * caller's catch.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath + File.separator);
	}

	public void removeFileAttachment(HttpServletRequest request,HttpServletResponse response) throws Exception {

		JSONObject statusObject = new JSONObject();

		try {

			// The ATTACHED_FILES_ARRAY parameter is parsed as a JSON object and passed whole to
			// SoonToExpireHandler. A parse or removal failure yields the fixed
			// unable_to_save_attach key.
			JSONObject savedFolders = new JSONObject(request.getParameter("ATTACHED_FILES_ARRAY"));

			SoonToExpireHandler.removeFileAttachment(savedFolders);
			statusObject.put("sSTATUS", "adssp.common.text.success");
		} catch (Exception e) {
			statusObject.put("eSTATUS", "adssp.common.file.pass_exp.unable_to_save_attach");
			e.printStackTrace();
		}

		CommonUtil.setResponseJSON(response, statusObject.toString());
	}
}
