package com.misator.heavybullet.mixin.accessor;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Allows reading KeyMapping's internal "isDown" field directly.
 */
@Mixin(value = KeyMapping.class, remap = true)
public interface KeyMappingAccessor {
    /**
     * The field's SRG name: the game is SRG-named and this build makes no refmap.
     */
    @Accessor("f_90817_")
    boolean heavybullet$isDownRaw();
}
