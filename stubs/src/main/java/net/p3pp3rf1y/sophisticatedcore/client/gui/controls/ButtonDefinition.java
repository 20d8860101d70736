// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.client.gui.controls;

import java.util.Map;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Dimension;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.TextureBlitData;

public class ButtonDefinition {
    private final Dimension dimension;

    /**
     * Only the size is kept here; Sophisticated Core also keeps the textures to draw.
     */
    public ButtonDefinition(Dimension dimension, TextureBlitData backgroundTexture, TextureBlitData hoveredBackgroundTexture) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public static class Toggle<T> extends ButtonDefinition {
        public Toggle(Dimension dimension, TextureBlitData backgroundTexture, Map<T, ToggleButton.StateData> stateData, TextureBlitData hoveredBackgroundTexture) {
            super(dimension, backgroundTexture, hoveredBackgroundTexture);
        }
    }
}
