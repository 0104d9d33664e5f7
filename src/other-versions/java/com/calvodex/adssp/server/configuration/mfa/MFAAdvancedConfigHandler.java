/*
 * Stores and reads on/off flags for each policy and module, packed into the single long column
 * FLAG_BIT_VALS of the SSPPCPOLICYVSMODULES row keyed by policy id and module id. A module's flags
 * are defined in SSPPCMODULEFLAGS, each with a name and a single-bit value whose bit position
 * getFlagPos derives. setModuleValues finds the module id by name, reads the flag list and the
 * stored bit field, lays the incoming "1"/"0" strings over it and writes the result through
 * setModule. getModuleFlagValues runs the same lookups the other way and returns each flag name
 * with "0" or "1". Failures are printed and become empty or zero results instead of exceptions.
 */
package com.calvodex.adssp.server.configuration.mfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class MFAAdvancedConfigHandler
{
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
     * Shifts the wanted bit down to position 0 and masks it; for example, bitValue 5 (binary 101)
     * gives "1" for position 2 and "0" for position 1.
     */
    public static String getBitValue(final long flagPos, final long bitValue)
    {
        return (bitValue >> (int) flagPos & 1) == 0 ? "0" : "1";
    }

    public static void setModuleValues(final Long policyId, final JSONObject moduleData, final String moduleName)
    {
        try
        {
            final Long moduleId = getModuleId(moduleName);
            // Built up from zero, so after a save any stored bit that no defined flag maps to is
            // cleared.
            long bitVal = 0;
            // Flags come back only when the policy already has a row for this module, because the
            // criteria filter on that table; on the first save a zero row is stored first so the
            // flags can be read.
            JSONArray flagNames = getModuleFlagNames(moduleId, policyId);
            if (flagNames.length() == 0)
            {
                setModule(moduleId, policyId, 0L);
                flagNames = getModuleFlagNames(moduleId, policyId);
            }
            // Read after the possible zero insert, so on a first save this is 0 and every flag
            // absent from moduleData ends up off.
            final Long prevValue = getModuleBitValue(moduleId, policyId);
            for (int j = 0; j < flagNames.length(); ++j)
            {
                final JSONObject flag = flagNames.getJSONObject(j);
                final String flagName = flag.getString(FLAG_NAME);
                final Long flagBitVal = flag.getLong(FLAG_BIT_VAL);
                long flagPos = getFlagPos(flagBitVal);
                boolean flagStatus;
                if (moduleData.has(flagName))
                {
                    // Only the exact string "1" turns a flag on; any other string, such as "0" or
                    // "true", turns it off.
                    flagStatus = moduleData.getString(flagName).equals("1");
                }
                else
                {
                    //keep the previously stored flag
                    flagStatus = getBitValue(flagPos, prevValue).equals("1");
                }
                if (flagStatus)
                {
                    bitVal |= 1L << flagPos;
                }
            }
            setModule(moduleId, policyId, bitVal);
        }
        catch (final Exception ex)
        {
            // Errors are only printed, so the caller cannot tell a failed save, and the zero row
            // from the first-save step may already be stored.
            ex.printStackTrace();
        }
    }

    private static boolean isPowerOfTwo(final long number)
    {
        if (number == 0)
        {
            return true;
        }

        // n & -n keeps only the lowest set bit, so it equals n exactly when one bit is set: 8 & -8
        // is 8, but 6 & -6 is 2.
        if ((number & (-number)) == number)
        {
            return true;
        }

        if (number < 0)
        {
            return false;
        }
        return false;
    }

    /**
     * Position is the length of the binary string minus one: 8 is "1000", so 3. Zero gives "0" and
     * position 0, and a value with several bits, such as 6, also falls back to 0, so it shares bit
     * 0 with a flag whose value is 1.
     */
    public static long getFlagPos(final long flagBitVal)
    {
        if (isPowerOfTwo(flagBitVal))
        {
            return Long.toBinaryString(flagBitVal).length() - 1;
        }
        return 0;
    }

    /**
     * Returns an empty array when no row matches or the query fails.
     */
    public static JSONArray getModuleFlagNames(final Long moduleId, final Long policyId)
    {
        final JSONArray flagList = new JSONArray();
        try
        {

            final ArrayList tablesList = new ArrayList();
            tablesList.add("SSPPCPOLICYVSMODULES");
            tablesList.add("SSPPCMODULES");
            tablesList.add("SSPPCMODULEFLAGS");
            final boolean[] isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);
            Criteria c = new Criteria(Column.getColumn("SSPPCPOLICYVSMODULES", "POLICY_ID"), policyId, 0);
            c = c.and(new Criteria(Column.getColumn("SSPPCPOLICYVSMODULES", "PC_MODULE_ID"), moduleId, 0));
            final SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
            final DataObject dataobject = CommonUtil.getPersistence().get(query);
            JSONObject flag = new JSONObject();
            JSONArray flagList1 = new JSONArray();
            if (!dataobject.isEmpty())
            {
                // Only the SSPPCMODULEFLAGS rows of the joined result are read; the policy and
                // module rows serve only to filter.
                Iterator it = dataobject.getRows("SSPPCMODULEFLAGS");
                while (it.hasNext())
                {
                    flag = new JSONObject();
                    Row r = (Row) it.next();
                    flag.put(FLAG_BIT_VAL, (Object) (r.get(FLAG_BIT_VAL)));
                    flag.put(FLAG_NAME, (Object) (r.get(FLAG_NAME)));
                    flagList.put(flag);
                }
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        return flagList;
    }

    /**
     * Gives 0 when there is no row, when the query fails, or when the column is null, because
     * unboxing null throws inside the try and lands in the catch.
     */
    public static long getModuleBitValue(final long moduleId, final Long policyId)
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPPCPOLICYVSMODULES", "POLICY_ID"), policyId, 0);
            c = c.and(new Criteria(Column.getColumn("SSPPCPOLICYVSMODULES", "PC_MODULE_ID"), moduleId, 0));
            DataObject dataobject = CommonUtil.getPersistence().get("SSPPCPOLICYVSMODULES", c);
            if (dataobject.isEmpty())
            {
                return 0;
            }
            final Iterator it = dataobject.getRows("SSPPCPOLICYVSMODULES");
            if (!it.hasNext())
            {
                return 0;
            }
            Row r = (Row) it.next();
            return (Long) r.get("FLAG_BIT_VALS");
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Takes the first row whose name matches exactly; 0 means no match or a failed query.
     */
    public static Long getModuleId(final String moduleName)
    {
        Long moduleId = 0l;
        try
        {
            final Criteria c = new Criteria(Column.getColumn("SSPPCMODULES", "PC_MODULE_NAME"), moduleName, 0);
            final DataObject dataobject = CommonUtil.getPersistence().get("SSPPCMODULES", c);
            if (!dataobject.isEmpty())
            {
                final Row r = (Row) dataobject.getFirstRow("SSPPCMODULES");
                moduleId = (Long) r.get("PC_MODULE_ID");
            }
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
        return moduleId;
    }

    /**
     * Empty when the policy has no row for this module yet, because getModuleFlagNames then finds
     * no flags.
     */
    public static JSONObject getModuleFlagValues(final Long policyId, final String moduleName)
    {
        final JSONObject moduleValues = new JSONObject();
        try
        {
            final Long moduleId = getModuleId(moduleName);
            final JSONArray flagNames = getModuleFlagNames(moduleId, policyId);
            final Long bitValue = getModuleBitValue(moduleId, policyId);
            for (int j = 0; j < flagNames.length(); ++j)
            {
                final JSONObject flag = flagNames.getJSONObject(j);
                final String flagName = flag.getString(FLAG_NAME);
                final Long flagBitVal = flag.getLong(FLAG_BIT_VAL);
                final Long flagPos = getFlagPos(flagBitVal);
                moduleValues.put(flagName, getBitValue(flagPos, bitValue));
            }

        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
        return moduleValues;
    }

    /**
     * Overwrites FLAG_BIT_VALS when a row for this policy and module exists, and otherwise inserts
     * a new one.
     */
    public static void setModule(final Long moduleId, final Long policyId, final Long bitVals)
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPPCPOLICYVSMODULES", "POLICY_ID"), policyId, 0);
            c = c.and(new Criteria(Column.getColumn("SSPPCPOLICYVSMODULES", "PC_MODULE_ID"), moduleId, 0));
            DataObject dataobject = CommonUtil.getPersistence().get("SSPPCPOLICYVSMODULES", c);
            if (!dataobject.isEmpty())
            {
                // A new Row with the same two ids as the criteria and the new bit field goes to
                // updateRow on the fetched data object before that object is persisted.
                Row r = new Row("SSPPCPOLICYVSMODULES");
                r.set("POLICY_ID", policyId);
                r.set("PC_MODULE_ID", moduleId);
                r.set("FLAG_BIT_VALS", bitVals);
                dataobject.updateRow(r);
                CommonUtil.getPersistence().update(dataobject);
            }
            else
            {
                dataobject = CommonUtil.getPersistence().constructDataObject();
                Row r = new Row("SSPPCPOLICYVSMODULES");
                r.set("POLICY_ID", policyId);
                r.set("PC_MODULE_ID", moduleId);
                r.set("FLAG_BIT_VALS", bitVals);
                dataobject.addRow(r);
                CommonUtil.getPersistence().add(dataobject);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to 8 when the value is null, empty, "-1" or not a whole number; "6" gives 6,
     * while "abc" throws inside the try and leaves 8.
     */
    public static int getVerificationCodeLength(final Long policyId)
    {
        final String lenStr = MFAUtil.getRequiredPCValue(policyId, "VERIFICATION_CODE_LENGTH", "SSPSecurity");
        int vcLen = 8;
        try
        {
            if (lenStr != null && lenStr.length() > 0 && !lenStr.equals("-1"))
            {
                vcLen = Integer.parseInt(lenStr);
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        return vcLen;
    }
}
