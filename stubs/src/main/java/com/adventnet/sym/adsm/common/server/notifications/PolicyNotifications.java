/* Stand-in for the maker's framework class PolicyNotifications: sends the notifications of a policy
   (PolicyNotifications rows: SUBJECT, MAIL_CONTENT, SEND_VIA, ENABLED) to the mail address or mobile number
   the user chose (keyPairValue emailAddress, mobileNumber), else to the user's mail addresses and
   mobile numbers, or to the admin, by mail (SendMailAPI) and SMS (product SMSHandler); push
   notifications need the mobile push server and are a plain stand-in (logged, not sent). */
package com.adventnet.sym.adsm.common.server.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.FormatUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PolicyNotifications
{
	private static final Logger LOGGER = Logger.getLogger(PolicyNotifications.class.getName());
	public static final Long RESET_PASSWORD_MAIL = 1L;
	public static final Long UNLOCK_ACCOUNT_MAIL = 2L;
	public static final Long RESET_PASSWORD_SMS = 6L;
	public static final Long UNLOCK_ACCOUNT_SMS = 7L;
	public static final Long RESET_PASSWORD_PUSH = 10L;
	public static final Long ADMIN_NOTIFICATION = 9L;
	private static final String TABLE = "PolicyNotifications";
	private static final String MAIL_TYPE = "adssp.reports.audit_report.notification_delivery_report.mail";
	private static final String SMS_TYPE = "adssp.reports.audit_report.notification_delivery_report.sms";

	private static Row getRow(Long policyId, Long nId) throws Exception
	{
		Criteria c = new Criteria(Column.getColumn(TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn(TABLE, "NOTIFICATION_ID"), nId, QueryConstants.EQUAL));
		DataObject obj = CommonUtil.getPersistence().get(TABLE, c);
		return obj.isEmpty() ? null : obj.getFirstRow(TABLE);
	}

	/** The requested column of the policy's notification; ENABLED is 0 when there is no such row. */
	public static JSONObject getNotificationDetails(Long policyId, Long nId, String column)
	{
		JSONObject json = new JSONObject();
		try
		{
			Row r = getRow(policyId, nId);
			json.put(column, r == null ? ("ENABLED".equals(column) ? (Object) 0L : JSONObject.NULL) : r.get(column));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "getNotificationDetails", e);
		}
		return json;
	}

	private static String text(String key, String domainName, String guid, Hashtable keyPairValue)
	{
		String s = key == null ? "" : ResourceBundleMgr.getInstance().getBundle().getString(key);
		try
		{
			return guid != null ? FormatUtil.getNameFormats(domainName, s, guid, "objectGUID", keyPairValue) : FormatUtil.getNameFormats(domainName, s, keyPairValue);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "macros of " + key, e);
			return s;
		}
	}

	private static Properties mailSettings()
	{
		Properties p = ServerUtil.getMailServerSettings();
		p.put("HTML_FORMAT", "true");
		return p;
	}

	private static String mail(String[] to, String subject, String content, String guid, String name, String domainName, Object action)
	{
		HashMap map = new HashMap();
		map.put("MAIL_IDS", to);
		map.put("MAIL_SUBJECT", subject);
		map.put("MAIL_CONTENT", content);
		Hashtable status = new Hashtable();
		if (guid != null)
		{
			map.put("OBJECT_GUID", guid);
			map.put("NAME", name);
			map.put("DOMAIN_NAME", domainName);
			map.put("ACTION_NAME", String.valueOf(action));
			map.put("NOTIFICATION_TYPE", MAIL_TYPE);
			map.put("MAIL_SENT_TIME", System.currentTimeMillis());
		}
		String result = SendMailAPI.getInstance().sendMail(map, status, mailSettings());
		if (!status.isEmpty())
		{
			AuditAPI.addAuditLogs(status);
		}
		return result;
	}

	/**
	 * Sends the enabled notifications nIds of the policy to the user (a notification listed in
	 * keyPairValue "forceNotificationIds" goes even when disabled). Returns the mail status when a mail
	 * went, else the SMS status, else null.
	 */
	public static String sendNotification(String domainName, String loginName, Long policyId, ArrayList nIds, Hashtable keyPairValue)
	{
		JSONObject status = notify(domainName, loginName, policyId, nIds, keyPairValue);
		return status.has("MAIL") ? status.getString("MAIL") : status.optString("SMS", null);
	}

	/** Status of each channel used (MAIL, SMS), keyed by the channel. */
	private static JSONObject notify(String domainName, String loginName, Long policyId, ArrayList nIds, Hashtable keyPairValue)
	{
		JSONObject status = new JSONObject();
		try
		{
			List force = keyPairValue == null ? null : (List) keyPairValue.get("forceNotificationIds");
			String guid = UserUtil.getReqUserAttribute(loginName, domainName, "OBJECT_GUID");
			for (Object id : nIds)
			{
				Long nId = Long.valueOf(String.valueOf(id));
				Row r = getRow(policyId, nId);
				boolean enabled = r != null && "1".equals(String.valueOf(r.get("ENABLED")));
				if (r == null || !enabled && (force == null || !force.contains(nId)))
				{
					continue;
				}
				String via = String.valueOf(r.get("SEND_VIA"));
				if ("MAIL".equalsIgnoreCase(via))
				{
					Properties props = SecondaryAttributesHandler.getNotificationAttributes(loginName, domainName, "MAIL");
					ArrayList to = chosen(keyPairValue, "emailAddress", props == null ? null : (ArrayList) props.get("MAIL_IDS"));
					if (to != null)
					{
						status.put("MAIL", mail((String[]) to.toArray(new String[0]), text((String) r.get("SUBJECT"), domainName, guid, keyPairValue),
							text((String) r.get("MAIL_CONTENT"), domainName, guid, keyPairValue), guid, loginName, domainName, r.get("NOTIFICATION_TYPE")));
					}
				}
				else if ("SMS".equalsIgnoreCase(via))
				{
					Properties props = SecondaryAttributesHandler.getNotificationAttributes(loginName, domainName, "MOBILE");
					ArrayList to = chosen(keyPairValue, "mobileNumber", props == null ? null : (ArrayList) props.get("MOBILE_NUMBERS"));
					if (to != null)
					{
						status.put("SMS", SMSHandler.sendSMS((String[]) to.toArray(new String[0]), text((String) r.get("MAIL_CONTENT"), domainName, guid, keyPairValue)));
					}
				}
				else
				{
					LOGGER.log(Level.INFO, "Push notification {0} for {1} not sent: no push server", new Object[] {nId, loginName});
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "sendNotification", e);
		}
		return status;
	}

	/** The address or number that the user chose (keyPairValue's key), else those of the directory. */
	private static ArrayList chosen(Hashtable keyPairValue, String key, ArrayList directory)
	{
		Object one = keyPairValue == null ? null : keyPairValue.get(key);
		return one == null || one.toString().isEmpty() ? directory : new ArrayList(List.of(one.toString()));
	}

	/** The new password to the user: the reset-password notifications, sent even when disabled; the status of each channel. */
	public static JSONObject sendPassword(String domainName, String loginName, Long policyId, Hashtable keyPairValue)
	{
		ArrayList nIds = new ArrayList();
		nIds.add(RESET_PASSWORD_MAIL);
		nIds.add(RESET_PASSWORD_SMS);
		nIds.add(RESET_PASSWORD_PUSH);
		keyPairValue.put("forceNotificationIds", new ArrayList<Long>(nIds));
		return notify(domainName, loginName, policyId, nIds, keyPairValue);
	}

	/** The policy's admin notification, when enabled, to the admin mail address of the mail settings. */
	public static String sendMailToAdmin(String domainName, String loginName, Long policyId, Hashtable keyPairValue)
	{
		try
		{
			Row r = getRow(policyId, ADMIN_NOTIFICATION);
			String admin = ServerUtil.getMailServerSettings().getProperty("ADMIN_MAIL_ID", "");
			if (r == null || !"1".equals(String.valueOf(r.get("ENABLED"))) || admin.length() == 0)
			{
				return null;
			}
			String guid = UserUtil.getReqUserAttribute(loginName, domainName, "OBJECT_GUID");
			return mail(admin.split(","), text((String) r.get("SUBJECT"), domainName, guid, keyPairValue), text((String) r.get("MAIL_CONTENT"), domainName, guid, keyPairValue),
				guid, loginName, domainName, keyPairValue.getOrDefault("action", r.get("NOTIFICATION_TYPE")));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "sendMailToAdmin", e);
			return null;
		}
	}

	/** map: mail (list of addresses), subject, mailText, samAccountName, objectGUID, domainName. */
	public static String sendMailNotification(Map map)
	{
		List to = (List) map.get("mail");
		if (to == null || to.isEmpty())
		{
			return SendMailAPI.FAILURE;
		}
		Object guid = map.get("objectGUID");
		return mail((String[]) to.toArray(new String[0]), String.valueOf(map.get("subject")), String.valueOf(map.get("mailText")), guid == null ? null : String.valueOf(guid),
			(String) map.get("samAccountName"), (String) map.get("domainName"), map.get("subject"));
	}

	/** map: mobNumber (list of numbers), mailText (the message). */
	public static String sendSMSNotification(Map map)
	{
		List to = (List) map.get("mobNumber");
		if (to == null || to.isEmpty())
		{
			return "adssp.admin.server_settings.no_provider_configured";
		}
		return SMSHandler.sendSMS((String[]) to.toArray(new String[0]), String.valueOf(map.get("mailText")));
	}
}
