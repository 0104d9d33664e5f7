/*
 * Defines the shared string keys and numbers for directory search. They cover table names, column
 * names within those tables, keys for parameters and results, and paging defaults. Interface
 * fields are implicitly public, static and final, so implementing classes can use them without
 * qualification. The values mix upper-case and camelCase spellings, and Java string comparison is
 * case-sensitive, so any lookup must use the exact value.
 */
package com.calvodex.adssp.server.directorysearch;

public interface DirectorySearchConstants
{

	/**
	 * In these table-name constants, and in SSP_TOTAL_REPORTS, the value differs from the constant
	 * name. When tracing where a table is used, search by both the name and the value.
	 */
	public static final String SEARCH_PROFILE_TABLE = "ADSMSearchProfile";
	public static final String SSPSP_OBJECTS_TABLE = "SSPSPObjects";
	public static final String SSPSP_SEARCH_CRIT_TABLE = "SSPSPSearchCriteria";
	public static final String SSPSP_DISPLAY_COLUMN_TABLE = "SSPSPDisplayColumn";
	public static final String SSP_SP_DOMAIN_OU_MAPPING_TABLE = "SSPSPDomainOUs";
	public static final String SSP_ATTRIBUTE_DETAILS_TABLE = "ADSMAttributeDetails";
	public static final String SSP_TOTAL_REPORTS="ADSMTotalReports";

	//Search Profile Table Coloumn

	public static final String SEARCH_PROFILE_ID = "SEARCH_PROFILE_ID";

	//Attribute Table Coloumn

	public static final String ATTRIB_LDAP_NAME = "ATTRIB_LDAP_NAME";
	/**
	 * IS_ENABLED and IS_OBJECT_ENABLED are separate keys with different values, so one cannot
	 * stand in for the other.
	 */
	public static final String IS_ENABLED = "IS_ENABLED";

	public static final String ATTRIB_DISP_NAME = "ATTRIB_DISP_NAME";

	//Object Display column

	public static final String ENABLE_OU_CHART = "ENABLE_OU_CHART";
	public static final String PRIORITY = "PRIORITY";
	/**
	 * OBJECT_ID and OBJECT_CLASS sit under the display-column heading, but the code does not tie
	 * them to any one table.
	 */
	public static final String OBJECT_ID = "OBJECT_ID";
	public static final String OBJECT_CLASS = "OBJECT_CLASS";

	/**
	 * These two keys and their _DET counterparts differ only by a suffix. Using the wrong one
	 * silently misses data rather than failing.
	 */
	public static final String SEL_DIS_COLS = "SEL_DIS_COLS";
	public static final String SEL_SEA_CRIS = "SEL_SEA_CRIS";

	public static final String SEL_DIS_COLS_DET = "SEL_DIS_COLS_DET";
	public static final String SEL_SEA_CRIS_DET = "SEL_SEA_CRIS_DET";

	/**
	 * LDAP_CRITERIA and OBJECT_LDAP_CRITERIA are distinct strings, so values stored under one are
	 * not found under the other.
	 */
	public static final String LDAP_CRITERIA = "LDAP_CRITERIA";
	public static final String HIDE_DISABLED_USERS = "HIDE_DISABLED_USERS";
	public static final String SHOW_SAME_FOREST_USERS_ONLY = "SHOW_SAME_FOREST_USERS_ONLY";

	public static final String ATTRIB_ID = "ATTRIB_ID";
	public static final String ATTRIB_COLUMN_NAME = "ATTRIB_COLUMN_NAME";

	public static final String TABLE_NAME = "TABLE_NAME";

	public static final String RELATIONAL_TYPE = "RELATIONAL_TYPE";

	public static final String REPORT_ID = "REPORT_ID";
	public static final String SHOW_JPEGPHOTO = "SHOW_JPEGPHOTO";

	public static final String IS_DEFAULT_DOMAIN = "IS_DEFAULT_DOMAIN";

	public static final String REPORT_GENERATION_ID = "REPORT_GENERATION_ID";

	public static final String REQUEST_PARAMS="REQUEST_PARAMS";

	public static final String FILTER_PARAMS = "FILTER_PARAMS";
	public static final String NAVIGATION_PARAMS = "NAVIGATION_PARAMS";
	
	public static final String OBJECT_LDAP_CRITERIA = "OBJECT_LDAP_CRITERIA";
	public static final String IS_OBJECT_ENABLED = "IS_OBJECT_ENABLED";
	
	public static final String ALL_OBJECT_ATTRIBUTES = "ALL_OBJECT_ATTRIBUTES";
	
	public static final String DOMAIN_VS_OUS = "DOMAIN_VS_OUS";

	
	/**
	 * These values are camelCase, unlike most keys here. For example, "searchBy" never matches
	 * "SEARCHBY" or "SEARCH_BY".
	 */
	public static final String ACTION="action";
	public static final String SEARCH_BY="searchBy";
	public static final String SEARCH_TYPE="searchType";
	public static final String SEARCH_STRING="searchString";
	
	public static final String ALL_FIELDS = "ALL_FIELDS";
	
	public static final String SEARCH_RESULT="SEARCH_RESULT";
	public static final String TOTAL_COUNT="TOTAL_COUNT";
	
	/**
	 * The paging keys are camelCase, while GENERATION_ID beside them is upper case.
	 */
	public static final String RANGE="range";
	public static final String START_INDEX="startIndex";
	public static final String SORT_INDEX="sortIndex";
	public static final String ASCENDING="ascending";
	public static final String GENERATION_ID="GENERATION_ID";
	
	public static final String DISABLE_PHOTO="DISABLE_PHOTO";
	public static final String SHOW_ON_LOGIN_PAGE = "SHOW_ON_LOGIN_PAGE";
	public static final String DISPLAY_NAME="DISPLAY_NAME";
	public static final String SEARCH_COLUMNS="SEARCH_COLUMNS";
	/**
	 * SHOW_RESULT holds "showResult", whose spelling differs from the upper-case key names around
	 * it.
	 */
	public static final String SHOW_RESULT="showResult";
	
	public static final String FILTERED_OBJECT="FILTERED_OBJECT";
	
	public static final String IS_PHOTO_ENABLED="IS_PHOTO_ENABLED";
	
	/**
	 * These two are the only int constants here; every other constant is a String. The start
	 * default is 1 and the range default is 25.
	 */
	public static final int DEFAULT_START_INDEX = 1;
	public static final int DEFAULT_RANGE = 25;
	
	/**
	 * IS_COMPLETELY_FETCHED follows the upper-case, underscore naming like most keys here.
	 */
	public static final String IS_COMPLETELY_FETCHED="IS_COMPLETELY_FETCHED";
}
