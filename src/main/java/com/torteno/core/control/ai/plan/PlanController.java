/*
 * Turns a plan's build request into a director order at the first suitable own fixed unit, using
 * the shared memory, the director and the plan's intent. The builds counter persists across steps
 * and shifts the starting type, so successive builds at the same factory try different types
 * first.
 */
package com.torteno.core.control.ai.plan;

import com.torteno.core.control.ai.stat.impl.Intent;
import com.torteno.core.control.ai.stat.impl.Memory;
import com.torteno.core.control.io.Director;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.element.UnitTypeList;
import com.torteno.core.model.terrain.Terrain;

/**
 * Binds a plan to its intent, the memory and the director.
 */
public final strictfp class PlanController {

    private Memory memory;

    private Director director;

    private Intent intent;

    /**
     * Counts the builds, so that factories take turns through their types.
     */
    private int builds;


    public PlanController(Memory memory, Director director, Intent intent) {
        this.memory = memory;
        this.director = director;
        this.intent = intent;
    }


    public final Intent getIntent() {
        return intent;
    }


    /**
     * Orders one unit, a capturer or else an armed unit, at the first own fixed unit with nothing in production
     * that can build one and whose cost the player has. Returns true if ordered.
     */
    public final boolean enterBuild(boolean capturer) {
        UnitList units = memory.getFixedUnitsOwned();
        for (int i = 0; i < units.size(); i++) {
            Unit unit = units.get(i);
            UnitTypeList types = unit.getType().getProductionCapabilities();

            if (unit.getHostedUnits().unavailable() == 0) {
                for (int k = 0; k < types.size(); k++) {
                    // Starts at builds modulo the type count: with three types and builds 4, k
                    // visits types 1, 2 and 0. Builds grows only on success, so after a failed
                    // attempt the next one starts at the same type.
                    UnitType type = types.get((k + builds) % types.size());

                    // the director checks the room inside
                    if (type.isCapturer() == capturer && (capturer || type.isArmed()) && canLeave(unit, type)
                            && memory.getPlayer().getMoney() >= type.getCost() && director.enterBuild(unit, type)) {
                        builds++;
                        return true;
                    }
                }
            }
        }

        // nothing built
        return false;
    }

    /**
     * True if units of the type can leave the fixed unit: a tile next to it is passable for them.
     */
    private boolean canLeave(Unit unit, UnitType type) {
        Terrain terrain = director.getWorld().getTerrain();
        // The position is truncated to the tile it lies on.
        int x = (int)unit.getPosition().getX(), y = (int)unit.getPosition().getY();
        for (int i = 0; i < 9; i++) {
            // i covers a 3 by 3 block: i % 3 - 1 and i / 3 - 1 give offsets from -1 to 1, so i = 5
            // is (+1, 0), and i = 4 is the unit's own tile, which is skipped.
            if (i != 4 && terrain.isPassable(type.getMobility(), x + i % 3 - 1, y + i / 3 - 1)) {
                return true;
            }
        }
        return false;
    }
}
