/*
 * Handles SMS verification-code multifactor authentication: it reports whether a user has mobile
 * numbers, lists and enrolls numbers, and sends and checks one-time codes. Primary numbers come
 * from SecondaryAttributesHandler.getNotificationAttributes and secondary numbers from
 * UserUtil.getMailMobileData. During enrollment, doEnrollmentAction either loads the enroll view
 * through load, or hands a typed number to validate, which keeps the code, target number and send
 * count in HttpSession attributes, and then registers the number. During login, doAuthenticate has
 * getMobileNumbers store an index-to-number map in the session's MFA_PROPS object, and validateMFA
 * sends a code to the chosen index and later checks it, keeping its state in that same object.
 * Both flows report final success by throwing ADSSPException with a status word.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p> VCMobileAuthenticator class deals all about Mobile multifactor authentication verification.  </p>
 * <p> Responsible for handling mobile mfa logic. </p> 
 *
 */
public class VCMobileAuthenticator implements MultiFactAuthenticatorInterface {

	/**
	 * Copies the policy's VERIFICATION_CODE flags FORCE_SEC_MOBILE and ENABLE_SEC_MAIL_MOBILE into
	 * the response as longs and adds MOBILE_FORMAT when the policy defines one; getLong throws if
	 * either flag is missing or not numeric, and the exception reaches the caller.
	 */
	public static void getVCProps(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {

		JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");

		Long forceSecMobile = json.getLong("FORCE_SEC_MOBILE");
		Long enSecMailMobile = json.getLong("ENABLE_SEC_MAIL_MOBILE");

		JSONArray colNames = new JSONArray();
		colNames.put("MOBILE_FORMAT");

		JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");

		// A null default means MOBILE_FORMAT is simply left out of the response when the policy
		// has no value.
		String mobileFormat = colValues.optString("MOBILE_FORMAT", null);

		responseObject.put("FORCE_SEC_MOBILE", forceSecMobile);
		responseObject.put("ENABLE_SEC_MAIL_MOBILE", enSecMailMobile);

		if (mobileFormat != null) {
			// A native-app client that cannot handle several MFA options gets only the first entry
			// of a comma-separated list, so "X,Y" is sent as "X"; a single format or any other
			// client gets the full value.
			if(mobileFormat.contains(",") && requestObject.optBoolean("IS_NATIVE_APP") && !requestObject.optBoolean("IS_MULTIPLE_MFA_SUPPORTED"))
			{
				String[] mobileFormatArray = mobileFormat.split(",");
				mobileFormat = mobileFormatArray[0];
			}

			responseObject.put("MOBILE_FORMAT", mobileFormat);
		}
	}

	/**
	 * Returns "TRUE", "PARTIAL" or "FALSE", and "FALSE" also when any step throws. With a primary
	 * number but no secondary number the result is "PARTIAL" only when the policy forces a
	 * secondary number, and "TRUE" otherwise; a secondary number alone gives "TRUE"; neither gives
	 * "FALSE".
	 */
	public static String verifyVCRegistration(Long loginId, Long policyId, String domainName, String logonName) {

		String enrollStatus = "FALSE";

		try {

			JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");

			boolean isSecMobEnabled = json.get("ENABLE_SEC_MAIL_MOBILE").equals("1");
			// Forcing a secondary number only counts when secondary numbers are enabled at all.
			boolean secMobForced = json.get("FORCE_SEC_MOBILE").equals("1") && isSecMobEnabled; 

			Properties properties = SecondaryAttributesHandler.getNotificationAttributes(logonName, domainName, "MOBILE");
			// Starts as an empty list so a missing MOBILE_NUMBERS attribute counts as no primary
			// number.
			ArrayList adMobList = new ArrayList();
			if (properties.get("MOBILE_NUMBERS") != null) {
				adMobList = (ArrayList) properties.get("MOBILE_NUMBERS");
			}

			JSONArray secMob = UserUtil.getMailMobileData(loginId, "MOBILE", false);

			boolean isPrimaryMobileRegistered = !adMobList.isEmpty();
			boolean isSecondaryMobileRegistered = (secMob!=null) && (secMob.length()>0);
			
			if(isPrimaryMobileRegistered || isSecondaryMobileRegistered)
			{
				enrollStatus = "TRUE";
				// Reached only when at least one number exists, so a missing secondary number here
				// implies a primary one; the status drops to "PARTIAL" only when the policy forces
				// a secondary number.
				if(((secMobForced) || !(isPrimaryMobileRegistered)) && !(isSecondaryMobileRegistered))
				{
					enrollStatus = "PARTIAL";
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return enrollStatus;
	}

	/**
	 * Counts only numbers held through UserUtil, not the primary numbers.
	 */
	public static boolean isSecondaryMobileRegistered(Long loginId) {
		return UserUtil.getMailMobileData(loginId, "MOBILE", false).length() > 0;
	}

	/**
	 * A null or empty number returns false without touching storage; true means only that the
	 * removal call returned without throwing, and any exception is printed and reported as false.
	 */
	public static boolean remove( Long loginId, String mobileToBeRemoved) {

		try {
			if (mobileToBeRemoved == null || mobileToBeRemoved.length() <= 0) {
				return false;
			}

			UserUtil.removeMailMobData(loginId, "MOBILE", new String[] { mobileToBeRemoved }, false);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Fills the response with the getVCProps values, PRIMARY_MOBILE, and in some cases
	 * SECONDARY_MOBILE. Exceptions are printed and swallowed, so the response can be left partly
	 * filled.
	 */
	public void load(Long loginId, String domainName, String loginName, Long policyId, JSONObject requestObject, JSONObject responseObject) {

		try {

			getVCProps(policyId, requestObject, responseObject);

			Properties primaryValues = SecondaryAttributesHandler.getNotificationAttributes(loginName, domainName, "MOBILE");
			
			List primaryList = (ArrayList<String>) primaryValues.get("MOBILE_NUMBERS");
			responseObject.put("PRIMARY_MOBILE", primaryList);

			// Secondary numbers are added when the policy enables them or when the user has no
			// primary number; optLong gives 0 if getVCProps did not set the flag.
			if ( responseObject.optLong("ENABLE_SEC_MAIL_MOBILE") == 1L || primaryList ==null || primaryList.isEmpty() ) {

				JSONArray secMobile = UserUtil.getMailMobileData(loginId, "MOBILE",false);
				for(int i=0;i<secMobile.length();i++)
				{
					JSONObject mobDet = secMobile.getJSONObject(i);
					// Replaces each stored ENROLLED_TIME (0 when missing) with a string formatted
					// by TimeZoneUtil for this user and the request's LOCALE; a missing LOCALE
					// makes get throw, which the outer catch absorbs.
					mobDet.put("ENROLLED_TIME", TimeZoneUtil.getTimeInCustomFormat(mobDet.optLong("ENROLLED_TIME", 0L), loginId,(Locale) requestObject.get("LOCALE")));
				}
				responseObject.put("SECONDARY_MOBILE",secMobile);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the options list of CLIENT_VALUE and SERVER_VALUE pairs, primary numbers first and
	 * then secondary ones, skipping empty numbers and case-insensitive duplicates. SERVER_VALUE is
	 * a running index, and the index-to-number map is kept in MFA_PROPS so validateMFA can turn
	 * SELECTED_INDEX back into a full number. For example, primary [A, B] and secondary [B, C]
	 * give 0 to A, 1 to B and 2 to C.
	 */
	public void getMobileNumbers(Long loginId, String domainName, String loginName, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {

		HttpSession session = ((HttpSession) requestObject.opt("SESSION") );
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		JSONObject tmpObject = new JSONObject();
		// Loads into a scratch object so the flags and raw lists that load writes do not end up in
		// the caller's response.
		load(loginId, domainName, loginName, policyId, requestObject, tmpObject);

		// These two policy values are read for the enrollment token's policy, not for the policyId
		// argument; a SHOW_IDENTITY_PARTIALLY value of "1" masks numbers with
		// StringUtil.getPartialMobNo.
		String showPartially   = AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "SHOW_IDENTITY_PARTIALLY", "SSPSecurity");
		// parseInt throws NumberFormatException when SHOW_SELECT_MAIL_MOB is missing or not
		// numeric.
		int isDefValEnabled    = Integer.parseInt(AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(),"SHOW_SELECT_MAIL_MOB", "SSPSecurity"));

		JSONArray primaryMobile = tmpObject.optJSONArray("PRIMARY_MOBILE");
		JSONArray secondaryMobile = tmpObject.optJSONArray("SECONDARY_MOBILE");
		JSONArray mobileNumbers = new JSONArray();

		List<String> tmpList = new ArrayList<>();
		JSONObject indexVsMobile = new JSONObject();
		int index = 0;

		if(primaryMobile != null)
		{
			// Adds a "select" placeholder with SERVER_VALUE "-1". It has no entry in the index
			// map, so choosing it resolves to an empty number in validateMFA. It is added only
			// when a primary list exists.
			if(isDefValEnabled == 1){
				mobileNumbers.put(new JSONObject()
						.put("CLIENT_VALUE",ResourceBundleMgr.getInstance().getBundle(requestObject).getString("adssp.reset_unlock.accounts.ver_code.select_mob"))
						.put("SERVER_VALUE", "-1"));
			}

			for (int i = 0; i < primaryMobile.length(); i++) {
				String mobileNumber = primaryMobile.getString(i);

				if (mobileNumber.length() > 0 && !tmpList.contains(mobileNumber.toLowerCase())) {
					mobileNumbers.put(new JSONObject()
							.put("CLIENT_VALUE", showPartially.equals("1") ? StringUtil.getPartialMobNo(mobileNumber) : mobileNumber)
							.put("SERVER_VALUE", Integer.toString(index)));
					// The post-increment stores the current index and then advances it; the
					// counter is shared by both loops, so secondary indices continue after the
					// primary ones.
					indexVsMobile.put(Integer.toString(index++), mobileNumber);
					tmpList.add(mobileNumber.toLowerCase());
				}
			}
		}

		if(secondaryMobile != null)
		{
			for (int i = 0; i < secondaryMobile.length(); i++) {
				// Secondary entries are objects that hold the number under
				// REGISTERED_CONTACT_VALUE, unlike the plain strings in the primary list.
				String mobileNumber = secondaryMobile.getJSONObject(i).getString("REGISTERED_CONTACT_VALUE");

				if (mobileNumber.length() > 0 && !tmpList.contains(mobileNumber.toLowerCase())) {
					mobileNumbers.put(new JSONObject()
							.put("CLIENT_VALUE", showPartially.equals("1") ? StringUtil.getPartialMobNo(mobileNumber) : mobileNumber)
							.put("SERVER_VALUE", Integer.toString(index)));
					indexVsMobile.put(Integer.toString(index++), mobileNumber);
					tmpList.add(mobileNumber.toLowerCase());
				}
			}
		}

		// Writes into the session-held MFA_PROPS object itself, so the map is still there on the
		// next request.
		mfaProps.put("INDEX_VS_MOBILE", indexVsMobile);
		responseObject.put("MOBILE_NUMBERS", mobileNumbers);
	}

	/**
	 * Sends or checks a code for a number the user typed during enrollment (otherMobileNumber). It
	 * sends when GENERATE_OTP is set or no code is stored in the session yet, and checks
	 * otherwise. The session attributes MOBILE_VC_OTP, MOBILE_VC_OTP_FOR and SEND_COUNT carry the
	 * state between requests.
	 */
	public void validate(Long policyId, String loginName, String domainName, String objectGuid, JSONObject requestObject, JSONObject responseObject) throws Exception {

		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle( (Locale) requestObject.opt("LOCALE"));

		// If no branch changes it, status stays "success", which doEnrollmentAction matches
		// case-insensitively as "SUCCESS" before registering the number.
		String status = "success";
		String message = "adssp.common.text.success";
		Long   sendCount = 0L;

		String mobileNumber = requestObject.optString("otherMobileNumber");
		HttpSession session = ((HttpSession) requestObject.opt("SESSION") );

		if (mobileNumber  == null || mobileNumber.length() == 0) {
			status = "failure";
			message = "adssp.common.text.failure";
		}
		else if(requestObject.optBoolean("GENERATE_OTP") ||  session.getAttribute("MOBILE_VC_OTP") == null){

			// The first send resets SEND_COUNT to 0; later sends read the count kept in the
			// session.
			if(session.getAttribute("MOBILE_VC_OTP") == null)
			{	
				session.setAttribute("SEND_COUNT", 0L);
			}

			else{
				sendCount = (Long) session.getAttribute("SEND_COUNT");
			}

			// A code is generated and sent only when MFAUtil.isSendLimit accepts the current
			// count; otherwise the status becomes the resend-limit key, which doEnrollmentAction
			// reports to the delivery report.
			if(MFAUtil.isSendLimit(sendCount)){

				String otp = MFAConfigurationHandler.generateVerificationCode(policyId, ResourceBundleMgr.getInstance().getBundle(requestObject));

				// The code and its target number are saved before the send result is known, so
				// they stay set even if the SMS is not delivered.
				session.setAttribute("MOBILE_VC_OTP", otp);
				session.setAttribute("MOBILE_VC_OTP_FOR", mobileNumber);

				ArrayList mobileList = new ArrayList();
				mobileList.add(mobileNumber);
				Properties map = new Properties();
				map.put("mobNumber", mobileList);
				// "25" is one of the three notification ids whose policy values getConfiguration
				// returns.
				map.put("nId", "25");
				map.put("mailText", MessageFormat.format(rb.getString("adssp.selfService.enrollment.vc_sms_otp.content"), otp));
				map.put("IS_OTP", true);
				map.put("samAccountName", loginName);
				map.put("objectGUID", objectGuid);
				map.put("domainName",domainName);
				message = PolicyNotifications.sendSMSNotification(map);	

				// Only the smssent key counts as delivered, and only then is SEND_COUNT raised, so
				// failed sends do not use up the limit.
				if (!message.equalsIgnoreCase("adssp.common.text.smssent")) {
					message = "adssp.common.text.unable_send_notification";
					status = "adssp.common.text.failure";
				}
				else {
					status = "adssp.common.text.sms_sent_success";
					session.setAttribute("SEND_COUNT", sendCount + 1L);
				}
			}

			else{
				status = "adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded";
			}
		}

		else if (requestObject.optBoolean("VALIDATE_OTP") || (session.getAttribute("MOBILE_VC_OTP") != null)) {

			String otp = (String) session.getAttribute("MOBILE_VC_OTP");
			String mobile = (String) session.getAttribute("MOBILE_VC_OTP_FOR");
			String otpToBeValidated = requestObject.optString("ENTERED_OTP" , "");
			EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
			// enrollBlocking receives whether both the code and the number matched, so every
			// attempt is counted toward blocking before the result is reported; the login id comes
			// from the enrollment token.
			JSONObject prop = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), policyId, otp.equalsIgnoreCase(otpToBeValidated) && mobile.equalsIgnoreCase(mobileNumber), "audit.action.verification_code", requestObject);

			// This branch is reached only while MOBILE_VC_OTP is set, because a null code takes
			// the send branch above. The code and the number it was sent to must both match,
			// ignoring case, so a code sent to one number cannot confirm a different one. While
			// too many wrong codes keep the user blocked, no code is accepted.
			if (prop.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked")) {
				status = "adssp.common.text.failure";
				message = rb.getString("adssp.security.que.rp.ua.page.account.blocked");
			}
			else if (!otp.equalsIgnoreCase(otpToBeValidated)  || !mobile.equalsIgnoreCase(mobileNumber) ) {
				status = "adssp.common.text.failure";
				message = rb.getString("ads.installation.mdm.pushmanager_settings.enter_valid_otp");
			}
		}

		responseObject.put("STATUS", status);
		responseObject.put("MESSAGE", message);
	}

	/**
	 * Ignores null or empty numbers; otherwise stores a one-entry array holding the number and its
	 * IS_VERIFIED flag.
	 */
	public void register(Long loginId, String mobileNumber, boolean isVerified) throws Exception {

		if (mobileNumber !=  null && mobileNumber.length()>0) {

			UserUtil.setMailMobileData(loginId, "MOBILE", new JSONArray().put(new JSONObject()
					.put("REGISTERED_CONTACT_VALUE", mobileNumber).put("IS_VERIFIED", isVerified)));
		}
	}

	/**
	 * Sends or checks a code at login, keeping all state in the session's MFA_PROPS object. It
	 * sends when GENERATE_OTP is set or no number has been chosen yet, and checks when a code is
	 * stored. STATUS becomes "SUCCESS" only after a correct code.
	 */
	public void validateMFA(Long loginId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {

		HttpSession session = (HttpSession) requestObject.get("SESSION");
		JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
		JSONObject mfaClientProps = (JSONObject)session.getAttribute("MFA_CLIENT_PROPS");

		Long    sendCount = 0L;
		// After a successful send, status is set to the success message key, not "SUCCESS", so
		// doAuthenticate does not treat a sent code as a verified one.
		String  status = "failure";
		String  message = "adssp.common.text.success";
		String  confirmCode = "";

		String selectedIndex = requestObject.optString("SELECTED_INDEX");

		if(requestObject.optBoolean("GENERATE_OTP") || mfaProps.optString("MOBILE_VC_OTP_FOR").length() == 0) {

			String prevLoad = (String) session.getAttribute("PERSIST_LOAD");
			// The captcha is skipped when the previous page was the authenticator chooser.
			boolean skipCaptcha = prevLoad != null && prevLoad.equals("authenticators/choose-authenticator");

			JSONObject indexVsMobileNumber = mfaProps.optJSONObject("INDEX_VS_MOBILE");
			// Turns the client's index into a full number through the map from getMobileNumbers;
			// an unknown index or the "-1" placeholder gives an empty string.
			String mobileNumber = (indexVsMobileNumber != null) ? indexVsMobileNumber.optString(selectedIndex) : ""; 

			// Once a number has been chosen, resends go to that same number whatever
			// SELECTED_INDEX holds; choosing a number for the first time resets SEND_COUNT to 0.
			if (!mfaProps.optString("MOBILE_VC_OTP_FOR").isEmpty()) {
				mobileNumber = mfaProps.optString("MOBILE_VC_OTP_FOR");
			}

			else {
				mfaProps.put("SEND_COUNT", 0);
			}

			sendCount = mfaProps.optLong("SEND_COUNT");

			// The captcha is checked only on a first send, when the user did not come from the
			// chooser and HIDE_CAPTCHA_CH is "0"; on failure, the eSTATUS that validateCaptcha set
			// becomes the message and status stays "failure".
			if(!requestObject.optBoolean("RESEND_OTP") && !skipCaptcha && mfaProps.optString("HIDE_CAPTCHA_CH").equals("0") && !SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
				message = responseObject.optString("eSTATUS"); 
			}

			else {
				
				Hashtable keyPairValue = new Hashtable();
				keyPairValue.put("mobileNumber", mobileNumber);

					ArrayList nIds = new ArrayList();

					// Uses the client-configured notification id when present, else id 5.
					if(mfaClientProps.has("VC_SMS_NOTIFICATION_ID")) {
						nIds.add(mfaClientProps.optLong("VC_SMS_NOTIFICATION_ID"));
					}

					else {
						nIds.add(5L);
					}

					confirmCode = MFAConfigurationHandler.generateVerificationCode(policyId, ResourceBundleMgr.getInstance().getBundle(requestObject));

					if (MFAUtil.isSendLimit(sendCount)) {
						
						// The chosen number is stored before sending, so it stays fixed even if
						// this send fails.
						mfaProps.put("MOBILE_VC_OTP_FOR", mobileNumber);
						keyPairValue.put("confirmCode", confirmCode);
						message = PolicyNotifications.sendNotification(mfaProps.getString("DOMAIN_NAME"), mfaProps.getString("DOMAIN_USER_NAME"), mfaProps.getLong("POLICY_ID"), nIds, keyPairValue );
					

					if (message != null && message.equalsIgnoreCase("adssp.common.text.smssent")) {
						// The code is stored only after the SMS is confirmed as sent, and it
						// replaces any earlier code, so only the latest delivered code is
						// accepted.
						mfaProps.put("MOBILE_VC_OTP", confirmCode);
						status = "adssp.common.text.success";
						sendCount = mfaProps.optLong("SEND_COUNT") + 1L;
						mfaProps.put("SEND_COUNT", sendCount);
					}

					else {
						message = "adssp.reset_unlock.accounts.status.unable_send_code";
						// IS_MSG_SENT false lets doAuthenticate still show the chosen number after
						// a failed send.
						mfaProps.put("IS_MSG_SENT", false);
					}
				}

				else {			
					status = "failure";
					message = "adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded";
				}
			}
		}

		else if (mfaProps.optString("MOBILE_VC_OTP").length() > 0) {

			// The verify step has its own captcha, checked when HIDE_CAPTCHA_UV is "0".
			if(mfaProps.optString("HIDE_CAPTCHA_UV").equals("0") && !SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
				message = responseObject.optString("eSTATUS");
			}

			else {
				
				String otp = mfaProps.optString("MOBILE_VC_OTP");
				String otpToBeValidated = requestObject.optString("ENTERED_OTP");
				boolean isValidOTP = otp.equalsIgnoreCase(otpToBeValidated) ;

				// Blocking and the failed-attempt audit are applied only outside the IS_FROM_TFA
				// flow; doAuthenticate logs failed login attempts separately through
				// addTFAFailureLog.
				if(!mfaProps.optBoolean("IS_FROM_TFA"))
				{
					MFAUtil.enrollBlocking(loginId, policyId, isValidOTP, "audit.action.verification_code", requestObject);

					if(!isValidOTP) {
						SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.verification_code", 0, "adssp.audit_rep.failed_attempt.status");
					}
				}

				if (!isValidOTP) {
					message = "adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code";
				}

				else {
					status = "SUCCESS";
					message = "adssp.common.text.success";
				}
			}
		}

		responseObject.put("STATUS",status);
		responseObject.put("MESSAGE",message);
	}

	/**
	 * Delegates to verifyVCRegistration, which already maps its own exceptions to "FALSE"; this
	 * catch gives "FALSE" for anything else.
	 */
	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject) {

		try {

			return verifyVCRegistration(loginId, policyId, domainName, loginName);
		}
		catch(Exception e) {
			e.printStackTrace();
			return "FALSE";
		}
	}

	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {

		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		String attributeAction = requestObject.optString("ACTION");
		boolean isEdit = requestObject.optBoolean("IS_EDIT");

		enrollmentToken.getCurrentAuthId();

		// Removal happens only when the user is enrolled or has no enrollable authenticators,
		// IS_EDIT is true, and ACTION is REMOVE; every other combination goes to the add and
		// verify path.
		if ((!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths()) || !isEdit || !attributeAction.equalsIgnoreCase("REMOVE")) {

			// A typed number means a send or check request; without one, the enroll view is
			// loaded.
			if (requestObject.has("otherMobileNumber")) {

				JSONObject result = new JSONObject();
				validate(enrollmentToken.getPolicyId(), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getObjectGUID(), requestObject, result);

				// Reaching the resend limit is recorded in the SMS notification delivery report
				// before the status is returned.
				if(result.getString("STATUS").equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded")){
					ReportHandler.notifyDeliveryReport(enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getObjectGUID(), "adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton" ,"adssp.reports.audit_report.notification_delivery_report.sms", "adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded");
				}

				// On a verified code the number is registered as verified and MOBILE_VC_OTP is
				// cleared, so the next number needs a fresh code; success reaches the caller as
				// the thrown REGISTRATION_SUCCESS exception.
				if (result.getString("STATUS").equalsIgnoreCase("SUCCESS")) {

					register(enrollmentToken.getLoginId(), requestObject.getString("otherMobileNumber"), true);
					responseObject.put("sSTATUS", "SUCCESS");
					session.removeAttribute("MOBILE_VC_OTP");
					throw new ADSSPException("REGISTRATION_SUCCESS");
				}

				else if (result.getString("STATUS").equalsIgnoreCase("adssp.common.text.sms_sent_success") || result.getString("STATUS").equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded")) {
					
					responseObject.put("sSTATUS", result.getString("STATUS"));
				}

				else {

					// Other failures return their message as eSTATUS, and an undelivered SMS also
					// throws CHOOSE_VERIFY.
					responseObject.put("eSTATUS", result.getString("MESSAGE"));

					if (result.getString("MESSAGE").equalsIgnoreCase("adssp.common.text.unable_send_notification")) {
						throw new ADSSPException("CHOOSE_VERIFY");
					}
				}
			}

			else {

				// The view name, icon and display name all come from the authenticator details
				// entry for SMS_VERIFICATION_ID.
				responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).getString("VERIFICATION_ENROLL_COMPONENT"));
				load(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
				responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));
				responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).getString("AUTHENTICATOR_DISPLAY_NAME"));
				responseObject.put("VERIFICATION_CODE_LENGTH", MFAConfigurationHandler.getVerificationCodeLength(enrollmentToken.getPolicyId()));
			}
		}

		else {

			// The number is URI-decoded before removal; getString throws if otherMobileNumber is
			// missing.
			if (remove(enrollmentToken.getLoginId(), StringUtil.decodeURIComponent(requestObject.getString("otherMobileNumber")))) {
				responseObject.put("sSTATUS", "Success");
				throw new ADSSPException("SUCCESS");
			}

			else {
				responseObject.put("eSTATUS", "Failure");
			}
		}
	}

	/**
	 * Requests carrying SELECTED_INDEX, GENERATE_OTP or VALIDATE_OTP go to validateMFA, and any
	 * other request lists the numbers; the common response fields below are then added in every
	 * case that does not throw.
	 */
	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {

		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		
		// Copies LOGIN_ID from MFA_PROPS into the request before any other step reads it.
		requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));

		if (requestObject.has("SELECTED_INDEX") || requestObject.optBoolean("GENERATE_OTP") || requestObject.has("VALIDATE_OTP")) {

			// Without a configured SMS service an error is returned, and no code is generated and
			// no session state changes.
			if(!SMSHandler.isSMSConfigured()) {

				responseObject.put("eSTATUS", "adssp.reset_unlock.accounts.status.unable_send_code");
			}

			else {

				JSONObject result = new JSONObject();
				validateMFA(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject, result);

				// Verification success is signalled to the caller by throwing
				// VERIFICATION_SUCCESS.
				if (result.getString("STATUS").equalsIgnoreCase("SUCCESS")) {
					throw new ADSSPException("VERIFICATION_SUCCESS");
				}

				else {

					// A sent code is reported as sSTATUS; on a resend the message is also put in
					// eSTATUS, with status "SUCCESS".
					if (result.getString("MESSAGE").equalsIgnoreCase("adssp.common.text.smssent")) {

						responseObject.put("sSTATUS", result.getString("MESSAGE"));

						if (requestObject.optBoolean("RESEND_OTP")) {
							responseObject.put("eSTATUS", result.getString("MESSAGE"));
							responseObject.put("status", "SUCCESS");
						}
					}

					else {
						String tfaAuditStatus = result.getString("MESSAGE");
						// The invalid-code key is swapped for its login audit key before it is
						// logged.
						if(tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code")) {
							tfaAuditStatus = "adssp.login.tfa.audit_invalid_verification_code";
						}
						
						// Mobile clients get the number list again along with the error.
						if(requestObject.optBoolean("IS_MOBILE")) {
							getMobileNumbers(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
						}

						// A reached resend limit goes to the notification delivery report; every
						// other failure goes to the login failure log.
						if(!tfaAuditStatus.equalsIgnoreCase("adssp.reset_unlock.accounts.status_msg.resend_limit_exceeded"))
						{
							SelfServiceUtil.addTFAFailureLog(requestObject, mfaProps.optString("OPERATION"), enrollmentToken.getLoginName(),enrollmentToken.getDomainName(), "adssp.reports.audit_report.user_attempts.type_vc_login_text", tfaAuditStatus, 0);
						}
						
						else{
							
							String actionName = mfaProps.optString("OPERATION").equalsIgnoreCase("TWOFACTOR") ? "adssp.reports.audit_report.notification_delivery_report.vc_login":"adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton";
							
							ReportHandler.notifyDeliveryReport(enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getObjectGUID(), actionName,"adssp.reports.audit_report.notification_delivery_report.sms", tfaAuditStatus);
						}

						responseObject.put("eSTATUS", result.getString("MESSAGE"));
						
						// A failed first send throws CHOOSE_VERIFY, while a failed resend is only
						// reported through eSTATUS.
						if(result.getString("MESSAGE").equalsIgnoreCase("adssp.reset_unlock.accounts.status.unable_send_code") && !requestObject.optBoolean("RESEND_OTP")){	
						    throw new ADSSPException("CHOOSE_VERIFY");
						}
					}
				}
			}
		}

		else {
			getMobileNumbers(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
		}

		// The auth view is sent on init, on requests with neither SELECTED_INDEX nor VALIDATE_OTP,
		// and for mobile clients.
		if(requestObject.optBoolean("init") || (!requestObject.has("SELECTED_INDEX") && !requestObject.has("VALIDATE_OTP")) || requestObject.optBoolean("IS_MOBILE")) {

			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SMS_VERIFICATION_ID)).getString("VERIFICATION_AUTH_COMPONENT"));
		}

		// The chosen number is shown, masked when the policy says so, unless IS_MSG_SENT is
		// present and true.
		if (mfaProps.has("MOBILE_VC_OTP_FOR") && (!mfaProps.has("IS_MSG_SENT") || !mfaProps.getBoolean("IS_MSG_SENT"))) {
			String showPartially = AdvancedPolicyHandler.getRequiredPCValue(enrollmentToken.getPolicyId(), "SHOW_IDENTITY_PARTIALLY", "SSPSecurity");
			responseObject.put("CHOSEN_MOBILE_NUMBER", showPartially.equals("1")? StringUtil.getPartialMobNo(mfaProps.optString("MOBILE_VC_OTP_FOR")) : mfaProps.optString("MOBILE_VC_OTP_FOR"));
		}

		responseObject.put("LOGIN_ID",mfaProps.optLong("LOGIN_ID"));
		// Each captcha flag is true unless its hide flag is exactly "1", so a missing flag shows
		// the captcha.
		responseObject.put("CAPTCHA_CH", !mfaProps.optString("HIDE_CAPTCHA_CH").equals("1"));
		responseObject.put("CAPTCHA_UV", !mfaProps.optString("HIDE_CAPTCHA_UV").equals("1"));
		// Reads MAX_VC_RETRY_COUNT, defaulting to 5; parseLong throws if the stored value is not
		// numeric.
		Long resendLimit = ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT") != null ? Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")) : 5L;

		// Resending is offered for any limit except 0.
		if(resendLimit != 0) {
			responseObject.put("ENABLE_RESEND", true);
		}

		else {
			responseObject.put("ENABLE_RESEND", false);
		}

		if(requestObject.has("RESEND_OTP"))
		{
			responseObject.put("RESEND_OTP", "true");
		}

		responseObject.put("VERIFICATION_CODE_LENGTH", MFAConfigurationHandler.getVerificationCodeLength(enrollmentToken.getPolicyId()));
	}

	/**
	 * IS_SMS_CONFIGURED is true when a provider name is selected. MOBILE_PROPS holds the policy
	 * values for notification ids 5, 23 and 25 in that order, and getJSONObject throws if any of
	 * them is missing.
	 */
	@Override
	public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {

		responseObject.put("IS_SMS_CONFIGURED", SMSHandler.getSMSSettings().optString("SELECTED_PROVIDER").length() > 0);

		String notIds[] = {Long.toString(5L), Long.toString(23L), Long.toString (25L)};

		JSONObject notificationDetails = MFAUtil.getPolNotVals(policyId, notIds);

		JSONArray mobileProps = new JSONArray();
		mobileProps.put(notificationDetails.getJSONObject(Long.toString(5L)));
		mobileProps.put(notificationDetails.getJSONObject(Long.toString(23L)));
		mobileProps.put(notificationDetails.getJSONObject(Long.toString(25L)));
		responseObject.put("MOBILE_PROPS", mobileProps);

		responseObject.put("CUSTOM_FIELDS", ReportAttributeHandler.getInstance().getFieldList());
	}

	/**
	 * Fills the response with the same data as load, taking the user and policy from the session's
	 * enrollment token.
	 */
	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {

		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		load(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getPolicyId(), requestObject, responseObject);
	}
	
	/**
	 * When a secondary number is forced, removal is allowed only if more than one secondary number
	 * exists, so at least one is left. Otherwise it is allowed when any primary number exists or
	 * more than one secondary number does. For example, no primary number and two secondary
	 * numbers gives true, and no primary number and one secondary number gives false.
	 */
	public static boolean isAbleToRemove(EnrollmentToken enrollmentToken) throws Exception {

		JSONObject json = MFAAdvancedConfigHandler.getModuleFlagValues(enrollmentToken.getPolicyId(), "VERIFICATION_CODE");
		JSONArray mobileData = UserUtil.getMailMobileData(enrollmentToken.getLoginId(), "MOBILE", false);
		boolean secMobileForced =  json.get("FORCE_SEC_MOBILE").equals("1") && json.get("ENABLE_SEC_MAIL_MOBILE").equals("1");

		if(secMobileForced) {
			return mobileData.length() > 1;
		}

		else {
			Properties properties = SecondaryAttributesHandler.getNotificationAttributes(enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "MOBILE");

			ArrayList adMobileList = new ArrayList();

			if (properties.get("MOBILE_NUMBERS") != null) {
				adMobileList = (ArrayList) properties.get("MOBILE_NUMBERS");
			}

			return (adMobileList.size() > 0) || (mobileData.length() > 1);
		}
	}
}
