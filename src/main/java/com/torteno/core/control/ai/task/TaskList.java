package com.torteno.core.control.ai.task;

import java.util.ArrayList;

/**
 * The hierarchical list of tasks by the director.
 */
public final strictfp class TaskList extends ArrayList<Task> {
}
