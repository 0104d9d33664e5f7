/* Stand-in for the maker's request-security framework class com.adventnet.iam.security.IAMSecurityException:
   a refused request; the message is the error code and the URI is that of the request being served. */
package com.adventnet.iam.security;

public class IAMSecurityException extends Exception
{
	private final String uri;

	public IAMSecurityException(String errorCode)
	{
		super(errorCode);
		javax.servlet.http.HttpServletRequest request = SecurityUtil.getCurrentRequest();
		this.uri = request == null ? null : request.getRequestURI();
	}

	public String getErrorCode()
	{
		return getMessage();
	}

	public String getUri()
	{
		return uri;
	}
}
