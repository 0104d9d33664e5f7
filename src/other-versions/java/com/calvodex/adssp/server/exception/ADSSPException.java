/*
 * Unchecked exception that holds a resource-bundle key, a list of keys, or a table of per-item
 * errors, and turns keys into localized text only when getMessage is given a request. The
 * constructor used picks the mode, and getMessage() with no argument returns the raw key.
 * errorCode and getURI let ADSSPExceptionParser choose between a JSON reply and the error page.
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

public class ADSSPException extends RuntimeException
{

    private static Logger logger = Logger.getLogger(ADSSPException.class.getName());
    private String detailMessage;
    private ArrayList msgList;
    private Object[] replaceArgument;
    private Hashtable hash;
    private String errorCode = null;

    public static final String DEMO_RESTRICTION = "DEMO_RESTRICTION";

    
    /**
     * Table mode: only getMultipleException reads this, and the message fields stay null.
     */
    public ADSSPException(Hashtable h)
    {
    	hash = h;
    }

    public ADSSPException(String message)
    {
        detailMessage = message;
    }
    

    public ADSSPException(String message, String errorCode)
    {
    	detailMessage = message;
    	this.errorCode = errorCode;
    }
    
    public ADSSPException(String message, Object[] arg)
    {
        detailMessage = message;
        replaceArgument = arg;
    }
    
    public ADSSPException(ArrayList messageList)
    {
        msgList = messageList;
    }
    
    /**
     * Copies the table into a new table of strings: a NativeException value becomes its message
     * and any other value its toString. For example, "u1" mapped to a NativeException with message
     * "Denied" becomes "u1" mapped to "Denied". Keys must be Strings.
     */
    public Hashtable getMultipleException() 
    {    
    	Hashtable h = new Hashtable();
    	
    	Enumeration e = hash.keys();

    	while(e.hasMoreElements())
    	{
    	    String nextKey = (String)e.nextElement();
    	    Object nextVal = hash.get(nextKey);
    	    String value = "";

    	    if (nextVal instanceof NativeException)
    	    {
    
    		NativeException ne = (NativeException)nextVal;
    		value = ne.getExceptionMsg();
    	    }
    	    else
    	    {
    
    		value = nextVal.toString();
    	    }
    	    
    	    h.put(nextKey,value);
    	}

    	logger.log(Level.INFO,"Returning List of Native Exception Pairs : "+h);
    	return h;
    }
    
    @Override
    public String getMessage()
    {
        return detailMessage;
    }

    public String getMessage(javax.servlet.http.HttpServletRequest request)
    {
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        return retErrorMsg(rb);
    }
    
    /**
     * A non-empty message list wins: each key is looked up and the results are joined with no
     * separator. Otherwise, replacement arguments fill the looked-up pattern through
     * MessageFormat, so pattern "{0} failed" with argument "Sync" gives "Sync failed". Failing
     * both, the single key is looked up and logged.
     */
    private String retErrorMsg(ADSSPResourceBundle rb)
    {
        StringBuilder strBuilder = new StringBuilder();
        if ( msgList!=null && !msgList.isEmpty() )
        {
            for (Object errorMsg : msgList)
            {
                strBuilder.append(rb.getString(errorMsg.toString()));
            }
            return strBuilder.toString();
     
        }
        if (replaceArgument!=null)
        {
         return MessageFormat.format(rb.getString(detailMessage),replaceArgument);
        }
        else
        {
            logger.log(Level.INFO,"ADSSP Exception occured :"+ (rb.getString(detailMessage)));
            return rb.getString(detailMessage);
        }
    }

    public String getErrorCode() 
	{
		return errorCode;
	}

	/**
	 * A null code is ignored, so an existing code is kept.
	 */
	public void setErrorCode(String errorCode)
	{
		if ( errorCode != null ) {
			this.errorCode = errorCode;
		}
	}

	/**
	 * Reads the servlet container's error request URI attribute and returns "Unknown" when it is
	 * absent.
	 */
	public String getURI(HttpServletRequest request)
	{
		String requestUri = (String)request.getAttribute("javax.servlet.error.request_uri");
		if ( requestUri == null) {
			requestUri = "Unknown";
		}
		return requestUri;
	}
}
