package com.torteno.core.control.ai.task;

import java.util.ArrayList;

/**
 * A list of task controllers.
 */
public strictfp class TaskControllerList extends ArrayList<TaskController> {
}
