/*
 * Hooks the start of both execute overloads of the timer procedure so that, when a fog stalker is
 * inside the search box and the ring timer has reached the configured stage-two spawn rate (or
 * will reach it on this call), the timer is reset and the stage-two switch is made here. Nearby
 * aggressive entities are removed, and the nearest stalker is replaced by a freshly spawned one at
 * its old position. The new entity is tagged with persistent markers under hb_ keys. The whole
 * body runs inside a catch-all, and the injection is not cancellable, so the original procedure
 * always runs afterwards.
 */
package com.misator.heavybullet.mixin.man;

import com.mojang.logging.LogUtils;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.Iterator;
import java.util.List;

import net.mcreator.man.configuration.ManconfigConfiguration;
import net.mcreator.man.network.ManModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Event;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The target is named by string, so this class refers to the procedure only through the injected
 * method descriptors.
 */
@Mixin(targets = "net.mcreator.man.procedures.TimerglobalProcedure")
public class MixinTimerglobalProcedure {

    private static final Logger logger = LogUtils.getLogger();

    // Dynamic classes
    private static final String CLASS_STALKER = "net.mcreator.man.entity.ManfromthefogEntity";
    /**
     * Both names are compared with exact getClass().getName() equality, so a subclass of either
     * entity never matches.
     */
    private static final String CLASS_AGGRESSIVE = "net.mcreator.man.entity.ManaggresiveEntity";

    // Marker keys (used only within this mod)
    private static final String KEY_STAGE2_SPAWN_TICK = "hb_stage2_spawn_tick";
    private static final String KEY_EVER_LOOKED = "hb_ever_looked";
    // Pre-empt flag and the original position of the respawned stalker
    private static final String KEY_PREEMPT = "hb_stage2_preempt";
    /**
     * These hold the removed stalker's exact double coordinates, which can differ from where the
     * new entity lands, because the spawn uses the block position.
     */
    private static final String KEY_ORIGIN_X = "hb_stage2_origin_x";
    private static final String KEY_ORIGIN_Y = "hb_stage2_origin_y";
    private static final String KEY_ORIGIN_Z = "hb_stage2_origin_z";

    // Before any other logic at the very start of the method
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = false, remap = false)
    private static void hb$headLevel(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Any throwable, including a failing reflective step, ends the hook silently, and the
        // procedure then continues as usual.
        try {
            // Only server levels continue, because the spawn call and the game-time read need a
            // ServerLevel.
            if (!(world instanceof ServerLevel sl)) return;

            double ring = ManModVariables.MapVariables.get(world).ring_timer;
            // A missing or non-numeric config value falls back to 0.0, and then any non-negative
            // ring value triggers as soon as a stalker is present.
            double stage2 = safeDouble(ManconfigConfiguration.STAGE2_SPAWN_RATE.get(), 0.0);
            // Check for the presence of the stalker nearby, rather than the entity parameter
            boolean hasStalker = hasAnyEntityOfClassName(world, x, y, z, 200.0, CLASS_STALKER);
            // Without a stalker, the timer is left untouched.
            if (!hasStalker) return;

            boolean oldMechanic = safeBoolean(ManconfigConfiguration.OLD_STALK_MECHANIC.get(), false);
            boolean willIncrement = !oldMechanic;
            // nextRing adds 1 unless the old stalk mechanic is on, so the trigger fires one call
            // early. For example, ring=9 and stage2=10 with the old mechanic off gives
            // nextRing=10, which is at least 10 and triggers.
            double nextRing = ring + (willIncrement ? 1.0 : 0.0);

            if (ring >= stage2 || nextRing >= stage2) {
                log("[Man][Stage2] TRIGGER: ring={} (nextRing={}), stage2={}, oldMechanic={}, triggerPos=({}, {}, {})",
                        ring, nextRing, stage2, oldMechanic, x, y, z);

                // The timer is reset and synced before any entity is touched, so a later failure
                // in this block still leaves it at 0.
                ManModVariables.MapVariables.get(world).ring_timer = 0;
                ManModVariables.MapVariables.get(world).syncData(world);

                tryDiscardAllOfClassName(world, x, y, z, 200.0, CLASS_AGGRESSIVE);

                // This search uses the same box as the earlier presence check. If it finds
                // nothing, the respawn falls back to the trigger coordinates.
                Entity stalker = findNearestEntityByClassName(world, x, y, z, 200.0, CLASS_STALKER);
                double prevX = x, prevY = y, prevZ = z;
                if (stalker != null) {
                    prevX = stalker.m_20185_();
                    prevY = stalker.m_20186_();
                    prevZ = stalker.m_20189_();
                    // Removal happens only when the entity's level is not client-side.
                    if (!stalker.m_9236_().f_46443_) stalker.m_146870_();
                }

                // The registry holder is read from a static field and unwrapped through its get()
                // method by reflection. If this throws, the timer reset and removals above have
                // already taken effect and no replacement is spawned.
                Object regObj = Class.forName("net.mcreator.man.init.ManModEntities").getField("MANFROMTHEFOG").get(null);
                Entity spawned = null;
                if (regObj != null) {
                    EntityType<?> et = (EntityType<?>) regObj.getClass().getMethod("get").invoke(regObj);
                    // The spawn is placed at the block position of the old stalker and may return
                    // null, in which case no markers are written.
                    spawned = et.m_262496_(sl, BlockPos.m_274561_(prevX, prevY, prevZ), MobSpawnType.MOB_SUMMONED);
                    if (spawned != null) {
                        long now = sl.m_46467_();
                        spawned.getPersistentData().m_128356_(KEY_STAGE2_SPAWN_TICK, now);
                        spawned.getPersistentData().m_128405_(KEY_EVER_LOOKED, 0);
                        // The ever-looked and pre-empt markers are stored as ints 0 and 1, and the
                        // spawn tick as the long game time.
                        spawned.getPersistentData().m_128405_(KEY_PREEMPT, 1);
                        spawned.getPersistentData().m_128347_(KEY_ORIGIN_X, prevX);
                        spawned.getPersistentData().m_128347_(KEY_ORIGIN_Y, prevY);
                        spawned.getPersistentData().m_128347_(KEY_ORIGIN_Z, prevZ);
                    }
                }

                // Each coordinate falls back to the previous position when nothing spawned, so the
                // log still shows a position.
                double newX = spawned != null ? spawned.m_20185_() : prevX;
                double newY = spawned != null ? spawned.m_20186_() : prevY;
                double newZ = spawned != null ? spawned.m_20189_() : prevZ;
                log("[Man][Stage2] RESPAWN stalker: prevPos=({}, {}, {}), newPos=({}, {}, {}), spawnedClass={}, worldGameTime={}",
                        prevX, prevY, prevZ, newX, newY, newZ, spawned != null ? spawned.getClass().getName() : "null", sl.m_46467_());
                // This static flag is set even when the spawn returned null.
                ManModVariables.renderfog_spawn = true;
            }
        } catch (Throwable ignored) {}
    }

    // Overload taking an Event
    @Inject(method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = false, remap = false)
    private static void hb$headEvent(Event event, LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Reuse level-based injector logic (uses triggerPos only)
        hb$headLevel(world, x, y, z, entity, ci);
    }

    // ---- Utilities ----

    private static boolean hasAnyEntityOfClassName(LevelAccessor world, double x, double y, double z, double radius, String className) {
        try {
            // The box is centred on the trigger point with every side twice the radius. With
            // radius 200 it reaches 200 blocks along each axis, so its corners lie farther than
            // 200 in straight-line distance.
            AABB box = AABB.m_165882_(new Vec3(x, y, z), radius * 2, radius * 2, radius * 2);
            // The predicate accepts every entity, and the class-name filtering is done in the
            // loop.
            for (Entity e : world.m_6249_(null, box, en -> true)) {
                if (e != null && className.equals(e.getClass().getName())) return true;
            }
        } catch (Throwable ignored) {}
        // Both a failed query and the absence of any match yield false.
        return false;
    }

    private static Entity findNearestEntityByClassName(LevelAccessor world, double x, double y, double z, double radius, String className) {
        Entity nearest = null; double best = Double.MAX_VALUE;
        try {
            AABB box = AABB.m_165882_(new Vec3(x, y, z), radius * 2, radius * 2, radius * 2);
            for (Entity e : world.m_6249_(null, box, en -> true)) {
                if (e == null) continue;
                if (!className.equals(e.getClass().getName())) continue;
                // Squared distances are compared, which picks the same nearest entity as true
                // distances without a square root.
                double d = e.m_20275_(x, y, z);
                if (d < best) { best = d; nearest = e; }
            }
        } catch (Throwable ignored) {}
        // Returns null when nothing matched or the query threw. Distance ties keep the first
        // entity seen.
        return nearest;
    }

    private static void tryDiscardAllOfClassName(LevelAccessor world, double x, double y, double z, double radius, String className) {
        try {
            AABB box = AABB.m_165882_(new Vec3(x, y, z), radius * 2, radius * 2, radius * 2);
            for (Entity e : world.m_6249_(null, box, en -> true)) {
                if (e == null) continue;
                if (!className.equals(e.getClass().getName())) continue;
                // Client-side instances are skipped, as in the stalker removal.
                if (!e.m_9236_().f_46443_) e.m_146870_();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Only Number instances convert. Null or any other type yields the default.
     */
    private static double safeDouble(Object obj, double def) {
        try { return obj instanceof Number ? ((Number) obj).doubleValue() : def; } catch (Throwable t) { return def; }
    }
    /**
     * Null or any non-Boolean value yields the default.
     */
    private static boolean safeBoolean(Object obj, boolean def) {
        try { return obj instanceof Boolean ? (Boolean) obj : def; } catch (Throwable t) { return def; }
    }
    private static void log(String fmt, Object... args) {
        // Logging needs the common config to be loaded and its debug flag on. Any error while
        // checking drops the message.
        try { if (ModConfigHandler.COMMON != null && ModConfigHandler.COMMON.manDebugLogs.get()) logger.info(fmt, args); } catch (Throwable ignored) {}
    }
}
