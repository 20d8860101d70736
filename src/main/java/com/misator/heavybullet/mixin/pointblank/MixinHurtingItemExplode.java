/*
 * Takes over PointBlank's HurtingItem.explode with a vanilla level explosion placed to follow a
 * Valkyrien Skies ship. It first reads the HitScanCapture entry left by the hit scan and converts
 * its ship-local anchor to world space with the ship's current transform. Without one, a server
 * level asks VS which ship manages the raw position. A found ship id is recorded in
 * ShipExplosionContext, then power, fire and interaction are read reflectively from the item's
 * explosionDescriptor and PointBlank's Config. The original method is cancelled only once the
 * vanilla call completes.
 */
package com.misator.heavybullet.mixin.pointblank;

import com.mojang.logging.LogUtils;
import com.misator.heavybullet.explosion.ShipExplosionContext;
import com.misator.heavybullet.pointblank.HitScanCapture;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.api.ValkyrienSkies;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

@Pseudo
@Mixin(targets = "com.vicmatskiv.pointblank.item.HurtingItem", remap = false)
public abstract class MixinHurtingItemExplode {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * HEAD injection with cancellable lets ci.cancel skip the whole original body.
     */
    @Inject(method = "explode(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/damagesource/DamageSource;DDD)V",
            at = @At("HEAD"), cancellable = true)
    private void heavybullet_redirectToVanilla(Level level, Entity entity, DamageSource damageSource, double posX, double posY, double posZ, CallbackInfo ci) {
        // Returning without cancel leaves the original explode to run for a null level or when
        // f_46443_ is set.
        if (level == null || level.f_46443_) return;

        // Default to raytrace world coordinates
        Vec3 worldPos = new Vec3(posX, posY, posZ);
        // -1 means no ship; the checks below use > 0, so an id of 0 also counts as none.
        long shipMarked = -1L;

        // Prefer converting the local anchor to world if the hit scan stored it
        HitScanCapture.Data hit = HitScanCapture.take();
        // The anchor is converted with the ship's transform at explode time, so ship movement
        // since the hit scan is followed.
        if (hit != null && hit.shipId > 0 && hit.anchorL != null) {
            shipMarked = hit.shipId;
            try {
                Ship ship = ValkyrienSkies.getShipById(level, shipMarked);
                // If the ship is not found the raw coordinates remain, but shipMarked stays set,
                // which skips the lookup below.
                if (ship != null) {
                    Vector3d w = ship.getTransform().getShipToWorld().transformPosition(hit.anchorL.x, hit.anchorL.y, hit.anchorL.z, new Vector3d());
                    worldPos = new Vec3(w.x, w.y, w.z);
                }
            } catch (Throwable ignored) {}
        }

        // If still unknown – try to find ship managing position (server)
        if (shipMarked <= 0L && level instanceof ServerLevel sl) {
            // BlockPos.m_274446_ turns the world position into a block position for the
            // managing-ship query.
            try {
                Ship s = VSGameUtilsKt.getShipManagingPos(sl, BlockPos.m_274446_(worldPos));
                if (s != null) {
                    shipMarked = s.getId();
                }
            } catch (Throwable ignored) {}
        }

        // Mark ship
        if (shipMarked > 0L) {
            // Recorded before the explosion call below.
            ShipExplosionContext.mark(shipMarked, worldPos);
            LOGGER.info("[HeavyBullet] PB ship explosion mark shipId={} pos=({}, {}, {})", shipMarked, worldPos.m_7096_(), worldPos.m_7098_(), worldPos.m_7094_());
        }

        try {
            // Read descriptor from this instance
            Object descriptor = getExplosionDescriptorReflect(this);
            // Defaults of power 1, no fire and BLOCK apply when the descriptor or any of its
            // methods is missing.
            float power = 1.0f;
            boolean fire = false;
            Level.ExplosionInteraction interaction = Level.ExplosionInteraction.BLOCK;

            if (descriptor != null) {
                power = invokeFloatNoArg(descriptor, "power", power);
                fire = invokeBooleanNoArg(descriptor, "fire", fire);
                Object interactionObj = invokeObjectNoArg(descriptor, "interaction");
                // The pattern match rejects null and results of any other type, keeping the
                // default.
                if (interactionObj instanceof Level.ExplosionInteraction in) {
                    interaction = in;
                }
            }

            // Respect PB explosionDestroyBlocksEnabled by clamping interaction to NONE when disabled
            if (!getPBConfigExplosionDestroyEnabled()) {
                // A false config value forces NONE; an unreadable config reads as true and keeps
                // the descriptor's choice.
                interaction = Level.ExplosionInteraction.NONE;
            }

            // Call vanilla explosion using world-converted coordinates
            level.m_254877_(entity, damageSource, null, worldPos.m_7096_(), worldPos.m_7098_(), worldPos.m_7094_(), power, fire, interaction);
            // Reached only if the vanilla explosion did not throw; otherwise the catch logs and
            // the original explode still runs.
            ci.cancel();
        } catch (Throwable t) {
            LOGGER.info("[HeavyBullet] PB explode soft fail: {}", t.toString());
        }
    }

    /**
     * Walks up the class chain because getDeclaredField sees only fields declared on one class;
     * returns null if no class in the chain declares the field.
     */
    private static Object getExplosionDescriptorReflect(Object self) {
        try {
            Class<?> c = self.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField("explosionDescriptor");
                    f.setAccessible(true);
                    return f.get(self);
                } catch (NoSuchFieldException ex) {
                    c = c.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * getMethod finds public methods only, inherited ones included; a Double result is narrowed,
     * and anything else returns def.
     */
    private static float invokeFloatNoArg(Object obj, String method, float def) {
        try {
            Method m = obj.getClass().getMethod(method);
            Object r = m.invoke(obj);
            if (r instanceof Float f) return f;
            if (r instanceof Double d) return d.floatValue();
        } catch (Throwable ignored) {}
        return def;
    }

    private static boolean invokeBooleanNoArg(Object obj, String method, boolean def) {
        try {
            Method m = obj.getClass().getMethod(method);
            Object r = m.invoke(obj);
            if (r instanceof Boolean b) return b;
        } catch (Throwable ignored) {}
        return def;
    }

    private static Object invokeObjectNoArg(Object obj, String method) {
        try {
            Method m = obj.getClass().getMethod(method);
            return m.invoke(obj);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Reads a public static field; any failure answers true.
     */
    private static boolean getPBConfigExplosionDestroyEnabled() {
        try {
            Class<?> cfg = Class.forName("com.vicmatskiv.pointblank.Config");
            Field f = cfg.getField("explosionDestroyBlocksEnabled");
            return f.getBoolean(null);
        } catch (Throwable ignored) {}
        return true;
    }
}
