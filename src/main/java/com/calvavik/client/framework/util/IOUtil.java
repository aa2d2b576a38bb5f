/*
 * Reads and writes whole files as bytes or UTF-8 text, copies streams and files, and creates
 * missing parent folders before every write. The text writer converts its text to bytes and hands
 * off to the byte writer. readTextFile goes through readByteFile, so a read failure becomes null
 * text.
 */
package com.calvavik.client.framework.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import com.calvavik.client.base.DebugLog;

/**
 * Whole-file reads and writes. Failures are logged; readers give null.
 */
public final class IOUtil {

	private static final String TAG = "IOUtil";

	private IOUtil() {
	}

	public static void writeFile(File file, String text, boolean append) {
		// Null text writes zero bytes; with append false, this still creates or empties the file.
		writeFile(file, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8), append);
	}

	public static void writeFile(File file, byte[] data, boolean append) {
		mkParent(file);
		try (OutputStream out = new FileOutputStream(file, append)) {
			out.write(data);
		} catch (Exception e) {
			DebugLog.e(TAG, "writeFile() " + file, e);
		}
	}

	/** Copies the stream into the file; the stream is left open. */
	public static void writeFile(InputStream in, File file) {
		mkParent(file);
		try (OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
		} catch (Exception e) {
			DebugLog.e(TAG, "writeFile() " + file, e);
		}
	}

	public static String readTextFile(File file) {
		byte[] data = readByteFile(file);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	public static byte[] readByteFile(File file) {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} catch (Exception e) {
			DebugLog.e(TAG, "readByteFile() " + file, e);
			return null;
		}
	}

	public static void nioTransferCopy(File source, File target) {
		mkParent(target);
		// Both channels close through try-with-resources even when the transfer fails; failures
		// are logged, not thrown.
		try (FileChannel in = new FileInputStream(source).getChannel();
				FileChannel out = new FileOutputStream(target).getChannel()) {
			in.transferTo(0, in.size(), out);
		} catch (Exception e) {
			DebugLog.e(TAG, "nioTransferCopy() " + source, e);
		}
	}

	public static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[8192];
		int n;
		// Loops until read returns -1 at the end of the stream; flushing and closing both streams
		// is left to the caller.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}

	static void mkParent(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		// A relative path is made absolute first so that its parent is known; mkdirs does nothing
		// when the folders already exist.
		if (parent != null) {
			parent.mkdirs();
		}
	}
}
