// Stand-in for Configured: only the members this mod calls.
package com.mrcrayfish.configured.api;

import java.util.Set;

public interface IModConfigProvider {
    Set<IModConfig> getConfigurationsForMod(ModContext context);
}
