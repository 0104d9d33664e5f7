/*
 * Reads and writes a policy's authenticator settings across several per-policy tables: the
 * enrollment table decides which authenticators a policy offers, and the MFA, logon TFA and
 * Windows logon TFA tables say which of those each use applies. getMFASettings and setMFASettings
 * move all of them in one pass, with getConfiguredAuthDetails acting as the filter that decides
 * which authenticators count as enabled. Each write is mirrored by setDataForDeprecatedMFATable
 * into an ID_VERIFICATIONS bit mask and two notification flags. updateParams saves one
 * authenticator's own settings and then switches its enrollment row. Server configurations for
 * DUO, RADIUS, SAML and YUBIKEY are linked to policies through a mapping table that
 * assignUnMappedPolicies refills after each change, and authenticator metadata is read once into a
 * static cache shared by all callers.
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
import com.adventnet.sym.adsm.common.server.admin.AgentSchedulerHandler;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.authenticators.ADQuestionsAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.DUOAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.RADIUSAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.SAMLAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.YubiKeyAuthenticator;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAConfigurationHandler {

    private static Logger logger = Logger.getLogger(MFAConfigurationHandler.class.getName());
    /**
     * Ids as stored in the AUTHENTICATOR_ID column of every per-policy table; as decimal strings
     * they are also the keys of the cache built by getAuthenticatorDetails.
     */
    public static final Long SQA_VERIFICATION_ID = 1L;
    public static final Long MAIL_VERIFICATION_ID = 2L;
    public static final Long AUTHENTICATOR_VERIFICATION_ID = 3L;
    public static final Long DUO_VERIFICATION_ID = 4L;
    public static final Long RSA_VERIFICATION_ID = 5L;
    public static final Long RADIUS_VERIFICATION_ID = 6L;
    public static final Long PN_VERIFICATION_ID = 7L;     //push notification
    public static final Long FINGER_PRINT_VERIFICATION_ID = 8L;
    public static final Long QR_CODE_VERIFICATION_ID = 9L;
    public static final Long TOTP_VERIFICATION_ID = 10L;
    public static final Long SAML_IDP_VERIFICATION_ID = 11L;
    public static final Long AD_SQA_VERIFICATION_ID = 12L;
    public static final Long SMS_VERIFICATION_ID = 13L;
    public static final Long MS_AUTH_VERIFICATION_ID = 14L;
    public  static final Long YUBIKEY_AUTH_VERIFICATION_ID = 15L;
    public  static final Long ONE_AUTH_VERIFICATION_ID = 17L;


    public static final Long MFA_AUTH_MODE_BIT = 2L;
    /**
     * Fallback length used by getVerificationCodeLength when the policy value is missing,
     * unparsable or outside 1 to 10.
     */
    public static final int VERIFICATION_CODE_LENGTH = 8;


    /**
     * Of the id lists below, only UNSUPPORTED_MOBILE_ENROLL_METHODS is read within this class, by
     * getIdentityDetails.
     */
    public static final Long[] UNSUPPORTED_ENROLLMENT_ACKNOWLEDGEMENT_METHODS = {FINGER_PRINT_VERIFICATION_ID, QR_CODE_VERIFICATION_ID, TOTP_VERIFICATION_ID, PN_VERIFICATION_ID};

    public static final Long UNSUPPORTED_MFA_ENROLL_METHODS [] = {FINGER_PRINT_VERIFICATION_ID,QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,PN_VERIFICATION_ID,AD_SQA_VERIFICATION_ID};
    public static final Long UNSUPPORTED_MOBILE_METHODS [] = {FINGER_PRINT_VERIFICATION_ID,QR_CODE_VERIFICATION_ID,TOTP_VERIFICATION_ID,PN_VERIFICATION_ID};
    public static final Long[] UNSUPPORTED_NATIVE_ENROLL_METHODS = {DUO_VERIFICATION_ID, RSA_VERIFICATION_ID, RADIUS_VERIFICATION_ID, FINGER_PRINT_VERIFICATION_ID, QR_CODE_VERIFICATION_ID, TOTP_VERIFICATION_ID, PN_VERIFICATION_ID, SAML_IDP_VERIFICATION_ID, AD_SQA_VERIFICATION_ID, SMS_VERIFICATION_ID ,MS_AUTH_VERIFICATION_ID , YUBIKEY_AUTH_VERIFICATION_ID};     // Auth modes not supported for native enrollment
    /**
     * getIdentityDetails lets ids in this list keep their stored mandatory flag even when the
     * enrollment table does not list them as mandatory.
     */
    public static final Long[] UNSUPPORTED_MOBILE_ENROLL_METHODS = {AD_SQA_VERIFICATION_ID, SAML_IDP_VERIFICATION_ID, RSA_VERIFICATION_ID, RADIUS_VERIFICATION_ID};

    public static final Long LOGON_TFA = 2L;
    public static final Long WIN_LOGON_TFA = 4L;
    public static final String WINDOWS_LOGON_TFA = "WINDOWS_LOGON_TFA";

    /**
     * JSON keys exchanged with the settings screen through the request and response objects;
     * IS_MANDATORY and IS_ENABLED double as column names of the per-policy tables.
     */
    public static final String IS_LOGON_TFA_ENABLED = "IS_LOGON_TFA_ENABLED";
    public static final String IS_WIN_TFA_ENABLED = "IS_WIN_TFA_ENABLED";
    public static final String ENROLLMENT_AUTH_DETAILS = "ENROLLMENT_AUTH_DETAILS";
    public static final String HIDE_ENROLLMENT_TAB = "HIDE_ENROLLMENT_TAB";
    public static final String MFA_NO_OF_FACTORS = "MFA_NO_OF_FACTORS";
    public static final String MFA_AUTH_DETAILS = "MFA_AUTH_DETAILS";
    public static final String IS_MANDATORY = "IS_MANDATORY";
    public static final String IS_ENABLED = "IS_ENABLED";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String TFA_DETAILS = "TFA_DETAILS";
    public static final String TFA_FOR_SSO = "EXCLUDE_TFA_FOR_SSO";
    public static final String WIN_TFA_DETAILS = "WIN_TFA_DETAILS";
    public static final String BYPASS_ADSSPSERVER_UNREACH = "BYPASS_ADSSPSERVER_UNREACH";
    /**
     * Column names of the metadata table, reused unchanged as JSON keys in the cached entries;
     * AUTHENTICATOR_PRIORITY maps to the PRIORITY column that every per-policy table also has.
     */
    public static final String AUTHENTICATOR_DETAILS = "AUTHENTICATOR_DETAILS";
    public static final String AUTHENTICATOR_ID = "AUTHENTICATOR_ID";
    public static final String AUTHENTICATOR_NAME = "AUTHENTICATOR_NAME";
    public static final String AUTHENTICATOR_CLASS = "AUTHENTICATOR_CLASS";
    public static final String VERIFICATION_AUTH_COMPONENT = "VERIFICATION_AUTH_COMPONENT";
    public static final String VERIFICATION_ENROLL_COMPONENT = "VERIFICATION_ENROLL_COMPONENT";
    public static final String AUTHENTICATOR_DISPLAY_NAME = "AUTHENTICATOR_DISPLAY_NAME";
    public static final String AUTHENTICATOR_ICON_CLASS = "AUTHENTICATOR_ICON_CLASS";
    public static final String TFA_AUDIT_TYPE = "TFA_AUDIT_TYPE";
    public static final String AUTHENTICATOR_PRIORITY = "PRIORITY";

    /**
     * Bounds the id range accepted by updateParams and the loops in addAuthenticatorRows and
     * getUserDisabledAuths, and is the priority given to rows created by addIdentityDetail.
     */
    public static final int TOTAL_AUTH_COUNT = 15;  // highest AUTHENTICATOR_ID handled here
    /**
     * The last four tables share POLICY_ID, AUTHENTICATOR_ID, PRIORITY, IS_ENABLED and
     * IS_MANDATORY, which is why getIdentityDetails, setIdentityDetails, setMandatory and
     * getAuthDetails accept any of them by name.
     */
    public static final String SSP_PARENT_AUTH_TABLE = "SSPAuthenticators";
    public static final String SSP_ENROLLMENT_TABLE = "SSPEnrollmentSettings";
    public static final String SSP_TFA_TABLE = "SSPTFAVerificationsSettings";
    public static final String SSP_MFA_TABLE = "SSPMFAVerificationsSettings";
    public static final String WIN_TFA_TABLE = "SSPWinTFAVerificationsSettings";

    /**
     * Metadata cache keyed by id as a decimal string; null until the first successful load and
     * never cleared by this class. Being volatile, the assignment makes the fully built object
     * visible to other threads.
     */
    private static volatile JSONObject sspVerificationDetails = null;

    /**
     * Loads every metadata row on first use and keeps the result; if the table is empty or the
     * read throws, nothing is cached and null is returned, so the next call queries again. Two
     * threads arriving together may both load, with the last assignment kept. Each entry maps a
     * key such as "13" to an object holding that row's nine columns.
     */
    public static JSONObject getAuthenticatorDetails() {
        try {
            if (sspVerificationDetails == null) {
                DataObject dataObject = CommonUtil.getPersistence().get(SSP_PARENT_AUTH_TABLE, (Criteria) null);
                if (!dataObject.isEmpty()) {
                    JSONObject details = new JSONObject();
                    Iterator i = dataObject.getRows(SSP_PARENT_AUTH_TABLE);
                    while (i.hasNext()) {
                        Row verificationRow = (Row) i.next();
                        JSONObject verificationDetail = new JSONObject();
                        verificationDetail.put(AUTHENTICATOR_ID, verificationRow.get(AUTHENTICATOR_ID));
                        verificationDetail.put(AUTHENTICATOR_NAME, verificationRow.get(AUTHENTICATOR_NAME));
                        verificationDetail.put(AUTHENTICATOR_CLASS, verificationRow.get(AUTHENTICATOR_CLASS));
                        verificationDetail.put(VERIFICATION_AUTH_COMPONENT, verificationRow.get(VERIFICATION_AUTH_COMPONENT));
                        verificationDetail.put(VERIFICATION_ENROLL_COMPONENT, verificationRow.get(VERIFICATION_ENROLL_COMPONENT));
                        verificationDetail.put(AUTHENTICATOR_DISPLAY_NAME, verificationRow.get(AUTHENTICATOR_DISPLAY_NAME));
                        verificationDetail.put(AUTHENTICATOR_ICON_CLASS, verificationRow.get(AUTHENTICATOR_ICON_CLASS));
                        verificationDetail.put(AUTHENTICATOR_PRIORITY, verificationRow.get(AUTHENTICATOR_PRIORITY));
                        verificationDetail.put(TFA_AUDIT_TYPE, verificationRow.get(TFA_AUDIT_TYPE));
                        // The key is the id's string form, matching the lookups by i.toString()
                        // and verificationId.toString() elsewhere in this class.
                        details.put(Long.toString(((Long)verificationRow.get(AUTHENTICATOR_ID))), verificationDetail);
                    }
                    // Assigned only after the whole map is built, so readers never see a partly
                    // filled cache.
                    sspVerificationDetails = details;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sspVerificationDetails;
    }

    /**
     * It is used to get the whole MFA settings.
     *
     * @param requestObject
     * @param responseObject
     * @throws Exception
     */
    public static void getMFASettings(JSONObject requestObject, JSONObject responseObject) throws Exception {

        // optLong yields 0 when POLICY_ID is absent, so every query below then runs for policy 0.
        Long policyId = requestObject.optLong("POLICY_ID");
        responseObject.put("POLICY_ID", policyId);
        responseObject.put(AUTHENTICATOR_DETAILS, getAuthenticatorDetails());

        // Enabled and mandatory lists come from the enrollment table after
        // getConfiguredAuthDetails forces SQA on and ties mail and SMS to whether they are
        // configured.
        Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
        List<Long> mandatoryAuths = configuredAuths.get("MANDATORY_AUTHS");

        JSONObject enrollmentAuthDetails = new JSONObject();
        enrollmentAuthDetails.put("ENABLED_AUTHS", configuredAuths.get("ENABLED_AUTHS"));
        enrollmentAuthDetails.put("MANDATORY_AUTHS", mandatoryAuths);
        // Enrollment is reported as enforced whenever at least one authenticator is still
        // mandatory after that filtering.
        enrollmentAuthDetails.put("ENFORCE_ENROLLMENT", mandatoryAuths.size() > 0);
        responseObject.put(ENROLLMENT_AUTH_DETAILS, enrollmentAuthDetails);

        // Only a flag is added; the MFA details below are still filled in even when enrollment is
        // not allowed.
        if (!PolicyHandler.isEnrollAllowed(policyId)) {
            responseObject.put("MFA_DISABLED", true);
        }

        // The factor count is read from the policy's SSPSecurity values and defaults to 1 when
        // unset.
        responseObject.put(MFA_NO_OF_FACTORS, MFAUtil.getRequiredPCValues(policyId, new JSONArray().put(MFA_NO_OF_FACTORS), "SSPSecurity").optInt(MFA_NO_OF_FACTORS, 1));
        // Passing false for getOnlyEnabled returns every enrollment-enabled authenticator, with
        // those not set up in the MFA table appended as disabled entries.
        responseObject.put(MFA_AUTH_DETAILS, getIdentityDetails(policyId, requestObject, false, SSP_MFA_TABLE, false));
        getTFASettings(policyId, requestObject, responseObject, false);

        LicenseManager licenseMgr = LicenseManager.getInstance();
        // The Windows logon TFA section is added only when SSL is on and either the user type is
        // "T" or no license message is needed; otherwise the response instead carries two flags
        // telling which condition failed.
        Boolean isModuleLicensed = "T".equals(licenseMgr.getUserType()) || !LicenseUtil.isLicenseMessageNeeded();
        Boolean isSSLEnabled = ADSSPPersUtil.isSSLEnabled();
        if (isSSLEnabled && isModuleLicensed) {
            getWinTFASettings(policyId, requestObject, responseObject, false);
        } else {
            responseObject.put("SSL_DISABLED", !isSSLEnabled);
            responseObject.put("SYSTEM_TFA_LICENSE_RESTRICT", !isModuleLicensed);
        }

        // A stored "1" is reported as true; setMFASettings writes this flag back under the same
        // PERMIT_QA_CONFIG key.
        responseObject.put(HIDE_ENROLLMENT_TAB, MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "ENROLLMENT").optString("PERMIT_QA_CONFIG").equals("1"));
    }

    /**
     * It is used to save the whole MFA settings.
     *
     * @param requestObject
     * @throws Exception
     */
    public static void setMFASettings(JSONObject requestObject) throws Exception {

        boolean excludeTFAForSSO;
        Long policyId = requestObject.optLong("POLICY_ID");
        // AUTH_SETTINGS arrives as a JSON string and is parsed here; a missing key throws before
        // anything is written.
        JSONObject authSettings = new JSONObject(requestObject.getString("AUTH_SETTINGS"));
        JSONObject enrollAuthDetails = new JSONObject();

        // The array lists ids to make mandatory; setMandatory enables those, clears the mandatory
        // flag on every other row and fills enrollAuthDetails with the chosen ids. The legacy
        // mirror is then rebuilt from those ids alone, since false discards the previous bit
        // value.
        setMandatory(policyId, authSettings.getJSONArray(ENROLLMENT_AUTH_DETAILS), SSP_ENROLLMENT_TABLE, enrollAuthDetails);
        setDataForDeprecatedMFATable(policyId, enrollAuthDetails, false);

        // MFA settings are saved only while the policy allows enrollment; otherwise the stored MFA
        // rows and factor count stay as they were.
        if (PolicyHandler.isEnrollAllowed(policyId)) {
            int mandatoryCount = authSettings.optInt(MFA_NO_OF_FACTORS, 1);
            JSONObject mfaAuthDetail = authSettings.getJSONObject(MFA_AUTH_DETAILS);

            // Both checks keep the factor count between the number of mandatory entries and the
            // number of entries. For example, three entries with two mandatory accept a count of 2
            // or 3; a count of 1 fails the second check and 4 fails the first.
            if (mandatoryCount > mfaAuthDetail.length()) {
                throw new Exception("No. Of Factors should be less than or equal to enabled auths");
            }

            int mandatoryAuthCount = 0;
            Iterator authIterator = mfaAuthDetail.keys();
            while (authIterator.hasNext()) {
                String key = (String) authIterator.next();
                JSONObject authDetail = mfaAuthDetail.getJSONObject(key);
                if (authDetail.optBoolean(IS_MANDATORY)) {
                    mandatoryAuthCount++;
                }
            }
            if (mandatoryCount < mandatoryAuthCount) {
                throw new Exception("Cannot enforce more than the number of factors");
            }

            MFAUtil.setRequestedPCValues(policyId, "SSPSecurity", new JSONObject().put(MFA_NO_OF_FACTORS, mandatoryCount));
            // setIdentityDetails replaces all of the policy's MFA rows, then the mirror is updated
            // with true so bits set by the enrollment pass above are kept.
            setIdentityDetails(policyId, mfaAuthDetail, SSP_MFA_TABLE);
            setDataForDeprecatedMFATable(policyId, mfaAuthDetail, true);
        }

        JSONObject tfaAuthDetail = authSettings.optJSONObject(TFA_DETAILS);
        excludeTFAForSSO = authSettings.optBoolean("EXCLUDE_TFA_FOR_SAML");
        // When logon TFA is switched off or sent with no entries, an empty object is saved, which
        // deletes all the policy's rows in that table, and the SSO exclusion is forced off.
        if (!authSettings.optBoolean(IS_LOGON_TFA_ENABLED) || tfaAuthDetail == null || tfaAuthDetail.length() <= 0) {
            tfaAuthDetail = new JSONObject();
            excludeTFAForSSO = false;
        }

        setIdentityDetails(policyId, tfaAuthDetail, SSP_TFA_TABLE);
        setDataForDeprecatedMFATable(policyId, tfaAuthDetail, true);
        // Stored as "1" or "0", the form getTFASettings compares against.
        MFAUtil.setRequestedPCValues(policyId, "SSPSECURITY", new JSONObject().put("EXCLUDE_TFA_FOR_SAML", excludeTFAForSSO ? "1" : "0"));

        LicenseManager licenseMgr = LicenseManager.getInstance();
        // Same license and SSL test as in getMFASettings; when it fails, the stored Windows logon
        // rows and the agent setting are left untouched.
        Boolean isModuleLicensed = "T".equals(licenseMgr.getUserType()) || !LicenseUtil.isLicenseMessageNeeded();
        Boolean isSSLEnabled = ADSSPPersUtil.isSSLEnabled();
        if (isSSLEnabled && isModuleLicensed) {
            tfaAuthDetail = authSettings.optJSONObject(WIN_TFA_DETAILS);
            boolean byPassTFA = authSettings.optBoolean(BYPASS_ADSSPSERVER_UNREACH);
            // An empty object again clears the policy's rows in the Windows logon TFA table.
            if (!authSettings.optBoolean(IS_WIN_TFA_ENABLED) || tfaAuthDetail == null || tfaAuthDetail.length() <= 0) {
                tfaAuthDetail = new JSONObject();
            }
            setIdentityDetails(policyId, tfaAuthDetail, WIN_TFA_TABLE);
            setDataForDeprecatedMFATable(policyId, tfaAuthDetail, true);
            // setMachineLogonTFA gets true while this policy or any policy still has an enabled
            // Windows logon row; null excludes no policy from that check, so the rows just saved
            // count too.
            AgentSchedulerHandler.setMachineLogonTFA(tfaAuthDetail.length() > 0 || isWinTFAEnabledForAnyPolicy(null), byPassTFA);
        }

        // Converted to "1" or "0" under PERMIT_QA_CONFIG, the key getMFASettings reads back.
        String hideEnrollmentTab = authSettings.optBoolean(HIDE_ENROLLMENT_TAB) ? "1" : "0";
        MFAAdvancedConfigHandler.setModuleValues(policyId, new JSONObject().put("PERMIT_QA_CONFIG", hideEnrollmentTab), "ENROLLMENT");
    }

    /**
     * It is used to get the configured TFA settings for a policy.
     *
     * @throws Exception
     */
    public static void getTFASettings(Long policyId, JSONObject requestObject, JSONObject responseObject, boolean checkNonSup) throws Exception {

        // The full list, with not-set-up authenticators appended as disabled, goes under
        // TFA_DETAILS, while a second query with getOnlyEnabled true decides IS_LOGON_TFA_ENABLED:
        // logon TFA counts as on when at least one enabled row exists.
        JSONArray tfaDetails = getIdentityDetails(policyId, requestObject, checkNonSup, SSP_TFA_TABLE, false);
        responseObject.put(IS_LOGON_TFA_ENABLED, getIdentityDetails(policyId, requestObject, checkNonSup, SSP_TFA_TABLE, true).length() > 0);
        responseObject.put(TFA_DETAILS, tfaDetails);
        // True only when the stored value is exactly "1".
        responseObject.put("EXCLUDE_TFA_FOR_SAML", MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("EXCLUDE_TFA_FOR_SAML"), "SSPSECURITY").optString("EXCLUDE_TFA_FOR_SAML").equals("1"));
    }

    /**
     * Mirrors getTFASettings for the Windows logon TFA table and adds whether another policy has
     * it enabled, plus the BYPASS_ADSSPSERVER_UNREACH property read from the custom properties
     * stored under id -1.
     */
    public static void getWinTFASettings(Long policyId, JSONObject requestObject, JSONObject responseObject, boolean checkNonSup) throws Exception {

        JSONArray tfaDetails = getIdentityDetails(policyId, requestObject, checkNonSup, WIN_TFA_TABLE, false);
        responseObject.put(IS_WIN_TFA_ENABLED, getIdentityDetails(policyId, requestObject, checkNonSup, WIN_TFA_TABLE, true).length() > 0);
        responseObject.put(WIN_TFA_DETAILS, tfaDetails);
        responseObject.put("IS_WIN_TFA_ENABLED_OTHER_POLICY", isWinTFAEnabledForAnyPolicy(policyId));
        // The property is compared case-insensitively with "true".
        responseObject.put(BYPASS_ADSSPSERVER_UNREACH, AgentSchedulerUtil.getCustomProps(-1L).getProperty(BYPASS_ADSSPSERVER_UNREACH).equalsIgnoreCase("true"));
    }

    /**
     * True when any enabled row exists in the Windows logon TFA table, optionally ignoring one
     * policy; a failed query is printed and reported as false.
     */
    public static boolean isWinTFAEnabledForAnyPolicy(Long excludePolicyId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(WIN_TFA_TABLE, IS_ENABLED), true, QueryConstants.EQUAL);
            if (excludePolicyId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(WIN_TFA_TABLE, "POLICY_ID"), excludePolicyId, QueryConstants.NOT_EQUAL));
            }
            DataObject dataObject = CommonUtil.getPersistence().get(WIN_TFA_TABLE, criteria);
            return !dataObject.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Seeds default rows for a new policy and writes them in one add at the end: SQA enabled in
     * the MFA table with priority 1, and one enrollment row per id from 1 to 15 with only SQA
     * enabled and none mandatory.
     */
    public static void addAuthenticatorRows(Long policyId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row authRow;

            /* Set SQA as default for MFA */
            try {
                authRow = new Row(SSP_MFA_TABLE);
                authRow.set("POLICY_ID", policyId);
                authRow.set(AUTHENTICATOR_PRIORITY, 1L);
                authRow.set(AUTHENTICATOR_ID, SQA_VERIFICATION_ID);
                authRow.set(IS_ENABLED, true);
                authRow.set(IS_MANDATORY, false);
                dataObject.addRow(authRow);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Error in setting SQA as default for MFA");
            }

            /* Adding all auths in Enrollment table and Enabling SQA for each policy by default */
            JSONObject authenticatorDetails = getAuthenticatorDetails();
            // Each id has its own try so one bad id loses only its row; for example, an id absent
            // from the metadata makes optJSONObject return null and the priority lookup throw,
            // which logs that id and moves on. Enrollment priorities copy the metadata PRIORITY
            // values.
            for (Long i = 1L; i <= TOTAL_AUTH_COUNT; i++) {
                try {
                    JSONObject authDetails = authenticatorDetails.optJSONObject(i.toString());
                    authRow = new Row(SSP_ENROLLMENT_TABLE);
                    authRow.set("POLICY_ID", policyId);
                    authRow.set(AUTHENTICATOR_PRIORITY, authDetails.optLong(AUTHENTICATOR_PRIORITY));
                    authRow.set(AUTHENTICATOR_ID, i);
                    authRow.set(IS_ENABLED, i.equals(SQA_VERIFICATION_ID));
                    authRow.set(IS_MANDATORY, false);
                    dataObject.addRow(authRow);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.SEVERE, "Error in adding auth in Enrollment Table. Auth Id - " + i);
                }
            }
            // If this add fails, none of the seeded rows are stored and the error is only printed.
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves one authenticator's settings for a policy, then enables its enrollment row and writes
     * a localized sSTATUS or eSTATUS into the response. Authenticators with their own server
     * settings set serverConfigStatus; all others take IS_ENABLED from the request, and only that
     * path can disable an authenticator. Errors that escape are printed and their message put
     * under eSTATUS.
     */
    public static void updateParams(JSONObject requestObject, JSONObject responseObject) throws Exception {
        try {
            // LOCALE must hold a Locale object, not a string, for this cast to pass.
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));

            // Requests without policyId are ignored, leaving the response unchanged.
            if (!requestObject.has("policyId")) {
                return;
            }

            Long policyId = requestObject.getLong("policyId");
            requestObject.getString("POLICY_NAME");
            Long verificationId = requestObject.getLong(AUTHENTICATOR_ID);
            boolean serverConfigStatus = true, isVerificationEnabled = true;

            // Ids outside 1 to 15 also return without any change or status.
            if (verificationId <= 0 || verificationId > TOTAL_AUTH_COUNT) {
                return;
            }

            // The enrollment row is created, disabled, if the policy lacks one, so the later
            // updateIdentityDetail has a row to change.
            addIdentityDetail(policyId, verificationId);

            if (verificationId.equals(SQA_VERIFICATION_ID)) {
                SQAAuthenticator.queAnsPolicy(requestObject, policyId, "update");
            } else if (verificationId.equals(AD_SQA_VERIFICATION_ID)) {
                if (!ADQuestionsAuthenticator.saveADSQASettings(policyId, requestObject)) {
                    responseObject.put("statusMessage", rb.getString("adssp.mfa.adsqa_failed_to_save"));
                    responseObject.put("messageType", "error");
                    serverConfigStatus = false;
                } else {
                    ADQuestionsAuthenticator adQueObj = new ADQuestionsAuthenticator();
                    adQueObj.getConfiguration(verificationId, policyId, requestObject, responseObject);
                }
            } else if (verificationId.equals(MAIL_VERIFICATION_ID)) {
                JSONObject tmpObject = new JSONObject();
                // MAIL_SECURE_LINK is stored as given in the VERIFICATION_CODE module values; a
                // missing key makes get throw, which the outer catch reports.
                tmpObject.put("MAIL_SECURE_LINK", requestObject.get("MAIL_SECURE_LINK"));
                MFAAdvancedConfigHandler.setModuleValues(policyId, tmpObject, "VERIFICATION_CODE");

                // MAIL_INFO is URI-decoded and parsed as a JSON array whose first three objects go
                // under notification ids 4, 22 and 24 in that order; for a shorter array
                // optJSONObject yields null, and putting null removes that key.
                JSONArray mailInfo = new JSONArray(StringUtil.decodeURIComponent(requestObject.optString("MAIL_INFO")));
                JSONObject det = new JSONObject();
                if (mailInfo != null) {
                    det.put(Long.toString(4L), mailInfo.optJSONObject(0));
                    det.put(Long.toString(22L), mailInfo.optJSONObject(1));
                    det.put(Long.toString(24L), mailInfo.optJSONObject(2));
                }
                // NOTIFICATION_IDS tells setPolNotVals which ids to write, including any left
                // without an entry above.
                String[] notIds = {Long.toString(4L), Long.toString(22L), Long.toString(24L)};
                det.put("NOTIFICATION_IDS", notIds);
                MFAUtil.setPolNotVals(policyId, det);
            } else if (verificationId.equals(SMS_VERIFICATION_ID)) {
                // Same pattern as mail, using notification ids 5, 23 and 25.
                JSONArray smsInfo = new JSONArray(StringUtil.decodeURIComponent(requestObject.optString("SMS_INFO")));
                JSONObject det = new JSONObject();
                if (smsInfo != null) {
                    det.put(Long.toString(5L), smsInfo.optJSONObject(0));
                    det.put(Long.toString(23L), smsInfo.optJSONObject(1));
                    det.put(Long.toString(25L), smsInfo.optJSONObject(2));
                }
                String[] notIds = {Long.toString(5L), Long.toString(23L), Long.toString(25L)};
                det.put("NOTIFICATION_IDS", notIds);
                MFAUtil.setPolNotVals(policyId, det);
            } else if (verificationId.equals(RADIUS_VERIFICATION_ID)) {
                // Server settings are saved only when the screen reports a change; the exception
                // message from setServerProps is used as a resource key for the error text.
                boolean isRadiusValuesChanged = requestObject.getBoolean("isRadiusValuesChanged");

                if (isRadiusValuesChanged) {
                    try {
                        // A CONFIG_ID of 0 is passed on as null, the same as an absent id.
                        Long configId = requestObject.has("CONFIG_ID") ? requestObject.getLong("CONFIG_ID") : null;
                        if (configId != null && configId == 0) {
                            configId = null;
                        }
                        serverConfigStatus = RADIUSAuthenticator.setServerProps(policyId, configId, requestObject);
                    } catch (Exception e) {
                        responseObject.put("statusMessage", rb.getString(e.getMessage()));
                        responseObject.put("messageType", "error");
                        serverConfigStatus = false;
                    }
                }
                // After server settings change, policies left without a mapping are linked to an
                // existing configuration.
                assignUnMappedPolicies();
            } else if (verificationId.equals(DUO_VERIFICATION_ID)) {
                boolean isDuoValuesChanged = requestObject.getBoolean("isDuoValuesChanged");
                // Read before the change check so an unchanged request can still map this policy
                // to an existing DUO configuration.
                Long configId = requestObject.has("CONFIG_ID") ? requestObject.getLong("CONFIG_ID") : null;
                if (isDuoValuesChanged) {
                    try {
                        if (configId != null && configId == 0) {
                            configId = null;
                        }
                        serverConfigStatus = DUOAuthenticator.setServerProps(policyId, configId, requestObject);
                    } catch (Exception e) {
                        responseObject.put("statusMessage", rb.getString(e.getMessage()));
                        responseObject.put("messageType", "error");
                        serverConfigStatus = false;
                    }
                } else if (configId != null) {
                    setAuthConfigVsPolicyMapping(DUO_VERIFICATION_ID, policyId, configId);
                }
                assignUnMappedPolicies();
            } else if (verificationId.equals(SAML_IDP_VERIFICATION_ID)) {
                // getBoolean throws when the flag is missing, which the outer catch reports.
                Boolean isSAMLValuesChanged = requestObject.getBoolean("isSAMLValuesChanged");
                if (isSAMLValuesChanged) {
                    serverConfigStatus = SAMLAuthenticator.saveSAMLIDPProviderSettings(policyId, requestObject, responseObject);
                }
                assignUnMappedPolicies();
            } else if (verificationId.equals(YUBIKEY_AUTH_VERIFICATION_ID)) {
                Boolean isYubikeyAuthValuesChanged = requestObject.getBoolean("isYubikeyAuthValuesChanged");
                // Same flow as DUO: save on change, otherwise map the policy to the given
                // configuration.
                Long configId = requestObject.has("CONFIG_ID") ? requestObject.getLong("CONFIG_ID") : null;
                if (isYubikeyAuthValuesChanged) {
                    try {
                        if (configId != null && configId == 0) {
                            configId = null;
                        }
                        serverConfigStatus = YubiKeyAuthenticator.saveYubikeyConfiguration(policyId, configId, requestObject);
                    } catch (Exception e) {
                        responseObject.put("statusMessage", rb.getString(e.getMessage()));
                        responseObject.put("messageType", "error");
                        serverConfigStatus = false;
                    }
                } else if (configId != null) {
                    setAuthConfigVsPolicyMapping(YUBIKEY_AUTH_VERIFICATION_ID, policyId, configId);
                }
                assignUnMappedPolicies();
            } else {
                // For authenticators without their own settings, the request decides whether the
                // enrollment row is switched on or off.
                isVerificationEnabled = requestObject.optBoolean(IS_ENABLED);
            }

            // A failed save returns before the enrollment row changes; the status message, if one
            // was set, is copied to eSTATUS.
            if (!serverConfigStatus) {
                if (responseObject.has("messageType")) {
                    responseObject.put("eSTATUS", responseObject.optString("statusMessage", "adssp.common.text.failure"));
                }
                return;
            }

            // isAuthEnabled lists the uses (MFA, logon TFA, Windows logon TFA) that still have
            // this authenticator enabled, or null when none. Enabling always proceeds; disabling
            // proceeds only when no use remains.
            JSONArray enabledModes = isAuthEnabled(policyId, verificationId);
            if (isVerificationEnabled || enabledModes == null) {
                updateIdentityDetail(policyId, verificationId, SSP_ENROLLMENT_TABLE, isVerificationEnabled);
                String authFactorName = rb.getString(getAuthenticatorDetails().getJSONObject(verificationId.toString()).getString(AUTHENTICATOR_DISPLAY_NAME)), statusString = rb.getString("adssp.common.text.configured"), statusMessage;
                // For these ids the message names the enabled or disabled state and adds the
                // associate note only when enabling; every other authenticator is reported as
                // configured, always with the note.
                if (Arrays.asList(new Long[]{AUTHENTICATOR_VERIFICATION_ID, MS_AUTH_VERIFICATION_ID, RSA_VERIFICATION_ID, PN_VERIFICATION_ID, FINGER_PRINT_VERIFICATION_ID, QR_CODE_VERIFICATION_ID, TOTP_VERIFICATION_ID}).contains(verificationId)) {
                    statusString = isVerificationEnabled ? rb.getString("ads.common.text.enabled") : rb.getString("adssp.admin.common.text.disabled");
                    statusMessage = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.success_update"), authFactorName, statusString) + (isVerificationEnabled ? " " + rb.getString("adssp.config.selfservice.identity_ver.status.success_update.associate_auth") : "");
                } else {
                    statusMessage = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.success_update"), authFactorName, statusString) + " " + rb.getString("adssp.config.selfservice.identity_ver.status.success_update.associate_auth");

                }
                responseObject.put("sSTATUS", statusMessage);
            } else {
                // The one-mode text is built from the first mode; two or three modes replace it
                // with the matching longer text. Only three tables are checked, so at most three
                // modes come back.
                String errorStatus = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.cannot_disable_one_mode"), rb.getString(enabledModes.getString(0)));
                int noOfEnabledModes = enabledModes.length();
                switch (noOfEnabledModes) {
                    case 2:
                        errorStatus = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.cannot_disable_two_mode"), rb.getString(enabledModes.getString(0)), rb.getString(enabledModes.getString(1)));
                        break;
                    case 3:
                        errorStatus = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.cannot_disable_three_mode"), rb.getString(enabledModes.getString(0)), rb.getString(enabledModes.getString(1)), rb.getString(enabledModes.getString(2)));
                        break;
                   default:
                        break;
                }
                responseObject.put("eSTATUS", errorStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
    }

    /**
     * Reads the policy's enrollment rows, mandatory first then by ascending priority, and returns
     * two lists in that order under ENABLED_AUTHS and MANDATORY_AUTHS. Stored IS_ENABLED is
     * overridden for three ids: mail follows whether mail is configured, SMS whether SMS is
     * configured, and SQA is always on. If the query throws, the returned table has no entries.
     */
    public static Hashtable<String, List<Long>> getConfiguredAuthDetails(Long policyId) {
        Hashtable<String, List<Long>> configurationDetails = new Hashtable<>();
        List<Long> enabledVerifications = new ArrayList<>();
        List<Long> mandatoryVerifications = new ArrayList<>();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection()) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(SSP_ENROLLMENT_TABLE));
            Criteria cri = new Criteria(Column.getColumn(SSP_ENROLLMENT_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            List<SortColumn> sortColumn = new ArrayList<>();
            sortColumn.add(new SortColumn(SSP_ENROLLMENT_TABLE, IS_MANDATORY, false));
            sortColumn.add(new SortColumn(SSP_ENROLLMENT_TABLE, AUTHENTICATOR_PRIORITY, true));
            selectQuery.setCriteria(cri);
            selectQuery.addSortColumns(sortColumn);
            selectQuery.addSelectColumn(Column.getColumn(SSP_ENROLLMENT_TABLE, "*"));

            DataSet dataSet = relationalAPI.executeQuery(selectQuery, connection);

            while (dataSet.next()) {
                Long verificationId = dataSet.getAsLong(AUTHENTICATOR_ID);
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
                    // RADIUS, RSA, SAML and AD_SQA are never listed as mandatory here even when
                    // the row says so; any other enabled row is mandatory only if its IS_MANDATORY
                    // is set. For example, an enabled mandatory SMS row lands in both lists only
                    // when SMS is configured.
                    if (verificationId.equals(RADIUS_VERIFICATION_ID) || verificationId.equals(RSA_VERIFICATION_ID) || verificationId.equals(SAML_IDP_VERIFICATION_ID) || verificationId.equals(AD_SQA_VERIFICATION_ID) || !dataSet.getAsBoolean(IS_MANDATORY)) {
                        continue;
                    }
                    mandatoryVerifications.add(verificationId);
                }
            }

            configurationDetails.put("ENABLED_AUTHS", enabledVerifications);
            configurationDetails.put("MANDATORY_AUTHS", mandatoryVerifications);
            dataSet.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configurationDetails;
    }

    /**
     * True when any policy has an enabled enrollment row for one of the given ids; query errors
     * yield false.
     */
    public static boolean isConfigured(Long... authId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(SSP_ENROLLMENT_TABLE, AUTHENTICATOR_ID), authId, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn(SSP_ENROLLMENT_TABLE, IS_ENABLED), true, QueryConstants.EQUAL));
            return !CommonUtil.getPersistence().get(SSP_ENROLLMENT_TABLE, criteria).isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the list shown for one table: rows of tableName whose ids are enabled in enrollment,
     * mandatory first then by priority. Each enabled row becomes an entry and its id leaves the
     * working enabled list; when getOnlyEnabled is false, ids still left are appended as disabled,
     * non-mandatory entries without a priority. Rows with IS_ENABLED false are not listed in the
     * first pass, so they reappear in the second.
     */
    public static JSONArray getIdentityDetails(Long policyId, JSONObject requestObject, boolean checkNonSup, String tableName, boolean getOnlyEnabled) {
        JSONArray identDetails = new JSONArray();
        Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
        try {
            List<Long> enabledAuths = configuredAuths.get("ENABLED_AUTHS");
            List<Long> mandatoryAuths = configuredAuths.get("MANDATORY_AUTHS");

            // SKIP_NATIVE_CHECK turns off the native app filtering of AD_SQA below.
            Boolean isNativeApp = requestObject.optBoolean("IS_NATIVE_APP") && !requestObject.optBoolean("SKIP_NATIVE_CHECK");
            // NON_SUPPORTED_LIST holds ids as strings and matters only when checkNonSup is true.
            List<String> nonSupList = CommonUtil.jsonArrayToArrayList(requestObject.optJSONArray("NON_SUPPORTED_LIST"));
            List<Long> unsupportedMobileEnrollMethods = Arrays.asList(UNSUPPORTED_MOBILE_ENROLL_METHODS);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            // Limiting to enrollment-enabled ids means an authenticator switched off in enrollment
            // drops out of every table's list, whatever its own row says.
            cri = cri.and(new Criteria(Column.getColumn(tableName, AUTHENTICATOR_ID), enabledAuths.toArray(), QueryConstants.IN));
            selectQuery.setCriteria(cri);
            List<SortColumn> sortColumn = new ArrayList<>();
            sortColumn.add(new SortColumn(tableName, IS_MANDATORY, false));
            sortColumn.add(new SortColumn(tableName, AUTHENTICATOR_PRIORITY, true));
            selectQuery.addSortColumns(sortColumn);
            selectQuery.addSelectColumn(Column.getColumn(tableName, AUTHENTICATOR_ID));
            selectQuery.addSelectColumn(Column.getColumn(tableName, AUTHENTICATOR_PRIORITY));
            selectQuery.addSelectColumn(Column.getColumn(tableName, IS_ENABLED));
            selectQuery.addSelectColumn(Column.getColumn(tableName, IS_MANDATORY));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "POLICY_ID"));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            try (Connection connection = relationalAPI.getConnection()) {
                DataSet dataSet = relationalAPI.executeQuery(selectQuery, connection);
                while (dataSet.next()) {
                    JSONObject json = new JSONObject();
                    if (dataSet.getAsBoolean(IS_ENABLED)) {
                        Long verificationId = dataSet.getAsLong(AUTHENTICATOR_ID);
                        json.put(AUTHENTICATOR_ID, verificationId);
                        json.put(AUTHENTICATOR_PRIORITY, dataSet.getAsLong(AUTHENTICATOR_PRIORITY));
                        json.put(IS_ENABLED, dataSet.getAsBoolean(IS_ENABLED));
                        // An entry is mandatory only when its row says so, the id is in the
                        // enrollment mandatory list or in UNSUPPORTED_MOBILE_ENROLL_METHODS, and,
                        // with checkNonSup on, the client has not listed it as unsupported. For
                        // example, a RADIUS row marked mandatory keeps the flag through the mobile
                        // list although the enrollment list never holds RADIUS.
                        json.put(IS_MANDATORY, (unsupportedMobileEnrollMethods.contains(verificationId) || mandatoryAuths.contains(verificationId)) && (!checkNonSup || nonSupList == null || !nonSupList.contains(dataSet.getAsString(AUTHENTICATOR_ID))) && dataSet.getAsBoolean(IS_MANDATORY));
                        // SAML is listed only for the MFA table, and AD_SQA is hidden from native
                        // apps that do not report IS_NATIVE_ADSQA_SUPPORT. Skipped rows keep their
                        // id in the working list, so with getOnlyEnabled false AD_SQA comes back
                        // as a disabled entry while SAML is skipped again below.
                        if ((verificationId.equals(SAML_IDP_VERIFICATION_ID) && !tableName.equalsIgnoreCase(SSP_MFA_TABLE)) || (isNativeApp && verificationId.equals(AD_SQA_VERIFICATION_ID) && !requestObject.optBoolean("IS_NATIVE_ADSQA_SUPPORT"))) {
                            continue;
                        }
                        identDetails.put(json);
                        enabledAuths.remove(verificationId);
                    }
                }
                dataSet.close();
            }

            if (!getOnlyEnabled && enabledAuths.size() > 0) {
                for (Long authId : enabledAuths) {
                    if (authId.equals(SAML_IDP_VERIFICATION_ID) && !tableName.equalsIgnoreCase(SSP_MFA_TABLE)) {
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
     * Marks the ids in authIds as enabled and mandatory in tableName and clears IS_MANDATORY on
     * every other row of the policy, leaving their IS_ENABLED as stored. Each chosen id is added
     * to enrollAuthDetails under its string form with IS_ENABLED true, the shape
     * setDataForDeprecatedMFATable reads. Ids without a row in the table are ignored, and errors
     * are only printed.
     */
    public static void setMandatory(Long policyId, JSONArray authIds, String tableName, JSONObject enrollAuthDetails) {
        try {
            Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, cri);
            Iterator iterator = dataObject.getRows(tableName);
            List authList = CommonUtil.jsonArrayToArrayList(authIds);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // The row's id is compared in its string form against the entries of authList.
                boolean addMandatory = authList.contains(row.get(AUTHENTICATOR_ID).toString());
                if (addMandatory) {
                    JSONObject authDetails = new JSONObject();
                    authDetails.put("VERIFICATION_ID", row.get(AUTHENTICATOR_ID).toString());
                    authDetails.put(IS_ENABLED, addMandatory);
                    row.set(IS_ENABLED, addMandatory);
                    authDetails.put(IS_MANDATORY, addMandatory);
                    enrollAuthDetails.put(authDetails.getString("VERIFICATION_ID"), authDetails);
                }
                row.set(IS_MANDATORY, addMandatory);
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates one enrollment row; a null flag leaves that column as stored. assignUnMappedPolicies
     * passes null for mandatory, so it only enables.
     */
    public static void setAuthDetails(Long policyId, Long authId, Boolean isEnabled, Boolean isMandatory) {
        try {
            Criteria cri = new Criteria(Column.getColumn(SSP_ENROLLMENT_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(SSP_ENROLLMENT_TABLE, AUTHENTICATOR_ID), authId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(SSP_ENROLLMENT_TABLE, cri);
            Iterator iterator = dataObject.getRows(SSP_ENROLLMENT_TABLE);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                if (isMandatory != null) {
                    row.set(IS_MANDATORY, isMandatory);
                }
                if (isEnabled != null) {
                    row.set(IS_ENABLED, isEnabled);
                }
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces all of the policy's rows in tableName with one row per key of json, each key being
     * an id and each value supplying a required PRIORITY and optional IS_ENABLED and IS_MANDATORY
     * flags that default to false. An empty json just deletes the policy's rows. The delete runs
     * before the new rows are built, so a value without PRIORITY leaves the policy with no rows in
     * that table.
     */
    public static void setIdentityDetails(Long policyId, JSONObject json, String tableName) {
        try {
            Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(cri);
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Iterator iterator = json.keys();
            while (iterator.hasNext()) {
                String identityId = (String) iterator.next();
                JSONObject jsonObject = json.getJSONObject(identityId);
                Row row = new Row(tableName);
                row.set("POLICY_ID", policyId);
                row.set(AUTHENTICATOR_ID, identityId);
                row.set(AUTHENTICATOR_PRIORITY, jsonObject.getLong(AUTHENTICATOR_PRIORITY));
                row.set(IS_ENABLED, jsonObject.optBoolean(IS_ENABLED));
                row.set(IS_MANDATORY, jsonObject.optBoolean(IS_MANDATORY));
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets IS_ENABLED on one row; disabling also clears IS_MANDATORY and passes the id to
     * APCModuleHandler.updateModule for the ID_VERIFICATIONS module. With no matching row nothing
     * changes.
     */
    public static void updateIdentityDetail(Long policyId, Long authId, String tableName, boolean isEnabled) {
        try {
            Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(tableName, AUTHENTICATOR_ID), authId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, cri);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(tableName);
                row.set(IS_ENABLED, isEnabled);
                if (!isEnabled) {
                    row.set(IS_MANDATORY, isEnabled);
                    APCModuleHandler.updateModule(policyId, authId, APCModuleHandler.getModuleId("ID_VERIFICATIONS"));
                }
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads VERIFICATION_CODE_LENGTH from the policy's SSPSecurity values and accepts 1 to 10. For
     * example, "6" gives 6, while "", "0", "12" or "abc" (whose parse failure is caught below) all
     * give the default of 8.
     */
    public static int getVerificationCodeLength(Long policyId) {
        try {
            String vcLengthStr = MFAUtil.getRequiredPCValue(policyId, "VERIFICATION_CODE_LENGTH", "SSPSecurity");
            if (vcLengthStr == null || vcLengthStr.equals("")) {
                return VERIFICATION_CODE_LENGTH;
            }

            int vcLength = Integer.parseInt(vcLengthStr);
            if (vcLength <= 0 || vcLength > 10) {
                return VERIFICATION_CODE_LENGTH;
            }
            return vcLength;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return VERIFICATION_CODE_LENGTH;
    }

    public static String generateVerificationCode(Long policyId, ADSSPResourceBundle rb) {
        // The length comes from the policy; the second argument is a localized string taken from
        // the given bundle.
        return StringUtil.generateUniqueCode(getVerificationCodeLength(policyId), rb.getString("adssp.common.verification.code"));
    }

    /**
     * Copies request values into the policy's SSPQASettings row for every column after the first,
     * converting each string to that column's type; a column missing from the request gets the
     * sentinel "-2" and keeps its stored value. Then HIDE_ANSWER and ENCRYPT_TWO_WAY in
     * SSPSecurity are always written, set to "0" when absent from the request.
     */
    public static void setQASettings(Long policyId, JSONObject requestObject) {
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPQASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SSPQASettings", crit);
            Row r = dataObject.getFirstRow("SSPQASettings");
            if (r != null) {
                List columnList = r.getColumns();
                for (int j = 1; j < columnList.size(); j++) {
                    String column = (String) columnList.get(j);
                    String value = requestObject.optString(column, "-2");
                    if (value != null && !value.equals("-2")) {
                        String columnType = r.getColumnType(column);
                        Object columnValue = MetaDataUtil.convert(value, columnType);
                        r.set(column, columnValue);
                    }
                }
                r.set("POLICY_ID", policyId);
                dataObject.updateRow(r);
            }
            CommonUtil.getPersistence().update(dataObject);
            crit = new Criteria(Column.getColumn("SSPSecurity", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            dataObject = CommonUtil.getPersistence().get("SSPSecurity", crit);
            Row row = dataObject.getFirstRow("SSPSecurity");
            if (row != null) {
                String value = requestObject.optString("HIDE_ANSWER", "0");
                if (value != null) {
                    String columnType = row.getColumnType("HIDE_ANSWER");
                    Object columnValue = MetaDataUtil.convert(value, columnType);
                    row.set("HIDE_ANSWER", columnValue);
                }
                value = requestObject.optString("ENCRYPT_TWO_WAY", "0");
                if (value != null) {
                    String columnType = row.getColumnType("ENCRYPT_TWO_WAY");
                    Object columnValue = MetaDataUtil.convert(value, columnType);
                    row.set("ENCRYPT_TWO_WAY", columnValue);
                }
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists the POLICY_ID of every mapping row linking this configuration to this authenticator;
     * empty on no match or on error.
     */
    public static JSONArray getPoliciesForConfig(Long configId, Long authId) {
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
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultArray;
    }

    /**
     * Deletes a DUO, RADIUS, SAML or YUBIKEY configuration and all its policy mappings, then
     * remaps policies left without a mapping to a remaining configuration of that type, if any.
     * SAML configurations are keyed by AUTH_CONFIG_ID rather than CONFIG_ID. Any other id throws
     * INVALID_AUTH_ID before anything is deleted.
     */
    public static void removeAuthConfiguration(Long configId, Long authId) throws Exception {
        String tableName = "";
        String columnName = "CONFIG_ID";
        if (authId.equals(DUO_VERIFICATION_ID)) {
            tableName = "SSPDuoConfiguration";
        } else if (authId.equals(RADIUS_VERIFICATION_ID)) {
            tableName = "SSPRadiusConfiguration";
        } else if (authId.equals(SAML_IDP_VERIFICATION_ID)) {
            tableName = "ADSIAMIDPAuthConfig";
            columnName = "AUTH_CONFIG_ID";
        } else if (authId.equals(YUBIKEY_AUTH_VERIFICATION_ID)) {
            tableName = "SSPYubikeyConfiguration";
        } else {
            throw new Exception("INVALID_AUTH_ID");
        }
        DBUtil.delete(tableName, columnName, configId, QueryConstants.EQUAL);
        DBUtil.delete("SSPAuthConfigVsPolicies", new String[]{"CONFIG_ID", "AUTH_ID"}, new Long[]{configId, authId}, new int[]{QueryConstants.EQUAL, QueryConstants.EQUAL}, new boolean[]{true});
        assignUnMappedPolicies();
    }

    /**
     * Returns the configuration mapped to this policy for the authenticator; when there is none,
     * falls back to the first mapping row of that authenticator from any policy, so an unmapped
     * policy borrows an existing configuration. Null means no mapping of that type exists at all,
     * or the lookup failed.
     */
    public static Long getConfigId(Long authId, Long policyId) {
        try {
            DataObject dataObject;
            Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            Criteria authCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, QueryConstants.EQUAL);
            dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", criteria.and(authCriteria));

            if (dataObject.isEmpty()) {
                dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", authCriteria);
                dataObject.sortRows("SSPAuthConfigVsPolicies", new SortColumn[]{new SortColumn(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), true)});
            }

            if (dataObject.isEmpty()) {
                return null;
            } else {
                return (Long) dataObject.getFirstRow("SSPAuthConfigVsPolicies").get("CONFIG_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Collects the policies that already have a mapping row for the authenticator;
     * assignUnMappedPolicies uses it to find those that lack one.
     */
    public static List<Long> getAllAssignedPolicies(Long authId) {
        List<Long> policies = new ArrayList<>();
        try {
            Criteria authCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", authCriteria);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("SSPAuthConfigVsPolicies");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    policies.add((Long) row.get("POLICY_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return policies;
    }

    /**
     * Same as getAllAssignedPolicies but filtered by configuration id alone, across all
     * authenticator types.
     */
    public static List<Long> getAllAssignedPoliciesForConfig(Long configId) {
        List<Long> policies = new ArrayList<>();
        try {
            Criteria authCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), configId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SSPAuthConfigVsPolicies", authCriteria);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("SSPAuthConfigVsPolicies");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    policies.add((Long) row.get("POLICY_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return policies;
    }

    /**
     * For each of DUO, RADIUS, SAML and YUBIKEY, every policy without a mapping row is linked to
     * the configuration getConfigId finds, and that authenticator is enabled in its enrollment
     * row. For example, with policies 1 and 2 and one DUO configuration mapped to 1, policy 2 is
     * mapped to the same configuration and its DUO row enabled. When no mapping of a type exists,
     * getConfigId returns null and those policies stay unmapped.
     */
    public static void assignUnMappedPolicies() {
        Long[] authIds = new Long[]{DUO_VERIFICATION_ID, RADIUS_VERIFICATION_ID, SAML_IDP_VERIFICATION_ID ,YUBIKEY_AUTH_VERIFICATION_ID};
        List<Long> policyIds = PolicyHandler.getAllPolicyIds();
        if (!policyIds.isEmpty()) {
            for (Long authId : authIds) {
                // Fetched once per authenticator before the inner loop, so mappings added inside
                // the loop are not rechecked.
                List<Long> configuredPolicies = MFAConfigurationHandler.getAllAssignedPolicies(authId);
                for (Long policyId : policyIds) {
                    if (!configuredPolicies.contains(policyId)) {
                        Long configId = MFAConfigurationHandler.getConfigId(authId, policyId);
                        if (configId != null) {
                            MFAConfigurationHandler.setAuthConfigVsPolicyMapping(authId, policyId, configId);
                            MFAConfigurationHandler.setAuthDetails(policyId, authId, true, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the policy's configuration row for the authenticator with upper-cased column names
     * as keys, plus CONFIGURED_POLICIES listing every policy sharing it. The result is empty when
     * no mapping of that type exists. Because getConfigId falls back to another policy's mapping,
     * an unmapped policy sees that configuration.
     */
    public static JSONObject getServerProps(Long authId, Long policyId, String tableName) {
        JSONObject result = new JSONObject();
        try {
            Long configId = getConfigId(authId, policyId);
            if (configId == null) {
                return new JSONObject();
            }
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(tableName);
                List columnNames = row.getColumns();
                for (Object colName : columnNames) {
                    result.put(colName.toString().toUpperCase(), row.get(colName.toString()));
                }
                result.put("CONFIGURED_POLICIES", getPoliciesForConfig(configId, authId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Saves the configuration, then maps the policy to the id returned; a failure in either step
     * is printed and reported as false.
     */
    public static boolean setServerDetails(Long authId, Long policyId, Long configId, String tableName, JSONObject requestObject) {
        try {
            setAuthConfigVsPolicyMapping(authId, policyId, setConfigDetails(configId, tableName, requestObject));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Long setConfigDetails(String tableName, JSONObject configProps) throws Exception {
        return setConfigDetails(null, tableName, configProps);
    }

    /**
     * Copies each column of tableName whose upper-cased name is a key of configProps, never taking
     * CONFIG_ID from the props. With a null id or no matching row a new row is added, otherwise
     * the existing row is updated and columns absent from configProps keep their values. Either
     * way the CONFIG_ID read back from the row is returned.
     */
    public static Long setConfigDetails(Long configId, String tableName, JSONObject configProps) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL));
        Row configRow;
        boolean isAdd = configId == null || dataObject.isEmpty();
        if (isAdd) {
            configRow = new Row(tableName);
        } else {
            configRow = dataObject.getFirstRow(tableName);
        }
        List columnList = configRow.getColumns();
        for (int i = 0; i < columnList.size(); i++) {
            String key = columnList.get(i).toString();
            if (key.equalsIgnoreCase("CONFIG_ID") || !configProps.has(key.toUpperCase())) {
                continue;
            }
            configRow.set(key, configProps.get(key.toUpperCase()));
        }
        if (isAdd) {
            dataObject.addRow(configRow);
            CommonUtil.getPersistence().add(dataObject);
        } else {
            configRow.set("CONFIG_ID", configId);
            dataObject.updateRow(configRow);
            CommonUtil.getPersistence().update(dataObject);
        }
        return (Long) configRow.get("CONFIG_ID");
    }

    /**
     * Deleting first keeps at most one mapping row per policy and authenticator, so this both
     * creates and replaces a mapping. If the add then fails, the old mapping is already gone and
     * the error is only printed.
     */
    public static void setAuthConfigVsPolicyMapping(Long authId, Long policyId, Long configId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), authId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().delete(criteria);
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row authVsPolicyRow = new Row("SSPAuthConfigVsPolicies");
            authVsPolicyRow.set("POLICY_ID", policyId);
            authVsPolicyRow.set("AUTH_ID", authId);
            authVsPolicyRow.set("CONFIG_ID", configId);
            dataObject.addRow(authVsPolicyRow);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like getIdentityDetails but returns plain id lists for one table: ENABLED_AUTHS holds
     * enabled rows among enrollment-enabled ids, in mandatory-then-priority order, and
     * MANDATORY_AUTHS a subset of them. Errors leave whatever ids were collected so far.
     */
    public static Hashtable<String, List<Long>> getAuthDetails(Long policyId, String tableName) {
        Hashtable<String, List<Long>> result = new Hashtable<>();
        List<Long> enabledAuths = new ArrayList<>();
        List<Long> mandatoryAuths = new ArrayList<>();
        Hashtable<String, List<Long>> configuredAuths = getConfiguredAuthDetails(policyId);
        try {
            List<Long> enabledAuthsEnrollment = configuredAuths.get("ENABLED_AUTHS");
            List<Long> mandatoryAuthsEnrollment = configuredAuths.get("MANDATORY_AUTHS");

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            Criteria cri = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(tableName, AUTHENTICATOR_ID), enabledAuthsEnrollment.toArray(), QueryConstants.IN));
            selectQuery.setCriteria(cri);
            List<SortColumn> sortColumn = new ArrayList<>();
            sortColumn.add(new SortColumn(tableName, IS_MANDATORY, false));
            sortColumn.add(new SortColumn(tableName, AUTHENTICATOR_PRIORITY, true));
            selectQuery.addSortColumns(sortColumn);
            selectQuery.addSelectColumn(Column.getColumn(tableName, AUTHENTICATOR_ID));
            selectQuery.addSelectColumn(Column.getColumn(tableName, IS_ENABLED));
            selectQuery.addSelectColumn(Column.getColumn(tableName, IS_MANDATORY));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "POLICY_ID"));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            try (Connection connection = relationalAPI.getConnection()) {
                DataSet dataSet = relationalAPI.executeQuery(selectQuery, connection);

                while (dataSet.next()) {
                    if (dataSet.getAsBoolean(IS_ENABLED)) {
                        Long verificationId = dataSet.getAsLong(AUTHENTICATOR_ID);
                        enabledAuths.add(verificationId);
                        // With && binding tighter than ||, an enabled row counts as mandatory only
                        // when its IS_MANDATORY is set and the id is SAML, AD_SQA or mandatory in
                        // enrollment. For example, a mandatory SAML row counts here although
                        // getConfiguredAuthDetails never lists SAML as mandatory.
                        if (!verificationId.equals(SAML_IDP_VERIFICATION_ID) && !verificationId.equals(AD_SQA_VERIFICATION_ID) && !mandatoryAuthsEnrollment.contains(verificationId) || !dataSet.getAsBoolean(IS_ENABLED) || !dataSet.getAsBoolean(IS_MANDATORY)) {
                            continue;
                        }
                        mandatoryAuths.add(verificationId);
                    }
                }
                dataSet.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.put("ENABLED_AUTHS", enabledAuths);
        result.put("MANDATORY_AUTHS", mandatoryAuths);
        return result;
    }

    /**
     * Reads a bit mask from the given column of the user's property row and returns each id from 1
     * to 15 whose bits in EnrollmentHandler.authIdVsEnrollment are all set in that mask. A mask of
     * 0 or no row gives an empty list. For example, an id mapped to 4 is listed for mask 6, since
     * 4 & 6 equals 4; an id mapped to 0 passes whenever the mask is non-zero.
     */
    public static ArrayList<Long> getUserDisabledAuths(Long loginId, String columnName) {
        ArrayList<Long> userDisabledList = new ArrayList<>();
        try {
            Long disabledAuths = 0L;
            Criteria criteria = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SSPUserPropertyMap", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("SSPUserPropertyMap");
                disabledAuths = (Long) row.get(columnName);
            }
            if (disabledAuths != 0) {
                for (long authId = 1; authId <= TOTAL_AUTH_COUNT; authId++) {
                    Long enrollMode = EnrollmentHandler.authIdVsEnrollment[(int) authId];
                    if ((enrollMode & disabledAuths) == enrollMode) {
                        userDisabledList.add(authId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userDisabledList;
    }

    /**
     * Rebuilds the ID_VERIFICATIONS bit mask and the ENABLED flags of notifications 4 and 5 from a
     * map of id to settings. With preservePrevBitVals true the stored mask and flags are the
     * starting point and can only gain bits; with false the mask starts at 0 and both flags start
     * off. Only entries with IS_ENABLED true add bits.
     */
    public static void setDataForDeprecatedMFATable(Long policyId, JSONObject mfaDetails, boolean preservePrevBitVals) {
        Iterator iterator = mfaDetails.keys();
        Long bitVal = preservePrevBitVals ? APCModuleHandler.getModuleBitValue(APCModuleHandler.getModuleId("ID_VERIFICATIONS"), policyId) : 0L, flagBitVals[];
        boolean isVCPresent = false, isMailEnabled = false, isMobileEnabled = false;
        // flag bit per authenticator id (index = id)
        Long flagBitVals1[] = {0L, 1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L, 1024L, 2048L, 0L, 4096L, 8192L};
        // Keys of mfaDetails must be decimal ids from 0 to 15 to index this table.
        flagBitVals = flagBitVals1;
        if (preservePrevBitVals) {
            // Existing notification flags are read only when preserving and count as on when
            // ENABLED equals 1L.
            Hashtable notVals = APCUtil.getPolNotVals(policyId, new String[]{Long.toString(4L), Long.toString(5L)});
            if (notVals.containsKey(4L)) {
                Hashtable notVal = (Hashtable) notVals.get(4L);
                isMailEnabled = notVal.get("ENABLED").equals(1L);
            }
            if (notVals.containsKey(5L)) {
                Hashtable notVal = (Hashtable) notVals.get(5L);
                isMobileEnabled = notVal.get("ENABLED").equals(1L);
            }
        }
        while (iterator.hasNext()) {
            String identityId = (String) iterator.next();
            JSONObject mfaDetail = mfaDetails.optJSONObject(identityId);
            if (mfaDetail.optBoolean(IS_ENABLED)) {
                if (identityId.equals(MAIL_VERIFICATION_ID.toString()) || identityId.equals(SMS_VERIFICATION_ID.toString())) {
                    if (identityId.equals(MAIL_VERIFICATION_ID.toString())) {
                        isMailEnabled = true;
                    } else {
                        isMobileEnabled = true;
                    }
                    if (!isVCPresent) {   // mail and SMS both set the mail verification code flag
                        // Both add the value at index 2, which is 2.
                        bitVal |= flagBitVals[Integer.parseInt(MAIL_VERIFICATION_ID.toString())];
                    }
                } else {
                    // Any other enabled id sets the value at its index; for example, id "3" adds 4
                    // and id "15" adds 8192, so both together give 8196.
                    bitVal |= flagBitVals[Integer.parseInt(identityId)];
                }
            }
        }
        // Both writes happen even for an empty mfaDetails, which with preservePrevBitVals false
        // resets the mask to 0 and both flags to "0".
        APCModuleHandler.setModule(APCModuleHandler.getModuleId("ID_VERIFICATIONS"), policyId, bitVal);

        Hashtable det = new Hashtable(), kv = new Hashtable();
        kv.put("ENABLED", isMailEnabled ? "1" : "0");
        det.put(4L, kv);
        kv = new Hashtable();
        kv.put("ENABLED", isMobileEnabled ? "1" : "0");
        det.put(5L, kv);
        det.put("NOTIFICATION_IDS", new String[]{Long.toString(4L), Long.toString(5L)});
        APCUtil.setPolNotVals(policyId, det);
    }

    /**
     * Checks the MFA, logon TFA and Windows logon TFA tables in that order and returns the
     * resource keys of those where the id is enabled, or null when none, which updateParams tests
     * for.
     */
    public static JSONArray isAuthEnabled(Long policyId, Long authId) {
        String tableNames[] = {SSP_MFA_TABLE, SSP_TFA_TABLE, WIN_TFA_TABLE};
        String authModes[] = {"adssp.selfservice.enrollment.configured_modes.rp_ua", "adssp.selfservice.enrollment.configured_modes.adssp_login", "adssp.selfservice.enrollment.configured_modes.windows_login"};
        JSONArray enabledModes = new JSONArray();
        for (int i = 0; i < tableNames.length; i++) {
            Hashtable<String, List<Long>> configuredAuths = getAuthDetails(policyId, tableNames[i]);
            List<Long> enabledAuths = configuredAuths.get("ENABLED_AUTHS");
            if (enabledAuths.contains(authId)) {
                enabledModes.put(authModes[i]);
            }
        }
        return (enabledModes.length() > 0) ? enabledModes : null;
    }

    /**
     * True when any of the three tables has an enabled row for the authenticator in one of the
     * given policies; the check stops at the first hit.
     */
    public static boolean isAuthenticatorInUse(List<Long> associatedPolicies, Long authId) throws Exception {
        String tableNames[] = {SSP_MFA_TABLE, SSP_TFA_TABLE, WIN_TFA_TABLE};
        for (String tableName : tableNames) {
            Criteria criteria = new Criteria(Column.getColumn(tableName, AUTHENTICATOR_ID), authId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "POLICY_ID"), associatedPolicies.toArray(), QueryConstants.IN));
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, IS_ENABLED), true, QueryConstants.EQUAL));
            if (!CommonUtil.getPersistence().get(tableName, criteria).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches the authenticator off in the enrollment rows of the given policies with one update
     * statement; any failure is rethrown as ERROR_WHILE_DISABLING_CONFIGURATION without the
     * original cause.
     */
    public static void disableConfiguration(Long authId, List<Long> associatedPolicies) throws Exception {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(SSP_ENROLLMENT_TABLE);
            Criteria criteria = new Criteria(Column.getColumn(SSP_ENROLLMENT_TABLE, AUTHENTICATOR_ID), authId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(SSP_ENROLLMENT_TABLE, "POLICY_ID"), associatedPolicies.toArray(), QueryConstants.IN));
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn(IS_ENABLED, false);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            throw new Exception("ERROR_WHILE_DISABLING_CONFIGURATION");
        }
    }

    /**
     * Creates a disabled, non-mandatory enrollment row when the policy has none for the id; its
     * priority is TOTAL_AUTH_COUNT, 15, so it sorts after any row with a lower priority value.
     */
    public static void addIdentityDetail(Long policyId, Long verificationId) {
        try {
            Criteria cri = new Criteria(Column.getColumn(SSP_ENROLLMENT_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(SSP_ENROLLMENT_TABLE, AUTHENTICATOR_ID), verificationId, QueryConstants.EQUAL));
            if (!DBUtil.isRowExist(SSP_ENROLLMENT_TABLE, cri)) {
                Row row = new Row(SSP_ENROLLMENT_TABLE);
                row.set("POLICY_ID", policyId);
                row.set(AUTHENTICATOR_ID, verificationId);
                row.set(IS_ENABLED, false);
                row.set(AUTHENTICATOR_PRIORITY, TOTAL_AUTH_COUNT);
                row.set(IS_MANDATORY, false);
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                dataObject.addRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
