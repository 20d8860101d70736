package com.misator.heavybullet.backpack.dockyard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBdc;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.impl.game.ships.ShipTransformImpl;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Valkyrien Skies lookups for the dockyard: a ship at a block position, and the ship teleport of
 * the tp_ship command.
 */
public final class VModSchematicJavaHelper {

    private VModSchematicJavaHelper() {}

    /**
     * The ship at pos, or null. A shipyard position finds the ship whose chunks hold it; a world
     * position finds the first ship of this level whose world AABB contains the block centre.
     */
    @Nullable
    public static DockyardUpgradeLogic.ServerShipHandle findServerShip(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return null;
        ServerShip managing = VSGameUtilsKt.getShipManagingPos(level, pos);
        if (managing != null) return handleOf(managing);

        if (!(level instanceof IShipObjectWorldServerProvider provider)) return null;
        VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
        if (shipWorld == null) return null;
        String dimensionId = VSGameUtilsKt.getDimensionId(level);
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 0.5;
        double z = pos.m_123343_() + 0.5;
        for (ServerShip ship : shipWorld.getAllShips()) {
            if (ship == null || !dimensionId.equals(ship.getChunkClaimDimension())) continue;
            AABBdc aabb = ship.getWorldAABB();
            if (aabb != null && aabb.containsPoint(x, y, z)) return handleOf(ship);
        }
        return null;
    }

    @Nullable
    private static DockyardUpgradeLogic.ServerShipHandle handleOf(ServerShip ship) {
        final long id = ship.getId();
        if (id == 0L) return null;
        return new DockyardUpgradeLogic.ServerShipHandle() {
            @Override
            public Object getServerShip() {
                return ship;
            }

            @Override
            public long getId() {
                return id;
            }
        };
    }

    /**
     * Moves the ship, keeping its rotation and scaling, so that it stands centred over the player
     * with the bottom of its world AABB at the player's feet. False when no ship of the player's
     * level has that id.
     */
    public static boolean teleportShipToPlayer(ServerLevel level, long shipId, ServerPlayer player) {
        if (level == null || player == null) return false;
        if (!(level instanceof IShipObjectWorldServerProvider provider)) return false;
        VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
        if (shipWorld == null) return false;
        ServerShip ship = shipWorld.getAllShips().getById(shipId);
        if (ship == null || !VSGameUtilsKt.getDimensionId(level).equals(ship.getChunkClaimDimension())) return false;

        ShipTransform t = ship.getTransform();
        Vector3dc posNow = t.getPositionInWorld();
        AABBdc aabb = ship.getWorldAABB();
        double centreAboveBottom = aabb != null ? posNow.y() - aabb.minY() : 0.0;
        Vector3d target = new Vector3d(player.m_20185_(), player.m_20186_() + centreAboveBottom, player.m_20189_());

        ship.unsafeSetTransform(ShipTransformImpl.Companion.create(
                target,
                t.getPositionInShip(),
                t.getShipToWorldRotation(),
                t.getShipToWorldScaling()
        ));
        return true;
    }
}
