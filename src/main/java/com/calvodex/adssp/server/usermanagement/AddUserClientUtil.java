/*
 * Translates user attributes held in a session JSON object into the form fields of the add/modify
 * user screen, and turns edited form values back into attribute updates. The set* methods read
 * attribute keys such as ACCOUNT_EXPIRY_DATE, TS_HOME_DIRECTORY or OMA from the JSON object and
 * write UI keys into the same object. getProtocolSettings builds the §-delimited mail protocol
 * entries that setProtocolSettings later matches. updateModifiedValues collects only the
 * attributes whose value changed.
 */
package com.calvodex.adssp.server.usermanagement;

import com.calvodex.adssp.server.selfservice.UserAttributeHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddUserClientUtil 
{
	private static Logger logger = Logger.getLogger(AddUserClientUtil.class.getName());

	/**
	 * ACCOUNT_EXPIRY_DATE is read with optLong, so a missing key gives 0 and counts as "never". A
	 * value at or above the fixed threshold also counts as never. Any other value is converted
	 * with CommonUtil.getSystemTimeFromFileTime and shown as yyyy/MM/dd. In the never case,
	 * today's date fills accountExpiresValue.
	 */
	public static void setAccountProperties(JSONObject suSessionObj,String domainName) throws Exception
	{
		String accountExpiresStatus="";
		String accountExpiresValue="";
		Long ACCOUNT_EXPIRY_DATE = suSessionObj.optLong("ACCOUNT_EXPIRY_DATE");
		String dateString = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis())); 
		accountExpiresStatus="never";
		accountExpiresValue=dateString;
		if((ACCOUNT_EXPIRY_DATE.equals(0L))||(ACCOUNT_EXPIRY_DATE>=5223372036854775807L)){
			accountExpiresStatus="never";
			accountExpiresValue=dateString;
		}else {
			accountExpiresStatus="endOf";
			dateString = new SimpleDateFormat("yyyy/MM/dd").format(new Date(CommonUtil.getSystemTimeFromFileTime(ACCOUNT_EXPIRY_DATE)));
			accountExpiresValue=dateString;
		}
		suSessionObj.put("accountExpiresStatus", accountExpiresStatus);
		suSessionObj.put("accountExpiresValue", accountExpiresValue);
		String logonTo = suSessionObj.optString("LOGON_TO");
		// A non-empty LOGON_TO selects the "followingComputers" option; when it is empty,
		// logonSystems and logonToPermission are left unset.
		if((logonTo!=null)&&(!logonTo.equals(""))){
			suSessionObj.put("logonSystems",logonTo);
			suSessionObj.put("logonToPermission","followingComputers");
		}
	}

	/**
	 * Several keys share the same UserMgmtUtil lists, so the drive and session-limit combos all
	 * offer identical choices.
	 */
	public static void initComboValues(JSONObject suSessionObj) throws Exception
	{		
		suSessionObj.put("homeDriveList", UserMgmtUtil.homeDriveList);
		suSessionObj.put("tsHomeDriveList", UserMgmtUtil.homeDriveList);
		suSessionObj.put("disconnectionValues", UserMgmtUtil.sessionValuesList);
		suSessionObj.put("disconnectionLabel", UserMgmtUtil.sessionLabelList);
		suSessionObj.put("activeSessionValues", UserMgmtUtil.sessionValuesList);
		suSessionObj.put("activeSessionLabel", UserMgmtUtil.sessionLabelList);
		suSessionObj.put("idleSessionValues", UserMgmtUtil.sessionValuesList);
		suSessionObj.put("idleSessionLabel", UserMgmtUtil.sessionLabelList);
	}

	public static void setTSProperties(JSONObject suSessionProp) throws Exception
	{			
		String homeTsDirectory = suSessionProp.optString("TS_HOME_DIRECTORY");
		// A leading backslash marks a network path such as \\host\share, which sets
		// TS_REMOTE_HOME_DIRECTORY to "1". Any other value, including empty, is treated as a local
		// directory.
		if(homeTsDirectory.startsWith("\\")){
			suSessionProp.put("TS_REMOTE_HOME_DIRECTORY","1");
			suSessionProp.put("networkTsHomeDirectory",homeTsDirectory);
			suSessionProp.put("localTsHomeDirectory","");
		}else{
			suSessionProp.put("TS_REMOTE_HOME_DIRECTORY","0");
			// For a local directory, TS_HOME_DRIVE is set to the last entry of homeDriveList; an
			// empty list would throw here.
			suSessionProp.put("TS_HOME_DRIVE",UserMgmtUtil.homeDriveList.get((UserMgmtUtil.homeDriveList.size()-1)));
			suSessionProp.put("networkTsHomeDirectory","");
			suSessionProp.put("localTsHomeDirectory",homeTsDirectory);
		}

		String TS_INHERIT_INITIAL_PROGRAM = suSessionProp.optString("TS_INHERIT_INITIAL_PROGRAM");
		// The stored value is the inverse of the checkbox: "0" means tsInheritInitial is checked.
		if(TS_INHERIT_INITIAL_PROGRAM.equals("0")){
			suSessionProp.put("tsInheritInitial",true);
		}else{
			suSessionProp.put("tsInheritInitial",false);
		}

		String TS_ALLOW_LOGON = suSessionProp.optString("TS_ALLOW_LOGON");
		// These four flags are written only when the attribute is "0". For any other value the key
		// stays absent, and the UI keeps its own default.
		if(TS_ALLOW_LOGON.equals("0")){
			suSessionProp.put("tsAllowLogOn",false);
		}
		String TS_DC_DRIVES = suSessionProp.optString("TS_DC_DRIVES");
		if(TS_DC_DRIVES.equals("0")){
			suSessionProp.put("tsDcDrives",false);
		}
		String TS_DC_PRINTERS = suSessionProp.optString("TS_DC_PRINTERS");
		if(TS_DC_PRINTERS.equals("0")){
			suSessionProp.put("tsDcPrinters",false);
		}
		String TS_DC_DEFAULT_PRINTER = suSessionProp.optString("TS_DC_DEFAULT_PRINTER");
		if(TS_DC_DEFAULT_PRINTER.equals("0")){
			suSessionProp.put("tsDcDedaultPrinter",false);
		}  
	}

	public static void setExchangeAttributes(JSONObject suSessionProp,String domainName) throws Exception
	{

		String oma = suSessionProp.optString("OMA");

		String omaccess="omaEnable";
		String uis="uisEnable";
		String updNotify="updNotifyEnable";
		// OMA code mapping: 0 enables all three; 2 disables omaccess; 1 disables updNotify; 3
		// disables omaccess and updNotify; 5 disables uis and updNotify; 7 disables all. An empty
		// or unlisted code keeps all three enabled.
		if((oma!=null)&&(!oma.equals(""))){
			if(oma.equals("0")){
				omaccess="omaEnable";
				uis="uisEnable";
				updNotify="updNotifyEnable";
			}else if(oma.equals("2")){
				omaccess="omaDisable";
				uis="uisEnable";
				updNotify="updNotifyEnable";
			}if(oma.equals("5")){
				omaccess="omaEnable";
				uis="uisDisable";
				updNotify="updNotifyDisable";
			}else if(oma.equals("1")){
				omaccess="omaEnable";
				uis="uisEnable";
				updNotify="updNotifyDisable";
			}else if(oma.equals("3")){
				omaccess="omaDisable";
				uis="uisEnable";
				updNotify="updNotifyDisable";
			}else if(oma.equals("7")){
				omaccess="omaDisable";
				uis="uisDisable";
				updNotify="updNotifyDisable";
			}
		}
		suSessionProp.put("omaccess",omaccess );
		suSessionProp.put("uis", uis);
		suSessionProp.put("updNotify", updNotify);

		Long KEEP_DELETED_ITEMS = suSessionProp.optLong("KEEP_DELETED_ITEMS");
		// KEEP_DELETED_ITEMS is in seconds and is truncated to whole days by integer division; for
		// example, 1209600 / 86400 = 14 and 100000 / 86400 = 1.
		Long days = KEEP_DELETED_ITEMS / 86400;
		suSessionProp.put("keepDelItemsDays", days.toString());

		String forwardTo = suSessionProp.optString("FORWARD_TO");
		// The forward target is stored as a DN and resolved to a display name for the text field.
		if(!(forwardTo.equals(""))){

			suSessionProp.put("forwardToText", UserMgmtUtil.getMOBDisplayNameFromDN(domainName,forwardTo));
		}

	}

	/**
	 * Each list entry must match one of the strings built by getProtocolSettings exactly, ignoring
	 * case. Because the JVM's file.encoding is part of that string, an entry written under another
	 * encoding matches nothing. Unmatched protocols stay enabled, an empty list enables all three,
	 * and a later matching entry overrides an earlier one.
	 */
	public static void setProtocolSettings(ArrayList<String> list,JSONObject suSessionProp) throws Exception
	{

		String encoding = System.getProperty("file.encoding");
		// cp1252 is rewritten to ISO-8859-1 here and in getProtocolSettings, so both sides put the
		// same encoding name in the strings.
		if( encoding.equalsIgnoreCase("cp1252") ){
			encoding = "ISO-8859-1";
		}
		String owaccess="owaEnable";
		String pop="popEnable";
		String imap="imapEnable";
		String special="§";
		if(!list.isEmpty()){
			for (String string : list) {
				if(string.equalsIgnoreCase("HTTP"+special+"1"+special+"1"+special+""+special+""+special+""+special+""+special+""+special+"")){
					owaccess="owaEnable";
				}else if(string.equalsIgnoreCase("HTTP"+special+"0"+special+"1"+special+""+special+""+special+""+special+""+special+""+special+"")){
					owaccess="owaDisable";
				}else if(string.equalsIgnoreCase("POP3"+special+"1"+special+"1"+special+"4"+special+""+encoding+""+special+"0"+special+""+special+""+special+"")){
					pop="popEnable";
				}else if(string.equalsIgnoreCase("POP3"+special+"0"+special+"1"+special+"4"+special+""+encoding+""+special+"0"+special+""+special+""+special+"")){
					pop="popDisable";
				}else if(string.equalsIgnoreCase("IMAP4"+special+"1"+special+"1"+special+"4"+special+""+encoding+""+special+"0"+special+"1"+special+"0"+special+"0")){
					imap="imapEnable";
				}else if(string.equalsIgnoreCase("IMAP4"+special+"0"+special+"1"+special+"4"+special+" "+encoding+""+special+"0"+special+"1"+special+"0"+special+"0")){
					imap="imapDisable";
				}
			}
		}
		suSessionProp.put("owaccess", owaccess);
		suSessionProp.put("pop", pop);
		suSessionProp.put("imap", imap);

	}

	public static ArrayList<String> getProtocolSettings(String owaccess,String pop,String imap,List checkList){


		ArrayList<String> protocolSettings = new ArrayList<String>();
		String encoding = System.getProperty("file.encoding");
		String special="§";
		if( encoding.equalsIgnoreCase("cp1252") ){
			encoding = "ISO-8859-1";
		}
		// contains uses equals, so checkList must hold Long values; an Integer 1252 would not
		// match. Only protocols whose id is in checkList get an entry, in the order HTTP, POP3,
		// IMAP4. The second field is 1 for enabled and 0 for disabled.
		if(checkList.contains(1252L)){
			if(owaccess.equalsIgnoreCase("owaEnable")){
				protocolSettings.add("HTTP"+special+"1"+special+"1"+special+""+special+""+special+""+special+""+special+""+special+"");
			}else{
				protocolSettings.add("HTTP"+special+"0"+special+"1"+special+""+special+""+special+""+special+""+special+""+special+"");
			}
		}
		if(checkList.contains(1254L)){
			if(pop.equalsIgnoreCase("popEnable")){
				protocolSettings.add("POP3"+special+"1"+special+"1"+special+"4"+special+""+encoding+""+special+"0"+special+""+special+""+special+"");
			}else{
				protocolSettings.add("POP3"+special+"0"+special+"1"+special+"4"+special+""+encoding+""+special+"0"+special+""+special+""+special+"");
			}
		}
		if(checkList.contains(1253L)){
			if(imap.equalsIgnoreCase("imapEnable")){
				protocolSettings.add("IMAP4"+special+"1"+special+"1"+special+"4"+special+""+encoding+""+special+"0"+special+"1"+special+"0"+special+"0");
			}else{
				protocolSettings.add("IMAP4"+special+"0"+special+"1"+special+"4"+special+" "+encoding+""+special+"0"+special+"1"+special+"0"+special+"0");
			}
		} 
		return protocolSettings;
	}

	/**
	 * Appends the attribute's details row, with ATTRIB_VALUE set, only when the value changed. An
	 * empty LOGON_NAME is never submitted. For a JSONArray only the first element counts, compared
	 * with prevVal ignoring case; an empty array clears the attribute only if prevVal was not
	 * already empty.
	 */
	public static void updateModifiedValues(String keyColumn,Object prevVal,Object currVal,List<Hashtable> propertiesList){

		Hashtable h = UserAttributeHandler.getAttributeDetails("ATTRIB_COLUMN_NAME", keyColumn);
		if(keyColumn.equalsIgnoreCase("LOGON_NAME") && currVal.equals("")){

		}
		else if(currVal instanceof JSONArray ){
			List<String> currList = CommonUtil.jsonArrayToArrayList((JSONArray)currVal);
			if(currList.isEmpty()){
				if(!prevVal.equals("")){
					h.put("ATTRIB_VALUE", "");
					propertiesList.add(h);
				}
			}
			else if(currList.get(0).equalsIgnoreCase(prevVal.toString())){

			}else{
				h.put("ATTRIB_VALUE", currList.get(0));
				propertiesList.add(h);
			}
		}else if(!prevVal.equals(currVal)){
			h.put("ATTRIB_VALUE", currVal);
			propertiesList.add(h);
		}
		
		
	}

}
