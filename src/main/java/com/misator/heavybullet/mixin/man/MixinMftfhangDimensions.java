/*
 * Gives entities of type man:mftfhang the same fixed 1.69 by 2.25 size for every pose, replacing
 * the original method's result through the return value. Other registered types keep the original
 * result.
 */
package com.misator.heavybullet.mixin.man;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.man.entity.MftfhangEntity")
public class MixinMftfhangDimensions {

    private static final ResourceLocation ID_HANG =
            new ResourceLocation("man", "mftfhang");

    private static final float BASE_WIDTH = 1.3f;
    private static final float BASE_HEIGHT = 1.5f;

    @Inject(method = "m_6972_(Lnet/minecraft/world/entity/Pose;)Lnet/minecraft/world/entity/EntityDimensions;",
            at = @At("HEAD"),
            remap = false,
            cancellable = true)
    private void hb$fixedDims(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        Entity self = (Entity) (Object) this;
        try {
            // If the type key differs or the lookup throws, the method returns without a value and
            // the original dimensions are used.
            if (!ID_HANG.equals(ForgeRegistries.ENTITY_TYPES.getKey(self.m_6095_()))) return;
        } catch (Throwable ignored) {
            return;
        }

        // Always width 1.69 (+30%), height 2.25 (+50%)
        float width = BASE_WIDTH * 1.30f;
        float height = BASE_HEIGHT * 1.5f;
        // 1.3f * 1.30f and 1.5f * 1.5f are float products, so the results are close to, not
        // exactly, 1.69 and 2.25.
        cir.setReturnValue(EntityDimensions.m_20398_(width, height));
    }
}
