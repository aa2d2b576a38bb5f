package com.calvavik.client.framework.ui.pull;

/**
 * The content of a PullToRefreshLayout: tells whether it is scrolled to its top or its end.
 */
public interface Pullable {
	boolean canPullDown();

	boolean canPullUp();
}
