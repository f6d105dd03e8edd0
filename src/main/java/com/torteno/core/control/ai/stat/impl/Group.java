/*
 * Holds a group's members, leader and target. Setting the target also sets the objective, so a
 * group has MOVE_TO_POSITION exactly while it has a target. AI keeps the leader among the units
 * and removes empty groups on each update.
 */
package com.torteno.core.control.ai.stat.impl;

import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.terrain.Position;

/**
 * Units that act together under a leader, with a target and an objective.
 */
public final strictfp class Group {

    private UnitList units = new UnitList(16);
    private Unit leader;
    private Position target;
    /**
     * A new group waits until a plan gives it a target.
     */
    private Objective objective = Objective.WAIT_FOR_ORDERS;


    /**
     * The units of the group, the leader included.
     */
    public final UnitList getUnits() {
        return units;
    }

    /**
     * The leader, null if the group is empty.
     */
    public final Unit getLeader() {
        return leader;
    }

    public final void setLeader(Unit leader) {
        this.leader = leader;
    }

    /**
     * The target: a unit to attack or capture, or a point (unit null); null if none.
     */
    public final Position getTarget() {
        return target;
    }

    /**
     * Sets the target and with it the objective: move there, or wait for orders if null.
     */
    public final void setTarget(Position target) {
        this.target = target;
        this.objective = target != null ? Objective.MOVE_TO_POSITION : Objective.WAIT_FOR_ORDERS;
    }

    public final Objective getObjective() {
        return objective;
    }
}
