/* Stand-in for the maker's framework class com.adventnet.sym.adsm.common.server.admin.authentication.EncryptDecrypt:
   its only caller decrypts the settings key of an SMS add-on licence; as no licence is accepted, no
   key is ever decrypted and the call is refused. */
package com.adventnet.sym.adsm.common.server.admin.authentication;

public class EncryptDecrypt
{
	public static String decrypt(String encrypted) throws Exception
	{
		throw new Exception("Licence keys are not accepted");
	}
}
