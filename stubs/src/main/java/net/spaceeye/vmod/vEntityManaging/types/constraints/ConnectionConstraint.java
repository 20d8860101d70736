// Stand-in for VMod: only the members this mod calls.
package net.spaceeye.vmod.vEntityManaging.types.constraints;

import java.util.ArrayList;
import java.util.List;
import net.spaceeye.vmod.utils.Vector3d;
import net.spaceeye.vmod.vEntityManaging.VEntity;
import net.spaceeye.vmod.vEntityManaging.extensions.Strippable;
import org.joml.Quaterniondc;

public final class ConnectionConstraint implements VEntity {
    public final Vector3d sPos1, sPos2, sDir1, sDir2;
    public final Quaterniondc sRot1, sRot2;
    public final long shipId1, shipId2;
    public final float maxForce, stiffness, damping, distance;
    public final ConnectionModes mode;
    public final List<Strippable> extensions = new ArrayList<>();

    public ConnectionConstraint(Vector3d sPos1, Vector3d sPos2, Vector3d sDir1, Vector3d sDir2, Quaterniondc sRot1, Quaterniondc sRot2,
                                long shipId1, long shipId2, float maxForce, float stiffness, float damping, float distance, ConnectionModes mode) {
        this.sPos1 = sPos1;
        this.sPos2 = sPos2;
        this.sDir1 = sDir1;
        this.sDir2 = sDir2;
        this.sRot1 = sRot1;
        this.sRot2 = sRot2;
        this.shipId1 = shipId1;
        this.shipId2 = shipId2;
        this.maxForce = maxForce;
        this.stiffness = stiffness;
        this.damping = damping;
        this.distance = distance;
        this.mode = mode;
    }

    public void addExtension(Strippable extension) { extensions.add(extension); }

    public List<Long> attachedToShips() { return List.of(shipId1, shipId2); }

    public enum ConnectionModes { FIXED_ORIENTATION, FREE_ORIENTATION }
}
