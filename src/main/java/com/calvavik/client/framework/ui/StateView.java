/*
 * A white, centred column holding a spinner, an image, a text and a network-settings button, all
 * created once in init. The show methods afterwards only switch visibility and set the text.
 * showErrorTextOnly builds on showErrorNoButton, which builds on showError, and each hides one
 * more part after calling the one before. The image appears in error states only after
 * setshowImage has given it a drawable.
 */
package com.calvavik.client.framework.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;

/**
 * A panel filling an empty area: a spinner while loading, or an image, a text and a button that
 * opens the network settings.
 */
public class StateView extends LinearLayout {
	private static final String TAG = StateView.class.getSimpleName();

	private ProgressBar progressBar;
	private ImageView imageView;
	private TextView textView;
	private Button button;

	public StateView(Context context) {
		super(context);
		init(context);
	}

	public StateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(final Context context) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.WHITE);
		int padding = UIUtil.dip2px(context, 10);

		progressBar = new ProgressBar(context);
		// The spinner, image and button start hidden. The text view is always visible and stays
		// empty until a show method fills it.
		progressBar.setVisibility(GONE);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		imageView = new ImageView(context);
		imageView.setVisibility(GONE);
		addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		textView = new TextView(context);
		textView.setTextColor(Color.GRAY);
		textView.setTextSize(16);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(padding, padding, padding, padding);
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		button = new Button(context);
		button.setText(R.string.framework_state_set_network);
		button.setVisibility(GONE);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				// The context may not be an activity, so the settings screen starts in a new task.
				// A failure to start it is only logged.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					DebugLog.e(TAG, "onClick()", e);
				}
			}
		});
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setshowImage(int resId) {
		// Makes the image visible at once, even while the panel is in the progress state.
		imageView.setImageResource(resId);
		imageView.setVisibility(VISIBLE);
	}

	/**
	 * The spinner and the text.
	 */
	public void showProgress(String text) {
		progressBar.setVisibility(VISIBLE);
		imageView.setVisibility(GONE);
		button.setVisibility(GONE);
		textView.setText(text);
	}

	/**
	 * The image, the text and the button.
	 */
	public void showError(String text) {
		progressBar.setVisibility(GONE);
		// An image view with no drawable stays hidden, so without setshowImage the error states
		// show only the text and the button.
		imageView.setVisibility(imageView.getDrawable() == null ? GONE : VISIBLE);
		button.setVisibility(VISIBLE);
		textView.setText(text);
	}

	/**
	 * The image and the text.
	 */
	public void showErrorNoButton(String text) {
		showError(text);
		button.setVisibility(GONE);
	}

	/**
	 * The text alone.
	 */
	public void showErrorTextOnly(String text) {
		// Relies on showErrorNoButton having already set the text and hidden the spinner and
		// button; only the image is hidden here.
		showErrorNoButton(text);
		imageView.setVisibility(GONE);
	}

	/**
	 * Hides the spinner; the rest of the panel stays as it is.
	 */
	public void goneStateView() {
		// The text, image and button keep their current visibility, so the panel itself stays on
		// screen.
		progressBar.setVisibility(GONE);
	}

	public void setButtonVisibility(boolean visible) {
		button.setVisibility(visible ? VISIBLE : GONE);
	}
}
