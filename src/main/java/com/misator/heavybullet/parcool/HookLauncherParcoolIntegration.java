/*
 * Charges ParCool stamina while the hook launcher is active and switches it off when stamina runs
 * out. On the client, each end of tick reads HookLauncherClientState, picks the pull or hold cost
 * from HookLauncherItem, consumes and syncs, and on exhaustion calls requestDisableClient. That
 * call clears the local state and sends C2SUseHookLauncherPacket(false). On the server, each
 * player tick only checks stamina and clears HookLauncherState; it never drains.
 */
package com.misator.heavybullet.parcool;

import com.alrex.parcool.common.capability.IStamina;
import com.alrex.parcool.common.capability.stamina.ParCoolStamina;
import com.alrex.parcool.common.network.SyncStaminaMessage;
import com.misator.heavybullet.client.hooklauncher.HookLauncherClientState;
import com.misator.heavybullet.hooklauncher.HookLauncherState;
import com.misator.heavybullet.item.hooklauncher.HookLauncherItem;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.hooklauncher.C2SUseHookLauncherPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HookLauncherParcoolIntegration {
    private HookLauncherParcoolIntegration() {}

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Player player;
        try {
            var mc = Minecraft.m_91087_();
            player = (mc != null) ? mc.f_91074_ : null;
        } catch (Throwable ignored) { return; }
        if (player == null) return;

        // Nothing is charged unless the client-side state says the launcher is active.
        if (!HookLauncherClientState.isActive()) return;

        IStamina stamina = IStamina.get(player);
        if (stamina == null) {
            // Safety: if stamina missing, turn off
            requestDisableClient();
            return;
        }

        // Pulling and holding have separate per-tick costs.
        int perTick = HookLauncherClientState.isPulling()
                ? HookLauncherItem.cfgStaminaPullPerTickUse()
                : HookLauncherItem.cfgStaminaHoldPerTickUse();
        // A cost of zero or less means this mode is free, so exhaustion is not checked at all.
        if (perTick <= 0) return;

        // Exhaustion is set and synced before the disable request, so ParCool and the server both
        // see the empty state.
        if (stamina.isExhausted() || safeGet(stamina) <= 0) {
            stamina.setExhaustion(true);
            trySync(player);
            requestDisableClient();
            return;
        }

        consume(stamina, perTick);
        trySync(player);

        // Checked again after consuming, so the tick that empties stamina also sends the disable
        // request.
        if (stamina.isExhausted() || safeGet(stamina) <= 0) {
            requestDisableClient();
        }
    }

    @SubscribeEvent
    public static void onServerPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The instanceof pattern both filters and binds; the f_46443_ check below additionally
        // skips client levels.
        if (!(event.player instanceof ServerPlayer sp)) return;
        if (sp.m_9236_().f_46443_) return;

        if (!HookLauncherState.isActive(sp)) return;

        IStamina stamina = IStamina.get(sp);
        if (stamina == null) {
            // A missing capability switches the launcher off here as well.
            HookLauncherState.setActive(sp, false);
            return;
        }
        if (stamina.isExhausted() || safeGet(stamina) <= 0) {
            HookLauncherState.setActive(sp, false);
        }
    }

    /**
     * Both steps share one try, so an exception while clearing the local state also skips sending
     * the packet.
     */
    private static void requestDisableClient() {
        try {
            // 1st - stop prediction locally
            HookLauncherClientState.setActive(false);
            // 2nd - request server
            NetworkHandler.CHANNEL.sendToServer(new C2SUseHookLauncherPacket(false));
        } catch (Throwable ignored) {}
    }

    private static int safeGet(IStamina s) {
        try { return s.get(); } catch (Throwable ignored) { return 0; }
    }

    private static void trySync(Player player) {
        try { SyncStaminaMessage.sync(player); } catch (Throwable ignored) {}
    }

    /**
     * If ParCoolStamina.consume throws, control falls through to the manual path and subtracts
     * again by set. Example of that path: before 4, perTick 6 gives 0, and exhaustion is set.
     */
    private static void consume(IStamina stamina, int perTick) {
        if (perTick <= 0) return;
        try {
            if (stamina instanceof ParCoolStamina) {
                stamina.consume(perTick);
                return;
            }
        } catch (Throwable ignored) {}

        int before = safeGet(stamina);
        int next = Math.max(0, before - perTick);
        try {
            stamina.set(next);
            if (next <= 0) stamina.setExhaustion(true);
        } catch (Throwable ignored) {}
    }
}
