package com.misator.heavybullet.mixin.sophisticatedstorage;

import com.misator.heavybullet.util.RelocationDropsGuard;

import net.minecraft.world.Clearable;
import net.p3pp3rf1y.sophisticatedstorage.block.WoodStorageBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = WoodStorageBlockEntity.class, remap = false)
public abstract class MixinWoodStorageBlockEntity implements Clearable {

    // clearContent
    public void m_6211_() {
        // The guard flag is checked first, so the stack walk only runs when it is off.
        if (RelocationDropsGuard.isActive()) {
            // During VS2/SD relocation, mark as packed to avoid dropping items.
            this.setPacked(true);
            return;
        }
        // Inspect stack to determine if the call originates from VS2/SD contexts
        StackTraceElement[] elements = new Throwable().getStackTrace();
        // A frame from any of these packages counts at any depth; otherwise the method returns
        // without clearing or dropping anything.
        for (StackTraceElement el : elements) {
            String caller = el.getClassName();
            if (caller != null && (
                    caller.startsWith("org.valkyrienskies.") ||
                            caller.startsWith("com.misator.heavybullet.vs2.") ||
                            caller.startsWith("com.misator.heavybullet.slewingdrive.")
            )) {
                this.setPacked(true);
                return;
            }
        }
        // If not under relocation or slewing drive rotation, do nothing (no drops).
    }

    /**
     * Implemented by the target class; declared here only so it can be called.
     */
    @Shadow public abstract void setPacked(boolean packed);
}
