// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.mod.common;

import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;
import org.valkyrienskies.mod.api.VsApi;

public final class ValkyrienSkiesMod {
    private static final VsApi API = new VsApi();

    private ValkyrienSkiesMod() {}

    public static VsApi getApi() { return API; }

    // The host calls this once per server tick: transform providers, physics-tick listeners, pending executeIf tasks.
    public static void physTick(double delta) {
        for (ShipObjectServerWorld w : ShipObjectServerWorld.all()) w.tick(delta, API.getPhysTickEvent());
        VSGameUtilsKt.runPending();
    }
}
