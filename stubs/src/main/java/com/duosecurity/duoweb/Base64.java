/* Stand-in for the Duo Web SDK's Base64 helper: standard Base64 through java.util.Base64. */
package com.duosecurity.duoweb;

public class Base64
{
	public static String encodeBytes(byte[] bytes)
	{
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
