package com.calvavik.client.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The app's shared background threads.
 */
public final class ThreadPoolManager {

	/** Background work and requests. */
	public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	/** Periodic work. */
	public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2);

	private ThreadPoolManager() {
	}
}
