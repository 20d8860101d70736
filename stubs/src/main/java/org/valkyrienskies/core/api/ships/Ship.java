// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.ships;

import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.properties.ChunkClaim;
import org.valkyrienskies.core.api.ships.properties.IShipActiveChunksSet;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;

public interface Ship {
    long getId();
    String getSlug();
    ShipTransform getTransform();
    AABBic getShipAABB();
    AABBdc getWorldAABB();
    ChunkClaim getChunkClaim();
    String getChunkClaimDimension();
    IShipActiveChunksSet getActiveChunksSet();
}
