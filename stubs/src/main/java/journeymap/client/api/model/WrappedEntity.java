// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api.model;

import java.lang.ref.WeakReference;
import net.minecraft.world.entity.LivingEntity;

public interface WrappedEntity {
    WeakReference<LivingEntity> getEntityLivingRef();
}
