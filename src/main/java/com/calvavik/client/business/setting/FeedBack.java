/*
 * Posts a feedback text and reply address as a JSON body to the feedback URL in the background,
 * then turns the result into a status code and hands it to the caller's callback on the activity's
 * UI thread. Nothing is kept between calls.
 */
package com.calvavik.client.business.setting;

import android.app.Activity;

import org.json.JSONObject;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestPostJson;
import com.calvavik.client.framework.net.RequestResult;
import com.calvavik.client.framework.net.RequestServerManager;

/**
 * Sends the user's feedback to the server.
 */
public final class FeedBack {
	private static final String TAG = FeedBack.class.getSimpleName();

	public interface FeedBackCallback {
		/** status 0: the server kept it; 1: it did not. */
		void onFinish(int status);
	}

	private FeedBack() {
	}

	/** Posts in the background; the callback runs on the activity's UI thread. */
	public static void send(final Activity activity, final String content, final String email,
			final FeedBackCallback callback) {
		RequestServerManager.asyncRequest(0, new RequestPostJson<RequestResult>() {
			@Override
			public RequestResult request() {
				// Any exception while building or posting the body is logged and replaced by a
				// fresh result, so the finish callback still has a result to read.
				try {
					JSONObject body = new JSONObject();
					body.put("content", content);
					body.put("email", email);
					return post(UrlConfig.FEEDBACK, body, null);
				} catch (Exception e) {
					DebugLog.e(TAG, "send()", e);
					return newResult();
				}
			}
		}, new RequestFinishCallback<RequestResult>() {
			@Override
			public void onFinish(final RequestResult result) {
				// Posting through the activity lets the caller's onFinish touch its views
				// directly.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onFinish(result.isSuccessful() ? 0 : 1);
					}
				});
			}
		});
	}
}
