/*
 * Holds the shared string names that server code uses for database tables, column and JSON keys,
 * module names and app-type filters, plus one prebuilt JSON description of the default form
 * sections. Everything is static, so callers read the constants directly without creating an
 * instance. The static initializer runs once when the class is loaded and fills
 * defaultFormFieldSection from the section, key and module constants declared above it, so those
 * constants must keep their current values for the built JSON to match what readers look up.
 */
package com.calvodex.idmf.fw.iamapps.server;

import org.json.JSONException;
import org.json.JSONObject;

public class IDMConstants {
	
	/**
	 * The constants from here through the directory types entry are table names, each ending in a
	 * distinct suffix, which keeps lookups by name unambiguous.
	 */
	public static final String IDM_MODULES = "IDMFModules";
	
	public static final String IDM_APPLICATIONS_TABLE = "IDMFApplications";
	
	public static final String IDM_APPLICATIONS_PROP_TABLE = "IDMFApplicationProps";
	
	public static final String IDM_APPLICATIONS_CONF_TABLE = "IDMFAppConfig";
	
	public static final String IDM_APPLICATIONS_CONF_PARAMS_TABLE = "IDMFAppConfigParams";
	
	public static final String IDM_APPLICATIONS_CATEGORY_TABLE = "IDMFApplicationsCategory";
	
	public static final String IDM_APPLICATIONS_UI_FIELD_TABLE = "IDMFApplicationsUIFields";
	
	public static final String IDM_SAML_PROPS_TABLE = "IDMFSamlProps";
	
	public static final String IDM_PWD_SYNC_PROPS_TABLE = "IDMFPasswordSyncProps";
	
	public static final String IDM_SAML_CONFIG_PROPS_TABLE = "IDMFSamlConfigProps";
	
	public static final String IDM_DIR_ATTRIB_MAPPING = "IDMFDirectoryAttributeMapping";
	
	public static final String IDM_APP_ACC_MAPPING = "IDMFAppConfigAccLinkSettings";
	
	public static final String IDM_SAML_RESPONSE_ATTR_TABLE = "IDMFSAMLResponseAttributeMapping";
	
	public static final String IDM_AD_ATTRIBUTES = "IDMFADAttributes";
	
	public static final String IDM_DIRECTORY_TYPES_TABLE = "IDMFDirectoryTypes";
	
	/**
	 * Module names; the same two values are written into the MODULE_NAME entry of each default
	 * form section built below, so renaming one changes the JSON too.
	 */
	public static final String IDM_MODULE_SSO = "SSO";
	
	public static final String IDM_MODULE_PASSWORD_SYNC = "PASSWORD_SYNC";
	
	/**
	 * Column or key names shared by queries and JSON payloads; the value is the exact upper-case
	 * text, so it must match the stored schema character for character.
	 */
	public static final String IDM_APP_CONFIG_ID = "APP_CONFIG_ID";
	
	public static final String IDM_APP_ID = "APP_ID";

	public static final String IDM_APP_NAME = "APP_NAME";
	
	public static final String IDM_MODULE_ID = "MODULE_ID";
	
	public static final String IDM_MODULE_NAME = "MODULE_NAME";
	
	public static final String IDM_MODULE_DISPLAY_NAME = "MODULE_DISPLAY_NAME";
	
	public static final String IDM_MODULE_BIT = "MODULE_BIT";
	
	public static final String IDM_MODULE_PRIORITY = "MODULE_PRIORITY";
	
	public static final String IDM_PROPS_TABLE = "PROPS_TABLE_NAME";
	
	public static final String IDM_CATEGORY_ID = "CATEGORY_ID";
	
	public static final String IDM_APP_FIELD_ID = "FIELD_ID"; 
	
	public static final String IDM_APP_FIELD_NAME = "FIELD_NAME"; 
	
	public static final String IDM_APP_FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME"; 
	
	public static final String IDM_APP_FIELD_TYPE = "FIELD_TYPE"; 
	
	public static final String IDM_APP_FIELD_FOR = "FIELD_FOR"; 
	
	public static final String IDM_APP_FIELD_VALUE = "FIELD_VALUE";
	
	/**
	 * Equal in value to IDM_IS_ENABLED and IS_ENABLED, so all three read or write the same key and
	 * can replace one another.
	 */
	public static final String IDM_APP_FIELD_IS_ENABLED = "IS_ENABLED"; 
	
	public static final String IDM_APP_FIELD_IS_MANDATORY = "IS_MANDATORY";
	
	public static final String IDM_APP_FIELD_IS_SECURED = "IS_SECURED";
	
	public static final String IDM_APP_FIELD_TOOL_TIP = "FIELD_TOOL_TIP";
	
	public static final String IDM_APP_FIELD_PLACE_HOLDER = "FIELD_PLACE_HOLDER";
	
	public static final String FREEZE_CONTAINER = "FREEZE_CONTAINER";
	
	public static final String IDM_ICON_STYLE = "ICON_STYLE";
	
	public static final String IDM_APPLICATION_NAME = "APPLICATION_NAME";
	
	/**
	 * Same text as DESCRIPTION further down; either constant addresses the same key.
	 */
	public static final String IDM_DESC = "DESCRIPTION";
	
	public static final String IDM_IS_ENABLED = "IS_ENABLED";
	
	public static final String IDM_DISPLAY_NAME = "DISPLAY_NAME";
	
	public static final String IDM_APP_CONFIG_CREATION_TIME = "CREATION_TIME";
	
	public static final String IDM_APP_CONFIG_MODIFIED_TIME = "MODIFIED_TIME";
	
	public static final String IDM_SP_BIG_ICON = "SP_BIG_ICON";
	
	public static final String IDM_SP_SMALL_ICON = "SP_SMALL_ICON";
	
	public static final String IDM_PARAM_NAME ="PARAM_NAME";
	
	public static final String IDM_PARAM_VALUE = "PARAM_VALUE";
	
	public static final String IDM_FIELD_SUPPORTED_FOR = "SUPPORTED_FOR";
	
	public static final String IDM_IS_CUSTOM_APP = "IS_CUSTOM_APP";
	
	public static final String IDM_IS_FORMATTED_FINGERPRINT = "IS_FORMATTED_FINGERPRINT";
	
	public static final String IDM_SAML_URL = "SAML_URL";
	
	/**
	 * Named without the IDM_ prefix, but used the same way as the other key names here.
	 */
	public static final String SUPPORTED_MODULES_BIT = "SUPPORTED_MODULES_BIT";
	
	public static final String IDM_DOMAIN_NAME = "DOMAIN_NAME";
	
	public static final String IDM_HOST_NAME = "HOST_NAME";
	
	public static final String EXCLUDE_DOMAIN_NAME = "EXCLUDE_DOMAIN_NAME_BY_DEF";
	
	public static final String MODULES = "MODULES";
	
	public static final String ATTRIB_REQ_SAML_RESPONSE = "ATTRIB_REQ_SAML_RESPONSE";
	
	public static final String SHA_METHOD = "SHA_METHOD";
	
	public static final String SIGNED_SAML_RESPONSE = "SIGNED_SAML_RESPONSE";
	
	public static final String SIGNED_SAML_ASSERTION = "SIGNED_SAML_ASSERTION";
	
	public static final String IS_IDP_INITIATED_FLOW = "IS_IDP_INITIATED_FLOW";
	
	public static final String DEF_DIR_ATTRIB_MAPPING = "DEFAULT_DIR_ATTRIB_MAPPING";
	
	public static final String DEF_APP_ATTRIB_LIST = "DEF_APP_ATTRIB_LIST";
	
	public static final String IDM_FORM_FIELDS = "FORM_FIELDS";
	
	public static final String IDM_FORM_SECTIONS = "FORM_SECTIONS";
	
	public static final String IDM_DIRECTORY_TYPE_ID = "DIRECTORY_TYPE_ID";
	
	public static final String IDM_DIRECTORY_TAG_NAME = "TAG_NAME";
	
	public static final String IDM_ATTRIBUTE_HANDLER_CLASS = "ATTRIBUTE_HANDLER_CLASS";
	
	public static final String IDM_ATTRIBUTE_ID = "ATTRIBUTE_ID";
	
	public static final String IDM_ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
	
	public static final String IDM_ATTR_DATA_TYPE = "DATA_TYPE";
	
	public static final String IDM_ATTR_OBJECT_TYPE = "OBJECT_TYPE";
	
	public static final String IDM_APP_ATTRIBUTE_NAME = "APP_ATTRIBUTE_NAME";
	
	public static final String PRIORITY = "PRIORITY";
	
	public static final String IDM_TARGET_ATTRIBUTE_NAME = "TARGET_ATTRIBUTE_NAME";
	
	public static final String IS_AUTO_LINKING_ENABLED = "IS_AUTO_LINKING_ENABLED";
	
	public static final String INCLUDE_DOMAIN_NAME = "INCLUDE_DOMAIN_NAME";
	
	public static final String PROVIDER_NAME = "PROVIDER_NAME";
	
	public static final String IDM_AUTH_MODE = "AUTH_MODE";
	
	/**
	 * Lower-case values, unlike the upper-case column keys, which keeps these app-type filters
	 * apart from key names; ALL_APPS selects no single type.
	 */
	public static final String PWD_SYNC_APPS_TYPE = "pwdsync";
	
	public static final String SSO_APPS_TYPE = "sso";
	
	public static final String ALL_APPS = "all";
	
	public static final String CUSTOM_SSO_TYPE = "customSSO";
	
	public static final String TITLE = "TITLE";
	
	/**
	 * TITLE, DESCRIPTION, IS_ENABLED and ENABLE_DISP_TXT are the four per-section keys in
	 * defaultFormFieldSection, alongside MODULE_NAME.
	 */
	public static final String DESCRIPTION = "DESCRIPTION";
	
	public static final String IS_ENABLED = "IS_ENABLED";
	
	public static final String ENABLE_DISP_TXT = "ENABLE_DISP_TXT";
	
	/**
	 * Section ids are strings because they serve as JSON object keys: "1" holds the SSO section
	 * and "2" the password sync section.
	 */
	public static final String DEFAULT_SSO_FORM_SECTION = "1";
	
	public static final String DEFAULT_PASSWORD_SYNC_FORM_SECTION = "2";
	
	/**
	 * Set once by the static block and shared by every caller; any change made to this object
	 * through the reference is seen everywhere that reads it.
	 */
	public static JSONObject defaultFormFieldSection = null;
	
	/*
	 * Section 1 --> SSO
	 * Section 2 --> Password Sync
	 */
	
	static {
		// If parsing throws JSONException it is caught and dropped, so the field then keeps its
		// initial null and readers get null instead of an object.
		try {
			// Built by concatenation so the keys come from the constants; the result has two
			// entries, "1" with MODULE_NAME "SSO" and "2" with MODULE_NAME "PASSWORD_SYNC", each
			// also carrying TITLE, DESCRIPTION, IS_ENABLED set to false and ENABLE_DISP_TXT with
			// its own dotted text value.
			defaultFormFieldSection = new JSONObject("{\""+DEFAULT_SSO_FORM_SECTION+"\":{"
					+"\""+TITLE+"\":\"idm.iamapps.app_config.title.sso\","
					+"\""+DESCRIPTION+"\":\"idm.iamapps.app_config.title.sso_desc\","
					+"\""+IS_ENABLED+"\":false,"
					+"\""+IDM_MODULE_NAME+"\":\""+IDM_MODULE_SSO+"\","
					+"\""+ENABLE_DISP_TXT+"\":\"idm.iamapps.app_config.enable.sso_text\","
					+ "},"
					+"\""+DEFAULT_PASSWORD_SYNC_FORM_SECTION+"\":{"+
					"\""+TITLE+"\":\"idm.iamapps.app_config.title.pwdsync\","
					+"\""+DESCRIPTION+"\":\"idm.iamapps.app_config.title.sync_desc\","
					+"\""+IS_ENABLED+"\":false,"
					+"\""+IDM_MODULE_NAME+"\":\""+IDM_MODULE_PASSWORD_SYNC+"\","
					+"\""+ENABLE_DISP_TXT+"\":\"idm.iamapps.app_config.enable.sync_text\","
					+ "},"
					+ "}");

		}catch (JSONException js) {}
		
	}										
}
