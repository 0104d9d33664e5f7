/*
 * Servlet that acts as the error handler. When the forwarded exception is an IAMSecurityException
 * or an ADSSPException on a /ServletAPI path that is not a mobile forward, it writes a JSON body
 * with the mapped message key instead of an HTML page. getResponseForErrorCode maps error codes to
 * resource keys. Every other case, and any failure while building the JSON, falls through to
 * including the Exceptions JSP.
 */
package com.calvodex.adssp.server.exception;

import com.adventnet.iam.security.IAMSecurityException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.CommonUtil;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ADSSPExceptionParser extends HttpServlet {

	/**
	 * Built lazily on the first lookup and reused by later requests on this servlet instance.
	 */
	private Hashtable<String, String> errorCodeVsResponse = null;

	public ADSSPExceptionParser()
	{
		super();
	}

	/**
	 * Returns the resource key for a known code. A null or unknown code throws "NO_MATCH_FOUND",
	 * which service catches before falling back to the JSP.
	 */
	private String getResponseForErrorCode(String errorCode) throws Exception
	{
		if( errorCodeVsResponse == null )
		{
			Hashtable<String, String> codeMap = new Hashtable<String, String>();
			// maps error codes to their resource keys
			codeMap.put("INVALID_CSRF_TOKEN", "adssp.security.exception.invalid_csrf");
			codeMap.put("INVALID_FILE_EXTENSION", "adssp_photo_upload_invalid_format");
			codeMap.put("UNMATCHED_FILE_CONTENT_TYPE", "adssp_photo_upload_invalid_format");
			codeMap.put(ADSSPException.DEMO_RESTRICTION, "adssp.common.exception.demo_mode_failure");
			errorCodeVsResponse = codeMap;
		}

		if( errorCode != null ) {
			if( this.errorCodeVsResponse.containsKey(errorCode)) {
				return this.errorCodeVsResponse.get(errorCode);
			}
		}

		throw new Exception("NO_MATCH_FOUND");
	}


	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try 
		{
			// Checking if any exception occurred as part of IAMSecurityException
			Throwable exception = (Throwable) request.getAttribute("javax.servlet.error.exception");
			// The attribute is null when no exception was forwarded; instanceof is false for null,
			// so both branches are skipped.
			if( exception instanceof IAMSecurityException )
			{
				JSONObject responseObject = new JSONObject();
				
				IAMSecurityException iamException = (IAMSecurityException)exception;
				String errorCode = iamException.getErrorCode();
				String uri = iamException.getUri();

				String contextPath = request.getContextPath();
				// Strips the context path by length and assumes the URI begins with it, so
				// "/app/ServletAPI/x" with context "/app" becomes "/ServletAPI/x".
				uri = uri.substring(contextPath.length());
				
				if( uri.startsWith("/ServletAPI") && !CommonUtil.isMobileForward(request))
				{
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					// The 403 status is set before the lookup, so an unmapped code still leaves
					// 403 on the response when the JSP is included.
					responseObject.put("eSTATUS",this.getResponseForErrorCode(errorCode));
					com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
					return;
				}

			}
			//Checking if any exception occurred as part of ADSSPException 
			else if ( exception instanceof ADSSPException )
			{
				JSONObject responseObject = new JSONObject();
				
				String errorCode = ((ADSSPException) exception).getErrorCode();
				String uri = ((ADSSPException) exception).getURI(request);

				String contextPath = request.getContextPath();
				uri = uri.substring(contextPath.length());
				
				if( uri.startsWith("/ServletAPI") && !CommonUtil.isMobileForward(request) )
				{
					// API callers get 200 with the key in eSTATUS_KEY and the localized text in
					// eSTATUS, while the IAM branch sends 403 with only the key in eSTATUS.
					response.setStatus(HttpServletResponse.SC_OK);
					//Placing key in response object
					String errorStatusMsgKey = getResponseForErrorCode(errorCode);
					responseObject.put("eSTATUS_KEY",errorStatusMsgKey);
					//Placing the localized message in response object
					ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
					responseObject.put("eSTATUS",rb.getString(errorStatusMsgKey));
					
					com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
					return;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached for non-API paths, mobile forwards, other exception types and any caught
		// failure.
		request.getRequestDispatcher("/jsp/Exceptions.jsp").include(request, response);
	}

}
