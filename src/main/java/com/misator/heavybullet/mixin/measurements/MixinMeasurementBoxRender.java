/*
 * When the measured blocks belong to a Valkyrien Skies ship, this mixin redraws a measurement box
 * in the ship's own frame, so it stays aligned with the rotated ship instead of the world grid.
 * The line-box redirect and the drawLength head hook both call resetState, findShipForBox and
 * computeLocalBoxAndTransform. That fills the shared hb_ fields: an integer local box, its world
 * origin and the ship rotation. adjustDrawTextArgs then uses those fields to move each length
 * label onto a box edge. The RETURN hook clears everything, and any failure or missing ship falls
 * back to the unmodified world-space drawing.
 */
package com.misator.heavybullet.mixin.measurements;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4dc;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.primitives.AABBic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

@Pseudo
@Mixin(targets = "com.mrbysco.measurements.client.MeasurementBox", remap = false)
public abstract class MixinMeasurementBoxRender {

    // Lines
    @Redirect(
            method = "render(Lnet/minecraft/resources/ResourceKey;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/RenderBuffers;Lnet/minecraft/client/Camera;Lorg/joml/Matrix4f;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/LevelRenderer;m_109646_(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/world/phys/AABB;FFFF)V",
                    remap = false
            ),
            remap = false
    )
    private void heavybullet_renderLineBox_worldSpace(PoseStack poseStack, VertexConsumer builder, AABB worldBox, float r, float g, float b, float a) {
        // Any exception in the ship path ends in the catch, which draws the original world box so
        // the box never disappears.
        try {
            // Clearing first keeps a transform left over from an earlier box from being reused
            // when this box is not on a ship.
            resetState();
            Ship ship = findShipForBox();
            if (ship == null) { LevelRenderer.m_109646_(poseStack, builder, worldBox, r, g, b, a); return; }
            if (!computeLocalBoxAndTransform(ship)) { LevelRenderer.m_109646_(poseStack, builder, worldBox, r, g, b, a); return; }
            // The translation is applied before the rotation, so the local box, whose min corner
            // is zero, pivots about the ship-space origin corner placed at hb_worldOrigin.
            poseStack.m_85836_();
            poseStack.m_85837_(hb_worldOrigin.x, hb_worldOrigin.y, hb_worldOrigin.z);
            poseStack.m_252781_(hb_shipRot);
            LevelRenderer.m_109646_(poseStack, builder, hb_localBox, r, g, b, a);
            poseStack.m_85849_();
        } catch (Throwable ignored) {
            LevelRenderer.m_109646_(poseStack, builder, worldBox, r, g, b, a);
        }
    }

    @Shadow
    private void drawLength(PoseStack poseStack, Camera camera, Matrix4f projection, MultiBufferSource.BufferSource bufferSource) {
    }

    /**
     * Runs at the start of each drawLength, so every label drawn in one call shares the same
     * used-axis mask and camera flag.
     */
    @Inject(
            method = "drawLength(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/Camera;Lorg/joml/Matrix4f;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;)V",
            at = @At("HEAD"), remap = false
    )
    private void heavybullet_preDrawLength(PoseStack poseStack, Camera camera, Matrix4f projection, MultiBufferSource.BufferSource bufferSource, CallbackInfo ci) {
        // Both flags are reset before any early return, so a box off a ship leaves no state from a
        // previous box.
        hb_usedAxesMask = 0;
        hb_cameraInside = false;
        try {
            resetState();
            Ship ship = findShipForBox();
            if (ship == null) return;
            if (!computeLocalBoxAndTransform(ship)) return;
            try {
                // If the passed camera is null or has no position, the camera held by the
                // Minecraft instance is tried instead.
                Vec3 camW = (camera != null) ? camera.m_90583_() : null;
                if (camW == null) {
                    Minecraft mc = Minecraft.m_91087_();
                    camW = (mc != null && mc.f_91063_ != null && mc.f_91063_.m_109153_() != null)
                            ? mc.f_91063_.m_109153_().m_90583_() : null;
                }
                if (camW != null) {
                    Vector3f camLocal = worldToLocal(new Vector3f((float) camW.f_82479_, (float) camW.f_82480_, (float) camW.f_82481_));
                    // The inside test uses inclusive bounds in local space; with a local box from
                    // 0 to 3 on each axis, a camera at local (1.5, 0.2, 2) is inside.
                    hb_cameraInside = camLocal.x >= hb_localBox.f_82288_ && camLocal.x <= hb_localBox.f_82291_
                            && camLocal.y >= hb_localBox.f_82289_ && camLocal.y <= hb_localBox.f_82292_
                            && camLocal.z >= hb_localBox.f_82290_ && camLocal.z <= hb_localBox.f_82293_;
                }
            } catch (Throwable ignored2) { }
        } catch (Throwable ignored) { }
    }

    @Inject(
            method = "drawLength(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/Camera;Lorg/joml/Matrix4f;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;)V",
            at = @At("RETURN"), remap = false
    )
    private void heavybullet_postDrawLength(PoseStack poseStack, Camera camera, Matrix4f projection, MultiBufferSource.BufferSource bufferSource, CallbackInfo ci) {
        // Clearing after drawLength returns keeps the ship transform from leaking into later
        // drawText calls made outside this method.
        resetState();
        hb_usedAxesMask = 0;
        hb_cameraInside = false;
    }

    /**
     * Rewrites only argument 2 of each drawText call, the label's world position; the other
     * arguments are read but passed on unchanged.
     */
    @ModifyArgs(
            method = "drawLength(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/Camera;Lorg/joml/Matrix4f;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mrbysco/measurements/client/MeasurementBox;drawText(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/Camera;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/network/chat/Component;Lnet/minecraft/world/item/DyeColor;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;)V",
                    remap = false
            ),
            remap = false
    )
    private void heavybullet_adjustDrawTextArgs(Args args) {
        try {
            // Without the state built by the head hook the label keeps its original position.
            if (!hb_haveShip || hb_localBox == null || hb_shipRot == null || hb_worldOrigin == null) return;
            Camera camera = args.get(1);
            Vec3 originalWorldPos = args.get(2);
            Component comp = args.get(3);
            DyeColor color = args.get(4);
            MultiBufferSource.BufferSource buffer = args.get(5);
            if (originalWorldPos == null || comp == null) return;

            // The local box has integer bounds, so these rounded sizes are block counts along the
            // ship's local X, Y and Z.
            int sizeX = (int) Math.round(hb_localBox.m_82362_());
            int sizeY = (int) Math.round(hb_localBox.m_82376_());
            int sizeZ = (int) Math.round(hb_localBox.m_82385_());
            // The label is matched to an axis by its number, for example a label "5" matches an
            // axis whose size is 5.
            int labelValue = parseFirstPositiveIntSafe(comp.getString());

            Vector3f pLocal = worldToLocal(new Vector3f((float) originalWorldPos.f_82479_, (float) originalWorldPos.f_82480_, (float) originalWorldPos.f_82481_));
            Vector3f camLocal = getCameraLocal(camera);

            float minX = (float) hb_localBox.f_82288_, maxX = (float) hb_localBox.f_82291_;
            float minY = (float) hb_localBox.f_82289_, maxY = (float) hb_localBox.f_82292_;
            float minZ = (float) hb_localBox.f_82290_, maxZ = (float) hb_localBox.f_82293_;

            // Distance from the original label to the nearer face on each axis; a point at local x
            // 0.1 in a box from 0 to 3 gives 0.1.
            float distPlaneX = Math.min(Math.abs(pLocal.x - minX), Math.abs(pLocal.x - maxX));
            float distPlaneY = Math.min(Math.abs(pLocal.y - minY), Math.abs(pLocal.y - maxY));
            float distPlaneZ = Math.min(Math.abs(pLocal.z - minZ), Math.abs(pLocal.z - maxZ));

            // Two axes can share a length; a 3x5x3 box with label 3 sets both canX and canZ, and
            // the tie is broken below.
            boolean canX = labelValue > 0 && labelValue == sizeX;
            boolean canY = labelValue > 0 && labelValue == sizeY;
            boolean canZ = labelValue > 0 && labelValue == sizeZ;

            int axis = -1;

            // Y wins outright when it matches, unless a Y label was already placed while the
            // camera was outside.
            if (canY && (hb_cameraInside || !isAxisUsed(1))) {
                axis = 1;
            } else {
                int candidates = (canX?1:0) + (canY?1:0) + (canZ?1:0);
                if (candidates >= 1) {
                    int[] ordered;
                    if (candidates == 1) {
                        ordered = canX ? new int[]{0} : canY ? new int[]{1} : new int[]{2};
                    } else if (candidates == 2) {
                        // With two matches, the axis whose face is nearer the original label
                        // position is tried first.
                        if (canX && canZ) ordered = (distPlaneX <= distPlaneZ) ? new int[]{0,2} : new int[]{2,0};
                        else if (canX && canY) ordered = (distPlaneX <= distPlaneY) ? new int[]{0,1} : new int[]{1,0};
                        else ordered = (distPlaneY <= distPlaneZ) ? new int[]{1,2} : new int[]{2,1};
                    } else {
                        if (distPlaneX <= distPlaneY && distPlaneX <= distPlaneZ) ordered = new int[]{0,1,2};
                        else if (distPlaneY <= distPlaneX && distPlaneY <= distPlaneZ) ordered = new int[]{1,0,2};
                        else ordered = new int[]{2,0,1};
                    }
                    int chosen = -1;
                    // The first pass skips axes already used (only when the camera is outside); if
                    // all are used, the second pass ignores usage, and ordered[0] is the last
                    // resort.
                    for (int a : ordered) {
                        if (a == 1 && !(canY || (!canX && !canZ))) continue;
                        if (!hb_cameraInside && isAxisUsed(a)) continue;
                        chosen = a; break;
                    }
                    if (chosen < 0) {
                        for (int a : ordered) {
                            if (a == 1 && !(canY || (!canX && !canZ))) continue;
                            chosen = a; break;
                        }
                        if (chosen < 0) chosen = ordered[0];
                    }
                    axis = chosen;
                } else {
                    // No axis size equals the label number, so all three axes are ranked by face
                    // distance and the nearest unused one is taken.
                    int[] order = orderAxesBy(distPlaneX, distPlaneY, distPlaneZ);
                    int chosen = -1;
                    if (!hb_cameraInside) {
                        for (int a : order) if (!isAxisUsed(a)) { chosen = a; break; }
                    }
                    if (chosen < 0) chosen = order[0];
                    axis = chosen;
                }
            }

            if (axis < 0) return;
            // Axes are marked used only while the camera is outside, so from inside the box labels
            // may repeat an axis.
            if (!hb_cameraInside) hb_usedAxesMask |= (1 << axis);

            float cx = 0.5f * (minX + maxX);
            float cy = 0.5f * (minY + maxY);
            float cz = 0.5f * (minZ + maxZ);

            Vector3f bestCenterLocal = null;
            Vector3f bestNormalLocal = null;
            float bestD2 = Float.POSITIVE_INFINITY;

            // The four edges parallel to the chosen axis have their midpoints at that axis's
            // centre; the one nearest the camera wins. For axis 0, box 0..3 by 0..2 by 0..4 and
            // camera at local (1,5,-1), the winner is (1.5,2,0).
            if (axis == 0) {
                float[] ys = {minY, maxY}, zs = {minZ, maxZ};
                for (float y : ys) for (float z : zs) {
                    Vector3f c = new Vector3f(cx, y, z);
                    float d2 = c.distanceSquared(camLocal);
                    // The normal points diagonally outward from the chosen edge, away from the two
                    // faces it joins.
                    if (d2 < bestD2) { bestD2 = d2; bestCenterLocal = c; bestNormalLocal = new Vector3f(0, (y == minY) ? -1 : 1, (z == minZ) ? -1 : 1); }
                }
            } else if (axis == 1) {
                float[] xs = {minX, maxX}, zs = {minZ, maxZ};
                for (float x : xs) for (float z : zs) {
                    Vector3f c = new Vector3f(x, cy, z);
                    float d2 = c.distanceSquared(camLocal);
                    if (d2 < bestD2) { bestD2 = d2; bestCenterLocal = c; bestNormalLocal = new Vector3f((x == minX) ? -1 : 1, 0, (z == minZ) ? -1 : 1); }
                }
            } else {
                float[] xs = {minX, maxX}, ys = {minY, maxY};
                for (float x : xs) for (float y : ys) {
                    Vector3f c = new Vector3f(x, y, cz);
                    float d2 = c.distanceSquared(camLocal);
                    if (d2 < bestD2) { bestD2 = d2; bestCenterLocal = c; bestNormalLocal = new Vector3f((x == minX) ? -1 : 1, (y == minY) ? -1 : 1, 0); }
                }
            }

            if (bestCenterLocal == null) return;

            // The point is pushed 0.02 along the rotated, normalised normal so the text sits just
            // outside the drawn lines.
            Vector3f world = localToWorld(new Vector3f(bestCenterLocal));
            if (bestNormalLocal != null) {
                Vector3f nWorld = rotateOnly(new Vector3f(bestNormalLocal));
                if (nWorld.lengthSquared() > 1e-6f) { nWorld.normalize(); world.fma(0.02f, nWorld); }
            }

            args.set(2, new Vec3(world.x, world.y, world.z));
        } catch (Throwable ignored) { }
    }

    /**
     * Shared per-box state: the local box with min corner at zero, the world position of that
     * corner, and the ship rotation; bits 0, 1 and 2 of the mask stand for X, Y and Z labels
     * already placed.
     */
    @Unique private AABB hb_localBox = null;
    @Unique private Vector3d hb_worldOrigin = null;
    @Unique private Quaternionf hb_shipRot = null;
    @Unique private boolean hb_haveShip = false;
    @Unique private int hb_usedAxesMask = 0;
    @Unique private boolean hb_cameraInside = false;

    /**
     * Field shadows of the target; startPos and endPos are the only ones read here.
     */
    @Shadow private BlockPos startPos;
    @Shadow private BlockPos endPos;
    @Shadow public AABB box;

    /**
     * Clears only the transform fields; the mask and camera flag are reset separately by the
     * drawLength hooks.
     */
    @Unique
    private void resetState() { hb_localBox = null; hb_worldOrigin = null; hb_shipRot = null; hb_haveShip = false; }

    /**
     * Component-wise minimum of two positions, returning the other one when either is null.
     */
    @Unique private static BlockPos minPos(BlockPos a, BlockPos b) {
        if (a == null) return b; if (b == null) return a;
        return new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()));
    }
    /**
     * Positions whose X or Z exceeds ten million in magnitude are treated as already being in ship
     * coordinates; Y is not checked.
     */
    @Unique private static boolean isExtreme(BlockPos pos) {
        if (pos == null) return false;
        return Math.abs(pos.m_123341_()) > 10_000_000 || Math.abs(pos.m_123343_()) > 10_000_000;
    }
    /**
     * Looks up the ship using the min corner of the two measured positions and returns null on any
     * failure.
     */
    @Unique private Ship findShipForBox() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            Level level = (mc != null) ? mc.f_91073_ : null;
            if (level == null || startPos == null || endPos == null) return null;
            BlockPos anchor = minPos(startPos, endPos);
            if (anchor == null) return null;
            return VSGameUtilsKt.getShipManagingPos(level, anchor);
        } catch (Throwable ignored) { return null; }
    }
    /**
     * Converts both positions to ship coordinates, floors them, and builds a box from zero to the
     * extent plus one block. For example, l1 (2.3,1.0,5.9) and l2 (4.1,1.0,3.2) floor to (2,1,5)
     * and (4,1,3), giving origin (2,1,3) and box (0,0,0)-(3,1,3). The origin is then mapped back
     * to world space.
     */
    @Unique
    private boolean computeLocalBoxAndTransform(Ship ship) {
        try {
            if (ship == null || startPos == null || endPos == null) return false;
            boolean extreme = isExtreme(startPos) || isExtreme(endPos);
            AABBic aabb = ship.getShipAABB();
            Vector3d l1, l2;
            if (extreme) {
                if (aabb == null) return false;
                // Extreme positions are taken relative to the ship AABB's min corner rather than
                // passed through the world-to-ship matrix.
                l1 = new Vector3d(startPos.m_123341_() - aabb.minX(), startPos.m_123342_() - aabb.minY(), startPos.m_123343_() - aabb.minZ());
                l2 = new Vector3d(endPos.m_123341_() - aabb.minX(), endPos.m_123342_() - aabb.minY(), endPos.m_123343_() - aabb.minZ());
            } else {
                Matrix4dc worldToShip = ship.getTransform().getWorldToShip();
                l1 = worldToShip.transformPosition(new Vector3d(startPos.m_123341_(), startPos.m_123342_(), startPos.m_123343_()), new Vector3d());
                l2 = worldToShip.transformPosition(new Vector3d(endPos.m_123341_(), endPos.m_123342_(), endPos.m_123343_()), new Vector3d());
            }
            int lx1 = (int) Math.floor(l1.x), ly1 = (int) Math.floor(l1.y), lz1 = (int) Math.floor(l1.z);
            int lx2 = (int) Math.floor(l2.x), ly2 = (int) Math.floor(l2.y), lz2 = (int) Math.floor(l2.z);
            int ox = Math.min(lx1, lx2), oy = Math.min(ly1, ly2), oz = Math.min(lz1, lz2);
            int minX = Math.min(lx1, lx2) - ox, minY = Math.min(ly1, ly2) - oy, minZ = Math.min(lz1, lz2) - oz;
            int maxX = Math.max(lx1, lx2) - ox + 1, maxY = Math.max(ly1, ly2) - oy + 1, maxZ = Math.max(lz1, lz2) - oz + 1;
            hb_localBox = new AABB(minX, minY, minZ, maxX, maxY, maxZ);

            Vector3d worldOrigin;
            if (extreme) {
                if (aabb == null) return false;
                // The AABB min is added back so the origin is in ship coordinates again before the
                // ship-to-world transform.
                Vector3d originExtreme = new Vector3d(aabb.minX() + ox, aabb.minY() + oy, aabb.minZ() + oz);
                worldOrigin = ship.getTransform().getShipToWorld().transformPosition(originExtreme, new Vector3d());
            } else {
                Vector3d originLocal = new Vector3d(ox, oy, oz);
                worldOrigin = ship.getTransform().getShipToWorld().transformPosition(originLocal, new Vector3d());
            }
            hb_worldOrigin = worldOrigin;
            hb_shipRot = new Quaternionf(ship.getTransform().getShipToWorldRotation());
            // hb_haveShip is set last, so it is true only when every transform field was filled.
            hb_haveShip = true;
            return true;
        } catch (Throwable ignored) { return false; }
    }
    /**
     * Inverse of localToWorld: subtract the origin, then apply the inverse rotation; float casts
     * limit precision far from the world origin.
     */
    @Unique private Vector3f worldToLocal(Vector3f worldPoint) {
        Vector3f v = new Vector3f(worldPoint)
                .sub((float) hb_worldOrigin.x, (float) hb_worldOrigin.y, (float) hb_worldOrigin.z);
        Quaternionf inv = new Quaternionf(hb_shipRot).invert();
        inv.transform(v);
        return v;
    }
    @Unique private Vector3f localToWorld(Vector3f localPoint) {
        Vector3f v = new Vector3f(localPoint);
        hb_shipRot.transform(v);
        v.add((float) hb_worldOrigin.x, (float) hb_worldOrigin.y, (float) hb_worldOrigin.z);
        return v;
    }
    /**
     * Rotation without translation, for direction vectors such as edge normals.
     */
    @Unique private Vector3f rotateOnly(Vector3f localDir) {
        Vector3f v = new Vector3f(localDir);
        hb_shipRot.transform(v); // вектор
        return v;
    }
    /**
     * Falls back to the local origin (0,0,0) when no camera position can be read, so nearest-edge
     * choice still returns some edge.
     */
    @Unique private Vector3f getCameraLocal(Camera camera) {
        try {
            Vec3 camW = (camera != null) ? camera.m_90583_() : null;
            if (camW == null) {
                Minecraft mc = Minecraft.m_91087_();
                camW = (mc != null && mc.f_91063_ != null && mc.f_91063_.m_109153_() != null)
                        ? mc.f_91063_.m_109153_().m_90583_() : null;
            }
            if (camW == null) return new Vector3f(0, 0, 0);
            return worldToLocal(new Vector3f((float) camW.f_82479_, (float) camW.f_82480_, (float) camW.f_82481_));
        } catch (Throwable ignored) {
            return new Vector3f(0, 0, 0);
        }
    }

    @Unique private boolean isAxisUsed(int axis) { return (hb_usedAxesMask & (1 << axis)) != 0; }
    /**
     * Ranks axes by ascending distance, with ties going to the lower index; dx 0.5, dy 0.1 and dz
     * 0.3 give {1,2,0}.
     */
    @Unique private static int[] orderAxesBy(float dx, float dy, float dz) {
        if (dx <= dy && dx <= dz) return dy <= dz ? new int[]{0,1,2} : new int[]{0,2,1};
        if (dy <= dx && dy <= dz) return dx <= dz ? new int[]{1,0,2} : new int[]{1,2,0};
        return dx <= dy ? new int[]{2,0,1} : new int[]{2,1,0};
    }

    /**
     * Returns the first digit run with a positive value, skipping runs of zeros; "0 x 12" gives 12
     * and "007" gives 7. It returns -1 for null, for no positive run, or when a run exceeds
     * Integer.MAX_VALUE.
     */
    @Unique private static int parseFirstPositiveIntSafe(String s) {
        if (s == null) return -1;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                int j = i; long v = 0;
                while (j < n) {
                    char d = s.charAt(j);
                    if (d < '0' || d > '9') break;
                    v = v * 10 + (d - '0');
                    if (v > Integer.MAX_VALUE) return -1;
                    j++;
                }
                if (v > 0) return (int) v;
                i = j;
            }
        }
        return -1;
    }
}
