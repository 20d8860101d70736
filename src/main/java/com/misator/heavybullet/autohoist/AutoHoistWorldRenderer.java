package com.misator.heavybullet.autohoist;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Client-only. After block entities render, it draws every reported segment as two crossed
 * textured ribbons.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AutoHoistWorldRenderer {

    private AutoHoistWorldRenderer() {}

    // Start chain slightly higher so it becomes visible from above the upper block top face
    private static final float TOP_INSIDE = 0.25f;

    private static final ResourceLocation CHAIN_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/chain.png");

    // Vanilla texture flow (upright)
    private static final RenderType CHAIN_LAYER = RenderType.m_110458_(CHAIN_TEXTURE);

    // How many times the chain texture repeats per block.
    private static final float V_TILES_PER_BLOCK = 1.5f;

    // Half width of each of the two crossed chain planes.
    private static final float RIBBON_HALF_WIDTH = 0.03f;

    private static final float CHAIN_U0 = 0.0f;
    private static final float CHAIN_U1 = 0.1875f;

    @SubscribeEvent
    public static void onRenderWorld(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Map<?, AutoHoistActiveClient.Seg> segs = AutoHoistActiveClient.snapshot();
        if (segs.isEmpty()) return;

        PoseStack stack = event.getPoseStack();
        Vec3 cam = event.getCamera().m_90583_();

        MultiBufferSource.BufferSource provider = mc.m_91269_().m_110104_();

        for (AutoHoistActiveClient.Seg s : segs.values()) {
            if (s == null || s.topWorld == null || s.bottomWorld == null) continue;

            // The origin is raised TOP_INSIDE above the reported top; for example, top Y 64.5
            // starts the chain at 64.75.
            Vec3 origin = new Vec3(s.topWorld.f_82479_, s.topWorld.f_82480_ + TOP_INSIDE, s.topWorld.f_82481_);
            Vec3 end = s.bottomWorld;
            Vec3 d = origin.m_82546_(end);

            float x = (float) d.f_82479_;
            float y = (float) d.f_82480_;
            float z = (float) d.f_82481_;

            stack.m_85836_();

            // Place pose so local (0,0,0) is at 'end', translated relative to the camera.
            stack.m_85837_(end.f_82479_ - cam.f_82479_, end.f_82480_ - cam.f_82480_, end.f_82481_ - cam.f_82481_);

            // d points from end to origin, so the chain is drawn from 'end' up to 'origin'.
            renderChainInternal(x, y, z, stack, provider, 0xF000F0);
            stack.m_85849_();
        }
    }

    /**
     * X, Y, Z = offset from the pose origin to the far end of the chain
     */
    private static void renderChainInternal(float x, float y, float z, PoseStack stack, MultiBufferSource provider, int light) {
        float lengthXZ = Mth.m_14116_(x * x + z * z);
        float len2 = x * x + y * y + z * z;
        float len = Mth.m_14116_(len2);
        // The negated test also rejects NaN, since any comparison with NaN is false.
        if (!(len > 0.0001f)) return;

        stack.m_85836_();

        // Rotate so local +Z points along the chain direction.
        stack.m_252781_(Axis.f_252436_.m_252961_((float) -Math.atan2(z, x) - (float) (Math.PI / 2)));
        stack.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(lengthXZ, y) - (float) (Math.PI / 2)));

        VertexConsumer ivertexbuilder = provider.m_6299_(CHAIN_LAYER);

        float u0 = CHAIN_U0;
        float u1 = CHAIN_U1;

        // V scales with length so the texture tiles along the chain.
        float v0 = 0.0f;
        // Example: a 4-block chain gets v1 = 6, so the texture repeats six times along it.
        float v1 = len * V_TILES_PER_BLOCK;

        // Vertical texture offset for the second plane
        float vOffset = 0.16666667f;

        // Quad #1 (no twist)
        renderFlatRibbonQuad(ivertexbuilder, stack.m_85850_(), RIBBON_HALF_WIDTH, 0.0f, len, u0, u1, v0, v1, light);

        // Quad #2 (twist +90°, vertical offset for "weave" look)
        stack.m_85836_();
        // Rotating about local Z, the chain axis, turns the second plane across the first.
        stack.m_252781_(Axis.f_252403_.m_252977_(90f));
        renderFlatRibbonQuad(ivertexbuilder, stack.m_85850_(), RIBBON_HALF_WIDTH, 0.0f, len, u0, u1, v0 + vOffset, v1 + vOffset, light);
        stack.m_85849_();

        stack.m_85849_();
    }

    /**
     * The quad lies at local y 0, spans 2·halfW in X and startZ to endZ in Z, and every normal
     * points -Y. Vertex order is x0/start, x0/end, x1/end, x1/start.
     */
    private static void renderFlatRibbonQuad(
            VertexConsumer vc, PoseStack.Pose pose,
            float halfW, float startZ, float endZ,
            float minU, float maxU, float minV, float maxV,
            int light
    ) {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        float x0 = -halfW, x1 = halfW;
        float y = 0.0f;

        vc.m_252986_(matrix, x0, y, startZ)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(minU, minV)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0f, -1.0f, 0.0f)
                .m_5752_();

        vc.m_252986_(matrix, x0, y, endZ)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(minU, maxV)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0f, -1.0f, 0.0f)
                .m_5752_();

        vc.m_252986_(matrix, x1, y, endZ)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(maxU, maxV)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0f, -1.0f, 0.0f)
                .m_5752_();

        vc.m_252986_(matrix, x1, y, startZ)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(maxU, minV)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0f, -1.0f, 0.0f)
                .m_5752_();
    }
}
