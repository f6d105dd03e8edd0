package com.torteno.core.control.ai.task;

/**
 * This task will only be evaluated / check the condition when executed. If false will return success. If true, will
 * forward to the child owned.
 */
public abstract strictfp class OptionTask extends CaseTask {

    /**
     * Constructor.
     */
    protected OptionTask(Task task) {
        super(task);
    }


    @Override
    public final boolean valid(TaskController controller) {
        // Always valid, so a sequence never stops here. A false condition counts as success and
        // lets the sequence continue.
        return true;
    }

    @Override
    public final TaskResult execute(TaskController controller) {
        // first, check the condition
        if (accept(controller)) {
            if (task.valid(controller)) {
                return task.execute(controller);
            } else {
                // The condition holds but the child cannot run, so this fails.
                return TaskResult.FAILURE;
            }
        }

        // finally
        return TaskResult.SUCCESS;
    }
}
