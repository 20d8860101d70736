package com.misator.heavybullet;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartServerTest {
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.DEDICATED_SERVER);
    }

    /**
     * A registry may answer an unknown id with a default value rather than null, so the value for
     * a made-up id serves as a baseline and each listed id must be non-null and differ from it.
     */
    private static <V> void registered(IForgeRegistry<V> registry, List<String> ids) {
        V missing = registry.getValue(new ResourceLocation("heavybullet", "no_such_id"));
        for (String id : ids) {
            V value = registry.getValue(new ResourceLocation("heavybullet", id));
            assertNotNull(value, id);
            assertNotSame(missing, value, id);
        }
    }

    @Test
    void startingTheModFillsEveryRegistryAndWritesTheConfig() {
        // These 44 ids match the item total counted in ResourcesAssetsTest, so together the two
        // tests pin the full item set.
        registered(ForgeRegistries.ITEMS, List.of("energy_flashlight", "energy_flashlight_on", "radar", "dockyard_upgrade",
                "radar_interface", "gyro_stabilizer", "ship_repairer", "playerbinding_upgrade", "auto_hoist", "slewing_drive",
                "timed_barrier", "hook_launcher", "hooklauncher_hook", "hook_launcher_ender_upgrade",
                "hook_launcher_max_length_upgrade_1", "hook_launcher_max_length_upgrade_2", "hook_launcher_max_length_upgrade_3",
                "hook_launcher_handles_ergonomics_upgrade_1", "hook_launcher_handles_ergonomics_upgrade_2",
                "hook_launcher_handles_ergonomics_upgrade_3", "ss_capacity_1", "ss_capacity_2", "ss_capacity_3", "ss_raging_1",
                "ss_amplify_1", "ss_curing_1", "ss_quickened_1", "ss_quickened_2", "ss_quickened_3", "ss_fire_nova_1",
                "ss_fire_nova_2", "ss_fire_nova_3", "ss_frost_nova_1", "ss_frost_nova_2", "ss_frost_nova_3", "ss_shulking_nova_1",
                "ss_shulking_nova_2", "ss_shulking_nova_3", "ss_poison_spikes_1", "ss_poison_spikes_2", "ss_wither_spikes_1",
                "ss_wither_spikes_2", "ss_flame_of_the_firehawk_1", "ss_the_bee_1"));
        // The 10 block ids likewise match the block total counted in ResourcesAssetsTest.
        registered(ForgeRegistries.BLOCKS, List.of("radar", "radarblock_rotor", "gyro_stabilizer", "gyrostabilizer_rotor",
                "ship_repairer", "ship_repairer_rotor", "auto_hoist", "slewing_drive", "slewing_drive_rotor", "timed_barrier"));
        registered(ForgeRegistries.BLOCK_ENTITY_TYPES, List.of("radar_block_entity", "gyro_stabilizer_block_entity",
                "ship_repairer_block_entity", "auto_hoist_block_entity", "slewing_drive_block_entity", "timed_barrier_block_entity"));
        registered(ForgeRegistries.MENU_TYPES, List.of("ship_repairer_menu", "auto_hoist_menu"));
        registered(ForgeRegistries.ENTITY_TYPES, List.of("hook_launcher_hook"));
        assertNotNull(ModTabs.HEAVYBULLET_TAB.get());
        // assertSame shows ModBlocks and HeavyBulletMod expose one block entity type object, not
        // two registrations.
        assertSame(ModBlocks.RADAR_BLOCK_ENTITY.get(), HeavyBulletMod.RADAR_BLOCK_ENTITY.get());
        // The config file is written under the host's temporary game directory.
        assertTrue(Files.exists(host.gameDir.resolve("config/heavybullet-common.toml")));
    }
}
