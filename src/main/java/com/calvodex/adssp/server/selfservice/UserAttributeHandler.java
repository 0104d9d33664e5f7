/*
 * Loads attribute definition rows from the ADSMAttributeDetails table into a lazily cached list of
 * Hashtables, and fills a self-service session JSONObject with values ready for display.
 * getAttributeList keeps the result of getAttributeDetailsFromDB in a static field until
 * resetAttributes clears it. Both getAttributeDetailsFromMap lookups search that cache and return
 * a copy of the first matching row. The three modify methods write into suSessionProp, one
 * attribute at a time or the whole session, storing the raw column value plus derived helper keys
 * such as recipient lists, default selections and manager text. The multi-valued and general
 * methods print and swallow their exceptions, which can leave the session partly filled, while the
 * single-valued method passes them to its caller.
 */
package com.calvodex.adssp.server.selfservice;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.usermanagement.AddUserClientUtil;
import com.calvodex.adssp.server.usermanagement.UserMgmtUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.ExchangeUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAttributeHandler
{

	private static Logger logger=Logger.getLogger(UserAttributeHandler.class.getName());

	/**
	 * Static cache shared by every caller, where null means not yet loaded. A failed query still
	 * returns an empty list, which stays cached until resetAttributes is called.
	 */
	private static ArrayList<Hashtable> attributeDetailsMap = null;
	protected static String ATTRIB_TABLE = "ADSMAttributeDetails";

	public static ArrayList<Hashtable> getAttributeList()
	{
		if(attributeDetailsMap == null)
		{
			attributeDetailsMap = getAttributeDetailsFromDB();
		}
		return attributeDetailsMap;
	}

	/** The next getAttributeList reads the rows again. */
	public static void resetAttributes()
	{
		attributeDetailsMap = null;
	}

	public static ArrayList<Hashtable> getAttributeDetailsFromDB()
	{
		ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
		try
		{
			// Selects only rows whose ATTRIB_ID is below 2000 and whose AU_TABLE_NAME passes a
			// NOT_EQUAL test against null.
			Criteria criteria = new Criteria(new Column(ATTRIB_TABLE, "ATTRIB_ID"), Integer.valueOf(2000), QueryConstants.LESS_THAN);
			criteria = criteria.and(new Criteria(new Column(ATTRIB_TABLE, "AU_TABLE_NAME"), null, QueryConstants.NOT_EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(ATTRIB_TABLE, criteria);
			Iterator<?> iterator = dataObject.getRows(ATTRIB_TABLE);
			while(iterator.hasNext())
			{
				Hashtable attributesdetailsTable = new Hashtable();
				Row row = (Row)iterator.next();
				// Copies only the columns named in UserMgmtUtil.attributeProp. Null values are
				// skipped because Hashtable rejects them, so a missing key means the column was
				// null.
				for(String attributeName : UserMgmtUtil.attributeProp)
				{
					Object attributeValue = row.get(attributeName);
					if(attributeValue != null)
					{
						attributesdetailsTable.put(attributeName, attributeValue);
					}
				}
				attributeList.add(attributesdetailsTable);
			}
		}
		catch(Exception e)
		{
			// Rows read before the failure stay in the returned list.
			e.printStackTrace();
		}

		return attributeList;
	}

	/**
	 * Dispatches on column, ignoring case. A null or empty valueList, or a column not handled
	 * below, leaves suSessionProp untouched. A null mailEnabled throws inside the try, is printed,
	 * and can leave the recipient keys written but the column unset.
	 */
	public static void modifyMultipleValuedAttributes(JSONObject suSessionProp, String domainName, Long loginId, String column, ArrayList<String> valueList, ArrayList groupList, String mailEnabled)
	{
		try {

		if(valueList != null && !valueList.isEmpty())
			{
			if(column.equalsIgnoreCase("MEMBER_OF"))
				{
						ArrayList<JSONObject> propList = new ArrayList<JSONObject>();
						for (String valueItem : valueList)
						{
							// DNs that resolve to no group properties are dropped, so the stored
							// list can be shorter than valueList.
							JSONObject prop = UserMgmtUtil.getPropertiesfromDN(valueItem,groupList);
								if(prop != null)
								{
									propList.add(prop);
								}
						}
						suSessionProp.put(column,propList);
				}
			else if(column.equalsIgnoreCase("REJECT_MESSAGES_FROM") || column.equalsIgnoreCase("ACCEPT_MESSAGES_FROM"))
				{
					ArrayList<JSONObject> list = new ArrayList<JSONObject>();
					if(!valueList.isEmpty())
					{
						ArrayList mRrecipientsDNList=new ArrayList();
						ArrayList mRrecipientsDisplayList=new ArrayList();

						 // Builds parallel DN and display-name lists in input order, plus one JSON
						 // object per DN that holds only the DN.
						 for(Object item : valueList)
						 {
							 String dn = (String) item;
							 mRrecipientsDNList.add(dn);
							 mRrecipientsDisplayList.add(UserMgmtUtil.getMOBDisplayNameFromDN(domainName, dn));
							 JSONObject properties = new JSONObject();
							 properties.put("Distinguished_Name", dn);
							 list.add(properties);
						 }

						 // For a mailbox, the mR keys get the lists and the me keys are cleared;
						 // for a mail-enabled user it is the reverse. The first DN becomes the
						 // default selection. For example, REJECT_MESSAGES_FROM on a MailBox gives
						 // msgRestriction "fromExcept" and meMsgRestriction "all". Any other
						 // mailEnabled value writes only the column list.
						 if(mailEnabled.equalsIgnoreCase("MailBox"))
						 {
							 suSessionProp.put("mRrecipientsDNList", mRrecipientsDNList);
							 suSessionProp.put("mRrecipientsDisplayList", mRrecipientsDisplayList);
							 suSessionProp.put("mRrecipientsSelect", mRrecipientsDNList.get(0));
							 suSessionProp.put("meMRrecipientsDNList", new ArrayList());
							 suSessionProp.put("meMRrecipientsDisplayList", new ArrayList());
							 suSessionProp.put("meMRrecipientsSelect", "");
							 if(column.equalsIgnoreCase("REJECT_MESSAGES_FROM"))
							 {
								 suSessionProp.put("msgRestriction", "fromExcept");
								 suSessionProp.put("meMsgRestriction", "all");
							 }
							 else if(column.equalsIgnoreCase("ACCEPT_MESSAGES_FROM"))
							 {
								 suSessionProp.put("msgRestriction" ,  "onlyFrom");
								 suSessionProp.put("meMsgRestriction", "all");
							 }
							 else
							 {
								 suSessionProp.put("msgRestriction" ,  "all");
							 }
						 }
						 else if(mailEnabled.equalsIgnoreCase("Mail"))
						 {
							 suSessionProp.put("meMRrecipientsDNList", mRrecipientsDNList);
							 suSessionProp.put("meMRrecipientsDisplayList", mRrecipientsDisplayList);
							 suSessionProp.put("meMRrecipientsSelect", mRrecipientsDNList.get(0));
							 suSessionProp.put("mRrecipientsDNList", new ArrayList());
							 suSessionProp.put("mRrecipientsDisplayList", new ArrayList());
							 suSessionProp.put("mRrecipientsSelect", "");
							 if(column.equalsIgnoreCase("REJECT_MESSAGES_FROM"))
							 {
								 suSessionProp.put("meMsgRestriction", "fromExcept");
								 suSessionProp.put("msgRestriction", "all");
							 }
							 else if(column.equalsIgnoreCase("ACCEPT_MESSAGES_FROM"))
							 {
								 suSessionProp.put("meMsgRestriction" ,  "onlyFrom");
								 suSessionProp.put("msgRestriction", "all");
							 }
							 else
							 {
								 suSessionProp.put("meMsgRestriction" ,  "all");
							 }
						 }
						 suSessionProp.put(column, list);
					}
				 }
			 else if(column.equalsIgnoreCase("SEND_ON_BEHALF"))
			 	{
				 	ArrayList<JSONObject> list = new ArrayList<JSONObject>();
				 	if(!valueList.isEmpty())
				 	{
				 		ArrayList sobDNList = new ArrayList();
				 		ArrayList sobDisplayList = new ArrayList();

				 		// Uses the same list building as the message restrictions but ignores
				 		// mailEnabled, and sobSelect defaults to the first DN.
				 		for(String dn : valueList)
				 		{
				 			sobDNList.add(dn);
				 			sobDisplayList.add(UserMgmtUtil.getMOBDisplayNameFromDN(domainName, dn));
				 			JSONObject properties = new JSONObject();
				 			properties.put("Distinguished_Name", dn);
				 			list.add(properties);
				 		}
				 		suSessionProp.put("sobDNList", sobDNList);
				 		suSessionProp.put("sobDisplayList", sobDisplayList);
				 		suSessionProp.put("sobSelect", sobDNList.get(0));
				 	}
				 	suSessionProp.put(column, list);
			 	}
			 else if(column.equalsIgnoreCase("PROTOCOL_SETTINGS"))
			 	{
				 	// Handled entirely by AddUserClientUtil. The raw column key is not written
				 	// here.
				 	AddUserClientUtil.setProtocolSettings(valueList, suSessionProp);
			 	}
			 else if(column.equalsIgnoreCase("EMAIL_PROXY_ADDRESSES"))
				 {
				 	ArrayList resultList = new ArrayList();
					// Keeps only entries starting with exactly "smtp" or "SMTP", so a "Smtp:"
					// prefix is dropped. For example, ["SMTP:primary", "x500:other", "smtp:alias"]
					// keeps two entries, and "SMTP:primary" becomes the default.
					for (String valueItem : valueList)
					{
		 				if(valueItem.startsWith("smtp") || valueItem.startsWith("SMTP"))
		 				{
		 					resultList.add(valueItem);
		 				}
					}
					if(!resultList.isEmpty())
					{
						if(mailEnabled.equalsIgnoreCase("MailBox"))
						{
							suSessionProp.put("proxyAddress", resultList);
							suSessionProp.put("emailProxyAddresses", resultList.get(0));
						}
						else if(mailEnabled.equalsIgnoreCase("Mail"))
						{
							suSessionProp.put("meProxyAddress", resultList);
							suSessionProp.put("meEmailProxyAddresses", resultList.get(0));
						}
					}
					// The filtered list is stored even when it is empty.
					suSessionProp.put(column, resultList);
				 }
		    }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts value to a typed form for the listed columns, then always stores it under column. A
	 * null value throws on toString for the converted columns, as well as for MANAGER.
	 */
	public static void modifySingleValuedAttributes(JSONObject suSessionProp, String domainName,String column, Object value, String mailEnabled) throws Exception {
			if(column.equalsIgnoreCase("PASSWORD_LAST_SET") || column.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE") || column.equalsIgnoreCase("KEEP_DELETED_ITEMS") || column.equalsIgnoreCase("TS_END_DISCONNECTION") || column.equalsIgnoreCase("TS_ACTIVE_SESSION") || column.equalsIgnoreCase("TS_IDLE_SESSION"))
			{
				 // These columns are stored as Long.
				 value = CommonUtil.getLongValue(value.toString());
			}

			else if(column.equalsIgnoreCase("COUNTRY_CODE") || column.equalsIgnoreCase("ACCOUNT_STATUS") || column.equalsIgnoreCase("USER_FLAGS"))
			{
				 value = CommonUtil.getIntegerValue(column,value.toString());
			}

			else if(column.equalsIgnoreCase("ME_REQUIRE_AUTH") || column.equalsIgnoreCase("ME_HIDDEN_TO_ADDRESSLISTS")
					|| column.equalsIgnoreCase("HIDDEN_TO_ADDRESSLISTS") || column.equalsIgnoreCase("USE_DEFAULT_STORAGE")
					 || column.equalsIgnoreCase("DELIVER_AND_REDIRECT") || column.equalsIgnoreCase("REQUIRE_AUTH"))
			{
				 value = CommonUtil.getBooleanValue(value.toString());
			}
			else if(column.equalsIgnoreCase("MS_EXCH_EXCLUDE_POLICIES"))
			{
				if(value!=null && ((String)value).equalsIgnoreCase("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}"))
				{
					// Only this exact GUID string, compared ignoring case, sets the include flag
					// to false. Other values only store the raw column.
					if(mailEnabled.equalsIgnoreCase("MailBox")){suSessionProp.put("INCLUDE_POLICIES", false);}
					else if(mailEnabled.equalsIgnoreCase("mail")){suSessionProp.put("ME_INCLUDE_POLICIES", false);}
				}
			}
			else if(column.equalsIgnoreCase("MANAGER"))
			{
				// managerText starts as the raw value and is replaced by better names when they
				// can be found.
				String managerDN = value.toString();
				String managerText = managerDN;
				ArrayList arr = null;

				String getDNCfromManagerDN = null;
				String dName  =null;
				logger.log(Level.INFO,"mangerDN is ::: "+managerDN);
				try
				{
				if (managerDN != null) {

					// The domain comes from the DC= suffix. For example,
					// "CN=Lead,OU=Staff,DC=corp,DC=example" passes "DC=corp,DC=example" to
					// DomainHandler. A lookup failure leaves dName null.
					if (managerDN.indexOf("DC=") != -1) {
						getDNCfromManagerDN = managerDN.substring(managerDN.indexOf("DC="), managerDN.length());
						dName = DomainHandler.getDomainName(getDNCfromManagerDN);
					}
				}
				} catch (Exception e) {
					e.printStackTrace();
				}

				logger.log(Level.INFO,"Get getDNfrommanagerDN ::  " + getDNCfromManagerDN);
				logger.log(Level.INFO," domain Name ( from DN ) : " + dName);

			  if (dName != null) {
				String critCol = "SAM_ACCOUNT_NAME";
				if (managerDN.indexOf("DC=") != -1) {
					critCol = "DN_STRING";
				}
				// Prefers the CN taken from the DN. If that is empty, it looks up the display name
				// in the resolved domain.
				managerText = StringUtil.getCNFromDN(managerDN);
				if ("".equals(managerText)) {
					managerText = UserMgmtUtil.getDisplayName(dName,critCol, managerDN);
				}
			  }


				// Searches the session's domainName, not dName, for the DN. The first hit
				// overrides managerText, using SAM_ACCOUNT_NAME when DISPLAY_NAME is "-". No hit
				// keeps the earlier text.
				Hashtable queryDetails = new Hashtable();
				String[] columns = new String[]{"OBJECT_GUID","OU_NAME","SAM_ACCOUNT_NAME", "DN_STRING", "DISPLAY_NAME","NAME"};
				String[] searchColumns = new String[]{"DN_STRING"};
				String sortColumn = "DISPLAY_NAME";
				queryDetails.put("SEARCH_STRING", managerDN);
				queryDetails.put("DOMAIN_NAME", domainName);
				queryDetails.put("SELECT_COLUMNS", columns);
				queryDetails.put("SEARCH_COLUMNS", searchColumns);
				queryDetails.put("SORT_COLUMN", sortColumn);
				arr=UserUtil.getUsersList(queryDetails);
				if (!arr.isEmpty()) {
					java.util.Properties p = (java.util.Properties) arr.get(0);
					managerText=(p.get("DISPLAY_NAME").equals("-")) ? (String) p.get("SAM_ACCOUNT_NAME") : (String) p.get("DISPLAY_NAME");
				}
				suSessionProp.put("managerText", managerText);
			}
			suSessionProp.put(column, value);
	}


	/**
	 * Prepares the whole session: it splits the logon name, resolves the primary group, picks the
	 * home folder mode, runs the AddUserClientUtil setters in sequence, then loads the Exchange
	 * administrative groups. Any exception stops the remaining steps.
	 */
	public static void modifyGeneralValuedAttributes(JSONObject suSessionProp, String domainName,Long loginId,Properties domainProps, ArrayList groupList)
	{
		try
		{
			// Falls back to the logged-in user's login name when the session has no LOGON_NAME.
			String LOGON_NAME=suSessionProp.optString("LOGON_NAME",AuthUtil.getUserCredential().getLoginName());
			String upnPrefix="";
			String upnSuffix="";
			int dnsNameIndex=LOGON_NAME.lastIndexOf("@");
			if(dnsNameIndex>0){
				upnPrefix=LOGON_NAME.substring(0, dnsNameIndex);
				upnSuffix=LOGON_NAME.substring(dnsNameIndex+1);
			}else{
				upnPrefix=LOGON_NAME;
				upnSuffix=domainProps.getProperty("DOMAIN_DNS_NAME");
			}

			suSessionProp.put("LOGON_NAME",upnPrefix);
			suSessionProp.put("UPN_SUFFIX",upnSuffix);

			String primaryGroupRID=suSessionProp.optString("PRIMARY_GROUP_ID");
			JSONObject PRIMARY_GROUP=new JSONObject();
			JSONArray MEMBER_OF=suSessionProp.optJSONArray("MEMBER_OF");
			if(MEMBER_OF == null)
			{
				MEMBER_OF=new JSONArray();
			}
			// A resolved primary group is added to MEMBER_OF as a separate copy. An unresolved RID
			// leaves PRIMARY_GROUP empty. A missing RID sets PRIMARY_GROUP_ID to "513" with an
			// empty PRIMARY_GROUP.
			if(primaryGroupRID != null && !primaryGroupRID.equals(""))
			{
				PRIMARY_GROUP = UserMgmtUtil.getPropertiesfromRID(primaryGroupRID,groupList);
				if(PRIMARY_GROUP == null)
				{
					PRIMARY_GROUP=new JSONObject();
				}
				else
				{
					JSONObject groupProps= new JSONObject(PRIMARY_GROUP.toString());
					MEMBER_OF.put( groupProps);
				}
			}
			else
			{
				suSessionProp.put("PRIMARY_GROUP_ID", "513");
			}
			suSessionProp.put("MEMBER_OF",MEMBER_OF);
			suSessionProp.put("PRIMARY_GROUP",PRIMARY_GROUP);

			// A set HOME_DRIVE means a network home folder. Otherwise the last entry of
			// homeDriveList becomes the drive, and HOME_DIRECTORY is treated as a local path.
			if(!suSessionProp.optString("HOME_DRIVE").equals(""))
			{
				suSessionProp.put("homeFolder", "connect");
				suSessionProp.put("networkHomeDirectory", suSessionProp.optString("HOME_DIRECTORY"));
			}
			else
			{
				suSessionProp.put("HOME_DRIVE", UserMgmtUtil.homeDriveList.get(UserMgmtUtil.homeDriveList.size()-1));
				suSessionProp.put("localHomeDirectory", suSessionProp.optString("HOME_DIRECTORY"));
			}
			AddUserClientUtil.setAccountProperties(suSessionProp,domainName);
			AddUserClientUtil.initComboValues(suSessionProp);
			AddUserClientUtil.setTSProperties(suSessionProp);
			AddUserClientUtil.setExchangeAttributes(suSessionProp,domainName);

			//Loading the Exchange Administrative Groups
			ArrayList mailGroupsList= new ArrayList();
			ArrayList msExchAdminGroupDisplayList = new ArrayList();
			ArrayList msExchAdminGroupDNList = new ArrayList();
			mailGroupsList = ExchangeUtil.getExchangeAdminGroups(domainName);
			// Index 0 holds display names and index 1 holds DNs. An empty DN list is replaced by a
			// single placeholder pair with DN "0". An empty outer list leaves both keys as empty
			// lists.
			if(!mailGroupsList.isEmpty())
			{
				msExchAdminGroupDisplayList = (ArrayList) mailGroupsList.get(0);
				msExchAdminGroupDNList = (ArrayList) mailGroupsList.get(1);
				if(msExchAdminGroupDNList.isEmpty())
				{
					msExchAdminGroupDisplayList=new ArrayList();
					msExchAdminGroupDisplayList.add("No Exchange Administrative Groups Available");
					msExchAdminGroupDNList = new ArrayList();
					msExchAdminGroupDNList.add("0");
				}
			}
			suSessionProp.put("msExchAdminGroupDisplayList", msExchAdminGroupDisplayList);
			suSessionProp.put("msExchAdminGroupDNList", msExchAdminGroupDNList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Compares the string form of value with each row's columnName entry, ignoring case. Rows
	 * without that column never match. The shallow clone lets callers change keys without touching
	 * the cache, and no match returns an empty Hashtable.
	 */
	public static Hashtable getAttributeDetailsFromMap(String columnName,Object value)
	{
		String valueString = value.toString();
		for(Hashtable attributeDetails : getAttributeList())
		{
			if(valueString.equalsIgnoreCase((String)attributeDetails.get(columnName)))
			{
				return (Hashtable)attributeDetails.clone();
			}
		}

		return new Hashtable();
	}

	/**
	 * Thin wrapper over the multi-column lookup.
	 */
	public static Hashtable getAttributeDetails(Hashtable hash)
	{
		return getAttributeDetailsFromMap(hash);
	}

	/**
	 * Thin wrapper over the single-column lookup.
	 */
	public static Hashtable getAttributeDetails(String columnName,Object value)
	{
		return getAttributeDetailsFromMap(columnName, value);
	}

	/**
	 * A row matches only if every key in colValHash equals the row's value, ignoring case. A row
	 * lacking one of the keys throws on toString. An empty colValHash matches the first cached
	 * row.
	 */
	public static Hashtable getAttributeDetailsFromMap(Hashtable colValHash)
	{
		for(Hashtable attributeDetails : getAttributeList())
		{
			boolean isMatched = true;
			for(Enumeration e = colValHash.keys();e.hasMoreElements();)
			{
				String key = (String)e.nextElement();
				String val = colValHash.get(key).toString();
				if(!val.equalsIgnoreCase(attributeDetails.get(key).toString()))
				{
					isMatched = false;
					break;
				}
			}

			if(isMatched)
			{
				return (Hashtable)attributeDetails.clone();
			}
		}

		return new Hashtable();
	}
}
