/*
 * Ties the gliders mod's glide state to ParCool. While a player glides, it cancels ParCool
 * animations and, if config allows, ParCool start and continue attempts; riding blocks those
 * attempts too when its own toggle is on. Gliding is decided by isGlidingNow, which asks
 * GliderUtil first and otherwise reads the "glide" and "broken" flags on the first glider found
 * through CuriosTrinketsUtil. The client tick drains and syncs stamina. The server player tick
 * never drains; it only ends gliding when stamina is missing, exhausted or at zero. Ending goes
 * through disableGlideIfActive, which calls GliderItem.setGlide by reflection.
 */
package com.misator.heavybullet.parcool;

import com.alrex.parcool.api.unstable.action.ParCoolActionEvent;
import com.alrex.parcool.api.unstable.animation.ParCoolAnimationInfoEvent;
import com.alrex.parcool.common.capability.IStamina;
import com.alrex.parcool.common.capability.stamina.ParCoolStamina;
import com.alrex.parcool.common.network.SyncStaminaMessage;
import com.mojang.logging.LogUtils;
import com.misator.heavybullet.config.ModConfigHandler;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.venturecraft.gliders.common.compat.trinket.CuriosTrinketsUtil;

import org.slf4j.Logger;

/**
 * Glider <-> ParCool integration:
 * - While gliding:
 *   * Cancel ParCool animations.
 *   * Cancel ParCool TRY_TO_START/TRY_TO_CONTINUE for ANY action (when enabled in config).
 *   * Drain stamina every tick with per-item overrides; sync; disable glide on empty.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GlidersParcoolIntegration {

    private static final Logger LOGGER = LogUtils.getLogger();

    private GlidersParcoolIntegration() {}

    // ---------------- Diagnostics & dedup ----------------
    private static final Set<UUID> loggedClientOnce    = new HashSet<>();
    /**
     * Like the other two sets here, entries are only added and never removed, so each info log
     * fires once per player UUID for as long as the class is loaded.
     */
    private static final Set<UUID> loggedOverrideInfo  = new HashSet<>();
    /**
     * Dedup for the riding-block log in isParcoolBlockedBySitting; it is keyed the same way as the
     * sets above.
     */
    private static final Set<UUID> loggedSittingGateOnce = new HashSet<>();

    // ---------------- ParCool client-side hook ----------------

    /**
     * Client-side: if player is gliding, cancel any ParCool animation.
     */
    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void onParcoolAnimationInfo(ParCoolAnimationInfoEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        if (player == null) return;

        // Allow parkour animations only while NOT gliding.
        if (isGlidingNow(player)) {
            // Animations are not cancelled by config; the client cancels them whenever
            // isGlidingNow is true.
            event.getOption().cancelAnimation();
        }
    }

    /**
     * Allow parkour actions to START only when NOT gliding (and not sitting when feature enabled).
     * This toggle controls ALL ParCool actions.
     */
    @SubscribeEvent
    public static void onParcoolTryStart(ParCoolActionEvent.TryToStartEvent event) {
        final Player p = event.getPlayer();
        if (p == null) return;

        // The riding check runs before the gliding toggle and does not depend on it, so riding
        // blocks actions even when parcoolBlockActionsWhileGliding is off.
        if (isParcoolBlockedBySitting(p)) {
            event.setCanceled(true);
            return;
        }

        // Both the config flag and an active glide are needed; otherwise the event passes through
        // untouched.
        if (ModConfigHandler.COMMON.parcoolBlockActionsWhileGliding.get() && isGlidingNow(p)) {
            event.setCanceled(true);
        }
    }

    /**
     * Allow parkour actions to CONTINUE only when NOT gliding (and not sitting when feature enabled).
     * Any action is cancelled.
     */
    @SubscribeEvent
    public static void onParcoolTryContinue(ParCoolActionEvent.TryToContinueEvent event) {
        final Player p = event.getPlayer();
        if (p == null) return;

        // Same gate as onParcoolTryStart, so an action already running is stopped on the first
        // tick the player mounts or starts gliding.
        if (isParcoolBlockedBySitting(p)) {
            event.setCanceled(true);
            return;
        }

        if (ModConfigHandler.COMMON.parcoolBlockActionsWhileGliding.get() && isGlidingNow(p)) {
            event.setCanceled(true);
        }
    }

    // ---------------- Stamina drain (client drains, server enforces) ----------------

    /** Client-side stamina drain while gliding; syncs stamina after each change. */
    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so stamina drains once per client tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;

        Player player;
        try {
            // Any throwable while fetching the client or its player just skips this tick.
            var mc = Minecraft.m_91087_();
            player = (mc != null) ? mc.f_91074_ : null;
        } catch (Throwable t) {
            return;
        }
        if (player == null) return;
        if (!isGlidingNow(player)) return;

        IStamina stamina = IStamina.get(player);
        if (stamina == null) {
            // A missing stamina capability ends the glide instead of letting it run for free.
            disableGlideIfActive(player);
            return;
        }

        // Resolve per-tick drain (supports per-glider overrides)
        final int perTick = getPerTickForCurrentGlider(player);

        // Diagnostics (once per player)
        if (loggedClientOnce.add(player.m_20148_())) {
            // The log call is wrapped because a failure while reading the profile name must not
            // stop the drain below.
            try {
                LOGGER.info("[HeavyBullet] Client glider drain active for {}: staminaClass={}, perTick={}",
                        player.m_36316_().getName(),
                        stamina.getClass().getName(),
                        perTick);
            } catch (Throwable ignored) {}
        }
        // Set.add is true only the first time, so this lookup diagnostic runs once per player; it
        // repeats the registry-key resolution that getPerTickForCurrentGlider does.
        if (loggedOverrideInfo.add(player.m_20148_())) {
            ItemStack glider = CuriosTrinketsUtil.getInstance().getFirstFoundGlider(player);
            String itemKeyStr = "<none>";
            if (glider != null && !glider.m_41619_()) {
                var item = glider.m_41720_();
                if (item != null) {
                    var key = ForgeRegistries.ITEMS.getKey(item);
                    if (key != null) itemKeyStr = key.toString();
                }
            }
            final var rules = safeOverrides();
            LOGGER.info("[HeavyBullet] Glider override lookup: itemKey={}, overrides={}, defaultDrain={}",
                    itemKeyStr, rules, ModConfigHandler.COMMON.parcoolGliderStaminaPerTickDefault.get());
            // Drain equal to the default while overrides exist is read as no match; an override
            // whose value equals the default also produces this message.
            if (perTick == ModConfigHandler.COMMON.parcoolGliderStaminaPerTickDefault.get() && rules != null && !rules.isEmpty()) {
                LOGGER.info("[HeavyBullet] Glider override NOT matched for {} (using default). Check exact id spelling in config.", itemKeyStr);
            }
        }

        // A drain of zero, whether from the default or from an override clamped to 0, lets the
        // player glide without any exhaustion check.
        if (perTick <= 0) return;

        if (stamina.isExhausted()) {
            disableGlideIfActive(player);
            return;
        }
        // safeGet returns 0 on an exception, so a failing read ends the glide exactly like empty
        // stamina.
        int before = safeGet(stamina);
        if (before <= 0) {
            // Exhaustion is set and synced before returning, so the glide stops and ParCool sees
            // the empty state on the same tick.
            stamina.setExhaustion(true);
            disableGlideIfActive(player);
            trySync(player);
            return;
        }

        // ParCoolStamina spends through its own consume; other implementations are set directly,
        // clamped at zero. Example: before 5, perTick 8 gives next 0, and exhaustion is set.
        if (stamina instanceof ParCoolStamina) {
            try { stamina.consume(perTick); } catch (Throwable ignored) {}
        } else {
            int next = Math.max(0, before - perTick);
            try {
                stamina.set(next);
                if (next <= 0) stamina.setExhaustion(true);
            } catch (Throwable ignored) {}
        }

        // The value is read again after the change so the stop decision uses the drained amount,
        // not the value from before.
        int after = safeGet(stamina);
        // The sync runs every draining tick, even when the change above failed and was swallowed.
        trySync(player);

        if (after <= 0 || stamina.isExhausted()) {
            disableGlideIfActive(player);
        }
    }

    /** Server authoritative enforcement. */
    @SubscribeEvent
    public static void onServerPlayerTick(TickEvent.PlayerTickEvent event) {
        // END phase only, matching the client handler.
        if (event.phase != TickEvent.Phase.END) return;

        final Player player = event.player;
        // Players whose level has f_46443_ set are skipped here; the client side is handled by
        // onClientTick.
        if (player == null || player.m_9236_().f_46443_) return;
        if (!isGlidingNow(player)) return;

        IStamina stamina = IStamina.get(player);
        if (stamina == null) {
            disableGlideIfActive(player);
            return;
        }
        // No stamina is spent on this path; it only ends gliding based on the value the client
        // synced.
        if (stamina.isExhausted() || safeGet(stamina) <= 0) {
            disableGlideIfActive(player);
        }
    }

    // ---------------- Utils ----------------

    private static boolean isParcoolBlockedBySitting(Player p) {
        boolean sitting;
        try {
            // The config read sits inside the try, so a failing read counts as not blocked.
            if (!ModConfigHandler.COMMON.parcoolBlockActionsWhileSitting.get()) return false;
            sitting = p.m_20159_(); // true while riding any vehicle
        } catch (Throwable ignored) {
            return false;
        }
        if (sitting) {
            // If the UUID cannot be read, logging is skipped but the player is still blocked.
            UUID id; try { id = p.m_20148_(); } catch (Throwable ig){ id = null; }
            if (id != null && loggedSittingGateOnce.add(id)) {
                try { LOGGER.info("[HeavyBullet] ParCool actions blocked while sitting for player={}", p.m_36316_().getName()); } catch (Throwable ignored) {}
            }
            return true;
        }
        return false;
    }

    /**
     * Returns 0 on any throwable, which every caller treats as empty stamina.
     */
    private static int safeGet(IStamina s) {
        try { return s.get(); } catch (Throwable ignored) { return 0; }
    }

    /**
     * Authoritative check: glider is actually gliding (not just in hand).
     * Uses GLIDE/BROKEN NBT flags; does not allow elytra-blocked areas.
     */
    private static boolean isGlidingNow(Player p) {
        // Prefer official check first
        try {
            // Both an exception and a false result from GliderUtil fall through to the NBT check
            // below.
            if (net.venturecraft.gliders.util.GliderUtil.isGlidingWithActiveGlider(p)) return true;
        } catch (Throwable ignored) {}

        // Fallback: inspect NBT flags, but respect elytra-blocked areas
        ItemStack s = net.venturecraft.gliders.common.compat.trinket.CuriosTrinketsUtil.getInstance().getFirstFoundGlider(p);
        if (s == null || s.m_41619_()) return false;

        // Flying-blocked areas override the NBT flags; isFlyingBlocked returns false on error, so
        // a failing check never blocks by itself.
        if (isFlyingBlocked(p)) return false;

        var tag = s.m_41783_(); if (tag == null) return false;
        // Each flag needs both the presence test and a true value; a true "broken" flag vetoes
        // "glide".
        boolean glide  = tag.m_128441_("glide") && tag.m_128471_("glide");
        boolean broken = tag.m_128441_("broken") && tag.m_128471_("broken");
        return glide && !broken;
    }

    private static boolean isFlyingBlocked(Player p) {
        // Errors read as not blocked.
        try { return net.venturecraft.gliders.util.GliderUtil.isFlyingBlocked(p); } catch (Throwable t) { return false; }
    }

    private static void trySync(Player player) {
        // Sync failures are swallowed, so the local stamina change stays in place even if it is
        // not sent.
        try { SyncStaminaMessage.sync(player); } catch (Throwable ignored) {}
    }

    private static void disableGlideIfActive(Player player) {
        // Only a stack flagged as gliding and not broken is touched, which makes repeated calls on
        // later ticks harmless.
        ItemStack stack = net.venturecraft.gliders.common.compat.trinket.CuriosTrinketsUtil.getInstance().getFirstFoundGlider(player);
        if (stack == null || stack.m_41619_()) return;

        var tag = stack.m_41783_(); if (tag == null) return;
        boolean glide  = tag.m_128441_("glide") && tag.m_128471_("glide");
        boolean broken = tag.m_128441_("broken") && tag.m_128471_("broken");
        if (glide && !broken) {
            try {
                Class<?> gliderItemCls = Class.forName("net.venturecraft.gliders.common.item.GliderItem");
                Method m = gliderItemCls.getMethod("setGlide", net.minecraft.world.item.ItemStack.class, boolean.class);
                // setGlide is looked up by reflection on every call and invoked statically (null
                // receiver). A failure is silently ignored, so the glide flag can stay set and
                // this runs again next tick.
                m.invoke(null, stack, false);
            } catch (Throwable t) {
            }
            // Server-side: reset fall distance
            if (player instanceof ServerPlayer sp) {
                // This runs even when the reflective call above failed.
                sp.f_19789_ = 0f;
            }
        }
    }

    private static int getPerTickForCurrentGlider(Player player) {
        // A negative default is clamped to 0. That is also the value returned when there is no
        // glider, no registry key, or no matching rule.
        int def = Math.max(0, ModConfigHandler.COMMON.parcoolGliderStaminaPerTickDefault.get());
        ItemStack glider = net.venturecraft.gliders.common.compat.trinket.CuriosTrinketsUtil.getInstance()
                .getFirstFoundGlider(player);
        // Without a glider stack, the default is returned.
        if (glider == null || glider.m_41619_()) return def;

        Item item = glider.m_41720_();
        if (item == null) return def;

        try {
            var key = ForgeRegistries.ITEMS.getKey(item);
            if (key == null) return def;
            String id = key.toString();

            final List<? extends String> rules = safeOverrides();
            if (rules == null) return def;

            // Rules have the form "namespace:item=perTick"
            for (String r : rules) {
                if (r == null) continue;
                int eq = r.indexOf('=');
                // Rejects rules with no '=' (index -1), with '=' first (empty key), or with '='
                // last (empty value).
                if (eq <= 0 || eq >= r.length() - 1) continue;
                String left = r.substring(0, eq).trim();
                String right = r.substring(eq + 1).trim();
                // The first rule whose key matches the item's registry id, ignoring case, and
                // whose value parses wins. Example: "modid:item=3" gives 3 and "modid:item=-2"
                // gives 0.
                if (left.equalsIgnoreCase(id)) {
                    // An unparseable value does not end the search; later rules for the same id
                    // are still tried.
                    try { int v = Integer.parseInt(right); return Math.max(0, v); }
                    catch (Exception ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return def;
    }

    private static List<? extends String> safeOverrides() {
        // Null on failure; callers treat null as having no overrides.
        try { return ModConfigHandler.COMMON.parcoolGliderStaminaPerTickOverrides.get(); }
        catch (Throwable ignored) { return null; }
    }
}
