/*
 * Draws a launched hook as a chain ribbon from its owner to the hook, plus the hook item turned to
 * match. render works out a world-space start (the held hand or the launch point) and end (the
 * hook, passed through VS2ClientTransforms.shipLocalToWorld when that gives a value). It hands
 * their difference to the chain drawer, then orients and draws the item in the entity's own pose.
 * The hook and the chain get the same per-hand roll, so they tilt together. The culling override
 * keeps everything drawn while the owner is on screen.
 */
package com.misator.heavybullet.client.render.hooklauncher;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.hooklauncher.entity.HookLauncherHookEntity;
import com.misator.heavybullet.util.VS2ClientTransforms;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4dc;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.Ship;

public class HookLauncherHookRenderer extends EntityRenderer<HookLauncherHookEntity> {

    private static final ResourceLocation CHAIN_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/chain.png");

    /**
     * Render type built from the chain texture. Both ribbon quads go into one consumer of it.
     */
    private static final RenderType CHAIN_LAYER = RenderType.m_110458_(CHAIN_TEXTURE);

    /**
     * V repeats with chain length, so a 4-block chain spans 6 texture tiles.
     */
    private static final float V_TILES_PER_BLOCK = 1.50F;

    /**
     * Each ribbon is 0.06 blocks wide in total.
     */
    private static final float RIBBON_HALF_WIDTH = 0.03F;

    private static final float CHAIN_U0 = 0.0F;
    /**
     * U covers the first 3 of 16 texel columns of the chain texture.
     */
    private static final float CHAIN_U1 = 3.0F / 16.0F;

    /**
     * V offset added per tick, so the pattern slides one full tile every 100 ticks.
     */
    private static final float SCROLL_SPEED = 0.01F;

    /**
     * The main-hand and off-hand rolls are opposite. Both the hook and the chain use them, so the
     * two tilt to the same side.
     */
    private static final float HOOK_ROLL_DEG_MAIN = 25.0F;
    private static final float HOOK_ROLL_DEG_OFF = -25.0F;

    public HookLauncherHookRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected int m_6086_(HookLauncherHookEntity entity, BlockPos pos) {
        return super.m_6086_(entity, pos);
    }

    /**
     * Returns true when the owner's bounding box is in view, even if the hook's own box is not.
     * This keeps a chain that starts at an on-screen player from vanishing when the hook end is
     * off screen.
     */
    @Override
    public boolean m_5523_(HookLauncherHookEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        Player owner = entity.getOwnerPlayer();
        if (owner != null) {
            if (frustum.m_113029_(owner.m_20191_())) {
                return true;
            }
        }
        return super.m_5523_(entity, frustum, camX, camY, camZ);
    }

    @Override
    public void m_7392_(HookLauncherHookEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        Player owner = entity.getOwnerPlayer();

        // Without an owner there is no start point. The chain is then skipped, and an unlatched
        // hook gets no rotation.
        Vec3 start = null;
        if (owner != null) {
            start = computeStartWorld(owner, entity, partialTicks);
        }

        Vec3 end = computeEndWorld(entity, partialTicks);

        if (start != null) {
            renderChainFromPoints(owner, entity, partialTicks, start, end, poseStack, buffer, packedLight);
        }

        // If the client or its item renderer is missing, only the base render runs. The chain may
        // already have been drawn, but the hook item is not.
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
            return;
        }

        ItemRenderer itemRenderer = mc.m_91291_();
        if (itemRenderer == null) {
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
            return;
        }

        ItemStack hookStack = new ItemStack(ModItems.HOOK_LAUNCHER_HOOK.get());

        // The rotations stay inside this push/pop, so the base render afterwards sees the
        // unrotated pose.
        poseStack.m_85836_();

        applyHookOrientation(entity, owner, start, end, poseStack);

        // NONE draws the item model without display-context adjustments, and the entity id seeds
        // the item render.
        itemRenderer.m_269128_(
                hookStack,
                ItemDisplayContext.NONE,
                packedLight,
                OverlayTexture.f_118083_,
                poseStack,
                buffer,
                entity.m_9236_(),
                entity.m_19879_()
        );

        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * Rotates yaw about Y, then pitch about X, then roll about Z, each in the frame left by the
     * previous one. A latched hook uses its synced angles. Any other hook aims along the
     * start-to-end direction, and with no start point or a zero-length chain it gets no rotation.
     */
    private static void applyHookOrientation(HookLauncherHookEntity entity, Player owner, Vec3 start, Vec3 end, PoseStack poseStack) {
        if (entity == null) {
            return;
        }

        // The main-hand roll is used with no owner, and also with no synced hand, because
        // isMainHandActive treats a null hand as the main hand.
        float roll = (owner != null && !isMainHandActive(owner, entity)) ? HOOK_ROLL_DEG_OFF : HOOK_ROLL_DEG_MAIN;

        HookLauncherHookEntity.Mode mode = entity.getModeSynced();
        boolean anchorShip = entity.isAnchorShipSynced();

        if (mode == HookLauncherHookEntity.Mode.LATCHED) {
            float yaw = entity.getLatchedYawSynced();
            float pitch = entity.getLatchedPitchSynced();

            // For a ship anchor, the ship's current world yaw is added to the synced yaw. For
            // example, latched yaw 30 on a ship heading 90 gives 120.
            if (anchorShip) {
                yaw += (float) getShipYawDegreesAt(entity.m_20183_());
            }

            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));

            poseStack.m_252781_(Axis.f_252403_.m_252977_(roll));
            return;
        }

        if (start != null && end != null) {
            Vec3 d = end.m_82546_(start);
            double len2 = d.m_82556_();
            // Points closer than 1e-4 blocks give no usable direction, so the hook is left
            // unrotated.
            if (len2 < 1.0e-8) {
                return;
            }

            float yaw = calcYawDegreesFromDir(d);
            float pitch = calcPitchDegreesFromDir(d);

            // Adds a half turn to the direction's yaw. For example, a chain pointing along +Z
            // gives yaw 0, which becomes 180.
            yaw += 180.0F;

            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));

            poseStack.m_252781_(Axis.f_252403_.m_252977_(roll));
            return;
        }
    }

    /**
     * Yaw is atan2(dx, dz) in degrees, so +Z gives 0 and +X gives 90. A purely vertical direction
     * returns 0 instead of an undefined angle.
     */
    private static float calcYawDegreesFromDir(Vec3 dir) {
        double dx = dir.f_82479_;
        double dz = dir.f_82481_;
        double horiz2 = dx * dx + dz * dz;
        if (horiz2 < 1.0e-12) {
            return 0.0F;
        }
        return (float) Math.toDegrees(Math.atan2(dx, dz));
    }

    /**
     * Pitch is the elevation above horizontal: 90 straight up, -90 straight down, 0 level. atan2
     * also handles a horizontal length of zero.
     */
    private static float calcPitchDegreesFromDir(Vec3 dir) {
        double dx = dir.f_82479_;
        double dy = dir.f_82480_;
        double dz = dir.f_82481_;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        return (float) Math.toDegrees(Math.atan2(dy, horiz));
    }

    /**
     * Maps the ship's local +Z axis into world space and measures its horizontal heading the same
     * way as calcYawDegreesFromDir. The result is wrapped into (-180, 180], so -180 becomes 180.
     * Returns 0 when no ship is found at the position or the axis points straight up or down.
     */
    private static double getShipYawDegreesAt(BlockPos posHint) {
        Ship ship = VS2ClientTransforms.getShipAt(posHint);
        if (ship == null) {
            return 0.0;
        }

        Matrix4dc shipToWorld = ship.getTransform().getShipToWorld();

        Vector3d forwardWorld = shipToWorld.transformDirection(new Vector3d(0.0, 0.0, 1.0), new Vector3d());

        double fx = forwardWorld.x;
        double fz = forwardWorld.z;
        double len2 = fx * fx + fz * fz;
        if (len2 < 1.0e-12) {
            return 0.0;
        }

        double yawDeg = Math.toDegrees(Math.atan2(fx, fz));

        if (yawDeg > 180.0) yawDeg -= 360.0;
        if (yawDeg <= -180.0) yawDeg += 360.0;
        return yawDeg;
    }

    private static void renderChainFromPoints(Player owner, HookLauncherHookEntity entity, float partialTicks, Vec3 startWorld, Vec3 endWorld, PoseStack stack, MultiBufferSource buffer, int packedLight) {
        // The delta points from the hook end back to the start. The chain is therefore laid out
        // from the pose origin at the hook toward the hand.
        Vec3 delta = startWorld.m_82546_(endWorld);
        float x = (float) delta.f_82479_;
        float y = (float) delta.f_82480_;
        float z = (float) delta.f_82481_;
        renderChainInternal(x, y, z, partialTicks, entity.f_19797_, stack, buffer, packedLight, isMainHandActive(owner, entity));
    }

    /**
     * Uses the held-hand position when a hand is synced. Otherwise it starts at the launch
     * position, plus a configured offset turned by the owner's body yaw.
     */
    private static Vec3 computeStartWorld(Player owner, HookLauncherHookEntity entity, float partialTicks) {
        InteractionHand hand = entity.getActiveHandSynced();
        if (hand != null) {
            Vec3 hp = getHandHoldPosition(owner, hand, partialTicks);
            if (hp != null) {
                return hp;
            }
        }

        Vec3 base = HookLauncherHookEntity.getLaunchPos(owner, partialTicks);

        double ox = 0.0;
        double oy = 0.0;
        double oz = 0.0;
        // If the config is not loaded, or a read throws, the offset keeps its zero defaults, and
        // the launch position is returned unchanged.
        try {
            if (ModConfigHandler.COMMON != null) {
                ox = ModConfigHandler.COMMON.hookLauncherChainCuriosStartOffsetX.get();
                oy = ModConfigHandler.COMMON.hookLauncherChainCuriosStartOffsetY.get();
                oz = ModConfigHandler.COMMON.hookLauncherChainCuriosStartOffsetZ.get();
            }
        } catch (Throwable ignored) {
        }

        if (ox == 0.0 && oy == 0.0 && oz == 0.0) {
            return base;
        }

        // Interpolates body yaw between the previous and current tick and converts it to radians.
        // Rotating by its negative turns the body-local offset into world axes.
        float bodyYawRad = Mth.m_14179_(partialTicks, owner.f_20884_, owner.f_20883_) * ((float)Math.PI / 180F);
        Vec3 local = new Vec3(ox, oy, oz);
        return base.m_82549_(local.m_82524_(-bodyYawRad));
    }

    /**
     * Takes the interpolated hook position and swaps in the ship-mapped one when the mapping
     * returns a value. A null result or any exception keeps the plain position.
     */
    private static Vec3 computeEndWorld(HookLauncherHookEntity entity, float partialTicks) {
        Vec3 endWorld = entity.m_20318_(partialTicks);

        try {
            Vec3 maybeWorld = VS2ClientTransforms.shipLocalToWorld(endWorld, entity.m_20183_());
            if (maybeWorld != null) {
                endWorld = maybeWorld;
            }
        } catch (Throwable ignored) {
        }

        return endWorld;
    }

    /**
     * A null synced hand counts as the main hand.
     */
    private static boolean isMainHandActive(Player owner, HookLauncherHookEntity entity) {
        InteractionHand hand = entity.getActiveHandSynced();
        if (hand == null) {
            return true;
        }
        return hand == InteractionHand.MAIN_HAND;
    }

    /**
     * Places the chain start in body space: 0.35 blocks to the side, 0.55 below eye height above
     * the feet position, and 0.2 forward. It then turns that by the interpolated body yaw.
     */
    private static Vec3 getHandHoldPosition(Player player, InteractionHand hand, float partialTicks) {
        HumanoidArm mainArm = player.m_5737_();
        // True when the active hand is on the right arm: the main hand with a right main arm, or
        // the off hand with a left main arm.
        boolean mainHandIsActive = (mainArm == HumanoidArm.RIGHT && hand == InteractionHand.MAIN_HAND)
                || (mainArm == HumanoidArm.LEFT && hand == InteractionHand.OFF_HAND);

        // -1 puts the offset on -X, which is the player's right at yaw 0 (facing +Z). +1 puts it
        // on the left.
        double side = mainHandIsActive ? -1.0 : 1.0;
        double sideOffset = 0.35 * side;

        float bodyYawRad = Mth.m_14179_(partialTicks, player.f_20884_, player.f_20883_) * ((float)Math.PI / 180F);

        Vec3 base = player.m_20318_(partialTicks);
        Vec3 local = new Vec3(sideOffset, player.m_20192_() - 0.55, 0.2);
        return base.m_82549_(local.m_82524_(-bodyYawRad));
    }

    /**
     * Rotates the pose so local +Z points along (x, y, z). It then draws two crossed ribbons of
     * length len along that axis, both rolled with the hook.
     */
    private static void renderChainInternal(float x, float y, float z, float tickDelta, int age, PoseStack stack, MultiBufferSource provider, int light, boolean mainHandIsActive) {
        float lengthXY = Mth.m_14116_(x * x + z * z);
        float len2 = x * x + y * y + z * z;
        float len = Mth.m_14116_(len2);

        // The negated test also returns when the length is NaN. Chains of 0.0001 blocks or shorter
        // are skipped.
        if (!(len > 0.0001F)) {
            return;
        }

        stack.m_85836_();

        stack.m_252781_(Axis.f_252436_.m_252961_((float)(-Math.atan2(z, x)) - (float)Math.PI / 2F));
        stack.m_252781_(Axis.f_252529_.m_252961_((float)(-Math.atan2(lengthXY, y)) - (float)Math.PI / 2F));

        stack.m_252781_(Axis.f_252403_.m_252977_(mainHandIsActive ? HOOK_ROLL_DEG_MAIN : HOOK_ROLL_DEG_OFF));

        VertexConsumer vc = provider.m_6299_(CHAIN_LAYER);

        // Age plus the partial tick makes the scroll smooth between ticks.
        float scroll = ((float) age + tickDelta) * SCROLL_SPEED;

        float minU = CHAIN_U0;
        float maxU = CHAIN_U1;
        float minV1 = -scroll;
        // For example, a chain of length 2 at age 50 with partial tick 0 has scroll 0.5, so V runs
        // from -0.5 to 2.5.
        float maxV1 = (len * V_TILES_PER_BLOCK) - scroll;

        // Shifts the second ribbon's V by 0.5/3, about 0.167 tile, so the two faces don't show the
        // same texture rows at the same points.
        float halfTileV = 0.5F / 3.0F;
        float minV2 = minV1 + halfTileV;
        float maxV2 = maxV1 + halfTileV;

        renderFlatRibbonQuad(vc, stack.m_85850_(), RIBBON_HALF_WIDTH, 0.0F, len, minU, maxU, minV1, maxV1, light);

        // Second ribbon rotated 90 degrees around the chain axis so the chain has volume from any angle
        stack.m_85836_();
        stack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
        renderFlatRibbonQuad(vc, stack.m_85850_(), RIBBON_HALF_WIDTH, 0.0F, len, minU, maxU, minV2, maxV2, light);
        stack.m_85849_();

        stack.m_85849_();
    }

    /**
     * Emits one quad at y=0 in the local XZ plane, halfW on each side of the Z axis from startZ to
     * endZ. U runs across the width and V along the length. Every vertex supplies position, white
     * colour, UV, no overlay, the given light and a -Y normal before endVertex, in that order.
     */
    private static void renderFlatRibbonQuad(VertexConsumer vc, PoseStack.Pose pose, float halfW, float startZ, float endZ, float minU, float maxU, float minV, float maxV, int light) {
        Matrix4f m = pose.m_252922_();
        Matrix3f n = pose.m_252943_();

        float x0 = -halfW;
        float x1 = halfW;
        float y = 0.0F;

        vc.m_252986_(m, x0, y, startZ)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(minU, minV)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(n, 0.0F, -1.0F, 0.0F)
                .m_5752_();

        vc.m_252986_(m, x0, y, endZ)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(minU, maxV)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(n, 0.0F, -1.0F, 0.0F)
                .m_5752_();

        vc.m_252986_(m, x1, y, endZ)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(maxU, maxV)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(n, 0.0F, -1.0F, 0.0F)
                .m_5752_();

        vc.m_252986_(m, x1, y, startZ)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(maxU, minV)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(n, 0.0F, -1.0F, 0.0F)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(HookLauncherHookEntity entity) {
        return CHAIN_TEXTURE;
    }
}
