package com.calvodex.adssp.server.util;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Fills the %name% macros of a message: a macro named in keyPairValue takes that value; with a
 * user (attribute value and attribute name, e.g. objectGUID), any other macro is that user's
 * directory attribute of the same name (%logonName% is the sAMAccountName).
 */
public class FormatUtil
{
	public static String getNameFormats(String domainName, String text, Hashtable keyPairValue)
	{
		return getNameFormats(domainName, text, null, null, keyPairValue, null);
	}

	public static String getNameFormats(String domainName, String text, String userValue, String userAttribute, Hashtable keyPairValue)
	{
		return getNameFormats(domainName, text, userValue, userAttribute, keyPairValue, null);
	}

	/** With a bundle, a text that is a resource key is first replaced by its value. */
	public static String getNameFormats(String domainName, String text, String userValue, String userAttribute, Hashtable keyPairValue, ADSSPResourceBundle rb)
	{
		if (text == null)
		{
			return null;
		}
		if (rb != null)
		{
			text = rb.getString(text);
		}
		ArrayList<String> macros = StringUtil.getMacrosFromString(text);
		ArrayList<String> attributes = new ArrayList<String>();
		for (String macro : macros)
		{
			if (keyPairValue != null && keyPairValue.get(macro) != null)
			{
				text = text.replace("%" + macro + "%", keyPairValue.get(macro).toString());
			}
			else if (!attributes.contains(macro))
			{
				attributes.add(macro);
			}
		}
		if (userValue != null && userAttribute != null && !attributes.isEmpty())
		{
			String[] ldapNames = new String[attributes.size()];
			for (int i = 0; i < ldapNames.length; i++)
			{
				ldapNames[i] = attributes.get(i).equals("logonName") ? "sAMAccountName" : attributes.get(i);
			}
			Properties values = UserUtil.getUserObjectDetails(userValue, domainName, ldapNames, false, userAttribute);
			for (int i = 0; i < ldapNames.length; i++)
			{
				text = text.replace("%" + attributes.get(i) + "%", values.getProperty(ldapNames[i], ""));
			}
		}
		return text;
	}
}
