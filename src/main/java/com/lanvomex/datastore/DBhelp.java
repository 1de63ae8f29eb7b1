/*
 * Wraps one SQLite database file behind a non-static SQLiteOpenHelper and offers upsert, query and
 * delete helpers over a URL-history table and an account-history table. The constructor opens the
 * database once so the helper's onCreate or onUpgrade runs, then closes it. After that, insert and
 * query methods reopen the shared static handle through openDatabase, do their work, and close the
 * cursor and then the database before returning. Table creation walks table_sql for each index
 * below tableCount; each call leaves one CREATE statement in tableCreate and records column names
 * beside their table names.
 */
package com.lanvomex.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBhelp {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops all
	 * four tables and their rows before re-creating them.
	 */
	public static final int VERSION = 4;
	public static final String DB_DBNAME = "net_search.db";
	private MyDBHelper myDBHelper;
	private Context context;
	/**
	 * Static, so every DBhelp instance shares one handle; a closeDatabase call through any
	 * instance closes it for all of them.
	 */
	public static SQLiteDatabase dbInstance;
	/**
	 * Set by table_sql and read by onCreate straight after, so it only ever holds the most recent
	 * statement.
	 */
	private StringBuffer tableCreate;
		/**
		 * Parallel to tableName: index i of both lists names one column and its table. Entries are
		 * appended on every table_sql call and nothing here removes them.
		 */
		List<String> columnName = new ArrayList<String>();
	/**
	 * Must match cases 0 to 3 in table_sql; an index with no case leaves tableCreate holding the
	 * previous statement, which onCreate would then execute again.
	 */
	int tableCount = 4;
	// the table of each entry in columnName, at the same index
	List<String> tableName = new ArrayList<String>();
	public final static String dbLocked = "";

	public DBhelp(Context context) {
		this.context = context;
		myDBHelper = new MyDBHelper(context, DB_DBNAME, VERSION);
		// Opening here is what makes SQLiteOpenHelper create or upgrade the schema; the handle is
		// closed at once, so later callers must reopen it.
		dbInstance = myDBHelper.getWritableDatabase();
		closeDatabase();
	}

	public void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public void closeDatabase() {
		if (dbInstance.isOpen()) {
			dbInstance.close();
		}
	}

	/**
	 * Neither this nor delete_table_row calls openDatabase, so dbInstance must already be open;
	 * the null where clause removes every row of the table.
	 */
	public void deleteAll(String tableName) {
		dbInstance.delete(tableName, null, null);
	}

	/**
	 * Returns the number of rows deleted.
	 */
	public long delete_table_row(String table_name, String whereClause, String[] whereArgs) {
		return dbInstance.delete(table_name, whereClause, whereArgs);
	}

	/**
	 * Upsert for the URL table. Rows matching whereClause are looked up first; the first match has
	 * urlName and url overwritten by its id, otherwise a new row is inserted. Returns rows updated
	 * or the new row id, which SQLiteDatabase.insert gives as -1 on failure. Both map keys must be
	 * present and non-null, since toString is called on them.
	 */
	public long insert_table(String table_name, String whereClause,
							 String[] whereArgs, Map<String, Object> initialValues) {
		long insertCount = 0;
		openDatabase();
		Cursor result = dbInstance.query(table_name, new String[]{"id", "urlName", "url"}, whereClause, whereArgs, "", "", "");
		ContentValues cv = new ContentValues();
		cv.put("urlName", initialValues.get("urlName").toString());
		cv.put("url", initialValues.get("url").toString());
		if (result.moveToNext()) {
			int _id = result.getInt(result.getColumnIndex("id"));
			// A matching row whose id is 0 is left alone, and the method returns 0 without
			// inserting.
			if (_id != 0) {
				insertCount = dbInstance.update(table_name, cv, "id=?", new String[]{String.valueOf(_id)});
			}
		} else {
			insertCount = dbInstance.insert(table_name, null, cv);
		}
		closeCursor(result);
		closeDatabase();
		return insertCount;
	}

	/**
	 * Same upsert as insert_table, but on the account table with titleName, account and password;
	 * all three map keys are required.
	 */
	public long insert_table2(String table_name, String whereClause,
							  String[] whereArgs, Map<String, Object> initialValues) {
		long insertCount = 0;
		openDatabase();
		Cursor result = dbInstance.query(table_name, new String[]{"id", "titleName", "account", "password"}, whereClause, whereArgs, "", "", "");
		ContentValues cv = new ContentValues();
		cv.put("titleName", initialValues.get("titleName").toString());
		cv.put("account", initialValues.get("account").toString());
		cv.put("password", initialValues.get("password").toString());
		if (result.moveToNext()) {
			int _id = result.getInt(result.getColumnIndex("id"));
			if (_id != 0) {
				insertCount = dbInstance.update(table_name, cv, "id=?", new String[]{String.valueOf(_id)});
			}
		} else {
			insertCount = dbInstance.insert(table_name, null, cv);
		}
		closeCursor(result);
		closeDatabase();
		return insertCount;
	}

	/**
	 * Writes one row per index of columnName into tbl_all_colum_name on a database the caller
	 * supplies and keeps open. The same ContentValues is reused, each pass overwriting both keys
	 * before the insert.
	 */
	public void insert_table_column_name(SQLiteDatabase db) {
		ContentValues allNames = new ContentValues();
		for (int i = 0; i < columnName.size(); i++) {
			allNames.put("tableName", tableName.get(i));
			allNames.put("columnName", columnName.get(i));
			db.insert(TableName.tbl_all_colum_name, null, allNames);
		}
	}
	public void openDatabase()
	{
		// A new helper is built only when the static handle is missing or closed, so repeated
		// calls on an open database do nothing.
		if(dbInstance==null||!dbInstance.isOpen()){
			myDBHelper = new MyDBHelper(context, DB_DBNAME, VERSION);
			dbInstance = myDBHelper.getWritableDatabase();
		}
	}

	/**
	 * Returns one map per matching row, with id as Integer and urlName and url as String. No match
	 * gives an empty list, and a null whereClause returns every row.
	 */
	public ArrayList<Map<String, Object>> query_table(String table, String whereClause, String[] whereArgs) {
		ArrayList<Map<String, Object>> reArr = new ArrayList<Map<String, Object>>();
		openDatabase();
		Cursor result = dbInstance.query(table, new String[]{"id", "urlName", "url"}, whereClause, whereArgs, null, null, null);
		while (result.moveToNext()) {
			Map<String, Object> reMap = new HashMap<String, Object>();
			reMap.put("id", result.getInt(result.getColumnIndex("id")));
			reMap.put("urlName", result.getString(result.getColumnIndex("urlName")));
			reMap.put("url", result.getString(result.getColumnIndex("url")));
			reArr.add(reMap);
		}
		closeCursor(result);
		closeDatabase();
		return reArr;
	}

	/**
	 * Same as query_table but on the account table, putting titleName, account and password in
	 * each map.
	 */
	public ArrayList<Map<String, Object>> query_table2(String table, String whereClause, String[] whereArgs) {
		ArrayList<Map<String, Object>> reArr = new ArrayList<Map<String, Object>>();
		openDatabase();
		Cursor result = dbInstance.query(table, new String[]{"id", "titleName", "account", "password"}, whereClause, whereArgs, null, null, null);
		while (result.moveToNext()) {
			Map<String, Object> reMap = new HashMap<String, Object>();
			reMap.put("id", result.getInt(result.getColumnIndex("id")));
			reMap.put("titleName", result.getString(result.getColumnIndex("titleName")));
			reMap.put("account", result.getString(result.getColumnIndex("account")));
			reMap.put("password", result.getString(result.getColumnIndex("password")));
			reArr.add(reMap);
		}
		closeCursor(result);
		closeDatabase();
		return reArr;
	}

	/**
	 * Puts the CREATE statement for table index sqlNum in tableCreate and appends that table's
	 * columns to columnName. It then pads tableName with the table's name until both lists have
	 * the same length. Example: after case 0 both lists hold 3 entries; case 1 adds 3 column
	 * names, so the loop adds tbl_url_history three times to reach 6.
	 */
	public void table_sql(int sqlNum) {
		switch (sqlNum) {
			case 0:
				tableCreate = new StringBuffer();
				tableCreate
						.append("Create table " + TableName.tbl_all_colum_name)
						.append(" (")
						.append("_id integer primary key autoincrement,")
						.append("tableName text,")
						.append("columnName text)");
				columnName.add("id");
				columnName.add("tableName");
				columnName.add("columnName");
				while (tableName.size() < columnName.size())
					tableName.add(TableName.tbl_all_colum_name);
				break;
			case 1:
				tableCreate = new StringBuffer();
				tableCreate
						.append("Create table " + TableName.tbl_url_history)
						.append(" (")
						.append("id integer primary key autoincrement,")
						.append("urlName text,")
						.append("url text)");
				columnName.add("id");
				columnName.add("urlName");
				columnName.add("url");
				while (tableName.size() < columnName.size())
					tableName.add(TableName.tbl_url_history);
				break;
			case 2:
				tableCreate = new StringBuffer();
				tableCreate.append("CREATE TABLE "
						+ TableName.tbl_message_notification).append("("
						+ "id integer primary key autoincrement," + "msg_id varchar(64),"
						+ "title varchar(128)," + "activity varchar(256),"
						+ "notificationActionType varchar(512),"
						+ "content text," + "update_time varchar(16)" + ")");
				// Case 2 adds no column names, so the lists are already equal and this loop adds
				// nothing; the notification table never appears in columnName.
				while (tableName.size() < columnName.size())
					tableName.add(TableName.tbl_message_notification);
				break;
			case 3:
				tableCreate = new StringBuffer();
				tableCreate
						.append("Create table " + TableName.tbl_account_history)
						.append(" (")
						.append("id integer primary key autoincrement,")
						.append("titleName text,")
						.append("account text,")
						.append("password text)");
				columnName.add("id");
				columnName.add("titleName");
				columnName.add("account");
				columnName.add("password");
				while (tableName.size() < columnName.size())
					tableName.add(TableName.tbl_account_history);
				break;
			default:
				break;
		}
	}

	/**
	 * Inner and non-static, so it reads tableCount and tableCreate from the enclosing DBhelp and
	 * calls its table_sql.
	 */
	class MyDBHelper extends SQLiteOpenHelper {

		/**
		 * 构造函数
		 *
		 * @param context
		 *            上下文对象
		 * @param name
		 *            数据库名称
		 * @param version
		 *            数据库版本
		 */
		public MyDBHelper(Context context, String name, int version) {
			// The null argument selects the default cursor factory.
			super(context, name, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs table_sql and execSQL in strict pairs, because each table_sql call replaces
			// tableCreate.
			for (int i = 0; i < tableCount; i++) {
				table_sql(i);
				db.execSQL(tableCreate.toString());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Lists every table onCreate builds, so no table is left behind before re-creation; a
			// table added to onCreate must be added here too.
			String[] dropTableName = new String[]{TableName.tbl_all_colum_name, TableName.tbl_url_history,
					TableName.tbl_message_notification,TableName.tbl_account_history};
			for (int i = 0; i < dropTableName.length; i++) {
				db.execSQL("drop table if exists " + dropTableName[i]);
			}
			// Goes through the outer myDBHelper field rather than this; the constructor and
			// openDatabase assign that field before opening, so it is this same helper.
			myDBHelper.onCreate(db);
		}
	}

}
