/*
 * Two redirects in the target's renderHoloScannerSelectionBox take over its border-box and
 * shape-zone draws, and a third swaps the render type call inside renderScannerShapeZone for the
 * same factory call. When findShipStable finds a ship under the selection corners, both draw
 * redirects follow the same path. They turn the corners into small non-negative block offsets from
 * a block-aligned corner in ship space, and carry that corner to world space with shipToWorld.
 * They push the pose stack, move it to that point and turn it by the ship's rotation, draw with
 * the offsets, and pop. Each path falls back to the plain draw with the original corners when the
 * level, a corner, the ship or its AABB is null, or when anything throws.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nimble.portable_blueprints.robautile.RenderingGraphics;

import org.joml.Matrix4dc;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.primitives.AABBic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.Events.ModEventClientForge", remap = false)
public abstract class MixinRenderScannerPreview {

    // ORIGINAL stays unchanged
    @Shadow
    private static void renderScannerShapeZone(PoseStack poseStack, Vec3 angolo1, Vec3 angolo2) {
        // stub
    }

    /**
     * Redirect inside renderHoloScannerSelectionBox:
     * RenderingGraphics.renderBorderBox(poseStack, matrix4f, angolo1, angolo2, color, alpha, hasTexture)
     *
     * IMPORTANT:
     * For VS ships we must detect the owning Ship from the world AABB (scanner position),
     * and then convert LOCAL coords -> WORLD by transforming local corner into world using shipToWorld.
     */
    @Redirect(
            method = "renderHoloScannerSelectionBox(Lnet/minecraftforge/client/event/RenderLevelStageEvent;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnimble/portable_blueprints/robautile/RenderingGraphics;renderBorderBox(" +
                            "Lcom/mojang/blaze3d/vertex/PoseStack;" +
                            "Lorg/joml/Matrix4f;" +
                            "Lnet/minecraft/world/phys/Vec3;" +
                            "Lnet/minecraft/world/phys/Vec3;" +
                            "Lnet/minecraft/world/phys/Vec3;" +
                            "F" +
                            "Z" +
                            ")V",
                    remap = false
            ),
            remap = false
    )
    private static void heavybullet_scannerBorderTransform(
            PoseStack poseStack,
            Matrix4f projection,
            Vec3 angolo1In,
            Vec3 angolo2In,
            Vec3 color,
            float alpha,
            boolean hasTexture
    ) {
        // The caller's arguments arrive unchanged. Any Throwable in the lookup, the transform or
        // the render drops to the catch, which draws the untouched corners as the target would
        // have.
        try {
            Minecraft mc = Minecraft.m_91087_();
            // The client level is null while no world is loaded, so there is nothing to look a
            // ship up in.
            Level level = (mc != null ? mc.f_91073_ : null);

            if (level == null || angolo1In == null || angolo2In == null) {
                RenderingGraphics.renderBorderBox(poseStack, projection, angolo1In, angolo2In, color, alpha, hasTexture);
                return;
            }

            // The ship is found from the corner coordinates themselves. A selection off any ship
            // gets null here and draws exactly as before.
            Ship ship = findShipStable(level, angolo1In, angolo2In);
            if (ship == null) {
                RenderingGraphics.renderBorderBox(poseStack, projection, angolo1In, angolo2In, color, alpha, hasTexture);
                return;
            }

            // The AABB minimum has two uses. It is subtracted from ship-space corners, and it is
            // added back to the integer offsets when the world origin is rebuilt.
            AABBic aabb = ship.getShipAABB();
            if (aabb == null) {
                RenderingGraphics.renderBorderBox(poseStack, projection, angolo1In, angolo2In, color, alpha, hasTexture);
                return;
            }

            // If either corner has x or z above 1.0e7 in magnitude, both corners are treated as
            // ship-space and measured from the AABB minimum. For example, x = 12000005.5 with minX
            // = 12000000 gives l.x = 5.5.
            boolean extreme = isExtreme(angolo1In) || isExtreme(angolo2In);

            Vector3d l1;
            Vector3d l2;

            if (extreme) {
                // assume LOCAL
                l1 = new Vector3d(angolo1In.f_82479_ - aabb.minX(), angolo1In.f_82480_ - aabb.minY(), angolo1In.f_82481_ - aabb.minZ());
                l2 = new Vector3d(angolo2In.f_82479_ - aabb.minX(), angolo2In.f_82480_ - aabb.minY(), angolo2In.f_82481_ - aabb.minZ());
            } else {
                // convert world -> local
                Matrix4dc worldToShip = ship.getTransform().getWorldToShip();
                // Otherwise the corners are taken as world positions and mapped into ship space by
                // worldToShip.
                l1 = worldToShip.transformPosition(new Vector3d(angolo1In.f_82479_, angolo1In.f_82480_, angolo1In.f_82481_), new Vector3d());
                l2 = worldToShip.transformPosition(new Vector3d(angolo2In.f_82479_, angolo2In.f_82480_, angolo2In.f_82481_), new Vector3d());
            }

            // integer aligned local
            int lx1 = (int) Math.floor(l1.x);
            // Math.floor, not a plain cast, so negative values snap down to the block below. For
            // example, -0.5 becomes -1, where a cast would give 0.
            int ly1 = (int) Math.floor(l1.y);
            int lz1 = (int) Math.floor(l1.z);

            int lx2 = (int) Math.floor(l2.x);
            int ly2 = (int) Math.floor(l2.y);
            int lz2 = (int) Math.floor(l2.z);

            // The per-axis minimum makes both local corners non-negative. For example, lx1 = 7 and
            // lx2 = 3 give ox = 3, so a1 x = 4 and a2 x = 0.
            int ox = Math.min(lx1, lx2);
            int oy = Math.min(ly1, ly2);
            int oz = Math.min(lz1, lz2);

            // renderer expects LOCAL coords (small)
            Vec3 a1Local = new Vec3(lx1 - ox, ly1 - oy, lz1 - oz);
            // The renderer gets only offsets from the box's minimum block corner. All position
            // comes from the pose stack set up below.
            Vec3 a2Local = new Vec3(lx2 - ox, ly2 - oy, lz2 - oz);

            // get WORLD origin of the same block corner using shipToWorld
            Vector3d originExtreme = new Vector3d(aabb.minX() + ox, aabb.minY() + oy, aabb.minZ() + oz);
            Matrix4dc shipToWorld = ship.getTransform().getShipToWorld();
            Vector3d worldOrigin = shipToWorld.transformPosition(originExtreme, new Vector3d());

            // rotation only
            Quaternionf shipRot = new Quaternionf(ship.getTransform().getShipToWorldRotation());

            // The camera position is taken from the game renderer's main camera and is used to
            // build the pose translation.
            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();

            // This push pairs with the pop after the draw, so the event's pose stack is back in
            // its earlier state for whatever renders next.
            poseStack.m_85836_();
            // Net effect of these four steps: translate by worldOrigin minus camera, rotate by the
            // ship's rotation, then translate by the camera inside the rotated frame.
            poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
            poseStack.m_85837_(worldOrigin.x, worldOrigin.y, worldOrigin.z);
            poseStack.m_252781_(shipRot);
            poseStack.m_85837_(cam.f_82479_, cam.f_82480_, cam.f_82481_);

            // draw with LOCAL coordinates
            RenderingGraphics.renderBorderBox(poseStack, projection, a1Local, a2Local, color, alpha, hasTexture);

            poseStack.m_85849_();
        } catch (Throwable ignored) {
            // Same draw the target would have made, with the caller's original corners.
            RenderingGraphics.renderBorderBox(poseStack, projection, angolo1In, angolo2In, color, alpha, hasTexture);
        }
    }

    /**
     * Apply similar transform to zones rendering for ships (scanner area).
     */
    @Redirect(
            method = "renderHoloScannerSelectionBox(Lnet/minecraftforge/client/event/RenderLevelStageEvent;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnimble/portable_blueprints/Events/ModEventClientForge;renderScannerShapeZone(" +
                            "Lcom/mojang/blaze3d/vertex/PoseStack;" +
                            "Lnet/minecraft/world/phys/Vec3;" +
                            "Lnet/minecraft/world/phys/Vec3;" +
                            ")V",
                    remap = false
            ),
            remap = false
    )
    private static void heavybullet_scannerFaceTransform(
            PoseStack poseStack,
            Vec3 angolo1In,
            Vec3 angolo2In
    ) {
        // Same steps as the border redirect, but around the target's private
        // renderScannerShapeZone, reached through the shadow. The zone faces therefore get the
        // same placement and rotation as the outline.
        try {
            Minecraft mc = Minecraft.m_91087_();
            Level level = (mc != null ? mc.f_91073_ : null);

            // Each early exit calls the unmodified zone renderer with the original corners.
            if (level == null || angolo1In == null || angolo2In == null) {
                renderScannerShapeZone(poseStack, angolo1In, angolo2In);
                return;
            }

            Ship ship = findShipStable(level, angolo1In, angolo2In);
            if (ship == null) {
                renderScannerShapeZone(poseStack, angolo1In, angolo2In);
                return;
            }

            AABBic aabb = ship.getShipAABB();
            if (aabb == null) {
                renderScannerShapeZone(poseStack, angolo1In, angolo2In);
                return;
            }

            // The same 1.0e7 test as the border path, so the outline and the faces always pick the
            // same interpretation of the corners.
            boolean extreme = isExtreme(angolo1In) || isExtreme(angolo2In);

            Vector3d l1;
            Vector3d l2;

            if (extreme) {
                l1 = new Vector3d(angolo1In.f_82479_ - aabb.minX(), angolo1In.f_82480_ - aabb.minY(), angolo1In.f_82481_ - aabb.minZ());
                l2 = new Vector3d(angolo2In.f_82479_ - aabb.minX(), angolo2In.f_82480_ - aabb.minY(), angolo2In.f_82481_ - aabb.minZ());
            } else {
                Matrix4dc worldToShip = ship.getTransform().getWorldToShip();
                l1 = worldToShip.transformPosition(new Vector3d(angolo1In.f_82479_, angolo1In.f_82480_, angolo1In.f_82481_), new Vector3d());
                l2 = worldToShip.transformPosition(new Vector3d(angolo2In.f_82479_, angolo2In.f_82480_, angolo2In.f_82481_), new Vector3d());
            }

            int lx1 = (int) Math.floor(l1.x);
            int ly1 = (int) Math.floor(l1.y);
            int lz1 = (int) Math.floor(l1.z);

            int lx2 = (int) Math.floor(l2.x);
            int ly2 = (int) Math.floor(l2.y);
            int lz2 = (int) Math.floor(l2.z);

            int ox = Math.min(lx1, lx2);
            int oy = Math.min(ly1, ly2);
            int oz = Math.min(lz1, lz2);

            Vec3 a1Local = new Vec3(lx1 - ox, ly1 - oy, lz1 - oz);
            Vec3 a2Local = new Vec3(lx2 - ox, ly2 - oy, lz2 - oz);

            Vector3d originExtreme = new Vector3d(aabb.minX() + ox, aabb.minY() + oy, aabb.minZ() + oz);
            Matrix4dc shipToWorld = ship.getTransform().getShipToWorld();
            Vector3d worldOrigin = shipToWorld.transformPosition(originExtreme, new Vector3d());

            Quaternionf shipRot = new Quaternionf(ship.getTransform().getShipToWorldRotation());

            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();

            poseStack.m_85836_();
            poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
            poseStack.m_85837_(worldOrigin.x, worldOrigin.y, worldOrigin.z);
            poseStack.m_252781_(shipRot);
            poseStack.m_85837_(cam.f_82479_, cam.f_82480_, cam.f_82481_);

            // Only the offsets are passed. The pose stack pushed just above holds the ship's world
            // placement and rotation.
            renderScannerShapeZone(poseStack, a1Local, a2Local);

            // The pop matches the push above, so later draws do not inherit the ship transform.
            poseStack.m_85849_();
        } catch (Throwable ignored) {
            renderScannerShapeZone(poseStack, angolo1In, angolo2In);
        }
    }

    /**
     * Runs inside renderScannerShapeZone and returns the result of the same RenderType factory the
     * target calls. With require = 0, a missing call site leaves the target untouched instead of
     * failing the load.
     */
    @Redirect(
            method = "renderScannerShapeZone(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/RenderType;m_280070_()Lnet/minecraft/client/renderer/RenderType;",
                    remap = false
            ),
            remap = false,
            require = 0
    )
    private static RenderType heavybullet_fixScannerShapeZoneRenderType() {
        return RenderType.m_280070_();
    }

    /**
     * Only x and z are tested, never y, and a null vector counts as not extreme. For example,
     * (2.5e7, 64, 0) returns true and (100, 2.5e7, 100) returns false.
     */
    private static boolean isExtreme(Vec3 v) {
        if (v == null) return false;
        return Math.abs(v.f_82479_) > 1.0e7 || Math.abs(v.f_82481_) > 1.0e7;
    }

    /**
     * Tries up to four block positions in a fixed order and returns the first ship found. It
     * returns null when none of the four is managed by a ship, or when the level or a corner is
     * null.
     */
    private static Ship findShipStable(Level level, Vec3 a1, Vec3 a2) {
        if (level == null || a1 == null || a2 == null) return null;

        // min corner
        int ax = (int) Math.floor(Math.min(a1.f_82479_, a2.f_82479_));
        int ay = (int) Math.floor(Math.min(a1.f_82480_, a2.f_82480_));
        int az = (int) Math.floor(Math.min(a1.f_82481_, a2.f_82481_));

        // First probe: the block at the per-axis minimum of both corners. For example, x values
        // 3.7 and 1.2 give ax = 1.
        Ship s = VSGameUtilsKt.getShipManagingPos(level, BlockPos.m_274561_(ax, ay, az));
        if (s != null) return s;

        // center fallback
        Vec3 c = new Vec3((a1.f_82479_ + a2.f_82479_) * 0.5, (a1.f_82480_ + a2.f_82480_) * 0.5, (a1.f_82481_ + a2.f_82481_) * 0.5);
        // Second probe: the block position built from the midpoint of the two corners.
        s = VSGameUtilsKt.getShipManagingPos(level, BlockPos.m_274561_(c.f_82479_, c.f_82480_, c.f_82481_));
        if (s != null) return s;

        // extra fallback: flooring each corner
        s = VSGameUtilsKt.getShipManagingPos(level, BlockPos.m_274561_(Math.floor(a1.f_82479_), Math.floor(a1.f_82480_), Math.floor(a1.f_82481_)));
        // Third and fourth probes: each corner on its own, floored per axis. The last result is
        // returned as-is, so null means no ship.
        if (s != null) return s;

        return VSGameUtilsKt.getShipManagingPos(level, BlockPos.m_274561_(Math.floor(a2.f_82479_), Math.floor(a2.f_82480_), Math.floor(a2.f_82481_)));
    }
}
