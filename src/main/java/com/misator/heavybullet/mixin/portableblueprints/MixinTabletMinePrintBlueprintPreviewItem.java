/*
 * At the start of openBlueprintInfo on a mine-print preview item, while a dockyard choose session
 * is active, stores the item's BName in the shared choose state. If that state says the mine-print
 * server view was opened by the choose flow, it also marks the info screen as opened from that
 * flow. Running at HEAD means both values are set before the target opens anything.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.misator.heavybullet.backpack.dockyard.DockyardBlueprintChooseClientState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.screen.tablet.mineprint.TabletMinePrintMethods$BlueprintPreviewItem", remap = false)
public abstract class MixinTabletMinePrintBlueprintPreviewItem {

    // BName storage in MinePrint preview item
    @Shadow public String BName;

    @Inject(method = "openBlueprintInfo(Z)V", at = @At("HEAD"), remap = false, require = 0)
    private void heavybullet_captureSelectedBlueprintName(boolean isFollowArea, CallbackInfo ci) {
        // Only relevant when mine-print opened from DockYard UI via "choose"
        if (!DockyardBlueprintChooseClientState.isActive()) return;

        // BName is stored as it is, including null.
        DockyardBlueprintChooseClientState.setSelectedBlueprintName(this.BName);

        if (DockyardBlueprintChooseClientState.isMinePrintServerOpenedByChoose()) {
            DockyardBlueprintChooseClientState.markBlueprintInfoOpenedFromChooseServer();
        }
    }
}
