package com.calvodex.adssp.server.license;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The product's view of the installed licence, read from the licence framework. Without a licence
 * the user type is F (free edition), no component is purchased or licensed and the licence has no
 * properties, so callers fall back to their own defaults.
 */
public class LicenseManager
{
	/** Licensable components; index 2 is the one that the change password and self-update screens need. */
	public static final List<String> TOTAL_COMPONENTS = Arrays.asList("PasswordSelfService", "PasswordSync", "DirectoryUpdate", "ExpiryNotifier");
	/** Modules of the professional edition only. */
	public static final List<String> PROFESSIONAL_VERSION_MODULES = Arrays.asList("WinLogonTFA", "WinLogonExtension", "CachedCredential", "MSSQL");

	/** Free-tool items per purchased component (used only in free-tool mode). */
	public JSONObject componentVsTileName = new JSONObject();
	public JSONObject componentVsReports = new JSONObject();

	private static volatile LicenseManager instance = null;

	public static LicenseManager getInstance()
	{
		if(instance == null)
		{
			synchronized (LicenseManager.class)
			{
				if(instance == null)
				{
					instance = new LicenseManager();
				}
			}
		}
		return instance;
	}

	private com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager fw()
	{
		return com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager.getInstance();
	}

	public String getLicenseProperty(String component, String property) { return fw().getLicenseProperty(component, property); }
	public String getLicenseType() { return fw().getLicenseType(); }
	public String getUserType() { return fw().getUserType(); }
	public String getProductName() { return "Security"; }
	public String getPurchasedComponents() { return fw().getPurchasedComponents(); }
	public boolean isModuleLicensed(String component) { return fw().isModuleLicensed(component); }
	public boolean isFree() { return fw().isFree(); }
	public boolean isTrial() { return fw().isTrial(); }
	public boolean isRegistered() { return fw().isRegistered(); }
	public boolean isFreeTool() { return fw().isFreeTool(); }
	public boolean wasFreeTool() { return fw().wasFreeTool(); }
	public boolean isCompBasedLicense() { return fw().isCompBasedLicense(); }
	public boolean isProfessional() { return fw().isProfessional(); }

	public ArrayList<String> getPurchasedComponentsList()
	{
		String components = getPurchasedComponents();
		return components == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(components.split("\\s*,\\s*")));
	}

	/** Drops values cached from the licence; this view keeps none. */
	public void resetValues()
	{
	}
}
