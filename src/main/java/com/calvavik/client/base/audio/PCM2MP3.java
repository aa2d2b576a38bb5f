package com.calvavik.client.base.audio;

public final class PCM2MP3 {

	static {
		// Loads the native pcm2mp3 library once, when this class is first initialized.
		System.loadLibrary("pcm2mp3");
	}

	public native boolean init(int inSamplerate, int outSamplerate,
			int inChannel, int outChannel);

	public native byte[] encode(short[] buffer_l, int sample);

	public native boolean destroy();

	public native static boolean convert(String src, String dest);
}
