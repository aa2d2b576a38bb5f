/*
 * Holds a user's profile as read from a JSON object: parse fills the base fields through the
 * superclass, then each profile key, with missing strings left empty and missing numbers 0. It is
 * Serializable because UserManager writes it to latestUser.dat and LoginResult carries it in
 * login.dat. toJson writes the same keys that parse reads, so its output can be parsed back.
 */
package com.calvavik.client.business.account;

import java.io.Serializable;

import org.json.JSONObject;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestResult;

/**
 * The logged-in user's profile, as the "userInfo" object of the login reply gives it.
 */
public class UserInfo extends RequestResult implements Serializable {

	/**
	 * Kept fixed so that Java serialization still accepts profiles stored before a change to the
	 * class; a new value makes those stored files unreadable.
	 */
	private static final long serialVersionUID = -2465871947209870125L;
	private static final String TAG = UserInfo.class.getSimpleName();

	private String userId = "";
	private String userName = "";
	private String phoneNum = "";
	private String realName = "";
	private String alipayNumber = "";
	private int score;
	private String levelName = "";
	private int nextLevelScore;
	private String nextLevelName = "";
	private String avatar = "";

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getRealName() {
		return realName;
	}

	public String getAlipayNumber() {
		return alipayNumber;
	}

	public int getScore() {
		return score;
	}

	public String getLevelName() {
		return levelName;
	}

	public int getNextLevelScore() {
		return nextLevelScore;
	}

	public String getNextLevelName() {
		return nextLevelName;
	}

	/** The avatar image's URL; empty when there is none. */
	public String getAvatar() {
		return avatar;
	}

	/** Reads the profile object's text. */
	@Override
	public UserInfo parse(String json) {
		// If the text is not a JSON object, nothing below runs, the exception is only logged, and
		// every profile field keeps its previous value.
		super.parse(json);
		try {
			JSONObject object = new JSONObject(json);
			userId = object.optString("userId", "");
			userName = object.optString("userName", "");
			phoneNum = object.optString("phoneNum", "");
			realName = object.optString("realName", "");
			alipayNumber = object.optString("alipayNumber", "");
			// optInt gives 0 when the key is missing or its value cannot be read as a number, and
			// so does optInt at nextLevelScore.
			score = object.optInt("score");
			levelName = object.optString("levelName", "");
			nextLevelScore = object.optInt("nextLevelScore");
			nextLevelName = object.optString("nextLevelName", "");
			avatar = object.optString("avatar", "");
		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);
		}
		return this;
	}

	/** The profile's fields as JSON. */
	public JSONObject toJson(UserInfo userInfo) {
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userInfo.userId);
			json.put("userName", userInfo.userName);
			json.put("phoneNum", userInfo.phoneNum);
			json.put("realName", userInfo.realName);
			json.put("alipayNumber", userInfo.alipayNumber);
			json.put("score", userInfo.score);
			json.put("levelName", userInfo.levelName);
			json.put("nextLevelScore", userInfo.nextLevelScore);
			json.put("nextLevelName", userInfo.nextLevelName);
			json.put("avatar", userInfo.avatar);
		} catch (Exception e) {
			DebugLog.e(TAG, "toJson()", e);
			return null;
		}
		return json;
	}

	/** Ends with the profile as the server sent it. */
	@Override
	public String toString() {
		return "UserInfo [userId=" + userId + ", userName=" + userName + ", raw=" + getRawData() + "]";
	}
}
