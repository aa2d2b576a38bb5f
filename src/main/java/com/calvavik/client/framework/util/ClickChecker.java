package com.calvavik.client.framework.util;

/**
 * Guards against repeated clicks: a click within the interval after the last accepted one is too
 * much.
 */
public class ClickChecker {

	private static final long DEFAULT_INTERVAL = 1000;

	private final long interval;
	private long lastClick;

	public ClickChecker() {
		this(DEFAULT_INTERVAL);
	}

	public ClickChecker(long interval) {
		this.interval = interval;
	}

	public synchronized boolean isClickTooMuch() {
		long now = System.currentTimeMillis();
		if (now - lastClick < interval) {
			return true;
		}
		lastClick = now;
		return false;
	}
}
