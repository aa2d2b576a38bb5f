package com.calvavik.client.base.audio;

import java.io.File;
import java.io.IOException;

/**
 * Recorder lifecycle: init with an encoding and output file, then start, pause or resume, and
 * stop.
 */
public interface IRecord {
	/**
	 * set config & init record
	 * 
	 * @param audioEncoding
	 * @param outputFile
	 * @throws IOException
	 */
	void init(int audioEncoding, File outputFile) throws IOException;

	void start();

	void pause();

	void resume();

	void stop();

	boolean isRecording();
}
