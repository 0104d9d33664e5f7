/*
 * Enrolls, verifies and removes a user's YubiKey as a multi-factor authenticator, and stores the
 * validation-server credentials for each policy. A policy's client ID and secret are saved only
 * after a test call to the validation server succeeds, with the secret stored encrypted; later
 * they are decrypted to build the client that checks each one-time password. Enrollment links a
 * login ID to the public ID taken from a verified OTP and refuses a key already bound to another
 * login. Authentication compares the public ID of a fresh OTP with that stored one. The session
 * handlers read ENROLLMENT_TOKEN from the HTTP session carried in the request JSON, report results
 * through sSTATUS/eSTATUS keys, and signal success by throwing ADSSPException.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.yubico.client.v2.ResponseStatus;
import com.yubico.client.v2.VerificationResponse;
import com.yubico.client.v2.YubicoClient;
import com.yubico.client.v2.exceptions.YubicoValidationFailure;
import com.yubico.client.v2.exceptions.YubicoVerificationException;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Holds no instance fields; state lives in the two tables named below, the request and response
 * JSON objects, and the HTTP session.
 */
public class YubiKeyAuthenticator implements MultiFactAuthenticatorInterface
{
	/**
	 * Device table holding one device ID per login, looked up by LOGIN_ID or by YUBIKEY_DEVICE_ID
	 * in the methods below.
	 */
	public static final String SSP_YUBIKEY_AUTH_TABLE = "SSPYubikeyAuthenticator"; 
	public static final String SSP_YUBIKEY_CONFIG_TABLE = "SSPYubikeyConfiguration";
	public static final String YUBIKEY_CLIENT_ID = "YUBIKEY_CLIENT_ID";
	/**
	 * Request and stored-configuration key for the secret, which is plaintext in the incoming
	 * request and encrypted with CryptoUtil once saved.
	 */
	public static final String YUBIKEY_SECRET_KEY = "YUBIKEY_SECRET_KEY";
	public static final String YUBIKEY_DEVICE_ID = "YUBIKEY_DEVICE_ID";
	public static final String ENROLLED_TIME = "ENROLLED_TIME";
	public static final String MODIFIED_TIME = "MODIFIED_TIME";
	/**
	 * Request key for the OTP; whether it is present decides between processing a code and
	 * returning UI component details.
	 */
	public static final String YK_AUTH_CODE = "YK_AUTH_CODE";
	
	/**
	 * Returns the enrolled YubiKey ID, given the login ID of the user.
	 * @param loginId Login ID
	 * @return  String as YubiKey ID, if enrolled
	 * @return null, otherwise
	 */
	public static String getYubikeyDeviceId(Long loginId) 
    {
        // validate treats a null device ID as a mismatch, so a login with no stored key always
        // fails verification.
        Criteria crit = new Criteria(Column.getColumn(SSP_YUBIKEY_AUTH_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        return (String) DBUtil.getColumnValue(SSP_YUBIKEY_AUTH_TABLE, YUBIKEY_DEVICE_ID, crit);
    }
    
    /**
     * Updates and Inserts YubiKey device id for a login id 
     * @param loginId Login id of ADSSP user to update or insert.
     * @param deviceId Device id of YubiKey device which need to be updated or inserted.
     * @return true, if YubiKey device id is inserted or updated.
     * @throws Exception
     */
    public static boolean setYubikeyDeviceId(Long loginId, String deviceId) throws Exception 
    {
        try {
            // Ownership check first: if any row already holds this device ID for a different
            // login, false is returned before anything is written, so one key cannot serve two
            // users; the same login re-enrolling the same key passes.
            Criteria criteria = new Criteria(Column.getColumn(SSP_YUBIKEY_AUTH_TABLE, YUBIKEY_DEVICE_ID), deviceId, QueryConstants.EQUAL);
            DataObject dataObject = DBUtil.getPersistence().get(SSP_YUBIKEY_AUTH_TABLE, criteria);
            Row row = dataObject.getRow(SSP_YUBIKEY_AUTH_TABLE, criteria);
            if (row != null && !((Long) row.get("LOGIN_ID")).equals(loginId)) {
                return false;
            }
            // Then upserts by login ID: with no row a new one is built and added, otherwise the
            // existing row gets the new device ID.
            criteria = new Criteria(Column.getColumn(SSP_YUBIKEY_AUTH_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            dataObject = DBUtil.getPersistence().get(SSP_YUBIKEY_AUTH_TABLE, criteria);
            if (dataObject.isEmpty()) {
                row = new Row(SSP_YUBIKEY_AUTH_TABLE);
                // Columns are set by position: an insert fills positions 1 to 3 with login, device
                // and the current time, while an update writes the time to position 4 and leaves
                // position 3 as it was.
                row.set(1, loginId);
                row.set(2, deviceId);
                row.set(3, System.currentTimeMillis());
                dataObject.addRow(row);
            } else { 
                row = dataObject.getRow(SSP_YUBIKEY_AUTH_TABLE, criteria);
                row.set(2, deviceId);
                row.set(4, System.currentTimeMillis());
                dataObject.updateRow(row);
            }
            // One persist call for the added or updated row; any exception in this method is
            // printed and becomes false, the same result as a device conflict.
            DBUtil.getPersistence().update(dataObject);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return false; 
        }
        return true;
    }
    
    /** A client of the validation server that the setting adssp.yubico.api.url names (a stand-in on this machine by default). */
    private static YubicoClient getClient(Integer clientId, String secretKey) {
    	// The server URL list is replaced by a single entry, read from the system property each
    	// time a client is built.
    	YubicoClient client = YubicoClient.getClient(clientId, secretKey);
    	client.setWsapiUrls(new String[] {System.getProperty("adssp.yubico.api.url", "http://127.0.0.1:8098/wsapi/2.0/verify")});
    	return client;
    }

    /**
     * To validate the given Client ID and Secret key from API server.
     * @param clientId Client ID which is given in the YubiKey configuration.
     * @param secretKey Secret key which is given in th YubiKey configuration.
     * @return true, if the given credentials can successfully communicate with YubiKey API server.
     */
    public static boolean isValidYubikeyConfiguration(String clientId, String secretKey) {
    	// A fixed OTP is sent and only a REPLAYED_OTP status counts as valid; any other status, a
    	// non-numeric client ID (parseInt throws) or a network error gives false.
    	String dummyReplayedOTP = "ccccccklnijrcltrcgijljehfcitekklervcinbhgnni";
    	try {
    		YubicoClient client = getClient(Integer.parseInt(clientId), secretKey);
    		VerificationResponse yubiKeyResponse = client.verify(dummyReplayedOTP);
        	ResponseStatus status = yubiKeyResponse.getStatus();
        	if (status != ResponseStatus.REPLAYED_OTP) {
        		return false;
        	}
    	} catch(Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
    
    public static boolean saveYubikeyConfiguration(Long policyId, Long configId, JSONObject requestObject) throws Exception
    {
    	// Credentials are tested with the plaintext secret, which is then encrypted into the same
    	// request object before it is passed on for storage; a failed test throws with a resource
    	// key as its message.
    	if(isValidYubikeyConfiguration(requestObject.getString(YUBIKEY_CLIENT_ID), requestObject.getString(YUBIKEY_SECRET_KEY))) {
    		requestObject.put(YUBIKEY_SECRET_KEY, CryptoUtil.encrypt(requestObject.getString(YUBIKEY_SECRET_KEY)));
    		return MFAConfigurationHandler.setServerDetails(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID, policyId, configId, SSP_YUBIKEY_CONFIG_TABLE, requestObject);
    	} else {
    		throw new Exception("adssp.mfa.yubico.signature.bad_signature");
    	}
    }
    
    public static JSONObject getYubikeyConfiguration(Long policyId)
    {
    	// Starts empty, so a lookup failure returns {} rather than null; getString on the missing
    	// keys then throws in getYubicoClient, which returns null.
    	JSONObject yubikeyProps = new JSONObject();
    	try {
    		yubikeyProps = MFAConfigurationHandler.getServerProps(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID, policyId, SSP_YUBIKEY_CONFIG_TABLE);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return yubikeyProps;
    }
    
    /**
     * 
	 * @param  policyId policy id for which, yubicloud client is created.
	 * @return yubicloud client for the requested policy configuration.
     */
    public static YubicoClient getYubicoClient(Long policyId) {
    	JSONObject clientDetails = getYubikeyConfiguration(policyId);    	
    	try {
    		// The client ID is stored as a string and parsed here, and the secret is decrypted,
    		// reversing saveYubikeyConfiguration; a missing key, parse error or decrypt error all
    		// yield null.
    		Integer CLIENT_ID = Integer.parseInt(clientDetails.getString(YUBIKEY_CLIENT_ID));
        	String SECRETKEY = CryptoUtil.decrypt(clientDetails.getString(YUBIKEY_SECRET_KEY));
        	return getClient(CLIENT_ID, SECRETKEY);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * Returns the key's public ID, taken from the OTP text itself, only when the server answers
     * OK; no configuration or any other status gives null. Exceptions from verify are not caught
     * here, so callers can tell an unreachable server from a bad code.
     */
    public static String validateYubikeyOTP (String yubikeyOTP, Long policyId) throws Exception {
    	YubicoClient client = getYubicoClient(policyId);
    	if(client!=null) {
    		VerificationResponse yubiKeyResponse = client.verify(yubikeyOTP);
    		if(yubiKeyResponse!=null && yubiKeyResponse.isOk()) {
    			return YubicoClient.getPublicId(yubikeyOTP);
    		}
    	}
    	return null;
    }

    public boolean remove(Long loginId) {
        try {
            // Deletes the device row before the enrollment record; if the delete throws, the
            // enrollment record is left in place and false is returned.
            DBUtil.delete(SSP_YUBIKEY_AUTH_TABLE, "LOGIN_ID", loginId, 0);
            EnrollmentHandler.removeRegistered(loginId, MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Writes STATUS and MESSAGE into responseObject instead of returning a value. Success needs a
     * non-empty OTP, a stored device ID and a verified OTP whose public ID equals it; for example,
     * stored ID X with a valid OTP from key Y gives error with invalid_code.
     */
    public void validate(String yubikeyDeviceId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        String status = "success";
        String statusMsg = "adssp.common.text.success";
        String yubikeyOTP = requestObject.optString(YK_AUTH_CODE, "");
        if (!yubikeyOTP.isEmpty()) {
        	try {
        		String uniqueID = validateYubikeyOTP(yubikeyOTP, policyId);
	        	if (yubikeyDeviceId==null || uniqueID==null || !uniqueID.equals(yubikeyDeviceId)) {
    		        status = "error";
    		        statusMsg = "adssp.domain_user.enrollment.ykauth.invalid_code";
	        	}
        	} catch (YubicoVerificationException ex) {
		        // A verification exception maps to server_unreachable and a validation failure to
		        // unable_to_verify; doAuthenticate turns these message keys into audit texts.
		        ex.printStackTrace();
		        status = "error";
		        statusMsg = "adssp.domain_user.enrollment.ykauth.server_unreachable";				
				} catch (YubicoValidationFailure ex) {
		        ex.printStackTrace();
		        status = "error";
		        statusMsg = "adssp.domain_user.enrollment.ykauth.unable_to_verify";				
			} catch (Exception ex) {
				// Any other error, including a missing configuration surfacing as an exception, is
				// reported as an invalid code.
				ex.printStackTrace();
		        status = "error";
		        statusMsg = "adssp.domain_user.enrollment.ykauth.invalid_code";
        	}
        } else{
        	status = "error";
        	statusMsg = "adssp.domain_user.enrollment.ykauth.invalid_code";
        }
        responseObject.put("STATUS", status);
        responseObject.put("MESSAGE", statusMsg);
    }

    public boolean register(Long loginId, String yubikeyDeviceId) {
        try {
            // Returns before recording enrollment when the device write fails or the key belongs
            // to another login, so an enrollment record is only created after the device row has
            // been stored.
            if (!setYubikeyDeviceId(loginId, yubikeyDeviceId)) {
            	return false;
            }
            EnrollmentHandler.register(loginId, MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID, System.currentTimeMillis());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
	@Override
	public String isEnrolled(Long authId,Long loginId,Long policyId,String loginName,String domainName,JSONObject requestObject) {
		try
		{
			// Enrollment is judged only by a device row for this login; the other parameters are
			// not used. Returns the strings TRUE or FALSE, and a lookup error reads as not
			// enrolled.
			Criteria criteria = new Criteria(Column.getColumn(SSP_YUBIKEY_AUTH_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			if (!DBUtil.isRowExist(SSP_YUBIKEY_AUTH_TABLE, criteria)) {
				return "FALSE";
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return "FALSE";
		}
		return "TRUE";
	}

	@Override
	public void doEnrollmentAction(JSONObject requestObject,
			JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        String attributeAction = requestObject.optString("ACTION");
        boolean isEdit = requestObject.optBoolean("IS_EDIT");
        // Goes to removal only when IS_EDIT is true, ACTION is REMOVE, and the token is either
        // already enrolled or has no enrollable authenticators left. Example: an edit with ACTION
        // remove on an enrolled token removes; the same request without IS_EDIT goes to the
        // enrollment branch.
        if ((!enrollmentToken.isEnrolled()&&enrollmentToken.containsEnrollableAuths()) || !isEdit || !attributeAction.equalsIgnoreCase("REMOVE")) {
        	if(requestObject.has(YK_AUTH_CODE))
        	{
        		String yubikeyDeviceId = null;
        		try {
        			yubikeyDeviceId =  validateYubikeyOTP(requestObject.optString(YK_AUTH_CODE, ""), enrollmentToken.getPolicyId());
        		} catch(YubicoVerificationException e){
        			// Both failure kinds end the call with an eSTATUS key before anything is
        			// stored.
        			e.printStackTrace();
        			responseObject.put("eSTATUS","adssp.domain_user.enrollment.ykauth.server_unreachable");
        			return;
        		} catch (Exception e){
        			e.printStackTrace();
        			responseObject.put("eSTATUS","adssp.domain_user.enrollment.ykauth.invalid_code");
        			return;
        		}
        		if(yubikeyDeviceId!=null){	
	        		if(register(enrollmentToken.getLoginId(), yubikeyDeviceId)){
	        			responseObject.put("sSTATUS","SUCCESS");
	    		        // Success is signalled by throwing after sSTATUS is set, so the caller
	    		        // must treat REGISTRATION_SUCCESS as the normal outcome.
	    		        throw new ADSSPException("REGISTRATION_SUCCESS");
	        		}
	        		else{
	        			// register returns false both for a key held by another login and for a
	        			// database error, and both show the device-in-use message.
	        			responseObject.put("eSTATUS","adssp.domain_user.enrollment.ykauth.device_already_inuse");
	        		}
        		} else {
        			responseObject.put("eSTATUS","adssp.domain_user.enrollment.ykauth.invalid_code");
        		}
        	}else{
        		ResourceBundleMgr.getInstance().getBundle(requestObject);//No i18N
        		// With no OTP, returns the enrollment form details from the authenticator entry
        		// keyed by this authenticator's verification ID as a string.
        		responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)).getString("VERIFICATION_ENROLL_COMPONENT"));
        		responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));
                responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)).getString("AUTHENTICATOR_DISPLAY_NAME"));
        	}
        } else {
            // Removal also reports success by throwing, after setting sSTATUS.
            if (remove(enrollmentToken.getLoginId())) {
            	responseObject.put("sSTATUS", "Success");
    	        throw new ADSSPException("SUCCESS");
            } else {
            	responseObject.put("eSTATUS", "Failure");
            }
        }
	}

	@Override
	public void doAuthenticate(JSONObject requestObject,
			JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession) requestObject.opt("SESSION");   
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        // MFA_PROPS must already be in the session; its LOGIN_ID is copied into the request object
        // before any other step.
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
		if (requestObject.has(YK_AUTH_CODE)) {
			String tfaAuditStatus = "adssp.login.yubikey.tfa.audit_invalid_verification_code";
			// The captcha is skipped when HIDE_CAPTCHA_YK is "1"; if captcha validation fails,
			// only the CAPTCHA flag at the end is added here.
			if (mfaProps.optString("HIDE_CAPTCHA_YK").equals("1") || SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
				JSONObject result = new JSONObject();
				// The stored device ID is read fresh for the token's login, so a user with no
				// enrolled key fails validation.
				validate(getYubikeyDeviceId(enrollmentToken.getLoginId()), enrollmentToken.getPolicyId(), requestObject, result);
				if (!mfaProps.optBoolean("IS_FROM_TFA"))//No I18N
				{
					// Outside the two-factor flow, every attempt's outcome is passed to
					// enrollBlocking, whether it succeeded or failed.
					MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), result.getString("STATUS").equalsIgnoreCase("SUCCESS"), "audit.action.yk_authenticator_code", requestObject);
				}
				if (result.getString("STATUS").equalsIgnoreCase("SUCCESS")) {
	                responseObject.put("sSTATUS", result.getString("MESSAGE"));
			        // Success leaves by exception, so the failure logging and the CAPTCHA flag
			        // below are skipped.
			        throw new ADSSPException("VERIFICATION_SUCCESS");
			    } else {
			    	tfaAuditStatus = result.getString("MESSAGE");
			    	// Maps validate's message keys to audit texts: invalid and unverifiable codes
			    	// share one, an unreachable server gets its own, and any other key is logged
			    	// unchanged.
			    	if (tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.ykauth.invalid_code") || tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.ykauth.unable_to_verify")) {
			    		tfaAuditStatus = "adssp.login.yubikey.tfa.audit_invalid_verification_code";
			    	} else if (tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.ykauth.server_unreachable")) {
						tfaAuditStatus = "adssp.login.yubikey.tfa.audit_server_unreachable";
			    	}
			    	SelfServiceUtil.addTFAFailureLog(requestObject, mfaProps.optString("OPERATION"), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "adssp.reports.audit_report.user_attempts.type_yubikey_auth_login_text", tfaAuditStatus, 0);//No I18N
			    	if (!mfaProps.optBoolean("IS_FROM_TFA"))//No I18N
					{
						SelfServiceUtil.addAudit(requestObject, enrollmentToken.getLoginId(), "audit.action.yk_authenticator_code", 0, "adssp.audit_rep.failed_attempt.status");
					}
			        responseObject.put("eSTATUS", result.getString("MESSAGE"));
			    }
			}
		} else {
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)).getString("VERIFICATION_AUTH_COMPONENT"));
			responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));
		}
		// Set on every path that does not throw, telling the page whether to show a captcha.
		responseObject.put("CAPTCHA",!mfaProps.optString("HIDE_CAPTCHA_YK").equals("1"));
	}

	@Override
	public void getConfiguration(Long authId,Long policyId, JSONObject requestObject,
			JSONObject responseObject) throws Exception {
		// Returns the stored configuration with the secret still encrypted, or {} if the lookup
		// failed.
		responseObject.put("YUBIKEY_PROPS", getYubikeyConfiguration(policyId));
	}

	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		// The enrolled time for this authenticator is formatted in the request's LOCALE, which
		// must be a Locale object or the cast throws.
		responseObject.put("ENROLLED_TIME",EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(),(Locale)requestObject.get("LOCALE"),EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)));
	}
	
}
