// Stand-in for JourneyMap API: only the members this mod calls.
package journeymap.client.api.util;

import journeymap.client.api.display.Context;

public class UIState {
    public final Context.UI ui;

    public UIState(Context.UI ui) {
        this.ui = ui;
    }
}
