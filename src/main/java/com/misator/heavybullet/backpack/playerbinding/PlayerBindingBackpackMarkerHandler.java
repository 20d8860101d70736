/*
 * Follows dropped sophisticatedbackpacks backpack entities whose NBT holds a player-binding
 * upgrade ID, and keeps the bound owner's client marker in step with them. Joining entities are
 * resolved to an owner through PlayerBindingSavedData and stored in TRACKED under their entity
 * UUID. An active marker is sent at once if that owner is online. At the end of each level tick,
 * every entry for that level is checked again, then resent with its new position when it changes
 * block, or resent unchanged every REFRESH_INTERVAL_TICKS ticks. A leave event or any failed check
 * removes the entry and sends an inactive marker with no position.
 */
package com.misator.heavybullet.backpack.playerbinding;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tracks SBP backpack ItemEntities that carry PlayerBinding upgrade in their backpack's upgrade list.
 * Sends S2C packet to the owner with the marker (enter/position or leave).
 * Also handles repositioning markers when items roll between blocks and periodic refreshes.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerBindingBackpackMarkerHandler {

    private static final ResourceLocation PLAYERBINDING_UPGRADE_ID = new ResourceLocation("heavybullet", "playerbinding_upgrade");
    private static final String SBP_NAMESPACE = "sophisticatedbackpacks";
    // NBT tag we write on the backpack ItemStack when it's dropped. Value = server game time (long).
    private static final String DROP_TIME_TAG = "HB_BoundDropTime";

    /**
     * Per-entity state: owner is fixed when the entry is created, and only onLevelTick changes
     * lastSentPos and ticksSinceRefresh.
     */
    private static class Tracked {
        /**
         * Held weakly so the map does not keep a discarded entity reachable; onLevelTick treats a
         * cleared reference like a removed entity.
         */
        final WeakReference<Entity> ref;
        UUID owner;
        long lastSentPos; // packed full block pos (long)
        int ticksSinceRefresh;

        Tracked(Entity e, UUID owner, long posLong) {
            this.ref = new WeakReference<>(e);
            this.owner = owner;
            this.lastSentPos = posLong;
            this.ticksSinceRefresh = 0;
        }
    }

    /**
     * Shared by the join, leave and tick handlers; a second join with the same entity UUID
     * replaces the earlier entry.
     */
    private static final Map<UUID, Tracked> TRACKED = new ConcurrentHashMap<>();

    // how often (ticks) to refresh markers for tracked entities while they remain stable
    private static final int REFRESH_INTERVAL_TICKS = 10;

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        Entity e = event.getEntity();
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ItemStack stack = tryGetItemStack(e);
        if (stack.m_41619_()) return;
        if (!isSbpBackpack(stack)) return;
        // Searches the whole stack tag recursively; a null tag or no matching upgrade gives null,
        // and the entity is never tracked.
        UUID bindingId = findPlayerBindingId(stack.m_41783_());
        if (bindingId == null) return;
        // store the server game time at the moment it's dropped
        if (!stack.m_41784_().m_128441_(DROP_TIME_TAG)) stack.m_41784_().m_128356_(DROP_TIME_TAG, level.m_46467_());

        // A binding ID with no registered owner is not tracked, even though the drop time above
        // has already been written to the stack.
        UUID owner = PlayerBindingSavedData.getOwnerByBackpack(level, bindingId);
        if (owner == null) return;
        // Coordinates are floored before packing, so an item at x = -0.3 counts as block -1, not
        // 0. onLevelTick packs the same way, so the two values stay equal while the item remains
        // in one block.
        long posLong = BlockPos.m_121882_((int) Math.floor(e.m_20185_()), (int) Math.floor(e.m_20186_()), (int) Math.floor(e.m_20189_()));
        TRACKED.put(e.m_20148_(), new Tracked(e, owner, posLong));
        // The owner is looked up among online players; an offline owner still gets an entry, and
        // markers reach them once they are online and the item moves or a refresh is due.
        ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(owner);
        if (ownerPlayer != null) {
            PlayerBindingS2CMarkerPacket.send(ownerPlayer, owner, BlockPos.m_122022_(posLong), true, level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        Entity e = event.getEntity();
        var level = event.getLevel();
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Any leaving entity is removed, whatever the reason; the inactive marker goes out only if
        // an entry existed.
        Tracked tr = TRACKED.remove(e.m_20148_());
        if (tr != null) {
            ServerPlayer ownerPlayer = serverLevel.m_7654_().m_6846_().m_11259_(tr.owner);
            if (ownerPlayer != null) {
                PlayerBindingS2CMarkerPacket.send(ownerPlayer, tr.owner, null, false, serverLevel.m_46472_());
            }
        }
    }

    /**
     * Each entry passes through the same checks in order; the first failure sends an inactive
     * marker and drops the entry, and only entries that pass every check get position updates.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        // Loops over a snapshot of the keys so entries can be removed during the loop; entities
        // that join mid-loop are handled on the next tick.
        List<UUID> keys = new ArrayList<>(TRACKED.keySet());
        for (UUID euuid : keys) {
            Tracked tr = TRACKED.get(euuid);
            if (tr == null) continue;
            Entity e = tr.ref.get();
            if (e == null || e.m_213877_()) {
                sendDeactivate(level, tr.owner);
                TRACKED.remove(euuid);
                continue;
            }
            if (e.m_9236_() != level) {
                // entity is in another dimension/level — skip it here so it isn't removed incorrectly
                continue;
            }
            ItemStack stack = tryGetItemStack(e);
            if (stack.m_41619_() || !isSbpBackpack(stack)) {
                sendDeactivate(level, tr.owner);
                TRACKED.remove(euuid);
                continue;
            }
            UUID bindingId = findPlayerBindingId(stack.m_41783_());
            if (bindingId == null) {
                sendDeactivate(level, tr.owner);
                TRACKED.remove(euuid);
                continue;
            }
            // The owner is looked up again on every tick, so removing or reassigning a binding in
            // saved data ends the old owner's marker within one tick.
            UUID currentOwner = PlayerBindingSavedData.getOwnerByBackpack(level, bindingId);
            if (currentOwner == null) {
                sendDeactivate(level, tr.owner);
                TRACKED.remove(euuid);
                continue;
            }
            if (!currentOwner.equals(tr.owner)) {
                sendDeactivate(level, tr.owner);
                TRACKED.remove(euuid);
                continue;
            }
            // compute current full-block pos
            long posLong = BlockPos.m_121882_((int) Math.floor(e.m_20185_()), (int) Math.floor(e.m_20186_()), (int) Math.floor(e.m_20189_()));
            // Example: an item rolling from packed position A to B sends B at once and resets the
            // refresh counter, so refreshes only count ticks with no block change.
            boolean movedToNewBlock = (posLong != tr.lastSentPos);
            if (movedToNewBlock) {
                tr.lastSentPos = posLong;
                tr.ticksSinceRefresh = 0;
                ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(tr.owner);
                if (ownerPlayer != null) {
                    PlayerBindingS2CMarkerPacket.send(ownerPlayer, tr.owner, BlockPos.m_122022_(posLong), true, level.m_46472_());
                }
                continue;
            }
            // if no movement, still refresh periodically
            tr.ticksSinceRefresh++;
            // With the interval at 10, the counter reaches 10 on the tenth straight stable tick,
            // giving one resend of lastSentPos every 10 ticks while nothing moves.
            if (tr.ticksSinceRefresh >= REFRESH_INTERVAL_TICKS) {
                tr.ticksSinceRefresh = 0;
                ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(tr.owner);
                if (ownerPlayer != null) {
                    PlayerBindingS2CMarkerPacket.send(ownerPlayer, tr.owner, BlockPos.m_122022_(tr.lastSentPos), true, level.m_46472_());
                }
            }
        }
    }

    /**
     * Used by every failure branch in onLevelTick; nothing is sent when the owner is offline, so
     * their client keeps the last marker it received.
     */
    private static void sendDeactivate(ServerLevel level, UUID owner) {
        ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(owner);
        if (ownerPlayer != null) {
            PlayerBindingS2CMarkerPacket.send(ownerPlayer, owner, null, false, level.m_46472_());
        }
    }

    /**
     * Accepts any item registered under SBP_NAMESPACE whose path contains "backpack". For example,
     * a path "x_backpack" passes and "x_upgrade" does not, and an item with no registry key fails.
     */
    private static boolean isSbpBackpack(ItemStack stack) {
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return itemId != null && SBP_NAMESPACE.equals(itemId.m_135827_()) && itemId.m_135815_().contains("backpack");
    }

    /**
     * Entities that are not an ItemEntity are probed by reflection for a public no-argument
     * getItem that returns an ItemStack. Any exception or other return type is swallowed, and the
     * ItemStack.f_41583_ constant is returned to go through the callers' checks.
     */
    private static ItemStack tryGetItemStack(Entity e) {
        if (e instanceof ItemEntity ie) {
            return ie.m_32055_();
        }
        try {
            Method m = e.getClass().getMethod("getItem");
            Object res = m.invoke(e);
            if (res instanceof ItemStack s) return s;
        } catch (Throwable ignored) {}
        return ItemStack.f_41583_;
    }

    /**
     * Depth-first search over compounds and lists that returns the first UUID found; a compound
     * whose own id matches but gives no UUID still has its children searched.
     */
    private static UUID findPlayerBindingId(Tag tag) {
        if (tag == null) return null;
        if (tag instanceof CompoundTag comp) {
            if (comp.m_128425_("id", 8)) {
                String idStr = comp.m_128461_("id");
                // Exact match on the full namespaced id, so an upgrade stored under another
                // namespace is not recognised here.
                if (PLAYERBINDING_UPGRADE_ID.toString().equals(idStr)) {
                    if (comp.m_128425_("tag", 10)) {
                        CompoundTag inner = comp.m_128469_("tag");
                        try {
                            // The other encodings below are tried only when this read throws; if
                            // the key check simply fails, the search moves on to the child tags.
                            if (inner.m_128403_("PlayerBindingId")) return inner.m_128342_("PlayerBindingId");
                        } catch (Throwable ignored) {
                            // fall back to other encodings only when the UUID read fails
                            if (inner.m_128441_("PlayerBindingIdMost") && inner.m_128441_("PlayerBindingIdLeast")) {
                                long most = inner.m_128454_("PlayerBindingIdMost");
                                long least = inner.m_128454_("PlayerBindingIdLeast");
                                return new UUID(most, least);
                            }
                            // Last fallback parses a string UUID; a malformed string is ignored
                            // and the search continues into the children.
                            if (inner.m_128425_("PlayerBindingId", 8)) {
                                try { return UUID.fromString(inner.m_128461_("PlayerBindingId")); } catch (Exception ignoredParse) {}
                            }
                        }
                    }
                }
            }
            // Children are visited in the key set's iteration order, so with two bound upgrades in
            // one tree, that order decides which one wins.
            for (String key : comp.m_128431_()) {
                UUID r = findPlayerBindingId(comp.m_128423_(key));
                if (r != null) return r;
            }
        } else if (tag instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                UUID r = findPlayerBindingId(list.get(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
