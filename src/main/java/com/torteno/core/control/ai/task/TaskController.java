/*
 * Gives tasks a per-unit view of the AI state, holding a shared Memory and Director plus the
 * current unit chosen by setup. Each check and enter method passes that unit to the Director call
 * of the same name and returns its boolean, so setup must run first for the intended unit.
 * valGroup looks up the unit's group in the memory's intents and caches it, and getGroup returns
 * that cached value until valGroup runs again.
 */
package com.torteno.core.control.ai.task;

import com.torteno.core.control.ai.stat.impl.Group;
import com.torteno.core.control.ai.stat.impl.Memory;
import com.torteno.core.control.io.Director;
import com.torteno.core.model.element.Unit;

public final strictfp class TaskController {

    private Memory memory;

    private Director director;

    private Unit unit;
    /**
     * Set only by valGroup; setup leaves it as is, so it can still hold an earlier unit's group.
     */
    private Group group;


    public TaskController(Memory memory, Director director) {
        this.memory = memory;
        this.director = director;
    }


    /**
     * Changes only the unit; memory, director and the cached group stay unchanged.
     */
    public final void setup(Unit unit) {
        this.unit = unit;
    }

    public final Memory getMemory() {
        return memory;
    }


    /**
     * Returns false and leaves group null when the intents hold no group for the unit.
     */
    public final boolean valGroup() {
        group = memory.getIntents().getGroup(unit);

        return group != null;
    }

    public final Group getGroup() {
        return group;
    }

    public final Unit getUnit() {
        return unit;
    }


    public final boolean checkTarget() {
        return director.checkTarget(unit);
    }

    public final boolean checkTarget(float x, float y) {
        return director.checkTarget(unit, x, y);
    }

    public final boolean enterTarget(float x, float y) {
        return director.enterTarget(unit, x, y);
    }

    public final boolean checkTarget(Unit target) {
        return director.checkTarget(unit, target);
    }

    public final boolean enterTarget(Unit target) {
        return director.enterTarget(unit, target);
    }


    public final boolean checkPatrol() {
        return director.checkPatrol(unit);
    }

    public final boolean checkPatrol(float x, float y) {
        return director.checkPatrol(unit, x, y);
    }

    public final boolean enterPatrol(float x, float y) {
        return director.enterPatrol(unit, x, y);
    }

    public final boolean checkPatrol(Unit target) {
        return director.checkPatrol(unit, target);
    }

    public final boolean enterPatrol(Unit target) {
        return director.enterPatrol(unit, target);
    }


    public final boolean checkRepair() {
        return director.checkRepair(unit);
    }

    public final boolean enterRepair() {
        return director.enterRepair(unit);
    }


    public final boolean checkAuto() {
        return director.checkAuto(unit);
    }

    public final boolean enterAuto() {
        return director.enterAuto(unit);
    }


    public final boolean checkStop() {
        return director.checkStop(unit);
    }

    public final boolean enterStop() {
        return director.enterStop(unit);
    }

}
