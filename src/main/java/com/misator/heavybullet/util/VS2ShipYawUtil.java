package com.misator.heavybullet.util;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.Ship;

public final class VS2ShipYawUtil {

    private VS2ShipYawUtil() {}

    /**
     * Purpose: detect if player or vehicle stands on a VS2 ship surface via blockposition heuristics.
     * Input: current client player/vehicle positions
     * Output: ship instance or null if not on a ship
     * Notes: checks blocks around feet and the 1-block-below of the feet/vehicle.
     */
    public static Ship findPlayerOrVehicleShip() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return null;

        Entity player = mc.f_91074_;

        // The player's own position is tried first; the vehicle is searched only when the player
        // yields no ship.
        Ship ship = findShipNearEntity(player);
        if (ship != null) return ship;

        if (player.m_20159_()) {
            Entity vehicle = player.m_20202_();
            ship = findShipNearEntity(vehicle);
            if (ship != null) return ship;
        }

        return null;
    }

    /**
     * Purpose: get yaw (degrees) of player/vehicle ship
     * Input: none
     * Output: yaw in degrees (-180..180], or null if not on a ship
     */
    public static Double getPlayerOrVehicleShipYawDegrees() {
        Ship ship = findPlayerOrVehicleShip();
        if (ship == null) return null;
        return getShipYawDegrees(ship);
    }

    private static Ship findShipNearEntity(Entity e) {
        if (e == null) return null;

        BlockPos feet = e.m_20183_();
        Ship ship = VS2ClientTransforms.getShipAt(feet);
        if (ship != null) return ship;

        // Checking the block below the feet also catches standing on top of ship blocks.
        ship = VS2ClientTransforms.getShipAt(feet.m_7495_());
        if (ship != null) return ship;

        AABB box = null;
        try {
            box = e.m_20191_();
        } catch (Throwable ignored) { }

        if (box != null) {
            double cx = (box.f_82288_ + box.f_82291_) * 0.5;
            double cy = (box.f_82289_ + box.f_82292_) * 0.5;
            double cz = (box.f_82290_ + box.f_82293_) * 0.5;

            // Samples the box centre and its four bottom corners, each at foot level and one block
            // lower; the first hit wins.
            BlockPos[] samples = new BlockPos[] {
                    BlockPos.m_274561_(cx, box.f_82289_, cz),
                    BlockPos.m_274561_(cx, box.f_82289_ - 1.0, cz),
                    BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                    BlockPos.m_274561_(box.f_82288_, box.f_82289_ - 1.0, box.f_82290_),
                    BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82293_),
                    BlockPos.m_274561_(box.f_82288_, box.f_82289_ - 1.0, box.f_82293_),
                    BlockPos.m_274561_(box.f_82291_, box.f_82289_, box.f_82290_),
                    BlockPos.m_274561_(box.f_82291_, box.f_82289_ - 1.0, box.f_82290_),
                    BlockPos.m_274561_(box.f_82291_, box.f_82289_, box.f_82293_),
                    BlockPos.m_274561_(box.f_82291_, box.f_82289_ - 1.0, box.f_82293_),
            };

            for (BlockPos p : samples) {
                ship = VS2ClientTransforms.getShipAt(p);
                if (ship != null) return ship;
            }
        }

        return null;
    }

    /**
     * Purpose: compute yaw in degrees from ship-to-world rotation.
     * Input: Ship (must not be null)
     * Output: yaw in degrees wrapped to (-180, 180]
     * Notes: uses transformed +Z direction projected to XZ plane.
     */
    public static double getShipYawDegrees(Ship ship) {
        Matrix4dc m = ship.getTransform().getShipToWorld();
        Vector3d forwardWorld = m.transformDirection(new Vector3d(0, 0, 1), new Vector3d());

        double dx = forwardWorld.x;
        double dz = forwardWorld.z;

        double len2 = dx * dx + dz * dz;
        // With no horizontal component (forward pointing straight up or down), the yaw is
        // undefined and 0 is reported.
        if (len2 < 1e-12) return 0.0;

        // Measured from +Z toward +X: a forward of (1, 0, 0) gives 90 and a forward of (0, 0, -1)
        // gives 180.
        double yawRad = Math.atan2(dx, dz);
        double yawDeg = Math.toDegrees(yawRad);
        // atan2 already stays within [-180, 180]; in effect these lines only move -180 to 180,
        // giving the range (-180, 180].
        if (yawDeg > 180.0) yawDeg -= 360.0;
        if (yawDeg <= -180.0) yawDeg += 360.0;
        return yawDeg;
    }
}
