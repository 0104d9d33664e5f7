/* Stand-in for the RADIUS client library's attribute list: the attributes of a request or of a reply, in order. */
package com.theorem.radius3;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AttributeList
{
	final List<Attribute> list = new ArrayList<>();

	public void addAttribute(Attribute attribute)
	{
		list.add(attribute);
	}

	public void addAttribute(int type, byte[] value)
	{
		list.add(new Attribute(type, value));
	}

	public void addAttribute(int type, String value)
	{
		addAttribute(type, value.getBytes(StandardCharsets.UTF_8));
	}

	public void addAttribute(int type, InetAddress value)
	{
		addAttribute(type, value.getAddress());
	}

	public void addAttribute(int type, int value)
	{
		addAttribute(type, ByteBuffer.allocate(4).putInt(value).array());
	}

	/** Adds an attribute whose value the client computes when sending (80, Message-Authenticator). */
	public void addAttribute(int type)
	{
		addAttribute(type, new byte[16]);
	}

	public String toString()
	{
		return list.toString();
	}
}
