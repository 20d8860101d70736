// Stand-in for JourneyMap API: only the members this mod calls.
package journeymap.client.api.display;

public interface Context {
    enum UI {
        Any, Fullscreen, Minimap, Webmap
    }
}
