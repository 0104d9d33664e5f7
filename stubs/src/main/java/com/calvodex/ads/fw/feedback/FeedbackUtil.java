/* Stand-in for the maker's feedback helper: the product details sent with a feedback, the connectivity check of a site
   and the feedback server's URL (setting adssp.feedback.server.url, default: a stand-in on this machine). */
package com.calvodex.ads.fw.feedback;

import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.util.CommonUtil;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.json.JSONObject;

public class FeedbackUtil
{
	public static String getServerURL()
	{
		return System.getProperty("adssp.feedback.server.url", "http://127.0.0.1:8097/feedback");
	}

	/** True when the site answers an HTTP request with a status below 400; false for a bad URL or no answer. */
	public static boolean checkConnection(String site)
	{
		try
		{
			URLConnection con = ADSURLConnection.openADSURLConnection(site);
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			return !(con instanceof HttpURLConnection) || ((HttpURLConnection) con).getResponseCode() < 400;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static JSONObject getFeedbackProductDetails()
	{
		return new JSONObject().put("PRODUCT_NAME", CommonUtil.getProductName()).put("PRODUCT_VERSION", CommonUtil.getProductVerion())
			.put("BUILD_NO", CommonUtil.getBuildNumber()).put("OS", System.getProperty("os.name")).put("FEEDBACK_URL", getServerURL());
	}

	/** The hidden fields of the talk-back form. */
	public static JSONObject getCustomFields()
	{
		JSONObject details = getFeedbackProductDetails();
		details.remove("FEEDBACK_URL");
		return details.put("JAVA_VERSION", System.getProperty("java.version"));
	}
}
