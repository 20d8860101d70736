/*
 * Breaks a block hit by a PointBlank projectile when that block's id appears in the configured
 * breakable list. On each BlockHitEvent in a server level it reads the block state at the hit
 * position, builds a "namespace:path" string from the block's registry key and compares it with
 * each config entry after trimming and lowercasing. On a match it puts Blocks.f_50016_'s default
 * state at that position and cancels the event. A missing part of the event, an unreadable id or
 * an empty config list ends handling without changing anything.
 */
package com.misator.heavybullet.pointblank;

import com.vicmatskiv.pointblank.event.BlockHitEvent;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler will break blocks, which are listed in the breakable blocks config
 */
@Mod.EventBusSubscriber
public final class PBBlockBreakHandler {
    /**
     * Used only to report a failed block replacement.
     */
    private static final Logger logger = LoggerFactory.getLogger(PBBlockBreakHandler.class);

    private PBBlockBreakHandler() {}

    @SubscribeEvent
    public static void onPointBlankBlockHit(BlockHitEvent event) {
        if (event == null || event.getBlockHitResult() == null || event.getPlayer() == null) return;
        // The pattern binds the ServerLevel used for the block read and the block write below;
        // client-side hits are ignored.
        if (!(event.getPlayer().m_9236_() instanceof ServerLevel level)) return;

        BlockPos pos = event.getBlockHitResult().m_82425_();
        if (pos == null) return;

        BlockState state = level.m_8055_(pos);
        ResourceLocation blockId;
        try {
            // If any call in this chain throws, the hit is left alone rather than guessed at.
            blockId = state.m_60734_().m_204297_().m_205785_().m_135782_();
        } catch (Throwable t) {
            // fail-safe: we can't get the block id, let just skip
            return;
        }
        if (blockId == null) return;

        // check block id in config
        List<? extends String> breakable;
        try {
            // A config read that throws is treated as an empty list, which turns breaking off for
            // this hit.
            breakable = ModConfigHandler.COMMON.pbBulletBreakableBlocks.get();
        } catch (Throwable t) {
            breakable = Collections.emptyList();
        }
        if (breakable == null || breakable.isEmpty()) return;

        // Only the config entries are normalised, not this id, so the entry " Minecraft:Oak_Log "
        // becomes "minecraft:oak_log" and matches.
        String target = blockId.m_135827_() + ":" + blockId.m_135815_(); // e.g. minecraft:oak_log
        boolean match = false;
        for (String s : breakable) {
            if (s == null || s.isBlank()) continue;
            String ss = s.trim().toLowerCase(Locale.ROOT);
            if (target.equals(ss)) {
                match = true;
                break;
            }
        }
        if (!match) return;

        // break the block
        try {
            // set air block
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            
            // The event is cancelled only after the block write returns without throwing; if the
            // write fails, the event stays uncancelled.
            event.setCanceled(true);
        } catch (Throwable t) {
            logger.info("[HeavyBullet] PBBlockBreakHandler: failed to break block {} at {}: {}",
                target, pos, t.toString());
        }
    }
}
