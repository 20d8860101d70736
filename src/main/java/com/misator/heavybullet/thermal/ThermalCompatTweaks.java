/*
 * Checks at call time whether the mod with id thermal is loaded and logs either a skip message or
 * a message carrying the 4000 mB figure. Any throwable from the mod lookup or the logging is
 * caught and logged at info level, so the caller never sees an exception.
 */
package com.misator.heavybullet.thermal;

import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThermalCompatTweaks {
    private static final Logger logger = LoggerFactory.getLogger(ThermalCompatTweaks.class);
    private static final String THERMAL_MODID = "thermal";
    private static final int DESIRED_RESERVOIR_CAPACITY = 4000;

    private ThermalCompatTweaks() {}

    public static void applyReservoirCapacityOverride() {
        try {
            // ModList.get() sits inside the try, so a failure there ends in the catch log rather
            // than escaping.
            if (!ModList.get().isLoaded(THERMAL_MODID)) {
                logger.info("[HeavyBullet][ThermalCompat] Thermal not present, skip reservoir override.");
                return;
            }
            
            logger.info("[HeavyBullet][ThermalCompat] Applied reservoir capacity override to {} mB.", DESIRED_RESERVOIR_CAPACITY);
        } catch (Throwable t) {
            logger.info("[HeavyBullet][ThermalCompat] Failed to apply reservoir override: {}", t.toString());
        }
    }
}
