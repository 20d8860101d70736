package com.misator.heavybullet.teams;

import com.misator.heavybullet.config.ModConfigHandler;

/**
 * Centralized team size control based on server config (Used for "maximum number of players in a team").
 * All UI and logic that iterate over slots should use TeamSizing.size().
 */
public final class TeamSizing {
    private TeamSizing() {}

    public static final int DEFAULT_SIZE = 4;
    public static final int MIN_SIZE = 2;
    public static final int MAX_SIZE = 16;

    /**
     * Clamps the configured value to 2..16, so 1 becomes 2 and 20 becomes 16; any throwable while
     * reading the config yields 4.
     */
    public static int size() {
        try {
            int v = ModConfigHandler.COMMON.teamsTeamSize.get();
            if (v < MIN_SIZE) return MIN_SIZE;
            if (v > MAX_SIZE) return MAX_SIZE;
            return v;
        } catch (Throwable ignored) {
            return DEFAULT_SIZE;
        }
    }
}
