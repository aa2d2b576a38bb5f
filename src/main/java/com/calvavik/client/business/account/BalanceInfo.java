package com.calvavik.client.business.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvavik.client.framework.ui.adapter.Item;

/**
 * One balance history row with task name, price and execution time as strings. BalanceAdapter
 * treats an empty name as a withdrawal.
 */
class BalanceInfo implements Item, Parcelable {

	private String TaskName;
	private String TaskPrice;
	private String TaskExcuteTime;

	public String getTaskName() {
		return TaskName;
	}

	public void setTaskName(String taskName) {
		TaskName = taskName;
	}

	public String getTaskPrice() {
		return TaskPrice;
	}

	public void setTaskPrice(String taskPrice) {
		TaskPrice = taskPrice;
	}

	public String getTaskExcuteTime() {
		return TaskExcuteTime;
	}

	public void setTaskExcuteTime(String taskExcuteTime) {
		TaskExcuteTime = taskExcuteTime;
	}

	@Override
	public String toString() {
		return "BalanceInfo [TaskName=" + TaskName + ", TaskPrice="
				+ TaskPrice + ", TaskExcuteTime=" + TaskExcuteTime + "]";
	}

	@Override
	public int describeContents() {
		// No file descriptors are held, so zero.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match createFromParcel; any change to one needs the same change in the
		// other.
		dest.writeString(TaskName);
		dest.writeString(TaskPrice);
		dest.writeString(TaskExcuteTime);
	}

	public static final Parcelable.Creator<BalanceInfo> CREATOR = new Parcelable.Creator<BalanceInfo>() {
		public BalanceInfo createFromParcel(Parcel source) {
			BalanceInfo info = new BalanceInfo();
			info.TaskName = source.readString();
			info.TaskPrice = source.readString();
			info.TaskExcuteTime = source.readString();
			return info;
		}

		public BalanceInfo[] newArray(int size) {
			return new BalanceInfo[size];
		}
	};
}
