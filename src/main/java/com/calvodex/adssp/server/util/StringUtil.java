/*
 * Static helpers that escape and unescape text for HTML, SQL literals, LDAP filters and DNs,
 * scripts and shell commands; read parts of LDAP distinguished names; check and mask e-mail
 * addresses and phone numbers; and build random codes. Most escapers chain String.replaceAll, so
 * search strings are regular expressions, and backslash and $ must be doubled in replacements. In
 * several of them the step order keeps text inserted by one step from being rewritten by a later
 * one. The DN helpers log failures through the one shared logger and return null or an empty
 * string instead of throwing.
 */
package com.calvodex.adssp.server.util;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class StringUtil {

	private static Logger strLogger = Logger.getLogger(StringUtil.class.getName());


	public static String htmlUnescape(String str)
	{
		if(str != null)
		{
			// "&amp;" is decoded last so that "&amp;lt;" yields the text "&lt;" rather than "<".
			String keys[] = {"&gt;" , "&lt;" , "&quot;", "&#39;", "&amp;"};
			String vals[] = {">" , "<" , "\"", "\'", "&"};

			for(int i=0;i<keys.length;i++)
			{
				String s = keys[i];

				if( str.contains(s))
				{
					str = str.replaceAll(s , vals[i]);
				}
			}
		}

		return str;
	}

	public static String queryEscape(String str)
	{
		if(str == null) {
			return null;
		}

		String chars[] = {"'"};
		String ret = str;

		for(String s : chars) {
			if(ret.contains(s)) {
				// Doubles each single quote, so "it's" becomes "it''s".
				ret = ret.replaceAll("\'", "''");
			}
		}

		return ret;
	}

	/**
	 * getRdns lists RDNs right to left, so the DC values are joined first into a dotted domain and
	 * each later RDN is appended after a slash. hierarchyLevel drops that many RDNs from the left.
	 * "CN=User1,OU=Sales,DC=example,DC=com" gives "example.com/Sales/User1", or
	 * "example.com/Sales" with level 1. The result is null for an unparsable DN or when no RDN is
	 * visited.
	 */
	public static String getCanonicalName (String distinguishedName, int hierarchyLevel)
	{
		String canonicalName = null;

		try
		{
			LdapName dn = new LdapName(distinguishedName);
			List<Rdn> rdns = dn.getRdns();

			for(int i = 0; i < (rdns.size() - hierarchyLevel); i++)
			{
				Rdn rdn = rdns.get(i);

				if(rdn.getType().equalsIgnoreCase("DC"))
				{
					canonicalName = rdn.getValue() + (canonicalName == null ? "" : "." + canonicalName);
				}
				else
				{
					canonicalName = canonicalName + "/" + rdn.getValue();
				}
			}
		}
		catch(InvalidNameException ine)		{			strLogger.log(Level.INFO, "Invalid LDAP name : " + distinguishedName);		}
		catch(Exception e)		{			strLogger.log(Level.INFO, e.getMessage());		}
    	
		return canonicalName;
	}

	/**
	 * Falls back to the DN text when no canonical form is built, so only a null DN gives null.
	 */
	public static String getCanonicalName (String distinguishedName)
	{
		String canonicalName = getCanonicalName(distinguishedName, 0);

		return  ( canonicalName == null ? (distinguishedName) : canonicalName );
	}
	
	
	public static boolean isValidEmailID(String mailId)
	{
		boolean isValid = false;

		if(mailId != null)
		{
			mailId = mailId.toLowerCase();

			if(mailId.indexOf(" ") == -1)
			{
				Pattern p = Pattern.compile(".+@.+\\.[a-zA-Z]+");
				Matcher m = p.matcher(mailId);

				isValid = m.matches();
			}
		}

		return isValid;
	}
	
	
	/**
	 * Writes NUL, '*', '(', ')', '\', '#', '&' and '$' (codes 0, 42, 40, 41, 92, 35, 38, 36) as a
	 * backslash plus two hex digits, so "a*(b)" becomes "a\2a\28b\29". The argument must be
	 * non-null.
	 */
	public static String ldapEscape(String unescapedString) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < unescapedString.length(); i++) {
			char curChar = unescapedString.charAt(i);
			switch (curChar) {
			case 0:
				sb.append("\\00");
				break;
			case 42:
				sb.append("\\2a");
				break;
			case 40:
				sb.append("\\28");
				break;
			case 41:
				sb.append("\\29");
				break;
			case 92:
				sb.append("\\5c");
				break;
			case 35:
				sb.append("\\23");
				break;
			case 38:
				sb.append("\\26");
				break;
			case 36:
				sb.append("\\24");
				break;
			default:
				sb.append(curChar);
			}
		}
		return sb.toString();
	}

	public static String scriptEscape(String str) {
		if(str == null) {
			return null;
		}

		String chars[] = {"\n", "\r"};
		// Each replacement yields a literal backslash followed by n or r, so a line break becomes
		// the two characters \n or \r.
		String escapedChars[] = {"\\\\n", "\\\\r"};
		String ret = str;

		for(int i = 0; i < chars.length; i++) {
			if(ret.contains(chars[i])) {
				ret = ret.replaceAll(chars[i], escapedChars[i]);
			}
		}

		return ret;
	}

    public static String escapeSplChars(String input) {
        // Puts a backslash before each $, \, / and %. Backslashes are doubled first, so the ones
        // added for the other three are not doubled again: "50%/a$" becomes "50\%\/a\$".
        if (input != null && (input.indexOf("$") != -1 || input.indexOf("\\") != -1 || input.indexOf("/") != -1 || input.indexOf("%") != -1)){
            return input.replaceAll("[\\\\]", "\\\\\\\\").replaceAll("[\\$]", "\\\\\\$").replaceAll("[\\/]", "\\\\\\/").replaceAll("[\\%]", "\\\\\\%");
        }
        return input;
    }
    
    /**
     * Decodes HTML entities first, then a fixed list of upper-case percent codes; "%2f" stays as
     * is. "%25" runs last, so only one layer is removed and "%2520" gives "%20", not a space. Null
     * is not accepted.
     */
    public static String decodeURIComponent(String str){
        str = str.replaceAll("&lt;","<");
        str = str.replaceAll("&gt;",">");
        str = str.replaceAll("&quot;","\"");
        str = str.replaceAll("&#39;","\'");
        str = str.replaceAll("&amp;","&");
        str = str.replaceAll("%3D","=");
        str = str.replaceAll("%40","@");
        str = str.replaceAll("%23","#");
        str = str.replaceAll("%24","\\$");
        str = str.replaceAll("%26","&");
        str = str.replaceAll("%5E","^");
        str = str.replaceAll("%2F","/");
        str = str.replaceAll("%3F","?");
        str = str.replaceAll("%2B","+");
        str = str.replaceAll("%22","\"");
        str = str.replaceAll("%5C", "\\\\");
        str = str.replaceAll("%2C", ",");
        str = str.replaceAll("%20"," ");
        str = str.replaceAll("%3B",";");
        str = str.replaceAll("%25","%");
        return str;
    }
    
    /**
     * Entity-escapes &, <, >, " and '. The & is replaced first so the inserted entities are not
     * escaped again. Null is not accepted.
     */
    public static String encodeURIComponent(String str){
        str = str.replaceAll("&","&amp;");
        str = str.replaceAll("<","&lt;");
        str = str.replaceAll(">","&gt;");
        str = str.replaceAll("\"","&quot;");
        str = str.replaceAll("\'","&#39;");
        return str;
    }

    public static String getStringFromArray(String[] ar){
        StringBuffer str = new StringBuffer();
        for(int i=0;ar!=null && i<ar.length;i++){
            if(str.length()>0){
                str.append(",");
            }
            str.append(ar[i]);
        }
        return str.toString();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty() || "".equals(str);
    }

	/**
	 * Each pass takes the next size characters and keeps them up to the first space, or keeps all
	 * of them and adds a space. ("abcdefgh", 3) gives "abc def gh", and ("ab cdefg", 3) gives "ab
	 * cde fg". size must be at least 1 for each pass to advance.
	 */
	public static String getSplitString(String s, int size){
		StringBuffer buf = new StringBuffer();
		int len = s.length();
		int l = 0;

		while(len > size){
			String str = s.substring(l, (l+size));
			int index = str.indexOf(" ");

			if(index == -1){
				buf.append(str+" ");
				len -= size;
				l += size;
			
				continue;
			}

			buf.append(str.substring(0, index+1));

			len -= (index+1);
			l += (index+1);
		}

		buf.append(s.substring(l));

		return buf.toString();
	} 

	/**
	 * Number of parts of at most size characters that s is split into.
	 */
	public static int stringSplitCount(String s, int size){
		// Ceiling division: length 10 and size 3 give (10 + 2) / 3 = 4.
		return (s.length() + size - 1) / size;
	}

	/**
	 * Entity-escapes <, > and ", then backslash-escapes backslashes and then single quotes, so
	 * "it's <b>" becomes "it\'s &lt;b&gt;". Null gives null.
	 */
	public static String XSSEscape(String str)
	{
		if(str == null)
		{
			return null;
		}
		
		str = str.replaceAll("<", "&lt;");
		str = str.replaceAll(">", "&gt;");
		str = str.replaceAll("\"", "&quot;");

		String chars[] = {"\\", "\"", "\'"};		
		String ret = str;
		
		for(String s : chars) 
		{
			if(ret.contains(s)) 
			{
				if(s.equalsIgnoreCase("\\"))
				{
					ret = ret.replaceAll("\\\\", "\\\\\\\\");
				}
				else
				{					
					ret = ret.replaceAll(s, "\\\\" + s);
				}
			}
		}

		return ret;
	}
	public static String htmlEscape(String str) 
	{
		if(str != null) 
		{
			// & is replaced first so the entities added for later keys are not escaped again;
			// single quotes are left as they are.
			String keys[] = {"&" , ">" , "<" , "\""};
			String vals[] = {"&amp;" , "&gt;" , "&lt;" , "&quot;"};

			for(int i=0;i<keys.length;i++) 
			{
				String s = keys[i];

				if( str.contains(s)) 
				{
					str = str.replaceAll(s , vals[i]);
				}
			}
		}

		return str;
	}
	
	  public static String escapeDN(String string){
		  String DN_ESCAPE_CHARECTERS[] = {"/"};
		  if(string == null) {
		    return null;
		  } 
		  return escapeString(string , DN_ESCAPE_CHARECTERS);
		 }
		 
		/**
		 * A backslash entry is special-cased because its regex and its replacement must both be
		 * doubled. Other entries are used as regexes directly, so they match literally only when
		 * they have no regex meaning, as with "/". The string must be non-null.
		 */
		public static String escapeString(String string , String escapeChars[]) {
		 String escapedString = string;
		 for(String s : escapeChars) {
		  if( escapedString.contains(s)) {
		   if(s.equalsIgnoreCase("\\"))
		   {
		    escapedString = escapedString.replaceAll("\\\\", "\\\\\\\\");
		   }
		   else
		   {    
		    escapedString = escapedString.replaceAll(s, "\\\\" + s);
		   }  
		   
		  }
		 }
		 return escapedString;
		}  
		
		 public static String generateUniqueCode(int len , ADSSPResourceBundle rb){
		  String chars = rb.getString("adssp.common.unique.code");
		  return generateUniqueCode(len,chars);
		 } 
		
		 /**
		  * Picks each character uniformly from the trimmed pool with SecureRandom. A length below
		  * 1 means 8, and a pool that is empty after trimming makes nextInt throw
		  * IllegalArgumentException.
		  */
		 public static String generateUniqueCode(int len , String chars){
		  len = len < 1 ? 8 : len;
		  Random r = new SecureRandom();
		  chars = chars.trim();
		  char[] buf = new char[len];
		  for (int i = 0; i < buf.length; i++)
		  {
		      buf[i] = chars.charAt(r.nextInt(chars.length()));
		  }
		  return new String(buf);
		 }
		 
		 public static String getPartialMailID(String email){
		  	int atIndex = email.indexOf("@");
		  	int dotLastIndex = email.lastIndexOf('.');
		  	char charMail[] = email.toCharArray();
		
		  	if(atIndex > 2){
		  		Arrays.fill(charMail, 2, atIndex, '*');
		  	}
		  	if(dotLastIndex != -1){
		  		if(email.substring(atIndex+1, dotLastIndex).length() > 2){
		  			Arrays.fill(charMail, atIndex+3, dotLastIndex, '*');
		  		}
		  	}
		  
		  	return new String(charMail);
		 }
		  
		 /**
		  * "9876543210" becomes "98******10"; input of four characters or fewer is returned
		  * unchanged.
		  */
		 public static String getPartialMobNo(String mob){
			 char charMob[] = mob.toCharArray();
		    	
		    	if(charMob.length > 4){
		    		Arrays.fill(charMob, 2, (charMob.length - 2), '*');
		    	}
		    	
		    	return new String(charMob);
		  }
		  
		  public static boolean isValidMobileNo(String mobile)
			{
				boolean isValid = false;
				// Needs six or more characters, all drawn from digits, '+', '(', ')' and '-', so
				// "+1(555)-0100" passes.
				if(mobile != null && mobile.length() >= 6 && !mobile.contains(" "))
				{
					Pattern p = Pattern.compile("^[0-9+\\(\\)\\-]+");
					Matcher m = p.matcher(mobile);
					isValid = m.matches();
				}
				return isValid;
			}
		  /**
		   * Collects the text between successive pairs of % signs, skipping empty pairs and an
		   * unpaired last %, so "Hi %NAME%, %%, %DATE%" gives [NAME, DATE]. Null input is caught
		   * and gives an empty list.
		   */
		  public static ArrayList<String> getMacrosFromString(String str)
		  {
			  ArrayList<String> macroList=new ArrayList<String>();
			  try
			  {
				  String PERCENT="%";
				  int firstIndex=str.indexOf(PERCENT);
				  while (firstIndex!=-1)
				  {
					  int secondIndex=str.indexOf(PERCENT,firstIndex+1);
					  if(secondIndex==-1)
					  {
						  break;
					  }
					  if(firstIndex+1!=secondIndex)
					  {
						  macroList.add(str.substring(firstIndex+1, secondIndex));
					  }
					  firstIndex =str.indexOf(PERCENT,secondIndex+1);
				  }
			  }
			  catch(Exception e)
			  {
				  e.printStackTrace();
			  }
			  return macroList;
		  }
		  
		  public static String getCNFromDN(String distinguishedName)
		    {
		    	StringBuffer cn = new StringBuffer();
		    	
		    	try
		    	{
		    		LdapName dn = new LdapName(distinguishedName);
		        	List<Rdn> rdns = dn.getRdns(); 
			    	int l = rdns.size();
			    	// The last RDN in getRdns order is the leftmost one, so
			    	// "CN=User1,OU=Sales,DC=example" gives "User1". An empty DN throws here and
			    	// gives an empty string.
			    	Rdn rdn = rdns.get(l - 1);
		        	
		        	cn.append(rdn.getValue());
		    	}
		    	catch(InvalidNameException ine)		{			strLogger.log(Level.INFO, "Invalid LDAP name : " + distinguishedName);		}
		    	catch(Exception e)		{			strLogger.log(Level.INFO, e.getMessage());		}
		    		    	
		    	return cn.toString();
		    }
		  
		    public static String getLocalizedString(String value)
		    {
				StringBuffer fmtString = new StringBuffer();

		    	try 
		    	{
		    		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
					// Each space-separated token is a bundle key. Translations are joined with a
					// space after each one, and a failed lookup returns the text built so far.
					StringTokenizer st = new StringTokenizer(value, " ");

					while(st.hasMoreTokens())
					{
						fmtString.append(rb.getString(st.nextToken()));
						fmtString.append(" ");
					}
				}
		    	catch(Exception e)			{			e.printStackTrace();		}

				return fmtString.toString();
		    }
		    
		    public static String getNameFromDN(String distinguishedName)
		    {
		    	String name = null;

		    	try
		    	{
		        	LdapName dn = new LdapName(distinguishedName);
		        	List<Rdn> rdns = dn.getRdns();

		        	if(rdns.size() > 0)
		        	{
			        	Rdn rdn = rdns.get(rdns.size() - 1);
			        	// A value that is not a String fails this cast, and the catch then gives
			        	// null.
			        	name = (String)rdn.getValue();
		        	}
		    	}
		    	catch(InvalidNameException ine)		{			strLogger.log(Level.INFO, "Invalid LDAP name : " + distinguishedName);		}
		    	catch(Exception e)		{			strLogger.log(Level.INFO, e.getMessage());		}

		        return name;
		    }

	public static String sshEscape(String str)
	{
		if(isEmpty(str))
		{
			return str;
		}
		// Backslashes are doubled first so the ones added for ", (, ), ' and $ are not doubled
		// again: a"b$ becomes a\"b\$.
		str = str.replaceAll("\\\\", "\\\\\\\\");
		str = str.replaceAll("\"", "\\\\\"");
		str = str.replaceAll("\\(", "\\\\(");
		str = str.replaceAll("\\)", "\\\\)");
		str = str.replaceAll("'", "\\\\'");
		str = str.replaceAll("\\$", "\\\\\\$");

		return str;
	}

	/**
	 * All these characters will be preserved by the shell if enclosed in single quotes:
	 * ‘|’, ‘&’, ‘;’, ‘(’, ‘)’, ‘<’, ‘>’, ‘ ’, ‘\t’, ‘\n’, ‘*’, ‘?’, ‘[’, ‘#’, ‘˜’, ‘=’, and ‘%’.
	 */
	public static String escapeSingleQuotedShellString(String str)
	{
		if(isEmpty(str))
		{
			return str;
		}
		// Each ' becomes '\'' which closes the quoted span, adds an escaped quote and reopens it,
		// so it's becomes it'\''s. The method adds no outer quotes.
		return str.replaceAll("'", "'\\\\''");
	}

}
