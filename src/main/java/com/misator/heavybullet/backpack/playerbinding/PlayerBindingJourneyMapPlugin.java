package com.misator.heavybullet.backpack.playerbinding;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import journeymap.client.api.ClientPlugin;
import journeymap.client.api.IClientAPI;
import journeymap.client.api.IClientPlugin;
import journeymap.client.api.display.MarkerOverlay;
import journeymap.client.api.display.Waypoint;
import journeymap.client.api.event.ClientEvent;
import journeymap.client.api.model.MapImage;
import journeymap.client.api.model.TextProperties;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * JourneyMap client plugin: shows markers for the bound backpack for each player.
 */
@OnlyIn(Dist.CLIENT)
@ClientPlugin
public class PlayerBindingJourneyMapPlugin implements IClientPlugin {
    private static final String MOD_ID = "heavybullet_playerbinding";
    private static final String MARKER_KEY_PREFIX = "playerbinding_backpack_marker_";
    private static final String WAYPOINT_KEY_PREFIX = "playerbinding_backpack_wp_";
    private static final ResourceLocation ICON = new ResourceLocation("heavybullet", "textures/gui/backpack_icon.png");
    // Waypoint color must be plain RGB (0xRRGGBB)
    private static final int WAYPOINT_COLOR_RGB = 0x00FF00; // green
    // Overlay label/icon tint should be opaque ARGB (alpha=0xFF + RGB)
    private static final int OVERLAY_ICON_COLOR_ARGB = 0xFFFFFFFF; // opaque white

    /**
     * Stays null until JourneyMap calls initialize. Every public entry point returns early while
     * it is null, so marker packets that arrive before then are dropped, not queued.
     */
    private static IClientAPI jmAPI;

    // Stable keys so we can remove/replace created entries reliably
    private static final Map<String, MarkerOverlay> activeMarkers = new HashMap<>();
    /**
     * One entry per owner, keyed by the full waypoint or marker id. A repeated show for the same
     * owner updates the cached entry instead of adding a second one.
     */
    private static final Map<String, Waypoint> activeWaypoints = new HashMap<>();

    // Track world join/leave and whether the one-time purge after joining has run
    private static boolean hadWorld = false;
    /**
     * Both flags are reset whenever no world is loaded, so the purge in onClientTick runs exactly
     * once per join.
     */
    private static boolean clearedThisJoin = false;

    @Override
    public void initialize(IClientAPI api) {
        jmAPI = api;
        // Wrapped so that a failing subscribe still lets the tick listener below register.
        try {
            // Subscribe for REGISTRY and WAYPOINT events
            api.subscribe(getModId(), EnumSet.of(ClientEvent.Type.WAYPOINT, ClientEvent.Type.REGISTRY));
        } catch (Throwable ignored) {}
        // Hook client tick for join/leave logic
        MinecraftForge.EVENT_BUS.addListener(PlayerBindingJourneyMapPlugin::onClientTick);
    }

    @Override
    public void onEvent(ClientEvent event) {
        if (event == null) return;
        try {
            // On these events, clear any entries for the current player
            if (event.type == ClientEvent.Type.REGISTRY || event.type == ClientEvent.Type.WAYPOINT) {
                Minecraft mc = Minecraft.m_91087_();
                if (mc != null && mc.f_91074_ != null) {
                    UUID owner = mc.f_91074_.m_20148_();
                    // The dimension argument is ignored by removeBoundBackpackMarker. Any REGISTRY
                    // or WAYPOINT event clears only the local player's own entries, never those of
                    // other owners.
                    removeBoundBackpackMarker(owner, Level.f_46428_);
                }
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public String getModId() {
        return MOD_ID;
    }

    private static String waypointKey(UUID owner) {
        return WAYPOINT_KEY_PREFIX + owner;
    }

    private static String markerKey(UUID owner) {
        return MARKER_KEY_PREFIX + owner;
    }

    /**
     * Show or update the bound backpack marker at the correct position.
     */
    public static void showBoundBackpackMarker(UUID owner, BlockPos pos, ResourceKey<Level> dim) {
        if (jmAPI == null || owner == null || pos == null || dim == null) return;
        // Proactively purge legacy keys (with dimension suffix) for this owner
        purgeLegacyKeysFor(owner);
        String wpKey = waypointKey(owner);
        String moKey = markerKey(owner);

        // Upsert simple Waypoint
        Waypoint wp = activeWaypoints.get(wpKey);
        if (wp == null) {
            // A new waypoint takes the dimension key directly. The update branch passes the
            // dimension as its id string instead.
            wp = new Waypoint(MOD_ID, wpKey, "BACKPACK", dim, pos);
            try {
                wp.setColor(WAYPOINT_COLOR_RGB);
                // Limit to the vanilla dimensions
                wp.setDisplayDimensions(
                        Level.f_46428_.m_135782_().toString(),
                        Level.f_46429_.m_135782_().toString(),
                        Level.f_46430_.m_135782_().toString()
                );
                // Non-persistent
                wp.setPersistent(false);
                wp.setEnabled(true);
            } catch (Throwable ignored) {}
            activeWaypoints.put(wpKey, wp);
        } else {
            // Move in-place to current dimension and position
            try {
                wp.setPosition(dim.m_135782_().toString(), pos);
                wp.setEnabled(true);
                wp.setColor(WAYPOINT_COLOR_RGB);
            } catch (Throwable ignored) {}
        }

        // Upsert MarkerOverlay
        MarkerOverlay marker = activeMarkers.get(moKey);
        if (marker == null) {
            // Render icon at the backpack position
            // displayWidth/Height + anchorX/Y (pixels from top-left of the drawn image)
            final int dispW = 28; // screen size in pixels
            final int dispH = 28;
            // Example: the 32x32 texture is drawn at 28x28, and the anchor is (14, 14), which is
            // the centre of the drawn icon.
            MapImage icon = new MapImage(ICON, 32, 32)
                    .setDisplayWidth(dispW)
                    .setDisplayHeight(dispH)
                    .setAnchorX(dispW / 2.0)
                    .setAnchorY(dispH - 14.0)
                    .setColor(OVERLAY_ICON_COLOR_ARGB);
            // Offset the icon if the API supports it
            tryInvokeAny(icon, "setOffsetX", new Class[]{double.class}, 0.0);
            tryInvokeAny(icon, "setOffsetY", new Class[]{double.class}, 8.0);
            // Label text without background
            TextProperties textProps = new TextProperties()
                    .setBackgroundOpacity(0.0f)
                    .setOpacity(1.0f)
                    .setColor(0xFFFFFFFF);
            marker = new MarkerOverlay(MOD_ID, moKey, pos, icon);
            try {
                marker.setTextProperties(textProps)
                      .setDimension(dim);
            } catch (Throwable ignored) {}
            activeMarkers.put(moKey, marker);
        } else {
            // Try to move the existing overlay via a BlockPos setter, if present
            boolean updated = tryInvokeAny(marker, "setPosition", new Class[]{BlockPos.class}, pos);
            if (!updated) {
                // Fallback: recreate overlay at the new position
                try { jmAPI.remove(marker); } catch (Throwable ignored) {}
                // These values must match the creation branch above, or a moved marker would look
                // different from a new one.
                final int dispW = 28;
                final int dispH = 28;
                MapImage icon = new MapImage(ICON, 32, 32)
                        .setDisplayWidth(dispW)
                        .setDisplayHeight(dispH)
                        .setAnchorX(dispW / 2.0)
                        .setAnchorY(dispH - 14.0)
                        .setColor(OVERLAY_ICON_COLOR_ARGB);
                tryInvokeAny(icon, "setOffsetX", new Class[]{double.class}, 0.0);
                tryInvokeAny(icon, "setOffsetY", new Class[]{double.class}, 8.0);
                TextProperties textProps = new TextProperties()
                        .setBackgroundOpacity(0.0f)
                        .setOpacity(1.0f)
                        .setColor(0xFFFFFFFF);
                marker = new MarkerOverlay(MOD_ID, moKey, pos, icon);
                try {
                    marker.setTextProperties(textProps)
                          .setDimension(dim);
                } catch (Throwable ignored) {}
                activeMarkers.put(moKey, marker);
            } else {
                try { marker.setDimension(dim); } catch (Throwable ignored) {}
            }
        }

        // Show both: Waypoint + MarkerOverlay
        try { jmAPI.show(wp); jmAPI.show(marker); } catch (Throwable ignored) {}
    }

    /**
     * Remove any marker(s)/waypoint(s) for the given owner.
     */
    public static void removeBoundBackpackMarker(UUID owner, ResourceKey<Level> ignoredDim) {
        if (jmAPI == null || owner == null) return;
        String wpKey = waypointKey(owner);
        String moKey = markerKey(owner);

        // Remove overlay
        MarkerOverlay marker = activeMarkers.remove(moKey);
        if (marker != null) { try { jmAPI.remove(marker); } catch (Throwable ignored) {} }

        // Remove waypoint
        Waypoint wp = activeWaypoints.remove(wpKey);
        if (wp != null) { try { jmAPI.remove(wp); } catch (Throwable ignored) {} }

        // Also try removing possibly created elements with same keys even if not in our cache
        try {
            // Build minimal equivalents with the same keys for removal
        	final Waypoint toRemoveWp = new Waypoint(MOD_ID, wpKey, "BACKPACK", Level.f_46428_, new BlockPos(0,64,0));
        	jmAPI.remove(toRemoveWp);
        } catch (Throwable ignored) {}
        try {
        	final MarkerOverlay toRemoveMo = new MarkerOverlay(MOD_ID, moKey, new BlockPos(0,64,0), new MapImage(ICON, 16, 16));
        	jmAPI.remove(toRemoveMo);
        } catch (Throwable ignored) {}
        // Clean any legacy keys (with dimension suffix)
        purgeLegacyKeysFor(owner);
    }

    // Detect world lifecycle to clear all active markers on leave and to reset state on rejoin
    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END is handled, so the join/leave check runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // A world counts as joined only when both the level and the player are set.
        if (mc.f_91073_ != null && mc.f_91074_ != null) {
            if (!hadWorld) {
                hadWorld = true;
                clearedThisJoin = false; // force one-time purge after join
            }
            // Purge once after join to wipe any leftovers from previous sessions
            if (!clearedThisJoin) {
                UUID owner = mc.f_91074_.m_20148_();
                // Remove potential leftovers for current owner only
                removeBoundBackpackMarker(owner, Level.f_46428_);
                clearedThisJoin = true;
            }
        } else {
            if (hadWorld) {
                // We just left a world/server: remove all markers/waypoints we created
                for (MarkerOverlay mo : activeMarkers.values()) {
                    try { jmAPI.remove(mo); } catch (Throwable ignored) {}
                }
                for (Waypoint wp : activeWaypoints.values()) {
                    try { jmAPI.remove(wp); } catch (Throwable ignored) {}
                }
                activeMarkers.clear();
                activeWaypoints.clear();
            }
            // Reset on every tick without a world, so the next join triggers the purge again.
            hadWorld = false;
            clearedThisJoin = false;
        }
    }

    // Remove legacy keys: wp_<owner>_<dim> or marker_<owner>_<dim> for the vanilla dimensions
    private static void purgeLegacyKeysFor(UUID owner) {
        if (jmAPI == null || owner == null) return;
        String[] dims = new String[] {
                Level.f_46428_.m_135782_().toString(),
                Level.f_46429_.m_135782_().toString(),
                Level.f_46430_.m_135782_().toString()
        };
        for (String dimId : dims) {
            // Legacy keys look like "<prefix><uuid>_<dimension id>". Current keys have no suffix,
            // so the two formats never collide.
            String legacyWpKey = WAYPOINT_KEY_PREFIX + owner + "_" + dimId;
            String legacyMoKey = MARKER_KEY_PREFIX + owner + "_" + dimId;
            // overlay
            MarkerOverlay legacyMarker = activeMarkers.remove(legacyMoKey);
            if (legacyMarker != null) { try { jmAPI.remove(legacyMarker); } catch (Throwable ignored) {} }
            // waypoint
            Waypoint legacyWp = activeWaypoints.remove(legacyWpKey);
            if (legacyWp != null) { try { jmAPI.remove(legacyWp); } catch (Throwable ignored) {} }
            // Ask API to remove instances not in our cache using minimal payloads with the same keys
            try {
                final Waypoint toRemoveWp = new Waypoint(MOD_ID, legacyWpKey, "BACKPACK", Level.f_46428_, new BlockPos(0,64,0));
                jmAPI.remove(toRemoveWp);
            } catch (Throwable ignored) {}
            try {
                final MarkerOverlay toRemoveMo = new MarkerOverlay(MOD_ID, legacyMoKey, new BlockPos(0,64,0), new MapImage(ICON, 16, 16));
                jmAPI.remove(toRemoveMo);
            } catch (Throwable ignored) {}
        }
    }

    // Reflection helper: try to invoke a method if it exists; ignore if missing or not compatible
    private static boolean tryInvokeAny(Object target, String methodName, Class<?>[] paramTypes, Object... args) {
        try {
            // getMethod finds only public methods, including inherited ones. An exception thrown
            // by the invoked method also yields false, so false does not prove the method is
            // missing.
            Method m = target.getClass().getMethod(methodName, paramTypes);
            m.setAccessible(true);
            m.invoke(target, args);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
