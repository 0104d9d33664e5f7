/*
 * Drives the admin steps for bulk-enrolling security answers from an uploaded CSV file. Each
 * public method handles one request: it parses parameters into a JSON object and writes a JSON or
 * text reply. The usual order is: load details, upload and parse the CSV, page through a summary
 * while deselecting users, start enrollment, then poll status and page through failures. The steps
 * share state through the HTTP session under CSV_ENROLLMENT_PROPS and CSV_FAILURE_HASH, and
 * several steps refuse work while CSVEnrollmentHandler reports a run in progress. A separate
 * method writes a sample CSV into the web root.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.configuration.autoenrollment.csv.CSVEnrollmentHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.PaginatedList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no servlet superclass; callers reach the handlers through the shared instance from
 * getInstance.
 */
public class CSVEnrollmentServlet
{
    private static Logger logger = Logger.getLogger(CSVEnrollmentServlet.class.getName());

    /**
     * volatile makes the double-checked lock in getInstance publish a fully constructed object to
     * other threads.
     */
    private static volatile CSVEnrollmentServlet instance;

    static
    {
        instance = null;
    }

    /**
     * The first null check skips locking once the instance exists. The second check, under the
     * class lock, stops two racing threads from each creating an instance.
     */
    public static CSVEnrollmentServlet getInstance()
    {
        if (instance == null)
        {
            synchronized (CSVEnrollmentServlet.class)
            {
                if (instance == null)
                {
                    instance = new CSVEnrollmentServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the data for the first screen: enrollment-enabled policies, the chosen policy, its
     * questions and default question, column and charset choices, and the current run status. On
     * any exception the trace is printed and whatever was already filled is still sent.
     */
    public void getCSVEnrollmentDetails(HttpServletRequest request, HttpServletResponse response)
    {
        final JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            final JSONArray enrollmentEnabledPolicies = PolicyHandler.getAllPoliciesWithEnrollPermission();
            // optLong yields 0 when POLICY_ID is absent or not numeric, so 0 here means no policy
            // was chosen by the caller.
            Long policyId = requestObject.optLong("POLICY_ID");
            // Picks a policy in rising priority: the first listed policy, then any policy whose
            // domain matches the default domain (a later match replaces an earlier one), then the
            // policy equal to getDefaultDomainID, which ends the loop. Example: policies 5, 7
            // (default domain) and 9, with default id 9, gives 9; with default id 3, gives 7.
            if ((policyId == 0) && (enrollmentEnabledPolicies.length() > 0)) {
                policyId = enrollmentEnabledPolicies.getJSONObject(0).optLong("POLICY_ID");
                final Long defaultPolicyId = PolicyHandler.getDefaultDomainID();
                final String defaultDomain = DomainHandler.getDefaultDomain();
                for (int i = 0; i < enrollmentEnabledPolicies.length(); ++i) {
                    if (enrollmentEnabledPolicies.optJSONObject(i).optString("DOMAIN_NAME").equalsIgnoreCase(defaultDomain)) {
                        policyId = enrollmentEnabledPolicies.optJSONObject(i).optLong("POLICY_ID");
                    }
                    if (enrollmentEnabledPolicies.optJSONObject(i).optLong("POLICY_ID") == defaultPolicyId) {
                        policyId = defaultPolicyId;
                        break;
                    }
                }
            }
            responseObject.put("ENROLLMENT_ENABLED_POLICIES", enrollmentEnabledPolicies);
            responseObject.put("POLICY_ID", policyId);
            responseObject.put("OVERWRITE_ENROLLMENT_DATA", requestObject.optBoolean("OVERWRITE_ENROLLMENT_DATA"));
            final List questions = SQAAuthenticator.getQuestionDetails(policyId);
            responseObject.put("QUESTIONS_LIST", questions);
            // An explicit QUESTION_ID from the request wins; otherwise the policy's default
            // question id is sent, converted to a string.
            responseObject.put("QUESTION_ID", requestObject.has("QUESTION_ID") ? requestObject.optString("QUESTION_ID") : SQAAuthenticator.getDefaultQuestionId(policyId).toString());
            // Offers "answer" as the only import column by default.
            responseObject.put("IMPORT_COLUMNS", new JSONArray().put("answer"));
            responseObject.put("SUPPORTED_CHARSETS", CommonUtil.SUPPORTED_CHARSETS);
            responseObject.put("FILE_ENCODING", StandardCharsets.UTF_8.toString());
            // Merges the current run status into the same reply, so the page can tell whether an
            // enrollment is already underway.
            CSVEnrollmentHandler.getStatus(responseObject);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Parses an uploaded CSV into an enrollment property table and keeps it in the session for the
     * summary and start steps. Nothing is parsed while a run is active, and nothing is stored
     * unless POLICY_ID is positive.
     */
    public void processCSV(HttpServletRequest request, HttpServletResponse response) throws JSONException
    {
        final JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            if (!CSVEnrollmentHandler.isRunning()) {
                CommonUtil.parseRequest(request, requestObject);
                if (requestObject.optLong("POLICY_ID") > 0L) {
                    final Long policyId = requestObject.optLong("POLICY_ID");
                    // IMPORT_COLUMNS must be a JSON array string; anything else throws, and the
                    // message is returned in eSTATUS.
                    final JSONArray importColumn = new JSONArray(requestObject.optString("IMPORT_COLUMNS"));
                    final List<String> importColumnList = new ArrayList<String>(CommonUtil.jsonArrayToArrayList(importColumn));
                    final UploadedFileItem uploadedFileItem = ClientUtil.getUploadedItemFromRequest(request, "enrollmentFile");
                    final File csvFile = uploadedFileItem.getUploadedFile();
                    // The uploaded file name goes into the request object passed to
                    // getCSVEnrollmentProps; the summary header later reads CSV_FILE_NAME from the
                    // stored table.
                    requestObject.put("CSV_FILE_NAME", uploadedFileItem.getFileName());
                    final Hashtable<String, Object> enrollmentHash = CSVEnrollmentHandler.getCSVEnrollmentProps(policyId, csvFile, importColumnList, requestObject);
                    // Replaces any table from an earlier upload in this session.
                    request.getSession().setAttribute("CSV_ENROLLMENT_PROPS", enrollmentHash);
                    responseObject.put("SHOW_SUMMARY_VIEW", "true");
                }
                // Dropping the cached failure table makes getEnrollmentResult rebuild it from the
                // next run instead of showing stale results.
                request.getSession().removeAttribute("CSV_FAILURE_HASH");
            }
            else {
                responseObject.put("eSTATUS", "adssp.admin.policies.import_ans.enroll_in_process");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObject.toString());
    }

    /**
     * Returns one page of the parsed CSV plus a header with the policy name and file name. If no
     * table is in the session and no run is active, the reply is an empty JSON object.
     */
    public void getSumaryView(HttpServletRequest request, HttpServletResponse response) throws JSONException
    {
        final JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            // The session is passed inside the request object so the handler can reach it while
            // building the page.
            requestObject.put("SESSION", request.getSession());
            final Hashtable<String, Object> enrollmentHash = (Hashtable<String, Object>)request.getSession().getAttribute("CSV_ENROLLMENT_PROPS");
            if (!CSVEnrollmentHandler.isRunning()) {
                if (enrollmentHash != null) {
                    final PaginatedList<String> paginatedList = (PaginatedList<String>)enrollmentHash.get("CSV_PAGINATED_LIST");
                    final Set<String> unSelectedUsers = (Set<String>)enrollmentHash.get("UN_SELECTED_USERS");
                    // The page is built only when both the paginated list and the deselection set
                    // exist, but the header is still sent from the table.
                    if (paginatedList != null && unSelectedUsers != null) {
                        CSVEnrollmentHandler.getSummaryView(paginatedList, unSelectedUsers, requestObject, responseObject);
                    }
                    final JSONObject headerDetails = new JSONObject();
                    headerDetails.put("POLICY_NAME", PolicyHandler.getPolicyName((Long)enrollmentHash.get("POLICY_ID")));
                    headerDetails.put("CSV_FILE_NAME", enrollmentHash.get("CSV_FILE_NAME"));
                    responseObject.put("HEADER_DETAILS", headerDetails);
                }
            }
            else {
                responseObject.put("eSTATUS", "adssp.admin.policies.import_ans.enroll_in_process");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Applies the final user selection, then launches the enrollment from the session table. The
     * selection is applied even when a run is active; only the launch is refused in that case.
     */
    public void initiateEnrollment(HttpServletRequest request, HttpServletResponse response)
    {
        final JSONObject responseObject = new JSONObject();
        final JSONObject requestObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            final Hashtable<String, Object> enrollmentHash = (Hashtable<String, Object>)request.getSession().getAttribute("CSV_ENROLLMENT_PROPS");
            if (enrollmentHash != null) {
                final Set<String> unSelectedUsers = (Set<String>)enrollmentHash.get("UN_SELECTED_USERS");
                final Map<String, String> failureList = (Map<String, String>)enrollmentHash.get("FAILURE_LIST");
                if (unSelectedUsers != null) {
                    if (!requestObject.optString("USERS").isEmpty()) {
                        // USERS holds a JSON array of selection changes that processUsersSelection
                        // applies to the shared unselected set in place.
                        CSVEnrollmentHandler.processUsersSelection(new JSONArray(requestObject.optString("USERS")), unSelectedUsers);
                    }
                    // The unselected set includes the failed rows, so subtracting them and
                    // comparing with the enrollable count detects that nobody is selected.
                    // Example: 10 enrollable users, 2 failures and 12 unselected gives 12 - 2 =
                    // 10, so the request is rejected.
                    if (unSelectedUsers.size() - failureList.size() == ((Hashtable)enrollmentHash.get("USERS_TO_BE_ENROLLED")).size()) {
                        responseObject.put("eSTATUS", "Please select atleast one user to enroll.");
                        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
                        return;
                    }
                    // Prunes deselected users from the table before it is handed to the run.
                    CSVEnrollmentHandler.removeUnselectedUsers(enrollmentHash, unSelectedUsers);
                }
                if (!CSVEnrollmentHandler.isRunning()) {
                    final Hashtable<String, Hashtable> usersToBeEnrolled = (Hashtable<String, Hashtable>)enrollmentHash.get("USERS_TO_BE_ENROLLED");
                    // A run starts when users remain to enroll or when failure entries exist, even
                    // if the enroll table is empty.
                    if (usersToBeEnrolled != null && (!usersToBeEnrolled.isEmpty() || !failureList.isEmpty())) {
                        CSVEnrollmentHandler.initiateEnrollment(enrollmentHash);
                        CSVEnrollmentHandler.getStatus(responseObject);
                        responseObject.put("sSTATUS", "ENROLLMENT_STARTED");
                        // Removing the table after launch means a repeated request finds no table
                        // and gets an empty reply rather than a second run.
                        request.getSession().removeAttribute("CSV_ENROLLMENT_PROPS");
                    }
                    else {
                        responseObject.put("eSTATUS", "Please select atleast one user to enroll.");
                    }
                }
                else {
                    responseObject.put("eSTATUS", "adssp.admin.policies.import_ans.enroll_in_process");
                }
            }
        }
        catch (Exception e) {
            // Errors are printed here, and the message is returned in eSTATUS as in the other handlers.
            e.printStackTrace();
            try {
                // Falls back to toString so eSTATUS still carries text when the exception has no
                // message.
                responseObject.put("eSTATUS", e.getMessage() != null ? e.getMessage() : e.toString());
            }
            catch (JSONException je) {
                je.printStackTrace();
            }
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Polls the run status only; it has no session or run-state checks.
     */
    public void getStatus(HttpServletRequest request, HttpServletResponse response) throws JSONException
    {
        final JSONObject responseObject = new JSONObject();
        try {
            CSVEnrollmentHandler.getStatus(responseObject);
        }
        catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Returns one page of failed users plus header details for the last run. The failure table is
     * built once and cached in the session, so paging reuses it until processCSV clears it.
     */
    public void getEnrollmentResult(HttpServletRequest request, HttpServletResponse response) throws JSONException
    {
        final JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            requestObject.put("SESSION", request.getSession());
            Hashtable<String, Object> csvFailureHash = (Hashtable<String, Object>)request.getSession().getAttribute("CSV_FAILURE_HASH");
            if (!CSVEnrollmentHandler.isRunning()) {
                if (csvFailureHash == null) {
                    csvFailureHash = new Hashtable<String, Object>();
                    CSVEnrollmentHandler.getFailureProps(csvFailureHash, requestObject);
                    request.getSession().setAttribute("CSV_FAILURE_HASH", csvFailureHash);
                }
                final PaginatedList<String> paginatedList = (PaginatedList<String>)csvFailureHash.get("FAILURE_PAGINATED_LIST");
                final Map<String, String> failedUsers = (Map<String, String>)csvFailureHash.get("FAILED_USERS");
                // The page is built only when both the list and the failed-user map exist, while
                // the header is always sent from the cached table.
                if (paginatedList != null && failedUsers != null) {
                    CSVEnrollmentHandler.getFailureView(failedUsers, paginatedList, requestObject, responseObject);
                }
                final JSONObject headerDetails = new JSONObject();
                headerDetails.put("POLICY_NAME", csvFailureHash.get("POLICY_NAME"));
                headerDetails.put("CSV_FILE_NAME", csvFailureHash.get("CSV_FILE_NAME"));
                headerDetails.put("START_TIME", csvFailureHash.get("START_TIME"));
                headerDetails.put("END_TIME", csvFailureHash.get("END_TIME"));
                headerDetails.put("IMPORT_COLUMNS", csvFailureHash.get("IMPORT_COLUMNS"));
                responseObject.put("HEADER_DETAILS", headerDetails);
            }
            else {
                responseObject.put("eSTATUS", "adssp.admin.policies.import_ans.enroll_in_process");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Writes a sample CSV matching the requested import columns to
     * server.home/webapps/adssp/html/sample.csv and replies with its URL. The file uses the
     * platform file.encoding and is overwritten on every call.
     */
    public void generateSampleCSV(final HttpServletRequest request, final HttpServletResponse response) {
        final JSONObject requestObject = new JSONObject();
        final JSONObject responseObject = new JSONObject();
        final String productHomeDir = System.getProperty("server.home");
        final String filePath = productHomeDir + File.separator + "webapps" + File.separator + "adssp" + File.separator + "html" + File.separator + "sample.csv";
        // The file is opened, and so truncated, before the request is parsed, so a parse failure
        // leaves it empty.
        try (final FileOutputStream fos = new FileOutputStream(filePath);
             final OutputStreamWriter osr = new OutputStreamWriter(fos, System.getProperty("file.encoding"));
             final BufferedWriter out = new BufferedWriter(osr)) {
            CommonUtil.parseRequest(request, requestObject);
            final List<String> importColumns = CommonUtil.jsonArrayToArrayList(new JSONArray(requestObject.optString("IMPORT_COLUMNS")));
            final ArrayList list = this.getSampleCSVText(importColumns);
            for (int i = 0; i < list.size(); ++i) {
                final ArrayList csvArray = (ArrayList)list.get(i);
                // Joins cells with commas and no quoting; this works only because the sample
                // values contain no commas or quotes.
                for (int j = 0; j < csvArray.size(); ++j) {
                    if (j != 0) {
                        out.write(",");
                    }
                    out.write((String)csvArray.get(j));
                }
                out.newLine();
            }
            out.flush();
            // CSV_PATH is set only after a full write, so on failure the reply carries no path.
            responseObject.put("CSV_PATH", request.getContextPath() + "/html/sample.csv");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Produces the header row and two sample rows as lists of cells. sAMAccountName is always
     * first, followed by the requested columns in the fixed order question, answer, mobile, mail,
     * whatever order importColumns uses. Unknown column names are ignored. Example:
     * ["answer","question"] gives "sAMAccountName,question,answer" and then "John,What is your
     * favourite sport?,Football".
     */
    private ArrayList getSampleCSVText(final List<String> importColumns) {
        final ArrayList retList = new ArrayList();
        final String[] nameArray = { "sAMAccountName", "John", "Martin" };
        final String[] questionArray = { "question", "What is your favourite sport?", "What is your favourite color?" };
        final String[] answerArray = { "answer", "Football", "Blue" };
        final String[] mobileArray = { "mobile", "9876543210", "9812345607" };
        final String[] mailArray = { "mail", "john@test.com", "martin.alex@test.com" };
        // An empty column list yields no rows, so the sample file is written empty.
        if (importColumns.size() <= 0) {
            return retList;
        }
        // Index 0 of each array is the header cell, so the loop emits the header row first and
        // then the two samples.
        for (int i = 0; i < nameArray.length; ++i) {
            final ArrayList list = new ArrayList();
            list.add(nameArray[i]);
            if (importColumns.contains("question")) {
                list.add(questionArray[i]);
            }
            if (importColumns.contains("answer")) {
                list.add(answerArray[i]);
            }
            if (importColumns.contains("mobile")) {
                list.add(mobileArray[i]);
            }
            if (importColumns.contains("mail")) {
                list.add(mailArray[i]);
            }
            retList.add(list);
        }
        return retList;
    }
}
