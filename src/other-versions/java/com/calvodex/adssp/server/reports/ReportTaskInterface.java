/*
 * Declares the contract for a queued report task. It is initialized from a queue row and run over
 * a GUID list with either attribute data or a result JSON plus OU scope. It then reports count,
 * generation id, GUIDs and error message, and handles exports.
 */
package com.calvodex.adssp.server.reports;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public interface ReportTaskInterface
{
    public void init(Row queueUserRow);

    public void executeTask(ArrayList guidList, Hashtable userObjectAttributes, JSONObject reportOUList);

    public void executeTask(ArrayList guidList, JSONObject resultHash, JSONObject reportOUList);

    public Integer getResultCount();

    public Long getGenerationId();

    public ArrayList getGuidList();

    public void shutDownQueue();

    public Boolean exportReport(int exportType,Long loginID,Long reportId,Long generationID,ReportTaskInterface reportTask,JSONObject resultHash,Hashtable executionDetails);

    public Boolean exportSSPReports(Hashtable params);

    public String getErrorMessage();

}
