// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.internal.ships;

import java.util.Iterator;
import java.util.Map;
import org.valkyrienskies.core.api.ships.Ship;

public final class VsiQueryableShipData<T extends Ship> implements Iterable<T> {
    private final Map<Long, T> idToShipData;

    public VsiQueryableShipData(Map<Long, T> idToShipData) {
        this.idToShipData = idToShipData;
    }

    public Map<Long, T> getIdToShipData() { return idToShipData; }
    public T getById(long id) { return idToShipData.get(id); }
    public boolean contains(long id) { return idToShipData.containsKey(id); }
    public Iterator<T> iterator() { return idToShipData.values().iterator(); }
}
