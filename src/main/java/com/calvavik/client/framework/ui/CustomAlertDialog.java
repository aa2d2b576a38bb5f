/*
 * Builds a title-less alert entirely in code. The Builder collects the background, cancelability,
 * title, message and whether a close button appears, and create() turns them into a padded
 * vertical layout. The text colour follows the brightness of the background when that background
 * is a plain colour. Each create() call makes a new dialog, so one Builder can produce several.
 */
package com.calvavik.client.framework.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvavik.client.R;

/**
 * A message alert with a title and, if asked for, a close button.
 */
public class CustomAlertDialog extends Dialog {

	private CustomAlertDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {
		private final Context context;
		private Drawable background;
		private boolean cancelable = true;
		private boolean needCloseButton = true;
		private CharSequence title;
		private CharSequence message;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setBackground(Drawable background) {
			this.background = background;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setNeedCloseButton(boolean needCloseButton) {
			this.needCloseButton = needCloseButton;
			return this;
		}

		public Builder setTitle(int resId) {
			title = context.getText(resId);
			return this;
		}

		public Builder setMessage(int resId) {
			message = context.getText(resId);
			return this;
		}

		public CustomAlertDialog create() {
			final CustomAlertDialog dialog = new CustomAlertDialog(context);
			// False keeps the Back key from closing the dialog, so without the close button the
			// caller has to dismiss it.
			dialog.setCancelable(cancelable);
			// 16 dp in pixels, used for the outer padding and for the gap above the message.
			int padding = UIUtil.dip2px(context, 16);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(padding, padding, padding, padding);
			Drawable drawable = background != null ? background : new ColorDrawable(Color.WHITE);
			layout.setBackgroundDrawable(drawable);
			// Light text on a dark colour, dark text otherwise.
			int textColor = Color.BLACK;
			// The weighted brightness 299·R + 587·G + 114·B is compared with 128000, which is 128
			// on the 0–255 scale times 1000. Dark blue (0,0,128) gives 14592, so the text turns
			// white. Mid-grey (128,128,128) gives exactly 128000, which is not below, so the text
			// stays black. A background that is not a ColorDrawable always keeps black text.
			if (drawable instanceof ColorDrawable) {
				int color = ((ColorDrawable) drawable).getColor();
				if (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000) {
					textColor = Color.WHITE;
				}
			}
			TextView titleView = new TextView(context);
			// Title and message stay null when their setters were never called, which leaves these
			// text views empty.
			titleView.setText(title);
			titleView.setTextColor(textColor);
			titleView.setTextSize(18);
			layout.addView(titleView);
			TextView messageView = new TextView(context);
			messageView.setText(message);
			messageView.setTextColor(textColor);
			messageView.setTextSize(16);
			messageView.setPadding(0, padding, 0, 0);
			layout.addView(messageView);
			// With no close button and cancelable false, nothing inside the dialog can close it.
			if (needCloseButton) {
				Button close = new Button(context);
				close.setText(R.string.framework_close);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				layout.addView(close);
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
