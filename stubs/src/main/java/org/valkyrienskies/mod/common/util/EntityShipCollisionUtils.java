// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.mod.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;

/**
 * Only ever lifts the movement upward, treating each non-air ship block as a full cube whose top
 * is sampled at its centre. Valkyrien Skies instead resolves entity collisions against ship block
 * shapes on every axis.
 */
public final class EntityShipCollisionUtils {
    public static final EntityShipCollisionUtils INSTANCE = new EntityShipCollisionUtils();

    private EntityShipCollisionUtils() {}

    public Vec3 adjustEntityMovementForShipCollisions(Entity entity, Vec3 movement, AABB box, Level level) {
        AABB moved = box.m_82386_(movement.f_82479_, movement.f_82480_, movement.f_82481_);
        double lift = 0;
        for (ServerShip ship : ShipObjectServerWorld.of(level).getAllShips()) {
            AABBic sa = ship.getShipAABB();
            if (sa == null) continue;
            Matrix4dc toWorld = ship.getTransform().getShipToWorld();
            AABBd local = new AABBd(moved.f_82288_, moved.f_82289_, moved.f_82290_, moved.f_82291_, moved.f_82292_, moved.f_82293_)
                    .transform(ship.getTransform().getWorldToShip());
            int x1 = Math.min(sa.maxX(), (int) Math.ceil(local.maxX) - 1), y1 = Math.min(sa.maxY(), (int) Math.ceil(local.maxY) - 1);
            int z1 = Math.min(sa.maxZ(), (int) Math.ceil(local.maxZ) - 1);
            for (int x = Math.max(sa.minX(), (int) Math.floor(local.minX)); x <= x1; x++)
                for (int y = Math.max(sa.minY(), (int) Math.floor(local.minY)); y <= y1; y++)
                    for (int z = Math.max(sa.minZ(), (int) Math.floor(local.minZ)); z <= z1; z++) {
                        if (level.m_8055_(new BlockPos(x, y, z)).m_60795_()) continue;
                        double top = toWorld.transformPosition(new Vector3d(x + 0.5, y + 1, z + 0.5)).y;
                        lift = Math.max(lift, top - moved.f_82289_);
                    }
        }
        return lift > 0 ? movement.m_82520_(0, lift, 0) : movement;
    }
}
