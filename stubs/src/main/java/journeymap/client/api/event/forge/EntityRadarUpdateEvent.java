// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api.event.forge;

import journeymap.client.api.model.WrappedEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class EntityRadarUpdateEvent extends Event {
    private final EntityType type;
    private final WrappedEntity wrappedEntity;

    public EntityRadarUpdateEvent(EntityType type, WrappedEntity wrappedEntity) {
        this.type = type;
        this.wrappedEntity = wrappedEntity;
    }

    public EntityType getType() {
        return type;
    }

    public WrappedEntity getWrappedEntity() {
        return wrappedEntity;
    }

    public enum EntityType {
        PLAYER
    }
}
