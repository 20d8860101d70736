// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.ships.properties;

import org.joml.Vector3i;
import org.valkyrienskies.core.api.world.LevelYRange;

public final class ChunkClaim {
    private static final int DIAMETER = 256;
    private static final int OFFSET = 2800;
    private final int xIndex;
    private final int zIndex;

    public ChunkClaim(int xIndex, int zIndex) {
        this.xIndex = xIndex;
        this.zIndex = zIndex;
    }

    private int getXStart() { return (xIndex + OFFSET) * DIAMETER; }
    private int getZStart() { return (zIndex + OFFSET) * DIAMETER; }

    public boolean contains(int chunkX, int chunkZ) {
        return chunkX >= getXStart() && chunkX < getXStart() + DIAMETER && chunkZ >= getZStart() && chunkZ < getZStart() + DIAMETER;
    }

    public Vector3i getCenterBlockCoordinates(LevelYRange yRange, Vector3i dest) {
        return dest.set(getXStart() * 16 + DIAMETER * 8, (yRange.minY + yRange.maxY) / 2, getZStart() * 16 + DIAMETER * 8);
    }
}
