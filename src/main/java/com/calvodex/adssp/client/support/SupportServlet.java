/*
 * Handles support-page requests: most public methods read request parameters, do one task and
 * write a JSON status or data string back to the response rather than letting the exception
 * escape. Product details, community feeds, log archive upload and product rating are handled by
 * separate methods with no call order between them. The rating methods work through stored product
 * parameters: askMeLater stores a reminder time, updateRating saves the rating and clears that
 * time, and isRated checks only that a rating is stored.
 */
package com.calvodex.adssp.client.support;

import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.CompressLogFiles;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.license.LicenseManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportServlet {
	private static Logger logger = Logger.getLogger(SupportServlet.class.getName());
	private static String toAddress = "support@helpdesk.example";
	private static byte[] buffer = new byte[1024];

	private static volatile SupportServlet instance = null;

	/**
	 * Creates the single instance lazily with double-checked locking. The volatile field lets
	 * threads that skip the synchronized block see only a fully constructed object.
	 */
	public static SupportServlet getInstance() {
		if (instance == null) {
			synchronized (SupportServlet.class) {
				if (instance == null) {
					instance = new SupportServlet();
				}
			}
		}
		return instance;
	}

	private SupportServlet() {
	}

	/**
	 * Product properties from CommonUtil become PRODUCT_DETAILS, with product.home added and
	 * server.home used when product.home is unset. IS_FREE_TOOL comes from the license manager.
	 * Any failure replies with eSTATUS holding the exception message instead.
	 */
	public void getProductDetails(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try{
			JSONObject json=new JSONObject();
			Properties props = CommonUtil.getProductDetails();
			JSONObject productDetails=JSONUtil.getJSONObject(props);
			String productHome=System.getProperty("product.home");
			if(productHome==null)
				productHome=System.getProperty("server.home");
			productDetails.put("product.home", productHome);
			json.put("PRODUCT_DETAILS", productDetails);
			json.put("IS_FREE_TOOL", LicenseManager.getInstance().isFreeTool());
			CommonUtil.setResponseJSON(response, json.toString());
			}
		catch(Exception e){
			JSONObject error=new JSONObject();
			error.put("eSTATUS", e.getMessage());
			CommonUtil.setResponseJSON(response, error.toString());
			e.printStackTrace();
		}
	}

	public void loadFeeds(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String feedType=request.getParameter("TYPE");
		String feedURL=request.getParameter("URL");
		// Base for each topic link; the feed's topicpermalink value is appended to it.
		String feedLink="https://community.example/portal/community/topic/";
		JSONObject returnFeedObj=new JSONObject();
		InputStream stream = null;
		try{
			// Feeds are read from the community site (a setting, for a stand-in on this machine) alone.
			if(!feedURL.startsWith(System.getProperty("adssp.community.url", "https://community.example/"))){
				throw new Exception("Feed URL outside the community site: " + feedURL);
			}
			URLConnection connection = ADSURLConnection.openADSURLConnection(feedURL);
			stream = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
			String jsonString = readAll(rd);
			JSONObject feedData=new JSONObject(jsonString);
			JSONArray feedArray=feedData.optJSONArray("topiclist");
			// FORUM feeds are capped at ten items and other types take every topic. With 25
			// topics, a FORUM request returns 10 and any other TYPE returns 25.
			int maxFeedCount=feedType.equals("FORUM")?Math.min(10, feedArray.length()):feedArray.length();
			JSONArray requiredFeeds = new JSONArray();
			for(int i=0;i<maxFeedCount;i++){
				JSONObject obj = feedArray.getJSONObject(i);
				JSONObject reqData=new JSONObject();
				reqData.put("title",obj.get("topictitle") );
				reqData.put("author",obj.get("authorscreenname") );
				reqData.put("link",feedLink+obj.getString("topicpermalink") );
				reqData.put("publishedDate",obj.get("topiccreatedtime") );
				requiredFeeds.put(reqData);
			}
			returnFeedObj.put("FEEDS", requiredFeeds);
			
			CommonUtil.setResponseJSON(response, returnFeedObj.toString());
		}
		catch(Exception e){
			CommonUtil.setResponseJSON(response, returnFeedObj.toString());
			e.printStackTrace();
		}
		finally
		{
			// The connection stream is closed here whether parsing succeeded or failed; the reader
			// wrapping it is not closed separately.
			if(stream!=null)
				stream.close();
		}
	}

	/**
	 * Copies the reader one char at a time until end of stream (-1) and returns everything read.
	 * An empty stream yields an empty string.
	 */
	private static String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		while ((cp = rd.read()) != -1) 
		{
			sb.append((char) cp);
		}
		return sb.toString();
	}

	public void compressLogs(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject log = new JSONObject();
		boolean isGenerated = false;
		boolean uploaded = false;
		try
		{
			String homeDir = System.getProperty("server.dir");
			String zipDir = homeDir + "/logs/archive";
			// Archives the logs under server.dir into logs/archive. A null file name means no
			// archive was made, which leads to the zip_gen_failed status.
			String supportFile = CompressLogFiles.compress(homeDir, zipDir);
			String fromAddress = request.getParameter("FROM_ADDRESS");
			String userMessage = request.getParameter("MAIL_CONTENT");
			String messageSubject=request.getParameter("SUBJECT")!=null?request.getParameter("SUBJECT"):"";

			logger.log(Level.INFO, "Starting Upload...");
			logger.log(Level.INFO, "fromAddress::" + fromAddress);
			logger.log(Level.INFO, "userSubject::" + messageSubject);
			logger.log(Level.INFO, "userMessage::" + userMessage);

			if (supportFile != null)
			{
				isGenerated = true;
				// The path passed is the archive directory plus the returned file name. If the
				// upload throws, uploaded stays false and the catch block sets eSTATUS to the
				// exception message.
				BonitasUpload.uploadFilesToBonitas(fromAddress, toAddress, zipDir + "/" + supportFile,
						userMessage,true);
				uploaded = true;
				logger.log(Level.INFO, "Uploaded::" + uploaded);
				logger.log(Level.INFO,"File has been successfully uploaded.");
			}

			// Exactly one status key is set here: eSTATUS with a message key on failure, or
			// sSTATUS on success.
			if (!isGenerated)
				log.put("eSTATUS", "adssp.support.zip_gen_failed");
			else if(!uploaded)
				log.put("eSTATUS", "adssp.support.could_not_upload");
			else
				log.put("sSTATUS", "adssp.support.upload_log_success");
		}
		catch(Exception e)
		{
			log.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}

		CommonUtil.setResponseJSON(response, log.toString());
	}
	
	
	public static void askMeLater(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try{
			// 1000*60*60 is 3,600,000 ms per hour, and times 240 gives 864,000,000 ms, ten days.
			// That still fits in an int before it is added to the long current time.
			Long time=System.currentTimeMillis()+(1000*60*60)*240;
			// The time is stored as a string under the current product id. Errors are only
			// printed, and nothing is written to the response.
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "PRODUCT_RATING_LATER_TIME", time.toString());	
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void updateRating(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try{
			String rating=request.getParameter("PRODUCT_RATING");
			// Saving the rating also clears any reminder time stored by askMeLater. The reply
			// holds JSON text but is sent through setResponseText.
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "PRODUCT_RATING", rating);
			CommonUtil.removeProductParam(CommonUtil.getProductId(), "PRODUCT_RATING_LATER_TIME");
			JSONObject status=new JSONObject();
			status.put("sSTATUS", "adssp.footer.feedback.thank_you_for_feedback");
			CommonUtil.setResponseText(response, status.toString());
		}
		catch(Exception e){
			JSONObject status=new JSONObject();
			status.put("eSTATUS", e.getMessage());
			CommonUtil.setResponseText(response, status.toString());
			e.printStackTrace();
		}
	}
	
	public static boolean isRated() throws Exception{
		// True once any PRODUCT_RATING value is stored, whatever that rating is.
		return CommonUtil.getProductParamValue("PRODUCT_RATING")!=null;
	}

}
