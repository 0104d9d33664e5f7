/* Stand-in for the RADIUS client library's exception: the request could not be sent to the server. */
package com.theorem.radius3;

public class ClientSendException extends RADIUSException
{
	public ClientSendException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
