/*
 * Adapts Portable Blueprints' preview rendering so a preview anchored on a Valkyrien Skies ship is
 * drawn in that ship's frame, and lets PBPreviewController force a preview with its own blueprint
 * stack and no origin easing. Each ship-aware hook picks the anchor the same way: the controller's
 * anchor in forced preview, otherwise the blueprint origin read through PBReflectionCache, then
 * asks VSGameUtilsKt for the ship managing that block. If there is no level, anchor or ship, or
 * anything throws, the hook makes the original call with the original arguments. The border box
 * and selection area get a pose pushed that moves to the ship origin relative to the camera,
 * rotates to the ship's axes and adds the camera position back. The hooks share the shadowed
 * static originPos with the target class, and the selection-area hook overwrites it briefly.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misator.heavybullet.portableblueprints.PBPreviewController;
import com.misator.heavybullet.portableblueprints.PBReflectionCache;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nimble.portable_blueprints.robautile.Operazioni;
import nimble.portable_blueprints.robautile.RenderingGraphics;

import org.joml.Matrix4dc;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Adatta il rendering della preview di Portable Blueprints alle ship di VS2.
 *
 * 1) In preview forzata disattiviamo 'Operazioni.lerp(...)' e usiamo direttamente la posizione target.
 *
 * 2) L'origine passata a renderStructure viene convertita da coordinate ship a coordinate MONDO.
 *
 * 3) Il box di bordo (renderBorderBox) e l'area di selezione (renderingSelectMovingArea)
 *    vengono disegnati nel frame VS2 (cam-relative + transform ship->mondo applicato dalla PoseStack).
 *
 * 4) Sulle ship il frustum culling viene disattivato; in preview forzata lo stack blueprint viene sostituito.
 *
 * Tutte le injection con require=0: se cambia l'implementazione, NON crasha e può solo degradare.
 */
@Pseudo
@Mixin(targets = "nimble.portable_blueprints.Events.RenderBlueprintsPreview", remap = false)
public abstract class MixinRenderBlueprintsPreview {

    /**
     * The target class's preview origin; the hooks treat it as ship-local and apply the ship
     * transform to it, falling back to the anchor block when it is null.
     */
    @Shadow
    private static Vec3 originPos;

    @Shadow
    public static Direction DirezioneHitboxSelected;

    /**
     * Bound at runtime to the target's own private method, so calling it from the redirect below
     * runs the original selection-area drawing.
     */
    @Shadow
    private static void renderingSelectMovingArea(PoseStack poseStack) {
    }


    // -------------------------------------------------------------------------
    // Mantieni il rendering del blueprint in mano quando siamo in preview forzata.
    // -------------------------------------------------------------------------
    @ModifyVariable(
            method = "onRenderLevel(Lnet/minecraftforge/client/event/RenderLevelStageEvent;)V",
            at = @At(value = "STORE"),
            ordinal = 0,
            remap = false,
            require = 0
    )
    private static ItemStack heavybullet_overrideMainHandBlueprint(ItemStack original) {
        // Hooks the first ItemStack local stored in onRenderLevel; outside forced preview, or when
        // the controller holds no stack, the stored value passes through untouched.
        if (!PBPreviewController.isForcedPreview()) return original;
        if (!PBPreviewController.hasBlueprintStack()) return original;
        // From here on, onRenderLevel works with the controller's blueprint in place of whatever
        // it stored.
        return PBPreviewController.getBlueprintStackCopy();
    }

    // -------------------------------------------------------------------------
    // Portable Blueprints interpola l'origine preview con Operazioni.lerp(...).
    // In preview forzata lo disabilitiamo, restituendo direttamente il target.
    // -------------------------------------------------------------------------
    @Redirect(
            method = "onRenderLevel(Lnet/minecraftforge/client/event/RenderLevelStageEvent;)V",
            at = @At(value = "INVOKE", target = "Lnimble/portable_blueprints/robautile/Operazioni;lerp(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;D)Lnet/minecraft/world/phys/Vec3;", remap = false),
            remap = false,
            require = 0,
            expect = 0
    )
    private static Vec3 heavybullet_disableOriginLerp(Vec3 current, Vec3 target, double t) {
        // In forced preview the origin snaps to the target every frame instead of easing toward
        // it; otherwise the original lerp runs with unchanged arguments.
        if (PBPreviewController.isForcedPreview()) return target;
        return Operazioni.lerp(current, target, t);
    }

    // -------------------------------------------------------------------------
    // Converte 'originPos' (locale) in coordinate MONDO nel punto dove viene passato a renderStructure.
    // -------------------------------------------------------------------------
    @ModifyArg(
            method = "onRenderLevel(Lnet/minecraftforge/client/event/RenderLevelStageEvent;)V",
            at = @At(value = "INVOKE", target = "Lnimble/portable_blueprints/client/BlueprintsPreviewMethods$BlueprintPreviewData;renderStructure(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/phys/Vec3;Lorg/joml/Matrix4f;Lnet/minecraftforge/client/event/RenderLevelStageEvent$Stage;Lnet/minecraft/world/phys/Vec3;Z)V", remap = false),
            index = 4,
            remap = false,
            require = 0
    )
    private static Vec3 heavybullet_convertShipOriginToWorld(Vec3 pbOriginArg) {
        try {
            // Without a client level no ship lookup is possible, so the argument passes through.
            var mc = Minecraft.m_91087_();
            Level level = mc != null ? mc.f_91073_ : null;
            if (level == null) return pbOriginArg;

            // Forced preview anchors on the controller's block, a normal preview on the blueprint
            // origin; either may be null.
            BlockPos anchor = PBPreviewController.isForcedPreview() ? PBPreviewController.getAnchor() : getPBOriginPos();
            if (anchor == null) return pbOriginArg;

            // Only anchors inside a ship are converted; a preview in the plain world already has
            // world coordinates.
            Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchor);
            if (ship == null) return pbOriginArg;

            Matrix4dc m = ship.getTransform().getShipToWorld();
            // Point transform, translation included: if the matrix were only a shift of (-1000, 0,
            // 0), an origin of (1010, 64, 20) would become (10, 64, 20).
            Vector3d w = m.transformPosition(new Vector3d(pbOriginArg.f_82479_, pbOriginArg.f_82480_, pbOriginArg.f_82481_), new Vector3d());
            return new Vec3(w.x, w.y, w.z);
        } catch (Throwable ignored) {
            // Any failure in lookup or transform leaves the preview at the original argument
            // instead of breaking the frame.
            return pbOriginArg;
        }
    }

    // -------------------------------------------------------------------------
    // Box di bordo (renderBorderBox) in coordinate VS2:
    //     la PoseStack è in cam-relative rispetto al MONDO; applichiamo transform ship->mondo.
    // -------------------------------------------------------------------------
    @Redirect(
            method = "onRenderLevel(Lnet/minecraftforge/client/event/RenderLevelStageEvent;)V",
            at = @At(value = "INVOKE", target = "Lnimble/portable_blueprints/robautile/RenderingGraphics;renderBorderBox(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;FZ)V", remap = false),
            remap = false,
            require = 0,
            expect = 0
    )
    private static void hb_vs2_fixBorderBox(PoseStack poseStack, Matrix4f projection, Vec3 angolo1, Vec3 angolo2, Vec3 color, float alpha, boolean hasTexture) {
        // Every path draws the box once, either with the caller's corners or with ship-local
        // bounds around the preview origin.
        try {
            Minecraft mc = Minecraft.m_91087_();
            Level level = mc != null ? mc.f_91073_ : null;
            if (mc == null || level == null) {
                RenderingGraphics.renderBorderBox(poseStack, projection, angolo1, angolo2, color, alpha, hasTexture);
                return;
            }

            BlockPos anchor = PBPreviewController.isForcedPreview() ? PBPreviewController.getAnchor() : getPBOriginPos();
            if (anchor == null) {
                RenderingGraphics.renderBorderBox(poseStack, projection, angolo1, angolo2, color, alpha, hasTexture);
                return;
            }

            Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchor);
            if (ship == null) {
                RenderingGraphics.renderBorderBox(poseStack, projection, angolo1, angolo2, color, alpha, hasTexture);
                return;
            }

            // The shadowed origin is the ship-local point the box hangs from; without it the
            // anchor block's corner is used.
            Vec3 originLocal = getCurrentOriginLocal();
            if (originLocal == null) {
                originLocal = new Vec3(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_());
            }

            // World-space camera position, needed to move between camera-relative and world
            // coordinates on the pose.
            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
            Matrix4dc shipToWorld = ship.getTransform().getShipToWorld();
            Vector3d worldOrigin = shipToWorld.transformPosition(new Vector3d(originLocal.f_82479_, originLocal.f_82480_, originLocal.f_82481_), new Vector3d());
            // Copied into a float quaternion because the pose stack rotates with float
            // quaternions.
            Quaternionf shipRot = new Quaternionf(ship.getTransform().getShipToWorldRotation());

            // Size is read by reflection; without it the ship-local bounds can't be built, so the
            // caller's corners are drawn.
            Vec3i size = getCurrentPreviewSize();
            if (size == null) {
                RenderingGraphics.renderBorderBox(poseStack, projection, angolo1, angolo2, color, alpha, hasTexture);
                return;
            }

            // bounds locali del blueprint, relativi all'origine della preview
            int lx = Math.max(0, size.m_123341_() - 1);
            int ly = Math.max(0, size.m_123342_() - 1);
            int lz = Math.max(0, size.m_123343_() - 1);
            // Corners are inclusive block offsets from the origin: a size of (3, 2, 4) gives
            // localMax (2, 1, 3), and a zero-size axis clamps to 0 rather than -1. The caller's
            // angolo1 and angolo2 are not used on this path.
            Vec3 localMin = new Vec3(0.0, 0.0, 0.0);
            Vec3 localMax = new Vec3(lx, ly, lz);

            // Pushed here and popped after drawing, so later draws in onRenderLevel see the stack
            // as it was.
            poseStack.m_85836_();
            // Undo the camera, move to the ship origin in world space, rotate to ship axes, then
            // translate by the camera along those rotated axes; localMin and localMax are then
            // drawn as offsets along the ship's orientation.
            poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
            poseStack.m_85837_(worldOrigin.x, worldOrigin.y, worldOrigin.z);
            poseStack.m_252781_(shipRot);
            poseStack.m_85837_(cam.f_82479_, cam.f_82480_, cam.f_82481_);

            RenderingGraphics.renderBorderBox(poseStack, projection, localMin, localMax, color, alpha, hasTexture);

            poseStack.m_85849_();
        } catch (Throwable t) {
            // Any failure draws the box with the caller's original corners.
            RenderingGraphics.renderBorderBox(poseStack, projection, angolo1, angolo2, color, alpha, hasTexture);
        }
    }

    // -------------------------------------------------------------------------
    // Disattiva il frustum culling quando l'ancora è su una ship: evita che la preview venga droppata.
    // -------------------------------------------------------------------------
    @Redirect(
            method = "onRenderLevel(Lnet/minecraftforge/client/event/RenderLevelStageEvent;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/culling/Frustum;m_113029_(Lnet/minecraft/world/phys/AABB;)Z", remap = false),
            remap = false,
            require = 0,
            expect = 0
    )
    private static boolean hb_vs2_disableFrustumOnShip(Frustum frustum, AABB box) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // Without a client level the real frustum test decides as usual.
            if (mc == null || mc.f_91073_ == null) return frustum.m_113029_(box);
            BlockPos anchor = PBPreviewController.isForcedPreview() ? PBPreviewController.getAnchor() : getPBOriginPos();
            if (anchor == null) return frustum.m_113029_(box);
            Ship ship = VSGameUtilsKt.getShipManagingPos(mc.f_91073_, anchor);
            // With the anchor on a ship every box counts as visible, so the preview is never
            // culled; lookup errors fall through to the real test below.
            if (ship != null) return true;
        } catch (Throwable ignored) {}
        return frustum.m_113029_(box);
    }

    // -------------------------------------------------------------------------
    // Area di selezione (renderingSelectMovingArea): trasforma nel frame ship->world
    //     usando transform della ship e camera-relative.
    // -------------------------------------------------------------------------
    @Redirect(
            method = "onRenderLevel(Lnet/minecraftforge/client/event/RenderLevelStageEvent;)V",
            at = @At(value = "INVOKE", target = "Lnimble/portable_blueprints/Events/RenderBlueprintsPreview;renderingSelectMovingArea(Lcom/mojang/blaze3d/vertex/PoseStack;)V", remap = false),
            remap = false,
            require = 0,
            expect = 0
    )
    private static void hb_vs2_selectionArea(PoseStack poseStack) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            Level level = mc != null ? mc.f_91073_ : null;
            if (mc == null || level == null) {
                renderingSelectMovingArea(poseStack);
                return;
            }

            // Same anchor choice as the other hooks, so all parts of the preview follow the same
            // ship.
            BlockPos anchor = PBPreviewController.isForcedPreview() ? PBPreviewController.getAnchor() : getPBOriginPos();
            if (anchor == null) {
                renderingSelectMovingArea(poseStack);
                return;
            }

            Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchor);
            if (ship == null) {
                renderingSelectMovingArea(poseStack);
                return;
            }

            // Se abbiamo originPos (locale in ship/local), la trasformiamo in MONDO e poi cam-relative.
            Vec3 originLocal = getCurrentOriginLocal();
            // The shadowed origin is ship-local; without it the anchor block's corner stands in.
            if (originLocal == null) {
                originLocal = new Vec3(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_());
            }

            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();

            Matrix4dc shipToWorld = ship.getTransform().getShipToWorld();
            // Ship origin in world space; the pose is moved there below instead of letting the
            // area use originPos.
            Vector3d worldOrigin = shipToWorld.transformPosition(new Vector3d(originLocal.f_82479_, originLocal.f_82480_, originLocal.f_82481_), new Vector3d());
            Quaternionf shipRot = new Quaternionf(ship.getTransform().getShipToWorldRotation());

            // L'area viene disegnata relativa a un'origine nulla; la posizione la dà la PoseStack.
            Vec3 backupOrigin = originPos;
            // The finally restores the target's origin even when drawing throws, so it is not left
            // at zero for later frames or other hooks.
            try {
                // With a zero origin the area is drawn around the pose position, which carries the
                // ship placement.
                originPos = new Vec3(0,0,0);
                poseStack.m_85836_();

                // 1) porta in coordinate camera-relative (world)
                poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

                // 2) porta nel frame della ship: origine in MONDO + rotazione ship->mondo
                poseStack.m_85837_(worldOrigin.x, worldOrigin.y, worldOrigin.z);
                // Rotating after moving to the origin turns the area about the ship origin, not
                // about the camera or world zero.
                poseStack.m_252781_(shipRot);

                // 3) torna al frame camera-relative
                poseStack.m_85837_(cam.f_82479_, cam.f_82480_, cam.f_82481_);

                // Draws through the original method with the ship pose on top; the pop right after
                // keeps the stack balanced for the caller.
                renderingSelectMovingArea(poseStack);
                poseStack.m_85849_();
            } finally {
                originPos = backupOrigin;
            }
        } catch (Throwable t) {
            // Any failure draws the area the original way, with originPos already restored by the
            // finally.
            renderingSelectMovingArea(poseStack);
        }
    }

    /**
     * Anchor for a normal preview; null when PBReflectionCache has no blueprint origin.
     */
    private static BlockPos getPBOriginPos() {
        return PBReflectionCache.getVisualizeBlueprintOriginPosOrNull();
    }

    /**
     * Returns the shadowed origin as is, null when the target has none stored.
     */
    private static Vec3 getCurrentOriginLocal() {
        try {
            return originPos;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Looks up the lunghezza field on the preview data from PBReflectionCache on every call; a
     * missing object or field, an access error or a value that is not a Vec3i all return null, and
     * the border box then falls back.
     */
    private static Vec3i getCurrentPreviewSize() {
        try {
            Object bpd = PBReflectionCache.getRenderBlueprintsPreviewBpdOrNull();
            if (bpd == null) return null;
            Field fLen = bpd.getClass().getDeclaredField("lunghezza");
            fLen.setAccessible(true);
            Object v = fLen.get(bpd);
            return (v instanceof Vec3i vi) ? vi : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
