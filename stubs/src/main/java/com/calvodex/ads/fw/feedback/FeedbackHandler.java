/* Stand-in for the maker's feedback handler: feedback forms, talk-backs and logs go to the feedback server (a stand-in
   reached through FeedbackUtil.getServerURL()); its settings are the product parameter FEEDBACK_SETTINGS and the
   status of the last submission the product parameter FEEDBACK_LAST_STATUS. */
package com.calvodex.ads.fw.feedback;

import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class FeedbackHandler
{
	private static final String TO_ADDRESS = "feedback@helpdesk.example";

	/** Zips and uploads the logs for the sender; refuses a sender that is no mail address. */
	public static JSONObject attachLogs(JSONObject params)
	{
		if (!StrUtil.isValidEmailID(params.optString("FROM_ADDRESS")))
		{
			return new JSONObject().put("eSTATUS", "ads.feedback.invalid_email");
		}
		String url = BonitasUpload.uploadAndGetBonitasURL(params.getString("FROM_ADDRESS"), TO_ADDRESS, params.optString("MAIL_CONTENT"), false, CommonUtil.getBuildNumber());
		return url == null ? new JSONObject().put("eSTATUS", "ads.feedback.log_upload_failed") : new JSONObject().put("sSTATUS", "ads.feedback.log_uploaded").put("LOG_URL", url);
	}

	public static JSONObject getFeedbackStatus(JSONObject params)
	{
		String settings = CommonUtil.getProductParamValue("FEEDBACK_SETTINGS");
		String last = CommonUtil.getProductParamValue("FEEDBACK_LAST_STATUS");
		return new JSONObject().put("SETTINGS", settings == null ? new JSONObject().put("IS_ENABLED", true) : new JSONObject(settings))
			.put("LAST_STATUS", last == null ? new JSONObject() : new JSONObject(last));
	}

	/** Saves IS_ENABLED (a boolean) and MAIL (a mail address, or none). */
	public static JSONObject updateFeedbackSettings(JSONObject params)
	{
		String mail = params.optString("MAIL", "");
		if (!(params.opt("IS_ENABLED") instanceof Boolean) || (!mail.isEmpty() && !StrUtil.isValidEmailID(mail)))
		{
			return new JSONObject().put("eSTATUS", "ads.feedback.invalid_settings");
		}
		CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "FEEDBACK_SETTINGS", new JSONObject().put("IS_ENABLED", params.getBoolean("IS_ENABLED")).put("MAIL", mail).toString());
		return new JSONObject().put("sSTATUS", "ads.feedback.settings_saved");
	}

	public static JSONObject submitForm(HttpServletRequest request)
	{
		return send("form", JSONUtil.convertRequestToJSON(request));
	}

	public static JSONObject submitTalkback(HttpServletRequest request)
	{
		JSONObject form = JSONUtil.convertRequestToJSON(request);
		JSONObject fields = FeedbackUtil.getCustomFields();
		for (String key : fields.keySet())
		{
			form.put(key, fields.get(key));
		}
		return send("talkback", form);
	}

	/** Posts the form (without the request token) as JSON to the feedback server and records the outcome. */
	private static JSONObject send(String type, JSONObject form)
	{
		form.remove("adscsrf");
		if (form.optString("MESSAGE", "").trim().isEmpty())
		{
			return new JSONObject().put("eSTATUS", "ads.feedback.message_empty");
		}
		JSONObject status;
		try
		{
			HttpURLConnection con = (HttpURLConnection) ADSURLConnection.openADSURLConnection(FeedbackUtil.getServerURL() + "/" + type);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = con.getOutputStream())
			{
				out.write(form.put("PRODUCT", FeedbackUtil.getFeedbackProductDetails()).toString().getBytes(StandardCharsets.UTF_8));
			}
			status = con.getResponseCode() < 300 ? new JSONObject().put("sSTATUS", "ads.feedback.submitted") : new JSONObject().put("eSTATUS", "ads.feedback.site_connectivity_unavailable");
		}
		catch (Exception e)
		{
			status = new JSONObject().put("eSTATUS", "ads.feedback.site_connectivity_unavailable");
		}
		CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "FEEDBACK_LAST_STATUS", new JSONObject(status.toString()).put("TYPE", type).put("TIME", System.currentTimeMillis()).toString());
		return status;
	}
}
