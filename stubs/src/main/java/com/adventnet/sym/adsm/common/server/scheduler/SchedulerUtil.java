/* Stand-in for the maker's framework class SchedulerUtil: schedule admin-status values, the same as the
   product's server.scheduler.SchedulerUtil. */
package com.adventnet.sym.adsm.common.server.scheduler;

public class SchedulerUtil
{
	public static final int ADMIN_STATUS_ENABLE = com.calvodex.adssp.server.scheduler.SchedulerUtil.ADMIN_STATUS_ENABLE;
	public static final int ADMIN_STATUS_DISABLE = com.calvodex.adssp.server.scheduler.SchedulerUtil.ADMIN_STATUS_DISABLE;
}
