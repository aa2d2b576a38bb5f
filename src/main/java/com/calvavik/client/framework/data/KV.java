package com.calvavik.client.framework.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvavik.client.base.DebugLog;

/**
 * A key and its value: one metadata entry or form value. Lists of them go to and from flat JSON
 * objects, in key order.
 */
public class KV implements Parcelable {

	private static final String TAG = "KV";

	private String key;
	private String value;

	public KV() {
	}

	public KV(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** The entries of a JSON object's text; nested values become their text. Empty for bad input. */
	public static ArrayList<KV> toList(String json) {
		try {
			return json == null ? new ArrayList<KV>() : toList(new JSONObject(json));
		} catch (Exception e) {
			DebugLog.e(TAG, "toList()", e);
			return new ArrayList<KV>();
		}
	}

	public static ArrayList<KV> toList(JSONObject json) {
		ArrayList<KV> list = new ArrayList<KV>();
		if (json == null) {
			return list;
		}
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			list.add(new KV(k, json.optString(k)));
		}
		return list;
	}

	/** A JSON object of the entries; empty for null. */
	public static JSONObject toJson(List<KV> list) {
		JSONObject json = new JSONObject();
		if (list == null) {
			return json;
		}
		for (KV kv : list) {
			try {
				if (kv != null && kv.key != null) {
					json.put(kv.key, kv.value);
				}
			} catch (Exception e) {
				DebugLog.e(TAG, "toJson()", e);
			}
		}
		return json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(value);
	}

	public static final Parcelable.Creator<KV> CREATOR = new Parcelable.Creator<KV>() {
		@Override
		public KV createFromParcel(Parcel in) {
			return new KV(in.readString(), in.readString());
		}

		@Override
		public KV[] newArray(int size) {
			return new KV[size];
		}
	};

	@Override
	public String toString() {
		return "KV [key=" + key + ", value=" + value + "]";
	}
}
