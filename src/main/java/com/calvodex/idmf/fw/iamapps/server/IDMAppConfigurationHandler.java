/*
 * Reads and maintains application configurations stored in IDMFAppConfig and returns them as JSON
 * records of the form {type, id, attributes}. Each record is put together from the config row, its
 * IDMFApplications row, its IDMFAppConfigParams name/value rows, the modules chosen in the MODULES
 * bit mask and, when the SSO module bit is set, SAML settings. getAllAppConfigDetails builds the
 * paged, sorted and filtered list. getconfigDataAsJSONObj builds one record the same way, without
 * auto-linking. Other methods toggle IS_ENABLED, delete a config, or return a flat map of one
 * config's raw parameters. Read methods log failures at INFO and return what they have built so
 * far, or null.
 */
package com.calvodex.idmf.fw.iamapps.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.JSONAPIUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.i18n.IDMI18NHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLConstants;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLHandler;
import com.calvodex.idmf.fw.util.IDMDBUtils;
import com.calvodex.idmf.fw.util.IDMStringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; extending IDMConstants makes its constants usable here without a qualifier.
 */
public class IDMAppConfigurationHandler extends IDMConstants {

    /**
     * Shared logger; every method here logs its caught exceptions through it at INFO level.
     */
    private static Logger logger = Logger.getLogger("IDMFLogger");

    /**
     * File name prefix for the destination file that deleteAppConfigData removes; the config id is
     * appended to it.
     */
    static String SAP_DESTINATION_NAME = "ABAP_AS_WITHOUT_POOL";
    /**
     * Resource type written into each record's "type" field by the list method.
     */
    static final String TYPE = IDMResources.ResourceType.IDM_APP_CONFIGURATION.getResType();


    /**
     * Fills data with one record per config and meta with paging and search flags. Callers pass
     * JSON objects to fill instead of reading a return value. Any exception ends the loop, so data
     * keeps only the records added before it.
     */
    public static void getAllAppConfigDetails(JSONArray data, JSONObject meta, int pageSize, int pageNumber, JSONObject searchCrit, JSONObject sortDetails){
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("IDMFAppConfig"));
            sq.addSelectColumn(Column.getColumn("IDMFAppConfig", "*"));
            // A sort request with no COLUMN_NAME falls back to APPLICATION_NAME, and a missing
            // IS_ASCENDING means ascending.
            if(sortDetails != null && sortDetails.length() != 0) {
            	String tableName = "IDMFAppConfig";
            	String columnName = sortDetails.optString("COLUMN_NAME", "APPLICATION_NAME");
            	// DISPLAY_NAME exists only on IDMFApplications, so sorting by it relies on the
            	// inner join added below.
            	if(columnName.equalsIgnoreCase("DISPLAY_NAME")) {
            		tableName = "IDMFApplications";
            	}
            	sq.addSortColumn(new SortColumn(Column.getColumn(tableName, columnName), sortDetails.optBoolean("IS_ASCENDING", true)));
            }
            else {
            	sq.addSortColumn(new SortColumn(Column.getColumn("IDMFAppConfig", "APPLICATION_NAME"), true));
            }
            // The inner join drops any config whose APP_ID has no IDMFApplications row, so such
            // configs never reach the list or the count.
            Join confAppJoin = new Join("IDMFAppConfig", "IDMFApplications", new String[]{"APP_ID"},new String[]{"APP_ID"}, Join.INNER_JOIN);
            sq.addJoin(confAppJoin);
            IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
            // The base filter from the applications implementation, which may be null, is always
            // applied; search terms are ANDed onto it.
            Criteria criter = idmApplicationsImpl.getAppConfigListCritForEntityMapping();
            if(searchCrit != null && searchCrit.length() != 0) {
        		Criteria criteria = null;
            	String[] searchColumns = new String[] {"APPLICATION_NAME", "DISPLAY_NAME"};
        		for(String column : searchColumns) {
                	String searchData = searchCrit.optString(column, "");
        			// An absent or empty term is skipped, so
        			// {"APPLICATION_NAME":"hr","DISPLAY_NAME":""} filters on APPLICATION_NAME
        			// alone.
        			if(searchCrit.has(column) && !searchData.equalsIgnoreCase("")) {
        				String tableName = "IDMFAppConfig";
        				if(column.equalsIgnoreCase("DISPLAY_NAME")) {
        					tableName = "IDMFApplications";
        				}
        				// Each term becomes a CONTAINS match on its column after
        				// mickeyCriteriaEscape. Two terms are ANDed, so a row has to match both.
        				Criteria searchcrit = new Criteria(Column.getColumn(tableName, column), IDMStringUtil.mickeyCriteriaEscape(searchData), QueryConstants.CONTAINS, false);
        				if(criteria != null) {
        					criteria = criteria.and(searchcrit);
        				}
        				else {
        					criteria = searchcrit;
        				}
        			}
        		}
        		// Set only when a search object was sent; it is true only when at least one
        		// non-empty term produced a criterion.
        		meta.put("IS_SEARCH_ENABLED", criteria != null);
        		if(criter != null) {
        			criter = criter.and(criteria);
        		}
        		else {
        			criter = criteria;
        		}
            }
            if(criter != null) {
            	sq.setCriteria(criter);
            }
            if(pageSize > 0) {
            	// The count is taken before the range is set, so the paging meta reports every
            	// matching config and not just the current page.
            	Integer totalCount = IDMDBUtils.getUnmodifiedQueryCount(sq);
                JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
            }
            if (pageSize > 0) {
	            // The range is set after counting; pageSize of zero or less returns every row
	            // without paging meta.
	            Range range = IDMDBUtils.constructRange(pageNumber, pageSize);
				sq.setRange(range);
	        }
            DataObject dataobject = CommonUtil.getPersistenceLite().get(sq);
            if(!dataobject.isEmpty()){
            	// The module list is read once and reused for every config row below.
            	JSONArray moduleList = IDMAppHandler.getModulesList();
                for (Iterator it = dataobject.getRows("IDMFAppConfig"); it.hasNext();) {
                    //Going through IDMFAppConfig
                	
                	JSONObject idmAppConfigModelData = new JSONObject();
                    idmAppConfigModelData.put("type", TYPE);
                    
                    //IDMF configuration JSON data
                    Row r = (Row) it.next();
                    Long configId = Long.parseLong(r.get("APP_CONFIG_ID").toString());
                    idmAppConfigModelData.put("id", configId);
                    
                    JSONObject attributes = new JSONObject();
                    attributes.put("APP_CONFIG_ID", configId);    

                    Long appId = Long.parseLong(r.get("APP_ID").toString());
                    attributes.put("APP_ID", appId);
                    
                    Criteria crit = new Criteria(Column.getColumn("IDMFApplications", "APP_ID"), appId, QueryConstants.EQUAL);
                    // Each config makes its own lookup of the application row for names. If no row
                    // is found, getFirstRow is expected to throw, and the caught exception ends
                    // the listing.
                    Row row = CommonUtil.getPersistence().get("IDMFApplications", crit).getFirstRow("IDMFApplications");
                    String appName=row.get("APP_NAME").toString();
                    attributes.put("APP_NAME", row.get("APP_NAME").toString());
                    attributes.put("SERVICE_NAME", row.get("DISPLAY_NAME").toString());
                    
                    attributes.put("APPLICATION_NAME", (String) r.get("APPLICATION_NAME"));
                    attributes.put("DESCRIPTION", (String) r.get("DESCRIPTION"));
                    attributes.put("IS_ENABLED", ((Boolean) r.get("IS_ENABLED")).booleanValue());
                    
                    String formFields = (String)IDMAppHandler.getAppProperty(appId, "FORM_FIELDS");
                    // Parameters named as secured in the app's FORM_FIELDS are sent back blank.
                    // With no FORM_FIELDS, every parameter value is returned.
                    ArrayList securedFieldNames = formFields != null ? IDMAppHandler.getSecuredFieldNames(new JSONObject(formFields)) : new ArrayList();

                    Criteria c = new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
                    DataObject dO = CommonUtil.getPersistence().get("IDMFAppConfigParams", c);
                    if(!dO.isEmpty()) {
                        for (Iterator config = dO.getRows("IDMFAppConfigParams"); config.hasNext();) {
                            //Going through IDMFAppConfigParams
                            
                            r = (Row) config.next();
                            String paramName = (String) r.get("PARAM_NAME");
                            // Every stored parameter becomes an attribute under its own name; this
                            // is where MODULES comes from for the bit tests below.
                            if(!securedFieldNames.contains(paramName)) {
                                attributes.put(paramName, r.get("PARAM_VALUE"));
                            }
                            else {
                                attributes.put(paramName, "");
                            }
                        }
                    }
                    StringBuilder selectedModules = new StringBuilder();
                    StringBuilder selectedModulesDisplayName = new StringBuilder();
                    JSONArray selectedModulesArray = new JSONArray();
                    ADSResourceBundle rb = IDMI18NHandler.getADSResourceBundle();
                    for(int i=0; i<moduleList.length(); i++) {
                        JSONObject moduleProps = moduleList.getJSONObject(i);
                        // A module is selected when all of its bits are set in MODULES. For
                        // example, MODULES 5 with MODULE_BIT 4 gives 5 & 4 = 4, so it is selected,
                        // while MODULE_BIT 2 gives 0. If MODULES is missing, getLong throws and
                        // the listing stops.
                        if((attributes.getLong("MODULES") & moduleProps.getLong("MODULE_BIT")) == moduleProps.getLong("MODULE_BIT")) {
                            if(selectedModules.length() > 0){
                                selectedModules.append(", ");
                                selectedModulesDisplayName.append(", ");
                            }
                            selectedModules.append(moduleProps.getString("MODULE_DISPLAY_NAME"));
                            // The raw MODULE_DISPLAY_NAME is used as a resource bundle key, so
                            // SELECTED_MODULES_NAME holds the keys and
                            // SELECTED_MODULES_DISPLAY_NAME their localized text, both
                            // comma-joined in module list order.
                            selectedModulesDisplayName.append(rb.getString(moduleProps.getString("MODULE_DISPLAY_NAME")));
                            selectedModulesArray.put(moduleProps.getInt("MODULE_BIT"));
                        }
                    }
                    attributes.put("SELECTED_MODULES", selectedModulesArray);
                    attributes.put("SELECTED_MODULES_NAME", selectedModules.toString());
                    attributes.put("SELECTED_MODULES_DISPLAY_NAME", selectedModulesDisplayName.toString());

                    attributes.put("MAPPED_FOR_POLICY_COUNT", idmApplicationsImpl.getAssignedEntitiesCount(configId, "POLICY"));

                    attributes.put("IS_AUTO_LINKING_ENABLED",IDMAttributeHandler.isAutoLinkingEnabledForApp(configId));

                    Long ssoModuleBit = IDMAppHandler.getModuleBitValue("SSO");
                    
                    // SAML settings are merged in only when MODULES contains the SSO bit.
                    if((attributes.getLong("MODULES") & ssoModuleBit) == ssoModuleBit) {
                        // Any app whose name contains custom_saml is looked up under the shared
                        // name custom_saml_app. Other apps are looked up under their own APP_NAME.
                        JSONObject samlProps = SSOSAMLHandler.getSAMLConfigDetails(configId, appName.contains("custom_saml") ? "custom_saml_app" : appName);
                        for (Iterator it1 = samlProps.keys(); it1.hasNext();) {
                			String key = it1.next().toString();
                			// SAML keys overwrite any attribute of the same name taken from the
                			// config parameters.
                			attributes.put(key, samlProps.get(key));
                		}

                        Criteria samlPropCrit = new Criteria(Column.getColumn("IDMFSamlConfigProps", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
                		DataObject samlPropdO = CommonUtil.getPersistence().get("IDMFSamlConfigProps", samlPropCrit);
                		if(!samlPropdO.isEmpty()) {
                			// Only the first IDMFSamlConfigProps row for this config is read.
                			samlProps = JSONUtil.getTableFirstRowAsJSON(samlPropdO, "IDMFSamlConfigProps");
                			String[] reqSAMLProps = SSOSAMLConstants.SAML_EDITABLE_CONFIG_PROPS;
                			for(int i=0; i<reqSAMLProps.length; i++)
                        	{
                				// The editable SAML properties are then taken from that row. With
                				// org.json, putting a null from opt removes the key, so a column
                				// missing from the row drops that attribute.
                				attributes.put(reqSAMLProps[i], samlProps.opt(reqSAMLProps[i]));
                        	}
                		}
                    }
                    idmAppConfigModelData.put("attributes", attributes);
                    data.put(idmAppConfigModelData);
                }
            }
        }
        catch(Exception e){
            // Errors are logged and swallowed; the caller sees only the records added before the
            // failure.
            logger.log(Level.INFO,"",e);
        }
    }
	
	/**
	 * Builds a single record like the list method, with no auto-linking flag. Afterwards
	 * IDMAppHandler.resetConfiguredAppsAttr can change the attributes. Returns an empty object
	 * when the config does not exist or any step fails.
	 */
	public static JSONObject getconfigDataAsJSONObj(Long configId){
		JSONObject configData = new JSONObject();
        ArrayList tableList = new ArrayList();
        tableList.add("IDMFAppConfig");
        tableList.add("IDMFAppConfigParams");
        tableList.add("IDMFApplications");
        boolean[] isLeftJoins = new boolean[tableList.size()];
        // Each joined table is left joined, so a config with no parameters is still found.
        Arrays.fill(isLeftJoins,true);
		try {
    		Criteria configCrit = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
    		SelectQuery query = QueryConstructor.get(tableList, isLeftJoins, configCrit);
            DataObject configDO = CommonUtil.getPersistence().get(query);
            if(!configDO.isEmpty()) {
            	configData.put("type", IDMResources.ResourceType.IDM_APP_CONFIGURATION.getResType());
            	configData.put("id", configId);
                
                //IDMF configuration JSON data
                Row configRow = configDO.getFirstRow("IDMFAppConfig");
                JSONObject attributes = new JSONObject();
                attributes.put("APP_CONFIG_ID", configId);    

                // APP_ID comes from the config row and then drives separate lookups of the
                // application row and the app's form fields.
                Long appId = Long.parseLong(configRow.get("APP_ID").toString());
                attributes.put("APP_ID", appId);
                
                Criteria appCrit = new Criteria(Column.getColumn("IDMFApplications", "APP_ID"), appId, QueryConstants.EQUAL);
                Row appRow = CommonUtil.getPersistence().get("IDMFApplications", appCrit).getFirstRow("IDMFApplications");
                String appName=appRow.get("APP_NAME").toString();
                attributes.put("APP_NAME", appRow.get("APP_NAME").toString());
                attributes.put("SERVICE_NAME", appRow.get("DISPLAY_NAME").toString());
                
                attributes.put("APPLICATION_NAME", (String) configRow.get("APPLICATION_NAME"));
                attributes.put("DESCRIPTION", (String) configRow.get("DESCRIPTION"));
                attributes.put("IS_ENABLED", ((Boolean) configRow.get("IS_ENABLED")).booleanValue());
                
                String formFields = (String)IDMAppHandler.getAppProperty(appId, "FORM_FIELDS");
                ArrayList securedFieldNames = formFields != null ? IDMAppHandler.getSecuredFieldNames(new JSONObject(formFields)) : new ArrayList();

                Criteria configParamsCrit = new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
                // Parameters are read again with their own query instead of from the joined
                // result, and secured fields are blanked as in the list method.
                DataObject configParamsDO = CommonUtil.getPersistence().get("IDMFAppConfigParams", configParamsCrit);
                if(!configParamsDO.isEmpty()) {
                    for (Iterator config = configParamsDO.getRows("IDMFAppConfigParams"); config.hasNext();) {
                        //Going through IDMFAppConfigParams
                        
                        Row configParamsRow = (Row) config.next();
                        String paramName = (String) configParamsRow.get("PARAM_NAME");
                        if(!securedFieldNames.contains(paramName)) {
                            attributes.put((String) configParamsRow.get("PARAM_NAME"), configParamsRow.get("PARAM_VALUE"));
                        }
                        else {
                            attributes.put(paramName, "");
                        }
                    }
                }
                
                ADSResourceBundle rb = IDMI18NHandler.getADSResourceBundle();
                JSONArray moduleList = IDMAppHandler.getModulesList();
                StringBuilder selectedModules = new StringBuilder();
                StringBuilder selectedModulesDisplayName = new StringBuilder();
                JSONArray selectedModulesArray = new JSONArray();
                for(int i=0; i<moduleList.length(); i++) {
                    JSONObject moduleProps = moduleList.getJSONObject(i);
                    // Same all-bits-set test on MODULES as in the list; a missing MODULES makes
                    // getLong throw, and the method returns the empty object.
                    if((attributes.getLong("MODULES") & moduleProps.getLong("MODULE_BIT")) == moduleProps.getLong("MODULE_BIT")) {
                        if(selectedModules.length() > 0){
                            selectedModules.append(", ");
                            selectedModulesDisplayName.append(", ");
                        }
                        selectedModules.append(moduleProps.getString("MODULE_DISPLAY_NAME"));
                        selectedModulesDisplayName.append(rb.getString(moduleProps.getString("MODULE_DISPLAY_NAME")));
                        selectedModulesArray.put(moduleProps.getInt("MODULE_BIT"));
                    }
                }
                attributes.put("SELECTED_MODULES", selectedModulesArray);
                attributes.put("SELECTED_MODULES_NAME", selectedModules.toString());
                attributes.put("SELECTED_MODULES_DISPLAY_NAME", selectedModulesDisplayName.toString());

                IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
                attributes.put("MAPPED_FOR_POLICY_COUNT", idmApplicationsImpl.getAssignedEntitiesCount(configId, "POLICY"));

                Long ssoModuleBit = IDMAppHandler.getModuleBitValue("SSO");
                
                if((attributes.getLong("MODULES") & ssoModuleBit) == ssoModuleBit) {
                    // SAML details are merged as in the list, first under custom_saml_app or
                    // APP_NAME, then overwritten by the editable properties from the first row.
                    JSONObject samlProps = SSOSAMLHandler.getSAMLConfigDetails(configId, appName.contains("custom_saml") ? "custom_saml_app" : appName);
                    for (Iterator it = samlProps.keys(); it.hasNext();) {
            			String key = it.next().toString();
            			attributes.put(key, samlProps.get(key));
            		}

                    Criteria samlPropCrit = new Criteria(Column.getColumn("IDMFSamlConfigProps", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
            		DataObject samlPropdO = CommonUtil.getPersistence().get("IDMFSamlConfigProps", samlPropCrit);
            		if(!samlPropdO.isEmpty()) {
            			samlProps = JSONUtil.getTableFirstRowAsJSON(samlPropdO, "IDMFSamlConfigProps");
            			String[] reqSAMLProps = SSOSAMLConstants.SAML_EDITABLE_CONFIG_PROPS;
            			for(int i=0; i<reqSAMLProps.length; i++)
                    	{
            				attributes.put(reqSAMLProps[i], samlProps.opt(reqSAMLProps[i]));
                    	}
            		}
                }
                // Runs last so it sees the full attribute set, including SAML values, with the app
                // id and module mask.
                IDMAppHandler.resetConfiguredAppsAttr(appId, attributes.getLong("MODULES"), attributes);
                configData.put("attributes", attributes);
            }
            
		}catch(Exception e) {
			logger.log(Level.INFO,"",e);
		}
		// On error this may be partly filled, with type and id already set but no attributes.
		return configData;
	}
	
	/**
	 * Sets IS_ENABLED on the rows whose APP_CONFIG_ID equals cId and writes them back in one
	 * update. Returns true even when no row matches, and false only when an exception was caught.
	 */
	public static boolean setConfigStatus(Long cId, boolean status){
        boolean ret = true;
        try{
            Criteria c = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL, false);
            DataObject dataobject = CommonUtil.getPersistence().get("IDMFAppConfig", c);
            for (Iterator config = dataobject.getRows("IDMFAppConfig"); config.hasNext();) {
                Row r = (Row) config.next();
                r.set("IS_ENABLED", status);
                // Rows are marked in the data object first; nothing is stored until the update
                // call after the loop.
                dataobject.updateRow(r);
            }
            CommonUtil.getPersistence().update(dataobject);
        }
        catch(Exception e){
            ret =false;
            logger.log(Level.INFO,"",e);
        }
        return ret;
    }
	
	/**
	 * Does nothing unless the applications implementation allows deleting this config. For a
	 * custom app, its UVHVALUES entry and IDMFApplications row are deleted along with the config.
	 * Failures are logged and thrown to the caller.
	 */
	public static void deleteAppConfigData(Long cId) throws Exception {
		try {
			Criteria delCrit = null;
            // Read before the permission check because the app id is needed to find the custom
            // app's rows. A null IS_CUSTOM_APP property fails on unboxing; that failure is logged
            // and rethrown like any other.
            Long appId = (Long) IDMAppHandler.getAppConfigProperty(cId,"APP_ID");
            IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
            if(idmApplicationsImpl.isDeleteAppConfig(cId)){
                if((Boolean)IDMAppHandler.getAppProperty(appId, "IS_CUSTOM_APP")){
                    // The UVHVALUES pattern is built as IDMApplications:APP_ID: followed by the
                    // id, so app 42 matches "IDMApplications:APP_ID:42".
                    delCrit = new Criteria(Column.getColumn("UVHVALUES", "PATTERN"), "IDMApplications:APP_ID:"+appId, QueryConstants.EQUAL );
                    CommonUtil.getPersistence().delete(delCrit);
                    
                    // The application row itself is deleted only for custom apps; apps that are
                    // not custom keep their IDMFApplications row.
                    delCrit = new Criteria(Column.getColumn("IDMFApplications", "APP_ID"), appId, QueryConstants.EQUAL, false);
                    CommonUtil.getPersistence().delete(delCrit);
                }
                // The config row is deleted after the custom app rows, whether or not the app is
                // custom.
                delCrit = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL,false);
                CommonUtil.getPersistence().delete(delCrit);

                // The path is the working directory plus the prefix, the config id and the
                // extension; config 12 gives ABAP_AS_WITHOUT_POOL12.jcoDestination.
                File sapConfigFile = new File(System.getProperty("user.dir") + File.separator + SAP_DESTINATION_NAME + cId + ".jcoDestination");
                // A missing file is normal and is skipped.
                if(sapConfigFile.exists()) {
                	sapConfigFile.delete();
                }
            }
        }
        catch (Exception e){
            logger.log(Level.INFO, "Exception :: ", e);
            throw e;
        }
	}

	 /**
	  * Returns a flat map holding APPLICATION_NAME and every raw parameter, secured ones included.
	  * The map is empty when the config is not found and null when an exception is caught.
	  */
	 public static JSONObject getAppConfigDetails(Long appConfigId){
    	JSONObject configDetails = new JSONObject();
    	try {
    		ArrayList tablesList = new ArrayList();
    		tablesList.add("IDMFAppConfig");
    		tablesList.add("IDMFAppConfigParams");
    		boolean[] isLeftJoins = new boolean[tablesList.size()];
    		Arrays.fill(isLeftJoins, true);
    		Criteria crit = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
    		SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, crit);
    		DataObject dO = CommonUtil.getPersistence().get(query);
    		if(!dO.isEmpty()) {
    			Row row = dO.getFirstRow("IDMFAppConfig");
    			configDetails.put("APPLICATION_NAME", row.get("APPLICATION_NAME"));
    			// A left join with no parameter rows can leave the table out of the result, so it
    			// is checked before reading rows.
    			if(dO.containsTable("IDMFAppConfigParams")) {
    				// The rows are filtered in memory to this config id, and each parameter
    				// becomes a top-level key; a parameter named APPLICATION_NAME would replace
    				// the column value.
    				for(Iterator params = dO.getRows("IDMFAppConfigParams", new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)); params.hasNext();){
    					row = (Row)params.next();
    					configDetails.put((String)row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
    				}
    			}
    		}
    		return configDetails;
    	}
    	catch (Exception e){
    		logger.log(Level.INFO, "Exception :: ", e);
    		// Null here, unlike the empty object for a missing config, lets a caller tell a
    		// failure apart from a config that does not exist.
    		return null;
    	}
	}

}
