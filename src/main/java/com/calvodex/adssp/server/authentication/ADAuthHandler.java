package com.calvodex.adssp.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sign-in of directory users and the stored details of logins (AaaLogin, AaaUser, AaaAccount).
 */
public class ADAuthHandler
{
	private static Logger logger = Logger.getLogger(ADAuthHandler.class.getName());

	/**
	 * Checks the password against the directory and returns the user's login id, adding the user's
	 * login rows (with the self-service role) on the first sign-in. A wrong password, an unknown
	 * domain or user, or a used-up licence count throws.
	 */
	public static Long authenticate(String userName, String password, String domainName) throws Exception
	{
		String domain = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_NAME");
		if(domain == null || userName == null || userName.length() == 0 || password == null || password.length() == 0)
		{
			throw new ADSSPException("adssp.login.common.error.invalid_credentials");/* NO I18N*/
		}
		if(!ADHandler.checkPassword(domain, userName, password))
		{
			logger.log(Level.INFO, "Sign-in refused for " + userName + " of " + domain);/* NO I18N*/
			throw new ADSSPException("adssp.login.common.error.invalid_credentials");/* NO I18N*/
		}
		Long loginId = ADSSPUserHandler.getLoginId(userName, domain);
		if(loginId == null)
		{
			loginId = ADSSPUserHandler.addDomainUser(userName, domain);
		}
		return loginId;
	}

	/**
	 * LOGIN_ID, LOGIN_NAME and LOGIN_DOMAIN_NAME of the login; empty when there is no such login.
	 */
	public static Properties getLoginUserDetails(Long loginId)
	{
		Properties details = new Properties();
		try
		{
			DataObject dobj = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));/* NO I18N*/
			if(!dobj.isEmpty())
			{
				Row row = dobj.getFirstRow("AaaLogin");/* NO I18N*/
				details.put("LOGIN_ID", row.get("LOGIN_ID"));/* NO I18N*/
				details.put("LOGIN_NAME", row.get("NAME"));/* NO I18N*/
				details.put("LOGIN_DOMAIN_NAME", row.get("DOMAINNAME"));/* NO I18N*/
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Cannot read login " + loginId, e);/* NO I18N*/
		}
		return details;
	}

	/**
	 * For a user@domain name: SAM_ACCOUNT_NAME and DOMAIN_NAME of the stored login whose user has this
	 * mail address; empty when there is none.
	 */
	public static Properties getLoginUserDetails(String userName)
	{
		Properties details = new Properties();
		try
		{
			DataObject users = CommonUtil.getPersistence().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "EMAIL_ADDRESS"), userName, QueryConstants.EQUAL, false));/* NO I18N*/
			Iterator it = users.getRows("AaaUser");/* NO I18N*/
			while(it.hasNext() && details.isEmpty())
			{
				Row user = (Row) it.next();
				DataObject login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), user.get("USER_ID"), QueryConstants.EQUAL));/* NO I18N*/
				if(!login.isEmpty())
				{
					Row row = login.getFirstRow("AaaLogin");/* NO I18N*/
					details.put("SAM_ACCOUNT_NAME", row.get("NAME"));/* NO I18N*/
					details.put("DOMAIN_NAME", row.get("DOMAINNAME"));/* NO I18N*/
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Cannot resolve " + userName, e);/* NO I18N*/
		}
		return details;
	}

	/**
	 * The AaaLogin, AaaUser and AaaAccount rows of the user's login in the domain, with the account of
	 * the service (name compared without case); empty when the user has no login there.
	 */
	public static DataObject getAccountDO(String userName, String domainName, String serviceName) throws Exception
	{
		WritableDataObject account = new WritableDataObject();
		Long loginId = AuthDBUtil.getLoginId(userName, domainName);
		if(loginId == null)
		{
			return account;
		}
		DataObject login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));/* NO I18N*/
		Row loginRow = login.getFirstRow("AaaLogin");/* NO I18N*/
		account.addRow(loginRow);
		DataObject user = CommonUtil.getPersistence().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), loginRow.get("USER_ID"), QueryConstants.EQUAL));/* NO I18N*/
		if(!user.isEmpty())
		{
			account.addRow(user.getFirstRow("AaaUser"));/* NO I18N*/
		}
		DataObject service = CommonUtil.getPersistence().get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL, false));/* NO I18N*/
		if(!service.isEmpty())
		{
			Criteria c = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL);/* NO I18N*/
			c = c.and(new Criteria(Column.getColumn("AaaAccount", "SERVICE_ID"), service.getFirstRow("AaaService").get("SERVICE_ID"), QueryConstants.EQUAL));/* NO I18N*/
			DataObject acc = CommonUtil.getPersistence().get("AaaAccount", c);/* NO I18N*/
			if(!acc.isEmpty())
			{
				account.addRow(acc.getFirstRow("AaaAccount"));/* NO I18N*/
			}
		}
		return account;
	}

	/**
	 * The ADSMDomainConfiguration row whose column equals the value, as properties; empty when none.
	 */
	public static Properties getDomainDetails(String value, String columnName) throws Exception
	{
		DataObject dobj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", new Criteria(Column.getColumn("ADSMDomainConfiguration", columnName), value, QueryConstants.EQUAL, false));/* NO I18N*/
		return com.calvodex.adssp.server.util.CommonUtil.getProperties(dobj, "ADSMDomainConfiguration");/* NO I18N*/
	}
}
