// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.util.ICuriosHelper;
import top.theillusivec4.curios.common.capability.CurioItemHandler;

public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final ICuriosHelper HELPER = new ICuriosHelper() {};

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return LazyOptional.empty();
        // Any non-null entity gets a new empty handler here; Curios gives empty without its
        // capability.
        ICuriosItemHandler handler = INVENTORIES.computeIfAbsent(entity, e -> new CurioItemHandler());
        return LazyOptional.of(() -> handler);
    }

    public static ICuriosHelper getCuriosHelper() {
        return HELPER;
    }
}
