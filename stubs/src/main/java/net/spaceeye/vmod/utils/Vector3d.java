// Stand-in for VMod: only the members this mod calls.
package net.spaceeye.vmod.utils;

import org.joml.Vector3dc;

public final class Vector3d {
    public double x;
    public double y;
    public double z;

    public Vector3d(Number x, Number y, Number z) {
        this.x = x.doubleValue();
        this.y = y.doubleValue();
        this.z = z.doubleValue();
    }

    public Vector3d(Vector3dc v) {
        this(v.x(), v.y(), v.z());
    }

    public Vector3d snormalize() {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len != 0) {
            x /= len;
            y /= len;
            z /= len;
        }
        return this;
    }
}
