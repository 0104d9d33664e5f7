/*
 * Reads and writes the workflow setup that links self-service policies to provider actions, and
 * answers whether a policy has workflow enabled for a request action. Persistence queries join
 * PolicyConfiguration with SSPWFProviders, SSPWFProviderVsActions, SSPWFRequestActions and
 * SSPWFConfiguration, and the rows are reshaped into JSON keyed by policy id or provider id.
 * getAllWorkflowConfiguration is the core reader: the getWorkflowConfiguration overloads and the
 * two-argument isWorkflowConfigured filter its result, and a policy counts as configured only when
 * its object carries a "configurations" array. The writer replaces SSPWFConfiguration rows per
 * policy and provider, and other helpers manage LDAP attribute lists and which AD questions
 * workflow selects. Many readers catch exceptions and return an empty or null result instead of
 * throwing.
 */
package com.calvodex.adssp.server.workflow;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.api.ADSSPAPIErrorHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.ADQuestionsHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.selfservice.GroupSubscriptionHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helper with no instance state; the logger is the only field.
 */
public class WorkflowConfigHandler implements WFConstants {
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * True when at least one SSPWFConfiguration row names the policy, whatever its action; unlike
	 * the two-argument overload it queries the table directly, with no role or domain filtering
	 * and no check that the provider action still resolves.
	 */
	public static boolean isWorkflowConfigured(Long policyId) {
		Criteria wfConfigMatch = new Criteria(Column.getColumn("SSPWFConfiguration", "POLICY_ID"), policyId,
				QueryConstants.EQUAL);
		return DBUtil.isRowExist("SSPWFConfiguration", wfConfigMatch);
	}

	/**
	 * With a policy id, the answer comes from that policy's object; with null, from the map of all
	 * policies visible to the current user, where any one having "configurations" makes it true.
	 * Because getAllWorkflowConfiguration keeps only configurations whose action name equals
	 * requestActionName, a policy configured only for self update returns false when asked about
	 * the reset and unlock action name. Any exception yields false.
	 */
	public static boolean isWorkflowConfigured(Long policyId, String requestActionName) {
		try {
			JSONObject workflowConfiguration = getWorkflowConfiguration(policyId, requestActionName);
			// The null branch walks policy-id keys because the unfiltered call returns a map of
			// policy id to policy object.
			if (policyId == null) {
				Iterator polIt = workflowConfiguration.keys();
				while (polIt.hasNext()) {
					String polId = (String) polIt.next();
					JSONObject wfPolConfig = workflowConfiguration.getJSONObject(polId);
					if (wfPolConfig != null && wfPolConfig.length() > 0 && wfPolConfig.has("configurations")) {
						return true;
					}
				}
				return false;
			} else {
				if (workflowConfiguration != null && workflowConfiguration.length() > 0
						&& workflowConfiguration.has("configurations")) {
					return true;
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The fixed key is compared with WF_ACTION_NAME in SSPWFRequestActions; a null policyId checks
	 * across every visible policy, and the self-update check below works the same way.
	 */
	public static boolean isRPUAWorkflowEnabled(Long policyId) {
		return isWorkflowConfigured(policyId,
				"adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account");
	}

	public static boolean isSUWorkflowEnabled(Long policyId) {
		return isWorkflowConfigured(policyId, "adssp.config.admin_tools.helpdesk.action_self_update");
	}

	/**
	 * Copies every column of the matching SSPWFProviderVsActions row into JSON keyed by column
	 * name; returns null when no row matches or the query fails, with the failure logged at INFO.
	 */
	public static JSONObject getProviderActionDetails(String providerActionId) {

		JSONObject providerActionDetail = null;
		try {
			Criteria c = new Criteria(Column.getColumn("SSPWFProviderVsActions", "WF_PROVIDER_ACTION_ID"),
					providerActionId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("SSPWFProviderVsActions", c);
			if (!dO.isEmpty()) {
				providerActionDetail = new JSONObject();
				Row productRow = dO.getRow("SSPWFProviderVsActions");
				List<String> columns = productRow.getColumns();
				for (String column : columns) {
					providerActionDetail.put(column, productRow.get(column));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return providerActionDetail;
	}

	/**
	 * Passes a null action name so configurations for every action count; returns null rather than
	 * an empty object when the policy has none, so callers must null-check.
	 */
	public static JSONObject getWorkflowConfiguration(Long policyId) {
		JSONObject workflowConfiguration = getWorkflowConfiguration(policyId, null);
		if (workflowConfiguration != null && workflowConfiguration.length() > 0
				&& workflowConfiguration.has("configurations")) {
			return workflowConfiguration;
		}
		return null;
	}

	/**
	 * Every policy visible to the current user, all actions, keyed by policy id; an empty object
	 * on failure.
	 */
	public static JSONObject getWorkflowConfiguration() {
		JSONObject workflowConfig = new JSONObject();
		try {
			workflowConfig = getAllWorkflowConfiguration(null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return workflowConfig;
	}

	/**
	 * A given policy id narrows the full map to the entry under that id's string form; if the
	 * policy is absent, org.json's getJSONObject throws, the exception is caught and the empty
	 * object is returned.
	 */
	public static JSONObject getWorkflowConfiguration(Long policyId, String actionName) {
		JSONObject workflowConfig = new JSONObject();
		try {
			if (policyId != null) {
				workflowConfig = getAllWorkflowConfiguration(policyId, actionName).getJSONObject(policyId.toString());
			} else {
				workflowConfig = getAllWorkflowConfiguration(policyId, actionName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return workflowConfig;
	}

	/**
	 * Builds a map of policy id string to an object with policyId, policyName, domainName,
	 * policyPermission and, when any row resolves, a "configurations" array of provider and action
	 * details.
	 */
	private static JSONObject getAllWorkflowConfiguration(Long policyId, String actionName) {
		JSONObject workflowConfig = new JSONObject();
		try {
			List<String> tableList = new ArrayList<>();
			tableList.add("PolicyConfiguration");
			tableList.add("SSPWFProviders");
			tableList.add("SSPWFProviderVsActions");
			tableList.add("SSPWFRequestActions");
			tableList.add("SSPWFConfiguration");

			// Only PolicyConfiguration is required; the workflow tables are optional, and the loop
			// below allows for a policy with no workflow rows by leaving its "configurations" key
			// out.
			List<String> optionalTableList = new ArrayList<>();
			optionalTableList.add("SSPWFProviders");
			optionalTableList.add("SSPWFProviderVsActions");
			optionalTableList.add("SSPWFRequestActions");
			optionalTableList.add("SSPWFConfiguration");
			Criteria domainCriteria = null;

			// A logged-in login that is not an ADSSP user is limited to policies in its own
			// domain; with no credential, or for an ADSSP user, no domain filter is applied.
			Credential cred = AuthUtil.getUserCredential();
			if (cred != null) {
				Long loggedOnLoginId = cred.getLoginId();
				if (!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)) {
					String domainName = DomainHandler.getDomainName(loggedOnLoginId);
					domainCriteria = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName,
							QueryConstants.EQUAL, false);
				}
			}
			// The group subscription flag of each policy comes from whether its domain is in this
			// list, not from a policy column.
			ArrayList GSEnabledDomainList = GroupSubscriptionHandler.getEnabledSubscriptionDomain();

			// A specific policyId replaces the domain filter entirely, so the domain restriction
			// applies only when all policies are read.
			Criteria checkCr = (policyId == null) ? domainCriteria
					: new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId,
							QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get(tableList, optionalTableList, checkCr);

			Iterator<Row> it = dO.getRows("PolicyConfiguration");
			while (it.hasNext()) {
				JSONObject providers = new JSONObject();
				Row row = it.next();
				providers.put("policyId", row.get("POLICY_ID"));
				providers.put("policyName", row.get("POLICY_NAME"));
				String domainName = (String) row.get("DOMAIN_NAME");

				JSONObject policyPermission = new JSONObject();
				// Boolean.valueOf(String) is true only for "true" in any letter case; null or any
				// other text gives false.
				policyPermission.put("RESET_PASSWORD", Boolean.valueOf((String) row.get("RESET_PASSWORD")));
				policyPermission.put("UNLOCK_ACCOUNT", Boolean.valueOf((String) row.get("UNLOCK_ACCOUNT")));
				policyPermission.put("SELF_UPDATE", Boolean.valueOf((String) row.get("SELF_UPDATE")));
				policyPermission.put("CHANGE_PASSWORD", Boolean.valueOf((String) row.get("CHANGE_PASSWORD")));
				policyPermission.put("MAIL_GROUP_SUBSCRIPTION", GSEnabledDomainList.contains(domainName));
				providers.put("policyPermission", policyPermission);

				providers.put("domainName", domainName);

				Criteria policyCr = new Criteria(Column.getColumn("SSPWFConfiguration", "POLICY_ID"),
						row.get("POLICY_ID"), QueryConstants.EQUAL);
				// Filters the already fetched DataObject in memory; no further query is made per
				// policy.
				Iterator<Row> policyIt = (Iterator<Row>) dO.getRows("SSPWFConfiguration", policyCr);
				while (policyIt.hasNext()) {
					// The existing array is reused when present, so each resolved row appends to
					// one array, which is then stored back under "configurations".
					JSONArray configs = new JSONArray();
					if (providers.has("configurations")) {
						configs = providers.getJSONArray("configurations");
					}
					Row policyRow = policyIt.next();
					Criteria providerActionCr = new Criteria(
							Column.getColumn("SSPWFProviderVsActions", "WF_PROVIDER_ACTION_ID"),
							policyRow.get("WF_PROVIDER_ACTION_ID"), QueryConstants.EQUAL);
					Row providerActionRow = null;
					Row actionRow = null;

					// A configuration row is kept only when its provider action and its request
					// action both resolve, and, when actionName is given, the action name matches;
					// otherwise it is skipped, so a policy can end up with no "configurations"
					// key.
					if ((providerActionRow = dO.getRow("SSPWFProviderVsActions", providerActionCr)) != null) {
						Criteria actionCr = new Criteria(
								Column.getColumn("SSPWFRequestActions", "WF_ACTION_ID"),
								providerActionRow.get("WF_ACTION_ID"), QueryConstants.EQUAL);
						if (actionName != null) {
							actionCr = actionCr.and(new Criteria(
									Column.getColumn("SSPWFRequestActions", "WF_ACTION_NAME"), actionName,
									QueryConstants.EQUAL));
						}
						if ((actionRow = dO.getRow("SSPWFRequestActions", actionCr)) != null) {
							Criteria providerCr = new Criteria(
									Column.getColumn("SSPWFProviders", "WF_PROVIDER_ID"),
									providerActionRow.get("WF_PROVIDER_ID"), QueryConstants.EQUAL);
							Row providerRow = dO.getRow("SSPWFProviders", providerCr);

							JSONObject prov = new JSONObject();
							prov.put("providerId", providerRow.get("WF_PROVIDER_ID"));
							prov.put("providerName", providerRow.get("WF_PROVIDER_NAME"));
							prov.put("providerClass", providerRow.get("WF_PROVIDER_CLASS"));
							prov.put("providerActionId", providerActionRow.get("WF_PROVIDER_ACTION_ID"));
							prov.put("providerActionClass", providerActionRow.get("WF_PROVIDER_ACTION_CLASS"));
							prov.put("actionId", actionRow.get("WF_ACTION_ID"));
							prov.put("priority", actionRow.get("PRIORITY"));
							prov.put("action", actionRow.get("WF_ACTION"));
							prov.put("actionName", actionRow.get("WF_ACTION_NAME"));
							prov.put("iconStyle", actionRow.get("ICON_STYLE"));
							prov.put("description", actionRow.get("DESCRIPTION"));
							prov.put("config_url", actionRow.get("CONFIG_URL"));
							prov.put("criteria", actionRow.get("CRITERIA"));
							configs.put(prov);
							providers.put("configurations", configs);
						}
					}
				}
				// Every policy row is added even without configurations; the key is the policy id
				// string that getWorkflowConfiguration(Long, String) looks up.
				workflowConfig.put(row.get("POLICY_ID").toString(), providers);
			}
		} catch (Exception ex) {
			// On failure the map built so far is returned as is.
			ex.printStackTrace();
		}
		return workflowConfig;
	}

	/**
	 * Joins the three workflow tables and filters by provider id and action name; if several rows
	 * match, getFirstValue takes the first provider action id. Returns null when nothing matches
	 * or on error.
	 */
	public static Long getProviderActionId(Long providerId, String requestActionName) {
		Long result = null;
		try {
			List<String> tableList = new ArrayList<>();
			tableList.add("SSPWFProviderVsActions");
			tableList.add("SSPWFRequestActions");
			tableList.add("SSPWFProviders");
			Criteria c = new Criteria(Column.getColumn("SSPWFProviders", "WF_PROVIDER_ID"), providerId,
					QueryConstants.EQUAL);
			c = c.and(Column.getColumn("SSPWFRequestActions", "WF_ACTION_NAME"), requestActionName,
					QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get(tableList, c);
			if (!dO.isEmpty()) {
				result = (Long) dO.getFirstValue("SSPWFProviderVsActions", "WF_PROVIDER_ACTION_ID");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return result;
	}

	/**
	 * Returns the columns of the ADSProductDetails row from the join for that provider action,
	 * keyed by column name, not the provider row itself; null when the join is empty or fails.
	 */
	public static JSONObject getProviderDetail(String providerActionId) {

		JSONObject productDetail = null;
		try {
			Criteria c = new Criteria(Column.getColumn("SSPWFProviderVsActions", "WF_PROVIDER_ACTION_ID"),
					providerActionId, QueryConstants.EQUAL);
			List<String> tableList = new ArrayList<>();
			tableList.add("SSPWFProviders");
			tableList.add("SSPWFProviderVsActions");
			tableList.add("SSPWFRequestActions");
			tableList.add("ADSProducts");
			tableList.add("ADSProductDetails");
			DataObject dO = CommonUtil.getPersistence().get(tableList, c);
			if (!dO.isEmpty()) {
				productDetail = new JSONObject();
				Row productRow = dO.getRow("ADSProductDetails");
				List<String> columns = productRow.getColumns();
				for (String column : columns) {
					productDetail.put(column, productRow.get(column));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return productDetail;
	}

	/**
	 * Builds a map of provider id string to an object with providerId, providerClass,
	 * isIntegrated, providerName and an "actions" array. The nested loops pair each
	 * provider-action row with its provider and request action by id, so the work grows with the
	 * product of the three row counts.
	 */
	public static JSONObject getAllProviderActions() {
		JSONObject providerActions = new JSONObject();
		try {
			List<String> tableList = new ArrayList<>();
			tableList.add("SSPWFProviders");
			tableList.add("SSPWFProviderVsActions");
			tableList.add("SSPWFRequestActions");
			tableList.add("ADSProducts");
			tableList.add("ADSProductDetails");

			List<String> optionalTableList = new ArrayList<>();
			optionalTableList.add("ADSProductDetails");

			DataObject dataObj = CommonUtil.getPersistence().get(tableList, optionalTableList, (Criteria) null);
			if (!dataObj.isEmpty()) {
				Iterator<Row> providerActionIt = dataObj.getRows("SSPWFProviderVsActions");
				while (providerActionIt.hasNext()) {
					Row providerActionRow = providerActionIt.next();
					Iterator<Row> providerIt = dataObj.getRows("SSPWFProviders");
					while (providerIt.hasNext()) {
						Row providerRow = providerIt.next();
						Iterator<Row> actionIt = dataObj.getRows("SSPWFRequestActions");
						while (actionIt.hasNext()) {
							Row actionRow = actionIt.next();
							// A triple contributes only when the action id and the provider id
							// both agree across the join row and the other two rows.
							if (actionRow.get("WF_ACTION_ID").equals(providerActionRow.get("WF_ACTION_ID"))
									&& providerActionRow.get("WF_PROVIDER_ID")
											.equals(providerRow.get("WF_PROVIDER_ID"))) {
								boolean isIntegrated = false;
								JSONObject providers = new JSONObject();
								JSONArray actions = new JSONArray();
								// Once a provider object exists it is reused, so each further
								// matching action is appended to its "actions" array.
								if (providerActions.has(providerRow.get("WF_PROVIDER_ID").toString())) {
									providers = providerActions
											.getJSONObject(providerRow.get("WF_PROVIDER_ID").toString());
									if (providers.has("actions")) {
										actions = providers.getJSONArray("actions");
									}
								} else {
									providers.put("providerId", providerRow.get("WF_PROVIDER_ID"));
									providers.put("providerClass", providerRow.get("WF_PROVIDER_CLASS"));
									// Decided once per provider, when its object is first created,
									// from whether the whole fetched DataObject holds the
									// ADSProductDetails table, so every provider gets the same
									// value.
									if (dataObj.containsTable("ADSProductDetails")) {
										isIntegrated = true;
									}
									providers.put("isIntegrated", isIntegrated);
									providers.put("providerName", providerRow.get("WF_PROVIDER_NAME"));
								}
								JSONObject reqActions = new JSONObject();
								reqActions.put("actionId", actionRow.get("WF_ACTION_ID"));
								reqActions.put("priority", actionRow.get("PRIORITY"));
								reqActions.put("action", actionRow.get("WF_ACTION"));
								reqActions.put("actionName", actionRow.get("WF_ACTION_NAME"));
								reqActions.put("iconStyle", actionRow.get("ICON_STYLE"));
								reqActions.put("description", actionRow.get("DESCRIPTION"));
								reqActions.put("config_url", actionRow.get("CONFIG_URL"));
								reqActions.put("criteria", actionRow.get("CRITERIA"));
								reqActions.put("providerActionId", providerActionRow.get("WF_PROVIDER_ACTION_ID"));
								reqActions.put("providerActionClass", providerActionRow.get("WF_PROVIDER_ACTION_CLASS"));
								actions.put(reqActions);
								providers.put("actions", actions);
								providerActions.put(providerActionRow.get("WF_PROVIDER_ID").toString(), providers);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return providerActions;
	}

	/**
	 * Expects provider id mapped to {"policies": [{"policyId", "configurations": [provider action
	 * ids]}]}. For each policy it deletes that policy's SSPWFConfiguration rows for this
	 * provider's actions, then adds one row per listed id. Failures are printed and rethrown as a
	 * plain Exception carrying only the message.
	 */
	public static void updateWorkflowConfiguration(JSONObject configuration) throws Exception {
		try {
			List<String> tableList = new ArrayList<>();
			tableList.add("SSPWFProviderVsActions");
			tableList.add("SSPWFRequestActions");
			tableList.add("SSPWFConfiguration");
			tableList.add("SSPWFProviders");

			List<String> optionalTableList = new ArrayList<>();
			optionalTableList.add("SSPWFConfiguration");
			// Loaded once with no criteria; every delete and add goes to this in-memory
			// DataObject, and because it is reused, each update call below also carries changes
			// made in earlier iterations.
			DataObject dataObj = CommonUtil.getPersistence().get(tableList, optionalTableList, (Criteria) null);
			Iterator it = configuration.keys();
			while (it.hasNext()) {
				String providerId = (String) it.next();
				JSONObject providerObj = configuration.getJSONObject(providerId);
				JSONArray providerArray = providerObj.getJSONArray("policies");
				for (int policyItem = 0; policyItem < providerArray.length(); policyItem++) {
					JSONObject policies = providerArray.getJSONObject(policyItem);
					Long policyId = policies.getLong("policyId");
					JSONArray polConfiguration = policies.getJSONArray("configurations");
					Criteria policyCr = new Criteria(Column.getColumn("SSPWFConfiguration", "POLICY_ID"), policyId,
							QueryConstants.EQUAL);
					// The provider key is parsed as a long; a non-numeric key throws, and that
					// exception is the one rethrown.
					Criteria providerActionCr = new Criteria(
							Column.getColumn("SSPWFProviderVsActions", "WF_PROVIDER_ID"),
							Long.valueOf(Long.parseLong(providerId)), QueryConstants.EQUAL);
					Iterator<Row> providerActionIt = (Iterator<Row>) dataObj
							.getRows("SSPWFProviderVsActions", providerActionCr);
					while (providerActionIt.hasNext()) {
						Row providerActionRow = providerActionIt.next();
						Criteria actionCr = new Criteria(
								Column.getColumn("SSPWFProviderVsActions", "WF_ACTION_ID"),
								providerActionRow.get("WF_ACTION_ID"), QueryConstants.EQUAL);
						// With a non-empty new list, rows tying the policy to any provider's
						// action row sharing this WF_ACTION_ID are also deleted, so moving an
						// action from provider 1 to provider 2 leaves no row for provider 1.
						if (polConfiguration.length() > 0) {
							Iterator<Row> actionIt = (Iterator<Row>) dataObj
									.getRows("SSPWFProviderVsActions", actionCr);
							while (actionIt.hasNext()) {
								Row actionRow = actionIt.next();
								Criteria actionPolCr = policyCr.and(
										new Criteria(Column.getColumn("SSPWFConfiguration", "WF_PROVIDER_ACTION_ID"),
												actionRow.get("WF_PROVIDER_ACTION_ID"), QueryConstants.EQUAL));
								dataObj.deleteRows("SSPWFConfiguration", actionPolCr);
							}
						}
						// Runs even for an empty list, so sending "configurations": [] for a
						// policy clears all of this provider's rows for it.
						Criteria providerCr = policyCr.and(
								new Criteria(Column.getColumn("SSPWFConfiguration", "WF_PROVIDER_ACTION_ID"),
										providerActionRow.get("WF_PROVIDER_ACTION_ID"), QueryConstants.EQUAL));
						dataObj.deleteRows("SSPWFConfiguration", providerCr);
					}
					// Each element is read with getLong; the ids are not checked against
					// SSPWFProviderVsActions here.
					for (int configItem = 0; configItem < polConfiguration.length(); configItem++) {
						Long providerActionId = Long.valueOf(polConfiguration.getLong(configItem));
						Row row = new Row("SSPWFConfiguration");
						row.set("POLICY_ID", policyId);
						row.set("WF_PROVIDER_ACTION_ID", providerActionId);
						dataObj.addRow(row);
					}
					CommonUtil.getPersistence().update(dataObj);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * Maps each WF_ACTION_ID, as a string, to its WF_ACTION value; an empty object when the table
	 * is empty or the query fails.
	 */
	public static JSONObject getAllRequestActionPermissions() {
		JSONObject permissions = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("SSPWFRequestActions",
					(Criteria) null);
			if (!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("SSPWFRequestActions");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					permissions.put(row.get("WF_ACTION_ID").toString(), row.get("WF_ACTION"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return permissions;
	}

	/**
	 * Collects user LDAP attributes and the workflow AD questions for the reset and unlock setup.
	 * LDAP names are deduplicated with has(), which is case-sensitive; the first occurrence wins
	 * and is stored as a two-element array of attribute id and display name.
	 */
	public static JSONObject getResetUnlockConfigurationDetails() {
		JSONObject details = new JSONObject();
		try {
			Hashtable allAttributes = DirectorySearchHandler.getInstance()
					.getAllAttributes(new String[] { "user" });
			ArrayList<Properties> userAttributes = (ArrayList) allAttributes.get("user");
			JSONObject attributes = new JSONObject();
			for (Properties attribute : userAttributes) {
				Integer aId = (Integer) attribute.get("ATTRIB_ID");
				String disName = (String) attribute.get("ATTRIB_DISP_NAME");
				String ldapName = (String) attribute.get("ATTRIB_LDAP_NAME");
				if (!attributes.has(ldapName)) {
					attributes.put(ldapName, new Object[] { aId, disName });
				}
			}
			details.put("ALL_USER_LDAP_ATTRIBUTES", attributes);
			details.put("ALL_QUESTIONS", ADQuestionsHandler.getWorkFlowADQuestions());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return details;
	}

	/**
	 * Deletes every SSPWFConfiguration row, after which the one-argument isWorkflowConfigured is
	 * false for all policies; failures are only printed.
	 */
	public static void removeWorkflowConfigurations() {
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("SSPWFConfiguration", (Criteria) null);
			dataObj.deleteRows("SSPWFConfiguration", (Criteria) null);
			CommonUtil.getPersistence().update(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deduplicates by lowercased LDAP name while keeping the first spelling as the key, so for
	 * "mail" then "Mail" only "mail" is stored, with ATTRIB_ID and ATTRIB_DISPLAY_NAME.
	 */
	public static JSONObject getAllUserLDAPAttribute() {
		JSONObject attributes = new JSONObject();
		try {
			Hashtable allAttributes = DirectorySearchHandler.getInstance()
					.getAllAttributes(new String[] { "user" });
			ArrayList<JSONObject> userAttributes = (ArrayList) allAttributes.get("user");
			ArrayList<String> attrList = new ArrayList();
			for (JSONObject attribute : userAttributes) {
				Integer aId = (Integer) attribute.get("ATTRIB_ID");
				String disName = (String) attribute.get("ATTRIB_DISP_NAME");
				String ldapName = (String) attribute.get("ATTRIB_LDAP_NAME");
				if (!attrList.contains(ldapName.toLowerCase())) {
					attrList.add(ldapName.toLowerCase());
					JSONObject attrObj = new JSONObject();
					attrObj.put("ATTRIB_ID", aId);
					attrObj.put("ATTRIB_DISPLAY_NAME", disName);
					attributes.put(ldapName, attrObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attributes;
	}

	/**
	 * Each modified entry may carry QID, QTEXT, ATTRIB_LDAP_NAME and IS_ENABLED. Only ADSSP users
	 * can edit question text or attribute and delete questions; other users can only change
	 * selection. A missing IS_ENABLED reads as false and deselects the question. Returns false on
	 * any exception, and changes made before it remain.
	 */
	public static boolean saveWFQuestionConfig(JSONArray deletedQIds, JSONArray modifiedQList) {
		try {
			// A null credential makes getLoginId throw a NullPointerException, which is caught, so
			// the method returns false.
			boolean isADSSPAdmin = ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId());
			for (int i = 0; i < modifiedQList.length(); i++) {
				JSONObject obj = modifiedQList.getJSONObject(i);
				String qId = obj.optString("QID", null);
				// Question text is URI-encoded before it is passed on for storage.
				String qText = obj.has("QTEXT") ? StrUtil.encodeURIComponent(obj.getString("QTEXT")) : null;
				String ldapName = obj.optString("ATTRIB_LDAP_NAME", null);
				boolean isEnabled = obj.optBoolean("IS_ENABLED");

				if ((isADSSPAdmin) && ((qText != null) || (ldapName != null))) {
					JSONObject qDetails = ADQuestionsHandler.updateADQuestion(qId, qText, ldapName);
					// qId is replaced by the QUESTION_ID the update returns, so the selection step
					// uses that id.
					qId = qDetails.optString("QUESTION_ID");
				}
				updateWFADQuestion(qId, Boolean.valueOf(isEnabled));
			}
			if (isADSSPAdmin) {
				for (int i = 0; i < deletedQIds.length(); i++) {
					ADQuestionsHandler.deleteADQuestion(deletedQIds.getString(i));
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Enabling adds a SSPWorkFlowADQuestionsMap row with IS_SELECTED true only when none exists,
	 * so repeating it changes nothing; disabling deletes every row for the question. A qId that
	 * does not parse as a long throws NumberFormatException to the caller.
	 */
	public static void updateWFADQuestion(String qId, Boolean status) throws Exception {
		Criteria c = new Criteria(Column.getColumn("SSPWorkFlowADQuestionsMap", "QUESTION_ID"),
				Long.valueOf(Long.parseLong(qId)), QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("SSPWorkFlowADQuestionsMap", c);
		if ((status.booleanValue()) && (dataObject.isEmpty())) {
			Row r = new Row("SSPWorkFlowADQuestionsMap");
			r.set("QUESTION_ID", Long.valueOf(Long.parseLong(qId)));
			r.set("IS_SELECTED", Boolean.valueOf(true));
			DataObject dObj = CommonUtil.getPersistence().constructDataObject();
			dObj.addRow(r);
			CommonUtil.getPersistence().add(dObj);
		} else if (!status.booleanValue()) {
			CommonUtil.getPersistence().delete(c);
		}
	}

	/**
	 * Turns an API error code into a message key: two REST API keys are mapped to helpdesk keys,
	 * any other STATUS_MESSAGE is returned as it is, and a code with no properties gives the
	 * update_failed key.
	 */
	public static String errorHandler(String errorCode) {
		ADSSPAPIErrorHandler errorHandlerObj = new ADSSPAPIErrorHandler();
		Properties errorProps = errorHandlerObj.getErrorProperties(errorCode);
		if (errorProps != null) {
			if ("ads.restapi.error.domain_not_found".equals(errorProps.get("STATUS_MESSAGE"))) {
				return "adssp.config.admin_tools.helpdesk.domain_not_found";
			} 
			else if("ads.restapi.error.api_not_found".equals(errorProps.get("STATUS_MESSAGE")))
			{
				return "adssp.config.admin_tools.helpdesk.api_not_found";
			}
			return errorProps.get("STATUS_MESSAGE").toString();
		}
		return "adssp.config.admin_tools.helpdesk.update_failed";
	}
}
