package com.misator.heavybullet.client.render.hooklauncher.model;

import com.misator.heavybullet.client.render.hooklauncher.HookLauncherHookModel;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Layer of the flying hook entity. Its shape is the hook that HookLauncherHookModel describes, so
 * that model can be baked from this layer.
 */
public final class HookLauncherHookEntityModel {
    private HookLauncherHookEntityModel() {}

    public static LayerDefinition createBodyLayer() {
        return HookLauncherHookModel.createBodyLayer();
    }
}
