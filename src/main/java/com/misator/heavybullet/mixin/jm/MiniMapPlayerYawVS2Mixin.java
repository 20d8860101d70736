package com.misator.heavybullet.mixin.jm;

import com.misator.heavybullet.util.VS2ClientTransforms;

import journeymap.client.ui.minimap.MiniMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.valkyrienskies.core.api.ships.Ship;

@Mixin(value = MiniMap.class, remap = false)
public class MiniMapPlayerYawVS2Mixin {

    /**
     * Redirects each player yaw read in the minimap's drawMap. Only the drawn arrow changes; the
     * player's rotation stays as it is.
     */
    @Redirect(
        method = "drawMap(Lnet/minecraft/client/gui/GuiGraphics;Z)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;m_146908_()F"),
        remap = false
    )
    private float heavybullet$jmYawCorrectForVS2(LocalPlayer player) {
        // With no player, yaw 0 is drawn instead of throwing.
        if (player == null) return 0.0f;

        float yaw = player.m_146908_();

        // If the player is supported/steering a ship OR standing very near one,
        // JourneyMap will rotate arrow by world yaw only, so we subtract ship yaw
        // to make the arrow relative to the ship.
        Ship ship = findShipForPlayerOrVehicle(player);
        if (ship == null) return yaw;

        double shipYaw = getShipYawDegrees(ship);
        // Example: yaw -90 on a ship heading 45 draws -135. This is not wrapped again, so values
        // such as 170 - (-30) = 200 can occur.
        return (float) (yaw - shipYaw);
    }

    /**
     * The player is probed first and the vehicle only if the player finds nothing.
     */
    private static Ship findShipForPlayerOrVehicle(LocalPlayer player) {
        // 1) Prefer ship right under player feet (supported ship)
        Ship ship = findShipNearEntity(player);
        if (ship != null) return ship;

        // 2) If riding, check the vehicle position too (mount may be supported by ship without player probing)
        if (player.m_20159_()) {
            Entity vehicle = player.m_20202_();
            ship = findShipNearEntity(vehicle);
            if (ship != null) return ship;
        }

        return null;
    }

    /**
     * The first matching probe returns, so the fixed order decides between overlapping ships.
     */
    private static Ship findShipNearEntity(net.minecraft.world.entity.Entity e) {
        if (e == null) return null;

        // probe around the entity/mount position at two heights (feet and slightly lower)
        BlockPos base = e.m_20183_(); // feet
        Ship s;

        s = VS2ClientTransforms.getShipAt(base);
        if (s != null) return s;

        s = VS2ClientTransforms.getShipAt(base.m_7495_()); // 1 block below
        if (s != null) return s;

        s = VS2ClientTransforms.getShipAt(base.m_122012_()); // north
        if (s != null) return s;

        s = VS2ClientTransforms.getShipAt(base.m_122019_()); // south
        if (s != null) return s;

        s = VS2ClientTransforms.getShipAt(base.m_122029_()); // east
        if (s != null) return s;

        s = VS2ClientTransforms.getShipAt(base.m_122024_()); // west
        if (s != null) return s;

        s = VS2ClientTransforms.getShipAt(base.m_122012_().m_7495_());
        if (s != null) return s;

        s = VS2ClientTransforms.getShipAt(base.m_122019_().m_7495_());
        if (s != null) return s;

        s = VS2ClientTransforms.getShipAt(base.m_122029_().m_7495_());
        if (s != null) return s;

        s = VS2ClientTransforms.getShipAt(base.m_122024_().m_7495_());
        if (s != null) return s;

        return null;
    }

    /**
     * Angle of ship-local +Z in the horizontal plane, measured from +Z toward -X, in (-180, 180].
     * A forward of (0,0,-1) gives 180.
     */
    private static double getShipYawDegrees(Ship ship) {
        Matrix4dc shipToWorld = ship.getTransform().getShipToWorld();

        // Forward is (0,0,1) in ship-local space
        Vector3d forwardWorld = shipToWorld.transformDirection(new Vector3d(0.0, 0.0, 1.0), new Vector3d());

        double fx = forwardWorld.x;
        double fz = forwardWorld.z;

        double len2 = fx * fx + fz * fz;
        // A vertical forward has no usable horizontal angle, so the yaw falls back to 0.
        if (len2 < 1e-12) return 0.0;

        double yawDeg = Math.toDegrees(Math.atan2(-fx, fz));
        // Math.atan2 never exceeds 180 degrees, so these lines only turn -180 into 180.
        if (yawDeg > 180.0) yawDeg -= 360.0;
        if (yawDeg <= -180.0) yawDeg += 360.0;
        return yawDeg;
    }
}
