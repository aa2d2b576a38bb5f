package com.calvavik.client.framework.push;

import com.calvavik.client.framework.ui.adapter.Item;

/**
 * A message that came by push, kept with FinalDb in the database DB_NAME, one row a message. The
 * push receiver saves each message it gets (isRead false); MyMessageFragment lists them and marks
 * them read; the unread ones are those findAllByWhere(PushMessage.class, "isRead=0") gives.
 */
public class PushMessage implements Item {

	public static final String DB_NAME = "dbpush";

	private int id;
	private String title = "";
	private String content = "";
	/** When it came, "yyyy-MM-dd HH:mm:ss". */
	private String time = "";
	private boolean isRead;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}
}
