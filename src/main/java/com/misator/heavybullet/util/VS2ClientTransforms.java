/*
 * Client-side helpers map ship-local positions to world coordinates through Valkyrien Skies ship
 * transforms. getShipAt finds the ship managing a position in the client level. The two conversion
 * methods use that ship's ship-to-world matrix, and getShipToWorldFloat copies the matrix into
 * float form.
 */
package com.misator.heavybullet.util;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4dc;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public final class VS2ClientTransforms {
    private VS2ClientTransforms() {}

    /**
     * Returns null when there is no client level, pos is null, no ship manages pos, or the lookup
     * throws.
     */
    public static Ship getShipAt(BlockPos pos) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null || pos == null) return null;
        try {
            return VSGameUtilsKt.getShipManagingPos(level, pos);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The ship is looked up from the local position itself, then the block center is transformed.
     * For example, block (2, 64, -3) becomes local point (2.5, 64.5, -2.5) before transformation.
     * A null position or no ship gives null.
     */
    public static Vec3 shipLocalBlockCenterToWorld(BlockPos localBlockPos) {
        Ship ship = getShipAt(localBlockPos);
        if (ship == null) return null;
        Vector3d local = new Vector3d(localBlockPos.m_123341_() + 0.5,
                localBlockPos.m_123342_() + 0.5,
                localBlockPos.m_123343_() + 0.5);
        Vector3d world = ship.getTransform().getShipToWorld().transformPosition(local, new Vector3d());
        return new Vec3(world.x, world.y, world.z);
    }

    /**
     * posHint only selects the ship, while localPos is the point that gets transformed. A null in
     * either, or no ship at the hint, gives null.
     */
    public static Vec3 shipLocalToWorld(Vec3 localPos, BlockPos posHint) {
        Ship ship = getShipAt(posHint);
        if (ship == null || localPos == null) return null;
        Vector3d local = new Vector3d(localPos.f_82479_, localPos.f_82480_, localPos.f_82481_);
        Vector3d world = ship.getTransform().getShipToWorld().transformPosition(local, new Vector3d());
        return new Vec3(world.x, world.y, world.z);
    }

    /**
     * ship must be non-null. The double matrix is narrowed to floats, which loses precision for
     * large coordinates.
     */
    public static Matrix4f getShipToWorldFloat(Ship ship) {
        Matrix4dc m = ship.getTransform().getShipToWorld();
        Matrix4f out = new Matrix4f();
        out.set(m);
        return out;
    }
}
