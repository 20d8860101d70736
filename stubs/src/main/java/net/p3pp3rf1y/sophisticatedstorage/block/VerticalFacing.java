// Stand-in for Sophisticated Storage: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedstorage.block;

import net.minecraft.core.Direction;

public enum VerticalFacing {
    NO(Direction.NORTH), UP(Direction.UP), DOWN(Direction.DOWN);

    private final Direction direction;

    VerticalFacing(Direction direction) {
        this.direction = direction;
    }

    public Direction getDirection() {
        return direction;
    }
}
