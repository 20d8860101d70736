/*
 * Gives other code read access to the static structureDaFare list of the target blueprint class
 * through a Mixin accessor, with the element type left open.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.altro.Blueprint", remap = false)
public interface MixinBlueprintAccessor {

    @Accessor("structureDaFare")
    static List<?> heavybullet$getStructureDaFare() {
        // Mixin replaces this body when the accessor is applied, so reaching this line means the
        // accessor was not applied.
        throw new AssertionError("Accessor body replaced by Mixin");
    }
}
