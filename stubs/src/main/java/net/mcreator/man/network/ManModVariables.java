// Stand-in for Man From The Fog: only the members this mod calls.
package net.mcreator.man.network;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.LevelAccessor;

public class ManModVariables {
    public static boolean renderfog_spawn;

    public static class MapVariables {
        private static final Map<LevelAccessor, MapVariables> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());
        public double timer_global;
        public double ring_timer;

        public static MapVariables get(LevelAccessor world) {
            return BY_LEVEL.computeIfAbsent(world, w -> new MapVariables());
        }

        public void syncData(LevelAccessor world) {
        }
    }
}
