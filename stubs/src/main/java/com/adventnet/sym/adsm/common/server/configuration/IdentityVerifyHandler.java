/* Stand-in for the maker's framework class IdentityVerifyHandler: authenticator ids, the same as the
   product's MFAConfigurationHandler ids. */
package com.adventnet.sym.adsm.common.server.configuration;

import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;

public class IdentityVerifyHandler
{
	public static final Long PN_VERIFICATION_ID = MFAConfigurationHandler.PN_VERIFICATION_ID;
	public static final Long FINGER_PRINT_VERIFICATION_ID = MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID;
	public static final Long QR_CODE_VERIFICATION_ID = MFAConfigurationHandler.QR_CODE_VERIFICATION_ID;
	public static final Long TOTP_VERIFICATION_ID = MFAConfigurationHandler.TOTP_VERIFICATION_ID;
}
