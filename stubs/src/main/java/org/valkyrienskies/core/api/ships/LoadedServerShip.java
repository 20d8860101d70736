// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.ships;

public interface LoadedServerShip extends ServerShip {
    <T> void setAttachment(Class<T> type, T value);
    <T> void setAttachment(T value);
}
