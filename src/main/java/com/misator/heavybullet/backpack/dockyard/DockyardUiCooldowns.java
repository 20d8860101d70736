/*
 * Keeps per-owner click cooldowns and a timed status message in the owner's dockyard CompoundTag,
 * read and written through DockyardSavedData using wall-clock milliseconds. tryBeginAnyClick
 * enforces a short lock over all dockyard clicks, and tryBeginActionClick a longer one per action
 * id. Each gate either denies with an optional status message, or stamps a new expiry, saves it
 * and syncs the player. The shared cooldown is set by applySharedCooldown and read only by the two
 * shared getters, so neither click gate checks it. The long getters return 0 when a key is absent,
 * which reads as expired.
 */
package com.misator.heavybullet.backpack.dockyard;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class DockyardUiCooldowns {
    /**
     * Keys inside the owner's dockyard tag; action keys are built as prefix + id + suffix.
     */
    private static final String KEY_UI_LOCK_UNTIL = "dockyard_ui_lock_until";
    private static final String KEY_UI_SHARED_UNTIL = "dockyard_ui_shared_until";
    private static final String KEY_STATUS_TEXT = "dockyard_status_text";
    private static final String KEY_STATUS_UNTIL = "dockyard_status_until";
    private static final String KEY_ACTION_PREFIX = "dockyard_action_";
    private static final String KEY_ACTION_SUFFIX = "_until";

    /**
     * Lock lengths in milliseconds: 2 s for any click, and 10 s for the shared cooldown and for
     * each action.
     */
    private static final long UI_LOCK_MS = 2000L;
    private static final long UI_SHARED_MS = 10_000L;
    private static final long ACTION_LOCK_MS = 10_000L;

    public static final String ACTION_BUILD = "build";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_PACK = "pack";
    public static final String ACTION_UNPACK = "unpack";
    public static final String ACTION_BACKPACK_PICK = "backpack_pick";
    public static final String ACTION_BACKPACK_PLACE = "backpack_place";

    private DockyardUiCooldowns() {
    }

    /**
     * Null or blank ids give "", which both callers here treat as invalid; "build" gives
     * "dockyard_action_build_until".
     */
    private static String actionKey(String actionId) {
        String id = actionId == null ? "" : actionId.trim();
        if (id.isEmpty()) {
            return "";
        }
        return KEY_ACTION_PREFIX + id + KEY_ACTION_SUFFIX;
    }

    public static boolean tryBeginAnyClick(ServerPlayer player, @Nullable String denyStatusText) {
        if (player == null) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        if (level == null) {
            return false;
        }
        UUID owner = player.m_20148_();
        if (owner == null) {
            return false;
        }

        // A denial keeps the existing lock and shows the message for 5 s; a blank message changes
        // nothing and sends no sync.
        long now = System.currentTimeMillis();
        CompoundTag data = DockyardSavedData.get(level).getDockyardData(owner);
        long lockUntil = data.m_128441_(KEY_UI_LOCK_UNTIL) ? data.m_128454_(KEY_UI_LOCK_UNTIL) : 0L;
        if (lockUntil > now) {
            if (denyStatusText != null && !denyStatusText.isBlank()) {
                setStatus(level, owner, denyStatusText, 5000L);
                DockyardUpgradeLogic.syncDockyardToClient(player);
            }
            return false;
        }

        // The tag is written back through setDockyardData after the change, and the player is
        // synced so the client sees the new lock.
        data.m_128356_(KEY_UI_LOCK_UNTIL, now + UI_LOCK_MS);
        DockyardSavedData.get(level).setDockyardData(owner, data);
        DockyardUpgradeLogic.syncDockyardToClient(player);
        return true;
    }

    /**
     * Same pattern as tryBeginAnyClick but per action: each id has its own 10 s lock and a denial
     * message lasts 3 s, so "build" and "pack" never block each other.
     */
    public static boolean tryBeginActionClick(ServerPlayer player, String actionId, @Nullable String denyStatusText) {
        if (player == null) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        if (level == null) {
            return false;
        }
        UUID owner = player.m_20148_();
        if (owner == null) {
            return false;
        }

        String key = actionKey(actionId);
        if (key.isEmpty()) {
            return false;
        }

        long now = System.currentTimeMillis();
        CompoundTag data = DockyardSavedData.get(level).getDockyardData(owner);
        long until = data.m_128441_(key) ? data.m_128454_(key) : 0L;
        if (until > now) {
            if (denyStatusText != null && !denyStatusText.isBlank()) {
                setStatus(level, owner, denyStatusText, 3000L);
                DockyardUpgradeLogic.syncDockyardToClient(player);
            }
            return false;
        }

        data.m_128356_(key, now + ACTION_LOCK_MS);
        DockyardSavedData.get(level).setDockyardData(owner, data);
        DockyardUpgradeLogic.syncDockyardToClient(player);
        return true;
    }

    public static long getActionCooldownUntil(ServerLevel level, UUID owner, String actionId) {
        if (level == null || owner == null) return 0L;
        String key = actionKey(actionId);
        if (key.isEmpty()) return 0L;
        CompoundTag data = DockyardSavedData.get(level).getDockyardData(owner);
        return data.m_128441_(key) ? data.m_128454_(key) : 0L;
    }

    /**
     * Active only while the stored expiry is strictly after now; no key means inactive.
     */
    public static boolean isSharedCooldownActive(ServerLevel level, UUID owner) {
        if (level == null || owner == null) return false;
        long now = System.currentTimeMillis();
        CompoundTag data = DockyardSavedData.get(level).getDockyardData(owner);
        long until = data.m_128441_(KEY_UI_SHARED_UNTIL) ? data.m_128454_(KEY_UI_SHARED_UNTIL) : 0L;
        return until > now;
    }

    public static long getSharedCooldownUntil(ServerLevel level, UUID owner) {
        if (level == null || owner == null) return 0L;
        CompoundTag data = DockyardSavedData.get(level).getDockyardData(owner);
        return data.m_128441_(KEY_UI_SHARED_UNTIL) ? data.m_128454_(KEY_UI_SHARED_UNTIL) : 0L;
    }

    /**
     * Overwrites any earlier shared expiry with now + 10 s, even one that lies further ahead.
     */
    public static void applySharedCooldown(ServerLevel level, UUID owner) {
        if (level == null || owner == null) return;
        CompoundTag data = DockyardSavedData.get(level).getDockyardData(owner);
        data.m_128356_(KEY_UI_SHARED_UNTIL, System.currentTimeMillis() + UI_SHARED_MS);
        DockyardSavedData.get(level).setDockyardData(owner, data);
    }

    public static long getUiLockUntil(ServerLevel level, UUID owner) {
        if (level == null || owner == null) return 0L;
        CompoundTag data = DockyardSavedData.get(level).getDockyardData(owner);
        return data.m_128441_(KEY_UI_LOCK_UNTIL) ? data.m_128454_(KEY_UI_LOCK_UNTIL) : 0L;
    }

    /**
     * A null or blank text clears both status keys. Otherwise the trimmed text is stored with an
     * expiry at least 1 s ahead, so ttlMs 500 gives now + 1000.
     */
    public static void setStatus(ServerLevel level, UUID owner, String text, long ttlMs) {
        if (level == null || owner == null) return;
        String trimmed = text == null ? "" : text.trim();
        CompoundTag data = DockyardSavedData.get(level).getDockyardData(owner);
        if (trimmed.isEmpty()) {
            data.m_128473_(KEY_STATUS_TEXT);
            data.m_128473_(KEY_STATUS_UNTIL);
        } else {
            data.m_128359_(KEY_STATUS_TEXT, trimmed);
            data.m_128356_(KEY_STATUS_UNTIL, System.currentTimeMillis() + Math.max(1000L, ttlMs));
        }
        DockyardSavedData.get(level).setDockyardData(owner, data);
    }

    /**
     * Returns the stored text without comparing it to the expiry, which is read separately through
     * getStatusUntil.
     */
    public static String getStatusText(ServerLevel level, UUID owner) {
        if (level == null || owner == null) return "";
        CompoundTag data = DockyardSavedData.get(level).getDockyardData(owner);
        return data.m_128441_(KEY_STATUS_TEXT) ? data.m_128461_(KEY_STATUS_TEXT) : "";
    }

    public static long getStatusUntil(ServerLevel level, UUID owner) {
        if (level == null || owner == null) return 0L;
        CompoundTag data = DockyardSavedData.get(level).getDockyardData(owner);
        return data.m_128441_(KEY_STATUS_UNTIL) ? data.m_128454_(KEY_STATUS_UNTIL) : 0L;
    }
}
