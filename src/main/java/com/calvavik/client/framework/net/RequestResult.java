package com.calvavik.client.framework.net;

import java.io.Serializable;

import org.json.JSONObject;

import com.calvavik.client.base.DebugLog;

/**
 * The outcome of a server request: the base fields every reply carries ("success" and
 * "description"), the HTTP status, the request code given to RequestServerManager and the raw body.
 * Subclasses read their own fields in an overriding parse() after calling super.parse().
 */
public class RequestResult implements Serializable {

	private static final long serialVersionUID = 6062493186862356164L;
	private static final String TAG = "RequestResult";

	private boolean successful;
	private String discription = "";
	private int httpStatusCode;
	private int requestCode;
	private String rawData = "";

	public RequestResult() {
	}

	/**
	 * Reads the base fields. A body that is not a JSON object (an array, text, null) leaves the
	 * result unsuccessful and throws nothing.
	 */
	public RequestResult parse(String json) {
		rawData = json == null ? "" : json;
		try {
			String text = rawData.trim();
			if (text.startsWith("{")) {
				JSONObject object = new JSONObject(text);
				successful = object.optBoolean("success", false);
				discription = object.optString("description", "");
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);
		}
		return this;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getDiscription() {
		return discription;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public String getRawData() {
		return rawData;
	}

	void setFailure(int httpStatusCode, String discription) {
		this.successful = false;
		this.httpStatusCode = httpStatusCode;
		this.discription = discription;
	}

	void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	@Override
	public String toString() {
		return " [successful=" + successful + ", discription=" + discription + ", httpStatusCode="
				+ httpStatusCode + ", requestCode=" + requestCode + "]";
	}
}
