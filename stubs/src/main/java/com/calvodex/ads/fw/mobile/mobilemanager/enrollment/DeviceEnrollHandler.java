/* Stand-in for the maker's framework class DeviceEnrollHandler: mails users the link to enroll their mobile device
   (through the product's mail settings and the framework's MailAction) and tells admins that the Apple push
   certificate has expired. */
package com.calvodex.ads.fw.mobile.mobilemanager.enrollment;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.MDMServer;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceEnrollHandler
{
	private static final Pattern MAIL = Pattern.compile("[^@\\s,]+@[^@\\s,]+\\.[^@\\s,]+");

	public static String getFirstValidMailID(String[] mailIds)
	{
		for (String m : mailIds)
		{
			if (MAIL.matcher(m.trim()).matches())
			{
				return m.trim();
			}
		}
		return "";
	}

	/** Returns {"error": text} when no mail server is set, else {"USER_MAIL_STATUS": [users with STATUS sent or failed]}. */
	public static JSONObject sendMailUsers(JSONArray users, String domainName, ADSResourceBundle rb)
	{
		JSONObject res = new JSONObject();
		if (!MailHandler.isMailConfigured())
		{
			return res.put("error", rb.getString("adssp.mdm.enroll.mail_not_configured"));
		}
		JSONArray out = new JSONArray();
		for (int i = 0; i < users.length(); i++)
		{
			JSONObject u = new JSONObject(users.getJSONObject(i).toString());
			try
			{
				JSONObject mail = new JSONObject().put("TO_ADDRESSES", u.getString("E_MAIL"))
					.put("SUBJECT", rb.getString("ads.configuration.mdm.schedulers.notification_scheduler"))
					.put("MESSAGE", MDMServer.getServerUrl() + "/enroll?user=" + u.optString("USER_NAME") + "&domain=" + domainName);
				MailAction.sendMail(mail, MailHandler.getMailSettings(), rb, null);
				u.put("STATUS", "sent");
			}
			catch (Exception e)
			{
				u.put("STATUS", "failed: " + e.getMessage());
			}
			out.put(u);
		}
		return res.put("USER_MAIL_STATUS", out);
	}

	public static boolean sendApnsCertExpiredMail(ADSResourceBundle rb) throws Exception
	{
		JSONObject settings = MailHandler.getMailSettings();
		if (!MailHandler.isMailConfigured() || settings.optString("ADMIN_MAIL_ID").length() == 0)
		{
			return false;
		}
		MailAction.sendMail(new JSONObject().put("TO_ADDRESSES", settings.getString("ADMIN_MAIL_ID"))
			.put("SUBJECT", "APNs certificate expired").put("MESSAGE", "APNs certificate expired"), settings, rb, null);
		return true;
	}
}
