/*
 * Persists push notifications in a local SQLite table through DBhelp and reads them back a page at
 * a time, newest first. One instance per process is created lazily. Every public method is
 * synchronized on that instance, so calls through it never overlap on the shared DBhelp.dbInstance
 * handle. Each method opens the database before using the handle and closes it afterwards.
 */
package com.lanvomex.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores received push notifications in TableName.tbl_message_notification.
 */
public class NotificationService {
	private static NotificationService instance;
	private DBhelp db;

	/**
	 * Prefers the application context, so the singleton does not hold on to the Activity that
	 * first asked for it. It falls back to the given context when there is no application context.
	 */
	private NotificationService(Context context) {
		Context app = context.getApplicationContext();
		db = new DBhelp(app != null ? app : context);
	}

	/**
	 * Only the first caller's context is used. Contexts passed on later calls are ignored.
	 */
	public static synchronized NotificationService getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationService(context);
		}
		return instance;
	}

	/**
	 * The id is left out of the values, so the saved object's id is not written.
	 */
	public synchronized void save(XGNotification notification) {
		ContentValues cv = new ContentValues();
		cv.put("msg_id", notification.getMsg_id());
		cv.put("title", notification.getTitle());
		cv.put("activity", notification.getActivity());
		cv.put("notificationActionType", notification.getNotificationActionType());
		cv.put("content", notification.getContent());
		cv.put("update_time", notification.getUpdate_time());
		db.openDatabase();
		DBhelp.dbInstance.insert(TableName.tbl_message_notification, null, cv);
		db.closeDatabase();
	}

	public synchronized void delete(int id) {
		db.openDatabase();
		// Removes the row whose id column equals id. An id with no matching row deletes nothing.
		DBhelp.dbInstance.delete(TableName.tbl_message_notification, "id=?", new String[]{String.valueOf(id)});
		db.closeDatabase();
	}

	public synchronized void deleteAll() {
		db.openDatabase();
		db.deleteAll(TableName.tbl_message_notification);
		db.closeDatabase();
	}

	public synchronized int getCount() {
		db.openDatabase();
		// queryNumEntries counts the table's rows, and the long result is narrowed to int.
		int count = (int) DatabaseUtils.queryNumEntries(DBhelp.dbInstance, TableName.tbl_message_notification);
		db.closeDatabase();
		return count;
	}

	/**
	 * Page currentPage (1-based) of lineSize rows, newest first. The account filters nothing.
	 */
	public synchronized List<XGNotification> getScrollData(int currentPage, int lineSize, String account) {
		List<XGNotification> list = new ArrayList<XGNotification>();
		// Page 3 of 10 rows gives offset 20, so the limit reads "20,10" (offset, count). A page of
		// 0 or below is treated as page 1. A negative lineSize becomes 0, which returns no rows.
		int offset = Math.max(0, currentPage - 1) * Math.max(0, lineSize);
		db.openDatabase();
		Cursor c = DBhelp.dbInstance.query(TableName.tbl_message_notification, null, null, null, null, null,
				"id desc", offset + "," + Math.max(0, lineSize));
		while (c.moveToNext()) {
			XGNotification n = new XGNotification();
			// Columns are looked up by name, so the order of columns in the table does not matter.
			n.setId(c.getInt(c.getColumnIndex("id")));
			n.setMsg_id(c.getString(c.getColumnIndex("msg_id")));
			n.setTitle(c.getString(c.getColumnIndex("title")));
			n.setActivity(c.getString(c.getColumnIndex("activity")));
			n.setNotificationActionType(c.getString(c.getColumnIndex("notificationActionType")));
			n.setContent(c.getString(c.getColumnIndex("content")));
			n.setUpdate_time(c.getString(c.getColumnIndex("update_time")));
			list.add(n);
		}
		// The cursor is closed before the database it reads from.
		db.closeCursor(c);
		db.closeDatabase();
		return list;
	}
}
