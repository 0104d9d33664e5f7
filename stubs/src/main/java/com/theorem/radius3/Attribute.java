/* Stand-in for the RADIUS client library's attribute: one RFC 2865 attribute (type and raw value). */
package com.theorem.radius3;

public class Attribute
{
	final int type;
	final byte[] value;

	public Attribute(int type, byte[] value)
	{
		this.type = type;
		this.value = value;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder().append(type).append('=');
		for (byte b : value)
		{
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
