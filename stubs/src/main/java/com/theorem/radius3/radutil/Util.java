/* Stand-in for the RADIUS client library's utilities: string to UTF-8 bytes. */
package com.theorem.radius3.radutil;

import java.nio.charset.StandardCharsets;

public class Util
{
	public static byte[] toUTF8(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
