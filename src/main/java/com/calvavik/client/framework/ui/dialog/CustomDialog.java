package com.calvavik.client.framework.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.calvavik.client.base.DebugLog;

/**
 * A dialog window placed by gravity and offset, with an optional dim behind it, optional in and
 * out animations of its content, and an optional time after which it closes itself.
 */
public class CustomDialog extends Dialog {
	private static final String TAG = CustomDialog.class.getSimpleName();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable autoDismiss = new Runnable() {
		@Override
		public void run() {
			if (isShowing()) {
				dismiss();
			}
		}
	};
	private View contentView;
	private boolean dismissing;

	public CustomDialog(Activity activity) {
		this((Context) activity);
	}

	protected CustomDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	/**
	 * The activity the dialog was made for, or null when it was made with another context.
	 */
	public Activity getActivity() {
		Context context = getContext();
		while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
			context = ((android.content.ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	@Override
	public void setContentView(View view) {
		contentView = view;
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		contentView = view;
		super.setContentView(view, params);
	}

	public void setWindowWidth(int width) {
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.width = width;
		getWindow().setAttributes(attributes);
	}

	public void setWindowHeight(int height) {
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.height = height;
		getWindow().setAttributes(attributes);
	}

	/**
	 * Dims what lies behind the dialog by the amount, 0 to 1.
	 */
	public void setDim(float dimAmount) {
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setDimAmount(dimAmount);
	}

	public void show(int gravity, int x, int y) {
		show(gravity, x, y, 0);
	}

	/**
	 * Shows the dialog at the gravity and offset; a positive duration closes it after that many
	 * milliseconds.
	 */
	public void show(int gravity, int x, int y, long duration) {
		Window window = getWindow();
		window.setGravity(gravity);
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.x = x;
		attributes.y = y;
		window.setAttributes(attributes);
		show();
		if (duration > 0) {
			handler.removeCallbacks(autoDismiss);
			handler.postDelayed(autoDismiss, duration);
		}
	}

	@Override
	public void show() {
		dismissing = false;
		super.show();
		Animation animation = getDefaultInAnimation();
		if (contentView != null && animation != null) {
			contentView.startAnimation(animation);
		}
	}

	@Override
	public void dismiss() {
		handler.removeCallbacks(autoDismiss);
		Animation animation = getDefaultOutAnimation();
		if (dismissing || contentView == null || animation == null || !isShowing()) {
			closeNow();
			return;
		}
		dismissing = true;
		contentView.startAnimation(animation);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeNow();
			}
		}, animation.getDuration());
	}

	private void closeNow() {
		dismissing = false;
		try {
			super.dismiss();
		} catch (Exception e) {
			DebugLog.e(TAG, "dismiss()", e);
		}
	}

	/**
	 * Animation of the content when the dialog shows; none unless a subclass gives one.
	 */
	protected Animation getDefaultInAnimation() {
		return null;
	}

	/**
	 * Animation of the content before the dialog closes; none unless a subclass gives one.
	 */
	protected Animation getDefaultOutAnimation() {
		return null;
	}
}
