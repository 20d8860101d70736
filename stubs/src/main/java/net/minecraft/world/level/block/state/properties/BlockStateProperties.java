// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final DirectionProperty f_61374_ = DirectionProperty.m_61549_("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    /**
     * BedPart has one constant here, where Minecraft's also has FOOT.
     */
    public static final EnumProperty<BedPart> f_61391_ = new EnumProperty<>("part", List.of(BedPart.values()));
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = new EnumProperty<>("half", List.of(DoubleBlockHalf.values()));
    public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered");
}
