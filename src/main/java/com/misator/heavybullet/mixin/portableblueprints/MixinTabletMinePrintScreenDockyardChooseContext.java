/*
 * Clears the client-side flag that marks the MinePrint screen as opened from the Dockyard choose
 * flow. It hooks the start of the page-setting method and of the no-argument close method. @Pseudo
 * and require = 0 let the game load when the target screen or either method is absent.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.misator.heavybullet.backpack.dockyard.DockyardBlueprintChooseClientState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Сброс контекста «открыт из Dockyard Choose mode» при смене страницы (кроме страницы 2)
 * и при закрытии экрана.
 */
@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.screen.tablet.mineprint.TabletMinePrintScreen", remap = false)
public abstract class MixinTabletMinePrintScreenDockyardChooseContext {

    @Inject(method = "B_SetPageMinePrint(S)V", at = @At("HEAD"), remap = false, require = 0)
    private void heavybullet_clearChooseContextOnPageChange(short page, CallbackInfo ci) {
        // Page 2 keeps the choose context, and any other page clears it before the page change
        // runs.
        if (page != 2) {
            DockyardBlueprintChooseClientState.clearMinePrintServerOpenedByChoose();
        }
    }

    @Inject(method = "m_7379_()V", at = @At("HEAD"), remap = false, require = 0)
    private void heavybullet_clearChooseContextOnClose(CallbackInfo ci) {
        DockyardBlueprintChooseClientState.clearMinePrintServerOpenedByChoose();
    }
}
