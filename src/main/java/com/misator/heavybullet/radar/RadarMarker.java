/*
 * Keeps a list of radar contacts and draws them over the game HUD each frame. updateRadarMarkers
 * replaces the list under its lock, drops contacts by scan mode and height, and keeps enemy ship
 * contacts only when a ship with the same id holds their position. After each GUI render,
 * onRenderGui copies the list, and renderMarkerOnScreen takes the first radar marker as the
 * viewpoint. It checks line of sight through a cached raytrace, then draws either a blinking box
 * with a label or an arrow on an oval near the screen edge. The visibility cache and
 * lastPartialTick are static, so all instances share them.
 */
package com.misator.heavybullet.radar;

import com.mojang.math.Axis;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public class RadarMarker {
    public static RadarMarker INSTANCE;

    // Все маркеры (радар, пользовательские, enemy, ship)
    private final List<RMMarker> radarMarkers = new ArrayList<>();
    // Только enemy маркеры, реально существующие
    private final Set<Long> validEnemyIds = new HashSet<>();

    /**
     * Registration is what lets onRenderGui receive render events. Every instance built registers
     * itself and draws on its own.
     */
    public RadarMarker() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    /**
     * Clears both collections before anything else, so a mode other than ACTIVE leaves nothing to
     * draw. A marker with a null position or below MIN_SHIP_Y is dropped. An enemy marker (not
     * radar, not registered, name exactly "ENEMY") with an id is kept only if the ship search
     * confirms it. An enemy marker with a null id passes here, but the renderer rejects it later
     * because its id is not in validEnemyIds.
     */
    public void updateRadarMarkers(List<RMMarker> newMarkers) {
        // The scan mode is read before taking the lock. The check on it happens after the clear,
        // so an inactive mode empties the HUD at once.
        final var mode = com.misator.heavybullet.radar.RadarJourneyMapPlugin.getCurrentScanMode();
        synchronized (radarMarkers) {
            radarMarkers.clear();
            validEnemyIds.clear();
            if (mode != com.misator.heavybullet.radar.RadarScanMode.ACTIVE) return;
            var mc = Minecraft.m_91087_();
            for (RMMarker marker : newMarkers) {
                if (marker == null || marker.pos == null) continue;
                if (marker.pos.f_82480_ < MIN_SHIP_Y) continue;
                if (!marker.isRadar && !marker.isRegisteredForPlayer && "ENEMY".equals(marker.displayName)) {
                    // Строже: если id, то должен совпадать реально существующий id
                    if (marker.id != null) {
                        boolean exists = false;
                        // Any exception while walking the ship world leaves exists false, so the
                        // marker is dropped instead of aborting the whole update.
                        try {
                            if (mc != null && mc.f_91073_ != null) {
                                if (marker.pos != null && mc.f_91073_ instanceof org.valkyrienskies.mod.common.IShipObjectWorldClientProvider prov) {
                                    var shipWorld = prov.getShipObjectWorld();
                                    for (var ent : shipWorld.getAllShips()) {
                                        // A matching id alone is not enough. The marker position
                                        // must also fall inside that ship's oriented box, so stale
                                        // positions of a real ship are rejected.
                                        if (marker.id.equals(ent.getId())) {
                                            // Проверяем попадание позиции
                                            if (isPointInsideShipOBB(ent, marker.pos)) {
                                                exists = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}
                        if (!exists) continue;
                        validEnemyIds.add(marker.id);
                    }
                }
                radarMarkers.add(marker);
            }
        }
    }

    /**
     * Colors are ARGB with a full alpha byte. The box drawing replaces that alpha with a blinking
     * value, and the arrow uses it as a tint.
     */
    private static final int RADAR_COLOR = 0xFF2196F3; // голубой default
    private static final int SHIP_COLOR = 0xFFFF3333;
    private static final int REGISTERED_SHIP_COLOR = 0xFF33FF33;
    private static final int PLAYER_COLOR = 0xFFFF3333; // красный для врагов
    private static final int TEAM_PLAYER_COLOR = 0xFF33FF33; // зелёный для команды
    /**
     * Side length in pixels of the arrow texture, which is drawn centred on its anchor point.
     */
    private static final int INDICATOR_SIZE = 18;
    /**
     * Oval radii are this fraction of half the screen size. On a 1920x1080 screen that gives a
     * horizontal radius of 720 and a vertical radius of 405 around the centre.
     */
    private static final float OVAL_THRESHOLD = 0.75f; // доля большей оси овала

    /**
     * Measured from the camera position, not from the radar.
     */
    private static final double MAX_RENDER_DISTANCE = 200.0;
    private static final double MIN_SHIP_Y = -800.0;

    private static final ResourceLocation INDICATOR_TEX = new ResourceLocation("heavybullet", "textures/gui/radar_arrow.png");
    private static final int PING_ICON_SIZE = 40;
    /**
     * Shared by every instance and keyed by quantised viewer and target positions.
     * shouldDrawMarker evicts expired entries from it.
     */
    private static final Map<RadarVisibilityKey, RadarVisibilityCache> visibilityCache = new HashMap<>();

    /**
     * Runs after the GUI is drawn, so markers appear on top of the normal HUD.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || (mc.f_91066_.f_92062_)) return;
        // Stored before the early exits so that the FOV lookups during this frame's projections
        // use the current partial tick.
        lastPartialTick = event.getPartialTick();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();
        // A cheap unlocked check. The real iteration below works on a copy taken under the lock,
        // so a concurrent update cannot change the list mid-loop.
        if (radarMarkers.isEmpty()) return;
        GuiGraphics guiGraphics = event.getGuiGraphics();
        List<RMMarker> snapshot;
        synchronized (radarMarkers) {
            snapshot = new ArrayList<>(radarMarkers);
        }
        for (RMMarker marker : snapshot) {
            if (marker == null || marker.pos == null) continue;
            if (marker.pos.f_82480_ < MIN_SHIP_Y) continue;
            renderMarkerOnScreen(guiGraphics, marker, screenWidth, screenHeight);
        }
    }

    // --- Проекция через углы yaw/pitch камеры ---
    private static float[] projectWorldToScreen(Vec3 world, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return null;
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 camPos = camera.m_90583_();
        Vec3 rel = world.m_82546_(camPos);
        // Проекция через FOV и поворот в систему камеры
        float pitch = camera.m_90589_(); // градусы
        float yaw = camera.m_90590_();   // градусы
        double yawRad = Math.toRadians(-yaw);
        double pitchRad = Math.toRadians(-pitch);

        // relView = R_pitch * R_yaw * rel
        double cosYaw = Math.cos(yawRad), sinYaw = Math.sin(yawRad);
        double cosPitch = Math.cos(pitchRad), sinPitch = Math.sin(pitchRad);

        // Матрица вращения по Y (yaw)
        double x1 = cosYaw * rel.f_82479_ - sinYaw * rel.f_82481_;
        double y1 = rel.f_82480_;
        double z1 = sinYaw * rel.f_82479_ + cosYaw * rel.f_82481_;
        // Матрица вращения по X (pitch)
        double x2 = x1;
        double y2 = cosPitch * y1 - sinPitch * z1;
        double z2 = sinPitch * y1 + cosPitch * z1;

        // Если точка за камерой (z2 <= 0.1), не рисуем
        if (z2 <= 0.1) return null;
        // Теперь берём FOV
        double fov = getEffectiveFov(mc, camera, lastPartialTick);
        double tanHalfFov = Math.tan(Math.toRadians(fov / 2.0));
        double aspect = (double) screenWidth / screenHeight;
        double ndcX = x2 / (z2 * (tanHalfFov * aspect));
        double ndcY = y2 / (z2 * tanHalfFov);
        float sx = (float) ((ndcX + 1) * screenWidth / 2f);
        // Screen Y grows downward, so the normalised Y is flipped before scaling.
        float sy = (float) ((1 - ndcY) * screenHeight / 2f);
        if (sx < 0 || sy < 0 || sx > screenWidth || sy > screenHeight) return null;
        return new float[]{sx, sy};
    }

    private static final int MARKER_SIZE = 32;

    /**
     * Draws one marker. It applies the distance and height limits, picks a color, finds the radar
     * viewpoint, then checks line of sight and the enemy-id filter. Next it projects the marker
     * and tries to fit a box around its projected corners. The fallbacks are a fixed 32-pixel box,
     * a label only for players, and an edge arrow for targets in front of the camera that are off
     * screen or outside the oval.
     */
    private void renderMarkerOnScreen(GuiGraphics guiGraphics, RMMarker marker, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 markerPos = marker.pos;
        double distance = camera.m_90583_().m_82554_(markerPos);
        if (distance > MAX_RENDER_DISTANCE || markerPos.f_82480_ < MIN_SHIP_Y) return;
        
        // Цвет для player marker
        boolean isPlayerMarker = marker.isPlayer;
        boolean isTeamPlayer = false;
        int color;
        if (isPlayerMarker) {
            // A player name ending in "|TEAM" marks a teammate. Teammates get green, a stripped
            // label, and never get an arrow.
            if (marker.displayName != null && marker.displayName.endsWith("|TEAM")) {
                color = TEAM_PLAYER_COLOR;
                isTeamPlayer = true;
            } else {
                color = PLAYER_COLOR;
            }
        } else {
            color = marker.isRadar ? RADAR_COLOR : (marker.isRegisteredForPlayer ? REGISTERED_SHIP_COLOR : SHIP_COLOR);
        }

        // The first marker flagged as radar is the viewpoint for the raytrace: its box centre if
        // it has one, otherwise its position. Without a radar marker in the list, nothing is
        // drawn.
        Vec3 radarPos = null;
        synchronized (radarMarkers) {
            for (RMMarker m : radarMarkers) {
                if (m.isRadar) {
                    radarPos = m.aabb != null ? m.aabb.m_82399_() : m.pos;
                    break;
                }
            }
        }
        if (radarPos == null) return;

        boolean visible = shouldDrawMarker(marker, radarPos);
        if (!visible) return;

        // Фильтруем вражеские через набор валидных id
        if (!marker.isRadar && !marker.isRegisteredForPlayer && "ENEMY".equals(marker.displayName)) {
            if (marker.id == null || !validEnemyIds.contains(marker.id)) return;
        }

        var proj = projectWorldToScreenAccurate(markerPos, screenWidth, screenHeight);
        // A null projection means the marker is behind the camera or the projection failed. An
        // off-screen marker continues only when it lies in the front half-space, where an arrow
        // can aim at it.
        if (proj == null || (!proj.isOnScreen && !isMarkerShouldShowArrow(marker, camera, screenWidth, screenHeight))) return;
        float sx = proj.screenX, sy = proj.screenY;
        float ovalCenterX = screenWidth / 2f, ovalCenterY = screenHeight / 2f;
        float ovalRadiusX = screenWidth * OVAL_THRESHOLD / 2f;
        float ovalRadiusY = screenHeight * OVAL_THRESHOLD / 2f;
        boolean insideOval = isPointInsideOval(sx, sy, ovalCenterX, ovalCenterY, ovalRadiusX, ovalRadiusY);
        // The angle between the look vector and the direction to the marker. At or below 90
        // degrees the marker is in front of the camera, and only then can boxes or arrows be
        // drawn.
        var camRotation = camera.m_253058_();
        Vec3 forward = new Vec3(camRotation.x(), camRotation.y(), camRotation.z());
        Vec3 toMarker = markerPos.m_82546_(camera.m_90583_()).m_82541_();
        double dot = forward.m_82526_(toMarker);
        double angleDeg = Math.acos(dot) * (180.0 / Math.PI);

        // Flag, отрисован ли бокс
        boolean boxDrawn = false;
        // Eight corners count as an oriented box and take priority over the axis-aligned box.
        // Players use their live hitbox, looked up by UUID.
        boolean useOBB = marker.corners != null && marker.corners.length == 8;
        boolean useAABB = !useOBB && marker.aabb != null;
        boolean skipBoxForPlayer = false;

        // --- Бокс по OBB/AABB корабля или по хитбоксу игрока ---
        if (useOBB || useAABB || isPlayerMarker) {
            Vec3[] corners;
            if (isPlayerMarker) {
                AABB playerBB = getPlayerAABB(marker.playerUUID);
                corners = playerBB != null ? getAABBCorners(playerBB) : null;
            } else {
                corners = useOBB ? marker.corners : getAABBCorners(marker.aabb);
            }
            if (corners != null) {
                // The fitted box is drawn only when all eight corners project onto the screen. One
                // corner behind the camera or off screen abandons the fit and falls back to the
                // fixed box, or to the label for players.
                boolean allOnScreen = true;
                float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
                for (Vec3 corner : corners) {
                    var pc = projectWorldToScreenAccurate(corner, screenWidth, screenHeight);
                    if (pc == null || !pc.isOnScreen) { allOnScreen = false; break; }
                    minX = Math.min(minX, pc.screenX);
                    minY = Math.min(minY, pc.screenY);
                    maxX = Math.max(maxX, pc.screenX);
                    maxY = Math.max(maxY, pc.screenY);
                }
                if (allOnScreen) {
                    double minWorldX = Double.POSITIVE_INFINITY, minWorldY = Double.POSITIVE_INFINITY, minWorldZ = Double.POSITIVE_INFINITY;
                    double maxWorldX = Double.NEGATIVE_INFINITY, maxWorldY = Double.NEGATIVE_INFINITY, maxWorldZ = Double.NEGATIVE_INFINITY;
                    for (Vec3 c : corners) {
                        minWorldX = Math.min(minWorldX, c.f_82479_);
                        maxWorldX = Math.max(maxWorldX, c.f_82479_);
                        minWorldY = Math.min(minWorldY, c.f_82480_);
                        maxWorldY = Math.max(maxWorldY, c.f_82480_);
                        minWorldZ = Math.min(minWorldZ, c.f_82481_);
                        maxWorldZ = Math.max(maxWorldZ, c.f_82481_);
                    }
                    // The largest world extent sets the shrink factor: up to 10 blocks gives 1.0,
                    // 50 or more gives 0.75, and values between are linear. For example, 30 blocks
                    // gives 1 − (20/40)·0.25 = 0.875.
                    double dist = Math.max(maxWorldX - minWorldX, Math.max(maxWorldY - minWorldY, maxWorldZ - minWorldZ));
                    float scale;
                    if (dist <= 10.0) { scale = 1.0f; }
                    else if (dist >= 50.0) { scale = 0.75f; }
                    else { scale = 1.0f - (float)((dist - 10.0) / 40.0) * 0.25f; }
                    float centerX = (minX + maxX) / 2f, centerY = (minY + maxY) / 2f;
                    // Half extents are scaled around the centre of the projected box, so the box
                    // shrinks toward its middle.
                    float width = (maxX - minX) / 2f * scale, height = (maxY - minY) / 2f * scale;
                    drawBoxWithLabelAndBlinking(guiGraphics,
                            centerX - width, centerY - height,
                            centerX + width, centerY + height,
                            marker, color, screenWidth, screenHeight, isTeamPlayer);
                    boxDrawn = true;
                } else if (isPlayerMarker) {
                    skipBoxForPlayer = true;
                }
            } else if (isPlayerMarker) {
                skipBoxForPlayer = true;
            }
        }
        // --- Player marker: только надпись, если бокс не отрисован ---
        if (isPlayerMarker && skipBoxForPlayer) {
            int labelX = (int) sx;
            int labelY = (int) sy - 10;
            drawPlayerLabelOnly(guiGraphics, marker, labelX, labelY, color, screenWidth, screenHeight, isTeamPlayer);
            if (!isTeamPlayer && (!proj.isOnScreen || !insideOval)) {
                float dx = sx - ovalCenterX;
                float dy = sy - ovalCenterY;
                double dist = Math.sqrt(dx * dx + dy * dy);
                // If the marker sits on the screen centre there is no direction, so the arrow
                // defaults to pointing straight up.
                if (dist < 0.01) { dx = 0; dy = -1; dist = 1; }
                float ndx = dx / (float) dist, ndy = dy / (float) dist;
                float ex = ovalCenterX + ndx * ovalRadiusX;
                float ey = ovalCenterY + ndy * ovalRadiusY;
                // Uses the oval's outward normal at the edge point. For a marker straight to the
                // right, ndx=1 and ndy=0 put the arrow at the centre plus the horizontal radius
                // with angle 0.
                float angle = (float) Math.atan2(ndy * ovalRadiusX, ndx * ovalRadiusY);
                drawArrowIndicator(guiGraphics, ex, ey, angle, color);
            }
            return;
        }

        // --- Вне окружности — стрелка ---
        boolean showArrowsForFriendly = ModConfigHandler.COMMON.showArrowsForFriendly.get();
        boolean isEnemyPlayer = isPlayerMarker && (marker.displayName == null || !marker.displayName.endsWith("|TEAM"));
        boolean isEnemyMarker = !isPlayerMarker && !marker.isRadar && !marker.isRegisteredForPlayer && "ENEMY".equals(marker.displayName);
        boolean isEnemy = isEnemyPlayer || isEnemyMarker;
        boolean shouldShowArrow = false;

        // Beyond 90 degrees shouldShowArrow stays false, so nothing further is drawn. Inside the
        // oval only a box is drawn. Outside it a box may be drawn and then an arrow for enemies,
        // or for friendly markers if the config allows.
        if (angleDeg <= 90.0) {
            if (proj.isOnScreen && insideOval) {
                if (!boxDrawn) {
                    float half = MARKER_SIZE / 2f;
                    if (!isPlayerMarker) {
                        drawBoxWithLabelAndBlinking(guiGraphics, sx - half, sy - half, sx + half, sy + half, marker, color, screenWidth, screenHeight, isTeamPlayer);
                    }
                }
                return;
            } else {
                if (!boxDrawn) {
                    float half = MARKER_SIZE / 2f;
                    // Если бокс по углам не отрисовался — рисуем бокс фиксированного размера.
                    // Игрока здесь не рисуем.
                    if (!isPlayerMarker) {
                        drawBoxWithLabelAndBlinking(guiGraphics, sx - half, sy - half, sx + half, sy + half, marker, color, screenWidth, screenHeight, isTeamPlayer);
                    }
                }
                shouldShowArrow = isEnemy || showArrowsForFriendly;
            }
        }
        if (!shouldShowArrow) return;
        // Puts the arrow where the ray from the screen centre toward the marker meets the oval.
        // Because the direction is a unit vector scaled by the two radii, the point lies exactly
        // on the oval.
        float dx = sx - ovalCenterX;
        float dy = sy - ovalCenterY;
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist < 0.01) { dx = 0; dy = -1; dist = 1; }
        float ndx = dx / (float) dist, ndy = dy / (float) dist;
        float ex = ovalCenterX + ndx * ovalRadiusX;
        float ey = ovalCenterY + ndy * ovalRadiusY;
        float angle = (float) Math.atan2(ndy * ovalRadiusX, ndx * ovalRadiusY);
        drawArrowIndicator(guiGraphics, ex, ey, angle, color);
    }

    // Только надпись для player marker
    private void drawPlayerLabelOnly(GuiGraphics guiGraphics, RMMarker marker, int labelX, int labelY, int color, int screenWidth, int screenHeight, boolean isTeamPlayer) {
        String label = "PLAYER";
        if (marker.displayName != null && !marker.displayName.isEmpty()) {
            label = isTeamPlayer && marker.displayName.endsWith("|TEAM") ? marker.displayName.substring(0, marker.displayName.length() - 5) : marker.displayName;
        }
        boolean drawLabel = labelX >= 0 && labelX <= screenWidth && labelY >= 0 && labelY <= screenHeight;
        if (drawLabel) {
            guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, label, labelX, labelY, color, true);
        }
    }

    /**
     * True when the marker is in the front half-space of the camera. Only the direction to the
     * marker matters; the screen size is not used.
     */
    private boolean isMarkerShouldShowArrow(RMMarker marker, Camera camera, int screenWidth, int screenHeight) {
        Vec3 markerPos = marker.pos;
        Vec3 cameraPos = camera.m_90583_();
        Vec3 toShip = markerPos.m_82546_(cameraPos).m_82541_();
        var camRotation = camera.m_253058_();
        Vec3 forward = new Vec3(camRotation.x(), camRotation.y(), camRotation.z());
        double dot = forward.m_82526_(toShip);
        double angleDeg = Math.acos(dot) * (180.0 / Math.PI);
        return angleDeg <= 90.0;
    }


    /**
     * The alpha follows 0.55 + 0.45·|sin(π·t)| with t in seconds, which gives a one-second cycle
     * between alpha 140 and 255. The new alpha replaces the alpha byte of the given color. The
     * four edges are one-pixel lines at the truncated corner coordinates. The label sits 10 pixels
     * above the top-left corner and blinks in the same color.
     */
    private void drawBoxWithLabelAndBlinking(GuiGraphics guiGraphics,
                                             float left, float top, float right, float bottom,
                                             RMMarker marker, int color, int screenWidth, int screenHeight, boolean isTeamPlayer) {
        double time = System.currentTimeMillis() / 1000.0;
        float blink = 0.55f + 0.45f * (float)Math.abs(Math.sin(time * Math.PI));
        int alpha = (int)(blink * 255f);
        int blinkColor = (color & 0x00FFFFFF) | (alpha << 24);

        guiGraphics.m_280656_((int) left, (int) right, (int) top, blinkColor);
        guiGraphics.m_280656_((int) left, (int) right, (int) bottom, blinkColor);
        guiGraphics.m_280315_((int) left, (int) top, (int) bottom, blinkColor);
        guiGraphics.m_280315_((int) right, (int) top, (int) bottom, blinkColor);

        // Label priority: player name or "PLAYER", then "Radar", then the registered ship's name
        // or "REGISTERED" (a name of "ENEMY" is replaced), then any non-empty name, and finally
        // the default "ENEMY".
        String label = "ENEMY";
        if (marker.isPlayer) {
            if (marker.displayName != null && !marker.displayName.isEmpty()) {
                label = isTeamPlayer && marker.displayName.endsWith("|TEAM") ? marker.displayName.substring(0, marker.displayName.length() - 5) : marker.displayName;
            } else {
                label = "PLAYER";
            }
        } else if (marker.isRadar) label = "Radar";
        else if (marker.isRegisteredForPlayer) label = (marker.displayName != null && !marker.displayName.isEmpty() && !"ENEMY".equals(marker.displayName)) ? marker.displayName : "REGISTERED";
        else if (marker.displayName != null && marker.displayName.equals("ENEMY")) label = "ENEMY";
        else if (marker.displayName != null && !marker.displayName.isEmpty() && !"ENEMY".equals(marker.displayName)) label = marker.displayName;

        int labelX = (int)left;
        int labelY = (int)top - 10;
        boolean drawLabel = labelX >= 0 && labelX <= screenWidth && labelY >= 0 && labelY <= screenHeight;
        if (drawLabel) {
            guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, label, labelX, labelY, blinkColor, true);
        }
    }

    /**
     * Lists every combination of the min and max X, Y and Z, which gives the eight corners the box
     * fitting projects.
     */
    private Vec3[] getAABBCorners(AABB aabb) {
        return new Vec3[] {
            new Vec3(aabb.f_82288_, aabb.f_82289_, aabb.f_82290_),
            new Vec3(aabb.f_82288_, aabb.f_82289_, aabb.f_82293_),
            new Vec3(aabb.f_82288_, aabb.f_82292_, aabb.f_82290_),
            new Vec3(aabb.f_82288_, aabb.f_82292_, aabb.f_82293_),
            new Vec3(aabb.f_82291_, aabb.f_82289_, aabb.f_82290_),
            new Vec3(aabb.f_82291_, aabb.f_82289_, aabb.f_82293_),
            new Vec3(aabb.f_82291_, aabb.f_82292_, aabb.f_82290_),
            new Vec3(aabb.f_82291_, aabb.f_82292_, aabb.f_82293_)
        };
    }

    /**
     * A linear scan of the players the client level knows about. It returns null when there is no
     * level or no player with that UUID, and that null leads to a label-only player marker.
     */
    private AABB getPlayerAABB(UUID playerUUID) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return null;
        for (Player player : mc.f_91073_.m_6907_()) {
            if (player.m_20148_().equals(playerUUID)) {
                return player.m_20191_();
            }
        }
        return null;
    }

    /**
     * Pushes the pose before translating and rotating by angle radians, and pops it afterward, so
     * later GUI drawing is not shifted. The texture is drawn centred on the anchor, from −9 to +9
     * pixels.
     */
    private void drawArrowIndicator(GuiGraphics guiGraphics, float sx, float sy, float angle, int color) {
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(sx, sy, 0.0f);
        guiGraphics.m_280168_().m_252781_(Axis.f_252403_.m_252961_(angle));
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        float a = ((color >> 24) & 0xFF) / 255f;
        // A color with zero alpha would make the arrow invisible, so it is drawn opaque instead.
        if (a == 0f) a = 1f;
        guiGraphics.m_280246_(r, g, b, a);
        guiGraphics.m_280163_(INDICATOR_TEX, -INDICATOR_SIZE / 2, -INDICATOR_SIZE / 2, 0, 0, INDICATOR_SIZE, INDICATOR_SIZE, INDICATOR_SIZE, INDICATOR_SIZE);
        // Resets the tint so later GUI drawing is not colored by the arrow.
        guiGraphics.m_280246_(1f, 1f, 1f, 1f);
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Normalises both offsets by their radius and tests x² + y² ≤ 1. With radii 720 and 405, a
     * point 600 px right and 200 px below the centre gives 0.69 + 0.24 = 0.93, which is inside.
     */
    private boolean isPointInsideOval(float x, float y, float centerX, float centerY, float ovalRadiusX, float ovalRadiusY) {
        float dx = (x - centerX) / ovalRadiusX;
        float dy = (y - centerY) / ovalRadiusY;
        return dx * dx + dy * dy <= 1.0f;
    }

    /**
     * Radar, registered and player markers are always visible. Other markers pass a raytrace from
     * the viewer. The result is reused for 500 ms, and a visible result stays visible for 1000 ms.
     * For example, seen at t=0 gives graceUntil=1000, so t=700 returns true with no trace. At
     * t=1200 the entry is older than 500 ms and its grace has ended, so it is traced again.
     */
    private boolean shouldDrawMarker(RMMarker marker, Vec3 viewer) {
        if (marker == null || marker.pos == null) return false;
        if (marker.isRadar) return true;
        if (marker.pos.f_82480_ < MIN_SHIP_Y) return false;
        if (marker.isRegisteredForPlayer) return true;
        if (marker.isPlayer) return true;
        // Positions are quantised to quarter blocks by multiplying by 4 and truncating. Small
        // movements reuse an entry, while a changed box or corner set makes a new key.
        RadarVisibilityKey key = new RadarVisibilityKey(viewer, marker.pos, marker.aabb, marker.corners);
        RadarVisibilityCache cache = visibilityCache.get(key);
        long now = System.currentTimeMillis();
        final long CACHE_TIME = 500;
        final long VISIBLE_GRACE = 1000;
        if (cache != null) {
            if (cache.graceUntil > now) return true;
            if (now - cache.lastChecked < CACHE_TIME) {
                return cache.lastVisible;
            }
        }
        boolean isVisible = performRaytracePassable(marker, viewer, marker.pos, marker.id);
        long graceUntil = isVisible ? now + VISIBLE_GRACE : 0;
        // Evicts entries that are both stale and past their grace before inserting, so the map
        // does not grow with every position a target passes through.
        visibilityCache.values().removeIf(c -> now - c.lastChecked >= CACHE_TIME && c.graceUntil <= now);
        visibilityCache.put(key, new RadarVisibilityCache(now, isVisible, graceUntil));
        return isVisible;
    }

    // Рейтрейсинг для радара: пропускает пустые блоки и блоки радара
    private boolean performRaytracePassable(RMMarker fromMarker, Vec3 from, Vec3 to, Long targetId) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || to.f_82480_ < MIN_SHIP_Y) return false;
        Vec3 cur = from;
        final double EPS = 0.01;
        final int MAX_ITERATIONS = 48;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            var ctx = new net.minecraft.world.level.ClipContext(
                    cur, to,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE,
                    mc.f_91074_
            );
            var hit = mc.f_91073_.m_45547_(ctx);
            Long hitShipId = null;
            Vec3 hitPos = hit.m_82450_();
            net.minecraft.world.level.block.state.BlockState state = null;
            if (hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                state = mc.f_91073_.m_8055_(hit.m_82425_());
            }
            // Every hit point is tested against all loaded ships. The first ship whose box
            // contains it is taken as the one that was hit.
            if (mc.f_91073_ instanceof org.valkyrienskies.mod.common.IShipObjectWorldClientProvider prov) {
                var shipWorld = prov.getShipObjectWorld();
                for (var ent : shipWorld.getAllShips()) {
                    if (isPointInsideShipOBB(ent, hitPos)) {
                        hitShipId = ent.getId();
                        break;
                    }
                }
            }
            if (hit.m_6662_() == HitResult.Type.MISS) return true;
            if (hitShipId != null && hitShipId.equals(targetId)) return true;
            if (state != null && (state.m_60795_() || state.m_60812_(mc.f_91073_, hit.m_82425_()).m_83281_())) {
                // Restarts the trace from the hit point, offset by EPS along the hit face's
                // direction components.
                cur = hit.m_82450_().m_82520_(hit.m_82434_().m_122429_() * EPS, hit.m_82434_().m_122430_() * EPS, hit.m_82434_().m_122431_() * EPS);
                continue;
            }
            if (state == null) return false;
            var block = state.m_60734_();
            var key = ForgeRegistries.BLOCKS.getKey(block);
            if (key != null && key.equals(new ResourceLocation("heavybullet", "radar"))) {
                cur = hit.m_82450_().m_82520_(hit.m_82434_().m_122429_() * EPS, hit.m_82434_().m_122430_() * EPS, hit.m_82434_().m_122431_() * EPS);
                continue;
            }
            return false;
        }
        return false;
    }

    // --- [OBB utility] VS2/OBB ---
    private static boolean isPointInsideShipOBB(org.valkyrienskies.core.api.ships.Ship s, Vec3 p) {
        try {
            if (s == null || p == null) return false;
            org.joml.primitives.AABBic sa = s.getShipAABB();
            if (sa == null) return false;
            org.joml.Matrix4dc shipToWorld = s.getTransform().getShipToWorld();
            org.joml.Matrix4d worldToShip = new org.joml.Matrix4d();
            shipToWorld.invert(worldToShip);
            org.joml.Vector3d worldPoint = new org.joml.Vector3d(p.f_82479_, p.f_82480_, p.f_82481_);
            org.joml.Vector3d shipPoint = worldToShip.transformPosition(worldPoint, new org.joml.Vector3d());
            return (shipPoint.x >= sa.minX() && shipPoint.x <= sa.maxX())
                    && (shipPoint.y >= sa.minY() && shipPoint.y <= sa.maxY())
                    && (shipPoint.z >= sa.minZ() && shipPoint.z <= sa.maxZ());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Builds a camera basis from the look vector and takes the relative position's components
     * along right, up and forward by dot products. It then applies the same perspective divide as
     * the yaw/pitch version. Unlike that version, it returns points outside the screen with
     * isOnScreen false, so arrows can aim at them. Only points at or behind the camera plane give
     * null.
     */
    private Projection projectWorldToScreenAccurate(Vec3 world, int screenWidth, int screenHeight) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            Camera camera = mc.f_91063_.m_109153_();
            Vec3 camPos = camera.m_90583_();
            Vector3f look = camera.m_253058_();
            Vec3 f = new Vec3(look.x(), look.y(), look.z());
            Vec3 rel = world.m_82546_(camPos);
            double dx = rel.m_82526_(right(f));
            double dy = rel.m_82526_(up(f));
            double dz = rel.m_82526_(f);
            if (dz <= 0) return null;
            double fovDeg = getEffectiveFov(mc, camera, lastPartialTick);
            double fovRad = Math.toRadians(fovDeg);
            double aspect = (double) screenWidth / (double) screenHeight;
            double tanHalf = Math.tan(fovRad / 2.0);
            double tanHalfX = tanHalf * aspect;
            double x = dx / (dz * tanHalfX);
            double y = dy / (dz * tanHalf);
            float px = (float) ((x + 1.0) / 2.0 * screenWidth);
            float py = (float) ((1.0 - (y + 1.0) / 2.0) * screenHeight);
            boolean on = px >= 0 && px <= screenWidth && py >= 0 && py <= screenHeight;
            return new Projection(px, py, on, true);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Caches the GameRenderer method found by its parameter types once the search succeeds. The
     * field is volatile so a method found on one thread is visible to the others.
     */
    private static volatile java.lang.reflect.Method REFLECT_GET_FOV;
    // FOV через рефлексию GameRenderer(Camera, float, boolean), иначе из настроек
    private static double getEffectiveFov(Minecraft mc, Camera cam, float partialTick) {
        try {
            java.lang.reflect.Method m = REFLECT_GET_FOV;
            if (m == null) {
                for (java.lang.reflect.Method c : GameRenderer.class.getDeclaredMethods()) {
                    Class<?>[] p = c.getParameterTypes();
                    if (p.length == 3 && p[0] == Camera.class && p[1] == float.class && p[2] == boolean.class) {
                        c.setAccessible(true);
                        REFLECT_GET_FOV = c;
                        m = c;
                        break;
                    }
                }
            }
            if (m != null) {
                Object res = m.invoke(mc.f_91063_, cam, partialTick, true);
                if (res instanceof Number) return ((Number) res).doubleValue();
            }
        } catch (Throwable ignored) {}
        try {
            if (mc.f_91074_ != null && mc.f_91074_.m_150108_()) return 10.0;
        } catch (Throwable ignored) {}
        try {
            return mc.f_91066_.m_231837_().m_231551_();
        } catch (Throwable ignored) {}
        return 70.0;
    }
    /**
     * Forward crossed with world up. When the look vector is nearly vertical that cross product is
     * near zero, so the fixed X axis is used instead. Looking along +Z gives right = (−1, 0, 0).
     */
    private Vec3 right(Vec3 f) {
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 r = f.m_82537_(up).m_82541_();
        return r.m_82556_() < 1.0e-5 ? new Vec3(1, 0, 0) : r;
    }
    /**
     * Right crossed with forward, which gives the screen-up direction. Looking along +Z it gives
     * (0, 1, 0).
     */
    private Vec3 up(Vec3 f) {
        Vec3 r = right(f);
        return r.m_82537_(f).m_82541_();
    }

    /**
     * Screen coordinates may lie outside the screen. isOnScreen tells whether they fall within [0,
     * width] × [0, height].
     */
    private static class Projection {
        public final float screenX, screenY;
        public final boolean isOnScreen, isVisible;
        public Projection(float sx, float sy, boolean on, boolean visible) {
            this.screenX = sx;
            this.screenY = sy;
            this.isOnScreen = on;
            this.isVisible = visible;
        }
    }
    /**
     * Written by onRenderGui and read by both projections when they ask for the FOV, so
     * projections use the partial tick of the latest render event.
     */
    private static float lastPartialTick = 0.0f;

    /**
     * Two lookups collide exactly when the quantised endpoints and the box hash all match. The box
     * hash comes from the corners when they are present, otherwise from the axis-aligned box,
     * otherwise it is 0.
     */
    private static class RadarVisibilityKey {
        public final int fromX, fromY, fromZ;
        public final int toX, toY, toZ;
        public final int frameHash;
        RadarVisibilityKey(Vec3 from, Vec3 to, AABB aabb, Vec3[] corners) {
            this.fromX = (int) (from.f_82479_ * 4);
            this.fromY = (int) (from.f_82480_ * 4);
            this.fromZ = (int) (from.f_82481_ * 4);
            this.toX = (int) (to.f_82479_ * 4);
            this.toY = (int) (to.f_82480_ * 4);
            this.toZ = (int) (to.f_82481_ * 4);
            if (corners != null) {
                this.frameHash = java.util.Arrays.hashCode(java.util.Arrays.stream(corners)
                        .mapToInt(v -> java.util.Objects.hash(v.f_82479_, v.f_82480_, v.f_82481_)).toArray());
            } else if (aabb != null) {
                this.frameHash = java.util.Objects.hash(aabb.f_82288_, aabb.f_82289_, aabb.f_82290_, aabb.f_82291_, aabb.f_82292_, aabb.f_82293_);
            } else {
                this.frameHash = 0;
            }
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof RadarVisibilityKey)) return false;
            RadarVisibilityKey other = (RadarVisibilityKey) obj;
            return this.fromX == other.fromX && this.fromY == other.fromY && this.fromZ == other.fromZ
                    && this.toX == other.toX && this.toY == other.toY && this.toZ == other.toZ
                    && this.frameHash == other.frameHash;
        }
        @Override
        public int hashCode() {
            return java.util.Objects.hash(fromX, fromY, fromZ, toX, toY, toZ, frameHash);
        }
    }
    /**
     * Times are in milliseconds. graceUntil is 0 for a result that was not visible, so no grace
     * applies to it.
     */
    private static class RadarVisibilityCache {
        public long lastChecked;
        public boolean lastVisible;
        public long graceUntil;
        RadarVisibilityCache(long lastChecked, boolean lastVisible, long graceUntil) {
            this.lastChecked = lastChecked;
            this.lastVisible = lastVisible;
            this.graceUntil = graceUntil;
        }
    }
    /**
     * Радарный маркер.
     */
    public static class RMMarker {
        public final Vec3 pos;
        public final boolean isRadar;
        public final boolean isRegisteredForPlayer;
        public final String displayName;
        public final AABB aabb;
        /**
         * Used as an oriented box only when exactly eight corners are given. Any other length
         * falls back to aabb, if present.
         */
        public final Vec3[] corners;
        /**
         * Compared with ship ids both for the enemy check and for counting a raytrace hit on the
         * target ship as a clear line of sight.
         */
        public final Long id;
        public final boolean isPlayer;
        public final UUID playerUUID;

        public RMMarker(Vec3 pos, boolean isRadar, boolean isRegisteredForPlayer, String displayName, AABB aabb, Long id) {
            this(pos, isRadar, isRegisteredForPlayer, displayName, aabb, null, id, false, null);
        }

        public RMMarker(Vec3 pos, boolean isRadar, boolean isRegisteredForPlayer, String displayName, Vec3[] corners, Long id) {
            this(pos, isRadar, isRegisteredForPlayer, displayName, null, corners, id, false, null);
        }

        public RMMarker(Vec3 pos, boolean isRadar, boolean isRegisteredForPlayer, String displayName, AABB aabb, Long id, boolean isPlayer, UUID playerUUID) {
            this(pos, isRadar, isRegisteredForPlayer, displayName, aabb, null, id, isPlayer, playerUUID);
        }

        public RMMarker(Vec3 pos, boolean isRadar, boolean isRegisteredForPlayer, String displayName, Vec3[] corners, Long id, boolean isPlayer, UUID playerUUID) {
            this(pos, isRadar, isRegisteredForPlayer, displayName, null, corners, id, isPlayer, playerUUID);
        }

        private RMMarker(Vec3 pos, boolean isRadar, boolean isRegisteredForPlayer, String displayName, AABB aabb, Vec3[] corners, Long id, boolean isPlayer, UUID playerUUID) {
            this.pos = pos;
            this.isRadar = isRadar;
            this.isRegisteredForPlayer = isRegisteredForPlayer;
            this.displayName = displayName;
            this.aabb = aabb;
            this.corners = corners;
            this.id = id;
            this.isPlayer = isPlayer;
            this.playerUUID = playerUUID;
        }
    }
}
