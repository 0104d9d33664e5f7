/*
 * Stores per-policy on/off settings for each module as one long bitmask in
 * SSPPCPOLICYVSMODULES.FLAG_BIT_VALS, where each flag listed in SSPPCMODULEFLAGS owns the bit
 * given by its FLAG_BIT_VAL. Callers pass a module name. getModuleId turns it into an id,
 * getModuleFlagNames lists that module's flags for the policy, and getModuleBitValue reads the
 * stored mask. setModuleValues rebuilds the mask from a JSON object of flag names mapped to
 * "0"/"1" and writes it through setModule, while getModuleFlagValues decodes the mask back into
 * that shape. addRows seeds one mask per module for a policy from the flags marked IS_ENABLED.
 * Exceptions are printed and swallowed throughout, falling back to 0, an empty result or no write.
 */
package com.calvodex.adssp.server.configuration.mfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAAdvancedConfigHandler {

    public static final String SSPPCPOLICYVSMODULES = "SSPPCPOLICYVSMODULES";
    public static final String SSPPCMODULEFLAGS = "SSPPCMODULEFLAGS";
    public static final String SSPPCMODULES = "SSPPCMODULES";

    public static final String FLAG_BIT_VAL = "FLAG_BIT_VAL";
    public static final String FLAG_NAME = "FLAG_NAME";
    public static final String PC_MODULE_ID = "PC_MODULE_ID";
    public static final String PC_MODULE_NAME = "PC_MODULE_NAME";
    public static final String POLICY_ID = "POLICY_ID";
    public static final String FLAG_BIT_VALS = "FLAG_BIT_VALS";
    public static final String IS_ENABLED = "IS_ENABLED";

    public static final String VERIFICATION_CODE = "VERIFICATION_CODE";
    public static final String ENROLLMENT = "ENROLLMENT";
    public static final String ID_VERIFICATIONS = "ID_VERIFICATIONS";
    public static final String MFA_VERIFICATIONS = "MFA_VERIFICATIONS";

    /**
     * Reads bit flagPos of bitValue as the string "0" or "1", the form used in the JSON objects
     * that setModuleValues reads and getModuleFlagValues returns. For bitValue 6 (binary 110) and
     * flagPos 1, 6 >> 1 is 3 and 3 & 1 is 1, so the result is "1".
     */
    public static String getBitValue(long flagPos, long bitValue) {
        if (((bitValue >> flagPos) & 1) == 0) {
            return "0";
        } else {
            return "1";
        }
    }

    /**
     * Builds the new mask from zero, setting one bit per flag row, so any stored bit not covered
     * by an SSPPCMODULEFLAGS row is cleared on save. Example: stored mask 5 (bits 0 and 2), flags
     * at bits 0 and 2, and moduleData setting only the first flag to "0". Bit 0 is cleared, bit 2
     * keeps its stored 1, and 4 is written. An exception before setModule leaves the stored value
     * untouched.
     */
    public static void setModuleValues(Long policyId, JSONObject moduleData, String moduleName) {
        try {
            Long moduleId = getModuleId(moduleName);

            long bitVal = 0;
            JSONArray flagNames = getModuleFlagNames(moduleId, policyId);
            Long prevValue = getModuleBitValue(moduleId, policyId);
            for (int j = 0; j < flagNames.length(); j++) {
                JSONObject flag = flagNames.getJSONObject(j);
                String flagName = flag.getString(FLAG_NAME);
                Long flagBitVal = flag.getLong(FLAG_BIT_VAL);
                long flagPos = getFlagPos(flagBitVal);
                // Flags missing from the request keep their previously stored state
                boolean flagStatus = moduleData.has(flagName) ? moduleData.getString(flagName).equals("1") : getBitValue(flagPos, prevValue).equals("1");
                if (flagStatus) {
                    bitVal |= (1L << flagPos);
                }
            }
            setModule(moduleId, policyId, bitVal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * x & -x keeps only the lowest set bit, so it equals x exactly when x has a single bit set.
     * For 8, 8 & -8 is 8 and the check passes; for 12, 12 & -12 is 4 and it fails. Zero is
     * accepted by the first check.
     */
    private static boolean isPowerOfTwo(long number){       
         if (number == 0)
         {
            return true;
         }
         if ((number & (-number)) == number)
         {
            return true;
         }
         if (number < 0){
              return false;
         }
         return false;
    }
    
    /**
     * Turns a single-bit value into its bit index: 8 is "1000", length 4, so position 3. Zero and
     * any value with more than one bit set both give 0, the same position as a flag whose value is
     * 1.
     */
    public static long getFlagPos(long flagBitVal) {
        if (isPowerOfTwo(flagBitVal)) {
            return Long.toBinaryString(flagBitVal).length() - 1;
        } else {
            return 0;
        }
    }

    /**
     * The criteria filter on the policy-module table, so a policy with no SSPPCPOLICYVSMODULES row
     * for the module yields an empty array even when the module has flags. Each entry carries
     * FLAG_BIT_VAL and FLAG_NAME from SSPPCMODULEFLAGS.
     */
    public static JSONArray getModuleFlagNames(Long moduleId, Long policyId) {
        JSONArray flagList = new JSONArray();
        try {
            ArrayList tablesList = new ArrayList();
            tablesList.add(SSPPCPOLICYVSMODULES);
            tablesList.add(SSPPCMODULES);
            tablesList.add(SSPPCMODULEFLAGS);
            boolean[] isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);
            Criteria c = new Criteria(Column.getColumn(SSPPCPOLICYVSMODULES, POLICY_ID), policyId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(SSPPCPOLICYVSMODULES, PC_MODULE_ID), moduleId, QueryConstants.EQUAL));
            SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(SSPPCMODULEFLAGS);
                while (it.hasNext()) {
                    JSONObject flag = new JSONObject();
                    Row r = (Row) it.next();
                    flag.put(FLAG_BIT_VAL, r.get(FLAG_BIT_VAL));
                    flag.put(FLAG_NAME, r.get(FLAG_NAME));
                    flagList.put(flag);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flagList;
    }

    /**
     * Returns the mask of the first matching row, or 0 when no row exists. A null FLAG_BIT_VALS
     * fails on unboxing, and the catch then also yields 0.
     */
    public static long getModuleBitValue(long moduleId, Long policyId) {
        try {
            Criteria c = new Criteria(Column.getColumn(SSPPCPOLICYVSMODULES, POLICY_ID), policyId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(SSPPCPOLICYVSMODULES, PC_MODULE_ID), moduleId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(SSPPCPOLICYVSMODULES, c);
            if (dataObject.isEmpty()) {
                return 0;
            }
            Iterator it = dataObject.getRows(SSPPCPOLICYVSMODULES);
            if (!it.hasNext()) {
                return 0;
            }
            Row r = (Row) it.next();
            return (Long) r.get(FLAG_BIT_VALS);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the PC_MODULE_ID of the first module row with this name, or 0 when none matches or
     * the lookup fails. Callers pass that 0 on as if it were a real id.
     */
    public static Long getModuleId(String moduleName) {
        try {
            Criteria c = new Criteria(Column.getColumn(SSPPCMODULES, PC_MODULE_NAME), moduleName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSPPCMODULES, c);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow(SSPPCMODULES);
                return (Long) r.get(PC_MODULE_ID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0L;
    }

    /**
     * Returns one key per flag name, each mapped to "0" or "1". An unknown module, or a policy
     * without a row for it, gives an empty object.
     */
    public static JSONObject getModuleFlagValues(Long policyId, String moduleName) {
        JSONObject moduleValues = new JSONObject();
        try {
            Long moduleId = getModuleId(moduleName);
            JSONArray flagNames = getModuleFlagNames(moduleId, policyId);
            Long bitValue = getModuleBitValue(moduleId, policyId);
            for (int j = 0; j < flagNames.length(); j++) {
                JSONObject flag = flagNames.getJSONObject(j);
                String flagName = flag.getString(FLAG_NAME);
                Long flagBitVal = flag.getLong(FLAG_BIT_VAL);
                Long flagPos = getFlagPos(flagBitVal);
                moduleValues.put(flagName, getBitValue(flagPos, bitValue));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return moduleValues;
    }

    /**
     * Upserts the mask for the policy-module pair. When a row exists, a fresh Row with the same
     * key columns replaces it in the fetched DataObject before update; otherwise a new row is
     * added.
     */
    public static void setModule(Long moduleId, Long policyId, Long bitVals) {
        try {
            Criteria c = new Criteria(Column.getColumn(SSPPCPOLICYVSMODULES, POLICY_ID), policyId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(SSPPCPOLICYVSMODULES, PC_MODULE_ID), moduleId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(SSPPCPOLICYVSMODULES, c);
            if (!dataObject.isEmpty()) {
                Row r = new Row(SSPPCPOLICYVSMODULES);
                r.set(POLICY_ID, policyId);
                r.set(PC_MODULE_ID, moduleId);
                r.set(FLAG_BIT_VALS, bitVals);
                dataObject.updateRow(r);
                CommonUtil.getPersistence().update(dataObject);
            } else {
                dataObject = CommonUtil.getPersistence().constructDataObject();
                Row r = new Row(SSPPCPOLICYVSMODULES);
                r.set(POLICY_ID, policyId);
                r.set(PC_MODULE_ID, moduleId);
                r.set(FLAG_BIT_VALS, bitVals);
                dataObject.addRow(r);
                CommonUtil.getPersistence().add(dataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to 8 when the policy value is null, empty, "-1" or not an integer (the parse
     * error is caught); "6" gives 6.
     */
    public static int getVerificationCodeLength(Long policyId) {
        String lenStr = MFAUtil.getRequiredPCValue(policyId, "VERIFICATION_CODE_LENGTH", "SSPSecurity");
        int vcLen = 8;
        try {
            if ((lenStr != null) && (lenStr.length() > 0) && (!lenStr.equals("-1"))) {
                return Integer.parseInt(lenStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vcLen;
    }

    /**
     * Adds one SSPPCPOLICYVSMODULES row for every module without checking for an existing one, so
     * it suits a policy that has no module rows yet. A failure part way through ends the loop and
     * keeps the rows already added.
     */
    public static void addRows(long policyId) {
        try {
            Criteria c = null;
            DataObject dataObject = CommonUtil.getPersistence().get(SSPPCMODULES, c);
            Iterator it = dataObject.getRows(SSPPCMODULES);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long pcModuleId = (Long) r.get(PC_MODULE_ID);
                // Reuses c. It is still null for the first query above, which is how every module
                // gets fetched.
                c = new Criteria(Column.getColumn(SSPPCMODULEFLAGS, PC_MODULE_ID), pcModuleId, QueryConstants.EQUAL);
                DataObject flagDataObject = CommonUtil.getPersistence().get(SSPPCMODULEFLAGS, c);
                Iterator flagIt = flagDataObject.getRows(SSPPCMODULEFLAGS);
                long flagBitVals = 0;
                // Combine the bits of all flags enabled by default
                while (flagIt.hasNext()) {
                    Row flagRow = (Row) flagIt.next();
                    boolean isDefault = (Boolean) flagRow.get(IS_ENABLED);
                    if (isDefault) {
                        Long flagBitVal = (Long) flagRow.get(FLAG_BIT_VAL);
                        // Adding matches OR-ing only while each default flag has its own distinct
                        // bit: default flags 1 and 4 give 5.
                        flagBitVals += flagBitVal;
                    }
                }
                DataObject newDataObject = CommonUtil.getPersistence().constructDataObject();
                Row newRow = new Row(SSPPCPOLICYVSMODULES);
                newRow.set(POLICY_ID, policyId);
                newRow.set(PC_MODULE_ID, pcModuleId);
                newRow.set(FLAG_BIT_VALS, flagBitVals);
                newDataObject.addRow(newRow);
                CommonUtil.getPersistence().add(newDataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
