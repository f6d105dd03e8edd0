/*
 * Drives the AI through update, which issues orders through a DirectorLocal for its player, and
 * then inspects unit modes, targets and the groups kept in the AI's memory. world() builds a small
 * map that MemoryTest also uses. The skirmish test instead reads a map from the config folder,
 * interleaves AI updates with WorldUpdater ticks and counts events through a WorldListener.
 */
package com.torteno.core.control.ai;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.torteno.core.control.ai.stat.impl.Group;
import com.torteno.core.control.io.DirectorLocal;
import com.torteno.core.model.World;
import com.torteno.core.model.WorldListener;
import com.torteno.core.model.WorldUpdater;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.element.UnitTypeList;
import com.torteno.core.model.player.Detection;
import com.torteno.core.model.player.Nation;
import com.torteno.core.model.player.NationList;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.PlayerList;
import com.torteno.core.model.player.PlayerType;
import com.torteno.core.model.setup.Setup;
import com.torteno.core.model.terrain.Position;
import com.torteno.core.model.terrain.Terrain;
import com.torteno.core.transfer.WorldIO;

class AITest {

    /**
     * A 16 x 16 ground map: the AI player 0 has a base at (2, 2) and a tank at (6, 6), player 1 a tank at (12, 12);
     * a neutral base stands at (10, 2).
     */
    static World world() {
        UnitTypeList types = new UnitTypeList();
        // Each spec is a type name followed by words. A word such as speed=1 gives key speed and
        // value 1. A word without an equals sign, such as fixed, maps to itself as both key and
        // value, because neither regex changes it.
        String[] specs = { "base fixed capacity=4 hosts=GROUND", "tank speed=1 range=3 damage=50 projectile=BULLETS cost=100 strength=500",
                "truck capturer speed=1 cost=50", "carrier speed=1 capacity=2 hosts=GROUND" };
        for (int i = 0; i < specs.length; i++) {
            HashMap<String, String> values = new HashMap<String, String>();
            String[] words = specs[i].split(" ");
            for (int k = 1; k < words.length; k++) {
                values.put(words[k].replaceAll("=.*", ""), words[k].replaceAll(".*=", ""));
            }
            types.add(new UnitType(words[0], values));
        }
        // subList(1, 3) holds the tank and the truck, so the base can produce both, and the
        // truck's builder is set to the base.
        types.get(0).getProductionCapabilities().addAll(types.subList(1, 3));
        types.get(2).setBuilder(types.get(0));
        Terrain terrain = new Terrain(16, 16);
        // The loop marks all 17 by 17 ground nodes, one more than the tile count in each
        // direction, so the whole map is ground.
        for (int i = 0; i < 17 * 17; i++) {
            terrain.setGroundNode(i % 17, i / 17, true);
        }
        NationList nations = new NationList();
        PlayerList players = new PlayerList();
        for (int i = 0; i < 2; i++) {
            nations.add(new Nation(i, "N" + i, "n" + i));
            Detection detection = new Detection(16, 16);
            detection.setExplored(true);
            detection.setVisible(true);
            players.add(Player.create(i, nations.get(i), null, 1000, 0, false, false, types, detection));
            // Player 0 is the AI and player 1 is human; all the tests below rely on this split.
            players.get(i).setType(i == 0 ? PlayerType.AI_NORMAL : PlayerType.HUMAN);
        }
        World world = new World(new Setup(nations, types), terrain, players);
        add(world, types.get(0), players.get(0), 2, 2, null);
        add(world, types.get(1), players.get(0), 6, 6, null);
        add(world, types.get(1), players.get(1), 12, 12, null);
        // The null owner makes this base neutral. MemoryTest counts it among the fixed
        // enemy-or-neutral units but not among the fixed enemy units.
        add(world, types.get(0), null, 10, 2, null);
        return world;
    }

    /** Adds a unit at the tile, aboard the host if not null. */
    static Unit add(World world, UnitType type, Player owner, int x, int y, Unit host) {
        // The position is the tile centre, x + 0.5 and y + 0.5. With a host, the unit joins the
        // host's hosted list before it is added to the world.
        Unit unit = new Unit(world.nextId(), type, owner, new Position(x + 0.5f, y + 0.5f, host));
        if (host != null) {
            host.getHostedUnits().add(unit);
        }
        world.addUnit(unit);
        return unit;
    }

    @Test
    void skirmish() {
        World world = WorldIO.readWorld("config/maps/skirmish.txt");
        PlayerList players = world.getPlayers();
        // The array size assumes the skirmish map has exactly one human player.
        AI[] ais = new AI[players.size() - 1];
        for (int i = 0, k = 0; i < players.size(); i++) {
            if (players.get(i).getType() != PlayerType.HUMAN) {
                ais[k++] = new AI(new DirectorLocal(world, players.get(i)));
            }
        }
        // Neutral units are recorded before play so that a capture can be detected afterwards as
        // an owner change.
        UnitList neutral = new UnitList(16);
        for (int i = 0; i < world.getUnits().size(); i++) {
            if (world.getUnits().get(i).getOwner() == null) {
                neutral.add(world.getUnits().get(i));
            }
        }
        final int first = world.nextId();
        // counts holds units constructed, attacks by a non-human player on an enemy-owned unit,
        // and recorded neutral units now owned by a non-human player.
        final int[] counts = new int[3];
        WorldListener listener = new WorldListener() {
            public void handleUnitConstructed(Unit unit) {
                counts[0]++;
            }

            public void handleUnitAttacked(Unit unit, Player attacker) {
                if (attacker != null && attacker.getType() != PlayerType.HUMAN && unit.getOwner() != null && attacker.isEnemy(unit.getOwner())) {
                    counts[1]++;
                }
            }

            public void handlePlayerEliminated(Player player) {
            }

            public void handleUnitCaptured(Unit unit) {
            }

            public void handleUnitDestroyed(Unit unit, Player attacker, Player previousOwner) {
            }

            public void handleProjectile(Unit unit) {
            }

            public void handleFlagTaken(Player player) {
            }

            public void handleFlagLost(Player player) {
            }

            public void handleIncome() {
            }
        };
        // four minutes at 30 ticks a second, one AI each third tick in turn
        for (int tick = 0; tick < 30 * 240; tick++) {
            if (tick % 3 == 0) {
                // tick / 3 % ais.length rotates through the AIs; with two AIs, ticks 0, 3 and 6
                // update AI 0, 1 and 0.
                ais[tick / 3 % ais.length].update();
            }
            WorldUpdater.update(world, listener, 1 / 30f);
        }
        for (int i = 0; i < neutral.size(); i++) {
            // Only captures by a non-human player count; a unit that is still neutral or was taken
            // by the human is skipped.
            if (neutral.get(i).getOwner() != null && neutral.get(i).getOwner().getType() != PlayerType.HUMAN) {
                counts[2]++;
            }
        }
        // The message shows all three counts, so a failure tells which of building, attacking or
        // capturing never happened.
        assertTrue(counts[0] > 0 && counts[1] > 0 && counts[2] > 0, "built, attacked, captured: " + counts[0] + " " + counts[1] + " " + counts[2]);
    }

    @Test
    void repairSendsEveryWeakUnit() {
        World world = world();
        AI ai = new AI(new DirectorLocal(world, world.getPlayers().get(0)));
        // Three of player 0's tanks stand side by side: the one from world() at (6, 6) and new
        // ones at (7, 6) and (6, 7).
        Unit[] tanks = { world.getUnits().get(1), add(world, world.getUnits().get(1).getType(), world.getPlayers().get(0), 7, 6, null),
                add(world, world.getUnits().get(1).getType(), world.getPlayers().get(0), 6, 7, null) };
        ai.update();
        for (int i = 0; i < tanks.length; i++) {
            assertNotNull(ai.getMemory().getIntents().getGroup(tanks[i]));
            // Strength drops from the type's 500 to 100 before the second update, which then has
            // to send every tank to repair.
            tanks[i].setStrength(100);
        }
        ai.update();
        for (int i = 0; i < tanks.length; i++) {
            assertEquals(Unit.Mode.REPAIR, tanks[i].getMode());
            // The repair target is the player's own base, the first unit world() adds.
            assertSame(world.getUnits().get(0), tanks[i].getTarget().getUnit());
        }
    }

    @Test
    void tree() {
        World world = world();
        DirectorLocal director = new DirectorLocal(world, world.getPlayers().get(0));
        AI ai = new AI(director);
        Unit tank = world.getUnits().get(1), enemy = world.getUnits().get(2);
        // The group is put straight into intent 1 of the memory, so the AI heads the tank for the
        // enemy without forming groups itself.
        Group group = new Group();
        group.getUnits().add(tank);
        group.setTarget(new Position(12.5f, 12.5f, enemy));
        ai.getMemory().getIntents().get(1).getGroups().add(group);

        // not weak: the repair condition fails, the selector takes the move branch
        ai.update();
        assertSame(enemy, tank.getTarget().getUnit());
        // weak and repairing already: the selector takes the first branch, whose option succeeds without an order
        tank.setStrength(100);
        director.enterRepair(tank);
        // The target is held by reference, so assertSame proves the next update issued no new
        // order.
        Position target = tank.getTarget();
        ai.update();
        assertSame(target, tank.getTarget());
        // the running sequence is kept and runs its second child only, which fails once the order is dropped
        director.enterStop(tank);
        ai.update();
        assertEquals(Unit.Mode.MANUAL, tank.getMode());
        // after the failure the sequence starts over: the option orders the repair
        ai.update();
        assertEquals(Unit.Mode.REPAIR, tank.getMode());
    }
}
