/*
 * Hooks the client tick to run the two delayed backpack helpers and to ask the server for an
 * upgrade-item cleanup when a screen closes. Creating an instance registers it on the Forge event
 * bus. On each END phase it ticks both helpers first, so they run even when cleanup is off. It
 * then compares the current screen field with the value from the last tick and sends one cleanup
 * packet on the open-to-closed edge.
 */
package com.misator.heavybullet.client.sbp;

import com.misator.heavybullet.backpack.upgradeitems.C2SBackpackUpgradeItemsCleanupRequestPacket;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class GuiCloseUpgradeCleanupClientTick {

    /**
     * Screen state from the previous tick, shared across instances because it is static.
     */
    private static boolean wasAnyScreenOpen = false;

    public GuiCloseUpgradeCleanupClientTick() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // Drive delayed SBP backpack open requests even when cleanup is disabled.
        SbpBackpackOpenClient.tick();

        // Drive yukami (and other) block-based "open container" requests.
        BackpackBlockUseClient.tick();

        if (!isEnabled()) {
            // Reset so that re-enabling, or a player returning, starts from "closed" and cannot
            // send a packet for an old close.
            wasAnyScreenOpen = false;
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            wasAnyScreenOpen = false;
            return;
        }

        boolean isOpenNow = mc.f_91080_ != null;

        // Only the change from open to closed sends the packet; a screen that stays open or stays
        // closed sends nothing.
        if (wasAnyScreenOpen && !isOpenNow) {
            NetworkHandler.CHANNEL.sendToServer(new C2SBackpackUpgradeItemsCleanupRequestPacket());
        }

        wasAnyScreenOpen = isOpenNow;
    }

    private static boolean isEnabled() {
        try {
            return ModConfigHandler.COMMON.sbpDropUpgradeItemsOnGuiClose.get();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
