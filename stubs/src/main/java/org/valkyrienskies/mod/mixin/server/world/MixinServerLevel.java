// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.mod.mixin.server.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

// What VS's mixin makes of ServerLevel: the host creates its server levels as this class.
public class MixinServerLevel extends ServerLevel implements IShipObjectWorldServerProvider {
    public MixinServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(server, dimension);
    }
}
