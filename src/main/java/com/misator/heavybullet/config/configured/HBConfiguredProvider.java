package com.misator.heavybullet.config.configured;

import com.mrcrayfish.configured.api.IModConfig;
import com.mrcrayfish.configured.api.IModConfigProvider;
import com.mrcrayfish.configured.api.ModContext;

import java.util.Collections;
import java.util.Set;

/**
 * Configured provider for the heavybullet mod: a read-only view of the COMMON config; a null
 * context, a null mod id, or any other mod gets an empty set.
 */
public final class HBConfiguredProvider implements IModConfigProvider {
    private static final String MOD_ID = "heavybullet";

    @Override
    public Set<IModConfig> getConfigurationsForMod(ModContext context) {
        if (context == null || context.modId() == null) return Collections.emptySet();
        if (!MOD_ID.equals(context.modId())) return Collections.emptySet();

        return Set.of(new HBConfiguredUniversalCommon(MOD_ID));
    }
}
