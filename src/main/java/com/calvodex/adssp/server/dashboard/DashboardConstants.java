/*
 * Shared string constants for the dashboard: key names for dashboard parameters, container data,
 * widget data and user counts. For each of three widgets there is a message key for its label and
 * a CSS class string for its tile icon.
 */
package com.calvodex.adssp.server.dashboard;

public interface DashboardConstants 
{	
	String DASHBOARD_PARAMS             	= "DASHBOARD_PARAMS";
	String IS_RHS_HIDDEN                	= "IS_RHS_HIDDEN";
	String CONTAINERS_DATA                	= "CONTAINERS_DATA";
	String DASHBOARD_WIDGET_DATA            = "DASHBOARD_WIDGET_DATA";
	String LICENSE_USER_WIDGET_DATA         = "LICENSE_USER_WIDGET_DATA";
	/**
	 * TEXT values are message-bundle keys and ICON values are space-separated CSS class lists.
	 * Each widget's DATA, TEXT and ICON constants belong together.
	 */
	String LICENSE_USER_WIDGET_TEXT  = "adssp.dashboard.widget.license_user_data.text";
	String LICENSE_USER_WIDGET_ICON  = "db_tile db-tile-3";
	String ENROLL_USER_WIDGET_DATA          = "ENROLL_USER_WIDGET_DATA";
	String ENROLL_USER_WIDGET_TEXT   = "adssp.dashboard.widget.enroll_user_data.text";
	String ENROLL_USER_WIDGET_ICON   = "db_tile db-tile-2";
	String USER_ACCOUNT_WIDGET_DATA         = "USER_ACCOUNT_WIDGET_DATA";
	String USER_ACCOUNT_WIDGET_TEXT  = "adssp.dashboard.widget.user_account_data.text";
	String USER_ACCOUNT_WIDGET_ICON  = "db_tile db-tile-1";
	/**
	 * Generic key names for a widget's text, icon and content entries, as opposed to the
	 * widget-specific values above.
	 */
	String WIDGET_TEXT                      = "WIDGET_TEXT";
	String WIDGET_ICON                      = "WIDGET_ICON";
	String WIDGET_CONTENT                   = "WIDGET_CONTENT";
	String NON_ENROLLED_USERS_COUNT         = "NON_ENROLLED_USERS_COUNT";
	String ENROLLED_USERS_COUNT             = "ENROLLED_USERS_COUNT";
}
