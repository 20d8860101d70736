/*
 * Checks the provider class that mods.toml names for Configured. It returns nothing for another
 * mod and exactly one read-only config for heavybullet. That config is a live view: a value set
 * through ModConfigHandler shows up in it at once, while setting the value through the view leaves
 * the real config unchanged.
 */
package com.misator.heavybullet.config.configured;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;
import com.mrcrayfish.configured.api.IConfigEntry;
import com.mrcrayfish.configured.api.IConfigValue;
import com.mrcrayfish.configured.api.IModConfig;
import com.mrcrayfish.configured.api.IModConfigProvider;
import com.mrcrayfish.configured.api.ModContext;

import java.io.InputStream;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HBConfiguredProviderTest {
    @Test
    @SuppressWarnings("unchecked")
    void theProviderHandsConfiguredALiveReadOnlyViewOfTheCommonConfig() throws Exception {
        // Configured is marked loaded before the host starts, so startup runs with it present.
        ModList.get().markLoaded("configured", "2.2.3");
        TestHost.start(Dist.CLIENT);
        // Configured loads the providers that the mod's mods.toml names.
        Config toml;
        try (InputStream in = getClass().getResourceAsStream("/META-INF/mods.toml")) {
            toml = new TomlParser().parse(in);
        }
        // The provider class name is read from the same mods.toml entry that Configured reads, not
        // written into the test.
        String name = toml.get("modproperties.heavybullet.configuredProviders");
        // Built through its no-argument constructor, the same way a loader would build it from a
        // class name.
        IModConfigProvider provider = (IModConfigProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        assertTrue(provider.getConfigurationsForMod(new ModContext("othermod")).isEmpty());

        Set<IModConfig> configs = provider.getConfigurationsForMod(new ModContext("heavybullet"));
        IModConfig config = configs.iterator().next();
        assertEquals(1, configs.size());
        assertTrue(config.isReadOnly());
        IConfigValue<Integer> maxEnergy = (IConfigValue<Integer>) config.getRoot().getChildren().stream()
                .filter(e -> e.getEntryName().equals("maxEnergy")).map(IConfigEntry::getValue).findFirst().orElseThrow();
        ModConfigHandler.COMMON.maxEnergy.set(4321);
        assertEquals(4321, maxEnergy.get());
        maxEnergy.set(5);
        // The write through the view had no effect: the real config still holds 4321.
        assertEquals(4321, ModConfigHandler.COMMON.maxEnergy.get());
    }
}
