/*
 * Switches a scheduled task on or off by its schedule id. Each method sets the task's ADMIN_STATUS
 * column and saves it through CommonUtil's persistence layer, then calls METrack to match.
 */
package com.calvodex.adssp.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.me.tools.zcutil.METrack;

import java.util.logging.Level;
import java.util.logging.Logger;

public class METrackHandler
{
	private static Logger out = Logger.getLogger("ADSLogger");
	
	public static void disableScheduler(long scheduleId)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
			DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task",c);
			// If no task matches the id, nothing is written and METrack is left unchanged.
			if(!obj.isEmpty())
			{
				// Only the first matching row is changed.
				Row r = obj.getFirstRow("Scheduled_Task");
				r.set("ADMIN_STATUS", new Integer(4));
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj);
				out.log(Level.INFO,"Scheduler Disabled for " + scheduleId);
				// This call is reached only after the update has been saved, so a failed save
				// skips it.
				METrack.disable();
			}
		}
		catch(Exception e)
		{
			// Any exception ends up here and is printed, so the caller gets no sign of failure.
			e.printStackTrace();
		}
	}
	
	public static void enableScheduler(long scheduleId)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
			DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task",c);
			if(!obj.isEmpty())
			{
				Row r = obj.getFirstRow("Scheduled_Task");
				r.set("ADMIN_STATUS", new Integer(3));
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj);
				out.log(Level.INFO,"Scheduler Enabled for " + scheduleId);
				// As in disableScheduler, this runs only after the row with ADMIN_STATUS 3 has
				// been saved.
				METrack.enable();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
