/*
 * Reads and saves the directory-search profile settings kept in the database. These are the
 * profile row in ADSMSearchProfile, per-object-class rows in SSPSPObjects, each class's display
 * and search columns, the domains and OUs to search, and the profile-to-policy mappings. A lazily
 * created singleton answers flag checks through getReqValues, and getSearchProfileDetails
 * assembles one JSON object from several queries. setSearchProfileDetails goes the other way: it
 * parses request parameters, rewrites the profile row, and then replaces domain, column and policy
 * rows by delete-then-add. Flags are stored as the strings "1" and "0", and a missing or
 * unreadable value counts as off.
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
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no cache of profile data, so every method queries the persistence layer again and sees the
 * current rows.
 */
public class DirectorySearchHandler implements DirectorySearchConstants {

	private static Logger logger = Logger.getLogger(DirectorySearchHandler.class.getName());
	/**
	 * volatile is needed for the double-checked locking in getInstance; without it another thread
	 * could see the reference before the constructor's writes are visible.
	 */
	private static volatile DirectorySearchHandler handler = null;
	private static final Pattern LDAP_ATTRIBUTE_DESCRIPTION = Pattern.compile("^([A-Za-z][A-Za-z0-9-]*|[0-9]+(\\.[0-9]+)*)(;[A-Za-z0-9-]+)*$");
	/**
	 * Only the request overload of getSearchProfileDetails sets this. It is cleared again when
	 * that call returns.
	 */
	HttpSession session = null;
	
	/**
	 * Parallel to supportedObjClassDisp: the entry at index i there is the resource key for class
	 * i here. getSearchBoxProps relies on this, so "contact" (index 1) yields
	 * "adssp.admin.common.text.contacts".
	 */
	public static String[] supportedObjClass = {"user","contact", "group"};
	public static String[] supportedObjClassDisp = {"adssp.admin.common.text.users","adssp.admin.common.text.contacts", "adssp.admin.common.text.groups"};
	
	/**
	 * Maps each match mode to its resource key. It is filled once in the static block, and the
	 * same object is placed into every getSearchBoxProps result, so changing it changes all later
	 * results.
	 */
	public static JSONObject searchType = new JSONObject();	
	ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	
	static {
		// If a put fails, the catch only prints the trace, and the keys after the failing one stay
		// absent.
		try {
			searchType.put("contains", "adssp.login.esearch.txt_contains");
			searchType.put("startsWith", "adssp.login.esearch.txt_startswith");
			searchType.put("endsWith", "adssp.login.esearch.txt_endswith"); 
			searchType.put("equal", "adssp.login.esearch.txt_equals");
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private DirectorySearchHandler() {						
	}
	
	/**
	 * The outer check skips locking once the instance exists; the inner check, made while holding
	 * the class lock, stops two racing threads from each creating an instance.
	 */
	public static DirectorySearchHandler getInstance() {
		if (handler == null) {
			synchronized(DirectorySearchHandler.class) {
				if (handler == null) {
					handler = new DirectorySearchHandler();
				}
			}
		}
		return handler;
	}
				
	/**
	 * True only when the licence check passes, IS_ENABLED is "1" and, for a logged-in user outside
	 * the fixed domain literal with SHOW_SAME_FOREST_USERS_ONLY set, the profile also covers a
	 * domain of the current forest. Any exception is printed, and the value reached so far is
	 * returned.
	 */
	public Boolean isSearchProfileEnabled(Long spId) {
		
		Boolean isEnabledBool = false;
		try {
			String isEnabled = "";
			if(LicenseUtil.isDirUpdPurchased()) {
				isEnabled = getReqValues("IS_ENABLED",spId);
			}
			// Without the licence isEnabled stays "", and a failed lookup yields null; "1".equals
			// treats both as false.
			isEnabledBool = "1".equals(isEnabled);
			
			//check for same forest for all users
			if(AuthUtil.getUserCredential()!=null && !"ADSelfService Plus Authentication".equals(AuthUtil.getUserCredential().getDomainName()) && isEnabledBool && getReqValues("SHOW_SAME_FOREST_USERS_ONLY",spId).equals("1")) {
				isEnabledBool = isUserDomainEligible(spId);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isEnabledBool;
	}	
	
	public boolean isSearchProfileEnabled(Long policyId, Long loginId) {
		Long searchProfileId = getSearchProfileId(policyId, loginId);
		return searchProfileId!=null && isSearchProfileEnabled(searchProfileId);		
	}
	
	public boolean isOrgChartEnabled(Long policyId, Long loginId) {
		Long searchProfileId = getSearchProfileId(policyId, loginId);
		return searchProfileId!=null && isOrgChartEnabled(searchProfileId);
	}
	
	/**
	 * Resolution order: first the profile mapped to the policy; failing that, profile 1 if
	 * ADSSPRoleHandler.isADSSPUser accepts the login; otherwise, for a null login, profile 1 when
	 * it allows anonymous search. Because the else-if runs whenever the first condition is false,
	 * a null login with anonymous search on profile 1 returns 1 even if the policy maps to, say,
	 * profile 5.
	 */
	public Long getSearchProfileId(Long policyId, Long loginId) {
		Long searchProfileId = getPolicySearchProfileId(policyId);
		if(searchProfileId==null && ADSSPRoleHandler.isADSSPUser(loginId)) {
			searchProfileId = 1L;
		} else if(loginId==null && isAnanomousESearchEnabled(1L)) {
			searchProfileId = 1L;
		}
		return searchProfileId;
	}
	
	/**
	 * Same gating as isSearchProfileEnabled(Long), but reads ENABLE_OU_CHART instead of
	 * IS_ENABLED.
	 */
	public Boolean isOrgChartEnabled(Long spId) {
		boolean isEnabled=false;
		try {
			if(LicenseUtil.isDirUpdPurchased()) {
				String isEnabledStr = getReqValues("ENABLE_OU_CHART", spId);
				isEnabled = "1".equals(isEnabledStr);
			}
			//check for same forest for all users
			if(AuthUtil.getUserCredential()!=null && !"ADSelfService Plus Authentication".equals(AuthUtil.getUserCredential().getDomainName()) && isEnabled && getReqValues("SHOW_SAME_FOREST_USERS_ONLY",spId).equals("1")) {
				isEnabled = isUserDomainEligible(spId);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isEnabled;		
	}	
	
	/**
	 * Needs the licence and both IS_ENABLED and SHOW_ON_LOGIN_PAGE equal to "1"; any other
	 * combination, or an exception, gives false.
	 */
	public Boolean isAnanomousESearchEnabled(Long spId) {
		boolean isAnanomousESearchEnabled=false;
		try {			
			if(LicenseUtil.isDirUpdPurchased()) {
				String showOnLoginPage = getReqValues("SHOW_ON_LOGIN_PAGE", spId);
				String isEnabledStr = getReqValues("IS_ENABLED", spId);
				isAnanomousESearchEnabled = "1".equals(isEnabledStr) && "1".equals(showOnLoginPage);
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isAnanomousESearchEnabled;		
	}

	/**
	 * Without the licence this returns true whatever DISABLE_PHOTO holds. With it, photos count as
	 * enabled only when the column is exactly "0".
	 */
	public Boolean isPhotoEnabled(Long spId) {
		if(LicenseUtil.isDirUpdPurchased()) {
			return getReqValues("DISABLE_PHOTO", spId).equals("0");
		}
		return true;		
	}

	/**
	 * Names the directory attribute to read photos from: jpegPhoto when SHOW_JPEGPHOTO is "1",
	 * otherwise thumbnailPhoto. It returns null when photos are disabled or the flag cannot be
	 * read. Unlike isPhotoEnabled, it does not consult the licence.
	 */
	public String getPhotoAttrib(Long spId) {
		String disablePhoto = getReqValues("DISABLE_PHOTO", spId);
		if("0".equals(disablePhoto)) {
			String jpegPhoto = getReqValues("SHOW_JPEGPHOTO", spId);
			return "1".equals(jpegPhoto) ? "jpegPhoto" : "thumbnailPhoto";
		}		
		return null;
	}

	/**
	 * Shared lookup behind every flag check: reads one named column of the profile row selected by
	 * SEARCH_PROFILE_ID and casts it to String. It returns null after printing the trace if
	 * anything throws, which is why callers compare with "1".equals.
	 */
	public String getReqValues(String columnName, Long spId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
			return (String)DBUtil.getColumnValue("ADSMSearchProfile", columnName, criteria);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return null;
	}		
	
	/**
	 * Shorthand for the full view, including the attribute catalogue, mapped policies and
	 * domains/OUs.
	 */
	public JSONObject getSearchProfileDetails(Long spId) {
		return getSearchProfileDetails(spId, Boolean.TRUE);
	}
	
	/**
	 * Both this method and getSearchDomainsAndOus lock the singleton, so another call through this
	 * overload cannot replace the session field mid-build. getSession(false) gives null when no
	 * session exists, and the finally clears the field even if an exception escapes.
	 */
	public synchronized JSONObject getSearchProfileDetails(Long spId, HttpServletRequest request) {
		session = request.getSession(false);
		try {
			return getSearchProfileDetails(spId, Boolean.TRUE);
		} finally {
			session = null;
		}
	}
			
	/**
	 * Puts the profile row's columns at the top level through DBUtil.getRowData. It then adds one
	 * entry per SSPSPObjects row, keyed by OBJECT_CLASS, holding the class's LDAP criteria,
	 * enabled flag, id, and name and detail lists for display and search columns. Exceptions are
	 * printed, and whatever was built so far is returned.
	 */
	public JSONObject getSearchProfileDetails(Long spId, Boolean isFullDetailsNeeded) {
		
		JSONObject searchProfProp = new JSONObject();
		try {
			ArrayList tablesList = new ArrayList();
			tablesList.add("ADSMSearchProfile");
			tablesList.add("SSPSPObjects");
			
			Criteria givenSearchProfileCrit = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
		
			// One fetch returns the profile row together with the SSPSPObjects rows matched by the
			// same profile-id criteria.
			DataObject dataObject = CommonUtil.getPersistence().get(tablesList, givenSearchProfileCrit);
			DBUtil.getRowData(dataObject, "ADSMSearchProfile", searchProfProp);
			
			// Search-criteria and display-column rows for the whole profile are loaded once,
			// sorted by PRIORITY, and then filtered per object id in memory inside the loop,
			// instead of querying once per class.
			DataObject sCDObj = getSearchProfileCriteriaObject(spId);
			
			DataObject dCDObj = getSearchProfileDisplayObject(spId);
			
			Iterator iterator = dataObject.getRows("SSPSPObjects");
			while(iterator.hasNext()) {
				JSONObject objProp = new JSONObject();
				Row objRow = (Row) iterator.next();
				String isObjEn = (String)objRow.get("IS_ENABLED");
				objProp.put("OBJECT_LDAP_CRITERIA",objRow.get("LDAP_CRITERIA"));
				objProp.put("IS_OBJECT_ENABLED",isObjEn);
				String objectClass = (String)objRow.get("OBJECT_CLASS");
				Long objId = (Long)objRow.get("OBJECT_ID");
				objProp.put("OBJECT_ID",objId);
				List domainObjectList = new ArrayList();
				// The list, tableName, columnListKey and columnDetailsKey must stay index-aligned.
				// Pass 0 reads SSPSPDisplayColumn from dCDObj into SEL_DIS_COLS/SEL_DIS_COLS_DET,
				// and pass 1 reads SSPSPSearchCriteria from sCDObj into
				// SEL_SEA_CRIS/SEL_SEA_CRIS_DET.
				domainObjectList.add(dCDObj);
				domainObjectList.add(sCDObj);
				String[] tableName = new String[]{"SSPSPDisplayColumn","SSPSPSearchCriteria"};
				String[] columnListKey = new String[]{"SEL_DIS_COLS", "SEL_SEA_CRIS"};
				String[] columnDetailsKey = new String[]{"SEL_DIS_COLS_DET", "SEL_SEA_CRIS_DET"};
				for(int i=0;i<tableName.length;i++) {
					ArrayList dCs = new ArrayList();
					ArrayList dCDetails = new ArrayList();
					//Criteria used to get the columns of the given object from the current table
					Criteria c = new Criteria(Column.getColumn(tableName[i], "OBJECT_ID"), objId, QueryConstants.EQUAL);				
					DataObject columnListObject = (DataObject) domainObjectList.get(i);					
					Iterator it = columnListObject.getRows(tableName[i], c);
					while (it.hasNext()) {
						Row row = (Row) it.next();
						JSONObject eachProp = DBUtil.getRowAsJSON(row);
						String disName = eachProp.getString("ATTRIB_DISP_NAME");						
						dCs.add(disName);
						dCDetails.add(eachProp);
					}					
					objProp.put(columnListKey[i], dCs);
					objProp.put(columnDetailsKey[i], dCDetails);					
				}								
				searchProfProp.put(objectClass, objProp);
			}			
				
			// The short form stops here and skips the attribute catalogue, the policy lookup and
			// the domain/OU join.
			if(isFullDetailsNeeded==false) {
				return searchProfProp;
			}						
			// The catalogue always covers user, contact and group, whichever classes the profile
			// actually configures.
			searchProfProp.put("ALL_OBJECT_ATTRIBUTES", getAllAttributes(new String[]{"user", "contact", "group"}));
			searchProfProp.put("MAPPED_POLICY", getSearchProfilePolicyId(spId));
			// Writes DOMAIN_VS_OUS and DOMAIN_VS_OUS_DETAILS straight into searchProfProp. It
			// reads SHOW_SAME_FOREST_USERS_ONLY, which getRowData put there above, so it must run
			// after that step.
			getSearchDomainsAndOus(searchProfProp, spId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return searchProfProp;
	}
	
	/**
	 * Search criteria of the profile for all classes, excluding msDS-ResultantPSO and sorted by
	 * PRIORITY; getSearchBoxProps applies the same exclusion.
	 */
	private DataObject getSearchProfileCriteriaObject(Long spId) throws Exception {
		DataObject dataObject;
		Criteria colCri = new Criteria(Column.getColumn("SSPSPSearchCriteria", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
		colCri = colCri.and(new Criteria(Column.getColumn("SSPSPSearchCriteria", "ATTRIB_LDAP_NAME"), "msDS-ResultantPSO", QueryConstants.NOT_EQUAL));

		SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSPSearchCriteria"));
		sq.addSelectColumn(Column.getColumn("SSPSPSearchCriteria", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("SSPSPSearchCriteria", "PRIORITY"), true));
		sq.setCriteria(colCri);
		dataObject = CommonUtil.getPersistence().get(sq);
		return dataObject;
	}
	
	/**
	 * Display columns of the profile for all classes, sorted by PRIORITY, without the exclusion
	 * used for search criteria.
	 */
	private DataObject getSearchProfileDisplayObject(Long spId) throws Exception {
		DataObject dataObject;
		Criteria colCri = new Criteria(Column.getColumn("SSPSPDisplayColumn", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
		
		SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSPDisplayColumn"));
		sq.addSelectColumn(Column.getColumn("SSPSPDisplayColumn", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("SSPSPDisplayColumn", "PRIORITY"), true));
		sq.setCriteria(colCri);
		dataObject = CommonUtil.getPersistence().get(sq);
		return dataObject;		
	}
	
	/**
	 * For each class name, asks DirectoryObjectAPI for its attribute-id range and stores the
	 * report attributes in that range under the class name. The loop sits inside the try, so if
	 * one class throws, the classes after it are missing: for {"user","contact","group"} with
	 * contact failing, only "user" is present.
	 */
	public Hashtable getAllAttributes(String[] objClasses) {
		Hashtable objAttributes = new Hashtable();
		try {
			for(int j=0;j<objClasses.length;j++) {
				ObjectClass obj = DirectoryObjectAPI.getInstance().getObjectClass(objClasses[j]);					
				Integer startRange = obj.getStartRange();
				Integer endRange = obj.getEndRange();
				objAttributes.put(objClasses[j], getReportDisplayNames(startRange,endRange));
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objAttributes;
	}		
	
	public synchronized void getSearchDomainsAndOus(JSONObject searchProfProp, Long spId) {

		try {
			Hashtable domainVsOus = new Hashtable();
			Hashtable domainVsOusDetails = new Hashtable();
			ArrayList forestDomains = new ArrayList();
			Criteria crit = new Criteria(Column.getColumn("SSPSPDomainOUs", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
			// getString throws if this key is absent, and the catch then leaves both result keys
			// unset.
			String showOnlyForestUsers = searchProfProp.getString("SHOW_SAME_FOREST_USERS_ONLY");
			Boolean isFromEmpSearchConfig = false;
			try{
				// The IS_FROM_SEARCH session attribute switches off forest filtering for this
				// read. Any failure reading it, such as an invalidated session, counts as not set.
				isFromEmpSearchConfig = session!=null && session.getAttribute("IS_FROM_SEARCH") != null;	
			}catch(Exception e){
				isFromEmpSearchConfig = false;
			}
			
			// An empty forest list adds no domain filter here, so every configured domain is
			// returned. isUserDomainEligible instead treats an empty list as not eligible.
			if(showOnlyForestUsers.equals("1") && !isFromEmpSearchConfig) {
				forestDomains = DomainHandler.getForestDomainNames();		
				if(!forestDomains.isEmpty()) {
					crit = crit.and(new Criteria(Column.getColumn("SSPSPDomainOUs", "DOMAIN_NAME"), forestDomains.toArray(new String[forestDomains.size()]),QueryConstants.IN));
				}
			}

			SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSPDomainOUs"));
			sq.addSelectColumn(Column.getColumn("SSPSPDomainOUs", "*"));
			sq.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("SSPSPDomainOUs", "DOMAIN_NAME"),true));
			// The left join keeps SSPSPDomainOUs rows whose DN has no ADSMOUDetails row. That is
			// why the second loop can still add domain roots and why DOMAIN_VS_OUS lists every
			// stored DN.
			sq.addJoin(new Join("SSPSPDomainOUs","ADSMOUDetails",new String [] {"OU_DISTINGUISHED_NAME"},new String [] {"DISTINGUISHED_NAME"},Join.LEFT_JOIN));		
			sq.setCriteria(crit);
			
			DataObject obj = CommonUtil.getPersistence().get(sq);
			
			if(!obj.isEmpty()){
				// The first pass groups the joined OU detail rows by their own DOMAIN_NAME,
				// recording DN, NAME and OBJECT_GUID for each.
				Iterator iterator = obj.getRows("ADSMOUDetails");
				while(iterator.hasNext()) {
					Row r = (Row) iterator.next();					
					String domainName = (String)r.get("DOMAIN_NAME");
					String ouDN = (String)r.get("DISTINGUISHED_NAME");
					String ouName = (String)r.get("NAME");
					String objGUID = (String)r.get("OBJECT_GUID");
					if(!domainVsOusDetails.containsKey(domainName)) {
						domainVsOusDetails.put(domainName, new JSONArray());
					}					
					JSONArray prevList = (JSONArray) domainVsOusDetails.get(domainName);
					JSONObject jObj = new JSONObject();
					jObj.put("DISTINGUISHED_NAME", ouDN);
					jObj.put("NAME", ouName);
					jObj.put("OBJECT_GUID", objGUID);
					prevList.put(jObj);
				}
				// Adding the domain root itself when it is one of the selected entries.
				Hashtable domainDNMap = new Hashtable();
				// domainDNMap caches each domain's default naming context, so
				// DomainHandler.getDomainData runs once per domain, not once per row; three rows
				// for one domain cost one lookup.
				Iterator iterator1 = obj.getRows("SSPSPDomainOUs");
				while(iterator1.hasNext()) {
					Row r = (Row)iterator1.next();
					String domainName =  (String)r.get("DOMAIN_NAME");
					String ouDN = (String)r.get("OU_DISTINGUISHED_NAME");
					if(!domainDNMap.containsKey(domainName)) {
						String domainDN = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
						domainDNMap.put(domainName, domainDN);	
					}
					String domainDN = (String)domainDNMap.get(domainName);
					// The comparison ignores case, so "DC=corp,DC=local" matches
					// "dc=corp,dc=local". A null naming context never matches. Root entries get
					// only DISTINGUISHED_NAME, because they carry no OU details.
					if(ouDN.equalsIgnoreCase(domainDN)){
						if(!domainVsOusDetails.containsKey(domainName)) {
							domainVsOusDetails.put(domainName, new JSONArray());
						}					
						JSONArray prevList = (JSONArray) domainVsOusDetails.get(domainName);
						JSONObject jObj = new JSONObject();
						jObj.put("DISTINGUISHED_NAME", ouDN);
						prevList.put(jObj);
					}
					// The plain DOMAIN_VS_OUS map receives every stored DN per domain, roots and
					// OUs alike, in the order the rows come back.
					if(!domainVsOus.containsKey(domainName)) {
						domainVsOus.put(domainName, new ArrayList());
					}
					ArrayList prevList = (ArrayList) domainVsOus.get(domainName);
					prevList.add(ouDN);	
				}					
			}			
			searchProfProp.put("DOMAIN_VS_OUS_DETAILS", domainVsOusDetails);
			searchProfProp.put("DOMAIN_VS_OUS", domainVsOus);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// Removing IS_FROM_SEARCH in the finally makes the forest bypass apply to a single
			// read, even when the query fails.
			try{
				if(session!=null && session.getAttribute("IS_FROM_SEARCH") != null) {
					session.removeAttribute("IS_FROM_SEARCH");
				}
			} catch(Exception ex){
				logger.log(Level.WARNING, ex.getMessage());
			}
		}
	}	
	
	/**
	 * Turns off an enabled profile when it has no domain/OU rows or no policy mappings. A profile
	 * that is already disabled is left untouched, and errors are printed only.
	 */
	public static void checkAndDisableSearchProfile(Long spId) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
			DataObject upDO = CommonUtil.getPersistence().get("ADSMSearchProfile", c);
			Row spRow = upDO.getRow("ADSMSearchProfile");
			String isEnabled = (String)spRow.get("IS_ENABLED");
			if("1".equals(isEnabled)) {
				Criteria crit = new Criteria(Column.getColumn("SSPSPDomainOUs", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);				
				DataObject obj = CommonUtil.getPersistence().get("SSPSPDomainOUs", crit);
				
				Criteria crit2 = new Criteria(Column.getColumn("SSPSearchProfileVsPolicyMapping", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);				
				DataObject obj2 = CommonUtil.getPersistence().get("SSPSearchProfileVsPolicyMapping", crit2);
				
				if(obj.isEmpty() || obj2.isEmpty()){
					spRow.set("IS_ENABLED", "0");
					upDO.updateRow(spRow);
					CommonUtil.getPersistence().update(upDO);				
				}
			}					
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs only for a profile without domain rows. It picks the first configured domain, in
	 * key-iterator order, whose IS_DEFAULT_DOMAIN is the string "true". It stores that domain's
	 * map key as the OU DN and maps the profile to the domain's policies. The break limits this to
	 * one domain.
	 */
	public static void updateDefaultSearchDomainAndPolicy(Long spId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("SSPSPDomainOUs", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);				
			DataObject obj = CommonUtil.getPersistence().get("SSPSPDomainOUs", crit);
			if(obj.isEmpty()){
				JSONObject dns = DomainHandler.getConfiguredDomains();
				Iterator dnsIterator = dns.keys();				
				while(dnsIterator.hasNext()){
					String dn = (String)dnsIterator.next();
					JSONObject p = (JSONObject)dns.get(dn);
					if(p.optString("IS_DEFAULT_DOMAIN").equals("true")) {
						String domainName = p.optString("DOMAIN_NAME");	
						DataObject addDO = CommonUtil.getPersistence().constructDataObject();
						Row r = new Row("SSPSPDomainOUs");
						r.set("SEARCH_PROFILE_ID", spId);
						r.set("DOMAIN_NAME", domainName);
						r.set("OU_DISTINGUISHED_NAME", dn);					
						addDO.addRow(r);
						CommonUtil.getPersistence().add(addDO);
						ArrayList dnList = new ArrayList();
						dnList.add(dn);
						Hashtable ret = new Hashtable();					
						ret.put(domainName, dnList);
						JSONArray policyIDs = PolicyHandler.getDomainPolicyIDs(domainName);						 
						setSearchProfilePolicyMap(spId, policyIDs);
						break;
					}
				}
			}					
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The inner join keeps only attributes that appear in ADSMTotalReports with REPORT_ID of at
	 * least 10001 and whose ATTRIB_ID lies in the inclusive range from startRange to endRange. An
	 * attribute can therefore come back once per report. Rows are deduplicated by display name,
	 * the first one winning, and msDS-ResultantPSO is dropped case-insensitively.
	 */
	public ArrayList getReportDisplayNames(Integer startRange, Integer endRange) {
		
		Connection connection = null;
		DataSet dataSet = null;
		
		ArrayList allAttList = new ArrayList();
		ArrayList uniAttName = new ArrayList();
		try {
			Table baseTable = new Table("ADSMAttributeDetails");
			Table joinTable = new Table("ADSMTotalReports");
			SelectQueryImpl sq = new SelectQueryImpl(baseTable);
			sq.addJoin(new Join(baseTable,joinTable, new String [] {"ATTRIB_ID"},new String [] {"ATTRIB_ID"},Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));	
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
			Criteria c = new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), 10001, QueryConstants.GREATER_EQUAL);
			c = c.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), startRange, QueryConstants.GREATER_EQUAL);
			c = c.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), endRange, QueryConstants.LESS_EQUAL);
			sq.setCriteria(c);						
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while(dataSet.next()) {
				String disName = (String)dataSet.getValue("ATTRIB_DISP_NAME");
				String ldapName = (String)dataSet.getValue("ATTRIB_LDAP_NAME");
				// For example, two report rows both named "Department" add one entry; the second
				// is skipped because uniAttName already holds the name.
				if(!uniAttName.contains(disName) 
						&&  !ldapName.equalsIgnoreCase("msDS-ResultantPSO")) {
					JSONObject prop = new JSONObject();				
					prop.put("ATTRIB_ID",(Integer)dataSet.getValue("ATTRIB_ID"));
					prop.put("ATTRIB_DISP_NAME",disName);
					prop.put("ATTRIB_LDAP_NAME",(String)dataSet.getValue("ATTRIB_LDAP_NAME"));
					prop.put("ATTRIB_COLUMN_NAME",(String)dataSet.getValue("ATTRIB_COLUMN_NAME"));
					prop.put("TABLE_NAME",(String)dataSet.getValue("TABLE_NAME"));
					prop.put("RELATIONAL_TYPE",(Integer)dataSet.getValue("RELATIONAL_TYPE"));
					allAttList.add(prop);			
					uniAttName.add(disName);
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The connection and data set are released in the finally, so a failure partway
			// through iteration still frees them and returns the attributes gathered so far.
			DBUtil.closeQuietly(connection, dataSet);
		}
		return allAttList;
	}			
	
	/**
	 * Lists OBJECT_CLASS of every SSPSPObjects row fetched with the profile; it returns an empty
	 * list if the fetch fails.
	 */
	public ArrayList getObjectClassValues(Long searchProfileId) {
		ArrayList list = new ArrayList();

		try {
			ArrayList tablesList = new ArrayList();
			tablesList.add("ADSMSearchProfile");
			tablesList.add("SSPSPObjects");
			
			DataObject dataObject = CommonUtil.getPersistence().get(tablesList, new Criteria(
			Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), searchProfileId, QueryConstants.EQUAL));
					
			Iterator it = dataObject.getRows("SSPSPObjects");
			while (it.hasNext()) {

				Row r = (Row) it.next();
				list.add(r.get("OBJECT_CLASS"));

			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Both no-argument variants work on profile 1. This one includes every class; the next limits
	 * the results to classes whose SSPSPObjects IS_ENABLED is 1.
	 */
	public JSONObject getSearchBoxProps() {
		return getSearchBoxProps(1L, null);
	}
	
	public JSONObject getSearchBoxPropsForEnabled() {
		Criteria enabledCriteria = new Criteria(Column.getColumn("SSPSPObjects", "IS_ENABLED"), 1, QueryConstants.EQUAL);
		return getSearchBoxProps(1L, enabledCriteria);
	}

	/**
	 * Result shape: "searchType" holds the match modes, and each class name holds {SEARCH_COLUMNS:
	 * [{attribId: displayName}, ...] in PRIORITY order, DISPLAY_NAME: resource key}. The method
	 * returns null if it fails before the object is created, and a partial object if it fails
	 * while reading rows.
	 */
	public JSONObject getSearchBoxProps(Long spId, Criteria isEnabledCriteria) {
		Connection connection = null;
		DataSet dataSet = null;
		JSONObject searchBoxProps = null;
		try {
			Criteria colCri = new Criteria(Column.getColumn("SSPSPSearchCriteria", "SEARCH_PROFILE_ID"),
					spId, QueryConstants.EQUAL);
			colCri = colCri.and(new Criteria(Column.getColumn("SSPSPSearchCriteria", "ATTRIB_LDAP_NAME"),
					"msDS-ResultantPSO", QueryConstants.NOT_EQUAL));
			if(isEnabledCriteria!=null) {
				colCri = colCri.and(isEnabledCriteria);
			}

			SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSPSearchCriteria"));
			sq.addSelectColumn(Column.getColumn("SSPSPSearchCriteria", "ATTRIB_DISP_NAME"));
			sq.addSelectColumn(Column.getColumn("SSPSPSearchCriteria", "ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("SSPSPSearchCriteria", "PRIORITY"));
			sq.addSelectColumn(Column.getColumn("SSPSPObjects", "OBJECT_CLASS"));
			sq.addSortColumn(new SortColumn(Column.getColumn("SSPSPSearchCriteria", "PRIORITY"), true));
			sq.addJoin(new Join("SSPSPSearchCriteria", "SSPSPObjects", new String[] { "OBJECT_ID" },
					new String[] { "OBJECT_ID" }, Join.LEFT_JOIN));
			sq.setCriteria(colCri);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			searchBoxProps = new JSONObject();
			searchBoxProps.put("searchType", searchType);
			while (dataSet.next()) {
				String objectClass = (String) dataSet.getValue("OBJECT_CLASS");
				JSONArray columnsList = new JSONArray();
				// Each row reuses the class's existing array and rewraps it. Rows (user, 1,
				// "Name") then (user, 2, "Mail") give [{"1":"Name"}] and then
				// [{"1":"Name"},{"2":"Mail"}] under "user".
				if (searchBoxProps.has(objectClass)) {
					columnsList = searchBoxProps.getJSONObject(objectClass).getJSONArray("SEARCH_COLUMNS");
				}
				JSONObject columnValue = new JSONObject();
				String columnID = String.valueOf(dataSet.getValue("ATTRIB_ID"));
				String columnDispName = (String) dataSet.getValue("ATTRIB_DISP_NAME");
				columnValue.put(columnID, columnDispName);
				columnsList.put(columnValue);
				JSONObject searchObjectClass = new JSONObject();
				searchObjectClass.put("SEARCH_COLUMNS", columnsList);
				// The display key is found by the class name's position in supportedObjClass,
				// relying on the two arrays staying aligned.
				searchObjectClass.put("DISPLAY_NAME", supportedObjClassDisp[Arrays.asList(supportedObjClass).indexOf(objectClass)]);
				searchBoxProps.put(objectClass, searchObjectClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeQuietly(connection, dataSet);
		}
		return searchBoxProps;
	}
	
	/**
	 * True only when the forest list is non-empty and the profile has at least one SSPSPDomainOUs
	 * row whose DOMAIN_NAME is in that list.
	 */
	private boolean isUserDomainEligible(Long spId) throws Exception {
		boolean isEligible=false;
		ArrayList forestDomains = DomainHandler.getForestDomainNames();		
		if(!forestDomains.isEmpty()) {
			SelectQueryImpl sq = new SelectQueryImpl(new Table("SSPSPDomainOUs"));
			sq.addSelectColumn(Column.getColumn("SSPSPDomainOUs", "*"));
			Criteria crit = new Criteria(Column.getColumn("SSPSPDomainOUs", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SSPSPDomainOUs", "DOMAIN_NAME"), forestDomains.toArray(new String[forestDomains.size()]), QueryConstants.IN));
			sq.setCriteria(crit);	
			DataObject obj = CommonUtil.getPersistence().get(sq);
			if(!obj.isEmpty()) {
				isEligible=true;
			}
		}
		return isEligible;		
	}
	
	/**
	 * Stores toggleTo as IS_ENABLED. Switching to "0" also clears ENABLE_OU_CHART, so the org
	 * chart cannot stay on without search; switching on leaves the chart flag unchanged.
	 */
	public static void toggleSearchProfileState(Long spId, String toggleTo) {
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMSearchProfile", crit);
			Row row = dataObj.getFirstRow("ADSMSearchProfile");
			row.set("IS_ENABLED", toggleTo);
			if(toggleTo.equalsIgnoreCase("0")) {
				row.set("ENABLE_OU_CHART", toggleTo);
			}
			dataObj.updateRow(row);
			CommonUtil.getPersistence().update(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void checkSPDomainsAvailable() {
		try {
			// The null criteria reads SSPSPDomainOUs rows of every profile, so profile 1 is
			// disabled only when no profile has any domain row at all.
			DataObject dataObj = CommonUtil.getPersistence().get("SSPSPDomainOUs", (Criteria) null);
			if(dataObj.isEmpty()) {
				toggleSearchProfileState(1L, "0");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Deletes the ADSMUserReportResult rows of one generation id through the lite persistence of
	 * the server util CommonUtil.
	 */
	public static void deleteSearchResultAudit(Long genId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMUserReportResult","REPORT_GENERATION_ID"), genId, QueryConstants.EQUAL);
			com.calvodex.adssp.server.util.CommonUtil.getPersistenceLite().delete(crit);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Boolean.valueOf is true only for "true" in any case, so "TRUE" stores "1", while "on", "1"
	 * or a missing parameter store "0". IS_ENABLED is not touched here; the caller sets it.
	 */
	public void fillSearchProfileRow(HttpServletRequest request, Row spRow) {
		Boolean enableOuChart = Boolean.valueOf(request.getParameter("ENABLE_OU_CHART"));
		Boolean hideUnmanagedUsers = Boolean.valueOf(request.getParameter("HIDE_UNMANAGED_USERS"));
		Boolean hideDisabledUsers = Boolean.valueOf(request.getParameter("HIDE_DISABLED_USERS"));
		Boolean showOnLoginPage = Boolean.valueOf(request.getParameter("SHOW_ON_LOGIN_PAGE"));
		Boolean disablePhoto = Boolean.valueOf(request.getParameter("DISABLE_PHOTO"));
		Boolean showJpegphoto = Boolean.valueOf(request.getParameter("SHOW_JPEGPHOTO"));
		Boolean showSameForestUsersOnly = Boolean.valueOf(request.getParameter("SHOW_SAME_FOREST_USERS_ONLY"));
		
		spRow.set("ENABLE_OU_CHART", enableOuChart ? "1" : "0");
		spRow.set("HIDE_UNMANAGED_USERS", hideUnmanagedUsers ? "1" : "0");
		spRow.set("HIDE_DISABLED_USERS", hideDisabledUsers ? "1" : "0");
		spRow.set("SHOW_ON_LOGIN_PAGE", showOnLoginPage ? "1" : "0");
		spRow.set("DISABLE_PHOTO", disablePhoto ? "1" : "0");
		spRow.set("SHOW_JPEGPHOTO", showJpegphoto ? "1" : "0");
		spRow.set("SHOW_SAME_FOREST_USERS_ONLY", showSameForestUsersOnly ? "1" : "0");
	}
	
	/**
	 * Order of writes: the profile row, then the domain/OU rows, then object flags and columns,
	 * and finally the policy mappings. An exception jumps to the catch and skips every later step,
	 * while the writes already done stay.
	 */
	public void setSearchProfileDetails(HttpServletRequest request) {
		Boolean isEsearchEnabled;
		JSONArray selectedPolicyIdArr;
		JSONObject domainVsOusDetails;
		try {
			domainVsOusDetails = new JSONObject(request.getParameter("DOMAIN_VS_OUS_DETAILS"));
			selectedPolicyIdArr = new JSONArray(request.getParameter("selectedPolicy"));
			isEsearchEnabled = Boolean.valueOf(request.getParameter("IS_ENABLED"));
			
			// getUserCredential is dereferenced without a null check, so this method needs a
			// logged-in credential.
			String domainName = AuthUtil.getUserCredential().getDomainName();
			if(!"ADSelfService Plus Authentication".equals(domainName)) {
				// The saved state is read from profile 1, whatever SEARCH_PROFILE_ID the request
				// carries.
				JSONObject savedSearchProfile = DirectorySearchHandler.getInstance().getSearchProfileDetails(1L);
				String isEnabled = savedSearchProfile.getString("IS_ENABLED");
				JSONObject savedDomainVsOusDetails = getAllSearchDomainsAndOus(1L);
				JSONArray savedMappedPolicy = savedSearchProfile.getJSONArray("MAPPED_POLICY");
				
				// For a user outside the fixed domain literal, policies are merged. If the saved
				// profile is enabled, saved policies absent from PolicyHandler.getPolicyIds are
				// kept; selected policies are kept only when present in that list. For example,
				// saved [1,7], listed [7,9] and selected [9,12] give [1,9].
				ArrayList policyIds = PolicyHandler.getPolicyIds();
				JSONArray finalMappedPolicy = new JSONArray();
				if("1".equals(isEnabled)) {					
					for (int i = 0; i<savedMappedPolicy.length(); i++) {						
						Long policyId = savedMappedPolicy.getLong(i);
						if(!policyIds.contains(policyId)) {
							finalMappedPolicy.put(policyId);
						}
					}					
				}				
				for (int i = 0; i<selectedPolicyIdArr.length(); i++) {
					Long policyId = selectedPolicyIdArr.getLong(i);
					if(policyIds.contains(policyId)) {
						finalMappedPolicy.put(policyId);
					}
				}								
				selectedPolicyIdArr = finalMappedPolicy;
							
				// Domains merge the same way. If the saved profile is enabled, this user's domain
				// is dropped from the saved map; otherwise the map starts empty. The submitted
				// entry for the domain is then added back only when search is being enabled.
				if("1".equals(isEnabled)) {					
					savedDomainVsOusDetails.remove(domainName);					
				} else {
					savedDomainVsOusDetails = new JSONObject();								
				}
				
				if(isEsearchEnabled && domainVsOusDetails.has(domainName)) {
					savedDomainVsOusDetails.put(domainName, domainVsOusDetails.get(domainName));					
				}
				
				domainVsOusDetails = savedDomainVsOusDetails;
				// The enabled state becomes whether any domain remains. For example, saved
				// {A:[...], B:[...]} and a user from B submitting disabled give {A:[...]}, so
				// IS_ENABLED stays "1".
				isEsearchEnabled = (savedDomainVsOusDetails.length()>0);
			}
			
			JSONObject user = new JSONObject(request.getParameter("user"));
			JSONObject contact = new JSONObject(request.getParameter("contact"));
			JSONObject group = new JSONObject(request.getParameter("group"));

			Hashtable objClass = new Hashtable();
			objClass.put("USER", user);
			objClass.put("CONTACT", contact);
			objClass.put("GROUP", group);
			
			Long spId = Long.parseLong(request.getParameter("SEARCH_PROFILE_ID"));
		
			Criteria c = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
			DataObject upDO = CommonUtil.getPersistence().get("ADSMSearchProfile", c);
			Row spRow = upDO.getRow("ADSMSearchProfile");
			
			String showJPEG = Boolean.valueOf(request.getParameter("SHOW_JPEGPHOTO")) ? "1" : "0";
			
			// When SHOW_JPEGPHOTO changes, the photo folder under product.home, or server.home if
			// that is unset, is deleted, since its files may come from the previously chosen photo
			// attribute. A failed delete is printed and the save goes on.
			if (!((String)spRow.get("SHOW_JPEGPHOTO")).equalsIgnoreCase(showJPEG)) {
				try {
					String productHome = System.getProperty("product.home");
					if (productHome == null) {
						productHome = System.getProperty("server.home");
					}
					String fileName = productHome + File.separator + "webapps" + File.separator + "adssp"	+ File.separator + "temp" + File.separator + "photos" + File.separator;
					File dir = new File(fileName);
					FileUtils.deleteDirectory(dir);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			
			// fillSearchProfileRow sets the display flags, and IS_ENABLED is written after it from
			// the possibly merged flag.
			fillSearchProfileRow(request, spRow);
			spRow.set("IS_ENABLED", isEsearchEnabled ? "1" : "0");
			upDO.updateRow(spRow);
			CommonUtil.getPersistence().update(upDO);				
					
			//Set Search Domains and OUs
			setSearchDomainsAndOus(domainVsOusDetails, spId);
			
					
			DataObject addDO = CommonUtil.getPersistence().constructDataObject();
			Set<String> keys = objClass.keySet();
			// All SSPSPObjects rows are loaded without criteria. Each class's row is then picked
			// by the OBJECT_ID sent in the request, and all changes are written back in one update
			// after the loop.
			DataObject spObjectsDO = CommonUtil.getPersistence().get("SSPSPObjects", (Criteria)null);		
			for(String key : keys) {
				JSONObject obj = (JSONObject)objClass.get(key);				
				JSONArray spDisplayColumnDetails = obj.getJSONArray("SEL_DIS_COLS_DET");
				JSONArray spSearchCriteriaDetails = obj.getJSONArray("SEL_SEA_CRIS_DET");
				String isObjEnabled = obj.getString("IS_OBJECT_ENABLED");
				Long objId = obj.getLong("OBJECT_ID");
				
				Criteria crit = new Criteria(Column.getColumn("SSPSPObjects", "OBJECT_ID"), objId, QueryConstants.EQUAL);
				Row rObj = spObjectsDO.getRow("SSPSPObjects", crit);
				rObj.set("IS_ENABLED", isObjEnabled);
				spObjectsDO.updateRow(rObj);
				
				// Columns are replaced, not merged. This class's display rows in this profile are
				// deleted first, and the new rows collect in addDO, which is added only after the
				// loop.
				Criteria delDispCrit = new Criteria(Column.getColumn("SSPSPDisplayColumn", "OBJECT_ID"), objId, QueryConstants.EQUAL);
				delDispCrit = delDispCrit.and(new Criteria(Column.getColumn("SSPSPDisplayColumn", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL));
				CommonUtil.getPersistence().delete(delDispCrit);
				for (int i = 0; i < spDisplayColumnDetails.length(); i++) {
					JSONObject spDispColDetail = spDisplayColumnDetails.getJSONObject(i);
					Row rDC = new Row("SSPSPDisplayColumn");
					rDC.set("SEARCH_PROFILE_ID", spId);
					rDC.set("OBJECT_ID", objId);
					rDC.set("ATTRIB_ID", spDispColDetail.get("ATTRIB_ID"));
					rDC.set("ATTRIB_LDAP_NAME", spDispColDetail.getString("ATTRIB_LDAP_NAME"));
					rDC.set("ATTRIB_DISP_NAME", spDispColDetail.getString("ATTRIB_DISP_NAME"));
					rDC.set("PRIORITY", spDispColDetail.getString("PRIORITY"));
					addDO.addRow(rDC);
				}		
				
				Criteria delSearchCrit = new Criteria(Column.getColumn("SSPSPSearchCriteria", "OBJECT_ID"), objId, QueryConstants.EQUAL);
				delSearchCrit = delSearchCrit.and(new Criteria(Column.getColumn("SSPSPSearchCriteria", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL));
				CommonUtil.getPersistence().delete(delSearchCrit);												
				for (int i = 0; i < spSearchCriteriaDetails.length(); i++) {
					Object entry = spSearchCriteriaDetails.get(i);								
					// Entries that are not JSON objects are skipped without a log entry.
					if(entry instanceof JSONObject) {
						JSONObject spSearchCritDetail = (JSONObject)entry;						
						String ldapName = spSearchCritDetail.getString("ATTRIB_LDAP_NAME");
						// The LDAP name is spliced verbatim into the stored filter, so only names
						// matching LDAP_ATTRIBUTE_DESCRIPTION are kept, which keeps
						// "(name=%searchString%)" well-formed. Rejected names are logged and left
						// out.
						if(!LDAP_ATTRIBUTE_DESCRIPTION.matcher(ldapName).matches()) {
							logger.log(Level.WARNING, "Ignoring search criteria with invalid LDAP attribute name: {0}", ldapName);
							continue;
						}
						Row rSC = new Row("SSPSPSearchCriteria");
						rSC.set("SEARCH_PROFILE_ID", spId);
						rSC.set("OBJECT_ID", objId);
						rSC.set("ATTRIB_ID", spSearchCritDetail.get("ATTRIB_ID"));
						rSC.set("ATTRIB_LDAP_NAME", ldapName);
						rSC.set("ATTRIB_DISP_NAME", spSearchCritDetail.get("ATTRIB_DISP_NAME"));
						rSC.set("LDAP_CRITERIA", "(" + ldapName + "=%searchString%)");
						rSC.set("PRIORITY", spSearchCritDetail.get("PRIORITY"));
						addDO.addRow(rSC);
					}
				}					
			}	
			// Object flags are updated before the new column rows are inserted, and the policy
			// mapping is written last.
			CommonUtil.getPersistence().update(spObjectsDO);
			CommonUtil.getPersistence().add(addDO);	
			
			setSearchProfilePolicyMap(spId, selectedPolicyIdArr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setSearchDomainsAndOus(JSONObject domainVsOusDetails, Long spId) {
		try {			
			// Replaces the profile's domain rows: it deletes them all and adds one row per array
			// element. Each element must be an object with DISTINGUISHED_NAME, and NAME or
			// OBJECT_GUID are ignored. An empty object leaves the profile with no domain rows. If
			// parsing fails, the delete has already run and nothing is added.
			Criteria c = new Criteria(Column.getColumn("SSPSPDomainOUs", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);
			DataObject addDO = CommonUtil.getPersistence().constructDataObject();
			Iterator<String> keys = domainVsOusDetails.keys();
			while(keys.hasNext()) {
				String domainName = keys.next();
				JSONArray ouDetails = domainVsOusDetails.getJSONArray(domainName);				
				for (int i = 0; i < ouDetails.length(); i++) {					
					Row r = new Row("SSPSPDomainOUs");
					r.set("SEARCH_PROFILE_ID", spId);
					r.set("DOMAIN_NAME", domainName);
					JSONObject obj = ouDetails.getJSONObject(i);
					r.set("OU_DISTINGUISHED_NAME", obj.getString("DISTINGUISHED_NAME"));
					addDO.addRow(r);
				}				
			}
			// All rows are added in one call after the loop.
			CommonUtil.getPersistence().add(addDO);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}		
	
	private JSONObject getAllSearchDomainsAndOus(Long spId) throws Exception {
		JSONObject domainVsOus = new JSONObject();
		Criteria crit = new Criteria(Column.getColumn("SSPSPDomainOUs", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
		Iterator it = CommonUtil.getPersistence().get("SSPSPDomainOUs", crit).getRows("SSPSPDomainOUs");
		while(it.hasNext()) {
			Row r = (Row) it.next();
			JSONObject ou = new JSONObject();
			ou.put("DISTINGUISHED_NAME", r.get("OU_DISTINGUISHED_NAME"));
			// JSONObject.append makes an array on the first DN of a domain, producing the
			// domain-to-array-of-{DISTINGUISHED_NAME} shape that setSearchDomainsAndOus reads.
			domainVsOus.append((String) r.get("DOMAIN_NAME"), ou);
		}
		return domainVsOus;
	}
	
	public static void setSearchProfilePolicyMap(Long spId, JSONArray policyIdArr) {
		try {
			Criteria c = new Criteria(Column.getColumn("SSPSearchProfileVsPolicyMapping", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
			// Mappings are replaced: existing ones are deleted, then one row per array element is
			// added, so an empty array removes every mapping for the profile.
			CommonUtil.getPersistence().delete(c);
			DataObject addDO = CommonUtil.getPersistence().constructDataObject();
			for (int i = 0; i < policyIdArr.length(); i++) {					
				Row r = new Row("SSPSearchProfileVsPolicyMapping");
				r.set("SEARCH_PROFILE_ID", spId);
				r.set("POLICY_ID", policyIdArr.get(i));
				addDO.addRow(r);
			}
			CommonUtil.getPersistence().add(addDO);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Returns every POLICY_ID mapped to the profile; the array is empty when there are none or the
	 * query fails.
	 */
	public JSONArray getSearchProfilePolicyId(Long spId) {
		JSONArray policyIdArr=new JSONArray();
		try {			
			Criteria c = new Criteria(Column.getColumn("SSPSearchProfileVsPolicyMapping", "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPSearchProfileVsPolicyMapping", c);				
			Iterator it = dataObject.getRows("SSPSearchProfileVsPolicyMapping");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				policyIdArr.put(r.get("POLICY_ID"));
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return policyIdArr;
	}	
	
	public Long getPolicySearchProfileId(Long policyId) {
		Long searchProfileId=null;
		try {			
			Criteria c = new Criteria(Column.getColumn("SSPSearchProfileVsPolicyMapping", "POLICY_ID"), policyId, QueryConstants.EQUAL);			
			DataObject dataObject = CommonUtil.getPersistence().get("SSPSearchProfileVsPolicyMapping", c);
			if(!dataObject.isEmpty()) {
				// Returns the profile id from the first mapping row for the policy; if several
				// profiles map the policy, the others are ignored. It returns null when none
				// exists or the query fails, which getSearchProfileId treats as unmapped.
				Row r = dataObject.getFirstRow("SSPSearchProfileVsPolicyMapping");
				searchProfileId = (Long)r.get("SEARCH_PROFILE_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return searchProfileId;
	}	
}
