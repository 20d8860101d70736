// Stand-in for Distant Horizons: only the members this mod calls.
package com.seibel.distanthorizons.api.objects.data;

import com.seibel.distanthorizons.api.objects.math.DhApiVec3i;

public class DhApiRaycastResult {
    public final DhApiVec3i pos;

    public DhApiRaycastResult(DhApiVec3i pos) {
        this.pos = pos;
    }
}
