/* Stand-in for the maker's directory access class: every call reads or changes the directory file
 * of DirectoryStore (searches with LDAP filters, password checks, set/change/unlock, attribute and
 * membership updates, report queries) and writes changes back at once. Windows-only calls (service
 * start-up type, terminal services, photos on disk) are plain. */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADHandler
{
	private static Logger logger = Logger.getLogger(ADHandler.class.getName());
	private static final String NO_OBJECT = "adssp.error.native.nosuch_object_on_the_server";
	private static final String NOT_OPERATIONAL = "adssp.error.native.domainutil.servers_not_operational";
	private static Hashtable<String, String> serviceStartup = new Hashtable<String, String>();

	private static JSONObject domain(String domainName) throws NativeException
	{
		JSONObject d = DirectoryStore.domain(domainName);
		if(d == null)
		{
			throw new NativeException("SEVERE", "-1", NOT_OPERATIONAL, domainName);
		}
		return d;
	}

	private static JSONObject domain(Properties details, String baseDN) throws NativeException
	{
		JSONObject d = DirectoryStore.domain(details, baseDN);
		if(d == null)
		{
			throw new NativeException("SEVERE", "-1", NOT_OPERATIONAL, details == null ? baseDN : details.getProperty("DOMAIN_NAME"));
		}
		// the bind account given with the domain's details must sign in, as a directory user does
		String user = details == null ? null : details.getProperty("USER_NAME");
		if(user != null && !user.isEmpty() && !checkPassword(d.getString("name"), user, details.getProperty("PASSWORD", "")))
		{
			throw new NativeException("SEVERE", "-1", "adssp.error.native.domain_settgs_credential_incorrect", details.getProperty("DOMAIN_NAME"));
		}
		return d;
	}

	private static boolean needDN(Properties details)
	{
		return details != null && "true".equalsIgnoreCase(details.getProperty("NEED_DN"));
	}

	private static ArrayList search(JSONObject d, String base, List attrs, String filter, boolean needDN)
	{
		synchronized(DirectoryStore.class)
		{
			ArrayList l = new ArrayList();
			for(JSONObject o : DirectoryStore.search(d, base == null || base.isEmpty() ? d.getString("dn") : base, filter))
			{
				Properties p = DirectoryStore.toProps(d, o, attrs, needDN);
				// A search gives each member resolved: cn, distinguishedName, objectGUID.
				ArrayList members = (ArrayList) p.get("member");
				for(int i = 0; members != null && i < members.size(); i++)
				{
					JSONObject m = DirectoryStore.byDN(d, (String) members.get(i));
					Properties mp = new Properties();
					mp.put("distinguishedName", members.get(i));
					mp.put("cn", m == null ? members.get(i) : DirectoryStore.values(d, m, "cn").get(0));
					mp.put("objectGUID", m == null ? "-" : "{" + DirectoryStore.values(d, m, "objectGUID").get(0).toUpperCase() + "}");
					members.set(i, mp);
				}
				l.add(p);
			}
			return l;
		}
	}

	private static void feed(ArrayList rows, NativeListener listener)
	{
		for(Object p : rows)
		{
			listener.addRow((Properties) p);
		}
	}

	public static ArrayList getObjectsWithOutListener(Properties domainDetails, String baseDN, ArrayList attributeList, String searchString) throws Exception
	{
		return search(domain(domainDetails, baseDN), baseDN, attributeList, searchString, needDN(domainDetails));
	}

	public static ArrayList getObjectsWithOutListener(String domainName, ArrayList attributeList, String searchString) throws Exception
	{
		return search(domain(domainName), null, attributeList, searchString, false);
	}

	public static void getObjects(String domainName, Long loginId, String baseDN, ArrayList attributeList, String searchString, NativeListener listener) throws Exception
	{
		feed(search(domain(domainName), baseDN, attributeList, searchString, true), listener);
	}

	public static void getObjects(Properties domainDetails, String baseDN, ArrayList attributeList, String searchString, NativeListener listener) throws Exception
	{
		feed(search(domain(domainDetails, baseDN), baseDN, attributeList, searchString, needDN(domainDetails)), listener);
	}

	public static Properties getObjectProperties(String domainName, Long loginId, String dn, ArrayList attributeList) throws Exception
	{
		synchronized(DirectoryStore.class)
		{
			JSONObject d = domain(domainName);
			JSONObject o = DirectoryStore.byDN(d, dn);
			if(o == null)
			{
				throw new NativeException("SEVERE", "-1", NO_OBJECT, dn);
			}
			return DirectoryStore.toProps(d, o, attributeList, false);
		}
	}

	public static Properties getObjectFromGUID(Properties domainProps, String guid, ArrayList attributeList, boolean needDN) throws Exception
	{
		synchronized(DirectoryStore.class)
		{
			JSONObject d = domain(domainProps, null);
			JSONObject o = DirectoryStore.byGUID(d, guid);
			if(o == null)
			{
				throw new NativeException("SEVERE", "-1", NO_OBJECT, guid);
			}
			return DirectoryStore.toProps(d, o, attributeList, needDN);
		}
	}

	/** Sign-in check of a directory user (userName = sAMAccountName). A wrong password counts towards lockout. */
	public static boolean checkPassword(String domainName, String userName, String password)
	{
		synchronized(DirectoryStore.class)
		{
			JSONObject d = DirectoryStore.domain(domainName);
			JSONObject o = d == null ? null : DirectoryStore.find(d, null, null, userName);
			if(o == null || !DirectoryStore.isUser(o) || (DirectoryStore.num(o, "userAccountControl") & 2) != 0 || DirectoryStore.isLocked(d, o))
			{
				return false;
			}
			if(!DirectoryStore.verify(password, o.optString(DirectoryStore.PWD_KEY, null)))
			{
				badPassword(d, o);
				return false;
			}
			o.put("badPwdCount", "0");
			o.put("lastLogonTimestamp", Long.toString(DirectoryStore.now()));
			DirectoryStore.save();
			return true;
		}
	}

	private static void badPassword(JSONObject d, JSONObject o)
	{
		long count = DirectoryStore.num(o, "badPwdCount") + 1;
		o.put("badPwdCount", Long.toString(count));
		o.put("badPasswordTime", Long.toString(DirectoryStore.now()));
		long threshold = DirectoryStore.policy(d, "lockoutThreshold");
		// A wrong password here only raises badPwdCount until a correct sign-in or an unlock
		// clears it; in this stub nothing lowers it over time, unlike Active Directory, which
		// starts the count again once the lockout observation window has passed since the last bad
		// attempt.
		if(threshold > 0 && count >= threshold)
		{
			o.put("lockoutTime", Long.toString(DirectoryStore.now()));
		}
		DirectoryStore.save();
	}

	private static JSONObject user(JSONObject d, Map userDetails) throws NativeException
	{
		JSONObject o = DirectoryStore.find(d, (String) userDetails.get("USER_DN"), (String) userDetails.get("USER_SID"), (String) userDetails.get("USER_NAME"));
		if(o == null && userDetails.get("USER_DN") != null)
		{
			o = DirectoryStore.find(d, null, (String) userDetails.get("USER_SID"), (String) userDetails.get("USER_NAME"));
		}
		if(o == null)
		{
			throw new NativeException("SEVERE", "-1", NO_OBJECT, userDetails.get("USER_NAME"));
		}
		return o;
	}

	private static boolean meetsPolicy(JSONObject d, JSONObject o, String pwd)
	{
		if(pwd == null || pwd.length() < DirectoryStore.policy(d, "minPwdlength"))
		{
			return false;
		}
		if((DirectoryStore.policy(d, "pwdProperties") & 1) != 0)
		{
			int kinds = (pwd.matches(".*[A-Z].*") ? 1 : 0) + (pwd.matches(".*[a-z].*") ? 1 : 0) + (pwd.matches(".*[0-9].*") ? 1 : 0) + (pwd.matches(".*[^A-Za-z0-9].*") ? 1 : 0);
			String sam = o.optString("sAMAccountName");
			if(kinds < 3 || (sam.length() > 2 && pwd.toLowerCase().contains(sam.toLowerCase())))
			{
				return false;
			}
		}
		JSONArray hist = o.optJSONArray("passwordHistory");
		long n = DirectoryStore.policy(d, "pwdHistoryLength");
		for(int i = 0; hist != null && i < hist.length() && i < n; i++)
		{
			if(DirectoryStore.verify(pwd, hist.getString(i)))
			{
				return false;
			}
		}
		return true;
	}

	private static void storePassword(JSONObject d, JSONObject o, String pwd)
	{
		JSONArray hist = o.optJSONArray("passwordHistory");
		JSONArray h = new JSONArray();
		h.put(DirectoryStore.hash(pwd));
		for(int i = 0; hist != null && i < hist.length() && h.length() < Math.max(1, DirectoryStore.policy(d, "pwdHistoryLength")); i++)
		{
			h.put(hist.get(i));
		}
		o.put("passwordHistory", h);
		o.put(DirectoryStore.PWD_KEY, h.getString(0));
		o.put("pwdLastSet", Long.toString(DirectoryStore.now()));
		o.put("badPwdCount", "0");
		DirectoryStore.set(o, "whenChanged", Long.toString(System.currentTimeMillis()));
		DirectoryStore.save();
	}

	private static void change(Map userDetails, boolean checkMinAge) throws Exception
	{
		synchronized(DirectoryStore.class)
		{
			JSONObject d = domain((String) userDetails.get("DOMAIN_NAME"));
			JSONObject o = user(d, userDetails);
			if((DirectoryStore.num(o, "userAccountControl") & 0x40) != 0)
			{
				throw new NativeException("SEVERE", "-1", "user_cannot_change_password_flag_on_ad", userDetails.get("USER_NAME"));
			}
			if(DirectoryStore.isLocked(d, o))
			{
				throw new NativeException("SEVERE", "-1", "adssp.error.native.referenced_acc_locked_out", userDetails.get("USER_NAME"));
			}
			if(!DirectoryStore.verify((String) userDetails.get("OLD_PASSWORD"), o.optString(DirectoryStore.PWD_KEY, null)))
			{
				badPassword(d, o);
				throw new NativeException("SEVERE", "-1", "specified_network_password_not_correct", userDetails.get("USER_NAME"));
			}
			long set = DirectoryStore.num(o, "pwdLastSet");
			if(checkMinAge && set != 0 && DirectoryStore.now() < set + DirectoryStore.policy(d, "minPwdAge") * 864000000000L)
			{
				throw new NativeException("SEVERE", "-1", "adssp.error.native.change_pwd_min_pwd_age_set", userDetails.get("USER_NAME"));
			}
			if(!meetsPolicy(d, o, (String) userDetails.get("NEW_PASSWORD")))
			{
				throw new NativeException("SEVERE", "-1", "adssp.error.native.change_password_policy", userDetails.get("USER_NAME"));
			}
			storePassword(d, o, (String) userDetails.get("NEW_PASSWORD"));
		}
	}

	public static void changePassword(Long loginId, String updateInAllDCs, Map userDetails) throws Exception
	{
		change(userDetails, true);
	}

	/** Change of a password that must be changed at next logon (pwdLastSet 0 or expired). */
	public static void userMustChangePassword(Long loginId, String updateInAllDCs, Map userDetails) throws Exception
	{
		change(userDetails, false);
	}

	/** Reset: userDetails holds DOMAIN_NAME, USER_NAME / USER_DN / USER_SID and PASSWORD. */
	public static void setPassword(Long adminId, Map userDetails, String updateInAllDCs) throws Exception
	{
		synchronized(DirectoryStore.class)
		{
			JSONObject d = domain((String) userDetails.get("DOMAIN_NAME"));
			JSONObject o = user(d, userDetails);
			String pwd = (String) userDetails.get("PASSWORD");
			if(!meetsPolicy(d, o, pwd))
			{
				throw new NativeException("SEVERE", "-1", "adssp.error.native.reset.password_policy", userDetails.get("USER_NAME"));
			}
			storePassword(d, o, pwd);
		}
	}

	public static void unlockUser(Long loginId, String updateInAllDCs, Map userDetails) throws Exception
	{
		synchronized(DirectoryStore.class)
		{
			JSONObject o = user(domain((String) userDetails.get("DOMAIN_NAME")), userDetails);
			o.put("lockoutTime", "0");
			o.put("badPwdCount", "0");
			DirectoryStore.save();
		}
	}

	private static JSONObject byLogon(JSONObject d, String logonName) throws NativeException
	{
		JSONObject o = DirectoryStore.find(d, null, null, logonName);
		if(o == null)
		{
			throw new NativeException("SEVERE", "-1", NO_OBJECT, logonName);
		}
		return o;
	}

	public static Boolean checkCantChangePassword(String domainName, Long loginId, String loginName) throws Exception
	{
		return (DirectoryStore.num(byLogon(domain(domainName), loginName), "userAccountControl") & 0x40) != 0;
	}

	public static Boolean checkPasswordNeverExpires(String domainName, Long loginId, String sid) throws Exception
	{
		JSONObject o = DirectoryStore.find(domain(domainName), null, sid, null);
		if(o == null)
		{
			throw new NativeException("SEVERE", "-1", NO_OBJECT, sid);
		}
		return (DirectoryStore.num(o, "userAccountControl") & 0x10000) != 0;
	}

	/** minPwdAge, maxPwdAge (days), minPwdlength, pwdHistoryLength, pwdProperties. */
	public static Properties getPasswordPolicy(String domainName, Long loginId) throws Exception
	{
		return policy(domainName, "minPwdAge", "maxPwdAge", "minPwdlength", "pwdHistoryLength", "pwdProperties");
	}

	/** lockoutDuration (minutes), lockoutThreshold, lockOutObservationWindow (minutes). */
	public static Properties getAccountLockOutPolicy(String domainName, Long loginId) throws Exception
	{
		return policy(domainName, "lockoutDuration", "lockoutThreshold", "lockOutObservationWindow");
	}

	private static Properties policy(String domainName, String... names) throws Exception
	{
		JSONObject pol = domain(domainName).getJSONObject("policy");
		Properties p = new Properties();
		for(String n : names)
		{
			if(pol.has(n))
			{
				p.setProperty(n, pol.get(n).toString());
			}
		}
		return p;
	}

	/** The password settings objects (objectClass msDS-PasswordSettings) of the domain. */
	public static ArrayList getPasswordSettingObjects(String domainName, Long loginId) throws Exception
	{
		return search(domain(domainName), null, null, "(objectClass=msDS-PasswordSettings)", true);
	}

	/** Domain facts as a domain add/update stores them; errors go to nativeError under the domain name. */
	public static Properties GetDomainDetails(Properties domainDetails, NativeError nativeError)
	{
		Properties p = new Properties();
		String name = domainDetails.getProperty("DOMAIN_NAME");
		JSONObject d = DirectoryStore.domain(domainDetails, null);
		ArrayList dcs = new ArrayList();
		p.put("DOMAIN_CONTROLLER_LIST", dcs);
		if(d == null)
		{
			nativeError.addError(name, "SEVERE", NOT_OPERATIONAL);
			return p;
		}
		JSONArray a = d.getJSONArray("dcs");
		List asked = (List) domainDetails.get("DOMAIN_CONTROLLER_LIST");
		for(int i = 0; i < a.length(); i++)
		{
			dcs.add(a.getString(i));
		}
		if(asked != null && !asked.isEmpty())
		{
			// The controllers asked for; one the domain doesn't have is not reachable.
			for(Object dc : asked)
			{
				if(!a.toList().stream().anyMatch(x -> ((String) x).equalsIgnoreCase((String) dc)))
				{
					nativeError.addError((String) dc, "SEVERE", NOT_OPERATIONAL);
				}
			}
			dcs.clear();
			dcs.addAll(asked);
		}
		String user = domainDetails.getProperty("USER_NAME");
		if("true".equalsIgnoreCase(domainDetails.getProperty("IS_AUTHENTICATION_REQUIRED")) && !checkPassword(d.getString("name"), user == null ? "" : user, domainDetails.getProperty("PASSWORD", "")))
		{
			nativeError.addError(name, "SEVERE", "adssp.error.native.domain_settgs_credential_incorrect");
			return p;
		}
		String root = d.optString("rootDn", d.getString("dn"));
		p.setProperty("CONFIGURATION_NAMING_CONTEXT", "CN=Configuration," + root);
		p.setProperty("SCHEMA_NAMING_CONTEXT", "CN=Schema,CN=Configuration," + root);
		p.setProperty("USER_DOMAIN_DNS_NAME", d.getString("name"));
		p.setProperty("USER_DOMAIN_FLAT_NAME", d.getString("flatName"));
		p.setProperty("DOMAIN_NAME", name == null ? d.getString("name") : name);
		p.setProperty("DOMAIN_DNS_NAME", d.getString("name"));
		p.setProperty("DOMAIN_FLAT_NAME", d.getString("flatName"));
		p.setProperty("DEFAULT_NAMING_CONTEXT", d.getString("dn"));
		p.setProperty("ROOT_DOMAIN_NAMING_CONTEXT", d.optString("rootDn", d.getString("dn")));
		p.setProperty("DOMAIN_FUNCTIONAL_LEVEL", d.getString("functionalLevel"));
		return p;
	}

	public static Properties getDomainDetails(String domainName, Long loginId) throws Exception
	{
		Properties in = new Properties();
		in.setProperty("DOMAIN_NAME", domainName);
		NativeError err = new NativeError();
		Properties p = GetDomainDetails(in, err);
		if(err.getError(domainName) != null)
		{
			throw new NativeException("SEVERE", "-1", NOT_OPERATIONAL, domainName);
		}
		p.setProperty("NEED_DN", "true");
		return p;
	}

	public static ArrayList GetDCName(String domainName) throws Exception
	{
		ArrayList l = new ArrayList();
		JSONArray a = domain(domainName).getJSONArray("dcs");
		for(int i = 0; i < a.length(); i++)
		{
			l.add(a.getString(i));
		}
		return l;
	}

	public static boolean CheckServerStatus(String domainName, Long loginId)
	{
		try
		{
			return DirectoryStore.domain(domainName) != null;
		}
		catch(RuntimeException e)
		{
			return false;
		}
	}

	/** DNS names of the domains the directory holds. */
	public static ArrayList getValidDomains()
	{
		ArrayList l = new ArrayList();
		for(JSONObject d : DirectoryStore.domains())
		{
			l.add(d.getString("name"));
		}
		return l;
	}

	/** Values of one change entry (ATTRIB_VALUE: String, Number or List) as strings; "" and "-" clear. */
	private static ArrayList<String> vals(Object v)
	{
		ArrayList<String> l = new ArrayList<String>();
		if(v instanceof List)
		{
			for(Object x : (List) v)
			{
				if(x != null && !x.toString().trim().isEmpty())
				{
					l.add(x.toString().trim());
				}
			}
		}
		else if(v != null && !v.toString().isEmpty() && !v.toString().equals("-"))
		{
			l.add(v.toString());
		}
		return l;
	}

	/** Applies change entries (ATTRIB_LDAP_NAME, ATTRIB_VALUE, DW_CONTROL_CODE 1 clear, 2 set, 3 append, 4 delete). */
	private static void apply(JSONObject d, JSONObject o, List changes, int defaultCode)
	{
		for(Object c : changes == null ? new ArrayList() : changes)
		{
			Map m = (Map) c;
			String attr = (String) m.get("ATTRIB_LDAP_NAME");
			Object code = m.get("DW_CONTROL_CODE");
			int op = code == null ? defaultCode : ((Number) code).intValue();
			ArrayList<String> v = vals(m.get("ATTRIB_VALUE"));
			if(attr.equalsIgnoreCase("pwdLastSet"))
			{
				// Any pwdLastSet value other than "0" becomes the current time in this stub,
				// unlike Active Directory, which accepts only 0 or -1 for this attribute (-1
				// meaning now) and refuses other values.
				DirectoryStore.set(o, "pwdLastSet", "0".equals(v.isEmpty() ? "0" : v.get(0)) ? "0" : Long.toString(DirectoryStore.now()));
				continue;
			}
			ArrayList<String> cur = DirectoryStore.stored(o, attr);
			if(op == 1)
			{
				cur.clear();
			}
			else if(op == 3)
			{
				for(String x : v)
				{
					if(!containsIgnoreCase(cur, x))
					{
						cur.add(x);
					}
				}
			}
			else if(op == 4)
			{
				for(String x : v)
				{
					cur.removeIf(y -> y.equalsIgnoreCase(x));
				}
			}
			else
			{
				cur = v;
			}
			DirectoryStore.set(o, attr, cur);
		}
	}

	private static boolean containsIgnoreCase(List<String> l, String s)
	{
		for(String x : l)
		{
			if(x.equalsIgnoreCase(s))
			{
				return true;
			}
		}
		return false;
	}

	public static NativeError modifyUser(String domainName, Long loginId, String sid, String logonName, ArrayList setAttributeList, ArrayList addList, ArrayList terminalList, ArrayList removeList, ArrayList groupList, String allDC) throws Exception
	{
		synchronized(DirectoryStore.class)
		{
			JSONObject d = domain(domainName);
			JSONObject o = sid != null ? DirectoryStore.find(d, null, sid, null) : null;
			if(o == null)
			{
				o = byLogon(d, logonName);
			}
			apply(d, o, setAttributeList, 2);
			apply(d, o, addList, 3);
			apply(d, o, removeList, 4);
			DirectoryStore.save();
			return new NativeError();
		}
	}

	/** Changes the group with the given SID (member additions and removals). */
	public static NativeError modifyGroup(String domainName, Long loginId, String sid, ArrayList list, ArrayList other) throws Exception
	{
		synchronized(DirectoryStore.class)
		{
			JSONObject d = domain(domainName);
			JSONObject g = DirectoryStore.find(d, null, sid, null);
			if(g == null)
			{
				throw new NativeException("SEVERE", "-1", NO_OBJECT, sid);
			}
			apply(d, g, list, 2);
			apply(d, g, other, 2);
			DirectoryStore.save();
			return new NativeError();
		}
	}

	/** Updates the users the filter finds; errors are kept under the filter string. */
	public static NativeError searchAndModifyUser(String domainName, Long userId, String baseDN, String searchString, String password, ArrayList propList, ArrayList modifyList, ArrayList tsList, ArrayList winNTAttributeList, ArrayList groupList)
	{
		NativeError err = new NativeError();
		synchronized(DirectoryStore.class)
		{
			try
			{
				JSONObject d = domain(domainName);
				List<JSONObject> found = DirectoryStore.search(d, baseDN == null ? d.getString("dn") : baseDN, searchString);
				if(found.isEmpty())
				{
					err.addError(searchString, "SEVERE", NO_OBJECT);
				}
				for(JSONObject o : found)
				{
					apply(d, o, propList, 2);
					apply(d, o, modifyList, 2);
				}
				DirectoryStore.save();
			}
			catch(NativeException e)
			{
				err.addError(domainName, "SEVERE", e.getExceptionMsg());
			}
			catch(RuntimeException e)
			{
				logger.warning("searchAndModifyUser: " + e);
				err.addError(searchString, "SEVERE", "adssp.error.native.useradmin.set_attribute");
			}
		}
		return err;
	}

	/** Runs a report query: the filter, plus attribute=value pairs of filterProps, one level only with DONT_INHERIT_OUS. */
	private static void report(String domainName, String dn, ArrayList attrs, NativeListener listener, Properties filterProps, String filter, java.util.function.BiPredicate<JSONObject, JSONObject> test) throws Exception
	{
		JSONObject d = domain(domainName);
		StringBuilder f = new StringBuilder("(&(objectCategory=person)(objectClass=user)").append(filter);
		boolean oneLevel = false;
		if(filterProps != null)
		{
			for(String k : filterProps.stringPropertyNames())
			{
				if(k.equals("DONT_INHERIT_OUS"))
				{
					oneLevel = "true".equalsIgnoreCase(filterProps.getProperty(k));
				}
				else if(!k.equals("containerDN"))
				{
					f.append('(').append(k).append('=').append(filterProps.getProperty(k)).append(')');
				}
			}
		}
		f.append(')');
		ArrayList rows = new ArrayList();
		synchronized(DirectoryStore.class)
		{
			String base = dn == null || dn.isEmpty() || dn.equalsIgnoreCase("memberOf") ? d.getString("dn") : dn;
			for(JSONObject o : DirectoryStore.search(d, base, f.toString()))
			{
				String parent = o.getString("distinguishedName").split("(?<!\\\\),", 2)[1];
				if((!oneLevel || DirectoryStore.norm(parent).equals(DirectoryStore.norm(base))) && (test == null || test.test(d, o)))
				{
					rows.add(DirectoryStore.toProps(d, o, attrs, true));
				}
			}
		}
		feed(rows, listener);
	}

	private static long ft(long millis)
	{
		return DirectoryStore.fileTime(millis);
	}

	public static void getLockedOutAccounts(String domainName, Long loginId, String dn, ArrayList attrs, ArrayList psoList, long domLockDur, NativeListener listener, Properties filterProps) throws Exception
	{
		report(domainName, dn, attrs, listener, filterProps, "(lockoutTime>=1)", (d, o) -> DirectoryStore.isLocked(d, o));
	}

	public static void getAccountExpiredUsers(String domainName, Long loginId, String dn, ArrayList attrs, NativeListener listener, Properties filterProps) throws Exception
	{
		report(domainName, dn, attrs, listener, filterProps, "(accountExpires>=1)(accountExpires<=" + DirectoryStore.now() + ")", null);
	}

	/** Accounts whose expiry lies between now and time (milliseconds). */
	public static void getSoonToExpireUsers(String domainName, Long loginId, String dn, ArrayList attrs, NativeListener listener, long time, Properties filterProps) throws Exception
	{
		report(domainName, dn, attrs, listener, filterProps, "(accountExpires>=" + DirectoryStore.now() + ")(accountExpires<=" + ft(time) + ")", null);
	}

	/** Passwords set between minTime and maxTime (milliseconds), not set to never expire. */
	public static void getSoonToPasswordExpireUsers(String domainName, Long loginId, String dn, ArrayList attrs, NativeListener listener, long minTime, long maxTime, Properties filterProps) throws Exception
	{
		report(domainName, dn, attrs, listener, filterProps, "(pwdLastSet>=" + ft(minTime) + ")(pwdLastSet<=" + ft(maxTime) + ")(!(userAccountControl:1.2.840.113556.1.4.803:=65536))", null);
	}

	/** Passwords expiring within reportTime (100 ns units) under the domain maximum age (100 ns units). */
	public static void getSoonToPasswordExpireUsersForW2K8(String domainName, Long loginId, String dn, ArrayList attrs, ArrayList psoList, long domMaxPwdAgeTime, long reportTime, NativeListener listener, Properties filterProps) throws Exception
	{
		long now = DirectoryStore.now();
		report(domainName, dn, attrs, listener, filterProps, "(pwdLastSet>=" + (now - domMaxPwdAgeTime) + ")(pwdLastSet<=" + (now - domMaxPwdAgeTime + reportTime) + ")(!(userAccountControl:1.2.840.113556.1.4.803:=65536))", null);
	}

	/** Passwords set before time (milliseconds), not set to never expire. */
	public static void getPasswordExpiredUsers(String domainName, Long loginId, String dn, ArrayList attrs, NativeListener listener, long time, Properties filterProps) throws Exception
	{
		report(domainName, dn, attrs, listener, filterProps, "(pwdLastSet>=1)(pwdLastSet<=" + ft(time) + ")(!(userAccountControl:1.2.840.113556.1.4.803:=65536))", null);
	}

	public static void getPasswordExpiredUsersForW2K8(String domainName, Long loginId, String dn, ArrayList attrs, ArrayList psoList, long domMaxPwdAgeTime, NativeListener listener, Properties filterProps) throws Exception
	{
		report(domainName, dn, attrs, listener, filterProps, "(pwdLastSet>=1)(pwdLastSet<=" + (DirectoryStore.now() - domMaxPwdAgeTime) + ")(!(userAccountControl:1.2.840.113556.1.4.803:=65536))", null);
	}

	public static void getDisabledAccounts(String domainName, Long loginId, String dn, ArrayList attrs, NativeListener listener) throws Exception
	{
		report(domainName, dn, attrs, listener, null, "(userAccountControl:1.2.840.113556.1.4.803:=2)", null);
	}

	public static void getSmartcardAccounts(String domainName, Long loginId, String dn, ArrayList attrs, NativeListener listener) throws Exception
	{
		report(domainName, dn, attrs, listener, null, "(userAccountControl:1.2.840.113556.1.4.803:=262144)", null);
	}

	/** Users with no logon since time (milliseconds). */
	public static void getInActiveUsers(Properties domainDetails, String dn, String dcName, ArrayList attrs, NativeListener listener, long time) throws Exception
	{
		report(domain(domainDetails, dn).getString("name"), dn, attrs, listener, null, "(|(!(lastLogonTimestamp=*))(lastLogonTimestamp<=" + ft(time) + "))", null);
	}

	/** The directory file keeps no deleted objects. */
	public static void getRecentlyDeletedUsers(String domainName, Long loginId, ArrayList attrs, NativeListener listener, String time) throws Exception
	{
		domain(domainName);
	}

	/** Services of the given computers run under no directory account here. */
	public static void getServiceAccounts(String domainName, Long loginId, String dn, ArrayList attrs, ArrayList compList, NativeListener listener) throws Exception
	{
		domain(domainName);
	}

	/** Terminal services settings live in the stored attributes named in tslist. */
	public static Properties getUserTerminalObjects(String domainName, Long userId, String guid, ArrayList tslist) throws Exception
	{
		JSONObject d = domain(domainName);
		JSONObject o = DirectoryStore.byGUID(d, guid);
		Properties p = new Properties();
		if(o != null)
		{
			p.put("TerminalService", DirectoryStore.toProps(d, o, tslist == null ? new ArrayList() : tslist, false));
		}
		return p;
	}

	private static NativeError photo(String dn, String guid, String photoAttrib, String domainName, byte[] data, boolean read)
	{
		NativeError err = new NativeError();
		java.io.File f = new java.io.File(DirectoryStore.home(), "webapps/adssp/temp/profilephotos/" + guid + ".jpeg");
		synchronized(DirectoryStore.class)
		{
			try
			{
				JSONObject o = DirectoryStore.byDN(domain(domainName), dn);
				if(o == null)
				{
					err.addError(guid, "SEVERE", NO_OBJECT);
				}
				else if(read)
				{
					String v = DirectoryStore.first(o, photoAttrib);
					if(v != null)
					{
						f.getParentFile().mkdirs();
						java.nio.file.Files.write(f.toPath(), java.util.Base64.getDecoder().decode(v));
					}
				}
				else
				{
					DirectoryStore.set(o, photoAttrib, data == null ? null : java.util.Base64.getEncoder().encodeToString(data));
					DirectoryStore.save();
				}
			}
			catch(Exception e)
			{
				err.addError(guid, "SEVERE", "adssp.error.native.set_attribute");
			}
		}
		return err;
	}

	/** Stores the photo file written for the GUID (temp/profilephotos/GUID.jpeg, as PhotoUploadHandler writes it) in the photo attribute, base64. */
	public static NativeError uploadPhoto(String dn, String guid, String photoAttrib, String domainName, Long loginId)
	{
		java.io.File f = new java.io.File(DirectoryStore.home(), "webapps/adssp/temp/profilephotos/" + guid + ".jpeg");
		try
		{
			return photo(dn, guid, photoAttrib, domainName, java.nio.file.Files.readAllBytes(f.toPath()), false);
		}
		catch(java.io.IOException e)
		{
			NativeError err = new NativeError();
			err.addError(guid, "SEVERE", "adssp.error.native.set_attribute");
			return err;
		}
	}

	public static NativeError removePhoto(String dn, String guid, String photoAttrib, String domainName, Long loginId)
	{
		return photo(dn, guid, photoAttrib, domainName, null, false);
	}

	/** Writes the stored photo of the user to temp/profilephotos/GUID.jpeg. */
	public static NativeError getUserPhoto(String dn, String guid, String photoAttrib, String domainName, Long loginId)
	{
		return photo(dn, guid, photoAttrib, domainName, null, true);
	}

	/** No Windows service here: returns the type last set in this run, or null. */
	public static String getServiceStartupType(String serviceName)
	{
		return serviceStartup.get(serviceName);
	}

	public static void setServiceStartupType(String serviceName, boolean automatic)
	{
		serviceStartup.put(serviceName, automatic ? "Automatic" : "Manual");
	}
}
