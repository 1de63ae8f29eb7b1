/*
 * Holds the table names DBhelp uses to create, query and drop its tables.
 */
package com.lanvomex.datastore;

public class TableName {
	public static String tbl_all_colum_name="tbl_all_colum_name";//列表名称
	public static String tbl_url_history="tbl_url_history";//url记录
	public static String tbl_message_notification="notification";
	public static String tbl_account_history="tbl_account_history";
}
