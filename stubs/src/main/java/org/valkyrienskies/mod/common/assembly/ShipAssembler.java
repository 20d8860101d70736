// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.mod.common.assembly;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.impl.game.ships.ShipData;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;

public final class ShipAssembler {
    public static final ShipAssembler INSTANCE = new ShipAssembler();

    private ShipAssembler() {}

    public static ServerShip assembleToShip(ServerLevel level, Set<BlockPos> blocks, double scale) {
        if (blocks.isEmpty()) return null;
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (BlockPos p : blocks) {
            int[] c = {p.m_123341_(), p.m_123342_(), p.m_123343_()};
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], c[i]);
                max[i] = Math.max(max[i], c[i]);
            }
        }
        ShipObjectServerWorld world = ShipObjectServerWorld.of(level);
        ShipData ship = world.newShip();
        Vector3i center = world.shipyardCenter(ship);
        int[] c = {center.x, center.y, center.z};
        int[] offset = new int[3];
        for (int i = 0; i < 3; i++) offset[i] = (int) Math.ceil(c[i] - (max[i] - min[i] + 1) / 2.0) - min[i];
        List<BlockPos> moved = moveBlocks(level, blocks, offset[0], offset[1], offset[2]);
        ship.setBlocks(moved, new Vector3d(-offset[0], -offset[1], -offset[2]), scale);
        return ship;
    }

    private static List<BlockPos> moveBlocks(ServerLevel level, Iterable<BlockPos> blocks, int dx, int dy, int dz) {
        List<BlockPos> from = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        List<CompoundTag> tags = new ArrayList<>();
        for (BlockPos p : blocks) {
            BlockEntity be = level.m_7702_(p);
            from.add(p);
            states.add(level.m_8055_(p));
            tags.add(be == null ? null : be.m_187480_());
            if (be != null) level.m_46747_(p);
        }
        BlockState air = Blocks.f_50016_.m_49966_();
        for (BlockPos p : from) level.m_7731_(p, air, 2);
        List<BlockPos> to = new ArrayList<>();
        for (int i = 0; i < from.size(); i++) {
            BlockPos q = from.get(i).m_7918_(dx, dy, dz);
            to.add(q);
            level.m_7731_(q, states.get(i), 2);
            CompoundTag tag = tags.get(i);
            BlockEntity be = tag == null ? null : level.m_7702_(q);
            if (be != null) {
                tag.m_128405_("x", q.m_123341_());
                tag.m_128405_("y", q.m_123342_());
                tag.m_128405_("z", q.m_123343_());
                be.m_142466_(tag);
            }
        }
        return to;
    }
}
