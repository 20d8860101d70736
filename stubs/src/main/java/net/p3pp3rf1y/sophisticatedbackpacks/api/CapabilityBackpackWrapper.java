// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.api;

import net.minecraftforge.common.capabilities.Capability;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.IBackpackWrapper;

public class CapabilityBackpackWrapper {
    private static final Capability<IBackpackWrapper> BACKPACK_WRAPPER_CAPABILITY = new Capability<>("IBackpackWrapper");

    public static Capability<IBackpackWrapper> getCapabilityInstance() {
        return BACKPACK_WRAPPER_CAPABILITY;
    }
}
