/*
 * A ListView that tells PullToRefreshLayout whether it is scrolled fully to its top or its end, by
 * comparing the first or last visible child with the padded edges.
 */
package com.calvavik.client.framework.ui.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list that can be pulled down at its top and up at its end.
 */
public class PullableListView extends ListView implements Pullable {

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		// An empty list can always be pulled down to refresh, but it can never be pulled up to
		// load.
		if (getCount() == 0) {
			return true;
		}
		View first = getChildAt(0);
		return getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= getPaddingTop());
	}

	@Override
	public boolean canPullUp() {
		int count = getCount();
		if (count == 0) {
			return false;
		}
		View last = getChildAt(getChildCount() - 1);
		return getLastVisiblePosition() == count - 1
				&& (last == null || last.getBottom() <= getHeight() - getPaddingBottom());
	}
}
