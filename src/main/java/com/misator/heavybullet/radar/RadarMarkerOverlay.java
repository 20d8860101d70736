/*
 * Draws radar ship markers and a single PING marker on the JourneyMap map through the client API
 * passed to init. showShipMarkers rebuilds every ship marker from a fresh list. showPingMarker
 * replaces the one ping marker. Markers are shown only while the overlay is activated, and
 * switching it off removes them. Until init has run, nothing is shown or removed, so init must
 * come first.
 */
package com.misator.heavybullet.radar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import journeymap.client.api.IClientAPI;
import journeymap.client.api.display.IThemeButton;
import journeymap.client.api.display.MarkerOverlay;
import journeymap.client.api.event.ClientEvent;
import journeymap.client.api.model.MapImage;
import journeymap.client.api.model.TextProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * JourneyMap overlay that shows radar ship markers and a single PING marker.
 */
public class RadarMarkerOverlay implements RadarOverlay {
    /**
     * Shared instance that holds all marker state, so every caller sees the same markers and
     * toggle.
     */
    public static final RadarMarkerOverlay INSTANCE = new RadarMarkerOverlay();

    /**
     * Stays null until init runs, and each show or remove call checks it before use.
     */
    private IClientAPI jmAPI;
    /**
     * Starts true and is flipped by onToggle. It decides only whether markers are shown, not
     * whether they are built and stored.
     */
    private boolean activated = true;

    // Маркеры кораблей радара по id корабля
    private final Map<Long, MarkerOverlay> radarMarkers = new HashMap<>();

    // Единственный PING маркер (если уже есть — удаляем)
    private MarkerOverlay pingMarker = null;

    @Override
    public void init(IClientAPI jmAPI) {
        this.jmAPI = jmAPI;
    }

    /**
     * Starts by clearing, so ships missing from the new list lose their markers. The clear also
     * removes the ping marker when an API is set.
     */
    public void showShipMarkers(Level level, List<RadarBlock.ShipData> ships) {
        clearRadarMarkers();
        for (RadarBlock.ShipData ship : ships) {
            // Null entries in the list are skipped rather than failing the whole refresh.
            if (ship == null) continue;
            Vec3 pos = new Vec3(ship.x, ship.y, ship.z);
            // Icon and label and color logic
            ResourceLocation iconRes;
            String label;
            int color;
            // A registered ship keeps its own name unless that name is null, empty or "ENEMY". For
            // example, a registered ship named "ENEMY" is labelled "REGISTERED".
            if (ship.isRegisteredForPlayer) {
                iconRes = new ResourceLocation("heavybullet:textures/gui/radar_friend.png");
                label = (ship.name != null && !ship.name.isEmpty() && !"ENEMY".equals(ship.name)) ? ship.name : "REGISTERED";
                color = 0xFF33FF33; // green
            } else {
                iconRes = new ResourceLocation("heavybullet:textures/gui/radar_enemy.png");
                label = "ENEMY";
                color = 0xFFFF3333; // red
            }
            // The 32x32 texture is anchored at (16,32), its bottom middle, and is drawn at 24x24,
            // tinted green or red.
            MapImage icon = new MapImage(iconRes, 32, 32)
                    .setAnchorX(16)
                    .setAnchorY(32)
                    .setDisplayWidth(24)
                    .setDisplayHeight(24)
                    .setColor(color);
            TextProperties textProps = new TextProperties()
                    .setBackgroundOpacity(0.4f)
                    .setOpacity(1f);

            // Floored so a negative coordinate lands on the block that contains it: x = -3.7
            // gives -4.
            BlockPos blockPos = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            // The marker id comes from the ship id, so ship 7 becomes "radar_ship_7".
            MarkerOverlay marker = new MarkerOverlay("heavybullet", "radar_ship_" + ship.id, blockPos, icon);
            marker.setDimension(level.m_46472_()).setLabel(label).setTextProperties(textProps)
            ;
            // Stored even when not shown, so that clearRadarMarkers can remove it later.
            radarMarkers.put(ship.id, marker);

            // Failures in show are swallowed so the loop still reaches the remaining ships.
            if (activated && jmAPI != null) {
                try { jmAPI.show(marker); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Создаёт маркер PING на указанной позиции.
     */
    public void showPingMarker(Level level, Vec3 pos) {
        // The old ping is removed before the checks below, so even a call that returns early
        // leaves no earlier ping behind.
        removePingMarker(); // единственный ping маркер
        // Unlike ship markers, no ping marker is built or stored when the API is missing.
        if (pos == null || level == null || jmAPI == null) return;
        ResourceLocation iconRes;
        iconRes = new ResourceLocation("heavybullet:textures/gui/ping.png");
        // The 40x40 texture is anchored at (20,40), its bottom middle, and is drawn at 32x32.
        MapImage icon = new MapImage(iconRes, 40, 40)
                .setAnchorX(20)
                .setAnchorY(40)
                .setDisplayWidth(32)
                .setDisplayHeight(32)
                .setColor(0xFFFFFF00); // yellow
        TextProperties textProps = new TextProperties()
                .setBackgroundOpacity(0.5f)
                .setOpacity(1f)
                .setColor(0xFFF6FF00); // yellow
        BlockPos blockPos = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // Uses a fixed id, which matches the rule that only one ping exists.
        pingMarker = new MarkerOverlay("heavybullet", "radar_ping", blockPos, icon);
        pingMarker.setDimension(level.m_46472_()).setLabel("PING").setTextProperties(textProps)
        ;
        // While deactivated, the ping is stored but not shown, and removePingMarker still tries to
        // remove it later.
        if (activated) {
            try { jmAPI.show(pingMarker); } catch (Throwable ignored) {}
        }
    }

    /**
     * Удаляет ping маркер (если был).
     */
    public void removePingMarker() {
        // Without an API the reference is kept and nothing is removed.
        if (jmAPI == null || pingMarker == null) return;
        try { jmAPI.remove(pingMarker); } catch (Throwable ignored) {}
        // The reference is dropped even if remove threw.
        pingMarker = null;
    }

    /**
     * Удаляет все маркеры радара (корабли и ping).
     */
    public void clearRadarMarkers() {
        // Without an API the stored ship markers are left as they are.
        if (jmAPI == null) return;
        // Remove ship маркеры
        for (MarkerOverlay marker : radarMarkers.values()) {
            try { jmAPI.remove(marker); } catch (Throwable ignored) {}
        }
        radarMarkers.clear();
        // Remove ping маркер
        removePingMarker();
    }

    // Ручное включение/выключение — при выключении удаляем все маркеры
    @Override
    public void onToggle(IThemeButton button) {
        // Turning the overlay back on does not re-show old markers; the next showShipMarkers or
        // showPingMarker call shows new ones.
        activated = !activated;
        if (!activated) clearRadarMarkers();
        button.setToggled(activated);
    }

    /**
     * JourneyMap client events are ignored.
     */
    @Override
    public void onJMEvent(ClientEvent event) {}

    @Override
    public boolean isEnabled() { return true; }

    @Override
    public String getButtonLabel() { return "Радарные корабли"; }

    @Override
    public String getButtonIconName() { return "grid"; }

    /**
     * Order value 20, above the 1 to 3 used by the mode toggle overlays.
     */
    @Override
    public int getOrder() { return 20; }

    /**
     * Reports the toggle state, which is true from the start.
     */
    @Override
    public boolean isActivated() { return activated; }
}
