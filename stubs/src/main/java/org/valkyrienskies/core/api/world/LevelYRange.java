// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.world;

public final class LevelYRange {
    public final int minY;
    public final int maxY;

    public LevelYRange(int minY, int maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }
}
