/*
 * Gives every BlockEntity a Clearable m_6211_ that acts only in two cases: while
 * RelocationDropsGuard is active, or when any frame on the current call stack belongs to one of
 * the three listed package prefixes. In either case it passes a fresh empty CompoundTag to
 * m_142466_, and in all other cases it does nothing.
 */
package com.misator.heavybullet.mixin.storages;

import com.misator.heavybullet.util.RelocationDropsGuard;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = BlockEntity.class, remap = false)
public abstract class MixinBlockEntityClearable implements Clearable {

    public void m_6211_() {
        BlockEntity be = (BlockEntity) (Object) this;
        if (RelocationDropsGuard.isActive()) {
            be.m_142466_(new CompoundTag());
            return;
        }
        // Every call outside the guard walks the full stack, and the first matching frame ends the
        // search.
        StackTraceElement[] elements = new Throwable().getStackTrace();
        for (StackTraceElement el : elements) {
            String caller = el.getClassName();
            if (caller != null && (caller.startsWith("org.valkyrienskies.") ||
                    caller.startsWith("com.misator.heavybullet.vs2.") ||
                    caller.startsWith("com.misator.heavybullet.slewingdrive."))) {
                be.m_142466_(new CompoundTag());
                return;
            }
        }
    }
}
