package com.calvodex.idmf.fw.util;

/**
 * Escaping of values put into queries, criteria and XML.
 */
public class IDMStringUtil
{
	/** A value matched literally by a criteria: its backslashes and '*' are escaped. */
	public static String mickeyCriteriaEscape(String value)
	{
		return value == null ? null : value.replace("\\", "\\\\").replace("*", "\\*");
	}

	/** A value matched literally by an SQL Server LIKE: '[', '%' and '_' in brackets. */
	public static String escapeSqlLikeQuery(String value)
	{
		return value == null ? null : value.replace("[", "[[]").replace("%", "[%]").replace("_", "[_]");
	}

	/** A value for an SQL string literal: single quotes doubled. */
	public static String queryEscape(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/** The characters & < > " ' written as XML entities. */
	public static String encodeURIComponent(String value)
	{
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
