/*
 * Exposes the static inRenderingForIcon field of BlueprintsPreviewMethods for reading and writing;
 * the single-render mark mixin uses the setter.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.BlueprintsPreviewMethods", remap = false)
public interface MixinBlueprintsPreviewMethodsAccessor {

    @Accessor("inRenderingForIcon")
    static void heavybullet$setInRenderingForIcon(boolean v) {
        // This is reached only if the accessor was not applied.
        throw new AssertionError("Accessor body replaced by Mixin");
    }

    @Accessor("inRenderingForIcon")
    static boolean heavybullet$getInRenderingForIcon() {
        throw new AssertionError("Accessor body replaced by Mixin");
    }
}
