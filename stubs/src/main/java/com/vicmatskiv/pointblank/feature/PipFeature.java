// Stand-in for Point Blank: only the members this mod calls.
package com.vicmatskiv.pointblank.feature;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class PipFeature {
    private final ResourceLocation overlayTexture;

    public PipFeature(ResourceLocation overlayTexture) {
        this.overlayTexture = overlayTexture;
    }

    public static Optional<Float> getZoom(ItemStack itemStack) {
        return Optional.empty();
    }

    public ResourceLocation getOverlayTexture() {
        return overlayTexture;
    }
}
