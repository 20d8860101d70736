package com.misator.heavybullet.mixin.parcool;

import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Rescales ParCool's ChargeJump vertical boost. The mixin modifies the vector passed to
 * {@code Player.m_20256_} inside {@code ChargeJump.onJump}, using the configured COMMON value
 * {@code parcoolChargeJumpMaxVerticalBoost} (fallback 0.16).
 */
@Mixin(targets = "com.alrex.parcool.common.action.impl.ChargeJump", remap = false)
public abstract class ChargeJumpMixin {
    /**
     * Intercept the velocity vector applied to the player and rescale its Y component.
     */
    @ModifyArg(
            method = "onJump",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;m_20256_(Lnet/minecraft/world/phys/Vec3;)V"
            ),
            index = 0
    )
    private Vec3 heavybullet_adjustChargeJumpVec(Vec3 originalVec) {
        // A null vector is passed through as null.
        if (originalVec == null) return null;
        // Read configured maximum vertical boost (COMMON config)
        double configuredMax = 0.16;
        try {
            configuredMax = ModConfigHandler.COMMON.parcoolChargeJumpMaxVerticalBoost.get();
            // A zero or negative setting becomes 0.01, so a positive original Y always stays
            // positive after scaling.
            if (configuredMax <= 0.0) configuredMax = 0.01;
        } catch (Throwable ignored) {
            // keep default
        }
        // Only Y is rescaled; X and Z are copied unchanged into the new vector.
        double originalY = originalVec.f_82480_;
        // If original Y isn't upward, leave vector unchanged
        if (originalY <= 0.0) return originalVec;
        // Preserve strength relative to the default boost (0.16):
        // newY = configuredMax * (originalY / defaultOriginal).
        final double defaultOriginal = 0.16;
        // Example: originalY 0.32 gives power 2. With configuredMax 0.2, newY is 0.4.
        double power = originalY / defaultOriginal;
        double newY = configuredMax * power;
        return new Vec3(originalVec.f_82479_, newY, originalVec.f_82481_);
    }
}
