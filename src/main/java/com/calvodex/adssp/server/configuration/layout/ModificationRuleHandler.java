/*
 * Stores and reads per-layout modification rules, where a rule has a name, an enabled flag,
 * ordered conditions and values to assign. On the read side, getRulesQuery builds a joined query
 * and getRulesDataObject runs it. getLayoutRules then splits the result into JSON per rule and
 * uses ADMPActionDetails and the resource bundle to put names on the fields. On the write side,
 * saveModificationRules deletes a layout's rules and hands each incoming rule to updateRule.
 * updateRule writes the rule row first, because the rule id it reads back is needed by the link,
 * condition and assign rows. The other methods build picklists (attribute sections, relational
 * operators) and a delimited country string; most readers catch exceptions and return whatever was
 * built, while the writers rethrow.
 */
package com.calvodex.adssp.server.configuration.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModificationRuleHandler {
	
	/**
	 * The methods below spell out table and column names as literals, so changing these constants
	 * alone changes no query.
	 */
	public static final String SULAYOUTVSMODIFYRULE = "SULayoutVsModifyRule";
	public static final String SUMODIFYRULES = "SUModifyRules";
	public static final String SUMRCONDITIONS = "SUMRConditions";
	public static final String SUMRASSIGNVALUES = "SUMRAssignValues";
	public static final String SUMRRELATIONALOPERATORS = "SUMRRelationalOperators";

	public static final String LAYOUT_ID = "LAYOUT_ID";
	public static final String MOD_RULE_ID = "MOD_RULE_ID";
	public static final String MOD_RULE_NAME = "MOD_RULE_NAME";
	public static final String IS_ENABLED = "IS_ENABLED";
	public static final String CONDITION_ID = "CONDITION_ID";
	public static final String ATTRIB_ACTION_ID = "ATTRIB_ACTION_ID";
	public static final String RELATIONAL_OPERATOR = "RELATIONAL_OPERATOR";
	public static final String ATTRIB_ACTION_VALUE = "ATTRIB_ACTION_VALUE";
	public static final String LOGICAL_OPERATOR = "LOGICAL_OPERATOR";
	public static final String ORDER_ID = "ORDER_ID";
	public static final String REL_OPERATOR_ID = "REL_OPERATOR_ID";
	public static final String REL_OPERATOR_NAME = "REL_OPERATOR_NAME";
	public static final String DISPLAY_NAME = "DISPLAY_NAME";
	/**
	 * PARENT_ID values that getFields treats as top-level sections; a section's own fields are the
	 * rows whose PARENT_ID equals that section's ACTION_ID.
	 */
	public static final long CUSTOM_ATTRIBUTES = 8800;
	public static final long GENERAL_ATTRIBUTES = 8000;

	

	/**
	 * Loads the whole ADMPActionDetails table once and filters it in memory twice: first for
	 * sections under parent 8000 or 8800, then for each section's child rows. The result looks
	 * like [{SECTION_NAME, SECTION_FIELDS:[{FIELD_NAME, FIELD_ID}]}], with names looked up as
	 * bundle keys. If anything throws, the sections finished so far are still returned.
	 */
	public static JSONArray getFields(ADSSPResourceBundle rb) {
		JSONArray fieldsList = new JSONArray();
		try {
			DataObject obj = CommonUtil.getPersistence().get("ADMPActionDetails", (Criteria) null);
			// An empty table yields an empty array.
			if (!obj.isEmpty()) {
				Criteria crit = new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), new Long[] { Long.valueOf(GENERAL_ATTRIBUTES), Long.valueOf(CUSTOM_ATTRIBUTES) }, QueryConstants.IN);
				Iterator itr = obj.getRows("ADMPActionDetails", crit);
				while (itr.hasNext()) {
					JSONObject section = new JSONObject();
					Row r = (Row) itr.next();
					Long aId = (Long) r.get("ACTION_ID");
					section.put("SECTION_NAME", rb.getString((String) r.get("ACTION_NAME")));

					Criteria attribCrit = new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), aId, QueryConstants.EQUAL);
					JSONArray fields = new JSONArray();
					Iterator fieldItr = obj.getRows("ADMPActionDetails", attribCrit);
					while (fieldItr.hasNext()) {
						JSONObject field = new JSONObject();
						Row row = (Row) fieldItr.next();
						field.put("FIELD_NAME", rb.getString((String) row.get("ACTION_NAME")));
						field.put("FIELD_ID", row.get("ACTION_ID"));
						fields.put(field);
					}
					section.put("SECTION_FIELDS", fields);
					fieldsList.put(section);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fieldsList;
	}

	/**
	 * The inner join keeps only rules linked to this layout. The left joins still return a rule
	 * that has no conditions or no assigned values. Without adminView, only rules with IS_ENABLED
	 * true are kept.
	 */
	public static SelectQuery getRulesQuery(Long layoutId, boolean adminView) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SULayoutVsModifyRule"));
		Criteria crit = new Criteria(Column.getColumn("SULayoutVsModifyRule", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
		if (!adminView) {
			crit = crit.and(new Criteria(Column.getColumn("SUModifyRules", "IS_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL));
		}
		Join layoutRuleJoin = new Join(Table.getTable("SULayoutVsModifyRule"), Table.getTable("SUModifyRules"), new String[] { "MOD_RULE_ID" }, new String[] { "MOD_RULE_ID" }, Join.INNER_JOIN);

		Join ruleConditionJoin = new Join(Table.getTable("SUModifyRules"), Table.getTable("SUMRConditions"), new String[] { "MOD_RULE_ID" }, new String[] { "MOD_RULE_ID" }, Join.LEFT_JOIN);
		Join ruleModifyJoin = new Join(Table.getTable("SUModifyRules"), Table.getTable("SUMRAssignValues"), new String[] { "MOD_RULE_ID" }, new String[] { "MOD_RULE_ID" }, Join.LEFT_JOIN);
		// Selecting every column brings all four tables' rows into the DataObject, and
		// getLayoutRules reads each table back out by name.
		query.addSelectColumn(new Column(null, "*"));
		query.addJoin(layoutRuleJoin);
		query.addJoin(ruleConditionJoin);
		query.addJoin(ruleModifyJoin);
		query.setCriteria(crit);
		// Orders rules by ascending id and, within a rule, conditions by ascending ORDER_ID.
		query.addSortColumn(new SortColumn(Column.getColumn("SUModifyRules", "MOD_RULE_ID"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("SUMRConditions", "ORDER_ID"), true));
		return query;
	}

	/**
	 * Each operator row becomes {REL_OPERATOR_ID, REL_OPERATOR_NAME, DISPLAY_NAME}, with the last
	 * two looked up in the bundle. Any exception, including one from a null bundle, is caught and
	 * the partial list is returned.
	 */
	public static JSONArray getMRRelationalOperators(ADSSPResourceBundle rb) {
		JSONArray critList = new JSONArray();
		try {
			DataObject critObj = CommonUtil.getPersistence().get("SUMRRelationalOperators", (Criteria) null);
			if (!critObj.isEmpty()) {
				Iterator itr = critObj.getRows("SUMRRelationalOperators");
				while (itr.hasNext()) {
					JSONObject crit = new JSONObject();
					Row row = (Row) itr.next();
					crit.put("REL_OPERATOR_ID", row.get("REL_OPERATOR_ID"));
					crit.put("REL_OPERATOR_NAME", rb.getString((String) row.get("REL_OPERATOR_NAME")));
					crit.put("DISPLAY_NAME", rb.getString((String) row.get("DISPLAY_NAME")));
					critList.put(crit);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return critList;
	}

	/**
	 * Builds one JSON object per rule from a single query result, so no further database reads
	 * happen per rule except the field list added by getFields. If the query failed, or layoutID
	 * is null, the exception is caught here and an empty array is returned.
	 */
	public static JSONArray getLayoutRules(Long layoutID, boolean adminView, ADSSPResourceBundle rb) {
		JSONArray rulesList = new JSONArray();
		try {
			DataObject obj = getRulesDataObject(layoutID.longValue(), adminView);
			// Fetched once so that every assigned value can be matched to its field name without
			// another query.
			DataObject fieldsObj = CommonUtil.getPersistence().get("ADMPActionDetails", (Criteria) null);
			Iterator itr = obj.getRows("SUModifyRules");
			while (itr.hasNext()) {
				JSONObject ruleDetails = new JSONObject();
				Row row = (Row) itr.next();
				Long ruleId = (Long) row.get("MOD_RULE_ID");
				// The joined result holds rows for every rule of the layout, so conditions and
				// assigned values are filtered by this rule's id.
				Criteria Condcrit = new Criteria(Column.getColumn("SUMRConditions", "MOD_RULE_ID"), ruleId, QueryConstants.EQUAL);
				Criteria assignValCrit = new Criteria(Column.getColumn("SUMRAssignValues", "MOD_RULE_ID"), ruleId, QueryConstants.EQUAL);

				ruleDetails.put("MOD_RULE_ID", ruleId);
				ruleDetails.put("MOD_RULE_NAME", row.get("MOD_RULE_NAME"));
				ruleDetails.put("IS_ENABLED", row.get("IS_ENABLED"));
				ArrayList conditions = new ArrayList();
				ArrayList modifyList = new ArrayList();
				Iterator conditionItr = obj.getRows("SUMRConditions", Condcrit);
				while (conditionItr.hasNext()) {
					JSONObject condition = new JSONObject();
					Row r = (Row) conditionItr.next();
					condition.put("CONDITION_ID", r.get("CONDITION_ID"));
					condition.put("ATTRIB_ACTION_ID", r.get("ATTRIB_ACTION_ID"));
					condition.put("RELATIONAL_OPERATOR", r.get("RELATIONAL_OPERATOR"));
					condition.put("ATTRIB_ACTION_VALUE", r.get("ATTRIB_ACTION_VALUE"));
					condition.put("LOGICAL_OPERATOR", r.get("LOGICAL_OPERATOR"));
					condition.put("ORDER_ID", r.get("ORDER_ID"));
					conditions.add(condition);
				}
				Iterator modifyItr = obj.getRows("SUMRAssignValues", assignValCrit);
				while (modifyItr.hasNext()) {
					JSONObject modifyDetails = new JSONObject();
					Row r = (Row) modifyItr.next();
					Long actionId = (Long) r.get("ATTRIB_ACTION_ID");
					Criteria fieldCrit = new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, QueryConstants.EQUAL);
					// Finds the field definition by ACTION_ID. It is only read when a bundle is
					// given, to fill MODIFY_FIELD.
					Row fieldRow = fieldsObj.getRow("ADMPActionDetails", fieldCrit);
					modifyDetails.put("ATTRIB_ACTION_ID", r.get("ATTRIB_ACTION_ID"));
					modifyDetails.put("ATTRIB_ACTION_VALUE", r.get("ATTRIB_ACTION_VALUE"));
					if (rb != null) {
						modifyDetails.put("MODIFY_FIELD", rb.getString((String) fieldRow.get("ACTION_NAME")));
					}
					modifyList.add(modifyDetails);
				}
				ruleDetails.put("CONDITIONS", conditions);
				ruleDetails.put("MODIFY", modifyList);
				// With a null bundle, both MODIFY_FIELD and FIELDS are left out, so callers that
				// pass null get only raw ids and values.
				if (rb != null) {
					// getFields reloads the table for each rule, so every rule carries the same
					// full field list.
					ruleDetails.put("FIELDS", getFields(rb));
				}
				rulesList.put(ruleDetails);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rulesList;
	}

	/**
	 * Collects the ids of the rules linked to the layout and deletes those SUModifyRules rows with
	 * one IN criteria. A layout with no links deletes nothing.
	 */
	public static void deleteModificationRules(Long layoutID) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("SULayoutVsModifyRule", "LAYOUT_ID"), layoutID, QueryConstants.EQUAL);
		DataObject rulesObj = CommonUtil.getPersistence().get("SULayoutVsModifyRule", crit);
		if (!rulesObj.isEmpty()) {
			ArrayList ruleIds = new ArrayList();
			Iterator itr = rulesObj.getRows("SULayoutVsModifyRule");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				ruleIds.add(r.get("MOD_RULE_ID"));
			}
			Criteria delCrit = new Criteria(Column.getColumn("SUModifyRules", "MOD_RULE_ID"), ruleIds.toArray(), QueryConstants.IN);
			CommonUtil.getPersistence().delete(delCrit);
		}
	}

	/**
	 * Replaces the layout's rules: existing ones are deleted first, then each entry of "rules" is
	 * inserted as a new rule with a fresh id. If "rules" is missing, the deletion has already
	 * happened. A failing rule stops the rest, and its exception reaches the caller.
	 */
	public static void saveModificationRules(Long layoutID, JSONObject rules) throws Exception {
		try {
			deleteModificationRules(layoutID);
			// A missing or non-array "rules" value throws here, after the old rules are already
			// gone.
			JSONArray rulesArr = (JSONArray) rules.get("rules");
			for (int i = 0; i < rulesArr.length(); i++) {
				JSONObject rule = rulesArr.getJSONObject(i);
				updateRule(layoutID, rule);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Uses two DataObjects. The first holds only the rule row and is written on its own so the row
	 * carries its MOD_RULE_ID. The second collects the link, condition and assign rows and writes
	 * them in one final update.
	 */
	public static void updateRule(Long layoutID, JSONObject rule) throws Exception {
		try {
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			DataObject ruleObj = CommonUtil.getPersistence().constructDataObject();

			String ruleName = (String) rule.get("MOD_RULE_NAME");
			Boolean ruleStatus = (Boolean) rule.get("IS_ENABLED");
			Row row = new Row("SUModifyRules");
			row.set("MOD_RULE_NAME", ruleName);
			row.set("IS_ENABLED", ruleStatus);
			obj.addRow(row);
			CommonUtil.getPersistenceLite().update(obj);
			// Read back after the first update; the link, condition and assign rows all take this
			// value as their foreign key.
			Long ruleId = (Long) row.get("MOD_RULE_ID");
			row = new Row("SULayoutVsModifyRule");
			row.set("MOD_RULE_ID", ruleId);
			row.set("LAYOUT_ID", layoutID);
			ruleObj.addRow(row);

			JSONArray conditions = (JSONArray) rule.get("CONDITIONS");
			for (int i = 0; i < conditions.length(); i++) {
				JSONObject condition = conditions.getJSONObject(i);
				// Condition entries without ATTRIB_ACTION_ID are skipped rather than stored.
				// Entries that have it must also carry a numeric ORDER_ID, or getLong throws and
				// the whole rule fails.
				if (condition.has("ATTRIB_ACTION_ID")) {
					Row condRow = new Row("SUMRConditions");
					condRow.set("MOD_RULE_ID", ruleId);
					condRow.set("ATTRIB_ACTION_ID", Long.valueOf(condition.getLong("ATTRIB_ACTION_ID")));
					condRow.set("RELATIONAL_OPERATOR", condition.get("RELATIONAL_OPERATOR"));
					condRow.set("ATTRIB_ACTION_VALUE", condition.get("ATTRIB_ACTION_VALUE"));
					condRow.set("LOGICAL_OPERATOR", condition.get("LOGICAL_OPERATOR"));
					condRow.set("ORDER_ID", Long.valueOf(condition.getLong("ORDER_ID")));
					ruleObj.addRow(condRow);
				}
			}

			// Unlike conditions, every MODIFY entry is stored, so each one must have a numeric
			// ATTRIB_ACTION_ID.
			JSONArray modifications = (JSONArray) rule.get("MODIFY");
			for (int i = 0; i < modifications.length(); i++) {
				JSONObject modify = modifications.getJSONObject(i);
				Row modifyRow = new Row("SUMRAssignValues");
				modifyRow.set("MOD_RULE_ID", ruleId);
				modifyRow.set("ATTRIB_ACTION_ID", Long.valueOf(modify.getLong("ATTRIB_ACTION_ID")));
				modifyRow.set("ATTRIB_ACTION_VALUE", modify.get("ATTRIB_ACTION_VALUE"));
				ruleObj.addRow(modifyRow);
			}
			CommonUtil.getPersistenceLite().update(ruleObj);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Each country row whose countryCode is not -1 adds "code,co(c)%". For example, code 33 with
	 * co "A" and c "B" adds "33,A(B)%". The string therefore ends with a "%", and it is empty when
	 * there are no rows or the read fails.
	 */
	public static String getCountriesTxt() {
		StringBuilder str = new StringBuilder();
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("ADSMCountriesList", crit);
			Iterator it = obj.getRows("ADSMCountriesList");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				str.append(r.get("countryCode").toString()).append(",");
				str.append((String) r.get("co")).append("(");
				str.append((String) r.get("c")).append(")%");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String(str);
	}

	/**
	 * Runs the query from getRulesQuery. On any exception it returns null instead of throwing, so
	 * callers must handle a null result.
	 */
	public static DataObject getRulesDataObject(long layoutId, boolean adminView) {
		DataObject obj = null;
		try {
			SelectQuery query = getRulesQuery(Long.valueOf(layoutId), adminView);
			obj = CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
}
