/* Stand-in for the RSA SecurID authentication agent API's PIN rules; the stand-in agent never asks for a new PIN, so it holds none. */
package com.rsa.authagent.authapi;

public class PinData
{
	public int getUserSelectable()
	{
		return -1;
	}

	public String getSystemPin()
	{
		return null;
	}

	public int getMinPinLength()
	{
		return 0;
	}

	public int getMaxPinLength()
	{
		return 0;
	}

	public boolean isAlphanumeric()
	{
		return false;
	}
}
