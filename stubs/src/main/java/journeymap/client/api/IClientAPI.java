// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api;

import java.util.EnumSet;
import journeymap.client.api.display.Displayable;
import journeymap.client.api.event.ClientEvent;

public interface IClientAPI {
    void subscribe(String modId, EnumSet<ClientEvent.Type> enumSet);

    void show(Displayable displayable) throws Exception;

    void remove(Displayable displayable);
}
