/*
 * Lists a domain's computers together with their logon agent install records, both for paged
 * display and for a Jasper report export. getComputersSelectQuery is the core: it ANDs criteria
 * from the computer type, name search, OS filter, selected OUs, selected GUIDs and
 * session-imported GUIDs, then joins the domain computer table to the agent table with the join
 * type matched to that computer type. getComputers runs that query twice, once for computer
 * columns and once for agent columns, and merges the two per GUID into JSON. Other helpers read
 * the OS lookup tables, the audit status per agent action and a cross-domain count of successful
 * installs for an OS. The inner report provider serves the exported list to Jasper row by row as
 * its own data source.
 */
package com.calvodex.adssp.server.configuration.logonagent;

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
import com.adventnet.sym.adsm.common.server.util.QueryUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.dataprovider.ReportDataProvider;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogonAgentInstallationHandler
{

	public static Logger logger = Logger.getLogger(LogonAgentInstallationHandler.class.getName());

	public static final String AGENT_TABLE = "AgentComputerDetails";
	public static final String AGENT_AUDIT_TABLE = "AgentAuditActionResult";
	public static final String GINA_OS_TABLE = "SSPGinaOsList";
	public static final String GINA_OS_TYPES_TABLE = "SSPGinaOsTypes";
	public static final String COMPUTER_IP = "COMPUTER_IP";
	public static final String OBJECT_GUID = "OBJECT_GUID";
	public static final String INSTALL_STATUS = "INSTALL_STATUS";
	public static final String AGENT_VERSION = "AGENT_VERSION";
	public static final String COUNT = "COUNT";

	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String INSTALLED_ON = "AGENT_INSTALLED_ON";
	public static final String COMPUTER_NAME = "NAME";
	public static final String DN_STRING = "DN_STRING";
	public static final String DNS_NAME = "DNS_NAME";
	public static final String LOCATION = "LOCATION";
	public static final String OS_ID = "OS_ID";
	public static final String OS_TYPE_ID = "OS_TYPE_ID";
	public static final String OS_VERSION = "OS_VERSION";
	public static final String OS = "OS";
	public static final String OS_NAME = "OS_NAME";
	public static final String OS_TYPE = "OS_TYPE";
	/**
	 * OS type id whose OS names are matched against the OS_VERSION column instead of OS in
	 * getSearchCriteria.
	 */
	public static final Long MAC_OS_TYPE = 3l;
	public static final String MAC_OS_X = "Mac OS X";
	/**
	 * OS values for which setOSVersion appends the version to the displayed OS name; the
	 * double-brace initializer creates an anonymous ArrayList subclass.
	 */
	public static final ArrayList<String> LINUX_DISTROS = new ArrayList<String>()
			{{ add("Ubuntu"); add("CentOS"); add("Fedora"); }};

	public static final String NEW_COMPUTERS = "NEW";
	public static final String INSTALLED_COMPUTERS = "INSTALLED";
	public static final String ERROR_OCCURRED_COMPUTERS = "ERROR";
	public static final String CSV_IMPORTED_COMPUTERS = "CSV_IMPORTED";

	/**
	 * A type's position here selects its join type in the next list; lookup uses indexOf, which is
	 * case-sensitive, so a value outside this list gives index -1 and the get call in
	 * getComputersSelectQuery throws.
	 */
	public static final List<String> COMPUTERS_TYPE = Arrays.asList(NEW_COMPUTERS, INSTALLED_COMPUTERS, ERROR_OCCURRED_COMPUTERS, CSV_IMPORTED_COMPUTERS);
	// Join type used for each entry of COMPUTERS_TYPE, in the same order
	public static final List<Integer> COMPUTERS_TYPE_VS_JOIN_TYPE = Arrays.asList(Join.LEFT_JOIN, Join.INNER_JOIN, Join.INNER_JOIN, Join.LEFT_JOIN);

	/**
	 * Both success values are resource keys stored as INSTALL_STATUS; the INSTALLED and ERROR
	 * filters test against both, and the report resolves the stored key through the bundle.
	 */
	public static final String INSTALL_SUCCESS = "adssp_admin_gina_install_success";
	public static final String RE_INSTALL_SUCCESS = "adssp_admin_gina_reinstall_success";

	/**
	 * Sort keys in this list are resolved against the agent table in getSortColumns; every other
	 * key is resolved against the domain computer table.
	 */
	public static final List<String> AGENT_SORT_COLUMNS = Arrays.asList(COMPUTER_IP, OBJECT_GUID, INSTALL_STATUS, AGENT_VERSION);

	/**
	 * Returns a query with criteria and join but no select columns, so callers must add them. NEW
	 * pairs a LEFT join with an "agent GUID is null" criterion to keep only computers without an
	 * agent row; INSTALLED and ERROR use INNER joins; CSV_IMPORTED uses a LEFT join with no type
	 * criterion, relying on the session's imported GUIDs to narrow rows. All filters are combined
	 * with AND, so selected GUIDs and imported GUIDs together yield their intersection.
	 */
	public static SelectQuery getComputersSelectQuery(String domainTableName, String computersType, JSONObject requestObject) throws Exception
	{
		SelectQuery computersQuery = new SelectQueryImpl(Table.getTable(domainTableName));
		Criteria computersCriteria = getComputersCriteria(computersType);
		Criteria searchCriteria = getSearchCriteria(domainTableName, requestObject);
		if (searchCriteria != null)
		{
			if (computersCriteria != null)
			{
				computersCriteria = computersCriteria.and(searchCriteria);
			}
			else
			{
				computersCriteria = searchCriteria;
			}
		}
		// If SELECTED_OUS is present but not a JSON array, optJSONArray yields null, getOUCriteria
		// catches the resulting exception and returns null, and no OU filter is added.
		if (requestObject.has("SELECTED_OUS"))
		{
			JSONArray ousArray = requestObject.optJSONArray("SELECTED_OUS");
			Criteria ousCriteria = getOUCriteria(domainTableName, ousArray);
			if (ousCriteria != null)
			{
				if (computersCriteria != null)
				{
					computersCriteria = computersCriteria.and(ousCriteria);
				}
				else
				{
					computersCriteria = ousCriteria;
				}
			}
		}
		// Failures while reading GUIDs or the session only print a stack trace; the query is still
		// built from the criteria gathered so far.
		try
		{
			JSONArray selectedObjectGuids = requestObject.optJSONArray("SELECTED_GUIDS");
			if (selectedObjectGuids != null && selectedObjectGuids.length() > 0)
			{
				Criteria guidCriteria = new Criteria(Column.getColumn(domainTableName, "OBJECT_GUID"), CommonUtil.jsonArrayToArrayList(selectedObjectGuids).toArray(), QueryConstants.IN);
				if (computersCriteria != null)
				{
					computersCriteria = computersCriteria.and(guidCriteria);
				}
				else
				{
					computersCriteria = guidCriteria;
				}
			}
			if (requestObject.has("SESSION"))
			{
				// SESSION carries the HttpSession object itself inside the JSON, and
				// GINA_IMPORTED_COMPUTERS is read from it as a list of GUIDs.
				HttpSession session = (HttpSession) requestObject.get("SESSION");
				ArrayList importedComputers = (ArrayList) session.getAttribute("GINA_IMPORTED_COMPUTERS");
				if (importedComputers != null && importedComputers.size() > 0)
				{
					Criteria guidCriteria = new Criteria(Column.getColumn(domainTableName, "OBJECT_GUID"), importedComputers.toArray(), QueryConstants.IN);
					if (computersCriteria != null)
					{
						computersCriteria = computersCriteria.and(guidCriteria);
					}
					else
					{
						computersCriteria = guidCriteria;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (computersCriteria != null)
		{
			computersQuery.setCriteria(computersCriteria);
		}
		// The join is always added because type criteria reference AGENT_TABLE columns; for
		// example "ERROR" is index 2 in COMPUTERS_TYPE, which maps to INNER_JOIN.
		Join join = new Join(domainTableName, AGENT_TABLE, new String[] { OBJECT_GUID }, new String[] { OBJECT_GUID }, COMPUTERS_TYPE_VS_JOIN_TYPE.get(COMPUTERS_TYPE.indexOf(computersType)));
		computersQuery.addJoin(join);
		return computersQuery;
	}

	/*
	 * Criteria to get the computers based on OU Which are Selected 
	 */
	public static Criteria getOUCriteria(String tableName, JSONArray ousArray)
	{
		Criteria ouCrit = null;
		try
		{
			for (int i = 0; i < ousArray.length(); i++)
			{
				// The leading wildcard makes each pattern match any DN ending with the OU's DN, so
				// computers in nested OUs match too, e.g. an OU "OU=Sales,DC=x" matches
				// "CN=PC1,OU=Sales,DC=x"; patterns are ORed and an empty array returns null.
				Criteria crit = new Criteria(Column.getColumn(tableName, DN_STRING), "*" + QueryUtil.mickeyCriteriaEscape(ousArray.getString(i)), QueryConstants.LIKE);
				ouCrit = (i == 0) ? crit : ouCrit.or(crit);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ouCrit;
	}

	/**
	 * Counts by loading every matching row, without a range, and taking the domain table's row
	 * count from the DataObject; returns 0 when anything fails.
	 */
	public static int getComputersCount(String domainName, String computersType, JSONObject requestObject)
	{
		int count = 0;
		try
		{
			String tableName = DomainUtil.getDomainComputerTableName(domainName);
			SelectQuery computersQuery = getComputersSelectQuery(tableName, computersType, requestObject);
			computersQuery.addSelectColumn(Column.getColumn(null, "*"));
			count = CommonUtil.getPersistenceLite().get(computersQuery).size(tableName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		logger.log(Level.INFO, " Size : " + count);
		return count;
	}

	public static JSONArray getComputers(String domainName, String computersType, JSONObject requestObject, Boolean isExport)
	{
		JSONArray computersDetail = new JSONArray();
		try
		{
			String tableName = DomainUtil.getDomainComputerTableName(domainName);
			SelectQuery computersQuery = getComputersSelectQuery(tableName, computersType, requestObject);
			// Two queries are built from identical inputs so the same range and sort pick the same
			// computers from both; one selects computer columns, the other agent columns, and rows
			// are then matched by GUID.
			SelectQuery agentQuery = getComputersSelectQuery(tableName, computersType, requestObject);
			if (isExport == false)
			{
				// Paging applies only when not exporting, with defaults of 1 for the start and 25
				// rows per page; an export fetches every matching row.
				int startIndex = requestObject.optInt("START_COUNT", 1);
				int pageSize = requestObject.optInt("RECORDS_PER_PAGE", 25);
				computersQuery.setRange(new Range(startIndex, pageSize));
				agentQuery.setRange(new Range(startIndex, pageSize));
			}
			// getSortColumns is called once per query, and each call also writes the resolved sort
			// key and direction back into requestObject.
			computersQuery.addSortColumns(getSortColumns(tableName, requestObject));
			agentQuery.addSortColumns(getSortColumns(tableName, requestObject));
			appendSelectColumns(computersQuery, tableName, "*");
			appendSelectColumns(agentQuery, AGENT_TABLE, OBJECT_GUID, COMPUTER_IP, INSTALL_STATUS, AGENT_VERSION);
			DataObject dataObject = CommonUtil.getPersistenceLite().get(computersQuery);
			DataObject agentDataObject = CommonUtil.getPersistenceLite().get(agentQuery);
			Iterator iterator = dataObject.getRows(tableName);
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				JSONObject computerDetail = DBUtil.getAsJSON(row);
				// The OS display is adjusted before agent fields are merged into the same JSON
				// object.
				setOSVersion(computerDetail);
				// For computers without an agent row, such as the NEW type, agentRow is null and
				// the IP, status and version keys are simply absent from the JSON.
				Row agentRow = agentDataObject.getRow(AGENT_TABLE, new Criteria(Column.getColumn(AGENT_TABLE, OBJECT_GUID), row.get(OBJECT_GUID), QueryConstants.EQUAL, false));
				if (agentRow != null)
				{
					computerDetail.put(COMPUTER_IP, agentRow.get(COMPUTER_IP));
					computerDetail.put(INSTALL_STATUS, agentRow.get(INSTALL_STATUS));
					computerDetail.put(AGENT_VERSION, agentRow.get(AGENT_VERSION));
				}
				computersDetail.put(computerDetail);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return computersDetail;
	}

	/*
	 * Criteria will be applied based on the Computer type
	 */
	public static Criteria getComputersCriteria(String computersType)
	{
		// For NEW, a null agent GUID after the LEFT join means no agent record exists; INSTALLED
		// accepts either success key, ERROR rejects both; CSV_IMPORTED and any other value return
		// null, meaning no type filter. Matching here ignores case, unlike the join lookup.
		if (computersType.equalsIgnoreCase(NEW_COMPUTERS))
		{
			return new Criteria(Column.getColumn(AGENT_TABLE, OBJECT_GUID), null, QueryConstants.EQUAL);
		}
		else if (computersType.equalsIgnoreCase(INSTALLED_COMPUTERS))
		{
			Criteria criteria = new Criteria(Column.getColumn(AGENT_TABLE, INSTALL_STATUS), INSTALL_SUCCESS, QueryConstants.EQUAL, false);
			return criteria.or(new Criteria(Column.getColumn(AGENT_TABLE, INSTALL_STATUS), RE_INSTALL_SUCCESS, QueryConstants.EQUAL, false));
		}
		else if (computersType.equalsIgnoreCase(ERROR_OCCURRED_COMPUTERS))
		{
			Criteria criteria = new Criteria(Column.getColumn(AGENT_TABLE, INSTALL_STATUS), INSTALL_SUCCESS, QueryConstants.NOT_EQUAL, false);
			return criteria.and(new Criteria(Column.getColumn(AGENT_TABLE, INSTALL_STATUS), RE_INSTALL_SUCCESS, QueryConstants.NOT_EQUAL, false));
		}
		return null;
	}

	public static Criteria getSearchCriteria(String tableName, JSONObject filter) throws Exception
	{
		Criteria criteria = null;
		// optString yields an empty string when SEARCH_STRING is absent, so no name filter is
		// added; otherwise the escaped text matches anywhere in the computer name.
		String searchString = filter.optString("SEARCH_STRING").trim();
		if (searchString.isEmpty() == false)
		{
			criteria = new Criteria(Column.getColumn(tableName, COMPUTER_NAME), '*' + com.calvodex.adssp.server.db.util.QueryUtil.mickeyCriteriaEscape(searchString) + '*', QueryConstants.LIKE, false);
		}
		if (filter.has(OS))
		{
			// OS holds a JSON array string of OS ids; each id is looked up in the cached OS table
			// and its name becomes a contains-match on OS_VERSION for the Mac type, or on OS
			// otherwise. The matches are ORed, then ANDed with the name filter. An id missing from
			// the table leaves osRow null, and the exception propagates from this method.
			JSONArray osList = new JSONArray(filter.getString(OS));
			Criteria osCriteria = null;
			DataObject osListDataObj = getOSList();
			for (int i = 0; i < osList.length(); i++)
			{
				Long osId = osList.optLong(i);
				Row osRow = osListDataObj.getRow(GINA_OS_TABLE, new Criteria(Column.getColumn(GINA_OS_TABLE, OS_ID), osId, QueryConstants.EQUAL, false));
				Long typeID = (Long) osRow.get(OS_TYPE_ID);
				String colName = MAC_OS_TYPE.equals(typeID) ? OS_VERSION : OS;
				String osSearchStr = (String) osRow.get(OS_NAME);
				Criteria crit = new Criteria(Column.getColumn(tableName, colName), '*' + osSearchStr + '*', QueryConstants.LIKE, false);
				osCriteria = (i == 0) ? crit : osCriteria.or(crit);
			}
			// Keeps whichever of the two criteria exists, or ANDs them when both exist.
			criteria = (criteria != null && osCriteria != null) ? criteria.and(osCriteria) : (osCriteria != null ? osCriteria : criteria);
		}
		return criteria;
	}

	public static DataObject getOSList()
	{
		DataObject ginaOSList = null;
		try
		{
			// Reads the whole OS table through the cached persistence; returns null if the read
			// fails.
			ginaOSList = CommonUtil.getCachedPersistence().get(GINA_OS_TABLE, (Criteria) null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ginaOSList;
	}

	public static List<SortColumn> getSortColumns(String tableName, JSONObject filter)
	{
		List<SortColumn> sortColumns = new ArrayList<SortColumn>();
		try
		{
			// A missing or blank SORT_COLUMN falls back to the computer name, and the direction
			// defaults to ascending.
			String sortColumn = filter.optString("SORT_COLUMN", COMPUTER_NAME);
			if (sortColumn.trim().equals(""))
			{
				sortColumn = COMPUTER_NAME;
			}
			boolean sortType = filter.optBoolean("ASCENDING", true);
			if (AGENT_SORT_COLUMNS.contains(sortColumn))
			{
				sortColumns.add(new SortColumn(Column.getColumn(AGENT_TABLE, sortColumn), sortType));
			}
			else
			{
				Column col = Column.getColumn(tableName, sortColumn);
				if (OS.equals(sortColumn))
				{
					// Sorting by OS uses the concatenation of OS and OS_VERSION, so computers with
					// the same OS name are ordered by version.
					col = Column.createFunction("CONCAT", new Object[] { Column.getColumn(tableName, OS), Column.getColumn(tableName, OS_VERSION) });
					col.setType(1);
				}
				sortColumns.add(new SortColumn(col, sortType));
			}
			// The resolved sort key and direction are stored back so the caller can report the
			// sort actually applied.
			filter.put("SORT_COLUMN", sortColumn);
			filter.put("ASCENDING", sortType);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sortColumns;
	}

	/**
	 * Adds one column of the given table per name; passing "*" adds that table's wildcard column.
	 */
	public static void appendSelectColumns(SelectQuery selectQuery, String tableName, String... columnNames)
	{
		for (String columnName : columnNames)
		{
			selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
		}
	}

	/**
	 * For Mac OS X and the listed Linux distributions with a non-empty version, the OS becomes
	 * "name - version", e.g. "Ubuntu" and "22.04" give "Ubuntu - 22.04". When the OS_VERSION key
	 * is absent, OS is replaced with "--" even if it held a value. Other OS names are left
	 * unchanged.
	 */
	public static void setOSVersion(JSONObject computerDetail)
	{
		try
		{
			if (computerDetail.has(OS_VERSION))
			{
				String os = computerDetail.optString(OS);
				String osVersion = computerDetail.optString(OS_VERSION);
				if (!osVersion.isEmpty() && (MAC_OS_X.equals(os) || LINUX_DISTROS.contains(os)))
				{
					computerDetail.put(OS, os + " - " + computerDetail.optString(OS_VERSION));
				}
			}
			else
			{
				computerDetail.put(OS, "--");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * One query LEFT-joins OS types to their OSes, sorted by OS_ID descending; the type rows are
	 * then re-sorted in memory by OS_TYPE_ID ascending. Each type's OS rows are filtered from the
	 * same DataObject, so a type with no OSes gets an empty OS_LIST.
	 */
	public static JSONArray getOSTypes(boolean getOSList)
	{
		JSONArray osArray = new JSONArray();
		try
		{
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable(GINA_OS_TYPES_TABLE));
			Join join = new Join(GINA_OS_TYPES_TABLE, GINA_OS_TABLE, new String[] { OS_TYPE_ID }, new String[] { OS_TYPE_ID }, Join.LEFT_JOIN);
			selQuery.addSelectColumn(Column.getColumn(null, "*"));
			selQuery.addJoin(join);
			selQuery.addSortColumn(new SortColumn(Column.getColumn(GINA_OS_TABLE, OS_ID), false));
			DataObject obj = CommonUtil.getPersistenceLite().get(selQuery);
			obj.sortRows(GINA_OS_TYPES_TABLE, new SortColumn[] { new SortColumn(Column.getColumn(GINA_OS_TYPES_TABLE, OS_TYPE_ID), true) });
			if (!obj.isEmpty())
			{
				Iterator itr = obj.getRows(GINA_OS_TYPES_TABLE);
				while (itr.hasNext())
				{
					Row osTypesRow = (Row) itr.next();
					JSONObject osTypeDetails = DBUtil.getRowAsJSON(osTypesRow);
					Criteria crit = new Criteria(Column.getColumn(GINA_OS_TABLE, OS_TYPE_ID), osTypeDetails.getLong(OS_TYPE_ID), QueryConstants.EQUAL, false);
					// The OS list of each type is added only when getOSList is true.
					if (getOSList)
					{
						JSONArray list = new JSONArray();
						Iterator it = obj.getRows(GINA_OS_TABLE, crit);
						while (it.hasNext())
						{
							Row row = (Row) it.next();
							list.put(DBUtil.getRowAsJSON(row));
						}
						osTypeDetails.put("OS_LIST", list);
					}
					osArray.put(osTypeDetails);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return osArray;
	}

	/* Handled for generating the Export file */
	public class GinaReportDataProvider extends ReportDataProvider
	{
		boolean dataAvailable = false;
		ADSSPResourceBundle rb = null;
		SimpleDateFormat simpleDateFormat = null;
		JSONObject customDateFormatMap = new JSONObject();
		String logoPath = "";
		String logoInAllHeader = "";
		String exsDescription = "";
		HttpServletRequest request = null;
		private JSONArray list = null;
		/**
		 * Starts at -1 so the first next call moves to the first element, index 0.
		 */
		private int index = -1;
		private String title = "adssp.configuration.management.gina_install.export.title_new_machines";
		private String domainName = "";
		private String typeOfReport = "";

		public GinaReportDataProvider(JSONObject requestObject, HttpServletRequest request)
		{
			try
			{
				domainName = requestObject.optString("DOMAIN_NAME");
				// Export settings default to pdf with report id 401; only the error type switches
				// the id to 402. Types other than installed or error keep the new-machines title
				// and an empty typeOfReport.
				String reportType = "pdf";
				String reportId = "401";
				rb = ResourceBundleMgr.getInstance().getBundle(request);
				JSONObject requestObj = new JSONObject();
				CommonUtil.parseRequest(request, requestObj);
				customDateFormatMap = TimeZoneUtil.getCustomDateFormat(requestObj);
				simpleDateFormat = (SimpleDateFormat) customDateFormatMap.get("simpleDateFormat");
				this.request = request;
				String computersType = requestObject.optString("COMPUTERS_TYPE");
				// The full list is loaded up front with isExport true, so no paging range applies.
				list = getComputers(domainName, computersType, requestObject, true);
				if (computersType.equalsIgnoreCase("installed"))
				{
					title = "adssp.configuration.management.gina_install.export.title_installed_machines";
					typeOfReport = "InstalledMachines";
				}
				else if (computersType.equalsIgnoreCase("error"))
				{
					title = "adssp.configuration.management.gina_install.export.title_error_machines";
					typeOfReport = "ErrorMachines";
					reportId = "402";
				}
				else
				{
					dataAvailable = false;
				}
				JSONObject exportSettings = ReportExportUtil.getExportSettings(reportType, Integer.parseInt(reportId));
				logoPath = exportSettings.getString("EXS_LOGO_PATH");
				logoInAllHeader = exportSettings.getString("EXS_LOGO_IN_ALL_HEADER");
				exsDescription = exportSettings.getString("EXS_DESCRIPTION");
				// The stored export description is a resource key and is replaced by its localized
				// text.
				exsDescription = rb.getString(exsDescription);
			}
			catch (Exception e)
			{
				// On failure, fields keep their earlier values, so list can remain null.
				dataAvailable = false;
				e.printStackTrace();
			}
		}

		@Override
		public JRDataSource getJRDataSource()
		{
			return this;
		}

		@Override
		public Map getReportParams()
		{
			HashMap hm = new HashMap();
			hm.put("reportGenTimeLabel", rb.getString("adssp.reports.common.text.generated_at"));
			// The generation time uses the date format derived from the current request's time
			// zone settings.
			hm.put("reportGenTimeValue", ((SimpleDateFormat) customDateFormatMap.opt("simpleDateFormat")).format(new Date(System.currentTimeMillis())));
			hm.put("domainname", rb.getString("adssp.common.text.domain_name"));
			hm.put("domainName", domainName);
			hm.put("name", rb.getString("adssp.admin.policies.gina_install.tablecol_computername"));
			hm.put("location", rb.getString("adssp.common.text.location"));
			hm.put("ipaddress", rb.getString("adssp.admin.policies.gina_install.tablecol_ip"));
			hm.put("reason", rb.getString("adssp.admin.policies.gina_install.tablecol_reason"));
			hm.put("TITLE", rb.getString(title));
			hm.put("reportDesc", rb.getString("adssp.reports.common.text.description"));
			hm.put("typeOfReport", typeOfReport);
			hm.put("EXS_LOGO_PATH", logoPath);
			hm.put("EXS_LOGO_IN_ALL_HEADER", logoInAllHeader);
			hm.put("EXS_DESCRIPTION", exsDescription);
			hm.put("os", rb.getString("adssp.common.text.operating_system"));
			hm.put(AGENT_VERSION, rb.getString("adssp.config.gina_agent_version"));
			return hm;
		}

		@Override
		public String getDesignFileName()
		{
			return rb.getString("GinaReport");
		}

		@Override
		public boolean next() throws JRException
		{
			index++;
			// Returns false once the cursor passes the last computer; getFieldValue reads the row
			// at the current index.
			return (index < list.length());
		}

		@Override
		public Object getFieldValue(JRField jrField) throws JRException
		{
			try
			{
				String fieldname = jrField.getName();
				JSONObject hash = list.getJSONObject(index);
				Object value;
				// Report field names are mapped to JSON keys: IPNAME to COMPUTER_IP, FQDN to
				// LOCATION, REASON to the localized status; any other field is read by its own
				// name, or null when absent.
				if (fieldname.equals("IPNAME"))
				{
					value = hash.optString("COMPUTER_IP");
				}
				else if (fieldname.equals("FQDN"))
				{
					value = hash.optString("LOCATION");
				}
				else if (fieldname.equals("REASON"))
				{
					// INSTALL_STATUS stores a resource key, so the reason column shows its
					// localized text.
					value = rb.getString(hash.optString(INSTALL_STATUS));
				}
				else
				{
					value = hash.has(fieldname) ? hash.get(fieldname) : null;
				}
				return value;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Maps each GUID to its STATUS for every audit row with the given action id; a GUID seen twice
	 * keeps the status of the later row. Returns an empty object when there are no rows or the
	 * query fails.
	 */
	public static JSONObject getUpdatedList(Long generationId)
	{
		JSONObject ginaInstallStatus = new JSONObject();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(AGENT_AUDIT_TABLE));
			Criteria criteria = new Criteria(Column.getColumn(AGENT_AUDIT_TABLE, "AGENT_ACTION_ID"), generationId, QueryConstants.EQUAL, false);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(AGENT_AUDIT_TABLE, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(AGENT_AUDIT_TABLE, "STATUS"));
			query.addSelectColumn(Column.getColumn(AGENT_AUDIT_TABLE, "AGENT_ACTION_ID"));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
			Iterator iterator = dataObject.getRows(AGENT_AUDIT_TABLE);
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				ginaInstallStatus.put((String) row.get(OBJECT_GUID), row.get("STATUS"));
			}
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
		return ginaInstallStatus;
	}

	/**
	 * Sums, over every domain, the agent rows whose status equals INSTALL_SUCCESS only, joined to
	 * that domain's computer table where OS is LIKE the given value, so any wildcards must be in
	 * os. One connection serves all domains, each DataSet is closed before the next domain, and
	 * finally closes both; a failure partway returns the partial sum.
	 */
	public static long getGINAInstallCount(String os){
		long installCount = 0;
		 
    	Connection connection = null;
        DataSet dataSet = null;
        try{
        	RelationalAPI relationalAPI = RelationalAPI.getInstance();
        	connection = relationalAPI.getConnection();

        	ArrayList<Properties> domainNamesList = DomainHandler.getDomainList(false);
        	String baseTable = AGENT_TABLE;
        	String joinTable = "";
    		Criteria c = new Criteria(Column.getColumn(baseTable, INSTALL_STATUS), INSTALL_SUCCESS, QueryConstants.EQUAL, false);
        	
    		for (Properties p : domainNamesList) {
    			String domainName = p.getProperty("DOMAIN_NAME");
    			
    			joinTable = DomainUtil.getDomainComputerTableName(domainName);
    			
            	SelectQuery curQuery = new SelectQueryImpl(new Table(baseTable));
            	// The shared success criterion is combined with this domain's OS match for each
            	// domain's query.
            	Criteria crit = c.and(new Criteria(Column.getColumn(joinTable, OS), os, QueryConstants.LIKE, false));
    			
            	curQuery.setCriteria(crit);
            	curQuery.addJoin(new Join(baseTable, joinTable, new String[] {OBJECT_GUID}, new String[] {OBJECT_GUID}, Join.INNER_JOIN));
                curQuery.addSelectColumns(new ArrayList(Arrays.asList(new Column[] { Column.getColumn(null, "*", "COUNT").count() })));
                
                dataSet = relationalAPI.executeQuery(curQuery, connection);            
        		
                while (dataSet.next()) {
                	// Column 1 holds the COUNT(*) value for this domain's query.
                	installCount += (int) dataSet.getValue(1);
                }
                dataSet.close();
                dataSet = null;
    		}
        }catch(Exception e){
        	e.printStackTrace();
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }
		return installCount;
	}
}
