/*
 * Names the policy mapping tables and columns, plus the request keys for paging, search and
 * selection, used by the policy-to-application mapping code.
 */
package com.calvodex.adssp.server.api.idmf;

public class IDMEntityMappingConstants
{
	/**
	 * Policy-to-application table; checkAndDisableUnassignedConf reads its APP_CONFIG_ID column.
	 */
	public static final String IDM_APP_VS_POLICY_MAPPING_TABLE = "SSPPSPolicies";
	public static final String SSP_POLICY_CONFIG_TABLE = "PolicyConfiguration";
	public static final String ASSIGNED_APP_CONFIG_ID = "APP_CONFIG_ID";
	public static final String POLICY_ID = "POLICY_ID";
	public static final String POLICY_NAME = "POLICY_NAME";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String PAGE_NUMBER = "PAGE_NUMBER";
	public static final String PAGE_SIZE = "PAGE_SIZE";
	public static final String  SEARCH_CRIT = "SEARCH_CRITERIA";
	public static final String IS_SELECTED = "IS_SELECTED";
}
