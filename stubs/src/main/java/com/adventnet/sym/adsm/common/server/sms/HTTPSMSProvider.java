/* Stand-in for the maker's framework HTTP SMS provider: posts each message to the gateway URL of the provider's API
   settings (ACCESS_PARAM {"CUSTOM_SMS_TYPE":"HTTP","URL":...}) as a form (to, message, user, password, api_id);
   the gateway's answer 200 counts as sent; an unreachable gateway gives its error message as the status. */
package com.adventnet.sym.adsm.common.server.sms;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONObject;

public class HTTPSMSProvider implements SMSProvider
{
	public static final String SENT = "adssp.common.text.smssent";
	private Properties providerProps;
	private Properties msgProps;
	private boolean sent;
	private String status = "";

	@Override
	public void setSMSProperties(Properties providerProps, Properties msgProps)
	{
		this.providerProps = providerProps;
		this.msgProps = msgProps;
	}

	@Override
	public void sendSMS() throws Exception
	{
		String url = new JSONObject(providerProps.getProperty("ACCESS_PARAM", "{}")).optString("URL");
		if (url.isEmpty())
		{
			status = "adssp.admin.server_settings.sms.invalid_url";
			return;
		}
		for (String number : (String[]) msgProps.get("NUMBERS"))
		{
			String form = "to=" + enc(number) + "&message=" + enc(msgProps.getProperty("MESSAGE")) + "&user=" + enc(providerProps.getProperty("USER_NAME"))
				+ "&password=" + enc(providerProps.getProperty("PASSWORD")) + "&api_id=" + enc(providerProps.getProperty("API_ID"));
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream())
			{
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			catch (java.io.IOException e)
			{
				status = e.getMessage();
				return;
			}
			int code;
			try
			{
				code = con.getResponseCode();
			}
			catch (java.io.IOException e)
			{
				status = e.getMessage();
				return;
			}
			sent = code == 200;
			status = sent ? SENT : "HTTP " + code;
			if (!sent)
			{
				return;
			}
		}
	}

	private static String enc(String value) throws Exception
	{
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	@Override
	public Boolean isMsgSent()
	{
		return sent;
	}

	@Override
	public String getDeliveryStatus()
	{
		return status;
	}
}
