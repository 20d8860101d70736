// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api.display;

public abstract class Displayable {
    private final String modId;
    private final String id;

    protected Displayable(String modId, String id) {
        this.modId = modId;
        this.id = id;
    }

    public String getModId() {
        return modId;
    }

    public String getId() {
        return id;
    }
}
