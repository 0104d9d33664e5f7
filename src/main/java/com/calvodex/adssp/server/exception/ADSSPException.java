/*
 * Runtime exception that carries one of several payloads (a bundle key, a key with MessageFormat
 * arguments, a list of keys, or a table of per-key failures) plus an optional error code. The
 * constructor used decides which getter has anything to return. getMessage(request) resolves keys
 * through the request's bundle, getMultipleException flattens the table, and the error servlet
 * reads getErrorCode and getURI.
 */
package com.calvodex.adssp.server.exception;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ADSSPException extends RuntimeException{
	
	private static Logger logger = Logger.getLogger(ADSSPException.class.getName());
	private String detailMessage;
    private ArrayList msgList;
    private Object[] replaceArgument;
    private Hashtable hash;
    private String errorCode = null;
    public static final String DEMO_RESTRICTION = "DEMO_RESTRICTION";
    public static final String LICENSE_RESTRICTION = "LICENSE_RESTRICTION";
    
    /**
     * Only this constructor fills the table read by getMultipleException; the message and code
     * stay null.
     */
    public ADSSPException(Hashtable h) {
    	hash = h;
    }
    
    public ADSSPException(String message) {
        detailMessage = message;
    }

    public ADSSPException(String message,String errorCode) {
        detailMessage = message;
        this.errorCode = errorCode;
    }


    public ADSSPException(String message, Object[] arg) {
        detailMessage = message;
        replaceArgument = arg;
    }

    public ADSSPException(ArrayList messageList) {
        msgList = messageList;
    }
    /**
     * Builds a new table, turning each NativeException value into its getExceptionMsg text and any
     * other value into its toString.
     */
    public Hashtable getMultipleException(){
    	Hashtable h = new Hashtable();
    	Enumeration e = hash.keys();
    	while(e.hasMoreElements()){
    		String nextKey = (String)e.nextElement();
    		Object nextVal = hash.get(nextKey);
    		String value = "";
    		if(nextVal instanceof NativeException){
    			NativeException ne = (NativeException)nextVal;
    			value = ne.getExceptionMsg();
    		}
    		else{
    			value =  nextVal.toString();
    		}
    		h.put(nextKey, value);
    	}
    	logger.log(Level.INFO,"Returning List of Native Exception Pairs : "+h);
    	return h;
    }

    public String getMessage() {
        return detailMessage;
    }

    public String getMessage(HttpServletRequest request) {
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        return retErrorMsg(rb);
    }

    /**
     * Uses the first payload present: the key list, then the arguments, then the plain key. List
     * texts are joined with no separator, so keys whose texts are "X." and "Y." give "X.Y.".
     * ADSSPResourceBundle hands back the trimmed key when a key is missing.
     */
    private String retErrorMsg(ADSSPResourceBundle rb) {
        StringBuilder strBuilder = new StringBuilder();
        if(msgList != null && !msgList.isEmpty()) {
            for (Object errorMsg : msgList) {
                strBuilder.append(rb.getString(errorMsg.toString()));
            }
            return strBuilder.toString();
        } else if(replaceArgument != null) {
            return MessageFormat.format(rb.getString(detailMessage), replaceArgument);
        }
        logger.log(Level.INFO,"ADSSP Exception occured :"+rb.getString(detailMessage));
        return rb.getString(detailMessage);
    }
    
    public String getErrorCode() {
    	return errorCode;
    }
    
    /**
     * A null argument is ignored, so a code set by the constructor is kept.
     */
    public void setErrorCode(String errorCode) {
    	if( errorCode != null ) {
    		this.errorCode = errorCode;
    	}
    }
    
    /**
     * Reads the URI the container records on error dispatch; outside such a dispatch "Unknown" is
     * returned.
     */
    public String getURI(HttpServletRequest request) {
    	String requestUri = (String) request.getAttribute("javax.servlet.error.request_uri");
        if (requestUri == null) {
            requestUri = "Unknown";
        }
        return requestUri;
    }
}
