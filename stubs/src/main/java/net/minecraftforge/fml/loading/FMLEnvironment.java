// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    // Final in Forge; the stand-in host sets it for the side it starts.
    public static Dist dist = Dist.DEDICATED_SERVER;
}
