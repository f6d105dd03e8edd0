package com.torteno.core.control.ai.task;

/**
 * A single task of a task hierarchy by the director.
 */
public abstract strictfp class Task {

    /**
     * Returns if the current world state is valid for this task.
     */
    public abstract boolean valid(TaskController controller);

    /**
     * Executes the task and returns SUCCESS or FAILURE, or null if still being executed.
     */
    public abstract TaskResult execute(TaskController controller);

    /**
     * Resets the behavior in a sense that the next run will be like the first run.
     */
    public abstract void reset();

    /**
     * Returns the leaf that has been entered from this node.
     */
    public abstract Task getLeaf(TaskController controller);

}
