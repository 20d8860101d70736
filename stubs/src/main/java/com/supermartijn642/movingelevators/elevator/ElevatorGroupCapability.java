// Stand-in for Moving Elevators: only the members this mod calls.
package com.supermartijn642.movingelevators.elevator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.world.level.Level;

public class ElevatorGroupCapability {
    private final List<ElevatorGroup> groups = new ArrayList<>();

    public static ElevatorGroupCapability get(Level level) {
        return null;
    }

    public Collection<ElevatorGroup> getGroups() {
        return groups;
    }
}
