/*
 * Each client tick END, while the player wears or holds a hook launcher, turns the use key and the
 * combined W/Space state into server packets sent only when a state changes. Static flags hold the
 * last value sent; when no launcher is found they are reset and the local client state is set
 * inactive. The annotation subscribes the class to the Forge bus on the client side only, so no
 * manual registration is needed.
 */
package com.misator.heavybullet.client.hooklauncher;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.hooklauncher.C2SHookLauncherHoldRiseIntentPacket;
import com.misator.heavybullet.network.hooklauncher.C2SUseHookLauncherPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HookLauncherClientInputHandler {
    private HookLauncherClientInputHandler() {}

    /**
     * Last use-key state sent to the server; comparing against it each tick limits packets to
     * transitions.
     */
    private static boolean lastKeybindDown = false;
    private static boolean lastRightClickDown = false;
    private static boolean lastRiseIntentDown = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc;
        try {
            mc = Minecraft.m_91087_();
        } catch (Throwable ignored) {
            return;
        }

        // Returns early until the player and the other client field read here are both non-null.
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return;

        // ВАЖНО: не показываем HUD/не даём управление, если Launcher не надет/не в руке
        ItemStack launcher = findHookLauncherPreferCurios(mc.f_91074_);
        // The flags reset without sending anything, so after re-equipping a key that is already
        // held compares against false and goes out as a fresh press.
        if (launcher.m_41619_()) {
            lastKeybindDown = false;
            lastRightClickDown = false;
            lastRiseIntentDown = false;
            HookLauncherClientState.setActive(false);
            return;
        }

        // 1) Keybind (G): edge-based
        if (HookLauncherKeybinds.USE_HOOK_LAUNCHER != null) {
            // Example: holding G for three ticks then releasing sends true on the first tick and
            // false on the release tick, with nothing sent in between.
            boolean down = HookLauncherKeybinds.USE_HOOK_LAUNCHER.m_90857_();
            if (down != lastKeybindDown) {
                NetworkHandler.CHANNEL.sendToServer(new C2SUseHookLauncherPacket(down));
                lastKeybindDown = down;
                // The local active flag follows the key at once instead of waiting for a server
                // sync.
                HookLauncherClientState.setActive(down);
            }
        }

        // 2) Right click is not tracked
        lastRightClickDown = false;

        // 3) Rise intent (W/Space): edge-based
        {
            boolean wDown = false;
            boolean spaceDown = false;
            // Each key is read in its own try, so a failure on one leaves it false without losing
            // the other.
            try { wDown = mc.f_91066_.f_92085_.m_90857_(); } catch (Throwable ignored2) {}
            try { spaceDown = mc.f_91066_.f_92089_.m_90857_(); } catch (Throwable ignored2) {}
            // Either key counts; holding W and then also pressing Space sends nothing more,
            // because the combined value stays true.
            boolean riseDown = wDown || spaceDown;

            if (riseDown != lastRiseIntentDown) {
                NetworkHandler.CHANNEL.sendToServer(new C2SHookLauncherHoldRiseIntentPacket(riseDown));
                lastRiseIntentDown = riseDown;
            }
        }
    }

    /**
     * Searches Curios slots first, then the stack read into main, then off; returns the first
     * non-empty HOOK_LAUNCHER stack, or the empty stack when none matches.
     */
    private static ItemStack findHookLauncherPreferCurios(Player player) {
        // Curios first
        try {
            for (SlotResult slot : CuriosApi.getCuriosHelper().findCurios(player, ModItems.HOOK_LAUNCHER.get())) {
                ItemStack s = slot.stack();
                if (!s.m_41619_()) return s;
            }
        } catch (Throwable ignored) {}

        // Hands as fallback
        ItemStack main = player.m_21205_();
        if (!main.m_41619_() && main.m_41720_() == ModItems.HOOK_LAUNCHER.get()) return main;

        ItemStack off = player.m_21206_();
        if (!off.m_41619_() && off.m_41720_() == ModItems.HOOK_LAUNCHER.get()) return off;

        return ItemStack.f_41583_;
    }
}
