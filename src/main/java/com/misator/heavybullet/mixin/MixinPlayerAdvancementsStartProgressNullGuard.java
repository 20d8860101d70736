/*
 * Cancels the hooked PlayerAdvancements method whenever its Advancement argument is null, so the
 * method body never sees a null advancement; calls with a non-null advancement run untouched. A
 * static flag limits logging to one message, shared across all PlayerAdvancements instances for
 * the life of the process.
 */
package com.misator.heavybullet.mixin;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.PlayerAdvancements;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Crash guard: PlayerAdvancements.startProgress called with a null Advancement is cancelled
 * instead of being processed. Only the first occurrence is logged.
 */
@Mixin(PlayerAdvancements.class)
public class MixinPlayerAdvancementsStartProgressNullGuard {

    private static final Logger logger = LoggerFactory.getLogger("HeavyBullet/AdvancementGuard");

    @Unique
    private static boolean heavybullet$loggedNullAdvancementOnce = false;

    @Inject(method = "m_135985_", at = @At("HEAD"), cancellable = true)
    private void heavybullet$startProgress_nullAdvancementGuard(Advancement advancement, AdvancementProgress progress, CallbackInfo ci) {
        if (advancement != null) {
            return;
        }

        // The flag is set before logging, so later null calls skip straight to the cancel.
        if (!heavybullet$loggedNullAdvancementOnce) {
            heavybullet$loggedNullAdvancementOnce = true;
            logger.info(
                "Prevented crash: PlayerAdvancements.startProgress called with null Advancement (another mod likely removed advancements). Further occurrences will be suppressed."
            );
        }

        // Every null call is cancelled here, whether or not it was logged, returning before any of
        // the method body runs.
        ci.cancel();
    }
}
