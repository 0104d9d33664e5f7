/*
 * Turns directory objects, each given as a Properties map from attribute name to an ArrayList of
 * values, into rows of the domain tables, and queues those rows with TableUpdate under a per-run
 * key. One of the add* methods must run first: it sets the shared table name, column and attribute
 * arrays, object type and key, then registers that key with TableUpdate. addRow then maps one
 * object onto a row, choosing between delete, update of the stored row and a new row. Group
 * members go through addGroupMembersRows instead, which writes one row per member. When
 * addGroupMembers is told the sync is not ADSADSync, an inner thread runs the group search with
 * this listener, waits until TableUpdate reports the key complete, and then deregisters it.
 */
package com.calvodex.adssp.server.domain;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.TableUpdate;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.exception.NativeException;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds per-run state in instance fields that the add* setup methods overwrite, so one instance
 * serves one object kind at a time, and addRow uses whatever kind was set up last.
 */
public class DomainListener implements NativeListener {

	public static final String USER = "user";
	public static final String CUSTOM_USER="custom_user";
	public static final String GROUP = "group";
	public static final String COMPUTER = "computer";
	public static final String OU = "organizationalUnit";
	public static final String GROUP_MEMBER = "groupMember";

	/**
	 * Attribute names only; no method shown here reads this array, so it is independent of the
	 * parallel column arrays below.
	 */
	public static String[] adsADSyncObjAttribs = {
		    "objectGUID",
			"objectSID",
			"displayName",
			"distinguishedName",
			"sAMAccountName",
			"whenCreated",
			"whenChanged",
			"homeMDB",
			"msExchHomeServerName",
			"mailnickname",
			"name",
			"mail",
			"msDS-ResultantPSO",
			"primaryGroupID",
			"mobile",
			"otherMobile",
			"userAccountControl",
			"accountExpires",
			"lastLogonTimestamp",
			"isDeleted"
			};

	
	/**
	 * Collects OUs whose stored DISTINGUISHED_NAME differs from the incoming one, each as
	 * PREVIOUS_OU_PROP (old values) and CURRENT_OU_ROW. Because the field is static, every
	 * instance shares it, and each constructor replaces it with an empty list.
	 */
	public static ArrayList changedOUList=null;
	/**
	 * The user arrays are parallel by index, so column i is filled from userAttribs[i]. DN_STRING
	 * and OU_NAME both read distinguishedName, OU_NAME through StringUtil.getCanonicalName.
	 * userLen also caps the joined mobile and mail values in addRow, at the index of the same
	 * column name in userColumns.
	 */
	public static String[] userColumns = {"OBJECT_GUID","SID_STRING","DISPLAY_NAME","DN_STRING","OU_NAME","SAM_ACCOUNT_NAME","CREATION_TIME","MODIFIED_TIME","MAILBOX_STORE","MAILBOX_SERVER","MAIL_NICK_NAME","NAME","E_MAIL","PSO_RESULTANT","PRIMARY_GROUP_ID","MOBILE_NUMBER","OTHER_MOBILE","USER_ACCOUNT_CONTROL","ACCOUNT_EXPIRY_DATE","LAST_LOGON_TIMESTAMP","LAST_LOGON_TIME","DOMAIN_CONTROLLER_NAME"};
	public static String[] userAttribs={"objectGUID","objectSID","displayName","distinguishedName","distinguishedName","sAMAccountName","whenCreated","whenChanged","homeMDB","msExchHomeServerName","mailnickname","name","mail","msDS-ResultantPSO","primaryGroupID","mobile","otherMobile","userAccountControl","accountExpires","lastLogonTimestamp","lastLogon","domainControllerName"};
	public static String[] userDesc = {"Column to Store Guid","Column to Store SID","Column to Store SID Name","Column to Store Distinguished Name","Column to Store Fully Qualified Display Name","Column to Store Fully Qualified Display Name","Column to Store Fully Qualified Display Name","Column to Store Fully Qualified Display Name","Column to Store MailBox Store","Column to Store MailBox Server","Column to Store Mail Nick Name","Column to Store Full Name","Email Address of the User","Resultant PSO of the user","Column to Store PrimaryGroupId","Column to Store Mobile Number","Column to Store Other Mobile","User Account Control","Account Expires","Last Logon Time Stamp","Last Logon Time","Domain Controller of the Last Logon"};
	public static String[] userDataType = {"NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","BIGINT","BIGINT","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","INTEGER","BIGINT","BIGINT","BIGINT","NCHAR"};
	public static int[] userLen = {100,100,300,1000,1000,255,-1,-1,500,500,255,255,255,1000,50,500,500,-1,-1,-1,-1,255};
	public static boolean[] userNullable = {false,false,true,true,true,false,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true};
	
	/**
	 * Group arrays are parallel by index. groupType feeds both GROUP_TYPE and GROUP_SCOPE, and
	 * distinguishedName feeds both DN_STRING and OU_NAME.
	 */
	public static String[] groupColumns = {"OBJECT_GUID","SID_STRING","DISPLAY_NAME","DN_STRING","OU_NAME","CREATION_TIME","MODIFIED_TIME","GROUP_TYPE","GROUP_SCOPE","DESCRIPTION","E_MAIL","OBJECT_CLASS","DOMAIN_NAME"};
	public static String[] groupAttribs     = {"objectGUID","objectSID","cn","distinguishedName","distinguishedName","whenCreated","whenChanged","groupType","groupType","description","mail","objectClass","domainName"};
	public static String[] groupDesc = {"Column to Store Guid","Column to Store SID","Column to Store SID Name","Column to Store Distinguished Name","Column to Store Fully Qualified Display Name","Column to Store Fully Qualified Display Name","Column to Store Fully Qualified Display Name","Column to Store Group Type","Column to Store Group Scope","Description about the group","mail ID of the group","objClass attribute specified in AD","Domain name"};
	public static String[] groupDataType = {"NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","BIGINT","BIGINT","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR"};
	public static int[] groupLen = {100,100,255,1000,1000,-1,-1,50,50,1024,256,100,100};
	public static boolean[] groupNullable = {false,false,true,true,true,true,true,true,true,true,true,true,false};
	
	/**
	 * Computer arrays are parallel by index. LOCATION comes from canonicalName, and when that is
	 * missing addRow falls back to the distinguishedName.
	 */
	public static String[] computerColumns = {"OBJECT_GUID","DN_STRING","OU_NAME","NAME","DNS_NAME","OS","OS_VERSION","LOCATION"};
	public static String[] computerAttribs     = {"objectGUID","distinguishedName","distinguishedName","name","dNSHostName","operatingSystem","operatingSystemVersion","canonicalName"};
	public static String[] computerDesc = {"Column to Store Guid","Column to Store Distinguished Name","Column to Store Fully Qualified Display Name","Column to Store Full Name","Column to Store DNS_NAME","operatingSystem of the computer","operatingSystem version of the computer","Column to Store Location"};
	public static String[] computerDataType = {"NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR"};
	public static int[] computerLen = {100,1000,1000,255,255,255,255,1000};
	public static boolean[] computerNullable = {false,false,false,false,true,true,true,true};
		
	/**
	 * groupMembersColumns pairs with groupMembersColumnAttribs by index. FULL_NAME is last, so
	 * addGroupMembersRows stops one short of the end and fills it from name or cn.
	 */
	public static String[] groupMembersColumns = {"MEMBERS","DISPLAY_MEMBERS","GROUP_MEMBER_OBJECTGUID","FULL_NAME"};
	public static String[] groupMembersColumnAttribs = {"member","member","member","name"};
	public static String[] groupMembersAttribs = {"objectGUID","member","name","objectSID"};
	
	/**
	 * Parallel by index with ouColumns. distinguishedName feeds both DISTINGUISHED_NAME and
	 * PARENT_OU_DN, and the latter goes through OUUtil.getParentOUDN.
	 */
	public static String[] ouAttribs={"name","distinguishedName","objectGUID","canonicalName","whenCreated","whenChanged","managedBy","description","domainName","distinguishedName"};
	public static String[] ouColumns={"NAME","DISTINGUISHED_NAME","OBJECT_GUID","CANONICAL_NAME","WHEN_CREATED","WHEN_CHANGED","MANAGED_BY","DESCRIPTION","DOMAIN_NAME","PARENT_OU_DN"};
			
	/**
	 * Used by addGroupGeneral. For ADSMGroupGeneralDetails, addRow turns GROUP_TYPE and
	 * GROUP_SCOPE into message keys and stores "-" when an attribute is missing.
	 */
	public static String[] groupGenColumns = {"OBJECT_GUID","GROUP_NAME","DESCRIPTION","DISTINGUISHED_NAME","e_MAIL","GROUP_TYPE","GROUP_SCOPE","NOTES","CREATED_ON","CHANGED_ON","MANAGED_BY","SID_STRING","DOMAIN_NAME","OU_NAME","OBJECT_CLASS"};
	public static String[] groupGenAttribs = {"objectGUID","cn","description","distinguishedName","mail","groupType","groupType","info","whenCreated","whenChanged","managedBy","objectSID","domainName","distinguishedName","objectClass"};
	
	/**
	 * A smaller user mapping for addCustomUsers. E_MAIL and MOBILE_NUMBER are still built from the
	 * secondary attribute lists.
	 */
	public static String[] customUserColumns={"OBJECT_GUID","SID_STRING","DN_STRING","E_MAIL","MOBILE_NUMBER"};
	public static String[] customUserAttribs={"objectGUID","objectSID","distinguishedName","mail","mobile"};
				
	/**
	 * Bit flags tested against the parsed groupType value. Scope is checked as global, then domain
	 * local, then universal, and the first match wins.
	 */
	public static final int ADS_GROUP_TYPE_GLOBAL_GROUP = 2; // 0x2
	public static final int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP = 4; // 0x4
	public static final int ADS_GROUP_TYPE_LOCAL_GROUP = 4;  // 0x4
	public static final int ADS_GROUP_TYPE_UNIVERSAL_GROUP = 8;  // 0x8
	/**
	 * As an int this literal is the sign bit. A groupType string such as "-2147483646" parses to
	 * 0x80000002, which yields security type and global scope.
	 */
	public static final int ADS_GROUP_TYPE_SECURITY_ENABLED = 0x80000000;  // 0x80000000
	
	private String tableName = null;
	private String domainName = null;
	private String groupMemberTable="ADSMGroupMembers";
	/**
	 * TableUpdate registration key, made of the table name followed by System.currentTimeMillis().
	 * Every row this instance queues and every deRegister call uses it.
	 */
	private String key = null;
	private String type = null;
	private String[] columns = null;
	private String[] attribs = null;
	/**
	 * Only addGroupMembers sets this. addGroupMembersRows reads the source attribute for each
	 * member column from it.
	 */
	private String[] columnAttribs = null;
	/**
	 * Secondary mobile and mail attribute names, loaded by addUsers and addCustomUsers. addRow
	 * joins their values into MOBILE_NUMBER, OTHER_MOBILE and E_MAIL.
	 */
	private String[] mobAttribs=null;
	private String[] mailAttribs=null;
	private String errorMessage = null;
	/**
	 * LAST_METHOD_USED from the group sync results. In addGroupMembersRows, "usn" causes a full
	 * delete of a group's rows, and any other non-null value deletes only the "-" placeholder
	 * rows.
	 */
	private String lmUsed=null;
	/**
	 * Cursor into mobAttribs. addRow resets it to 0 for each object, MOBILE_NUMBER advances it,
	 * and OTHER_MOBILE resumes from where MOBILE_NUMBER stopped.
	 */
	private int attribLen=0;
	/**
	 * Starts true. addGroupMembers sets it to false only when given false, and in that case it
	 * starts the background search and makes addGroupMembersRows delete all stored rows of each
	 * group.
	 */
	private boolean isADSADSync=true;
	private boolean isFullSync;
	/**
	 * Passed as the login id to DomainHandler.getConfiguredValues and to the search thread.
	 */
	protected Long loginId = 1L;
	private static Logger logger = Logger.getLogger(DomainListener.class.getName());
	/**
	 * Keeps the domain name used for table names, DOMAIN_NAME defaults and lookups, plus the
	 * full-sync flag that decides whether stored rows are merged or replaced.
	 */
	public DomainListener(String domainName, boolean isFullSync)
	{
		this.domainName = domainName;
		this.isFullSync    = isFullSync;
		changedOUList=new ArrayList();
	}

	/**
	 * Changes the full-sync flag alone. This affects the stored-row lookup in addRow and the
	 * deletes in addGroupMembersRows for objects handled afterwards.
	 */
	public void setProps(boolean isFullSync)
	{
		this.isFullSync = isFullSync;
        
	}
	/**
	 * Collapses the member keys of a group into one "member" list of Properties.
	 * "member;range=0-0" is handled as removed members and deleted at once, while
	 * "member;range=1-1" and plain "member" are queued as added members. The "member" entry is
	 * replaced only when at least one added member was collected.
	 */
	public void getMemberValues(Properties prop)
	{
	
		ArrayList dbValues=new ArrayList();
		if(prop.get("member;range=0-0")!=null){
			ArrayList removedMembersList=(ArrayList)prop.get("member;range=0-0");
			fillList(dbValues,removedMembersList,"0",prop);
		}
		if(prop.get("member;range=1-1")!=null){
			ArrayList addedMembersList=(ArrayList)prop.get("member;range=1-1");
			fillList(dbValues,addedMembersList,"1",prop);
		}
		if(prop.get("member")!=null){
			ArrayList allMembersList=(ArrayList)prop.get("member");
			fillList(dbValues,allMembersList,"1",prop);
		}
		if(dbValues.size()!=0)
			prop.put("member",dbValues);
	}
	
	/**
	 * For each DN in membersList, skips nulls and any DN containing "CN=Deleted Objects,". With
	 * isDeleted "0" it resolves the member's objectGUID and deletes the row for this group and
	 * member. Otherwise it appends a Properties whose distinguishedName and cn are both the DN.
	 * Any exception stops the rest of the list and is only printed.
	 */
	public void fillList(ArrayList dbValues,ArrayList membersList,String isDeleted,Properties prop)
	{
		
		try{
			for(int i=0;i<membersList.size();i++){
				String memberDN=(String)membersList.get(i);
				if(memberDN!=null && memberDN.indexOf("CN=Deleted Objects,")==-1){
					
					if(isDeleted.equals("0")){
						Properties p=getMemberProps(domainName,memberDN);
						if(p!=null){
							// The group GUID is read from prop, so addGroupMembersRows must
							// already have normalized it before getMemberValues runs.
							String GUID = (String)((ArrayList)prop.get("objectGUID")).get(0);
							Criteria crit1 = new Criteria(new Column(tableName, "OBJECT_GUID"), GUID, QueryConstants.EQUAL);
							crit1 = crit1.and(new Criteria(new Column(tableName, "GROUP_MEMBER_OBJECTGUID"), p.getProperty("objectGUID"), QueryConstants.EQUAL));
							CommonUtil.getPersistence().delete(crit1); 
						}
					}else{
						Properties memberProps=new Properties();
						memberProps.put("distinguishedName",memberDN);
						memberProps.put("cn",memberDN);
						dbValues.add(memberProps);
					}
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
	    }
		
	}

	/**
	 * Looks the DN up in the domain user table first (cn from NAME) and then in the group table
	 * (cn from DISPLAY_NAME). An unknown DN still yields properties, with objectGUID "-" and cn
	 * equal to the DN. The method returns null only when a lookup throws.
	 */
	public Properties getMemberProps(String domainName,String distinguishedName){
		Properties memberProps=null;
        String userTableName=DomainUtil.getDomainUserTableName(domainName);
        String groupTableName=DomainUtil.getDomainGroupTableName(domainName);
		try{
			Criteria cr = new Criteria(new Column(userTableName,"DN_STRING"), distinguishedName, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get(userTableName, cr);
			if(!dataObj.isEmpty()){
				Iterator it = dataObj.getRows(userTableName);
				// Only the first matching row is used, even if several rows share the DN_STRING.
				if(it.hasNext()){
					Row r = (Row) it.next();
				    memberProps=new Properties();
					memberProps.put("objectGUID",r.get("OBJECT_GUID"));
					memberProps.put("distinguishedName",distinguishedName);
					memberProps.put("cn",r.get("NAME"));
				}	
			}else{
				Criteria cr1 = new Criteria(new Column(groupTableName,"DN_STRING"), distinguishedName, QueryConstants.EQUAL);
				DataObject dataObj1 = CommonUtil.getPersistence().get(groupTableName, cr1);
				if(!dataObj1.isEmpty()){
					Iterator it = dataObj1.getRows(groupTableName);
					if(it.hasNext()){
						Row r = (Row) it.next();
					    memberProps=new Properties();
						memberProps.put("objectGUID",r.get("OBJECT_GUID"));
						memberProps.put("distinguishedName",distinguishedName);
						memberProps.put("cn",r.get("DISPLAY_NAME"));
					}	
				}else{
					memberProps=new Properties();
					memberProps.put("objectGUID","-");
					memberProps.put("distinguishedName",distinguishedName);
					memberProps.put("cn",distinguishedName);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return memberProps;
	}
	/**
	 * Chooses the values for one column. For "member" it builds a list from each member
	 * Properties: for MEMBERS, cn plus the bracketed OU from StringUtil.getCanonicalName(dn,1), or
	 * "[ Users ]" when that is empty; for DISPLAY_MEMBERS, the cn; for GROUP_MEMBER_OBJECTGUID,
	 * the objectGUID. Any other attribute with values is returned as is. A missing DOMAIN_NAME
	 * becomes a one-item list with this domain, and any other missing attribute gives null.
	 */
	public ArrayList getDBCustomizedValues(String columnName, String ldapName, Properties prop)
	{
		ArrayList values = (ArrayList)prop.get(ldapName);
		ArrayList ret = new ArrayList();
		if(values != null && values.size() != 0)
		{
			if(ldapName.equalsIgnoreCase("member"))
			{
				for(int j=0;j<values.size();j++)
				{
					Properties p=(Properties)values.get(j);
					if(p!=null){
						String cn = p.getProperty("cn");
						if(columnName.equalsIgnoreCase("MEMBERS"))
						{
							String dn=p.getProperty("distinguishedName");
							// Entries where the OU comes back empty and cn is null add nothing to
							// MEMBERS, so that list can be shorter than the other two.
							String ouName =StringUtil.getCanonicalName(dn,1);
							if(ouName!=null && !ouName.equals(""))
								ret.add(cn+"["+ouName+"]");
							else if(cn!=null)
								ret.add(cn+"[ Users ]");
						}
						else if(columnName.equalsIgnoreCase("DISPLAY_MEMBERS"))
							ret.add(cn);
						else if(columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID")){
							String guid=p.getProperty("objectGUID");
							ret.add(guid);
						}
					}
				}
			}
			else
				ret = values;
		}
		else if(columnName.equalsIgnoreCase("DOMAIN_NAME"))
		{
			ret.add(domainName);
		}
		else
		{
			return null;		
		}
		return ret;
	}

	/**
	 * Writes the rows for one group. It first clears old rows according to the sync mode, then
	 * expands the member lists so that member k of each column lands in row k. Every row gets the
	 * group GUID and FULL_NAME, and all rows are queued under the group GUID as the table key.
	 */
	public void addGroupMembersRows(Properties prop)
	{
		ArrayList multipleTableRowList =  new ArrayList();
		Row r = null;
		String tableKey = null;
		
		ArrayList objectGUID = (ArrayList)prop.get("objectGUID");
		// Only a GUID with neither brace is wrapped and upper-cased; for example, "ab-12" becomes
		// "{AB-12}". This keeps the value matching the OBJECT_GUID stored earlier.
		if((!((String)objectGUID.get(0)).startsWith("{")) && (!((String)objectGUID.get(0)).endsWith("}")))
		{
			String guid = "{"+(String)objectGUID.get(0)+"}";
			guid 		= guid.toUpperCase();
			ArrayList resultGuid = new ArrayList();
			resultGuid.add(guid);
			prop.put("objectGUID",resultGuid);
		}
		String GUID = (String)((ArrayList)prop.get("objectGUID")).get(0);
		try{
		if(GUID!=null && !GUID.equals("") && !GUID.equals("null"))
		{
			tableKey = GUID;
			// A USN-based sync, a non-ADSADSync run or a full sync rewrites the whole member set,
			// so every stored row of the group is removed before the new rows are queued.
			if((lmUsed!=null && lmUsed.equalsIgnoreCase("usn")) || (!isADSADSync) || (isFullSync))
			{
			Criteria crit1 = new Criteria(new Column(tableName, "OBJECT_GUID"),GUID,QueryConstants.EQUAL); 
			CommonUtil.getPersistence().delete(crit1);
			}
		
			// Other incremental syncs keep existing member rows and remove only the "-"
			// placeholder, because real members may now exist.
			if((lmUsed!=null) && !lmUsed.equalsIgnoreCase("usn") && !isFullSync)
			{
				Criteria crit2 = new Criteria(new Column(tableName, "OBJECT_GUID"),GUID,QueryConstants.EQUAL);
				crit2 = crit2.and(new Criteria(new Column(tableName, "GROUP_MEMBER_OBJECTGUID"), "-", QueryConstants.EQUAL));
				CommonUtil.getPersistence().delete(crit2); 
			}
		
		// Must run before the column loop, because getDBCustomizedValues expects the "member"
		// entry to hold Properties rather than DN strings.
		if(isADSADSync){
			getMemberValues(prop);
		}
		// Stops one short of the end so FULL_NAME, the last column, is filled separately from name
		// or cn.
		for(int i=0;i<(columns.length-1);i++)
		{
			ArrayList list = (ArrayList)prop.get(columnAttribs[i]);
			list = getDBCustomizedValues(columns[i], columnAttribs[i], prop);
			if(list != null && !list.isEmpty())
			{
				//These lines of code is for Multiple Rows when having multiple values
				for(int k = 0; k < list.size(); k++)
				{
					String value = (String) list.get(k);
					Row r1 = null;
					// Row k is created the first time any column has a k-th value and reused by
					// the later columns. With two members, row 0 and row 1 each collect MEMBERS,
					// DISPLAY_MEMBERS and GROUP_MEMBER_OBJECTGUID.
					if(multipleTableRowList.size() > k)
					{
						r1 = (Row)multipleTableRowList.get(k);
					}
					else
					{
						r1 = new Row(tableName);
						multipleTableRowList.add(k, r1);
					}
					r1.set(columns[i],value);
					r1.set("OBJECT_GUID", GUID);
					if(prop.get("name")!=null)
						r1.set("FULL_NAME", ((ArrayList)prop.get("name")).get(0));
					else if(prop.get("cn")!=null)
						r1.set("FULL_NAME", ((ArrayList)prop.get("cn")).get(0));
					else
						r1.set("FULL_NAME", "-");
				}
			}
			else
			{
				// Only a group with no stored rows gets a placeholder row
				Criteria crit = new Criteria(new Column(tableName,"OBJECT_GUID"), GUID, QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get(tableName,crit);
				// A placeholder is made only when the table holds nothing for this GUID, so a
				// group with no members still keeps one row with "-" values.
				if(dataObj.isEmpty())
				{
					if(r == null)
					{
						r = new Row(tableName);
					}
					r.set(columns[i], "-");
				}
			}
		}
		if(r!=null){
			
			r.set("OBJECT_GUID", GUID); 
			if(prop.get("name")!=null)
				r.set("FULL_NAME", ((ArrayList)prop.get("name")).get(0));
			else if(prop.get("cn")!=null)
				r.set("FULL_NAME", ((ArrayList)prop.get("cn")).get(0));
			else
				r.set("FULL_NAME", "-");
			
			// The placeholder row is queued before the member rows, under the same GUID table key.
			TableUpdate.getInstance().add(key, tableKey, r);
		}
		for(int k = 0; k < multipleTableRowList.size(); k++)
		{
			TableUpdate.getInstance().add(key, tableKey, (Row)multipleTableRowList.get(k));
		}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first stored row with this OBJECT_GUID, or null when there is none or the query
	 * fails. addRow treats null as a new object.
	 */
	public Row isNewRow(String tableName, String objectGUID)
	{
		Row r = null;
		try
		{
			Column col = Column.getColumn(tableName, "OBJECT_GUID");
			Criteria crit = new Criteria(col, objectGUID, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName,crit);
			if(!dataObj.isEmpty())
			{
			   r = dataObj.getFirstRow(tableName);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * Maps one object onto a row of the current table. ADSMGroupMembers objects are handed to
	 * addGroupMembersRows unless they carry isDeleted. Otherwise the GUID is normalized, a deleted
	 * object's row is removed, and in incremental mode the stored row is reused. Each column is
	 * then filled from its attribute, and the row is queued with TableUpdate.
	 */
	public void addRow(Properties prop)
	{
		try{
			Row r = new Row(tableName);
			String matchValue="";
			if(tableName.equals("ADSMGroupMembers"))
			{
				if(prop.get("isDeleted")==null)
					addGroupMembersRows(prop);
				return;
			}
		
			String tableKey = null;    
			ArrayList objectGUID = (ArrayList)prop.get("objectGUID");	
			// OU GUIDs are left exactly as received. For other tables, a GUID with neither brace
			// is wrapped and upper-cased.
			if((!tableName.equals("ADSMOUDetails")) && (!((String)objectGUID.get(0)).startsWith("{")) && (!((String)objectGUID.get(0)).endsWith("}")))
			{
				String guid = "{"+(String)objectGUID.get(0)+"}";
				guid 		= guid.toUpperCase();
				ArrayList resultGuid = new ArrayList();
				resultGuid.add(guid);
				prop.put("objectGUID",resultGuid);
			}
			String GUID = (String)((ArrayList)prop.get("objectGUID")).get(0);
		  
			// Resets the mobile cursor for each object, so joining starts again at the first
			// secondary mobile attribute.
			attribLen=0;
			if(GUID!=null && !GUID.equals("") && !GUID.equals("null"))
			{
				ArrayList isDeletedList=(ArrayList)prop.get("isDeleted");
				// isDeleted "1" removes the stored row with this GUID and returns without queuing
				// anything, so the row is not recreated.
				if(isDeletedList!= null && isDeletedList.size()!=0 && ((String)isDeletedList.get(0)).equals("1"))
				{
					DataObject dataObj = CommonUtil.getPersistence().get(tableName,(Criteria)null);
					dataObj.deleteRows(tableName,new Criteria( Column.getColumn(tableName, "OBJECT_GUID"),GUID,QueryConstants.EQUAL  ));
					CommonUtil.getPersistence().update(dataObj);
					logger.log(Level.INFO, "DeleteRow-"+GUID);
					return;
				}
				boolean isNewRow=true;
				// A full sync never reads stored rows, so every object starts from an empty Row.
				// In incremental mode the stored row is updated in place, and columns whose
				// attribute is absent keep their old values.
				if(!isFullSync)
				{
					Row r1=isNewRow(tableName,GUID);
					if(r1!=null)
					{
						isNewRow=false;
						r=r1;
						if(tableName.equalsIgnoreCase("ADSMOUDetails"))
						{
							// The old OU values are copied into a separate Properties here, before
							// the column loop overwrites this row. CURRENT_OU_ROW is the same Row
							// object, so it ends up holding the new values.
							if(!((String)r.get("DISTINGUISHED_NAME")).equals((String)((ArrayList)prop.get("distinguishedName")).get(0)))
							{
								Properties changedOUProp=new Properties();
								Properties previousOUProp=new Properties();
								previousOUProp.put("OBJECT_GUID",r1.get("OBJECT_GUID"));
								previousOUProp.put("DISTINGUISHED_NAME",r1.get("DISTINGUISHED_NAME"));
								previousOUProp.put("CANONICAL_NAME",r1.get("CANONICAL_NAME"));
								previousOUProp.put("NAME",r1.get("NAME"));
								changedOUProp.put("PREVIOUS_OU_PROP",previousOUProp);
								changedOUProp.put("CURRENT_OU_ROW",r);
								changedOUList.add(changedOUProp);
							}
						}
					}
				}
				for(int i=0;i<columns.length;i++)
				{
					ArrayList list = (ArrayList)prop.get(attribs[i]);
					// Accepts the attribute under either spelling, objectSID or objectSid.
					if(attribs[i].equals("objectSID")&&list==null)
					{
						list=(ArrayList)prop.get("objectSid");
					}
					// A group with name but no cn takes its display or group name from name.
					if(type!=null && (type.equalsIgnoreCase(GROUP)) && (columns[i].equals("DISPLAY_NAME") || columns[i].equals("GROUP_NAME")) && prop.get("cn")== null && prop.get("name")!= null)
					{
						list=(ArrayList)prop.get("name");
					}
					// On a stored row, an absent attribute leaves the column untouched. The
					// exceptions are E_MAIL, MOBILE_NUMBER, CANONICAL_NAME and LOCATION, which are
					// always recomputed from other attributes.
					if(list == null && !isNewRow && !columns[i].equals("E_MAIL")&& !columns[i].equals("MOBILE_NUMBER") && !columns[i].equals("CANONICAL_NAME") && !columns[i].equals("LOCATION"))
					{
						continue;
					}
					// Missing values get defaults: 0 for time and expiry columns, this domain for
					// DOMAIN_NAME, a name derived from the DN for OU CANONICAL_NAME and computer
					// LOCATION, and "-" for other group general columns. Columns in other tables
					// that match none of these stay unset.
					if((list==null || list.size()==0) && !columns[i].equals("E_MAIL") && !columns[i].equals("MOBILE_NUMBER"))
					{
						if(columns[i].equals("CREATION_TIME") || columns[i].equals("MODIFIED_TIME") || columns[i].equals("CREATED_ON") || columns[i].equals("CHANGED_ON") || columns[i].startsWith("LAST_LOGON_TIME") || columns[i].equalsIgnoreCase("ACCOUNT_EXPIRY_DATE"))
						{
							r.set(columns[i],new Long(0));
						}
						else if(columns[i].equals("DOMAIN_NAME"))
						{
							r.set(columns[i],domainName);
						}
						else if(type.equalsIgnoreCase(OU) && columns[i].equals("CANONICAL_NAME")&& prop.get("distinguishedName")!=null)
						{
							String dn=(String)((ArrayList)prop.get("distinguishedName")).get(0);
							r.set(columns[i],StringUtil.getCanonicalName(dn,0));
						}
						else if(type.equalsIgnoreCase(COMPUTER) && columns[i].equals("LOCATION")&& prop.get("distinguishedName")!=null)
						{
							String dn=(String)((ArrayList)prop.get("distinguishedName")).get(0);
							r.set(columns[i],StringUtil.getCanonicalName(dn,1));
						}
						else if(columns[i].equals("WHEN_CREATED")|| columns[i].equals("WHEN_CHANGED"))
						{
							r.set(columns[i],new Long(0));
						}
						else if(tableName.equals("ADSMGroupGeneralDetails"))
						{
							r.set(columns[i],"-");   
						}
					}
					else 
					{
						// E_MAIL and MOBILE_NUMBER reach here even without their own attribute,
						// because they are built from the secondary attribute lists.
						if((list!=null && list.size()!=0) || columns[i].equals("E_MAIL") || columns[i].equals("MOBILE_NUMBER") ){
							if(columns[i].equals("MOBILE_NUMBER") || columns[i].equals ("OTHER_MOBILE"))
							{
								String value="";
								if(mobAttribs!=null){
									// Joins secondary mobile attributes with commas, starting at
									// attribLen and stopping at the first one that would push the
									// total past the column length (500). For mobAttribs [mobile,
									// otherMobile] with mobile ["111"," 222 "], the value becomes
									// "111,222", and attribLen moves past mobile.
									for(int j=attribLen;j<mobAttribs.length;j++)
									{
										String mobStr=""; 
										ArrayList mobList = (ArrayList)prop.get(mobAttribs[j]);
										if(mobList==null)
										{
											// A missing attribute still advances the cursor, so
											// OTHER_MOBILE does not retry it.
											attribLen+=1;
										}
										else{
											for(int k=0;k<mobList.size();k++)
											{
												String attrVal=mobList.get(k).toString().trim();
												if((!value.equals("") || !mobStr.equals("")) && !attrVal.equals("")) 
												{
													mobStr+=",";
												}
												mobStr+=attrVal;
											}
											if((value.length()+mobStr.length())>userLen[Arrays.asList(userColumns).indexOf(columns[i])])
											{
												// The break leaves attribLen on the attribute that
												// did not fit, so OTHER_MOBILE can start with it.
												break;						  		
											}	
											value+=mobStr;
											attribLen+=1;
										}
									}
									// An empty result is stored as "-" rather than left unset.
									if(value.equals(""))
									{
										value="-";
									}
									r.set(columns[i], value);
								}
							}
							else if((type.equalsIgnoreCase(USER) || type.equalsIgnoreCase(CUSTOM_USER)) && columns[i].equals("E_MAIL"))
							{
								String value="";
								 
								if(mailAttribs!=null){
									// Works like the mobile join, but always scans every mail
									// attribute from the start. It stops at the first one that
									// would exceed the 255-character E_MAIL length, and stores "-"
									// when nothing was joined.
									for(int j=0;j<mailAttribs.length;j++)
									{
										String mailStr="";
										ArrayList mailList = (ArrayList)prop.get(mailAttribs[j]);
									    
										if(mailList!=null)
										{
											for(int k=0;k<mailList.size();k++)
											{
												String attrVal=mailList.get(k).toString().trim();
											  	
												if((!value.equals("") || !mailStr.equals("")) && !attrVal.equals("")) //NO I18N
												{
													mailStr+=",";
												}
												mailStr+=attrVal;
											}
										  	
											if((value.length()+mailStr.length())>userLen[Arrays.asList(userColumns).indexOf(columns[i])])
											{
												break;						  		
											}	
											value+=mailStr;
										}
									}
									 
									if(value.equals(""))
									{
										value="-";
									}
									r.set(columns[i], value);
								}
							} 
							else if(list!=null && list.size()!=0){
								if(columns[i].equals("CREATION_TIME") || columns[i].equals("MODIFIED_TIME") || columns[i].equals("CREATED_ON") || columns[i].equals("CHANGED_ON") || columns[i].startsWith("LAST_LOGON_TIME") || columns[i].equalsIgnoreCase("ACCOUNT_EXPIRY_DATE"))
								{
									// Time columns use the last value. getLong falls back to the
									// current time when the text is not a number.
									Long time=getLong((String)list.get(list.size()-1));	
									// An expiry at or above this literal bound is stored as 0.
									if(columns[i].equalsIgnoreCase("ACCOUNT_EXPIRY_DATE") && time>= 5223372036854775807L){
										time=new Long(0);
									}
									r.set(columns[i],time);
								}
								else if(columns[i].equals("OU_NAME"))
								{
									String dn=(String)list.get(list.size()-1);
									r.set(columns[i],StringUtil.getCanonicalName(dn,1));
								}
								else if(columns[i].equals("OBJECT_CLASS"))
								{
									String objClass=(String)list.get(list.size()-1);
									r.set(columns[i],objClass);
								}
								else if(columns[i].equals("LOCATION"))
								{ 
									// Drops the last segment of the canonical name; for example,
									// "ex.com/Sales/PC1" becomes "ex.com/Sales". A name without
									// "/" is kept whole.
									String canonicalName=(String)list.get(0);
									if(canonicalName!=null&&canonicalName.lastIndexOf("/")!=-1)
										canonicalName=canonicalName.substring(0,canonicalName.lastIndexOf("/"));
									r.set(columns[i],canonicalName);
								}
								else if(columns[i].equalsIgnoreCase("USER_ACCOUNT_CONTROL"))
								{
									// Only the first value is parsed. Text that is not an int
									// throws, which abandons the whole row at the catch below.
									Integer obj = new Integer((String)list.get(0));
									int val=obj.intValue();
									r.set(columns[i], new Integer(val));
								}
								else if(tableName.equals("ADSMGroupGeneralDetails") && columns[i].equalsIgnoreCase("GROUP_TYPE"))
								{
									String bitwtype =(String)list.get(0);
									int bitopt = Integer.parseInt(bitwtype);	
									// Any groupType with the sign bit set is labeled security, and
									// all others distribution. The stored values are message keys
									// rather than display text.
									if(((bitopt)&(ADS_GROUP_TYPE_SECURITY_ENABLED) )==ADS_GROUP_TYPE_SECURITY_ENABLED)
									{
										r.set(columns[i], "adssp.common.text.security");
									}
									else
									{	
										r.set(columns[i], "adssp.reports.adreport.status.distribution");
									}	
								}
								else if(tableName.equals("ADSMGroupGeneralDetails") && columns[i].equalsIgnoreCase("GROUP_SCOPE"))
								{
									String bitws =(String)list.get(0);
									int bitops = Integer.parseInt(bitws);	
									// A value with none of the three scope bits leaves GROUP_SCOPE
									// unset.
									if(((bitops)&(ADS_GROUP_TYPE_GLOBAL_GROUP) )==ADS_GROUP_TYPE_GLOBAL_GROUP ){
										r.set(columns[i], "adssp.reports.adreport.status.global");
									}		
									else if(((bitops)&(ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP ))==ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP ){
										r.set(columns[i], "adssp.reports.adreport.status.domainLocal");
									}	
									else if(((bitops)&(ADS_GROUP_TYPE_UNIVERSAL_GROUP))==ADS_GROUP_TYPE_UNIVERSAL_GROUP ){
										r.set(columns[i], "adssp.reports.adreport.status.universal");
									}								
								}
								else if(tableName.equals("ADSMOUDetails") && columns[i].equalsIgnoreCase("PARENT_OU_DN"))
								{
									r.set(columns[i],OUUtil.getParentOUDN((String)list.get(0)));
								} 
								else{
									r.set(columns[i],(String)list.get(0));
									// The table key comes from the OBJECT_GUID column only when
									// that column goes through this generic branch. Otherwise it
									// stays null when the row is queued.
									if(columns[i].equals("OBJECT_GUID"))
									{
										tableKey = (String)list.get(0);
									}
								}
							}
						}
					}
				}
				// Queues the finished row under the run key. TableUpdate keeps every row added
				// under that key.
				TableUpdate.getInstance().add(key, tableKey, r);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets the instance up for the domain user table with the full user mapping, loads the
	 * secondary MOBILE and MAIL attribute names into arrays, and registers a fresh key. The key is
	 * returned even if setup fails part way.
	 */
	public String addUsers()
	{
		try{
			tableName = DomainUtil.getDomainUserTableName(this.domainName);
			key = tableName+Long.toString(System.currentTimeMillis());
			columns = userColumns;
			attribs = userAttribs;
			type = DomainListener.USER;
			
			ArrayList mobileAttr=SecondaryAttributesHandler.getAttributes(domainName,"MOBILE");
			String[] mobAttribs=new String[mobileAttr.size()];
			for(int i=0;i<mobileAttr.size();i++)
			{
				mobAttribs[i]=(String)mobileAttr.get(i);
			}
			this.mobAttribs=mobAttribs;
			
			ArrayList mailAttr=SecondaryAttributesHandler.getAttributes(domainName,"MAIL");
			String[] mailAttribs=new String[mailAttr.size()];
			for(int i=0;i<mailAttr.size();i++)
			{
				mailAttribs[i]=(String)mailAttr.get(i);
			}
			this.mailAttribs=mailAttribs;
			logger.log(Level.INFO, "Domain Sync Adding users for the domain "+domainName+" started...............");
			/*
			 * To register for the updates of data objects..
			 */
			TableUpdate.getInstance().registerForUpdation(this.tableName, key);
		
	    }catch(Exception e)
		{
			e.printStackTrace();
		}
		return key;
	}
	/**
	 * Same as addUsers, but with the custom user columns and type CUSTOM_USER, which addRow still
	 * treats as a user for the mail join.
	 */
	public String addCustomUsers()
	{
		try{
			tableName = DomainUtil.getDomainUserTableName(this.domainName);
			key = tableName+Long.toString(System.currentTimeMillis());
			columns = customUserColumns;
			attribs = customUserAttribs;
			type = DomainListener.CUSTOM_USER;
			
			ArrayList mobileAttr=SecondaryAttributesHandler.getAttributes(domainName,"MOBILE");
			String[] mobAttribs=new String[mobileAttr.size()];
			for(int i=0;i<mobileAttr.size();i++)
			{
				mobAttribs[i]=(String)mobileAttr.get(i);
			}
			this.mobAttribs=mobAttribs;
			
			ArrayList mailAttr=SecondaryAttributesHandler.getAttributes(domainName,"MAIL");
			String[] mailAttribs=new String[mailAttr.size()];
			for(int i=0;i<mailAttr.size();i++)
			{
				mailAttribs[i]=(String)mailAttr.get(i);
			}
			this.mailAttribs=mailAttribs;
			logger.log(Level.INFO, "Domain Sync Adding Custom_users for the domain "+domainName+" started...............");
			/*
			 * To register for the updates of data objects..
			 */
			TableUpdate.getInstance().registerForUpdation(this.tableName, key);
		
	    }catch(Exception e)
		{
			e.printStackTrace();
		}
		return key;
	}
	
	/**
	 * Switches the instance to the domain computer table and the computer mapping, then registers
	 * a new key. The mobile and mail arrays are left as they were.
	 */
	public String addComputers()
	{
	
		try{
			tableName = DomainUtil.getDomainComputerTableName(this.domainName);
			key = tableName+Long.toString(System.currentTimeMillis());
			columns = computerColumns;
			attribs = computerAttribs;
			type = DomainListener.COMPUTER;
			logger.log(Level.INFO, "Domain Sync Adding computers for the domain "+domainName+" started...............");
			/*
			 * To register for the updates of data objects..
			 */
			TableUpdate.getInstance().registerForUpdation(this.tableName, key);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return key;
	}

	
	/**
	 * OUs of every domain share the ADSMOUDetails table. The DOMAIN_NAME column, filled from
	 * domainName or from this listener's domain, tells them apart.
	 */
	public String addOUs()
	{
	
		try
		{
			tableName = "ADSMOUDetails";
			key = tableName+Long.toString(System.currentTimeMillis());
			columns = ouColumns;
			attribs =ouAttribs;
			type = DomainListener.OU;
			logger.log(Level.INFO, "Domain Sync Adding OUs for the domain "+domainName+" started...............");
			/*
			 * To register for the updates of data objects..
			 */
			TableUpdate.getInstance().registerForUpdation(this.tableName, key);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return key;
	}
	
	/**
	 * Builds a table definition for the given domain's computer table: one column per
	 * computerColumns entry, lengths set only where they are not -1, and OBJECT_GUID as the
	 * primary key. It then creates the table and calls DomainOperations.addComputers for that
	 * domain. The tableName field is overwritten along the way.
	 */
	public void addDomainComputerTable(String domainName)
	{
		
		try{
			tableName = DomainUtil.getDomainComputerTableName(domainName);	
			
			String computerDesc[] = {"Column to Store Guid","Column to Store Distinguished Name","Column to Store Fully Qualified Display Name","Column to Store Full Name","Column to Store DNS_NAME","operatingSystem of the computer","operatingSystem version of the computer","Column to Store Location"};
			String computerDataType[] = {"NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR","NCHAR"};
			int computerLen[] = {100,1000,1000,255,255,255,255,1000};
			boolean computerNullable[] = {false,false,false,false,true,true,true,true};
			
		
			TableDefinition tableDef = new TableDefinition();
			tableDef.setTableName(tableName);
			for(int i=0;i<DomainListener.computerColumns.length;i++)
			{
			   ColumnDefinition coldef= new ColumnDefinition();		   
			   coldef.setColumnName(DomainListener.computerColumns[i]);
			   coldef.setDescription(computerDesc[i]);
			   coldef.setDataType(computerDataType[i]);
			   if(computerLen[i]!=-1)
			   {
			    	 coldef.setMaxLength(computerLen[i]);
			   }
			   // BIGINT columns default to 0, but every computer column here is NCHAR, so none
			   // gets a default.
			   if(computerDataType[i]=="BIGINT" )
			   {
			   	   coldef.setDefaultValue(0l);
			   }
			   coldef.setNullable(computerNullable[i]);
			   tableDef.addColumnDefinition(coldef);
			}
			PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
			pkDef.setName(tableName+"_PK");
			pkDef.addColumnName("OBJECT_GUID");
			pkDef.setTableName(tableName);
			tableDef.setPrimaryKey(pkDef);
			CommonUtil.getPersistence().createTable("adssp", tableDef);	
			DomainOperations.addComputers(domainName, 1L, true);
		}catch(Exception e)
		{
			e.printStackTrace();
	    }
	}
	/**
	 * Points the instance at ADSMGroupGeneralDetails with the group general mapping and type
	 * GROUP, which turns on the group type and scope labels in addRow.
	 */
	public String addGroupGeneral()
	{
		try{
			tableName="ADSMGroupGeneralDetails";
			key=tableName+Long.toString(System.currentTimeMillis());
			columns=groupGenColumns;
			attribs=groupGenAttribs;
			type=DomainListener.GROUP;
			logger.log(Level.INFO, "Domain Sync Adding groupGeneral for the domain "+domainName+" started...............");
			/*
			 * To register for the updates of data objects..
			 */
			TableUpdate.getInstance().registerForUpdation(this.tableName, key);
	    }catch(Exception e)
		{
			e.printStackTrace();
		}
		return key;
	}
	
	/**
	 * Uses the per-domain group table with groupColumns. Type GROUP also lets DISPLAY_NAME fall
	 * back to name when cn is missing.
	 */
	public String addGroups()
	{
		
		try{
			tableName = DomainUtil.getDomainGroupTableName(this.domainName);
			key = tableName+Long.toString(System.currentTimeMillis());
			columns = groupColumns;
			attribs = groupAttribs;
			type = DomainListener.GROUP;
			logger.log(Level.INFO, "Domain Sync Adding groups for the domain "+domainName+" started...............");
		
			/*
			 * To register for the updates of data objects..
			 */
			TableUpdate.getInstance().registerForUpdation(this.tableName, key);
	    }catch(Exception e)
		{
			e.printStackTrace();
		}
		return key;
	}
	
	/**
	 * Sets up the group member table and registers the key, then reads LAST_METHOD_USED for groups
	 * under the default naming context. With isADSADSync false it also starts the background group
	 * search and returns the key without waiting for it.
	 */
	public String addGroupMembers(boolean isADSADSync)
	{
		try{
			tableName = this.groupMemberTable;
			key = tableName+Long.toString(System.currentTimeMillis());
			columns = groupMembersColumns;
			columnAttribs = groupMembersColumnAttribs;
			attribs = groupMembersAttribs;
			type = DomainListener.GROUP_MEMBER;
			logger.log(Level.INFO, "Domain Sync Adding groupsMembers for the domain "+domainName+" started...............");
			/*
			 * To register for the updates of data objects..
			 */
			TableUpdate.getInstance().registerForUpdation(this.tableName, key);
			Hashtable syncResults = new Hashtable();
			Properties domainDetails = DomainHandler.getConfiguredValues(this.domainName,this.loginId);
			String dN = (String)domainDetails.get("DEFAULT_NAMING_CONTEXT");
			syncResults = DomainOperations.getADSyncResults(DomainListener.GROUP,dN);
			lmUsed=(String)syncResults.get("LAST_METHOD_USED");
			if(!isADSADSync)
			{
			// Set before the thread starts, so that addGroupMembersRows sees the non-ADSADSync
			// mode and replaces each group's rows.
			this.isADSADSync=isADSADSync;
			String searchString = "(&(objectCategory=Group)(objectClass=group))"; //No I18N
			DomainListener.Action action=new Action(this.domainName,searchString,this.loginId,this);
			action.start();
			}
	    }catch(Exception e)
		{
	    	e.printStackTrace();
		}
		return key;		
	}
	
	/**
	 * Parses the text as a Long, and returns the current time in milliseconds when parsing fails.
	 */
	private Long getLong(String s)
	{
		Long t = System.currentTimeMillis();
		try
		{
		t = new Long(s);
		}catch(Exception e)
		{
			e.printStackTrace();	
		}
		
		return t;
	}
		
	/**
	 * Runs the directory search off the calling thread. It reads the outer type, key and tableName
	 * when it runs, so the setup fields must not be switched while it is active.
	 */
	private class Action extends Thread{
		private String searchString = null;
		private Long loginId = null;		
		private String domainName = null;
		
		private NativeListener listener = null;
		
		public Action(String domainName,String searchString,Long loginId,NativeListener listener)
		{
			this.domainName = domainName;
			this.searchString = searchString;
			this.loginId = loginId;
			this.listener = listener;
		}
		public void run()
		{
			try{
				Properties domainDetails = DomainHandler.getConfiguredValues(this.domainName,this.loginId);
				domainDetails.put("NEED_DN","true");
				// Group member searches use the overload that takes the domain name and login id.
				// Other types pass the configured domain details, with NEED_DN set to "true".
				if(type.equalsIgnoreCase(GROUP_MEMBER))
				{
					ADHandler.getObjects(this.domainName,loginId,domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"),getAttributeList(searchString),searchString,listener);
				}
				else
				{
					ADHandler.getObjects(domainDetails,domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"),getAttributeList(searchString),searchString,listener);
				}
	    	}catch(NativeException e)
	    	{
	    		// Saves the error for getErrorMessage and deregisters the key at once. The finally
	    		// block still waits and deregisters again.
	    		errorMessage = e.getExceptionMsg();
	    		e.printStackTrace();
	    		TableUpdate.getInstance().deRegister(key,tableName);
	    	}catch(Exception e)
	    	{
	    		errorMessage = e.getMessage();
	    		e.printStackTrace();
	    		TableUpdate.getInstance().deRegister(key,tableName);
	    	}finally{
	    		// Blocks until TableUpdate reports the key complete, then deregisters it. The
	    		// filter string only decides which completion message is logged.
	    		waitForCompletion();
	    		TableUpdate.getInstance().deRegister(key,tableName);
	    		if(searchString.equalsIgnoreCase("(&(objectCategory=person)(objectClass=user))"))
	    		{
	    			logger.log(Level.INFO, "Domain Sync Adding Users for the domain "+domainName+" completed...............");
	    		}
	    		else if(searchString.equalsIgnoreCase("(&(objectCategory=Group)(objectClass=group))"))
	    		{
	    			logger.log(Level.INFO, "Domain Sync Adding GroupMembers for the domain "+domainName+" completed...............");
	    		}
	    		else if(searchString.equalsIgnoreCase("(&(objectCategory=computer)(objectClass=computer))"))
	    		{
	    			logger.log(Level.INFO, "Domain Sync Adding Computers for the domain "+domainName+" completed...............");
	    		}
			}
		}
	}
			
	
	/**
	 * Builds the attribute list for a search without duplicates, so userAttribs' two
	 * distinguishedName entries are requested once. For a filter containing "(objectClass=user)",
	 * mobile and otherMobile are replaced by the secondary MOBILE attributes, and mail by the
	 * secondary MAIL attributes.
	 */
	private ArrayList getAttributeList(String searchString){
		ArrayList list = new ArrayList();
		for(int i=0;i<attribs.length;i++)
		{
			if(!list.contains(attribs[i]))
			{
				if(searchString.indexOf("(objectClass=user)")!=-1 && ((attribs[i].equals("mobile"))|| (attribs[i].equals("otherMobile"))))
				{
					ArrayList mobileAttr=SecondaryAttributesHandler.getAttributes(domainName,"MOBILE");
					for(int j=0;j<mobileAttr.size();j++)
					{
						if(!list.contains((String)mobileAttr.get(j)))
						{
							list.add((String)mobileAttr.get(j));	 
						}
					}
				}
				else if(searchString.indexOf("(objectClass=user)")!=-1 && attribs[i].equals("mail") )
				{
					ArrayList mailAttr=SecondaryAttributesHandler.getAttributes(domainName,"MAIL");
					
					for(int j=0;j<mailAttr.size();j++)
					{
						if(!list.contains((String)mailAttr.get(j)))
						{
							list.add((String)mailAttr.get(j));	 
						}
					}
				}
				else{
					list.add(attribs[i]);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Always returns false; completion is tracked through TableUpdate.isCompleted with the run key
	 * instead.
	 */
	public boolean isCompleted()
	{
		return false;
	}
	
	/**
	 * Ends the TableUpdate registration for the current key and table. Call it only after the last
	 * row has been added.
	 */
	public void deRegister()
	{
		TableUpdate.getInstance().deRegister(key,tableName);
	}
	
	/**
	 * Polls TableUpdate every 100 ms until the current key is complete. An interrupt is printed
	 * and polling continues, so this returns only once TableUpdate reports completion.
	 */
	public void waitForCompletion()
	{
		while(!TableUpdate.getInstance().isCompleted(key))
		{
			try
			{
				Thread.sleep(100);
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Holds the message from the last failed background search, or null when no search has failed.
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}
	/**
	 * Always returns null, whatever the domain and group DN.
	 */
	public String getPrimaryGroupToken(String domainName,String groupDn)
	{
		return null;
	}
}
