/*
 * Manages security questions whose answers are read from a user's directory attributes, and uses
 * them as a multi-factor verification step. Admin-side static methods create, edit, delete and map
 * questions to policies in the SSPADQuestions, SSPMFAADQuestionsMap and SSPWorkFlowADQuestionsMap
 * tables, with saveADSQASettings as the batch entry point reached through setConfiguration. At
 * login, doAuthenticate first calls setQueList, which fetches the user's attribute values over
 * LDAP and stores the answerable and displayed questions in the session's MFA_PROPS object. A
 * later request carrying "Ans" goes through validateADSQA and validateAnswer, which compare the
 * answers with those stored values.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class has no fields; all state lives in the database tables and in the MFA_PROPS JSON object
 * kept in the HTTP session, so instances are interchangeable.
 */
public class ADQuestionsAuthenticator implements MultiFactAuthenticatorInterface{
    /**
     * Returns every row of SSPADQuestions ordered by ascending QUESTION_ID, each row as a JSON
     * object keyed by column name. Any failure is printed and yields the array built up to that
     * point, which may be empty.
     */
    public static JSONArray getADQuestions() {
        JSONArray questions = new JSONArray();
        try {
            // A null criteria selects all rows of the table.
            SelectQuery query = QueryConstructor.get("SSPADQuestions", (Criteria) null);
            query.addSortColumn(new SortColumn(Column.getColumn("SSPADQuestions", "QUESTION_ID"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("SSPADQuestions");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    JSONObject question = new JSONObject();
                    // Every column is copied as stored, so QUESTION_TEXT reaches the caller in its
                    // stored, URI-encoded form, unlike the decoded text returned by
                    // updateADQuestion.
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
     * Creates a question when qId is null, otherwise edits the row with that id; a null qText or
     * ldapName leaves that column unchanged. Returns the stored id plus the URI-decoded text and
     * attribute name. Any exception, including a failed lookup or a rejected insert, is rethrown
     * as the duplicate-attribute message key, so the original cause is only lost here, not logged.
     */
    public static JSONObject updateADQuestion(String qId, String qText, String ldapName) throws Exception {
        JSONObject status = new JSONObject();
        try {
            DataObject dataObject = null;
            Boolean update = true;
            Row r = null;
            if (qId == null) {
                update = false;
                // QUESTION_ID is not set on the new row; the id placed in the returned status is
                // read from the row only after the add call has run.
                dataObject = CommonUtil.getPersistence().constructDataObject();
                r = new Row("SSPADQuestions");
            } else {
                // Long.parseLong throws on a non-numeric id, which the catch below turns into the
                // duplicate-attribute error.
                Criteria c = new Criteria(Column.getColumn("SSPADQuestions", "QUESTION_ID"), Long.parseLong(qId), QueryConstants.EQUAL);
                dataObject = CommonUtil.getPersistence().get("SSPADQuestions", c);
                r = dataObject.getFirstRow("SSPADQuestions");
            }
            if (qText != null) {
                r.set("QUESTION_TEXT", qText);
            }
            if (ldapName != null) {
                r.set("ATTRIB_LDAP_NAME", ldapName);
            }
            if (update) {
                dataObject.updateRow(r);
                CommonUtil.getPersistence().update(dataObject);
            } else {
                dataObject.addRow(r);
                CommonUtil.getPersistence().add(dataObject);
            }
            status.put("QUESTION_ID", r.get("QUESTION_ID"));
            // Question text is stored URI-encoded by saveADSQASettings, so it is decoded here
            // before being handed back; the attribute name goes through the same decoding.
            status.put("QUESTION_TEXT", StringUtil.decodeURIComponent((String) r.get("QUESTION_TEXT")));
            status.put("ATTRIB_LDAP_NAME", StringUtil.decodeURIComponent((String) r.get("ATTRIB_LDAP_NAME")));
            return status;
        } catch (Exception e) {
            throw new Exception("adssp.config.admin_tools.helpdesk.duplicate_attribute");
        }
    }

    /**
     * True only when the reset-password/unlock workflow is configured and a mapping row with
     * IS_SELECTED true exists for the question; otherwise false. qId must parse as a long or a
     * NumberFormatException propagates.
     */
    public static boolean isADQuestionMappedInWF(String qId) throws Exception {
        if (WorkflowConfigHandler.isWorkflowConfigured(null, "adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account")) {
            Criteria crit = new Criteria(Column.getColumn("SSPWorkFlowADQuestionsMap", "QUESTION_ID"), Long.parseLong(qId), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("SSPWorkFlowADQuestionsMap", "IS_SELECTED"), true, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get("SSPWorkFlowADQuestionsMap", crit);
            if (!dObj.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports whether any policy other than policyId maps the question in SSPMFAADQuestionsMap;
     * the result depends only on whether such rows exist. getConfiguration uses it to set
     * OTHER_POLICY_MAPPED for each question.
     */
    public static boolean isADQuestionMappedInOtherPolicyMFA(String qId, Long policyId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "QUESTION_ID"), Long.parseLong(qId), QueryConstants.EQUAL);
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
     * Collects the distinct policy ids that map the question and asks MFAConfigurationHandler
     * whether AD question verification is in use for those policies. Returns false when the
     * question has no mapping rows at all.
     */
    public static boolean isADQuestionMappedInMFA(String qId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "QUESTION_ID"), Long.parseLong(qId), QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("SSPMFAADQuestionsMap", crit);
        if (!dObj.isEmpty()) {
            Iterator it = dObj.getRows("SSPMFAADQuestionsMap");
            List<Long> policyIdList = new ArrayList<>();
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long policyId = (Long) r.get("POLICY_ID");
                // The contains check keeps each policy id once; for example mapping rows for
                // policies 3, 3 and 7 give the list [3, 7].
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
     * Tells whether some question already uses the given attribute name, matched by the database's
     * equality comparison. A lookup error is printed and reported as false.
     */
    public static boolean isLDAPMapped(String ldapName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPADQuestions", "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("SSPADQuestions", crit);
            if (dObj.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the question row, then repairs dependent settings: the workflow gets a default
     * selected question if its map is now empty, and every policy left with no mapped questions
     * has AD question verification switched off. The two follow-ups run after the delete is
     * written so they see the reduced question set.
     */
    public static void deleteADQuestion(String qId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SSPADQuestions", "QUESTION_ID"), Long.parseLong(qId), QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("SSPADQuestions", criteria);
        // Rows are removed from the fetched DataObject and the change is written back through
        // update, not through a direct delete.
        dataObject.deleteRows("SSPADQuestions", criteria);
        CommonUtil.getPersistence().update(dataObject);
        checkAndSelectWorkFlowQuestion();
        checkAndDisableMFAConfiguration();
    }

    /**
     * When the workflow map has no rows at all, marks the first question returned from
     * SSPADQuestions as selected so the workflow still has a question. Does nothing when any
     * mapping row exists or no questions remain; errors are printed and swallowed.
     */
    public static void checkAndSelectWorkFlowQuestion() {
        try {
            DataObject dObj = CommonUtil.getPersistence().get("SSPWorkFlowADQuestionsMap", (Criteria) null);
            if (dObj.isEmpty()) {
                DataObject dobj1 = CommonUtil.getPersistence().get("SSPADQuestions", (Criteria) null);
                if (!dobj1.isEmpty()) {
                    Row r = dobj1.getFirstRow("SSPADQuestions");
                    selectWorkFlowADQuestion(r.get("QUESTION_ID") + "", "true");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each policy whose joined question list is empty, turns off the AD question authenticator
     * through setAuthDetails with both flags false. An exception ends the loop for the remaining
     * policies and is only printed.
     */
    public static void checkAndDisableMFAConfiguration() {
        try {
            JSONArray policies = PolicyHandler.getAllPolicies();
            for (int i = 0; i < policies.length(); i++) {
                JSONObject policyDetail = policies.getJSONObject(i);
                // optLong yields 0 when the policy entry has no POLICY_ID.
                Long policyId = policyDetail.optLong("POLICY_ID");
                if (getMFAADSecurityQuestions(policyId, null).size() == 0) {
                    MFAConfigurationHandler.setAuthDetails(policyId, MFAConfigurationHandler.AD_SQA_VERIFICATION_ID, false, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * status is parsed with Boolean.valueOf, so only "true" in any letter case adds a selected
     * mapping row; any other value, null included, deletes every workflow mapping row for the
     * question.
     */
    public static void selectWorkFlowADQuestion(String qId, String status) throws Exception {
        Criteria c = new Criteria(Column.getColumn("SSPWorkFlowADQuestionsMap", "QUESTION_ID"), Long.parseLong(qId), QueryConstants.EQUAL);
        if (Boolean.valueOf(status)) {
            Row r = new Row("SSPWorkFlowADQuestionsMap");
            r.set("QUESTION_ID", Long.parseLong(qId));
            r.set("IS_SELECTED", true);
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            dObj.addRow(r);
            CommonUtil.getPersistence().add(dObj);
        } else {
            CommonUtil.getPersistence().delete(c);
        }
    }

    /**
     * Replaces only the attribute name of an existing question. Every failure, such as an unknown
     * or non-numeric id, surfaces as the duplicate-attribute message key.
     */
    public static void changeAttribute(String qId, String ldapName) throws Exception {
        try {
            Criteria c = new Criteria(Column.getColumn("SSPADQuestions", "QUESTION_ID"), Long.parseLong(qId), QueryConstants.EQUAL);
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
     * Builds the admin view: ALL_USER_LDAP_ATTRIBUTES maps each user attribute's LDAP name to an
     * array of its id and display name, and ALL_QUESTIONS lists every question with this policy's
     * selection state. On error the object holds only the keys set before the failure.
     */
    public static JSONObject getADSecurityQuestionsConfigurationDetails(Long policyId) {
        JSONObject details = new JSONObject();
        try {
            Hashtable allAttributes = DirectorySearchHandler.getInstance().getAllAttributes(new String[]{"user"});
            ArrayList<JSONObject> userAttributes = (ArrayList<JSONObject>) allAttributes.get("user");
            JSONObject attributes = new JSONObject();
            ArrayList<String> attrList = new ArrayList<>();
            for (JSONObject attribute : userAttributes) {
                Integer aId = (Integer) attribute.get("ATTRIB_ID");
                String disName = (String) attribute.get("ATTRIB_DISP_NAME");
                String ldapName = (String) attribute.get("ATTRIB_LDAP_NAME");
                // Duplicates are detected on the lowercased name while the key keeps its original
                // case, so the first spelling wins; for example "mail" followed by "Mail" keeps
                // only "mail".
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
     * Lists every question, selected or not, for one policy: a left join against the policy's
     * mapping rows, wrapped as a derived table, leaves the mandatory column null for questions the
     * policy has not mapped, and that null is what IS_SELECTED tests.
     */
    public static JSONArray getMFAADQuestions(Long policyId) {
        JSONArray questions = new JSONArray();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection();) {
            SelectQuery query = QueryConstructor.get("SSPADQuestions", (Criteria) null);
            SelectQuery subQuery = QueryConstructor.get("SSPMFAADQuestionsMap", (Criteria) null);
            Criteria crit = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            subQuery.setCriteria(crit);
            // The alias POLICY_QUESTION_IS_MANDATORY is defined in the subquery and read back
            // through the derived table under the same alias in the outer select.
            subQuery.addSelectColumn(Column.getColumn("SSPMFAADQuestionsMap", "IS_MANDATORY", "POLICY_QUESTION_IS_MANDATORY"));
            DerivedTable policyBasedADQuestionTable = new DerivedTable("SSPMFAADQuestionsMap", subQuery);
            query.addSortColumn(new SortColumn(Column.getColumn("SSPADQuestions", "QUESTION_ID"), true));
            // LEFT_JOIN keeps questions that have no mapping row for this policy, which a filter
            // on the outer query would drop.
            query.addJoin(new Join(new Table("SSPADQuestions"), policyBasedADQuestionTable, new String[]{"QUESTION_ID"}, new String[]{"QUESTION_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("SSPMFAADQuestionsMap", "IS_MANDATORY", "POLICY_QUESTION_IS_MANDATORY"));
            query.addSelectColumn(new Column("SSPADQuestions", "QUESTION_ID"));
            query.addSelectColumn(new Column("SSPADQuestions", "QUESTION_TEXT"));
            query.addSelectColumn(new Column("SSPADQuestions", "ATTRIB_LDAP_NAME"));
            DataSet dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                JSONObject question = new JSONObject();
                question.put("QUESTION_ID", dataSet.getValue("QUESTION_ID"));
                question.put("QUESTION_TEXT", StrUtil.decodeURIComponent(dataSet.getAsString("QUESTION_TEXT")));
                question.put("ATTRIB_LDAP_NAME", dataSet.getValue("ATTRIB_LDAP_NAME"));
                // A question mapped with IS_MANDATORY false still gives a non-null value, so it
                // counts as selected: mapped and optional gives IS_SELECTED true, IS_MANDATORY
                // false; unmapped gives both false.
                question.put("IS_SELECTED", dataSet.getValue("POLICY_QUESTION_IS_MANDATORY") != null);
                question.put("IS_MANDATORY", dataSet.getValue("POLICY_QUESTION_IS_MANDATORY") != null ? dataSet.getValue("POLICY_QUESTION_IS_MANDATORY") : false);
                questions.put(question);
            }
            dataSet.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return questions;
    }

    /**
     * Syncs one policy-question mapping: an unselected question has its mapping deleted, a
     * selected one is inserted when missing, or has only IS_MANDATORY updated when present. For
     * example selected true and mandatory false with no existing row inserts a row holding the
     * question id, the policy id and false.
     */
    public static void updateMFAADQuestion(Long policyId, String qId, boolean selectedStatus, boolean mandateStatus) throws Exception {
        DataObject dataObject;
        Criteria c = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "QUESTION_ID"), Long.parseLong(qId), QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "POLICY_ID"), policyId, QueryConstants.EQUAL));
        dataObject = CommonUtil.getPersistence().get("SSPMFAADQuestionsMap", c);
        if (!selectedStatus) {
            CommonUtil.getPersistence().delete(c);
        } else if (dataObject.isEmpty()) {
            Row r = new Row("SSPMFAADQuestionsMap");
            r.set("QUESTION_ID", Long.parseLong(qId));
            r.set("IS_MANDATORY", mandateStatus);
            r.set("POLICY_ID", policyId);
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            dObj.addRow(r);
            CommonUtil.getPersistence().add(dObj);
        } else {
            Row r = dataObject.getFirstRow("SSPMFAADQuestionsMap");
            r.set("IS_MANDATORY", mandateStatus);
            dataObject.updateRow(r);
            CommonUtil.getPersistence().update(dataObject);
        }
    }

    /**
     * Applies an admin save whose DELETED_QID and MODIFIED_QLIST fields are URI-encoded JSON
     * arrays. Each modified entry first saves text or attribute changes, so a new question has an
     * id before its policy mapping is written; deletions run after all mappings. Returns false on
     * the first exception, leaving entries processed before it saved.
     */
    public static boolean saveADSQASettings(Long policyId, JSONObject request) {
        try {
            String delQId = request.getString("DELETED_QID");
            String modQList = request.getString("MODIFIED_QLIST");
            JSONArray deletedQIds = new JSONArray(StringUtil.decodeURIComponent(delQId));
            JSONArray modifiedQList = new JSONArray(StringUtil.decodeURIComponent(modQList));
            // Only users accepted by isADSSPUser may edit or delete the shared question
            // definitions; other users can change only this policy's enabled and mandatory flags.
            boolean isADSSPAdmin = ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId());
            for (int i = 0; i < modifiedQList.length(); i++) {
                JSONObject obj = modifiedQList.getJSONObject(i);
                String qId = obj.optString("QID", null);
                // Question text is URI-encoded before storage; every reader in this class decodes
                // it again.
                String qText = obj.has("QTEXT") ? StrUtil.encodeURIComponent(obj.getString("QTEXT")) : null;
                String ldapName = obj.optString("ATTRIB_LDAP_NAME", null);
                boolean isEnabled = obj.optBoolean("IS_ENABLED");
                boolean isMandatoryEnabled = obj.optBoolean("IS_MANDATORY_ENABLED");
                if (isADSSPAdmin && (qText != null || ldapName != null)) {
                    JSONObject qDetails = updateADQuestion(qId, qText, ldapName);
                    // For a new question sent without QID, the id created by updateADQuestion
                    // replaces the null so the mapping update below targets the new row.
                    qId = qDetails.get("QUESTION_ID") + "";
                }
                // A question that is not enabled cannot be mandatory; IS_ENABLED false with
                // IS_MANDATORY_ENABLED true becomes false, and the mapping is then deleted anyway.
                if (!isEnabled && isMandatoryEnabled) {
                    isMandatoryEnabled = false;
                }
                updateMFAADQuestion(policyId, qId, isEnabled, isMandatoryEnabled);
            }
            if (isADSSPAdmin) {
                // Each delete also triggers the workflow and policy cleanup in deleteADQuestion,
                // so the cleanup sees the mappings already updated above.
                for (int i = 0; i < deletedQIds.length(); i++) {
                    deleteADQuestion(deletedQIds.getString(i));
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Escapes the characters that have a special meaning inside an LDAP search filter value
    private static String escapeLDAPFilterValue(String value) {
        if (value == null) {
            return null;
        }
        // Each special character becomes a backslash followed by its two-digit hex code, the
        // escape form LDAP filters accept; for example "a*b" becomes "a\2ab" and "x(y)" becomes
        // "x\28y\29". Other characters are copied unchanged.
        StringBuilder escaped = new StringBuilder();
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Decides whether the user can be challenged: reads the policy's mapped questions and
     * random-question count, fetches the user's attributes from the domain, keeps non-empty first
     * values, then checks mandatory and total counts. Every mandatory question reached must have a
     * value. Returns false when the policy has no questions or any step throws.
     */
    public static boolean isADMFAAnswersExist(String domainName, String samAccountName, Long policyId) {
        try {
            ArrayList questionList = getMFAADSecurityQuestions(policyId, null);
            if (questionList.size() < 1) {
                return false;
            }
            String randQueStr = MFAUtil.getRequiredPCValue(policyId, "AD_SECQA_RANDOM_QUES", "SSPQASettings");
            // A non-numeric setting becomes -1, which takes the branch for no random count below.
            int ranQue = NumberUtils.isNumber(randQueStr) ? Integer.parseInt(randQueStr) : -1;
            Properties domainDetails = DomainHandler.getConfiguredValues(domainName, 1L);
            ArrayList<String> attrList = new ArrayList<>();
            // objectSID and samAccountName are always requested alongside the question attributes;
            // attribute names are de-duplicated by case-sensitive contains.
            attrList.add("objectSID");
            attrList.add("samAccountName");
            for (int i = 0; i < questionList.size(); i++) {
                JSONObject jObj = (JSONObject) questionList.get(i);
                String attrLDAPName = (String) jObj.get("ATTRIB_LDAP_NAME");
                if (!attrList.contains(attrLDAPName)) {
                    attrList.add(attrLDAPName);
                }
            }
            Hashtable answersMap = new Hashtable();
            try {
                // samAccountName is escaped before it enters the filter so characters such as * or
                // ( match literally instead of changing the search.
                String searchString = "(&(objectClass=user)(objectCategory=person)" + "(samAccountName=" + escapeLDAPFilterValue(samAccountName) + "))";
                ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString);
                // Only the first search result is read. If the search throws or returns nothing,
                // this inner catch leaves answersMap empty, so the checks below treat every
                // question as unanswered.
                Properties p = (Properties) list.get(0);
                for (String ldapName : attrList) {
                    if (p.get(ldapName) != null) {
                        ArrayList values = (ArrayList) p.get(ldapName);
                        String answer = (String) values.get(0);
                        if (answer != null && answer != "") {
                            // Keys are lowercased so the lookups below match whatever case the
                            // question's attribute name uses.
                            answersMap.put(ldapName.toLowerCase(), answer);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            int noOfEnrolledMandQues = 0;
            int noOfEnrolledNonMandQues = 0;
            for (int i = 0; i < questionList.size(); i++) {
                JSONObject jObj = (JSONObject) questionList.get(i);
                String attrLDAPName = (String) jObj.get("ATTRIB_LDAP_NAME");
                // Mandatory questions are walked in list order and the method returns as soon as
                // ranQue of them have values. With ranQue 2 and mandatory A, B, C where A and B
                // are set, it returns true at B without checking C; an unset mandatory question
                // before that point returns false.
                if ((boolean) jObj.get("IS_MANDATORY")) {
                    if (!answersMap.containsKey(attrLDAPName.toLowerCase())) {
                        return false;
                    }
                    if (ranQue == ++noOfEnrolledMandQues) {
                        return true;
                    }
                } else {
                    if (answersMap.containsKey(attrLDAPName.toLowerCase())) {
                        noOfEnrolledNonMandQues++;
                    }
                }
            }
            int noOfEnrolledQues = noOfEnrolledMandQues + noOfEnrolledNonMandQues;
            // Reaching this point means every mandatory question has a value. Without a random
            // count, one answered mandatory question suffices; otherwise all questions, here all
            // optional, need values: 2 of 3 answered gives false, 3 of 3 gives true.
            if (ranQue <= 0) {
                if (noOfEnrolledMandQues > 0) {
                    return true;
                } else {
                    return noOfEnrolledQues == questionList.size() ? (noOfEnrolledQues > 0 ? true : false) : false;
                }
            }
            // With a positive random count the answered total must reach it; for example ranQue 3
            // with 1 mandatory and 2 optional answered gives true.
            return noOfEnrolledQues >= ranQue ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the questions mapped to the policy through an inner join, each with its id, decoded
     * text, mandatory flag, attribute name and the fixed type "ADAttributeDefined". When a bundle
     * is given, the stored text is first used as a resource key. Errors are printed and give the
     * list built so far.
     */
    public static ArrayList getMFAADSecurityQuestions(Long policyId, ADSSPResourceBundle rb) {
        ArrayList list = new ArrayList();
        try {
            SelectQueryImpl query = new SelectQueryImpl(new Table("SSPADQuestions"));
            Criteria crit = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            query.addJoin(new Join(new Table("SSPADQuestions"), new Table("SSPMFAADQuestionsMap"), new String[]{"QUESTION_ID"}, new String[]{"QUESTION_ID"}, Join.INNER_JOIN));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("SSPMFAADQuestionsMap", "*"));
            query.addSelectColumn(new Column("SSPADQuestions", "*"));
            DataObject obj = CommonUtil.getPersistence().get(query);
            if (!obj.isEmpty()) {
                Iterator it1 = obj.getRows("SSPADQuestions");
                // The two iterators are advanced together, pairing the n-th question row with the
                // n-th mapping row of the same result.
                Iterator it2 = obj.getRows("SSPMFAADQuestionsMap");
                while (it1.hasNext()) {
                    JSONObject prop = new JSONObject();
                    Row r1 = (Row) it1.next();
                    Row r2 = (Row) it2.next();
                    Long qId = (Long) r1.get("QUESTION_ID");
                    String qText = (String) r1.get("QUESTION_TEXT");
                    if (rb != null) {
                        // The bundle lookup runs before decoding, so the stored encoded text is
                        // the key passed to getString.
                        qText = rb.getString(qText);
                    }
                    String attrName = (String) r1.get("ATTRIB_LDAP_NAME");
                    Boolean isMandatory = (Boolean) r2.get("IS_MANDATORY");
                    prop.put("QUESTION_ID", qId);
                    prop.put("QUESTION_TEXT", StrUtil.decodeURIComponent(qText));
                    prop.put("IS_MANDATORY", isMandatory);
                    prop.put("ATTRIB_LDAP_NAME", attrName);
                    prop.put("QUESTION_TYPE", "ADAttributeDefined");
                    list.add(prop);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Counts the policy's mapped questions whose IS_MANDATORY flag is true; zero when none are
     * mapped or the lookup fails.
     */
    public static int getTotalMandatoryQuestions(Long policyId) throws Exception {
        List questions = getMFAADSecurityQuestions(policyId, null);
        int totalManCount = 0;
        for (Object question : questions) {
            JSONObject prop = (JSONObject) question;
            if (prop.getBoolean("IS_MANDATORY") == true) {
                totalManCount++;
            }
        }
        return totalManCount;
    }
    
    /**
     * Returns the string "TRUE" or "FALSE"; loginName is used as the samAccountName in the
     * directory search, while authId, loginId and requestObject are not used.
     */
    @Override
    public String isEnrolled(Long authId,Long loginId,Long policyId,String loginName,String domainName,JSONObject requestObject) {
        try {
            return isADMFAAnswersExist(domainName, loginName, policyId)?"TRUE":"FALSE";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "FALSE";
    }

    /**
     * No enrollment step exists for this authenticator, since answers come from attributes already
     * in the directory.
     */
    @Override
    public void doEnrollmentAction(JSONObject requestObject,JSONObject responseObject) throws Exception {
        return;
    }

    /**
     * Finds the attribute for qId in tableName, then compares ansText with each stored value of
     * that attribute in answersMap, keyed by lowercased attribute name. SQA_CASE_SENSITIVE "1"
     * requires an exact match; any other value ignores case. Empty stored values never match, and
     * a missing key throws and gives false.
     */
    public static boolean verifyADSecurityQuestAnswers(Long loginId, Long qId, String ansText, String tableName, Long policyId, JSONObject answersMap) {
        boolean status = false;
        try {
            Criteria crit = new Criteria(Column.getColumn(tableName, "QUESTION_ID"), qId, QueryConstants.EQUAL);
            DataObject o = CommonUtil.getPersistence().get(tableName, crit);
            if (!o.isEmpty()) {
                Row r = o.getFirstRow(tableName);
                String ldapName = (String) r.get("ATTRIB_LDAP_NAME");
                String caseSensitive = MFAUtil.getRequiredPCValue(policyId, "SQA_CASE_SENSITIVE", "SSPQASettings");
                JSONArray answerList = answersMap.getJSONArray(ldapName.toLowerCase());
                for (int i = 0; i < answerList.length(); i++) {
                    String answer = answerList.getString(i);
                    if (!answer.equals("") && ((!caseSensitive.equals("1") && answer.equalsIgnoreCase(ansText)) || (caseSensitive.equals("1") && answer.equals(ansText)))) {
                        status = true;
                        return status;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * qIdStr may carry a prefix ending in the first hyphen; only the part after it is parsed. For
     * "ad-12" the id is 12; for "12" indexOf returns -1, so the substring starts at 0 and keeps
     * "12".
     */
    private static Boolean verifyADAnswers(String qIdStr, String ans, Long loginId, Long policyId, JSONObject adAnswerMap) {
        String qId;
        Boolean isValidAns = false;
        try {
            String tableName = "SSPADQuestions";
            qId = qIdStr.substring(qIdStr.indexOf("-") + 1, qIdStr.length());
            isValidAns = verifyADSecurityQuestAnswers(loginId, Long.parseLong(qId), ans, tableName, policyId, adAnswerMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValidAns;
    }

    /**
     * Loads the login user's domain and account name, then fetches the attributes the policy's
     * questions need. Each attribute whose first value is non-empty is stored under its lowercased
     * name with its full value list, so any of several values can match. Failures leave whatever
     * was gathered before them.
     */
    private static JSONObject getADAnswerMap(Long loginId, Long policyId, JSONObject request) {
        JSONObject answersMap = new JSONObject();
        try {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            ArrayList questionList = getMFAADSecurityQuestions(policyId, rb);
            Properties hash = ADAuthHandler.getLoginUserDetails(loginId);
            String domainName = (String) hash.get("LOGIN_DOMAIN_NAME");
            String samAccountName = (String) hash.get("LOGIN_NAME");
            Properties domainDetails = DomainHandler.getConfiguredValues(domainName, new Long(1L));
            ArrayList<String> attrList = new ArrayList<String>();
            attrList.add("objectSID");
            attrList.add("samAccountName");
            for (int i = 0; i < questionList.size(); i++) {
                JSONObject jObj = (JSONObject) questionList.get(i);
                String attrLDAPName = (String) jObj.get("ATTRIB_LDAP_NAME");
                if (!attrList.contains(attrLDAPName)) {
                    attrList.add(attrLDAPName);
                }
            }
            String searchString = "(&(objectClass=user)(objectCategory=person)" + "(samAccountName=" + escapeLDAPFilterValue(samAccountName) + "))";
            ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString);
            Properties p = (Properties) list.get(0);
            for (String ldapName : attrList) {
                if (p.get(ldapName) != null) {
                    ArrayList values = (ArrayList) p.get(ldapName);
                    String answer = (String) values.get(0);
                    if (answer != null && answer != "") {
                        answersMap.put(ldapName.toLowerCase(), values);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answersMap;
    }

    /**
     * Prepares the challenge for one login and stores it in mfaProps: AD_QUE_ANS holds the user's
     * attribute values, QUESTION_LIST the questions to ask, and AD_QUE_SHOW_LIST the ones shown
     * now. It has to run before validateAnswer, which reads all three from the session.
     */
    public static void setQueList(Long loginId, Long policyId, JSONObject mfaProps, JSONObject requestObject) {
        try {
            ArrayList questionList = getMFAADSecurityQuestions(policyId, ResourceBundleMgr.getInstance().getBundle(requestObject));
            // A non-numeric setting throws here, ending the method before anything is put into
            // mfaProps.
            int ranQue = Integer.parseInt(MFAUtil.getRequiredPCValue(policyId, "AD_SECQA_RANDOM_QUES", "SSPQASettings"));
            JSONObject answersMap = getADAnswerMap(loginId, policyId, requestObject);
            List<JSONObject> MandatoryQList = new ArrayList();
            List<JSONObject> nonMandatoryQList = new ArrayList();
            for (int i = 0; i < questionList.size(); i++) {
                JSONObject jObj = (JSONObject) questionList.get(i);
                String attrLDAPName = (String) jObj.get("ATTRIB_LDAP_NAME");
                // Only questions whose attribute has a value for this user are kept, split by
                // their mandatory flag.
                if ((boolean) jObj.get("IS_MANDATORY")) {
                    if (answersMap.has(attrLDAPName.toLowerCase())) {
                        MandatoryQList.add(jObj);
                    }
                } else {
                    if (answersMap.has(attrLDAPName.toLowerCase())) {
                        nonMandatoryQList.add(jObj);
                    }
                }
            }
            // Trimming happens only when the random count is positive and below the configured
            // count. With 5 questions, ranQue 3, and 2 mandatory plus 3 optional answerable,
            // remove is 2, so two optional questions are dropped at random. Mandatory questions
            // are never removed; if remove is at least the optional count, all optional ones go.
            if (ranQue > 0 && ranQue < questionList.size()) {
                int enrolledQues = MandatoryQList.size() + nonMandatoryQList.size();
                int remove = enrolledQues > ranQue ? enrolledQues - ranQue : 0;
                if (remove >= nonMandatoryQList.size()) {
                    nonMandatoryQList.clear();
                }
                for (int i = 0; i < remove && nonMandatoryQList.size() > 0; i++) {
                    Random r = new Random();
                    nonMandatoryQList.remove(r.nextInt(nonMandatoryQList.size()));
                }
                questionList.clear();
                questionList.addAll(MandatoryQList);
                questionList.addAll(nonMandatoryQList);
            } else if (ranQue <= 0) {
                questionList.clear();
                questionList.addAll(MandatoryQList);
                questionList.addAll(nonMandatoryQList);
            }
            mfaProps.put("AD_QUE_ANS", answersMap);
            mfaProps.put("QUESTION_LIST", questionList);
            List<JSONObject> showList = new ArrayList<>();
            // DIS_ALL_QUES "1" shows every question at once; otherwise one question is shown,
            // picked at random when ranQue is positive and the first one when it is not.
            String disAllQ = MFAUtil.getRequiredPCValue(policyId, "DIS_ALL_QUES", "SSPQASettings");
            if (disAllQ.equals("1")) {
                showList = questionList;
            } else {
                if (questionList.size() > 0) {
                    int index = 0;
                    if (ranQue > 0) {
                        Random r = new Random();
                        index = r.nextInt(questionList.size());
                    }
                    showList.add((JSONObject) questionList.get(index));
                }
            }
            mfaProps.put("AD_QUE_SHOW_LIST", showList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the answers in "Ans", a JSON array in the same order as AD_QUE_SHOW_LIST, against the
     * values stored by setQueList. Stops at the first question already answered earlier in the
     * session, repeated in this request, or answered wrongly. Returns a table holding
     * "authenticated" and "statusMessage".
     */
    public static Hashtable validateAnswer(Long loginId, Long policyId, JSONObject requestObject, String disAllQ) throws Exception {
        Hashtable ret = new Hashtable();
        Boolean authenticated = false;
        String statusMessage = "";
        try {
            HttpSession session = (HttpSession) requestObject.get("SESSION");
            JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
            JSONArray qList = mfaProps.getJSONArray("QUESTION_LIST");
            JSONArray showList = mfaProps.getJSONArray("AD_QUE_SHOW_LIST");
            JSONArray ansAr = new JSONArray(requestObject.getString("Ans"));
            ArrayList checkQueId = new ArrayList();
            Boolean isValidAns = true;
            // The answer at index i belongs to the question at index i of the show list.
            for (int i = 0; i < showList.length() && isValidAns == true; i++) {
                JSONArray secQueAnswered = mfaProps.optJSONArray("AD_SEC_QUE_ANSWERED");
                if (secQueAnswered == null) {
                    secQueAnswered = new JSONArray();
                }
                ArrayList answered = CommonUtil.jsonArrayToArrayList(secQueAnswered);
                JSONObject queDetails = showList.getJSONObject(i);
                String qId = queDetails.optString("QUESTION_ID");
                // A question id seen earlier in this request or recorded in AD_SEC_QUE_ANSWERED
                // fails the round, so one question cannot count twice.
                if ((checkQueId.contains(qId)) || (answered.contains(qId))) {
                    isValidAns = false;
                    break;
                }
                checkQueId.add(qId);
                isValidAns = verifyADAnswers(qId, ansAr.getString(i), loginId, policyId, mfaProps.getJSONObject("AD_QUE_ANS"));
                if (isValidAns == false) {
                    break;
                }
            }
            // Outside the two-factor login flow the result goes through enrollBlocking, which
            // decides whether the user may proceed and gives a message when not; a wrong answer is
            // also audited. Inside that flow the answer check alone decides.
            if (!mfaProps.optBoolean("IS_FROM_TFA")) {
                JSONObject prop = MFAUtil.enrollBlocking(loginId, policyId, isValidAns, "audit.action.security_ques", requestObject);
                Boolean isUserAllowed = prop.optBoolean("STATUS");
                authenticated = isUserAllowed;
                if (!isUserAllowed) {
                    statusMessage = (String) prop.get("statusMsg");
                }
                if (!isValidAns) {
                    SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.ad_security_ques", 0, "adssp.audit_rep.failed_attempt.status");
                }
            } else {
                authenticated = isValidAns;
            }
            // When all questions are displayed, the answer count must equal the question list
            // length, so a partial submission fails even when each answer given was right.
            if (disAllQ.equals("1")) {
                if (ansAr.length() != qList.length()) {
                    authenticated = false;
                }
            }
        } catch (Exception e) {
            // Any exception makes the result unauthenticated with an empty status message.
            authenticated = false;
            e.printStackTrace();
        }
        ret.put("authenticated", authenticated);
        ret.put("statusMessage", statusMessage);
        return ret;
    }

    /**
     * Runs one answer round. On failure it writes STATUS and MESSAGE into result. In one-at-a-time
     * mode a correct answer is recorded and AD_QUE_SHOW_LIST moves to the next unanswered
     * question, returning before IS_AD_ANSWERS_VERIFIED is set. Only a success with nothing left
     * to ask, or in all-questions mode, sets that flag.
     */
    public static void validateADSQA(Long loginId, Long policyId, JSONObject requestObject, JSONObject result) {
        try {
            Boolean authenticated = false;
            HttpSession session = (HttpSession) requestObject.get("SESSION");
            JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
            String operationType = mfaProps.getString("OPERATION");
            String isGINA = mfaProps.getString("IS_GINA");
            JSONArray qList = mfaProps.getJSONArray("QUESTION_LIST");
            String isIdentityForced = "";
            String disAllQ = MFAUtil.getRequiredPCValue(policyId, "DIS_ALL_QUES", "SSPQASettings");
            Hashtable status = validateAnswer(loginId, policyId, requestObject, disAllQ);
            authenticated = (Boolean) status.get("authenticated");
            String statusMsg = (String) status.get("statusMessage");
            // A blocked account is thrown so the catch below ends processing without writing
            // anything into result.
            if (statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked")) {
                throw new Exception(statusMsg);
            }
            if (!authenticated) {
                result.put("STATUS", "FAILURE");
                result.put("MESSAGE", "adssp.security.que.rp.ua.page.invalid.answer");
            }
            // "0" means one question per round, so success only advances to the next question
            // until all are answered.
            if (disAllQ.equals("0") && authenticated) {
                JSONArray secQueAnswered = mfaProps.optJSONArray("AD_SEC_QUE_ANSWERED");
                JSONArray queShowList = mfaProps.getJSONArray("AD_QUE_SHOW_LIST");
                // In this mode the show list holds a single entry, so its first element is the
                // question just answered.
                Long qId = queShowList.getJSONObject(0).getLong("QUESTION_ID");
                if (secQueAnswered == null) {
                    secQueAnswered = new JSONArray();
                }
                ArrayList answered = CommonUtil.jsonArrayToArrayList(secQueAnswered);
                if ((answered.isEmpty()) || (!answered.contains(qId))) {
                    answered.add(qId);
                }
                mfaProps.put("AD_SEC_QUE_ANSWERED", answered);
                for (int i = 0; i < qList.length(); i++) {
                    String json = qList.get(i).toString();
                    JSONObject prop = new JSONObject(json);
                    // The id is cast to Integer and widened to Long so it can be compared with the
                    // Long ids recorded in answered.
                    Long queId = new Long((Integer) prop.get("QUESTION_ID"));
                    // The first unanswered question becomes the only shown question, and the
                    // user's next submission answers it.
                    if (!answered.contains(queId)) {
                        List<JSONObject> showList = new ArrayList<>();
                        showList.add(prop);
                        mfaProps.put("AD_QUE_SHOW_LIST", showList);
                        return;
                    }
                }
            }
            if (authenticated) {
                mfaProps.put("IS_AD_ANSWERS_VERIFIED", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Two-phase handler working on the session's ENROLLMENT_TOKEN and MFA_PROPS. Without "Ans" it
     * prepares the questions once and names the client component to load; with "Ans" it checks the
     * captcha unless hidden, then validates. Full verification clears CURRENT_STATE and signals
     * success by throwing ADSSPException("VERIFICATION_SUCCESS"), so the trailing response fields
     * are written only when verification is not complete.
     */
    @Override
    public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession)requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        Long captchaBitValueForADSQA = MFAUtil.getDefaultCaptchaBitValues().getLong("ADSQA_AUTHENTICATOR");
        if(requestObject.has("Ans")){
            // HIDE_CAPTCHA is a bit mask: when the ADSQA bit is set the captcha check is skipped;
            // for example a mask of 6 with bit value 4 gives 6 & 4 = 4, which is not zero.
            if ((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForADSQA) != 0 || SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
                JSONObject result = new JSONObject();
                ADQuestionsAuthenticator.validateADSQA(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject, result);
                if (mfaProps.optBoolean("IS_AD_ANSWERS_VERIFIED")) {
                    mfaProps.put("CURRENT_STATE", "");
                    responseObject.put("sSTATUS", "SUCCESS");
                    throw new ADSSPException("VERIFICATION_SUCCESS");
                } else if (result.optString("STATUS").equals("FAILURE")) {
                    SelfServiceUtil.addTFAFailureLog(requestObject, mfaProps.optString("OPERATION"), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "adssp.reports.audit_report.user_attempts.type_adsqa_login_text", "adssp.login.tfa.audit_invalid_security_answer", 0);
                    responseObject.put("eSTATUS", result.optString("MESSAGE"));                    
                }
            }
        }
        else {
            // The question list is built only once per session, so a reload does not pick new
            // random questions.
            if (!mfaProps.has("AD_QUE_SHOW_LIST")) {
                setQueList(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), mfaProps, requestObject);
            }
            // The component name comes from the general question authenticator's entry, looked up
            // by SQA_VERIFICATION_ID.
            responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(MFAConfigurationHandler.SQA_VERIFICATION_ID+"").getString("VERIFICATION_AUTH_COMPONENT"));
        }
        // HIDE_ANSWER is taken from the question settings of the policy stored in MFA_PROPS.
        responseObject.put("HIDE_ANSWER", SQAAuthenticator.getQASettings(mfaProps.getLong("POLICY_ID")).get("HIDE_ANSWER"));
        responseObject.put("QUE_SHOW_LIST", mfaProps.optJSONArray("AD_QUE_SHOW_LIST"));
        // CAPTCHA is true exactly when the ADSQA bit is clear, the same test that decides whether
        // the captcha is validated above.
        responseObject.put("CAPTCHA", ((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForADSQA) == 0));
    }
    
    /**
     * Returns the policy's random-question count and the admin configuration, marking each
     * question with whether the workflow uses it and whether another policy maps it. A non-numeric
     * count setting throws from parseInt.
     */
    @Override
    public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        Integer ADSQArandomQuesVal = Integer.parseInt(MFAUtil.getRequiredPCValue(policyId, "AD_SECQA_RANDOM_QUES", "SSPQASettings"));
        responseObject.put("AD_SECQA_RANDOM_QUES", ADSQArandomQuesVal);
        JSONObject adSQAConfigurationDetails = ADQuestionsAuthenticator.getADSecurityQuestionsConfigurationDetails(policyId);
        JSONArray allQuestions = adSQAConfigurationDetails.getJSONArray("ALL_QUESTIONS");
        for (int i = 0; i < allQuestions.length(); i++) {
            JSONObject questionDetail = allQuestions.getJSONObject(i);
            String questionId = questionDetail.get("QUESTION_ID") + "";
            questionDetail.put("IS_WORKFLOW_CONFIGURED", ADQuestionsAuthenticator.isADQuestionMappedInWF(questionId));
            questionDetail.put("OTHER_POLICY_MAPPED", ADQuestionsAuthenticator.isADQuestionMappedInOtherPolicyMFA(questionId, policyId));
        }

        responseObject.put("AD_QUESTION_CONFIG", adSQAConfigurationDetails);
    }

    /**
     * Lists the questions mapped to the enrolling user's policy, with text looked up in the
     * request's resource bundle, plus their total count.
     */
    @Override
    public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        ArrayList configuredQuestions = ADQuestionsAuthenticator.getMFAADSecurityQuestions(enrollmentToken.getPolicyId(), ResourceBundleMgr.getInstance().getBundle(requestObject));
        responseObject.put("CONFIGURED_QUESTIONS", configuredQuestions);
        responseObject.put("TOTAL_QUESTIONS", configuredQuestions.size());
    }

    /**
     * Delegates to saveADSQASettings and turns a false result into an exception carrying the
     * save-failed message key, so it never returns false.
     */
    @Override
    public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        if (!ADQuestionsAuthenticator.saveADSQASettings(policyId, requestObject)) {
            throw new Exception("adssp.mfa.adsqa_failed_to_save");
        }        
        return true;
    }
    
}
