// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.impl.game.ships;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.world.level.Level;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.joml.Vector3ic;
import org.valkyrienskies.core.api.events.ListenableEvent;
import org.valkyrienskies.core.api.events.PhysTickEvent;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.PhysShip;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.ServerShipTransformProvider;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.api.world.LevelYRange;
import org.valkyrienskies.core.api.world.PhysLevel;
import org.valkyrienskies.core.internal.ships.VsiQueryableShipData;
import org.valkyrienskies.core.internal.world.VsiClientShipWorld;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Keeps one ship world per Level. Valkyrien Skies instead keeps a single server ship world that
 * holds the ships of every dimension, plus a separate client world filled over the network. Every
 * ship counts as loaded here, so getLoadedShips returns all of them, whereas Valkyrien Skies lists
 * only ships whose ship objects are loaded. tick posts the physics-tick event on the calling
 * thread, while Valkyrien Skies posts it from its own physics thread.
 */
public final class ShipObjectServerWorld implements VsiServerShipWorld, VsiClientShipWorld, PhysLevel {
    private static final Map<Level, ShipObjectServerWorld> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private final String dimension;
    private final LevelYRange yRange;
    private final WeakReference<Level> level;
    private final Map<Long, ServerShip> ships = new ConcurrentSkipListMap<>();
    private final VsiQueryableShipData<ServerShip> allShips = new VsiQueryableShipData<>(ships);

    private ShipObjectServerWorld(Level level) {
        this.dimension = VSGameUtilsKt.getDimensionId(level);
        this.yRange = VSGameUtilsKt.getYRange(level);
        this.level = new WeakReference<>(level);
    }

    // A client level shares the ship world of the server level of its dimension (in-process stand-in for ship sync).
    public static ShipObjectServerWorld of(Level level) {
        synchronized (WORLDS) {
            ShipObjectServerWorld w = WORLDS.get(level);
            if (w == null) {
                String dim = VSGameUtilsKt.getDimensionId(level);
                if (level.f_46443_) {
                    for (Map.Entry<Level, ShipObjectServerWorld> e : WORLDS.entrySet())
                        if (!e.getKey().f_46443_ && e.getValue().dimension.equals(dim)) w = e.getValue();
                    if (w == null) return new ShipObjectServerWorld(level);
                } else w = new ShipObjectServerWorld(level);
                WORLDS.put(level, w);
            }
            return w;
        }
    }

    public static List<ShipObjectServerWorld> all() {
        synchronized (WORLDS) {
            return new ArrayList<>(new LinkedHashSet<>(WORLDS.values()));
        }
    }

    public ShipData newShip() {
        long id = NEXT_ID.getAndIncrement();
        ShipData ship = new ShipData(id, dimension, level.get());
        ships.put(id, ship);
        return ship;
    }

    public Vector3i shipyardCenter(ShipData ship) {
        return ship.getChunkClaim().getCenterBlockCoordinates(yRange, new Vector3i());
    }

    public ShipData getShipManagingChunk(int chunkX, int chunkZ) {
        for (ServerShip s : ships.values()) if (s.getChunkClaim().contains(chunkX, chunkZ)) return (ShipData) s;
        return null;
    }

    public VsiQueryableShipData<ServerShip> getAllShips() { return allShips; }

    public Collection<LoadedServerShip> getLoadedShips() {
        List<LoadedServerShip> out = new ArrayList<>();
        for (ServerShip s : ships.values()) out.add((LoadedServerShip) s);
        return out;
    }

    public ServerShip createNewShipAtBlock(Vector3ic blockPosInWorld, boolean createShipObjectImmediately, double scaling, String dimensionId) {
        ShipData ship = newShip();
        Vector3i c = shipyardCenter(ship);
        Vector3d world = new Vector3d(blockPosInWorld).add(0.5, 0.5, 0.5);
        ship.unsafeSetTransform(ShipTransformImpl.Companion.create(world, new Vector3d(c).add(0.5, 0.5, 0.5), new Quaterniond(), new Vector3d(scaling, scaling, scaling)));
        ship.prevTransform = ship.getTransform();
        return ship;
    }

    public void deleteShip(ServerShip ship) {
        ships.remove(ship.getId());
    }

    public String getDimension() { return dimension; }

    public PhysShip getShipById(long id) {
        ServerShip s = ships.get(id);
        return s == null ? null : ((ShipData) s).physShip;
    }

    public void tick(double delta, ListenableEvent<PhysTickEvent> physTickEvent) {
        for (ServerShip s : ships.values()) {
            ShipData ship = (ShipData) s;
            ship.refresh();
            ShipTransform cur = ship.getTransform();
            ServerShipTransformProvider provider = ship.getTransformProvider();
            if (provider != null) {
                ServerShipTransformProvider.NextTransformAndVelocityData next = provider.provideNextTransformAndVelocity(ship.prevTransform, cur);
                if (next != null && next.nextTransform != null) ship.unsafeSetTransform(next.nextTransform);
            }
            ship.prevTransform = cur;
        }
        physTickEvent.post(new PhysTickEvent(this, delta));
        for (ServerShip s : ships.values()) {
            ((ShipData) s).physShip.integrateRotation(delta);
            ((ShipData) s).physShip.clearForces();
        }
    }
}
