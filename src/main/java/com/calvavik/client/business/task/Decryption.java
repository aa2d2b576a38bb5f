/*
 * XORs each byte of the array in place with a repeating key and returns that same array; applying
 * it twice restores the input.
 */
package com.calvavik.client.business.task;

/**
 * 加密解密工具类
 */
public final class Decryption {
	// placeholder key bytes
	private static final byte[] keys = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private Decryption() {
	}

	public static byte[] encode(byte[] source) {
		// 按字节与密钥循环异或
		try {
			for (int i = 0; i < source.length; i++) {
				byte key = keys[i % keys.length];

				byte temp = source[i];
				temp ^= key;
				source[i] = temp;
			}

		} catch (Exception e) {

		}
		return source;
	}
}
