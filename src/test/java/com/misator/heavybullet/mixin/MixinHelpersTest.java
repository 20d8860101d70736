/*
 * Checks three static helpers: ShipExplosionContext, HitScanCapture and TabSwitchGuard.
 * ShipExplosionContext reports a position as a ship explosion only near a recent mark.
 * HitScanCapture hands a captured ship id and anchor once, to the thread that set them.
 * TabSwitchGuard lets exactly one consume through per arming.
 */
package com.misator.heavybullet.mixin;

import com.misator.heavybullet.client.yukamibackpacktab.TabSwitchGuard;
import com.misator.heavybullet.explosion.ShipExplosionContext;
import com.misator.heavybullet.pointblank.HitScanCapture;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MixinHelpersTest {
    @Test
    void aShipExplosionIsOneMarkedWithinThreeBlocksAndAShortWhile() throws Exception {
        ServerLevel level = new ServerLevel(new MinecraftServer(Files.createTempDirectory("hb")), Level.f_46428_);
        ShipExplosionContext.mark(7, new Vec3(10, 64, 10));
        // (12,64,11) is about 2.24 blocks from the mark and counts, while (13,64,10) is exactly 3
        // away and does not, so the distance must stay under 3.
        assertTrue(ShipExplosionContext.isShipExplosion(level, new Vec3(12, 64, 11)));
        assertFalse(ShipExplosionContext.isShipExplosion(level, new Vec3(13, 64, 10)));
        // A null level never counts.
        assertFalse(ShipExplosionContext.isShipExplosion(null, new Vec3(10, 64, 10)));
        // After 150 ms the same spot no longer counts, so the mark has expired.
        Thread.sleep(150);
        assertFalse(ShipExplosionContext.isShipExplosion(level, new Vec3(10, 64, 10)));
        // A mark with ship id 0 is not reported.
        ShipExplosionContext.mark(0, new Vec3(10, 64, 10));
        assertFalse(ShipExplosionContext.isShipExplosion(level, new Vec3(10, 64, 10)));
    }

    @Test
    void aHitScanCaptureIsTakenOnceOnItsOwnThreadAndATabSwitchGuardConsumedOnce() throws Exception {
        Vector3d anchor = new Vector3d(1, 2, 3);
        HitScanCapture.set(4, anchor);
        // Changing the caller's vector after set leaves the captured anchor at (1,2,3), as the
        // later equality requires.
        anchor.set(0, 0, 0);
        AtomicReference<Object> other = new AtomicReference<>("unset");
        // A take on another thread sees null, so the capture belongs to the thread that set it.
        Thread t = new Thread(() -> other.set(HitScanCapture.take()));
        t.start();
        t.join();
        assertNull(other.get());
        HitScanCapture.Data d = HitScanCapture.take();
        assertEquals(4, d.shipId);
        assertEquals(new Vector3d(1, 2, 3), d.anchorL);
        // A second take returns null, so taking clears the capture; a null anchor leaves nothing
        // to take.
        assertNull(HitScanCapture.take());
        HitScanCapture.set(5, null);
        assertNull(HitScanCapture.take());

        // Consuming before any arming is false.
        assertFalse(TabSwitchGuard.consume());
        TabSwitchGuard.armOnce();
        assertTrue(TabSwitchGuard.consume());
        assertFalse(TabSwitchGuard.consume());
    }
}
