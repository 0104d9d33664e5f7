/*
 * Serves the workflow request pages as JSON: the request list, one request's details, and the
 * objects of one task. Each handler reads the login id and policy id from the HTTP session. It
 * marks an unconfigured workflow in the response but keeps going, then gets its data from
 * WorkFlowRequestHandler. The response is written after the outer try block, so an exception
 * caught there still sends whatever fields were set before it. The list handler first asks the
 * provider for all requests, then reads the page from the local store and works out the paging
 * bounds. Purged requests are rebuilt into the provider's shape by convertToProviderRequest.
 */
package com.calvodex.adssp.client.selfservice;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.api.ADSSPAPIErrorHandler;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.workflow.WFConstants;
import com.calvodex.adssp.server.workflow.WorkFlowRequestHandler;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WorkFlow Request Servlet
 */
public class WorkFlowRequestServlet implements WFConstants
{
	private static Logger logger=Logger.getLogger(WorkFlowRequestServlet.class.getName());

	/**
	 * volatile makes sure a thread that sees a non-null value in the unlocked check also sees a
	 * fully built object.
	 */
	private static volatile WorkFlowRequestServlet instance = null; 	/** created to store instance of this class so that singleton property of this class can be achieved. **/

	public static WorkFlowRequestServlet getInstance()
	{
		// The first check skips locking once the instance exists. The second check, inside the
		// lock, stops two threads that both saw null from each creating an instance.
		if(instance == null) 
		{
			synchronized(WorkFlowRequestServlet.class)
			{
				if(instance == null)
				{
					instance = new WorkFlowRequestServlet();
				}
			}
		}
		return instance;
	}
	
	/**
	 * This method is used to get the request list i,e request which are currently assigned to user and acted upon by user.
	 * 
	 * @param request : {@link HttpServletRequest} object is used as a parameter in the method.
	 * @param response : {@link HttpServletResponse} object is used as a parameter in the method.
	 */
	public void getRequestList(HttpServletRequest request, HttpServletResponse response)
	{
		// Fields are added step by step. If a later step throws, the client still gets the fields
		// added before it.
		JSONObject responseObject = new JSONObject();
        
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long policyId = (Long)session.getAttribute("POLICY_ID");
			
			String requestParams = request.getParameter("reportProps");
			if(requestParams != null)
			{
				requestParams = StringUtil.htmlUnescape(requestParams);
			}
			
			// Only flags the error. The listing below still runs.
			if(!WorkflowConfigHandler.isWorkflowConfigured(policyId))
			{
				responseObject.put("ERROR", "WORK_FLOW_NOT_CONFIGURED");
			}
			
			// Runs on every call, before any listing or counting below.
			WorkFlowRequestHandler.createPendingRequests(loginId);
			
			// A missing reportProps means the page is opening for the first time, so default
			// parameters are used. Only in that case can requestActionId narrow the list.
			if(requestParams == null)
			{
				requestParams = getDefaultParams();
				
				String requestAction = StringUtil.htmlUnescape(request.getParameter("requestActionId"));
				if(requestAction != null && !requestAction.equals(""))
				{
					JSONObject reqJSON = new JSONObject(requestParams);
					reqJSON.put("FILTER_PARAMS","1");
					// requestActionId is a position in requestActions. For example, "2" puts
					// requestActions[2] into the search as CL_REQ_ACTION and sets FILTER_PARAMS to
					// "1". A non-numeric id throws, and the outer catch ends processing.
					reqJSON.put("SEARCH_PARAMS", new JSONObject("{\"CL_REQ_ACTION\":\""+WorkFlowRequestHandler.requestActions[Integer.parseInt(requestAction)]+"\","+"}"));
					
					requestParams = reqJSON.toString();
				}
			}
			
			Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
			
			/*	fetches request list from provider	*/
			try	//provider may not be available hence try-catch added
			{
				if(requestParams != null)
				{
					JSONObject providerParams = new JSONObject(requestParams);
					
					ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
					
					// Fixed index, action and filter values are always sent here, whatever paging
					// or filter the client asked for.
					providerParams.put("startIndex", -1);
					providerParams.put("requestAction", WorkFlowRequestHandler.requestActions[0]);
					providerParams.put("searchFilter", WorkFlowRequestHandler.reqStatusFilters[0]);
					providerParams.put("locale", rb.getLocale());
						
					JSONObject requestDetails = WorkFlowRequestHandler.getAllRequests(loginId, policyId, providerParams, true);
					responseObject.put("isProviderAvailable", true);
					
					if(requestDetails.has("ERROR_CODE"))
					{
						// This one code leads to deleting all stored requests of the login domain
						// instead of reporting an error. Every other code is turned into a status
						// message.
						if(requestDetails.getString("ERROR_CODE").equalsIgnoreCase("00000010"))
						{
							WorkFlowRequestHandler.deleteAllRequests(domainDetails.getProperty("LOGIN_DOMAIN_NAME"));
						}
						
						else
						{
							ADSSPAPIErrorHandler errorHandler = new ADSSPAPIErrorHandler();
							Properties errorProperties = errorHandler.getErrorProperties(requestDetails.getString("ERROR_CODE"));
							responseObject.put("errorStatus", errorProperties.getProperty("STATUS_MESSAGE"));
						}
					}
				}
			}
			catch(Exception e)
			{
				responseObject.put("isProviderAvailable", false);
			}
			
			// requestParams is never null here, because the default parameters replace a missing
			// value above.
			JSONObject reqParamJSON = new JSONObject(requestParams);
			
			// Reads the page from the local store whatever the provider returned. The provider
			// step can only add errorStatus or isProviderAvailable.
			JSONObject requestResult = WorkFlowRequestHandler.getAllRequestsFromDB(loginId, reqParamJSON);
			domainDetails.getProperty("LOGIN_NAME");
			
			int totalWFRequestCount = requestResult.optInt("REQUEST_COUNT", 0);
			// The parameters must contain NAVIGATION_PARAMS. Without it the next line throws, the
			// outer catch ends processing, and reportData is left out of the response.
			JSONObject navigationParam = reqParamJSON.optJSONObject("NAVIGATION_PARAMS");
			
			int range = navigationParam.optInt("range", 25);
			int startIndex = navigationParam.optInt("startIndex", 1);
			// Clamps the shown range. With 0 records, start is 0 and toIndex 24 is cut to 0. With
			// 60 records, start 51 and range 25, toIndex 75 is cut to 60. With 10 records and
			// start -3, start becomes 1 and toIndex 25 becomes 10.
			if(totalWFRequestCount <= 0)
			{
				startIndex = 0;
			}
			else if(startIndex <= 0)
			{
				startIndex = 1;
			}
			
			int toIndex = startIndex + range - 1;
			if(totalWFRequestCount < toIndex)
			{
				toIndex = totalWFRequestCount;
			}
			
			// These values are written into the same object that is returned as reportParams, so
			// the client gets the corrected bounds back.
			navigationParam.put("toIndex", toIndex);
        	navigationParam.put("startIndex", startIndex);
                    
			JSONArray requests = requestResult.getJSONArray("REQUESTS");
			navigationParam.put("totalRecordCount", totalWFRequestCount);
		
			responseObject.put("reportData", requests);
			
			responseObject.put("reportParams", reqParamJSON);
			// The pending count is looked up separately from the paged result.
			responseObject.put("pendingRequestCount", WorkFlowRequestHandler.getPendingRequestCount(loginId));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		CommonUtil.setResponseJSON(response,responseObject.toString());
	}
	
	/**
	 * This method is used to get request details upon the request-id.
	 * 
	 * @param request : {@link HttpServletRequest} object is used as a parameter in the method.
	 * @param response : {@link HttpServletResponse} object is used as a parameter in the method.
	 */
	public void viewRequest(HttpServletRequest request ,HttpServletResponse response)
	{
		JSONObject responseObject = new JSONObject();
		// Plain users get this view. Domain users who are technicians get adminViewRequest
		// instead.
		String forward = "endUserView";
		
		try
		{   
			HttpSession session = request.getSession();
			
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long policyId = (Long)session.getAttribute("POLICY_ID");
			
			if(!WorkflowConfigHandler.isWorkflowConfigured(policyId))
			{
				responseObject.put("ERROR", "WORK_FLOW_NOT_CONFIGURED");
			}
			
			Boolean isDUAsTech = ADSSPUserHandler.isDomainUserTechnician(loginId);
			
			if (isDUAsTech)
			{
				forward = "adminViewRequest";
			}
			responseObject.put("FORWARD_VIEW",forward);
			
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String requestId = request.getParameter("requestId");
			
			JSONObject requestParams = new JSONObject();
			requestParams.put("REQUEST_ID", requestId);
			requestParams.put("locale", rb.getLocale());
			
			try
			{
				// A missing id or "0" skips the lookup. The response then holds only FORWARD_VIEW,
				// plus ERROR if set.
				if(requestId != null && !requestId.equals("0"))
				{
					// A non-numeric id throws here. The inner catch turns that into the
					// connection_problem status.
					if(WorkFlowRequestHandler.isDeletedRequest(loginId, Long.valueOf(requestId)))	//purged request
					{
						// A purged request is rebuilt from the stored copy. The provider is then
						// reported as unavailable, since it was not asked.
						JSONObject wfRequest = WorkFlowRequestHandler.getWorkflowRequestFromReqId(loginId, Long.parseLong(requestId));
						responseObject.put("requestDetails", convertToProviderRequest(wfRequest, rb));
						responseObject.put("deletedRequest", true);
						responseObject.put("isProviderAvailable", false);
					}
					else
					{
						JSONObject requestDetails = WorkFlowRequestHandler.getRequestDetails(loginId, policyId, requestParams);
						
						// A non-empty answer without an error is shown. An error code is turned
						// into its status message. An empty answer gets a fixed resource key.
						if(requestDetails.length() > 0 && !requestDetails.has("ERROR_CODE"))
						{
							responseObject.put("requestDetails", requestDetails);
							responseObject.put("isProviderAvailable",true);
						}
						else if(requestDetails.has("ERROR_CODE"))
						{
							ADSSPAPIErrorHandler errorHandler = new ADSSPAPIErrorHandler();
							Properties errorProperties = errorHandler.getErrorProperties(requestDetails.getString("ERROR_CODE"));
							responseObject.put("errorStatus", errorProperties.getProperty("STATUS_MESSAGE"));
						}
						else
						{
							responseObject.put("errorStatus","adssp.domain_user.workflow.request.requestdetails_not_available");
						}
					}
				}
			}
			catch(Exception e)
			{
				logger.log(Level.FINE, "", e.getMessage());
				responseObject.put("errorStatus","adssp.workflow.connection.connection_problem");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		CommonUtil.setResponseJSON(response,responseObject.toString());
	}
	
	/**
	 * This method is used to get the request details along with the task id, to view the objects of a task.
	 * 
	 * @param request : {@link HttpServletRequest} object is used as a parameter in the method.
     * @param response : {@link HttpServletResponse} object is used as a parameter in the method.
	 * @throws Exception
	 */
	public void viewObjects(HttpServletRequest request ,HttpServletResponse response) throws Exception
	{
		JSONObject responseObject = new JSONObject();
		
		try
		{
			String forward = "viewObjects";
			HttpSession session = request.getSession();
			
			Long loginId= (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long policyId = (Long)session.getAttribute("POLICY_ID");
			
			if(!WorkflowConfigHandler.isWorkflowConfigured(policyId))
			{
				responseObject.put("ERROR", "WORK_FLOW_NOT_CONFIGURED");
			}
			
			Boolean isDUAsTech = ADSSPUserHandler.isDomainUserTechnician(loginId);
			if (isDUAsTech)
			{
				forward = "adminViewObjects";
			}
			
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			
			String requestId = request.getParameter("requestId");
			String taskId = request.getParameter("taskId");
			
			JSONObject requestParams = new JSONObject();
			requestParams.put("REQUEST_ID", requestId);
			requestParams.put("locale", rb.getLocale());
			
			try
			{
				// Unlike viewRequest, this has no check for a missing or purged id. Every request
				// goes straight to the provider lookup.
				JSONObject requestDetails = WorkFlowRequestHandler.getRequestDetails(loginId, policyId, requestParams);
				if(requestDetails.length() > 0 && !requestDetails.has("ERROR_CODE"))
				{
					responseObject.put("requestDetails", requestDetails);
					// taskId is sent back unchanged, next to the request's details.
					responseObject.put("taskId",taskId);
				}
				else if(requestDetails.has("ERROR_CODE"))
				{
					ADSSPAPIErrorHandler errorHandler = new ADSSPAPIErrorHandler();
					Properties errorProperties = errorHandler.getErrorProperties(requestDetails.getString("ERROR_CODE"));
					responseObject.put("errorStatus", errorProperties.getProperty("STATUS_MESSAGE"));
				}
				else
				{
					responseObject.put("errorStatus","adssp.domain_user.workflow.request.requestdetails_not_available");
				}
			}
			catch(Exception e)
			{
				logger.log(Level.FINE, "", e);
				responseObject.put("errorStatus","adssp.workflow.connection.connection_problem");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response,responseObject.toString());
	}
	
	/**
	 * This method is used to convert a stored workflow request into the request format returned by the provider.
	 * 
	 * @param wfRequest : {@link JSONObject} object is used as a parameter in the method to fetch the request details
	 * @param rb : {@link ADSSPResourceBundle} object is used as a parameter in the method to get the locale specific bundle for the logged in user.
	 * @return {@link JSONObject}
	 */
	private static JSONObject convertToProviderRequest(JSONObject wfRequest, ADSSPResourceBundle rb)
	{
		// Any exception is logged and the result returned anyway. The result may then be empty, or
		// hold only REQUEST_DETAILS if the failure came after it was added.
		JSONObject result = new JSONObject();
		
		try
		{
			JSONArray taskList = new JSONArray();
			
			// Needs INPUT_DETAILS and REQUEST_DETAILS objects, and a REQUEST_ACTION string inside
			// REQUEST_DETAILS.
			JSONObject wfInputDetails = wfRequest.getJSONObject("INPUT_DETAILS");
			
			JSONArray inputDetails = new JSONArray();
			JSONArray wfInputNames = wfInputDetails.names();
			
			JSONObject requestDetails = wfRequest.getJSONObject("REQUEST_DETAILS");
			String requestAction = requestDetails.getString("REQUEST_ACTION");
			
			// Replaces the raw action key with localized text for display.
			if(requestAction.equals("adssp.config.admin_tools.helpdesk.action_self_update"))
			{
				requestAction = rb.getString("adssp.config.admin_tools.helpdesk.action_self_update_action");
			}
			
			// WF_ACTION overrides the action text. After any replacement, requestAction no longer
			// equals the raw group-subscription key, so the check inside the loop fires only when
			// nothing above changed it.
			if(requestDetails.has("WF_ACTION"))
			{
				String wfAction = requestDetails.getString("WF_ACTION");
				if(wfAction.equalsIgnoreCase("RESET_PASSWORD"))
				{
					requestAction = rb.getString("adssp.config.admin_tools.helpdesk.action_reset_pwd_action");
				}
				if(wfAction.equalsIgnoreCase("UNLOCK_ACCOUNT"))
				{
					requestAction = rb.getString("adssp.config.admin_tools.helpdesk.action_unlock_account_action");
				}
			}
			
			// Each input key becomes a {label, value} pair, in the order names() returns them.
			for(int i=0; i< wfInputNames.length(); i++)
			{
				JSONObject input = new JSONObject();
				String label = wfInputNames.getString(i);
				String value = wfInputDetails.getString(label);
				
				input.put("label", label);
				input.put("value", value);
				
				inputDetails.put(input);
				
				// The "operation" input picks the text. "subscribe", in any case, gives the
				// subscribe text. Any other value gives the unsubscribe text.
				if(requestAction.equalsIgnoreCase("adssp.config.admin_tools.helpdesk.action_grp_subscription") && label.equalsIgnoreCase("operation"))
				{
					if(value.equalsIgnoreCase("subscribe"))
					{
						requestAction = rb.getString("adssp.config.admin_tools.helpdesk.action_grp_subscription_subscribe_action");
					}
					else
					{
						requestAction = rb.getString("adssp.config.admin_tools.helpdesk.action_grp_subscription_unsubscribe_action");
					}
				}
			}
			
			result.put("REQUEST_DETAILS", requestDetails);
			
			JSONObject task = new JSONObject();
			// A single task with id 0 and a result count of 1, so a purged request has the same
			// task shape as one from the provider.
			task.put("TASK_ID", 0);
			task.put("REQUEST_ACTION", requestAction);
			task.put("INPUT_DETAILS", inputDetails);
			task.put("RESULT_COUNT", 1);
			
			// Joins the input key names with commas and leaves out "operation". For example, keys
			// mail, operation and sn give "mail,sn", in the order keys() returns them.
			String inputDetailsAsString = "";
			Iterator wfInputDetailsKeys = wfInputDetails.keys();
			while(wfInputDetailsKeys.hasNext())
			{
				String ldapName = (String) wfInputDetailsKeys.next();
				if(ldapName.equalsIgnoreCase("operation"))	//used to determine grp-sub, unsub
				{
					continue;
				}
				
				if(!inputDetailsAsString.equals(""))
				{
					inputDetailsAsString = inputDetailsAsString+",";
				}
				inputDetailsAsString = inputDetailsAsString+ldapName;
			}
			
			task.put("APPENDED_INPUT_DETAILS", inputDetailsAsString);
			
			taskList.put(task);
			
			result.put("TASK_DETAILS", taskList);
		}
		catch(Exception e)
		{
			logger.log(Level.FINE, "", e);
		}
		
		return result;
	}
	
	/**
	 * This method is used to get the default parameters required in case of opening the workflow-request page, so that page can load with default request params
	 * 
	 * @return {@link String}
	 */
	private String getDefaultParams() throws Exception
    {
		// The first 25 rows, sorted descending on the given attribute id. An empty requestId means
		// no single request is chosen.
		String defaultNavigationParams = "{\"startIndex\":1,\"range\":25,\"toIndex\":25,\"ascending\":\"false\",\"attributeId\":11001,\"requestId\":\"\",\"searchFilter\":\"1\",\"isNavigation\":false}";
		
		// Eight columns shown in ORDER 1 to 8. Only CL_REQ_ID is searchable.
		String defaultShowColumns = "[{\"COLUMN_ID\":\"CL_REQ_ID\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.request_id\",\"SORTABLE\":true,\"ORDER\":1,\"SEARCHABLE\":\"true\"}," +
				"{\"COLUMN_ID\":\"CL_SUB_ID\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.subject\",\"SORTABLE\":true,\"ORDER\":2,\"SEARCHABLE\":false}," +
				"{\"COLUMN_ID\":\"CL_CREATION_TIME\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.created_date\",\"SORTABLE\":true,\"ORDER\":3,\"SEARCHABLE\":false}," +
				"{\"COLUMN_ID\":\"CL_UPDATION_TIME\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.updated_date\",\"SORTABLE\":true,\"ORDER\":4,\"SEARCHABLE\":false}," +
				"{\"COLUMN_ID\":\"CL_WF_STATUS\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.workflow_status\",\"SORTABLE\":true,\"ORDER\":5,\"SEARCHABLE\":false}," +
				"{\"COLUMN_ID\":\"CL_REQ_STATUS\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.request_status\",\"SORTABLE\":true,\"ORDER\":6,\"SEARCHABLE\":false}," +
				"{\"COLUMN_ID\":\"CL_REQ_OWNER\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.assigned_to\",\"SORTABLE\":true,\"ORDER\":7,\"SEARCHABLE\":false}," +
				"{\"COLUMN_ID\":\"CL_REQ_ACTION\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.action\",\"SORTABLE\":false,\"ORDER\":8,\"SEARCHABLE\":false}]";
		// "0" marks the unfiltered default. getRequestList sets "1" when it adds an action filter.
		String filterParams = "0";
		
		// Columns the user can add. ORDER -1 marks them as not shown.
		String defaultRemainingColumns = "[{\"COLUMN_ID\":\"CL_DESC\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.description\",\"SORTABLE\":false,\"ORDER\":-1,\"SEARCHABLE\":false}," +
				"{\"COLUMN_ID\":\"CL_PRIORITY\",\"DISPLAY_NAME\":\"adssp.domain_user.workflow.request.priority\",\"SORTABLE\":false,\"ORDER\":-1,\"SEARCHABLE\":false}]";
		
		JSONObject defaultRequestParamsJSON = new JSONObject();
		defaultRequestParamsJSON.put("NAVIGATION_PARAMS", new JSONObject(defaultNavigationParams));
		defaultRequestParamsJSON.put("FILTER_PARAMS", filterParams);
		defaultRequestParamsJSON.put("SHOW_COLUMNS", new JSONArray(defaultShowColumns));
		defaultRequestParamsJSON.put("REMAINING_COLUMNS", new JSONArray(defaultRemainingColumns));
		// Search starts with an empty request id. An action filter in getRequestList replaces this
		// whole object.
		defaultRequestParamsJSON.put("SEARCH_PARAMS", new JSONObject("{\"CL_REQ_ID\":\"\","+"}"));
		
		// Returned as a string, so getRequestList parses it again before using it.
		return defaultRequestParamsJSON.toString();
    }

}
