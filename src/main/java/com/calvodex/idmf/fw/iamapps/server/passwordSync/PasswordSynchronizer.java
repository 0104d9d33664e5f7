/*
 * Contract a password sync provider implements; each operation takes its input as a JSON object.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync;

import org.json.JSONObject;

public interface PasswordSynchronizer {
	public boolean authenticate(JSONObject details) throws Exception; 
	public void resetPassword(JSONObject details) throws Exception; 
	public void changePassword(JSONObject details) throws Exception; 
	public void unlockUser(JSONObject details) throws Exception; 
	public boolean connectAccount(JSONObject details) throws Exception;
	public JSONObject getUserDetails(JSONObject details) throws Exception; 
	/**
	 * Read by PasswordSyncListener after the operation's thread finishes.
	 */
	public JSONObject getStatus();
}
