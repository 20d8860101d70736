// Stand-in for Distant Horizons: only the members this mod calls.
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiWorldProxy {
    Iterable<IDhApiLevelWrapper> getAllLoadedLevelWrappers();
}
