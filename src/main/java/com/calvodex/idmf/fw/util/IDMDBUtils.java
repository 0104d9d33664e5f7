package com.calvodex.idmf.fw.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database helpers of the identity framework: counts and pages of select queries.
 */
public class IDMDBUtils
{
	private static final Logger LOGGER = Logger.getLogger("IDMFLogger");

	/** The number of rows the query gives without its range; the query is left as it was. */
	public static Integer getUnmodifiedQueryCount(SelectQuery query)
	{
		Range range = query.getRange();
		Connection connection = null;
		DataSet dataSet = null;
		int count = 0;
		try
		{
			query.setRange(null);
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataSet.next())
			{
				count++;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot count the rows of the query", e);
		}
		finally
		{
			query.setRange(range);
			safeClose(connection, dataSet);
		}
		return count;
	}

	/** The rows of page pageNumber (from 1) when a page holds pageSize rows. */
	public static Range constructRange(int pageNumber, int pageSize)
	{
		return new Range((Math.max(pageNumber, 1) - 1) * pageSize + 1, pageSize);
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
			LOGGER.log(Level.FINE, "Closing the data set", e);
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
			LOGGER.log(Level.FINE, "Closing the connection", e);
		}
	}
}
