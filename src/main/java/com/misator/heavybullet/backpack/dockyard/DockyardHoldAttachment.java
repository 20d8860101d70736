/*
 * Holds a ship at a forced world orientation while keeping the world point pivotWorld on the same
 * spot of the ship. getOrCreate installs one instance per ship id as that ship's transform
 * provider, and setForcedPose arms or disarms it. On each call, provideNextTransformAndVelocity
 * returns null while disarmed; otherwise it builds the next transform from the stored rotation and
 * a ship-local anchor offset, measured on the first call after arming. detach clears the provider
 * and the registry entry.
 */
package com.misator.heavybullet.backpack.dockyard;

import java.util.concurrent.ConcurrentHashMap;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.ServerShipTransformProvider;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.impl.game.ships.ShipTransformImpl;

/**
 * Провайдер трансформа корабля: пока включена принудительная поза, корабль удерживается
 * с заданной ориентацией так, чтобы точка привязки оставалась в pivotWorld.
 * Один экземпляр на корабль (по id).
 */
final class DockyardHoldAttachment implements ServerShipTransformProvider {

    /**
     * Maps each ship id to its attachment; getOrCreate and detach keep this entry and the ship's
     * provider in step.
     */
    private static final ConcurrentHashMap<Long, DockyardHoldAttachment> REGISTRY = new ConcurrentHashMap<>();

    private final ServerShip ship;

    private boolean forcedPoseEnabled = false;
    private Quaterniond qForcedWorld = null;
    private Vector3d pivotWorld = null;
    private Vector3d anchorOffsetLocal = null;
    private Vector3d originLocalFixed = null;
    /**
     * Every setForcedPose call sets this, so the next frame re-measures the anchor from the ship's
     * pose at that moment.
     */
    private boolean needInit = true;

    private DockyardHoldAttachment(ServerShip ship) {this.ship = ship;}

    /**
     * If the stored entry belongs to a different ship object with the same id, the old object's
     * provider is cleared and replaced; errors from the ship API are swallowed and the attachment
     * is still returned.
     */
    static DockyardHoldAttachment getOrCreate(ServerShip ship) {
        long id = ship.getId();
        DockyardHoldAttachment att = REGISTRY.get(id);
        if (att == null || att.ship != ship) {
            if (att != null) {
                try { att.ship.setTransformProvider(null); } catch (Throwable ignored) {}
                REGISTRY.remove(id);
            }
            att = new DockyardHoldAttachment(ship);
            REGISTRY.put(id, att);
        }
        try {
            if (ship.getTransformProvider() != att) {ship.setTransformProvider(att);}
        } catch (Throwable ignored) {}
        return att;
    }

    /**
     * Does nothing when no attachment is registered for this id, so a provider set by other code
     * is left alone.
     */
    static void detach(ServerShip ship) {
        if (ship == null) return;
        long id = ship.getId();
        DockyardHoldAttachment att = REGISTRY.get(id);
        if (att == null) return;
        try { ship.setTransformProvider(null); } catch (Throwable ignored) {}
        REGISTRY.remove(id);
    }

    void setForcedPose(boolean enabled,
                       Quaterniond qWorld,
                       Vector3d pivotWorld,
                       Vector3d pivotLocalIgnored) {
        this.forcedPoseEnabled = enabled;
        // The rotation is normalized, and new Quaterniond and Vector3d objects are built from the
        // arguments, so later changes to the caller's objects don't move the held pose; enabling
        // with a null rotation or pivot makes the provider return null.
        this.qForcedWorld = enabled && qWorld != null ? new Quaterniond(qWorld).normalize() : null;
        this.pivotWorld = enabled && pivotWorld != null ? new Vector3d(pivotWorld) : null;

        if (!enabled) {
            this.qForcedWorld = null;
            this.pivotWorld = null;
            this.anchorOffsetLocal = null;
            this.originLocalFixed = null;
            this.needInit = true;
        } else {
            this.needInit = true;
        }
    }

    @Override
    public NextTransformAndVelocityData provideNextTransformAndVelocity(ShipTransform prevShipTransform, ShipTransform shipTransform) {
        if (!forcedPoseEnabled || qForcedWorld == null || pivotWorld == null) return null;

        // Масштаб текущего трансформа
        Vector3d scaling;
        // If the scaling or the ship-local origin can't be read, unit scale or a zero origin is
        // used instead.
        try { scaling = new Vector3d(shipTransform.getShipToWorldScaling()); }
        catch (Throwable t) { scaling = new Vector3d(1, 1, 1); }

        // ОЧЕНЬ ВАЖНО: фиксируем originLocal (центр координат корабля в его локалах)
        Vector3d originNow;
        try {
            originNow = new Vector3d(shipTransform.getPositionInShip());
        } catch (Throwable t) {
            originNow = new Vector3d(0,0,0);
        }

        // Первичная инициализация точки-привязки
        if (needInit || anchorOffsetLocal == null || originLocalFixed == null) {

            // Сохраним первичный originLocal
            originLocalFixed = new Vector3d(originNow);

            // Получим pivotLocal в ТЕКУЩЕМ кадре
            Vector3d anchorLocalNow;
            // A failure here returns null with needInit still true, so the measurement is retried
            // on the next call.
            try {
                anchorLocalNow = shipTransform.getWorldToShip().transformPosition(new Vector3d(pivotWorld), new Vector3d());
            } catch (Throwable t) {
                return null; // пока не готово
            }

            // anchorOffsetLocal = anchorLocalNow - originLocal
            anchorOffsetLocal = new Vector3d(anchorLocalNow).sub(originLocalFixed);
            needInit = false;
        }

        // Если движок всё-таки изменил originLocal, компенсируем смещение:
        // anchorLocalNow = originLocalNew + anchorOffsetLocal
        if (originLocalNeedsRefresh(originNow)) {
            // Shifting the offset by the origin's change keeps origin plus offset on the same
            // anchor: an origin moving from (1,0,0) to (1.5,0,0) turns offset (2,0,0) into
            // (1.5,0,0), still summing to (3,0,0).
            Vector3d dOrigin = new Vector3d(originNow).sub(originLocalFixed); // насколько сместился центр
            originLocalFixed.set(originNow);
            // anchorOffsetLocal' = anchorOffsetLocal - dOrigin
            if (anchorOffsetLocal != null) anchorOffsetLocal.sub(dOrigin);
            else anchorOffsetLocal = new Vector3d(0,0,0);
        }

        // centerWorld = pivotWorld - R*anchorOffsetLocal
        Vector3d rotatedOffset = new Vector3d(anchorOffsetLocal);
        // Example: pivotWorld (10,64,10), anchor at ship-local (3,0,0) and origin (1,0,0) give
        // offset (2,0,0); a 90° turn about +Y rotates it to (0,0,-2), so centerWorld becomes
        // (10,64,12).
        new Quaterniond(qForcedWorld).transform(rotatedOffset);
        Vector3d centerWorld = new Vector3d(pivotWorld).sub(rotatedOffset);

        ShipTransform next = ShipTransformImpl.Companion.create(
                centerWorld,                 // позиция (world) кадра корабля
                originNow,                   // позиция (ship-local) — текущая
                new Quaterniond(qForcedWorld),
                scaling
        );

        // Скорости можно нулём — мы перетираем всё каждый тик
        return new NextTransformAndVelocityData(next, new Vector3d(0,0,0), new Vector3d(0,0,0));
    }

    private boolean originLocalNeedsRefresh(Vector3d originNow) {
        if (originLocalFixed == null) return true;
        double dx = originNow.x - originLocalFixed.x;
        double dy = originNow.y - originLocalFixed.y;
        double dz = originNow.z - originLocalFixed.z;
        // A squared distance above 1e-9, a shift of roughly 3.2e-5, counts as a change; smaller
        // drift is ignored so rounding noise doesn't nudge the offset.
        return (dx*dx + dy*dy + dz*dz) > 1e-9;
    }
}
