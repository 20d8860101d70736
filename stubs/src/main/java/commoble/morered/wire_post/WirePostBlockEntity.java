// Stand-in for More Red: only the members this mod calls.
package commoble.morered.wire_post;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WirePostBlockEntity extends BlockEntity {
    private final Set<BlockPos> remoteConnections = new HashSet<>();

    public WirePostBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean hasRemoteConnection(BlockPos otherPos) {
        return remoteConnections.contains(otherPos);
    }

    public static void addConnection(Level level, WirePostBlockEntity postA, WirePostBlockEntity postB) {
        postA.remoteConnections.add(postB.m_58899_());
        postB.remoteConnections.add(postA.m_58899_());
        postA.m_6596_();
        postB.m_6596_();
    }

    public static void removeConnection(Level level, BlockPos posA, BlockPos posB) {
        if (level.m_7702_(posA) instanceof WirePostBlockEntity postA) {
            postA.remoteConnections.remove(posB);
            postA.m_6596_();
        }
        if (level.m_7702_(posB) instanceof WirePostBlockEntity postB) {
            postB.remoteConnections.remove(posA);
            postB.m_6596_();
        }
    }
}
