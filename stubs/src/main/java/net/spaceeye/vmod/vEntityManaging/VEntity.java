// Stand-in for VMod: only the members this mod calls.
package net.spaceeye.vmod.vEntityManaging;

import java.util.List;

public interface VEntity {
    List<Long> attachedToShips();
}
