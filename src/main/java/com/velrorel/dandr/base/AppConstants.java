/*
 * Nine public string constants, each a distinct identifier value, gathered so callers refer to
 * them by name rather than repeating the literals.
 */
package com.velrorel.dandr.base;

public class AppConstants {
	public static final String TAB_MAIN = "tab_main_identifier";
	public static final String TAB_HOME = "tab_home_identifier";
	public static final String TAB_NEARME = "tab_nearme_identifier";
	public static final String TAB_SALES = "tab_sales_identifier";
	public static final String TAB_REP = "tab_representatives_identifier";
	public static final String TAB_PROFILE = "tab_profile_identifier";
	public static final String TAB_MESSAGES = "tab_messages_identifier";
	public static final String TAB_NOTIFICATIONS = "tab_notifications_identifier";
	public static final String TAB_HELP = "tab_help_identifier";
}
