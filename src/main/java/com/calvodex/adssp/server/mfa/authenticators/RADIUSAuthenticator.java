/*
 * Connects the multi-factor flow to a RADIUS server. Each policy's server settings are saved and
 * read through MFAConfigurationHandler, and each password check sends an access request and turns
 * the reply code into a status or a message key. The first request of an enrollment or
 * verification calls load, which builds the RADIUS user name from a configured %token% pattern and
 * the user's domain and login name, then keeps it in the HTTP session. A later request carrying
 * radiusPassword reads that name back and goes through validate, then radiusAuthenticate, then
 * radiusAuth. Saving settings first probes the server with made-up credentials, and a successful
 * enrollment or verification is signalled by throwing ADSSPException after the response has been
 * filled.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;
import com.theorem.radius3.Attribute;
import com.theorem.radius3.AttributeList;
import com.theorem.radius3.ClientReceiveException;
import com.theorem.radius3.ClientSendException;
import com.theorem.radius3.RADIUSClient;
import com.theorem.radius3.RADIUSEncrypt;
import com.theorem.radius3.RADIUSException;
import com.theorem.radius3.dictionary.DefaultDictionary;
import com.theorem.radius3.radutil.Util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static methods hold the RADIUS exchange and the settings handling. Instance methods implement
 * the authenticator interface and pass state between requests through the session attributes
 * ENROLLMENT_TOKEN, MFA_PROPS and radiusUserName.
 */
public class RADIUSAuthenticator implements MultiFactAuthenticatorInterface
{
	private static Logger logger = Logger.getLogger(RADIUSAuthenticator.class.getName());
	/**
	 * These local failure codes are negative, so they cannot collide with the RADIUS reply codes
	 * radiusAuth returns, which are zero or above; isValidRadiusServer relies on that split when
	 * it tests result >= 0.
	 */
	public static final int SEND_FAILED = -1;
	public static final int RECEIVE_FAILED = -2;
	public static final int UNKNOWN_RADIUS_HOST = -3;
	public static final int UNKNOWN_EXCEPTION = -4;
	public static final String RADIUS_TABLE_NAME = "SSPRadiusConfiguration";
	/**
	 * getServerProps parses these JSON array texts into option lists, and getConfiguration takes
	 * index 0 of the protocol and timeout lists as defaults for a new server, so reordering them
	 * changes those defaults.
	 */
	public static final String SUPPORTED_SERVER_PROTOCOL ="[\"PAP\",\"CHAP\",\"MSCHAP\",\"MSCHAP2\"]";
	public static final String SUPPORTED_AUTH_RETRIES ="[\"1\",\"2\",\"5\"]";
	public static final String SUPPORTED_TIME_OUT ="[\"5\",\"10\",\"15\",\"20\"]";
	/**
	 * The value and label arrays match by index, so a token's label sits at the same position and
	 * the two must be kept in step; %% is the empty token, labelled EMPTY, which getConfiguration
	 * shows as "". The suffix uses this same list as the prefix.
	 */
	public static final String SUPPORTED_RADIUS_USER_PREFIX_SUFIX ="[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\"]";
	public static final String SUPPORTED_RADIUS_USER_PREFIX_SUFIX_LABEL ="[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\"]";
	/**
	 * The Java escapes stack on top of the JSON escapes: the source text "%\\\\%" becomes the JSON
	 * text "%\\%", which parses to the three characters %\%, the literal that getRadiusUserName
	 * turns into a single backslash.
	 */
	public static final String SUPPORTED_RADIUS_USER_INFIX ="[\"%\\\\%\",\"%@%\",\"%%\"]";
	public static final String SUPPORTED_RADIUS_USER_INFIX_LABEL ="[\"\\\\\",\"@\",\"EMPTY\"]";
	/**
	 * These keys name fields of the stored settings object; radiusAuth reads the same names
	 * through string literals, so renaming a constant here does not change what radiusAuth reads.
	 */
	private static final String SERVER_NAME = "SERVER_NAME";
	private static final String SERVER_PORT = "SERVER_PORT";
	private static final String SERVER_PROTOCOL = "SERVER_PROTOCOL";
	private static final String SERVER_SECRET = "SERVER_SECRET";
	private static final String RADIUS_USER_NAME = "RADIUS_USER_NAME";
	private static final String TIME_OUT = "TIME_OUT";
	private static final String AUTH_RETRIES = "AUTH_RETRIES";
	private static final String IS_DEFAULT = "IS_DEFAULT";
	
	/**
	 * Settings are saved only after a live probe; the specific error keys thrown by
	 * isValidRadiusServer propagate unchanged, and the generic invalid-server key is thrown only
	 * when the probe returns false without one, for example on UNKNOWN_EXCEPTION.
	 */
	public static boolean setServerProps(Long policyId,Long configId, JSONObject requestObject) throws Exception
	{
		if(isValidRadiusServer(requestObject))
		{
			return MFAConfigurationHandler.setServerDetails(MFAConfigurationHandler.RADIUS_VERIFICATION_ID, policyId,configId,RADIUS_TABLE_NAME, requestObject);
		}
		else
		{
			throw new Exception("adssp.admin.tfa.radius_server_invalid");
		}
	}
	
	/**
	 * Any exception is printed and swallowed, so callers get whatever was built so far (an empty
	 * object if the load itself failed) and must cope with missing keys.
	 */
	public static JSONObject getServerProps(Long policyId)
	{
		JSONObject radiusProps = new JSONObject();
		try
		{
			radiusProps=MFAConfigurationHandler.getServerProps(MFAConfigurationHandler.RADIUS_VERIFICATION_ID,policyId, RADIUS_TABLE_NAME);
			radiusProps.put("SUPPORTED_SERVER_PROTOCOL", new JSONArray(SUPPORTED_SERVER_PROTOCOL));
			radiusProps.put("SUPPORTED_AUTH_RETRIES", new JSONArray(SUPPORTED_AUTH_RETRIES));
			radiusProps.put("SUPPORTED_TIME_OUT", new JSONArray(SUPPORTED_TIME_OUT));
			radiusProps.put("SUPPORTED_RADIUS_USER_PREFIX_SUFIX", new JSONArray(SUPPORTED_RADIUS_USER_PREFIX_SUFIX));
			radiusProps.put("SUPPORTED_RADIUS_USER_PREFIX_SUFIX_LABEL", new JSONArray(SUPPORTED_RADIUS_USER_PREFIX_SUFIX_LABEL));
			radiusProps.put("SUPPORTED_RADIUS_USER_INFIX", new JSONArray(SUPPORTED_RADIUS_USER_INFIX));
			radiusProps.put("SUPPORTED_RADIUS_USER_INFIX_LABEL", new JSONArray(SUPPORTED_RADIUS_USER_INFIX_LABEL));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return radiusProps;
	}
	
	/**
	 * Builds the name sent to RADIUS from the RADIUS_USER_NAME pattern. Example: pattern
	 * %domainFlatName%%\%%userName% with flat name CORP and login JDoe becomes corp%\%%userName%,
	 * then corp%\%jdoe, then corp\jdoe. On any exception the partial result, possibly "", is
	 * returned.
	 */
	private static String getRadiusUserName(JSONObject serverProps,String domainName,String loginName)
	{
		String radiusUserName = "";
		try
		{
			String radiusUserPattern = serverProps.getString(RADIUS_USER_NAME);
			// The test is case-insensitive so it matches the caps token too, whose lower-cased
			// form also ends in domaindnsname%. Only one domain branch runs, DNS before flat, so a
			// pattern holding both kinds of domain token keeps the flat one unreplaced.
			if(radiusUserPattern.toLowerCase().contains("domainDNSName%".toLowerCase()))
			{
				domainName = DomainHandler.getDomainData("DOMAIN_NAME",domainName,"DOMAIN_DNS_NAME");
				// When the plain token is present only it is replaced, so a pattern holding both
				// the plain and caps forms keeps the caps one.
				radiusUserName = radiusUserPattern.contains("%domainDNSName%")?radiusUserPattern.replace("%domainDNSName%", domainName.toLowerCase()):radiusUserPattern.replace("%capsDomainDNSName%", domainName.toUpperCase());
			}
			else if(radiusUserPattern.toLowerCase().contains("domainFlatName%".toLowerCase()))
			{
				domainName = DomainHandler.getDomainData("DOMAIN_NAME",domainName,"DOMAIN_FLAT_NAME");
				radiusUserName = radiusUserPattern.contains("%domainFlatName%")?radiusUserPattern.replace("%domainFlatName%", domainName.toLowerCase()):radiusUserPattern.replace("%capsDomainFlatName%", domainName.toUpperCase());
			}else
			{
				radiusUserName = radiusUserPattern;
			}
			// Unlike the domain step, both user-name forms are replaced in turn, so a pattern may
			// hold both.
			if(radiusUserName.toLowerCase().contains("userName%".toLowerCase()))
			{
				radiusUserName = radiusUserName.replace("%userName%", loginName.toLowerCase());
				radiusUserName = radiusUserName.replace("%capsUserName%", loginName.toUpperCase());
			}
			
            // Separator tokens are replaced last. Removing %% must come after the named tokens,
            // because adjacent tokens such as %domainFlatName%%userName% contain %% at their join
            // and would be broken if it went first.
            radiusUserName=radiusUserName.replace("%\\%","\\");
            radiusUserName=radiusUserName.replace("%@%","@");
            radiusUserName=radiusUserName.replace("%%","");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return radiusUserName;
	}
	
	/**
	 * Any reply code counts as valid, including a reject (3) or a bad packet (0), because it shows
	 * the server answered; UNKNOWN_EXCEPTION gives false. The finally block turns unknown host,
	 * send failure and receive failure into exceptions carrying message keys, and a throw there
	 * replaces the return value.
	 */
	public static boolean isValidRadiusServer(JSONObject requestObject) throws Exception
	{
		boolean result = false;
		int intResult = 0;
		// Probe the server with throwaway credentials; any RADIUS reply means it is reachable
		String tempUserName = "tespADSSP";
		String tempPassword = System.currentTimeMillis() + "pass";
		try 
		{
			intResult = radiusAuth(tempUserName, tempPassword, requestObject);
			result = (intResult >= 0);
		}
		catch(Exception e)
		{
			result = false;
			e.printStackTrace();
		}
		finally
		{
			if(intResult == UNKNOWN_RADIUS_HOST)
			{
				throw new Exception("adssp.login.radius.error.unknown_host");
			} else if(intResult == SEND_FAILED)
			{
				throw new Exception("adssp.login.radius.error.authentication_submit_failed");
			} else if(intResult == RECEIVE_FAILED)
			{
				throw new Exception("adssp.login.radius.error.authentication_failed_no_respone");
			}
		}
		return result;
	}

	/**
	 * Only an accept (2) returns true. Reject, challenge, bad packet and the negative failure
	 * codes set errorMsg, which the finally block throws as a LoginException whose message is the
	 * key, replacing the return. Codes the switch does not list return false without an exception.
	 * loginName is sent as given, so callers pass the already derived RADIUS name.
	 */
	public static boolean radiusAuthenticate(String loginName,String password, JSONObject serverProps) throws Exception
	{
		String errorMsg =null;
		String radiusServer = null;
		String radiusSecret="";
		String radiusPort="";
		String retries = "";
		String authType="";
		boolean status = false;
		String timeOut = "";
		String radiusUserName = loginName;
		JSONObject mfaAuthstatus = null;
		JSONObject configurationDetails = null;
		try
		{
			configurationDetails = serverProps;
			configurationDetails.optString(RADIUS_USER_NAME);
			int result = radiusAuth(radiusUserName, password, configurationDetails);
			switch (result)
			{
			case RECEIVE_FAILED:
				logger.log(Level.SEVERE, "RADIUS Authentication Failed");
				errorMsg = "adssp.login.radius.error.authentication_failed_no_respone";
				break;

			case SEND_FAILED:
				logger.log(Level.SEVERE,  "RADIUS Authentication Failed");
				errorMsg = "adssp.login.radius.error.authentication_submit_failed";
				break;

			case UNKNOWN_RADIUS_HOST:
				logger.log(Level.SEVERE, "Unknown RADIUS Host Server");
				errorMsg = "adssp.login.radius.error.unknown_host";
				break;

			case 11: // access challenged
				logger.log(Level.SEVERE, "Access was challenged. Can't handle this yet.");
				errorMsg = "adssp.login.radius.error.access_challenged";
				break;

			case 2: // access accepted
				logger.log(Level.SEVERE,"Authenticated");
				status = true;
				break;

			case 3: // access rejected
				logger.log(Level.SEVERE,"Invalid RADIUS Password");
				errorMsg = "adssp.login.radius.error.invalid_pwd";
				break;

			case 0: // bad packet
				logger.log(Level.SEVERE,"Received bad packet");
				errorMsg = "adssp.login.radius.error.bad_packet";
				break;

			case UNKNOWN_EXCEPTION:
				logger.log(Level.SEVERE, "RADIUS Authentication Failed");
				errorMsg = "adssp.login.radius.error.authentication_failed";
				break;
			default:
			}
		}
		catch (Exception e)
		{
			// Only the message of the caught exception is kept in the LoginException.
			logger.log(Level.INFO, "Radius failed: ", e);			
			throw new LoginException(e.getMessage());
		}
		finally
		{
			if (errorMsg != null)
			{
				throw new LoginException(errorMsg);
			}
		}
		return status;
	}

	/**
	 * Each attempt builds a fresh client and sends one access request; the method returns the last
	 * reply code or a negative failure code. Missing settings fall back to port 1812, one attempt,
	 * PAP and a 5 second timeout. result starts at 3, so a zero or negative AUTH_RETRIES skips the
	 * loop and reports a reject, and so does an unknown SERVER_PROTOCOL on the first attempt.
	 */
	public static int radiusAuth(String name, String password, JSONObject serverProps)
	{
		boolean done = false;
		RADIUSClient radiusClient = null;
		int result = 3;
		String radiusServer =serverProps.optString("SERVER_NAME");
		String radiusSecret=(serverProps.optString("SERVER_SECRET", "testing123"));
		int port  = serverProps.optInt("SERVER_PORT", 1812);
		int retries = serverProps.optInt("AUTH_RETRIES", 1);
		String authType=serverProps.optString("SERVER_PROTOCOL", "PAP");
		String timeout=serverProps.optString("TIME_OUT", "5");
		// done is set by an accept, a reject or an unknown host. Send, receive and other failures,
		// a challenge (11) and a bad packet (0) leave it false and trigger another try, and the
		// last attempt's code is returned; for example, AUTH_RETRIES 2 with two receive timeouts
		// returns RECEIVE_FAILED.
		for (int attempt = 0; (attempt < retries) && !done; attempt++)
		{
			try
			{
				if (timeout == null)
				{
					radiusClient = new RADIUSClient(radiusServer, port, radiusSecret);
				}
				else
				{
					// TIME_OUT is stored in seconds and the client takes milliseconds, so "5"
					// becomes 5000. A non-numeric value throws NumberFormatException, which the
					// catch below records as UNKNOWN_EXCEPTION.
					radiusClient = new RADIUSClient(radiusServer, port, radiusSecret, Integer.parseInt(timeout) * 1000);
				}
				radiusClient.addDictionary(new DefaultDictionary());
				radiusClient.setDebug(false);
				logger.log(Level.FINEST, "\n---------------------------- Authentication (" + authType + ")----------------------------");
				logger.log(Level.INFO, "Authenticating: " + name);
				AttributeList aList = new AttributeList();
				// Adding the NAS attributes is best-effort: if resolving the local host fails, the
				// exception is logged and the request goes on without the attributes not yet
				// added, including the port.
				try
				{
					InetAddress ourIP = null;
					String clientId = "localhost";
					InetAddress clientAddress = null;
					clientAddress = InetAddress.getLocalHost();
					if (clientAddress != null)
					{
						clientId = clientAddress.getCanonicalHostName();
						aList.addAttribute(32, clientId);// NAS identifier
						ourIP = InetAddress.getByName(clientId);
						aList.addAttribute(4, ourIP);// IP address
					}
					aList.addAttribute(5, 1);// Port number
					logger.log(Level.INFO, "NAS_IP_Address  enabled ");
				}
				catch (Exception ex)
				{
					logger.log(Level.INFO, "Exception while adding NAS_IP_Address ", ex);
				}
				aList.addAttribute(80);// Message authenticator
				logger.log(Level.INFO, "Mesage Authenticator enabled ");
				if (authType.equals("PAP"))
				{
					byte[] arrByte = name.getBytes();
					Attribute attribute = new Attribute(1, arrByte);
					aList.addAttribute(attribute);// User name
					arrByte = password.getBytes();
					// The PAP password is hidden using the shared secret and this client's request
					// authenticator, so it must be encrypted after the client is built and sent by
					// that same client.
					byte[] encryptedByte = RADIUSEncrypt.encrypt(arrByte, radiusClient.getSecret(), radiusClient.getRequestAuthenticator());
					attribute = new Attribute(2, encryptedByte);
					aList.addAttribute(attribute);// Password
					logger.log(Level.FINEST, "User name is=" + name + " alist is=" + aList);
					result = radiusClient.authenticate(aList);
					AttributeList responseList = radiusClient.getAttributes();
					logger.log(Level.FINEST, "User name is=" + responseList);
				}
				else if (authType.equals("CHAP"))
				{
					aList.addAttribute(1, name.getBytes());// User name
					result = radiusClient.authenticate(password.getBytes(), aList);
				}
				else if (authType.equals("MSCHAP"))
				{
					aList.addAttribute(1, Util.toUTF8(name));// User name
					try
					{
						// The password's bytes in the platform default charset are reread as
						// ISO-8859-1 characters and then encoded as UTF-8 before the MS-CHAP
						// response is built. If building fails, the error is logged and the
						// request is still sent without that response.
						radiusClient.createMSCHAP(Util.toUTF8(new String(password.getBytes(), "ISO-8859-1")), aList); // password
					}
					catch (RADIUSException re)
					{
						logger.log(Level.INFO, "Can't access the DES encoding algorithm -:", re);
					}
					result = radiusClient.authenticate(aList);
				}
				else if (authType.equals("MSCHAP2"))
				{
					aList.addAttribute(1, Util.toUTF8(name));// User name
					try
					{
						// MS-CHAPv2 also takes the user name bytes, and the password goes through
						// the same conversions as above.
						radiusClient.createMSCHAP2(RADIUSClient.getBytes(name),Util.toUTF8(new String(password.getBytes(), "ISO-8859-1")), aList); // password
					}
					catch (RADIUSException re)
					{
						logger.log(Level.INFO, "Can't access the DES encoding algorithm -:", re);
					}
					result = radiusClient.authenticate(aList);
				}
				else
				{
					logger.log(Level.INFO, "Unknown authentication type: " + authType);
				}
				// accepted or rejected: the server answered, no retry needed
				if (result == 2	|| result == 3	)
				{
					done = true;
				}
			}
			catch (UnknownHostException ex)
			{
				// An unknown host ends the loop at once, since another attempt would resolve the
				// same name.
				logger.log(Level.INFO, "Unknown RADIUS Host Server", ex);
				result = UNKNOWN_RADIUS_HOST;
				done = true;
			}
			catch (ClientReceiveException ex)
			{
				logger.log(Level.INFO, "Radius authentication failed (ClientReceiveException) : ", ex);
				result = RECEIVE_FAILED;
			}
			catch (ClientSendException ex)
			{
				logger.log(Level.INFO, "Radius authentication failed (ClientSendException) : ", ex);
				result = SEND_FAILED;
			}
			catch (Exception ex)
			{
				logger.log(Level.INFO, "Radius authentication failed (Unknown Exception): ", ex);
				result = UNKNOWN_EXCEPTION;
			}
			finally
			{
				// Each attempt closes its own client, including after a failure, because the next
				// pass builds a new one.
				if (radiusClient != null)
				{
					radiusClient.close();
				}
			}
		}
		return result;
	}
	/**
	 * Turns the boolean check into STATUS (success or failure) and MESSAGE (a message key). On an
	 * error the LoginException's message, such as adssp.login.radius.error.invalid_pwd, becomes
	 * MESSAGE while STATUS stays failure; doAuthenticate uses this to tell a wrong password from
	 * other errors.
	 */
	public static JSONObject radiusAuthenticate(Long policyId,String radiusUserName,String radiusPassword) throws Exception
	{
		JSONObject result = new JSONObject();
		String status = "failure";
		String message = "adssp.common.text.failure";
		try
		{
			if(radiusAuthenticate(radiusUserName, radiusPassword, (RADIUSAuthenticator.getServerProps(policyId)) ))
			{
				status = "success";
				message = "adssp.common.text.success";
			}
		}
		catch(Exception e)
		{
			message = e.getMessage();
			e.printStackTrace();
		}
		result.put("STATUS",status);
		result.put("MESSAGE",message);
		return result;
	}

	/**
	 * The RADIUS name is derived once when the form is shown and stored in the session, and
	 * validate reads it from there, so a password request must follow a load in the same session.
	 */
	public void load(HttpSession session,Long policyId,String domainName,String loginName,JSONObject responseObject) throws Exception
	{
		JSONObject radiusServerPorps = getServerProps(policyId);
		String radiusUserName = getRadiusUserName(radiusServerPorps, domainName, loginName);
		session.setAttribute("radiusUserName", radiusUserName);
		responseObject.put("RADIUS_USER_NAME", radiusUserName);
	}
	
	public void register(Long loginId) throws Exception
	{
		// The current time is stored as the enrollment time, which loadListViewData later formats
		// and shows.
		EnrollmentHandler.register(loginId, MFAConfigurationHandler.RADIUS_VERIFICATION_ID, System.currentTimeMillis());
	}
	
	/**
	 * A failed removal returns false instead of throwing, so doEnrollmentAction can report
	 * Failure.
	 */
	public boolean remove(Long loginId) throws Exception
	{
		try
		{
			EnrollmentHandler.removeRegistered(loginId, MFAConfigurationHandler.RADIUS_VERIFICATION_ID);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * STATUS is error, with the exception's message, when something outside the RADIUS check
	 * fails, such as a missing session; a rejected password yields failure instead.
	 */
	public void validate(Long policyId,JSONObject requestObject,JSONObject responseObject) throws Exception 
	{
		String status;
		String message;
		try 
		{
			HttpSession session = (HttpSession)requestObject.opt("SESSION");
			String userName = (String)session.getAttribute("radiusUserName");
			String radiusPassword = requestObject.optString("radiusPassword");
			JSONObject tmpObject = radiusAuthenticate(policyId,userName,radiusPassword);
			status = tmpObject.getString("STATUS");
			message = tmpObject.getString("MESSAGE");
		} 
		catch (Exception e) 
		{
			status = "error";
			message = e.getMessage();
			e.printStackTrace();
		}
		
		responseObject.put("STATUS", status);
		responseObject.put("MESSAGE", message);
	}

	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject) 
	{
		// Every user counts as enrolled for this authenticator, whatever the arguments.
		return "TRUE";
	}

	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception 
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN"); 
		String attributeAction = requestObject.optString("ACTION");
		boolean isEdit = requestObject.optBoolean("IS_EDIT");
		
		// The remove branch runs only when all three hold: the user is already enrolled or the
		// token has no enrollable authenticators, IS_EDIT is true, and ACTION is REMOVE. Every
		// other request takes the enroll path.
		if((!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths()) || 
				!isEdit || !attributeAction.equalsIgnoreCase("REMOVE"))
		{
			// A request with a password and a name already stored by load is an enrollment
			// attempt; otherwise the form is loaded, which also stores the name for the next
			// request.
			if(requestObject.has("radiusPassword") && ((String)session.getAttribute("radiusUserName")) != null)
			{
				JSONObject result = new JSONObject(); 
				validate(enrollmentToken.getPolicyId(), requestObject, result);
				if(result.getString("STATUS").equalsIgnoreCase("SUCCESS"))
				{
					register(enrollmentToken.getLoginId());
					responseObject.put("sSTATUS", "SUCCESS");
					// Success is reported by throwing after sSTATUS is set, so nothing after this
					// point runs when enrollment succeeds.
					throw new ADSSPException("REGISTRATION_SUCCESS");
				}
				else
				{
					responseObject.put("eSTATUS", result.getString("MESSAGE"));
				}
			}
			else
			{
				// LOAD names the enrollment component; ICON_CLASS and AUTH_DISPLAY_NAME are read
				// from the same authenticator entry.
				responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RADIUS_VERIFICATION_ID)).getString("VERIFICATION_ENROLL_COMPONENT"));
				load(session, enrollmentToken.getPolicyId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), responseObject);
	    		responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RADIUS_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));
	    		responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RADIUS_VERIFICATION_ID)).getString("AUTHENTICATOR_DISPLAY_NAME"));
			}
		}
		else
		{
			if(remove(enrollmentToken.getLoginId()))
			{
				responseObject.put("sSTATUS", "Success");
	    		// As with enrollment, a successful removal is reported by throwing once sSTATUS is
	    		// set.
	    		throw new ADSSPException("SUCCESS");
			}
			else
			{
				responseObject.put("eSTATUS","Failure");
			}
		}
	}
	
	/**
	 * This is the verification counterpart of doEnrollmentAction. Without a password or a stored
	 * name the form is loaded. With both, the captcha is checked unless HIDE_CAPTCHA_RADIUS is
	 * "1", and then the password. Success is passed to MFAUtil.enrollBlocking unless IS_FROM_TFA
	 * is set, and is signalled by throwing VERIFICATION_SUCCESS.
	 */
	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception 
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN"); 
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS"); 
		if(requestObject.has("radiusPassword") && ((String)session.getAttribute("radiusUserName")) != null)
		{
			if(mfaProps.optString("HIDE_CAPTCHA_RADIUS").equals("1") || SelfServiceUtil.validateCaptcha(requestObject, responseObject))
			{
				JSONObject result = new JSONObject(); 
				validate(enrollmentToken.getPolicyId(), requestObject, result);
				if(result.getString("STATUS").equalsIgnoreCase("SUCCESS"))
				{
					if(!mfaProps.optBoolean("IS_FROM_TFA"))
					{
						MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), true, "audit.action.radius_authentication",requestObject);
					}
					responseObject.put("sSTATUS", result.getString("MESSAGE"));
					throw new ADSSPException("VERIFICATION_SUCCESS");
				}
				else
				{
					// Failure bookkeeping happens only for a rejected password. Unreachable hosts,
					// timeouts and other errors just return their key in eSTATUS, and they reach
					// neither enrollBlocking nor the failure log.
					if("adssp.login.radius.error.invalid_pwd".equals(result.optString("MESSAGE")))
					{
						if(!mfaProps.optBoolean("IS_FROM_TFA"))
						{
							// The success argument here is always false, because this branch is
							// reached only when STATUS is not success.
							JSONObject prop = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), result.getString("STATUS").equalsIgnoreCase("SUCCESS"), "audit.action.radius_authentication",requestObject);
							if(prop.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked"))
							{
								// Once the account is reported blocked, the stored name is
								// dropped, so the next request fails the radiusPassword check
								// above and reloads the form instead of trying another password.
								session.removeAttribute("radiusUserName");
							}
						}
						SelfServiceUtil.addTFAFailureLog(requestObject, mfaProps.optString("OPERATION"),enrollmentToken.getLoginName(),enrollmentToken.getDomainName(), "adssp.reports.audit_report.user_attempts.type_radius_login_text", result.getString("MESSAGE"), 0);
						if(!mfaProps.optBoolean("IS_FROM_TFA"))
						{
							SelfServiceUtil.addAudit(requestObject, enrollmentToken.getLoginId(), "audit.action.radius_authentication", 0, result.optString("MESSAGE"));
						}
					}
					responseObject.put("eSTATUS", result.getString("MESSAGE"));
				}
			}
		}else
		{
			load(session, enrollmentToken.getPolicyId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), responseObject);
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RADIUS_VERIFICATION_ID)).getString("VERIFICATION_AUTH_COMPONENT"));
			responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.RADIUS_VERIFICATION_ID)).getString("AUTHENTICATOR_ICON_CLASS"));
		}
		// This line is reached only when verification did not succeed, since success throws; the
		// client shows a captcha unless HIDE_CAPTCHA_RADIUS is "1".
		responseObject.put("CAPTCHA", !mfaProps.optString("HIDE_CAPTCHA_RADIUS").equals("1"));
	}

	/**
	 * Prepares settings for the editor. It either splits the saved user-name pattern back into
	 * prefix, infix and suffix tokens with display labels, or fills defaults when no server is
	 * configured, and then blanks the secret.
	 */
	@Override
	public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception 
	{
		JSONObject radiusProps = getServerProps(policyId);
		if(radiusProps.has(RADIUS_USER_NAME))
		{
			String radiusUserName =radiusProps.optString(RADIUS_USER_NAME);
		    // The lazy regex takes %...% tokens from left to right, each search starting after the
		    // previous match. Example: %domainFlatName%%\%%userName% yields %domainFlatName%, %\%
		    // and %userName%, and the empty token %% matches as itself. A token not found falls
		    // back to %domainFlatName%, %\% or %userName%.
		    Pattern pattern = Pattern.compile("%(.*?)%");
		    Matcher match = pattern.matcher(radiusUserName);
		    String preFix= match.find()?match.group(0):"%domainFlatName%";
		    String inFix =match.find()?match.group(0):"%\\%";
		    String suFix =match.find()?match.group(0):"%userName%";
		    radiusProps.put("RADIUS_PREFIX",preFix);
		    radiusProps.put("RADIUS_INFIX",inFix);
		    radiusProps.put("RADIUS_SUFIX",suFix);
		    List radiusPrefixes =  CommonUtil.jsonArrayToArrayList(new JSONArray(RADIUSAuthenticator.SUPPORTED_RADIUS_USER_PREFIX_SUFIX));
		    List radiusInfixes  =  CommonUtil.jsonArrayToArrayList(new JSONArray(RADIUSAuthenticator.SUPPORTED_RADIUS_USER_INFIX));
		    if(radiusPrefixes.contains(preFix))
		    {
		    	// A label is found by the token's index in the value list, and EMPTY is turned
		    	// into "" so the editor shows no text for the %% token.
		    	radiusProps.put("RADIUS_PREFIX_DISPLAY_VALUE", new JSONArray(RADIUSAuthenticator.SUPPORTED_RADIUS_USER_PREFIX_SUFIX_LABEL).optString(radiusPrefixes.indexOf(preFix)));
		    	if(radiusProps.optString("RADIUS_PREFIX_DISPLAY_VALUE").equalsIgnoreCase("EMPTY"))
		    	{
		    		radiusProps.put("RADIUS_PREFIX_DISPLAY_VALUE", "");
		    	}
		    }
		    if(radiusPrefixes.contains(suFix))
		    {
		    	// The suffix shares the prefix token list, so its label is looked up in the prefix
		    	// labels.
		    	radiusProps.put("RADIUS_SUFFIX_DISPLAY_VALUE", new JSONArray(RADIUSAuthenticator.SUPPORTED_RADIUS_USER_PREFIX_SUFIX_LABEL).optString(radiusPrefixes.indexOf(suFix)));
		    	if(radiusProps.optString("RADIUS_SUFFIX_DISPLAY_VALUE").equalsIgnoreCase("EMPTY"))
		    	{
		    		radiusProps.put("RADIUS_SUFFIX_DISPLAY_VALUE", "");
		    	}
		    }
		    if(radiusInfixes.contains(inFix))
		    {
		    	radiusProps.put("RADIUS_INFIX_DISPLAY_VALUE", new JSONArray(RADIUSAuthenticator.SUPPORTED_RADIUS_USER_INFIX_LABEL).optString(radiusInfixes.indexOf(inFix)));
		    	if(radiusProps.optString("RADIUS_INFIX_DISPLAY_VALUE").equalsIgnoreCase("EMPTY"))
		    	{
		    		radiusProps.put("RADIUS_INFIX_DISPLAY_VALUE", "");
		    	}
		    }
		}else if(!radiusProps.has(SERVER_NAME))
		{
			// With no server configured yet, the first entry of each supported list is offered as
			// the default, except the suffix, which defaults to the user name.
			radiusProps.put("SERVER_PROTOCOL", new JSONArray(SUPPORTED_SERVER_PROTOCOL).get(0));
			radiusProps.put("TIME_OUT", new JSONArray(SUPPORTED_TIME_OUT).get(0));
			radiusProps.put("RADIUS_PREFIX", new JSONArray(SUPPORTED_RADIUS_USER_PREFIX_SUFIX).get(0));
			radiusProps.put("RADIUS_INFIX", new JSONArray(SUPPORTED_RADIUS_USER_INFIX).get(0));
			radiusProps.put("RADIUS_SUFIX", "%userName%");
		}
		// The stored secret is blanked in the object sent back, so this response does not carry
		// it.
		radiusProps.put(SERVER_SECRET,"");
		responseObject.put("RADIUS_PROPS", radiusProps);
	}

	/**
	 * Shows when the user enrolled and which RADIUS name their login maps to, using the same
	 * derivation as load but without storing the name in the session.
	 */
	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception 
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN"); 
		responseObject.put("ENROLLED_TIME", EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(), (Locale)requestObject.get("LOCALE"), EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.RADIUS_VERIFICATION_ID)));
		JSONObject radiusServerPorps = getServerProps(enrollmentToken.getPolicyId());
		String radiusUserName = getRadiusUserName(radiusServerPorps, enrollmentToken.getDomainName(), enrollmentToken.getLoginName());
		responseObject.put("RADIUS_USER_NAME", radiusUserName);
	}
}
