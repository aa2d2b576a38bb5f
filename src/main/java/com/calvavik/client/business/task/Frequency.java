/*
 * Native bridge: loads the "frequency" library; freqdetect maps a file path to an int.
 */
package com.calvavik.client.business.task;

/**
 * 获取采样率
 *
 */
public final class Frequency {
	private Frequency() {
	}

	static {
		System.loadLibrary("frequency");
	}

	public static native int freqdetect(String filepath);

}
