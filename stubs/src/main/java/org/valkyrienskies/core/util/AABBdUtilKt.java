// Stand-in for Valkyrien Skies 2 (vs-core): only the members this mod calls.
package org.valkyrienskies.core.util;

import org.joml.primitives.AABBd;

public final class AABBdUtilKt {
    private AABBdUtilKt() {}

    public static AABBd expand(AABBd box, double by) {
        return box.setMin(box.minX - by, box.minY - by, box.minZ - by).setMax(box.maxX + by, box.maxY + by, box.maxZ + by);
    }
}
