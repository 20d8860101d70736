/*
 * Replaces the bandage's use duration and finish-using behaviour while the first-aid config is
 * enabled. On finishing, a player who has a stored target heals it only if still looking at that
 * entity within the use distance; with no target, the player heals themselves. A successful heal
 * applies the item cooldown, records the item-used stat and consumes one bandage outside creative.
 * Both the using flag and the target are then cleared, and the original method is skipped.
 */
package com.misator.heavybullet.mixin.marbledsfirstaid;

import com.misator.heavybullet.marbled.MarbledFirstAidConfig;

import java.util.Map;

import net.marblednull.marbledsfirstaid.init.firstaiditems.BandagesItem;
import net.marblednull.marbledsfirstaid.util.EntityUtils;
import net.marblednull.marbledsfirstaid.util.VariableUtils;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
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
        value = BandagesItem.class,
        remap = true
)
public abstract class MixinBandagesItem {
    private static final String ID = "marbledsfirstaid:bandages";

    /**
     * 30 is the fallback handed to the config lookup when no useDuration is set for this item.
     */
    @Inject(method = "m_8105_(Lnet/minecraft/world/item/ItemStack;)I", at = @At("HEAD"), cancellable = true)
    private void hb$getUseDuration(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        if (!MarbledFirstAidConfig.enabled()) return;
        Map<String, String> p = MarbledFirstAidConfig.paramsFor(ID);
        cir.setReturnValue(MarbledFirstAidConfig.i(p, "useDuration", 30));
    }

    @Inject(method = "m_5922_(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/item/ItemStack;", at = @At("HEAD"), cancellable = true)
    private void hb$finish(ItemStack stack, Level level, LivingEntity entity, CallbackInfoReturnable<ItemStack> cir) {
        if (!MarbledFirstAidConfig.enabled()) return;
        // Non-player users fall through to the original method.
        if (!(entity instanceof Player player)) return;

        Map<String, String> p = MarbledFirstAidConfig.paramsFor(ID);
        double useDistance = MarbledFirstAidConfig.d(p, "useDistance", 5.0);
        int heal = MarbledFirstAidConfig.i(p, "heal", 12);
        int cooldown = MarbledFirstAidConfig.i(p, "cooldown", 100);

        boolean using = VariableUtils.isUsingFirstAidItem(player);
        // If the using flag is not set, the stack is returned unchanged with no heal. The flags
        // are not cleared on this path.
        if (!using) { cir.setReturnValue(stack); return; }
        String targetUUID = VariableUtils.getEntityTargetUUID(player);
        Entity targetEntity = EntityUtils.getEntityByUUID(level, targetUUID);
        Entity looked = EntityUtils.getLookedAtEntity(player, useDistance);
        // Looking at nothing gives an empty string, which never equals a non-empty target UUID, so
        // the targeted heal cannot happen.
        String lookedUUID = looked != null ? looked.m_20149_() : "";
        Item selfItem = (Item)(Object)this;
        if (targetUUID != null && !targetUUID.isEmpty()) {
            // The entity must be both the stored target and the one currently looked at, and also
            // a LivingEntity. Otherwise nothing is healed or consumed, though the flags are still
            // cleared below.
            if (targetUUID.equals(lookedUUID) && targetEntity instanceof LivingEntity le) {
                // Healing, cooldown, stats and consumption happen only on the server. The client
                // just returns the stack.
                if (!level.f_46443_) {
                    le.m_5634_(heal);
                    // The cooldown is keyed by the item, so it applies to every bandage stack the
                    // player holds.
                    player.m_36335_().m_41524_(selfItem, cooldown);
                    player.m_36246_(Stats.f_12982_.m_12902_(selfItem));
                    // consume 1 (unless creative)
                    if (!player.m_150110_().f_35937_) {
                        stack.m_41774_(1);
                    }
                }
            }
        } else {
            if (!level.f_46443_) {
                // An empty or null target means a self-heal with the same cooldown, stat and
                // consumption.
                player.m_5634_(heal);
                player.m_36335_().m_41524_(selfItem, cooldown);
                player.m_36246_(Stats.f_12982_.m_12902_(selfItem));
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
            }
        }

        // Both branches reach this reset, so a failed targeted attempt still ends the use and
        // forgets the target.
        VariableUtils.setUsingFirstAidItem(player, false);
        VariableUtils.setEntityTargetUUID(player, "");
        cir.setReturnValue(stack);
    }
}
