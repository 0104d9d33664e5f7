/* Stand-in for the Active Directory the maker's native layer talks to: one JSON file in the product
 * home (conf/directory.conf, setting directory.file; a system property of that name overrides it) holding domains, their policies and their
 * objects. Searches run LDAP filters over it; every change is written back at once. */
package com.adventnet.sym.adsm.common.server;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectoryStore
{
	private static Logger logger = Logger.getLogger(DirectoryStore.class.getName());
	public static final String PWD_KEY = "passwordHash";
	public static final long EPOCH_DIFF = 116444736000000000L;
	private static JSONObject root;
	private static File file;
	private static long loadedAt = -1;

	/** Password hash and history never leave the stand-in. */
	public static boolean hidden(String key)
	{
		return key.equals(PWD_KEY) || key.equals("passwordHistory");
	}

	public static long fileTime(long millis)
	{
		return millis * 10000L + EPOCH_DIFF;
	}

	public static long now()
	{
		return fileTime(System.currentTimeMillis());
	}

	public static String home()
	{
		return com.adventnet.persistence.PersistenceInitializer.getServerHome().getPath();
	}

	static synchronized JSONObject root()
	{
		try
		{
			if(file == null)
			{
				Properties conf = new Properties();
				File cf = new File(home(), "conf" + File.separator + "directory.conf");
				if(cf.exists())
				{
					try(FileInputStream in = new FileInputStream(cf))
					{
						conf.load(in);
					}
				}
				String name = System.getProperty("directory.file", conf.getProperty("directory.file", "conf/directory.json"));
				File f = new File(name);
				file = f.isAbsolute() ? f : new File(home(), name);
			}
			if(root == null || file.lastModified() != loadedAt)
			{
				loadedAt = file.lastModified();
				root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Directory file not readable: " + file, e);
		}
		return root;
	}

	/** Lets tests point the stand-in at another file. */
	public static synchronized void setFile(File f)
	{
		file = f;
		root = null;
	}

	static synchronized void save()
	{
		try
		{
			File tmp = new File(file.getPath() + ".tmp");
			Files.write(tmp.toPath(), root.toString(1).getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			loadedAt = file.lastModified();
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Directory file not writable: " + file, e);
		}
	}

	public static synchronized List<JSONObject> domains()
	{
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = root().getJSONArray("domains");
		for(int i = 0; i < a.length(); i++)
		{
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	/** By DNS name, NetBIOS name or naming context. */
	public static synchronized JSONObject domain(String name)
	{
		if(name == null)
		{
			return null;
		}
		for(JSONObject d : domains())
		{
			if(name.equalsIgnoreCase(d.getString("name")) || name.equalsIgnoreCase(d.optString("flatName")) || name.equalsIgnoreCase(d.getString("dn")))
			{
				return d;
			}
		}
		return null;
	}

	public static synchronized JSONObject domainOfDN(String dn)
	{
		JSONObject best = null;
		if(dn != null)
		{
			for(JSONObject d : domains())
			{
				if(under(dn, d.getString("dn")) && (best == null || d.getString("dn").length() > best.getString("dn").length()))
				{
					best = d;
				}
			}
		}
		return best;
	}

	public static synchronized JSONObject domain(Properties details, String baseDN)
	{
		JSONObject d = null;
		if(details != null)
		{
			for(String k : new String[]{"DOMAIN_NAME", "DOMAIN_DNS_NAME", "DOMAIN_FLAT_NAME"})
			{
				if(d == null)
				{
					d = domain(details.getProperty(k));
				}
			}
		}
		return d != null ? d : domainOfDN(baseDN);
	}

	public static List<JSONObject> objects(JSONObject domain)
	{
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = domain.getJSONArray("objects");
		for(int i = 0; i < a.length(); i++)
		{
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	public static boolean under(String dn, String base)
	{
		if(base == null || base.isEmpty())
		{
			return true;
		}
		String a = norm(dn), b = norm(base);
		return a.equals(b) || a.endsWith("," + b);
	}

	public static String norm(String dn)
	{
		return dn == null ? "" : dn.replaceAll("\\s*,\\s*", ",").toLowerCase();
	}

	public static JSONObject byDN(JSONObject domain, String dn)
	{
		for(JSONObject o : objects(domain))
		{
			if(norm(o.getString("distinguishedName")).equals(norm(dn)))
			{
				return o;
			}
		}
		return null;
	}

	/** Finds an object by DN, then SID, then GUID, then sAMAccountName; the first non-null key wins. */
	public static JSONObject find(JSONObject domain, String dn, String sid, String sam)
	{
		for(JSONObject o : objects(domain))
		{
			if((dn != null && norm(o.getString("distinguishedName")).equals(norm(dn)))
				|| (dn == null && sid != null && sid.equalsIgnoreCase(o.optString("objectSid")))
				|| (dn == null && sid == null && sam != null && sam.equalsIgnoreCase(o.optString("sAMAccountName"))))
			{
				return o;
			}
		}
		return null;
	}

	public static JSONObject byGUID(JSONObject domain, String guid)
	{
		String g = guid.replace("{", "").replace("}", "");
		for(JSONObject o : objects(domain))
		{
			if(g.equalsIgnoreCase(o.optString("objectGUID")))
			{
				return o;
			}
		}
		return null;
	}

	/** Values of one stored attribute, looked up ignoring case. */
	public static ArrayList<String> stored(JSONObject o, String attr)
	{
		ArrayList<String> l = new ArrayList<String>();
		for(String k : o.keySet())
		{
			if(k.equalsIgnoreCase(attr) && !hidden(k))
			{
				Object v = o.get(k);
				if(v instanceof JSONArray)
				{
					for(int i = 0; i < ((JSONArray) v).length(); i++)
					{
						l.add(((JSONArray) v).get(i).toString());
					}
				}
				else
				{
					l.add(v.toString());
				}
			}
		}
		return l;
	}

	public static String first(JSONObject o, String attr)
	{
		ArrayList<String> l = values(null, o, attr);
		return l.isEmpty() ? null : l.get(0);
	}

	public static long num(JSONObject o, String attr)
	{
		String s = first(o, attr);
		try
		{
			return s == null ? 0 : Long.parseLong(s);
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}

	public static boolean isClass(JSONObject o, String cls)
	{
		for(String c : stored(o, "objectClass"))
		{
			if(c.equalsIgnoreCase(cls))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isUser(JSONObject o)
	{
		return isClass(o, "user") && !isClass(o, "computer");
	}

	public static long policy(JSONObject domain, String name)
	{
		return domain.getJSONObject("policy").optLong(name, 0);
	}

	public static boolean isLocked(JSONObject domain, JSONObject o)
	{
		long t = num(o, "lockoutTime");
		long dur = policy(domain, "lockoutDuration") * 600000000L;
		return t != 0 && (dur == 0 || now() < t + dur);
	}

	public static boolean isPwdExpired(JSONObject domain, JSONObject o)
	{
		long set = num(o, "pwdLastSet");
		long max = policy(domain, "maxPwdAge") * 864000000000L;
		return set == 0 || ((num(o, "userAccountControl") & 0x10000) == 0 && max != 0 && now() > set + max);
	}

	/** Values of an attribute as the directory reports them, computed ones included. */
	public static ArrayList<String> values(JSONObject domain, JSONObject o, String attr)
	{
		ArrayList<String> l = stored(o, attr);
		if(!l.isEmpty())
		{
			return l;
		}
		if(domain == null)
		{
			domain = domainOfDN(o.getString("distinguishedName"));
		}
		String dn = o.getString("distinguishedName");
		String a = attr.toLowerCase();
		if(a.equals("memberof") || a.equals("directreports"))
		{
			for(JSONObject x : objects(domain))
			{
				for(String v : stored(x, a.equals("memberof") ? "member" : "manager"))
				{
					if(norm(v).equals(norm(dn)))
					{
						l.add(x.getString("distinguishedName"));
					}
				}
			}
		}
		else if(a.equals("name") || a.equals("cn") || a.equals("ou") && isClass(o, "organizationalUnit"))
		{
			String rdn = dn.split("(?<!\\\\),")[0];
			// Escapes stay in the value, so CN=Smith\, Ann gives the name Smith\, Ann, where
			// Active Directory returns Smith, Ann.
			l.add(rdn.substring(rdn.indexOf('=') + 1));
		}
		else if(a.equals("canonicalname"))
		{
			l.add(canonical(dn));
		}
		else if(a.equals("objectcategory"))
		{
			String c = isClass(o, "computer") ? "Computer" : isClass(o, "user") ? "Person" : isClass(o, "group") ? "Group" : isClass(o, "organizationalUnit") ? "Organizational-Unit" : isClass(o, "domainDNS") ? "Domain-DNS" : "Container";
			l.add("CN=" + c + ",CN=Schema,CN=Configuration," + domain.getString("dn"));
		}
		else if(a.equals("lockoutduration") && isUser(o))
		{
			// Active Directory keeps lockoutDuration on the domain object as a negative count of
			// 100-nanosecond units; this stub reports it on each user as a positive count instead,
			// so a policy value of 30 gives 30 × 600000000 = 18000000000.
			l.add(Long.toString(policy(domain, "lockoutDuration") * 600000000L));
		}
		else if(a.equals("msds-user-account-control-computed") && isUser(o))
		{
			l.add(Long.toString((isLocked(domain, o) ? 0x10 : 0) | (isPwdExpired(domain, o) ? 0x800000 : 0)));
		}
		else if(a.equals("primarygrouptoken") && isClass(o, "group"))
		{
			String sid = o.optString("objectSid");
			l.add(sid.substring(sid.lastIndexOf('-') + 1));
		}
		else if(a.equals("domainname"))
		{
			l.add(domain.getString("name"));
		}
		return l;
	}

	public static String canonical(String dn)
	{
		StringBuilder dom = new StringBuilder();
		ArrayList<String> rest = new ArrayList<String>();
		for(String part : dn.split("(?<!\\\\),"))
		{
			part = part.trim();
			if(part.toUpperCase().startsWith("DC="))
			{
				dom.append(dom.length() > 0 ? "." : "").append(part.substring(3));
			}
			else
			{
				rest.add(0, part.substring(part.indexOf('=') + 1));
			}
		}
		for(String r : rest)
		{
			dom.append('/').append(r);
		}
		return dom.toString();
	}

	/** The search result shape the product reads: attribute name as asked -> ArrayList of String ("*" or none: all stored ones). */
	public static Properties toProps(JSONObject domain, JSONObject o, List attrs, boolean needDN)
	{
		Properties p = new Properties();
		if(attrs == null || attrs.isEmpty() || attrs.contains("*"))
		{
			// With "*" only stored attributes are copied, so memberOf, which Active Directory also
			// returns for "*", comes back here only when it is named in attrs.
			for(String k : o.keySet())
			{
				if(!hidden(k))
				{
					p.put(k, stored(o, k));
				}
			}
			if(attrs == null || attrs.isEmpty())
			{
				return p;
			}
		}
		for(Object a : attrs)
		{
			if(a.equals("*"))
			{
				continue;
			}
			ArrayList<String> v = values(domain, o, (String) a);
			if(!v.isEmpty())
			{
				p.put(a, v);
			}
		}
		if(needDN && p.get("distinguishedName") == null)
		{
			p.put("distinguishedName", values(domain, o, "distinguishedName"));
		}
		return p;
	}

	public static List<JSONObject> search(JSONObject domain, String baseDN, String filter)
	{
		LdapFilter f = LdapFilter.parse(filter == null || filter.trim().isEmpty() ? "(objectClass=*)" : filter);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for(JSONObject o : objects(domain))
		{
			if(under(o.getString("distinguishedName"), baseDN) && f.matches(domain, o))
			{
				l.add(o);
			}
		}
		return l;
	}

	public static void set(JSONObject o, String attr, List<String> vals)
	{
		for(String k : new ArrayList<String>(o.keySet()))
		{
			if(k.equalsIgnoreCase(attr))
			{
				o.remove(k);
			}
		}
		if(vals != null && !vals.isEmpty())
		{
			o.put(attr, vals.size() == 1 ? (Object) vals.get(0) : new JSONArray(vals));
		}
		// Active Directory holds whenChanged as a generalized time string; this stub writes
		// System.currentTimeMillis as decimal digits instead.
		o.put("whenChanged", Long.toString(System.currentTimeMillis()));
	}

	public static void set(JSONObject o, String attr, String val)
	{
		ArrayList<String> l = new ArrayList<String>();
		if(val != null)
		{
			l.add(val);
		}
		set(o, attr, l);
	}

	public static String hash(String password)
	{
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return "pbkdf2-sha256$10000$" + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(pbkdf2(password, salt, 10000));
	}

	public static boolean verify(String password, String stored)
	{
		if(password == null || stored == null)
		{
			return false;
		}
		String[] p = stored.split("\\$");
		byte[] h = pbkdf2(password, Base64.getDecoder().decode(p[2]), Integer.parseInt(p[1]));
		return java.security.MessageDigest.isEqual(h, Base64.getDecoder().decode(p[3]));
	}

	private static byte[] pbkdf2(String password, byte[] salt, int iterations)
	{
		try
		{
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Prints a hash for a plain password, for writing the directory file by hand. */
	public static void main(String[] args)
	{
		for(String a : args)
		{
			System.out.println(a + " " + hash(a));
		}
	}
}
