/*
 * Handles enrollment and sign-in for a time-based one-time-password authenticator app. During
 * enrollment, doEnrollmentAction first calls load, which uses getKey to make a fresh random Base32
 * secret and write a QR image of it, then keeps the grouped secret in the session under
 * MS_AUTH_SECRET_KEY. A later request carrying MS_AUTH_CODE and time checks the code with
 * validate, saves the session secret through register into SSPMicrosoftAuthenticator keyed by
 * LOGIN_ID, and deletes the QR image. doAuthenticate checks codes against the key from
 * getRegisteredKey instead. Success is reported by throwing ADSSPException with a status word,
 * after responseObject has been filled.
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

public class MicrosoftAuthenticator implements MultiFactAuthenticatorInterface
{
	/**
	 * Returns a JSON object with AUTH_SECRET_KEY and, when the image file was written,
	 * AUTH_QR_CODE. Any exception is printed and swallowed, so the result may lack either key.
	 */
	public static JSONObject getKey(String loginName, String domainName, String objectGUID, ADSSPResourceBundle rb)
	{
		JSONObject jObject = new JSONObject();

		try
		{
			String issuer = rb.getString("adssp.mobile.auth.issuer");
			String issuerTitle = rb.getString("adssp.mobile.auth.issuer_title");
			

			byte[] buffer = new byte[10];
			new SecureRandom().nextBytes(buffer);
			// Ten random bytes are 80 bits, which encode to exactly 16 Base32 characters with no
			// padding.
			String secret = new String(new Base32().encode(buffer));

			jObject.put("AUTH_SECRET_KEY", secret);

			Hashtable hints = new Hashtable();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

			String secretkey = "otpauth://totp/" + issuer.trim() + ":" + loginName + "?secret=" + secret + "&issuer=" + issuerTitle;
			secretkey = secretkey.replace(" ", "%20");

			// The image is 150 pixels and is named after objectGUID. A later call for the same
			// user overwrites the earlier image.
			ImageUtil.generateQRCode(secretkey, objectGUID + "_MS.jpg", System.getProperty("server.home") + "/webapps/adssp/images/QR/", 150);
			String path = System.getProperty("server.home") + "/webapps/adssp/images/QR/" + objectGUID + "_MS.jpg";
			File outputfile = new File(path);
			// Only reads the image back if generation actually produced the file.
			if (outputfile.exists())
			{
				jObject.put("AUTH_QR_CODE", ImageIO.read(outputfile));
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return jObject;
	}

	// TOTP: HMAC-SHA1 over the time step, dynamically truncated to six digits
	private static long getCode(byte[] secret, long timeUnit) throws NoSuchAlgorithmException, InvalidKeyException
	{
		// The time-step counter is written as 8 bytes, big-endian by ByteBuffer's default, and is
		// the message that gets HMAC'd.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(timeUnit);
		byte[] timeBytes = buffer.array();

		Mac hmac = Mac.getInstance("HmacSHA1");
		SecretKeySpec macKey = new SecretKeySpec(secret, "RAW");
		hmac.init(macKey);

		byte[] hash = hmac.doFinal(timeBytes);

		// The low nibble of the last byte picks an offset from 0 to 15. A SHA-1 hash is 20 bytes,
		// so reading hash[offset+3] stays in range.
		int offset = hash[hash.length - 1] & 0xF;

		// Masking the first byte with 0x7f drops the sign bit, so the four bytes form a
		// non-negative 31-bit value.
		long truncatedHash = hash[offset] & 0x7f;
		for (int i = 1; i < 4; i++)
		{
			truncatedHash <<= 8;
			truncatedHash |= hash[offset + i] & 0xff;
		}
		// Taking the value modulo 1,000,000 gives 0 to 999999. A code shown as 012345 therefore
		// equals the long 12345 that validate parses.
		return (truncatedHash %= 1000000);
	}

	/**
	 * The time argument is in milliseconds and becomes a 30-second step index. For example,
	 * 1,000,000,000,000 ms becomes 33,333,333. The method tries steps from -variance to +variance,
	 * which is 2*variance+1 codes, and returns on the first match. A negative variance checks
	 * nothing and returns false.
	 */
	public static boolean verifyCode(String secret, long code, long time, int variance) throws Exception
	{

		long timeUnit = time / 1000L / 30;

		// The secret is decoded exactly as given, so a secret that still holds the display spaces
		// from load is passed in with those spaces.
		byte[] secretBytes = new Base32().decode(secret);
		long expectedCode = 0;
		for (int i = -variance; i <= variance; i++)
		{
			expectedCode = getCode(secretBytes, timeUnit + i);
			if (expectedCode == code)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns SECRET_KEY from the first row matching loginId. Returns null when there is no row or
	 * when any exception occurs.
	 */
	public static String getRegisteredKey(Long loginId)
	{
		String tableName = "SSPMicrosoftAuthenticator";
		Row r;
		DataObject dobj;
		Criteria crit;
		try
		{
			crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);

			dobj = CommonUtil.getPersistence().get(tableName, crit);

			if (dobj.isEmpty())
			{
				return null;
			}
			else
			{
				r = dobj.getFirstRow(tableName);
				return (String) r.get("SECRET_KEY");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

		}
		return null;
	}

	/**
	 * Deletes the stored key before clearing the enrollment record. If the delete throws, the
	 * enrollment record is left in place and false is returned.
	 */
	public boolean remove(Long loginId)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPMicrosoftAuthenticator", "LOGIN_ID"), loginId, QueryConstants.EQUAL);

			CommonUtil.getPersistence().delete(crit);
			EnrollmentHandler.removeRegistered(loginId, MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Every call makes a new secret through getKey. This replaces any secret already kept in the
	 * session, so a code from an earlier QR image no longer matches.
	 */
	public void load(HttpSession session, String loginName, String domainName, String objectGUID, ADSSPResourceBundle rb, JSONObject responseObject)
	{
		try
		{

			JSONObject jObject = getKey(loginName, domainName, objectGUID, rb);
			String secret = (String) jObject.get("AUTH_SECRET_KEY");
			// group the secret in blocks of four characters for display
			StringBuffer secretKey = new StringBuffer();
			// Puts a space before every fourth character, starting at index 0. For example,
			// ABCDEFGHIJKLMNOP becomes " ABCD EFGH IJKL MNOP", with a leading space.
			for (int i = 0; i < secret.length(); i++)
			{
				if (i % 4 == 0)
				{
					secretKey.append(" ");
				}
				secretKey.append(secret.charAt(i));
			}
			secret = secretKey.toString();

			// This spaced string is the exact value that validate and register later receive from
			// the session.
			session.setAttribute("MS_AUTH_SECRET_KEY", secret);
			responseObject.put("MS_AUTH_SECRET_KEY", secret);

			Random randomGenerator = new Random();
			// A random query value from 0 to 99 changes the image URL, so the browser fetches the
			// newly written QR image.
			int randomInt = randomGenerator.nextInt(100);

			responseObject.put("AUTH_QR_CODE_URI", "/images/QR/" + objectGUID + "_MS.jpg?random=" + randomInt);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	/**
	 * Always writes STATUS (success or error) and MESSAGE into responseObject and never returns a
	 * value. An empty or non-digit code gives invalid_numb; a wrong code gives invalid_code.
	 */
	public void validate(String secretKey, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		String status = "success";
		String statusMsg = "adssp.common.text.success";

		String strCode = requestObject.optString("MS_AUTH_CODE", "");
		// Checks against the server clock; any time value sent in the request is not used here.
		Long time = System.currentTimeMillis();

		if (!strCode.isEmpty())
		{
			if (!strCode.matches("[0-9]+"))
			{
				status = "error";
				statusMsg = "adssp.domain_user.enrollment.auth.invalid_numb";
			}
			else
			{
				try
				{
					// A digit-only string too long for a long throws NumberFormatException, which
					// the next catch reports as invalid_numb.
					long code = new Long(strCode);
					// A variance of 5 accepts codes up to 5 steps either way, which is 11 codes,
					// or about ±150 seconds.
					boolean isValid = MicrosoftAuthenticator.verifyCode(secretKey, code, time, 5);

					if (!isValid)
					{
						status = "error";
						statusMsg = "adssp.domain_user.enrollment.microsoft_auth.invalid_code";
					}
				}
				catch (NumberFormatException ex)
				{
					status = "error";
					statusMsg = "adssp.domain_user.enrollment.auth.invalid_numb";
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					status = "error";
					statusMsg = "adssp.domain_user.enrollment.microsoft_auth.invalid_code";
				}
			}
		}
		else
		{
			status = "error";
			statusMsg = "adssp.domain_user.enrollment.auth.invalid_numb";
		}

		responseObject.put("STATUS", status);
		responseObject.put("MESSAGE", statusMsg);

	}

	/**
	 * Inserts a row if the login has none, or else overwrites SECRET_KEY on the first row, then
	 * records the enrollment time. Failures are rethrown as RuntimeException, so
	 * doEnrollmentAction stops before its success throw.
	 */
	public void register(Long loginId, String secretKey)
	{
		String tableName = "SSPMicrosoftAuthenticator";
		Row r;
		DataObject dobj;
		Criteria crit;
		try
		{
			crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);

			dobj = CommonUtil.getPersistence().get(tableName, crit);

			if (dobj.isEmpty())
			{
				r = new Row(tableName);
				r.set("LOGIN_ID", loginId);
				r.set("SECRET_KEY", secretKey);
				dobj.addRow(r);
				CommonUtil.getPersistence().add(dobj);
			}
			else
			{
				r = dobj.getFirstRow(tableName);
				r.set("SECRET_KEY", secretKey);
				dobj.updateRow(r);
				CommonUtil.getPersistence().update(dobj);
			}
			EnrollmentHandler.register(loginId, MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, System.currentTimeMillis());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns the strings TRUE or FALSE, not a boolean. A lookup error counts as not enrolled.
	 */
	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject)
	{
		String tableName = "SSPMicrosoftAuthenticator";
		Criteria criteria;
		DataObject dataObject;
		try
		{
			criteria = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			dataObject = CommonUtil.getPersistence().get(tableName, criteria);

			if (dataObject.isEmpty())
			{
				return "FALSE";
			}

			return "TRUE";
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return "FALSE";
	}

	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		String attributeAction = requestObject.optString("ACTION");
		boolean isEdit = requestObject.optBoolean("IS_EDIT");

		// Removal needs all of: IS_EDIT, ACTION equal to REMOVE ignoring case, and a token that is
		// enrolled or has no enrollable authenticators. Any other request goes to the load or
		// verify branch.
		if ((enrollmentToken.isEnrolled() || !enrollmentToken.containsEnrollableAuths()) && isEdit && attributeAction.equalsIgnoreCase("REMOVE"))
		{
			if (remove(enrollmentToken.getLoginId()))
			{
				responseObject.put("sSTATUS", "Success");
				throw new ADSSPException("SUCCESS");
			}
			else
			{
				responseObject.put("eSTATUS", "Failure");
			}
		}
		else
		{
			// If the code, the time key or the session secret is missing, the method sends the
			// enrollment component details and a new QR code instead of checking.
			if (!requestObject.has("MS_AUTH_CODE") || !requestObject.has("time") || (session.getAttribute("MS_AUTH_SECRET_KEY") == null))
			{
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
				responseObject.put("LOAD",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).getString("VERIFICATION_ENROLL_COMPONENT"));
				responseObject.put("ICON_CLASS",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));	
				responseObject.put("AUTH_DISPLAY_NAME",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).getString("AUTHENTICATOR_DISPLAY_NAME"));
				load(session, enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getObjectGUID(), rb, responseObject);
				return;
			}
			else
			{
				JSONObject result = new JSONObject();
				// Checks the code against the session secret from load, not against any stored
				// key.
				validate((String) session.getAttribute("MS_AUTH_SECRET_KEY"), requestObject, result);

				String status = result.getString("STATUS");

				if (status.equalsIgnoreCase("SUCCESS"))
				{
					register(enrollmentToken.getLoginId(), (String) session.getAttribute("MS_AUTH_SECRET_KEY"));

					responseObject.put("sSTATUS", "SUCCESS");
					// The QR image holds the secret, so it is deleted once registration succeeds.
					File qrImg = new File(System.getProperty("server.home") + "/webapps/adssp/images/QR/" + enrollmentToken.getObjectGUID() + "_MS.jpg");
					if(qrImg.exists())
					{
						qrImg.delete();
					}
					throw new ADSSPException("REGISTRATION_SUCCESS");

				}
				else
				{
					responseObject.put("eSTATUS", result.getString("MESSAGE"));
				}
			}
		}
	}

	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception
	{

		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		// Copies LOGIN_ID from the session's MFA properties into the request, where the audit
		// helpers called below receive it.
		requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
		if (requestObject.has("MS_AUTH_CODE") && requestObject.has("time"))
		{
			// The captcha is skipped only when HIDE_CAPTCHA_MS is exactly "1". A failed captcha
			// skips checking entirely.
			if (mfaProps.optString("HIDE_CAPTCHA_MS").equals("1") || SelfServiceUtil.validateCaptcha(requestObject, responseObject))
			{
				JSONObject result = new JSONObject();
				// If no key is registered, getRegisteredKey returns null, and validate then
				// reports an invalid code.
				validate(getRegisteredKey(enrollmentToken.getLoginId()), requestObject, result);
				if (!mfaProps.optBoolean("IS_FROM_TFA")) {
					// Outside the TFA flow, every attempt is passed to enrollBlocking with its
					// success flag, whether it succeeded or failed.
					MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), result.getString("STATUS").equalsIgnoreCase("SUCCESS"), "audit.action.ms_authenticator_code", requestObject);
				}
				if (result.getString("STATUS").equalsIgnoreCase("SUCCESS"))
				{
					responseObject.put("sSTATUS",result.getString("MESSAGE"));
					throw new ADSSPException("VERIFICATION_SUCCESS");
				}
				else
				{
					String tfaAuditStatus = result.getString("MESSAGE");
					// Maps the invalid-code message to the login audit wording. Other messages are
					// logged unchanged.
					if(tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.microsoft_auth.invalid_code")) {
						tfaAuditStatus = "adssp.login.tfa.audit_invalid_verification_code";
					}
					SelfServiceUtil.addTFAFailureLog(requestObject, mfaProps.optString("OPERATION"), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "adssp.reports.audit_report.user_attempts.type_ms_auth_login", tfaAuditStatus, 0);
					if (!mfaProps.optBoolean("IS_FROM_TFA")) {
						SelfServiceUtil.addAudit(requestObject, enrollmentToken.getLoginId(), "audit.action.ms_authenticator_code",0,"adssp.audit_rep.failed_attempt.status");
					}
					responseObject.put("eSTATUS",result.getString("MESSAGE"));
				}
			}
		}
		else
		{
			responseObject.put("LOAD",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).getString("VERIFICATION_AUTH_COMPONENT"));
			responseObject.put("ICON_CLASS",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));
		}
		// Set on every path that does not throw, so the client knows whether to show a captcha.
		responseObject.put("CAPTCHA" , !mfaProps.optString("HIDE_CAPTCHA_MS").equals("1") );
	}

	/**
	 * Puts nothing into responseObject.
	 */
	@Override
	public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
	}

	/**
	 * Adds this authenticator's enrollment time for the token's login, formatted for the request's
	 * LOCALE.
	 */
	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");

		responseObject.put("ENROLLED_TIME",EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(), (Locale)requestObject.get("LOCALE"), 
				EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), 
						MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)));
	}
}
