/* Stand-in for the Duo Web SDK's exception (the SDK is not served by Maven Central): a signed response was refused. */
package com.duosecurity.duoweb;

public class DuoWebException extends Exception
{
	public DuoWebException(String message)
	{
		super(message);
	}
}
