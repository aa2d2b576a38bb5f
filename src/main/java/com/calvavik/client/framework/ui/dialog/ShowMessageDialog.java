/*
 * Uses a single centred white text on a translucent dark grey panel as the whole dialog body, and
 * setMessage replaces that text.
 */
package com.calvavik.client.framework.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.calvavik.client.framework.ui.UIUtil;

/**
 * A message on a dark panel, usually shown for a few seconds.
 */
public class ShowMessageDialog extends CustomDialog {

	private final TextView messageView;

	public ShowMessageDialog(Activity activity) {
		super(activity);
		int padding = UIUtil.dip2px(activity, 12);
		messageView = new TextView(activity);
		messageView.setTextColor(Color.WHITE);
		messageView.setTextSize(16);
		messageView.setGravity(Gravity.CENTER);
		// The literal is ARGB: alpha 0xCC, about 80% opaque, over dark grey 0x333333.
		messageView.setBackgroundColor(0xCC333333);
		messageView.setPadding(padding, padding, padding, padding);
		setContentView(messageView);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}
}
