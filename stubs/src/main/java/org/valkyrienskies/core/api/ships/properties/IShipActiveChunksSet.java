// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.ships.properties;

import java.util.function.BiConsumer;

public interface IShipActiveChunksSet {
    void forEach(BiConsumer<Integer, Integer> action);
}
