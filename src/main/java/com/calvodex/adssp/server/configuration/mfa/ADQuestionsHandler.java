/*
 * Stores admin-defined security questions, each tied to a directory LDAP attribute, in
 * SSPADQuestions, and records which of them are chosen for a workflow (SSPWorkFlowADQuestionsMap)
 * and for each policy's MFA (SSPMFAADQuestionsMap). The read methods return JSON arrays built from
 * query rows, and the write methods go through the shared persistence layer. Deleting a question
 * triggers two follow-ups: it selects a workflow question if the workflow map is empty, and it
 * turns off the AD question authenticator for any policy left with no questions. Most readers
 * print errors and return partial or empty results, while most writers let exceptions reach the
 * caller.
 */
package com.calvodex.adssp.server.configuration.mfa;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.mfa.authenticators.ADQuestionsAuthenticator;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADQuestionsHandler
{
    /**
     * Returns every SSPADQuestions row in ascending QUESTION_ID order, with each column copied
     * under its own name into a JSON object; on any failure the stack trace is printed and
     * whatever was collected so far is returned.
     */
    public static JSONArray getADQuestions()
    {
        JSONArray questions = new JSONArray();
        try {
            // A null criteria puts no filter on the query, so the whole table is fetched.
            SelectQuery query = QueryConstructor.get("SSPADQuestions", (Criteria) null);
            query.addSortColumn(new SortColumn(Column.getColumn("SSPADQuestions", "QUESTION_ID"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("SSPADQuestions");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    JSONObject question = new JSONObject();
                    // Values are copied as stored; unlike the other readers, QUESTION_TEXT is not
                    // passed through decodeURIComponent here.
                    for (String column : r.getColumns()) {
                        question.put(column, r.get(column));
                    }
                    questions.put(question);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return questions;
    }

    /**
     * Lists all questions with two flags: IS_SELECTED comes from the workflow map, and
     * IS_MFA_MAPPED comes from isADQuestionMappedInMFA, which runs its own queries once for each
     * question.
     */
    public static JSONArray getWorkFlowADQuestions()
    {
        JSONArray questions = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = QueryConstructor.get("SSPADQuestions", (Criteria) null);
            query.addSortColumn(new SortColumn(Column.getColumn("SSPADQuestions", "QUESTION_ID"), true));
            // The left join keeps questions that have no workflow map row; for those, IS_SELECTED
            // comes back null and is replaced with false below.
            query.addJoin(new Join(new Table("SSPADQuestions"),new Table("SSPWorkFlowADQuestionsMap"),new String[]{"QUESTION_ID"}, new String[]{"QUESTION_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("SSPWorkFlowADQuestionsMap", "IS_SELECTED"));
            query.addSelectColumn(new Column("SSPADQuestions", "QUESTION_ID"));
            query.addSelectColumn(new Column("SSPADQuestions", "QUESTION_TEXT"));
            query.addSelectColumn(new Column("SSPADQuestions", "ATTRIB_LDAP_NAME"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            // The query runs on a connection taken directly from RelationalAPI, so the finally
            // block below must close it and the data set.
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                JSONObject question = new JSONObject();
                question.put("QUESTION_ID", dataSet.getValue("QUESTION_ID"));
                question.put("QUESTION_TEXT", StringUtil.decodeURIComponent(dataSet.getAsString("QUESTION_TEXT")));
                question.put("ATTRIB_LDAP_NAME", dataSet.getValue("ATTRIB_LDAP_NAME"));
                question.put("IS_SELECTED", dataSet.getValue("IS_SELECTED") != null ? dataSet.getValue("IS_SELECTED") : false);
                question.put("IS_MFA_MAPPED", isADQuestionMappedInMFA(String.valueOf(dataSet.getValue("QUESTION_ID"))));
                questions.put(question);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Each close is null-guarded because either getConnection or executeQuery may have
                // thrown before assignment.
                if(connection!=null){
                    connection.close();
                }
                if(dataSet!=null){
                    dataSet.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return questions;
    }

    /**
     * Inserts a new question when qId is null, otherwise updates the row with that id; a null
     * qText or ldapName leaves that column untouched. Any failure, such as a non-numeric id, a
     * missing row or a constraint violation, is rethrown as an Exception carrying only the
     * duplicate_attribute message key, so callers cannot tell the causes apart.
     */
    public static JSONObject updateADQuestion(String qId, String qText, String ldapName) throws Exception
    {
        JSONObject status = new JSONObject();
        try {
            DataObject dataObject = null;
            Boolean update = true;
            Row r = null;
            if (qId == null) {
                update = false;
                dataObject = CommonUtil.getPersistence().constructDataObject();
                r = new Row("SSPADQuestions");
            } else {
                // Long.parseLong throws NumberFormatException for a non-numeric id, and the catch
                // below converts it to the duplicate_attribute exception.
                Criteria c = new Criteria(Column.getColumn("SSPADQuestions", "QUESTION_ID"), Long.valueOf(Long.parseLong(qId)), QueryConstants.EQUAL);
                dataObject = CommonUtil.getPersistence().get("SSPADQuestions", c);
                r = dataObject.getFirstRow("SSPADQuestions");
            }
            if (qText != null) {
                r.set("QUESTION_TEXT", qText);
            }
            if (ldapName != null) {
                r.set("ATTRIB_LDAP_NAME", ldapName);
            }
            // The choice between updateRow plus update and addRow plus add depends on whether the
            // row came from the database or was built fresh above.
            if (update) {
                dataObject.updateRow(r);
                CommonUtil.getPersistence().update(dataObject);
            } else {
                dataObject.addRow(r);
                CommonUtil.getPersistence().add(dataObject);
            }
            status.put("QUESTION_ID", r.get("QUESTION_ID"));
            // Text and LDAP name are returned after StringUtil.decodeURIComponent, in the same
            // form the readers return them.
            status.put("QUESTION_TEXT", StringUtil.decodeURIComponent((String)r.get("QUESTION_TEXT")));
            status.put("ATTRIB_LDAP_NAME", StringUtil.decodeURIComponent((String)r.get("ATTRIB_LDAP_NAME")));
        } catch (Exception e) {
            throw new Exception("adssp.config.admin_tools.helpdesk.duplicate_attribute");
        } 
        return status;
    }

    /**
     * Returns true only when the reset-password/unlock workflow is configured and the question has
     * a map row with IS_SELECTED true; if the workflow is not configured, the map is never
     * queried.
     */
    public static boolean isADQuestionMappedInWF(String qId) throws Exception
    {
        if (WorkflowConfigHandler.isWorkflowConfigured(null, "adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account")) {
            Criteria crit = new Criteria(Column.getColumn("SSPWorkFlowADQuestionsMap", "QUESTION_ID"),Long.valueOf(Long.parseLong(qId)), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("SSPWorkFlowADQuestionsMap", "IS_SELECTED"), Boolean.valueOf(true), QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get("SSPWorkFlowADQuestionsMap", crit);
            if (!dObj.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when at least one SSPMFAADQuestionsMap row links the question to a policy other
     * than policyId; the result depends only on whether such a row exists.
     */
    public static boolean isADQuestionMappedInOtherPolicyMFA(String qId, Long policyId) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "QUESTION_ID"), Long.valueOf(Long.parseLong(qId)), QueryConstants.EQUAL);
        // NOT_EQUAL on POLICY_ID leaves out the rows of the given policy.
        crit = crit.and(new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "POLICY_ID"), policyId, QueryConstants.NOT_EQUAL));
        DataObject dObj = CommonUtil.getPersistence().get("SSPMFAADQuestionsMap", crit);
        if (!dObj.isEmpty()) {
            Iterator it = dObj.getRows("SSPMFAADQuestionsMap");
            Set<Long> policyIdList = new HashSet<>();
            while (it.hasNext()) {
                Row r = (Row) it.next();
                policyIdList.add((Long) r.get("POLICY_ID"));
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true when the question is mapped to at least one policy and MFAConfigurationHandler
     * reports the AD question authenticator in use for those policies; an unmapped question
     * returns false without that check.
     */
    public static boolean isADQuestionMappedInMFA(String qId) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "QUESTION_ID"), Long.valueOf(Long.parseLong(qId)), QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("SSPMFAADQuestionsMap", crit);
        if (!dObj.isEmpty()) {
            Iterator it = dObj.getRows("SSPMFAADQuestionsMap");
            List<Long> policyIdList = new ArrayList<>();
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long policyId = (Long) r.get("POLICY_ID");
                // The contains check removes duplicate policy ids: rows for policies 5, 5 and 7
                // produce the list [5, 7].
                if (!policyIdList.contains(policyId)) {
                    policyIdList.add(policyId);
                }
            }
            if (MFAConfigurationHandler.isAuthenticatorInUse(policyIdList, MFAConfigurationHandler.AD_SQA_VERIFICATION_ID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any question already uses exactly this LDAP name; on a query error it prints
     * the trace and returns false, the same as "not mapped".
     */
    public static boolean isLDAPMapped(String ldapName)
    {
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPADQuestions", "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("SSPADQuestions", crit);
            if (dObj.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The delete is committed before the two follow-ups run, so they see the question gone. The
     * method does not remove this question's rows from either map table itself.
     */
    public static void deleteADQuestion(String qId) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("SSPADQuestions", "QUESTION_ID"), Long.valueOf(Long.parseLong(qId)), QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("SSPADQuestions", criteria);
        // deleteRows only changes the fetched DataObject; the update call that follows writes the
        // deletion to the database.
        dataObject.deleteRows("SSPADQuestions", criteria);
        CommonUtil.getPersistence().update(dataObject);
        checkAndSelectWorkFlowQuestion();
        checkAndDisableMFAConfiguration();
    }

    /**
     * Acts only when the workflow map has no rows at all, not merely no selected rows, and then
     * selects whichever question getFirstRow returns. That fetch has no sort column, so the pick
     * follows the persistence layer's row order.
     */
    public static void checkAndSelectWorkFlowQuestion()
    {
        try {
            DataObject dObj = CommonUtil.getPersistence().get("SSPWorkFlowADQuestionsMap", (Criteria) null);
            if (dObj.isEmpty()) {
                DataObject questionsObj = CommonUtil.getPersistence().get("SSPADQuestions", (Criteria) null);
                if (!questionsObj.isEmpty()) {
                    Row r = questionsObj.getFirstRow("SSPADQuestions");
                    selectWorkFlowADQuestion(String.valueOf(r.get("QUESTION_ID")), "true");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each policy whose ADQuestionsAuthenticator question list is empty, the AD SQA
     * authenticator is set with both flags false. Because one try wraps the whole loop, an
     * exception on one policy skips all the policies after it.
     */
    public static void checkAndDisableMFAConfiguration()
    {
        try {
            JSONArray policies = PolicyHandler.getAllPolicies();
            for (int i = 0; i < policies.length(); i++) {
                JSONObject policyDetail = policies.getJSONObject(i);
                // If POLICY_ID is missing, optLong yields 0, so the lookup and any disabling then
                // run for policy id 0.
                Long policyId = policyDetail.optLong("POLICY_ID");
                if (ADQuestionsAuthenticator.getMFAADSecurityQuestions(policyId, null).size() == 0) {
                    MFAConfigurationHandler.setAuthDetails(policyId, MFAConfigurationHandler.AD_SQA_VERIFICATION_ID, false, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case. For any other string, including
     * null, every map row for the question is deleted. The insert path does not check for an
     * existing row first.
     */
    public static void selectWorkFlowADQuestion(String qId, String status) throws Exception
    {
        Criteria c = new Criteria(Column.getColumn("SSPWorkFlowADQuestionsMap", "QUESTION_ID"), Long.valueOf(Long.parseLong(qId)), QueryConstants.EQUAL);
        if (Boolean.valueOf(status)) {
            Row r = new Row("SSPWorkFlowADQuestionsMap");
            r.set("QUESTION_ID", Long.valueOf(Long.parseLong(qId)));
            r.set("IS_SELECTED", Boolean.valueOf(true));
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            dObj.addRow(r);
            CommonUtil.getPersistence().add(dObj);
        } else {
            // This delete uses only the QUESTION_ID criteria, so it removes every workflow map row
            // for that question.
            CommonUtil.getPersistence().delete(c);
        }
    }

    /**
     * Changes only the LDAP attribute of an existing question; like updateADQuestion, any failure
     * is rethrown with the duplicate_attribute key.
     */
    public static void changeAttribute(String qId, String ldapName) throws Exception
    {
        try {
            Criteria c = new Criteria(Column.getColumn("SSPADQuestions", "QUESTION_ID"), Long.valueOf(Long.parseLong(qId)), QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SSPADQuestions", c);
            Row r = dataObject.getFirstRow("SSPADQuestions");
            r.set("ATTRIB_LDAP_NAME", ldapName);
            dataObject.updateRow(r);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            throw new Exception("adssp.config.admin_tools.helpdesk.duplicate_attribute");
        }
    }

    /**
     * Builds the policy configuration payload: ALL_USER_LDAP_ATTRIBUTES maps each user attribute's
     * LDAP name to [ATTRIB_ID, display name], and ALL_QUESTIONS holds getMFAADQuestions for the
     * policy.
     */
    public static JSONObject getADSecurityQuestionsConfigurationDetails(Long policyId)
    {
        JSONObject details = new JSONObject();
        try {
            Hashtable allAttributes = DirectorySearchHandler.getInstance().getAllAttributes(new String[]{"user"});
            ArrayList<Properties> userAttributes = (ArrayList<Properties>) allAttributes.get("user");
            JSONObject attributes = new JSONObject();
            ArrayList<String> attrList = new ArrayList<>();
            for (Properties attribute : userAttributes) {
                Integer aId = (Integer) attribute.get("ATTRIB_ID");
                String disName = (String) attribute.get("ATTRIB_DISP_NAME");
                String ldapName = (String) attribute.get("ATTRIB_LDAP_NAME");
                // Duplicates are dropped without regard to case, and the first spelling wins:
                // "mail" followed by "Mail" keeps only the key "mail". A null LDAP name throws
                // here, and the catch leaves details without either key.
                if (!attrList.contains(ldapName.toLowerCase())) {
                    attrList.add(ldapName.toLowerCase());
                    attributes.put(ldapName, new Object[]{aId, disName});
                }
            }
            details.put("ALL_USER_LDAP_ATTRIBUTES", attributes);
            details.put("ALL_QUESTIONS", getMFAADQuestions(policyId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return details;
    }

    /**
     * Lists every question with its selection state for one policy. The subquery limits the map to
     * policyId before the left join, so questions not mapped to this policy get a null
     * POLICY_QUESTION_IS_MANDATORY.
     */
    public static JSONArray getMFAADQuestions(Long policyId)
    {
        JSONArray questions = new JSONArray();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        // try-with-resources closes the connection, and the inner finally closes the data set
        // before that happens.
        try (Connection connection = relationalAPI.getConnection()) {
            SelectQuery query = QueryConstructor.get("SSPADQuestions", (Criteria) null);
            SelectQuery subQuery = QueryConstructor.get("SSPMFAADQuestionsMap", (Criteria) null);
            Criteria crit = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "POLICY_ID"),policyId,QueryConstants.EQUAL);
            subQuery.setCriteria(crit);
            // The alias POLICY_QUESTION_IS_MANDATORY is the name the outer select and the row
            // reads below use for this column.
            subQuery.addSelectColumn(Column.getColumn("SSPMFAADQuestionsMap", "IS_MANDATORY","POLICY_QUESTION_IS_MANDATORY"));
            DerivedTable policyBasedADQuestionTable = new DerivedTable("SSPMFAADQuestionsMap", subQuery);
            query.addSortColumn(new SortColumn(Column.getColumn("SSPADQuestions", "QUESTION_ID"), true));
            query.addJoin(new Join(new Table("SSPADQuestions"),policyBasedADQuestionTable,new String[]{"QUESTION_ID"}, new String[]{"QUESTION_ID"},Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("SSPMFAADQuestionsMap", "IS_MANDATORY","POLICY_QUESTION_IS_MANDATORY"));
            query.addSelectColumn(new Column("SSPADQuestions", "QUESTION_ID"));
            query.addSelectColumn(new Column("SSPADQuestions", "QUESTION_TEXT"));
            query.addSelectColumn(new Column("SSPADQuestions", "ATTRIB_LDAP_NAME"));
            DataSet dataSet = relationalAPI.executeQuery(query, connection);
            try {
            while (dataSet.next()) {
                JSONObject question = new JSONObject();
                question.put("QUESTION_ID", dataSet.getValue("QUESTION_ID"));
                question.put("QUESTION_TEXT", StrUtil.decodeURIComponent(dataSet.getAsString("QUESTION_TEXT")));
                question.put("ATTRIB_LDAP_NAME", dataSet.getValue("ATTRIB_LDAP_NAME"));
                // updateMFAADQuestion always writes IS_MANDATORY, so a non-null value here means
                // the policy has a map row for this question, which is taken to mean it is
                // selected.
                question.put("IS_SELECTED", dataSet.getValue("POLICY_QUESTION_IS_MANDATORY") != null);
                question.put("IS_MANDATORY", dataSet.getValue("POLICY_QUESTION_IS_MANDATORY") != null ? dataSet.getValue("POLICY_QUESTION_IS_MANDATORY") : false);
                questions.put(question);
            }
            } finally {
                dataSet.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return questions;
    }

    /**
     * Keeps the policy-question mapping in step with the two flags. An unselected question has its
     * rows deleted whatever mandateStatus is. A selected question with no row gets a new row. A
     * selected question that already has a row has IS_MANDATORY updated on the first matching row
     * only.
     */
    public static void updateMFAADQuestion(Long policyId, String qId, boolean selectedStatus, boolean mandateStatus) throws Exception
    {
        Criteria c = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "QUESTION_ID"), Long.valueOf(Long.parseLong(qId)), QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "POLICY_ID"), policyId, QueryConstants.EQUAL));
        // The fetch runs even when the delete path is taken; the delete reuses the same combined
        // criteria, so only this policy's rows for the question are removed.
        DataObject dataObject = CommonUtil.getPersistence().get("SSPMFAADQuestionsMap", c);
        if (!selectedStatus) {
            CommonUtil.getPersistence().delete(c);
        } else if (dataObject.isEmpty()) {
            Row r = new Row("SSPMFAADQuestionsMap");
            r.set("QUESTION_ID", Long.valueOf(Long.parseLong(qId)));
            r.set("IS_MANDATORY", Boolean.valueOf(mandateStatus));
            r.set("POLICY_ID", policyId);
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            dObj.addRow(r);
            CommonUtil.getPersistence().add(dObj);
        } else {
            Row r = dataObject.getFirstRow("SSPMFAADQuestionsMap");
            r.set("IS_MANDATORY", Boolean.valueOf(mandateStatus));
            dataObject.updateRow(r);
            CommonUtil.getPersistence().update(dataObject);
        } 
    }
}
