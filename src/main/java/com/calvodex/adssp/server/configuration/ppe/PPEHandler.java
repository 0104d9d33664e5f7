/*
 * Stores, reads and enforces password policy rules that are kept per policy and per strength level
 * in the SSPPasswordPolicy table. It also handles per-platform rule messages, dictionary word
 * files, a salted hash history of past passwords and an optional breached-password lookup.
 * getPasswordPolicy flattens policy rows into JSON maps keyed COLUMN_LEVEL (for example
 * MIN_LEN_Custom), and the validatePasswordPolicy overloads read those keys to score a password
 * against the first forced level, with getRating supplying a strength value. The HIBP wrappers run
 * the breached-password lookup only after the rule check passes. Sync-agent helpers serialize a
 * policy row and its dictionary files into ||-separated and marker-delimited text.
 */
package com.calvodex.adssp.server.configuration.ppe;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.agent.passwordmanager.PMHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and constants, so callers use it without an instance, and no state is
 * shared between calls apart from the database, the dictionary folder and the JSON objects passed
 * in.
 */
public class PPEHandler {

    private static Logger logger = Logger.getLogger(PPEHandler.class.getName());

    /**
     * Digest name handed to AuthUtil.getEncryptedPassword for every history entry; changing it
     * stops existing CRYPTED_PASSWORD values from matching in isPHSatisfied and
     * updatePasswordHistory.
     */
    private static final String ENCRYPT_TYPE = "SHA-512";
    /**
     * updatePasswordHistory deletes the oldest stored hash once a user holds this many, whatever
     * the policy's own PASSWORD_HISTORY value is, and getPasswordPolicyDetails reports this number
     * as PASS_HIS_MAX.
     */
    public static final int MAX_PASSWORDS = 24;//Change the value here to control the maximum password count in pwd history table.
    /**
     * Parameter name under which the on/off flag for the breached-password lookup is stored and
     * read as text.
     */
    public static final String HIBP = "HIBP";

    public static final String FORCE_LEVEL = "FORCE_LEVEL";
    public static final String SHOW_POLICY_REQUIREMENTS = "SHOW_POLICY_REQUIREMENTS";
    public static final String PASSWORD_HISTORY = "PASSWORD_HISTORY";

    /**
     * Same table name as the string literal used in most queries here; the two forms are
     * interchangeable.
     */
    public static final String PASSWORD_POLICY_TABLE = "SSPPasswordPolicy";

    /**
     * Range endpoint of the public Pwned Passwords service; hibpCheck appends only the first five
     * hex digits of the SHA-1 hash, so the full hash is never sent.
     */
    private static final String HIBP_URL = "https://api.pwnedpasswords.com/range/";

    /**
     * Copies every column of every level row of the policy into pwdpolicyData as COLUMN_LEVEL
     * strings, turning null into an empty string, keeps POLICY_ID unsuffixed, then adds
     * PASS_HIS_MAX. With rows for Custom and Strong, MIN_LEN appears as MIN_LEN_Custom and
     * MIN_LEN_Strong. Any exception is printed and leaves whatever was already written in place.
     */
    public static void getPasswordPolicyDetails(Long policyId, JSONObject pwdpolicyData)
    {
        try {

            Criteria crit = new Criteria(Column.getColumn("SSPPasswordPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);

            DataObject obj = CommonUtil.getPersistence().get("SSPPasswordPolicy", crit);

            if(!obj.isEmpty())
            {
                Iterator it = obj.getRows("SSPPasswordPolicy");

                while(it.hasNext())
                {
                    Row row = (Row)it.next();
                    if(row != null)
                    {
                        List columnList = row.getColumns();

                        // The level name becomes the key suffix, so two rows with the same
                        // LEVEL_NAME overwrite each other's values.
                        String lN = (String)row.get("LEVEL_NAME");

                        for(int j = 0; j < columnList.size(); j++){
                            String column = (String)columnList.get(j);
                            String value  = row.get(column) != null ? row.get(column).toString(): "";
                            // POLICY_ID is the same on every row, so it is stored once without a
                            // level suffix.
                            if(column.equalsIgnoreCase("POLICY_ID"))
                            {
                                pwdpolicyData.put("POLICY_ID", value);
                            }
                            else
                            {
                                pwdpolicyData.put(column + "_" + lN, value);
                            }
                        }

                    }
                }

            }
            // Added even when the policy has no rows, so callers can always read the history
            // limit.
            pwdpolicyData.put("PASS_HIS_MAX", MAX_PASSWORDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // PPE dict actions starts
    public static ArrayList getDictFiles()
    {
        // Returns the plain file names in the dictionary folder in the order File.listFiles gives,
        // which the platform does not guarantee to be sorted.
        ArrayList dictFiles = new ArrayList();
        // Dictionary folder resolved against the working directory: user.dir, up one level, then
        // webapps/adssp/resources/dictionaries. The same path is rebuilt in every dictionary
        // method here, so moving the folder means changing each copy.
        String dictDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + "resources" + File.separator + "dictionaries" + File.separator;
        File folder = new File(dictDir);
        // listFiles returns null when the folder is missing or unreadable; the loop below then
        // throws NullPointerException to the caller, because this method has no catch.
        File[] listOfFiles = folder.listFiles();
        for(int i = 0; i < listOfFiles.length; i++)
        {
            dictFiles.add(listOfFiles[i].getName());
        }

        return dictFiles;
    }

    /**
     * Convenience overload that resolves messages with the bundle ResourceBundleMgr returns.
     */
    public static void getCustomMsgText(Long policyId, String platform, JSONObject pwdpolicyData){
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        getCustomMsgText(policyId,platform,pwdpolicyData,rb);
    }

    /**
     * Fills pwdpolicyData with a localized message and a display position for each rule and
     * platform, keyed RULE_PLATFORM and RULE_POS_X, where X is the platform's first letter (W, M
     * or G). If the policy has any row in SSPPPECustomizedRules, messages come from there, and
     * each rule without a row falls back to SSPPPEDefaultRules at position -1. A policy with no
     * customized rows gets every default with its stored PRIORITY. Exceptions, including a missing
     * default row, are printed and stop the filling part-way.
     */
    public static void getCustomMsgText(Long policyId, String platform, JSONObject pwdpolicyData,ADSSPResourceBundle rb)
    {
        try {
            // An unrecognized platform leaves the array empty, so no rule keys are added.
            String[] platforms=new String[0];
            if(platform.equals("ALL")){
                platforms = new String[]{"WEB","MOB","GINA"};
            }
            else if(platform.equals("GINA")){
                platforms = new String[] {"GINA"};
            }
            else if(platform.equals("WEB")){
                platforms = new String[] {"WEB"};
            }
            else if(platform.equals("MOB")){
                platforms = new String[] {"MOB"};
            }

            // RULE_NAME values looked up for every platform. Adding a rule needs a matching row in
            // SSPPPEDefaultRules for each platform; otherwise getRow yields null and the loop
            // aborts in the catch.
            String[] ruleNames = {"MIN_LEN", "MAX_LEN", "NO_OF_SPL_CHARS","START_WITH_ALPHA", "UPPER_CASE", "LOWER_CASE",
                    "NUMERAL_REQ","PALINDROME_REQ","PREVENT_REPEATED_CHARS","PREVENT_CHARS_FRM_NAME","EXCLUDED_WORDS","INCREMENTAL_PWD","DICTIONARY","UNICODE_CHARS","PASS_PHRASE_LENGTH","DISALLOW_DIGIT_AS_LAST_CHAR"};

            // Fetched once; if the policy has even one customized row, the else branch below is
            // used for every rule and platform.
            Criteria cri = new Criteria(Column.getColumn("SSPPPECustomizedRules","POLICY_ID"),policyId,QueryConstants.EQUAL);
            DataObject dataobj = CommonUtil.getPersistence().get("SSPPPECustomizedRules", cri);
            // All default rows are fetched once and then filtered in memory with getRow for each
            // rule and platform pair.
            DataObject data_object = CommonUtil.getPersistence().get("SSPPPEDefaultRules", (Criteria) null);
            for(int k = 0; k < platforms.length; k++)
            {
                for(int l = 0; l < ruleNames.length; l++)
                {
                    if(dataobj.isEmpty()){
                        Criteria criteria = new Criteria(Column.getColumn("SSPPPEDefaultRules", "PLATFORM"), platforms[k], QueryConstants.EQUAL);
                        criteria = criteria.and(Column.getColumn("SSPPPEDefaultRules", "RULE_NAME"), ruleNames[l], QueryConstants.EQUAL);
                        Row row = data_object.getRow("SSPPPEDefaultRules", criteria);
                        // RULE_VALUE holds a resource key, so the stored text is the bundle's
                        // translation, not the column value. Example: platform WEB and rule
                        // MIN_LEN write MIN_LEN_WEB and MIN_LEN_POS_W.
                        pwdpolicyData.put(ruleNames[l] + "_" + platforms[k], rb.getString((String) row.get("RULE_VALUE")));
                        pwdpolicyData.put(ruleNames[l] + "_POS_" + platforms[k].substring(0, 1), (String)row.get("PRIORITY"));
                    }
                    else {
                        String pri;
                        String ruleValue;
                        Criteria criteria = new Criteria(Column.getColumn("SSPPPECustomizedRules","POLICY_ID"),policyId,QueryConstants.EQUAL);
                        criteria = criteria.and(Column.getColumn("SSPPPECustomizedRules", "PLATFORM"), platforms[k], QueryConstants.EQUAL);
                        criteria = criteria.and(Column.getColumn("SSPPPECustomizedRules", "RULE_NAME"), ruleNames[l], QueryConstants.EQUAL);
                        Row row = dataobj.getRow("SSPPPECustomizedRules", criteria);
                        // A row with a null RULE_VALUE, which savePPECustomMessage leaves on a new
                        // row when the client sent no text, is handled like a missing row and
                        // shows the default.
                        if(row != null && row.get("RULE_VALUE") != null) {
                            ruleValue = (String) row.get("RULE_VALUE");
                            ruleValue = rb.getString(ruleValue);
                            pri = (String)row.get("PRIORITY");
                        }
                        else {
                            Criteria criteria1 = new Criteria(Column.getColumn("SSPPPEDefaultRules", "PLATFORM"), platforms[k], QueryConstants.EQUAL);
                            criteria1 = criteria1.and(Column.getColumn("SSPPPEDefaultRules", "RULE_NAME"), ruleNames[l], QueryConstants.EQUAL);
                            Row row1 = data_object.getRow("SSPPPEDefaultRules", criteria1);
                            ruleValue = (String) row1.get("RULE_VALUE");
                            ruleValue = rb.getString(ruleValue);
                            // Position -1 marks a rule that has no customized entry for this
                            // platform.
                            pri = "-1";
                        }
                        pwdpolicyData.put(ruleNames[l] + "_" + platforms[k], ruleValue);
                        pwdpolicyData.put(ruleNames[l] + "_POS_" + platforms[k].substring(0, 1), pri);
                    }
                }
            }

            // Popup labels are added only when the request is exactly GINA, not ALL, and only if
            // some rule key was written.
            if(pwdpolicyData.length()!= 0 && platform.equals("GINA")){
                pwdpolicyData.put("RESTRICTED_PATTERNS_TEXT_G", rb.getString("adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_exclude_words_header"));
                pwdpolicyData.put("RESTRICTED_PATTERNS_PPEPOPUP_TEXT_G", rb.getString("adssp.config.management.gina.ppe_popup_restricted_patterns_text"));
                pwdpolicyData.put("PPEPOPUP_TITLE_TEXT_G", rb.getString("adssp.config.management.gina.ppe_popup_title"));
                pwdpolicyData.put("PPEPOPUP_BUTTON_TEXT_G", rb.getString("adssp.config.management.gina.ppe_popup_button_text"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the untranslated resource keys and stored priorities of the default rules for one
     * platform, keyed like getCustomMsgText (RULE_PLATFORM and RULE_POS_X). isCustomMsgModified
     * uses these keys both to build the comparison text and to remember which key to store when
     * nothing changed. On a failure, the entries gathered so far are returned.
     */
    public static JSONObject getDefaultCustomMsg(String platform){
        JSONObject defaultCustomMsg = new JSONObject();

        try{
        String[] ruleNames = {"MIN_LEN", "MAX_LEN", "NO_OF_SPL_CHARS","START_WITH_ALPHA", "UPPER_CASE", "LOWER_CASE",
                "NUMERAL_REQ","PALINDROME_REQ","PREVENT_REPEATED_CHARS","PREVENT_CHARS_FRM_NAME","EXCLUDED_WORDS","INCREMENTAL_PWD","DICTIONARY","UNICODE_CHARS","PASS_PHRASE_LENGTH","DISALLOW_DIGIT_AS_LAST_CHAR"};

        DataObject data_object = CommonUtil.getPersistence().get("SSPPPEDefaultRules",(Criteria) null);

        for(int l = 0; l < ruleNames.length; l++) {
            Criteria criteria = new Criteria(Column.getColumn("SSPPPEDefaultRules", "PLATFORM"), platform, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("SSPPPEDefaultRules", "RULE_NAME"), ruleNames[l], QueryConstants.EQUAL);
            Row row = data_object.getRow("SSPPPEDefaultRules", criteria);
            defaultCustomMsg.put(ruleNames[l] + "_" + platform, (String) row.get("RULE_VALUE"));
            defaultCustomMsg.put(ruleNames[l] + "_POS_" + platform.substring(0, 1), (String) row.get("PRIORITY"));
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultCustomMsg;
    }

    /**
     * Saves the chosen strength level and, for Custom, every rule value from ppeParams, then
     * writes FORCE_LEVEL for that level. It first sets FORCE_LEVEL to 0 on the first row of the
     * policy with a nonzero value, so the level chosen now ends up as the forced one. A missing
     * key or parse error is printed and yields an empty object; sSTATUS appears only when every
     * step ran.
     */
    public static JSONObject savePPEValues(Long policyId, JSONObject ppeParams) {
        JSONObject resultJSON = new JSONObject();
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPPasswordPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            // Selects rows of this policy whose FORCE_LEVEL is not the string 0; getFirstRow then
            // clears one of them.
            c = c.and(new Criteria(Column.getColumn("SSPPasswordPolicy", "FORCE_LEVEL"),"0",QueryConstants.NOT_EQUAL));

            DataObject dataobject = CommonUtil.getPersistence().get("SSPPasswordPolicy", c);

            if(!dataobject.isEmpty()){
                Row row = dataobject.getFirstRow("SSPPasswordPolicy");
                row.set("FORCE_LEVEL","0");
                dataobject.updateRow(row);
                CommonUtil.getPersistence().update(dataobject);
            }
            // PLEVEL selects the level row to update. Only Custom gets its rule columns rewritten;
            // other levels receive only the new FORCE_LEVEL.
            String pLevel = ppeParams.getString("PLEVEL");

            Criteria crit = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, "LEVEL_NAME"), pLevel, QueryConstants.EQUAL));
            DataObject obj = CommonUtil.getPersistence().get(PASSWORD_POLICY_TABLE, crit);
            Row r = obj.getFirstRow("SSPPasswordPolicy");

            if(pLevel.equals("Custom")) {
                // Each getLong or getString throws when its key is absent, which stops the save
                // after the FORCE_LEVEL clearing above has already been persisted.
                r.set("MIN_LEN", ppeParams.getLong("MIN"));
                r.set("MAX_LEN", ppeParams.getLong("MAX"));
                r.set("NO_OF_SPL_CHARS", ppeParams.getLong("SPL_CHAR"));
                r.set("START_WITH_ALPHA", ppeParams.getLong("ALPHA"));
                r.set("UPPER_CASE", ppeParams.getLong("UPP_CASE"));
                r.set("LOWER_CASE", ppeParams.getLong("LOW_CASE"));
                r.set("NUMERAL_REQ", ppeParams.getLong("NUMERAL"));
                r.set("PALINDROME_REQ", ppeParams.getLong("PAL"));
                r.set("PREVENT_REPEATED_CHARS", ppeParams.getLong("REP_CHARS"));
                r.set("PREVENT_CHARS_FRM_NAME", ppeParams.getLong("CHARS_FRM_NAME"));
                r.set("EXCLUDED_WORDS", ppeParams.getString("EXCLUDED"));
                r.set("SHOW_POLICY_REQUIREMENTS", ppeParams.getLong("SHOW_POLICY"));
                r.set("MIN_REQUIREMENTS",ppeParams.getLong("MIN_COND"));
                r.set("PASS_PHRASE_LENGTH",ppeParams.getLong("PASS_PH_MIN"));
                r.set("UNICODE_CHARS",ppeParams.getLong("UNICODE_CHARS"));
                r.set("INCREMENTAL_PWD",ppeParams.getLong("INC_PWD"));
                r.set("DICTIONARY", ppeParams.getString("DIC_VALUE"));
                r.set("DICT_WORDS_CONTAINS", ppeParams.getString("DICT_WORDS_CONTAINS"));
                r.set("PASSWORD_HISTORY",ppeParams.getLong("PWD_HIS"));
                r.set("DISALLOW_DIGIT_AS_LAST_CHAR",ppeParams.getLong("DIGIT_AS_LAST"));
            }
            String ginaEnforce = ppeParams.getString("GINA_ENFORCE");
            String webEnforce  = ppeParams.getString("WEB_ENFORCE");
            String mobileEnforce = ppeParams.getString("MOB_ENFORCE");

            // The three enforce flags are read as binary digits in web, GINA, mobile order: web 1,
            // GINA 1, mobile 0 gives 110, which is 6. All three set gives 7, and mobile alone
            // gives 1. Each flag must be 0 or 1; any other digit makes parseInt throw, and the row
            // is not written.
            int force = Integer.parseInt(webEnforce+ginaEnforce+mobileEnforce,2);

            r.set("FORCE_LEVEL",Integer.toString(force));
            obj.updateRow(r);
            CommonUtil.getPersistence().update(obj);

            resultJSON.put("sSTATUS", "adssp.common.text.success_update");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return resultJSON;
    }

    /**
     * Tells whether any non-empty client message differs from the default message for the same
     * rule and platform. Both texts are filled with the Custom level's rule value through
     * MessageFormat, trimmed and compared with a Collator for the bundle's locale. As a side
     * effect, it writes RULE_PLATFORM_default with the default resource key into customMsg for
     * each compared rule, which savePPECustomMessage reads when the result is false. Returning
     * true on the first difference is enough there, because the client text is then saved and the
     * _default keys are not read. Any exception also yields true.
     */
    private static Boolean isCustomMsgModified(Long policyId, String[] platforms, String[] ruleNames, JSONObject customMsg,ADSSPResourceBundle rb){
        try{
            Collator collator = Collator.getInstance(rb.getLocale());
            Criteria crit = new Criteria(Column.getColumn("SSPPasswordPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("SSPPasswordPolicy", "LEVEL_NAME"), "Custom", QueryConstants.EQUAL));
            // Values come from the Custom level row, so a {0} placeholder in a message becomes,
            // for example, 8 when MIN_LEN is 8 in that row.
            JSONObject policyDetails =  DBUtil.getRowData("SSPPasswordPolicy",crit);

            for(int i=0; i < platforms.length; i++) {
                // Defaults are loaded once per platform and looked up for each rule.
                JSONObject defaultCustomMsgDetails = getDefaultCustomMsg(platforms[i]);
                for (int j = 0; j < ruleNames.length; j++) {
                    String ruleIdentification = ruleNames[j] + "_" + platforms[i];
                    String ruleMsgFromClient = customMsg.optString(ruleIdentification);
                    if(ruleMsgFromClient!= null && !ruleMsgFromClient.isEmpty()) {
                        String defaultCustomMsgKey = defaultCustomMsgDetails.optString(ruleIdentification);
                        String ruleValue = String.valueOf(policyDetails.get(ruleNames[j]));
                        String defaultCustomMsg = rb.getString(defaultCustomMsgKey);
                        if(ruleValue != null)
                            defaultCustomMsg = MessageFormat.format(defaultCustomMsg,ruleValue);
                        // The client text is formatted with the same value, so a message left
                        // equal to the default template compares equal once both are filled in.
                        ruleMsgFromClient = MessageFormat.format(ruleMsgFromClient,ruleValue);
                        customMsg.put(ruleIdentification + "_default", defaultCustomMsgKey);
                        // Texts that the locale's collator ranks as equal count as unmodified,
                        // even if their characters differ.
                        if (collator.compare(defaultCustomMsg.trim(), ruleMsgFromClient.trim()) != 0) {
                            return true;
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            return true;
        }
        return false;
    }


    /**
     * Writes one SSPPPECustomizedRules row for each platform and rule of the policy, updating rows
     * that exist and adding the rest, and persists them all in one update call at the end. The
     * stored message is the client's text when isCustomMsgModified reports a change; otherwise it
     * is the default key that method recorded. An empty client message leaves RULE_VALUE as it
     * was, which is null on a new row. Positions come from priorityObj under RULE_POS_PLATFORM
     * with the full platform name; a missing key throws, nothing is persisted and the result has
     * no sSTATUS.
     */
    public static JSONObject savePPECustomMessage(Long policyId, JSONObject customMsg , JSONObject priorityObj ,ADSSPResourceBundle rb)
    {
        JSONObject resultJSON = new JSONObject();
        try
        {
            Criteria cri = new Criteria(Column.getColumn("SSPPPECustomizedRules","POLICY_ID"),policyId,QueryConstants.EQUAL);
            // Two copies of the same rows are fetched: dataobj only for finding existing rows, and
            // data_object for collecting the additions and updates that are written.
            DataObject dataobj = CommonUtil.getPersistence().get("SSPPPECustomizedRules", cri);
            DataObject data_object = CommonUtil.getPersistence().get("SSPPPECustomizedRules", cri);
            String[] platforms = new String[]{"WEB","MOB","GINA"};

            String[] ruleNames = {"MIN_LEN", "MAX_LEN", "NO_OF_SPL_CHARS","NUMERAL_REQ", "UNICODE_CHARS","START_WITH_ALPHA",
                    "UPPER_CASE", "LOWER_CASE", "PALINDROME_REQ","PREVENT_REPEATED_CHARS","PREVENT_CHARS_FRM_NAME",
                    "EXCLUDED_WORDS","INCREMENTAL_PWD","DICTIONARY", "PASS_PHRASE_LENGTH","DISALLOW_DIGIT_AS_LAST_CHAR"};
                // Computed once before the loop, so either every rule with a non-empty client
                // message takes the client's text, or every such rule takes its default key.
                boolean isCustomMsgModified = isCustomMsgModified(policyId,platforms,ruleNames,customMsg,rb);
                // Marks that the current row was created in this iteration, so it is added rather
                // than updated; it is reset right after use.
                int flag = 0;
                for (int i = 0; i < platforms.length; i++) {
                    for(int j=0; j< ruleNames.length; j++) {

                        Criteria criteria = new Criteria(Column.getColumn("SSPPPECustomizedRules","POLICY_ID"), policyId, QueryConstants.EQUAL);
                        criteria = criteria.and(Column.getColumn("SSPPPECustomizedRules", "PLATFORM"), platforms[i], QueryConstants.EQUAL);
                        criteria = criteria.and(Column.getColumn("SSPPPECustomizedRules", "RULE_NAME"), ruleNames[j], QueryConstants.EQUAL);
                        Row row = dataobj.getRow("SSPPPECustomizedRules", criteria);
                        if (row == null) {
                            row = new Row("SSPPPECustomizedRules");
                            flag = 1;
                        }
                       row.set("PLATFORM",platforms[i]);
                       row.set("RULE_NAME",ruleNames[j]);
                       row.set("POLICY_ID",policyId);
                        String customizedRuleMsg = customMsg.optString(ruleNames[j]+"_"+platforms[i]);
                       if(customizedRuleMsg != null && !customizedRuleMsg.isEmpty()) {
                           // When nothing was modified, the stored value stays a resource key,
                           // which getCustomMsgText translates with whatever bundle it is given.
                           row.set("RULE_VALUE",isCustomMsgModified?customizedRuleMsg:customMsg.get(ruleNames[j]+"_"+platforms[i]+"_default"));
                       }
                       row.set("PRIORITY", priorityObj.getString(ruleNames[j] + "_POS_" + platforms[i]));
                        if(flag == 1)
                        {
                            flag = 0;
                            data_object.addRow(row);
                        }
                        else
                            data_object.updateRow(row);
                    }
                }
                CommonUtil.getPersistence().update(data_object);
                resultJSON.put("sSTATUS", "success");

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return resultJSON;
    }

    /**
     * Deletes a dictionary file and removes its name from the comma-separated DICTIONARY column of
     * every policy level row that mentions it, writing -1 when it was the only entry. Examples
     * with a.txt,b.txt,c.txt: deleting b.txt gives a.txt,c.txt, deleting a.txt gives b.txt,c.txt,
     * and deleting c.txt cuts the last six characters to leave a.txt,b.txt.
     */
    public static void deleteDict(String dictToDelete)
    {
        try
        {
            String dictDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + "resources" + File.separator + "dictionaries" + File.separator;

            File file = new File(dictDir + dictToDelete);

            // Names that resolve outside the dictionary folder, such as ones containing .., end
            // the method before any file or row is touched.
            if(!isInsideFolder(new File(dictDir), file))
                return;

            // The result of delete is not consulted, so the rows are rewritten whether or not the
            // file could be removed.
            file.delete();

            // CONTAINS also selects rows where the name is only part of a longer entry, such as
            // a.txt inside ba.txt; those rows match none of the branches below and are written
            // back unchanged.
            Criteria criteria = new Criteria(Column.getColumn("SSPPasswordPolicy", "DICTIONARY"), dictToDelete, QueryConstants.CONTAINS);

            String dict = null;

            DataObject dObj = CommonUtil.getPersistence().get("SSPPasswordPolicy", criteria);

            Iterator<Row> it = dObj.getRows("SSPPasswordPolicy");

            while (it.hasNext()) {

                Row row = it.next();

                dict = (String) row.get("DICTIONARY");

                if (dict.equals(dictToDelete)) {
                    // -1 is the value that the validators and sync helpers treat as no dictionary.
                    row.set("DICTIONARY", "-1");
                }
                else if (dict.contains("," + dictToDelete + ",")) {
                    row.set("DICTIONARY", dict.replaceAll("," + dictToDelete + ",", ","));
                }
                else if (dict.startsWith(dictToDelete + ",")) {
                    row.set("DICTIONARY", dict.replaceAll(dictToDelete + ",", ""));
                }
                else if (dict.endsWith("," + dictToDelete)) {
                    // Drops the name and its leading comma, which together are the name's length
                    // plus one characters.
                    row.set("DICTIONARY", dict.substring(0, dict.length() - (dictToDelete.length() + 1)));
                }
                dObj.updateRow(row);
            }
            CommonUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The separator appended to the
     * folder path keeps a sibling folder whose name starts with the same text, such as
     * dictionaries2, from being accepted.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        String basePath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Deletes the dictionary files of each policy that PolicyHandler lists for the domain; policy
     * rows are not changed here.
     */
    public static void deleteAllDictsForDomain(String domainName) {
        try{
            ArrayList policyIds = new ArrayList();
            policyIds = PolicyHandler.getAllPolicyIdsForDomain(domainName);
            for(int i = 0; i < policyIds.size(); i++)
            {
                deleteAllDictsForPolicy((Long)policyIds.get(i));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes every file in the dictionary folder whose name, minus its last four characters, ends
     * in an underscore followed by the policy id. Example: custom_1201.txt becomes custom_1201,
     * then 1201, and is deleted for policy 1201.
     */
    public static void deleteAllDictsForPolicy(Long policyId)
    {
        String dictDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + "resources" + File.separator + "dictionaries" + File.separator;

        try {
            File folder = new File(dictDir);

            File[] listOfFiles = folder.listFiles();

            for(int i = 0; i < listOfFiles.length; i++)
            {
                // The file name is taken as the text after the last backslash in the path.
                String[] pathParts = listOfFiles[i].toString().split("\\\\");

                String dictFileName = pathParts[pathParts.length - 1];

                // Expects a four-character extension such as .txt; a name shorter than four
                // characters throws, and the catch stops the remaining deletions.
                String dic = dictFileName.substring(0,dictFileName.length() - 4);

                // A name without an underscore keeps all of its text, so it matches only if the
                // whole remaining name equals the id.
                dic = dic.substring(dic.lastIndexOf("_") + 1);

                if(dic.equals(Long.toString(policyId)))
                    listOfFiles[i].delete();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads every dictionary named in the comma-separated DICTIONARY_Custom entry of fields and
     * joins their lines into one string, each line followed by ||. It returns an empty string when
     * that entry is -1. With getEscapedDictWords set, backslashes and double quotes are prefixed
     * with a backslash. On a failure it returns the empty string, unless the failure happened
     * during escaping.
     */
    public static String getDictWords(JSONObject fields, boolean getEscapedDictWords){

        StringBuilder sb = null;

        String dictWords = "";

        try{

            sb = new StringBuilder();

            // The Custom level's dictionaries are used whichever level is being checked.
            String dictFiles = fields.getString("DICTIONARY_Custom");

            if(dictFiles.equals("-1"))
                return "";

            String[] dictFilesArray = dictFiles.split(",");

            String fileName, line;

            BufferedReader br;

            for(String dictFile:dictFilesArray)
            {
                String dictDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + "resources" + File.separator + "dictionaries" + File.separator;
                fileName = dictDir + dictFile;
                // Names that resolve outside the dictionary folder are skipped instead of failing
                // the read.
                if(!isInsideFolder(new File(dictDir), new File(fileName)))
                    continue;
                br = new BufferedReader(new FileReader(fileName));

                line = br.readLine();

                while(line != null)
                {
                    sb.append(line);
                    // || separates words; dictCheck splits on the same token, so a line containing
                    // || is cut into several words.
                    sb.append("||");

                    line = br.readLine();
                }
                br.close();
            }

            dictWords = sb.toString();
            if(getEscapedDictWords){
                // Regex replacement in which each single backslash becomes two.
                dictWords = dictWords.replaceAll("\\\\", "\\\\\\\\");
                // Each double quote becomes a backslash followed by the quote.
                dictWords = dictWords.replaceAll("\\\"", "\\\\\\\"");
                dictWords = dictWords.replaceAll(",$", "");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return dictWords;
    }
    //PPE dict actions ends

    //PPE Validations

    /**
     * Checks if the password fails to satisfy PPE and HIBP validations.
     * @throws Exception
     */
    public static JSONObject validatePasswordPolicy(String pwd, String oldPwd, long policyId, String loginName) throws Exception
    {
    	// Runs the rule check of the (policyId, pwd, oldPwd, loginName) overload and, only if that
    	// passes, the breached-password lookup. It then adds isPPESatisfied, isHIBPSatified, their
    	// conjunction pwdCheckResult and a status resource key to the rule result. The status key
    	// changes to the HIBP key only when the rules pass and the lookup finds the password;
    	// otherwise it keeps the generic failure key, even when both checks pass.
    	boolean isPPESatisfied = false;
    	boolean isHIBPSatified = false;
        String statusMsg = "adssp.error.reset.server_side_validation_failed";
    	JSONObject result = new JSONObject();
    	try
    	{
    		result = validatePasswordPolicy(policyId, pwd, oldPwd, loginName);
    		// The rule result stores isFailed as an int, so this unboxing works; 0 means passed.
    		isPPESatisfied = (int)result.get("isFailed")==0;
    		if(isPPESatisfied)
    		{
    			// hibpCheck returns true when the password was found, hence the negation.
    			isHIBPSatified = (!hibpCheck(pwd));
                if(!isHIBPSatified) {
                    statusMsg = "adssp.admin.integration.status_msg.hibp";
                }
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	// Written after the try, so the flags are present even when the check threw; in that case
    	// both are false.
    	result.put("isHIBPSatified", isHIBPSatified);
		result.put("isPPESatisfied", isPPESatisfied);
		result.put("pwdCheckResult", isHIBPSatified && isPPESatisfied);
        result.put("statusMsg", statusMsg);
    	return result;
    }

    /***
     * This method is to get pwd policy result for ADSSP Sync Agent.
     * If the policy doesnt affect any operation of Sync agent, Then send only HIBP.
     * If the policy has ChangePassword, ResetPassword enabled, only then do the check for PPE
     * @throws Exception
     */
    public static String getPwdPolicyResultForAgent(String pwd, String oldPwd, long policyId, String loginName,HttpServletRequest request) throws Exception
    {
        // Returns the check result as text for a sync client, with HIBPCheckResult, PPECheckResult
        // and PWDCheckResult each followed by ||. When getPwdPolicyForAgent returns null, only the
        // breached-password lookup runs and the rule check is reported as passed.
        JSONObject result = new JSONObject();
        String ret = "";
        Boolean isHIBPSatified = true;
        try {
            String userAgent    = request.getHeader("User-Agent");
            String version      = request.getParameter("Version");

            // Version digits are joined and right-padded with zeros to at least four, so 5.3
            // becomes 5300 and 5.3.1 becomes 5310, which lets versions with fewer parts compare as
            // whole numbers.
            if(version != null)
            {
                version = version.replace(".", "");
                int i =0;
                while(version.length() < 4)
                {
                    version += "0";
                    i++;
                }
            }

            if (getPwdPolicyForAgent(policyId) != null)
            {
                // Clients identified as ADSSPClientSoftware at 5300 or above, or as PwdSyncAgent,
                // get the overload with per-rule counts; other clients get the mixed-case rule
                // set. A missing User-Agent header throws here, and the exception is only printed.
                if (((userAgent.equalsIgnoreCase("ADSSPClientSoftware") && (version != null && Long.parseLong(version) >= 5300)) || (userAgent.equalsIgnoreCase("PwdSyncAgent"))))
                {
                    result = validatePasswordPolicy(pwd, oldPwd, policyId, loginName);
                }
                else
                {
                    result = validatePasswordPolicy(loginName, pwd, oldPwd, policyId);
                }
            }
            else
            {
                isHIBPSatified = (!hibpCheck(pwd));
                result.put("isHIBPSatified", isHIBPSatified);
                result.put("isPPESatisfied", true);
                result.put("pwdCheckResult", isHIBPSatified);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Built outside the try: if the result lacks any of the three keys, getString throws and
        // the exception reaches the caller.
        ret = "HIBPCheckResult="          +result.getString("isHIBPSatified")    +"||"+
                "PPECheckResult="                 +result.getString("isPPESatisfied")+"||"+
                "PWDCheckResult="                      +result.getString("pwdCheckResult")+"||";
        return ret;
    }

    /**
     * Flattens every level row of the policy into pwdPolicy as COLUMN_LEVEL strings, POLICY_ID
     * included, and returns the LEVEL_NAME of the forced row. A level counts as forced when its
     * FORCE_LEVEL is neither 0 nor 000. With no forced row the result is Strong, and with several,
     * the last one iterated wins. Every value is stored as a string, which is why the validators
     * cast to String before parsing.
     */
    public static String getPasswordPolicy(Long policyId,JSONObject pwdPolicy)
    {
        String forcedLevel = "Strong";
        try
        {

            Criteria crit = new Criteria(Column.getColumn("SSPPasswordPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);

            DataObject obj = CommonUtil.getPersistence().get("SSPPasswordPolicy", crit);

            if(!obj.isEmpty())
            {
                Iterator it = obj.getRows("SSPPasswordPolicy");

                while(it.hasNext())
                {
                    Row row = (Row)it.next();
                    if(row != null)
                    {
                        List columnList = row.getColumns();

                        String lN = (String)row.get("LEVEL_NAME");

                        for(int j = 0; j < columnList.size(); j++){
                            String column = (String)columnList.get(j);
                            String value  = row.get(column) != null ? row.get(column).toString(): "";
                            pwdPolicy.put(column + "_" + lN, value);
                            if(column.equals("FORCE_LEVEL") && (!value.equals("0") && !value.equals("000")))
                                forcedLevel = lN;
                        }

                    }
                }

            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return forcedLevel;
    }

    public static JSONObject setCNSCount(String pwd)throws Exception {
        //this method will return count of lower case charactes,upper case,numbers,spl charactes and not english charactes in the pwd.
        JSONObject charCount = new JSONObject();
        long lower = 0L;
        long upper = 0L;
        long num = 0L;
        long unic = 0L;
        long spl = 0L;

        // Counts by ASCII range: a-z, A-Z and 0-9 first, then the printable punctuation blocks
        // including space (32-47, 58-64, 91-96, 123-126) as special, and any char above 127 as
        // unicode. Control characters and 127 fall into no bucket. Example: aB3$é gives one of
        // each.
        for(int i=0;i < pwd.length(); i++) {
            if(pwd.charAt(i) <= 'z' && pwd.charAt(i) >= 'a')
                lower++;
            else if(pwd.charAt(i) <= 'Z' && pwd.charAt(i) >= 'A')
                upper++;
            else if(pwd.charAt(i) <= '9' && pwd.charAt(i) >= '0')
                num++;
            else if((pwd.charAt(i) <= '/' && pwd.charAt(i) >= ' ') || (pwd.charAt(i) <= '@' && pwd.charAt(i) >= ':') || (pwd.charAt(i) <= '`' && pwd.charAt(i) >= '[') || (pwd.charAt(i) <= '~' && pwd.charAt(i) >= '{'))
                spl++;
            else if(pwd.charAt(i) > 127)
                unic++;
        }

        charCount.put("lower",lower);
        charCount.put("upper",upper);
        charCount.put("numbers",num);
        charCount.put("unicode",unic);
        charCount.put("specialchars",spl);
        return charCount;
    }


    /**
     * Checks if the password satisfies the forced level of the password policy.
     * @throws Exception
     */
    public static JSONObject validatePasswordPolicy(Long policyId, String pwd,String oldPwd, String loginName) throws Exception
    {
        // Checks pwd against the first forced level in the order Custom, Strong, Good, Weak, Too
        // Short, storing 1 or 0 for each enabled rule in condresult and setting isFailed. When
        // MIN_REQUIREMENTS_Custom is -1, every enabled rule must pass; otherwise at least that
        // many counted rules must pass. Excluded-word and dictionary hits fail the password in
        // both modes and are never counted. Success gives rating 3; otherwise getRating decides. A
        // reached pass-phrase length, or having no forced level, then sets isFailed to 0.
        JSONObject result = new JSONObject();
        JSONObject condresult = new JSONObject();
        try
        {
            boolean passPhMinLenFlag = false;
            boolean isForcedFlag = false;
            int rating = 1;

            // Order matters: the values below are read by stepping ind through this array, so
            // inserting a name shifts every later read. PASS_PHRASE_LENGTH and MIN_REQUIREMENTS
            // are read by name, always from the Custom level.
            String[] pPAs = {"MIN_LEN", "MAX_LEN", "NO_OF_SPL_CHARS", "EXCLUDED_WORDS", "START_WITH_ALPHA", "UPPER_CASE", "LOWER_CASE",
                    "NUMERAL_REQ", "PALINDROME_REQ", "PREVENT_REPEATED_CHARS", "PREVENT_CHARS_FRM_NAME", "DICTIONARY","UNICODE_CHARS","INCREMENTAL_PWD","PASSWORD_HISTORY", "DISALLOW_DIGIT_AS_LAST_CHAR"};

            JSONObject fields =  new JSONObject();

            getPasswordPolicy(policyId,fields);

            Long lower = 0L;
            Long upper = 0L;
            Long num = 0L;
            Long spl = 0L;
            Long unic = 0L;

            JSONObject charCount = setCNSCount(pwd);

            lower = (Long)charCount.get("lower");
            upper = (Long)charCount.get("upper");
            num   = (Long)charCount.get("numbers");
            unic  = (Long)charCount.get("unicode");
            spl   = (Long)charCount.get("specialchars");

            String[] levels = { "Custom", "Strong", "Good", "Weak", "Too Short" };

            int l = 0;

            while(l<levels.length){

                String level = levels[l];

                // org.json get throws when a key is missing, so a policy lacking a row for any
                // level tried before the forced one ends up in the catch with isFailed 1.
                long isForced = Long.parseLong((String) fields.get("FORCE_LEVEL" + "_" + level));

                if (isForced == 0) {
                    l++;
                    continue;
                }

                isForcedFlag = true;
                // From here on, the level is used as a key suffix, for example _Strong.
                level = "_" + level;

                int ind = 0;

                long minLen        = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long maxLen        = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long noOfSplCh     = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                String exWords     = (String) fields.get(pPAs[ind++] + level);
                int isStWAlpha     = Integer.parseInt((String) fields.get(pPAs[ind++] +level));
                long isUpperCase   = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long isLowerCase   = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long isNumReq      = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long isPalAva      = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long isPreRepCh    = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long isPreChFName  = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                // The pass-phrase length is read outside the pPAs order and does not advance ind.
                long passPhMinLen  = Long.parseLong((String) fields.get("PASS_PHRASE_LENGTH"+"_Custom"));
                String dict        = (String)fields.get(pPAs[ind++] + level);
                long unicodeChars  = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long incremental   = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long pwdHistory    = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long lastDigit     = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long noOfCond      = Long.parseLong((String) fields.get("MIN_REQUIREMENTS" + "_Custom"));

                long condCount = 0;
                long flag = 0;
                boolean splRule = false;

                // A nonzero pass-phrase length that the password reaches sets passPhMinLenFlag,
                // which later overrides the outcome to passed. Example: with a setting of 20, a
                // 24-character password passes even without a required digit or a dictionary-free
                // text.
                if (passPhMinLen <= pwd.length()){
                    if(passPhMinLen != 0) {
                        condresult.put("passPhMinLen",1);
                        passPhMinLenFlag = true;
                    }
                    else
                        condresult.put("passPhMinLen",0);
                }
                else
                    condresult.put("passPhMinLen", 0);

                // Each counted rule below has the same shape: it is skipped when its setting is 0
                // (maxLen uses -1); otherwise it adds to condCount on success or to flag on
                // failure, and stores 1 or 0 in condresult.
                if(minLen != 0) {
                    if(pwd.length() >= minLen) {
                        condCount++;
                        condresult.put("minLen",1);
                    }
                    else {
                        flag++;
                        condresult.put("minLen",0);
                    }
                }
                if(maxLen != -1) {
                    if(pwd.length() <= maxLen) {
                        condCount++;
                        condresult.put("maxLen",1);
                    }
                    else {
                        flag++;
                        condresult.put("maxLen",0);
                    }
                }
                // The special, upper, lower, numeral and unicode settings are minimum counts,
                // compared with the totals from setCNSCount.
                if(noOfSplCh != 0) {
                    if(spl >= noOfSplCh) {
                        condCount++;
                        condresult.put("noOfSplCh",1);
                    }
                    else {
                        flag++;
                        condresult.put("noOfSplCh",0);
                    }
                }
                // Excluded words set splRule instead of flag, so a hit fails the password even
                // when enough other rules pass.
                if(!exWords.equals("")) {
                    if (!isExWordsAva(pwd, exWords))
                        condresult.put("exWords", 1);
                    else {
                        splRule = true;
                        condresult.put("exWords", 0);
                    }
                }
                if(isStWAlpha !=0) {
                    // isStWAlpha is a bitmask of the allowed kinds of first character; see
                    // isPwdStWAlpha.
                    if(isPwdStWAlpha(pwd,isStWAlpha)) {
                        condCount++;
                        condresult.put("isStWAlpha",1);
                    }
                    else {
                        flag++;
                        condresult.put("isStWAlpha",0);
                    }
                }
                if(isUpperCase != 0) {
                    if(upper >= isUpperCase) {
                        condCount++;
                        condresult.put("isUpperCase",1);
                    }
                    else {
                        flag++;
                        condresult.put("isUpperCase",0);
                    }
                }
                if(isLowerCase != 0)
                {
                    if(lower >= isLowerCase) {
                        condCount++;
                        condresult.put("isLowerCase",1);
                    }
                    else {
                        flag++;
                        condresult.put("isLowerCase",0);
                    }
                }
                if(isNumReq != 0){
                    if(num >= isNumReq) {
                        condCount++;
                        condresult.put("isNumReq",1);
                    }
                    else {
                        flag++;
                        condresult.put("isNumReq",0);
                    }
                }
                // Only the value 1 enables the palindrome rule; other nonzero values do nothing
                // here.
                if(isPalAva == 1) {
                    if(!isPalindrome(pwd)) {
                        condCount++;
                        condresult.put("isPalAva",1);
                    }
                    else {
                        flag++;
                        condresult.put("isPalAva",0);
                    }
                }
                if(isPreRepCh != 0)
                {
                    // The setting is the longest allowed run of one character; see
                    // isCharsRepeated.
                    if(!isCharsRepeated(pwd,isPreRepCh)) {
                        condCount++;
                        condresult.put("isPreRepCh",1);
                    }
                    else {
                        flag++;
                        condresult.put("isPreRepCh",0);
                    }
                }
                if(isPreChFName != 0) {
                    // The setting is the length of the user-name fragments to look for, and -1
                    // means the whole name.
                    if(!isCharsAvaFrmUN(loginName,pwd,isPreChFName)) {
                        condCount++;
                        condresult.put("isPreChFName",1);
                    }
                    else {
                        flag++;
                        condresult.put("isPreChFName",0);
                    }
                }
                //Added Dictionary 0 for fail 1 for successs
                if(!dict.equals("-1")) {
                    // dictCheck also stores the matched word in fields under matchedDicWord, which
                    // is copied into condresult below.
                    boolean dcheck = dictCheck(pwd,fields);
                    if(!dcheck) {
                        condresult.put("dict",1);
                    }
                    else {
                        splRule = true;
                        condresult.put("dict",0);
                        String matchedDicWord = "";
                        if(fields.get("matchedDicWord") != null)
                        {
                            matchedDicWord = (String)fields.get("matchedDicWord");
                        }
                        condresult.put("matchedDicWord",matchedDicWord);
                    }
                }
                //Added Unicode Characters
                if(unicodeChars != 0) {
                    if(unic >= unicodeChars)
                    {
                        condCount++;
                        condresult.put("unicodeChars",1);
                    }
                    else
                    {
                        flag++;
                        condresult.put("unicodeChars",0);
                    }
                }
                //Incremental Passwords
                if(incremental != 0) {
                    // Reuses the user-name fragment check on the old password: with a setting of
                    // 4, any four consecutive characters of the old password found in the new one
                    // fail it.
                    if(!isCharsAvaFrmUN(oldPwd, pwd, incremental)) {
                        condCount++;
                        condresult.put("incremental",1);
                    }
                    else {
                        flag++;
                        condresult.put("incremental",0);
                    }
                }

                //Disallow digit as the last character
                if(lastDigit != 0) {
                    if(!isLastCharDigit(pwd,lastDigit))
                    {
                        condCount++;
                        condresult.put("isLastDigit",1);
                    }
                    else
                    {
                        flag++;
                        condresult.put("isLastDigit",0);
                    }
                }
                // Example with MIN_REQUIREMENTS 3: length, upper case and special pass while
                // numeral fails, so condCount is 3 and the password passes unless splRule is set.
                // With -1, that same numeral failure would fail it.
                if(noOfCond != -1)
                {
                    if(condCount >= noOfCond && !splRule) {
                        result.put("isFailed", 0);
                    }
                    else {
                        result.put("isFailed", 1);
                    }
                }
                else {
                    if(splRule || flag > 0)
                    {
                        result.put("isFailed", 1);
                    }
                    else {
                        result.put("isFailed", 0);
                    }
                }
                // Only the first forced level is checked.
                break;
            }

            // isFailed was put as an int and optString turns it into text; when no level was
            // forced the key is absent, so the rating is computed.
            if("0".equals(result.optString("isFailed"))) {
                rating = 3;
            } else {
                rating = getRating(loginName,pwd,oldPwd,fields);
            }

            // Applied after the rating has been chosen from the earlier outcome.
            if(passPhMinLenFlag){
                result.put("isFailed", 0);
            }

            // When no level is forced and nothing threw, the password is accepted.
            if(!isForcedFlag)
                result.put("isFailed", 0);

            result.put("condresult",condresult);
            result.put("rating",rating);

        }
        catch(Exception e)
        {
            // Any exception, such as a missing key or an unparsable number, fails the password
            // with rating 1.
            e.printStackTrace();
            result.put("isFailed", 1);
            result.put("condresult",condresult);
            result.put("rating",1);
        }
        return result;
    }


    /**
     * Splits exWords on commas and reports whether any entry occurs in pwd, ignoring case.
     * Example: admin,test matches MyAdmin1.
     */
    public static boolean isExWordsAva(String pwd,String exWords)
    {
        String[] arr = exWords.split(",");

        for(int i=0;i < arr.length;i++) {
            if(pwd.toLowerCase().indexOf(arr[i].toLowerCase()) != -1)
            { return true;}
        }

        return false;
    }

    /**
     * Checks the first character against a bitmask: 1 allows A-Z, 2 allows a-z, 4 allows printable
     * ASCII punctuation or space, and 8 allows any digit Character.isDigit accepts. Example: 3
     * accepts either letter case and rejects 7abc. An empty password throws
     * StringIndexOutOfBoundsException.
     */
    public static boolean isPwdStWAlpha(String pwd,int isStWAlpha) {
        Character ch = pwd.charAt(0);
        if (((isStWAlpha & 1) != 0) && (ch <= 'Z' && ch >= 'A'))
            return true;
        if (((isStWAlpha & 2) != 0) && (ch <= 'z' && ch >= 'a'))
            return true;
        if (((isStWAlpha & 4) != 0) && (ch <= '/' && ch >= ' ' || ch <= '@' && ch >= ':' || ch <= '`' && ch >= '[' || ch <= '~' && ch >= '{'))
            return true;
        if (((isStWAlpha & 8) != 0) && Character.isDigit(ch))
            return true;

        return false;
    }

    /**
     * Reports whether pwd matches a word from the Custom level's dictionary files, ignoring case:
     * by substring when DICT_WORDS_CONTAINS_Custom is true, and by whole-string equality
     * otherwise. It first resets matchedDicWord in fields to empty and then sets it to the
     * matching word, so callers read the match from fields after the call.
     */
    public static boolean dictCheck(String pwd,JSONObject fields) throws Exception
    {
        String dictWords = PPEHandler.getDictWords(fields,false);
        String[] arr = dictWords.split(Pattern.quote("||"));
        fields.put("matchedDicWord", "");
        if(((String) fields.get("DICT_WORDS_CONTAINS"+ "_Custom")).equals("true")) {
            for(int i=0;i < arr.length;i++) {
                // Empty entries, which come from blank lines, are skipped; the contains test would
                // otherwise find an empty word in every password.
                if(arr[i].length() > 0 && pwd.toLowerCase().indexOf(arr[i].toLowerCase()) != -1) {
                    fields.put("matchedDicWord",arr[i]);
                    return true;
                }
            }
        }else {
            for(int i=0;i < arr.length;i++) {
                if(arr[i].length() > 0 && pwd.toLowerCase().equals(arr[i].toLowerCase()) ) {
                    fields.put("matchedDicWord",arr[i]);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true when pwd contains, ignoring case, any run of isPreChFName consecutive
     * characters of userName. Example: userName John, pwd xjohx1, setting 3: the fragments joh and
     * ohn are tried, and joh is found. A setting longer than the name tests nothing and gives
     * false, and a null userName or setting is caught and also gives false.
     */
    public static boolean isCharsAvaFrmUN(String userName,String pwd, Long isPreChFName) {
        try
        {
            boolean rep = false;

            String lowerPwd = pwd.toLowerCase();

            String uName = userName.toLowerCase();

            for(int i=0;i < uName.length();i++)
            {
                // -1 makes the window the whole name, so only i = 0 fits and the full name is
                // searched.
                int condition = (isPreChFName.intValue() == -1) ? (i + uName.length()) : (i + isPreChFName.intValue());

                if(condition <= uName.length())
                {
                    String check = uName.substring(i,condition);

                    if(lowerPwd.contains(check))
                    {  rep = true; break;}
                }
            }
            return rep;
        }
        catch(Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Returns true when some character, ignoring case, appears more than isPreRepCh times in a
     * row. Example with 2: aaab holds a run of three and gives true, while aab gives false. A
     * password shorter than isPreRepCh plus one returns false at once, since it cannot hold such a
     * run.
     */
    public static boolean isCharsRepeated(String pwd,Long isPreRepCh) {
        pwd = pwd.toLowerCase();
        boolean same = false;
        int repCh = isPreRepCh.intValue();

        if(pwd.length() < repCh + 1)
            return false;
        // i stops repCh positions before the end, since a run longer than repCh cannot start
        // later.
        for(int i = 0;i < pwd.length() - repCh;i++) {
            int count = 1;
            // Counts the run starting at i by comparing neighbors, stopping at the first change or
            // after repCh plus one comparisons.
            for(int j = i;j <= i+repCh && j < pwd.length() - 1;j++) {
                if(pwd.charAt(j) == pwd.charAt(j+1)) {
                    count++;
                }
                else {
                    break;
                }
            }

            if(count > isPreRepCh) {
                same = true;
            }
        }

        return same;
    }

    /**
     * Case-insensitive comparison of mirrored positions; an empty or one-character password counts
     * as a palindrome.
     */
    public static boolean isPalindrome(String pwd) {
        pwd = pwd.toLowerCase();
        int n = pwd.length();
        for (int i = 0; i < n/2; i++)
            if (pwd.charAt(i) != pwd.charAt(n-i-1))
                return false;

        return true;
    }

    /**
     * True when the final character is a digit by Character.isDigit; an empty password throws.
     */
    public static boolean isLastCharDigit(String pwd, long lastDigit){
        return Character.isDigit(pwd.charAt(pwd.length() - 1));
    }

    //TO Return the rating for the PPE.
    public static int getRating(String userName,String pwd,String oldPwd,JSONObject fields) throws Exception {

        //1 for too short
        //2 for good
        //3 for strong

        if(isStrongPwd(userName,pwd,oldPwd,fields))
            return 3;
        else if(isSatisfied(userName,pwd,oldPwd,"Good",fields))
            return 2;
        // Reached when neither the strong bar nor the Good level is fully satisfied.
        return 1;
    }

    //TO Check the Strong Password
    public static boolean isStrongPwd(String userName,String pwd,String oldPwd,JSONObject fields) throws Exception {

        // Strong is the bar unless Custom is forced, in which case the Custom settings define a
        // strong password.
        String finalLevel = "Strong";

        String isCusSel = (String)fields.get("FORCE_LEVEL" + "_Custom");

        if(!isCusSel.equals("0"))
            finalLevel = "Custom";
        return isSatisfied(userName,pwd,oldPwd,finalLevel,fields);
    }

    //TO Check whether password satisfies corressponding level or not.
    public static boolean isSatisfied(String userName,String pwd,String oldPwd,String level,JSONObject fields) throws Exception {

        // Same order as the validator's array; the reads below step ind through it.
        String[] pPAs = {"MIN_LEN", "MAX_LEN", "NO_OF_SPL_CHARS", "EXCLUDED_WORDS", "START_WITH_ALPHA", "UPPER_CASE", "LOWER_CASE",
                "NUMERAL_REQ", "PALINDROME_REQ", "PREVENT_REPEATED_CHARS", "PREVENT_CHARS_FRM_NAME","DICTIONARY","UNICODE_CHARS","INCREMENTAL_PWD","PASSWORD_HISTORY", "DISALLOW_DIGIT_AS_LAST_CHAR"};

        long lower = 0L;
        long upper = 0L;
        long num = 0L;
        long spl = 0L;
        long unic = 0L;
        JSONObject charCount = setCNSCount(pwd);

        lower = (Long)charCount.get("lower");
        upper = (Long)charCount.get("upper");
        num   = (Long)charCount.get("numbers");
        unic  = (Long)charCount.get("unicode");
        spl   = (Long)charCount.get("specialchars");


        level = "_" + level;

        int ind = 0;

        long minLen        = Long.parseLong((String) fields.get(pPAs[ind++] + level));
        long maxLen        = Long.parseLong((String) fields.get(pPAs[ind++] + level));
        long noOfSplCh     = Long.parseLong((String) fields.get(pPAs[ind++] + level));
        String exWords     = (String) fields.get(pPAs[ind++] + level);
        int isStWAlpha     = Integer.parseInt((String) fields.get(pPAs[ind++] +level));
        long noOfUpperCase = Long.parseLong((String) fields.get(pPAs[ind++] + level));
        long noOfLowerCase = Long.parseLong((String) fields.get(pPAs[ind++] + level));
        long noOfNumericChars = Long.parseLong((String) fields.get(pPAs[ind++] + level));
        long isPalAva      = Long.parseLong((String) fields.get(pPAs[ind++] + level));
        long isPreRepCh    = Long.parseLong((String) fields.get(pPAs[ind++] + level));
        long isPreChFName  = Long.parseLong((String) fields.get(pPAs[ind++] + level));
        // Unlike the validators, this method reads the pass-phrase length from the level being
        // checked.
        long passPhMinLen  = Long.parseLong((String) fields.get("PASS_PHRASE_LENGTH"+level));
        String dict        = (String)fields.get(pPAs[ind++] + level);
        long noOfUnicodeChars  = Long.parseLong((String) fields.get(pPAs[ind++] + level));
        long incremental   = Long.parseLong((String) fields.get(pPAs[ind++] + level));
        long pwdHistory    = Long.parseLong((String) fields.get(pPAs[ind++] + level));
        long lastDigit     = Long.parseLong((String) fields.get(pPAs[ind++] + level));
        long noOfCond      = Long.parseLong((String) fields.get("MIN_REQUIREMENTS" + "_Custom"));

        // A reached nonzero pass-phrase length satisfies the level whatever the other rules say.
        if (passPhMinLen <= pwd.length() && passPhMinLen != 0) {
            return true;
        }

        // Every rule must hold here; no minimum-requirements count applies. minLen and the special
        // count are compared directly, so a setting of 0 always holds. The other rules are skipped
        // when their setting is 0, when maxLen is -1, or when the palindrome setting is anything
        // but 1.
        if(pwd.length() >= minLen && (maxLen == -1 || pwd.length() <= maxLen) && spl >= noOfSplCh
                && (exWords.equals("") || !isExWordsAva(pwd,exWords))
                && (isStWAlpha == 0 || isPwdStWAlpha(pwd, isStWAlpha))
                && (noOfUpperCase == 0 || upper >= noOfUpperCase)
                && (noOfLowerCase == 0 || lower >= noOfLowerCase)
                && (noOfNumericChars == 0 || num >= noOfNumericChars)
                && (isPalAva!=1 || !isPalindrome(pwd))
                && (isPreRepCh == 0 || !isCharsRepeated(pwd,isPreRepCh))
                && (isPreChFName == 0 || !isCharsAvaFrmUN(userName,pwd,isPreChFName))
                && (noOfUnicodeChars == 0 || unic >= noOfUnicodeChars)
                && (incremental == 0 || !isCharsAvaFrmUN(oldPwd, pwd, incremental))
                && (lastDigit == 0 || !isLastCharDigit(pwd, lastDigit))
        )
        {
            return true;
        }
        else
            return false;
    }

    /**
     * Returns false when password equals one of the user's newest PASSWORD_HISTORY stored
     * passwords, comparing the salted SHA-512 hash built with each entry's ADDED_TIME. It returns
     * true when history is 0, when no Custom row exists, when the user has no entries, or when an
     * exception occurs.
     */
    public static boolean isPHSatisfied(Long policyId, Long loginId, String password){

        logger.log(Level.INFO, "Password Reset history checking for loginId-"+loginId);
        try{
            Criteria crit = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, "LEVEL_NAME"), "Custom", QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get(PASSWORD_POLICY_TABLE, crit);
            Long historyCount =0L;
            if(!dObj.isEmpty()){
                Row r = dObj.getFirstRow(PASSWORD_POLICY_TABLE);
                // The history count is read from the Custom level only.
                historyCount = (Long)r.get(PASSWORD_HISTORY);
                if(historyCount>0){
                    DataObject obj = getPasswordList(loginId,false);
                    if(!obj.isEmpty()){
                        Iterator it=obj.getRows("SSPUserCredentials");
                        Row row;
                        // Entries come newest first, so only the latest historyCount hashes are
                        // compared, even if more are stored.
                        for(int i=0;i<historyCount && it.hasNext();i++){
                            row = (Row)it.next();
                            // ADDED_TIME doubles as the salt; changing how it is stored or turned
                            // into text would stop older hashes from matching.
                            String encPassword = AuthUtil.getEncryptedPassword(password,String.valueOf(row.get("ADDED_TIME")), ENCRYPT_TYPE);
                            if(encPassword.equals(row.get("CRYPTED_PASSWORD"))){
                                logger.log(Level.INFO, "Password Reset failed. Password history requirements does not match for loginId-"+loginId);
                                return false;
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns the user's stored hashes with their id and time, ordered by ADDED_TIME: ascending
     * when sortOrder is true, which updatePasswordHistory uses to find the oldest entry, and
     * descending when it is false, which is the newest-first order the comparisons read. Returns
     * null when the query throws.
     */
    public static DataObject getPasswordList(Long loginId,boolean sortOrder){
        DataObject dObj = null;
        try{
            Criteria cri = new Criteria(Column.getColumn("SSPUserCredentials","LOGIN_ID"),loginId,QueryConstants.EQUAL);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SSPUserCredentials"));
            sq.addSelectColumn(Column.getColumn("SSPUserCredentials", "UNIQUE_ID"));
            sq.addSelectColumn(Column.getColumn("SSPUserCredentials", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("SSPUserCredentials", "CRYPTED_PASSWORD"));
            sq.addSelectColumn(Column.getColumn("SSPUserCredentials", "ADDED_TIME"));
            sq.setCriteria(cri);
            sq.addSortColumn(new SortColumn("SSPUserCredentials","ADDED_TIME",sortOrder));
            dObj = CommonUtil.getPersistence().get(sq);
        }catch(Exception e){
            e.printStackTrace();
        }
        return dObj;
    }

    /**
     * Records password in the user's history when the Custom level has a nonzero PASSWORD_HISTORY.
     * Unless the password matches the newest stored entry, the oldest entry is removed once
     * MAX_PASSWORDS are held, and a new row is added, hashed with the current time as salt. The
     * configured count only switches recording on; storage is capped by MAX_PASSWORDS. Failures
     * are printed, and the connection is closed in finally.
     */
    public static void updatePasswordHistory(Long loginId, String password,Long policyId){

        Connection connection = null;
        try{
            boolean isPasswordAvailable = false;
            Long addedTime = System.currentTimeMillis();
            Criteria crit = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE, "LEVEL_NAME"), "Custom", QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get(PASSWORD_POLICY_TABLE, crit);
            Long historyCount = 0L;
            Row row;

            if(!dObj.isEmpty()){
                row = dObj.getFirstRow(PASSWORD_POLICY_TABLE);
                historyCount = (Long)row.get(PASSWORD_HISTORY);
                // A setting of 0 turns history recording off entirely.
                if(historyCount != 0){
                    int rowsCount = 0;
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("SSPUserCredentials"));
                    crit = new Criteria(Column.getColumn("SSPUserCredentials", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                    sq.setCriteria(crit);
                    // COUNT of the user's UNIQUE_ID rows, read through a raw connection that this
                    // method must close.
                    Column col = new Column("SSPUserCredentials", "UNIQUE_ID").count();
                    sq.addSelectColumn(col);
                    RelationalAPI relAPI = RelationalAPI.getInstance();
                    connection = relAPI.getConnection();
                    DataSet dataSet = relAPI.executeQuery(sq,connection);
                    while(dataSet.next()){
                        // The count query yields one row, and its single column holds the number.
                        rowsCount=(Integer)dataSet.getValue(1);
                    }
                    dataSet.close();

                    dObj = getPasswordList(loginId,false);
                    if(!dObj.isEmpty()){
                        row = dObj.getFirstRow("SSPUserCredentials");
                        String encPassword = AuthUtil.getEncryptedPassword(password,String.valueOf(row.get("ADDED_TIME")), ENCRYPT_TYPE);
                        // Only the newest entry is compared, so saving the same password twice in
                        // a row adds no duplicate.
                        if(encPassword.equals(row.get("CRYPTED_PASSWORD")))
                            isPasswordAvailable = true;
                    }

                    if(!isPasswordAvailable){
                        // Example: with 24 stored entries, the oldest is deleted before the new
                        // one is added, keeping 24.
                        if(rowsCount>= MAX_PASSWORDS){
                            dObj = getPasswordList(loginId,true);
                            row = dObj.getFirstRow("SSPUserCredentials");
                            Long oldValue = (Long)row.get("UNIQUE_ID");
                            crit = new Criteria(Column.getColumn("SSPUserCredentials","UNIQUE_ID"),oldValue,QueryConstants.EQUAL);
                            // Deletes by UNIQUE_ID directly in the database before the new row is
                            // added.
                            CommonUtil.getPersistence().delete(crit);
                        }
                        row = new Row("SSPUserCredentials");
                        row.set("LOGIN_ID",loginId);
                        // The same addedTime is stored in ADDED_TIME and used as the salt, which
                        // is what lets isPHSatisfied rebuild the hash.
                        row.set("CRYPTED_PASSWORD",AuthUtil.getEncryptedPassword(password,String.valueOf(addedTime), ENCRYPT_TYPE));
                        row.set("ADDED_TIME",addedTime);
                        dObj.addRow(row);
                        logger.log(Level.INFO, "Password updated for checking history requirements for loginId-"+loginId);
                        CommonUtil.getPersistenceLite().update(dObj);
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }finally {
            try {
                if(connection != null)
                    connection.close();
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
    }

    //PPE dictionary for Sync agent...

    public static String getDictFilesForSyncAgent(String domainName, String dictNeeded)
    {
        // Concatenates dictionary files for a sync client. Each file is wrapped as
        // ***START_OF_DICTIONARY*** and a newline, the file name, ===, its lines each ending in a
        // newline, then ***END_OF_DICTIONARY*** and a newline. When dictNeeded is -1, it sends
        // defaultDictionary.txt plus every file whose numeric suffix is a policy id of the domain;
        // otherwise it sends only the file named dictNeeded. An exception, such as a suffix that
        // is not a number, is printed, and the result stays empty because it is assigned only
        // after the loop.
        String dictonaries = "";
        ArrayList policyIds = new ArrayList();
        String dictDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + "resources" + File.separator + "dictionaries" + File.separator;
        policyIds = PolicyHandler.getAllPolicyIdsForDomain(domainName);

        try {
            File folder = new File(dictDir);
            File[] listOfFiles = folder.listFiles();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            for(int i = 0; i < listOfFiles.length; i++)
            {
                String[] pathParts = listOfFiles[i].toString().split("\\\\");

                String dictFileName = pathParts[pathParts.length - 1];

                String dic = dictFileName.substring(0,dictFileName.length() - 4);

                dic = dic.substring(dic.lastIndexOf("_") + 1);

                // defaultDictionary.txt is tested before the suffix is parsed, so its non-numeric
                // name never reaches parseLong.
                if((dictNeeded.equals("-1")) &&  (dictFileName.equals("defaultDictionary.txt") || policyIds.contains(Long.parseLong(dic)))
                        || (dictNeeded != "-1") && dictFileName.equals(dictNeeded))
                {
                    br = new BufferedReader(new FileReader(listOfFiles[i]));
                    sb.append("***START_OF_DICTIONARY***" + "\n");
                    sb.append(dictFileName);
                    sb.append("===");
                    String line = br.readLine();
                    while (line != null) {

                        sb.append(line);
                        sb.append("\n");
                        line = br.readLine();
                    }
                    sb.append("***END_OF_DICTIONARY***" + "\n");
                    br.close();
                }
            }

            dictonaries = sb.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return dictonaries;
    }

    //PPE policy for Sync agent

    public static String getPwdPolicyForAgent(Long policyId)
    {
        // Returns the policy row serialized as COLUMN=value|| pairs plus DICTIONARY_UPDATED_TIME.
        // This happens only when a row of the policy has its GINA enforce flag set (the middle bit
        // of savePPEValues' web-GINA-mobile encoding) and the policy enables reset or change
        // password. Otherwise, or on an exception, it returns null, which
        // getPwdPolicyResultForAgent reads as no rule check.
        try {

            // In binary these are 010, 011, 110 and 111, the values whose middle bit is set.
            String[] forceLevel = {"2","3","6","7"};
            Criteria criteria   =  new Criteria(Column.getColumn("SSPPasswordPolicy","FORCE_LEVEL"),forceLevel,QueryConstants.IN);
            criteria            = criteria.and(new Criteria(Column.getColumn("SSPPasswordPolicy","POLICY_ID"),policyId,QueryConstants.EQUAL));
            DataObject obj      = CommonUtil.getPersistence().get("SSPPasswordPolicy", criteria);

            if(obj.isEmpty())
            return null;

            if(!isRPOrCPPermitted(policyId))
                return null;

            // No LEVEL_NAME filter is applied, so the first row with such a FORCE_LEVEL is sent.
            Row r = obj.getFirstRow("SSPPasswordPolicy");
            StringBuilder sb = new StringBuilder();
            List columnList = r.getColumns();

            for (int j = 0; j < columnList.size(); j++)
            {
                String column = (String)columnList.get(j);
                // Null columns are sent as empty values.
                String value = r.get(column) != null ? r.get(column).toString(): "";
                sb.append(column);
                sb.append("=");
                sb.append(value);
                sb.append("||");
            }

            String str = addDictFileLastModified(sb);

            return str;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when either RESET_PASSWORD or CHANGE_PASSWORD in PolicyConfiguration reads as the
     * string true; a missing value or an error gives false.
     */
    public static boolean isRPOrCPPermitted(Long policyId)
    {
        try {
            JSONArray columnNames = new JSONArray();
            columnNames.put("RESET_PASSWORD");
            columnNames.put("CHANGE_PASSWORD");
            JSONObject result = MFAUtil.getRequiredPCValues(policyId, columnNames, "PolicyConfiguration");

            if(((String) result.get("RESET_PASSWORD")).equals("true") || ((String) result.get("CHANGE_PASSWORD")).equals("true"))
                return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the DICTIONARY=value entry in the serialized row and appends DICTIONARY_UPDATED_TIME
     * with the newest lastModified among the listed files; a value of -1 returns the text
     * unchanged. File.lastModified gives 0 for a missing file. Example: DICTIONARY=a.txt,b.txt||
     * with times 100 and 250 appends DICTIONARY_UPDATED_TIME=250||.
     */
    public static String addDictFileLastModified(StringBuilder sb)
    {
        String str = sb.toString();
        // The text must contain DICTIONARY= followed later by ||, as getPwdPolicyForAgent writes
        // it.
        String dictName = str.substring(str.indexOf("DICTIONARY="));
        dictName = dictName.substring(dictName.indexOf("=") + 1);
        dictName = dictName.substring(0, dictName.indexOf("||"));

        if(dictName.equals("-1"))
            return str;

        String dictDir  = System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps" + File.separator + "adssp" + File.separator + "resources" + File.separator + "dictionaries" + File.separator;
        Long lastUpdatedTimeLong  = 0L;
        for(String dictFile : dictName.split(",")) {
            File file       = new File(dictDir + dictFile);
            lastUpdatedTimeLong = Math.max(lastUpdatedTimeLong, file.lastModified());
        }
        String lastUpdatedTime = Long.toString(lastUpdatedTimeLong);
        str += "DICTIONARY_UPDATED_TIME="+lastUpdatedTime+"||";

        return str;
    }

    /**
     * True when the domain's policy configuration rows include at least one policy whose Custom
     * level has FORCE_LEVEL 7, meaning all three enforce flags are set. A domain with no policies,
     * or any error, gives false.
     */
    public static boolean isPwdPolicyEnabled(String domainDnsName)
    {
        try {
            // The DNS name is first mapped to the stored domain name, which is the key
            // PolicyConfiguration is queried by.
            String domainName = DomainHandler.getDomainDetails(domainDnsName).getString("DOMAIN_NAME");
            Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            DataObject dObj =  CommonUtil.getPersistence().get("PolicyConfiguration",crit);
            if(dObj.isEmpty())
                return false;
            ArrayList<Long> policyIds = new ArrayList<Long>();
            Row row;
            Iterator<Row> it = dObj.getRows("PolicyConfiguration");
            while(it.hasNext())
            {
                row=it.next();
                policyIds.add((Long)row.get("POLICY_ID"));
            }
            Long[] arr=new Long[policyIds.size()];
            policyIds.toArray(arr);
            crit = new Criteria(Column.getColumn("SSPPasswordPolicy","POLICY_ID"), arr, QueryConstants.IN);
            crit = crit.and(new Criteria(Column.getColumn("SSPPasswordPolicy","LEVEL_NAME"),"Custom",QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("SSPPasswordPolicy","FORCE_LEVEL"),"7",QueryConstants.EQUAL));
            dObj = CommonUtil.getPersistence().get("SSPPasswordPolicy",crit);

            if(dObj.isEmpty())
                return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Boolean.valueOf gives false for null or for any text other than true (case ignored), so an
     * unset parameter means disabled.
     */
    public static Boolean isHIBPEnabled() {
        return Boolean.valueOf(ADSSPPersUtil.getSyMParameter(HIBP));
    }

    public static void updateHIBPStatus(Boolean isHIBPEnabled){
        ADSSPPersUtil.updateSyMParameter(HIBP, isHIBPEnabled.toString());
    }

    /**
     * Returns true when the password's SHA-1 hash is listed by the range service. Only the first
     * five hex digits are sent, and each SUFFIX:COUNT response line is compared, lowercased, with
     * the remaining 35 digits plus a colon. With the lookup disabled, or on any network or read
     * error, it returns false, so the password counts as not found.
     */
    public static Boolean hibpCheck(String password){

        Boolean isPwned = false;
        HttpURLConnection conn = null;
        BufferedReader br = null;

        try{
            if(isHIBPEnabled()){

                String encPassword = shaHashGeneration(password);

                // The colon makes a match cover the whole 35-digit suffix rather than a prefix of
                // it.
                String sufixSubEncPass = encPassword.substring(5)+":";

                String Url=HIBP_URL + encPassword.substring(0,5);

                URL url = new URL(Url);

                conn = ADSURLConnection.openADSURLGetConnection(url);

                conn.setRequestMethod("GET");

                conn.setRequestProperty("content-type", "application/json");

                String output;

                br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

                while ((output = br.readLine()) != null) {
                    // The service answers in upper-case hex while shaHashGeneration yields lower
                    // case, hence toLowerCase on each line.
                    if (output.toLowerCase().startsWith(sufixSubEncPass)) {
                        isPwned = true;
                        break;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            try {
                if(br != null)
                    br.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            // Released in finally, so the connection is closed on the found, not-found and error
            // paths.
            if(conn != null)
                conn.disconnect();
        }

        return isPwned;
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes as 40 lower-case hex digits. BigInteger drops leading
     * zero digits, so the loop pads them back; a digest starting with byte 0x0a would otherwise
     * give 39 digits.
     */
    public static String shaHashGeneration(String input) throws Exception{

        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] messageDigest = md.digest(input.getBytes(StandardCharsets.UTF_8));
        BigInteger no = new BigInteger(1, messageDigest);
        String hashtext = no.toString(16);
        while (hashtext.length() < 40) {
            hashtext = "0"+hashtext;
        }

        return hashtext;
    }
    /**
    Decrypt the given encrypted password received from Sync agent.
    Returns null if no encryption key is found for the given machine.
    */
    public static String decryptSyncAgentEncryptedPassword
    (String encrypted_password, String machineName, String decodedDomainStr)
    {
        String encryptionKey = PMHandler.getEncryptionKey(decodedDomainStr,machineName);
        if(encryptionKey == null)
        {
            return null;
        }
        // The input is a list of comma-separated integers whose last element is the block length;
        // the array is sized as that length plus one, to hold every element including the trailing
        // length. Example: 12,34,56,3 gives block_length 3 and the array 12, 34, 56, 3. Input with
        // more elements throws ArrayIndexOutOfBoundsException.
        int block_length = 0;
        block_length = Integer.parseInt(encrypted_password.substring(encrypted_password.lastIndexOf(',') + 1));
        int[] encrypted_bytes = new int[block_length + 1];
        int iterator = 0;
        for(String s : encrypted_password.split(","))
        {
            encrypted_bytes[iterator++] = Integer.parseInt(s);
        }
        ADSNativeHandler nativeHandler = new ADSNativeHandler();
        // The whole array, trailing length included, is handed to the native decrypter together
        // with the machine's key.
        return nativeHandler.getDecryptedText(encrypted_bytes, encryptionKey);
    }

    /**
     * Counts policy level rows whose FORCE_LEVEL is neither 0 nor 1, that is, rows with the web or
     * GINA flag set in the web-GINA-mobile encoding.
     */
    public static int getEnforcedPolicyCount() {
        Criteria policyMatchedCrit = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE,FORCE_LEVEL),new String[]{"0","1"},QueryConstants.NOT_IN);
        return DBUtil.getRowsCount(PASSWORD_POLICY_TABLE,policyMatchedCrit);
    }

    /**
     * Counts rows with FORCE_LEVEL 7, which have all three enforce flags set.
     */
    public static int getEnforcedInGinaPolicyCount() {
        Criteria ppeForcedForGinaCrit = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE,FORCE_LEVEL),PPE_FORCED_IN_GINA_FLAG,QueryConstants.EQUAL);
        return DBUtil.getRowsCount(PASSWORD_POLICY_TABLE,ppeForcedForGinaCrit);
    }

    public static int getShowPolicyEnabledCount() {
        Criteria showPPERulesCrit = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE,SHOW_POLICY_REQUIREMENTS),"1",QueryConstants.EQUAL);
        return DBUtil.getRowsCount(PASSWORD_POLICY_TABLE,showPPERulesCrit);
    }

    /**
     * Counts rows whose PASSWORD_HISTORY is not 0. Rows of every level are included, though the
     * history methods read only the Custom row.
     */
    public static int getPasswordHistoryEnabledCount() {
        Criteria passwordHistoryEnabledCrit = new Criteria(Column.getColumn(PASSWORD_POLICY_TABLE,PASSWORD_HISTORY),"0",QueryConstants.NOT_EQUAL);
        return DBUtil.getRowsCount(PASSWORD_POLICY_TABLE,passwordHistoryEnabledCrit);
    }

    /**
     * Static final string constant read by getEnforcedInGinaPolicyCount; its position after that
     * method does not affect its value.
     */
    private static final String PPE_FORCED_IN_GINA_FLAG = "7";

    /**
     * Checks if the password fails to satisfy PPE and HIBP validations.
     * @throws Exception
     */
    public static JSONObject validatePasswordPolicy(String loginName, String pwd, String oldPwd, long policyId) throws Exception
    {
        // Same wrapper as the earlier one, but around the mixed-case rule set of the (loginName,
        // policyId, pwd, oldPwd) overload; the breached-password lookup still runs only when the
        // rules pass.
        boolean isPPESatisfied = false;
        boolean isHIBPSatified = false;
        String statusMsg = "adssp.error.reset.server_side_validation_failed";
        JSONObject result = new JSONObject();
        try
        {
            result = validatePasswordPolicy(loginName, policyId, pwd, oldPwd);
            isPPESatisfied = (int)result.get("isFailed")==0;
            if(isPPESatisfied)
            {
                isHIBPSatified = (!hibpCheck(pwd));
                if(!isHIBPSatified) {
                    statusMsg = "adssp.admin.integration.status_msg.hibp";
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        result.put("isHIBPSatified", isHIBPSatified);
        result.put("isPPESatisfied", isPPESatisfied);
        result.put("pwdCheckResult", isHIBPSatified && isPPESatisfied);
        result.put("statusMsg", statusMsg);
        return result;
    }

    /**
     * Checks the password against the forced level using the mixed case based rule set.
     * @throws Exception
     */
    public static JSONObject validatePasswordPolicy(String loginName, long policyId, String pwd,String oldPwd) throws Exception
    {
        // Rule check that getPwdPolicyResultForAgent uses for clients other than the newer ones.
        // The upper- and lower-case requirements become one mixed-case rule; the start, repeat,
        // user-name, unicode and incremental rules become on/off switches with fixed thresholds;
        // and the last-digit rule is not applied. Level order, scoring and the final overrides
        // match the count-based overload.
        JSONObject result = new JSONObject();
        JSONObject condresult = new JSONObject();
        try
        {
            boolean passPhMinLenFlag = false;
            boolean isForcedFlag = false;
            int rating = 1;

            String[] pPAs = {"MIN_LEN","MAX_LEN","NO_OF_SPL_CHARS","EXCLUDED_WORDS","START_WITH_ALPHA","MIXED_CASE","NUMERAL_REQ","PALINDROME_REQ","PREVENT_REPEATED_CHARS","PREVENT_CHARS_FRM_NAME","DICTIONARY","UNICODE_CHARS","INCREMENTAL_PWD", "PASSWORD_HISTORY"};

            JSONObject fields =  new JSONObject();

            getPasswordPolicy(policyId,fields);
            // Copy taken before the rewrites below, so getRating sees the stored numbers.
            // isSatisfied reads START_WITH_ALPHA as a bitmask, and a rewritten -1 would set every
            // bit.
            JSONObject ratingFields = new JSONObject(fields.toString());
            // For the Custom level, 0 becomes -1 and every other setting becomes 1, turning counts
            // into switches. Other levels keep their stored numbers, so there only a stored 1
            // enables these rules.
            fields.put("START_WITH_ALPHA_Custom", fields.optString("START_WITH_ALPHA_Custom").equals("0") ? "-1" : "1");
            fields.put("MIXED_CASE_Custom", fields.optString("UPPER_CASE_Custom").equals("0") ? "-1" : "1");
            fields.put("PREVENT_REPEATED_CHARS_Custom", fields.optString("PREVENT_REPEATED_CHARS_Custom").equals("0") ? "-1" : "1");
            fields.put("UNICODE_CHARS_Custom", fields.optString("UNICODE_CHARS_Custom").equals("0") ? "-1" : "1");
            fields.put("INCREMENTAL_PWD_Custom", fields.optString("INCREMENTAL_PWD_Custom").equals("0") ? "-1" : "1");
            fields.put("PREVENT_CHARS_FRM_NAME_Custom", fields.optString("PREVENT_CHARS_FRM_NAME_Custom").equals("0") ? "-1" : "1");

            String[] conditionsForced = {"(minLen!=0)","(maxLen !=-1)","(noOfSplCh!=0)","(exWords !='')","(isStWAlpha == '1')","(isMixedCase == '1')","(isNumReq != 0)",
                    "(isPalAva == '1' )","(isPreRepCh == '1')","(isPreChFName == '1' )","(dict!='-1')","(unicodeChars!='0')","(incremental!='0')","pwdHistory!='0'"};

            String[] conditions ={"(pwd.length < minLen)","(maxLen !=-1 && pwd.length > maxLen)","(spl < noOfSplCh)","(exWords !='' && isExWordsAva(pwd, exWords))","(isStWAlpha == '1' && !isPwdStWAlpha(pwd))","(isMixedCase == '1' && !isConMixedCase(pwd,lower,upper))",
                    "(isNumReq != 0 && num < isNumReq)","(isPalAva == '1' && isPalindrome(pwd))","(isPreRepCh == '1' && isCharsRepeated(pwd))","(isPreChFName == '1' && isCharsAvaFrmUN(userName, pwd))","(dict!='-1' && dictCheck(pwd,fields))","(unicodeChars!='0' && unic<=0)","(incremental != '0' && isCharsAvaFrmUN(oldPwd, pwd))","false"};

            long lower = 0L;
            long upper = 0L;
            long num = 0L;
            long spl = 0L;
            long unic = 0L;
            JSONObject charCount = PPEHandler.setCNSCount(pwd);
            lower = (Long)charCount.get("lower");
            upper = (Long)charCount.get("upper");
            num   = (Long)charCount.get("numbers");
            unic  = (Long)charCount.get("unicode");
            spl   = (Long)charCount.get("specialchars");


            boolean isFailed = false;
            String[] levels = { "Custom", "Strong", "Good", "Weak", "Too Short" };

            int l = 0;

            while(l<levels.length){

                String level = levels[l];

                long isForced = Long.parseLong((String) fields.get("FORCE_LEVEL" + "_" + level));

                if (isForced == 0) {
                    l++;
                    continue;
                }

                isForcedFlag = true;
                level   = "_"+level;

                //Minimum Condition condition
                int ind = 0;

                String m  =  "MIN_REQUIREMENTS" + "_Custom";

                long minLen        = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long maxLen        = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long noOfSplCh     = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                String exWords     = (String) fields.get(pPAs[ind++] + level);
                long isStWAlpha    = Long.parseLong((String) fields.get(pPAs[ind++] +level));
                // MIXED_CASE exists only as the Custom key written above; for other levels the
                // default is derived the same way from that level's UPPER_CASE.
                long isMixedCase   = Long.parseLong(fields.optString(pPAs[ind++] + level, fields.optString("UPPER_CASE" + level).equals("0") ? "-1" : "1"));
                long isNumReq      = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long isPalAva      = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long isPreRepCh    = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long isPreChFName  = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long passPhMinLen  = Long.parseLong((String) fields.get("PASS_PHRASE_LENGTH"+"_Custom"));
                String dict        = (String)fields.get(pPAs[ind++] + level);
                long unicodeChars  = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long incremental   = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long pwdHistory    = Long.parseLong((String) fields.get(pPAs[ind++] + level));
                long noOfCond      = Long.parseLong((String) fields.get(m));

                long condCount = 0;
                long flag = 0;
                long splflag = 0;
                boolean splRule = false;

                // Same pass-phrase override as in the count-based overload: a reached nonzero
                // Custom pass-phrase length passes the password at the end.
                if (passPhMinLen <= pwd.length()){
                    if(passPhMinLen != 0) {
                        condresult.put("passPhMinLen", 1);
                        passPhMinLenFlag = true;
                    }
                    else
                        condresult.put("passPhMinLen", 0);
                }
                else
                    condresult.put("passPhMinLen",0);

                if(minLen != 0) {
                    if(pwd.length() >= minLen) {
                        condCount++;
                        condresult.put("minLen",1);
                    }
                    else {
                        flag++;
                        condresult.put("minLen",0);
                    }
                }
                if(maxLen != -1) {
                    if(maxLen != -1 && pwd.length() <= maxLen) {
                        condCount++;
                        condresult.put("maxLen",1);
                    }
                    else {
                        flag++;
                        condresult.put("maxLen",0);
                    }
                }
                if(noOfSplCh != 0) {
                    if(spl >= noOfSplCh) {
                        condCount++;
                        condresult.put("noOfSplCh",1);
                    }
                    else {
                        flag++;
                        condresult.put("noOfSplCh",0);
                    }
                }

                if(!exWords.equals("")) {
                    if(!exWords.equals("") && !PPEHandler.isExWordsAva(pwd,exWords))
                        condresult.put("exWords",1);
                    else {
                        splRule = true;
                        condresult.put("exWords",0);
                    }
                }

                if(isStWAlpha == 1) {
                    // One-argument form: the first character must be an ASCII letter of either
                    // case.
                    if(isStWAlpha == 1 && PPEHandler.isPwdStWAlpha(pwd)) {
                        condCount++;
                        condresult.put("isStWAlpha",1);
                    }
                    else {
                        flag++;
                        condresult.put("isStWAlpha",0);
                    }
                }
                if(isMixedCase == 1) {
                    // Mixed case means at least one ASCII lower-case and one upper-case letter,
                    // whatever counts were configured.
                    if(isMixedCase == 1 && PPEHandler.isConMixedCase(pwd,lower,upper)) {
                        condCount++;
                        condresult.put("isMixedCase",1);
                    }
                    else {
                        flag++;
                        condresult.put("isMixedCase",0);
                    }
                }
                if(isNumReq != 0){
                    if(isNumReq != 0 && num >= isNumReq) {
                        condCount++;
                        condresult.put("isNumReq",1);
                    }
                    else {
                        flag++;
                        condresult.put("isNumReq",0);
                    }
                }
                if(isPalAva == 1) {
                    if(isPalAva == 1 && !PPEHandler.isPalindrome(pwd)) {
                        condCount++;
                        condresult.put("isPalAva",1);
                    }
                    else {
                        flag++;
                        condresult.put("isPalAva",0);
                    }
                }
                if(isPreRepCh == 1) {
                    // Fixed threshold: more than two identical characters in a row, such as aaa,
                    // fail the rule.
                    if(isPreRepCh == 1 && !PPEHandler.isCharsRepeated(pwd,2L)) {
                        condCount++;
                        condresult.put("isPreRepCh",1);
                    }
                    else {
                        flag++;
                        condresult.put("isPreRepCh",0);
                    }
                }

                //Added Prevent Charectres from User Name
                if(isPreChFName == 1) {
                    // Fixed fragment length 5: any five consecutive user-name characters found in
                    // the password fail the rule.
                    if(isPreChFName == 1 && !PPEHandler.isCharsAvaFrmUN(loginName,pwd,5L)) {
                        condCount++;
                        condresult.put("isPreChFName",1);
                    }
                    else {
                        flag++;
                        condresult.put("isPreChFName",0);
                    }
                }

                if(!dict.equals("-1")) {
                    if(!dict.equals("-1") && !PPEHandler.dictCheck(pwd,fields)) {
                        condresult.put("dict",1);
                    }
                    else {
                        splRule = true;
                        condresult.put("dict",0);
                        String matchedDicWord = "";
                        if(fields.get("matchedDicWord") != null)
                        {
                            matchedDicWord = (String)fields.get("matchedDicWord");
                        }
                        condresult.put("matchedDicWord", matchedDicWord);
                    }
                }

                if(unicodeChars == 1)
                {
                    // Any character above 127 satisfies the unicode switch.
                    if(unicodeChars != 0 && unic > 0){
                        condCount++;
                        condresult.put("unicodeChars",1);
                    }
                    else {
                        flag++;
                        condresult.put("unicodeChars",0);
                    }
                }
                if(incremental == 1)
                {
                    // Five consecutive characters shared with the old password fail the
                    // incremental rule.
                    if( incremental != 0 && !PPEHandler.isCharsAvaFrmUN(oldPwd, pwd, 5L))
                    {
                        condCount++;
                        condresult.put("incremental",1);
                    }
                    else {
                        flag++;
                        condresult.put("incremental",0);
                    }
                }

                // Example: MIN_REQUIREMENTS 2 with only minimum length and mixed case passing
                // gives condCount 2 and a pass, unless a dictionary or excluded-word hit set
                // splRule.
                if (noOfCond != -1) {
                    if (condCount >= noOfCond && !splRule) {
                        result.put("isFailed", 0);
                    } else {
                        result.put("isFailed", 1);
                        isFailed = true;
                    }
                } else {
                    if (splRule || flag > 0) {
                        result.put("isFailed", 1);
                        isFailed = true;
                    } else {
                        result.put("isFailed", 0);
                    }
                }
                break;
            }


            if("0".equals(result.optString("isFailed"))) {
                rating = 3;
            } else {
                // Rated with the copy taken before the rewrites, so isSatisfied gets the stored
                // thresholds.
                rating = PPEHandler.getRating(loginName,pwd,oldPwd,ratingFields);
            }

            if(passPhMinLenFlag){
                result.put("isFailed", 0);
            }

            // When no level is forced and nothing threw, the password is accepted.
            if(!isForcedFlag)
                result.put("isFailed", 0);

            result.put("condresult",condresult);
            result.put("rating",rating);

        }
        catch(Exception e)
        {
            // Any exception, such as a missing key, fails the password with rating 1.
            e.printStackTrace();
            result.put("isFailed", 1);
            result.put("condresult",condresult);
            result.put("rating",1);
        }
        return result;
    }

    /**
     * Decides only from the counts setCNSCount produced; pwd itself is not read.
     */
    public static boolean isConMixedCase(String pwd,long lower,long upper) {
        if(upper > 0 && lower > 0)
            return true;
        return false;
    }

    /**
     * Accepts only an ASCII letter as the first character; an empty password throws
     * StringIndexOutOfBoundsException.
     */
    public static boolean isPwdStWAlpha(String pwd)
    {
        if((pwd.charAt(0) <= 'Z' && pwd.charAt(0) >= 'A') || (pwd.charAt(0) <= 'z' && pwd.charAt(0) >= 'a'))
        { return true;}
        return false;
    }

}
