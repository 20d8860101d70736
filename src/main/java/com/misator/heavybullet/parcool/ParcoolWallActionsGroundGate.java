/*
 * Listens on the client Forge bus for ParCool's try-to-start and try-to-continue action events,
 * and vetoes the action when the gate is on, the player passes two state checks and the action's
 * class is listed in the common config. Both listeners share one handler, which runs cheap null
 * and flag checks before the list lookup.
 */
package com.misator.heavybullet.parcool;

import com.alrex.parcool.api.unstable.action.ParCoolActionEvent;
import com.alrex.parcool.common.action.Action;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ParcoolWallActionsGroundGate {

    private ParcoolWallActionsGroundGate() {
    }

    @SubscribeEvent
    public static void heavybullet_onTryStart(ParCoolActionEvent.TryToStartEvent evt) {
        handle(evt);
    }

    @SubscribeEvent
    public static void heavybullet_onTryContinue(ParCoolActionEvent.TryToContinueEvent evt) {
        handle(evt);
    }

    // Denies configured actions for the local player while standing on the ground.
    private static void handle(ParCoolActionEvent evt) {
        if (evt == null) {
            return;
        }
        if (!isEnabled()) {
            return;
        }

        Player player = evt.getPlayer();
        Action action = evt.getAction();
        if (player == null || action == null) {
            return;
        }

        // Both player checks must return true before the list is consulted; if either is false,
        // the event is left untouched.
        if (!player.m_7578_()) {
            return;
        }
        if (!player.m_20096_()) {
            return;
        }

        if (!shouldBlockOnGround(action)) {
            return;
        }

        // Setting both a DENY result and cancellation means a listener that reads either one sees
        // the veto.
        evt.setResult(Event.Result.DENY);
        evt.setCanceled(true);
    }

    private static boolean isEnabled() {
        try {
            return ModConfigHandler.COMMON.parcoolBlockWallActionsWhileOnGround.get();
        } catch (Throwable ignored) {
            // If the flag cannot be read, the gate counts as enabled.
            return true;
        }
    }

    private static boolean shouldBlockOnGround(Action action) {
        String className;
        try {
            className = action.getClass().getName();
        } catch (Throwable ignored) {
            return false;
        }

        List<? extends String> list;
        try {
            list = ModConfigHandler.COMMON.parcoolGroundGateActionClasses.get();
        } catch (Throwable ignored) {
            // Unlike the enable flag, an unreadable list blocks nothing.
            return false;
        }

        if (list == null || list.isEmpty()) {
            return false;
        }

        for (String entry : list) {
            if (entry == null || entry.isEmpty()) {
                continue;
            }
            // Matching is exact and case-sensitive against the runtime binary class name, so
            // subclasses do not match, and nested classes must be written with '$'.
            if (entry.equals(className)) {
                return true;
            }
        }
        return false;
    }
}
