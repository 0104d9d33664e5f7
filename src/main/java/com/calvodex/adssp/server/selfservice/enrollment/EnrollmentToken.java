/*
 * Tracks one user's progress through multi-factor enrollment under a policy. The constructors
 * resolve the user's GUID and policy. constructEnrollmentGroups then asks each configured
 * authenticator class whether the user is already enrolled, and sorts the pending authenticators
 * into a queue of mandatory ones plus per-module groups of optional ones, each group needing a
 * number of factors. doEnrollAction drives each step: it picks the current authenticator
 * (mandatory ones first), delegates to that authenticator's class, and advances or re-offers the
 * choice when REGISTRATION_SUCCESS or CHOOSE_VERIFY comes back as an ADSSPException. The lists,
 * the step counters and currentAuthId are mutable state shared by these calls, and
 * constructEnrollmentStatus recomputes isEnrolled after each change.
 */
package com.calvodex.adssp.server.selfservice.enrollment;

import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrollmentToken {
	
	private	Long			loginId					= null;
	private boolean			isEnrolled				= false;
	/**
	 * totalSteps is fixed when the groups are built; currentStep advances as authenticators are
	 * chosen and enrolled, which gives a progress count such as 2 of 3.
	 */
	private int				totalSteps				= 0;
	private int				currentStep				= 0;
	private	String			objectGUID				= null;
	private	String			loginName				= null;
	private Long			policyId				= null;
	private String			domainName				= null;
	private String			responseAPI				= null;
	/**
	 * The request's ENROLL_MODULES array. Each entry has MODULE_TABLE, AUTH_DETAILS and an
	 * optional NO_OF_FACTORS that defaults to 1. Both group building and canRemoveEnrollment
	 * rescan it.
	 */
	private	JSONArray		enrollmentModules		= null;
	private List<Long>		enabledAuths			= new ArrayList<>();
	private	List<Long>		mandatoryAuths			= new ArrayList<>();
	/**
	 * Mandatory authenticators still to enroll, in module order. doEnrollAction always takes
	 * element 0 next.
	 */
	private	List<Long>		mandatoryAuthsToBeEnrolled	= new ArrayList<>();
	/**
	 * Each map holds AUTH_LIST (the optional ids still pending), NO_OF_FACTORS (how many of them
	 * are still required), MODULE_TABLE, and NO_OF_FACTORS_SET (the module's configured count).
	 */
	private	List<Map<String, Object>>		optionalEnrollmentGroups	= new ArrayList<>();
	private	List<Long>		enrolledAuths			= new ArrayList<>();
	private	List<Long>		partiallyEnrolledAuths	= new ArrayList<>();
	/**
	 * The authenticator being enrolled now. It is null while the user has not yet picked one from
	 * a choice list.
	 */
	private	Long			currentAuthId				= null;
	/**
	 * Set to false when a required authenticator is listed as unsupported by the client, or when a
	 * module needs more factors than it has enrollable options. While false, isEnrolled stays
	 * false.
	 */
	private	boolean			ableToEnroll				= true;
	private List<Long> 		unsupportedEnrollments		= new ArrayList<>();
	private boolean 		updateEnrollmentType 		= false;
	private boolean			supportEnrollmentAckNotification 		= false;
	
	public EnrollmentToken(Long loginId, Long policyId, JSONObject requestObject) throws Exception {
		this(loginId, policyId, ADAuthHandler.getLoginUserDetails(loginId), requestObject);
	}

	private EnrollmentToken(Long loginId, Long policyId, Properties userDetails, JSONObject requestObject)
			throws Exception {
		// The domain comes from the LOGIN_DOMAIN_NAME property; there is no constant for it.
		this(loginId, policyId, userDetails.getProperty(EnrollmentConstants.LOGIN_NAME),
				userDetails.getProperty("LOGIN_DOMAIN_NAME"), requestObject);
	}
	
	public EnrollmentToken(Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject) throws Exception {
		this.loginId	= loginId;
		this.loginName	= loginName;
		this.domainName	= domainName;	
		Properties prop = UserUtil.getUserData(domainName, loginName);
		this.objectGUID = prop.getProperty("objectGUID");
		// With no policy given, the policy is taken from the permission lookup for this user.
		if(policyId == null) {
			Hashtable policyHash = PolicyHandler.checkPermission(domainName, loginName);
			policyId = (Long) policyHash.get("policyId");
		}
		this.policyId	= policyId;
		enrollmentModules = requestObject.optJSONArray("ENROLL_MODULES");
		// A missing or empty ENROLL_MODULES array fails construction, because every later step
		// iterates these modules.
		if(enrollmentModules ==  null || enrollmentModules.length()==0){
			throw new Exception("Invalid module params");
		}
		if(requestObject.has("RESPONSE_API")) {
			this.responseAPI = requestObject.getString("RESPONSE_API");
		}
		// These must be read before constructEnrollmentGroups runs, because group building filters
		// out unsupported ids and constructEnrollmentStatus checks updateEnrollmentType.
		if(requestObject.has("UNSUPPORTED_ENROLL_METHODS")) {
			this.unsupportedEnrollments = CommonUtil.jsonArrayToArrayList(requestObject.optJSONArray("UNSUPPORTED_ENROLL_METHODS"));
		}
		
		this.updateEnrollmentType = requestObject.optBoolean("UPDATE_ENROLLMENT_TYPE");
		constructEnrollmentGroups(requestObject);
	}
	
	public void resetProps() {
		totalSteps	= 0;
		// currentStep restarts at 1, not 0, so the first enrollment is shown as step 1.
		currentStep				= 1;
		enabledAuths			= new ArrayList<>();
		mandatoryAuths			= new ArrayList<>();
		mandatoryAuthsToBeEnrolled	= new ArrayList<>();
		optionalEnrollmentGroups	= new ArrayList<>();
		enrolledAuths			= new ArrayList<>();
		partiallyEnrolledAuths	= new ArrayList<>();
	}
	
	public void constructEnrollmentGroups(JSONObject requestObject) throws Exception {
		this.resetProps();
		JSONObject authGeneralDetails = MFAConfigurationHandler.getAuthenticatorDetails();
		Long authId = null;
		String tableName = null;
		JSONArray authDetails = null;
		JSONObject moduleData = null;
		List<Long> checkedAuths = new ArrayList<>();
		List<Long> optionalAuthsToBeEnrolled = null;
		// Native-app filtering applies only when the request says it is a native app and does not
		// report MFA support. In that case, authenticators in UNSUPPORTED_NATIVE_ENROLL_METHODS
		// are treated as not enrolled.
		boolean nativeSupportCheck = !requestObject.optBoolean("IS_NATIVE_APP") || requestObject.optBoolean("IS_MFA_SUPPORTED");
		List<Long> unsupportedNativeEnrollMethods = Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_NATIVE_ENROLL_METHODS);
		for(int i=0; i<enrollmentModules.length(); i++) {
			moduleData = enrollmentModules.getJSONObject(i);
			// noOfFactors counts down the factors this module still needs; noOfFactorsSet keeps
			// the configured value for isMFAEnrolled.
			int noOfFactors = moduleData.optInt("NO_OF_FACTORS", 1);
			int noOfFactorsSet = noOfFactors;
			tableName = moduleData.getString("MODULE_TABLE");
			authDetails = moduleData.getJSONArray("AUTH_DETAILS");
			optionalAuthsToBeEnrolled = new ArrayList<>();
			for(int j=0; j<authDetails.length(); j++) {
				JSONObject authObject = authDetails.getJSONObject(j);
				authId = authObject.getLong("AUTHENTICATOR_ID");
				// An authenticator is checked only the first time it appears across all modules.
				// Later occurrences reuse the earlier result from the branch below.
				if(!checkedAuths.contains(authId)) {
					boolean isMandatory = authObject.optBoolean("IS_MANDATORY");
					enabledAuths.add(authId);
					if(isMandatory) {
						mandatoryAuths.add(authId);
					}
					
					JSONObject authProp = authGeneralDetails.getJSONObject(Long.toString(authId));
					Class c = Class.forName(authProp.getString("AUTHENTICATOR_CLASS"));
					MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface) c.newInstance();
					// The authenticator class reports TRUE, PARTIAL or another string, compared
					// case-insensitively. Only TRUE counts as enrolled, and PARTIAL is also
					// recorded separately.
					String enrollStatus = authInstance.isEnrolled(authId, loginId, policyId, loginName, domainName, requestObject);
					if(enrollStatus.equalsIgnoreCase("PARTIAL")) {
						partiallyEnrolledAuths.add(authId);
					}
					if((!nativeSupportCheck && unsupportedNativeEnrollMethods.contains(authId)) || !enrollStatus.equalsIgnoreCase("TRUE")) {
						if(isMandatory) {
							// A mandatory authenticator the client cannot enroll still uses up a
							// factor, but blocks completion. Once the factor count reaches zero,
							// further unenrolled mandatory ones are not queued.
							if(unsupportedEnrollments.contains(authId)) {
								ableToEnroll = false;
								noOfFactors--;
							} else if(noOfFactors > 0) {
								mandatoryAuthsToBeEnrolled.add(authId);
								noOfFactors--;
								totalSteps++;
							}
						} else if(!optionalAuthsToBeEnrolled.contains(authId)){
							optionalAuthsToBeEnrolled.add(authId);
						}
					} else {
						enrolledAuths.add(authId);
						if(noOfFactors > 0) {
							noOfFactors--;
						}
					}
					checkedAuths.add(authId);
				} else {
					// A repeat: if already enrolled, it counts toward this module; if queued as
					// mandatory, it uses up one of this module's factors; otherwise it becomes an
					// option here too.
					if(enrolledAuths.contains(authId)) {
						if(noOfFactors > 0) {
							noOfFactors--;
						}
					} else if(!mandatoryAuthsToBeEnrolled.contains(authId)) {
						optionalAuthsToBeEnrolled.add(authId);
					} else {
						noOfFactors--;
					}
				}
			}
			optionalAuthsToBeEnrolled.removeAll(unsupportedEnrollments);
			// For example, a module with NO_OF_FACTORS 2, where A is enrolled and B and C are
			// pending optional: the count drops to 1, and a group of {B, C} needing 1 factor is
			// added. With zero options, ableToEnroll becomes false and the count is clamped to 0.
			if(noOfFactors > 0) {
				if(noOfFactors > optionalAuthsToBeEnrolled.size()) {
					ableToEnroll = false;
					noOfFactors = optionalAuthsToBeEnrolled.size();
				}
				if(optionalAuthsToBeEnrolled.size() > 0) {
					Map<String, Object> optionalGroup = new HashMap<>();
					optionalGroup.put("AUTH_LIST", optionalAuthsToBeEnrolled);
					optionalGroup.put("NO_OF_FACTORS", noOfFactors);
					optionalGroup.put("MODULE_TABLE", tableName);
					optionalGroup.put("NO_OF_FACTORS_SET", noOfFactorsSet);
					optionalEnrollmentGroups.add(optionalGroup);
					totalSteps = totalSteps + noOfFactors;
					// When there are more options than needed, each factor costs two steps:
					// chooseVerify adds one step when the user picks, and enrollAuth adds one when
					// the pick is enrolled. In the example above, totalSteps gains 2.
					if(noOfFactors<optionalAuthsToBeEnrolled.size()) {
						totalSteps = totalSteps + noOfFactors;
					}
				}
			}
		}
		constructEnrollmentStatus();
	}
	
	public void constructEnrollmentStatus() throws Exception {
		// Complete only when nothing is queued and no blocking condition was recorded.
		isEnrolled = mandatoryAuthsToBeEnrolled.isEmpty() && optionalEnrollmentGroups.isEmpty() && ableToEnroll;
		// A login id of 0 means there is no user record yet. One is created once the user has any
		// full or partial enrollment, and its id is stored here.
		if(loginId == 0l && isPartiallyEnrolled()) {
			loginId = ADSSPUserHandler.addDomainUser(loginName, domainName);
		}
		if(updateEnrollmentType) {
			com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler.updateEnrollmentType(this, false);
		}
	}
	
	public void doEnrollAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
		try {
			// Nothing left to enroll ends the call without touching the response.
			if(isEnrolled() || !containsEnrollableAuths())return;
			// A new authenticator is picked when none is current or the current one has just been
			// enrolled. Mandatory authenticators come before any optional group.
			if(currentAuthId == null || enrolledAuths.contains(currentAuthId)) {
				if(mandatoryAuthsToBeEnrolled.size()>0) {
					currentAuthId = mandatoryAuthsToBeEnrolled.get(0);
					responseObject.put("ENROLL_HEADER_TEXT", "adssp.selfservice.enrollment.mandated.authenticators");
				} else if(optionalEnrollmentGroups.size()>0) {
					chooseVerify(requestObject, responseObject);
				} else {
					this.isEnrolled = true;
				}
			}
			if(currentAuthId != null) {
				JSONObject authProp = MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(currentAuthId));
				Class c = Class.forName(authProp.getString("AUTHENTICATOR_CLASS"));
				MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface) c.newInstance();
				authInstance.doEnrollmentAction(requestObject, responseObject);
			}
		} catch (ADSSPException e) {
			// The authenticator signals results through exception messages. On success the
			// enrollment is recorded, and the method calls itself so the same request moves on to
			// the next authenticator; the recursion stops once isEnrolled is set or nothing
			// enrollable remains.
			if(e.getMessage().equalsIgnoreCase("REGISTRATION_SUCCESS")) {
				enrollAuth();
				if(updateEnrollmentType) {
					com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler.updateEnrollmentType(this, true);
				}else {
					com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler.updateEnrollmentType(this.getLoginId(), currentAuthId, true);
				}
				
				// Acknowledgement is enabled once any enrolled authenticator is missing from
				// UNSUPPORTED_ENROLLMENT_ACKNOWLEDGEMENT_METHODS, and is never cleared here.
				ArrayList<Long> unsupportedEnrollmentAckAuthList = new ArrayList<>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_ENROLLMENT_ACKNOWLEDGEMENT_METHODS));
				if(!unsupportedEnrollmentAckAuthList.contains(currentAuthId)) {
					supportEnrollmentAckNotification = true;
				}
				doEnrollAction(requestObject, responseObject);
			} else if(e.getMessage().equalsIgnoreCase("CHOOSE_VERIFY") && mandatoryAuthsToBeEnrolled.isEmpty() && !optionalEnrollmentGroups.isEmpty()) {
				Map<String, Object> enrollmentGroup = optionalEnrollmentGroups.get(0);
				List<Long> optionalList = (List) enrollmentGroup.get("AUTH_LIST");
				int noOfFactors = (Integer) enrollmentGroup.get("NO_OF_FACTORS");
				if(optionalList.size() > noOfFactors) {
					currentStep--;
					currentAuthId = null;
					requestObject.remove("CHOSEN_AUTH_ID");
					doEnrollAction(requestObject, responseObject);
				}
			}
		}
	}

	private void enrollAuth() throws Exception{
		// currentAuthId is a Long, so the remove calls below use List.remove(Object) and remove by
		// value, not by index.
		this.enrolledAuths.add(this.currentAuthId);
		if(this.mandatoryAuthsToBeEnrolled.contains(this.currentAuthId)) {
			this.mandatoryAuthsToBeEnrolled.remove(this.currentAuthId);
			currentStep++;
		}
		List<Map<String, Object>> finishedGroups = new ArrayList<>();
		for(Map<String, Object> optionalGroups : optionalEnrollmentGroups) {
			List<Long> authList = (List) optionalGroups.get("AUTH_LIST");
			int noOfFactors = (Integer) optionalGroups.get("NO_OF_FACTORS");
			if(authList.contains(this.currentAuthId)) {
				authList.remove(this.currentAuthId);
				noOfFactors--;
				currentStep++;
				optionalGroups.put("NO_OF_FACTORS", noOfFactors);
			}
			// Groups are collected here and removed after the loop, because removing them while
			// iterating optionalEnrollmentGroups would throw ConcurrentModificationException.
			if(noOfFactors == 0) {
				finishedGroups.add(optionalGroups);
			}
		}
		if(finishedGroups.size() > 0) {
			optionalEnrollmentGroups.removeAll(finishedGroups);
		}
		constructEnrollmentStatus();
	}
	
	private void chooseVerify(JSONObject requestObject, JSONObject responseObject) throws Exception {
		// Only the first optional group is offered; later groups wait until it is finished and
		// removed.
		Map<String, Object> enrollmentGroup = optionalEnrollmentGroups.get(0);
		List<Long> optionalList = (List) enrollmentGroup.get("AUTH_LIST");
		String tableName = (String) enrollmentGroup.get("MODULE_TABLE");
		responseObject.put("ENROLL_HEADER_TEXT", "adssp.selfservice.enrollment.mandated.authenticators");
		// A client pick is accepted only if it is in this group's pending list; any other value
		// falls through to the steps below.
		if(requestObject.has("CHOSEN_AUTH_ID")){
			Long chosenAuthId = requestObject.optLong("CHOSEN_AUTH_ID");
			if(optionalList.contains(chosenAuthId)) {
				this.currentAuthId = chosenAuthId;
				this.currentStep++;
				return;
			}
		}
		// When every pending option is required, there is nothing to choose, so the first one is
		// taken without a step increment. Otherwise currentAuthId stays null, so doEnrollAction
		// delegates nothing and the client gets the chooser.
		if(optionalList.size() == (Integer) enrollmentGroup.get("NO_OF_FACTORS")) {
			this.currentAuthId = optionalList.get(0);
		} else {
			this.currentAuthId = null;
			responseObject.put("LOAD", "enroll-components/choose-authenticator");
			responseObject.put("AUTH_OPTIONS", getAuthOptions(optionalList));
		}
	}
	
	/**
	 * Each option pairs the configured display name with the id. An id missing from the
	 * authenticator details throws JSONException.
	 */
	public JSONArray getAuthOptions(List<Long> optionalList) throws JSONException {
		JSONArray jsonArray= new JSONArray();
		JSONObject authDetails = MFAConfigurationHandler.getAuthenticatorDetails();
		for(Long authId : optionalList) {
			JSONObject authObject = new JSONObject();
			authObject.put("AUTH_NAME", authDetails.getJSONObject(authId.toString()).get("AUTHENTICATOR_DISPLAY_NAME"));
			authObject.put("AUTH_ID", authId);
			jsonArray.put(authObject);
		}
		return jsonArray;
	}
	
	/**
	 * An MFA verification group blocks only while none of its configured factors are satisfied.
	 * For example, with 2 set and 1 still required, it counts as enrolled; with 2 and 2, it does
	 * not.
	 */
	public boolean isMFAEnrolled() {
		boolean isEnrolled = true;
		for(Map<String, Object> op : optionalEnrollmentGroups) {
			if(((String) op.get("MODULE_TABLE")).equals("SSPMFAVerificationsSettings")) {
				if(((Integer) op.get("NO_OF_FACTORS")).intValue() == ((Integer) op.get("NO_OF_FACTORS_SET")).intValue())
					isEnrolled = false;
			}
		}
		return mandatoryAuthsToBeEnrolled.size() == 0 && isEnrolled;
	}

	public boolean isPartiallyEnrolled() {
		return this.isEnrolled || this.enrolledAuths.size()>0 || partiallyEnrolledAuths.size()>0;
	}
	
	public boolean isEnrolled() {
		return isEnrolled;
	}
	
	public boolean isEnrolled(Long authId) {
		return enrolledAuths.contains(authId);
	}
	
	public int getCurrentStep() {
		return currentStep;
	}
	
	public int getTotalSteps() {
		return totalSteps;
	}

	public Long getLoginId() {
		return loginId;
	}
	
	public Long getPolicyId() {
		return this.policyId;
	}
	
	public String getDomainName() {
		return this.domainName;
	}
	
	public String getLoginName() {
		return this.loginName;
	}
	
	public String getObjectGUID() {
		return this.objectGUID;
	}
	
	public String getResponseAPI() {
		return this.responseAPI;
	}
	
	public Long getCurrentAuthId() {
		return this.currentAuthId;
	}

	public boolean isForced() {
		return mandatoryAuths.size()>0;
	}

	public boolean isAbleToEnroll() {
		return this.ableToEnroll;
	}
	
	public boolean isSupportEnrollmentAckNotification() {
		return this.supportEnrollmentAckNotification;
	}

	/**
	 * Returns the live list; changes made by callers alter this token's state.
	 */
	public List<Long> getEnrolledAuths() {
		return enrolledAuths;
	}

	public List<Long> getMandatoryAuths() {
		return mandatoryAuths;
	}
	
	public List<Long> getMandatoryEnrolledAuths() {
		// Copies of the enrolled list, split by membership in mandatoryAuths, so callers cannot
		// alter the token through them.
		List<Long> mandatoryAuths = new ArrayList<>(enrolledAuths);
		mandatoryAuths.retainAll(this.mandatoryAuths);
		return mandatoryAuths;
	}
	
	public List<Long> getOptionalEnrolledAuths() {
		List<Long> optionalAuths = new ArrayList<>(enrolledAuths);
		optionalAuths.removeAll(this.mandatoryAuths);
		return optionalAuths;
	}

	public List<Long> getPartiallyEnrolledAuths() {
		return this.partiallyEnrolledAuths;
	}

	public List<Long> getEnabledAuths() {
		return enabledAuths;
	}
	
	public boolean containsEnrollableAuths() {
		return mandatoryAuthsToBeEnrolled.size()>0 || optionalEnrollmentGroups.size()>0;
	}
	
	/**
	 * Removal is refused if any enrolled authenticator to be removed is mandatory. It is also
	 * refused if, without the removed ones, any module other than SSPEnrollmentSettings would have
	 * fewer enrolled authenticators than its NO_OF_FACTORS; for example, a module needing 2 with A
	 * and B enrolled fails when B is removed. Ids that are not both enabled and enrolled are
	 * ignored.
	 */
	public boolean canRemoveEnrollment(List<Long> authIdsToBeRemoved) {
		try {
			List<Long> idsToBeChecked = new ArrayList<>();
			for(Long authIdToBeRemoved : authIdsToBeRemoved) {
				if(enabledAuths.contains(authIdToBeRemoved) && enrolledAuths.contains(authIdToBeRemoved) ) {
					if(mandatoryAuths.contains(authIdToBeRemoved)) {
						return false;
					} else {
						idsToBeChecked.add(authIdToBeRemoved);
					}
				}
			}
			int noOfFactors = 0;
			for(int i=0; i<enrollmentModules.length(); i++) {
				JSONObject moduleData = enrollmentModules.getJSONObject(i);
				noOfFactors = moduleData.optInt("NO_OF_FACTORS", 1);
				String tableName = moduleData.getString("MODULE_TABLE");
				if(tableName.equalsIgnoreCase("SSPEnrollmentSettings")) {
					continue;
				}
				JSONArray authDetails = moduleData.getJSONArray("AUTH_DETAILS");
				for(int j=0; j<authDetails.length() && noOfFactors > 0; j++) {
					JSONObject authObject = authDetails.getJSONObject(j);
					Long authId = authObject.getLong("AUTHENTICATOR_ID");
					if(!idsToBeChecked.contains(authId) && enrolledAuths.contains(authId)) {
						noOfFactors--;
					}
				}
				if(noOfFactors > 0) {
					return false;
				}
			}
		} catch (Exception e) {
			// A failure while reading the modules is only printed, and the method then returns
			// true.
			e.printStackTrace();
		}
		return true;
	}
}
