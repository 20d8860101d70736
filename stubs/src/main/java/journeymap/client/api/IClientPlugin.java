// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api;

import journeymap.client.api.event.ClientEvent;

public interface IClientPlugin {
    void initialize(IClientAPI jmClientApi);

    String getModId();

    void onEvent(ClientEvent event);
}
