package com.calvodex.adssp.server.db.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryImpl;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SqlBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for running given SQL and for escaping values put into criteria and SQL text.
 */
public class QueryUtil
{
	private static final Logger logger = Logger.getLogger(QueryUtil.class.getName());

	/**
	 * Runs the given SQL on the statement; the description and the SQL are logged.
	 */
	public static ResultSet executeQuery(String description, Statement statement, String query) throws Exception
	{
		return executeQuery(description, statement, query, Boolean.TRUE);
	}

	/**
	 * Runs the given SQL on the statement; the SQL is logged only when logQuery is true.
	 */
	public static ResultSet executeQuery(String description, Statement statement, String query, Boolean logQuery) throws Exception
	{
		if (logQuery != null && logQuery)
		{
			logger.log(Level.INFO, "{0} : {1}", new Object[] { description, query });
		}
		else
		{
			logger.log(Level.FINE, description);
		}
		return statement.executeQuery(query);
	}

	/**
	 * Number of rows the query gives, ignoring its range.
	 */
	public static int getQueryResultCount(Query query) throws Exception
	{
		Range range = query.getRange();
		query.setRange(null);
		SqlBuilder count = new SqlBuilder();
		try
		{
			count.append("SELECT COUNT(*) FROM (");
			((QueryImpl) query).render(count);
			count.append(") count_query");
		}
		finally
		{
			query.setRange(range);
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = RelationalAPI.prepare(connection, count); ResultSet rs = ps.executeQuery())
		{
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	/**
	 * The first column of the first row of the given count SQL, 0 when there is no row.
	 */
	public static int getRowsCount(String query) throws Exception
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query))
		{
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	public static void safeClose(Connection connection, DataSet dataSet)
	{
		try
		{
			if (dataSet != null)
			{
				dataSet.close();
			}
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, "Closing the data set failed", e);
		}
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, "Closing the connection failed", e);
		}
	}

	/**
	 * Escapes a value put inside a quoted LIKE pattern of SQL text: quotes are doubled and the LIKE
	 * wildcards and the escape character are escaped.
	 */
	public static String criteriaEscape(String value)
	{
		if (value == null)
		{
			return null;
		}
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
	}

	public static String mySqlCritEscape(String value)
	{
		return criteriaEscape(value);
	}

	/**
	 * Escapes a value put into a Criteria pattern, so that its '*' and '\' are taken literally.
	 */
	public static String mickeyCriteriaEscape(String value)
	{
		if (value == null)
		{
			return null;
		}
		return value.replace("\\", "\\\\").replace("*", "\\*");
	}
}
