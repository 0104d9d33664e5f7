/* Stand-in for the maker's framework class APCModuleHandler: per-policy module bit masks
   (SSPPCPOLICYVSMODULES); hands on to the product's MFAAdvancedConfigHandler. */
package com.adventnet.sym.adsm.common.server.configuration;

import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;

public class APCModuleHandler
{
	/* Bit of each authenticator id in the ID_VERIFICATIONS mask (mail and SMS share bit 2). */
	private static final long[] AUTH_BITS = {0L, 1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L, 1024L, 2048L, 0L, 4096L, 8192L};

	public static Long getModuleId(String moduleName)
	{
		return MFAAdvancedConfigHandler.getModuleId(moduleName);
	}

	public static Long getModuleBitValue(long moduleId, Long policyId)
	{
		return MFAAdvancedConfigHandler.getModuleBitValue(moduleId, policyId);
	}

	public static void setModule(Long moduleId, Long policyId, Long bitVals)
	{
		MFAAdvancedConfigHandler.setModule(moduleId, policyId, bitVals);
	}

	/** Clears the bit of a disabled authenticator from the module's mask. */
	public static void updateModule(Long policyId, Long authId, Long moduleId)
	{
		if (moduleId == null || authId == null || authId < 0 || authId >= AUTH_BITS.length || AUTH_BITS[authId.intValue()] == 0)
		{
			return;
		}
		long current = MFAAdvancedConfigHandler.getModuleBitValue(moduleId, policyId);
		setModule(moduleId, policyId, current & ~AUTH_BITS[authId.intValue()]);
	}
}
