/* Stand-in for the maker's request-security framework class com.adventnet.iam.security.SecurityUtil:
   the request being served on this thread and an XML parser that refuses external entities. */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SecurityUtil
{
	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();

	public static HttpServletRequest getCurrentRequest()
	{
		return CURRENT_REQUEST.get();
	}

	/** Set by the web start for the current request thread (null clears it). */
	public static void setCurrentRequest(HttpServletRequest request)
	{
		if (request == null)
		{
			CURRENT_REQUEST.remove();
		}
		else
		{
			CURRENT_REQUEST.set(request);
		}
	}

	public static DocumentBuilder getDocumentBuilder() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
}
