// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api.display;

import journeymap.client.api.model.MapImage;
import journeymap.client.api.model.TextProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class MarkerOverlay extends Displayable {
    /**
     * This stub drops the point and icon, and each setter below stores nothing, while JourneyMap's
     * MarkerOverlay keeps them.
     */
    public MarkerOverlay(String modId, String markerId, BlockPos point, MapImage icon) {
        super(modId, markerId);
    }

    public MarkerOverlay setDimension(ResourceKey<Level> dimension) {
        return this;
    }

    public MarkerOverlay setLabel(String label) {
        return this;
    }

    public MarkerOverlay setTextProperties(TextProperties textProperties) {
        return this;
    }
}
