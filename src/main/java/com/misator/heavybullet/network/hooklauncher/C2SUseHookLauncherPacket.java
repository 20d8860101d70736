/*
 * Turns the client's hook launcher trigger state into server-side HookLauncherState changes. A
 * release stops the launcher and resets the trigger. A press starts launching and pulling only if
 * the trigger is not already consumed, a launcher is found and it has enough energy. Otherwise the
 * press requests a stop. The launcher search prefers Curios slots over the two hand stacks.
 */
package com.misator.heavybullet.network.hooklauncher;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.hooklauncher.HookLauncherState;
import com.misator.heavybullet.item.hooklauncher.HookLauncherItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public class C2SUseHookLauncherPacket {
    private final boolean activeDown;

    public C2SUseHookLauncherPacket(boolean activeDown) {
        this.activeDown = activeDown;
    }

    public static void encode(C2SUseHookLauncherPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.activeDown);
    }

    public static C2SUseHookLauncherPacket decode(FriendlyByteBuf buf) {
        return new C2SUseHookLauncherPacket(buf.readBoolean());
    }

    public static void handle(C2SUseHookLauncherPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            if (ctx.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
                return;
            }
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;

            // The release path runs whether or not a launcher is held, calling requestStop before
            // resetTrigger.
            if (!pkt.activeDown) {
                HookLauncherState.requestStop(sp);
                HookLauncherState.resetTrigger(sp);
                return;
            }

            // A press while the trigger reports consumed returns without changing any state.
            if (HookLauncherState.isTriggerConsumed(sp)) return;

            ItemStack launcher = findHookLauncherPreferCurios(sp);
            if (launcher.m_41619_()) {
                HookLauncherState.requestStop(sp);
                return;
            }

            // A found launcher without enough energy gets the same stop request as a missing one.
            if (!HookLauncherItem.hasEnoughEnergyToLaunch(launcher)) {
                HookLauncherState.requestStop(sp);
                return;
            }

            HookLauncherState.clearStopRequest(sp);
            HookLauncherState.setActive(sp, true);
            HookLauncherState.setPulling(sp, true);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Returns the first non-empty Curios match. Any error from the Curios API is swallowed, and
     * the hand stacks are searched instead.
     */
    private static ItemStack findHookLauncherPreferCurios(ServerPlayer player) {
        try {
            var helper = CuriosApi.getCuriosHelper();
            for (SlotResult slot : helper.findCurios(player, ModItems.HOOK_LAUNCHER.get())) {
                ItemStack s = slot.stack();
                if (!s.m_41619_()) return s;
            }
        } catch (Throwable ignored) { }

        ItemStack main = player.m_21205_();
        // m_21205_ is checked before m_21206_, each only counting when it holds HOOK_LAUNCHER, and
        // ItemStack.f_41583_ is returned when neither matches.
        if (!main.m_41619_() && main.m_41720_() == ModItems.HOOK_LAUNCHER.get()) return main;
        ItemStack off = player.m_21206_();
        if (!off.m_41619_() && off.m_41720_() == ModItems.HOOK_LAUNCHER.get()) return off;

        return ItemStack.f_41583_;
    }
}
