/*
 * Registered on the default Forge bus, this handler cancels each ItemEntity joining a level while
 * RelocationDropsGuard is active. Other entity types always pass through.
 */
package com.misator.heavybullet.util;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber
public final class RelocationDropsInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(RelocationDropsInterceptor.class);

    private RelocationDropsInterceptor() {}

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent e) {
        // The guard flag is thread-local, so only item entities added on the thread that opened
        // the guard are cancelled.
        if (!RelocationDropsGuard.isActive()) return;
        if (!(e.getEntity() instanceof ItemEntity)) return;
        e.setCanceled(true);
    }
}
