/*
 * Struts dispatch handlers for domain requests that reply with JSON. Each handler builds a JSON
 * object, stores its string form in the request attribute RESPONSE and forwards to the "success"
 * mapping, which renders it. getDomains wraps the details from ADSDomainImpl with a STATUS flag.
 * updateDomainCredential parses a DOMAINS array from the request and returns whatever status
 * object DomainHandler produces.
 */
package com.calvodex.adssp.client.api;

import com.adventnet.sym.adsm.common.webclient.api.ADSDomainImpl;
import com.calvodex.adssp.server.domain.DomainHandler;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ADSDomainAPI extends DispatchAction {

	private static Logger logger = Logger.getLogger(ADSDomainAPI.class
			.getName());

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
	 * to threads that skip the synchronized block.
	 */
	private static volatile ADSDomainAPI instance = null;

	public static ADSDomainAPI getInstance() {
		if (instance == null) {
			synchronized (ADSDomainAPI.class) {
				if (instance == null) {
					instance = new ADSDomainAPI();
				}
			}
		}
		return instance;
	}

	public static ActionForward getDomains(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject responseJSONObject = new JSONObject();
		try {
			JSONArray allDomainDetails = new ADSDomainImpl()
					.getAllDomainDetails(false);
			responseJSONObject.put("DOMAINS", allDomainDetails);
			responseJSONObject.put("STATUS", "SUCCESS");
		} catch (Exception e) {
			// Any exception from the lookup becomes a fixed FAILURE status and message, so the
			// view still gets a response and no exception detail is sent.
			responseJSONObject.put("STATUS", "FAILURE");
			responseJSONObject.put("ERROR_MSG", "FAILURE_IN_SERVER");
		}
		request.setAttribute("RESPONSE", responseJSONObject.toString());
		return mapping.findForward("success");
	}

	public static ActionForward updateDomainCredential(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// There is no catch here, so a missing or malformed DOMAINS parameter makes the JSONArray
		// constructor throw out of this method.
		JSONArray domainList = new JSONArray(request.getParameter("DOMAINS"));
		JSONObject domainUpdateStatus = DomainHandler
				.updateDomainCredential(domainList);
		request.setAttribute("RESPONSE", domainUpdateStatus.toString());

		return mapping.findForward("success");
	}
}
