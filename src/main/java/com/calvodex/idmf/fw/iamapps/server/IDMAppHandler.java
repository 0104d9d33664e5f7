/*
 * Reads and writes the identity-management application catalogue kept in persistence tables. This
 * covers the shipped applications, their categories and modules, the UI form fields,
 * per-application properties, and each configured instance with its parameters and SAML settings.
 * Read paths such as getApplications fan out per application into getModulesList,
 * getSuppportedModData, getFormFieldList and getFieldData, and build resource objects with type,
 * id, attributes and relationships. Write paths create or update a custom SAML application
 * (addOrUpdateCustomAppData) and a configured instance (addOrUpdateConfigDetails), which splits
 * incoming parameters between IDMFAppConfig, IDMFSamlConfigProps and IDMFAppConfigParams. Module
 * membership is a bit mask throughout, and the static flags are read from IDMFModules when the
 * class loads. Most methods log failures and return null, false or an empty result instead of
 * throwing.
 */
package com.calvodex.idmf.fw.iamapps.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.JSONAPIUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.i18n.IDMI18NHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLConstants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents the Identity Management applications support
 */
public class IDMAppHandler extends IDMConstants {

    private static Logger logger = Logger.getLogger("IDMFLogger");
    
    /**
     * Both flags are looked up in IDMFModules by module name during class initialisation, so that
     * table must be readable before this class is first used. The sums below unbox them, so each
     * lookup has to return a value.
     */
    public static final Long SSO_MODULE_FLAG = getModuleBitValue("SSO");
    public static final Long PWD_SYNC_MODULE_FLAG = getModuleBitValue("PASSWORD_SYNC");
    /**
     * Zero is the SUPPORTED_FOR stored with a configuration parameter when no matching _FIELD_FOR
     * entry is supplied.
     */
    public static final Long ALL_MODULE_FLAG = 0l;
    public static final Long BOTH_SSO_SYNC = (SSO_MODULE_FLAG + PWD_SYNC_MODULE_FLAG);
    /**
     * Applications are listed for a module by exact IN match of SUPPORTED_MODULES_BIT against
     * these arrays: either that module alone, or SSO and password sync together. A stored mask
     * holding any other combination of bits is not matched.
     */
    public static final Long[] SSO_MODULE_SUPPORTED_BIT = new Long[]{SSO_MODULE_FLAG, (SSO_MODULE_FLAG + PWD_SYNC_MODULE_FLAG)};
    public static final Long[] PWD_SYNC_MODULE_SUPPORTED_BIT = new Long[]{PWD_SYNC_MODULE_FLAG, (SSO_MODULE_FLAG + PWD_SYNC_MODULE_FLAG)};
    

    /**
     * Builds the list of non-custom applications, narrowed by appType "sso" or "pwdsync"; any
     * other value applies no module filter. Each entry carries its supported modules, grouped form
     * sections, links to its configurations and, for two named applications, an error message key.
     * Returns null when nothing matches or the query fails (a null appType included). An exception
     * while building one entry stops the loop and returns the entries already added.
     */
    public static JSONArray getApplications(String appType) {
        String TYPE = IDMResources.ResourceType.IDM_APP.getResType();
        JSONArray data = null;
        ArrayList tablesList = new ArrayList();
        tablesList.add("IDMFApplications");
        tablesList.add("IDMFApplicationProps");
        Criteria appsCrit = null;
        boolean[] isLeftJoins = new boolean[tablesList.size()];
        // Every join flag is true, so IDMFApplicationProps is left-joined to IDMFApplications.
        Arrays.fill(isLeftJoins, true);
        try {
            appsCrit = new Criteria(Column.getColumn("IDMFApplicationProps", "IS_CUSTOM_APP"), false, QueryConstants.EQUAL);
            if (appType.equals("sso"))
            {
            	appsCrit=appsCrit.and(new Criteria(Column.getColumn("IDMFApplicationProps", "SUPPORTED_MODULES_BIT"),SSO_MODULE_SUPPORTED_BIT,QueryConstants.IN));
            }
            else if(appType.equals("pwdsync"))
            {
            	appsCrit=appsCrit.and(new Criteria(Column.getColumn("IDMFApplicationProps", "SUPPORTED_MODULES_BIT"),PWD_SYNC_MODULE_SUPPORTED_BIT,QueryConstants.IN));
            }
            SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, appsCrit);
            
            DataObject appsDo = CommonUtil.getPersistence().get(query);
            if (!appsDo.isEmpty()) {
                data = new JSONArray();

                Iterator it = appsDo.getRows("IDMFApplications");
                IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
                // The module list is read once and reused for every application in the loop.
                JSONArray allModuleList = getModulesList();
                while (it.hasNext()) {
                    JSONObject appsModelData = new JSONObject();
                    appsModelData.put("type", TYPE);

                    Row appsRow = (Row) it.next();
                    String appName = (String) appsRow.get("APP_NAME");
                    Long appId = (Long) appsRow.get("APP_ID");
                    appsModelData.put("id", appId);

                    JSONObject appDetails = new JSONObject();
                    appDetails.put("APP_NAME", appName);
                    appDetails.put("ICON_STYLE", appsRow.get("ICON_STYLE"));
                    appDetails.put("DISPLAY_NAME", appsRow.get("DISPLAY_NAME"));
                    appDetails.put("CATEGORY_ID", appsRow.get("CATEGORY_ID"));

                    // The props row is fetched again per application instead of being taken from
                    // the joined result; getFirstRow expects one to exist.
                    Criteria appPropsCrit = new Criteria(Column.getColumn("IDMFApplicationProps", "APP_ID"), (Long) appsRow.get("APP_ID"), QueryConstants.EQUAL);
                    DataObject appPropsDo = CommonUtil.getPersistence().get("IDMFApplicationProps", appPropsCrit);
                    Row appPropsRow = appPropsDo.getFirstRow("IDMFApplicationProps");
                    Long suppModuleBit = (Long) appPropsRow.get("SUPPORTED_MODULES_BIT");
                    // MODULES_LIST is filled first because getFormFieldList receives it on the
                    // next lines to add a section per supported module.
                    appDetails.put("MODULES_LIST", getSuppportedModData(suppModuleBit, allModuleList));
                    // FORM_FIELDS is stored as a JSON string; a null or malformed value throws
                    // here and ends the listing.
                    JSONObject formFields = new JSONObject((String) appPropsRow.get("FORM_FIELDS"));
                    appDetails.put("FORM_SECTIONS", getFormFieldList(formFields,appName,appDetails.optJSONArray("MODULES_LIST")));
                    JSONArray appRel = null;
                    Criteria configuredAppsCrit = new Criteria(Column.getColumn("IDMFAppConfig", "APP_ID"), appId, QueryConstants.EQUAL);
                    DataObject configuredAppsDo = CommonUtil.getPersistence().get("IDMFAppConfig", configuredAppsCrit);
                    // Each IDMFAppConfig row for this application becomes a resource identifier.
                    // appRel stays null when there are none, so no relationships key is added.
                    if (!configuredAppsDo.isEmpty()) {
                        Iterator<Row> configuredApps = configuredAppsDo.getRows("IDMFAppConfig");
                        while (configuredApps.hasNext()) {
                            Row configRow = configuredApps.next();
                            if (appRel == null) {
                                appRel = new JSONArray();
                            }
                            appRel.put(JSONAPIUtil.getResourceIdentifierObject(IDMResources.ResourceType.IDM_APP_CONFIGURATION.getResType(), configRow.get("APP_CONFIG_ID").toString()));
                        }
                    }
                    if (appRel != null) {
                        JSONObject rel = new JSONObject();
                        rel.put("CONFIGURED_APPS", JSONAPIUtil.getResourceObject(appRel));
                        appDetails.put("relationships", rel);
                    }
                    // For sapnetweaver an error key is set only when the SAP connector classes
                    // cannot be loaded. For ad the key reports a domain-list error, or fewer than
                    // two domains, and is an empty string otherwise; for example, one domain in
                    // OPTIONS gives length 1 < 2 and the need_two_domain key.
                    if (appName.equalsIgnoreCase("sapnetweaver") && !isSAPApiExists()) {
                        appDetails.put("ERROR_MESSAGE", "ads.iamapps.config.sapnetweaver.alert.no_sap_api_found");
                    } else if (appName.equalsIgnoreCase("ad")) {
                        JSONObject domainDetails = idmApplicationsImpl.getMultiADDomainList();
                        JSONObject domains = domainDetails.optJSONObject("OPTIONS");
                        String errorMsg = "";
                        if (domainDetails.optBoolean("HAS_ERROR")) {
                            errorMsg = "ads.nonad.pwdsync.activedirectory.need_super_admin";
                        } else if (domains == null || domains.length() < 2) {
                            errorMsg = "ads.nonad.pwdsync.activedirectory.need_two_domain";
                        }
                        appDetails.put("ERROR_MESSAGE", errorMsg);
                    }

                    appsModelData.put("attributes", appDetails);
                    data.put(appsModelData);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return data;
    }
    
    /**
     * Lists categories, each with its IDMFApplicationsCategory columns as attributes and a
     * CATEGORY_APPS relationship to its applications. Returns an empty array when nothing is found
     * and null on exception.
     */
    public static JSONArray getIDMAppCategories()
    {
    	 String TYPE = IDMResources.ResourceType.IDM_APP_CATEGORY.getResType();
    	 JSONArray appCategories=new JSONArray();
    	 ArrayList<String> tablesList=new ArrayList<String>();
    	 tablesList.add("IDMFApplicationsCategory");
    	 tablesList.add("IDMFApplications");
    	 try
    	 {
    		boolean[] isLeftJoins = new boolean[tablesList.size()];
    	    // All join flags are false, so the applications table is not left-joined to the
    	    // categories.
    	    Arrays.fill(isLeftJoins, false);
    	    SelectQuery query=QueryConstructor.get(tablesList, isLeftJoins,(Criteria) null);
    	    DataObject appCategoryDo=CommonUtil.getPersistence().get(query);
    	    if (!appCategoryDo.isEmpty()) {
    	    	Iterator<Row> itrCategory=appCategoryDo.getRows("IDMFApplicationsCategory");
    	    	while(itrCategory.hasNext())
    	    	{
    	    		 JSONObject categoryModelData = new JSONObject();
                     categoryModelData.put("type", TYPE);

                     Row catRow=itrCategory.next();
                     categoryModelData.put("id", catRow.get("CATEGORY_ID"));
                     categoryModelData.put("attributes", JSONUtil.rowToJSON(catRow));
                     JSONArray appRel = null;
                     // Applications are filtered in memory from the DataObject already fetched, by
                     // CATEGORY_ID, so no query runs per category.
                     Iterator<Row> categoryApps=appCategoryDo.getRows("IDMFApplications",new Criteria(Column.getColumn("IDMFApplications", "CATEGORY_ID"), catRow.get("CATEGORY_ID"), QueryConstants.EQUAL));
                     while(categoryApps.hasNext())
                     {
                    	 Row appRow=categoryApps.next();
                    	
                    	 if (appRel == null) {
                             appRel = new JSONArray();
                         }
                    	 appRel.put(JSONAPIUtil.getResourceIdentifierObject(IDMResources.ResourceType.IDM_APP.getResType(), appRow.get("APP_ID").toString()));
                     }
                     if (appRel != null) {
                         JSONObject rel = new JSONObject();
                         rel.put("CATEGORY_APPS", JSONAPIUtil.getResourceObject(appRel));
                         categoryModelData.put("relationships", rel);
                     }
                     
    	    		appCategories.put(categoryModelData);
    	    	}
    	    }
    	    return appCategories;
    	 }
    	 catch(Exception e)
    	 {
    		 logger.log(Level.INFO,"",e);
    	 }
    	 return null;
    }

    /**
     * Groups an application's FORM_FIELDS definition into sections keyed by FIELD_FOR. The input
     * must use keys "1" to "n" with no gaps: with n entries the loop reads exactly those keys. A
     * missing key throws, which is logged and leaves the sections built so far. Field order within
     * a section follows the numeric key order.
     */
    public static JSONObject getFormFieldList(JSONObject fieldMappingObj,String appName,JSONArray modulesList) {
        JSONObject fieldObj = new JSONObject();
        try {
            int totalFields = fieldMappingObj.length();
            for (int i = 1; i <= totalFields; i++) {
                JSONObject dispFieldObj = fieldMappingObj.getJSONObject(Integer.toString(i));
                JSONObject eachFieldProp = getFieldData(dispFieldObj,appName);
    			String fieldFor = eachFieldProp.getString("FIELD_FOR");
            	if(!fieldObj.has(fieldFor) ) {
                	JSONObject eachFieldSection = new JSONObject();
            		// Section headings come from defaultFormFieldSection only when it has an entry
            		// for this FIELD_FOR; otherwise the section holds just its FORM_FIELDS array.
            		if(defaultFormFieldSection.has(fieldFor)){
            			fillCommonFormSectionDetails(eachFieldSection, fieldFor);
            		}
            		eachFieldSection.put("FORM_FIELDS", new JSONArray());
            		fieldObj.put(fieldFor, eachFieldSection);
            	}
            	JSONObject eachFieldSection = fieldObj.getJSONObject(fieldFor);
            	JSONArray prevFieldArr = eachFieldSection.getJSONArray("FORM_FIELDS");
            	prevFieldArr.put(eachFieldProp);
            	eachFieldSection.put("FORM_FIELDS", prevFieldArr);
            	fieldObj.put(fieldFor, eachFieldSection);
            }
            // Each supported module gets an empty section keyed by its MODULE_BIT if no field
            // created one, so the form still shows that module; the ad application is excluded.
            // The match works because MODULE_BIT arrives as a string, like FIELD_FOR. For example,
            // a module with bit 2 and no field whose FIELD_FOR is "2" yields an empty section "2".
            if(modulesList != null && !appName.equalsIgnoreCase("ad")){
	            for(int i=0;i<modulesList.length();i++){
	            	JSONObject module = modulesList.getJSONObject(i);
	            	String sectionId = module.getString("MODULE_BIT");
	            	if(!fieldObj.has(sectionId)) {
	            		JSONObject sectionObject = new JSONObject();
	            		fillCommonFormSectionDetails(sectionObject, sectionId);
	            		sectionObject.put("FORM_FIELDS", new JSONArray());
	            		fieldObj.put(sectionId,sectionObject);
	            	}
	            }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return fieldObj;
    }
    
    /**
     * Copies the heading, description, enable flags and module name for sectionId from
     * defaultFormFieldSection, and resolves that module name to its bit with a database lookup.
     * FREEZE_CONTAINER is empty for an enabled section and "freeze white" for a disabled one. A
     * missing sectionId or key is logged and leaves only the values copied before it.
     */
    public static void fillCommonFormSectionDetails(JSONObject formSectionObject, String sectionId) {
        try {
        	formSectionObject.put("TITLE", defaultFormFieldSection.getJSONObject(sectionId).getString("TITLE"));
        	formSectionObject.put("DESCRIPTION", defaultFormFieldSection.getJSONObject(sectionId).getString("DESCRIPTION"));
        	formSectionObject.put("IS_ENABLED", defaultFormFieldSection.getJSONObject(sectionId).getBoolean("IS_ENABLED"));
        	formSectionObject.put("ENABLE_DISP_TXT", defaultFormFieldSection.getJSONObject(sectionId).getString("ENABLE_DISP_TXT"));
        	formSectionObject.put("MODULE_NAME", defaultFormFieldSection.getJSONObject(sectionId).getString("MODULE_NAME"));
        	formSectionObject.put("SUPPORTED_MODULES_BIT", getModuleBitValue(defaultFormFieldSection.getJSONObject(sectionId).getString("MODULE_NAME")));
        	formSectionObject.put("FREEZE_CONTAINER", (defaultFormFieldSection.getJSONObject(sectionId).getBoolean("IS_ENABLED"))?"":"freeze white");	
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
    	
    }

    /**
     * Merges one per-application field definition with its row in IDMFApplicationsUIFields,
     * matched by FIELD_NAME. The per-application flags default to enabled, mandatory and not
     * secured, and FIELD_FOR defaults to "0". Returns null when any step fails, for example when
     * no UI row exists for the name.
     */
    public static JSONObject getFieldData(JSONObject fieldObj,String appName) {
        try {
            Criteria fieldCrit = new Criteria(Column.getColumn("IDMFApplicationsUIFields", "FIELD_NAME"), fieldObj.getString("FIELD_NAME"), QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFApplicationsUIFields", fieldCrit);
            JSONObject fieldData = JSONUtil.getTableFirstRowAsJSON(dataObj, "IDMFApplicationsUIFields");
            fieldData.put("FIELD_FOR", fieldObj.optString("FIELD_FOR", "0"));
            fieldData.put("IS_ENABLED", fieldObj.optBoolean("IS_ENABLED", true));
            fieldData.put("IS_MANDATORY", fieldObj.optBoolean("IS_MANDATORY", true));
            fieldData.put("IS_SECURED", fieldObj.optBoolean("IS_SECURED", false));
            // The per-application display name wins when present. When neither side has one,
            // getString throws and the method returns null.
            if (fieldObj.has("FIELD_DISPLAY_NAME") || !fieldData.has("FIELD_DISPLAY_NAME")) {
                fieldData.put("FIELD_DISPLAY_NAME", fieldObj.getString("FIELD_DISPLAY_NAME"));
            }
            fieldData.put("FIELD_TOOL_TIP", fieldObj.optString("FIELD_TOOL_TIP", ""));
            fieldData.put("FIELD_PLACE_HOLDER", fieldObj.optString("FIELD_PLACE_HOLDER", ""));
            if (fieldObj.has("FIELD_VALUE")) {
                fieldData.put("FIELD_VALUE", fieldObj.getString("FIELD_VALUE"));
            }
            // For the ad application, the DOMAIN_NAME field is forced to type 2 and filled with
            // the multi-domain list from the applications implementation.
            if (appName.equalsIgnoreCase("ad") && fieldData.getString("FIELD_NAME").equalsIgnoreCase("DOMAIN_NAME")) {
            	fieldData.put("FIELD_TYPE", 2L);
                fieldData.put("FIELD_VALUE", IDMAPIFactory.getInstance().getIdmApplicationsImpl().getMultiADDomainList());
            }
            Long fieldType = fieldData.getLong("FIELD_TYPE");
            // Types 2 and 4 keep FIELD_VALUE as a JSON string holding SELECTED_VALUE and OPTIONS,
            // and it is parsed into an object here. Type 2 OPTIONS is a JSON object in string
            // form. Type 4 OPTIONS is an array whose items are themselves JSON strings, each
            // parsed into an object.
            if (fieldType == 2L || fieldType == 4L) {
                JSONObject fieldValue=new JSONObject();
                JSONObject fieldValueFormat=new JSONObject(fieldData.getString("FIELD_VALUE"));
                fieldValue.put("SELECTED_VALUE", fieldValueFormat.optString("SELECTED_VALUE",null));
                if(fieldType == 2L){
                	fieldValue.put("OPTIONS", new JSONObject(fieldValueFormat.getString("OPTIONS")));
                }else if(fieldType == 4L){
                	JSONArray optArr = new JSONArray();
                	JSONArray options = new JSONArray(fieldValueFormat.getString("OPTIONS"));
                	for(int i=0;i< options.length();i++){
                		optArr.put(new JSONObject(options.getString(i)));
                	}
                	fieldValue.put("OPTIONS", optArr);
                }
                fieldData.put("FIELD_VALUE", fieldValue);
            }
            if (fieldType == 3L) {
                // Type 3 turns the stored value into a boolean; getBoolean also accepts the
                // strings "true" and "false".
                fieldData.put("FIELD_VALUE", fieldData.getBoolean("FIELD_VALUE"));
            }
            if (fieldType == 5L) {
                // Type 5 takes ACCEPT and IS_BINARY from the per-application definition, which
                // give an empty string and false when absent.
                fieldData.put("ACCEPT", fieldObj.optString("ACCEPT"));
                fieldData.put("IS_BINARY", fieldObj.optBoolean("IS_BINARY"));
            }
            // Secured fields go out with an empty value whatever the type handling above produced,
            // so this step has to stay last.
            if (fieldData.getBoolean("IS_SECURED")) {
                fieldData.put("FIELD_VALUE", "");
            }
            return fieldData;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return null;
    }

    /**
     * Collects FIELD_NAME of each entry flagged IS_SECURED, walking keys "1" to "n" like
     * getFormFieldList; a gap ends the walk with the names found so far.
     */
    public static ArrayList getSecuredFieldNames(JSONObject fieldData) {
        ArrayList<String> secFieldNames = new ArrayList<String>();
        try {
            int totalFields = fieldData.length();
            for (int i = 1; i <= totalFields; i++) {
                JSONObject fieldObj = fieldData.getJSONObject(Integer.toString(i));
                Boolean isSecuredField = fieldObj.optBoolean("IS_SECURED", false);
                if (isSecuredField) {
                    secFieldNames.add(fieldObj.getString("FIELD_NAME"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return secFieldNames;
    }

    public static JSONObject getSamlProps(Long appId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("IDMFSamlProps", "APP_ID"), appId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFSamlProps", crit);
            return JSONUtil.getTableFirstRowAsJSON(dataObj, "IDMFSamlProps");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }
    /**
     * Returns null when no SAML row exists for the configuration, and on error.
     */
    public static JSONObject getSamlConfigProps(Long configId){
    	try {
            Criteria crit = new Criteria(Column.getColumn("IDMFSamlConfigProps", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFSamlConfigProps", crit);
            if(dataObj.isEmpty()){
            	return null;
            }
            return JSONUtil.getTableFirstRowAsJSON(dataObj, "IDMFSamlConfigProps");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    	
    }

    /**
     * Reads one column from the application's IDMFPasswordSyncProps row. Returns null when there
     * is no row or the lookup fails.
     */
    public static Object getPasswordSyncProperty(Long appId, String propName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("IDMFPasswordSyncProps", "APP_ID"), appId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFPasswordSyncProps", crit);
            if (dataObj == null || dataObj.isEmpty()) {
                return null;
            }
            Row row = dataObj.getFirstRow("IDMFPasswordSyncProps");
            return row.get(propName);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Returns all modules sorted by MODULE_PRIORITY with the ascending flag set;
     * getSelModIdByPriority relies on this order. An empty array is returned when the table is
     * empty or the read fails.
     */
    public static JSONArray getModulesList() {
        JSONArray modulesList = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("IDMFModules"));
            query.addSortColumn(new SortColumn(Column.getColumn("IDMFModules", "MODULE_PRIORITY"), true));
            query.addSelectColumn(Column.getColumn("IDMFModules", "*"));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator<Row> rowIterator = dataObj.getRows("IDMFModules");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    JSONObject module = new JSONObject();
                    module.put("MODULE_ID", (Long) row.get("MODULE_ID"));
                    module.put("MODULE_NAME", (String) row.get("MODULE_NAME"));
                    module.put("MODULE_DISPLAY_NAME", (String) row.get("MODULE_DISPLAY_NAME"));
                    module.put("MODULE_BIT", (Long) row.get("MODULE_BIT"));
                    module.put("PROPS_TABLE_NAME", (String) row.get("PROPS_TABLE_NAME"));
                    modulesList.put(module);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return modulesList;
    }

    /**
     * Used by the static flags at class load. Any exception, including one from reading a row that
     * is not there, is logged and gives null.
     */
    public static Long getModuleBitValue(String moduleName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("IDMFModules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFModules", crit);
            if (dataObj == null) {
                return null;
            }
            Row row = dataObj.getFirstRow("IDMFModules");
            return (Long) row.get("MODULE_BIT");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

	public static String getModuleName(Long moduleId) {
		try {
            Criteria crit = new Criteria(Column.getColumn("IDMFModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFModules", crit);
            if (dataObj == null || dataObj.isEmpty()) {
                return null;
            }
            Row row = dataObj.getFirstRow("IDMFModules");
            return (String) row.get("MODULE_NAME");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
	}
	
	public static Long getModuleId(String moduleName) {
		try {
            Criteria crit = new Criteria(Column.getColumn("IDMFModules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFModules", crit);
            if (dataObj == null || dataObj.isEmpty()) {
                return null;
            }
            Row row = dataObj.getFirstRow("IDMFModules");
            return (Long) row.get("MODULE_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
	}
	
    /**
     * Returns the MODULE_ID of the first module, in priority order, whose bit is wholly contained
     * in selModuleBit. Returns 0 when none matches or on error. For example, with modules in
     * priority order having bits 2 and 1 and a selection of 3, 3 & 2 == 2, so the bit-2 module
     * wins even though bit 1 is also set.
     */
    public static Long getSelModIdByPriority(Long selModuleBit) {

        try {
            JSONArray moduleList = getModulesList();
            for (int i = 0; i < moduleList.length(); i++) {
                JSONObject moduleData = moduleList.getJSONObject(i);
                Long moduleBitVal = moduleData.getLong("MODULE_BIT");
                if ((moduleBitVal & selModuleBit) == moduleBitVal) {
                    return moduleData.getLong("MODULE_ID");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return 0l;

    }
    
     /**
      * Keeps the modules whose bit lies wholly inside the application's mask. MODULE_BIT is copied
      * as a string so getFormFieldList can use it as a section key. For example, mask 3 keeps
      * modules with bits 1 and 2 and drops one with bit 4, since 3 & 4 is 0.
      */
     public static JSONArray getSuppportedModData(Long suppBitModuleForApp, JSONArray allModules) {
        JSONArray moduleList = new JSONArray();
        try {
            for (int i = 0; i < allModules.length(); i++) {
                JSONObject moduleData = allModules.getJSONObject(i);
                Long moduleBit = moduleData.getLong("MODULE_BIT");
                if ((suppBitModuleForApp & moduleBit) == moduleBit) {
                    JSONObject suppModData = new JSONObject();                    
                    suppModData.put("MODULE_ID", moduleData.getLong("MODULE_ID"));
                    suppModData.put("MODULE_BIT", moduleData.optString("MODULE_BIT"));
                    suppModData.put("MODULE_DISPLAY_NAME", moduleData.getString("MODULE_DISPLAY_NAME"));
                    suppModData.put("MODULE_NAME", moduleData.getString("MODULE_NAME"));
                    moduleList.put(suppModData);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return moduleList;
    }
     
    /**
     * Looks the id up by exact APP_NAME; an unknown name fails on the missing row and gives null.
     */
    public static Long getAppId(String appName) {
        try {
            Criteria c = new Criteria(Column.getColumn("IDMFApplications", "APP_NAME"), appName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("IDMFApplications", c);

            Row r = dataObject.getFirstRow("IDMFApplications");
            return Long.valueOf(r.get("APP_ID").toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    public static String getAppName(Long appId) {
        try {
            Criteria c = new Criteria(Column.getColumn("IDMFApplications", "APP_ID"), appId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("IDMFApplications", c);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row r = dataObject.getFirstRow("IDMFApplications");
            return r.get("APP_NAME").toString();
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Returns any IDMFApplications column for the application; a failure reading the row gives
     * null.
     */
    public static Object getAppDetails(Long appId, String columnName) {
        try {
            Criteria attribMatchCrit = new Criteria(Column.getColumn("IDMFApplications", "APP_ID"), appId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFApplications", attribMatchCrit);
            if (dataObj == null) {
                return null;
            }
            Row row = dataObj.getFirstRow("IDMFApplications");
            return row.get(columnName);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Same lookup pattern on IDMFApplicationProps; resetConfiguredAppsAttr uses it to read
     * FORM_FIELDS.
     */
    public static Object getAppProperty(Long appId, String propName) {
        try {
            Criteria attribMatchCrit = new Criteria(Column.getColumn("IDMFApplicationProps", "APP_ID"), appId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("IDMFApplicationProps", attribMatchCrit);
            if (dataObj == null || dataObj.isEmpty()) {
                return null;
            }
            Row row = dataObj.getFirstRow("IDMFApplicationProps");
            return row.get(propName);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }
    
    public static Object getAppConfigProperty(Long appConfigId,String propName){
    	try {
            Criteria c = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            DataObject dataobject = CommonUtil.getPersistence().get("IDMFAppConfig", c);
            if (dataobject.isEmpty()) {
                return null;
            }
            Row r = dataobject.getFirstRow("IDMFAppConfig");
            return r.get(propName);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    	
    }
    
    /**
     * Returns PARAM_VALUE of the named parameter for one configuration, or null when it is absent.
     */
    public static String getAppConfigParams(Long app_config_id,String paramName){
    	try{
            Criteria c = new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), app_config_id, QueryConstants.EQUAL);
    	    c=c.and(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
    	    DataObject dataobject = CommonUtil.getPersistence().get("IDMFAppConfigParams", c);
            if (dataobject.isEmpty()) {
                return null;
            }
            Row r = dataobject.getFirstRow("IDMFAppConfigParams");
            return (String) r.get("PARAM_VALUE");
    	}
    	catch(Exception e){
    		logger.log(Level.INFO,"Error in checking auto linking");
    		logger.log(Level.INFO,"Exception :: ",e);
    	}
		return null;
    	
    }

    /**
     * Loads the password-sync AUTHENTICATION_CLASS by name, creates an instance and reads its
     * declared authMode field. Any failure leaves the default "FormVerification". Failures include
     * no class being configured, a missing field or a field that cannot be read.
     */
    public static String getAuthMode(Long appId) {
        String authModeFieldValue = "FormVerification";
        try {
            String authClassLoc = (String) getPasswordSyncProperty(appId, "AUTHENTICATION_CLASS");
            Class<?> authClass = Class.forName(authClassLoc);
            Object authClassObj = authClass.newInstance();
            Field authModeField = authClassObj.getClass().getDeclaredField("authMode");
            authModeFieldValue = (String) authModeField.get(authClassObj.getClass());
        } catch (Exception e) {
            logger.log(Level.INFO, "MappedApplications::getAuthMode No authMode found for this appId - ", appId);
        }
        return authModeFieldValue;
    }

    /**
     * Probes for the SAP connector by loading one of its classes; getApplications uses the result
     * to flag sapnetweaver.
     */
    public static boolean isSAPApiExists() {
        try {
            Class.forName("com.sap.conn.jco.JCoException");
            return true;
        } catch (ClassNotFoundException e) {
            logger.log(Level.INFO, "Exception :: ERROR IN LOADING SAP API FILES");
            return false;
        }
    }

    /**
     * Custom applications are named with a fixed prefix plus a generated identifier. The method is
     * synchronized on the class.
     */
    public static synchronized String getUniqueCustomAppName() {
        return "custom_saml_" + ProductUniqueSeqGenerator.generateUniqueIdentifier();
    }

    /**
     * Flattens a configuration into one object: first every IDMFAppConfigParams name and value,
     * then every IDMFSamlConfigProps column except APP_CONFIG_ID. A SAML column overwrites a
     * parameter of the same name because it is put later. A null value leaves no key, since
     * org.json removes a key put with null.
     */
    public static JSONObject getConfigProps(Long appConfigId) {
        JSONObject configProps = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            DataObject dataobject = CommonUtil.getPersistence().get("IDMFAppConfigParams", c);
            Row configRow = null;
            if (!dataobject.isEmpty()) {
                Iterator it = dataobject.getRows("IDMFAppConfigParams");
                while (it.hasNext()) {
                    configRow = (Row) it.next();
                    configProps.put((String) configRow.get("PARAM_NAME"), configRow.get("PARAM_VALUE"));
                }
            }
            c = new Criteria(Column.getColumn("IDMFSamlConfigProps", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            dataobject = CommonUtil.getPersistence().get("IDMFSamlConfigProps", c);
            if (!dataobject.isEmpty()) {
                configRow = dataobject.getFirstRow("IDMFSamlConfigProps");
                List<String> columns = configRow.getColumns();
                for (String column : columns) {
                    if (!column.equalsIgnoreCase("APP_CONFIG_ID")) {
                        configProps.put(column, configRow.get(column));
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return configProps;
    }

    /**
     * Creates a custom SAML application, or updates the SAML options of an existing one when
     * updateCustomApp is true. Nothing is written, and false is returned, unless IDMFApplications
     * already holds at least one row. On create, the new APP_ID is written back into
     * customAppDetails for the caller.
     */
    public static Boolean addOrUpdateCustomAppData(JSONObject customAppDetails, Boolean updateCustomApp) {
        try {
        	DataObject iamAppDO = CommonUtil.getPersistence().get("IDMFApplications", (Criteria) null);
        	if(!iamAppDO.isEmpty()){	
	            Long appId = null;
	            DataObject samlAppPropsDo;
	            Row samlAppPropsRow;
	            if (updateCustomApp) {
	                // On update, APP_ID arrives as a string in customAppDetails, and the existing
	                // IDMFSamlProps row is loaded for editing.
	                appId = Long.parseLong(customAppDetails.getString("APP_ID"));
	                Criteria critSamlAppProps = new Criteria(Column.getColumn("IDMFSamlProps", "APP_ID"), appId, QueryConstants.EQUAL, false);
	                samlAppPropsDo = CommonUtil.getPersistence().get("IDMFSamlProps", critSamlAppProps);
	                samlAppPropsRow = samlAppPropsDo.getFirstRow("IDMFSamlProps");
	            } else {
	            	// The new priority is one more than the PRIORITY of the row with the highest
	            	// APP_ID. For example, if that row has PRIORITY 12, the custom application
	            	// gets 13.
	            	SortColumn sortCol= new SortColumn("IDMFApplications", "APP_ID", false);
	            	iamAppDO.sortRows("IDMFApplications", new SortColumn[] {sortCol});
	            	Row appRow = iamAppDO.getFirstRow("IDMFApplications");
	            	Long priorityID=Long.parseLong(String.valueOf(appRow.get("PRIORITY")))+1;
	            	DataObject applicationDO = CommonUtil.getPersistence().constructDataObject();
	            	Row newAppRow = new Row("IDMFApplications");
	            	newAppRow.set("APP_NAME", getUniqueCustomAppName());
	            	newAppRow.set("DISPLAY_NAME", "idm.iamapps.config.custom_app");
	            	newAppRow.set("PRIORITY", priorityID);
	            	applicationDO.addRow(newAppRow);
	            	CommonUtil.getPersistence().update(applicationDO);

	                // APP_ID is read back from the row after it is persisted, and the props and
	                // SAML rows below reference it, so the application row must be written first.
	                appId = (Long) newAppRow.get("APP_ID");
	                customAppDetails.put("APP_ID", appId);
	                DataObject applicationPropDO = CommonUtil.getPersistence().constructDataObject();
	                Row newAppPropRow = new Row("IDMFApplicationProps");
	                newAppPropRow.set("APP_ID", appId);
	                // Custom applications are stored with IS_CUSTOM_APP true, which keeps them out
	                // of getApplications, and with a supported-modules mask of 1.
	                newAppPropRow.set("IS_CUSTOM_APP",true);
	                newAppPropRow.set("SUPPORTED_MODULES_BIT",1L);
	                newAppPropRow.set("DEF_APP_ATTRIB_LIST","{'1':'username'}");
	                applicationPropDO.addRow(newAppPropRow);
	                CommonUtil.getPersistence().update(applicationPropDO);
	
	                samlAppPropsDo = CommonUtil.getPersistence().constructDataObject();
	                samlAppPropsRow = new Row("IDMFSamlProps");
	                samlAppPropsRow.set("APP_ID", appId);
	                samlAppPropsRow.set("DEFAULT_DIR_ATTRIB_MAPPING", IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirSrcAttributesforApp());
	            }
	            // Only options present in customAppDetails are set, so an update leaves the others
	            // as stored.
	            if (customAppDetails.has("SHA_METHOD")) {
	                samlAppPropsRow.set("SHA_METHOD", customAppDetails.getString("SHA_METHOD"));
	            }
	            if (customAppDetails.has("SIGNED_SAML_RESPONSE")) {
	                samlAppPropsRow.set("SIGNED_SAML_RESPONSE", customAppDetails.optString("SIGNED_SAML_RESPONSE"));
	            }
	            if (customAppDetails.has("IS_IDP_INITIATED_FLOW")) {
	                samlAppPropsRow.set("IS_IDP_INITIATED_FLOW", customAppDetails.optString("IS_IDP_INITIATED_FLOW"));
	            }
	            if (!updateCustomApp) {
	                samlAppPropsDo.addRow(samlAppPropsRow);
	                CommonUtil.getPersistence().add(samlAppPropsDo);
	            } else {
	                samlAppPropsDo.updateRow(samlAppPropsRow);
	                CommonUtil.getPersistence().update(samlAppPropsDo);
	            }
	            return true;
        	}
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }

        return false;
    }

    /**
     * Checks whether another configuration already uses applicationName. Passing the current
     * configuration id excludes its own row, so an edit does not clash with itself. Persistence
     * errors reach the caller, and the outcome is logged either way.
     */
    public static boolean isApplicationNameExists(String applicationName, Long currentConfigId) throws DataAccessException {
        boolean result = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("IDMFAppConfig", "APPLICATION_NAME"), applicationName, QueryConstants.EQUAL, Boolean.FALSE);
            if (currentConfigId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), currentConfigId, QueryConstants.NOT_EQUAL));
            }
            result = !CommonUtil.getPersistenceLite().get("IDMFAppConfig", criteria).isEmpty();
        } finally {
            logger.log(Level.INFO, "IDM Application Name check for {0}. Exists - {1}", new Object[]{applicationName, result});
        }
        return result;
    }

    /**
     * Creates or updates a configured application instance and returns its APP_CONFIG_ID.
     * configParams is changed in place: SAML property names are removed from it as they are
     * stored. Every failure is rethrown as a plain Exception carrying the original message, with
     * an icon label prefixed for icon-size messages.
     */
    public static Long addOrUpdateConfigDetails(JSONObject configProps, JSONObject configParams, boolean updateConfig) throws Exception {

        Long configId = -1l;
        try {
            DataObject configDO;
            Row configRow;
            if (updateConfig) {
                // Update needs APP_CONFIG_ID in configProps and an existing IDMFAppConfig row.
                configId = configProps.getLong("APP_CONFIG_ID");
                Criteria configCrit = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL, false);
                configDO = CommonUtil.getPersistence().get("IDMFAppConfig", configCrit);
                configRow = configDO.getFirstRow("IDMFAppConfig");
            } else {
                configDO = CommonUtil.getPersistence().constructDataObject();
                configRow = new Row("IDMFAppConfig");
                // CREATION_TIME is set only on create; MODIFIED_TIME below is refreshed on both
                // paths.
                configRow.set("CREATION_TIME", System.currentTimeMillis());
            }
            configRow.set("APP_ID", configProps.getLong("APP_ID"));
            if (configProps.has("APPLICATION_NAME")) {
                configRow.set("APPLICATION_NAME", configProps.getString("APPLICATION_NAME"));
            }
            if (configProps.has("DESCRIPTION")) {
                configRow.set("DESCRIPTION", configProps.getString("DESCRIPTION"));
            }
            // Icons are base64 data URIs. An empty value leaves the stored icon alone, and an
            // invalid one throws instead of being skipped. The limits are 250 KB each, at most 125
            // by 40 pixels for the large icon and 50 by 50 for the small one.
            if (!configProps.optString("SP_BIG_ICON").isEmpty() && isValidImageURI(configProps.getString("SP_BIG_ICON"), 250, 125, 40)) {
                configRow.set("SP_BIG_ICON", configProps.getString("SP_BIG_ICON"));
            }

            if (!configProps.optString("SP_SMALL_ICON").isEmpty() && isValidImageURI(configProps.getString("SP_SMALL_ICON"), 250, 50, 50)) {
                configRow.set("SP_SMALL_ICON", configProps.getString("SP_SMALL_ICON"));
            }
            configRow.set("IS_ENABLED", true);
            configRow.set("MODIFIED_TIME", System.currentTimeMillis());
            try {
                // On update, existing parameter rows whose names appear in configParams are
                // deleted so the loop below can add them again; parameters not sent are kept.
                if (updateConfig) {
                    configDO.updateRow(configRow);
                    CommonUtil.getPersistence().update(configDO);
                    Criteria configCrit = new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL, false);
                    configCrit = configCrit.and(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), JSONUtil.getJSONKeys(configParams), QueryConstants.IN);
                    CommonUtil.getPersistence().delete(configCrit);
                } else {
                    configDO.addRow(configRow);
                    CommonUtil.getPersistence().add(configDO);
                    configId = (Long) configRow.get("APP_CONFIG_ID");
                }
            } catch (DataAccessException e) {
                throw new Exception("Duplicate Host Name");
            }

            // MODULES must be present in configParams as a number. When its mask includes the SSO
            // flag, SAML properties are moved into the configuration's IDMFSamlConfigProps row,
            // which is created if missing.
            Long enabledModules = configParams.getLong("MODULES");
            List samlConfigPropsList = Arrays.asList(SSOSAMLConstants.SAML_CONFIG_PROPS);
            if ((enabledModules & SSO_MODULE_FLAG) == SSO_MODULE_FLAG) {
                Criteria configCrit = new Criteria(Column.getColumn("IDMFSamlConfigProps", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL, false);
                configDO = CommonUtil.getPersistence().get("IDMFSamlConfigProps", configCrit);
                boolean updatePropsRow = false;
                if (!configDO.isEmpty()) {
                    configRow = configDO.getFirstRow("IDMFSamlConfigProps");
                    updatePropsRow = true;
                } else {
                    configDO = CommonUtil.getPersistence().constructDataObject();
                    configRow = new Row("IDMFSamlConfigProps");
                    configRow.set("APP_CONFIG_ID", configId);
                }
                for (int i = 0; i < samlConfigPropsList.size(); i++) {
                    String propName = samlConfigPropsList.get(i).toString();
                    if (configParams.has(propName)) {
                        configRow.set(propName, configParams.get(propName));
                        // Each SAML property is removed after copying so it is not stored again as
                        // a generic parameter below.
                        configParams.remove(propName);
                    }
                }
                if (updatePropsRow) {
                    configDO.updateRow(configRow);
                    CommonUtil.getPersistence().update(configDO);
                } else {
                    configDO.addRow(configRow);
                    CommonUtil.getPersistence().add(configDO);
                }
            }
            List appConfigPropsList = Arrays.asList(SSOSAMLConstants.APP_CONFIG_PROPS);
            configDO = CommonUtil.getPersistence().constructDataObject();
            Iterator keys = configParams.keys();
            while (keys.hasNext()) {
                String pName = keys.next().toString();
                // Remaining keys become IDMFAppConfigParams rows unless they are in the SAML or
                // app-config property lists or contain _FIELD_FOR. Such a companion key sets the
                // row's SUPPORTED_FOR: with HOST and HOST_FIELD_FOR 2, the HOST row gets
                // SUPPORTED_FOR 2, and without it, ALL_MODULE_FLAG (0). isSSOConfiguredForApp
                // later reads a parameter row named MODULES.
                if ((!samlConfigPropsList.contains(pName) && !appConfigPropsList.contains(pName)) && !pName.contains("_FIELD_FOR")) {
                    configRow = new Row("IDMFAppConfigParams");
                    configRow.set("APP_CONFIG_ID", configId);
                    configRow.set("PARAM_NAME", pName);
                    configRow.set("PARAM_VALUE", configParams.optString(pName));
                    configRow.set("SUPPORTED_FOR", configParams.optLong(pName + "_FIELD_FOR", ALL_MODULE_FLAG));
                    configDO.addRow(configRow);
                }
            }
            CommonUtil.getPersistence().add(configDO);
            // Only a new configuration is seeded with the application's default SAML response
            // attributes, and only when the application defines any.
            if(!updateConfig){
            	JSONObject samlResponseAttributes = IDMAttributeHandler.getDefaultAttribForModule(configProps.getLong("APP_ID"), "IDMFSamlProps", "ATTRIB_REQ_SAML_RESPONSE");
            	if(samlResponseAttributes != null){
            		IDMAttributeHandler.setReqSAMLResponseAttribute(configId, samlResponseAttributes);
            	}
            }
            return configId;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e.getMessage());
            // The rethrown message is searched for 50x50 or 125x40 to prefix the small or large
            // icon label.
            if (e.getMessage().contains("50x50")) {
                throw new Exception(IDMI18NHandler.getADSResourceBundle().getString("ads.iamapps.custom.saml.small_icon") + ": " + e.getMessage());
            } else if (e.getMessage().contains("125x40")) {
                throw new Exception(IDMI18NHandler.getADSResourceBundle().getString("ads.iamapps.custom.saml.large_icon") + ": " + e.getMessage());
            } else {
                throw new Exception(e.getMessage());
            }

        }

    }

    /**
     * Accepts a base64 data URI only when three checks pass: its decoded bytes sniff as an image
     * type, they are no larger than imageSize kilobytes, and the image fits within maxWidth by
     * maxHeight pixels. It returns true or throws with a localised message, and never returns
     * false. For example, 260000 bytes is about 253.9 KB, which is over a 250 KB limit.
     */
    public static boolean isValidImageURI(String base64EncodedDataURI, int imageSize, int maxWidth, int maxHeight) throws Exception {
        try {
            byte[] fileContent = getDecodedBytesFromEncodedBinaryURLString(base64EncodedDataURI);
            // The type is guessed from the leading bytes of the content, not from the media type
            // written in the URI.
            String contentType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(fileContent));
            if (contentType == null || !contentType.toLowerCase().startsWith("image")) {
                throw new Exception(IDMI18NHandler.getADSResourceBundle().getString("idm.applications.meta_data.status_msg.invalid_file"));
            }
            if (((double) fileContent.length / 1024) > imageSize) {
                throw new Exception(MessageFormat.format(IDMI18NHandler.getADSResourceBundle().getString("idm.common.file_upload.attach_size_exceed"), imageSize, "KB"));
            }
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(fileContent));
            if (image.getHeight() > maxHeight || image.getWidth() > maxWidth) {
                throw new Exception(MessageFormat.format(IDMI18NHandler.getADSResourceBundle().getString("idm.common.file_upload.dimensions_exceeded"), maxWidth, maxHeight));
            }
        } catch (Exception e) {
            throw e;
        }
        return true;
    }

    /**
     * Decodes everything after the first "base64,". For data:image/png;base64,AAAA the marker
     * starts at index 15, so decoding begins at index 22. If the marker is absent, indexOf gives
     * -1 and decoding starts at index 6.
     */
    public static byte[] getDecodedBytesFromEncodedBinaryURLString(String binaryString) {
        String encodingPrefix = "base64,";
        int contentStartIndex = binaryString.indexOf(encodingPrefix) + encodingPrefix.length();
        return Base64.decodeBase64(binaryString.substring(contentStartIndex));
    }

    /**
     * Blanks, in attributes, the values that belong to modules not enabled: form fields with
     * FIELD_FOR 2 when password sync is missing from enabledModules, and FIELD_FOR 1 when SSO is
     * missing. When SSO is missing, every SAML IdP detail property is blanked too. Fields are
     * walked over keys "1" to "n", and an error is logged and leaves attributes partly reset.
     */
    public static void resetConfiguredAppsAttr(Long appId, Long enabledModules, JSONObject attributes) {
        try {
            Boolean isPasswordSyncNotEnabled = ((enabledModules & PWD_SYNC_MODULE_FLAG) != PWD_SYNC_MODULE_FLAG);
            Boolean isSSONotEnabled = ((enabledModules & SSO_MODULE_FLAG) != SSO_MODULE_FLAG);
            Object formFieldsData = getAppProperty(appId, "FORM_FIELDS");
            JSONObject formFields = formFieldsData != null ? new JSONObject((String) formFieldsData) : new JSONObject();
            int totalFields = formFields.length();
            for (int i = 1; i <= totalFields; i++) {
                JSONObject fieldData = formFields.getJSONObject(Integer.toString(i));
                Long fieldFor = fieldData.optLong("FIELD_FOR", 0l);
                Boolean isPwdSyncProp = (isPasswordSyncNotEnabled && fieldFor == Long.valueOf("2"));
                Boolean isSSOProp = (isSSONotEnabled && fieldFor == Long.valueOf("1"));
                if (isPwdSyncProp || isSSOProp) {
                    attributes.put(fieldData.getString("FIELD_NAME"), "");
                }
            }
            if (isSSONotEnabled) {
                String[] idpProps = SSOSAMLConstants.SAML_IDP_DETAILS_PROPS;
                for (int i = 0; i < idpProps.length; i++) {
                    attributes.put(idpProps[i], "");
                }
            }
            // IS_AUTO_LINKING_ENABLED is normalised to a boolean, so the string "true" is stored
            // as true.
            if(attributes.has("IS_AUTO_LINKING_ENABLED")){
            	attributes.put("IS_AUTO_LINKING_ENABLED", attributes.getBoolean("IS_AUTO_LINKING_ENABLED"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }

    }

    /**
     * Finds FILEID of the ConfFile row whose URL ends with the IDMApplications.xml path. If the
     * first read is empty, the same query is read once more. Returns null on error.
     */
    private static Long getFileIdForIAMAppXML() {
        Long fileId = null;
        try {
            Criteria xmlFileCriteria = new Criteria(Column.getColumn("ConfFile", "URL"), "conf/idmf/idmapps/IDMApplications.xml", QueryConstants.ENDS_WITH);
            DataObject dataObject = DataAccess.get("ConfFile", xmlFileCriteria);

            if (dataObject.isEmpty()) {
                dataObject = DataAccess.get("ConfFile", xmlFileCriteria);
            }
            Row r = dataObject.getFirstRow("ConfFile");
            fileId = (Long) r.get("FILEID");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return fileId;
    }

    /**
     * Upserts one parameter: it updates PARAM_VALUE when a row for this configuration and name
     * exists, and otherwise adds one. A new row gets no SUPPORTED_FOR value here.
     */
    public static void setAppConfigParam(Long appConfigId, String paramName,
            String paramValue) {
        try{
        	Row row = null;
        	Criteria crit = new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        	crit = crit.and(new Criteria(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
        	DataObject dO = CommonUtil.getPersistence().get("IDMFAppConfigParams", crit);
        	if(!dO.isEmpty()){
        		row = dO.getFirstRow("IDMFAppConfigParams");
        		row.set("PARAM_VALUE", paramValue);
        		dO.updateRow(row);
        		CommonUtil.getPersistence().update(dO);
        	} else{
        		row = new Row("IDMFAppConfigParams");
        		row.set("APP_CONFIG_ID", appConfigId);
        		row.set("PARAM_NAME", paramName);
        		row.set("PARAM_VALUE", paramValue);
        		dO = CommonUtil.getPersistence().constructDataObject();
        		dO.addRow(row);
        		CommonUtil.getPersistence().add(dO);
        	}
        } 
        catch(Exception e){
        	logger.log(Level.INFO, "Exception while setExcludeHostName : {0}", e.getMessage());
        	logger.log(Level.INFO, "Exception :: ", e);
        }
    }

	/**
	 * Joins enabled configurations with their MODULES parameter and the SAML props matching
	 * configIdentifier, and returns true when any MODULES value includes the SSO flag. PARAM_VALUE
	 * must parse as a long; a non-numeric value is logged and gives false.
	 */
	public static Boolean isSSOConfiguredForSamlApp(String configIdentifier) {
		try {
			Criteria c = new Criteria(
					Column.getColumn("IDMFAppConfig",
							"IS_ENABLED"), Boolean.valueOf(true),
					QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(
					"IDMFAppConfigParams", "PARAM_NAME"),
					"MODULES", QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn(
					"IDMFSamlConfigProps",
					"CONFIG_IDENTIFIER"), configIdentifier,
					QueryConstants.EQUAL));

			List<String> tableList = new ArrayList();
			tableList.add("IDMFAppConfig");
			tableList.add("IDMFAppConfigParams");
			tableList.add("IDMFSamlConfigProps");

			DataObject dO = CommonUtil.getPersistence().get(tableList, c);
			if (!dO.isEmpty()) {
				Iterator<Row> rowIterator = dO.getRows("IDMFAppConfigParams");
				while (rowIterator.hasNext()) {
					Long suppModuleBit = Long.parseLong((String) rowIterator.next().get("PARAM_VALUE"));
					if ((suppModuleBit & SSO_MODULE_FLAG) == SSO_MODULE_FLAG) {
						return true;
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return false;
	}
	
	/**
	 * Same check as isSSOConfiguredForSamlApp, but keyed by configuration id and without the SAML
	 * props table.
	 */
	public static Boolean isSSOConfiguredForApp(Long configId) {
		try {
			Criteria c = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("IDMFAppConfig", "IS_ENABLED"), Boolean.valueOf(true),QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), "MODULES", QueryConstants.EQUAL));
			List<String> tableList = new ArrayList();
			tableList.add("IDMFAppConfig");
			tableList.add("IDMFAppConfigParams");

			DataObject dO = CommonUtil.getPersistence().get(tableList, c);
			if (!dO.isEmpty()) {
				Iterator<Row> rowIterator = dO.getRows("IDMFAppConfigParams");
				while (rowIterator.hasNext()) {
					Long suppModuleBit = Long.parseLong((String) rowIterator.next().get("PARAM_VALUE"));
					if ((suppModuleBit & SSO_MODULE_FLAG) == SSO_MODULE_FLAG) {
						return true;
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return false;
	}
	
	/**
	 * Resolves a SAML config identifier to its configuration id as a string, but only when that
	 * configuration is enabled and has SSO in its modules; otherwise returns null.
	 */
	public static String getAppConfigIdForSSOApp(String configIdentifier) {
		try {
			Criteria c = new Criteria(Column.getColumn("IDMFSamlConfigProps", "CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("IDMFSamlConfigProps", c);
			if(dO.isEmpty()) {
				return null;
			}
			Row row = dO.getFirstRow("IDMFSamlConfigProps");
			Long appConfigId = (Long)row.get("APP_CONFIG_ID");
			if(!isSSOConfiguredForApp(appConfigId)) {
				return null;
			}
			return appConfigId.toString();
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching app config id from config identifier.", e);
			return null;
		}
	}

	/**
	 * Returns the first application whose APP_NAME equals any of the issuer parts. When several
	 * match, the persistence layer decides which row comes first.
	 */
	public static String getProviderNameFromSAMLIssuer(String[] samlIssuerPartitions) {
		try {
			Criteria providerMatchCrit = new Criteria(Column.getColumn("IDMFApplications", "APP_NAME"),
					samlIssuerPartitions, QueryConstants.IN);
			DataObject iamApplnsDO = CommonUtil.getPersistence().get("IDMFApplications", providerMatchCrit);

			if (iamApplnsDO.isEmpty()) {
				return null;
			}
			Row appMatchedRow = iamApplnsDO.getFirstRow("IDMFApplications");
			return (String) appMatchedRow.get("APP_NAME");
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Maps each DIRECTORY_TYPE_ID, as a string key, to its display name. Returns an empty object
	 * when there are no rows or the read fails.
	 */
	public static JSONObject getDirectoryTypes(){
		JSONObject dirList=new JSONObject();
		try{
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFDirectoryTypes", (Criteria)null);
            if (!dataObj.isEmpty()) {
                Iterator<Row> rowIterator = dataObj.getRows("IDMFDirectoryTypes");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    dirList.put(((Long)row.get("DIRECTORY_TYPE_ID")).toString(), (String)row.get("TYPE_DISPLAY_NAME"));
                }
            }
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception :: ", e);
		}
	    return dirList;
	}
	
	 /**
	  * Returns every configuration id of the named application; the list is empty when the name is
	  * unknown or the read fails.
	  */
	 public static List<Long> getAppConfigIds(String appName) {
		  List<Long> appConfigIdList=new ArrayList<Long>();
                 Row configRow ;
	        try {
	            Long appId = getAppId(appName);
	            if(appId != null) {
	                    Criteria c = new Criteria(Column.getColumn("IDMFAppConfig", "APP_ID"), appId, QueryConstants.EQUAL);
	                    DataObject configuredAppsDo = CommonUtil.getPersistenceLite().get("IDMFAppConfig", c);
	                    if (!configuredAppsDo.isEmpty()) {
	                        Iterator<Row> configuredApps = configuredAppsDo.getRows("IDMFAppConfig");
	                        while (configuredApps.hasNext()) {
	                            configRow = configuredApps.next();
	                            appConfigIdList.add((Long) configRow.get("APP_CONFIG_ID"));
	                           
	                        }
	                    }
	            }
	           
	        } catch (Exception e) {
	            logger.log(Level.SEVERE, "Exception in getAppConfigIds:: ", e);
	        }
	        return appConfigIdList;
	        
	    }
         
         /**
          * Returns the TAG_NAME of a directory type id, or null when no row matches;
          * getDirectoryTypeID below is the reverse lookup.
          */
         public static String getDirectoryTagName(Long directoryTypeId){
        	 try{
        		 Criteria criteria = new Criteria(Column.getColumn("IDMFDirectoryTypes", "DIRECTORY_TYPE_ID"), directoryTypeId, QueryConstants.EQUAL);
        		 DataObject dataObject = CommonUtil.getPersistence().get("IDMFDirectoryTypes", criteria);
        		 if (dataObject.isEmpty()) {
        			 return null;
        		 }
        		 Row directoryRow = dataObject.getFirstRow("IDMFDirectoryTypes");
        		 return (String) directoryRow.get("TAG_NAME");
        	 } catch(Exception e){
        		 logger.log(Level.SEVERE, " Exception :: ", e);
     		 	}
        	 return null;
         }

        public static Long getDirectoryTypeID(String directoryTagName) {
            try {
                Criteria criteria = new Criteria(Column.getColumn("IDMFDirectoryTypes", "TAG_NAME"), directoryTagName, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("IDMFDirectoryTypes", criteria);
                if (dataObject.isEmpty()) {
                    return null;
                }
                Row directoryRow = dataObject.getFirstRow("IDMFDirectoryTypes");
                return (Long) directoryRow.get("DIRECTORY_TYPE_ID");
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception :: ", e);
            }
            return null;
        }
         
}
