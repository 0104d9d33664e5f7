/*
 * Turns an uploaded CSV into a bulk enrollment job and runs it in the background.
 * getCSVEnrollmentProps checks the header through getHeaderPositions, then groups the rows by user
 * and records the rows that fail, all in one Hashtable. An admin pages, searches and deselects
 * names through getPaginatedList, getSummaryView, processUsersSelection and removeUnselectedUsers,
 * and initiateEnrollment then hands the hash to a CSVEnrollmentThread. isRunning, getStatus and
 * getFailureProps all read one static thread reference, and getStatus and getFailureProps can set
 * it to null.
 */
package com.calvodex.adssp.server.configuration.autoenrollment.csv;

import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.reports.enrollment.EnrollUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.PaginatedList;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSVEnrollmentHandler {

	public static final String SAM_ACCOUNT_NAME = "samAccountName";
	public static final String QUESTION = "question";
	public static final String ANSWER = "answer";
	public static final String MOBILE = "mobile";
	public static final String MAIL = "mail";
	public static final String DUO = "duo";

	/**
	 * Latest run only: initiateEnrollment replaces it, getStatus sets it to null after a run with
	 * no failures, and getFailureProps always sets it to null.
	 */
	private static CSVEnrollmentThread enrollmentThread;

	/**
	 * importColumns must be a mutable list of lowercase names, because samaccountname is added
	 * here and removed again before return. The result maps USERS_TO_BE_ENROLLED (lowercased name
	 * to a list of row hashes), FAILURE_LIST (key to message), the paginated name list and
	 * settings taken from enrollmentProps.
	 */
	public static Hashtable<String, Object> getCSVEnrollmentProps(Long policyId, File file, List<String> importColumns, JSONObject enrollmentProps) throws Exception {

		// The key column is needed in every file, so it is added to the expected header even when
		// the caller did not choose it.
		if (!importColumns.contains(SAM_ACCOUNT_NAME.toLowerCase())) {
			importColumns.add(SAM_ACCOUNT_NAME.toLowerCase());
		}
		Hashtable csvList = EnrollUtil.getListFromCSV(file, enrollmentProps.optString("FILE_ENCODING", StandardCharsets.UTF_8.toString()), false, 0);
		Vector headerVector = (Vector) csvList.get("HeaderVector");
		List<Vector> csvBody = (List<Vector>) csvList.get("CsvList");

		// "duo" is an option with no CSV column, so it is not counted. For example, [answer, duo,
		// samaccountname] has size 3 but expects 2 cells per row.
		int importColumnSize = importColumns.contains("duo") ? importColumns.size() - 1 : importColumns.size();

		Hashtable<String, Integer> positionHash = getHeaderPositions(headerVector, csvBody, importColumns, importColumnSize);

		// Positions of columns that were not chosen are null. The ternaries below read them only
		// when the column was chosen, since unboxing a null would throw.
		Integer samAccountName_Pos = positionHash.get(SAM_ACCOUNT_NAME.toLowerCase() + "_pos");
		Integer question_Pos = positionHash.get(QUESTION + "_pos");
		Integer answer_Pos = positionHash.get(ANSWER + "_pos");
		Integer mail_Pos = positionHash.get(MAIL + "_pos");
		Integer mobile_Pos = positionHash.get(MOBILE + "_pos");

		String domainName = com.calvodex.adssp.server.domain.DomainHandler.getDomainNameFromPolicyId(policyId);
		Hashtable userEnrollmentData = null;
		ArrayList userEnrollmentDataList = null;
		Hashtable<String, ArrayList> usersToBeEnrolled = new Hashtable<String, ArrayList>();
		Map<String, String> failureList = new HashMap<String, String>();
		int failedRowCount = 0;
		// A row that throws is printed and recorded in failureList under the row's text.
		for (Vector csvBodyRow : csvBody) {
			try {
				// A row of the wrong length is counted before the key cell is read. If that read
				// throws because the row is too short, the catch does not count it a second time.
				if (csvBodyRow.size() != importColumnSize) {
					failedRowCount++;
					failureList.put(csvBodyRow.get(samAccountName_Pos).toString(), "You might have missed some values in the CSV file.");
					continue;
				}
				// Names are lowercased, so "JDoe" and "jdoe" rows both go under "jdoe" and add two
				// entries to one list. Failure keys are not lowercased.
				String name = csvBodyRow.get(samAccountName_Pos).toString().toLowerCase();
				userEnrollmentData = new Hashtable();
				userEnrollmentData.put("NAME", name);
				userEnrollmentData.put("QUESTION", importColumns.contains(QUESTION) ? csvBodyRow.get(question_Pos) : "-");
				// One question id from the request is applied to every row. It is 0 when absent.
				userEnrollmentData.put("QUESTION_ID", enrollmentProps.optLong("QUESTION_ID"));
				userEnrollmentData.put("ANSWER", importColumns.contains(ANSWER) ? csvBodyRow.get(answer_Pos) : "-");
				userEnrollmentData.put("MOBILE", importColumns.contains(MOBILE) ? csvBodyRow.get(mobile_Pos) : "-");
				userEnrollmentData.put("MAIL", importColumns.contains(MAIL) ? csvBodyRow.get(mail_Pos) : "-");
				userEnrollmentData.put("DOMAIN_NAME", domainName);
				userEnrollmentData.put("ENROLL_DUO", importColumns.contains("duo"));

				userEnrollmentDataList = new ArrayList();
				// A repeated name adds to its existing list instead of replacing it.
				if (usersToBeEnrolled.containsKey(name)) {
					userEnrollmentDataList = usersToBeEnrolled.get(name);
				}
				userEnrollmentDataList.add(userEnrollmentData);
				usersToBeEnrolled.put(name, userEnrollmentDataList);

			} catch (Exception e) {
				e.printStackTrace();
				if (csvBodyRow.size() == importColumnSize) {
					failedRowCount++;
				}
				failureList.put(csvBodyRow.toString(), "You might have missed some values in the CSV file.");
			}
		}
		// This fires when every row failed, counted per row rather than per distinct name.
		if (failedRowCount == csvBody.size()) {
			throw new Exception("adssp.admin.policies.import_ans.improper_file");
		}

		Hashtable<String, Object> enrollmentHash = new Hashtable<String, Object>();
		enrollmentHash.put("USERS_TO_BE_ENROLLED", usersToBeEnrolled);
		enrollmentHash.put("FAILURE_LIST", failureList);
		enrollmentHash.put("CSV_FILE_NAME", enrollmentProps.optString("CSV_FILE_NAME"));
		enrollmentHash.put("POLICY_ID", policyId);
		enrollmentHash.put("IS_OVERWRITE", enrollmentProps.optBoolean("OVERWRITE_ENROLLMENT_DATA"));
		enrollmentHash.put("UN_SELECTED_USERS", new HashSet<String>());
		// Needs USERS_TO_BE_ENROLLED and FAILURE_LIST to be stored first, because getPaginatedList
		// reads them from this hash.
		enrollmentHash.put("CSV_PAGINATED_LIST", getPaginatedList(enrollmentHash));
		enrollmentHash.put("IMPORT_COLUMNS", importColumns);
		// IMPORT_COLUMNS holds this same list object, so after this removal the stored list and
		// the caller's list both lack samaccountname.
		importColumns.remove(SAM_ACCOUNT_NAME.toLowerCase());
		return enrollmentHash;
	}

	/**
	 * Checks in order: rows exist, a header exists, the cell count matches, each header is a
	 * chosen column (case-insensitive), no header repeats, and the key column is present. It
	 * returns "<lowercase header>_pos" to index, e.g. [SamAccountName, Answer] gives
	 * samaccountname_pos=0 and answer_pos=1. The last check catches a header such as [answer, duo]
	 * for columns [answer, duo, samaccountname], which passes the count and membership checks. The
	 * exception messages are resource keys.
	 */
	public static Hashtable<String, Integer> getHeaderPositions(Vector headerVector, List<Vector> csvBody, List<String> importColumns, int importColumnSize) throws Exception {

		Hashtable<String, Integer> positionHash = new Hashtable<String, Integer>();
		if (csvBody.size() == 0) {
			throw new Exception("adssp.admin.policies.import_ans.file_no_content");
		}
		if (headerVector.size() == 0) {
			throw new Exception("adssp.admin.policies.import_ans.provide_header");
		}
		if (importColumnSize != headerVector.size()) {
			throw new Exception("adssp.admin.policies.import_ans.mismatch_option");
		}
		String headerString;
		for (int i = 0; i < headerVector.size(); i++) {
			headerString = (String) headerVector.get(i);
			if (!importColumns.contains(headerString.toLowerCase())) {
				throw new Exception("adssp.admin.policies.import_ans.mismatch_option");
			}
			if (positionHash.containsKey(headerString.toLowerCase() + "_pos")) {
				throw new Exception("adssp.admin.policies.import_ans.provide_header");
			}
			positionHash.put(headerString.toLowerCase() + "_pos", i);
		}
		if (!positionHash.containsKey(SAM_ACCOUNT_NAME.toLowerCase() + "_pos")) {
			throw new Exception("adssp.admin.policies.import_ans.provide_header");
		}
		return positionHash;
	}

	public static boolean isRunning() {
		return enrollmentThread != null && enrollmentThread.isAlive();
	}

	/**
	 * Writes CSV_ENROLLMENT_STATUS only while a thread reference exists. The object is attached
	 * first and filled in afterwards. COMPLETED_USERS is enrolled plus failed, e.g. 7 + 3 = 10.
	 * While the run is going on there is no ICON_STYLE. Once it has finished, zero failures means
	 * success (even with zero total users), failures equal to the total means all failed, and
	 * anything else is a partial result.
	 */
	public static void getStatus(JSONObject responseObject) {
		JSONObject status = new JSONObject();

		try {
			if (enrollmentThread != null) {

				String alertStyle = "status-alert-danger";
				String statusMsg = "";

				responseObject.put("CSV_ENROLLMENT_STATUS", status);

				if (isRunning()) {
					statusMsg = "adssp.configuration.auto_enroll.progress.running";
					status.put("IS_RUNNING", true);
					alertStyle = "status-alert-info";
				}

				int totalUsers = enrollmentThread.getTotalUsers();
				int failedUsers = enrollmentThread.getFailedUsersCount();
				Long enrolledUsers = enrollmentThread.getEnrolledUsersCount();

				if (!status.optBoolean("IS_RUNNING")) {
					String iconStyle = "icn-cross";
					if (failedUsers == 0) {
						alertStyle = "status-alert-success";
						statusMsg = "adssp.admin.policies.import_ans.auto_enroll_success";
						iconStyle = "icn-success";
						// Dropping the thread after success means the success status is reported
						// once. Later calls write no status.
						enrollmentThread.clear();
						enrollmentThread = null;
					} else if (failedUsers == totalUsers) {
						statusMsg = "adssp.admin.policies.import_ans.auto_enroll_failed_all_users";
					} else {
						statusMsg = "adssp.admin.policies.import_ans.auto_enroll_failed_all_users_some_users";
					}
					status.put("ICON_STYLE", iconStyle);
				}

				status.put("TOTAL_USERS", totalUsers);
				status.put("COMPLETED_USERS", enrolledUsers + failedUsers);
				status.put("FAILED_USERS", failedUsers);
				status.put("STATUS_MESSAGE", statusMsg);
				status.put("ALERT_STYLE", alertStyle);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorted union of names queued for enrollment and failure keys. A failure key may be a raw
	 * name or the text of a whole row.
	 */
	public static PaginatedList<String> getPaginatedList(Hashtable<String, Object> enrollmentHash) {
		Hashtable<String, Hashtable> usersToBeEnrolled = (Hashtable<String, Hashtable>) enrollmentHash.get("USERS_TO_BE_ENROLLED");
		Map<String, String> failureList = (HashMap<String, String>) enrollmentHash.get("FAILURE_LIST");

		List<String> users = new ArrayList<>(usersToBeEnrolled.keySet());
		List<String> failedUsers = new ArrayList<String>(failureList.keySet());
		users.addAll(failedUsers);
		Collections.sort(users);
		return new PaginatedList<String>(users);
	}

	/**
	 * Applies or clears the search, then paginates. Selection changes and the per-user rows are
	 * handled only when the request carries a SESSION. unSelectedUsers is changed in place, so
	 * choices persist across pages. Every name counts as selected until it is added to that set.
	 */
	public static void getSummaryView(PaginatedList<String> paginatedList, Set<String> unSelectedUsers, JSONObject requestObject, JSONObject responseObject) throws JSONException {
		String searchString = requestObject.optString("SEARCH_STRING").trim();
		JSONObject reportSettings = new JSONObject();
		if (!searchString.isEmpty()) {
			paginatedList.searchList(searchString);
			reportSettings.put("SEARCH_STRING", searchString);
		} else {
			paginatedList.clearSearch();
		}

		PaginatedList.doPaginate(paginatedList, requestObject);
		reportSettings.put("NAVIGATION_PARAMS", PaginatedList.getNavigationParams(paginatedList));
		responseObject.put("REPORT_SETTINGS", reportSettings);
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		if (session != null) {
			if (!requestObject.optString("USERS").isEmpty()) {
				processUsersSelection(new JSONArray(requestObject.optString("USERS")), unSelectedUsers);
			}

			JSONArray users = new JSONArray();
			JSONObject userObject;
			for (String userName : paginatedList.getListForCurrentPage()) {
				userObject = new JSONObject();
				userObject.put("NAME", userName);
				userObject.put("IS_SELECTED", !unSelectedUsers.contains(userName));
				users.put(userObject);
			}
			responseObject.put("USERS", users);
		}
	}

	/**
	 * Each element is expected to be an object with NAME and IS_SELECTED. A missing IS_SELECTED is
	 * read as false, so that name is deselected.
	 */
	public static void processUsersSelection(JSONArray users, Set<String> unSelectedUsers) {
		JSONObject user;
		for (int i = 0; i < users.length(); i++) {
			user = users.optJSONObject(i);
			if (user.optBoolean("IS_SELECTED")) {
				unSelectedUsers.remove(user.optString("NAME"));
			} else {
				unSelectedUsers.add(user.optString("NAME"));
			}
		}
	}

	/**
	 * Deletes each deselected name from both maps in place, so the enrollment hash the thread
	 * later receives leaves those users out. A null or empty set changes nothing.
	 */
	public static void removeUnselectedUsers(Hashtable<String, Object> enrollmentHash, Set<String> unSelectedUsers) {
		Hashtable<String, Hashtable> usersToBeEnrolled = (Hashtable<String, Hashtable>) enrollmentHash.get("USERS_TO_BE_ENROLLED");
		Map<String, String> failureList = (HashMap<String, String>) enrollmentHash.get("FAILURE_LIST");
		List<String> failedUsers = new ArrayList<String>(failureList.keySet());

		if (unSelectedUsers != null && !unSelectedUsers.isEmpty()) {
			for (String user : unSelectedUsers) {
				failureList.remove(user);
				usersToBeEnrolled.remove(user);
			}
		}
	}

	/**
	 * Calls clear on the previous run's thread before replacing the reference and starting the new
	 * run.
	 */
	public static void initiateEnrollment(Hashtable<String, Object> enrollmentHash) throws Exception {
		if (enrollmentThread != null) {
			enrollmentThread.clear();
		}
		enrollmentThread = new CSVEnrollmentThread(enrollmentHash);
		enrollmentThread.start();
	}

	/**
	 * Fills failureHash only when the last run had failures. The thread reference is cleared in
	 * every case, so status and failure details for that run cannot be read again.
	 */
	public static void getFailureProps(Hashtable<String, Object> failureHash, JSONObject requestObject) {
		if (enrollmentThread != null && enrollmentThread.getFailedUsersCount() > 0) {
			failureHash.put("FAILURE_PAGINATED_LIST", new PaginatedList<String>(new ArrayList<String>(enrollmentThread.getFailedUsers().keySet())));
			failureHash.put("POLICY_NAME", PolicyHandler.getPolicyName(enrollmentThread.getPolicyId()));
			failureHash.put("START_TIME", TimeZoneUtil.getTimeInCustomFormat(enrollmentThread.getStartTime(), requestObject));
			failureHash.put("END_TIME", TimeZoneUtil.getTimeInCustomFormat(enrollmentThread.getEndTime(), requestObject));
			failureHash.put("CSV_FILE_NAME", enrollmentThread.getFileName());
			failureHash.put("IMPORT_COLUMNS", enrollmentThread.getImportColumns());
			failureHash.put("FAILED_USERS", enrollmentThread.getFailedUsers());
		}
		enrollmentThread = null;
	}

	/**
	 * Same search and paging as the summary view, but with no session check. Each name on the
	 * current page is paired with its message from failedUsers, which is null if the name is not
	 * in that map.
	 */
	public static void getFailureView(Map<String, String> failedUsers, PaginatedList<String> paginatedList, JSONObject requestObject, JSONObject responseObject) throws JSONException {
		String searchString = requestObject.optString("SEARCH_STRING").trim();
		JSONObject reportSettings = new JSONObject();
		if (!searchString.isEmpty()) {
			paginatedList.searchList(searchString);
			reportSettings.put("SEARCH_STRING", searchString);
		} else {
			paginatedList.clearSearch();
		}

		PaginatedList.doPaginate(paginatedList, requestObject);
		reportSettings.put("NAVIGATION_PARAMS", PaginatedList.getNavigationParams(paginatedList));
		responseObject.put("REPORT_SETTINGS", reportSettings);

		JSONArray users = new JSONArray();
		JSONObject userObject;
		for (String userName : paginatedList.getListForCurrentPage()) {
			userObject = new JSONObject();
			userObject.put("NAME", userName);
			userObject.put("FAILURE_MESSAGE", failedUsers.get(userName));
			users.put(userObject);
		}
		responseObject.put("USERS", users);
	}
}
