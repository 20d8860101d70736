/*
 * Drains energy from the hook launcher on each server tick while the player's active flag is set.
 * The launcher is looked up in curios slots first, then the main hand, then the off hand. The
 * per-tick cost is extracted through the Forge energy capability. If no launcher is found, or the
 * full cost can't be extracted, the active flag is cleared; through setActive this also clears
 * pulling and rise intent.
 */
package com.misator.heavybullet.hooklauncher;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.item.hooklauncher.HookLauncherItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HookLauncherEnergyDrainServer {

    private HookLauncherEnergyDrainServer() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acting only on the END phase charges the cost once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof net.minecraft.server.level.ServerPlayer sp)) return;

        // Drain energy only while the launcher is active.
        if (!HookLauncherState.isActive(sp)) return;

        ItemStack launcher = findHookLauncherPreferCurios(sp);
        if (launcher.m_41619_()) {
            // If state is active but item missing, force deactivate to avoid a "zombie" state.
            HookLauncherState.setActive(sp, false);
            return;
        }

        int perTick = HookLauncherItem.getEffectiveEnergyPerTickUse(launcher);
        // A zero or negative cost drains nothing and leaves the active flag alone.
        if (perTick <= 0) return;

        // If not enough energy, stop hooking server-side as well.
        if (!drainEnergy(launcher, perTick)) {
            HookLauncherState.setActive(sp, false);
        }
    }

    /**
     * Extracts for real, not as a simulation, and returns true only when the full amount came out.
     * A stack without an energy capability, or any thrown error, counts as failure. For example,
     * asking for 50 when the storage gives 30 returns false, and whatever was extracted is not put
     * back.
     */
    private static boolean drainEnergy(ItemStack stack, int amount) {
        try {
            final boolean[] ok = {false};
            stack.getCapability(ForgeCapabilities.ENERGY).ifPresent(storage -> {
                int extracted = storage.extractEnergy(amount, false);
                ok[0] = extracted >= amount;
            });
            return ok[0];
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the first curios stack, then the main-hand or off-hand stack only if it is the
     * launcher item, otherwise f_41583_. Any failure in the curios lookup falls through to the
     * hands.
     */
    private static ItemStack findHookLauncherPreferCurios(net.minecraft.server.level.ServerPlayer player) {
        try {
            for (SlotResult slot : CuriosApi.getCuriosHelper().findCurios(player, ModItems.HOOK_LAUNCHER.get())) {
                ItemStack s = slot.stack();
                if (!s.m_41619_()) return s;
            }
        } catch (Throwable ignored) {}

        ItemStack main = player.m_21205_();
        if (!main.m_41619_() && main.m_41720_() == ModItems.HOOK_LAUNCHER.get()) return main;
        ItemStack off = player.m_21206_();
        if (!off.m_41619_() && off.m_41720_() == ModItems.HOOK_LAUNCHER.get()) return off;

        return ItemStack.f_41583_;
    }
}
