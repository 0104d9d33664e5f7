/*
 * Serves three user reports to servlet requests: enrolled users (id 104), non-enrolled users (105)
 * and push-registered devices (115). It also handles bulk disenrollment of enrolled users and
 * removal of single push devices. getEnrollmentData dispatches on REPORT_ID and ACTION.
 * getUsersData turns request and session values into a report-details JSONObject of domain, OUs,
 * sort, search, paging and enrollment filters, and the count and list helpers query with it. Row
 * selection for the enrolled report lives in the HTTP session as SELECTED_USERS, REJECTED_USERS
 * and SELECT_ALL, which an IS_INITIALIZE request must create before any selection action reads
 * them. Most methods catch exceptions, print them and return whatever partial result they had
 * built.
 */
package com.calvodex.adssp.server.reports.enrollment;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.tfa.MobileOneAuthHandler;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.mobile.pushnotification.PNEnrollmentHandler;
import com.calvodex.ads.fw.mobile.pushnotification.PushNotificationConstants;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.license.LicenseReportHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; per-user state is kept in the HttpSession passed in with each request,
 * not in instance fields.
 */
public class EnrollmentReportHandler implements PushNotificationConstants
{

	
	private static Logger logger=Logger.getLogger(EnrollmentReportHandler.class.getName());

	// constants for pushNotification enrollment report start
	public static final String PUSH_REG_REPORT_ID = "115";
	public static final String NON_ENROLL_REPORT_ID = "105";;
	/**
	 * Index i of the PUSH_REG_DEVICE_* arrays describes one column in getServerColumnList, which
	 * loops over PUSH_REG_DEVICE_COLUMNS.length, so every parallel array must have at least that
	 * many entries or the loop throws ArrayIndexOutOfBoundsException.
	 */
	public static final int PUSH_REG_DEVICE_COLUMNS_ID[] = { 1001, 1002, 1003, 1004, 1005, 1006,1007 };
	/**
	 * These names are also the column labels read from each DataSet row in
	 * getPushRegisteredDevicesList, so each must match a column selected in
	 * getDSForPushRegisteredDevices.
	 */
	public static final String PUSH_REG_DEVICE_COLUMNS[] = {"SAM_ACCOUNT_NAME", "DOMAINNAME", "MAPP_PLATFORM", "DEVICE_MODEL","DEVICE_OS_VERSION", "MAPP_STATUS", "DEVICE_INSTALLATION_ID" };
	/**
	 * The last entry is a raw key rather than a resource key; index 6 is flagged neither visible
	 * nor sortable below, so the installation id travels with each row without being shown.
	 */
	public static final String PUSH_REG_DEVICE_COLUMNS_DISPLAY[] = {"adssp.reports.common.text.audit_login_name", "adssp.common.text.domain_name","adssp.reports.audit_report.push_device_platform","adssp.reports.audit_report.push_device_productName","adssp.reports.audit_report.push_device_osVersion","adssp.reports.enroll_report.push_device_status","DEVICE_INSTALLATION_ID"};
	/**
	 * Only the account name column is searchable in the push report.
	 */
	public static final String PUSH_REG_DEVICE_SEARCH_COLUMNS[] = {PUSH_REG_DEVICE_COLUMNS[0]};
	/**
	 * Indices 4 and 5 make the OS version and device status the filter columns.
	 */
	public static final String PUSH_REG_DEVICE_FILTER_COLUMNS[] = {PUSH_REG_DEVICE_COLUMNS[4], PUSH_REG_DEVICE_COLUMNS[5]};
	public static final int PUSH_REG_DEVICE_FILTER_COLUMNS_TYPES[] = {1,1,1,1,1,1,1};
	public static final boolean PUSH_REG_DEVICE_VISIBLE_COLUMNS[]={true, true, true,true, true, true,false};
	public static final boolean PUSH_REG_DEVICE_SORT_COLUMNS[]={true, true, true,true, true, true,false};
	/**
	 * getSQForPushRegisteredDevices compares the chosen SERVER_VALUE against FILTER: "Android" and
	 * "IOS" add a MAPP_ID criterion, while "all" matches neither branch and adds none.
	 * getUsersData parses this string into a fresh JSONArray on every call.
	 */
	public static final String PUSH_REG_DEVICE_TYPE = "[{CLIENT_VALUE:\"adssp.common.text.all\",SERVER_VALUE:\"all\"},{CLIENT_VALUE:\"adssp.reports.audit_report.notification.android\",SERVER_VALUE:\"Android\"},{CLIENT_VALUE:\"adssp.reports.audit_report.notification.ios\",SERVER_VALUE:\"IOS\"}]";
	// constants for non enrollment report start
	public static final int NON_ENROLL_COLUMNS_ID[] = { 801, 802, 803, 804, 805 };
	public static final String NON_ENROLL_COLUMNS[] = {"SAM_ACCOUNT_NAME", "DISPLAY_NAME", "E_MAIL", "MOBILE_NUMBER","OU_NAME" };
	public static final String NON_ENROLL_COLUMNS_DISPLAY[] = {"adssp.reports.common.text.sam_name", "adssp.reports.common.text.display_name_txt", "adssp.reports.common.text.e_mail","adssp.reports.common.text.mob_num","adssp.common.text.ou_name" };
	/**
	 * Every non-enrolled column is searchable, since this array repeats all five names.
	 */
	public static final String NON_ENROLL_SEARCH_COLUMNS[] = {NON_ENROLL_COLUMNS[0],NON_ENROLL_COLUMNS[1],NON_ENROLL_COLUMNS[2],NON_ENROLL_COLUMNS[3],NON_ENROLL_COLUMNS[4]};
	public static final String NON_ENROLL_FILTER_COLUMNS[] = {NON_ENROLL_COLUMNS[3],NON_ENROLL_COLUMNS[4]};
	/**
	 * getServerColumnList reads only as many entries of each NON_ENROLL_* array as
	 * NON_ENROLL_COLUMNS has, which is five.
	 */
	public static final int NON_ENROLL_FILTER_COLUMNS_TYPES[] = {1,1,1,1,1};
	public static final boolean NON_ENROLL_VISIBLE_COLUMNS[]={true, true, true, true,true,true,true,true};
	public static final boolean NON_ENROLL_SORT_COLUMNS[]={true, true, true,true, true, true,true,true};

	/* Column names for enrolled Users Report start */
	public static final String ENROLL_REPORT_ID = "104";
	/**
	 * Each enrollment type is a distinct power of two, so any set of types fits in one long; for
	 * example SQA plus GA is 2 | 16 = 18.
	 */
	public static final long SQA_ENROLLED = 2;
	public static final long VC_SEC_EMAIL_ENROLLED = 4;
	public static final long VC_SEC_MOBILE_ENROLLED = 8;
	public static final long GA_ENROLLED = 16;
	public static final long DUO_ENROLLED = 32;
	public static final long RSA_ENROLLED = 64;
	public static final long RADIUS_ENROLLED = 128;
	public static final long PN_ENROLLED = 256;
	public static final long FP_ENROLLED = 512;
	public static final long QR_ENROLLED = 1024;
	public static final long TOTP_ENROLLED = 2048;
	public static final long SAML_IDP_ENROLLED = 4096;
	public static final long AD_QUES_ENROLLED = 8192;
	public static final long MS_AUTH_ENROLLED = 16384;
	public static final long YK_AUTH_ENROLLED = 32768;
	/**
	 * Every one of the fifteen flags is included, 2^1 through 2^15, so the value is 65534;
	 * getUsersData and the disenroll paths use it when no type selection arrives.
	 */
	public static final long ALL_ENROLLMENT_TYPES = SQA_ENROLLED | VC_SEC_EMAIL_ENROLLED | VC_SEC_MOBILE_ENROLLED | GA_ENROLLED | MS_AUTH_ENROLLED | YK_AUTH_ENROLLED | DUO_ENROLLED | RSA_ENROLLED | RADIUS_ENROLLED | PN_ENROLLED | FP_ENROLLED | QR_ENROLLED | TOTP_ENROLLED | SAML_IDP_ENROLLED | AD_QUES_ENROLLED;
	/**
	 * ENROLLMENT_TYPE_IDS and ENROLLMENT_TYPE_NAMES are parallel: index 4 is MS_AUTH_ENROLLED with
	 * its ms_auth label. The order is not numeric, because MS and YK follow GA here although their
	 * bits are higher.
	 */
	public static final long[] ENROLLMENT_TYPE_IDS = {SQA_ENROLLED, VC_SEC_EMAIL_ENROLLED, VC_SEC_MOBILE_ENROLLED, GA_ENROLLED, MS_AUTH_ENROLLED, YK_AUTH_ENROLLED, DUO_ENROLLED, RSA_ENROLLED, RADIUS_ENROLLED, PN_ENROLLED, FP_ENROLLED, QR_ENROLLED, TOTP_ENROLLED, SAML_IDP_ENROLLED, AD_QUES_ENROLLED };
	public static final String[] ENROLLMENT_TYPE_NAMES = {"adssp.reports.enrolled_rep.sqa", "adssp.reports.enrolled_rep.mail_verification_code", "adssp.reports.enrolled_rep.mob_verification_code","adssp.domain_user.enrollment.auth.heading", "adssp.reports.common.text_ms_auth","adssp.reports.common.text_yk_auth", "adssp.admin.policies.identity_verify.authenticator_duo","adssp.login.tfa.rsa_heading", "adssp.login.tfa.radius_heading", "adssp.enrollment.push_notification_auth.heading","adssp.enrollment.finger_print_auth.heading", "adssp.enrollment.qr_code_auth.heading","adssp.enrollment.totp_auth.heading", "adssp.enrollment.saml_idp_auth.heading","adssp.enrollment.AD_questions" };
	public static final String[] DISENROLL_ATTRIBUTES = { "SAM_ACCOUNT_NAME", "MOBILE_NUMBER","E_MAIL"};
	public static JSONObject disenrollSampleData = null;
	/**
	 * Index i across the ENROLL_* arrays is one column of the enrolled report, read in
	 * getServerColumnList; all eight arrays have eight entries.
	 */
	public static final int ENROLL_COLUMNS_ID[] = { 901, 902, 903, 904, 905, 906, 907,908 };
	public static final String ENROLL_COLUMNS[] = { "SAM_ACCOUNT_NAME", "DISPLAY_NAME", "EMAIL_ADDRESSES", "MOBILE_NUMBERS","OU_NAME", "ENROLLED_TIME","MODIFIED_TIME","REGISTRATION_STATUS" };
	public static final String ENROLL_COLUMNS_DISPLAY[] = { "adssp.reports.common.text.sam_name", "adssp.reports.common.text.display_name_txt", "adssp.reports.common.text.e_mail", "adssp.reports.common.text.mob_num","adssp.common.text.ou_name", "adssp.reports.enroll_rep.enroll.head_enrolled_time","adssp.reports.enroll_rep.enroll.head_modified_time", "adssp.reports.enroll_rep.enroll.registration_status" };
	/**
	 * The two time columns and REGISTRATION_STATUS are left out of search.
	 */
	public static final String ENROLL_SEARCH_COLUMNS[] = { ENROLL_COLUMNS[0], ENROLL_COLUMNS[1], ENROLL_COLUMNS[2], ENROLL_COLUMNS[3], ENROLL_COLUMNS[4] };
	/**
	 * ENROLLED_TIME and MODIFIED_TIME, indices 5 and 6, are the filter columns, and they are the
	 * only ones given column type 3 below.
	 */
	public static final String ENROLL_FILTER_COLUMNS[] = { ENROLL_COLUMNS[5], ENROLL_COLUMNS[6] };
	public static final int ENROLL_FILTER_COLUMNS_TYPES[] = {1,1,1,1,1,3,3,1};
	public static final boolean ENROLL_VISIBLE_COLUMNS[]={true, true, true, true, true, true, true, true};
	public static final boolean ENROLL_SORT_COLUMNS[]={true, true, true, true, true, true, true, true};
	
	public static final String USER_TABLE_COLUMNS[] = { "SAM_ACCOUNT_NAME", "DISPLAY_NAME", "E_MAIL", "MOBILE_NUMBER","OU_NAME", "OTHER_MOBILE"};
	/* Columns names for enrolled Users Report end */ 
	
	/**
	 * Fetches the report details for the given report id, search criteria, sort column and range, and handles
	 * the selection and disenrollment actions of the enrolled users report
	 * @param request the servlet request
	 * @param requestObj the request properties
	 * @param export whether all the rows are fetched for export
	 * @return a JSONObject, containing the report details with TOTALCOUNT
	 */
	public static JSONObject getEnrollmentData(HttpServletRequest request,JSONObject requestObj,boolean export)
	{
		// The session carries the enrolled report's selection state between requests, so every
		// branch below reads or writes the same three attributes.
		HttpSession session = request.getSession();
		JSONObject resultData = new JSONObject();
		try
		{
			String reportId = requestObj.optString("REPORT_ID");
			String generateAction = requestObj.optString("ACTION", null);
			// Only the enrolled report has selection and disenroll actions; the other reports go
			// straight to getUsersData, except the push report's device-delete action.
			if(reportId.equals(ENROLL_REPORT_ID))
			{
				String isInitialize = requestObj.optString("IS_INITIALIZE","false");
				// The logged-on technician is looked up so that their own account can be kept out
				// of select-all and disenrollment below.
				Long loginId = ADMPUserHandler.getUserLoginId(request);
				Hashtable userHash = ADMPUserHandler.getUser(loginId);
				String technicianName = (String) userHash.get("NAME");
				String technicianDomainName = (String) userHash.get("DOMAIN_NAME");
				
				// For the built-in authentication domain the name is blanked, so the later remove
				// and add of technicianName act on an empty string rather than a real account.
				if("ADSelfService Plus Authentication".equalsIgnoreCase(technicianDomainName)) {
					technicianName = "";
				}
				
				long[]  selectedEnrollmentTypeArr;
				String[] selectedEnrollmentTypeStrArr=null;
				// The types arrive as a comma-separated string of flag values, for example "2,16"
				// gives {2, 16}. A non-numeric entry throws NumberFormatException, which the outer
				// catch turns into an empty result.
				if(requestObj.has("SELECTED_ENROLLMENT_TYPES_ARRAY") && !requestObj.optString("SELECTED_ENROLLMENT_TYPES_ARRAY", "").equals(""))
				{
					selectedEnrollmentTypeStrArr = requestObj.optString("SELECTED_ENROLLMENT_TYPES_ARRAY").split(",");
					selectedEnrollmentTypeArr = new long[selectedEnrollmentTypeStrArr.length];
					int i=0;
					for (String enrollmentType:selectedEnrollmentTypeStrArr)
					{
						selectedEnrollmentTypeArr[i]=Long.parseLong(enrollmentType);
						i++;
					}
				}
				else
				{
					// No selection, or an empty one, means every enrollment type.
					selectedEnrollmentTypeArr = ENROLLMENT_TYPE_IDS;
				}
				
				String[] selectedEnrollmentStatusArr; 
				if(requestObj.has("SELECTED_ENROLLMENT_STATUS_ARRAY") && !requestObj.optString("SELECTED_ENROLLMENT_STATUS_ARRAY", "").equals(""))
				{
					selectedEnrollmentStatusArr = requestObj.optString("SELECTED_ENROLLMENT_STATUS_ARRAY").split(",");
				}
				else
				{
					// With no status selection, both partially and fully enrolled users are shown.
					selectedEnrollmentStatusArr = new String[]{"SELECT_PARTIALLY_ENROLLED_USERS","SELECT_FULLY_ENROLLED_USERS"};
				}
				
				// The type array is reduced to one long by EnrolledUsersReportUtil, and the status
				// choices are written into requestObj before it is used for the queries.
				long selectedEnrollmaentTypes = EnrolledUsersReportUtil.getSelectedEnrollmentTypes(selectedEnrollmentTypeArr);
				EnrolledUsersReportUtil.setSelectedEnrollmentTypes(selectedEnrollmentStatusArr, requestObj);
				
				requestObj.put("SELECTED_ENROLLMENT_TYPES", selectedEnrollmaentTypes);
				
				// On any search, the full match list is loaded with export set to true so it is
				// not cut to one page. A throwaway JSONObject keeps that call's output out of
				// resultData. The list is stored as SEARCH_VIEW_OBJECTS, which
				// selectOrDeSelectAllUsers and getCurrentViewSelectedObjCount read.
				if (!(requestObj.optString("SEARCH_CRITERIA", "")).equalsIgnoreCase("")) // Updating search view objects every time there is a search.
				{
					ArrayList searchList = getUsersData(request, requestObj, new JSONObject(), true);
					requestObj.put("SEARCH_VIEW_OBJECTS", searchList);

				}

				// Initialization creates the three session attributes. The other branches cast
				// them without null checks, so a report must be initialized before any select,
				// deselect or count action.
				if (isInitialize.equalsIgnoreCase("true"))
				{
					session.setAttribute("SELECTED_USERS", new ArrayList());
					session.setAttribute("REJECTED_USERS", new ArrayList());
					session.setAttribute("SELECT_ALL", false);
				}
				else if(generateAction!=null && (generateAction.equals("selectAllEnrolledUsers") || generateAction.equals("deselectAllEnrolledUsers")))
				{
					// After a bulk select or deselect, the technician is dropped from
					// SELECTED_USERS so their own account does not stay among the explicit picks.
					selectOrDeSelectAllUsers(request, requestObj,generateAction);
					((ArrayList) session.getAttribute("SELECTED_USERS")).remove(technicianName);
				}
				else if(generateAction!=null && generateAction.equalsIgnoreCase("getEnrolledUsersSelectedList"))
				{
					// Returns early with only the resolved disenroll list and the two selection
					// counts; no report page is loaded for this action.
					resultData = getEnrolledUsersSelectedList(request, requestObj);
					resultData.put("SELECTED_USERS_COUNT", ReportUtil.getSelectedObjCount(request, resultData));
					resultData.put("CURRENT_VIEW_SELECTED_USERS_COUNT", getCurrentViewSelectedObjCount(request, resultData,requestObj));
					return resultData;
				}
				else if(generateAction!=null && generateAction.equalsIgnoreCase("disEnroll"))
				{
					// Disenrolling ends select-all mode, so the next view starts with nothing
					// selected in bulk.
					resultData = disenrollListOfUsers(request, requestObj);
					session.setAttribute("SELECT_ALL", false);
					return resultData;
				}
				else if(generateAction!=null && generateAction.equalsIgnoreCase("getEnrolledUsersFromCsv"))
				{
					// The CSV upload path returns its own matching result and bypasses the report
					// page.
					resultData = getEnrolledUsersFromList(request, requestObj);
					return resultData;
				}
				else if(generateAction==null || !generateAction.equalsIgnoreCase("disEnroll"))
				{
					//Getting selected UserIDs from ViewState to GUI
					ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
				}

				// Loads the requested page into resultData, including TOTALCOUNT and
				// IS_TECHNICIAN_IN_RESULT, which the steps below depend on.
				getUsersData(request, requestObj, resultData, export);
				
				if(generateAction!=null && generateAction.equalsIgnoreCase("selectAllEnrolledUsers"))
				{
					// In select-all mode the technician is added to REJECTED_USERS when they
					// appear in the result, so selecting all never covers their own account.
					if(resultData.optBoolean("IS_TECHNICIAN_IN_RESULT", false))
					{
						((ArrayList) session.getAttribute("REJECTED_USERS")).add(technicianName);
					}
				}

				// TOTAL_COUNT in the session is refreshed only for unsearched views, so it keeps
				// the size of the whole report rather than of a search subset.
				if((requestObj.optString("SEARCH_CRITERIA")).equals(""))
				{
					request.getSession().setAttribute("TOTAL_COUNT", resultData.getInt("TOTALCOUNT"));
				}
				
				// Selections are merged into the session lists before the counts below are
				// computed, so those counts include this request's changes.
				ReportUtil.updateSelectedList(request, resultData); //setting selected viewstates before updating again
				resultData.put("ENROLLMENT_TYPE_OPTIONS",EnrolledUsersReportUtil.getEnrollmentFilterOptions());
				resultData.put("SELECTED_ENROLLMENT_TYPES_ARRAY",selectedEnrollmentTypeArr);
				resultData.put("SELECTED_ENROLLMENT_STATUS_ARRAY",selectedEnrollmentStatusArr);
						
				resultData.put("SELECTED_USERS_COUNT", ReportUtil.getSelectedObjCount(request, resultData));
				// getCurrentViewSelectedObjCount reads SELECTED_USERS_COUNT from resultData when
				// there is no search, so it must run after the previous line.
				resultData.put("CURRENT_VIEW_SELECTED_USERS_COUNT", getCurrentViewSelectedObjCount(request, resultData,requestObj));
				
				int totalCount = resultData.getInt("TOTALCOUNT");
				boolean isTechnicianInResult = resultData.optBoolean("IS_TECHNICIAN_IN_RESULT", false);
				// Example: with 10 rows including the technician, SELECT_ALL_COUNT is 9 and the
				// select fields are enabled. With a single row that is the technician, the count
				// is 0 and the fields are disabled. With 0 rows they are disabled too.
				boolean selectField = totalCount > 0 && (totalCount != 1 || !isTechnicianInResult);
				resultData.put("SELECT_ALL_COUNT", isTechnicianInResult?totalCount-1:totalCount); //sub 1 if technician is there in result
				resultData.put("SELECT_ALL_FIELD", selectField);
				resultData.put("SELECT_FIELD", selectField);
				resultData.put("LOGGED_ON_USER_NAME", technicianName);
			}
			else if(reportId.equals(PUSH_REG_REPORT_ID) && generateAction!=null && generateAction.equalsIgnoreCase("deleteEnrolledDevice"))
			{
				// Deleting a device returns only the status object; the device list is not
				// reloaded in this request.
				resultData = deleteEnrolledDevice(requestObj);
			}
			else
			{
				getUsersData(request, requestObj, resultData, export);
			}
		}
		catch (Exception e)
		{
			// Exceptions are only printed, so the caller gets resultData as far as it was filled,
			// possibly empty.
			e.printStackTrace();
		}
				
		return resultData;
	}

	/**
	 * Builds the report details from requestObj and the session, counts the matching rows, and
	 * fetches the list only when the count is non-zero. It fills resultData with TOTALCOUNT,
	 * RESULTLIST, COLUMN_LIST and the echoed filters, and returns the same list. The export flag
	 * is passed through to the list helpers, where it turns off paging.
	 */
	public static ArrayList getUsersData(HttpServletRequest request, JSONObject requestObj, JSONObject resultData, boolean export)
	{
		
		HttpSession session = request.getSession();
		ArrayList list = new ArrayList();
		
		try
		{
			
			// FILTER, SHOW_NOTIFIED, the enrollment types and the status flags come from this
			// session object rather than from requestObj. If the attribute is missing, the first
			// read throws, and the catch leaves resultData empty.
			JSONObject requestData = (JSONObject) session.getAttribute("ENROLLMENT_REPORT_REQUEST_DATA");
			Long loginId = ADMPUserHandler.getUserLoginId(request);
			Hashtable userHash = ADMPUserHandler.getUser(loginId);
			String technicianName = (String) userHash.get("NAME");
			String technicianDomainName = (String) userHash.get("DOMAIN_NAME");
			
			if("ADSelfService Plus Authentication".equalsIgnoreCase(technicianDomainName)) {
				technicianName = "";
			}
			JSONObject reportDet = new JSONObject();
			String reportId = requestObj.optString("REPORT_ID");
			JSONArray columnList = getServerColumnList(reportId);
			JSONObject domainDetails = new JSONObject();
			// OUs are reduced to their parent OUs by OUUtil; an empty list means the whole domain,
			// because the query builders add an OU criterion only for a non-empty list.
			ReportUtil.fillDomainDetails(requestObj, domainDetails);
			String domainName = (String) domainDetails.get("DOMAIN_NAME");
			JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");
			ArrayList ouList = new ArrayList();
			if (ouArray != null && ouArray.length() > 0)
			{
				ouList = OUUtil.getParentOUs(ouArray);
			}
			reportDet.put("OU_LIST", ouList);
			reportDet.put("DOMAIN_NAME", domainName);
			reportDet.put("FILTER", requestData.optString("PUSH_REG_DEVICE_TYPE", "all"));
			
			String sortColumn = "SAM_ACCOUNT_NAME";
			JSONObject sortingProp = null;
			// An attribute id of -1, or none at all, falls back to sorting by account name.
			// Otherwise the id is looked up in the column list; for example 906 on the enrolled
			// report resolves to ENROLLED_TIME.
			if (requestObj.has("SORT_COLUMN_ATTRIB_ID") && Integer.parseInt(requestObj.getString("SORT_COLUMN_ATTRIB_ID")) != -1)
			{
				sortColumn = requestObj.getString("SORT_COLUMN_ATTRIB_ID");
				sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_ID", sortColumn);
			}
			else
			{
				sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_COLUMN_NAME", sortColumn);
			}
			// From here on, sortColumn holds the database column name, whichever way the sort
			// property was found.
			sortColumn = sortingProp.getString("ATTRIB_COLUMN_NAME");

			String searchString = requestObj.optString("SEARCH_CRITERIA", "");
			if (!searchString.equalsIgnoreCase(""))
			{
				// The client search string is rewritten against the column list before it reaches
				// the query builders.
				searchString = ReportHandler.convertSearchString(searchString, columnList);
			}
			reportDet.put("SEARCH_STRING", searchString);
			reportDet.put("SORT_COLUMN", sortColumn);
			reportDet.put("EXPORT", export);

			String startIndexStr = requestObj.optString("FROM_INDEX", null);
			// Paging defaults to start index 0 and 25 rows when FROM_INDEX or RANGE is absent; a
			// non-numeric value throws and leaves resultData empty.
			int startIndex = (startIndexStr == null) ? 0:Integer.parseInt(startIndexStr);
			reportDet.put("START_INDEX", startIndex);
			
			String numOfObjectsStr = requestObj.optString("RANGE", null);
			int numOfObjects = (numOfObjectsStr == null) ? 25:Integer.parseInt(numOfObjectsStr);
			reportDet.put("NO_OF_OBJECTS", numOfObjects);

			reportDet.put("ASCENDING", requestObj.optBoolean("IS_ASCENDING", true));
			
			Boolean showNotified = requestData.optBoolean("SHOW_NOTIFIED",false)?Boolean.TRUE:Boolean.FALSE;
			reportDet.put("SHOW_NOTIFIED", showNotified);
			// No stored type selection means ALL_ENROLLMENT_TYPES, that is 65534.
			Long selectedEnrollmentTypes = (requestData.optString("SELECTED_ENROLLMENT_TYPES",null)==null)?ALL_ENROLLMENT_TYPES:new Long(requestData.optLong("SELECTED_ENROLLMENT_TYPES"));
			reportDet.put("SELECTED_ENROLLMENT_TYPES", selectedEnrollmentTypes);
			Boolean showPartiallyEnrolled = (requestData.has("SELECT_PARTIALLY_ENROLLED_USERS"))?Boolean.valueOf(requestData.optBoolean("SELECT_PARTIALLY_ENROLLED_USERS")):false;
			Boolean showFullyEnrolled = (requestData.has("SELECT_FULLY_ENROLLED_USERS"))?Boolean.valueOf(requestData.optBoolean("SELECT_FULLY_ENROLLED_USERS")):false;
			
			// Choosing neither status is treated as choosing both, so an empty status filter shows
			// every enrolled user rather than none.
			if(!showPartiallyEnrolled && !showFullyEnrolled)
			{
				showFullyEnrolled = true;
				showPartiallyEnrolled = true;
			}
			reportDet.put("SELECT_PARTIALLY_ENROLLED_USERS", showPartiallyEnrolled);
			reportDet.put("SELECT_FULLY_ENROLLED_USERS", showFullyEnrolled);
			int records=0;

			if(reportId.equals(ENROLL_REPORT_ID))
			{
				// The count query runs first, and the list query is skipped when it returns zero,
				// leaving list empty.
				records = EnrolledUsersReportUtil.getEnrolledUsersCount(reportDet);
				
				if(records != 0)
				{
					list = EnrolledUsersReportUtil.getEnrolledUsersList(reportDet, requestObj);
					// IS_TECHNICIAN_IN_RESULT is set only when the report domain is the
					// technician's domain, the technician is an enrolled user, and they fall
					// inside the current filters.
					if(domainName.equals(technicianDomainName) && LicenseReportHandler.isEnrolledUser(loginId) && EnrolledUsersReportUtil.getNoOfDomainUserInResult(domainName, new String[]{technicianName}, reportDet)>0)
					{
						resultData.put("IS_TECHNICIAN_IN_RESULT", true);
					}
				}
				// SELECT_ALL is read from the session with an unboxing cast, so it must have been
				// initialized for the enrolled report.
				resultData.put("SELECT_ALL", ((Boolean) session.getAttribute("SELECT_ALL")).booleanValue());
			}
			else if(reportId.equals(NON_ENROLL_REPORT_ID))
			{
				
				records = NonEnrolledUsersReportUtil.getNonEnrolledUsersCount(reportDet);
				if(records != 0)
				{
					list = NonEnrolledUsersReportUtil.getNonEnrolledUsersList(reportDet);
				}
			}else
			{
				records = getPushRegisteredDevicesCount(reportDet);
				if(records != 0)
				{
					list = getPushRegisteredDevicesList(reportDet);
				}
	
			}

			// Marks the searched columns in the column list sent back to the client.
			ReportUtil.setSearchCriteriaInColumnList(searchString, columnList);
			resultData.put("TOTALCOUNT", records);
			resultData.put("SEARCH_CRITERIA", requestObj.optString("SEARCH_CRITERIA", ""));
			// Echoes the resolved sort id, so a request that sent -1 gets back the id of the
			// account name column.
			resultData.put("SORT_COLUMN_ATTRIB_ID", Integer.parseInt(sortingProp.optString("ATTRIB_ID")));
			resultData.put("SHOW_NOTIFIED", showNotified);
			resultData.put("SELECTED_ENROLLMENT_TYPES", selectedEnrollmentTypes);
			resultData.put("RESULTLIST", list);
			resultData.put("COLUMN_LIST", columnList);
			// The push type echoed here comes from requestObj, while the filter actually applied
			// above came from the session's request data.
			resultData.put("PUSH_REG_DEVICE_TYPE", requestObj.optString("PUSH_REG_DEVICE_TYPE", "all"));
			resultData.put("PUSH_REG_DEVICE_TYPE_FILTER", new JSONArray(PUSH_REG_DEVICE_TYPE));
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return list;
	}
	/**
	 * Returns every row of a report for the given domain and OUs, with fixed settings: export
	 * mode, ascending by account name, no search and FILTER "all". An unknown REPORT_ID yields an
	 * empty list.
	 */
	public static ArrayList getUsers(JSONObject props)
	{
		ArrayList list = new ArrayList();
		try
		{
			String reportId=(String)props.get("REPORT_ID");
			String domainName = (String)props.get("DOMAIN_NAME");
			JSONArray ouArray = props.optJSONArray("OU_LIST");
			ArrayList ouList = new ArrayList();
			if (ouArray != null && ouArray.length() > 0)
			{
				ouList = OUUtil.getParentOUs(ouArray);
			}
			// SHOW_NOTIFIED must be a String in props because of the cast; for example "true"
			// gives true, and a missing key gives false.
			Boolean showNotified = (props.has("SHOW_NOTIFIED") && props.get("SHOW_NOTIFIED")!=null)?Boolean.parseBoolean((String) props.get("SHOW_NOTIFIED")):false;
			
			JSONObject reportDetails = new JSONObject();
			reportDetails.put("DOMAIN_NAME", domainName);
			reportDetails.put("OU_LIST", ouList);
			reportDetails.put("SHOW_NOTIFIED", showNotified);
			reportDetails.put("SORT_COLUMN", "SAM_ACCOUNT_NAME");
			reportDetails.put("EXPORT", true);
			reportDetails.put("ASCENDING", true);
			reportDetails.put("SEARCH_STRING", "");
			reportDetails.put("FILTER", "all");
			if(reportId.equals(ENROLL_REPORT_ID))
			{
				// The status flags are copied as given, with no default, so props must supply them
				// for the enrolled report.
				reportDetails.put("SELECT_FULLY_ENROLLED_USERS", (props.get("SELECT_FULLY_ENROLLED_USERS")));
				reportDetails.put("SELECT_PARTIALLY_ENROLLED_USERS", (props.get("SELECT_PARTIALLY_ENROLLED_USERS")));
				list = EnrolledUsersReportUtil.getEnrolledUsersList(reportDetails,null);
			}
			else if(reportId.equals(NON_ENROLL_REPORT_ID))
			{
				list = NonEnrolledUsersReportUtil.getNonEnrolledUsersList(reportDetails);
			}else if(reportId.equals(PUSH_REG_REPORT_ID)) 
			{
				list = getPushRegisteredDevicesList(reportDetails);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Reads an uploaded disenrollment CSV and checks its header and data. It then loads all
	 * enrolled users of the domain, with both statuses, and lets EnrolledUsersReportUtil match the
	 * CSV rows against them. Validation failures return a result holding only an eSTATUS resource
	 * key.
	 */
	public static JSONObject getEnrolledUsersFromList(HttpServletRequest request, JSONObject requestObj)
	{
		JSONObject result = new JSONObject ();
		
		try
		{
			// getString throws JSONException for a missing key; the catch below then returns the
			// empty result.
			String domainName = requestObj.getString("DOMAIN_NAME");
			String disenrollAttribute = requestObj.getString("DISENROLL_BASEDON");
			String fileEncoding = requestObj.getString("FILE_ENCODING");
			if(domainName==null || disenrollAttribute==null || fileEncoding==null)
			{
				return result;
			}
			File csvFile = FileUtil.getFileFromRequest(request,"disenrollmentFile");
			if(csvFile==null)
			{
				result.put("eSTATUS", "adssp.reports.enroll_rep.disenroll.invalid_form_attributes");
				return result;
			}
			JSONArray csvFileData = EnrolledUsersReportUtil.getDisenrollHeaderData(disenrollAttribute);
			
			// The domain name arrives URI-encoded and is decoded to match the stored value.
			domainName = com.calvodex.adssp.server.util.StringUtil.decodeURIComponent(domainName); //decoding to get values as in db
			// The parsed CSV comes back as a Hashtable holding HeaderVector and CsvList.
			Hashtable csvData = EnrolledUsersReportUtil.getListFromCSV(csvFile, fileEncoding,true,5000);
			
			Vector headerVector = (Vector) csvData.get("HeaderVector");
			// Only the first header cell is checked, case-insensitively, against the first entry
			// of the expected header for the chosen attribute.
			if(headerVector==null || !((String) headerVector.get(0)).equalsIgnoreCase(csvFileData.getString(0)))
			{
				result.put("eSTATUS", "adssp.reports.enroll_rep.disenroll.invalid_csv_header");
				return result;
			}
			
			List csvList = (ArrayList) csvData.get("CsvList");
			if(csvList==null || csvList.size()==0)
			{
				result.put("eSTATUS", "adssp.reports.enroll_rep.disenroll.invalid_csv_data");
				return result;
			}
			
			JSONObject reportData = new JSONObject();
			reportData.put("DOMAIN_NAME", domainName);
			reportData.put("SORT_COLUMN", "SAM_ACCOUNT_NAME");
			reportData.put("ASCENDING", Boolean.TRUE);
			reportData.put("SEARCH_STRING", "");
			reportData.put("EXPORT", Boolean.TRUE);
			reportData.put("SHOW_NOTIFIED", Boolean.FALSE);
			
			
			JSONObject domainDetails = new JSONObject();
			ReportUtil.fillDomainDetails(requestObj, domainDetails);
			JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");
			ArrayList ouList = new ArrayList();
			if (ouArray != null && ouArray.length() > 0)
			{
				ouList = OUUtil.getParentOUs(ouArray);
			}
			
			reportData.put("OU_LIST", ouList);
			// The type selection here comes from a plain request parameter, not from requestObj;
			// when it is absent, all types are used.
			Long selectedEnrollmentTypes = (request.getParameter("SELECTED_ENROLLMENT_TYPES")==null)?ALL_ENROLLMENT_TYPES:new Long(request.getParameter("SELECTED_ENROLLMENT_TYPES"));
			reportData.put("SELECTED_ENROLLMENT_TYPES", selectedEnrollmentTypes);
			Long loginId = ADMPUserHandler.getUserLoginId(request);
			// The technician's login id is passed in the query data for the util to use.
			reportData.put("disenrollTechnicianID", loginId);
			reportData.put("SELECT_PARTIALLY_ENROLLED_USERS", true);
			reportData.put("SELECT_FULLY_ENROLLED_USERS", true);
			List enrolledUsersList = EnrolledUsersReportUtil.getEnrolledUsersList(reportData, requestObj);
			if(enrolledUsersList==null || enrolledUsersList.size()<=0)
			{
				result.put("eSTATUS", "adssp.reports.enroll_rep.disenroll.no_enrolled_users");
				return result;
			}
			
			// The result is replaced entirely by the util's matching output.
			result = EnrolledUsersReportUtil.getUsersForDisenrollment(disenrollAttribute,csvList,enrolledUsersList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Resolves the final, sorted list of account names that a disenrollment would affect, from the
	 * session selection plus a database query. The result holds USERS_TO_BE_DISENROLLED and
	 * ORDERED_SAM_ACCOUNT_NAMES only when at least one name remains.
	 */
	public static JSONObject getEnrolledUsersSelectedList(HttpServletRequest request, JSONObject requestObj)
	{
		JSONObject resultData = new JSONObject();
		try
		{
			String domainName = requestObj.getString("DOMAIN_NAME");
			
			//Getting selected UserIDs from ViewState to GUI
			ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
			
			// Unboxing the session flag requires IS_INITIALIZE to have run for this session.
			boolean selectAllUsers = (Boolean) request.getSession().getAttribute("SELECT_ALL");
			
			logger.log(Level.INFO,"manual disenroll");
			logger.log(Level.INFO,"selectAllUsers : "+selectAllUsers);

			Long loginId = ADMPUserHandler.getUserLoginId(request);
			Hashtable userHash = ADMPUserHandler.getUser(loginId);
			String technicianName = (String) userHash.get("NAME");
			String technicianDomainName = (String) userHash.get("DOMAIN_NAME");
			
			logger.log(Level.INFO,"technicianName : "+technicianName+" technicianDomainName : "+technicianDomainName);
			
			
			ArrayList selectedSIDs;
			boolean isIn;
			
			// In select-all mode the rejected names are excluded with NOT IN. The technician is
			// appended to that same session list when the domains match, so everyone enrolled in
			// the domain except the rejected users and the technician is returned.
			if(selectAllUsers)
			{
				selectedSIDs = (ArrayList) request.getSession().getAttribute("REJECTED_USERS");
				logger.log(Level.INFO,"selectedSIDs : "+selectedSIDs.toString());	
				isIn=false;
				if(domainName.equals(technicianDomainName))
					selectedSIDs.add(technicianName);
			}
			else
			{
				// In explicit mode only the picked names are matched with IN; for example
				// SELECTED_USERS [alice, bob] gives NAME IN (alice, bob).
				selectedSIDs = (ArrayList) request.getSession().getAttribute("SELECTED_USERS");
				logger.log(Level.INFO,"selectedSIDs : "+selectedSIDs.toString());
				isIn=true;

			}
			
			String[] usersToDelete = (String[]) selectedSIDs.toArray(new String[selectedSIDs.size()]);
			// The types are taken from the PRE_SELECTED_ENROLLMENT_TYPES request parameter, with
			// all types when it is absent.
			Long selectedEnrollmentTypes = (request.getParameter("PRE_SELECTED_ENROLLMENT_TYPES")==null)?ALL_ENROLLMENT_TYPES:new Long(request.getParameter("PRE_SELECTED_ENROLLMENT_TYPES"));
			JSONObject reportData = new JSONObject();
			// Both status flags default to false when requestObj lacks them.
			reportData.put("SELECT_FULLY_ENROLLED_USERS", requestObj.optBoolean("SELECT_FULLY_ENROLLED_USERS",false));
			reportData.put("SELECT_PARTIALLY_ENROLLED_USERS", requestObj.optBoolean("SELECT_PARTIALLY_ENROLLED_USERS",false));
			JSONObject domainDetails = new JSONObject();
			ReportUtil.fillDomainDetails(requestObj, domainDetails);
			JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");
			ArrayList ouList = new ArrayList();
			if (ouArray != null && ouArray.length() > 0)
			{
				ouList = OUUtil.getParentOUs(ouArray);
			}
			reportData.put("OU_LIST", ouList);
			reportData.put("DOMAIN_NAME", domainName);
			
			// The database query narrows the names to users that are still enrolled and inside the
			// OU and type filters, so stale session names drop out.
			selectedSIDs = getDisenrollListOfUsers(domainName,usersToDelete, selectedEnrollmentTypes, reportData,isIn);

			JSONObject userParamMap = new JSONObject();
			
			if (selectedSIDs.size() > 0)
			{
				// Natural String order is case-sensitive, so uppercase names sort before lowercase
				// ones.
				Collections.sort(selectedSIDs);
			}
			for (int i = 0; i < selectedSIDs.size(); i++)
			{
				String tempUserSam = (String)selectedSIDs.get(i);
				JSONObject userParamsObj = new JSONObject();
				userParamsObj.put("SAM_ACCOUNT_NAME",tempUserSam);
				userParamsObj.put("IS_SELECTED", true);
				// The map is keyed by account name, so a duplicate name overwrites its earlier
				// entry, while the ordered list keeps both.
				userParamMap.put(tempUserSam, userParamsObj);					
			}
			if (userParamMap.length() > 0)
			{
				resultData.put("USERS_TO_BE_DISENROLLED", userParamMap);
				resultData.put("ORDERED_SAM_ACCOUNT_NAMES", selectedSIDs);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

				
		return resultData;
	}
	/**
	 * Disenrolls the comma-separated names in USERS_TO_BE_DISENROLLED for the domain, across all
	 * types and both statuses. It sets the isDisenrolled request attribute and a formatted success
	 * message, and writes an audit log entry.
	 */
	public static JSONObject disenrollListOfUsers(HttpServletRequest request, JSONObject requestObj)
	{
		JSONObject resultData = new JSONObject();
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String domainName = requestObj.getString("DOMAIN_NAME");
			String action = requestObj.getString("ACTION");
			if(domainName==null || domainName.equals("") || action==null)
			{
				return resultData;
			}
			domainName = com.calvodex.adssp.server.util.StringUtil.decodeURIComponent(domainName);
			// For example "a,b,c" gives three names. An empty value splits into one empty name, so
			// the count reported below is 1.
			String[] usersToBeDisEnrolled = requestObj.getString("USERS_TO_BE_DISENROLLED").split(",");
			JSONObject reportData = new JSONObject();
			reportData.put("SELECT_FULLY_ENROLLED_USERS", true);
			reportData.put("SELECT_PARTIALLY_ENROLLED_USERS", true);
			if(usersToBeDisEnrolled!=null && usersToBeDisEnrolled.length>0)
			{
				disenrollListOfUsers(domainName, usersToBeDisEnrolled, null, reportData,true);
				// The count is the number of names submitted, not the number of rows the delete
				// removed.
				request.setAttribute("isDisenrolled", usersToBeDisEnrolled.length);
				logger.log(Level.INFO,"CSV Disenroll Count : "+usersToBeDisEnrolled.length);
				resultData.put("sSTATUS", MessageFormat.format(rb.getString("adssp.reports.enroll_rep.disenroll.status"),usersToBeDisEnrolled.length));//Set status message
				EnrolledUsersReportUtil.writeDisEnrollDataToLog(domainName, usersToBeDisEnrolled,rb.getString("adssp.reports.enroll_rep.disenroll.audit.bulk_action"),rb.getString("adssp.reports.enroll_rep.disenroll.audit.status"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return resultData;
	}
	
	/**
	 * Without a search, this toggles whole-report mode: select all sets SELECT_ALL to true and
	 * empties REJECTED_USERS, while deselect sets it to false and empties SELECTED_USERS. With a
	 * search, only the matched names change. Select all removes them from REJECTED_USERS in
	 * select-all mode, or adds them to SELECTED_USERS otherwise. Deselect does the mirror image.
	 */
	public static void selectOrDeSelectAllUsers(HttpServletRequest request, JSONObject requestObj, String generateAction)
	{
		
		try
		{
			HttpSession session = request.getSession();
			
			boolean removeRejectedUsers=true;
			Boolean isAllUsersSelected=true;
			List removalUserList;
			List addUserList;
			String listToBeEmptied="REJECTED_USERS"; //Refers to session attribute

			if(generateAction.equals("selectAllEnrolledUsers"))
			{
				removalUserList = (ArrayList) session.getAttribute("REJECTED_USERS");
				addUserList = (ArrayList) session.getAttribute("SELECTED_USERS");
				// removeRejectedUsers decides which of the two lists is edited. For select all it
				// is true in select-all mode, where selecting means dropping exceptions.
				removeRejectedUsers=(Boolean) session.getAttribute("SELECT_ALL");
				
			}
			else
			{
				removalUserList = (ArrayList) session.getAttribute("SELECTED_USERS");
				addUserList = (ArrayList) session.getAttribute("REJECTED_USERS");
				isAllUsersSelected=false;
				listToBeEmptied="SELECTED_USERS";
				// For deselect it is true when not in select-all mode, where deselecting means
				// dropping explicit picks.
				removeRejectedUsers=!(Boolean) session.getAttribute("SELECT_ALL");
			}
			if (!(requestObj.optString("SEARCH_CRITERIA", "")).equals(""))
			{
				// SEARCH_VIEW_OBJECTS is the full search match list stored by getEnrollmentData,
				// and each element is read as a JSONObject with SAM_ACCOUNT_NAME.
				JSONArray searchList = requestObj.getJSONArray("SEARCH_VIEW_OBJECTS");
				if (removeRejectedUsers)
				{
					for (int i = 0; i < searchList.length(); i++)
					{
						String samAccName = ((JSONObject) searchList.get(i)).getString("SAM_ACCOUNT_NAME");
						removalUserList.remove(samAccName);
					}
				}
				else
				{
					for (int i = 0; i < searchList.length(); i++)
					{
						String samAccName = ((JSONObject) searchList.get(i)).getString("SAM_ACCOUNT_NAME");
						// The contains check keeps each name at most once in the list being
						// extended.
						if(!addUserList.contains(samAccName))
						{
							addUserList.add(samAccName);
						}
					}
				}
			}
			else
			{
				session.setAttribute("SELECT_ALL", isAllUsersSelected);
				session.setAttribute(listToBeEmptied, new ArrayList()); 
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return;
	}
	/**
	 * Deletes the AaaLogin rows of the domain that are joined to SSPUserPropertyMap and match the
	 * enrollment-type criterion and the name list. It then removes the same users' TFA trust
	 * entries. With isIN false, every matching enrolled login in the domain except the listed
	 * names is deleted.
	 */
	public static void disenrollListOfUsers(String domainName, String[] users,Long selectedEnrollmentTypes, JSONObject reportData, boolean isIN)
	{
		try
		{
			DeleteQuery deleteQuery = new DeleteQueryImpl("AaaLogin");
			deleteQuery.addJoin(new Join(Table.getTable("AaaLogin"),Table.getTable("SSPUserPropertyMap"),new String[] { "LOGIN_ID" }, new String[] { "USER_LOGIN_ID" }, Join.INNER_JOIN));
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL,false);

			// The type and status criterion comes from EnrolledUsersReportUtil and uses
			// reportData's status flags.
			crit = crit.and(EnrolledUsersReportUtil.getAllStatusSelectedEnrollmentTypesCrit(selectedEnrollmentTypes, reportData));
			
			// IN removes the listed users, NOT IN removes all users except them
			int queryConstant=(isIN)?QueryConstants.IN:QueryConstants.NOT_IN;
			
			crit = crit.and(Column.getColumn("AaaLogin","NAME"), users,queryConstant,false);
			deleteQuery.setCriteria(crit);
			CommonUtil.getPersistence().delete(deleteQuery);
			// Trust entries are cleared only after the delete succeeds; if the delete throws, the
			// catch skips this step.
			clearTFATrustDetails(domainName, users, isIN);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs the same domain, type and name criteria as the delete, plus an OU criterion through a
	 * join to the domain users table. It returns the matching login names without changing
	 * anything.
	 */
	public static ArrayList getDisenrollListOfUsers(String domainName, String[] users,Long selectedEnrollmentTypes, JSONObject reportData, boolean isIN)
	{
		ArrayList selectedSIDs=new ArrayList();
		try
		{
			String usersTableName = DomainUtil.getDomainUserTableName(domainName);
			SelectQuery selQuery = new SelectQueryImpl(new Table("AaaLogin"));
			selQuery.addJoin(new Join(Table.getTable("AaaLogin"),Table.getTable("SSPUserPropertyMap"),new String[] { "LOGIN_ID" }, new String[] { "USER_LOGIN_ID" }, Join.INNER_JOIN));
			selQuery.addJoin(new Join(Table.getTable("AaaLogin"),Table.getTable(usersTableName),new String[] { "NAME" }, new String[] { "SAM_ACCOUNT_NAME" }, Join.INNER_JOIN));
			Criteria crit = new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainName, QueryConstants.EQUAL,false);
			crit = crit.and(EnrolledUsersReportUtil.getAllStatusSelectedEnrollmentTypesCrit(selectedEnrollmentTypes, reportData));
			
			int queryConstant=(isIN)?QueryConstants.IN:QueryConstants.NOT_IN;
			JSONArray ouList = reportData.optJSONArray("OU_LIST");
			// reportData must carry an OU_LIST array; child OUs are included because getOUCriteria
			// is called with inheritance on.
			if(ouList.length()>0)
			{
				crit = crit.and(getOUCriteria(usersTableName, ouList, true));
			}
			crit = crit.and(Column.getColumn("AaaLogin","NAME"), users,queryConstant,false);
			selQuery.setCriteria(crit);
			selQuery.addSelectColumn(Column.getColumn("AaaLogin","NAME"));
			selQuery.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
			// Only NAME and LOGIN_ID are selected, and only NAME is copied into the result.
			DataObject dobj = CommonUtil.getPersistence().get(selQuery);
			if (!dobj.isEmpty())
			{
				Iterator it = dobj.getRows("AaaLogin");
				while (it.hasNext()) 
				{
					Row row = (Row) it.next();
					selectedSIDs.add(row.get("NAME"));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return selectedSIDs;
	}

	/**
	 * Removes SSPTFATrust rows for the domain whose login name is in the list, or not in it when
	 * isIN is false.
	 */
	private static void clearTFATrustDetails(String domainName, String[] users, boolean isIN)
	{
		try
		{
			DeleteQuery deleteQuery = new DeleteQueryImpl("SSPTFATrust");
			Criteria crit = new Criteria(Column.getColumn("SSPTFATrust", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			int queryConstant=(isIN)?QueryConstants.IN:QueryConstants.NOT_IN;
			crit = crit.and(Column.getColumn("SSPTFATrust","LOGIN_NAME"), users,queryConstant,false);
			deleteQuery.setCriteria(crit);
			CommonUtil.getPersistence().delete(deleteQuery);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the expected header lines for the attribute, one per line, to a fixed file under the
	 * server.home web folder. The file uses the JVM default encoding. It returns the file's web
	 * path, or null when there is no header data or writing fails.
	 */
	public static String generateDisenrollSampleCsv(String disenrollAttribute)
	{
		FileOutputStream fos = null;
		OutputStreamWriter osr = null;
		BufferedWriter out = null;
		String path = null;
		try
		{
			JSONArray csvFileData = EnrolledUsersReportUtil.getDisenrollHeaderData(disenrollAttribute);
			if(csvFileData!=null)
			{
				String productHomeDir = System.getProperty("server.home");
				String filePath = productHomeDir +File.separator+"webapps"+File.separator+"adssp"+File.separator+"html"+File.separator+"disenrollSample.csv";
				
				// The same file is overwritten on every call, so all callers share one sample
				// file.
				fos = new FileOutputStream(filePath);
				osr = new OutputStreamWriter(fos, System.getProperty("file.encoding"));
				out = new BufferedWriter(osr);
				for(int i=0;i<csvFileData.length();i++)
				{
					out.write(csvFileData.getString(i));
					out.newLine();
				}
				// The path is set only after every line is written, so a failure part-way returns
				// null.
				path="/html/disenrollSample.csv";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Writers are closed in finally, whether or not writing succeeded.
			CommonUtil.closeResources(out, osr, fos);
		}
		return path;
	}
	
	/**
	 * Counts the selected users among the current search matches. In explicit mode a match counts
	 * if it is in SELECTED_USERS. In select-all mode, or when SELECT_ALL is unset, it counts
	 * unless it is in REJECTED_USERS. Example: three matches, select-all mode and one of them
	 * rejected gives 2.
	 */
	private static int getCurrentViewSelectedObjCount(HttpServletRequest request, JSONObject responseObj, JSONObject requestObj)
	{
		int selectedObjCount = 0;
		HttpSession session = request.getSession();
		
		try
		{
			if (!(requestObj.optString("SEARCH_CRITERIA", "")).equals(""))
			{
				JSONArray searchViewObjects = requestObj.optJSONArray("SEARCH_VIEW_OBJECTS");
				if(searchViewObjects.length()>0)
				{
				    if (session.getAttribute("SELECT_ALL") != null && !(Boolean) session.getAttribute("SELECT_ALL"))
				    {
				        ArrayList<String> selectedUsers = (session.getAttribute("SELECTED_USERS") != null) ? (ArrayList) session.getAttribute("SELECTED_USERS") : new ArrayList();
				        for (int i = 0; i < searchViewObjects.length(); i++)
				        {
				        	if(selectedUsers.contains(((JSONObject) searchViewObjects.get(i)).getString("SAM_ACCOUNT_NAME")))
				        	{
				        		selectedObjCount++;
				        	}
			 	        }
				    }
				    else
				    {
				    	ArrayList<String> rejectedUsers = (session.getAttribute("REJECTED_USERS") != null) ? (ArrayList) session.getAttribute("REJECTED_USERS") : new ArrayList();
				    	for (int i = 0; i < searchViewObjects.length(); i++)
				    	{
				    		if(!rejectedUsers.contains(((JSONObject) searchViewObjects.get(i)).getString("SAM_ACCOUNT_NAME")))
				        	{
				        		selectedObjCount++;
				        	}
				    	}
				    }
				}
			}
			else
			{
				// Without a search, the overall count already in responseObj is reused, so
				// SELECTED_USERS_COUNT must be set before this call.
				selectedObjCount = (Integer) responseObj.get("SELECTED_USERS_COUNT");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return selectedObjCount;
	}

	
	/**
	 * Builds an OR of one criterion per OU. With inheritance, DN_STRING must end with the OU, so
	 * an OU's children also match; without it, OU_NAME must equal it. An empty list returns null,
	 * which is why callers invoke this only for a non-empty list.
	 */
	public static Criteria getOUCriteria(String usersTable, JSONArray ouList, boolean inheritChildOUs)
	{
		Criteria crit = null;
		try
		{
			String matchColumn = (inheritChildOUs)? "DN_STRING":"OU_NAME";
			int queryConst = (inheritChildOUs)?QueryConstants.ENDS_WITH:QueryConstants.EQUAL;
			for(int i=0;i<ouList.length();i++)
			{
				// Each OU value is escaped by QueryUtil before it is placed in the criterion.
				String ou = QueryUtil.mickeyCriteriaEscape((String)ouList.get(i));
				if(crit!=null)
				{
					crit = crit.or(new Criteria(Column.getColumn(usersTable, matchColumn), ou, queryConst));
				}
				else
				{
					crit = new Criteria(Column.getColumn(usersTable, matchColumn), ou, queryConst);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return crit;
	}
	/**
	 * Turns "COL=value||COL2=value2" into an AND of contains matches (LIKE *value*), splitting on
	 * the literal "||" and then on the first "=" only. For example
	 * "SAM_ACCOUNT_NAME=jo||OU_NAME=Sales" matches names containing jo in OUs containing Sales. A
	 * pair without "=" throws ArrayIndexOutOfBoundsException to the caller.
	 */
	public static Criteria getSearchCriteria(String usersTable, String searchString)
	{
		Criteria searchCrit = null;
		String[] splittedStr = searchString.split(Pattern.quote("||"));
		for(String param: splittedStr)
		{
			String[] arr = param.split("=", 2);
			String searchColumn = arr[0];
			Criteria crit = null;

			// An email search matches either a registered secondary address or the user's E_MAIL.
			// The SECONDARY_MAIL_TABLE alias must be present in the query that uses this
			// criterion.
			if("EMAIL_ADDRESSES".equals(arr[0]))
			{
				 crit = new Criteria(Column.getColumn("SECONDARY_MAIL_TABLE","REGISTERED_CONTACT_VALUE"), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", QueryConstants.LIKE, false);
				 crit = crit.or(new Criteria(Column.getColumn(usersTable, "E_MAIL"), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", QueryConstants.LIKE, false));
				
			}
			else if("MOBILE_NUMBERS".equals(arr[0]))
			{

				crit = new Criteria(Column.getColumn("SECONDARY_MOBILE_TABLE","REGISTERED_CONTACT_VALUE"), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", QueryConstants.LIKE, false);
				crit = crit.or(new Criteria(Column.getColumn(usersTable, "MOBILE_NUMBER"), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", QueryConstants.LIKE, false));
			}
			else
			{
				crit = new Criteria(Column.getColumn(usersTable, searchColumn), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", QueryConstants.LIKE,false);
			}
			
			if(searchCrit!=null)
			{
				searchCrit = searchCrit.and(crit);
			}
			else
			{
				searchCrit = crit;
			}
		}
		return searchCrit;
	}
	
	/**
	 * Builds column metadata from the parallel arrays of the chosen report; an unknown id gives an
	 * empty array. For example, enrolled index 5 yields ATTRIB_ID 906 for ENROLLED_TIME,
	 * COLUMN_TYPE 3, not searchable, filter column, sortable and visible.
	 */
	public static JSONArray getServerColumnList(String reportId) throws JSONException
	{
		JSONArray columnList = new JSONArray();
		if (ENROLL_REPORT_ID.equals(reportId))
		{
			for (int i = 0; i < ENROLL_COLUMNS.length; i++)
			{
				JSONObject columnObj = new JSONObject();
				columnObj.put("ATTRIB_ID", ENROLL_COLUMNS_ID[i]);
				columnObj.put("ATTRIB_DISP_NAME", ENROLL_COLUMNS_DISPLAY[i]);
				columnObj.put("ATTRIB_COLUMN_NAME", ENROLL_COLUMNS[i]);
				columnObj.put("COLUMN_TYPE", ENROLL_FILTER_COLUMNS_TYPES[i]);
				columnObj.put("SHOW_SEARCH", Arrays.asList(ENROLL_SEARCH_COLUMNS).contains(ENROLL_COLUMNS[i]));
				columnObj.put("IS_FILTER_COLUMN", Arrays.asList(ENROLL_FILTER_COLUMNS).contains(ENROLL_COLUMNS[i]));
				columnObj.put("IS_SORTABLE", ENROLL_SORT_COLUMNS[i]);
				columnObj.put("IS_VISIBLE", ENROLL_VISIBLE_COLUMNS[i]);
				columnList.put(columnObj);
			}
		}
		else if (NON_ENROLL_REPORT_ID.equals(reportId))
		{
			for (int i = 0; i < NON_ENROLL_COLUMNS.length; i++)
			{
				JSONObject columnObj = new JSONObject();
				columnObj.put("ATTRIB_ID", NON_ENROLL_COLUMNS_ID[i]);
				columnObj.put("ATTRIB_DISP_NAME", NON_ENROLL_COLUMNS_DISPLAY[i]);
				columnObj.put("ATTRIB_COLUMN_NAME", NON_ENROLL_COLUMNS[i]);
				columnObj.put("COLUMN_TYPE", NON_ENROLL_FILTER_COLUMNS_TYPES[i]);
				columnObj.put("SHOW_SEARCH", Arrays.asList(NON_ENROLL_SEARCH_COLUMNS).contains(NON_ENROLL_COLUMNS[i]));
				columnObj.put("IS_FILTER_COLUMN", Arrays.asList(NON_ENROLL_FILTER_COLUMNS).contains(NON_ENROLL_COLUMNS[i]));
				columnObj.put("IS_SORTABLE", NON_ENROLL_SORT_COLUMNS[i]);
				columnObj.put("IS_VISIBLE", NON_ENROLL_VISIBLE_COLUMNS[i]);
				columnList.put(columnObj);
			}
		}else if(PUSH_REG_REPORT_ID.equals(reportId))
		{
			for(int i=0;i<PUSH_REG_DEVICE_COLUMNS.length;i++){
				JSONObject columnObj = new JSONObject();
				columnObj.put("ATTRIB_ID", PUSH_REG_DEVICE_COLUMNS_ID[i]);
				columnObj.put("ATTRIB_DISP_NAME", PUSH_REG_DEVICE_COLUMNS_DISPLAY[i]);
				columnObj.put("ATTRIB_COLUMN_NAME", PUSH_REG_DEVICE_COLUMNS[i]);
				columnObj.put("COLUMN_TYPE", PUSH_REG_DEVICE_FILTER_COLUMNS_TYPES[i]);
				columnObj.put("SHOW_SEARCH", Arrays.asList(PUSH_REG_DEVICE_SEARCH_COLUMNS).contains(PUSH_REG_DEVICE_COLUMNS[i]));
				columnObj.put("IS_FILTER_COLUMN", Arrays.asList(PUSH_REG_DEVICE_FILTER_COLUMNS).contains(PUSH_REG_DEVICE_COLUMNS[i]));
				columnObj.put("IS_SORTABLE", PUSH_REG_DEVICE_SORT_COLUMNS[i]);
				columnObj.put("IS_VISIBLE", PUSH_REG_DEVICE_VISIBLE_COLUMNS[i]);
				columnList.put(columnObj);
			}
		}
		return columnList;
	}
	
	/**
	 * Counts push registrations with the same query builder as the list, adding COUNT(*) and no
	 * range or sort, so the count covers every row the filters match, not one page.
	 */
	public static int getPushRegisteredDevicesCount(JSONObject reportData){
		int count = 0;
		
		RelationalAPI relAPI = null;
		Connection connection = null;
		DataSet dataSet = null;
		try{	
			String domainName = (String)reportData.get("DOMAIN_NAME");
			String usersTableName = DomainUtil.getDomainUserTableName(domainName);
			SelectQuery  sQuery  =getSQForPushRegisteredDevices(usersTableName,reportData);
			Column col = (new Column(null, "*")).count();
			sQuery.addSelectColumn(col);
			relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			logger.log(Level.INFO,"getNonEnrolledUserCount method called");
			 dataSet = relAPI.executeQuery(sQuery, connection);	
			// The count query returns one row; the loop keeps its single value, and the count
			// stays 0 when there is no row.
			while(dataSet.next()){	
				count = (Integer)dataSet.getValue(1);
			}
			logger.log(Level.INFO,"Total Push Registered Devices :: "+count+" ::For Domain :: "+domainName);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The connection and data set are closed here even when the query fails.
			DBUtil.closeQuietly( connection, dataSet );
		}

		return count;
	}
	/**
	 * Turns each DataSet row into a JSONObject keyed by PUSH_REG_DEVICE_COLUMNS, with null values
	 * replaced by "". A failure part-way returns the rows read so far.
	 */
	public static ArrayList getPushRegisteredDevicesList(JSONObject reportData){
		ArrayList list = new ArrayList();
		DataSet dataSet = null;
		Connection connection = null;
		try{
			logger.log(Level.INFO,"getPushRegisteredDevicesList method called");
			connection = RelationalAPI.getInstance().getConnection();
			// If the DataSet helper returns null after an error, the next call throws and the
			// catch returns an empty list.
			dataSet = getDSForPushRegisteredDevices(connection,reportData);
			while ( dataSet.next() ){
				JSONObject p = new JSONObject();

				for (String str: PUSH_REG_DEVICE_COLUMNS){				
					String val = dataSet.getString(str);
					if(val==null){
						val = "";
					}
					p.put(str, val);
				}
				list.add(p);
				
			}
			
		}catch(Exception e)	{
			e.printStackTrace();
		}finally{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return list;
	}
	
	/* gets the DataSet, containing list of Push Registered Device details, with DOMAIN_NAME, START_INDEX, NO_OF_OBJECTS, ASCENDING & SORT_COLUMN
	 * @param connection the database connection
	 * @param reportData the Report Details
	 * @return a DataSet, containing the value of required columns
	 */
	public static DataSet getDSForPushRegisteredDevices(Connection connection, JSONObject reportData){
		
		DataSet dataSet = null;
		try{
			String domainName = (String)reportData.get("DOMAIN_NAME");
			String usersTableName = DomainUtil.getDomainUserTableName(domainName);
			
			SelectQuery  sQuery  = getSQForPushRegisteredDevices(usersTableName,reportData);
			RelationalAPI rel = RelationalAPI.getInstance();

			sQuery.addSelectColumn(new Column(usersTableName, "SAM_ACCOUNT_NAME"));
			sQuery.addSelectColumn(new Column("AaaLogin", "DOMAINNAME"));
			sQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			sQuery.addSelectColumn(new Column("ADSMobileRegistration", "DEVICE_INSTALLATION_ID"));
			sQuery.addSelectColumn(new Column("ADSMobileApplications","MAPP_PLATFORM"));
			sQuery.addSelectColumn(new Column("ADSMobileRegistration","DEVICE_MODEL"));
			sQuery.addSelectColumn(new Column("ADSMobileRegistration","DEVICE_OS_VERSION"));
			sQuery.addSelectColumn(new Column("ADSMobileRegistration","MAPP_STATUS"));
			

			
			 // EXPORT, START_INDEX, NO_OF_OBJECTS and ASCENDING are unboxed without null checks,
			 // so reportData must hold all of them.
			 if (!(Boolean) reportData.get("EXPORT"))
				{
					int startIndex = (Integer) reportData.get("START_INDEX");
					int numOfObjects = (Integer) reportData.get("NO_OF_OBJECTS");
					sQuery.setRange(new Range(startIndex, numOfObjects));
				}
				
				//Adding sorting criteria
				String sortColumn= (String) reportData.get("SORT_COLUMN");
				if (sortColumn != null)
				{
					
					// The sort column is qualified with its table: MAPP_PLATFORM uses
					// ADSMobileApplications, the device model, OS version and status use
					// ADSMobileRegistration, DOMAINNAME uses AaaLogin, and anything else, such as
					// SAM_ACCOUNT_NAME, uses the users table.
					String table = usersTableName;
					if(sortColumn.equalsIgnoreCase("MAPP_PLATFORM")){
						table = "ADSMobileApplications";
					}else if(sortColumn.equalsIgnoreCase("DEVICE_MODEL") || sortColumn.equals("DEVICE_OS_VERSION") 
							|| sortColumn.equalsIgnoreCase("MAPP_STATUS")){
						table = "ADSMobileRegistration";
					}else if(sortColumn.equalsIgnoreCase("DOMAINNAME")){
						table = "AaaLogin";
					}
					sQuery.addSortColumn(new SortColumn(Column.getColumn(table,sortColumn), (Boolean) reportData.get("ASCENDING")));
				}
				//executes the query and gets the DataSet with required values
				dataSet = rel.executeQuery(sQuery, connection);

		}catch(Exception e){
			e.printStackTrace();
		}
		return dataSet;
	}
	/* gets the SelectQuery for Push Registered Device details, filtered by DOMAIN_NAME, OU_LIST, FILTER & SEARCH_STRING
	 * @param usersTable the domain users table name
	 * @param reportData the Report Details
	 * @return a SelectQuery, with the required joins and criteria
	 */
	public static SelectQuery getSQForPushRegisteredDevices(String usersTable, JSONObject reportData){
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ADSMobileRegistration"));
		try
		{
			String domainName = (String)reportData.get("DOMAIN_NAME");
			String searchString = (String)reportData.get("SEARCH_STRING");
			JSONArray ouList = reportData.optJSONArray("OU_LIST");
			String filter = (String) reportData.get("FILTER");
			
			sQuery.addJoin(new Join(Table.getTable("ADSMobileRegistration"),Table.getTable("AaaLogin"),new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));

			if(domainName!=null)
			{
				sQuery.addJoin(new Join(Table.getTable("AaaLogin"),Table.getTable(usersTable),new String[] { "NAME" }, new String[] { "SAM_ACCOUNT_NAME" }, Join.INNER_JOIN));
			}
			sQuery.addJoin(new Join(Table.getTable("ADSMobileRegistration"),Table.getTable("ADSMobileApplications"),new String[] { "MAPP_ID" }, new String[] { "MAPP_ID" }, Join.INNER_JOIN));
			// The domain criterion is always added; OU, platform and search criteria are added to
			// it only when present.
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL,false);

			
			if(ouList.length()>0)
			{
				crit = crit.and(getOUCriteria(usersTable, ouList, true));
			}
			// Filter "Android" restricts to MAPP_ID 1 and "IOS" to MAPP_ID 2, both
			// case-insensitively; "all" or empty leaves every platform.
			if(filter!=null && !filter.equals("") && filter.equalsIgnoreCase("Android")){
			
				crit = crit.and(new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_ID"), 1, QueryConstants.EQUAL,false));
			}else if(filter!=null && !filter.equals("") && filter.equalsIgnoreCase("IOS")){
				crit = crit.and(new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_ID"), 2, QueryConstants.EQUAL,false));
			}
			
			
			if(searchString!=null && !searchString.equals("")){

				crit = crit.and(getSearchCriteria(usersTable,searchString));
			}
			
			sQuery.setCriteria(crit);
		}  catch(Exception e){
			e.printStackTrace();
		}
		// On an exception the query is returned as far as it was built, possibly without joins or
		// criteria.
		return sQuery;
	}	
	
	public static JSONObject deleteEnrolledDevice(JSONObject requestObj) throws Exception
	{
		JSONObject resultObj = new JSONObject();
		try
		{
			// The audit runs before the removal calls because it reads the ADSMobileRegistration
			// row, which must still be present.
			String deviceUniqueID = requestObj.optString("DEVICE_INSTALLATION_ID");
			if(deviceUniqueID != null)
			{
				addPushDisenrollAudit(deviceUniqueID,requestObj);
				PNEnrollmentHandler.removeOldTokenEntry(deviceUniqueID);
				MobileOneAuthHandler.disenrollForPushNotification(deviceUniqueID);
				resultObj.put("sSTATUS", "adssp.common.text.success_deleted");
			}
			else
			{
				resultObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			}
		}
		catch(Exception e)
		{
			// Any exception becomes the unexpected-error key instead of propagating, despite the
			// throws clause.
			resultObj.put("eSTATUS", "adssp.common.text.unexpected_error");
			e.printStackTrace();
		}
		return resultObj;
	}
	
	/**
	 * Sends one audit record per registration row with the installation id, holding the device
	 * model, action, user name and domain, time and removed status. No matching row means nothing
	 * is sent.
	 */
	public static void addPushDisenrollAudit(String deviceUniqueID, JSONObject requestObj) 
	{
		try 
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			Criteria removeCriteria = new Criteria(new Column("ADSMobileRegistration","DEVICE_INSTALLATION_ID"), deviceUniqueID, QueryConstants.EQUAL);
			DataObject appRegdataObject = CommonUtil.getPersistence().get("ADSMobileRegistration", removeCriteria);
			if(!appRegdataObject.isEmpty())
			{
				Iterator it = appRegdataObject.getRows("ADSMobileRegistration");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					JSONObject jsonLog = new JSONObject();
					jsonLog.put("DEVICE_MODEL", (String)r.get("DEVICE_MODEL"));
					jsonLog.put("ACTION_NAME", rb.getString("adssp.reports.push_notify_rep.push_notification_enrollment"));
					DataObject obj = CommonUtil.getPersistence().get("AaaLogin", new Criteria(new Column("AaaLogin","LOGIN_ID"), (Long)r.get("LOGIN_ID") , QueryConstants.EQUAL));
					// The user is looked up by the row's LOGIN_ID; if several rows came back, the
					// last one's name and domain would be kept.
					Iterator it1 = obj.getRows("AaaLogin");
					while(it1.hasNext())
					{
				        Row r1 = (Row) it1.next();
						jsonLog.put("NAME", (String)r1.get("NAME"));
						jsonLog.put("DOMAIN_NAME", (String)r1.get("DOMAINNAME"));
					}
					// The timestamp is produced by TimeZoneUtil from requestObj.
					jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(requestObj, null));
					jsonLog.put("STATUS", rb.getString("adssp.reports.push_notify_rep.push_notify_removed"));
					LogForwarderAPI.getInstance().sendMessage(jsonLog);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
