/*
 * Walks a step counter through the five string resources, pairing each with the anchor view at the
 * same index. showStep first dismisses the current popup, then builds and shows a new one unless
 * the steps are done or the activity is finishing. Tapping a popup advances the counter and calls
 * showStep again.
 */
package com.calvavik.client.business.task.template.record;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;

/**
 * 显示指示性提醒框: a guide of one popup per step, each under the control it explains (the prompt,
 * record, help, play, next). A tap on a popup shows the next step.
 */
final class HelpPopup {
	private static final String TAG = HelpPopup.class.getSimpleName();
	private static final int[] STEPS = {R.string.record_help_info, R.string.record_help_record,
			R.string.record_help_help, R.string.record_help_play, R.string.record_help_next};

	private Activity mActivity;
	private Context mContext;
	/**
	 * Same order as STEPS: step i is shown under mAnchors[i].
	 */
	private View[] mAnchors;
	private PopupWindow mPopup;
	private int mStep;

	HelpPopup(Activity activity, Context context, TextView info, ImageButton recordBtn, ImageButton helpBtn,
			Button playBtn, Button nextBtn) {
		mActivity = activity;
		mContext = context;
		mAnchors = new View[] {info, recordBtn, helpBtn, playBtn, nextBtn};
	}

	void showGuidePop() {
		// Restarts from the first step; a popup already on screen is dismissed by showStep.
		mStep = 0;
		showStep();
	}

	private void showStep() {
		if (mPopup != null) {
			mPopup.dismiss();
			mPopup = null;
		}
		// After the last tap the popup is already dismissed above, so the guide ends with nothing
		// shown.
		if (mStep >= STEPS.length || mActivity == null || mActivity.isFinishing()) {
			return;
		}
		TextView text = new TextView(mActivity);
		// The step is counted from one, e.g. step 0 reads "(1/5)".
		text.setText(mContext.getString(STEPS[mStep]) + "  (" + (mStep + 1) + "/" + STEPS.length + ")");
		text.setTextColor(Color.WHITE);
		text.setBackgroundResource(R.color.btn_red);
		text.setPadding(24, 16, 24, 16);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStep++;
				showStep();
			}
		});
		// The last argument makes the popup focusable.
		mPopup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A failure to show is only logged; the guide then stops at this step.
		try {
			mPopup.showAsDropDown(mAnchors[mStep]);
		} catch (Exception e) {
			DebugLog.e(TAG, "showStep()", e);
		}
	}
}
