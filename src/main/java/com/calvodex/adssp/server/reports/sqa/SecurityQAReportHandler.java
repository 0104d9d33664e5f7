/*
 * Builds a paged or exported report of each enrolled user's stored questions and answers, plus the
 * column metadata the report grid needs. getUsersSecurityQAData reads the paging, sort, search and
 * domain settings from the request JSON and passes them to getUsers. getUsers first gets the
 * enrolled users' login ids, then fills one shared JSONObject keyed by login name: built-in
 * question rows go in first, then custom question rows. It sorts those names and either flattens
 * every row for export or builds one grouped object per user for the requested page.
 */
package com.calvodex.adssp.server.reports.sqa;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.enrollment.EnrolledUsersReportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityQAReportHandler
{
//	Security Question and Answer Report Attributes

	public static ArrayList samAcNames = new ArrayList();
	public static String[] attrList = {"SAM_ACCOUNT_NAME","DISPLAY_NAME","OU_NAME","REGISTRATION_STATUS","DISCLAIMER_STATUS"};
	public static String[] attrListForADSSPDomain = {"NAME"};

	/**
	 * The ID, name, display-key, visibility and sort arrays are index-aligned: entry i of each
	 * describes the same column, in the order NAME, QUESTION, ANSWER.
	 */
	public static final int[] SECURITY_QA_COLUMNS_ID = {1301,1302,1303};

	public static final String[] SECURITY_QA_COLUMNS = {"NAME","QUESTION","ANSWER"};

	public static final String[] SECURITY_QA_COLUMNS_DISPLAY = {"adssp.reports.sqaReport.export.name","adssp.reports.sqaReport.export.question","adssp.reports.sqaReport.export.answer"};

	public static final String[] SECURITY_QA_SEARCH_COLUMNS = {SECURITY_QA_COLUMNS[0],SECURITY_QA_COLUMNS[1]};

	public static final String[] SECURITY_QA_FILTER_COLUMNS = {};

	/**
	 * Has five entries for three columns; getServerColumnList reads only indexes 0 to 2.
	 */
	public static final int[] SECURITY_QA_FILTER_COLUMNS_TYPES = {1, 1, 1, 1, 1};

	public static final boolean[] SECURITY_QA_VISIBLE_COLUMNS = {true, true, true};
	public static final boolean[] SECURITY_QA_SORT_COLUMNS = {true, false, false};

	/**
	 * Returns an empty JSONObject when any step throws, because the catch only prints the stack
	 * trace. FROM_INDEX defaults to 0, RANGE to 25 and IS_ASCENDING to "true". A
	 * SORT_COLUMN_ATTRIB_ID that is not a number also ends up in that catch.
	 */
	public static JSONObject getUsersSecurityQAData(HttpServletRequest request, JSONObject requestObj, Boolean export)
	{
		JSONObject resultList = new JSONObject();

		try
		{
			JSONArray columnList = getServerColumnList();

			String startIndexStr = requestObj.optString("FROM_INDEX",null);
			String numOfObjectsStr = requestObj.optString("RANGE",null);
			int startIndex = 0;
			int numOfObjects = 25;
			if(startIndexStr != null)
			{
				startIndex = Integer.parseInt(startIndexStr);
			}
			if(numOfObjectsStr != null)
			{
				numOfObjects = Integer.parseInt(numOfObjectsStr);
			}

			String sortColumn = SECURITY_QA_COLUMNS[0];
			JSONObject sortingProp = new JSONObject();
			// A value of -1 or a missing key falls back to looking up the NAME column by column
			// name, so sortingProp always comes from getServerColumnList's entries.
			if (requestObj.has("SORT_COLUMN_ATTRIB_ID") && Integer.parseInt(requestObj.getString("SORT_COLUMN_ATTRIB_ID")) != -1)
			{
				sortColumn = requestObj.getString("SORT_COLUMN_ATTRIB_ID");
				sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_ID", sortColumn);
			}
			else
			{
				sortingProp =  ReportHandler.getSortingProp(columnList, "ATTRIB_COLUMN_NAME", sortColumn);
			}
			sortColumn = sortingProp.getString("ATTRIB_COLUMN_NAME");
			String ascending = requestObj.optString("IS_ASCENDING", null);
			String searchString = "";
			// The raw search text is HTML-unescaped, then rewritten by
			// ReportHandler.convertSearchString against this report's columns. The response echoes
			// the original SEARCH_CRITERIA, not the converted text.
			searchString = StringUtil.htmlUnescape(requestObj.optString("SEARCH_CRITERIA", ""));
			if(searchString == null)
			{
				searchString = "";
			}
			if(ascending == null)
			{
				ascending = "true";
			}

			if(!searchString.equalsIgnoreCase(""))
			{
				searchString = ReportHandler.convertSearchString(searchString, columnList);
			}

			JSONObject domainDetails = new JSONObject();

			ReportUtil.fillDomainDetails(requestObj, domainDetails );

			// A missing DOMAIN_NAME makes get throw, which ends in the catch and an empty result.
			String domainName = (String)domainDetails.get("DOMAIN_NAME");
			JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");

			ArrayList ouList = new ArrayList();
			if(ouArray != null && ouArray.length() > 0)
			{
				ouList = OUUtil.getParentOUs(ouArray);
			}

			// ouList stays empty when no OUs were given; OUUtil.getParentOUs only runs for a
			// non-empty OU array.
			resultList = SecurityQAReportHandler.getUsers(domainName,ouList, searchString, startIndex, numOfObjects, Boolean.valueOf(ascending), export);

			ReportUtil.setSearchCriteriaInColumnList(searchString, columnList);

			resultList.put("COLUMN_LIST", columnList);
			resultList.put("SEARCH_CRITERIA", requestObj.optString("SEARCH_CRITERIA", ""));
			resultList.put("IS_ASCENDING", ascending);
			resultList.put("SORT_COLUMN_ATTRIB_ID", Integer.parseInt(sortingProp.optString("ATTRIB_ID")));
			resultList.put("DOMAIN_NAME", domainName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return resultList;
	}

	/**
	 * Export entry point for callers that already hold DOMAIN_NAME and OU_LIST. It passes no
	 * search, -1 for both paging values and export=true, so every user's rows come back flattened
	 * and sorted by ascending name.
	 */
	public static JSONObject getUsers(JSONObject props)
	{
		JSONObject resultList = new JSONObject();
		try
		{
			String domainName = (String)props.get("DOMAIN_NAME");
			JSONArray ouArray = props.optJSONArray("OU_LIST");

			ArrayList ouList = new ArrayList();
			if(ouArray != null && ouArray.length() > 0)
			{
				ouList = OUUtil.getParentOUs(ouArray);
			}

			resultList = SecurityQAReportHandler.getUsers(domainName, ouList, "", -1, -1, true, true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return resultList;
	}

	/**
	 * TOTALCOUNT is the number of distinct login names, not the number of question rows. When
	 * getEnrolledUserIds returns null, nameArray stays empty and the result has an empty
	 * RESULTLIST and a count of 0.
	 */
	public static JSONObject getUsers(String domainName, ArrayList ouList, String searchString, int startIndex, int numOfObjects, boolean ascending, Boolean export) throws Exception
	{
		JSONObject buildInCustomTable = new JSONObject();
		JSONObject resultTable = new JSONObject();
		JSONArray orderedBuildInCustomTable = new JSONArray();
		String[] nameArray = new String[0];

		String usersTable = DomainUtil.getDomainUserTableName(domainName);

		// String.replace changes every occurrence, so a criterion written against the report's
		// NAME column refers to SAM_ACCOUNT_NAME in the users table.
		if(searchString.indexOf("NAME") != -1){
			searchString = searchString.replace("NAME","SAM_ACCOUNT_NAME");
		}

		Long[] loginIds = SecurityQAReportHandler.getEnrolledUserIds(ouList, usersTable, domainName, -1, -1, export, searchString);

		if (loginIds != null)
		{
			// Order matters here: built-in rows are appended before custom rows, so within each
			// user's array the built-in questions come first.
			SecurityQAReportHandler.getBuildInQa(loginIds,buildInCustomTable);
			SecurityQAReportHandler.getCustomQA(loginIds,buildInCustomTable);

			// The array is sized from the map's key count, which getSortedArray requires; the keys
			// are the login names from AaaLogin.NAME.
			nameArray = new String[buildInCustomTable.length()];
			SecurityQAReportHandler.getSortedArray(nameArray, buildInCustomTable.keys(), ascending);
		}

		if(export)
		{
			// Export mode yields one output row per question. Each row carries QUESTION, ANSWER
			// and NAME, and users appear in sorted-name order.
			for(int i = 0;i< nameArray.length;i++)
			{
				JSONArray resultArr = buildInCustomTable.optJSONArray(nameArray[i]);
				for(int j = 0; j<resultArr.length(); j++)
				{
					orderedBuildInCustomTable.put(resultArr.getJSONObject(j));
				}
			}
			resultTable.put("RESULTLIST", orderedBuildInCustomTable);
			resultTable.put("TOTALCOUNT", nameArray.length);
		}
		else
		{
			// FROM_INDEX is 1-based. For example, with 10 names, startIndex 6 and numOfObjects 25,
			// startIndex becomes 5, arraySize is min(25, 10-5)=5, and names 5 to 9 are copied.
			if(startIndex > 0)
			{
				startIndex=startIndex-1;
			}

			// An index past the end is clamped to the length, which makes arraySize 0 and gives an
			// empty page instead of an arraycopy failure.
			startIndex = Math.min(startIndex, nameArray.length);
			int arraySize = ((numOfObjects) < (nameArray.length - (startIndex))) ? (numOfObjects) : (nameArray.length - (startIndex));
			String[] resultArray = new String[arraySize];
			System.arraycopy(nameArray, startIndex, resultArray, 0, arraySize);

			for(int i = 0;i< resultArray.length;i++)
			{
				// Non-export mode groups one user into a single row whose QUESTION and ANSWER are
				// parallel arrays. ROW_SPAN and HIDE_COLUMN tell the grid how to lay out that
				// grouped row.
				JSONArray resultArr = buildInCustomTable.optJSONArray(resultArray[i]);
				JSONObject resultObject = new JSONObject();
				JSONArray questions = new JSONArray();
				JSONArray answers = new JSONArray();
				for(int j=0; j<resultArr.length();j++)
				{
					JSONObject resultObj = resultArr.getJSONObject(j);
					questions.put(resultObj.get("QUESTION"));
					answers.put(resultObj.get("ANSWER"));
				}
				resultObject.put("NAME", resultArray[i]);
				resultObject.put("ROW_SPAN", true);
				resultObject.put("HIDE_COLUMN", "NAME");
				resultObject.put("QUESTION", questions);
				resultObject.put("ANSWER", answers);
				orderedBuildInCustomTable.put(resultObject);
			}
			resultTable.put("RESULTLIST", orderedBuildInCustomTable);
			resultTable.put("TOTALCOUNT", nameArray.length);
		}
		return resultTable;
	}


    /**
     * Appends one {QUESTION, ANSWER, NAME} object per built-in map row to resultTable under the
     * user's login name. It creates the array on first sight of a name, so it can share a table
     * with getCustomQA. Errors are printed and leave whatever rows were already added.
     */
    public static void getBuildInQa(Long[] loginIds, JSONObject resultTable)
    {
    	Connection connection = null;
    	DataSet dataSet = null;
    	ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	try
	{
		String baseTable = "SSPBuildInQAMap";
	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(baseTable));

	    sq.addSelectColumn(Column.getColumn("SSPBuildInQAMap", "ANSWER_TEXT"));
	    sq.addSelectColumn(Column.getColumn("SSPBuildInQAMap", "ANSWER_TWO_WAY"));
	    sq.addSelectColumn(Column.getColumn("SSPBuildInQAMap", "SALT"));
	    sq.addSelectColumn(Column.getColumn("SSPSecretQues", "QUESTION_TEXT"));
	    sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
	    sq.addSelectColumn(Column.getColumn("SSPBuildInQAMap", "USER_LOGIN_ID"));

	    // An IN criterion over the given ids limits the rows to the enrolled users found by
	    // getEnrolledUserIds.
	    Criteria crit = new Criteria(Column.getColumn("SSPBuildInQAMap", "USER_LOGIN_ID"),loginIds,QueryConstants.IN);
	    sq.setCriteria(crit);

	    // Both joins are left joins, so a map row still comes back when its question or login row
	    // is missing; the question then arrives as null.
	    Join join = new Join(Table.getTable(baseTable),Table.getTable("SSPSecretQues"),new String[]{"QUESTION_ID"},new String[]{"QUESTION_ID"},Join.LEFT_JOIN);
	    Join join1 = new Join(Table.getTable(baseTable),Table.getTable("AaaLogin"),new String[]{"USER_LOGIN_ID"},new String[]{"LOGIN_ID"},Join.LEFT_JOIN);
	    sq.addJoin(join);
	    sq.addJoin(join1);

	    RelationalAPI relationalAPI = RelationalAPI.getInstance();
	    connection = relationalAPI.getConnection();
	    dataSet = relationalAPI.executeQuery(sq, connection);

	    while(dataSet.next())
        {
	    	String name = (String)dataSet.getValue("NAME");
	    	String salt  = (String)dataSet.getValue("SALT");
	    	String question = (String)dataSet.getValue("QUESTION_TEXT");
		String answer = (String)dataSet.getValue("ANSWER_TWO_WAY");
		// A null or empty ANSWER_TWO_WAY is shown as the fixed mask "********".
		if(answer == null || answer.equals(""))
		{
			answer = "********";
		}
		JSONArray resultArray =  resultTable.optJSONArray(name);

		if(resultArray == null)
		{
			resultArray = new JSONArray();
		}
		JSONObject resultObj = new JSONObject();
		// Built-in question text is stored as a resource-bundle key and is translated here; custom
		// questions are not.
		resultObj.put("QUESTION",rb.getString(question));
		resultObj.put("ANSWER",answer);
		resultObj.put("NAME",name);
		resultArray.put(resultObj);
		resultTable.put(name,resultArray);
        }
    	}
    	catch(Exception e)
    	{
            e.printStackTrace();
        }
	finally
	{
		// Runs on both success and failure, so the connection and result set are always released.
		DBUtil.closeQuietly(connection,dataSet);
	}

    }

    /**
     * Same flow as getBuildInQa, but it reads SSPCustomQAMap, needs no join to a question table,
     * and puts QUESTION_TEXT into the output as stored.
     */
    public static void getCustomQA(Long[] loginIds, JSONObject resultTable)
    {
    	Connection connection = null;
    	DataSet dataSet = null;
	try
	{
		String baseTable = "SSPCustomQAMap";
	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(baseTable));

	    sq.addSelectColumn(Column.getColumn(baseTable, "ANSWER_TEXT"));
	    sq.addSelectColumn(Column.getColumn(baseTable, "ANSWER_TWO_WAY"));
	    sq.addSelectColumn(Column.getColumn(baseTable, "SALT"));
	    sq.addSelectColumn(Column.getColumn(baseTable, "QUESTION_TEXT"));
	    sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
	    sq.addSelectColumn(Column.getColumn(baseTable, "USER_LOGIN_ID"));

	    Criteria crit = new Criteria(Column.getColumn(baseTable, "USER_LOGIN_ID"),loginIds,QueryConstants.IN);
	    sq.setCriteria(crit);

	    Join join = new Join(Table.getTable(baseTable),Table.getTable("AaaLogin"),new String[]{"USER_LOGIN_ID"},new String[]{"LOGIN_ID"},Join.LEFT_JOIN);
	    sq.addJoin(join);

	    RelationalAPI relationalAPI = RelationalAPI.getInstance();
	    connection = relationalAPI.getConnection();
	    dataSet = relationalAPI.executeQuery(sq, connection);

	    while(dataSet.next())
        {
		String name = (String)dataSet.getValue("NAME");
		String salt  = (String)dataSet.getValue("SALT");
		String question = (String)dataSet.getValue("QUESTION_TEXT");
		String answer = (String)dataSet.getValue("ANSWER_TWO_WAY");
		if(answer == null || answer.equals(""))
		{
			answer = "********";
		}
		JSONArray resultArray =  resultTable.optJSONArray(name);

		if(resultArray == null)
		{
			resultArray = new JSONArray();
		}
		JSONObject resultObj = new JSONObject();
		resultObj.put("QUESTION",question);
		resultObj.put("ANSWER",answer);
		resultObj.put("NAME",name);
		resultArray.put(resultObj);
		resultTable.put(name,resultArray);
        }
    }
    	catch(Exception e)
    	{
            e.printStackTrace();
        }
	finally
	{
		DBUtil.closeQuietly(connection,dataSet);
	}
    }

    /**
     * Precondition: nameArray.length must equal the number of items the iterator yields. More
     * items overflow the array, and fewer leave null slots that the sort cannot compare.
     */
    public static void getSortedArray(String[] nameArray, Iterator it, boolean ascending)
    {
    	int i = 0;
    	while(it.hasNext())
    	{
    		String name = (String)it.next();
    		nameArray[i] = name;
    		i++;
    	}
    	if(ascending)
    	{
    		// Case-insensitive ordering, so ["bob","Alice","carl"] sorts to Alice, bob, carl.
    		Arrays.sort(nameArray, String.CASE_INSENSITIVE_ORDER);
    	}
    	else
    	{
    		Arrays.sort(nameArray, String.CASE_INSENSITIVE_ORDER);

    		// Arrays.asList writes through to nameArray, so reversing the list leaves the array
    		// descending; the example becomes carl, bob, Alice.
    		Collections.reverse(Arrays.asList(nameArray));
    	}
    }

    /**
     * Returns null when the query finds no rows or throws, and callers treat null as no enrolled
     * users. The result is ordered by ascending login name.
     */
    public static Long[] getEnrolledUserIds(ArrayList ouList, String usersTable, String domainName, int startIndex, int numOfObjects, Boolean export, String searchString)
    {
    	Long[] users = null;
    	try
    	{
    		JSONObject reportData = new JSONObject();

    		reportData.put("DOMAIN_NAME", domainName);
    		reportData.put("OU_LIST", ouList);
    		reportData.put("SEARCH_STRING", searchString);

			// EnrolledUsersReportUtil builds the base query from the domain, OU list and search
			// text in reportData; this method then adds the login columns and the sort.
			SelectQuery sq = EnrolledUsersReportUtil.getSQForEnrolledUsers(usersTable, reportData);

			sq.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		    sq.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), true));


			// A row range is applied only when not exporting; export returns every matching user.
			if(!export)
			{
				sq.setRange(new Range(startIndex, numOfObjects));
			}

    		DataObject dataObj = CommonUtil.getPersistence().get(sq);
    		if(!dataObj.isEmpty())
    		{
    			// The array is sized from the AaaLogin row count and filled in the row order that
    			// getRows returns.
    			users = new Long[dataObj.size("AaaLogin")];

    			int i=0;
    			Iterator it = dataObj.getRows("AaaLogin");
    			while(it.hasNext())
    			{
    				Row r = (Row)it.next();
    				users[i] = (Long)r.get("LOGIN_ID");
    				i++;
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}

    	return users;
    }


	/**
	 * Builds an OR of equality criteria on SSPSecretQues.QUESTION_TEXT for each built-in question
	 * whose translated text contains searchText, compared case-insensitively. It returns null if
	 * nothing matches or an error occurs. For example, "pet" matches a question whose translation
	 * contains "Pet", and the criterion then uses that question's stored key, not the translated
	 * text.
	 */
	public static Criteria getDefaultQuestionsCriteria(String searchText)
	{
		Criteria cri = null;
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			// A null criteria loads every SSPBuildInQ row so that each question can be translated
			// and checked.
			DataObject defaultQuestions = DBUtil.getDataObject("SSPBuildInQ", (Criteria) null);
			Iterator defQuesIt = defaultQuestions.getRows("SSPBuildInQ");
			while (defQuesIt.hasNext())
			{
				Row questionRow = (Row) defQuesIt.next();
				String questionText = (String) questionRow.get("QUESTION_TEXT");

				if (rb.getString(questionText).toLowerCase().contains(searchText.toLowerCase()))
				{
					if (cri != null)
					{
						cri = cri.or(new Criteria(Column.getColumn("SSPSecretQues", "QUESTION_TEXT"), questionText, QueryConstants.EQUAL));
					}
					else
					{
						cri = new Criteria(Column.getColumn("SSPSecretQues", "QUESTION_TEXT"), questionText, QueryConstants.EQUAL);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return cri;
	}


	/**
	 * Produces one descriptor per entry in SECURITY_QA_COLUMNS, so there are three. SHOW_SEARCH is
	 * true for NAME and QUESTION, IS_FILTER_COLUMN is false for all three because the filter list
	 * is empty, and only NAME is sortable.
	 */
	public static JSONArray getServerColumnList() throws JSONException
	{
		JSONArray columnList = new JSONArray();
		for (int i=0; i<SECURITY_QA_COLUMNS.length; i++)
		{
			JSONObject columnObj = new JSONObject();
			columnObj.put("ATTRIB_ID", SECURITY_QA_COLUMNS_ID[i]);
			columnObj.put("ATTRIB_DISP_NAME", SECURITY_QA_COLUMNS_DISPLAY[i]);
			columnObj.put("ATTRIB_COLUMN_NAME", SECURITY_QA_COLUMNS[i]);
			columnObj.put("COLUMN_TYPE", SECURITY_QA_FILTER_COLUMNS_TYPES[i]);
			columnObj.put("SHOW_SEARCH", Arrays.asList(SECURITY_QA_SEARCH_COLUMNS).contains(SECURITY_QA_COLUMNS[i]));
			columnObj.put("IS_FILTER_COLUMN", Arrays.asList(SECURITY_QA_FILTER_COLUMNS).contains(SECURITY_QA_COLUMNS[i]));
			columnObj.put("IS_SORTABLE", SECURITY_QA_SORT_COLUMNS[i]);
			columnObj.put("IS_VISIBLE", SECURITY_QA_VISIBLE_COLUMNS[i]);
			columnList.put(columnObj);
		}
		return columnList;
	}

}
