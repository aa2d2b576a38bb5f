/*
 * Holds the unqualified entries the server returns, each reduced to an ExampleChooseImageInfo
 * carrying only its title and check result.
 */
package com.calvavik.client.business.task.template.imaq.example;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class UnqualifiedTaskResult extends RequestResult {
    private static final String TAG = UnqualifiedTaskResult.class.getSimpleName();
    private List<ExampleChooseImageInfo> fileList = new ArrayList<ExampleChooseImageInfo>();

    public UnqualifiedTaskResult() {

    }

    public List<ExampleChooseImageInfo> getFileList() {
        return fileList;
    }

    public void setFileList(List<ExampleChooseImageInfo> fileList) {
        this.fileList = fileList;
    }


    @Override
    public UnqualifiedTaskResult parse(String resultContent) {
        super.parse(resultContent);
        try {
            if (fileList != null)
                fileList.clear();
            JSONObject jsonObject = new JSONObject(resultContent);
            JSONArray jsonArray = jsonObject.getJSONArray("List");

            for (int i =0;i<jsonArray.length();i++) {
                JSONObject existObject = jsonArray.getJSONObject(i);
                String title = existObject.getString("DataTitle");
                String check_result = existObject.getString("CheckResult");
                ExampleChooseImageInfo info = new ExampleChooseImageInfo();
                info.setTitle(title);
                info.setUnqualifiedContent(check_result);
                fileList.add(info);
            }

        } catch (Exception e) {
            DebugLog.e(TAG, "parse()", e);
        }
        return this;
    }


}
