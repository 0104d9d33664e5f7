/*
 * Assembles and saves each user's portal personalization settings from persistence tables.
 * getPersonalizeSettings calls getUserPersonalizedSettings, which reads the user's
 * ADMPUsersPersonal row and falls back to the row with LOGIN_ID 1. It then fills in default locale
 * and time zone and adds logo, language and naming data. A welcome name starts from a
 * naming-format string with %attribute% tokens: getNamingProperties collects the token names and
 * fetches the user's values through UserUtil, and replaceNames substitutes them. setUserPersonal
 * writes settings back, and the remaining methods turn lookup tables into option lists; most of
 * them catch exceptions, print the stack trace and return what was built so far.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.ImageUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizeHandler {

    /**
     * Per-user settings table, keyed by LOGIN_ID; the row with LOGIN_ID 1 serves as the fallback
     * for users without their own row.
     */
    private static final String SSP_USERPERSONAL_TABLE = "ADMPUsersPersonal";
     
    /**
     * Matches a run of word characters between single percent signs, such as %givenName%; the {1}
     * quantifiers add nothing beyond a plain %.
     */
    private static final String REGEX = "%{1}\\w+%{1}";
    private static Logger logger = Logger.getLogger(PersonalizeHandler.class.getName());
    
    /**
     * Returns the user's settings plus the option lists a settings screen needs. If
     * getUserPersonalizedSettings throws, the empty object created first is returned; a later
     * failure returns the partly filled object.
     */
    public static JSONObject getPersonalizeSettings(Long userId) {
        JSONObject personalizeSettings = new JSONObject();
        try {
            personalizeSettings = getUserPersonalizedSettings(userId);
            ArrayList adsspRoles = TechnicianUtil.getRolesForId(userId);
            // Users whose roles include "SelfService Portal" get only their own values. Everyone
            // else also gets time zones, date/time formats and languages. For them NAMING_FORMATS
            // is replaced by the raw format names from getWelcomeNameFormats, not the rendered
            // samples.
            if(!adsspRoles.contains("SelfService Portal")){
                // USER_LOCALE is always present here, because getUserPersonalizedSettings either
                // copies it from the row or resolves one.
                Locale locale = (Locale) personalizeSettings.get("USER_LOCALE");
                personalizeSettings.put("AVAILABLE_TIME_ZONES", TimeZoneUtil.getAvailableTimeZones(locale));
                personalizeSettings.put("AVAILABLE_DATE_FORMATS", getAvailableFormats("SSPDateFormats"));
                personalizeSettings.put("AVAILABLE_TIME_FORMATS", getAvailableFormats("SSPTimeFormats"));
                personalizeSettings.put("NAMING_FORMATS",getWelcomeNameFormats());
                personalizeSettings.put("LANGUAGE_LIST", getLocaleDetails());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return personalizeSettings;
    }

    /**
     * Merges the user's stored columns, or those of LOGIN_ID 1 when the user has none, with
     * derived defaults, branding and welcome-name data. Unlike most methods here it lets
     * persistence exceptions reach the caller.
     */
    public static JSONObject getUserPersonalizedSettings(Long loginId) throws Exception {
        JSONObject personalizeSettings = null;
        personalizeSettings = new JSONObject();
        // Lookup order is the user first, then LOGIN_ID 1; 1L is boxed so both fit the Long array.
        Long[] userIds = {loginId, (long)1};
        for(Long userId :userIds){
            Criteria c = new Criteria(Column.getColumn(SSP_USERPERSONAL_TABLE, "LOGIN_ID"), userId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get(SSP_USERPERSONAL_TABLE, c); // NO I18N
            if (!dO.isEmpty()) {
                Row row = dO.getFirstRow(SSP_USERPERSONAL_TABLE);
                List<String> columns = row.getColumns();
                for (String col : columns) {
                    // Null columns are skipped, so the has() checks below can tell a missing
                    // locale or time zone apart from a stored one.
                    if (row.get(col) != null) {
                        personalizeSettings.put(col, row.get(col));
                    }
                }
            } 
            // Stops after the user's own row when it gave any column, and after the first pass
            // when the user is 1 anyway. Example: login 5 with no row leaves the object empty, so
            // the loop goes on and copies row 1's columns.
            if((personalizeSettings.length() != 0 && userId !=1L) || loginId.equals(1L))
            {
                break;
            }
        }
        Locale locale = null;
        if (!personalizeSettings.has("USER_LOCALE")) {
            // A locale id of -1 is treated like 0, and 0 selects the default locale.
            // SELECTED_LANGUAGE is set only on this path, not when USER_LOCALE came from the
            // table.
            Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
            if (localeId == -1L) {
                localeId = 0L;
            }
            locale = (localeId == 0L) ? ResourceBundleMgr.getInstance().getDefaultLocale() : ResourceBundleMgr.getInstance().getLocale(localeId);
            personalizeSettings.put("USER_LOCALE", locale);
            personalizeSettings.put("SELECTED_LANGUAGE", localeId);
        } else {
            locale = (Locale) personalizeSettings.get("USER_LOCALE");
        }
        if (!personalizeSettings.has("TIME_ZONE")) {
            // Falls back to the JVM default zone id, for example "UTC".
            personalizeSettings.put("TIME_ZONE", TimeZone.getDefault().getID());
        }
        JSONObject logoProps = ImageUtil.getLogoProps();
        JSONObject welcomeNameJson = getUserDisplayName(loginId);
        personalizeSettings.put("LANGUAGE_LIST",getLocaleDetails());
        // Rendered naming samples need the current user's domain and login name, so they are added
        // only when a credential is available.
        if(AuthUtil.getUserCredential() != null){
        	personalizeSettings.put("NAMING_FORMATS", getNamingFormats(loginId,AuthUtil.getUserCredential().getDomainName(),AuthUtil.getUserCredential().getLoginName()));
        }
        personalizeSettings.put("LOGO_PATH", logoProps.optString("LOGO_PATH"));
        personalizeSettings.put("LOGO_WIDTH", logoProps.optString("LOGO_WIDTH"));
        personalizeSettings.put("LOGO_HEIGHT", logoProps.optString("LOGO_HEIGHT"));
        personalizeSettings.put("WELCOME_NAME", welcomeNameJson.optString("WELCOME_NAME"));
        personalizeSettings.put("SELECTED_FORMAT_ID", welcomeNameJson.optString("SELECTED_FORMAT_ID"));
        personalizeSettings.put("TITLE", logoProps.optString("TITLE"));
        personalizeSettings.put("FAVICON_PATH", logoProps.optString("FAVICON_PATH"));
        personalizeSettings.put("EDIT_PWD_POLICY", ADSSPPersUtil.getSyMParameter("editPwdPolicy"));
        return personalizeSettings;
    }

    /**
     * Produces the URI-encoded welcome name under WELCOME_NAME, plus SELECTED_FORMAT_ID for
     * non-ADSSP users. ADSSP-role users just get the credential's login name, with no format id.
     */
    public static JSONObject getUserDisplayName(Long loginId) {
        String displayName = null;
        JSONObject json = new JSONObject();
        try {
            if(ADSSPRoleHandler.isADSSPUser(loginId)){
                displayName = AuthUtil.getUserCredential().getLoginName();
            }
            else{
                String tN = SSP_USERPERSONAL_TABLE;
                Long userIds[] = {loginId, 1L};
                Long formatId = null;
                Criteria c;
                DataObject o = null;
                try {
                    // The same fallback as getUserPersonalizedSettings, applied only to
                    // NAMING_FORMAT_ID. formatId keeps its value across passes. A user row with a
                    // null format id therefore moves on to row 1, and if row 1 is missing too,
                    // formatId stays null.
                    for(Long userId :userIds){
                        c = new Criteria(Column.getColumn(tN, "LOGIN_ID"), userId, QueryConstants.EQUAL);
                        o = CommonUtil.getPersistence().get(tN, c); //NO I18N
                     	if (!o.isEmpty()) {
                     		Row r = o.getFirstRow(tN);
                     		formatId = (Long) r.get("NAMING_FORMAT_ID");
                     	} 
                     	if(formatId != null && userId != 1)
                         {
                         	break;
                         }
                    }
                    // With no stored choice, the id of the format flagged IS_DEFAULT is used.
                    if(formatId == null){
                        formatId = (Long) getDefaultNamingFormat("FORMAT_ID");
                    }
                    c = new Criteria(Column.getColumn("SSPNamingFormats", "FORMAT_ID"),formatId, QueryConstants.EQUAL);
                    // Fetches the chosen format and the default one together, so
                    // getNamingProperties resolves tokens from both. The default can then be
                    // rendered later without another attribute lookup.
                    c=c.or(new Criteria(Column.getColumn("SSPNamingFormats","IS_DEFAULT"),"1",QueryConstants.EQUAL));
                    Properties domainDetails=ADAuthHandler.getLoginUserDetails(loginId);
                  	String domainName=domainDetails.getProperty("LOGIN_DOMAIN_NAME");
                      String loginName=domainDetails.getProperty("LOGIN_NAME");
                	o = CommonUtil.getPersistence().get("SSPNamingFormats", c);
                    
                   
                    Properties attribDetails=getNamingProperties(loginName, domainName, o);

                    Properties attribValues =(Properties) attribDetails.get("attribValues");
                    String allAttrib[] = (String[])attribDetails.get("attribList");

                    if (!o.isEmpty()) {
                        // Picks the chosen format out of the combined result. A format row whose
                        // FORMAT_VALUE is null renders as the literal "1".
                        Row r = o.getRow("SSPNamingFormats", new Criteria(Column.getColumn("SSPNamingFormats", "FORMAT_ID"), formatId, QueryConstants.EQUAL));
                        if (r != null) {
                        	displayName = r.get("FORMAT_VALUE") != null ? (String) r.get("FORMAT_VALUE") : "1";
                        	displayName = replaceNames(allAttrib, attribValues, displayName);
                                    
                            // A null result means the chosen format uses an attribute the user has
                            // no value for. The method then tries the default format's text and
                            // finally falls back to the plain login name.
                            if (displayName == null) {
                                displayName = (String) getDefaultNamingFormat("FORMAT_VALUE");
                                displayName = replaceNames(allAttrib, attribValues, displayName);
                                if (displayName == null) {
                                    displayName = loginName;
                                }
                            }
                        } else {
                            displayName = loginName;
                        }
                    } else {
                        displayName = loginName;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Encoding also runs when the inner try failed, so displayName may still be null
                // or only partly resolved here.
                displayName = StringUtil.encodeURIComponent(displayName);
                json.put("SELECTED_FORMAT_ID", formatId);
            }
            json.put("WELCOME_NAME", displayName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;    //NO I18N
    }

    /**
     * Lists every naming format by id and stored name, unrendered. It returns an empty array on
     * failure.
     */
    public static JSONArray getWelcomeNameFormats() {
        JSONArray namingFormats = new JSONArray();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("SSPNamingFormats", (Criteria)null);
            Iterator iterator = dataObject.getRows("SSPNamingFormats");
            while(iterator.hasNext()){
                Row row = (Row) iterator.next();
                JSONObject namingFormat = new JSONObject();
                namingFormat.put("SERVER_VALUE",row.get("FORMAT_ID"));
                namingFormat.put("CLIENT_VALUE",row.get("FORMAT_NAME"));
                namingFormat.put("isDefault",row.get("IS_DEFAULT"));
                namingFormats.put(namingFormat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return namingFormats;
    }
    
    /**
     * Returns the requested column of the first IS_DEFAULT = 1 format, or null if there is none or
     * the query fails.
     */
    public static Object getDefaultNamingFormat(String column){
        Object defaulNamingDetails=null;
        try{
            Criteria crit = new Criteria(Column.getColumn("SSPNamingFormats", "IS_DEFAULT"), 1, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SSPNamingFormats", crit);
            if(!dataObject.isEmpty()){
                Row r = dataObject.getFirstRow("SSPNamingFormats");
                defaulNamingDetails = r.get(column);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaulNamingDetails;
    }
    
    /**
     * Returns a Properties holding "attribValues", the user's directory values, and "attribList",
     * a String[] of token names. Example: formats "%givenName% %sn%" and "%displayName%" yield
     * [givenName, sn, displayName]. If an exception occurs, either key may be absent.
     */
    public static Properties  getNamingProperties(String loginName,String domainName,DataObject dataObject){
        Pattern p =  Pattern.compile(REGEX);
        StringBuffer allFormatValue = new StringBuffer();
        Properties attributeDetails=new Properties();
        try{       	
                // The FORMAT_VALUEs of every row are concatenated with no separator and scanned
                // once, so names used by several formats appear once per use in the list.
                Iterator ite = dataObject.get("SSPNamingFormats", "FORMAT_VALUE");
                while (ite.hasNext()) {
                    allFormatValue.append((String) ite.next());
                }
                Matcher m = p.matcher(allFormatValue);
                Properties attribValues = null;
                ArrayList allAttribList = new ArrayList();
                while(m.find()){
                    // Drops the leading and trailing % of each match to keep just the attribute
                    // name.
                    String attribute = allFormatValue.substring(m.start()+1,m.end()-1);
                    allAttribList.add(attribute);
                }
                String allAttrib[] = (String[]) allAttribList.toArray(new String[allAttribList.size()]);
                // A single lookup fetches every attribute that any of the given formats needs.
                attribValues=UserUtil.getUserObjectDetails(loginName, domainName, allAttrib);
                
                
                attributeDetails.put("attribValues", attribValues);
                attributeDetails.put("attribList", allAttrib);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attributeDetails;
    }
    
    /**
     * Replaces each %attribute% token with the user's value. It returns null as soon as a token
     * present in the text has no value. Example: values {givenName=Ann} turn "%givenName%" into
     * "Ann", but "%givenName% %sn%" becomes null.
     */
    public static String replaceNames(String[] allAttrib,Properties attribValues,String displayName){
    	
        for (String attrib : allAttrib) {
            // Attribute names come from \w+ matches, so they hold no regex metacharacters and need
            // no quoting.
            Pattern p =  Pattern.compile("%"+attrib+"%");   // NO I18N
            Matcher m = p.matcher(displayName); 
            String value = attribValues.get(attrib)==null ? null : (String) attribValues.get(attrib);
            
            // A missing value only blanks the whole name when the attribute's %token% occurs in
            // the text. Attributes of other formats are skipped and simply replaced by an empty
            // string.
            if(value==null && displayName.indexOf("%"+attrib+"%")!=-1){
                displayName = null;
                break;
            }
            // quoteReplacement keeps any $ or \ in a directory value literal instead of being read
            // as group references.
            displayName = m.replaceAll(Matcher.quoteReplacement(attribValues.getProperty(attrib, "")));	
        }
        return displayName;		
    }
    
    /**
     * Updates the user's existing row or inserts a new one from the keys of props. loginId is used
     * only for the lookup, so every column of a new row, LOGIN_ID included, comes from props.
     * Failures are printed and swallowed.
     */
    public static void setUserPersonal(Long loginId, JSONObject props) {
    	try {
            Criteria crit = new Criteria(Column.getColumn(SSP_USERPERSONAL_TABLE, "LOGIN_ID"),loginId, QueryConstants.EQUAL);
            DataObject o = CommonUtil.getPersistence().get(SSP_USERPERSONAL_TABLE, crit);
            if(!o.isEmpty()){
                Row r = o.getFirstRow(SSP_USERPERSONAL_TABLE);
                Iterator keys = props.keys();
                while(keys.hasNext()){
                    String key = (String)keys.next();
                    // THEME_COLOR is always overwritten.
                    if(key.equals("THEME_COLOR")){
                        r.set("THEME_COLOR",props.get(key));
                    }
                    else if(key.equals("THEME_FONT_SIZE")){
                        // Font size and font family are written only while the stored value is
                        // still null, so on an existing row the first value saved stays.
                        if(r.get("THEME_FONT_SIZE")==null){
                            r.set("THEME_FONT_SIZE",props.get(key));
                        }
                    }
                    else if(key.equals("THEME_FONT_FAMILY")){
                        if(r.get("THEME_FONT_FAMILY")==null){
                            r.set("THEME_FONT_FAMILY",props.get(key));
                        }
                    }
                    else if(key.equals("LOCALE_ID")){
                        // LOCALE_ID is not stored in this table
                    }
                    else{
                        // JSONObject.NULL is turned into a real null so the column is cleared. The
                        // insert branch below does the same.
                        if(props.get(key)==JSONObject.NULL){
                    	  r.set(key,null);
                    	}
                    	else
                    	r.set(key,props.get(key));
                    }
                }
                // The changed row has to be marked in the DataObject before update() writes it to
                // the database.
                o.updateRow(r);
                CommonUtil.getPersistence().update(o);
            }
            else{
                Row r = new Row(SSP_USERPERSONAL_TABLE);
                Iterator keys = props.keys();
                while(keys.hasNext()){
                    String key = (String)keys.next();
                    if(key.equals("LOCALE_ID")){
                        // LOCALE_ID is not stored in this table
                    }
                    else{
                    	// On insert, every key except LOCALE_ID is copied, font settings included,
                    	// with JSONObject.NULL turned into null.
                    	r.set(key,props.get(key)==JSONObject.NULL ? null : props.get(key));
                    }
                }
                o.addRow(r);
                CommonUtil.getPersistence().add(o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a format table to UNIQUE_ID, SERVER_VALUE and a CLIENT_VALUE of the form "label
     * (pattern)", for example "Day first (dd/MM/yyyy)". It returns null, not an empty array, when
     * the table has no rows or the query fails first.
     */
    public static JSONArray getAvailableFormats(String tableName) throws Exception {
        JSONArray formats = null;
        try {
            DataObject dO = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            if (!dO.isEmpty()) {
                formats = new JSONArray();
                Iterator it = dO.getRows(tableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    JSONObject formatList = new JSONObject();
                    formatList.put("UNIQUE_ID", row.get("UNIQUE_ID"));
                    formatList.put("SERVER_VALUE", row.get("SERVER_VALUE"));
                    formatList.put("CLIENT_VALUE", row.get("CLIENT_VALUE")+" ("+row.get("SERVER_VALUE")+")");
                    formats.put(formatList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formats;
    }

    /**
     * Lists the locales sorted by ascending LOCALE_ID. LOCALE_LANG_COUNTRY joins language and
     * country with an underscore, as in "en_US". It returns an empty array when there are none.
     */
    public static JSONArray getLocaleDetails() throws Exception {
        JSONArray languageList = new JSONArray();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("LocaleDetails"));
            sq.addSelectColumn(Column.getColumn("LocaleDetails", "*"));
            sq.setCriteria((Criteria) null);
            sq.addSortColumn(new SortColumn(Column.getColumn("LocaleDetails","LOCALE_ID"), true));
            Criteria criteria = null;
            DataObject dObj = CommonUtil.getPersistence().get(sq);
            if(!dObj.isEmpty()){
                Iterator it = dObj.getRows("LocaleDetails");
                while(it.hasNext()){
                    JSONObject locale = new JSONObject();
                    Row r = (Row)it.next();
                    locale.put("CLIENT_VALUE", r.get("LOCALE_DISPLAY"));
                    locale.put("SERVER_VALUE", r.get("LOCALE_ID"));
                    locale.put("LOCALE_LANG_COUNTRY", r.get("LOCALE_LANGUAGE")+"_"+r.get("LOCALE_COUNTRY"));
                    languageList.put(locale);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return languageList;
    }

    public static JSONArray getAvailableFonts(String tableName) throws Exception {
        JSONArray formats = null;
        try {
            DataObject dO = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            if (!dO.isEmpty()) {
                // Unlike the other lists, these rows are sorted in memory by CLIENT_VALUE,
                // ascending. An empty table gives null.
                SortColumn sortColumn = new SortColumn(Column.getColumn(tableName, "CLIENT_VALUE"), true);
                dO.sortRows(tableName, new SortColumn[]{sortColumn});
                formats = new JSONArray();
                Iterator it = dO.getRows(tableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    JSONObject formatList = new JSONObject();
                    formatList.put("UNIQUE_ID", row.get("UNIQUE_ID"));
                    formatList.put("SERVER_VALUE", row.get("SERVER_VALUE"));
                    formatList.put("CLIENT_VALUE", row.get("CLIENT_VALUE"));
                    formats.put(formatList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formats;
    }
    
    /**
     * Stores the image path as TITLE_ICON on the SSPASCustomValues row whose AGENT_ID is "-1".
     * update() runs even when no such row exists.
     */
    public static void setTitleIcon(String imagePath){
        try{
            Criteria crit = new Criteria(new Column("SSPASCustomValues", "AGENT_ID"), "-1", QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("SSPASCustomValues", crit);
            if(!obj.isEmpty()){
                Row r = obj.getFirstRow("SSPASCustomValues");
                r.set("TITLE_ICON", imagePath);
                obj.updateRow(r);
            }
            CommonUtil.getPersistence().update(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Renders every naming format with the given user's values for a picker. CLIENT_VALUE is the
     * URI-encoded sample name and SERVER_VALUE the format id.
     */
    public static JSONArray getNamingFormats(Long loginId,String domainName,String loginName){
    	JSONArray namingFormats = new JSONArray();
    	try {
            DataObject dataObject = CommonUtil.getPersistence().get("SSPNamingFormats", (Criteria)null);
            // Tokens of all formats are collected and their values fetched in one call before any
            // format is rendered.
            Properties attribDetails=getNamingProperties(loginName, domainName, dataObject);
            Properties attribValues=(Properties) attribDetails.get("attribValues");
            String allAttrib[] = (String[])attribDetails.get("attribList");
            
            Iterator iterator = dataObject.getRows("SSPNamingFormats");
            // This inner try lets a failure during rendering keep the entries added before it.
            try {
            	
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    String name=(String) row.get("FORMAT_VALUE");
                    name=replaceNames(allAttrib, attribValues, name);
                    // Formats that need an attribute the user lacks are left out of the list
                    // entirely.
                    if(name!=null){
                    
                    JSONObject namingFormat = new JSONObject();
                    namingFormat.put("SERVER_VALUE",row.get("FORMAT_ID"));
                    namingFormat.put("CLIENT_VALUE",StringUtil.encodeURIComponent(name));
                    namingFormat.put("isDefault",row.get("IS_DEFAULT"));
                    namingFormats.put(namingFormat);
                    }
                }//while ends
            } catch (Exception e) {
            	e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return namingFormats;
    }    
}
