package com.torteno.core.control.ai.task;

/**
 * This selector task will execute the first child owned that is valid.
 */
public final strictfp class SelectorTask extends NodeTask {

    /**
     * Default constructor.
     */
    public SelectorTask() {
        super();
    }


    /**
     * Executes the first valid subtask.
     */
    @Override
    public final TaskResult execute(TaskController controller) {
        TaskResult result;

        // check for change in valid tasks
        boolean found = false;
        int i = 0;
        while (!found && i < tasks.size()) {
            // Children scanned before the match are reset, except the running one. A running child
            // keeps its state across calls. An earlier child that becomes valid starts fresh and
            // takes over.
            if (i != currentTask) {
                tasks.get(i).reset();
            }

            if (tasks.get(i).valid(controller)) {
                found = true;
            } else {
                // no valid task yet - try next
                i++;
            }
        }

        if (found) {
            // currentTask stays set while the child returns null, so the next call resumes the
            // child without resetting it.
            currentTask = i;

            Task task = tasks.get(currentTask);
            TaskResult taskResult = task.execute(controller);

            // resolve task result
            if (taskResult == null) {
                // no result for running task
                return null;
            } else if (taskResult == TaskResult.SUCCESS) {
                // simply forward
                currentTask = -1;
                result = TaskResult.SUCCESS;
            } else {
                // reset
                currentTask = -1;
                result = TaskResult.FAILURE;
            }
        } else {
            // no valid task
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
        Task result;

        // check for valid tasks
        boolean found = false;
        int i = 0;
        while (!found && i < tasks.size()) {
            // Resets children the same way execute does, so calling getLeaf also changes child
            // state.
            if (i != currentTask) {
                tasks.get(i).reset();
            }

            if (tasks.get(i).valid(controller)) {
                found = true;
            } else {
                // no valid task yet - try next
                i++;
            }
        }

        if (found) {
            result = tasks.get(i).getLeaf(controller);
        } else {
            // no valid task at this time
            result = this;
        }

        // finally
        return result;
    }

}
