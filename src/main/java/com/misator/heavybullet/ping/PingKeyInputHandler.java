/*
 * Turns a ping key press into a world position and either sends it to the server or shows it
 * locally. On each client tick it checks the key and a one-second cooldown, then casts a
 * 1000-block ray that passes through blocks whose registry names contain glass or optic. A direct
 * hit is used at once. Otherwise a background thread runs a Distant Horizons terrain raycast and
 * falls back to a point 300 blocks ahead. The tick thread and that thread share lastPingSentMs,
 * activeRaycastTask and the cached terrain data.
 */
package com.misator.heavybullet.ping;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataCache;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiRaycastResult;
import com.seibel.distanthorizons.api.objects.math.DhApiVec3i;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;
import com.misator.heavybullet.client.KeybindHandler;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.radar.RadarJourneyMapPlugin;
import com.misator.heavybullet.radar.RadarPingHandler;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the client side only.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PingKeyInputHandler {

    // Cache for Distant Horizons terrain data to reduce allocations
    private static IDhApiTerrainDataCache dhTerrainCache = null;
    /**
     * Time the cached terrain data was last fetched, compared against DH_CACHE_REFRESH_MS.
     */
    private static long dhTerrainCacheTimestamp = 0;
    private static final long DH_CACHE_REFRESH_MS = 10000; // 10s

    /**
     * True while a background DH raycast runs, so at most one runs at a time.
     */
    private static final AtomicBoolean activeRaycastTask = new AtomicBoolean(false);

    // Client-side ping cooldown in milliseconds (adjust as needed)
    private static final long PING_COOLDOWN_MS = 1000L; // 1 second
    /**
     * Volatile because both the tick thread and the raycast thread read and write it.
     */
    private static volatile long lastPingSentMs = 0L;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, so each tick is processed once.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (mc.m_91104_()) return;
        if (KeybindHandler.pingKey == null) return;

        // Check if key was clicked — do NOT fire continuously
        if (!KeybindHandler.pingKey.m_90859_()) return;

        // Cooldown check (prevents spamming if user holds/mashes key)
        long now = System.currentTimeMillis();
        // Example: with a last ping at 5000 ms, a press at 5600 ms gives 600 < 1000 and is
        // ignored.
        if (now - lastPingSentMs < PING_COOLDOWN_MS) {
            // Still on cooldown — ignore the key press
            return;
        }

        // Read once per press. The background path captures it too, so a ping uses the setting
        // from key-press time: server relay when true, local-only ping when false.
        boolean done = RadarJourneyMapPlugin.isMinimapEnabled();

        // Used both as the vanilla ray length and, cast to int, as the DH max block distance.
        final double maxReach = 1000.0;
        final double missFallback = 300.0;

        // EYE START + LOOK DIRECTION
        Vec3 from = mc.f_91074_.m_20299_(1.0F);
        Vec3 look = mc.f_91074_.m_20154_();
        // The ray end is eye + look * 1000.
        Vec3 to = from.m_82520_(look.f_82479_ * maxReach, look.f_82480_ * maxReach, look.f_82481_ * maxReach);

        // Try vanilla clip first ignoring glass and optics
        HitResult hr = clipIgnoringBlocksByName(mc.f_91073_, from, to, mc.f_91074_, "glass", "optic");

        // If vanilla hit, send it
        if (hr != null && (hr.m_6662_() == HitResult.Type.BLOCK || hr.m_6662_() == HitResult.Type.ENTITY)) {
            Vec3 pos = hr.m_82450_();
            long ts = System.currentTimeMillis();

            // Only set lastPingSentMs when we actually send/do local ping
            if (done) {
                NetworkHandler.CHANNEL.sendToServer(new C2SPingPacket(pos.f_82479_, pos.f_82480_, pos.f_82481_, ts));
            } else {
                RadarPingHandler.onLocalPing(pos);
            }

            // The cooldown is stamped with the same timestamp the packet carries.
            lastPingSentMs = ts; // mark cooldown
            return;
        }

        // Otherwise, prepare to run Distant Horizons raycast off the main thread
        if (!activeRaycastTask.compareAndSet(false, true)) return; // already running

        // Start a background thread to avoid blocking the client
        new Thread(() -> {
            // The finally block clears the flag even if the DH calls throw, so later presses can
            // start a new raycast.
            try {
                Vec3 dhPos = dhRaycastFirstHitClient(mc, from, look, maxReach);
                if (dhPos == null) {
                    // DH raycast found nothing -> fall back to a fixed-distance miss
                    dhPos = from.m_82520_(look.f_82479_ * missFallback, look.f_82480_ * missFallback, look.f_82481_ * missFallback);
                }
                long ts = System.currentTimeMillis();
                // Checked again because a direct-hit ping on a later tick may have been sent while
                // this raycast ran.
                if (ts - lastPingSentMs < PING_COOLDOWN_MS) {
                    // cooldown applies now
                    return;
                }
                if (done) {
                    NetworkHandler.CHANNEL.sendToServer(new C2SPingPacket(dhPos.f_82479_, dhPos.f_82480_, dhPos.f_82481_, ts));
                } else {
                    RadarPingHandler.onLocalPing(dhPos);
                }
                lastPingSentMs = ts;
            } finally {
                activeRaycastTask.set(false);
            }
        }, "DH-ClientRaycast-Ping").start();
    }

    /**
     * Robust block clipping that walks a ray and ignores blocks whose registry name contains any of the ignoreTokens (case-insensitive).
     * Returns the first non-ignored hit, a miss result, or null.
     */
    private static HitResult clipIgnoringBlocksByName(Level level, Vec3 from, Vec3 to, Entity context, String... ignoreTokens) {
        // Null inputs, or a ray shorter than 1e-6, give null rather than a miss.
        if (level == null || from == null || to == null) return null;
        Vec3 dir = to.m_82546_(from);
        double total = dir.m_82553_();
        if (total < 1e-6) return null;
        // Unit direction, reused for both the segment end and the skip step.
        Vec3 n = dir.m_82490_(1.0 / total);
        Vec3 start = from;
        double remaining = total;
        // Caps the loop at 128 skipped blocks; running out returns null at the end.
        int safety = 128;
        while (remaining > 0.0 && safety-- > 0) {
            // Each pass clips from the current start to the original end point.
            Vec3 end = start.m_82549_(n.m_82490_(remaining));
            // COLLIDER shapes with Fluid.NONE, so water and lava never stop the ray.
            ClipContext ctx = new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, context);
            HitResult hr = level.m_45547_(ctx); // vanilla raycast; hits block or miss
            if (hr == null) return null;
            if (hr.m_6662_() == HitResult.Type.MISS) return hr;
            if (hr.m_6662_() == HitResult.Type.ENTITY) return hr; // treat entity hit as desired target
            if (hr.m_6662_() == HitResult.Type.BLOCK) {
                BlockHitResult bhr = (BlockHitResult) hr;
                BlockPos bp = bhr.m_82425_();
                BlockState st = level.m_8055_(bp);
                String regName = "";
                try {
                    // If the lookup fails, regName stays empty and matches no token, so the block
                    // counts as a hit.
                    ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(st.m_60734_());
                    if (key != null) regName = key.toString();
                } catch (Throwable ignored) {}
                String lower = regName.toLowerCase(Locale.ROOT);
                boolean ignore = false;
                // Case-insensitive substring match, e.g. "minecraft:glass_pane" contains "glass".
                // Null or empty tokens are skipped because an empty token would match every block.
                for (String token : ignoreTokens) {
                    if (token == null || token.isEmpty()) continue;
                    if (lower.contains(token.toLowerCase(Locale.ROOT))) { ignore = true; break; }
                }
                if (!ignore) return hr; // hit that should be used
                // skip it: move start after this hit by small epsilon and continue
                double advance = Math.max(0.05, total * 1e-3);
                // The next start is measured from the hit point, not the previous start.
                Vec3 nextStart = bhr.m_82450_().m_82549_(n.m_82490_(advance));
                double moved = nextStart.m_82557_(start);
                if (moved < 1e-9) return hr; // avoid stuck loop
                start = nextStart;
                // Remaining length is recomputed from the original origin. Example: total 1000
                // with the start 40.5 away leaves 959.5.
                remaining = total - from.m_82554_(start);
                continue;
            }
            // any other hit types -> just return
            return hr;
        }
        return null;
    }

    /**
     * Returns the integer block coordinates DH reports for the hit, or null if no level wrapper is
     * found or the raycast fails. A null result makes the caller use the 300-block fallback.
     */
    private static Vec3 dhRaycastFirstHitClient(Minecraft mc, Vec3 eye, Vec3 look, double maxReach) {
        IDhApiLevelWrapper levelWrapper = findClientLevelWrapper(mc);
        if (levelWrapper == null) {
            levelWrapper = findClientLevelWrapperByDimension(mc);
            if (levelWrapper == null) return null;
        }

        IDhApiTerrainDataCache cache = getOrUpdateDhTerrainCache();

        // The direction is narrowed to floats and the reach to an int, as the raycast signature
        // requires.
        DhApiResult<DhApiRaycastResult> result = DhApi.Delayed.terrainRepo.raycast(
                levelWrapper,
                eye.f_82479_, eye.f_82480_, eye.f_82481_,
                (float) look.f_82479_, (float) look.f_82480_, (float) look.f_82481_,
                (int) maxReach, // maxBlockDistance (int)
                cache
        );
        // Each level of the result is checked, since success alone does not guarantee a position.
        if (result != null && result.success && result.payload != null && result.payload.pos != null) {
            DhApiVec3i dhpos = result.payload.pos;
            return new Vec3(dhpos.x, dhpos.y, dhpos.z);
        }
        return null;
    }

    /**
     * Matches by reference identity against the current client level.
     */
    private static IDhApiLevelWrapper findClientLevelWrapper(Minecraft mc) {
        if (mc == null || mc.f_91073_ == null) return null;
        for (IDhApiLevelWrapper wrapper : DhApi.Delayed.worldProxy.getAllLoadedLevelWrappers()) {
            Object wrapped = wrapper.getWrappedMcObject();
            if (wrapped == mc.f_91073_) return wrapper;
        }
        return null;
    }

    /**
     * Fallback that compares the dimension id string. Only wrappers that also implement
     * ILevelWrapper can be matched.
     */
    private static IDhApiLevelWrapper findClientLevelWrapperByDimension(Minecraft mc) {
        if (mc == null || mc.f_91073_ == null) return null;
        String dimName = mc.f_91073_.m_46472_().m_135782_().toString();
        for (IDhApiLevelWrapper wrapper : DhApi.Delayed.worldProxy.getAllLoadedLevelWrappers()) {
            if (wrapper instanceof ILevelWrapper levelWrapper) {
                if (dimName.equals(levelWrapper.getDimensionName())) return wrapper;
            }
        }
        return null;
    }

    /**
     * Synchronized because the background raycast thread calls it. Example: data fetched at t=0 is
     * reused until a call at more than 10000 ms later fetches it again.
     */
    private static synchronized IDhApiTerrainDataCache getOrUpdateDhTerrainCache() {
        long now = System.currentTimeMillis();
        if (dhTerrainCache == null || now - dhTerrainCacheTimestamp > DH_CACHE_REFRESH_MS) {
            dhTerrainCache = DhApi.Delayed.terrainRepo.getSoftCache();
            dhTerrainCacheTimestamp = now;
        }
        return dhTerrainCache;
    }
}
