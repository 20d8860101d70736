/*
 * Applies server-to-client packets to client state: team player lists, ally positions, the slewing
 * drive screen and missile targets. A missile target is written into a trajectory object found by
 * reflection. The lookup tries a field named trajectory on the entity first, then
 * TrajectorySyncRegistry, and writes through a setTargetPosition(Vec3) method or else a
 * targetPosition field. Three ConcurrentHashMap caches keep the reflective lookups per runtime
 * class, so repeated packets skip the search. Every reflective failure is swallowed, so a target
 * that cannot be applied simply has no effect.
 */
package com.misator.heavybullet.network.client;

import com.misator.heavybullet.network.S2CAllPlayersPacket;
import com.misator.heavybullet.network.S2CAllyPositionsPacket;
import com.misator.heavybullet.network.S2COpenSlewingDriveGui;
import com.misator.heavybullet.network.S2CUpdateMissileTargetPacket;
import com.misator.heavybullet.pointblank.TrajectorySyncRegistry;
import com.misator.heavybullet.slewingdrive.ui.SlewingDriveScreen;
import com.misator.heavybullet.teams.AllyPositionsClient;
import com.misator.heavybullet.teams.TeamsMenuScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Централизованные клиентские хендлеры для пакетов.
 */
public final class ClientPacketHandlers {
    private ClientPacketHandlers() {}

    /* === Тимы === */

    public static void onAllPlayers(S2CAllPlayersPacket pkt) {
        // The list is rebuilt from the map's keys, so its order follows the packet map's iteration
        // order, while the map itself is assigned by reference and shared with the packet.
        TeamsMenuScreen.allOnlinePlayers = new ArrayList<>(pkt.playerNames.keySet());
        TeamsMenuScreen.syncedState.nameToUUID = pkt.playerNames;
        // Only a TeamsMenuScreen held in f_91080_ at this moment is refreshed.
        if (Minecraft.m_91087_().f_91080_ instanceof TeamsMenuScreen screen) {
            screen.refreshUI();
        }
    }

    /* === Цель ракеты === */

    public static void onUpdateMissileTarget(S2CUpdateMissileTargetPacket msg) {
        var mc = Minecraft.m_91087_();
        // Both checks guard the entity lookup below, which goes through f_91073_.
        if (mc == null || mc.f_91073_ == null) return;

        Vec3 target = msg.getTarget();
        Entity e = mc.f_91073_.m_6815_(msg.getEntityId());
        if (e != null) {
            // On the entity path the entity's own trajectory field wins, and the registry is
            // consulted only when that field is absent, unreadable or null.
            Object traj = getTrajectoryFromEntity(e);
            if (traj != null) {
                applyTarget(traj, target);
            } else {
                Object t2 = TrajectorySyncRegistry.getTrajectoryByEntityId(msg.getEntityId());
                if (t2 != null) applyTarget(t2, target);
            }
            // Runs whenever the entity exists, even if no trajectory was found or the target was
            // null.
            tryEnableNoPhysics(e);
            return;
        }

        // Фоллбек через общий реестр траекторий
        Object traj = TrajectorySyncRegistry.getTrajectoryByEntityId(msg.getEntityId());
        if (traj != null) applyTarget(traj, target);
    }

    /* === Slewing Drive GUI === */

    public static void onOpenSlewingDriveGui(S2COpenSlewingDriveGui msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;

        mc.m_91152_(new SlewingDriveScreen(
                msg.pos,
                msg.sx, msg.sy, msg.sz,
                msg.ox, msg.oy, msg.oz,
                msg.countdownSec, msg.stabOn,
                msg.statusKey, msg.statusColor
        ));
    }

    /* === Позиции союзников === */

    public static void onAllyPositions(S2CAllyPositionsPacket pkt) {
        // A null or empty packet returns before putAll, so previously stored ally positions are
        // left unchanged.
        if (pkt == null || pkt.positions == null || pkt.positions.isEmpty()) return;
        Map<UUID, AllyPositionsClient.PosEntry> map = new HashMap<>();
        // One timestamp serves the whole batch, so every entry from this packet carries the same
        // receipt time in milliseconds.
        long now = System.currentTimeMillis();
        for (var e : pkt.positions.entrySet()) {
            map.put(e.getKey(), new AllyPositionsClient.PosEntry(e.getValue().dimension, e.getValue().x, e.getValue().y, e.getValue().z, now));
        }
        AllyPositionsClient.putAll(map);
    }

    /* === внутренние рефлексии === */

    private static final ConcurrentHashMap<Class<?>, Field> ENTITY_TRAJ_FIELD_CACHE = new ConcurrentHashMap<>();
    /**
     * Caches setTargetPosition per trajectory class, with the same rule that a null result is not
     * stored.
     */
    private static final ConcurrentHashMap<Class<?>, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Caches the targetPosition field per trajectory class, again without storing null results.
     */
    private static final ConcurrentHashMap<Class<?>, Field> FIELD_CACHE = new ConcurrentHashMap<>();

    private static Object getTrajectoryFromEntity(Entity entity) {
        if (entity == null) return null;
        Class<?> cls = entity.getClass();
        Field f = ENTITY_TRAJ_FIELD_CACHE.computeIfAbsent(cls, c -> resolveTrajectoryFieldOnEntity(c));
        if (f != null) {
            try {
                // Any access failure is treated like a missing field and yields null, which sends
                // the caller to the registry fallback.
                return f.get(entity);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static Field resolveTrajectoryFieldOnEntity(Class<?> entityCls) {
        // getDeclaredField checks only one class, so the superclass chain is walked to find a
        // trajectory field declared in a superclass.
        for (Class<?> k = entityCls; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField("trajectory");
                // If making the field accessible throws, the catch lets the loop move on to the
                // superclass.
                f.setAccessible(true);
                return f;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static void applyTarget(Object traj, Vec3 target) {
        if (traj == null || target == null) return;
        Class<?> cls = traj.getClass();
        // The method is tried first, and only a missing method or an invoke that throws leads to
        // writing the field directly.
        Method setTarget = METHOD_CACHE.computeIfAbsent(cls, c -> resolveSetTargetMethod(c));
        if (setTarget != null) {
            try {
                setTarget.invoke(traj, target);
                return;
            } catch (Throwable ignored) {}
        }
        Field field = FIELD_CACHE.computeIfAbsent(cls, c -> resolveTargetField(c));
        if (field != null) {
            try { field.set(traj, target); } catch (Throwable ignored) {}
        }
    }

    private static Method resolveSetTargetMethod(Class<?> cls) {
        try {
            // getMethod finds only public methods, inherited ones included.
            Method m = cls.getMethod("setTargetPosition", Vec3.class);
            m.setAccessible(true);
            return m;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Field resolveTargetField(Class<?> cls) {
        try {
            // getDeclaredField looks only at cls itself, not at its superclasses.
            Field f = cls.getDeclaredField("targetPosition");
            f.setAccessible(true);
            return f;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries a setNoPhysics(boolean) method anywhere in the entity's class chain, and only if none
     * is found or that path throws does it set a boolean field to true instead.
     */
    private static void tryEnableNoPhysics(Entity e) {
        if (e == null) return;
        // пробуем через метод setNoPhysics(boolean)
        try {
            Method m = null;
            Class<?> c = e.getClass();
            // The loop stops when the method is found or the chain runs out, and any error other
            // than NoSuchMethodException jumps to the outer catch and on to the field path.
            while (c != null && m == null) {
                try {
                    m = c.getDeclaredMethod("setNoPhysics", boolean.class);
                } catch (NoSuchMethodException ex) {
                    c = c.getSuperclass();
                }
            }
            if (m != null) {
                m.setAccessible(true);
                m.invoke(e, true);
                return;
            }
        } catch (Throwable ignored) {}
        // иначе — поле noPhysics
        try {
            Field f = null;
            // The field search starts at Entity rather than the runtime class and walks upward,
            // trying f_19794_ before noPhysics at each level.
            Class<?> c = Entity.class;
            while (c != null && f == null) {
                try {
                    f = c.getDeclaredField("f_19794_");
                } catch (NoSuchFieldException ex) {
                    try {
                        f = c.getDeclaredField("noPhysics");
                    } catch (NoSuchFieldException ex2) {
                        c = c.getSuperclass();
                    }
                }
            }
            if (f != null) {
                f.setAccessible(true);
                f.setBoolean(e, true);
            }
        } catch (Throwable ignored) {}
    }
}
