// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.impl.game.ships;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunkSection;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3i;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBi;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.bodies.properties.BodyTransform;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.ServerShipTransformProvider;
import org.valkyrienskies.core.api.ships.properties.ChunkClaim;
import org.valkyrienskies.core.api.ships.properties.IShipActiveChunksSet;
import org.valkyrienskies.core.api.ships.properties.ShipInertiaData;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.internal.ships.VsiServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public final class ShipData implements VsiServerShip, LoadedServerShip, ShipInertiaData {
    /**
     * Every non-air block weighs the same in this stub, unlike Valkyrien Skies, which takes each
     * block's mass from the information it keeps for that block state.
     */
    private static final double BLOCK_MASS = 100.0;
    private final long id;
    private final String dimension;
    private final ChunkClaim chunkClaim;
    private final WeakReference<Level> level;
    private final long centerChunk;
    private final Map<Class<?>, Object> attachments = new ConcurrentHashMap<>();
    private final Set<Long> activeChunks = ConcurrentHashMap.newKeySet();
    final Matrix3d momentOfInertia = new Matrix3d().zero();
    final PhysShipImpl physShip = new PhysShipImpl(this);
    private volatile String slug;
    private volatile ShipTransform transform;
    volatile ShipTransform prevTransform;
    private volatile AABBi shipAABB;
    private volatile boolean isStatic;
    private volatile double mass;
    private volatile ServerShipTransformProvider transformProvider;

    ShipData(long id, String dimension, Level level) {
        this.id = id;
        this.dimension = dimension;
        this.level = new WeakReference<>(level);
        this.chunkClaim = new ChunkClaim((int) (id % 2048), (int) (id / 2048));
        this.slug = "ship-" + id;
        Vector3i center = chunkClaim.getCenterBlockCoordinates(VSGameUtilsKt.getYRange(level), new Vector3i());
        this.centerChunk = chunkKey(center.x >> 4, center.z >> 4);
        Vector3d c = new Vector3d(center).add(0.5, 0.5, 0.5);
        this.transform = ShipTransformImpl.Companion.create(c, c, new Quaterniond(), new Vector3d(1, 1, 1));
        this.prevTransform = transform;
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    // Places the ship's frame so that its blocks (in the shipyard) map to shipyard position + offset in the world.
    public void setBlocks(Collection<BlockPos> shipBlocks, Vector3dc shipToWorldOffset, double scale) {
        for (BlockPos p : shipBlocks) activeChunks.add(chunkKey(p.m_123341_() >> 4, p.m_123343_() >> 4));
        refresh();
        Vector3dc com = transform.getPositionInShip();
        transform = ShipTransformImpl.Companion.create(new Vector3d(com).add(shipToWorldOffset), com, new Quaterniond(), new Vector3d(scale, scale, scale));
    }

    // Re-reads the ship's blocks from the level (the chunks holding blocks, spreading to neighbouring chunks of the claim):
    // AABB, mass, inertia and centre of mass; the frame keeps mapping the blocks to the same world place.
    synchronized void refresh() {
        Level lvl = level.get();
        if (lvl == null) return;
        int minY = lvl.m_141937_();
        Set<Long> seen = new HashSet<>(), found = new HashSet<>();
        ArrayDeque<Long> queue = new ArrayDeque<>(activeChunks);
        queue.add(centerChunk);
        Vector3d com = new Vector3d();
        AABBi box = null;
        List<int[]> blocks = new ArrayList<>();
        while (!queue.isEmpty()) {
            long k = queue.poll();
            int cx = (int) (k >> 32), cz = (int) k;
            if (!seen.add(k) || !chunkClaim.contains(cx, cz)) continue;
            LevelChunkSection[] sections = lvl.m_6325_(cx, cz).m_7103_();
            for (int si = 0; si < sections.length; si++) {
                if (sections[si] == null || sections[si].m_188008_()) continue;
                for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                    if (sections[si].m_62982_(x, y, z).m_60795_()) continue;
                    int bx = (cx << 4) + x, by = minY + (si << 4) + y, bz = (cz << 4) + z;
                    blocks.add(new int[] {bx, by, bz});
                    com.add(bx + 0.5, by + 0.5, bz + 0.5);
                    box = box == null ? new AABBi(bx, by, bz, bx, by, bz) : box.union(bx, by, bz);
                    found.add(k);
                }
            }
            if (found.contains(k)) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) queue.add(chunkKey(cx + dx, cz + dz));
        }
        activeChunks.retainAll(found);
        activeChunks.addAll(found);
        shipAABB = box;
        mass = blocks.size() * BLOCK_MASS;
        if (blocks.isEmpty()) {
            momentOfInertia.zero();
            return;
        }
        com.div(blocks.size());
        Matrix3d moi = new Matrix3d().zero();
        for (int[] b : blocks) {
            double rx = b[0] + 0.5 - com.x, ry = b[1] + 0.5 - com.y, rz = b[2] + 0.5 - com.z;
            moi.m00 += BLOCK_MASS * (ry * ry + rz * rz + 1.0 / 6);
            moi.m11 += BLOCK_MASS * (rx * rx + rz * rz + 1.0 / 6);
            moi.m22 += BLOCK_MASS * (rx * rx + ry * ry + 1.0 / 6);
            moi.m01 -= BLOCK_MASS * rx * ry;
            moi.m02 -= BLOCK_MASS * rx * rz;
            moi.m12 -= BLOCK_MASS * ry * rz;
        }
        moi.m10 = moi.m01;
        moi.m20 = moi.m02;
        moi.m21 = moi.m12;
        momentOfInertia.set(moi);
        ShipTransform t = transform;
        if (!com.equals(t.getPositionInShip(), 1e-9)) {
            Vector3d world = t.getShipToWorld().transformPosition(new Vector3d(com));
            transform = ShipTransformImpl.Companion.create(world, com, t.getShipToWorldRotation(), t.getShipToWorldScaling());
        }
    }

    public long getId() { return id; }
    public String getSlug() { return slug; }
    public void setSlug(String slug) { this.slug = slug; }
    public ShipTransform getTransform() { return transform; }
    public void unsafeSetTransform(BodyTransform t) { transform = (ShipTransform) t; }
    public AABBic getShipAABB() {
        refresh();
        return shipAABB;
    }
    public ChunkClaim getChunkClaim() { return chunkClaim; }
    public String getChunkClaimDimension() { return dimension; }
    public ShipInertiaData getInertiaData() { return this; }
    /**
     * Each call rescans the claim's chunks to recount mass and inertia in this stub, unlike
     * Valkyrien Skies, which updates them as each block is set.
     */
    public double getMass() {
        refresh();
        return mass;
    }

    double mass() { return mass; }
    public boolean isStatic() { return isStatic; }
    public void setStatic(boolean value) { isStatic = value; }
    public ServerShipTransformProvider getTransformProvider() { return transformProvider; }
    public void setTransformProvider(ServerShipTransformProvider provider) { transformProvider = provider; }
    public void setKinematicTarget(BodyTransform target) {}

    public AABBdc getWorldAABB() {
        AABBi b = (AABBi) getShipAABB();
        if (b == null) {
            Vector3dc p = transform.getPositionInWorld();
            return new AABBd(p, p);
        }
        return new AABBd(b.minX, b.minY, b.minZ, b.maxX + 1, b.maxY + 1, b.maxZ + 1).transform(transform.getShipToWorld());
    }

    public IShipActiveChunksSet getActiveChunksSet() {
        refresh();
        return (BiConsumer<Integer, Integer> action) -> {
            for (long c : activeChunks) action.accept((int) (c >> 32), (int) c);
        };
    }

    public <T> T getAttachment(Class<T> type) { return type.cast(attachments.get(type)); }

    public <T> void setAttachment(Class<T> type, T value) {
        if (value == null) attachments.remove(type);
        else attachments.put(type, value);
    }

    public <T> void setAttachment(T value) { attachments.put(value.getClass(), value); }
}
