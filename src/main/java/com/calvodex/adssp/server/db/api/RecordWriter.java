/*
 * Collects rows in a temp text file owned by one instance and bulk loads that file into one table,
 * choosing the loader from the configured DBName. The constructor opens the file, writeData
 * appends lines in the delimiter format the chosen loader reads, and flush is the last call. flush
 * closes and nulls the writers, loads the file, and deletes it only if the load succeeded. mssql
 * loads through bcp.exe, postgres through AuditPgSQLGenerator.dumpFile, and any other name through
 * LOAD DATA LOCAL INFILE.
 */
package com.calvodex.adssp.server.db.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.adssp.server.reports.querygenerator.AuditPgSQLGenerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes generation ids and GUIDs to a temp file and bulk loads them into the given table
 */

public class RecordWriter {

    private static Logger logger = Logger.getLogger("ReportLogger");
    private FileWriter fWriter = null;
    private PrintWriter writer = null;
    /**
     * Path under server.home/temp built as <tableName>_<currentTimeMillis>.txt; dumpToDatabase and
     * deleteFile both act on it.
     */
    private String fileName = null;
    private String tableName = null;

    /**
     * intialises the temporary file with table
     * @param tableName
     */
    public RecordWriter(String tableName) {
        logger.log(Level.INFO, "RecordWriter Constructor Called for  {0}", tableName);
        this.tableName = tableName;
        // The file is opened here, so every instance gets its own file and the table name must be
        // set before the call.
        initTempFile();
    }

    /**
     * writes one line per GUID to the temporary file
     * @param generationId
     * @param guids
     */
    public void writeData(Long generationId, ArrayList guids) {

        String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
        // Postgres lines are tab separated with no trailing delimiter; other servers use |**| and
        // also end each line with it, matching bcp's row terminator |**| followed by a newline.
        // For generationId 7 and guid "ab" this gives "7\tab" or "7|**|ab|**|".
        String delimiter = "postgres".equalsIgnoreCase(dbServerName) ? "\t" : "|**|";
        // The list is raw, so each element must be a String or the cast below throws
        // ClassCastException.
        int size = guids.size();
        for (int i = 0; i < size; i++) {
            String guid = (String) guids.get(i);
            if ("postgres".equalsIgnoreCase(dbServerName)) {
                // Each backslash is doubled, so a loader that treats backslash as an escape reads
                // back the original GUID; for example a\b is written as a\\b.
                writer.println(generationId + delimiter + guid.replaceAll("\\\\", "\\\\\\\\"));
            } else {
                writer.println(generationId + delimiter + guid.replaceAll("\\\\", "\\\\\\\\") + delimiter);
            }
        }
    }

    /**
     * writes the  Reports Data to DB and
     * closes the file Writer
     */
    public synchronized void flush() {

        // The file is flushed and closed before the load, so the loader sees every buffered line.
        writeToFile();
        dumpToDatabase();
    }

    /**
     * initilaises the temporary file
     */
    private void initTempFile() {
        try {
            String dirName = System.getProperty("server.home") + File.separator + "temp";

            File dir = new File(dirName);

            if (!dir.exists()) {
                // mkdir creates only the last directory level, and its result is not checked.
                dir.mkdir();
            }

            fileName = (dirName + File.separator + tableName + "_" + System.currentTimeMillis() + ".txt");
            // false truncates any file that already has this name.
            fWriter = new FileWriter(fileName, false);

            // No autoflush, so lines stay in memory until writeToFile; PrintWriter does not throw
            // on write errors.
            writer = new PrintWriter(new BufferedWriter(fWriter), false);
            logger.log(Level.FINER, "[RecordWriter.initTempFile()] Created new temp file as {0}{1}{2}", new Object[]{dirName,File.separator,fileName});
        } catch (IOException e) {
            // The exception is only logged, so writer stays null.
            logger.log(Level.WARNING, " Exception while opening file for table: {0}", tableName);
            logger.log(Level.WARNING, " Exception while opening file to log flows: {0}", e);
        }
    }

    /**
     * flushes pending data to the temporary file
     * and closes the writers
     */
    private void writeToFile() {
        writer.flush();
        closeWriters();
    }

    /**
     * close writers and reset references to null
     */
    private void closeWriters() {
        try {
            // Closing the PrintWriter also closes fWriter through the BufferedWriter. If
            // fWriter.close throws, the references are not reset.
            writer.close();
            fWriter.close();
            writer = null;
            fWriter = null;
        } catch (IOException e) {
            logger.log(Level.FINER, " Exception while closing file {0}", e.getMessage());
        }

    }

    /**
     * Copies the process output into bcploadArchive.log and returns once the process ends; a
     * non-zero exit status throws.
     */
    private static void executeCommand(String[] command) throws Exception {
        // Only stdout is read below; stderr is not redirected into it.
        Process p = (new ProcessBuilder(command)).start();

        BufferedReader in = null;
        int c;
        // The log is opened without append, so each call replaces the previous command's output.
        String recordWriterlogs = System.getProperty("server.dir") + File.separator + "logs" + File.separator + "bcploadArchive.log";
        FileOutputStream fos = new FileOutputStream(recordWriterlogs);
        try {
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((c = in.read()) != -1) {
                fos.write(c);
            }
        } catch (IOException ioex) {
            logger.log(Level.INFO, "Problem in loading the archive file");
            ioex.printStackTrace();
        } finally {
            if (in != null) {
                try
                {
                    in.close();
                } catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
            if (fos != null)
            {
                try {
                    fos.close();
                } catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
        }
        // The exit code is read only after stdout is drained. A non-zero code throws, which sends
        // dumpToDatabase to its catch block and leaves the temp file undeleted.
        int exitCode = p.waitFor();
        if (exitCode != 0) {
            throw new Exception("Command exited with status " + exitCode);
        }

    }

    /**
     * dumps file content to the
     * domain table using bcp|sql api
     */
    private synchronized void dumpToDatabase() {
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection con = null;
        Statement stmt = null;
        if (fileName != null) {
            try {
                File tmpFile = new File(fileName);
                String filePath = tmpFile.getCanonicalPath();
                // Forward slashes let the path go into the LOAD DATA string literal and the
                // loaders without backslash escaping.
                filePath = filePath.replace('\\', '/');
                String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
                Properties dbPro = PersistenceInitializer.getDefaultDBProps();
                String connectionURL = dbPro.getProperty("url");
                // Spaces are removed so the indexOf and lastIndexOf positions below point at the
                // URL's separators.
                connectionURL = connectionURL.replaceAll(" ","");//replace all the spaces and use the positions of the (:) 
                if (dbServerName.equalsIgnoreCase("mssql")) {
                    String urlDBServerlen = "://";
                    String urlDBNamelen = "DatabaseName=";
                    String dbName = null;
                    String dbServer = connectionURL.substring(connectionURL.indexOf("://") + urlDBServerlen.length(), connectionURL.lastIndexOf(":"));
                    String dbPort = connectionURL.substring(connectionURL.lastIndexOf(":") + 1, connectionURL.indexOf(";"));
                    // A Domain= property selects Windows authentication (-T), and the database
                    // name is read up to ";Domain="; for example "...;DatabaseName=db;Domain=x"
                    // gives "db".
                    if (connectionURL.indexOf("Domain=") != -1) {
                        dbName = connectionURL.substring(connectionURL.indexOf("DatabaseName=") + urlDBNamelen.length(), connectionURL.indexOf(";Domain="));
                        logger.log(Level.INFO, "IsWinAuthType is true : dbname is : {0}", dbName);
                        // -t and -r set bcp's field and row terminators to match writeData's
                        // lines, and -c loads in character mode. The bin and logs paths are
                        // relative to the working directory.
                        executeCommand(new String[]{"..\\bin\\bcp.exe", "[" + dbName + "].dbo." + tableName, "in", filePath, "-S", dbServer + "," + dbPort, "-h \"CHECK_CONSTRAINTS\"", "-T", "-t", "|**|", "-r", "|**|\\n", "-e", "..\\logs\\error.txt", "-c"});//  NO I18N
                    } else {
                        // Without Domain=, DatabaseName must be the last URL property, because its
                        // value runs to the end of the string.
                        dbName = connectionURL.substring(connectionURL.indexOf("DatabaseName=") + urlDBNamelen.length(), connectionURL.length());
                        executeCommand(new String[]{"..\\bin\\bcp.exe", "[" + dbName + "].dbo." + tableName, "in", filePath, "-S", dbServer + "," + dbPort, "-h \"CHECK_CONSTRAINTS\"", "-U", dbPro.getProperty("username"), "-P", dbPro.getProperty("password"), "-t", "|**|", "-r", "|**|\\n", "-e", "..\\logs\\error.txt", "-c"});//  NO I18N
                    }
                } else if (dbServerName.equalsIgnoreCase("postgres")) {
                    // Opens its own connection with the configured URL and credentials instead of
                    // using RelationalAPI.
                    con = DriverManager.getConnection(connectionURL, dbPro.getProperty("username"), dbPro.getProperty("password"));
                    AuditPgSQLGenerator.dumpFile(con, filePath, tableName);
                } else {
                    String sql = "load data local infile '" + filePath + "' into table " + tableName + " fields terminated by '|**|' ";
                    con = rapi.getConnection();
                    stmt = con.createStatement();
                    long time = System.currentTimeMillis();
                    int recordCount = stmt.executeUpdate(sql);
                    logger.log(Level.FINER, "Loaded {0} rows to Table {1}", new Object[]{new Integer(recordCount), tableName});//  NO I18N
                }
                // Reached only when the load did not throw, so a failed load keeps its file on
                // disk.
                deleteFile();
            } catch (Exception exp) {
                logger.log(Level.WARNING, "[RecordWriter.run()] Exception while loading data to table {0}", tableName);
                exp.printStackTrace();

            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                    // The mssql branch never opens con, so this close throws NullPointerException,
                    // and the catch absorbs it.
                    con.close();
                } catch (Exception exp) {
                    stmt = null;
                    con = null;
                }
            }

        }

    }

    /**
     * Dumping is done, so now delete tmp file
     */
    private void deleteFile() {
        try {
            if (fileName == null) {
                return;
            }
            File tmpFile = new File(fileName);
            // The delete result is only logged.
            boolean del = tmpFile.delete();
            tmpFile = null;

            logger.log(Level.FINER, " Deleted tmp file {0} when closing service{1}", new Object[]{fileName, Boolean.valueOf(del)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
