package com.torteno.core.control.ai.task;

/**
 * Basic abstract class for a task that has sub-tasks.
 */
public abstract strictfp class NodeTask extends Task {

    protected TaskList tasks;
    /**
     * Index of the running child, or -1 when none is running.
     */
    protected int currentTask;

    /**
     * Constructor.
     */
    NodeTask() {
        tasks = new TaskList();
        reset();
    }


    /**
     * Adds a new task to the list.
     */
    public void add(Task task) {
        tasks.add(task);
    }


    /**
     * Returns if sub-tasks are present. More detailed evaluation will be executed at run-time.
     */
    @Override
    public final boolean valid(TaskController controller) {
        // Checks only that the list is not empty. SequenceTask relies on this before reading the
        // first child.
        return tasks.size() > 0;
    }

    /**
     * Resets the current task.
     */
    @Override
    public final void reset() {
        currentTask = -1;
    }

}
