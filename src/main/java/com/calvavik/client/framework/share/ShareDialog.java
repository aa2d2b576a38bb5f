/*
 * Builds a two-button sheet in code. Share sends plain text through the system chooser and then
 * closes the dialog, and Cancel only closes it. The ShareContent given, or a default one holding
 * the invite base link, is read only when Share is tapped, so changes made to it before that tap
 * still take effect. Closing goes through the parent dialog's dismiss, which closes at once
 * because this class gives no out animation.
 */
package com.calvavik.client.framework.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.ui.dialog.CustomDialog;

/**
 * Offers to share a link: "share" hands the title, text and link to the apps that take text
 * (Intent.ACTION_SEND through the system chooser).
 */
public class ShareDialog extends CustomDialog {
	private static final String TAG = ShareDialog.class.getSimpleName();

	private final Activity activity;
	private final ShareContent content;

	public ShareDialog(Activity activity, View anchor) {
		// A fresh ShareContent carries the app-name title, the share text and the invite base link
		// with no code appended.
		this(activity, anchor, new ShareContent());
	}

	public ShareDialog(Activity activity, View anchor, ShareContent content) {
		super(activity);
		this.activity = activity;
		this.content = content;
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		Button share = new Button(activity);
		share.setText(R.string.share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
				dismiss();
			}
		});
		layout.addView(share, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Button cancel = new Button(activity);
		cancel.setText(R.string.framework_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		layout.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	private void share() {
		DebugLog.d(TAG, "share() from " + content.getWhere());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, content.getText() + " " + content.getLinkUrl());
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
	}
}
