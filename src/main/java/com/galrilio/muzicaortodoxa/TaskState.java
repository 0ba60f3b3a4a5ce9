package com.galrilio.muzicaortodoxa;

/**
 * Progress of a playlist file or expander task.
 */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
