/*
 * Keeps a local table of workflow approval requests (SSPWFAllRequests, with their inputs in
 * SSPWFAllRequestInputs) in step with external workflow providers, whose classes are loaded by
 * name from the per-policy workflow configuration. Creation methods build a
 * REQUEST_DETAILS/INPUT_DETAILS JSON pair and pass it to a provider action's createRequest. When
 * the result counts as success they store the pair through saveRequest, and rows still lacking a
 * REQUEST_ID can be sent again by createPendingRequests. Sync methods fetch the provider's request
 * list, let updateRequests write status changes and insert unseen requests, and let
 * deleteUnMatchedRequests mark unlisted local requests as deleted. Read methods page, filter and
 * format the stored rows for the client through the two column-name maps.
 */
package com.calvodex.adssp.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.configuration.ADQuestionsHandler;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.api.ADSSPAPIErrorHandler;
import com.calvodex.adssp.server.api.ADSSPAPIUtil;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.workflow.interfaces.WFProviderActionInterface;
import com.calvodex.adssp.server.workflow.interfaces.WFProviderInterface;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRequestHandler implements WFConstants {
    private static Logger logger = Logger.getLogger(WorkFlowRequestHandler.class.getName());
    /**
     * Status filter names and request action keys offered to callers. requestActions starts with
     * ALL, the same sentinel that getAllRequests writes into requestAction when the caller gives
     * none.
     */
    public static String[] reqStatusFilters = { "ALL_REQUESTS", "MY_REQUESTS", "MY_AWAITING_EXECUTION", "MY_REJECTED_REQUESTS", "MY_OPEN_REQUESTS", "MY_CLOSED_REQUESTS" };
    public static String[] requestActions = { "ALL", "adssp.config.admin_tools.helpdesk.action_self_update", "adssp.config.admin_tools.helpdesk.action_grp_subscription", "adssp.config.admin_tools.helpdesk.action_change_pwd", "adssp.config.admin_tools.helpdesk.action_reset_pwd", "adssp.config.admin_tools.helpdesk.action_unlock_account" };
    /**
     * Indexed by the client's FILTER_PARAMS in constructCriteria. Index 0, ALL, adds no status
     * condition, and 1 to 4 restrict rows to the open, closed, deleted or cancelled status key.
     */
    public static String[] localReqStatusFilters = { "ALL", "adssp.workflow.request_status.open", "adssp.workflow.request_status.closed", "adssp.workflow.request_status.deleted", "adssp.workflow.request_status.cancelled" };

    //Column names for client view.
    public static final String CL_REQ_ID = "CL_REQ_ID";
    public static final String CL_SUB_ID = "CL_SUB_ID";
    public static final String CL_CREATION_TIME = "CL_CREATION_TIME";
    public static final String CL_UPDATION_TIME = "CL_UPDATION_TIME";
    public static final String CL_WF_STATUS = "CL_WF_STATUS";
    public static final String CL_REQ_STATUS = "CL_REQ_STATUS";
    public static final String CL_REQ_OWNER = "CL_REQ_OWNER";
    public static final String CL_DESC = "CL_DESC";
    public static final String CL_PRIORITY = "CL_PRIORITY";
    public static final String CL_REQ_ACTION = "CL_REQ_ACTION";

    /**
     * Maps each stored column to the key the client sees, and getAllRequestsFromDB uses it to
     * rename result columns. It must stay the exact inverse of clientColumnVsDBColumn, or a
     * requested column could come back under another key. REQUEST_ACTION is not a column of
     * SSPWFAllRequests: queries replace it with WF_ACTION_NAME of SSPWFRequestActions.
     */
    static HashMap<String, String> dbColumnVsClientColumn = new HashMap();
    static{
        dbColumnVsClientColumn.put("REQUEST_ID", CL_REQ_ID);
        dbColumnVsClientColumn.put("SUBJECT", CL_SUB_ID);
        dbColumnVsClientColumn.put("CREATED_TIME", CL_CREATION_TIME);
        dbColumnVsClientColumn.put("UPDATED_TIME", CL_UPDATION_TIME);
        dbColumnVsClientColumn.put("WORKFLOW_STATUS", CL_WF_STATUS);
        dbColumnVsClientColumn.put("REQUEST_STATUS", CL_REQ_STATUS);
        dbColumnVsClientColumn.put("ASSIGNED_TO", CL_REQ_OWNER);
        dbColumnVsClientColumn.put("DESCRIPTION", CL_DESC);
        dbColumnVsClientColumn.put("PRIORITY", CL_PRIORITY);
        dbColumnVsClientColumn.put("REQUEST_ACTION", CL_REQ_ACTION);
    }

    /**
     * Reverse lookup that validates and translates client column ids in SHOW_COLUMNS and
     * SEARCH_PARAMS. An id that is not a key here is silently ignored. For example, a COLUMN_ID of
     * REQUEST_ID (the DB name) is dropped, while CL_REQ_ID is accepted.
     */
    static HashMap<String, String> clientColumnVsDBColumn = new HashMap();
    static{
        clientColumnVsDBColumn.put(CL_REQ_ID,"REQUEST_ID");
        clientColumnVsDBColumn.put(CL_SUB_ID,"SUBJECT");
        clientColumnVsDBColumn.put(CL_CREATION_TIME,"CREATED_TIME");
        clientColumnVsDBColumn.put(CL_UPDATION_TIME,"UPDATED_TIME");
        clientColumnVsDBColumn.put(CL_WF_STATUS,"WORKFLOW_STATUS");
        clientColumnVsDBColumn.put(CL_REQ_STATUS,"REQUEST_STATUS");
        clientColumnVsDBColumn.put(CL_REQ_OWNER,"ASSIGNED_TO");
        clientColumnVsDBColumn.put(CL_DESC,"DESCRIPTION");
        clientColumnVsDBColumn.put(CL_PRIORITY,"PRIORITY");
        clientColumnVsDBColumn.put(CL_REQ_ACTION,"REQUEST_ACTION");
    }

    /**
     * Resends every stored request that has no REQUEST_ID, for all users, and each request
     * resolves its own owner's login details.
     */
    public static void createPendingRequests(){
        createPendingRequests(null);
    }
    
    /**
     * Selects stored requests whose REQUEST_ID is null, meaning no provider id was recorded,
     * optionally limited to one login, and passes each UNIQUE_ID to createWorkflowRequest. With a
     * loginId the login details are read once and shared by all of that user's requests; without
     * one, each request looks up its own owner. A failure in the query or lookup is only logged at
     * FINE, while failures for a single request are caught inside createWorkflowRequest, so the
     * loop goes on.
     */
    public static void createPendingRequests(Long loginId) {
    	Properties domainDetails = null;
        try {
        	Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), null, QueryConstants.EQUAL);
            if (loginId != null) {
            	criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
            }
            DataObject dO = CommonUtil.getPersistence().get("SSPWFAllRequests", criteria);
            Iterator rows = dO.getRows("SSPWFAllRequests");
            while (rows.hasNext()) {
            	Row row = (Row) rows.next();
                createWorkflowRequest((Long) row.get("UNIQUE_ID"), domainDetails);
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "", e);
        }
    }

    /**
     * Rebuilds the stored request as JSON and adds userName, domainName and a US locale for the
     * provider. It then instantiates, by reflection, the provider action class named in that
     * action's configuration, so the class needs an accessible no-argument constructor. The
     * REQUEST_ID is written back and the row saved only when the provider's reply carries one.
     * Because requestDetails already holds UNIQUE_ID from the loaded row, saveRequest updates that
     * row instead of inserting another; otherwise the row stays eligible for the next resend.
     */
    private static void createWorkflowRequest(Long uniqueId, Properties domainDetails) {
        JSONObject wfRequest = getWorkflowRequest(uniqueId);
        try {
            JSONObject requestDetails = wfRequest.getJSONObject("REQUEST_DETAILS");
            // domainDetails is a parameter copy, so a lookup here serves only this request and
            // does not leak into the caller's loop.
            if (domainDetails == null) {
                domainDetails = ADAuthHandler.getLoginUserDetails(Long.valueOf(requestDetails.getLong("LOGIN_ID")));
            }
            requestDetails.put("userName", domainDetails.getProperty("LOGIN_NAME"));
            requestDetails.put("domainName", domainDetails.getProperty("LOGIN_DOMAIN_NAME"));
            requestDetails.put("locale", Locale.US);
            JSONObject providerActionDetails = WorkflowConfigHandler.getProviderActionDetails(requestDetails.getString("WF_PROVIDER_ACTION_ID"));
            if (providerActionDetails != null) {
            	WFProviderActionInterface providerAction = (WFProviderActionInterface) Class.forName(providerActionDetails.getString("WF_PROVIDER_ACTION_CLASS")).newInstance();
                JSONObject result = providerAction.createRequest(wfRequest);
                if (result.has("REQUEST_ID")) {
                    requestDetails.put("REQUEST_ID", result.getString("REQUEST_ID"));
                    saveRequest(wfRequest);
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "", e);
        }
    }


    /**
     * Returns the formatted request only if the REQUEST_ID belongs to the given login, because
     * both conditions are needed to find UNIQUE_ID. Another user's request id yields null, as does
     * any exception. The result passes through formatViewObjectResponse, so CREATED_TIME and
     * UPDATED_TIME come back as display strings in the user's date format.
     */
    public static JSONObject getWorkflowRequestFromReqId(Long loginId, Long requestId) {
         try{
        Criteria requestIdMatchCriteria = new Criteria(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL);
        requestIdMatchCriteria = requestIdMatchCriteria.and(new Criteria(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        Long uniqueId = (Long)DBUtil.getColumnValue("SSPWFAllRequests", "UNIQUE_ID", requestIdMatchCriteria);
        if(uniqueId == null){
                return null;
         }
         JSONObject result = getWorkflowRequest(uniqueId);
         formatViewObjectResponse(result, loginId);
         return result;
         }catch (Exception e) {
        	e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads one request by UNIQUE_ID, joined with its provider-action and action rows. Every
     * SSPWFAllRequests column is copied into REQUEST_DETAILS, and REQUEST_ACTION is added from
     * WF_ACTION_NAME. The inputs table is listed as optional, so a request without an input row
     * still loads and simply lacks INPUT_DETAILS. Errors are logged at FINE and the partly filled,
     * possibly empty, object is still returned, so callers cannot assume REQUEST_DETAILS exists.
     */
    public static JSONObject getWorkflowRequest(Long requestUniqueID) {
        JSONObject result = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "UNIQUE_ID"), requestUniqueID, QueryConstants.EQUAL);
            List<String> tableList = new ArrayList();
            List<String> optionalTableList = new ArrayList();
            tableList.add("SSPWFAllRequests");
            tableList.add("SSPWFProviderVsActions");
            tableList.add("SSPWFRequestActions");
            tableList.add("SSPWFAllRequestInputs");
            optionalTableList.add("SSPWFAllRequestInputs");
            DataObject dO = CommonUtil.getPersistence().get(tableList, optionalTableList, criteria);
            Row row = dO.getFirstRow("SSPWFAllRequests");
            JSONObject requestDetails = new JSONObject();
            for (String col : row.getColumns()) {
                requestDetails.put(col, row.get(col));
            }
            Row requestActionRow = dO.getFirstRow("SSPWFRequestActions");
            requestDetails.put("REQUEST_ACTION", requestActionRow.get("WF_ACTION_NAME"));
            result.put("REQUEST_DETAILS", requestDetails);
            if (dO.containsTable("SSPWFAllRequestInputs")) {
                row = dO.getFirstRow("SSPWFAllRequestInputs");
                // INPUT_OBJECT holds the inputs as JSON text, written by saveRequest from
                // INPUT_DETAILS.toString(), and is parsed back into an object here.
                result.put("INPUT_DETAILS", new JSONObject(row.get("INPUT_OBJECT").toString()));
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "", e);
        }
        return result;
    }

    /**
     * Inserts or updates one SSPWFAllRequests row from REQUEST_DETAILS. With UNIQUE_ID present the
     * existing row is loaded and updated. Without it a fresh row is built together with an
     * SSPWFAllRequestInputs row holding INPUT_DETAILS as text, so inputs are written only when a
     * request is first stored. Afterwards the row's UNIQUE_ID is copied back into REQUEST_DETAILS,
     * which is how the creation methods learn the id of the stored row. Errors are only logged at
     * FINE.
     */
    public static void saveRequest(JSONObject request) {
        try {
            JSONObject requestDetails = request.getJSONObject("REQUEST_DETAILS");
            JSONObject inputDetails = request.has("INPUT_DETAILS") ? request.getJSONObject("INPUT_DETAILS") : null;
            Criteria criteria = requestDetails.has("UNIQUE_ID") ? new Criteria(Column.getColumn("SSPWFAllRequests", "UNIQUE_ID"), Long.valueOf(requestDetails.getLong("UNIQUE_ID")), QueryConstants.EQUAL) : null;
            DataObject dO = criteria == null ? new WritableDataObject() : CommonUtil.getPersistence().get("SSPWFAllRequests", criteria);
            // When UNIQUE_ID is given but no row matches, the DataObject is empty and a new row is
            // added. Since criteria is not null in that case, no input row is written for it.
            Row row = dO.isEmpty() ? new Row("SSPWFAllRequests") : dO.getFirstRow("SSPWFAllRequests");
            List<String> columns = row.getColumns();
            // Only JSON keys that name a column of the table are copied. Each value is read as a
            // string and converted to the column's type, so extra keys such as userName,
            // domainName or locale are ignored.
            for (String col : columns) {
                if (requestDetails.has(col)) {
                    row.set(col, MetaDataUtil.convert(requestDetails.optString(col), row.getColumnType(col)));
                }
            }
            // CREATED_TIME is kept when the details carry it, for example when the row came from
            // getWorkflowRequest; otherwise the current time in milliseconds is used. It is set
            // after the column loop, so this value wins.
            row.set("CREATED_TIME", Long.valueOf(requestDetails.has("CREATED_TIME") ? requestDetails.getLong("CREATED_TIME") : new Date().getTime()));
            if (dO.isEmpty()) {
                dO.addRow(row);
            } else {
                dO.updateRow(row);
            }
            if (criteria == null) {
                Row inputRow = new Row("SSPWFAllRequestInputs");
                inputRow.set("UNIQUE_ID", row.get("UNIQUE_ID"));
                inputRow.set("INPUT_OBJECT", inputDetails.toString());
                dO.addRow(inputRow);
            }
            CommonUtil.getPersistence().update(dO);
            requestDetails.put("UNIQUE_ID", row.get("UNIQUE_ID"));
        } catch (Exception ex) {
            logger.log(Level.FINE, "", ex);
        }
    }

    /**
     * Asks the policy's first configured provider for the user's requests and syncs them into the
     * local table. requestParams is modified in place: userName and domainName come from the
     * login, and requestAction defaults to ALL. The provider id, not a provider action id, is
     * passed on, so updateRequests derives each new request's action id from its
     * REQUEST_ACTION_TYPE. Returns null when the policy has no workflow configuration, and the
     * provider's raw result otherwise.
     */
    public static JSONObject getAllRequests(Long loginId, Long policyId, JSONObject requestParams, boolean deleteUnmatchedRequest) throws Exception {
        JSONObject result = null;
        JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId);
        Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
        String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
        String loginName = domainDetails.getProperty("LOGIN_NAME");
        if (workflowConfiguration != null) {
            String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getString("providerClass");
            Long providerId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerId");
            WFProviderInterface workflowProvider = (WFProviderInterface) Class.forName(providerClass).newInstance();
            requestParams.put("userName", loginName);
            requestParams.put("domainName", domainName);
            if(!requestParams.has("requestAction")) {
                requestParams.put("requestAction", "ALL");
            }
            result = workflowProvider.getAllRequests(requestParams);
            updateRequests(result, providerId, null);
            // Local requests of this login that the provider no longer lists are marked deleted.
            // providerActionId is null here, so this covers all of the login's provider actions.
            if(deleteUnmatchedRequest) {
                deleteUnMatchedRequests(result, null, loginId);
            }
        }
        return result;
    }

    /**
     * Form used when a single provider action is known. providerId stays null, so only rows of
     * that action are matched and every new request is stored under providerActionId.
     */
    public static void updateRequests(JSONObject requests, Long providerActionId){
        updateRequests(requests, null, providerActionId);
    }

    /**
     * Merges a provider response into the local table. REQUEST_LIST entries are indexed by their
     * REQUEST_ID string, together with the first task's INPUT_DETAILS. Stored rows with those ids,
     * limited to providerActionId when given, take the provider's fields, and each matched id is
     * removed from the map. What remains are requests the table has not seen, and those are
     * inserted when the requester resolves to a known login. Changed rows are audited and may
     * trigger self-update notifications. Any error is logged at FINE and stops the remaining work.
     */
    public static void updateRequests(JSONObject requests, Long providerId, Long providerActionId) {
    	JSONArray updatedRequests = new JSONArray();
        try {
            if ((requests != null) && (requests.length() > 0)) {
                if (requests.has("REQUEST_LIST")) {
                    JSONArray requestList = requests.getJSONArray("REQUEST_LIST");
                    JSONObject requestMap = new JSONObject();
                    JSONObject inputDetailsMap = new JSONObject();
                    String[] requestIds = new String[requestList.length()];
                    for (int i = 0; i < requestList.length(); i++) {
                        JSONObject request = requestList.getJSONObject(i).getJSONObject("REQUEST_DETAILS");
                        requestIds[i] = request.getString("REQUEST_ID");
                        requestMap.put(requestIds[i], request);
                        // Only the first task's inputs are kept per request. A request without
                        // TASK_DETAILS makes this throw, which ends the whole merge before
                        // anything is written.
                        inputDetailsMap.put(requestIds[i], requestList.getJSONObject(i).getJSONArray("TASK_DETAILS").getJSONObject(0).getJSONArray("INPUT_DETAILS"));
                    }
                    Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), requestIds, QueryConstants.IN);
                    if(providerActionId != null) {
                        criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "WF_PROVIDER_ACTION_ID"), providerActionId, QueryConstants.EQUAL);
                    }
                    DataObject dO = CommonUtil.getPersistence().get("SSPWFAllRequests", criteria);
                    if (!dO.isEmpty()) {
                        Iterator rows = dO.getRows("SSPWFAllRequests");
                        while (rows.hasNext()) {
                            Row row = (Row) rows.next();
                            Long requestId = (Long) row.get("REQUEST_ID");
                            // REQUEST_ID is a Long in the table but a string key in the map, hence
                            // toString. Removing the entry marks the request as already stored.
                            // For example, provider ids 101 and 102 with only 101 stored leave
                            // just 102 in requestMap for insertion below.
                            JSONObject requestDetails = (JSONObject) requestMap.remove(requestId.toString());
                            String prevReqStatus =(String) row.get("REQUEST_STATUS");
                            String requestStatus = requestDetails.getString("REQUEST_STATUS");
                            // The previous statuses are read before the row is overwritten,
                            // because sendWFSelfUpdateNotification compares
                            // REQUEST_STATUS_PREVIOUS with the new status to decide whether
                            // anything changed. LOGIN_ID and WF_PROVIDER_ACTION_ID are copied from
                            // the row so that later steps, which only see the JSON, have them.
                            requestDetails.put("WORKFLOW_STATUS_PREVIOUS", row.get("WORKFLOW_STATUS"));
                            requestDetails.put("REQUEST_STATUS_PREVIOUS", prevReqStatus);
                            requestDetails.put("LOGIN_ID", row.get("LOGIN_ID"));
                            requestDetails.put("WF_PROVIDER_ACTION_ID", row.get("WF_PROVIDER_ACTION_ID"));
                            row.set("WORKFLOW_STATUS", requestDetails.getString("WORKFLOW_STATUS"));
                            row.set("REQUEST_STATUS", requestStatus);
                            List<String> columns = row.getColumns();
                            // Copies every provider field whose name matches a column, converted
                            // to the column's type. Provider values therefore also overwrite the
                            // two statuses set just above.
                            for (String col : columns) {
                                if (requestDetails.has(col)) {
                                    row.set(col, MetaDataUtil.convert(requestDetails.optString(col), row.getColumnType(col)));
                                }
                            }
                            dO.updateRow(row);
                            updatedRequests.put(requestDetails);
                        }
                        CommonUtil.getPersistence().update(dO);
                        // Audit and notification run only after the batch update is written, and
                        // only when at least one stored row matched.
                        AuditAPI.updateWorkflowAudit(updatedRequests);
                        sendWFSelfUpdateNotification(updatedRequests, inputDetailsMap);
                    }
                    // Leftover entries are requests first seen from the provider. The requester's
                    // domain and name must map to a known login; otherwise the request is skipped
                    // without error. The action id is either the fixed providerActionId or, when a
                    // whole provider is synced, looked up from providerId and REQUEST_ACTION_TYPE.
                    if (requestMap.length() > 0) {
                        for (String key : JSONObject.getNames(requestMap)) {
                            JSONObject requestDetail = requestMap.getJSONObject(key);
                            JSONObject domainDetails = DomainHandler.getDomainDetails(requestDetail.getString("REQUESTER_DOMAIN"));
                            Long requesterId = null;
                            if ((domainDetails != null) && (domainDetails.length() > 0)) {
                                requesterId = ADSSPUserHandler.getLoginId(requestDetail.getString("REQUESTER_NAME"), domainDetails.getString("DOMAIN_NAME"));
                            }
                            if (requesterId != null) {
                                JSONObject newRequest = new JSONObject();
                                requestDetail.put("WF_PROVIDER_ACTION_ID",(providerActionId != null) ? providerActionId : WorkflowConfigHandler.getProviderActionId(providerId, requestDetail.getString("REQUEST_ACTION_TYPE")));
                                requestDetail.put("LOGIN_ID", requesterId);
                                newRequest.put("REQUEST_DETAILS", requestDetail);
                                // Provider inputs arrive as an array of label/value pairs and are
                                // stored as one flat object, the same shape the creation methods
                                // save.
                                newRequest.put("INPUT_DETAILS", convertInputDetails(inputDetailsMap.getJSONArray(key)));
                                saveRequest(newRequest);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "", e);
        }
    }
    
    /**
     * Sends user and admin notifications for self-update requests whose REQUEST_STATUS differs,
     * ignoring case, from the stored previous value. A request must also now be closed with
     * workflow status commited. The changed attributes come from the provider's input list for
     * that request, found in inputDetailsMap by REQUEST_ID. Any failure is logged at INFO and
     * stops processing of the remaining requests.
     */
    public static void sendWFSelfUpdateNotification(JSONArray updatedRequests, JSONObject inputDetailsMap) {
    	try {
    		if (updatedRequests != null) {
                for (int i = 0; i < updatedRequests.length(); i++) {
                     JSONObject request = updatedRequests.getJSONObject(i);
                     // A missing previous status counts as an empty string, so any real status
                     // counts as a change.
                     String previousRequestStatus = request.has("REQUEST_STATUS_PREVIOUS") ? request.getString("REQUEST_STATUS_PREVIOUS") : "";
                     String workflowStatus = request.getString("WORKFLOW_STATUS");
                     String requestStatus = request.getString("REQUEST_STATUS");
                     if(request.getString("REQUEST_ACTION_TYPE").equals("adssp.config.admin_tools.helpdesk.action_self_update") && !previousRequestStatus.equalsIgnoreCase(requestStatus)) {
                    	 	Long loginId = request.getLong("LOGIN_ID");
                    		Hashtable props = PolicyHandler.getProps(loginId);
                    		String domainName = (String)props.get("DomainName");
                            String loginName = (String)props.get("SamAccountName");
                            // The policy id comes from the user's current permissions, looked up
                            // by the domain and sAMAccountName in the login's properties, not from
                            // the request itself.
                            props = PolicyHandler.checkPermission(domainName, loginName);
                            Long policyId = (Long) props.get("policyId");
                            String reqId = request.getString("REQUEST_ID");
                            JSONArray inpDet = inputDetailsMap.getJSONArray(reqId);
                            SelfServiceHandler.getUserId(loginId);
                            JSONObject providerDetail = WorkflowConfigHandler.getProviderDetail(request.getString("WF_PROVIDER_ACTION_ID"));
                            String host = (providerDetail != null && providerDetail.has("HOST")) ? providerDetail.getString("HOST") : "";
                            JSONArray updatedAttr = new JSONArray();
                            for (int j = 0; j < inpDet.length(); j++) {
                            	JSONObject json = new JSONObject();
                            	JSONObject attributeDetails = inpDet.getJSONObject(j);
                            	String label = (String)attributeDetails.get("label");
                            	String value = (String)attributeDetails.get("value");
                            	// Skips the input that only identifies the user: a SamAccountName
                            	// label whose value equals the login name. Every other pair is
                            	// listed as a changed attribute with its value URI-encoded. With
                            	// inputs SamAccountName=u1 and title=Lead for login u1, only
                            	// title=Lead is listed.
                            	if(!(label.equalsIgnoreCase("SamAccountName") && value.equalsIgnoreCase(loginName))) {
                            		json.put("isWorkFlow", true);
                            		json.put("LDAP_NAME", label);
                            		json.put("VALUE", StrUtil.encodeURIComponent(value));
                            		updatedAttr.put(json);
                            	}
                            }
                            // Both checks must hold, so a change such as open to cancelled sends
                            // nothing. The date shown is the provider's UPDATED_TIME formatted in
                            // the user's date format, and IP address and host name are sent as
                            // single spaces.
                            if (requestStatus.equals("adssp.workflow.request_status.closed")  && workflowStatus.equalsIgnoreCase("adssp.workflow.workflow_status.commited")) {
                            	Hashtable keyPairValue = new Hashtable();
                                JSONObject customDateFormat = TimeZoneUtil.getCustomDateFormat(loginId);
                                Long updatedTime = request.getLong("UPDATED_TIME");
                           		String time = TimeZoneUtil.getPresentDateTime(updatedTime, customDateFormat);
								ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
								keyPairValue.put("dateTime", time);
								keyPairValue.put("ipAddress", " ");
								keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());
								keyPairValue.put("hostName", " ");
								keyPairValue.put("updatedAttributes", updatedAttr);
								ArrayList nIds = new ArrayList();
					    		nIds.add(new Long((long) 15));
					    		nIds.add(new Long((long) 16));
					    		// The same keyPairValue map is reused. The admin mail therefore
					    		// gets everything the user notification had, plus the action
					    		// phrase and action name added afterwards.
					    		PolicyNotifications.sendNotification(domainName, loginName, policyId, nIds, keyPairValue);
					    		keyPairValue.put("actionPhrase", rb.getString("adssp.notification.actio.self_update_admin"));
					    		keyPairValue.put("action", rb.getString("adssp.admin.customize.logon.drag_drop_self_upd"));
					    		PolicyNotifications.sendMailToAdmin(domainName, loginName, policyId, keyPairValue);
                    		}
                      	}
                 }
            }
    	} catch (Exception e) {
    		logger.log(Level.INFO, "", e);
    	}
    }

    /**
     * Flattens [{label, value}, ...] into {label: value}. A later duplicate label overwrites an
     * earlier one, and a malformed entry stops the conversion, returning the pairs read so far.
     */
    private static JSONObject convertInputDetails(JSONArray inputDetails) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < inputDetails.length(); i++) {
                JSONObject input = inputDetails.getJSONObject(i);
                result.put(input.getString("label"), input.getString("value"));
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "", e);
        }
        return result;
    }

    /**
     * Marks stored requests that are missing from the provider's REQUEST_LIST by setting
     * REQUEST_STATUS to deleted; no rows are removed. Rows with a null REQUEST_ID are excluded, so
     * requests still waiting for createPendingRequests survive. The optional providerActionId and
     * loginId narrow the scope. With both null, every stored row outside the list is marked.
     */
    public static void deleteUnMatchedRequests(JSONObject requests, Long providerActionId, Long loginId) {
        try {
            if ((requests != null) && (requests.length() > 0)) {
                if (requests.has("REQUEST_LIST")) {
                    JSONArray requestList = requests.getJSONArray("REQUEST_LIST");
                    String[] requestIds = new String[requestList.length()];
                    for (int i = 0; i < requestList.length(); i++) {
                        JSONObject request = requestList.getJSONObject(i).getJSONObject("REQUEST_DETAILS");
                        requestIds[i] = request.getString("REQUEST_ID");
                    }
                    // For a list with ids 7 and 9, a stored row with id 8 for the same login and
                    // action is marked deleted. Rows 7 and 9 are untouched here; their fields are
                    // refreshed by updateRequests.
                    Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), requestIds, QueryConstants.NOT_IN);
                    criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), null, QueryConstants.NOT_EQUAL);
                    if(providerActionId != null) {
                        criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "WF_PROVIDER_ACTION_ID"), providerActionId, QueryConstants.EQUAL);
                    }
                    if(loginId != null) {
                        criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                    }
                    DataObject dO = CommonUtil.getPersistence().get("SSPWFAllRequests", criteria);
                    Iterator rows = dO.getRows("SSPWFAllRequests");
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        row.set("REQUEST_STATUS", "adssp.workflow.request_status.deleted");
                        dO.updateRow(row);
                    }
                    CommonUtil.getPersistence().update(dO);
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "", e);
        }
    }

    /**
     * Marks every not-yet-deleted request of every login in the given domain as deleted, found by
     * joining AaaLogin on DOMAINNAME. Callers invoke it when the provider answers with one
     * particular error code, so the local list is cleared for the whole domain rather than one
     * user.
     */
    public static void deleteAllRequests(String domainName) {
        try {
        	List<String> tables = new ArrayList();
            tables.add("AaaLogin");
            tables.add("SSPWFAllRequests");
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "REQUEST_STATUS"), "adssp.workflow.request_status.deleted", QueryConstants.NOT_EQUAL);
            DataObject dO = CommonUtil.getPersistence().get(tables, criteria);
            Iterator rows = dO.getRows("SSPWFAllRequests");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("REQUEST_STATUS", "adssp.workflow.request_status.deleted");
                dO.updateRow(row);
            }
            CommonUtil.getPersistence().update(dO);
        } catch (Exception e) {
            logger.log(Level.FINE, "", e);
        }
    }

    /**
     * Serves one page of the user's stored requests to the client. SHOW_COLUMNS picks client
     * column ids to select; unknown ids are ignored, and if none is valid all table columns are
     * returned. Rows are filtered by constructCriteria and paged with startIndex (default -1) and
     * range (default 25). REQUEST_COUNT holds the unpaged total. NAVIGATION_PARAMS is read before
     * the try block, so its absence throws to the caller. Other errors leave the result partly or
     * wholly empty, and the connection and data set are closed in finally.
     */
    public static JSONObject getAllRequestsFromDB(Long loginId, JSONObject requestParams) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray requests = new JSONArray();
        JSONObject navigationParams = requestParams.optJSONObject("NAVIGATION_PARAMS");
        int startIndex = navigationParams.optInt("startIndex", -1);
        int range = navigationParams.optInt("range", 25);
        int resultCount = 0;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("SSPWFAllRequests"));
            JSONArray showColumns = requestParams.optJSONArray("SHOW_COLUMNS");
            boolean noColumnAdded = true;
            List dbColumnsList = new ArrayList();
            if ((showColumns != null) && (showColumns.length() > 0)) {
                List<Column> showColumnsList = new ArrayList<Column>();
                for (int i = 0; i < showColumns.length(); i++) {
                    JSONObject eachColumn = showColumns.getJSONObject(i);
                    String dbColumnName = eachColumn.optString("COLUMN_ID");
                    if ((dbColumnName != null) && clientColumnVsDBColumn.containsKey(dbColumnName)) {
                        noColumnAdded = false;
                        dbColumnName = clientColumnVsDBColumn.get(dbColumnName);
                        // CL_REQ_ACTION has no SSPWFAllRequests column and is served from
                        // WF_ACTION_NAME of the joined SSPWFRequestActions. For example,
                        // SHOW_COLUMNS [CL_REQ_ACTION, CL_SUB_ID] selects WF_ACTION_NAME and
                        // SUBJECT, and each result row has the keys CL_REQ_ACTION and CL_SUB_ID.
                        if(dbColumnName.equals("REQUEST_ACTION")) {
                            dbColumnsList.add("WF_ACTION_NAME");
                            showColumnsList.add(Column.getColumn("SSPWFRequestActions", "WF_ACTION_NAME"));
                        } else {
                            dbColumnsList.add(dbColumnName);
                            showColumnsList.add(Column.getColumn("SSPWFAllRequests", dbColumnName));
                        }
                    }
                }
                query.addSelectColumns(showColumnsList);
            }
            // The wildcard selects every SSPWFAllRequests column. The names are taken from an
            // empty Row of that table so the read loop below knows which values to fetch.
            if (noColumnAdded) {
                query.addSelectColumn(Column.getColumn("SSPWFAllRequests", "*"));
                dbColumnsList.addAll(new Row("SSPWFAllRequests").getColumns());
            }
            // Both inner joins are needed even when no action column is shown, because
            // constructCriteria may filter on SSPWFRequestActions.WF_ACTION_NAME. A request whose
            // provider-action or action row is missing is left out of both the page and the count.
            query.addJoin(new Join("SSPWFAllRequests", "SSPWFProviderVsActions", new String[]{"WF_PROVIDER_ACTION_ID"}, new String[]{"WF_PROVIDER_ACTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("SSPWFProviderVsActions", "SSPWFRequestActions", new String[]{"WF_ACTION_ID"}, new String[]{"WF_ACTION_ID"}, Join.INNER_JOIN));
            query.setCriteria(constructCriteria(loginId, requestParams));
            // The count uses the same joins and criteria but no range, so it gives the total
            // number of matching requests for the pager.
            resultCount = getTotalRequestCount(loginId, requestParams);
            query.setRange(new Range(startIndex, range));
            query.addSortColumn(new SortColumn(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), false));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            relationalAPI.getSelectSQL(query);
            JSONObject customDateFormat = TimeZoneUtil.getCustomDateFormat(loginId);
            dataSet = relationalAPI.executeQuery(query, connection);
            // Values are read by DB column name, then stored under the client key. Mapped columns
            // are renamed, WF_ACTION_NAME becomes CL_REQ_ACTION, and any other column keeps its DB
            // name. Null times are left out rather than formatted.
            while (dataSet.next()) {
                JSONObject request = new JSONObject();
                for (Iterator iterator = dbColumnsList.iterator(); iterator.hasNext();) {
                    String col = (String) iterator.next();
                    String clientID = col;
                    if (dbColumnVsClientColumn.containsKey(clientID)) {
                        clientID = dbColumnVsClientColumn.get(col);
                    }else if("WF_ACTION_NAME".equals(col)) {
                    	clientID = CL_REQ_ACTION;
                    }
                    if ((col.equals("CREATED_TIME")) || (col.equals("UPDATED_TIME"))) {
                        Long timeValue = (Long)dataSet.getValue(col);
                        if (timeValue != null) {
                            String formattedTime = TimeZoneUtil.getTimeInCustomFormat(timeValue, customDateFormat);
                            request.put(clientID, formattedTime);
                        }
                    }else{
                        request.put(clientID, dataSet.getValue(col));
                    }
                }
                requests.put(request);
            }
            result.put("REQUEST_COUNT", resultCount);
            result.put("REQUESTS", requests);
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.FINE, "", e);
        }finally {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return result;
    }

    /**
     * Builds the filter shared by the page query and its count, and it always limits rows to the
     * login. SEARCH_PARAMS keys are client column ids. A CL_REQ_ACTION value other than empty or
     * ALL is joined with AND, and every other non-empty value becomes a CONTAINS test joined with
     * OR, in key iteration order. The combined search is then ANDed with the login filter. The
     * free-text requestId and the requestAction filter are read only when SEARCH_PARAMS is
     * non-empty, and FILTER_PARAMS adds a status filter last.
     */
    private static Criteria constructCriteria(Long loginId, JSONObject requestObject) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        JSONObject searchParams = requestObject.optJSONObject("SEARCH_PARAMS");
        if (searchParams != null && searchParams.length() > 0) {
            Criteria searchCrit = null;
            Iterator searchColumns = searchParams.keys();
            while (searchColumns.hasNext()) {
                String searchColumn = (String) searchColumns.next();
                if (clientColumnVsDBColumn.containsKey(searchColumn)) {
                    String dbSearchColumn = clientColumnVsDBColumn.get(searchColumn);
                    if(dbSearchColumn.equals("REQUEST_ACTION")) {
                        String requestAction = searchParams.optString(searchColumn,null);
                        if((requestAction != null) && !requestAction.equals("") && !requestAction.equals("ALL")) {
                            if (searchCrit == null) {
                                searchCrit = new Criteria(Column.getColumn("SSPWFRequestActions", "WF_ACTION_NAME"), requestAction, QueryConstants.EQUAL);
                            }else{
                                searchCrit = searchCrit.and(Column.getColumn("SSPWFRequestActions", "WF_ACTION_NAME"), requestAction, QueryConstants.EQUAL);
                            }
                        }
                    }else{
                        Object searchValue = searchParams.opt(searchColumn);
                        if ((searchValue != null) && !searchValue.equals("")) 
                        {
                            // REQUEST_ID is numeric, so the search value is converted to Long. A
                            // non-numeric value throws NumberFormatException out of this method
                            // and no query is built.
                            if(dbSearchColumn.equals("REQUEST_ID"))
                            {
                            	if (searchCrit == null) {
                            		searchCrit = new Criteria(Column.getColumn("SSPWFAllRequests", dbSearchColumn), Long.valueOf(searchValue + ""), QueryConstants.CONTAINS);
                            	}
                            	else 
                            	{
                            		searchCrit = searchCrit.or(Column.getColumn("SSPWFAllRequests", dbSearchColumn), Long.valueOf(searchValue + ""), QueryConstants.CONTAINS);
                            	}
                            }
                            else
                            {
                            	if (searchCrit == null) {
                            		// For SEARCH_PARAMS {CL_SUB_ID: vpn, CL_DESC: vpn}, searchCrit
                            		// becomes SUBJECT contains vpn OR DESCRIPTION contains vpn,
                            		// and the final criteria is LOGIN_ID = login AND that group.
                            		searchCrit = new Criteria(Column.getColumn("SSPWFAllRequests", dbSearchColumn), searchValue, QueryConstants.CONTAINS);
                            	}
                            	else 
                            	{
                            		searchCrit = searchCrit.or(Column.getColumn("SSPWFAllRequests", dbSearchColumn), searchValue, QueryConstants.CONTAINS);
                            	}
							}
                        }
                    }
                }
            }
            if (searchCrit != null) {
                criteria = criteria.and(searchCrit);
            }
            // requestId is matched against SUBJECT, and also against REQUEST_ID when it is all
            // digits. So 123 tests SUBJECT contains 123 OR REQUEST_ID contains 123, while abc
            // tests SUBJECT only. A digit string too large for a long fails to parse, is logged,
            // and falls back to the SUBJECT test alone.
            String requestId = requestObject.has("requestId") ? requestObject.getString("requestId") : "";
            if ((requestId != null) && !requestId.equals("")) {
                Criteria requestIdCriteria = new Criteria(Column.getColumn("SSPWFAllRequests", "SUBJECT"), requestId, QueryConstants.CONTAINS);
                if(requestId.matches("^[0-9]+$")) {
                    try {
                        requestIdCriteria = requestIdCriteria.or(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), Long.valueOf(Long.valueOf(requestId).longValue()), QueryConstants.CONTAINS);
                    }catch(NumberFormatException nfe) {
                        logger.log(Level.FINE, "", nfe);
                    }
                }
                criteria = criteria.and(requestIdCriteria);
            }
            String requestAction = requestObject.has("requestAction") ? requestObject.getString("requestAction") : null;
            if((requestAction != null) && !requestAction.equals("ALL")) {
            	criteria = criteria.and(Column.getColumn("SSPWFRequestActions", "WF_ACTION_NAME"), requestAction, QueryConstants.EQUAL);
            }
        }
        // FILTER_PARAMS is an index into localReqStatusFilters. 0, the default, is ALL and adds
        // nothing, while 2, for example, keeps only rows whose REQUEST_STATUS equals the closed
        // key. This filter applies whether or not SEARCH_PARAMS was given.
        String filterParams = localReqStatusFilters[requestObject.optInt("FILTER_PARAMS", 0)];
        if ((filterParams != null) && !filterParams.equals("ALL")) {
            criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "REQUEST_STATUS"), filterParams, QueryConstants.EQUAL);
        }
        return criteria;
    }

    /**
     * Counts with the same two inner joins and criteria as getAllRequestsFromDB, so the total
     * matches the paged rows. Keep both queries in step when changing either.
     */
    public static int getTotalRequestCount(Long loginId, JSONObject requestParams) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("SSPWFAllRequests"));
        selectQuery.addJoin(new Join("SSPWFAllRequests", "SSPWFProviderVsActions", new String[]{"WF_PROVIDER_ACTION_ID"}, new String[]{"WF_PROVIDER_ACTION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("SSPWFProviderVsActions", "SSPWFRequestActions", new String[]{"WF_ACTION_ID"}, new String[]{"WF_ACTION_ID"}, Join.INNER_JOIN));
        selectQuery.setCriteria(constructCriteria(loginId, requestParams));
        return DBUtil.getCount(selectQuery);
    }

    /**
     * The null second argument selects the (Long, Long) overload, which then counts every open
     * request of the login across all provider actions.
     */
    public static int getPendingRequestCount(Long loginId) {
        return getPendingRequestCount(loginId, null);
    }

    /**
     * Counts open requests for the action configured under the policy, using the first
     * configuration's providerActionId. Returns 0 when the policy has no configuration for that
     * action or when anything fails.
     */
    public static int getPendingRequestCount(Long loginId, Long policyId, String actionName) {
        try {
            JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId, actionName);
            if (workflowConfiguration == null) {
                return 0;
            }
            Long providerActionId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
            return getPendingRequestCount(loginId, providerActionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads the matching rows and counts them. Only REQUEST_STATUS exactly equal to the open key
     * counts, so deleted, closed and cancelled rows are excluded. A null providerActionId drops
     * the action condition.
     */
    public static int getPendingRequestCount(Long loginId, Long providerActionId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "REQUEST_STATUS"), "adssp.workflow.request_status.open", QueryConstants.EQUAL);
            if(providerActionId != null){
                criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "WF_PROVIDER_ACTION_ID"), providerActionId, QueryConstants.EQUAL);
            }
            DataObject dO = CommonUtil.getPersistence().get("SSPWFAllRequests", criteria);
            return dO.isEmpty() ? 0 : dO.size("SSPWFAllRequests");
        } catch (Exception e) {
            logger.log(Level.FINE, "", e);
        }
        return 0;
    }
    
    /**
     * Fetches one request from the policy's first provider, with params extended in place by the
     * user's name and domain. Unless the provider answers with ERROR_CODE, updateRequests merges
     * the response into the table for the configured providerActionId, and
     * formatViewObjectResponse then reshapes it for display. Returns null without configuration;
     * otherwise it returns the provider's response, error or not.
     */
    public static JSONObject getRequestDetails(Long loginId, Long policyId, JSONObject params) throws Exception {
        JSONObject result = null;
        JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId);
        Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
        String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
        String loginName = domainDetails.getProperty("LOGIN_NAME");
        if (workflowConfiguration != null) {
            String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getString("providerClass");
            Long providerActionId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
            WFProviderInterface workflowProvider = (WFProviderInterface) Class.forName(providerClass).newInstance();
            params.put("userName", loginName);
            params.put("domainName", domainName);
            result = workflowProvider.getRequestDetails(params);
            if(!result.has("ERROR_CODE")) {
            	updateRequests(result, providerActionId);
                formatViewObjectResponse(result, loginId);
            }
        }
        return result;
    }

    /**
     * Reshapes a request response in place for display. CREATED_TIME and UPDATED_TIME values
     * become date strings in the user's format. HISTORY_DETAILS, an array of activity arrays of
     * name/value pairs, becomes one object per activity holding only ACTIVITY_AUDIT and
     * ACTIVITY_COMMENT. Each task gains APPENDED_INPUT_DETAILS, a comma-joined list of input
     * labels, a STATUS from its first result set, and an INPUT_DETAILS object rebuilt from its
     * inputs or results.
     */
    private static void formatViewObjectResponse(JSONObject result, Long loginId) throws Exception {
        /* Format time */
        JSONObject requestObjectDetails = result.optJSONObject("REQUEST_DETAILS");
        if(requestObjectDetails != null) {
            Iterator keys = requestObjectDetails.keys();
            while(keys.hasNext()) {
                String key = (String) keys.next();
                // Keys are compared ignoring case, and the raw millisecond value is replaced by
                // formatted text, so the object is no longer in stored form afterwards.
                if(key.equalsIgnoreCase("CREATED_TIME") || key.equalsIgnoreCase("UPDATED_TIME")) {
                    JSONObject customDateFormat = TimeZoneUtil.getCustomDateFormat(loginId);
                    Long createdTime = requestObjectDetails.optLong(key);
                    if(createdTime != null) {
                        String formattedCreatedTime = TimeZoneUtil.getPresentDateTime(createdTime, customDateFormat);
                        requestObjectDetails.put(key, formattedCreatedTime);
                    }
                }
            }
        }
        /* Remove activity and add activity audit*/
        JSONArray formattedHistoryDetails = new JSONArray();
        JSONArray historyDetails = result.optJSONArray("HISTORY_DETAILS");
        int historyDetCount = historyDetails == null ? -1 : historyDetails.length();
        if(historyDetCount > 0) {
            for(int i = 0; i < historyDetCount; i++) {
                JSONArray eachHistoryActivities = historyDetails.getJSONArray(i);
                int eachHistoryCount = eachHistoryActivities == null ? -1 : eachHistoryActivities.length();
                if(eachHistoryCount > 0) {
                    JSONObject formatedHistoryActivity = new JSONObject();
                    for(int j = 0; j < eachHistoryCount; j++) {
                        JSONObject eachActivity = eachHistoryActivities.getJSONObject(j);
                        String activityName = eachActivity.getString("name");
                        if(activityName.equals("auditEntry")) {
                            formatedHistoryActivity.put("ACTIVITY_AUDIT", eachActivity.getString("value"));
                        }
                        else if(activityName.equals("comments")) {
                            formatedHistoryActivity.put("ACTIVITY_COMMENT", eachActivity.get("value"));
                        }
                    }
                    // An activity with neither an auditEntry nor a comments entry is dropped, so
                    // the formatted history can be shorter than the provider's.
                    if(formatedHistoryActivity.length() > 0) {
                        formattedHistoryDetails.put(formatedHistoryActivity);
                    }
                }
            }
            result.put("HISTORY_DETAILS", formattedHistoryDetails);
        }

        /* Append input details, move result message/status into STATUS */
        JSONArray taskDetails = result.optJSONArray("TASK_DETAILS");
        int taskDetailCount = taskDetails == null ? -1 : taskDetails.length();
        if(taskDetailCount > 0) {
            for(int i = 0; i < taskDetailCount; i++) {
                JSONObject eachTaskObject = taskDetails.getJSONObject(i);
                boolean isGroupTask = "Add To Group".equalsIgnoreCase(eachTaskObject.optString("REQUEST_ACTION")) | "Remove from Group".equalsIgnoreCase(eachTaskObject.optString("REQUEST_ACTION"));
                // Reset-password and unlock-account requests are handled differently. All their
                // input labels are listed, including isRemoveAllGroup and sAMAccountName, and
                // their INPUT_DETAILS are rebuilt from the inputs, keyed by attribute display
                // name. Other requests rebuild INPUT_DETAILS from the result set instead. This
                // reads REQUEST_DETAILS, so a response with TASK_DETAILS but no REQUEST_DETAILS
                // cannot be formatted.
                boolean isRPUATask = "adssp.config.admin_tools.helpdesk.action_reset_pwd".equalsIgnoreCase(requestObjectDetails.optString("REQUEST_ACTION_TYPE")) | "adssp.config.admin_tools.helpdesk.action_unlock_account".equalsIgnoreCase(requestObjectDetails.optString("REQUEST_ACTION_TYPE"));
                List<String> toBeIgnoredInputs = new ArrayList();
                toBeIgnoredInputs.add("isRemoveAllGroup");
                toBeIgnoredInputs.add("sAMAccountName");
                List<String> toBeIgnoredColumns = new ArrayList();
                toBeIgnoredColumns.add("Creation Status");
                toBeIgnoredColumns.add("sAMAccountName");
                String inputDetailsAsString = "";
                JSONObject newInputDetails = new JSONObject();
                JSONArray inputDetailsFromWFProvider = eachTaskObject.optJSONArray("INPUT_DETAILS");
                for(int index = 0; index < inputDetailsFromWFProvider.length(); index++) {
                    JSONObject eachInputObject = inputDetailsFromWFProvider.getJSONObject(index);
                    String ldapName = eachInputObject.getString("label");
                    // For a group task with inputs sAMAccountName, isRemoveAllGroup and Sales,
                    // APPENDED_INPUT_DETAILS becomes Sales. For a reset-password task with inputs
                    // sAMAccountName and pwdLastSet, it becomes sAMAccountName,pwdLastSet.
                    if((!toBeIgnoredInputs.contains(ldapName)) || (isRPUATask)) {
                        if(!(inputDetailsAsString.equals(""))) {
                            inputDetailsAsString = inputDetailsAsString + ",";
                        }
                        inputDetailsAsString = inputDetailsAsString + ldapName;
                    }
                    if(isRPUATask) {
                        // When the attribute has a display name known to the application, that
                        // name replaces the LDAP name as the key; otherwise the LDAP name is kept.
                        String dbDisplayName = CommonUtil.getAttributeDisplayName(ldapName);
                        if(dbDisplayName != null) {
                            ldapName = dbDisplayName;
                        }
                        newInputDetails.put(ldapName, eachInputObject.getString("value"));
                    }
                }
                eachTaskObject.put("APPENDED_INPUT_DETAILS", inputDetailsAsString);
                String requestStatus = requestObjectDetails.getString("REQUEST_STATUS");
                JSONArray resultSet = eachTaskObject.optJSONArray("RESULT_DETAIL_LIST");
                // Only the first result set of each task is read. Entries named status or message
                // set the task's STATUS, so when both appear the later one wins. For other
                // requests every remaining entry is added under its display name, except Creation
                // Status and sAMAccountName, which appear only once the request is closed.
                JSONArray resultSetArray = resultSet.getJSONArray(0);
                for(int j = 0; j < resultSetArray.length(); j++) {
                    JSONObject eachResultObject = resultSetArray.getJSONObject(j);
                    String ldapDispName = eachResultObject.getString("DISPLAY_NAME");
                    String ldapName = eachResultObject.getString("LDAP_NAME");
                    if(("status".equalsIgnoreCase(ldapName)) || ("message".equalsIgnoreCase(ldapName))) {
                        eachTaskObject.put("STATUS", eachResultObject.getString("VALUE"));
                    }else if(!isRPUATask && ((!toBeIgnoredColumns.contains(ldapName)) || (requestStatus.equalsIgnoreCase("adssp.workflow.request_status.closed")))) {
                        newInputDetails.put(ldapDispName, eachResultObject.get("VALUE"));
                    }
                }
                // INPUT_DETAILS is replaced only when something was collected; otherwise the
                // provider's original array stays in place.
                if(newInputDetails.length() > 0) {
                    eachTaskObject.put("INPUT_DETAILS", newInputDetails);
                }
            }
        }
    }

    /**
     * Fixed details for a reset-password request. The WF_ACTION value is lowercased into message
     * keys, so RESET_PASSWORD yields
     * adssp.domain_user.workflow.request.reset_password.request_creation_success on success.
     */
    public static JSONObject createPasswordResetRequest(JSONObject props, JSONObject requestObject) throws Exception {
        JSONObject requestDetails = new JSONObject();
        String actionName = "RESET_PASSWORD";
        requestDetails.put("WF_ACTION", actionName);
        requestDetails.put("SUBJECT", "Reset Password Request");
        requestDetails.put("DESCRIPTION", "Workflow API - 'Reset Password Request' action is triggered.");
        return createApprovalRequest(props, requestObject, requestDetails);
    }
    
    /**
     * Same pattern with UNLOCK_ACCOUNT, which gives message keys such as
     * adssp.domain_user.workflow.request.unlock_account.request_creation_error.
     */
    public static JSONObject createUnlockAccountRequest(JSONObject props, JSONObject requestObject) throws Exception {
        JSONObject requestDetails = new JSONObject();
        String actionName = "UNLOCK_ACCOUNT";
        requestDetails.put("WF_ACTION", actionName);
        requestDetails.put("SUBJECT", "Unlock Account Request");
        requestDetails.put("DESCRIPTION", "Workflow API - 'Unlock Account Request' action is triggered.");
        return createApprovalRequest(props, requestObject, requestDetails);
    }

    /**
     * Creates a provider request for the user described by props (POLICY_ID, DOMAIN_USER_NAME,
     * DOMAIN_NAME) and stores it locally once its status is SUCCESS. The inputs are the
     * workflow-mapped question attributes read from requestObject. A missing one throws, and the
     * outer catch turns that into STATUS ERROR with the exception message. The provider action
     * class comes from the policy's first configuration. The outcome is returned through
     * ADSSPAPIUtil.getStatusObject with its STATUS and STATUS_MESSAGE key.
     */
    public static JSONObject createApprovalRequest(JSONObject props, JSONObject requestObject, JSONObject requestDetails) throws Exception {
        JSONObject requestStatus = new JSONObject();
        JSONObject wfRequest = new JSONObject();
        JSONObject inputDetails = new JSONObject();
        try {
            Long policyId = props.getLong("POLICY_ID");
            String userName = props.getString("DOMAIN_USER_NAME");
            String domainName = props.getString("DOMAIN_NAME");
            String actionName = requestDetails.getString("WF_ACTION");
            requestDetails.put("userName", userName);
            requestDetails.put("domainName", domainName);
            requestDetails.put("PRIORITY", "adssp.workflow.request_priority.normal");
            requestDetails.put("ASSIGNED_TO", "-");
            inputDetails = getInputDetails(requestObject);
            JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId);
            String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getString("providerActionClass");
            Long providerActionId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
            WFProviderActionInterface resetUnlockProvider = (WFProviderActionInterface) Class.forName(providerClass).newInstance();
            try {
                wfRequest.put("REQUEST_DETAILS", requestDetails);
                wfRequest.put("INPUT_DETAILS", inputDetails);
                JSONObject result = resetUnlockProvider.createRequest(wfRequest);
                if ((result != null) && (result.has("REQUEST_ID"))) {
                    requestDetails.put("REQUEST_ID", result.getString("REQUEST_ID"));
                    requestStatus.put("REQUEST_ID", result.getString("REQUEST_ID"));
                    requestStatus.put("STATUS", "SUCCESS");
                } else if (result.has("ERROR_CODE")) {
                    requestStatus.put("STATUS", "ERROR");
                    Properties errorProperties = new ADSSPAPIErrorHandler().getErrorProperties(result.getString("ERROR_CODE"));
                    String statusMsg = errorProperties.getProperty("STATUS_MESSAGE");
                    String errorCode = result.getString("ERROR_CODE");
                    if(errorCode.equalsIgnoreCase("00001005")) {
                        statusMsg = "adssp.domain_user.workflow.request."+actionName.toLowerCase()+".request_creation_error";
                    }else if(errorCode.equalsIgnoreCase("00000010")) {
                        statusMsg = "adssp.domain_user.workflow.error.domain_not_found";
                    }else if(errorCode.equalsIgnoreCase("00000006")) {
                        statusMsg = "adssp.domain_user.workflow.request.api_not_found.request_creation_error";
                    }
                    requestStatus.put("STATUS_MESSAGE", statusMsg);
                }else if(result.length() == 0) {
                    requestStatus.put("STATUS","FAILURE");
                    requestStatus.put("STATUS_MESSAGE", "adssp.domain_user.workflow.error.reset_password.input_details_not_found");
                }
            }catch(Exception e) {
                e.printStackTrace();
                //TODO : Stop this dummy request ID creation.
                requestStatus.put("REQUEST_ID", 0);
                requestStatus.put("STATUS", "SUCCESS");
            }
            // Only a SUCCESS status leads to a local row. The row records the provider action, the
            // owning login, open and created statuses, and the current UPDATED_TIME. A user with
            // no login row is added first so the request can be tied to a login id.
            if(requestStatus.getString("STATUS").equals("SUCCESS")) {
                requestDetails.put("WF_PROVIDER_ACTION_ID", providerActionId);
                Long loginId = ADSSPUserHandler.getLoginId(userName, domainName);
                if(loginId == null) {
                    loginId = ADSSPUserHandler.addDomainUser(userName, domainName);
                }
                requestDetails.put("LOGIN_ID", loginId);
                requestDetails.put("WORKFLOW_STATUS", "adssp.workflow.workflow_status.created");
                requestDetails.put("REQUEST_STATUS", "adssp.workflow.request_status.open");
                requestDetails.put("UPDATED_TIME", new Date().getTime());
                saveRequest(wfRequest);
                // saveRequest wrote the new row's UNIQUE_ID back into requestDetails, which this
                // reads. optString gives an empty string if saving failed.
                requestStatus.put("UNIQUE_ID", requestDetails.optString("UNIQUE_ID"));
                requestStatus.put("STATUS_MESSAGE", "adssp.domain_user.workflow.request."+actionName.toLowerCase()+".request_creation_success");
            }
        }catch(Exception e) {
            e.printStackTrace();
            requestStatus.put("STATUS", "ERROR");
            requestStatus.put("STATUS_MESSAGE", e.getMessage());
        }
        return ADSSPAPIUtil.getStatusObject(requestStatus.getString("STATUS_MESSAGE"), "SEVERITY_HIGH", requestStatus.getString("STATUS"), "ACTIVE DIRECTORY");
    }

    /**
     * Collects, for each AD question mapped in the workflow, the value of its LDAP attribute from
     * requestObject. Every mapped attribute is required. The first missing one throws an Exception
     * whose message is the input_details_not_found message key, which createApprovalRequest passes
     * on as STATUS_MESSAGE. Questions not mapped in the workflow are ignored even when
     * requestObject holds their attribute.
     */
    private static JSONObject getInputDetails(JSONObject requestObject) throws Exception {
        JSONObject inputDetails = new JSONObject();
        try {
            JSONArray allQuestions = ADQuestionsHandler.getADQuestions();
            for(int i = 0; i < allQuestions.length(); i++) {
                JSONObject question = allQuestions.getJSONObject(i);
                if(ADQuestionsHandler.isADQuestionMappedInWF(question.getString("QUESTION_ID"))) {
                    String ldapName = (String) question.get("ATTRIB_LDAP_NAME");
                    String ldapValue = requestObject.optString(ldapName, null);
                    if(ldapValue != null) {
                        inputDetails.put(ldapName, ldapValue);
                    } else {
                        throw new Exception("adssp.domain_user.workflow.error.reset_password.input_details_not_found");
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
        return inputDetails;
    }

    /**
     * True when the login has any stored request, whatever its status, deleted ones included. Also
     * returns false when the query fails.
     */
    public static boolean hasRequests(Long loginId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            return DBUtil.isRowExist("SSPWFAllRequests", criteria);
        }catch(Exception e) {
            logger.log(Level.FINE, "", e);
        }
        return false;
    }

    /**
     * Extracts the groups pending approval for one user from a provider's request list. Only open
     * group-subscription requests count, and only tasks whose OBJECT_DETAILS name this user in
     * this domain by DNS or flat name, compared ignoring case. Each matching task's INPUT_DETAILS
     * label/value pairs are added to the result, so a group listed in several requests appears
     * once. If the domain is unknown both names stay null and nothing matches. Errors are printed
     * and the groups found so far are returned.
     */
    public static JSONObject getPendingApprovalGroups(String userName, String domainName, JSONObject requestDetails) {
        JSONObject result = new JSONObject();
        String domainDNSName = null;
        String domainFlatName = null;
        try {
            JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
            if(domainDetails.length() > 0) {
                domainDNSName = domainDetails.getString("DOMAIN_DNS_NAME");
                domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
            }
            if((requestDetails != null) && (requestDetails.length() > 0)) {
                JSONArray requestList = requestDetails.getJSONArray("REQUEST_LIST");
                for(int i = 0; i < requestList.length(); i++) {
                    JSONObject requestDetail = requestList.getJSONObject(i).getJSONObject("REQUEST_DETAILS");
                    if((requestDetail.getString("REQUEST_STATUS").equalsIgnoreCase("adssp.workflow.request_status.open")) && (requestDetail.getString("REQUEST_ACTION_TYPE").equals("adssp.config.admin_tools.helpdesk.action_grp_subscription"))) {
                        JSONArray taskList = requestList.getJSONObject(i).getJSONArray("TASK_DETAILS");
                        for(int j = 0; j < taskList.length(); j++) {
                            JSONObject task = taskList.getJSONObject(j);
                            JSONArray objectList = task.getJSONArray("OBJECT_DETAILS");
                            for(int k = 0; k < objectList.length(); k++) {
                                JSONObject objectDetail = objectList.getJSONObject(k);
                                if((objectDetail.getString("sAMAccountName").equalsIgnoreCase(userName)) && ((objectDetail.getString("domainName").equalsIgnoreCase(domainDNSName)) || (objectDetail.getString("domainName").equalsIgnoreCase(domainFlatName)))) {
                                    JSONArray groupList = task.getJSONArray("INPUT_DETAILS");
                                    for(int l = 0; l < groupList.length(); l++) {
                                        JSONObject groupDetail = groupList.getJSONObject(l);
                                        if(groupDetail.has("label")) {
                                            result.put(groupDetail.getString("label"), groupDetail.getString("value"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the user's pending group requests from two sources. First it syncs the provider's
     * group-subscription requests into the table and reads pending groups from the provider list;
     * if the provider reports the error code handled here, every request of the domain is marked
     * deleted. Then, even if that first step failed, locally stored open requests for the same
     * provider action add their inputs, so groups recorded by createGSWorkflowRequest appear too.
     * Later keys overwrite earlier ones.
     */
    public static JSONObject getPendingApprovalGroups(Long loginId, Long policyId) {
        JSONObject pendingGroups = new JSONObject();
        Long providerActionId = null;
        try {
            JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId, "adssp.config.admin_tools.helpdesk.action_grp_subscription");
            Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
            String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
            String loginName = domainDetails.getProperty("LOGIN_NAME");
            if (workflowConfiguration != null) {
                String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getString("providerClass");
                providerActionId = 	workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
                WFProviderInterface groupSubscriptionProvider = (WFProviderInterface) Class.forName(providerClass).newInstance();
                JSONObject userDetails = new JSONObject();
                userDetails.put("userName", loginName);
                userDetails.put("domainName", domainName);
                userDetails.put("requestAction", "adssp.config.admin_tools.helpdesk.action_grp_subscription");
                JSONObject groupSubscriptionRequests = groupSubscriptionProvider.getAllRequests(userDetails);
                if (!groupSubscriptionRequests.has("ERROR_CODE")) {
                    updateRequests(groupSubscriptionRequests, providerActionId);
                    deleteUnMatchedRequests(groupSubscriptionRequests, providerActionId, loginId);
                    pendingGroups = getPendingApprovalGroups(loginName, domainName, groupSubscriptionRequests);
                } else if(groupSubscriptionRequests.getString("ERROR_CODE").equalsIgnoreCase("00000010")) {
                    deleteAllRequests(domainName);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        try {
            JSONArray pendingRequests = getPendingRequestDetails(loginId, providerActionId);
            for(int i = 0; i < pendingRequests.length(); i++) {
                JSONObject inputDetails = pendingRequests.getJSONObject(i).getJSONObject("INPUT_DETAILS");
                JSONArray names = inputDetails.names();
                for(int j = 0; j < names.length(); j++) {
                    String key = names.getString(j);
                    // Stored inputs have the shape {groupName: sid, operation: ...}, as written by
                    // createGSWorkflowRequest. The operation entry is skipped so only group
                    // entries remain.
                    if(!key.equalsIgnoreCase("operation")) {
                        pendingGroups.put(key, inputDetails.getString(key));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pendingGroups;
    }

    /**
     * Creates a subscribe or unsubscribe request for one group. requestObj must carry operation,
     * groupName, sid and a resource bundle object under rb, which supplies the status and button
     * texts. Any operation other than subscribe, compared ignoring case, is treated as removal.
     * The returned status holds operation, eSTATUS, buttonText and isWorkflowEnabled, with
     * operation set to failed on a provider error. A failure outside the provider call, such as a
     * missing configuration, leaves status empty.
     */
    public static JSONObject createGSWorkflowRequest(Long loginId, Long policyId, JSONObject requestObj) {
        JSONObject status = new JSONObject();
        JSONObject wfrequest = new JSONObject();
        JSONObject inputDetails = new JSONObject();
        JSONObject requestDetails = new JSONObject();
        try {
            ADSSPResourceBundle rb = (ADSSPResourceBundle) requestObj.get("rb");
            String operation = requestObj.getString("operation");
            JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId, "adssp.config.admin_tools.helpdesk.action_grp_subscription");
            String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getString("providerActionClass");
            Long providerActionId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
            WFProviderActionInterface groupSubscriptionProvider = (WFProviderActionInterface) Class.forName(providerClass).newInstance();
            Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
            String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
            String loginName = domainDetails.getProperty("LOGIN_NAME");
            requestDetails.put("userName", loginName);
            requestDetails.put("domainName", domainName);
            if(operation.equalsIgnoreCase("subscribe")) {
                requestDetails.put("SUBJECT", "Add to Group");
                requestDetails.put("DESCRIPTION", "Workflow API - 'Add to Group' action is triggered.");
            }else {
                requestDetails.put("SUBJECT", "Remove From Group");
                requestDetails.put("DESCRIPTION", "Workflow API - 'Remove from Group' action is triggered.");
            }
            requestDetails.put("PRIORITY", "adssp.workflow.request_priority.normal");
            requestDetails.put("ASSIGNED_TO", "-");
            // Inputs store the group name as key and its sid as value, plus the operation.
            // getPendingApprovalGroups reads this shape back.
            inputDetails.put(requestObj.getString("groupName"), requestObj.getString("sid"));
            inputDetails.put("operation", operation);
            wfrequest.put("REQUEST_DETAILS", requestDetails);
            wfrequest.put("INPUT_DETAILS", inputDetails);
            try {
                JSONObject requestStatus = groupSubscriptionProvider.createRequest(wfrequest);
                if (requestStatus.has("REQUEST_ID")) {
                    requestDetails.put("REQUEST_ID", requestStatus.getString("REQUEST_ID"));
                    status.put("operation", operation);
                    status.put("eSTATUS", rb.getString("adssp.domain_user.my_group_pendingApproval.text"));
                    status.put("buttonText", rb.getString("adssp.domain_user.my_group_pendingApproval.text"));
                    status.put("isWorkflowEnabled", true);
                } else if(requestStatus.has("ERROR_CODE")){
                    Properties errorProperties = new ADSSPAPIErrorHandler().getErrorProperties(requestStatus.getString("ERROR_CODE"));
                    String errorMsg = errorProperties.getProperty("STATUS_MESSAGE");
                    String errorCode = requestStatus.getString("ERROR_CODE");
                    if(errorCode.equalsIgnoreCase("00001005")) {
                        errorMsg = "adssp.domain_user.workflow.request.groups_subscription.request_creation_error";
                    }else if(errorCode.equalsIgnoreCase("00000010")){
                        errorMsg = "adssp.domain_user.workflow.error.domain_not_found";
                    }
                    status.put("operation", "failed");
                    status.put("eSTATUS", rb.getString(errorMsg));
                    status.put("buttonText", rb.getString(errorMsg));
                    status.put("isWorkflowEnabled", true);
                }else{
                    status.put("operation", "failed");
                    status.put("eSTATUS", rb.getString("adssp.domain_user.workflow.request.groups_subscription.request_creation_error"));
                    status.put("buttonText", rb.getString("adssp.domain_user.workflow.request.groups_subscription.request_creation_error"));
                    status.put("isWorkflowEnabled", true);
                }
            }catch(Exception e) {
                status.put("operation", operation);
                status.put("eSTATUS", rb.getString("adssp.domain_user.my_group_pendingApproval.text"));
                status.put("buttonText", rb.getString("adssp.domain_user.my_group_pendingApproval.text"));
                status.put("isWorkflowEnabled", true);
                e.printStackTrace();
            }
            // Success is detected by comparing eSTATUS with the localized pending-approval text,
            // so the local row is written when that text was chosen above. Changing the text in
            // only one place would stop such requests from being saved.
            if(status.getString("eSTATUS").equals(rb.getString("adssp.domain_user.my_group_pendingApproval.text"))){
                requestDetails.put("WF_PROVIDER_ACTION_ID", providerActionId);
                requestDetails.put("LOGIN_ID", loginId);
                requestDetails.put("WORKFLOW_STATUS", "adssp.workflow.workflow_status.created");
                requestDetails.put("REQUEST_STATUS", "adssp.workflow.request_status.open");
                requestDetails.put("UPDATED_TIME", new Date().getTime());
                saveRequest(wfrequest);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Returns the login's open requests for one provider action from the local table. Each entry
     * holds REQUEST_DETAILS with every column, plus INPUT_DETAILS parsed from its input row, which
     * is looked up by UNIQUE_ID in the already fetched DataObject. If no input row is found,
     * reading INPUT_OBJECT fails, the error is logged at FINE, and only the requests gathered so
     * far are returned.
     */
    public static JSONArray getPendingRequestDetails(Long loginId, Long providerActionId) {
        JSONArray result = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "WF_PROVIDER_ACTION_ID"), providerActionId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "REQUEST_STATUS"), "adssp.workflow.request_status.open", QueryConstants.EQUAL);
            List<String> tableList = new ArrayList<String>();
            tableList.add("SSPWFAllRequests");
            tableList.add("SSPWFAllRequestInputs");
            DataObject dO = CommonUtil.getPersistence().get(tableList, criteria);
            Iterator rows = dO.getRows("SSPWFAllRequests");
            while (rows.hasNext()) {
                JSONObject request = new JSONObject();
                JSONObject requestDetails = new JSONObject();
                Row requestRow = (Row) rows.next();
                for (String col : requestRow.getColumns()) {
                    requestDetails.put(col, requestRow.get(col));
                }
                request.put("REQUEST_DETAILS", requestDetails);
                Criteria criteria1 = new Criteria(Column.getColumn("SSPWFAllRequestInputs", "UNIQUE_ID"), Long.valueOf(requestDetails.getLong("UNIQUE_ID")), QueryConstants.EQUAL);
                Row inputRow = dO.getRow("SSPWFAllRequestInputs", criteria1);
                request.put("INPUT_DETAILS", new JSONObject(inputRow.get("INPUT_OBJECT").toString()));
                result.put(request);
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "", e);
        }
        return result;
    }
    
    /**
     * Syncs self-update requests with the provider the same way the group version does, then
     * counts the open ones stored for that action. If the policy has no self-update configuration,
     * or the sync fails before the action id is read, providerActionId stays null and the count
     * covers every open request of the login. Sync errors are logged at SEVERE with only their
     * message.
     */
    public static int getSelfUpdatePendingRequestCount(Long loginId, Long policyId) {
        Long providerActionId = null;
    	try {
            JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId, "adssp.config.admin_tools.helpdesk.action_self_update");
            Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
            String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
            String loginName = domainDetails.getProperty("LOGIN_NAME");
            if(workflowConfiguration != null) {
                String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getString("providerClass");
                providerActionId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
                WFProviderInterface selfUpdateProvider = (WFProviderInterface) Class.forName(providerClass).newInstance();
                JSONObject userDetails = new JSONObject();
                userDetails.put("userName", loginName);
                userDetails.put("domainName", domainName);
                userDetails.put("requestAction", "adssp.config.admin_tools.helpdesk.action_self_update");
                JSONObject requestResult = selfUpdateProvider.getAllRequests(userDetails);
                if (!requestResult.has("ERROR_CODE")) {
                    updateRequests(requestResult, providerActionId);
                    deleteUnMatchedRequests(requestResult, providerActionId, loginId);
			    } else if(requestResult.getString("ERROR_CODE").equalsIgnoreCase("00000010")) {
			        deleteAllRequests(domainName);
			    }
            }
        }catch(Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return getPendingRequestCount(loginId, providerActionId);
    }

    /**
     * Creates a self-update request from the attributes the user changed. Each Hashtable supplies
     * ATTRIB_LDAP_NAME and ATTRIB_VALUE, which become input entries after sAMAccountName, so an
     * attribute of that name would replace it. An empty list returns STATUS NO_UPDATE without
     * contacting the provider. On SUCCESS the request is stored and UNIQUE_ID returned; a provider
     * error gives FAILURE with a message key. The raw status object is returned, and an outer
     * exception leaves it empty.
     */
    public static JSONObject createSUWorkflowRequest(Long loginId, Long policyId, ArrayList<Hashtable> modifiedAttributes, ADSSPResourceBundle rb) {
    	JSONObject requestStatus = new JSONObject();
        JSONObject wfRequest = new JSONObject();
        JSONObject requestDetails = new JSONObject();
        JSONObject inputDetails = new JSONObject();
        try {
            Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
            String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
            String loginName = domainDetails.getProperty("LOGIN_NAME");
            if(!modifiedAttributes.isEmpty()){
            	inputDetails.put("sAMAccountName", loginName);
                for(Hashtable attribute : modifiedAttributes) {
                    inputDetails.put(attribute.get("ATTRIB_LDAP_NAME").toString(), attribute.get("ATTRIB_VALUE").toString());
                }
                JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId, "adssp.config.admin_tools.helpdesk.action_self_update");
                String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getString("providerActionClass");
                Long providerActionId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
                WFProviderActionInterface selfUpdateProvider = (WFProviderActionInterface) Class.forName(providerClass).newInstance();
                requestDetails.put("userName", loginName);
                requestDetails.put("domainName", domainName);
                requestDetails.put("SUBJECT", "Modify User Attributes");
                requestDetails.put("DESCRIPTION", "Workflow API - 'Modify User Attributes' action is triggered.");
                requestDetails.put("PRIORITY", "adssp.workflow.request_priority.normal");
                requestDetails.put("ASSIGNED_TO", "-");
                try {
                    wfRequest.put("REQUEST_DETAILS", requestDetails);
                    wfRequest.put("INPUT_DETAILS", inputDetails);
                    JSONObject result = selfUpdateProvider.createRequest(wfRequest);
                    if ((result != null) && (result.has("REQUEST_ID"))) {
                        requestDetails.put("REQUEST_ID", result.getString("REQUEST_ID"));
                        requestStatus.put("REQUEST_ID", result.getString("REQUEST_ID"));
                        requestStatus.put("STATUS", "SUCCESS");
                    } else if (result.has("ERROR_CODE")) {
                        requestStatus.put("STATUS", "FAILURE");
                        Properties errorProperties = new ADSSPAPIErrorHandler().getErrorProperties(result.getString("ERROR_CODE"));
                        String statusMsg = errorProperties.getProperty("STATUS_MESSAGE");
                        String errorCode = result.getString("ERROR_CODE");
                        if(errorCode.equalsIgnoreCase("00001005")) {
                            statusMsg = "adssp.domain_user.workflow.request.self_update.request_creation_error";
                        }else if(errorCode.equalsIgnoreCase("00000010")) {
                            statusMsg = "adssp.domain_user.workflow.error.domain_not_found";
                        }
                        requestStatus.put("STATUS_MESSAGE", statusMsg);
                    }else if(result.length() == 0) {
                        requestStatus.put("STATUS","FAILURE");
                        requestStatus.put("STATUS_MESSAGE", "adssp.domain_user.workflow.error.reset_password.input_details_not_found");
                    }
                }catch(Exception e) {
                	logger.log(Level.FINE, "", e);
                    requestStatus.put("REQUEST_ID", 0);
                    requestStatus.put("STATUS", "SUCCESS");
                }
                if(requestStatus.getString("STATUS").equals("SUCCESS")) {
                    requestDetails.put("WF_PROVIDER_ACTION_ID", providerActionId);
                    requestDetails.put("LOGIN_ID", loginId);
                    requestDetails.put("WORKFLOW_STATUS", "adssp.workflow.workflow_status.created");
                    requestDetails.put("REQUEST_STATUS", "adssp.workflow.request_status.open");
                    requestDetails.put("UPDATED_TIME", new Date().getTime());
                    saveRequest(wfRequest);
                    requestStatus.put("UNIQUE_ID", requestDetails.optString("UNIQUE_ID"));
                }
            }else{
            	 requestStatus.put("STATUS", "NO_UPDATE");
            }
        }catch(Exception e) {
        	logger.log(Level.FINE, "", e);
        }
        return requestStatus;
    }

    /**
     * True only when a stored request with this REQUEST_ID belongs to the login and is marked
     * deleted. An unknown id, another user's request or a query failure all give false.
     */
    public static Boolean isDeletedRequest(Long loginId, Long requestId) {
        try {
            Criteria requestIdMatchCriteria = new Criteria(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            requestIdMatchCriteria = requestIdMatchCriteria.and(new Criteria(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            requestIdMatchCriteria = requestIdMatchCriteria.and(new Criteria(Column.getColumn("SSPWFAllRequests", "REQUEST_STATUS"), "adssp.workflow.request_status.deleted", QueryConstants.EQUAL));
            return DBUtil.isRowExist("SSPWFAllRequests", requestIdMatchCriteria);
        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
