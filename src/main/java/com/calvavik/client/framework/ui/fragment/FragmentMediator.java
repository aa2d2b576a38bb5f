package com.calvavik.client.framework.ui.fragment;

import java.util.ArrayList;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;

/**
 * The stack of screens of one BaseFragmentActivity. Only the top screen is shown; adding a screen
 * of a class already in the stack returns to that one, and the activity closes when the last
 * screen finishes.
 */
public class FragmentMediator {
	private static final String TAG = FragmentMediator.class.getSimpleName();

	private final FragmentActivity activity;
	private final int containerId;
	private final ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();

	FragmentMediator(FragmentActivity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
	}

	/**
	 * Shows the fragment on top in the host activity. If a fragment of the same class is in the
	 * stack already, the screens above it are removed and it gets onFragmentResult instead.
	 */
	public void addFragment(FragmentActivity host, BaseFragment fragment) {
		addFragment(fragment);
	}

	void addFragment(BaseFragment fragment) {
		int index = -1;
		for (int i = 0; i < fragments.size(); i++) {
			if (fragments.get(i).getClass() == fragment.getClass()) {
				index = i;
				break;
			}
		}
		DebugLog.d(TAG, "addFragment() " + fragment.getClass().getSimpleName() + " found at " + index);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		if (index < 0) {
			if (fragment.needAnimation()) {
				transaction.setCustomAnimations(R.anim.framework_slide_in_right, 0);
			}
			BaseFragment top = peek();
			if (top != null) {
				transaction.hide(top);
			}
			fragment.setFragmentMediator(this);
			fragments.add(fragment);
			transaction.add(containerId, fragment);
			transaction.commitAllowingStateLoss();
			return;
		}
		if (index == fragments.size() - 1) {
			return;
		}
		if (fragment.needAnimation()) {
			transaction.setCustomAnimations(0, R.anim.framework_slide_out_right);
		}
		BaseFragment above = null;
		while (fragments.size() > index + 1) {
			above = fragments.remove(fragments.size() - 1);
			above.setFinished();
			transaction.remove(above);
		}
		BaseFragment target = fragments.get(index);
		transaction.show(target);
		transaction.commitAllowingStateLoss();
		target.onFragmentResult(above.getResult());
	}

	/**
	 * Takes a finishing fragment out of the stack.
	 */
	void remove(BaseFragment fragment, boolean animation) {
		int index = fragments.indexOf(fragment);
		if (index < 0) {
			return;
		}
		boolean wasTop = index == fragments.size() - 1;
		fragments.remove(index);
		if (fragments.isEmpty()) {
			DebugLog.d(TAG, "remove() last fragment, finishing " + activity.getClass().getSimpleName());
			activity.finish();
			return;
		}
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		if (animation) {
			transaction.setCustomAnimations(0, R.anim.framework_slide_out_right);
		}
		transaction.remove(fragment);
		BaseFragment below = peek();
		if (wasTop) {
			transaction.show(below);
		}
		transaction.commitAllowingStateLoss();
		if (wasTop) {
			below.onFragmentResult(fragment.getResult());
		}
	}

	/**
	 * The top fragment, null when there is none.
	 */
	public BaseFragment peek() {
		return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
	}

	public boolean isEmpty() {
		return fragments.isEmpty();
	}

	public int getCount() {
		return fragments.size();
	}

	/**
	 * A copy of the stack, bottom first.
	 */
	ArrayList<BaseFragment> getFragments() {
		return new ArrayList<BaseFragment>(fragments);
	}
}
