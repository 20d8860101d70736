/*
 * Checks that the client getters read the local config until server values are applied, and that
 * applied values then take over, with a negative max energy raised to 0.
 */
package com.misator.heavybullet.config;

import com.misator.heavybullet.config.sync.CommonConfigSync;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CommonConfigSyncTest {
    @Test
    void serverValuesReplaceTheLocalConfigAndAreClamped() {
        ModConfigHandler.COMMON.maxEnergy.set(12345);
        assertEquals(12345, CommonConfigSync.getMaxEnergyClient());
        CommonConfigSync.applyServerValues(-5, 3);
        assertEquals(0, CommonConfigSync.getMaxEnergyClient());
        assertEquals(3, CommonConfigSync.getSbpUpgradeSlotsBonusClient());
    }
}
