/*
 * Reads and updates directory search profile settings kept in ADSMSearchProfile and the SSPSP
 * tables tied to it, and builds the JSON that the search UI uses. Feature checks such as enabled,
 * org chart and photo read single columns through getReqValues. Without a purchased licence they
 * fall back to fixed results. When the profile limits results to the same forest and a user
 * credential is present, the profile must also pass isUserDomainEligible. getSearchProfileDetails
 * builds per-object-class column lists, and optionally adds the attribute catalog and a
 * domain-to-OU map, which can insert a default domain row. Many methods catch exceptions, print
 * them and return a default or partly filled result.
 */
package com.calvodex.adssp.server.directorysearch;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the Directory Search functionality and its search profile preferences.
 **/
public class DirectorySearchHandler implements DirectorySearchConstants{

	private static Logger logger = Logger.getLogger(DirectorySearchHandler.class.getName());
	/**
	 * Declared volatile so that, under double-checked locking, a thread that sees a non-null value
	 * also sees a fully constructed instance.
	 */
	private static volatile DirectorySearchHandler handler = null;
	/**
	 * Parallel to supportedObjClassDisp: the resource key at index i names the object class at
	 * index i, and getSearchBoxProps relies on this pairing.
	 */
	public static String [] supportedObjClass = {"user","contact","group"};
	public static String [] supportedObjClassDisp = {"adssp.admin.common.text.users","adssp.admin.common.text.contacts","adssp.admin.common.text.groups"};
	/**
	 * Maps each match mode to its resource key. This same shared object is embedded in every
	 * getSearchBoxProps result.
	 */
	public static JSONObject searchType = new JSONObject();
	ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	static {
		// Wrapped because org.json put can throw JSONException.
		try {
			searchType.put("contains","adssp.login.esearch.txt_contains");
			searchType.put("startsWith","adssp.login.esearch.txt_startswith");
			searchType.put("endsWith","adssp.login.esearch.txt_endswith");
			searchType.put("equal","adssp.login.esearch.txt_equals");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Private so that instances come only from getInstance.
	 */
	private DirectorySearchHandler(){}

	/**
	 * The outer null check avoids locking once the instance exists. The inner check stops two
	 * threads that both saw null from each creating one.
	 */
	public static DirectorySearchHandler getInstance() {
		if (handler == null) {
			synchronized (DirectorySearchHandler.class) {
				if (handler == null) {
					handler = new DirectorySearchHandler();
				}
			}
		}
		return handler;
	}

	/**
	 *
	 * Decides whether the given Directory search profile is enabled
	 *
	 * @return True or False
	 */
	public Boolean isSearchProfileEnabled(Long spId){
		// Stays false if the licence is not purchased or if any step throws.
		Boolean isEnabledBool=false;
		try {
			String isEnabled="";
			if(LicenseUtil.isDirUpdPurchased()){
				isEnabled=getReqValues("IS_ENABLED",spId);
			}
			// Comparing against the literal keeps a null column value from getReqValues as false
			// rather than an exception.
			isEnabledBool="1".equals(isEnabled);

			// The forest restriction applies only with a logged-in credential. The profile then
			// stays enabled only if it has a domain/OU row in a forest domain.
			if(AuthUtil.getUserCredential()!=null && isEnabledBool && getReqValues("SHOW_SAME_FOREST_USERS_ONLY",spId).equals("1")){
				isEnabledBool=isUserDomainEligible(spId);
			}

		} catch (Exception e) { e.printStackTrace(); }
		return isEnabledBool;
	}

	/**
	 *
	 * Decides whether the org chart is enabled for the given search profile
	 *
	 * @return True or False
	 */
	public Boolean isOrgChartEnabled(Long spId){
		// Same gating as isSearchProfileEnabled, but reads ENABLE_OU_CHART instead of IS_ENABLED.
		boolean isEnabled=false;
		try {
			if(LicenseUtil.isDirUpdPurchased()){
				String isEnabledStr=getReqValues("ENABLE_OU_CHART",spId);
				isEnabled="1".equals(isEnabledStr);
			}

			if(AuthUtil.getUserCredential()!=null && isEnabled && getReqValues("SHOW_SAME_FOREST_USERS_ONLY",spId).equals("1")){
				isEnabled=isUserDomainEligible(spId);
			}

		} catch (Exception e) { e.printStackTrace(); }
		return isEnabled;
	}

	/**
	 *
	 * Decides whether photos are shown for the given search profile
	 */
	public Boolean isPhotoEnabled(Long spId){
		// With a licence, photos show only when DISABLE_PHOTO is exactly "0". Without one, this
		// always returns true.
		if(LicenseUtil.isDirUpdPurchased()){
			return getReqValues("DISABLE_PHOTO",spId).equals("0");
		}
		return true;
	}

	/**
	 *
	 * Returns the photo attribute to show, or null when photos are disabled
	 */
	public String getPhotoAttrib(Long spId){
		// No licence check here. For example, DISABLE_PHOTO "0" with SHOW_JPEGPHOTO "1" gives
		// "jpegPhoto", and any other jpeg flag gives "thumbnailPhoto". Any other DISABLE_PHOTO
		// value, including null, gives null.
		String disablePhoto=getReqValues("DISABLE_PHOTO",spId);
		if("0".equals(disablePhoto)){
			String jpegPhoto=getReqValues("SHOW_JPEGPHOTO",spId);
			return "1".equals(jpegPhoto)?"jpegPhoto":"thumbnailPhoto";
		}
		return null;
	}

	/**
	 *
	 * For the given Search Profile Id, returns the value of column needed
	 *
	 * @param columnName the column which we want to collect
	 * @param spId the search Profile ID
	 */
	public String getReqValues(String columnName,Long spId){
		try {
			// Looks up the profile row by id and casts the named column to String, so the column
			// must hold text. Any exception yields null.
			Criteria criteria = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"),spId,QueryConstants.EQUAL);
			return (String)DBUtil.getColumnValue("ADSMSearchProfile",columnName,criteria);
		} catch (Exception e) { e.printStackTrace(); }
		return null;
	}

	/**
	 *
	 * Returns all the details of the given search profile
	 *
	 * @param spId the search Profile ID
	 */
	public JSONObject getSearchProfileDetails(Long spId){
		return getSearchProfileDetails(spId,true);
	}

	/**
	 * The result holds the ADSMSearchProfile columns as top-level keys plus one entry per
	 * SSPSPObjects row, keyed by object class. A full request adds ALL_OBJECT_ATTRIBUTES and
	 * DOMAIN_VS_OUS.
	 */
	public JSONObject getSearchProfileDetails(Long spId,Boolean isFullDetailsNeeded){
		JSONObject searchProfProp=new JSONObject();
		try {
			ArrayList tablesList=new ArrayList();
			tablesList.add("ADSMSearchProfile");
			tablesList.add("SSPSPObjects");

			Criteria givenSearchProfileCrit=new Criteria(Column.getColumn("ADSMSearchProfile","SEARCH_PROFILE_ID"),spId,QueryConstants.EQUAL);
			// Loads the profile row and its SSPSPObjects rows in one fetch, filtered on the
			// profile table's id.
			DataObject dataObject=CommonUtil.getPersistence().get(tablesList,givenSearchProfileCrit);
			DBUtil.getRowData(dataObject, "ADSMSearchProfile", searchProfProp);
			// Both objects are loaded once for the whole profile and filtered by OBJECT_ID inside
			// the loop. Their PRIORITY sort keeps each list in priority order.
			DataObject sCDObj=getSearchProfileCriteriaObject(spId);
			DataObject dCDObj=getSearchProfileDisplayObject(spId);

			Iterator iterator=dataObject.getRows("SSPSPObjects");
			while(iterator.hasNext()){
				JSONObject objProp=new JSONObject();
				Row objRow=(Row)iterator.next();
				String isObjEn=(String)objRow.get("IS_ENABLED");
				objProp.put("OBJECT_LDAP_CRITERIA",objRow.get("LDAP_CRITERIA"));
				objProp.put("IS_OBJECT_ENABLED",isObjEn);

				String objectClass=(String)objRow.get("OBJECT_CLASS");
				Long objId=(Long)objRow.get("OBJECT_ID");
				List domainObjectList=new ArrayList();
				// The order must match tableName: index 0 is display columns and index 1 is search
				// criteria. Swapping either would put rows under the wrong keys.
				domainObjectList.add(dCDObj);
				domainObjectList.add(sCDObj);
				String []tableName={"SSPSPDisplayColumn","SSPSPSearchCriteria"};
				String []columnListKey={"SEL_DIS_COLS","SEL_SEA_CRIS"};
				String []columnDetailsKey={"SEL_DIS_COLS_DET","SEL_SEA_CRIS_DET"};
				for(int i=0;i<tableName.length;i++){
					ArrayList dCs=new ArrayList();
					ArrayList dCDetails=new ArrayList();
					Criteria c=new Criteria(Column.getColumn(tableName[i],"OBJECT_ID"),objId,QueryConstants.EQUAL);
					DataObject columnListObject=(DataObject)domainObjectList.get(i);
					Iterator it=columnListObject.getRows(tableName[i],c);
					while(it.hasNext()){
						Row row=(Row)it.next();
						JSONObject eachProp = DBUtil.getRowAsJSON(row);
						// getString throws when ATTRIB_DISP_NAME is absent. The outer catch then
						// returns whatever was built so far.
						String disName=eachProp.getString("ATTRIB_DISP_NAME");
						dCs.add(disName);
						dCDetails.add(eachProp);
					}
					objProp.put(columnListKey[i],dCs);
					objProp.put(columnDetailsKey[i],dCDetails);
				}
				// A second SSPSPObjects row with the same object class would replace the first
				// one's entry.
				searchProfProp.put(objectClass,objProp);
			}

			// A short request skips the attribute catalog and the domain lookup, so it can never
			// insert a default domain row.
			if(!isFullDetailsNeeded){
				return searchProfProp;
			}

			searchProfProp.put("ALL_OBJECT_ATTRIBUTES",getAllAttributes(new String[]{"user","contact","group"}));

			// Adds DOMAIN_VS_OUS to searchProfProp in place. It depends on
			// SHOW_SAME_FOREST_USERS_ONLY already being copied from the profile row.
			getSearchDomainsAndOus(searchProfProp, spId);
		} catch (Exception e) { e.printStackTrace(); }
		return searchProfProp;
	}

	private DataObject getSearchProfileCriteriaObject(Long spId)throws Exception{
		Criteria colCri=new Criteria(Column.getColumn("SSPSPSearchCriteria", "SEARCH_PROFILE_ID"),spId,QueryConstants.EQUAL);
		// Leaves msDS-ResultantPSO out of the search criteria, as getReportDisplayNames and
		// getSearchBoxProps also do.
		colCri=colCri.and(new Criteria(Column.getColumn("SSPSPSearchCriteria", "ATTRIB_LDAP_NAME"), "msDS-ResultantPSO",QueryConstants.NOT_EQUAL));
		SelectQueryImpl sq=new SelectQueryImpl(new Table("SSPSPSearchCriteria"));
		sq.addSelectColumn(Column.getColumn("SSPSPSearchCriteria","*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("SSPSPSearchCriteria","PRIORITY"), true));
		sq.setCriteria(colCri);
		return CommonUtil.getPersistence().get(sq);
	}

	private DataObject getSearchProfileDisplayObject(Long spId)throws Exception{
		Criteria colCri=new Criteria(Column.getColumn("SSPSPDisplayColumn", "SEARCH_PROFILE_ID"),spId,QueryConstants.EQUAL);
		SelectQueryImpl sq=new SelectQueryImpl(new Table("SSPSPDisplayColumn"));
		sq.addSelectColumn(Column.getColumn("SSPSPDisplayColumn","*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("SSPSPDisplayColumn","PRIORITY"), true));
		sq.setCriteria(colCri);
		return CommonUtil.getPersistence().get(sq);
	}

	/**
	 * For each class, takes its attribute id range from DirectoryObjectAPI and loads the
	 * attributes in that range. If one class fails, the remaining ones are skipped, but entries
	 * already added are kept.
	 */
	public Hashtable getAllAttributes(String [] objClasses){
		Hashtable objAttributes=new Hashtable();
		try {
			for(int j=0;j<objClasses.length;j++){
				ObjectClass obj=DirectoryObjectAPI.getInstance().getObjectClass(objClasses[j]);
				Integer startRange=obj.getStartRange();
				Integer endRange=obj.getEndRange();
				objAttributes.put(objClasses[j], getReportDisplayNames(startRange,endRange));
			}

		} catch (Exception e) { e.printStackTrace(); }

		return objAttributes;
	}

	public void getSearchDomainsAndOus(JSONObject searchProfProp, Long spId){
		try {
			ArrayList domainList = new ArrayList();
			ArrayList ouList = new ArrayList();
			Hashtable domainVsOus = new Hashtable();
			ArrayList forestDomains = new ArrayList();

			Criteria crit = new Criteria(Column.getColumn("SSPSPDomainOUs", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);

			// getString throws if the key is missing, so the profile columns must already be in
			// searchProfProp.
			String showOnlyForestUsers = searchProfProp.getString("SHOW_SAME_FOREST_USERS_ONLY");

			if(showOnlyForestUsers.equals("1")){
				forestDomains = DomainHandler.getForestDomainNames();
				// An empty forest list adds no domain filter, so all of the profile's rows are
				// returned.
				if(!forestDomains.isEmpty()){
					crit = crit.and(new Criteria(Column.getColumn("SSPSPDomainOUs", "DOMAIN_NAME"),forestDomains.toArray(new String[forestDomains.size()]), QueryConstants.IN));
				}
			}

			SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSPDomainOUs"));
			sq.addSelectColumn(Column.getColumn("SSPSPDomainOUs" ,"*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("SSPSPDomainOUs" ,"DOMAIN_NAME"),true));
			sq.setCriteria(crit);

			DataObject obj = CommonUtil.getPersistence().get(sq);

			// A default domain row is inserted only when the profile is not forest-restricted. A
			// restricted profile with no matching rows gets no DOMAIN_VS_OUS at all.
			if(obj.isEmpty()){

				if(showOnlyForestUsers.equals("0")){
					updateDefaultValues(searchProfProp,spId);
				}
			}else{
				// Grouping depends on the DOMAIN_NAME sort keeping each domain's rows together.
				// When a new domain appears, the previous domain's OU list is stored. For example,
				// rows (a,ou1),(a,ou2),(b,ou3) give a:[ou1,ou2] and b:[ou3].
				Iterator iterator = obj.getRows("SSPSPDomainOUs");
				while (iterator.hasNext()) {
					Row r= (Row)iterator.next();
					String domainName = (String)r.get("DOMAIN_NAME");
					String ouDN = (String)r.get("OU_DISTINGUISHED_NAME");
					if (!domainList.contains(domainName)) {
						if (ouList.size() > 0) {
							domainVsOus.put((String)domainList.get(domainList.size() - 1),ouList);
						}
						domainList.add(domainName);
						ouList = new ArrayList();
					}
					ouList.add(ouDN);
				}
				// The last domain's list is stored only after the loop ends, because no later
				// domain name triggers it.
				if (ouList.size() > 0) {
					domainVsOus.put((String)domainList.get(domainList.size() - 1), ouList);
				}
				searchProfProp.put("DOMAIN_VS_OUS",domainVsOus);
			}

		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Finds the first configured domain flagged as default. It stores that domain's configuration
	 * key as OU_DISTINGUISHED_NAME for this profile and mirrors the row into hash. If no domain is
	 * flagged, nothing is written and hash is unchanged.
	 */
	public void updateDefaultValues(JSONObject hash, Long spId){
		try {
			JSONObject dns = DomainHandler.getConfiguredDomains(); /*GET configure DOMAINS */
			Iterator dnsIterator= dns.keys();
			while(dnsIterator.hasNext()){
			   	String dn = (String)dnsIterator.next();
			    JSONObject p=(JSONObject)dns.get(dn);
			    // optString returns an empty string when the flag is absent, so a missing flag
			    // counts as not default.
			    if(p.optString("IS_DEFAULT_DOMAIN").equals("true")){
			    	String domainName=p.optString("DOMAIN_NAME");
			    	DataObject addDO = CommonUtil.getPersistence().constructDataObject();
			    	Row r = new Row("SSPSPDomainOUs");
			    	r.set("SEARCH_PROFILE_ID", spId);
			    	r.set("DOMAIN_NAME", domainName);
			    	r.set("OU_DISTINGUISHED_NAME", dn);
			    	addDO.addRow(r);
			    	CommonUtil.getPersistence().add(addDO);

			    	ArrayList dnList=new ArrayList();
			    	dnList.add(dn);
			    	Hashtable ret=new Hashtable();
			    	ret.put(domainName,dnList);
			    	hash.put("DOMAIN_VS_OUS",ret);
			    	// Stops after the first default domain, so at most one row is inserted per
			    	// call.
			    	break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns attributes whose ids fall in the inclusive range startRange to endRange and that are
	 * joined to a report with REPORT_ID of at least 10001. Each display name appears once, taken
	 * from the first row returned for it.
	 */
	public ArrayList getReportDisplayNames(Integer startRange,Integer endRange){
		Connection connection = null;
		DataSet dataSet = null;
		ArrayList allAttList=new ArrayList();
		ArrayList uniAttName=new ArrayList();
		try {
			Table baseTable=new Table("ADSMAttributeDetails");
			Table joinTable=new Table("ADSMTotalReports");

			SelectQueryImpl	sq=new SelectQueryImpl(baseTable);
			sq.addJoin(new Join(baseTable,joinTable,new String[] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"},Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_DISP_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","RELATIONAL_TYPE"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"));

			Criteria c=new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), 10001, QueryConstants.GREATER_EQUAL);
			c=c.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), startRange,QueryConstants.GREATER_EQUAL);
			c=c.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), endRange,QueryConstants.LESS_EQUAL);
			sq.setCriteria(c);

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq,connection);

			while(dataSet.next())
			{
				String disName=(String)dataSet.getValue("ATTRIB_DISP_NAME");
				String ldapName=(String)dataSet.getValue("ATTRIB_LDAP_NAME");
				// The inner join can return one attribute once per matching report. The display
				// name check keeps only the first of these. msDS-ResultantPSO is dropped whatever
				// its letter case.
				if(!uniAttName.contains(disName) && !ldapName.equalsIgnoreCase("msDS-ResultantPSO")){
					JSONObject prop=new JSONObject();
					prop.put("ATTRIB_ID",((Integer)dataSet.getValue("ATTRIB_ID")));
					prop.put("ATTRIB_DISP_NAME",disName);
					prop.put("ATTRIB_LDAP_NAME",(String)dataSet.getValue("ATTRIB_LDAP_NAME"));
					prop.put("ATTRIB_COLUMN_NAME",(String)dataSet.getValue("ATTRIB_COLUMN_NAME"));
					prop.put("TABLE_NAME",(String)dataSet.getValue("TABLE_NAME"));
					prop.put("RELATIONAL_TYPE",((Integer)dataSet.getValue("RELATIONAL_TYPE")));
					allAttList.add(prop);
					uniAttName.add(disName);
				}
			}
		} catch (Exception e) {e.printStackTrace();
		}finally{
			// Runs on both success and failure, so the connection and data set are released even
			// when the query throws.
			DBUtil.closeQuietly(connection, dataSet);
		}
		return allAttList;
	}

	/**
	 * Lists the OBJECT_CLASS of each SSPSPObjects row of the profile, in row order. On an error it
	 * returns the items gathered so far.
	 */
	public ArrayList getObjectClassValues(Long searchProfileId){
		ArrayList list=new ArrayList();
		try {

			ArrayList tablesList=new ArrayList();
			tablesList.add("ADSMSearchProfile");
			tablesList.add("SSPSPObjects");

			DataObject dataObject=CommonUtil.getPersistence().get(tablesList,new Criteria(Column.getColumn("ADSMSearchProfile","SEARCH_PROFILE_ID"),searchProfileId,QueryConstants.EQUAL));
			Iterator it=dataObject.getRows("SSPSPObjects");
			while(it.hasNext()){
				Row r=(Row)it.next();
				list.add(r.get("OBJECT_CLASS"));

			}
		} catch (Exception e) { e.printStackTrace(); }
		return list;
	}

	/**
	 * Get the search box properties
	 * @return search box Properties as JSON Object
	 */
	public JSONObject getSearchBoxProps(){
		// Always uses search profile 1 and applies no object-enabled filter.
		return getSearchBoxProps(Long.valueOf(1L),null);
	}

	public JSONObject getSearchBoxPropsForEnabled() {
		// The filter targets the joined SSPSPObjects table, so only object classes enabled on the
		// profile contribute columns.
		Criteria enabledCriteria = new Criteria(Column.getColumn("SSPSPObjects", "IS_ENABLED"), 1, QueryConstants.EQUAL);
		return getSearchBoxProps(Long.valueOf(1L), enabledCriteria);
	}

	/**
	 * The result holds searchType plus one entry per object class of the form
	 * {SEARCH_COLUMNS:[{id:name},...], DISPLAY_NAME:key}. It is null if an exception happens
	 * before the object is created.
	 */
	public JSONObject getSearchBoxProps(Long spId, Criteria isEnabledCriteria){
		Connection connection = null;
		DataSet dataSet = null;
		JSONObject searchBoxProps = null;
		try{
			Criteria colCri=new Criteria(Column.getColumn("SSPSPSearchCriteria", "SEARCH_PROFILE_ID"),spId, QueryConstants.EQUAL);
			colCri=colCri.and(new Criteria(Column.getColumn("SSPSPSearchCriteria", "ATTRIB_LDAP_NAME"), "msDS-ResultantPSO", QueryConstants.NOT_EQUAL));

			if (isEnabledCriteria != null) {
				colCri = colCri.and(isEnabledCriteria);
			}

			SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSPSearchCriteria"));
			sq.addSelectColumn(Column.getColumn("SSPSPSearchCriteria","ATTRIB_DISP_NAME"));
			sq.addSelectColumn(Column.getColumn("SSPSPSearchCriteria","ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("SSPSPSearchCriteria","PRIORITY"));
			sq.addSelectColumn(Column.getColumn("SSPSPObjects","OBJECT_CLASS"));
			sq.addSortColumn(new SortColumn(Column.getColumn("SSPSPSearchCriteria","PRIORITY"), true));
			// A left join keeps criteria rows that have no SSPSPObjects match unless
			// isEnabledCriteria filters them out.
			sq.addJoin(new Join("SSPSPSearchCriteria","SSPSPObjects",new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},Join.LEFT_JOIN));
			sq.setCriteria(colCri);

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq,connection);
			searchBoxProps = new JSONObject();
			searchBoxProps.put("searchType",searchType);
			while (dataSet.next()) {
				String objectClass = (String)dataSet.getValue("OBJECT_CLASS");
				JSONArray columnsList = new JSONArray();
				// Columns build up per class in PRIORITY order. For example, user rows for ids 5
				// and 9 give SEARCH_COLUMNS [{"5":..},{"9":..}]. The wrapper object is rebuilt on
				// every row, but the array is carried over.
				if(searchBoxProps.has(objectClass)){
					columnsList = searchBoxProps.getJSONObject(objectClass).getJSONArray("SEARCH_COLUMNS");
				}
				JSONObject columnValue = new JSONObject();
				String columnID = String.valueOf(dataSet.getValue("ATTRIB_ID"));
				String columnDispName = (String)dataSet.getValue("ATTRIB_DISP_NAME");
				columnValue.put(columnID, columnDispName);
				columnsList.put(columnValue);
				JSONObject searchObjectClass = new JSONObject();
				searchObjectClass.put("SEARCH_COLUMNS",columnsList);
				searchObjectClass.put("DISPLAY_NAME",supportedObjClassDisp[Arrays.asList(supportedObjClass).indexOf(objectClass)]);
				searchBoxProps.put(objectClass, searchObjectClass);
			}
		} catch (Exception e) { e.printStackTrace(); }
		finally{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return searchBoxProps;
	}

	/**
	 * True only when the profile has at least one domain/OU row whose domain is in the current
	 * forest list. An empty forest list always gives false.
	 */
	private boolean isUserDomainEligible(Long spId)throws Exception{
		boolean isEligible=false;
		ArrayList forestDomains=DomainHandler.getForestDomainNames();
		if(!forestDomains.isEmpty()){
			SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSPDomainOUs"));
			sq.addSelectColumn(Column.getColumn("SSPSPDomainOUs","*"));
			Criteria crit=new Criteria(Column.getColumn("SSPSPDomainOUs","SEARCH_PROFILE_ID"),spId,QueryConstants.EQUAL);
			crit=crit.and(new Criteria(Column.getColumn("SSPSPDomainOUs","DOMAIN_NAME"),forestDomains.toArray(new String[forestDomains.size()]),QueryConstants.IN));
			sq.setCriteria(crit);
			DataObject obj =CommonUtil.getPersistence().get(sq);
			if(!obj.isEmpty()){
				isEligible=true;
			}
		}
		return isEligible;
	}

	/**
	 * Stores toggleTo as given. Disabling with "0" also turns off the org chart, while enabling
	 * leaves ENABLE_OU_CHART as it was. The profile row must exist for getFirstRow to return one.
	 */
	public static void toggleSearchProfileState(Long spId,String toggleTo){
		try {
			Criteria crit=new Criteria(Column.getColumn("ADSMSearchProfile","SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
			DataObject dataObj=CommonUtil.getPersistence().get("ADSMSearchProfile",crit);
			Row row=dataObj.getFirstRow("ADSMSearchProfile");
			row.set("IS_ENABLED",toggleTo);
			if(toggleTo.equalsIgnoreCase("0")){
				row.set("ENABLE_OU_CHART",toggleTo);
			}
			dataObj.updateRow(row);
			CommonUtil.getPersistence().update(dataObj);
		} catch (Exception e) {e.printStackTrace();}
	}

	public static void checkSPDomainsAvailable(){
		try {
			// A null criteria fetches SSPSPDomainOUs rows for every profile. Profile 1 is disabled
			// only when no profile has any domain row.
			DataObject dataObj = CommonUtil.getPersistence().get("SSPSPDomainOUs",(Criteria)null);
			if(dataObj.isEmpty()){
				toggleSearchProfileState(1L,"0");
			}
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Removes the ADSMUserReportResult rows for one report generation. It uses the persistence
	 * layer from the fully qualified CommonUtil, not the imported one.
	 */
	public static void deleteSearchResultAudit(Long genId){
		try {
			Criteria crit=new Criteria(Column.getColumn("ADSMUserReportResult","REPORT_GENERATION_ID"), genId, QueryConstants.EQUAL);
			com.calvodex.adssp.server.util.CommonUtil.getPersistenceLite().delete(crit);
		} catch (Exception e) {e.printStackTrace();}
	}
}
