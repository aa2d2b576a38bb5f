package com.calvavik.client.business.task.template.record;

import com.calvavik.client.base.DebugLog;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Reads a 16-bit PCM WAV (as FileUtils.rawConvertToWave writes it) and checks the recording
 * against the task's thresholds.
 */
final class WavRead {
	private static final String TAG = WavRead.class.getSimpleName();

	/** Isright results; 1 to 7 are the messages error_msg01..07. */
	static final int OK = 0;
	static final int NO_SPEECH = 1;
	static final int MUTE_TOO_LONG = 2;
	static final int MUTE_TOO_SHORT = 3;
	static final int TOO_QUIET = 4;
	static final int TOO_LOUD = 5;
	static final int CLIPPED = 6;
	static final int NOISY = 7;

	private boolean success;
	private int sampleRate;
	/** First channel only. */
	private short[] samples = new short[0];

	WavRead(String wavPath) {
		try (RandomAccessFile in = new RandomAccessFile(new File(wavPath), "r")) {
			byte[] head = new byte[12];
			in.readFully(head);
			if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII"))
					|| !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
				return;
			}
			int channels = 0;
			int bits = 0;
			byte[] chunk = new byte[8];
			while (in.getFilePointer() + 8 <= in.length()) {
				in.readFully(chunk);
				String id = new String(chunk, 0, 4, "US-ASCII");
				long size = readInt(chunk, 4) & 0xFFFFFFFFL;
				if ("fmt ".equals(id)) {
					byte[] fmt = new byte[16];
					in.readFully(fmt);
					in.seek(in.getFilePointer() + size - 16);
					channels = (fmt[2] & 0xFF) | (fmt[3] & 0xFF) << 8;
					sampleRate = readInt(fmt, 4);
					bits = (fmt[14] & 0xFF) | (fmt[15] & 0xFF) << 8;
				} else if ("data".equals(id)) {
					if (bits != 16 || channels <= 0 || sampleRate <= 0
							|| size > in.length() - in.getFilePointer()) {
						return;
					}
					byte[] data = new byte[(int) size];
					in.readFully(data);
					int frame = channels * 2;
					samples = new short[data.length / frame];
					for (int i = 0; i < samples.length; i++) {
						samples[i] = (short) ((data[i * frame] & 0xFF) | data[i * frame + 1] << 8);
					}
					success = true;
					return;
				} else {
					in.seek(in.getFilePointer() + size + (size & 1));
				}
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "WavRead() " + wavPath, e);
		}
	}

	/** True when the header and all of the data could be read. */
	boolean isSuccess() {
		return success;
	}

	/**
	 * Levels are the RMS of 10 ms frames in 16-bit sample units; a frame louder than muteThreshold
	 * is speech. Frames in the first ignoreTime seconds (a button click) never count as speech.
	 * The silence before the first and after the last speech frame must last from minMute to
	 * maxMute seconds (head, then tail); the speech frames' mean level must lie from minVol to
	 * maxVol; at most maxRatio of the speech's samples may be at full scale; the silence's mean
	 * level must stay under half of muteThreshold.
	 */
	int Isright(double ignoreTime, double headMinMute, double tailMinMute, double headMaxMute,
			double tailMaxMute, int muteThreshold, int minVol, int maxVol, double maxRatio) {
		int frame = Math.max(sampleRate / 100, 1);
		int frames = samples.length / frame;
		double[] level = new double[frames];
		int skip = (int) Math.ceil(ignoreTime * sampleRate / frame);
		int first = -1;
		int last = -1;
		for (int f = 0; f < frames; f++) {
			double sum = 0;
			for (int i = f * frame; i < (f + 1) * frame; i++) {
				sum += (double) samples[i] * samples[i];
			}
			level[f] = Math.sqrt(sum / frame);
			if (f >= skip && level[f] > muteThreshold) {
				if (first < 0) {
					first = f;
				}
				last = f;
			}
		}
		if (first < 0) {
			return NO_SPEECH;
		}
		double head = (double) first * frame / sampleRate;
		double tail = (double) (samples.length - (last + 1) * frame) / sampleRate;
		if (head > headMaxMute || tail > tailMaxMute) {
			return MUTE_TOO_LONG;
		}
		if (head < headMinMute || tail < tailMinMute) {
			return MUTE_TOO_SHORT;
		}
		double speech = 0;
		int speechFrames = 0;
		double noise = 0;
		int noiseFrames = 0;
		for (int f = skip; f < frames; f++) {
			if (level[f] > muteThreshold) {
				speech += level[f];
				speechFrames++;
			} else if (f < first || f > last) {
				noise += level[f];
				noiseFrames++;
			}
		}
		speech /= speechFrames;
		if (speech < minVol) {
			return TOO_QUIET;
		}
		if (speech > maxVol) {
			return TOO_LOUD;
		}
		int clipped = 0;
		for (int i = first * frame; i < (last + 1) * frame; i++) {
			if (samples[i] >= Short.MAX_VALUE || samples[i] <= -Short.MAX_VALUE) {
				clipped++;
			}
		}
		if (clipped > maxRatio * (last + 1 - first) * frame) {
			return CLIPPED;
		}
		if (noiseFrames > 0 && noise / noiseFrames > muteThreshold / 2.0) {
			return NOISY;
		}
		return OK;
	}

	private static int readInt(byte[] b, int offset) {
		return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16
				| (b[offset + 3] & 0xFF) << 24;
	}
}
