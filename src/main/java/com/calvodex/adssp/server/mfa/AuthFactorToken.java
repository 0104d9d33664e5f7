/*
 * Models one authentication factor, its authenticator id, priority and mandatory and verified
 * flags, and carries it to and from JSON. The four-argument constructor reads the authenticator's
 * name, component and class from MFAConfigurationHandler's details, keyed by the id as a decimal
 * string. The String and JSONObject constructors rebuild a token through parse, which reads the
 * six keys that toString writes. authName is not among those keys, so a token rebuilt from its own
 * string has a null authName. toAuthenticator turns authClassName into a live authenticator object
 * by reflection.
 */
package com.calvodex.adssp.server.mfa;

import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;

import org.json.JSONObject;

public class AuthFactorToken implements MFAConstants{

	public long authenticatorId;
	public int priority;
	public boolean isMandatory, isVerified;
	public String authName;
	public String authComponentName;
	public String authClassName;
	
	
	/**
	 * Fails if the configuration has no entry for this id or the entry lacks any of the three
	 * keys, because getJSONObject and getString throw on a missing key; a null id fails when it is
	 * unboxed.
	 */
	public AuthFactorToken(Long authenticatorId, boolean isMandatory, boolean isVerified, int priority) throws Exception{
		this.authenticatorId = authenticatorId;
		this.priority = priority;
		this.isMandatory = isMandatory;
		this.isVerified = isVerified;
		
		JSONObject verificationDetail = MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(authenticatorId));
		authName = verificationDetail.getString("AUTHENTICATOR_NAME");
		authComponentName = verificationDetail.getString("VERIFICATION_AUTH_COMPONENT");
		authClassName = verificationDetail.getString("AUTHENTICATOR_CLASS");
	}
	
	public AuthFactorToken(String factor){
		parse(factor);
	}
	
	public AuthFactorToken(JSONObject factor){
		parse(factor);
	}
	
	MultiFactAuthenticatorInterface toAuthenticator() throws Exception{
		// The class must have a public no-argument constructor and must implement
		// MultiFactAuthenticatorInterface, or the call fails with a reflection error or a
		// ClassCastException.
		return (MultiFactAuthenticatorInterface)Class.forName(authClassName).getConstructor(null).newInstance(null);
	}
	
	public void parse(JSONObject factor){
		try{
			// The opt getters return 0, "" or false for missing or mistyped keys, so partial JSON
			// gives a token with default values rather than an exception.
			authenticatorId = factor.optLong("authenticatorId");
			authComponentName = factor.optString("authComponentName");
			authClassName = factor.optString("authClassName");
			priority = factor.optInt("priority");
			isMandatory = factor.optBoolean("isMandatory");
			isVerified = factor.optBoolean("isVerified");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void parse(String factor){
		try{
			// Text that is not valid JSON is caught here, which leaves the string fields null and
			// the numbers at zero.
			parse(new JSONObject(factor));
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		try{
			JSONObject jsonObject = new JSONObject();
			// These keys must stay identical to the ones read in parse, or the round trip loses
			// fields.
			jsonObject.put("authenticatorId", authenticatorId);
			jsonObject.put("authComponentName", authComponentName);
			jsonObject.put("authClassName", authClassName);
			jsonObject.put("priority", priority);
			jsonObject.put("isMandatory", isMandatory);
			jsonObject.put("isVerified", isVerified);
			return jsonObject.toString();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return super.toString();
	}
	
}
