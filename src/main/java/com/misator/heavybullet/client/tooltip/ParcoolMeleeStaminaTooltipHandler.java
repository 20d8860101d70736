/*
 * Adds an estimated ParCool melee stamina cost line to tooltips of any non-empty stack whose
 * computed cost is positive.
 */
package com.misator.heavybullet.client.tooltip;

import com.misator.heavybullet.parcool.ParcoolMeleeStaminaCost;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ParcoolMeleeStaminaTooltipHandler {

    @SubscribeEvent
    public void onTooltip(ItemTooltipEvent event) {
        if (event == null) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (stack == null || stack.m_41619_()) {
            return;
        }

        int cost = ParcoolMeleeStaminaCost.computeForWeapon(stack);
        // Items that ParcoolMeleeStaminaCost gives zero or a negative cost get no extra line.
        if (cost <= 0) {
            return;
        }

        event.getToolTip().add(Component.m_237113_("[ParCool] Melee stamina cost (est.): " + cost).m_130940_(ChatFormatting.DARK_AQUA));
    }
}
