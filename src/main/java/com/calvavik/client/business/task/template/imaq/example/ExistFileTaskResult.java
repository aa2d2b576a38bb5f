/*
 * Parses a server response that lists already existing files. It keeps only each entry's title,
 * stored as a bare ExampleChooseImageInfo.
 */
package com.calvavik.client.business.task.template.imaq.example;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExistFileTaskResult extends RequestResult{

	private static final String TAG = ExistFileTaskResult.class.getSimpleName();
	private List<ExampleChooseImageInfo> fileList = new ArrayList<ExampleChooseImageInfo>();
	
	public List<ExampleChooseImageInfo> getFileList() {
		return fileList;
	}

	public void setFileList(List<ExampleChooseImageInfo> fileList) {
		this.fileList = fileList;
	}

	@Override
	public ExistFileTaskResult parse(String jsonStr) {
		super.parse(jsonStr);

		try {
			if (fileList != null) {
				// The list is cleared first, so each parse replaces the earlier results instead of
				// adding to them.
				fileList.clear();
			}
			JSONObject obj = new JSONObject(jsonStr);
			// The expected shape is {"List":[{"Title":...}]}. Any error is logged, and the entries
			// parsed before it are kept.
			JSONArray array = obj.getJSONArray("List");
			for (int i = 0; i < array.length(); i++) {
				String existTitle = array.getJSONObject(i).getString("Title");
				ExampleChooseImageInfo info = new ExampleChooseImageInfo();
				info.setTitle(existTitle); 
				fileList.add(info);
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);
		}
		return this;
	}
	
	
	
}
