package com.calvodex.adssp.server.reports.tableoperations;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.server.db.api.MetaTableHandler;
import com.calvodex.adssp.server.reports.querygenerator.AuditPgSQLGenerator;
import com.calvodex.adssp.server.reports.querygenerator.AuditQueryGenerator;

import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves a full audit table aside (renamed to <table>_<time>, its rows kept for the reports through
 * SSPMETATABLE) and creates the table again empty.
 */
public class MoveRecreateTableHandler
{
	private static Logger logger = Logger.getLogger(MoveRecreateTableHandler.class.getName());
	private static final MoveRecreateTableHandler INSTANCE = new MoveRecreateTableHandler();

	public static MoveRecreateTableHandler getInstance()
	{
		return INSTANCE;
	}

	public synchronized void moveRecreateTable(String tableName, AuditQueryGenerator qgObj) throws Exception
	{
		String suffix = String.valueOf(System.currentTimeMillis());
		String newTableName = tableName + "_" + suffix;
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement())
		{
			statement.execute(qgObj.moveOrRenameQuery(tableName, newTableName));
			if (qgObj instanceof AuditPgSQLGenerator)
			{
				// PostgreSQL index names are unique per schema: the moved table's indexes give theirs up.
				((AuditPgSQLGenerator) qgObj).renameIndex(newTableName, suffix);
			}
			String createQuery = CreateAuditTable.createTableQuery(qgObj, tableName, tableName + "_FK" + suffix);
			if (createQuery == null)
			{
				throw new Exception("No create statement for " + tableName);
			}
			statement.execute(createQuery);
			MetaTableHandler.addMetaTableRow(tableName, newTableName, statement);
			logger.log(Level.INFO, "Audit table {0} moved to {1} and created again", new Object[] {tableName, newTableName});
		}
	}
}
