/* Stand-in for the maker's authentication framework class com.adventnet.authentication.util.AuthUtil:
   the signed-in account of the current request (a thread-local that the web start's filter fills
   from the HTTP session) and the product's stored accounts (AaaLogin, AaaAccount, AaaPassword,
   AaaRole, AaaService and profile tables), with salted password digests. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;

public class AuthUtil
{
	/** Digest used for the stored account passwords; the salt is the lower-case login name. */
	public static final String PASSWORD_ALGORITHM = "SHA-256";

	private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();

	public static Credential getUserCredential()
	{
		return CREDENTIAL.get();
	}

	/** Set by the web start for the current request thread (null clears it). */
	public static void setUserCredential(Credential credential)
	{
		if (credential == null)
		{
			CREDENTIAL.remove();
		}
		else
		{
			CREDENTIAL.set(credential);
		}
	}

	/** Base64 of the digest of password followed by salt, e.g. ("secret", "", "MD5") gives the LDAP {MD5} value. */
	public static String getEncryptedPassword(String password, String salt, String algorithm)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(password.getBytes(StandardCharsets.UTF_8));
			if (salt != null)
			{
				md.update(salt.getBytes(StandardCharsets.UTF_8));
			}
			return Base64.getEncoder().encodeToString(md.digest());
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Cannot digest with " + algorithm, e);
		}
	}

	public static Long getRoleId(String roleName) throws Exception
	{
		return (Long) AuthDBUtil.getObject("AaaRole", "ROLE_ID", "NAME", roleName);
	}

	public static Long getServiceId(String serviceName) throws Exception
	{
		return (Long) AuthDBUtil.getObject("AaaService", "SERVICE_ID", "NAME", serviceName);
	}

	public static Long getAccountProfileId(String profileName) throws Exception
	{
		return (Long) AuthDBUtil.getObject("AaaAccountProfile", "ACCOUNTPROFILE_ID", "NAME", profileName);
	}

	public static Long getPasswordProfileId(String profileName) throws Exception
	{
		return (Long) AuthDBUtil.getObject("AaaPasswordProfile", "PASSWDPROFILE_ID", "NAME", profileName);
	}

	/** Adds the account rows; the plain password in AaaPassword is stored as its digest. */
	public static void createUserAccount(DataObject dobj) throws Exception
	{
		Row login = dobj.getFirstRow("AaaLogin");
		Iterator it = dobj.getRows("AaaPassword");
		while (it.hasNext())
		{
			Row pw = (Row) it.next();
			pw.set("PASSWORD", getEncryptedPassword((String) pw.get("PASSWORD"), salt((String) login.get("NAME")), PASSWORD_ALGORITHM));
		}
		CommonUtil.getPersistence().add(dobj);
	}

	/** True when the password matches the stored one of the login's account of the service. */
	public static boolean isValidPassword(String loginName, String serviceName, String password, String domainName) throws Exception
	{
		Row pw = getPasswordRow(loginName, serviceName, domainName);
		return pw != null && password != null && getEncryptedPassword(password, salt(loginName), PASSWORD_ALGORITHM).equals(pw.get("PASSWORD"));
	}

	/** Changes the password after checking the old one; a wrong old password throws. */
	public static void changePassword(String loginName, String serviceName, String oldPassword, String newPassword, String domainName) throws Exception
	{
		if (!isValidPassword(loginName, serviceName, oldPassword, domainName))
		{
			throw new Exception("Old password specified does not match");
		}
		changePasswordForUser(loginName, serviceName, oldPassword, newPassword, domainName);
	}

	/** Sets the password without checking the old one. */
	public static void changePasswordForUser(String loginName, String serviceName, String oldPassword, String newPassword, String domainName) throws Exception
	{
		Row pw = getPasswordRow(loginName, serviceName, domainName);
		if (pw == null)
		{
			throw new Exception("No account for " + loginName + " of " + domainName);
		}
		DataObject dobj = CommonUtil.getPersistence().get("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), pw.get("PASSWORD_ID"), QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("AaaPassword");
		row.set("PASSWORD", getEncryptedPassword(newPassword, salt(loginName), PASSWORD_ALGORITHM));
		dobj.updateRow(row);
		CommonUtil.getPersistence().update(dobj);
	}

	private static String salt(String loginName)
	{
		return loginName == null ? "" : loginName.toLowerCase();
	}

	private static Row getPasswordRow(String loginName, String serviceName, String domainName) throws Exception
	{
		Long loginId = AuthDBUtil.getLoginId(loginName, domainName);
		if (loginId == null)
		{
			return null;
		}
		Criteria c = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		if (serviceName != null)
		{
			c = c.and(new Criteria(Column.getColumn("AaaAccount", "SERVICE_ID"), getServiceId(serviceName), QueryConstants.EQUAL));
		}
		DataObject acc = CommonUtil.getPersistence().get("AaaAccount", c);
		if (acc.isEmpty())
		{
			return null;
		}
		Object passwordId = AuthDBUtil.getObject("AaaAccPassword", "PASSWORD_ID", "ACCOUNT_ID", acc.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
		if (passwordId == null)
		{
			return null;
		}
		DataObject pw = CommonUtil.getPersistence().get("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), passwordId, QueryConstants.EQUAL));
		return pw.isEmpty() ? null : pw.getFirstRow("AaaPassword");
	}
}
