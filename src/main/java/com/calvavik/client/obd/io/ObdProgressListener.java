package com.calvavik.client.obd.io;

/**
 * A progress listener.
 */
public interface ObdProgressListener {

	/**
	 * Receives the job whose state is being reported.
	 */
	void stateUpdate(final ObdCommandJob job);

}
