/* Stand-in for the maker's product-update client: asks the update server (the URL of the setting
   adssp.update.server.url, a stand-in on this machine by default) for the patches of the product. The server answers
   JSON {"patches":[{"BUILD_NO":..,"PRODUCT_VERSION":..,"URL":..,"FILE_NAME":..}]}; patches of a later build than the
   installed one are offered, the ones already downloaded (RoboUpdateUtil.addToDB) are not offered again. */
package com.calvodex.ads.fw.roboupdate;

import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckPatchVersion
{
	private JSONObject proxy;
	private List<Properties> newer = new ArrayList<>();

	public void setProxy(JSONObject proxySettings)
	{
		proxy = proxySettings;
	}

	public String getCreatorURL(String productName)
	{
		return RoboUpdateUtil.getRUMParam(productName);
	}

	/** Asks the update server; true when a later build than the installed one is not yet downloaded. */
	public boolean isPatchAvailableForDownload(String productName) throws Exception
	{
		String url = getCreatorURL(productName) + "?product=" + URLEncoder.encode(productName, "UTF-8") + "&build=" + CommonUtil.getBuildNumber();
		try (InputStream in = ADSURLConnection.openADSURLConnection(url).getInputStream())
		{
			updatePatchDetail(url, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return getLatestPatchDetailsForDownload() != null;
	}

	/** Reads the update server's answer (fetched by the server or by the browser). */
	public void updatePatchDetail(String creatorURL, String patchString)
	{
		newer.clear();
		long installed = Long.parseLong(CommonUtil.getBuildNumber());
		JSONArray patches = new JSONObject(patchString).optJSONArray("patches");
		for (int i = 0; patches != null && i < patches.length(); i++)
		{
			JSONObject p = patches.getJSONObject(i);
			if (p.getLong("BUILD_NO") > installed)
			{
				Properties props = new Properties();
				for (String key : p.keySet())
				{
					props.setProperty(key, p.get(key).toString());
				}
				props.setProperty("EXISTING_VERSION", CommonUtil.getProductVerion());
				props.setProperty("EXISTING_BUILD_NO", String.valueOf(installed));
				newer.add(props);
			}
		}
		newer.sort((a, b) -> Long.compare(Long.parseLong(a.getProperty("BUILD_NO")), Long.parseLong(b.getProperty("BUILD_NO"))));
	}

	/** The patches still to download, oldest first. */
	public List<Properties> getPatchList()
	{
		List<Properties> list = new ArrayList<>();
		for (Properties p : newer)
		{
			if (!RoboUpdateUtil.isDownloaded(p.getProperty("BUILD_NO")))
			{
				list.add(p);
			}
		}
		return list;
	}

	/** The latest patch still to download, or null. */
	public Properties getLatestPatchDetailsForDownload()
	{
		List<Properties> list = getPatchList();
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** The latest later build, downloaded or not; null when the product is up to date. */
	public Properties getLatestPatchDetails()
	{
		return newer.isEmpty() ? null : newer.get(newer.size() - 1);
	}
}
