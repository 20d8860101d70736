// Stand-in for Moving Elevators: only the members this mod calls.
package com.supermartijn642.movingelevators.elevator;

import net.minecraft.world.phys.Vec3;

/**
 * Getters give fixed zero, false or null, not the live elevator state that Moving Elevators
 * reports.
 */
public class ElevatorGroup {
    public boolean isMoving() {
        return false;
    }

    public double getLastY() {
        return 0;
    }

    public double getCurrentY() {
        return 0;
    }

    public Vec3 getCageAnchorPos(double yPos) {
        return null;
    }

    public ElevatorCage getCage() {
        return null;
    }

    public int getCageSizeX() {
        return 0;
    }

    public int getCageSizeY() {
        return 0;
    }

    public int getCageSizeZ() {
        return 0;
    }
}
