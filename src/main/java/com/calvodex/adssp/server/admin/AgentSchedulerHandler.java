/*
 * Stores and reads agent customisation settings kept in one row of SSPASCustomValues keyed by
 * agent id, and manages enrollment-reminder rows that link a schedule to a policy in the
 * logon-script table. Reads turn stored strings into localised text through the resource bundle
 * and make relative icon paths absolute; writes merge incoming JSON keys into the existing row.
 * Reminder lookups join the logon-script table with the policy and schedule tables, then pass each
 * schedule id to SchedulerHandler to add its timing fields. Every method except
 * updateEnrollRemainder catches any exception, prints it and returns an empty, placeholder or
 * false result.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.io.File;
import java.sql.Connection;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentSchedulerHandler {

	private static Logger logger = CommonUtil.getDefaultLogger();

	/**
	 * Columns carried between the customisation row and JSON; getCustomProps and setCustomProps
	 * touch only these keys, so a new column must be listed here to be read or saved.
	 */
	private static final String[] CUSTOM_OPTIONS = { "AGENT_ID", "FRAME_TEXT", "BUTTON_TEXT", "ICON","SHOW_ADSSP_TILE", "SHOW_ADSSP_LINK", "WINDOWS_LOGON_TFA", "BYPASS_ADSSPSERVER_UNREACH", "RESTRICT_BAD_CERT", "INSTALL_WITH", "TITLE_ICON" ,"PPE_POPUP","FORCE_REBOOT"};

	/**
	 * Agent id of the shared default customisation row; setCustomProps and setMachineLogonTFA
	 * always work on this row, while getCustomProps can be asked for any id.
	 */
	private static final Long CUSTOM_TEXT_AGENT_ID = -1L;

	private static final String AGENT_CUSTOMIZATION_TABLE = "SSPASCustomValues";

	private static final String AGENT_ID = "AGENT_ID";

	public static final String LOGON_SCRIPT_TABLE = "SSPEnrollmentLogonScript";


	public static JSONObject getCustomProps() {
		return getCustomProps(CUSTOM_TEXT_AGENT_ID);
	}

	/**
	 * Returns an empty object when no row matches agentId or any step fails, so a caller cannot
	 * tell a missing row from an error.
	 */
	public static JSONObject getCustomProps(Long agentId){
		JSONObject customProps = new JSONObject();
		try {
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			Criteria crit = new Criteria(Column.getColumn(AGENT_CUSTOMIZATION_TABLE, AGENT_ID), agentId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistenceLite().get(AGENT_CUSTOMIZATION_TABLE, crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow(AGENT_CUSTOMIZATION_TABLE);
				for(String customOpt : CUSTOM_OPTIONS) {

					// Icon columns skip the resource bundle; a value starting with "images" is
					// prefixed with the install directory, so "images/a.png" becomes adsspDir +
					// separator + "images/a.png", and any other value is kept as stored.
					if(customOpt.equals("ICON")||customOpt.equals("TITLE_ICON")) {
						String iconName = (String) r.get(customOpt);
						if(iconName!=null) {
							if(iconName.startsWith("images")) {
								iconName = CommonUtil.adsspDir + File.separator + iconName;
							}
							customProps.put(customOpt, iconName);
						}
						continue;
					}

					Object val = r.get(customOpt);
					if(val != null) {
						// String.valueOf matches both a Boolean true and the string "true"; only
						// the returned value is changed, the stored value stays true.
						if(customOpt.equalsIgnoreCase("WINDOWS_LOGON_TFA") && String.valueOf(val).equalsIgnoreCase("true"))
						{
							//the logon TFA can be enabled only if SSL is enabled
							if(!ADSSPPersUtil.isSSLEnabled())
							{
								val = "false";
							}
						}
						// Every string value is used as a bundle key and replaced by its lookup,
						// while Booleans and numbers pass through unchanged.
						customProps.put(customOpt, val instanceof String ? rb.getString(String.valueOf(val)) : val);
					}
				}
				// SERVER_UNREACH is not a column of the row; it is always the localised message
				// and is added only when a row was found.
				customProps.put("SERVER_UNREACH",rb.getString("adssp.configuration.gina.system_mfa.server_unreach"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return customProps;
	}

	/**
	 * Always writes the default row; returns false on any failure, after which nothing has been
	 * saved.
	 */
	public static boolean setCustomProps(JSONObject props, String path){

		try{
			Criteria crit = new Criteria(new Column(AGENT_CUSTOMIZATION_TABLE, AGENT_ID), CUSTOM_TEXT_AGENT_ID, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistenceLite().get(AGENT_CUSTOMIZATION_TABLE, crit);
			Row r;
			if(!obj.isEmpty()){
				r = obj.getFirstRow(AGENT_CUSTOMIZATION_TABLE);
				// When the caller sends no ICON or an empty one, the stored icon is copied into
				// props so the loop writes it back instead of overwriting it; this changes the
				// caller's object.
				if(!props.has("ICON") || props.optString("ICON").isEmpty())
					props.put("ICON", r.get("ICON"));
			}else{
				r = new Row(AGENT_CUSTOMIZATION_TABLE);
			}
			for(String customOption : CUSTOM_OPTIONS){
				// Only keys present in props are set, so other columns keep their stored values.
				if(props.has(customOption)) {
					r.set(customOption, props.get(customOption));
				}
			}
			// The emptiness check is on the object loaded before addRow, so it still tells whether
			// the row was found or newly built.
			if(!obj.isEmpty()){
				obj.updateRow(r);
			}else{
				obj.addRow(r);
			}
			CommonUtil.getPersistenceLite().update(obj);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * A null domainName or the fixed reserved name lists reminders of all domains; otherwise only
	 * reminders whose policy is in that domain.
	 */
	public static JSONArray getEnrollReminderSchedulerDetails(String domainName) {
		JSONArray scheduleDetails = new JSONArray();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable(LOGON_SCRIPT_TABLE));
			// The left join keeps reminders without a policy row when no domain filter is set,
			// with null policy fields; the domain criterion on PolicyConfiguration drops them. The
			// inner join on Schedule drops reminders whose schedule row is missing.
			selQuery.addJoin(new Join(LOGON_SCRIPT_TABLE, "PolicyConfiguration", new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"}, Join.LEFT_JOIN));
			selQuery.addJoin(new Join(LOGON_SCRIPT_TABLE, "Schedule", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN));
			if(domainName != null && !"ADSelfService Plus Authentication".equals(domainName)){
				selQuery.setCriteria(new Criteria(new Column("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			}
			selQuery.addSelectColumn(new Column(LOGON_SCRIPT_TABLE,"SCHEDULE_ID"));
			selQuery.addSelectColumn(new Column("PolicyConfiguration", "POLICY_NAME"));
			selQuery.addSelectColumn(new Column("PolicyConfiguration", "POLICY_ID"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selQuery, connection);
			while(dataSet.next()) {
				JSONObject scheduleDetail = new JSONObject();
				scheduleDetail.put("SCHEDULE_ID", dataSet.getAsLong("SCHEDULE_ID"));
				scheduleDetail.put("POLICY_ID", dataSet.getAsLong("POLICY_ID"));
				scheduleDetail.put("POLICY_NAME", dataSet.getAsString("POLICY_NAME"));
				SchedulerHandler.getInstance();
				// Adds the schedule's timing properties to the same per-row object before it is
				// appended.
				SchedulerHandler.getSchedulerProps(dataSet.getAsLong("SCHEDULE_ID"), scheduleDetail);
				scheduleDetails.put(scheduleDetail);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on failure too; an error partway through returns the rows read so far.
			DBUtil.closeQuietly(connection, dataSet);
		}
		return scheduleDetails;
	}

	/**
	 * Joins the names of all policies on the schedule with ", ", so rows "A" and "B" give "A, B";
	 * with no rows or on failure the placeholder "..." is returned.
	 */
	public static String getPolicies(Long schId) {
		String policies = "...";
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery selQuery = new SelectQueryImpl(new Table(LOGON_SCRIPT_TABLE));
			Criteria crit = new Criteria(new Column(LOGON_SCRIPT_TABLE, "SCHEDULE_ID"), schId, QueryConstants.EQUAL);
			selQuery.setCriteria(crit);
			Join policyJoin = new Join(LOGON_SCRIPT_TABLE, "PolicyConfiguration", new String[] {"POLICY_ID"},new String[] {"POLICY_ID"}, Join.INNER_JOIN);
			selQuery.addJoin(policyJoin);
			selQuery.addSelectColumn(new Column("PolicyConfiguration", "POLICY_NAME"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selQuery, connection);
			while(dataSet.next()) {
				String policyName = dataSet.getAsString("POLICY_NAME");
				// The null test lets a null first name be replaced by the next name instead of
				// being joined as text.
				if(policies == null || policies.equals("...")) {
					policies = policyName;
				} else {
					policies += ", "+ policyName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return policies;
	}

	/**
	 * Returns an empty object when no reminder exists for scheduleId; otherwise texts left null
	 * fall back to localised defaults, except ENROLL_UI_TEXT, which is passed as stored.
	 */
	public static JSONObject fillDetailsForEnrollReminder(Long scheduleId) {
		JSONObject schedulerProps = new JSONObject();
		try {
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable(LOGON_SCRIPT_TABLE));
			Join scheduleJoin = new Join(LOGON_SCRIPT_TABLE, "Schedule", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN);
			selQuery.addJoin(scheduleJoin);
			selQuery.setCriteria(new Criteria(Column.getColumn(LOGON_SCRIPT_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			// Selecting all columns of the joined tables puts both the Schedule and the
			// logon-script rows in the result, which getRow reads below.
			selQuery.addSelectColumn(new Column(null, "*"));
			DataObject dObj = CommonUtil.getPersistence().get(selQuery);
			if(!dObj.isEmpty()) {
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				Row scheduleRow = dObj.getRow("Schedule");
				Row policyRow = dObj.getRow(LOGON_SCRIPT_TABLE);
				schedulerProps.put("SCHEDULE_NAME", scheduleRow.get("SCHEDULE_NAME"));
				schedulerProps.put("DESCRIPTION", scheduleRow.get("DESCRIPTION"));
				schedulerProps.put("SCHEDULE_ID", policyRow.get("SCHEDULE_ID"));
				schedulerProps.put("POLICY_ID", policyRow.get("POLICY_ID"));
				schedulerProps.put("WINDOW_TITLE", policyRow.get("WINDOW_TITLE") == null ? rb.getString("adssp.configurtion.quick_enrollment.enrollment_reminder.window_title") : policyRow.get("WINDOW_TITLE"));
				schedulerProps.put("ENROLL_UI_TEXT", policyRow.get("ENROLL_UI_TEXT"));
				schedulerProps.put("ENROLL_BUTTON_TEXT", policyRow.get("ENROLL_BUTTON_TEXT") == null ? rb.getString("adssp.configurtion.quick_enrollment.enrollment_reminder.enroll_button_text") : policyRow.get("ENROLL_BUTTON_TEXT"));
				schedulerProps.put("ENFORCE", policyRow.get("ENFORCE"));
				schedulerProps.put("CANCEL_BUTTON_TEXT", policyRow.get("CANCEL_BUTTON_TEXT") == null ? rb.getString("adssp.configurtion.quick_enrollment.enrollment_reminder.cancel_button_text") : policyRow.get("CANCEL_BUTTON_TEXT"));
				schedulerProps.put("CLOSE_BUTTON_TEXT", policyRow.get("CLOSE_BUTTON_TEXT") == null ? rb.getString("ads.common.text.close") : policyRow.get("CLOSE_BUTTON_TEXT"));
				schedulerProps.put("LOADING_TEXT", policyRow.get("LOADING_TEXT") == null ? rb.getString("ads.common.text.loading") : policyRow.get("LOADING_TEXT"));
				// Only runs once a reminder row was found, so timing fields are never added to an
				// empty result.
				SchedulerHandler.fillSchedulerDetails(scheduleId, schedulerProps);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return schedulerProps;
    }

	/**
	 * Tells whether the policy already has a reminder on another schedule: with a reminder for
	 * policy 5 on schedule 7, (5, 7) gives false and (5, 0) gives true. A scheduleId of zero or
	 * less checks every schedule; a null one throws on unboxing and yields false.
	 */
	public static boolean isPolicyConfiguredForReminder(Long policyId, Long scheduleId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(LOGON_SCRIPT_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL, false);
			if (scheduleId > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn(LOGON_SCRIPT_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.NOT_EQUAL, false));
			}
			DataObject obj = CommonUtil.getPersistenceLite().get(LOGON_SCRIPT_TABLE, criteria);
			return !obj.isEmpty();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Users for whom isADSSPUser is true may configure any existing policy; others only policies
	 * in their own domain. Any failure yields false, which denies.
	 */
	public static boolean isUserAllowedToConfigurePolicy(Long loginId, Long policyId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			if(!ADSSPRoleHandler.isADSSPUser(loginId)){
				String domainName = DomainHandler.getDomainName(loginId);
				crit = crit.and(new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			}
			DataObject dataObject = CommonUtil.getPersistenceLite().get("PolicyConfiguration", crit);
			return !dataObject.isEmpty();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the first reminder row for the schedule as JSON, or an empty object when none exists
	 * or the read fails.
	 */
	public static JSONObject getEnrollRemainderDetails(Long scheduleId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(LOGON_SCRIPT_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(LOGON_SCRIPT_TABLE, criteria);
			if (!obj.isEmpty()) {
				return DBUtil.getAsJSON(obj.getFirstRow(LOGON_SCRIPT_TABLE));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new JSONObject();
	}

	/**
	 * An empty enrollmentReminderProp is taken as a new reminder, owned by the current login and
	 * created now; otherwise LOGIN_ID and CREATED_TIME are copied from it so an edit keeps the
	 * original owner and creation time. The method always builds a fresh row and calls add, never
	 * update.
	 */
	public static void updateEnrollRemainder(Object scheduledId, JSONObject requestObject, JSONObject enrollmentReminderProp) {
		try {
			Long loginId = enrollmentReminderProp.length() == 0 ? AuthUtil.getUserCredential().getLoginId() : enrollmentReminderProp.optLong("LOGIN_ID");
			Long createdTime = enrollmentReminderProp != null && enrollmentReminderProp.length() > 0 ? enrollmentReminderProp.optLong("CREATED_TIME") : System.currentTimeMillis();
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			Row r = new Row(LOGON_SCRIPT_TABLE);
			r.set("SCHEDULE_ID", scheduledId);
			r.set("POLICY_ID", requestObject.optLong("POLICY_ID"));
			// getString throws when WINDOW_TITLE, ENROLL_UI_TEXT or ENROLL_BUTTON_TEXT is absent.
			// The exception is passed on to the caller, and nothing is written.
			r.set("WINDOW_TITLE", requestObject.getString("WINDOW_TITLE"));
			r.set("ENROLL_UI_TEXT", requestObject.getString("ENROLL_UI_TEXT"));
			r.set("ENROLL_BUTTON_TEXT", requestObject.getString("ENROLL_BUTTON_TEXT"));
			r.set("ENFORCE", requestObject.optBoolean("ENFORCE"));
			// Blank optional texts get a default from the bundle chosen for this request, not the
			// default bundle used when reading.
			r.set("CANCEL_BUTTON_TEXT", requestObject.optString("CANCEL_BUTTON_TEXT").isEmpty() ? ResourceBundleMgr.getInstance().getBundle(requestObject).getString("adssp.configurtion.quick_enrollment.enrollment_reminder.cancel_button_text") : requestObject.optString("CANCEL_BUTTON_TEXT"));
			r.set("CLOSE_BUTTON_TEXT", requestObject.optString("CLOSE_BUTTON_TEXT").isEmpty() ? ResourceBundleMgr.getInstance().getBundle(requestObject).getString("adssp.common.text.close") : requestObject.optString("CLOSE_BUTTON_TEXT"));
			r.set("LOADING_TEXT", requestObject.optString("LOADING_TEXT").isEmpty() ? ResourceBundleMgr.getInstance().getBundle(requestObject).getString("ads.common.text.loading") : requestObject.optString("LOADING_TEXT"));
			r.set("CREATED_TIME", createdTime);
			r.set("MODIFIED_TIME", System.currentTimeMillis());
			r.set("LOGIN_ID", loginId);
			obj.addRow(r);
			CommonUtil.getPersistence().add(obj);
		} catch (Exception exception) {
			exception.printStackTrace();
			// Wrapping in an unchecked exception lets the caller see the failure instead of a
			// silent return.
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Deletes every reminder row for the schedule; failures are printed and not reported to the
	 * caller.
	 */
	public static void deleteEnrollmentReminder(Long scheduleId) {
		try {
			DBUtil.delete(LOGON_SCRIPT_TABLE, "SCHEDULE_ID", scheduleId, QueryConstants.EQUAL);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Changes only these two columns of the default row and creates nothing when it is missing;
	 * the SSL check on logon TFA is applied only when the value is read back.
	 */
	public static void setMachineLogonTFA(Boolean winTFA, Boolean bypass){
		try{
			Criteria crit = new Criteria(new Column(AGENT_CUSTOMIZATION_TABLE, AGENT_ID), CUSTOM_TEXT_AGENT_ID, QueryConstants.EQUAL);
			// Reads through a different persistence accessor than the rest of the class, and the
			// update below uses the same one.
			DataObject obj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence(new boolean[0]).get(AGENT_CUSTOMIZATION_TABLE, crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow(AGENT_CUSTOMIZATION_TABLE);
				r.set("WINDOWS_LOGON_TFA", winTFA);
				r.set("BYPASS_ADSSPSERVER_UNREACH", bypass);
				obj.updateRow(r);
			}
			com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence(new boolean[0]).update(obj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
