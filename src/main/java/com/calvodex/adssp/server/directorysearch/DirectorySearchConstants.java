/*
 * Holds shared names for directory search: table names, further string keys and two int defaults.
 * As interface fields they are implicitly public static final. Each is a compile-time constant, so
 * its value is copied into the classes that use it, and changing one means recompiling those
 * classes too.
 */
package com.calvodex.adssp.server.directorysearch;

public interface DirectorySearchConstants 
{
	/**
	 * Table-name values differ from their constant names, e.g. SEARCH_PROFILE_TABLE is
	 * "ADSMSearchProfile".
	 */
	public String SEARCH_PROFILE_TABLE = "ADSMSearchProfile";
	public String SSPSP_OBJECTS_TABLE = "SSPSPObjects";
	public String SSPSP_SEARCH_CRIT_TABLE = "SSPSPSearchCriteria";
	public String SSPSP_DISPLAY_COLUMN_TABLE = "SSPSPDisplayColumn";
	public String SSP_SP_DOMAIN_OU_MAPPING_TABLE = "SSPSPDomainOUs";
	public String SSP_ATTRIBUTE_DETAILS_TABLE = "ADSMAttributeDetails";
	public String SSP_TOTAL_REPORTS = "ADSMTotalReports";
	public String SEARCH_PROFILE_VS_POLICY_MAPPING_TABLE = "SSPSearchProfileVsPolicyMapping";
	
	/**
	 * From here on most values repeat their constant name exactly, e.g. SEARCH_PROFILE_ID is
	 * "SEARCH_PROFILE_ID"; the exceptions are noted where they occur.
	 */
	public String SEARCH_PROFILE_ID = "SEARCH_PROFILE_ID";
	public String ATTRIB_LDAP_NAME = "ATTRIB_LDAP_NAME";
	public String IS_ENABLED = "IS_ENABLED";	
	public String ATTRIB_DISP_NAME = "ATTRIB_DISP_NAME";	
	public String ENABLE_OU_CHART = "ENABLE_OU_CHART";
	public String PRIORITY = "PRIORITY";
	public String OBJECT_ID = "OBJECT_ID";
	public String OBJECT_CLASS = "OBJECT_CLASS";
	public String SEL_DIS_COLS = "SEL_DIS_COLS";
	public String SEL_SEA_CRIS = "SEL_SEA_CRIS";
	public String SEL_DIS_COLS_DET = "SEL_DIS_COLS_DET";
	public String SEL_SEA_CRIS_DET = "SEL_SEA_CRIS_DET";
	public String LDAP_CRITERIA = "LDAP_CRITERIA";
	public String HIDE_DISABLED_USERS = "HIDE_DISABLED_USERS";
	public String SHOW_SAME_FOREST_USERS_ONLY = "SHOW_SAME_FOREST_USERS_ONLY";
	public String ATTRIB_ID = "ATTRIB_ID";
	public String ATTRIB_COLUMN_NAME = "ATTRIB_COLUMN_NAME";
	public String TABLE_NAME = "TABLE_NAME";
	public String RELATIONAL_TYPE = "RELATIONAL_TYPE";
	public String REPORT_ID = "REPORT_ID";
	public String SHOW_JPEGPHOTO = "SHOW_JPEGPHOTO";
	public String IS_DEFAULT_DOMAIN = "IS_DEFAULT_DOMAIN";
	public String REPORT_GENERATION_ID = "REPORT_GENERATION_ID";
	public String REQUEST_PARAMS = "REQUEST_PARAMS";
	public String FILTER_PARAMS = "FILTER_PARAMS";
	public String NAVIGATION_PARAMS = "NAVIGATION_PARAMS";
	public String OBJECT_LDAP_CRITERIA = "OBJECT_LDAP_CRITERIA";
	public String IS_OBJECT_ENABLED = "IS_OBJECT_ENABLED";
	public String ALL_OBJECT_ATTRIBUTES = "ALL_OBJECT_ATTRIBUTES";
	public String DOMAIN_VS_OUS = "DOMAIN_VS_OUS";
	/**
	 * These values are lowercase or camel case and differ from their constant names. String keys
	 * compare case-sensitively, so "searchBy" and "SEARCH_BY" never match, and code must use the
	 * constant rather than its name.
	 */
	public String ACTION = "action";
	public String SEARCH_BY = "searchBy";
	public String SEARCH_TYPE = "searchType";
	public String SEARCH_STRING = "searchString";
	public String ALL_FIELDS = "ALL_FIELDS";
	public String SEARCH_RESULT = "SEARCH_RESULT";
	public String TOTAL_COUNT = "TOTAL_COUNT";
	/**
	 * Lowercase again, e.g. RANGE is "range" and START_INDEX is "startIndex".
	 */
	public String RANGE = "range";
	public String START_INDEX = "startIndex";
	public String SORT_INDEX = "sortIndex";
	public String ASCENDING = "ascending";
	public String GENERATION_ID = "GENERATION_ID";	
	public String DISABLE_PHOTO = "DISABLE_PHOTO";
	public String SHOW_ON_LOGIN_PAGE = "SHOW_ON_LOGIN_PAGE";
	public String DISPLAY_NAME = "DISPLAY_NAME";
	public String SEARCH_COLUMNS = "SEARCH_COLUMNS";
	/**
	 * Another camel-case value among upper-case ones, so the same case rule applies.
	 */
	public String SHOW_RESULT = "showResult";
	public String FILTERED_OBJECT = "FILTERED_OBJECT";
	public String IS_PHOTO_ENABLED = "IS_PHOTO_ENABLED";
	public String IS_COMPLETELY_FETCHED = "IS_COMPLETELY_FETCHED";
	
	/**
	 * The only non-string members; like the rest they are fixed at compile time.
	 */
	public int DEFAULT_START_INDEX = 1;	
	public int DEFAULT_RANGE = 25;
}
