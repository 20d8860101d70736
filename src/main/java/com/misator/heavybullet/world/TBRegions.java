package com.misator.heavybullet.world;

import net.minecraft.resources.ResourceLocation;

import terrablender.api.Regions;

/**
 * Kept apart from HeavyBulletMod so TerraBlender's classes load only when it is present.
 */
public final class TBRegions {
    private TBRegions() {}

    public static void register() {
        Regions.register(new TBDesertOverlayRegion(new ResourceLocation("heavybullet", "desert_overlay"), 2));
        Regions.register(new TBGreatDesertRegion(new ResourceLocation("heavybullet", "great_desert"), 2));
    }
}
