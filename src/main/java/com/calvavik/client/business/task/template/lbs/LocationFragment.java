/*
 * Reads the user and the task from its arguments, or from the saved state when there are none, and
 * starts locating in onCreate. Once the view exists, showLocation reads the LBS singleton's
 * address and, while it has no latitude, posts itself on the location text to look again every
 * LOCATING_INTERVAL ms. The next button is enabled only with a fix; its click hands the user and
 * the task to TaskHandler. onDestroyView removes any pending look.
 */
package com.calvavik.client.business.task.template.lbs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskHandler;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.framework.lbs.LBS;
import com.calvavik.client.framework.lbs.XAddress;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import java.text.MessageFormat;

/**
 * Entry of a location task: shows the device's current location and, once there is one, goes on
 * to the task's first template (the form, which records the location with its data).
 */
public class LocationFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = LocationFragment.class.getSimpleName();

	/** How often the location is looked at again while there is none. */
	private static final long LOCATING_INTERVAL = 1000;

	private UserInfo userInfo;

	private TaskInfo taskInfo;

	private TextView locationText;

	private Button nextBt;

	/**
	 * A single instance, so the object that postDelayed queues is the same one removeCallbacks
	 * takes away.
	 */
	private final Runnable showLocation = new Runnable() {
		@Override
		public void run() {
			showLocation();
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both are saved so that onCreate can restore them when the fragment is recreated without
		// arguments.
		outState.putSerializable("userInfo", userInfo);
		outState.putSerializable("taskInfo", taskInfo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments win over the saved state.
		Bundle bundle = getArguments() != null ? getArguments() : savedInstanceState;
		userInfo = (UserInfo) bundle.getSerializable("userInfo");
		taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
		// Locating starts before the view exists; showLocation only reads the result.
		LBS.getInstance().locating();
	}

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(inflater.inflate(R.layout.lbs_location, rootView, false));
		setTitleText(R.string.lbs_location_title);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		locationText = (TextView) view.findViewById(R.id.lbs_location_text);
		nextBt = (Button) view.findViewById(R.id.lbs_location_next_bt);
		nextBt.setOnClickListener(this);
		// The first look is made at once; later ones are posted.
		showLocation();
	}

	@Override
	public void onDestroyView() {
		// Drops a queued look so that it can't run after the view is gone.
		locationText.removeCallbacks(showLocation);
		super.onDestroyView();
	}

	/**
	 * Shows the latest fix; without one it says it is locating and looks again a moment later.
	 */
	private void showLocation() {
		XAddress address = LBS.getInstance().getAddress();
		// A null or empty latitude means there is no fix yet.
		boolean located = !TextUtils.isEmpty(address.getLatitude());
		if (located) {
			String name = address.getAddressName();
			// The format gets the longitude as argument 0, the latitude as 1 and the address name
			// as 2; a null name shows as empty text.
			locationText.setText(MessageFormat.format(getString(R.string.lbs_location_format),
					address.getLongtitude(), address.getLatitude(), name == null ? "" : name));
		} else {
			locationText.setText(R.string.lbs_locating);
			// Each look without a fix queues exactly one more, so the chain ends at the first look
			// that finds a latitude.
			locationText.postDelayed(showLocation, LOCATING_INTERVAL);
		}
		// Set on every look, so the button stays disabled until a fix arrives.
		nextBt.setEnabled(located);
	}

	@Override
	public void onClick(View v) {
		DebugLog.d(TAG, "onClick() " + taskInfo);
		new TaskHandler().handle(userInfo, taskInfo, this);
	}
}
