// Stand-in for Distant Horizons: only the members this mod calls.
package com.seibel.distanthorizons.api.objects.math;

public class DhApiVec3i {
    public int x;
    public int y;
    public int z;

    public DhApiVec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
