/*
 * Serves two request actions from one lazily created shared instance. fileDownload returns the
 * TEXT parameter as an attachment named by FILE_NAME. renderFile reads an uploaded file and
 * returns it as JSON, an image as a base64 data URI or text with HTML special characters escaped.
 * Both catch their own errors; renderFile reports them in the JSON body, fileDownload only logs
 * them.
 */
package com.calvodex.idmf.fw.iamapps.client.common;

import org.apache.commons.codec.binary.Base64;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class FileParserServlet {

	private static Logger logger = Logger.getLogger("IDMFLogger");

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed instance
	 * to other threads.
	 */
	private static volatile FileParserServlet instance = null;

	public static FileParserServlet getInstance() {
		if (instance == null) {
			synchronized (FileParserServlet.class) {
				if (instance == null) {
					instance = new FileParserServlet();
				}
			}
		}
		return instance;
	}

	public void fileDownload(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ServletOutputStream outStream = response.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(outStream);
		try {
			// A missing TEXT parameter makes getBytes throw; the exception is only logged and
			// nothing is written before the streams close.
			String text = request.getParameter("TEXT");
			String fileName = request.getParameter("FILE_NAME");
			// getBytes uses the platform default charset, and the content length is the byte
			// count, not the character count.
			byte[] byteArr = text.getBytes();
			response.setContentType("application/octet-stream");
			response.setContentLength(byteArr.length);
			// The name sits inside a quoted header value, so quotes and backslashes are escaped
			// and control characters dropped first.
			response.setHeader("Content-Disposition", "attachment;filename=\"" + toQuotedStringContent(fileName) + "\"");
			bos.write(byteArr);
			bos.flush();
			response.flushBuffer();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
		} finally {
			outStream.close();
			bos.close();
		}
	}

	/**
	 * Returns the value with characters below 0x20 and DEL removed and each quote or backslash
	 * prefixed by a backslash; null stays null. Example: a"b followed by a newline becomes a\"b.
	 */
	private static String toQuotedStringContent(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c < 0x20 || c == 0x7f) {
				continue;
			}
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Sends back JSON with "value" holding the rendered file. A missing file yields eSTATUS
	 * "error". Any other render type, or an image whose content type does not start with "image",
	 * gets an empty object. On an exception eSTATUS "error" is sent.
	 */
	public void renderFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject responseObj = new JSONObject();
			String renderFileType = request.getParameter("RENDER_FILE_TYPE");
			String fileParamName = request.getParameter("RENDER_FILE_PARAM_NAME");
			JSONObject jobj = FileUtil.getFileFromRequest(request, fileParamName);
			File file = (File) jobj.get("FILE");
			if (file != null) {
				if ("IMAGE".equals(renderFileType)) {
					URLConnection connection;
					// The content type comes from the platform's file URL connection; the input
					// stream it opens is closed at once because only the type is needed.
					connection = file.toURL().openConnection();
					String contentType = connection.getContentType();
					connection.getInputStream().close();
					if ((contentType != null) && (contentType.toLowerCase().startsWith("image"))) {
						String encodeImg = "";
						InputStream fis = null;
						try {
							// The whole file is read into memory and base64 encoded, so the value
							// is about a third larger than the file, e.g. every 3 bytes become 4
							// characters.
							fis = new FileInputStream(file);
							byte[] imgByte = IOUtils.toByteArray(fis);
							byte[] encodedImage = Base64.encodeBase64(imgByte);
							encodeImg = new String(encodedImage);
							// Example: a file reported as image/png gives data:image/png;base64,
							// followed by the encoded bytes.
							encodeImg = "data:" + contentType + ";base64," + encodeImg;
							responseObj.put("value", encodeImg);
						} finally {
							if (fis != null) {
								fis.close();
							}
						}
					}
				} else if ("TEXT".equals(renderFileType)) {
					String str = FileUtil.getFileContent(file, null);
					// ampersands first so the entities added below are not escaped again
					str = str.replaceAll("&", "&amp;");
					str = str.replaceAll("<", "&lt;");
					str = str.replaceAll(">", "&gt;");
					str = str.replaceAll("\"", "&quot;");
					str = str.replaceAll("'", "&#39;");
					responseObj.put("value", str);
				}
			} else {
				responseObj.put("eSTATUS", "error");
			}
			CommonUtil.setResponseText(response, responseObj.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
			JSONObject errorObj = new JSONObject();
			errorObj.put("eSTATUS", "error");
			CommonUtil.setResponseText(response, errorObj.toString());
		}
	}
}
