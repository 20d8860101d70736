/*
 * Checks how back-slot render mappings reach the client-side BackWeaponRenderConfig cache.
 * Changing the config alone does not touch the cache. The config snapshot sent at login replaces
 * the cached mappings. A Reloading event on the mod bus clears the cache so it rebuilds from the
 * current mappings.
 */
package com.misator.heavybullet.config.sync;

import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.backslot.BackWeaponRenderConfig;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ConfigSyncLoginTest {
    private static final ResourceLocation M9 = new ResourceLocation("pointblank", "m9");
    private static final ResourceLocation AK = new ResourceLocation("pointblank", "ak47");

    @Test
    void loginSnapshotReachesTheClientAndReloadClearsTheBackSlotCache() throws Exception {
        StandInHost host = TestHost.start(Dist.CLIENT);
        // Before any login the cache already holds a mapping for the m9.
        assertNotNull(BackWeaponRenderConfig.get(M9));

        ModConfigHandler.COMMON.backSlotRenderMappings.set(List.of("pointblank:ak47|context=FIXED;scale=0.5"));
        // Setting the config by itself does not update the cache.
        assertNull(BackWeaponRenderConfig.get(AK));
        host.login("Alex");
        assertEquals(BackWeaponRenderConfig.Context.FIXED, BackWeaponRenderConfig.get(AK).context);
        assertEquals(0.5f, BackWeaponRenderConfig.get(AK).scale);
        // After login, m9 has no mapping, so the snapshot replaced the earlier mappings rather
        // than merging with them.
        assertNull(BackWeaponRenderConfig.get(M9));

        ModConfigHandler.COMMON.backSlotRenderMappings.set(List.of("pointblank:m9|offset=1,2,3"));
        host.modBus.post(new ModConfigEvent.Reloading());
        // The offset "1,2,3" is read as x, y, z, so offY is 2.0. The ak47 entry is gone after the
        // reload.
        assertEquals(2.0, BackWeaponRenderConfig.get(M9).offY);
        assertNull(BackWeaponRenderConfig.get(AK));
    }
}
