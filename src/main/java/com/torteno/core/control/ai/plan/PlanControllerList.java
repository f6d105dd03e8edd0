package com.torteno.core.control.ai.plan;

import java.util.ArrayList;

/**
 * A list of plan controllers, by the same index as their plans.
 */
public final strictfp class PlanControllerList extends ArrayList<PlanController> {
}
