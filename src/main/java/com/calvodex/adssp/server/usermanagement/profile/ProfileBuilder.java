/*
 * Bulk-enrolls the users of one policy into self-service verification methods (security question
 * answers, mail, mobile and DUO) from imported rows. The constructor finds the domain and its user
 * table from the policy id. buildProfile walks the imported rows in batches of about 2000: it
 * validates each row, checks that the user falls under this policy, and finds or creates the
 * user's login id. Accepted rows are grouped by login id and handed to enrollUsers, which reloads
 * the enrollment tables, applies each row through updateEnrollmentDO, saves, sets enrollment type
 * bits in SSPUserPropertyMap, then sends notifications and an audit entry. Failures go into the
 * caller's failedUsers map, while enrolledUsers and enrolledUsersCount track successes across all
 * batches, so a user counted as enrolled is not added to failedUsers.
 */
package com.calvodex.adssp.server.usermanagement.profile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.authenticators.DUOAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMailAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMobileAuthenticator;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance covers one import for one policy; enrolledUsers and enrolledUsersCount start at
 * construction and are never reset between calls to buildProfile.
 */
public class ProfileBuilder {

	/**
	 * Named after the class plus this instance's hash code, so each builder logs under its own
	 * logger name.
	 */
	private Logger logger;
	
	/**
	 * The five DataObjects hold whole tables (null criteria); enrollUsers reloads all of them at
	 * the start of every batch, so the copies loaded by the constructor are replaced before
	 * updateEnrollmentDO first reads them.
	 */
	private DataObject userPropertyMapDataObject;
	
	private DataObject usersPersonalDataObject;
	
	private DataObject buildInQuestionsDataObject;
	
	private DataObject customQuestionsDataObject;
	
	private DataObject duoEnrollmentDataObject;
		
	/**
	 * Only the values are read: each is the list of row Hashtables for one user, and the NAME of
	 * the first row is taken as that user's account name.
	 */
	private Hashtable<String, ArrayList> usersToBeEnrolled;
	
	/**
	 * Only the ALLOW_PARTIAL_EMPTY entry is read, as a Boolean that may be absent.
	 */
	private Hashtable enrollmentProperties;
	
	private Long policyId;
	
	/**
	 * When true, existing answers, mail and mobile values are replaced instead of added to.
	 */
	private boolean isOverWrite; 
		
	/**
	 * Account name to error message; this is the caller's own map, filled in place, so the caller
	 * sees failures even without getFailedUsers.
	 */
	private Map<String, String> failedUsers;	
	
	/**
	 * Counts distinct users enrolled across all batches; lowered again if a batch fails before
	 * saving.
	 */
	private Long enrolledUsersCount;
	
	/**
	 * Lowercased account names enrolled so far; used to count each user once and to keep enrolled
	 * users out of failedUsers.
	 */
	private ArrayList<String> enrolledUsers;
	
	private String domainName;

	private String userTableName;		
		
	/**
	 * The import field flags are distinct powers of two, so several can be combined in one int
	 * with bitwise OR.
	 */
	public static final int QUESTION		= 1;
	public static final int ANSWER			= 2;
	public static final int MOBILE_NUMBER	= 4;
	public static final int MAIL_ID			= 8;
	public static final int DUO_USERS		= 16;
	
	/**
	 * IMPORT_NAMES is parallel to IMPORT_NAMES_VALUES, and its strings are the keys buildProfile
	 * reads from each row Hashtable.
	 */
	public static final int[] IMPORT_NAMES_VALUES 	= { QUESTION, ANSWER, MOBILE_NUMBER, MAIL_ID, DUO_USERS};	
	public static final String[] IMPORT_NAMES	= { "QUESTION", "ANSWER", "MOBILE", "MAIL", "ENROLL_DUO" };
	
	/**
	 * COLUMNS and KEYS are parallel arrays handed to UserUtil.getUserProps; isUserPermitted later
	 * reads the distinguishedName, objectGuid and primaryGroupID keys from the result.
	 */
	private static final String[] COLUMNS =
		{"SAM_ACCOUNT_NAME", "NAME", "DISPLAY_NAME", "E_MAIL", "NAME", "NAME", "NAME", "DN_STRING", "OBJECT_GUID", "PRIMARY_GROUP_ID"};

	private static final String[] KEYS =
		{"sAMAccountName", "name", "displayName", "mail", "givenName", "initials", "sn", "distinguishedName", "objectGuid", "primaryGroupID"};

	public Map<String, String> getFailedUsers() {
		return failedUsers;
	}
	
	public Long getEnrolledUsersCount() {
		return enrolledUsersCount;
	}
	
	public Hashtable<String, ArrayList> getUsersToBeEnrolled() {
		return usersToBeEnrolled;
	}
	
	/**
	 * Logs every failure but records it only when the user is not yet enrolled in this run; the
	 * check lowercases the name while the map key keeps the given case, and a later failure for
	 * the same key replaces the earlier message.
	 */
	private void addFailedUser(String samAccountName, String errorMessage, String logMessage) {
		try {
			logger.log(Level.INFO, logMessage);
			if(!enrolledUsers.contains(samAccountName.toLowerCase())) {
				failedUsers.put(samAccountName, errorMessage);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Resolves the domain from the policy id; a failing initial table load is thrown to the caller
	 * as DataAccessException.
	 */
	public ProfileBuilder(Long policyId, Hashtable<String, ArrayList> usersToBeEnrolled,boolean isOverWrite, Map<String, String> failedUsers, Hashtable enrollmentProperties) throws DataAccessException {
		this.policyId			= policyId;
		this.usersToBeEnrolled	= usersToBeEnrolled;
		this.enrollmentProperties = enrollmentProperties;
		this.isOverWrite		= isOverWrite;
		this.logger				= Logger.getLogger(getClass().getName()+"_"+this.hashCode());
		this.enrolledUsersCount = 0L;
		this.failedUsers		= failedUsers;
		this.domainName 		= com.calvodex.adssp.server.domain.DomainHandler.getDomainNameFromPolicyId(policyId);
		this.userTableName		= DomainUtil.getDomainUserTableName(domainName);
		this.enrolledUsers		= new ArrayList<String>();
		this.userPropertyMapDataObject	= CommonUtil.getPersistenceLite().get("SSPUserPropertyMap", (Criteria)null);
		this.usersPersonalDataObject	= CommonUtil.getPersistenceLite().get("ADMPUsersPersonal", (Criteria)null);
		this.buildInQuestionsDataObject	= CommonUtil.getPersistenceLite().get("SSPBuildInQAMap", (Criteria)null);
		this.customQuestionsDataObject	= CommonUtil.getPersistenceLite().get("SSPCustomQAMap", (Criteria)null);
		this.duoEnrollmentDataObject	= CommonUtil.getPersistenceLite().get("SSPDuoAuthenticator", (Criteria)null);
	}
		
	/**
	 * Runs every batch on the calling thread; errors are printed rather than thrown, so results
	 * are read back through failedUsers and enrolledUsersCount.
	 */
	public void buildProfile() {
		buildProfile(this);
	}
	
	/**
	 * Each pass takes whole users until it has about poolSize rows, fetches their directory
	 * entries and logins with two IN queries, turns valid rows into per-login enrollment maps and
	 * passes them to enrollUsers. Any exception outside the per-row try stops all remaining
	 * batches.
	 */
	private static void buildProfile(ProfileBuilder profileBuilderInstance) {
		try {
			Long policyId = profileBuilderInstance.policyId;
			Hashtable<String, ArrayList> usersToBeEnrolled = profileBuilderInstance.usersToBeEnrolled;
			String userTableName = profileBuilderInstance.userTableName;
			String domainName = profileBuilderInstance.domainName;
			// Loaded once for all batches and used by isUserPermitted to check whether an account
			// is restricted.
			DataObject staleAccDO = CommonUtil.getPersistenceLite().get("StaleAccountUsers", (Criteria)null);
			
			// Built-in questions of this policy, used to turn imported question text into a
			// question id.
			ArrayList quesList = SQAAuthenticator.getQuestionDetails(policyId);

			JSONObject needToEnroll = new JSONObject();

			int size = usersToBeEnrolled.size();
			// Example: 4500 users give a first pool of 2000, and size later drops by the number of
			// users consumed, not by rows.
			int poolSize = (size > 2000 ? 2000 : size); 
			String[] userNames = new String[poolSize];
			
			Enumeration<ArrayList> usersEnumerator = usersToBeEnrolled.elements();
			ArrayList tempList = new ArrayList();
			while(usersEnumerator.hasMoreElements()) {
				int strIndex = 0;
				
				// i counts rows, not users: the else branch adds one per extra row, so a user with
				// three rows uses three slots of the pool. The inner loop always finishes a user,
				// so one user's rows never split across batches and tempList can exceed poolSize
				// by that user's extra rows.
				for(int i = 0 ; i < poolSize ; i++) {
					ArrayList userPropList = usersEnumerator.nextElement();					
					for(int uPL = 0; uPL < userPropList.size(); uPL++) {
						Hashtable userProp = (Hashtable)userPropList.get(uPL);						
						tempList.add(userProp);
						if(uPL == 0) {
							String userName = ((String)userProp.get("NAME")).trim();
							// strIndex counts users consumed in this pass; since each pass takes
							// at most poolSize users and poolSize never exceeds the users left,
							// nextElement is never called past the end.
							userNames[strIndex++] = userName;
						}else {
							i++;
						}
					}
				}
						
				// Only the users of this pass are fetched, which keeps each IN list no longer than
				// the pool.
				DataObject usersDO = CommonUtil.getPersistenceLite().get(userTableName, new Criteria(Column.getColumn(userTableName, "SAM_ACCOUNT_NAME"),userNames,QueryConstants.IN,false));
				Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"),userNames,QueryConstants.IN,false); 
				// Login rows are limited to this domain; getUserLoginInfo may add rows to
				// accountDO for users it creates during the pass.
				DataObject accountDO = CommonUtil.getPersistenceLite().get("AaaLogin", crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME") ,domainName,QueryConstants.EQUAL,false)));
																
				for(int i=0; i < tempList.size(); i++) {					
					Hashtable enrollProps = (Hashtable)tempList.get(i);
					
					// A row is skipped, with no failure entry, only when ALLOW_PARTIAL_EMPTY is
					// present and false and the row's IS_PARTIAL_EMPTY is present and true; a
					// missing flag lets the row through.
					if ((profileBuilderInstance.enrollmentProperties.get("ALLOW_PARTIAL_EMPTY") == null) || (Boolean)profileBuilderInstance.enrollmentProperties.get("ALLOW_PARTIAL_EMPTY") || (enrollProps.get("IS_PARTIAL_EMPTY") == null) || !(Boolean)enrollProps.get("IS_PARTIAL_EMPTY")) {
						String name = ((String)enrollProps.get("NAME")).trim();
						String que = ((String)enrollProps.get("QUESTION")).trim();
						String ans = ((String)enrollProps.get("ANSWER")).trim();
						String mailId = ((String)enrollProps.get("MAIL")).trim();
						String mobileNo = ((String)enrollProps.get("MOBILE")).trim();
						Boolean needToEnrollDuo = (Boolean)enrollProps.get("ENROLL_DUO");
						// An absent QUESTION_ID becomes 0, which means the question has to be
						// found from its text.
						Long queId = enrollProps.get("QUESTION_ID") == null ? 0L : (Long)enrollProps.get("QUESTION_ID");
						List<Long> methodsChosen = new ArrayList<>();
												
						// A value of - counts as empty in these checks. The question method is
						// chosen when either an id or question text is given and the answer is not
						// empty.
						if(((queId != 0) || ((que != null) && !que.isEmpty() && !"-".equals(que))) && (ans != null) && !ans.isEmpty() && !"-".equals(ans)) {
							methodsChosen.add(MFAConfigurationHandler.SQA_VERIFICATION_ID);
						}
						
						if(mailId != null && !mailId.isEmpty() && !"-".equals(mailId)) {
							// An invalid mail fails the whole row, dropping any other methods it
							// held.
							if(!isValidMailAddress(mailId)) {
								profileBuilderInstance.addFailedUser(name,"Email ID of the user is not valid.", "Email ID of the user "+name+" is not valid.");
								continue;
							}
							methodsChosen.add(MFAConfigurationHandler.MAIL_VERIFICATION_ID);
						}
						
						// A mobile number must match isValidMobileNumber; a failure here also
						// drops the whole row.
						if(mobileNo != null && !mobileNo.isEmpty() && !"-".equals(mobileNo)) {
							if(!isValidMobileNumber(mobileNo)) {
								profileBuilderInstance.addFailedUser(name,"Mobile Number of the user is not valid.", "Mobile Number of the user "+name+" is not valid.");
								continue;
							}
							methodsChosen.add(MFAConfigurationHandler.SMS_VERIFICATION_ID);
						}
						
						if(needToEnrollDuo != null && needToEnrollDuo) {
							methodsChosen.add(MFAConfigurationHandler.DUO_VERIFICATION_ID);
						}
						
						// Reached when every field is empty or - and DUO is not requested.
						if(methodsChosen.isEmpty()) {
							profileBuilderInstance.addFailedUser(name,"Some of the values are empty.", "Some of the values are empty : "+name);
							continue;
						}
								
						try {
							// isUserPermitted treats null or empty props as a user outside the
							// policy.
							Properties props = UserUtil.getUserProps(usersDO, userTableName, name, COLUMNS, KEYS);
							if(isUserPermitted(props, name,staleAccDO,profileBuilderInstance)) {
								// Creates a login for users that have none; only the loginId entry
								// of the result is read here.
								Hashtable loginInfo = getUserLoginInfo(name, accountDO, props ,profileBuilderInstance);
								Long loginId = (Long)loginInfo.get("loginId");
								// A null id is reported as a license limit; getUserLoginInfo also
								// returns no id when its own lookup throws.
								if(loginId == null) {
									profileBuilderInstance.addFailedUser(name,"License Count Exceeded! User skipped from enrollment.", "License Count Exceeded! User skipped from enrollment : "+name);
								}else {
									Hashtable hash = new Hashtable();
									// Only when no id was given: a text matching a built-in
									// question, localized or raw, takes that id; otherwise the
									// text is kept under Que for a custom question. Example: no
									// QUESTION_ID and a text matching no built-in question give
									// QId 0 with Que set to that text.
									if((queId ==  0) && !que.equals("")) {
										Long questionId = getBuildInQuestionId(quesList, que);
										if(!questionId.equals((long)0)) {
											queId = questionId;
										}else {
											hash.put("Que", que);
										}
									}
									hash.put("Answer", ans);
									hash.put("QId", queId);
									hash.put("LoginId", loginId);
									hash.put("samAccName", name);
									hash.put("Mobile", mobileNo);
									hash.put("MailId", mailId);
									hash.put("enrollDuo", needToEnrollDuo);
									hash.put("methodsChosen", methodsChosen);

									// append collects several rows of one user under the same
									// login id key, in row order.
									needToEnroll.append(Long.toString(loginId), hash);
								}
							}
						}catch(Exception e) {
							// A failure in one row is recorded and the loop moves on to the next
							// row.
							String message = e.getMessage() == null ? "-" : e.getMessage();
							profileBuilderInstance.addFailedUser(name,message,message);
						}
					}					
				}
				if(needToEnroll.length() != 0) {
					enrollUsers(needToEnroll,profileBuilderInstance);
				}
				
				// The pools are reset whatever enrollUsers recorded, so a failed batch is not
				// retried.
				size = size - strIndex;
				poolSize = (size > 2000 ? 2000 : size); 
				userNames = new String[poolSize];
				tempList = new ArrayList();
				needToEnroll = new JSONObject();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies one batch: writes each row into the in-memory DataObjects, saves them, updates the
	 * enrollment type per applied row, then notifies and audits the users newly enrolled in this
	 * batch. If anything throws before saved is set, the batch's new enrollments are taken back
	 * out of the counters and reported as failures.
	 */
	private static void enrollUsers(JSONObject enrollList ,ProfileBuilder profileBuilderInstance) {
		ArrayList<String> batchEnrolledUsers = new ArrayList<String>();
		boolean saved = false;
		try {
			
			// Reloaded so each batch starts from the rows saved by earlier batches rather than the
			// constructor's snapshot.
			profileBuilderInstance.userPropertyMapDataObject	= CommonUtil.getPersistenceLite().get("SSPUserPropertyMap", (Criteria)null);
			profileBuilderInstance.usersPersonalDataObject	= CommonUtil.getPersistenceLite().get("ADMPUsersPersonal", (Criteria)null);
			profileBuilderInstance.buildInQuestionsDataObject	= CommonUtil.getPersistenceLite().get("SSPBuildInQAMap", (Criteria)null);
			profileBuilderInstance.customQuestionsDataObject	= CommonUtil.getPersistenceLite().get("SSPCustomQAMap", (Criteria)null);
			profileBuilderInstance.duoEnrollmentDataObject	= CommonUtil.getPersistenceLite().get("SSPDuoAuthenticator", (Criteria)null);
	
			JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(1l);
			
			Iterator keys = enrollList.keys();
			List<Long> loginIds = new ArrayList<Long>();
			List<Long> methodsChosen = new ArrayList<Long>();
			List<List<Long>> methodsChosenList = new ArrayList<List<Long>>();
			boolean isOverWrite = profileBuilderInstance.isOverWrite;
			Long policyId = profileBuilderInstance.policyId;
			while(keys.hasNext()) {
				String key = (String)keys.next();
				JSONArray list = (JSONArray)enrollList.get(key);

				for(int j=0; j<list.length(); j++) {
					Hashtable hash = (Hashtable)list.get(j);
					Long loginId = (Long)hash.get("LoginId");
					methodsChosen = (List<Long>)hash.get("methodsChosen");
					String sAN = (String)hash.get("samAccName");

					// loginIds holds only logins whose rows were already applied in this batch, so
					// the deletion repeats until one question row of a login is applied and not
					// between its later rows.
					if(isOverWrite  && methodsChosen.contains(MFAConfigurationHandler.SQA_VERIFICATION_ID) && !loginIds.contains(loginId)) {
						
						//When questions are added along with answers, the user's previous answers are deleted once per batch.
						profileBuilderInstance.buildInQuestionsDataObject.deleteRows("SSPBuildInQAMap", new Criteria(Column.getColumn("SSPBuildInQAMap", "USER_LOGIN_ID"),Long.valueOf(key),QueryConstants.EQUAL));
						profileBuilderInstance.customQuestionsDataObject.deleteRows("SSPCustomQAMap", new Criteria(Column.getColumn("SSPCustomQAMap", "USER_LOGIN_ID"), Long.valueOf(key), QueryConstants.EQUAL));
					}

					// Each applied row adds its own entry, so a login with several rows appears
					// several times and updateCSVEnrollment runs once per row; the OR merge there
					// makes repeats harmless.
					if(updateEnrollmentDO(hash,profileBuilderInstance)) {
						loginIds.add(loginId);
						methodsChosenList.add(methodsChosen);

						if (!profileBuilderInstance.enrolledUsers.contains(sAN.toLowerCase())) {	//to prevent email notification from triggering for every question import, if multiple questions and answers added for a single user.
							profileBuilderInstance.enrolledUsers.add(sAN.toLowerCase());
							batchEnrolledUsers.add(sAN.toLowerCase());
							profileBuilderInstance.enrolledUsersCount++;
						}
					}
				}
			}

			// updateCSVEnrollment runs only after these four saves; its registration checks are
			// given only the login id, not these DataObjects.
			CommonUtil.getPersistenceLite().update(profileBuilderInstance.buildInQuestionsDataObject);
			CommonUtil.getPersistenceLite().update(profileBuilderInstance.usersPersonalDataObject);
			CommonUtil.getPersistenceLite().update(profileBuilderInstance.customQuestionsDataObject);
			CommonUtil.getPersistenceLite().update(profileBuilderInstance.duoEnrollmentDataObject);
			
			for(int i=0; i<loginIds.size(); i++) {
				updateCSVEnrollment(profileBuilderInstance.userPropertyMapDataObject, loginIds.get(i),policyId,methodsChosenList.get(i));
			}
			
			CommonUtil.getPersistenceLite().update(profileBuilderInstance.userPropertyMapDataObject);
			// Past this point the batch counts as saved; a failure in notification or audit does
			// not undo the enrollments.
			saved = true;
			String domainName = profileBuilderInstance.domainName;
			
			Hashtable keyPairValue = new Hashtable();
			keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(System.currentTimeMillis(), dateFormatMap));
			keyPairValue.put("ipAddress", " ");
			keyPairValue.put("hostName", " ");
			keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());

			ArrayList nIds = new ArrayList();
			nIds.add(13l);
			nIds.add(14l);
			nIds.add(19l);

			// Only users first enrolled in this batch are notified, once each.
			for (int i = 0 ; i < batchEnrolledUsers.size(); i++) {
				PolicyNotifications.sendNotification(domainName, batchEnrolledUsers.get(i), policyId, nIds, keyPairValue);
			}

			JSONObject jsonLog = AuditAPI.getInstance().setBulkAuditProps(domainName,batchEnrolledUsers.toString(),"adssp.congig.enrollment.bulk_enrollment",System.currentTimeMillis());
			// failedUsers is cumulative, so this entry also lists failures from earlier batches.
			jsonLog.put("FAILURE_USERS_LIST",profileBuilderInstance.failedUsers.toString());
			LogForwarderAPI.getInstance().sendMessage(jsonLog);
		} catch (Exception e) {
			e.printStackTrace();
			if(!saved) {
				String message = e.getMessage() == null ? "-" : e.getMessage();
				// Each user leaves enrolledUsers before addFailedUser is called, because
				// addFailedUser ignores users still marked as enrolled.
				for(String user : batchEnrolledUsers) {
					profileBuilderInstance.enrolledUsers.remove(user);
					profileBuilderInstance.enrolledUsersCount--;
					profileBuilderInstance.addFailedUser(user, message, message);
				}
			}
		}
	}
	
	/**
	 * Writes one import row into the in-memory DataObjects and the user's stored mail and mobile
	 * lists; returns false after recording a failure when the question is already answered or
	 * anything throws.
	 */
	private static Boolean updateEnrollmentDO(Hashtable hash, ProfileBuilder profileBuilderInstance) {
		try {
			Long policyId = profileBuilderInstance.policyId;
			boolean isOverwrite = profileBuilderInstance.isOverWrite;
			Long loginId = (Long)hash.get("LoginId");
			Long qId = (Long)hash.get("QId");
			String que = (String)hash.get("Que");
			String ans = (String)hash.get("Answer");
			String mobile = (String)hash.get("Mobile");
			String mailId = (String)hash.get("MailId");
			Boolean enrollDuo = (Boolean)hash.get("enrollDuo");
			String name = (String)hash.get("samAccName");
			List<Long> methodsChosen = (List<Long>)hash.get("methodsChosen");

			Criteria userPerCriteria = new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			Row row = profileBuilderInstance.usersPersonalDataObject.getRow("ADMPUsersPersonal",userPerCriteria);
			// Existing mail and mobile values come back as comma-separated strings, empty when
			// absent.
			JSONObject contactDetails = com.calvodex.adssp.server.util.UserUtil.getMailMobileData(loginId, false);
			String userMail = contactDetails.optString("EMAIL_ADDRESSES","");
			String userMobile = contactDetails.optString("MOBILE_NUMBERS","");
			
			// Overwrite clears the stored list of that kind and keeps only the new value;
			// otherwise the value is added only when it is not already in the list.
			if(isOverwrite) {
				if(methodsChosen.contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID)) {
					com.calvodex.adssp.server.util.UserUtil.removeMailMobData(loginId, "MAIL",null,true);
					com.calvodex.adssp.server.util.UserUtil.setMailMobileStringData(loginId, "MAIL", new JSONArray().put(mailId));					
				}
				
				if(methodsChosen.contains(MFAConfigurationHandler.SMS_VERIFICATION_ID)) {
					com.calvodex.adssp.server.util.UserUtil.removeMailMobData(loginId,"MOBILE",null,true);
					com.calvodex.adssp.server.util.UserUtil.setMailMobileStringData(loginId, "MOBILE", new JSONArray().put(mobile));					
				}
			}else {
				if(methodsChosen.contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID) && !isDuplicateExists(userMail, mailId)){					
					com.calvodex.adssp.server.util.UserUtil.setMailMobileStringData(loginId, "MAIL", new JSONArray().put(mailId));					
				}
				
				if(methodsChosen.contains(MFAConfigurationHandler.SMS_VERIFICATION_ID) && !isDuplicateExists(userMobile, mobile)){					
					com.calvodex.adssp.server.util.UserUtil.setMailMobileStringData(loginId, "MOBILE", new JSONArray().put(mobile));					
				}

			}
			
			if(methodsChosen.contains(MFAConfigurationHandler.SQA_VERIFICATION_ID)) {
				// A non-zero id goes to the built-in answer table, keyed by login and question id;
				// 0 goes to the custom table, keyed by login and question text.
				if(qId.longValue() != 0) {
					Criteria crit = new Criteria(Column.getColumn("SSPBuildInQAMap", "USER_LOGIN_ID"),loginId,QueryConstants.EQUAL);
					crit = crit.and(Column.getColumn("SSPBuildInQAMap", "QUESTION_ID"),qId,QueryConstants.EQUAL);
					Row r = profileBuilderInstance.buildInQuestionsDataObject.getRow("SSPBuildInQAMap", crit);
					// In overwrite mode enrollUsers has already deleted this login's answers, so
					// there this fires only when the same question appears twice for one user in
					// the import.
					if(r != null) {
						profileBuilderInstance.addFailedUser(name,"The user has already answered this question; check 'overwrite' if desired.", "User "+name+"has already answered this question; check 'overwrite' if desired.");
						return false;
					}
					
					r = new Row("SSPBuildInQAMap");
					r.set("USER_LOGIN_ID", loginId);
					r.set("QUESTION_ID", qId);
					// SQAAuthenticator sets the answer on the row for this policy before the row
					// is added.
					SQAAuthenticator.addAnswer(policyId, ans, r);
					profileBuilderInstance.buildInQuestionsDataObject.addRow(r);
				}
				else {
					Criteria crit = new Criteria(Column.getColumn("SSPCustomQAMap", "USER_LOGIN_ID"),loginId,QueryConstants.EQUAL);
					crit = crit.and(Column.getColumn("SSPCustomQAMap", "QUESTION_TEXT"),que,QueryConstants.EQUAL);
					Row r = profileBuilderInstance.customQuestionsDataObject.getRow("SSPCustomQAMap", crit);					
					if(r != null) {
						profileBuilderInstance.addFailedUser(name,"The user has already answered this question; check 'overwrite' if desired.", "User "+name+"has already answered this question; check 'overwrite' if desired.");
						return false;
					}

					r = new Row("SSPCustomQAMap");
					r.set("USER_LOGIN_ID", loginId);
					r.set("QUESTION_TEXT", que);
					SQAAuthenticator.addAnswer(policyId, ans, r);
					profileBuilderInstance.customQuestionsDataObject.addRow(r);
				}			
				
			}
			
			profileBuilderInstance.usersPersonalDataObject.updateRow(row);
			if(enrollDuo) {
				setEnrolledforDuo(loginId, profileBuilderInstance.duoEnrollmentDataObject);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			String message = e.getMessage();
			message = message == null ? "-" : message;
			profileBuilderInstance.addFailedUser(hash.get("samAccName").toString(),message,message);
		}
		return false;
	}
	
	private static boolean isValidMailAddress(String mailId){
	   String mailRegex = "^[a-zA-Z0-9]([\\w\\-\\.\\+\\']*)@"
                + "([\\w\\-\\.]*)(\\.[a-zA-Z]{2,8}(\\.[a-zA-Z]{2}){0,2})$";
	   return mailId.matches(mailRegex);
	}

	private static boolean isValidMobileNumber(String mobile){
		// The pattern comes from the ALLOWED_MOBILE_CHARS parameter when set; the default allows
		// digits, +, parentheses, - and spaces, at least one. matches needs the whole string to
		// fit, so +1 (202) 555-0100 passes and 555 CALL fails.
		String mobRegex = ADSSPPersUtil.getSyMParameter("ALLOWED_MOBILE_CHARS");
		if(mobRegex == null){
			mobRegex = "[0-9+\\(\\)\\- ]+";
		}
		return mobile.matches(mobRegex);
	}

	private static boolean isDuplicateExists(String parentStr, String subStr){
		String strArray[] = parentStr.split(",");
		List list = Arrays.asList(strArray);
		return list.contains(subStr);
	}
	
	/**
	 * Sums bits, 2 for questions, 4 for mail, 8 for mobile and 32 for DUO, counting a method only
	 * when chosen and its authenticator reports the login registered. Example: questions and mail
	 * chosen and registered give 6; with a stored type of 8 the row becomes 14, since the new
	 * value is ORed in and bits are never cleared. A type of 0 writes nothing. Only the DataObject
	 * changes; the caller saves it.
	 */
	public static void updateCSVEnrollment(DataObject obj, Long loginId, Long policyId, List<Long> methodsChosen) {
		try {
			Long enrollmentType = 0L;
			
			if(methodsChosen.contains(MFAConfigurationHandler.SQA_VERIFICATION_ID) && SQAAuthenticator.isUserQuestionExist(loginId)) {
				enrollmentType = enrollmentType + 2L;
			}

			if(methodsChosen.contains(MFAConfigurationHandler.MAIL_VERIFICATION_ID) && VCMailAuthenticator.isSecondaryMailRegistered(loginId)) {
				enrollmentType = enrollmentType + 4L;
			}

			if(methodsChosen.contains(MFAConfigurationHandler.SMS_VERIFICATION_ID) && VCMobileAuthenticator.isSecondaryMobileRegistered(loginId)) {
				enrollmentType = enrollmentType + 8L;
			}
			
			if(methodsChosen.contains(MFAConfigurationHandler.DUO_VERIFICATION_ID) && (new DUOAuthenticator().isEnrolled(MFAConfigurationHandler.DUO_VERIFICATION_ID, loginId, policyId,"","",new JSONObject())).equalsIgnoreCase("TRUE")) {
				enrollmentType = enrollmentType + 32L;
			}
			
			Criteria c = new Criteria(Column.getColumn("SSPUserPropertyMap","USER_LOGIN_ID"),loginId,QueryConstants.EQUAL);
			Row row = obj.getRow("SSPUserPropertyMap", c);
			if(row == null && enrollmentType != 0) {
				row = new Row("SSPUserPropertyMap");
				row.set("ENROLLED_TIME", System.currentTimeMillis());
				row.set("USER_LOGIN_ID", loginId);
				row.set("REGISTRATION_STATUS", 1);
				row.set("ENROLLMENT_TYPE", enrollmentType);
				obj.addRow(row);
			}
			else if(enrollmentType != 0) {
				row.set("REGISTRATION_STATUS", 1);
				enrollmentType = enrollmentType | (long)row.get("ENROLLMENT_TYPE");
				row.set("ENROLLMENT_TYPE", enrollmentType);
				row.set("MODIFIED_TIME", System.currentTimeMillis());
				obj.updateRow(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the user's entry is found, the policy check for its DN and groups
	 * passes and names this same policy, and the account is not restricted; every false path
	 * records a failure, and a user matched to another policy gets the not-in-domain message.
	 */
	private static Boolean isUserPermitted(Properties props, String samAccountName,DataObject staleAccDO, ProfileBuilder profileBuilderInstance) {
		try {
			String userDN = ((props != null) && !props.isEmpty()) ? ((String)props.get("distinguishedName")).toLowerCase() : null;
			String objGuid = ((props != null) && !props.isEmpty()) ? ((String)props.get("objectGuid")) : null;
			if(userDN != null) {
				ArrayList groupsDN = GroupUtil.getAllGroupsOfUser(profileBuilderInstance.domainName ,objGuid , (String)props.get("primaryGroupID") );
				Hashtable hash = PolicyHandler.checkUserPermission(profileBuilderInstance.domainName ,userDN , groupsDN);
				if((Boolean)hash.get("status") && hash.get("policyId").equals(profileBuilderInstance.policyId) ) {

					if(!PolicyHandler.isAccountRestricted(staleAccDO, objGuid)) {
						return true;
					}else {
						profileBuilderInstance.addFailedUser(samAccountName,"The user account is restricted from using ADSelfService portal.","User "+samAccountName+" is not permitted to enroll! Reason : Restricted from Product");
					}
					return false;
				}
					
			}
			profileBuilderInstance.addFailedUser(samAccountName,"The user might not belong to the Domain/OU/Group to which this policy applies.","User "+samAccountName+" is not permitted to enroll! Reason : not in domain or user not under selected policy");
		} catch (Exception e) {
			e.printStackTrace();
			profileBuilderInstance.addFailedUser(samAccountName,e.getMessage(),e.getMessage());
		}
		return false;
	}
	
	/**
	 * Synchronized on the class, so lookup and creation are serialized across all builders. A user
	 * with no login in accountDO is created and an AaaLogin row is added to accountDO in memory,
	 * so later rows of the same user in this pass find that id instead of creating another; on an
	 * exception the returned table is empty.
	 */
	private static synchronized Hashtable getUserLoginInfo(String sAN, DataObject accountDO, Properties props, ProfileBuilder profileBuilderInstance) {
		Long userLoginId = null;
		Hashtable userLoginInfo = new Hashtable();
		Boolean isLicensed = true;
		try {
			userLoginId = ProfileBuilder.getUserLoginId(sAN, accountDO, profileBuilderInstance);	
			if(userLoginId == null ) {
				userLoginId = ADSSPUserHandler.addDomainUser(props, profileBuilderInstance.domainName);
				isLicensed =false;
				
				Row r = new Row("AaaLogin");				
				r.set("LOGIN_ID", userLoginId);
				r.set("USER_ID", userLoginId);
				r.set("NAME", sAN);
				r.set("DOMAINNAME", profileBuilderInstance.domainName);
				accountDO.addRow(r);
			}else {
				profileBuilderInstance.logger.log(Level.INFO,"User Name already exist, updating it : "+sAN);
			}
			userLoginInfo.put("loginId", userLoginId);
			userLoginInfo.put("isLicensed", isLicensed);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return userLoginInfo;
		
	}	
	
	/**
	 * Matches name and domain in the loaded accountDO only; null when no row matches or the lookup
	 * throws.
	 */
	private static Long getUserLoginId(String sAN, DataObject accountDO ,ProfileBuilder profileBuilderInstance) {
		Long userLoginId = null;
		try {
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"),sAN,QueryConstants.EQUAL,false);
			c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),profileBuilderInstance.domainName,QueryConstants.EQUAL,false));
			Row r = accountDO.getRow("AaaLogin", c);
			userLoginId = r == null ? null : (Long)r.get("LOGIN_ID");			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userLoginId;
	}
	
	/**
	 * Case-insensitive match against each built-in question, both as its localized text and as the
	 * raw QUESTION_TEXT key; the first match wins, and 0 means none matched or the lookup threw.
	 */
	private static Long getBuildInQuestionId(ArrayList questions, String question) {
		Long questionId = 0L;
		try {
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			for(int i=0; i<questions.size(); i++) {
				JSONObject questionDetails = (JSONObject)questions.get(i);				
				if((rb.getString(questionDetails.getString("QUESTION_TEXT")).equalsIgnoreCase(question)) || (questionDetails.getString("QUESTION_TEXT").equalsIgnoreCase(question))) {
					return questionDetails.getLong("QUESTION_ID");
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return questionId;
	}
	
	/**
	 * Adds a row with ENROLLED_TIME for a new login or stamps MODIFIED_TIME on an existing one;
	 * only the DataObject changes, and enrollUsers saves it.
	 */
	public static void setEnrolledforDuo(Long loginId, DataObject dataObject) {
		try {
			Long time = System.currentTimeMillis();
			Criteria c = new Criteria(Column.getColumn("SSPDuoAuthenticator", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
			Row row = dataObject.getRow("SSPDuoAuthenticator",c);
			if(row == null){
				row = new Row("SSPDuoAuthenticator");
				row.set("ENROLLED_TIME", time);
				row.set("USER_LOGIN_ID", loginId);
				dataObject.addRow(row);
			}else {
				row.set("MODIFIED_TIME", time);
				dataObject.updateRow(row);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
