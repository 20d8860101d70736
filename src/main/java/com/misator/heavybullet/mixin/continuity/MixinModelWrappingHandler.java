/*
 * Stops Continuity from wrapping baked models whose id begins with the pointblank namespace by
 * returning the model as given. All other ids, and a null id, go on to the original wrap.
 */
package com.misator.heavybullet.mixin.continuity;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "me.pepperbell.continuity.client.resource.ModelWrappingHandler", remap = false)
public abstract class MixinModelWrappingHandler {

    @Inject(method = "wrap", at = @At("HEAD"), cancellable = true, remap = false)
    private void heavybullet_skipWrapForPointBlank(BakedModel model, ResourceLocation modelId, CallbackInfoReturnable<BakedModel> cir) {
        // A null id cannot be matched, so the original method handles it.
        if (modelId == null) return;

        String id = modelId.toString();
        // The prefix match is case-sensitive and includes the colon, so only ids in exactly that
        // namespace are matched.
        if (id.startsWith("pointblank:")) {
            cir.setReturnValue(model);
        }
    }
}
