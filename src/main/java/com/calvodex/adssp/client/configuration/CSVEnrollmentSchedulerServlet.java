/*
 * Serves the JSON behind the CSV auto-enrollment scheduler screens: it lists schedulers, loads one
 * scheduler (or blank defaults for a new one), saves, toggles and deletes schedulers, and returns
 * a policy's security questions. Most handlers first copy request parameters into a JSONObject
 * with parseRequest, then call server-side handlers and build a response JSONObject. Every handler
 * writes that response at the end, even after an exception. Import columns are stored as a long of
 * flag values, and the two getImportColumn overloads turn that long into short tokens, resource
 * keys or localized names.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.reports.AuditReportHandler;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.autoenrollment.csv.CSVEnrollmentSchedulerHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The methods use only local variables and static fields, so the shared instance carries no state
 * from one request to the next.
 */
public class CSVEnrollmentSchedulerServlet {

	private static Logger logger = Logger.getLogger(CSVEnrollmentSchedulerServlet.class.getName());
	/**
	 * The field is volatile so that the double-checked locking in getInstance never hands another
	 * thread a reference to a half-built object.
	 */
	private volatile static CSVEnrollmentSchedulerServlet instance = null;
	/**
	 * These are resource-bundle keys, not display text; they are sent unchanged as HEADER_DETAILS.
	 */
	public static final String[] COLUMN_HEADER_NAMES = {"adssp.common.text.actions","adssp.common.text.scheduler_name","adssp.reports.common.text.description","adssp.common.text.policy_name","adssp.configuration.auto_enroll.import_columns.label","adssp.common.text.schedule_frequency","adssp.common.text.technician_name.label"};

	public static CSVEnrollmentSchedulerServlet getInstance() {
		// The unlocked check skips the lock once the instance exists. The second check inside the
		// lock stops two threads that both saw null from each creating an instance.
		if (instance == null) {
			synchronized (CSVEnrollmentSchedulerServlet.class) {
				if (instance == null) {
					instance = new CSVEnrollmentSchedulerServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * Gets the details for all the schedulers
	 */
	public void getAllSchedulers(HttpServletRequest request, HttpServletResponse response){

		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();

		try {
			// The logged-in user's login id is passed to getSchedulersProps to choose which
			// schedulers are returned.
			Long technicianKey = AuthUtil.getUserCredential().getLoginId();
			responseObject.put("HEADER_DETAILS", COLUMN_HEADER_NAMES);

			JSONArray schedulersProp = CSVEnrollmentSchedulerHandler.getSchedulersProps(technicianKey);
			JSONArray allSchedulersGeneralDetails = new JSONArray();

			for(int i=0;i<schedulersProp.length(); i++) {
				JSONObject schedulerProp = schedulersProp.optJSONObject(i);
				JSONObject scheduleGeneralDetails = new JSONObject();

				scheduleGeneralDetails.put("SCHEDULE_ID", schedulerProp.optString("SCHEDULE_ID"));
				scheduleGeneralDetails.put("SCHEDULE_NAME", schedulerProp.optString("SCHEDULE_NAME"));
				scheduleGeneralDetails.put("DESCRIPTION", schedulerProp.optString("DESCRIPTION"));
				// Only an ADMIN_STATUS equal to the enable constant counts as enabled; a missing
				// value reads as 0 through optInt.
				scheduleGeneralDetails.put("IS_ENABLED", schedulerProp.optInt("ADMIN_STATUS") == SchedulerUtil.ADMIN_STATUS_ENABLE);
				scheduleGeneralDetails.put("TECHNICIAN_NAME", schedulerProp.optString("TECHNICIAN_NAME"));
				// requestObject is never filled in this method, so the resource bundle and the
				// frequency format below are both chosen from an empty object.
				scheduleGeneralDetails.put("IMPORT_COLUMNS", getImportColumn(schedulerProp.optLong("IMPORT_COLUMNS"),requestObject));
				JSONArray policyIds = schedulerProp.optJSONArray("SCHEDULED_POLICY_IDS");
				// Policy names are joined with ", "; for example, ids [5, 7] give "Name5, Name7".
				// With no ids, the POLICY_NAME key is left out entirely.
				if(policyIds != null && policyIds.length() > 0 ) {
					StringBuilder policyNames = new StringBuilder();
					for(int j=0;j<policyIds.length();j++) {
						if(j > 0) {
							policyNames.append(", ");
						}	
						policyNames.append(PolicyHandler.getPolicyName(policyIds.optLong(j)));
					}
					scheduleGeneralDetails.put("POLICY_NAME", policyNames.toString());
				}
				scheduleGeneralDetails.put("SCHEDULE_FREQUENCY",com.calvodex.adssp.server.scheduler.SchedulerUtil.getScheduledTimeFormat(requestObject, schedulerProp));
				allSchedulersGeneralDetails.put(scheduleGeneralDetails);
			}
			responseObject.put("SCHEDULERS_DETAILS", allSchedulersGeneralDetails);
		} catch (Exception ex) {
			ex.printStackTrace();
			// The body is still written after this, holding whatever was added before the failure,
			// for example only HEADER_DETAILS.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * Gets the security question details of the requested policy
	 */
	public void getQuestions(HttpServletRequest request, HttpServletResponse response) {

		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();

		try {
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);

			// optLong returns 0 when POLICY_ID is missing or not numeric, so both lookups would
			// then run for policy 0.
			Long policyId = requestObject.optLong("POLICY_ID");

			responseObject.put("QUESTIONS_LIST",SQAAuthenticator.getQuestionDetails(policyId));
			// If getDefaultQuestionId returns null, toString throws. The catch then sets status
			// 500, and the body still carries QUESTIONS_LIST.
			responseObject.put("QUESTION_ID",SQAAuthenticator.getDefaultQuestionId(policyId).toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());		   
	}

	/**
	 * Toggles the scheduler state 
	 * @throws JSONException 
	 */
	public void toggleScheduleState(HttpServletRequest request, HttpServletResponse response) throws JSONException {

		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();

		try {
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);

			// Without SCHEDULE_ID nothing is changed and an empty JSON object is returned.
			if(requestObject.has("SCHEDULE_ID")) {
				// Only the id is sent, so the new state comes from whatever enableDisable does
				// with the stored state.
				SchedulerHandler.enableDisable(requestObject.optLong("SCHEDULE_ID"));
				responseObject.put("sSTATUS", "adssp.admin.dashboard_updater.scheduler_status_changed");

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Write operations report failure in the body as eSTATUS and leave the HTTP status
			// untouched, unlike the read handlers above.
			responseObject.put("eSTATUS", ex.getMessage());
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());		   
	}

	/**
	 * Deletes the scheduler 
	 * @throws JSONException 
	 */
	public void deleteSchedule(HttpServletRequest request, HttpServletResponse response) throws JSONException { 

		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();

		try {
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);

			if(requestObject.has("SCHEDULE_ID")) {
				// The caller's login id is passed along with the schedule id.
				CSVEnrollmentSchedulerHandler.deleteScheduler(requestObject.optLong("SCHEDULE_ID"),AuthUtil.getUserCredential().getLoginId());

				responseObject.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_deleted");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			responseObject.put("eSTATUS", ex.getMessage());
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * Adds/Updates the scheduler details  
	 * @throws JSONException 
	 */
	public void saveScheduleDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try{
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);

			// A blank or whitespace-only name saves nothing and returns an empty object, with no
			// error key.
			if(!requestObject.optString("SCHEDULE_NAME").trim().isEmpty()){

				// The current SCHEDULE_ID is sent along with the name; it is 0 when the id is
				// absent, as it is for a new scheduler.
				if(!SchedulerHandler.isSchedulerNameExist(requestObject.optLong("SCHEDULE_ID"),requestObject.getString("SCHEDULE_NAME"))){
					// If any of these three keys is missing, nothing is saved and no status
					// message is returned.
					if(requestObject.has("POLICY_ID") && requestObject.has("IMPORT_COLUMNS") && requestObject.has("FILE_PATH")){				
						CSVEnrollmentSchedulerHandler.setSchedulerProps(requestObject);
						// The message key ends in "created" when SCHEDULE_ID is 0 or absent, and
						// in "updated" otherwise.
						responseObject.put("sSTATUS","adssp.admin.policies.scheduler.soon_to_expire_success_"+((requestObject.optLong("SCHEDULE_ID") == 0L)?"created":"updated"));
					}
				}else{
					responseObject.put("eSTATUS","adssp_admin_policies_scheduler_soon_to_expire_scheduler_name_exist");
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			responseObject.put("eSTATUS", ex.getMessage());
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());		   	}

	/**
	 * Returns the scheduler details of the specified scheduler
	 * @throws JSONException 
	 */
	public void getScheduleDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();

		try
		{
			com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
			// The policy list is loaded before branching because both branches and the membership
			// check below rely on it.
			JSONArray enrollmentEnabledPolicies = PolicyHandler.getAllPoliciesWithEnrollPermission();
			JSONObject schedulerProp;

			if(requestObject.has("SCHEDULE_ID")) {
				schedulerProp = CSVEnrollmentSchedulerHandler.getSchedulerProps(requestObject.optLong("SCHEDULE_ID"),AuthUtil.getUserCredential().getLoginId());
				// The stored flag long is replaced by a list of short tokens, for example
				// ["question"], in place of the number.
				schedulerProp.put("IMPORT_COLUMNS", getImportColumn(schedulerProp.optLong("IMPORT_COLUMNS"), false));
				JSONArray policyIds = schedulerProp.optJSONArray("SCHEDULED_POLICY_IDS");
				if(policyIds != null && policyIds.length() > 0) {
					// Only the first scheduled policy id is exposed as POLICY_ID for the edit
					// form.
					schedulerProp.put("POLICY_ID", policyIds.optLong(0));
				}	
				schedulerProp.put("SCHEDULE_FREQUENCY", com.calvodex.adssp.server.scheduler.SchedulerUtil.getScheduledTimeFormat(requestObject, schedulerProp));
				responseObject.put("QUESTIONS_LIST", SQAAuthenticator.getQuestionDetails(schedulerProp.optLong("POLICY_ID")));
			} else {
				schedulerProp = new JSONObject();
				// A new scheduler starts with flag 2 (["answer"]), UTF-8 encoding and overwrite
				// off.
				schedulerProp.put("IMPORT_COLUMNS", getImportColumn(2L,false));
				schedulerProp.put("FILE_ENCODING", "UTF-8");
				schedulerProp.put("OVERWRITE", false);
				// With no enrollment-enabled policies, POLICY_ID stays unset, so no questions are
				// returned and the check below is skipped.
				if(enrollmentEnabledPolicies.length() > 0) {
					// The first policy is the fallback. A later policy whose DOMAIN_NAME matches
					// the default domain (ignoring case) replaces it, and the last match wins. A
					// policy whose id equals getDefaultDomainID wins outright and ends the loop.
					// For example, with ids 3, 5 (default domain) and 9 and a default id of 9, the
					// choice goes 3, then 5, then 9.
					Long policyId = enrollmentEnabledPolicies.getJSONObject(0).optLong("POLICY_ID");

					Long defaultPolicyId = PolicyHandler.getDefaultDomainID();
					String defaultDomain = DomainHandler.getDefaultDomain();
					for(int i=0;i<enrollmentEnabledPolicies.length(); i++) {
						if(enrollmentEnabledPolicies.optJSONObject(i).optString("DOMAIN_NAME").equalsIgnoreCase(defaultDomain)) {
							policyId = enrollmentEnabledPolicies.optJSONObject(i).optLong("POLICY_ID");
						}
						if(enrollmentEnabledPolicies.optJSONObject(i).optLong("POLICY_ID") == defaultPolicyId) {
							policyId = defaultPolicyId;
							break;
						}					
					}
					schedulerProp.put("POLICY_ID", policyId);				
					responseObject.put("QUESTIONS_LIST", SQAAuthenticator.getQuestionDetails(policyId));
					responseObject.put("QUESTION_ID", SQAAuthenticator.getDefaultQuestionId(policyId).toString());	
				}				
			}
			// A saved policy that is no longer enrollment-enabled is appended by id and name, so
			// the form can still show it as selected.
			if(schedulerProp.has("POLICY_ID")) {
				boolean isSavedPolicyPresent = false;
				for(int i=0;i<enrollmentEnabledPolicies.length(); i++) {
					JSONObject enrollmentEnabledPolicy = enrollmentEnabledPolicies.getJSONObject(i);
					if(schedulerProp.optLong("POLICY_ID") == enrollmentEnabledPolicy.optLong("POLICY_ID")) {
						isSavedPolicyPresent = true;
						break;
					}
				}
				if(!isSavedPolicyPresent) {
					JSONObject policyObject = new JSONObject();
					policyObject.put("POLICY_ID",schedulerProp.optLong("POLICY_ID"));
					policyObject.put("POLICY_NAME",PolicyHandler.getPolicyName(schedulerProp.optLong("POLICY_ID")));
					enrollmentEnabledPolicies.put(policyObject);
				}
			}
			responseObject.put("ENROLLMENT_ENABLED_POLICIES", enrollmentEnabledPolicies);
			responseObject.put("SCHEDULE_DETAILS", schedulerProp);
			responseObject.put("SUPPORTED_CHARSETS", com.calvodex.adssp.server.util.CommonUtil.SUPPORTED_CHARSETS);

		} catch(Exception ex) {
			ex.printStackTrace();
			responseObject.put("eSTATUS", ex.getMessage());
		}
		CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	/**
	 * Flags 1, 2, 4, 8 and 16 map by index to both string arrays, so all three arrays must keep
	 * the same length and order. getDisplayName selects resource keys instead of short tokens.
	 */
	public static List<String> getImportColumn(long importValue, boolean getDisplayName) {
		List<String> importColumns = new ArrayList<String>();		
		Long[] filters ={1L, 2L, 4L, 8L, 16L};
		String[] filterEquivalentDisplayStrings = {"adssp.configuration.auto_enroll.question_with_answer","adssp.configuration.auto_enroll.answers","adssp.configuration.auto_enroll.mobile","adssp.configuration.auto_enroll.email_id","adssp.login.tfa.duoweb_heading"};
		String[] filterEquivalentStrings={"question","answer","mobile","mail","duo"};				
		for(int i=0;i<filters.length;i++){
			// The answers column is skipped when question with answer is already selected
			if(i != 1 || !AuditReportHandler.isFilterEnabled(filters[0], importValue)) {
				// Each remaining flag is tested with isFilterEnabled. For example, when flags 1
				// and 2 both test as enabled, only the question entry is added.
				if(AuditReportHandler.isFilterEnabled(filters[i], importValue)) {
					importColumns.add(getDisplayName ? filterEquivalentDisplayStrings[i] : filterEquivalentStrings[i]);						
				}
			}
		}
		return importColumns;
	}

	/**
	 * The display keys are translated with the bundle chosen from requestObject and joined with ",
	 * ", so a value with no enabled flags yields an empty string.
	 */
	public static String getImportColumn(long importValue, JSONObject requestObject) {
		StringBuilder importColumn = new StringBuilder();
		ADSSPResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(requestObject);		
		List<String> importColumns =  getImportColumn(importValue, true);
		for(int i=0;i<importColumns.size(); i++) {
			if(i > 0) {
				importColumn.append(", ");
			}
			importColumn.append(resourceBundle.getString(importColumns.get(i)));
		}
		return importColumn.toString();
	}
}
