// Stand-in for Portable Blueprints: only the members this mod calls.
package nimble.portable_blueprints.client.screen.tablet;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class TabletBlueprintInfoScreen extends Screen {
    protected TabletBlueprintInfoScreen(Component title) {
        super(title);
    }
}
