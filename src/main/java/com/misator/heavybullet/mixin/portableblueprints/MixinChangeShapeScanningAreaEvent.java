/*
 * Replaces the scanner's ray-to-box test so the scanning area can be aimed at when it sits on a
 * ship. The anchor is the minimum corner of the two coordinates stored on the held scanner. If a
 * ship manages that position, the player's eye-to-reach segment is moved into ship-local space,
 * tested against the box there, and any hit is moved back to world space. Every other case,
 * including any exception, falls back to the same test done directly in world space.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Scanner shape:
 * ChangeShapeScanningAreaEvent.clientTick(...) calls ChangeShapeScanningAreaEvent.rayHitbox(...)
 * so we intercept THAT call.
 *
 * If the scanned area is on a Ship, we do ray->box intersection in local space (AABB) and then transform
 * the resulting hit position back to world.
 */
@Pseudo
@Mixin(targets = "nimble.portable_blueprints.Events.ChangeShapeScanningAreaEvent", remap = false)
public abstract class MixinChangeShapeScanningAreaEvent {

    @Redirect(
            method = "clientTick(Lnet/minecraftforge/event/TickEvent$ClientTickEvent;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnimble/portable_blueprints/Events/ChangeShapeScanningAreaEvent;rayHitbox(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/phys/AABB;F)Lnet/minecraft/util/Tuple;",
                    remap = false
            ),
            remap = false
    )
    private static Tuple<Boolean, Vec3> heavybullet_scannerRayHit_localized(Player player, AABB localBox, float reachDistance) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // Missing client state or arguments go to the world-space test, which itself returns a
            // miss for a null player or box.
            if (mc == null || mc.f_91073_ == null || player == null || localBox == null) {
                return vanillaRayHitbox(player, localBox, reachDistance);
            }

            // Scanner-specific anchor: use coordinates saved in the held scanner.
            BlockPos anchor = getScannerAnchorMin(mc);
            if (anchor == null) {
                return vanillaRayHitbox(player, localBox, reachDistance);
            }

            // The ship is looked up at the anchor rather than from the box, and the box is then
            // tested in that ship's local coordinates.
            Ship ship = VSGameUtilsKt.getShipManagingPos(mc.f_91073_, anchor);

            // Not on a ship -> vanilla hit.
            if (ship == null) return vanillaRayHitbox(player, localBox, reachDistance);

            // Player ray in world coords
            Vec3 eyeWorld = player.m_20299_(1.0f);
            Vec3 lookWorld = player.m_20154_();
            Vec3 reachWorld = eyeWorld.m_82549_(lookWorld.m_82490_(reachDistance));

            // Convert ray to ship-local (shipyard) coords
            Matrix4dc worldToShip = ship.getTransform().getWorldToShip();
            // Transforming the two endpoints rather than the look direction carries the
            // translation part of the matrix into the local segment.
            Vector3d eyeLocal = worldToShip.transformPosition(new Vector3d(eyeWorld.f_82479_, eyeWorld.f_82480_, eyeWorld.f_82481_), new Vector3d());
            Vector3d reachLocal = worldToShip.transformPosition(new Vector3d(reachWorld.f_82479_, reachWorld.f_82480_, reachWorld.f_82481_), new Vector3d());

            Vec3 eyeLocalV = new Vec3(eyeLocal.x, eyeLocal.y, eyeLocal.z);
            Vec3 reachLocalV = new Vec3(reachLocal.x, reachLocal.y, reachLocal.z);

            // Any hit point found here is in ship-local coordinates and must be moved back before
            // it is returned.
            Optional<Vec3> hitLocalOpt = localBox.m_82371_(eyeLocalV, reachLocalV);
            if (hitLocalOpt.isPresent()) {
                // The ship-to-world matrix turns the local hit into the world position that the
                // caller receives together with true.
                Vector3d hitWorld = ship.getTransform().getShipToWorld().transformPosition(
                        new Vector3d(hitLocalOpt.get().f_82479_, hitLocalOpt.get().f_82480_, hitLocalOpt.get().f_82481_),
                        new Vector3d()
                );
                return new Tuple<>(true, new Vec3(hitWorld.x, hitWorld.y, hitWorld.z));
            }

            // A miss on the ship returns false with Vec3.f_82478_, the same shape as the
            // world-space miss.
            return new Tuple<>(false, Vec3.f_82478_);
        } catch (Throwable ignored) {
            return vanillaRayHitbox(player, localBox, reachDistance);
        }
    }

    /**
     * World-space test: it builds the segment from the eye position to reachDistance along the
     * look vector and asks the box for an intersection; null inputs or exceptions yield a miss.
     */
    private static Tuple<Boolean, Vec3> vanillaRayHitbox(Player player, AABB box, float reachDistance) {
        try {
            if (player == null || box == null) return new Tuple<>(false, Vec3.f_82478_);
            Vec3 eyePos = player.m_20299_(1.0f);
            Vec3 lookVec = player.m_20154_();
            Vec3 reachVec = eyePos.m_82549_(lookVec.m_82490_(reachDistance));
            Optional<Vec3> hit = box.m_82371_(eyePos, reachVec);
            if (hit.isPresent()) return new Tuple<>(true, hit.get());
            return new Tuple<>(false, Vec3.f_82478_);
        } catch (Throwable ignored) {
            return new Tuple<>(false, Vec3.f_82478_);
        }
    }

    /**
     * Reads the two corner strings from the held item's tag and returns their per-axis minimum;
     * for example, corners (5, 70, -3) and (2, 80, 4) give (2, 70, -3). A missing, blank or
     * unparsable corner gives null.
     */
    private static BlockPos getScannerAnchorMin(Minecraft mc) {
        try {
            if (mc == null || mc.f_91074_ == null) return null;
            ItemStack held = mc.f_91074_.m_21205_();
            if (held == null || held.m_41619_()) return null;
            if (held.m_41783_() == null) return null;

            // Corner coordinates stored on the scanner item
            String s1 = held.m_41783_().m_128461_("coordinateAngolo1");
            String s2 = held.m_41783_().m_128461_("coordinateAngolo2");
            if (s1 == null || s2 == null || s1.isBlank() || s2.isBlank()) return null;
            BlockPos p1 = parseBlockPosString(s1);
            BlockPos p2 = parseBlockPosString(s2);
            if (p1 == null || p2 == null) return null;
            return new BlockPos(Math.min(p1.m_123341_(), p2.m_123341_()),
                    Math.min(p1.m_123342_(), p2.m_123342_()),
                    Math.min(p1.m_123343_(), p2.m_123343_()));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Example: " X=10, Y=64, Z=-5" is trimmed and stripped of spaces, and its prefixes are
     * lower-cased and then removed to leave "10,64,-5", which splits into the three integers 10,
     * 64 and -5.
     */
    private static BlockPos parseBlockPosString(String v) {
        // Format: X=123, Y=64, Z=-999 (comma separated, spaces and x=/y=/z= prefixes optional)
        if (v == null) return null;
        try {
            String s = v.trim().replace(" ", "").replace("X=", "x=").replace("Y=", "y=").replace("Z=", "z=").toLowerCase();
            s = s.replace("x=", "").replace("y=", "").replace("z=", "");
            String[] p = s.split(",");
            // A string that does not have exactly three parts, such as "1,2", is rejected; a
            // non-integer part throws and is caught below as null.
            if (p.length != 3) return null;
            return new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (Throwable ignored) {
            return null;
        }
    }
}
