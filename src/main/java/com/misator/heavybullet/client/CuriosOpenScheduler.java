/*
 * Defers a Curios open request to the end of a later client tick. A request raises the volatile
 * countdown to at least 1. Once register() has subscribed the class, each END phase decrements it
 * and sends CPacketOpenCurios when it reaches zero, so repeated requests before that tick yield
 * one packet.
 */
package com.misator.heavybullet.client;

import com.misator.heavybullet.client.yukamibackpacktab.TabSwitchGuard;
import com.misator.heavybullet.mixin.yukamibackpacktab.AccessorYbtTabManagerSwitching;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.common.network.NetworkHandler;
import top.theillusivec4.curios.common.network.client.CPacketOpenCurios;

public final class CuriosOpenScheduler {
    private static volatile int requestTicks = 0;

    private CuriosOpenScheduler() {}

    public static void register() {
        MinecraftForge.EVENT_BUS.register(CuriosOpenScheduler.class);
    }

    public static void requestOpenCuriosNextTick() {
        requestTicks = Math.max(requestTicks, 1);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (requestTicks <= 0) return;

        requestTicks -= 1;
        if (requestTicks != 0) return;

        // When TabSwitchGuard is armed, the accessor's tab-switching flag is set before the packet
        // goes out. Failures of either step are ignored.
        if (TabSwitchGuard.isArmed()) {
            try { AccessorYbtTabManagerSwitching.heavybullet$setIsTabSwitching(true); } catch (Throwable ignored) {}
        }
        try {
            NetworkHandler.INSTANCE.send(PacketDistributor.SERVER.noArg(), new CPacketOpenCurios(ItemStack.f_41583_));
        } catch (Throwable ignored) {}
    }
}
