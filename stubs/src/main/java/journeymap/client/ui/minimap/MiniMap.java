// Stand-in for JourneyMap: only the members this mod calls (the mixin target class itself).
package journeymap.client.ui.minimap;

public class MiniMap {
}
