// Stand-in for ReviveMe: only the members this mod calls.
package invoker54.reviveme.common.capability;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;

/**
 * Never fallen here, unlike ReviveMe, which reads the player's stored state.
 */
public class FallenCapability {
    public static FallenCapability get(Player player) {
        return new FallenCapability();
    }

    public boolean isFallen() {
        return false;
    }

    public UUID getOtherPlayer() {
        return null;
    }

    public float getTimeLeft(boolean asFraction) {
        return 0;
    }

    public double getOverhealPercentage() {
        return 0;
    }
}
