/*
 * Creates time-limited secure links for self-service operations, stores them, mails them and
 * checks them when they come back. sendSecureLink and getSecureLink each hash the login id, the
 * current time and a random code into a hex token. Each saves the token with the request details
 * and an expiry through SecureLinkHandler, then builds an access URL carrying the operation and
 * the token. sendSecureLink goes on to mail that URL to the user's valid addresses. validateLink
 * later finds the record from the Token request parameter and the operation, and accepts it until
 * its expiry time.
 */
package com.calvodex.adssp.server.selfservice.securelink;

import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceConstants;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Send Secure Link Handler.
 *
 */
public class SendSecureLink implements PasswordSelfServiceConstants
{
	static final Logger LOGGER = Logger.getLogger(SendSecureLink.class.getName());
	private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * To check that the secure link token of the request has not expired
	 *
	 * @param request HttpServletRequest object
	 * @param props {@link JSONObject}
	 * @return true|false
	 */
	public static boolean validateLink(HttpServletRequest request, JSONObject props)
	{
		try
		{
			String operation = props.optString(OPERATION);
			JSONObject jobj = SecureLinkHandler.getSecureLinkParams(request.getParameter("Token"),operation);
			// The stored expiry comes back as a string. If no record matches, the lookup returns
			// an empty object and this get throws; the catch then yields false.
			Long expiryTime = Long.parseLong((String)jobj.get("EXPIRY_TIME"));

			// Worked example: a link saved at 1,000,000 ms with the default 30 minutes expires at
			// 1,000,000 + 1,800,000 = 2,800,000 ms, and it is still accepted at exactly that
			// instant.
			if (System.currentTimeMillis() <= expiryTime) 
			{
				return true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * To send the secure link by mail to the user's mail addresses
	 *
	 * @param details {@link JSONObject}
	 * @return mail status
	 */
	public static String sendSecureLink(JSONObject details)
	{
		StringBuffer secureLink = null;
		// The value stays error unless the final send returns a status, so both unconfigured mail
		// and any exception along the way return error.
		String mailStatus = "error";
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try
		{
			if(!MailHandler.isMailConfigured())
			{
				return mailStatus;
			}
			String userName = details.getString(USER_NAME);
			String domainName = details.getString(DOMAIN_NAME);
			String operation = details.getString(OPERATION);
			Long loginId = ADSSPUserHandler.getLoginId(userName, domainName);
			// The three inputs are hashed in this order, giving a 128-character lowercase hex
			// token.
			String token = sha512Hex(String.valueOf(loginId),String.valueOf(System.currentTimeMillis()),Generator.RandomCode.generate());
			JSONObject data = new JSONObject();
			data.put("LOGIN_ID",loginId);
			data.put("KEY",token);
			data.put("OPERATION",operation);
			data.put("PARAMS",details);
			data.put("EXPIRY", 30);
			// Now plus the configured minutes in milliseconds; with 15 minutes, 15 × 60 × 1000 =
			// 900,000 ms is added.
			data.put("EXPIRY_TIME",(long) (System.currentTimeMillis() + (getSecureLinkExpireTime() * 60.0d * 1000d)));
			SecureLinkHandler.setSecureLinkParams(data);

			token = URLEncoder.encode(token);
			secureLink = new StringBuffer(AccessURLHandler.getAccessURL());
			secureLink.append("/accounts/secureLink?operation=" + operation + "&Token="+ token);
			
			ArrayList attrList = new ArrayList();
			ArrayList mailAttributes = SecondaryAttributesHandler.getAttributes(domainName, "MAIL");
			attrList.addAll(mailAttributes);
			attrList.add("name");
			attrList.add("objectGUID");
			ArrayList mailIds = new ArrayList();
			Properties mailDetails = new Properties();
			Properties userProp = UserUtil.getObjValList(userName,DomainHandler.getConfiguredValues(domainName, new Long(1)),attrList);
			// Unless NOTIFY_SECONDARY is exactly the string true, the inner loop stops at the
			// first valid address of each mail attribute.
			Boolean notifyAll = "true".equals(ADSSPPersUtil.getSyMParameter("NOTIFY_SECONDARY"));
			for(int i=0; i<mailAttributes.size(); i++)
			{
				String mail = (String)mailAttributes.get(i);
				ArrayList mailList = (ArrayList)userProp.get(mail);
				if(mailList != null)
				{
					for(int j=0;j<mailList.size();j++)
					{
						String email = (String)mailList.get(j);
						if(StringUtil.isValidEmailID(email))
						{
							mailIds.add(email);
							if(!notifyAll)
							{
								break;
							}
						}
					}
				}
			}
			// Valid registered secondary addresses are added whatever notifyAll is.
			JSONArray secMailIds = UserUtil.getMailMobileData(loginId, "MAIL", false);			
			for(int i=0; i<secMailIds.length(); i++)
			{
				JSONObject email = secMailIds.getJSONObject(i);
				if(StringUtil.isValidEmailID(email.optString("REGISTERED_CONTACT_VALUE")))
				{
					mailIds.add(email.optString("REGISTERED_CONTACT_VALUE"));
				}
			}
			mailDetails.put("mail",mailIds);
			mailDetails.put("secMail",secMailIds);
			mailDetails.put("notifySecondary",notifyAll);
			mailDetails.put("nId","4");
			mailDetails.put("domainName",domainName);
			mailDetails.put("samAccountName",userName);
			mailDetails.put("sendVia","MAIL");
			// Only the first value is used. A missing name or objectGUID throws here; the
			// exception is caught and the status stays error.
			mailDetails.put("name",((ArrayList)userProp.get("name")).get(0));
			mailDetails.put("objectGUID",((ArrayList)userProp.get("objectGUID")).get(0));

			// The resource keys come from the lower-cased operation. The body pattern receives the
			// user name as {0} and the link as {1}.
			mailDetails.put("subject", rb.getString("adssp.workflow.text."+operation.toLowerCase()+"_secure_link_subject"));
			mailDetails.put("mailText", MessageFormat.format(rb.getString("adssp.workflow.text."+operation.toLowerCase()+"_secure_link"),userName,secureLink.toString()));
			mailStatus = PolicyNotifications.sendMailNotification(mailDetails);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mailStatus;
	}

	/**
	 * Builds and stores a link the same way as sendSecureLink, but returns the URL instead of
	 * mailing it. props must hold LOGIN_ID as a long and an OPERATION, and each of its top-level
	 * keys is copied into the stored parameters.
	 */
	public static String getSecureLink(JSONObject props)
	{
		StringBuffer secureLink = null;
		try
		{
			Long loginId = props.getLong("LOGIN_ID");
			String operation = props.getString("OPERATION");	
			JSONObject param = new JSONObject();
			Iterator<String> i = props.keys();
			while (i.hasNext()) {
				String key = i.next();
				param.put(key, props.get(key));
			}
			String token = sha512Hex(String.valueOf(loginId),String.valueOf(System.currentTimeMillis()),Generator.RandomCode.generate());
			JSONObject data = new JSONObject();
			data.put("LOGIN_ID",loginId);
			data.put("KEY",token);
			data.put("OPERATION",operation);
			data.put("PARAMS",param);
			data.put("EXPIRY", 30);	
			data.put("EXPIRY_TIME",(long) (System.currentTimeMillis() + (getSecureLinkExpireTime() * 60.0d * 1000d)));
			SecureLinkHandler.setSecureLinkParams(data);
		
			token = URLEncoder.encode(token);
			secureLink = new StringBuffer(AccessURLHandler.getAccessURL());
			secureLink.append("/accounts/secureLink?operation=" + operation + "&Token="+ token);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return secureLink.toString();
	}
	
	/**
	 * Feeds each input's UTF-8 bytes into one SHA-512 digest, in order and with no separator, then
	 * hex-encodes the 64-byte result into 128 characters. The method is static and synchronized,
	 * so concurrent callers are serialized on the class.
	 */
	public static synchronized String sha512Hex( String... inputs) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("SHA-512");
		for (String input : inputs) {
			md.update(input.getBytes("UTF-8"));
		}
		byte[] b = md.digest();
		return BASE16_ENCODE(b);
	}
	
	/**
	 * Worked example: byte 0xA7 has high nibble 10 and low nibble 7, so it becomes "a7". Masking
	 * with 0xf0 before the shift drops the sign-extended bits of a negative byte, which keeps both
	 * indexes in the range 0 to 15.
	 */
	public static String BASE16_ENCODE(byte[] input) {
		final char[] b16 = new char[2 * input.length];
		int i = 0;
		for (final byte c : input) {
			final int low = c & 0xf;
			final int high = (c & 0xf0) >> 4;
			b16[i++] = HEX[high];
			b16[i++] = HEX[low];
		}
		return new String(b16);
	}

	public static String BASE32_ENCODE(byte[] input) {
		Base32 base32 = new Base32();
		return (base32.encodeAsString(input));
	}

	public enum Generator 
	{
		/**
		 * The only generator: 22 characters drawn from the 26 upper-case letters and 10 digits.
		 */
		RandomCode(22, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");

		private int length = 0;
		private String charset = null;

		Generator(int len, String cset) 
		{
			length = len;
			charset = cset;
		}

		public String generate() 
		{
			SecureRandom random;
			int len = length;
			try
			{
				// Asks for SHA1PRNG from the SUN provider. If that is unavailable, it logs a
				// warning and falls back to the platform's default SecureRandom.
				random = SecureRandom.getInstance("SHA1PRNG","SUN");
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.WARNING, "Exception at SecureRandom for Generator. So initializing with default provider ",ex);
				random = new SecureRandom();
			}
			if (charset != null) 
			{
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < len; i++) 
				{
					// Each position is an independent pick from the charset.
					int pos = random.nextInt(charset.length());
					sb.append(charset.charAt(pos));
				}

				return sb.toString();
			} 
			else 
			{
				int byteSize = len * 5 / 8;
				byte secretKeyInBytes[] = new byte[byteSize];
				random.nextBytes(secretKeyInBytes);
				return SendSecureLink.BASE32_ENCODE(secretKeyInBytes);
			}
		}
	}
	
	/**
	 * Returns the link lifetime in minutes when SECURE_LINK_EXPIRY_TIME is set and positive, and
	 * 30 otherwise. A value of zero or less falls back to 30. Text that is not a number makes
	 * Float.valueOf throw out of this method.
	 */
	public static float getSecureLinkExpireTime()
	{
		if((ADSSPPersUtil.getSyMParameter("SECURE_LINK_EXPIRY_TIME")) != null && !(Float.valueOf(ADSSPPersUtil.getSyMParameter("SECURE_LINK_EXPIRY_TIME")) <= 0))
		{
			return Float.valueOf(ADSSPPersUtil.getSyMParameter("SECURE_LINK_EXPIRY_TIME"));
		}
		return 30.0f;
	}
}
