/*
 * Runs a directory search and pages through its stored results. start records a new report
 * generation ID and launches an Action thread, which queries LDAP for each enabled object class,
 * domain and OU; ADHandler.getObjects calls back addRow for each object found, and addRow turns
 * the object's attributes into table rows and hands them to the DirectorySearchQueue.
 * setReportRows later reads those rows back, filtered by the same generationId, and fills one page
 * across the object classes. isDataFetched polls the stored counts until the requested page exists
 * or the run ends. init or initGroup must run first, because they fill searchProfile,
 * objectClasses and queue, which every later call relies on.
 */
package com.calvodex.adssp.server.directorysearch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.webclient.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.webclient.util.PhotoUpload;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.listener.AbstractListener;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectorySearchListener extends AbstractListener implements DirectorySearchConstants {

	private static Logger logger = Logger.getLogger(DirectorySearchListener.class.getName());

	/**
	 * Search keys split from the request's searchBy value. The entry ALL_FIELDS means every search
	 * criterion is used; any other entry has the form objectClass_ATTRIB_ID.
	 */
	private ArrayList searchBy = new ArrayList();
	/**
	 * Search settings: one entry per object class, holding its LDAP criteria, enabled flag and
	 * selected columns, plus profile-wide keys such as HIDE_DISABLED_USERS, DOMAIN_VS_OUS,
	 * ENABLE_OU_CHART and DISABLE_PHOTO.
	 */
	private JSONObject searchProfile = new JSONObject();
	/**
	 * Object class names searched in this order; setReportRows pages through them in the same
	 * order.
	 */
	private ArrayList objectClasses = null;
	private DirectorySearchQueue queue = null;
	/**
	 * searchType and searchString are kept from the last start call and applied in
	 * constructSearchLdapCriteria.
	 */
	private String searchType = null;
	private String searchString = null;
	/**
	 * Request host, scheme, port and context path, captured in init and used only by getPhotoPath
	 * to build photo URLs. The port stays 80 if init was never called.
	 */
	private String serverHost = null;
	private String protocol = null;
	private String context = null;
	private int port =80;

	@Override
	public void setGenerationId(Long genID) {
		generationId = genID;
	}

	@Override
	public Long getGenerationId() {
		return generationId;
	}

	@Override
	public void shutDownQueue() {
		queue.shutDown();
	}

	/**
	 * reportId is the key passed to ReportAttributeHandler to look up the table names, attributes
	 * and view attributes used by addRow, and it is also stored with each generation record.
	 */
	public DirectorySearchListener() {
		reportId = 10001;
	}

	public JSONObject getSearchProfile() {
		return searchProfile;
	}

	/**
	 * Profile 1 is the only profile loaded. The new queue is also stored in the session as
	 * searchQueue, so other request handlers can reach this search's queue.
	 */
	public void init(HttpServletRequest request) {
		HttpSession session = request.getSession();
		Long profileId = 1L;
		searchProfile = DirectorySearchHandler.getInstance().getSearchProfileDetails(profileId);
		objectClasses = DirectorySearchHandler.getInstance().getObjectClassValues(profileId);
		queue = new DirectorySearchQueue();
		session.setAttribute("searchQueue", queue);

		// Creates a generation ID here; start creates another, so the ID that start records is the
		// one used to store and read rows.
		auditReportGeneration();
		serverHost = request.getServerName();
		protocol = request.getScheme();
		port = request.getServerPort();
		context = request.getContextPath();
	}

	/**
	 * Adds a generation record with status 0 and keeps the returned ID. Every count and row query
	 * filters on this ID, so each run's rows stay apart from earlier runs.
	 */
	private void auditReportGeneration() {
		Hashtable reportProps = new Hashtable();

		reportProps.put("REPORT_ID", reportId);
		reportProps.put("LOGIN_ID", loginId);
		reportProps.put("DOMAIN_NAME", "");
		reportProps.put("DESCRIPTION", "");
		reportProps.put("STATUS", new Long(0));
		generationId = ReportHandler.addReportGenerationDetails(reportProps);
	}

	/**
	 * Runs a search with no request filters. Any exception is printed and swallowed, so the caller
	 * gets no sign of failure.
	 */
	public void start() {
		try{
		start(null);
		}catch(Exception e){e.printStackTrace();}
	}

	public void start(JSONObject requestObject) {
		try{
		// While a run is still going (isCompleted false), a new start does nothing, so only one
		// Action thread runs per listener at a time.
		if(!isCompleted){
			return;
		}
		isCompleted = false;
		continueAction = true;
		// The login ID is fixed to 1 for the run; the generation record and the Action thread both
		// use it.
		loginId = new Long(1);

		auditReportGeneration();

		String searchAttribs = null;

		// org.json optString returns an empty string for a missing key. So when FILTER_PARAMS
		// exists but lacks searchBy, searchAttribs becomes "" rather than null, and the ALL_FIELDS
		// default below is not applied.
		if(requestObject != null && requestObject.length() > 0){
			JSONObject filterParams = requestObject.optJSONObject("FILTER_PARAMS");
			if(filterParams != null){
				searchAttribs = filterParams.optString("searchBy");
				searchType = filterParams.optString("searchType");
				searchString = filterParams.optString("searchString");
			}
		}

		if(searchAttribs == null) {
			searchAttribs = "ALL_FIELDS";
		}
		// For example, "user_12;;;group_7" becomes [user_12, group_7], and each entry is matched
		// against objectClass_ATTRIB_ID when the LDAP filter is built.
		searchBy = new ArrayList(Arrays.asList(searchAttribs.split(";;;"))) ;

		// The fetch runs on its own thread and start returns at once; callers wait through
		// isDataFetched or isDataCompletelyFetched.
		Action action = new Action(loginId, this);
		action.start();
		}catch(Exception e){e.printStackTrace();}
	}

	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, JSONObject inputs) {

	}


	/**
	 * dnDomainNameMap maps a container DN to its domain. Only the first container's domain is
	 * used, and getString throws if it is missing, which the catch absorbs. initGroup reads the
	 * domainName set here, so the assignment must come before it.
	 */
	public void executeTask(ArrayList containerList, JSONObject dnDomainNameMap, JSONObject inputs) {

		try{ 
			logger.log(Level.INFO, "DirectorySearchListener executeTask domainName : "+domainName);

			domainName = dnDomainNameMap.getString((String)containerList.get(0));
			baseTableName = null;
			resultTableName = null;

			logger.log(Level.INFO, "DirectorySearchListener executeTask domainName : "+domainName);

			initGroup();
			start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener)throws Exception { }

	public void initGroup() {

		initGroup(null);
	}

	/**
	 * Builds a group-only profile. With a request, the queue is reused from the session key
	 * searchGroupQueue and the domain comes from the DOMAIN_NAME parameter. Without a request, the
	 * existing queue is kept, or a new one made, and the domainName field is used.
	 */
	public void initGroup(HttpServletRequest request) {

		try {
			String domName = "";
			if(request != null)
			{
				HttpSession session = request.getSession();
				queue = (DirectorySearchQueue)session.getAttribute("searchGroupQueue");
				if(queue == null) {
					queue = new DirectorySearchQueue();
					session.setAttribute("searchGroupQueue", queue);
				}

				domName = request.getParameter("DOMAIN_NAME");
			}
			else
			{
				if(queue == null) {
					queue = new DirectorySearchQueue();
				}
				domName = domainName;
			}


			Long profileId = 1L;
			int priority = 1;
			// The value is stored as a string because Action.run parses it with Long.parseLong.
			// "0" keeps the disabled-account clause out of the LDAP filter.
			searchProfile.put("HIDE_DISABLED_USERS", "0");
			ArrayList groupAttibs = (ArrayList)DirectorySearchHandler.getInstance().getAllAttributes(new String[] {"group"}).get("group");
			ArrayList dCs = new ArrayList();
			ArrayList dCDetails = new ArrayList();
			// The search-criteria lists stay empty, so constructSearchLdapCriteria builds a filter
			// from the object's LDAP criteria alone and no searchString substitution takes place.
			ArrayList sCs = new ArrayList();
			ArrayList sCDetails = new ArrayList();


			// Only the member and cn attributes become display columns, given priorities 1 and 2
			// in the order they appear in the group attribute list.
			for(int j=0; j<groupAttibs.size(); j++)
			{
				JSONObject prop = (JSONObject)groupAttibs.get(j);
				if("member".equalsIgnoreCase((String)prop.get("ATTRIB_LDAP_NAME")) || "cn".equalsIgnoreCase((String)prop.get("ATTRIB_LDAP_NAME")))
				{
					JSONObject attrib = new JSONObject();
					String disName = (String)prop.get("ATTRIB_DISP_NAME");
					dCs.add(disName);
					attrib.put("ATTRIB_ID", prop.get("ATTRIB_ID"));
					attrib.put("ATTRIB_LDAP_NAME", prop.get("ATTRIB_LDAP_NAME"));
					attrib.put("ATTRIB_DISP_NAME", disName);
					attrib.put("PRIORITY", priority++);
					dCDetails.add(attrib);
				}
			}
			// Takes the rows with OBJECT_ID 3 and stores each under its OBJECT_CLASS in
			// searchProfile, replacing any earlier entry for that class.
			Criteria cri = new Criteria(Column.getColumn("SSPSPObjects","OBJECT_ID"),Long.valueOf(3),QueryConstants.EQUAL);
			DataObject dataObject	= CommonUtil.getPersistence().get("SSPSPObjects",cri);
			Iterator iterator = dataObject.getRows("SSPSPObjects");
			while(iterator.hasNext()){

				JSONObject objProp = new JSONObject();
				Row objRow = (Row)iterator.next();
				String objectClass = (String)objRow.get("OBJECT_CLASS");
				String isObjEn = "1";
				objProp.put("OBJECT_LDAP_CRITERIA", objRow.get("LDAP_CRITERIA"));
				objProp.put("IS_OBJECT_ENABLED", isObjEn);
				objProp.put("SEL_DIS_COLS", dCs);
				objProp.put("SEL_SEA_CRIS", sCs);
				objProp.put("SEL_DIS_COLS_DET", dCDetails);
				objProp.put("SEL_SEA_CRIS_DET", sCDetails);

				searchProfile.put(objectClass, objProp);
			}


			// Only group is searched, even if searchProfile still holds entries for other classes
			// from an earlier init.
			objectClasses = new ArrayList();
			objectClasses.add("group");
			ArrayList ouList =  new ArrayList();
			Hashtable domainVsOus = new Hashtable();
			// The whole domain is searched from its default naming context, the only OU listed for
			// the domain.
			ouList.add(DomainHandler.getDefaultNamingContext(domName));
			domainVsOus.put(domName, ouList);

			searchProfile.put("DOMAIN_VS_OUS", domainVsOus);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Fills requestParamJSON with one page of results: result per class, objClasses, recordsCount,
	 * objCounts and NAVIGATION_PARAMS. When nothing is stored, it sets errorMsg instead. It loads
	 * profile 1 if init has not run.
	 */
	public void setReportRows(JSONObject requestParamJSON) {

		Long profileId = 1L;
		if(searchProfile == null || searchProfile.length() <=0){
			searchProfile = DirectorySearchHandler.getInstance().getSearchProfileDetails(profileId);
		}

		if(objectClasses == null || objectClasses.size() <= 0){
			objectClasses = DirectorySearchHandler.getInstance().getObjectClassValues(profileId);
		}
		try {
			JSONObject countProps = getObjCounts(objectClasses);
			int recordsCount = (Integer)countProps.get("TOTAL_COUNT");
			if(recordsCount > 0) {
				JSONObject navigationParams = requestParamJSON.optJSONObject("NAVIGATION_PARAMS");
				if(navigationParams == null){
					navigationParams = new JSONObject();
				}

				// Defaults are a page of 25 rows from row 1, sorted ascending on column 0. The
				// values arrive as strings, so a non-numeric value throws and ends the method in
				// the catch.
				int range = Integer.parseInt(navigationParams.optString("range", "25"));
				int startIndex = Integer.parseInt(navigationParams.optString("startIndex", "1"));
				int sortIndex = Integer.parseInt(navigationParams.optString("sortIndex", "0"));
				boolean ascending = navigationParams.optBoolean("ascending", true);
				int showRange = range;
				Hashtable allAtts = DirectorySearchHandler.getInstance().getAllAttributes(new String[] {"user","contact", "group"});
				Hashtable resultHash = new Hashtable();
				ArrayList objClasses = new ArrayList();
				int resultCount = 0;
				int objsCount =  0;
				String filteredObject = null;
				Boolean hasObjFiltered = false;
				ArrayList dupObjClasses = new ArrayList(objectClasses);
				// A FILTERED_OBJECT limits the page to that one class, and its startIndex is then
				// used as is.
				if(requestParamJSON.has("FILTER_PARAMS") && requestParamJSON.getJSONObject("FILTER_PARAMS").has("FILTERED_OBJECT")){
					filteredObject = requestParamJSON.getJSONObject("FILTER_PARAMS").optString("FILTERED_OBJECT");
					dupObjClasses.clear();
					dupObjClasses.add(filteredObject);
				}
				int totalNavigatedData = 25;
				for(int j=0; j<dupObjClasses.size(); j++) {
					String objectClass = (String)dupObjClasses.get(j);
					JSONObject objDetails = searchProfile.getJSONObject(objectClass);
					String isObjEn = objDetails.getString("IS_OBJECT_ENABLED");
					int objCount = (Integer)countProps.get(objectClass);
					if(isObjEn.equals("1") && objCount > 0) {
						objsCount += objCount;
						// Gives the page's start within this class: startIndex minus the objects
						// of the classes before it. With user 30, group 10 and startIndex 36, user
						// gives 36, which is past its 30 rows, so it is skipped; group gives 36 -
						// 30 = 6. A page begun in an earlier class goes on from this class's row 1.
						int fromIndex = Math.max(1, objCount-(objsCount-startIndex));
						if(filteredObject != null){
							fromIndex = startIndex;
						}
						logger.log(Level.INFO, "Object : "+objectClass+". startIndex : "+startIndex+". fromIndex : "+fromIndex+". objCount : "+objCount+". objsCount : "+objsCount+". range : "+range);
						// This check is false only when the page starts past this class's last
						// row, as when user has 30 rows and startIndex is 36.
						if(fromIndex <= objsCount) {
							ArrayList selDisplayColumns = CommonUtil.convertJSONArrayToList((JSONArray)objDetails.get("SEL_DIS_COLS"));
							ArrayList displayColumns = getDisplayColumnProps((ArrayList)allAtts.get(objectClass), selDisplayColumns);
							Hashtable multipleValuesSids =  new Hashtable();
							// showRange is how many rows the page still needs. For the first class
							// it fetched from, it equals the full range.
							ArrayList list = getRows(requestParamJSON, displayColumns, objectClass, sortIndex, ascending, fromIndex, showRange, multipleValuesSids);
							// getRows adds an empty entry per GUID to multipleValuesSids when
							// multi-valued columns exist; these two calls then fill those entries.
							ReportHandler.getMultipleValuesFromJSON(displayColumns, multipleValuesSids, "OBJECT_GUID");
							getCustomizedMultipleValues(multipleValuesSids);



							JSONObject props = new JSONObject();
							// Must come after getRows, because getUIDisplayColumnProps removes
							// TABLE_NAME from the same JSON objects that getRows reads.
							props.put("DISPLAY_COLUMS", getUIDisplayColumnProps(displayColumns, selDisplayColumns));
							props.put("RESULT", list);
							props.put("MULTI_VALUE_SIDS", multipleValuesSids);
							resultHash.put(objectClass, props);
							objClasses.add(objectClass);
							resultCount += list.size();
							totalNavigatedData = list.size();
							// With range 25, startIndex 21, user 30 and group 10: user gives rows
							// 21 to 30 (10 rows), leaving showRange 15; group then starts at row 1
							// and adds its 10 rows, leaving showRange 5, so the page holds 20
							// rows.
							showRange = range - resultCount;
							// totalCount is set to the count of the class that filled the page or
							// ran short. When several classes qualify, the last one processed
							// wins.
							if(showRange < 1 || list.size() < range){
								navigationParams.put("totalCount", countProps.getInt(objectClass));
							}
							if(showRange < 1) {
								break;
							}
						}
					}
				}
				requestParamJSON.put("ORG_CHART_ENABLED", searchProfile.getInt("ENABLE_OU_CHART") == 1);
				requestParamJSON.put("result", resultHash);
				requestParamJSON.put("objClasses", objClasses);
				requestParamJSON.put("recordsCount", recordsCount);
				requestParamJSON.put("objCounts",countProps);
				navigationParams.put("startIndex", startIndex);
				navigationParams.put("range", range);
				navigationParams.put("ascending", ascending);
				navigationParams.put("sortIndex", sortIndex);
				requestParamJSON.put("NAVIGATION_PARAMS", navigationParams);
			} else {
				// errorMessage holds the last OU failure from Action.run, so an empty result
				// caused by an LDAP error shows that message instead of the generic bundle key.
				if(errorMessage != null){
					requestParamJSON.put("errorMsg", errorMessage);
				} else {
					requestParamJSON.put("errorMsg", "adssp.common.text.no_result_avail");
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts the stored rows of this generation for each class by joining the class's base and
	 * result tables on OBJECT_GUID. Disabled classes count 0, and TOTAL_COUNT holds the sum. On an
	 * exception, whatever was counted so far is returned.
	 */
	private JSONObject getObjCounts(ArrayList objectClasses) {
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet=null;

		JSONObject countProps = new JSONObject();
		int totalResultCount = 0;
		try
		{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			stmt = connection.createStatement();
			for(int i=0; i<objectClasses.size(); i++){
				String objClass = (String)objectClasses.get(i);
				ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objClass);
				JSONObject objDet = (JSONObject)searchProfile.get(objClass);
				String isObjEn = (String)objDet.get("IS_OBJECT_ENABLED");
				int objCount = 0;
				if(isObjEn.equals("1"))
				{
					String baseTable = objectClass.getBaseTable();
					String resultTable = objectClass.getResultTable();
					// generationId is a Long, so it is concatenated into the SQL as a number.
					String q = "(select count(*) from "+baseTable+", "+resultTable+" where "+baseTable+".OBJECT_GUID = "+resultTable+".OBJECT_GUID and "+resultTable+".REPORT_GENERATION_ID = "+generationId+")";

					resultSet=stmt.executeQuery(q);

					while(resultSet.next())
					{
						objCount += new Integer(resultSet.getInt(1)).intValue();
						totalResultCount = totalResultCount + objCount;
					}
				}
				countProps.put(objClass, objCount);
			}
			countProps.put("TOTAL_COUNT", totalResultCount);
			return countProps;

		}catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				DBUtil.closeQuietly(connection,resultSet,stmt);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return countProps;
	}

	/**
	 * Reads one window of rows for a class from its result table, joined on OBJECT_GUID to each
	 * table that holds a selected column. Each value is turned into display text: nulls become "-"
	 * and date columns are formatted for the request's locale and time zone.
	 */
	private ArrayList getRows(JSONObject requestObject, ArrayList displayCols, String objClass, int sortIndex, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids)
	{
		ArrayList resultList = new ArrayList();
		ArrayList tableNames = new ArrayList();
		String sortTableName = null;
		String sortColumn = null;
		ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objClass);
		String resultTable = objectClass.getResultTable();
		// The value of DISABLE_PHOTO, defaulting to true. When true, each row's photo is looked up
		// and the manager's photo attribute is requested.
		Boolean isPhotoEnabled = searchProfile.optBoolean("DISABLE_PHOTO",true);

		Table baseTable = Table.getTable(resultTable);
		SelectQueryImpl sq = new SelectQueryImpl(baseTable);
		int noOfColumns = displayCols.size();
		boolean relationalTypePresent = false;
		Hashtable customAttribDataTypeMap = ReportAttributeHandler.getCustomAttributesDataType();
		// A sort index outside the columns falls back to column 0.
		if(sortIndex >= noOfColumns || sortIndex < 0){
			sortIndex = 0;
		}

		for(int i=0; i<noOfColumns; i++)
		{
			JSONObject attributeProp = (JSONObject)displayCols.get(i);
			// A null entry is dropped and the next entry takes its place at the same index, so the
			// COL aliases below stay in step with displayCols. The list is the caller's own list,
			// so the caller sees the removal too.
			if(attributeProp == null){
				displayCols.remove(i);
				attributeProp = (JSONObject)displayCols.get(i);
				--noOfColumns;
			}
			String columnName = attributeProp.optString("ATTRIB_COLUMN_NAME");
			String tableName = attributeProp.optString("TABLE_NAME");
			Integer relationalType = attributeProp.optInt("RELATIONAL_TYPE");

			// Multi-valued columns (RELATIONAL_TYPE 1) are not selected here; they are only
			// flagged and filled in later through multipleValuesSids.
			if(relationalType.equals(new Integer(1)))
			{
				relationalTypePresent = true;
			}
			else
			{
				sq.addSelectColumn(Column.getColumn(tableName, columnName, "COL"+i));

				if(!tableNames.contains(tableName))
				{
					tableNames.add(tableName);
				}
				// The first non-relational column is the fallback sort column, and it is replaced
				// when the loop reaches sortIndex. If the sortIndex column is relational, the
				// fallback stays.
				if (i == sortIndex || sortColumn == null){
					sortTableName = tableName;
					sortColumn = columnName;
				}
			}
		}
		for(int i=0; i<tableNames.size(); i++)
		{
			sq.addJoin(new Join(baseTable, Table.getTable((String)tableNames.get(i)), new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, Join.INNER_JOIN));
		}
		sq.addSortColumn(new SortColumn(Column.getColumn(sortTableName,sortColumn),ascending));
		sq.setCriteria(new Criteria(Column.getColumn(resultTable,"REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL));
		// The start row and row count come from setReportRows' fromIndex and showRange, and are
		// counted within this class's matching rows only.
		sq.setRange(new Range(startIndex, numOfObjects));
		String[] longDataTypeColumns = ReportUtil.longDataTypeColumns;
		ArrayList longDataTypeColsArray = new ArrayList();

		for (int i=0;i<longDataTypeColumns.length;i++)
		{
			longDataTypeColsArray.add(longDataTypeColumns[i]);
		}

		Connection connection = null;
		DataSet dataSet = null;

		try {
			// LOCALE must hold a Locale object. If it is absent, the exception is caught and an
			// empty list is returned. rb is set here for the expiry texts below.
			Locale locale = (Locale)requestObject.get("LOCALE");
			rb = ResourceBundleMgr.getInstance().getBundle(locale);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			dataSet = relationalAPI.executeQuery(sq, connection);

			while(dataSet.next())
			{
				Hashtable resultHash = new Hashtable();
				String guid = "";
				for(int i=0; i<noOfColumns; i++)
				{
					JSONObject prop = (JSONObject)displayCols.get(i);
					String attDispName = prop.getString("ATTRIB_DISP_NAME");
					String colName = prop.getString("ATTRIB_COLUMN_NAME");
					String ldapName = prop.getString("ATTRIB_LDAP_NAME");
					Integer relationalType = prop.getInt("RELATIONAL_TYPE");
					if(relationalType.equals(new Integer(1)))
					{
						relationalTypePresent = true;
					}
					else
					{
						String val = dataSet.getString("COL"+i);

						if (val == null)
						{
							// "-" marks an empty value, and each conversion below skips values
							// equal to "-".
							val = "-";
						}

						if( colName.equals("OBJECT_GUID"))
						{
							guid = val;
						}

						if( colName.equals("ACCOUNT_EXPIRY_DATE") && !val.equals("-") ){
							// A value of "0", or one at or above the fixed threshold, is shown as
							// never expires. Other values are converted from file time to system
							// time before formatting.
							if(val.equals("0") || Long.parseLong(val) >= 5223372036854775807L) {
								val = rb.getString("adssp.reports.adreport.status.never_expires");
							}
							else {
								val = TimeZoneUtil.getTimeInCustomFormat(TimeZoneUtil.getSystemTimeFromFileTime(Long.parseLong(val)),requestObject) ;
								val = CommonUtil.getLocalizedString(val);
							}
						}
						else if( colName.equals("PASSWORD_EXPIRY_DATE") && !val.equals("-") )
						{
							if(val.equals("0"))
							{
								val = rb.getString("adssp.reports.adreport.status.never_expires");
							}
							else
							{
								// Unlike account expiry, this value is formatted directly, with no
								// file-time conversion.
								val =  TimeZoneUtil.getTimeInCustomFormat(Long.parseLong(val),requestObject);
								val = CommonUtil.getLocalizedString(val);
							}
						}
						else if(longDataTypeColsArray.contains(colName) && !val.equals("-"))
						{
							val = TimeZoneUtil.getTimeInCustomFormat(TimeZoneUtil.getDateFromFileTime(Long.parseLong(val)),requestObject) ;
							val = CommonUtil.getLocalizedString(val);
						}
						else if("DATETIME".equals(customAttribDataTypeMap.get(ldapName.toLowerCase())) && !val.equals("-"))
						{
							val = ReportAttributeHandler.getCustomAttribDate(ldapName,val,requestObject,rb);
							if(val==null)
							{
								val = "";
							}
						}
						resultHash.put(colName, val);
						// The column position is stored beside each value so that users of the
						// unordered hash can restore the column order.
						resultHash.put(colName+"_order", i);
						if(colName.equals("OBJECT_GUID") && isPhotoEnabled){
							getPhotoPath(val,resultHash);
						}
					}
				}
				if(resultHash.containsKey("MANAGER") && !"-".equalsIgnoreCase((String)resultHash.get("MANAGER"))){
					String domainName = (String)resultHash.get("DOMAIN_NAME");
					String objGuid = (String)resultHash.get("OBJECT_GUID");
					String jpegPhotoAttrib =  Integer.toString(1957);
					boolean isJPEGPhoto = searchProfile.has(jpegPhotoAttrib) ? true : false;
					// Uses jpegPhoto only when the profile key "1957" exists with value "1";
					// otherwise thumbnailPhoto, or null when photos are off.
					String photoAttrib =   isPhotoEnabled ?  isJPEGPhoto && searchProfile.getString(jpegPhotoAttrib).equals("1") ? "jpegPhoto" : "thumbnailPhoto" : null;
					resultHash.put("MANAGER_PROP", UserUtil.getManagerData(objGuid, domainName, photoAttrib, requestObject.optString("CONTEXT_PATH")));
				}
				// The flag stays set once any column is relational, so every row gets an empty
				// Hashtable under its GUID. The GUID is "" when no OBJECT_GUID column was
				// selected.
				if( relationalTypePresent )
				{
					multipleValuesSids.put(guid, new Hashtable());
				}
				resultList.add(resultHash);
			}

		}
		catch(Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}

		return resultList;
	}

	/**
	 * Orders attribute properties by their place in selDisCols, then adds the DN, GUID and
	 * domain-name attributes after them in the order they appear in allAtts. For example, selected
	 * [Name, Mail] and allAtts [guid, Mail, dn, Name] give keys 2 guid, 1 Mail, 3 dn, 0 Name, so
	 * the result is [Name, Mail, guid, dn].
	 */
	public ArrayList getDisplayColumnProps(ArrayList allAtts, ArrayList selDisCols){

		ArrayList displayColumns = new ArrayList();
		Map hashMap = new HashMap();
		int size = selDisCols.size();

		try
		{
			for(int j=0; j<allAtts.size(); j++)
			{
				JSONObject prop = (JSONObject)allAtts.get(j);
				String attDisName = (String)prop.get("ATTRIB_DISP_NAME");
				if(selDisCols.contains(attDisName) || attDisName.equals("adssp.xml.attributedetails.dn") || attDisName.equals("adssp.xml.attributedetails.guid") || attDisName.equals("adssp.xml.attributedetails.domainName")) {
					if(selDisCols.contains(attDisName)){
						hashMap.put(selDisCols.indexOf(attDisName), prop);
					} else {
						hashMap.put(size, prop);
						size++;
					}
				}
			}
			// Reads keys 0 to size-1 in order. An index with no entry yields null, which getRows
			// later drops.
			for(int j = 0; j < hashMap.size(); j++)
			{
				displayColumns.add(hashMap.get(j));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return displayColumns;
	}

	/**
	 * Keeps only the columns the user selected, in displayColumns order, and removes TABLE_NAME
	 * from those same objects before they go to the UI.
	 */
	public ArrayList getUIDisplayColumnProps(ArrayList displayColumns, ArrayList selDisCols){
		ArrayList selDisColProps = new ArrayList();

		try
		{
			for(int j=0; j<displayColumns.size(); j++)
			{
				JSONObject prop = (JSONObject)displayColumns.get(j);
				String attDisName = (String)prop.get("ATTRIB_DISP_NAME");
				if(selDisCols.contains(attDisName)) {
					prop.remove("TABLE_NAME");
					selDisColProps.add(prop);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return selDisColProps;
	}


	/**
	 * Returns the attribute properties in selDisCols order. For each name, the first matching
	 * display name wins, and names with no match are left out.
	 */
	public ArrayList getDisplayColumnNames(ArrayList allAtts, ArrayList selDisCols){

		ArrayList displayColumns = new ArrayList();
		try
		{
			for(int j=0; j<selDisCols.size(); j++)
			{
				String displayColumn = (String)selDisCols.get(j);
				for(int i=0; i<allAtts.size(); i++)
				{
					JSONObject prop = (JSONObject)allAtts.get(i);
					String attDisName = (String)prop.get("ATTRIB_DISP_NAME");
					if(displayColumn.equals(attDisName))
					{
						displayColumns.add(prop);
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return displayColumns;
	}

	/**
	 * Reports whether the page being viewed is already stored. It counts only the viewed class
	 * (FILTERED_OBJECT, otherwise the first class, otherwise user) and needs at least
	 * startIndex+range-1 rows. For example, startIndex 1 with range 25 needs 25 rows.
	 */
	public boolean isRequiredDataFetched(JSONObject requestParamJSON) {

		if(isCompleted) {
			return true;
		}
		JSONObject filterParams = requestParamJSON.optJSONObject("FILTER_PARAMS");
		String searchClass = objectClasses == null ? "user" : (String)objectClasses.get(0);
		if(filterParams != null){
			searchClass = filterParams.optString("FILTERED_OBJECT", searchClass);
		}
		ArrayList objectList = new ArrayList();
		objectList.add(searchClass);
		int fetchedDataCount = getObjCounts(objectList).optInt(searchClass, 0);
		if(fetchedDataCount <= 0){
			return false;
		}
		JSONObject navigationParams = requestParamJSON.optJSONObject("NAVIGATION_PARAMS");
		int startIndex = DEFAULT_START_INDEX, range = DEFAULT_RANGE;
		if(navigationParams != null){ 
			startIndex = navigationParams.optInt("startIndex", DEFAULT_START_INDEX);
			range = navigationParams.optInt("range", DEFAULT_RANGE);
		}
		if(fetchedDataCount < (startIndex + range - 1)){
			return false;
		}
		return true;
	}

	/**
	 * Blocks until the requested page is stored, the run completes or continueAction turns false,
	 * and then returns true. Any failure while polling is rethrown as Exception("SEARCH_ERROR").
	 */
	public boolean isDataFetched(JSONObject requestParamJSON) throws Exception {

		boolean hasInitialData = false;
		if(isCompleted) {
			return true;
		}
		while(!isCompleted && continueAction) {
			try
			{
				if(!isRequiredDataFetched(requestParamJSON)) {
					Thread.sleep(sleepMillis);
					// When sleepMillis is 700, the first wait is 700 ms and later waits drop to
					// 200 ms.
					if(sleepMillis == 700) {
						sleepMillis = 200;
					}
				} else {
					hasInitialData = true;
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
				throw new Exception("SEARCH_ERROR");
			}
		}
		if(hasInitialData) {	
			return true;
		}
		return true;
	}

	public boolean isDataCompletelyFetched(){
		return isCompleted;
	}

	/**
	 * The background fetch. It runs the LDAP searches with this listener as the callback target
	 * and always ends in completedAction, so isCompleted becomes true even after a failure.
	 */
	public class Action extends Thread {

		private NativeListener listener = null;
		private Long loginId = null;
		public Action(Long loginId, NativeListener li) {


			this.loginId = loginId;

			listener = li;
		}


		public void run() {

			errorMessage = null;
			guidList = new ArrayList();
			try {
				Hashtable tableProps = new Hashtable();
				tableProps.put("generationId",generationId);
				JSONObject domainVsOus = searchProfile.optJSONObject("DOMAIN_VS_OUS");

				String photoPath = PhotoUpload.photoPath;
				// Clears the photo folder and recreates it if missing, so photos from an earlier
				// run are not shown for this one.
				CommonUtil.deleteFiles(photoPath);
				File path = new File(photoPath);
				if(!path.exists())
				{
					path.mkdirs();
				}

				if(domainVsOus != null && domainVsOus.length() > 0)
				{
					for(int j=0; j<objectClasses.size(); j++)
					{
						String objectClass = (String)objectClasses.get(j);
						JSONObject objectClassDetails = searchProfile.getJSONObject(objectClass);
						// HIDE_DISABLED_USERS must be a numeric string; any other type fails the
						// cast and ends the run through the outer catch.
						Long hideDisabledUsers = Long.parseLong((String)searchProfile.get("HIDE_DISABLED_USERS"));
						String isObjEn = (String)objectClassDetails.get("IS_OBJECT_ENABLED");
						if(isObjEn.equals("1"))
						{
							JSONArray searchCris = (JSONArray)objectClassDetails.get("SEL_SEA_CRIS_DET");
							JSONArray displayCols =  (JSONArray)objectClassDetails.get("SEL_DIS_COLS_DET");
							// The attribute list and filter are built once per class and reused
							// for every domain and OU.
							ArrayList attributeList = getSearchLdapAttribList(displayCols);
							String searchLdapQuery = constructSearchLdapCriteria(searchCris, objectClass, (String)objectClassDetails.get("OBJECT_LDAP_CRITERIA"), hideDisabledUsers);

							Iterator domainKeys = domainVsOus.keys();
							while(domainKeys.hasNext())
							{
								// Sets the shared domainName field, and tells the queue the
								// generation and domain for the rows that follow.
								domainName = (String)domainKeys.next();

								tableProps.put("domainName", domainName);
								queue.setTableProps(tableProps);

								ArrayList secOUList = new ArrayList(domainVsOus.getJSONArray(domainName).toList());
								// When a domain lists more than one OU, the list is first passed
								// through DirectoryObjectUtil.getParentOUs.
								ArrayList ouList = secOUList.size() > 1 ? DirectoryObjectUtil.getParentOUs(secOUList) : secOUList;

								for(int i=0; i<ouList.size(); i++)
								{
									try{
										String distinguishedName = (String)ouList.get(i);
										ADHandler.getObjects(domainName, loginId, distinguishedName, attributeList, searchLdapQuery, listener);
									}
									catch(Exception ex)
									{
										// A failing OU does not stop the others. Only the last
										// error message is kept, and setReportRows reports it when
										// no rows were found.
										errorMessage = ex.getMessage();
										ex.printStackTrace();
									}
								}

								// Waits for the queue to finish this domain's rows before the next
								// domain changes its table properties.
								updateQueue();
							}
						}
					}
				}
				logger.log(Level.INFO, "Completed the Reports Count : "+totalCount);

				updatedCount = 0;
				totalCount = 0;
				completedAction();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				completedAction();
			}
		}
	}


	/**
	 * Gathers the LDAP names of the display columns without duplicates, then adds the identity and
	 * naming attributes that are always needed. Next comes checkAttributeList, and finally the
	 * photo attribute, which is added without a duplicate check.
	 */
	public ArrayList getSearchLdapAttribList(JSONArray displayCols) throws Exception  {

		ArrayList attributeList = new ArrayList();
		for(int j=0; j<displayCols.length(); j++)
		{
			JSONObject attributeProperties = (JSONObject)displayCols.get(j);

			if(!attributeList.contains(attributeProperties.getString("ATTRIB_LDAP_NAME")))
			{
				attributeList.add(attributeProperties.getString("ATTRIB_LDAP_NAME"));
			}
		}
		String[] requiredLdapAttributes = {"objectGUID","distinguishedName","objectSID","objectClass","sAMAccountName","displayName","givenName","sn","primaryGroupID","cn","name"};

		for(String requireLdapAttrib : requiredLdapAttributes)
		{
			if(!attributeList.contains(requireLdapAttrib))
			{
				attributeList.add(requireLdapAttrib);
			}
		}

		checkAttributeList(attributeList);

		String photoAttrib = DirectorySearchHandler.getInstance().getPhotoAttrib(loginId);

		if(photoAttrib != null) {
			attributeList.add(photoAttrib);
		}
		return attributeList;
	}

	/**
	 * Builds the LDAP filter. For example, criteria (objectClass=user), hide flag 1, criteria
	 * (cn=%searchString%) and (mail=%searchString%), ALL_FIELDS, searchString ann and startsWith
	 * give (&(objectClass=user)(!(userAccountControl:…:=2))(|(cn=ann*)(mail=ann*))).
	 */
	private String constructSearchLdapCriteria(JSONArray searchCris, String objectClass,  String objLDAPCri, Long hideDisabledUsers) throws Exception {

		StringBuffer buf = new StringBuffer();
		buf.append("(&"+ objLDAPCri );
		if(hideDisabledUsers.equals(1L))
		{
			// The userAccountControl matching-rule clause that excludes disabled accounts.
			buf.append("(!(userAccountControl:1.2.840.113556.1.4.803:=2))");
		}
		if(searchCris.length() != 0)
		{
			buf.append("(|");
			Boolean sByAllFields = searchBy.contains("ALL_FIELDS");
			for(int i=0; i<searchCris.length();i++)
			{
				JSONObject p = (JSONObject)searchCris.get(i);
				int attId = Integer.valueOf(p.getInt("ATTRIB_ID"));
				String ldapName = p.getString("ATTRIB_LDAP_NAME");
				String ldapCriteria =p.getString("LDAP_CRITERIA");
				// With ALL_FIELDS, every criterion is ORed. Otherwise only the first criterion
				// whose class_ATTRIB_ID is in searchBy is used; if none match, the OR group stays
				// empty.
				if(sByAllFields || searchBy.contains(objectClass+"_"+attId)){
					buf.append(ldapCriteria);
					if(!sByAllFields){
						break;
					}
				}
			}
			buf.append("))");

		}else{
			buf.append(")");
		}
		String s = buf.toString();

		String searchQuery = "*";

		if(searchString != null){
			searchQuery = searchString;
			// The user's text is escaped before the wildcards are added, so only the added
			// asterisks act as wildcards.
			searchQuery =StringUtil.ldapEscape(searchQuery);
			// A null searchType or contains wraps the text in asterisks. startsWith and endsWith
			// add one asterisk at the matching end, and any other type leaves the text as an exact
			// match.
			if(searchType != null && !searchType.equals("contains")){
				if(searchType.equals("startsWith")){
					searchQuery = searchQuery+"*";
				} else if(searchType.equals("endsWith")){
					searchQuery = "*"+searchQuery;
				}
			}else{
				searchQuery = "*"+searchQuery+"*";
			}
		}

		if(s.contains("%searchString%"))
		{
			s = s.replace("%searchString%", searchQuery);
		}
		logger.log(Level.INFO, "searchQuery :: "+s);
		return s;
	}

	/**
	 * When updateDetails is set, polls every 100 ms until the queue reports it is done; otherwise
	 * it returns at once.
	 */
	protected void updateQueue() {


		if(updateDetails) {

			while(!queue.isCompleted()) {


				try {


					Thread.sleep(100);


				}
				catch(Exception e) {


					e.printStackTrace();


				}
			}
		}
	}

	/**
	 * Waits for the queue and marks the generation record with status 1 before setting
	 * isCompleted, so pollers that see completion find all rows stored.
	 */
	protected void completedAction() {

		if(updateDetails) {

			logger.log(Level.INFO, "Receiving Completed Action");
			updateQueue();
			logger.log(Level.INFO, "Updating Completed Action");
			ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
		}
		isCompleted = true;
	}

	/**
	 * Callback for each LDAP object. It is synchronized so that calls do not interleave on
	 * totalCount, guidList or the queue.
	 */
	public synchronized void addRow(Properties prop) {

		try {
			ArrayList objectClass = (ArrayList) prop.get("objectClass");
			if(objectClass == null) {
				objectClass = (ArrayList) prop.get("ObjectClass");
			}
			if(objectClass == null) {
				logger.log(Level.FINE, "No Object Class "+prop);
				return;
			}

			// Uses the last objectClass value, lower-cased; for example, [top, person,
			// organizationalPerson, user] gives user.
			String objClass = (String)objectClass.get(objectClass.size()-1);
			objClass = objClass.toLowerCase();

			String guid = getGuid(prop);
			// Objects with no GUID, or restricted by policy, are skipped and not counted.
			if(guid == null || PolicyHandler.isUserRestricted(guid)) {
				logger.log(Level.FINE, "SID is NULL for the Properties or Restricted : "+prop);
				return;
			}
			else
			{
				totalCount++;
			}
			Hashtable tableRowMap = new Hashtable();			 
			Hashtable uiValues = new Hashtable();					
			Hashtable relationalTableRowMap = new Hashtable();
			addRow(prop, guid, tableRowMap, relationalTableRowMap, uiValues, objClass);
			queue.addToQueue(objClass, guid, tableRowMap, relationalTableRowMap);

			if(!guidList.contains(guid)) {
				guidList.add(guid);
			}

			StringBuffer b = new StringBuffer();
			b.append("[");
			ArrayList viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributes(reportId, objClass);
			for(int i = 0; i < viewAttributeList.size(); i++) {
				Integer attributeId = (Integer) viewAttributeList.get(i);

				b.append("'");
				String s = (String) uiValues.get(attributeId);
				if(s != null && !s.trim().equalsIgnoreCase("")) {
					s = getDynamicUpdateValues(attributeId, s);
					b.append(s);
				}
				else
				{
					b.append("-");
				}
				b.append("'");
				if(i != viewAttributeList.size()-1)
					b.append(",");
			}

			b.append("]");
			queue.checkForNextUpdate();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds this object's rows for each table of the class, filling uiValues with the display
	 * text of each view attribute. Single-valued tables go into tableRowMap and multi-valued
	 * tables into relationalTableRowMap, both keyed by table name.
	 */
	private void addRow(Properties prop, String guid, Hashtable tableRowMap, Hashtable relationalTableRowMap, Hashtable uiValues, String objectClass) {


		try {
			ArrayList values = null;

			ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId, objectClass);
			ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
			String baseTable = objClass.getBaseTable();

			// Moves the base table to the front so its row is built first.
			int baseTableIndex = tableNames.indexOf(baseTable);
			if(baseTableIndex > 0) {
				tableNames.remove(baseTableIndex);
				tableNames.add(0, baseTable);
			}

			ArrayList viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributes(reportId, objectClass);
			String sid = null;
			ArrayList sidList = (ArrayList)prop.get("objectSID");
			if (sidList != null && sidList.size() != 0)
			{
				sid=(String) sidList.get(0);
			}

			for(int i = 0; i < tableNames.size(); i++) {


				String tableName = (String) tableNames.get(i);
				ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, reportId, objectClass);
				ArrayList rowList = new ArrayList();

				Row r = null; 
				Integer relationalType = null;
				ArrayList multipleTableRowList = new ArrayList();

				for(int j = 0; j < attributeList.size(); j++) {

					Properties p = (Properties) attributeList.get(j);
					String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
					String columnName = (String) p.get("ATTRIB_COLUMN_NAME");
					Integer attributeId = (Integer) p.get("ATTRIB_ID");
					relationalType = (Integer) p.get("RELATIONAL_TYPE");
					Long dataHandlerType = (Long) p.get("DATA_HANDLER_TYPE");
					// A null toBeExecutedAttributeList means every attribute is processed.
					if( toBeExecutedAttributeList == null || toBeExecutedAttributeList.contains(ldapName))
					{
						values = (ArrayList) prop.get(ldapName);

						values = getDBCustomizedValues(columnName, ldapName, prop);


						StringBuffer buf = new StringBuffer();
						if(relationalType.equals(new Integer(1))) {
							buf.append("-");

							if(values != null && !values.isEmpty()) {
								for(int k = 0; k < values.size(); k++) {
									String value = (String) values.get(k);

									Row r1 = null;
									// The k-th value of every multi-valued attribute in this table
									// goes into the same k-th row, so parallel attributes line up
									// row by row.
									if(multipleTableRowList.size() > k) {
										r1 = (Row) multipleTableRowList.get(k);
									} else {
										r1 = new Row(tableName);
										multipleTableRowList.add(k, r1);
									}
									r1.set(columnName, value);
									r1.set(tableKey, guid);
									buf.append(value);
									if(k != values.size()-1)
										buf.append(",");
								}
							}
							else
							{
								if(r == null) {
									r = new Row(tableName);
								}
								r.set(columnName, "-");
							}
						}else {
							// Single-valued columns keep only the first value.
							if(values != null && !values.isEmpty()) {

								if(r == null) {
									r = new Row(tableName);
								}
								r.set(columnName, values.get(0));

								buf.append(values.get(0));}
							else
							{
								if(r == null) {

									r = new Row(tableName);
								}
								Object value="-";
								String columnType=r.getColumnType(columnName);

								// "-" is written for an empty value only when DATA_HANDLER_TYPE is
								// 1 or 3; for other types the column is left unset.
								if(dataHandlerType.equals(1L) || dataHandlerType.equals(3L))
								{
									r.set(columnName,"-");
								}

								buf.append("-");



							}
						}
						if(viewAttributeList.contains(attributeId)) {

							uiValues.put(attributeId, buf.toString());
						}
					}
				}

				// The first objectSID value is stored on the base table's row.
				if(baseTable.equals(tableName) && sid != null) {


					r.set("SID_STRING", sid);
				}
				if(r != null) {
					r.set(tableKey, guid);
					rowList.add(r);
				}
				if(multipleTableRowList.size() > 0) {

					rowList.addAll(multipleTableRowList);
				}
				// The table is classed by the RELATIONAL_TYPE of its last attribute: 0 means
				// single-valued, and anything else means relational.
				if(relationalType.equals(new Integer(0))) {
					tableRowMap.put(tableName, rowList);
				}
				else {
					relationalTableRowMap.put(tableName, rowList);
				}

			}

		}catch( Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks for a photo file named by GUID plus the photo format under the photo folder. If it
	 * exists, the web-app prefix is stripped and each pair of backslashes becomes a slash, then a
	 * cT timestamp is appended so each request gets a fresh URL. The full URL is built from the
	 * host, port and context captured in init.
	 */
	private void getPhotoPath(String objGUID, Hashtable resultHash){
		String photoFormat = PhotoUpload.photoFormat;
		String photoPath = PhotoUpload.photoPath+objGUID+photoFormat;
		File photoFile = new File(photoPath);
		Boolean photoExist = photoFile.exists();
		if(photoExist){
			photoPath = photoPath.replace("../webapps/adssp/", "").replace("\\\\", "/")+"?cT="+System.currentTimeMillis();
			resultHash.put("PHOTO_EXIST", true);
			StringBuilder imgSrc = com.calvodex.ads.fw.util.CommonUtil.constructURL(protocol, serverHost, port, context, photoPath);
			resultHash.put("PHOTO_PATH", imgSrc);
		}else{
			resultHash.put("PHOTO_EXIST", false);
		}
	}
}
