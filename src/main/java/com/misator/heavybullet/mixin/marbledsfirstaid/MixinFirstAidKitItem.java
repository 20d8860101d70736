/*
 * Overrides the first-aid kit's use duration and finish-using behaviour while the first-aid config
 * is enabled. On finishing, a player heals either the stored target entity, provided it is the one
 * being looked at within the use distance, or themselves when no target is stored. A heal applies
 * the cooldown and the item-used stat and, outside creative, costs the kit 2 durability rather
 * than shrinking the stack. The using flag and target are reset afterwards and the original method
 * is skipped.
 */
package com.misator.heavybullet.mixin.marbledsfirstaid;

import com.misator.heavybullet.marbled.MarbledFirstAidConfig;

import java.util.Map;

import net.marblednull.marbledsfirstaid.init.firstaiditems.FirstAidKitItem;
import net.marblednull.marbledsfirstaid.util.EntityUtils;
import net.marblednull.marbledsfirstaid.util.VariableUtils;
import net.minecraft.stats.Stats;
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

@Mixin(
        value = FirstAidKitItem.class,
        remap = true
)
public abstract class MixinFirstAidKitItem {
    private static final String ID = "marbledsfirstaid:first_aid_kit";

    /**
     * Replaces the use duration, falling back to 100 ticks when the config has no useDuration for
     * the kit.
     */
    @Inject(method = "m_8105_(Lnet/minecraft/world/item/ItemStack;)I", at = @At("HEAD"), cancellable = true)
    private void hb$getUseDuration(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        if (!MarbledFirstAidConfig.enabled()) return;
        Map<String, String> p = MarbledFirstAidConfig.paramsFor(ID);
        cir.setReturnValue(MarbledFirstAidConfig.i(p, "useDuration", 100));
    }

    @Inject(method = "m_5922_(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/item/ItemStack;", at = @At("HEAD"), cancellable = true)
    private void hb$finish(ItemStack stack, Level level, LivingEntity entity, CallbackInfoReturnable<ItemStack> cir) {
        if (!MarbledFirstAidConfig.enabled()) return;
        // Non-player users keep the original behaviour.
        if (!(entity instanceof Player player)) return;

        Map<String, String> p = MarbledFirstAidConfig.paramsFor(ID);
        double useDistance = MarbledFirstAidConfig.d(p, "useDistance", 5.0);
        int heal = MarbledFirstAidConfig.i(p, "heal", 16);
        int cooldown = MarbledFirstAidConfig.i(p, "cooldown", 400);

        // Without the using flag, the stack is returned as is and the flags are not cleared.
        if (!VariableUtils.isUsingFirstAidItem(player)) { cir.setReturnValue(stack); return; }
        String targetUUID = VariableUtils.getEntityTargetUUID(player);
        Entity targetEntity = EntityUtils.getEntityByUUID(level, targetUUID);
        Entity looked = EntityUtils.getLookedAtEntity(player, useDistance);
        // With nothing in view, the UUID is empty and cannot equal a set target, so no targeted
        // heal happens.
        String lookedUUID = looked != null ? looked.m_20149_() : "";
        Item self = (Item)(Object)this;
        if (targetUUID != null && !targetUUID.isEmpty()) {
            // The targeted heal needs the looked-at entity to be the stored target and a
            // LivingEntity. Otherwise the kit is neither used up nor put on cooldown.
            if (targetUUID.equals(lookedUUID) && targetEntity instanceof LivingEntity le) {
                // All effects run on the server only.
                if (!level.f_46443_) {
                    le.m_5634_(heal);
                    // The cooldown is keyed to the item type and covers every kit the player
                    // holds.
                    player.m_36335_().m_41524_(self, cooldown);
                    player.m_36246_(Stats.f_12982_.m_12902_(self));
                    if (!player.m_150110_().f_35937_) {
                        // The kit loses 2 durability. The callback touches both the main-hand and
                        // off-hand slots, since this code does not know which hand holds the kit.
                        stack.m_41622_(2, player, (entity2) -> {
                            entity2.m_21166_(EquipmentSlot.MAINHAND);
                            entity2.m_21166_(EquipmentSlot.OFFHAND);
                        });
                    }
                }
            }
        } else {
            if (!level.f_46443_) {
                // With no stored target, the player heals themselves at the same cost in cooldown
                // and durability.
                player.m_5634_(heal);
                player.m_36335_().m_41524_(self, cooldown);
                player.m_36246_(Stats.f_12982_.m_12902_(self));
                if (!player.m_150110_().f_35937_) {
                    stack.m_41622_(2, player, (entity2) -> {
                        entity2.m_21166_(EquipmentSlot.MAINHAND);
                        entity2.m_21166_(EquipmentSlot.OFFHAND);
                    });
                }
            }
        }

        // Both branches reach this reset, so an unmatched target still ends the use and clears the
        // stored target.
        VariableUtils.setUsingFirstAidItem(player, false);
        VariableUtils.setEntityTargetUUID(player, "");
        cir.setReturnValue(stack);
    }
}
