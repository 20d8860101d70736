/*
 * Replaces the blueprint hitbox ray test in the target's clientTick so that it also works when the
 * blueprint sits on a ship. When the client world, the player, the box and the visualized
 * blueprint origin are all present, and a ship manages that origin, both ends of the player's
 * reach segment are moved into ship space. The box is tested there, and any hit point is moved
 * back to world space. In every other case, and on any throwable, the plain world-space test in
 * vanillaRayHitbox runs. Both paths return a Tuple of a hit flag and a point.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.misator.heavybullet.portableblueprints.PBReflectionCache;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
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

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.Events.BlueprintEvent", remap = false)
public abstract class MixinBlueprintEvent {

    /**
     * Every matched rayHitbox call in clientTick comes here, so the target's own rayHitbox is not
     * invoked from that method.
     */
    @Redirect(
            method = "clientTick(Lnet/minecraftforge/event/TickEvent$ClientTickEvent;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnimble/portable_blueprints/Events/BlueprintEvent;rayHitbox(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/phys/AABB;F)Lnet/minecraft/util/Tuple;",
                    remap = false
            ),
            remap = false
    )
    private static Tuple<Boolean, Vec3> heavybullet_rayHitbox_localized(Player player, AABB localBox, float reachDistance) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            Level level = mc != null ? mc.f_91073_ : null;
            // Without a client world the ship lookup cannot run, so the unmodified world-space
            // test is used.
            if (level == null || player == null || localBox == null) return vanillaRayHitbox(player, localBox, reachDistance);

            // The blueprint origin decides which ship, if any, the box belongs to; without it the
            // box is treated as world-space.
            BlockPos anchor = PBReflectionCache.getVisualizeBlueprintOriginPosOrNull();
            if (anchor == null) return vanillaRayHitbox(player, localBox, reachDistance);

            // No ship manages the origin position, so the box is already in world coordinates.
            Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchor);
            if (ship == null) return vanillaRayHitbox(player, localBox, reachDistance);

            Vec3 eyeWorld = player.m_20299_(1.0F);
            Vec3 lookWorld = player.m_20154_();
            // The segment runs from the eye position at partial tick 1.0 out to a point built from
            // the player's direction vector scaled by reachDistance.
            Vec3 reachWorld = eyeWorld.m_82549_(lookWorld.m_82490_(reachDistance));

            // Only the two segment ends are transformed, not the box, because localBox is tested
            // as ship-space coordinates.
            Matrix4dc worldToShip = ship.getTransform().getWorldToShip();

            Vector3d eyeLocal = worldToShip.transformPosition(new Vector3d(eyeWorld.f_82479_, eyeWorld.f_82480_, eyeWorld.f_82481_), new Vector3d());
            Vector3d reachLocal = worldToShip.transformPosition(new Vector3d(reachWorld.f_82479_, reachWorld.f_82480_, reachWorld.f_82481_), new Vector3d());

            Vec3 eyeLocalV = new Vec3(eyeLocal.x, eyeLocal.y, eyeLocal.z);
            Vec3 reachLocalV = new Vec3(reachLocal.x, reachLocal.y, reachLocal.z);

            // The Optional from m_82371_ holds the hit point, in ship space like both ends of the
            // segment.
            Optional<Vec3> hitLocalOpt = localBox.m_82371_(eyeLocalV, reachLocalV);
            if (hitLocalOpt.isPresent()) {
                // The hit is turned back into world coordinates with ship-to-world, so callers get
                // a world point like the one the fallback returns.
                Vector3d hitWorld = ship.getTransform().getShipToWorld().transformPosition(
                        new Vector3d(hitLocalOpt.get().f_82479_, hitLocalOpt.get().f_82480_, hitLocalOpt.get().f_82481_),
                        new Vector3d()
                );
                return new Tuple<>(true, new Vec3(hitWorld.x, hitWorld.y, hitWorld.z));
            }

            // A miss in ship space is final; the world-space test is not tried after it.
            return new Tuple<>(false, Vec3.f_82478_);
        } catch (Throwable ignored) {
            // Any failure in the ship path, such as a missing transform, falls back to the
            // world-space test.
            return vanillaRayHitbox(player, localBox, reachDistance);
        }
    }

    /**
     * World-space hitbox test used as the fallback; it never throws, and it returns false with
     * Vec3.f_82478_ on null input, on a miss or on any throwable.
     */
    private static Tuple<Boolean, Vec3> vanillaRayHitbox(Player player, AABB box, float reachDistance) {
        try {
            if (player == null || box == null) return new Tuple<>(false, Vec3.f_82478_);

            Vec3 eyePos = player.m_20299_(1.0F);
            Vec3 lookVec = player.m_20154_();
            Vec3 reachVec = eyePos.m_82549_(lookVec.m_82490_(reachDistance));

            Optional<Vec3> hit = box.m_82371_(eyePos, reachVec);
            if (hit.isPresent()) return new Tuple<>(true, hit.get());
        } catch (Throwable ignored) {
        }
        return new Tuple<>(false, Vec3.f_82478_);
    }
}
