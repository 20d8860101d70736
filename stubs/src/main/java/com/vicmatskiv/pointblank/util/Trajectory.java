// Stand-in for PointBlank: only the members this mod calls.
package com.vicmatskiv.pointblank.util;

import net.minecraft.world.phys.Vec3;

public class Trajectory {
    public Vec3 targetPosition;

    public Trajectory(Vec3 targetPosition) {
        this.targetPosition = targetPosition;
    }

    public void setTargetPosition(Vec3 targetPosition) {
        this.targetPosition = targetPosition;
    }
}
