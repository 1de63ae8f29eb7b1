/*
 * Plain bean for one stored notification: the database id plus message id, title, activity, action
 * type, content and update time as strings. NotificationService sets every field when reading a
 * row. When saving, it writes all of them except id.
 */
package com.lanvomex.datastore;

/**
 * One row of TableName.tbl_message_notification.
 */
public class XGNotification {
	/**
	 * Set only when a row is read back. A fresh instance keeps 0.
	 */
	private int id;
	private String msg_id;
	private String title;
	private String activity;
	private String notificationActionType;
	private String content;
	/**
	 * Kept as text. MyMessageIntentService fills it in year-month-day hour:minute form.
	 */
	private String update_time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(String msg_id) {
		this.msg_id = msg_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String getNotificationActionType() {
		return notificationActionType;
	}

	public void setNotificationActionType(String notificationActionType) {
		this.notificationActionType = notificationActionType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}
}
