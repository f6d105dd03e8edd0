package com.torteno.core.control.ai.task;

/**
 * This task is only valid if the condition holds. When executed it forwards to the child owned, or returns failure
 * if the child is not valid.
 */
public abstract strictfp class ConditionTask extends CaseTask {

    /**
     * Constructor.
     */
    protected ConditionTask(Task task) {
        super(task);
    }


    @Override
    public final boolean valid(TaskController controller) {
        // Validity is the condition itself, so a selector skips this task and a sequence fails
        // when it does not hold.
        return accept(controller);
    }

    @Override
    public final TaskResult execute(TaskController controller) {
        // run the owned task
        if (task.valid(controller)) {
            // The condition is not rechecked here because parents call valid() before execute.
            return task.execute(controller);
        }

        // finally
        return TaskResult.FAILURE;
    }
}
