/*
 * Integrates Duo two-factor verification into the self-service login and enrollment flows.
 * Per-policy Duo settings (integration key, secret key, API host) are read and written through
 * MFAConfigurationHandler; the secret key is decrypted on read and encrypted on write. To show the
 * Duo prompt, load checks the keys against Duo's /auth/v2/check endpoint, signs a request for the
 * user with DuoWeb and keeps the application key in the HTTP session under DUO_A_KEY. The later
 * sig_response must be verified with that same session key. Per-login enrollment is one row in
 * SSPDuoAuthenticator, and whether such a row exists decides isEnrolled.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.duosecurity.duoweb.Base64;
import com.duosecurity.duoweb.DuoWeb;
import com.duosecurity.duoweb.DuoWebException;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class DUOAuthenticator implements MultiFactAuthenticatorInterface {
	
	/**
	 * Length of each generated application key; per the error text checked in
	 * getDuoWebSignedRequest, DuoWeb rejects application keys shorter than 40 characters.
	 */
	public static final int TFA_DUOWEB_AKEY_LEN = 40;
	
	/**
	 * Resource-bundle message keys thrown as exception messages when DuoWeb.signRequest reports
	 * the matching ERR string.
	 */
	public static final String TFA_DUOWEB_ERR_USER = "adssp.login.tfa.tfa_not_configured";
	public static final String TFA_DUOWEB_ERR_IKEY = "adssp.login.tfa.duoweb_ikey_error";
	public static final String TFA_DUOWEB_ERR_SKEY = "adssp.login.tfa.duoweb_skey_error";
	public static final String TFA_DUOWEB_ERR_AKEY = "adssp.login.tfa.duoweb_akey_error";
	public static final String TFA_DUOWEB_ERR_UNKNOWN = "adssp.login.tfa.duoweb_unknown_error";
	public static final String DUO_CONFIG_TABLE = "SSPDuoConfiguration";
	
	/**
	 * JSON property names shared by the stored configuration, the request object passed to
	 * setServerProps and the objects put into responses.
	 */
	public static final String I_KEY = "I_KEY";
	public static final String S_KEY = "S_KEY";
	public static final String API_HOST_NAME = "API_HOST_NAME";
	private static final String IS_DEFAULT = "IS_DEFAULT";

	/**
	 * Any exception is only logged, so callers get an empty object if the lookup itself fails;
	 * their later getString(I_KEY) then throws a JSONException instead.
	 */
	public static JSONObject getServerProps(Long policyId)
	{
		JSONObject duoProps=new JSONObject();
		try 
		{
			duoProps=MFAConfigurationHandler.getServerProps(MFAConfigurationHandler.DUO_VERIFICATION_ID, policyId, DUO_CONFIG_TABLE);
			if(duoProps.has(S_KEY))
			{
				duoProps.put(S_KEY, CryptoUtil.decrypt(duoProps.getString(S_KEY)));
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return duoProps;
	}
	
	/**
	 * Validation runs first and throws on bad keys or an unreachable host, so nothing is stored
	 * unless Duo accepted the keys. The secret is encrypted in place inside the caller's
	 * requestObject before it is saved.
	 */
	public static boolean setServerProps(Long policyId,Long configId,JSONObject requestObject) throws Exception
	{
		isValidDuoWebKey(requestObject.getString("I_KEY"), requestObject.getString("S_KEY"), requestObject.getString("API_HOST_NAME"));
		requestObject.put("S_KEY",CryptoUtil.encrypt(requestObject.getString("S_KEY")));
		return MFAConfigurationHandler.setServerDetails(MFAConfigurationHandler.DUO_VERIFICATION_ID, policyId, configId, DUO_CONFIG_TABLE, requestObject);
	}
	
	/**
	 * Produces a fresh 40-character application key; load stores it in the session so verification
	 * can reuse it.
	 */
	public static String generateAKEYforDuo()
	{
		return StringUtil.generateUniqueCode(TFA_DUOWEB_AKEY_LEN, ResourceBundleMgr.getInstance().getBundle());		
	}
	
	/**
	 * Returns the hex HMAC-SHA1 of msg keyed by skey, or an empty string if anything fails. Both
	 * strings are turned into bytes with the platform default charset.
	 */
	public static String signHMAC(String skey, String msg)
	{
		String sig = "";
		try
		{
		   byte[] sig_bytes = hmacSha1(skey.getBytes(), msg.getBytes());
		   sig = bytes_to_hex(sig_bytes);
		}
		catch(Exception e)
		{
		   sig = "";
		}
		return sig;
	}

	/**
	 * Tries the standard JCE name first and falls back to an alternate name for providers that
	 * register HMAC-SHA1 differently. The result is always 20 bytes, which gives 40 hex
	 * characters.
	 */
	public static byte[] hmacSha1(byte[] key_bytes, byte[] text_bytes) throws NoSuchAlgorithmException, InvalidKeyException
	{
		Mac hmacSha1;
		try
		{
		   hmacSha1 = Mac.getInstance("HmacSHA1");
		}
		catch(NoSuchAlgorithmException nsae)
		{
		   hmacSha1 = Mac.getInstance("HMAC-SHA-1");
		}
		SecretKeySpec macKey = new SecretKeySpec(key_bytes, "RAW");
		hmacSha1.init(macKey);
		return hmacSha1.doFinal(text_bytes);
	}

	public static String bytes_to_hex(byte[] b)
	{
		String result = "";
		for (int i=0; i < b.length; i++)
		{
		   // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte 5
		   // gives "105" and then "05", and byte -1 masks to 0xff, giving "1ff" and then "ff".
		   result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 ); 
		}
		return result;
	}
	/**
	 * DuoWeb.signRequest reports problems by returning "ERR|..." strings rather than throwing, so
	 * the known strings are matched exactly and turned into message-key exceptions.
	 */
	public static String getDuoWebSignedRequest(String ikey,String skey,String akey,String loginName,String domainName) throws Exception
	{
		String signErr = "";
		String domainDNSName = domainName;
		// The literal "abcd" marks the dry-run call from isValidDuoWebKey; then no domain lookup
		// is done and "abcd" is used directly as the domain part.
		if(!"abcd".equals(domainDNSName))
		{
			domainDNSName = DomainUtil.getDomainData(domainName,"DOMAIN_DNS_NAME");
		}
		// Duo sees the user as "<domain DNS name>\<login name>", for example "example.com\jdoe".
		String signRequest=DuoWeb.signRequest(ikey, skey, akey, domainDNSName+"\\"+loginName);
		if("ERR|The username passed to sign_request() is invalid.".equals(signRequest))
		{
			signErr=TFA_DUOWEB_ERR_USER;
		}
		else if("ERR|The Duo integration key passed to sign_request() is invalid.".equals(signRequest))
		{
			signErr=TFA_DUOWEB_ERR_IKEY;
		}
		else if("ERR|The Duo secret key passed to sign_request() is invalid.".equals(signRequest))
		{
			signErr=TFA_DUOWEB_ERR_SKEY;
		}
		else if("ERR|The application secret key passed to sign_request() must be at least 40 characters.".equals(signRequest))
		{
			signErr=TFA_DUOWEB_ERR_AKEY;
		}
		else if("ERR|An unknown error has occurred.".equals(signRequest))
		{
			signErr = TFA_DUOWEB_ERR_UNKNOWN;
		}
		if(!"".equals(signErr))
		{
			throw new Exception(signErr);
		}
		return signRequest;
	}
	/**
	 * Returns true only when Duo answers HTTP 200. Any failure is thrown as an exception whose
	 * message is a resource-bundle key. The dry-run signing first catches malformed keys offline,
	 * before any network call.
	 */
	public static boolean isValidDuoWebKey(String ikey,String skey,String apiHostName) throws Exception
	{
		String akey=StringUtil.generateUniqueCode(TFA_DUOWEB_AKEY_LEN, ResourceBundleMgr.getInstance().getBundle());
		getDuoWebSignedRequest(ikey,skey,akey,"abcd","abcd");

		// Create authentication request
		String uri  = "/auth/v2/check";
		boolean result = false;
		int responseCode = 0;
		try
		{
			// The API host comes straight from configuration and is used for the URL, the Host
			// header and, lowercased, the signature.
			String url = "https" + "://" + apiHostName +  uri;
			URL obj = new URL(url);
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

			con.setRequestMethod("GET");
			con.setRequestProperty("Host", apiHostName);
			// Format the date in RFC 2822 style

			SimpleDateFormat RFC_2822_DATE_FORMAT = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", java.util.Locale.US);
			String date = RFC_2822_DATE_FORMAT.format(new Date());
			con.setRequestProperty("Date", date);

			// Get Authorization header
			String canonRequest = date + "\n"
					+ "GET" + "\n"
					+ apiHostName.toLowerCase() + "\n"
					+ uri + "\n";
			String sig = signHMAC(skey, canonRequest);
			String auth = ikey + ":" + sig;
			// The Authorization header is HTTP Basic, with the integration key as user name and
			// the hex signature as password.
			String header = "Basic " + Base64.encodeBytes(auth.getBytes());

			con.setRequestProperty("Authorization", header);
			// Send the request
			con.setRequestProperty("Content-Length", "35");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			responseCode = con.getResponseCode();
			if(responseCode == 200)
				result = true;

			// For error statuses HttpsURLConnection throws here, which sends control to the catch
			// blocks. At that point responseCode already holds the status they branch on.
			BufferedReader in = new BufferedReader(new InputStreamReader (con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null)
			{
				response.append(inputLine);
			}
			in.close();
		}
		catch(ConnectException ce) {
			ce.printStackTrace();
			throw new Exception("adssp.login.tfa.duoweb_connection_timed_out");
		}
		catch(UnknownHostException | FileNotFoundException unknownHost) {
			unknownHost.printStackTrace();
			throw new Exception("adssp.login.tfa.duoweb_unknown_host_exception");
		}
		catch(SocketException se) {
			se.printStackTrace();
			throw new Exception("adssp.login.tfa.duoweb_socket_exception");
		}

		catch(Exception e) {
			e.printStackTrace();
			if(responseCode == 401)
				throw new Exception("adssp.login.tfa.duoweb_invalid_key");
			if(responseCode == 503)
				throw new Exception("adssp.login.tfa.duoweb_service_unavailable");

			// A response code still at 0 means getResponseCode never returned, so no HTTP exchange
			// happened.
			if(responseCode == 0)
				throw new Exception("adssp.login.tfa.duoweb_unknown_host_exception");
			throw e;
		}

		return result;
	}
	/**
	 * Returns the user name Duo signed, or "" when sigResponse is null or a non-listed exception
	 * is swallowed; validate treats "" as failure. DuoWeb, crypto and I/O errors become a
	 * LoginException.
	 */
	public static String verifyDuoResponse(String sigResponse,String ikey,String skey,String akey) throws javax.security.auth.login.LoginException
	{
		String authUser = "";
		try {
			if(sigResponse != null)
			{
				authUser = DuoWeb.verifyResponse(ikey, skey, akey, sigResponse);
			}
		} catch (DuoWebException | NoSuchAlgorithmException |InvalidKeyException | IOException dwe) {
			dwe.printStackTrace();
			throw new LoginException(dwe.getMessage());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return authUser;
	}
	/**
	 * Deletes every enrollment row for the login ID. It returns false only when the delete throws.
	 */
	public boolean remove(Long loginId) {
		try {
			Criteria c = new Criteria(Column.getColumn("SSPDuoAuthenticator", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
			CommonUtil.getPersistenceLite().delete(c);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Works as an upsert: a first enrollment writes ENROLLED_TIME, while re-enrollment only sets
	 * MODIFIED_TIME, so the original enrollment time is kept. Failures are rethrown unchecked so
	 * the caller does not report success.
	 */
	public void register(Long loginId) {
		try {
			Long time = System.currentTimeMillis();
			Criteria c = new Criteria(Column.getColumn("SSPDuoAuthenticator", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPDuoAuthenticator", c);
			Row row = obj.getRow("SSPDuoAuthenticator", c);
			if (row == null) {
				row = new Row("SSPDuoAuthenticator");
				row.set("ENROLLED_TIME", time);
				row.set("USER_LOGIN_ID", loginId);
				obj.addRow(row);
			} else {
				row.set("MODIFIED_TIME", time);
				obj.updateRow(row);
			}
			CommonUtil.getPersistenceLite().update(obj);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	/**
	 * Fills STATUS with "success", "failure" (Duo returned no user) or "error" (an exception,
	 * including missing configuration keys), plus a MESSAGE. Callers compare STATUS
	 * case-insensitively with "SUCCESS".
	 */
	public void validate(Long policyId,String akey,String sigResponse,JSONObject responseObject) throws Exception
	{
		String status = "success";
		String message = "adssp.common.text.success";
		try
		{
			JSONObject serverSettings = getServerProps(policyId);
			String ikey = serverSettings.getString(I_KEY);
			String skey = serverSettings.getString(S_KEY);
			String authUserName = verifyDuoResponse(sigResponse, ikey, skey, akey);

			if(authUserName.length() == 0)
			{
				status = "failure";
				message = "Invalid Username";
			}
		}
		catch(Exception e){
			status = "error";
			message = e.getMessage();
			e.printStackTrace();
		}
		responseObject.put("STATUS", status);
		// Exceptions such as a NullPointerException have no message, so "Invalid Response" stands
		// in to keep MESSAGE present.
		responseObject.put("MESSAGE", (message == null) ? "Invalid Response" : message);
	}
	public void load(HttpSession session,Long policyId,String domainName,String loginName,JSONObject responseObject) throws Exception
	{
		String signErr="";
		JSONObject serverSettings = getServerProps(policyId);

		String ikey = serverSettings.getString(I_KEY);
		String skey = serverSettings.getString(S_KEY);
		// An application key already in the session is reused so that a reload signs with the same
		// key the later verification will read.
		String akey = (session.getAttribute("DUO_A_KEY") != null) ? session.getAttribute("DUO_A_KEY").toString() : generateAKEYforDuo();

		String apiHostName = serverSettings.getString(API_HOST_NAME);

		//Verify Duo Web Key Validity
		try{
			isValidDuoWebKey(ikey,skey,apiHostName);
			String signRequest =  getDuoWebSignedRequest(ikey,skey,akey,loginName,domainName);
			// The key goes into the session only after both validation and signing succeed.
			session.setAttribute("DUO_A_KEY", akey);
			responseObject.put("SIG_REQUEST", signRequest);

		}catch(Exception e){
			signErr = e.getMessage();
			// Integration-key, secret-key and application-key errors are all reported as one
			// configuration error. Connection and other errors keep their own message keys in
			// eSTATUS.
			if(TFA_DUOWEB_ERR_IKEY.equals(signErr)||TFA_DUOWEB_ERR_SKEY.equals(signErr)||TFA_DUOWEB_ERR_AKEY.equals(signErr))
			{
				signErr = "adssp.login.tfa.duoweb_invalid_config";
			}

			responseObject.put("eSTATUS", signErr);
		}
		// The API host is returned even on error, because the client-side Duo prompt needs it.
		responseObject.put(API_HOST_NAME, apiHostName);
	}


	/**
	 * Returns 0 when there is no row or the query fails; loadListViewData formats that value as it
	 * is.
	 */
	public static Long getEnrolledTime(Long loginId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("SSPDuoAuthenticator", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPDuoAuthenticator", criteria);

			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("SSPDuoAuthenticator");
				return (Long) row.get("ENROLLED_TIME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0L;
	}

	/* (non-Javadoc)
	 * @see com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface#isEnrolled(java.lang.Long, java.lang.Long, java.lang.Long, java.lang.String, java.lang.String, org.json.JSONObject)
	 */
	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName,JSONObject requestObject) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("SSPDuoAuthenticator", "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPDuoAuthenticator", criteria);
			if (dataObject.isEmpty()) {
				return "FALSE";
			}
			return "TRUE";
		} catch (Exception e) {
			e.printStackTrace();
			return "FALSE";
		}
	}

	/* (non-Javadoc)
	 * @see com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface#doEnrollmentAction(org.json.JSONObject, org.json.JSONObject)
	 */
	@Override
	public void doEnrollmentAction(JSONObject requestObject,JSONObject responseObject) throws Exception
	{
		HttpSession session=(HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken=(EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		String attributeAction =  requestObject.optString("ACTION");
		boolean isEdit = requestObject.optBoolean("IS_EDIT");
		// Removal is chosen only when IS_EDIT is true, ACTION equals "REMOVE" ignoring case, and
		// the token is either enrolled or has no enrollable authenticators. Every other
		// combination goes to enrollment or verification.
		if(((!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths())) || !isEdit || !attributeAction.equalsIgnoreCase("REMOVE"))
		{
			// A sig_response is only verified if load already put an application key in the
			// session. Otherwise the Duo prompt is loaded again.
			if(requestObject.has("sig_response") && session.getAttribute("DUO_A_KEY")!=null)
			{
				JSONObject result = new JSONObject();
				validate(enrollmentToken.getPolicyId(),(String)session.getAttribute("DUO_A_KEY"),requestObject.optString("sig_response",null),result);
				if(result.getString("STATUS").equalsIgnoreCase("SUCCESS"))
				{
					register(enrollmentToken.getLoginId());
					responseObject.put("sSTATUS", "SUCCESS");
					// Success is signalled to the caller by throwing ADSSPException after
					// responseObject has been filled, so code after this call never runs on
					// success.
					throw new ADSSPException("REGISTRATION_SUCCESS");
				}
				else
				{
					responseObject.put("eSTATUS",result.getString("MESSAGE"));
				}
			}
			else
			{
				// These entries tell the client which enrollment component, icon and display name
				// to render for Duo.
				responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.DUO_VERIFICATION_ID)).getString("VERIFICATION_ENROLL_COMPONENT"));
				responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.DUO_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));
				responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.DUO_VERIFICATION_ID)).getString("AUTHENTICATOR_DISPLAY_NAME"));
				load(session,enrollmentToken.getPolicyId(),enrollmentToken.getDomainName(),enrollmentToken.getLoginName(),responseObject);
			}
		}
		else
		{
			// The login ID removed comes from the session attribute, not from the enrollment token
			// used on the enrollment path.
			if(remove((Long) session.getAttribute("ADMP_SESSION_LOGIN_ID")))
			{
				responseObject.put("sSTATUS", "Success");
				throw new ADSSPException("SUCCESS");
			}
			else
			{
				responseObject.put("eSTATUS", "Failure");
			}	
		}
	}

	/* (non-Javadoc)
	 * @see com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface#doAuthenticate(org.json.JSONObject, org.json.JSONObject)
	 */
	@Override
	public void doAuthenticate(JSONObject requestObject,JSONObject responseObject) throws Exception
	{
		HttpSession session=(HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken=(EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps=(JSONObject) session.getAttribute("MFA_PROPS");
		
		// The login ID from the session's MFA properties is copied into the request, where optLong
		// gives 0 if it is absent, for the failure log below.
		requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
		if(requestObject.has("sig_response"))
		{
			JSONObject result = new JSONObject();
			// Unlike the enrollment path, the sig_response here is URL-decoded before it is
			// verified. The application key is read from the session without a null check, so a
			// missing key fails inside validate and is reported as an error status.
			validate(enrollmentToken.getPolicyId(),(String)session.getAttribute("DUO_A_KEY"),StringUtil.decodeURIComponent(requestObject.optString("sig_response",null)),result);

			if(result.getString("STATUS").equalsIgnoreCase("SUCCESS"))
			{
				responseObject.put("sSTATUS", result.getString("MESSAGE"));
				throw new ADSSPException("VERIFICATION_SUCCESS");
			}
			else
			{
				// Failed verifications are written to the audit log with the Duo login type and
				// validate's message.
				SelfServiceUtil.addTFAFailureLog(requestObject, mfaProps.optString("OPERATION"), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), "adssp.reports.audit_report.user_attempts.type_duoweb_login_text", result.getString("MESSAGE"),0);
				responseObject.put("eSTATUS",result.getString("MESSAGE"));
			}
		}
		else
		{
			load(session,enrollmentToken.getPolicyId(),enrollmentToken.getDomainName(),enrollmentToken.getLoginName(),responseObject);
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.DUO_VERIFICATION_ID)).getString("VERIFICATION_AUTH_COMPONENT"));
			responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.DUO_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));
			// Records Duo as the current authenticator in the MFA properties object fetched from
			// the session.
			mfaProps.put("CURR_AUTH_ID", MFAConfigurationHandler.DUO_VERIFICATION_ID);
		}

	}

	/* (non-Javadoc)
	 * @see com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface#getConfiguration(java.lang.Long, java.lang.Long, org.json.JSONObject, org.json.JSONObject)
	 */
	@Override
	public void getConfiguration(Long authId, Long policyId,JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		// The decrypted secret key is replaced with an empty string before the configuration goes
		// into the response.
		responseObject.put("DUO_PROPS",getServerProps(policyId).put(S_KEY, ""));
	}

	/* (non-Javadoc)
	 * @see com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface#loadListViewData(org.json.JSONObject, org.json.JSONObject)
	 */
	@Override
	public void loadListViewData(JSONObject requestObject,JSONObject responseObject) throws Exception
	{
		HttpSession session=(HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken=(EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");

		// The enrollment time is formatted for the user's time zone and the request locale; a user
		// with no enrollment row gets the formatting of 0.
		responseObject.put("ENROLLED_TIME", TimeZoneUtil.getTimeInCustomFormat(getEnrolledTime(enrollmentToken.getLoginId()),enrollmentToken.getLoginId(),(Locale) requestObject.get("LOCALE")));

	}



}
