// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api.event;

public class ClientEvent {
    public final Type type;

    public ClientEvent(Type type) {
        this.type = type;
    }

    public enum Type {
        REGISTRY, WAYPOINT
    }
}
