/*
 * Builds a plain vertical alert in code: a title above a row of two buttons, with cancel hidden
 * until showCancelButton(true). Setters return the dialog so calls can be chained. Each button
 * calls its listener if one is set and otherwise dismisses the dialog, so a listener that wants
 * the dialog closed must dismiss it itself.
 */
package com.calvavik.client.framework.ui.dialog.alert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvavik.client.framework.ui.UIUtil;

/**
 * An alert with a title and a confirm button, and a cancel button when asked for.
 */
public class SweetAlertDialog extends Dialog {

	public static final int NORMAL_TYPE = 0;

	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	private final TextView titleView;
	private final Button cancelButton;
	private final Button confirmButton;
	private OnSweetClickListener cancelClickListener;
	private OnSweetClickListener confirmClickListener;

	public SweetAlertDialog(Context context, int alertType) {
		super(context);
		// This must come before setContentView, because Android refuses a window feature request
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int padding = UIUtil.dip2px(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(padding, padding, padding, padding);

		titleView = new TextView(context);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(18);
		layout.addView(titleView);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		cancelButton = new Button(context);
		cancelButton.setVisibility(View.GONE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A set listener replaces the default dismiss, so it decides whether the dialog
				// closes.
				if (cancelClickListener != null) {
					cancelClickListener.onClick(SweetAlertDialog.this);
				} else {
					dismiss();
				}
			}
		});
		// Width 0 with weight 1 makes the buttons share the row equally. While cancel is GONE it
		// is left out of the weighting, so confirm takes the whole width.
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		confirmButton = new Button(context);
		// The platform's OK string stays until setConfirmText replaces it.
		confirmButton.setText(android.R.string.ok);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (confirmClickListener != null) {
					confirmClickListener.onClick(SweetAlertDialog.this);
				} else {
					dismiss();
				}
			}
		});
		buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);
		setContentView(layout);
	}

	public SweetAlertDialog setTitleText(String text) {
		titleView.setText(text);
		return this;
	}

	public SweetAlertDialog setCancelText(String text) {
		cancelButton.setText(text);
		return this;
	}

	public SweetAlertDialog setConfirmText(String text) {
		confirmButton.setText(text);
		return this;
	}

	/**
	 * Switching between VISIBLE and GONE means a hidden cancel button takes no room in the row.
	 */
	public SweetAlertDialog showCancelButton(boolean show) {
		cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
		return this;
	}

	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		cancelClickListener = listener;
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		confirmClickListener = listener;
		return this;
	}
}
