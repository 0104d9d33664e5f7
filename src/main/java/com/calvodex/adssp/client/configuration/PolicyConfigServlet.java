/*
 * Handles the admin requests for self-service policies: listing, opening, adding, updating,
 * cloning, deleting and reordering them, and reading or saving their advanced settings. Each
 * public method reads request parameters, hands storage and rule work to PolicyHandler and related
 * handlers, and writes one JSON object back through CommonUtil.setResponseJSON. Most methods end
 * with setResponse, which adds the domain list, the paged policy list and the layouts. When the
 * update flag passed to it is false, setResponse also adds the full settings of one policy.
 * Advanced settings pass through a single name map that shortens keys on the way out and restores
 * them on the way in. The class keeps no request state between calls; its only shared object is
 * the lazily built instance.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.admin.LayoutHandler;
import com.adventnet.sym.adsm.common.webclient.configuration.SelfServicePolicy;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolicyConfigServlet
{
	private static Logger  logger		 = Logger.getLogger( PolicyConfigServlet.class.getName() );

	/**
	 * Volatile means a thread that sees a non-null instance outside the lock also sees a fully
	 * constructed object. The double check in getInstance relies on this.
	 */
	private static volatile PolicyConfigServlet instance = null;

	/**
	 * To get the single instance of <code>PolicyConfigServlet</code>
	 * @return The single instance of <code>PolicyConfigServlet</code>
	 */
	public static PolicyConfigServlet getInstance()
	{
		// Once the instance exists, this first check skips the lock, so most calls cost one
		// volatile read.
		if(instance == null)
		{
			synchronized(PolicyConfigServlet.class)
			{
				// The check is repeated under the lock because another thread may have created the
				// instance after the first check. Without it, two instances could be made.
				if(instance == null)
				{
					instance = new PolicyConfigServlet();
				}
			}
		}
		return instance;
	}

	/**
	 * Loads the page for the default domain policy. The stored update flag decides whether
	 * setResponse adds that policy's own settings or only the shared lists. Because responseObj is
	 * created inside the try, any exception is printed and no JSON is written at all.
	 */
	public void getPolicyConfigDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try
		{
			JSONObject			responseObj	  = new JSONObject();
			Boolean				isPolicyUpdated = PolicyHandler.isPolicyUpdated();

			responseObj.put("IS_POLICY_UPDATED", isPolicyUpdated);

			Long				policyId		= PolicyHandler.getDefaultDomainPolicyID();

			setResponse(request, responseObj, isPolicyUpdated, policyId);
			CommonUtil.setResponseJSON(response, responseObj.toString());                                    
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}
	/**
	 * Fills the form for copying a policy. Passing false makes setResponse load the settings of
	 * the source policy named by OLD_POLICY_ID. ALL_POLICY_DETAILS then adds the list fetched with
	 * null navigation and search. A missing or non-numeric OLD_POLICY_ID makes parseLong throw,
	 * and then nothing is written.
	 */
	public void getClonedPolicyDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try
		{
			JSONObject				responseObj		= new JSONObject();
			ADSSPResourceBundle		rb				= ResourceBundleMgr.getInstance().getBundle(request);

			Long						policyId		= Long.parseLong(request.getParameter("OLD_POLICY_ID"));

			responseObj.put("IS_POLICY_UPDATED", false);

			setResponse(request, responseObj, false, policyId);
			responseObj.put("ALL_POLICY_DETAILS", PolicyHandler.getPolicyDetails(null,null,rb));

			CommonUtil.setResponseJSON(response, responseObj.toString());                                    
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}

	}
	/**
	 * Opens one policy for editing. When POLICY_ID names no stored policy, eSTATUS carries the
	 * message key itself rather than looked-up text, and setResponse is skipped. Otherwise the
	 * policy's settings are added.
	 */
	public void editPolicy(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try
		{
			JSONObject responseObj = new JSONObject();                                     

			Long   policyId    = Long.parseLong(request.getParameter("POLICY_ID"));

			responseObj.put("IS_POLICY_UPDATED", false);

			if(!PolicyHandler.isPolicyPresent(policyId))
			{
				responseObj.put("eSTATUS","adssp.common.text.unexpected_error");
			}
			else
			{
				setResponse(request, responseObj, false, policyId);
			}
			CommonUtil.setResponseJSON(response, responseObj.toString());    
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Saves a policy form. A METHOD of "add", in any case, creates a new policy; any other value
	 * updates the policy whose POLICY_ID sits inside POLICY_PROPS. A null METHOD throws.
	 * responseObj lives outside the try, so a failure still returns eSTATUS with RELOAD true.
	 */
	public void updatePolicy(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj  = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			String      method                      			= request.getParameter("METHOD");

			JSONObject  policyGen            					= new JSONObject(request.getParameter("POLICY_PROPS"));

			JSONObject  domainDetails                          = DomainHandler.getDomainDetails(request.getParameter("DOMAIN_NAME"));
			if(!domainDetails.has("DOMAIN_NAME"))
			{
				responseObj.put("eSTATUS", rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));
			}
			String     domainName                              = domainDetails.getString("DOMAIN_NAME");
			policyGen.put("DOMAIN_NAME", domainName);

			// The value is "1" only when the parameter reads "true", ignoring case. An absent
			// parameter or any other text gives "0".
			String isDontInherit							= Boolean.parseBoolean(request.getParameter("DONT_INHERIT_OUS")) ? "1":"0";

			// A list parameter that is not sent stays null, not empty. The update branch relies on
			// that null to leave the stored criteria untouched.
			String[]    ouGuids                  				= request.getParameter("SELECTED_OU_LIST")      == null ? null : com.calvodex.adssp.server.util.CommonUtil.getArrayFromJSONArray(new JSONArray(request.getParameter("SELECTED_OU_LIST")));
			String[]    groupGuids               				= request.getParameter("SELECTED_GROUP_LIST")   == null ? null : com.calvodex.adssp.server.util.CommonUtil.getArrayFromJSONArray( new JSONArray( request.getParameter("SELECTED_GROUP_LIST")));

			Long loginId										= AuthUtil.getUserCredential().getLoginId();

			String statusMessage;
			Long policyId;
			// The "added" message is the default, and the update branch replaces it. The policy
			// name is URI-encoded before it goes into the message.
			statusMessage = MessageFormat.format(rb.getString("adssp.admin.policies.policy_config.policy_success_added"),
					StringUtil.encodeURIComponent(policyGen.getString("POLICY_NAME")));
			if(method.equalsIgnoreCase("add"))
			{
				// The priority is taken from the target domain before the insert, so the new
				// policy is ranked among that domain's policies.
				policyGen.put("PRIORITY",PolicyHandler.getNewPolicyPriority(domainName));

				// The id returned here keys every later row: criteria, Q&A, rules and
				// authenticators. These calls must therefore follow addPolicyConfig.
				policyId = PolicyHandler.addPolicyConfig(policyGen);
				PolicyHandler.addOrUpdatePolicyCri(policyId, method, domainName, groupGuids, ouGuids, loginId, isDontInherit);
				// getBoolean throws when a flag it reads is absent from POLICY_PROPS. The failure
				// reaches the catch and is reported as an unexpected error. UNLOCK_ACCOUNT is read
				// only when RESET_PASSWORD is false.
				if(policyGen.getBoolean("RESET_PASSWORD") || policyGen.getBoolean("UNLOCK_ACCOUNT") )
				{
					JSONObject requestObject = new JSONObject();
					// The Q&A handler receives every request parameter flattened into one JSON
					// object, not just POLICY_PROPS.
					com.calvodex.adssp.server.util.CommonUtil.parseRequest(request,requestObject);
					SQAAuthenticator.queAnsPolicy(requestObject,policyId,"add");//For Q&A Authenticator
				}
				//Dummy Entry For the case of Client Update.
				if(policyGen.getBoolean("SELF_UPDATE"))
				{
					SelfServicePolicy.selfUpdatePolicy(request, policyId, "add");
				}


				//Add RULES
				AdvancedPolicyHandler.addAPCRows(policyId);
				//Add Multi Factor Auth
				MFAConfigurationHandler.addAuthenticatorRows(policyId);
				//Update pending policies
				MFAConfigurationHandler.assignUnMappedPolicies();

				// After an add, the flag is true, so setResponse adds only the shared lists. The 0
				// id is never read.
				setResponse(request, responseObj, true,new Long(0));
			}
			else
			{
				// POLICY_ID comes from POLICY_PROPS, not from a request parameter. getLong throws
				// if it is missing.
				policyId = policyGen.getLong("POLICY_ID");
				PolicyHandler.updatePolicyConfig(policyId, policyGen);
				// Criteria are rewritten only when both lists were sent. Sending just one leaves
				// both as stored.
				if(ouGuids != null && groupGuids !=null)
				{
					PolicyHandler.addOrUpdatePolicyCri(policyId, method, domainName, groupGuids, ouGuids, loginId, isDontInherit);
				}
				if(policyGen.getBoolean("SELF_UPDATE"))
				{
					SelfServicePolicy.selfUpdatePolicy(request, policyId, "update");
				}
				else
				{
					PolicyHandler.delThisOpt("update", policyId);
				}
				// After an update, the reply is rebuilt as on a fresh page load. The current
				// stored flag and the default domain policy decide what setResponse adds.
				setResponse(request, responseObj, PolicyHandler.isPolicyUpdated(), PolicyHandler.getDefaultDomainPolicyID());
				statusMessage = MessageFormat.format(rb.getString("adssp.admin.policies.policy_config.policy_success_updated"),
						StringUtil.encodeURIComponent(policyGen.getString("POLICY_NAME")));
			}

			// This runs after both add and update, even when the criteria were not rewritten. It
			// stores the inherit flag as a "1" or "0" string under SSPPolicyGeneral.
			JSONObject props = new JSONObject();
			props.put("DONT_INHERIT_OUS", isDontInherit);
			MFAUtil.setRequestedPCValues(policyId, "SSPPolicyGeneral", props);
			if(policyGen.getBoolean("SELF_UPDATE"))
			{
				SelfServicePolicy.selfUpdatePolicy(request, policyId, "add");
			}
			responseObj.put("IS_POLICY_UPDATED", true);
			// The policy id fills the {0} placeholder by plain text replacement, so for id 12
			// "{0}" becomes "12". The two messages are joined with an HTML line break.
			statusMessage+="<br>"+rb.getString("adssp.config.selfservice.policy_config.status.configure_multi_fact_details").replace("{0}",policyId.toString());
			responseObj.put("sSTATUS", statusMessage);         
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			responseObj.put("eSTATUS",rb.getString("adssp.common.text.unexpected_error"));
			responseObj.put("RELOAD",true);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());                                 
	}

	/**
	 * Copies an existing policy under a new name into a chosen domain. The new policy row is made
	 * first, then PolicyHandler.clonePolicy copies from the old id, followed by the scheduler,
	 * criteria and dictionary. If the name is already used, eSTATUS is returned with the refreshed
	 * list and nothing is stored.
	 */
	public void clonePolicy(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject  responseObj = new JSONObject();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			Long        oldPolId                  	   = Long.parseLong(request.getParameter("OLD_POLICY_ID"));
			String      oldPolName                 	   = request.getParameter("OLD_POLICY_NAME");
			JSONObject  policyGen                         = new JSONObject(request.getParameter("POLICY_PROPS"));
			// The name is trimmed before both the existence check and the insert, so " Sales " and
			// "Sales" count as the same name.
			String      newPolName                 	   = policyGen.getString("POLICY_NAME").trim();
			JSONObject  domainDetails                     = DomainHandler.getDomainDetails(request.getParameter("DOMAIN_NAME"));
			if(!domainDetails.has("DOMAIN_NAME"))
			{
				responseObj.put("eSTATUS", rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));
			}
			String     domainName                              = domainDetails.getString("DOMAIN_NAME");
			policyGen.put("DOMAIN_NAME", domainName);
			// The priority is fetched before the presence checks, so it is read even when nothing
			// ends up being stored.
			policyGen.put("PRIORITY", PolicyHandler.getNewPolicyPriority(domainName));
			// Nothing is stored when the source policy is missing. setResponse is not called on
			// this branch, so the reply carries only the error and RELOAD.
			if(!PolicyHandler.isPolicyPresent(oldPolId))
			{
				responseObj.put("eSTATUS",rb.getString("adssp.common.text.unexpected_error"));
				responseObj.put("RELOAD",true);
			}
			else if(!PolicyHandler.isAlreayExists(newPolName))
			{
				Long policyId = PolicyHandler.addPolicyConfig(policyGen);

				if(policyGen.getBoolean("SELF_UPDATE"))
				{
					SelfServicePolicy.selfUpdatePolicy(request, policyId, "add");
				}

				String[]    ouGuids    = null;
				String[]    groupGuids = null;
				// Only SELECTED_OU_LIST decides the source. If it is sent, both lists are parsed
				// from the request. Otherwise both come from the source policy's stored props.
				if(request.getParameter("SELECTED_OU_LIST")!=null)
				{
					ouGuids                  = com.calvodex.adssp.server.util.CommonUtil.getArrayFromJSONArray(new JSONArray(request.getParameter("SELECTED_OU_LIST")));
					groupGuids               = com.calvodex.adssp.server.util.CommonUtil.getArrayFromJSONArray( new JSONArray(request.getParameter("SELECTED_GROUP_LIST")));
				}
				else
				{
					JSONObject policyProps = new JSONObject();
					// OBJECT_GUID is passed for both key arguments, whereas setResponse passes
					// DISTINGUISHED_NAME first. The OU_LIST and GROUP_LIST read back here become
					// the criteria lists of the new policy.
					PolicyHandler.getDomainPolicyProps(oldPolId, policyProps, "OBJECT_GUID", "OBJECT_GUID", rb);
					ouGuids = com.calvodex.adssp.server.util.CommonUtil.getArrayFromJSONArray(policyProps.getJSONArray("OU_LIST"));
					groupGuids = com.calvodex.adssp.server.util.CommonUtil.getArrayFromJSONArray( policyProps.getJSONArray("GROUP_LIST"));
				}
				String      isDontInherit              = Boolean.parseBoolean(request.getParameter("DONT_INHERIT_OUS"))   == true? "1" : "0";

				Long loginId                             = AuthUtil.getUserCredential().getLoginId(); 
				// polDetails pairs the old and new names and ids, so the handler can copy the
				// source policy's data onto the new id in the target domain.
				JSONObject polDetails = new JSONObject();
				polDetails.put("NEW_POLICY_NAME", newPolName);
				polDetails.put("OLD_POLICY_NAME", oldPolName);
				polDetails.put("NEW_DOMAIN_NAME", domainName);
				polDetails.put("NEW_POLICY_ID", policyId);
				polDetails.put("OLD_POLICY_ID", oldPolId);
				PolicyHandler.clonePolicy(polDetails);

				// The flag is true here, so setResponse refreshes only the shared lists and
				// ignores the 0 id.
				setResponse(request, responseObj, true,new Long(0));
				responseObj.put("IS_POLICY_UPDATED", true);
				String statusMessage = MessageFormat.format(rb.getString("adssp.admin.policies.policy_config.policy_success_copied"),
						StringUtil.encodeURIComponent(newPolName),StringUtil.encodeURIComponent(oldPolName));
				statusMessage += "<br>"+rb.getString("adssp.config.selfservice.policy_config.status.configure_multi_fact_details").replace("{0}",policyId.toString());
				responseObj.put("sSTATUS", statusMessage);
				// These run after the success status is set. An exception here replaces it with
				// an error status.
				PolicyHandler.copyPolicyScheduler(policyId, oldPolId);
				PolicyHandler.addOrUpdatePolicyCri(policyId, "add", domainName, groupGuids, ouGuids, loginId, isDontInherit);
				PolicyHandler.copyDictionary(policyId, oldPolId);
			}
			else
			{
				setResponse(request, responseObj, true,new Long(0));
				String statusMessage = MessageFormat.format(rb.getString("adssp.admin.policies.policy_config.policy_name_already_exists"),StringUtil.encodeURIComponent(newPolName));
				responseObj.put("eSTATUS", statusMessage);
			}
		}

		catch(Exception exp)
		{
			exp.printStackTrace();
			// sSTATUS is removed so that a failure raised after the success message does not leave
			// both statuses in the reply.
			responseObj.remove("sSTATUS");
			responseObj.put("eSTATUS",rb.getString("adssp.common.text.unexpected_error"));
			responseObj.put("RELOAD",true);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	/**
	 * Asks PolicyHandler whether the policy may be deleted in DOMAIN_NAME and returns only
	 * CAN_DELETE_POLICY. On any exception nothing is written.
	 */
	public void checkDeletePolicy(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try
		{
			JSONObject responseObj    = new JSONObject();

			Long   policyId    = Long.parseLong(request.getParameter("POLICY_ID"));
			String domainName  = request.getParameter("DOMAIN_NAME");
			Boolean canDeletePolicy = PolicyHandler.checkDeletePolicy(policyId, domainName);

			responseObj.put("CAN_DELETE_POLICY", canDeletePolicy);

			CommonUtil.setResponseJSON(response, responseObj.toString());                                    
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	public void deletePolicy(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try
		{
			JSONObject              responseObj    = new JSONObject();
			ADSSPResourceBundle		rb				= ResourceBundleMgr.getInstance().getBundle(request);

			Long   policyId    = Long.parseLong(request.getParameter("POLICY_ID"));
			String domainName  = request.getParameter("DOMAIN_NAME");
			String policyName  = new String(request.getParameter("POLICY_NAME").getBytes("UTF-8"),"UTF-8"); 
			// The object returned by deletePolicy replaces the empty one. Whatever status it holds
			// is kept, and the flag and refreshed lists are added to it.
			responseObj = PolicyHandler.deletePolicy(policyId, policyName, domainName, rb);
			Boolean isPolicyUpdated = PolicyHandler.isPolicyUpdated();

			responseObj.put("IS_POLICY_UPDATED", isPolicyUpdated);
			setResponse(request, responseObj, isPolicyUpdated,PolicyHandler.getDefaultDomainPolicyID() );

			CommonUtil.setResponseJSON(response, responseObj.toString());                                    
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Returns the policy list fetched with null navigation and search, plus the configured
	 * domains. It adds none of the per-policy fields that setResponse would.
	 */
	public void getAllPolicyDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try
		{
			JSONObject responseObj  = new JSONObject();
			ADSSPResourceBundle		rb				= ResourceBundleMgr.getInstance().getBundle(request);

			responseObj.put("ALL_POLICY_DETAILS", PolicyHandler.getPolicyDetails(null,null,rb));
			responseObj.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());

			CommonUtil.setResponseJSON(response, responseObj.toString()); 
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Saves a new ordering. POLICY_PRIORITY_MAP is parsed as one JSON object and passed whole to
	 * PolicyHandler, and then the page data is rebuilt.
	 */
	public  void setPolicyPriority(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		ADSSPResourceBundle		rb				= ResourceBundleMgr.getInstance().getBundle(request);
		try

		{
			JSONObject policyPriorityMap                 =new JSONObject(request.getParameter("POLICY_PRIORITY_MAP"));
			PolicyHandler.setPolicyPriority(policyPriorityMap); 

			Boolean isPolicyUpdated                   = PolicyHandler.isPolicyUpdated();
			responseObj.put("IS_POLICY_UPDATED", isPolicyUpdated);
			setResponse(request, responseObj, isPolicyUpdated,PolicyHandler.getDefaultDomainPolicyID() );
			responseObj.put("sSTATUS", rb.getString("adssp.configuration.policy_config.pol_priority_save_success"));
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			responseObj.put("eSTATUS",rb.getString("Failed to save the priority"));
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());                                 
	}

	/**
	 * Loads advanced settings. With ALL_POLICIES set to "true", the policy list is added and the
	 * default domain policy is shown; otherwise POLICY_ID is required. On error, whatever was
	 * added so far is still written.
	 */
	public void getAPCDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject	responseObj = new JSONObject();
		Long 		policyId;
		ADSSPResourceBundle		rb				= ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			if(request.getParameter("ALL_POLICIES") != null && Boolean.parseBoolean(request.getParameter("ALL_POLICIES")))
			{
				JSONArray allPolicies= PolicyHandler.getPolicyProps(rb);
				responseObj.put("ALL_POLICIES", allPolicies);
				policyId = PolicyHandler.getDefaultDomainPolicyID();
			}
			else
			{
				policyId = Long.parseLong(request.getParameter("POLICY_ID"));
			}
			// The handler's keys are shortened by setClientData before they reach the client.
			setClientData(AdvancedPolicyHandler.getAPCDetails(policyId, rb), responseObj);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	/**
	 * Saves advanced settings. APC_SETTINGS_DETAILS arrives with short client keys, and
	 * setRequestData restores the long keys before the handler sees them. The object the handler
	 * returns becomes the whole reply.
	 */
	public void setAPCDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		ADSSPResourceBundle		rb				= ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			JSONObject requestObj = new JSONObject(request.getParameter("APC_SETTINGS_DETAILS"));

			// POLICY_NAME is not in the name map, so the renaming leaves it unchanged.
			requestObj.put("POLICY_NAME", request.getParameter("POLICY_NAME"));
			setRequestData(requestObj);

			responseObj = AdvancedPolicyHandler.setAPCDetails(requestObj, rb);

		}
		catch (Exception ex)
		{   
			ex.printStackTrace();
			responseObj.put("eSTATUS",rb.getString("adssp.common.text.unexpected_error"));
		}

		CommonUtil.setResponseJSON(response, responseObj.toString());  

	}

	/**
	 * Fills the shared parts of a policy page reply, writing into responseObj in place. An
	 * exception part way through is printed and swallowed, so the caller sends whatever was added
	 * before it. Only a false isPolicyUpdated adds POLICY_ID, the policy's domain props and its
	 * layout id.
	 */
	private static void setResponse(HttpServletRequest request, JSONObject responseObj,Boolean isPolicyUpdated,Long policyId)
	{
		try
		{
			ADSSPResourceBundle		rb				= ResourceBundleMgr.getInstance().getBundle(request);
			responseObj.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());
			JSONObject navigationDetails = com.calvodex.adssp.server.util.CommonUtil.getDefaultNavigationDetails();
			// Navigation and search sent by the client replace the defaults. Malformed JSON in
			// either one throws and skips all later steps.
			if(request.getParameter("NAVIGATION_DETAILS")!=null)
			{
				navigationDetails  = new JSONObject(request .getParameter("NAVIGATION_DETAILS"));
			}
			JSONObject searchDetails  = new JSONObject();
			if(request.getParameter("SEARCH_DETAILS")!=null)
			{
				searchDetails  = new JSONObject( request.getParameter("SEARCH_DETAILS"));
			}
			responseObj.put("POLICY_DETAILS", PolicyHandler.getPolicyDetails(navigationDetails, searchDetails,rb));
			Boolean sortAllowed                    = PolicyHandler.isSortAllowed();
			responseObj.put("IS_SORT_ALLOWED", sortAllowed);
			responseObj.put("NAVIGATION_DETAILS",navigationDetails);
			// The domain selector data is sent with inheritance off. org.json's lenient parser
			// accepts the single-quoted values in this literal.
			responseObj.put("SEL_DOMAIN_DATA", new JSONObject("{\"DOMAIN_NAME\":'',\"OBJECT_GUID\":'',\"DONT_INHERIT_OUS\":false}"));

			// The layouts become an id-to-name map. defaultLayoutId ends up as the first non-zero
			// LAYOUT_ID in HashMap iteration order, which is unsorted; for ids read as 4 then 2,
			// it is 4.
			HashMap 			suLayouts 		= LayoutHandler.getLayouts();
			JSONObject 			suLayoutObj 	= new JSONObject();
			Long defaultLayoutId 	= 0L;
			Iterator    it          			    = suLayouts.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry mapElement = (Map.Entry)it.next();
				JSONObject obj = (JSONObject)mapElement.getValue();
				suLayoutObj.put(obj.getString("LAYOUT_ID"), obj.getString("LAYOUT_NAME"));
				if(defaultLayoutId == 0L)
				{
					defaultLayoutId = obj.getLong("LAYOUT_ID");
				}
			}

			responseObj.put("SU_LAYOUTS", suLayoutObj);

			if(!isPolicyUpdated) //For specific Policy
			{
				responseObj.put("POLICY_ID",policyId);
				PolicyHandler.getDomainPolicyProps(policyId, responseObj, "DISTINGUISHED_NAME", "OBJECT_GUID", rb);

				Long layoutID = LayoutHandler.getLayoutID(policyId);
				// A stored layout id of 0 falls back to the default found above. With layouts read
				// as 4 then 2, a policy with 0 gets 4.
				responseObj.put("POLICY_SU_LAYOUT_ID", layoutID == 0L ? defaultLayoutId :layoutID); //To set the default Layout
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Copies every key of serverDataObj into responseObj, renaming through the name map, and
	 * unmapped keys keep their names. For example, {"MAX_ATTEMPTS":5,"POLICY_ID":3} becomes
	 * {"MBA":5,"POLICY_ID":3}. A key already in responseObj with the same name is overwritten.
	 */
	private static void setClientData(JSONObject serverDataObj, JSONObject responseObj)
	{
		JSONObject clientVsDBColName = getClientVsDBColName();

		try
		{
			for(Iterator<String> keys = serverDataObj.keys();keys.hasNext();)
			{
				String key = keys.next();
				responseObj.put(clientVsDBColName.optString(key,key), serverDataObj.get(key)); 
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reverses setClientData inside requestObj: the short client key is renamed back to its long
	 * key, for example MBA to MAX_ATTEMPTS. A mapped short key that is missing is skipped, and the
	 * others are still renamed.
	 */
	private static void setRequestData(JSONObject requestObj)
	{
		JSONObject clientVsDBColName = getClientVsDBColName();

		try
		{
			for(Iterator<String> keys = clientVsDBColName.keys();keys.hasNext();)
			{
				String key = keys.next();
				// The value is read under the short key before that key is removed. In the reverse
				// order it would be lost.
				requestObj.putOpt(key, requestObj.opt(clientVsDBColName.getString(key))); 
				requestObj.remove(clientVsDBColName.getString(key));
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh map on each call, with 26 pairs from long name to short client name. Both
	 * directions use it, so adding a pair changes what clients send and receive. Each short name
	 * must differ from every long name, or setRequestData could remove a value it has just
	 * restored.
	 */
	private static JSONObject getClientVsDBColName()
	{
		JSONObject clientVsDBColName = new JSONObject();

		try
		{
			clientVsDBColName.put("MAX_ATTEMPTS", "MBA");
			clientVsDBColName.put("RESET_ATTEMPTS", "RBA");
			clientVsDBColName.put("BLOCKING_DURATION", "BD");
			clientVsDBColName.put("PREVENT_RU", "PRU");
			clientVsDBColName.put("PREVENT_RP_LIMIT", "PRP_LIMIT");
			clientVsDBColName.put("PREVENT_RP_DAYS", "PRP_DAYS");
			clientVsDBColName.put("PREVENT_UA_LIMIT", "PUA_LIMIT");
			clientVsDBColName.put("PREVENT_UA_DAYS", "PUA_DAYS");
			clientVsDBColName.put("UA_WHILE_RP", "UA_DURING_RP");
			clientVsDBColName.put("CHANGE_PWD_NEXT_LOGON", "CPNL");
			clientVsDBColName.put("SESSION_EXPIRY", "RPUA_IDLE_STATUS");
			clientVsDBColName.put("SESSION_EXPIRY_TIME", "RPUA_IDLE_TIME");
			clientVsDBColName.put("SEND_AUTO_GEN_PWD", "SEND_AGP");
			clientVsDBColName.put("PREVENT_COPY_PASTE", "PREVENT_CP");
			clientVsDBColName.put("ENABLE_RETRY","RETRY_RESET");
			clientVsDBColName.put("PASSWORD_STRENGTH", "ENABLE_PSA");
			clientVsDBColName.put("ENFORCE_PWD_HIS", "ENABLE_PASS_HIS");
			clientVsDBColName.put("ONLY_PWD_EXPIRED", "ONLY_PASS_EXP");
			clientVsDBColName.put("HIDE_OLD_PWD", "HIDE_OLD_PASS");
			clientVsDBColName.put("HIDE_PERSONALIZE", "HIDE_PERSONALIZE_LINK");
			clientVsDBColName.put("HIDE_LINK_ACCOUNTS", "ENABLE_FORCE_SYNC");
			clientVsDBColName.put("MAKE_AD_OPTIONAL","SET_AD_AS_OPTIONAL");
			clientVsDBColName.put("PWD_SYNC_ON_SUCCESS","SYNC_PWD_ON_AD_SUCC");
			clientVsDBColName.put("UNLOCK_SYNC_ON_SUCCESS","SYNC_UNLOCK_ON_AD_SUCC");
			clientVsDBColName.put("HIDE_APPLICATION_TAB", "HIDE_APP_TAB_FOR_EU");
			clientVsDBColName.put("CHANGE_PWD_AFTER_ARP", "ENABLE_CHNE_PWD_ARP");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return clientVsDBColName;
	}
}
