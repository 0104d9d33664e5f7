/*
 * Serves the admin screens that configure external database connections and the fetchers that pull
 * user records from them for bulk enrollment into policies. Each public method parses the request
 * into a JSONObject with the server CommonUtil.parseRequest and hands the work to
 * DataProviderEnrollmentHandler, DBManager or PolicyHandler. It then writes one JSON object
 * through CommonUtil.setResponseJSON, where sSTATUS carries a success message key and eSTATUS an
 * error key or exception message. The only shared state is the FETCHED_DATA session attribute.
 * fetchData stores the fetched rows there and enrollUsers consumes and removes them, so fetchData
 * must run first in the same session.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.mysql.DBManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.autoenrollment.datafetcher.DataProviderEnrollmentHandler;
import com.calvodex.adssp.server.configuration.autoenrollment.datafetcher.DataProviderEnrollmentSchedulerHandler;
import com.calvodex.adssp.server.domain.DomainHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton rather than an HttpServlet subclass. Its methods receive the caller's
 * request and response, and it holds no per-request fields, so one instance serves every request.
 */
public class DataProviderEnrollmentServlet
{
    private final static Logger logger = Logger.getLogger(DataProviderEnrollmentServlet.class.getName());
    /**
     * volatile is required by the double-checked locking in getInstance, so no thread can see a
     * partly constructed instance.
     */
    private static volatile DataProviderEnrollmentServlet instance = null;

    /**
     * Localization keys for the data-source table columns, sent to the client as HEADER_DETAILS
     * next to DATASOURCES.
     */
    public final static String[] DATA_SOURCE_HEADERS = {
        "adssp.common.text.actions",
        "adssp.configuration.admin_tools.ext_dat_source.dbsource_dbsource_col",
        "adssp.configuration.admin_tools.ext_dat_source.dbsource_dbserver_col",
        "adssp.configuration.quick_enrollment.ds.header.serverName_ip",
        "adssp.common.text.user_name"};

    /**
     * Column label keys sent as HEADER_DETAILS together with the fetcher list.
     */
    public final static String[] DATA_FETCHER_HEADERS = {
        "adssp.common.text.actions",
        "adssp.configuration.admin_tools.ext_dat_source.sqafetcher_fetcher_col",
        "adssp.configuration.admin_tools.ext_dat_source.dbsource_dbsource_col",
        "adssp.admin.policies.policy_config.policy_name",
        "adssp.configuration.quick_enrollment.db_fetcher.header.overwrite_enrollment"};

    /**
     * Names of the two placeholder rows returned when no data source is configured yet.
     */
    public final static String[] DEFAULT_DATA_SOURCES = {"Oracle Database Connection", "MS SQL Database Connection"};

    /**
     * Only these keys are copied from the request into the property table handed to DBManager on
     * add or update. Any other request field is ignored, and a missing one is stored as an empty
     * string.
     */
    public final static String[] DB_CONNECTION_PROPS = {"DSID", "DSNAME", "DBSERVER", "HOSTNAME", "PORT", "DBNAME", "AUTHEN_TYPE", "DOMAINNAME", "USERNAME", "PASSWORD",
        "SSL_CONNECTION"};

    public static DataProviderEnrollmentServlet getInstance()
    {
        // The first unsynchronized check keeps the common path free of locking. The second check
        // inside the lock stops two threads that both saw null from creating two instances.
        if (instance == null)
        {
            synchronized (DataProviderEnrollmentServlet.class)
            {
                if (instance == null)
                {
                    instance = new DataProviderEnrollmentServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Retrieving details of Data sources, DB's in ADSSP and Data providers
     *
     * @param request
     * @param response
     */
    public void getAllProviderDetails(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try
        {
            JSONObject dataSourceDetails = new JSONObject();

            // Called with null here, while getDataSourceDetail passes a single DSID.
            JSONArray dataSources = DataProviderEnrollmentHandler.getDataSources(null);

            // With no configured source, one placeholder row is appended per DEFAULT_DATA_SOURCES
            // name, with DSID set to the literal "add" instead of a numeric id and "-" in the
            // display fields. IS_DATASOURCE_EMPTY is set only in this branch, so its absence means
            // real sources were returned.
            if (dataSources.length() == 0)
            {
                dataSourceDetails.put("IS_DATASOURCE_EMPTY", true);
                for (String defValue : DEFAULT_DATA_SOURCES)
                {
                    JSONObject defaultDataSource = new JSONObject();
                    defaultDataSource.put("DSNAME", defValue);
                    defaultDataSource.put("DSID", "add");
                    defaultDataSource.put("DBSERVER", "-");
                    defaultDataSource.put("USERNAME", "-");
                    defaultDataSource.put("HOSTNAME", "-");
                    dataSources.put(defaultDataSource);
                }
            }

            dataSourceDetails.put("DATASOURCES", dataSources);
            dataSourceDetails.put("HEADER_DETAILS", DATA_SOURCE_HEADERS);

            JSONObject dataBaseFetcherDetails = new JSONObject();

            // Fetchers are listed exactly as returned, and no placeholder is added when the list
            // is empty.
            JSONArray dataBaseFetchers = DataProviderEnrollmentHandler.getDBFetchers(null);

            dataBaseFetcherDetails.put("HEADER_DETAILS", DATA_FETCHER_HEADERS);
            dataBaseFetcherDetails.put("DATABASE_FETCHERS", dataBaseFetchers);

            responseObject.put("DATASOURCE_DETAILS", dataSourceDetails);
            responseObject.put("DATABASE_FETCHER_DETAILS", dataBaseFetcherDetails);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The method declares no checked exceptions, so a JSONException from put is caught
            // here. The detail objects are attached to responseObject only at the end of the try,
            // so a failure in either lookup leaves just eSTATUS in the response.
            try
            {
                responseObject.put("eSTATUS", e.getMessage());
            }
            catch (JSONException je)
            {
                je.printStackTrace();
            }
        }
        // Runs on success and on failure alike, so the client always receives a JSON body.
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Deleting the database connection
     *
     * @param request
     * @param response
     * @throws JSONException
     */
    public void deleteDataSource(HttpServletRequest request, HttpServletResponse response) throws JSONException
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try
        {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            // optString yields an empty string when DSID is absent, and that empty value is passed
            // on unchanged.
            DBManager.deleteDataSource(requestObject.optString("DSID"));
            responseObject.put("sSTATUS", "adssp.common.text.success_deleted");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A JSONException from this put is not caught. It leaves the method, as declared,
            // before any response is written.
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Retrieving datasource details
     *
     * @param request
     * @param response
     */
    public void getDataSourceDetail(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try
        {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);

            // optLong returns 0 when DSID is missing or not numeric.
            JSONArray dataSources = DataProviderEnrollmentHandler.getDataSources(requestObject.optLong("DSID"));

            // Only the first match is returned. With no match the response carries neither
            // DATASOURCE_DETAIL nor any status.
            if (dataSources.length() > 0)
            {
                responseObject.put("DATASOURCE_DETAIL", dataSources.optJSONObject(0));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                responseObject.put("eSTATUS", e.getMessage());
            }
            catch (JSONException je)
            {
                je.printStackTrace();
            }
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Adding or updating data source details
     *
     * @param request
     * @param response
     * @throws JSONException
     */
    public void setDataSource(HttpServletRequest request, HttpServletResponse response) throws JSONException
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try
        {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);

            // A true result blocks both add and update, and the error key then depends only on
            // whether DSID was sent.
            if (!DataProviderEnrollmentHandler.checkIfDBSourceExists(requestObject))
            {
                Hashtable dataSourceProps = new Hashtable();

                // optString never returns null, since absent keys give an empty string. That
                // matters because Hashtable rejects null values.
                for (String key : DB_CONNECTION_PROPS)
                {
                    dataSourceProps.put(key, requestObject.optString(key));
                }

                // The presence of DSID, not its value, selects update over add.
                if (requestObject.has("DSID"))
                {
                    // The name check is given the record's own DSID, and the update goes ahead
                    // only when it returns false. Otherwise the already-exists key is returned and
                    // nothing is written.
                    if (!DBManager.isDataSourceNameExists(requestObject.optString("DSNAME"), requestObject.optLong("DSID")))
                    {
                        DBManager.updateDataSource(dataSourceProps);
                        responseObject.put("sSTATUS", "adssp.common.text.success_update");
                    }
                    else
                    {
                        responseObject.put("eSTATUS", "adssp.configuration.admin_tools.ext_dat_source.dbsource_already_con_exist");
                    }
                }
                else
                {
                    // New connections skip the name check that updates go through.
                    DBManager.addDataSource(dataSourceProps);
                    responseObject.put("sSTATUS", "adssp.configuration.admin_tools.ext_dat_source.dbsource_con_created_success");
                }
            }
            else
            {
                if (requestObject.has("DSID"))
                {
                    responseObject.put("eSTATUS", "adssp.configuration.quick_enrollment.dbsource.conn_exist_already_update");
                }
                else
                {
                    responseObject.put("eSTATUS", "adssp.configuration.quick_enrollment.dbsource.conn_exist_already_add");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Passes the whole parsed request to the scheduler handler without checking any field here. A
     * failure there surfaces as eSTATUS carrying the exception message.
     */
    public void setScheduleDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try
        {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            DataProviderEnrollmentSchedulerHandler.setSchedulerDetails(requestObject);
            responseObject.put("sSTATUS", "adssp.configuration.quick_enrollment.sqa_fetcher.update_success");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Deleting the database fetcher details
     *
     * @param request
     * @param response
     * @throws JSONException
     */
    public void deleteDataFetcher(HttpServletRequest request, HttpServletResponse response) throws JSONException
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try
        {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            // Without VERIFICATION_ID nothing is deleted and the response is an empty JSON object.
            if (requestObject.has("VERIFICATION_ID"))
            {
                DataProviderEnrollmentHandler.deleteDataFetcher(requestObject.optLong("VERIFICATION_ID"));
                responseObject.put("sSTATUS", "adssp.common.text.success_deleted");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Retrieving details of DB fetcher
     *
     * @param request
     * @param response
     * @throws JSONException
     */
    public void getFetcherDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try
        {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            JSONObject fetcherDetails = null;

            // Everything below needs at least one policy that allows enrollment. With none,
            // fetcherDetails stays null and the not-found error is returned next to the empty
            // policy list.
            JSONArray enrollmentEnabledPolicies = PolicyHandler.getAllPoliciesWithEnrollPermission();

            if (enrollmentEnabledPolicies.length() > 0)
            {
                JSONArray dataSources = DataProviderEnrollmentHandler.getDataSources(null);

                // A VERIFICATION_ID loads that fetcher for editing. With no id, defaults are
                // prepared for a new fetcher, which needs at least one data source.
                if (requestObject.has("VERIFICATION_ID"))
                {
                    JSONArray fetchers = DataProviderEnrollmentHandler.getDBFetchers(requestObject.optLong("VERIFICATION_ID"));

                    // Zero matches and several matches both leave fetcherDetails null, so both
                    // yield the not-found error.
                    if (fetchers.length() == 1)
                    {
                        fetcherDetails = fetchers.getJSONObject(0);
                        // The stored COLUMN_FLAGS bit mask is replaced by the list from
                        // getImportColumns, so the client never receives the raw mask.
                        fetcherDetails.put("IMPORT_COLUMNS", getImportColumns(fetcherDetails.optInt("COLUMN_FLAGS")));
                        fetcherDetails.remove("COLUMN_FLAGS");
                    }
                }
                else if (dataSources.length() > 0)
                {
                    fetcherDetails = new JSONObject();

                    // Default policy choice starts with the first enrollment policy. Any policy
                    // whose DOMAIN_NAME equals the default domain (ignoring case) replaces it,
                    // later matches winning, and the loop stops at a policy whose id equals the
                    // value from getDefaultDomainID. Example: policies 5 (other domain), 7
                    // (default domain) and 9, with default id 9, give 9; without policy 9 the
                    // result is 7.
                    Long defaultPolicyId = PolicyHandler.getDefaultDomainID();
                    String defaultDomain = DomainHandler.getDefaultDomain();
                    Long policyId = enrollmentEnabledPolicies.optJSONObject(0).optLong("POLICY_ID");

                    for (int i = 0; i < enrollmentEnabledPolicies.length(); i++)
                    {
                        if (enrollmentEnabledPolicies.optJSONObject(i).optString("DOMAIN_NAME").equalsIgnoreCase(defaultDomain))
                        {
                            policyId = enrollmentEnabledPolicies.optJSONObject(i).optLong("POLICY_ID");
                        }
                        if (enrollmentEnabledPolicies.optJSONObject(i).optLong("POLICY_ID") == defaultPolicyId)
                        {
                            policyId = defaultPolicyId;
                            break;
                        }
                    }

                    fetcherDetails.put("POLICY_ID", policyId);
                    // Flag value 3 sets bits 1 and 2, which getImportColumns turns into the single
                    // entry "3".
                    fetcherDetails.put("IMPORT_COLUMNS", getImportColumns(3));
                    // A new fetcher defaults to the first listed data source.
                    fetcherDetails.put("DSID", dataSources.optJSONObject(0).optInt("DSID"));
                }
                responseObject.put("FETCHER_DETAILS", fetcherDetails);
                responseObject.put("DATASOURCE_DETAILS", dataSources);
            }

            // Covers every path that built no details: no enrollment policies, an id that matched
            // other than exactly one fetcher, or no id and no data sources.
            if (fetcherDetails == null)
            {
                responseObject.put("eSTATUS", "adssp.configuration.admin_tools.ext_dat_source.sqafetcher_no_fetcher_found");
            }
            responseObject.put("ENROLLMENT_ENABLED_POLICIES", enrollmentEnabledPolicies);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Keeps an eSTATUS set before the failure instead of replacing it with the exception
            // message.
            if (!responseObject.has("eSTATUS"))
            {
                responseObject.put("eSTATUS", e.getMessage());
            }
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Adding or updating the database fetcher details
     *
     * @param request
     * @param response
     * @throws JSONException
     */
    public void setFetcherDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try
        {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            // optLong gives 0 when no id is sent, as for a new fetcher.
            Long verificationId = requestObject.optLong("VERIFICATION_ID");
            // Saving proceeds only when both checks return true. A false name check is reported as
            // a name clash and a false policy check as the policy being already mapped, and
            // neither case writes anything.
            if (DataProviderEnrollmentHandler.isFetcherExists(verificationId, "VERIFICATION_NAME", requestObject.optString("VERIFICATION_NAME"), false))
            {
                if (DataProviderEnrollmentHandler.isFetcherExists(verificationId, "POLICY_ID", requestObject.optLong("POLICY_ID"), false))
                {
                    DataProviderEnrollmentHandler.setFetcherDetails(requestObject);
                    // The success key depends on whether VERIFICATION_ID was present in the
                    // request.
                    responseObject.put("sSTATUS", requestObject.has("VERIFICATION_ID") ? "adssp.common.text.success_update" : "adssp.common.text.success_added");
                }
                else
                {
                    responseObject.put("eSTATUS", "adssp_configuration_admin_tools_ext_dat_source_policy_already_mapped");
                }
            }
            else
            {
                responseObject.put("eSTATUS", "adssp_configuration_admin_tools_ext_dat_source_name_already_exist");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    public void fetchData(HttpServletRequest request, HttpServletResponse response) throws JSONException
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        try
        {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            Long verificationId = requestObject.optLong("VERIFICATION_ID");
            // Applies the same name and policy checks as setFetcherDetails before any query is
            // run.
            if (DataProviderEnrollmentHandler.isFetcherExists(verificationId, "VERIFICATION_NAME", requestObject.optString("VERIFICATION_NAME"), false))
            {
                if (DataProviderEnrollmentHandler.isFetcherExists(verificationId, "POLICY_ID", requestObject.optLong("POLICY_ID"), false))
                {
                    // DSID, the QUERY text and the IMPORT_COLUMNS flags go straight to the
                    // handler. The handler is also given responseObject, so it may add fields to
                    // it.
                    Hashtable<String, ArrayList> result = DataProviderEnrollmentHandler.fetchData(requestObject.optString("DSID"), requestObject.optString("QUERY"), requestObject.optInt("IMPORT_COLUMNS"), responseObject);

                    // An empty result is reported as no users found, and nothing is stored in the
                    // session.
                    if (result.isEmpty())
                    {
                        responseObject.put("eSTATUS", "adssp.common.text.no_users_found");
                    }
                    else
                    {
                        // Stored in the session for enrollUsers, which reads it and then removes
                        // it. A later fetchData in the same session replaces any unused earlier
                        // result.
                        request.getSession().setAttribute("FETCHED_DATA", result);
                        responseObject.put("FETCHED_DATA", result);
                        responseObject.put("POLICY_ID", requestObject.optLong("POLICY_ID"));
                        responseObject.put("OVERWRITE", requestObject.optBoolean("OVERWRITE"));
                        // The flags are converted to column labels with the CSV scheduler's
                        // getImportColumn, called with false.
                        responseObject.put("IMPORT_COLUMNS", CSVEnrollmentSchedulerServlet.getInstance().getImportColumn(requestObject.optLong("IMPORT_COLUMNS"), false));
                    }
                }
                else
                {
                    responseObject.put("eSTATUS", "adssp_configuration_admin_tools_ext_dat_source_policy_already_mapped");
                }
            }
            else
            {
                responseObject.put("eSTATUS", "adssp_configuration_admin_tools_ext_dat_source_name_already_exist");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Enrolls the rows cached in the session by the previous fetchData call into the given policy,
     * minus the rows the user deselected, and reports how many failed.
     */
    public void enrollUsers(HttpServletRequest request, HttpServletResponse response) throws JSONException
    {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        // The session is obtained before the try so that the finally block can always clear
        // FETCHED_DATA.
        HttpSession session = request.getSession();

        try
        {
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
            @SuppressWarnings("unchecked")
            Hashtable<String, ArrayList> fetchedData = (Hashtable) session.getAttribute("FETCHED_DATA");
            // With no cached rows the method writes an empty JSON object with no status.
            if (fetchedData != null && !fetchedData.isEmpty())
            {
                // When IS_EDIT is set, the fetcher definition is saved before enrollment. If that
                // save fails, enrollment is skipped and the failure is reported as eSTATUS.
                if (requestObject.optBoolean("IS_EDIT"))
                {
                    DataProviderEnrollmentHandler.setFetcherDetails(requestObject);
                }
                // UNSELECTED_USERS must be JSON array text, and anything else throws into the
                // catch. Each entry is an integer turned into a String to match the cache keys:
                // [2,5] removes keys "2" and "5", and numbers with no matching key are ignored.
                JSONArray unSelectedUsers = new JSONArray(requestObject.optString("UNSELECTED_USERS"));
                for (int i = 0; i < unSelectedUsers.length(); i++)
                {
                    fetchedData.remove(String.valueOf(unSelectedUsers.optInt(i)));
                }

                if (!fetchedData.isEmpty())
                {
                    // getLong, unlike the opt calls, throws when POLICY_ID is missing, and the
                    // catch reports it. ALLOW_PARTIAL_EMPTY defaults to true when absent.
                    Map<String, String> failedUsers = DataProviderEnrollmentHandler.enrollUsers(requestObject.getLong("POLICY_ID"), fetchedData, requestObject.optBoolean("OVERWRITE"), requestObject.optBoolean("ALLOW_PARTIAL_EMPTY", true));
                    // Status compares the failure count with the rows sent. With 8 rows, 8
                    // failures give the all-users error, 3 give the some-users error and 0 give
                    // success. The counts and the per-user failure map are returned with each of
                    // these outcomes.
                    if (fetchedData.size() == failedUsers.size())
                    {
                        responseObject.put("eSTATUS", "adssp.admin.policies.external_sources.sqa_failure_all_users");
                    }
                    else if (!failedUsers.isEmpty())
                    {
                        responseObject.put("eSTATUS", "adssp.admin.policies.external_sources.sqa_failure_some_users");
                    }
                    else
                    {
                        responseObject.put("sSTATUS", "adssp.admin.policies.import_ans.auto_enroll_success");
                    }
                    responseObject.put("FAILED_USERS", failedUsers.size());
                    responseObject.put("TOTAL_USERS", fetchedData.size());
                    responseObject.put("FAILED_USERS_REPORT", failedUsers);
                }
                else
                {
                    responseObject.put("eSTATUS", "adssp.common.text.no_users_found");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            responseObject.put("eSTATUS", e.getMessage());
        }
        finally
        {
            // Clearing the cache in finally makes it single-use. After success or failure, another
            // enrollUsers call needs a fresh fetchData.
            session.removeAttribute("FETCHED_DATA");
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Turns a COLUMN_FLAGS bit mask into string labels. Bits 1 and 2 together give "3", either
     * alone adds nothing, and bits 4, 8 and 16 each add their own value. Example: 13 (1+4+8) gives
     * ["4","8"], 31 gives ["3","4","8","16"], and 0 gives an empty list.
     */
    private static List<String> getImportColumns(int importColumn)
    {
        List<String> importColumns = new ArrayList<String>();
        if ( (importColumn & 1) == 1 && (importColumn & 2) == 2)
        {
            importColumns.add("3");
        }
        if ( (importColumn & 4) == 4)
        {
            importColumns.add("4");
        }
        if ( (importColumn & 8) == 8)
        {
            importColumns.add("8");
        }
        if ( (importColumn & 16) == 16)
        {
            importColumns.add("16");
        }
        return importColumns;
    }
}
