package com.calvodex.adssp.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.license.LicenseUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LHSMenuHandler {

	private static final String REPORTS_MENU_TABLE = "SSPReportLHSPanelMenus";
	private static final String ADMIN_MENU_TABLE = "SSPAdminLHSPanelMenus";
	private static final String CONFIGURATION_MENU_TABLE = "SSPConfigurationLHSPanelMenus";

	/**
	 * <p>
	 * <b>Used for Admin LHS Menu</b>
	 * </p>
	 * Function to retrieve the complete menu details
	 * 
	 * @return
	 *         JSONObject - holds the full menu hierarchy under the key MENUS,
	 *         or null on failure
	 **/
	public static JSONObject getAdminLHS(HttpServletRequest request, HttpServletResponse response) {
		try {
			DataObject dObj = getLHSMenuDO("ADMIN");
			JSONArray menus = getLHSMenu(dObj, -1, request, response);
			if (menus == null) {
				return null;
			}
			JSONObject dataModel = new JSONObject();
			dataModel.put("MENUS", menus);
			return dataModel;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * <p>
	 * <b>Used for Configuration LHS Menu</b>
	 * </p>
	 * Function to retrieve the complete menu details
	 * 
	 * @return
	 *         JSONObject - holds the full menu hierarchy under the key MENUS,
	 *         or null on failure
	 **/
	public static JSONObject getConfigurationLHS(HttpServletRequest request, HttpServletResponse response) {
		try {
			DataObject dObj = getLHSMenuDO("CONFIGURATION");
			JSONArray menus = getLHSMenu(dObj, -1, request, response);
			if (menus == null) {
				return null;
			}
			JSONObject dataModel = new JSONObject();
			dataModel.put("MENUS", menus);
			return dataModel;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * <p>
	 * <b>Used for Report LHS Menu</b>
	 * </p>
	 * Function to retrieve the complete menu details
	 * 
	 * The returned model holds:
	 * <li>QL_MENU - second level menus of every top menu
	 * <li>QL_BLOCKED - second level menus with their sub menus split into blocks
	 * <li>TOP_MENU - top menus with their second level menus, without deeper levels
	 * <li>DEFAULT_MODEL - menu id of the first second level menu
	 * <BR>
	 * The Security_QA report is hidden unless the user is the default admin
	 * or has the SQA report action.
	 * 
	 * @return
	 *         JSONObject - the report menu model, or null on failure
	 **/
	public static JSONObject getReportLHS(HttpServletRequest request, HttpServletResponse response) {
		try {
			DataObject dObj = getLHSMenuDO("REPORTS");
			HttpSession session = request.getSession();

			// A session without ADMP_SESSION_LOGIN_ID makes the unboxing at the comparison below
			// throw, and the method then returns null.
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			Boolean hideSQAReport = false;
			ArrayList adsspRoles = (ArrayList) session.getAttribute("ROLES");
			ArrayList actions = TechnicianUtil.getActionIdsOfRoles(adsspRoles);
			if (!(loginId == 1) && !actions.contains(TechnicianHandler.SQA_REPORT)) {
				hideSQAReport = true;
			}

			JSONObject dataModel = new JSONObject();

			// getLHSMenu builds new JSON objects on every call, so each view below edits its own
			// copy. Changes made here never reach QL_BLOCKED or TOP_MENU.
			JSONArray qlmenus = new JSONArray();
			JSONArray menus = getLHSMenu(dObj, -1, request, response);
			for (int i = 0; i < menus.length(); i++) {
				JSONObject topMenuObject = menus.getJSONObject(i);
				if (topMenuObject.has("SUB_MENU")) {
					JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
					for (int j = 0; j < subMenu.length(); j++) {
						JSONObject subMenuEl = subMenu.getJSONObject(j);
						// DEPTH counts levels below an element, not above it: a leaf is 0 and a
						// parent of leaves is 1. So DEPTH < 2 means at most one level follows.
						if (subMenuEl.getInt("DEPTH") < 2) {
							subMenuEl.put("NO_LOWER_BRANCHES", true);
						}
						if (!(subMenuEl.getString("MENU_NAME").equalsIgnoreCase("Security_QA") && hideSQAReport)) {
							qlmenus.put(subMenuEl);
						}
					}
				}
			}
			dataModel.put("QL_MENU", qlmenus);

			JSONArray qlmenus_c = new JSONArray();
			JSONArray menus1 = getLHSMenu(dObj, -1, request, response);
			for (int i = 0; i < menus1.length(); i++) {
				JSONObject topMenuObject = menus1.getJSONObject(i);
				if (topMenuObject.has("SUB_MENU")) {
					JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
					for (int j = 0; j < subMenu.length(); j++) {
						JSONObject subMenuEl = subMenu.getJSONObject(j);
						if (subMenuEl.getInt("DEPTH") < 2) {
							subMenuEl.put("NO_LOWER_BRANCHES", true);
						}
						if (subMenuEl.has("SUB_MENU")) {
							JSONArray elSubMenu = subMenuEl.getJSONArray("SUB_MENU");
							// Each second-level entry's sub menu is regrouped into blocks of five
							// for the blocked layout. With 12 leaves this gives blocks of 5, 5 and
							// 2.
							elSubMenu = breakArrayIntoBlocks(elSubMenu, 5);
							subMenuEl.put("SUB_MENU", elSubMenu);
						}
						if (!(subMenuEl.getString("MENU_NAME").equalsIgnoreCase("Security_QA") && hideSQAReport)) {
							qlmenus_c.put(subMenuEl);
						}
					}
				}
			}
			setUIParams(qlmenus_c);
			dataModel.put("QL_BLOCKED", qlmenus_c);

			JSONArray topMenu = new JSONArray();
			JSONArray menus2 = getLHSMenu(dObj, -1, request, response);
			for (int i = 0; i < menus2.length(); i++) {
				JSONObject topMenuObject = menus2.getJSONObject(i);
				if (topMenuObject.has("SUB_MENU")) {
					JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
					JSONArray subMenuCopy = new JSONArray();
					for (int j = 0; j < subMenu.length(); j++) {
						JSONObject subMenuEl = subMenu.getJSONObject(j);
						// Any element holding SUB_MENU has DEPTH of at least 1, so TOP_MENU keeps
						// exactly two levels.
						if ( subMenuEl.has("SUB_MENU") && subMenuEl.getInt("DEPTH")>= 1) {
							subMenuEl.remove("SUB_MENU");
						}
						if (!(subMenuEl.getString("MENU_NAME").equalsIgnoreCase("Security_QA") && hideSQAReport)) {
							subMenuCopy.put(subMenuEl);
						}
					}
					topMenuObject.put("SUB_MENU", subMenuCopy);
				}
				topMenu.put(topMenuObject);

			}
			dataModel.put("TOP_MENU", topMenu);
			// This needs the first top menu to keep at least one visible sub menu. Otherwise a
			// JSONException makes the whole method return null.
			dataModel.put("DEFAULT_MODEL",
					topMenu.getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getInt("MENU_ID"));
			return dataModel;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * <p>
	 * <b>Used for LHS</b>
	 * </p>
	 * <p>
	 * <b>Function to get Menu Detail Object by corresponding Tab Name</b>
	 * </p>
	 * 
	 * @param tabName
	 * @return
	 *         Menu rows sorted by ORDER_PRIORITY, or null on failure
	 **/
	public static DataObject getLHSMenuDO(String tabName) {
		return getLHSMenuDO(tabName, null);
	}
	/**
	 * <p>
	 * <b>Used for LHS</b>
	 * </p>
	 * <p>
	 * <b>Function to get Sorted Menu Detail Object by corresponding Tab
	 * Name</b>
	 * </p>
	 * REPORTS and ADMIN map to their own menu tables, any other tab to the
	 * configuration menu table. Only rows that match the given criteria are read.
	 * 
	 * @param tabName
	 * @param crit
	 * @return
	 *         Menu rows sorted by ORDER_PRIORITY, or null on failure
	 **/
	public static DataObject getLHSMenuDO(String tabName, Criteria crit) {
		try {
			Criteria c = crit;

			List<String> tableList = new ArrayList<>();
			String menuTable = "SSPConfigurationLHSPanelMenus";
			if (tabName.equals("REPORTS")) {
				menuTable = "SSPReportLHSPanelMenus";
			}
			if (tabName.equals("ADMIN")) {
				menuTable = "SSPAdminLHSPanelMenus";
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
	 * <p>
	 * <b>Used for LHS</b>
	 * </p>
	 * Function to get the LHS Menu
	 * 
	 * @param dObj
	 * @param depth
	 *            maximum depth to descend, -1 for no limit
	 * @return
	 *         JSONArray - Array Element Represent each Root element which in it
	 *         has all the details of its specified menu and it`s next level
	 *         menus
	 *         <BR>
	 *         <li>Array Element is in type JSONObject
	 **/
	public static JSONArray getLHSMenu(DataObject dObj, int depth, HttpServletRequest request,
			HttpServletResponse response) {
		JSONArray fLMenus = null;
		try {
			String menuTable = "SSPConfigurationLHSPanelMenus";
			// The admin table takes precedence if both tables are present.
			if (dObj.containsTable("SSPReportLHSPanelMenus")) {
				SortColumn sortCol = new SortColumn(Column.getColumn("SSPReportLHSPanelMenus", "ORDER_PRIORITY"),
						true);
				dObj.sortRows("SSPReportLHSPanelMenus", new SortColumn[] { sortCol });
				menuTable = "SSPReportLHSPanelMenus";
			}
			if( dObj.containsTable("SSPAdminLHSPanelMenus") ){
				menuTable = "SSPAdminLHSPanelMenus";
			}
			fLMenus = getMenuHierarchy(dObj, menuTable, null, depth, request, response);
			if (fLMenus == null) {
				fLMenus = new JSONArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fLMenus;
	}
	private static JSONArray getMenuHierarchy(DataObject dObj, String menuTable, Long menuId, int toDepth,
			HttpServletRequest request, HttpServletResponse response) throws JSONException, DataAccessException {
		return getMenuHierarchy(dObj, menuTable, menuId, 0, toDepth, request, response);
	}
	private static JSONArray getMenuHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth,
			int toDepth, HttpServletRequest request, HttpServletResponse response) throws JSONException, DataAccessException {
		JSONArray fLMenus = null;

		// Called with null for the root level and with a menu id for its children.
		Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), menuId, QueryConstants.EQUAL);
		
		// The free tool edition only shows menus flagged for it
		if( (menuTable.equalsIgnoreCase(REPORTS_MENU_TABLE) || menuTable.equalsIgnoreCase(CONFIGURATION_MENU_TABLE) 
				|| menuTable.equalsIgnoreCase(ADMIN_MENU_TABLE))
				&& (LicenseUtil.isFreeToolModule())){
			fLCrit = fLCrit.and(new Criteria(Column.getColumn(menuTable, "SHOW_IN_FREE_TOOL"), true, 0));
		}

		// Rows come back in the order they hold in dObj. That order is ORDER_PRIORITY when the
		// rows were loaded through getLHSMenuDO.
		Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);

		while (fLIt.hasNext()) {
			boolean hasSubMenu = false;
			JSONObject fLMDetails = new JSONObject();
			// fLMenus stays null when no row matches, so callers must handle null as well as an
			// empty array.
			if (fLMenus == null) {
				fLMenus = new JSONArray();
			}
			Row fLR = fLIt.next();
			List<String> fLCs = fLR.getColumns();
			Long newMenuId = (Long) fLR.get("MENU_ID");
			for (String column : fLCs) {
				if (fLR.get(column) != null) {
					// If both id columns are set, the one later in column order wins MODEL_ID.
					if (column.equalsIgnoreCase("REPORT_PROFILE_ID")  || column.equalsIgnoreCase("TASK_ID")) {
						fLMDetails.put("MODEL_ID",fLR.get(column));
					}
					if (column.equalsIgnoreCase("QUERY_PARAMS")) {
						// QUERY_PARAMS must hold a JSON object string. Anything else throws, and
						// the exception reaches the public caller.
						JSONObject jobj = new JSONObject((String) fLR.get(column));
						fLMDetails.put(column, jobj);
					} else {
						fLMDetails.put(column,fLR.get(column));
					}
				}
				// This flag exists only for tables with a USER_ID column; a non-null user marks a
				// saved report.
				if(column.equals("USER_ID")){
					fLMDetails.put("IS_SAVED_REPORT", fLR.get("USER_ID") != null);
				}
			}
			// A child row may still be dropped by the free tool filter or the visibility rule
			// below. In that case SUB_MENU is not set and DEPTH is 0.
			if (dObj.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), newMenuId,
					QueryConstants.EQUAL)) != null && (toDepth == -1 || currentDepth < toDepth)) {
				JSONArray subMenu = getMenuHierarchy(dObj, menuTable, newMenuId, currentDepth+1, toDepth, request, response);
				if (subMenu != null && subMenu.length()>0) {
					hasSubMenu = true;
					// DEPTH follows the deepest child. A deepest child with DEPTH 2 gives 3 here.
					int maxChildDepth = 0;
					for (int s = 0; s < subMenu.length(); s++) {
						maxChildDepth = Math.max(maxChildDepth, subMenu.getJSONObject(s).optInt("DEPTH", 0));
					}
					fLMDetails.put("DEPTH", maxChildDepth + 1);
					fLMDetails.put("SUB_MENU", subMenu);
				} else {
					fLMDetails.put("DEPTH", 0);
				}
			} else {
				fLMDetails.put("DEPTH", 0);
			}
			// LEVEL is the distance from the root, where roots are 0, while DEPTH is the distance
			// to the leaves.
			fLMDetails.put("LEVEL", currentDepth);
			// Filtered reports are listed only when they have sub menus; other menus need sub menus or a link
			if((fLMDetails.getString("MENU_NAME").equalsIgnoreCase("FILTERED_REPORTS") &&
					fLMDetails.has("SUB_MENU")) || (!fLMDetails.getString("MENU_NAME").equalsIgnoreCase("FILTERED_REPORTS") &&
					(fLMDetails.has("SUB_MENU") || fLMDetails.has("LINK_TO")))) {
				fLMenus.put(fLMDetails);
			}
		}
		return fLMenus;
	}

	/**
	 * Splits leaf menus into blocks of the given size; if any element has its
	 * own sub menus, those are split instead and the original array is returned.
	 */
	private static JSONArray breakArrayIntoBlocks(JSONArray qlmenus, int blockSize) throws JSONException {
		JSONArray blockedArray = new JSONArray();
		JSONArray block = null;
		boolean returnOrg = false;
		// k counts every element, including ones with their own sub menus. Subtracting blockSize
		// starts the next block at 1 for the element placed here.
		for (int j = 0, k = 0; j < qlmenus.length(); j++, k++) {
			JSONObject menuObj = qlmenus.getJSONObject(j);
			// Nested arrays are blocked in place. Once any element has sub menus, the leaf blocks
			// built here are dropped and the original array is returned.
			if (menuObj.has("SUB_MENU")) {
				JSONArray subMenuArr = menuObj.getJSONArray("SUB_MENU");
				subMenuArr = breakArrayIntoBlocks(subMenuArr, blockSize);
				menuObj.put("SUB_MENU", subMenuArr);
				returnOrg = true;
			} else {
				if (k < blockSize) {
					if (block == null) {
						block = new JSONArray();
					}
					block.put(menuObj);
				} else {
					k -= blockSize;
					blockedArray.put(block);
					block = new JSONArray();
					block.put(menuObj);
				}
			}
		}
		// An empty input yields an empty array.
		if (block != null) {
			blockedArray.put(block);
		}
		if (returnOrg) {
			return qlmenus;
		}
		return blockedArray;
	}

	private static void setUIParams(JSONArray ql_blocked) throws JSONException {
		for (int i = 0; i < ql_blocked.length(); i++) {
			JSONObject menuObj =  ql_blocked.getJSONObject(i);
			// At DEPTH 1, SUB_MENU is normally the array of blocks built by breakArrayIntoBlocks.
			// With 3 blocks, MENU_WIDTH is 9 and SUB_MENU_WIDTH is 4.
			if (menuObj.getInt("DEPTH") == 1) {
				JSONArray subMenuArr = menuObj.getJSONArray("SUB_MENU");
				int block_count = subMenuArr.length();
				menuObj.put("BLOCK_COUNT", block_count);
				menuObj.put("MENU_WIDTH", block_count * 3);
				// Integer division is used here: 5 blocks give a width of 2.
				menuObj.put("SUB_MENU_WIDTH", 12 / block_count);
			} else if (menuObj.getInt("DEPTH") > 1) {
				setUIParams(menuObj.getJSONArray("SUB_MENU"));
			}
		}
	}
}
