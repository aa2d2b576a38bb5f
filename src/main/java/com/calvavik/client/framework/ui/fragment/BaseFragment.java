package com.calvavik.client.framework.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.ui.UIUtil;

/**
 * Base of the app's screens. The root is a RelativeLayout holding a title bar (shown once a title
 * or a title-bar view is set) and, below it, the content area that addContentView and appendView
 * fill. Screens are stacked by the host activity's FragmentMediator.
 */
public class BaseFragment extends Fragment implements Handler.Callback {
	private static final String TAG = BaseFragment.class.getSimpleName();

	private static final int ID_BACK_BUTTON = 0x6F0B0001;
	private static final int ID_TITLE_TEXT = 0x6F0B0002;
	private static final int ID_CONTENT = 0x6F0B0003;

	private final Handler handler = new Handler(Looper.getMainLooper(), this);

	private RelativeLayout rootView;
	private RelativeLayout titleBar;
	private TextView titleText;
	private Button backButton;
	private RelativeLayout contentView;

	private FragmentMediator fragmentMediator;
	private Bundle result;
	private boolean finished;

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		android.content.Context context = getActivity();
		rootView = new RelativeLayout(context);
		rootView.setBackgroundColor(Color.WHITE);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		titleBar = new RelativeLayout(context);
		titleBar.setId(R.id.title_bar);
		titleBar.setBackgroundColor(context.getResources().getColor(R.color.framework_title_bar));
		// The bar stays hidden until a title or a title-bar view is set.
		titleBar.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, UIUtil.dip2px(context, 45));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rootView.addView(titleBar, lp);

		backButton = new Button(context);
		backButton.setId(ID_BACK_BUTTON);
		backButton.setText(R.string.framework_back);
		backButton.setTextColor(Color.WHITE);
		backButton.setBackgroundColor(Color.TRANSPARENT);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBackButton(v);
			}
		});
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBar.addView(backButton, lp);

		titleText = new TextView(context);
		titleText.setId(ID_TITLE_TEXT);
		titleText.setTextColor(Color.WHITE);
		titleText.setTextSize(18);
		titleText.setGravity(Gravity.CENTER);
		titleText.setSingleLine(true);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleBar.addView(titleText, lp);

		contentView = new RelativeLayout(context);
		contentView.setId(ID_CONTENT);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, R.id.title_bar);
		rootView.addView(contentView, lp);
		return rootView;
	}

	/**
	 * The root built by onCreateView.
	 */
	public View getRootView() {
		return rootView;
	}

	/**
	 * Looks the id up in this screen's own views; usable inside onCreateView once super ran.
	 */
	public View findViewById(int id) {
		return rootView == null ? null : rootView.findViewById(id);
	}

	public void setTitleText(int resId) {
		setTitleText(getResources().getString(resId));
	}

	public void setTitleText(String title) {
		titleText.setText(title);
		titleBar.setVisibility(View.VISIBLE);
	}

	public void hideTitleBackBtn() {
		backButton.setVisibility(View.GONE);
	}

	public void addViewInTitleBar(View view, RelativeLayout.LayoutParams layoutParams) {
		titleBar.addView(view, layoutParams);
		titleBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds a view filling the content area; later views lie over earlier ones.
	 */
	public void addContentView(View view) {
		contentView.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Adds a view to the content area with the caller's rules.
	 */
	public void appendView(View view, RelativeLayout.LayoutParams layoutParams) {
		contentView.addView(view, layoutParams);
	}

	/**
	 * The title bar's back button acts as the back key.
	 */
	protected void onClickBackButton(View backButton) {
		onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Key presses the host activity passes on while this screen is on top. Back finishes the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Touches the host activity passes on before its views get them.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Called when the connectivity changes.
	 */
	public void onNetworkChange(boolean isNetworkAvailable) {
		DebugLog.d(TAG, getClass().getSimpleName() + " onNetworkChange() " + isNetworkAvailable);
	}

	/**
	 * Whether this screen slides in when it is added and out when it finishes.
	 */
	protected boolean needAnimation() {
		return true;
	}

	/**
	 * Called when the screen above this one finished; the bundle is what it set with setResult,
	 * empty if it set none.
	 */
	protected void onFragmentResult(Bundle bundle) {
	}

	/**
	 * The bundle handed to the screen below when this one finishes.
	 */
	public void setResult(Bundle result) {
		this.result = result;
	}

	Bundle getResult() {
		return result == null ? new Bundle() : result;
	}

	public FragmentMediator getFragmentMediator() {
		if (fragmentMediator == null && getActivity() instanceof BaseFragmentActivity) {
			fragmentMediator = ((BaseFragmentActivity) getActivity()).getFragmentMediator();
		}
		return fragmentMediator;
	}

	void setFragmentMediator(FragmentMediator fragmentMediator) {
		this.fragmentMediator = fragmentMediator;
	}

	/**
	 * Shows the fragment above this one in the host activity.
	 */
	public void addFragment(BaseFragment fragment) {
		getFragmentMediator().addFragment(fragment);
	}

	public void finish() {
		finish(needAnimation());
	}

	/**
	 * Removes this screen; the one below gets onFragmentResult, and the activity closes when this
	 * was the last one.
	 */
	public void finish(final boolean animation) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					finish(animation);
				}
			});
			return;
		}
		if (finished) {
			return;
		}
		finished = true;
		FragmentMediator mediator = getFragmentMediator();
		if (mediator != null) {
			mediator.remove(this, animation);
		} else if (getActivity() != null) {
			getActivity().finish();
		}
	}

	public boolean isFinished() {
		return finished;
	}

	void setFinished() {
		finished = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finished = true;
	}

	/**
	 * Sends a message to handleMessage on the main thread; callable from any thread.
	 */
	public void postMessage(int what, Object obj) {
		handler.obtainMessage(what, obj).sendToTarget();
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	public void post(Runnable runnable) {
		handler.post(runnable);
	}

	public void showToast(int resId) {
		showToast(MyApp.getApp().getResources().getString(resId));
	}

	public void showToast(String text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		if (Looper.myLooper() != Looper.getMainLooper()) {
			postShowToast(text);
			return;
		}
		Toast.makeText(MyApp.getApp(), text, Toast.LENGTH_SHORT).show();
	}

	public void postShowToast(int resId) {
		postShowToast(MyApp.getApp().getResources().getString(resId));
	}

	public void postShowToast(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showToast(text);
			}
		});
	}
}
