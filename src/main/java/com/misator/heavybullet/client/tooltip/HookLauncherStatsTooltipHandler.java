/*
 * Adds a block of hook launcher stats to an item's tooltip. The stats are read from the stack
 * through HookLauncherItem's effective-value getters. It returns early unless the event carries a
 * non-empty stack of the registered hook launcher item. It then appends a blank line, a title,
 * four speed and range lines, the energy capacity and, when the cooldown is positive, the cooldown
 * in seconds.
 */
package com.misator.heavybullet.client.tooltip;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.item.hooklauncher.HookLauncherItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class HookLauncherStatsTooltipHandler {

    @SubscribeEvent
    public void onTooltip(ItemTooltipEvent event) {
        if (event == null) {
            return;
        }

        ItemStack stack = event.getItemStack();
        if (stack == null || stack.m_41619_()) {
            return;
        }

        // Compares by item identity with the registered hook launcher, so other items get no extra
        // lines.
        if (stack.m_41720_() != ModItems.HOOK_LAUNCHER.get()) {
            return;
        }

        double maxRange = HookLauncherItem.getEffectiveMaxRange(stack);
        double forwardSpeed = HookLauncherItem.getEffectiveForwardSpeed(stack);
        double retractSpeed = HookLauncherItem.getEffectiveRetractSpeed(stack);
        double pullSpeed = HookLauncherItem.getEffectivePullSpeed(stack);

        int maxEnergy = HookLauncherItem.getMaxEnergyStored(stack);

        int cdTicks = HookLauncherItem.getEffectiveCooldownTicks(stack);
        // Ticks are turned into seconds at 20 per second, using double division so partial seconds
        // are kept: 30 ticks gives 1.50s.
        double cdSeconds = cdTicks / 20.0;

        // An empty component adds a blank line between the existing tooltip and the stats.
        event.getToolTip().add(Component.m_237119_());
        event.getToolTip().add(Component.m_237113_("Hook Launcher").m_130940_(ChatFormatting.AQUA));

        // String.format without a locale uses the default one, so the decimal separator follows
        // the user's locale.
        event.getToolTip().add(Component.m_237113_(String.format("Max range: %.2f", maxRange)).m_130940_(ChatFormatting.DARK_AQUA));
        event.getToolTip().add(Component.m_237113_(String.format("Hook speed: %.2f", forwardSpeed)).m_130940_(ChatFormatting.DARK_AQUA));
        event.getToolTip().add(Component.m_237113_(String.format("Retract speed: %.2f", retractSpeed)).m_130940_(ChatFormatting.DARK_AQUA));
        event.getToolTip().add(Component.m_237113_(String.format("Reel-in speed: %.2f", pullSpeed)).m_130940_(ChatFormatting.DARK_AQUA));

        event.getToolTip().add(Component.m_237113_("Energy capacity: " + maxEnergy).m_130940_(ChatFormatting.GRAY));

        // A cooldown of zero or less leaves out the cooldown line.
        if (cdTicks > 0) {
            event.getToolTip().add(Component.m_237113_(String.format("Cooldown: %.2fs", cdSeconds)).m_130940_(ChatFormatting.GRAY));
        }
    }
}
