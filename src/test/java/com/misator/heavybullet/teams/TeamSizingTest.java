/*
 * Checks that TeamSizing.size clamps the configured team size to 2..16. Worked cases: 6 stays 6, 1
 * becomes 2, and 20 becomes 16.
 */
package com.misator.heavybullet.teams;

import com.misator.heavybullet.config.ModConfigHandler;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TeamSizingTest {
    @Test
    void sizeIsTheConfiguredValueClampedToTwoAndSixteen() {
        ModConfigHandler.COMMON.teamsTeamSize.set(6);
        assertEquals(6, TeamSizing.size());
        ModConfigHandler.COMMON.teamsTeamSize.set(1);
        assertEquals(2, TeamSizing.size());
        ModConfigHandler.COMMON.teamsTeamSize.set(20);
        assertEquals(16, TeamSizing.size());
        // Sets the size to 5 at the end, for later tests that share this config.
        ModConfigHandler.COMMON.teamsTeamSize.set(5);
    }
}
