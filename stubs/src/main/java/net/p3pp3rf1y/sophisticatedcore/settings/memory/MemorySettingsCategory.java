// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.settings.memory;

import java.util.HashSet;
import java.util.Set;

public class MemorySettingsCategory {
    private final Set<Integer> slotIndexes = new HashSet<>();

    public Set<Integer> getSlotIndexes() {
        return slotIndexes;
    }
}
