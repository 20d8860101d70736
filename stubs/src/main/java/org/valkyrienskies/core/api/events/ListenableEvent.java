// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ListenableEvent<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public void on(Consumer<T> listener) {
        listeners.add(listener);
    }

    public void post(T event) {
        for (Consumer<T> l : listeners) l.accept(event);
    }
}
