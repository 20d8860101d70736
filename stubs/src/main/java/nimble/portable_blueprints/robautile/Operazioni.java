// Stand-in for Portable Blueprints: only the members this mod calls.
package nimble.portable_blueprints.robautile;

import net.minecraft.world.phys.Vec3;

public class Operazioni {
    public static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return new Vec3(a.f_82479_ + (b.f_82479_ - a.f_82479_) * t, a.f_82480_ + (b.f_82480_ - a.f_82480_) * t, a.f_82481_ + (b.f_82481_ - a.f_82481_) * t);
    }
}
