/*
 * Builds the JSON left-hand menus for the reports, admin and configuration tabs from menu tables.
 * getLHSMenuDO loads one tab's table sorted by ORDER_PRIORITY, getLHSMenu finds that table again
 * in the DataObject, and getMenuHierarchy recurses on PARENT_MENU_ID to nest rows as SUB_MENU
 * arrays with DEPTH and LEVEL fields. The admin and configuration entry points return the tree
 * under MENUS, while getReportLHS rebuilds it three times to derive quick-load, blocked and
 * top-menu views. Public methods print any exception and return null.
 */
package com.calvodex.adssp.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LHSMenuHandler {
	private static final String REPORTS_MENU_TABLE = "SSPReportLHSPanelMenus";
	private static final String ADMIN_MENU_TABLE = "SSPAdminLHSPanelMenus";
	private static final String CONFIGURATION_MENU_TABLE = "SSPConfigurationLHSPanelMenus";
	/**
	 * Returns null when the admin table has no top-level rows, since the hierarchy is then null,
	 * or when loading fails.
	 */
	public static JSONObject getAdminLHS(HttpServletRequest request,HttpServletResponse response){
		try {
			DataObject dObj = getLHSMenuDO("ADMIN");
			JSONObject dataModel = new JSONObject();
			JSONArray menus = getLHSMenu(dObj, -1, request, response);
			if (menus == null) {
				return null;
			}
			dataModel.put("MENUS", menus);
			return dataModel;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static JSONObject getConfigurationLHS(HttpServletRequest request,HttpServletResponse response){
		try {
			DataObject dObj = getLHSMenuDO("CONFIGURATION");
			JSONObject dataModel = new JSONObject();
			JSONArray menus = getLHSMenu(dObj, -1, request, response);
			if (menus == null) {
				return null;
			}
			dataModel.put("MENUS", menus);
			return dataModel;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/*
	 * quick load menu
	 */
	public static JSONObject getReportLHS (HttpServletRequest request,HttpServletResponse response) {
		// Each section calls getLHSMenu again on the same DataObject to get a fresh tree, because
		// the blocking and SUB_MENU removal below mutate node objects and would otherwise leak
		// into QL_MENU. No menus at all (menus is null) or any other failure ends in the catch
		// with a null result.
		try {
			DataObject dObj = getLHSMenuDO("REPORTS");
			
			JSONObject dataModel = new JSONObject();
			JSONArray qlmenus = new JSONArray();
			
			JSONArray menus = getLHSMenu(dObj, -1, request, response);
			
			for(int i = 0; i < menus.length(); i++) {
				JSONObject topMenuObject = menus.getJSONObject(i);
				//add all sub menu to list
				if(topMenuObject.has("SUB_MENU")) {
					JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
					for(int j = 0; j < subMenu.length(); j++) {
						JSONObject subMenuEl = subMenu.getJSONObject(j);
						
						// DEPTH is the height below a node, so under 2 means its children are
						// leaves or it has none; a folder holding only report links has DEPTH 1
						// and is flagged.
						if(subMenuEl.getInt("DEPTH") < 2) {
							subMenuEl.put("NO_LOWER_BRANCHES", true);
						}
						
						qlmenus.put(subMenuEl);
					}
				}
			}
			dataModel.put("QL_MENU", qlmenus);
			
			
			
			// MENU LIST PROCESSED
			// QUICK LOAD MENU - seprate classified and regular reports in new section
			JSONArray qlmenus_c = new JSONArray(); // secondary menu :: (regular reports, classified reports, tools)
			
			JSONArray menus1 = getLHSMenu(dObj, -1, request, response);
			
			for(int i = 0; i < menus1.length(); i++) {
				JSONObject topMenuObject = menus1.getJSONObject(i);
				//add all sub menu to list
				if(topMenuObject.has("SUB_MENU")) {
					JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
					for(int j = 0; j < subMenu.length(); j++) {
						JSONObject subMenuEl = subMenu.getJSONObject(j);
						
						if(subMenuEl.getInt("DEPTH") < 2) {
							subMenuEl.put("NO_LOWER_BRANCHES", true);
						}
						
						if(subMenuEl.has("SUB_MENU")) {
							JSONArray elSubMenu = subMenuEl.getJSONArray("SUB_MENU");
							// Leaf children are regrouped into blocks of five, e.g. 12 reports
							// become blocks of 5, 5 and 2; children that are folders keep their
							// shape.
							elSubMenu = breakArrayIntoBlocks(elSubMenu, 5);
							subMenuEl.put("SUB_MENU", elSubMenu);							
						}
						
						qlmenus_c.put(subMenuEl);
					}
				}
			}

			setUIParams(qlmenus_c);
			
			dataModel.put("QL_BLOCKED", qlmenus_c);
			
			
			
			// MENU LIST PROCESSED
			// TOP MENU OPTIONS - finder dialog menu

			JSONArray topMenu = new JSONArray();
			JSONArray menus2 = getLHSMenu(dObj, -1, request, response);
			
			for(int i = 0; i < menus2.length(); i++) {
				JSONObject topMenuObject = menus2.getJSONObject(i);
				
				// For top menus at least two levels deep, second-level folders lose their
				// children, so TOP_MENU shows two levels; shallower top menus stay whole.
				if(topMenuObject.has("SUB_MENU") && topMenuObject.getInt("DEPTH") >= 2) {
					
					JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
					
					for(int j = 0; j < subMenu.length(); j++) {
						
						JSONObject subMenuEl = subMenu.getJSONObject(j);
						if(subMenuEl.has("SUB_MENU") && subMenuEl.getInt("DEPTH") >= 1) {
							subMenuEl.remove("SUB_MENU");
						}
					}
				}
				topMenu.put(topMenuObject);			
			}
			
			dataModel.put("TOP_MENU", topMenu);
			
			// SET DEFAULT MODEL ID
			// get first child of first branch
			dataModel.put("DEFAULT_MODEL", topMenu.getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getInt("MENU_ID"));
			
			return dataModel;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static DataObject getLHSMenuDO(String tabName) {
		return getLHSMenuDO(tabName, null);
	}

	/**
	 * Any tab name other than REPORTS or ADMIN falls back to the configuration table, and a null
	 * name ends in a null result. Sorting here matters because getMenuHierarchy emits siblings in
	 * row order.
	 */
	public static DataObject getLHSMenuDO(String tabName, Criteria crit) {
		try {
			Criteria c = crit;
			List<String> tableList = new ArrayList<>();
			String menuTable = CONFIGURATION_MENU_TABLE;
			if (tabName.equals("REPORTS")) {
				menuTable = REPORTS_MENU_TABLE;
			}
			if (tabName.equals("ADMIN")) {
				menuTable = ADMIN_MENU_TABLE;
			}
			tableList.add(menuTable);
			DataObject dObj = CommonUtil.getPersistence().get(tableList, c);
			SortColumn sortCol = new SortColumn(Column.getColumn(menuTable, "ORDER_PRIORITY"), true);
			dObj.sortRows(menuTable, new SortColumn[] { sortCol });
			return dObj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The table is inferred from what the DataObject holds, defaulting to configuration; a depth
	 * of -1 means no limit.
	 */
	public static JSONArray getLHSMenu(DataObject dObj, int depth,HttpServletRequest request,HttpServletResponse response) {
		JSONArray fLMenus = null;
		try {
			String menuTable = CONFIGURATION_MENU_TABLE;
			if (dObj.containsTable(REPORTS_MENU_TABLE)) {
				SortColumn sortCol = new SortColumn(Column.getColumn(REPORTS_MENU_TABLE, "ORDER_PRIORITY"), true);
				dObj.sortRows(REPORTS_MENU_TABLE, new SortColumn[] { sortCol });
				menuTable = REPORTS_MENU_TABLE;
			}
			if (dObj.containsTable(ADMIN_MENU_TABLE)) {
				menuTable = ADMIN_MENU_TABLE;
			}
			fLMenus = getMenuHierarchy(dObj, menuTable, null, depth, request, response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fLMenus;
	}

	private static JSONArray getMenuHierarchy(DataObject dObj, String menuTable, Long menuId, int toDepth,HttpServletRequest request,HttpServletResponse response)
			throws JSONException, DataAccessException {
		return getMenuHierarchy(dObj, menuTable, menuId, 0, toDepth, request, response);
	}

	/**
	 * Gathers rows whose PARENT_MENU_ID equals menuId (null on the first call, for top-level
	 * rows); returns null when none match and an empty array when rows matched but all were
	 * filtered out. DEPTH is the first kept child's DEPTH plus one, else 0; folder > subfolder >
	 * report gives 2, 1, 0.
	 */
	private static JSONArray getMenuHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth,
			int toDepth,HttpServletRequest request,HttpServletResponse response) throws JSONException, DataAccessException {
		JSONArray fLMenus = null;
		Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), menuId, QueryConstants.EQUAL);
		Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);
		while (fLIt.hasNext()) {
			boolean hasSubMenu = false;

			JSONObject fLMDetails = new JSONObject();
			if (fLMenus == null) {
				fLMenus = new JSONArray();
			}

			Row fLR = fLIt.next();
			List<String> fLCs = fLR.getColumns();
			Long newMenuId = (Long) fLR.get("MENU_ID");

			for (String column : fLCs) {
				if (fLR.get(column) != null) {
					// REPORT_PROFILE_ID or TASK_ID is also copied to MODEL_ID; QUERY_PARAMS must
					// hold JSON text, or the exception aborts the whole tree.
					if(column.equalsIgnoreCase("REPORT_PROFILE_ID") || column.equalsIgnoreCase("TASK_ID")){
						fLMDetails.put("MODEL_ID", fLR.get(column));
					}
					if(column.equalsIgnoreCase("QUERY_PARAMS")){
						JSONObject jobj = new JSONObject((String) fLR.get(column));
						fLMDetails.put(column, jobj);
					}else{
						fLMDetails.put(column, fLR.get(column));
					}
				}
					 
				// Checked outside the null test, so a null USER_ID still yields IS_SAVED_REPORT
				// false.
				if(column.equals("USER_ID")){
					fLMDetails.put("IS_SAVED_REPORT",fLR.get("USER_ID")!=null);
				}
			}

			if (dObj.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), newMenuId,
					QueryConstants.EQUAL)) != null) {
				// At the depth limit the node gets DEPTH 0 and no SUB_MENU, so it is kept below
				// only if it has LINK_TO.
				if (toDepth == -1 || currentDepth < toDepth) {
					JSONArray subMenu = getMenuHierarchy(dObj, menuTable, newMenuId, currentDepth + 1, toDepth, request, response);
					// When every child was filtered out, SUB_MENU is not set and DEPTH is 0.
					if (subMenu != null && subMenu.length() > 0) {
						hasSubMenu = true;
						// set depth of right most node!
						if (subMenu.getJSONObject(0).has("DEPTH")) {
							fLMDetails.put("DEPTH", subMenu.getJSONObject(0).getInt("DEPTH") + 1);
						}

						// depth of leaf = 0
						else {
							fLMDetails.put("DEPTH", 0);
						}
						fLMDetails.put("SUB_MENU", subMenu);

					} else {
						fLMDetails.put("DEPTH", 0);
					}
				} else {
					fLMDetails.put("DEPTH", 0);
				}
			}

			else {
				fLMDetails.put("DEPTH", 0);
			}

			fLMDetails.put("LEVEL", currentDepth);

			// FILTERED_REPORTS is kept only with children; other nodes need children or a LINK_TO.
			// MENU_NAME must exist or getString throws.
			if (fLMDetails.getString("MENU_NAME").equalsIgnoreCase("FILTERED_REPORTS")
					&& fLMDetails.has("SUB_MENU")) {
					fLMenus.put(fLMDetails);
			}

			else {
				/*
				 * If menu is folder, List if sub menu found.
				 * If menu is not folder, List if link to menu found
				 */
				if(!fLMDetails.getString("MENU_NAME").equalsIgnoreCase("FILTERED_REPORTS")){
					if(fLMDetails.has("SUB_MENU") || fLMDetails.has("LINK_TO")){
						fLMenus.put(fLMDetails);
					}
				}
			}
		}
		return fLMenus;
	}

	/**
	 * Counts k up to i and, on reaching it, flushes the block and restarts the count, so 7 leaves
	 * with i = 5 give blocks of 5 and 2. If any entry has a SUB_MENU, its children are blocked
	 * recursively and the original array is returned instead. Empty input gives an empty array.
	 */
	private static JSONArray breakArrayIntoBlocks(JSONArray qlmenus, int i) throws JSONException {
		JSONArray blockedArray = new JSONArray();
		JSONArray block = null;
		boolean returnOrg = false;
		for(int j = 0, k = 0; j < qlmenus.length(); j++, k++) {
			 
			JSONObject menuObj = qlmenus.getJSONObject(j);
			if(menuObj.has("SUB_MENU")) {
				JSONArray subMenuArr = menuObj.getJSONArray("SUB_MENU");
				subMenuArr = breakArrayIntoBlocks(subMenuArr,i);				// recursive call to break sub menu array - if any
				menuObj.put("SUB_MENU", subMenuArr);
				returnOrg = true;
			} else if(k < i) {
				if(block == null)
					block = new JSONArray();
				block.put(menuObj);
			} else {
				k = k - i;
				blockedArray.put(block);
				block = new JSONArray();
				block.put(menuObj);
			}
		}
		if(block != null) {
			blockedArray.put(block);
		}
		
		if(returnOrg) {
			return qlmenus;
		}
		
		return blockedArray;
	}

	/**
	 * For DEPTH 1 entries, whose SUB_MENU now holds blocks, stores the block count, three width
	 * units per block and 12 divided by the count (integer division); 3 blocks give MENU_WIDTH 9
	 * and SUB_MENU_WIDTH 4. Deeper entries recurse.
	 */
	private static void setUIParams(JSONArray ql_blocked) throws JSONException {
		for(int i = 0; i < ql_blocked.length(); i++) {
			JSONObject menuObj = ql_blocked.getJSONObject(i);
			if(menuObj.getInt("DEPTH") == 1) {
				JSONArray subMenuArr = menuObj.getJSONArray("SUB_MENU");
				int block_count = subMenuArr.length();
				
				menuObj.put("BLOCK_COUNT", block_count);
				menuObj.put("MENU_WIDTH", block_count * 3);
				menuObj.put("SUB_MENU_WIDTH", 12/block_count);
				
			} else if(menuObj.getInt("DEPTH") > 1) {
				setUIParams(menuObj.getJSONArray("SUB_MENU"));
			}
		}
		
	}
}
