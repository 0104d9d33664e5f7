/*
 * Serves feedback actions: attaching logs, reading and updating feedback settings, checking
 * connectivity to a given URL, returning product details, and loading and submitting the feedback
 * and talk-back forms. Each action hands its parameters to FeedbackHandler or FeedbackUtil and
 * writes the returned JSON as response text. The class is a lazily created singleton whose only
 * construction path is getInstance. Exceptions are logged at INFO and never rethrown. On failure,
 * attachLogs and getFeedbackStatus still write "{}", while the other actions write nothing if the
 * failure comes before setResponseText.
 */
package com.calvodex.adssp.client.support;

import com.calvodex.ads.fw.feedback.FeedbackHandler;
import com.calvodex.ads.fw.feedback.FeedbackUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FeedbackServlet {

	private static Logger logger = Logger.getLogger(FeedbackServlet.class.getName());
	/**
	 * Volatile, so the double-checked locking in getInstance publishes a fully constructed object.
	 */
	private static volatile FeedbackServlet instance = null;

	public static FeedbackServlet getInstance() {
		if (instance == null) {
			synchronized (FeedbackServlet.class) {
				if (instance == null) {
					instance = new FeedbackServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * Private, so callers outside the class can only obtain the shared instance through
	 * getInstance.
	 */
	private FeedbackServlet() {
	}

	public void attachLogs(HttpServletRequest request,HttpServletResponse response) throws Exception {
		// Starts empty, so a handler exception still yields "{}" as the reply.
		JSONObject status = new JSONObject();
		try {
			JSONObject feedbackParams = new JSONObject();
			// An absent request parameter is null, and org.json's put then leaves the key out of
			// feedbackParams.
			feedbackParams.put("FROM_ADDRESS", request.getParameter("FROM_ADDRESS"));
			feedbackParams.put("MAIL_CONTENT", request.getParameter("MAIL_CONTENT"));

			status = FeedbackHandler.attachLogs(feedbackParams);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while processing attachLogs: ", e);
		}
		CommonUtil.setResponseText(response, status.toString());
	}
	
	public void getFeedbackStatus(HttpServletRequest request,HttpServletResponse response) throws Exception {
		JSONObject stats = new JSONObject();
		try {
			// A missing parameter defaults to "{}". Malformed JSON throws in the constructor
			// below, is caught, and the reply stays "{}".
			String feedbackDetails = request.getParameter("feedbackDetails") != null ? request.getParameter("feedbackDetails") : "{}";
			
			JSONObject feedbackParams = new JSONObject(feedbackDetails);

			stats = FeedbackHandler.getFeedbackStatus(feedbackParams);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in action while getting feedback status:", e);
		}
		CommonUtil.setResponseText(response, stats.toString());
	}

	public void updateFeedbackSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// Here the reply is written inside the try, so an exception while parsing or updating
			// means this method writes no response text.
			String feedbackDetails = request.getParameter("feedbackDetails") != null ? request.getParameter("feedbackDetails") : "{}";
			
			JSONObject feedbackParams = new JSONObject(feedbackDetails);

			JSONObject status = FeedbackHandler.updateFeedbackSettings(feedbackParams);
			CommonUtil.setResponseText(response, status.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in action while updating feedback status:", e);
		}
	}

	public void checkConnectivity(HttpServletRequest request,HttpServletResponse response) throws Exception {
		try {
			JSONObject status = new JSONObject();

			// The URL is passed to checkConnection as given, possibly null. The reply carries a
			// message key under "sSTATUS" when reachable and under "eSTATUS" when not.
			String site = request.getParameter("URL");
			if(FeedbackUtil.checkConnection(site)){
				status.put("sSTATUS", "ads.feedback.site_connectivity_available");
			}else{
				status.put("eSTATUS", "ads.feedback.site_connectivity_unavailable");
			}

			CommonUtil.setResponseText(response, status.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in checkConnectivity:", e);
		}
	}
	
	public void getProductDetails(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try{
			JSONObject details = new JSONObject();
			// The product details are wrapped under the single key PRODUCT_SETTINGS.
			details.put("PRODUCT_SETTINGS",FeedbackUtil.getFeedbackProductDetails());
			CommonUtil.setResponseText(response, details.toString());
			}	
		catch(Exception e){
			logger.log(Level.INFO,"Exception while getting product details: ", e);
		}
	}

	public void submitForm(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try{
			// The whole request goes to the handler, which reads its own fields from it.
			JSONObject status = FeedbackHandler.submitForm(request);
			CommonUtil.setResponseText(response,status.toString());
		}
		catch(Exception e){
			logger.log(Level.INFO,"Exception while submitting feedback form:",e);
		}
	}
	
	public void submitTalkBack(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try{
			// The whole request is passed to FeedbackHandler.submitTalkback, and its status is
			// written only if no exception occurs first.
			JSONObject status = FeedbackHandler.submitTalkback(request);
			CommonUtil.setResponseText(response,status.toString());
		}
		catch(Exception e){
			logger.log(Level.INFO,"Exception while submitting feedback form:",e);
		}
	}
	
	public void loadTalkBack(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try{
			// FeedbackUtil's custom fields are sent back unchanged as the reply.
			JSONObject hiddenFields = FeedbackUtil.getCustomFields();
			CommonUtil.setResponseText(response,hiddenFields.toString());
		}
		catch(Exception e){
			logger.log(Level.INFO,"Exception while submitting feedback form:",e);
		}
	}
}
