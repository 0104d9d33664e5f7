/*
 * Defines the resource types as enum constants, each carrying the lowercase hyphenated string that
 * names it.
 */
package com.calvodex.idmf.fw.api.json;

public class IDMResources {
	public static enum ResourceType{
	IDM_APP("idmapp"),
	IDM_APP_CONFIGURATION("idmapp-configuration"),
	IDM_APP_CATEGORY("idmapp-category"),
	IDM_APP_ACC_LINKING("idmapp-account-linking"),
	IDM_APP_ADV_CONFIGURATION("idmapp-advanced-configuration"),
	IDM_APP_POLICY_DETAILS("idmapp-policy-detail");
	
	private final String resType;
	/**
	 * Every constant uses the one-argument constructor, so this is null for all six types.
	 */
	private final String clientValueKey;

	ResourceType(String resourceType) {
		this.resType = resourceType;
		this.clientValueKey = null;
	}

	ResourceType(String resourceType, String clientValueKey) {
		this.resType = resourceType;
		this.clientValueKey = clientValueKey;
	}

	public String getResType() {
		return this.resType;
	}

	public String getClientValueKey() {
		return clientValueKey;
	}
	}

}
