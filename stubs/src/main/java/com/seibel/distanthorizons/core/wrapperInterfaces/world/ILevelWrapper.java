// Stand-in for Distant Horizons: only the members this mod calls.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

public interface ILevelWrapper extends IDhApiLevelWrapper {
    String getDimensionName();
}
