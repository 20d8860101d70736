package com.misator.heavybullet.mixin.jm;

import com.misator.heavybullet.util.VS2ClientTransforms;

import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.valkyrienskies.core.api.ships.Ship;

@Mixin(value = Fullscreen.class, remap = false)
public class FullscreenPlayerYawVS2Mixin {

    /**
     * Replaces every player yaw read inside drawMap, so only the fullscreen arrow sees the
     * corrected value. The player's real yaw is not changed.
     */
    @Redirect(
        method = "drawMap(Lnet/minecraft/client/gui/GuiGraphics;II)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;m_146908_()F"),
        remap = false
    )
    private float heavybullet$jmFullscreenYawCorrectForVS2(LocalPlayer player) {
        // A null player draws with yaw 0 instead of throwing.
        if (player == null) return 0.0f;

        float yaw = player.m_146908_();

        // If the player is supported/steering a ship OR standing very near one,
        // JourneyMap Fullscreen will rotate the player arrow by world yaw only,
        // so we subtract ship yaw to make the arrow relative to ship direction.
        Ship ship = findShipForPlayerOrVehicle(player);
        if (ship == null) return yaw;

        double shipYaw = getShipYawDegrees(ship);
        // Example: yaw 100 on a ship heading 30 gives 70. The result is not wrapped again, so it
        // can leave -180..180, e.g. -170 - 30 = -200.
        return (float) (yaw - shipYaw);
    }

    /**
     * The player's own position wins over the vehicle's. The first ship found is used.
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
     * Probes stop at the first hit, so when two ships are in range, the earlier probe in this
     * order decides.
     */
    private static Ship findShipNearEntity(Entity e) {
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
     * Heading of ship-local +Z projected onto the horizontal plane, in degrees within (-180, 180].
     * atan2(-fx, fz) follows the game's yaw convention, measured from +Z toward -X, so a forward
     * of (1,0,0) gives -90.
     */
    private static double getShipYawDegrees(Ship ship) {
        Matrix4dc shipToWorld = ship.getTransform().getShipToWorld();

        // Forward is (0,0,1) in ship-local space
        Vector3d forwardWorld = shipToWorld.transformDirection(new Vector3d(0.0, 0.0, 1.0), new Vector3d());

        double fx = forwardWorld.x;
        double fz = forwardWorld.z;

        double len2 = fx * fx + fz * fz;
        // A forward pointing straight up or down has no horizontal heading, so 0 is used instead
        // of an unstable angle.
        if (len2 < 1e-12) return 0.0;

        double yawDeg = Math.toDegrees(Math.atan2(-fx, fz));
        // atan2 already stays within [-180, 180], so in practice this only maps -180 to 180.
        if (yawDeg > 180.0) yawDeg -= 360.0;
        if (yawDeg <= -180.0) yawDeg += 360.0;
        return yawDeg;
    }
}
