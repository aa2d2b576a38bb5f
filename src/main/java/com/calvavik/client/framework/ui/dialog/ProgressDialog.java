/*
 * Builds the whole dialog body in the constructor: a white, padded horizontal row with an
 * indeterminate spinner on the left and a message text vertically centred to its right. setMessage
 * changes only that text.
 */
package com.calvavik.client.framework.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvavik.client.framework.ui.UIUtil;

/**
 * A spinner with a message. Shown with a duration it closes itself after that time, and its
 * dismiss listener runs then.
 */
public class ProgressDialog extends CustomDialog {

	private final TextView messageView;

	public ProgressDialog(Context context) {
		super(context);
		// The same 16 dp frames the row on every side and also separates the text from the
		// spinner.
		int padding = UIUtil.dip2px(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		messageView = new TextView(context);
		messageView.setTextColor(Color.BLACK);
		messageView.setTextSize(16);
		messageView.setPadding(padding, 0, 0, 0);
		layout.addView(messageView);
		setContentView(layout);
	}

	/**
	 * The text view exists from construction, so the message can be set before the dialog is
	 * shown.
	 */
	public void setMessage(String message) {
		messageView.setText(message);
	}
}
