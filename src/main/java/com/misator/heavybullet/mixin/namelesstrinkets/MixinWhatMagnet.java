/*
 * Replaces the upstream WhatMagnet curio tick with a sneak-gated pull. For a Player wearer with
 * the upstream config enabled and f_46443_ false, it collects other living entities within
 * config.range of the player's m_20191_() box. Each one is passed its m_20184_() components plus a
 * unit vector toward a point 0.5 above the player's m_20186_(), scaled by the configured strength.
 * A missing slot context, a non-player wearer or a disabled config returns without cancelling, and
 * every other path cancels the upstream tick.
 */
package com.misator.heavybullet.mixin.namelesstrinkets;

import com.cozary.nameless_trinkets.items.trinkets.WhatMagnet;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.theillusivec4.curios.api.SlotContext;

@Pseudo
@Mixin(value = WhatMagnet.class, remap = false)
public abstract class MixinWhatMagnet {

    /**
     * Replace upstream curioTick magnet logic with controlled-by-config magnet:
     * - requires sneaking
     * - uses configured pull strength and range
     * - uses server-side only
     */
    @Inject(method = "curioTick(Ltop/theillusivec4/curios/api/SlotContext;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("HEAD"), cancellable = true)
    private void heavybullet$whatMagnetControlled(SlotContext slotContext, ItemStack stack, CallbackInfo ci) {
        if (slotContext == null) return;
        LivingEntity livingEntity = slotContext.entity();
        if (!(livingEntity instanceof Player player)) return;

        // respect upstream config enable flag
        WhatMagnet.Stats config = (WhatMagnet.Stats) (Object) WhatMagnet.INSTANCE.getConfig();
        if (!config.isEnable) return;

        Level world = player.m_9236_();
        // When f_46443_ is set the tick is also cancelled, so on that side neither this nor the
        // upstream magnet acts.
        if (world == null || world.f_46443_) { ci.cancel(); return; } // run only on server

        // require sneak
        boolean sneaking;
        // If m_6144_() throws, the player counts as not sneaking and the tick is cancelled.
        try { sneaking = player.m_6144_(); } catch (Throwable t) { sneaking = false; }
        if (!sneaking) { ci.cancel(); return; }

        double strength = 0.25D; // default
        try {
            strength = ModConfigHandler.COMMON.whatMagnetPullStrength.get();
        } catch (Throwable ignored) { /* fallback to default */ }
        // A strength of zero or less disables the magnet entirely, including the upstream one.
        if (strength <= 0.0D) { ci.cancel(); return; }

        List<LivingEntity> entities = world.m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(config.range),
                e -> e != null && e.m_6084_() && e != player
        );

        for (LivingEntity e : entities) {
            double dx = player.m_20185_() - e.m_20185_();
            double dy = (player.m_20186_() + 0.5D) - e.m_20186_();
            double dz = player.m_20189_() - e.m_20189_();
            double distSq = dx * dx + dy * dy + dz * dz;
            // Entities within 0.01 blocks of the target point are skipped, which keeps the
            // normalising division away from zero.
            if (distSq <= 1e-4D) continue;
            double dist = Math.sqrt(distSq);
            double nx = dx / dist;
            double ny = dy / dist;
            double nz = dz / dist;

            // Example: with the target point at (0, 64.5, 0) and an entity at (3, 64.5, 4), dist
            // is 5 and the unit vector is (-0.6, 0, -0.8). Strength 0.25 then adds -0.15 and -0.2
            // horizontally, and the vertical share is halved.
            double mx = e.m_20184_().f_82479_ + nx * strength;
            double my = e.m_20184_().f_82480_ + ny * strength * 0.5D;
            double mz = e.m_20184_().f_82481_ + nz * strength;
            e.m_20334_(mx, my, mz);
            e.f_19812_ = true;
        }

        // cancel original
        ci.cancel();
    }
}
