/*
 * Builds audit report data for two report ids: "111" (user attempts) and "110" (notifications).
 * Any other id gets notification column arrays and the "SSP_ACTION" category. The request-driven
 * getAuditData turns paging, sorting, search text and domain/OU scope into a parameter JSON. It
 * passes that, with column arrays, to AuditAPI.getAuditLogs and adds column metadata and the time
 * window to the result. getPreviousAttempts runs a generated query over its own JDBC connection.
 * Static helpers build SQL fragments from filter bit masks and move a table once it holds 500000
 * rows.
 */
package com.calvodex.adssp.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.db.api.QueryGeneratorFactory;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.querygenerator.AuditQueryGenerator;
import com.calvodex.adssp.server.reports.tableoperations.MoveRecreateTableHandler;
import com.calvodex.adssp.server.reports.util.AuditTimeUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditReportHandler {
	
	    /**
	     * Returns an empty object when reportId is absent. On any exception the stack trace is
	     * printed and whatever auditData holds at that point is returned, so callers never see the
	     * exception.
	     */
	    public static JSONObject getAuditData(JSONObject requestObject, Boolean export){
	        	        
			JSONObject auditData = new JSONObject();
	        try {
	            String  reportId = requestObject.optString("reportId",null);
	            if(reportId != null){
	                String startIndexStr = requestObject.optString("FROM_INDEX",null);
	                String numOfObjectsStr = requestObject.optString("RANGE",null);
	                String ascending = requestObject.optString("ascending","false");
	                String sortColumn = requestObject.optString("sortColumn","TIME");
	                String search     = StringUtil.htmlUnescape(requestObject.optString("SEARCH_CRITERIA",null));
	                String searchString = "";
	                if(search != null && !search.equals("")) {
	                	// Keeps only the text between the first "(" and the last ")", e.g. "(Login
	                	// Name=tf||Domain Name=as)" becomes "Login Name=tf||Domain Name=as".
	                	searchString    = search.substring(search.indexOf("(")+1,search.lastIndexOf(")"));
	                }
	                // FROM_INDEX arrives 1-based and is stored 0-based ("1" becomes 0). Without
	                // FROM_INDEX or RANGE the page is 25 rows from index 0.
	                int startIndex = 0;
	                int numOfObjects = 25;
	                if(startIndexStr != null)
	                    startIndex = Integer.parseInt(startIndexStr) - 1;
	                if(numOfObjectsStr != null)
	                    numOfObjects = Integer.parseInt(numOfObjectsStr);
	                // Only a case-insensitive "false" stays false; any other text, such as "no" or
	                // "", becomes "true".
	                ascending = ("false".equalsIgnoreCase(ascending)) ? "false" : "true";
	                
					String filters = requestObject.optString("FILTER_ARRAY");
		            
		            JSONObject queryInputParamsJSON = new JSONObject();
		            // With a non-empty DOMAIN_NAME, OU scope comes from the request's OU_LIST, or,
		            // when that is absent or empty, from the logged-in user's OU mapping for this
		            // report and domain. Otherwise ReportUtil.fillDomainDetails supplies both
		            // domain and OU list.
		            if(requestObject.has("DOMAIN_NAME") && requestObject.get("DOMAIN_NAME")!=null && !"".equals(requestObject.get("DOMAIN_NAME"))){
		            	queryInputParamsJSON.put("DOMAIN_NAME", requestObject.optString("DOMAIN_NAME",null));
		            	// OU_LIST is read as a string and parsed as JSON array text, not taken as
		            	// an array value.
		            	JSONArray ouArr = requestObject.has("OU_LIST") ? new JSONArray(requestObject.getString("OU_LIST")) : (new JSONArray());
		            	if(ouArr != null && ouArr.length()>0){
		            		queryInputParamsJSON.put("OULIST", ouArr);
		            	}else{
		            		List<String> ouList = new ArrayList<String>();;
		    	            // Needs an authenticated user credential for the current request.
		    	            Long loginId = AuthUtil.getUserCredential().getLoginId();
		    				ouList = ReportHandler.getUserVsReportOUMapping(loginId,requestObject.optInt("reportId"),requestObject.optString("DOMAIN_NAME"));
			            	queryInputParamsJSON.put("OULIST", ouList);
		            	}
		            }else{
		            	JSONObject domainDetails = new JSONObject();
		            	ReportUtil.fillDomainDetails(requestObject, domainDetails);
		            	queryInputParamsJSON.put("DOMAIN_NAME", domainDetails.optString("DOMAIN_NAME",null));
		            	queryInputParamsJSON.put("OULIST", domainDetails.optJSONArray("OU_LIST"));
		            }
		            
		            queryInputParamsJSON.put("REPORT_ID", reportId);
		            queryInputParamsJSON.put("SORT_COLUMN", sortColumn);
		            queryInputParamsJSON.put("SEARCH_STRING", searchString);
					queryInputParamsJSON.put("FILTER_ARRAY", filters);
		            queryInputParamsJSON.put("ASCENDING", Boolean.valueOf(ascending));
		            queryInputParamsJSON.put("EXPORT", export);
		            queryInputParamsJSON.put("START_INDEX", startIndex);
		            // END_INDEX holds the page size, not an end position: FROM_INDEX "26" with
		            // RANGE "25" gives START_INDEX 25 and END_INDEX 25.
		            queryInputParamsJSON.put("END_INDEX", numOfObjects);
		            	            
					// Must run before FROM_TIME and TO_TIME are read below; JSONObject.get throws
					// if either key is missing, and the outer catch then absorbs it.
					AuditTimeUtil.getAuditPeriod(requestObject, queryInputParamsJSON);
					
					String[] queryCols = getQueryCols(reportId);
					JSONArray columnList = getServerColumnList(reportId);					
					String[] dispCols    = getListOfColumnDispNames(reportId);
					
					// "111" selects USER_ATTEMPTS, "110" NOTIFICATION, anything else SSP_ACTION.
					// The per-object count column is SENT_COUNT for notifications and
					// NO_OF_ATTEMPT otherwise.
					String categoryType     = reportId.equals("111") ?
														 "USER_ATTEMPTS" : 
																		reportId.equals("110") ? 
																						"NOTIFICATION" : "SSP_ACTION";
					String noOfTimesPerObj 	= reportId.equals("110") ?
							  														"SENT_COUNT" :
																					"NO_OF_ATTEMPT";
					
					// Mutates the column objects in place, so the search values travel with
					// COLUMN_LIST in the returned data.
					setSearchCriteriaInColumnList(searchString,columnList);
					auditData   = AuditAPI.getInstance().getAuditLogs(categoryType,queryInputParamsJSON,queryCols,noOfTimesPerObj,requestObject);
					auditData.put("COLUMN_LIST", columnList);
					auditData.put("START_TIME", queryInputParamsJSON.get("FROM_TIME"));
					auditData.put("END_TIME", queryInputParamsJSON.get("TO_TIME"));
					
	            }
	        } catch (Exception e) {
				e.printStackTrace();
	        }
	        return auditData;
	    }
	    
	    //Set the Search column name and Search text.
	    public static void setSearchCriteriaInColumnList(String searchString, JSONArray columnList)  throws JSONException{
	    	// Every column whose COLUMN_NAME matches a pair's name, ignoring case, gets that
	    	// pair's value as SEARCH_STRING. A null or empty searchString leaves the list
	    	// unchanged.
	    	if(searchString != null && searchString.length()>0){
	    		//searchString example: Login Name=tf||Domain Name=as
				String[] splittedStr = searchString.split(Pattern.quote("||"));
				for(String param : splittedStr) {
					// The limit of 2 keeps later "=" signs in the value: "Name=a=b" gives ["Name",
					// "a=b"].
					String[] arr = param.split("=",2);
					for(int i=0;i<columnList.length();i++) {
						JSONObject column = columnList.optJSONObject(i);
						if(column.optString("COLUMN_NAME").equalsIgnoreCase(arr[0])) {
							column.put("SEARCH_STRING", arr[1]);
						}
					}
				}
				
			}
	    	
	    }
	    
        /**
         * Props-driven variant that fills props in place before querying. It adds the default
         * filter from AuditMgmtUtil, the audit type names, and OULIST, then calls the
         * four-argument getAuditLogs. Errors are printed and an empty or partial object is
         * returned.
         */
        public static JSONObject getAuditData(String reportId,JSONObject props){

		        JSONObject resultHash = new JSONObject();
		        try{
		            StringBuffer action1 = ReportUtil.getAuditName(reportId);
		            String filter1 = AuditMgmtUtil.getInstance().getDefAuditFilter(reportId);
		            if(filter1 != null) {
		                props.put("FILTER",filter1);
		            }
		            if(action1 != null) {
		                props.put("AUDIT_TYPE",action1);
		            }
		            // Copies OU_LIST under OULIST, the key name the request-driven overload also
		            // fills for the query layer.
		            if(props.has("OU_LIST") && props.get("OU_LIST") != null ) {
		                props.put("OULIST",props.get("OU_LIST"));
		            }

		            		            
		            String[] queryCols     = getQueryCols(reportId);
		            String categoryType    = reportId.equals("111") ?
		                                                                                 "USER_ATTEMPTS" :
		                                                                                                      reportId.equals("110") ? 
		                                                                                                                      "NOTIFICATION" : "SSP_ACTION";
		            String noOfTimesPerObj = reportId.equals("110") ?
		                                                                                    "SENT_COUNT" :
		        			  																		"NO_OF_ATTEMPT";
		            resultHash 				= AuditAPI.getInstance().getAuditLogs(categoryType,props,queryCols,noOfTimesPerObj);
	           		            
		        }    catch (Exception e) {
					e.printStackTrace();
				}
	        return resultHash;
	    }

        /**
         * Turns each row into TIME (formatted for requestObject's time zone), ERROR_MESSAGE,
         * STATUS and a 1-based S_NO. Rows read before an exception are still returned.
         */
        public  static JSONArray getPreviousAttempts(Properties props,String reportType,JSONObject requestObject){
	        Connection connection     = null;
	        Statement preStatement    = null;
	        ResultSet rs              = null;
	        JSONArray previousAttemptsArray      = new JSONArray();
	        try{
				ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	            AuditQueryGenerator queryGenerator = new QueryGeneratorFactory().getInstance();
	            String preAtmtQry =queryGenerator.getPreviousAttemptQuery(props,reportType);

	            RelationalAPI relationalAPI = RelationalAPI.getInstance();
	            connection= relationalAPI.getConnection();
	            preStatement=connection.createStatement();
				rs = QueryUtil.executeQuery("Getting value from tables", preStatement, preAtmtQry, false);
				String status ="";
	            int i=0;
	            String statusInt = "";
	            while (rs.next()){
				   	JSONObject element = new JSONObject();
				   	element.put("TIME", TimeZoneUtil.getTimeInCustomFormat(rs.getLong("TIME"), requestObject));
				   	// A null message means the status is derived: the success key, or for
				   	// non-notification reports with STATUS "0" the failed key. These keys are
				   	// stored unlocalized.
				   	if(rs.getString("ERROR_MESSAGE")==null){
				   		status = "adssp.common.text.success";
						if(!reportType.equalsIgnoreCase("NOTIFICATION")){
							if(rs.getString("STATUS").equals("0")){
								status = "adssp.common.text.failed";
							}
						}
						element.put("ERROR_MESSAGE",status);
					}else{
						status = rs.getString("ERROR_MESSAGE");
						// Remaps the no-such-account key to the invalid-user key before the bundle
						// lookup below.
						if(status.equalsIgnoreCase("adssp.login.common.error.no_such_account_for_choosen_domain")){
							status = "adssp.ember.login.error.invalid_user";
						}
						// Any message other than the three success/failed keys is replaced with
						// its localized bundle text.
						if(!status.equals("adssp.common.text.success") && !status.equals("adssp.common.text.failed") && !status.equals("ads.push_notification.pn_sent_success_txt")) {
							status = rb.getString(status);
						}
						element.put("ERROR_MESSAGE",status);
					}
					if(!reportType.equalsIgnoreCase("NOTIFICATION")){
				   	    element.put("STATUS", rs.getString("STATUS"));
					}else{
						// For notifications STATUS is derived rather than read: "1" only when
						// status is still one of the two success keys, so any localized message
						// gives "0".
						statusInt = "0";
						if(status.equals("adssp.common.text.success") || status.equals("ads.push_notification.pn_sent_success_txt")){
							statusInt = "1";
						}
						element.put("STATUS", statusInt);
					}
				   	element.put("S_NO", i+1);
					// put(i++, ...) writes at index i and then increments it, so the first row
					// sits at index 0 with S_NO 1.
					previousAttemptsArray.put(i++,element);
				}
	        }catch (Exception ex1){
	            ex1.printStackTrace();
	        }
	        finally{
	            // Each close has its own try so one failing close does not skip the others.
	            try{
	                if(connection != null) {
	                    connection.close();
	                }
	            }catch (Exception se1){
	                se1.printStackTrace();
	            }
	            try{
	                if(rs != null) {
	                    rs.close();
	                }
	            }catch (Exception se2){
	                se2.printStackTrace();
	            }
	            try{
	                if(preStatement != null) {
	                    preStatement.close();
	                }
	            }catch (Exception se3){
	                se3.printStackTrace();
	            }

	        }
	        return previousAttemptsArray;
	    }

        /**
         * Resource keys for column headings: the user-attempt list for "111", the notification
         * list for any other id. Both lists have seven entries.
         */
        private static String[] getListOfColumnDispNames(String reportId){

                String[] USER_ATTEMPTS_UI_COLUMNS_DISP = {
                														   "adssp.reports.common.text.audit_login_name",
                														   "adssp.reports.common.text.time",
                														   "adssp.reports.common.text.audit_from_adress",
                														   "adssp.common.text.domain_name",
                														   "adssp.reports.audit_report.total_attempt",
                														   "adssp.common.text.type",
                														   "adssp.reports.common.text.status"
        														   };


                String[] NOTIFY_UI_COLUMNS_DISP   = {
                														   "adssp.reports.common.text.audit_login_name",
                														   "adssp.reports.common.text.audit_sent_on",
                														   "adssp.reports.audit_rep.column.action_name",
                														   "adssp.reports.audit_rep.column.notify_type",
                														   "adssp.common.text.domain_name",
                														   "adssp.reports.notify_audit_rep.column.count",
                														   "adssp.common.text.delivery_status"
        														   };

                return (reportId.equals("111")) ? USER_ATTEMPTS_UI_COLUMNS_DISP : NOTIFY_UI_COLUMNS_DISP;

        }

		/**
		 * Builds one metadata object per column from parallel AuditMgmtUtil arrays indexed alike.
		 * The display-name and type arrays must be at least as long as the name array. Any id
		 * other than "111" or "110" gets an empty array.
		 */
		private static JSONArray getServerColumnList(String reportId) throws JSONException {
					JSONArray columnList = new JSONArray();
					if(reportId.equals("111")){
						for(int i=0; i<AuditMgmtUtil.USER_ATTEMPTS_UI_COLUMNS.length; i++) {
							JSONObject test	= new JSONObject();
							test.put("COLUMN_DISPLAY_NAME", AuditMgmtUtil.USER_ATTEMPTS_UI_COLUMNS_DISP[i]);
							test.put("COLUMN_NAME", AuditMgmtUtil.USER_ATTEMPTS_UI_COLUMNS[i]);
							test.put("COLUMN_TYPE", AuditMgmtUtil.USER_ATTEMPTS_FILTER_COLUMN_TYPES[i]);
							// The search and filter flags are plain membership tests of this
							// column's name in the search and filter name arrays.
							test.put("IS_SEARCH_COLUMN", Arrays.asList(AuditMgmtUtil.USER_ATTEMPTS_SEARCH_COLUMNS).contains(AuditMgmtUtil.USER_ATTEMPTS_UI_COLUMNS[i]));
							test.put("IS_FILTER_COLUMN", Arrays.asList(AuditMgmtUtil.USER_ATTEMPTS_FILTER_COLUMNS).contains(AuditMgmtUtil.USER_ATTEMPTS_UI_COLUMNS[i]));
							columnList.put(test);
						}
					}else if(reportId.equals("110")){
						for(int i=0; i<AuditMgmtUtil.NOTIFY_UI_COLUMNS.length; i++) {
							JSONObject test = new JSONObject();
							test.put("COLUMN_DISPLAY_NAME", AuditMgmtUtil.NOTIFY_UI_COLUMNS_DISP[i]);
							test.put("COLUMN_NAME", AuditMgmtUtil.NOTIFY_UI_COLUMNS[i]);
							test.put("COLUMN_TYPE", AuditMgmtUtil.NOTIFY_UI_FILTER_COLUMNS_TYPES[i]);
							test.put("IS_SEARCH_COLUMN", Arrays.asList(AuditMgmtUtil.NOTIFY_UI_SEARCH_COLUMNS).contains(AuditMgmtUtil.NOTIFY_UI_COLUMNS[i]));
							test.put("IS_FILTER_COLUMN", Arrays.asList(AuditMgmtUtil.NOTIFY_UI_FILTER_COLUMNS).contains(AuditMgmtUtil.NOTIFY_UI_COLUMNS[i]));
							columnList.put(test);
						}
					}

					return columnList;

		 }
         /**
          * Nine query columns for "111", seven notification columns for every other id.
          */
         private static String[] getQueryCols(String reportId){

                 String[] NOTIFY_AUDIT_QUERY_COLUMNS 		 = {
                		 "DOMAIN_NAME", "ERROR_MESSAGE", "TIME", "SENT_COUNT", "ACTION_NAME", 
                		 "NAME", "NOTIFICATION_TYPE"
                    		 };

                 String[] USER_ATTEMPTS_QUERY_COLUMNS = {
                		 "LOGIN_NAME", "DOMAIN_NAME", "HOST", "IP","TIME","TYPE","STATUS",
                		 "ERROR_MESSAGE","NO_OF_ATTEMPT"
                 		};

                 return (reportId.equals("111")) ?
                		 								USER_ATTEMPTS_QUERY_COLUMNS    :
                		 								NOTIFY_AUDIT_QUERY_COLUMNS;

         }

         /**
          * Returns a fixed filter mask as decimal text. Putting the literal first makes a null
          * reportId select the second mask instead of throwing.
          */
         private static String getDefAuditFilter(String reportId){

                 String USER_ATTEMPTS_FILTER = "156365620736";
                 String NOTIFY_FILTER        = "15430852606";
                 return ("111".equals(reportId)) ? USER_ATTEMPTS_FILTER : NOTIFY_FILTER;
         }
         // Bit 512 selects successful attempts, bit 1024 failed ones; both or neither add no condition.
         public static String constructCondition(long filterAsBit){
                 // The fragment starts with " AND ", so it is appended to an existing condition.
                 // For example, 512 gives the IN clause, 1536 or 0 give "".
                 String criteria = ""; 
                 
                 if(ReportUtil.isFilterEnabled(512L, filterAsBit) && ReportUtil.isFilterEnabled(1024L, filterAsBit)){
                         criteria = "";
                 }else if(ReportUtil.isFilterEnabled(512L, filterAsBit)){
                         criteria = " AND ERROR_MESSAGE IN ('adssp.common.text.success','ads.push_notification.pn_sent_success_txt')";
                 }else if(ReportUtil.isFilterEnabled(1024L, filterAsBit)){
                         criteria = " AND ERROR_MESSAGE NOT IN ('adssp.common.text.success','ads.push_notification.pn_sent_success_txt')";
                 }
                 return criteria;
         }

         /**
          * filters and actions are parallel arrays. Each enabled filter bit appends criteria plus
          * the quoted action and a comma, so output ends with a comma, or is "" when nothing
          * matches. Example: filters {1,2}, actions {"A","B"}, filterAsBit 3, criteria "" gives
          * "'A','B',".
          */
         public static String generateReportQuery(long filterAsBit,long[] filters,String[] actions,String criteria){
                 String squery = "";
                 for(int i=0 ; i< filters.length; i++){
                         if(ReportUtil.isFilterEnabled(filters[i], filterAsBit)){
                                 // This filter covers two consecutive actions, chosen by bits 8388608 and 16777216
                                 if(filters[i] == 4194304L){
                                         // ++i consumes the next slot, so the loop skips
                                         // filters[i+1]. When neither sub-bit is set nothing is
                                         // appended and i is not advanced, so filters[i+1] is
                                         // still checked on its own.
                                         if(ReportUtil.isFilterEnabled(8388608L, filterAsBit) && ReportUtil.isFilterEnabled(16777216L, filterAsBit)){
                                                 squery += criteria+"'"+actions[i]+"',";
                                                 squery += criteria+"'"+actions[++i]+"',";
                                         }else if(ReportUtil.isFilterEnabled(8388608L, filterAsBit)){
                                                 squery += criteria+"'"+actions[i]+"',";
                                         }else if(ReportUtil.isFilterEnabled(16777216L, filterAsBit)){
                                                 squery += criteria+"'"+actions[++i]+"',";
                                         }
                                 }else{
                                         squery += criteria+"'"+actions[i]+"',";
                                 }
                         }
                 }
                 return squery;
         }

         /**
          * tableName is concatenated into the SQL, so it must be a plain table name. Failures are
          * only printed.
          */
         public static void checkForBackUp(String tableName){
                 try{
                         AuditQueryGenerator queryGenerator = QueryGeneratorFactory.getInstance();
                         String query = "SELECT COUNT(*) FROM "+tableName;
                         int rowsCount = QueryUtil.getRowsCount(query);
                         if(rowsCount >= 500000){
                                 // Reached when the row count is 500000 or more; the table and the
                                 // query generator go to MoveRecreateTableHandler.
                                 MoveRecreateTableHandler.getInstance().moveRecreateTable(tableName,queryGenerator);
                         }
                 }catch (Exception e){
                         e.printStackTrace();
                 }

         }
}
