// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api.model;

import net.minecraft.resources.ResourceLocation;

public class MapImage {
    /**
     * The image location, texture size and every setter value below are dropped here; JourneyMap's
     * MapImage keeps them.
     */
    public MapImage(ResourceLocation imageLocation, int textureWidth, int textureHeight) {
    }

    public MapImage setDisplayWidth(double displayWidth) {
        return this;
    }

    public MapImage setDisplayHeight(double displayHeight) {
        return this;
    }

    public MapImage setAnchorX(double anchorX) {
        return this;
    }

    public MapImage setAnchorY(double anchorY) {
        return this;
    }

    public MapImage setColor(int color) {
        return this;
    }
}
