/*
 * Keeps Portable Blueprints' scanner box attached to a Valkyrien Skies ship when its corners lie
 * beyond ten million blocks on x or z. At render HEAD it finds the ship holding the corners,
 * rebases minAngolo and maxAngolo on the smaller corner, and stores the originals plus that
 * origin's world position and the ship rotation in per-instance fields, setting hb_active. The
 * redirected VertexBuffer draw then translates and rotates a copy of the model-view matrix with
 * those fields. At RETURN the original bounds are put back and all state cleared, so the rebasing
 * lasts one render call. For ordinary corners, no ship, or an error, nothing changes and the draw
 * runs as usual.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4dc;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.primitives.AABBic;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Animazione scanner su VS2.
 * Problema: RenderScannerAnimation usa bounds (angolo1/angolo2 e minAngolo/maxAngolo)
 * che per le structure su VS2 possono essere enormi (coordinate shipyard). Risultato: la scatola
 * finisce lontanissima.
 *
 * Soluzione (solo se le coordinate sono "estreme", cioè nello shipyard VS2): ricalcolo locale e renderizzo
 * dentro il frame ship, così la box resta attaccata alla ship.
 */
@Pseudo
@Mixin(targets = "nimble.portable_blueprints.Events.RenderScannerAnimation$AnimazioneScanningDatas", remap = false)
public abstract class MixinRenderScannerAnimation {

    @Shadow @Final
    private BlockPos angolo1;

    @Shadow @Final
    private BlockPos angolo2;

    /**
     * Mutable lets the hooks reassign these final bounds for the length of one render call.
     */
    @Shadow @Final @Mutable
    private Vec3 minAngolo;

    @Shadow @Final @Mutable
    private Vec3 maxAngolo;

    // stato di override; niente cache esterna, solo campi dell'istanza
    @Unique private boolean hb_active = false;
    /**
     * Original bounds kept for the restore at RETURN.
     */
    @Unique private Vec3 hb_origMin = null;
    @Unique private Vec3 hb_origMax = null;
    /**
     * World-space origin and ship rotation, read by the redirected draw only while hb_active is
     * set.
     */
    @Unique private Vector3d hb_worldOrigin = null;
    @Unique private Quaternionf hb_shipRot = null;

    @Inject(
            method = "render(Lnet/minecraftforge/client/event/RenderLevelStageEvent;)V",
            at = @At("HEAD"),
            remap = false
    )
    private void heavybullet_prepareLocalCoords(RenderLevelStageEvent event, CallbackInfo ci) {
        // Reset first, so values from an earlier call can't transform this call's draw when no
        // ship is found.
        hb_active = false;
        hb_origMin = null;
        hb_origMax = null;
        hb_worldOrigin = null;
        hb_shipRot = null;

        try {
            Minecraft mc = Minecraft.m_91087_();
            Level level = mc != null ? mc.f_91073_ : null;
            if (level == null || angolo1 == null || angolo2 == null || minAngolo == null || maxAngolo == null) return;

            // Only far-out corners trigger the rebasing; corners of ordinary world structures are
            // drawn untouched.
            boolean ext = isExtreme(angolo1) || isExtreme(angolo2);
            if (!ext) return;

            BlockPos minBP = new BlockPos(
                    Math.min(angolo1.m_123341_(), angolo2.m_123341_()),
                    Math.min(angolo1.m_123342_(), angolo2.m_123342_()),
                    Math.min(angolo1.m_123343_(), angolo2.m_123343_())
            );

            // The ship is looked up at the minimum corner; a corner pair outside any ship leaves
            // everything unchanged.
            Ship ship = VSGameUtilsKt.getShipManagingPos(level, minBP);
            if (ship == null) return;

            AABBic shipAABB = ship.getShipAABB();
            if (shipAABB == null) return;

            // Each axis resolves to the smaller corner coordinate: minX 1000 with corners at x
            // 1005 and 1002 gives offsets 5 and 2, so originX is 1002; the floor casts keep the
            // int values unchanged.
            int originX = shipAABB.minX() + Math.min((int) Math.floor(angolo1.m_123341_() - shipAABB.minX()), (int) Math.floor(angolo2.m_123341_() - shipAABB.minX()));
            int originY = shipAABB.minY() + Math.min((int) Math.floor(angolo1.m_123342_() - shipAABB.minY()), (int) Math.floor(angolo2.m_123342_() - shipAABB.minY()));
            int originZ = shipAABB.minZ() + Math.min((int) Math.floor(angolo1.m_123343_() - shipAABB.minZ()), (int) Math.floor(angolo2.m_123343_() - shipAABB.minZ()));

            // Bounds become offsets from the origin: a minAngolo x of 1002.0 with originX 1002
            // becomes 0.0.
            Vec3 newMin = new Vec3(minAngolo.f_82479_ - originX, minAngolo.f_82480_ - originY, minAngolo.f_82481_ - originZ);
            Vec3 newMax = new Vec3(maxAngolo.f_82479_ - originX, maxAngolo.f_82480_ - originY, maxAngolo.f_82481_ - originZ);

            hb_origMin = minAngolo;
            hb_origMax = maxAngolo;
            minAngolo = newMin;
            maxAngolo = newMax;

            Matrix4dc shipToWorld = ship.getTransform().getShipToWorld();
            // The rebased origin in world space, where the redirected draw places the local box.
            hb_worldOrigin = shipToWorld.transformPosition(new Vector3d(originX, originY, originZ), new Vector3d());
            hb_shipRot = new Quaternionf(ship.getTransform().getShipToWorldRotation());

            hb_active = true;

        } catch (Throwable ignored) {}
    }

    @Inject(
            method = "render(Lnet/minecraftforge/client/event/RenderLevelStageEvent;)V",
            at = @At("RETURN"),
            remap = false
    )
    private void heavybullet_restoreOriginal(RenderLevelStageEvent event, CallbackInfo ci) {
        try {
            if (hb_active) {
                // Restores only when HEAD swapped the bounds, so untouched calls keep their own
                // values.
                if (hb_origMin != null) minAngolo = hb_origMin;
                if (hb_origMax != null) maxAngolo = hb_origMax;
            }
        } catch (Throwable ignored) {}

        hb_active = false;
        hb_origMin = null;
        hb_origMax = null;
        hb_worldOrigin = null;
        hb_shipRot = null;
    }

    @Redirect(
            method = "render(Lnet/minecraftforge/client/event/RenderLevelStageEvent;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/VertexBuffer;m_253207_(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lnet/minecraft/client/renderer/ShaderInstance;)V",
                    remap = false
            ),
            remap = false
    )
    private void heavybullet_applyTransform(VertexBuffer self, Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        // Every field and argument must be present; otherwise the draw goes through unchanged.
        if (hb_active && hb_worldOrigin != null && hb_shipRot != null && self != null && modelView != null && projection != null && shader != null) {
            Matrix4f mv = new Matrix4f(modelView);
            // Translate then rotate on a copy: local vertices turn about the rebased origin and
            // land at its world position, and the caller's matrix is left as it was.
            mv.translate((float) hb_worldOrigin.x, (float) hb_worldOrigin.y, (float) hb_worldOrigin.z);
            mv.rotate(hb_shipRot);
            self.m_253207_(mv, projection, shader);
        } else {
            self.m_253207_(modelView, projection, shader);
        }
    }

    @Unique
    private static boolean isExtreme(BlockPos pos) {
        if (pos == null) return false;
        // The y axis is not checked, and exactly 10,000,000 does not count as extreme.
        return Math.abs(pos.m_123341_()) > 10_000_000 || Math.abs(pos.m_123343_()) > 10_000_000;
    }
}
