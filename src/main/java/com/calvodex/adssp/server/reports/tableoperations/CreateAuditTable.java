package com.calvodex.adssp.server.reports.tableoperations;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.server.db.api.QueryGeneratorFactory;
import com.calvodex.adssp.server.reports.querygenerator.AuditMsSQLGenerator;
import com.calvodex.adssp.server.reports.querygenerator.AuditPgSQLGenerator;
import com.calvodex.adssp.server.reports.querygenerator.AuditQueryGenerator;

import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates an audit table (SSPAudit, SSPNotificationAudit, SSPSTEMailAudit, SSPUserAttemptsAudit)
 * with the statement that the database server's query generator gives for it.
 */
public class CreateAuditTable
{
	private static Logger logger = Logger.getLogger(CreateAuditTable.class.getName());

	/** False when the table could not be created. */
	public static boolean create(String tableName)
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement())
		{
			String query = createTableQuery(QueryGeneratorFactory.getInstance(), tableName, tableName + "_FK");
			if (query == null || query.isEmpty())
			{
				return false;
			}
			statement.execute(query);
			return true;
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Cannot create the audit table " + tableName, e);
			return false;
		}
	}

	/** The CREATE statements of the table with the given foreign key name, or null for a server without one. */
	public static String createTableQuery(AuditQueryGenerator qgObj, String tableName, String fkName)
	{
		if (qgObj instanceof AuditPgSQLGenerator)
		{
			return ((AuditPgSQLGenerator) qgObj).createTableQuery(tableName, fkName);
		}
		if (qgObj instanceof AuditMsSQLGenerator)
		{
			return ((AuditMsSQLGenerator) qgObj).createTableQuery(tableName, fkName);
		}
		return null;
	}
}
