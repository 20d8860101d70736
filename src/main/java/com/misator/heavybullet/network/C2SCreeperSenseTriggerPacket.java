/*
 * Handles a payload-free client request to trigger the creeper sense trinket for the sending
 * player, on the server work queue. The trinket config must be enabled, the item must be found
 * through the curios helper, and m_41519_ on the player's m_36335_() must not report the item.
 * Only then is level.m_254849_ called at the player's coordinates with config.explosionLevel, and
 * m_41524_ called with a tick count derived from the cooldown setting. Any throwable in these
 * steps aborts silently, except that a failed cooldown read falls back to 300 seconds.
 */
package com.misator.heavybullet.network;

import com.cozary.nameless_trinkets.init.ModItems;
import com.cozary.nameless_trinkets.items.trinkets.CreeperSense;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

import top.theillusivec4.curios.api.CuriosApi;

public class C2SCreeperSenseTriggerPacket {

    /**
     * The message has no fields, so encode writes nothing and decode builds a fresh instance.
     */
    public static void encode(C2SCreeperSenseTriggerPacket pkt, FriendlyByteBuf buf) {}

    public static C2SCreeperSenseTriggerPacket decode(FriendlyByteBuf buf) {
        return new C2SCreeperSenseTriggerPacket();
    }

    public static void handle(C2SCreeperSenseTriggerPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;

            Level level = sp.m_9236_();
            // Returns when the level is null or f_46443_ is set.
            if (level == null || level.f_46443_) return;

            CreeperSense.Stats config;
            try {
                // Casting through Object lets the cast compile whatever type getConfig declares. A
                // failing cast is caught and aborts the request.
                config = (CreeperSense.Stats) (Object) CreeperSense.INSTANCE.getConfig();
            } catch (Throwable ignored) {
                return;
            }
            if (config == null || !config.isEnable) return;

            Item creeperItem;
            try {
                creeperItem = ModItems.CREEPER_SENSE.get();
            } catch (Throwable ignored) {
                return;
            }
            if (creeperItem == null) return;

            try {
                // Only whether a match exists matters. The found curio itself is not used.
                Optional<?> found = CuriosApi.getCuriosHelper().findFirstCurio(sp, creeperItem);
                if (found.isEmpty()) return;
            } catch (Throwable ignored) {
                return;
            }

            try {
                if (sp.m_36335_().m_41519_(creeperItem)) return;
            } catch (Throwable ignored) {
                return;
            }

            try {
                level.m_254849_((Entity) null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), config.explosionLevel, Level.ExplosionInteraction.NONE);
            } catch (Throwable ignored) {
                return;
            }

            int seconds = 300;
            try {
                seconds = ModConfigHandler.COMMON.creeperSenseCooldownSeconds.get();
            } catch (Throwable ignored) {}

            // Converts at 20 ticks per second with a floor of 1: 300 s gives 6000 ticks, and 0 or
            // a negative value gives 1.
            int ticks = Math.max(1, seconds * 20);

            try {
                sp.m_36335_().m_41524_(creeperItem, ticks);
            } catch (Throwable ignored) {}
        });

        // Marked handled right away, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
