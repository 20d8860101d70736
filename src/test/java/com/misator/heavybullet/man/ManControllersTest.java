/*
 * Drives the "man" mod's fog stalker through this mod's controllers on a dedicated-server host.
 * Private fields of Mob and PathNavigation are read by reflection to see the aggression target and
 * the current path goal. The player stands at x 0.5, and its yaw is flipped between -90 and 90 to
 * start and stop eye contact with mobs on the +x side. Host ticks then show how the controllers
 * respond, through goals, persistent tags and despawning.
 */
package com.misator.heavybullet.man;

import com.misator.heavybullet.TestHost;

import java.lang.reflect.Field;

import net.mcreator.man.entity.ManaggresiveEntity;
import net.mcreator.man.entity.ManfromthefogEntity;
import net.mcreator.man.init.ManModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ManControllersTest {
    /**
     * getDeclaredField finds only fields declared on owner itself, so owner must be the declaring
     * class, not a subclass.
     */
    private static Object field(Class<?> owner, Object o, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Returns null when the navigation has no target, which the test reads as the man being
     * stopped.
     */
    private static Vec3 goal(Mob mob) throws Exception {
        return (Vec3) field(PathNavigation.class, mob.m_21573_(), "target");
    }

    private static ManfromthefogEntity spawn(ServerLevel level, int x) {
        return ManModEntities.MANFROMTHEFOG.get().m_262496_(level, new BlockPos(x, 64, 0), MobSpawnType.MOB_SUMMONED);
    }

    @Test
    void theStalkerTurnsAggressiveWhenHitRetreatsOrStopsUnderEyeContactAndDespawnsBeyondHiding() throws Exception {
        ModList.get().markLoaded("man", "1.4.1");
        StandInHost host = TestHost.start(Dist.DEDICATED_SERVER);
        TestHost.registerOtherMods(ManModEntities.REGISTRY);
        ServerLevel level = host.server.m_129880_(Level.f_46428_);
        ServerPlayer p = host.login("Alex");
        p.m_6034_(0.5, 64, 0.5);
        p.m_146922_(-90);

        ManfromthefogEntity victim = spawn(level, 5);
        // Damage with no attacker leaves the stalker alive. Damage from the player removes it and
        // leaves an aggressive Man at its x of 5.5, targeting that player.
        victim.m_6469_(new DamageSource(null, null), 1.0f);
        assertTrue(victim.m_6084_());
        victim.m_6469_(new DamageSource(null, p), 1.0f);
        assertFalse(victim.m_6084_());
        Mob aggressive = null;
        for (Entity e : level.m_8583_()) if (e instanceof ManaggresiveEntity m) aggressive = m;
        assertEquals(5.5, aggressive.m_20185_(), 1e-9);
        assertSame(p, field(Mob.class, aggressive, "target"));
        // The aggressive Man is discarded so it cannot affect the later checks.
        aggressive.m_146870_();

        ManfromthefogEntity man = spawn(level, 30);
        host.tick();
        // After one tick in view, hb_ever_looked is set, and the man heads to x 60.5, away from
        // the player at 0.5.
        assertEquals(1, man.getPersistentData().m_128451_("hb_ever_looked"));
        assertEquals(60.5, goal(man).f_82479_, 1e-9);
        // Once the player turns away, the man has no goal. Looking again while it stands close, at
        // 10.5, also leaves it without a goal.
        p.m_146922_(90);
        host.tick();
        assertNull(goal(man));
        p.m_146922_(-90);
        man.m_6034_(10.5, 64, 0.5);
        host.tick();
        assertNull(goal(man));

        // Watched at 60.5, it survives 390 ticks and is gone within the next 20, so the despawn
        // beyond hiding range follows a delay between those bounds.
        man.m_6034_(60.5, 64, 0.5);
        host.tick(390);
        assertTrue(man.m_6084_());
        host.tick(20);
        assertFalse(man.m_6084_());
    }
}
