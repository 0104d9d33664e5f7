/* Stand-in for the maker's logon agent task flows (tasks adssp.xml.taskflow.gina_installation and
   adssp.xml.taskflow.gina_cusotmization): a scheduled run installs the agent on the computers of the schedule's OUs
   (SSPASDomainOUs) that have none yet, or customizes it on the computers still pending (SSPASPendingComputers), through
   the product's LogonAgentInstallationListener, as the install page does. */
package com.calvodex.ads.fw.agent.installation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentSchedulerHandler;
import com.calvodex.adssp.server.configuration.logonagent.installer.LogonAgentInstallationListener;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogonAgentTask implements Task
{
	private static DataObject rows(String table, String column, Object value) throws Exception
	{
		return CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
	}

	private static JSONArray values(DataObject obj, String table, String column) throws Exception
	{
		JSONArray values = new JSONArray();
		for (Iterator it = obj.getRows(table); it.hasNext();)
		{
			values.put(((Row) it.next()).get(column));
		}
		return values;
	}

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try
		{
			DataObject conf = rows(LogonAgentSchedulerHandler.LOGON_AGENT_CONFIG_TABLE, "SCHEDULE_ID", taskContext.getScheduleID());
			if (conf.isEmpty())
			{
				return;
			}
			Row c = conf.getFirstRow(LogonAgentSchedulerHandler.LOGON_AGENT_CONFIG_TABLE);
			Long agentId = (Long) c.get("AGENT_ID");
			String domainName = (String) c.get("DOMAIN_NAME");
			boolean customize = LogonAgentSchedulerHandler.CUSTOM_GINA_TASK_NAME.equals(taskContext.getTaskRow().get("TASK_NAME"));
			String action = customize ? "Customize" : "Install";
			JSONObject request = new JSONObject();
			if (customize)
			{
				request.put("SELECTED_GUIDS", values(rows("SSPASPendingComputers", "AGENT_ID", agentId), "SSPASPendingComputers", "OBJECT_GUID"));
			}
			else
			{
				request.put("SELECTED_OUS", values(rows(LogonAgentSchedulerHandler.LOGON_AGENT_OU_GROUP_CONFIG_TABLE, "AGENT_ID", agentId), LogonAgentSchedulerHandler.LOGON_AGENT_OU_GROUP_CONFIG_TABLE, "OU_DN"));
			}
			if ((customize ? request.getJSONArray("SELECTED_GUIDS") : request.getJSONArray("SELECTED_OUS")).length() == 0)
			{
				return;
			}
			JSONArray details = LogonAgentInstallationHandler.getComputers(domainName, customize ? LogonAgentInstallationHandler.INSTALLED_COMPUTERS : LogonAgentInstallationHandler.NEW_COMPUTERS, request, true);
			List<Properties> computers = new ArrayList<Properties>();
			for (int i = 0; i < details.length(); i++)
			{
				JSONObject d = details.getJSONObject(i);
				Properties p = new Properties();
				p.setProperty("sAMAccountName", d.getString("NAME"));
				p.setProperty("distinguishedName", d.optString("DN_STRING"));
				p.setProperty("objectGUID", d.optString("OBJECT_GUID"));
				p.setProperty("dNSHostName", d.optString("DNS_NAME"));
				p.setProperty("domainName", domainName);
				p.setProperty("installAction", action);
				p.setProperty("os", d.optString("OS"));
				p.setProperty("osVersion", d.optString("OS_VERSION"));
				computers.add(p);
			}
			if (!computers.isEmpty())
			{
				LogonAgentInstallationListener listener = new LogonAgentInstallationListener();
				listener.setGenerationId(GinaUtil.addToAgentAuditActions(-1L, action.toLowerCase()));
				listener.start("schedule-" + taskContext.getScheduleID(), computers, domainName, AgentSchedulerHandler.getCustomProps().optString("INSTALL_WITH"), action);
			}
		}
		catch (Exception e)
		{
			throw new TaskExecutionException(e);
		}
	}

	public void stopTask() throws TaskExecutionException
	{
	}
}
