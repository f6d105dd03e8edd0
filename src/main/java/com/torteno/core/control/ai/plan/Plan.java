/*
 * Base class for a plan. A subclass implements execute, which AI calls once per update with the
 * controller of the intent at the same index. getLeaf always returns the plan itself, and the
 * abbreviation is fixed when the plan is constructed.
 */
package com.torteno.core.control.ai.plan;

/**
 * A plan for one intent: picks the intent's target, forms its groups and builds what it needs.
 */
public abstract strictfp class Plan {

    private String abbreviation;

    /**
     * Constructor.
     */
    protected Plan(String abbreviation) {
        this.abbreviation = abbreviation;
    }


    /**
     * Runs one step of the plan.
     */
    public abstract void execute(PlanController controller);

    /**
     * Returns the plan being carried out; a plan without sub-plans is its own leaf.
     */
    public final Plan getLeaf(PlanController controller) {
        return this;
    }

    /**
     * Short label for the AI overlay.
     */
    public final String getAbbreviation() {
        return abbreviation;
    }
}
