package com.calvavik.client.framework.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.calvavik.client.base.DebugLog;

/**
 * Activity hosting a stack of BaseFragments. Its content root is a RelativeLayout that holds the
 * fragments (id {@link #ID_FRAGMENT_CONTAINER}); key presses, touches and activity results go to
 * the top fragment, connectivity changes to every fragment.
 */
public class BaseFragmentActivity extends FragmentActivity {
	private static final String TAG = BaseFragmentActivity.class.getSimpleName();

	/**
	 * Id of the view the fragments are shown in.
	 */
	static final int ID_FRAGMENT_CONTAINER = 1862992265;

	private RelativeLayout contentView;
	private FragmentMediator fragmentMediator;

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isInitialStickyBroadcast()) {
				return;
			}
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			boolean available = info != null && info.isConnected();
			DebugLog.d(TAG, "network available = " + available);
			for (BaseFragment fragment : fragmentMediator.getFragments()) {
				fragment.onNetworkChange(available);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fragments are not restored from saved state: each activity adds its own in onCreate.
		super.onCreate(null);
		fragmentMediator = new FragmentMediator(this, ID_FRAGMENT_CONTAINER);
		contentView = new RelativeLayout(this);
		contentView.setId(ID_FRAGMENT_CONTAINER);
		setContentView(contentView);
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(networkReceiver);
		super.onDestroy();
	}

	/**
	 * The activity's root view.
	 */
	public RelativeLayout getContentView() {
		return contentView;
	}

	public FragmentMediator getFragmentMediator() {
		return fragmentMediator;
	}

	/**
	 * The top fragment gets the key first. A back key it did not take closes the activity only
	 * when no fragment is shown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseFragment top = fragmentMediator.peek();
		if (top != null) {
			if (top.onKeyDown(keyCode, event)) {
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		BaseFragment top = fragmentMediator.peek();
		if (top != null) {
			top.dispatchTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Results of activities started by a fragment reach it through FragmentActivity; those started
	 * from the activity go to the top fragment.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BaseFragment top = fragmentMediator.peek();
		if ((requestCode >> 16) == 0 && top != null) {
			top.onActivityResult(requestCode, resultCode, data);
		}
	}
}
