/* Stand-in for the maker's native-layer exception: severity, code, message key and the object it concerns. */
package com.adventnet.sym.adsm.common.server;

public class NativeException extends Exception
{
	private String eSeverity, eCode, eMessage;
	private Object eKey;

	public NativeException(String errorSeverity, String errorCode, String errorMessage, Object key)
	{
		super(errorMessage);
		eSeverity = errorSeverity;
		eCode = errorCode;
		eMessage = errorMessage;
		eKey = key;
	}

	public String getExceptionCode()
	{
		return eCode;
	}

	public String getExceptionMsg()
	{
		return eMessage;
	}

	public String getExceptionSeverity()
	{
		return eSeverity;
	}

	public String getExceptionKey()
	{
		return String.valueOf(eKey);
	}
}
