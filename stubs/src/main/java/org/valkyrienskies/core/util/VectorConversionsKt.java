// Stand-in for Valkyrien Skies 2 (vs-core): only the members this mod calls.
package org.valkyrienskies.core.util;

import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBi;
import org.joml.primitives.AABBic;

public final class VectorConversionsKt {
    private VectorConversionsKt() {}

    public static AABBi toAABBi(AABBdc box, AABBi dest) {
        return dest.setMin((int) Math.floor(box.minX()), (int) Math.floor(box.minY()), (int) Math.floor(box.minZ()))
            .setMax((int) Math.floor(box.maxX()), (int) Math.floor(box.maxY()), (int) Math.floor(box.maxZ()));
    }

    public static AABBi expand(AABBic box, int by, AABBi dest) {
        return dest.setMin(box.minX() - by, box.minY() - by, box.minZ() - by).setMax(box.maxX() + by, box.maxY() + by, box.maxZ() + by);
    }
}
