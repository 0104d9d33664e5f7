/* Stand-in for the maker's framework class AuditLog: writes a user-attempt audit row
   (SSPUserAttemptsAudit), creating the audit table when it is missing. */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditLog
{
	private static final Logger LOGGER = Logger.getLogger(AuditLog.class.getName());
	private static final String TABLE = "SSPUserAttemptsAudit";

	public static void addUserAttemptsAuditLog(String loginName, String domainName, String auditType, String errMsg, int status, String ip, String accessMode)
	{
		try
		{
			if (!AuditAPI.getInstance().checkAndCreateAuditTable(TABLE))
			{
				return;
			}
			Row r = new Row(TABLE);
			r.set("LOGIN_NAME", loginName);
			r.set("DOMAIN_NAME", domainName);
			r.set("HOST", ip);
			r.set("IP", ip);
			r.set("TIME", System.currentTimeMillis());
			r.set("TYPE", auditType);
			r.set("STATUS", status);
			r.set("ERROR_MESSAGE", errMsg);
			r.set("ACCESS_MODE", accessMode != null ? accessMode : "NULL");
			DataObject obj = CommonUtil.getPersistenceLite().constructDataObject();
			obj.addRow(r);
			CommonUtil.getPersistenceLite().add(obj);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "addUserAttemptsAuditLog", e);
		}
	}
}
