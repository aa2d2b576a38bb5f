/*
 * Checks an address on a background thread, reports the result on the handler's thread, and builds
 * StateView error pages. Only the two-argument constructor starts a check, and it stores the
 * callback before starting the thread. The handler already exists by then, because field
 * initializers run before the constructor body.
 */
package com.calvavik.client.framework.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.framework.net.HTTPUtil;
import com.calvavik.client.framework.ui.StateView;

public class WebviewUtils {

	WebviewCallback callback;
	private String address;

	public WebviewUtils(String address) {
		super();
		this.address = address;
	}

	public WebviewUtils(String address, WebviewCallback callback) {
		super();
		this.address = address;
		this.callback = callback;
		new CheckThread().start();
	}

	/**
	 * Calls HTTPUtil.checkUrl off the calling thread, then hands the boolean to mHandler in a
	 * Bundle under "validResponse".
	 */
	public class CheckThread extends Thread {

		@Override
		public void run() {
			final boolean ifValid = HTTPUtil.checkUrl(address);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("validResponse", ifValid);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object, so
	 * callback.isValid runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			boolean validResponse = msg.getData().getBoolean("validResponse");
			callback.isValid(validResponse);
			super.handleMessage(msg);
		}
	};

	public static View getErrorPage(String errorText,Activity activity) {
		StateView sv = new StateView(activity);
		sv.setshowImage(R.drawable.network_state);
		sv.showError(MyApp.getApp().getResources()
				.getString(R.string.net_disconnected));
		return sv;
	}

	public static View getErrorPage(int errorStringId,Activity activity) {
		StateView sv = new StateView(activity);
		sv.showError(MyApp.getApp().getResources()
				.getString(errorStringId));
		if (errorStringId == R.string.net_disconnected) {
			sv.setshowImage(R.drawable.network_state);
		} else { //only support these two type client error page show so far
			sv.setshowImage(R.drawable.no_record);
			sv.setButtonVisibility(false);
		}
		return sv;
	}

}
