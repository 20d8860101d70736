// Stand-in for Point Blank: only the members this mod calls.
package com.vicmatskiv.pointblank.client;

import net.minecraft.world.entity.Entity;

public class LockableTarget {
    private long lockTimeTicks;
    private Entity targetEntity;

    public long getLockTimeTicks() {
        return lockTimeTicks;
    }

    public Entity getTargetEntity() {
        return targetEntity;
    }

    public boolean tryLock(Entity target) {
        this.targetEntity = target;
        return true;
    }

    public void unlock(Entity target) {
        this.targetEntity = null;
    }
}
