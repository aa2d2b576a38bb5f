/*
 * Hosts a four-button bottom tab bar and swaps the content fragment through the fragment mediator.
 * The swap happens when a tab is clicked, when an intent arrives, or when the activity resumes.
 * The static entry field records the last chosen tab: 1 is home, 2 is my task, 3 is the individual
 * center and 4 is discover. onClick writes entry, onResume reads it to re-add that tab's fragment,
 * and onActivityResult sets it back to 1 when a login asked for by tab 2 or 3 ended without a
 * login. The layout and buttons are built only when the starting intent's action is ACTION_HOME or
 * null. Back presses go first to the top fragment; failing that, two back presses within two
 * seconds on the home screen finish the activity.
 */
package com.calvavik.client.business.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.MyMessageFragment;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginActivity;
import com.calvavik.client.business.account.login.LoginFragment;
import com.calvavik.client.business.update.UpdateManager;
import com.calvavik.client.framework.lbs.LBS;
import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.fragment.FragmentMediator;
import com.calvavik.client.framework.ui.toast.CustomToast;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.Helper;
import com.calvavik.client.framework.util.TestSetting;
import com.tencent.stat.StatService;
import com.umeng.update.UmengUpdateAgent;

public class Home extends BaseFragmentActivity implements View.OnClickListener {
	private static final String TAG = Home.class.getSimpleName();
	/**
	 * Window in milliseconds for the second back press that exits, and also how long the exit
	 * toast shows.
	 */
	private static final long CLICK_WAIT_TIME = 2 * 1000;
	/**
	 * parseIntent and onNewIntentParse compare these actions, and both treat a null action the
	 * same as ACTION_HOME.
	 */
	public static final String ACTION_HOME = "com.calvavik.client.intent.action.Home";
	public static final String ACTION_LOGIN = "com.calvavik.client.intent.action.Login";
	public static final String ACTION_SETTINGS = "com.calvavik.client.intent.action.Settings";
	public static final String ACTION_DISCOVER = "com.calvavik.client.intent.action.DiscoverFragment";
	/**
	 * Set by this activity's parseIntent when it inflates the home layout.
	 */
	private Button homeBtn, myTaskBtn, discoverBtn, mineBtn;
	/**
	 * Zero means no back press is pending; otherwise it holds the time of the first back press of
	 * a possible exit pair.
	 */
	private long lastClickTime = 0;
	/**
	 * Static, so the chosen tab outlives this instance. It starts at 1, so the first onResume
	 * after onCreate shows the home tab.
	 */
	public static int entry = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DebugLog.d(TAG, "onCreate()");

		// With false, setJpushMode does nothing, so JPush is neither put in debug mode nor
		// initialised here.
		setJpushMode(false);

		// Runs before onResume, whose toHome calls setButton; setButton only styles tabs once
		// parseIntent has set the buttons.
		parseIntent(getIntent());
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		
		// On the first run the trace message type is marked as a first open.
		if (Helper.checkIsFirstRun(this.getApplicationContext())) {
			TestSetting.TraceSettings.TraceMessageType = TestSetting.TraceSettings.TraceMessageType_FIRSTOPEN;
		}
		if (Environments.getInstance().isNetworkAvailable()) {
			LBS.getInstance().locating();
		}

		// 从推送进入时跳转消息界面
		String push = getIntent().getStringExtra("push");
		DebugLog.v(TAG, "push" + push);
		// Needs both a non-empty push extra and a successful last login result; otherwise no
		// message screen is added.
		if (!TextUtils.isEmpty(push)
				&& UserManager.getInstance().getLogin().getLoginResult()
						.isSuccessful()) {
			FragmentMediator mediator = getFragmentMediator();
			mediator.addFragment(this, new MyMessageFragment());
			// no tab for onResume to re-add over the messages
			entry = 0;
			DebugLog.v(TAG, "add mymessagefragment");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		DebugLog.d(TAG, "onNewIntent()");

		onNewIntentParse(intent);
	}

	private void onNewIntentParse(Intent intent) {
		if (intent != null) {
			FragmentMediator fragmentMediator = getFragmentMediator();

			String action = intent.getAction();
			// Unlike parseIntent, this inflates nothing and reuses the buttons from the first
			// intent; if they were never set, setButton returns without styling.
			if (ACTION_HOME.equals(action) || (action == null)) {
				setButton(homeBtn);
				fragmentMediator.addFragment(this, new HomeFragment());
			} else if (ACTION_LOGIN.equals(action)) {
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
			} else if (ACTION_SETTINGS.equals(action)) {
				fragmentMediator.addFragment(this, new MyTaskFragment());
			} else if (ACTION_DISCOVER.equals(action)) {
				fragmentMediator.addFragment(this, new DiscoverFragment());
			}
		}
	}

	private void parseIntent(Intent intent) {
		if (intent != null) {
			FragmentMediator fragmentMediator = getFragmentMediator();

			String action = intent.getAction();
			if (ACTION_HOME.equals(action) || (action == null)) {

				// The home layout is inflated into the activity's content root and attached to it,
				// then ids are assigned to the root and the body view.
				RelativeLayout root = getContentView();
				root.setId(0);
				LayoutInflater.from(this).inflate(R.layout.home, root, true);

				View body = findViewById(R.id.body);
				body.setId(1862992265);

				homeBtn = (Button) findViewById(R.id.task_btn);
				homeBtn.setOnClickListener(this);

				myTaskBtn = (Button) findViewById(R.id.settings_btn);
				myTaskBtn.setOnClickListener(this);

				discoverBtn = (Button) findViewById(R.id.discover_btn);
				discoverBtn.setOnClickListener(this);

				mineBtn = (Button) findViewById(R.id.my_btn);
				mineBtn.setOnClickListener(this);
				// Marks the home tab selected before its fragment is added.
				setButton(homeBtn);
				fragmentMediator.addFragment(this, new HomeFragment());
			} else if (ACTION_LOGIN.equals(action)) {
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
			} else if (ACTION_SETTINGS.equals(action)) {
				fragmentMediator.addFragment(this, new MyTaskFragment());
			} else if (ACTION_DISCOVER.equals(action)) {
				fragmentMediator.addFragment(this, new DiscoverFragment());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		//JPush
		JPushInterface.onPause(this);
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume, including a return from the login screen, re-adds the fragment for the
		// current tab. Entry 4 matches no branch, so the discover tab is not re-added. For entry 3
		// with no login (after a logout), the login screen opens.
		if(entry == 1){
			toHome();
		} else if(entry == 2){
			toMyTask();
		} else if(entry == 3){
			toMyMessage();
		}
		// Checks for an update on each resume, but only while the network is available.
		if (Environments.getInstance().isNetworkAvailable()) {
			UpdateManager.forceUpdate(this);
		}

		//JPush
		JPushInterface.onResume(this);
		StatService.onResume(this);
	}

	/**
	 * JPush debug mode and init run only when isTest is true.
	 */
	private void setJpushMode(boolean isTest) {
		if (isTest) {
			JPushInterface.setDebugMode(true);

			// 初始化
			JPushInterface.init(getApplicationContext());
		}
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see
	 * android.view.View.OnClickListener#onClick(android.view.View)
	 */

	@Override
	public void onClick(View view) {
		// Each case sets entry first, so the next onResume repeats this choice. For tabs 2 and 3
		// without a login, entry keeps that value until onActivityResult may reset it.
		FragmentMediator fragmentMediator = getFragmentMediator();

		switch (view.getId()) {
		case R.id.task_btn:
			entry = 1;
			setButton(homeBtn);
			fragmentMediator.addFragment(this, new HomeFragment());
			// isHome set to true lets onKeyDown treat back as the exit gesture.
			Environments.getInstance().isHome = true;
			break;
		case R.id.settings_btn:
			entry = 2;
			if (!UserManager.getInstance().getLogin().isLogin()) {
				toLogin(2);
			} else {
				fragmentMediator.addFragment(this, new MyTaskFragment());
				Environments.getInstance().isHome = true;
				setButton(myTaskBtn);
			}
			break;
		case R.id.my_btn:
			entry = 3;
			if (!UserManager.getInstance().getLogin().isLogin()) {
				toLogin(3);
			} else {
				setButton(mineBtn);
				Environments.getInstance().isHome = true;
				fragmentMediator
						.addFragment(this, new IndividualCenterFragment());
			}
			break;
		case R.id.discover_btn:
			entry = 4;
			setButton(discoverBtn);
			fragmentMediator.addFragment(this, new DiscoverFragment());
			Environments.getInstance().isHome = true;
			break;
		}
	}
	
	/**
	 * Called by onResume for entry 1. It restyles the tabs, adds a new HomeFragment and sets
	 * isHome.
	 */
	public void toHome() {
		setButton(homeBtn);
		FragmentMediator fragmentMediator = getFragmentMediator();
		fragmentMediator.addFragment(this, new HomeFragment());
		Environments.getInstance().isHome = true;
	}
	
	/**
	 * Called by onResume for entry 2. Unlike the settings_btn click, it adds MyTaskFragment
	 * without checking the login.
	 */
	public void toMyTask() {
		setButton(myTaskBtn);
		FragmentMediator fragmentMediator = getFragmentMediator();
		fragmentMediator.addFragment(this, new MyTaskFragment());
		Environments.getInstance().isHome = true;
	}
	
	/**
	 * Does what a my_btn click does: with no login it opens login with source 3, otherwise it adds
	 * IndividualCenterFragment.
	 */
	public void toMyMessage() {
		if (!UserManager.getInstance().getLogin().isLogin()) {
			toLogin(3);
		} else {
			FragmentMediator fragmentMediator = getFragmentMediator();
			setButton(mineBtn);
			Environments.getInstance().isHome = true;
			fragmentMediator.addFragment(this, new IndividualCenterFragment());
		}
	}

	/**
	 * sourceType is passed twice: under LoginFragment.sourceTypeKey inside the "params" bundle,
	 * and as the request code. The request code lets onActivityResult tell which tab asked for the
	 * login.
	 */
	public void toLogin(int sourceType) {
		Bundle args = new Bundle();
		args.putInt(LoginFragment.sourceTypeKey, sourceType);
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("params", args);
		startActivityForResult(intent, sourceType);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A login that tab 2 or 3 asked for and that was left without logging in returns to the first tab.
		if ((requestCode == 2 || requestCode == 3) && !UserManager.getInstance().getLogin().isLogin()) {
			entry = 1;
		}
	}

	/**
	 * Tabs are matched by their label text, not by identity. Any tab whose text equals btn's is
	 * drawn selected. Does nothing while the buttons are not set.
	 */
	public void setButton(Button btn) {
		if (homeBtn == null) {
			return;
		}
		// Example: pressing my_btn passes mineBtn. Home's text differs, so home gets the
		// unselected icon and the gray color, and only the tab whose text matches turns red.
		if (homeBtn.getText().toString().equals(btn.getText().toString())) {
			homeBtn.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_tab_home_selected, 0, 0);
			homeBtn.setTextColor(Color.RED);
		} else {
			homeBtn.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_tab_home_unselected, 0, 0);
			homeBtn.setTextColor(getResources().getColor(
					R.color.gray_btn_bg_pressed_color));
		}
		if (discoverBtn.getText().toString().equals(btn.getText().toString())) {
			discoverBtn.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_tab_discover_selected, 0, 0);
			discoverBtn.setTextColor(Color.RED);
		} else {
			discoverBtn.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_tab_discover_unselected, 0, 0);
			discoverBtn.setTextColor(getResources().getColor(
					R.color.gray_btn_bg_pressed_color));
		}
		if (myTaskBtn.getText().toString().equals(btn.getText().toString())) {
			myTaskBtn.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_tab_mytask_selected, 0, 0);
			myTaskBtn.setTextColor(Color.RED);
		} else {
			myTaskBtn.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_tab_mytask_unselected, 0, 0);
			myTaskBtn.setTextColor(getResources().getColor(
					R.color.gray_btn_bg_pressed_color));
		}
		if (mineBtn.getText().toString().equals(btn.getText().toString())) {
			mineBtn.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_tab_mine_selected, 0, 0);
			mineBtn.setTextColor(Color.RED);
		} else {
			mineBtn.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_tab_mine_unselected, 0, 0);
			mineBtn.setTextColor(getResources().getColor(
					R.color.gray_btn_bg_pressed_color));
		}
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		FragmentMediator fragmentMediator = getFragmentMediator();
		boolean handled = false;

		// The top fragment sees every key first, and only a non-empty stack is peeked.
		if (!fragmentMediator.isEmpty()) {
			handled = fragmentMediator.peek().onKeyDown(keyCode, event);
		}
		// If the fragment handled the key, the activity returns to the home tab and consumes the
		// key.
		if (handled) {
			FragmentMediator mediator = getFragmentMediator();
			setButton(homeBtn);
			mediator.addFragment(this, new HomeFragment());
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& Environments.getInstance().isHome) {
				// Trace: a back press at time T stores T and shows the toast. A press at T+1500 is
				// under 2000, so the activity finishes. A press at T+2500 only clears the time,
				// and the press after that starts over with the toast.
				if (lastClickTime == 0) {
					lastClickTime = System.currentTimeMillis();
					CustomToast.makeText(getApplicationContext(),
							R.string.app_exit, CLICK_WAIT_TIME).show();
				} else {
					if (System.currentTimeMillis() - lastClickTime < CLICK_WAIT_TIME) {
						if (Environments.getInstance().isHome) {
							// Writes a log line for the manual exit along with the latest user
							// info before finishing.
							FileUtils.writeLogFileSdcardUser("App手动被退出",
									UserManager.getInstance()
											.getLatestUserInfo());
							finish();
						}
						return super.onKeyDown(keyCode, event);
					} else {
						lastClickTime = 0;
					}
				}
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				// 菜单键直接消费
			} else {
				// Keys other than back on the home screen and menu go to the default handling.
				return super.onKeyDown(keyCode, event);
			}
		}

		// Reaching here means the key was consumed: handled by a fragment, the first back press, a
		// stale back press, or menu.
		return true;
	}
}
