/* Stand-in for the RADIUS client library's exception: no answer was received from the server (timeout or socket error). */
package com.theorem.radius3;

public class ClientReceiveException extends RADIUSException
{
	public ClientReceiveException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
