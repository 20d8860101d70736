// Stand-in for JourneyMap: only the members this mod calls.
package journeymap.client.render.map;

import journeymap.client.api.util.UIState;

public class GridRenderer {
    private UIState uiState;

    public UIState getUIState() {
        return uiState;
    }
}
