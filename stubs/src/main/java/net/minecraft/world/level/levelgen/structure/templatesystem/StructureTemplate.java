// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class StructureTemplate {
    private final List<BlockInfo> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    public Vec3i m_163801_() {
        return size;
    }

    /**
     * Rotates about the origin only; the settings' mirror and rotation pivot are ignored here,
     * while the game applies both.
     */
    public static BlockPos m_74563_(StructurePlaceSettings settings, BlockPos pos) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        return switch (settings.rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
            default -> pos;
        };
    }

    /**
     * The pivot, random source and mirror go unused, and each state is placed unrotated; the game
     * rotates and mirrors each state, runs processors and places entities too.
     */
    public boolean m_230328_(LevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (BlockInfo b : blocks) {
            BlockPos p = m_74563_(settings, b.pos).m_121955_(offset);
            level.m_6933_(p, b.state, flags, 512);
            BlockEntity be = b.nbt == null ? null : level.m_7702_(p);
            if (be != null) {
                CompoundTag t = b.nbt.m_6426_();
                t.m_128405_("x", p.m_123341_());
                t.m_128405_("y", p.m_123342_());
                t.m_128405_("z", p.m_123343_());
                be.m_142466_(t);
            }
        }
        return true;
    }

    /**
     * Entities and any extra palettes in the tag are not read here, unlike the game.
     */
    void load(CompoundTag tag) {
        ListTag s = tag.m_128437_("size", 3);
        size = new Vec3i(s.m_128763_(0), s.m_128763_(1), s.m_128763_(2));
        List<BlockState> palette = new ArrayList<>();
        ListTag p = tag.m_128437_("palette", 10);
        for (int i = 0; i < p.size(); i++) palette.add(readState(p.m_128728_(i)));
        ListTag bl = tag.m_128437_("blocks", 10);
        for (int i = 0; i < bl.size(); i++) {
            CompoundTag b = bl.m_128728_(i);
            ListTag pos = b.m_128437_("pos", 3);
            blocks.add(new BlockInfo(new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)), palette.get(b.m_128451_("state")),
                    b.m_128441_("nbt") ? b.m_128469_("nbt") : null));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState readState(CompoundTag tag) {
        ResourceKey<Block> key = ResourceKey.m_135785_(Registries.f_256747_, new ResourceLocation(tag.m_128461_("Name")));
        BlockState state;
        try {
            state = BuiltInRegistries.f_256975_.m_246971_(key).m_203334_().m_49966_();
        } catch (RuntimeException e) {
            return Blocks.f_50016_.m_49966_();
        }
        CompoundTag props = tag.m_128469_("Properties");
        for (Property prop : state.m_61147_()) {
            String want = props.m_128461_(prop.m_61708_());
            for (Object v : prop.m_6908_()) {
                String name = v instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : v.toString();
                if (name.equals(want)) state = state.m_61124_(prop, (Comparable) v);
            }
        }
        return state;
    }

    private record BlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
