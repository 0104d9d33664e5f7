package com.calvodex.adssp.server.db.api;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.server.reports.querygenerator.AuditMsSQLGenerator;
import com.calvodex.adssp.server.reports.querygenerator.AuditMySQL4Generator;
import com.calvodex.adssp.server.reports.querygenerator.AuditMySQL5Generator;
import com.calvodex.adssp.server.reports.querygenerator.AuditPgSQLGenerator;
import com.calvodex.adssp.server.reports.querygenerator.AuditQueryGenerator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates concrete Query Generator objects depending on the DB Server.
 * As of now, we support for MSSQL, MySQL, PgSQL
 *
 */
public class QueryGeneratorFactory {

    private static Logger logger = Logger.getLogger(QueryGeneratorFactory.class.getName());
    /**
     * Once built, the generator is cached for the life of the process and the database is not
     * checked again.
     */
    private static AuditQueryGenerator qgObj = null;

    /**
     * Generates a concrete Query Generator for the DB server reported by
     * Adventnet's RelationalAPI connection. We support for MSSQL, MySQL, PgSQL
     */
    private static AuditQueryGenerator getQGInstance() {

        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            DatabaseMetaData dbm = connection.getMetaData();
            int dbVersion = dbm.getDatabaseMajorVersion();
            String dbName = dbm.getDatabaseProductName();
            logger.log(Level.INFO, "DB NAME : VERSION :::::::::::::::: " + dbName + ":" + dbVersion);

            // The version check must come before the general MySQL branch. Any product name not
            // matched here, not only SQL Server, gets the MsSQL generator.
            if ("MySQL".equalsIgnoreCase(dbName) && dbVersion < 5) {
                qgObj = new AuditMySQL4Generator();
            } else if ("MySQL".equalsIgnoreCase(dbName)) {
                qgObj = new AuditMySQL5Generator();
            } else if ("PostgreSQL".equalsIgnoreCase(dbName)) {
                qgObj = new AuditPgSQLGenerator();
            } else {
                qgObj = new AuditMsSQLGenerator();
            }
        } catch (Exception e) {
            // On failure qgObj keeps its previous value, which is null on the first call, so
            // getInstance returns null and the next call tries again.
            e.printStackTrace();
        } finally {
            try{
                if (connection != null) {
                    // The connection is needed only for the metadata, so it is closed at once.
                    connection.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }//end of finally
        return qgObj;
    }

    /**
     * Returns Query Generator.
     * Used for the Product
     *
     * @return qgObj  object for Query Generator
     */
    public synchronized static AuditQueryGenerator getInstance() {
        // Synchronized so only one thread builds the generator; a null result leaves the next
        // caller to try again.
        if (qgObj == null) {
            qgObj = getQGInstance();
        }
        return qgObj;
    }
}
