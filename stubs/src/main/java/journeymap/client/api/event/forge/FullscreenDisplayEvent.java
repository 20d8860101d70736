// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api.event.forge;

import journeymap.client.api.display.ThemeButtonDisplay;
import net.minecraftforge.eventbus.api.Event;

public class FullscreenDisplayEvent extends Event {
    public static class AddonButtonDisplayEvent extends FullscreenDisplayEvent {
        private final ThemeButtonDisplay themeButtonDisplay;

        public AddonButtonDisplayEvent(ThemeButtonDisplay themeButtonDisplay) {
            this.themeButtonDisplay = themeButtonDisplay;
        }

        public ThemeButtonDisplay getThemeButtonDisplay() {
            return themeButtonDisplay;
        }
    }
}
