package com.torteno.core.control.ai.stat.impl;

import com.noblemaster.lib.math.random.SeededRandom;
import com.torteno.core.control.io.Director;
import com.torteno.core.model.World;
import com.torteno.core.model.element.Mobility;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.option.Goal;
import com.torteno.core.model.player.Detection;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.setup.Setup;
import com.torteno.core.model.terrain.Location;
import com.torteno.core.model.terrain.Steering;

/**
 * AI-side view of the world for one player. Most list getters clear and refill one reused list, so
 * a returned list is overwritten by the next call to the same getter or to any method that calls
 * it. Copy a result to keep it.
 */
public final strictfp class Memory {

    private Player player;
    private World world;

    private IntentList intents;

    private UnitList fixedUnitsALL;

    private UnitList fixedUnits;
    private UnitList fixedUnitsOwned;
    private UnitList fixedUnitsEnemy;
    private UnitList fixedUnitsEnemyOrNeutral;

    private UnitList mobileUnitsOwned;
    private UnitList mobileUnitsEnemy;

    private UnitList unitsOwned;
    private UnitList unitsEnemy;
    private UnitList unitsEnemyOrNeutral;

    private int power;
    private Chart hostiles;

    private UnitList unassignedUnits;


    public static Memory create(Director director) {
        // create object
        Memory object = new Memory();

        // data
        object.player = director.getPlayer();
        object.world = director.getWorld();

        // intents
        object.intents = new IntentList();

        // static objects
        object.fixedUnitsALL = new UnitList(128);

        // Fixed units are collected once here. Fixed units added to the world later never appear
        // in the fixed-unit getters.
        UnitList unitList = object.world.getUnits();
        int size = unitList.size();
        for (int i = 0; i < size; i++) {
            Unit unit = unitList.get(i);

            if (unit.isFixed()) {
                object.fixedUnitsALL.add(unit);
            }
        }

        object.fixedUnits = new UnitList(128);
        object.fixedUnitsOwned = new UnitList(128);
        object.fixedUnitsEnemy = new UnitList(128);
        object.fixedUnitsEnemyOrNeutral = new UnitList(128);

        object.mobileUnitsOwned = new UnitList(512);
        object.mobileUnitsEnemy = new UnitList(512);

        object.unitsOwned = new UnitList(512);
        object.unitsEnemy = new UnitList(512);
        object.unitsEnemyOrNeutral = new UnitList(512);

        object.power = 0;
        object.hostiles = Chart.create(object.world.getTerrain().getWidth(), object.world.getTerrain().getHeight(), 3);

        // Starts empty and nothing here fills it. assignUnits skips any unit not in this list, so
        // callers must fill it first.
        object.unassignedUnits = new UnitList(512);

        return object;
    }


    /**
     * Getter for player.
     */
    public final Player getPlayer() {
        return player;
    }

    /**
     * Getter for intents.
     */
    public final IntentList getIntents() {
        return intents;
    }

    /**
     * Getter for power.
     */
    public final int getPower() {
        return power;
    }

    /**
     * Setter for power.
     */
    public final void setPower(int power) {
        this.power = power;
    }

    /**
     * Getter for hostiles.
     */
    public final Chart getHostiles() {
        return hostiles;
    }

    /**
     * Returns the units not yet assigned to a group.
     */
    public final UnitList unassignedUnits() {
        return unassignedUnits;
    }

    /**
     * Returns true if this unit is currently assigned to a group.
     */
    public final boolean assignedUnit(Unit unit) {
        // Linear scan over every group of every intent, so the cost grows with total group
        // membership.
        for (int i = 0; i < intents.size(); i++) {
            Intent intent = intents.get(i);
            GroupList groups = intent.getGroups();

            for (int k = 0; k < groups.size(); k++) {
                Group group = groups.get(k);

                if (group.getUnits().contains(unit)) {
                    return true;
                }
            }
        }

        // not found
        return false;
    }

    /**
     * Moves the unit and all units connected to it from the unassigned list into the given list. Returns the number
     * of units moved.
     */
    public final int assignUnits(UnitList list, Unit unit) {
        int count;

        // filter out those already in the list
        if (list.contains(unit) || !unassignedUnits.contains(unit))
            return 0;

        // add unit
        count = 0;
        // The guard above also ends the recursion. A unit reached again through its host,
        // passengers or carrier is already in the list, so it returns 0.
        list.add(unit);
        unassignedUnits.remove(unit);
        count++;


        // add all child units
        for (int i = 0; i < unit.getHostedUnits().size(); i++) {
            // Passengers go with their host. Each recursive call may remove entries from
            // unassignedUnits.
            count += assignUnits(list, unit.getHostedUnits().get(i));
        }

        if (unit.getType().canHost()) {
            // find all units that have to be loaded into this unit
            for (int i = 0; i < unassignedUnits.size(); i++) {
                Unit current = unassignedUnits.get(i);

                // Units not yet aboard but targeting this host, as current or next target, are
                // pulled in too if the host can take them.
                if (unit.canHost(current) && (current.getTarget() != null && current.getTarget().getUnit() == unit ||
                        current.getTargetNext() != null && current.getTargetNext().getUnit() == unit)) {
                    // The recursive call may remove several entries from anywhere in the list.
                    // Stepping i back by the number removed keeps it from passing an unchecked
                    // unit. For example, at i = 4 with 3 removed, i becomes 1 and the loop's i++
                    // resumes at 2. Removed units after i can step it below -1 (i = 0 with a
                    // passenger's carrier removed too gives -2), so it stops at -1 and the loop
                    // restarts at 0. Rechecks do no harm because moved units are gone from the
                    // list.
                    int size = unassignedUnits.size();

                    count += assignUnits(list, current);

                    // adjust i reference
                    i = Math.max(-1, i - (size - unassignedUnits.size()));
                }
            }
        }

        // A unit inside a mobile carrier brings the carrier and everything tied to it into the
        // same list. Fixed hosts are left out.
        if (unit.getPosition().getUnit() != null && !unit.getPosition().getUnit().isFixed()) {
            count += assignUnits(list, unit.getPosition().getUnit());
        }

        // finally
        return count;
    }


    // SETUP

    /**
     * Getter for setup.
     */
    public Setup getSetup() {
        return world.getSetup();
    }

    /**
     * Getter for time.
     */
    public float getTime() {
        return world.getTime();
    }

    /**
     * Getter for random.
     */
    public SeededRandom getRandom() {
        return world.getRandom();
    }

    /**
     * Getter for goal.
     */
    public Goal getGoal() {
        return world.getGoal();
    }


    // CACHE

    /**
     * Getter for terrain width.
     */
    public final int getTerrainWidth() {
        return world.getTerrain().getWidth();
    }

    /**
     * Getter for terrain height.
     */
    public final int getTerrainHeight() {
        return world.getTerrain().getHeight();
    }

    /**
     * True if the position given by x, y is on the current map.
     */
    public final boolean isValid(float x, float y) {
        return world.getTerrain().isValid(x, y);
    }

    /**
     * Checks if in the given position is ground or not.
     */
    public final boolean isGround(int x, int y) {
        return world.getTerrain().isGround(x, y);
    }

    /**
     * Checks if in the given position is ground or not.
     */
    public final boolean isGround(Location location) {
        return world.getTerrain().isGround(location);
    }

    /**
     * Checks if in the given position is water or not.
     */
    public final boolean isWater(int x, int y) {
        return world.getTerrain().isWater(x, y);
    }

    /**
     * Checks if in the given position is water or not.
     */
    public final boolean isWater(Location location) {
        return world.getTerrain().isWater(location);
    }

    /**
     * Checks if in the given position is beach or not.
     */
    public final boolean isBeach(int x, int y) {
        return world.getTerrain().isBeach(x, y);
    }

    /**
     * Checks if in the given position is beach or not.
     */
    public final boolean isBeach(Location location) {
        return world.getTerrain().isBeach(location);
    }

    /**
     * An array of all cells that can be selected to land on the given beach.
     */
    public final Location[] getLandingPoints(Location start) {
        return world.getTerrain().getLandingPoints(start);
    }

    /**
     * Returns true if the given source unit can reach the given target unit with the movement capabilities it has.
     */
    public final boolean canReach(Unit source, Unit target) {
        return world.getTerrain().canReach(source, target);
    }

    /**
     * Returns true if the given source unit can reach the given target position with the movement capabilities it
     * has.
     */
    public final boolean canReach(Unit source, float targetX, float targetY) {
        return world.getTerrain().canReach(source, targetX, targetY);
    }

    /**
     * Returns true if the given mobility can reach the given target unit considering its current position and the
     * target's position.
     */
    public final boolean canReach(Mobility mobility, float sourceX, float sourceY, Unit target) {
        return world.getTerrain().canReach(mobility, sourceX, sourceY, target);
    }

    /**
     * Returns true if the given mobility can reach the given target position considering its current position and the
     * target's position.
     */
    public final boolean canReach(Mobility mobility, float sourceX, float sourceY, float targetX, float targetY) {
        return world.getTerrain().canReach(mobility, sourceX, sourceY, targetX, targetY);
    }

    /**
     * Returns the steering for the given mobility from the source to the target position.
     */
    public final Steering getSteering(Mobility mobility, float sourceX, float sourceY, float targetX, float targetY) {
        return world.getTerrain().getSteering(mobility, sourceX, sourceY, targetX, targetY);
    }

    /**
     * Returns the fixed unit for the given cell position.
     */
    public final Unit getFixedUnit(int x, int y) {
        return world.getTerrain().getFixedUnit(x, y);
    }


    // UNITS

    /**
     * Returns all fixed units that the current player can see.
     */
    public final UnitList getFixedUnits() {
        // clear
        fixedUnits.clear();

        // collect all fixed units
        Detection detection = player.getDetection();

        // Includes the player's own and unowned fixed units, as long as detection sees them.
        UnitList list = fixedUnitsALL;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Unit unit = list.get(i);

            if (detection.canSee(unit)) {
                fixedUnits.add(unit);
            }
        }

        return fixedUnits;
    }

    /**
     * Returns all fixed units for the current player.
     */
    public final UnitList getFixedUnitsOwned() {
        // clear
        fixedUnitsOwned.clear();

        // collect all fixed units
        UnitList list = fixedUnitsALL;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Unit unit = list.get(i);

            // Own units get no detection check.
            if (unit.getOwner() == player) {
                fixedUnitsOwned.add(unit);
            }
        }

        return fixedUnitsOwned;
    }

    /**
     * Returns all fixed units that are enemy to the current player AND can be seen.
     */
    public final UnitList getFixedUnitsEnemy() {
        // clear
        fixedUnitsEnemy.clear();

        // collect all fixed units
        Detection detection = player.getDetection();

        UnitList list = fixedUnitsALL;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Unit unit = list.get(i);

            // Unowned fixed units are excluded here; getFixedUnitsEnemyOrNeutral includes them.
            if (unit.getOwner() != null && unit.getOwner().isEnemy(player) && detection.canSee(unit)) {
                fixedUnitsEnemy.add(unit);
            }
        }

        return fixedUnitsEnemy;
    }

    /**
     * Returns all fixed units that are neutral (unowned), or enemy to the current player AND can be seen.
     */
    public final UnitList getFixedUnitsEnemyOrNeutral() {
        // clear
        fixedUnitsEnemyOrNeutral.clear();

        // collect all fixed units
        Detection detection = player.getDetection();

        UnitList list = fixedUnitsALL;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Unit unit = list.get(i);

            // && binds tighter than ||. Unowned units are added even when not seen; only enemy
            // units need detection.
            if (unit.getOwner() == null || unit.getOwner().isEnemy(player) && detection.canSee(unit)) {
                fixedUnitsEnemyOrNeutral.add(unit);
            }
        }

        return fixedUnitsEnemyOrNeutral;
    }

    /**
     * Returns true if the player owns a capturer or a fixed unit that builds capturers.
     */
    public final boolean hasFixedCaptureCapability() {
        UnitList units;
        int size;

        // check mobile units first
        units = getMobileUnitsOwned();
        size = units.size();
        for (int i = 0; i < size; i++) {
            Unit unit = units.get(i);

            if (unit.getType().isCapturer()) {
                return true;
            }
        }


        // check fixed units last
        UnitType type = world.getSetup().getUnitTypeDump().getCapturer().getBuilder();

        units = getFixedUnitsOwned();
        size = units.size();
        for (int i = 0; i < size; i++) {
            Unit unit = units.get(i);

            if (unit.getType() == type) {
                return true;
            }
        }


        // finally
        return false;
    }

    /**
     * Returns the mobile units of the current player for the given cell position.
     */
    public final UnitList getMobileUnitsOwned(int x, int y) {
        // Shares its list with getMobileUnitsOwned(), so either call replaces the other's result.
        mobileUnitsOwned.clear();

        UnitList list = world.getTerrain().getMobileUnits(x, y);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Unit unit = list.get(i);

            if (unit.getOwner() == player) {
                mobileUnitsOwned.add(unit);
            }
        }

        return mobileUnitsOwned;
    }

    /**
     * Returns all mobile units of the current player.
     */
    public final UnitList getMobileUnitsOwned() {
        mobileUnitsOwned.clear();

        UnitList list = world.getUnits();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Unit unit = list.get(i);

            if (!unit.isFixed() && unit.getOwner() == player) {
                mobileUnitsOwned.add(unit);
            }
        }

        return mobileUnitsOwned;
    }

    /**
     * Returns the mobile enemy units for the current player AND that can be seen for the given cell position.
     */
    public final UnitList getMobileUnitsEnemy(int x, int y) {
        mobileUnitsEnemy.clear();

        Detection detection = player.getDetection();

        UnitList list = world.getTerrain().getMobileUnits(x, y);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Unit unit = list.get(i);

            // Units carried inside another unit are skipped. getOwner() is dereferenced without a
            // null check, so every mobile unit here needs an owner.
            if (unit.getPosition().getUnit() == null && unit.getOwner().isEnemy(player) && detection.canSee(unit)) {
                mobileUnitsEnemy.add(unit);
            }
        }

        return mobileUnitsEnemy;
    }

    /**
     * Returns the mobile enemy units for the current player AND that can be seen.
     */
    public final UnitList getMobileUnitsEnemy() {
        mobileUnitsEnemy.clear();

        Detection detection = player.getDetection();

        UnitList list = world.getUnits();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Unit unit = list.get(i);

            // Same filter as the cell version: fixed units and passengers are skipped.
            if (!unit.isFixed() && unit.getPosition().getUnit() == null && unit.getOwner().isEnemy(player) && detection.canSee(unit)) {
                mobileUnitsEnemy.add(unit);
            }
        }

        return mobileUnitsEnemy;
    }

    /**
     * Returns all units owned by the player.
     */
    public final UnitList getUnitsOwned() {
        unitsOwned.clear();
        // Mobile units come first, then fixed units.
        unitsOwned.addAll(getMobileUnitsOwned());
        unitsOwned.addAll(getFixedUnitsOwned());

        return unitsOwned;
    }

    /**
     * Returns all visible units for the enemy.
     */
    public final UnitList getUnitsEnemy() {
        unitsEnemy.clear();
        unitsEnemy.addAll(getMobileUnitsEnemy());
        unitsEnemy.addAll(getFixedUnitsEnemy());

        return unitsEnemy;
    }

    /**
     * Returns all visible enemy units and the neutral fixed units.
     */
    public final UnitList getUnitsEnemyOrNeutral() {
        unitsEnemyOrNeutral.clear();
        unitsEnemyOrNeutral.addAll(getMobileUnitsEnemy());
        // Unowned fixed units are included even when not seen, as in getFixedUnitsEnemyOrNeutral.
        unitsEnemyOrNeutral.addAll(getFixedUnitsEnemyOrNeutral());

        return unitsEnemyOrNeutral;
    }

}
