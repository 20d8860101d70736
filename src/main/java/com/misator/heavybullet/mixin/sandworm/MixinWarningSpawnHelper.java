/*
 * Cancels sandworm spawns when a WormChainEntity already exists near the spawn point. Both spawn
 * paths are hooked at their head. Each one skips null input and levels with f_46443_ set, reads
 * the enable flag and radius from config, and scans a cube around the point. The player path
 * cancels the spawn outright, while the thumper path makes the call return null instead of a worm.
 */
package com.misator.heavybullet.mixin.sandworm;

import com.misator.heavybullet.config.ModConfigHandler;

import net.jelly.sandworm_mod.entity.IK.worm.WormChainEntity;
import net.jelly.sandworm_mod.helper.WarningSpawnHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Дополнительная защита от дублей червей поблизости.
 *
 * Этот shim отменяет спавн, если поблизости уже есть {@link WormChainEntity}
 * в радиусе, заданном в конфиге (300 блоков, если конфиг недоступен).
 */
@Mixin(value = WarningSpawnHelper.class, remap = false)
public abstract class MixinWarningSpawnHelper {

    @Inject(method = "spawnWorm(Lnet/minecraft/world/entity/player/Player;)V", at = @At("HEAD"), cancellable = true)
    private static void heavybullet$preventDuplicateWormNearPlayer(Player player, CallbackInfo ci) {
        if (player == null) return;
        Level level = player.m_9236_();
        if (level == null || level.f_46443_) return;

        if (!isExclusionEnabled()) return;
        int radius = getExclusionRadius();
        // A radius of 0 turns the check off even when exclusion is enabled; negative config values
        // are clamped to 0 below.
        if (radius <= 0) return;

        if (hasWormNearby(level, player.m_20182_(), radius)) {
            ci.cancel();
        }
    }

    @Inject(
            method = "spawnWormThumper(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)Lnet/jelly/sandworm_mod/entity/IK/worm/WormChainEntity;",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void heavybullet$preventDuplicateWormThumper(Level level, BlockPos bPos, CallbackInfoReturnable<WormChainEntity> cir) {
        if (level == null || level.f_46443_ || bPos == null) return;

        if (!isExclusionEnabled()) return;
        int radius = getExclusionRadius();
        if (radius <= 0) return;

        if (hasWormNearby(level, Vec3.m_82512_(bPos), radius)) {
            // When the spawn is blocked, callers of spawnWormThumper receive null instead of a
            // worm.
            cir.setReturnValue(null);
            cir.cancel();
        }
    }

    /**
     * The two fallbacks differ: a null COMMON disables exclusion, but a config read that throws
     * leaves it enabled.
     */
    private static boolean isExclusionEnabled() {
        try {
            return ModConfigHandler.COMMON != null
                    && ModConfigHandler.COMMON.sandwormSpawnExclusionEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Returns 300 when COMMON is null or the read throws.
     */
    private static int getExclusionRadius() {
        try {
            if (ModConfigHandler.COMMON == null) {
                return 300;
            }
            return Math.max(0, ModConfigHandler.COMMON.sandwormSpawnExclusionRadius.get());
        } catch (Throwable ignored) {
            return 300;
        }
    }

    private static boolean hasWormNearby(Level level, Vec3 center, int radius) {
        try {
            if (level == null || center == null) return false;
            double r = radius;
            // The search area is a cube of side 2r, not a sphere, so its corners reach about
            // 1.73r; for example, radius 300 covers 600 blocks on each axis.
            AABB box = new AABB(
                    center.f_82479_ - r, center.f_82480_ - r, center.f_82481_ - r,
                    center.f_82479_ + r, center.f_82480_ + r, center.f_82481_ + r
            );
            // Any exception during the scan counts as no worm, so the spawn goes ahead.
            return !level.m_45976_(WormChainEntity.class, box).isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
