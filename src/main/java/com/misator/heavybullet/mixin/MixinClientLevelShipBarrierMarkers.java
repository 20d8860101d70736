/*
 * Spawns barrier marker particles for barrier and timed barrier blocks on nearby ships after each
 * call of the hooked ClientLevel method. It runs only in creative mode and only when some stack
 * from m_6167_() is a barrier or timed barrier item. A 32-unit box around the player is mapped
 * into each intersecting ship's local space and clipped to that ship's voxel bounds grown by one
 * block. That region is then sampled at random positions, and each barrier found is shown at its
 * block centre transformed back to world space.
 */
package com.misator.heavybullet.mixin;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBi;
import org.joml.primitives.AABBic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.util.AABBdUtilKt;
import org.valkyrienskies.core.util.VectorConversionsKt;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

@Mixin(ClientLevel.class)
public abstract class MixinClientLevelShipBarrierMarkers {

    /**
     * One random source per ClientLevel instance, shared by the sample count and the picked
     * coordinates.
     */
    @Unique
    private final RandomSource hb$rand = RandomSource.m_216327_();

    @Inject(
        method = "m_104784_",
        at = @At("TAIL"),
        remap = true
    )
    private void heavybullet_spawnBarrierMarkersOnShips(
        int posX, int posY, int posZ,
        CallbackInfo ci
    ) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91072_ == null) return;

        // Creative-only feature
        if (mc.f_91072_.m_105295_() != GameType.CREATIVE) return;

        Player player = mc.f_91074_;

        // Any hand or armor slot holding a marker item counts.
        boolean holdingMarkerItem = false;

        for (ItemStack st : player.m_6167_()) {
            if (st == null || st.m_41619_()) continue;
            if (hb_isMarkerItem(st.m_41720_())) {
                holdingMarkerItem = true;
                break;
            }
        }
        if (!holdingMarkerItem) return;

        ClientLevel level = (ClientLevel) (Object) this;

        Vec3 p = player.m_20182_();
        // This is a zero-size box at the player's position; expanding it by the radius gives a
        // cube 64 units on each side.
        AABBdc playerCenter = new AABBd(p.f_82479_, p.f_82480_, p.f_82481_, p.f_82479_, p.f_82480_, p.f_82481_);

        // Search radius around the player, in world units
        double radius = 32.0;
        AABBdc queryWorld = AABBdUtilKt.expand(new AABBd(playerCenter), radius);

        Iterable<Ship> ships = VSGameUtilsKt.getShipsIntersecting(level, queryWorld);

        for (Ship ship : ships) {
            if (ship == null) continue;

            AABBic shipVoxelAABB = ship.getShipAABB(); // can be null
            if (shipVoxelAABB == null) continue;

            AABBd tmp0 = new AABBd();
            AABBi tmp1 = new AABBi();
            // Maps the world query box into ship-local coordinates and converts it to an integer
            // block box, so it can be intersected with the ship's voxel bounds.
            AABBic localRegion = VectorConversionsKt.toAABBi(
                queryWorld.transform(ship.getTransform().getWorldToShip(), tmp0),
                tmp1
            );

            AABBi tmp2 = new AABBi();
            // The ship bounds grow by one block on each side before clipping. An invalid result
            // means the query box misses this ship, so it is skipped.
            AABBic intersection = VectorConversionsKt.expand(shipVoxelAABB, 1, tmp2)
                .intersection(localRegion);

            if (!intersection.isValid()) continue;

            hb_spawnMarkersInShipRegion(level, ship, intersection);
        }
    }

    @Unique
    private void hb_spawnMarkersInShipRegion(ClientLevel level, Ship ship, AABBic region) {
        final double regionProb = 0.0203857421875;

        int volume =
            (region.maxX() - region.minX() + 1) *
            (region.maxY() - region.minY() + 1) *
            (region.maxZ() - region.minZ() + 1);

        // The expected sample count is volume times regionProb, and its fractional part becomes
        // the chance of one extra sample. Example: a 10x10x10 region gives 1000 * 0.0203857421875
        // = 20.386, so 20 samples, or 21 with probability about 0.386. There is never fewer than
        // 1.
        double blocksToTickD = volume * regionProb;
        int blocksToCheck = (int) Math.floor(blocksToTickD);
        if (hb$rand.m_188500_() < (blocksToTickD - blocksToCheck)) blocksToCheck++;
        blocksToCheck = Math.max(1, blocksToCheck);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int i = 0; i < blocksToCheck; i++) {
            // Each coordinate is the minimum plus a draw bounded by the inclusive width, max - min
            // + 1.
            int x = region.minX() + hb$rand.m_188503_(region.maxX() - region.minX() + 1);
            int y = region.minY() + hb$rand.m_188503_(region.maxY() - region.minY() + 1);
            int z = region.minZ() + hb$rand.m_188503_(region.maxZ() - region.minZ() + 1);

            pos.m_122178_(x, y, z);

            if (level.m_151570_(pos)) continue;

            BlockState st;
            // The block is read from the chunk at coordinates derived from x and z; any failure in
            // that lookup drops only this sample.
            try {
                int cx = SectionPos.m_123171_(x);
                int cz = SectionPos.m_123171_(z);
                st = level.m_6325_(cx, cz).m_8055_(pos);
            } catch (Throwable ignored) {
                continue;
            }

            if (!hb_isBarrierOrTimedBarrier(st)) continue;

            // pos is ship-local, so the particle position must go through the ship transform; a
            // null result skips the sample.
            Vec3 world = hb_shipLocalBlockCenterToWorld(ship, pos);
            if (world == null) continue;

            BlockState influence = Blocks.f_50375_.m_49966_();
            level.m_7106_(
                new BlockParticleOption(ParticleTypes.f_194652_, influence),
                world.f_82479_,
                world.f_82480_,
                world.f_82481_,
                0.0, 0.0, 0.0
            );
        }
    }

    @Unique
    private static Vec3 hb_shipLocalBlockCenterToWorld(Ship ship, BlockPos posLocal) {
        // Returns the world position of the block centre, or null on null input or if the
        // transform throws.
        if (ship == null || posLocal == null) return null;
        try {
            Vector3d local = new Vector3d(posLocal.m_123341_() + 0.5, posLocal.m_123342_() + 0.5, posLocal.m_123343_() + 0.5);
            Vector3d world = ship.getTransform().getShipToWorld().transformPosition(local, new Vector3d());
            return new Vec3(world.x, world.y, world.z);
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Unique
    private static boolean hb_isBarrierOrTimedBarrier(BlockState st) {
        // A null state is not a barrier, and an unresolved timed barrier entry also counts as not
        // a barrier.
        if (st == null) return false;
        if (st.m_60734_() == Blocks.f_50375_) return true;
        try {
            return st.m_60734_() == ModBlocks.TIMED_BARRIER.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Unique
    private static boolean hb_isMarkerItem(Item it) {
        if (it == null) return false;
        if (it == Items.f_42127_) return true;
        try {
            return it == ModItems.TIMED_BARRIER.get();
        } catch (Throwable ignored) {}
        return false;
    }
}
