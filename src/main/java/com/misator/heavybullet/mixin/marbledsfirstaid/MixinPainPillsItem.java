/*
 * When MarbledFirstAidConfig is enabled, this takes over two methods of the pain pills item and
 * reads all tuning from the map stored under ID. One injection replaces the int result for a stack
 * with useDuration. The other handles finished use. It looks up the pending first-aid state and
 * target kept by VariableUtils and applies two configured effects, one from the regen values and
 * one from the absorp values. These go to the player for self-use or to a living target still in
 * view. It then resets the state and returns the stack. There is no heal amount here, unlike the
 * medical bag. With the config off, the handlers return early and the item's own code runs.
 */
package com.misator.heavybullet.mixin.marbledsfirstaid;

import com.misator.heavybullet.marbled.MarbledFirstAidConfig;

import java.util.Map;

import net.marblednull.marbledsfirstaid.init.firstaiditems.PainPillsItem;
import net.marblednull.marbledsfirstaid.util.EntityUtils;
import net.marblednull.marbledsfirstaid.util.VariableUtils;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pain Pills parameters read from MarbledFirstAidConfig:
 *  - useDistance (double, default 5.0)
 *  - cooldown (int, ticks, default 100)
 *  - regenDuration (int, ticks, default 300)
 *  - absorpDuration (int, ticks, default 600)
 *  - regenAmp (int, default 0)
 *  - absorpAmp (int, default 0)
 *  - useDuration (int, ticks, default 20)
 */
@Mixin(value = PainPillsItem.class, remap = true)
public abstract class MixinPainPillsItem {

    /**
     * Single key for both handlers, so duration and effect settings share one config entry.
     */
    private static final String ID = "marbledsfirstaid:pain_pills";

    /**
     * Cancellable HEAD injection: setting a return value replaces the whole original method.
     */
    @Inject(
            method = "m_8105_(Lnet/minecraft/world/item/ItemStack;)I",
            at = @At("HEAD"),
            cancellable = true
    )
    private void hb$getUseDuration(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        if (!MarbledFirstAidConfig.enabled()) return;
        Map<String, String> p = MarbledFirstAidConfig.paramsFor(ID);
        // 20 is the fallback passed for useDuration when the map has none.
        cir.setReturnValue(MarbledFirstAidConfig.i(p, "useDuration", 20));
    }

    @Inject(
            method = "m_5922_(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/item/ItemStack;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void hb$finish(ItemStack stack, Level level, LivingEntity entity, CallbackInfoReturnable<ItemStack> cir) {
        if (!MarbledFirstAidConfig.enabled()) return;
        // Only players carry the VariableUtils state read below; any other entity gets the
        // original finish logic.
        if (!(entity instanceof Player player)) return;

        Map<String, String> c = MarbledFirstAidConfig.paramsFor(ID);
        double useDistance    = MarbledFirstAidConfig.d(c, "useDistance", 5.0);
        int cooldown          = MarbledFirstAidConfig.i(c, "cooldown", 100);
        int regenDuration     = MarbledFirstAidConfig.i(c, "regenDuration", 300);
        int absorpDuration    = MarbledFirstAidConfig.i(c, "absorpDuration", 600);
        int regenAmp          = MarbledFirstAidConfig.i(c, "regenAmp", 0);
        int absorpAmp         = MarbledFirstAidConfig.i(c, "absorpAmp", 0);

        // No pending use: the stack comes back untouched, the original is cancelled, and the
        // stored target is left as it is.
        if (!VariableUtils.isUsingFirstAidItem(player)) { cir.setReturnValue(stack); return; }

        String targetUUID = VariableUtils.getEntityTargetUUID(player);
        Entity targetEntity = EntityUtils.getEntityByUUID(level, targetUUID);
        Entity lookedAtEntity = EntityUtils.getLookedAtEntity(player, useDistance);
        // "" stands for nothing in range within useDistance and cannot equal the non-empty
        // targetUUID tested in the else branch.
        String lookedAtUUID = (lookedAtEntity != null) ? lookedAtEntity.m_20149_() : "";

        // The mixin instance is the item at runtime; casting through Object satisfies the
        // compiler.
        Item self = (Item)(Object)this;

        // Empty or null target means self-use. With defaults the player gets the regen-configured
        // effect for 300 ticks and the absorp-configured effect for 600, both at amplifier 0. A
        // stored target must equal the looked-at entity and be a LivingEntity. Otherwise nothing
        // is applied.
        if (targetUUID == null || targetUUID.isEmpty()) {
            // Effects, cooldown, stat and damage run only when level.f_46443_ is false.
            if (!level.f_46443_) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, regenDuration, regenAmp, false, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, absorpDuration, absorpAmp, false, false, false));
                player.m_36335_().m_41524_(self, cooldown);
                player.m_36246_(Stats.f_12982_.m_12902_(self));
                // Damage of 2 is skipped when the player's m_150110_().f_35937_ flag is true.
                if (!player.m_150110_().f_35937_)
                    stack.m_41622_(2, player, p -> { p.m_21166_(EquipmentSlot.MAINHAND); p.m_21166_(EquipmentSlot.OFFHAND); });
            }
        } else if (targetUUID.equals(lookedAtUUID) && targetEntity instanceof LivingEntity le) {
            if (!level.f_46443_) {
                le.m_7292_(new MobEffectInstance(MobEffects.f_19605_, regenDuration, regenAmp, false, false, false));
                le.m_7292_(new MobEffectInstance(MobEffects.f_19617_, absorpDuration, absorpAmp, false, false, false));
                // The cooldown of 100 ticks by default lands on the user, not on the target.
                player.m_36335_().m_41524_(self, cooldown);
                player.m_36246_(Stats.f_12982_.m_12902_(self));
                if (!player.m_150110_().f_35937_)
                    stack.m_41622_(2, player, p -> { p.m_21166_(EquipmentSlot.MAINHAND); p.m_21166_(EquipmentSlot.OFFHAND); });
            }
        }

        // Runs after both branches and after a mismatch, so the pending use never carries over to
        // the next one.
        VariableUtils.setUsingFirstAidItem(player, false);
        VariableUtils.setEntityTargetUUID(player, "");
        // Returning the stack here cancels the original finish method.
        cir.setReturnValue(stack);
    }
}
