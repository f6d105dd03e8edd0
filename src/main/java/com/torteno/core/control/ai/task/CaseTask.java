package com.torteno.core.control.ai.task;

/**
 * Basic abstract class for a task with conditional logic.
 */
public abstract strictfp class CaseTask extends Task {

    protected Task task;

    /**
     * Constructor.
     */
    CaseTask(Task task) {
        this.task = task;
    }

    /**
     * Return true if the condition is true.
     */
    public abstract boolean accept(TaskController controller);


    /**
     * Resets the owned task.
     */
    @Override
    public final void reset() {
        // Only the child holds run state. The condition is evaluated fresh on every call.
        task.reset();
    }

    /**
     * Returns the leaf that has been entered from this node or this node itself.
     */
    @Override
    public final Task getLeaf(TaskController controller) {
        // If the condition does not hold or the child is not valid, the search for the active leaf
        // stops at this node.
        if (accept(controller) && task.valid(controller)) {
            return task.getLeaf(controller);
        } else {
            return this;
        }
    }
}
