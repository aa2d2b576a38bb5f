/*
 * Confirms a withdrawal request: the withdraw_succeed layout goes into the base fragment's frame,
 * and both its button and the back key lead to a new MyBalanceFragment through addFragment. The
 * back key is consumed here, so it never goes to the previous screen.
 */
package com.calvavik.client.business.account;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

/**
 * Shown after a withdrawal was requested; done and back return to the balance, which reloads.
 */
public class WithdrawSucceedFragment extends BaseFragment {

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout root = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(inflater.inflate(R.layout.withdraw_succeed, root, false));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The screen reuses the withdraw-balance title rather than having one of its own.
		setTitleText(R.string.withdrawBalanceFragment_title);
		findViewById(R.id.withdraw_succeed_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToBalance();
			}
		});
	}

	/** The mediator removes the screens above the balance and hands it onFragmentResult. */
	private void backToBalance() {
		addFragment(new MyBalanceFragment());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToBalance();
			// True consumes the key, so the default back handling in super.onKeyDown does not run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
