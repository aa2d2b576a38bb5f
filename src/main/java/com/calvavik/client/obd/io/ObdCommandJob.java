package com.calvavik.client.obd.io;

import com.github.pires.obd.commands.ObdCommand;

/**
 * One OBD command queued on a gateway service, with the state of its execution.
 */
public class ObdCommandJob {

	public enum ObdCommandJobState {
		NEW, RUNNING, FINISHED, EXECUTION_ERROR, NOT_SUPPORTED
	}

	private final ObdCommand command;
	private volatile ObdCommandJobState state = ObdCommandJobState.NEW;

	public ObdCommandJob(ObdCommand command) {
		this.command = command;
	}

	public ObdCommand getCommand() {
		return command;
	}

	public ObdCommandJobState getState() {
		return state;
	}

	void setState(ObdCommandJobState state) {
		this.state = state;
	}
}
