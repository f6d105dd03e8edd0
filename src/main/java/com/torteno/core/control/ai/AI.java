/*
 * Plays a computer player, one update step per call. A step first prunes lost units and empty
 * groups, then sums its power and collects the unassigned ready units, charts enemy strength by
 * cell, lets the capture and attack plans regroup and retarget, and finally steps each grouped
 * unit through its behaviour tree. Plans, intents and plan controllers are paired by index: the
 * constructor gives intent i the i-th Intent.Type, so the three lists must keep the same length
 * and order. Memory is the state shared by the plans, the task controller and this class.
 */
package com.torteno.core.control.ai;

import java.util.HashMap;

import com.torteno.core.control.ai.plan.Plan;
import com.torteno.core.control.ai.plan.PlanController;
import com.torteno.core.control.ai.plan.PlanControllerList;
import com.torteno.core.control.ai.plan.PlanList;
import com.torteno.core.control.ai.stat.impl.Chart;
import com.torteno.core.control.ai.stat.impl.Group;
import com.torteno.core.control.ai.stat.impl.GroupList;
import com.torteno.core.control.ai.stat.impl.Intent;
import com.torteno.core.control.ai.stat.impl.IntentList;
import com.torteno.core.control.ai.stat.impl.Memory;
import com.torteno.core.control.ai.stat.impl.Objective;
import com.torteno.core.control.ai.task.ConditionTask;
import com.torteno.core.control.ai.task.LeafTask;
import com.torteno.core.control.ai.task.OptionTask;
import com.torteno.core.control.ai.task.SelectorTask;
import com.torteno.core.control.ai.task.SequenceTask;
import com.torteno.core.control.ai.task.Task;
import com.torteno.core.control.ai.task.TaskController;
import com.torteno.core.control.ai.task.TaskResult;
import com.torteno.core.control.io.Director;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.terrain.Location;
import com.torteno.core.model.terrain.Position;

/**
 * A computer player. It sees the world through its memory, keeps one intent and plan per intent type, runs every
 * grouped unit through its own behaviour tree and acts only through its director.
 */
public final strictfp class AI {

    /**
     * Below this share of its strength a unit goes to repair.
     */
    private static final float WEAK = 0.4f;

    /**
     * The capturers kept, and the armed units an attack group waits for.
     */
    private static final int CAPTURERS = 2, WAVE = 3;

    private Memory memory;

    private PlanList plans;
    private PlanControllerList planControllers;

    /**
     * The behaviour tree of each grouped unit, which keeps the unit's place in it, and their controller.
     */
    private final HashMap<Unit, Task> trees = new HashMap<Unit, Task>();
    /**
     * One controller shared by every tree; update points it at each unit with setup just before
     * that unit's tree runs.
     */
    private TaskController controller;


    public AI(Director director) {
        memory = Memory.create(director);

        // one intent, plan and controller per intent type
        plans = new PlanList();
        plans.add(new Plan("C") {
            @Override
            public void execute(PlanController c) {
                capture(c);
            }
        });
        plans.add(new Plan("A") {
            @Override
            public void execute(PlanController c) {
                attack(c);
            }
        });
        planControllers = new PlanControllerList();
        for (int i = 0; i < plans.size(); i++) {
            // Intent i gets the i-th Intent.Type, so the plans added above must follow the type
            // order, capture first and then attack; a plan beyond the number of types would index
            // past values().
            Intent intent = new Intent(Intent.Type.values()[i]);
            memory.getIntents().add(intent);
            planControllers.add(new PlanController(memory, director, intent));
        }
        controller = new TaskController(memory, director);
    }

    /**
     * A unit tree: repair when weak, else go for the group's target, else wait.
     */
    private Task tree() {
        // The repair branch runs as a sequence. The option sends the unit to repair unless it is
        // already repairing, and the second leaf then returns null while the unit stays in REPAIR
        // mode and failure once it leaves that mode.
        SequenceTask repair = new SequenceTask();
        repair.add(new OptionTask(new LeafTask() {
            @Override
            public TaskResult execute(TaskController c) {
                return c.enterRepair() ? TaskResult.SUCCESS : TaskResult.FAILURE;
            }

            @Override
            public void reset() {
            }
        }) {
            @Override
            public boolean accept(TaskController c) {
                // not sent yet
                return c.getUnit().getMode() != Unit.Mode.REPAIR;
            }
        });
        repair.add(new LeafTask() {
            @Override
            public TaskResult execute(TaskController c) {
                // runs while repairing, fails if the order was dropped
                return c.getUnit().getMode() == Unit.Mode.REPAIR ? null : TaskResult.FAILURE;
            }

            @Override
            public void reset() {
            }
        });
        // The selector tries its children in order, so repair takes priority over the group
        // target, and the last leaf catches every other case.
        SelectorTask root = new SelectorTask();
        root.add(new ConditionTask(repair) {
            @Override
            public boolean accept(TaskController c) {
                Unit unit = c.getUnit();
                // Because && binds tighter than ||, a unit already repairing stays in this branch
                // whatever its strength. Otherwise the unit must be below WEAK of its maximum and
                // pass checkRepair: with a maximum of 100, strength 39 qualifies and 40 does not.
                return unit.getMode() == Unit.Mode.REPAIR || unit.getStrength() < unit.getType().getMaxStrength() * WEAK && c.checkRepair();
            }
        });
        root.add(new ConditionTask(new LeafTask() {
            @Override
            public TaskResult execute(TaskController c) {
                // runs while on its way; group targets are units to attack or capture
                Unit target = c.getGroup().getTarget().getUnit();
                Position current = c.getUnit().getTarget();
                // If the unit is already heading for the group's target unit, the leaf keeps
                // running without a new order. Otherwise it issues one and fails if enterTarget
                // refuses. The accept below admits this leaf only under MOVE_TO_POSITION, which
                // Group sets only together with a non-null target.
                return current != null && current.getUnit() == target || c.enterTarget(target) ? null : TaskResult.FAILURE;
            }

            @Override
            public void reset() {
            }
        }) {
            @Override
            public boolean accept(TaskController c) {
                return c.getGroup().getObjective() == Objective.MOVE_TO_POSITION;
            }
        });
        root.add(new LeafTask() {
            @Override
            public TaskResult execute(TaskController c) {
                // wait for orders
                return null;
            }

            @Override
            public void reset() {
            }
        });
        return root;
    }


    public final Memory getMemory() {
        return memory;
    }

    public final PlanList getPlans() {
        return plans;
    }

    /**
     * The plan controllers, by the same index as the plans.
     */
    public final PlanControllerList getPlanControllers() {
        return planControllers;
    }


    /**
     * One step: takes stock, lets each plan work on its intent and runs each grouped unit through its tree.
     */
    public final void update() {
        Player player = memory.getPlayer();
        IntentList intents = memory.getIntents();

        // drop lost units and empty groups; keep a leader in each
        for (int i = 0; i < intents.size(); i++) {
            GroupList groups = intents.get(i).getGroups();
            for (int g = groups.size() - 1; g >= 0; g--) {
                Group group = groups.get(g);
                UnitList units = group.getUnits();
                for (int u = units.size() - 1; u >= 0; u--) {
                    if (units.get(u).isDestroyed() || units.get(u).getOwner() != player) {
                        trees.remove(units.remove(u));
                    }
                }
                if (units.isEmpty()) {
                    groups.remove(g);
                } else if (!units.contains(group.getLeader())) {
                    group.setLeader(units.get(0));
                }
            }
        }

        // power and the ready units in no group
        UnitList units = memory.getMobileUnitsOwned();
        UnitList free = memory.unassignedUnits();
        int power = 0;
        free.clear();
        for (int i = 0; i < units.size(); i++) {
            Unit unit = units.get(i);
            // Only assembled units that are not destroyed add to power, and only those can become
            // free.
            if (unit.isAssembled() && !unit.isDestroyed()) {
                power += unit.getStrength();
                if (!memory.assignedUnit(unit)) {
                    free.add(unit);
                }
            }
        }
        memory.setPower(power);

        // hostile strength per cell
        Chart hostiles = memory.getHostiles();
        hostiles.clear();
        units = memory.getMobileUnitsEnemy();
        for (int i = 0; i < units.size(); i++) {
            hostiles.add(units.get(i).getPosition(), units.get(i).getStrength());
        }

        // plans, then units
        for (int i = 0; i < plans.size(); i++) {
            plans.get(i).execute(planControllers.get(i));
        }
        for (int i = 0; i < intents.size(); i++) {
            GroupList groups = intents.get(i).getGroups();
            for (int g = 0; g < groups.size(); g++) {
                units = groups.get(g).getUnits();
                for (int u = 0; u < units.size(); u++) {
                    Unit unit = units.get(u);
                    Task tree = trees.get(unit);
                    // A tree is made the first time a unit is met in a group and kept across
                    // steps, so a running branch resumes in the next step.
                    if (tree == null) {
                        tree = tree();
                        trees.put(unit, tree);
                    }
                    controller.setup(unit);
                    if (controller.valGroup() && tree.valid(controller)) {
                        tree.execute(controller);
                    }
                }
            }
        }
    }

    /**
     * Capture: every free capturer leads a group to the nearest neutral or enemy fixed unit no other group is after;
     * builds capturers while there are too few.
     */
    private void capture(PlanController c) {
        GroupList groups = c.getIntent().getGroups();
        UnitList free = memory.unassignedUnits();
        // Each capturer found is made the leader of a new group. Because grouping changes which
        // units are free, i = -1 restarts the scan from the start.
        for (int i = 0; i < free.size(); i++) {
            if (free.get(i).getType().isCapturer()) {
                groups.add(group(free.get(i)));
                i = -1;
            }
        }

        UnitList targets = memory.getFixedUnitsEnemyOrNeutral();
        for (int g = 0; g < groups.size(); g++) {
            Group group = groups.get(g);
            // A group is retargeted when it has no target, or when its target is destroyed or no
            // longer neutral or enemy, for example after being captured.
            if (group.getTarget() == null || !hostile(group.getTarget().getUnit())) {
                Unit leader = group.getLeader();
                Unit best = null;
                float nearest = Float.MAX_VALUE;
                for (int i = 0; i < targets.size(); i++) {
                    // neutral ones first
                    Unit unit = targets.get(i);
                    // Owned targets get 1000 added to their distance, so a reachable neutral
                    // target wins unless it is more than 1000 farther away: a neutral at distance
                    // 30 beats an enemy at 5, which counts as 1005.
                    float distance = leader.getPosition().distance(unit.getPosition()) + (unit.getOwner() != null ? 1000 : 0);
                    if (distance < nearest && !targeted(groups, unit) && memory.canReach(leader, unit)) {
                        best = unit;
                        nearest = distance;
                    }
                }
                // Finding no candidate clears the target, which sets the group back to waiting for
                // orders.
                group.setTarget(best != null ? new Position(best.getPosition().getX(), best.getPosition().getY(), best) : null);
            }
        }
        // The intent carries the first group's target, or none when there are no groups.
        c.getIntent().setTarget(groups.isEmpty() ? null : groups.get(0).getTarget());

        // capturers, those in production included
        int count = targets.size() > 0 ? 0 : CAPTURERS;
        UnitList units = memory.getMobileUnitsOwned();
        for (int i = 0; i < units.size(); i++) {
            if (units.get(i).getType().isCapturer()) {
                count++;
            }
        }
        if (count < CAPTURERS) {
            c.enterBuild(true);
        }
    }

    /**
     * Attack: free armed units gather in a waiting group of their mobility; a group of a few units goes for the
     * reachable enemy nearest the most hostile spot, else the nearest enemy fixed unit. Builds armed units.
     */
    private void attack(PlanController c) {
        GroupList groups = c.getIntent().getGroups();
        UnitList free = memory.unassignedUnits();
        for (int i = 0; i < free.size(); i++) {
            Unit unit = free.get(i);
            // Capturers and unarmed units are left out of the attack plan.
            if (!unit.getType().isCapturer() && unit.getType().isArmed()) {
                Group group = null;
                for (int g = 0; g < groups.size(); g++) {
                    // The scan keeps the last match, so an armed unit joins the last untargeted
                    // group whose leader has the same mobility, or else starts a new group.
                    if (groups.get(g).getTarget() == null && groups.get(g).getLeader().getType().getMobility() == unit.getType().getMobility()) {
                        group = groups.get(g);
                    }
                }
                if (group == null) {
                    groups.add(group(unit));
                } else {
                    memory.assignUnits(group.getUnits(), unit);
                }
                // Restarts the scan, since assigning the unit changes the free list.
                i = -1;
            }
        }

        Location spot = memory.getHostiles().getMaximum();
        UnitList enemies = memory.getUnitsEnemy();
        for (int g = 0; g < groups.size(); g++) {
            Group group = groups.get(g);
            // The ternary binds looser than ||, so the || belongs to the second branch. A group
            // with no target starts only once it holds WAVE units. A targeted group is retargeted
            // when its target is gone, no longer hostile or neutral, because neutrals are left to
            // capture.
            if (group.getTarget() == null ? group.getUnits().size() >= WAVE : !hostile(group.getTarget().getUnit())
                    || group.getTarget().getUnit().getOwner() == null) {
                Unit leader = group.getLeader();
                // Distances are measured from the chart's strongest spot if there is one, else
                // from the leader. Without a spot, only fixed enemies qualify.
                Location from = spot != null ? spot : leader.getPosition();
                Unit best = null;
                for (int i = 0; i < enemies.size(); i++) {
                    Unit unit = enemies.get(i);
                    // Keeps the reachable candidate closest to from. For example, with no spot,
                    // fixed enemies at distances 8 and 20 from the leader give the one at 8.
                    if ((spot != null || unit.isFixed()) && memory.canReach(leader, unit)
                            && (best == null || from.distance(unit.getPosition()) < from.distance(best.getPosition()))) {
                        best = unit;
                    }
                }
                group.setTarget(best != null ? new Position(best.getPosition().getX(), best.getPosition().getY(), best) : null);
            }
        }
        // The intent takes the spot whenever there is one, even if no group is heading there.
        c.getIntent().setTarget(spot != null || groups.isEmpty() ? spot : groups.get(0).getTarget());
        // An armed build is tried every step, limited only by the checks in enterBuild.
        c.enterBuild(false);
    }

    /**
     * Returns a new group led by the unit, with the unit and all units tied to it.
     */
    private Group group(Unit unit) {
        Group group = new Group();
        group.setLeader(unit);
        memory.assignUnits(group.getUnits(), unit);
        return group;
    }

    /**
     * True if the unit is still there and neutral or an enemy.
     */
    private boolean hostile(Unit unit) {
        // False for destroyed units and for owners that are not enemies of this player; true for
        // units with no owner.
        return !unit.isDestroyed() && (unit.getOwner() == null || unit.getOwner().isEnemy(memory.getPlayer()));
    }

    /**
     * True if a group already goes for the unit.
     */
    private static boolean targeted(GroupList groups, Unit unit) {
        for (int i = 0; i < groups.size(); i++) {
            // Compares unit identity, so two targets on the same tile stay distinct.
            if (groups.get(i).getTarget() != null && groups.get(i).getTarget().getUnit() == unit) {
                return true;
            }
        }
        return false;
    }
}
