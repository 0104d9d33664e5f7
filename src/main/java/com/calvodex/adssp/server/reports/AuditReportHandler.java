/*
 * Builds the data behind the audit reports. It turns a request JSON into query parameters for
 * AuditAPI, builds each report's column list from the parallel AuditMgmtUtil arrays, and reads the
 * history of previous attempts straight from the database. The request-driven getAuditData works
 * out paging, sorting, search text, domain and OU scope and the audit period, then calls
 * AuditAPI.getInstance().getAuditLogs and adds the column list and time range to its result.
 * constructCondition and generateReportQuery turn a filter bitmask into SQL fragments.
 * checkForBackUp hands a table to MoveRecreateTableHandler once it is large enough. getAuditData,
 * getPreviousAttempts and checkForBackUp catch every exception, print it, and return whatever they
 * had built.
 */
package com.calvodex.adssp.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.db.api.QueryGeneratorFactory;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.querygenerator.AuditQueryGenerator;
import com.calvodex.adssp.server.reports.tableoperations.MoveRecreateTableHandler;
import com.calvodex.adssp.server.reports.util.AuditTimeUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditReportHandler {
	/**
	 * Returns an empty JSONObject when REPORT_ID is absent or any step throws. The export flag
	 * changes only the sort fallback, and it is passed on as EXPORT.
	 */
	public static JSONObject getAuditData(JSONObject requestObject, Boolean export) {
		JSONObject auditData = new JSONObject();
		try {

			String reportId = requestObject.optString("REPORT_ID", null);
			if (reportId != null) {
				// Getting all the needed parameters from the requestObject
				JSONArray columnList = getServerColumnList(reportId);
				String startIndexStr = requestObject.optString("FROM_INDEX", null);
				String numOfObjectsStr = requestObject.optString("RANGE", null);
				String ascending = requestObject.optString("IS_ASCENDING", "true");
				String sortColumn = "TIME";
				JSONObject sortingProp = new JSONObject();
				// A SORT_COLUMN_ATTRIB_ID of "-1" means no explicit sort, so the TIME column is
				// looked up by name instead. A non-numeric value makes parseInt throw, which the
				// outer catch turns into an empty result.
				if ((requestObject.has("SORT_COLUMN_ATTRIB_ID")) && (Integer.parseInt(requestObject.getString("SORT_COLUMN_ATTRIB_ID")) != -1)) {
					sortColumn = requestObject.getString("SORT_COLUMN_ATTRIB_ID");
					sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_ID", sortColumn);
				} else {
					sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_COLUMN_NAME", sortColumn);
				}
				// Whichever branch ran, the sort key becomes the matched column's
				// ATTRIB_COLUMN_NAME, so a UI attribute id is replaced by the column name the
				// query uses.
				sortColumn = sortingProp.getString("ATTRIB_COLUMN_NAME");
				// The HOST_WITH_IP column is sorted on HOST.
				if (sortColumn.equalsIgnoreCase("HOST_WITH_IP")) {
					sortColumn = "HOST";
				}
				// For exports, a sort on NO_OF_ATTEMPT falls back to TIME.
				if ((export) && (sortColumn.equalsIgnoreCase("NO_OF_ATTEMPT"))) {
					sortColumn = "TIME";
				}
				StringBuffer action = ReportUtil.getAuditName(reportId);
				String searchString =  StringUtil.htmlUnescape(requestObject.optString("SEARCH_CRITERIA", null));
				int startIndex = 0;

				// Defaults are the first row and 25 rows. FROM_INDEX arrives 1-based, so "26"
				// gives startIndex 25.
				int numOfObjects = 25;
				if (startIndexStr != null) {
					startIndex = Integer.parseInt(startIndexStr) - 1;
				}
				if (numOfObjectsStr != null) {
					numOfObjects = Integer.parseInt(numOfObjectsStr);
				}
				// Any value other than a case-insensitive "false", including garbage, is treated
				// as ascending.
				ascending = "false".equalsIgnoreCase(ascending) ? "false" : "true";
				// optString without a default yields "" when FILTER_ARRAY is missing, so
				// FILTER_ARRAY is never null here.
				String filters = requestObject.optString("FILTER_ARRAY");
				JSONObject queryInputParamsJSON = new JSONObject();
				// A non-empty DOMAIN_NAME in the request takes precedence. Otherwise
				// ReportUtil.fillDomainDetails works out the domain and OU list.
				if (requestObject.has("DOMAIN_NAME") && (requestObject.get("DOMAIN_NAME") != null) && (!("".equals(requestObject.get("DOMAIN_NAME")))))
				{
					queryInputParamsJSON.put("DOMAIN_NAME", requestObject.optString("DOMAIN_NAME", null));
					// OU_LIST must hold a JSON array as a string. When it is empty or missing, the
					// OUs mapped to the logged-in user for this report and domain are used
					// instead.
					JSONArray ouArr = requestObject.has("OU_LIST") ? new JSONArray(requestObject.getString("OU_LIST")) : new JSONArray();
					if ((ouArr == null) || (ouArr.length() <= 0)) {
						List<String> ouList = new ArrayList<String>();
						Long loginId = AuthUtil.getUserCredential().getLoginId();
						ouList = ReportHandler.getUserVsReportOUMapping(loginId, requestObject.optInt("REPORT_ID"),
								requestObject.optString("DOMAIN_NAME"));
						queryInputParamsJSON.put("OULIST", ouList);
					} else {
						queryInputParamsJSON.put("OULIST", ouArr);
					}
				} else {
					JSONObject domainDetails = new JSONObject();
					ReportUtil.fillDomainDetails(requestObject, domainDetails);
					queryInputParamsJSON.put("DOMAIN_NAME", domainDetails.optString("DOMAIN_NAME", null));
					queryInputParamsJSON.put("OULIST", domainDetails.optJSONArray("OU_LIST"));
				}

				queryInputParamsJSON.put("REPORT_ID", reportId);
				queryInputParamsJSON.put("SORT_COLUMN", sortColumn);
				queryInputParamsJSON.put("SEARCH_STRING", searchString);
				queryInputParamsJSON.put("FILTER_ARRAY", filters);
				queryInputParamsJSON.put("ASCENDING", Boolean.valueOf(ascending));
				queryInputParamsJSON.put("EXPORT", export);
				queryInputParamsJSON.put("START_INDEX", startIndex);
				// END_INDEX carries the page size rather than an end position. FROM_INDEX "26"
				// with RANGE "25" gives START_INDEX 25 and END_INDEX 25.
				queryInputParamsJSON.put("END_INDEX", numOfObjects);

				if (action != null) {
					queryInputParamsJSON.put("AUDIT_TYPE", action);
				}

				// The FROM_TIME and TO_TIME copied into the result below are read back from
				// queryInputParamsJSON after this call.
				AuditTimeUtil.getAuditPeriod(requestObject, queryInputParamsJSON);

				String[] queryCols = getQueryCols(reportId);

				getListOfColumnDispNames(reportId);
				// Report 111 reads USER_ATTEMPTS and report 110 reads NOTIFICATION, counting
				// SENT_COUNT instead of NO_OF_ATTEMPT. Every other id reads SSP_ACTION.
				String categoryType = reportId.equals("111") ? "USER_ATTEMPTS" : reportId.equals("110") ? "NOTIFICATION" : "SSP_ACTION";
				String noOfTimesPerObj = reportId.equals("110") ? "SENT_COUNT" : "NO_OF_ATTEMPT";

				// The ReportUtil version marks the searched columns before the list is placed in
				// the query parameters, so the query and the returned COLUMN_LIST share the same
				// objects.
				ReportUtil.setSearchCriteriaInColumnList(searchString, columnList);
				queryInputParamsJSON.put("COLUMN_LIST", columnList);

				auditData = AuditAPI.getInstance().getAuditLogs(categoryType, queryInputParamsJSON, queryCols, noOfTimesPerObj, requestObject);

				auditData.put("COLUMN_LIST", columnList);
				auditData.put("START_TIME", queryInputParamsJSON.get("FROM_TIME"));
				auditData.put("END_TIME", queryInputParamsJSON.get("TO_TIME"));

				// Reports the resolved sort column back by attribute id, so the client can
				// highlight it even when it did not send one.
				auditData.put("SORT_COLUMN_ATTRIB_ID", sortingProp.getInt("ATTRIB_ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return auditData;
	}

	/**
	 * searchString has the form "COL=value||COL2=value2" and is split on the literal "||". Each
	 * pair is split on its first "=" only, so "NAME=a=b" sets SEARCH_STRING "a=b" on every column
	 * whose COLUMN_NAME equals NAME, ignoring case. A later pair for the same column overwrites an
	 * earlier one, and a null or empty string changes nothing.
	 */
	public static void setSearchCriteriaInColumnList(String searchString, JSONArray columnList) throws JSONException {
		if ((searchString != null) && (searchString.length() > 0)) {
			String[] splittedStr = searchString.split(Pattern.quote("||"));
			for (String param : splittedStr) {
				String[] arr = param.split("=", 2);
				for (int i = 0; i < columnList.length(); i++) {
					JSONObject column = columnList.optJSONObject(i);
					if (column.optString("COLUMN_NAME").equalsIgnoreCase(arr[0])) {
						column.put("SEARCH_STRING", arr[1]);
					}
				}
			}
		}
	}

	/**
	 * Variant driven by a caller-supplied props object. It overwrites SORT_COLUMN, SEARCH_STRING
	 * and ASCENDING in that object, so results are always newest first with no search text. It
	 * also copies OU_LIST to the OULIST key that getAuditLogs reads, and uses the four-argument
	 * getAuditLogs without a request.
	 */
	public static JSONObject getAuditData(String reportId, JSONObject props) {
		JSONObject resultHash = new JSONObject();
		try {
			StringBuffer action = ReportUtil.getAuditName(reportId);
			// The default filter comes from AuditMgmtUtil, not from the private getDefAuditFilter
			// in this class, and it is only set when non-null.
			String filter = AuditMgmtUtil.getInstance().getDefAuditFilter(reportId);

			props.put("SORT_COLUMN", "TIME");
			props.put("SEARCH_STRING", "");
			props.put("ASCENDING", Boolean.valueOf(false));

			if (filter != null) {
				props.put("FILTER", filter);
			}
			if (action != null) {
				props.put("AUDIT_TYPE", action);
			}

			if ((props.has("OU_LIST")) && (props.get("OU_LIST") != null)) {
				props.put("OULIST", props.get("OU_LIST"));
			}

			String[] queryCols = getQueryCols(reportId);

			String categoryType = reportId.equals("111") ? "USER_ATTEMPTS" : reportId.equals("110") ? "NOTIFICATION" : "SSP_ACTION";
			String noOfTimesPerObj = reportId.equals("110") ? "SENT_COUNT" : "NO_OF_ATTEMPT";

			resultHash = AuditAPI.getInstance().getAuditLogs(categoryType, props, queryCols, noOfTimesPerObj);
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		return resultHash;
	}

	/**
	 * Runs the previous-attempts query that the AuditQueryGenerator builds from props and
	 * reportType. Each row becomes a JSON element with a formatted TIME, an ERROR_MESSAGE that is
	 * either a resource key or localized text, a STATUS, and a 1-based S_NO. An empty array is
	 * returned when nothing matches or the query fails.
	 */
	public static JSONArray getPreviousAttempts(Properties props, String reportType, JSONObject requestObject)
	{
		Connection connection = null;
		Statement preStatement = null;
		ResultSet rs = null;

		JSONArray previousAttemptsArray = new JSONArray();

		try {
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			new QueryGeneratorFactory();
			AuditQueryGenerator qgObj = QueryGeneratorFactory.getInstance();

			String preAtmtQry = qgObj.getPreviousAttemptQuery(props, reportType);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			preStatement = connection.createStatement();

			rs = QueryUtil.executeQuery("Getting value from tables", preStatement, preAtmtQry, Boolean.valueOf(false));

			String statusInt = "";
			String status = "";
			int i = 0;

			while (rs.next()) {
				JSONObject element = new JSONObject();

				// The stored epoch value is formatted with the time zone and format settings
				// carried in requestObject.
				element.put("TIME", TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(rs.getLong("TIME")), requestObject));

				// With no stored message, the outcome comes from the STATUS column. Outside
				// NOTIFICATION reports, STATUS "0" gives the failed key. Notification rows without
				// a message are always the success key.
				if (rs.getString("ERROR_MESSAGE") == null) {
					status = "adssp.common.text.success";
					if ((!reportType.equalsIgnoreCase("NOTIFICATION")) && 
							(rs.getString("STATUS").equals("0"))) {
						status = "adssp.common.text.failed";
					}
					element.put("ERROR_MESSAGE", status);
				} else {
					// The no-such-account key is reported as invalid user. Every key except the
					// three outcome keys is replaced by its localized text from the bundle, so
					// ERROR_MESSAGE holds a key for those three and display text otherwise.
					status = rs.getString("ERROR_MESSAGE");
					if (status.equalsIgnoreCase("adssp.login.common.error.no_such_account_for_choosen_domain")) {
						status = "adssp.login.error.invalid_user";
					}
					if ((!status.equals("adssp.common.text.success")) && (!status.equals("adssp.common.text.failed"))
							&& (!status.equals("ads.push_notification.pn_sent_success_txt"))) {
						status = rb.getString(status);
					}
					element.put("ERROR_MESSAGE", status);
				}

				if (!reportType.equalsIgnoreCase("NOTIFICATION")) {
					element.put("STATUS", rs.getString("STATUS"));
				} else {
					// Notifications have no usable STATUS column, so it is derived from the
					// message. "1" is set only for the success or push-sent keys, and any
					// localized failure text gives "0".
					statusInt = "0";
					if ((status.equals("adssp.common.text.success")) || (status.equals("ads.push_notification.pn_sent_success_txt"))) {
						statusInt = "1";
					}

					element.put("STATUS", statusInt);
				}

				// S_NO counts from 1, while put(i++) writes at index i before incrementing,
				// keeping the array dense and ordered as the ResultSet returned rows.
				element.put("S_NO", i + 1);
				previousAttemptsArray.put(i++, element);
			}
		}
		catch (Exception queryException)
		{
			queryException.printStackTrace();
		}
		finally
		{
			// Each close sits in its own try, so a failure closing the connection still lets the
			// ResultSet and Statement be closed.
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (Exception closeConnectionException) {
				closeConnectionException.printStackTrace();
			}
			try {
				if (rs != null)
					rs.close();
			}
			catch (Exception closeResultSetException) {
				closeResultSetException.printStackTrace();
			}
			try {
				if (preStatement != null)
					preStatement.close();
			}
			catch (Exception closeStatementException)
			{
				closeStatementException.printStackTrace();
			}
		}

		return previousAttemptsArray;
	}

	/**
	 * Report 111 gets the user-attempts display keys. Every other id gets the notification keys.
	 */
	private static String[] getListOfColumnDispNames(String reportId)
	{
		String[] USER_ATTEMPTS_UI_COLUMNS_DISP = { "adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.time", "adssp.reports.common.text.audit_from_adress", "adssp.common.text.domain_name", "adssp.reports.audit_report.total_attempt", "adssp.common.text.type", "adssp.reports.common.text.status" };

		String[] NOTIFY_UI_COLUMNS_DISP = { "adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.audit_sent_on", "adssp.reports.audit_rep.column.action_name", "adssp.reports.audit_rep.column.notify_type", "adssp.common.text.domain_name", "adssp.reports.notify_audit_rep.column.count", "adssp.common.text.delivery_status" };

		if (reportId.equals("111")) {
			return USER_ATTEMPTS_UI_COLUMNS_DISP;
		}

		return NOTIFY_UI_COLUMNS_DISP;
	}

	/**
	 * Builds one descriptor per column of the first report family whose id set contains reportId,
	 * checked in the order written. An unknown id yields an empty array. The arrays of a family
	 * are read by the same index, so each must be at least as long as its UI_COLUMNS array.
	 * SHOW_SEARCH and IS_FILTER_COLUMN are true when the column name appears in the family's
	 * search or filter list.
	 */
	private static JSONArray getServerColumnList(String reportId) throws JSONException {
		JSONArray columnList = new JSONArray();
		if (AuditMgmtUtil.RP_REPORT_IDS.contains(reportId)) {
			for (int i = 0; i < AuditMgmtUtil.RP_UI_COLUMNS.length; i++) {
				JSONObject columnObj = new JSONObject();
				columnObj.put("ATTRIB_ID", AuditMgmtUtil.RP_UI_COLUMNS_ID[i]);
				columnObj.put("ATTRIB_DISP_NAME", AuditMgmtUtil.RP_UI_COLUMNS_DISP[i]);
				columnObj.put("ATTRIB_COLUMN_NAME", AuditMgmtUtil.RP_UI_COLUMNS[i]);
				columnObj.put("COLUMN_TYPE", AuditMgmtUtil.RP_UI_FILTER_COLUMNS_TYPES[i]);
				columnObj.put("SHOW_SEARCH", Arrays.asList(AuditMgmtUtil.RP_UI_SEARCH_COLUMNS).contains(AuditMgmtUtil.RP_UI_COLUMNS[i]));
				columnObj.put("IS_FILTER_COLUMN", Arrays.asList(AuditMgmtUtil.RP_UI_FILTER_COLUMNS).contains(AuditMgmtUtil.RP_UI_COLUMNS[i]));
				columnObj.put("IS_SORTABLE", AuditMgmtUtil.RP_UI_SORT_COLUMNS[i]);
				columnObj.put("IS_VISIBLE", AuditMgmtUtil.RP_UI_VISIBLE_COLUMNS[i]);

				columnList.put(columnObj);
			}
		} else if (AuditMgmtUtil.UA_REPORT_IDS.contains(reportId)) {
			for (int i = 0; i < AuditMgmtUtil.UA_UI_COLUMNS.length; i++) {
				JSONObject columnObj = new JSONObject();
				columnObj.put("ATTRIB_ID", AuditMgmtUtil.UA_UI_COLUMNS_ID[i]);
				columnObj.put("ATTRIB_DISP_NAME", AuditMgmtUtil.UA_UI_COLUMNS_DISP[i]);
				columnObj.put("ATTRIB_COLUMN_NAME", AuditMgmtUtil.UA_UI_COLUMNS[i]);
				columnObj.put("COLUMN_TYPE", AuditMgmtUtil.UA_UI_FILTER_COLUMNS_TYPES[i]);
				columnObj.put("SHOW_SEARCH", Arrays.asList(AuditMgmtUtil.UA_UI_SEARCH_COLUMNS).contains(AuditMgmtUtil.UA_UI_COLUMNS[i]));
				columnObj.put("IS_FILTER_COLUMN", Arrays.asList(AuditMgmtUtil.UA_UI_FILTER_COLUMNS).contains(AuditMgmtUtil.UA_UI_COLUMNS[i]));
				columnObj.put("IS_SORTABLE", AuditMgmtUtil.UA_UI_SORT_COLUMNS[i]);
				columnObj.put("IS_VISIBLE", AuditMgmtUtil.UA_UI_VISIBLE_COLUMNS[i]);

				columnList.put(columnObj);
			}
		} else if (AuditMgmtUtil.MISC_REPORT_IDS.contains(reportId)) {
			for (int i = 0; i < AuditMgmtUtil.MISC_UI_COLUMNS.length; i++) {
				JSONObject columnObj = new JSONObject();
				columnObj.put("ATTRIB_ID", AuditMgmtUtil.MISC_UI_COLUMNS_ID[i]);
				columnObj.put("ATTRIB_DISP_NAME", AuditMgmtUtil.MISC_UI_COLUMNS_DISP[i]);
				columnObj.put("ATTRIB_COLUMN_NAME", AuditMgmtUtil.MISC_UI_COLUMNS[i]);
				columnObj.put("COLUMN_TYPE", AuditMgmtUtil.MISC_UI_FILTER_COLUMNS_TYPES[i]);
				columnObj.put("SHOW_SEARCH", Arrays.asList(AuditMgmtUtil.MISC_UI_SEARCH_COLUMNS).contains(AuditMgmtUtil.MISC_UI_COLUMNS[i]));
				columnObj.put("IS_FILTER_COLUMN", Arrays.asList(AuditMgmtUtil.MISC_UI_FILTER_COLUMNS).contains(AuditMgmtUtil.MISC_UI_COLUMNS[i]));
				columnObj.put("IS_SORTABLE", AuditMgmtUtil.MISC_UI_SORT_COLUMNS[i]);
				columnObj.put("IS_VISIBLE", AuditMgmtUtil.MISC_UI_VISIBLE_COLUMNS[i]);

				columnList.put(columnObj);
			}
		}
		else if (AuditMgmtUtil.CHANGE_PWD_IDS.contains(reportId)) {
			for (int i = 0; i < AuditMgmtUtil.CP_UI_COLUMNS.length; i++) {
				JSONObject columnObj = new JSONObject();
				columnObj.put("ATTRIB_ID", AuditMgmtUtil.CP_UI_COLUMNS_ID[i]);
				columnObj.put("ATTRIB_DISP_NAME", AuditMgmtUtil.CP_UI_COLUMNS_DISP[i]);
				columnObj.put("ATTRIB_COLUMN_NAME", AuditMgmtUtil.CP_UI_COLUMNS[i]);
				columnObj.put("COLUMN_TYPE", AuditMgmtUtil.CP_UI_FILTER_COLUMNS_TYPES[i]);
				columnObj.put("SHOW_SEARCH", Arrays.asList(AuditMgmtUtil.CP_UI_SEARCH_COLUMNS).contains(AuditMgmtUtil.CP_UI_COLUMNS[i]));
				columnObj.put("IS_FILTER_COLUMN", Arrays.asList(AuditMgmtUtil.CP_UI_FILTER_COLUMNS).contains(AuditMgmtUtil.CP_UI_COLUMNS[i]));
				columnObj.put("IS_SORTABLE", AuditMgmtUtil.CP_UI_SORT_COLUMNS[i]);
				columnObj.put("IS_VISIBLE", AuditMgmtUtil.CP_UI_VISIBLE_COLUMNS[i]);

				columnList.put(columnObj);
			}
		} else if (AuditMgmtUtil.NOTIFY_REPORT_IDS.contains(reportId)) {
			for (int i = 0; i < AuditMgmtUtil.NOTIFY_UI_COLUMNS.length; i++) {
				JSONObject columnObj = new JSONObject();
				columnObj.put("ATTRIB_ID", AuditMgmtUtil.NOTIFY_UI_COLUMNS_ID[i]);
				columnObj.put("ATTRIB_DISP_NAME", AuditMgmtUtil.NOTIFY_UI_COLUMNS_DISP[i]);
				columnObj.put("ATTRIB_COLUMN_NAME", AuditMgmtUtil.NOTIFY_UI_COLUMNS[i]);
				columnObj.put("COLUMN_TYPE", AuditMgmtUtil.NOTIFY_UI_FILTER_COLUMNS_TYPES[i]);
				columnObj.put("SHOW_SEARCH", Arrays.asList(AuditMgmtUtil.NOTIFY_UI_SEARCH_COLUMNS).contains(AuditMgmtUtil.NOTIFY_UI_COLUMNS[i]));
				columnObj.put("IS_FILTER_COLUMN", Arrays.asList(AuditMgmtUtil.NOTIFY_UI_FILTER_COLUMNS).contains(AuditMgmtUtil.NOTIFY_UI_COLUMNS[i]));
				columnObj.put("IS_SORTABLE", AuditMgmtUtil.NOTIFY_UI_SORT_COLUMNS[i]);
				columnObj.put("IS_VISIBLE", AuditMgmtUtil.NOTIFY_UI_VISIBLE_COLUMNS[i]);

				columnList.put(columnObj);
			}
		} else if (AuditMgmtUtil.ID_VERIFICATION_REPORT_IDS.contains(reportId)) {
			for (int i = 0; i < AuditMgmtUtil.ID_VERIFICATION_UI_COLUMNS.length; i++) {
				JSONObject columnObj = new JSONObject();
				columnObj.put("ATTRIB_ID", AuditMgmtUtil.ID_VERIFICATION_UI_COLUMNS_ID[i]);
				columnObj.put("ATTRIB_DISP_NAME", AuditMgmtUtil.ID_VERIFICATION_UI_COLUMNS_DISP[i]);
				columnObj.put("ATTRIB_COLUMN_NAME", AuditMgmtUtil.ID_VERIFICATION_UI_COLUMNS[i]);
				columnObj.put("COLUMN_TYPE", AuditMgmtUtil.ID_VERIFICATION_UI_FILTER_COLUMNS_TYPES[i]);
				columnObj.put("SHOW_SEARCH", Arrays.asList(AuditMgmtUtil.ID_VERIFICATION_UI_SEARCH_COLUMNS).contains(AuditMgmtUtil.ID_VERIFICATION_UI_COLUMNS[i]));
				columnObj.put("IS_FILTER_COLUMN", Arrays.asList(AuditMgmtUtil.ID_VERIFICATION_UI_FILTER_COLUMNS).contains(AuditMgmtUtil.ID_VERIFICATION_UI_COLUMNS[i]));
				columnObj.put("IS_SORTABLE", AuditMgmtUtil.ID_VERIFICATION_UI_SORT_COLUMNS[i]);
				columnObj.put("IS_VISIBLE", AuditMgmtUtil.ID_VERIFICATION_UI_VISIBLE_COLUMNS[i]);

				columnList.put(columnObj);
			}
		} else if (AuditMgmtUtil.USER_ATTEMPTS_IDS.contains(reportId)) {
			for (int i = 0; i < AuditMgmtUtil.USER_ATTEMPTS_UI_COLUMNS.length; i++) {
				JSONObject columnObj = new JSONObject();
				columnObj.put("ATTRIB_ID", AuditMgmtUtil.USER_ATTEMPTS_UI_COLUMNS_ID[i]);
				columnObj.put("ATTRIB_DISP_NAME", AuditMgmtUtil.USER_ATTEMPTS_UI_COLUMNS_DISP[i]);
				columnObj.put("ATTRIB_COLUMN_NAME", AuditMgmtUtil.USER_ATTEMPTS_UI_COLUMNS[i]);
				columnObj.put("COLUMN_TYPE", AuditMgmtUtil.USER_ATTEMPTS_UI_FILTER_COLUMNS_TYPES[i]);
				columnObj.put("SHOW_SEARCH", Arrays.asList(AuditMgmtUtil.USER_ATTEMPTS_UI_SEARCH_COLUMNS).contains(AuditMgmtUtil.USER_ATTEMPTS_UI_COLUMNS[i]));
				columnObj.put("IS_FILTER_COLUMN", Arrays.asList(AuditMgmtUtil.USER_ATTEMPTS_UI_FILTER_COLUMNS).contains(AuditMgmtUtil.USER_ATTEMPTS_UI_COLUMNS[i]));
				columnObj.put("IS_SORTABLE", AuditMgmtUtil.USER_ATTEMPTS_UI_SORT_COLUMNS[i]);
				columnObj.put("IS_VISIBLE", AuditMgmtUtil.USER_ATTEMPTS_UI_VISIBLE_COLUMNS[i]);
				columnList.put(columnObj);
			}
		}
		return columnList;
	}

	/**
	 * Report 111 uses the user-attempts columns and 110 the notification columns. Every other id
	 * uses the general audit columns.
	 */
	private static String[] getQueryCols(String reportId) {
		return reportId.equals("111") ? AuditMgmtUtil.USER_ATTEMPTS_QUERY_COLUMNS : reportId.equals("110") ? AuditMgmtUtil.NOTIFY_AUDIT_QUERY_COLUMNS : AuditMgmtUtil.AUDIT_QUERY_COLUMNS;
	}

	/**
	 * Report 111 gets the user-attempts default filter. Every other id, including null, gets the
	 * notification default.
	 */
	private static String getDefAuditFilter(String reportId) {
		String USER_ATTEMPTS_FILTER = "156365620736";
		String NOTIFY_FILTER = "15430852606";
		return "111".equals(reportId) ? USER_ATTEMPTS_FILTER : NOTIFY_FILTER;
	}

	/**
	 * Adds an ERROR_MESSAGE clause only when exactly one of the SUCCESS and FAILURE bits is set.
	 * With both or neither set the result is "", so no outcome restriction applies. The two push
	 * and common success keys count as success together.
	 */
	public static String constructCondition(long filterAsBit) {
		String criteria = "";
		if ((!ReportUtil.isFilterEnabled(AuditMgmtUtil.SUCCESS, filterAsBit)) || (!ReportUtil.isFilterEnabled(AuditMgmtUtil.FAILURE, filterAsBit))) {
			if (ReportUtil.isFilterEnabled(AuditMgmtUtil.SUCCESS, filterAsBit)) {
				criteria = " AND ERROR_MESSAGE IN ('adssp.common.text.success','ads.push_notification.pn_sent_success_txt')";
			} else if (ReportUtil.isFilterEnabled(AuditMgmtUtil.FAILURE, filterAsBit)) {
				criteria = " AND ERROR_MESSAGE NOT IN ('adssp.common.text.success','ads.push_notification.pn_sent_success_txt')";
			}

		}

		return criteria;
	}

	/**
	 * filters and actions are parallel arrays. For each enabled filter, criteria is appended
	 * followed by the quoted action and a comma, so a non-empty result always ends with ",". No
	 * enabled filter gives "".
	 */
	public static String generateReportQuery(long filterAsBit, long[] filters, String[] actions, String criteria) {
		String squery = "";
		for (int i = 0; i < filters.length; i++) {
			if (ReportUtil.isFilterEnabled(filters[i], filterAsBit)) {
				// The entry after MOBILE in actions belongs to the second platform. When the iOS
				// bit is set, i is advanced so filters[i+1] is not checked separately. When MOBILE
				// is set without either platform bit, nothing is added.
				if (filters[i] == AuditMgmtUtil.MOBILE) {
					// This filter covers two consecutive action entries, chosen by the 8388608 and 16777216 bits
					if ((ReportUtil.isFilterEnabled(AuditMgmtUtil.ANDROID_NOTIFICATION, filterAsBit)) && (ReportUtil.isFilterEnabled(AuditMgmtUtil.IOS_NOTIFICATION, filterAsBit))) {
						squery = squery + criteria + "'" + actions[i] + "',";
						i++;
						squery = squery + criteria + "'" + actions[i] + "',";
					} else if (ReportUtil.isFilterEnabled(AuditMgmtUtil.ANDROID_NOTIFICATION, filterAsBit)) {
						squery = squery + criteria + "'" + actions[i] + "',";
					} else if (ReportUtil.isFilterEnabled(AuditMgmtUtil.IOS_NOTIFICATION, filterAsBit)) {
						i++;
						squery = squery + criteria + "'" + actions[i] + "',";
					}

				} else {
					squery = squery + criteria + "'" + actions[i] + "',";
				}
			}
		}
		return squery;
	}

	/**
	 * The table name is placed into the count query as given. At 500000 rows or more the table and
	 * the shared query generator go to MoveRecreateTableHandler. Below that nothing happens, and
	 * failures are only printed.
	 */
	public static void checkForBackUp(String tableName) {
		try {
			AuditQueryGenerator qgObj = QueryGeneratorFactory.getInstance();
			String query = "SELECT COUNT(*) FROM " + tableName;
			int rowsCount = QueryUtil.getRowsCount(query);
			if (rowsCount >= 500000) {
				MoveRecreateTableHandler.getInstance().moveRecreateTable(tableName, qgObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
