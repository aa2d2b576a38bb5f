/*
 * Carries a corpus file from the server. parse lets the base class read the shared fields, then
 * takes fileName and the Base64 "bytes" field from the JSON and decodes them into fileContent.
 */
package com.calvavik.client.business.task.template.record;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestResult;
import com.calvavik.client.framework.security.Base64;

import org.json.JSONObject;

/**
 * 语料服务器返回数据Bean
 * @功能：返回的语料数据的实体类
 */
public final class Yuliao extends RequestResult {
	private static final String TAG = Yuliao.class.getSimpleName();
	private String fileName;
	private String fileContent;
	
	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * @return the fileContent
	 */
	public String getFileContent() {
		return fileContent;
	}
	/**
	 * @param fileContent the fileContent to set
	 */
	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;
	}

	
	@Override
	public String toString() {
		return "Yuliao [fileName=" + fileName + ", fileContent=" + fileContent
				+ super.toString();
	}
	@Override
	public RequestResult parse(String html) {
		 // The base class parses first, so its result fields are set even if the JSON below fails.
		 super.parse(html);
		 String bytes;
		 try {
			JSONObject jo = new JSONObject(html);
			fileName = jo.getString("fileName");
			bytes = jo.getString("bytes");
			// Decoded bytes become text with the platform default charset.
			fileContent = new String(Base64.decode(bytes.getBytes()));
		} catch (Exception e) {
			// On any failure the error is logged and the object is still returned, with unparsed
			// fields left as they were.
			DebugLog.e(TAG, "parse()", e);
		}
		 return this;
	}
}
