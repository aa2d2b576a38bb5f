/*
 * Carries one capture group's rules: group and picture count limits, remark settings, task type,
 * minimum resolution and the thumbnail flag, plus free key/value pairs. It moves between screens
 * as a Parcelable and to and from JSON text. toJson writes the named fields over the object built
 * from the pairs, and parse sorts each JSON key back into a field or the pair list. The field
 * order in writeToParcel and createFromParcel must match exactly, or every later value is read
 * into the wrong field.
 */
package com.calvavik.client.business.task.template.imaq;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.data.KV;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Group implements Parcelable {

	private static final String TAG = Group.class.getSimpleName();

	private String groupId;
	/**
	 * Extra pairs; parse puts every JSON key that is not a named field here.
	 */
	private ArrayList<KV> kvs;
	private boolean isOnce = false;
	private int minGroupNum;

	public int getMinGroupNum() {
		return minGroupNum;
	}

	public void setMinGroupNum(int minGroupNum) {
		this.minGroupNum = minGroupNum;
	}

	public int getMaxGroupNum() {
		return maxGroupNum;
	}

	public void setMaxGroupNum(int maxGroupNum) {
		this.maxGroupNum = maxGroupNum;
	}

	private int maxGroupNum;
	private int minPicNum;
	private int maxPicNum;
	private boolean isRemark;
	private String remarkText;
	private int taskType;
	/**
	 * ImageGridAdapter compares this with an image's width times its height in pixels; images
	 * whose product is smaller are dimmed and disabled.
	 */
	private long minResolution;
	private boolean needThumb = false;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public ArrayList<KV> getKVs() {
		return kvs;
	}

	public void setKVs(ArrayList<KV> kvs) {
		this.kvs = kvs;
	}

	public int getMinPicNum() {
		return minPicNum;
	}

	public void setMinPicNum(int minPicNum) {
		this.minPicNum = minPicNum;
	}

	public int getMaxPicNum() {
		return maxPicNum;
	}

	public void setMaxPicNum(int maxPicNum) {
		this.maxPicNum = maxPicNum;
	}

	public boolean isOnce() {
		return isOnce;
	}

	public void setOnce(boolean isOnce) {
		this.isOnce = isOnce;
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public boolean isRemark() {
		return isRemark;
	}

	public void setRemark(boolean isRemark) {
		this.isRemark = isRemark;
	}

	public String getRemarkText() {
		return remarkText;
	}

	public void setRemarkText(String remarkText) {
		this.remarkText = remarkText;
	}

	public long getMinResolution() {
		return minResolution;
	}

	public void setMinResolution(long minResolution) {
		this.minResolution = minResolution;
	}

	public boolean isNeedThumb() {
		return needThumb;
	}

	public void setNeedThumb(boolean needThumb) {
		this.needThumb = needThumb;
	}

	// generate JsonObject format
	public JSONObject toJson() {
		// Starts from the object built from the pairs, so a pair whose key matches a named field
		// is overwritten by that field's value.
		JSONObject jsonObject = KV.toJson(kvs);
		try {
			jsonObject.put("groupId", groupId);
			jsonObject.put("minGroupNum", minGroupNum);
			jsonObject.put("maxGroupNum", maxGroupNum);
			jsonObject.put("minPicNum", minPicNum);
			jsonObject.put("maxPicNum", maxPicNum);
			jsonObject.put("isOnce", isOnce);
			jsonObject.put("needThumb", needThumb);
			jsonObject.put("remarkText", remarkText);
			jsonObject.put("isRemark", isRemark);
			jsonObject.put("taskType", taskType);
			jsonObject.put("minResolution", minResolution);
		} catch (Exception e) {
			// A failing put is logged, and the partly filled object is still returned.
			DebugLog.e(TAG, "toJson()", e);
		}

		return jsonObject;

	}

	// convert json string to Group
	public static Group parse(String json) {
		// Fields missing from the JSON keep their defaults of zero, false or null.
		Group group = new Group();

		try {

			JSONObject jsonObject = new JSONObject(json);
			// The list is created only after the text parses, so if new JSONObject throws, kvs
			// stays null in the returned Group.
			group.kvs = new ArrayList<KV>();

			for (@SuppressWarnings("unchecked")
			Iterator<String> keysIterator = jsonObject.keys(); keysIterator
					.hasNext();) {
				String key = keysIterator.next();
				if ("groupId".equals(key)) {
					group.groupId = jsonObject.getString("groupId");
				} else if ("minGroupNum".equals(key)) {
					group.minGroupNum = jsonObject.getInt("minGroupNum");
				} else if ("maxGroupNum".equals(key)) {
					group.maxGroupNum = jsonObject.getInt("maxGroupNum");
				} else if ("minPicNum".equals(key)) {
					group.minPicNum = jsonObject.getInt("minPicNum");
				} else if ("maxPicNum".equals(key)) {
					group.maxPicNum = jsonObject.getInt("maxPicNum");
				} else if ("isOnce".equals(key)) {
					group.isOnce = jsonObject.getBoolean("isOnce");
				} else if ("needThumb".equals(key)) {
					group.needThumb = jsonObject.getBoolean("needThumb");
				} else if ("isRemark".equals(key)) {
					group.isRemark = jsonObject.getBoolean("isRemark");
				} else if ("taskType".equals(key)) {
					group.taskType = jsonObject.getInt("taskType");
				} else if ("remarkText".equals(key)) {
					group.remarkText = jsonObject.getString("remarkText");
				} else if ("minResolution".equals(key)) {
					group.minResolution = jsonObject.getLong("minResolution");
				} else {
					// Unknown keys are kept as string values; for example,
					// {"groupId":"g1","color":"red"} gives groupId "g1" and one pair
					// ("color","red").
					group.getKVs().add(new KV(key, jsonObject.getString(key)));
				}
			}

		} catch (Exception e) {
			// An error mid-loop stops parsing; fields and pairs read before it stay set, and the
			// partial Group is returned.
			DebugLog.e(TAG, "parse()", e);
		}

		return group;
	}

	public Group() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(groupId);
		dest.writeInt(minGroupNum);
		dest.writeInt(maxGroupNum);
		dest.writeInt(minPicNum);
		dest.writeInt(maxPicNum);
		dest.writeInt(taskType);
		dest.writeInt(taskType);
		// Booleans travel as the strings "true" or "false" and are read back with
		// Boolean.parseBoolean, so any other string reads as false.
		dest.writeString(isOnce ? "true" : "false");
		dest.writeString(needThumb ? "true" : "false");
		dest.writeString(isRemark ? "true" : "false");
		dest.writeString(remarkText);
		dest.writeLong(minResolution);
		// createFromParcel reads this list back with KV's class loader, so each KV must be a type
		// a Parcel can write.
		dest.writeList(kvs);
	}

	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
		@Override
		public Group createFromParcel(Parcel in) {
			Group group = new Group();
			group.groupId = in.readString();
			group.minGroupNum = in.readInt();
			group.maxGroupNum = in.readInt();
			group.minPicNum = in.readInt();
			group.maxPicNum = in.readInt();
			group.taskType = in.readInt();
			// taskType is written twice by writeToParcel
			in.readInt();
			group.isOnce = Boolean.parseBoolean(in.readString());
			group.needThumb = Boolean.parseBoolean(in.readString());
			group.isRemark = Boolean.parseBoolean(in.readString());
			group.remarkText = in.readString();
			group.minResolution = in.readLong();
			group.kvs = in.readArrayList(KV.class.getClassLoader());
			return group;
		}

		@Override
		public Group[] newArray(int size) {
			return new Group[size];
		}
	};

	@Override
	public String toString() {
		return "Group [groupId=" + groupId + ", kvs=" + kvs + ", isOnce="
				+ isOnce + ", minGroupNum=" + minGroupNum + ", maxGroupNum="
				+ maxGroupNum + ", minPicNum=" + minPicNum + ", maxPicNum="
				+ maxPicNum + ", taskType=" + taskType + ", isRemark="
				+ isRemark + ", remarkText=" + remarkText + ", minResolution="
				+ minResolution + ", needThumb=" + needThumb + "]";
	}

}
