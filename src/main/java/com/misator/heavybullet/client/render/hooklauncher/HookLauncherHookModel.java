/*
 * Defines a small two-box hook mesh and draws it through the hierarchical model API.
 * createBodyLayer builds the mesh, and the constructor takes the "hook" child from the baked root.
 * Rendering draws that child, and the tip nested under it is drawn with it. The entity's state
 * applies no pose animation.
 */
package com.misator.heavybullet.client.render.hooklauncher;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.misator.heavybullet.hooklauncher.entity.HookLauncherHookEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public class HookLauncherHookModel extends HierarchicalModel<HookLauncherHookEntity> {
    private final ModelPart root;
    private final ModelPart hook;

    public HookLauncherHookModel(ModelPart root) {
        this.root = root;
        // The lookup name must match the child name added in createBodyLayer, or the lookup fails
        // when the baked root has no such child.
        this.hook = root.m_171324_("hook");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The hook body is a 2x2x2 box centred on the part origin, from -1 to +1 on each axis,
        // with its texture at the sheet's top-left corner.
        PartDefinition hook = root.m_171599_(
                "hook",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                PartPose.f_171404_
        );

        // The tip is a child of the hook, so it moves with it. Its 1x1x1 box spans z -2 to -1,
        // directly against the body's -Z face.
        hook.m_171599_(
                "tip",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 4)
                        .m_171481_(-0.5F, -0.5F, -2.0F, 1.0F, 1.0F, 1.0F),
                PartPose.f_171404_
        );

        // UVs sit on a 16x16 sheet. The body's 2x2x2 box unwraps into rows 0 to 4, so the tip's
        // texture starts at v=4, just below it.
        return LayerDefinition.m_171565_(mesh, 16, 16);
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    /**
     * Left empty, so the parts always keep their defined poses whatever the entity is doing.
     */
    @Override
    public void m_6973_(HookLauncherHookEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    /**
     * Draws only the hook subtree. Its tip child is drawn as part of it.
     */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        hook.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
