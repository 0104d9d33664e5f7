/*
 * Renders the container's error page, choosing a JSON reply or the shared Exceptions.jsp from the
 * type of the stored exception and the path of the failed request. Both JSON branches turn the
 * exception's error code into a message key through a lazily built table. Any failure there,
 * including an unmapped code, is caught and ends in the JSP include.
 */
package com.calvodex.adssp.server.exception;

import com.adventnet.iam.security.IAMSecurityException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mobile.MobileUtil;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Handles container error dispatch. Requests under /ServletAPI (and refused requests under /api) that are
 * not mobile forwards get a JSON body. Everything else, including any failure here, gets Exceptions.jsp.
 */
public class ADSSPExceptionParser extends HttpServlet
{
	/**
	 * Maps error codes to resource bundle keys; some codes share a key, such as the CSRF and
	 * authentication codes.
	 */
	private Hashtable<String,String> errorCodeVsResponse = new Hashtable<String,String>();
	
	/**
	 * Synchronized so the table is filled once before lookups. A null or unmapped code throws,
	 * which service treats as the signal to fall back to the JSP.
	 */
	private synchronized String getResponseForErrorCode(String errorCode) throws Exception{
		if(errorCodeVsResponse.size() == 0){
	    	errorCodeVsResponse.put("INVALID_CSRF_TOKEN","adssp.security.exception.invalid_csrf");
	    	errorCodeVsResponse.put("UNAUTHENTICATED","adssp.security.exception.invalid_csrf");
	    	errorCodeVsResponse.put("UNAUTHORISED","ads.restapi.error.user_not_authorized");
	    	errorCodeVsResponse.put("IP_RESTRICTED","ads.restapi.error.user_not_authorized");
	    	errorCodeVsResponse.put("INVALID_FILE_EXTENSION","adssp_photo_upload_invalid_format");
	    	errorCodeVsResponse.put("UNMATCHED_FILE_CONTENT_TYPE","adssp_photo_upload_invalid_format");
	    	errorCodeVsResponse.put(ADSSPException.DEMO_RESTRICTION,"adssp.common.exception.demo_mode_failure");
	    	errorCodeVsResponse.put(ADSSPException.LICENSE_RESTRICTION,"adssp.common.text.license_msg_components");
		}
    	if(errorCode != null  && errorCodeVsResponse.containsKey(errorCode)){
    		return errorCodeVsResponse.get(errorCode);
    	}
    	throw new Exception("NO_MATCH_FOUND");
	}
	
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
        	Throwable exception = (Throwable) request.getAttribute("javax.servlet.error.exception");
        	if( exception instanceof IAMSecurityException ){
        		JSONObject responseObject = new JSONObject();
        		IAMSecurityException iamException = (IAMSecurityException) exception;
        		String errorCode = iamException.getErrorCode();
        		String uri   = iamException.getUri();
        		String contextPath = request.getContextPath();
        		// Strips the context path so prefix tests see app-relative paths: context "/app"
        		// and URI "/app/ServletAPI/x" give "/ServletAPI/x".
        		uri = uri.substring(contextPath.length());
        		if( (uri.startsWith("/ServletAPI") || uri.startsWith("/api/")) && !MobileUtil.isMobileForward(request)) {
        			// The 403 is set before the lookup, so an unmapped code leaves it in place
        			// when the JSP is included.
        			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					// In this branch eSTATUS holds the untranslated bundle key, and the code also
					// serves as the title.
					responseObject.put("eSTATUS", getResponseForErrorCode(errorCode));
					responseObject.put("ERROR_CODE", errorCode);
					responseObject.put("ERROR_TITLE", errorCode);
					CommonUtil.setResponseText(response, responseObject.toString());
					return;
        		}
        	}else if(exception instanceof ADSSPException){
        		JSONObject responseObject = new JSONObject();
        		String errorCode = ((ADSSPException) exception).getErrorCode();
        		String uri = ((ADSSPException) exception).getURI(request);
        		String contextPath = request.getContextPath();
        		uri = uri.substring(contextPath.length());
	           	// Only /ServletAPI qualifies here; an "Unknown" URI with an empty context path
	           	// fails the test and reaches the JSP.
	           	if( uri.startsWith("/ServletAPI") && !MobileUtil.isMobileForward(request)) {
	           		// Application errors answer 200, with the key in eSTATUS_KEY and its localized
	           		// text in eSTATUS.
	           		response.setStatus(HttpServletResponse.SC_OK);
	           		
	           		String errorStatusMsgKey = getResponseForErrorCode(errorCode);
	           		responseObject.put("eSTATUS_KEY", errorStatusMsgKey);
	           		
	           		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
	           		responseObject.put("eSTATUS", rb.getString(errorStatusMsgKey));
	            	CommonUtil.setResponseText(response, responseObject.toString());
	            	return;
        		}
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached by other exception types, non-matching paths, mobile forwards and any failure
        // above.
        request.getRequestDispatcher("/jsp/Exceptions.jsp").include(request, response);
    }

}
