/*
 * Reads and writes each policy's multi-factor settings: which authenticators are enabled and
 * mandatory for enrollment (SSPEnrollmentSettings), for self-service MFA, for logon TFA and for
 * Windows logon TFA, each in its own table keyed by POLICY_ID and AUTHENTICATOR_ID. The enrollment
 * table acts as a gate, because the read paths first compute its enabled and mandatory ids with
 * getConfiguredAuthDetails and then query the other tables only for those ids. DUO, RADIUS, SAML
 * IdP and YubiKey server configurations are linked to policies through SSPAuthConfigVsPolicies,
 * and assignUnMappedPolicies fills any gaps. Each settings write is mirrored into the
 * ID_VERIFICATIONS module bitmask and the mail/SMS notification flags.
 */
package com.calvodex.adssp.server.configuration.mfa;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mfa.authenticators.DUOAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.mfa.authenticators.RADIUSAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.SAMLAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.YubiKeyAuthenticator;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLMetaDataUtil;

import java.io.File;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, and the only mutable state is the cached authenticator catalogue, so
 * callers never create an instance.
 */
public class MFAConfigurationHandler {

	private static Logger logger = Logger.getLogger(MFAConfigurationHandler.class.getName());
	/**
	 * Authenticator ids that match the AUTHENTICATOR_ID column of SSPAuthenticators and of the
	 * settings tables; the catalogue from getAuthenticatorDetails is keyed by their decimal text,
	 * e.g. "13" for SMS.
	 */
	public static final Long 
		SQA_VERIFICATION_ID = 1L, 
		MAIL_VERIFICATION_ID = 2L,
		AUTHENTICATOR_VERIFICATION_ID = 3L,
		DUO_VERIFICATION_ID = 4L,
		RSA_VERIFICATION_ID = 5L,
		RADIUS_VERIFICATION_ID = 6L,
		PN_VERIFICATION_ID = 7L,
		FINGER_PRINT_VERIFICATION_ID = 8L,
		QR_CODE_VERIFICATION_ID = 9L,
		TOTP_VERIFICATION_ID = 10L,
		SAML_IDP_VERIFICATION_ID = 11L,
		AD_SQA_VERIFICATION_ID = 12L,
		SMS_VERIFICATION_ID = 13L,
		MS_AUTH_VERIFICATION_ID = 14L,
		YUBIKEY_AUTH_VERIFICATION_ID = 15L,
		ONE_AUTH_VERIFICATION_ID = 17L;
		
	public static final Long MFA_AUTH_MODE_BIT = 2L;
	/**
	 * Fallback that getVerificationCodeLength returns whenever the policy value is missing,
	 * unparsable or outside 1 to 10.
	 */
	public static final int VERIFICATION_CODE_LENGTH = 8;
	public static final Long[] UNSUPPORTED_ENROLLMENT_ACKNOWLEDGEMENT_METHODS = {FINGER_PRINT_VERIFICATION_ID,QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,PN_VERIFICATION_ID};
	public static final Long[] UNSUPPORTED_MFA_ENROLL_METHODS = {FINGER_PRINT_VERIFICATION_ID,QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,PN_VERIFICATION_ID,AD_SQA_VERIFICATION_ID};
	public static final Long[] UNSUPPORTED_MOBILE_METHODS = {FINGER_PRINT_VERIFICATION_ID,QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,PN_VERIFICATION_ID};
	public static final Long[] UNSUPPORTED_NATIVE_ENROLL_METHODS = {DUO_VERIFICATION_ID,RSA_VERIFICATION_ID,RADIUS_VERIFICATION_ID,FINGER_PRINT_VERIFICATION_ID,QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,PN_VERIFICATION_ID,SAML_IDP_VERIFICATION_ID,AD_SQA_VERIFICATION_ID,SMS_VERIFICATION_ID,MS_AUTH_VERIFICATION_ID,YUBIKEY_AUTH_VERIFICATION_ID};
	/**
	 * getIdentityDetails keeps the stored IS_MANDATORY flag of these ids even when enrollment does
	 * not report them as mandatory.
	 */
	public static final Long[] UNSUPPORTED_MOBILE_ENROLL_METHODS = {AD_SQA_VERIFICATION_ID,SAML_IDP_VERIFICATION_ID,RSA_VERIFICATION_ID,RADIUS_VERIFICATION_ID};
	/**
	 * Sent to the client by getMFASettings; these are the same four ids that
	 * getConfiguredAuthDetails never reports as mandatory.
	 */
	public static final Long[] AUTO_ENROLL_MFA_METHODS = {RSA_VERIFICATION_ID,RADIUS_VERIFICATION_ID,SAML_IDP_VERIFICATION_ID,AD_SQA_VERIFICATION_ID};
	
	public static final Long LOGON_TFA = 2L;
	public static final Long WIN_LOGON_TFA = 4L;
	
	public static final String WINDOWS_LOGON_TFA="WINDOWS_LOGON_TFA";
	public static final String IS_LOGON_TFA_ENABLED="IS_LOGON_TFA_ENABLED";
	public static final String IS_WIN_TFA_ENABLED="IS_WIN_TFA_ENABLED";
	public static final String ENROLLMENT_AUTH_DETAILS="ENROLLMENT_AUTH_DETAILS";
	public static final String HIDE_ENROLLMENT_TAB="HIDE_ENROLLMENT_TAB";
	public static final String MFA_NO_OF_FACTORS="MFA_NO_OF_FACTORS";
	public static final String MFA_AUTH_DETAILS="MFA_AUTH_DETAILS";
	public static final String IS_MANDATORY="IS_MANDATORY";
	public static final String IS_ENABLED="IS_ENABLED";
	public static final String DISPLAY_NAME="DISPLAY_NAME";
	public static final String TFA_DETAILS="TFA_DETAILS";
	public static final String TFA_FOR_SSO = "EXCLUDE_TFA_FOR_SSO";
	public static final String WIN_TFA_DETAILS="WIN_TFA_DETAILS";
	public static final String BYPASS_ADSSPSERVER_UNREACH="BYPASS_ADSSPSERVER_UNREACH";
	public static final String AUTHENTICATOR_DETAILS="AUTHENTICATOR_DETAILS";
	public static final String AUTHENTICATOR_ID="AUTHENTICATOR_ID";
	public static final String AUTHENTICATOR_CLASS="AUTHENTICATOR_CLASS";
	public static final String VERIFICATION_AUTH_COMPONENT="VERIFICATION_AUTH_COMPONENT";
	public static final String VERIFICATION_ENROLL_COMPONENT="VERIFICATION_ENROLL_COMPONENT";
	public static final String AUTHENTICATOR_DISPLAY_NAME="AUTHENTICATOR_DISPLAY_NAME";
	public static final String AUTHENTICATOR_ICON_CLASS="AUTHENTICATOR_ICON_CLASS";
	public static final String TFA_AUDIT_TYPE = "TFA_AUDIT_TYPE";
	public static final String AUTHENTICATOR_PRIORITY = "PRIORITY";
	public static final String CAPTCHA_BIT_VALUE = "CAPTCHA_BIT_VALUE";
	/**
	 * Upper bound of the id loops in addAuthenticatorRows and getUserDisabledAuths and of the
	 * range check in updateParams; ONE_AUTH_VERIFICATION_ID (17) lies above it.
	 */
	public static final int TOTAL_AUTH_COUNT = 15;
	
	/**
	 * Catalogue cache, filled by the first successful getAuthenticatorDetails call; nothing in
	 * this class resets it, so later changes to SSPAuthenticators are not picked up while it is
	 * set.
	 */
	private static volatile JSONObject sspVerificationDetails = null;
	
	/**
	 * Returns the whole authenticator catalogue as a map from id text to a map of upper-cased
	 * column names and values. Every caller shares the same cached object. Returns null while the
	 * table is empty or after a failure on the first read.
	 */
	public static JSONObject getAuthenticatorDetails(){
		try {
			if(sspVerificationDetails == null){
				
				DataObject dO = CommonUtil.getPersistence().get("SSPAuthenticators", (Criteria) null);
				
               	// An empty catalogue leaves the cache null, so the next call queries the table
               	// again, and callers get null until then.
               	if(!dO.isEmpty()){
               		
               		JSONObject verificationDetails = new JSONObject();
               		
               		Object r = dO.getRows("SSPAuthenticators");
               		while(((Iterator) r).hasNext()){
               			
               			Row verificationRow = (Row) ((Iterator) r).next();
               			
               			JSONObject verificationDetail = new JSONObject();
               			for(Object columnName: verificationRow.getColumns()){
							verificationDetail.put(columnName.toString().toUpperCase(), verificationRow.get(columnName.toString()));
						}
               			// Keyed by the id as text, e.g. "11" for SAML_IDP_VERIFICATION_ID;
               			// updateParams and addAuthenticatorRows look entries up this way.
               			verificationDetails.put(Long.toString((Long) verificationRow.get(AUTHENTICATOR_ID)), verificationDetail);
               			
               		}
               		// Assigned only after the whole map is built, so a reader on another thread
               		// sees either null or the complete map through the volatile field.
               		sspVerificationDetails = verificationDetails;
               	}
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return sspVerificationDetails;
	}
	
	/**
	 * Unlike the no-argument overload, this reads the table on every call and caches nothing; it
	 * returns the rows ascending by the given column, each as a map of upper-cased column names.
	 */
	public static JSONArray getAuthenticatorDetails(String sortColumn) {

		JSONArray sortedAuthDetails = new JSONArray();

		try {

			DataObject dO = CommonUtil.getPersistence().get("SSPAuthenticators", (Criteria) null);

			// The sort runs in memory on the fetched DataObject; an empty table gives an empty
			// array, and a failure gives whatever was gathered before it.
			dO.sortRows("SSPAuthenticators", new SortColumn[] {
					new SortColumn("SSPAuthenticators", sortColumn, true)});
			if (!dO.isEmpty()) {

				Object r = dO.getRows("SSPAuthenticators");
				while (((Iterator) r).hasNext()) {

					Row verificationRow = (Row) ((Iterator) r).next();

					JSONObject verificationDetail = new JSONObject();
					for (Object columnName : verificationRow.getColumns()) {
						verificationDetail.put(columnName.toString().toUpperCase(),
								verificationRow.get(columnName.toString()));
					}
					sortedAuthDetails.put(verificationDetail);
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return sortedAuthDetails;
	}
	
	/**
	 * Fills responseObject with what the settings page shows for one policy: the catalogue, the
	 * enrollment enabled and mandatory ids, the number of factors, the MFA list, logon TFA and,
	 * when allowed, Windows logon TFA. A missing POLICY_ID reads as 0 through optLong.
	 */
	public static void getMFASettings(JSONObject requestObject,JSONObject responseObject) throws Exception{
		
		Long policyId = requestObject.optLong("POLICY_ID");
		
		responseObject.put("POLICY_ID", policyId);
		
		responseObject.put("AUTHENTICATOR_DETAILS", getAuthenticatorDetails());
		
		Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
		
		List<Long> mandatoryAuths = configuredAuths.get("MANDATORY_AUTHS");
		
		JSONObject enrollmentAuthDetails = new JSONObject();
		
		enrollmentAuthDetails.put("ENABLED_AUTHS",configuredAuths.get("ENABLED_AUTHS"));
		enrollmentAuthDetails.put("MANDATORY_AUTHS",mandatoryAuths);
		// ENFORCE_ENROLLMENT becomes true as soon as at least one enabled id is mandatory in
		// enrollment.
		enrollmentAuthDetails.put("ENFORCE_ENROLLMENT",mandatoryAuths.size()>0);
		
		responseObject.put("ENROLLMENT_AUTH_DETAILS",enrollmentAuthDetails);
		
		// MFA_DISABLED is only ever set to true; when enrollment is allowed the key is absent
		// rather than false.
		if(!PolicyHandler.isEnrollAllowed(policyId)){
			responseObject.put("MFA_DISABLED", true);
		}
		
		// Defaults to one factor when the SSPSecurity value is missing.
		responseObject.put("MFA_NO_OF_FACTORS", MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("MFA_NO_OF_FACTORS"), "SSPSecurity").optInt("MFA_NO_OF_FACTORS", 1));
		
		responseObject.put("MFA_AUTH_DETAILS", getIdentityDetails(policyId,requestObject,false,"SSPMFAVerificationsSettings",false));
		
		getTFASettings(policyId,requestObject,responseObject,false);
		
		LicenseManager licenseMgr = LicenseManager.getInstance();
		// Windows logon TFA needs both SSL and a licensed module, where user type "T" counts as
		// licensed whatever the license message check says; otherwise the response carries only
		// the two reason flags.
		Boolean isModuleLicensed = "T".equals(licenseMgr.getUserType()) || !LicenseUtil.isLicenseMessageNeeded();
		Boolean isSSLEnabled = ADSSPPersUtil.checkSSLEnabled();
		if(isSSLEnabled && isModuleLicensed) {
			getWinTFASettings(policyId,requestObject,responseObject,false);	
		}
		else {
			responseObject.put("SSL_DISABLED", !isSSLEnabled);
			responseObject.put("SYSTEM_TFA_LICENSE_RESTRICT", !isModuleLicensed);
		}
		
		// The hide flag is stored as PERMIT_QA_CONFIG "1" in the ENROLLMENT module, the same value
		// setMFASettings writes.
		responseObject.put("HIDE_ENROLLMENT_TAB", MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "ENROLLMENT").optString("PERMIT_QA_CONFIG").equals("1"));
		responseObject.put("AUTO_ENROLL_MFA_METHODS", AUTO_ENROLL_MFA_METHODS);
	}
	
	/**
	 * Saves the page that getMFASettings builds. The order matters for the legacy bitmask: the
	 * enrollment write calls setDataForDeprecatedMFATable without preserving, which resets the
	 * ID_VERIFICATIONS bits and notification flags, and each later section then ORs its enabled
	 * ids onto that value.
	 */
	public static void setMFASettings(JSONObject requestObject) throws Exception{
		
		Long policyId = requestObject.optLong("POLICY_ID");
		
		// AUTH_SETTINGS arrives as a JSON string, not a nested object; getString throws when it is
		// missing, so the method stops before any write.
		JSONObject authSettings = new JSONObject(requestObject.getString("AUTH_SETTINGS"));
		
		JSONObject identityDetail,enrollAuthDetails = new JSONObject();
		
		// ENROLLMENT_AUTH_DETAILS is an array of id strings. setMandatory enables those ids, marks
		// them mandatory and collects them into enrollAuthDetails for the bitmask.
		setMandatory(policyId, authSettings.getJSONArray(ENROLLMENT_AUTH_DETAILS), "SSPEnrollmentSettings",enrollAuthDetails);
		setDataForDeprecatedMFATable(policyId,enrollAuthDetails,false);
		
		// When the policy does not allow enrollment, the MFA section is skipped entirely and its
		// SSPMFAVerificationsSettings rows keep their old values.
		if(PolicyHandler.isEnrollAllowed(policyId)) {
		
			int mandatoryCount = authSettings.optInt(MFA_NO_OF_FACTORS,1);
			JSONObject mfaAuthDetail = authSettings.getJSONObject(MFA_AUTH_DETAILS);
			
			// Example: three authenticators sent with 4 factors fail here, and 2 factors with
			// three marked mandatory fail at the next check. Both checks run before any MFA write,
			// but the enrollment write above has already happened.
			if(mandatoryCount > mfaAuthDetail.length()) {
				throw new Exception("No. Of Factors should be less than or equal to enabled auths");
			}
			
			int mandatoryAuthCount = 0;
			Iterator authIterator = mfaAuthDetail.keys();
			
			while(authIterator.hasNext()) {
				String key = (String) authIterator.next();
				identityDetail = mfaAuthDetail.getJSONObject(key);
				if(identityDetail.optBoolean(IS_MANDATORY)) {
					mandatoryAuthCount++;
				}
			}
			
			if(mandatoryCount < mandatoryAuthCount) {
				throw new Exception("Cannot enforce more than the number of factors");
			}
			
			MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", new JSONObject().put(MFA_NO_OF_FACTORS,mandatoryCount));
			
			setIdentityDetails(policyId, mfaAuthDetail, "SSPMFAVerificationsSettings");
			setDataForDeprecatedMFATable(policyId,mfaAuthDetail,true);
		}
		
		JSONObject tfaAuthDetail = authSettings.optJSONObject(TFA_DETAILS);
		boolean excludeTFAForSSO = authSettings.optBoolean("EXCLUDE_TFA_FOR_SAML");
		
		// If logon TFA is switched off, or is sent with no authenticators, this clears the
		// policy's TFA table and forces the SAML exclusion off.
		if(!authSettings.optBoolean(IS_LOGON_TFA_ENABLED) || tfaAuthDetail == null || tfaAuthDetail.length() <= 0) {
			
			tfaAuthDetail = new JSONObject();
			excludeTFAForSSO = false;
		}

		setIdentityDetails(policyId, tfaAuthDetail, "SSPTFAVerificationsSettings");
		setDataForDeprecatedMFATable(policyId,tfaAuthDetail,true);
		
		// Stored as "1"/"0", which is the value getTFASettings compares against.
		MFAUtil.setRequestedPCValues(policyId, "SSPSECURITY", new JSONObject().put("EXCLUDE_TFA_FOR_SAML",excludeTFAForSSO?"1":"0"));
		
		LicenseManager licenseMgr = LicenseManager.getInstance();
		Boolean isModuleLicensed = "T".equals(licenseMgr.getUserType()) || !LicenseUtil.isLicenseMessageNeeded();
		Boolean isSSLEnabled = ADSSPPersUtil.checkSSLEnabled();
		// The Windows section is written only under the same SSL and license conditions that
		// getMFASettings uses to show it.
		if(isSSLEnabled && isModuleLicensed){
			
			tfaAuthDetail = authSettings.optJSONObject(WIN_TFA_DETAILS);
			boolean byPassTFA = authSettings.optBoolean(BYPASS_ADSSPSERVER_UNREACH);
			
			if(!authSettings.optBoolean(IS_WIN_TFA_ENABLED) || tfaAuthDetail == null || tfaAuthDetail.length() <= 0) {
				
				tfaAuthDetail = new JSONObject();
			}
	
			setIdentityDetails(policyId, tfaAuthDetail,"SSPWinTFAVerificationsSettings");		
			setDataForDeprecatedMFATable(policyId,tfaAuthDetail,true);
			
			// Machine logon TFA stays on if this policy now has Windows TFA entries, or if any
			// policy has an enabled row, counting this one after the write above; byPassTFA is
			// passed on as sent.
			AgentSchedulerHandler.setMachineLogonTFA((tfaAuthDetail.length()>0) || isWinTFAEnabledForAnyPolicy(null),byPassTFA);
		}
		
		String hideEnrollmentTab = authSettings.optBoolean(HIDE_ENROLLMENT_TAB)?"1":"0";
		MFAAdvancedConfigHandler.setModuleValues(policyId, new JSONObject().put("PERMIT_QA_CONFIG", hideEnrollmentTab), "ENROLLMENT");
		
	}
	
	/**
	 * Puts the logon TFA list and flags into responseObject. The list is read with getOnlyEnabled
	 * false, so ids enabled in enrollment but off here are appended as disabled entries.
	 * IS_LOGON_TFA_ENABLED repeats the query for enabled rows only and is true when at least one
	 * row survives the filters.
	 */
	public static void getTFASettings(Long policyId,JSONObject requestObject,JSONObject responseObject,boolean checkNonSup) throws Exception{
		
		JSONArray tfaDetails = getIdentityDetails(policyId,requestObject,checkNonSup,"SSPTFAVerificationsSettings",false);
		
		responseObject.put(IS_LOGON_TFA_ENABLED, getIdentityDetails(policyId,requestObject,checkNonSup,"SSPTFAVerificationsSettings",true).length()>0);
		responseObject.put(TFA_DETAILS, tfaDetails);
		// True only when the stored value is exactly "1".
		responseObject.put("EXCLUDE_TFA_FOR_SAML",MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("EXCLUDE_TFA_FOR_SAML"),"SSPSECURITY").optString("EXCLUDE_TFA_FOR_SAML").equals("1"));
	}
	
	/**
	 * Same shape as getTFASettings, for the Windows logon table. It also reports whether another
	 * policy already has Windows TFA, and the agent bypass setting, which counts only when the
	 * text is "true" in any letter case.
	 */
	public static void getWinTFASettings(Long policyId,JSONObject requestObject,JSONObject responseObject,boolean checkNonSup) throws Exception{
		
		JSONArray tfaDetails = getIdentityDetails(policyId,requestObject,checkNonSup,"SSPWinTFAVerificationsSettings",false);
		
		responseObject.put(IS_WIN_TFA_ENABLED,getIdentityDetails(policyId,requestObject,checkNonSup,"SSPWinTFAVerificationsSettings",true).length()>0);
		
		responseObject.put(WIN_TFA_DETAILS, tfaDetails);
		
		responseObject.put("IS_WIN_TFA_ENABLED_OTHER_POLICY", isWinTFAEnabledForAnyPolicy(policyId));
		
		responseObject.put(BYPASS_ADSSPSERVER_UNREACH, AgentSchedulerHandler.getCustomProps().optString(BYPASS_ADSSPSERVER_UNREACH).equalsIgnoreCase("true"));
			
	}
		
	/**
	 * Looks for any enabled row in SSPWinTFAVerificationsSettings. A null argument counts every
	 * policy; otherwise the given policy is left out. Query failures are printed and reported as
	 * false.
	 */
	public static boolean isWinTFAEnabledForAnyPolicy(Long excludePolicyId){
		
		try{
			Criteria criteria = new Criteria(Column.getColumn("SSPWinTFAVerificationsSettings", IS_ENABLED), true, QueryConstants.EQUAL);
			if(excludePolicyId != null){
				criteria = criteria.and(new Criteria(Column.getColumn("SSPWinTFAVerificationsSettings", "POLICY_ID"), excludePolicyId, QueryConstants.NOT_EQUAL));
			}
			DataObject dataObject = CommonUtil.getPersistence().get("SSPWinTFAVerificationsSettings", criteria);
		
			return !dataObject.isEmpty();
			
		}catch(Exception e){
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Seeds a new policy with one MFA row that enables SQA at priority 1, and with an enrollment
	 * row for each id from 1 to 15 that takes the catalogue's priority. Of these, only SQA starts
	 * enabled and none is mandatory. All rows go into one add at the end, so nothing is written
	 * before that point.
	 */
	public static void addAuthenticatorRows(Long policyId){
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row authRow;
			
			//Populating SQA as default for MFA
			try {
				authRow = new Row("SSPMFAVerificationsSettings");
				authRow.set("POLICY_ID", policyId);
				authRow.set(AUTHENTICATOR_PRIORITY, 1L);
				authRow.set("AUTHENTICATOR_ID", SQA_VERIFICATION_ID);
				authRow.set(IS_ENABLED, true);
				authRow.set(IS_MANDATORY, false);
				dataObject.addRow(authRow);
			}
			catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Error in setting SQA as default for MFA");
			}
			
			JSONObject authenticatorDetails = getAuthenticatorDetails();
			
			// A failing row is logged and skipped without stopping the others. For example, an id
			// missing from the catalogue gives a null authDetails, so optLong throws and only that
			// id gets no enrollment row; a null catalogue makes every iteration fail this way.
			for(Long i= 1L; i <= TOTAL_AUTH_COUNT; i++) {
				try {
					JSONObject authDetails = authenticatorDetails.optJSONObject(i.toString());
					authRow = new Row("SSPEnrollmentSettings");
					authRow.set("POLICY_ID", policyId);
					authRow.set(AUTHENTICATOR_PRIORITY, authDetails.optLong(AUTHENTICATOR_PRIORITY));
					authRow.set("AUTHENTICATOR_ID", i);
					authRow.set(IS_ENABLED, (i.equals(SQA_VERIFICATION_ID)));
					authRow.set(IS_MANDATORY, false);
					dataObject.addRow(authRow);
				}
				catch (Exception e) {
					e.printStackTrace();
					logger.log(Level.SEVERE, "Error in adding auth in Enrollment Table. Auth Id - "+i);
				}
			}
			
			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the SAML IdP form, sent as the JSON request parameter SAML_IDP_CONFIG, into
	 * requestObject. When a metadata file is uploaded and any of issuer, login URL or public key
	 * is absent or empty, all three are taken from the file, replacing what was typed.
	 */
	public static void prePopulateDataFromRequest(HttpServletRequest request, JSONObject requestObject, JSONObject responseObject, File uploadMetadataFile) throws Exception {

		try {
			if(request.getParameter("SAML_IDP_CONFIG") != null) {
				JSONObject requestSAMLParams = new JSONObject(request.getParameter("SAML_IDP_CONFIG"));
				
				if(uploadMetadataFile != null && (!requestSAMLParams.has("ISSUER_URL") || "".equals(requestSAMLParams.getString("ISSUER_URL")) || !requestSAMLParams.has("LOGIN_URL") || "".equals(requestSAMLParams.getString("LOGIN_URL")) || !requestSAMLParams.has("PUBLIC_KEY") || "".equals(requestSAMLParams.getString("PUBLIC_KEY")))) {
					
					String sp_metadata = SSOSAMLHandler.getFileAsString(uploadMetadataFile);
	            	JSONObject parsedIDPmetadata = SSOSAMLMetaDataUtil.parseIDPMetadataFile(sp_metadata);
	            	// The metadata certificate is wrapped in PEM begin and end markers, with no
	            	// line breaks added.
	            	String publicKey = "-----BEGIN CERTIFICATE-----"+parsedIDPmetadata.getString("CERTIFICATE")+"-----END CERTIFICATE-----";
	            	
	            	requestSAMLParams.put("ISSUER_URL", parsedIDPmetadata.getString("ISSUER"));
					requestSAMLParams.put("LOGIN_URL", parsedIDPmetadata.getString("LOGIN_URL"));
					requestSAMLParams.put("PUBLIC_KEY",publicKey);
					if(parsedIDPmetadata.has("LOGOUT_URL")) {
						requestSAMLParams.put("LOGOUT_URL",parsedIDPmetadata.getString("LOGOUT_URL"));
					}
				}
			
				// Only these keys are copied, each as a string. org.json's getLong and getBoolean
				// parse such strings later, e.g. "true" for isSAMLValuesChanged.
				String[] samlIDPProps = {"AUTHENTICATOR_ID","policyId","isSAMLValuesChanged","IDP_AUTHENTICATOR_ID","IDP_PROVIDER_LOGO_PATH","IDP_PROVIDER_LOGO_NAME","IDP_PROVIDER_NAME","ISSUER_URL","LOGIN_URL","LOGOUT_URL","PUBLIC_KEY","AUTH_CONFIG_ID","URL_CONFIG_ID","AUTH_MODE_NAME","CONFIG_ID"};
				
				for(int i = 0, j = samlIDPProps.length; i < j; i++){
					if(requestSAMLParams.has(samlIDPProps[i])){
						requestObject.put(samlIDPProps[i], requestSAMLParams.getString(samlIDPProps[i]));	
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a malformed parameter or unreadable metadata, sets the
			// invalid-metadata status key and is rethrown to the caller.
			e.printStackTrace();
			responseObject.put("eSTATUS", "adssp_login_tfa_alert_saml_metadata_file_invalid");
			throw e;
		}
	}
	
	/**
	 * Saves one authenticator's configuration for one policy and reports the outcome as sSTATUS or
	 * eSTATUS in responseObject; every exception becomes eSTATUS with its message, so nothing is
	 * thrown. First it makes sure an enrollment row exists, then the authenticator class named in
	 * the catalogue saves its configuration, and finally the enrollment row is switched on or off.
	 */
	public static void updateParams(JSONObject requestObject,JSONObject responseObject) throws Exception {

		try {
			
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
			
			// Without policyId the method does nothing and leaves responseObject untouched;
			// without AUTHENTICATOR_ID, getLong throws and the catch reports it.
			if (!requestObject.has("policyId")) {
				return;
			}
			
			Long policyId = requestObject.getLong("policyId");
			Long verificationId = requestObject.getLong(AUTHENTICATOR_ID);
			// RELOAD tells the client to refresh, because the policy it is editing no longer
			// exists.
			if (!PolicyHandler.isPolicyPresent(policyId)) {
				responseObject.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
				responseObject.put("RELOAD", true);
				return;
			}
			// Ids outside 1 to 15 return silently with no status; ONE_AUTH_VERIFICATION_ID (17) is
			// one of them.
			if ((verificationId <= 0) || (verificationId > TOTAL_AUTH_COUNT)) {
				return;
			}
			
			addIdentityDetail(policyId, verificationId);
			
			JSONObject authenticatorDetail = getAuthenticatorDetails().getJSONObject(Long.toString(verificationId));
			
			// The implementation is created by reflection from the catalogue's
			// AUTHENTICATOR_CLASS, so that class needs a public no-argument constructor.
			MultiFactAuthenticatorInterface mfaObject = (MultiFactAuthenticatorInterface) Class.forName(authenticatorDetail.getString(AUTHENTICATOR_CLASS)).getConstructor().newInstance();
			
			if (!mfaObject.setConfiguration(policyId, requestObject, responseObject)) {
				
				// A failed save becomes an error only when the authenticator set messageType,
				// using its statusMessage or a generic failure key; otherwise the method returns
				// with no status at all.
				if(responseObject.has("messageType")){
					
					responseObject.put("eSTATUS", responseObject.optString("statusMessage", "adssp.common.text.failure"));
				}
				return;
			}
			// A request without IS_ENABLED means enable.
			boolean isVerificationEnabled = !requestObject.has(IS_ENABLED) || requestObject.optBoolean(IS_ENABLED);
			
			JSONArray enabledModes = isAuthEnabled(policyId,verificationId);
			
			// Disabling is allowed only when isAuthEnabled finds the id enabled in none of the
			// MFA, logon TFA and Windows TFA tables; enabling always goes ahead.
			if(isVerificationEnabled || enabledModes == null) {
				
				updateIdentityDetail(policyId, verificationId, "SSPEnrollmentSettings", isVerificationEnabled);
				
				String authFactorName = rb.getString(getAuthenticatorDetails().getJSONObject(verificationId.toString()).getString(AUTHENTICATOR_DISPLAY_NAME));
				String statusString = rb.getString("adssp.common.text.configured");
				String statusMessage;

				// For these ids the message says enabled or disabled and adds the associate hint
				// only when enabling; every other id reports "configured" and always adds the
				// hint.
				if(Arrays.asList(AUTHENTICATOR_VERIFICATION_ID,MS_AUTH_VERIFICATION_ID,RSA_VERIFICATION_ID,PN_VERIFICATION_ID,FINGER_PRINT_VERIFICATION_ID,QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID).contains(verificationId)) {
					
					statusString = isVerificationEnabled?rb.getString("ads.common.text.enabled"):rb.getString("adssp.admin.common.text.disabled");
					statusMessage = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.success_update"), authFactorName, statusString)+(isVerificationEnabled?" "+rb.getString("adssp.config.selfservice.identity_ver.status.success_update.associate_auth"):"");
					
				}
				else {
					statusMessage = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.success_update"), authFactorName, statusString)+" "+rb.getString("adssp.config.selfservice.identity_ver.status.success_update.associate_auth");
				}
				
				responseObject.put("sSTATUS", statusMessage);
				
				return;
			} 
			else {
				
				// The one-mode message is built first and replaced when there are two or three
				// modes; three is the most isAuthEnabled can return, since it checks three tables.
				// Example: an id enabled for logon and Windows logon gets the two-mode message
				// naming both.
				String errorStatus = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.cannot_disable_one_mode"),rb.getString(enabledModes.getString(0)));

				int noOfEnabledModes = enabledModes.length();
				
				switch (noOfEnabledModes) {
				case 2:
					errorStatus = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.cannot_disable_two_mode"),rb.getString(enabledModes.getString(0)), rb.getString(enabledModes.getString(1)));
					break;
				case 3:
					errorStatus = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.cannot_disable_three_mode"),rb.getString(enabledModes.getString(0)), rb.getString(enabledModes.getString(1)),rb.getString(enabledModes.getString(2)));
					break;
				}
				
				responseObject.put("eSTATUS", errorStatus);
				
				return;
			}

		} catch (Exception e) {
			
			e.printStackTrace();
			responseObject.put("eSTATUS", e.getMessage());
			return;
		}
	}

	/**
	 * Saves the server settings of the authenticators that have no setConfiguration of their own
	 * (the default of MultiFactAuthenticatorInterface). Returns false when the save failed.
	 */
	public static boolean setAuthConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
		Long verificationId = requestObject.getLong(AUTHENTICATOR_ID);
		boolean serverConfigStatus = true;
		// A CONFIG_ID of 0 is treated like an absent one and passed on as null.
		Long configId = requestObject.has("CONFIG_ID") ? requestObject.getLong("CONFIG_ID") : null;
		if (configId != null && configId == 0) {
			configId = null;
		}
		if (verificationId.equals(SQA_VERIFICATION_ID)) {
			SQAAuthenticator.queAnsPolicy(requestObject, policyId, "update");
		} else if (verificationId.equals(MAIL_VERIFICATION_ID) || verificationId.equals(SMS_VERIFICATION_ID)) {
			boolean isMail = verificationId.equals(MAIL_VERIFICATION_ID);
			if (isMail) {
				// MAIL_SECURE_LINK is stored in the VERIFICATION_CODE module, and only for mail.
				MFAAdvancedConfigHandler.setModuleValues(policyId, new JSONObject().put("MAIL_SECURE_LINK", requestObject.get("MAIL_SECURE_LINK")), "VERIFICATION_CODE");
			}
			// Entries 0, 1 and 2 of MAIL_INFO go to notification ids 4, 22, 24; of SMS_INFO to 5, 23, 25.
			JSONArray info = new JSONArray(StringUtil.decodeURIComponent(requestObject.optString(isMail ? "MAIL_INFO" : "SMS_INFO")));
			String[] notIds = isMail ? new String[]{"4", "22", "24"} : new String[]{"5", "23", "25"};
			JSONObject det = new JSONObject();
			for (int i = 0; i < notIds.length; i++) {
				det.put(notIds[i], info.optJSONObject(i));
			}
			det.put("NOTIFICATION_IDS", notIds);
			MFAUtil.setPolNotVals(policyId, det);
		} else if (verificationId.equals(SAML_IDP_VERIFICATION_ID)) {
			// SAML settings are saved only when the client flags a change. Either way
			// assignUnMappedPolicies runs afterwards, so policies without a SAML mapping receive
			// one.
			if (requestObject.getBoolean("isSAMLValuesChanged")) {
				serverConfigStatus = SAMLAuthenticator.saveSAMLIDPProviderSettings(policyId, requestObject, responseObject);
			}
			assignUnMappedPolicies();
		} else if (verificationId.equals(RADIUS_VERIFICATION_ID) || verificationId.equals(DUO_VERIFICATION_ID) || verificationId.equals(YUBIKEY_AUTH_VERIFICATION_ID)) {
			// Each of the three ids has its own change flag; getBoolean throws when the flag is
			// missing, and that exception leaves this method.
			String changedKey = verificationId.equals(RADIUS_VERIFICATION_ID) ? "isRadiusValuesChanged" : verificationId.equals(DUO_VERIFICATION_ID) ? "isDuoValuesChanged" : "isYubikeyAuthValuesChanged";
			if (requestObject.getBoolean(changedKey)) {
				try {
					// Messages of the savers' exceptions are resource bundle keys.
					serverConfigStatus = verificationId.equals(RADIUS_VERIFICATION_ID) ? RADIUSAuthenticator.setServerProps(policyId, configId, requestObject)
						: verificationId.equals(DUO_VERIFICATION_ID) ? DUOAuthenticator.setServerProps(policyId, configId, requestObject)
						: YubiKeyAuthenticator.saveYubikeyConfiguration(policyId, configId, requestObject);
				} catch (Exception e) {
					responseObject.put("statusMessage", rb.getString(e.getMessage()));
					responseObject.put("messageType", "error");
					serverConfigStatus = false;
				}
			} else if (configId != null && !verificationId.equals(RADIUS_VERIFICATION_ID)) {
				setAuthConfigVsPolicyMapping(verificationId, policyId, configId);
			}
			assignUnMappedPolicies();
		}
		return serverConfigStatus;
	}
	
	/**
	 * Returns ENABLED_AUTHS and MANDATORY_AUTHS for the policy's enrollment rows, mandatory first
	 * and then by ascending priority. The stored IS_ENABLED is overridden for three ids: mail and
	 * SMS follow whether mail or SMS sending is configured, and SQA is always enabled. If the
	 * query fails, the Hashtable comes back with neither key.
	 */
	public static Hashtable<String, List<Long>> getConfiguredAuthDetails(Long policyId) {

		Hashtable<String, List<Long>> configurationDetails = new Hashtable<String, List<Long>>();
		List<Long> enabledVerifications = new ArrayList<Long>();
		List<Long> mandatoryVerifications = new ArrayList<Long>();

		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		
		try (Connection connection = relationalAPI.getConnection()) {
			SelectQuery selectQuery = new SelectQueryImpl(
					Table.getTable("SSPEnrollmentSettings"));
			Criteria cri = new Criteria(Column.getColumn("SSPEnrollmentSettings",
					"POLICY_ID"), policyId, QueryConstants.EQUAL);
			List<SortColumn> sortColumn = new ArrayList<SortColumn>();
			sortColumn.add(new SortColumn("SSPEnrollmentSettings",
					IS_MANDATORY, false));
			sortColumn.add(new SortColumn("SSPEnrollmentSettings",
					AUTHENTICATOR_PRIORITY, true));
			selectQuery.setCriteria(cri);
			selectQuery.addSortColumns(sortColumn);
			selectQuery.addSelectColumn(Column.getColumn("SSPEnrollmentSettings",
					"*"));
			DataSet dataSet = relationalAPI.executeQuery(selectQuery,
					connection);

			while (dataSet.next()) {
				Long verificationId = dataSet
						.getAsLong(AUTHENTICATOR_ID);
				boolean isEnabled = dataSet.getAsBoolean(IS_ENABLED);

				if (verificationId.equals(MAIL_VERIFICATION_ID)) {
					isEnabled = MailHandler.isMailConfigured();
				} else if (verificationId.equals(SMS_VERIFICATION_ID)) {
					isEnabled = SMSHandler.isSMSConfigured();
				} else if (verificationId.equals(SQA_VERIFICATION_ID)) {
					isEnabled = true;
				}

				if (isEnabled) {
					enabledVerifications.add(verificationId);
					// RADIUS, RSA, SAML IdP and AD SQA are never reported as mandatory here,
					// whatever the row says; for example, an enabled RADIUS row with IS_MANDATORY
					// true lands only in ENABLED_AUTHS.
					if (!verificationId.equals(RADIUS_VERIFICATION_ID)
							&& !verificationId.equals(RSA_VERIFICATION_ID)
							&& !verificationId
									.equals(SAML_IDP_VERIFICATION_ID)
							&& !verificationId
									.equals(AD_SQA_VERIFICATION_ID)
							&& dataSet.getAsBoolean(IS_MANDATORY)) {
						mandatoryVerifications.add(verificationId);
					}
				}
			}

			configurationDetails.put("ENABLED_AUTHS",enabledVerifications);
			configurationDetails.put("MANDATORY_AUTHS",mandatoryVerifications);

			dataSet.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return configurationDetails;
	}
	
	/**
	 * True when any policy has an enabled enrollment row for any of the given ids, since there is
	 * no policy filter. Failures are printed and give false.
	 */
	public static boolean isConfigured(Long ... authId) {

		try{
			Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentSettings", "AUTHENTICATOR_ID"), (Object [])authId, QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentSettings",IS_ENABLED), true, QueryConstants.EQUAL));

			DataObject dataObject = CommonUtil.getPersistence().get("SSPEnrollmentSettings", criteria);

			return !dataObject.isEmpty();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Lists, for one policy and one settings table, the authenticators that enrollment reports as
	 * enabled, as JSON objects with id, priority and flags. Rows enabled in the table come first,
	 * mandatory then by priority. When getOnlyEnabled is false, every other enrollment-enabled id
	 * is appended with IS_ENABLED and IS_MANDATORY false and no priority.
	 */
	public static JSONArray getIdentityDetails(Long policyId, JSONObject requestObject,boolean checkNonSup,String tableName,boolean getOnlyEnabled) {

		JSONArray identDetails = new JSONArray();
		
		Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
		
		try {
			List<Long> enabledAuths = configuredAuths.get("ENABLED_AUTHS");
			List<Long> mandatoryAuths = configuredAuths.get("MANDATORY_AUTHS");
			
			// SKIP_NATIVE_CHECK turns off the native-app filtering even for native requests.
			Boolean isNativeApp = requestObject.optBoolean("IS_NATIVE_APP") && !requestObject.optBoolean("SKIP_NATIVE_CHECK");
			List<String> nonSupList = CommonUtil.jsonArrayToArrayList(requestObject.optJSONArray("NON_SUPPORTED_LIST"));
			
			List<Long> unsupportedMobileEnrollMethods = Arrays.asList(UNSUPPORTED_MOBILE_ENROLL_METHODS);
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			Criteria cri = new Criteria(Column.getColumn(tableName,
					"POLICY_ID"), policyId, QueryConstants.EQUAL);
			
			// Only ids enabled in enrollment are fetched, so a table row for an id that enrollment
			// has disabled never appears.
			cri = cri.and(new Criteria(Column.getColumn(tableName,
					AUTHENTICATOR_ID), enabledAuths.toArray(), QueryConstants.IN));
			
			selectQuery.setCriteria(cri);
			List<SortColumn> sortColumn = new ArrayList<SortColumn>();
			sortColumn.add(new SortColumn(tableName,
					IS_MANDATORY, false));
			sortColumn.add(new SortColumn(tableName,
					AUTHENTICATOR_PRIORITY, true));
			selectQuery.addSortColumns(sortColumn);
			
			selectQuery.addSelectColumn(Column.getColumn(
					tableName, AUTHENTICATOR_ID));
			selectQuery.addSelectColumn(Column.getColumn(
					tableName, AUTHENTICATOR_PRIORITY));
			selectQuery.addSelectColumn(Column.getColumn(
					tableName, IS_ENABLED));
			selectQuery.addSelectColumn(Column.getColumn(
					tableName, IS_MANDATORY));
			selectQuery.addSelectColumn(Column.getColumn(
					tableName, "POLICY_ID"));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			try (Connection connection = relationalAPI.getConnection()) {
				DataSet dataSet = relationalAPI.executeQuery(selectQuery, connection);
				
				while (dataSet.next()) {
					JSONObject json = new JSONObject();
					
					if(dataSet.getAsBoolean(IS_ENABLED)) {
						
						Long verificationId = dataSet.getAsLong(AUTHENTICATOR_ID);
						
						json.put(AUTHENTICATOR_ID, verificationId);
						json.put(AUTHENTICATOR_PRIORITY, dataSet.getAsLong(AUTHENTICATOR_PRIORITY));
						json.put(IS_ENABLED, dataSet.getAsBoolean(IS_ENABLED));
						// IS_MANDATORY needs three conditions: the id is in
						// UNSUPPORTED_MOBILE_ENROLL_METHODS or mandatory in enrollment;
						// non-support checking is off or the id text is not in NON_SUPPORTED_LIST;
						// and the row's own flag is set. Example: RADIUS (6) with its row
						// mandatory stays mandatory, although enrollment never reports it as such.
						json.put(IS_MANDATORY, (unsupportedMobileEnrollMethods.contains(verificationId) || mandatoryAuths.contains(verificationId)) && (!checkNonSup || (nonSupList == null || !nonSupList.contains(dataSet.getAsString(AUTHENTICATOR_ID)))) && dataSet.getAsBoolean(IS_MANDATORY));
						
						// SAML IdP is kept only in the MFA table, and AD SQA is dropped for native
						// apps that do not declare IS_NATIVE_ADSQA_SUPPORT.
						if((verificationId.equals(SAML_IDP_VERIFICATION_ID) && !tableName.equalsIgnoreCase("SSPMFAVerificationsSettings")) || (isNativeApp && verificationId.equals(AD_SQA_VERIFICATION_ID) && !requestObject.optBoolean("IS_NATIVE_ADSQA_SUPPORT"))) {
							continue;
						}
						
						identDetails.put(json);
						// Removing the id marks it as listed, and remove(Object) is chosen because
						// verificationId is a Long. Skipped rows and rows disabled in the table
						// stay in enabledAuths and so reappear below as disabled entries, except
						// SAML outside the MFA table.
						enabledAuths.remove(verificationId);
					}
					else {
						continue;
					}
				}
				dataSet.close();
			}
				
			if(!getOnlyEnabled && enabledAuths.size()>0) {
				for(Long authId:enabledAuths) {
					if(authId.equals(SAML_IDP_VERIFICATION_ID) && !tableName.equalsIgnoreCase("SSPMFAVerificationsSettings")) {
						continue;
					}
					
					JSONObject json = new JSONObject();
					json.put(AUTHENTICATOR_ID, authId);
					json.put(IS_ENABLED, false);
					json.put(IS_MANDATORY, false);
					identDetails.put(json);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return identDetails;
	}
	
	/**
	 * Rewrites the mandatory flags of the policy's rows in tableName. Ids listed in authIds,
	 * compared as strings, become enabled and mandatory; all others lose mandatory but keep their
	 * enabled state. Each listed id is also recorded in enrollAuthDetails under its id text, in
	 * the shape setDataForDeprecatedMFATable reads. Failures are printed and swallowed.
	 */
	public static void setMandatory(Long policyId, JSONArray authIds, String tableName,JSONObject enrollAuthDetails) {
		
		try {
			
			Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, cri);
			Row r;
			Iterator iterator = dataObject.getRows(tableName);
			List authList = CommonUtil.jsonArrayToArrayList(authIds);
			while (iterator.hasNext()) {
				r = (Row) iterator.next();
				boolean addMandatory = authList.contains(r.get("AUTHENTICATOR_ID").toString());
				if (addMandatory) {
					JSONObject authDetails = new JSONObject();
					authDetails.put("VERIFICATION_ID", r.get("AUTHENTICATOR_ID").toString());
					authDetails.put("IS_ENABLED", addMandatory);
					r.set(IS_ENABLED, addMandatory);
					authDetails.put(IS_MANDATORY, addMandatory);
					enrollAuthDetails.put(authDetails.getString("VERIFICATION_ID"), authDetails);
				}
				r.set(IS_MANDATORY, addMandatory);
				dataObject.updateRow(r);
			}
			CommonUtil.getPersistence().update(dataObject);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Updates one enrollment row. A null flag leaves that column as stored, which is how
	 * assignUnMappedPolicies leaves IS_MANDATORY alone; if no row exists, nothing changes.
	 */
	public static void setAuthDetails(Long policyId, Long authId, Boolean isEnabled, Boolean isMandatory) {

		try {

			Criteria cri = new Criteria(Column.getColumn("SSPEnrollmentSettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("SSPEnrollmentSettings", AUTHENTICATOR_ID), authId, QueryConstants.EQUAL));

			DataObject dataObject = CommonUtil.getPersistence().get("SSPEnrollmentSettings", cri);
			Row r;
			Iterator iterator = dataObject.getRows("SSPEnrollmentSettings");
			while (iterator.hasNext()) {
				r = (Row) iterator.next();
				if (isMandatory != null) {
					r.set(IS_MANDATORY, isMandatory);
				}
				if (isEnabled != null) {
					r.set(IS_ENABLED, isEnabled);
				}
				dataObject.updateRow(r);
			}
			CommonUtil.getPersistence().update(dataObject);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces all of the policy's rows in tableName with one row per key of json. Each key is an
	 * authenticator id, and each value carries PRIORITY plus optional IS_ENABLED and IS_MANDATORY,
	 * which default to false. The delete runs at once, but the new rows are written only by the
	 * final update, so an empty json or an entry lacking PRIORITY leaves the policy with no rows
	 * in that table.
	 */
	public static void setIdentityDetails(Long policyId,JSONObject json,String tableName) {
		
		try {
			
			Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(cri);
			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			
			Iterator iterator = json.keys();
			
			while(iterator.hasNext()) {
				
				String identityId = (String) iterator.next();
				JSONObject jsonObject = json.getJSONObject(identityId);
				
				Row r = new Row(tableName);
				r.set("POLICY_ID", policyId);
				r.set(AUTHENTICATOR_ID, identityId);
				r.set(AUTHENTICATOR_PRIORITY, jsonObject.getLong(AUTHENTICATOR_PRIORITY));
				r.set(IS_ENABLED, jsonObject.optBoolean(IS_ENABLED));
				r.set(IS_MANDATORY, jsonObject.optBoolean(IS_MANDATORY));
				dataObject.addRow(r);
			}
			
			CommonUtil.getPersistence().update(dataObject);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sets IS_ENABLED on the policy's first row for the id. Disabling also clears IS_MANDATORY and
	 * calls APCModuleHandler.updateModule for the ID_VERIFICATIONS module with that id. When no
	 * row exists, nothing changes.
	 */
	public static void updateIdentityDetail(Long policyId,Long authId,String tableName,boolean isEnabled) {
		
		try {
			
			Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn(tableName, AUTHENTICATOR_ID), authId, QueryConstants.EQUAL));
			
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, cri);
			
			if(!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow(tableName);
				r.set(IS_ENABLED, isEnabled);

				if(!isEnabled) {
					r.set(IS_MANDATORY, isEnabled);
					
					APCModuleHandler.updateModule(policyId, authId, APCModuleHandler.getModuleId("ID_VERIFICATIONS"));
				}
				dataObject.updateRow(r);
			}
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads VERIFICATION_CODE_LENGTH from SSPSecurity. Example: "6" gives 6, while "", "-1", "0",
	 * "12" or "abc" give VERIFICATION_CODE_LENGTH, which is 8.
	 */
	public static int getVerificationCodeLength(Long policyId) {

		try {

			String vcLengthStr = MFAUtil.getRequiredPCValue(policyId, "VERIFICATION_CODE_LENGTH", "SSPSecurity");

			if (vcLengthStr == null || vcLengthStr.equals("") || vcLengthStr.equals("-1")) {
				return VERIFICATION_CODE_LENGTH;
			}

			int vcLength = Integer.parseInt(vcLengthStr);

			if (vcLength <= 0 || vcLength > 10) {
				return VERIFICATION_CODE_LENGTH;
			}

			return vcLength;
		} catch (Exception ex) {
			ex.printStackTrace();
			return VERIFICATION_CODE_LENGTH;
		}
	}
	
	/**
	 * Passes the policy's code length to StringUtil.generateUniqueCode together with the localized
	 * adssp.common.verification.code text.
	 */
	public static String generateVerificationCode(Long policyId, ADSSPResourceBundle rb) {
		return StringUtil.generateUniqueCode(getVerificationCodeLength(policyId), rb.getString("adssp.common.verification.code"));
	}
	
	/**
	 * Copies request values onto the policy's SSPQASettings row and two flags onto its SSPSecurity
	 * row, converting each text to its column's type with MetaDataUtil.convert. If a row is
	 * missing, that table is left unchanged.
	 */
	public static void setQASettings(Long policyId,JSONObject requestObject) {
		
		try {
			Criteria crit = new Criteria(Column.getColumn("SSPQASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject dat = CommonUtil.getPersistence().get("SSPQASettings", crit);
			Row r = dat.getFirstRow("SSPQASettings");
			if (r != null) {
				List columnList = r.getColumns();
				// Starts at index 1, so the first entry of the column list is skipped. A column
				// absent from the request reads as the sentinel "-2" and keeps its stored value,
				// and POLICY_ID is set back afterwards.
				for (int j = 1; j < columnList.size(); j++) {
					String column = (String) columnList.get(j);
					String value = requestObject.optString(column,"-2");
					if (value!=null && !value.equals("-2")) {
						String columnType = r.getColumnType(column);
						Object columnValue = MetaDataUtil.convert(value, columnType);
						r.set(column, columnValue);
					}
				}					
				r.set("POLICY_ID", policyId);
				dat.updateRow(r);
			}
			CommonUtil.getPersistence().update(dat);
			
			crit = new Criteria(Column.getColumn("SSPSecurity", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			dat = CommonUtil.getPersistence().get("SSPSecurity", crit);
			r = dat.getFirstRow("SSPSecurity");
			if (r != null) {
				// Unlike the QA columns, HIDE_ANSWER and ENCRYPT_TWO_WAY default to "0" when
				// absent, so leaving them out of the request switches them off.
				String value = requestObject.optString("HIDE_ANSWER","0");
				if (value!=null) {
					String columnType = r.getColumnType("HIDE_ANSWER");
					Object columnValue = MetaDataUtil.convert(value, columnType);
					r.set("HIDE_ANSWER", columnValue);
				}
				value = requestObject.optString("ENCRYPT_TWO_WAY","0");
				if (value!=null) {
					String columnType = r.getColumnType("ENCRYPT_TWO_WAY");
					Object columnValue = MetaDataUtil.convert(value, columnType);
					r.set("ENCRYPT_TWO_WAY", columnValue);
				}
				dat.updateRow(r);
			}
			CommonUtil.getPersistence().update(dat);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Policy ids mapped to this configuration of this authenticator in SSPAuthConfigVsPolicies;
	 * empty when nothing matches or a query fails.
	 */
	public static JSONArray getPoliciesForConfig(Long configId, Long authId)
    {
    	JSONArray resultArray = new JSONArray();
    	try {
    		Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), configId, QueryConstants.EQUAL);
    		criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, QueryConstants.EQUAL));
    		DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", criteria);
    		if (!dataObject.isEmpty()) {
    			Iterator rowsIterator = dataObject.getRows("SSPAuthConfigVsPolicies");
    			while (rowsIterator.hasNext()) {
    				Row row = (Row) rowsIterator.next();
    				resultArray.put(row.get("POLICY_ID"));
    			}
    		}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
		return resultArray;
    }
    
    /**
     * Deletes one DUO, RADIUS, SAML IdP or YubiKey configuration and its policy mappings. It then
     * runs assignUnMappedPolicies, which moves the affected policies to another configuration of
     * the same authenticator if one remains. Any other id throws INVALID_AUTH_ID before anything
     * is deleted.
     */
    public static void removeAuthConfiguration(Long configId,Long authId) throws Exception {
    	
    	String tableName = "";
		String columnName = "CONFIG_ID";
		
    	if(authId.equals(DUO_VERIFICATION_ID)) {
    		tableName = "SSPDuoConfiguration";
    	}
    	else if(authId.equals(RADIUS_VERIFICATION_ID)) {
    		tableName = "SSPRadiusConfiguration";
    	}
    	else if(authId.equals(SAML_IDP_VERIFICATION_ID)) {
    		tableName = "ADSIAMIDPAuthConfig";
    		
    		// The SAML configuration table keys its rows by AUTH_CONFIG_ID instead of CONFIG_ID.
    		columnName = "AUTH_CONFIG_ID";
    	}
    	else if(authId.equals(YUBIKEY_AUTH_VERIFICATION_ID)) {
    		tableName = "SSPYubikeyConfiguration";
    	}
    	else {
    		throw new Exception("INVALID_AUTH_ID");
    	}
    	
    	DBUtil.delete(tableName,columnName, configId, QueryConstants.EQUAL);
   		DBUtil.delete("SSPAuthConfigVsPolicies", new String[]{"CONFIG_ID","AUTH_ID"}, new Long[]{configId,authId}, new int []{QueryConstants.EQUAL,QueryConstants.EQUAL}, new boolean []{true});
   		
   		assignUnMappedPolicies();
    }
    
    /**
     * Returns the configuration mapped to this policy for the authenticator. If the policy has
     * none, it falls back to the mapping with the smallest CONFIG_ID among all policies. Example:
     * mappings (policy 1, config 7) and (policy 3, config 5) give 5 for policy 2. Returns null
     * when the authenticator has no mapping at all, or on failure.
     */
    public static Long getConfigId(Long authId,Long policyId) {
    	
    	try {
    		
    		Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL);
    		Criteria authCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, QueryConstants.EQUAL);
    		
    		DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", criteria.and(authCriteria));
    		if(dataObject.isEmpty()) {
    			dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", authCriteria);
    			dataObject.sortRows("SSPAuthConfigVsPolicies", new SortColumn[] {new SortColumn(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), true)});
    		}
    		if(dataObject.isEmpty()) {
    			return null;
    		}
    		return (Long)dataObject.getFirstRow("SSPAuthConfigVsPolicies").get("CONFIG_ID");
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return null;
    	
    }
    
    /**
     * Policy ids that have a mapping row for the authenticator, in row order; empty when there are
     * none or a query fails.
     */
    public static List<Long> getAllAssignedPolicies(Long authId){
    	 
    	 List<Long> policies = new ArrayList<>();
    	 
    	 try{
    		 
    		 Criteria authCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, QueryConstants.EQUAL);
    		 DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", authCriteria);
    		 
    		 if(!dataObject.isEmpty()) {
    			 Iterator iterator = dataObject.getRows("SSPAuthConfigVsPolicies");
    			 while(iterator.hasNext()) {
    				 Row row = (Row) iterator.next();
    				 policies.add((Long)row.get("POLICY_ID"));
    			 }
    		 }
    	 }
    	 catch (Exception e) {
			e.printStackTrace();
    	 }
    	
    	 return policies;
    }
    
    /**
     * Works like getAllAssignedPolicies, but selects by CONFIG_ID alone, across all
     * authenticators.
     */
    public static List<Long> getAllAssignedPoliciesForConfig(Long configId){
   	 
    	 List<Long> policies = new ArrayList<>();
    	 
    	 try{
    		 
    		 Criteria authCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), configId, QueryConstants.EQUAL);
    		 DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", authCriteria);
    		 
    		 if(!dataObject.isEmpty()) {
    			 Iterator iterator = dataObject.getRows("SSPAuthConfigVsPolicies");
    			 while(iterator.hasNext()) {
    				 Row row = (Row) iterator.next();
    				 policies.add((Long)row.get("POLICY_ID"));
    			 }
    		 }
    	 }
    	 catch (Exception e) {
			e.printStackTrace();
    	 }
    	
    	 return policies;
    }
    
    /**
     * For DUO, RADIUS, SAML IdP and YubiKey, maps every policy without a mapping to the fallback
     * configuration from getConfigId and enables that authenticator in the policy's enrollment
     * row. Continuing the getConfigId example, policy 2 gets config 5 and has DUO switched on. An
     * authenticator with no configuration at all is left alone.
     */
    public static void assignUnMappedPolicies(){
    	 
    	Long[] authIds = {DUO_VERIFICATION_ID,RADIUS_VERIFICATION_ID,SAML_IDP_VERIFICATION_ID,YUBIKEY_AUTH_VERIFICATION_ID};
    	
    	List<Long> policyIds = PolicyHandler.getAllPolicyIds();
    	
    	if(!policyIds.isEmpty()) {
    		for(Long authId:authIds) {
    			List<Long> configuredPolicies = getAllAssignedPolicies(authId);
    			for(Long policyId:policyIds) {
    				if(!configuredPolicies.contains(policyId)) {
    					Long configId = getConfigId(authId, policyId);
    					if(configId != null) {
    						setAuthConfigVsPolicyMapping(authId, policyId, configId);
    						setAuthDetails(policyId, authId, true, null);
    					}
    				}
    			}
    		}
    	}
    	
    }
    
    /**
     * Returns the configuration row that the policy resolves to through getConfigId, including a
     * fallback one, as upper-cased column names plus CONFIGURED_POLICIES. Returns an empty object
     * when there is no configuration, the row is missing or a query fails.
     */
    public static JSONObject getServerProps(Long authId,Long policyId,String tableName){
    	
    	JSONObject result = new JSONObject();
    	
    	try {
    		
    		Long configId = getConfigId(authId,policyId);
    		
    		if(configId==null) {
    			return new JSONObject();
    		}
    		
    		Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL);
    		
    		DataObject dataObject = CommonUtil.getPersistence().get(tableName,criteria);
    		if(!dataObject.isEmpty()) {
    			Row row = dataObject.getFirstRow(tableName);
    			List columnNames = row.getColumns();
    			for (Object colName : columnNames) {
    				result.put(colName.toString().toUpperCase(), row.get(colName.toString()));
    			}
    			result.put("CONFIGURED_POLICIES", getPoliciesForConfig(configId, authId));
    		}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return result;
    }
    
    /**
     * Saves the configuration, then maps the policy to the CONFIG_ID that the save returns; true
     * unless either step throws.
     */
    public static boolean setServerDetails(Long authId,Long policyId,Long configId,String tableName,JSONObject requestObject){
    	
    	try {
    		setAuthConfigVsPolicyMapping(authId, policyId, setConfigDetails(configId, tableName, requestObject));
    		return true;
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return false;
    }
    
    /**
     * Always adds a new configuration row, because a null id selects the add branch.
     */
    public static Long setConfigDetails(String tableName,JSONObject configProps) throws Exception {
    	
    	return setConfigDetails(null, tableName, configProps);
    }
    
    /**
     * Adds a row when configId is null or unknown, and otherwise updates the existing one. Only
     * columns whose upper-cased name is a key of configProps are set, and CONFIG_ID is never taken
     * from configProps. The returned id is read from the row after the add or update.
     */
    public static Long setConfigDetails(Long configId,String tableName,JSONObject configProps) throws Exception {
    	
    	DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL));
		Row configRow;
		boolean isAdd = (configId == null || dataObject.isEmpty());
		
		if(isAdd) {
			configRow = new Row(tableName);
		}
		else {
			configRow = dataObject.getFirstRow(tableName);
		}
		
		List columnList = configRow.getColumns();
		
		for(int i=0;i<columnList.size();i++) {
			String key = columnList.get(i).toString();
			if(!key.equalsIgnoreCase("CONFIG_ID") && configProps.has(key.toUpperCase())) {
				configRow.set(key,configProps.get(key.toUpperCase()));
			}
		}
		
		if(isAdd) {
			dataObject.addRow(configRow);
			CommonUtil.getPersistence().add(dataObject);
		}
		else {
			configRow.set("CONFIG_ID", configId);
			dataObject.updateRow(configRow);
			CommonUtil.getPersistence().update(dataObject);
		}
		
		return (Long) configRow.get("CONFIG_ID");
    }
    
    /**
     * Replaces the mapping for this policy and authenticator, so a successful call leaves at most
     * one row per pair. The delete runs first, so a failure in the add leaves the pair unmapped.
     */
    public static void setAuthConfigVsPolicyMapping(Long authId,Long policyId,Long configId) {
    	
    	try {
    		
    		Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL);
    		criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, QueryConstants.EQUAL));
    		
    		CommonUtil.getPersistence().delete(criteria);
			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			
			Row authVsPolicyRow = new Row("SSPAuthConfigVsPolicies");

			authVsPolicyRow.set("POLICY_ID", policyId);
			authVsPolicyRow.set("AUTH_ID", authId);
			authVsPolicyRow.set("CONFIG_ID",configId);

			dataObject.addRow(authVsPolicyRow);
				
			CommonUtil.getPersistence().add(dataObject);
			
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Applies the same filtering as getIdentityDetails but returns plain id lists for one table.
     * ENABLED_AUTHS holds rows enabled both there and in enrollment. MANDATORY_AUTHS holds those
     * also marked mandatory in the table, when the id is SAML IdP, AD SQA or mandatory in
     * enrollment. On failure both lists are still present, possibly empty.
     */
    public static Hashtable<String, List<Long>> getAuthDetails(Long policyId,String tableName) {

		Hashtable<String, List<Long>> result = new Hashtable<String, List<Long>>();
		
		List<Long> enabledAuths = new ArrayList<Long>();
		List<Long> mandatoryAuths = new ArrayList<Long>();
		
		Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
		
		try {
			List<Long> enabledAuthsEnrollment = configuredAuths.get("ENABLED_AUTHS");
			List<Long> mandatoryAuthsEnrollment = configuredAuths.get("MANDATORY_AUTHS");
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			Criteria cri = new Criteria(Column.getColumn(tableName,
					"POLICY_ID"), policyId, QueryConstants.EQUAL);
			
			cri = cri.and(new Criteria(Column.getColumn(tableName,
					AUTHENTICATOR_ID), enabledAuthsEnrollment.toArray(), QueryConstants.IN));
			
			selectQuery.setCriteria(cri);
			List<SortColumn> sortColumn = new ArrayList<SortColumn>();
			sortColumn.add(new SortColumn(tableName,
					IS_MANDATORY, false));
			sortColumn.add(new SortColumn(tableName,
					AUTHENTICATOR_PRIORITY, true));
			selectQuery.addSortColumns(sortColumn);
			
			selectQuery.addSelectColumn(Column.getColumn(
					tableName, AUTHENTICATOR_ID));
			selectQuery.addSelectColumn(Column.getColumn(
					tableName, IS_ENABLED));
			selectQuery.addSelectColumn(Column.getColumn(
					tableName, IS_MANDATORY));
			selectQuery.addSelectColumn(Column.getColumn(
					tableName, "POLICY_ID"));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			try (Connection connection = relationalAPI.getConnection()) {
				DataSet dataSet = relationalAPI.executeQuery(selectQuery, connection);
				
				while (dataSet.next()) {
					
					if(dataSet.getAsBoolean(IS_ENABLED)) {
						
						Long verificationId = dataSet.getAsLong(AUTHENTICATOR_ID);
						
						enabledAuths.add(verificationId);

						if((verificationId.equals(SAML_IDP_VERIFICATION_ID) || verificationId.equals(AD_SQA_VERIFICATION_ID) || mandatoryAuthsEnrollment.contains(verificationId)) && dataSet.getAsBoolean(IS_ENABLED) && dataSet.getAsBoolean(IS_MANDATORY)) {
							mandatoryAuths.add(verificationId);
						}
					}
					else {
						continue;
					}
				}
				dataSet.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		result.put("ENABLED_AUTHS",enabledAuths);
		result.put("MANDATORY_AUTHS", mandatoryAuths);
		return result;
	}
    
    /**
     * Decodes the user's bitmask, stored in columnName of SSPUserPropertyMap, into authenticator
     * ids 1 to 15, using EnrollmentHandler.authIdVsEnrollment as each id's mask. An id is listed
     * when every bit of its mask is set: with a value of 6, a mask of 4 matches and a mask of 8
     * does not. No row, or a value of 0, gives an empty list.
     */
    public static ArrayList<Long> getUserDisabledAuths(Long loginId,String columnName) {
		
    	ArrayList<Long> userDisabledList = new ArrayList<Long>();
    	
    	try{
			Long disabledAuths = 0L;
			
			Criteria criteria = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPUserPropertyMap", criteria);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("SSPUserPropertyMap" );
				disabledAuths = (Long)row.get(columnName);
			}
			if(disabledAuths != 0) {
				for(long authId=1;authId<=TOTAL_AUTH_COUNT;authId++) {
					Long enrollMode = EnrollmentHandler.authIdVsEnrollment[(int) authId];
					if((enrollMode & disabledAuths) == enrollMode) {
						userDisabledList.add(authId);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    	
	 return userDisabledList;
		
	}
    
    /**
     * Folds a set of enabled authenticators into the ID_VERIFICATIONS module bit value and into
     * the ENABLED flags of notifications 4 and 5, which follow mail and SMS. With
     * preservePrevBitVals, the stored bits and flags are the starting point and can only be added
     * to; without it, both start cleared.
     */
    public static void setDataForDeprecatedMFATable(Long policyId,JSONObject mfaDetails, boolean preservePrevBitVals) {
    	
    	Iterator iterator = mfaDetails.keys();
    	
    	Long bitVal = 0L;
    	bitVal = preservePrevBitVals?APCModuleHandler.getModuleBitValue(APCModuleHandler.getModuleId("ID_VERIFICATIONS").longValue(), policyId):0L;
    	boolean isVCPresent = false;
    	boolean isMailEnabled =false;
    	boolean isMobileEnabled = false;
    	// Indexed by authenticator id, so index n holds the bit for id n. Index 0 and index 13
    	// (the SMS id) hold no bit, because SMS is handled in the mail branch.
    	Long[] flagBitVals = new Long[]{0L, 1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L, 1024L, 2048L, 0L, 4096L, 8192L};
    	
    	if(preservePrevBitVals) {
	    	Hashtable notVals = APCUtil.getPolNotVals(policyId, new String[]{Long.toString(4L),Long.toString(5L)});
	    	if(notVals.containsKey(4L)) {
	    		Hashtable notVal = (Hashtable) notVals.get(4L);
	    		isMailEnabled = notVal.get("ENABLED").equals(1L);
	    	}
	    	
	    	if(notVals.containsKey(5L)) {
	    		Hashtable notVal = (Hashtable) notVals.get(5L);
	    		isMobileEnabled = notVal.get("ENABLED").equals(1L);
	    	}
    	}
    	
		while(iterator.hasNext()) {
			String identityId = (String) iterator.next();
			JSONObject mfaDetail = mfaDetails.optJSONObject(identityId);
			if(mfaDetail.optBoolean(IS_ENABLED)) {
				if(identityId.equals(MAIL_VERIFICATION_ID.toString()) || identityId.equals(SMS_VERIFICATION_ID.toString())) {
					if(identityId.equals(MAIL_VERIFICATION_ID.toString())) {
						isMailEnabled = true;
					}
					else {
						isMobileEnabled = true;
					}
					// Mail and SMS share the bit at index 2. Example: starting from 0, enabled
					// keys "1", "3" and "13" give 1 | 4 | 2 = 7 and mark SMS enabled.
					if(!isVCPresent) {
						bitVal = bitVal | flagBitVals[Integer.parseInt(MAIL_VERIFICATION_ID.toString())];
					}
					continue;
				}
				else {
					// Keys must be numeric ids below 16; a larger id throws
					// ArrayIndexOutOfBoundsException, which this method does not catch.
					bitVal = bitVal | flagBitVals[Integer.parseInt(identityId)];
				}
			}
		}
		// The notification flags are written even when mfaDetails is empty, so a non-preserving
		// call with nothing enabled turns both off.
		APCModuleHandler.setModule(APCModuleHandler.getModuleId("ID_VERIFICATIONS"), policyId, bitVal);
		Hashtable det = new Hashtable();
		Hashtable kv = new Hashtable();
		kv.put("ENABLED", isMailEnabled?"1":"0");
		det.put(4L, kv);
		kv = new Hashtable();
		kv.put("ENABLED", isMobileEnabled?"1":"0");
		det.put(5L, kv);
		det.put("NOTIFICATION_IDS", new String[]{Long.toString(4L),Long.toString(5L)});
		APCUtil.setPolNotVals(policyId, det);
    }
    
    /**
     * Returns the configured-mode bundle keys, one per table (MFA, logon TFA, Windows logon TFA),
     * whose table has the id enabled for the policy according to getAuthDetails. Returns null
     * instead of an empty array when no table does, and updateParams relies on that null.
     */
    public static JSONArray isAuthEnabled(Long policyId,Long authId) {
    	
		String[] tableNames = {"SSPMFAVerificationsSettings","SSPTFAVerificationsSettings","SSPWinTFAVerificationsSettings"};
		String[] authModes = {"adssp.selfservice.enrollment.configured_modes.rp_ua","adssp.selfservice.enrollment.configured_modes.adssp_login","adssp.selfservice.enrollment.configured_modes.windows_login"};
		JSONArray enabledModes = new JSONArray();
		
		for(int i=0;i<tableNames.length;i++) {
			Hashtable<String, List<Long>> configuredAuths = getAuthDetails(policyId, tableNames[i]);
			List<Long> enabledAuths = configuredAuths.get("ENABLED_AUTHS");
			if(enabledAuths.contains(authId)) {
				enabledModes.put(authModes[i]);
			}
		}
		
		return enabledModes.length()>0?enabledModes:null;
    }
    
    /**
     * True as soon as one of the three settings tables has an enabled row for the id in one of the
     * given policies; query errors propagate to the caller.
     */
    public static boolean isAuthenticatorInUse(List<Long> associatedPolicies,Long authId) throws Exception {
    	
    	String[] tableNames = {"SSPMFAVerificationsSettings","SSPTFAVerificationsSettings","SSPWinTFAVerificationsSettings"};
    	
    	for (String tableName : tableNames) {
    		
    		Criteria criteria = new Criteria(Column.getColumn(tableName, AUTHENTICATOR_ID), authId, QueryConstants.EQUAL);
    		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "POLICY_ID"), associatedPolicies.toArray(), QueryConstants.IN));
    		criteria = criteria.and(new Criteria(Column.getColumn(tableName, IS_ENABLED), true, QueryConstants.EQUAL));
    		
    		if(!CommonUtil.getPersistence().get(tableName, criteria).isEmpty()) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Switches the id off in the enrollment rows of the given policies with one update query and
     * leaves IS_MANDATORY untouched. Any failure is rethrown with the fixed message
     * ERROR_WHILE_DISABLING_CONFIGURATION, without its cause.
     */
    public static void disableConfiguration(Long authId,List<Long> associatedPolicies) throws Exception {
    	
    	try {
    		UpdateQuery updateQuery = new UpdateQueryImpl("SSPEnrollmentSettings");
    		
    		Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentSettings", AUTHENTICATOR_ID), authId, QueryConstants.EQUAL);
    		criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentSettings", "POLICY_ID"), associatedPolicies.toArray(), QueryConstants.IN));
    		
    		updateQuery.setCriteria(criteria);
    		updateQuery.setUpdateColumn(IS_ENABLED, false);
    		CommonUtil.getPersistence().update(updateQuery);	
    	}
    	catch (Exception e) {
			throw new Exception("ERROR_WHILE_DISABLING_CONFIGURATION");
		}
    }
    
    /**
     * Makes sure the enrollment row exists before updateParams configures the authenticator; a
     * missing row is created disabled, not mandatory and at priority 15.
     */
    public static void addIdentityDetail(Long policyId,Long verificationId) {
		
		try {			
			Criteria cri = new Criteria(Column.getColumn("SSPEnrollmentSettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("SSPEnrollmentSettings", AUTHENTICATOR_ID), verificationId, QueryConstants.EQUAL));
			
			if(!DBUtil.isRowExist("SSPEnrollmentSettings",cri)) {
				Row r = new Row("SSPEnrollmentSettings");
				r.set("POLICY_ID", policyId);
				r.set(AUTHENTICATOR_ID, verificationId);
				r.set(IS_ENABLED, false);
				r.set(AUTHENTICATOR_PRIORITY, 15);
				r.set(IS_MANDATORY, false);
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				dataObject.addRow(r);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
    /**
     * True when any policy has the id enabled in tableName. The three wrappers below select the
     * Windows logon, product logon and self-service MFA tables.
     */
    public static boolean isAuthenticatorEnabled(Long authenticatorID,String tableName) {

    	Criteria authEnabledcriteria = new Criteria(Column.getColumn(tableName, AUTHENTICATOR_ID), authenticatorID, QueryConstants.EQUAL);
		authEnabledcriteria = authEnabledcriteria.and(new Criteria(Column.getColumn(tableName, IS_ENABLED), true, QueryConstants.EQUAL));
    
		return DBUtil.isRowExist(tableName, authEnabledcriteria);
	}
    
    public static boolean isEndpointMFAEnabledForAuthenticator(Long authenticatorID) {

		return isAuthenticatorEnabled(authenticatorID, "SSPWinTFAVerificationsSettings");
	}
    
    public static boolean isSSPLogonMFAEnabledForAuthenticator(Long authenticatorID) {

   		return isAuthenticatorEnabled(authenticatorID, "SSPTFAVerificationsSettings");
   	}
    
    public static boolean isSelfServiceMFAEnabledForAuthenticator(Long authenticatorID) {

   		return isAuthenticatorEnabled(authenticatorID, "SSPMFAVerificationsSettings");
   	}
}
