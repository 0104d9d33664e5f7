/*
 * Manages soon-to-expire notification schedules and their delivery records. Saving first gets a
 * schedule id from SchedulerHandler.updateReportScheduler. It then writes the SSPSTENotifications
 * row and the per-day SSPSTEMailDetails rows in one DataObject, and afterwards prunes attachment
 * folders on disk that no mail row still references. Reading joins those rows with Schedule and
 * adds schedule props, mail texts and attachment listings. Before sending, a lookup in
 * SSPSTEDeliveryStatus says whether a notification already went out; the delivery-report methods
 * then update that table, append SSPSTEMailAudit rows, and forward each audit entry.
 * getPasswordExpReportDetails pages those audit rows by generation id, and the shared
 * notifyModesObj describes the delivery channels as bit flags.
 */
package com.calvodex.adssp.server.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.AuditReportHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoonToExpireHandler
{
	/**
	 * Values of SCHEDULE_TYPE_ID. Only ON_SPECIFIC_DAYS is tested in this class: it makes
	 * setSTEMailDetails write one mail row per entry, and setNotifyMailProps key the mail rows by
	 * day count.
	 */
	public static final int DAILY = 1;
	public static final int WEEKLY = 2;
	public static final int ON_SPECIFIC_DAYS = 3;
	
	/**
	 * Bit flags combined into NOTIFY_VIA, so 3 means mail plus SMS and 7 means all three.
	 * getselectedNotifyModes and getNotifyModesObj test each flag with (id & mode) == id.
	 */
	public static final int NOTIFY_VIA_MAIL = 1;
	public static final int NOTIFY_VIA_SMS = 2;
	public static final int NOTIFY_VIA_PN = 4;
	/**
	 * Set only by the private constructor, so it is null until getInstance has run once. Its keys
	 * are the flag values as strings, each mapping to a DESC, an audit attribute id, a display key
	 * and an export column key.
	 */
	public static JSONObject notifyModesObj = null;
	/**
	 * volatile so the double-checked locking in getInstance never hands another thread a partly
	 * built instance.
	 */
	private static volatile SoonToExpireHandler instance = null;
	/**
	 * Overwritten at the end of every getSTENotificationProps call, with an empty array if that
	 * call failed early.
	 */
	public static JSONArray sTEPropList = new JSONArray();
	private static Logger logger = Logger.getLogger(SoonToExpireHandler.class.getName());
	private static ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	private SoonToExpireHandler()
	{
		try
		{
			// The org.json parser accepts single-quoted keys and values. If parsing fails, the
			// exception is only printed and notifyModesObj stays null.
			notifyModesObj = new JSONObject("{'1':{'DESC':'MAIL', 'ATTRIB_ID':50001,\t'DISP':'adssp.reports.audit_report.notification_delivery_report.mail',\t'EXPORT_COLUMN':'adssp.admin.policies.scheduler.soon_to_expire_delivery_status_mail'}, '2':{'DESC':'SMS', 'ATTRIB_ID':50002, \t'DISP':'adssp.reports.audit_report.notification_delivery_report.sms',\t'EXPORT_COLUMN':'adssp.admin.policies.scheduler.soon_to_expire_delivery_status_sms'}, '4':{'DESC':'PushNotification',  'ATTRIB_ID':50003,\t'DISP':'adssp.reports.audit_report.notification_delivery_report.pn','EXPORT_COLUMN':'adssp.admin.policies.scheduler.soon_to_expire_delivery_status_pn'}}");
		}	
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static SoonToExpireHandler getInstance()
	{
		if (instance == null)
		{
			// The second null test inside the lock stops two threads that both passed the first
			// test from each building an instance.
			synchronized (SoonToExpireHandler.class)
			{
				if (instance == null)
				{
					instance = new SoonToExpireHandler();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Builds one JSONObject per soon-to-expire schedule for listing. The filter, sort and page
	 * come from the three optional JSON arguments. Each object is enriched by SchedulerHandler and
	 * fillSTEMailDetails, and rows for domains the user may not see can be dropped.
	 */
	public static JSONArray getSTENotificationProps(JSONObject searchDetails, JSONObject navigationDetails, JSONObject sortDetails)
	{
		JSONArray overAllDetails = new JSONArray();
		Boolean allowedSchedule = true;
		try
		{
			SelectQuery query = new SelectQueryImpl(new Table("SSPSTENotifications"));
			query.addJoin(new Join(new Table("SSPSTENotifications"),new Table("Schedule"),new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN));
			Criteria crit = null;
			if(searchDetails!=null && searchDetails.length()!=0)
			{
				// Search keys are read only for these two columns. ID must match exactly and name
				// uses contains, and when both are given the criteria are ANDed so both must
				// match.
				String[] searchColumns = {"SCHEDULE_ID","SCHEDULE_NAME"};
				for(String column : searchColumns)
				{
					String searchData = searchDetails.optString(column, "");
					// An absent or empty search value adds no criterion. With no criteria at all,
					// crit stays null and setCriteria(null) leaves the query unfiltered.
					if(!searchData.equalsIgnoreCase(""))
					{
						String tableName="Schedule";
						int queryConstant = QueryConstants.CONTAINS;
						if(column.equalsIgnoreCase("SCHEDULE_ID"))
						{
							queryConstant = QueryConstants.EQUAL;
						}
						Criteria searchcrit = new Criteria(Column.getColumn(tableName, column), QueryUtil.mickeyCriteriaEscape(searchData), queryConstant, false);
						if(crit!=null)
						{
							crit = crit.and(searchcrit);
						}
						else
						{
							crit = searchcrit;
						}
					}
				}
			}
			
			// A non-empty sortDetails without SCHEDULE_NAME adds no sort column, so the database
			// order is used. A null or empty sortDetails falls back to ascending name.
			if (sortDetails != null && sortDetails.length()!=0)
			{
				String tableName="Schedule";
				String column="SCHEDULE_NAME";
				if(sortDetails.has(column))
				{
					Boolean isAscending = sortDetails.getBoolean(column);					
					query.addSortColumn(new SortColumn(Column.getColumn(tableName, column), isAscending));
				}				
			}
			else
			{
				query.addSortColumn(new SortColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"), true));
			}
			query.setCriteria(crit);
			
			if (navigationDetails != null && navigationDetails.length()!=0)
			{
				// The count is taken after the criteria are set but before the range, so it is the
				// full match count. getRangeforNavData must leave START_COUNT and RECORDS_PER_PAGE
				// in navigationDetails, since the next line reads both.
				int totalRecords = QueryUtil.getQueryResultCount(query);
				CommonUtil.getRangeforNavData(navigationDetails, totalRecords);
				query.setRange(new Range(navigationDetails.getInt("START_COUNT"), navigationDetails.getInt("RECORDS_PER_PAGE")));	
			}
			query.addSelectColumn(Column.getColumn("SSPSTENotifications", "*"));
			query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
			
			DataObject obj = CommonUtil.getPersistence().get(query);
			int endCount = 0;
			if (!obj.isEmpty())
			{
				// Only SSPSTENotifications rows are walked. Schedule-level fields come later from
				// getSchedulerProps rather than from the joined Schedule columns.
				Iterator iterator = obj.getRows("SSPSTENotifications");
				while (iterator.hasNext())
				{
					JSONObject props = new JSONObject();
					Row r = (Row) iterator.next();
					Long scheduleId = (Long) r.get("SCHEDULE_ID");
					String notifyAdmin = (String) r.get("NOTIFY_ADMIN");
					props.put("SCHEDULE_ID", scheduleId);
					props.put("NOTIFY_ADMIN", notifyAdmin);
					props.put("NOTIFY_TYPE_ID", (Long) r.get("NOTIFY_TYPE_ID"));
					props.put("SCHEDULE_TYPE_ID", (Long) r.get("SCHEDULE_TYPE_ID"));
					props.put("NOTIFY_ENROLLED", (String) r.get("NOTIFY_ENROLLED"));
					props.put("EXCLUDE_DISABLED_USERS", (String) r.get("EXCLUDE_DISABLED_USERS"));
					props.put("EXCLUDE_SMARTCARD_USERS", (String) r.get("EXCLUDE_SMARTCARD_USERS"));
					props.put("RETRY_NOTIFICATION", (String) r.get("RETRY_NOTIFICATION"));
					props.put("CREATED_TIME", (Long) r.get("CREATED_TIME"));
					props.put("MODIFIED_TIME", (Long) r.get("MODIFIED_TIME"));
					props.put("NOTIFY_MANAGER", (String) r.get("NOTIFY_MANAGER"));
					// Going through toString turns whatever numeric type the column yields into an
					// int.
					props.put("NOTIFY_VIA", Integer.parseInt(r.get("NOTIFY_VIA").toString()));
					props.put("NOTIFY_PWD_EXPIRED_USERS", (String) r.get("NOTIFY_PWD_EXPIRED_USERS"));
					
					// The current user's login drives both the date format used here and the
					// domain check further down.
					Long loginId=AuthUtil.getUserCredential().getLoginId();
					JSONObject customDateFormat = TimeZoneUtil.getCustomDateFormat(loginId);
					Long lastRunTime = (Long)r.get("LAST_RUN_TIME");
					props.put("LAST_RUN_TIME", lastRunTime);
					// A LAST_RUN_TIME of 0 marks a schedule that has never run, which is displayed
					// as "-".
					String formattedValue = lastRunTime.longValue() != 0 ? TimeZoneUtil.getTimeInCustomFormat(lastRunTime, customDateFormat ,rb) : "-";
					props.put("FORMATTED_LAST_RUN_TIME", formattedValue);
					String uniqueGenId = (String) r.get("UNIQUE_GENERATION_ID");
					props.put("UNIQUE_GENERATION_ID", uniqueGenId);
					Boolean isReportAvailable = isAuditReportAvailable(uniqueGenId);
					props.put("IS_REPORT_AVAILABLE", isReportAvailable);
					props.put("SCHEDULER_STATUS", SchedulerHandler.getInstance().isSchedulerRunning(scheduleId.toString(),null));
					
					// getSchedulerProps receives props and returns the object used from here on.
					// Fields put earlier survive only if it returns the same object or copies
					// them.
					props.put("GROUP_SELECTION", true);
					props= SchedulerHandler.getInstance().getSchedulerProps(scheduleId,props);
					fillSTEMailDetails(scheduleId, props);
					// In free-tool mode, a user who is not an ADSSPRoleHandler.isADSSPUser user
					// sees a schedule only if their domain is among SCHEDULED_DOMAINS, compared
					// case-insensitively. For example, with domains ["a","b"] and user domain "b",
					// the first pass sets false, the second sets true and breaks, so the row is
					// kept. An empty list keeps the row because the flag starts true.
					if(LicenseUtil.isFreeToolModule() && !ADSSPRoleHandler.isADSSPUser(loginId))
					{
						JSONArray scheduledDomains = props.getJSONArray("SCHEDULED_DOMAINS");
						allowedSchedule = true;
						String userDomainName = DomainHandler.getDomainName(loginId);
						for(int i = 0 ; i < scheduledDomains.length() ; i++ )
						{
							if(userDomainName.equalsIgnoreCase(scheduledDomains.getString(i)))
							{
								allowedSchedule = true;
								break;
							}
							else
							{
								allowedSchedule = false;
							}
						}
					}
					if(allowedSchedule)
					{
						overAllDetails.put(props);
					}
					// endCount counts every fetched row, including rows dropped by the domain
					// check, because that count is what the page end is based on.
					endCount++;
				}
			}
			// A non-null but empty navigationDetails still gets its end count set, even though no
			// range was applied.
			if(navigationDetails!=null)
			{
				CommonUtil.setEndCntForNavData(navigationDetails,endCount);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		sTEPropList = overAllDetails;
		return overAllDetails;
	}
	
	/**
	 * Counts every SSPSTENotifications row with no filter. Returns 0 if the count fails.
	 */
	public static int totalRecords()
	{
		int totalRecords = 0;
		try
		{
			Criteria crit = null;
			SelectQuery query = new SelectQueryImpl(new Table("SSPSTENotifications"));
			query.addSelectColumn(Column.getColumn("SSPSTENotifications", "*"));
			query.setCriteria(crit);
			totalRecords = QueryUtil.getQueryResultCount(query);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return totalRecords;
	}
	
	/**
	 * fills the ste mail details into the props
	 * @param scheduleId
	 * @param props
	 */
	public static void fillSTEMailDetails(Long scheduleId , JSONObject props)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPSTEMailDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPSTEMailDetails", crit);
			// When a schedule has no mail rows, neither EXPIRY_MAIL_DETAILS nor
			// EXPIRED_MAIL_DETAILS is put into props.
			if(!obj.isEmpty())
			{
				ArrayList expiryMailDets = new ArrayList();
				JSONObject expiredMailDets = new JSONObject();
				Iterator iterator = obj.getRows("SSPSTEMailDetails");
				while(iterator.hasNext())
				{
					Row r = (Row) iterator.next();
					// A null attachment path becomes "-", the marker that setMailAttachments
					// treats as "no attachments".
					String mailPath = r.get("MAIL_ATT_PATH") != null ? (String)r.get("MAIL_ATT_PATH") :"-";
					// String.replace is literal, not regex, so only that exact prefix text is
					// removed, leaving the folder name. A stored path without it is kept whole.
					String folderName = ((!"-".equals(mailPath)) ? mailPath.replace("mail_attachments\\\\scheduler\\\\","") : "");

					// NO_OF_DAYS -1 marks the already-expired mail that setSTEMailDetails writes.
					// If more than one such row exists, later rows overwrite the earlier ones in
					// expiredMailDets.
					if(((Long)r.get("NO_OF_DAYS")).longValue() == -1)
					{
						expiredMailDets.put("EXPIRED_MAIL_SUBJECT", (String) r.get("MAIL_SUBJECT"));
						expiredMailDets.put("EXPIRED_MAIL_CONTENT", (String) r.get("MAIL_CONTENT"));
						expiredMailDets.put("MAIL_ATT_PATHS",mailPath);
						expiredMailDets.put("MAIL_PRIORITY",(String) r.get("MAIL_PRIORITY"));
						expiredMailDets.put("UNIQUE_ID", (Long) r.get("UNIQUE_ID"));
						expiredMailDets.put("FOLDER_NAME",folderName);
						setMailAttachments(expiredMailDets,mailPath);
					}
					else
					{
						JSONObject det = new JSONObject();
						det.put("NO_OF_DAYS", (Long) r.get("NO_OF_DAYS"));
						det.put("MAIL_SUBJECT", (String) r.get("MAIL_SUBJECT"));
						det.put("MAIL_CONTENT", (String) r.get("MAIL_CONTENT"));
						det.put("MAIL_PRIORITY",(String) r.get("MAIL_PRIORITY"));
						det.put("UNIQUE_ID", (Long) r.get("UNIQUE_ID"));
						det.put("MAIL_ATT_PATHS",mailPath);
						det.put("FOLDER_NAME",folderName);
						setMailAttachments(det,mailPath);
						expiryMailDets.add(det);
					}
				}
				props.put("EXPIRY_MAIL_DETAILS", expiryMailDets);
				props.put("EXPIRED_MAIL_DETAILS", expiredMailDets);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Lists the files in a mail row's attachment folder into MAIL_ATT_FILES. The key ends up as an
	 * empty array when the path is "-" or the folder cannot be listed.
	 */
	private static void setMailAttachments(JSONObject props,String mailPath)
	{
		try
		{
			JSONArray tmpFilesArray = new JSONArray();  
			if(!mailPath.equals("-"))
			{
				// The backslashes are doubled twice because the text is both a Java literal and a
				// regex or replacement string. The two dots in the pattern are regex wildcards.
				// For example, a server home of C:\app\bin\.. becomes C:\app\webapps\adssp\ with
				// the stored path appended through the replacement text; a home without that
				// segment is left unchanged.
				mailPath = new File(System.getProperty("server.home")).getAbsolutePath().replaceFirst("\\\\bin\\\\..", "\\\\webapps\\\\adssp\\\\"+mailPath);
				try
				{
					File cpFile = new File(mailPath);
					// listFiles returns null when the path is not a readable directory. The loop
					// then throws, and the inner catch only logs it, so the empty list is stored.
					File[] fList = cpFile.listFiles();
					for(int j = 0; j < fList.length; j++)
					{
						JSONObject tmFiles = new JSONObject();
						String attachName = fList[j].getName();
						long fileSize = fList[j].length();
						tmFiles.put("CLIENT_FILE_NAME", attachName);
						tmFiles.put("ATTACHMENT_SIZE", fileSize);
						// Client and server names are both the file name on disk, and FOLDER_NAME
						// must already be in props; fillSTEMailDetails puts it there before
						// calling.
						tmFiles.put("SERVER_FILE_NAME", attachName);
						tmFiles.put("FOLDER_NAME",props.getString("FOLDER_NAME"));
						tmpFilesArray.put(tmFiles);
					}
				}
				catch(Exception e)
				{
					logger.log(Level.INFO,"Invalid mail_attr_path ");
				}
			}
			if (tmpFilesArray.length()!=0)
			{
				props.put("MAIL_ATT_FILES", tmpFilesArray);
			}
			else
			{
				JSONArray attFiles= new JSONArray();
				props.put("MAIL_ATT_FILES", attFiles);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves the soon to expire notification props.
	 * @param props
	 * @param request
	 * @throws Exception
	 */
	public static void saveSTENotificationProps(JSONObject props, HttpServletRequest request) throws Exception
	{
		try
		{		
			// One DataObject collects the notification row and all mail rows so a single add call
			// stores them together.
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			String isCreate = request.getParameter("IS_CREATE");
			// CREATED_TIME is stamped only on create. For an edit, props must already carry it,
			// because setSTENotifications reads it with getLong, which throws when the key is
			// absent.
			if("true".equals(isCreate))
			{
				props.put("CREATED_TIME",System.currentTimeMillis());
			}
			// Both flags must be present, since getBoolean throws on a missing key. When either
			// flag is set, the admin subject and content are copied under the generic keys that
			// SchedulerHandler reads.
			if(props.getBoolean("NOTIFY_ADMIN") || props.getBoolean("NOTIFY_MANAGER"))
			{
				props.put("MAIL_SUBJECT", props.getString("ADMIN_MAIL_SUBJECT"));
				props.put("MAIL_CONTENT", props.getString("ADMIN_MAIL_CONTENT"));
			}

			// Binds the schedule to the task class that runs the notifications.
			props.put("TASK_ID", SchedulerHandler.getTaskID("com.calvodex.adssp.server.taskengine.SoonToExpTask"));
			props.put("DESCRIPTION", "-");
			
			// The schedule is created or updated first because its id is the SCHEDULE_ID written
			// into every row built next.
			Object schId = SchedulerHandler.getInstance().updateReportScheduler(request, props, false);
			setSTENotifications(props, obj, schId);
			setSTEMailDetails(props, obj, schId);

			CommonUtil.getPersistence().add(obj);		
			// Runs after the add so the new mail rows already reference their folders. Any folder
			// left unreferenced, such as one from a replaced attachment, is removed.
			deleteMailAttachmentFolder();
		}
		catch(Exception e)
		{
			// Rewraps any failure as a plain Exception carrying only the message, which callers
			// can show as text.
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Every key is read with a strict getter, so a missing key throws before the row is added.
	 * MODIFIED_TIME is always the current time, while CREATED_TIME comes from props.
	 */
	public static void setSTENotifications(JSONObject props, DataObject obj, Object scheduleId)throws Exception
	{
		Row r = new Row("SSPSTENotifications");
		r.set("SCHEDULE_ID", scheduleId);
		r.set("NOTIFY_ADMIN", props.getString("NOTIFY_ADMIN"));
		r.set("NOTIFY_TYPE_ID", props.getLong("NOTIFY_TYPE_ID"));
		r.set("SCHEDULE_TYPE_ID", props.getLong("SCHEDULE_TYPE_ID"));
		r.set("NOTIFY_ENROLLED", props.getString("NOTIFY_ENROLLED"));
		r.set("EXCLUDE_DISABLED_USERS",props.getString("EXCLUDE_DISABLED_USERS"));
		r.set("EXCLUDE_SMARTCARD_USERS",props.getString("EXCLUDE_SMARTCARD_USERS"));
		r.set("RETRY_NOTIFICATION", props.getString("RETRY_NOTIFICATION"));		
		r.set("CREATED_TIME",props.getLong("CREATED_TIME"));
		r.set("MODIFIED_TIME",System.currentTimeMillis());
		r.set("NOTIFY_MANAGER",props.getString("NOTIFY_MANAGER"));
		r.set("NOTIFY_VIA",props.getInt("NOTIFY_VIA"));
		r.set("NOTIFY_PWD_EXPIRED_USERS",props.getString("NOTIFY_PWD_EXPIRED_USERS"));
		r.set("LAST_RUN_TIME", props.getLong("LAST_RUN_TIME"));
		r.set("UNIQUE_GENERATION_ID", props.getString("UNIQUE_GENERATION_ID"));
		obj.addRow(r);
	}
	
	/**
	 * The five arrays are parallel and indexed together. With ON_SPECIFIC_DAYS, one row is written
	 * per subject; for any other type only index 0 is used. For example, three subjects with type
	 * 3 give three rows, and with type 1 one row. NO_OF_DAYS entries arrive as strings and are
	 * parsed to long.
	 */
	public static void setSTEMailDetails(JSONObject props , DataObject obj, Object scheduleId)throws Exception
	{
		JSONArray uSubs = props.getJSONArray("USER_MAIL_SUBJECT");
		JSONArray uMsgs = props.getJSONArray("USER_MAIL_CONTENT");
		JSONArray noOfDays = props.getJSONArray("NO_OF_DAYS");
		JSONArray mailAttachmentPaths = props.getJSONArray("MAIL_ATT_PATH");
		JSONArray mailPriority = props.getJSONArray("MAIL_PRIORITY");
		Long scheduleTypeId = props.getLong("SCHEDULE_TYPE_ID");
		
		// Long compared with the int constant unboxes, so this is a numeric comparison.
		Integer length = scheduleTypeId == SoonToExpireHandler.ON_SPECIFIC_DAYS ? uSubs.length() : 1; 
		
		for(int i =0; i < length; i++)
		{
			Row r = new Row("SSPSTEMailDetails");
			r.set("SCHEDULE_ID",scheduleId);			
			r.set("NO_OF_DAYS", Long.parseLong(noOfDays.getString(i)));
			r.set("MAIL_SUBJECT", uSubs.get(i));
			r.set("MAIL_CONTENT", uMsgs.get(i));			
			r.set("MAIL_ATT_PATH", mailAttachmentPaths.get(i));
			r.set("MAIL_PRIORITY",mailPriority.get(i));
			obj.addRow(r);
		}
		
		// An extra row with NO_OF_DAYS -1 holds the mail for users whose password has already
		// expired. fillSTEMailDetails and setNotifyMailProps recognise it by that value.
		if(props.getBoolean("NOTIFY_PWD_EXPIRED_USERS"))
		{
			String expSub = props.getString("EXPIRED_MAIL_SUBJECT");
			String expContent = props.getString("EXPIRED_MAIL_CONTENT");
			String expAttPath = props.getString("EXPIRED_MAIL_ATT_PATH");
			String expPriority = props.getString("EXPIRED_MAIL_PRIORITY");
			// &amp; is undone last so an escaped entity stays one level escaped. For example,
			// "&amp;lt;" becomes "&lt;" rather than "<".
			expContent = expContent.replaceAll("&lt;", "<");
			expContent = expContent.replaceAll("&gt;", ">");
			expContent = expContent.replaceAll("&amp;", "&");
			
			Row r = new Row("SSPSTEMailDetails");
			r.set("SCHEDULE_ID",scheduleId);			
			r.set("NO_OF_DAYS", -1L);
			// Only the expired-mail subject and content are URI-decoded; the per-day values are
			// stored as received.
			r.set("MAIL_SUBJECT", StringUtil.decodeURIComponent(expSub));
			r.set("MAIL_CONTENT", StringUtil.decodeURIComponent(expContent));			
			r.set("MAIL_ATT_PATH", expAttPath);
			r.set("MAIL_PRIORITY",expPriority);
			obj.addRow(r);
		}
	}
	
	/**
	 * To store the mail attachment file in the server
	 * @param formFile
	 * @param directory
	 * @param fileName
	 * @return absolute path of the stored file
	 * @throws Exception
	 */
	public static String storeFile(File formFile, String directory,String fileName)throws Exception {
		FileOutputStream fOut = null;
		InputStream fileInput=null;
		try {
			// The whole source is read into one buffer sized by available(). The target directory
			// is created if needed, and the file is written under the given name, replacing any
			// file of that name.
			fileInput = new FileInputStream(formFile);
			byte file[] = new byte[fileInput.available()];
			fileInput.read(file);
			File saveDir = new File(directory);
			if(!saveDir.exists())
			{
				saveDir.mkdirs();
			}
			File saveFile = new File(directory+File.separator+fileName);	
			fOut=new FileOutputStream(saveFile);
			fOut.write(file);
			return saveFile.getAbsolutePath();
		} 
		catch (FileNotFoundException ex) 
		{
			// The messages are resource keys for the caller to translate.
			throw new Exception("adssp.personalize.logo.file_not_found");
		} 
		catch (IOException ex) 
		{
			throw new Exception("adssp.personalize.logo.io_excep");
		}
		finally
		{
			// Each stream is closed in its own try, so a failure closing one still lets the other
			// close.
			try
			{
				if(fOut!=null)
					fOut.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if(fileInput!=null)
					fileInput.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void deleteScheduler(Long scheduleId)
	{
		try
		{
			// The attachment folders are pruned after the schedule is removed, so folders
			// referenced only by the deleted schedule's mail rows are cleaned up.
			SchedulerHandler.getInstance().deleteScheduler(scheduleId);
			deleteMailAttachmentFolder();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void deleteSTEPScheduler(String domainName)
	{
		try
		{
			// Schedules with these names are never deleted by this method, even if they cover only
			// this domain.
			String [] defaultSchedulersForDomain = new String[]{
					"adssp.xml.schedule.name.adupdate",
					"adssp.xml.schedule.name.dashboard_lockedoutuser",
					"adssp.xml.schedule.name.dashboard_pwdexpireduser",
					"adssp.xml.schedule.name.dashboard_soontoexpireuser"
			};
			Criteria c = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
			DataObject dataObj = CommonUtil.getPersistence().get("SSPSchedulerReportOUs", c);
			if(!dataObj.isEmpty())
			{
				Iterator iterator = dataObj.getRows("SSPSchedulerReportOUs");
				while(iterator.hasNext())
				{
					Row r = (Row) iterator.next();
					Long schedulerId = (Long) r.get("SCHEDULE_ID");
					c = new Criteria(Column.getColumn("SSPSchedulerReportOUs", "SCHEDULE_ID"), schedulerId, QueryConstants.EQUAL, false);
					DataObject dO = CommonUtil.getPersistence().get("SSPSchedulerReportOUs", c);
					// A schedule is deleted only when it has exactly one SSPSchedulerReportOUs
					// row, so a schedule that also lists other OUs is kept. The delete goes
					// through the Schedule table, matched by id and restricted to names outside
					// the default list.
					if (!dO.isEmpty() && dO.size("SSPSchedulerReportOUs") == 1)
					{
						Criteria crit =new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), schedulerId, QueryConstants.EQUAL);
						Criteria schCrit = crit.and(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), defaultSchedulersForDomain, QueryConstants.NOT_IN));
						CommonUtil.getPersistence().delete(schCrit);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void deleteMailAttachmentFolder()
	{
		try
		{
			// Reads every mail row of every schedule to collect the attachment folder names that
			// are still referenced.
			DataObject obj = CommonUtil.getPersistence().get("SSPSTEMailDetails",(Criteria) null);
			// The row fetched here is replaced on the first pass of the loop.
			Row r = obj.getRow("SSPSTEMailDetails");
			Collection<String> prFolders = new ArrayList<String>();
			Iterator iterator = obj.getRows("SSPSTEMailDetails");
			while(iterator.hasNext())
			{
				r =(Row) iterator.next();
				String path = (String) r.get("MAIL_ATT_PATH");
				if(path == null)
				{
					continue;
				}
				// The regex matches one backslash, so the last path segment is taken as the folder
				// name. A path with no backslash yields the whole string.
				String[] filePath = path.split("\\\\");
					String folderName = filePath[filePath.length-1];
					prFolders.add(folderName);
			}
			
			String resource = new File(System.getProperty("server.home")).getAbsolutePath();
			// Same replacement as setMailAttachments, ending at the scheduler attachments
			// directory.
			resource = resource.replaceFirst("\\\\bin\\\\..", "\\\\webapps\\\\adssp\\\\mail_attachments\\\\scheduler\\\\");
			Collection<String> tmFiles = new ArrayList<String>();
			if(!resource.equals("-"))
			{
				File cpFile = new File(resource);
				File[] fList = cpFile.listFiles();
				if(fList != null)
				{
					for(int k =0; k<fList.length; k++)
					{
						String attachName = fList[k].getName();
						tmFiles.add(attachName);
					}
				}
			}
			ArrayList<String> destinationList = new ArrayList<String>(tmFiles);
			// removeAll drops every occurrence of a referenced name. What remains is the set of
			// folder names on disk that no mail row uses.
			destinationList.removeAll(prFolders);
			File file = new File(resource);
			File[] fList = file.listFiles();
			if(fList!=null)
			{
				for(int i = 0; i < destinationList.size(); i++)
				{
					for(int j = 0; j < fList.length; j++)
					{
						// This is a substring match. Each unreferenced name removes only the first
						// listed entry whose name contains it, then the break moves to the next
						// name.
						if(fList[j].getName().contains(destinationList.get(i)))
						{
							String[] entries = fList[j].list();
							// Files inside are deleted first because File.delete fails on a
							// non-empty directory. Only one level is cleared.
							for (String s: entries)
							{
								File currentFile = new File(fList[j].getPath(),s);
								currentFile.delete();
							}
							fList[j].delete();
							break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * fills the notification and mail settings of the given schedule into notifyMailProps
	 * @param scheduleId
	 * @param notifyMailProps
	 */
	public static void setNotifyMailProps(Long scheduleId , JSONObject notifyMailProps) 
	{
		try
		{
			Long schTypeId = null;
			// Fills notifyMailProps for editing a schedule. Nothing is added if the schedule has
			// no notification row.
			Criteria c = new Criteria(Column.getColumn("SSPSTENotifications", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject o = CommonUtil.getPersistence().get("SSPSTENotifications", c);
			if(!o.isEmpty())
			{
				Row r = o.getRow("SSPSTENotifications");
				schTypeId = (Long) r.get("SCHEDULE_TYPE_ID");
				Long nTypeId = (Long) r.get("NOTIFY_TYPE_ID");
				String nAdmin = (String) r.get("NOTIFY_ADMIN");
				notifyMailProps.put("SCHEDULE_TYPE_ID", schTypeId);
				notifyMailProps.put("NOTIFY_TYPE_ID", nTypeId);
				notifyMailProps.put("NOTIFY_ADMIN", nAdmin);
				notifyMailProps.put("NOTIFY_ENROLLED",  (String) r.get("NOTIFY_ENROLLED"));
				notifyMailProps.put("EXCLUDE_DISABLED_USERS",(String) r.get("EXCLUDE_DISABLED_USERS"));
				notifyMailProps.put("EXCLUDE_SMARTCARD_USERS",(String) r.get("EXCLUDE_SMARTCARD_USERS"));
				notifyMailProps.put("RETRY_NOTIFICATION",(String) r.get("RETRY_NOTIFICATION"));
				notifyMailProps.put("NOTIFY_MANAGER",(String) r.get("NOTIFY_MANAGER"));
				notifyMailProps.put("NOTIFY_VIA",Integer.parseInt(r.get("NOTIFY_VIA").toString()));
				notifyMailProps.put("NOTIFY_PWD_EXPIRED_USERS",(String) r.get("NOTIFY_PWD_EXPIRED_USERS"));
				Criteria crit = new Criteria(Column.getColumn("SSPSTEMailDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
				SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSTEMailDetails"));
				sq.addSelectColumn(Column.getColumn("SSPSTEMailDetails","*"));
				// Sorting NO_OF_DAYS descending makes the first row the largest day count. That
				// row drives MAX_CONFIG_DAYS, and any -1 expired row comes last.
				sq.addSortColumn(new SortColumn(Column.getColumn("SSPSTEMailDetails", "NO_OF_DAYS"), false));
				sq.setCriteria(crit);
				DataObject obj = CommonUtil.getPersistence().get(sq);
				int count = 0;
				Iterator iterator = obj.getRows("SSPSTEMailDetails");
				while(iterator.hasNext())
				{
				r = (Row) iterator.next();
				Long noOfDay = (Long) r.get("NO_OF_DAYS");
				String sub = (String) r.get("MAIL_SUBJECT");
				String msg = (String) r.get("MAIL_CONTENT");
				String att = (String) r.get("MAIL_ATT_PATH");
				// The stored relative path is made absolute with the same server-home replacement
				// used in setMailAttachments.
				att = new File(System.getProperty("server.home")).getAbsolutePath().replaceFirst("\\\\bin\\\\..", "\\\\webapps\\\\adssp\\\\" + att);
				String prt = (String) r.get("MAIL_PRIORITY");
				// For ON_SPECIFIC_DAYS, each day count becomes its own key holding a Hashtable of
				// that day's mail. Otherwise the flat keys are overwritten row by row, so with
				// several rows the smallest day count remains.
				if(noOfDay == -1)
				{
					notifyMailProps.put("EXPIRED_MAIL_SUBJECT", (String) r.get("MAIL_SUBJECT"));
					notifyMailProps.put("EXPIRED_MAIL_CONTENT", (String) r.get("MAIL_CONTENT"));
					notifyMailProps.put("EXPIRED_MAIL_ATT_PATH",att);
					notifyMailProps.put("EXPIRED_MAIL_PRIORITY",(String) r.get("MAIL_PRIORITY"));
				}
				else if(schTypeId == SoonToExpireHandler.ON_SPECIFIC_DAYS)
				{
					Hashtable p = new Hashtable();
					p.put("USER_MAIL_SUBJECT", sub);
					p.put("USER_MAIL_CONTENT", msg);
					p.put("MAIL_ATT_PATH", att);
					p.put("MAIL_PRIORITY", prt);
					notifyMailProps.put(noOfDay.toString(), p);
				}
				else
				{
					notifyMailProps.put("NO_OF_DAYS", noOfDay);
					notifyMailProps.put("USER_MAIL_SUBJECT", sub);
					notifyMailProps.put("USER_MAIL_CONTENT" ,msg);
					notifyMailProps.put("MAIL_ATT_PATH" ,att);
					notifyMailProps.put("MAIL_PRIORITY" ,prt);
				}
				// Uses only the first row. For example, rows 7, 3 and -1 give MAX_CONFIG_DAYS 8
				// and EXPIRES_TODAY_ONLY "false". A single 0 row gives 1 and "true", and a single
				// -1 row gives 0.
				if(count == 0)
				{
					if(noOfDay == 0)
					{
						notifyMailProps.put("MAX_CONFIG_DAYS", 1L);
						notifyMailProps.put("EXPIRES_TODAY_ONLY", "true");
					}
					else
					{
						notifyMailProps.put("MAX_CONFIG_DAYS", (noOfDay+1));
						notifyMailProps.put("EXPIRES_TODAY_ONLY", "false");
					}
				}
				count ++ ;
				}
				// Admin or manager recipients are loaded only when one of those flags is the text
				// "true".
				if(nAdmin.equals("true") || "true".equals(notifyMailProps.get("NOTIFY_MANAGER")))
				{
					SchedulerHandler.getInstance().fillSchedulerNotification(scheduleId,notifyMailProps);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the DESC names of the flags set in notifyMode. For example, 5 gives MAIL and
	 * PushNotification, since 1&5=1, 2&5=0 and 4&5=4. The list order follows JSONObject key
	 * iteration.
	 */
	public ArrayList getselectedNotifyModes(int notifyMode)
	{
		ArrayList notifyModes = new ArrayList();
		try
		{
			Iterator it=notifyModesObj.keys();
			while(it.hasNext())
			{
				Object key = it.next();
				int notifyId = Integer.parseInt(key.toString());
				if((notifyId & notifyMode)==notifyId)
				{
					notifyModes.add(notifyModesObj.getJSONObject(key.toString()).getString("DESC"));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return notifyModes;
	}
	
	public static Boolean isAlreadyMailSent(String objectGuid, Long maxExpireDay, Long mailSentTime, String actionName)
	{
		return isAlreadyNotificationSent(objectGuid, maxExpireDay, mailSentTime, "adssp.reports.audit_report.notification_delivery_report.mail", actionName);
	}
	
	public static Boolean isAlreadySMSSent(String objectGuid, Long maxExpireDay, Long mailSentTime, String actionName)
	{
		return isAlreadyNotificationSent(objectGuid, maxExpireDay, mailSentTime, "adssp.reports.audit_report.notification_delivery_report.sms", actionName);
	}
	
	public static Boolean isAlreadyPNSent(String objectGuid, Long maxExpireDay, Long mailSentTime, String actionName)
	{
		// Push is counted as already sent when either the iOS or the Android status says so.
		return isAlreadyNotificationSent(objectGuid, maxExpireDay, mailSentTime, "adssp.reports.audit_report.notification_delivery_report.ios.push_notification", actionName) || isAlreadyNotificationSent(objectGuid, maxExpireDay, mailSentTime, "adssp.reports.audit_report.notification_delivery_report.android.push_notification", actionName);
	}

	/**
	 * checks whether the notification was already delivered to the user within the given number of days
	 * @param objectGuid
	 * @param maxExpireDay
	 * @param mailSentTime
	 * @param nType, notification type like mail , sms and push notification
	 * @param actionName
	 * @return
	 */
	public static Boolean isAlreadyNotificationSent(String objectGuid, Long maxExpireDay, Long mailSentTime, String nType,String actionName)
	{
		try
		{
			String table = "SSPSTEDeliveryStatus";
			// Looks up the status row for this user, channel and action, and uses its first row.
			// With no row, the result is false, so the notification is sent.
			Criteria crit = new Criteria(Column.getColumn(table, "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(table, "NOTIFICATION_TYPE"), nType, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(table, "ACTION_NAME"), actionName, QueryConstants.EQUAL));
			DataObject obj = CommonUtil.getPersistence().get(table, crit);
			if(!obj.isEmpty())
			{
				Row r = obj.getRow(table);
				Long lastDelTime = (Long) r.get("LAST_DELIVERED_TIME");
				// The date is formatted with the settings of login id 1, not the caller's, so the
				// "today" test below uses that format.
				JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(1L);
				// The day length, 86,400,000 ms, is multiplied by a Long, so the arithmetic is
				// done in long. For example, with maxExpireDay 3 and a delivery at T, a send at
				// T+2 days gives T+3d >= T+2d, so it returns true; a send at T+4 days returns
				// false unless the last delivery formats as today.
				Long calculatedTime = lastDelTime + maxExpireDay*24*60*60*1000;
				String lastDelDate = TimeZoneUtil.getTimeInCustomFormat(lastDelTime, dateFormatMap, rb);
				// -1 marks a row whose last attempt was not delivered, so it never counts as
				// already sent.
				if(lastDelTime != -1 &&
						(calculatedTime >= mailSentTime || lastDelDate.toLowerCase().contains("today")))
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public static void addSTEDeliveryReport(Hashtable deliveryProps)
	{
		try
		{
			// deliveryProps is keyed by user object GUID, and each value is a Hashtable of that
			// user's delivery fields.
			Enumeration e = deliveryProps.keys();
			while(e.hasMoreElements())
			{
				String objectGuid = (String)e.nextElement();
				Hashtable mailProps = (Hashtable) deliveryProps.get(objectGuid); 
				String domainName = (String) mailProps.get("DOMAIN_NAME");
				String statusMsg = (String) mailProps.get("STATUS");
				Long mailSentTime = (Long) mailProps.get("MAIL_SENT_TIME");
				String actionName = (String) mailProps.get("ACTION_NAME");
				String nType = (String) mailProps.get("NOTIFICATION_TYPE");
				String name = (String) mailProps.get("NAME");
				// -1 is stored when no DELIVERED_TIME is given, which later reads as not
				// delivered.
				Long deliveredTime = new Long(-1);
				String uuid = (String)mailProps.get("UNIQUE_GENERATION_ID");
				if(mailProps.get("DELIVERED_TIME") != null)
				{
					deliveredTime = (Long) mailProps.get("DELIVERED_TIME");
				}
				Object userUniqueId = null;
				Criteria crit = new Criteria(Column.getColumn("SSPSTEDeliveryStatus", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("SSPSTEDeliveryStatus", "NOTIFICATION_TYPE"), nType, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("SSPSTEDeliveryStatus", "ACTION_NAME"), actionName, QueryConstants.EQUAL));
				DataObject obj = CommonUtil.getPersistence().get("SSPSTEDeliveryStatus", crit);
				if(obj.isEmpty())
				{
					Row r = new Row("SSPSTEDeliveryStatus");
					r.set("OBJECT_GUID",objectGuid);
					r.set("DOMAIN_NAME",domainName);
					r.set("NOTIFICATION_TYPE", nType);
					r.set("ACTION_NAME", actionName);
					// A new status row gets LAST_DELIVERED_TIME only on the exact success key.
					if (statusMsg.equals("adssp.common.text.success")) 
					{
						r.set("LAST_DELIVERED_TIME", deliveredTime);
					}
					obj.addRow(r);
					userUniqueId = r.get("USER_UNIQUE_ID");
				}
				else 
				{
					Row r = obj.getRow("SSPSTEDeliveryStatus");
					userUniqueId = r.get("USER_UNIQUE_ID");
					// An existing row is overwritten on any status except the two already-sent
					// keys, including failures. A failure therefore stores deliveredTime, normally
					// -1, and the next isAlreadyNotificationSent check returns false.
					if(!(statusMsg.equals("adssp.reports.ste_delivery_rep_mail_already_sent")|| statusMsg.equals("adssp.reports.ste_delivery_rep_sms_already_sent")))
					{
						r.set("LAST_DELIVERED_TIME", deliveredTime);
						obj.updateRow(r);
					}
				}
				Row r = new Row("SSPSTEMailAudit");
				r.set("USER_UNIQUE_ID", userUniqueId);
				r.set("ACTION_NAME", actionName);
				r.set("NOTIFICATION_TYPE", nType);
				r.set("DOMAIN_NAME", domainName);
				r.set("OBJECT_GUID", objectGuid);
				r.set("NAME", name);
				r.set("TIME", mailSentTime);
				r.set("DELIVERED_TIME", deliveredTime);
				r.set("UNIQUE_GENERATION_ID", uuid);
				// STATUS is computed before the message substitution below, so it depends on the
				// original text.
				if (statusMsg.equals("adssp.common.text.success")) 
				{
					r.set("STATUS", 1);
				}
				else
				{
					r.set("STATUS", 0);
				}
				// The status text 550 5.4.6 is stored and forwarded as the unusual-activity key
				// instead.
				if(statusMsg.equalsIgnoreCase("550 5.4.6"))
				{
					statusMsg = "adssp.common.text.unusual_activity";
				}
				r.set("ERROR_MESSAGE", statusMsg);
			
				obj.addRow(r);
				// One update call persists the new or changed status row together with the audit
				// row.
				CommonUtil.getPersistence().update(obj);
				
				// Each entry is forwarded to the log forwarder immediately after it is stored,
				// before the next entry is processed.
				JSONObject jsonLog = AuditAPI.getInstance().setNotificationAuditProps(name, domainName, actionName, nType, mailSentTime, deliveredTime, statusMsg, "");
				logger.log(Level.INFO,"calling LogForwarderAPI : "+jsonLog.toString());
				LogForwarderAPI.getInstance().sendMessage(jsonLog);

			}
			// Runs once after all entries, on the audit table they were added to.
			AuditReportHandler.checkForBackUp("SSPSTEMailAudit");

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void addSTEPushNotificationDeliveryReport(Hashtable deliveryProps)
	{
		try
		{
			Enumeration e = deliveryProps.keys();
			while(e.hasMoreElements())
			{
				// Entries are keyed by device token. The user's GUID is resolved from name and
				// domain, and an entry whose GUID cannot be resolved is skipped entirely: no
				// status row, no audit row, nothing forwarded.
				String deviceToken = (String)e.nextElement();
				Hashtable pnProps = (Hashtable) deliveryProps.get(deviceToken);
				String domainName = (String) pnProps.get("DOMAIN_NAME");
				String statusMsg = (String) pnProps.get("STATUS");
				Long mailSentTime = (Long) pnProps.get("MAIL_SENT_TIME");
				String actionName = (String) pnProps.get("ACTION_NAME");
				String nType = (String) pnProps.get("NOTIFICATION_TYPE");
				String name = (String) pnProps.get("NAME");
				Long deliveredTime = new Long(-1);
				String uuid = (String)pnProps.get("UNIQUE_GENERATION_ID");
				if(pnProps.get("DELIVERED_TIME") != null)
				{
					deliveredTime = (Long) pnProps.get("DELIVERED_TIME");
				}

				String objectGuid = UserUtil.getUserObjectGUIDFromName(name, domainName);
				Object userUniqueId = null;
				if(null != objectGuid)
				{
					Criteria crit = new Criteria(Column.getColumn("SSPSTEDeliveryStatus", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
					crit = crit.and(new Criteria(Column.getColumn("SSPSTEDeliveryStatus", "NOTIFICATION_TYPE"), nType, QueryConstants.EQUAL));
					crit = crit.and(new Criteria(Column.getColumn("SSPSTEDeliveryStatus", "ACTION_NAME"), actionName, QueryConstants.EQUAL));
					DataObject obj = CommonUtil.getPersistence().get("SSPSTEDeliveryStatus", crit);
					
					if(obj.isEmpty())
					{
						Row r = new Row("SSPSTEDeliveryStatus");
						r.set("OBJECT_GUID",objectGuid);
						r.set("DOMAIN_NAME",domainName);
						r.set("NOTIFICATION_TYPE", nType);
						r.set("ACTION_NAME", actionName);
						if (statusMsg.equals("adssp.common.text.success"))
						{
							r.set("LAST_DELIVERED_TIME", deliveredTime);
						}
						obj.addRow(r);
						userUniqueId = r.get("USER_UNIQUE_ID");
					}
					else 
					{
						Row r = obj.getRow("SSPSTEDeliveryStatus");
						userUniqueId = r.get("USER_UNIQUE_ID");
						// Unlike the mail and SMS report, only the mail already-sent key stops the
						// overwrite, and the 550 status text is not mapped.
						if(!statusMsg.equals("adssp.reports.ste_delivery_rep_mail_already_sent"))
						{
							r.set("LAST_DELIVERED_TIME", deliveredTime);
							obj.updateRow(r);
						}
					}
					Row r = new Row("SSPSTEMailAudit");
					r.set("USER_UNIQUE_ID", userUniqueId);
					r.set("ACTION_NAME", actionName);
					r.set("NOTIFICATION_TYPE", nType);
					r.set("DOMAIN_NAME", domainName);
					r.set("OBJECT_GUID", objectGuid);
					r.set("NAME", name);
					r.set("TIME", mailSentTime);
					r.set("DELIVERED_TIME", deliveredTime);
					r.set("UNIQUE_GENERATION_ID", uuid);
					if (statusMsg.equals("adssp.common.text.success")) 
					{
						r.set("STATUS", 1);
					}
					else
					{
						r.set("STATUS", 0);
					}
					r.set("ERROR_MESSAGE", statusMsg);
					obj.addRow(r);
					CommonUtil.getPersistence().update(obj);
					
					JSONObject jsonLog = AuditAPI.getInstance().setNotificationAuditProps(name, domainName, actionName, nType, mailSentTime, deliveredTime, statusMsg, "");
					LogForwarderAPI.getInstance().sendMessage(jsonLog);

				}
			}
			AuditReportHandler.checkForBackUp("SSPSTEMailAudit");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * updates the last run time and the unique generation id of the schedule
	 * @param scheduleId
	 * @param mailSentTime
	 * @param uuid
	 */
	public static void updateLastRunTimeAndUUID(Long scheduleId, Long mailSentTime ,String uuid)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPSTENotifications", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPSTENotifications", crit);
			if(!obj.isEmpty())
			{
				// Only the first matching row is changed. The update call runs even when nothing
				// was found, with an unchanged DataObject.
				Row r = obj.getFirstRow("SSPSTENotifications");
				r.set("LAST_RUN_TIME", mailSentTime);
				r.set("UNIQUE_GENERATION_ID", uuid);
				obj.updateRow(r);
			}
			CommonUtil.getPersistence().update(obj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * get the delivery report details of the given unique generation id
	 * @param uuId
	 * @param navigation
	 * @param tableName
	 * @return
	 */
	public static JSONObject getPasswordExpReportDetails(String uuId,JSONObject navigation,String tableName)throws Exception
	{
		JSONObject dataModel = new JSONObject();
		DataSet dataSet = null;
		Connection connection = null;
		String[] columnList = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn(tableName,"UNIQUE_GENERATION_ID"), uuId , QueryConstants.EQUAL); 
			// Defaults are 25 rows per page and page 1. SELECTED_COUNT is never changed, so it is
			// always reported as 0.
			int recPerPage = 25;
			int pageNav = 1;
			int startCount = 0;
			int endCount = 0;
			int selectedCount = 0;
			JSONObject searchQuery = null;
			boolean isExport = false;
			
			if(navigation!=null)
			{
				searchQuery = navigation.has("SEARCH_QUERY") == true ? navigation.optJSONObject("SEARCH_QUERY") : null;
				// columnList is assigned only here. It serves as the select list, as the search
				// columns, and as the keys of each output row.
				columnList = new String[]{"NAME","DOMAIN_NAME","NOTIFICATION_TYPE","ACTION_NAME","TIME","DELIVERED_TIME","ERROR_MESSAGE"};
				ArrayList<String> searchAllColList = new ArrayList<String>();
				searchAllColList.add("NOTIFICATION_TYPE");
				searchAllColList.add("ACTION_NAME");
				searchAllColList.add("ERROR_MESSAGE");
				if(navigation.has("IS_EXPORT")==true)
				{
					isExport=true;
				}
				if(searchQuery!= null && columnList!= null)
				{	
					for(String column : columnList)
					{
						if (searchQuery.has(column) && !searchQuery.getString(column).equalsIgnoreCase(""))
						{
							String searchVal = searchQuery.getString(column);
							// "-" in one of the three search-all columns means "any", so it adds
							// no criterion.
							if(searchVal.equals("-") && searchAllColList.contains(column))
							{
								continue;
							}
							else if(column.equalsIgnoreCase("ERROR_MESSAGE"))
							{
								// A search for success matches both success keys, mail and push;
								// any other value matches every row whose message is neither.
								if(searchVal.equalsIgnoreCase("adssp.common.text.success"))
								{
									crit=crit.and(new Criteria(Column.getColumn(tableName, column), new String[]{"adssp.common.text.success","ads.push_notification.pn_sent_success_txt"} , QueryConstants.IN, false));
								}
								else
								{
									crit=crit.and(new Criteria(Column.getColumn(tableName, column), new String[]{"adssp.common.text.success","ads.push_notification.pn_sent_success_txt"}, QueryConstants.NOT_IN, false));
								}
							}
							else
							{
								String searchValue = QueryUtil.mickeyCriteriaEscape(searchQuery.getString(column));
								
								crit=crit.and(new Criteria(Column.getColumn(tableName, column), searchValue, QueryConstants.CONTAINS, false));
							}
						}
					}
				}
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));  	
			
			if(navigation.has("IS_SORTED")==true)
			{
				SortColumn sortCol = new SortColumn(Column.getColumn(tableName, navigation.getString("SORT_COLUMN")), navigation.optBoolean("IS_SORTED"));
				query.addSortColumn(sortCol);
				// Also sets the sort column's own key to true in navigation, for the caller's
				// display.
				navigation.put(navigation.getString("SORT_COLUMN"), true);
			}

			query.setCriteria(crit);
			query.addSelectColumns(getSelectColumnList(tableName, columnList));
			// The count is taken before the range is applied, so it is the full match total.
			int totalUsers = QueryUtil.getQueryResultCount(query);
			
			if(!isExport)
			{
				recPerPage = navigation.has("RECORDS_PER_PAGE") ? navigation.getInt("RECORDS_PER_PAGE") : recPerPage;
				pageNav = navigation.has("PAGE_NAVIGATION") ? navigation.getInt("PAGE_NAVIGATION") : pageNav;
				
				// For example, 53 rows at 25 per page give maxPageNav 2. A requested page 5, or -1
				// meaning last, becomes page 3 because 53%25 is not 0, and startCount = 1+75-25 =
				// 51. With 0 rows the page becomes 0 and startCount -24, which the next check
				// resets to page 1 and start 0.
				int maxPageNav = totalUsers / recPerPage;
				if (pageNav == -1 || pageNav > maxPageNav)
				{
					pageNav = ((totalUsers % recPerPage) == 0) ? maxPageNav : (maxPageNav + 1);
				}
				startCount = (1 + (pageNav * recPerPage)) - recPerPage;
				if (pageNav <= 0)
				{
					pageNav = 1;
					startCount = 0;
				}
				query.setRange(new Range(startCount, recPerPage));
			}
			RelationalAPI relationalAPI = RelationalAPI.getInstance();		
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			JSONArray reports = new JSONArray();
			while(dataSet.next())
			{
				JSONObject usersDetails = new JSONObject();
				for(int i = 0 ; i < columnList.length ; i ++ )
				{
					if(columnList[i].equals("TIME"))
					{
						Long value = (Long)dataSet.getValue(columnList[i]);
						Long loginId=AuthUtil.getUserCredential().getLoginId();
						JSONObject customDateFormat = TimeZoneUtil.getCustomDateFormat(loginId);
						// A TIME of -1 is shown with the not-delivered text. Other times use the
						// current user's date format.
						String formattedValue = value != -1 ? TimeZoneUtil.getTimeInCustomFormat(value, customDateFormat ,rb) : rb.getString("adssp.configuration.step.not_delivered");
						if(isExport)
						{
							usersDetails.put("TIME", formattedValue);
						}
						else
						{
							usersDetails.put(columnList[i], formattedValue);
						}
					}
					else
					{
						// Empty string values are shown as "-".
						usersDetails.put(columnList[i], ((dataSet.getValue(columnList[i]).equals("")) ? "-" : dataSet.getValue(columnList[i])));
					}
				}
				reports.put(usersDetails);
				endCount++;
			}
			navigation.put( "START_COUNT", startCount );
			// Rows before this page plus rows fetched, so page 3 with 3 rows gives 50+3 = 53. In
			// export mode no range is set and pageNav stays 1, so END_COUNT equals the rows read.
			navigation.put( "END_COUNT",  recPerPage * pageNav - recPerPage + endCount);
			navigation.put( "TOTAL_COUNT", totalUsers );
			navigation.put( "RECORDS_PER_PAGE", recPerPage );
			navigation.put( "PAGE_NAVIGATION", pageNav );
			dataModel.put("NAVIGATION", navigation);
			dataModel.put("TABLE_NAME", tableName);
			dataModel.put("UNIQUE_GENERATION_ID", uuId);
			dataModel.put("REPORT_DETAILS", reports);
			dataModel.put("SELECTED_COUNT", selectedCount);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closed in finally, so the connection is released whether the query succeeds or
			// fails.
			QueryUtil.safeClose(connection, dataSet);
		}
		return dataModel;
	}

	//list of select columns of the given table
	public static ArrayList<Column> getSelectColumnList( String tableName, String[] columnLists )
	throws Exception
	{
		ArrayList<Column> addSelectColumnList = new ArrayList<Column>();
		for ( int i = 0; i < columnLists.length; i++ )
		{
			// Columns keep the order of columnLists, which the output rows rely on.
			addSelectColumnList.add( Column.getColumn(tableName, columnLists[i] ));
		}
		return addSelectColumnList;
	}
	
	/**
	 * check whether particular uuid associated users are available in audit report
	 * @param uniqueGenId
	 * @return
	 * @throws Exception
	 */
	public static Boolean isAuditReportAvailable(String uniqueGenId) throws Exception
	{
		Boolean isReportAvailable = true;
		// True when at least one audit row carries this generation id. Exceptions propagate;
		// inside getSTENotificationProps they end in that method's catch.
		DataObject obj = CommonUtil.getPersistence().get("SSPSTEMailAudit", new Criteria(Column.getColumn("SSPSTEMailAudit", "UNIQUE_GENERATION_ID"), uniqueGenId, QueryConstants.EQUAL));
		if(obj.isEmpty())
		{
			isReportAvailable = false;
		}
		return isReportAvailable;
	}
	
	public JSONObject getNotifyModesObj(int notifyMode)
	{
		JSONObject notifyModesObject=new JSONObject();
		
		try
		{
			// The toString round-trip makes a separate copy, so setting SELECTED does not change
			// the shared notifyModesObj. For example, notifyMode 2 marks only SMS as selected.
			notifyModesObject = new JSONObject(notifyModesObj.toString());
			Iterator it=notifyModesObject.keys();
			while(it.hasNext())
			{
				Object key = it.next();
				int notifyId = Integer.parseInt(key.toString());
				JSONObject obj = notifyModesObject.getJSONObject(key.toString());
				obj.put("SELECTED", false);
				if((notifyId & notifyMode)==notifyId)
				{
					obj.put("SELECTED", true);
				}
				notifyModesObject.put(key.toString(), obj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return notifyModesObject;
	}
	
	/**
	 * To remove newly added email attachments
	 * @param savedFolders
	 * @throws Exception
	 */
	public static void removeFileAttachment(JSONObject savedFolders)throws Exception{
		try{
			// savedFolders maps each folder name to the file names to keep. Every other file in
			// that folder is deleted.
			Iterator keys = savedFolders.keys();
			while (keys.hasNext())
			{
				String folderName = (String)keys.next();
				JSONArray savedFiles = savedFolders.getJSONArray(folderName);
				String serverHome  = System.getProperty("user.dir");
				String directory =  new String(serverHome + File.separator + ".." + File.separator + "webapps" 
						+ File.separator + "adssp" + File.separator + "mail_attachments" + File.separator+"scheduler");
				File file = new File(directory+ File.separator + folderName);
				String basePath = new File(directory).getCanonicalPath();
				// Only folders that resolve strictly inside the scheduler attachments directory
				// are processed. A name like ".." or one leading outside it is skipped.
				if(!file.getCanonicalPath().startsWith(basePath + File.separator))
				{
					continue;
				}
				File[] fList = file.listFiles();
				// A missing folder makes listFiles return null, and nothing is deleted.
				if(fList != null )
				{
					for(int i = 0; i < fList.length; i++)
					{
						Boolean exist = false;
						for(int j=0;j<savedFiles.length();j++)
						{
							String fName = fList[i].getName();
							String sName = savedFiles.getString(j);
							if(fName.equals(sName))
							{
								exist = true;
								break;
							}
						}
						if(!exist)
						{
							File removeFile = new File(file + File.separator + fList[i].getName());
							removeFile.delete();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Rewraps any failure as a plain Exception with only the original message.
			throw new Exception(e.getMessage());
		}
	}
}
