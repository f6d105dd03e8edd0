package com.torteno.core.control.ai.task;

/**
 * The possible results for task execution.
 */
public enum TaskResult {
    /**
     * A task still running returns null; there is no constant for that state.
     */
    SUCCESS,
    FAILURE,   
}
