/*
 * Replaces the size reported for entities of type man:managgresive: a Pose goes in,
 * EntityDimensions come out, and setting the return value skips the original method. The width
 * depends on pose and horizontal velocity, and the height stays at 2.25 in every case. Entities of
 * any other registered type fall through to the original result.
 */
package com.misator.heavybullet.mixin.man;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.man.entity.ManaggresiveEntity")
public class MixinManaggresiveDimensions {

    private static final ResourceLocation ID_AGGRESSIVE =
            new ResourceLocation("man", "managgresive");

    // Base dimensions
    private static final float BASE_WIDTH = 1.3f;
    private static final float BASE_HEIGHT = 1.5f;

    // Horizontal speed threshold for walking detection
    private static final double MOVE_SPEED_THRESHOLD = 0.02;

    @Inject(method = "m_6972_(Lnet/minecraft/world/entity/Pose;)Lnet/minecraft/world/entity/EntityDimensions;",
            at = @At("HEAD"),
            remap = false,
            cancellable = true)
    private void hb$customDims(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        Entity self = (Entity) (Object) this;
        try {
            // A key mismatch, or any exception during the lookup, returns without touching cir, so
            // the original dimensions apply.
            if (!ID_AGGRESSIVE.equals(ForgeRegistries.ENTITY_TYPES.getKey(self.m_6095_()))) return;
        } catch (Throwable ignored) {
            return;
        }

        boolean isStanding = pose == Pose.STANDING;
        boolean moving = false;
        // If reading the velocity throws, moving stays false.
        try {
            Vec3 d = self.m_20184_();
            // Only X and Z velocity count, so falling or jumping alone never widens the box; for
            // example (0.015, 0.015) gives about 0.0212, which is above 0.02 and counts as moving.
            double hspeed = Math.hypot(d.f_82479_, d.f_82481_);
            moving = hspeed > MOVE_SPEED_THRESHOLD;
        } catch (Throwable ignored) {}

        if (isStanding && !moving) {
            // Standing still: base width 1.3, height 2.25 => 1.5 * 1.5
            float width = BASE_WIDTH;
            float height = BASE_HEIGHT * 1.5f;
            cir.setReturnValue(EntityDimensions.m_20398_(width, height));
        } else {
            // Walking or any non-standing pose: width 1.69 (+30%), height 2.25 (+50%)
            float width = (BASE_WIDTH * 1.30f);
            float height = BASE_HEIGHT * 1.5f;
            cir.setReturnValue(EntityDimensions.m_20398_(width, height));
        }
    }
}
