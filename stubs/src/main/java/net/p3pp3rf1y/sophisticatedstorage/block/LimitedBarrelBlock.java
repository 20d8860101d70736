// Stand-in for Sophisticated Storage: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedstorage.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import org.joml.Quaternionf;

public class LimitedBarrelBlock {
    public static final DirectionProperty HORIZONTAL_FACING = BlockStateProperties.f_61374_;
    private final int numberOfInventorySlots;

    public LimitedBarrelBlock(int numberOfInventorySlots) {
        this.numberOfInventorySlots = numberOfInventorySlots;
    }

    public int getNumberOfInventorySlots() {
        return numberOfInventorySlots;
    }

    /**
     * Always gives NO here, whatever the block state holds, while the real block reads the
     * vertical facing from its state.
     */
    public VerticalFacing getVerticalFacing(BlockState state) {
        return VerticalFacing.NO;
    }

    // The rotation that turns the north-facing (0, 0, -1) side towards the given direction.
    public static Quaternionf getNorthBasedRotation(Direction direction) {
        return switch (direction) {
            case NORTH -> new Quaternionf();
            case SOUTH -> new Quaternionf().rotationY((float) Math.PI);
            case EAST -> new Quaternionf().rotationY((float) (-Math.PI / 2));
            case WEST -> new Quaternionf().rotationY((float) (Math.PI / 2));
            case UP -> new Quaternionf().rotationX((float) (Math.PI / 2));
            case DOWN -> new Quaternionf().rotationX((float) (-Math.PI / 2));
        };
    }
}
