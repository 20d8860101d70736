// Stand-in for VLib: only the members this mod calls.
package g_mungus.vlib.api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.LevelResource;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

public final class VLibGameUtils {
    public static final VLibGameUtils INSTANCE = new VLibGameUtils();
    private static final int MAX_BLOCKS = 262144;

    private VLibGameUtils() {}

    public CompletableFuture<Ship> assembleByConnectivity(ServerLevel level, BlockPos origin) {
        Set<BlockPos> found = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        if (!level.m_8055_(origin).m_60795_()) {
            found.add(origin);
            queue.add(origin);
        }
        while (!queue.isEmpty() && found.size() < MAX_BLOCKS) {
            BlockPos p = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos n = p.m_121945_(d);
                if (!found.contains(n) && !level.m_8055_(n).m_60795_()) {
                    found.add(n);
                    queue.add(n);
                }
            }
        }
        return CompletableFuture.completedFuture(found.isEmpty() ? null : ShipAssembler.assembleToShip(level, found, 1.0));
    }

    // Writes the ship's blocks (AABB grown by one) as a structure file under <world>/generated/<ns>/structures/<path>.nbt.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void saveShipToTemplate(String path, ServerLevel level, long shipId, boolean includeEntities, boolean overwrite) {
        ServerShip ship = ShipObjectServerWorld.of(level).getAllShips().getById(shipId);
        AABBic b = ship == null ? null : ship.getShipAABB();
        if (b == null) throw new IllegalArgumentException("No ship with blocks: " + shipId);
        ResourceLocation rl = ResourceLocation.m_135820_(path);
        File file = level.m_7654_().m_129843_(new LevelResource("generated")).resolve(rl.m_135827_()).resolve("structures").resolve(rl.m_135815_() + ".nbt").toFile();
        if (file.exists() && !overwrite) return;
        BlockPos min = new BlockPos(b.minX() - 1, b.minY() - 1, b.minZ() - 1);
        int[] size = {b.maxX() - b.minX() + 3, b.maxY() - b.minY() + 3, b.maxZ() - b.minZ() + 3};
        Map<BlockState, Integer> index = new HashMap<>();
        ListTag palette = new ListTag();
        ListTag blocks = new ListTag();
        for (BlockPos p : BlockPos.m_121940_(min, min.m_7918_(size[0] - 1, size[1] - 1, size[2] - 1))) {
            BlockState state = level.m_8055_(p);
            ResourceLocation name = state.m_60795_() ? null : BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            if (name == null) continue;
            Integer i = index.get(state);
            if (i == null) {
                index.put(state, i = palette.size());
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("Name", name.toString());
                CompoundTag props = new CompoundTag();
                for (Property prop : state.m_61147_()) {
                    Object v = state.m_61143_(prop);
                    props.m_128359_(prop.m_61708_(), v instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : v.toString());
                }
                entry.m_128365_("Properties", props);
                palette.add(entry);
            }
            CompoundTag block = new CompoundTag();
            block.m_128365_("pos", intList(p.m_123341_() - min.m_123341_(), p.m_123342_() - min.m_123342_(), p.m_123343_() - min.m_123343_()));
            block.m_128405_("state", i);
            BlockEntity be = level.m_7702_(p);
            if (be != null) block.m_128365_("nbt", be.m_187480_());
            blocks.add(block);
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("size", intList(size));
        root.m_128365_("palette", palette);
        root.m_128365_("blocks", blocks);
        root.m_128365_("entities", new ListTag());
        root.m_128405_("DataVersion", 3465);
        file.getParentFile().mkdirs();
        try {
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.m_128679_(v));
        return list;
    }
}
