/*
 * Holds the constants and lookups used by user provisioning: Active Directory group-type and
 * account-control bit flags, attribute-name arrays grouped by tab with index-aligned default-value
 * arrays, and static helpers. Some helpers query the persistence layer: attribute details, the
 * per-domain user and group tables, and the countries list. Others scan in-memory lists of group
 * JSON objects, matching on distinguishedName, name or the RID taken from objectSID. Most database
 * helpers run their query inside a try block that prints the stack trace and returns a fallback
 * such as 0, null or an empty collection. A static initializer copies the drive and session arrays
 * into lists once, at class load.
 */
package com.calvodex.adssp.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class UserMgmtUtil
{

	public static final int	ADS_GROUP_TYPE_GLOBAL_GROUP				= 0x00000002;

	public static final int	ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP		= 0x00000004;

	public static final int	ADS_GROUP_TYPE_LOCAL_GROUP				= 0x00000004;

	public static final int	ADS_GROUP_TYPE_UNIVERSAL_GROUP			= 0x00000008;

	/**
	 * As an int this literal is negative (Integer.MIN_VALUE), so test it with a bitwise AND
	 * against zero rather than a greater-than comparison.
	 */
	public static final int	ADS_GROUP_TYPE_SECURITY_ENABLED			= 0x80000000;

	/**
	 * Account-control flags are single powers of two combined with bitwise OR, e.g.
	 * ADS_UF_NORMAL_ACCOUNT | ADS_UF_ACCOUNTDISABLE = 512 | 2 = 514.
	 */
	public static final int	ADS_UF_SCRIPT							= 1;

	public static final int	ADS_UF_ACCOUNTDISABLE					= 2;

	public static final int	ADS_UF_HOMEDIR_REQUIRED					= 8;

	public static final int	ADS_UF_LOCKOUT							= 16;

	public static final int	ADS_UF_PASSWD_NOTREQD					= 32;

	public static final int	ADS_UF_PASSWD_CANT_CHANGE				= 64;

	public static final int	ADS_UF_ENCRYPTED_TEXT_PASSWORD_ALLOWED	= 128;

	public static final int	ADS_UF_TEMP_DUPLICATE_ACCOUNT			= 256;

	public static final int	ADS_UF_NORMAL_ACCOUNT					= 512;

	public static final int	ADS_UF_INTERDOMAIN_TRUST_ACCOUNT		= 2048;

	public static final int	ADS_UF_WORKSTATION_TRUST_ACCOUNT		= 4096;

	public static final int	ADS_UF_SERVER_TRUST_ACCOUNT				= 8192;

	public static final int	ADS_UF_DONT_EXPIRE_PASSWD				= 65536;

	public static final int	ADS_UF_MNS_LOGON_ACCOUNT				= 131072;

	public static final int	ADS_UF_SMARTCARD_REQUIRED				= 262144;

	public static final int	ADS_UF_TRUSTED_FOR_DELEGATION			= 524288;

	public static final int	ADS_UF_NOT_DELEGATED					= 1048576;

	public static final int	ADS_UF_USE_DES_KEY_ONLY					= 2097152;

	public static final int	ADS_UF_DONT_REQUIRE_PREAUTH				= 4194304;

	public static final int	ADS_UF_PASSWORD_EXPIRED					= 8388608;

	public static final int	ADS_UF_TRUSTED_TO_AUTHENTICATE_FOR_DELEGATION	= 16777216;

	// Constants for exchange attributes.
	public static final String MS_EXCH_POLICIES_EXCLUDED               = "{26491CFC-9E50-4857-861B-0CB8DF22B5D7}";

	/* Tables used in user provisioning. */
	public static final String	ATTRIBUTE_DETAILS						= "ADSMAttributeDetails";

	/* Column names in ADSMAttributeDetails related to user provisioning. */
	public static final String	ATTRIB_MODIFY_ID						= "MODIFY_ID";

	public static final String	ATTRIB_COL_NAME							= "ATTRIB_COLUMN_NAME";

	/**
	 * The three names below serve both as column names in the countries table and as the keys of
	 * each Properties entry built by getCountriesList.
	 */
	public static final String	COUNTRIES_LIST_TABLE					= "ADSMCountriesList";
	public static final String	NUMERIC_COUNTRY_CODE					= "countryCode";
	public static final String	COUNTRY_NAME							= "co";
	public static final String	TWO_LETTER_COUNTRY_CODE					= "c";

	/**
	 * Attribute ids for the three country attributes whose names appear in generalProp.
	 */
	public static final int		COUNTRY_CODE_ATTRIB_ID					= 1072;
	public static final int		COUNRTY_TWO_DIGIT_CODE_ATTRIB_ID		= 1071;
	public static final int		COUNTRY_ATTRIB_ID						= 1055;

	/** escape and special characters **/
	public static final String[] USERNAME_ESCAPE_CHARECTERS = { "<", ">", "=", ",", ";", "#", "\"", "\\\\" };
	public static final String[] DN_ESCAPE_CHARECTERS = { "/" };
	/**
	 * Characters checked in a pre-Windows logon name; the backslash entry is a single backslash
	 * here, while the username list above holds a doubled one.
	 */
	public static final String[] SAMNAME_SPL_CHARECTERS = { "/", "\\", "[", "]", ":", ";",
														   "|", "=", ",", "+", "*", "?",
														   "<", ">", "@", "'", "#" };
	public static String[] profCheckboxes = { "CREATE_PROFILE",
		"PROF_INHERIT_PERMISSIONS" };

	public static String[] hfCheckboxes = { "HD_INHERIT_PERMISSIONS",
		"IS_HOME_DIR_SHARED" };

	public static String[] tsProfCheckboxes = { "TS_CREATE_PROFILE",
		"TS_PROF_INHERIT_PERMISSIONS" };

	public static String[] tsHfCheckboxes = { "TS_IS_HOME_DIR_SHARED",
		"TS_HD_INHERIT_PERMISSIONS" };

	/**
	 * Index-aligned with permTypes: permsCheckBoxes[i] holds the two checkbox keys for the folder
	 * type permTypes[i], e.g. index 1 pairs hfCheckboxes with "homeFolder".
	 */
	public static String[][] permsCheckBoxes = {profCheckboxes,
		hfCheckboxes,
		tsProfCheckboxes,
		tsHfCheckboxes};

	public static String[] permTypes = {"profilePath",
		"homeFolder",
		"tsProfilePath",
		"tsHomeFolder"};

	/** usernaming attributes **/
	public static String[] userNamingProp = {"FIRST_NAME",
		"LAST_NAME",
		"INITIAL",
		"LOGON_NAME",
		"SAM_ACCOUNT_NAME",
		"DISPLAY_NAME",
		"FULL_NAME",
		"DESCRIPTION",
		"EMPLOYEE_ID",
		"EMPLOYEE_NUMBER"};

	/** security attributes **/
	public static String[] securityPropCheckEmpty = {"SCRIPT_PATH",
		"PROFILE_PATH",
		"HOME_DIRECTORY",
		"LOGON_TO"};

	/**
	 * Index-aligned with securityPropDefaultValues; both arrays hold six entries, and reordering
	 * one without the other assigns the wrong default.
	 */
	public static String[] securityPropCheckDefault = {"PASSWORD_LAST_SET",
		"ACCOUNT_EXPIRY_DATE",
		"PRIMARY_GROUP_ID",
		"USER_FLAGS",
		"ACCOUNT_STATUS",
		"HOME_DRIVE"};

	/**
	 * Defaults mix types: two Longs, the String "513", an autoboxed Integer 0 and the int 512 from
	 * ADS_UF_NORMAL_ACCOUNT, so a caller comparing against these must use the matching type.
	 */
	public static Object[] securityPropDefaultValues = {new Long(0),
		new Long(0),
		"513",
		0,
		ADS_UF_NORMAL_ACCOUNT,
		""};

	/** usercontact attributes **/
	public static String[] userContactProp = {"STREET_ADDRESS",
		"P_O_BOX",
		"CITY",
		"STATE_PROVINCE",
		"ZIP_POSTAL_CODE",
		"TELEPHONE_NUMBER",
		"HOME_PHONE",
		"PAGER",
		"MOBILE",
		"FAX",
		"IP_PHONE",
		"WEB_PAGE",
		"TITLE",
		"DEPARTMENT",
		"COMPANY",
		"OFFICE",
		"MANAGER",
		"NOTES"};

	/** terminal properties **/
	public static String[] terminalPropCheckEmpty = {"TS_PROFILE_PATH",
		"TS_HOME_DIRECTORY",
		"TS_INITIAL_PROGRAM",
		"TS_WORKING_DIRECTORY"};

	/**
	 * Twelve names, each paired by position with one of the twelve entries in
	 * terminalPropDefaultValues.
	 */
	public static String[] terminalPropCheckDefault = {"TS_ALLOW_LOGON",
		"TS_DC_DRIVES",
		"TS_DC_PRINTERS",
		"TS_DC_DEFAULT_PRINTER",
		"TS_END_DISCONNECTION",
		"TS_ACTIVE_SESSION",
		"TS_IDLE_SESSION",
		"TS_BROKEN_TIMEOUT",
		"TS_RECONNECT",
		"TS_SHADOWING",
		"TS_INHERIT_INITIAL_PROGRAM",
		"TS_HOME_DRIVE"};

	public static Object[] terminalPropDefaultValues = {"1",
		"1",
		"1",
		"1",
		new Long(0), /* TS_END_DISCONNECTION     */
		new Long(0), /* TS_ACTIVE_SESSION        */
		new Long(0), /* TS_IDLE_SESSION          */
		"0",         /* TS_BROKEN_TIMEOUT        */
		"0",         /* TS_RECONNECT             */
		"1",         /* TS_SHADOWING             */
		"1",         /* TS_INHERIT_INITIAL_PROGRAM */
		"Z:"};

	/** exchange attributes **/
	public static String[] exchangePropCheckEmpty = {"OUT_MESSAGE_SIZE",
		"IN_MESSAGE_SIZE",
		"RECIPIENT_LIMITS",
		"WARN_AT",
		"PROHIBIT_SEND_MESSAGES_AT",
		"PROHIBIT_SEND_REC_MESSAGES_AT",
		"SIMPLE_DISPLAY_NAME",
		"FORWARD_TO",
		"EMAIL_ADDRESS",
		"MAIL_ALIAS",
		"MS_EXCH_EXCLUDE_POLICIES"          };

	public static String[] exchangePropCheckDefault = {"REQUIRE_AUTH",
		"PERMANENT_DELETION",
		"KEEP_DELETED_ITEMS",
		"HIDDEN_TO_ADDRESSLISTS",
		"OMA",
		"DELIVER_AND_REDIRECT"};

	/**
	 * Paired by position with exchangePropCheckDefault, e.g. KEEP_DELETED_ITEMS at index 2
	 * defaults to Long 0 and OMA at index 4 to the String "0".
	 */
	public static Object[] exchangePropDefaultValues = {new Boolean(false),
		"0",
		new Long(0), /* KEEP_DELETED_ITEMS   */
		new Boolean(false),
		"0",                 /* OMA       */
		new Boolean(false)};

	public static String[] exchangePropNoCheck = {"USE_DEFAULT_STORAGE"};

	public static String[] exchangeServerAttributes = {"MAIL_SERVER",
		"MAIL_BOX_STORE"};

	/** mailbox enabled user, mail enabled user **/
	public static String[] mailEnablePropCheckEmpty = {"ME_IN_MESSAGE_SIZE",
		"ME_SIMPLE_DISPLAY_NAME",
		"EMAIL_ADDRESS",
		"ME_MAIL_ALIAS",
		"TARGET_ADDRESS",
		"MS_EXCH_EXCLUDE_POLICIES"};

	public static String[] mailEnablePropCheckDefault = {"ME_REQUIRE_AUTH",
		"ME_HIDDEN_TO_ADDRESSLISTS"};

	public static String[] mailEnablePropNoCheck = {"INTERNET_ENCODING",
		"MAPI_RECIPIENT"};

	/**
	 * Paired by position with mailEnablePropNoCheck: INTERNET_ENCODING gets "1310720" and
	 * MAPI_RECIPIENT gets "FALSE", both as Strings.
	 */
	public static String[] mailEnablePropNoCheckValues = {"1310720",
		"FALSE"};

	public static Object[] mailEnablePropDefaultValues = {new Boolean(false),
		new Boolean(false)};

	/** multivalued attributes **/
	public static String[] multiValuAttribs = {"MEMBER_OF",
		"REJECT_MESSAGES_FROM",
		"ACCEPT_MESSAGES_FROM",
		"SEND_ON_BEHALF",
		"PROTOCOL_SETTINGS",
		"EMAIL_PROXY_ADDRESSES"};

	/**
	 * Index-aligned with multiValuAttribs, e.g. MEMBER_OF is stored in ADSMAUMemberOf and
	 * EMAIL_PROXY_ADDRESSES in ADSMAUProxyAddresses.
	 */
	public static String[] multiValuAttribsTables = {"ADSMAUMemberOf",
		"ADSMAUExchUnAuth",
		"ADSMAUExchAuth",
		"ADSMAUExchPublicDelegates",
		"ADSMAUProtocolSettings",
		"ADSMAUProxyAddresses"};

	public static String[][] attribsCheckEmpty = {userNamingProp,
		securityPropCheckEmpty,
		userContactProp,
		terminalPropCheckEmpty};

	/**
	 * attribsCheckDefault[i][j] takes its default from attribsDefaultValues[i][j]; the two outer
	 * arrays must list their groups in the same order.
	 */
	public static String[][] attribsCheckDefault = { securityPropCheckDefault,
											  terminalPropCheckDefault };

	public static Object[][] attribsDefaultValues = { securityPropDefaultValues,
											   terminalPropDefaultValues };

	// Drives available in the home drive attribute in security properties tab.
	public static String[] drives = { "D:", "E:", "F:", "G:", "H:", "I:",
									  "J:", "K:", "L:", "M:", "N:", "O:",
									  "P:", "Q:", "R:", "S:", "T:", "U:",
									  "V:", "W:", "X:", "Y:", "Z:" };

	// Terminal session values.
	public static Long[] sessionValues = { new Long(0),
										   new Long(1 * 60 * 1000),
										   new Long(5 * 60 * 1000),
										   new Long(10 * 60 * 1000),
										   new Long(15 * 60 * 1000),
										   new Long(30 * 60 * 1000),
										   new Long(60 * 60 * 1000),
										   new Long(60 * 60 * 2000),
										   new Long(60 * 60 * 3000),
										   new Long(60 * 60 * 4000),
										   new Long(60 * 60 * 5000),
										   new Long(60 * 60 * 10000),
										   new Long(60 * 60 * 24000),
										   new Long(60 * 60 * 48000) };

	// Terminal session labels.
	public static String[] sessionLabel = {"Never", "1 min", "5 min", "10 min",
										   "15 min", "30 min", "1 hr", "2 hr", "3 hr",
										   "4 hr", "5 hr", "10 hr", "1 day", "2 days"};

	/**
	 * The session durations above are milliseconds stored as int products before boxing; the
	 * largest, 60*60*48000 = 172,800,000 ms (2 days), still fits in an int. Each sits at the same
	 * index as its text in sessionLabel.
	 */
	public static String[] userListProps = {"SESSION_ID",
		"DOMAIN_NAME",
		"CONTAINER_NAME",
		"TEMPLATE_ID"};

	public static String[] attributeTableProps = {"ATTRIB_ID",
		"ATTRIB_COLUMN_NAME",
		"AU_TABLE_NAME"};

	public static String[] attributeProp = {"ATTRIB_ID",
		"ATTRIB_LDAP_NAME",
		"ATTRIB_COLUMN_NAME",
		"ATTRIB_DISP_NAME",
		"ATTRIB_DATA_TYPE",
		"AU_TABLE_NAME",
		"DATA_HANDLER_TYPE",
		"RELATIONAL_TYPE",
		"BULK_EDIT",
		"AJAX_SUPPORT",
		"ON_MOUSE_HELP",
		"ATTRIB_VALUE_COUNT",
		"HELP_TEXT",
		"ACTION_ID",
		"MODIFY_ID"};

	public static String[] attributeNativeProp = {"ATTRIB_LDAP_NAME",
		"DATA_HANDLER_TYPE",
		"ATTRIB_VALUE_COUNT"};

	public static String[] statusProp = {"USER_INDEX",
		"FULL_NAME",
		"SAM_ACCOUNT_NAME",
		"PASSWORD",
		"CREATION_STATUS",
		"CREATION_MESSAGE"};

	public static String[] customAttributeProps = {"CUSTOM_ATTRIB_NAME",
		"CUSTOM_ATTRIB_VALUE"};

	public static String[] passwordAttribs = {"PASSWORD_TYPE",
		"PASSWORD"};

	public static String[] generalProp         = {"COUNTRY_CODE", "COUNTRY", "COUNRTY_TWO_DIGIT_CODE" };
	/**
	 * Attribute ids grouped as account ids and exchange ids; unMatchColumn below keeps that order.
	 */
	public static Long[] unMatchAccountColumn  = {1201L, 1202L, 1203L, 1208L, 1301L, 1302L, 1303L, 1304L, 1305L, 1306L };
	public static Long[] unMatchExchangeColumn = {1252L, 1253L, 1254L };
	public static Long[][] unMatchColumn       = { unMatchAccountColumn , unMatchExchangeColumn };

	/**
	 * These lists stay null until the static block below fills them.
	 */
	public static ArrayList<String> homeDriveList = null;
	public static ArrayList<Long> sessionValuesList = null;
	public static ArrayList<String> sessionLabelList = null;

	static {
		// Static fields initialize in textual order, so drives, sessionValues and sessionLabel are
		// already set when this block runs; moving the block above them would make the loops fail
		// with a NullPointerException.
		homeDriveList = new ArrayList<String>();
		for(String drive : drives) {
			homeDriveList.add(drive);
		}
		sessionValuesList = new ArrayList<Long>();
		for(Long value : sessionValues) {
			sessionValuesList.add(value);
		}
		sessionLabelList = new ArrayList<String>();
		for(String label : sessionLabel) {
			sessionLabelList.add(label);
		}
	}

	/**
	 * Keys read from each group JSON object by the group helpers below.
	 */
	public static String[] groupAttributesArray = new String[] {"distinguishedName", "name","groupType", "objectSID"};

	private static final String USER_ATTRIBUTE_TABLE = "ADSMAUNamingAttributes";
	private static Hashtable idVsLdapName = null;
	/**
	 * Must stay declared above the IMAP4 and POP3 strings: being non-final, it is read in textual
	 * order, and a later declaration would embed "null" in those strings.
	 */
	private static String encoding = "ISO-8859-1";

	/**
	 * The section sign separates the fields of the protocol setting strings below.
	 */
	private static String special       = "\u00A7";
	/**
	 * Nine fields, e.g. "HTTP§1§1§§§§§§"; the enable and disable forms differ only in the second
	 * field, 1 versus 0.
	 */
	public static final String HTTP_ENABLE        = "HTTP"+special+"1"+special+"1"+special+special+special+special+special+special;
	public static final String HTTP_DISABLE       = "HTTP"+special+"0"+special+"1"+special+special+special+special+special+special;
	/**
	 * The encoding name is spliced in as a field, giving "IMAP4§1§1§4§ISO-8859-1§0§1§0§0" for the
	 * enabled form.
	 */
	public static final String IMAP4_ENABLE       = "IMAP4"+special+"1"+special+"1"+special+"4"+special+encoding+special+"0"+special+"1"+special+"0"+special+"0";
	public static final String IMAP4_DISABLE      = "IMAP4"+special+"0"+special+"1"+special+"4"+special+encoding+special+"0"+special+"1"+special+"0"+special+"0";
	public static final String POP3_ENABLE        = "POP3"+special+"1"+special+"1"+special+"4"+special+encoding+special+"0"+special+special+special;
	public static final String POP3_DISABLE       = "POP3"+special+"0"+special+"1"+special+"4"+special+encoding+special+"0"+special+special+special;

	/**
	 * Returns the ACTION_ID or MODIFY_ID of the attribute-details row for columnName, or 0 when no
	 * row matches, mgmtType is empty, or the lookup throws; a null mgmtType throws inside the try
	 * and also yields 0.
	 */
	public static Long getActionId(String columnName, String mgmtType)
	{
		Long id=0L;
		try
		{
			Criteria crit = new Criteria(Column.getColumn(ATTRIBUTE_DETAILS, ATTRIB_COL_NAME), columnName, QueryConstants.EQUAL);
			// Both bounds are exclusive, so only ids 1501 to 1999 qualify.
			crit = crit.and(new Criteria(Column.getColumn(ATTRIBUTE_DETAILS, "ATTRIB_ID"), new Integer(2000),QueryConstants.LESS_THAN));
			crit = crit.and(new Criteria(Column.getColumn(ATTRIBUTE_DETAILS, "ATTRIB_ID"), new Integer(1500),QueryConstants.GREATER_THAN));
			DataObject dataObject = CommonUtil.getPersistence().get(ATTRIBUTE_DETAILS, crit);
			if(!dataObject.isEmpty())
			{
				if(!mgmtType.equalsIgnoreCase(""))
				{
					Iterator it = dataObject.getRows(ATTRIBUTE_DETAILS);
					while(it.hasNext())
					{
						Row r = (Row)it.next();
						String column = "";
						// "userCreation" and "template" both read ACTION_ID; only "userModify"
						// reads MODIFY_ID.
						if(mgmtType.equalsIgnoreCase("userCreation") || mgmtType.equalsIgnoreCase("template"))
							column = "ACTION_ID";
						else if(mgmtType.equalsIgnoreCase("userModify"))
							column = ATTRIB_MODIFY_ID;
						// With several matching rows, each overwrites id, so the value from the
						// last row the iterator returns wins.
						id = (Long)r.get(column);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return id;
	}

	// Searches domain user table using the given criteria and returns the value of DISPLAY_NAME.
	public static String getDisplayName(String domainName, String critCol, String critVal)
	{
		String displayName = null;
		try
		{
			String tableName = CommonUtil.getDomainUserTableName(domainName);
			Table table = Table.getTable(tableName);
			SelectQuery selectQuery = new SelectQueryImpl(table);
			// The value goes through StringUtil.queryEscape before the equality match; critCol is
			// used as given.
			Criteria criteria = new Criteria(Column.getColumn(tableName,critCol), StringUtil.queryEscape(critVal),QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(tableName,"DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty())
			{
				// Only the one row returned by getRow is read, even when several users match; null
				// is returned when none match.
				Row row = dataObject.getRow(tableName);
				displayName = (String) row.get("DISPLAY_NAME");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return displayName;
	}

	/**
	 * Returns the NAME column, not DISPLAY_NAME, of the user whose DN_STRING equals the trimmed
	 * dn, or null on no match or failure.
	 */
	public static String getMOBDisplayNameFromDN(String domainName, String dn)
	{
		String displayName = null;
		// Runs outside the try block, so an exception while resolving the table name reaches the
		// caller.
		String tableName=CommonUtil.getDomainUserTableName(domainName);
		Row row = null;
		try
		{
			Table table =Table.getTable(tableName);
			SelectQuery selectQuery = new SelectQueryImpl(table);
			Criteria criteria=new Criteria(Column.getColumn(tableName,"DN_STRING"),StringUtil.queryEscape(dn.trim()),QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(tableName,"DN_STRING"));
			selectQuery.addSelectColumn(Column.getColumn(tableName,"NAME"));
			selectQuery.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
			DataObject dataObject =CommonUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty())
			{
				row = dataObject.getRow(tableName);
				displayName =(String) row.get("NAME");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return displayName;
	}

	/**
	 * Linear scan that returns a new JSON object for the first group whose RID equals rid,
	 * ignoring case, or null if none does; a null list or a non-JSONObject element throws to the
	 * caller.
	 */
	public static JSONObject getPropertiesfromRID(String rid, ArrayList groupList) throws Exception
	{

		Iterator iterator = groupList.iterator();

		while(iterator.hasNext())
		{
			JSONObject properties = (JSONObject) iterator.next();

			String objectRID = properties.optString("objectSID");

			// The RID is the text after the last '-', e.g. "S-1-5-21-1-2-3-513" gives "513"; a
			// missing objectSID yields "", since lastIndexOf returns -1 and substring(0) is empty.
			objectRID = objectRID.substring(objectRID.lastIndexOf("-")+1, objectRID.length());

			if(objectRID.equalsIgnoreCase(rid))
			{
				JSONObject groupDetails = new JSONObject();

				groupDetails.put("Display_Name", properties.optString("name"));
				groupDetails.put("Distinguished_Name", properties.optString("distinguishedName"));
				groupDetails.put("objectRID", objectRID);
				groupDetails.put("groupType",properties.optString("groupType"));

				return groupDetails;
			}
		}
		return null;
	}

	/**
	 * Matches each group by distinguishedName first, then by name, both ignoring case, and stops
	 * at the first element that matches either way; an earlier group matching by name therefore
	 * wins over a later one matching by DN.
	 */
	public static JSONObject getPropertiesfromDN(String dn,ArrayList groupList) throws Exception
	{
		Iterator iterator = groupList.iterator();

		while(iterator.hasNext())
		{
			JSONObject properties = (JSONObject) iterator.next();

			String dnString =  properties.optString("distinguishedName");
			String displayName = properties.optString("name");
			// The result object and RID are built for every element before the match test, so only
			// the two name fields depend on which branch fires.
			JSONObject groupDetails = new JSONObject();

			String objectRID = properties.optString("objectSID");

			objectRID = objectRID.substring(objectRID.lastIndexOf("-")+1, objectRID.length());

			groupDetails.put("objectRID", objectRID);
			groupDetails.put("groupType",properties.optString("groupType"));


			if(dnString.equalsIgnoreCase(dn))
			{
				groupDetails.put("Display_Name", displayName);
				groupDetails.put("Distinguished_Name", dn);

				return groupDetails;
			}

			else if(displayName.equalsIgnoreCase(dn))
			{
				// On a name match, Display_Name takes the caller's argument with its casing, and
				// Distinguished_Name comes from the list entry.
				groupDetails.put("Display_Name", dn);
				groupDetails.put("Distinguished_Name", dnString);

				return groupDetails;
			}
		}

		return null;
	}


	public static String getGroupDNfromRID(String domainName,String groupRID)
	{
		String groupDN = null;
		String tableName = CommonUtil.getDomainGroupTableName(domainName);
		Row row = null;
		try
		{
			Table table =Table.getTable(tableName);
			SelectQuery selectQuery = new SelectQueryImpl(table);
			// The pattern is "*-" followed by the RID, e.g. "*-512" for RID 512; only the first
			// row returned is read.
			selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "SID_STRING"), "*-" + groupRID, QueryConstants.LIKE));

			selectQuery.addSelectColumn(Column.getColumn(tableName, "SID_STRING"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "DN_STRING"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty())
			{
				row = dataObject.getRow(tableName);
				groupDN = (String) row.get("DN_STRING");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return groupDN;
	}

	/**
	 * Returns the full objectSID of the first group whose SID ends with "-" plus rid, or null; the
	 * leading '-' keeps rid "13" from matching "...-513". Unlike getPropertiesfromRID this
	 * comparison is case-sensitive and catches nothing.
	 */
	public static String getGroupSIDfromRID(String rid,ArrayList groupList)
	{
		Iterator iterator = groupList.iterator();

		while(iterator.hasNext())
		{
			JSONObject properties = (JSONObject) iterator.next();

			String objectSID = properties.optString("objectSID");

			if(objectSID.endsWith("-" + rid)){
				return objectSID;
			}
		}
		return null;
	}

	public static DataObject getAttributeDetailsDataObject()
	{
		DataObject obj = null;
		try
		{
			// The cast picks the get overload that takes a Criteria; with no criterion the whole
			// attribute-details table is requested, and null is returned on failure.
			obj = CommonUtil.getPersistence().get(ATTRIBUTE_DETAILS, (Criteria)null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Maps each row's MODIFY_ID, as a String, to its retColumn value, so look values up with keys
	 * such as "1601", not Long 1601; null or empty ids return an empty table without a query.
	 */
	public static Hashtable getColValueForModifyId(Long[] ids, String retColumn)
	{
		Hashtable valueHash = new Hashtable();
		try
		{
			if(ids != null && ids.length > 0)
			{
				Criteria crit = new Criteria(Column.getColumn(ATTRIBUTE_DETAILS,ATTRIB_MODIFY_ID),ids,QueryConstants.IN);
				DataObject dataObject = CommonUtil.getPersistence().get(ATTRIBUTE_DETAILS, crit);
				if(!dataObject.isEmpty())
				{
					Iterator it = dataObject.getRows(ATTRIBUTE_DETAILS);
					while(it.hasNext())
					{
						Row r = (Row) it.next();
						// Hashtable rejects null values, so a row with a null retColumn throws
						// here, is caught, and the rows collected so far are returned; duplicate
						// ids keep the last row.
						valueHash.put(r.get(ATTRIB_MODIFY_ID).toString(), r.get(retColumn));
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return valueHash;
	}

	/**
	 * Returns one Properties object per country row holding its numeric code, name and two-letter
	 * code; on failure the list holds whatever rows were added before the exception.
	 */
	public static ArrayList getCountriesList()
	{
		ArrayList coList = new ArrayList();
		try
		{
			Criteria crit = null;
			DataObject obj = CommonUtil.getPersistence().get(COUNTRIES_LIST_TABLE, crit);
			Iterator it = obj.getRows(COUNTRIES_LIST_TABLE);
			while(it.hasNext())
			{
				Row r = (Row) it.next();
				Properties p = new Properties();
				p.put(NUMERIC_COUNTRY_CODE, r.get(NUMERIC_COUNTRY_CODE));
				p.put(COUNTRY_NAME, r.get(COUNTRY_NAME));
				// Properties is a Hashtable, so a null column value throws here and stops the loop
				// at this row.
				p.put(TWO_LETTER_COUNTRY_CODE, r.get(TWO_LETTER_COUNTRY_CODE));
				coList.add(p);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return coList;
	}
}
