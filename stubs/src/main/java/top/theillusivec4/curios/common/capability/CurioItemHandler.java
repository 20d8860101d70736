// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.common.capability;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;

public class CurioItemHandler implements ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    @Override
    public synchronized Map<String, ICurioStacksHandler> getCurios() {
        return curios;
    }

    @Override
    public synchronized Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        // Unknown identifiers get a new one-slot handler here; Curios returns empty for them.
        return Optional.of(curios.computeIfAbsent(identifier, id -> new CurioStacksHandler(1)));
    }
}
