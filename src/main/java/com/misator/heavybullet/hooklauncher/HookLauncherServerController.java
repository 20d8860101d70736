/*
 * Runs the server side of the hook launcher on each player tick. It reads the per-player flags in
 * HookLauncherState and finds the launcher, then retracts the current hook, stays idle, or spawns
 * a new hook while charging launch energy and starting the item cooldown. Each branch writes the
 * launcher's CustomModelData so it renders as active or idle, then sends the active/pulling pair
 * to the client only when it differs from the last pair sent. Logging out resets the flags and
 * forgets the last sent pair, so the next login syncs again.
 */
package com.misator.heavybullet.hooklauncher;

import com.misator.heavybullet.ModEntities;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.hooklauncher.entity.HookLauncherHookEntity;
import com.misator.heavybullet.item.hooklauncher.HookLauncherItem;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.hooklauncher.S2CHookLauncherStatePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HookLauncherServerController {

    private HookLauncherServerController() {}

    // CustomModelData is stored in the ItemStack NBT (server: handled; client: for rendering)
    private static final String TAG_CUSTOM_MODEL_DATA = "CustomModelData";

    // Idle/active CustomModelData values
    private static final int CMD_IDLE = 0;
    private static final int CMD_ACTIVE = 1;

    // Per-player last synced state hash to avoid spamming network packets
    private static final Map<UUID, Integer> LAST_STATE_HASH = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;

        // When m_5833_ holds, the hook is told to retract and a stop is requested, returning early
        // every tick. The pending stop is only consumed by the mustStop branch on a later tick
        // once m_5833_ no longer holds.
        if (sp.m_5833_()) {
            requestStopAndRetractIfAny(sp);
            setLauncherModelActive(sp, false);
            syncStateToClientIfChanged(sp);
            return;
        }

        int hookId = HookLauncherState.getHookEntityId(sp);
        HookLauncherHookEntity hook = resolveHookEntity(sp, hookId);

        ItemStack launcher = findHookLauncherPreferCurios(sp);
        boolean hasItem = !launcher.m_41619_();

        boolean active = HookLauncherState.isActive(sp);
        boolean stopRequested = HookLauncherState.isStopRequested(sp);

        // Clean up stale hook id
        if (hookId != 0 && hook == null) {
            // The stored id no longer resolves to a hook entity, so it is dropped along with any
            // pending stop, and the spawn path below may run again this tick.
            HookLauncherState.clearHookEntityId(sp);
            HookLauncherState.clearStopRequest(sp);
        }

        // If stop requested OR mode/item says no hooking, retract existing hook
        boolean mustStop = stopRequested || !active || !hasItem;
        // setActive(false) also clears pulling. The model stays active while a hook still exists
        // so it shows during retraction; once the hook is gone, a later tick sets it idle.
        if (mustStop) {
            if (hook != null && !hook.isRetracting()) {
                hook.setRetracting(true);
            }

            HookLauncherState.setActive(sp, false);
            HookLauncherState.clearStopRequest(sp);

            setLauncherModelActive(sp, hook != null);
            syncStateToClientIfChanged(sp);
            return;
        }

        // Only spawn on server if no hook exists
        if (hook == null) {
            // If the trigger was already consumed, do not spawn again until it is reset
            if (HookLauncherState.isTriggerConsumed(sp)) {
                // The trigger stays consumed until resetTrigger runs, so keeping the launcher
                // active after a hook is gone does not relaunch it.
                setLauncherModelActive(sp, false);
                syncStateToClientIfChanged(sp);
                return;
            }

            // While on cooldown, stop and stay idle.
            int cdTicks = 0;
            try {
                // A failing lookup leaves cdTicks at 0, which skips both the cooldown check and
                // starting a new cooldown.
                cdTicks = HookLauncherItem.getEffectiveCooldownTicks(launcher);
            } catch (Throwable ignored) {}

            try {
                if (cdTicks > 0 && sp.m_36335_().m_41519_(ModItems.HOOK_LAUNCHER.get())) {
                    // requestStop also clears active, so the next tick takes the mustStop branch,
                    // which clears the request again.
                    HookLauncherState.requestStop(sp);
                    setLauncherModelActive(sp, false);
                    syncStateToClientIfChanged(sp);
                    return;
                }
            } catch (Throwable ignored) {}

            if (!HookLauncherItem.hasEnoughEnergyToLaunch(launcher)) {
                // The stop request is cleared right after being set, so the net effect is only
                // setActive(false): the launcher turns off with no pending stop.
                HookLauncherState.requestStop(sp);
                HookLauncherState.clearStopRequest(sp);
                setLauncherModelActive(sp, false);
                syncStateToClientIfChanged(sp);
                return;
            }

            HookLauncherHookEntity e = new HookLauncherHookEntity(ModEntities.HOOK_LAUNCHER_HOOK.get(), sp.m_9236_());
            e.initFromOwner(sp);
            sp.m_9236_().m_7967_(e);

            // Storing the new hook's network id lets later ticks find it again through
            // resolveHookEntity.
            HookLauncherState.setHookEntityId(sp, e.m_19879_());
            HookLauncherState.setPulling(sp, true);

            // One shot per trigger
            HookLauncherState.setTriggerConsumed(sp, true);
            // Launch energy is charged once per spawn; a stack without an energy capability is
            // charged nothing.
            launcher.getCapability(ForgeCapabilities.ENERGY).ifPresent(s -> s.extractEnergy(HookLauncherItem.cfgEnergyOnLaunch(), false));

            // Start cooldown
            if (cdTicks > 0) {
                try {
                    sp.m_36335_().m_41524_(ModItems.HOOK_LAUNCHER.get(), cdTicks);
                } catch (Throwable ignored) {}
            }

            setLauncherModelActive(sp, true);
            syncStateToClientIfChanged(sp);
            return;
        }

        // Hook exists on server
        setLauncherModelActive(sp, true);
        syncStateToClientIfChanged(sp);
    }

    /**
     * The client starts idle after a relog, so the launcher's state and the last sent state are
     * cleared when the player logs out; the saved data then holds no hook and no used trigger.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        HookLauncherState.setActive(sp, false);
        HookLauncherState.clearStopRequest(sp);
        HookLauncherState.clearHookEntityId(sp);
        HookLauncherState.resetTrigger(sp);
        LAST_STATE_HASH.remove(sp.m_20148_());
    }

    /**
     * Packs active into bit 0 and pulling into bit 1, so active without pulling gives 1 and both
     * give 3. It sends only when this differs from the stored value for the player's UUID, and the
     * first call per player always sends. The value is stored before sending, so a failed send is
     * not retried until the state changes.
     */
    private static void syncStateToClientIfChanged(ServerPlayer sp) {
        if (sp == null) return;

        boolean active = HookLauncherState.isActive(sp);
        boolean pulling = HookLauncherState.isPulling(sp);

        int hash = (active ? 1 : 0) | (pulling ? 2 : 0);

        UUID id = sp.m_20148_();
        Integer prev = LAST_STATE_HASH.get(id);
        if (prev != null && prev == hash) return;

        LAST_STATE_HASH.put(id, hash);

        try {
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new S2CHookLauncherStatePacket(active, pulling)
            );
        } catch (Throwable ignored) {}
    }

    /**
     * The hook id and the stop request are both cleared later, by the mustStop branch of
     * onPlayerTick.
     */
    private static void requestStopAndRetractIfAny(ServerPlayer sp) {
        if (sp == null) return;
        int hookId = HookLauncherState.getHookEntityId(sp);
        HookLauncherHookEntity hook = resolveHookEntity(sp, hookId);
        if (hook != null) hook.setRetracting(true);

        // The actual cleanup is handled in onPlayerTick when mustStop is true
        HookLauncherState.requestStop(sp);
    }

    /**
     * Id 0 means no hook. The id is looked up with m_6815_ in the player's level and accepted only
     * if it is a hook entity, so an id now held by another entity yields null.
     */
    private static HookLauncherHookEntity resolveHookEntity(ServerPlayer sp, int id) {
        if (sp == null || id == 0) return null;
        try {
            Entity e = sp.m_9236_().m_6815_(id);
            return (e instanceof HookLauncherHookEntity he) ? he : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static ItemStack findHookLauncherPreferCurios(ServerPlayer player) {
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

    /**
     * Writes CMD_ACTIVE or CMD_IDLE into the stack found by the same curios-then-hands search,
     * writing only when the stored int differs. If no launcher is found, nothing is updated.
     */
    private static void setLauncherModelActive(ServerPlayer sp, boolean active) {
        if (sp == null) return;

        ItemStack stack = findHookLauncherPreferCurios(sp);
        if (stack.m_41619_()) return;

        CompoundTag tag = stack.m_41784_();
        int desired = active ? CMD_ACTIVE : CMD_IDLE;

        int current = tag.m_128451_(TAG_CUSTOM_MODEL_DATA);
        if (current != desired) {
            tag.m_128405_(TAG_CUSTOM_MODEL_DATA, desired);
            stack.m_41751_(tag);
        }
    }
}
