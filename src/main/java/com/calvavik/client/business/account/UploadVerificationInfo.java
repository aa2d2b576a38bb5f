/*
 * Holds the result of the upload check: parse reads the response's isUpload string and then runs
 * the base parse on the same text; the class is Serializable.
 */
package com.calvavik.client.business.account;

import com.calvavik.client.framework.net.RequestResult;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadVerificationInfo extends RequestResult implements Serializable {

	private static final long serialVersionUID = -810358671966354665L;
	
	private static final String TAG = UploadVerificationInfo.class.getSimpleName();
	private String isUpload="";
	
	public String getIsUpload() {
		return isUpload;
	}

	public void setIsUpload(String isUpload) {
		this.isUpload = isUpload;
	}

	@Override
	public String toString() {
		return "UploadVerificationInfo [isUpload=" + isUpload + "]";
	}

	@Override
	public RequestResult parse(String jsonStr) {
		JSONObject jsonObj= null;
		// If the JSON is invalid or has no isUpload, the stack trace is printed and isUpload keeps
		// its previous value, "" for a new object, while the base parse still runs.
		try {
			jsonObj = new JSONObject(jsonStr);
			isUpload = jsonObj.getString("isUpload");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The value returned is whatever the base parse returns, typed as RequestResult.
		return super.parse(jsonStr);
	}

}
