// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.mod.mixin.client.world;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import org.valkyrienskies.mod.common.IShipObjectWorldClientProvider;

// What VS's mixin makes of ClientLevel: the host creates its client levels as this class.
public class MixinClientLevel extends ClientLevel implements IShipObjectWorldClientProvider {
    public MixinClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }
}
