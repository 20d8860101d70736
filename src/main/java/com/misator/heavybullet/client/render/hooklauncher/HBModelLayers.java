/*
 * Holds three constant model-layer keys under the "heavybullet" namespace, each using the "main"
 * layer name. The private constructor keeps the class from being instantiated.
 */
package com.misator.heavybullet.client.render.hooklauncher;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;

public final class HBModelLayers {
    private HBModelLayers() {}

    public static final ModelLayerLocation HOOK_LAUNCHER_HOOK_ENTITY =
            new ModelLayerLocation(new ResourceLocation("heavybullet", "hook_launcher_hook_entity"), "main");

    public static final ModelLayerLocation HOOK_LAUNCHER_ITEM_HOOKLAUNCHER =
            new ModelLayerLocation(new ResourceLocation("heavybullet", "hook_launcher_item_hooklauncher"), "main");

    public static final ModelLayerLocation HOOK_LAUNCHER_ITEM_LAUNCHER =
            new ModelLayerLocation(new ResourceLocation("heavybullet", "hook_launcher_item_launcher"), "main");
}
