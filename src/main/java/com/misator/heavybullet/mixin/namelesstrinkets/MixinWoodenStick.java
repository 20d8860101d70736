/*
 * Replaces the upstream WoodenStick damage handler for players wearing the stick as a curio. On
 * the server, when the stick's item is off cooldown, it zeroes the LivingDamageEvent amount and
 * puts the item on a cooldown that grows with the damage blocked. A failed lookup, missing curio,
 * client side, active cooldown or non-positive damage returns without cancelling, so the upstream
 * handler runs in those cases.
 */
package com.misator.heavybullet.mixin.namelesstrinkets;

import com.cozary.nameless_trinkets.init.ModItems;
import com.cozary.nameless_trinkets.items.trinkets.WoodenStick;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

@Pseudo
@Mixin(targets = "com.cozary.nameless_trinkets.items.trinkets.WoodenStick", remap = false)
public abstract class MixinWoodenStick {

    @Inject(method = "function(Lnet/minecraftforge/event/entity/living/LivingDamageEvent;)V", at = @At("HEAD"), cancellable = true)
    private static void heavybullet$woodenStickScaledCooldown(LivingDamageEvent event, CallbackInfo ci) {
        if (event == null) return;
        WoodenStick.Stats config;
        // Each lookup is wrapped so that an exception falls back to the upstream handler instead
        // of propagating.
        try {
            config = (WoodenStick.Stats) (Object) WoodenStick.INSTANCE.getConfig();
        } catch (Throwable t) {
            return;
        }
        if (config == null || !config.isEnable) return;

        if (event.getEntity() instanceof Player player) {
            Optional<SlotResult> opt;
            try {
                opt = CuriosApi.getCuriosHelper().findFirstCurio(player, ModItems.WOODEN_STICK.get());
            } catch (Throwable t) {
                return;
            }
            if (opt.isEmpty()) return;
            SlotResult slotResult = opt.get();

            boolean isClient;
            try { isClient = player.m_9236_().f_46443_; } catch (Throwable t) { return; }
            if (isClient) return;
            boolean onCooldown;
            try { onCooldown = player.m_36335_().m_41519_(slotResult.stack().m_41720_()); } catch (Throwable t) { return; }
            if (onCooldown) return;

            // damage (hearts) -> cooldown
            float damage = event.getAmount();
            if (damage <= 0f) return;
            // Example: 7 damage is 3.5 hearts and ceil gives 4 steps, so the cooldown is 800
            // ticks. Any damage above 60 gives more than 30 steps and is capped at 6000.
            double hearts = (double) damage / 2.0D;
            int steps = Math.max(1, (int)Math.ceil(hearts)); // one step per 2 HP, at least 1
            int cooldownTicks = steps * 200; // 200 ticks (10 seconds) per step
            int maxTicks = 6000; // cap (5 minutes)
            if (cooldownTicks > maxTicks) cooldownTicks = maxTicks;

            // cancel the damage and apply cooldown with scaled duration
            event.setAmount(0f);
            // A failing cooldown call is ignored, so the damage stays zeroed and the upstream
            // handler is still cancelled without a cooldown.
            try {
                player.m_36335_().m_41524_(slotResult.stack().m_41720_(), cooldownTicks);
            } catch (Throwable ignored) {}

            // cancel further handling
            ci.cancel();
        }
    }
}
