package com.torteno.core.control.ai.task;

/**
 * Basic abstract class for a task with no child nodes possible.
 */
public abstract strictfp class LeafTask extends Task {

    /**
     * Default constructor.
     */
    public LeafTask() {
        // ignore
    }

    /**
     * Always true - leaf tasks are always valid but need to recheck when running.
     */
    @Override
    public final boolean valid(TaskController controller) {
        // Parents always see a leaf as valid, so subclasses must check their own preconditions
        // inside execute.
        return true;
    }

    /**
     * Returns this task as leaf.
     */
    @Override
    public final Task getLeaf(TaskController controller) {
        return this;
    }

}
