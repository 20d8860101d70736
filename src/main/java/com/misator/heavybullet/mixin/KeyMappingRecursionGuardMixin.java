/*
 * Guards a KeyMapping method against re-entry on the same thread: the head hook sets a per-thread
 * flag and the return hook clears it. A nested call made while the flag is set returns the raw key
 * state from KeyMappingAccessor instead of running the body.
 */
package com.misator.heavybullet.mixin;

import com.misator.heavybullet.mixin.accessor.KeyMappingAccessor;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Recursion guard for KeyMapping.isDown().
 *
 * This mixin prevents re-entrancy inside KeyMapping.isDown() on the same thread.
 */
@Mixin(value = KeyMapping.class, remap = true)
public abstract class KeyMappingRecursionGuardMixin {

    /**
     * One flag per thread, FALSE until a call sets it.
     */
    @Unique
    private static final ThreadLocal<Boolean> heavybullet$inIsDown = ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Inject(method = "m_90857_", at = @At("HEAD"), cancellable = true)
    private void heavybullet$isDown_guardHead(CallbackInfoReturnable<Boolean> cir) {
        if (Boolean.TRUE.equals(heavybullet$inIsDown.get())) {
            // re-entrancy: bail out by returning the raw key state
            boolean raw = ((KeyMappingAccessor) (Object) this).heavybullet$isDownRaw();
            cir.setReturnValue(raw);
            return;
        }
        // A cancelled nested call skips the return hook, so only the outermost call clears this
        // flag.
        heavybullet$inIsDown.set(Boolean.TRUE);
    }

    @Inject(method = "m_90857_", at = @At("RETURN"))
    private void heavybullet$isDown_guardReturn(CallbackInfoReturnable<Boolean> cir) {
        heavybullet$inIsDown.set(Boolean.FALSE);
    }
}
