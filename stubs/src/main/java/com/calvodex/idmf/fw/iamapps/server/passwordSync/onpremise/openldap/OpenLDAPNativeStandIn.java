/* Stand-in for the maker's native password-sync library (libpasswordSync) behind OpenLDAPHandler's native methods:
   stubs/native/passwordSync.c forwards each of them to the static method of the same name here, which does the work
   over JNDI LDAP against ldap://<url>:<ldapPort> (the app configuration's host and port; sslPort is not used).
   The admin is a DN or cn=<name> under the base dc=a,dc=b of the domain name a.b. Results are "0" or the LDAP
   result code as NativeErrorHandler reads it: 0x51 server down, 0x31_admin / 0x31_user bad admin / user
   credentials, 0x22 invalid DN, 0x32 insufficient rights, other codes in hex. */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.openldap;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class OpenLDAPNativeStandIn
{
	public static String domainAuthenticate(String url, String username, String password, String domainName, String ldapPort, String sslPort)
	{
		try
		{
			adminBind(url, username, password, domainName, ldapPort).close();
			return "0";
		}
		catch (NamingException e)
		{
			return code(e, "_admin");
		}
	}

	/** The DN of the one entry whose attribute (uid for "default") is userName, "user_not_found", "multiple_accounts_matched", or null when the search fails. */
	public static String getUserAccount(String url, String username, String password, String domainName, String ldapPort, String sslPort, String userName, String appAttrib)
	{
		try
		{
			DirContext ctx = adminBind(url, username, password, domainName, ldapPort);
			try
			{
				SearchControls sc = new SearchControls();
				sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
				sc.setReturningAttributes(new String[0]);
				String attr = appAttrib == null || appAttrib.equals("default") ? "uid" : appAttrib;
				NamingEnumeration<SearchResult> found = ctx.search(base(domainName), "(" + attr + "={0})", new Object[]{userName}, sc);
				if (!found.hasMore())
				{
					return "user_not_found";
				}
				String dn = found.next().getNameInNamespace();
				return found.hasMore() ? "multiple_accounts_matched" : dn;
			}
			finally
			{
				ctx.close();
			}
		}
		catch (NamingException e)
		{
			return null;
		}
	}

	public static String resetPassword(String url, String username, String password, String domainName, String ldapPort, String sslPort, String endUsername, String newPassword)
	{
		return setPassword(url, username, password, domainName, ldapPort, endUsername, newPassword);
	}

	public static String changePassword(String url, String username, String password, String domainName, String ldapPort, String sslPort, String endUserDn, String newPassword)
	{
		return setPassword(url, username, password, domainName, ldapPort, endUserDn, newPassword);
	}

	public static String userAuthenticate(String url, String ldapPort, String sslPort, String authUsername, String authPassword)
	{
		try
		{
			bind(url, ldapPort, authUsername, authPassword).close();
			return "0";
		}
		catch (NamingException e)
		{
			return code(e, "_user");
		}
	}

	/** Replaces userPassword of the entry with the value given (the handler sends it digested). */
	private static String setPassword(String url, String username, String password, String domainName, String ldapPort, String dn, String newPassword)
	{
		try
		{
			DirContext ctx = adminBind(url, username, password, domainName, ldapPort);
			try
			{
				ctx.modifyAttributes(dn, new ModificationItem[]{new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", newPassword))});
				return "0";
			}
			finally
			{
				ctx.close();
			}
		}
		catch (NamingException e)
		{
			return code(e, "_admin");
		}
	}

	private static DirContext adminBind(String url, String username, String password, String domainName, String ldapPort) throws NamingException
	{
		return bind(url, ldapPort, username.contains("=") ? username : "cn=" + username + "," + base(domainName), password);
	}

	private static DirContext bind(String url, String ldapPort, String dn, String password) throws NamingException
	{
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + url + ":" + ldapPort);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		return new InitialDirContext(env);
	}

	private static String base(String domainName)
	{
		return "dc=" + domainName.replace(".", ",dc=");
	}

	private static String code(NamingException e, String who)
	{
		if (e instanceof CommunicationException)
		{
			return "0x51";
		}
		if (e instanceof InvalidNameException)
		{
			return "0x22";
		}
		Matcher m = Pattern.compile("error code (\\d+)").matcher(String.valueOf(e.getMessage()));
		int rc = m.find() ? Integer.parseInt(m.group(1)) : 0x50;
		return rc == 0x31 ? "0x31" + who : String.format("0x%x", rc);
	}
}
