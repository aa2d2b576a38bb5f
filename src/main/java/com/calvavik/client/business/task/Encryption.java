package com.calvavik.client.business.task;

public final class Encryption {
	static {
		// Both native methods are bound from library aes, loaded at class initialisation.
		System.loadLibrary("aes");
	}

	private Encryption() {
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

	/**
	 * 解密文件
	 *
	 * @param infile
	 *            原文件
	 * @param outfile
	 *            目标文件
	 */
	public static native int decrypt(String infile, String outfile);
}
