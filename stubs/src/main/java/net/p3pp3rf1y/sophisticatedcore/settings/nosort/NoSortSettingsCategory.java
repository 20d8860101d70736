// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.settings.nosort;

import java.util.HashSet;
import java.util.Set;

public class NoSortSettingsCategory {
    private final Set<Integer> noSortSlots = new HashSet<>();

    public Set<Integer> getNoSortSlots() {
        return noSortSlots;
    }
}
