/*
 * Before vertex buffers are built for a forced preview, removes from the target's render data
 * every block that already stands in the world. Each entry's local position is normalized with the
 * blueprint offset and added to the controller's anchor. The entry is then dropped when the world
 * block at that position is the same block as the entry's. Both the per-render-type block lists
 * and the liquid list are edited in place, so removed blocks never get vertices. A per-instance
 * flag limits this to one pass, which is reset at the end of cleanupStructureData.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.misator.heavybullet.portableblueprints.PBBlueprintDataUtil;
import com.misator.heavybullet.portableblueprints.PBPreviewController;
import com.misator.heavybullet.portableblueprints.PBReflectionCache;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Tuple;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.BlueprintsPreviewMethods$BlueprintPreviewData", remap = false)
public abstract class MixinBlueprintPreviewDataFilterBuffers {

    /**
     * Together with isDatiVertexPronti this flag gates filtering: the pass runs only while
     * datiVertexPronti is true and isDatiVertexPronti is still false.
     */
    @Shadow
    private boolean datiVertexPronti;

    @Shadow
    public boolean isDatiVertexPronti;

    @Shadow
    @Final
    private Map<RenderType, List<Tuple<BlockPos, BlockState>>> datiBlocchiRender;

    @Shadow
    @Final
    private List<Tuple<BlockPos, BlockState>> datiRenderLiquid;

    /**
     * Per-instance guard that keeps the lists from being filtered more than once between cleanups.
     */
    @Unique
    private boolean hb_filteredOnce = false;

    @Inject(
            method = "cleanupStructureData()V",
            at = @At("TAIL"),
            remap = false,
            require = 0
    )
    private void heavybullet_resetFilterFlag(CallbackInfo ci) {
        // Cleared after cleanup finishes, so the next data load for this instance can be filtered
        // again.
        this.hb_filteredOnce = false;
    }

    @Inject(
            method = "createVertexBuffers()V",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    private void heavybullet_filterAlreadyPlacedBeforeVbo(CallbackInfo ci) {
        // The checks run in order, and each early return leaves hb_filteredOnce false, so a later
        // createVertexBuffers call can still filter.
        if (this.hb_filteredOnce) return;
        if (!PBPreviewController.isForcedPreview()) return;
        if (!this.datiVertexPronti || this.isDatiVertexPronti) return;

        Minecraft mc = Minecraft.m_91087_();
        Level level = mc != null ? mc.f_91073_ : null;
        // World lookups need the client level; with none, nothing is filtered.
        if (level == null) return;

        BlockPos anchor = PBPreviewController.getAnchor();
        if (anchor == null) return;

        // Null when the visualize data or its offset cannot be read; it is passed to
        // normalizeLocal unchanged.
        BlockPos bdOffset = readBlueprintOffsetFromBpd(this);

        filterMap(level, anchor, bdOffset, this.datiBlocchiRender);
        filterList(level, anchor, bdOffset, this.datiRenderLiquid);

        // Set even when no entry was removed, so the lists are not rescanned until the next
        // cleanup.
        this.hb_filteredOnce = true;
    }

    /**
     * Walks each render type's list and removes matching entries through the iterator; the map
     * keeps all its keys, even when a list ends up empty.
     */
    @Unique
    private static void filterMap(
            Level level,
            BlockPos anchor,
            BlockPos bdOffset,
            Map<RenderType, List<Tuple<BlockPos, BlockState>>> map
    ) {
        if (map == null || map.isEmpty()) return;

        for (Map.Entry<RenderType, List<Tuple<BlockPos, BlockState>>> entry : map.entrySet()) {
            List<Tuple<BlockPos, BlockState>> list = entry.getValue();
            if (list == null || list.isEmpty()) continue;

            // Removal goes through Iterator.remove while walking, which avoids a
            // ConcurrentModificationException and requires each list to support removal.
            Iterator<Tuple<BlockPos, BlockState>> it = list.iterator();
            while (it.hasNext()) {
                Tuple<BlockPos, BlockState> t = it.next();
                if (t == null) continue;

                BlockPos localRaw = t.m_14418_();
                BlockState target = t.m_14419_();
                // Entries missing a position or a state are kept, since there is nothing to
                // compare.
                if (localRaw == null || target == null) continue;

                Vec3i localNorm = PBBlueprintDataUtil.normalizeLocal(
                        new Vec3i(localRaw.m_123341_(), localRaw.m_123342_(), localRaw.m_123343_()),
                        bdOffset
                );

                // For example, anchor (100, 64, -20) and normalized local (2, 0, 3) give world
                // position (102, 64, -17).
                BlockPos worldPos = new BlockPos(
                        anchor.m_123341_() + localNorm.m_123341_(),
                        anchor.m_123342_() + localNorm.m_123342_(),
                        anchor.m_123343_() + localNorm.m_123343_()
                );

                BlockState current = level.m_8055_(worldPos);
                // Only the blocks are compared, not whole states, so a placed block with different
                // properties, such as rotation, still counts as present and is removed from the
                // preview.
                if (current != null && current.m_60734_() == target.m_60734_()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Same per-entry test and in-place removal as filterMap, applied to a single list such as the
     * liquid data.
     */
    @Unique
    private static void filterList(
            Level level,
            BlockPos anchor,
            BlockPos bdOffset,
            List<Tuple<BlockPos, BlockState>> list
    ) {
        if (list == null || list.isEmpty()) return;

        Iterator<Tuple<BlockPos, BlockState>> it = list.iterator();
        while (it.hasNext()) {
            Tuple<BlockPos, BlockState> t = it.next();
            if (t == null) continue;

            BlockPos localRaw = t.m_14418_();
            BlockState target = t.m_14419_();
            if (localRaw == null || target == null) continue;

            Vec3i localNorm = PBBlueprintDataUtil.normalizeLocal(
                    new Vec3i(localRaw.m_123341_(), localRaw.m_123342_(), localRaw.m_123343_()),
                    bdOffset
            );

            BlockPos worldPos = new BlockPos(
                    anchor.m_123341_() + localNorm.m_123341_(),
                    anchor.m_123342_() + localNorm.m_123342_(),
                    anchor.m_123343_() + localNorm.m_123343_()
            );

            BlockState current = level.m_8055_(worldPos);
            if (current != null && current.m_60734_() == target.m_60734_()) {
                it.remove();
            }
        }
    }

    /**
     * Reads the blueprint offset through the reflection cache; null when the visualize data is
     * missing or any step throws.
     */
    @Unique
    private static BlockPos readBlueprintOffsetFromBpd(Object bpd) {
        try {
            Object vbd = PBReflectionCache.getBpdVisualizeBlueprintDatasOrNull(bpd);
            if (vbd == null) return null;
            return PBReflectionCache.getBlueprintOffset(vbd);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
