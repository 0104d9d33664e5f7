/*
 * Runs a profile photo workflow in a temp directory, where each file is named by objGuid plus a
 * suffix. An uploaded file is moved to "<guid>temp.jpg", and a client-chosen rectangle is cropped
 * into "<guid>cropped.jpg". The crop can be checked against size and width limits, then renamed to
 * "<guid>.jpeg" before ADHandler.uploadPhoto is called. The steps share state only through these
 * file names and session attributes, so temporaryUpload must run before cropPhoto, and cropPhoto
 * before validatePhoto and uploadPhoto. Most failures are printed rather than thrown.
 */
package com.calvodex.adssp.server.selfservice.layout;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;

import eu.medsea.mimeutil.MimeUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class PhotoUploadHandler {
    
	/**
	 * Relative path, resolved against the process working directory.
	 */
	public static String photoPath = "../webapps/adssp/temp/profilephotos/";

	public static String photoFormat = ".jpeg";
	
    private static Logger logger = Logger.getLogger(PhotoUploadHandler.class.getName());

	/**
	 * Only the first multipart item is used. The text after its last dot goes to the session as
	 * "fileExtension", so "me.photo.png" gives "png". A name with no dot is still moved but sets
	 * no extension. "cropSize" is set to "success" even when no multipart attribute is present.
	 */
	public static void temporaryUpload(HttpServletRequest request,String objGuid) throws Exception{
		try {
			File path = new File(photoPath);
			HttpSession session=request.getSession();
			if(!path.exists()) {
				path.mkdirs();
			}
			File file=null;
			if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
				ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
				UploadedFileItem uploadedFileItem = filesList.get(0);
				file = uploadedFileItem.getUploadedFile();
				String fileName = uploadedFileItem.getFileName();
				if(fileName != null && !fileName.equals("")) {
					fileName = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")+1) : "";
					if(fileName != null && !fileName.equals("")) {
						session.setAttribute("fileExtension", fileName);
					}
					// Any earlier temp file for the same guid is deleted first, so the rename
					// target is free.
					File reNFile = new File(photoPath+objGuid+"temp.jpg");
					if(reNFile.exists()){
						reNFile.delete();
					}
					file.renameTo(reNFile);
					request.setAttribute("UPLOADED_FILE_NAME", reNFile.getName());
				}
			}
			session.setAttribute("cropSize","success");  
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void cropPhoto(HttpServletRequest request,String objGuid) throws Exception{
		
		// Coordinates arrive as decimal strings and are floored, so "12.7" becomes 12. A missing
		// or non-numeric parameter throws here, outside the try.
		int x =(int)Math.floor(Float.parseFloat(request.getParameter("x")));
		int y =(int)Math.floor(Float.parseFloat(request.getParameter("y")));
		int w =(int)Math.floor(Float.parseFloat(request.getParameter("w")));
		int h =(int)Math.floor(Float.parseFloat(request.getParameter("h")));
		String isImgPresent=request.getParameter("IsImgPresent");
		try {

			String ipath = photoPath+objGuid+"temp.jpg";
			// When IsImgPresent is "true", the already saved photo is cropped instead of the fresh
			// upload.
			if(isImgPresent.equals("true")){
				ipath=photoPath+objGuid+".jpeg";
			}
			File inFile = new File(ipath);      
			BufferedImage originalImgage = ImageIO.read(inFile);

			// Width and height are clamped to the image edge: x=100 and w=300 on a 350-wide image
			// gives w=250. x and y themselves are not clamped.
			if((x+w)>originalImgage.getWidth()) {
				w = (originalImgage.getWidth()-x);
			}

			if((y+h)>originalImgage.getHeight()) {
				h = (originalImgage.getHeight()-y);
			}
			BufferedImage SubImgage = originalImgage.getSubimage(x, y, w, h);
			File outputfile = new File(photoPath+objGuid+"cropped.jpg");
			
			// The output format follows the detected input type. Png stays png and anything else
			// is written as jpg, though the file name always ends in .jpg.
			String mime = MimeUtil.getMimeTypes(inFile).contains("image/png") ? "png" : "jpg";
			ImageIO.write(SubImgage,mime,outputfile);

		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	public static NativeError uploadPhoto(HttpServletRequest request,String objGuid,String dn,String domainName,Long loginId,String photoAttrib) throws Exception{
		NativeError errHdlr=new NativeError();
		try {
			File path = new File(photoPath);
			if(!path.exists()) {
				path.mkdirs();
			}
			// The uncropped upload is removed, then the crop replaces the final photo before
			// ADHandler is called.
			File eFile = new File(photoPath+objGuid+"temp.jpg");
			if(eFile.exists()){
				eFile.delete();
			}

			File cfile = new File(photoPath +objGuid+"cropped.jpg");
			File reNFile=new File(photoPath+objGuid+photoFormat);
			if(reNFile.exists()){
				reNFile.delete();
			}
			cfile.renameTo(reNFile);

			errHdlr = ADHandler.uploadPhoto(dn,objGuid,photoAttrib,domainName,loginId);

		}catch(Exception e) {
			e.printStackTrace();
		}

		return errHdlr;
	}

	/**
	 * Deletes any local "<guid>.jpeg" and then returns whatever ADHandler.getUserPhoto reports. An
	 * exception leaves the fresh NativeError in place.
	 */
	public static NativeError createPhoto(String objGuid,String dn,String domainName,Long loginId,String photoAttrib) throws Exception{
		NativeError errHdlr=new NativeError();
		try {

			File path = new File(photoPath);
			if(!path.exists()) {
				path.mkdirs();
			}

			path=new File(photoPath+objGuid+photoFormat);
			if(path.exists()){
				path.delete();
			}

			errHdlr=ADHandler.getUserPhoto(dn,objGuid,photoAttrib,domainName,loginId);

		}catch(Exception e) {
			e.printStackTrace();
		}

		return errHdlr;

	}
	
	public static String validatePhoto(HttpServletRequest request,JSONObject uPCObj,String photoAttribute)
	{
		String statusMsg="adssp.domain_user.my_info.update_photo_attrib.success";
		try
		{
			// SIZE is in kilobytes, so "100" gives a limit of 102400 bytes.
			long size= Long.parseLong(uPCObj.getString("SIZE"))*1024;
			int width=Integer.parseInt(uPCObj.getString("WIDTH"));
			File file = new File(photoPath +request.getSession().getAttribute("objGuid")+"cropped.jpg");
			if(!file.exists()){
				return "adssp.domain_user.my_info.update_photo.unable_read";
			}
			BufferedImage bimg = ImageIO.read(file);
			int imgWidth = bimg.getWidth();
			long fileSize = file.length();
			// The general size and width limits are checked first. For thumbnailPhoto, a fixed
			// 102400-byte cap applies only when those pass. An exception anywhere leaves the
			// success key as the result.
			if(fileSize > size || imgWidth > width){
				statusMsg="adssp.domain_user.my_info.update_photo.error_message";
			}else if(photoAttribute.equalsIgnoreCase("thumbnailPhoto") && fileSize > 102400){
				statusMsg="adssp.domain_user.my_info.update_photo.thumbnailAttribute.error_message";
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return statusMsg;
	}
}
