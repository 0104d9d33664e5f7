/*
 * Runs security-question authentication for a policy. Each policy's settings live in
 * SSPQASettings, and its question pool lives in SSPSecretQues, seeded from SSPBuildInQ. A user's
 * answers are stored in SSPBuildInQAMap for pool questions and in SSPCustomQAMap for questions the
 * user wrote. Enrollment runs doEnrollmentAction → validate → register → addBuildInQA/addCustomQA
 * → addAnswer, and verifyAnswers later reads the stored answer format that addAnswer writes.
 * Authentication shares the session's MFA_PROPS object. setQueList must first fill QUESTION_LIST
 * and QUE_SHOW_LIST, then each answer request goes doAuthenticate → validateSQA → validateAnswer →
 * verifyAnswers, and IS_ANSWERS_VERIFIED is set once every required question is answered. Most
 * helpers catch their own exceptions, print them and return a default.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance methods are the authenticator entry points called with a request JSON that carries
 * the HttpSession under SESSION. All other members are static helpers that work on policy and
 * login ids and keep no state of their own.
 */
public class SQAAuthenticator implements MultiFactAuthenticatorInterface {

    /**
     * Saves a policy's question counts and length limits. When rp has PRE_DEFINED_QUESTIONS, the
     * six keys are read with getInt, so one missing or non-numeric key throws, the exception is
     * caught and nothing is saved. When rp lacks that key, the built-in defaults are used instead.
     * The returned message is initialised to an empty string and never reassigned.
     */
    public static String queAnsPolicy(JSONObject rp, Long policyId, String operation) {
        String message = "";
        try {
            Hashtable hash = new Hashtable();
            Integer totalQuestions = 0;
            // All six keys go into the hash, but only the two question counts add up to the total
            // used to cap RANDOM_QUES.
            String[] qNo = {"PRE_DEFINED_QUESTIONS", "USER_DEFINED_QUESTIONS", "QUES_MIN_LENGTH", "QUES_MAX_LENGTH", "ANS_MIN_LENGTH", "ANS_MAX_LENGTH"};
            if (rp.has("PRE_DEFINED_QUESTIONS")) {
                for (String str : qNo) {
                    Integer value = rp.getInt(str);
                    if (str.equals("PRE_DEFINED_QUESTIONS") || str.equals("USER_DEFINED_QUESTIONS")) {
                        totalQuestions = totalQuestions + value;
                    }
                    hash.put(str, value);
                }
            } else {
                hash = getQASettings();
                totalQuestions = (Integer) hash.get("PRE_DEFINED_QUESTIONS") + (Integer) hash.get("USER_DEFINED_QUESTIONS");
            }
            // RANDOM_QUES comes from the stored settings, not from rp. If it is not numeric,
            // parseInt throws, the exception is caught and nothing is saved.
            Integer randomQuesVal = Integer.parseInt(MFAUtil.getRequiredPCValue(policyId, "RANDOM_QUES", "SSPQASettings"));
            // The hash gets RANDOM_QUES only when it must shrink. Both the insert and the update
            // copy just the hash keys, so otherwise the stored value is kept. Example: 3 pool and
            // 1 own question with RANDOM_QUES 5 stores 4.
            if (randomQuesVal > totalQuestions) {
                hash.put("RANDOM_QUES", totalQuestions);
            }
            if (operation.equals("add")) {
                addQASettings(policyId, hash);
            } else {
                // For an edit, this counts the pool questions whose MANDATORY value is "yes",
                // ignoring case. The count is a long compared against the new pool-question count.
                ArrayList preDefinedList = getQuestionDetails(policyId);
                long mandatoryCount = 0;
                for (int i = 0; i < preDefinedList.size(); i++) {
                    JSONObject prop = (JSONObject) preDefinedList.get(i);
                    String mandatory = (String) prop.get("MANDATORY");
                    if (mandatory.equalsIgnoreCase("yes")) {
                        mandatoryCount++;
                    }
                }
                // The update is skipped, with no message, when users would be asked to answer
                // fewer pool questions than there are mandatory ones. Example: 3 mandatory
                // questions and PRE_DEFINED_QUESTIONS 2 leave the stored row unchanged.
                if (((Integer) hash.get("PRE_DEFINED_QUESTIONS")) >= mandatoryCount) {
                    setQASettings(policyId, hash);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Holds the defaults used when the request carries no counts: 2 pool questions, 0 own
     * questions, and questions and answers of 5 to 255 characters.
     */
    private static Hashtable getQASettings() {
        Hashtable hash = new Hashtable();
        try {
            hash.put("PRE_DEFINED_QUESTIONS", 2);
            hash.put("USER_DEFINED_QUESTIONS", 0);
            hash.put("QUES_MIN_LENGTH", 5);
            hash.put("QUES_MAX_LENGTH", 255);
            hash.put("ANS_MIN_LENGTH", 5);
            hash.put("ANS_MAX_LENGTH", 255);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Returns the policy's stored limits and deny flags as JSON, or only HIDE_ANSWER when the
     * policy has no SSPQASettings row. Callers such as validate and isEnrolled read these keys
     * with getInt, so a missing row makes them throw.
     */
    public static JSONObject getQASettings(Long policyId) {
        JSONObject qaProps = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPQASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("SSPQASettings", crit);
            if (!obj.isEmpty()) {
                Row r = obj.getRow("SSPQASettings");
                qaProps.put("PRE_DEFINED_QUESTIONS", r.get("PRE_DEFINED_QUESTIONS"));
                qaProps.put("USER_DEFINED_QUESTIONS", r.get("USER_DEFINED_QUESTIONS"));
                qaProps.put("QUES_MIN_LENGTH", r.get("QUES_MIN_LENGTH"));
                qaProps.put("QUES_MAX_LENGTH", r.get("QUES_MAX_LENGTH"));
                qaProps.put("ANS_MIN_LENGTH", r.get("ANS_MIN_LENGTH"));
                qaProps.put("ANS_MAX_LENGTH", r.get("ANS_MAX_LENGTH"));
                qaProps.put("DENY_DUP_ANS", r.get("DENY_DUP_ANS"));
                qaProps.put("DENY_WORD_FRM_QUE", r.get("DENY_WORD_FRM_QUE"));
                qaProps.put("DENY_USER_NAME_AS_ANS", r.get("DENY_USER_NAME_AS_ANS"));
            }
            // HIDE_ANSWER is read from the SSPSecurity settings rather than SSPQASettings and is
            // added whether or not the QA row exists.
            qaProps.put("HIDE_ANSWER", MFAUtil.getRequiredPCValue(policyId, "HIDE_ANSWER", "SSPSecurity"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return qaProps;
    }

    /**
     * Copies every column of the policy's SSPQASettings row under its own column name. It adds
     * NO_OF_QUES as the sum of the two question counts, then adds the hiding and two-way storage
     * flags from SSPSecurity.
     */
    public static JSONObject getAdvancedQASettings(Long policyId) {
        JSONObject qaSettings = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPQASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SSPQASettings", crit);
            Row row = dataObject.getFirstRow("SSPQASettings");
            if (row != null) {
                List columnList = row.getColumns();
                for (int j = 0; j < columnList.size(); j++) {
                    String column = (String) columnList.get(j);
                    qaSettings.put(column, row.get(column));
                }
                // Both counts are cast to Integer. A null in either column throws here, and the
                // SSPSecurity values are then never added.
                Long totalQe = new Long(((Integer) row.get("PRE_DEFINED_QUESTIONS")) + ((Integer) row.get("USER_DEFINED_QUESTIONS")));
                qaSettings.put("NO_OF_QUES", totalQe);
            }
            crit = new Criteria(Column.getColumn("SSPSecurity", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            dataObject = CommonUtil.getPersistence().get("SSPSecurity", crit);
            row = dataObject.getFirstRow("SSPSecurity");
            if (row != null) {
                qaSettings.put("HIDE_ANSWER", row.get("HIDE_ANSWER"));
                qaSettings.put("ENCRYPT_TWO_WAY", row.get("ENCRYPT_TWO_WAY"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return qaSettings;
    }

    /**
     * Inserts one SSPQASettings row holding POLICY_ID plus one column per hash entry, so every
     * hash key must be a column name. The question pool is seeded only after the insert succeeds,
     * because a failed add jumps to the catch.
     */
    public static void addQASettings(Long policyId, Hashtable hash) {
        try {
            DataObject obj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("SSPQASettings");
            r.set("POLICY_ID", policyId);
            Enumeration e = hash.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                r.set(key, hash.get(key));
            }
            obj.addRow(r);
            CommonUtil.getPersistence().add(obj);
            addQuestionDetails(policyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addQuestionDetails(Long pId) {
        try {
            //Copies the built-in questions to the policy if it has none yet
            Criteria c = new Criteria(Column.getColumn("SSPSecretQues", "POLICY_ID"), pId, QueryConstants.EQUAL);
            DataObject o = CommonUtil.getPersistence().get("SSPSecretQues", c);
            if (o.isEmpty()) {
                DataObject obj = CommonUtil.getPersistence().constructDataObject();
                // A null criteria fetches every built-in row. Only QUESTION_TEXT and POLICY_ID are
                // set on each copy, and MANDATORY is left for updateQuestionDetails to set.
                o = CommonUtil.getPersistence().get("SSPBuildInQ", (Criteria)null);
                for (Iterator it = o.getRows("SSPBuildInQ");
                        it.hasNext();) {
                    Row buildInQRow = (Row) it.next();
                    Row newRow = new Row("SSPSecretQues");
                    newRow.set("POLICY_ID", pId);
                    newRow.set("QUESTION_TEXT", (String) buildInQRow.get("QUESTION_TEXT"));
                    obj.addRow(newRow);
                }
                CommonUtil.getPersistenceLite().add(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites only the columns named in the hash and leaves the others as stored. A policy
     * without a row falls back to addQASettings, which also seeds the question pool.
     */
    public static void setQASettings(Long policyId, Hashtable hash) {
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPQASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("SSPQASettings", crit);
            if (!obj.isEmpty()) {
                Row r = obj.getRow("SSPQASettings");
                Enumeration e = hash.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    r.set(key, hash.get(key));
                }
                obj.updateRow(r);
                CommonUtil.getPersistence().update(obj);
            } else {
                addQASettings(policyId, hash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists a policy's pool questions in ascending QUESTION_ID order, each as JSON with type
     * PreDefined. A pId of 0 instead reads the whole built-in table with no filter and reports
     * every question as not mandatory. The data set and the connection are closed in finally. On
     * an error, the questions read so far are still returned.
     */
    public static ArrayList getQuestionDetails(Long pId) {
        ArrayList list = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String tableName = "SSPSecretQues";
            Criteria crit = new Criteria(Column.getColumn(tableName, "POLICY_ID"), pId, QueryConstants.EQUAL);
            if (pId == 0) {
                crit = null;
                tableName = "SSPBuildInQ";
            }
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "QUESTION_ID"), true));
            RelationalAPI relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();
            dataSet = relApi.executeQuery(sq, connection);
            while (dataSet.next()) {
                JSONObject prop = new JSONObject();
                prop.put("QUESTION_ID", dataSet.getLong("QUESTION_ID"));
                prop.put("QUESTION_TEXT", dataSet.getString("QUESTION_TEXT"));
                prop.put("QUESTION_TYPE", "PreDefined");
                // The MANDATORY text from SSPSecretQues is passed on unchanged. Callers compare it
                // with "yes" ignoring case.
                if (pId != 0) {
                    prop.put("MANDATORY", dataSet.getString("MANDATORY"));
                } else {
                    prop.put("MANDATORY", "No");
                }
                list.add(prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /** The policy's first question (lowest id); 1 when it has none. */
    public static Long getDefaultQuestionId(Long policyId) {
        ArrayList questions = getQuestionDetails(policyId);
        // The default depends on the ascending QUESTION_ID sort in getQuestionDetails.
        return questions.isEmpty() ? 1L : ((JSONObject) questions.get(0)).getLong("QUESTION_ID");
    }

    /** Whether the user has saved answers to built-in or custom questions. */
    public static boolean isUserQuestionExist(Long loginId) throws Exception {
        // The custom-answer table is queried only when no pool answer is found. Persistence
        // exceptions reach the caller.
        return !CommonUtil.getPersistence().get("SSPBuildInQAMap", new Criteria(Column.getColumn("SSPBuildInQAMap", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL)).isEmpty()
            || !CommonUtil.getPersistence().get("SSPCustomQAMap", new Criteria(Column.getColumn("SSPCustomQAMap", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL)).isEmpty();
    }

    /**
     * Returns the distinct ids of this policy's pool questions that any user has answered. The
     * whole SSPBuildInQAMap table is loaded once, and each pool question is then looked up in
     * memory instead of with one query per question.
     */
    public static ArrayList getUsedQuestions(Long policyId) {
        ArrayList list = new ArrayList();
        try {
            DataObject o = CommonUtil.getPersistence().get("SSPBuildInQAMap", (Criteria)null);
            Criteria crit = new Criteria(Column.getColumn("SSPSecretQues", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("SSPSecretQues", crit);
            if (!obj.isEmpty()) {
                for (Iterator it = obj.getRows("SSPSecretQues");
                        it.hasNext();) {
                    Row r = (Row) it.next();
                    Long qId = (Long) r.get("QUESTION_ID");
                    Criteria c = new Criteria(Column.getColumn("SSPBuildInQAMap", "QUESTION_ID"), qId, QueryConstants.EQUAL);
                    Row r1 = o.getRow("SSPBuildInQAMap", c);
                    if (r1 != null) {
                        if (!list.contains(qId)) {
                            list.add(qId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Applies an admin edit of the pool. OLD_QUESTION_DETAILS maps the ids to keep to their new
     * text and mandatory flag, and NEW_QUESTIONS_ARRAY holds questions to insert. Both are read
     * with get methods, so a request lacking either key throws to the caller. When no existing
     * questions are sent, nothing is deleted or updated.
     */
    public static void updateQuestionDetails(JSONObject questionDetails, Long policyId) throws Exception {
        if( questionDetails != null && questionDetails.length() > 0 ) {
            JSONObject existingQuestionDetails = questionDetails.getJSONObject("OLD_QUESTION_DETAILS");
            JSONArray newQuestionDetails = questionDetails.getJSONArray("NEW_QUESTIONS_ARRAY");
            if( existingQuestionDetails != null && existingQuestionDetails.length() > 0 ) {
                ArrayList qIds = new ArrayList();
                Iterator iterator = existingQuestionDetails.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    qIds.add(Long.valueOf(key));
                }
                // TEMP_QUES_ID is protected from deletion. It has no entry in the details map, so
                // its row is passed to updateRow with its values unchanged.
                if( questionDetails.has("TEMP_QUES_ID") ) {
                    qIds.add(Long.valueOf(questionDetails.getLong("TEMP_QUES_ID")));
                }
                // The NOT_IN filter is joined with the policy filter, so only this policy's rows
                // can be deleted. Example: stored ids 10, 11 and 12 with kept ids 10 and 12 delete
                // 11.
                Criteria crit = new Criteria(Column.getColumn("SSPSecretQues", "QUESTION_ID"), qIds.toArray(), QueryConstants.NOT_IN);
                Criteria policyCriteria = new Criteria(Column.getColumn("SSPSecretQues", "POLICY_ID"), policyId, QueryConstants.EQUAL);
                CommonUtil.getPersistence().delete(crit.and(policyCriteria));
                crit = new Criteria(Column.getColumn("SSPSecretQues", "QUESTION_ID"), qIds.toArray(), QueryConstants.IN);
                DataObject obj = CommonUtil.getPersistence().get("SSPSecretQues", crit.and(policyCriteria));
                if (!obj.isEmpty()) {
                    Iterator rowIterator = obj.getRows("SSPSecretQues");
                    while (rowIterator.hasNext()) {
                        Row row = (Row) rowIterator.next();
                        String questionId = Long.toString(((Long) row.get("QUESTION_ID")));
                        if( existingQuestionDetails.has(questionId) ) {
                            JSONObject questionDetail = existingQuestionDetails.getJSONObject(questionId);
                            row.set("QUESTION_TEXT", questionDetail.getString("QUESTION_TEXT"));
                            // optBoolean gives false when IS_MANDATORY is absent, so a question
                            // without the flag is saved as "No".
                            row.set("MANDATORY", questionDetail.optBoolean("IS_MANDATORY") ? "Yes" : "No");
                        }
                        obj.updateRow(row);
                    }
                }
                // The update call also runs when the fetched object holds no rows.
                CommonUtil.getPersistence().update(obj);
            }
            if( newQuestionDetails != null && newQuestionDetails.length() > 0 ) {
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                for( int i=0; i < newQuestionDetails.length(); i++ ) {
                    JSONObject questionDetail = newQuestionDetails.getJSONObject(i);
                    Row questionRow = new Row("SSPSecretQues");
                    questionRow.set("POLICY_ID", policyId);
                    questionRow.set("QUESTION_TEXT", questionDetail.getString("QUESTION_TEXT"));
                    // New rows get no QUESTION_ID here, and MANDATORY uses the same Yes or No
                    // mapping as the edited rows.
                    questionRow.set("MANDATORY", questionDetail.optBoolean("IS_MANDATORY") ? "Yes" : "No");
                    dataObject.addRow(questionRow);
                }
                CommonUtil.getPersistence().add(dataObject);
            }
        }
    }

    /**
     * Returns the ids of the policy's mandatory questions, not a number. The id is added in the
     * for loop's update clause, which runs after the body has assigned row.
     */
    public static ArrayList getMandatoryCount(Long policyId) {
        ArrayList manIds = new ArrayList();
        try {
            Criteria c = new Criteria(Column.getColumn("SSPSecretQues", "MANDATORY"), "Yes", QueryConstants.EQUAL, false);
            c = c.and(new Criteria(Column.getColumn("SSPSecretQues", "POLICY_ID"), policyId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("SSPSecretQues", c);
            if (!dataObject.isEmpty()) {
                Row row;
                for (Iterator iterator = dataObject.getRows("SSPSecretQues");
                        iterator.hasNext(); manIds.add((Long) row.get("QUESTION_ID"))) {
                    row = (Row) iterator.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manIds;
    }

    /**
     * Removes the user's pool answers, then the custom answers, then the SQA enrollment record. It
     * returns true only when all three steps finish. A failure in a later step leaves the earlier
     * deletions in place.
     */
    public static boolean deleteUserQuestions(Long loginId) {
        try {
            Criteria preCrit = new Criteria(Column.getColumn("SSPBuildInQAMap", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL, false);
            CommonUtil.getPersistence().delete(preCrit);
            Criteria userCrit = new Criteria(Column.getColumn("SSPCustomQAMap", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL, false);
            CommonUtil.getPersistence().delete(userCrit);
            EnrollmentHandler.removeRegistered(loginId, MFAConfigurationHandler.SQA_VERIFICATION_ID);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills the answer columns of an unsaved row in one of two formats, chosen by the policy's
     * ENCRYPT_TWO_WAY flag. verifyAnswers tells the formats apart by SALT: an empty salt means a
     * two-way answer, and any other salt means a hash.
     */
    public static void addAnswer(Long policyId, String answer, Row row) {
        try {
            String twoWay = MFAUtil.getRequiredPCValue(policyId, "ENCRYPT_TWO_WAY", "SSPSecurity");
            // In two-way mode the answer goes into ANSWER_TWO_WAY as given, and the hash and salt
            // columns are blanked. ALGORITHM is not set in this branch.
            if (twoWay.equals("1")) {
                row.set("ANSWER_TWO_WAY", answer);
                row.set("SALT", "");
                row.set("ANSWER_TEXT", "");
            } else {
                // The salt is the current time in milliseconds as text. Both hashes use the same
                // salt and algorithm, one of the exact answer and one of its lower-case form, so a
                // later check can ignore case without storing the plain answer.
                String salt = String.valueOf(System.currentTimeMillis());
                String algorithm = MFAUtil.getAlgorithm(policyId);
                row.set("ALGORITHM", algorithm);
                row.set("ANSWER_TEXT", AuthUtil.getEncryptedPassword(answer, salt, algorithm));
                row.set("ANSWER_TEXT_CASE_INSENSITIVE", AuthUtil.getEncryptedPassword(answer.toLowerCase(), salt, algorithm));
                row.set("SALT", salt);
                row.set("ANSWER_TWO_WAY", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one SSPBuildInQAMap row for each question id in ansProp, with its answer encoded by
     * addAnswer. All rows are written in a single update call. Keys must be Long question ids and
     * values String answers.
     */
    public static void addBuildInQA(Long loginId, Long policyId, HashMap ansProp) {
        try {
            DataObject obj = CommonUtil.getPersistence().constructDataObject();
            if (obj.isEmpty()) {
                Set st = ansProp.keySet();
                Iterator itr = st.iterator();
                while (itr.hasNext()) {
                    Long qId = (Long) itr.next();
                    Row r = new Row("SSPBuildInQAMap");
                    r.set("USER_LOGIN_ID", loginId);
                    r.set("QUESTION_ID", qId);
                    addAnswer(policyId, (String) ansProp.get(qId), r);
                    obj.addRow(r);
                }
                CommonUtil.getPersistence().update(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one SSPCustomQAMap row from the Q_TEXT and A_TEXT properties of each list entry and
     * writes all rows in one update call. No QUESTION_ID is set here.
     */
    public static void addCustomQA(Long loginId, Long policyId, ArrayList qaList) {
        try {
            DataObject obj = CommonUtil.getPersistence().constructDataObject();
            if (obj.isEmpty()) {
                for (int i = 0; i < qaList.size(); i++) {
                    Properties p = (Properties) qaList.get(i);
                    Row r = new Row("SSPCustomQAMap");
                    r.set("USER_LOGIN_ID", loginId);
                    r.set("QUESTION_TEXT", (String) p.get("Q_TEXT"));
                    addAnswer(policyId, (String) p.get("A_TEXT"), r);
                    obj.addRow(r);
                }
                CommonUtil.getPersistence().update(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a validated enrollment parsed from the QA_REG_DATA JSON string. Each id array is
     * paired with its answer array by index, so an answer array that is shorter or missing makes
     * getString throw to the caller.
     */
    public static void register(Long loginId, Long policyId, JSONObject requestObject) throws Exception {
        JSONObject qaRegData = new JSONObject(requestObject.optString("QA_REG_DATA"));
        JSONArray mQIds = qaRegData.optJSONArray("manQuest");
        JSONArray pqIds = qaRegData.optJSONArray("preQuest");
        // The LinkedHashMap keeps insertion order, mandatory answers first. A pool id that appears
        // again in preQuest replaces the mandatory answer stored under the same id.
        LinkedHashMap<Long, String> buildInQA = new LinkedHashMap<Long, String>();
        if (mQIds != null) {
            JSONArray manAnsArray = qaRegData.optJSONArray("manAns");
            for (int i = 0; i < mQIds.length(); i++) {
                buildInQA.put(mQIds.getLong(i), manAnsArray.getString(i));
            }
        }

        if (pqIds != null) {
            JSONArray preAnsArray = qaRegData.optJSONArray("preAns");
            for (int i = 0; i < pqIds.length(); i++) {
                buildInQA.put(pqIds.getLong(i), preAnsArray.getString(i));
            }
        }
        JSONArray userQuesArray = qaRegData.optJSONArray("userQues");
        ArrayList qaList = new ArrayList();
        if (userQuesArray != null) {
            JSONArray userAnsArray = qaRegData.optJSONArray("userAns");
            for (int i = 0; i < userQuesArray.length(); i++) {
                Properties p = new Properties();
                p.put("Q_TEXT", userQuesArray.getString(i));
                p.put("A_TEXT", userAnsArray.getString(i));
                qaList.add(p);
            }
        }
        // Earlier answers are deleted only when new ones were submitted, so a re-enrollment
        // replaces the whole set instead of adding to it.
        if (!buildInQA.isEmpty() || !qaList.isEmpty()) {
            deleteUserQuestions(loginId);
        }
        if (!buildInQA.isEmpty()) {
            addBuildInQA(loginId, policyId, buildInQA);
        }
        if (!qaList.isEmpty()) {
            addCustomQA(loginId, policyId, qaList);
        }
        // The enrollment time is recorded even when the request carried no questions.
        EnrollmentHandler.register(loginId, MFAConfigurationHandler.SQA_VERIFICATION_ID, System.currentTimeMillis());
    }

    /**
     * Linear search that returns the text of the first entry whose QUESTION_ID equals qId, or an
     * empty string when none matches.
     */
    public static String getQuestion(ArrayList quesList, Long qId) {
        String que = "";
        try {
            for (int i = 0; i < quesList.size(); i++) {
                JSONObject prop = (JSONObject) quesList.get(i);
                Long quesId = prop.getLong("QUESTION_ID");
                if (quesId.equals(qId)) {
                    que = prop.getString("QUESTION_TEXT");
                    return que;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return que;
    }

    /**
     * Checks one group of question and answer pairs, matched by index, and stops the outer loop at
     * the first failing length or repeated-question check. A null preDefQues marks user-written
     * questions, whose text is checked against the length limits. Pool questions are given as ids,
     * and their stored text is resolved through the resource bundle. STATUS and MESSAGE are
     * written to result and are empty on success. The length messages are formatted text, while
     * the other messages are resource keys.
     */
    private static Boolean validateQA(JSONArray ansArray, JSONArray quesArray, Properties prop, ArrayList preDefQues, JSONObject result, ADSSPResourceBundle rb, List uniqueQuesList) throws Exception {
        String errorStatus = "";
        String errorMessage = "";
        Boolean isValid = true;
        for (int i = 0; i < quesArray.length(); i++) {
            int preAnsLen = ansArray.getString(i).length();
            // These Integers come from the Properties that validate fills, so the casts rely on
            // validate putting Integer values.
            int minAnsLen = (Integer) prop.get("minAnsLen");
            int maxAnsLen = (Integer) prop.get("maxAnsLen");
            if (preDefQues == null) {
                int quesLen = quesArray.getString(i).length();
                int minQuesLen = (Integer) prop.get("minQuesLength");
                int maxQuesLen = (Integer) prop.get("maxQuesLength");
                if (quesLen < minQuesLen || quesLen > maxQuesLen) {
                    errorStatus = "error";
                    errorMessage = MessageFormat.format(rb.getString("adssp.enrollment.sec_qa.alert_the_ques_should_between_to_chars_long"), minQuesLen, maxQuesLen);
                    isValid = false;
                    break;
                }
            }
            if (preAnsLen < minAnsLen || preAnsLen > maxAnsLen) {
                errorStatus = "error";
                errorMessage = MessageFormat.format(rb.getString("adssp.enrollment.sec_qa.alert_the_ans_should_between_to_chars_long"), minAnsLen, maxAnsLen);
                isValid = false;
                break;
            }
            // Pool questions store a resource key as their text, so the localized wording is what
            // gets compared with the answer and with other questions.
            String que = preDefQues == null ? quesArray.getString(i) : rb.getString(getQuestion(preDefQues, Long.valueOf(quesArray.getLong(i))));
            if (prop.getProperty("denyWords").equalsIgnoreCase("1")) {
                // With DENY_WORD_FRM_QUE set to "1", an answer equal to any space-separated word
                // of its question, ignoring case, is refused. Example: "What is your pet name"
                // with the answer "PET" fails.
                for (String word : que.split(" ")) {
                    if (word.equalsIgnoreCase(ansArray.getString(i))) {
                        errorStatus = "error";
                        errorMessage = "adssp.enrollment.sec_qa.alert_dont_use_qwords";
                        isValid = false;
                        break;
                    }
                }
            }
            // uniqueQuesList is shared by every validateQA call in one validate run, so a question
            // repeated across the pool, mandatory and own groups is caught. The text is trimmed
            // before the comparison.
            if (uniqueQuesList.contains(que.trim())) {
                errorStatus = "error";
                errorMessage = "adssp_domain_user_reset_qa_sel_ques_alert_same_ques";
                isValid = false;
                break;
            }
            uniqueQuesList.add(que.trim());
        }
        result.put("STATUS", errorStatus);
        result.put("MESSAGE", errorMessage);
        return isValid;
    }

    /**
     * Compares every pair once with case-sensitive equals and reports the first duplicate as a
     * resource key in result.
     */
    private static Boolean isDuplicateAnsExist(String[] answers, JSONObject result) throws Exception{

        for (int i = 0; i < answers.length - 1; i++) {
            for (int j = i + 1; j < answers.length; j++) {
                if (answers[i].equals(answers[j])) {
                    result.put("STATUS", "error");
                    result.put("MESSAGE", "adssp.enrollment.sec_qa.use_different_ans");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks an enrollment request against the policy settings. Pool answers are checked first,
     * then mandatory answers, then own questions. Every answer is also collected into allAns for
     * the duplicate check. A failing group returns at once and leaves the error that validateQA
     * wrote. Otherwise STATUS and MESSAGE are written at the end: "success" when all checks pass,
     * or a resolved failure text if anything throws.
     */
    public static void validate(Long policyId, JSONObject requestObject, JSONObject result) throws Exception {
        String errorStatus = "success";
        String errorMessage = "adssp.common.text.success";
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        try {
            ArrayList preDefinedList = getQuestionDetails(policyId);
            ArrayList uniqueQuesList = new ArrayList();
            JSONObject qaProps = getQASettings(policyId);
            int preQues = qaProps.getInt("PRE_DEFINED_QUESTIONS");
            int userQues = qaProps.getInt("USER_DEFINED_QUESTIONS");
            int minQuesLength = qaProps.getInt("QUES_MIN_LENGTH");
            int maxQuesLength = qaProps.getInt("QUES_MAX_LENGTH");
            int minAnsLength = qaProps.getInt("ANS_MIN_LENGTH");
            int maxAnsLength = qaProps.getInt("ANS_MAX_LENGTH");
            String dupAns = qaProps.getString("DENY_DUP_ANS");
            String denyWords = qaProps.getString("DENY_WORD_FRM_QUE");
            int indexToCopy = 0;
            JSONObject qaRegData = new JSONObject(requestObject.optString("QA_REG_DATA"));
            JSONArray mQIds = qaRegData.optJSONArray("manQuest");
            JSONArray pqIds = qaRegData.optJSONArray("preQuest");
            JSONArray userQuesArray = qaRegData.optJSONArray("userQues");
            int manQues = mQIds != null ? mQIds.length() : 0;
            // There is one slot for each pool or mandatory answer, whichever count is larger, plus
            // one for each own question. Example: 2 required pool answers, 3 mandatory ids and 1
            // own question give 4 slots. More answers than slots throw an index exception, which
            // is reported as the failure text.
            String[] allAns = new String[(preQues > manQues ? preQues : manQues) + userQues];
            Properties prop = new Properties();
            prop.put("minAnsLen", minAnsLength);
            prop.put("maxAnsLen", maxAnsLength);
            prop.put("denyWords", denyWords);
            // An empty submission is not returned at once. The later blocks find nothing to check,
            // and the final write reports "failure".
            if (mQIds == null && pqIds == null && userQuesArray == null) {
                errorStatus = "failure";
                errorMessage = "adssp.common.text.failure";
            }
            if (pqIds != null) {
                JSONArray preAnsArray = qaRegData.optJSONArray("preAns");
                // Pool answers fill allAns from index 0, and indexToCopy then moves past them so
                // the mandatory and own answers follow.
                for (int i = 0; i < preAnsArray.length(); i++) {
                    allAns[i] = preAnsArray.getString(i);
                }
                indexToCopy += pqIds.length();
                if (!validateQA(preAnsArray, pqIds, prop, preDefinedList, result, rb, uniqueQuesList)) {
                    return;
                }
            }
            if (mQIds != null) {
                JSONArray manAnsArray = qaRegData.optJSONArray("manAns");
                for (int i = 0; i < manAnsArray.length(); i++) {
                    allAns[indexToCopy++] = manAnsArray.getString(i);
                }
                if (!validateQA(manAnsArray, mQIds, prop, preDefinedList, result, rb, uniqueQuesList)) {
                    return;
                }
            }
            if (userQuesArray != null) {
                JSONArray userAnsArray = qaRegData.optJSONArray("userAns");
                for (int i = 0; i < userAnsArray.length(); i++) {
                    allAns[indexToCopy++] = userAnsArray.getString(i);
                }
                // The question length limits are added only now because validateQA reads them only
                // for user-written questions.
                prop.put("minQuesLength", minQuesLength);
                prop.put("maxQuesLength", maxQuesLength);
                if (!validateQA(userAnsArray, userQuesArray, prop, null, result, rb, uniqueQuesList)) {
                    return;
                }
            }
            // The duplicate check runs only when DENY_DUP_ANS is "1", and only after every group
            // has passed.
            if (dupAns.equals("1") && isDuplicateAnsExist(allAns, result)) {
                return;
            }
        } catch (Exception e) {
            errorStatus = "error";
            errorMessage = rb.getString("adssp.domain_user.enrollment.status_msg.failure");
            e.printStackTrace();
        }
        // doEnrollmentAction compares STATUS with SUCCESS ignoring case, so the "success" written
        // here is what lets registration go ahead.
        result.put("STATUS", errorStatus);
        result.put("MESSAGE", errorMessage);
    }

    /**
     * Lists the user's answered pool questions with localized text and the mandatory flag. Each
     * answer row costs one extra SSPSecretQues query. An exception ends the loop, and the
     * questions gathered so far are returned.
     */
    public static ArrayList getQuestionList(Long loginId,JSONObject requestObject) {
        ArrayList list = new ArrayList();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle("adssp/ApplicationResources",(Locale) requestObject.get("LOCALE"));
            Criteria crit = new Criteria(Column.getColumn("SSPBuildInQAMap", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject o = CommonUtil.getPersistence().get("SSPBuildInQAMap", crit);
            if (!o.isEmpty()) {
                for (Iterator it = o.getRows("SSPBuildInQAMap"); it.hasNext();) {
                    JSONObject prop = new JSONObject();
                    Row r = (Row) it.next();
                    Long qId = (Long) r.get("QUESTION_ID");
                    Criteria c = new Criteria(Column.getColumn("SSPSecretQues", "QUESTION_ID"), qId, QueryConstants.EQUAL);
                    DataObject dObj = CommonUtil.getPersistence().get("SSPSecretQues", c);
                    Row row = dObj.getFirstRow("SSPSecretQues");
                    String qT = (String) row.get("QUESTION_TEXT");
                    // The stored text is treated as a resource key and looked up in the bundle for
                    // the request's LOCALE.
                    String qText=rb.getString(qT);
                    prop.put("QUESTION_ID", qId);
                    prop.put("QUESTION_TEXT", qText);
                    prop.put("QUESTION_TYPE", "PreDefined");
                    prop.put("IS_MANDATORY", ((String) row.get("MANDATORY")).equalsIgnoreCase("Yes"));
                    list.add(prop);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Puts the pool questions first, then the user's own questions. Own questions are never
     * mandatory and keep their text as written. The authentication lists in setQueList and the
     * numbering in loadListViewData follow this order.
     */
    public static ArrayList getLoginQuestions(Long loginId,JSONObject requestObject) {
        ArrayList questionList = new ArrayList();
        try {
            questionList = getQuestionList(loginId,requestObject);
            Criteria crit = new Criteria(Column.getColumn("SSPCustomQAMap", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("SSPCustomQAMap", crit);
            if (!obj.isEmpty()) {
                Row r;
                for (Iterator it = obj.getRows("SSPCustomQAMap", crit); it.hasNext();) {
                    r = (Row) it.next();
                    JSONObject prop = new JSONObject();
                    prop.put("QUESTION_ID", r.get("QUESTION_ID"));
                    prop.put("QUESTION_TEXT", r.get("QUESTION_TEXT"));
                    prop.put("QUESTION_TYPE", "CustomDefined");
                    prop.put("IS_MANDATORY", false);
                    questionList.add(prop);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return questionList;
    }

    /**
     * Checks one answer against the stored row for this login and question in the given table, and
     * returns false when no row exists or anything throws. The policy's SQA_CASE_SENSITIVE setting
     * decides whether case counts.
     */
    public static boolean verifyAnswers(Long loginId, Long qId, String ansText, String tableName, Long policyId) {
        boolean status = false;
        try {
            Hashtable hash = new Hashtable();
            String passwordColumn = "ANSWER_TEXT";
            hash = PolicyHandler.getProps(loginId);
            Criteria crit = new Criteria(Column.getColumn(tableName, "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "QUESTION_ID"), qId, QueryConstants.EQUAL));
            DataObject o = CommonUtil.getPersistence().get(tableName, crit);
            if (!o.isEmpty()) {
                Row r = o.getFirstRow(tableName);
                String salt = (String) r.get("SALT");
                String ansDBText = "";
                String caseSensitive = MFAUtil.getRequiredPCValue(policyId, "SQA_CASE_SENSITIVE", "SSPQASettings");
                // Ignoring case lowercases the input and, for hashed answers, switches to the
                // lower-case hash column when it is filled. When that column is empty, ANSWER_TEXT
                // holds the exact-case hash, so a lowercased input matches only an answer saved in
                // lower case.
                if (!caseSensitive.equals("1")) {
                    ansText = ansText.toLowerCase();
                    passwordColumn += (r.get("ANSWER_TEXT_CASE_INSENSITIVE") != null && !"".equals((String) r.get("ANSWER_TEXT_CASE_INSENSITIVE")) ? "_CASE_INSENSITIVE" : "");
                }
                // A non-empty salt means addAnswer stored a hash. The input is hashed with the
                // row's own salt and ALGORITHM, then compared.
                if (!salt.equals("")) {
                    ansDBText = (String) r.get(passwordColumn);
                    String encAnswer = AuthUtil.getEncryptedPassword(ansText, salt, (String) r.get("ALGORITHM"));
                    if (encAnswer.equals(ansDBText)) {
                        status = true;
                    }
                } else {
                    // Two-way answers are compared as text. When case is ignored, both sides are
                    // lowercased. Example: a stored "Paris" and the input "PARIS" both become
                    // "paris" and match.
                    ansDBText = (String) r.get("ANSWER_TWO_WAY");
                    if (!caseSensitive.equals("1")) {
                        ansDBText = ansDBText.toLowerCase();
                    }
                    if (ansText.equals(ansDBText)) {
                        status = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Maps the question type to its table, SSPCustomQAMap for CustomDefined and SSPBuildInQAMap
     * for any other type, then delegates. Any exception yields false.
     */
    private static  Boolean verifyAnswers(Long questionId, String quesType, String ans, Long loginId, Long policyId) {
        Boolean isValidAns = false;
        try {
            String tableName = "SSPBuildInQAMap";
            if (quesType.equalsIgnoreCase("CustomDefined")) {
                tableName = "SSPCustomQAMap";
            }
            isValidAns = SQAAuthenticator.verifyAnswers(loginId, questionId, ans, tableName, policyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValidAns;
    }

    /**
     * Checks the answers in the Ans JSON array, in the order of the session's QUE_SHOW_LIST, and
     * stops at the first wrong answer. A question listed twice, or one already recorded in
     * SEC_QUE_ANSWERED by an earlier step, fails without being checked. Any exception, such as
     * fewer answers than shown questions, sets authenticated to false. The returned Hashtable
     * holds authenticated and statusMessage.
     */
    public static Hashtable validateAnswer(Long loginId, Long policyId, JSONObject requestObject, String disAllQ) throws Exception {
        Hashtable ret = new Hashtable();
        Boolean authenticated = false;
        String statusMessage = "";
        try {
                HttpSession session = (HttpSession) requestObject.get("SESSION");
                JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
                JSONArray qList = mfaProps.getJSONArray("QUESTION_LIST");
                JSONArray showList = mfaProps.getJSONArray("QUE_SHOW_LIST");
                JSONArray ansAr = new JSONArray(requestObject.getString("Ans"));
                ArrayList checkQueId = new ArrayList();
                Boolean isValidAns = true;
                for (int i = 0; i < showList.length() && isValidAns; i++) {
                    JSONArray secQueAnswered = mfaProps.optJSONArray("SEC_QUE_ANSWERED");
                    if(secQueAnswered == null) {
                        secQueAnswered = new JSONArray();
                    }
                    ArrayList answered = CommonUtil.jsonArrayToArrayList(secQueAnswered);
                    JSONObject queDetails = showList.getJSONObject(i);
                    Long qId = queDetails.getLong("QUESTION_ID");
                    String queType = queDetails.getString("QUESTION_TYPE");
                    if (checkQueId.contains(qId) || answered.contains(qId)) {
                        isValidAns = false;
                        break;
                    }
                    checkQueId.add(qId);
                    isValidAns = SQAAuthenticator.verifyAnswers(qId, queType, ansAr.getString(i), loginId, policyId);
                    if (!isValidAns) {
                        break;
                    }
                }
                // Outside the second-factor flow, enrollBlocking decides whether the user may
                // proceed, and its statusMsg is passed back when the user is refused. Wrong
                // answers also add a failed-attempt audit entry. Inside that flow, only the
                // answers decide the result.
                if (!mfaProps.optBoolean("IS_FROM_TFA")) {
                    JSONObject prop = MFAUtil.enrollBlocking(loginId, policyId, isValidAns, "audit.action.security_ques",requestObject);
                    Boolean isUserAllowed = prop.optBoolean("STATUS");
                    authenticated = isUserAllowed;
                    if (!isValidAns) {
                        SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.security_ques", new Integer(0), "adssp.audit_rep.failed_attempt.status");
                    }
                    if (!isUserAllowed) {
                        statusMessage = (String) prop.get("statusMsg");
                    }
                } else{
                    authenticated = isValidAns;
                }
                // When all questions must be answered in one step, the number of answers must
                // equal the full QUESTION_LIST length, even if every shown answer was correct.
                if (disAllQ.equals("1") && ansAr.length() != qList.length()) {
                    authenticated = false;
                }
        } catch (Exception e) {
            authenticated = false;
            e.printStackTrace();
        }
        ret.put("authenticated", authenticated);
        ret.put("statusMessage", statusMessage);
        return ret;
    }

    /**
     * Applies the answer result to MFA_PROPS and puts FAILURE with a message key into result on a
     * wrong answer. IS_ANSWERS_VERIFIED is set only after every question in QUESTION_LIST is
     * answered correctly. A blocked-account status is thrown, caught below, and leaves result
     * unchanged.
     */
    public static void validateSQA(Long loginId, Long policyId, JSONObject requestObject, JSONObject result) {
        try {
            Boolean authenticated = false;
            HttpSession session = (HttpSession) requestObject.get("SESSION");
            JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
            String operation = mfaProps.getString("OPERATION");
            String isGINA = mfaProps.getString("IS_GINA");
            JSONArray qList = mfaProps.getJSONArray("QUESTION_LIST");
            String isIdentityForced = "";
            String disAllQ = MFAUtil.getRequiredPCValue(policyId, "DIS_ALL_QUES", "SSPQASettings");
            Hashtable status = SQAAuthenticator.validateAnswer(loginId, policyId, requestObject, disAllQ);
            authenticated = (Boolean) status.get("authenticated");
            String statusMsg = (String) status.get("statusMessage");
            if (statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked")) {
                throw new Exception(statusMsg);
            }
            if (!authenticated) {
                result.put("STATUS", "FAILURE");
                result.put("MESSAGE", "adssp.security.que.rp.ua.page.invalid.answer");
            }
           // One-at-a-time mode records the answered id, then shows the next unanswered question
           // and returns without the verified flag. Example: with the list [A, B, C] and B shown,
           // a correct B shows A, a correct A shows C, and a correct C falls through to set the
           // flag.
           if (disAllQ.equals("0") && authenticated) {
                JSONArray secQueAnswered = mfaProps.optJSONArray("SEC_QUE_ANSWERED");
                JSONArray queShowList = mfaProps.getJSONArray("QUE_SHOW_LIST");
                Long qId = queShowList.getJSONObject(0).getLong("QUESTION_ID");
                if(secQueAnswered == null) {
                    secQueAnswered = new JSONArray();
                }
                ArrayList answered = CommonUtil.jsonArrayToArrayList(secQueAnswered);
                if (answered.isEmpty() || !answered.contains(qId)) {
                    answered.add(qId);
                }
                mfaProps.put("SEC_QUE_ANSWERED", answered);
                for (int i = 0; i < qList.length(); i++) {
                    String json = qList.get(i).toString();
                    JSONObject prop = new JSONObject(json);
                    // The question is rebuilt from its JSON string, so its id comes back as an
                    // Integer and is widened to Long before it is compared with the answered ids.
                    Long queId = new Long(((Integer) prop.get("QUESTION_ID")));
                    if (!answered.contains(queId)) {
                        ArrayList showList = new ArrayList();
                        showList.add(prop);
                        mfaProps.put("QUE_SHOW_LIST", showList);
                        return;
                    }
                }
            }
            if (authenticated) {
                mfaProps.put("IS_ANSWERS_VERIFIED", true) ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the session's QUESTION_LIST from the user's enrolled questions and picks
     * QUE_SHOW_LIST from it. Both depend on the policy's RANDOM_QUES and DIS_ALL_QUES values. The
     * list holds mandatory questions first, then optional ones.
     */
    public static void setQueList(JSONObject requestObject) {
        try {
                HttpSession session = (HttpSession) requestObject.get("SESSION");
                JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
                Long policyId = mfaProps.getLong("POLICY_ID");
                Long loginId = mfaProps.getLong("LOGIN_ID");
                ArrayList questionList = getLoginQuestions(loginId,requestObject);
                int ranQue = Integer.parseInt(MFAUtil.getRequiredPCValue(policyId, "RANDOM_QUES", "SSPQASettings"));
                // Trimming happens only when RANDOM_QUES is positive and smaller than the number
                // of enrolled questions. Every mandatory question is kept, and random optional
                // ones are removed until RANDOM_QUES remain or none are left. Example: 5 enrolled,
                // 2 mandatory and RANDOM_QUES 3 remove 2 of the 3 optional questions.
                if (ranQue > 0 && ranQue < questionList.size()) {
                    ArrayList MandatoryQList = new ArrayList();
                    ArrayList nonMandatoryQList = new ArrayList();
                    for (int i = 0; i < questionList.size(); ++i) {
                        JSONObject jObj = (JSONObject) questionList.get(i);
                        if (jObj.optBoolean("IS_MANDATORY")) {
                            MandatoryQList.add(jObj);
                            continue;
                        }
                        nonMandatoryQList.add(jObj);
                    }
                    int enrolledQues = MandatoryQList.size() + nonMandatoryQList.size();
                    int remove = enrolledQues > ranQue ? enrolledQues - ranQue : 0;
                    // When at least as many questions must go as there are optional ones, all
                    // optional questions are dropped. More than RANDOM_QUES questions then remain
                    // if the mandatory ones alone exceed it.
                    if (remove >= nonMandatoryQList.size()) {
                        nonMandatoryQList.clear();
                    }
                    for (int i = 0; i < remove && nonMandatoryQList.size() > 0; ++i) {
                        Random r = new Random();
                        nonMandatoryQList.remove(r.nextInt(nonMandatoryQList.size()));
                    }
                    questionList.clear();
                    questionList.addAll(MandatoryQList);
                    questionList.addAll(nonMandatoryQList);
                }
                mfaProps.put("QUESTION_LIST", questionList);
                ArrayList showList = new ArrayList();
                String disAllQ = MFAUtil.getRequiredPCValue(policyId, "DIS_ALL_QUES", "SSPQASettings");
                // DIS_ALL_QUES "1" shows the whole list at once. Otherwise one question is shown:
                // a random one when RANDOM_QUES is positive, else the first, which is mandatory if
                // any question is.
                if (disAllQ.equals("1")) {
                    showList = questionList;
                } else if (questionList.size() > 0) {
                    int index = 0;
                    if (ranQue > 0) {
                        Random r = new Random();
                        index = r.nextInt(questionList.size());
                    }
                    showList.add(questionList.get(index));
                }
                mfaProps.put("QUE_SHOW_LIST", showList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the enrollment page with the policy limits, the multi-byte flag (0 when unset), the
     * policy's pool and the user's current questions.
     */
    public static void load(Long loginId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("PREVENT_MUL_BYTE_CHAR"), "SSPQASettings");
        JSONObject qaProps = getQASettings(policyId);
        qaProps.put("isMulByteDisabled", colValues.optLong("PREVENT_MUL_BYTE_CHAR", 0));
        ArrayList preDefinedList = getQuestionDetails(policyId);
        qaProps.put("PREDEFINED_QUESTION_LIST", preDefinedList);
        responseObject.put("QUESTIONS_LIST", getLoginQuestions(loginId,requestObject));
        responseObject.put("QA_PROPS", qaProps);
    }

    /**
     * Reports TRUE when the user has answered every mandatory question and meets both minimum
     * counts. It reports PARTIAL when some answers exist and FALSE when there are none or anything
     * throws. A native-app request treats PARTIAL as TRUE. Example: with a minimum of 2 pool and 1
     * own question, a user with two pool answers and no own question is PARTIAL.
     */
    @Override
    public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject) {
        String  isRegistered = "FALSE";
        try {
            JSONObject qaProps = SQAAuthenticator.getQASettings(policyId);
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
            // Left joins keep the login row even without answers, so one query returns both answer
            // tables, and their row counts give the registered totals.
            Join j = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPBuildInQAMap"), new String[]{"LOGIN_ID"}, new String[]{"USER_LOGIN_ID"}, Join.LEFT_JOIN);
            Join join = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPCustomQAMap"), new String[]{"LOGIN_ID"}, new String[]{"USER_LOGIN_ID"}, Join.LEFT_JOIN);
            sq.addSelectColumn(new Column(null, "*"));
            sq.addJoin(j);
            sq.addJoin(join);
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            sq.setCriteria(c);
            DataObject o = CommonUtil.getPersistence().get(sq);
            ArrayList registeredPreDefinedQuestionsId = new ArrayList();
            ArrayList noOfMandatory = SQAAuthenticator.getMandatoryCount(policyId);
            int preQues = qaProps.getInt("PRE_DEFINED_QUESTIONS");
            int userQues = qaProps.getInt("USER_DEFINED_QUESTIONS");
            int registeredCustomQuestions = 0;
            if (o.size("SSPBuildInQAMap") > 0) {
                Iterator iterator = o.getRows("SSPBuildInQAMap");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    registeredPreDefinedQuestionsId.add(row.get("QUESTION_ID"));
                }
            }
            if (o.size("SSPCustomQAMap") > 0) {
                registeredCustomQuestions = o.size("SSPCustomQAMap");
            }
            int mandatoryCount = 0;
            for (Object id : noOfMandatory) {
                if (registeredPreDefinedQuestionsId.contains(id)) {
                    ++mandatoryCount;
                    continue;
                }
            }
            // Every mandatory id must be among the answered pool ids, and each count must reach
            // the policy minimum for the result to be TRUE.
            if (noOfMandatory.size() <= mandatoryCount && preQues <= registeredPreDefinedQuestionsId.size() && userQues <= registeredCustomQuestions) {
                 isRegistered = "TRUE";
            } else {
                if (mandatoryCount > 0 || registeredPreDefinedQuestionsId.size() > 0 || registeredCustomQuestions > 0) {
                    isRegistered = "PARTIAL";
                }
                if(isRegistered.equalsIgnoreCase("PARTIAL") && requestObject.optBoolean("IS_NATIVE_APP")) {
                    isRegistered = "TRUE";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRegistered;
    }

    @Override
    public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession)requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
        String attributeAction = requestObject.optString("ACTION");
        boolean isEdit = requestObject.optBoolean("IS_EDIT");
        if( (!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths()) || !isEdit || !attributeAction.equalsIgnoreCase("REMOVE") ) {
            if( requestObject.has("QA_REG_DATA") ) {
                JSONObject result = new JSONObject();
                SQAAuthenticator.validate(enrollmentToken.getPolicyId(), requestObject, result);
                if (result.getString("STATUS").equalsIgnoreCase("SUCCESS")) {
                    SQAAuthenticator.register(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject);
                    responseObject.put("sSTATUS", "SUCCESS");
                    // Success leaves as an ADSSPException with REGISTRATION_SUCCESS after sSTATUS
                    // is set, so callers must treat this exception as the success path. A failed
                    // check sends only the message key back in eSTATUS.
                    throw new ADSSPException("REGISTRATION_SUCCESS");
                } else {
                    responseObject.put("eSTATUS", result.getString("MESSAGE"));
                }
            } else {
                responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID.longValue())).getString("VERIFICATION_ENROLL_COMPONENT"));
                responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID.longValue())).getString("AUTHENTICATOR_ICON_CLASS"));
                responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID.longValue())).getString("AUTHENTICATOR_DISPLAY_NAME"));
                SQAAuthenticator.load(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject ,responseObject);
                responseObject.put("USER_NAME", enrollmentToken.getLoginName());
            }
        } else {
            if (SQAAuthenticator.deleteUserQuestions(enrollmentToken.getLoginId())) {
                responseObject.put("sSTATUS", "Success");
                // Removal success also leaves through an ADSSPException, and eSTATUS Failure is
                // set only when the deletion reports false.
                throw new ADSSPException("SUCCESS");
            }
            responseObject.put("eSTATUS", "Failure");
        }
    }

    @Override
    public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession)requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
        JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
        if( requestObject.has("Ans") ) {
            if (mfaProps.optString("HIDE_CAPTCHA_QA").equals("1") || SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
                JSONObject result = new JSONObject();
                SQAAuthenticator.validateSQA(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject, result);
                if (mfaProps.optBoolean("IS_ANSWERS_VERIFIED")) {
                    mfaProps.put("CURRENT_STATE", "");
                    responseObject.put("sSTATUS", "SUCCESS");
                    // Full verification clears CURRENT_STATE and ends with the
                    // VERIFICATION_SUCCESS exception, so the shared response fields below are not
                    // added in that case.
                    throw new ADSSPException("VERIFICATION_SUCCESS");
                } else if (result.optString("STATUS").equals("FAILURE")) {
                    SelfServiceUtil.addTFAFailureLog(requestObject, mfaProps.optString("OPERATION"), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "adssp.reports.audit_report.user_attempts.type_sqa_login_text", "adssp.login.tfa.audit_invalid_security_answer", 0);
                    responseObject.put("eSTATUS", result.optString("MESSAGE"));
                }
            }
        } else {
            // The lists are built once per session, so reloading the page keeps the same random
            // selection and the one-at-a-time progress.
            if( !mfaProps.has("QUE_SHOW_LIST") ) {
                SQAAuthenticator.setQueList(requestObject);
            }
            responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID.longValue())).getString("VERIFICATION_AUTH_COMPONENT"));
        }
        responseObject.put("HIDE_ANSWER", getQASettings(mfaProps.getLong("POLICY_ID")).get("HIDE_ANSWER"));
        responseObject.put("QUE_SHOW_LIST", mfaProps.optJSONArray("QUE_SHOW_LIST"));
        // The captcha flag is true unless HIDE_CAPTCHA_QA is exactly "1".
        responseObject.put("CAPTCHA", mfaProps.optString("HIDE_CAPTCHA_QA").equals("1") ? false : true);
    }

    @Override
    public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        JSONObject qaProps = SQAAuthenticator.getQASettings(policyId);
        ArrayList queList = SQAAuthenticator.getQuestionDetails(policyId);
        ArrayList usedQues = SQAAuthenticator.getUsedQuestions(policyId);
        Long mandatoryQuestions = Long.valueOf(0L);
        for (int i = 0; i < queList.size(); ++i) {
            JSONObject question = (JSONObject) queList.get(i);
            if (!question.getString("MANDATORY").equalsIgnoreCase("yes")) continue;
            mandatoryQuestions = mandatoryQuestions + 1;
        }
        qaProps.put("MANDATORY_QUESTIONS_COUNT", (Object) mandatoryQuestions);
        responseObject.put("QA_PROPS", (Object) qaProps);
        responseObject.put("QUESTIONS", (Object) queList);
        responseObject.put("USED_QUESTIONS", (Object) usedQues);
    }

    @Override
    public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession)requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
        responseObject.put("ENROLLED_TIME", EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(),(Locale) requestObject.get("LOCALE"),EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.SQA_VERIFICATION_ID)));
        ArrayList questionsList = SQAAuthenticator.getLoginQuestions(enrollmentToken.getLoginId(),requestObject);
        for(JSONObject questions : (ArrayList<JSONObject>)questionsList) {
            questions.put("INDEX", questionsList.indexOf(questions)+1);
        }
        responseObject.put("QUESTIONS_LIST", questionsList);
        responseObject.put("ENROLLED_COUNT",questionsList.size());
    }
}
