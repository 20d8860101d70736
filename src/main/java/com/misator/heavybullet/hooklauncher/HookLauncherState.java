package com.misator.heavybullet.hooklauncher;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Persistent per-player state for Hook Launcher (stored in player persistent data).
 *
 * Extended flags:
 * - REQUESTED_STOP: asks for the hook to be retracted immediately
 * - HOOK_ENTITY_ID: server entity id for currently active hook (0 = none)
 * - TRIGGER_CONSUMED: one-shot per trigger (prevents instant re-launch)
 * - HOLD_RISE_INTENT: player is holding rise while pulling
 */
public final class HookLauncherState {

    /**
     * Static helpers over the player's getPersistentData() tag. Getters accept any Player and
     * return false or 0 for null. Setters take ServerPlayer and ignore null.
     */
    private HookLauncherState() {}

    public static final String KEY_ACTIVE = "HB_HookLauncherActive";

    /**
     * Set while the hook is pulling the player.
     */
    public static final String KEY_PULLING = "HB_HookLauncherPulling";

    public static final String KEY_REQUESTED_STOP = "HB_HookLauncherRequestedStop";

    /** If non-zero: server-side hook entity id currently alive for this player. */
    public static final String KEY_HOOK_ENTITY_ID = "HB_HookLauncherHookEntityId";

    /** One-shot per trigger; set by the server when a hook spawns. */
    public static final String KEY_TRIGGER_CONSUMED = "HB_HookLauncherTriggerConsumed";

    /** Player requests rise while pulling. */
    public static final String KEY_HOLD_RISE_INTENT = "HB_HookLauncherHoldRiseIntent";

    public static boolean isActive(Player p) {
        if (p == null) return false;
        return p.getPersistentData().m_128471_(KEY_ACTIVE);
    }

    /**
     * Turning active off also clears pulling and rise intent, so neither outlives an inactive
     * launcher. Turning it on leaves both untouched.
     */
    public static void setActive(ServerPlayer sp, boolean active) {
        if (sp == null) return;
        CompoundTag pd = sp.getPersistentData();
        pd.m_128379_(KEY_ACTIVE, active);
        if (!active) {
            pd.m_128379_(KEY_PULLING, false);
            pd.m_128379_(KEY_HOLD_RISE_INTENT, false);
        }
    }

    public static boolean isPulling(Player p) {
        if (p == null) return false;
        return p.getPersistentData().m_128471_(KEY_PULLING);
    }

    public static void setPulling(ServerPlayer sp, boolean pulling) {
        if (sp == null) return;
        sp.getPersistentData().m_128379_(KEY_PULLING, pulling);
    }

    public static boolean isStopRequested(Player p) {
        if (p == null) return false;
        return p.getPersistentData().m_128471_(KEY_REQUESTED_STOP);
    }

    /**
     * Also clears active, and through setActive, pulling and rise intent. The stop flag stays set
     * until clearStopRequest.
     */
    public static void requestStop(ServerPlayer sp) {
        if (sp == null) return;
        sp.getPersistentData().m_128379_(KEY_REQUESTED_STOP, true);
        setActive(sp, false);
    }

    public static void clearStopRequest(ServerPlayer sp) {
        if (sp == null) return;
        sp.getPersistentData().m_128379_(KEY_REQUESTED_STOP, false);
    }

    /**
     * 0 means no hook. A stored id can outlive its entity, so callers must resolve it and check
     * the type before use.
     */
    public static int getHookEntityId(Player p) {
        if (p == null) return 0;
        return p.getPersistentData().m_128451_(KEY_HOOK_ENTITY_ID);
    }

    public static void setHookEntityId(ServerPlayer sp, int id) {
        if (sp == null) return;
        sp.getPersistentData().m_128405_(KEY_HOOK_ENTITY_ID, id);
    }

    public static void clearHookEntityId(ServerPlayer sp) {
        if (sp == null) return;
        // Removes the key instead of writing 0.
        sp.getPersistentData().m_128473_(KEY_HOOK_ENTITY_ID);
    }

    /* =======================
       One-shot trigger (prevents instant re-launch)
       ======================= */

    public static boolean isTriggerConsumed(Player p) {
        if (p == null) return false;
        return p.getPersistentData().m_128471_(KEY_TRIGGER_CONSUMED);
    }

    public static void setTriggerConsumed(ServerPlayer sp, boolean consumed) {
        if (sp == null) return;
        sp.getPersistentData().m_128379_(KEY_TRIGGER_CONSUMED, consumed);
    }

    /** Allows the next launch. */
    public static void resetTrigger(ServerPlayer sp) {
        // Only this, or setTriggerConsumed(false), lets the controller spawn another hook.
        setTriggerConsumed(sp, false);
    }

    /* =======================
       Rise intent
       ======================= */

    public static boolean isHoldRiseIntent(Player p) {
        if (p == null) return false;
        return p.getPersistentData().m_128471_(KEY_HOLD_RISE_INTENT);
    }

    public static void setHoldRiseIntent(ServerPlayer sp, boolean rising) {
        if (sp == null) return;
        // In this class rise intent is cleared automatically only by setActive(false).
        sp.getPersistentData().m_128379_(KEY_HOLD_RISE_INTENT, rising);
    }
}
