/*
 * Gathers password sync settings for applications by turning policy-mapped app configuration ids
 * into per-configuration property objects. getMappedAppConfigIds feeds getMappedAppConfigDetails,
 * which merges table columns, config parameters, the auto-linking flag and the class name from
 * getClassName; the PROVIDER_CLASS key it fills is the one PasswordSyncListener loads by
 * reflection. getAutoLinkedAppCIds separately lists configurations with auto-linking on. All
 * methods are static and share no state besides the logger.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.IDMAppHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMAttributeHandler;
import com.calvodex.idmf.fw.iamapps.server.IDMConstants;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordSyncHandler extends IDMConstants {

    private static Logger logger = Logger.getLogger("IDMFLogger");

    /**
     * Returns the first PASSWORD_SYNC_CLASS row for the application, or an empty string when none
     * exists; database errors propagate to the caller.
     */
    public static String getClassName(long appId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("IDMFPasswordSyncProps", "APP_ID"), appId, QueryConstants.EQUAL, false);
        DataObject dataobject = CommonUtil.getPersistence().get("IDMFPasswordSyncProps", crit);
        if (!dataobject.isEmpty()) {
            Row r = dataobject.getFirstRow("IDMFPasswordSyncProps");
            return (String) r.get("PASSWORD_SYNC_CLASS");
        }
        // An empty name stored as PROVIDER_CLASS makes Class.forName throw when a listener is
        // built from it.
        return "";
    }

    public static JSONArray getMappedAppConfigIds(Long policyId) {
        JSONArray mappedAppConfigIds = new JSONArray();
        try {
            IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
            // The mapping is looked up with entity type POLICY, so policyId serves as the entity
            // id.
            ArrayList appConfigIdList = idmApplicationsImpl.getMappedAppConfigIds("POLICY", policyId);
            for (int i = 0; i < appConfigIdList.size(); i++) {
                mappedAppConfigIds.put(appConfigIdList.get(i));
            }
        } catch (JSONException e) {
            logger.log(Level.INFO, "Exception :: ", e);
        }
        return mappedAppConfigIds;
    }

    /**
     * Returns an object keyed by each configuration id as a string, for example "1234" mapping to
     * that configuration's properties; dirTypeId only selects which account mapping supplies
     * IS_AUTO_LINKING_ENABLED.
     */
    public static JSONObject getMappedAppConfigDetails(JSONArray mappedAppConfigIds, Long dirTypeId) {
        JSONObject mappedConfigProps = new JSONObject();
        try {
            // The JSON ids are copied into a Long array for the IN criteria, so any entry that is
            // not numeric aborts the whole method.
            Long[] configIds = new Long[mappedAppConfigIds.length()];
            for (int i = 0; i < mappedAppConfigIds.length(); i++) {
                configIds[i] = mappedAppConfigIds.getLong(i);
            }
            Criteria crit = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), configIds, QueryConstants.IN, false);

            DataObject dO = CommonUtil.getPersistence().get("IDMFAppConfig", crit);
            for (Iterator it = dO.getRows("IDMFAppConfig"); it.hasNext(); ) {
                Row row = (Row) it.next();
                Long appConfigId = (Long) row.get("APP_CONFIG_ID");
                Long appId = (Long) row.get("APP_ID");

                String appName = (String) IDMAppHandler.getAppDetails(appId, "APP_NAME");
                // MODULES is kept as a number parsed from the stored text; a non-numeric value
                // throws and ends the loop.
                Long iamModulesConfigBit = Long.parseLong(IDMAppHandler.getAppConfigParams(appConfigId, "MODULES"));

                JSONObject appConfigProps = new JSONObject();
                appConfigProps.put("APP_CONFIG_ID", appConfigId);
                appConfigProps.put("APP_ID", appId);
                appConfigProps.put("APP_NAME", appName);
                appConfigProps.put("PROVIDER_NAME", (String) IDMAppHandler.getAppDetails(appId, "DISPLAY_NAME"));
                appConfigProps.put("APPLICATION_NAME", (String) row.get("APPLICATION_NAME"));
                appConfigProps.put("MODULES", iamModulesConfigBit);
                appConfigProps.put("PROVIDER_CLASS", getClassName(appId));
                // The unboxing cast throws if no mapping property is found, which also stops
                // processing of the remaining rows.
                appConfigProps.put("IS_AUTO_LINKING_ENABLED", (boolean) IDMAttributeHandler.getAccMappingProperty(appConfigId, dirTypeId, "IS_AUTO_LINKING_ENABLED"));
                Criteria c = new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL, false);
                DataObject dObj = CommonUtil.getPersistence().get("IDMFAppConfigParams", c);
                for (Iterator params = dObj.getRows("IDMFAppConfigParams"); params.hasNext(); ) {
                    Row confParams = (Row) params.next();
                    // Generic parameters never overwrite keys already set above, so a parameter
                    // named APP_NAME, say, is ignored.
                    if (!appConfigProps.has((String) confParams.get("PARAM_NAME"))) {
                        appConfigProps.put((String) confParams.get("PARAM_NAME"), confParams.get("PARAM_VALUE"));
                    }
                }
                mappedConfigProps.put(appConfigId.toString(), appConfigProps);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);

        }
        return mappedConfigProps;
    }

    /**
     * Returns the ids of every configuration with auto-linking enabled, an empty list when there
     * are none, and null if the query fails.
     */
    public static ArrayList<Long> getAutoLinkedAppCIds() {
        try
        {
            ArrayList<Long> configIds = new ArrayList<Long>();
            Criteria c = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "IS_AUTO_LINKING_ENABLED"), true, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("IDMFAppConfigAccLinkSettings", c);
            if (!dataObject.isEmpty()) {
                for (Iterator it = dataObject.getRows("IDMFAppConfigAccLinkSettings"); it.hasNext(); ) {
                    Row r = (Row) it.next();
                    configIds.add((Long) r.get("APP_CONFIG_ID"));
                }
            }
            return configIds;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :: ", e);
            return null;
        }
    }
}
