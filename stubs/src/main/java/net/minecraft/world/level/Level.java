// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));
    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public boolean f_46443_;
    protected ResourceKey<Level> dimension = f_46428_;
    protected long gameTime;
    protected long dayTime;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    private final ChunkSource chunkSource = new ChunkSource() {
    };
    private final GameRules gameRules = new GameRules();

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    public MinecraftServer m_7654_() {
        return null;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public ChunkSource m_7726_() {
        return chunkSource;
    }

    /**
     * Fixed at -64 and 320 for every dimension; Minecraft takes the range from the dimension type.
     */
    public int m_141937_() {
        return -64;
    }

    public int m_151558_() {
        return 320;
    }

    public LevelChunk m_6325_(int x, int z) {
        // Makes an empty chunk on first use, where Minecraft's chunk source loads or generates
        // terrain.
        return chunks.computeIfAbsent(((long) z << 32) | (x & 0xFFFFFFFFL), k -> new LevelChunk(this));
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public boolean m_46749_(BlockPos pos) {
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_();
    }

    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return m_46749_(pos) ? m_46745_(pos).m_8055_(pos) : Blocks.f_50016_.m_49966_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return m_46749_(pos) ? m_46745_(pos).m_7702_(pos) : null;
    }

    public void m_46747_(BlockPos pos) {
        if (m_46749_(pos)) m_46745_(pos).m_8114_(pos);
    }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return m_6933_(pos, state, flags, 512);
    }

    @Override
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!m_46749_(pos)) return false;
        BlockState old = m_46745_(pos).m_6978_(pos, state, (flags & 64) != 0);
        if (old == null) return false;
        BlockState now = m_8055_(pos);
        if (now == state) {
            if ((flags & 2) != 0) m_7260_(pos, old, state, flags);
            if ((flags & 1) != 0) m_6289_(pos, old.m_60734_());
            if ((flags & 16) == 0 && recursionLeft > 0) {
                int f = flags & -34;
                old.m_60762_(this, pos, f, recursionLeft - 1);
                state.m_60705_(this, pos, f, recursionLeft - 1);
                state.m_60762_(this, pos, f, recursionLeft - 1);
            }
            m_6550_(pos, old, now);
        }
        return true;
    }

    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        // Ignores dropBlock and always sets air; Minecraft returns false on air, drops loot when
        // asked and keeps any fluid.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        // Always air, where Minecraft leaves the position's fluid as its block.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (isMoving ? 64 : 0));
    }

    public void m_6289_(BlockPos pos, Block block) {
        // No Forge neighbour-notify event is posted first, so nothing can cancel these updates.
        for (Direction d : UPDATE_ORDER) {
            BlockPos np = pos.m_121945_(d);
            BlockState st = m_8055_(np);
            st.m_60734_().m_6861_(st, this, np, block, pos, false);
        }
    }

    public RegistryAccess m_9598_() {
        // Null here; Minecraft returns the level's registries.
        return null;
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void m_46717_(BlockPos pos, Block block) {
    }

    public void m_6550_(BlockPos pos, BlockState old, BlockState now) {
    }

    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    public int m_277185_(BlockPos pos, Direction dir) {
        // Only the block's own signal; Minecraft also counts direct power conducted through a
        // solid block.
        return m_8055_(pos).m_60746_(this, pos, dir);
    }

    public int m_277086_(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) best = Math.max(best, m_277185_(pos.m_121945_(d), d));
        return best;
    }

    public boolean m_276867_(BlockPos pos) {
        return m_277086_(pos) > 0;
    }

    public void m_46463_() {
        // Asks each EntityBlock for a ticker on every call, where Minecraft keeps tickers
        // registered as block entities load.
        for (LevelChunk chunk : List.copyOf(chunks.values())) {
            for (BlockEntity be : List.copyOf(chunk.m_62954_().values())) {
                BlockState st = chunk.m_8055_(be.m_58899_());
                if (be.m_58901_() || !be.m_58903_().m_155262_(st) || !(st.m_60734_() instanceof EntityBlock eb)) continue;
                @SuppressWarnings("unchecked")
                BlockEntityTicker<BlockEntity> t = eb.m_142354_(this, st, (BlockEntityType<BlockEntity>) be.m_58903_());
                if (t != null) t.m_155252_(this, be.m_58899_(), st, be);
            }
        }
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // Ignores the heightmap type and stops at the first non-air state, so leaves count for
        // every type.
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
        }
        return m_141937_();
    }

    @Override
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos) {
        // Reads the chunk at quarter coordinates, without the seeded offset of Minecraft's biome
        // manager.
        return m_46745_(pos).m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2);
    }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
    }

    public BlockHitResult m_45547_(ClipContext ctx) {
        // A ray whose ends are equal is still tested against its start block; Minecraft returns a
        // miss at once.
        Vec3 a = ctx.from, d = ctx.to.m_82546_(ctx.from);
        int x = (int) Math.floor(a.f_82479_), y = (int) Math.floor(a.f_82480_), z = (int) Math.floor(a.f_82481_);
        int sx = (int) Math.signum(d.f_82479_), sy = (int) Math.signum(d.f_82480_), sz = (int) Math.signum(d.f_82481_);
        double dx = sx == 0 ? Double.MAX_VALUE : sx / d.f_82479_, dy = sy == 0 ? Double.MAX_VALUE : sy / d.f_82480_, dz = sz == 0 ? Double.MAX_VALUE : sz / d.f_82481_;
        double tx = dx * (sx > 0 ? x + 1 - a.f_82479_ : a.f_82479_ - x), ty = dy * (sy > 0 ? y + 1 - a.f_82480_ : a.f_82480_ - y), tz = dz * (sz > 0 ? z + 1 - a.f_82481_ : a.f_82481_ - z);
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipShape(ctx.shape(m_8055_(pos), this, pos), pos, a, d);
            if (hit != null) return hit;
            if (tx <= ty && tx <= tz) {
                if (tx > 1) break;
                x += sx;
                tx += dx;
            } else if (ty <= tz) {
                if (ty > 1) break;
                y += sy;
                ty += dy;
            } else {
                if (tz > 1) break;
                z += sz;
                tz += dz;
            }
        }
        return BlockHitResult.m_82426_(ctx.to, nearest(ctx.from.m_82546_(ctx.to)), BlockPos.m_274561_(ctx.to.f_82479_, ctx.to.f_82480_, ctx.to.f_82481_));
    }

    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 a, Vec3 d) {
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        double[] o = {a.f_82479_ - pos.m_123341_(), a.f_82480_ - pos.m_123342_(), a.f_82481_ - pos.m_123343_()};
        double[] v = {d.f_82479_, d.f_82480_, d.f_82481_};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        for (AABB b : shape.m_83299_()) {
            double[] lo = {b.f_82288_, b.f_82289_, b.f_82290_}, hi = {b.f_82291_, b.f_82292_, b.f_82293_};
            double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
            Direction face = null;
            for (int i = 0; i < 3 && enter <= exit; i++) {
                if (v[i] == 0) {
                    if (o[i] < lo[i] || o[i] > hi[i]) exit = -1;
                    continue;
                }
                double t1 = (lo[i] - o[i]) / v[i], t2 = (hi[i] - o[i]) / v[i];
                if (Math.min(t1, t2) > enter) {
                    enter = Math.min(t1, t2);
                    face = faces[i][v[i] > 0 ? 0 : 1];
                }
                exit = Math.min(exit, Math.max(t1, t2));
            }
            if (enter > exit || exit < 0 || enter > 1) continue;
            boolean inside = enter < 0;
            double t = inside ? 0.001 : enter;
            if (t < bestT) {
                bestT = t;
                best = new BlockHitResult(a.m_82549_(d.m_82490_(t)), inside ? nearest(d).m_122424_() : face, pos.m_7949_(), inside);
            }
        }
        return best;
    }

    private static Direction nearest(Vec3 d) {
        Direction best = Direction.NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction dir : Direction.values()) {
            double dot = d.m_82526_(Vec3.m_82528_(dir.m_122436_()));
            if (dot > bestDot) {
                bestDot = dot;
                best = dir;
            }
        }
        return best;
    }

    public boolean m_45756_(Entity entity, AABB box) {
        // Checks block collision shapes only; Minecraft also counts entities that collide like
        // blocks and the world border.
        for (int x = (int) Math.floor(box.f_82288_); x < box.f_82291_; x++) {
            for (int y = (int) Math.floor(box.f_82289_); y < box.f_82292_; y++) {
                for (int z = (int) Math.floor(box.f_82290_); z < box.f_82293_; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB b : m_8055_(pos).m_60812_(this, pos).m_83299_()) {
                        if (b.f_82288_ + x < box.f_82291_ && b.f_82291_ + x > box.f_82288_ && b.f_82289_ + y < box.f_82292_
                                && b.f_82292_ + y > box.f_82289_ && b.f_82290_ + z < box.f_82293_ && b.f_82293_ + z > box.f_82290_) return false;
                    }
                }
            }
        }
        return true;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        entities.removeIf(Entity::m_213877_);
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            AABB b = e.m_20191_();
            // Spectators are included; Minecraft's form without a filter leaves them out.
            if (type.isInstance(e) && b.f_82288_ < box.f_82291_ && b.f_82291_ > box.f_82288_ && b.f_82289_ < box.f_82292_
                    && b.f_82292_ > box.f_82289_ && b.f_82290_ < box.f_82293_ && b.f_82293_ > box.f_82290_) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = m_45976_(type, box);
        out.removeIf(e -> !filter.test(e));
        return out;
    }

    // getEntities by a type test: nothing of the mod queries it, so it has nothing behind it.
    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        return new ArrayList<>();
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = m_45976_(Entity.class, box);
        out.removeIf(e -> e == except || !filter.test(e));
        return out;
    }

    @Override
    public List<Entity> m_45933_(Entity except, AABB box) {
        return m_6249_(except, box, e -> !e.m_5833_());
    }

    public int m_45517_(LightLayer layer, BlockPos pos) {
        // Always 0; Minecraft reads the light engine for the layer.
        return 0;
    }

    public boolean m_7967_(Entity entity) {
        // No Forge join event is posted, so nothing can cancel the add.
        entities.removeIf(Entity::m_213877_);
        for (Entity e : entities) if (e.m_20148_().equals(entity.m_20148_())) return false;
        entities.add(entity);
        if (entity instanceof Player p) players.add(p);
        return true;
    }

    public List<? extends Player> m_6907_() {
        players.removeIf(Entity::m_213877_);
        return players;
    }

    public Entity m_6815_(int id) {
        entities.removeIf(Entity::m_213877_);
        for (Entity e : entities) if (e.m_19879_() == id) return e;
        return null;
    }

    public Player m_46003_(UUID uuid) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    public Player m_45924_(double x, double y, double z, double maxDist, boolean creativeOnly) {
        Player best = null;
        double bestSq = maxDist < 0 ? Double.MAX_VALUE : maxDist * maxDist;
        // Ignores the boolean and counts spectators; Minecraft always skips spectators and, when
        // it is true, creative players too.
        for (Player p : m_6907_()) {
            double sq = p.m_20182_().m_82557_(new Vec3(x, y, z));
            if (sq < bestSq) {
                bestSq = sq;
                best = p;
            }
        }
        return best;
    }

    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Nothing is damaged or destroyed; Minecraft runs the explosion before returning it.
        return new Explosion();
    }

    public Explosion m_254877_(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return new Explosion();
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK
    }
}
