package com.torteno.core.control.ai.plan;

import java.util.ArrayList;

/**
 * A list of plans.
 */
public final strictfp class PlanList extends ArrayList<Plan> {
}
