/* Stand-in for the maker's task engine class PersistenceUtil: looks up a saved schedule's id by its name. */
package com.adventnet.taskengine.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PersistenceUtil
{
	/** SCHEDULE_ID of the Schedule row named so; throws when there is none. */
	public static long getIDByNameForSchedule(String scheduleName) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("select SCHEDULE_ID from Schedule where SCHEDULE_NAME = ?"))
		{
			ps.setString(1, scheduleName);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					return rs.getLong(1);
				}
			}
		}
		throw new Exception("No schedule named " + scheduleName);
	}
}
