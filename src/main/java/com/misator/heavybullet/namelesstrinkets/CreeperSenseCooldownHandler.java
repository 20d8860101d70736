package com.misator.heavybullet.namelesstrinkets;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * Persist Creeper Sense cooldown across logouts.
 * Stores remaining cooldown as percent (0..1) in player persistent data on logout
 * and restores remaining ticks (approximate using configured total cooldown) on login.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CreeperSenseCooldownHandler {
    private static final String TAG = "HB_CreeperSenseCooldown";

    private static volatile Item ITEM = null;

    private CreeperSenseCooldownHandler() {}

    /**
     * A null result is not cached, so while the item is missing the lookup repeats on each login
     * and logout.
     */
    private static Item resolveItem() {
        Item i = ITEM;
        if (i != null) return i;
        try {
            ResourceLocation id = new ResourceLocation("nameless_trinkets", "creeper_sense");
            i = ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
        } catch (Throwable ignored) {
            i = null;
        }
        ITEM = i;
        return i;
    }

    @SubscribeEvent
    public static void onPlayerLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer sp = (ServerPlayer) event.getEntity();
        Item item = resolveItem();
        if (item == null) return;

        // only save if the player currently has the item equipped (defensive)
        try {
            // Without the item equipped at logout, nothing is stored. Any tag saved earlier is
            // left as it is.
            Optional<SlotResult> res = CuriosApi.getCuriosHelper().findFirstCurio(sp, item);
            if (res.isEmpty()) return;
        } catch (Throwable ignored) {
            return;
        }

        try {
            // This stores a fraction from 0 to 1, not ticks. That way the restored time follows
            // the cooldown configured at the next login.
            float percentRemaining = sp.m_36335_().m_41521_(item, 0.0F);
            CompoundTag data = sp.getPersistentData();
            data.m_128350_(TAG, percentRemaining);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onPlayerLogIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer sp = (ServerPlayer) event.getEntity();
        Item item = resolveItem();
        if (item == null) return;

        // only restore if player currently has the item equipped (curios) to avoid mismatches
        try {
            // If the item is not equipped at login, the stored tag is kept. It is applied at a
            // later login where the item is equipped.
            Optional<SlotResult> res = CuriosApi.getCuriosHelper().findFirstCurio(sp, item);
            if (res.isEmpty()) return;
        } catch (Throwable ignored) {
            return;
        }

        try {
            CompoundTag data = sp.getPersistentData();
            if (!data.m_128441_(TAG)) return;
            float percent = data.m_128457_(TAG);
            // remove stored flag first to avoid repeatedly applying
            data.m_128473_(TAG);

            // read configured total cooldown (seconds) from common config; fallback to 300s
            int totalSeconds = 300;
            try {
                // A value that is not an Integer throws here, and 300 seconds is used instead.
                totalSeconds = (Integer) ModConfigHandler.COMMON.creeperSenseCooldownSeconds.get();
            } catch (Throwable ignored) {
                totalSeconds = 300;
            }

            int totalTicks = Math.max(1, totalSeconds * 20);
            // Example: with 300 s, totalTicks = 6000, and a stored 0.25 gives 1500 ticks. Even a
            // stored 0 gives at least 1 tick. A zero or negative config gives totalTicks of 1.
            int remainingTicks = Math.max(1, Math.round(percent * totalTicks));

            // apply remaining cooldown to player's cooldown tracker so usage is blocked until then
            sp.m_36335_().m_41524_(item, remainingTicks);
        } catch (Throwable ignored) {
        }
    }
}
