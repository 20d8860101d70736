// Stand-in for Sandworm Mod: only the members this mod calls.
package net.jelly.sandworm_mod.capabilities.wormsign;

import net.minecraftforge.common.capabilities.Capability;

public class WormSignProvider {
    public static final Capability<WormSign> WS = new Capability<>("WormSign");
}
