/*
 * Wraps the Runnable that setBackpack hands to IBackpackWrapper.setContentsChangeHandler, so each
 * contents change first runs the backpack's own handler and then clears DockyardBuildWaitTracker
 * entries at the block's position. With require = 0, a missing call site makes the injection a
 * no-op and the handler stays unwrapped.
 */
package com.misator.heavybullet.mixin.sophisticatedbackpacks;

import com.misator.heavybullet.backpack.dockyard.DockyardBuildWaitTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Clears Dockyard build wait markers for the block position whenever the backpack
 * block entity's contents change.
 */
@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity", remap = false)
public abstract class MixinBackpackBlockEntityDockyardWaitClear {

    /**
     * Optional injection (require = 0): wraps the contents change handler passed to the wrapper.
     */
    @ModifyArg(
            method = "setBackpack(Lnet/minecraft/world/item/ItemStack;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/p3pp3rf1y/sophisticatedbackpacks/backpack/wrapper/IBackpackWrapper;setContentsChangeHandler(Ljava/lang/Runnable;)V",
                    remap = false
            ),
            index = 0,
            remap = false,
            require = 0
    )
    private Runnable heavybullet_wrapContentsChangeHandler(Runnable original) {
        return hb_wrap(original);
    }

    @Unique
    private Runnable hb_wrap(Runnable original) {
        return () -> {
            // The finally block makes the clear run even when the original handler throws; that
            // exception still propagates once the clear is done.
            try {
                if (original != null) {
                    original.run();
                }
            } finally {
                // Errors from the clear are swallowed so they can never replace the original
                // handler's exception or add a new one.
                try {
                    BackpackBlockEntity be = (BackpackBlockEntity) (Object) this;
                    Level level = be.getStorageBlockLevel();
                    // Clearing happens only for a ServerLevel; on the client or with no level
                    // attached the wrapper does nothing extra.
                    if (level instanceof ServerLevel serverLevel) {
                        DockyardBuildWaitTracker.clear(serverLevel, be.getStorageBlockPos());
                    }
                } catch (Throwable ignored) {
                    // never let this affect SBP
                }
            }
        };
    }
}
