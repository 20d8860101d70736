package com.misator.heavybullet.shiprepairer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Серверный трекер кулдаунов Ship Repairer.
 *
 * Важно:
 * - Кулдаун трекается ПЕРЕД ВСЕМ КОРАБЛЕМ (а не на 1 BE).
 * - Ключ: Dimension + Ship ID (VS2).
 */
public final class ShipRepairerCooldowns {

    /** Ключ по (dim, shipId). */
    private static final class Key {
        final String dim;
        final long shipId;

        Key(ResourceKey<Level> dim, long shipId) {
            // ResourceLocation как string, чтобы стабильно работал equals/hashCode
            this.dim = dim.m_135782_().toString();
            this.shipId = shipId;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return shipId == k.shipId && Objects.equals(dim, k.dim);
        }

        @Override public int hashCode() {
            return Objects.hash(dim, shipId);
        }
    }

    /** Когда (по server tick) кулдаун для данного корабля закончится. */
    private static final Map<Key, Long> UNTIL_TICK = new ConcurrentHashMap<>();

    private ShipRepairerCooldowns() {}

    private static Key keyFor(Level level, BlockPos pos) {
        // Кулдаун трекаем ТОЛЬКО на сервере
        if (!(level instanceof ServerLevel server) || pos == null) return null;

        LoadedServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(server, pos);
        if (ship == null) return null; // не стоит на корабле -> кулдаун не нужен

        return new Key(server.m_46472_(), ship.getId());
    }

    /** true, если кулдаун ещё активен (серверное состояние). */
    public static boolean isActive(Level level, BlockPos pos) {
        Key key = keyFor(level, pos);
        if (key == null) return false;

        Long until = UNTIL_TICK.get(key);
        if (until == null) return false;

        // The cast holds because keyFor returns a key only for a ServerLevel.
        long now = ((ServerLevel) level).m_46467_();
        // Expired entries are removed only here. getRemainingSeconds reads an expired entry as 0
        // and leaves it in the map.
        if (now >= until) {
            UNTIL_TICK.remove(key);
            return false;
        }
        return true;
    }

    /** Сколько секунд осталось (0, если кулдауна нет). */
    public static long getRemainingSeconds(Level level, BlockPos pos) {
        Key key = keyFor(level, pos);
        if (key == null) return 0L;

        Long until = UNTIL_TICK.get(key);
        if (until == null) return 0L;

        long now = ((ServerLevel) level).m_46467_();
        long diffTicks = Math.max(0L, until - now);
        // Rounds up. With 39 ticks left this gives 2, and with 1 to 20 ticks it gives 1, so a
        // still-active cooldown never reports 0.
        return (diffTicks + 19L) / 20L;
    }

    /** Активировать кулдаун для текущего корабля. */
    public static void activate(Level level, BlockPos pos, int seconds) {
        Key key = keyFor(level, pos);
        if (key == null) return;

        // At least 1 second, even for zero or negative input, at 20 ticks per second: 5 seconds
        // from tick 1000 ends at 1100. A new call overwrites any current deadline, even a later
        // one.
        long until = ((ServerLevel) level).m_46467_() + Math.max(1, seconds) * 20L;
        UNTIL_TICK.put(key, until);
    }
}
