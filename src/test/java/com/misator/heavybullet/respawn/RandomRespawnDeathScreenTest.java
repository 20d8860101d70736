/*
 * Checks the respawn button on the death screen through three states: locked while the cooldown
 * runs, enabled once the configured cooldown is zero, and locked again right after a click. The
 * helper opens a fresh death screen and takes its first widget as the button. Each state is read
 * from a newly built screen, except the last, which reads the button that was just clicked.
 */
package com.misator.heavybullet.respawn;

import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RandomRespawnDeathScreenTest {
    /**
     * Sets a new death screen on the client and returns the first of its widgets; the test relies
     * on the respawn button being built first.
     */
    private static Button openDeathScreen() {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new DeathScreen(null, false));
        return (Button) mc.f_91080_.m_6702_().get(0);
    }

    @Test
    void theRespawnButtonIsLockedForTheCooldownAndForTenSecondsAfterTheFirstPress() throws Exception {
        StandInHost host = TestHost.start(Dist.CLIENT);
        host.login("Alex");

        Button respawn = openDeathScreen();
        host.tick(1);
        assertFalse(respawn.f_93623_);
        assertEquals("heavybullet.client.respawn.primary", respawn.m_6035_().getString());

        // Closes the screen and sets the cooldown to zero before reopening, so the screen built
        // next has no cooldown left to wait for.
        Minecraft.m_91087_().m_91152_(null);
        host.tick(2);
        ModConfigHandler.COMMON.randomRespawnRespawnCooldownSeconds.set(0);
        respawn = openDeathScreen();
        assertTrue(respawn.f_93623_);
        assertEquals("heavybullet.client.respawn.ready", respawn.m_6035_().getString());

        // Clicks five pixels inside the button's corner; two ticks later the same button is locked
        // again and shows the second-stage label.
        host.click(respawn.m_252754_() + 5, respawn.m_252907_() + 5);
        host.tick(2);
        assertFalse(respawn.f_93623_);
        assertEquals("heavybullet.client.respawn.second", respawn.m_6035_().getString());
    }
}
