/*
 * Serializable task record that a JSON response fills in through parse. The response is read from
 * three places: the "taskInfo" object, the "formJson" field (a string that holds JSON text, parsed
 * a second time) and the "implementation" object. Errors are logged and swallowed. Fields assigned
 * before a failure keep their new values and the rest keep their previous values or defaults.
 * Several fields, such as integral, isClaim, participation data, upload counts and the offline
 * flag, are never set by parse and change only through their setters.
 */
package com.calvavik.client.business.task;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.framework.net.RequestResult;
import com.calvavik.client.framework.ui.adapter.Item;
import com.calvavik.client.framework.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskInfo extends RequestResult implements Item, Serializable{
	private static final long serialVersionUID = -3444373647537484121L;
	private static final String TAG = TaskInfo.class.getSimpleName();
	/**
	 * Separate from taskId: parse fills taskId from the JSON "id" key and never assigns this
	 * field.
	 */
	private int id;
	private int taskId;
	private int type;
	private String name = "";
	private String icon = "";
	private String applyCount = "";
	private String price = "";
	private String rule = "";
	private int cycleType;
	private boolean isOnce;
	private String TaskRequirement = "";//task redo url;
	private String step = "";
	private String integral = "";
	private int template;
    private int templateId;
	private boolean isClaim ;
	private String RecordConfigure = "";
	private int SingleCount;
	private int participationType = 0;
	/**
	 * This default stays until setParticipationTime is called, because parse never assigns it.
	 */
	private String participationTime = "2015-12-31";
	private String taskIntro= "";
	/**
	 * Null until a parse reaches the formJson block. Each such parse replaces it with a fresh
	 * list.
	 */
	private List<TemplateInfo> templateInfos;
	private int status;
	private int seriesNumber;
	private int personInProjectId;
	private String taskHandler = "";
	private String inviteCode = "";
	private int uploadNum = 0; // 已上传数量
	private int totalNum = 0;  // 总数量
	private boolean isOffline = false; // 是否离线任务
     
	
	public boolean isOffline() {
		return isOffline;
	}
	
	public void setOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public int getType() {
		return type;
	}



	public void setType(int type) {
		this.type = type;
	}



	public String getName() {
		return name;
	}



	public void setName(String name) {
		this.name = name;
	}



	public String getIcon() {
		return icon;
	}



	public void setIcon(String icon) {
		this.icon = icon;
	}



	public String getApplyCount() {
		return applyCount;
	}



	public void setApplyCount(String applyCount) {
		this.applyCount = applyCount;
	}



	public String getPrice() {
		return price;
	}



	public void setPrice(String price) {
		this.price = price;
	}



	public String getRule() {
		return rule;
	}



	public void setRule(String rule) {
		this.rule = rule;
	}



	public String getTaskRequirement() {
		return TaskRequirement;
	}



	public void setTaskRequirement(String TaskRequirement) {
		this.TaskRequirement = TaskRequirement;
	}



	public String getStep() {
		return step;
	}



	public void setStep(String step) {
		this.step = step;
	}



	public String getIntegral() {
		return integral;
	}



	public void setIntegral(String integral) {
		this.integral = integral;
	}



	public int getTemplate() {
		return template;
	}



	public void setTemplate(int template) {
		this.template = template;
	}



	public boolean isClaim() {
		return isClaim;
	}



	public void setClaim(boolean isClaim) {
		this.isClaim = isClaim;
	}



	


	public String getRecordConfigure() {
		return RecordConfigure;
	}



	public void setRecordConfigure(String recordConfigure) {
		RecordConfigure = recordConfigure;
	}



	public int getSingleCount() {
		return SingleCount;
	}



	public void setSingleCount(int SingleCount) {
		this.SingleCount = SingleCount;
	}



	public int getStatus() {
		return status;
	}



	public void setStatus(int status) {
		this.status = status;
	}



	public int getSeriesNumber() {
		return seriesNumber;
	}



	public void setSeriesNumber(int seriesNumber) {
		this.seriesNumber = seriesNumber;
	}


	public int getPersonInProjectId() {
		return personInProjectId;
	}

	public void setPersonInProjectId(int personInProjectId) {
		this.personInProjectId = personInProjectId;
	}

	
	public String getTaskHandler() {
		return taskHandler;
	}

	

	public void setTaskHandler(String taskHandler) {
		this.taskHandler = taskHandler;
	}

	
	/**
	 * May return null when parse was never called, or when formJson failed before the list was
	 * created.
	 */
	public List<TemplateInfo> getTemplateInfos() {
		return templateInfos;
	}



	public void setTemplateInfos(List<TemplateInfo> templateInfos) {
		this.templateInfos = templateInfos;
	}


	
	

	/**
	 * There is no setter, so parse is the only way this value changes.
	 */
	public int getCycleType() {
		return cycleType;
	}

	
	public String getInviteCode() {
		return inviteCode;
	}

	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}

	public boolean isOnce() {
		return isOnce;
	}

	public void setOnce(boolean isOnce) {
		this.isOnce = isOnce;
	}

	public int getUploadNum() {
		return uploadNum;
	}

	public void setUploadNum(int uploadNum) {
		this.uploadNum = uploadNum;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public int getParticipationType() {
		return participationType;
	}

	public void setParticipationType(int participationType) {
		this.participationType = participationType;
	}

	public String getParticipationTime() {
		return participationTime;
	}

	public void setParticipationTime(String participationTime) {
		this.participationTime = participationTime;
	}

	public String getTaskIntro() {
		return taskIntro;
	}

	public void setTaskIntro(String taskIntro) {
		this.taskIntro = taskIntro;
	}

	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	@Override
	public String toString() {
		// Lists all thirty instance fields. templateInfos is printed through the list's own
		// toString, so it shows "null" before parsing.
		return "TaskInfo [id=" + id + ", taskId=" + taskId + ", type=" + type
				+ ", name=" + name + ", icon=" + icon + ", applyCount="
				+ applyCount + ", price=" + price + ", rule=" + rule
				+ ", cycleType=" + cycleType + ", isOnce=" + isOnce
				+ ", TaskRequirement=" + TaskRequirement + ", step=" + step
				+ ", integral=" + integral + ", template=" + template
                + ", templateId=" + templateId
				+ ", isClaim=" + isClaim + ", RecordConfigure="
				+ RecordConfigure + ", SingleCount=" + SingleCount
				+ ", participationType=" + participationType
				+ ", participationTime=" + participationTime + ", taskIntro="
				+ taskIntro + ", status=" + status + ", seriesNumber="
				+ seriesNumber + ", personInProjectId=" + personInProjectId
				+ ", taskHandler=" + taskHandler + ", templateInfos="
				+ templateInfos + ", inviteCode=" + inviteCode + ", uploadNum="
				+ uploadNum + ", totalNum=" + totalNum + ", isOffline="
				+ isOffline + "]";
	}



	@Override
	public TaskInfo parse(String json) {
		// The base class processes the same string before the task-specific fields are read.
		super.parse(json);
		try {
			JSONObject jsonobject = new JSONObject(json);
			// getJSONObject throws when "taskInfo" is absent, which jumps to the outer catch, so
			// this call assigns no task field at all.
			JSONObject taskmessgae = jsonobject.getJSONObject("taskInfo");
			this.cycleType = JsonUtils.getInt(taskmessgae, "cycleType");
			
			try{
				// An inner try keeps a missing or malformed formJson from stopping the reads of
				// the taskInfo and implementation fields that follow.
				JSONObject FormJson = new JSONObject(JsonUtils.getString(jsonobject, "formJson"));
				this.step = JsonUtils.getString(FormJson, "url");
				
				this.TaskRequirement = JsonUtils.getString(FormJson, "redoUrl");
				
				this.RecordConfigure = JsonUtils.getString(FormJson, "configuration");
				// parseBoolean returns true only for "true" in any letter case. Any other text,
				// including an empty string, gives false.
				this.isOnce = Boolean.parseBoolean(JsonUtils.getString(FormJson, "isOnce"));
				this.taskHandler = JsonUtils.getString(FormJson, "taskHandler");
				// The list is created before the templates are read. If entry 2 of a 3-entry array
				// fails, the list keeps just entry 1 and the inner catch logs the error.
				this.templateInfos = new ArrayList<TemplateInfo>();
				// With no "templates" key the list stays empty rather than null.
				if( FormJson.has("templates")){
					JSONArray templateJSONArray = FormJson.getJSONArray("templates");
					for(int i = 0; i < templateJSONArray.length(); i++ ){
						this.templateInfos.add( TemplateInfo.parse(templateJSONArray.getJSONObject(i)));
					}
				}
				
			}catch(Exception e){
				DebugLog.e(TAG, "parse()", e);
			}
			// These reads run after the inner block, so they happen whether or not formJson
			// parsed.
			this.SingleCount = JsonUtils.getInt(taskmessgae,"singleCount");
			this.template = JsonUtils.getInt(taskmessgae, "templateType");
			this.templateId = JsonUtils.getInt(taskmessgae, "templateId");
			this.taskId = JsonUtils.getInt(taskmessgae, "id");
			this.icon = JsonUtils.getString(taskmessgae, "image");
			this.type = JsonUtils.getInt(taskmessgae, "type");
			
			this.name = JsonUtils.getString(taskmessgae, "title");
			this.price = JsonUtils.getString(taskmessgae, "price");
			this.applyCount = JsonUtils.getString(taskmessgae, "participants");
			this.rule = JsonUtils.getString(taskmessgae, "intro");
			
			// A missing "implementation" object goes to the outer catch. The taskInfo fields above
			// are already set, while inviteCode, personInProjectId and status keep their earlier
			// values.
			JSONObject implementation = jsonobject.getJSONObject("implementation");
			this.inviteCode = JsonUtils.getString(implementation, "myInviteCode");
			this.personInProjectId = JsonUtils.getInt(implementation, "personInProjectId");
			this.status = JsonUtils.getInt(implementation,"status");
			
		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);
		} 
		// Returns this even after an error, so a caller cannot tell from the result whether
		// parsing finished.
		return this;
	}



	


	
	
}
