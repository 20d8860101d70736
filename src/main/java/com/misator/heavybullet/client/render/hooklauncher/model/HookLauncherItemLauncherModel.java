package com.misator.heavybullet.client.render.hooklauncher.model;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Layer of the launcher part of the hook launcher item. Nothing bakes it yet, so it holds the same
 * plain cube as the hook launcher item's layer.
 */
public final class HookLauncherItemLauncherModel {
    private HookLauncherItemLauncherModel() {}

    public static LayerDefinition createBodyLayer() {
        return HookLauncherItemHooklauncherModel.createBodyLayer();
    }
}
