package com.calvavik.client.business.task;

public final class Driver {
	static {
		// Loads native library aes2 on first use of the class; encrypt is bound from it.
		System.loadLibrary("aes2");
	}

	private Driver() {
	}

	/**
	 * 加密文件
	 *
	 * @param infile
	 *            原文件
	 * @param outfile
	 *            目标文件
	 */
	public static native int encrypt(String infile, String outfile);

}
