/* Stand-in for the maker's licence framework class com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager:
   the installed licence. There is none (no licence file, no key): the user type is F (free edition,
   the state of an evaluation that ended), no module is licensed and the licence has only the properties
   that the framework gives a free edition: its user information, which never expires. */
package com.adventnet.sym.adsm.common.server.util.licensing;

import com.adventnet.tools.prevalent.Validation;

public class LicenseManager
{
	private static final LicenseManager INSTANCE = new LicenseManager();

	public static LicenseManager getInstance()
	{
		return INSTANCE;
	}

	/** T trial, R registered, F free. */
	public String getUserType()
	{
		return Validation.getInstance().getUserType();
	}

	public String getLicenseType()
	{
		return getUserType();
	}

	/** A property of a licensed component: only the free edition's user information (never expires); null for the rest. */
	public String getLicenseProperty(String component, String property)
	{
		if (isFree() && "UserInfo".equals(component))
		{
			return "expiryDate".equals(property) ? "never" : "daysToExpire".equals(property) ? "-1" : null;
		}
		return null;
	}

	public boolean isModuleLicensed(String component)
	{
		return false;
	}

	public boolean isTrial()
	{
		return "T".equals(getUserType());
	}

	public boolean isRegistered()
	{
		return "R".equals(getUserType());
	}

	public boolean isFree()
	{
		return "F".equals(getUserType());
	}

	/** The separate free-tool edition is a licence of its own; without a licence this is not it. */
	public boolean isFreeTool()
	{
		return false;
	}

	public boolean wasFreeTool()
	{
		return false;
	}

	public boolean isCompBasedLicense()
	{
		return false;
	}

	public boolean isProfessional()
	{
		return false;
	}

	/** Comma separated names of the purchased components; null as none are. */
	public String getPurchasedComponents()
	{
		return null;
	}
}
