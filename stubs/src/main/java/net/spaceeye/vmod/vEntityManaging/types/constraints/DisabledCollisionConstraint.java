// Stand-in for VMod: only the members this mod calls.
package net.spaceeye.vmod.vEntityManaging.types.constraints;

import java.util.ArrayList;
import java.util.List;
import net.spaceeye.vmod.vEntityManaging.VEntity;
import net.spaceeye.vmod.vEntityManaging.extensions.Strippable;

public final class DisabledCollisionConstraint implements VEntity {
    public final long shipId1;
    public final long shipId2;
    public final List<Strippable> extensions = new ArrayList<>();

    public DisabledCollisionConstraint(long shipId1, long shipId2) {
        this.shipId1 = shipId1;
        this.shipId2 = shipId2;
    }

    public void addExtension(Strippable extension) { extensions.add(extension); }

    public List<Long> attachedToShips() { return List.of(shipId1, shipId2); }
}
