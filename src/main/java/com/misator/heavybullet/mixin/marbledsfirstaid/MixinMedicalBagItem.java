/*
 * When MarbledFirstAidConfig is enabled, this takes over two methods of the medical bag item and
 * reads every number from the parameter map stored under ID. The first injection replaces the int
 * returned for a stack with the configured useDuration. The second runs when use finishes. It
 * reads the player's pending first-aid state from VariableUtils and applies heal and the
 * configured effect either to the player or to the targeted entity the player is still looking at.
 * It then clears that state before returning the stack. When the config is off, both handlers
 * return early and the item's own code runs.
 */
package com.misator.heavybullet.mixin.marbledsfirstaid;

import com.misator.heavybullet.marbled.MarbledFirstAidConfig;

import java.util.Map;

import net.marblednull.marbledsfirstaid.init.firstaiditems.MedicalBagItem;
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
 * Medical Bag parameters read from MarbledFirstAidConfig:
 *  - useDistance (double, default 5.0)
 *  - heal (int, default 8)
 *  - cooldown (int, ticks, default 240)
 *  - regenDuration (int, ticks, default 1200)
 *  - regenAmp (int, default 0)
 *  - useDuration (int, ticks, default 270)
 */
@Mixin(value = MedicalBagItem.class, remap = true)
public abstract class MixinMedicalBagItem {

    /**
     * Key passed to paramsFor; both handlers read the same entry, so the duration and the finish
     * values are configured together.
     */
    private static final String ID = "marbledsfirstaid:medical_bag";

    /**
     * Injected at HEAD and cancellable, so setting a return value skips the item's own body
     * entirely.
     */
    @Inject(
            method = "m_8105_(Lnet/minecraft/world/item/ItemStack;)I",
            at = @At("HEAD"),
            cancellable = true
    )
    private void hb$getUseDuration(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        // Returning without setReturnValue leaves the original method to run with its own
        // duration.
        if (!MarbledFirstAidConfig.enabled()) return;
        Map<String, String> p = MarbledFirstAidConfig.paramsFor(ID);
        // 270 is passed as the fallback when the map gives no useDuration.
        cir.setReturnValue(MarbledFirstAidConfig.i(p, "useDuration", 270));
    }

    @Inject(
            method = "m_5922_(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/item/ItemStack;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void hb$finish(ItemStack stack, Level level, LivingEntity entity, CallbackInfoReturnable<ItemStack> cir) {
        if (!MarbledFirstAidConfig.enabled()) return;
        // Non-player users fall through to the item's original finish logic, because the pending
        // state in VariableUtils is kept per Player.
        if (!(entity instanceof Player player)) return;

        Map<String, String> c = MarbledFirstAidConfig.paramsFor(ID);
        double useDistance   = MarbledFirstAidConfig.d(c, "useDistance", 5.0);
        int heal             = MarbledFirstAidConfig.i(c, "heal", 8);
        int cooldown         = MarbledFirstAidConfig.i(c, "cooldown", 240);
        int regenDuration    = MarbledFirstAidConfig.i(c, "regenDuration", 1200);
        int regenAmp         = MarbledFirstAidConfig.i(c, "regenAmp", 0);

        // With no use in progress, the stack is returned unchanged and the original logic is still
        // cancelled. Nothing is applied and the state is not cleared.
        if (!VariableUtils.isUsingFirstAidItem(player)) { cir.setReturnValue(stack); return; }

        String targetUUID = VariableUtils.getEntityTargetUUID(player);
        Entity targetEntity = EntityUtils.getEntityByUUID(level, targetUUID);
        Entity lookedAtEntity = EntityUtils.getLookedAtEntity(player, useDistance);
        // With nothing in reach this becomes "", which never equals the non-empty target UUID
        // checked below, so the target branch is skipped.
        String lookedAtUUID = (lookedAtEntity != null) ? lookedAtEntity.m_20149_() : "";

        // At runtime this is the item instance; the cast through Object gets past the compiler,
        // which only sees the mixin class.
        Item self = (Item)(Object)this;

        // An unset target means self-use: targetUUID "" with defaults applies heal 8 and the
        // effect to the player. A set target is served only if it matches the looked-at entity
        // within useDistance and is a LivingEntity. Otherwise neither branch runs, and there is no
        // effect, cooldown or damage.
        if (targetUUID == null || targetUUID.isEmpty()) {
            // Effects, cooldown, stat and stack damage are applied only when level.f_46443_ is
            // false.
            if (!level.f_46443_) {
                player.m_5634_(heal);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, regenDuration, regenAmp, false, false, false));
                player.m_36335_().m_41524_(self, cooldown);
                player.m_36246_(Stats.f_12982_.m_12902_(self));
                // The stack takes 2 damage unless the player's m_150110_().f_35937_ flag is set.
                if (!player.m_150110_().f_35937_)
                    stack.m_41622_(2, player, p -> { p.m_21166_(EquipmentSlot.MAINHAND); p.m_21166_(EquipmentSlot.OFFHAND); });
            }
        } else if (targetUUID.equals(lookedAtUUID) && targetEntity instanceof LivingEntity le) {
            if (!level.f_46443_) {
                le.m_5634_(heal);
                le.m_7292_(new MobEffectInstance(MobEffects.f_19605_, regenDuration, regenAmp, false, false, false));
                // Cooldown and stat are charged to the using player, not to the target.
                player.m_36335_().m_41524_(self, cooldown);
                player.m_36246_(Stats.f_12982_.m_12902_(self));
                if (!player.m_150110_().f_35937_)
                    stack.m_41622_(2, player, p -> { p.m_21166_(EquipmentSlot.MAINHAND); p.m_21166_(EquipmentSlot.OFFHAND); });
            }
        }

        // Reached after either branch and after a target mismatch, so a missed target still resets
        // the pending use.
        VariableUtils.setUsingFirstAidItem(player, false);
        VariableUtils.setEntityTargetUUID(player, "");
        // Returning the passed stack also cancels the original finish method.
        cir.setReturnValue(stack);
    }
}
