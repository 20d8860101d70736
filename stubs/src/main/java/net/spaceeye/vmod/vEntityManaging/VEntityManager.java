// Stand-in for VMod: only the members this mod calls.
package net.spaceeye.vmod.vEntityManaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class VEntityManager {
    public static final Companion Companion = new Companion();
    private static final VEntityManager INSTANCE = new VEntityManager();
    private final Map<Integer, VEntity> entities = new ConcurrentSkipListMap<>();
    private int nextId = 1;

    synchronized int add(VEntity entity) {
        int id = nextId++;
        entities.put(id, entity);
        return id;
    }

    boolean remove(int id) { return entities.remove(id) != null; }

    public List<Integer> getAllVEntitiesIdOfId(long shipId) {
        List<Integer> out = new ArrayList<>();
        entities.forEach((id, e) -> {
            if (e.attachedToShips().contains(shipId)) out.add(id);
        });
        return out;
    }

    public static final class Companion {
        private Companion() {}

        public VEntityManager getInstance() { return INSTANCE; }
    }
}
