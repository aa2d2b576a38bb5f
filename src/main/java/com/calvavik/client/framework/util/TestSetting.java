package com.calvavik.client.framework.util;

/**
 * App-wide values shared between screens.
 */
public final class TestSetting {

	private TestSetting() {
	}

	public static final class TaskTestSettings {

		/** The last task-binding reply. */
		public static String TaskJsonStepsHtml = "";

		/** Pages of the task list, as the last list reply gave it. */
		public static int totalPageNumber = 1;

		public static void setTotalPageNumber(int total) {
			totalPageNumber = total;
		}
	}

	public static final class TraceSettings {

		public static final int TraceMessageType_FIRSTOPEN = 1;

		/** FIRSTOPEN on the app's first run, else 0. */
		public static int TraceMessageType;
	}
}
