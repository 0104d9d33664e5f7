/*
 * Serves the mail group subscription configuration screens: each public method reads request
 * parameters, calls GroupSubscriptionHandler and writes a JSON object back through the framework
 * response helper. One shared instance comes from getInstance, and no request data is kept in
 * fields. The listing method pages through all subscriptions, while the others act on one
 * subscription picked by the subId parameter. Every method except the listing one catches its
 * exceptions and still sends whatever JSON was built before the failure, often an empty object.
 */
package com.calvodex.adssp.client.configuration;

import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.selfservice.GroupSubscriptionHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupSubscriptionConfigServlet
{
	private static Logger logger = Logger.getLogger(GroupSubscriptionConfigServlet.class.getName());
	
	/**
	 * Volatile lets other threads see a fully built instance once the reference is published by
	 * the double-checked locking below.
	 */
	private volatile static GroupSubscriptionConfigServlet instance = null;
	
	private GroupSubscriptionConfigServlet()
	{
		
	}
	
	/**
	 * The outer check skips locking once the instance exists, and the inner check stops two
	 * threads that both saw null from each creating one.
	 */
	public static GroupSubscriptionConfigServlet getInstance()
	{
		if(instance == null)
		{
			synchronized(GroupSubscriptionConfigServlet.class)
			{
				if(instance == null)
				{
					instance = new GroupSubscriptionConfigServlet();
				}
			}
		}
		
		return instance;
	}
	
	public void getAllMailGroupDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject responseObj=new JSONObject();
		// The navigation object actually used is echoed back in the response, so the client learns
		// the defaults when it sent none; malformed JSON in any of these parameters escapes this
		// method uncaught.
		JSONObject navigationDetails=CommonUtil.getDefaultNavigationDetails();//No I18N
		if(request.getParameter("NAVIGATION_DETAILS")!=null){
			navigationDetails=new JSONObject(request.getParameter("NAVIGATION_DETAILS"));//No I18N
			}
		JSONObject searchDetails=new JSONObject();
		if(request.getParameter("SEARCH_DETAILS")!=null){
			searchDetails=new JSONObject(request.getParameter("SEARCH_DETAILS"));//No I18N
		}
		JSONObject sortDetails=new JSONObject();
		if(request.getParameter("SORTING_DETAILS")!=null){
			sortDetails=new JSONObject(request.getParameter("SORTING_DETAILS"));//No I18N
		}
		// A null subId asks for the whole list, filtered, sorted and paged by the three objects.
		JSONArray allGroupDetails=GroupSubscriptionHandler.getSubscriptionsList(null,navigationDetails,searchDetails,sortDetails);
		responseObj.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());
		responseObj.put("ALL_GROUP_DETAILS",allGroupDetails);
		// The total comes from a separate handler call, not from the size of the returned page.
		responseObj.put("TOTAL_RECORDS", GroupSubscriptionHandler.totalRecords());
		responseObj.put("NAVIGATION_DETAILS", navigationDetails);
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,responseObj.toString());
	}
	
	public void getMailGroupDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject responseObj=new JSONObject();
		try
		{
			// A missing or non-numeric subId throws here and is caught below, so the client gets
			// an empty object.
			Long subId=Long.parseLong(request.getParameter("subId"));//No I18N
			JSONArray retJson =GroupSubscriptionHandler.getSubscriptionsList(subId,null,null,null);
			// If no subscription matches, getJSONObject(0) throws and the response stays empty.
			responseObj.put("SUBSCRIPTION_DETAIL", retJson.getJSONObject(0));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,responseObj.toString());
	}
	
	public void changeStatus(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject statusJSON =new JSONObject();
		try
		{
			Long subId=Long.parseLong(request.getParameter("subId"));//No I18N
			GroupSubscriptionHandler.changeStatus(subId);
			// The value is a message key, set only when changeStatus returns normally.
			statusJSON.put("sSTATUS", "adssp.config.mail_group_sub.changed_sub_status");//No I18N
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,statusJSON.toString());
	}
	
	public void deleteSubscription(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject statusJSON = new JSONObject();
		try
		{
			Long subId=Long.parseLong(request.getParameter("subId"));//No I18N
			GroupSubscriptionHandler.deleteSubscription(subId);
			// The count is read after the delete so the client can refresh its total.
			statusJSON.put("TOTAL_RECORDS", GroupSubscriptionHandler.totalRecords());
			statusJSON.put("sSTATUS", "adssp.config.mail_group_sub.deleted");//No I18N
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Only this method reports its failure with an error key.
			statusJSON.put("eSTATUS", "adssp.config.mail_group_sub.cant_delete_sub");//No I18N
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,statusJSON.toString());
	}
	
	public void isGroupSubNameExist(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject statusJSON = new JSONObject();
		try
		{
			// When no subId is sent, 0 is passed on, as addOrUpdateSubscription does for a new
			// subscription.
			Long subId = 0L;
			if(request.getParameter("subId")!=null) {
				subId=Long.parseLong(request.getParameter("subId"));//No I18N
			}
			// A missing SUBSCRIPTION_NAME throws on trim, and the response then lacks the
			// isSubscriptionNameExist key.
			String sName=request.getParameter("SUBSCRIPTION_NAME").trim(); //No I18N
			
			boolean isSubscriptionNameExist=GroupSubscriptionHandler.isSubscriptionNameExist(subId,sName);
			statusJSON.put("isSubscriptionNameExist", isSubscriptionNameExist);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,statusJSON.toString());
	}
	
	public void addOrUpdateSubscription(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject statusJSON = new JSONObject();
		try
		{
			Long subId=0l;
			// Whether subId is present alone decides between adding and updating.
			Boolean addNew=true;
			if(request.getParameter("subId")!=null) {
				subId = Long.parseLong(request.getParameter("subId"));//No I18N
				addNew=false;
			}
			String subscriptionName = request.getParameter("SUBSCRIPTION_NAME").trim();  //No I18N
			String description = request.getParameter("DESCRIPTION");
			String domainName = request.getParameter("DOMAIN_NAME");
			// The name check runs before anything changes, so a clash leaves the stored
			// subscription as it was.
			boolean isSubscriptionNameExist=GroupSubscriptionHandler.isSubscriptionNameExist(subId,subscriptionName);
			if(isSubscriptionNameExist)
			{
				statusJSON.put("eSTATUS", "adssp.config.mail_group_sub.name_already_exist");//No I18N
				
			}
			else
			{
				// A missing or malformed list throws here, before the delete below has run.
				JSONArray selectedGroupList = new JSONArray(request.getParameter("SELECTED_GROUP_GUID_LIST"));  //No I18N
				JSONArray selectedUserList = new JSONArray(request.getParameter("SELECTED_USER_GUID_LIST"));  //No I18N
				JSONArray selectedOuList = new JSONArray(request.getParameter("SELECTED_OU_GUID_LIST"));  //No I18N
				// An update replaces the existing subscription with a newly added one, once the lists have been read
				if(!addNew)
				{
					GroupSubscriptionHandler.deleteSubscription(subId);
				}
				// parseBoolean gives false for a missing value or anything other than "true" in
				// any case.
				boolean dontInheritOUs = Boolean.parseBoolean(request.getParameter("DONT_INHERIT_OUS"));  //No I18N
				boolean viewMembers = Boolean.parseBoolean(request.getParameter("VIEW_MEMBERS"));  //No I18N
	
				// On an update this runs after the delete, so a failure here leaves the response
				// with no status key.
				GroupSubscriptionHandler.addSubscription(subscriptionName, description, domainName, viewMembers, dontInheritOUs, selectedGroupList, selectedUserList, selectedOuList);
				statusJSON.put("sSTATUS", addNew?"adssp.config.mail_group_sub.added_sub":"adssp.config.mail_group_sub.updated_sub");//No I18N
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,statusJSON.toString());
	}
}
