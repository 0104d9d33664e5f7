/*
 * Enrolls users in a time-based one-time-password authenticator and checks their six-digit codes.
 * In enrollment, doEnrollmentAction first calls load. That makes a random Base32 secret, writes a
 * QR image to disk and puts the secret in the session under SECRET_KEY. A later request with
 * AUTH_CODE and time checks a code against that session secret; on success, register saves it per
 * login ID and the QR file is deleted. At sign-in, doAuthenticate checks the code against the
 * secret from getRegisteredKey, and both flows report success by throwing ADSSPException after
 * filling the response.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.zxing.EncodeHintType;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.ImageUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class MobileAuthenticator implements MultiFactAuthenticatorInterface {

/**
 * Table that holds the secret per LOGIN_ID; getRegisteredKey, register, remove and isEnrolled all
 * query it by that column.
 */
public static final String SSP_MOBILE_AUTH_TABLE = "SSPMobileAuthenticator";

/**
 * Makes 10 random bytes (80 bits), which Base32 encodes to exactly 16 characters with no padding,
 * and returns them under AUTH_SECRET_KEY. The otpauth URI is built from the trimmed issuer, login
 * name, secret and issuer title, then drawn as a 150-pixel QR image named after objectGUID.
 * AUTH_QR_CODE is added only if that file exists. Any failure is printed and returns whatever keys
 * were set so far, possibly an empty object.
 */
public static JSONObject getKey(String loginName, String objectGUID, ADSSPResourceBundle rb) {											// No I18N
	JSONObject jObject = new JSONObject();
	try {
		String issuer = rb.getString("adssp.mobile.auth.issuer"); //No OTA
		String issuerTitle = rb.getString("adssp.mobile.auth.issuer_title");
		byte[] buffer = new byte[10];
		new SecureRandom().nextBytes(buffer);
		String secret = new String(new Base32().encode(buffer));
		jObject.put("AUTH_SECRET_KEY",secret);
		Hashtable hints = new Hashtable();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8"); // No I18N

		String secretkey = "otpauth://totp/"+issuer.trim()+":"+loginName+"?secret="+secret+"&issuer="+issuerTitle;							// No I18N
		// Only spaces are percent-encoded here.
		secretkey = secretkey.replace(" ","%20");																									// No I18N
		ImageUtil.generateQRCode(secretkey,objectGUID+".jpg",System.getProperty("server.home")+"/webapps/adssp/images/QR/",150);				// No I18N
		String path = System.getProperty("server.home")+"/webapps/adssp/images/QR/"+objectGUID+".jpg";												// No I18N
		File outputfile = new File(path);
		if(outputfile.exists()){
			jObject.put("AUTH_QR_CODE",ImageIO.read(outputfile));
		}
	}catch(Exception ex) {
		ex.printStackTrace();
	}
	return jObject;
}
	
	/**
	 * Computes one code as HMAC-SHA1 of the step counter, written as 8 big-endian bytes, then
	 * truncates it. The low 4 bits of the last hash byte pick an offset from 0 to 15. The four
	 * bytes from there form a 31-bit number with the top bit masked off, and its remainder by
	 * 1,000,000 is the six-digit code. For example, a last byte of 0x5A gives offset 10, so bytes
	 * 10 to 13 are used.
	 */
	private static long getCode(byte[] secret, long timeUnit)  throws NoSuchAlgorithmException, InvalidKeyException {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(timeUnit);
		byte[] timeBytes = buffer.array();

		Mac hmac = Mac.getInstance("HmacSHA1");													// No I18N
		SecretKeySpec macKey = new SecretKeySpec(secret, "RAW");								// No I18N
		hmac.init(macKey);

		byte[] hash =  hmac.doFinal(timeBytes);													// No I18N

		int offset = hash[hash.length - 1] & 0xF;
		long truncatedHash = hash[offset] & 0x7f;

		for (int i = 1; i < 4; i++) {
			truncatedHash <<= 8;
			truncatedHash |= hash[offset + i] & 0xff;
		}
		return truncatedHash %= 1000000;
	}

	/**
	 * Turns milliseconds into a count of 30-second steps and accepts the code if any step from
	 * -variance to +variance matches. For example, time 1,000,000,000,000 gives step 33,333,333,
	 * and variance 5 checks 11 steps, about 150 seconds each way. Codes are compared as numbers,
	 * so a typed 012345 matches 12345.
	 */
	public static boolean verifyCode(String secret, long code, long time, int variance) throws Exception {
		long timeUnit = time / 1000 / 30;														// No I18N

		byte[] secretBytes =  new Base32().decode(secret);	

		for(int i = -variance; i <= variance; i++){
			if(getCode(secretBytes, timeUnit + i) == code)
				return true;
		}
		return false;	
	}

	/**
	 * Returns the stored secret for the login, or null when there is no row or the lookup throws.
	 */
	public static String getRegisteredKey(Long loginId) {
		String tableName = SSP_MOBILE_AUTH_TABLE;
		try {
			Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get(tableName, crit);

			if (dobj.isEmpty()) {
				return null;
			}

			Row r = (Row) dobj.getFirstRow(tableName);
			return (String) r.get("SECRET_KEY");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes the secret rows for the login, then its enrollment record. Returns false if either
	 * step throws, and in that case the delete may already have happened.
	 */
	public boolean remove(Long loginId) {
		try {
			Criteria crit = new Criteria(Column.getColumn(SSP_MOBILE_AUTH_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(crit);
			EnrollmentHandler.removeRegistered(loginId,MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Shows a fresh secret in groups of four, with a space before each group, so 16 characters
	 * become " ABCD EFGH IJKL MNOP". That spaced form goes into the session and the response, and
	 * register later stores it.
	 */
	public void load(HttpSession session,String loginName,String objectGUID,ADSSPResourceBundle rb,JSONObject responseObject) {
		try {
			JSONObject jObject = getKey(loginName,objectGUID,rb);
			String secret = (String) jObject.get("AUTH_SECRET_KEY");	
			StringBuffer secretKey = new StringBuffer();
			for(int i = 0; i < secret.length(); i++){
				   if( (i % 4) == 0 )
					   secretKey.append(" ");
				   secretKey.append(secret.charAt(i));
				}
			secret = secretKey.toString();
			session.setAttribute("SECRET_KEY",secret);
			responseObject.put("SECRET_KEY",secret);
			// A random query value from 0 to 99 varies the image URL, so the browser is less
			// likely to reuse a cached QR image from an earlier load.
			Random randomGenerator = new Random(); //No OTA
			int randomInt = randomGenerator.nextInt(100);
			responseObject.put("AUTH_QR_CODE_URI", "/images/QR/" + objectGUID + ".jpg?random=" + randomInt);  // No I18N
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes STATUS and MESSAGE into responseObject. Empty or non-digit input gives invalid_numb.
	 * A digit string too long for a long makes the parse throw and, like a wrong code, gives
	 * invalid_code. The check uses the server clock with 5 steps either side.
	 */
	public void validate(String secretKey,JSONObject requestObject,JSONObject responseObject) throws Exception {
		String status = "success";
		String statusMsg = "adssp.common.text.success";
		String strCode = requestObject.optString("AUTH_CODE","");
		Long time = System.currentTimeMillis();
		if(!strCode.isEmpty()) {
			if(!strCode.matches("[0-9]+")) {
				status = "error";
				statusMsg = "adssp.domain_user.enrollment.auth.invalid_numb";
			}else {
				try {
					long code = new Long(strCode);
					boolean isValid = verifyCode(secretKey,code,time,5);
					if(!isValid) {
						status = "error";
						statusMsg = "adssp.domain_user.enrollment.auth.invalid_code";
					}
				}catch(Exception ex) {
					ex.printStackTrace();
					status = "error";
					statusMsg = "adssp.domain_user.enrollment.auth.invalid_code";
				}
			}
		}else {
			status = "error";
			statusMsg = "adssp.domain_user.enrollment.auth.invalid_numb";
		}
		responseObject.put("STATUS",status);
		responseObject.put("MESSAGE",statusMsg);
	}
	/**
	 * Inserts a row for a new login, or overwrites the secret in the first existing row, then
	 * records the enrollment time. Any failure is rethrown as RuntimeException, so
	 * doEnrollmentAction never sets sSTATUS for a save that failed.
	 */
	public void register(Long loginId,String secretKey) {
		String tableName = SSP_MOBILE_AUTH_TABLE;
		try {
			Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get(tableName, crit);

			if (dobj.isEmpty()) {
				Row r = new Row(tableName);
				r.set("LOGIN_ID", loginId);
				r.set("SECRET_KEY", secretKey);
				dobj.addRow(r);
				CommonUtil.getPersistence().add(dobj);
			}else {
				Row r = (Row) dobj.getFirstRow(tableName);
				r.set("SECRET_KEY", secretKey);
				dobj.updateRow(r);
				CommonUtil.getPersistence().update(dobj);
			}
			EnrollmentHandler.register(loginId,MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID,System.currentTimeMillis());
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the string TRUE or FALSE by whether a secret row exists for the login; a lookup
	 * error counts as FALSE. The other parameters are not used.
	 */
	@Override
	public String isEnrolled(Long authId,Long loginId, Long policyId,String loginName,String domainName, JSONObject requestObject) {
		String tableName = SSP_MOBILE_AUTH_TABLE;
		try{			
			Criteria criteria=new Criteria(Column.getColumn(tableName,"LOGIN_ID"),loginId,QueryConstants.EQUAL);				
			DataObject dataObject=CommonUtil.getPersistence().get(tableName,criteria);
			if(dataObject.isEmpty()) {
				return "FALSE";																	// No I18N
			}else {	
				return "TRUE";																	// No I18N
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "FALSE";																		// No I18N
		}
	}

	/**
	 * Handles three cases in order. First, removal: IS_EDIT is set, ACTION is REMOVE, and the
	 * token is enrolled or has nothing enrollable. Second, code confirmation: AUTH_CODE and time
	 * are present and the session holds a secret. Otherwise it loads the enrollment screen with a
	 * new secret.
	 */
	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession)requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
		String attributeAction = requestObject.optString("ACTION");
		boolean isEdit = requestObject.optBoolean("IS_EDIT");
		if((enrollmentToken.isEnrolled() || !enrollmentToken.containsEnrollableAuths()) && isEdit && attributeAction.equalsIgnoreCase("REMOVE")) {			// No I18N
			if(remove(enrollmentToken.getLoginId())) {
				responseObject.put("sSTATUS", "Success");
				// Success is signalled by throwing after sSTATUS is set.
				throw new ADSSPException("SUCCESS");
			}else {
				responseObject.put("eSTATUS", "Failure");
			}
		}else {
			// The time value only has to be present; validate uses the server clock.
			if(requestObject.has("AUTH_CODE") && requestObject.has("time") && session.getAttribute("SECRET_KEY")!=null){
				JSONObject result = new JSONObject();
				validate((String)session.getAttribute("SECRET_KEY"),requestObject,result);
				String status = result.getString("STATUS");															// No I18N
				if(status.equalsIgnoreCase("SUCCESS")){
					register(enrollmentToken.getLoginId(),(String)session.getAttribute("SECRET_KEY"));
					responseObject.put("sSTATUS", "SUCCESS");
					// The QR image is deleted only after the secret is saved, because register
					// throws on failure.
					File qrImg = new File(System.getProperty("server.home")+"/webapps/adssp/images/QR/"+enrollmentToken.getObjectGUID()+".jpg");
					if(qrImg.exists())
						qrImg.delete();
					throw new ADSSPException("REGISTRATION_SUCCESS");
				}else{
					responseObject.put("eSTATUS", result.getString("MESSAGE"));
				}
			}else{
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
				responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).getString("VERIFICATION_ENROLL_COMPONENT")); 	// No I18N
				responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS")); 	// No I18N
				responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).getString("AUTHENTICATOR_DISPLAY_NAME")); 	// No I18N
				load(session,enrollmentToken.getLoginName(),enrollmentToken.getObjectGUID(),rb,responseObject);
			}
		}
	}

	/**
	 * Checks a sign-in code against the stored secret, after the captcha check unless
	 * HIDE_CAPTCHA_UV is "1". Blocking counters and failure audits are updated only when
	 * IS_FROM_TFA is false, but the TFA failure log is written on every failed code. Without
	 * AUTH_CODE and time, it returns the screen to load.
	 */
	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession)requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
		requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
		if(requestObject.has("AUTH_CODE") && requestObject.has("time") ){								// No I18N
			if(mfaProps.optString("HIDE_CAPTCHA_UV").equals("1") || SelfServiceUtil.validateCaptcha(requestObject,responseObject)){
				JSONObject result = new JSONObject();
				validate(getRegisteredKey(enrollmentToken.getLoginId()),requestObject,result);
				if(!mfaProps.optBoolean("IS_FROM_TFA")) {
					MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(),result.getString("STATUS").equalsIgnoreCase("SUCCESS"),"audit.action.authenticator_code",requestObject);			// No I18N
				}
				if(result.getString("STATUS").equalsIgnoreCase("SUCCESS")){													// No I18N
					responseObject.put("sSTATUS", result.getString("MESSAGE"));
					throw new ADSSPException("VERIFICATION_SUCCESS");
				}else{
					String tfaAuditStatus = result.getString("MESSAGE");
					// The enrollment invalid_code key is replaced by the sign-in audit key;
					// invalid_numb passes through unchanged.
					if(tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.auth.invalid_code")) {
						tfaAuditStatus = "adssp.login.tfa.audit_invalid_verification_code";
					}
					SelfServiceUtil.addTFAFailureLog(requestObject, mfaProps.optString("OPERATION"), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "adssp.reports.audit_report.user_attempts.type_google_auth_login_text", tfaAuditStatus,
							0);
					if(!mfaProps.optBoolean("IS_FROM_TFA")) {
						SelfServiceUtil.addAudit(requestObject,enrollmentToken.getLoginId(),"audit.action.authenticator_code",0,"adssp.audit_rep.failed_attempt.status");
					}
					responseObject.put("eSTATUS", result.getString("MESSAGE"));
				}
			}
		}else{
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).getString("VERIFICATION_AUTH_COMPONENT")); 	// No I18N
			responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS")); 	// No I18N
		}	
		// Not reached on success, because the throw above exits first.
		responseObject.put("CAPTCHA", !mfaProps.optString("HIDE_CAPTCHA_UV").equals("1"));
	}

	@Override
	public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject)
			throws Exception {
	}

	/**
	 * Reports the formatted enrollment time for this authenticator, using the Locale object in the
	 * request's LOCALE entry.
	 */
	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession)requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
		responseObject.put("ENROLLED_TIME",EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(), (Locale) requestObject.get("LOCALE"), EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID))); 	// No I18N
	}
	
}
