/*
 * Before the target's prepareData runs, applies the pending missing-blocks-only preview filter at
 * the controller's anchor. The pending flag is cleared only when tryFilterMissingOnly reports
 * true, so a false result or a throwable leaves it set and the filter is retried on the next
 * prepareData call.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.misator.heavybullet.portableblueprints.PBPreviewController;
import com.misator.heavybullet.shiprepairer.PBPreviewFilter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.BlueprintsPreviewMethods$BlueprintPreviewData", remap = false)
public abstract class MixinBlueprintPreviewData {

    /**
     * With require = 0 the mixin still loads if this injection point cannot be found.
     */
    @Inject(
            method = "prepareData(Lnet/minecraft/nbt/CompoundTag;)V",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    private void heavybullet_filterMissingBeforePrepareData(CompoundTag nbtBlueprintItem, CallbackInfo ci) {
        if (!PBPreviewController.isFilterPending()) return;

        BlockPos anchor = PBPreviewController.getAnchor();
        // A pending filter with no anchor stays pending and is not attempted.
        if (anchor == null) return;

        try {
            if (PBPreviewFilter.tryFilterMissingOnly(anchor)) {
                PBPreviewController.clearFilterPending();
            }
        } catch (Throwable ignored) {
        }
    }
}
