// Stand-in for Moving Elevators: only the members this mod calls.
package com.supermartijn642.movingelevators.elevator;

import java.util.List;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ElevatorCollisionHandler {
    public static void handleEntityCollisions(Level level, AABB bounds, List<AABB> boxes, Vec3 anchorPos, Vec3 motion) {
    }
}
