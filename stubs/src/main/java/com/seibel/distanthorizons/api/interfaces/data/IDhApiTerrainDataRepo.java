// Stand-in for Distant Horizons: only the members this mod calls.
package com.seibel.distanthorizons.api.interfaces.data;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiRaycastResult;

public interface IDhApiTerrainDataRepo {
    DhApiResult<DhApiRaycastResult> raycast(IDhApiLevelWrapper levelWrapper, double rayOriginX, double rayOriginY, double rayOriginZ,
            float rayDirectionX, float rayDirectionY, float rayDirectionZ, int maxRayBlockLength, IDhApiTerrainDataCache dataCache);

    IDhApiTerrainDataCache getSoftCache();
}
