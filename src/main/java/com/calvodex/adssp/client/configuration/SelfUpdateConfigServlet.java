/*
 * Serves the admin screens for self-update layouts: listing layouts and self-update policies,
 * reading and saving a layout's groups, fields and rules, reading and saving its advanced
 * switches, deleting layouts, and remapping policies to layouts. Every handler takes the same
 * path: CommonUtil.parseRequest fills a JSON request object, SULayoutHandler and the other
 * handlers do the storage work, and the result is shaped into a JSON reply written by
 * setResponseJSON. An exception thrown inside a handler's try block is caught and its message is
 * put under eSTATUS, so a reply is still written. Success is reported as a message key under
 * sSTATUS. The class keeps no per-request fields, and one shared instance is reached through
 * getInstance.
 */
package com.calvodex.adssp.client.configuration;

import com.calvodex.adssp.server.configuration.layout.ModificationRuleHandler;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfUpdateConfigServlet 
{
	private static Logger logger=Logger.getLogger(SelfUpdateConfigServlet.class.getName());
	/**
	 * Declared volatile so the double-checked locking in getInstance never hands another thread a
	 * reference to a partly built instance.
	 */
	private static volatile SelfUpdateConfigServlet instance=null;
	
	//Singleton Class
    public static SelfUpdateConfigServlet getInstance() 
    {    
    	// This first check skips the lock once the instance exists, so only the first callers
    	// synchronize.
    	if(instance == null) 
    	{
    		synchronized(SelfUpdateConfigServlet.class)
	    	{
	    		// Checked again inside the lock because another thread may have created the
	    		// instance after the outer check and before this thread got the lock.
	    		if(instance == null)
	    		{
	    			instance = new SelfUpdateConfigServlet();
	    		}
	    	}
        }
    	return instance;
    }
    
	/**
	 * Returns list of all layouts with necessary details
	 * @param request 
	 * @param response 
	 * @throws JSONException
	 */
	public void getAllLayoutDetails(HttpServletRequest request,HttpServletResponse response) throws JSONException
	{
		/*Response Format
     	 * 	{
     	 * 		ALL_LAYOUTS:[
     	 * 			{
     	 * 				LAYOUT_NAME:"Default Layout",
     	 * 				CREATED_TIME:"01-10-2014 06:20 PM",
     	 * 				MODIFIED_TIME:"-",
     	 * 				LAYOUT_ID:1,
     	 *			}
     	 *  	],
     	 * 		POLICY_VS_LAYOUT:{POLICY_ID:LAYOUT_ID},
     	 * 		SU_POLICIES:[
     	 * 			{
	     	 * 			POLICY_ID:1,
	     	 * 			POLICY_NAME:"All_Access",
	     	 * 			DOMAIN_NAME:"FABRIKAM"
     	 *			}
     	 * 		]
     	 * 	}
     	 */
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		
		try
		{
			// The parsed request is later passed to TimeZoneUtil, so it must be filled before the
			// date loop runs.
			CommonUtil.parseRequest(request, requestObject);
	    	
	    	JSONObject layoutsGeneralDetails=SULayoutHandler.getLayoutsGeneralDetails();
	    	
	    	// If ALL_LAYOUTS is missing, optJSONArray gives null and the loop's length() call
	    	// throws, which ends up as eSTATUS.
	    	JSONArray layoutDetails=layoutsGeneralDetails.optJSONArray("ALL_LAYOUTS");
	    	JSONObject layoutDetail;
	    	long createdTime,modifiedTime;
	    	for(int  i=0; i<layoutDetails.length(); i++)
	    	{
	    		layoutDetail=layoutDetails.getJSONObject(i);
	    		
	    		// optLong gives 0 when the key is missing or not numeric, and 0 is shown as "-";
	    		// for example, a layout never modified shows MODIFIED_TIME "-" while CREATED_TIME
	    		// is formatted in the requester's time zone.
	    		createdTime=layoutDetail.optLong("CREATED_TIME");
	    		modifiedTime=layoutDetail.optLong("MODIFIED_TIME");
	    		
	    		// The entries are changed in place, replacing the numeric times in the array
	    		// returned by getLayoutsGeneralDetails with display strings.
	    		layoutDetail.put("CREATED_TIME",createdTime==0? "-" : TimeZoneUtil.getTimeInCustomFormat(createdTime,requestObject));
	    		layoutDetail.put("MODIFIED_TIME",modifiedTime==0? "-" : TimeZoneUtil.getTimeInCustomFormat(modifiedTime,requestObject));
	    	}
	    	
	    	responseObject.put("ALL_LAYOUTS",layoutDetails);
	    	// getJSONObject throws if POLICY_VS_LAYOUT is absent; the reply then holds ALL_LAYOUTS
	    	// plus eSTATUS but no policies.
	    	responseObject.put("POLICY_VS_LAYOUT",layoutsGeneralDetails.getJSONObject("POLICY_VS_LAYOUT"));
	    	
	    	// Each policy is cut down to the three fields the list needs, and getLong or getString
	    	// throws if any policy lacks one of them.
	    	JSONArray suPolicies=PolicyHandler.getSUPolicies(), generalizedSUPolicies=new JSONArray();
	    	JSONObject suPolicy,policyDetail;
	    	for(int  i=0; i<suPolicies.length(); i++)
	    	{
	    		suPolicy=suPolicies.getJSONObject(i);
	    		
	    		policyDetail=new JSONObject();
	    		policyDetail.put("POLICY_ID",suPolicy.getLong("POLICY_ID"));
	    		policyDetail.put("POLICY_NAME", suPolicy.getString("POLICY_NAME"));
	    		policyDetail.put("DOMAIN_NAME", suPolicy.getString("DOMAIN_NAME"));
	    		
	    		generalizedSUPolicies.put(policyDetail);
	    	}
	    	
	    	responseObject.put("SU_POLICIES",generalizedSUPolicies);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			responseObject.put("eSTATUS",ex.getMessage());
		}
			
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Delete layout
	 * @param request
	 * @param response
	 * @throws JSONException
	 */
	public void deleteLayout(HttpServletRequest request,HttpServletResponse response) throws JSONException
	{
		/*Request Format
     	 * 	{
     	 * 		LAYOUT_ID:1
     	 * 	}
     	 * 
     	 * Response Format
     	 * {
     	 * 		sSTATUS / eSTATUS
     	 * }
     	 */
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		
		try
		{
			CommonUtil.parseRequest(request, requestObject);
	    	
	    	// optLong gives 0 when LAYOUT_ID is missing, and the value is boxed into a Long for
	    	// the handler calls.
	    	Long layoutId=requestObject.optLong("LAYOUT_ID");
	    	
	    	// When the layout cannot be deleted, nothing is added, so the reply is an empty object
	    	// with neither sSTATUS nor eSTATUS.
	    	if(SULayoutHandler.isAbleToDelete(layoutId))
	    	{
	    		logger.log(Level.INFO, "Deleting Layout ::: "+layoutId);
	    		
	    		SULayoutHandler.deleteLayout(layoutId);
	    		
	    		responseObject.put("sSTATUS","adssp.common.text.success_deleted");
	    	}
	    	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			responseObject.put("eSTATUS",ex.getMessage());
		}
			
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Returns advanced layout details
	 * @param request 
	 * @param response 
	 * @throws JSONException
	 */
	public void getAdvancedLayoutDetails(HttpServletRequest request,HttpServletResponse response) throws JSONException
	{
		/*Request Format
     	 * 	{
     	 * 		LAYOUT_ID:1
     	 * 	}
     	 * 
     	 * Response Format
     	 * {
     	 * 		LHS_SETTINGS:{},
     	 * 		RHS_SETTINGS:{PHOTO_UPLOAD_CONFIG:{}},
     	 * 		LAYOUT_ID:1
     	 * }
     	 */
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			
			// A missing LAYOUT_ID becomes 0 here and is passed on unchanged to the handler.
			Long layoutId=requestObject.optLong("LAYOUT_ID");
			
			JSONObject advancedDetails=SULayoutHandler.getAdvanceLayoutDetails(layoutId);
			
			JSONObject nonCustomFields=advancedDetails.getJSONObject("NON_CUSTOM_FIELDS");
			JSONObject lhsSettings=new JSONObject();
			
			// NON_CUSTOM_FIELDS is keyed by the string form of SULayoutHandler's action constants,
			// and a value of 1 means enabled; a missing key reads as 0, giving false.
			lhsSettings.put("FORCE_UPDATE",nonCustomFields.optInt(String.valueOf(SULayoutHandler.FORCE_UPDATE))==1);
			lhsSettings.put("READ_ONLY_LAYOUT",nonCustomFields.optInt(String.valueOf(SULayoutHandler.READ_ONLY_LAYOUT))==1);
			
			JSONObject rhsSettings=new JSONObject();
			rhsSettings.put("SHOW_REPORTING_TO",nonCustomFields.optInt(String.valueOf(SULayoutHandler.SHOW_REPORTING_TO))==1);
			rhsSettings.put("SHOW_DIRECT_REPORTS",nonCustomFields.optInt(String.valueOf(SULayoutHandler.SHOW_DIRECT_REPORTS))==1);
			// The photo upload switch is read from the PHOTO_UPLOAD_ATTRIB entry, matching how
			// setAdvancedLayoutDetails stores ENABLE_PHOTO_UPLOAD.
			rhsSettings.put("ENABLE_PHOTO_UPLOAD",nonCustomFields.optInt(String.valueOf(SULayoutHandler.PHOTO_UPLOAD_ATTRIB))==1);
			// The attribute choice is derived rather than stored directly: UPDATE_JPEG_ATTRIB is
			// reported when its entry is 1, and PHOTO_UPLOAD_ATTRIB otherwise.
			rhsSettings.put("PHOTO_UPLOAD_ATTRIB",nonCustomFields.optInt(String.valueOf(SULayoutHandler.UPDATE_JPEG_ATTRIB))==1? SULayoutHandler.UPDATE_JPEG_ATTRIB : SULayoutHandler.PHOTO_UPLOAD_ATTRIB);
			rhsSettings.put("PHOTO_UPLOAD_CONFIG",advancedDetails.getJSONObject("PHOTO_UPLOAD_CONFIG"));
			
			responseObject.put("LHS_SETTINGS",lhsSettings);
			responseObject.put("RHS_SETTINGS",rhsSettings);
			responseObject.put("LAYOUT_ID",layoutId);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			responseObject.put("eSTATUS",ex.getMessage());
		}
			
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Update advanced layout details
	 * @param request 
	 * @param response 
	 * @throws JSONException
	 */
	public void setAdvancedLayoutDetails(HttpServletRequest request,HttpServletResponse response) throws JSONException
	{
		/*Request Format
     	 * 	{
     	 * 		FORCE_UPDATE:true,
	     	 * 	READ_ONLY_LAYOUT:true,
	     	 * 																							LHS
	     	 * 
	     	 * 	SHOW_REPORTING_TO:true,
	     	 * 	SHOW_DIRECT_REPORTS:true,
	     	 * 	ENABLE_PHOTO_UPLOAD:true,
	     	 * 	PHOTO_UPLOAD_ATTRIB:1957,																	RHS
	     	 * 	PHOTO_UPLOAD_CONFIG:{JSON},
     	 * 		LAYOUT_ID:1
     	 * 	}
     	 * 
     	 * Response Format
     	 * {
     	 * 		sSTATUS / eSTATUS
     	 * }
     	 */
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			
			Long layoutID=requestObject.optLong("LAYOUT_ID");
			
			// The two arrays are parallel, so the request key at index i enables the action at
			// index i; ENABLE_PHOTO_UPLOAD maps to PHOTO_UPLOAD_ATTRIB, which is the key
			// getAdvancedLayoutDetails reads back.
			String[] booleanNonCustomFields= {"FORCE_UPDATE","READ_ONLY_LAYOUT","SHOW_REPORTING_TO","SHOW_DIRECT_REPORTS","ENABLE_PHOTO_UPLOAD"};
			long[] equivalentFieldActions= {SULayoutHandler.FORCE_UPDATE,SULayoutHandler.READ_ONLY_LAYOUT,SULayoutHandler.SHOW_REPORTING_TO,SULayoutHandler.SHOW_DIRECT_REPORTS,SULayoutHandler.PHOTO_UPLOAD_ATTRIB};
			
			JSONArray enabledNCFields=new JSONArray();
			// Bounding by both lengths keeps the index valid if one array gains an entry; for
			// example, with only FORCE_UPDATE and SHOW_DIRECT_REPORTS true, the list becomes
			// [FORCE_UPDATE, SHOW_DIRECT_REPORTS].
			for(int i=0; i<booleanNonCustomFields.length && i<equivalentFieldActions.length; i++)
			{
				if(requestObject.optBoolean(booleanNonCustomFields[i]))
				{
					enabledNCFields.put(equivalentFieldActions[i]);
				}
			}
			
			// This is added whether or not ENABLE_PHOTO_UPLOAD is set, and only when the chosen
			// attribute equals UPDATE_JPEG_ATTRIB; any other value leaves it out.
			if(requestObject.optInt("PHOTO_UPLOAD_ATTRIB")==SULayoutHandler.UPDATE_JPEG_ATTRIB)
			{
				enabledNCFields.put(SULayoutHandler.UPDATE_JPEG_ATTRIB);
			}
			
			// PHOTO_UPLOAD_CONFIG arrives as JSON text; if it is missing or not an object, the
			// constructor throws and the layout is not saved.
			JSONObject photoUploadConfig=new JSONObject(requestObject.optString("PHOTO_UPLOAD_CONFIG"));
			
			// Only the enabled actions are sent, so any action not in the list is treated by the
			// caller as switched off.
			SULayoutHandler.setAdvanceLayoutDetails(layoutID,enabledNCFields,photoUploadConfig);
			
			responseObject.put("sSTATUS","adssp.configuration.self_update.advanced.save_success");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			responseObject.put("eSTATUS",ex.getMessage());
		}
			
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Updates policy vs layout association
	 * @param request 
	 * @param response 
	 * @throws JSONException
	 */
	public void assignPolicies(HttpServletRequest request,HttpServletResponse response) throws JSONException
	{
		/*Request Format
     	 * 	{
     	 * 		POLICY_VS_LAYOUT:{POLICY_ID:LAYOUT_ID}
     	 * 	}
     	 * 
     	 * Response Format
     	 * {
     	 * 		sSTATUS / eSTATUS
     	 * }
     	 */
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			
			// The mapping arrives as JSON text of policy id to layout id; a missing or malformed
			// value throws before any update is made.
			JSONObject policyVsLayout=new JSONObject(requestObject.optString("POLICY_VS_LAYOUT"));
			
			SULayoutHandler.updatePolicyVsLayout(policyVsLayout);
			
			responseObject.put("sSTATUS","adssp.common.text.success_update");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			responseObject.put("eSTATUS",ex.getMessage());
		}
			
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Returns layout details
	 * @param request 
	 * @param response 
	 * @throws JSONException
	 */
	public void getLayoutDetails(HttpServletRequest request,HttpServletResponse response) throws JSONException
	{
		/*Request Format
     	 * 	{
     	 * 		LAYOUT_ID:1,
     	 * 		isCopy:false
     	 * 	}
     	 * 
     	 * Response Format
     	 * {
     	 * 		groups:[],
     	 * 		rules:[],
     	 * 		fields:[],
     	 * 		LAYOUT_ID:1,
     	 * 		layoutName:"Noname",
     	 * 		ATTRIBUTE_DETAILS:{},
     	 * 		DEFAULT_MR_FIELDS:[],
     	 * 		DEFAULT_RELATIONAL_OPERATORS:[],
     	 * 		DEFAULT_DOMAIN_NAME:"",
     	 * 		DEFAULT_COUNTRIES_TEXT:[],
     	 * 		CUSTOM_ATTRIBUTES:[],
     	 * 		CONFIGURED_DOMAINS:[]
     	 * }
     	 */
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			
			// The bundle chosen from the request localizes the layout details and the
			// modification-rule fields and operators below.
			ADSSPResourceBundle resourceBundle=ResourceBundleMgr.getInstance().getBundle(requestObject);
			
			// The presence of LAYOUT_ID decides between loading an existing layout for editing or
			// copying, and starting a new blank one.
			if(requestObject.has("LAYOUT_ID"))
			{
				Long layoutId=requestObject.getLong("LAYOUT_ID");
				
				logger.log(Level.INFO, "Getting layout details for editing - "+layoutId);
				
				JSONObject layoutProps=new JSONObject();
				layoutProps.put("LAYOUT_ID", layoutId);
				// ADMIN_VIEW is passed to getLayoutDetails together with the id to request the
				// layout for the admin editor.
				layoutProps.put("ADMIN_VIEW", true);
				
				layoutProps=SULayoutHandler.getLayoutDetails(layoutProps, resourceBundle);
				
				// Only these five keys are copied to the reply, and layoutProps.get throws if any
				// of them is missing.
				String[] requiredParams={"layoutName","seqIds","groups","fields","rules"};
				for(String param : requiredParams)
				{
					responseObject.put(param,layoutProps.get(param));
				}
				
				// For a copy, the name is replaced by a unique name built from layoutNameKey, and
				// LAYOUT_ID is left out of the reply.
				if(requestObject.optBoolean("isCopy"))	
				{
					responseObject.put("layoutName",SULayoutHandler.getUniqueLayoutName(layoutProps.getString("layoutNameKey"), resourceBundle));
				}
				else
				{
					responseObject.put("LAYOUT_ID",layoutId);
				}
			}
			else
			{
				// A new layout starts with one group, Group1 at sequence 1, and empty field and
				// rule lists; no seqIds key is sent in this case.
				responseObject.put("layoutName","Untitled");
				
				JSONObject group=new JSONObject();
				group.put("SECTION_NAME", "Group1");
				group.put("SECTION_SEQ", 1);
				
				responseObject.put("groups",new JSONArray().put(group));
				responseObject.put("fields",new JSONArray());
				responseObject.put("rules",new JSONArray());
			}
			
			// This reference data is added in both branches, so the editor gets attributes, rule
			// operators, countries and domains for new and existing layouts alike.
			responseObject.put("ATTRIBUTE_DETAILS",SULayoutHandler.getSUAttributeDetails());
			responseObject.put("DEFAULT_MR_FIELDS",ModificationRuleHandler.getFields(resourceBundle));
			responseObject.put("DEFAULT_RELATIONAL_OPERATORS",ModificationRuleHandler.getMRRelationalOperators(resourceBundle));
			responseObject.put("DEFAULT_COUNTRIES_TEXT",ModificationRuleHandler.getCountriesTxt());
			responseObject.put("DEFAULT_DOMAIN_NAME",DomainHandler.getDefaultDomain());
			responseObject.put("CUSTOM_ATTRIBUTES",ReportAttributeHandler.getInstance().getFieldList());
			responseObject.put("CONFIGURED_DOMAINS",DomainHandler.getDomainListObject());
		}
		catch(Exception ex)
		{
			// The reply holds the keys added before the failure, along with eSTATUS.
			ex.printStackTrace();
			responseObject.put("eSTATUS",ex.getMessage());
		}
			
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
	
	/**
	 * Add / Edit layout
	 * @param request 
	 * @param response 
	 * @throws JSONException
	 */	
	public void setLayoutDetails(HttpServletRequest request,HttpServletResponse response) throws JSONException
	{
		/*Request Format
     	 * 	{
     	 * 		LAYOUT_NAME:"Test",
     	 * 		GROUPS:"{}",
     	 * 		FIELDS:"{}",
     	 * 		RULES:"[{},{}]",
     	 * 		LAYOUT_ID:0 / 1,
     	 * 		IS_COPY:false,
     	 * 		PARENT_LAYOUT_ID:1
     	 * 	}
     	 * 
     	 * Response Format
     	 * {
     	 * 		sSTATUS / eSTATUS
     	 * }
     	 */
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			JSONObject layoutDetails=new JSONObject();
			
			// getString throws when LAYOUT_NAME is absent, so a name is required for both adding
			// and editing.
			String layoutName=requestObject.getString("LAYOUT_NAME");
			// Names over 1000 characters are rejected with a message key before any lookup or
			// save.
			if(layoutName.length()>1000)
			{
				throw new Exception("adssp.admin.self_update.layout_name.limit_exceeded");
			}
			
			Long layoutId=requestObject.optLong("LAYOUT_ID");
			// A LAYOUT_ID of 0, which is also what a missing id gives, means a new layout, so the
			// add message is chosen; any other id gives the update message.
			String statusMsg=layoutId==0L ? "adssp.common.text.success_added" : "adssp.common.text.success_update";
			
			// The id is passed along with the trimmed name to this duplicate check, while the
			// stored LAYOUT_NAME keeps the text as sent.
			if(SULayoutHandler.getLayoutsByName(layoutName.trim(), layoutId)!=null)	
			{
				throw new Exception("adssp_admin_self_update_layout_name_exists");
			}
			
			layoutDetails.put("LAYOUT_ID",layoutId);
			layoutDetails.put("LAYOUT_NAME",layoutName);
			// GROUPS and FIELDS arrive as JSON object text and must parse; RULES is optional and
			// defaults to an empty array.
			layoutDetails.put("GROUP_SEQ_VS_NAME",new JSONObject(requestObject.getString("GROUPS")));
			layoutDetails.put("GROUP_SEQ_VS_FIELDS",new JSONObject(requestObject.getString("FIELDS")));
			layoutDetails.put("RULES",requestObject.has("RULES") ? new JSONArray(requestObject.getString("RULES")) : new JSONArray());
			
			layoutDetails.put("IS_COPY",requestObject.optBoolean("IS_COPY"));
			// PARENT_LAYOUT_ID is required only for a copy, and getLong throws if a copy request
			// lacks it.
			if(requestObject.optBoolean("IS_COPY"))
			{
				layoutDetails.put("PARENT_LAYOUT_ID",requestObject.getLong("PARENT_LAYOUT_ID"));
			}
			
			SULayoutHandler.saveLayout(layoutDetails,ResourceBundleMgr.getInstance().getBundle(requestObject));
			// The status chosen earlier is put only after saveLayout returns, so a failed save
			// reports eSTATUS alone.
			responseObject.put("sSTATUS",statusMsg);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			responseObject.put("eSTATUS",ex.getMessage());
		}
			
		com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
	}
}
