/*
 * Integer codes for how often a task repeats: never, daily or weekly.
 */
package com.calvavik.client.business.task;

public final class TaskCyclicity {

	public static final int NONE_CYCLE = 0;
	public static final int DAILY = 1;
	public static final int WEEKLY = 2;

	private TaskCyclicity() {
	}

}
