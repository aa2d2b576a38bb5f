/*
 * Adds pull-down-to-refresh and pull-up-to-load to a wrapped content view. Touch moves are
 * intercepted once the finger passes the slop toward an end the content has reached. The content
 * then shifts by half the finger travel, and the header or footer text shows progress. Released
 * past pullDistance, the offset is held at that distance, state becomes REFRESHING or LOADING and
 * the listener is called; otherwise everything resets. The owner's refreshFinish or loadmoreFinish
 * shows a result message and resets after RESULT_SHOW_MS, and no new pull starts until state is
 * INIT again.
 */
package com.calvavik.client.framework.ui.pull;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.ui.UIUtil;

/**
 * Wraps a list: pulling it down past its top and letting go refreshes, pulling it up past its end
 * and letting go loads more. The content is the child that is {@link Pullable}, else the first
 * child; the listener is told, and the owner ends the state with refreshFinish or loadmoreFinish.
 */
public class PullToRefreshLayout extends RelativeLayout {
	private static final String TAG = PullToRefreshLayout.class.getSimpleName();

	/**
	 * This result code keeps the message grey; any other value shows it in red.
	 */
	private static final int SUCCEED = 0;

	/**
	 * INIT allows a new pull, REFRESHING and LOADING wait for the owner, and DONE shows the result
	 * until the delayed reset.
	 */
	private static final int INIT = 0;
	private static final int REFRESHING = 1;
	private static final int LOADING = 2;
	private static final int DONE = 3;

	/** Finger travel per pixel of pull. */
	private static final float RESISTANCE = 0.5f;
	/**
	 * Milliseconds the result message stays before the content is put back.
	 */
	private static final long RESULT_SHOW_MS = 800;

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	private final TextView headerView;
	private final TextView footerView;
	/**
	 * 60 dp is the height of the header and the footer, the pull needed to trigger, and the offset
	 * held while busy.
	 */
	private final int pullDistance;
	private final int touchSlop;
	private OnRefreshListener onRefreshListener;

	private int state = INIT;
	/** Content offset: positive pulled down, negative pulled up. */
	private float offset;
	/**
	 * downY is where the finger went down and is used for the slop test; lastY is the previous
	 * move and is used for each offset step.
	 */
	private float downY;
	private float lastY;
	private boolean pulling;
	/**
	 * The direction is fixed when the pull starts, and offset is clamped to that side.
	 */
	private boolean pullingDown;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullDistance = UIUtil.dip2px(context, 60);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerView = createStateView(context);
		// The header and footer are exactly pullDistance high, so a held offset of pullDistance
		// exposes all of one.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, pullDistance);
		lp.addRule(ALIGN_PARENT_TOP);
		addView(headerView, lp);
		footerView = createStateView(context);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, pullDistance);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		addView(footerView, lp);
	}

	private static TextView createStateView(Context context) {
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.DKGRAY);
		textView.setVisibility(INVISIBLE);
		return textView;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * Header and footer are skipped, and a Pullable child wins over an earlier plain one. For
	 * example, children [header, footer, TextView, PullableListView] give the list.
	 */
	private View getContent() {
		View first = null;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == headerView || child == footerView) {
				continue;
			}
			if (child instanceof Pullable) {
				return child;
			}
			if (first == null) {
				first = child;
			}
		}
		return first;
	}

	private boolean canPull(boolean down) {
		View content = getContent();
		if (content == null) {
			return false;
		}
		if (content instanceof Pullable) {
			return down ? ((Pullable) content).canPullDown() : ((Pullable) content).canPullUp();
		}
		// For a plain view, canScrollVertically(-1) being false means it is already at its top, so
		// a down pull is allowed; direction 1 checks the bottom.
		return !content.canScrollVertically(down ? -1 : 1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Down is not taken, so children still get taps. A move that starts a pull returns true,
		// and the rest of the gesture then comes to onTouchEvent.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			pulling = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			return startPull(ev.getY());
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = y;
			pulling = false;
			// Returning true on down keeps this layout receiving the gesture when no child took
			// it.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pulling || startPull(y)) {
				// A finger move of 40 px adds 20 px. On the move that starts the pull, startPull
				// has just set lastY to y, so the slop distance adds nothing. The clamp stops a
				// down pull from going negative when the finger returns above its start.
				offset += (y - lastY) * RESISTANCE;
				offset = pullingDown ? Math.max(0, offset) : Math.min(0, offset);
				lastY = y;
				showPull();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only an active pull is released; a tap, or a move that never passed the slop, leaves
			// the state alone.
			if (pulling) {
				pulling = false;
				release();
			}
			return true;
		default:
			return true;
		}
	}

	/**
	 * Starts a pull when the finger moved past the slop toward an end the content has reached.
	 */
	private boolean startPull(float y) {
		// While refreshing, loading or showing a result, no new pull starts, so the held offset
		// stays.
		if (state != INIT) {
			return false;
		}
		float dy = y - downY;
		if (dy > touchSlop && canPull(true)) {
			pullingDown = true;
		} else if (dy < -touchSlop && canPull(false)) {
			pullingDown = false;
		} else {
			return false;
		}
		pulling = true;
		lastY = y;
		return true;
	}

	private void showPull() {
		View content = getContent();
		if (content != null) {
			content.setTranslationY(offset);
		}
		// The hint text uses the same threshold that release uses to decide whether to trigger.
		boolean ready = Math.abs(offset) >= pullDistance;
		if (pullingDown) {
			headerView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
			headerView.setText(ready ? R.string.framework_pull_release_to_refresh : R.string.framework_pull_to_refresh);
		} else {
			footerView.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
			footerView.setText(ready ? R.string.framework_pull_release_to_load : R.string.framework_pull_up_to_load);
		}
	}

	private void release() {
		// A pull that is too short, or one with no listener, snaps back without changing the
		// state.
		if (Math.abs(offset) < pullDistance || onRefreshListener == null) {
			reset();
			return;
		}
		// The content settles at exactly the threshold. For example, a 90 px down pull with a 60
		// px threshold rests at 60, and an up pull rests at -60.
		offset = pullingDown ? pullDistance : -pullDistance;
		showPull();
		if (pullingDown) {
			state = REFRESHING;
			headerView.setText(R.string.framework_pull_refreshing);
			DebugLog.d(TAG, "onRefresh()");
			onRefreshListener.onRefresh(this);
		} else {
			state = LOADING;
			footerView.setText(R.string.framework_pull_loading);
			DebugLog.d(TAG, "onLoadMore()");
			onRefreshListener.onLoadMore(this);
		}
	}

	private void reset() {
		offset = 0;
		state = INIT;
		View content = getContent();
		if (content != null) {
			content.setTranslationY(0);
		}
		headerView.setVisibility(INVISIBLE);
		footerView.setVisibility(INVISIBLE);
		// Grey is restored because finish may have set red for a failure.
		headerView.setTextColor(Color.DKGRAY);
		footerView.setTextColor(Color.DKGRAY);
	}

	/**
	 * Ends a refresh: shows the message for a moment, then puts the list back.
	 */
	public void refreshFinish(int result, String message) {
		finish(headerView, result, message);
	}

	/**
	 * Ends a load: shows the message for a moment, then puts the list back.
	 */
	public void loadmoreFinish(int result, String message) {
		finish(footerView, result, message);
	}

	/**
	 * Setting DONE is what lets the delayed runnable reset.
	 */
	private void finish(TextView stateView, int result, String message) {
		state = DONE;
		stateView.setText(message);
		stateView.setTextColor(result == SUCCEED ? Color.DKGRAY : Color.RED);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// If an earlier posted reset already ran and a new refresh or load has begun, the
				// state is no longer DONE, so this one does nothing.
				if (state == DONE) {
					reset();
				}
			}
		}, RESULT_SHOW_MS);
	}
}
