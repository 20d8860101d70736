// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

public class Explosion {
    public Vec3 getPosition() {
        return null;
    }
}
