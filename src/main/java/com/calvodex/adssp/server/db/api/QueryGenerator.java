/*
 * Declares the query-building contract, returning SQL strings for previous attempts, domain
 * navigation, moving or renaming a table, and JSON-described queries.
 */
package com.calvodex.adssp.server.db.api;

import java.util.Properties;

import org.json.JSONObject;

public interface QueryGenerator {
    
    public String getPreviousAttemptQuery(Properties pairs, String lastToken);

    public String getNavigationQuery(String domainName, int navValue, int times, String orderType);

    public String moveOrRenameQuery(String tableName, String newName);
       
    public String generateQuery(String tableName, JSONObject detailJSON) throws Exception;
}
