/*
 * Tests how the ship registry maps an owner's numbered slots to ship ids, owners and registered
 * names, and how name clashes are checked. It binds slots for one owner and checks lookups in both
 * directions. It then writes a ship id straight into the owner's dockyard data, showing that the
 * id stored in the ship tag takes precedence over the binding and remains after unbinding.
 */
package com.misator.heavybullet.shipregistry;

import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.backpack.dockyard.DockyardSavedData;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShipRegistryServiceTest {
    @Test
    void slotsResolveShipIdsOwnersAndNamesWithTheShipTagBeforeTheBinding() throws Exception {
        ServerLevel level = TestHost.start(Dist.DEDICATED_SERVER).server.m_129880_(Level.f_46428_);
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        ShipRegistryService.bindSlotToShipId(level, a, 0, 7L);
        // Slot 2 is bound to id 9 but given no meta, and it resolves to 0 with no owner for 9,
        // while slot 0, which has meta, resolves to 7.
        ShipRegistryService.bindSlotToShipId(level, a, 2, 9L);
        ShipRegistryService.setSlotMeta(level, a, 0, "hull", "heavybullet:ships/hull", "Flagship");
        // A second meta call on slot 0 with null template and name values leaves the registered
        // name Flagship in place.
        ShipRegistryService.setSlotMeta(level, a, 0, "hull2", null, null);
        assertEquals(7L, ShipRegistryService.resolveShipIdForSlot(level, a, 0));
        assertEquals(0L, ShipRegistryService.resolveShipIdForSlot(level, a, 2));
        assertEquals(a, ShipRegistryService.resolveOwnerByShipId(level, 7L));
        assertNull(ShipRegistryService.resolveOwnerByShipId(level, 9L));
        assertEquals("Flagship", ShipRegistryService.resolveRegisteredNameByShipId(level, 7L));
        assertTrue(ShipRegistryService.isShipIdOwnedByOther(level, 7L, b));
        assertFalse(ShipRegistryService.isShipIdOwnedByOther(level, 7L, a));

        // Name checks ignore case and count a clash with any other slot, even slot 1 of the same
        // owner, but not with the slot being named. Set Ship Name is not reported as taken for
        // owner a, even though slot 1 of owner b holds it.
        assertTrue(ShipRegistryService.isNameTaken(level, b, 0, "FLAGSHIP"));
        assertTrue(ShipRegistryService.isNameTaken(level, a, 1, "flagship"));
        assertFalse(ShipRegistryService.isNameTaken(level, a, 0, "flagship"));
        ShipRegistryService.setSlotMeta(level, b, 1, "", "", "Set Ship Name");
        assertFalse(ShipRegistryService.isNameTaken(level, a, 0, "SET SHIP NAME"));

        // A vs_ship_id of 8 in the ship0 tag of the dockyard data overrides the bound 7 for slot
        // 0. Unbinding removes only the binding: slot 0 still resolves to 8, while id 7 no longer
        // has an owner.
        CompoundTag d = DockyardSavedData.get(level).getDockyardData(a);
        CompoundTag ship = new CompoundTag();
        ship.m_128356_("vs_ship_id", 8L);
        d.m_128365_("ship0", ship);
        DockyardSavedData.get(level).setDockyardData(a, d);
        assertEquals(8L, ShipRegistryService.resolveShipIdForSlot(level, a, 0));
        ShipRegistryService.unbindSlot(level, a, 0);
        assertEquals(8L, ShipRegistryService.resolveShipIdForSlot(level, a, 0));
        assertNull(ShipRegistryService.resolveOwnerByShipId(level, 7L));
    }
}
