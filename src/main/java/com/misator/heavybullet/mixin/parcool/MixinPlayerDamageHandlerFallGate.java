package com.misator.heavybullet.mixin.parcool;

import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingFallEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Prevent ParCool breakfall/roll system from 'catching' fall damage when a
 * landing is under the minimum required height. This MIXIN cancels ParCool's
 * {@code PlayerDamageHandler.onFall(LivingFallEvent)} at HEAD for server players unless
 * the fall distance is at/above the configured threshold.
 */
@Pseudo
@Mixin(targets = "com.alrex.parcool.common.handlers.PlayerDamageHandler", remap = false)
public abstract class MixinPlayerDamageHandlerFallGate {
    @Inject(method = "onFall(Lnet/minecraftforge/event/entity/living/LivingFallEvent;)V", at = @At("HEAD"), cancellable = true, remap = false)
    private static void heavybullet_blockBreakfallBelowThreshold(LivingFallEvent event, CallbackInfo ci) {
        if (event == null) return;
        // Only server players are gated. Client-side and non-player events reach ParCool's handler
        // unchanged.
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        float distance = event.getDistance();
        double minBlocks;
        // If the config cannot be read, the threshold falls back to 5.0 blocks.
        try { minBlocks = ModConfigHandler.COMMON.parcoolMinRollFallBlocks.get(); } catch (Throwable t) { minBlocks = 5.0d; }
        // Cancelling at HEAD skips ParCool's handler entirely. With the default 5.0, a fall of 4.9
        // is cancelled and a fall of 5.0 runs.
        if (distance < (float) minBlocks) {
            ci.cancel();
        }
    }
}
