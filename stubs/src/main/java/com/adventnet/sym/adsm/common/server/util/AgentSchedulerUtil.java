/* Stand-in for the maker's framework class AgentSchedulerUtil: logon agent settings and audit results;
   writing the logon script to the domain's NETLOGON share needs a Windows host and is a plain stand-in. */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AgentSchedulerUtil
{
	private static final Logger LOGGER = Logger.getLogger(AgentSchedulerUtil.class.getName());

	public static Properties getCustomProps(Long agentId)
	{
		Properties p = new Properties();
		JSONObject json = AgentSchedulerHandler.getCustomProps(agentId);
		for (String key : json.keySet())
		{
			if (!json.isNull(key))
			{
				p.put(key, json.get(key));
			}
		}
		return p;
	}

	public static void addToAuditActionResult(String objectGuid, Long generationId, String status)
	{
		try
		{
			Row r = new Row("AgentAuditActionResult");
			r.set("AGENT_ACTION_ID", generationId);
			r.set("OBJECT_GUID", objectGuid);
			r.set("STATUS", status);
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			obj.addRow(r);
			CommonUtil.getPersistence().add(obj);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "addToAuditActionResult", e);
		}
	}

	/** Plain stand-in: no logon script is written (no Windows host). */
	public static void writeScriptFile()
	{
		LOGGER.info("Logon script not written: no Windows host");
	}

	/** Plain stand-in: MSG_STATUS "success" without copying to a domain share. */
	public static Properties copyScriptFile(Long policyId)
	{
		Properties p = new Properties();
		p.setProperty("MSG_STATUS", "success");
		return p;
	}
}
