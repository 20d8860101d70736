// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.ships.properties;

public interface ShipInertiaData {
    double getMass();
}
