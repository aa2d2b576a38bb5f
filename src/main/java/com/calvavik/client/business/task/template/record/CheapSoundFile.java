package com.calvavik.client.business.task.template.record;

import com.calvavik.client.base.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Loads a recorded MP3 for the waveform: walks its MPEG audio layer III frames, reporting the
 * progress, without decoding the audio.
 */
final class CheapSoundFile {
	private static final String TAG = CheapSoundFile.class.getSimpleName();

	/** kbit/s by bitrate index: MPEG-1, then MPEG-2 and 2.5. */
	private static final int[][] BITRATES = {
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
	private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

	interface ProgressListener {
		/** fractionComplete runs from 0 to 1; returning false stops the loading. */
		boolean reportProgress(double fractionComplete);
	}

	private int numFrames;
	private int sampleRate;

	private CheapSoundFile() {
	}

	/**
	 * Null when the file is no MP3 or holds no frame, or when the listener stopped the loading.
	 */
	static CheapSoundFile create(String path, ProgressListener listener) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		if (!path.toLowerCase().endsWith(".mp3")) {
			return null;
		}
		CheapSoundFile soundFile = new CheapSoundFile();
		if (!soundFile.read(file, listener) || soundFile.numFrames == 0) {
			return null;
		}
		DebugLog.d(TAG, "create() " + soundFile.numFrames + " frames at " + soundFile.sampleRate + " Hz");
		return soundFile;
	}

	private boolean read(File file, ProgressListener listener) throws IOException {
		byte[] data = new byte[(int) file.length()];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.readFully(data);
		}
		int pos = 0;
		while (pos + 4 <= data.length) {
			int b1 = data[pos + 1] & 0xFF;
			int b2 = data[pos + 2] & 0xFF;
			int version = b1 >> 3 & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
			int bitrateIndex = b2 >> 4;
			int rateIndex = b2 >> 2 & 3;
			if ((data[pos] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || version == 1 || (b1 >> 1 & 3) != 1
					|| bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
				pos++;
				continue;
			}
			boolean mpeg1 = version == 3;
			int rate = SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
			int length = (mpeg1 ? 144000 : 72000) * BITRATES[mpeg1 ? 0 : 1][bitrateIndex] / rate
					+ (b2 >> 1 & 1);
			if (pos + length > data.length) {
				break;
			}
			numFrames++;
			sampleRate = rate;
			pos += length;
			if (listener != null && numFrames % 32 == 0
					&& !listener.reportProgress((double) pos / data.length)) {
				return false;
			}
		}
		return listener == null || listener.reportProgress(1.0);
	}
}
