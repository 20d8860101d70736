// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.events;

import org.valkyrienskies.core.api.world.PhysLevel;

public final class PhysTickEvent {
    private final PhysLevel world;
    private final double delta;

    public PhysTickEvent(PhysLevel world, double delta) {
        this.world = world;
        this.delta = delta;
    }

    public PhysLevel getWorld() { return world; }
    public double getDelta() { return delta; }
}
