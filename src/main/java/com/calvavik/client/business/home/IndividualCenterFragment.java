/*
 * Shows the user's fields and opens the account screens. onViewCreated wires the entries, and
 * onResume refills the name, score and level each time the tab shows. onClick opens the score and
 * offline entries as fragments, and starts IndividualActivity for each id in ENTRIES, passing that
 * id's position plus one.
 */
package com.calvavik.client.business.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.business.account.MyIntegralFragment;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.offline.OfflineFragment;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

/**
 * Home's "my" tab: the logged-in user's name, score and level, and the entries to the account
 * screens (IndividualActivity with "individualName" 1 to 6), my score and the offline tasks.
 */
public class IndividualCenterFragment extends BaseFragment implements OnClickListener {
	/**
	 * The order is the contract with IndividualActivity: index plus one becomes "individualName",
	 * so account setting sends 1 and message sends 6. Reordering or inserting an entry changes
	 * which screen opens.
	 */
	private static final int[] ENTRIES = { R.id.individual_account_setting, R.id.individual_avatar,
			R.id.individual_bind_withdraw, R.id.individual_balance, R.id.individual_bind_phone,
			R.id.individual_message };

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout root = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(inflater.inflate(R.layout.individual_center, root, false));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.home_tab_mine);
		hideTitleBackBtn();
		for (int id : ENTRIES) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.individual_integral).setOnClickListener(this);
		findViewById(R.id.individual_offline).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The account screens may have changed the user; they run in IndividualActivity above this.
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		// With nobody logged in, the three fields keep what they showed before: the layout's text,
		// or the last user's values.
		if (userInfo != null) {
			((TextView) findViewById(R.id.individual_name)).setText(userInfo.getUserName());
			((TextView) findViewById(R.id.individual_score)).setText(getString(R.string.integral) + ":"
					+ userInfo.getScore());
			((TextView) findViewById(R.id.individual_level)).setText(getString(R.string.rank) + ":"
					+ userInfo.getLevelName());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Home handles back on its tabs.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.individual_integral:
			addFragment(new MyIntegralFragment());
			// The click ends here, because these two ids are not in ENTRIES.
			return;
		case R.id.individual_offline:
			addFragment(new OfflineFragment());
			return;
		}
		for (int i = 0; i < ENTRIES.length; i++) {
			if (ENTRIES[i] == v.getId()) {
				Intent intent = new Intent(getActivity(), IndividualActivity.class);
				// Position 2, individual_bind_withdraw, sends 3.
				intent.putExtra("individualName", i + 1);
				startActivity(intent);
			}
		}
	}
}
