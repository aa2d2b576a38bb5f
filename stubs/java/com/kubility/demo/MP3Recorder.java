package com.kubility.demo;

import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the MP3Recorder JNI wrapper around the LAME encoder (its native library can't be
 * had here): the same static calls, handed on to jump3r, LAME's Java port, so 16-bit PCM really
 * becomes MP3. One encoder at a time, as with the wrapper. Calls after close() write nothing.
 */
public final class MP3Recorder {
	private static final String TAG = "MP3Recorder";

	private static LameEncoder encoder;
	private static int channels;
	private static byte[] pcm = new byte[0];

	private MP3Recorder() {
	}

	public static synchronized void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
		close();
		channels = outChannel;
		Map<String, Object> props = new HashMap<String, Object>();
		props.put(LameEncoder.P_BITRATE, Integer.valueOf(outBitrate));
		props.put(LameEncoder.P_CHMODE, outChannel == 1 ? "mono" : "jointstereo");
		encoder = new LameEncoder(new AudioFormat(inSampleRate, 16, outChannel, true, false),
				new AudioFormat(LameEncoder.MPEG1L3, outSampleRate, AudioSystem.NOT_SPECIFIED, outChannel,
						AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false, props));
		Log.d(TAG, "init " + encoder.getEffectiveFormat() + " " + encoder.getEffectiveBitRate() + " kbps");
	}

	/**
	 * Encodes samples of each channel (right is read only for stereo) into mp3buf; returns the bytes
	 * written, 0 while the encoder buffers, -1 when it is closed or mp3buf is too small.
	 */
	public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
		if (encoder == null) {
			return -1;
		}
		int size = samples * channels * 2;
		if (pcm.length < size) {
			pcm = new byte[size];
		}
		int pos = 0;
		for (int i = 0; i < samples; i++) {
			pos = put(bufferLeft[i], pos);
			if (channels == 2) {
				pos = put(bufferRight[i], pos);
			}
		}
		int written = 0;
		int chunk = encoder.getPCMBufferSize();
		for (int off = 0; off < size; off += chunk) {
			byte[] out = new byte[encoder.getMP3BufferSize()];
			int n = encoder.encodeBuffer(pcm, off, Math.min(chunk, size - off), out);
			if (written + n > mp3buf.length) {
				return -1;
			}
			System.arraycopy(out, 0, mp3buf, written, n);
			written += n;
		}
		return written;
	}

	/** Writes the encoder's last frames into mp3buf; returns their size (0 when closed). */
	public static synchronized int flush(byte[] mp3buf) {
		if (encoder == null) {
			return 0;
		}
		byte[] out = new byte[Math.max(encoder.getMP3BufferSize(), 7200)];
		int n = encoder.encodeFinish(out);
		System.arraycopy(out, 0, mp3buf, 0, n);
		return n;
	}

	public static synchronized void close() {
		if (encoder != null) {
			encoder.close();
			encoder = null;
		}
	}

	private static int put(short sample, int pos) {
		pcm[pos] = (byte) sample;
		pcm[pos + 1] = (byte) (sample >> 8);
		return pos + 2;
	}
}
