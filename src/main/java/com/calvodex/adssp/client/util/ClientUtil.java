/*
 * Pulls multipart uploads out of a servlet request and reads tagged markup from files. Both upload
 * helpers go through getUploadedItemFromRequest. That method first turns a statusProps request
 * attribute into an IAMSecurityException, then asks the wrapped request for the named part. The
 * markup helpers read a tag's content through FileUtil and pass it to HtmlUtil with a resource
 * bundle. Failures other than IAMSecurityException are printed, not thrown.
 */
package com.calvodex.adssp.client.util;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.HtmlUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ClientUtil {
    /**
     * Resolved once from the parent of the working directory, so the path depends on where the JVM
     * was started.
     */
    private static final String CUSTOM_LAYOUT_TEXT_FILE =
            System.getProperty("user.dir") + File.separator+".."+File.separator + "webapps" + File.separator + "adssp" +
                    File.separator + "html" + File.separator + "CustomLayOut.txt";

    public static UploadedFileItem getUploadedItemFromRequest(HttpServletRequest request, String paramName) throws IAMSecurityException {
        UploadedFileItem uploadedFileItem=null;
        try{
            // Any statusProps attribute marks the request as rejected, and its STATUS_MESSAGE
            // becomes the exception text.
            Properties statusProps = (Properties) request.getAttribute("statusProps");
            if(statusProps!=null)
            {
                throw new IAMSecurityException((String)statusProps.get("STATUS_MESSAGE"));
            }
            // The cast needs a SecurityRequestWrapper; for any other request the
            // ClassCastException is printed below and null is returned.
            uploadedFileItem = ((SecurityRequestWrapper)request).getMultipartParameter(paramName);

        }catch (IAMSecurityException iamEx){

            // Rethrown with the same message so callers still see security failures; other
            // exceptions end here.
            throw new IAMSecurityException(iamEx.getMessage());
        }catch (Exception e){
            e.printStackTrace();
        }
        return uploadedFileItem;
    }

    public static File getFileFromRequest(HttpServletRequest request, String paramName) throws IAMSecurityException {
        File file = null;
        try {
            UploadedFileItem uploadedFileItem = getUploadedItemFromRequest(request, paramName);
            // A missing part yields null rather than an error.
            if(uploadedFileItem != null) {
                file = uploadedFileItem.getUploadedFile();
            }
        } catch (IAMSecurityException iamEx) {
            throw iamEx;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    public static String getUploadedFileName(HttpServletRequest request, String paramName) throws IAMSecurityException {
        String fileName = null;
        try {
            UploadedFileItem uploadedFileItem = getUploadedItemFromRequest(request, paramName);
            if (uploadedFileItem != null) {
                fileName = uploadedFileItem.getFileName();
            }
        } catch (IAMSecurityException iamEx) {
            throw iamEx;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    public static String readCustomLayoutText(String layoutTagName, HttpServletRequest request) {
        String customLayoutText="";
        try{
            // readMarkupContent catches its own exceptions, so this returns null, not the empty
            // default, when no content is found.
            customLayoutText = readMarkupContent(CUSTOM_LAYOUT_TEXT_FILE, layoutTagName, request);
        }catch (Exception e){
            e.printStackTrace();
        }
        return customLayoutText;

    }

    public static String readMarkupContent(String filePath, String tagName,HttpServletRequest request){
        String content = null;
        try{
            String fileContent = FileUtil.getFileContent(filePath,tagName);
            if(fileContent!=null)
                content = HtmlUtil.replaceResourceBundle(fileContent,request!=null?ResourceBundleMgr.getInstance().getBundle(request) : ResourceBundleMgr.getInstance().getBundle());
        }catch(Exception e){
            e.printStackTrace();
        }
        return content;
    }

}
