/*
 * Exposes the app-integration operations as JSON-in, JSON-out methods: each reads request fields,
 * hands the work to the static handler classes or to the applications implementation from
 * IDMAPIFactory, and wraps the result with JSONAPIUtil as a resource or error object. The methods
 * cover listing, saving, enabling and deleting app configurations, SAML certificate and IdP
 * details, SP metadata parsing, entity assignment, and attribute and account mapping per directory
 * type. One lazily created instance is shared through getInstance, and the class keeps no
 * per-request state beyond the shared logger. Most methods log and swallow exceptions, then return
 * null, an empty object or an error object, so callers must check what comes back.
 */
package com.calvodex.idmf.fw.iamapps.client;

import com.calvodex.ads.fw.api.JSONAPIUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.iamapps.server.IDMAppConfigurationHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMConstants;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLConstants;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLHandler;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLMetaDataUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDMAppsAPI extends IDMConstants {

    private static Logger logger = Logger.getLogger("IDMFLogger");
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static IDMAppsAPI instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance; every later call also
     * takes the class lock.
     */
    public static synchronized IDMAppsAPI getInstance() {
        if(instance == null) {
            instance = new IDMAppsAPI();
        }
        return instance;
    }

    /**
     * GET IDM app config list details, meta details and return them in JSONObject
     * @param JSONObject having the data. (config details)
     * @return JSONObject
     */
    public JSONObject getIDMAppConfigDetails(JSONObject request) throws Exception {
        try {
            JSONArray data = new JSONArray();
            JSONObject meta = new JSONObject();
            // Defaults are 25 rows per page and page 1, and SEARCH and SORT_DETAILS are null when
            // absent. The handler fills data and meta in place, and both are then wrapped
            // together.
            IDMAppConfigurationHandler.getAllAppConfigDetails(data, meta,request.optInt("PAGE_SIZE", 25), request.optInt("PAGE_NUMBER", 1), request.optJSONObject("SEARCH"),request.optJSONObject("SORT_DETAILS"));
            return JSONAPIUtil.getResourceObject(data, meta);
        } catch(Exception e) {
            // A failure is logged at INFO level and turns into a null result instead of an
            // exception.
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return null;
    }

    /**
     * GET IDM app details based on all or supported for APT or SAML
     * @param JSONObject having the data about type of apps needed.
     * @return JSONObject
     */
    public JSONObject getIDMApplicationDetails(JSONObject request) throws Exception {
        try {
            // An absent APP_TYPE becomes "all", and the value goes to the handler unchanged.
            String appType = request.optString("APP_TYPE", "all");
            return JSONAPIUtil.getResourceObject(IDMAppHandler.getApplications(appType));
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return null;
    }

    public JSONObject getIDMAppCategories(JSONObject request) throws Exception {
		try {
			// The request is not read; the categories come from the handler alone.
			return JSONAPIUtil.getResourceObject(IDMAppHandler.getIDMAppCategories());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
		}
		return null;
	}
    
    /**
     * Add/Update app config details for the app
     * @param JSONObject having the data about the app details and config details.
     * @return JSONObject
     */
    public JSONObject updateIDMAppConfigDetails(JSONObject request) throws Exception {
        // Filled only in the catch block below, which turns it into the error response.
        JSONArray errorsArray = new JSONArray();
        try {
            //JSON fetch
            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            // The optional relationships.APP entry carries an app id from the client, and it takes
            // precedence over any stored app id below.
            JSONObject appProps = data.has("relationships") ? data.getJSONObject("relationships").optJSONObject("APP") : null;
            // The presence of data.id marks an update of an existing config; without it a new
            // config is created.
            boolean isUpdateConfig = data.has("id");
            JSONObject appData = new JSONObject();
            // Made as a separate copy through a string round trip, so stored values merged in
            // later and keys added below never touch attributes. The checks that read attributes
            // therefore see only what the client sent.
            JSONObject configParams = new JSONObject(attributes.toString());  //copy of the attributes

            if(isUpdateConfig) {
                appData.put("APP_CONFIG_ID", data.getLong("id"));
                // On update, every stored key the request left out is carried over, except the
                // SAML default-replaceable props, which must come from the request or from the
                // SAML default fill further down. Example: stored {A:1, B:2} and request {A:5}
                // give {A:5, B:2}, unless B is in the replaceable list.
                JSONObject oldConfigProps = IDMAppHandler.getConfigProps(data.getLong("id"));
                List samlDefRepProps = Arrays.asList(SSOSAMLConstants.SAML_DEFAULT_REPLACEABLE_PROPS);
                Iterator it = oldConfigProps.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if(configParams.has(key) == false && samlDefRepProps.contains(key) == false) {
                        configParams.put(key, oldConfigProps.get(key));
                    }
                }
            }

            //Check name duplication
            if (attributes.has("APPLICATION_NAME") && IDMAppHandler.isApplicationNameExists(configParams.getString("APPLICATION_NAME"), appData.optLong("APP_CONFIG_ID"))){
                // The name check runs only when the request sends APPLICATION_NAME. On update
                // APP_CONFIG_ID is passed so the handler can compare against the config being
                // edited; on create optLong gives 0. The message is a resource key and ends up in
                // the errors array.
                throw new Exception("idm.iamapps.edit_view.app_name_alredy_exsits");
            }

            //appID
            boolean isCustomApp = configParams.getBoolean("IS_CUSTOM_APP");
            // Stays -1 when no app relationship is given and this is not a custom-app update; for
            // a new custom app the id is set by addOrUpdateCustomAppData below.
            Long appId = -1l;
            if(appProps != null) {
                appId = appProps.getJSONObject("data").getLong("id");
            } else if (isCustomApp && isUpdateConfig) {
                // A custom-app update without a relationship reuses the APP_ID stored on the
                // config.
                appId = (Long)IDMAppHandler.getAppConfigProperty(data.getLong("id"), "APP_ID");
            }

            //Parse app data for custom apps if any
            appData.putOpt("APP_ID", appId);
            // optString with a null default plus putOpt leaves an absent name or description out
            // of appData. The icon keys default to an empty string, so they are always put.
            appData.putOpt("APPLICATION_NAME", attributes.optString("APPLICATION_NAME", null));
            appData.putOpt("DESCRIPTION", attributes.optString("DESCRIPTION", null));
            appData.putOpt("SP_SMALL_ICON", attributes.optString("SP_SMALL_ICON"));
            appData.putOpt("SP_BIG_ICON", attributes.optString("SP_BIG_ICON"));

            if(isCustomApp) {
                // For custom apps MODULES is forced to the SSO bit, replacing any value sent. The
                // handler stores the custom app data and may write a new APP_ID into configParams,
                // which is read back and copied to appData.
                configParams.putOpt("APP_ID", appData.getLong("APP_ID"));
                configParams.put("MODULES", IDMAppHandler.getModuleBitValue("SSO"));
                IDMAppHandler.addOrUpdateCustomAppData(configParams, isUpdateConfig);
                appId = configParams.optLong("APP_ID"); //when we add in AppDetails.
                appData.put("APP_ID", appId);
            }

            //checking for AD app: for AD only Active Sync
            if(((String)IDMAppHandler.getAppDetails(appId, "APP_NAME")).equalsIgnoreCase("ad")) {
                 // When the resolved app's APP_NAME equals "ad", ignoring case, MODULES becomes
                 // the password-sync flag alone and every other module bit is dropped.
                 configParams.put("MODULES", IDMAppHandler.PWD_SYNC_MODULE_FLAG);
            }

            //connection Verification
            Long enabledModules = configParams.getLong("MODULES");
            // MODULES must be present by now, because getLong throws otherwise. A module counts as
            // enabled when ANDing its bit with MODULES gives the bit back; for example, MODULES 6
            // and bit 2 give 2, so the block runs.
            Long pwdSyncBit = IDMAppHandler.getModuleBitValue("PASSWORD_SYNC");
            if((enabledModules & pwdSyncBit) == pwdSyncBit) {
                // The authentication class name is read from the app's password-sync properties
                // and loaded by name.
                String authClassName = (String) IDMAppHandler.getPasswordSyncProperty(appId, "AUTHENTICATION_CLASS");
                logger.log(Level.INFO, "class loading for authentication {0}", authClassName);
                // The class is created through its no-arg constructor, and its public
                // authenticate(JSONObject) is then invoked with the fully merged config. Any
                // exception it throws aborts the save before anything is stored and reaches the
                // catch block below.
                Object cHandler = Class.forName(authClassName).newInstance();
                Method method = (cHandler.getClass()).getMethod("authenticate", JSONObject.class);
                method.invoke(cHandler, configParams);
            }

            //Pre-process SAML specific values
            Long ssoBit = IDMAppHandler.getModuleBitValue("SSO");
            // The same bit test as above, applied to the SSO module.
            if((enabledModules & ssoBit) == ssoBit) {
                if(!isCustomApp) {
                    // Catalogue apps get their SAML defaults filled into configParams; custom apps
                    // keep what was sent.
                    SSOSAMLHandler.fillSAMLDefaultProps(appId, configParams);
                }
                // Certificate props are fetched on create, or on update when the merged params
                // hold CONFIG_IDENTIFIER. On create a missing CONFIG_IDENTIFIER makes getString
                // throw.
                if (!isUpdateConfig || configParams.has("CONFIG_IDENTIFIER")) {
                    SSOSAMLHandler.getSAMLCertProps(configParams.getString("CONFIG_IDENTIFIER"), configParams);
                }
                // SAML_URL is derived when a catalogue app has none, or when a custom app uses the
                // IdP-initiated flow.
                if ((!isCustomApp && configParams.optString("SAML_URL").isEmpty()) || (isCustomApp && configParams.optBoolean("IS_IDP_INITIATED_FLOW"))) {
                    // On create the identifier comes from the request; on update it is read from
                    // the stored SAML config of this APP_CONFIG_ID.
                    String configIdentifier = ! isUpdateConfig ? configParams.getString("CONFIG_IDENTIFIER") : IDMAppHandler.getSamlConfigProps(appData.getLong("APP_CONFIG_ID")).getString("CONFIG_IDENTIFIER");
                    // Custom apps look up IdP details under the fixed name custom_saml_app instead
                    // of their own app name.
                    JSONObject idpURLDetails = SSOSAMLHandler.getIDPDetailsURL(isCustomApp ? "custom_saml_app" : (String) IDMAppHandler.getAppDetails(appId, "APP_NAME"), configIdentifier);
                    configParams.put("SAML_URL", idpURLDetails.getString("IDP_LOGIN_URL"));
                }
            }

            //Add config and return details
            Long configId = IDMAppHandler.addOrUpdateConfigDetails(appData, configParams, isUpdateConfig);

            // A -1 from the handler means nothing was saved, and the caller gets null.
            if (configId == -1)
                return null;
            // The response is read back from storage for the saved config id rather than built
            // from the request.
            return JSONAPIUtil.getResourceObject(IDMAppConfigurationHandler.getconfigDataAsJSONObj(configId));
        } catch (Exception e) {
            // The cause's message is preferred because Method.invoke wraps an exception from
            // authenticate in an InvocationTargetException, whose cause holds the real text.
            String eMsg = e.getCause() != null ? e.getCause().getLocalizedMessage() : e.getMessage();
            logger.log(Level.INFO, "Error response from app {0}", eMsg);
            // The raw message always goes in first, and one more entry follows, so the errors
            // array always holds two entries.
            errorsArray.put(JSONAPIUtil.getErrorObject(e.getMessage()));
            if(JSONUtil.isJSONValid(eMsg))
            {
                // A JSON message is expected to carry ERROR_CODE as a string of digits, which
                // setIDMErrorMessage turns into a resource key. Any other text is added as it
                // stands.
                JSONObject errorMsgObj = new JSONObject(eMsg);
                String customErrMsg = setIDMErrorMessage(errorMsgObj.getString("ERROR_CODE"));
                errorsArray.put(JSONAPIUtil.getErrorObject(customErrMsg));
            } else
            {
                errorsArray.put(JSONAPIUtil.getErrorObject(eMsg));
            }
            return JSONAPIUtil.getErrorObject(errorsArray);
        }
    }
    /**
     * Change status of an apt configured app.
     * @param JSONObject
     * @return JSONObject
     */
    public JSONObject setIDMAppConfigStatus(JSONObject request) throws Exception {
        try {
            // IS_ENABLED defaults to true. Only JSONException is caught here, so other exceptions
            // from the handler reach the caller.
            Long configID = request.getJSONObject("data").getLong("id");
            boolean isUpdated = IDMAppConfigurationHandler.setConfigStatus(configID, request.optBoolean("IS_ENABLED",true));
            // A false result from the handler means the status was not changed, and the caller
            // gets null.
            if( ! isUpdated)
                return null;
            return JSONAPIUtil.getResourceObject(IDMAppConfigurationHandler.getconfigDataAsJSONObj(configID));
        } catch (JSONException e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return null;
    }

    /**
     * Delete configuration
     * @param JSONObject
     * @return JSONObject
     */
    public JSONObject deleteIDMAppConfigDetails(JSONObject request) throws Exception {

        // An empty object is returned on success; a failed delete returns an error object.
        JSONObject responseObj = new JSONObject();
        try {
            Long configID = request.getJSONObject("data").getLong("id");
            // Any exception, including a missing data.id, is logged and returned as a single-entry
            // error object.
            IDMAppConfigurationHandler.deleteAppConfigData(configID);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
            JSONArray errorsArray = new JSONArray();
            errorsArray.put(JSONAPIUtil.getErrorObject(e.getMessage()));
            return JSONAPIUtil.getErrorObject(errorsArray);
        }

        return responseObj;
    }

    /**
     * Renew certificate
     * @param JSONObject
     * @return JSONObject
     */
    public JSONObject renewCertDetails(JSONObject request) {
        JSONObject renewCertificateResponse = new JSONObject();
        try {
            String appName = request.getString("APP_NAME");
            String appConfigId = request.getString("CONFIG_IDENTIFIER");
            // When anything fails, the empty object made above is returned and the error is logged
            // at SEVERE level.
            renewCertificateResponse = SSOSAMLHandler.renewCertificate(appName, appConfigId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return renewCertificateResponse;
    }

    /**
     * GetIDP Configuration
     * @param JSONObject
     * @return JSONObject
     */
    public JSONObject	getIDPConfigDetails (JSONObject request)
    {
        JSONObject idpDetails = new JSONObject();
        try
        {
	        String appName = request.getString("APP_NAME");
	        // SHA_METHOD is optional. Without it, the hash method and fingerprint format come from
	        // defaults; with it, the formatted fingerprint stays true and an optional
	        // CONFIG_IDENTIFIER is passed on.
	        String shaMethod = request.optString("SHA_METHOD", null);
	        Boolean isFingerPrintFormatted = true;
	        String configIdentifier = null;
        	if (shaMethod == null)
	        {
	        	if (appName.equalsIgnoreCase("custom_saml_app"))
	        	{
	        		// The custom SAML app has no stored SAML props, so SHA1 is used for it.
	        		shaMethod = "SHA1";
	        		
	        	}
	        	else
	        	{
		        	JSONObject appSAMLProps = IDMAppHandler.getSamlProps(IDMAppHandler.getAppId(appName));
		        	// IS_FORMATTED_FINGERPRINT defaults to true when the app's SAML props lack it,
		        	// while SHA_METHOD is required there.
		        	isFingerPrintFormatted = appSAMLProps.optBoolean("IS_FORMATTED_FINGERPRINT", true);
		        	shaMethod = appSAMLProps.getString("SHA_METHOD");
	        	}
	        }
        	else
        	{
        		// The identifier is read only on this branch, so it stays null whenever SHA_METHOD
        		// was left out.
        		configIdentifier = request.optString("CONFIG_IDENTIFIER", null);
        	}
        	// Any exception leaves idpDetails as the empty object made above.
        	idpDetails = SSOSAMLHandler.getIDPConfigDetails (appName, shaMethod, isFingerPrintFormatted, configIdentifier);
        } catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return idpDetails;
    }

    /**
     * Parse SP metadata
     * @param JSONObject
     * @return JSONObject
     */
    public JSONObject parseSPMetadata(JSONObject request){
    	JSONObject resp = new JSONObject();
    	JSONArray errorsArray = new JSONArray();
        try {
        	String sp_metadata = request.getString("SP_METADATA");
        	JSONObject parsedSPmetadata = SSOSAMLMetaDataUtil.parseSPMetadataFile(sp_metadata);
        	// A null or empty parse result turns into {"errors":[invalid_metafile]}; any other
        	// result is returned as parsed.
        	if (parsedSPmetadata != null && parsedSPmetadata.length() != 0) {
        		resp = parsedSPmetadata;
        	}
        	else {
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("idm.iamapps.app_config.status_msg.invalid_metafile"));
                resp.put("errors", errorsArray);
        	}
        } catch (Exception e){
        	// On an exception, resp is returned as it stands, normally the empty object.
        	logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;

    }
    /**
     * Entity Mapping based on kind of entity.
     * @param JSONObject
     * @return JSONObject
     */
    public JSONObject getEntityMappingDetails(JSONObject request) throws Exception {
        // optLong gives 0 when APP_CONFIG_ID is absent.
        Long configID = request.optLong("APP_CONFIG_ID");
        JSONObject responseData = new JSONObject();
        try {
            String entityType = request.getString("ENTITY_TYPE");
            String dataMappedFor = request.getString("DATA_MAPPED_FOR");
            IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
            // DATA_MAPPED_FOR picks assigned or unassigned data, ignoring case. Any other value
            // leaves responseData empty.
            if(dataMappedFor.equalsIgnoreCase("ASSIGNED_DATA")){
                responseData = idmApplicationsImpl.getAssignedEntityMappingDetails(configID, entityType, request);
            } else
            if(dataMappedFor.equalsIgnoreCase("UNASSIGNED_DATA")){
                responseData = idmApplicationsImpl.getUnassignedEntityMappingDetails(configID, entityType, request);
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        // Runs even after an exception. With no DATA or META keys, optJSONArray and optJSONObject
        // give null, so the resource wraps nulls.
        return JSONAPIUtil.getResourceObject(responseData.optJSONArray("DATA"), responseData.optJSONObject("META"));
    }
    
    /**
     * Assigning the object to config. makes call to implementation class.
     * @param JSONObject
     * @return JSONObject
     */
    public JSONObject assignEntityDetails(JSONObject request) throws Exception {
        try {
            Long configID = request.getJSONObject("data").getLong("id");
            String entityType = request.getString("ENTITY_TYPE");
            IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
            // The implementation returns false when the mapping could not be saved, and that case
            // gives a save_failed error object.
            boolean isUpdated = idmApplicationsImpl.assignEntityMappingDetails(configID, entityType, request.getJSONArray("SELECTED_ENTITY_IDS"));
            if( ! isUpdated){
                JSONArray errorsArray = new JSONArray();
                errorsArray.put(JSONAPIUtil.getErrorObject("idm.iamapps.entity_mapping.save_failed")); //No I18N
                return JSONAPIUtil.getErrorObject(errorsArray);
            }
            // After a successful assignment the config is set enabled whatever its previous
            // status.
            IDMAppConfigurationHandler.setConfigStatus(configID, true);
            return JSONAPIUtil.getResourceObject(IDMAppConfigurationHandler.getconfigDataAsJSONObj(configID));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return null;
    }

    /**
     * Unassigning the object to config.
     * @param JSONObject
     * @return JSONObject
     */
    public JSONObject unassignEntityDetails(JSONObject request) throws Exception {
        try{
            Long configID = request.getJSONObject("data").getLong("id");
            String entityType = request.getString("ENTITY_TYPE");
            IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
            // Same flow as assignEntityDetails, but removing the selected ids.
            boolean isUpdated = idmApplicationsImpl.unassignEntityMappingDetails(configID, entityType, request.getJSONArray("SELECTED_ENTITY_IDS"));
            if( ! isUpdated){
                JSONArray errorsArray = new JSONArray();
                errorsArray.put(JSONAPIUtil.getErrorObject("idm.iamapps.entity_mapping.save_failed")); //No I18N
                return JSONAPIUtil.getErrorObject(errorsArray);
            }
            // The config stays enabled only while at least one entity of this type remains
            // assigned; removing the last one disables it.
            IDMAppConfigurationHandler.setConfigStatus(configID, idmApplicationsImpl.getAssignedEntitiesCount(configID, entityType) > 0);
            return JSONAPIUtil.getResourceObject(IDMAppConfigurationHandler.getconfigDataAsJSONObj(configID));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return null;
    }

    /**
     * Advanced Configuration for given directory
     * @param JSONObject
     * @return JSONObject
     */
    public JSONObject getAdvConfigDetails(JSONObject request) throws Exception {
        JSONObject data = new JSONObject();
        JSONObject attributes = new JSONObject();
        // Evaluated before the try block, so a failure in finding the default directory type
        // reaches the caller. The chosen id is also the resource id below.
        Long dirTypeId = request.optLong("DIRECTORY_TYPE_ID",IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId());
        try {
            //Directory types and Attributes
            JSONObject dirAttributeList = new JSONObject();
            JSONObject directoryObjectList = IDMAppHandler.getDirectoryTypes();
            Iterator directoryIterator = directoryObjectList.keys();
            while (directoryIterator.hasNext()) {
                // Directory-type keys are id strings; each is parsed to a Long for the lookup and
                // keyed back by its string form.
                Long eachDirTypeId = Long.valueOf((String) directoryIterator.next());
                dirAttributeList.put(eachDirTypeId.toString(),IDMAttributeHandler.getAttributeListForDirectory(eachDirTypeId));
            }

            //App Attributes
            Long appId = request.optLong("APP_ID",-1l);

            //Add Attributes
            attributes.put("DIR_TYPE_LIST", IDMAppHandler.getDirectoryTypes());
            // Attributes are put only after the loop succeeds, so an exception in the loop leaves
            // attributes empty while the resource is still returned.
            attributes.put("SELECTED_DIR_TYPE", dirTypeId);
            attributes.put("DIR_ATTRIBUTES_LIST", dirAttributeList);
            // An absent APP_ID is passed as -1 to the attribute lookup.
            attributes.put("APP_ATTRIBUTES_LIST", IDMAttributeHandler.getAttributeListForApplication(appId));
        } catch (Exception e){
            logger.log(Level.INFO, "Exception :: ", e);
        }
        //Set model content
        data.put("type", IDMResources.ResourceType.IDM_APP_ADV_CONFIGURATION.getResType());
        data.put("id", dirTypeId);
        data.put("attributes", attributes);
        return JSONAPIUtil.getResourceObject(data);
    }

    public JSONObject getAccountMappingDetails(JSONObject request) throws Exception {
        // Both ids default to -1, which the branches below treat as "not given". There is no try
        // block, so any exception reaches the caller.
        Long configId = request.optLong("CONFIG_ID", -1L);
        Long appId = request.optLong("APP_ID", -1l);
        Boolean isSSOEnabled = request.optBoolean("IS_SSO_ENABLED", false);
        JSONArray data = new JSONArray();
            JSONObject directoryObjectList = IDMAppHandler.getDirectoryTypes();
            Iterator directoryIterator = directoryObjectList.keys();
            while (directoryIterator.hasNext()) {
                JSONObject accMappingModelData = new JSONObject();
                // One account-mapping resource is built per directory type, with the type id as
                // its resource id.
                Long dirTypeId = Long.valueOf((String) directoryIterator.next());
                accMappingModelData.put("type", IDMResources.ResourceType.IDM_APP_ACC_LINKING.getResType());
                accMappingModelData.put("id", dirTypeId);
                // The module defaults to the SSO flag. The special-cased app name picks SSO or
                // password sync from IS_SSO_ENABLED. Otherwise a given config uses its stored
                // MODULES, and a given app uses its supported-modules bits, with
                // getSelModIdByPriority choosing one module from the mask.
                Long supportedForModId = IDMAppHandler.SSO_MODULE_FLAG;
                String appName = IDMAppHandler.getAppName(appId);
                if(appName!=null && appName.equalsIgnoreCase("office365")) {
                    supportedForModId = isSSOEnabled ? IDMAppHandler.getModuleId("SSO") : IDMAppHandler.getModuleId("PASSWORD_SYNC");
                } else if(configId != -1) {
                    supportedForModId = IDMAppHandler.getSelModIdByPriority(Long.valueOf(IDMAppHandler.getAppConfigParams(configId, "MODULES")));
                } else if(appId != -1) {
                    supportedForModId = IDMAppHandler.getSelModIdByPriority((Long) IDMAppHandler.getAppProperty(appId, "SUPPORTED_MODULES_BIT"));
                }
                JSONObject accMappingData = IDMAttributeHandler.getAccountMappingData(configId, dirTypeId, appId, supportedForModId);
                JSONObject dirAccMappingData = new JSONObject();
                dirAccMappingData.put("SELECTED_DIR_ATTRIBUTES", IDMAttributeHandler.getMappedAttributeForDir(configId, dirTypeId, supportedForModId, appId));
                // get is used rather than opt, so the mapping data must hold all three keys or a
                // JSONException is thrown.
                dirAccMappingData.put("SELECTED_APP_ATTRIBUTE", accMappingData.get("TARGET_ATTRIBUTE_NAME"));
                dirAccMappingData.put("IS_AUTO_LINK_ENABLED", accMappingData.get("IS_AUTO_LINKING_ENABLED"));
                dirAccMappingData.put("INCLUDE_DOMAIN_NAME", accMappingData.get("INCLUDE_DOMAIN_NAME"));
                accMappingModelData.put("attributes", dirAccMappingData);
                data.put(accMappingModelData);
            }
        return JSONAPIUtil.getResourceObject(data);
    }

    public JSONObject updateAccountMappingDetails(JSONObject request) throws Exception {
        try {
                JSONObject data = request.getJSONObject("data");
                JSONObject attributes = data.getJSONObject("attributes");
                Long dirTypeId = data.getLong("id");
                Long configId = attributes.getLong("CONFIG_ID");
                // The module is chosen from the config's stored MODULES with the same priority
                // rule used when reading the mapping.
                Long selModId = IDMAppHandler.getSelModIdByPriority(Long.valueOf(IDMAppHandler.getAppConfigParams(configId, "MODULES")));
                //update attributes
                if (attributes.has("SELECTED_DIR_ATTRIBUTES")) {
                    // Existing directory-attribute mappings for this config and type are cleared
                    // first, so the sent list replaces them rather than merging. Nothing is
                    // cleared when the key is absent.
                    IDMAttributeHandler.flushMappedDirAttribDetails(configId, dirTypeId);
                    JSONArray selAttributeList = attributes.getJSONArray("SELECTED_DIR_ATTRIBUTES");
                    IDMAttributeHandler.setDirMappingAttribute(configId, dirTypeId, selAttributeList, selModId );
                }
                //update link checkbox and app attribute
                JSONObject accMappingData = new JSONObject();
                accMappingData.put("APP_CONFIG_ID", configId);
                accMappingData.put("DIRECTORY_TYPE_ID", dirTypeId);
                accMappingData.put("MODULE_ID", selModId);
                // When SELECTED_APP_ATTRIBUTE is absent, JSONObject.put with a null value removes
                // the key, so TARGET_ATTRIBUTE_NAME is left out.
                accMappingData.put("TARGET_ATTRIBUTE_NAME", attributes.optString("SELECTED_APP_ATTRIBUTE", null));
                // The two flags are sent only when the request has them, so absent ones are not
                // written as false.
                if(attributes.has("IS_AUTO_LINK_ENABLED")){accMappingData.put("IS_AUTO_LINKING_ENABLED", attributes.getBoolean("IS_AUTO_LINK_ENABLED"));}
                if (attributes.has("INCLUDE_DOMAIN_NAME")) {
                    accMappingData.put("INCLUDE_DOMAIN_NAME", attributes.getBoolean("INCLUDE_DOMAIN_NAME"));
                }
                IDMAttributeHandler.setAccMappingData(accMappingData);
        } catch (JSONException e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        // Always returns null; only JSONException is caught, so handler failures of other types
        // reach the caller.
        return null;
    }

    /**
     * Maps a numeric error code from an app to a resource key, returning an empty string for any
     * code not listed.
     */
    public static String setIDMErrorMessage(String errorCode)
    {
        String idmKey = "";
        // The code is parsed as a number, so leading zeros do not matter: "7" and "00007" match
        // the same branch, and "00000200" is 200. A non-numeric code throws NumberFormatException.
        Long errCode = Long.parseLong(errorCode);
        // errCode is unboxed for the comparison with a primitive long, so this is numeric
        // equality, not reference equality.
        if(errCode == Long.parseLong("00001"))
        {
            idmKey = "idm.iamapps.pwdsync.error.power_shell_error";
        }
        else if(errCode == Long.parseLong("00002"))
        {
            // Codes 2, 7 and 28 all give this same credential key.
            idmKey = "idm.iamapps.pwdsync.error.invalid_credential";
        }
        else if(errCode == Long.parseLong("00003"))
        {
            idmKey = "idm.iamapps.pwdsync.error.enable_api";
        }
        else if(errCode == Long.parseLong("00004"))
        {
            idmKey = "idm.iamapps.pwdsync.error.proxy_error_details";
        }
        else if(errCode == Long.parseLong("00005"))
        {
            idmKey = "idm.iamapps.pwdsync.error.proxy_error_message";
        }
        else if(errCode == Long.parseLong("00006"))
        {
            idmKey = "idm.iamapps.pwdsync.error.invalid_domain_name";
        }
        else if(errCode == Long.parseLong("00007"))
        {
            idmKey = "idm.iamapps.pwdsync.error.invalid_credential";
        }
        else if(errCode == Long.parseLong("00008"))
        {
            idmKey = "idm.iamapps.pwdsync.error.access_denied";
        }
        else if(errCode == Long.parseLong("00009"))
        {
            idmKey = "idm.iamapps.pwdsync.error.internal_error";  
        }
        else if(errCode == Long.parseLong("00010"))
        {
            idmKey = "idm.iamapps.pwdsync.error.no_certificate_installed";
        }
        else if(errCode == Long.parseLong("00011"))
        {
            idmKey = "idm.iamapps.pwdsync.error.certificate_installed_needed_restart";
        }
        else if(errCode == Long.parseLong("00012"))
        {
            idmKey = "idm.iamapps.pwdsync.error.system_unreachable";
        }
        else if(errCode == Long.parseLong("00013"))
        {
            idmKey = "idm.iamapps.pwdsync.error.user_not_found";
        }
        else if (errCode == Long.parseLong("00014"))
        {
            idmKey = "idm.iamapps.pwdsync.error.email_not_valid";
        }
        else if (errCode == Long.parseLong("00015"))
        {
            idmKey = "idm.iamapps.pwdsync.error.invalid_password";
        }
        else if (errCode == Long.parseLong("00016"))
        {
            idmKey = "idm.iamapps.pwdsync.error.user_id_disabled";
        }
        else if (errCode == Long.parseLong("00017"))
        {
            idmKey = "idm.iamapps.pwdsync.error.port_out_of_range";
        }
        else if (errCode == Long.parseLong("00018"))
        {
            idmKey = "idm.iamapps.pwdsync.error.invalid_port";
        }
        else if (errCode == Long.parseLong("00033"))
        {
			// Checked ahead of 19, but every test is an exact match, so the order of branches does
			// not change the result.
			idmKey = "idm.iamapps.pwdsync.error.invalid_host_port";
		}
        else if (errCode == Long.parseLong("00019"))
        {
            idmKey = "idm.iamapps.pwdsync.error.invalid_schema";
        }
        else if (errCode == Long.parseLong("00020"))
        {
            idmKey = "idm.iamapps.pwdsync.error.domain_not_verified";
        }
        else if (errCode == Long.parseLong("00021"))
        {
            idmKey = "idm.iamapps.pwdsync.error.unsupported_api";
        }
        else if (errCode == Long.parseLong("00022"))
        {
            // Codes 22 and 27 share the API key message.
            idmKey = "idm.iamapps.pwdsync.error.invalid_apikey";
        }
        else if (errCode == Long.parseLong("00023"))
        {
            idmKey = "idm.iamapps.pwdsync.error.ip_not_allowed_for_api";
        }
        else if (errCode == Long.parseLong("00024"))
        {
            idmKey = "idm.iamapps.pwdsync.error.invalid_auth_header";
        }
        else if (errCode == Long.parseLong("00025"))
        {
            idmKey = "idm.iamapps.pwdsync.error.unauthorized";
        }
        else if (errCode == Long.parseLong("00026"))
        {
            idmKey = "idm.iamapps.pwdsync.error.class_not_found";
        }
        else if (errCode == Long.parseLong("00027"))
        {
            idmKey = "idm.iamapps.pwdsync.error.invalid_apikey";
        }
        else if (errCode == Long.parseLong("00028"))
        {
            idmKey = "idm.iamapps.pwdsync.error.invalid_credential";
        }
        else if (errCode == Long.parseLong("00029"))
        {
            idmKey = "idm.iamapps.pwdsync.error.invalid_security_token";
        }
        else if (errCode == Long.parseLong("00030"))
        {
            idmKey = "idm.iamapps.pwdsync.error.google.enable_api";
        }
        else if (errCode == Long.parseLong("00031"))
        {
            idmKey = "ads.common.error.invalid_client_id_secret";
        }
        else if (errCode == Long.parseLong("00032"))
        {
            idmKey = "idm.iamapps.pwdsync.error.office365.power_shell_error";
        }
        else if (errCode == Long.parseLong("00000200"))
        {
              // Code 200 reuses the key used for code 12.
              idmKey = "idm.iamapps.pwdsync.error.system_unreachable";
        }   
        return idmKey;

    }
}
