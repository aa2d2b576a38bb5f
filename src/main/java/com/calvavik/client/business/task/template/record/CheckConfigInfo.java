package com.calvavik.client.business.task.template.record;

import com.calvavik.client.base.DebugLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checking settings parsed from JSON. Keep serialVersionUID fixed so previously serialized
 * instances still deserialize.
 */
class CheckConfigInfo implements Serializable {

	private static final long serialVersionUID = -5431021747305826576L;
	// tag
	private static final String TAG = PlayerMusic.class.getSimpleName();
	private String serviceAddr;
	private String encode;
	private String voiceParam;
	private String taskDesc;
	private String publishDate;
	private double voiceMinMute;
	private double voiceMaxMute;
	private double voiceMaxRatio;
	private double voiceIgnoreTime;
	private int voiceMuteTreshold;
	private int voiceMaxVol;
	private int voiceMinvol;
	private int taskId;

	public String getServiceAddr() {
		return serviceAddr;
	}

	public void setServiceAddr(String service_addr) {
		serviceAddr = service_addr;
	}

	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public String getVoiceParam() {
		return voiceParam;
	}

	public void setVoiceParam(String voiceParam) {
		this.voiceParam = voiceParam;
	}

	public String getTask_desc() {
		return taskDesc;
	}

	public void setTask_desc(String task_desc) {
		this.taskDesc = task_desc;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public double getVoiceMinMute() {
		return voiceMinMute;
	}

	public void setVoiceMinMute(double voice_min_mute) {
		this.voiceMinMute = voice_min_mute;
	}

	public double getVoiceMaxMute() {
		return voiceMaxMute;
	}

	public void setVoiceMaxMute(double voice_max_mute) {
		this.voiceMaxMute = voice_max_mute;
	}

	public double getVoiceMaxRatio() {
		return voiceMaxRatio;
	}

	public void setVoiceMaxRatio(double voice_max_ratio) {
		this.voiceMaxRatio = voice_max_ratio;
	}

	public int getVoiceMuteTreshold() {
		return voiceMuteTreshold;
	}

	public void setVoiceMuteTreshold(int voice_mute_treshold) {
		this.voiceMuteTreshold = voice_mute_treshold;
	}

	public int getVoiceMaxVol() {
		return voiceMaxVol;
	}

	public void setVoiceMaxVol(int voice_max_vol) {
		this.voiceMaxVol = voice_max_vol;
	}

	public int getVoiceMinvol() {
		return voiceMinvol;
	}

	public void setVoiceMinvol(int voice_min_vol) {
		this.voiceMinvol = voice_min_vol;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int task_id) {
		this.taskId = task_id;
	}

	public double getVoiceIgnoreTime() {
		return voiceIgnoreTime;
	}

	public void setVoiceIgnoreTime(double voice_ignore_time) {
		this.voiceIgnoreTime = voice_ignore_time;
	}

	/**
	 * 将json字符串解析为一个检查配置对象。
	 * 
	 * @param configJson
	 * @return
	 */
	public static CheckConfigInfo parse(String configJson) {
		// Never returns null. serviceAddr, taskDesc, publishDate and taskId are never read from
		// the JSON. A missing or mistyped key stops parsing at that key, so fields set earlier
		// keep their values and later ones stay at 0 or null. Keys mix snake_case with
		// "voiceParam", so both spellings must match the source JSON exactly.
		CheckConfigInfo checkInfo = new CheckConfigInfo();

		try {
			JSONObject json = new JSONObject(configJson);

			checkInfo.setVoiceMinvol(json.getInt("voice_min_vol"));
			checkInfo.setEncode(json.getString("encode"));
			checkInfo.setVoiceParam(json.getString("voiceParam"));
			checkInfo.setVoiceMinvol(json.getInt("voice_min_vol"));
			checkInfo.setVoiceMaxVol(json.getInt("voice_max_vol"));
			checkInfo.setVoiceMaxMute(json.getDouble("voice_max_mute"));
			checkInfo.setVoiceMinMute(json.getDouble("voice_min_mute"));
			checkInfo.setVoiceMuteTreshold(json.getInt("voice_mute_treshold"));
			checkInfo.setVoiceIgnoreTime(json.getDouble("voice_ignore_time"));
			checkInfo.setVoiceMaxRatio(json.getDouble("voice_max_ratio"));

		} catch (JSONException e) {
			DebugLog.e(TAG, "parse()", e);
		}

		return checkInfo;
	}

	@Override
	public String toString() {
		return "CheckConfigInfo [serviceAddr=" + serviceAddr + ", encode="
				+ encode + ", voiceParam=" + voiceParam + ", taskDesc="
				+ taskDesc + ", publishDate=" + publishDate + ", voiceMinMute="
				+ voiceMinMute + ", voiceMaxMute=" + voiceMaxMute
				+ ", voiceMaxRatio=" + voiceMaxRatio + ", voiceIgnoreTime="
				+ voiceIgnoreTime + ", voiceMuteTreshold=" + voiceMuteTreshold
				+ ", voiceMaxVol=" + voiceMaxVol + ", voiceMinvol="
				+ voiceMinvol + ", taskId=" + taskId + "]";
	}
}
