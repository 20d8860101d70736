/*
 * Sends a C2SCreeperSenseTriggerPacket to the server when the key bound to opts.f_92089_ is
 * pressed after shiftHeldTicks has reached 40 and no movement or sprint key has been pressed in
 * that window. The two static fields carry state between key events. A missing player resets both.
 */
package com.misator.heavybullet.client;

import com.misator.heavybullet.network.C2SCreeperSenseTriggerPacket;
import com.misator.heavybullet.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CreeperSenseKeyHandler {

    private CreeperSenseKeyHandler() {}

    private static int shiftHeldTicks = 0;
    private static boolean movementPressedDuringWindow = false;

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        if (event.getAction() != 1) return; // 1 = press

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            shiftHeldTicks = 0;
            movementPressedDuringWindow = false;
            return;
        }

        Options opts = mc.f_91066_;
        boolean shiftDown = opts.f_92090_.m_90857_();
        // The counter counts press events rather than ticks. Forty presses seen while shiftDown is
        // true are needed, the trigger key's own press included, and any press with shiftDown
        // false clears both fields.
        if (shiftDown) {
            shiftHeldTicks++;
        } else {
            shiftHeldTicks = 0;
            movementPressedDuringWindow = false;
        }

        int key = event.getKey();

        if (shiftDown && isMovementKey(key, opts)) {
            movementPressedDuringWindow = true;
        }

        if (key == opts.f_92089_.getKey().m_84873_()) {
            if (shiftHeldTicks >= 40 && !movementPressedDuringWindow) {
                try {
                    // A failed send is swallowed, and the counter is not reset afterwards, so
                    // further trigger presses can send again.
                    NetworkHandler.CHANNEL.sendToServer(new C2SCreeperSenseTriggerPacket());
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Compares the key with the codes of the five mappings read below. A null Options or any
     * exception gives false.
     */
    private static boolean isMovementKey(int key, Options opts) {
        if (opts == null) return false;
        try {
            int up = opts.f_92085_.getKey().m_84873_();
            int down = opts.f_92087_.getKey().m_84873_();
            int left = opts.f_92086_.getKey().m_84873_();
            int right = opts.f_92088_.getKey().m_84873_();
            int sprint = opts.f_92091_.getKey().m_84873_();
            return key == up || key == down || key == left || key == right || key == sprint;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
