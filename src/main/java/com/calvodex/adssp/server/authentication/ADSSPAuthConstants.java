package com.calvodex.adssp.server.authentication;

public interface ADSSPAuthConstants 
{
	public static final String ADMP_USER_OU_MAPPING_TABLE="ADMPUsersOUMapping";/* NO I18N*/
	public static final String ADMP_USER_ROLE_MAPPING_TABLE="ADMPUsersRoleMapping";/* NO I18N*/
	public static final String ADMP_USER_PROPS[] = {"LOGIN_ID","NAME","FULL_NAME","DOMAINNAME"};/* NO I18N*/
	
	public static final String ADMP_ROLE_TABLE="ADMPRoles";/* NO I18N*/
	public static final String ADMP_ROLE_PERMISSION_TABLE="ADMPRolePermissions";/* NO I18N*/
	public static final String ADSSP_ROLE_PERMISSION_TABLE="ADSSPRolePermissions";/* NO I18N*/
	public static final String ADMP_ACTIONS_TABLE="ADMPActionDetails";/* NO I18N*/
	public static final String ADMP_USER_PERSONAL_TABLE="ADMPUsersPersonal";/* NO I18N*/
	public static final String ADMP_TOTAL_TABS_TABLE = "ADMPTotalTabs";/* NO I18N*/
	
	public static final String ADMP_LOGIN_ID = "ADMP_LOGIN_ID";/* NO I18N*/
	public static final String ADMP_ROLE_ID = "ADMP_ROLE_ID";/* NO I18N*/
	
	public static final String ACTION_ID = "ACTION_ID";/* NO I18N*/
	public static final String METHOD_ID = "METHOD_ID";/* NO I18N*/
	public static final String PARENT_ID = "PARENT_ID";/* NO I18N*/
	public static final String ACTION_NAME = "ACTION_NAME";/* NO I18N*/

	public static final String MODULE_DETAILS_COLUMNS[]= {"MODULE_ID", "MODULE_NAME", "MODULE_BASE_URL", "MODULE_TAB_NAME"};/* NO I18N*/
	public static final String TOTAL_METHODS_COLUMNS[] = {"METHOD_ID", "METHOD_NAME", "METHOD_ACTION_URL" ,"METHOD_TO_CALL", "METHOD_PARAMS", "MODULE_ID", "SELECTION_STATUS"};/* NO I18N*/
	public final String ADMP_USER_LDAP_ATTRIBUTES[]={"sAMAccountName","givenName","sn","initials","mail","name","displayName"};/* NO I18N*/
}
