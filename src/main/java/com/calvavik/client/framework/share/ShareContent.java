package com.calvavik.client.framework.share;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;

/**
 * What is shared: a title, a text and a link. The default link is the invitation page, which takes
 * the invite code at its end. where tells which screen shares.
 */
public class ShareContent {

	private String title = MyApp.getApp().getString(R.string.app_name);
	private String text = MyApp.getApp().getString(R.string.share_text);
	private String linkUrl = "https://www.taskhub.example/share?inviteCode=";
	private String where = "";

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}
}
