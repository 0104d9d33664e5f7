package com.calvodex.adssp.server.reports;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

/**
 *<p>
 * Methods implemented by the report task classes that generate and export reports.
 *</p>
 */
public interface ReportTaskInterface {
	 
	/**
	 * Init method initialise the values of report object.
	 * @param dataObject Row 
	 * @return void 
	 * */
	public void init(Row dataObject);
	
	/**
	 * Executes the report task and gets the report data.
	 * @param dcList
	 * 			Contains the status of DCs
	 * @param tabDetails
	 * 			Contains parameters for the report generation
	 * @param jsonObject
	 * 			Contains parameters for the report generation
	 * @return void
	 * */
	public void executeTask(ArrayList dcList,Hashtable tabDetails, JSONObject jsonObject);
	
	/**
	 * Executes the report task and gets the report data.
	 * @param arrayList
	 * 			Contains the status of DCs
	 * @param metaData
	 * 			contains the data required for getting report results
	 * @param requestJSON
	 * 			contains the parameters passed in the request
	 * @return void
	 * */
	public void executeTask(ArrayList arrayList, JSONObject metaData, JSONObject requestJSON);
	
	/**
	 * Returns list of GUID of the users that are retrived on search
	 * @return ArrayList
	 * */
	public ArrayList getGuidList();
	 
	/**
	 * Returns number of result records
	 * @return Integer
	 * */
	public Integer getResultCount();
	 
	/**
	 * Describes the action to be executed when the Queue is shut down.
	 * @return void
	 * */
	public void shutDownQueue();

	/**
	 * Describes the execute method to export Report
	 * @param reportID int
	 * 			  ReportID of the report which is to be exported
	 * @param loginID Long
	 * 		      LoginID of the user who has initiated exporting of report
	 * @param genID Long
	 * 		      GenerationID of the report
	 * @param schedulerID Long
	 * 		      Scheduler ID associated with the report
	 * @param rti ReportTaskInterface contains methods to execute report results
	 * @param requestJSON JSONObject
	 * @param reportParamsTable Hashtable
	 * @return Boolean
	 * */
	public Boolean exportReport(int reportID, Long loginID, Long genID, Long schedulerID, ReportTaskInterface rti, JSONObject requestJSON, Hashtable reportParamsTable);
	
	/**
	 * Unlike exportReport, this takes no report, login, generation or scheduler IDs as arguments.
	 * Everything the export needs has to come from the request JSON.
	 */
	public Boolean exportSSPReports(JSONObject requestJSON);
	
	/**
	 * Returns the error message occured during report generation, if any.
	 * @return String
	 * */
	public String getErrorMessage();
	 
	/**
	 * Returns the report generation ID
	 * @return Long
	 * */
	public Long getGenerationId();
	 
	/**
	 * Returns the configuration Details required for user manager processing 
	 * @param reportID Integer
	 * 			  ReportID of the report
	 * @param loginId Long
	 * 		      loginId of the user
	 * @param domainName String
	 * @param json JSONObject 
	 * @return Properties
	 * */
	public Properties getUserManagerProps(Integer reportID,Long loginId, String domainName, JSONObject json);

}
