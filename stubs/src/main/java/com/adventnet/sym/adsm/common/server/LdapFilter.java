/* Stand-in for the directory server's filter evaluation: parses RFC 4515 filters as the product
 * builds them ((&..), (|..), (!..), =, >=, <=, ~=, presence, substrings, the bitwise matching rules
 * 1.2.840.113556.1.4.803/804 and the chain rule 1941) and matches them against stored objects. */
package com.adventnet.sym.adsm.common.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LdapFilter
{
	private char op; // & | ! = > < ~ * (presence) s (substring) b (bit and) o (bit or) c (chain)
	private String attr, value;
	private String[] parts;
	private List<LdapFilter> subs = new ArrayList<LdapFilter>();
	private String src;
	private int pos;

	public static LdapFilter parse(String s)
	{
		LdapFilter p = new LdapFilter();
		p.src = s.trim();
		if(!p.src.startsWith("("))
		{
			p.src = "(" + p.src + ")";
		}
		return p.read();
	}

	private LdapFilter read()
	{
		while(src.charAt(pos) == ' ')
		{
			pos++;
		}
		if(src.charAt(pos++) != '(')
		{
			throw new IllegalArgumentException("Bad filter: " + src);
		}
		LdapFilter f = new LdapFilter();
		char c = src.charAt(pos);
		if(c == '&' || c == '|' || c == '!')
		{
			f.op = c;
			pos++;
			while(src.charAt(pos) != ')')
			{
				if(src.charAt(pos) == ' ')
				{
					pos++;
					continue;
				}
				if(c == '!' && src.charAt(pos) != '(')
				{
					// the directory also takes a negated item without its own parentheses: (!manager=*)
					int end = src.indexOf(')', pos);
					f.subs.add(parse(src.substring(pos, end)));
					pos = end;
					continue;
				}
				f.subs.add(read());
			}
			pos++;
			return f;
		}
		int end = pos;
		while(src.charAt(end) != ')')
		{
			end++;
		}
		String item = src.substring(pos, end);
		pos = end + 1;
		int eq = item.indexOf('=');
		String left = item.substring(0, eq);
		String right = item.substring(eq + 1);
		if(left.endsWith(">") || left.endsWith("<") || left.endsWith("~"))
		{
			f.op = left.charAt(left.length() - 1);
			left = left.substring(0, left.length() - 1);
		}
		else if(left.contains(":"))
		{
			String[] lp = left.split(":");
			String rule = lp[lp.length - 1];
			f.op = rule.endsWith(".803") ? 'b' : rule.endsWith(".804") ? 'o' : rule.endsWith(".1941") ? 'c' : '=';
			left = lp[0];
		}
		else if(right.equals("*"))
		{
			f.op = '*';
		}
		else if(right.contains("*"))
		{
			f.op = 's';
			f.parts = right.split("\\*", -1);
			for(int i = 0; i < f.parts.length; i++)
			{
				f.parts[i] = unescape(f.parts[i]).toLowerCase();
			}
		}
		else
		{
			f.op = '=';
		}
		f.attr = left.trim();
		f.value = unescape(right);
		return f;
	}

	private static String unescape(String s)
	{
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c == '\\' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2)))
			{
				// Each escape becomes one char on its own, so a UTF-8 character escaped as several
				// octets turns into several chars here, while RFC 4515 reads the octets together
				// as UTF-8.
				b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else
			{
				b.append(c);
			}
		}
		return b.toString();
	}

	private static boolean isHex(char c)
	{
		return Character.digit(c, 16) >= 0;
	}

	public boolean matches(JSONObject domain, JSONObject o)
	{
		switch(op)
		{
			case '&':
				for(LdapFilter f : subs)
				{
					if(!f.matches(domain, o))
					{
						return false;
					}
				}
				return true;
			case '|':
				for(LdapFilter f : subs)
				{
					if(f.matches(domain, o))
					{
						return true;
					}
				}
				return false;
			case '!':
				return !subs.get(0).matches(domain, o);
			default:
		}
		List<String> vals = DirectoryStore.values(domain, o, attr);
		if(op == '*')
		{
			return !vals.isEmpty();
		}
		if(op == 'c')
		{
			return chain(domain, o, new ArrayList<String>());
		}
		boolean category = attr.equalsIgnoreCase("objectCategory");
		for(String v : vals)
		{
			// Any objectClass value also matches objectCategory here, so (objectCategory=user)
			// selects computers that carry objectClass user, which Active Directory, mapping user
			// to the Person category, does not return.
			if(category && (DirectoryStore.isClass(o, value) || v.equalsIgnoreCase(value) || v.substring(3, v.indexOf(',')).replace("-", "").equalsIgnoreCase(value)))
			{
				return true;
			}
			if(test(v))
			{
				return true;
			}
		}
		return false;
	}

	private boolean test(String v)
	{
		switch(op)
		{
			case '=':
			case '~':
				return v.equalsIgnoreCase(value) || attr.equalsIgnoreCase("objectGUID") && v.equalsIgnoreCase(value.replace("{", "").replace("}", ""));
			case '>':
			case '<':
				int c;
				try
				{
					c = Long.compare(Long.parseLong(v), Long.parseLong(value));
				}
				catch(NumberFormatException e)
				{
					c = v.compareToIgnoreCase(value);
				}
				return op == '>' ? c >= 0 : c <= 0;
			case 'b':
			case 'o':
				try
				{
					long a = Long.parseLong(v), m = Long.parseLong(value);
					return op == 'b' ? (a & m) == m : (a & m) != 0;
				}
				catch(NumberFormatException e)
				{
					return false;
				}
			case 's':
				String s = v.toLowerCase();
				if(!s.startsWith(parts[0]))
				{
					return false;
				}
				int at = parts[0].length();
				for(int i = 1; i < parts.length - 1; i++)
				{
					int k = s.indexOf(parts[i], at);
					if(k < 0)
					{
						return false;
					}
					at = k + parts[i].length();
				}
				return s.length() - at >= parts[parts.length - 1].length() && s.endsWith(parts[parts.length - 1]);
			default:
				return false;
		}
	}

	/** memberOf (or member) through nested groups. */
	private boolean chain(JSONObject domain, JSONObject o, List<String> seen)
	{
		for(String v : DirectoryStore.values(domain, o, attr))
		{
			if(DirectoryStore.norm(v).equals(DirectoryStore.norm(value)))
			{
				return true;
			}
			if(!seen.contains(DirectoryStore.norm(v)))
			{
				seen.add(DirectoryStore.norm(v));
				JSONObject next = DirectoryStore.byDN(domain, v);
				if(next != null && chain(domain, next, seen))
				{
					return true;
				}
			}
		}
		return false;
	}
}
