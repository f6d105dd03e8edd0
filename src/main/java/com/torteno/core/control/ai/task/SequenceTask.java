package com.torteno.core.control.ai.task;

/**
 * This sequence task will execute a list of sub-tasks in the order of appearance and will succeed only if all sub-
 * tasks returned success.
 */
public final strictfp class SequenceTask extends NodeTask {

    /**
     * Default constructor.
     */
    public SequenceTask() {
        super();
    }


    /**
     * Runs the sequence.
     */
    @Override
    public final TaskResult execute(TaskController controller) {
        TaskResult result;
        Task task;

        // -1 means start over from the first child. tasks.get(0) relies on valid() having
        // confirmed the list is not empty.
        if (currentTask == -1) {
            // setup
            currentTask = 0;
            task = tasks.get(currentTask);
            task.reset();
        } else {
            // get current task
            task = tasks.get(currentTask);
        }

        if (task.valid(controller)) {
            TaskResult taskResult = task.execute(controller);

            // resolve task result
            if (taskResult == null) {
                // no result for running task
                return null;
            } else if (taskResult == TaskResult.SUCCESS) {
                // go to next task
                currentTask++;

                if (currentTask >= tasks.size()) {
                    // all done!
                    currentTask = -1;
                    result = TaskResult.SUCCESS;
                } else {
                    // setup next task
                    Task next = tasks.get(currentTask);
                    next.reset();

                    // Returns null after each successful child except the last, so at most one
                    // child runs per call.
                    return null;
                }
            } else {
                // reset
                currentTask = -1;
                // A failing or no longer valid child makes the whole sequence restart from the
                // first child next time.
                result = TaskResult.FAILURE;
            }
        } else {
            // no longer valid
            currentTask = -1;
            result = TaskResult.FAILURE;
        }

        // finally
        return result;
    }

    /**
     * Returns the leaf that has been entered from this node or this node itself.
     */
    @Override
    public final Task getLeaf(TaskController controller) {
        Task result, task;

        // If nothing is running, this sets currentTask to 0 and resets the first child. A later
        // execute then continues there without another reset.
        if (currentTask == -1) {
            // setup
            currentTask = 0;
            task = tasks.get(currentTask);
            task.reset();
        } else {
            // get current task
            task = tasks.get(currentTask);
        }

        if (task.valid(controller)) {
            result = task.getLeaf(controller);
        } else {
            // no valid task at this time
            result = this;
        }

        // finally
        return result;
    }

}
