/*
 * Overrides the band-aid's use duration and finish-using logic when the first-aid config is
 * enabled. With a stored target UUID, the heal goes to that living entity only if the player is
 * still looking at it within the use distance; with no target, the player heals themselves. A heal
 * is followed by the item cooldown, the item-used stat and consumption of one item outside
 * creative. Afterwards the using flag and target are cleared and the original method never runs.
 */
package com.misator.heavybullet.mixin.marbledsfirstaid;

import com.misator.heavybullet.marbled.MarbledFirstAidConfig;

import java.util.Map;

import net.marblednull.marbledsfirstaid.init.firstaiditems.BandaidItem;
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
        value = BandaidItem.class,
        remap = true
)
public abstract class MixinBandaidItem {
    private static final String ID = "marbledsfirstaid:bandaid";

    /**
     * The cancellable HEAD injection replaces the use duration, with a fallback of 10 ticks when
     * the config sets none.
     */
    @Inject(method = "m_8105_(Lnet/minecraft/world/item/ItemStack;)I", at = @At("HEAD"), cancellable = true)
    private void hb$getUseDuration(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        if (!MarbledFirstAidConfig.enabled()) return;
        Map<String, String> p = MarbledFirstAidConfig.paramsFor(ID);
        cir.setReturnValue(MarbledFirstAidConfig.i(p, "useDuration", 10));
    }

    @Inject(method = "m_5922_(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/item/ItemStack;", at = @At("HEAD"), cancellable = true)
    private void hb$finish(ItemStack stack, Level level, LivingEntity entity, CallbackInfoReturnable<ItemStack> cir) {
        if (!MarbledFirstAidConfig.enabled()) return;
        // Entities that are not players get the original finish behaviour.
        if (!(entity instanceof Player player)) return;

        Map<String, String> p = MarbledFirstAidConfig.paramsFor(ID);
        double useDistance = MarbledFirstAidConfig.d(p, "useDistance", 5.0);
        int heal = MarbledFirstAidConfig.i(p, "heal", 4);
        int cooldown = MarbledFirstAidConfig.i(p, "cooldown", 40);

        // Without the using flag, nothing is healed and the flags stay as they were.
        if (!VariableUtils.isUsingFirstAidItem(player)) { cir.setReturnValue(stack); return; }
        String targetUUID = VariableUtils.getEntityTargetUUID(player);
        Entity targetEntity = EntityUtils.getEntityByUUID(level, targetUUID);
        Entity looked = EntityUtils.getLookedAtEntity(player, useDistance);
        // An empty string stands for "looking at nothing", so a set target UUID cannot match it.
        String lookedUUID = looked != null ? looked.m_20149_() : "";
        Item self = (Item)(Object)this;
        if (targetUUID != null && !targetUUID.isEmpty()) {
            // A mismatch between target and looked-at entity, or a non-living target, skips the
            // heal and consumption entirely.
            if (targetUUID.equals(lookedUUID) && targetEntity instanceof LivingEntity le) {
                // Server-side only. The client returns the stack without healing or consuming.
                if (!level.f_46443_) {
                    le.m_5634_(heal);
                    // The cooldown applies to the item type, so every band-aid stack shares it.
                    player.m_36335_().m_41524_(self, cooldown);
                    player.m_36246_(Stats.f_12982_.m_12902_(self));
                    if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                }
            }
        } else {
            if (!level.f_46443_) {
                // With no stored target, the player heals themselves, paying the same cooldown and
                // item.
                player.m_5634_(heal);
                player.m_36335_().m_41524_(self, cooldown);
                player.m_36246_(Stats.f_12982_.m_12902_(self));
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            }
        }

        // This runs after either branch, ending the use even when the targeted heal did not
        // happen.
        VariableUtils.setUsingFirstAidItem(player, false);
        VariableUtils.setEntityTargetUUID(player, "");
        cir.setReturnValue(stack);
    }
}
