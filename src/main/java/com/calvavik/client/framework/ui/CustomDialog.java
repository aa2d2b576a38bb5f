/*
 * Builds a confirm dialog in code through its Builder. The setters store texts, visibility flags
 * and listeners. create() then lays out an optional close button, the title, the message, and a
 * row of negative and positive buttons. Every row button's click goes through one shared helper,
 * which either forwards to the caller's listener or dismisses the dialog. By default OK and Cancel
 * show, the close button is hidden, and either button dismisses.
 */
package com.calvavik.client.framework.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvavik.client.R;

/**
 * A confirm dialog: title, message, and positive, negative and close buttons as chosen.
 */
public class CustomDialog extends Dialog {

	private CustomDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		/**
		 * Starts false, so the close button shows only after setVisibility asks for it.
		 */
		private boolean closeVisible;
		private boolean positiveVisible = true;
		private boolean negativeVisible = true;
		private int positiveText = R.string.framework_ok;
		private int negativeText = R.string.framework_cancel;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int resId) {
			title = context.getText(resId);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int resId) {
			message = context.getText(resId);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Which of the close, positive and negative buttons show.
		 */
		public Builder setVisibility(boolean close, boolean positive, boolean negative) {
			closeVisible = close;
			positiveVisible = positive;
			negativeVisible = negative;
			return this;
		}

		/**
		 * A null listener is allowed and makes the button simply dismiss the dialog.
		 */
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			positiveText = textId;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			negativeText = textId;
			negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			int padding = UIUtil.dip2px(context, 16);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.WHITE);
			layout.setPadding(padding, padding, padding, padding);

			// The close button sits above the title, at the top of the column.
			if (closeVisible) {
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
			TextView titleView = new TextView(context);
			titleView.setText(title);
			titleView.setTextColor(Color.BLACK);
			titleView.setTextSize(18);
			layout.addView(titleView);
			TextView messageView = new TextView(context);
			messageView.setText(message);
			messageView.setTextColor(Color.DKGRAY);
			messageView.setTextSize(16);
			messageView.setPadding(0, padding, 0, padding);
			layout.addView(messageView);

			LinearLayout buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			// Negative is added first, so it comes first in the row. Each button has zero width
			// and weight 1, so two buttons share the row equally and a lone button fills it.
			if (negativeVisible) {
				buttons.addView(button(dialog, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE),
						new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			if (positiveVisible) {
				buttons.addView(button(dialog, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE),
						new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			layout.addView(buttons);
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * When a listener is set, it receives the dialog and BUTTON_NEGATIVE or BUTTON_POSITIVE,
		 * and the dialog stays open unless the listener dismisses it. Only a null listener makes
		 * this click close the dialog.
		 */
		private Button button(final CustomDialog dialog, int textId,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = new Button(context);
			button.setText(textId);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
			return button;
		}
	}
}
