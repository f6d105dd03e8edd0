/*
 * Builds a Memory from a DirectorLocal for the AI player of AITest.world() and checks its counts
 * of fixed and mobile units by owner. It then checks how assignUnits moves a unit, together with
 * the units linked to it, from the unassigned list into a given list.
 */
package com.torteno.core.control.ai;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.torteno.core.control.ai.stat.impl.Memory;
import com.torteno.core.control.io.DirectorLocal;
import com.torteno.core.model.World;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitTypeList;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.terrain.Position;

class MemoryTest {

    @Test
    void gettersAndAssignUnits() {
        World world = AITest.world();
        Player player = world.getPlayers().get(0);
        Memory memory = Memory.create(new DirectorLocal(world, player));
        // These counts follow world(): one own base, one neutral base, one enemy tank, and two own
        // units in all.
        assertEquals(1, memory.getFixedUnitsOwned().size());
        assertEquals(0, memory.getFixedUnitsEnemy().size());
        assertEquals(1, memory.getFixedUnitsEnemyOrNeutral().size());
        assertEquals(1, memory.getMobileUnitsEnemy().size());
        assertEquals(2, memory.getUnitsOwned().size());
        assertTrue(memory.hasFixedCaptureCapability());

        // a carrier with a passenger, a tank in another carrier bound for the first, a loose tank
        UnitTypeList types = world.getSetup().getUnitTypeDump();
        Unit host = AITest.add(world, types.find("carrier"), player, 4, 8, null), other = AITest.add(world, types.find("carrier"), player, 8, 8, null);
        Unit passenger = AITest.add(world, types.find("tank"), player, 4, 8, host), bound = AITest.add(world, types.find("tank"), player, 8, 8, other);
        // bound's target refers to host, which links bound, and through it its carrier other, to
        // host.
        bound.setTarget(new Position(4.5f, 8.5f, host));
        Unit loose = world.getUnits().get(1);
        // free is the memory's own unassigned list; the size check below shows that assignUnits
        // removes the units it moves from it.
        UnitList free = memory.unassignedUnits(), list = new UnitList(4);
        free.add(host);
        free.add(bound);
        free.add(other);
        free.add(passenger);
        free.add(loose);
        // bound brings its carrier, two removed at i = 0: every connected unit is moved, none is skipped
        assertEquals(4, memory.assignUnits(list, host));
        assertTrue(list.contains(passenger) && list.contains(bound) && list.contains(other));
        assertEquals(1, free.size());
        assertSame(loose, free.get(0));
    }
}
