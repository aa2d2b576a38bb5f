/*
 * A red title bar for the home screen. It holds a centered title, a hidden 40dp menu button on the
 * left and a 40dp FAQ button on the right. The constructor registers the bar with DbSubject as an
 * Observer, and detaching unregisters it. Each notifyMessageChanged call adds a new right-hand
 * button that shows the pushed message count after a successful login, or 0 otherwise. Clicking
 * the right button opens FaqFragment through the home fragment.
 */
package com.calvavik.client.business.home;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.setting.FaqFragment;
import com.calvavik.client.framework.push.CustomPushReceiver;
import com.calvavik.client.framework.push.DbSubject;
import com.calvavik.client.framework.push.Observer;
import com.calvavik.client.framework.ui.UIUtil;

public class HomeTitle extends RelativeLayout implements View.OnClickListener,Observer {

	private static final String TAG = HomeTitle.class.getSimpleName();
	private HomeFragment homeFragment;
	private TextView mTitleText;
	private ImageView mOpenMenuBtn;
	private CustomImageView mRightBtn;

	public HomeTitle(Context context, HomeFragment homeFragment) {
		super(context);
		DbSubject.getInstance().addObserver(this);
		DebugLog.v(TAG, "register observer");
		this.homeFragment = homeFragment;
		setBackgroundResource(R.color.btn_red);
		mTitleText = new TextView(context);
		mTitleText.setFocusable(false);
		mTitleText.setTextColor(Color.WHITE);
		mTitleText.setTextSize(18);
		mTitleText.setBackgroundColor(Color.TRANSPARENT);

		mOpenMenuBtn = new ImageView(context);
		mOpenMenuBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mOpenMenuBtn.setImageResource(R.drawable.button_menu);
		mOpenMenuBtn.setBackgroundResource(R.color.btn_red);
		mOpenMenuBtn.setOnClickListener(this);
		// The menu button is created and wired but starts GONE, so only the title and the right
		// button are visible.
		mOpenMenuBtn.setVisibility(View.GONE);

		mRightBtn = new CustomImageView(context);
		mRightBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mRightBtn.setImageResource(R.drawable.setting_faq);
		mRightBtn.setBackgroundResource(R.color.btn_red);
		mRightBtn.setOnClickListener(this);

		// LayoutParams here resolves to RelativeLayout.LayoutParams, so the centering and
		// alignment rules apply.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(mTitleText, lp);

		lp = new LayoutParams(UIUtil.dip2px(context, 40),
				LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(mOpenMenuBtn, lp);

		lp = new LayoutParams(UIUtil.dip2px(context, 40),
				LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(mRightBtn, lp);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregistering stops DbSubject from calling back into a view whose fields are about to be
		// nulled.
		DbSubject.getInstance().removeObserver(this);
		removeAllViews();
		mTitleText = null;
		mOpenMenuBtn = null;
		mRightBtn = null;
		homeFragment = null;
	}

	@Override
	public void onClick(View v) {
		// Only clicks on the button object currently held in mRightBtn open the FAQ page.
		if (v != mOpenMenuBtn && v == mRightBtn) {
			homeFragment.addFragment(new FaqFragment());
		}
	}

	public void setTitleText(CharSequence text) {
		mTitleText.setText(text);
	}


	@Override
	public void notifyMessageChanged() {
		// After detach, mRightBtn is null, so a notification that arrives late does nothing.
		if(mRightBtn != null){
			// The new button replaces the reference in mRightBtn and is added at the right edge;
			// onClick compares against this newest object.
			mRightBtn=new CustomImageView(getContext());
			if (UserManager.getInstance().getLogin().getLoginResult().isSuccessful()) {
				mRightBtn.setNumber(CustomPushReceiver.queryMessageNum());
			} else mRightBtn.setNumber(0);
			mRightBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mRightBtn.setImageResource(R.drawable.setting_faq);
			mRightBtn.setBackgroundResource(R.color.btn_red);
			mRightBtn.setOnClickListener(this);
			LayoutParams lp = new LayoutParams(UIUtil.dip2px(getContext(), 40),
					LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addView(mRightBtn, lp);
		}
	}
}
