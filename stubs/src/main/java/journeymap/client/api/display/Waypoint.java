// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api.display;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class Waypoint extends Displayable {
    /**
     * Name, dimension and position are dropped here, and each setter below is empty; JourneyMap's
     * Waypoint keeps these values.
     */
    public Waypoint(String modId, String id, String name, ResourceKey<Level> dimension, BlockPos position) {
        super(modId, id);
    }

    public void setPosition(String dimension, BlockPos position) {
    }

    public void setDisplayDimensions(String... dimensions) {
    }

    public void setColor(int color) {
    }

    public void setPersistent(boolean persistent) {
    }

    public void setEnabled(boolean enabled) {
    }
}
