/*
 * Mirrors radar and team data on the client as JourneyMap waypoints and marker overlays, and
 * removes them again when the scan mode, the radar interface's energy or the radar block no longer
 * allow them. JourneyMap hands an API to initialize, which stores it in a static field, and every
 * later show or remove call returns early until that has happened. Two static maps record what has
 * been shown, waypoints and marker overlays, keyed by id strings whose prefixes decide which
 * cleanup touches them. Callers push ship lists, ping positions and periodic ally updates in, and
 * each WAYPOINT event from JourneyMap re-runs validation. Errors from the map API are caught and
 * dropped instead of reaching the caller.
 */
package com.misator.heavybullet.radar;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.teams.AllyPositionsClient;
import com.misator.heavybullet.teams.TeamModel;
import com.misator.heavybullet.teams.TeamsMenuScreen;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;

@OnlyIn(Dist.CLIENT)
@ClientPlugin
public class RadarJourneyMapPlugin implements IClientPlugin {
    /**
     * Waypoint ids starting with these two prefixes, or equal to RADAR_BLOCK_ID, are the ones
     * removeAllShipMarkers clears; validateMarkers only looks at the two prefixes.
     */
    private static final String RADAR_PREFIX = "radar_";
    private static final String SHIP_PREFIX = "ship_";
    private static final String RADAR_BLOCK_ID = "radar_block";
    private static final String MOD_ID = "heavybullet";
    private static final String JM_SHIP_OVERLAY_PREFIX = "radar_ship_";
    private static final String JM_PLAYER_ALLY_PREFIX = "radar_player_";

    /**
     * Null until initialize runs with a non-null API; every method that talks to JourneyMap checks
     * it first and does nothing while it is null.
     */
    private static IClientAPI jmAPI;
    /**
     * Id-to-waypoint record of what was shown, so it can later be removed from JourneyMap by id;
     * loops over it iterate a copy because entries are removed mid-loop.
     */
    private static final Map<String, Waypoint> activeWaypoints = new HashMap<>();
    /**
     * Marker overlays keyed by id: "radar_ship_" for ships, "radar_player_" plus a UUID for
     * allies, and ping ids given by the caller, which the bulk cleanups keep when they start with
     * "radar_ping_".
     */
    public static final Map<String, MarkerOverlay> activeRadarMarkers = new HashMap<>();

    /**
     * Starting at zero makes the first periodic cleanup run at once; afterwards ship overlays are
     * wiped at most once every 5000 ms.
     */
    private static long lastShipMarkerCleanup = 0;
    private static final long SHIP_MARKER_CLEANUP_INTERVAL_MS = 5000;
    /**
     * Throttle stamp for ally markers: calls less than 100 ms after the last accepted one return
     * without work.
     */
    private static long lastAlliesUpdate = 0;
    private static final long ALLIES_UPDATE_INTERVAL_MS = 100;

    public RadarJourneyMapPlugin() {
        // Hooks this instance into the Forge event bus in addition to the JourneyMap plugin
        // interface.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @Override
    public void initialize(IClientAPI api) {
        if (api == null) {
            return;
        }
        // The API is stored and handed to the overlay manager, the radar overlay is registered,
        // then the plugin subscribes to WAYPOINT and REGISTRY events; a failed subscription is
        // ignored.
        jmAPI = api;
        RadarOverlayManager.INSTANCE.setJmAPI(api);
        RadarOverlayManager.INSTANCE.registerOverlay(RadarMarkerOverlay.INSTANCE);
        try {
            api.subscribe(getModId(), EnumSet.of(ClientEvent.Type.WAYPOINT, ClientEvent.Type.REGISTRY));
        } catch (Exception e) {}
    }

    @Override
    public void onEvent(ClientEvent event) {
        // Only WAYPOINT events do work: the player state is cached first, then stale markers are
        // pruned, then registered ship markers are refreshed; REGISTRY events pass through
        // untouched.
        if (event.type == ClientEvent.Type.WAYPOINT) {
            if (Minecraft.m_91087_().f_91074_ != null) {
                RadarInterfaceClient.cachePlayerState(Minecraft.m_91087_().f_91074_);
            }
            validateMarkers();
            RadarClient.updateRegisteredShipMarkersPeriodic();
        }
    }

    @Override
    public String getModId() {
        return MOD_ID;
    }

    /**
     * Scan mode is global state held by PlatformEventListener; this getter and the setter below
     * only delegate to it.
     */
    public static RadarScanMode getCurrentScanMode() {
        return PlatformEventListener.getGlobalRadarMode();
    }

    public static void setCurrentScanMode(RadarScanMode mode) {
        PlatformEventListener.setGlobalRadarMode(mode);
    }

    private static RadarScanMode getCurrentRadarMode() {
        return getCurrentScanMode();
    }

    /**
     * True only with a player present, scan mode PASSIVE or ACTIVE, and a radar interface that has
     * energy; any throwable, including from the interface check, yields false. Ally player markers
     * are hidden whenever this is true.
     */
    public static boolean isMinimapEnabled() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91074_ == null) return false;
            RadarScanMode m = PlatformEventListener.getGlobalRadarMode();
            if (m != RadarScanMode.PASSIVE && m != RadarScanMode.ACTIVE) return false;
            return RadarInterfaceClient.hasRadarInterfaceWithEnergy(mc.f_91074_);
        } catch (Throwable t) {
            return false;
        }
    }

    private static Set<String> getActivePingMarkerIds() {
        return RadarPingHandler.getActivePingMarkerIds();
    }

    /**
     * Reconciles what the map shows with the scan mode, the interface's energy and the radar
     * block; overlays with ping or ally player ids survive every path here.
     */
    public static void validateMarkers() {
        if (jmAPI == null) {
            return;
        }
        RadarScanMode mode = getCurrentRadarMode();
        boolean pingActive = RadarPingHandler.isPingActive();
        // Stays false on any failure, which the rest treats the same as having no powered
        // interface.
        boolean hasInterfaceEnergy = false;
        try {
            Minecraft mcLocal = Minecraft.m_91087_();
            if (mcLocal != null && mcLocal.f_91074_ != null) {
                hasInterfaceEnergy = RadarInterfaceClient.hasRadarInterfaceWithEnergy(mcLocal.f_91074_);
            }
        } catch (Throwable t) {}

        // In OFF mode radar and ship waypoints are kept only while the interface still has energy,
        // but non-ping, non-ally overlays are removed either way.
        if (mode == RadarScanMode.OFF) {
            if (!hasInterfaceEnergy) {
                removeAllShipMarkers();
                if (!pingActive) removeAllRadarMarkersExceptAllies();
                else removeAllRadarMarkersExceptActivePingsAndAllies();
                return;
            }
            if (!pingActive) removeAllRadarMarkersExceptAllies();
            else removeAllRadarMarkersExceptActivePingsAndAllies();
            return;
        }

        boolean hasRadarInterface = hasInterfaceEnergy;
        boolean radarAvailable = false;
        boolean radarPowered = false;
        BlockPos radarPos = RadarClient.getActiveRadarPos();
        Minecraft mc = Minecraft.m_91087_();
        // The radar counts as available only if its position is known, mc.f_91073_.m_46749_ holds
        // for it, and the block there is the mod's radar; powered additionally needs its POWERED
        // state. With no interface or an unknown position both stay false, so every "radar_"
        // waypoint is dropped below.
        if (hasRadarInterface && mc != null && mc.f_91073_ != null && radarPos != null) {
            radarAvailable = mc.f_91073_.m_46749_(radarPos) && mc.f_91073_.m_8055_(radarPos).m_60734_() == ModBlocks.RADAR.get();
            radarPowered = radarAvailable && mc.f_91073_.m_8055_(radarPos).m_61143_(RadarBlock.POWERED);
        }

        // Iterates a copy so entries can be removed from the live map. Example: with energy but an
        // unpowered radar, "ship_7" stays while "radar_3" is removed; without energy both go.
        for (Map.Entry<String, Waypoint> e : new HashMap<>(activeWaypoints).entrySet()) {
            String id = e.getKey();
            Waypoint wp = e.getValue();
            if (!hasRadarInterface && (id.startsWith(RADAR_PREFIX) || id.startsWith(SHIP_PREFIX))) {
                try { jmAPI.remove(wp); } catch (Exception ex) {}
                activeWaypoints.remove(id);
                continue;
            }
            if (!radarAvailable && id.startsWith(RADAR_PREFIX)) {
                try { jmAPI.remove(wp); } catch (Exception ex) {}
                activeWaypoints.remove(id);
                continue;
            }
            if (radarAvailable && !radarPowered && id.startsWith(RADAR_PREFIX)) {
                try { jmAPI.remove(wp); } catch (Exception ex) {}
                activeWaypoints.remove(id);
                continue;
            }
        }

        // Overlays are pruned here only when the interface lacks energy; with energy, outside OFF
        // mode, they are left untouched.
        if (!hasRadarInterface) {
            if (!pingActive) removeAllRadarMarkersExceptAllies();
            else removeAllRadarMarkersExceptActivePingsAndAllies();
        }
    }

    public static void addShipMarker(String id, String name, BlockPos pos) {}

    /**
     * Replaces any earlier waypoint and overlay under the same id, then shows a non-persistent
     * waypoint in the current dimension with the given color; returns silently when the API, id,
     * position or level is missing.
     */
    public static void addShipMarker(String id, String name, BlockPos pos, int color) {
        Minecraft mc = Minecraft.m_91087_();
        if (jmAPI == null || id == null || pos == null || mc == null || mc.f_91073_ == null) return;
        removeShipMarker(id);
        Waypoint wp = new Waypoint(MOD_ID, id, name, mc.f_91073_.m_46472_(), pos);
        wp.setColor(color);
        wp.setPersistent(false);
        activeWaypoints.put(id, wp);
        try { jmAPI.show(wp); } catch (Throwable t) {}
    }

    /**
     * Removes the id from both maps, so a waypoint and an overlay sharing an id are cleared
     * together; unknown ids do nothing.
     */
    public static void removeShipMarker(String id) {
        if (jmAPI == null) {
            return;
        }
        try {
            Waypoint wp = activeWaypoints.get(id);
            if (wp != null) {
                jmAPI.remove(wp);
                activeWaypoints.remove(id);
            }
        } catch (Exception e) {}
        MarkerOverlay marker = activeRadarMarkers.get(id);
        if (marker != null) {
            try { jmAPI.remove(marker); } catch (Exception ex) {}
            activeRadarMarkers.remove(id);
        }
    }

    /**
     * Leaves waypoints with other ids in place; a JourneyMap failure on one entry still drops it
     * from the map.
     */
    public static void removeAllShipMarkers() {
        if (jmAPI == null) {
            return;
        }
        try {
            for (Map.Entry<String, Waypoint> entry : new HashMap<>(activeWaypoints).entrySet()) {
                String id = entry.getKey();
                Waypoint wp = entry.getValue();
                if (id.startsWith(RADAR_PREFIX) || id.startsWith(SHIP_PREFIX) || id.equals(RADAR_BLOCK_ID)) {
                    try { jmAPI.remove(wp); } catch (Exception e) {}
                    activeWaypoints.remove(id);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Called from showCustomShipMarkers; only one call in any 5000 ms window actually clears, so
     * ship overlays that stop being reported can linger about that long.
     */
    public static void removeAllRadarShipMarkersPeriodically() {
        long now = System.currentTimeMillis();
        if (now - lastShipMarkerCleanup < SHIP_MARKER_CLEANUP_INTERVAL_MS) {
            return;
        }
        lastShipMarkerCleanup = now;
        removeAllRadarShipMarkers();
    }

    /**
     * The "radar_ship_" prefix is matched on overlays only; waypoints are handled by
     * removeAllShipMarkers.
     */
    public static void removeAllRadarShipMarkers() {
        if (jmAPI == null) {
            return;
        }
        for (String id : new HashSet<>(activeRadarMarkers.keySet())) {
            if (id.startsWith("radar_ship_")) {
                MarkerOverlay marker = activeRadarMarkers.get(id);
                try { jmAPI.remove(marker); } catch (Exception e) {}
                activeRadarMarkers.remove(id);
            }
        }
    }

    /**
     * Screen size of ship and player icons; the 32x32 texture is scaled to this, and the label gap
     * is added to half of it.
     */
    private static final double SHIP_ICON_DISPLAY_SIZE = 22.0;
    private static final double PLAYER_ICON_DISPLAY_SIZE = 22.0;
    private static final int LABEL_EXTRA_GAP_PX = 4;

    /**
     * Anchors at half the display size so the icon is centred on its position: for 22 the anchor
     * is 11, 11.
     */
    private static MapImage buildStandardIcon(ResourceLocation resLoc, double displaySize) {
        double anchor = displaySize * 0.5;
        return new MapImage(resLoc, 32, 32)
                .setAnchorX(anchor)
                .setAnchorY(anchor)
                .setDisplayWidth(displaySize)
                .setDisplayHeight(displaySize)
                .setColor(0xFFFFFFFF);
    }

    private static TextProperties buildLabelPropsBelowIcon(int textColor, double iconDisplaySize) {
        // Moves the label past half the icon plus the gap: for 22 it is ceil(11 + 4) = 15, passed
        // as a y offset of -15.
        int offset = (int) Math.ceil(iconDisplaySize * 0.5 + LABEL_EXTRA_GAP_PX);
        return new TextProperties()
                .setBackgroundOpacity(0.4f)
                .setOpacity(1.0f)
                .setColor(textColor)
                .setOffsetX(0)
                .setOffsetY(-offset);
    }

    /**
     * Shows one overlay per non-null ship; the periodic wipe runs first, so at most every 5000 ms
     * the list passed in rebuilds the set of ship overlays, and otherwise it adds to or overwrites
     * entries with the same id.
     */
    public static void showCustomShipMarkers(List<RadarBlock.ShipData> ships, List<RadarBlock.PlayerRadarData> players) {
        if (jmAPI == null) return;
        removeAllRadarShipMarkersPeriodically();
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return;

        if (ships != null) {
            for (RadarBlock.ShipData ship : ships) {
                if (ship == null) continue;
                String markerId = "radar_ship_" + ship.id;
                // Floored to the block that holds the point: x = -3.7 gives block -4, x = 3.7 gives 3.
                BlockPos pos = BlockPos.m_274561_(ship.x, ship.y, ship.z);
                // Ships registered for this player get the friend icon, green text and their name,
                // with "SHIP" for a null or empty name; all others show the enemy icon and red
                // "ENEMY".
                boolean isAlly = ship.isRegisteredForPlayer;
                ResourceLocation iconRes = isAlly ? new ResourceLocation("heavybullet:textures/gui/radar_friend.png")
                                                  : new ResourceLocation("heavybullet:textures/gui/radar_enemy.png");
                String label;
                if (isAlly) label = (ship.name != null && !ship.name.isEmpty()) ? ship.name : "SHIP";
                else label = "ENEMY";
                int textColor = isAlly ? 0xFF33FF33 : 0xFFFF3333;
                MapImage icon = buildStandardIcon(iconRes, SHIP_ICON_DISPLAY_SIZE);
                TextProperties textProps = buildLabelPropsBelowIcon(textColor, SHIP_ICON_DISPLAY_SIZE);
                MarkerOverlay marker = new MarkerOverlay(MOD_ID, markerId, pos, icon);
                marker.setDimension(mc.f_91073_.m_46472_())
                      .setLabel(label)
                      .setTextProperties(textProps);
                activeRadarMarkers.put(markerId, marker);
                try { jmAPI.show(marker); } catch (Throwable t) {}
            }
        }
    }

    /**
     * Ship-only form; passes null for players.
     */
    public static void showCustomShipMarkers(List<RadarBlock.ShipData> ships) {
        showCustomShipMarkers(ships, null);
    }

    /**
     * Keeps overlays whose ids start with "radar_ping_" (which includes "radar_ping_off_") or
     * "radar_player_", and removes the rest from JourneyMap and the map.
     */
    public static void removeAllRadarMarkersExceptAllies() {
        if (jmAPI == null) return;
        for (String id : new HashSet<>(activeRadarMarkers.keySet())) {
            if (id.startsWith("radar_ping_") || id.startsWith("radar_ping_off_")) {
                continue;
            }
            if (id.startsWith("radar_player_")) {
                continue;
            }
            MarkerOverlay marker = activeRadarMarkers.get(id);
            try { jmAPI.remove(marker); } catch (Exception e) {}
            activeRadarMarkers.remove(id);
        }
    }

    /**
     * Keeps overlays with ping or ally player ids and removes all others from JourneyMap and the
     * map.
     */
    public static void removeAllRadarMarkersExceptActivePingsAndAllies() {
        if (jmAPI == null) return;
        for (String id : new HashSet<>(activeRadarMarkers.keySet())) {
            if (id.startsWith("radar_ping_") || id.startsWith("radar_ping_off_")) {
                continue;
            }
            if (id.startsWith("radar_player_")) {
                continue;
            }
            MarkerOverlay marker = activeRadarMarkers.get(id);
            try { jmAPI.remove(marker); } catch (Exception e) {}
            activeRadarMarkers.remove(id);
        }
    }

    /**
     * Also spares ping and ally player overlays; only other overlays are removed.
     */
    public static void removeAllRadarMarkers() {
        if (jmAPI == null) return;
        for (String id : new HashSet<>(activeRadarMarkers.keySet())) {
            if (id.startsWith("radar_ping_") || id.startsWith("radar_ping_off_") || id.startsWith("radar_player_")) {
                continue;
            }
            MarkerOverlay marker = activeRadarMarkers.get(id);
            try { jmAPI.remove(marker); } catch (Exception e) {}
            activeRadarMarkers.remove(id);
        }
    }

    /**
     * Drops any earlier overlay under this id, then shows a yellow "PING" marker at the floored
     * block of pos in the current level's dimension.
     */
    public static void showPingMarkerWithCustomIconAndId(Vec3 pos, String id) {
        if (jmAPI == null || pos == null || id == null) {
            return;
        }
        removePingMarker(id);
        BlockPos blockPos = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        ResourceLocation iconRes = new ResourceLocation("heavybullet", "textures/gui/map_ping.png");
        // Anchor 16, 32 on a 32x32 icon is the bottom centre, so the icon's lower edge sits on the
        // pinged block.
        MapImage icon = new MapImage(iconRes, 32, 32)
                .setAnchorX(16.0)
                .setAnchorY(32.0)
                .setDisplayWidth(32.0)
                .setDisplayHeight(32.0)
                .setColor(0xFFFFFF00);
        TextProperties textProps = new TextProperties()
                .setBackgroundOpacity(0.5f)
                .setOpacity(1.0f)
                .setColor(0xFFF6FF00);
        MarkerOverlay marker = new MarkerOverlay(MOD_ID, id, blockPos, icon);
        marker.setLabel("PING")
              .setTextProperties(textProps)
              .setDimension(Minecraft.m_91087_().f_91073_.m_46472_());
        activeRadarMarkers.put(id, marker);
        try { jmAPI.show(marker); } catch (Throwable t) {}
    }

    /**
     * Local variant: same placement and label, but the map_ping_off texture with grey tint and
     * text.
     */
    public static void showLocalPingMarkerWithCustomIconAndId(Vec3 pos, String id) {
        if (jmAPI == null || pos == null || id == null) {
            return;
        }
        removePingMarker(id);
        BlockPos blockPos = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        ResourceLocation iconRes = new ResourceLocation("heavybullet", "textures/gui/map_ping_off.png");
        MapImage icon = new MapImage(iconRes, 32, 32)
                .setAnchorX(16.0)
                .setAnchorY(32.0)
                .setDisplayWidth(32.0)
                .setDisplayHeight(32.0)
                .setColor(0xFFB0B0B0);
        TextProperties textProps = new TextProperties()
                .setBackgroundOpacity(0.5f)
                .setOpacity(1.0f)
                .setColor(0xFFB0B0B0);
        MarkerOverlay marker = new MarkerOverlay(MOD_ID, id, blockPos, icon);
        marker.setLabel("PING")
              .setTextProperties(textProps)
              .setDimension(Minecraft.m_91087_().f_91073_.m_46472_());
        activeRadarMarkers.put(id, marker);
        try { jmAPI.show(marker); } catch (Throwable t) {}
    }

    /**
     * Removes from the map first and only then from JourneyMap, so an unknown id or a failing
     * remove still leaves no entry behind.
     */
    public static void removePingMarker(String id) {
        if (jmAPI == null || id == null) {
            return;
        }
        MarkerOverlay marker = activeRadarMarkers.remove(id);
        if (marker != null) {
            try { jmAPI.remove(marker); } catch (Throwable t) {}
        }
    }

    public static void removePingMarker() {}

    public static void showPingMarkerWithCustomIcon(Vec3 pos) {}

    public static void showPingMarker(Vec3 pos) {}

    /**
     * Runs at most every 100 ms. With no level or player, or while the radar minimap is enabled,
     * it clears all ally markers; otherwise it drops stale ally overlays and then re-shows one per
     * fresh teammate in this dimension.
     */
    public static void updateAllyPlayerMarkersPeriodic() {
        if (jmAPI == null) return;
        long now = System.currentTimeMillis();
        if (now - lastAlliesUpdate < ALLIES_UPDATE_INTERVAL_MS) return;
        lastAlliesUpdate = now;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null) {
            removeAllAllyPlayerMarkers();
            return;
        }
        if (isMinimapEnabled()) {
            removeAllAllyPlayerMarkers();
            return;
        }

        Set<UUID> allyUUIDs = getOnlineTeammates(mc);

        for (String id : new HashSet<>(activeRadarMarkers.keySet())) {
            if (id.startsWith("radar_player_")) {
                // Ids hold the UUID after the prefix; one that does not parse throws, is caught,
                // and its marker is kept.
                String uuidStr = id.substring("radar_player_".length());
                try {
                    UUID u = UUID.fromString(uuidStr);
                    boolean stillAlly = allyUUIDs.contains(u);

                    // Discard markers of players no longer allied, with stale positions or in another dimension
                    AllyPositionsClient.PosEntry entry = AllyPositionsClient.get(u);
                    boolean fresh = entry != null && AllyPositionsClient.isFresh(entry);
                    boolean sameDim = entry != null && mc.f_91073_.m_46472_().m_135782_().equals(entry.dimension);

                    if (!stillAlly || !fresh || !sameDim) {
                        MarkerOverlay marker = activeRadarMarkers.get(id);
                        try { jmAPI.remove(marker); } catch (Throwable ignore) {}
                        activeRadarMarkers.remove(id);
                    }
                } catch (Exception ignore) {}
            }
        }

        // Every fresh, same-dimension ally is re-created each run, so its marker follows the
        // latest reported position.
        for (UUID ally : allyUUIDs) {
            AllyPositionsClient.PosEntry entry = AllyPositionsClient.get(ally);
            if (entry == null) continue;
            if (!AllyPositionsClient.isFresh(entry)) continue;
            if (!mc.f_91073_.m_46472_().m_135782_().equals(entry.dimension)) continue;

            // Rounds to the nearest block, unlike the flooring used for ships: 10.5 becomes 11 and
            // -10.5 becomes -10.
            BlockPos pos = new BlockPos((int) Math.round(entry.x), (int) Math.round(entry.y), (int) Math.round(entry.z));
            String markerId = "radar_player_" + ally;
            ResourceLocation iconRes = new ResourceLocation("heavybullet:textures/gui/radar_player.png");
            MapImage icon = buildStandardIcon(iconRes, PLAYER_ICON_DISPLAY_SIZE);
            TextProperties textProps = buildLabelPropsBelowIcon(0xFF33FF33, PLAYER_ICON_DISPLAY_SIZE);
            MarkerOverlay marker = new MarkerOverlay(MOD_ID, markerId, pos, icon);
            marker.setDimension(mc.f_91073_.m_46472_())
                  .setLabel("PLAYER")
                  .setTextProperties(textProps);
            activeRadarMarkers.put(markerId, marker);
            try { jmAPI.show(marker); } catch (Throwable ignore) {}
        }
    }

    /**
     * Removes every overlay whose id starts with "radar_player_" from JourneyMap and from the map.
     */
    private static void removeAllAllyPlayerMarkers() {
        if (jmAPI == null) return;
        for (String id : new HashSet<>(activeRadarMarkers.keySet())) {
            if (id.startsWith("radar_player_")) {
                MarkerOverlay marker = activeRadarMarkers.get(id);
                try { jmAPI.remove(marker); } catch (Throwable ignore) {}
                activeRadarMarkers.remove(id);
            }
        }
    }

    /**
     * Collects team slots that are joined, have a UUID and are not the local player, keeping only
     * those for which the connection's m_104949_ lookup returns non-null; with no synced team
     * state the set is empty.
     */
    private static Set<UUID> getOnlineTeammates(Minecraft mc) {
        Set<UUID> result = new HashSet<>();
        if (TeamsMenuScreen.syncedState == null || TeamsMenuScreen.syncedState.team == null) return result;
        UUID self = mc.f_91074_.m_20148_();
        for (TeamModel.TeamMember tm : TeamsMenuScreen.syncedState.team.slots) {
            if (tm == null) continue;
            if (!tm.joined) continue;
            if (tm.uuid == null) continue;
            if (tm.uuid.equals(self)) continue;
            if (mc.m_91403_() != null && mc.m_91403_().m_104949_(tm.uuid) != null) {
                result.add(tm.uuid);
            }
        }
        return result;
    }

    /**
     * Scans the level's m_6907_ list and returns the first player whose m_20148_ matches; null for
     * null input, no match, or any throwable.
     */
    private static net.minecraft.world.entity.player.Player findPlayerByUUID(Level level, UUID uuid) {
        if (level == null || uuid == null) return null;
        try {
            for (net.minecraft.world.entity.player.Player p : level.m_6907_()) {
                if (uuid.equals(p.m_20148_())) return p;
            }
        } catch (Throwable ignore) {}
        return null;
    }
}
