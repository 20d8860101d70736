/*
 * Turns off Chloride's zoom by answering each of its four hooks at the head. zoom returns the
 * incoming field of view unchanged and scroll returns false. The FOV and mouse-scroll handlers
 * return before their bodies run. @Pseudo lets the mixin be skipped when Chloride is absent.
 */
package com.misator.heavybullet.mixin.chloride;

import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ViewportEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "me.srrapero720.chloride.impl.Zoom", remap = false)
public abstract class MixinChlorideZoomDisable {

    @Inject(method = "zoom(D)D", at = @At("HEAD"), cancellable = true, remap = false)
    private static void heavybullet_disableZoom(double fov, CallbackInfoReturnable<Double> cir) {
        // Handing back the same fov means zoom never changes the view.
        cir.setReturnValue(fov);
    }

    @Inject(method = "scroll(D)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void heavybullet_disableScroll(double amount, CallbackInfoReturnable<Boolean> cir) {
        // The original scroll logic never runs, so it cannot change any zoom state.
        cir.setReturnValue(false);
    }

    @Inject(method = "onGetFovEvent(Lnet/minecraftforge/client/event/ViewportEvent$ComputeFov;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void heavybullet_cancelFovEvent(ViewportEvent.ComputeFov event, CallbackInfo ci) {
        // Only the handler body is skipped; the Forge event is not cancelled and other listeners
        // still see it.
        ci.cancel();
    }

    @Inject(method = "onMouseScrolling(Lnet/minecraftforge/client/event/InputEvent$MouseScrollingEvent;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void heavybullet_cancelMouseScrolling(InputEvent.MouseScrollingEvent event, CallbackInfo ci) {
        ci.cancel();
    }
}
