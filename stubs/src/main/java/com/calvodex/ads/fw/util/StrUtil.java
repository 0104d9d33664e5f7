/* Stand-in for the maker's framework class StrUtil: HTML escaping, e-mail address check and the URI component
   encoding of JavaScript (encodeURIComponent / decodeURIComponent). */
package com.calvodex.ads.fw.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class StrUtil
{
	private static final Pattern EMAIL = Pattern.compile("^[\\w!#$%&'*+/=?^`{|}~.-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+$");

	public static String htmlEscape(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static boolean isValidEmailID(String mail)
	{
		return mail != null && EMAIL.matcher(mail.trim()).matches();
	}

	public static String encodeURIComponent(String text)
	{
		if (text == null)
		{
			return null;
		}
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!").replace("%27", "'")
			.replace("%28", "(").replace("%29", ")").replace("%7E", "~");
	}

	public static String decodeURIComponent(String text)
	{
		if (text == null)
		{
			return null;
		}
		return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
