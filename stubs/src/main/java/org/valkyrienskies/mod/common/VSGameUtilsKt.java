// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.mod.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.jvm.functions.Function0;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.joml.primitives.AABBdc;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.api.world.LevelYRange;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;

public final class VSGameUtilsKt {
    private static final List<Pending> PENDING = new CopyOnWriteArrayList<>();

    private record Pending(Function0<Boolean> condition, Runnable toExecute) {}

    private VSGameUtilsKt() {}

    public static Ship getShipManagingPos(Level level, BlockPos pos) {
        if (level == null || pos == null) return null;
        return ShipObjectServerWorld.of(level).getShipManagingChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public static ServerShip getShipManagingPos(ServerLevel level, BlockPos pos) {
        return (ServerShip) getShipManagingPos((Level) level, pos);
    }

    public static LoadedServerShip getShipObjectManagingPos(ServerLevel level, BlockPos pos) {
        return (LoadedServerShip) getShipManagingPos((Level) level, pos);
    }

    public static Iterable<Ship> getShipsIntersecting(Level level, AABBdc aabb) {
        List<Ship> out = new java.util.ArrayList<>();
        for (Ship s : ShipObjectServerWorld.of(level).getAllShips()) {
            if (s.getWorldAABB() != null && s.getWorldAABB().intersectsAABB(new org.joml.primitives.AABBd(aabb))) out.add(s);
        }
        return out;
    }

    public static String getDimensionId(Level level) {
        return "minecraft:dimension:" + level.m_46472_().m_135782_();
    }

    public static LevelYRange getYRange(Level level) {
        return new LevelYRange(level.m_141937_(), level.m_151558_() - 1);
    }

    public static void executeIf(MinecraftServer server, Function0<Boolean> condition, Runnable toExecute) {
        if (condition.invoke()) toExecute.run();
        else PENDING.add(new Pending(condition, toExecute));
    }

    static void runPending() {
        for (Pending p : PENDING) {
            if (p.condition.invoke()) {
                PENDING.remove(p);
                p.toExecute.run();
            }
        }
    }
}
