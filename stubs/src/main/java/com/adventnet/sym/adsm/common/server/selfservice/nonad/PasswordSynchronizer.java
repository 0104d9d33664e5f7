/* Stand-in for the maker's framework interface PasswordSynchronizer: a password-sync provider, with the
   same operations as the product's idmf PasswordSynchronizer. */
package com.adventnet.sym.adsm.common.server.selfservice.nonad;

import org.json.JSONObject;

public interface PasswordSynchronizer
{
	boolean authenticate(JSONObject details) throws Exception;
	void resetPassword(JSONObject details) throws Exception;
	void changePassword(JSONObject details) throws Exception;
	void unlockUser(JSONObject details) throws Exception;
	boolean connectAccount(JSONObject details) throws Exception;
	JSONObject getUserDetails(JSONObject details) throws Exception;
	JSONObject getStatus();
}
