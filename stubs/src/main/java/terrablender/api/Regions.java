// Stand-in for TerraBlender: only the members this mod calls.
package terrablender.api;

import java.util.ArrayList;
import java.util.List;

public class Regions {
    private static final List<Region> REGIONS = new ArrayList<>();

    public static synchronized void register(Region region) {
        REGIONS.add(region);
    }

    public static synchronized List<Region> get(RegionType type) {
        return REGIONS.stream().filter(r -> r.type == type).toList();
    }
}
