/*
 * Serves the enrollment-notification screens as JSON. Every public method except getAllSchedulers
 * first flattens the request parameters into a JSONObject through CommonUtil.parseRequest. Each
 * method then delegates to the handler classes and writes one JSON reply through setResponseJSON,
 * with successes under sSTATUS and errors under eSTATUS. sendEnrollmentNotification stores the
 * chosen domain and its OU selection in the HTTP session, and getNotificationDetails reads them
 * back to prefill the form. The scheduler methods list, load, save, toggle and delete scheduled
 * notifications, and the list, delete, toggle and load paths pass the current user's login id to
 * the handler.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.configuration.EnrollmentNotifyHandler;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No field holds per-request data, so the single shared instance can serve concurrent requests;
 * per-user state lives only in the HTTP session.
 */
public class EnrollmentNotificationServlet
{
	private static Logger logger = Logger.getLogger(EnrollmentNotificationServlet.class.getName());
	/**
	 * volatile is required for the double-checked locking in getInstance, so another thread never
	 * sees a reference to a half-constructed instance.
	 */
	private static volatile EnrollmentNotificationServlet instance = null;

	/**
	 * i18n keys for the scheduler list columns, sent as HEADER_DETAILS in this array order.
	 */
	private static final String[] COLUMN_HEADER_NAMES =
	{
		"adssp.common.text.actions", "adssp.common.text.scheduler_name", "adssp.reports.common.text.description", "adssp.common.text.domain_or_policy_names",
		"adssp.common.text.schedule_frequency", "adssp.configuration.tech_side_heading"
	};

	/**
	 * The outer check skips locking once the instance exists; the inner check stops two threads
	 * that both saw null from each creating an instance.
	 */
	public static EnrollmentNotificationServlet getInstance()
	{
		if (instance == null)
		{
			synchronized (EnrollmentNotificationServlet.class)
			{
				if (instance == null)
				{
					instance = new EnrollmentNotificationServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * EnrollmentNotifyHandler must put a DOMAINS array into responseObject, since getJSONArray
	 * below throws without it and the reply then carries only eSTATUS.
	 */
	public void getNotificationDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		JSONObject responseObject = new JSONObject();
		JSONObject requestObject = new JSONObject();
		try
		{
			HttpSession session = request.getSession();

			CommonUtil.parseRequest(request, requestObject);

			EnrollmentNotifyHandler.getNotificationDetails(requestObject, responseObject);

			// Map of domain name to its saved OU selection, written by sendEnrollmentNotification;
			// an empty map is created and stored on first visit so the loop below needs no null
			// checks.
			JSONObject selectedOUs = (JSONObject) request.getSession().getAttribute("ENROLLMENT_NOTIFIER_DOMAIN_VS_OUS");
			if (selectedOUs == null)
			{
				selectedOUs = new JSONObject();
				session.setAttribute("ENROLLMENT_NOTIFIER_DOMAIN_VS_OUS", selectedOUs);
			}

			// Prefills the selector with the domain last used in a domain-mode send.
			if (session.getAttribute("ENROLLMENT_NOTIFIER_SELECTED_DOMAIN") != null)
			{
				responseObject.put("SELECTED_VALUE", request.getSession().getAttribute("ENROLLMENT_NOTIFIER_SELECTED_DOMAIN"));
			}

			JSONArray domains = responseObject.getJSONArray("DOMAINS");

			for(int i=0;i<domains.length();i++)
			{
				JSONObject domain = domains.getJSONObject(i);

				JSONObject ouDetails;
				JSONArray ousArray;
				// A domain with a saved selection reuses that session object; any other defaults
				// to IS_ALL_OU_SELECTED with an empty array. Example: session holds corp with one
				// OU and DOMAINS lists corp and lab, so corp gets its one OU and lab gets all OUs.
				if (selectedOUs.has(domain.getString("DOMAIN_NAME")))
				{
					ouDetails = selectedOUs.getJSONObject(domain.getString("DOMAIN_NAME"));
					ousArray = ouDetails.getJSONArray("OUS_ARRAY");
				}
				else
				{
					ouDetails = new JSONObject();
					ousArray = new JSONArray();
					ouDetails.put("IS_ALL_OU_SELECTED", true);
				}
				ouDetails.put("OUS_ARRAY", ousArray);
				domain.put("OU_DETAILS", ouDetails);
			}

			JSONObject accessURLProps = new JSONObject();
			AccessURLHandler.getAccessURLProperties(accessURLProps);
			responseObject.put("ACCESS_URL_PROPS", accessURLProps);
		}
		catch (Exception e)
		{
			// If this put throws a JSONException it escapes the method, as the signature declares,
			// and no reply is written.
			responseObject.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	public void sendEnrollmentNotification(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		JSONObject responseObject = new JSONObject();
		JSONObject requestObject = new JSONObject();
		try
		{
			CommonUtil.parseRequest(request, requestObject);

			// The recipients are selected based on the selection type (policy, domains or manual mail addresses)
			String message = requestObject.optString("MESSAGE");
			String subject = requestObject.optString("SUBJECT");
			// getString throws when SELECTED_VALUE or SELECTION_TYPE is missing, even in manual
			// mode where the target is unused, and the catch reports the message as eSTATUS.
			String target = requestObject.getString("SELECTED_VALUE");
			String targetMode = requestObject.getString("SELECTION_TYPE");

			String mailList = null;
			String domainName = null;
			ArrayList ousList = null;
			ArrayList policyIds = null;

			Boolean isManualEmail = false;

			// In policy mode the target must be a numeric policy id, else parseLong throws; the
			// domain is then read from that policy's configuration.
			if (targetMode.equalsIgnoreCase("policy"))
			{
				Long policyId = Long.parseLong(target);
				domainName = AdvancedPolicyHandler.getRequiredPCValue(policyId, "DOMAIN_NAME", "PolicyConfiguration");
				policyIds = new ArrayList();
				policyIds.add(policyId);
			}
			else if (targetMode.equalsIgnoreCase("domains"))
			{
				domainName = target;

				JSONObject domainVsOUs = null;
				// ousList is filled only when DOMAIN_VS_OUS is sent, contains the selected domain
				// and has a non-empty OUS_ARRAY; in every other case it stays null.
				if (requestObject.has("DOMAIN_VS_OUS"))
				{
					domainVsOUs = new JSONObject(requestObject.getString("DOMAIN_VS_OUS"));
					if (domainVsOUs.has(domainName))
					{
						JSONArray ousArray = domainVsOUs.getJSONObject(domainName).optJSONArray("OUS_ARRAY");

						if (ousArray != null && ousArray.length() > 0)
						{
							ousList = new ArrayList();
							for (int i = 0; i < ousArray.length(); i++)
							{
								ousList.add(ousArray.getJSONObject(i).getString("DISTINGUISHED_NAME"));
							}
						}
					}
				}
				// Stored even when null; getNotificationDetails then replaces null with an empty
				// map on the next load.
				request.getSession().setAttribute("ENROLLMENT_NOTIFIER_DOMAIN_VS_OUS", domainVsOUs);
				request.getSession().setAttribute("ENROLLMENT_NOTIFIER_SELECTED_DOMAIN", domainName);
			}
			else
			{
				// Manual mode sends to the given addresses with an empty domain name;
				// isManualEmail changes the success text below.
				mailList = requestObject.getString("MAIL_ADDRESSES");
				domainName = "";
				isManualEmail = true;
			}

			// optInt gives 0 when MODE is absent. A mode that matches neither constant leaves
			// statusJSON null, so the reply gets no status key from the send.
			int mode = requestObject.optInt("MODE");

			JSONObject statusJSON = null;

			// Mode 1 sends a push notification, mode 0 sends a mail
			if (mode == EnrollmentNotifyHandler.PUSH_NOTIFICATION)
			{
				statusJSON = com.adventnet.sym.adsm.common.server.configuration.EnrollmentNotifyHandler.sendEnrollmentPNReq(domainName, subject, message, targetMode, ousList, policyIds);
			}
			else if (mode == EnrollmentNotifyHandler.MAIL_NOTIFICATION)
			{
				// Only the keys in ServerUtil.MAIL_PARAMS are copied. Properties.put rejects a
				// null value with NullPointerException, so a key missing from the system settings
				// ends in the catch.
				Properties mailProp = ADSMPersUtil.getMailServerSettings(); // System level mail server settings
				Properties mailConfig = new Properties();
				for (String str : ServerUtil.MAIL_PARAMS)
				{
					mailConfig.put(str, mailProp.get(str));
				}
				mailConfig.put("IMG_ATTACHMENT", "true");
				statusJSON = com.adventnet.sym.adsm.common.server.configuration.EnrollmentNotifyHandler.sendEnrollmentMailReq(domainName, mailConfig, subject, message, targetMode, mailList, ousList, policyIds);
			}

			if (statusJSON != null)
			{
				// A STATUS_TYPE of FAILURE, in any letter case, is reported as eSTATUS; any other
				// value, including none, counts as success.
				String statusType = statusJSON.optString("STATUS_TYPE").equalsIgnoreCase("FAILURE") ? "eSTATUS" : "sSTATUS";
				// A successful manual send replies with a fixed i18n key rather than the handler's
				// message.
				if (isManualEmail && statusType.equals("sSTATUS"))
				{
					responseObject.put(statusType, "adssp.common.text.mail_triggered_successfully");
				}
				else
				{
					responseObject.put(statusType, statusJSON.optString("MESSAGE"));
				}
			}

			// optString returns an empty string for absent fields, so the subject and message are
			// saved for this mode only when both are given. This runs after the send, so a send
			// that reports FAILURE still saves them, while an exception skips it.
			if (!subject.isEmpty() && !message.isEmpty())
			{
				EnrollmentNotifyHandler.setNotificationMessage(subject, message, mode);
			}

		}
		catch (Exception e)
		{
			responseObject.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * The request is not parsed here, so the empty requestObject is what getScheduledTimeFormat
	 * receives for each schedule.
	 */
	public void getAllSchedulers(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			// Only schedules returned for the logged-in user's login id are listed.
			Long loginId = AuthUtil.getUserCredential().getLoginId();

			responseObject.put("HEADER_DETAILS", COLUMN_HEADER_NAMES);

			JSONArray schedulersProp = EnrollmentNotifyHandler.getSchedulersProps(loginId);
			JSONArray allSchedulersGeneralDetails = new JSONArray();

			JSONObject domNameVSDomDispName = DomainUtil.getDomainNameVSDomainDispNameMap();

			for (int i = 0; i < schedulersProp.length(); i++)
			{
				JSONObject schedulerProp = schedulersProp.optJSONObject(i);

				JSONObject scheduleGeneralDetails = new JSONObject();

				scheduleGeneralDetails.put("SCHEDULE_ID", schedulerProp.optString("SCHEDULE_ID"));
				scheduleGeneralDetails.put("SCHEDULE_NAME", schedulerProp.optString("SCHEDULE_NAME"));
				scheduleGeneralDetails.put("DESCRIPTION", schedulerProp.optString("DESCRIPTION"));
				// ADMIN_STATUS defaults to 0 via optInt; only the enable constant gives true.
				scheduleGeneralDetails.put("IS_ENABLED", (schedulerProp.optInt("ADMIN_STATUS") == SchedulerUtil.ADMIN_STATUS_ENABLE ? true : false));
				scheduleGeneralDetails.put("TECHNICIAN_NAME", schedulerProp.optString("TECHNICIAN_NAME"));

				JSONArray policyIds = schedulerProp.optJSONArray("SCHEDULED_POLICY_IDS");
				JSONArray domainPolicies = new JSONArray();
				StringBuilder domainPoliciesString = new StringBuilder();

				// A schedule with SCHEDULED_POLICY_IDS is shown as policy-targeted and the rest as
				// domain-targeted. Names are joined with ", ", so ids [3, 7] give something like
				// "Sales, HR" plus the same names as an array.
				if (policyIds != null)
				{
					scheduleGeneralDetails.put("NOTIFICATION_TO", "POLICY");
					String policyName = "";
					for (int j = 0; j < policyIds.length(); j++)
					{
						if (j > 0)
						{
							domainPoliciesString.append(", ");
						}
						policyName = PolicyHandler.getPolicyName(policyIds.optLong(j));
						domainPoliciesString.append(policyName);
						domainPolicies.put(policyName);
					}
				}
				else
				{
					// getJSONArray throws when SCHEDULED_DOMAINS is missing too, which aborts the
					// whole listing with an eSTATUS reply.
					JSONArray domains = schedulerProp.getJSONArray("SCHEDULED_DOMAINS");
					String domainName = "";
					String domainDispName = "";

					if (domains != null)
					{
						scheduleGeneralDetails.put("NOTIFICATION_TO", "DOMAIN");
						for (int j = 0; j < domains.length(); j++)
						{
							if (j > 0)
							{
								domainPoliciesString.append(", ");
							}
							domainName = domains.getString(j);
							// Falls back to the raw domain name when no display name is mapped.
							domainDispName = domNameVSDomDispName.optString(domainName, domainName);
							domainPolicies.put(domainDispName);
							domainPoliciesString.append(domainDispName);
						}
					}
				}

				// Based on the schedule frequencyType the time format will be set
				scheduleGeneralDetails.put("SCHEDULE_FREQUENCY", SchedulerUtil.getScheduledTimeFormat(requestObject, schedulerProp));

				scheduleGeneralDetails.put("DOMAIN_POLICIES_STRING", domainPoliciesString.toString());
				scheduleGeneralDetails.put("DOMAIN_POLICIES", domainPolicies);

				allSchedulersGeneralDetails.put(scheduleGeneralDetails);
			}

			responseObject.put("SCHEDULERS_DETAILS", allSchedulersGeneralDetails);
		}
		catch (Exception e)
		{
			// Errors here are reported as eSTATUS with the exception message.
			e.printStackTrace();
			// This method does not declare JSONException, so the error put needs its own try.
			try
			{
				responseObject.put("eSTATUS", e.getMessage());
			}
			catch (JSONException je)
			{
				je.printStackTrace();
			}
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * Without SCHEDULE_ID nothing is deleted and the reply is an empty object; the login id is
	 * passed with the id.
	 */
	public void deleteSchedule(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			if (requestObject.has("SCHEDULE_ID"))
			{
				EnrollmentNotifyHandler.deleteScheduler(requestObject.optLong("SCHEDULE_ID"), AuthUtil.getUserCredential().getLoginId());
				responseObject.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_deleted");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			responseObject.put("eSTATUS", e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * enableDisable receives only the schedule id, so the preceding lookup by id and login id is
	 * what limits the change to a schedule this user can see; otherwise the reply is empty.
	 */
	public void toggleScheduleState(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			if (requestObject.has("SCHEDULE_ID"))
			{
				Long scheduleId = requestObject.optLong("SCHEDULE_ID");
				if (EnrollmentNotifyHandler.getSchedulerProps(scheduleId, AuthUtil.getUserCredential().getLoginId()) != null)
				{
					SchedulerHandler.enableDisable(scheduleId);
					responseObject.put("sSTATUS", "adssp.admin.dashboard_updater.scheduler_status_changed");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			responseObject.put("eSTATUS", e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * optLong gives 0 when SCHEDULE_ID is absent, so 0 or less loads localized defaults for a new
	 * schedule, while a positive id loads the saved one.
	 */
	public void getScheduleDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			Long scheduleId = requestObject.optLong("SCHEDULE_ID");
			JSONArray enrollmentEnabledPolicies = PolicyHandler.getAllPoliciesWithEnrollPermission();
			JSONObject schedulerProp;
			
			if (scheduleId > 0L)
			{
				schedulerProp = EnrollmentNotifyHandler.getSchedulerProps(scheduleId, AuthUtil.getUserCredential().getLoginId());
				if (schedulerProp != null)
				{
					schedulerProp.put("SCHEDULE_FREQUENCY", SchedulerUtil.getScheduledTimeFormat(requestObject, schedulerProp));

					// A saved schedule without push text reuses its mail subject and content, and
					// getString throws if those are missing too.
					if (!schedulerProp.has("PUSH_CONTENT"))
					{
						schedulerProp.put("PUSH_CONTENT", schedulerProp.getString("MAIL_CONTENT"));
						schedulerProp.put("PUSH_SUBJECT", schedulerProp.getString("MAIL_SUBJECT"));
					}

					// Decoded from the code: 4 or 5 enables push and 1 or 5 enables mail. Example:
					// NOTIFY_VIA 5 sets both flags true, and 1 sets only IS_MAIL_ENABLED.
					int notifyVia = schedulerProp.optInt("NOTIFY_VIA");
					schedulerProp.put("IS_PUSH_ENABLED", (notifyVia == 4 || notifyVia == 5));
					schedulerProp.put("IS_MAIL_ENABLED", (notifyVia == 1 || notifyVia == 5));
				}
				else
				{
					// An id not returned for this login ends as an eSTATUS reply with this
					// message.
					throw new IllegalStateException("Schedule not found: " + scheduleId);
				}
			}
			else
			{
				ADSSPResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(requestObject);
				schedulerProp = new JSONObject();
				schedulerProp.put("MAIL_SUBJECT", resourceBundle.getString("adssp.admin.policies.enroll_settings.from_enroll_req"));
				schedulerProp.put("MAIL_CONTENT", resourceBundle.getString("adssp.admin.policies.enroll_settings.mail_body"));
				schedulerProp.put("PUSH_SUBJECT", resourceBundle.getString("adssp.configuration.admin_tool.quick_enroll.enrollment_notification.push_notification.text.subject_mobile_push"));
				schedulerProp.put("PUSH_CONTENT", resourceBundle.getString("adssp.configuration.admin_tool.quick_enroll.enrollment_notification.push_notification.text.message_mobile_push"));
			}

			// True only when MAIL_SERVER is set and non-empty.
			String mailServer = ServerUtil.getMailServerSettings().getProperty("MAIL_SERVER");
			responseObject.put("IS_MAIL_SERVER_CONFIGURED", mailServer != null && !"".equals(mailServer));

			// Policies already saved in the scheduler are kept in the list even if enrollment is no longer enabled on them
			if (schedulerProp.has("SCHEDULED_POLICY_IDS") && schedulerProp.getJSONArray("SCHEDULED_POLICY_IDS").length() > 0)
			{
				JSONArray scheduledPolicies = schedulerProp.getJSONArray("SCHEDULED_POLICY_IDS");
				// Each saved id missing from the enrollment-enabled list is appended with its
				// name. Example: saved ids [2, 9] and an enabled list holding only 2 appends an
				// entry for 9.
				for (int i=0; i<scheduledPolicies.length(); i++)
				{
					Long policyId = scheduledPolicies.optLong(i);

					boolean isSavedPolicyPresent = false;
					for (int j=0;j<enrollmentEnabledPolicies.length();j++)
					{
						JSONObject enrollmentEnabledPolicy = enrollmentEnabledPolicies.getJSONObject(j);
						// The long from optLong is compared with the Long policyId by unboxing, so
						// this is a numeric comparison rather than a reference check.
						if (enrollmentEnabledPolicy.optLong("POLICY_ID") == policyId)
						{
							isSavedPolicyPresent = true;
							break;
						}
					}

					if (!isSavedPolicyPresent)
					{
						JSONObject policyObject = new JSONObject();
						policyObject.put("POLICY_ID", policyId);
						policyObject.put("POLICY_NAME", PolicyHandler.getPolicyName(policyId));
						enrollmentEnabledPolicies.put(policyObject);
					}
				}
			}
			responseObject.put("ENROLLMENT_ENABLED_POLICIES", enrollmentEnabledPolicies);

			responseObject.put("SCHEDULE_DETAILS", schedulerProp);
			responseObject.put("DOMAINS", DomainHandler.getDomainListObject());

			JSONObject accessURLProps = new JSONObject();
			AccessURLHandler.getAccessURLProperties(accessURLProps);
			responseObject.put("ACCESS_URL_PROPS", accessURLProps);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			responseObject.put("eSTATUS", e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}

	/**
	 * A blank or missing SCHEDULE_NAME writes no status at all. The id goes to the name check with
	 * the name, and an id of 0 or absent selects the created message, while any other id selects
	 * updated.
	 */
	public void saveScheduleDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			if (!requestObject.optString("SCHEDULE_NAME").trim().isEmpty())
			{
				if (!SchedulerHandler.isSchedulerNameExist(requestObject.optLong("SCHEDULE_ID"), requestObject.getString("SCHEDULE_NAME")))
				{
					EnrollmentNotifyHandler.setSchedulerProps(request, requestObject);
					responseObject.put("sSTATUS", "adssp.admin.policies.scheduler.soon_to_expire_success_" + (requestObject.optLong("SCHEDULE_ID") == 0L ? "created" : "updated"));
				}
				else
				{
					responseObject.put("eSTATUS", "adssp_admin_policies_scheduler_soon_to_expire_scheduler_name_exist");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			responseObject.put("eSTATUS", e.getMessage());
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}

}
