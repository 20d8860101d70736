/*
 * Turns a player-hurt stalker into its aggressive form. When a player damages an entity whose
 * runtime class name matches the stalker class, the handler removes that entity on the server and
 * spawns the type read by reflection from the other mod's entity registry at the same spot. The
 * new entity then targets the attacker. Reflection keeps the other mod out of compile-time
 * dependencies, and every failure is caught and only reported through the config-gated logger.
 */
package com.misator.heavybullet.man;

import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When a player deals damage to Man From The Fog Entity, convert it into aggressive version (MANAGGRESIVE).
 */
@Mod.EventBusSubscriber
public final class HBManDamageAggroHandler {
    private static final Logger logger = LoggerFactory.getLogger("HeavyBullet.Man");

    /**
     * Matched exactly against getClass().getName(), so a subclass of this entity does not trigger
     * the conversion.
     */
    private static final String STALKER_CLASS = "net.mcreator.man.entity.ManfromthefogEntity";

    private HBManDamageAggroHandler() {}

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent e) {
        LivingEntity victim = e.getEntity();
        if (victim == null) return;

        // Only care about player as attacker
        Entity src = e.getSource().m_7639_();
        if (!(src instanceof Player)) return;

        // Check victim class name by string (to avoid hard compile dependency)
        if (!STALKER_CLASS.equals(victim.getClass().getName())) return;

        Level lvl = victim.m_9236_();
        // Spawning needs a ServerLevel, so on the client side the handler does nothing.
        if (!(lvl instanceof ServerLevel sl)) return;

        // The coordinates are read before the victim is removed, so the spawn and every log line
        // use its last position.
        double vx = victim.m_20185_(), vy = victim.m_20186_(), vz = victim.m_20189_();
        String playerName = (src instanceof Player p) ? p.m_36316_().getName() : src.getClass().getName();

        try {
            // Remove stalker first
            if (!victim.m_9236_().f_46443_) {
                victim.m_146870_();
            }

            // Spawn MANAGGRESIVE via registry
            Class<?> initCls = Class.forName("net.mcreator.man.init.ManModEntities");
            // This is a static field, so it is read with a null receiver; its get() method is then
            // called reflectively to obtain the EntityType.
            Object regObj = initCls.getField("MANAGGRESIVE").get(null); // RegistryObject<EntityType<?>>
            if (regObj == null) {
                log("[Man][Damage] stalker -> aggressive FAILED: MANAGGRESIVE registry is null, victimPos=({}, {}, {}), player={}",
                        vx, vy, vz, playerName
                );
                return;
            }
            EntityType<?> et = (EntityType<?>) regObj.getClass().getMethod("get").invoke(regObj);
            // The spawn call may return null, which the success log prints as "null".
            Entity spawned = et.m_262496_(sl, BlockPos.m_274561_(vx, vy, vz), MobSpawnType.MOB_SUMMONED);

            // If the spawned entity is a Mob, set the aggro target immediately
            if (spawned instanceof Mob mob && src instanceof LivingEntity attacker) {
                mob.m_6710_(attacker);
            }

            log("[Man][Damage] stalker -> aggressive by damage: victimPos=({}, {}, {}), player={}, spawnedClass={}",
                    vx, vy, vz, playerName, spawned != null ? spawned.getClass().getName() : "null");
        } catch (Throwable t) {
            log("[Man][Damage] exception while transforming stalker -> aggressive at ({}, {}, {}): {}", vx, vy, vz, t.toString());
        }
    }

    /**
     * Logs only when the common config is loaded and manDebugLogs is true. Any exception here,
     * such as a config value read too early, is swallowed so logging cannot break the handler.
     */
    private static void log(String fmt, Object... args) {
        try {
            if (ModConfigHandler.COMMON != null && ModConfigHandler.COMMON.manDebugLogs.get()) {
                logger.info(fmt, args);
            }
        } catch (Throwable ignored) {}
    }
}
