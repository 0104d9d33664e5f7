/*
 * Handles the admin requests that list, add, update and delete custom user attributes. Each
 * request is read into a JSON object with the server CommonUtil.parseRequest, and each reply is
 * one JSON body sent through the framework CommonUtil.setResponseJSON. Delete and update first
 * check, in a fixed order, whether the attribute is used by a layout, account linking, reports,
 * questions or login attributes, and the first hit aborts with its message key. Exceptions inside
 * each try block are caught and their message is put under eSTATUS, while success sets sSTATUS.
 * After a change, the cached attribute lists in several handlers are reset so later reads see it.
 */
package com.calvodex.adssp.client.common;

import com.adventnet.sym.adsm.common.server.DomainUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.configuration.mfa.ADQuestionsHandler;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.selfservice.UserAttributeHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.idmf.fw.iamapps.server.IDMAttributeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAttributesServlet {
    private static Logger logger = Logger.getLogger(CustomAttributesServlet.class.getName());

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object; the
     * first caller creates it and later callers get the same one.
     */
    private static volatile CustomAttributesServlet instance = null;

    public static CustomAttributesServlet getInstance() {
        if (instance == null) {
            synchronized (CustomAttributesServlet.class) {
                if (instance == null) {
                    instance = new CustomAttributesServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Replies with the report handler's field list under CUSTOM_ATTRIBUTES; on failure the body
     * carries only eSTATUS with the exception message.
     */
    public void getCustomAttributes(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObject = new JSONObject();
        try {
            responseObject.put("CUSTOM_ATTRIBUTES", ReportAttributeHandler.getInstance().getFieldList());

        } catch (Exception e) {
            e.printStackTrace();
            try {
                responseObject.put("eSTATUS", e.getMessage());
            } catch (JSONException je) {
                logger.log(Level.WARNING, "Exception in getCustomAttributes : ", je);
            }
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Expects FIELD_ID and ACTION_ID in the request. The stored row for FIELD_ID supplies the
     * attribute ID and LDAP name that the usage checks below test.
     */
    public void deleteAttribute(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            ReportAttributeHandler ReportAttribHandler = ReportAttributeHandler.getInstance();
            Long fieldId = requestObject.getLong("FIELD_ID");
            Long actionId = requestObject.getLong("ACTION_ID");
            JSONObject fieldProps = ReportAttribHandler.getFieldRow(fieldId);
            int attribId = fieldProps.getInt("ATTRIB_ID");
            String fieldLDAPName = fieldProps.getString("LDAP_NAME");
            // The checks run in this order, and the first that matches throws a message key that
            // the catch below returns as eSTATUS. Nothing is deleted while any checked usage still
            // refers to the attribute.
            if (SULayoutHandler.isFieldPresent(actionId)) {
                throw new Exception("adssp_su_custom_field_in_layout");
            } else if (IDMAttributeHandler.isAttributeMappedInAccountLinking("ActiveDirectory", "ad", fieldLDAPName)) {
                throw new Exception("adssp_su_custom_field_mapped_in_pswdsync");
            } else if (ReportAttributeHandler.isAttrInViewReports(attribId)) {
                throw new Exception("adssp_su_custom_field_mapped_in_reports");
            } else if (ReportAttributeHandler.isAttrInEmpSearch(attribId)) {
                throw new Exception("adssp_su_custom_field_mapped_in_empsearch");
            } else if(ReportAttributeHandler.isPolicyLDAPCriteria(fieldLDAPName)) {
                throw new Exception("adssp_su_custom_field_mapped_in_policy_filter");
            }else if (ADQuestionsHandler.isLDAPMapped(fieldLDAPName) && (!ReportAttributeHandler.isBuildinUserReportAttr(fieldLDAPName))) {
                throw new Exception("adssp_su_custom_field_cant_delete_mapped_in_ad_question");
            } else if (ADSSPPersUtil.getSyMParameter("otherLoginAttributes").equals("true")
                        && DomainUtil.isLoginAttributePresent(fieldLDAPName, true, false)) {
                    throw new Exception("adssp_su_custom_field_cant_delete_mapped_in_login_attribute");
            } else {
                // The ACTION_ID sent back is the value returned by the delete, not the one from
                // the request.
                actionId = ReportAttribHandler.deleteCustomFields(fieldId);
                // Four handlers cache attribute lists, and each one is reset so the removed field
                // disappears from their later reads.
                AddUserHandler.getInstance().resetAttributes();
                ReportAttribHandler.resetAttributes();
                com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler.getInstance().resetAttributes();
                UserAttributeHandler.resetAttributes();
                responseObject.put("ACTION_ID", actionId);
                responseObject.put("sSTATUS", "adssp_successfully_deleted");
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in deleteAttribute : ",e);
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Takes the new LDAP name, data type and display name from the request. These are compared
     * with the stored row for FIELD_ID to decide which usage checks apply.
     */
    public void updateAttribute(HttpServletRequest request, HttpServletResponse response) throws JSONException {

        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            String ldapName = requestObject.getString("LDAP_NAME");
            String dataType = requestObject.getString("DATA_TYPE");
            String displayName = requestObject.getString("DISPLAY_NAME");
            Long actionId = requestObject.getLong("ACTION_ID");

            ReportAttributeHandler ReportAttribHandler = ReportAttributeHandler.getInstance();

            Long fieldId = requestObject.getLong("FIELD_ID");
            JSONObject fieldProps = ReportAttribHandler.getFieldRow(fieldId);
            String fieldLDAPName = fieldProps.getString("LDAP_NAME");
            String fieldDataType = fieldProps.getString("DATA_TYPE");

            JSONObject constrainedAttributes = ReportAttributeHandler.getConstrainedAttributes();

            JSONArray fieldList = ReportAttribHandler.getFieldList();

            // Another field with the same LDAP name or display name, ignoring case, blocks the
            // update, while the field itself is skipped by FIELD_ID. For example, field 5 may keep
            // its own names, but taking a name held by field 7 fails. An LDAP name clash is
            // reported before a display name clash when both match.
            for (int i = 0; i < fieldList.length(); i++) {
                JSONObject prop = fieldList.getJSONObject(i);
                String tempLDAP = prop.getString("LDAP_NAME");
                String tempDisp = prop.getString("DISPLAY_NAME");
                if ((prop.getLong("FIELD_ID") != fieldId.longValue()) && (ldapName.equalsIgnoreCase(tempLDAP) || displayName.equalsIgnoreCase(tempDisp))) {
                    if (ldapName.equalsIgnoreCase(tempLDAP)) {
                        throw new Exception("adssp_admin_selfupdate_layout_custom_field_ldap_name_already_exist");
                    } else {
                        throw new Exception("adssp_admin_selfupdate_layout_custom_field_disp_name_already_exist");
                    }
                }
            }
            // Presence in a layout blocks any update. The AD question and account linking checks
            // apply only when the LDAP name changes, and the login attribute check applies when
            // either the LDAP name or the data type changes. All of these checks test the stored
            // LDAP name, not the requested one.
            if (SULayoutHandler.isFieldPresent(actionId)) {
                throw new Exception("adssp_su_custom_field_in_layout_unable_to_update");
            } else if ((!fieldLDAPName.equalsIgnoreCase(ldapName)) && (ADQuestionsHandler.isLDAPMapped(fieldLDAPName) && (!ReportAttributeHandler.isBuildinUserReportAttr(fieldLDAPName)))) {
                throw new Exception("adssp_su_custom_field_cant_update_mapped_in_ad_question");
            } else if ((!fieldLDAPName.equalsIgnoreCase(ldapName)) && (IDMAttributeHandler.isAttributeMappedInAccountLinking("ActiveDirectory",
                    "ad", fieldLDAPName))) {
                throw new Exception("adssp_su_custom_field_cant_update_mapped_in_pswdsync");
            } else if ((!fieldLDAPName.equalsIgnoreCase(ldapName) || !fieldDataType.equalsIgnoreCase(dataType))
                    && ADSSPPersUtil.getSyMParameter("otherLoginAttributes").equals("true")
                    && DomainUtil.isLoginAttributePresent(fieldLDAPName, true, false)) {
                throw new Exception("adssp_su_custom_field_cant_update_mapped_as_login_attribute");
            }

            // Constrained attributes map a lower-cased LDAP name to the data types it allows, and
            // these are matched ignoring case. An LDAP name with no entry accepts any data type.
            if (constrainedAttributes != null && constrainedAttributes.has(ldapName.toLowerCase())) {
                boolean isAllowedDataHandler = false;
                JSONArray jsonArr = constrainedAttributes.getJSONArray(ldapName.toLowerCase());
                for (int i = 0; i < jsonArr.length(); i++) {
                    String str = jsonArr.getString(i);
                    if (str.equalsIgnoreCase(dataType)) {
                        isAllowedDataHandler = true;
                        break;
                    }
                }
                if (!isAllowedDataHandler) {
                    throw new Exception("adssp_config_su_custom_attrib_unsupported_datatype");
                }
            }

            // The response IDs come from the update result. The layout validation flag is then
            // updated with the request's ACTION_ID and the new data type.
            JSONObject result = ReportAttribHandler.updateCustomAttributes(fieldId, ldapName, displayName, dataType);

            responseObject.put("ACTION_ID", result.getLong("ACTION_ID"));
            responseObject.put("FIELD_ID", result.getLong("FIELD_ID"));
            SULayoutHandler.updateValidationFlag(actionId, dataType);

            AddUserHandler.getInstance().resetAttributes();
            UserAttributeHandler.resetAttributes();

            responseObject.put("sSTATUS", "adssp_successfully_updated");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in updateAttribute : ",e);
            responseObject.put("eSTATUS", e.getMessage());
        }

        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Validates the requested attribute and derives a unique column name. It then inserts the
     * attribute and after that its custom field, and replies with the action and field IDs.
     */
    public void addAttribute(HttpServletRequest request, HttpServletResponse response) throws JSONException {

        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            String ldapName = requestObject.getString("LDAP_NAME");
            String dataType = requestObject.getString("DATA_TYPE");
            String displayName = requestObject.getString("DISPLAY_NAME");

            ReportAttributeHandler ReportAttribHandler = ReportAttributeHandler.getInstance();

            JSONObject constrainedAttributes = ReportAttributeHandler.getConstrainedAttributes();

            // Applies the same data type constraint as updateAttribute, before the display name is
            // defaulted.
            if (constrainedAttributes != null && constrainedAttributes.has(ldapName.toLowerCase())) {
                boolean isAllowedDataType = false;
                JSONArray jsonArr = constrainedAttributes.getJSONArray(ldapName.toLowerCase());
                for (int i = 0; i < jsonArr.length(); i++) {
                    String str = jsonArr.getString(i);
                    if (str.equalsIgnoreCase(dataType)) {
                        isAllowedDataType = true;
                        break;
                    }
                }
                if (!isAllowedDataType) {
                    throw new Exception("adssp_config_su_custom_attrib_unsupported_datatype");
                }
            }

            // An empty display name falls back to the LDAP name. The trimmed display name is what
            // the duplicate check and the column name use, while the LDAP name is used as sent.
            if (displayName == null || displayName.isEmpty()) {
                displayName = ldapName;
            }
            displayName = displayName.trim();

            JSONArray fieldList = ReportAttribHandler.getFieldList();

            // Unlike updateAttribute, no field is excluded here, so any existing field with the
            // same LDAP or display name, ignoring case, blocks the add.
            for (int i = 0; i < fieldList.length(); i++) {
                JSONObject prop = fieldList.getJSONObject(i);
                String tempLDAP = prop.getString("LDAP_NAME");
                String tempDisp = prop.getString("DISPLAY_NAME");
                if (ldapName.equalsIgnoreCase(tempLDAP) || displayName.equalsIgnoreCase(tempDisp)) {
                    if (ldapName.equalsIgnoreCase(tempLDAP)) {
                        throw new Exception("adssp_admin_selfupdate_layout_custom_field_ldap_name_already_exist");
                    } else {
                        throw new Exception("adssp_admin_selfupdate_layout_custom_field_disp_name_already_exist");
                    }
                }
            }

            String columnName;
            ReportAttributeHandler.getInstance();
            String tempColName = ReportAttributeHandler.getColumnName(displayName);
            columnName = tempColName;
            // Each try appends the counter to the base name rather than to the previous try. For a
            // base name C where C and C_1 already exist, the loop stops at C_2.
            int i = 1;
            // Append a numeric suffix to the column name until no column has it
            while (ReportAttributeHandler.isColumnExists("ADSMUserCustomDetails", columnName)) {
                columnName = tempColName + "_" + i;
                i++;
            }
            String tableName = "ADSMUserCustomDetails";
            Long reportCategoryId = 1L;
            // The same map describes the attribute to both insertCustomValues and addCustomFields.
            // Every new attribute goes to the ADSMUserCustomDetails table under report category 1.
            Map hashMap = new HashMap();
            hashMap.put("ATTRIB_LDAP_NAME", ldapName);
            hashMap.put("ATTRIB_DISP_NAME", displayName);
            hashMap.put("ATTRIB_COLUMN_NAME", columnName);
            hashMap.put("TABLE_NAME", tableName);
            hashMap.put("RELATIONAL_TYPE", 0);
            hashMap.put("ATTRIB_DATA_TYPE", 1);
            hashMap.put("AJAX_SUPPORT", 0);
            hashMap.put("BULK_EDIT", 0);
            hashMap.put("ON_MOUSE_HELP", 0);
            hashMap.put("ATTRIB_VALUE_COUNT", 1L);
            hashMap.put("HELP_TEXT", null);
            hashMap.put("UT_TABLE_NAME", null);
            hashMap.put("AU_TABLE_NAME", null);
            int attribId = 0;
            ArrayList categoryList = new ArrayList();
            // A failed insert records eSTATUS and rethrows, so the outer catch ends the request
            // before the custom field is added. The category is listed only after the insert
            // succeeds.
            try {
                attribId = ReportAttribHandler.insertCustomValues(hashMap, tableName, dataType, columnName, reportCategoryId);
                categoryList.add(reportCategoryId);
            } catch (Exception e) {
                e.printStackTrace();
                responseObject.put("eSTATUS", e.getMessage());
                throw e;
            }
            String fieldId = "";

            // A failure here is kept in eSTATUS without rethrowing. FIELD_ID then stays an empty
            // string and the caches are not reset, but ACTION_ID is still looked up and returned.
            try {
                fieldId = ReportAttribHandler.addCustomFields(categoryList, attribId, hashMap, dataType).toString();
            } catch (Exception e) {
                e.printStackTrace();
                responseObject.put("eSTATUS", e.getMessage());
            }

            // Caches are reset and success reported only when neither insert step has stored an
            // error.
            if (!responseObject.has("eSTATUS")) {
                AddUserHandler.getInstance().resetAttributes();
                UserAttributeHandler.resetAttributes();
                ReportAttribHandler.resetAttributes();
                com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler.getInstance().resetAttributes();
                responseObject.put("sSTATUS", "adssp_successfully_added");
            }
            responseObject.put("ACTION_ID", ReportAttribHandler.getActionIdForCustomAttributes("ADMPActionDetails"));
            responseObject.put("FIELD_ID", fieldId);

        } catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }
}
