/*
 * Handles workflow configuration requests from the admin client. Each public method reads request
 * parameters, calls WorkflowConfigHandler (or ADQuestionsHandler for questions) and writes a JSON
 * object back through CommonUtil.setResponseJSON. Both configuration methods return the provider
 * actions, the stored workflow configuration and a mail-server flag. Saving checks each policy's
 * domain against the domains its provider reports, and it blanks the configurations of policies
 * whose domain is not found. It then sets one of sSTATUS, wSTATUS or eSTATUS to a message key.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.mfa.ADQuestionsHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.workflow.WFConstants;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;
import com.calvodex.adssp.server.workflow.interfaces.WFProviderInterface;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowConfigServlet implements WFConstants {

    private static Logger logger = Logger.getLogger(WorkFlowConfigServlet.class.getName());

    private static volatile WorkFlowConfigServlet instance = null;

    /**
     * Double-checked locking: the check outside the lock skips locking once the instance exists.
     * The check inside the lock stops two threads that both saw null from building two objects.
     * The volatile field makes the finished object visible to every thread.
     */
    public static WorkFlowConfigServlet getInstance() {
        if (instance == null) {
            synchronized (WorkFlowConfigServlet.class) {
                if (instance == null) {
                    instance = new WorkFlowConfigServlet();
                }
            }
        }
        return instance;
    }

    public void getWorkFlowConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();

        JSONObject workflowProviders = WorkflowConfigHandler.getAllProviderActions();
        JSONObject workflowConfigs = WorkflowConfigHandler.getWorkflowConfiguration();

        responseObj.put("workflowProviders", workflowProviders);
        responseObj.put("workflowConfigs", workflowConfigs);

        String mailServer = ServerUtil.getMailServerSettings().getProperty("MAIL_SERVER");
        boolean isMailConfigured = false;
        // The flag is true only for a non-null, non-empty MAIL_SERVER value, so a missing property
        // and an empty string both give false.
        if (mailServer != null && !"".equals(mailServer)) {
            isMailConfigured = true;
        }
        responseObj.put("IS_MAIL_SERVER_CONFIGURED", isMailConfigured);

        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void getWorkFlowQuestions(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();

        responseObj.put("ALL_USER_LDAP_ATTRIBUTES", WorkflowConfigHandler.getAllUserLDAPAttribute());
        responseObj.put("WF_QUESTION_DETAILS", ADQuestionsHandler.getWorkFlowADQuestions());

        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void updateWorkFlowQuestions(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();

        String delQId = request.getParameter("DELETED_QID");
        String modQList = request.getParameter("MODIFIED_QLIST");

        // DELETED_QID is URI-decoded before parsing, while MODIFIED_QLIST is parsed exactly as
        // sent. Text that is not a JSON array makes the constructor throw, and the method ends
        // with that exception before anything is saved.
        JSONArray deletedQIds = new JSONArray(StringUtil.decodeURIComponent(delQId));
        JSONArray modifiedQList = new JSONArray(modQList);

        WorkflowConfigHandler.saveWFQuestionConfig(deletedQIds, modifiedQList);

        responseObj.put("sSTATUS", "adssp.config.workflow.ad_questions.saved_successfully");

        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Saves the PROVIDER_OBJECT map, which maps each provider id to an object holding a policies
     * array, one provider at a time. Each provider is handled by an instance of the class named in
     * its providerClass entry, created by reflection and used only to list the domains it has
     * configured.
     */
    public void updateWorkFlowConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

        JSONObject workflowProviders = WorkflowConfigHandler.getAllProviderActions();
        JSONObject workflowConfigs = null;
        JSONArray configuredDomains = null;
        JSONArray providerArray = null;
        JSONArray exceptionArray = null;

        int totalCount = 0;
        String providerId = null,
                policyName;
        Long policyId;
        Boolean isAllActionSatisified, isWorkflowEnabled;

        JSONObject providerObject = new JSONObject();
        try {
            String provObject = request.getParameter("PROVIDER_OBJECT");
            // Boolean.valueOf gives false for a missing parameter and for any text other than
            // "true" in any letter case.
            isAllActionSatisified = Boolean.valueOf(request.getParameter("ALL_ACTION_SATISFIED"));
            isWorkflowEnabled = Boolean.valueOf(request.getParameter("IS_WORKFLOW_ENABLED"));
            providerObject = new JSONObject(provObject);

            Iterator<String> it = providerObject.keys();

            while (it.hasNext()) {
                providerId = it.next();
                JSONObject obj = providerObject.getJSONObject(providerId);
                providerArray = obj.getJSONArray("policies");

                JSONObject providerObj = workflowProviders.getJSONObject(providerId);
                String providerClass = providerObj.getString("providerClass");
                WFProviderInterface workflowProvider = (WFProviderInterface) Class.forName(providerClass).newInstance();

                // These are reset for each provider, so the domain list, the count of configured
                // policies and the exceptions of one provider never carry into the next.
                configuredDomains = null;
                totalCount = 0;

                JSONObject exepResult;
                exceptionArray = new JSONArray();

                for (int i = 0; i < providerArray.length(); i++) {
                    JSONObject policies = providerArray.getJSONObject(i);

                    policyId = policies.getLong("policyId");
                    policyName = policies.getString("policyName");

                    JSONArray configs = policies.getJSONArray("configurations");
                    // Only policies with at least one configuration are counted and checked. A
                    // policy with an empty list is saved as sent.
                    if (configs.length() != 0) {
                        totalCount++;
                        
                        // The provider's domain list is fetched at most once per provider, and
                        // only when some policy needs it.
                        if (configuredDomains == null) {
                            configuredDomains = workflowProvider.getConfiguredDomains();
                        }

                        JSONObject domainNames = new JSONObject(APCUtil.getDomainName(policyId));

                        Boolean isPresent = false;
                        // A policy matches when either its DNS name or its flat name equals a
                        // configured entry, ignoring case.
                        for (int j = 0; j < configuredDomains.length(); j++) {
                            if (configuredDomains.getString(j).equalsIgnoreCase(domainNames.getString("DOMAIN_DNS_NAME")) || configuredDomains.getString(j).equalsIgnoreCase(domainNames.getString("DOMAIN_FLAT_NAME"))) {
                                isPresent = true;
                            }
                        }

                        // An unmatched policy is saved with an empty configurations list and
                        // reported with a localized message naming its domain. The replaceAll call
                        // turns %27 in that message back into an apostrophe.
                        if (!isPresent) {
                            JSONObject policyObj = providerArray.getJSONObject(i);
                            policyObj.put("configurations", new JSONArray());

                            providerArray.put(i, policyObj);

                            exepResult = new JSONObject();
                            exepResult.put("POLICY_ID", policyId);
                            exepResult.put("POLICY_NAME", policyName);
                            String exceptionMsg = MessageFormat.format(rb.getString("adssp.config.admin_tools.helpdesk.domain_not_found_txt"), domainNames.getString("DOMAIN_NAME"));
                            exepResult.put("EXCEPTION", exceptionMsg.replaceAll("%27", "'"));

                            exceptionArray.put(exepResult);
                        }
                    }
                }
                obj.put("policies", providerArray);
                providerObject.put(providerId, obj);

                // The whole providerObject is saved again on each pass. It holds the providers
                // already checked plus the rest still as sent.
                WorkflowConfigHandler.updateWorkflowConfiguration(providerObject);

                // The second half reduces to: workflow enabled but not all actions satisfied. When
                // a check fails, the result is an error only if every counted policy failed. For
                // example, three configured policies with one domain miss give 3 != 1 and a
                // partial-update warning. With no configured policies, 0 == 0 gives the error. The
                // keys are set on every provider pass, so a later provider's status can overwrite
                // or add to an earlier one's.
                if (exceptionArray.length() != 0 || (isWorkflowEnabled && (!isAllActionSatisified || !isWorkflowEnabled))) {
                    if (totalCount == exceptionArray.length()) {
                        responseObj.put("eSTATUS", "adssp.config.admin_tools.helpdesk.update_failed");

                        if (exceptionArray.length() > 0) {
                            responseObj.put("EXCEPTION_STATUS", exceptionArray);
                        }
                    } else {
                        responseObj.put("wSTATUS", "adssp.config.admin_tools.helpdesk.partially_updated");

                        if (exceptionArray.length() > 0) {
                            responseObj.put("EXCEPTION_STATUS", exceptionArray);
                        }
                    }
                }
                else {
                    responseObj.put("sSTATUS", "adssp.config.admin_tools.helpdesk.successfully_updated");
                }
            }
        } catch (Exception e) {
            try {
                // The exception message is parsed as JSON so that a handler error can carry its
                // own ERROR_CODE. Without that key, the generic update_failed key is used.
                JSONObject errObj = new JSONObject(e.getMessage());
                String err = errObj.has("ERROR_CODE") ? errObj.getString("ERROR_CODE") : "adssp.config.admin_tools.helpdesk.update_failed";

                JSONObject obj = providerObject.getJSONObject(providerId);
                providerArray = obj.getJSONArray("policies");

                // On failure, every policy of the provider being processed has its configurations
                // cleared and the result is saved. The error code is then mapped through
                // errorHandler.
                for (int i = 0; i < providerArray.length(); i++) {
                    JSONObject policyObj = providerArray.getJSONObject(i);
                    policyId = policyObj.getLong("policyId");
                    policyObj.put("configurations", new JSONArray());
                    providerArray.put(i, policyObj);
                }
                obj.put("policies", providerArray);
                providerObject.put(providerId, obj);
                WorkflowConfigHandler.updateWorkflowConfiguration(providerObject);
                responseObj.put("eSTATUS", WorkflowConfigHandler.errorHandler(err));
            } catch (Exception ex) {
                // When the message is not JSON or the clearing step itself throws, the raw message
                // goes to errorHandler instead.
                responseObj.put("eSTATUS", WorkflowConfigHandler.errorHandler(e.getMessage()));
            }
            e.printStackTrace();
        }
        // The configuration is read back after saving, so the client sees the stored state whether
        // the update succeeded or was cleared.
        workflowConfigs = WorkflowConfigHandler.getWorkflowConfiguration();
        responseObj.put("workflowProviders", workflowProviders);
        responseObj.put("workflowConfigs", workflowConfigs);

        String mailServer = ServerUtil.getMailServerSettings().getProperty("MAIL_SERVER");
        boolean isMailConfigured = false;
        if (mailServer != null && !"".equals(mailServer)) {
            isMailConfigured = true;
        }
        responseObj.put("IS_MAIL_SERVER_CONFIGURED", isMailConfigured);

        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
}
