/*
 * Tests the stage-2 approach controller for the fog stalker by writing its persistent tags
 * directly: the preempt flag, when stage 2 began, whether the man was ever looked at, and the last
 * eye-contact tick. The controller's handler is fired on its own so that each step can be read
 * before other level-tick handlers run. With a one-minute window, an unseen man with the flag set
 * starts walking to the player at half the window. It despawns at the window's end and resets the
 * man mod's global timer.
 */
package com.misator.heavybullet.man;

import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;

import java.lang.reflect.Field;

import net.mcreator.man.entity.ManfromthefogEntity;
import net.mcreator.man.init.ManModEntities;
import net.mcreator.man.network.ManModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ManStage2Test {
    private static Vec3 goal(ManfromthefogEntity man) throws Exception {
        Field f = PathNavigation.class.getDeclaredField("target");
        f.setAccessible(true);
        return (Vec3) f.get(man.m_21573_());
    }

    /**
     * spawnTick and lastEye are level game times, so callers pass them relative to the current
     * time.
     */
    private static ManfromthefogEntity stage2(ServerLevel level, int x, int preempt, long spawnTick, int everLooked, long lastEye) {
        ManfromthefogEntity man = ManModEntities.MANFROMTHEFOG.get().m_262496_(level, new BlockPos(x, 64, 0), MobSpawnType.MOB_SUMMONED);
        CompoundTag tag = man.getPersistentData();
        tag.m_128405_("hb_stage2_preempt", preempt);
        tag.m_128356_("hb_stage2_spawn_tick", spawnTick);
        tag.m_128405_("hb_ever_looked", everLooked);
        tag.m_128356_("hb_last_eye_contact_tick", lastEye);
        return man;
    }

    // The stalker controller stops every unseen Man later in the same level tick, so the approach is read
    // right after this controller's own handler.
    private static void approachTick(ServerLevel level) {
        HBManStage2ApproachController.onLevelTick(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
    }

    @Test
    void anUnseenStage2ManApproachesAfterHalfTheWindowAndDespawnsAtItsEndResettingTheTimer() throws Exception {
        ModList.get().markLoaded("man", "1.4.1");
        StandInHost host = TestHost.start(Dist.DEDICATED_SERVER);
        TestHost.registerOtherMods(ManModEntities.REGISTRY);
        ServerLevel level = host.server.m_129880_(Level.f_46428_);
        ServerPlayer p = host.login("Alex");
        p.m_6034_(0.5, 64, 0.5);
        p.m_146922_(90);
        // One minute is 1200 ticks, so the approach starts after 600 elapsed ticks and the despawn
        // comes at 1200.
        ModConfigHandler.COMMON.manStage2NoLookDespawnMinutes.set(1);
        ManModVariables.MapVariables vars = ManModVariables.MapVariables.get(level);
        vars.timer_global = 300;
        // Running 1300 ticks first lets spawn times up to 1250 ticks in the past stay
        // non-negative.
        host.tick(1300);
        long now = level.m_46467_();

        ManfromthefogEntity man = stage2(level, 40, 1, now - 599, 0, 0);
        ManfromthefogEntity plain = stage2(level, 45, 0, now - 1250, 0, 0);
        ManfromthefogEntity seen = stage2(level, 50, 1, now - 1250, 1, now - 590);
        approachTick(level);
        // At 599 elapsed ticks neither flagged man has a goal, and the approach log tag is still
        // unset. At 600, man heads to x 0.5, the player's position, and the tag becomes 1.
        assertNull(goal(man));
        assertNull(goal(seen));
        assertEquals(0, man.getPersistentData().m_128451_("hb_stage2_approach_logged"));
        man.getPersistentData().m_128356_("hb_stage2_spawn_tick", now - 600);
        approachTick(level);
        assertEquals(0.5, goal(man).f_82479_, 1e-9);
        assertEquals(1, man.getPersistentData().m_128451_("hb_stage2_approach_logged"));
        // Once the man is moved to 20 blocks from the player, the next approach tick leaves it
        // with no goal.
        man.m_6034_(20.5, 64, 0.5);
        approachTick(level);
        assertNull(goal(man));

        // At 1199 elapsed ticks the controller spares both the man and the timer of 300. One full
        // host tick later the time passes 1200: the man despawns and timer_global drops to 0. The
        // unflagged man and the one seen 590 ticks earlier both remain.
        man.getPersistentData().m_128356_("hb_stage2_spawn_tick", now - 1199);
        approachTick(level);
        assertTrue(man.m_6084_());
        assertEquals(300, vars.timer_global);
        host.tick();
        assertFalse(man.m_6084_());
        assertEquals(0, vars.timer_global);
        assertTrue(plain.m_6084_());
        assertTrue(seen.m_6084_());
    }
}
