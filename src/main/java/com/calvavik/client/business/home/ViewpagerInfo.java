package com.calvavik.client.business.home;

import java.io.Serializable;

/**
 * One banner of the home carousel: type 1 opens url as a page, type 2 opens the task whose id is url.
 */
public class ViewpagerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private String img;
	private int type;
	private String remark;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
