// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.ships;

import org.valkyrienskies.core.api.bodies.properties.BodyTransform;
import org.valkyrienskies.core.api.ships.properties.ShipInertiaData;

public interface ServerShip extends Ship {
    void setSlug(String slug);
    ShipInertiaData getInertiaData();
    boolean isStatic();
    void setStatic(boolean value);
    ServerShipTransformProvider getTransformProvider();
    void setTransformProvider(ServerShipTransformProvider provider);
    void unsafeSetTransform(BodyTransform transform);
    <T> T getAttachment(Class<T> type);
}
