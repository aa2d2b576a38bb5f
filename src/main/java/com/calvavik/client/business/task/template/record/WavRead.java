package com.calvavik.client.business.task.template.record;

import com.calvavik.client.base.audio.AudioManager;

import java.io.File;

/**
 * Reads back a WAV written by FileUtils.rawConvertToWave. Only the part the call and service
 * recorders use is here: whether the file is a readable WAV with sample data.
 */
public class WavRead {

	private final boolean success;

	public WavRead(String wavPath) {
		File file = new File(wavPath);
		success = file.length() > 44 && AudioManager.getWavDuration2(file) >= 0;
	}

	public boolean isSuccess() {
		return success;
	}
}
