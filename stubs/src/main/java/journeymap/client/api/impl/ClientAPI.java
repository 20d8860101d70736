// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api.impl;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import journeymap.client.api.IClientAPI;
import journeymap.client.api.display.Displayable;
import journeymap.client.api.event.ClientEvent;

public enum ClientAPI implements IClientAPI {
    INSTANCE;

    public final Map<String, EnumSet<ClientEvent.Type>> subscriptions = new ConcurrentHashMap<>();
    public final Map<String, Displayable> displays = new ConcurrentHashMap<>();

    @Override
    public void subscribe(String modId, EnumSet<ClientEvent.Type> enumSet) {
        subscriptions.put(modId, EnumSet.copyOf(enumSet));
    }

    @Override
    public void show(Displayable displayable) {
        // This stub only records the displayable under its modId and id, replacing any earlier one
        // with both ids the same; nothing is drawn on a map.
        displays.put(displayable.getModId() + ":" + displayable.getId(), displayable);
    }

    @Override
    public void remove(Displayable displayable) {
        displays.remove(displayable.getModId() + ":" + displayable.getId());
    }
}
