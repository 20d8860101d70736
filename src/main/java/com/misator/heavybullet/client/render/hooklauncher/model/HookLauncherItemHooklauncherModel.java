package com.misator.heavybullet.client.render.hooklauncher.model;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Layer of the hook launcher item. Nothing bakes it yet, so it holds one plain cube.
 */
public final class HookLauncherItemHooklauncherModel {
    private HookLauncherItemHooklauncherModel() {}

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // A 4x4x4 cube centred on the origin; its faces take the top 8 rows of the 16x16 texture.
        root.m_171599_(
                "body",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F),
                PartPose.f_171404_
        );

        return LayerDefinition.m_171565_(mesh, 16, 16);
    }
}
