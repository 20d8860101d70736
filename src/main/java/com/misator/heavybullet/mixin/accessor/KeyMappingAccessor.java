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
     * remap is true, so this field name goes through mapping.
     */
    @Accessor("isDown")
    boolean heavybullet$isDownRaw();
}
