/*
 * Loads a signed-in user's directory attributes for a self-service profile page, fills the
 * layout's fields from them, and applies the user's edits to the directory or to a workflow
 * request. On a save, doSelfUpdate compares submitted values with the CLONE_BEAN session snapshot,
 * adds rule-driven changes, normalizes and vets them, then writes them or files a request. It then
 * reloads attributes into a fresh property object, stored as SU_BEAN with a JSON copy as
 * CLONE_BEAN. A page load must precede saves and photo calls, since it stores updateDN, objGuid,
 * photoAttrib, CLONE_BEAN and, through processFields, MANAGER_CONTAINERS in the session.
 */
package com.calvodex.adssp.server.selfservice.layout;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.mfa.authenticators.ADQuestionsAuthenticator;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.UserAttributeHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.usermanagement.AddUserClientUtil;
import com.calvodex.adssp.server.usermanagement.UserMgmtUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.ExchangeUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.adssp.server.workflow.WorkFlowRequestHandler;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfUpdateHandler
{
	private static Logger logger = Logger.getLogger(SelfUpdateHandler.class.getName());
	
	
	/**
	 * Comparison operators for modification-rule conditions. updateModificationRuleProps
	 * upper-cases a condition's RELATIONAL_OPERATOR string and resolves it with valueOf, so
	 * "starts_with" maps to STARTS_WITH and an unknown name throws IllegalArgumentException.
	 * checkModificationRule then evaluates the chosen constant.
	 */
	public static enum RELATIONAL_OPERATORS
	{
		EQUALS,
		NOT_EQUALS,
		CONTAINS,
		NOT_CONTAINS,
		STARTS_WITH,
		ENDS_WITH,
		EMPTY,
		NOT_EMPTY;
	}
	/**
	 * Handles one self-service page request. When IS_UPDATE is present, it first applies the
	 * submitted edits. Whenever ACTION_TEXT holds ids, it reloads the user's attributes, rebuilds
	 * the session beans and fills responseObject with field values, photo data, side-panel data
	 * and status keys (eSTATUS for errors, sSTATUS for success). It requires the session
	 * attributes ADMP_SESSION_LOGIN_ID and ADMP_AAA_DETAILS, the latter holding LAYOUTDETAILS with
	 * nonCustomFields, fields and rules.
	 */
	public static void doSelfUpdate(Long policyId, HttpSession session, JSONObject requestObject,JSONObject responseObject)throws Exception
	{
		// The bundle is chosen from the request and used for every localized status text in this
		// method.
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		
		// Both maps are filled during the reload. The first maps each macro attribute name to its
		// current value, and the second maps MODIFY_ID to the attribute name for attributes
		// referenced as %macro% in rule values. Both go into the bean, so the next save can expand
		// macros from them.
		JSONObject macroLdapVsValue = new JSONObject();
		JSONObject macroIdVsLdap = new JSONObject();
		// Custom attribute data types, keyed by lower-cased LDAP name; the reload uses them to
		// format DATETIME and BOOLEAN values.
		Hashtable customAttribDataTypeMap = ReportAttributeHandler.getCustomAttributesDataType();
		// These are appended to the queried attribute list, because the reload reads
		// distinguishedName, objectGUID and the SID from the result whatever fields the layout
		// shows.
		String[] uniqueLdap = {"objectSID","distinguishedName","objectGUID"};
		
		// The policy's workflow setting decides whether a save writes directly or creates a
		// request, and whether the pending request count is sent.
		boolean isWorkflowEnabled = WorkflowConfigHandler.isSUWorkflowEnabled(policyId);
        String domainName = AuthUtil.getUserCredential().getDomainName();
        String loginName = AuthUtil.getUserCredential().getLoginName();
        Long userLoginId  = AuthUtil.getUserCredential().getLoginId();
        // A fixed value passed as the userId argument to the ADHandler and UserAttributeHandler
        // calls below that take one.
        Long userId = 1L;
        // The credential's domain name is looked up and replaced by the DOMAIN_NAME stored for
        // that domain. The same Properties also supply the naming context for the directory write
        // and, later, the flags for the attribute reload.
        Properties properties=DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
        domainName = properties.getProperty("DOMAIN_NAME");
        String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");

        Hashtable aaaDetails = (Hashtable)session.getAttribute("ADMP_AAA_DETAILS");
		// Action ids from the session's AAA details. When ACTION_TEXT is absent, the whole
		// save-and-reload block is skipped and only the trailing response keys are written.
		Long ids[] = (Long[])aaaDetails.get("ACTION_TEXT");
		
		JSONObject layoutDetails = (JSONObject)aaaDetails.get("LAYOUTDETAILS");
		JSONObject nonCustomFields = layoutDetails.getJSONObject("nonCustomFields");
		
		// The presence of the READ_ONLY_LAYOUT key alone marks the layout read-only; its value is
		// not inspected. A read-only layout rejects saves and turns FORCE_UPDATE off in the
		// response.
		boolean isReadOnlyLayout = nonCustomFields.has(String.valueOf(SULayoutHandler.READ_ONLY_LAYOUT));
		
		// The list is put into the session before it is filled. The same reference is later passed
		// to the UserAttributeHandler calls, so anything they add is visible through
		// userCreationGroupList.
		ArrayList primaryGroupList = new ArrayList();
		session.setAttribute("userCreationGroupList", primaryGroupList);

		JSONObject suSessionProp = new JSONObject();
		
		Long layoutId = null;
		if(ids!=null)
		{
			// The layout id is used only to tag the entries built by getUpdatedAttributes.
			layoutId = SULayoutHandler.getLayoutID(policyId);
			
			if(requestObject.has("IS_UPDATE"))
			{
				// A read-only layout rejects the save before anything is compared, and returns
				// without reloading.
				if(isReadOnlyLayout){
					responseObject.put("eSTATUS", "adssp.selfservice.selfupdate.update.no_permission");
	                return;
				}
				// Snapshot of the property bean from the previous page load. It is the baseline
				// for comparing submitted values, and it supplies MACRO_LDAP_VS_VALUE for rule
				// macros.
				JSONObject bmBean = (JSONObject)session.getAttribute("CLONE_BEAN");
	
	            String updateDN = (String) session.getAttribute("updateDN");
	            // The DN stored by the previous load is LDAP-escaped before it goes to
	            // getUpdatedValues and to the error-message lookup.
	            updateDN = StringUtil.ldapEscape(updateDN);

	            // FIELD_DETAILS arrives as a JSON string keyed by attribute action id. Each entry
	            // carries FIELD_VALUE and ATTRIB_ACTION_NAME; a country entry also carries the
	            // general properties compared alongside it.
	            JSONObject fieldDetails = new JSONObject(requestObject.optString("FIELD_DETAILS"));
	           
	            // The order matters. The user's own changes are gathered first, so rules can skip
	            // ids the user edited and can read their raw values. setProperties runs last, so
	            // rule-added entries get the same normalization before anything is checked or
	            // written.
	            ArrayList<Hashtable> propertiesToBeUpdated = getUpdatedValues(fieldDetails,bmBean,updateDN,policyId,domainName,ids);
	            Properties props = new Properties();
	            // setProperties reads domainDNS to complete a userPrincipalName that has no '@'.
	            props.put("domainDNS", properties.get("DOMAIN_DNS_NAME"));
	           
	            updateModificationRuleProps(propertiesToBeUpdated, bmBean, layoutDetails.optJSONArray("rules"), fieldDetails);
	            
	            setProperties(propertiesToBeUpdated, props);
	            // An empty list after comparison and rules means nothing changed, and the user
	            // gets the edit-before-save error.
	            if(!propertiesToBeUpdated.isEmpty())
	            {
	            	boolean isError = false;
	            	// Validation pass. The first non-modifiable attribute or bad boolean value
	            	// stops the loop and blocks the write. A disallowed manager is only dropped
	            	// from the list, and the remaining changes still go ahead.
	            	loop:
		            for (int i=0; i<propertiesToBeUpdated.size(); i++)
		            {
		                Hashtable prop = propertiesToBeUpdated.get(i);
		                if(!ReportAttributeHandler.isAttributeModifiable((String)prop.get("ATTRIB_LDAP_NAME")))
		                {
		                	isError = true;
		                	responseObject.put("eSTATUS", rb.getString("adssp.config.su.custom_attrib_cant_modify"));
		                    break loop;
		                }
		                else if(prop.get("DATA_HANDLER_TYPE")== ReportAttributeHandler.BOOLEAN_DATA_HANDLER 
		                		&& !((String)prop.get("ATTRIB_VALUE")).equalsIgnoreCase("true") 
		                		&& !((String)prop.get("ATTRIB_VALUE")).equalsIgnoreCase("false") 
		                		&& !prop.get("ATTRIB_VALUE").equals("")){
		                	// Reached when a boolean-handled attribute carries anything other than
		                	// true, false (in any case) or an empty value. For example, "yes"
		                	// stops the whole save with the constraint-violation status.
		                	isError = true;
		                	responseObject.put("eSTATUS", rb.getString("adssp.error.native.self_update.constraint_violation"));
		                	break loop;
		                }
		                // Manager values are restricted only when the session holds a non-empty
		                // MANAGER_CONTAINERS object, which processFields stores on a previous
		                // render.
		                if("manager".equalsIgnoreCase((String)prop.get("ATTRIB_LDAP_NAME")))
						{
		                	if(session.getAttribute("MANAGER_CONTAINERS")!=null && ((JSONObject)session.getAttribute("MANAGER_CONTAINERS")).length() > 0){
		                		boolean isManagerAllowed = false;
		   						// Walks the fields as nested arrays of arrays of field objects. A
		   						// field with ATTRIB_ACTION_ID "1213" allows the value outright
		   						// unless its FIELD_ID is "6"; in that case only a value equal to
		   						// its DEFAULT_VALUE passes. The break leaves only the innermost
		   						// loop, but the flag stays true.
		   						JSONArray fields = layoutDetails.getJSONArray("fields");
		   						for(int fieldsIndex = 0;fieldsIndex<fields.length();fieldsIndex++)
		   						{
		   							JSONArray groups = fields.getJSONArray(fieldsIndex);
		   							for(int groupsIndex = 0 ;groupsIndex<groups.length();groupsIndex++)
		   							{
		   								JSONArray sections = groups.getJSONArray(groupsIndex);
		   								for(int sectionIndex = 0 ;sectionIndex<sections.length();sectionIndex++)
		   								{
		   									JSONObject fieldDetail = sections.getJSONObject(sectionIndex);
		   									if(("1213".equals(fieldDetail.getString("ATTRIB_ACTION_ID")))
		   											&& (!"6".equals(fieldDetail.getString("FIELD_ID")) ||
		   													(fieldDetail.has("DEFAULT_VALUE") && fieldDetail.getString("DEFAULT_VALUE")!=null && fieldDetail.getString("DEFAULT_VALUE").equals(prop.get("ATTRIB_VALUE")))))
		   									{
		   										isManagerAllowed = true;
		   										break;
		   									}
		   								}
		   							}
		   						}
			                	// Otherwise, each forest domain is searched for a user whose
			                	// DN_STRING matches the submitted value, limited to the OU and
			                	// group GUIDs configured for that domain. The labelled break ends
			                	// the search at the first hit.
			                	managerCheck:
			                		if(!isManagerAllowed){
				                    	JSONObject managerContainers = (JSONObject)session.getAttribute("MANAGER_CONTAINERS");
										String rootDomainNamingcontext = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "ROOT_DOMAIN_NAMING_CONTEXT");
										ArrayList<Properties> domainList = DomainHandler.getForestDomains(rootDomainNamingcontext, 1L);
										for(Properties domainProp: domainList){
											String domName = domainProp.get("DOMAIN_NAME").toString();
											ArrayList<String> ouGuidList = new ArrayList<String>();
											ArrayList<String> grpGuidList = new ArrayList<String>();
											// A domain missing from the configuration, or one
											// configured with the domain-object type key, leaves
											// both GUID lists empty for its search.
											if(managerContainers.has(domName) && !managerContainers.getJSONObject(domName).has(SULayoutHandler.DOMAIN_OBJECT_TYPE_ID.toString())){
												JSONArray ouObj = (JSONArray)managerContainers.getJSONObject(domName).get(SULayoutHandler.OU_OBJECT_TYPE_ID.toString());
												for(int o = 0; o<ouObj.length(); o++){
													ouGuidList.add(((JSONObject)ouObj.get(o)).getString("OBJECT_GUID"));
												}
												grpGuidList = CommonUtil.jsonArrayToArrayList((JSONArray)managerContainers.getJSONObject(domName).get(SULayoutHandler.GROUP_OBJECT_TYPE_ID.toString()));
											}
											Hashtable queryData = new Hashtable();
											String[] searchColumns = {"DN_STRING"};
											queryData.put("SEARCH_STRING",prop.get("ATTRIB_VALUE"));
											queryData.put("DOMAIN_NAME",domName);
											queryData.put("SEARCH_COLUMNS",searchColumns);
											queryData.put("OU_GUID_LIST",ouGuidList);
											queryData.put("GROUP_GUID_LIST",grpGuidList);
											ArrayList objectList = UserUtil.getUsersList(queryData);
											if(objectList.size()!=0){
												isManagerAllowed = true;
												break managerCheck;
											}
			                    		}
			                    	}
			                	if(!isManagerAllowed)
			                	{
		    						logger.log(Level.WARNING,"manager["+prop.get("ATTRIB_VALUE")+"] is not from the allowed container list");
			                		// Removing at i shifts the next entry into slot i, so i is
			                		// decremented to avoid skipping it. For example, with
			                		// [manager, title], manager is removed and title is checked at
			                		// index 0 on the next pass.
			                		propertiesToBeUpdated.remove(i);
		    						i--;
			                	}
		                	}
		                }
		            }
		            
		            // LDAP filter that makes the directory write target the signed-in user by
		            // sAMAccountName.
		            String searchString =  "(&(objectClass=user)(objectCategory=user)(sAMAccountName="+loginName+"))";

                	ArrayList emptyList = new ArrayList();
		            if(!isError)
		            {
		            	// The checks run in order, and the first that applies decides the outcome:
		            	// an MSSQL backend without its module licence, changes that would break
		            	// MFA enrollment, workflow routing, and finally the direct write.
		            	if ( DBUtil.isMSSQL() && !LicenseManager.getInstance().isModuleLicensed("MSSQL") )
		        		{
		        			String license_Type = LicenseManager.getInstance().getLicenseType();
		        			// License type "F" gets the expired-licence key; any other type gets
		        			// the upgrade key.
		        			responseObject.put("eSTATUS",license_Type.equals("F")?"adssp.layout.component.text.license_expried_contact_admin":"adssp.layout.domainuserpage.text.licence_upgrade_prof_mssql_support");
		        		}
		            	else if(isEnrollmentProfileAffected(propertiesToBeUpdated,session))
		            	{
		            		logger.log(Level.INFO,"Cannot update data due to enrollment profile");
		            		logger.log(Level.INFO,propertiesToBeUpdated.toString());
		            		responseObject.put("eSTATUS",rb.getString("adssp.error.self_update.enrollment.configuration_violation"));
		            	}
		            	else if(isWorkflowEnabled){
		            		// With workflow on, the changes go into a request instead of the
		            		// directory. This branch produces no audit entry, no notification and
		            		// no UPDATED_ATTRIBUTES.
		            		JSONObject wfStatus =  WorkFlowRequestHandler.createSUWorkflowRequest(loginId,policyId,propertiesToBeUpdated,rb);
		            		String statusMessage ;
		            		if(wfStatus.optString("STATUS").equalsIgnoreCase("SUCCESS")){
		            			statusMessage = rb.getString("adssp.domain_user.my_info.update_prop.workflow_request_creation_success_details");
		            			responseObject.put("sSTATUS", statusMessage);
		            		}
		            		else if(wfStatus.getString("STATUS").equalsIgnoreCase("NO_UPDATE")){
		            			responseObject.put("eSTATUS", rb.getString("adssp.domain_user.my_info.update_prop.edit_before_save"));
		            		}
		            		else{
		            			responseObject.put("eSTATUS", rb.getString(wfStatus.getString("STATUS_MESSAGE")));
		            		}
		            	}
		            	else
		            	{
			                // Direct write: the user is found with searchString under
			                // defaultNamingContext and the prepared entries are applied. The four
			                // empty lists fill the method's remaining list arguments.
			                NativeError error = ADHandler.searchAndModifyUser(domainName,userId,defaultNamingContext,searchString,null,propertiesToBeUpdated,emptyList,emptyList,emptyList,emptyList);
			                // Converts the native result into Properties. Its STATUS_MESSAGE,
			                // CREATION_STATUS and CREATION_MESSAGE entries are read below, with
			                // the success text passed in for the successful case.
			                Properties prop = SelfServiceUtil.getSingleUserErrorMessage(domainName,searchString,loginName,updateDN,error,rb.getString("adssp.domain_user.my_info.update_prop.success_update"));
			                logger.log(Level.INFO,"after getSingleUserErrorMessage : "+prop);
			                // Returns the first non-success ERROR_MESSAGE from CREATION_MESSAGE,
			                // or the common success key when there is none. statusCode follows
			                // this result for the audit.
			                String errorMessage = getErrorMessage(prop,rb);
							Integer statusCode = 1;
							// Built before the status checks, because both the audited response
							// and the success notification use this list.
							JSONArray updatedAttr = getUpdatedAttributes(layoutId,domainName,propertiesToBeUpdated,requestObject);
				            if(!errorMessage.equalsIgnoreCase("adssp.common.text.success")){
				            	statusCode = 0;
								// The useradmin variant of the set-attribute error is reported
								// under the general set-attribute key.
								if(errorMessage.equalsIgnoreCase("adssp.error.native.useradmin.set_attribute")){
									errorMessage = "adssp.error.native.set_attribute";
								}
								if(!prop.contains("STATUS_MESSAGE")){
									prop.put("STATUS_MESSAGE",errorMessage);
								}
				            }else{
				            	// A successful write sets the forced-update flag to "false", so
				            	// the response's FORCE_UPDATE turns false.
				            	session.setAttribute("FORCE_UPDATE", "false");
				            }
				            // A constraint violation is detected as a substring of STATUS_MESSAGE.
				            // It forces the audit status to failure, with the localized violation
				            // text as the message.
				            if(((String)prop.get("STATUS_MESSAGE")).contains(rb.getString("adssp.error.native.self_update.constraint_violation"))){
								statusCode = 0;
								errorMessage = rb.getString("adssp.error.native.self_update.constraint_violation");
				            }
				            // Saves that ended with the edit-before-save message are not audited
				            // and get no UPDATED_ATTRIBUTES.
				            if(!((String)prop.get("STATUS_MESSAGE")).contains(rb.getString("adssp.domain_user.my_info.update_prop.edit_before_save")) && !isWorkflowEnabled)
				            {
				            	responseObject.put("UPDATED_ATTRIBUTES", updatedAttr);
				            	SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.self_update", statusCode, errorMessage);
				            }
							
							// May set eSTATUS from the first CREATION_MESSAGE entry; a success
							// below then adds sSTATUS alongside it.
							setStatusMessage(responseObject,prop);
							
							// Success is reported, and self-update notifications are sent, only
							// when the success message coincides with CREATION_STATUS SUCCESS.
							if(prop.get("STATUS_MESSAGE").equals(rb.getString("adssp.domain_user.my_info.update_prop.success_update")) && prop.get("CREATION_STATUS").equals("SUCCESS"))
							{
								responseObject.put("sSTATUS", prop.get("STATUS_MESSAGE"));
								
								sendSelfUpdateNotification(requestObject,domainName,loginName,policyId,updatedAttr);
								
							}
		            	}
		            }
	            }
	            else
	            {
	            	responseObject.put("eSTATUS",rb.getString("adssp.domain_user.my_info.update_prop.edit_before_save"));
	            }
			}
			 
			// The reload starts here, after any save, so the page shows the values now in the
			// directory. Every list key of the bean is reset first.
			initSessionProps(suSessionProp);
			
			ArrayList<Long>actionList = new ArrayList<Long>();

			// Mutable copy of the ids; it is pruned and extended below to decide which attributes
			// to query.
			for (int i=0; i<ids.length; i++)
			{
				actionList.add(ids[i]);
			}
			
			// When id 1201 is among the ids, the can't-change-password check runs. A true result
			// puts USER_CANT_CHANGE_PWD and USER_FLAGS 64 into the bean.
			if(actionList.contains(1201L))
			{
				boolean userCannotChangePassword = ADHandler.checkCantChangePassword(domainName,userId,loginName);
				if(userCannotChangePassword)
				{
					suSessionProp.put("USER_CANT_CHANGE_PWD",userCannotChangePassword);
					suSessionProp.put("USER_FLAGS",new Integer(64));
				}
			}
			
			// Drops every id listed in UserMgmtUtil.unMatchColumn from the query list. colArray is
			// a Long, so remove(Object) is called and removes that value rather than an index.
			for(Long[] unMatchColumns : UserMgmtUtil.unMatchColumn){
				for(Long colArray : unMatchColumns){
					if(actionList.contains(colArray)){
						actionList.remove(colArray);
					}
				}
			}
			
			// Each enabled rule adds its target ids, so those attributes are loaded even when the
			// layout lacks them. Its %macro% references are collected for a value lookup. Disabled
			// rules contribute nothing.
			ArrayList<String> macroLdapList = new ArrayList<String>();
			JSONArray modificationRules = (JSONArray)layoutDetails.get("rules");
			for(int j = 0; j<modificationRules.length(); j++){
				JSONObject ruleDetails = modificationRules.getJSONObject(j);
				if(ruleDetails.getBoolean("IS_ENABLED")){
					JSONArray modifyList = ruleDetails.getJSONArray("MODIFY");
					for(int i = 0;i<modifyList.length();i++){
						JSONObject modifyDetails = modifyList.getJSONObject(i);
						if(!actionList.contains(modifyDetails.getLong("ATTRIB_ACTION_ID"))){
							actionList.add(modifyDetails.getLong("ATTRIB_ACTION_ID"));
						}
						String attribActionValue = modifyDetails.getString("ATTRIB_ACTION_VALUE");
						if(attribActionValue !=null && attribActionValue.contains("%")){
							ArrayList<String> macroList = StringUtil.getMacrosFromString(attribActionValue);
							for(String macro : macroList){
								// Strips the percent signs; for example, "%title%" becomes
								// "title".
								String ldap = macro.replaceAll("%", "");
								macroLdapList.add(ldap);
							}
						}
					}
				}
			}

			ArrayList<String> attrList = new ArrayList<String>();
			// Attribute metadata (LDAP name, column name, ATTRIB_ID, MODIFY_ID, RELATIONAL_TYPE,
			// display name) for each id. This list drives both the query and the value routing
			// below.
			ArrayList<Hashtable> userList = UserUtil.getAttributeDetailsForActionIds(actionList);
			
			for(Hashtable hash: userList){
				String ldapName = (String)hash.get("ATTRIB_LDAP_NAME");
				if(macroLdapList.contains(ldapName)){
					macroIdVsLdap.put(hash.get("MODIFY_ID").toString(), ldapName);
				}
				attrList.add(ldapName);
			}
			for(String ldapNames : uniqueLdap){
				if(!attrList.contains(ldapNames)){
					attrList.add(ldapNames);
				}
			}
			// removeAll followed by addAll moves macro attributes to the end and drops their
			// earlier copies. For example, [mail, title, objectSID] with macros [title] becomes
			// [mail, objectSID, title].
			attrList.removeAll(macroLdapList);
			attrList.addAll(macroLdapList);
			logger.log(Level.INFO,"To Be Queried Attr List : "+attrList + " : POLICY ID : "+ policyId );
			
			// NEED_DN and REAL_TIME reach getObjValList through the domain Properties. The same
			// object later goes to modifyGeneralValuedAttributes with these keys still set.
			properties.put("NEED_DN","true");
			properties.put("REAL_TIME", true);
			Properties userDetails = UserUtil.getObjValList(loginName,properties,attrList);
			
			// Each macro attribute maps to its first value, or to "" when the user has none.
			for(String ldapName : macroLdapList){
				String ldapValue = ""; 
				if(userDetails.get(ldapName)!=null){
					ldapValue = (String) ((ArrayList)userDetails.get(ldapName)).get(0);
				}
				macroLdapVsValue.put(ldapName,ldapValue);
			}
			
			// Saved in the bean, so the next save's rule macros use the values as loaded here.
			suSessionProp.put("MACRO_LDAP_VS_VALUE", macroLdapVsValue);
			suSessionProp.put("MACRO_ID_VS_LDAP", macroIdVsLdap);
			
			// Without a distinguishedName in the result, nothing is stored for the user and the
			// else branch reports an error.
			if(userDetails!=null && userDetails.get("distinguishedName")!=null)
			{
				
				String  distinguishedName = (String) ((ArrayList)userDetails.get("distinguishedName")).get(0);
				
				ArrayList tslist = new ArrayList();
				tslist.add("TerminalService");
				
				// The GUID as returned is kept in the session and used to name photo files. The
				// terminal-services lookup receives a copy with its first and last characters
				// removed.
				String guid  = (String) ((ArrayList)userDetails.get("objectGUID")).get(0);
				String userObjGuid = guid;
				session.setAttribute("objGuid",userObjGuid);
				guid = guid.substring(1,guid.length()-1);
				
				// Terminal-services values are fetched only when checkAuthorization accepts ids
				// against these four action ids. They are merged into userDetails, so TS_ columns
				// read them like other attributes.
				long[] actionIds = {1911L, 1912L, 1913L, 1914L};
				boolean checkTerminal = SelfServiceUtil.checkAuthorization(ids, actionIds);
				if(checkTerminal)
				{
					Properties tsDetails = ADHandler.getUserTerminalObjects(domainName,userId,guid,tslist);
					
					if(tsDetails!=null && !tsDetails.isEmpty())
					{
						userDetails.putAll((Properties)tsDetails.get("TerminalService"));
					}
				}
				
				// Stored for the next save request and for the photo handlers.
				session.setAttribute("updateDN",distinguishedName);
				// The SID may come back under either spelling; objectSid is tried first.
				ArrayList objectList = (ArrayList) userDetails.get("objectSid"); 
				if(objectList == null)
				{
					objectList = (ArrayList) userDetails.get("objectSID");
				}
	
				String objectSID = (String)objectList.get(0);
				
				session.setAttribute("objectSID", objectSID);
				logger.log(Level.INFO,"Property Values are : " + userDetails);
				// Stays "no" unless the first pass below finds an alias with either a target
				// address or a mailbox store.
				String mailEnabled = "no";
				String mailNickName=null,targetAddress=null,homeMDB=null;
				

				// The first pass over the attributes only picks out the Exchange alias, target
				// address and mailbox store, because mailEnabled must be known before the values
				// are routed in the second pass.
				for(Hashtable hash: userList){
					String column = (String)hash.get("ATTRIB_COLUMN_NAME");
					if(!column.startsWith("TS_")){
						ArrayList<String> valueList = (ArrayList) userDetails.get((String)hash.get("ATTRIB_LDAP_NAME"));
						if(valueList!=null && !valueList.isEmpty()){
							if(column.equals("MAIL_ALIAS") || column.equals("ME_MAIL_ALIAS"))
							{
								mailNickName = valueList.get(0);
							}
							else if(column.equals("TARGET_ADDRESS"))
							{
								targetAddress = valueList.get(0);
							}
							else if(column.equals("MAIL_BOX_STORE"))
							{
								homeMDB = valueList.get(0);
							}
						}
					}
				}
				
				// An alias with a target address gives "mail", which takes precedence over an
				// alias with a mailbox store ("mailBox").
				if(mailNickName!=null && targetAddress!=null){
					mailEnabled = "mail";
				}
				else if(mailNickName!=null && homeMDB!=null){
					mailEnabled = "mailBox";	
				}
				
				suSessionProp.put("mailEnabled",mailEnabled);
				logger.log(Level.INFO,"Mail Enabled Action : " + mailEnabled);
				ArrayList customNameList = new ArrayList();
				ArrayList customValueList = new ArrayList();
				Hashtable customIDVsValue = new Hashtable();
				// The second pass routes each value by kind. ATTRIB_ID above 1500 goes to the
				// custom-attribute arrays, RELATIONAL_TYPE 1 goes to the multi-valued handler, and
				// TS_ columns and everything else go to the single-valued handler.
				for(Hashtable hash: userList){
					String column  = (String)hash.get("ATTRIB_COLUMN_NAME");
					String displayName = (String)hash.get("ATTRIB_DISP_NAME"); 
					Integer attribId = (Integer) hash.get("ATTRIB_ID");
					Long attActionId = (Long) hash.get("MODIFY_ID");
					String attrLDAPname = (String)hash.get("ATTRIB_LDAP_NAME");

					// Identity columns were already stored in the session above and carry no
					// editable value.
					if(column.equalsIgnoreCase("DISTINGUISHED_NAME") || column.equalsIgnoreCase("OBJECT_GUID") || column.equals("SID_STRING"))
					{
						continue;
					}
					Integer relationalType = (Integer)hash.get("RELATIONAL_TYPE");
					Object value = "-";
					ArrayList<String> valueList = null;
					
					if(attribId > 1500){
						valueList = (ArrayList)userDetails.get( (String)hash.get("ATTRIB_LDAP_NAME"));
						String mgmtType = "userModify";
						// Custom values are recorded only when getModifyStatus returns false for
						// this column's userModify action.
						boolean hideStatus = SelfServiceUtil.getModifyStatus(true, ids, UserMgmtUtil.getActionId(column,mgmtType),mgmtType);
						if(!hideStatus)
						{
							if(valueList!=null && !valueList.isEmpty()){
								// Data types are looked up by lower-cased LDAP name. A DATETIME
								// attribute keeps its raw first value, which processFields formats
								// later.
								if("DATETIME".equals(customAttribDataTypeMap.get(attrLDAPname.toLowerCase()))){
									value = valueList.get(0);
									if(value == null)
									{
										value="";
									}
								}else if("BOOLEAN".equals(customAttribDataTypeMap.get(attrLDAPname.toLowerCase()))){
									List<String> tmpList = new ArrayList<String>();
									String tempLDAPValue =null;
									for(int i =0;i<valueList.size();i++){
										tempLDAPValue = valueList.get(i);
										// Maps each value: "0" or false becomes FALSE, "1" or true
										// becomes TRUE, and anything else becomes "" (the words
										// are matched case-insensitively). For example, ["1","x"]
										// becomes "TRUE, ".
										tmpList.add(tempLDAPValue.equals("0") || tempLDAPValue.equalsIgnoreCase("FALSE")?"FALSE":tempLDAPValue.equals("1") || tempLDAPValue.equalsIgnoreCase("TRUE")?"TRUE":"");
									}
									tempLDAPValue = tmpList.toString();
									value = tempLDAPValue.substring(1, tempLDAPValue.length() - 1);
								}else{
								// List.toString with the brackets cut off joins the values with ",
								// ", so [a, b] becomes "a, b". getUpdatedValues later splits this
								// stored value on a comma followed by optional spaces.
								String tempLDAPValue = valueList.toString();
								value = tempLDAPValue.substring(1, tempLDAPValue.length() - 1);
								}
							}
							else{
								// A custom attribute the user has no value for is still listed,
								// with "", so the page shows the field.
								value = "";
							}
							customNameList.add(displayName);
							customValueList.add(value.toString());
							// Keyed by MODIFY_ID as a string; processFields and getUpdatedValues
							// read it back through CUSTOM_ID_VS_VALUE.
							customIDVsValue.put(attActionId.toString(),value.toString());
						}
					}
					else if(relationalType.equals(1)){
						valueList = (ArrayList)userDetails.get( (String)hash.get("ATTRIB_LDAP_NAME"));
						UserAttributeHandler.modifyMultipleValuedAttributes(suSessionProp,domainName,userId,column,valueList,primaryGroupList,mailEnabled);
					}
					else if(column.startsWith("TS_"))
					{
                        // TS_ values come from the merged terminal-services properties. They are
                        // passed as stored, not as a list, and only when non-empty.
                        value = userDetails.get((String)hash.get("ATTRIB_LDAP_NAME"));
                        if(value!=null && !value.equals("")) {
                        	 UserAttributeHandler.modifySingleValuedAttributes(suSessionProp,domainName,column,value,mailEnabled);
                        }
					}
					else{
						valueList = (ArrayList)userDetails.get( (String)hash.get("ATTRIB_LDAP_NAME"));
						if(valueList!=null){
							// Single-valued attributes use only the first value. An absent
							// attribute gets no handler call.
							value = valueList.get(0);
							UserAttributeHandler.modifySingleValuedAttributes(suSessionProp,domainName,column,value,mailEnabled);
						}
					}
				}

				// Runs after the per-attribute pass, with the same domain Properties and group
				// list.
				UserAttributeHandler.modifyGeneralValuedAttributes(suSessionProp,domainName,userId,properties,primaryGroupList);	
				
				ArrayList mailServersList = new ArrayList();
				
				// As read below, index 0 of the result holds server names and index 1 holds their
				// DNs.
				mailServersList = ExchangeUtil.getExchangeServers(domainName);
				ArrayList mailBoxStoresList = new ArrayList();
				
				ArrayList mailServers = new ArrayList();
				ArrayList mailServerDNs = new ArrayList();
				ArrayList mailBoxStores = new ArrayList();
				ArrayList	mailBoxStoreDNs = new ArrayList();
				
				if(!mailServersList.isEmpty())
				{
					mailServers = (ArrayList)mailServersList.get(0);
					mailServerDNs = (ArrayList)mailServersList.get(1);
					
					if(!mailServerDNs.isEmpty())
					{
						String MAIL_SERVER = suSessionProp.optString("MAIL_SERVER");
						
						// With no server chosen yet ("0" or empty), the first server's DN is used
						// to list mailbox stores.
						if(MAIL_SERVER.equals("0") || MAIL_SERVER.equals("")){
							MAIL_SERVER = (String)mailServerDNs.get(0);
						}
						mailBoxStoresList = ExchangeUtil.getMailBoxStores(domainName,MAIL_SERVER);
					}
					else
					{
						// Placeholder option: a localized no-server label with value "0", which
						// the check above treats as no selection.
						mailServers = new ArrayList();
						mailServers.add(rb.getString("adssp.domain_user.my_info.update_prop.no_mail_server"));
						mailServerDNs = new ArrayList();
						mailServerDNs.add("0");
					}
				}
				// Mailbox stores fall back to the same kind of placeholder when no server was
				// found or the chosen server has no stores.
				if(mailBoxStoresList != null && !mailBoxStoresList.isEmpty())
				{
					mailBoxStores =  (ArrayList)mailBoxStoresList.get(0);
					mailBoxStoreDNs =  (ArrayList)mailBoxStoresList.get(1);
				}
				else
				{
					mailBoxStores = new ArrayList();
					mailBoxStores.add(rb.getString("adssp.domain_user.my_info.update_prop.no_mail_box_store"));
					mailBoxStoreDNs = new ArrayList();
					mailBoxStoreDNs.add("0");
				}
				
				String owaccess = suSessionProp.optString("owaccess");
				String pop = suSessionProp.optString("pop");
				String imap = suSessionProp.optString("imap");
				
				// Protocol settings are derived from the OWA, POP and IMAP values that the
				// handlers above stored in the bean.
				ArrayList<String> PROTOCOL_SETTINGS =  AddUserClientUtil.getProtocolSettings(owaccess,pop,imap,Arrays.asList(UserMgmtUtil.unMatchExchangeColumn));
				
				suSessionProp.put("PROTOCOL_SETTINGS",PROTOCOL_SETTINGS);
				suSessionProp.put("mailServers",mailServers);
				suSessionProp.put("mailServerDNs",mailServerDNs);
				suSessionProp.put("mailBoxStores",mailBoxStores);
				suSessionProp.put("mailBoxStoreDNs",mailBoxStoreDNs);
				
				// Copied into String arrays, so the bean holds display names and values in
				// matching order.
				String[] customLdapNameArrays = new String[customNameList.size()];
				String[] customLdapValueArrays = new String[customValueList.size()];
				
				for(int i=0;i<customNameList.size();i++)
				{
					customLdapNameArrays[i] = customNameList.get(i).toString();
				}
				for(int i=0;i<customValueList.size();i++)
				{
					customLdapValueArrays[i] = customValueList.get(i).toString();
				}

				suSessionProp.put("CUSTOM_ATTRIB_NAME",customLdapNameArrays);
				suSessionProp.put("CUSTOM_ATTRIB_VALUE",customLdapValueArrays);
				suSessionProp.put("CUSTOM_ID_VS_VALUE",customIDVsValue);
				
				// The JSON round trip makes an independent copy, which becomes the baseline for
				// the next save. suSessionProp itself goes in as SU_BEAN, so keys added later,
				// such as PHOTO_PATH, reach SU_BEAN through the same reference but not CLONE_BEAN.
				JSONObject clonedSUProp = new JSONObject(suSessionProp.toString());

                session.setAttribute("CLONE_BEAN", clonedSUProp);
				session.setAttribute("SU_BEAN", suSessionProp);
				// OBJECT_GUID is the unstripped GUID, the same one used to name the photo file.
				responseObject.put("OBJECT_GUID", userObjGuid);
				
				String jpegPhotoAttrib = Integer.toString(SULayoutHandler.UPDATE_JPEG_ATTRIB);
				boolean isJPEGPhoto = nonCustomFields.has(jpegPhotoAttrib);
				// jpegPhoto is used only when the layout key exists with value "1"; otherwise
				// thumbnailPhoto is used. The choice is kept in the session for photo upload and
				// removal.
				String photoAttrib = isJPEGPhoto&&(nonCustomFields.getString(jpegPhotoAttrib).equals("1"))?"jpegPhoto":"thumbnailPhoto";
				session.setAttribute("photoAttrib", photoAttrib);
				
				// The photo is created and its path resolved even when photo upload is off;
				// IS_PHOTO_ENABLED only informs the page.
				boolean isPhotoEnabled = nonCustomFields.has(Integer.toString(SULayoutHandler.PHOTO_UPLOAD_ATTRIB));
				// createPhoto runs before the existence check. The file path becomes a URL by
				// replacing the web-app prefix with the request's context path.
				PhotoUploadHandler.createPhoto(userObjGuid, distinguishedName, domainName, 1L, photoAttrib);
				suSessionProp.put("PHOTO_PATH", PhotoUploadHandler.photoPath.replace("../webapps/adssp", requestObject.optString("CONTEXT_PATH"))+userObjGuid+PhotoUploadHandler.photoFormat);
				responseObject.put("IS_PHOTO_ENABLED",isPhotoEnabled);
				responseObject.put("IS_PHOTO_EXISTS", new File(PhotoUploadHandler.photoPath+userObjGuid+PhotoUploadHandler.photoFormat).exists());
				// A missing photo file falls back to the default image. An existing one gets a cT
				// timestamp query, so the browser fetches the current file.
				suSessionProp.put("PHOTO_PATH", !responseObject.optBoolean("IS_PHOTO_EXISTS")?requestObject.optString("CONTEXT_PATH")+"/webclient/images/default-user-photo.png":suSessionProp.optString("PHOTO_PATH")+"?cT="+System.currentTimeMillis());
				
				processLHSData(domainName,distinguishedName,photoAttrib,suSessionProp, nonCustomFields, requestObject, responseObject);
			}
			else if(!responseObject.has("eSTATUS"))
			{
				// Runs only when no earlier step set an error. The lookup's own eSTATUS is
				// customized if present; otherwise the constraint-violation key is used.
				if(userDetails!=null && userDetails.containsKey("eSTATUS")){
					responseObject.put("eSTATUS", SelfServiceUtil.getCustomizedError(userDetails.getProperty("eSTATUS")));
				}
				else{
					responseObject.put("eSTATUS","adssp.error.native.self_update.constraint_violation");
				}
			}
		}
		// The pending workflow count is reported whether or not this call saved anything.
		if(isWorkflowEnabled){
			responseObject.put("pendingRequestCount", WorkFlowRequestHandler.getSelfUpdatePendingRequestCount(loginId,policyId));
		}
		// Replaced so that the response's domainProps carries only DOMAIN_NAME.
		properties = new Properties();
		properties.put("DOMAIN_NAME",domainName);
		session.setAttribute("userCreationDomain",domainName);
		
		// Runs even when no ids were found, filling field values from whatever the bean holds.
		processFields(session, layoutDetails, suSessionProp, requestObject);
		
		responseObject.put("type", "selfService");
		responseObject.put("domainProps", properties);
		responseObject.put("domainList", DomainHandler.getConfiguredList(userLoginId));
		responseObject.put("layoutDetails", layoutDetails);
		responseObject.put("isWorkflowEnabled", isWorkflowEnabled);
		responseObject.put("ALLOW_TO_UPDATE", "update");
	   	responseObject.put("SU_PROPS", suSessionProp);
	   	responseObject.put("phoneValFlag", 4);
	   	responseObject.put("emailValFlag", 2);
	   	responseObject.put("numValFlag", 8);
	   	responseObject.put("letValFlag", 16);
	   	responseObject.put("IS_READ_ONLY_LAYOUT", isReadOnlyLayout);
	   	// True only for an editable layout whose session FORCE_UPDATE is the string "true" in any
	   	// case. A successful save above sets it to "false".
	   	responseObject.put("FORCE_UPDATE", !isReadOnlyLayout && session.getAttribute("FORCE_UPDATE")!=null && ((String)session.getAttribute("FORCE_UPDATE")).equalsIgnoreCase("true"));
	   	return;	
	}

	/**
	 * Builds the display list of changes used by the response, the audit and the notifications,
	 * one entry per change with DISP_NAME, LDAP_NAME, VALUE, MODIFY_ID and LAYOUT_ID. Values are
	 * URI-encoded, except date-time custom attributes with handler type 10, which are formatted as
	 * dates.
	 */
	public static JSONArray getUpdatedAttributes(Long layoutId, String domainName, ArrayList<Hashtable> propList, JSONObject requestObject) throws JSONException {
		JSONArray updatedAttr = new JSONArray();
		for(int i = 0; i<propList.size(); i++){
			JSONObject json = new JSONObject();
			Hashtable attributeDetails = propList.get(i);
			json.put("DISP_NAME", attributeDetails.get("ATTRIB_DISP_NAME"));
			String attribLDAPName = (String) attributeDetails.get("ATTRIB_LDAP_NAME");
			// toString also accepts non-String values; a value list prints in the form "[a, b]".
			String value = (attributeDetails.get("ATTRIB_VALUE")).toString();
			Long dataHandlerType = (Long)attributeDetails.get("DATA_HANDLER_TYPE");
			// A manager DN is looked up by DN_STRING and shown as "display name ( canonical name
			// )". A display name of "-" falls back to sAMAccountName, and an unknown DN uses the
			// name parsed from the DN.
			if("manager".equalsIgnoreCase(attribLDAPName)){
				Hashtable queryDetails = new Hashtable();
				String[] columns ={"OBJECT_GUID","OU_NAME","SAM_ACCOUNT_NAME","DN_STRING","DISPLAY_NAME","NAME"};
				String[] searchColumns = { "DN_STRING" };
				String sortColumn = "DISPLAY_NAME";
				queryDetails.put("SEARCH_STRING",value);
				queryDetails.put("DOMAIN_NAME",domainName);
				queryDetails.put("SELECT_COLUMNS",columns);
				queryDetails.put("SEARCH_COLUMNS",searchColumns);
				queryDetails.put("SORT_COLUMN",sortColumn);
				ArrayList arr = UserUtil.getUsersList(queryDetails);
				if(!arr.isEmpty()){
					Properties p = (Properties)arr.get(0);
					String manDispName = p.get("DISPLAY_NAME").equals("-")?(String)p.get("SAM_ACCOUNT_NAME"):(String)p.get("DISPLAY_NAME");
					value = manDispName+ " ( "+ StringUtil.getCanonicalName(value)+ " )";
				}
				else{
					value = StringUtil.getNameFromDN(value)+ " ( "+ StringUtil.getCanonicalName(value)+ " )";
				}
			}
			json.put("LDAP_NAME", attribLDAPName);
			if(dataHandlerType.longValue() == 10L 
					&& (ReportAttributeHandler.isDateTimeCustomAttribute((Long) attributeDetails.get("MODIFY_ID")))){
				json.put("VALUE", ReportAttributeHandler.getCustomAttribDate(attribLDAPName, value, requestObject, ResourceBundleMgr.getInstance().getBundle(requestObject)));
			}else{
				json.put("VALUE", StringUtil.encodeURIComponent(value));				
			}
			json.put("MODIFY_ID", attributeDetails.get("MODIFY_ID"));
			json.put("LAYOUT_ID", layoutId);
			updatedAttr.put(json);
		}
		return updatedAttr;
	}
	
	/**
	 * Builds LHS_INFO for the page's side panel from the reloaded bean: title, department and full
	 * name. It adds manager details when SHOW_REPORTING_TO is in nonCustomFields, and direct
	 * reports when SHOW_DIRECT_REPORTS is.
	 */
	public static void processLHSData(String domainName, String distinguishedName, String photoAttrib, JSONObject suSessionProp, JSONObject nonCustomFields, JSONObject requestObject, JSONObject responseObject) throws Exception{
		JSONObject lhsData = new JSONObject();
		lhsData.put("TITLE", suSessionProp.optString("TITLE"));
		lhsData.put("DEPARTMENT", suSessionProp.optString("DEPARTMENT"));
		lhsData.put("FULL_NAME", suSessionProp.optString("FULL_NAME"));
		String[] attrs = {"title","department","displayName","company","objectGUID","distinguishedName","domainName"};
		if(nonCustomFields.has(String.valueOf(SULayoutHandler.SHOW_REPORTING_TO))){
			String managerDN = suSessionProp.optString("MANAGER");
			// An empty MANAGER value skips the whole manager block, so no MANAGER_* keys are sent.
			if(managerDN.length() > 0){
				String managerName = StringUtil.getCNFromDN(managerDN);
				Properties managerProps = UserUtil.getUserObjectDetails(managerDN, domainName, new ArrayList(Arrays.asList(attrs)));
				List guidList = (ArrayList)managerProps.get("objectGUID");
				if(guidList != null && !guidList.isEmpty()){
					String objGUID = (String) guidList.get(0);
					// The manager's photo is created with the user's own photo attribute choice,
					// then located on disk by GUID.
					PhotoUploadHandler.createPhoto(objGUID,managerDN,(String)managerProps.get("domainName"),1L,photoAttrib);
					lhsData.put("MANAGER_TITLE",managerProps.get("title"));
					lhsData.put("MANAGER_DOMAIN",managerProps.get("domainName"));
					
					boolean isPhotoExists = new File(PhotoUploadHandler.photoPath+objGUID+PhotoUploadHandler.photoFormat).exists();
					if(isPhotoExists){
						lhsData.put("MANAGER_PHOTO",requestObject.optString("CONTEXT_PATH")+(PhotoUploadHandler.photoPath.replace("../webapps/adssp", ""))+objGUID+PhotoUploadHandler.photoFormat+"?cT="+System.currentTimeMillis());
					}
				}
				// The default photo is used when the manager has no GUID or no photo file.
				if(!lhsData.has("MANAGER_PHOTO")){
					lhsData.put("MANAGER_PHOTO", requestObject.optString("CONTEXT_PATH")+"/webclient/images/default-user-photo.png?cT="+System.currentTimeMillis());
				}
				lhsData.put("MANAGER_NAME",managerName);
				lhsData.put("MANAGER_DN",managerDN);
			}
		}
		if(nonCustomFields.has(String.valueOf(SULayoutHandler.SHOW_DIRECT_REPORTS))){
			// Each direct report's Hashtable is augmented in place with PHOTO_PATH, EMPLOYEE_DN
			// and EMPLOYEE_DOMAIN, using the user's domain. Reports lacking a GUID or DN are sent
			// as returned.
			ArrayList directReports = UserUtil.getDirectReports(domainName, attrs, distinguishedName, null, 0L);
			for(Object user : directReports){
				Hashtable prop = (Hashtable)user;
				List guidList = (ArrayList)prop.get("objectGUID");
				List dnList = (ArrayList)prop.get("distinguishedName");
				if(guidList!= null && !guidList.isEmpty() && dnList != null && !dnList.isEmpty()){
					String objGUID = (String) guidList.get(0);
					String dn = (String) dnList.get(0);
					PhotoUploadHandler.createPhoto(objGUID,dn,domainName,1L,photoAttrib);
					boolean isPhotoExists = new File(PhotoUploadHandler.photoPath+objGUID+PhotoUploadHandler.photoFormat).exists();
					String userPhotoURI = requestObject.optString("CONTEXT_PATH");
					if(isPhotoExists){
						userPhotoURI = userPhotoURI+PhotoUploadHandler.photoPath.replace("../webapps/adssp", "")+objGUID+PhotoUploadHandler.photoFormat+"?cT="+System.currentTimeMillis();
					}
					else{
						userPhotoURI = userPhotoURI+"/webclient/images/default-user-photo.png";
					}
					prop.put("PHOTO_PATH",userPhotoURI);
                    prop.put("EMPLOYEE_DN", dn);
                    prop.put("EMPLOYEE_DOMAIN", domainName);
				}
			}
			lhsData.put("DIRECT_REPORTS", directReports);

		}

		responseObject.put("LHS_INFO", lhsData);
	}
	
	/**
	 * Writes FIELD_VALUE and FIELD_DISPLAY_VALUE into each field object of layoutDetails in place.
	 * Values come from suSessionProp keyed by ATTRIB_ACTION_NAME, or from CUSTOM_ID_VS_VALUE for
	 * custom ids. When called from doSelfUpdate, layoutDetails is the object held in the session's
	 * AAA details, so the filled values and any appended options stay there.
	 */
	public static void processFields(HttpSession session, JSONObject layoutDetails, JSONObject suSessionProp, JSONObject requestObject) throws Exception{
		JSONArray sections = layoutDetails.optJSONArray("fields");
		JSONObject CUSTOM_ID_VS_VALUE = suSessionProp.optJSONObject("CUSTOM_ID_VS_VALUE");
		 
		for(int i = 0;i<sections.length();i++){
			JSONArray rows = sections.optJSONArray(i);
			for(int j = 0;j<rows.length();j++){
				JSONArray fields = rows.optJSONArray(j);
				for(int k = 0;k<fields.length();k++){
					JSONObject fieldObject = fields.optJSONObject(k);
					int fieldId = fieldObject.optInt("FIELD_ID");
					int attribActionId = fieldObject.optInt("ATTRIB_ACTION_ID");
					String attribName = fieldObject.optString("ATTRIB_ACTION_NAME");
					String beanVal = (suSessionProp.optString(attribName)).trim();
					Long dataHandlerType = fieldObject.optLong("ATTRIB_DATA_HANDLER_TYPE");
					// For the manager field with default text, its container configuration is
					// copied to the session, where the save path's manager check and getUsersList
					// read it.
					if(attribActionId == SULayoutHandler.MANAGER_FIELD && fieldObject.has("DEFAULT_MANAGER_TEXT")){
						session.setAttribute("MANAGER_CONTAINERS", fieldObject.getJSONObject("MANAGER_CONTAINERS"));					
					}
					if(attribActionId >= SULayoutHandler.CUSTOM_ATT_STARTS && attribActionId <= SULayoutHandler.CUSTOM_ATT_ENDS){
						beanVal = CUSTOM_ID_VS_VALUE.optString(Integer.toString(attribActionId));
					}

					// Date-time custom attributes shown as text boxes or pickers. TIME_FORMAT is
					// set on the request only for the duration of the formatting calls.
					if(dataHandlerType.longValue() == 10L
							&& fieldId!=SULayoutHandler.CHECK_BOX 
							&& (ReportAttributeHandler.isDateTimeCustomAttribute((long)attribActionId))){					
						requestObject.put("TIME_FORMAT", "dd/MM/yyyy");
						if(fieldId == SULayoutHandler.TEXT_BOX){
							// "0" is treated as unset, except for accountExpires, where it is
							// formatted like any other value.
							if(beanVal.length() > 0 && (!beanVal.equals("0")||attribName.equalsIgnoreCase("accountExpires"))){
								fieldObject.put("FIELD_DISPLAY_VALUE",ReportAttributeHandler.getCustomAttribDate(attribName, beanVal, requestObject, ResourceBundleMgr.getInstance().getBundle(requestObject)));
							}
							else{
								fieldObject.put("FIELD_DISPLAY_VALUE",beanVal);
							}
							fieldObject.put("FIELD_VALUE",fieldObject.optString("FIELD_DISPLAY_VALUE"));	
						}
						else{
							if(beanVal.length() > 0 && (!beanVal.equals("0")||attribName.equalsIgnoreCase("accountExpires"))){
								fieldObject.put("FIELD_DISPLAY_VALUE",ReportAttributeHandler.getCustomAttribDate(attribName, beanVal, requestObject, ResourceBundleMgr.getInstance().getBundle(requestObject)));
								// The picker value is in milliseconds. "0", reachable here only
								// for accountExpires, becomes the current time; anything else is
								// converted from file time.
								fieldObject.put("FIELD_VALUE",beanVal.equals("0")?System.currentTimeMillis():CommonUtil.getSystemTimeFromFileTime(beanVal));						
							}
							else{
								fieldObject.put("FIELD_DISPLAY_VALUE","");
								// An empty picker starts at the current time with a blank label.
								fieldObject.put("FIELD_VALUE",System.currentTimeMillis());
							}
						}
						requestObject.remove("TIME_FORMAT");
					}
					else{
						
						// The manager field shows managerText when the bean has it, while its
						// value stays the DN from the bean.
						if(attribActionId==SULayoutHandler.MANAGER_FIELD){
							if(suSessionProp.has("managerText")){
								fieldObject.put("FIELD_DISPLAY_VALUE",suSessionProp.optString("managerText"));
							}
							else{
								fieldObject.put("FIELD_DISPLAY_VALUE",beanVal);
							}
							fieldObject.put("FIELD_VALUE",beanVal);
						}
						if(fieldId == SULayoutHandler.DROP_DOWN){
							// Each option is a JSON string, parsed per entry. The value matches an
							// option when it equals ORIGINAL_VAL or, for COUNTRY, when the display
							// text contains the value followed by "(". The last match wins, and
							// the value is replaced by that option's ORIGINAL_VAL.
							JSONArray mulValArr = fieldObject.optJSONArray("SUDropDownVals");
	 						String selectedDispVal ="";
	 						String defaulSelectedVal = "";
	 						boolean isSelected = false;
	 						for(int v=0;v<mulValArr.length();v++){
	 							JSONObject mulVal = new JSONObject(mulValArr.getString(v));
	 							String disVal = mulVal.getString("DISPLAY_VAL");
	 							String orgVal = mulVal.getString("ORIGINAL_VAL");
	 							if(mulVal.optBoolean("ISSELECTED")){
	 								defaulSelectedVal = orgVal;
	 							}
	 							if(beanVal.length() > 0){ 
	 								if(attribName.equalsIgnoreCase("COUNTRY") && disVal.contains(beanVal+"(") || beanVal.equals(orgVal)){
		 								isSelected = true;
		 								beanVal = orgVal;
		 								selectedDispVal = disVal;
	 								}
	 							}
	 						}
	 						if(isSelected){
	 							fieldObject.put("FIELD_VALUE",beanVal);
	 							fieldObject.put("FIELD_DISPLAY_VALUE",selectedDispVal);
	 						}
	 						else if(beanVal.length() > 0){
	 							// A value not among the options is appended as a selected option.
	 							// Its label is the DN's CN, or the raw value when no CN is parsed.
	 							String cn = StringUtil.getCNFromDN(beanVal);
	 							JSONObject newOption = new JSONObject();
	 							newOption.put("ORIGINAL_VAL",beanVal);
	 							newOption.put("DISPLAY_VAL",cn.length()==0?beanVal:cn);
	 							newOption.put("ISSELECTED", true);
	 							mulValArr.put(newOption);
	 							fieldObject.put("FIELD_VALUE",beanVal);
	 							fieldObject.put("FIELD_DISPLAY_VALUE",cn.length()==0?beanVal:cn);
	 						}
	 						else{
	 							// With no value, the option flagged ISSELECTED supplies
	 							// FIELD_VALUE and the label stays blank.
	 							fieldObject.put("FIELD_VALUE",defaulSelectedVal);
	 							fieldObject.put("FIELD_DISPLAY_VALUE","");
	 						}
						}
						else if(fieldId == SULayoutHandler.CHECK_BOX){
							// Check boxes hold a comma-separated bean value. Preselected options
							// count only when the value is empty, and unknown values are appended
							// as selected options. For example, options a and b with value "b, c"
							// give FIELD_VALUE [b, c], append c, and produce the label "b's label,
							// c".
							ArrayList<String> beanValueList = new ArrayList<String>();
							ArrayList<String> optionValues = new ArrayList<String>();
							JSONObject originalValVsDispVal = new JSONObject();
							JSONArray mulValArr = fieldObject.optJSONArray("SUCheckBoxVals");
							String fieldDispVal = "";
							for(int v = 0; v < mulValArr.length(); v++){
								JSONObject mulVal = new JSONObject(mulValArr.getString(v));
	 							String disVal = mulVal.getString("DISPLAY_VAL");
	 							String orgVal = mulVal.getString("ORIGINAL_VAL");
	 							Boolean isSel = mulVal.getBoolean("ISSELECTED"); 
	 							if(isSel && beanVal.equals("")){ 
	 								beanValueList.add(orgVal);
	 							}
	 							optionValues.add(orgVal);
	 							originalValVsDispVal.put(orgVal,disVal);
	 						}
							for(String val:beanVal.split(",")){
								val = val.trim();
								if(val.length() > 0){
									beanValueList.add(val);
									if(!optionValues.contains(val)){
										mulValArr.put(new JSONObject().put("DISPLAY_VAL", val).put("ORIGINAL_VAL", val).put("ISSELECTED", true));
										originalValVsDispVal.put(val, val);
									}
								}
							}
     						fieldObject.put("FIELD_VALUE", beanValueList);
							for(int v = 0;v<beanValueList.size();v++){
     							fieldDispVal +=(v>0?", ":"")+originalValVsDispVal.optString(beanValueList.get(v));
     						}
     						fieldObject.put("FIELD_DISPLAY_VALUE", fieldDispVal);
						}
						else if(fieldId == SULayoutHandler.RADIO_BUTTON){
							// For the boolean data handler, the default is the option matching the
							// value: TRUE, FALSE, or "not set"/"notset" for an empty value. For
							// other handlers, the option flagged ISSELECTED is the default.
							Long dataHandleType = fieldObject.optLong("ATTRIB_DATA_HANDLER_TYPE");
							JSONArray mulValArr = fieldObject.optJSONArray("SURadioButVals");
							JSONObject valueVsDisp = new JSONObject();
	 						String defaultSelected = "";
	 						for(int v=0;v<mulValArr.length();v++){
	 							JSONObject mulVal = new JSONObject(mulValArr.getString(v));
	 							String disVal = mulVal.getString("DISPLAY_VAL");
	 							String orgVal = mulVal.getString("ORIGINAL_VAL");
	 							Boolean isSel = mulVal.getBoolean("ISSELECTED");
	 							valueVsDisp.put(orgVal,disVal);
	 							if(isSel && dataHandleType.longValue()!=ReportAttributeHandler.BOOLEAN_DATA_HANDLER){
	 								defaultSelected = orgVal;
	 							}
	 							if(dataHandleType.longValue() == ReportAttributeHandler.BOOLEAN_DATA_HANDLER){
	 								isSel = "TRUE".equalsIgnoreCase(orgVal)&& "TRUE".equalsIgnoreCase(beanVal)
	 										|| "FALSE".equalsIgnoreCase(orgVal)&& "FALSE".equalsIgnoreCase(beanVal)
	 										|| ("not set".equalsIgnoreCase(orgVal)||"notset".equalsIgnoreCase(orgVal)) && "".equals(beanVal);
         		             		if(isSel){
    	         		            	 defaultSelected = orgVal;
    	         		            }
	 								if("not set".equalsIgnoreCase(orgVal)||"notset".equalsIgnoreCase(orgVal)){
	 									mulVal.put("ORIGINAL_VAL", "");
	 								}
	 							}
	 						}
	 						// An empty value takes the default option with a blank label.
	 						// Otherwise, an unknown value is appended as a selected option and
	 						// shown as it is.
	 						if(beanVal.length() == 0){
	 							fieldObject.put("FIELD_VALUE", defaultSelected);
	 							fieldObject.put("FIELD_DISPLAY_VALUE", "");
	 						}
	 						else{
	 							if(!valueVsDisp.has(beanVal)){
	 								mulValArr.put(new JSONObject().put("DISPLAY_VAL", beanVal).put("ORIGINAL_VAL", beanVal).put("ISSELECTED", true));
	 								fieldObject.put("FIELD_DISPLAY_VALUE", beanVal);
	 							}
	 							else{
	 								fieldObject.put("FIELD_DISPLAY_VALUE", valueVsDisp.optString(beanVal));
	 							}
	 							fieldObject.put("FIELD_VALUE", beanVal);
	 						}
						}
						else if(attribActionId !=SULayoutHandler.MANAGER_FIELD) {
							// For plain fields, the label is the bean value, and FIELD_VALUE falls
							// back to DEFAULT_VALUE when the bean value is empty.
							fieldObject.put("FIELD_DISPLAY_VALUE", beanVal);
							fieldObject.put("FIELD_VALUE",beanVal.length()==0?fieldObject.optString("DEFAULT_VALUE"):beanVal);
						}
				 	}
				}
			}
		}
	}
	
	/**
	 * Reads only the first CREATION_MESSAGE entry. A message saying the search could not retrieve
	 * the user is swapped for the object-not-found key before it is customized into eSTATUS. With
	 * no entries, eSTATUS is left untouched.
	 */
	private static void setStatusMessage(JSONObject responseObject, Properties errorProp) throws Exception{
		ArrayList errorList = (ArrayList)errorProp.get("CREATION_MESSAGE");

		if(errorList!=null && !errorList.isEmpty())
		{
			Hashtable errorHash=(Hashtable)errorList.get(0);
			String error = (String)errorHash.get("ERROR_MESSAGE");
			if(error.contains("Unable to retrieve the user using the search"))
			{
				error = "adssp.domain_user.selfservice.body.obj_not_found";
			}
			
			responseObject.put("eSTATUS", SelfServiceUtil.getCustomizedError(error));
		}
	}

	/**
	 * Appends to propList the attribute changes produced by every enabled modification rule
	 * whose conditions hold. An unknown RELATIONAL_OPERATOR name, a missing row or a missing field
	 * raises an exception, and the catch below swallows it. propList then keeps only the entries
	 * added before the failure.
	 */
	public static void updateModificationRuleProps(ArrayList<Hashtable> propList, JSONObject cloneSUProp, JSONArray rules, JSONObject idVsVal){
		try{
			// Indexes the changes already collected: the ids the user changed (rules won't
			// override them), their values by LDAP name for macro expansion, and their values by
			// MODIFY_ID for conditions.
			ArrayList userModifiedIds = new ArrayList();
			HashMap ldapNameVsValue = new HashMap();
			Hashtable customValues = new Hashtable();
			
			for (int i=0; i<propList.size(); i++)
            {
                Hashtable prop = propList.get(i);
                userModifiedIds.add(prop.get("MODIFY_ID"));
                ldapNameVsValue.put(prop.get("ATTRIB_LDAP_NAME"), prop.get("ATTRIB_VALUE"));
                customValues.put(prop.get("MODIFY_ID"),prop.get("ATTRIB_VALUE"));
            }
			
			JSONObject macroVsValues = cloneSUProp.optJSONObject("MACRO_LDAP_VS_VALUE");
			// Attribute metadata table, used to resolve each condition's id to a column name.
			DataObject fieldsObj = UserMgmtUtil.getAttributeDetailsDataObject();
			
			for(int ruleIndex = 0;ruleIndex<rules.length();ruleIndex++){
				JSONObject rule = rules.getJSONObject(ruleIndex);
				if(!rule.optBoolean("IS_ENABLED")){
					continue;
				}
				JSONArray conditions = rule.getJSONArray("CONDITIONS");
				// Conditions fold left to right, without precedence, starting from true. "or"
				// gives cond||result and any other operator gives cond&&result. For example,
				// [false with "and", true with "or"] gives true&&false = false, then false||true =
				// true.
				Boolean cond = true;
				for(int c = 0; c<conditions.length();c++){
					JSONObject condition = conditions.getJSONObject(c);
					String logicalOpr = condition.getString("LOGICAL_OPERATOR");
					RELATIONAL_OPERATORS relationalOpr = RELATIONAL_OPERATORS.valueOf(condition.getString("RELATIONAL_OPERATOR").toUpperCase());
					String fieldValue = condition.getString("ATTRIB_ACTION_VALUE");
					Long actionId = condition.getLong("ATTRIB_ACTION_ID");
					
					Criteria fieldCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "MODIFY_ID"), actionId, QueryConstants.EQUAL);
					Row fieldRow = fieldsObj.getRow("ADSMAttributeDetails", fieldCrit);
					String fieldName = (String)fieldRow.get("ATTRIB_COLUMN_NAME");

					Boolean tempCond = false;
					// A condition tests the submitted FIELD_VALUE for its id, or this save's
					// collected change when one exists. A list value passes if any element
					// satisfies the operator.
					Object customValue =  idVsVal.getJSONObject(actionId.toString()).opt("FIELD_VALUE");
				
					if(customValues.containsKey(actionId)){
						customValue = customValues.get(actionId);
					}
					if(customValue instanceof JSONArray){
						customValue = CommonUtil.jsonArrayToArrayList((JSONArray)customValue);
					}
					if(customValue instanceof ArrayList){
						for(Object custVal: (ArrayList)customValue){
							if(!tempCond){
								tempCond = checkModificationRule(relationalOpr, custVal.toString(), fieldValue);
							}
						}
					}
					else{
						tempCond = checkModificationRule(relationalOpr, customValue.toString(), fieldValue);
					}
					
					if("or".equals(logicalOpr)){
						cond = cond||tempCond;
					}
					else{
						cond = cond&&tempCond;
					}
				}
				
				if(cond){
					ArrayList modifyIds = new ArrayList();
					Hashtable modifyIdVsValue = new Hashtable();
					JSONArray modifyList = rule.getJSONArray("MODIFY");
					
					for(int m =0; m<modifyList.length();m++){
						JSONObject modifyDetails = modifyList.getJSONObject(m);
						Long modifyId = modifyDetails.getLong("ATTRIB_ACTION_ID");
						// Ids the user edited are not overridden by rules.
						if(!userModifiedIds.contains(modifyId)){
							String modifyValue = modifyDetails.getString("ATTRIB_ACTION_VALUE");
							// Each macro found in the value is replaced by this save's change for
							// that attribute when there is one, otherwise by the value from the
							// clone's MACRO_LDAP_VS_VALUE. A macro found in neither is left as
							// written.
							if(modifyValue.contains("%")){
								ArrayList<String> macrosList = StringUtil.getMacrosFromString(modifyValue);
								for(int i = 0; i < macrosList.size(); i++){
									String macro = macrosList.get(i);
									if(ldapNameVsValue.get(macro)!=null){
										modifyValue = modifyValue.replace("%"+macro+"%", (String)ldapNameVsValue.get(macro));
									}
									else if(macroVsValues.has(macro)){
										modifyValue = modifyValue.replace("%"+macro+"%",(String) macroVsValues.get(macro));
									}
								}
							}
							modifyIdVsValue.put(modifyId,modifyValue);
							modifyIds.add(modifyId);
						}
					}
					
					ArrayList<Hashtable> attribList = UserUtil.getAttributeDetailsForActionIds(modifyIds);

					for (int i=0; i<attribList.size(); i++)
		            {
		                Hashtable prop = attribList.get(i);
		                String attrName = (String) prop.get("ATTRIB_COLUMN_NAME");
		                Integer attrId = (Integer)prop.get("ATTRIB_ID");
		                Long modifyId = (Long)prop.get("MODIFY_ID");
		                String modifyVal = (String)modifyIdVsValue.get(modifyId);
		                // Attribute ids 1055, 1071 and 1072 keep part of a value shaped like
		                // "x,y(z)" when it contains a comma and both parentheses: 1055 keeps "y",
		                // 1071 keeps "z", and 1072 keeps "x".
		                switch(attrId){
		               	case 1055:
		               		if(modifyVal.contains(",") && modifyVal.contains("(") && modifyVal.contains(")")){
		               			modifyVal = modifyVal.substring(modifyVal.indexOf(",") + 1, modifyVal.indexOf("("));
		               		}
		               		break;
		               	case 1071:
		               		if(modifyVal.contains(",") && modifyVal.contains("(") && modifyVal.contains(")")){
		               			modifyVal = modifyVal.substring(modifyVal.indexOf("(") + 1, modifyVal.indexOf(")"));
		               		}
		               		break;
		               	case 1072:
		               		if(modifyVal.contains(",") && modifyVal.contains("(") && modifyVal.contains(")")){
		               			modifyVal = modifyVal.substring(0, modifyVal.indexOf(","));
		               		}
		               		break;
		                }
		                prop.put("ATTRIB_VALUE",modifyVal);
						// A rule change equal to the value loaded at the last page load is not
						// added, so a rule does not cause a write for a value already in place.
						boolean isSame = false;
		                try{
		                	if(modifyId>=SULayoutHandler.CUSTOM_ATT_STARTS && customValues.get(modifyId.toString())!=null){
		                		String[] custValArr = (String[])customValues.get(modifyId.toString());
		                		isSame = custValArr.length == 1 && custValArr[0].equals(modifyVal);
		                	}
		                	else if(cloneSUProp.has(attrName)){
		                		isSame = cloneSUProp.optString(attrName).equals(modifyVal);
		                	}
		                }
		                catch(IllegalArgumentException e){
		            		// isSame stays false here, so the entry is still added.
		            		logger.log(Level.INFO,"Invalid bean property name: "+attrName+" Exception");
		            	}
		                if(!isSame){
		                    propList.add(prop);
		                }
		            }
					
					
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the user-facing mail and SMS self-update notifications, then a mail to the admin. The
	 * same parameter table is reused, with the action phrase, the action title and a re-rendered
	 * dateTime added for the admin.
	 */
	private static void sendSelfUpdateNotification(JSONObject request,String domainName, String loginName, Long policyId,JSONArray updatedAttr) throws Exception
	{
		Hashtable keyPairValue = new Hashtable();
		
		ResourceBundleMgr.getInstance().getBundle(request);
		keyPairValue.put("dateTime",TimeZoneUtil.getPresentDateTime(request, null));

		String ipAddress = request.optString("IP_ADDRESS");
		
		// The host name and IP resolved from the request's IP_ADDRESS fill the hostName and
		// ipAddress placeholders.
		JSONObject result = CommonUtil.getHostDetails(request,ipAddress);
		keyPairValue.put("hostName",result.optString("host"));
		keyPairValue.put("ipAddress",result.optString("ip"));
		
		keyPairValue.put("updatedAttributes",updatedAttr);
		keyPairValue.put("accessURL",AccessURLHandler.getAccessURL());
		
		ArrayList nIds = new ArrayList();
		// Both the mail and the SMS notification ids are passed in one call.
		nIds.add(new Long(AdvancedPolicyHandler.SELF_UPDATE_MAIL_NOTIFICATION_ID));
		nIds.add(new Long(AdvancedPolicyHandler.SELF_UPDATE_SMS_NOTIFICATION_ID));
		
		PolicyNotifications.sendNotification(domainName,loginName,policyId,nIds,keyPairValue);
		// Admin texts use the default bundle, not the request's.
		ADSSPResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
		
		keyPairValue.put("actionPhrase", adminRb.getString("adssp.notification.actio.self_update_admin"));
		keyPairValue.put("action",adminRb.getString("adssp.admin.policies.policy_config.self_update_heading"));
		// dateTime is rendered again, with 1 as the second argument, for the admin mail.
		keyPairValue.put("dateTime",TimeZoneUtil.getPresentDateTime(request, new Long(1)));

		PolicyNotifications.sendMailToAdmin(domainName,loginName,policyId,keyPairValue);
	}
	
	/**
	 * Returns the first CREATION_MESSAGE entry whose ERROR_MESSAGE is non-null and not the success
	 * key; otherwise it returns the success key. Any exception while reading also falls back to
	 * the success key.
	 */
	private static String getErrorMessage(Properties prop,ADSSPResourceBundle rb)
	{
		String errorMessage = "adssp.common.text.success";
		try
		{
			logger.log(Level.INFO,"MESSAGE LIST PROPS ............ "+prop);
			
			ArrayList<Hashtable> messageList = (ArrayList)prop.get("CREATION_MESSAGE");
			
			if(messageList!=null && !messageList.isEmpty())
			{
				for(int i=0;i<messageList.size();i++)
				{
					Hashtable errMsgs = messageList.get(i);
					
					String msg = (String)errMsgs.get("ERROR_MESSAGE");
					if(msg!=null && !msg.equals("adssp.common.text.success"))
					{
						return msg;
					}
					
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
		logger.log(Level.INFO,errorMessage +"ERROR MESSAGE FROM THE NATIVE TO DB ::: "+errorMessage);

		return errorMessage;
	}
	
	/**
	 * Flattens each entry's ATTRIB_VALUE to a string keyed by LDAP name. Strings are kept as they
	 * are, Longs go through toString, and anything else is cast to a list whose items are
	 * concatenated without a separator, so ["a","b"] becomes "ab". Only propList is read.
	 */
	private Hashtable getAuditProps(String password, ArrayList propList, ArrayList modifyList, ArrayList tsList,ArrayList winNTAttributeList,ArrayList groupList)
	{
		Hashtable hash = new Hashtable();
		
		for(int i=0;i<propList.size();i++)
        {
     		Hashtable prop = (Hashtable)propList.get(i);
     		String ldapName = (String)prop.get("ATTRIB_LDAP_NAME");
     		Object ldapValue = prop.get("ATTRIB_VALUE");
     		
     		String str = "";
     		
     		if(ldapValue instanceof String)
     		{
     			str = (String)ldapValue;
     		}
     		else if(ldapValue instanceof Long)
     		{
     			str = ((Long)ldapValue).toString();
     		}
     		else
     		{
     			ArrayList list = (ArrayList)ldapValue;
     			
     			for(int j=0;j<list.size();j++)
     			{
     				str = str + (String)list.get(j);
     			}
     		}
     		
     		hash.put(ldapName, str);
        }
		
		return hash;
	}
	
	/**
	 * Resets the bean's list and map keys to empty values, so later readers find them even when
	 * the attribute handlers add nothing.
	 */
	public static void initSessionProps(JSONObject suSessionProp) throws Exception
	{
		suSessionProp.put("attributeList",new JSONArray());
		suSessionProp.put("customAttributeList",new JSONArray());
		suSessionProp.put("resultAttributeList",new JSONArray());
		suSessionProp.put("selectedSIDs",new JSONArray());
		suSessionProp.put("deSelectedSIDs",new JSONArray());
		suSessionProp.put("homeDriveList",new JSONArray());
		suSessionProp.put("MEMBER_OF",new JSONArray());
		suSessionProp.put("mailServers",new JSONArray());
		suSessionProp.put("mailServerDNs",new JSONArray());
		suSessionProp.put("mailBoxStores",new JSONArray());
		suSessionProp.put("mailBoxStoreDNs",new JSONArray());
		suSessionProp.put("mRrecipientsDisplayList",new JSONArray());
		suSessionProp.put("mRrecipientsDNList",new JSONArray());
		suSessionProp.put("mRrecipientsDNList",new JSONArray());
		suSessionProp.put("REJECT_MESSAGES_FROM",new JSONArray());
		suSessionProp.put("ACCEPT_MESSAGES_FROM",new JSONArray());
		suSessionProp.put("sobDisplayList",new JSONArray());
		suSessionProp.put("sobDNList",new JSONArray());
		suSessionProp.put("SEND_ON_BEHALF",new JSONArray());
		suSessionProp.put("PROTOCOL_SETTINGS",new JSONArray());
		suSessionProp.put("meMRrecipientsDisplayList",new JSONArray());
		suSessionProp.put("meMRrecipientsDNList",new JSONArray());
		suSessionProp.put("msExchAdminGroupDisplayList",new JSONArray());
		suSessionProp.put("msExchAdminGroupDNList",new JSONArray());
		suSessionProp.put("proxyAddress",new JSONArray());
		suSessionProp.put("meProxyAddress",new JSONArray());
		suSessionProp.put("EMAIL_PROXY_ADDRESSES",new JSONArray());
		suSessionProp.put("tsHomeDriveList",new JSONArray());
		suSessionProp.put("disconnectionValues",new JSONArray());
		suSessionProp.put("disconnectionLabel",new JSONArray());
	    suSessionProp.put("activeSessionValues",new JSONArray());
	    suSessionProp.put("activeSessionLabel",new JSONArray());
	    suSessionProp.put("idleSessionValues",new JSONArray());
	    suSessionProp.put("idleSessionLabel",new JSONArray());
	    suSessionProp.put("PRIMARY_GROUP",new JSONObject());
	    suSessionProp.put("CUSTOM_ID_VS_VALUE",new JSONObject());
	}
	
	/**
	 * Serves the manager picker with a paged user search in the chosen domain, matching display
	 * name, name or OU and limited by the manager containers in the session. Results go only to
	 * admins or to users whose layout allows manager search. DOMAIN_DETAILS is returned in every
	 * case.
	 */
	public static void getUsersList(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
        Long loginId = AuthUtil.getUserCredential().getLoginId();
        int range = 100;
        int startIndex = requestObject.optInt("START_COUNT", 1);
        String domainName = requestObject.optString("domainName");
        // A missing SEARCH_STRING searches with "".
        String searchPattern = requestObject.has("SEARCH_STRING")?requestObject.optString("SEARCH_STRING"):"";
        HttpSession session = (HttpSession)requestObject.opt("SESSION");
        String rootDomainNamingcontext = null;
        
        // With no domain given, the login's selected domain is used. A domain outside the
        // permitted list is replaced by the first permitted one.
        if(domainName.length()==0){
        	Properties domainProps = DomainHandler.getSelectedDomain(loginId);
        	domainName = domainProps.getProperty("DOMAIN_NAME");
    		rootDomainNamingcontext = domainProps.getProperty("ROOT_DOMAIN_NAMING_CONTEXT");
        }
        else{
        	ArrayList permitedDomainNameList = DomainHandler.getDomainNameList(true);
        	if(!permitedDomainNameList.contains(domainName)){
        		domainName = (String)permitedDomainNameList.get(0);
        	}
        	Properties properties = DomainHandler.getConfiguredValues(domainName, loginId);
        	rootDomainNamingcontext = properties.getProperty("ROOT_DOMAIN_NAMING_CONTEXT");
        }
        ArrayList domainList = DomainHandler.getForestDomains(rootDomainNamingcontext, loginId);
       
        // ROW_COUNT overrides the default page size of 100.
        range = requestObject.optInt("ROW_COUNT", range);
        Hashtable aaaDetails = (Hashtable)session.getAttribute("ADMP_AAA_DETAILS");
        ArrayList ouList = (ArrayList)aaaDetails.get("OUs");
		logger.log(Level.INFO,"Search Pattern : "+searchPattern+" : domain Name : "+domainName+" : start index : "+startIndex+" : Range : "+range+" : OU LIST : "+ouList);
		ArrayList ouGuidList = new ArrayList();
		ArrayList grpGuidList = new ArrayList();
		// Without MANAGER_CONTAINERS, both GUID lists stay empty.
		if(session.getAttribute("MANAGER_CONTAINERS")!=null)
		{
			JSONObject managerContainers = (JSONObject)session.getAttribute("MANAGER_CONTAINERS");
			if(managerContainers.has(domainName) && !managerContainers.getJSONObject(domainName).has(SULayoutHandler.DOMAIN_OBJECT_TYPE_ID.toString())){
				JSONArray ouObj = (JSONArray)managerContainers.getJSONObject(domainName).get(SULayoutHandler.OU_OBJECT_TYPE_ID.toString());
				for(int i =0; i<ouObj.length();i++){
					ouGuidList.add(((JSONObject)ouObj.get(i)).getString("OBJECT_GUID"));
				}
				grpGuidList = CommonUtil.jsonArrayToArrayList((JSONArray)managerContainers.getJSONObject(domainName).get(SULayoutHandler.GROUP_OBJECT_TYPE_ID.toString()));
			}
		}
		Hashtable queryDetails = new Hashtable();
		String[] columns ={"OBJECT_GUID","OU_NAME","SAM_ACCOUNT_NAME","DN_STRING","DISPLAY_NAME","NAME"};
		String[] searchColumns = { "DISPLAY_NAME","NAME","OU_NAME"};
		String sortColumn = "DISPLAY_NAME";
		queryDetails.put("SEARCH_STRING",searchPattern);
		queryDetails.put("DOMAIN_NAME",domainName);
		queryDetails.put("START_INDEX",startIndex);
		queryDetails.put("NUM_OF_OBJECTS",range);
		queryDetails.put("OU_LIST",ouList);
		queryDetails.put("OU_GUID_LIST",ouGuidList);
		queryDetails.put("GROUP_GUID_LIST",grpGuidList);
		queryDetails.put("SELECT_COLUMNS",columns);
		queryDetails.put("SEARCH_COLUMNS",searchColumns);
		queryDetails.put("SORT_COLUMN",sortColumn);
		queryDetails.put("IS_COLUMN_SEARCH",true);
		
        Long polID=(Long)session.getValue("POLICY_ID");
		// Search permission comes from the layout of the session's POLICY_ID.
		Long layoutID = SULayoutHandler.getLayoutID(polID);
	    boolean isSearchAllowed = SULayoutHandler.isManagerSearchAllowed(layoutID);
	    boolean isAdmin = ADSSPRoleHandler.isAdminUser(loginId);
	    
		ArrayList objectList = new ArrayList();
		responseObject.put("IS_SEARCH_ALLOWED", isAdmin || isSearchAllowed);
		if(isAdmin || isSearchAllowed)
		{
			// Counts with a copy of the query table, so the count call cannot change what the list
			// query sees. The list is fetched only when the count is positive.
			Long count = new Long(UserUtil.getUsersCount(new Hashtable(queryDetails)).intValue());
			if(count > 0){
				objectList = UserUtil.getUsersList(queryDetails);
			}
		    responseObject.put("USERS_LIST",objectList);
			JSONObject navigationDetails = new JSONObject();
			// START_COUNT is 0 for an empty page. END_COUNT is start + size − 1, so start 101 with
			// 100 rows gives 200, and an empty page gives start − 1.
			navigationDetails.put("START_COUNT",(objectList.size() > 0)?startIndex:0);
			navigationDetails.put("END_COUNT",startIndex+objectList.size()-1);
			navigationDetails.put("ROW_COUNT",range);
			navigationDetails.put("TOTAL_COUNT",count);
		    responseObject.put("NAVIGATION_DETAILS",navigationDetails);
		}
	    responseObject.put("DOMAIN_DETAILS",domainList);
	}
	
	/**
	 * Clears the user's photo attribute using updateDN, objGuid and photoAttrib from the session,
	 * so a page load must come first. The first native error message is localized, audited as a
	 * failure and returned. A success is audited, reported and notified.
	 */
	public static void removePhoto(JSONObject requestObject, JSONObject responseObject) throws Exception{
		JSONArray updatedAttr = new JSONArray();
		HttpSession session=(HttpSession)requestObject.opt("SESSION");
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);

		Long loginId = AuthUtil.getUserCredential().getLoginId();
		Long policyId = (Long)session.getAttribute("POLICY_ID");
		String domainName = AuthUtil.getUserCredential().getDomainName();
	        String loginName = AuthUtil.getUserCredential().getLoginName();
		
	    String distinguishedName = (String)session.getAttribute("updateDN");
	    String guid = (String)session.getAttribute("objGuid");
	    String photoAttrib = (String)session.getAttribute("photoAttrib");
	    // All three session keys from the page load must be present, or the constraint-violation
	    // error is returned.
	    if(distinguishedName!=null && guid!=null && photoAttrib!=null){
		    NativeError photoErr = ADHandler.removePhoto(distinguishedName, guid, photoAttrib, domainName, 1L);
		    ArrayList messageList = photoErr.getErrorMessage(guid);
		    if(!messageList.isEmpty()){
				String statusMessage = rb.getString((String) messageList.get(0));
				SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.self_update", 0, statusMessage);
				responseObject.put("eSTATUS", statusMessage);
		    }
		    else{
		    	SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.self_update", 1, "adssp.common.text.success");
				responseObject.put("sSTATUS", rb.getString("adssp.domain_user.my_info.remove_photo_attrib.success"));
				JSONObject json = new JSONObject();
				json.put("DISP_NAME", "adssp.domain_user.my_info.photo_text");
				json.put("LDAP_NAME", "");
				json.put("VALUE","adssp.domain_user.my_info.remove_photo_notification.success");
				json.put("MODIFY_ID", 0L);
				json.put("LAYOUT_ID", 0L);
				updatedAttr.put(json);
				sendSelfUpdateNotification(requestObject,domainName,loginName,policyId,updatedAttr);
		    }
	    }
	    else{
	    	responseObject.put("eSTATUS",rb.getString("adssp.error.native.self_update.constraint_violation"));
	    }
	    // The photo path is refreshed in the response whatever the outcome.
	    setPhotoPathInResponse(requestObject, responseObject, guid, distinguishedName, domainName, photoAttrib);

	}
	/**
	 * Recreates the photo for the object, then returns PHOTO_PATH as a context-relative URL with a
	 * cT timestamp, or the default image when no file exists. IS_PHOTO_EXISTS reports which case
	 * applied.
	 */
	public static void setPhotoPathInResponse(JSONObject requestObject, JSONObject responseObject, String objectGuid, String distinguishedName, String domainName, String photoAttrib) throws Exception{
		PhotoUploadHandler.createPhoto(objectGuid, distinguishedName, domainName,1L,photoAttrib);				
		String photoPath = PhotoUploadHandler.photoPath.replace("../webapps/adssp", requestObject.optString("CONTEXT_PATH"))+objectGuid+PhotoUploadHandler.photoFormat+"?cT="+System.currentTimeMillis();
		responseObject.put("IS_PHOTO_EXISTS", new File(PhotoUploadHandler.photoPath+objectGuid+PhotoUploadHandler.photoFormat).exists());
		if(!responseObject.optBoolean("IS_PHOTO_EXISTS")){
			photoPath = requestObject.optString("CONTEXT_PATH")+"/webclient/images/default-user-photo.png";
		}
		responseObject.put("PHOTO_PATH",photoPath);
	}

	/**
	 * Validates the uploaded photo against photoUploadConfig and the photo attribute, then writes
	 * it only when the layout enables photo upload and validation succeeded. The session keys it
	 * needs come from the previous page load.
	 */
	public static void uploadPhoto(HttpServletRequest request, JSONObject requestObject,JSONObject responseObject) throws Exception{
		JSONArray updatedAttr = new JSONArray();
		HttpSession session=request.getSession();
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId = AuthUtil.getUserCredential().getLoginId();
		Long policyId = (Long)session.getAttribute("POLICY_ID");
		String domainName = AuthUtil.getUserCredential().getDomainName();
        String loginName = AuthUtil.getUserCredential().getLoginName();
        String distinguishedName = (String)session.getAttribute("updateDN");
	    String guid = (String)session.getAttribute("objGuid");
	    String photoAttrib = (String)session.getAttribute("photoAttrib");
	    Hashtable aaaDetails = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
		JSONObject layoutDetails = (JSONObject)aaaDetails.get("LAYOUTDETAILS");
	    boolean isPhotoEnabled = layoutDetails.getJSONObject("nonCustomFields").has(Integer.toString(SULayoutHandler.PHOTO_UPLOAD_ATTRIB));
	    JSONObject pUC = layoutDetails.optJSONObject("photoUploadConfig");
	    // A missing session key or a missing photoUploadConfig gives the constraint-violation
	    // error without validating.
	    if(distinguishedName!=null && guid!=null && photoAttrib!=null && pUC!=null){
	    	String message = PhotoUploadHandler.validatePhoto(request,pUC,photoAttrib);
	    	if(!message.equals("adssp.domain_user.my_info.update_photo_attrib.success")){
	    		responseObject.put("eSTATUS", rb.getString(message));
	    		// cropSize records the validation outcome in the session as "error" or "success".
	    		session.setAttribute("cropSize", "error");
	    	}
	    	else{
	    		session.setAttribute("cropSize", "success");
	    	}
	    	// A valid photo on a layout without photo upload is neither written nor reported.
	    	if(isPhotoEnabled && message.equals("adssp.domain_user.my_info.update_photo_attrib.success")){
			    NativeError photoErr = PhotoUploadHandler.uploadPhoto(request, guid, distinguishedName, domainName, 1L,photoAttrib);
			    ArrayList messageList = photoErr.getErrorMessage(guid);
			    String statusMessage;
			    if(!messageList.isEmpty()){
			    	statusMessage = rb.getString((String) messageList.get(0));
					responseObject.put("eSTATUS", statusMessage);
					SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.self_update", 0, statusMessage);
			    }
			    else{
			    	responseObject.put("sSTATUS", rb.getString("adssp.domain_user.my_info.update_photo_attrib.success"));
					SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.self_update", 1, "adssp.common.text.success");
				JSONObject json = new JSONObject();
				json.put("DISP_NAME", "adssp.domain_user.my_info.photo_text");
				json.put("LDAP_NAME", "");
				json.put("VALUE","adssp.domain_user.my_info.photo_uploaded_text");
				json.put("MODIFY_ID", 0L);
				json.put("LAYOUT_ID", 0L);
				updatedAttr.put(json);
				sendSelfUpdateNotification(requestObject,domainName,loginName,policyId,updatedAttr);			    	
			    }
	    	}
	    }
	    else{
	    	responseObject.put("eSTATUS",rb.getString("adssp.error.native.self_update.constraint_violation"));
	    }
	    setPhotoPathInResponse(requestObject, responseObject, guid, distinguishedName, domainName, photoAttrib);
	}

	/**
	 * Compares each submitted field whose id is in ids with the snapshot bmBean, and returns
	 * attribute tables for the changed values. Custom ids are collected and resolved in one
	 * metadata lookup at the end. Other ids go to updateModifiedValues, which appends to the same
	 * list directly.
	 */
	public static ArrayList<Hashtable> getUpdatedValues(JSONObject fieldDetails, JSONObject bmBean, String distinguishedName, Long policyId, String domainName, Long ids[])throws Exception{
		ArrayList<Hashtable> propertiesList = new ArrayList<Hashtable>();
		JSONObject customIdVsValue = bmBean.getJSONObject("CUSTOM_ID_VS_VALUE");
		
		List<Long> idList = new ArrayList<Long>();
		List<Long> multiValuedIdList = new ArrayList<Long>();
		Hashtable<Long, Object> idVsValue = new Hashtable<Long, Object>();  // action ID vs new value
		attribLoop :
		for(Long attribActionId:ids){
			if(fieldDetails.has(attribActionId.toString())){
				JSONObject fieldDetail = fieldDetails.getJSONObject(attribActionId.toString());
				Object fieldValue = fieldDetail.get("FIELD_VALUE");
	
				String attribActionName = fieldDetail.getString("ATTRIB_ACTION_NAME");
				String prevValue = "";
				// Custom attributes are compared case-insensitively with CUSTOM_ID_VS_VALUE. An
				// empty array clears a non-empty old value, and a single element is compared
				// directly. A longer array counts as changed when its size differs or any element
				// is missing from the old value split on commas. For example, old "a, b" with [B,
				// A] is unchanged, while [B, c] becomes "B,c".
				if (attribActionId>=SULayoutHandler.CUSTOM_ATT_STARTS && attribActionId<=SULayoutHandler.CUSTOM_ATT_ENDS)
				{
						prevValue = customIdVsValue.optString(attribActionId.toString());
						if(fieldValue instanceof JSONArray){// Multi valued custom attribute.
							JSONArray tmpVal = (JSONArray)(fieldValue);
							if(tmpVal.length()==0){
								if(!prevValue.equalsIgnoreCase("")){
									idList.add(attribActionId);
									idVsValue.put(attribActionId, "");
								}
							}
							else if(tmpVal.length()==1 && !prevValue.equalsIgnoreCase((tmpVal.get(0)).toString())){
								idList.add(attribActionId);
								idVsValue.put(attribActionId, tmpVal.get(0).toString());
							}
							else{
								List prevValArray = Arrays.asList(prevValue.toLowerCase().split(",\\s*"));
								if(prevValArray.size()==tmpVal.length()){
									for(int i = 0; i<tmpVal.length();i++){
										if(!prevValArray.contains(tmpVal.get(i).toString().toLowerCase())){
											idList.add(attribActionId);
											multiValuedIdList.add(attribActionId);
											idVsValue.put(attribActionId, jsonArrayToString(tmpVal, ","));
											// One missing element is enough; continue skips the
											// rest and records the id once.
											continue attribLoop;
										}
									}
								}
								else{
									idList.add(attribActionId);
									multiValuedIdList.add(attribActionId);
									idVsValue.put(attribActionId, jsonArrayToString(tmpVal, ","));
								}
							}
						}
						else{
							if(!prevValue.equalsIgnoreCase(fieldValue.toString())){
								idList.add(attribActionId);
								idVsValue.put(attribActionId, fieldValue.toString());
							}
						}
				}
				else{
					prevValue = bmBean.optString(attribActionName);
					// A country change that carries COUNTRY compares every property listed in
					// UserMgmtUtil.generalProp with the snapshot, and records each one that
					// differs.
					if( (fieldDetail.optString("ATTRIB_ACTION_NAME").equalsIgnoreCase("COUNTRY") && fieldDetail.has("COUNTRY"))){
						for(String attrName: UserMgmtUtil.generalProp){
							String currVal = fieldDetail.optString(attrName);
							String preVal = bmBean.optString(attrName);
							if(!(currVal).equalsIgnoreCase(preVal)){
								AddUserClientUtil.updateModifiedValues(attrName,preVal,currVal,propertiesList);
							}
						}
					}
					else
					{
						AddUserClientUtil.updateModifiedValues(attribActionName,prevValue,fieldValue,propertiesList);
					}
				}
			}
		}
		// Custom ids are resolved to column names in one call. Hashtable enumeration order is
		// unspecified, so these entries are not in id order.
		Hashtable nameHash = UserMgmtUtil.getColValueForModifyId(idList.toArray(new Long[idList.size()]),"ATTRIB_COLUMN_NAME");
		Enumeration e = nameHash.keys();
		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			String columnName = (String) nameHash.get(key);
			
			Hashtable colValHash = new Hashtable();
			colValHash.put("ATTRIB_COLUMN_NAME",columnName);
			colValHash.put("MODIFY_ID",key);
			
			Hashtable h = AddUserHandler.getInstance().getAttributeDetails(colValHash);
			// Multi-valued entries are split on "," into a list, with ATTRIB_VALUE_COUNT set to
			// its size; a single value is stored as a string.
			if(!multiValuedIdList.contains(Long.valueOf(key))){
				h.put("ATTRIB_VALUE",idVsValue.get(Long.valueOf(key)));
			}
			else{
				String valArray = (String)idVsValue.get(Long.valueOf(key));
				List valList = new ArrayList<String>(Arrays.asList(valArray.split(",")));
				h.put("ATTRIB_VALUE",valList);
				h.put("ATTRIB_VALUE_COUNT",(long)valList.size());
			}
			propertiesList.add(h);
		}
		
		return propertiesList;
	}
	/**
	 * Joins the element strings with the separator, adding none after the last one. For example,
	 * [a, b, c] with "," gives "a,b,c"; a null or empty array gives "".
	 */
	public static String jsonArrayToString(JSONArray jsonArray,String seperator) throws Exception{
		String result = "";
		if(jsonArray!=null)
		{
			for(int i=0;i<jsonArray.length();i++)
			{
				result+=jsonArray.get(i).toString();
				
				if(i+1!=jsonArray.length())
				{
					result+=seperator;		
				}
			}
		}
		return result;
	}
	/**
	 * value1 is the user's value and value2 is the rule's. All tests are case-sensitive, and EMPTY
	 * and NOT_EMPTY ignore value2. For example, STARTS_WITH("Sales-East", "Sales") is true.
	 */
	public static boolean checkModificationRule(RELATIONAL_OPERATORS relationalOperator, String value1, String value2){
		switch(relationalOperator){
			case EQUALS:
					return value1.equals(value2);
			case NOT_EQUALS:
					return !value1.equals(value2);
			case CONTAINS:
					return value1.contains(value2);
			case NOT_CONTAINS:
					return !value1.contains(value2);
			case STARTS_WITH:
					return value1.startsWith(value2);
			case ENDS_WITH:
					return value1.endsWith(value2);
			case EMPTY:
					return value1.isEmpty();
			case NOT_EMPTY:
					return !value1.isEmpty();
		}
		return false;
	}
	
	/**
	 * Normalizes each change in place before writing, and copies a few values into specialProps.
	 * Ids up to 1500 or above 2000 get name-specific handling; ids 1501 to 2000 get only the
	 * generic type handling. A clear is expressed as DW_CONTROL_CODE 1 with an empty or 0 value.
	 */
	public static void setProperties(ArrayList<Hashtable> propertiesToBeUpdated, Properties specialProps){
		for(Hashtable hashtable: propertiesToBeUpdated){
	    	String attributeName = (String)hashtable.get("ATTRIB_LDAP_NAME");
			Integer attributeId = (Integer) hashtable.get("ATTRIB_ID");
			// toString needs a non-null ATTRIB_VALUE, so every entry must carry a value.
			String attribValue  = (hashtable.get("ATTRIB_VALUE")).toString();
			if(attribValue != null && (attributeId<=1500 || attributeId>2000)){
		        // The name value is copied to userName unchanged. sAMAccountName is cut to 19
		        // characters, so a 25-character value keeps its first 19.
		        if(attributeName.equalsIgnoreCase("name")){
					specialProps.put("userName",hashtable.get("ATTRIB_VALUE"));
		    	}
		        else if(attributeName.equalsIgnoreCase("sAMAccountName")){
		        	if(attribValue.length() > 19){
		        		attribValue = attribValue.substring(0, 19);
		        	}
		        	specialProps.put("samAccountName",attribValue);
		        	hashtable.put("ATTRIB_VALUE", attribValue);
		        }
		        else if("userPrincipalName".equals(attributeName)){
					// A userPrincipalName without '@' gets "@" plus domainDNS appended; for
					// example, "user1" becomes "user1@" followed by domainDNS.
					if(!attribValue.contains("@")){
						attribValue = attribValue + "@" + specialProps.get("domainDNS");
					}
					hashtable.put("ATTRIB_VALUE", attribValue);
		        }
				else if(attributeName.equalsIgnoreCase("distinguishedName")){
					specialProps.put("distinguishedName",attribValue);
				}
				else if(attributeName.startsWith("ts")){
					// Terminal-services attributes drop any control code, so the value is written
					// as given.
					if(hashtable.get("DW_CONTROL_CODE")!=null)
						hashtable.remove("DW_CONTROL_CODE");
				}
		        else if(attributeName.equalsIgnoreCase("userFlags")){
		        	// userFlags gets an ATTRIB_AND_VALUE of -65 for "0" and -1 otherwise; the
		        	// value itself is left as it is.
		        	if(attribValue.equals("0"))
					{
						hashtable.put("ATTRIB_AND_VALUE", String.valueOf(-65));
					}
					else
					{
						hashtable.put("ATTRIB_AND_VALUE", String.valueOf(-1));
					}
		        }
				else if(attributeName.equalsIgnoreCase("proxyAddresses"))
				{
					// proxyAddresses entries are sent with control code 3.
					hashtable.put("DW_CONTROL_CODE", 3L);
				}
				else if(attributeName.equalsIgnoreCase("description") || attributeName.equalsIgnoreCase("sn") || attributeName.equalsIgnoreCase("mailNickName")){
					// For description, sn and mailNickName, non-empty values get handler type 3
					// and empty values are marked for clearing.
					if(attribValue.length() > 0)
					{
						hashtable.put("DATA_HANDLER_TYPE", 3L);
					}
					else
					{
						hashtable.put("DW_CONTROL_CODE",1L);
					}
				}
				else if(attributeName.equalsIgnoreCase("initials")){
					// initials are cut to 6 characters, and an empty value means clear.
					if(attribValue.length() > 0)
					{
						if(attribValue.length() > 6){
							attribValue = attribValue.substring(0, 6);
						}
						hashtable.put("ATTRIB_VALUE", attribValue);
						hashtable.put("DATA_HANDLER_TYPE", 3L);
					}
					else{
						hashtable.put("ATTRIB_VALUE", "");
						hashtable.put("DW_CONTROL_CODE",1L);
					}
				}
				else if(!attributeName.equals("")){
					// Generic case, in which DATA_HANDLER_TYPE must be present. Type 10 converts a
					// date-time custom value to file time, or else parses the digits as a long via
					// BigInteger. Other types replace a single value with its string. A non-empty
					// value loses any DW_CONTROL_CODE it carried.
					Long type = new Long(hashtable.get("DATA_HANDLER_TYPE").toString());
					if(attribValue.length() > 0){
						if(type.longValue()==10L)
						{
							if(ReportAttributeHandler.isDateTimeCustomAttribute((Long)hashtable.get("MODIFY_ID"))){
								hashtable.put("ATTRIB_VALUE", CommonUtil.getFileTimeFromSystemTime(attribValue));
							}
							else{
								// BigInteger.longValue keeps only the low 64 bits of a larger
								// number; non-digits throw NumberFormatException.
								hashtable.put("ATTRIB_VALUE", new BigInteger(attribValue).longValue());
							}
						}
						else
						{
							// ATTRIB_VALUE_COUNT must be present as a Long here. Multi-valued
							// entries keep their list.
							long attribValueCount = ((Long) hashtable.get("ATTRIB_VALUE_COUNT")).longValue();
							if(attribValueCount==1){
								hashtable.put("ATTRIB_VALUE", attribValue);
							}
						}
						if(hashtable.get("DW_CONTROL_CODE")!=null)
							hashtable.remove("DW_CONTROL_CODE");
					}
					else{
						// An empty value becomes 0 for type 10 and "" otherwise, with control code
						// 1 to clear it.
						hashtable.put("ATTRIB_VALUE", type.longValue()==10L?0L:"");
						hashtable.put("DW_CONTROL_CODE",1L);
					}
				}
			}
			else{
				// Custom-range ids follow the same rules. The difference is that a date converting
				// to 0 is cleared, and a boolean entry with several values keeps only the first.
				if(!attributeName.equals("")){
					Long type = new Long(hashtable.get("DATA_HANDLER_TYPE").toString());
					if(attribValue.length() > 0){
						if(type.longValue()==10L)
						{
							if(ReportAttributeHandler.isDateTimeCustomAttribute((Long)hashtable.get("MODIFY_ID"))){
								Long timeInMillis  = CommonUtil.getFileTimeFromSystemTime(attribValue);
								hashtable.put("ATTRIB_VALUE", timeInMillis);
								// A converted date of 0 is logged as invalid, and the attribute is
								// cleared.
								if(timeInMillis == 0L){
									logger.log(Level.INFO,"Invalid value while setting date. So, clearing the field");
									hashtable.put("ATTRIB_VALUE", 0L);
									hashtable.put("DW_CONTROL_CODE",1L);
								}
							}
							else{
								hashtable.put("ATTRIB_VALUE", new BigInteger(attribValue).longValue());
							}
						}
						else {
							long attribValueCount = ((Long) hashtable.get("ATTRIB_VALUE_COUNT")).longValue();
							if(attribValueCount==1){
								hashtable.put("ATTRIB_VALUE", attribValue);
							}
							else if(type.longValue()==ReportAttributeHandler.BOOLEAN_DATA_HANDLER && attribValueCount>1){
								// Boolean entries with several values collapse to the first list
								// element, with the count set to 1.
								hashtable.put("ATTRIB_VALUE", ((List)hashtable.get("ATTRIB_VALUE")).get(0));
								hashtable.put("ATTRIB_VALUE_COUNT", 1L);
							}
						}
						if(hashtable.get("DW_CONTROL_CODE")!=null)
							hashtable.remove("DW_CONTROL_CODE");
					}
					else{
						hashtable.put("ATTRIB_VALUE", type.longValue()==10L?0L:"");
						hashtable.put("DW_CONTROL_CODE",1L);
					}
				}
			}
	    }
	}
	/**
	 * Returns true when the changes would empty every attribute behind an enrolled mail or SMS
	 * verification, or an attribute behind an AD security question, and the refreshed enrollment
	 * token refuses to remove those methods. No token in the session, or any exception, returns
	 * false.
	 */
	public static boolean isEnrollmentProfileAffected(ArrayList<Hashtable> propertiesToBeUpdated,HttpSession session)
	{
		try
		{
			EnrollmentToken enrollmentToken=(EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
			Set<Long> authsToBeRemoved=new HashSet<Long>();
			if(enrollmentToken==null)
			{
				return false;
			}
			// The session token supplies only login and policy ids; the enrollment state checked
			// below comes from a freshly fetched token.
			enrollmentToken=EnrollmentHandler.getProductEnrollmentToken(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), new JSONObject());
			ArrayList mailAttributes=SecondaryAttributesHandler.getAttributes(enrollmentToken.getDomainName(), "MAIL");
			ArrayList mobileAttributes=SecondaryAttributesHandler.getAttributes(enrollmentToken.getDomainName(), "MOBILE");
			ArrayList adMFAQuestions=ADQuestionsAuthenticator.getMFAADSecurityQuestions(enrollmentToken.getPolicyId(), null);
			for(Hashtable property:propertiesToBeUpdated)
			{
				String attribLDAPName = (String) property.get("ATTRIB_LDAP_NAME");
	            String value  = (property.get("ATTRIB_VALUE")).toString().trim();
				// Within a method, an emptied attribute marks the method for removal and is
				// dropped from the lookup list. A non-empty attribute unmarks it and clears the
				// list. When mail verification is enabled, mail is tested before SMS, so an
				// attribute in both lists counts for mail only.
				if(enrollmentToken.getEnabledAuths().contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID) && CommonUtil.checkValueInList(mailAttributes, attribLDAPName))
				{
					if(value.length()==0)
					{
						mailAttributes.remove(attribLDAPName);
						authsToBeRemoved.add(MFAConfigurationHandler.MAIL_VERIFICATION_ID);
					}
					else
					{
						authsToBeRemoved.remove(MFAConfigurationHandler.MAIL_VERIFICATION_ID);
						mailAttributes.clear();
					}
				}
				else if(enrollmentToken.getEnabledAuths().contains(MFAConfigurationHandler.SMS_VERIFICATION_ID) && CommonUtil.checkValueInList(mobileAttributes, attribLDAPName))
				{
					if(value.length()==0)
					{
						mobileAttributes.remove(attribLDAPName);
						authsToBeRemoved.add(MFAConfigurationHandler.SMS_VERIFICATION_ID);
					}
					else
					{
						authsToBeRemoved.remove(MFAConfigurationHandler.SMS_VERIFICATION_ID);
						mobileAttributes.clear();
					}
				}
				else
				{
					// Any other emptied attribute marks AD security questions when a question uses
					// that LDAP name; no later change unmarks them.
					if(value.length()==0)
					{
						for(int i=0;i<adMFAQuestions.size();i++)
						{
							JSONObject question=(JSONObject) adMFAQuestions.get(i);
							if(question!=null && question.optString("ATTRIB_LDAP_NAME").equalsIgnoreCase(attribLDAPName))
							{
								authsToBeRemoved.add(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID);
							}
						}
					}
				}
			}
			// For a marked method, the remaining attributes are read from the directory, and any
			// attribute with a value cancels the mark. For example, emptying one of two mail
			// attributes leaves the other to be checked, and a value there keeps mail
			// verification.
			String userDN=UserUtil.getUserDNFrmDB(enrollmentToken.getDomainName(), enrollmentToken.getLoginName());
			if(authsToBeRemoved.contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID))
			{
				Properties attribValues=UserUtil.getUserObjectDetails(userDN, enrollmentToken.getDomainName(), mailAttributes);
				for(int i=0;i<mailAttributes.size();i++)
				{
					if(attribValues.containsKey(mailAttributes.get(i).toString()))
					{
						List valueList = (List) attribValues.get(mailAttributes.get(i).toString());
						if(valueList.size()>0)
						{
							authsToBeRemoved.remove(MFAConfigurationHandler.MAIL_VERIFICATION_ID);
							break;
						}
					}
				}
			}
			if(authsToBeRemoved.contains(MFAConfigurationHandler.SMS_VERIFICATION_ID))
			{
				Properties attribValues=UserUtil.getUserObjectDetails(userDN, enrollmentToken.getDomainName(), mobileAttributes);
				for(int i=0;i<mobileAttributes.size();i++)
				{
					if(attribValues.containsKey(mobileAttributes.get(i).toString()))
					{
						List valueList = (List) attribValues.get(mobileAttributes.get(i).toString());
						if(valueList.size()>0)
						{
							authsToBeRemoved.remove(MFAConfigurationHandler.SMS_VERIFICATION_ID);
							break;
						}
					}
				}
			}
			// With nothing marked there is no conflict. Otherwise canRemoveEnrollment decides, and
			// a refusal blocks the save.
			if(authsToBeRemoved.size()<=0)
			{
				return false;
			}
				return !enrollmentToken.canRemoveEnrollment(new ArrayList<Long>(authsToBeRemoved));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	
}
