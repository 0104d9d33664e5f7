/*
 * Serves the admin screens for customizing translated UI text per locale. These include searching
 * resource strings, editing one or many values, resetting keys, and reporting counts and settings.
 * Each handler turns the request into JSON, maps LOCALE_ID to a Locale through ResourceBundleMgr,
 * hands the work to TranslationHandler or TranslationUtil, and writes a JSON reply with
 * CommonUtil. getResources fills TranslationHandler.resultMapping (locale id to search query to
 * raw result), and getInitValues later reads it. Successful edits set the I18N_CLEAR_CACHE product
 * parameter, which getInitValues reports. disableNote and getParams share a session attribute.
 */
package com.calvodex.adssp.client.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.translation.CacheHandler;
import com.calvodex.ads.fw.i18n.translation.TranslationHandler;
import com.calvodex.ads.fw.i18n.translation.TranslationUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LangCustomizationServlet {

	/**
	 * Marked volatile so the unsynchronized first check in getInstance cannot see a partly
	 * constructed object.
	 */
	private static volatile LangCustomizationServlet instance = null;

	/**
	 * Filled on the first getParams call and then reused by every later call, since it is static
	 * and never reassigned afterwards.
	 */
	private static JSONArray rtlLanguages = null;

	/**
	 * Double-checked locking: the lock is taken only while no instance exists, and the second null
	 * check stops two racing threads from each creating one.
	 */
	public static LangCustomizationServlet getInstance() {
		if (instance == null) {
			synchronized (LangCustomizationServlet.class) {
				if (instance == null) {
					instance = new LangCustomizationServlet();
				}
			}

		}
		return instance;
	}

	private LangCustomizationServlet() {

	}

	/**
	 * The search always runs again, even when the locale already has a cache map; the cache only
	 * records the latest raw result per query so getInitValues can recount it. Any exception is
	 * printed and no response text is written.
	 */
	public void getResources(HttpServletRequest request,
			HttpServletResponse response) {
		try{
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		String searchQuery = requestDetails.getString("SEARCH_QUERY");
		Long localeId = requestDetails.getLong("LOCALE_ID");
		TranslationHandler th = TranslationHandler.getInstance();
		Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
		if (th == null) {
			return;
		}

		JSONArray result;

		// An existing map for this locale is reused, and an entry for a repeated query is
		// overwritten with the fresh result.
		if (TranslationHandler.resultMapping.containsKey(localeId)) {
			HashMap<String, JSONObject> resultCache = TranslationHandler.resultMapping
					.get(localeId);
			JSONObject cResult = th.search(locale, requestDetails);
			// The per-locale map is a plain HashMap shared between requests, so writes to an
			// existing one are done under its own lock.
			synchronized (resultCache) {
				resultCache.put(searchQuery, cResult);
			}
			JSONArray searchResult = th.processResult(cResult, requestDetails);
			// Stored in a static field, so it holds the length of whichever search finished last,
			// across all locales and sessions.
			TranslationHandler.resultLength = searchResult.length();
			result = TranslationUtil
					.getPagination(requestDetails, searchResult);

		} else {
			// First search for this locale: a new map is built with this single query and then
			// published in resultMapping.
			JSONObject cResult = th.search(locale, requestDetails);
			HashMap<String, JSONObject> resultCache = new HashMap<String, JSONObject>();
			resultCache.put(searchQuery, cResult);
			TranslationHandler.resultMapping.put(localeId, resultCache);
			JSONArray searchResult = th.processResult(cResult, requestDetails);
			TranslationHandler.resultLength = searchResult.length();
			result = TranslationUtil
					.getPagination(requestDetails, searchResult);
			// Start the cache handler timer only once
			synchronized (LangCustomizationServlet.class) {
				if (TranslationHandler.isTimerDisabled) {
					Timer timer = new Timer();
					// Timer.schedule takes milliseconds, so CacheHandler first runs after 180000
					// ms (3 minutes) and then every 3 minutes.
					timer.schedule(new CacheHandler(),
							180000L,
							180000L);
					TranslationHandler.isTimerDisabled=false;
				}
			}
		}

		CommonUtil.setResponseText(response, result.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Any exception from parsing or lookup propagates to the caller, so no status JSON is sent in
	 * that case.
	 */
	public void modify(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject obj = new JSONObject();
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		Long localeId = requestDetails.getLong("LOCALE_ID");
		Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
		if (TranslationHandler.modifyProperty(requestDetails, locale)) {
			obj.put("sSTATUS", rb
					.getString("ads.common.text.modify.success"));
			// Marks that the edited text needs an i18n cache clear; getInitValues reports this as
			// i18nCache.
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE",
			                    		"true");		

		} else {
			obj.put("eSTATUS", rb
					.getString("ads.common.text.modify.failure"));
		}
		CommonUtil.setResponseText(response, obj.toString());
	}

	/**
	 * Reads the raw DATA parameter as JSON instead of converting the whole request. A malformed
	 * DATA value, or any other exception, still yields the failure status rather than propagating.
	 */
	public void bulkModify(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject obj = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try {
			String str = request.getParameter("DATA");
			JSONObject data = new JSONObject(str);
			Long localeId = data.getLong("LOCALE_ID");
			Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
			if (TranslationHandler.bulkModifyPropertyFile(request, locale)) {
				obj.put("sSTATUS", rb
						.getString("ads.common.text.modify.success"));
				CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE",
                                 	"true");

			} else {
				obj.put("eSTATUS", rb
						.getString("ads.common.text.modify.failure"));
			}
		} catch (Exception ex) {
			obj.put("eSTATUS", rb
					.getString("ads.common.text.modify.failure"));
			ex.printStackTrace();
		}

		CommonUtil.setResponseText(response, obj.toString());
	}

	/**
	 * Reverts one key, identified by KEY and the bundle PATH, for the given locale. On success it
	 * also sets I18N_CLEAR_CACHE.
	 */
	public void reset(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		JSONObject obj = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		String key = requestDetails.getString("KEY");
		Long localeId = requestDetails.getLong("LOCALE_ID");
		Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
		String bPath = requestDetails
				.getString("PATH");
		if (TranslationHandler.reset(key, bPath, localeId, locale)) {
			obj.put("sSTATUS", rb
					.getString("ads.common.text_remove.success_message"));
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE",
                              	"true");
		} else {
			obj.put("eSTATUS",
					rb.getString("ads.common.text_remove.error_message"));
		}
		CommonUtil.setResponseText(response, obj.toString());
	}

	public void resetAll(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		JSONObject obj = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		Long localeId = requestDetails.getLong("LOCALE_ID");
		Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
		// Unlike reset, no KEY or PATH is read; null is passed for both, with only the locale
		// given.
		if (TranslationHandler.reset(null, null, localeId, locale)) {
			obj.put("sSTATUS", rb
					.getString("ads.common.text_remove.success_message"));
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE",
                         	"true");
		} else {
			obj.put("eSTATUS",
					rb.getString("ads.common.text_remove.error_message"));
		}
		CommonUtil.setResponseText(response, obj.toString());

	}

	/**
	 * resultCount stays 0 unless getResources has already cached a result for this exact locale
	 * and query. In that case the cached raw result is processed again with the current request's
	 * details and counted.
	 */
	public void getInitValues(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject initialValues = new JSONObject();
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		int modifiedCount = 0;
		int resultCount =0;

		Long localeId = requestDetails.getLong("LOCALE_ID");
		String searchQuery = requestDetails.getString("SEARCH_QUERY");
		Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
		modifiedCount = TranslationUtil.getModifiedCount(locale);
		if (TranslationHandler.resultMapping.containsKey(localeId)) {
			if (TranslationHandler.resultMapping.get(localeId).containsKey(searchQuery)) {
				resultCount = TranslationHandler.getInstance().processResult(TranslationHandler.resultMapping.get(localeId).get(searchQuery), requestDetails).length();
			}
		}
		try {
			initialValues.put("resultCount",resultCount);
			initialValues.put("modifiedCount", modifiedCount);
			
			boolean cache = false;
			// Only the parameter's presence is tested, so any stored value, not just "true",
			// reports the cache as pending.
			if (CommonUtil.getProductParamValue("I18N_CLEAR_CACHE") != null) {
				cache = true;
				}			
			
			initialValues.put("i18nCache", cache);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		CommonUtil.setResponseText(response, initialValues.toString());
	}

	public void getModifiedText(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		JSONArray modifiedValue = new JSONArray();
		Long localeId = requestDetails.getLong("LOCALE_ID");
		Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
		try {
			// If loading fails, the reply is the empty array created above.
			modifiedValue = TranslationUtil.loadCustomerExtResourceFile(locale);
		} catch (Exception e) {

			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, modifiedValue.toString());
	}

	public void getParentText(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		JSONObject obj = new JSONObject();
		String key = requestDetails.getString("KEY");
		Long localeId = requestDetails.getLong("LOCALE_ID");
		String bPath = requestDetails
				.getString("PATH");
		Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
		String toBeReplaced = TranslationUtil.getParentValueIfExist(locale,
				key, bPath);
		// A missing parent value is sent as an empty string, so the key is always present in the
		// reply.
		if (toBeReplaced != null) {
			obj.put("to_be_replaced", toBeReplaced);
		} else {
			obj.put("to_be_replaced",
					"");
		}
		CommonUtil.setResponseText(response, obj.toString());
	}

	/**
	 * Reports the RTL language list, the id of the server's locale as the selected language, and
	 * whether the note should be shown.
	 */
	public void getParams(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		boolean isNoteEnabled = true;
		HttpSession session = request.getSession();
		ResourceBundleMgr rbMgr = ResourceBundleMgr.getInstance();
		// Only the attribute's presence matters. disableNote stores false, yet that still turns
		// the note off for the rest of the session.
		if (session.getAttribute("isNoteEnabled") != null) {
			isNoteEnabled = false;
		}
		JSONObject obj = new JSONObject(); 
		if(rtlLanguages==null){
			rtlLanguages = ResourceBundleMgr.getRTLLanguages();
		}
		Locale locale = rbMgr.getServerLocale();
		Long selectedLanguage = rbMgr.getLocaleId(locale.toString());
		obj.put("rtl", rtlLanguages);
		obj.put("SELECTED_LANGUAGE", selectedLanguage);
		obj.put("IS_NOTE_ENABLED", isNoteEnabled);
		CommonUtil.setResponseText(response, obj.toString());
	}

	/**
	 * Writes no response body; it only sets the session attribute that getParams checks.
	 */
	public void disableNote(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		session.setAttribute("isNoteEnabled", false);
	}
}
