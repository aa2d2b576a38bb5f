package com.calvavik.client.base.audio;

import java.io.File;
import java.io.RandomAccessFile;

import com.calvavik.client.base.DebugLog;

/**
 * WAV helpers: the 44-byte RIFF header, and durations read back from it.
 */
public final class AudioManager {

	private static final String TAG = "AudioManager";
	private static final int HEADER_SIZE = 44;

	private AudioManager() {
	}

	/**
	 * The canonical PCM header. pcmLength: bytes of sample data; riffLength: pcmLength + 36.
	 */
	public static byte[] getWAVHeader(int pcmLength, int riffLength, int sampleRate, int bits, int channels) {
		int byteRate = sampleRate * channels * bits / 8;
		byte[] header = new byte[HEADER_SIZE];
		put(header, 0, "RIFF");
		putInt(header, 4, riffLength);
		put(header, 8, "WAVE");
		put(header, 12, "fmt ");
		putInt(header, 16, 16);
		putShort(header, 20, 1);
		putShort(header, 22, channels);
		putInt(header, 24, sampleRate);
		putInt(header, 28, byteRate);
		putShort(header, 32, channels * bits / 8);
		putShort(header, 34, bits);
		put(header, 36, "data");
		putInt(header, 40, pcmLength);
		return header;
	}

	/**
	 * Duration in seconds of a file that starts with a WAV header (.wav, .off, .wav.enc,
	 * .uploaded): the data size over the byte rate. -1 when the header can't be read.
	 */
	public static long getWavDuration2(File file) {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] header = new byte[HEADER_SIZE];
			in.readFully(header);
			if (!"RIFF".equals(new String(header, 0, 4, "US-ASCII"))) {
				return -1;
			}
			long byteRate = getInt(header, 28);
			long dataSize = getInt(header, 40);
			long available = file.length() - HEADER_SIZE;
			if (dataSize <= 0 || dataSize > available) {
				dataSize = available;
			}
			return byteRate <= 0 ? -1 : dataSize / byteRate;
		} catch (Exception e) {
			DebugLog.e(TAG, "getWavDuration2() " + file, e);
			return -1;
		}
	}

	/** "mm:ss", or "h:mm:ss" from one hour on. */
	public static String getWavDurationStr(int seconds) {
		int s = Math.max(seconds, 0);
		if (s >= 3600) {
			return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		}
		return String.format("%02d:%02d", s / 60, s % 60);
	}

	private static void put(byte[] b, int offset, String text) {
		for (int i = 0; i < text.length(); i++) {
			b[offset + i] = (byte) text.charAt(i);
		}
	}

	private static void putInt(byte[] b, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			b[offset + i] = (byte) (value >> (8 * i));
		}
	}

	private static void putShort(byte[] b, int offset, int value) {
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >> 8);
	}

	private static long getInt(byte[] b, int offset) {
		return (b[offset] & 0xFFL) | (b[offset + 1] & 0xFFL) << 8 | (b[offset + 2] & 0xFFL) << 16
				| (b[offset + 3] & 0xFFL) << 24;
	}
}
