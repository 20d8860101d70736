/*
 * Keeps one ping per owner, fed by server packets (onPingReceived) and by the local player
 * (onLocalPing), and shows each ping for five seconds in three ways: a pulsing HUD icon, a
 * direction arrow on an elliptical ring, and a JourneyMap marker. Static maps hold the pings, the
 * last time a map marker was pushed for each owner, and the set of owners whose marker counts as
 * shown. The render event projects each ping onto the screen and chooses an icon, an arrow or
 * both. The end-of-tick event expires old pings, removes their markers and retries markers that
 * the throttle skipped. An instance must be constructed so that these two event handlers are
 * registered.
 */
package com.misator.heavybullet.radar;

import com.mojang.math.Axis;
import com.misator.heavybullet.ping.S2CPingPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * Отрисовка пингов на HUD (радар) и на карте (JourneyMap) с учетом эллипса.
 * ПОДДЕРЖКА ЭЛЛИПСОИДНОЙ ЗОНЫ ВИДИМОСТИ ДЛЯ ИКОНОК:
 * - Всё, что внутри эллипса (0.75 экрана) — иконки пинга.
 * - Всё, что вне — стрелки к этим пингам.
 */
@OnlyIn(Dist.CLIENT)
public class RadarPingHandler {

    /**
     * Pings expire on a strict greater-than test, so a ping exactly 5000 ms old still counts as
     * active; isPingActive and getActivePingMarkerIds use the same bound.
     */
    public static final int PING_LIFETIME_MS = 5000;
    /**
     * A marker ID is one of these prefixes followed by the owner UUID; local pings take the "off"
     * prefix, so a local and a remote marker for the same UUID never share an ID.
     */
    public static final String JM_MARKER_ID_PREFIX_ON = "radar_ping_";
    public static final String JM_MARKER_ID_PREFIX_OFF = "radar_ping_off_";

    /**
     * Keyed by owner, so a newer ping from the same player replaces the older one instead of
     * adding a second.
     */
    private static final Map<UUID, PingData> activePings = new HashMap<>();
    /**
     * Time of the last marker push per owner, used for the 150 ms throttle; entries are never
     * removed here, so the throttle carries over from one ping to the next.
     */
    private static final Map<UUID, Long> lastMapMarkerTime = new HashMap<>();
    /**
     * Owners whose marker was pushed; cleared when the throttle skips a push or when the ping
     * expires, which makes onClientTick push again.
     */
    private static final java.util.Set<UUID> mapMarkerActive = new java.util.HashSet<>();

    private static final ResourceLocation PING_ICON_RES_ON = new ResourceLocation("heavybullet", "textures/gui/ping.png");
    private static final ResourceLocation PING_ICON_RES_OFF = new ResourceLocation("heavybullet", "textures/gui/ping_off.png");
    private static final ResourceLocation PING_ARROW_TEX = new ResourceLocation("heavybullet", "textures/gui/radar_arrow.png");
    private static final int PING_ICON_SIZE = 8;
    private static final int PING_LABEL_OFFSET_X = 5;
    private static final int PING_LABEL_OFFSET_Y = 0;
    private static final int ARROW_SIZE = 18;
    /**
     * The ellipse radii are this fraction of the half screen size: on an 800x600 screen they are
     * 300 by 225 around (400, 300).
     */
    private static final float OVAL_THRESHOLD = 0.75f;

    /**
     * Registering the instance is what hooks onRenderGui and onClientTick; without an instance,
     * pings are stored and map markers are pushed on receipt, but nothing is drawn or expired.
     */
    public RadarPingHandler() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    public static class PingData {
        public final Vec3 pos;
        public final UUID owner;
        public final long timestamp;
        public final boolean local;
        public PingData(Vec3 pos, UUID owner, long timestamp, boolean local) {
            this.pos = pos;
            this.owner = owner;
            this.timestamp = timestamp;
            this.local = local;
        }
    }

    /**
     * The ping is stamped with the local receive time, so its lifetime counts from arrival.
     */
    public static void onPingReceived(S2CPingPacket pkt) {
        UUID owner = pkt.owner;
        PingData ping = new PingData(new Vec3(pkt.x, pkt.y, pkt.z), owner, System.currentTimeMillis(), false);
        activePings.put(owner, ping);
        showPingMarkerOnMap(ping);
    }

    /**
     * Local pings are keyed by the player's own UUID and flagged local, which selects the grey
     * colours, the "off" icon and the "off" marker prefix.
     */
    public static void onLocalPing(Vec3 pos) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        UUID owner = mc.f_91074_.m_20148_();
        PingData ping = new PingData(pos, owner, System.currentTimeMillis(), true);
        activePings.put(owner, ping);
        showPingMarkerOnMap(ping);
    }

    @SubscribeEvent
    public void onRenderGui(RenderGuiEvent.Post event) {
       // Returns early when nothing is stored, when the player is missing, or when the settings
       // flag checked below is set.
       if (activePings.isEmpty()) return;
       Minecraft mc = Minecraft.m_91087_();
       if (mc == null || mc.f_91074_ == null) return;
       if (mc.f_91066_.f_92062_) return;

       int screenWidth = mc.m_91268_().m_85445_();
       int screenHeight = mc.m_91268_().m_85446_();

       // Parameters for ellipse
       float ovalCenterX = screenWidth / 2.0f;
       float ovalCenterY = screenHeight / 2.0f;
       float ovalRadiusX = (screenWidth * OVAL_THRESHOLD) / 2.0f;
       float ovalRadiusY = (screenHeight * OVAL_THRESHOLD) / 2.0f;

       for (PingData ping : activePings.values()) {
          // Pings past their lifetime can stay in the map until the next tick removes them, so
          // they are skipped here.
          long now = System.currentTimeMillis();
          if (now - ping.timestamp > PING_LIFETIME_MS) continue;

          // Distance from the player to the ping in blocks, shown with one decimal, e.g. "PING
          // (12.3 м)".
          double dist = mc.f_91074_.m_20182_().m_82554_(ping.pos);
          String label = String.format("PING (%.1f м)", dist);

          // Get icon screen pos (projection)
          float[] xy = projectWorldToScreenAccurate(ping.pos, screenWidth, screenHeight);
          // A null projection (behind the camera, off the screen or failed) means off-screen; the
          // -1000 coordinates are never drawn.
          boolean onScreen = (xy != null);
          float x = onScreen ? xy[0] : -1000;
          float y = onScreen ? xy[1] : -1000;

          // Check if point is inside ellipse
          boolean isInsideOval = false;
          if (onScreen) {
             float dx = xy[0] - ovalCenterX;
             float dy = xy[1] - ovalCenterY;
             float normalizedX = dx / ovalRadiusX;
             float normalizedY = dy / ovalRadiusY;
             // Normalised ellipse test: with radii 300 and 225, a point at (750, 300) gives
             // (350/300)² ≈ 1.36 > 1, so it is outside, while (700, 300) gives exactly 1.0 and
             // counts as inside.
             float ellipseDist = (normalizedX * normalizedX) + (normalizedY * normalizedY);
             isInsideOval = (ellipseDist <= 1.0f);
          }

          if (onScreen) {
             drawPingIcon(event, x, y, PING_ICON_SIZE, label, true, ping.local);
          }

          // An arrow is drawn when the ping is off-screen, or on-screen but beyond the ellipse, so
          // a point near the screen edge shows both its icon and an arrow.
          if (!(onScreen && isInsideOval)) {
             float[] pointer = projectDirectionToOvalEdgeAccurate(
                 mc.f_91063_.m_109153_(), ping.pos, screenWidth, screenHeight,
                 ovalCenterX, ovalCenterY, ovalRadiusX, ovalRadiusY
             );
             if (pointer != null) {
                 float px = pointer[0];
                 float py = pointer[1];
                 float angle = pointer[2];
                 drawArrow(event, px, py, angle, ARROW_SIZE, ping.local);
             }
          }
       }
    }

    /**
     * The pulse repeats every second: 250 ms into a second, sin gives 1 so the scale is 1.15, and
     * cos gives 0 so alpha is 0.85; iconSize becomes (int)(8 × 1.15) = 9, and the pose is scaled
     * as well.
     */
    private void drawPingIcon(RenderGuiEvent.Post event, float x, float y, int size, String label, boolean showLabel, boolean local) {
        Minecraft mc = Minecraft.m_91087_();
        long time = System.currentTimeMillis();
        float t = (time % 1000L) / 1000.0f;
        float scale = 1.0f + 0.15f * (float)Math.abs(Math.sin(t * Math.PI * 2));
        float alpha = 0.85f + 0.15f * (float)Math.abs(Math.cos(t * Math.PI * 2));
        int iconSize = (int)(size * scale);

        ResourceLocation iconRes = local ? PING_ICON_RES_OFF : PING_ICON_RES_ON;
        // The push/pop pair keeps the translate and scale from reaching later GUI drawing, and the
        // tint is set back to opaque white after the blit for the same reason.
        event.getGuiGraphics().m_280168_().m_85836_();
        event.getGuiGraphics().m_280168_().m_252880_(x, y, 0);
        event.getGuiGraphics().m_280168_().m_85841_(scale, scale, 1.0f);
        event.getGuiGraphics().m_280246_(1, 1, 1, alpha);
        event.getGuiGraphics().m_280163_(iconRes, -iconSize/2, -iconSize/2, 0, 0, iconSize, iconSize, iconSize, iconSize);
        event.getGuiGraphics().m_280246_(1, 1, 1, 1);
        event.getGuiGraphics().m_280168_().m_85849_();

        // The label gets its own pose at half scale, offset to the right of the icon centre; it is
        // grey for local pings and yellow for others, drawn with a shadow.
        if (showLabel) {
            int labelColor = local ? 0xFFB0B0B0 : 0xFFF6FF00;
            event.getGuiGraphics().m_280168_().m_85836_();
            event.getGuiGraphics().m_280168_().m_252880_(x + PING_LABEL_OFFSET_X, y + PING_LABEL_OFFSET_Y, 0);
            event.getGuiGraphics().m_280168_().m_85841_(0.5f, 0.5f, 1.0f);
            event.getGuiGraphics().m_280056_(mc.f_91062_, label, 0, 0, labelColor, true);
            event.getGuiGraphics().m_280168_().m_85849_();
        }
    }

    /**
     * Translating before rotating makes the arrow texture turn about its own centre by the angle
     * from projectDirectionToOvalEdgeAccurate.
     */
    private void drawArrow(RenderGuiEvent.Post event, float x, float y, float angle, int size, boolean local) {
        event.getGuiGraphics().m_280168_().m_85836_();
        event.getGuiGraphics().m_280168_().m_252880_(x, y, 0);
        event.getGuiGraphics().m_280168_().m_252781_(Axis.f_252403_.m_252961_(angle));
        if (local)
           event.getGuiGraphics().m_280246_(0.69f, 0.69f, 0.69f, 1.0f); // серый
        else
           event.getGuiGraphics().m_280246_(1.0f, 1.0f, 0.0f, 1.0f); // жёлтый
        event.getGuiGraphics().m_280163_(PING_ARROW_TEX, -size/2, -size/2, 0, 0, size, size, size, size);
        // Resets the grey or yellow tint so later GUI drawing is not coloured.
        event.getGuiGraphics().m_280246_(1, 1, 1, 1);
        event.getGuiGraphics().m_280168_().m_85849_();
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Works only in the END phase, so expiry runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        long now = System.currentTimeMillis();
        // Removal goes through the iterator, because removing from the map inside a for-each over
        // it would throw ConcurrentModificationException.
        Iterator<Map.Entry<UUID, PingData>> it = activePings.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PingData> entry = it.next();
            if (now - entry.getValue().timestamp > PING_LIFETIME_MS) {
                // The marker is removed using the ping's local flag, so the ID matches the one
                // used when it was shown.
                removePingMarkerFromMap(entry.getKey(), entry.getValue().local);
                it.remove();
            }
        }
        // This second pass pushes markers again for owners not marked active, such as those the
        // 150 ms throttle skipped; the retry repeats each tick until the window has passed.
        for (Map.Entry<UUID, PingData> entry : activePings.entrySet()) {
            UUID owner = entry.getKey();
            PingData ping = entry.getValue();
            if (!mapMarkerActive.contains(owner)) {
                showPingMarkerOnMap(ping);
            }
        }
    }

    /**
     * Calls for the same owner within 150 ms return early and clear the owner's active mark so the
     * tick retries. The first call always passes because the default time is 0.
     */
    private static void showPingMarkerOnMap(PingData ping) {
        long lastTime = lastMapMarkerTime.getOrDefault(ping.owner, 0L);
        long now = System.currentTimeMillis();
        if (now - lastTime < 150L) {
            mapMarkerActive.remove(ping.owner);
            return;
        }
        lastMapMarkerTime.put(ping.owner, now);
        // The local flag chooses both the ID prefix and which plugin method draws the marker.
        String markerId = getPingMarkerId(ping.owner, ping.local);
        if (ping.local) {
            RadarJourneyMapPlugin.showLocalPingMarkerWithCustomIconAndId(ping.pos, markerId);
        } else {
            RadarJourneyMapPlugin.showPingMarkerWithCustomIconAndId(ping.pos, markerId);
        }
        // The owner is marked only after a push actually happened.
        mapMarkerActive.add(ping.owner);
    }

    private static void removePingMarkerFromMap(UUID owner, boolean local) {
        // Any error from the map plugin is swallowed, so expiry continues and the active mark is
        // still cleared.
        try {
            RadarJourneyMapPlugin.removePingMarker(getPingMarkerId(owner, local));
        } catch (Throwable ignored) {}
        mapMarkerActive.remove(owner);
    }

    /**
     * Filters by age because expired entries can remain until the next tick; true as soon as any
     * ping is 5000 ms old or younger.
     */
    public static boolean isPingActive() {
        long now = System.currentTimeMillis();
        for (PingData ping : activePings.values())
            if (now - ping.timestamp <= PING_LIFETIME_MS)
                return true;
        return false;
    }

    /**
     * Returns a fresh set of IDs for unexpired pings, built the same way as the IDs passed to the
     * map plugin.
     */
    public static java.util.Set<String> getActivePingMarkerIds() {
        java.util.Set<String> ids = new java.util.HashSet<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, PingData> entry : activePings.entrySet()) {
            PingData pd = entry.getValue();
            if (now - pd.timestamp <= PING_LIFETIME_MS) {
                ids.add(getPingMarkerId(entry.getKey(), pd.local));
            }
        }
        return ids;
    }

    private static String getPingMarkerId(UUID owner, boolean local) {
        return (local ? JM_MARKER_ID_PREFIX_OFF : JM_MARKER_ID_PREFIX_ON) + owner.toString();
    }

    /**
     * Projects a world position to 2D screen coordinates with high accuracy.
     */
    private static float[] projectWorldToScreenAccurate(Vec3 worldPos, int screenWidth, int screenHeight) {
        // Builds a camera basis from the look vector and world up, then applies a perspective
        // divide.
        try {
            Minecraft mc = Minecraft.m_91087_();
            Camera camera = mc.f_91063_.m_109153_();

            Vec3 cameraPos = camera.m_90583_();
            Vector3f lookVec = camera.m_253058_();
            Vec3 look = new Vec3(lookVec.x(), lookVec.y(), lookVec.z());
            Vec3 rel = worldPos.m_82546_(cameraPos);
            // fx, fy and fz are the offset's components along camera right, camera up and forward.
            double fx = rel.m_82526_(right(look));
            double fy = rel.m_82526_(up(look));
            double fz = rel.m_82526_(look);
            // Points at or behind the camera plane have no projection.
            if (fz <= 0) return null;

            // The FOV setting in degrees is used as the vertical angle; at 70° tan(35°) ≈ 0.70,
            // and on 800x600 (aspect 1.333) the horizontal half-tangent is ≈ 0.93.
            double fovRad = Math.toRadians(mc.f_91066_.m_231837_().m_231551_());
            double aspect = (double) screenWidth / (double) screenHeight;
            double tanHalfFovY = Math.tan(fovRad / 2.0);
            double tanHalfFovX = tanHalfFovY * aspect;
            double ndcX = fx / (fz * tanHalfFovX);
            double ndcY = fy / (fz * tanHalfFovY);

            // Maps NDC −1..1 to pixels with Y flipped: NDC (0, 0) gives (400, 300) on 800x600, and
            // ndcY = 1 gives y = 0 at the top.
            float screenX = (float)((ndcX + 1.0) / 2.0 * screenWidth);
            float screenY = (float)((1.0 - (ndcY + 1.0) / 2.0) * screenHeight);
            // Points past any edge are rejected, so a non-null result always lies within the
            // screen bounds.
            if (screenX < 0 || screenY < 0 || screenX > screenWidth || screenY > screenHeight) return null;
            return new float[] { screenX, screenY };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The sideways axis is the normalised cross product of look and world up; looking straight up
     * or down makes it degenerate (squared length under 1e-5), so world X is used instead.
     */
    private static Vec3 right(Vec3 look) {
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 r = look.m_82537_(up).m_82541_();
        if (r.m_82556_() < 1e-5)
            r = new Vec3(1, 0, 0);
        return r;
    }

    /**
     * Completes the basis from right and look, so this up axis tilts with pitch rather than
     * staying world up.
     */
    private static Vec3 up(Vec3 look) {
        Vec3 r = right(look);
        return r.m_82537_(look).m_82541_();
    }

    /**
     * Projects a world position to the edge of an elliptical zone for arrow display.
     *
     * @param cam             The main camera.
     * @param pingPos         The world position of the ping.
     * @param screenWidth     The width of the screen.
     * @param screenHeight    The height of the screen.
     * @param ovalCenterX     The X coordinate of the ellipse center.
     * @param ovalCenterY     The Y coordinate of the ellipse center.
     * @param ovalRadiusX     The horizontal radius of the ellipse.
     * @param ovalRadiusY     The vertical radius of the ellipse.
     * @return An array containing the pointer's screen X, Y, and angle in radians.
     */
    private static float[] projectDirectionToOvalEdgeAccurate(Camera cam, Vec3 pingPos, int screenWidth, int screenHeight, float ovalCenterX, float ovalCenterY, float ovalRadiusX, float ovalRadiusY) {
        // When the ping is on screen, the direction is simply its pixel offset from the ellipse
        // centre.
        float[] xy = projectWorldToScreenAccurate(pingPos, screenWidth, screenHeight);
        float dirX, dirY;
        if (xy != null) {
            dirX = xy[0] - ovalCenterX;
            dirY = xy[1] - ovalCenterY;
        } else {
            // The off-screen path uses the normalised direction to the ping with no divide by
            // depth, so points behind the camera still give a direction from their sideways and
            // vertical parts; this basis is built from the camera's own up vector.
            Vec3 cameraPos = cam.m_90583_();
            Vec3 toPing = pingPos.m_82546_(cameraPos).m_82541_();
            Vector3f lookVec = cam.m_253058_();
            Vector3f upVec = cam.m_253028_();
            Vector3f rightVec = lookVec.cross(upVec, new Vector3f()).normalize();
            Vector3f upVec2 = rightVec.cross(lookVec, new Vector3f()).normalize();
            Vec3 right = new Vec3(rightVec.x(), rightVec.y(), rightVec.z());
            Vec3 up = new Vec3(upVec2.x(), upVec2.y(), upVec2.z());
            double fx = toPing.m_82526_(right);
            double fy = toPing.m_82526_(up);
            toPing.m_82526_(new Vec3(lookVec.x(), lookVec.y(), lookVec.z()));
            double fovRad = Math.toRadians(Minecraft.m_91087_().f_91066_.m_231837_().m_231551_());
            double aspect = (double) screenWidth / (double) screenHeight;
            double tanHalfFovY = Math.tan(fovRad / 2.0);
            double tanHalfFovX = tanHalfFovY * aspect;
            // Example: a ping exactly to the right gives fx = 1 and fy = 0; with a half-tangent ≈
            // 0.93 and width 800, nx ≈ 1.07 and dirX ≈ 428 pixels, which is then scaled onto the
            // ellipse.
            double nx = fx / tanHalfFovX;
            double ny = fy / tanHalfFovY;
            dirX = (float) (nx * (screenWidth / 2.0f));
            dirY = (float) (-ny * (screenHeight / 2.0f)); // Invert Y for screen coordinates
        }

        // Normalize direction to lie on the ellipse boundary
        float normX = dirX / ovalRadiusX;
        // Dividing by the radii turns the ellipse into a unit circle, and dividing by len puts the
        // point on its edge: dirX 600, dirY 0 and radius 300 give len 2, so the pointer lands at
        // centre + 300 with angle 0.
        float normY = dirY / ovalRadiusY;
        float len = (float) Math.sqrt(normX * normX + normY * normY);
        // A zero-length direction would divide by zero, so len 1 is used and the pointer stays at
        // about the centre.
        if (len < 0.0001f) len = 1.0f;

        float pointerX = ovalCenterX + (dirX / len);
        float pointerY = ovalCenterY + (dirY / len);
        // The angle is the on-screen direction from the ellipse center toward the ping.
        float angle = (float) Math.atan2(dirY, dirX);
        return new float[] { pointerX, pointerY, angle };
    }
}
