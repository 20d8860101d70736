/*
 * Checks that a periodic ship scan on a dedicated server deletes ships above a limit and archives
 * the bound ones first. Three ships are assembled from rotor blocks, and only the third is bound
 * to a registry slot. The second and third are then teleported to the logged-in player Sky. The
 * unmoved ship is the control: it must survive the scan, while the other two must disappear.
 */
package com.misator.heavybullet.shipwatch;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.backpack.dockyard.VModSchematicJavaHelper;
import com.misator.heavybullet.shiparchive.ShipArchiveService;
import com.misator.heavybullet.shipregistry.ShipRegistryService;

import g_mungus.vlib.api.VLibGameUtils;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;

import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.internal.ships.VsiQueryableShipData;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShipWatchTest {
    @Test
    void theWatchArchivesAndDeletesShipsAboveTheLimitAtEachScan() throws Exception {
        StandInHost host = TestHost.start(Dist.DEDICATED_SERVER);
        ServerLevel level = host.server.m_129880_(Level.f_46428_);
        VsiQueryableShipData<ServerShip> ships = ((IShipObjectWorldServerProvider) level).getShipObjectWorld().getAllShips();
        ServerShip[] made = new ServerShip[3];
        // The rotors sit 20 blocks apart along x (0, 20, 40), so each assembleByConnectivity call
        // takes only its own block, and join() waits for that ship.
        for (int i = 0; i < 3; i++) {
            level.m_7731_(new BlockPos(i * 20, 100, 0), ModBlocks.SHIP_REPAIRER_ROTOR.get().m_49966_(), 3);
            made[i] = (ServerShip) VLibGameUtils.INSTANCE.assembleByConnectivity(level, new BlockPos(i * 20, 100, 0)).join();
        }
        // Only made[2] gets a binding, with a random owner UUID and slot 0. The final assertion
        // expects an archive named after this ship's id.
        ShipRegistryService.bindSlotToShipId(level, UUID.randomUUID(), 0, made[2].getId());
        ServerPlayer sky = host.login("Sky");
        sky.m_6034_(0, 1200, 0);
        VModSchematicJavaHelper.teleportShipToPlayer(level, made[1].getId(), sky);
        VModSchematicJavaHelper.teleportShipToPlayer(level, made[2].getId(), sky);

        // After 199 ticks all three ships must still exist. The next single tick is the 200th,
        // where the scan has to act.
        host.tick(199);
        assertEquals(3, ships.getIdToShipData().size());
        host.tick();
        // made[0] was never teleported to the player and stays. made[1] and made[2] are gone after
        // the scan.
        assertTrue(ships.contains(made[0].getId()));
        assertFalse(ships.contains(made[1].getId()));
        assertFalse(ships.contains(made[2].getId()));
        assertTrue(ShipArchiveService.listArchives(level).stream().anyMatch(n -> n.startsWith("shipwatch_" + made[2].getId() + "_")));
    }
}
