/*
 * Runs as a lazily created singleton that serves group self-subscription requests as JSON. Each
 * endpoint reads the login id from the session and refuses with an "eSTATUS" when the
 * DirectoryUpdate module is unlicensed or no groups are available for the user, then delegates to
 * GroupSubscriptionHandler. When a workflow is configured for the session's policy and the
 * group-subscription action, getGroups also loads the groups awaiting approval, and subscribe
 * files a workflow request instead of changing membership directly. getGroups runs the handler's
 * result through setSubscribedStatus, which annotates every group with a short description and
 * subscription and approval flags.
 */
package com.calvodex.adssp.client.selfservice;

import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.GroupSubscriptionHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.workflow.WorkFlowRequestHandler;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupSubscriptionServlet {
	
	private static Logger logger = Logger.getLogger(ChangePasswordServlet.class
			.getName());
	
	private static volatile GroupSubscriptionServlet instance = null;
	
	private GroupSubscriptionServlet() {
		
	}
	
	public static GroupSubscriptionServlet getInstance() {
		if (instance == null) {
			synchronized (GroupSubscriptionServlet.class) {
				if (instance == null) {
					instance = new GroupSubscriptionServlet();
				}
			}
		}
		return instance;
	}
	
	public void getGroups(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws Exception {
		JSONObject resultJson = new JSONObject();
		try {
			// getSession() creates a session if none exists, in which case both attributes read as
			// null.
			HttpSession session = aRequest.getSession();
			Long loginId = (Long) session
					.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long policyId=(Long) session.getAttribute("POLICY_ID");
			// Each early exit writes its own response because the shared write at the end is
			// skipped by the return.
			if (!LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate")) {
				resultJson.put("eSTATUS",
						"adssp.config.admin_tools.helpdesk.returned_false");
				CommonUtil.setResponseJSON(aResponse, resultJson.toString());
				return;
			}
			if (!GroupSubscriptionHandler.isGroupsAvailableForUser(loginId)) {
				resultJson.put("eSTATUS",
						"adssp.domain_user.groups_subscription.no_grps_avble");
				CommonUtil.setResponseJSON(aResponse, resultJson.toString());
				return;
			}
			// Stays an empty object when workflow is off, so setSubscribedStatus then marks no
			// group as pending approval.
			JSONObject apprPendingGrps=new JSONObject();
			boolean isWorkflowEnabled=false;
			if(WorkflowConfigHandler.isWorkflowConfigured(policyId,"adssp.config.admin_tools.helpdesk.action_grp_subscription")){
				isWorkflowEnabled=true;
				apprPendingGrps = WorkFlowRequestHandler
						.getPendingApprovalGroups(loginId, policyId);
				resultJson.put("PENDING_APPROVAL_GROUPS", apprPendingGrps);
				resultJson.put("PENDING_REQUEST_COUNT", WorkFlowRequestHandler.getPendingRequestCount(loginId,policyId,"adssp.config.admin_tools.helpdesk.action_grp_subscription"));
			}
			resultJson.put("IS_WORKFLOW", isWorkflowEnabled);
			String searchString = aRequest.getParameter("searchString") != null ? aRequest
					.getParameter("searchString")
					: "";
			JSONObject retJson = GroupSubscriptionHandler.getGroups(
					0, 0,
					searchString);
			// A null result or one without a GROUPS array is reported as an error rather than
			// passed on.
			if (retJson != null && retJson.has("GROUPS")) {
				setSubscribedStatus(retJson,apprPendingGrps);
				resultJson.put("RESULT", retJson);
			} else {
				resultJson.put("eSTATUS",
						"adssp.domain_user.groups_subscription.error");
			}
		} catch (Exception e) {
			resultJson.put("eSTATUS",
					"adssp.domain_user.groups_subscription.error");
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(aResponse, resultJson.toString());
	}
	
	/**
	 * Expects MEMBER_OF and GROUPS arrays in retJson and changes the group objects in place. Any
	 * exception, such as a group lacking SID_STRING or DN_STRING, is only printed; groups handled
	 * before it keep their new fields, but GROUPS is not replaced. Cost grows with groups times
	 * (memberships plus pending entries).
	 */
	public void setSubscribedStatus(JSONObject retJson,JSONObject apprPendingGrps) {
		try {
			JSONArray subscribedGroups = retJson.getJSONArray("MEMBER_OF");
			JSONArray allGroups = retJson.getJSONArray("GROUPS");
			JSONArray finalAllGroups = new JSONArray();
			for (int i = 0; i < allGroups.length(); i++) {
				Boolean isSubscribed = false;
				JSONObject eachGrp = (JSONObject) allGroups.get(i);
				String sidString = eachGrp.getString("SID_STRING");
				String description = eachGrp.has("DESCRIPTION") ? eachGrp.getString("DESCRIPTION") : "";
				// Example: a 30-character description becomes its first 24 characters plus "...",
				// 27 in all; 24 characters or fewer pass unchanged.
				if(description.length()>24){
					description = description.substring(0, 24) + "...";
				}
				eachGrp.put("DESCRIPTION_TXT", description);
				// Backslashes are doubled and quotes and slashes get a backslash before them, so
				// "CN=A/B" becomes "CN=A\/B"; the same escaping on both sides keeps the match
				// below an exact, case-sensitive DN comparison.
				String dnString = eachGrp.getString("DN_STRING").replace("\\",
						"\\\\").replaceAll("\"", "\\\\\"").replaceAll("/",
						"\\\\/");
				for (int j = 0; j < subscribedGroups.length(); j++) {
					String memberDn = subscribedGroups.getString(j).replace(
							"\\", "\\\\").replaceAll("\"", "\\\\\"")
							.replaceAll("/", "\\\\/");
					if (memberDn.equals(dnString)) {
						isSubscribed = true;
						break;
					}
				}
				eachGrp.put("IS_SUBSCRIBED", isSubscribed);
				Boolean isApprPending = false;
				// Only the values of the pending-approval object are checked, against the group's
				// SID and ignoring case; the keys play no part.
				Iterator pendingGrps = apprPendingGrps.keys();
				while (pendingGrps.hasNext()) {
					String group = (String) pendingGrps.next();
					if (sidString.equalsIgnoreCase(apprPendingGrps.getString(group))) {
						isApprPending = true;
						break;
					}
				}
				eachGrp.put("IS_PENDING_APPR", isApprPending);
				// Groups are re-added in their original order, so the GROUPS array keeps its
				// sequence.
				finalAllGroups.put(eachGrp);
			}
			retJson.put("GROUPS", finalAllGroups);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void subscribe(HttpServletRequest aRequest,
			HttpServletResponse aResponse) {
		JSONObject statusJson = new JSONObject();
		try {
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(
					aRequest);
			HttpSession session = aRequest.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long policyId=(Long) session.getAttribute("POLICY_ID");
			ADSSPRoleHandler.isTechnician(loginId);
			JSONObject status = null;
			JSONObject requestObject=new JSONObject();
			// These fields feed only the workflow request; org.json drops any parameter that is
			// absent, and groupName is URI-decoded first.
			requestObject.put("guid",aRequest.getParameter("guid"));
			requestObject.put("sid",aRequest.getParameter("sid"));
			requestObject.put("groupName",StringUtil.decodeURIComponent(aRequest.getParameter("groupName")));
			requestObject.put("domainName",aRequest.getParameter("domainName"));
			requestObject.put("operation",aRequest.getParameter("operation"));
			requestObject.put("rb",rb);
			if (!LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate")) {
				statusJson.put("eSTATUS", "Not Licensed");
				CommonUtil.setResponseJSON(aResponse, statusJson.toString());
				return;
			}
			if (!GroupSubscriptionHandler.isGroupsAvailableForUser(loginId)) {
				statusJson.put("eSTATUS","No groups available");
				CommonUtil.setResponseJSON(aResponse, statusJson.toString());
				return;
			}
			status = new JSONObject();
			Boolean isWorkflow=false;
			if(WorkflowConfigHandler.isWorkflowConfigured(policyId,"adssp.config.admin_tools.helpdesk.action_grp_subscription")){
				// On the workflow path the reported status is the created request, and the
				// refreshed pending count is returned so the client can update it.
				status=WorkFlowRequestHandler.createGSWorkflowRequest(loginId,policyId,requestObject);
				statusJson.put("PENDING_REQUEST_COUNT", WorkFlowRequestHandler.getPendingRequestCount(loginId,policyId,"adssp.config.admin_tools.helpdesk.action_grp_subscription"));
				isWorkflow=true;
			}else{
				
				// On the direct path the raw request parameters go to the handler, which performs
				// the subscribe or unsubscribe named by "operation".
				status = GroupSubscriptionHandler
						.subscribe(aRequest.getParameter("guid"), aRequest
								.getParameter("sid"), aRequest
								.getParameter("domainName"), aRequest
								.getParameter("operation"),ResourceBundleMgr.getInstance().getBundle(
										aRequest));
			}
			statusJson.put("STATUS", status);
			statusJson.put("IS_WORKFLOW", isWorkflow);
		} catch (Exception e) {
			// The error value is a resource key rather than a translated message.
			statusJson.put("eSTATUS", "adssp.common.text.unexpected_error");
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(aResponse, statusJson.toString());
	}
	
	public void getGroupMembers(HttpServletRequest aRequest,
			HttpServletResponse aResponse) {
		JSONObject resultJson = new JSONObject();
		try {
			HttpSession session = aRequest.getSession();
			Long loginId = (Long) session
					.getAttribute("ADMP_SESSION_LOGIN_ID");
			if (!LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate")) {
				resultJson.put("eSTATUS", "Not Licensed");
				CommonUtil.setResponseJSON(aResponse, resultJson.toString());
				return;
			}
			// Both refusals in this method send the same "Not Licensed" text.
			if (!GroupSubscriptionHandler.isGroupsAvailableForUser(loginId)) {
				resultJson.put("eSTATUS", "Not Licensed");
				CommonUtil.setResponseJSON(aResponse, resultJson.toString());
				return;
			}
			String reqNeedDN = aRequest.getParameter("needDN");
			// needDN is true only for a case-insensitive "true", while an absent or malformed
			// isMultipleDomains parses as false.
			Boolean needDN = reqNeedDN != null && reqNeedDN.equalsIgnoreCase("true") ? true : false;
			Boolean isMultDomains = Boolean.parseBoolean(aRequest.getParameter("isMultipleDomains"));
			JSONObject retJson = GroupSubscriptionHandler.getGroupMembers(
					aRequest.getParameter("guid"), aRequest.getParameter("domainName"), needDN ,isMultDomains);
			// A null result, like a caught exception, leaves the body as an empty JSON object with
			// no "eSTATUS".
			if (retJson != null) {
				resultJson.put("MEMBERS", retJson);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(aResponse, resultJson.toString());
	}
}
