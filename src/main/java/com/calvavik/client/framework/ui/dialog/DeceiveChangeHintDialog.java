/*
 * A full-width hint dialog with a message, a "don't remind again" checkbox and an OK button. OK
 * saves the opt-out when the box is ticked and then closes the dialog.
 */
package com.calvavik.client.framework.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.framework.ui.UIUtil;

/**
 * Asks the user not to change the device during a task. Ticking "don't remind me" turns the
 * CHANGE_DECEIVE setting off, so the hint no longer shows.
 */
public class DeceiveChangeHintDialog extends CustomDialog {
	private static final String KEY_CHANGE_DECEIVE = "CHANGE_DECEIVE";

	public DeceiveChangeHintDialog(Activity activity) {
		super(activity);
		int padding = UIUtil.dip2px(activity, 16);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(padding, padding, padding, padding);

		TextView message = new TextView(activity);
		message.setText(R.string.framework_deceive_change_hint);
		message.setTextColor(Color.BLACK);
		message.setTextSize(16);
		layout.addView(message);

		final CheckBox notAgain = new CheckBox(activity);
		notAgain.setText(R.string.framework_not_remind_again);
		notAgain.setTextColor(Color.BLACK);
		layout.addView(notAgain);

		Button ok = new Button(activity);
		ok.setText(R.string.framework_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a ticked box writes anything: it stores false under CHANGE_DECEIVE. An
				// unticked OK leaves the stored setting unchanged and just closes.
				if (notAgain.isChecked()) {
					MyApp.getApp().getSetting().setSetting(KEY_CHANGE_DECEIVE, false);
				}
				dismiss();
			}
		});
		layout.addView(ok);
		setContentView(layout);
		// Uses the full screen width in pixels, unlike the four-fifths width of the city picker.
		setWindowWidth(activity.getResources().getDisplayMetrics().widthPixels);
	}
}
